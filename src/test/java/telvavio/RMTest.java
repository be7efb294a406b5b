/*
 * Runs RM's string, font-fitting, rectangle, record-store, resource and locale helpers directly,
 * through reflection on one phone shared by the whole class. Every test calls RM's static methods
 * through rm, so RM's static state carries from one test to the next. The tests that change the
 * locale therefore set it back to English (index 0) before they end.
 */
package telvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of RM, on a phone that has loaded the pack and waits at the language question.
 */
public class RMTest {

    /**
     * One phone and one class loader serve every test here, so a change to RM's statics that is
     * not undone would be seen by the later tests.
     */
    private static Phone phone;

    @BeforeClass
    public static void loaded() throws Exception {
        phone = Phone.start();
        // The phone waits at the language question, menu 20, with all resources already loaded.
        phone.waitForMenu(20);
    }

    private static Object rm(String method, Object... args) {
        return phone.call("telvavio.RM", method, args);
    }

    @Test
    public void formattedAndDynamicStrings() {
        // prepareVarText fills %0 and %1 into string 4, while getRawString still returns the
        // template with the placeholders.
        rm("prepareVarText", 4, new String[] { "On", "7" });
        assertEquals("Sound: On (7)", phone.t(4));
        assertEquals("Sound: %0 (%1)", rm("getRawString", 4));
        // With a single argument only %0 is filled, and %1 is left in the text as it stands.
        rm("prepareVarText", 0, new String[] { "BEE" });
        assertEquals("BEE %1", phone.t(0));

        // The name entry draws t(13) letter by letter only when the text screen hands back that
        // very object.
        rm("prepareVarText", 13, new String[] { "ABC" });
        // Preparing string 13 once gives a String that t returns as the very same object on each
        // call.
        final String name = phone.t(13);
        assertSame(name, phone.t(13));
        // After a flush, createDynamicString numbers its strings from 0 again, and dt(1) hands
        // back the object it was given.
        rm("flushDynamicStrings", 2);
        assertEquals(0, rm("createDynamicString", "first"));
        assertEquals(1, rm("createDynamicString", name));
        assertSame(name, rm("dt", 1));
        rm("flushDynamicStrings", 0);
        assertEquals(0, rm("createDynamicString", "again"));

        // setString replaces string 3 only until setLocale reloads the English table.
        rm("setString", 3, "Idioma");
        assertEquals("Idioma", phone.t(3));
        rm("setLocale", 0);
        assertEquals("Language", phone.t(3));
    }

    @Test
    public void fittedStrings() {
        final Object font = phone.get("telvavio.GCanvas", "FONT_MEDIUM");
        final String caption = "Restore defaults";
        // fitString stores in slot 0 the longest prefix of the caption that fits in 40 pixels, so
        // adding one more character makes it wider than 40.
        rm("fitString", caption, 0, 40, font);
        final String fitted = (String) rm("getFittedString", 0);
        assertTrue(fitted, caption.startsWith(fitted) && fitted.length() < caption.length());
        assertTrue((Integer) rm("getStringWidth", fitted, font) <= 40);
        assertTrue((Integer) rm("getStringWidth", caption.substring(0, fitted.length() + 1), font) > 40);
        // When the whole caption fits, the slot holds the same String object, not a copy.
        rm("fitString", caption, 1, 1000, font);
        assertSame(caption, rm("getFittedString", 1));
    }

    @Test
    public void rectangles() {
        final int[] r = new int[4];
        // setRect takes x, y, width and height and stores left, top, right and bottom, so 10, 20,
        // 30, 40 becomes 10, 20, 40, 60.
        rm("setRect", r, 10, 20, 30, 40);
        assertArrayEquals(new int[] { 10, 20, 40, 60 }, r);
        // The intersection takes the larger left and top and the smaller right and bottom:
        // max(10,0)=10, max(20,30)=30, min(40,20)=20, min(60,100)=60.
        rm("intersectRect", r, new int[] { 0, 30, 20, 100 });
        assertArrayEquals(new int[] { 10, 30, 20, 60 }, r);
        // A 5 by 5 box at 19,59 overlaps the rectangle 10..20 by 30..60, while one at 20,30 starts
        // on the right edge and does not, so the right and bottom edges are exclusive.
        assertTrue((Boolean) rm("intersects", r, 19, 59, 5, 5));
        assertFalse((Boolean) rm("intersects", r, 20, 30, 5, 5));
        // Intersecting with a rectangle that does not overlap gives an empty result, but right
        // stays at least left and bottom at least top.
        rm("intersectRect", r, new int[] { 50, 0, 60, 10 });
        assertTrue((Boolean) rm("isRectEmpty", r));
        assertTrue(r[2] >= r[0] && r[3] >= r[1]);

        rm("setRectEmpty", r);
        // Expanding an empty rectangle by a point makes a rectangle of zero size at that point.
        rm("expandRect", r, 5000, -3000);
        assertArrayEquals(new int[] { 5000, -3000, 5000, -3000 }, r);
        // Expanding by 2048,1024 gives 2048,-3000,5000,1024, and an arithmetic shift right by 10
        // gives 2,-3,4,1, where -3000>>10 rounds down to -3.
        rm("expandRect", r, 2048, 1024);
        rm("shiftRight", r, 10);
        // Inflating by 2 moves each edge outward: 0,-5,6,3.
        rm("inflateRect", r, 2);
        assertArrayEquals(new int[] { 0, -5, 6, 3 }, r);
        final int[] copy = new int[4];
        rm("setRect", copy, r);
        assertArrayEquals(r, copy);
    }

