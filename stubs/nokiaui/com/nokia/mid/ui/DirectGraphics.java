// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
// only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    // Draws the image with the given manipulation applied, FLIP_HORIZONTAL mirroring it left to
    // right
    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
