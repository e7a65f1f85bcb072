/*
 * Boots the game in MicroEmulator without a window and lets tests play it by hand. The constructor
 * takes the MIDlet from App.midlet and stops its timer, so only tick advances frames. Every helper
 * feeds key codes straight to the canvas and then ticks until a MIDlet field shows the wanted
 * screen. That makes the helpers depend on order: menu before choose, race or select before
 * finish, and finish before submitCard. settle runs before each frame and each read of the current
 * screen. Reflection reaches the canvas' private mainMenu and the command list, which MIDP does
 * not expose.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator headless and plays it: the frames its timer would ask for,
// the keys and the form commands
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    final BajaBuggy_N60 midlet;
    final BajaBuggy_N60.GCanvas canvas;
    private final Graphics screen;

    // A new MIDlet; the one before it is destroyed. Its timer is stopped, so frames come from tick,
    // and its road turns the same way in every run.
    Game() throws Exception {
        // Set before the emulator starts, so AWT needs no display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                                   "unnamed.BajaBuggy_N60"});
        // Headless.main must have built the MIDlet by the time it returns, since App.midlet is
        // read at once.
        midlet = App.midlet;
        // Without this the timer would run frames on its own thread, and counts such as ten ticks
        // to a given speed would vary.
        midlet.timer.cancel();
        midlet.random = new Random(1);
        canvas = midlet.canvas;
        // paint in tick draws here, off screen; only what paint changes in the MIDlet matters.
        screen = Image.createImage(176, 208).getGraphics();
        settle();
    }

    // Waits until the emulator has served the repaints it had queued
    void settle() throws InterruptedException {
        CountDownLatch served = new CountDownLatch(1);
        // MIDP runs a callSerially task only after the repaints pending before it have been
        // served, so the latch opening means that queue is drained.
        Display.getDisplay(midlet).callSerially(served::countDown);
        if (!served.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("emulator hangs");
    }

    // One period of the MIDlet's timer
    void tick() throws InterruptedException {
        settle();
        // In timerMode 2 one frame is one paint; in any other mode it is one run of screenChanger.
        if (midlet.timerMode == 2) canvas.paint(screen);
        else midlet.screenChanger.run();
    }

    void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) tick();
    }

    void press(int... keys) {
        for (int key : keys) {
            // Pressed and released with no frame between, so only the key handlers see the key; to
            // hold a key over frames, steer calls keyPressed alone.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    // From the intro to the main menu
    Game menu() throws InterruptedException {
        while (midlet.menuState == 0) tick();
        press(FIRE);
        return this;
    }

    // Moves the highlight of a menu to the entry (1-based) and chooses it
    void choose(int entry) {
        while (midlet.menuSelection != entry) press(DOWN);
        press(FIRE);
    }

    // Main menu, Start Game, the car, and the race's countdown
    Game race(int car) throws InterruptedException {
        menu().choose(1);
        return select(car);
    }

    // From the car selection: the car, and the race's countdown
    Game select(int car) throws InterruptedException {
        // RIGHT counts from the first car, and RaceTest shows the selection stops at the third, so
        // car is 0 to 2.
        for (int i = 0; i < car; i++) press(RIGHT);
        press(FIRE);
        while (midlet.raceStarted == 0) tick();
        return this;
    }

    // One frame with the left or right key held to bring the car towards x
    void steer(int x) throws InterruptedException {
        // A dead zone of 4 either side keeps the car from swinging: with x 60, carX 70 holds LEFT
        // and carX 62 releases both keys.
        if (midlet.carX > x + 4) canvas.keyPressed(LEFT);
        else canvas.keyReleased(LEFT);
        if (midlet.carX < x - 4) canvas.keyPressed(RIGHT);
        else canvas.keyReleased(RIGHT);
        tick();
    }

    // Drives on the track around x, keeping left through the pit lane, until the race ends
    Game finish(int x) throws InterruptedException {
        // Stops when phase leaves 0, or after 5000 frames if the race never ends.
        for (int frame = 0; midlet.phase == 0 && frame < 5000; frame++) {
            // From distance 5900 until the pit counter reaches 44, the car is held at x 10.
            steer(midlet.distance >= 5900 && BajaBuggy_N60.getPitCounter(midlet) < 44 ? 10 : x);
        }
        canvas.keyReleased(LEFT);
        canvas.keyReleased(RIGHT);
        return this;
    }

    // From a finished race to the submit card, once the banner has slid in
    Game submitCard() throws InterruptedException {
        while (midlet.finishX <= 25) tick();
        press(FIRE);
        return this;
    }

    // Drives off the track until the tyres are worn out, then fire: the race-over menu
    Game raceOver() throws InterruptedException {
        while (midlet.phase == 0) steer(-20);
        press(FIRE);
        return this;
    }

    // The first entry of the main menu as last painted
    String firstEntry() throws Exception {
        Field mainMenu = BajaBuggy_N60.GCanvas.class.getDeclaredField("mainMenu");
        mainMenu.setAccessible(true);
        return ((String[]) mainMenu.get(canvas))[0];
    }

    Displayable current() throws InterruptedException {
        settle();
        return Display.getDisplay(midlet).getCurrent();
    }

    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    // The commands the form shows
    static Vector<?> commands(Displayable form) throws Exception {
        // MIDP's Displayable has no public getter for its commands, so this reaches the emulator's
        // own getCommands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(form);
    }

    static String labels(Displayable form) throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Object command : commands(form)) {
            labels.append(((Command) command).getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    // Chooses the command with that label on the form, as the player would
    static void command(Displayable form, String label) throws Exception {
        for (Object command : commands(form)) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) form).commandAction((Command) command, form);
                return;
            }
        }
        throw new AssertionError(label + " not among " + labels(form));
    }
}
