/*
 * Follows start-up: the loading screen on the canvas, the countdown up to 48 with every image
 * field loaded, the intro sliding in, and FIRE to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingScreenGivesWayToTheIntroAndFireOpensTheMainMenu() throws Exception {
        Game game = new Game();
        BajaBuggy_N60 midlet = game.midlet;
        assertSame(game.canvas, game.current());

        while (BajaBuggy_N60.getCountdown(midlet) < 48) game.tick();
        assertEquals(1, midlet.menuState);
        assertEquals("the bar fills", 4, midlet.loadProgress);
        for (Field field : BajaBuggy_N60.class.getDeclaredFields()) {
            // Matching the class name as text also catches Image arrays of any depth, whose type
            // names contain it.
            if (field.getType().getName().contains(Image.class.getName())
                && !field.getName().equals("playerCar")) {
                field.setAccessible(true);
                assertLoaded(field.getName(), field.get(midlet));
            }
        }
        game.ticks(8);
        assertEquals("the intro has slid in", 165, midlet.introPos);

        game.press(Game.FIRE);
        assertEquals(2, midlet.menuState);
    }

    private static void assertLoaded(String name, Object image) {
        assertNotNull(name, image);
        // Arrays are walked down to each element, so a single null can't hide.
        if (image.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(image); i++) {
                assertLoaded(name + "[" + i + "]", Array.get(image, i));
            }
        }
    }
}
