// Stand-in for the handset maker's full-screen canvas, which no registry serves: a plain MIDP
// Canvas that asks the host for the whole screen. The game's canvases extend it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
