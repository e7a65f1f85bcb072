/*
 * Runs a buggy racing game as a MIDP MIDlet drawn on the Nokia UI full-screen canvas. A
 * java.util.Timer fires ScreenChanger every 100 ms, and timerMode decides whether that tick
 * repaints the canvas or advances one of the online score forms. The canvas paint method both
 * advances and draws either the menu state machine or one race frame, in which the road, scenery,
 * player car, ten opponent Cars and HUD update in a fixed order. All state lives in outer-class
 * fields shared by the canvas, the cars and the forms for name entry, score download and score
 * submission. Each form hands control back by resetting timerMode, displayMode and menuState
 * before showing the canvas again, and the local top-five table is saved to a record store as one
 * delimited UTF string.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game values are plain fields so that the inner classes and the static accessors can read and
 * write them directly. startGame runs initGame on its first call only, then builds the canvas and
 * the cars before scheduling the timer, so the first tick already finds every object it touches.
 */
public class BajaBuggy_N60 extends MIDlet {

    // Core
    public Timer timer;
    /**
     * A TimerTask can be scheduled only once, so startGame builds a fresh ScreenChanger before
     * each schedule call and never reuses the old one.
     */
    public ScreenChanger screenChanger;
    public Display display;
    /**
     * The single canvas instance. The forms return to it through App.show(canvas), and the timer
     * repaints it while timerMode is 2.
     */
    public GCanvas canvas;
    /**
     * Created once in initGame and reused for every visit. Its tick counter restarts the download
     * each time the global scorecard is opened.
     */
    public _ShowScore showScore;
    /**
     * A new form is built every time a score is entered, so its fields are prefilled again from
     * the current savedData. _SubmitPoints reads its email and country fields when building the
     * request.
     */
    public _Entername enterName;
    /**
     * Created only after a name is confirmed while submitScore is true. The timer calls its update
     * only in timerMode 4, and _Entername assigns it before setting that mode.
     */
    public _SubmitPoints submitPoints;
    /**
     * Ten opponents. startGame fills and configures the slots, resetRace reconfigures them, and
     * drawRace draws them from index 9 down to 0.
     */
    public Cars[] cars;

    private int initialCount;

    /**
     * Copied from the canvas size in the GCanvas constructor. The drawing code mixes it with fixed
     * pixel coordinates.
     */
    private int screenWidth;
    private int screenHeight;

    // Sound
    public String[] soundFiles;
    public String[] soundTypes;

    /**
     * While true, paint shows only the pause banner and skips drawRace. That is where the race
     * advances, so speed, distance, fuel and the clock all freeze. Key code -7 toggles it during
     * the race.
     */
    public boolean paused;
    /**
     * Set by keyPressed on the submit screen (menuState 11). It is true when key -6 chose online
     * submission and false when key -7 asks for a local table entry only. _Entername reads it
     * after OK to decide whether to open _SubmitPoints.
     */
    public boolean submitScore;

    /**
     * Always 0 or 1: nextInt() % 2 lies in -1..1, and Math.abs folds -1 to 1.
     */
    public int randomSide;
    /**
     * Created in the GCanvas constructor, so updateRoad needs the canvas to exist first.
     */
    public Random random;

    // Images
    public Image[][] carImages;
    /**
     * Fourteen frames for the player's buggy, loaded when car selection is confirmed from the same
     * files as opponent type selectedCar. drawPlayerCar uses 0–2 on straights and 3–4 on bends.
     */
    public Image[] playerCar;
    /**
     * Four intro images loaded in menu state 0. Index 0 is the backdrop, 3 is drawn over it, 2 is
     * the lower strip and 1 is the sliding sprite.
     */
    public Image[] backgrounds;
    /**
     * Five dust frames, cycled through indexes 0..4 by the smokeFrame counters.
     */
    public Image[] smokeImages;
    /**
     * Index 0 is the full-screen menu backdrop, 1 the main-menu panel and 2 the highlight bar
     * drawn behind the selected row.
     */
    public Image[] menuImages;
    /**
     * One photo per selectable car, indexed by selectedCar on the selection screen.
     */
    public Image[] carPhotos;
    /**
     * Pit-crew animation frames indexed by pitIndex. drawBackground draws them only while pitIndex
     * is below 5.
     */
    public Image[] pickupImages;
    /**
     * Road strips in three three-frame cycles: 0–2 straight, 3–5 gentle bend and 6–8 sharp bend.
     * Negative roadDir draws them flipped horizontally.
     */
    public Image[] roadImages;
    /**
     * Four sizes of speed-bar segment. drawHud picks one from each segment's position in the bar.
     */
    public Image[] speedImages;
    /**
     * Start countdown images, shown in the order index 2, 1, 0.
     */
    public Image[] noImages;
    public Image[] mudImages;
    /**
     * stoneImages and trackImages each hold five roadside frames. They step together with the road
     * and are placed from stoneX/stoneY and trackX/trackY.
     */
    public Image[] stoneImages;
    public Image[] trackImages;
    /**
     * Single images loaded in menu state 0. Of the finish panels, finish1 and finish3 show a
     * completed course, finish5 an empty fuel tank and finish4 worn-out tyres.
     */
    public Image girl1Image, girl2Image, skyImage, tyreImage, timeImage,
            hillImage, arrowImage, carFrameImage, lightImage, distanceIcon,
            fuelImage, hudImage, man1Image, man2Image, blueImage, finishImage,
            finish5Image, finish4Image, finish1Image, finish2Image,
            finish3Image, pressImage, lmenuImage;
    /**
     * Two splash images. Index 1 is revealed in growing clipped pieces while introTicks runs from
     * 1 to 3.
     */
    private Image[] loadingImages;

    // Game Variables
    public int introX, introPos, startY, startX;
    /**
     * barX and barY are scratch positions for the car-selection stat lights. engineBars,
     * topSpeedBars and handlingBars grow by one each selection frame up to the selected car's cap,
     * so the lights fill in visibly, and they drop to 0 when the selection changes.
     */
    public int spareF, resetFlag, barX, barY, engineBars, topSpeedBars,
            handlingBars;
    /**
     * resumeState records how the main menu was reached. It is 0 on a fresh start, 1 when a race
     * was left through the resume menu (the first row reads Continue), and 2 after a finished race
     * (the first row reads Play Again and starting resets the race).
     */
    public int spare, negWidth, resumeState, smokeFrame;

    // Road
    public int roadIndex, roadDir, trackIndex, trackOffset, stoneIndex,
            spareV, stoneOffset;

    // Player car
    public int carX, carY, carFrame;

    // Race Variables
    public int frameCounter, bgX1, bgX2, hillX1, hillX2, loadProgress, fuelX,
            fuelTimer, fuelUsed, tyreWarning, speedX, speedY, speed,
            speedLevel, animDelay, speedIndex, tyreX, tyreHealth, tyreCount,
            position, progressX, finishX, stage, collisionTimer;

    // arrays
    public int[] trackX;
    public int[] trackY;
    public int[] stoneX;
    public int[] stoneY;
    public int[] gateX;
    public int[] gateY;
    /**
     * Positions of the first pit-crew figure for pitStep 0, 1 and 2. manX and manY hold the second
     * figure for the same steps.
     */
    public int[] pitX;
    public int[] pitY;
    public int[] manX;
    public int[] manY;
    /**
     * Positions for the pit-crew frames indexed by pitIndex.
     */
    public int[] pickupX;
    public int[] pickupY;

    /**
     * Built as hours:minutes:seconds each racing frame and shown on the finish panel. The parts
     * are not zero-padded, so five minutes and seven seconds reads 0:5:7.
     */
    public String timeText;

    // Held keys
    public int leftHeld, rightHeld, upHeld, downHeld;
    /**
     * 0 when idle. A collision sets it to 1, and drawRace then counts it 2, 3, 4, 5, 6 and back to
     * 0 over the next frames. The player car is skipped on the odd values 3 and 5, which makes it
     * blink.
     */
    public int crashFlash;

    /**
     * raceStarted stays 0 through the start countdown and becomes 1 when introCounter reaches 17.
     * Speed, the clock, fuel use and opponent motion advance only while it is 1.
     */
    public byte raceStarted, flagB, flagC;
    /**
     * phase 0 is racing and 1 is the finish screen. distanceSum adds the speed of each racing
     * frame, and distance is distanceSum / 45.
     */
    public int introCounter, girlY, phase, distance, distanceSum, seconds,
            minutes, hours;

    // Pit stop
    private int pitTimer;
    /**
     * 0 until the player passes the pit at distance 6300 or more with carX of 30 or more, then 1
     * until resetRace. While it is 0, opponents past the pit distances are forced to speed 220 and
     * out of lane 1.
     */
    private int pitMissed;
    /**
     * Frame of the pit-crew animation. It advances every third frame past distance 6269 and is
     * held at 4 unless the pit was missed.
     */
    private int pitIndex;
    private int pitAux;
    /**
     * Crew pose 0..2, chosen from pitCounter while the car sits in the pit.
     */
    private int pitStep;
    private int pitAux2;
    /**
     * Climbs by 2 per frame once distance passes 6299. The pit block in drawBackground runs only
     * while it is below 44 and forces roadDir to 0, so reaching 44 ends the pit section.
     */
    private int pitCounter;

    /**
     * Loading-splash frame counter. Menu state 1 shows the splash for the first 48 frames and the
     * title after that.
     */
    private int countdown;
    /**
     * Cycles 0..3, advancing every third loading frame, and picks how much of the second splash
     * image is revealed.
     */
    private int introTicks;
    /**
     * Final race score, where lower is better: elapsed clock plus penalties. The top-five table
     * keeps ascending values and starts filled with 50000.
     */
    private int score;

    /**
     * Chooses what each timer tick drives: 2 repaints the canvas, 1 advances the global-score
     * download and 4 advances score submission. Value 3 is set while the name form is up, and
     * ScreenChanger does nothing for it.
     */
    public int timerMode;
    /**
     * Appended after savedData as the last part of the string saveGame stores.
     */
    public int playerId;

    // Scores
    public String[] names;
    /**
     * Local top five in ascending order, paired by index with names.
     */
    public int[] scores;
    /**
     * Player name, email and country, each followed by "::", for example "n::e::c::". The initial
     * value parses as three empty fields.
     */
    public String savedData;
    /**
     * Set from the name field in _Entername and written into the table by insertScore.
     */
    public String playerName;

    /**
     * Penalty counters for the score. Each collision adds 1 to collisions (worth 4 points), each
     * frame off the road edge adds 2 to tyreWearCount (worth 6 points per unit), and each frame a
     * steering key is held adds 1 to steerCount (halved).
     */
    public int collisions, tyreWearCount, steerCount;
    /**
     * displayMode 1 paints the menu state machine and 2 the race. menuState picks the menu screen,
     * and menuSelection is the 1-based highlighted row.
     */
    public int menuState, menuSelection, displayMode;

    /**
     * Guards initGame so that a second startGame keeps the loaded images and the score table.
     */
    private boolean initialized;

    // ------------------ Methods --------------------

    // Initializes game
    public void initGame() {
        // Only the array is made here; startGame puts a Cars object in every slot.
        cars = new Cars[10];
        initialCount = 100;

        soundFiles = new String[]{"/title.mid", "/grab.mid", "/levelchange.mid",
                                  "/gameover.mid"};
        soundTypes = new String[]{"audio/mid", "audio/mid", "audio/mid",
                                  "audio/mid", "audio/mid"};

        paused = false;
        submitScore = false;

        // Image arrays are only allocated here. The files are loaded by the canvas in menu state 0
        // on its first menu paint.
        carImages = new Image[3][14];
        playerCar = new Image[14];
        backgrounds = new Image[4];
        smokeImages = new Image[5];
        menuImages = new Image[3];
        carPhotos = new Image[3];
        pickupImages = new Image[6];
        roadImages = new Image[9];
        speedImages = new Image[4];
        noImages = new Image[3];
        mudImages = new Image[3];
        stoneImages = new Image[5];
        trackImages = new Image[5];
        loadingImages = new Image[2];

        // The title sprites start with introX at 0 and introPos at 88, and menu state 1 moves them
        // 11 pixels per frame in opposite directions.
        introX = 0;
        introPos = 88;
        startY = 144;
        startX = 140;
        spareF = 0;
        resetFlag = 0;
        engineBars = 0;
        topSpeedBars = 0;
        handlingBars = 0;
        resumeState = 0;
        smokeFrame = 0;
        stoneIndex = 2;
        spareV = 0;
        loadProgress = 0;
        // Left x of the fuel gauge; each remaining fuel unit adds one icon 3 pixels further right.
        fuelX = 8;
        fuelTimer = 0;
        fuelUsed = 0;
        tyreWarning = 0;
        speedX = 64;
        speedY = 188;
        speed = 0;
        speedLevel = 0;
        animDelay = 12;
        tyreX = 0;
        // Full tyres are 200. drawHud shows one icon per started 50 units, and the race ends when
        // tyreHealth reaches 0.
        tyreHealth = 200;
        tyreCount = 0;
        position = 1;
        // Progress marker x. It starts at 65 and the course counts as complete at 154, which takes
        // 89 steps of 110 distance each, so completion comes once distance passes 89 × 110 = 9790.
        progressX = 65;
        finishX = 0;
        stage = 1;
        collisionTimer = 0;

        // Per-frame positions for the five track and stone frames. On bends updateRoad subtracts
        // trackOffset or stoneOffset from the x values.
        trackX = new int[]{54, 44, 35, 18, -20};
        trackY = new int[]{87, 89, 87, 86, 106};
        stoneX = new int[]{124, 129, 136, 147, 166};
        stoneY = new int[]{94, 95, 98, 106, 123};
        gateX = new int[]{63, 58, 52, 41, 17};
        gateY = new int[]{99, 104, 111, 122, 154};
        pitX = new int[]{-16, -9, -9};
        pitY = new int[]{128, 130, 139};
        manX = new int[]{13, 39, 50};
        manY = new int[]{114, 122, 139};
        pickupX = new int[]{51, 39, 26, 2, -16, -3};
        pickupY = new int[]{88, 88, 88, 86, 95, 92};

        raceStarted = 0;
        flagB = 0;
        flagC = 0;

        introCounter = 0;
        girlY = 102;
        phase = 0;
        distance = 0;
        distanceSum = 0;
        seconds = 0;
        minutes = 0;
        hours = 0;

        pitTimer = 0;
        pitMissed = 0;
        pitIndex = 0;
        pitAux = 0;
        pitStep = 0;
        pitAux2 = 0;
        pitCounter = 0;

        countdown = 0;
        introTicks = 0;

        score = 10;
        // The canvas is the first screen the timer drives.
        timerMode = 2;

        // Placeholder table entries. With 50000 in every slot, any real race score can enter it.
        names = new String[]{"A", "B", "C", "D", "E"};
        scores = new int[]{50000, 50000, 50000, 50000, 50000};

        collisions = 0;
        tyreWearCount = 0;
        steerCount = 0;

        menuState = 0;
        menuSelection = 1;

        // Three empty "::" fields, so the first name form opens with blank text fields.
        savedData = "::::::";

        display = Display.getDisplay(this);
        // Built here, once, so initGame must run before the menu can open the global scorecard.
        showScore = new _ShowScore();
    }

