/*
 * Drives the race itself through Game: car choice, speed, steering, collisions, tyres, fuel and
 * the pit stop, the finish and its score, pause, and the in-race menu. Each test starts a fresh
 * emulator. The road depends on the seed Game sets, or on the one a test puts in before race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {

    @Test
    public void carSelectionStaysWithinTheThreeBuggiesAndFireStartsTheChosenOne() throws Exception {
        Game game = new Game().menu();
        BajaBuggy_N60 midlet = game.midlet;
        game.choose(1);
        assertEquals(40, midlet.menuState);
        // LEFT at the first car keeps 0, and three RIGHTs stop at 2, the last car.
        game.press(Game.LEFT);
        assertEquals(0, game.canvas.selectedCar);
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(2, game.canvas.selectedCar);
        // Back to car 1, BUSH ROVER, whose bars are checked after six frames.
        game.press(Game.LEFT);
        game.ticks(6);
        assertEquals("BUSH ROVER's engine", 4, midlet.engineBars);
        assertEquals("top speed", 5, midlet.topSpeedBars);
        assertEquals("handling", 3, midlet.handlingBars);

        game.press(Game.FIRE);
        assertEquals(2, midlet.displayMode);
        // Frame 13's top-left pixel shows that playerCar took car 1's images, not car 0's.
        assertEquals(pixel(midlet.carImages[1][13]), pixel(midlet.playerCar[13]));
        assertNotEquals(pixel(midlet.carImages[0][13]), pixel(midlet.playerCar[13]));
    }

    @Test
    public void afterTheCountdownTheCarSpeedsUpSteersAndAdvances() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        assertEquals(0, midlet.speed);
        game.ticks(10);
        assertEquals(30, midlet.speed);

        int x = midlet.carX;
        game.canvas.keyPressed(Game.RIGHT);
        game.ticks(10);
        game.canvas.keyReleased(Game.RIGHT);
        assertTrue("steered right", midlet.carX > x);
        game.ticks(40);
        assertTrue(midlet.distance > 110);
        assertTrue("the progress marker moves", midlet.progressX > 65);
    }

    @Test
    public void aCollisionHalvesTheSpeedAndIsCounted() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        int speed;
        do {
            // speed is read before the frame that collides, so the check uses the speed going into
            // the crash: 40 gives (40 + 3) / 2 = 21.
            speed = midlet.speed;
            game.steer(60);
        } while (midlet.collisions == 0);
        assertEquals((speed + 3) / 2, midlet.speed);
        game.tick();
        assertEquals("the car blinks", 2, midlet.crashFlash);
    }

    @Test
    public void offTheTrackTheTyresWearUntilTheRaceIsOver() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        game.ticks(20);
        while (midlet.carX >= 0) game.steer(-20);
        int tyres = midlet.tyreHealth;
        game.ticks(5);
        // Tyres lose at least one point per frame off the track.
        assertTrue(midlet.tyreHealth <= tyres - 5);
        game.raceOver();
        assertEquals(0, midlet.tyreHealth);
        assertEquals(9, midlet.menuState);
    }

    @Test
    public void aMissedPitStopRunsOutOfFuel() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        while (midlet.phase == 0) game.steer(60);
        assertEquals(1, BajaBuggy_N60.getPitMissed(midlet));
        assertEquals(14, midlet.fuelUsed);
        // 154 is where the marker stands at the finish, so the race stopped short.
        assertTrue(midlet.progressX < 154);

        game.press(Game.FIRE);
        assertEquals("race-over menu", 9, midlet.menuState);
    }

    @Test
    public void theRaceGoesThroughThePitStopToTheFinish() throws Exception {
        Game game = new Game();
        BajaBuggy_N60 midlet = game.midlet;
        // With this seed the road turns while the car stands in the pit
        midlet.random = new Random(2);
        game.race(0);
        while (BajaBuggy_N60.getPitCounter(midlet) < 44) {
            // The same pit-lane rule as Game.finish, stopping once the pit counter reaches 44.
            game.steer(midlet.distance >= 5900 ? 10 : 60);
        }
        assertEquals(0, BajaBuggy_N60.getPitMissed(midlet));
        assertEquals("new tyres", 200, midlet.tyreHealth);
        assertTrue("refuelled", midlet.fuelUsed < 3);

        game.finish(60);
        assertEquals(1, midlet.phase);
        assertEquals(154, midlet.progressX);
    }

    @Test
    public void atTheLineTheScoreIsComputedAndFireShowsTheSubmitCard() throws Exception {
        Game game = new Game().race(0).finish(60);
        BajaBuggy_N60 midlet = game.midlet;
        game.tick();
        // For example, 5 s, 1 min, tyre wear 2, steer count 9, 1 collision and position 3 give 5 +
        // 60 + 12 + 4 + 4 + 66 = 151; steerCount is halved with integer division.
        assertEquals(midlet.seconds + midlet.minutes * 60 + midlet.hours * 3600
                     + midlet.tyreWearCount * 6 + midlet.steerCount / 2
                     + midlet.collisions * 4 + midlet.position * 22,
                     BajaBuggy_N60.getScore(midlet));

        game.press(Game.FIRE);
        // FIRE right after the finish is ignored while the banner slides in.
        assertEquals("the banner is still sliding in", 2, midlet.displayMode);
        game.submitCard();
        assertEquals("submit card", 11, midlet.menuState);
    }

    @Test
    public void pauseHoldsTheRaceStill() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        game.ticks(20);
        // SOFT_RIGHT toggles pause; once it is pressed again, the clock counts on at one second
        // per frame, as these checks show.
        game.press(Game.SOFT_RIGHT);
        int distance = midlet.distance, seconds = midlet.seconds;
        game.ticks(10);
        assertEquals(distance, midlet.distance);
        assertEquals(seconds, midlet.seconds);

        game.press(Game.SOFT_RIGHT);
        game.ticks(10);
        assertEquals(seconds + 10, midlet.seconds);
    }

    @Test
    public void theRaceMenuContinuesOrLeavesTheRaceToResumeFromTheMainMenu() throws Exception {
        Game game = new Game().race(0);
        BajaBuggy_N60 midlet = game.midlet;
        game.ticks(20);
        int seconds = midlet.seconds;
        // SOFT_LEFT opens the race menu, state 10, where entry 2 is Continue.
        game.press(Game.SOFT_LEFT);
        assertEquals(10, midlet.menuState);
        game.tick();
        game.choose(2);
        game.tick();
        assertEquals("Continue", seconds + 1, midlet.seconds);

        game.press(Game.SOFT_LEFT);
        // Entry 3 leaves to the main menu, whose first entry becomes Continue and resumes the race
        // where it stood.
        game.choose(3);
        assertEquals(2, midlet.menuState);
        game.tick();
        assertEquals("Continue", game.firstEntry());
        game.choose(1);
        game.tick();
        assertEquals(seconds + 2, midlet.seconds);
    }

    private static int pixel(Image image) {
        int[] rgb = new int[1];
        // Reads the single ARGB value at 0,0.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }
}
