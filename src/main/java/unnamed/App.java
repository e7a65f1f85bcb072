/*
 * All three methods go through the static midlet field, so they fail on null until it has been
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Start-up glue of the MIDlet: holds the running MIDlet, starts the game, switches screens and
// ends the MIDlet.
public class App {

    // The running MIDlet, set by its constructor
    public static BajaBuggy_N60 midlet;

    // Its start() is called by startApp
    public static App instance = new App();

    public void start() {
        midlet.startGame();
    }

    // Makes the given canvas or form current
    public static void show(Displayable d) {
        // setCurrent may take effect after it returns, which is why readers such as Game.current
        // settle first.
        Display.getDisplay(midlet).setCurrent(d);
    }

    // Ends the MIDlet. destroyApp calls this, so it must not call destroyApp.
    public static void exit(int i) {
        midlet.notifyDestroyed();
    }
}
