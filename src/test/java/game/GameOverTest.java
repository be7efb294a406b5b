/*
 * Drives a started game to its end through the Phone harness and checks what follows. A key
 * sequence, or energy run down to 10, brings up menu 8; the left soft key leads to menu 4 with the
 * result text, and from there the left soft key enters a highscore name while the right soft key
 * starts a new game in mode 2. Highscores are read from the phone's options, scores at 7 plus the
 * row and packed names at 17 plus the row, and one test restarts the phone to check they are still
 * there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telvavio.Phone;

public class GameOverTest {

    /**
     * Option 17 + row holds the row's name packed into an int, and the game's own
     * highscoreIntToName unpacks it, so the test and the game agree on the packing.
     */
    private static String name(Phone phone, int row) {
        return (String) phone.call("game.Game", "highscoreIntToName", phone.option(17 + row));
    }

    @Test
    public void withoutAComboTheHintComesFirst() throws Exception {
        final Phone phone = Player.inGame();
        phone.press('#', '2', '0', '0', '4');
        phone.waitForMenu(8);
        // No combo was scored in this game, so the text shown on menu 8 begins with a hint.
        assertTrue(phone.text().startsWith("Hint:"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(4);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("a new game", () -> phone.mode() == 2);
        phone.press('#', '2', '0', '0', '4');
        phone.waitForMenu(8);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(4);
        // The same sequence is played a second time from a fresh game, and this time the hint is
        // skipped with the right soft key before option 5 is read.
        assertEquals(0, phone.option(5));
    }

    @Test
    public void aHighscoreIsNamedAndKeptAfterARestart() throws Exception {
        final Phone phone = Player.inGame();
        phone.press('#', '2', '0', '0', '1');
        phone.waitForMenu(8);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(4);
        assertEquals("Blossom expert. New highscore! 50000 ", phone.text().replace('\n', ' '));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(1);
        assertEquals("AAA", phone.t(13));
        phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        assertEquals("D_A", phone.t(13));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(3);
        // The entry landed at row 6, so the row that held DEW moved down to row 7.
        assertEquals(6, phone.get("game.Game", "sHighscorePos"));
        assertEquals(50000, phone.option(7 + 6));
        assertEquals("D_A", name(phone, 6));
        assertEquals("DEW", name(phone, 7));
        assertEquals(15000 + 10000, phone.option(7 + 9));

        // The restarted phone must reach mode 1 and still show the score and name at row 6.
        final Phone next = phone.restart();
        next.waitFor("the options", () -> next.mode() == 1);
        assertEquals(50000, next.option(7 + 6));
        assertEquals("D_A", (String) next.call("game.Game", "highscoreIntToName", next.option(17 + 6)));
    }

    @Test
    public void retryFromTheEndScreenPlaysAgain() throws Exception {
        final Phone phone = Player.inGame();
        Player.harvest(phone, (Integer) phone.call("game.Game", "flowerQueryClosestOfType", 1));
        // Energy set to 10 runs out and ends the game after the single type-1 flower, which scored
        // 150.
        phone.set("game.Game", "sDesiredPlayerEnergy", 10);
        phone.waitForMenu(8);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(4);
        assertEquals("A sleepy start. Score 150 ", phone.text().replace('\n', ' '));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("a new game", () -> phone.mode() == 2 && Player.score(phone) == 0);
    }
}
