/*
 * Checks what happens at the submit card and at the race-over menu. Each test overwrites the
 * loaded score table so the race's score lands at a chosen place, then reads both the table in
 * memory and the saved record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreTest {

    @Test
    public void exitWithAQualifyingScoreEntersTheNamedResultInTheSavedTable() throws Exception {
        Game game = new Game().race(0).finish(60).submitCard();
        BajaBuggy_N60 midlet = game.midlet;
        int score = BajaBuggy_N60.getScore(midlet);
        // The score ties with entry 2, so the new score goes in after it as third, and score + 3
        // falls off the end.
        midlet.scores = new int[]{score - 1, score, score + 1, score + 2, score + 3};

        game.press(Game.SOFT_RIGHT);
        Form form = (Form) game.current();
        assertSame(midlet.enterName, form);
        Game.command(form, "OK");
        assertSame("an empty name has no effect", form, game.current());
        ((TextField) form.get(0)).setString("Ann");
        ((TextField) form.get(1)).setString("ann@example.org");
        ((TextField) form.get(2)).setString("NZ");
        Game.command(form, "OK");

        assertArrayEquals(new String[]{"A", "B", "Ann", "C", "D"}, midlet.names);
        assertArrayEquals(new int[]{score - 1, score, score, score + 1, score + 2}, midlet.scores);
        RecordStore store = RecordStore.openRecordStore("BajaBuggy_N60", false);
        // Record 1 is one UTF string: the five name and score pairs with a separator after each,
        // then the details the form took, joined by ::.
        assertEquals("A@" + (score - 1) + "/B*" + score + "~Ann^" + score + "(C)" + (score + 1)
                     + "!D#" + (score + 2) + "%Ann::ann@example.org::NZ::0",
                     new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
        assertSame("only locally: no submission", game.canvas, game.current());
        assertEquals(9, midlet.menuState);
    }

    @Test
    public void exitWithAScoreNotBelowAnyEntryGoesToTheRaceOverMenu() throws Exception {
        Game game = new Game().race(0).finish(60).submitCard();
        BajaBuggy_N60 midlet = game.midlet;
        int score = BajaBuggy_N60.getScore(midlet);
        // The score equals the three worst entries and is below none, so it doesn't qualify.
        midlet.scores = new int[]{score - 2, score - 1, score, score, score};

        game.press(Game.SOFT_RIGHT);
        assertEquals(9, midlet.menuState);
        assertSame(game.canvas, game.current());
    }

    @Test
    public void theRaceOverMenuRestartsPlaysAgainOrQuits() throws Exception {
        Game game = new Game().race(0).raceOver();
        BajaBuggy_N60 midlet = game.midlet;
        // Entry 1 is Restart, which goes back to car selection with the race state reset.
        game.choose(1);
        assertEquals("Restart: car selection", 40, midlet.menuState);
        assertReset(midlet);

        game.select(0).raceOver();
        // Entry 2 goes to the main menu, where the first entry then reads Play Again.
        game.choose(2);
        assertEquals(2, midlet.menuState);
        game.tick();
        assertEquals("Play Again", game.firstEntry());
        game.choose(1);
        assertEquals("Play Again: car selection", 40, midlet.menuState);
        assertReset(midlet);

        game.select(0).raceOver();
        game.choose(3);
        assertTrue("Quit", game.destroyed());
    }

    private static void assertReset(BajaBuggy_N60 midlet) {
        assertEquals(0, midlet.phase);
        assertEquals(0, midlet.distance);
        // These are the starting values: 200 tyres and the progress marker at 65.
        assertEquals(200, midlet.tyreHealth);
        assertEquals(65, midlet.progressX);
    }
}