    @Test
    public void recordStoresRoundTripAndReportAMissingStore() {
        // Store 0 has never been saved, so reading it returns null and error code 1.
        rm("initRMS", (Object) new String[] { "test_ints", "test_bytes" });
        assertNull(rm("getRMS", 0, false));
        assertEquals(1, rm("getRMSError"));
        assertNull(rm("getRMSInts", 0));

        rm("setRMS", 0, new int[] { 1, -2, 70000 });
        rm("saveStore", 0);
        assertArrayEquals(new int[] { 1, -2, 70000 }, (int[]) rm("getRMSInts", 0));
        assertEquals(0, rm("getRMSError"));

        // The edit made to the returned array is what flushRMS writes for the dirty store, as the
        // value read back after the flush shows.
        final int[] kept = (int[]) rm("getRMSInts", 0);
        kept[0] = 9;
        rm("setRMS", 1, new byte[] { 1, (byte) 0xFE, 3 });
        rm("setStoreDirty", 0);
        rm("flushRMS");
        assertArrayEquals(new int[] { 9, -2, 70000 }, (int[]) rm("getRMSInts", 0));
        final byte[] bytes = (byte[]) rm("getRMS", 1, false);
        assertArrayEquals(new byte[] { 1, (byte) 0xFE, 3 }, bytes);
        // getShortFromBytes reads two bytes high byte first as a signed short: 0x01,0xFE is 0x1FE,
        // and 0xFF,0xFE is -2.
        assertEquals(0x1FE, rm("getShortFromBytes", new byte[] { 1, (byte) 0xFE }, 0));
        assertEquals(-2, rm("getShortFromBytes", new byte[] { (byte) 0xFF, (byte) 0xFE }, 0));

        // After every store is deleted, store 1 reads as missing again, with error 1.
        rm("deleteAllRecordStores");
        assertNull(rm("getRMS", 1, false));
        assertEquals(1, rm("getRMSError"));
    }

    @Test
    public void forgottenResourcesLoadAgain() {
        // A forgotten resource is no longer marked loaded, but getImage loads it again on demand.
        rm("forget", 4);
        assertFalse((Boolean) rm("isLoaded", 4));
        assertEquals(1, rm("getType", 4));
        assertNotNull(rm("getImage", 4));
        assertTrue((Boolean) rm("isLoaded", 4));
        assertEquals(176, rm("getWidth", 4));

        // Reading a value from resource 45 after forgetting it loads it again and gives the same
        // number.
        final int corner = (Integer) rm("getValue", 45, 10, 7);
        rm("forget", 45);
        assertFalse((Boolean) rm("isLoaded", 45));
        assertEquals(corner, rm("getValue", 45, 10, 7));
        assertEquals(34, rm("getWidth", 45));
        assertEquals(65, rm("getHeight", 45));
        assertEquals(1024, rm("getValue", 51, 256));
        assertEquals(724, rm("getValue", 51, 128));
        assertEquals(255, ((byte[]) rm("getBytes", 0))[255] & 0xFF);
    }

    /**
     * The values read for sprite 52 are a frame's height (item 4) and the anchor offsets along x
     * and y (items 2 and 3).
     */
    @Test
    public void spriteAnchorsAreResolved() {
        // bee: 20 x 320 in 16 frames, centred
        assertEquals(20, rm("getValue", 52, 12, 4));
        assertEquals(10, rm("getValue", 52, 12, 2));
        assertEquals(10, rm("getValue", 52, 12, 3));
        // tutorial character: 48 x 64, bottom right
        assertEquals(48, rm("getValue", 52, 22, 2));
        assertEquals(64, rm("getValue", 52, 22, 3));
        // HUD tab: 22 x 88 in 4 frames, bottom left
        assertEquals(0, rm("getValue", 52, 14, 2));
        assertEquals(22, rm("getValue", 52, 14, 3));
        assertEquals(-1, rm("getValue", 52, 1, 0));
        assertEquals(20, phone.call("telvavio.GCanvas", "getSpriteWidth", 12));
    }

    @Test
    public void aLanguageWithoutStringsUsesEnglish() {
        // de-DE maps to index 3, which has German strings, while cs-CZ maps to index 5, which
        // falls back to the English strings.
        rm("setLocale", "de-DE");
        assertEquals(3, phone.get("telvavio.RM", "languageIndex"));
        assertEquals("Spielen", phone.t(5));
        rm("setLocale", "cs-CZ");
        assertEquals(5, phone.get("telvavio.RM", "languageIndex"));
        assertEquals("Play", phone.t(5));
        // English is restored because the phone and RM's locale are shared with the other tests in
        // this class.
        rm("setLocale", 0);
    }
}
