/*
 * Starts a fresh phone with one extra JAD line per test, checks what that key changes, then ends
 * on the main menu through restoreDefaults. restoreDefaults checks that Restore defaults still
 * returns to the main menu under every key tried, including those that remove the sound question
 * or the Language option. Options are reached by moving down twice from Play, and the soft key
 * that confirms or goes back depends on the key being tested.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each JAD key in a JAD of its own; Restore defaults still works under each.
 */
public class JadKeysTest {

    /** Options, then Restore defaults, its last item, back on the main menu. */
    private static void restoreDefaults(Phone phone) {
        // Options is item 2 of the main menu, so choose moves down to it and selects it.
        phone.choose(2);
        phone.waitForMenu(6);
        // From the options menu's first item, Up wraps round to the last item, Restore defaults,
        // whatever the number of items that the JAD left in the menu.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForMenu(0);
        // Restore defaults must clear the loading flag once it has returned to the main menu.
        assertFalse((Boolean) phone.get("telvavio.Menu", "showLoading"));
    }

    /**
     * The GCanvas field name is built from the side, so "left" reads leftSoftButton and "right"
     * reads rightSoftButton.
     */
    private static int softButton(Phone phone, String side) {
        return (Integer) phone.get("telvavio.GCanvas", side + "SoftButton");
    }

    @Test
    public void softKeySwapSwapsKeysAndLabels() throws Exception {
        // With the swap the soft buttons read 2 and 0, the help string describes the right soft
        // key as the one that selects, and the right soft key now opens Options.
        final Phone phone = Phone.start("SOFTKEYSWAP: 1");
        phone.toMainMenu();
        assertEquals(2, softButton(phone, "left"));
        assertEquals(0, softButton(phone, "right"));
        assertTrue(phone.t(15), phone.t(15).startsWith("The right soft key selects, the left soft key"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        phone.waitForMenu(6);
        // Here the left soft key goes back from Options, the opposite of the default layout.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(0);
        // The left soft key now does what the right one does by default and opens menu 16 from the
        // main menu, and pressing it again returns to the main menu.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(16);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(0);
        restoreDefaults(phone);
    }

    @Test
    public void soundNotPresentDropsTheQuestionAndTheOption() throws Exception {
        // No sound question follows the splashes, so the main menu comes straight after them and
        // the Sound line is missing from Options.
        final Phone phone = Phone.start("SOUNDNOTPRESENT: 1");
        phone.waitForMenu(20);
        phone.press(Phone.FIRE);
        phone.skipSplashes();
        phone.waitForMenu(0);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(6);
        assertEquals("Tutorial: On\nLanguage\nRestore defaults\n", phone.text());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        restoreDefaults(phone);
    }

    @Test
    public void soundDefaultOffZeroStartsWithSoundOn() throws Exception {
        // With this key set to 0 the sound question opens on On, and Down then Fire picks the
        // other answer, which stores 0.
        final Phone phone = Phone.start("SOUNDDEFAULTOFF: 0");
        phone.toSoundQuestion();
        assertEquals("Sound: On (10)", phone.t(4));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(0);
        assertEquals(0, phone.option(0));
        // Restore defaults follows the JAD here and brings sound back to 50, not to the 0 that it
        // gives without this key.
        restoreDefaults(phone);
        assertEquals(50, phone.option(0));
    }

    @Test
    public void oneLanguageInTheListIsForced() throws Exception {
        // A list of one language skips the language question, so the first menu is the sound
        // question, shown already in Spanish.
        final Phone phone = Phone.start("HO-LangList: es-ES");
        phone.waitForMenu(19);
        // The language index is 4 because Español is the fifth entry of the list English,
        // Français, Italiano, Deutsch, Español.
        assertEquals(4, phone.get("telvavio.RM", "languageIndex"));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(0);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(6);
        // The options menu shows no Language item, since only one language can be chosen.
        assertEquals("Sonido: No\nTutorial: Sí\nRestablecer\n", phone.text());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        restoreDefaults(phone);
        // Restore defaults keeps the forced language rather than going back to English.
        assertEquals(4, phone.option(2));
    }

    @Test
    public void forcedScreenSizeSetsTheDrawingSize() throws Exception {
        // The canvas reports the forced size and the back buffer is created with that width.
        final Phone phone = Phone.start("FORCEDSCREENWIDTH: 160", "FORCEDSCREENHEIGHT: 150");
        phone.toMainMenu();
        assertEquals(160, phone.call("telvavio.GCanvas", "getWidth"));
        assertEquals(150, phone.call("telvavio.GCanvas", "getHeight"));
        assertEquals(160, Phone.get(phone.get("game.Game", "backbuffer"), "width"));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(23);
        // At a height of 150, three presses of Down scroll the highscore list, which pushes its
        // position below 0.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertTrue((Integer) phone.get("telvavio.Menu", "menuItemPosition") < 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        restoreDefaults(phone);
    }
}
