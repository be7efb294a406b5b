/*
 * Collects static helpers: decoding escape sequences in strings, drawing outlined text, small
 * integer math routines, text-entry setup, and reading JAD descriptor settings through
 * Menu.readJad. The descriptor readers store what they find in static fields that later getters
 * consult, so each read must run before its matching query. The more-games getters, for example,
 * stay false until the URL has been read. Per-language lookups index the language code table by
 * RM.languageIndex.
 */
package telvavio.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;

public class GL {

    public static final int refInt[] = new int[3];
    private static String sDbgPrintStrings[] = null;
    private static Font sDbgFont = null;
    private static int sDbgPrintCurrentLine = 0;
    private static int sDbgPrintDisplayTime = 0;
    private static int sDbgPrintTimer = 0;
    private static long sDbgHeapMemory = 0;


    //------------------------------------------------------------------------------
    // TL PARSE UNICODE STRINGS
    //------------------------------------------------------------------------------
    public static final String tlParseUnicode(String input) {
        if (input == null) {
            return input;
        }
        if (input.indexOf("\\u") < 0) {
            return input;
        }

        StringBuffer in = new StringBuffer(input);
        char uni[] = new char[4];
        int pos = 0;
        do {
            int char0 = in.charAt(pos++);
            // pos now points just past the backslash; pos + 5 <= length ensures the 'u' and all
            // four digits exist, so a truncated escape at the end is left as is.
            if (char0 == '\\' && pos + 5 <= in.length()) {
                int char1 = in.charAt(pos);
                if (char1 == 'u') {
                    in.getChars(pos + 1, pos + 5, uni, 0);
                    String uString = new String(uni);
                    // Non-hex digits make Integer.parseInt throw NumberFormatException, which
                    // propagates to the caller.
                    int newchar = Integer.parseInt(uString, 16);
                    // The decoded char overwrites the backslash and the five chars after it are
                    // removed, so pos already points at the next undecoded char; a seven-char
                    // input holding one escape shrinks to two chars.
                    in.setCharAt(pos - 1, (char) newchar);
                    in.delete(pos, pos + 5);
                }
            }
        } while (pos < in.length());

        return in.toString();
    }

    // Outlined String Painting
    //------------------------------------------------------------------------------
    public static final void gfxDrawStringOutlined(Graphics g, String s, int x, int y, int a, int col, int bgcol){
        g.setColor(bgcol);
        g.drawString(s, x + 1, y, a);
        g.drawString(s, x - 1, y, a);
        g.drawString(s, x, y + 1, a);
        g.drawString(s, x, y - 1, a);
        g.setColor(col);
        g.drawString(s, x, y, a);
    }

    //------------------------------------------------------------------------------
    // MATHS UTILS
    //------------------------------------------------------------------------------

    public static final int mathAbs(int in) {
        // Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged.
        return in < 0 ? -in : in;
    }

    public static final int mathMin(int a, int b) { return a < b ? a : b; }
    public static final int mathMax(int a, int b) { return a > b ? a : b; }
    /**
     * If min exceeds max, max wins: mathClamp(5, 10, 3) returns 3.
     */
    public static final int mathClamp(int a, int min, int max) { return mathMin(mathMax(a, min), max); }

    /**
     * Maps value into [min, max): value -3 with min 0 and max 10 has remainder -3, shifted up by
     * the range to 7; value 12 with min 2 and max 5 gives (10 % 3) + 2 = 3. An empty or reversed
     * range returns min.
     */
    public static int mathModWrap(int value, int min, int max) {
        int range = max - min;

        if( range <= 0 ) return min;

        int wrapped = (value - min) % range;

        if (wrapped < 0) {
            wrapped += range;
        }
        return wrapped + min;
    }

