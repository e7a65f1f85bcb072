/*
 * Starts the score server in this JVM on a free port and routes the game's HTTP through it, then
 * drives whole races through the submit forms to fill it. Results are read from the global
 * scorecard form, whose string items are joined with | so that item boundaries show in the
 * expected text. The second test points the proxy at a port nobody listens on, so that both flows
 * fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// Through the stand-in score server of stubs/scoreserver, which the game reaches as its proxy
public class OnlineScoresTest {

    @Test
    public void submittedResultsAreListedInTheGlobalScorecardLowestFirst() throws Exception {
        int port = freePort();
        // Looked up by name because the server sits in the default package; main returns once the
        // server has started.
        Class.forName("ScoreServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{"" + port});
        proxy(port);
        // This first fetch comes before anything is submitted, so the card holds only its heading.
        Game empty = new Game().menu();
        empty.choose(5);
        empty.press(Game.SOFT_LEFT);
        // Ten frames give the request time to finish and fill the card.
        empty.ticks(10);
        assertEquals("Top 10 scores\n", text(empty.midlet.showScore));
        // Driving around x 60 and around x 80 gives two different scores, which the ordering check
        // needs.
        int ann = submit("Ann", 60).enterName.score, bob = submit("Bob", 80).enterName.score;
        assertNotEquals(ann, bob);

        Game game = new Game().menu();
        game.choose(5);
        game.press(Game.SOFT_LEFT);
        Form card = game.midlet.showScore;
        assertSame(card, game.current());
        game.ticks(10);
        // The server lists lowest first, so the smaller score is row 1.
        String first = ann < bob ? "Ann - " + ann : "Bob - " + bob;
        String second = ann < bob ? "Bob - " + bob : "Ann - " + ann;
        assertEquals("Top 10 scores\n|1. " + first + "\n|2. " + second + "\n", text(card));

        Game.command(card, "Back");
        assertSame(game.canvas, game.current());
        assertEquals(2, game.midlet.menuState);
    }

    @Test
    public void withTheServerUnreachableTheScorecardReturnsAndTheSubmissionOffersTryAgain()
            throws Exception {
        proxy(freePort());
        Game game = new Game().menu();
        game.choose(5);
        game.press(Game.SOFT_LEFT);
        game.ticks(10);
        // With the connection refused, the scorecard gives the canvas back at the main menu.
        assertSame(game.canvas, game.current());
        assertEquals(2, game.midlet.menuState);

        Form form = submit("Ann", 60).submitPoints;
        assertEquals("Connection Failed\n", text(form));
        assertEquals("Cancel Try Again", Game.labels(form));
    }

    // A finished race sent from the submit card: Continue, the name form and Submit Points OK
    private static BajaBuggy_N60 submit(String name, int x) throws Exception {
        Game game = new Game().race(0).finish(x).submitCard();
        // SOFT_LEFT on the submit card is Continue, which opens the name form.
        game.press(Game.SOFT_LEFT);
        Form details = (Form) game.current();
        ((TextField) details.get(0)).setString(name);
        Game.command(details, "OK");
        BajaBuggy_N60._SubmitPoints form = game.midlet.submitPoints;
        assertSame(form, game.current());
        Game.command(form, "OK");
        game.ticks(9);
        return game.midlet;
    }

    private static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(i > 0 ? "|" : "").append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
