// Stand-in, not the real com.byox.drawview library (not served here): only what FrmDrawActivity uses.
package com.byox.drawview.enums;

/** What DrawView.setBackgroundImage is given. */
public enum BackgroundType
{
    BITMAP
}
