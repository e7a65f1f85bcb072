/*
 * Checks that the main menu's highlight wraps, and that each card it opens leads back to the menu,
 * state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void arrowsWrapOverTheSevenEntriesAndFireReturnsFromEachCard() throws Exception {
        Game game = new Game().menu();
        BajaBuggy_N60 midlet = game.midlet;
        // UP from entry 1 wraps to entry 7, and DOWN from 7 wraps back to 1.
        game.press(Game.UP);
        assertEquals(7, midlet.menuSelection);
        game.press(Game.DOWN);
        assertEquals(1, midlet.menuSelection);

        // Entry, then the card it opens: The Challenge, Instructions, Top score, About Pufferbyte
        int[][] cards = {{2, 8}, {3, 3}, {4, 4}, {6, 6}};
        for (int[] card : cards) {
            game.choose(card[0]);
            assertEquals(card[1], midlet.menuState);
            game.tick();
            game.press(Game.FIRE);
            assertEquals(2, midlet.menuState);
        }

        game.choose(5);
        assertEquals("Global Scorecard", 5, midlet.menuState);
        game.tick();
        // The Global Scorecard card leaves by SOFT_RIGHT, not FIRE.
        game.press(Game.SOFT_RIGHT);
        assertEquals("No returns", 2, midlet.menuState);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Game game = new Game().menu();
        // Entry 7 is Quit; the MIDlet is gone with no frame run.
        game.choose(7);
        assertTrue(game.destroyed());
    }
}
