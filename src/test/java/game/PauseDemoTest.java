/*
 * Checks that pausing freezes the game and that the pause menu's options lead to their screens and
 * back. A harvested flower's score survives a pause and hideNotify, and the pause menu offers a
 * new game and a way to menu 0. In the hands-on demo, the fifteenth flower shows menus 26 and 17
 * and then ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telvavio.Phone;

public class PauseDemoTest {

    @Test
    public void pauseMenuKeepsTheGameAndLeadsOn() throws Exception {
        final Phone phone = Player.inGame();
        Player.harvest(phone, (Integer) phone.call("game.Game", "flowerQueryClosestOfType", 2));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
        final int x = Player.x(phone);
        phone.frames(10);
        // Ten frames under menu 5 leave the bee where it was.
        assertEquals(x, Player.x(phone));
        phone.press(Phone.FIRE);
        phone.waitFor("the game", () -> phone.mode() == 2);
        // The type-2 flower's 200 points are kept through the pause.
        assertEquals(200, Player.score(phone));

        // The phone hides the MIDlet, as for a call.
        Phone.invoke(phone.get("telvavio.GCanvas", "canvas"), "hideNotify");
        phone.waitForMenu(5);
        phone.choose(2);
        phone.waitForMenu(6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
        phone.choose(3);
        phone.waitForMenu(9);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
        phone.choose(1);
        phone.waitFor("a new game", () -> phone.mode() == 2 && Player.score(phone) == 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
        phone.choose(4);
        phone.waitForMenu(0);
    }

    @Test
    public void theDemoEndsAfterFifteenFlowers() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        assertTrue((Boolean) phone.call("telvavio.util.GL", "handsonDemoIsActive"));
        Player.startGame(phone, false);
        // With 14 already counted, one more harvest reaches the demo's fifteen.
        phone.set("game.Game", "sDemoNumHarvestedFlowers", 14);
        Player.harvest(phone, (Integer) phone.call("game.Game", "flowerQueryClosestOfType", 0));
        phone.waitForMenu(26);
        phone.waitForMenu(17);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }
}
