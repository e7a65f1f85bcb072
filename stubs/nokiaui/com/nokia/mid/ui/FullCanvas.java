// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
// only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// A Canvas that covers the whole screen
public abstract class FullCanvas extends Canvas {

    /**
     * addCommand is not blocked here, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