    // binary search for the angle whose cosine matches the input
    public static final int mathAcos(int in) {
        // The search starts at 256 and steps by 128, 64 and so on down to 1, so the result lies
        // between 1 and 511; moving up while the estimate is too high relies on GCanvas.cos
        // falling as the angle grows over that span.
        int angle = 0x100;
        int est = GCanvas.cos(angle);
        int inc = 0x80;
        int oldangle = angle;
        int oldest = est;
        while ((est != in) && (inc > 0)) {
            oldangle = angle;
            angle += est > in ? inc : -inc;
            inc >>= 1;
            oldest = est;
            est = GCanvas.cos(angle);
        }
        // The last step can overshoot, so the closer of the final two estimates decides the
        // result.
        if (mathAbs(in - oldest) < mathAbs(in - est)) {
            angle = oldangle;
        }
        return angle;
    }

    /**
     * Feeds whichever of x and y is smaller in magnitude to mathAcos: with |x| > |y| the sign of x
     * sets the sign of acos(y); otherwise the result is 256 - acos(x) when y > 0 and 256 + acos(x)
     * when it is not.
     */
    public static final int mathAtan2Unit(int x, int y) {
        if (mathAbs(x) > mathAbs(y)) {
            return x > 0 ? mathAcos(y) : -mathAcos(y);
        } else {
            return 0x100 - (y > 0 ? mathAcos(x) : -mathAcos(x));
        }
    }

    //------------------------------------------------------------------------------
    // DEBUG PRINT ROUTINES 
    //------------------------------------------------------------------------------
    public static int dbgBreak() {
        int b = 3;
        do {
            b = GCanvas.sin(b);
        } while (b <= 2000);
        return b;
    }



    //------------------------------------------------------------------------------
    // GAME UI ROUTINES
    //------------------------------------------------------------------------------
    private static int sGuiTextBoxes[][] = null;
    private static StringBuffer sGuiTextBoxBuffers[] = null;
    private static String GUI_MULTITAP[] = null;
    public static String GUI_ALLOWED_CHARACTERS[] = null;

