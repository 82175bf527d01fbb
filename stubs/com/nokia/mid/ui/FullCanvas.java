/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0 Canvas
 * that goes full screen, with only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this has no soft-key constants, and addCommand never throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
