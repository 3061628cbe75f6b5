// Stand-in, not the real com.byox.drawview library (not served here): only what FrmDrawActivity uses.
package com.byox.drawview.enums;

/** Declaration order matters: FrmDrawActivity picks by index from the labels PEN ... ELLIPSE. */
public enum DrawingTool
{
    PEN,
    LINE,
    ARROW,
    RECTANGLE,
    CIRCLE,
    ELLIPSE
}