    public static void guiInit(){
        // Two text boxes, each with 13 ints of state and its own StringBuffer; all of these stay
        // null until this runs.
        sGuiTextBoxes = new int[2][13];
        sGuiTextBoxBuffers = new StringBuffer[2];

        GUI_MULTITAP = new String[] { "abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9" };
        // Set 0 allows letters, digits and underscore; set 1 allows digits only.
        GUI_ALLOWED_CHARACTERS = new String[] { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_", "0123456789" };
        
        for (byte i = 0; i < 2; i++) {
            sGuiTextBoxBuffers[i] = new StringBuffer();
        }
    }





    //------------------------------------------------------------------------------
    // JAD LANGUAGE SETUP
    //------------------------------------------------------------------------------
    public static final String HANDSON_LANGUAGE_CODES[] =
    {"en-GB","fr-FR","it-IT","de-DE","es-ES","cs-CZ"};
    private static int sHandsonLanguagesAvailable = 0;
    private static boolean sHandsonEnGBUSswapped = false;

    public static final boolean handsonLanguageIsAvailable(int index) {
        // Bit i stands for entry i of the language code table; indexes of 32 and up wrap, since
        // int shifts use only the low five bits.
        return ((sHandsonLanguagesAvailable & (1 << index)) != 0);
    }

    /**
     * Marks each code found as a substring of HO-LangList in the availability mask, which is only
     * ever added to. Exactly one match returns its index; no match or a missing value marks every
     * language and returns -1; several matches return -1 with just those bits set. An en-GB entry
     * also counts when only en-US is listed, and then sets the swap flag.
     */
    public static final int handsonEstablishLanguageSetup() {
        int found = -1;
        int numFound = 0;
        int codeSize = GL.HANDSON_LANGUAGE_CODES.length;
        //read jad
        String langList = Menu.readJad("HO-LangList");
        if (langList != null) {
            for (int i = 0; i < codeSize; i++) {
                if (langList.indexOf(HANDSON_LANGUAGE_CODES[i]) >= 0) {
                    sHandsonLanguagesAvailable |= (1 << i);
                    found = i;
                    numFound++;
                } else {
                    if((HANDSON_LANGUAGE_CODES[i].compareTo("en-GB")== 0 && langList.indexOf("en-US") >= 0 )
                    || (HANDSON_LANGUAGE_CODES[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0 )){                        
                        sHandsonEnGBUSswapped = true;
                        sHandsonLanguagesAvailable |= (1 << i);
                        found = i;
                        numFound++;
                    }                    
                }
            }
        }
        if (numFound == 1) {
            return found;
        } else if (numFound == 0) {
            for (int i = 0; i < codeSize; i++) {
                sHandsonLanguagesAvailable |= (1 << i);
            }
        }

        return -1;
    }




    //------------------------------------------------------------------------------
    // MORE GAMES BUTTON LOGIC
    //------------------------------------------------------------------------------
    private static boolean sHandsonMoreGamesBuySetupRead = false;
    private static boolean sHandsonMoreGamesMenu = false;
    private static boolean sHandsonMoreGamesExit = false;

    private static String sHandsonMoreGamesUrl = null;
    public static String sHandsonMoreGamesLabel = null;

    public static final void handsonMoreGamesReadBuySetup() {
        // Reads HO-BuySetup only once; later calls do nothing even if the first read found no
        // value.
        if (!sHandsonMoreGamesBuySetupRead) {
            String buysetup = Menu.readJad("HO-BuySetup");
            if (buysetup != null) {
                // Plain substring tests, so a value such as menu,exit turns on both flags.
                sHandsonMoreGamesMenu = (buysetup.indexOf("menu") != -1);
                sHandsonMoreGamesExit = (buysetup.indexOf("exit") != -1);
            }
            sHandsonMoreGamesBuySetupRead = true;
        }
    }

    /**
     * True only after the URL reader has stored a non-null URL and the buy setup asked for a menu
     * entry.
     */
    public static final boolean handsonMoreGamesIsMenu() {
        return (sHandsonMoreGamesMenu && (sHandsonMoreGamesUrl != null));
    }

    public static final boolean handsonMoreGamesIsExit() {
        return (sHandsonMoreGamesExit && (sHandsonMoreGamesUrl != null));
    }

    public static final String handsonGetLocaleJadParameter(String parameter) {
        // Appends the current language code to the key, e.g. HO-Label- with languageIndex 1 reads
        // HO-Label-fr-FR.
        return Menu.readJad(parameter + HANDSON_LANGUAGE_CODES[RM.languageIndex]);
    }

    public static final void handsonMoreGamesReadLabel() {
        //read label and decode unicode escapes
        sHandsonMoreGamesLabel = tlParseUnicode(handsonGetLocaleJadParameter("HO-Label-"));
        // An empty label becomes null and one longer than 16 chars is cut to its first 16; this
        // happens after escape decoding, so the limit counts decoded chars.
        if (sHandsonMoreGamesLabel != null) {
            int end = sHandsonMoreGamesLabel.length();
            if (end == 0) {
                sHandsonMoreGamesLabel = null;
            }
            if (end > 16) {
                sHandsonMoreGamesLabel = sHandsonMoreGamesLabel.substring(0, 16);
            }
        }
    }

    public static final String handsonMoreGamesReadUrl() {
        String idcode = HANDSON_LANGUAGE_CODES[RM.languageIndex];
        sHandsonMoreGamesUrl = Menu.readJad("HO-URL-" + idcode);
        return sHandsonMoreGamesUrl;
    }

    //------------------------------------------------------------------------------
    // DEMO MODE
    //------------------------------------------------------------------------------
    private static boolean sHandsonDemoModeEnabled = false;

    public static final void handsonDemoInit(String gameversion) {
        String demo = Menu.readJad("HO-Demo") + "";
        // Demo mode turns on only when the text is non-empty and differs exactly from gameversion.
        sHandsonDemoModeEnabled = (demo != null && demo.length() > 0 && demo.compareTo(gameversion) != 0);

    }

    public static boolean handsonDemoIsActive() {
        return sHandsonDemoModeEnabled;
    }

}
