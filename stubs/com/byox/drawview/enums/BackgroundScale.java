// Stand-in, not the real com.byox.drawview library (not served here): only what FrmDrawActivity uses.
package com.byox.drawview.enums;

/** How DrawView fits a background image into the view. */
public enum BackgroundScale
{
    CENTER_INSIDE
}
