/*
 * Drives the Help, About, Highscores, Exit, cheat-code and buy-link screens with key presses on a
 * fresh phone per test. Each test reaches the main menu first and reads screens through
 * Phone.text, which gives either a text screen's wrapped lines or the enabled captions of the
 * current menu. Moving through the main menu depends on where the selection stays after going
 * back, so the later presses in a test build on the earlier ones.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScreensTest {

    /**
     * Reads the menu's scroll position, which is 0 at the top and negative once the text has moved
     * up.
     */
    private static int scroll(Phone phone) {
        return (Integer) phone.get("telvavio.Menu", "menuItemPosition");
    }

    @Test
    public void helpAndAboutScrollAndReturn() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // Help is item 3 of the main menu, menu 9 in the game's numbering.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(9);
        final String help = phone.text().replace('\n', ' ');
        assertTrue(help, help.startsWith("Fly over the meadow and collect pollen:"));
        assertTrue(help, help.contains("This is a demo. Choose Buy the full game"));
        assertTrue(help, help.contains("The left soft key selects, the right soft key goes back"));
        assertEquals(0, scroll(phone));
        // Two presses of Down scroll the text and two presses of Up return it exactly to 0.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertTrue(scroll(phone) < 0);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(0, scroll(phone));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);

        // Going back leaves the selection on Help, so one press of Down reaches About, menu 14.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(14);
        final String about = phone.text().replace('\n', ' ');
        assertTrue(about, about.startsWith("BEEzzz2D 1.0.0  BEEzzz2D by Sellaza"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        // Going back from About leaves the selection on About, item 4.
        assertEquals(4, phone.get("telvavio.Menu", "selectedItem"));
    }

    @Test
    public void highscoresFromTheMainMenu() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(23);
        // Options 7 to 16 hold the ten default scores, which fall by 10000 from 105000, and
        // options 17 to 26 hold the matching names packed as ints.
        assertEquals(10, ((byte[][][]) phone.get("telvavio.Menu", "menuItems"))[23].length);
        final String[] names = { "BEE", "ZZZ", "HUM", "BUZ", "POL", "SUN", "DEW", "WAX", "FLY", "HIV" };
        for (int i = 0; i < 10; i++) {
            assertEquals(105000 - 10000 * i, phone.option(7 + i));
            assertEquals(names[i], phone.call("game.Game", "highscoreIntToName", phone.option(17 + i)));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
    }

    @Test
    public void exitLeadsThroughDemoOverAndOutro() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // From the main menu the right soft key opens menu 16, and Down then Fire in it goes back.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(16);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(0);
        // Up then Fire in menu 16 leads to the demo-over screen, menu 26, then to menu 17 without
        // a key press, and finally to the end of the MIDlet.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForMenu(26);
        assertEquals("The BEEzzz2D demo is over. Thank you for playing! ", phone.text().replace('\n', ' '));
        phone.waitForMenu(17);
        assertEquals(-1, ((byte[][]) phone.get("telvavio.Menu", "menus"))[17][4]);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
    }

    @Test
    public void cheatsToggleAndOpenTheStringBrowser() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // Typing #2000 switches cheat 5 on and posts a message, and typing the same sequence again
        // switches it off.
        phone.press('#', '2', '0', '0', '0');
        assertTrue((Boolean) phone.call("telvavio.GCanvas", "cheatEnabled", 5));
        assertEquals("Frame rate On", phone.get("telvavio.GCanvas", "tmpMessage"));
        phone.press('#', '2', '0', '0', '0');
        assertFalse((Boolean) phone.call("telvavio.GCanvas", "cheatEnabled", 5));
        assertEquals("Frame rate Off", phone.get("telvavio.GCanvas", "tmpMessage"));
        // The six-key sequence #21003 leaves cheat 3 off.
        phone.press('#', '2', '1', '0', '0', '3');
        assertFalse((Boolean) phone.call("telvavio.GCanvas", "cheatEnabled", 3));

        // #2009 opens the string browser, menu 25, which shows a string, its position out of the
        // total, and Close.
        phone.press('#', '2', '0', '0', '9');
        phone.waitForMenu(25);
        final int strings = (Integer) phone.call("telvavio.RM", "getNumStrings");
        assertEquals("%0 %1\n1/" + strings + "\nClose\n", phone.text());
        // Right twice moves from string 1 to string 3, and Left three times goes 3, 2, 1 and then
        // wraps to the last string.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("Sound: %0\n3/" + strings + "\nClose\n", phone.text());
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(strings + "/" + strings, phone.t(18));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
    }

    @Test
    public void moreGamesLinkHandsItsUrlToThePhone() throws Exception {
        // The buy setup adds an item before Exit, and a proxy listener collects the third argument
        // of each emulator message so the test can see the URL.
        final Phone phone = Phone.start("HO-BuySetup: menu", "HO-URL-en-GB: http://localhost/games");
        final List<String> messages = new ArrayList<String>();
        final Class<?> listener = phone.loadClass("org.microemu.app.ui.MessageListener");
        phone.call("org.microemu.app.ui.Message", "addListener", Proxy.newProxyInstance(listener.getClassLoader(),
                new Class<?>[] { listener }, (proxy, method, args) -> messages.add(String.valueOf(args[2]))));
        phone.toMainMenu();
        assertEquals("Play\nHighscores\nOptions\nHelp\nAbout\nBuy the full game\nExit\n", phone.text());
        // The selection starts on Play, so Up wraps to Exit and a second Up reaches the buy item;
        // choosing it ends the MIDlet and passes the URL on.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> !phone.running());
        phone.waitFor("the request", () -> messages.toString().contains("http://localhost/games"));

        // A label line in the JAD replaces the item's default caption.
        final Phone labelled = Phone.start("HO-BuySetup: menu", "HO-URL-en-GB: http://localhost/games",
                "HO-Label-en-GB: Get it");
        labelled.toMainMenu();
        assertTrue(labelled.text().contains("\nGet it\n"));
    }
}