    // Saves the score table and player details
    public void saveGame() {
        // Writes one record holding writeUTF of a single string. Each name and score in it is
        // separated by a different delimiter character, and savedData and playerId follow at the
        // end. An IOException is rethrown as RecordStoreException and then caught with no action,
        // so a failed save leaves the old record in place without notice.
        System.out.println("savegamedata");
        RecordStore rs = null;

        try {
            // Passing true creates the store on first use.
            rs = RecordStore.openRecordStore("BajaBuggy_N60", true);
            try {
                // Example: the default table with the initial savedData and playerId 0 gives
                // A@50000/B*50000~C^50000(D)50000!E#50000%::::::0.
                String str = names[0] + "@" + scores[0] + "/" +
                                names[1] + "*" + scores[1] + "~" +
                                names[2] + "^" + scores[2] + "(" +
                                names[3] + ")" + scores[3] + "!" +
                                names[4] + "#" + scores[4] + "%" +
                                savedData + playerId;

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                // writeUTF puts a two-byte length in front of the modified UTF-8 text, so a reader
                // has to use readUTF to get the string back.
                dout.writeUTF(str);

                byte data[] = bout.toByteArray();
                // RMS numbers records from 1, so the first addRecord on an empty store creates
                // record 1, and every later save overwrites it with setRecord(1, ...).
                if (rs == null || rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }

                dout.close();
                bout.close();
                rs.closeRecordStore();

            } catch (IOException e) {
                throw new RecordStoreException();
            }
        } catch (RecordStoreException e) {
        }
    }

    public void startGame() {

        if (!initialized) {
            initialized = true;
            initGame();
        }

        // A new task each call, because a TimerTask that has been scheduled cannot be scheduled
        // again.
        screenChanger = new ScreenChanger();

        try {
            display = Display.getDisplay(this);

            canvas = new GCanvas();

            // Every slot gets a Cars object before any setup call, since the setup calls below do
            // not go in index order.
            for (int carCount = 0; carCount < cars.length; carCount++) {
                cars[carCount] = new Cars();
            }
            // Arguments are carType, lane, maxSpeed, accel and starting level. Faster cars start
            // further up the grid: cars[9], with maxSpeed 260 and level 3, starts at travelled
            // 3000, which is carDistance 75.
            cars[0].setup(0, 1, 200, 4, 0);
            cars[4].setup(1, 2, 211, 4, 0);
            cars[5].setup(2, 2, 220, 4, 1);
            cars[8].setup(2, 0, 232, 4, 2);
            cars[1].setup(1, 1, 237, 4, 1);
            cars[6].setup(0, 2, 245, 4, 2);
            cars[2].setup(2, 1, 250, 4, 2);
            cars[3].setup(0, 1, 255, 4, 3);
            cars[7].setup(1, 2, 258, 4, 3);
            cars[9].setup(0, 0, 260, 4, 3);

            // Adding the canvas to the display
            displayMode = 1;
            // displayMode 1 with menuState 0 makes the first canvas paint load every image before
            // any menu is drawn.
            App.show(canvas);

        } catch (Exception e) {
        }

        // Ticks every 100 ms starting now. Later screen changes switch timerMode instead of
        // rescheduling.
        timer = new Timer();
        timer.schedule(screenChanger, 0, 100);
    }

    /**
     * Nothing is stopped on pause; the timer keeps ticking.
     */
    public void pauseApp() {}

    /**
     * Delegates to App.exit with code 4, as the Quit rows do.
     */
    public void destroyApp(boolean unconditional) {
        App.exit(4);
    }

    // ---------------------------------- Gets & Sets -----------------------

    public static int setWidth(BajaBuggy_N60 parent, int w) {
        return parent.screenWidth = w;
    }

    public static int setHeight(BajaBuggy_N60 parent, int h) {
        return parent.screenHeight = h;
    }

    public static int getWidth(BajaBuggy_N60 parent) {
        return parent.screenWidth;
    }

    public static int getHeight(BajaBuggy_N60 parent) {
        return parent.screenHeight;
    }

    public static Image[] getLoadingImages(BajaBuggy_N60 parent) {
        return parent.loadingImages;
    }

    public static int getCountdown(BajaBuggy_N60 parent) {
        return parent.countdown;
    }

    public static int incrementCountdown(BajaBuggy_N60 parent) {
        // Post-increment: the caller gets the old value. A countdown of 5 returns 5 and leaves 6.
        return parent.countdown++;
    }

    public static int getIntroTicks(BajaBuggy_N60 parent) {
        return parent.introTicks;
    }

    public static int incrementIntroTicks(BajaBuggy_N60 parent) {
        return parent.introTicks++;
    }

    public static int setIntroTicks(BajaBuggy_N60 parent, int i) {
        return parent.introTicks = i;
    }

    public static int setScore(BajaBuggy_N60 parent, int i) {
        return parent.score = i;
    }

    public static int getPitCounter(BajaBuggy_N60 parent) {
        return parent.pitCounter;
    }

    public static int getPitIndex(BajaBuggy_N60 parent) {
        return parent.pitIndex;
    }

    public static int incrementPitIndex(BajaBuggy_N60 parent) {
        return parent.pitIndex++;
    }

    public static int getPitMissed(BajaBuggy_N60 parent) {
        return parent.pitMissed;
    }

    public static int setPitIndex(BajaBuggy_N60 parent, int i) {
        return parent.pitIndex = i;
    }

    /**
     * Returns the new total after adding.
     */
    public static int addPitCounter(BajaBuggy_N60 parent, int ad) {
        return parent.pitCounter += ad;
    }

    public static int setPitTimer(BajaBuggy_N60 parent, int i) {
        return parent.pitTimer = i;
    }

    public static int setPitStep(BajaBuggy_N60 parent, int i) {
        return parent.pitStep = i;
    }

    public static int getPitStep(BajaBuggy_N60 parent) {
        return parent.pitStep;
    }

    public static int setPitMissed(BajaBuggy_N60 parent, int i) {
        return parent.pitMissed = i;
    }

    public static int setPitCounter(BajaBuggy_N60 parent, int i) {
        return parent.pitCounter = i;
    }

    public static int getScore(BajaBuggy_N60 parent) {
        return parent.score;
    }

    /**
     * Delegates to App.instance.start(). The constructor has already stored this MIDlet in
     * App.midlet by the time the platform calls this.
     */
    public void startApp() {
        App.instance.start();
    }

    public BajaBuggy_N60() {
        App.midlet = this;
    }

    // ----------------------------- Inner Classes ---------------------------

    // Timer task that drives the active screen
    class ScreenChanger extends TimerTask {
        /**
         * Runs on the Timer's background thread, not the UI thread. Any long call made here, such
         * as a form's HTTP request, delays the following ticks.
         */
        public void run() {
            if (timerMode == 2) {
                canvas.refresh();    // Calls the canvas repaint
            } else if (timerMode == 1) {
                showScore.update();
            } else if (timerMode == 4) {
                submitPoints.update();
            }
        }
    }

    // Game canvas
    class GCanvas extends FullCanvas {
        public byte resetByte;
        private int smokeIndex = 0;
        public Image blankImage = null;
        public byte modeByte = 0, flagByte = 0;
        /**
         * selectedCar is the chosen car, 0..2. It indexes carPhotos and carNames and picks the
         * c1/c2/c3 image files when the race starts.
         */
        public int level = 1, selectedCar = 0;

        // Constants for keys
        public final int keyLeft = -3,
                         keyDigit4 = 52,
                         keyRight = -4,
                         keyDigit6 = 54,
                         keyUp = -1,
                         keyDigit2 = 50,
                         keyDown = -2,
                         keyDigit8 = 56,
                         keyFire = -5,
                         keyDigit5 = 53,
                         keyDigit1 = 49,
                         keyDigit3 = 51;

        // Menu
        private String[] mainMenu =
        new String[]{"Start Game",
                     "The Challenge", "Instructions", "Top score",
                     "Global Scorecard", "About Pufferbyte", "Quit"
        };
        /**
         * Rows of the resume menu (menuState 10), in the order keyPressed handles menuSelection
         * 1..3.
         */
        private String[] continueMenu =
        new String[]{"New Game",
                     "Continue", "Menu"};

        /**
         * Rows of the race-over menu (menuState 9). It has the same length as continueMenu, which
         * lets the up/down handling use raceOverMenu.length for both.
         */
        private String[] raceOverMenu =
        new String[]{"Restart",
                     "Main Menu", "Quit"};

        /**
         * Names shown under the car photo, indexed by selectedCar.
         */
        private String[] carNames =
        new String[]{"SAND RAIL",
                     "BUSH ROVER", "X-MAX"
        };

        // Constructor
        public GCanvas() {
            // Getting the device dimensions
            screenWidth = getWidth();
            // Dimensions of the full-screen canvas, stored in the outer fields for all drawing
            // code.
            screenHeight = getHeight();

            random = new Random();

            spare = 0;
            negWidth = -screenWidth;
            // Starting position of the player car; resetRace moves it to 60, 140 for later races.
            carX = 66;
            carY = 136;
        }

        // --------------------------------------- Methods -------------------------------

