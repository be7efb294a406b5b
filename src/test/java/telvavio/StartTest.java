package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    private static int number(Phone phone, String field) {
        return (Integer) phone.get("telvavio.Menu", field);
    }

    @Test
    public void loadingSplashesQuestionsThenMainMenu() throws Exception {
        final long started = System.currentTimeMillis();
        final Phone phone = Phone.start();
        // The loading bar fills once per resource; splash 0 comes up during the load.
        phone.waitFor("splash 0 after the load",
                () -> number(phone, "splashMode") == 5 && number(phone, "currentSplash") == 0);
        final int resources = (Integer) phone.call("telvavio.RM", "getNumResources");
        assertTrue(resources > 50);
        assertEquals(resources, number(phone, "progressBarMax"));
        assertEquals(resources, number(phone, "progressCurrent"));

        // A key skips each splash; the first start asks for the language in between.
        phone.press(Phone.FIRE);
        phone.waitForMenu(20);
        assertEquals("English\nFrançais\nItaliano\nDeutsch\nEspañol\n", phone.text());
        phone.press(Phone.FIRE);
        phone.waitFor("splash 1", () -> number(phone, "currentSplash") == 1);
        phone.press(Phone.FIRE);
        phone.waitFor("splash 2", () -> number(phone, "currentSplash") == 2);
        phone.press(Phone.FIRE);

        // The sound question counts down and, unanswered, gives way to the main menu.
        phone.waitForMenu(19);
        assertEquals("Sound: Off (10)", phone.t(4));
        phone.waitFor("the countdown", () -> phone.t(4).equals("Sound: Off (8)"));
        phone.waitForMenu(0);
        assertEquals(0, phone.call("telvavio.Menu", "getMenuCaption", 0));
        assertEquals("BEEzzz2D 1.0.0", phone.t(0));
        assertEquals("Play\nHighscores\nOptions\nHelp\nAbout\nExit\n", phone.text());
        // The uptime counts from 0, while the canvas is shown.
        assertTrue((Long) phone.call("telvavio.GCanvas", "getUptimeMillis") <= System.currentTimeMillis() - started);
    }
}
