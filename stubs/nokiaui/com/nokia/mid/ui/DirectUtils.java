// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
// only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    // Returns a DirectGraphics that draws through g
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other manipulation bits, which the Nokia API applies as rotations or flips, are
                // ignored here.
                int transform = (manipulation & FLIP_HORIZONTAL) != 0
                                ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                             anchor);
            }
        };
    }
}