        public void paint(Graphics g) {

            // displayMode picks which painter runs. Any value other than 1 or 2 draws nothing.
            if (displayMode == 1) {
                drawMenu(g);
            } else if (displayMode == 2) {

                // Pausing skips drawRace completely, and that method is where the race state
                // changes, so the race stops rather than just being hidden.
                if (!paused) {
                    drawRace(g);
                } else {
                    // Paused message
                    g.setColor(0, 0, 0);
                    g.fillRect(2, screenHeight / 2 - 20, screenWidth - 2,
                               20);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_BOLD,
                                           Font.SIZE_MEDIUM));
                    g.setColor(255, 255, 255);
                    g.drawString("- pause -", screenWidth / 2,
                                 screenHeight / 2 - 18,
                                 Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        /**
         * Draws one frame of the menu screen chosen by menuState. State 0 loads images instead and
         * moves to state 1, and the timer repaints the canvas roughly every 100 ms, so animations
         * step once per frame.
         */
        public void drawMenu(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Drawing the different game states (title, menu etc.)
            switch (menuState) {
            // Runs on the first menu paint. All images load synchronously inside paint, and an
            // exception skips the rest of the loads, yet the state still moves on to 1.
            case 0: // Loading the images
                try {
                    backgrounds[0] = Image.createImage("/i1.jpg");
                    backgrounds[1] = Image.createImage("/i2.gif");
                    backgrounds[2] = Image.createImage("/i3.gif");
                    backgrounds[3] = Image.createImage("/i5.jpg");

                    menuImages[0] = Image.createImage("/menu0.gif");
                    menuImages[1] = Image.createImage("/menu1.gif");
                    menuImages[2] = Image.createImage("/menu2.gif");
                    carPhotos[0] = Image.createImage("/car1.jpg");
                    carPhotos[1] = Image.createImage("/car2.jpg");
                    carPhotos[2] = Image.createImage("/car3.jpg");
                    arrowImage = Image.createImage("/arrow.gif");
                    carFrameImage = Image.createImage("/carframe.gif");
                    lightImage = Image.createImage("/light.gif");
                    timeImage = Image.createImage("/time.gif");
                    distanceIcon = Image.createImage("/distance.gif");
                    man1Image = Image.createImage("/man1.gif");
                    man2Image = Image.createImage("/man2.gif");
                    lmenuImage = Image.createImage("/lmenu.gif");

                    // pickupImages come from files p1..p6. The smoke files start at 0, while most
                    // other sets start at 1.
                    for (int loadCount = 0; loadCount < pickupImages.length;
                         loadCount++) {
                        pickupImages[loadCount] =
                                Image.createImage("/p" + (loadCount + 1) +
                                                  ".gif");
                    }

                    loadingImages[0] = Image.createImage("/loading1.png");
                    loadingImages[1] = Image.createImage("/loading2.png");

                    for (int loadCount = 0; loadCount < smokeImages.length;
                         loadCount++) {
                        smokeImages[loadCount] =
                                Image.createImage("/smoke" + loadCount + ".gif");
                    }
                    // Opponent frames use files named c<type>-<frame>, with type 1..3 and frame
                    // 0..13; for example c2-5 becomes carImages[1][5].
                    for (int carLoad = 0; carLoad < carImages.length; carLoad++) {
                        for (int imgLoad = 0; imgLoad < carImages[carLoad].length; imgLoad++) {
                            carImages[carLoad][imgLoad] =
                                    Image.createImage("/c" + (carLoad +
                                            1) + "-" + imgLoad + ".gif");
                        }
                    }

                    blueImage = Image.createImage("/blue.gif");
                    girl1Image = Image.createImage("/girl1.gif");
                    girl2Image = Image.createImage("/girl2.gif");
                    fuelImage = Image.createImage("/fuel.gif");
                    hillImage = Image.createImage("/gmmou.gif");
                    skyImage = Image.createImage("/bgsky.jpg");
                    tyreImage = Image.createImage("/tyre.gif");
                    for (int imgLoad = 0; imgLoad < speedImages.length;
                         imgLoad++) {
                        speedImages[imgLoad] =
                                Image.createImage("/spd" + (imgLoad + 1) +
                                                  ".gif");
                    }
                    for (int imgLoad = 0; imgLoad < trackImages.length;
                         imgLoad++) {
                        trackImages[imgLoad] =
                                Image.createImage("/tr" + (imgLoad + 1) +
                                                  ".gif");
                    }
                    for (int imgLoad = 0; imgLoad < roadImages.length;
                         imgLoad++) {
                        roadImages[imgLoad] =
                                Image.createImage("/road" + (imgLoad + 1) +
                                                  ".jpg");
                    }
                    for (int imgLoad = 0; imgLoad < mudImages.length;
                         imgLoad++) {
                        mudImages[imgLoad] =
                                Image.createImage("/mudani" + (imgLoad + 1) +
                                                  ".gif");
                    }
                    for (int imgLoad = 0; imgLoad < stoneImages.length;
                         imgLoad++) {
                        stoneImages[imgLoad] =
                                Image.createImage("/ston" + (imgLoad + 1) +
                                                  ".gif");
                    }
                    for (int imgLoad = 0; imgLoad < noImages.length;
                         imgLoad++) {
                        noImages[imgLoad] =
                                Image.createImage("/no" + (imgLoad + 1) +
                                                  ".gif");
                    }
                    hudImage = Image.createImage("/menufinal.gif");
                    pressImage = Image.createImage("/presss.png");
                    finishImage = Image.createImage("/finish.gif");
                    finish1Image = Image.createImage("/finish1.gif");
                    finish2Image = Image.createImage("/finish2.gif");
                    finish3Image = Image.createImage("/finish3.gif");
                    finish4Image = Image.createImage("/finish4.gif");
                    finish5Image = Image.createImage("/finish5.gif");

                    // The second sky and hill tiles start one image width to the right of the
                    // first, so the two form one strip. With hillX1 at 0 and a 176-pixel hill,
                    // hillX2 is 176.
                    hillX2 = hillX1 + hillImage.getWidth();
                    bgX2 = bgX1 + skyImage.getWidth();

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("E" + e);
                }

                menuState = 1;
                break;

            case 1: // Introduction

                // For the first 48 frames loadProgress grows at countdown 10, 20, 30 and 40. Four
                // steps of 27 pixels fill exactly the 108-pixel outline of the bar.
                if (countdown < 48) {
                    if (countdown % 10 == 0 && countdown != 0)
                        loadProgress++;

                    countdown++;
                    g.setColor(255, 255, 255);
                    g.drawRect(0, 0, screenWidth, screenHeight);

                    g.drawImage(loadingImages[0], screenWidth / 2,
                                screenHeight / 2, Graphics.HCENTER |
                                Graphics.VCENTER);
                    // introTicks 1, 2 and 3 reveal more of the second splash image: a 10x10 clip,
                    // then an 18x21 clip, then the whole image.
                    if (introTicks == 1) {
                        g.setClip(35, 76, 10, 10);
                        g.drawImage(loadingImages[1], 28, 52,
                                    Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (introTicks == 2) {
                        g.setClip(28, 64, 18, 21);
                        g.drawImage(loadingImages[1], 28, 52,
                                    Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }

                    if (introTicks == 3) {
                        g.drawImage(loadingImages[1], 28, 52,
                                    Graphics.LEFT | Graphics.TOP);
                    }
                    // introTicks advances every third frame and wraps from 4 back to 0, so each
                    // reveal step lasts three frames.
                    if (countdown % 3 == 0) {
                        introTicks++;
                    }

                    if (introTicks >= 4) {
                        introTicks = 0;
                    }

                    // Progress bar
                    g.setColor(255, 0, 0);
                    g.drawRect(34, 172, 108, 11);
                    g.fillRect(34, 172, 27 * loadProgress, 11);

                } else {

                    // After loading, the title animates. introPos goes 88, 99, ... 165 over seven
                    // frames while introX goes equally far negative, and the press prompt appears
                    // once introPos passes 163.
                    g.drawImage(backgrounds[0], 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(backgrounds[3], 0, 0,
                                Graphics.TOP | Graphics.LEFT);

                    if (introPos < 165) {
                        introX -= 11;
                        introPos += 11;
                    }
                    g.drawImage(backgrounds[2], 0, 136,
                                Graphics.TOP | Graphics.LEFT);

                    // The same sprite is drawn flipped at introX and unflipped at introPos, so the
                    // two copies slide apart in opposite directions.
                    dg.drawImage(backgrounds[1], introX, 136,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_HORIZONTAL);

                    if (introPos < 165) {
                        g.drawImage(backgrounds[1], introPos, 136,
                                    Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(backgrounds[1], 165, 136,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    if (introPos > 163) {
                        g.drawImage(pressImage, screenWidth / 2, 204,
                                    Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;

            case 2: // Main menu

                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuImages[1], 24, 63,
                            Graphics.TOP | Graphics.LEFT);

                // The first row's label is rewritten from resumeState every frame. Rows are 17
                // pixels apart from y 67, and the highlight is drawn behind row menuSelection - 1
                // before its text.
                for (int menuCount = 0; menuCount < mainMenu.length; menuCount++) {
                    // Change menu
                    if (resumeState == 2) {
                        mainMenu[0] = "Play Again";
                    } else if (resumeState == 1) {
                        mainMenu[0] = "Continue";
                    } else {
                        mainMenu[0] = "Start Game";
                    }

                    if (menuCount == menuSelection - 1) {
                        g.drawImage(menuImages[2], 24, 62 + menuCount * 17,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(0, 255, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
                    g.drawString(mainMenu[menuCount], screenWidth / 2,
                                 67 + menuCount * 17,
                                 Graphics.TOP | Graphics.HCENTER);
                }

                break;

            case 3: // Instructions
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("Instructions", screenWidth / 2,
                             screenHeight / 2 - 45,
                             Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString("You can control the buggy",
                             screenWidth / 2, 80,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("using the following keys.",
                             screenWidth / 2, 92,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Movements:", screenWidth / 2, 116,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Key LEFT/4 :Turn Left", screenWidth / 2,
                             128, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Key RIGHT/6 :Turn Right", screenWidth / 2,
                             140, Graphics.TOP | Graphics.HCENTER);
                g.drawString("", screenWidth / 2,
                             140,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("", screenWidth / 2,
                             152,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("", screenWidth / 2,
                             174,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("", screenWidth / 2,
                             186, Graphics.TOP |
                             Graphics.HCENTER);

                break;

            case 4: // Score

                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.drawString("Top Score", screenWidth / 2,
                             screenHeight / 2 - 50,
                             Graphics.TOP | Graphics.HCENTER);

                // Top-scores
                String place[] = new String[]{"Top5", "1", "2", "3", "4", "5"};
                // Entry 0 of each list is a header, so display rows 1..5 show names[0..4] and
                // scores[0..4].
                String nameList[] = new String[]{"Name", names[0],
                                                 names[1], names[2], names[3],
                                                 names[4]};
                String scoreList[] = new String[]{"Score", "" + scores[0],
                                                  "" + scores[1], "" + scores[2],
                                                  "" + scores[3], "" + scores[4]};

                g.setColor(0xffffff);
                g.drawRoundRect(10, 70, screenWidth - 20, screenHeight - 85,
                                30, 25);

                // Rows step 20 pixels from y 78, and a separator line is drawn under every row
                // except the last.
                for (int drawCount = 0; drawCount < nameList.length; drawCount++) {

                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
                    g.setColor(255, 0, 0);
                    g.drawString(place[drawCount], 35,
                                 78 + (drawCount * 20),
                                 Graphics.TOP | Graphics.HCENTER);
                    g.drawString(nameList[drawCount], 70,
                                 78 + (drawCount * 20),
                                 Graphics.TOP | Graphics.HCENTER);
                    g.drawString(scoreList[drawCount], 140,
                                 78 + (drawCount * 20),
                                 Graphics.TOP | Graphics.HCENTER);

                    g.setColor(255, 255, 255);
                    if (drawCount < nameList.length - 1)
                        g.drawLine(10, 90 + (drawCount * 20),
                                   screenWidth - 10, 90 +
                                   (drawCount * 20));
                }

                break;

            // Key -6 (the left key labelled Yes) starts the online table through keyPressed. Key
            // -7 (No) returns to the main menu in the soft-key block at the end of keyPressed.
            case 5: // Global Score

                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("Global Scorecard", screenWidth / 2,
                             screenHeight / 2 - 45,
                             Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString("Retrieval of Global Scorecard",
                             screenWidth / 2, screenHeight / 2 - 10,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("will depend on carrier networks",
                             screenWidth / 2, screenHeight / 2 + 5,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("and handset compatibility",
                             screenWidth / 2, screenHeight / 2 + 20,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("No", screenWidth - 7, screenHeight - 16,
                             Graphics.TOP | Graphics.RIGHT);
                g.drawString("Yes", 7, screenHeight - 16,
                             Graphics.TOP | Graphics.LEFT);
                break;

            case 6: // About us
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("About Pufferbyte", screenWidth / 2,
                             screenHeight / 2 - 45,
                             Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString("Did you know that Fugu is a",
                             screenWidth / 2, 85,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("fatal delicacy? ", screenWidth / 2, 97,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Now experience the same heart",
                             screenWidth / 2, 109,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("pounding but yet deliciously ",
                             screenWidth / 2, 121,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("prepared menu of games @ ",
                             screenWidth / 2, 133,
                             Graphics.TOP | Graphics.HCENTER);
                g.setColor(0, 0, 255);
                g.drawString("www.pufferbyte.example.",
                             screenWidth / 2, 145,
                             Graphics.TOP | Graphics.HCENTER);
                g.setColor(255, 255, 255);
                g.drawString("What are\u00a0you waiting for?",
                             screenWidth / 2, 167,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Get Hooked!",
                             screenWidth / 2, 179,
                             Graphics.TOP | Graphics.HCENTER);
                break;
            case 7: // Exit
                destroyApp(false);
                App.exit(4);
                break;
            case 8: // Challenge

                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("Challenge", screenWidth / 2,
                             screenHeight / 2 - 45,
                             Graphics.TOP | Graphics.HCENTER);

                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString("Get behind the wheel of the",
                             screenWidth / 2, 80,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("state of the art dune buggies ",
                             screenWidth / 2, 92,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("and hit the dirt track at this",
                             screenWidth / 2, 104,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("years challenge.The premiere off",
                             screenWidth / 2, 116,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("road endurance race pits man",
                             screenWidth / 2, 128,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("and machine elements.Who will",
                             screenWidth / 2, 140,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("be victorious,its upto you.",
                             screenWidth / 2, 152,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Dont forget to pit for a change",
                             screenWidth / 2, 174,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("of tyres and refuelling.",
                             screenWidth / 2, 186,
                             Graphics.TOP | Graphics.HCENTER);
                break;

            // The race-over menu uses the main-menu layout with lmenuImage as its panel and the
            // three raceOverMenu rows.
            case 9: // Race over menu
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(lmenuImage, 24, 63,
                            Graphics.TOP | Graphics.LEFT);

                for (int menuCount = 0; menuCount < raceOverMenu.length;
                     menuCount++) {
                    if (menuCount == menuSelection - 1) {
                        g.drawImage(menuImages[2], 24, 62 + menuCount * 17,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(0, 255, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
                    g.drawString(raceOverMenu[menuCount],
                                 screenWidth / 2, 67 + menuCount * 17,
                                 Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 10: // Resume menu
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(lmenuImage, 24, 63,
                            Graphics.TOP | Graphics.LEFT);

                for (int menuCount = 0; menuCount < continueMenu.length;
                     menuCount++) {
                    if (menuCount == menuSelection - 1) {
                        g.drawImage(menuImages[2], 24, 62 + menuCount * 17,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(0, 255, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
                    g.drawString(continueMenu[menuCount],
                                 screenWidth / 2, 67 + menuCount * 17,
                                 Graphics.TOP | Graphics.HCENTER);
                }
                break;
            // Shown after a completed course. Key -6 (left, Continue) opens the name form for
            // online submission. Key -7 (right, Exit) goes either to the name form for a local
            // entry or straight to the race-over menu, depending on whether the score beats a
            // table entry.
            case 11: // submit
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("Submit your score", screenWidth / 2,
                             screenHeight / 2 - 45,
                             Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString("Submit your score to compete",
                             screenWidth / 2, 80,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("with gamers all round the globe.",
                             screenWidth / 2, 92,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("(This feature will depend on",
                             screenWidth / 2, 104,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("carrier networks and handset",
                             screenWidth / 2, 116,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("compatibility.)", screenWidth / 2, 128,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString("Exit", screenWidth - 7, screenHeight - 16,
                             Graphics.TOP | Graphics.RIGHT);
                g.drawString("Continue", 7, screenHeight - 16,
                             Graphics.TOP | Graphics.LEFT);
                break;
            case 40: // Car selection
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.setColor(0, 255, 0);
                g.drawImage(menuImages[0], 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawString("SELECT BajaBuggy", screenWidth / 2, 55,
                             Graphics.TOP | Graphics.HCENTER);

                g.drawImage(carPhotos[selectedCar], 49, 78,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(carFrameImage, 45, 74,
                            Graphics.TOP | Graphics.LEFT);

                g.setColor(250, 100, 5);
                g.drawString(carNames[selectedCar], screenWidth / 2, 140,
                             Graphics.TOP | Graphics.HCENTER);

                g.setColor(255, 255, 255);
                g.drawString("Engine :", 40, 155,
                             Graphics.TOP | Graphics.LEFT);
                g.drawString("Top-speed :", 40, 170,
                             Graphics.TOP | Graphics.LEFT);
                g.drawString("Handling :", 40, 185,
                             Graphics.TOP | Graphics.LEFT);

                // Each arrow is drawn only when there is another car in that direction, and the
                // left one reuses the same image flipped.
                if (selectedCar != 0) {
                    dg.drawImage(arrowImage, 31, 97,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_HORIZONTAL);
                }
                if (selectedCar != 2) {
                    g.drawImage(arrowImage, 135, 97,
                                Graphics.TOP | Graphics.LEFT);
                }

                // Each frame adds one light per stat up to the caps below, so the bars fill over a
                // few frames after every selection change. For example, the second car's top-speed
                // row reaches its 5 lights on the fifth frame.
                barX = 89;
                barY = 157;
                engineBars++;
                topSpeedBars++;
                handlingBars++;

                // Caps for engine, top speed and handling: 3/2/5 for the first car, 4/5/3 for the
                // second and 4/5/4 for the third.
                if (selectedCar == 0) {
                    if (engineBars >= 3)
                        engineBars = 3;
                    if (topSpeedBars >= 2)
                        topSpeedBars = 2;
                    if (handlingBars >= 5)
                        handlingBars = 5;
                }

                if (selectedCar == 1) {
                    if (engineBars >= 4)
                        engineBars = 4;
                    if (topSpeedBars >= 5)
                        topSpeedBars = 5;
                    if (handlingBars >= 3)
                        handlingBars = 3;
                }

                if (selectedCar == 2) {
                    if (engineBars >= 4)
                        engineBars = 4;
                    if (topSpeedBars >= 5)
                        topSpeedBars = 5;
                    if (handlingBars >= 4)
                        handlingBars = 4;
                }

                // Lights step 12 pixels to the right from barX 89. The three rows use x offsets of
                // -8, +13 and +2 and sit 15 pixels apart.
                for (int barCount = 0; barCount < engineBars; barCount++) {
                    g.drawImage(lightImage, barX - 8, barY,
                                Graphics.TOP | Graphics.LEFT);
                    barX += 12;
                }
                barX = 89;
                for (int barCount = 0; barCount < topSpeedBars; barCount++) {
                    g.drawImage(lightImage, barX + 13, barY + 15,
                                Graphics.TOP | Graphics.LEFT);
                    barX += 12;
                }
                barX = 89;
                for (int barCount = 0; barCount < handlingBars; barCount++) {
                    g.drawImage(lightImage, barX + 2, barY + 30,
                                Graphics.TOP | Graphics.LEFT);
                    barX += 12;
                }

                break;
            default:
                break;
            }
        }

        // ------------------------------------ GAME METHODS -----------------------------

        public void drawRace(Graphics g) {
            // Draws and advances one race frame. The order matters: updateRoad advances
            // frameCounter and chooses roadDir, drawBackground and the player car read them, each
            // opponent's draw also moves it and tests for a collision, and drawHud runs last to
            // settle speed, wear, position, distance, the clock and the end of the race.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setColor(0, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (phase == 0) // Racing
            {
                // There is no throttle: speed rises by 3 every racing frame and drawHud caps it at
                // 300, so from 0 it reaches the cap in 100 frames unless collisions or tyre wear
                // pull it back.
                if (raceStarted == 1) {
                    speed += 3;
                    if (rightHeld == 1) {
                        steerRight();
                    }
                    if (leftHeld == 1) {
                        steerLeft();
                    }
                }

                // updateRoad must run before drawBackground, because the background reads the
                // frameCounter and roadDir that updateRoad sets for this frame.
                updateRoad(g);
                drawBackground(g);
                // Start sequence. The countdown images show noImages[2] for introCounter 2–4, [1]
                // for 5–9 and [0] for 10–14, and the second figure appears for 15–17. At 17 the
                // race starts and introCounter is reused for the figure's exit slide.
                if (raceStarted == 0) {
                    introCounter++;

                    if (introCounter < 15) g.drawImage(girl1Image, 150,
                                                       102,
                                                       Graphics.TOP | Graphics.LEFT);
                    if (introCounter > 1 && introCounter < 5) g.drawImage(noImages[2],
                            73, 58,
                            Graphics.TOP | Graphics.LEFT);
                    if (introCounter >= 5 && introCounter < 10) g.drawImage(
                            noImages[1], 73, 58,
                            Graphics.TOP | Graphics.LEFT);
                    if (introCounter >= 10 && introCounter < 15) g.drawImage(
                            noImages[0], 73, 58,
                            Graphics.TOP | Graphics.LEFT);
                    if (introCounter >= 15 && introCounter < 18) g.drawImage(
                            girl2Image, 150, girlY,
                            Graphics.TOP | Graphics.LEFT);

                    if (introCounter >= 17) {
                        raceStarted = 1;
                        introCounter = 0;
                    }
                }

                // Short immunity after a collision
                if (collisionTimer != 0) {
                    // After a hit this counts from 1 up to 10 and then clears. That blocks
                    // collision tests in Cars.draw for the eight frames in which it reads 2..9.
                    collisionTimer++;
                    if (collisionTimer % 10 == 0) {
                        collisionTimer = 0;
                    }
                }

                if (raceStarted == 1 && girlY <= screenHeight - 55) {

                    // animDelay / 2 sets the animation step: scenery moves on frames where
                    // frameCounter is a multiple of it. animDelay never drops below 2, so the
                    // divisor is at least 1; at 12 the step is every sixth frame, and at 2 it is
                    // every frame.
                    if (frameCounter % (animDelay / 2) == 0 && speed > 20)
                        introCounter += 16;

                    g.drawImage(girl2Image, 150 + introCounter,
                                girlY + introCounter,
                                Graphics.TOP | Graphics.LEFT);
                }
                // Advances the blink counter started by a collision.
                if (crashFlash >= 1) crashFlash++;

                if (crashFlash > 6) {
                    crashFlash = 0;
                }

                if (crashFlash % 2 == 0) {
                    drawPlayerCar(g);
                }
                // Opponents are drawn from index 9 down to 0, so lower indexes paint over higher
                // ones, and all of them paint over the player car drawn just before.
                cars[9].draw(g);
                cars[8].draw(g);
                cars[7].draw(g);
                cars[6].draw(g);
                cars[5].draw(g);
                cars[4].draw(g);
                cars[3].draw(g);
                cars[2].draw(g);
                cars[1].draw(g);
                cars[0].draw(g);

                g.drawImage(hudImage, 0, 0,
                            Graphics.TOP | Graphics.LEFT);

                // drawHud also ends the race. Once it sets phase to 1, the next paint takes the
                // finish branch instead.
                drawHud(g);

            } else if (phase == 1) // Finish
            {
                // Finish screen. resumeState 2 makes the main menu offer Play Again, and nothing
                // on this branch advances the race counters, so the score below is recomputed from
                // frozen values on every frame.
                resumeState = 2;

                // Lower is better. Example: 3 minutes 20 seconds on the clock, tyreWearCount 20,
                // steerCount 50, 2 collisions and position 5 give 20 + 180 + 120 + 25 + 8 + 110 =
                // 463.
                score = seconds + minutes * 60 + (hours * 60 * 60) +
                        (tyreWearCount * 6) + steerCount / 2 +
                        collisions * 4 + position * 22;

                // Redraws the last scenery positions without moving them.
                g.drawImage(skyImage, bgX1, 0,
                            Graphics.TOP | Graphics.LEFT);
                dg.drawImage(skyImage, bgX2, 0,
                             Graphics.TOP | Graphics.LEFT,
                             DirectGraphics.FLIP_HORIZONTAL);

                g.drawImage(distanceIcon, screenWidth - 3, 3,
                            Graphics.TOP | Graphics.RIGHT);

                g.drawImage(blueImage, progressX, 5,
                            Graphics.TOP | Graphics.LEFT);

                g.drawImage(hillImage, hillX1, 83,
                            Graphics.TOP | Graphics.LEFT);
                dg.drawImage(hillImage, hillX2, 83,
                             Graphics.TOP | Graphics.LEFT,
                             DirectGraphics.FLIP_HORIZONTAL);

                g.drawImage(trackImages[trackIndex],
                            trackX[trackIndex] - trackOffset,
                            trackY[trackIndex],
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(stoneImages[stoneIndex],
                            stoneX[stoneIndex] - stoneOffset,
                            stoneY[stoneIndex],
                            Graphics.TOP | Graphics.LEFT);

                if (roadDir >= 0) {
                    g.drawImage(roadImages[roadIndex], 0, 92,
                                Graphics.TOP | Graphics.LEFT);
                } else {
                    dg.drawImage(roadImages[roadIndex], 0, 92,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_HORIZONTAL);
                }

                g.drawImage(hudImage, 0, 0,
                            Graphics.TOP | Graphics.LEFT);

                g.drawImage(timeImage, 3, 3,
                            Graphics.TOP | Graphics.LEFT);

                // The finish banner slides in one pixel per frame and stops at x 27. The result
                // panel appears once it has stopped.
                finishX += 1;

                if (finishX >= 27) {
                    finishX = 27;

                    g.setColor(255, 255, 255);

                    // The panel follows the reason phase became 1, checked in this order: course
                    // completed, then fuel empty, then tyres worn out.
                    if (progressX >= 154) {
                        g.drawImage(finish1Image, 27, 88,
                                    Graphics.TOP | Graphics.LEFT);
                        g.drawImage(finish3Image, 27, 108,
                                    Graphics.TOP | Graphics.LEFT);
                        g.drawString(timeText, 104, 109,
                                     Graphics.TOP | Graphics.LEFT);
                        g.drawString(position + "", 120, 89,
                                     Graphics.TOP | Graphics.LEFT);
                    }

                    else if (fuelUsed == 14) {
                        g.drawImage(finish5Image, 27, 88,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    else if (tyreHealth <= 0) {
                        g.drawImage(finish4Image, 27, 88,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawImage(finishImage, finishX, 60,
                            Graphics.TOP | Graphics.LEFT);

                // The prompt appears once the banner has nearly stopped, matching the finishX > 25
                // test that keyPressed uses before leaving a completed race.
                if (finishX > 25) {
                    g.drawImage(pressImage, screenWidth / 2, 160,
                                Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        /**
         * Scrolls the sky and hills against the bend, draws the roadside track and stone frames,
         * and runs the pit-lane sequence that starts at distance 5900. It reads the frameCounter
         * and roadDir that updateRoad set earlier in the same frame.
         */
        public void drawBackground(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // Background Scrolling
            if (roadDir <= -1) {
                // On negative roadDir the layers move right one pixel per animation step. Unlike
                // the positive case, this step does not require speed above 20.
                if (frameCounter % (animDelay / 2) == 0) {
                    bgX2++;
                    bgX1++;

                    hillX2++;
                    hillX1++;
                }
                // Wraparound keeps the two tiles adjacent. With a 352-pixel sky on a 176-pixel
                // screen, bgX1 at 177 and bgX2 at -175, bgX1 jumps to -175 - 352 = -527, to the
                // left of its partner.
                if (bgX1 > screenWidth) bgX1 = bgX2 - skyImage.getWidth();
                if (bgX2 > screenWidth) bgX2 = bgX1 - skyImage.getWidth();

                if (hillX1 > screenWidth) hillX1 = hillX2 -
                                                   hillImage.getWidth();
                if (hillX2 > screenWidth) hillX2 = hillX1 -
                                                   hillImage.getWidth();
            } else if (roadDir >= 1) {
                if (frameCounter % (animDelay / 2) == 0 && speed > 20) {
                    bgX2--;
                    bgX1--;

                    hillX2--;
                    hillX1--;
                }
                // Mirror of the right-hand wrap: a tile that has fully left the left edge is
                // placed one width to the right of its partner.
                if (bgX1 < -skyImage.getWidth()) bgX1 = bgX2 +
                                                        skyImage.getWidth();
                if (bgX2 < -skyImage.getWidth()) bgX2 = bgX1 +
                                                        skyImage.getWidth();

                if (hillX1 < -hillImage.getWidth()) hillX1 = hillX2 +
                        hillImage.getWidth();
                if (hillX2 < -hillImage.getWidth()) hillX2 = hillX1 +
                        hillImage.getWidth();
            }

            g.drawImage(skyImage, bgX1, 0,
                        Graphics.TOP | Graphics.LEFT);
            dg.drawImage(skyImage, bgX2, 0,
                         Graphics.TOP | Graphics.LEFT,
                         DirectGraphics.FLIP_HORIZONTAL);

            g.drawImage(distanceIcon, screenWidth - 3, 3,
                        Graphics.TOP | Graphics.RIGHT);

            g.drawImage(blueImage, progressX, 5,
                        Graphics.TOP | Graphics.LEFT);

            g.drawImage(timeImage, 3, 3,
                        Graphics.TOP | Graphics.LEFT);

            g.drawImage(hillImage, hillX1, 83,
                        Graphics.TOP | Graphics.LEFT);
            dg.drawImage(hillImage, hillX2, 83,
                         Graphics.TOP | Graphics.LEFT,
                         DirectGraphics.FLIP_HORIZONTAL);

            // Track and stone frames step together with the road, each cycling through 0..4.
            if (frameCounter % (animDelay / 2) == 0 && speed > 20) {
                stoneIndex++;
                trackIndex++;
            }
            if (trackIndex > trackImages.length - 1) trackIndex = 0;
            if (stoneIndex > stoneImages.length - 1) stoneIndex = 0;

            // The track is hidden near the pit lane
            if (distance < 5900 || distance > 6400) {
                g.drawImage(trackImages[trackIndex],
                        trackX[trackIndex] - trackOffset,
                        trackY[trackIndex],
                        Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(stoneImages[stoneIndex],
                        stoneX[stoneIndex] - stoneOffset,
                        stoneY[stoneIndex],
                        Graphics.TOP | Graphics.LEFT);

            // Pit section: from distance 5900 until pitCounter reaches 44 the road is held
            // straight, which overrides any bend updateRoad picked this frame.
            if (distance >= 5900 && pitCounter < 44) {
                roadDir = 0;

                // The pit hint is shown between distances 5901 and 5989 and hidden on every third
                // frame, so it flashes.
                if (distance > 5900 && distance < 5990) {
                    g.setColor(0, 0, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_SMALL));
                    if (frameCounter % 3 != 0) g.drawString("KEEP LEFT FOR PITSTOP",
                            screenWidth / 2,
                            35, Graphics.TOP |
                            Graphics.HCENTER);
                }

                // Above distance 6000 frameCounter advances a second time each frame (the first is
                // in updateRoad), so every animation keyed to it steps faster here.
                if (distance > 6000) {
                    frameCounter++;

                    // Pit crew animation
                    if (distance > 6269) {
                        if (pitIndex < 5)
                            g.drawImage(pickupImages[pitIndex],
                                        pickupX[pitIndex],
                                        pickupY[pitIndex],
                                        Graphics.TOP | Graphics.LEFT);
                        if (frameCounter % 3 == 0) {
                            pitIndex++;
                        }

                        if (pitIndex > 4 & pitMissed == 0) {
                            pitIndex = 4;
                        }
                    }
                    // From distance 6300 the car's x decides the outcome: carX below 30 counts as
                    // entering the pit lane.
                    if (distance > 6299) {

                        if (carX < 30) {
                            pitCounter += 2;

                            if (pitMissed == 1) {
                                g.drawString("YOU MISSED IT",
                                             screenWidth / 2,
                                             35, Graphics.TOP |
                                             Graphics.HCENTER);
                            }

                            // In the pit the car is pinned at x 10 with speed 0. drawHud adds
                            // speed to distanceSum later in the same frame, so distance stands
                            // still and pitCounter alone moves the sequence on, 2 per frame.
                            if (pitMissed == 0) {
                                g.setColor(0, 0, 0);
                                pitTimer = 1;
                                g.drawString("PITSTOP", screenWidth / 2,
                                             35, Graphics.TOP |
                                             Graphics.HCENTER);

                                carX = 10;
                                speed = 0;

                                // Crew pose: pitStep 0 once pitCounter passes 10, 1 once it passes
                                // 20 and 2 once it passes 25, up to 42.
                                if (pitCounter > 10 && pitCounter < 44) {
                                    pitStep = 0;
                                    if (pitCounter > 20) pitStep = 1;
                                    if (pitCounter > 25) pitStep = 2;

                                    g.drawImage(man1Image,
                                                pitX[pitStep],
                                                pitY[pitStep],
                                                Graphics.TOP | Graphics.LEFT);
                                    g.drawImage(man2Image,
                                                manX[pitStep],
                                                manY[pitStep],
                                                Graphics.TOP | Graphics.LEFT);
                                }

                                // Service runs on the frames where pitCounter reads 36, 38, 40 and
                                // 42. Each adds 50 tyre units and removes 3 fuel units, so four
                                // frames give +200 tyre and -12 fuel, clamped to full tyres and an
                                // empty counter.
                                if (pitCounter > 35 && pitCounter < 44) {
                                    tyreHealth += 50;
                                    fuelUsed -= 3;
                                    if (fuelUsed <= 0)
                                        fuelUsed = 0;

                                    if (tyreHealth >= 200) tyreHealth = 200;
                                }
                            }
                        }

                        // Reaching this distance with carX at 30 or more marks the pit as missed
                        // until resetRace. pitCounter still climbs by 2 per frame, so the section
                        // ends at 44 either way.
                        if (carX >= 30) {
                            g.setColor(0, 0, 0);
                            pitMissed = 1;

                            if (pitCounter < 10) {
                                g.drawString("YOU MISSED IT",
                                             screenWidth / 2, 35,
                                             Graphics.TOP |
                                             Graphics.HCENTER);
                            }

                            pitCounter += 2;
                        }
                    }
                }
            }
        }

        /**
         * Advances frameCounter, draws the road strip (flipped for negative roadDir), walks
         * roadDir at random every 60 frames and cycles the road frame within the range for the
         * current bend. It also forces the road straight beyond distance 9600 and between 6000 and
         * 6500.
         */
        public void updateRoad(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // ------------------ Road Update ------------------
            if (raceStarted == 1) {
                frameCounter++;
            }
            // Set by the menus before a new race, so the first frame starts on a straight road at
            // frame 0.
            if (resetFlag == 1) {
                roadIndex = 0;
                roadDir = 0;
                resetFlag = 0;
            }

            if (roadDir >= 0) {
                g.drawImage(roadImages[roadIndex], 0, 92,
                            Graphics.TOP | Graphics.LEFT);
            } else {
                dg.drawImage(roadImages[roadIndex], 0, 92,
                             Graphics.TOP | Graphics.LEFT,
                             DirectGraphics.FLIP_HORIZONTAL);
            }

            // Random change of the road direction
            if (frameCounter % 60 == 0 && raceStarted == 1) {
                // roadDir moves at most one step per change. From 0 it goes to -1 or +1, from ±1
                // back to 0 or on to ±2, and from ±2 it stays or returns to ±1, each with even
                // odds from randomSide. Every change starts at the first frame of its strip range.
                if (roadDir == 0) {
                    randomSide = Math.abs(random.nextInt() % 2);
                    if (randomSide == 0) {
                        roadIndex = 3;
                        roadDir = -1;
                    } else {
                        roadIndex = 3;
                        roadDir = 1;
                    }
                }

                else if (roadDir == 1) {
                    randomSide = Math.abs(random.nextInt() % 2);
                    if (randomSide == 0) {
                        roadIndex = 0;
                        roadDir = 0;
                    } else {
                        roadIndex = 6;
                        roadDir = 2;
                    }
                }

                else if (roadDir == 2) {
                    randomSide = Math.abs(random.nextInt() % 2);
                    if (randomSide == 0) {
                        roadIndex = 6;
                        roadDir = 2;
                    } else {
                        roadIndex = 3;
                        roadDir = 1;
                    }
                }

                else if (roadDir == -1) {
                    randomSide = Math.abs(random.nextInt() % 2);
                    if (randomSide == 0) {
                        roadIndex = 0;
                        roadDir = 0;
                    } else {
                        roadIndex = 6;
                        roadDir = -2;
                    }
                }

                // Road -2
                else if (roadDir == -2) {
                    randomSide = Math.abs(random.nextInt() % 2);
                    if (randomSide == 0) {
                        roadIndex = 6;
                        roadDir = -2;
                    } else {
                        roadIndex = 3;
                        roadDir = -1;
                    }
                }
            }

            // Straightening the road
            if (distance > 9600)
                roadDir = 0;

            else if (distance > 6000 && distance < 6500)
                roadDir = 0;

            // --------- Road Direction -----------
            if (speed > 20) {
                // Frame cycling and offsets update only above speed 20, so the road stays still
                // until the car gets moving. Each roadDir cycles its own three frames: 0–2
                // straight, 3–5 for ±1 and 6–8 for ±2.
                if (roadDir == -2) {

                    // Positive offsets shift the roadside track and stone sprites left and
                    // negative ones shift them right, to follow the bend.
                    trackOffset = 100;

                    stoneOffset = 15;

                    if (frameCounter % (animDelay / 2) == 0) roadIndex++;
                    if (roadIndex > 8) roadIndex = 6;

                } else if (roadDir == -1) {

                    trackOffset = 22;

                    stoneOffset = 10;

                    if (frameCounter % (animDelay / 2) == 0) {
                        roadIndex++;
                    }
                    if (roadIndex > 5) roadIndex = 3;

                } else if (roadDir == 0) {

                    trackOffset = 0;

                    stoneOffset = 0;

                    if (frameCounter % (animDelay / 2) == 0) {
                        roadIndex++;
                    }
                    if (roadIndex > 2) roadIndex = 0;

                } else if (roadDir == 1) {

                    trackOffset = -10;

                    stoneOffset = -22;

                    if (frameCounter % (animDelay / 2) == 0) {
                        roadIndex++;
                    }
                    if (roadIndex > 5) roadIndex = 3;

                } else if (roadDir == 2) {

                    trackOffset = -15;

                    stoneOffset = -100;

                    if (frameCounter % (animDelay / 2) == 0) {
                        roadIndex++;
                    }
                    if (roadIndex > 8) roadIndex = 6;
                }
            }
        }

        /**
         * Draws the player's buggy for the current roadDir and applies the bend's sideways drift,
         * using flipped bend frames for negative roadDir. Dust is added at low speed.
         */
        public void drawPlayerCar(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // The road pushes the car sideways
            if (roadDir <= -1) {

                // Negative bends push the car 3 pixels right per animation step, up to screenWidth
                // + 20 minus the frame width, and alternate frames 3 and 4 every frame. That is
                // the same right limit steerRight uses.
                if (frameCounter % (animDelay / 2) == 0) {
                    if (carX >= screenWidth + 20 - playerCar[3].getWidth())
                        carX = screenWidth + 20 - playerCar[3].getWidth();
                    else
                        carX += 3;
                }

                if (frameCounter % 2 == 0) {
                    dg.drawImage(playerCar[3], carX, carY,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    dg.drawImage(playerCar[4], carX, carY,
                                 Graphics.TOP | Graphics.LEFT,
                                 DirectGraphics.FLIP_HORIZONTAL);
                }

            } else if (roadDir == 0) {
                // On straights carFrame cycles 0..2. The > 2 test also resets a bend frame of 3 or
                // 4 left over from the last bend.
                if (frameCounter % (animDelay / 2) == 0 && speed > 20)
                    carFrame++;
                if (carFrame > 2) carFrame = 0;

                g.drawImage(playerCar[carFrame], carX, carY,
                            Graphics.TOP | Graphics.LEFT);

            } else if (roadDir >= 1) {

                // Positive bends push the car 3 pixels left per animation step above speed 20,
                // stopping at x -20, which is also the left steering limit.
                if (frameCounter % (animDelay / 2) == 0 && speed > 20) {
                    if (carX < -20) carX = -20;
                    else
                        carX -= 3;
                }

                if (frameCounter % (animDelay / 2) == 0 && speed > 20)
                    carFrame++;
                // On positive bends carFrame cycles 3..4.
                if (carFrame > 4) carFrame = 3;

                g.drawImage(playerCar[carFrame], carX, carY,
                            Graphics.TOP | Graphics.LEFT);
            }

            if (raceStarted == 1) {

                // Dust shows while speed is 1..49. From a standing start at +3 per frame that
                // covers speeds 3 to 48, about sixteen frames, unless a collision drops the speed
                // back into the range.
                if (speed >= 1 && speed < 50) {
                    smokeFrame++;
                    if (smokeFrame >= 5) smokeFrame = 0;
                    g.drawImage(smokeImages[smokeFrame], carX + 10,
                                carY + 20,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Besides drawing the fuel, speed, tyre, position and clock readouts, this applies fuel
         * and tyre use, sets animDelay from speed, caps speed, ends the race and accumulates
         * distance. drawRace calls it last in each racing frame.
         */
        public void drawHud(Graphics g) {

            // fuelTimer counts only frames after the start with speed above 5.
            if (raceStarted == 1 && speed > 5) fuelTimer++;

            // Fuel
            if (fuelUsed < 14) {

                // One fuel unit is used every 85 counted frames. A full tank is 14 units, so about
                // 14 × 85 = 1190 moving frames empty it, which ends the race further down this
                // method.
                if (fuelTimer % 85 == 0 && raceStarted == 1 && speed != 0 &&
                    fuelTimer != 0) fuelUsed++;

                // One icon per remaining unit, 3 pixels apart, so the gauge shrinks from the
                // right.
                for (int iconCount = 0; iconCount < 14 - fuelUsed;
                     iconCount++) {
                    g.drawImage(fuelImage, (fuelX + (iconCount * 3)), 184,
                                Graphics.TOP | Graphics.LEFT);
                }
            }

            // Speed meter
            if (speed > 20) {
                // Each threshold raises speedLevel and lowers animDelay, so scenery steps more
                // often at higher speed. Speed 130 gives level 5 and animDelay 8, so a step every
                // fourth frame.
                if (speed > 25) {
                    speedLevel = 1;
                    animDelay = 12;
                }
                if (speed > 50) {
                    speedLevel = 2;
                    animDelay = 11;
                }
                if (speed > 70) {
                    speedLevel = 3;
                    animDelay = 10;
                }
                if (speed > 95) {
                    speedLevel = 4;
                    animDelay = 9;
                }
                if (speed > 120) {
                    speedLevel = 5;
                    animDelay = 8;
                }
                if (speed > 140) {
                    speedLevel = 6;
                    animDelay = 7;
                }
                if (speed > 170) {
                    speedLevel = 7;
                    animDelay = 6;
                }
                if (speed > 190) {
                    speedLevel = 8;
                    animDelay = 5;
                }
                if (speed > 210) {
                    speedLevel = 9;
                    animDelay = 4;
                }
                if (speed > 240) {
                    speedLevel = 10;
                    animDelay = 3;
                }
                if (speed > 270) {
                    speedLevel = 11;
                    animDelay = 2;
                }
                // Speed is clamped only here, at the end of the frame; drawRace has already added
                // 3 at the start of it.
                if (speed >= 300) {
                    speed = 300;
                    speedLevel = 12;
                    animDelay = 2;
                }

                // Segments grow in size along the bar: indexes 0–2 use the smallest image, 3–5,
                // 6–8 and 9–11 the larger ones, and each size step is raised 2 pixels.
                for (int iconCount = 0; iconCount < speedLevel; iconCount++) {

                    if (iconCount >= 0) speedIndex = 0;
                    if (iconCount > 2) speedIndex = 1;
                    if (iconCount > 5) speedIndex = 2;
                    if (iconCount > 8) speedIndex = 3;

                    g.drawImage(speedImages[speedIndex],
                                (speedX + (iconCount * 3)),
                                speedY - speedIndex * 2,
                                Graphics.TOP | Graphics.LEFT);
                }
            }

            // Tyre
            if (tyreHealth > 0) {
                // Tyres lose one unit every seventh frame while moving. Each frame with carX
                // outside 0..126 costs another unit, 3 speed and 2 tyreWearCount, and shows the
                // flashing warning.
                if (frameCounter % 7 == 0 && raceStarted == 1 &&
                    speed > 5 && frameCounter != 0) tyreHealth--;

                if ((carX < 0 || carX > 126) && raceStarted == 1 &&
                    speed > 5) {
                    tyreWearCount += 2;
                    g.setColor(0, 0, 0);
                    if (frameCounter % 2 == 0) g.drawString("Watch out for tyre wear.",
                            screenWidth / 2,
                            35, Graphics.TOP |
                            Graphics.HCENTER);
                    tyreWarning = 1;
                    tyreHealth--;
                    speed -= 3;
                }

                // Icon count: 1 for health 1–50, 2 for 51–100, 3 for 101–150 and 4 above 150.
                if (tyreHealth > 0) {
                    tyreCount = 1;
                    tyreX = 111;
                }
                if (tyreHealth > 50) {
                    tyreCount = 2;
                    tyreX = 111;
                }
                if (tyreHealth > 100) {
                    tyreCount = 3;
                    tyreX = 111;
                }
                if (tyreHealth > 150) {
                    tyreCount = 4;
                    tyreX = 111;
                }

                for (int iconCount = 0; iconCount < tyreCount;
                     iconCount++) {

                    g.drawImage(tyreImage, (tyreX + (iconCount * 8)),
                                182,
                                Graphics.TOP | Graphics.LEFT);
                }
            }

            // Position
            if (raceStarted == 1) {
                g.setColor(255, 255, 255);
                // Recomputed from scratch every frame, so an opponent that gets back ahead raises
                // the number again.
                position = 11;
                for (int posCount = 0; posCount < cars.length; posCount++) {
                    // A car counts as passed once its carDistance is less than 15 ahead of the
                    // player's distance, meaning it is in the bottom band or out of view. Example:
                    // four such cars give position 11 - 4 = 7.
                    if (distance + 15 > cars[posCount].carDistance)
                        position--;
                }

                g.drawString(position + "", 156, 181,
                             Graphics.TOP | Graphics.LEFT);
            }

            // Any of the three end conditions switches to the finish screen from the next paint,
            // and drawRace picks the result panel from the same fields.
            if (progressX >= 154 || tyreHealth <= 0 || fuelUsed == 14) phase =
                        1;

            // distance is distanceSum / 45. For example, 100 frames at speed 300 add 30000, which
            // is distance 666.
            if (speed > 0 && raceStarted == 1) distanceSum += speed;
            distance = distanceSum / 45;

            // The marker moves at most one pixel per frame per 110 distance, so a large jump in
            // distance still advances it by only one step per frame.
            if (distance > stage * 110 && speed != 0) {
                if (distance != 0) progressX++;
                if (progressX >= 154) progressX = 154;
                stage++;
            }

            // Race time
            if (raceStarted == 1) {
                // The clock counts racing frames, not wall-clock time. Carries happen at 60, so
                // 0:59:59 rolls over to 1:0:0 on the next frame.
                seconds++;
                if (seconds == 60) minutes++;
                if (minutes == 60) hours++;
                if (seconds == 60) seconds = 0;
                if (minutes == 60) minutes = 0;

                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                       Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.drawString(" " + hours, 9, 4,
                             Graphics.TOP | Graphics.HCENTER);
                g.drawString(" : " + minutes, 16, 4,
                             Graphics.TOP | Graphics.LEFT);
                g.drawString(" : " + seconds, 35, 4,
                             Graphics.TOP | Graphics.LEFT);

                timeText = hours + ":" + minutes + ":" + seconds;
            }
        }

        /**
         * Puts the race fields and the opponents' grid back to their start values for a new race.
         * Images, the score table and savedData are kept. Callers also set resetFlag so that
         * updateRoad returns the road to frame 0.
         */
        public void resetRace() {
            collisions = 0;
            tyreWearCount = 0;
            steerCount = 0;
            collisionTimer = 0;

            score = 0;
            phase = 0;
            speed = 0;

            raceStarted = 0;
            introCounter = 0;

            animDelay = 12;
            speedLevel = 0;
            girlY = 102;

            frameCounter = 0;

            roadDir = 0;

            stage = 1;

            finishX = 0;

            carX = 60;

            carY = 140;

            trackIndex = 0;

            stoneIndex = 0;

            distance = 0;

            pitCounter = 0;
            pitMissed = 0;
            pitIndex = 0;

            tyreHealth = 200;
            fuelUsed = 0;
            distanceSum = 0;
            progressX = 65;

            seconds = 0;
            minutes = 0;
            hours = 0;

            // Car selection restarts at the first car with empty stat lights.
            selectedCar = 0;
            engineBars = 0;
            topSpeedBars = 0;
            handlingBars = 0;

            // Same grid as startGame. distance was already set to 0 above, so setup computes each
            // starting band from the player's fresh position.
            cars[0].setup(0, 1, 200, 4, 0);
            cars[4].setup(1, 2, 211, 4, 0);
            cars[5].setup(2, 2, 220, 4, 1);
            cars[8].setup(2, 0, 232, 4, 2);
            cars[1].setup(1, 1, 237, 4, 1);
            cars[6].setup(0, 2, 245, 4, 2);
            cars[2].setup(2, 1, 250, 4, 2);
            cars[3].setup(0, 1, 255, 4, 3);
            cars[7].setup(1, 2, 258, 4, 3);
            cars[9].setup(0, 0, 260, 4, 3);
        }

        /**
         * Every call counts toward the steering penalty, even when the car does not move. The car
         * moves 4 pixels only on animation steps above speed 20 and below the right limit that the
         * bend drift also uses.
         */
        public void steerRight() {
            steerCount++;
            if (speed > 20 && carX < screenWidth + 20 -
                playerCar[3].getWidth() &&
                frameCounter % (animDelay / 2) == 0) carX += 4;
        }

        /**
         * Mirror of steerRight, with the left limit at x -20.
         */
        public void steerLeft() {
            steerCount++;
            if (speed > 20 && carX > -20 && frameCounter % (animDelay / 2)
                == 0) carX -= 4;
        }

        /**
         * Called from the Timer thread. repaint only requests a paint, so all game logic runs
         * later in paint on the UI thread.
         */
        public void refresh() {
            repaint();
        }

        /**
         * In menus, keys change menuState and menuSelection. In the race, direction keys only set
         * held flags that drawRace reads, and the soft and fire keys toggle pause or switch to a
         * menu.
         */
        public void keyPressed(int keyCode) {

            // ----------- Main Menu -------------

            if (displayMode == 1) {

                switch (keyCode) {
                // Confirm keys: -6, fire and 5 act together in menus.
                case -202:
                case -6:
                case keyFire:
                case keyDigit5:
                    switch (menuState) {
                    case -203:
                    case -7:
                        switch (menuState) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                            menuState = 2;
                            break;
                        default:
                            break;
                        }
                        break;

                    // Any confirm key in state 1 goes to the main menu, including during the
                    // loading splash.
                    case 1: // State change on any key
                        menuState = 2;
                        break;

                    case 2: // Main menu

                        switch (menuSelection) {
                        case 1: // Start Game

                            // Start Game: a finished race (resumeState 2) is reset first and then
                            // car selection opens, while a race left through the resume menu
                            // (resumeState 1) continues directly.
                            if (resumeState == 0 || resumeState == 2) {
                                if (resumeState == 2) canvas.resetRace();
                                menuState = 40;

                            } else if (resumeState == 1) {
                                displayMode = 2;
                            }
                            break;
                        case 2: // The Challenge
                            menuState = 8;
                            break;
                        case 3: // Instructions
                            menuState = 3;
                            break;
                        case 4: // Top Score
                            menuState = 4;
                            break;
                        case 5: //  Global Score
                            menuState = 5;
                            break;
                        case 6: // About
                            menuState = 6;
                            break;
                        case 7: // Exit
                            destroyApp(false);
                            App.exit(4);
                            break;
                        default:
                            break;
                        }

                        break;
                    case 3: // Instructions (back to menu)
                        menuState = 2;
                        menuSelection = 1;
                        break;

                    case 4: // Scores (back to menu)
                        menuState = 2;
                        menuSelection = 1;
                        break;

                    // Only key -6 starts the download. timerMode 1 routes ticks to showScore, and
                    // tick 1 makes its next update append the wait message.
                    case 5: // Global score

                        if (keyCode == -6) {
                            try {
                                timerMode = 1;
                                showScore.tick = 1;

                                App.show(showScore);

                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }

                        break;

                    case 6: // About us
                        menuState = 2;
                        menuSelection = 1;
                        break;

                    case 8: // Challenge
                        menuState = 2;
                        menuSelection = 1;
                        break;
                    // Restart resets the race and opens car selection. Main Menu sets resumeState
                    // 2, so the first main-menu row becomes Play Again.
                    case 9: // Race over menu
                        switch (menuSelection) {
                        case 1:
                            resetFlag = 1;
                            canvas.resetRace();
                            menuState = 40;
                            break;
                        case 2:
                            menuSelection = 1;
                            menuState = 2;
                            resumeState = 2;
                            break;
                        case 3:
                            destroyApp(false);
                            App.exit(4);
                            break;
                        default:
                            break;
                        }

                        break;
                    // New Game resets and goes to car selection, Resume goes back to the race as
                    // it stood, and Main Menu sets resumeState 1 so the first row reads Continue.
                    case 10: // Resume menu

                        switch (menuSelection) {
                        case 1: // New game
                            resetFlag = 1;
                            canvas.resetRace();
                            menuState = 40;
                            break;
                        case 2: // Resume
                            displayMode = 2;
                            break;
                        case 3: // Main menu
                            resumeState = 1;
                            menuSelection = 1;
                            menuState = 2;
                            break;
                        default:
                            break;
                        }
                        break;
                    // Key -6 chooses online submission through the name form. timerMode 3 leaves
                    // the timer idle while that form is shown.
                    case 11: // Ask to submit the score

                        if (keyCode == -6) {
                            timerMode = 3;
                            submitScore = true;

                            enterName = new _Entername();

                            App.show(enterName);
                        }

                        break;

                    // Confirming loads the 14 player frames from the c1/c2/c3 files for
                    // selectedCar 0/1/2 and switches to the race. A load failure is caught and
                    // ignored.
                    case 40: // Select BajaBuggy
                        // Start the game
                        displayMode = 2;

                        try {
                            if (selectedCar == 0) {
                                for (int carLoad = 0;
                                         carLoad < playerCar.length;
                                         carLoad++) {
                                    playerCar[carLoad] =
                                            Image.createImage("/c1-" +
                                                    carLoad + ".gif");
                                }
                            } else if (selectedCar == 1) {
                                for (int carLoad = 0;
                                         carLoad < playerCar.length;
                                         carLoad++) {
                                    playerCar[carLoad] =
                                            Image.createImage("/c2-" +
                                                    carLoad + ".gif");
                                }
                            } else if (selectedCar == 2) {
                                for (int carLoad = 0;
                                         carLoad < playerCar.length;
                                         carLoad++) {
                                    playerCar[carLoad] =
                                            Image.createImage("/c3-" +
                                                    carLoad + ".gif");
                                }
                            }
                        } catch (Exception e) {}

                        break;
                    default:
                        break;
                    } // Selection keys end

                    break;

                // Left and right change the car only in state 40, but they reset the stat lights
                // in every menu state. At either end the change is clamped back, and the lights
                // are not reset for that press.
                case keyRight:
                case keyDigit6: // Car Selection - Right
                    if (menuState == 40) selectedCar++;

                    if (selectedCar >= 0 && selectedCar <= 2) {
                        engineBars = 0;
                        topSpeedBars = 0;
                        handlingBars = 0;
                    }
                    if (selectedCar >= 3) selectedCar = 2;
                    return;

                case keyLeft:
                case keyDigit4: // Car Selection - Left
                    if (menuState == 40) selectedCar--;

                    if (selectedCar >= 0 && selectedCar <= 2) {
                        engineBars = 0;
                        topSpeedBars = 0;
                        handlingBars = 0;
                    }
                    if (selectedCar <= 0) selectedCar = 0;
                    return;

                case keyDown:
                case keyDigit8:
                    // Selection wraps through 1..7 on the main menu. The race-over and resume
                    // menus both have three entries, so raceOverMenu.length serves both.
                    if (menuState == 2) {
                        menuSelection++;
                        if (menuSelection > mainMenu.length)
                            menuSelection = 1;
                        return;
                    }
                    if (menuState != 9 && menuState != 10) {
                        return;
                    }
                    menuSelection++;
                    if (menuSelection > raceOverMenu.length)
                        menuSelection = 1;
                    return;

                // Up wraps the other way, from row 1 to the last row.
                case keyUp:
                case keyDigit2:
                    if (menuState == 2) {
                        menuSelection--;
                        if (menuSelection < 1)
                            menuSelection = mainMenu.length;
                        return;
                    }
                    if (menuState != 9 && menuState != 10) {
                        return;
                    }
                    menuSelection--;
                    if (menuSelection < 1)
                        menuSelection = raceOverMenu.length;
                    return;

                // Digits 1 and 3 return early in menus so the soft-key checks below are skipped.
                case keyDigit1:
                case keyDigit3:
                    return;
                default:
                    break;
                }

                // ------- Right soft key in the menu card states --------
                if (menuState == 5 && keyCode == -7) {
                    // Key -7 on the global scorecard prompt returns to the main menu.
                    menuState = 2;
                    menuSelection = 1;
                }

                // Key -7 on the submit screen checks whether this score beats any table entry
                // (lower is better). If it beats none, the race-over menu opens. Otherwise the
                // name form opens for a local entry, so a score of 463 against the default 50000
                // entries opens the form.
                if (menuState == 11 && keyCode == -7) {
                    // Checking top score
                    if (scores[0] <= score && scores[1] <= score &&
                        scores[2] <= score && scores[3] <= score &&
                        scores[4] <= score) {

                        menuState = 9;
                        menuSelection = 1;
                        displayMode = 1;

                    } else {

                        timerMode = 3;
                        submitScore = false;

                        enterName = new _Entername();

                        App.show(enterName);
                    }
                }

            } // End of menu mode

            // ---------------- Race State ---------------

            else if (displayMode == 2) {

                switch (keyCode) {
                case -203:
                // Toggles pause. Unpausing also clears resetByte.
                case -7: // Pause
                    if (!paused) {
                        paused = true;
                        break;
                    }
                    paused = false;
                    resetByte = 0;
                    break;

                case -202:
                // Opens the resume menu, only while racing (phase 0).
                case -6: // Race menu
                    if (phase == 0) {
                        menuState = 10;
                        menuSelection = 1;
                        displayMode = 1;
                    }
                    break;

                case keyFire:
                case keyDigit5: // Leave the finish screen
                    // Fire leaves the finish screen. A completed course goes to the submit screen
                    // once the banner has settled; a race ended by fuel or tyres goes straight to
                    // the race-over menu.
                    if (phase == 1 && progressX >= 154 && finishX > 25) {
                        menuState = 11;
                        menuSelection = 1;
                        displayMode = 1;
                        break;
                    }
                    if (phase == 1 && progressX < 154) {
                        menuState = 9;
                        menuSelection = 1;
                        displayMode = 1;
                    }
                    break;

                case keyRight:
                case keyDigit6: // Steer right
                    // Steering keys only raise held flags. drawRace calls steerRight or steerLeft
                    // every frame while a flag stays set, until keyReleased clears it.
                    rightHeld = 1;
                    break;

                case keyLeft:
                case keyDigit4: // Steer left
                    leftHeld = 1;
                    break;

                case keyDown:
                case keyDigit8:
                    downHeld = 1;
                    break;

                case keyUp:
                case keyDigit2:
                    upHeld = 1;
                    break;

                // Key 0 (code 48) prints blank lines to the console.
                case 48:
                    for (int row = 0; row < 16; row++) {
                        System.out.println("");
                    }
                    break;

                case keyDigit1:
                    // Keys 1 and 3 set up together with a steering direction.
                    upHeld = 1;
                    leftHeld = 1;
                    break;

                case keyDigit3:
                    upHeld = 1;
                    rightHeld = 1;
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Runs in every display mode, so a key released after leaving the race still clears its
         * flag.
         */
        public void keyReleased(int keyCode) {

            // Clears the held flags when a key is released
            switch (keyCode) {
            case keyRight:
            case keyDigit6:
                rightHeld = 0;
                break;

            case keyLeft:
            case keyDigit4:
                leftHeld = 0;
                break;

            case keyDown:
            case keyDigit8:
                downHeld = 0;
                break;

            case keyUp:
            case keyDigit2:
                upHeld = 0;
                break;

            case keyDigit1:
                upHeld = 0;
                leftHeld = 0;
                break;

            case keyDigit3:
                upHeld = 0;
                rightHeld = 0;
                break;
            default:
                break;
            }
        }
    }

    // ================= Cars =========================

    class Cars {

        // ----------- Variables for cars ------------
        public int speed;
        /**
         * Speed the car accelerates toward, by accel per frame.
         */
        public int maxSpeed = 0;
        public int accel = 0;
        /**
         * Raw travel total. carDistance is travelled / 40 and is compared with the player's
         * distance.
         */
        public int travelled;
        public int carDistance;
        /**
         * Depth band 1..5 derived from how far the car is ahead of the player. It picks the sprite
         * size and screen row, and only band 2 is tested for collision.
         */
        public int band;
        public int carType;
        /**
         * 0 is the centre lane, 1 the left and 2 the right, as the x positions in draw show.
         */
        public int lane;
        /**
         * hitX and hitY give the top-left corner of the opponent's collision box for its lane in
         * band 2.
         */
        public int hitX;
        public int hitY;
        /**
         * Band 2 animation frame: 0..2 on straights and 3..4 on bends.
         */
        public int frame = 0;
        public int pose = 0;
        public int spareM = 0;
        public int spareN = 0;
        /**
         * Per-car dust frame, cycled through 0..4 like the player's.
         */
        public int smokeFrame = 0;
        public int offsetY = 0;

        /**
         * Places the car on the starting grid, computes its first band from the player's current
         * distance, and zeroes its speed.
         */
        public void setup(int carType, int lane, int maxSpeed,
                          int accel, int level) {
            speed = 0;

            this.carType = carType;
            this.maxSpeed = maxSpeed;
            this.lane = lane;
            this.accel = accel;
            // Starting grid. Level 0–3 puts the car 0, 1000, 2000 or 3000 travel units ahead,
            // which is a carDistance of 0, 25, 50 or 75 in the player's distance units.
            travelled = level * 1000;
            carDistance = travelled / 40;

            // With the player at distance 0, level 3 (carDistance 75) gives band 4, level 2 (50)
            // gives band 3, level 1 (25) gives band 2 and level 0 gives band 1.
            if (distance >= carDistance - 100 &&
                distance < carDistance - 75) band = 5;

            else if (distance >= carDistance - 75 &&
                     distance < carDistance - 55)
                band = 4;

            else if (distance >= carDistance - 55 &&
                     distance < carDistance - 30)
                band = 3;

            else if (distance >= carDistance - 30 &&
                     distance < carDistance - 15)
                band = 2;

            else if (distance >= carDistance - 15 &&
                     distance <= carDistance - 0) band = 1;
        }

        /**
         * Called once per racing frame. It moves the car toward maxSpeed, recomputes carDistance
         * and band, applies the pit-section overrides, then draws the sprite for the band, lane
         * and roadDir. In band 2 it also tests for a collision with the player.
         */
        public void draw(Graphics g) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            if (raceStarted == 1) {
                // Accelerates by accel each frame. With accel 4, maxSpeed 200 is reached in 50
                // frames; for 211 the 53rd step gives 212, which the clamp brings back to 211.
                if (speed < maxSpeed) speed += accel;

                if (speed >= maxSpeed) speed = maxSpeed;

                travelled += speed;
                // Opponent travel is divided by 40 while the player's distanceSum is divided by
                // 45. At equal speed an opponent's carDistance therefore grows faster than the
                // player's distance. Example: both at 200 for 90 frames gives the opponent +450
                // and the player +400.
                carDistance = travelled / 40;
            }

            // Depth band by how far the carDistance is ahead of the player's distance. 76–100 ahead
            // gives band 5, drawn highest and smallest. 56–75 gives 4, 31–55 gives 3, and
            // 16–30 gives 2, level with the player and the only band that is tested for collision.
            // 0–15 gives 1, drawn at the bottom. Cars behind the player or more than 100 ahead
            // match no band.
            band = speed;

            // Depth of the car relative to the player
            if (distance >= carDistance - 100 &&
                distance < carDistance - 75) band = 5;

            else if (distance >= carDistance - 75 &&
                     distance < carDistance - 55)
                band = 4;

            else if (distance >= carDistance - 55 &&
                     distance < carDistance - 30)
                band = 3;

            else if (distance >= carDistance - 30 &&
                     distance < carDistance - 15)
                band = 2;

            else if (distance >= carDistance - 15 &&
                     distance <= carDistance - 0) band = 1;

            // Set after this frame's travel is added, so the 220 only feeds the next frame's
            // acceleration: a car with maxSpeed below 220 is clamped back to its maximum, and a
            // faster one continues from 220 plus accel.
            if (distance > 6200 && pitMissed == 0) {
                speed = 220;
            }

            // Left-lane opponents switch to the centre lane past 5950 while the pit has not been
            // missed, and the change lasts for the rest of the race.
            if (lane == 1 && distance > 5950 && pitMissed == 0) lane = 0;

            // --------------- Footer ----------------
            if (band == 1) {
                // Band 1 draws frame 2 near the bottom of the screen whatever the roadDir.
                if (lane == 1) {
                    g.drawImage(carImages[carType][2], 4,
                                165 + offsetY,
                                Graphics.TOP | Graphics.LEFT);

                } else if (lane == 2) {
                    g.drawImage(carImages[carType][2], 120,
                                165 + offsetY,
                                Graphics.TOP | Graphics.LEFT);

                } else if (lane == 0) {
                    g.drawImage(carImages[carType][2], 60,
                                165 + offsetY,
                                Graphics.TOP | Graphics.LEFT);
                }
            }

            // --------------- Background ------------
            if (band == 2) {

                // Band 2 is level with the player. The lane sets the collision box corner before
                // the test below.
                if (lane == 1) {
                    hitX = 20;
                    hitY = 126;
                } else if (lane == 2) {
                    hitX = 125;
                    hitY = 126;
                } else if (lane == 0) {
                    hitX = 79;
                    hitY = 116;
                }
                // Collision detection
                if (collisionTimer == 0 &&
                    collides(carX + 10, carY,
                             playerCar[carFrame].getWidth() - 10,
                             playerCar[carFrame].getHeight(), hitX, hitY,
                             carImages[carType][0].getWidth() -
                             10, carImages[carType][0].getHeight())) {
                    // The player's box is inset 10 pixels and narrowed by 10, and the opponent's
                    // box is frame 0 narrowed by 10. This test runs only while the immunity
                    // counter is 0.
                    collisionTimer = 1;
                    collisions++;
                    System.out.println("collision");
                    // The outer class is named explicitly because Cars has its own speed field; a
                    // plain speed here would halve the opponent instead of the player.
                    BajaBuggy_N60.this.speed = BajaBuggy_N60.this.speed / 2;
                    crashFlash = 1;
                }
                // Straight frames
                if (roadDir == 0) {

                    // Straight frames advance only after the start, cycling 0..2. Bend frames
                    // below advance even before it.
                    if (raceStarted == 1)
                        frame++;

                    if (frame < 0 || frame > 2)
                        frame = 0;

                    if (lane == 1) {
                        g.drawImage(carImages[carType][frame], 10,
                                135 + offsetY, Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][frame], 119,
                                135 + offsetY, Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][frame], 66,
                                135 + offsetY, Graphics.TOP | Graphics.LEFT);
                    }

                    // Dust shows while this opponent's speed is 1..99.
                    if (raceStarted == 1 && speed >= 1 && speed < 100) {
                        smokeFrame++;
                        if (smokeFrame >= 5)
                            smokeFrame = 0;

                        if (lane == 1) {
                            g.drawImage(smokeImages[smokeFrame], 14,
                                    155,
                                    Graphics.TOP | Graphics.LEFT);

                        } else if (lane == 2) {
                            g.drawImage(smokeImages[smokeFrame], 129,
                                    155,
                                    Graphics.TOP | Graphics.LEFT);

                        } else if (lane == 0) {
                            g.drawImage(smokeImages[smokeFrame], 70,
                                    155,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // Left frames
                else if (roadDir == 1) {
                    frame++;

                    // Bend frames alternate between 3 and 4, and a straight frame left over is
                    // reset to 3.
                    if (frame < 3 || frame > 4) frame = 3;
                    if (lane == 1) {
                        g.drawImage(carImages[carType][frame], 5,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][frame], 112,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][frame], 61,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Left frames
                else if (roadDir == 2) {
                    frame++;

                    if (frame < 3 || frame > 4) frame = 3;
                    if (lane == 1) {
                        g.drawImage(carImages[carType][frame], 6,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][frame], 113,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][frame], 59,
                                    135 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Right frames. flip
                else if (roadDir == -1) {
                    frame++;

                    if (frame < 3 || frame > 4) frame = 3;
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][frame], 13,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][frame], 109,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][frame], 68,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }
                }

                else if (roadDir == -2) {
                    frame++;

                    if (frame < 3 || frame > 4) frame = 3;
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][frame], 16,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][frame], 112,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][frame], 70,
                                     135 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }

            // Middleground
            if (band == 3) {

                // Band 3 uses pose 5 on straights and pose 8 on every bend, flipped for negative
                // roadDir, with small per-lane position adjustments.
                if (roadDir == 0) {
                    pose = 5;

                    if (lane == 1) {
                        g.drawImage(carImages[carType][pose], 34,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][pose], 109,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][pose], 73,
                                    115 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                    if (raceStarted == 1 && speed >= 1 && speed < 100) {
                        smokeFrame++;
                        if (smokeFrame >= 5) smokeFrame = 0;

                        if (lane == 1) {
                            g.drawImage(smokeImages[smokeFrame], 30,
                                        131,
                                        Graphics.TOP |
                                        Graphics.LEFT);

                        } else if (lane == 2) {
                            g.drawImage(smokeImages[smokeFrame], 116,
                                        131,
                                        Graphics.TOP |
                                        Graphics.LEFT);

                        } else if (lane == 0) {
                            g.drawImage(smokeImages[smokeFrame], 74,
                                        129,
                                        Graphics.TOP |
                                        Graphics.LEFT);
                        }
                    }
                } else if (roadDir == 1) {
                    pose = 8;

                    if (lane == 1) {
                        g.drawImage(carImages[carType][pose], 34,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][pose], 108,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][pose], 72,
                                    119 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                } else if (roadDir == 2) {
                    pose = 8;

                    if (lane == 1) {
                        g.drawImage(carImages[carType][pose], 35,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][pose], 110,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][pose], 75,
                                    116 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }

                else if (roadDir == -1) {
                    pose = 8;

                    if (lane == 1) {
                        dg.drawImage(carImages[carType][pose], 28,
                                     116 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][pose], 104,
                                     117 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][pose], 62,
                                     115 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }

                } else if (roadDir == -2) {
                    pose = 8;

                    if (lane == 1) {
                        dg.drawImage(carImages[carType][pose], 28,
                                     116 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][pose], 102,
                                     117 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][pose], 62,
                                     115 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }

            // --------------- Foreground 1 ---------------

            if (band == 4) {
                // Band 4 uses frame 10 on straights and 11 on bends, flipped for negative roadDir.
                if (roadDir == 0) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][10], 49,
                                    100 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][10], 105,
                                    100 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][10], 82,
                                    98 + offsetY, Graphics.TOP |
                                    Graphics.LEFT);
                    }

                    if (raceStarted == 1 && speed >= 1 && speed < 100) {
                        smokeFrame++;
                        if (smokeFrame >= 5) smokeFrame = 0;

                        if (lane == 1) {
                            g.drawImage(smokeImages[smokeFrame], 46,
                                        110,
                                        Graphics.TOP |
                                        Graphics.LEFT);

                        } else if (lane == 2) {
                            g.drawImage(smokeImages[smokeFrame], 108,
                                        110,
                                        Graphics.TOP |
                                        Graphics.LEFT);

                        } else if (lane == 0) {
                            g.drawImage(smokeImages[smokeFrame], 79,
                                        107,
                                        Graphics.TOP |
                                        Graphics.LEFT);
                        }
                    }
                } else if (roadDir == 1) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][11], 60,
                                    101 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][11], 113,
                                    101 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][11], 84,
                                    105 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                } else if (roadDir == 2) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][11], 76,
                                    100 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][11], 124,
                                    100 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][11], 94,
                                    104 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }

                else if (roadDir == -1) {
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][11], 37,
                                     98 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][11], 89,
                                     100 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][11], 64,
                                     105 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }

                } else if (roadDir == -2) {
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][11], 27,
                                     100 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][11], 79,
                                     100 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][11], 54,
                                     99 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }
            if (band == 5) {
                // Band 5 is the farthest and highest on screen. It uses frame 12 on straights and
                // 13 on bends.
                if (roadDir == 0) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][12], 61,
                                    92 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][12], 101,
                                    92 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][12], 83,
                                    92 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                } else if (roadDir == 1) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][13], 82,
                                    92 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][13], 119,
                                    92 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][13], 102,
                                    93 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }

                } else if (roadDir == 2) {
                    if (lane == 1) {
                        g.drawImage(carImages[carType][13], 102,
                                    94 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 2) {
                        g.drawImage(carImages[carType][13], 136,
                                    94 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);

                    } else if (lane == 0) {
                        g.drawImage(carImages[carType][13], 114,
                                    95 + offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }

                else if (roadDir == -1) {
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][13], 39,
                                     92 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][13], 76,
                                     92 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][13], 56,
                                     94 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }

                } else if (roadDir == -2) {
                    if (lane == 1) {
                        dg.drawImage(carImages[carType][13], 23,
                                     94 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 2) {
                        dg.drawImage(carImages[carType][13], 61,
                                     94 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);

                    } else if (lane == 0) {
                        dg.drawImage(carImages[carType][13], 43,
                                     95 + offsetY,
                                     Graphics.TOP |
                                     Graphics.LEFT,
                                     DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }
        }

        //------------------------------------ Collision Detection --------------------------------------

        public boolean collides(int x1, int y1, int w1, int h1,
                                int x2, int y2, int w2, int h2) {
            // Returns true if the two rectangles intersect
            if (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 &&
                y1 <= y2 + h2) return true;
            // Touching edges count as overlap because of the >= and <= tests: a box at x 0 with
            // width 10 and one at x 10 overlap on x.
            return false;
        }
    }

    /**
     * Form that shows the entered details and, after OK, waits about ten timer ticks before
     * sending one HTTP GET with name, score, email and country. Success or Cancel returns to the
     * race-over menu on the canvas, and a failure shows a message with a Try Again command.
     */
    class _SubmitPoints extends Form implements CommandListener {
        private Command cancelCommand, okCommand, tryAgainCommand;

        private String playerName;
        /**
         * submitCount counts OK and Try Again presses since the last reset, so only the first
         * press starts a wait. A failed submit resets it to 0 so that Try Again works.
         */
        private int score, submitCount;
        /**
         * 0 when idle. A press sets it to 1, update then advances it each timer tick, and submit
         * runs when it reaches 10.
         */
        public int waitTicks;

        /**
         * Only Cancel is added here. setup adds OK after filling in the form.
         */
        public _SubmitPoints() {
            super("Submit Points");
            okCommand = new Command("OK", Command.SCREEN, 1);
            tryAgainCommand = new Command("Try Again", Command.SCREEN, 1);

            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            this.addCommand(cancelCommand);

            setCommandListener(this);
        }

        public void update() {
            // While waiting, one tick passes per 100 ms timer period, so submit runs about 0.9 s
            // after the press.
            if (waitTicks > 0) waitTicks++;

            if (waitTicks == 10) submit();
        }

        // Percent-encodes a value for the query string
        private String encode(String value) throws UnsupportedEncodingException {
            // Percent-encodes the UTF-8 bytes, keeping only ASCII letters, digits, '-', '_' and
            // '.'. "a b" becomes a%20b and é becomes %C3%A9; a null value becomes the text null
            // through String.valueOf.
            byte[] bytes = String.valueOf(value).getBytes("UTF-8");
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') ||
                    (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                    buffer.append((char) b);
                } else {
                    buffer.append('%');
                    // Pads single hex digits, so byte 10 becomes %0A rather than %A.
                    if (b < 16) buffer.append('0');
                    buffer.append(Integer.toHexString(b).toUpperCase());
                }
            }
            return buffer.toString();
        }

        /**
         * Runs on the Timer thread inside update, so the blocking connection holds up further
         * ticks until it returns or fails.
         */
        public void submit() {
            // Sends the score to the server
            String url;
            HttpConnection c = null;

            try {
                // Spaces in the name become underscores before encoding, so "A B" is sent as A_B.
                // The score is the copy passed to setup.
                url =
                "http://www.pufferbyte.example/backend/scoresubmission.asp?game=BajaBuggy&name=" +
                        encode(playerName.replace(' ', '_')) + "&score=" + score + "&series=" + "N60" +
                        "&email=" + encode(enterName.email) + "&country=" + encode(enterName.country);

                c = (HttpConnection) Connector.open(url);
                // Asking for the response code sends the request. Any status that comes back
                // without an exception is treated as success.
                c.getResponseCode();

                while (this.size() > 0)
                    this.delete(this.size() - 1);

                this.removeCommand(okCommand);
                this.removeCommand(tryAgainCommand);

                menuState = 9;
                menuSelection = 1;
                displayMode = 1;
                timerMode = 2;
                App.show(canvas);

            } catch (Exception e) {

                // Indicates unsuccessful transaction
                e.printStackTrace();

                // On failure, OK is swapped for Try Again, the form is emptied to a single failure
                // message, and the press counter is cleared for a retry.
                this.removeCommand(okCommand);

                this.addCommand(tryAgainCommand);

                while (this.size() >= 1) {
                    this.delete(this.size() - 1);
                }

                submitCount = 0;

                this.append("Connection Failed\n");
            } finally {
                try {
                    if (c != null) c.close();
                } catch (IOException e) {
                }
            }
        }

        public void commandAction(Command comm, Displayable d) {
            if (comm == cancelCommand) {
                while (this.size() > 0)
                    this.delete(this.size() - 1);

                this.removeCommand(okCommand);
                this.removeCommand(tryAgainCommand);

                menuState = 9;
                menuSelection = 1;
                displayMode = 1;
                timerMode = 2;
                App.show(canvas);

            } else if (comm == okCommand) {
                // Only the first press starts the wait; later presses just raise the count.
                submitCount++;
                if (submitCount == 1) {
                    waitTicks = 1;
                    this.append("Submiting your score please wait...");
                }

            } else if (comm == tryAgainCommand) {
                submitCount++;
                if (submitCount == 1) {
                    waitTicks = 1;
                    // Keeps the first item, which after a failure is the Connection Failed
                    // message, and removes the rest before appending the wait message.
                    while (this.size() > 1) {
                        this.delete(this.size() - 1);
                    }

                    this.append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Must be called right after construction and before timerMode 4. It reads email and
         * country from enterName, so the name form must still be the one just confirmed.
         */
        public void setup(int score, String name) {
            this.score = score;
            waitTicks = 0;
            submitCount = 0;

            playerName = name;

            this.append("Name: " + name + "\nEmail: " + enterName.email +
                        "\nContrystr: " + enterName.country + "\nScore: " +
                        this.score + "\n");

            this.addCommand(okCommand);
        }
    }

    // Global score class
    class _ShowScore extends Form implements CommandListener {
        /**
         * Up to 11 rows of [name, score] strings filled by parse.
         */
        private String[][] table;
        private String rawData;
        private Command backCommand;
        private Alert errorAlert;
        /**
         * The menu sets it to 1. update appends the wait message at 1, fetches at 10, and parse
         * sets it back to 0 to stop the cycle.
         */
        public int tick;

        /**
         * The Back command is created here but added by parse after the data arrives and removed
         * again when used.
         */
        public _ShowScore() {

            super("Global Scorecard");

            backCommand = new Command("Back", Command.BACK, 1);

            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retrieve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            errorAlert.setTimeout(3000);

            setCommandListener(this);
        }

        public void update() {
            if (tick == 10) fetch();
            // Checked after the fetch test so that the message goes out on the first tick. fetch
            // runs nine ticks later, about 0.9 s.
            if (tick == 1) append("Please wait while retrieving online scores...");

            if (tick > 0) tick++;
        }

        /**
         * Blocking GET on the Timer thread. It reads Content-Length bytes when a length is given,
         * otherwise reads to the end of the stream, then hands the text to parse.
         */
        public void fetch() {
            HttpConnection c = null;
            InputStream i = null;

            try {

                // A fresh table on every fetch, so rows from an earlier visit do not carry over.
                table = new String[11][2];
                rawData = "";

                // Opens a URL connection
                c = (HttpConnection) Connector.open(
                        "http://www.pufferbyte.example/backend/globalhighscore.asp?game=BajaBuggy&series=N60&top=10");
                i = c.openInputStream();
                c.getType();
                // getLength returns -1 when the length is unknown, which takes the read-to-end
                // branch.
                int len = (int) c.getLength();
                c.getResponseCode();

                if (len > 0) {
                    byte[] data = new byte[len];
                    new DataInputStream(i).readFully(data);

                    for (int idx = 0; idx < data.length; idx++) {
                        // Each byte is cast straight to a char, so the text is read as single-byte
                        // characters.
                        rawData = rawData + (char) data[idx];
                    }

                } else {
                    int ch;
                    while ((ch = i.read()) != -1) {
                        rawData = rawData + (char) ch;
                    }
                }

                parse();

            } catch (Exception e) {

                // On any error the timer drives the canvas again, the main menu returns and this
                // form is emptied.
                timerMode = 2;
                menuState = 2;
                menuSelection = 1;
                displayMode = 1;

                App.show(canvas);

                while (this.size() > 0) this.delete(this.size() - 1);

                e.printStackTrace();
            } finally {
                try {
                    if (i != null) i.close();
                    if (c != null) c.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Splits rawData on "~~" into alternating name and score cells. For example,
         * "x~~120~~y~~98" gives row 0 [x, 120] and row 1 [y, 98], because every second separator
         * starts a new row.
         */
        private void parse() {

            try {

                // Removes the wait message that update appended.
                delete(0);
                int row = 0, col = 0;
                table[row][col] = "";

                // Entries are separated by "~~"
                for (int i = 0; i < rawData.length(); i++) {

                    if (rawData.charAt(i) == '~' &&
                        rawData.charAt(i + 1) == '~') {
                        if (col == 1) {
                            row++;
                            col = 0;
                        } else
                            col++;
                        table[row][col] = "";
                        i++;
                    } else
                        table[row][col] += rawData.charAt(i);
                }

                try {

                    while (this.size() > 0) this.delete(this.size() - 1);
                    append("Top 10 scores\n");

                    // Lists at most ten rows. A row shows when its name cell exists and either
                    // that cell is non-empty or the score cell exists.
                    for (int i = 0; i < 10; i++) {
                        if (table[i][0] != null && (table[i][0].length() != 0
                            || table[i][1] != null)) {
                            append("" + (i + 1) + ". " + table[i][0] + " - " +
                                   table[i][1] + "\n");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
            }

            // Back is added after the listing, and tick 0 stops update from fetching again.
            this.addCommand(backCommand);

            tick = 0;
        }

        public void commandAction(Command comm, Displayable d) {
            // Back returns the timer to the canvas and the main menu, then empties the form and
            // removes the command so the next visit starts clean.
            if (comm == backCommand) {

                timerMode = 2;
                menuState = 2;
                menuSelection = 1;
                displayMode = 1;

                App.show(canvas);

                while (this.size() > 0) this.delete(this.size() - 1);

                removeCommand(backCommand);
            }
        }
    }

    // Enter name class
    class _Entername extends Form implements CommandListener {
        /**
         * Form for the player's name, email and country, prefilled from savedData. OK inserts the
         * score into the local table, rebuilds savedData and saves, then continues either to
         * online submission or to the race-over menu.
         */
        private Command cancelCommand, okCommand;
        private String remaining;
        /**
         * Holds up to four "::"-separated pieces of savedData.
         */
        private String parts[];
        private TextField nameField, emailField, countryField;

        /**
         * Read by _SubmitPoints when it builds the request and the summary text.
         */
        public String email, country;
        /**
         * Copy of the outer score taken before insertScore zeroes it; this copy is what submission
         * sends.
         */
        public int score;

        public _Entername() {

            super("Submit your score");

            parts = new String[4];

            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);

            nameField = new TextField("Your name:", "", 15, TextField.ANY);
            emailField = new TextField("Email:", "", 30, TextField.ANY);
            countryField = new TextField("Country:", "", 15, TextField.ANY);

            // Prefill the fields from the saved details
            if (savedData != null && savedData != "") {
                // Splits savedData on "::": each piece before a separator becomes a part, so
                // "n::e::c::" gives n, e and c, and any text after the last separator is dropped.
                remaining = savedData;
                int i = 0;

                while (remaining.indexOf("::") != -1) {
                    parts[i] = remaining.substring(0, remaining.indexOf("::"));
                    remaining = remaining.substring(remaining.indexOf("::") + 2);
                    i++;
                }

                // TextField.setString throws IllegalArgumentException if the text exceeds the
                // field's maximum size (15 for name and country, 30 for email).
                nameField.setString(parts[0]);

                emailField.setString(parts[1]);
                email = parts[1];
                countryField.setString(parts[2]);
                country = parts[2];
            }
            this.addCommand(okCommand);
            this.addCommand(cancelCommand);
            this.append(nameField);
            this.append(emailField);
            this.append(countryField);

            this.setCommandListener(this);
        }

        /**
         * Inserts the outer score before the first table entry that is larger and shifts the later
         * entries down, dropping the last one. Equal scores go after existing ones.
         */
        public void insertScore() {
            // Fills up the score board
            int tmp = 0;
            String stmp = "";

            System.out.println("compositor");
            for (int i = 0; i < scores.length; i++) {
                if (scores[i] > BajaBuggy_N60.this.score) {

                    // Each pass swaps slot i with slot j+1. With [10,20,30,40,50] and score 15 at
                    // i = 1, the passes give [10,30,20,40,50], [10,40,20,30,50] and
                    // [10,50,20,30,40], and writing 15 into slot 1 gives [10,15,20,30,40].
                    for (int j = i; j < scores.length - 1; j++) {

                        tmp = scores[j + 1];
                        stmp = names[j + 1];

                        scores[j + 1] = scores[i];
                        names[j + 1] = names[i];

                        scores[i] = tmp;
                        names[i] = stmp;
                    }

                    scores[i] = BajaBuggy_N60.this.score;
                    names[i] = playerName;

                    // The outer score is zeroed after insertion. This form's own score field was
                    // copied before the call, and that copy is what _SubmitPoints receives.
                    BajaBuggy_N60.this.score = 0;
                    break;
                }
            }
        }

        public void commandAction(Command comm, Displayable d) {
            if (comm == okCommand) {
                // OK with an empty name does nothing and leaves the form on screen.
                if (nameField.getString().length() != 0) {
                    System.out.println("cmok");
                    score = BajaBuggy_N60.this.score;

                    // Obtaining the details from the fields
                    playerName = nameField.getString();

                    email = emailField.getString();
                    country = countryField.getString();

                    insertScore();

                    // savedData is rebuilt in the same "::" form the constructor parses, and
                    // saveGame then stores it together with the updated table.
                    savedData = playerName + "::" + email + "::" + country + "::";

                    // Save the data back to the storage
                    saveGame();

                    // submitPoints must be built and set up before timerMode 4, because the next
                    // tick calls its update.
                    if (submitScore) {
                        submitPoints = new _SubmitPoints();
                        submitPoints.setup(score, playerName);
                        timerMode = 4;

                        App.show(submitPoints);
                    } else {

                        menuState = 9;
                        menuSelection = 1;
                        displayMode = 1;
                        timerMode = 2;
                        App.show(canvas);
                    }
                }
            } else if (comm == cancelCommand) {
                // Cancel skips the table update and the save and returns to the race-over menu.
                timerMode = 2;
                menuState = 9;
                menuSelection = 1;
                displayMode = 1;

                App.show(canvas);
            }
        }
    }
}
