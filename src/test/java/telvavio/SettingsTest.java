/*
 * Checks that the language, sound and tutorial choices, and Restore defaults, change both the live
 * options and the stored options record. Two tests restart the phone, and the record stores
 * survive because they are files under the phone's home directory, while the game's static state
 * starts fresh. The language question is asked only on a first start, but the sound question comes
 * back after a restart.
 */
package telvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    /**
     * These are indexes into the options array that Menu.getOption and the options record share;
     * index 7 is the top highscore.
     */
    private static final int OPT_SOUND = 0, OPT_LANGUAGE = 2, OPT_TUTORIAL = 5;

    /** The options record as a new start would read it. */
    private static int[] stored(Phone phone) {
        // Reads record store 0 through RM, which gives the options as they were last written.
        return (int[]) phone.call("telvavio.RM", "getRMSInts", 0);
    }

    @Test
    public void languageChosenAtTheQuestionIsKeptAndChangedInOptions() throws Exception {
        Phone phone = Phone.start();
        phone.waitForMenu(20);
        // Down then Fire picks Français, index 1, and it is stored before the main menu is ever
        // reached.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.skipSplashes();
        phone.waitForMenu(19);
        // The French text puts a no-break space before the colon, so it is turned into a plain
        // space before comparing.
        assertEquals("Son : Désactivé (10)", phone.t(4).replace('\u00a0', ' '));
        assertEquals(1, stored(phone)[OPT_LANGUAGE]);

        // After the restart the language question is skipped and the game comes up in French at
        // the sound question.
        final Phone next = phone.restart();
        next.waitForMenu(19);
        next.press(Phone.DOWN, Phone.FIRE);
        next.waitForMenu(0);
        assertEquals("Jouer\nMeilleurs scores\nOptions\nAide\nÀ propos\nQuitter\n", next.text());

        next.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        next.waitForMenu(6);
        // Language is item 2 of the options menu, and the question opens with the current
        // language, French, selected.
        next.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        next.waitForMenu(20);
        assertEquals(1, next.get("telvavio.Menu", "selectedItem"));
        // Down then Fire picks Italiano, which is applied and stored at once, and the game returns
        // to Options.
        next.press(Phone.DOWN, Phone.FIRE);
        next.waitForMenu(6);
        assertEquals("Gioca", next.t(5));
        assertEquals(2, next.option(OPT_LANGUAGE));
        assertEquals(2, stored(next)[OPT_LANGUAGE]);
    }

    @Test
    public void soundAnswerAndOptionSwitchMusicAndAreKept() throws Exception {
        final Phone phone = Phone.start();
        phone.toSoundQuestion();
        // Fire picks the first answer, which sets sound to 50 and starts the title music.
        phone.press(Phone.FIRE);
        phone.waitForMenu(0);
        assertEquals(50, phone.option(OPT_SOUND));
        assertEquals(50, stored(phone)[OPT_SOUND]);
        final Object sound = phone.get("telvavio.Menu", "sound");
        assertTrue((Boolean) phone.get("telvavio.Menu", "titleMusicStarted"));
        assertEquals(50, Phone.get(sound, "musicVolume"));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(6);
        assertEquals("Sound: On", phone.t(2));
        // Each press of Fire on the Sound item toggles between 50 and 0, and switching it off also
        // drops the music object.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.option(OPT_SOUND));
        assertEquals("Sound: Off", phone.t(2));
        assertEquals(0, Phone.get(sound, "musicVolume"));
        assertEquals(null, Phone.get(sound, "music"));
        phone.press(Phone.FIRE);
        assertEquals(50, phone.option(OPT_SOUND));
        assertEquals(50, Phone.get(sound, "musicVolume"));
        phone.press(Phone.FIRE);
        // The third toggle leaves sound at 0, and that value is stored once the right soft key
        // goes back.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        assertEquals(0, stored(phone)[OPT_SOUND]);

        final Phone next = phone.restart();
        next.waitForMenu(19);
        assertEquals("Sound: Off (10)", next.t(4));
        // The sound question comes back after the restart, and answering it with Fire sets 50
        // again.
        next.press(Phone.FIRE);
        next.waitForMenu(0);
        assertEquals(50, next.option(OPT_SOUND));
    }

    @Test
    public void tutorialOptionAndRestoreDefaults() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(6);
        assertEquals("Sound: Off\nTutorial: On\nLanguage\nRestore defaults\n", phone.text());
        // Switching the tutorial off gives -1, which is written to the record at once, before
        // leaving Options.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(-1, phone.option(OPT_TUTORIAL));
        assertEquals("Tutorial: Off", phone.t(14));
        assertEquals(-1, stored(phone)[OPT_TUTORIAL]);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.option(OPT_TUTORIAL));
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(50, phone.option(OPT_SOUND));
        // A top score of 200000 is set directly so the test can check that Restore defaults brings
        // back the default table.
        phone.call("telvavio.Menu", "setOption", 7, 200000);

        // With the selection on Sound, item 0, Up wraps to Restore defaults, which resets sound to
        // 0, tutorial to 0, the top score to 105000 and language to English, and stores them.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForMenu(0);
        assertFalse((Boolean) phone.get("telvavio.Menu", "showLoading"));
        assertEquals(0, phone.option(OPT_SOUND));
        assertEquals(0, phone.option(OPT_TUTORIAL));
        assertEquals(105000, phone.option(7));
        assertEquals(0, phone.option(OPT_LANGUAGE));
        assertEquals(105000, stored(phone)[7]);
    }
}
