package a;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.BajaBuggy_N60;

// Start-up glue of the MIDlet: holds the running MIDlet, starts the game, switches screens and
// ends the MIDlet.
public class g {

    // The running MIDlet, set by its constructor
    public static BajaBuggy_N60 a_3;

    // Its d() is called by startApp
    public static g a_8 = new g();

    public void d() {
        a_3.startGame();
    }

    // Makes the given canvas or form current
    public static void a(Displayable d) {
        Display.getDisplay(a_3).setCurrent(d);
    }

    // Ends the MIDlet. destroyApp calls this, so it must not call destroyApp.
    public static void b(int i) {
        a_3.notifyDestroyed();
    }
}
