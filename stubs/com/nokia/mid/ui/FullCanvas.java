package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full screen canvas of MIDP 1 phones, which no registry serves:
 * a canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /** Creates the canvas in full screen mode. */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
