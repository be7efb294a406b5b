/*
 * Runs the startup sequence, the menus, pausing, name entry, options and local high scores of a
 * MIDP game, all from static state, and hands play itself to Game. GCanvas calls onInput once per
 * tick and onDraw to paint, and both branch on mode (splash, menu or game); while showLoading is
 * set, both just show the loading screen. A menus row holds caption, type, icon and two soft-key
 * slots, and each menuItems row holds caption, icon, action, target, enabled flag and condition.
 * changeMenu is the path into a menu: it evaluates conditions, lays out rows and sets selection
 * and soft keys before currentMenu changes.
 */
package telvavio;

import com.sellaza.BEEzzz.BEEzzz2D;

import game.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import telvavio.midp20.MIDP20Proxy;
import telvavio.mmapi.Sound;
import telvavio.util.GL;

public class Menu {

	private final static int MODE_SPLASH = 0;
	private final static int MODE_MENU = 1;
	private final static int MODE_GAME = 2;

	private final static int MENUTYPE_NOBACK = 1;
	private final static int MENUTYPE_TEXT = 2;
	private final static int MENUTYPE_ENTERNAME = 3;
	private final static int MENUTYPE_PAUSE = 4;
	private final static int MENUTYPE_HIGHSCORE_ENTRY = 5;

	/**
	 * Menu action codes, kept in column 2 of item rows and in soft-key table entries;
	 * performMenuAction handles these and passes any other code to Game.performMenuAction.
	 */
	private final static int MA_NONE = 0;
	private final static int MA_MENU_ACTION_SELECTED = 1;
	private final static int MA_PLAY_FROM_INTRO = 2;
	private final static int MA_PREVIOUS_MENU = 3;
	private final static int MA_RETURN_TO_GAME = 4;
	private final static int MA_PREPARE_AND_GOTO_MENU = 5;
	private final static int MA_GOTO_MENU = 6;
	private final static int MA_NEW_GAME = 7;
	private final static int MA_NEW_GAME_KEEP_POINTS = 13;
	private final static int MA_PAUSE_FROM_INTRO = 15;
	private final static int MA_EXIT = 16;
	private final static int MA_ENTERNAME_SAVE = 19;
	private final static int MA_ENTERNAME_DELETE = 20;
	private final static int MA_SET_LANGUAGE = 25;
	private final static int MA_RESTORE_DEFAULTS = 26;
	private final static int MA_VOLUME = 27;
	private final static int MA_TOGGLE_OPTION = 28;
	private final static int MA_SHELLOUT_IPLAY = 31;
	private final static int MA_SHELLOUT_SPRINT = 32;
	private final static int MA_GOTO_DEBUG = 34;
	private final static int MA_TRANSLATION_STRING_VARIABLE = 35;
	private final static int MA_SOUND_ON = 47;
	private final static int MA_SOUND_OFF = 48;
	private final static int MA_ENTERNAME_LOCK = 60;

	/**
	 * A caller of MENU_UNDEFINED means the menu has nothing to go back to, so MA_PREVIOUS_MENU
	 * returns to the game instead.
	 */
	private final static int MENU_UNDEFINED = -2;
	private final static int MENU_SCROLLTEXT = -1;
	private final static int MENU_MAIN = 0;
	private final static int MENU_PAUSE = 5;
	private final static int MENU_OPTIONS = 6;
	private final static int MENU_KSKSPLASH = 14;
	private final static int MENU_SOUNDSPLASH = 19;
	private final static int MENU_LANGUAGE = 20;
	private final static int MENU_MESSAGE = 21;
	private final static int MENU_DEBUG = 25;

	/**
	 * Indices into options. OPT_PLAYER_NAME starts a run of OPT_PLAYER_NAME_LENGTH slots, 27 to
	 * 31, each holding one character code of the name, inside the NUM_OPTIONS array that loadRMS
	 * expects to find stored.
	 */
	private static final int OPT_SOUND = 0;
	private static final int OPT_VIBRATE = 1;
	private static final int OPT_LANGUAGE = 2;
	private static final int OPT_PLAYER_NAME = 27;
	private static final int OPT_PLAYER_NAME_LENGTH = 5;
	private final static int NUM_OPTIONS = 34;

	/**
	 * Values of options[OPT_SOUND]; menuVolumeChanged flips between them, and the same value is
	 * handed to the sound object as both volume arguments.
	 */
	private static final int SOUND_ON = 50;
	private static final int SOUND_OFF = 0;

	private final static int RADIO_NO = 0;
	private final static int RADIO_YES = 1;

	/**
	 * Store slots: the options ints live in slot 0 and the packed high-score table in slot 1;
	 * RM_ST_NOT_EXISTENT is the RM.getRMSError code that makes loading fall back to defaults.
	 */
	private final static int RM_BASE_OPTIONS = 0;
	private final static int RM_BASE_HIGHSCORE = RM_BASE_OPTIONS + 1;
	private final static int RM_ST_NOT_EXISTENT = 1;

	private final static int INPUTTYPE_UPPERCASE = 0;
	private final static int INPUTTYPE_LOWERCASE = 1;
	private final static int INPUTTYPE_NUMERIC = 2;

	private final static int TS_OPT_LANGUAGE = 3;
	private final static int TS_MENU_CLOSE = 21;
	private final static int TS_LSK_OPT_LANGUAGE = 22;
	final static int TS_ON = 58;
	final static int TS_OFF = 59;
	private static final int TS_SOUNDS_LOADING = 128;
	private static final int TS_VAR_IMPROMPTU = 133;
	private final static int TS_MENU_ENTERNAME_INPUTTYPE = 134;
	private final static int TS_VAR_DYN = 139;
	private final static int TS_VAR_MESSAGE_CAPTION = 146;
	private final static int TS_VAR_MESSAGE_BODY = 147;

	private final static int SND_MENU_CHANGE = 35;
	private final static int SND_TITLE_MUSIC = 34;

	private final static int SPR_MENU_ARROW = 0;

	private final static int SECURITY_MARGIN_LINES_BOTTOM = 2;

	/**
	 * Columns of a menus row that hold the left and right soft-key entries; a negative value means
	 * no soft key, otherwise it indexes GCanvas.softkeys.
	 */
	private final static int MENU_SOFTKEY_LEFT = 3;
	private final static int MENU_SOFTKEY_RIGHT = MENU_SOFTKEY_LEFT + 1;

	private final static byte MENUITEM_CAPTION = 0;

	private static String forcedLang;
	private static String exitURL;
	private static boolean soundDefault, vibraDefault, soundPresent;
	private static String[] midletInfo = new String[3];
	protected static byte[][] menus;
	protected static byte[][][] menuItems;
	protected static byte[] iconBases;
	protected static byte[][] icons;
	private static boolean pausedOnSplash;
	private static long splashStartTime;
	private static int splashMaxTime;
	private static int currentSplash;
	private static int currentSplashTime;
	private static int currentSplashFrame;
	private static int mode = MODE_SPLASH;
	/**
	 * Step of the startup state machine run by handleSplash; advanceSplashMode moves it on by one
	 * and also drops pending keys.
	 */
	private static int splashMode = 0;
	private static int currentMenu = MENU_KSKSPLASH;
	private static int selectedItem, menuItemPosition, menuItemEase;
	/**
	 * Per-menu arrays indexed by menu number: menuCaller holds the menu that MA_PREVIOUS_MENU goes
	 * back to, and menuSelection holds the row to select when the menu is entered again.
	 */
	private static byte menuCaller[], menuSelection[];
	private static int menuItemWidths[];
	private static boolean paused;
	private static int menuClipTop, menuClipBottom, menuClipHeight;
	private static int menuItemPositionMax;
	private static boolean showUpArrow, showDownArrow;
	private static boolean lskEnabled, rskEnabled;
	private static byte textScreenItems[][];
	private static int delayedMenu;
	private static int delayedMenuCountDown;
	private static int localCommunityHighscore;
	private static int[][] localHighscoreScoreTable;
	/**
	 * Score waiting for a name, with its table and sort sign; addLocalHighscoreCandidate ranks it
	 * when the name is saved.
	 */
	private static int localHighscoreCandidateTable, localHighscoreCandidateScore, localHighscoreCandidateSort;
	private static int inputType = INPUTTYPE_UPPERCASE;
	private static int inputTypeName = inputType;
	private static int enterNameMax, enterNamePos;
	private static StringBuffer connectedUserName, connectedPhoneNumber;
	private static String tmpConnectedUserName;
	private static int MENU_ITEM_BOTTOM;
	private static int MENU_SCROLLTEXT_TOP, MENU_SCROLLTEXT_BOTTOM;
	public static int MENU_SEPERATOR_TOP,MENU_SEPERATOR_BOTTOM;
	private static int MENU_SEPERATOR_HEIGHT;
	private static int MENU_TEXT_WIDTH;
	private static String scrollText;
	private static int menuCaptionImage;
	private static int menuCaptionOffset;
	private static boolean menuCaptionAlignLeft;
	private static int highscoreEntriesMax = 10;
	/**
	 * Scroll state for text that is too wide: row 0 is for the menu caption, row 1 for the
	 * selected item. Each row holds an active flag, the position and the upper and lower bounds in
	 * 1/1024 pixel units, a start delay in ticks and the direction, as setMenuScrollData fills
	 * them.
	 */
	private static final int scrInfo[][] = new int[2][6];
	protected static int[] options;
	private static volatile boolean showLoading;
	private static int loadingFrame;
	private static long soundSplashStart;
	private static int soundSplashTime, soundSplashTimeHelper = -1;
	private static boolean resourceLoadingDone = false;
	private static boolean titleMusicStarted = false;
	private static ISound sound;
	private static boolean uploadingPrevHighscore = false,tryToUploadPrevHighscore = true;
	public static boolean isGuest;
	private static Font textScreenFont = GCanvas.FONT_MEDIUM;
	/**
	 * Multi-tap state for name entry: the key last pressed, the index into its ttap row, the
	 * character shown, and the ticks left before the cursor moves past it (-1 when idle).
	 */
	private static int ttapCountdown, ttapPos, ttapKey;
	private static char ttapChar;
	private final static char ttap[][] = { // telephone keys
	{ '0' }, // 0
			{ '1' }, // 1
			{ 'a', 'b', 'c', '2' }, // 2
			{ 'd', 'e', 'f', '3' }, // 3
			{ 'g', 'h', 'i', '4' }, // 4
			{ 'j', 'k', 'l', '5' }, // 5
			{ 'm', 'n', 'o', '6' }, // 6
			{ 'p', 'q', 'r', 's', '7' }, // 7
			{ 't', 'u', 'v', '8' }, // 8
			{ 'w', 'x', 'y', 'z', '9' } // 9
	};
	private static int currentTranslationString;
	/**
	 * Scale of the progress bar, set by onLoadingStart; drawSplash divides by it, so it must not
	 * be zero while the bar is drawn.
	 */
	private static int progressBarMax = 66;
	private static int progressCurrent;
	public static boolean sUserPaused = false;
	/**
	 * Item bottom computed by setupLayout, which resetItemBottom restores after setItemBottom has
	 * moved it.
	 */
	private static int sOldItemBottom = 0;
	private static boolean sShowUpDownArrows = true;

	private Menu() {
	}

	public static void start() {
		(new Thread(new GCanvas())).start();
	}

	/**
	 * Does nothing once GCanvas.isRunning is false, so repeated calls flush only once. The loading
	 * text shows first, then the stores are flushed and the music stopped before the running flag
	 * clears.
	 */
	public static void stop() {
		if (GCanvas.isRunning) {
			startLoading(97);
			flushRMS();
			stopMusic();
			GCanvas.isRunning = false;
		}
	}

	public static final void flushRMS() {
		RM.flushRMS();
	}

	/**
	 * Painting entry point. The loading screen replaces everything, including the
	 * Game.demoHandleDemoMode call made after every other frame.
	 */
	protected static final void onDraw(Graphics g) {
		if (showLoading) {
			drawLoading(g);
		} else {
			switch (mode) {
			case MODE_SPLASH:
				drawSplash(g);
				break;
			case MODE_MENU:
				drawMenu(g,currentMenu);
				break;
			case MODE_GAME:
				Game.onDraw(g);
				break;
			}
			Game.demoHandleDemoMode(g);
		}
	}

	/**
	 * One step of the startup machine per tick. As coded: 0 clears the splash, 1 loads stored
	 * options and scores, 2 waits while RM loads (onLoadingDone advances), 3 and 4 set up
	 * resources, menus and game, 5 waits on the first splash, 6 asks for a language, 7 jumps to 9,
	 * 9 moves on, 10 shows splash 1 for up to 2 s, 11 shows splash 2 for up to 10 s, 12 asks about
	 * sound, and 13 opens the main menu.
	 */
	private static final void handleSplash() {
		if (splashMode == 0) {
			currentSplash = -1;
			advanceSplashMode();
		} else if (splashMode == 1) {
			loadRMS();
			GL.handsonMoreGamesReadBuySetup();
			advanceSplashMode();
		} else if (splashMode == 2) {
			// Loading starts only while RM holds no resources; the step ends when the loading
			// callback onLoadingDone advances splashMode.
			if (RM.getNumResources() == 0) {
				RM.load();
			}
		} else if (splashMode == 3) {

			GCanvas.initResources();

			init();
			advanceSplashMode();
		} else if (splashMode == 4) {

			Game.init();
			advanceSplashMode();
		} else if (splashMode == 5) {
			// onLoadingStep starts splash 0 during loading; this step ends when that splash times
			// out or any key is pressed, and splashFinished does nothing while no splash is
			// showing.
			updateSplash(skipSplash());
		} else if (splashMode == 6) {
			// a language index of 6 means no language has been chosen yet
			if (options[OPT_LANGUAGE] == 6) {
				changeMenu(MENU_LANGUAGE, false);
			} else {
				advanceSplashMode();
			}
		} else if (splashMode == 12) {
			if (soundPresent) {
				prepareSoundSplash();
				// The start time drives the countdown: onInput ends the question after 9999 ms,
				// and MA_SOUND_ON or MA_SOUND_OFF end it sooner by advancing splashMode.
				soundSplashStart = GCanvas.getUptimeMillis();
				changeMenu(MENU_SOUNDSPLASH, false);
			} else {
				advanceSplashMode();
			}
		} else if (splashMode == 7) {
			// Two steps at once: splashMode jumps from 7 to 9, so step 8 is never reached from
			// here.
			advanceSplashMode();
			advanceSplashMode();
		} else if (splashMode == 8) {
			// nothing to do in this state
		} else if (splashMode == 9) {
			advanceSplashMode();
		} else if (splashMode == 10) {
			// The first tick of the step starts the splash; later ticks check its time limit or a
			// key, and splashFinished then resets currentSplash to -1 and advances.
			if (currentSplash >= 0) {
				updateSplash(skipSplash());
			} else {
				startSplash(1, 2000);
			}
		} else if (splashMode == 11) {
			if (currentSplash >= 0) {
				updateSplash(skipSplash());
			} else {
				startSplash(2, 10000);
			}
		} else if (splashMode == 13) {
			changeMenu(MENU_MAIN, false);
		}
	}

	private static final void advanceSplashMode() {
		GCanvas.resetKeys();
		splashMode++;
	}

	/**
	 * Fills variable text 4 with the on or off word and with GCanvas.getSecond of 10999 minus the
	 * elapsed milliseconds, so the shown countdown falls as soundSplashTime grows, from 10999 at
	 * the start to 1000 at the cutoff.
	 */
	private static final void prepareSoundSplash() {
		String sOnOff = RM.t(TS_OFF);
		if (options[OPT_SOUND] != SOUND_OFF) {
			sOnOff = RM.t(TS_ON);
		}
		RM.prepareVarText(4, sOnOff, String.valueOf(GCanvas
				.getSecond(10999 - soundSplashTime)));
	}

	/**
	 * Input handler for each tick. During startup it only advances the splash machine. Otherwise
	 * sound ticks first, and a soft key or an action taken by Game.menuProcessActions ends the
	 * tick before game or menu keys are read.
	 */
	protected static final void onInput() {
		if (showLoading) {
			return;
		}
		if (mode == MODE_SPLASH) {
			handleSplash();
		} else {
			if (sound != null) {
				sound.tick();
			}
			if (processSoftKeys() || Game.menuProcessActions())
				return;
			if (mode == MODE_GAME) {
				// A negative countdown means no menu is pending. A positive one counts ticks down
				// and opens delayedMenu when it reaches zero, and game input is ignored while it
				// runs.
				if (delayedMenuCountDown < 0) {
					Game.onInput();
				} else {
					if (--delayedMenuCountDown == 0) {
						changeMenu(delayedMenu, false);
					}
				}
			}
			// Not an else: if the game branch above has just opened the delayed menu, the menu
			// input below runs in the same tick.
			if (mode == MODE_MENU) {
				Game.menuOnInput();
				if (getMenuType(currentMenu) == MENUTYPE_ENTERNAME) {
					enterNameInput();
				} else {
					if (GCanvas.consumeUP()) {
						setSelection(currentMenu, selectedItem - 1, -1, false);
					}
					if (GCanvas.consumeDOWN()) {
						setSelection(currentMenu, selectedItem + 1, 1, false);
					}
					if (GCanvas.consumeFIRE()) {
						menuItemSelected();
					}

					if (currentMenu == MENU_SOUNDSPLASH) {
						// Time since the question appeared. At 9999 ms splashMode moves to 13 and
						// the startup machine opens the main menu; until then the countdown text
						// is refreshed and the menu rebuilt every tick.
						soundSplashTime = (int) (GCanvas.getUptimeMillis() - soundSplashStart);
						if (soundSplashTime >= 9999) {
							splashMode++;
							changeMode(MODE_SPLASH);
						} else {
							prepareSoundSplash();
							refreshMenu();
						}
					}

					// In the debug menu, left and right step through the strings one at a time.
					if (currentMenu == MENU_DEBUG) {
						if (GCanvas.consumeLEFT()) {
							performMenuAction(MA_TRANSLATION_STRING_VARIABLE,
									-1);
						}
						if (GCanvas.consumeRIGHT()) {
							performMenuAction(MA_TRANSLATION_STRING_VARIABLE,
									1);
						}
					}
				}
			}
		}
	}


	/**
	 * Name-entry keys. Bits 1 and 4 switch between the two fields. Then 32768 toggles letter case,
	 * 65536 writes an underscore and steps right, and 8 and 2 move the cursor, each of these
	 * ending the call. Digit keys then type by multi-tap.
	 */
	private static final void enterNameInput() {
		if (GCanvas.consumeKey(1)) {
			setSelection(currentMenu, selectedItem - 1, -1, false);
		}
		if (GCanvas.consumeKey(4)) {
			setSelection(currentMenu, selectedItem + 1, 1, false);
		}

		if (GCanvas.consumeKey(32768)) {
			performMenuAction(MA_ENTERNAME_LOCK);
			return;
		}

		if (GCanvas.consumeKey(65536)) {
			enterNameChar('_');
			enterNamePos(1);
			ttapReset();
			return;
		}

		if (GCanvas.consumeKey(8)) {
			enterNamePos(-1);
			return;
		}
		if (GCanvas.consumeKey(2)) {
			enterNamePos(1);
			return;
		}

		// digit keys 0..9 are consecutive key bits
		for (int i = 0; i <= 9; i++) {
			if (GCanvas.consumeKey(32 << i)) {
				// Keys with several characters keep the character open for 12 ticks so that
				// another press can cycle it. Keys 0 and 1 have one character, so their countdown
				// of 1 commits at the decrement below in the same call.
				ttapCountdown = (ttap[i].length > 1) ? 12 : 1;
				// Pressing the same key again cycles its row: key 7 in lowercase gives p, q, r, s,
				// 7 and then p again. A different key first commits any open character by moving
				// the cursor one place right.
				if (i == ttapKey && inputType != INPUTTYPE_NUMERIC) {
					ttapPos++;
					ttapPos %= ttap[i].length;
				} else {
					if (ttapChar != 0) {
						enterNamePos(1);
					}
					ttapKey = i;
					ttapPos = 0;
				}
				ttapChar = ttap[i][ttapPos];
				if (inputType == INPUTTYPE_UPPERCASE) {
					ttapChar = Character.toUpperCase(ttapChar);
				} else if (inputType == INPUTTYPE_NUMERIC) {
					// Numeric input always takes the last entry of the row, the digit itself,
					// whatever ttapPos holds.
					ttapChar = ttap[i][ttap[i].length - 1];
				}
				enterNameChar(ttapChar);
			}
		}

		// When an open character's countdown runs out, the cursor moves past it. An idle countdown
		// of -1 only goes further negative and never reaches zero here.
		if (--ttapCountdown == 0) {
			enterNamePos(1);
			ttapReset();
		}

		// Only the menu's left soft key is offered during name entry; the right one is cleared on
		// each tick.
		byte lsk = menus[currentMenu][MENU_SOFTKEY_LEFT];
		int rsk = -1;
		GCanvas.setSoftButton(lsk, rsk);
	}
	
	/**
	 * The separator bottom follows the item bottom, so the down arrow that drawMenu places under
	 * the separator moves with the item area.
	 */
	public static final void setItemBottom(int newItemBottom)
	{
		MENU_ITEM_BOTTOM = newItemBottom;
		MENU_SEPERATOR_BOTTOM =MENU_ITEM_BOTTOM ;
	}
	
	public static final void resetItemBottom()
	{
		MENU_ITEM_BOTTOM = sOldItemBottom;
		MENU_SEPERATOR_BOTTOM =MENU_ITEM_BOTTOM ;
	}

	/**
	 * Draws the label, then a box one line high below it, and the value shifted left by scrollX
	 * inside a clip, so text beyond the box edge is cut off.
	 */
	private static final void drawEnterNameItem(Graphics g, Font font,
			String sTitle, String sValue, int scrollX, int x, int y, int w, int h) {
		int iLabelColor = 0xff5a1808;
		drawMenuItem(g, font, iLabelColor, sTitle, x, y, Graphics.LEFT | Graphics.TOP);
		y += h;

        g.setColor( 0xff5a1808 );
		g.drawRect(x,y,w ,h);
		
		GCanvas.pushClip(g);
		GCanvas.clipRect(g, x, y, w, h);
		
        g.setColor( 0xff5a1808 );
		g.drawString(sValue,x + 2 - scrollX, y + 1,Graphics.LEFT | Graphics.TOP);

		GCanvas.popClip(g);

	}

	/**
	 * Places the name field around the vertical middle of the item area. The cursor x is the
	 * summed width of the characters before enterNamePos plus the margin. When cursor plus current
	 * character passes WHOLEW, the field scrolls by the excess: with WHOLEW 167 and the cursor at
	 * 160 over a character 10 wide, scrollX is 3 and the cursor is drawn at 157.
	 */
	private static final void drawEntername(Graphics g, int itemTop,
			StringBuffer sb, int menu, int maxLen) {
		int w = GCanvas.FONT_MEDIUM_HEIGHT + 2;
		final Font FONT = GCanvas.FONT_MEDIUM;
		g.setFont(FONT);

		final int X = 4;
		int y = getMenuItemTop() + (((MENU_ITEM_BOTTOM - getMenuItemTop()) >> 1) - w);
		final int WHOLEW = MENU_TEXT_WIDTH - 1;
		String s = sb.toString().trim();

		char ch = sb.charAt(enterNamePos);

		int offsetx = 0;
		for (int i = 0; i < enterNamePos; i++) {
			offsetx += RM.getCharWidth(sb.charAt(i), FONT);
		}

		int scrollX = 0;
		offsetx += X + 1;
		int iCurrentCharWidth;

		// An open multi-tap character (countdown not negative) sizes the cursor by ttapChar;
		// otherwise the buffer character under the cursor does.
		if (ttapCountdown < 0) {
			iCurrentCharWidth = RM.getCharWidth(sb.charAt(enterNamePos), FONT);
		} else {
			iCurrentCharWidth = RM.getCharWidth(ttapChar, FONT);
		}
		if (offsetx + iCurrentCharWidth > WHOLEW) {
			scrollX = offsetx + iCurrentCharWidth - WHOLEW;
		}
		offsetx -= scrollX;

		y += w;
		// blinking cursor
		if ((GCanvas.getGlobalFrameCount() & 7) != 0) {

            g.setColor( 0xff00ff00 );

			// A blank under the cursor shows as a thin line; any other character shows as a filled
			// box.
			if (ch == ' ') {
				g.drawLine(offsetx, y + 2, offsetx, y + w - 2);
			} else {
				g.fillRect(offsetx, y + 2, iCurrentCharWidth + 1, w - 4);
			}
		}
		
		
		 drawEnterNameItem(g, FONT, RM.t(getMenuItemCaption(menu, 0)),s, scrollX, X , y - w, WHOLEW, w);
		
		int iLabelColor = 0xff5a1808;

			// Bottom row: the letter-case text right-aligned, and at the left the used and maximum
			// length, counted on the trimmed value.
			drawMenuItem(g, FONT, iLabelColor, RM
					.t(TS_VAR_IMPROMPTU), GCanvas.width - X , MENU_ITEM_BOTTOM  - w, Graphics.RIGHT | Graphics.TOP);

			drawMenuItem(g, FONT, iLabelColor, String.valueOf(s.length()) + "/"
					+ String.valueOf(maxLen), X, MENU_ITEM_BOTTOM - w, Graphics.LEFT | Graphics.TOP);
		
	}

	/**
	 * Called with the number of loading steps; later progress values are scaled against it.
	 */
	protected static final void onLoadingStart(int arraySize) {
		progressBarMax = arraySize;
		GCanvas.redraw();
	}


	/**
	 * Once loading passes resource 1, the image of splash 0, that splash starts showing while the
	 * load goes on. The canvas repaints only when progress is a multiple of 32.
	 */
	public static final void onLoadingStep(int progress) {
		progressCurrent = progress;

		if (RM.getCurrentLoading() > getSplashID(0) && currentSplash < 0) {
			startSplash(0, 2000);
		}

		if ((progress & 31) == 0) {
			GCanvas.redraw();
		}

		GCanvas.idleTick();
	}

	protected static final void onLoadingDone() {
		advanceSplashMode();
	}

	/**
	 * Called on interruption. Keys and music stop on every call, but the rest runs only once until
	 * changeMode into the game clears paused. During startup or the sound question only
	 * pausedOnSplash is set; otherwise userPause is called, which acts only in game mode.
	 */
	protected static final void doPause() {
		GCanvas.resetKeys();
		stopMusic();

		if (!paused) {
			paused = true;

			if (mode == MODE_SPLASH
					|| (mode == MODE_MENU && currentMenu == MENU_SOUNDSPLASH)) {
				pausedOnSplash = true;
			} else {
				if (mode == MODE_GAME
						|| getMenuType(currentMenu) != MENUTYPE_PAUSE) {
					userPause(true);
				}
			}
		}
	}

	/**
	 * Leaves the game for a menu: a pending delayed menu opens at once and its countdown is
	 * cancelled, otherwise the pause menu opens. Outside game mode nothing happens.
	 */
	public static final void userPause(boolean usePauseMenu) {
		if (mode == MODE_GAME) {
			sUserPaused = true;
			if (delayedMenuCountDown > 0) {
				delayedMenuCountDown = -1;
				changeMenu(delayedMenu, false);
			} else {
				changeMenu(MENU_PAUSE, false);
			}
		}
	}


	private static final void ttapReset() {
		ttapCountdown = -1;
		ttapChar = 0;
		ttapPos = -1;
		ttapKey = 0;
	}

	/**
	 * The selected row picks the buffer: row 0 edits the name, any other row edits the second
	 * field.
	 */
	private static final StringBuffer getEnterNameBuffer() {
		return selectedItem == 0 ? connectedUserName : connectedPhoneNumber;
	}

	/**
	 * Deletes the character under the cursor by shifting the rest left and blanking the last cell.
	 * A cursor on a blank past the start first steps back, so the last real character is the one
	 * removed: 'AB   ' with the cursor at 2 becomes 'A    ', and the cursor ends at 1.
	 */
	private static final void enterNameBack() {
		StringBuffer sb = getEnterNameBuffer();
		boolean mustSkip = (sb.charAt(enterNamePos) == ' ' && enterNamePos > 0);

		// Any open multi-tap character is ended before deleting.
		if (ttapCountdown >= 0) {
			if (enterNamePos == enterNameMax) {
				enterNamePos(1);
			}
			ttapReset();
		}

		int max = sb.length() - 1;
		if (mustSkip) {
			enterNamePos(-1);
		}

		for (int i = enterNamePos; i < max; i++) {
			sb.setCharAt(i, sb.charAt(i + 1));
		}
		sb.setCharAt(max, ' ');
		enterNamePos(-1);

		if (mustSkip) {
			enterNamePos(1);
		}
	}

	/**
	 * Moves the cursor by offset, clamped between 0 and the first blank (or the last cell of a
	 * full buffer), so it cannot go into the blank tail beyond.
	 */
	private static final void enterNamePos(int offset) {
		StringBuffer sb = getEnterNameBuffer();
		enterNameMax = getMaxPos(sb);
		enterNamePos = Math.max(0, Math.min(enterNamePos + offset, enterNameMax));
	}

	/**
	 * Index of the first blank, or the last index when there is none: 'AB   ' gives 2 and 'ABCDE'
	 * gives 4. The cursor may sit on that first blank to type the next character.
	 */
	private static final int getMaxPos(StringBuffer sb) {
		int maxPos = 0;
		int max = sb.length();
		for (int i = 0; i < max; i++) {
			if (sb.charAt(i) == ' ') {
				break;
			}
			maxPos++;
		}
		return (maxPos < max) ? maxPos : max - 1;
	}

	/**
	 * Overwrites the cell under the cursor without moving it; the multi-tap timer or a later key
	 * advances the cursor.
	 */
	private static final void enterNameChar(char ch) {
		StringBuffer sb = getEnterNameBuffer();
		sb.setCharAt(enterNamePos, ch);
		enterNameMax = getMaxPos(sb);
	}

	protected static final int getMenuType(int menuIndex) {
		return menus[menuIndex][1];
	}

	/**
	 * Column 0 holds the caption string id as an unsigned byte, so ids 0 to 254 fit, and the byte
	 * -1 stays -1, meaning no caption. getMenuItemCaption reads item rows the same way.
	 */
	public static final int getMenuCaption(int menuIndex) {
		byte caption = menus[menuIndex][0];
		return (caption != -1) ? caption & 0xFF : -1;
	}

	/**
	 * Runs the action of the selected row. Text screens have a single action in the menu's own row
	 * 0, whatever line is selected. A negative selection goes back to the previous menu.
	 */
	private static final void menuItemSelected() {
		if (selectedItem >= 0) {
			int item = getMenuType(currentMenu) == MENUTYPE_TEXT
					|| currentMenu == MENU_SCROLLTEXT ? 0 : selectedItem;
			byte[] menuItem = (menuItems[currentMenu][item]);
			performMenuAction(menuItem[2] & 0xFF, menuItem[3] & 0xFF);
		} else {
			performMenuAction(MA_PREVIOUS_MENU);
		}
	}

	/**
	 * Only OPT_SOUND is toggled here, between 0 and SOUND_ON, but the volume is pushed for any
	 * optionID. After a sound toggle, options opened from the pause menu play a short sound; any
	 * other case plays the title music.
	 */
	private static final void menuVolumeChanged(int itemValue, int caption,
			int optionID) {
		int optionValueBefore = options[optionID];

		boolean fromMute = (optionID == OPT_SOUND);

		if (optionID == OPT_SOUND) {
			options[optionID] = (optionValueBefore == 0) ? SOUND_ON : SOUND_OFF;
		}

		sound.setVolume(options[OPT_SOUND], options[OPT_SOUND]);
		if (fromMute) {
			if (currentMenu == MENU_OPTIONS
					&& menuCaller[MENU_OPTIONS] == MENU_PAUSE) {
				playSound(SND_MENU_CHANGE);
			} else {
				playMusic(false);
			}
		}
		refreshMenu();
	}

	/**
	 * Fills variable text 2 with the on or off word shown in the options menu.
	 */
	private static final void prepareVolumeText() {
		String sOnOff;
		if (options[OPT_SOUND] == SOUND_OFF) {
			sOnOff = RM.t(TS_OFF);
		} else {
			sOnOff = RM.t(TS_ON);
		}

		RM.prepareVarText(2, sOnOff);
	}

	public static final void performMenuAction(int menuAction) {
		performMenuAction(menuAction, -1);
	}



	/**
	 * Action dispatcher for menu rows, soft keys and Game. target is the row's column 3 or the
	 * soft-key argument, and names a menu, an option index, a language or a step, depending on the
	 * action. Codes that neither the switch nor the default chain handle go to
	 * Game.performMenuAction.
	 */
	public static final void performMenuAction(int menuAction, int target) {
		switch (menuAction) {
		case MA_NONE:
			break;
		case MA_MENU_ACTION_SELECTED:
			menuItemSelected();
			break;
		case MA_PLAY_FROM_INTRO:
			performMenuAction(MA_PREVIOUS_MENU);
			break;
		// Goes to the recorded caller. MENU_UNDEFINED, which messages get from a follow-up of 254
		// (the byte -2), returns to the game instead.
		case MA_PREVIOUS_MENU:
			if (menuCaller[currentMenu] != MENU_UNDEFINED) {
				changeMenu(menuCaller[currentMenu], false);
			} else {
				performMenuAction(MA_RETURN_TO_GAME);
			}
			break;
		case MA_RETURN_TO_GAME:
			sUserPaused = false;
			changeMode(MODE_GAME);
			Game.tutorialUpdate();
			break;
		case MA_PREPARE_AND_GOTO_MENU:
			changeMenu(target, true);
			break;
		case MA_GOTO_MENU:
			changeMenu(target, false);
			break;
		// Soft buttons are cleared before Game.initGame starts a fresh game; changeMode then hides
		// them for play.
		case MA_NEW_GAME:
			GCanvas.setSoftButton(-1, -1);
			Game.initGame(true);
			changeMode(MODE_GAME);
			Game.tutorialUpdate();
			break;
		case MA_NEW_GAME_KEEP_POINTS:
			Game.restart(true);
			changeMode(MODE_GAME);
			break;
		case MA_PAUSE_FROM_INTRO:
			performMenuAction(MA_GOTO_MENU, MENU_MAIN);
			sUserPaused = false;
			break;
		case MA_EXIT:
			stop();
			break;
		// Shows loading text 98, wipes every record store, resets options to defaults while
		// keeping the language, clears the community score, rebuilds the score table from the
		// store and goes back.
		case MA_RESTORE_DEFAULTS:
			startLoading(98);
			RM.deleteAllRecordStores();
			setInitialOptions(false);
			localCommunityHighscore = 0;
			loadHighscore();
			stopLoadingRefresh();
			performMenuAction(MA_PREVIOUS_MENU);
			break;
		// Flips option target between 0 and 1; any nonzero value becomes 0.
		case MA_TOGGLE_OPTION:
			options[target] = options[target] == 0 ? 1 : 0;
			refreshMenu();
			break;
		case MA_GOTO_DEBUG:
			openDebugMenu(MENU_DEBUG);
			break;
		// Steps the debug string index by target and wraps at both ends: with 200 strings, -1 from
		// index 0 gives 199 and +1 from 199 gives 0. The raw string chosen is copied into
		// TS_VAR_DYN for display.
		case MA_TRANSLATION_STRING_VARIABLE:
			currentTranslationString += target;
			if (currentTranslationString < 0) {
				currentTranslationString = RM.getNumStrings() - 1;
			}

			if (currentTranslationString >= RM.getNumStrings()) {
				currentTranslationString = 0;
			}

			RM.setString(TS_VAR_DYN, RM.getRawString(currentTranslationString));
			updateTranslationStringCounter();
			refreshMenu();
			break;
		default:
			// Sets and stores the language. During startup (splashMode below 13) it advances the
			// startup machine and runs onInput at once, so the next step begins in the same tick;
			// later it returns to the calling menu.
			if (menuAction == MA_SET_LANGUAGE) {

				RM.setLocale(target);
				startLoading(96);
				options[OPT_LANGUAGE] = RM.languageIndex;
				saveOptions();
				onLanguageChanged();

				stopLoadingRefresh();
				if (splashMode >= 13) {
					performMenuAction(MA_PREVIOUS_MENU);
				} else {
					splashMode++;
					changeMode(MODE_SPLASH);
					onInput();
				}
			} else if (menuAction == MA_ENTERNAME_LOCK) {
				if (selectedItem == 0) {
					if (inputTypeName == INPUTTYPE_UPPERCASE) {
						inputTypeName = INPUTTYPE_LOWERCASE;
					} else {
						inputTypeName = INPUTTYPE_UPPERCASE;
					}
					RM.setString(TS_VAR_IMPROMPTU, RM
							.t(TS_MENU_ENTERNAME_INPUTTYPE + inputTypeName));
					inputType = inputTypeName;
					ttapReset();
				}
			} else if (menuAction == MA_ENTERNAME_SAVE) {
				tmpConnectedUserName = connectedUserName.toString();

				createInputBuffer(tmpConnectedUserName, OPT_PLAYER_NAME,
						OPT_PLAYER_NAME_LENGTH);
				saveOptions();
				addLocalHighscoreCandidate();
				changeMenu(MENU_MAIN, false);
			} else if (menuAction == MA_ENTERNAME_DELETE) {
				enterNameBack();
			} else if (menuAction == MA_VOLUME) {
				menuVolumeChanged(1, getMenuItemCaption(currentMenu, selectedItem),
						target);
			} else if (menuAction == MA_SOUND_ON) {
				if (options[OPT_SOUND] == SOUND_OFF) {
					options[OPT_SOUND] = SOUND_ON;
				}
				// An answer ends the startup sequence, as the countdown running out does.
				splashMode++;
				changeMenu(MENU_MAIN, false);
				saveOptions();
			} else if (menuAction == MA_SOUND_OFF) {
				options[OPT_SOUND] = SOUND_OFF;
				splashMode++;
				changeMenu(MENU_MAIN, false);
				saveOptions();
			} else if (menuAction == MA_SHELLOUT_IPLAY) {
				shellOutIplay();
			} else if (menuAction == MA_SHELLOUT_SPRINT) {
				shellOutSprint();
			} else {

				Game.performMenuAction(menuAction, target);
			}
			break;
		}
	}

	/**
	 * Sets up the debug menu for where it was opened from. Its right soft key becomes entry 7 in
	 * game and 1 otherwise, and its last row, if that row is the close row, gets the matching
	 * action. Selection is kept, so the caller is recorded.
	 */
	private static final void openDebugMenu(int menu) {
		int target = mode == MODE_GAME ? 7 : 1;
		menus[menu][MENU_SOFTKEY_RIGHT] = (byte) target;
		target = mode == MODE_GAME ? MA_RETURN_TO_GAME : MA_PREVIOUS_MENU;
		int itemToChangeActionOf = getMenuItemCount(menu) - 1;
		int caption = getMenuItemCaption(menu, itemToChangeActionOf);

		// the close item must be the last item of this menu
		if (caption == TS_MENU_CLOSE) {
			menuItems[menu][itemToChangeActionOf][2] = (byte) target;
		}

		changeMenu(menu, true);
	}

	/**
	 * Hands exitURL to the platform and stops the app when the request returns; any exception is
	 * dropped and the app keeps running.
	 */
	private static final void shellOutIplay() {
		try {
			MIDP20Proxy.platformRequest(BEEzzz2D.instance, exitURL);
			stop();
		} catch (Exception e) {
		}
	}

	private static final void shellOutSprint() {
	}

	/**
	 * Rebuilds the current menu in place, as after an option changes its text or conditions. It
	 * then restores the earlier selection for text screens, or when that row still exists and is
	 * enabled. Nothing happens outside menu mode.
	 */
	public static final void refreshMenu() {
		if (mode == MODE_MENU) {
			int saveSelectedItem = selectedItem;
			changeMenu(currentMenu, false);
			boolean setSelected = true;
			int type = getMenuType(currentMenu);
			if (type == MENUTYPE_TEXT || type == MENUTYPE_HIGHSCORE_ENTRY) {
				setSelected = true;
			} else if (saveSelectedItem >= menuItems[currentMenu].length
					|| menuItems[currentMenu][saveSelectedItem][4] == 0) {
				setSelected = false;
			}
			if (setSelected) {
				setSelection(currentMenu, saveSelectedItem, 0, false);
			}
		}
	}

	/**
	 * Maps splash index 0, 1 and 2 to resource ids 1, 2 and 3; any other index gives -1.
	 */
	private static final int getSplashID(int splash) {
		switch (splash) {

		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		}
		return -1;// no splash defined
	}

	/**
	 * The background is white before step 11 and the menu colour after. The progress bar shows in
	 * steps 2 to 5, sized in 1/1024 fractions of the screen and made even: on a screen 240 pixels
	 * wide the frame is 190 wide at x 23, and the bar is 186.
	 */
	private static final void drawSplash(Graphics g) {
		g.setColor(splashMode < 11 ? 0xffffffff : 0xff85002f);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);
		if (currentSplash >= 0 && currentSplash <= 2) {

			int id = getSplashID(currentSplash);
			if (RM.isLoaded(id)) {
				GCanvas.drawImage(id, GCanvas.width >> 1, GCanvas.height >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Steps 10 and 11 show the loading text over the splash instead of the bar.
		boolean showSoundLoadingText = (splashMode == 10 || splashMode == 11)
				&& !showLoading;

		if (splashMode >= 2 && splashMode <= 5 && !showSoundLoadingText) {

			int x, y, w, h, pbx, pby, pbw, pbh;
			x = y = w = h = pbx = pby = pbw = pbh = 0;

			w = (GCanvas.width * 819) >> 10;
			h = (GCanvas.height * 16) >> 10;
			x = (GCanvas.width * 102) >> 10;
			y = (GCanvas.height * 1000) >> 10;
			pbw = (GCanvas.width * 798) >> 10;
			pbh = (GCanvas.height * 20) >> 10;
			w = ((w & 1) != 0) ? (w - 1) : w;
			h = ((h & 1) != 0) ? (h - 1) : h;
			pbw = ((pbw & 1) != 0) ? (pbw - 1) : pbw;
			pbh = ((pbh & 1) != 0) ? (pbh - 1) : pbh;

			// Keeps at least a 1-pixel frame on each side, and on tiny screens a minimum height of
			// 4 with a bar 2 high.
			if (w - pbw < 2) {
				pbw = w - 2;
			}
			if (h - pbh < 2) {
				pbh = h - 2;
			}
			if (h < 4) {
				h = 4;
				pbh = 2;
			}
			pbx = x + ((w - pbw) >> 1);
			pby = y + ((h - pbh) >> 1);
			// Fill width in fixed point: with pbw 186, progressBarMax 66 and progress 33,
			// 190464/66 gives 2885, times 33 shifted right by 10 gives 92 pixels, about half.
			int width = (((pbw << 10) / progressBarMax) * progressCurrent) >> 10;
			g.setColor(0xffc0c0c0);
			g.fillRect(x, y, w, h);
			g.setColor(0xfff2d004);
			g.fillRect(pbx, pby, width, pbh);
		} else if (showSoundLoadingText) {
			int y = GCanvas.getHeight() - GCanvas.FONT_SMALL.getHeight() - 5;

			y += 2;

			g.setFont(GCanvas.FONT_SMALL);
			drawSplashMessage(g, RM.t(TS_SOUNDS_LOADING), GCanvas.getWidth() >> 1, y,
					Graphics.HCENTER | Graphics.TOP);
		}

		currentSplashFrame++;
	}

	private static void drawSplashMessage(Graphics g, String s, int x, int y,
			int anchor) {
		GL.gfxDrawStringOutlined(g, s, x, y, anchor, 0xfffe9b26, 0);
	}

	private static final boolean skipSplash() {
		return GCanvas.consumeAnyKey();
	}

	/**
	 * Starts splash index splash with a time limit in ms. The previous splash image is released
	 * and the new one loaded before the repaint.
	 */
	private static final void startSplash(int splash, int maxTime) {
		splashStartTime = GCanvas.getUptimeMillis();
		Menu.splashMaxTime = maxTime;
		currentSplash = splash;
		int id = getSplashID(currentSplash - 1);
		if (id >= 0) {
			RM.forget(id);
		}
		RM.load(getSplashID(currentSplash));
		GCanvas.redraw();
	}

	/**
	 * A key ends the splash at once; otherwise it ends once more than splashMaxTime ms have passed
	 * since startSplash.
	 */
	private static final void updateSplash(boolean skip) {
		if (skip) {
			splashFinished();
		} else {
			currentSplashTime = (int) (GCanvas.getUptimeMillis() - splashStartTime);
			if (currentSplashTime > splashMaxTime) {
				splashFinished();
			}
		}
	}

	private static void splashFinished() {
		if (currentSplash >= 0) {
			advanceSplashMode();
			int id = getSplashID(currentSplash);
			if (id >= 0) {
				RM.forget(id);
			}
			currentSplash = -1;
		}
	}

	/**
	 * Fills defaults: sound and vibration from the JAD flags, options 4 to 26 cleared, then Game's
	 * own defaults. languageAvailable is true when no usable stored options exist, and sets the
	 * language to 6; otherwise the volume is reapplied. An existing array is reused, so this code
	 * leaves option 3 and options 27 onward as they were on a restore.
	 */
	private static final void setInitialOptions(boolean languageAvailable) {
		if (options == null) {
			options = new int[NUM_OPTIONS];
		}

		if (languageAvailable) {
			options[OPT_LANGUAGE] = 6;
		}

		options[OPT_SOUND] = soundDefault ? SOUND_ON : SOUND_OFF;
		options[OPT_VIBRATE] = vibraDefault ? RADIO_YES : RADIO_NO;


		for (int i = 4; i < 27; i++) {
			options[i] = 0;
		}

		Game.setOptionDefaults();

		if (!languageAvailable) {
			updateVolume();
		}
	}

	public static final int getOption(int index) {
		return options[index];
	}

	/**
	 * Writes only when the value differs. It does not save, so a later saveOptions is needed for
	 * the change to persist.
	 */
	public static final void setOption(int index, int value) {
		if (value != options[index]) {

			options[index] = value;
		}
	}

	/**
	 * Builds a buffer of exactly max cells: the input followed by blanks, with longer input cut
	 * off. A storeBase above 0 also copies each cell's char code into options starting at
	 * storeBase. Example: 'AB' with max 5 gives 'AB   '.
	 */
	private static final StringBuffer createInputBuffer(String in, int storeBase, int max) {
		StringBuffer sb = new StringBuffer(max);
		sb.insert(0, in);
		sb.setLength(max);
		for (int i = in.length(); i < max; i++) {
			sb.setCharAt(i, ' ');
		}
		if (storeBase > 0) {
			int end = storeBase + max;
			for (int i = storeBase; i < end; i++) {
				options[i] = sb.charAt(i - storeBase);
			}
		}
		return sb;
	}

	/**
	 * Opens two stores named after the MIDlet name plus _opt and _his. Missing options, or options
	 * of the wrong size, are replaced by defaults; a size mismatch also deletes the old store and
	 * marks it dirty. The language is then the forced JAD language if one is set, else the stored
	 * index, with the unset value 6 mapped to 0.
	 */
	private static final void loadRMS() {
		String storeNames[] = { midletInfo[0] + "_opt",
				midletInfo[0] + "_his" };
		RM.initRMS(storeNames);


		options = RM.getRMSInts(RM_BASE_OPTIONS);
		if (options == null || RM.getRMSError() == RM_ST_NOT_EXISTENT) {
			setInitialOptions(true);
		} else {
			if (options.length != NUM_OPTIONS) {
					RM.deleteRecordStore(RM_BASE_OPTIONS);
					options = null;
					setInitialOptions(true);
					RM.setStoreDirty(RM_BASE_OPTIONS);
				
			}
		}

		loadHighscore();

		int languageIndex = options[OPT_LANGUAGE];
		if (forcedLang != null) {
			RM.setLocale(forcedLang);
			options[OPT_LANGUAGE] = RM.languageIndex;
		} else {
			if (languageIndex == 6) {
				languageIndex = 0;
			}
			RM.setLocale(languageIndex);
		}
	}

	/**
	 * Starts from a fresh zeroed table of highscoreEntriesMax ints and reads as many as the stored
	 * bytes hold; a short or unreadable record leaves the rest at 0. The finally block closes the
	 * stream.
	 */
	private static final void loadHighscore() {
		localHighscoreScoreTable = new int[1][highscoreEntriesMax];


		DataInputStream dis = null;
		byte[] rms = RM.getRMS(RM_BASE_HIGHSCORE, false);

		if (RM.getRMSError() != RM_ST_NOT_EXISTENT) {
			dis = RM.getDataInput(rms);

			try {

				for (int t = 0; t < 1; t++) {
					for (int i = 0; i < highscoreEntriesMax; i++) {
						localHighscoreScoreTable[t][i] = dis.readInt();

					}
				}
			} catch (Exception e) {
			} finally {
				RM.closeStream(dis);
			}
		}
	}
	
	public static final int getCurrentMenu() {
		return currentMenu;
	}

	/**
	 * Lays out the menu from the bottom up. The scroll-text area ends at the top of the soft-key
	 * area, or above image 25 if that is higher, and has zero height. The item area ends one
	 * separator height (arrow sprite plus 3) above it, and text width leaves 4 pixels on each
	 * side.
	 */
	private static final void setupLayout() {
		MENU_SEPERATOR_HEIGHT = GCanvas.getSpriteHeight(SPR_MENU_ARROW) + 3;
		MENU_SEPERATOR_TOP = 2;
		MENU_SCROLLTEXT_BOTTOM = GCanvas.getSoftKeyAreaTop();
		MENU_SCROLLTEXT_BOTTOM = Math.min(MENU_SCROLLTEXT_BOTTOM,
				GCanvas.height - RM.getHeight(25) - 2 - 1);
		MENU_SCROLLTEXT_TOP = MENU_SCROLLTEXT_BOTTOM;
		MENU_ITEM_BOTTOM = MENU_SCROLLTEXT_TOP - MENU_SEPERATOR_HEIGHT;
		MENU_SEPERATOR_BOTTOM = MENU_ITEM_BOTTOM;
		sOldItemBottom = MENU_ITEM_BOTTOM;
		MENU_TEXT_WIDTH = GCanvas.width - 8;
	}

	/**
	 * Runs once in startup step 3, after resources have loaded. Caller and selection arrays are
	 * sized from menus, and the main menu's caller is set to 16.
	 */
	private static final void init() {
		setupLayout();
		menuCaller = new byte[menus.length];
		setMenuCaller(MENU_MAIN, 16);
		menuSelection = new byte[menus.length];
		// Room for the widths of up to 24 rows; updateMenuItemsWidths writes one entry per row of
		// the menu being opened.
		menuItemWidths = new int[24];
		// A forced language removes the options row captioned 57; no sound removes the options
		// rows captioned 1 and 2; no exit URL removes the main-menu row captioned 12.
		if (forcedLang != null) {
			stripMenuItem(MENU_OPTIONS, 57);
		}
		if (!soundPresent) {
			stripMenuItem(MENU_OPTIONS, 1);
			stripMenuItem(MENU_OPTIONS, 2);
		}
		if (exitURL == null) {
			stripMenuItem(MENU_MAIN, 12);
		}
		onLanguageChanged();

		// menu 23 gets ten copies of its first item
		int menu = 23;
		int count = 10;
		byte[] sample = menuItems[menu][0];
		byte[][] newMenuItems = new byte[count][6];
		for (int i = 0; i < count; i++) {
			System.arraycopy(sample, 0, newMenuItems[i], 0, 6);
		}
		menuItems[menu] = newMenuItems;
		// The name entry fields start blank; the cursor of either field is drawn in the name.
		connectedUserName = createInputBuffer("", 0, OPT_PLAYER_NAME_LENGTH);
		connectedPhoneNumber = createInputBuffer("", 0, OPT_PLAYER_NAME_LENGTH);
		initSound();
	}

	/**
	 * Refills the text that depends on language: variable text 0 with the MIDlet name and version,
	 * text 15 with strings 126 and 127 in soft-key order. It then rereads exitURL and lets Game
	 * update.
	 */
	private static final void onLanguageChanged() {
		RM.prepareVarText(0, midletInfo[0], midletInfo[2]);
		boolean swapSoftKeys = GCanvas.swapSoftKeys;
		String first = swapSoftKeys ? RM.t(126) : RM.t(127);
		String second = swapSoftKeys ? RM.t(127) : RM.t(126);
		RM.prepareVarText(15, new String[] { first, second });
		exitURL = Game.readMoreGamesUrl();
		Game.onLanguageChanged();
	}

	/**
	 * Removes the first row whose caption matches by building a shorter array; if the caption is
	 * not found, the menu stays as it is. The remaining row arrays are shared, not copied.
	 */
	private static final void stripMenuItem(int menu, int caption) {
		byte[][] menuItemlist = menuItems[menu];
		int numItems = menuItemlist.length;
		int found = -1;
		for (int i = 0; i < numItems; i++) {
			if (getMenuItemCaption(menuItemlist[i]) == caption) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			byte[][] newMenuItems = new byte[numItems - 1][];
			int n = 0;
			for (int i = 0; i < numItems; i++) {
				if (i != found) {
					newMenuItems[n++] = menuItemlist[i];
				}
			}
			menuItems[menu] = newMenuItems;
		}
	}

	private static final void initSound() {
		sound = new Sound();
		Game.prepareSounds(sound);
	}

	/**
	 * Starts the title music without checking the sound option, unlike playSound, and records that
	 * it is playing, so changeMenu does not start it again.
	 */
	public static final void playMusic(boolean loop) {
		playSound(SND_TITLE_MUSIC, true, loop);
		titleMusicStarted = true;
	}

	public static final void playSound(int id) {
		if (getOption(OPT_SOUND) != SOUND_OFF) {
			playSound(id, false, false);
		}
	}

	/**
	 * Reapplies the volume before every play; a negative id only does that.
	 */
	private static final void playSound(int id, boolean music, boolean loop) {
		if (sound != null) {
			updateVolume();
			if (id >= 0) {
				sound.play(id, music, loop);
			}
		}
	}

	/**
	 * Errors while stopping are ignored, so pausing and exiting carry on.
	 */
	public static final void stopMusic() {
		try {
			if (sound != null) {
				sound.stop();
			}
		} catch (Exception e) {
		}
		titleMusicStarted = false;
	}

	private static final void updateVolume() {
		if (sound != null) {
			sound.setVolume(options[OPT_SOUND], options[OPT_SOUND]);
		}
	}


	/**
	 * An icons row holds an index into iconBases and a frame; the sprite is
	 * iconBases[icons[icon][0]], drawn with frame icons[icon][1].
	 */
	private static final int getSpriteFromIcon(int icon) {
		return iconBases[icons[icon][0]];
	}


	private static final void drawIcon(Graphics g, int icon, int x, int y) {
		GCanvas.drawSprite(iconBases[icons[icon][0]], x, y, icons[icon][1]);
	}

	/**
	 * Row height: the icon sprite height, raised to the font height when the row also has a
	 * caption; a row without an icon is one medium-font line.
	 */
	private static final int getMenuItemHeight(byte[] menuItem) {
		int menuItemCaption = getMenuItemCaption(menuItem);
		int itemHeight = 0;
		int iconID = menuItem[1];

		if (iconID >= 0) {
			itemHeight = GCanvas.getSpriteHeight(getSpriteFromIcon(iconID));
			if (menuItemCaption != -1) {
				itemHeight = Math.max(GCanvas.FONT_MEDIUM_HEIGHT, itemHeight);
			}
		} else {
			itemHeight = GCanvas.FONT_MEDIUM_HEIGHT;
		}
		return itemHeight;
	}

	/**
	 * Text-type menus show the wrapped lines built by prepareScrollText instead of their own rows.
	 */
	private final static byte[][] getMenuItems(int currentMenu) {
		return getMenuType(currentMenu) != MENUTYPE_TEXT ? menuItems[currentMenu]
				: textScreenItems;
	}

	/**
	 * Total content height, taking every row as high as row 0. NOBACK menus count only enabled
	 * rows, the scroll-text menu adds 5 lines to its text, and other menus count every row. A menu
	 * without rows still reserves one line.
	 */
	private static final int getMenuHeight(int menu) {
		byte[][] menuItemlist = getMenuItems(menu);

		if (menuItemlist == null || menuItemlist.length == 0) {
			return GCanvas.FONT_MEDIUM_HEIGHT;
		}

		if (getMenuType(menu) == MENUTYPE_NOBACK) {
			int numItems = menuItemlist.length;
			int ret = 0;
			int itemHeight = getMenuItemHeight(menuItemlist[0]);

			for (int i = 0; i < numItems; i++) {
				if (menuItemlist[i][4] != 0) {
					ret += itemHeight;
				}
			}
			return ret;
		}

		if (menu == MENU_SCROLLTEXT) {

			return getMenuItemHeight(menuItemlist[0])
					* (5 + textScreenItems.length);
		}
		return getMenuItemHeight(menuItemlist[0]) * menuItemlist.length;

	}

	/**
	 * Items start one separator height below the separator top, which sits below the caption image
	 * when there is one.
	 */
	private static final int getMenuItemTop() {
		return getMenuSeperatorTop() + MENU_SEPERATOR_HEIGHT;
	}

	/**
	 * Separator top: the fixed margin plus the caption offset, plus the caption image height and 4
	 * when an image is set.
	 */
	public static final int getMenuSeperatorTop() {
		int top = MENU_SEPERATOR_TOP + menuCaptionOffset;
		if (menuCaptionImage >= 0) {
			top += RM.getHeight(menuCaptionImage);
			top += 4;
		}
		return top;
	}

	/**
	 * Widest caption in medium font among the rows that would be shown; rows without a caption
	 * count as 0.
	 */
	private static final int getMaxMenuTextWidth(int menuType,
			byte[][] menuItems) {
		int menuItemCaption;
		int maxX = 0;
		int w;
		int items = menuItems.length;
		for (int i = 0; i < items; i++) {
			if (menuType != MENUTYPE_NOBACK || menuItems[i][4] != 0) {
				menuItemCaption = getMenuItemCaption(menuItems[i]);

				if (menuItemCaption != -1) {

					w = RM.getTextWidth(menuItemCaption, GCanvas.FONT_MEDIUM);

					if (w > maxX) {
						maxX = w;
					}
				}
			}
		}
		return maxX;
	}

	/**
	 * Measures each row: a 4-pixel margin, plus row 0's icon width when it has one, plus the
	 * caption width; hidden NOBACK rows stay at 4. The caption is fitted per row index i, and the
	 * draw routines read it back with RM.getFittedString(i).
	 */
	private static final void updateMenuItemsWidths(int menu) {
		byte[][] menuItems = Menu.menuItems[menu];
		final int numItems = menuItems.length;
		int menuType = getMenuType(menu);
		for (int i = 0; i < numItems; i++) {
			byte[] menuItem = menuItems[i];
			int width = 4;
			if (menuType != MENUTYPE_NOBACK || menuItem[4] != 0) {
				int icon = menuItems[0][1];
				if (icon >= 0) {
					width = 4
							+ GCanvas.getSpriteWidth(getSpriteFromIcon(icon));
				}
				String item = RM.t(getMenuItemCaption(menuItem));
				RM.fitString(item, i, MENU_TEXT_WIDTH - width,
						GCanvas.FONT_MEDIUM);

				width += RM.getStringWidth(item, GCanvas.FONT_MEDIUM);
			}

			menuItemWidths[i] = width;
		}
	}


	/**
	 * Returns true, which ends input for the tick, for any soft key in menu or game mode, even
	 * when no action fires. In a menu, 131072 uses the left slot, and 262144 and 524288 use the
	 * right; 524288 falls back to the left on text screens without a right key. In game, 262144 or
	 * 524288 pauses.
	 */
	private static final boolean processSoftKeys() {
		int k = GCanvas.getSoftkeys();
		if (k == 0)
			return false;
		switch (mode) {
		case MODE_MENU:
			int softButton = -1;
			if (k == 131072 && lskEnabled) {
				softButton = MENU_SOFTKEY_LEFT;
			} else if (k == 262144 && rskEnabled) {
				softButton = MENU_SOFTKEY_RIGHT;
			} else if (k == 524288 && rskEnabled) {
				softButton = MENU_SOFTKEY_RIGHT;
				if (getMenuType(currentMenu) == MENUTYPE_TEXT
						&& menus[currentMenu][softButton] < 0) {
					softButton = MENU_SOFTKEY_LEFT;
				}
			}
			if (softButton != -1) {
				byte softAction = menus[currentMenu][softButton];
				if (softAction >= 0) {
					performMenuAction(GCanvas.softkeys[softAction][3]);
				}
			}
			break;
		case MODE_GAME:
			if (k == 262144 || k == 524288) {
				userPause(false);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Entering the game stops music, prepares the sounds again under a loading screen when
	 * resuming from a pause, and resets the pause menu to row 0. Going from game to menu stops
	 * music and tells Game it is inactive. Soft keys are hidden in game and splash. mode is set
	 * last so the checks above still see the old mode.
	 */
	private static final void changeMode(int newMode) {
		GCanvas.resetKeys();
		if (newMode == MODE_GAME) {
			stopMusic();
			if (sound != null && paused) {
				startLoading(96);
				Game.prepareSounds(sound);
				stopLoading();
			}
			paused = false;

			menuSelection[MENU_PAUSE] = 0;
			lskEnabled = true;
			rskEnabled = true;

			notifyGame(true);
		} else if (newMode == MODE_MENU) {
			if (mode == MODE_GAME) {
				stopMusic();

				notifyGame(false);
			}

		} else if (newMode == MODE_SPLASH) {
			GCanvas.setSoftButton(-1, -1);
		}
		GCanvas.hideSoftKeys = (newMode == MODE_GAME || newMode == MODE_SPLASH);
		mode = newMode;
	}

	private static final void notifyGame(boolean mustBeActive) {
		Game.notify(mustBeActive);
	}

	/**
	 * Puts the caption and body into the message strings, and sets the message menu's two soft
	 * keys and the action of its row 0.
	 */
	private static final void prepareMessage(String caption, String body,
			int action, int target, int followUpMenu, int itemAction) {
		RM.setString(TS_VAR_MESSAGE_CAPTION, caption);
		RM.setString(TS_VAR_MESSAGE_BODY, body);
		menus[MENU_MESSAGE][MENU_SOFTKEY_LEFT] = (byte) action;
		menus[MENU_MESSAGE][MENU_SOFTKEY_RIGHT] = (byte) target;
		menuItems[MENU_MESSAGE][0][2] = (byte) itemAction;
	}

	/**
	 * Opens the message with followUpMenu recorded as its caller, so going back from it leads
	 * there.
	 */
	private static final void showMessage(String caption, String body,
			int action, int target, int followUpMenu, int itemAction) {
		prepareMessage(caption, body, action, target, followUpMenu,
				itemAction);
		changeMenu(MENU_MESSAGE, followUpMenu);
	}

	private static final void showMessage(String caption, String body,
			int action, int target, int followUpMenu) {
		showMessage(caption, body, action, target, followUpMenu, MA_PREVIOUS_MENU);
	}

	/**
	 * Both forms pass 254 as the follow-up, which as a byte is -2, MENU_UNDEFINED, so going back
	 * from the message returns to the game. gotoSplash picks the row action: MA_PREVIOUS_MENU when
	 * true, 0 (MA_NONE) when false.
	 */
	public static final void showMessage(int dynamicString, int bodyText,
			int action, int target, boolean gotoSplash) {
		if (gotoSplash) {
			showMessage(RM.t(dynamicString), RM.t(bodyText), action, target,
					254);
		} else {
			showMessage(RM.t(dynamicString), RM.t(bodyText), action, target,
					254, 0);
		}
	}

	/**
	 * Opens newMenu, then overrides its caller with the one given.
	 */
	public static final void changeMenu(int newMenu, int currentMenu) {
		changeMenu(newMenu, false);
		setMenuCaller(newMenu, currentMenu);
	}


	/**
	 * Menu switch. It saves the old menu's selection: with keepselection the current row, also
	 * recording the caller; otherwise row 0, or the same row when reopening. It then prepares
	 * conditions, enters menu mode, rebuilds text lines and widths, and applies selection and
	 * layout. currentMenu is set last because the preparation reads the old value. The main menu
	 * starts the title music, except once after a pause during startup.
	 */
	public static final void changeMenu(int newMenu, boolean keepselection) {
		GCanvas.resetKeys();
		menuCaptionImage = -1;
		menuCaptionOffset = 0;
		menuCaptionAlignLeft = false;
		if (keepselection) {
			if (getMenuType(currentMenu) != MENUTYPE_TEXT) {
				menuSelection[currentMenu] = (byte) selectedItem;
			}

			if (newMenu != currentMenu) {
				setMenuCaller(newMenu, currentMenu);
			}
		} else {
			// Pause-type menus always reopen at row 0.
			byte selection = (byte) (currentMenu != newMenu ? 0 : selectedItem);
			selection = (menus[currentMenu][1] == MENUTYPE_PAUSE) ? 0
					: selection;
			menuSelection[currentMenu] = selection;
		}
		if (currentMenu == 16) {
			menuSelection[MENU_MAIN] = 0;
		}
		// Computed before changeMode sets the mode to MODE_MENU; a new menu or a mode switch lays
		// out the list from scratch.
		boolean menuChanged = newMenu != currentMenu || mode != MODE_MENU;
		prepareMenuChange(currentMenu, newMenu);
		if (mode != MODE_MENU) {
			changeMode(MODE_MENU);
		}
		boolean playingmainmusic = (newMenu == MENU_MAIN);
		textScreenItems = null;
		RM.flushDynamicStrings(0);

		if (getMenuType(newMenu) == MENUTYPE_TEXT || newMenu == MENU_SCROLLTEXT) {

			// Menus 9, 11, 12, 13 and 14 are wrapped behind a loading screen, the others without
			// one. The wrap width leaves a margin the width of one 'X'.
			boolean scrollStart = newMenu == 9
					|| newMenu == 11
					|| newMenu == 12
					|| newMenu == 13
					|| newMenu == 14;
			prepareScrollText(newMenu, GCanvas.FONT_MEDIUM,
					MENU_TEXT_WIDTH
							- RM.getCharWidth('X', GCanvas.FONT_MEDIUM),
					scrollStart);
		}
		updateMenuItemsWidths(newMenu);
		setSelection(newMenu, menuSelection[newMenu], 1, menuChanged);
		setMenuItemPosition(newMenu, false, false);
		initMenuCaptionScroller(newMenu);
		currentMenu = newMenu;
		setLocalizedLSKForLanguageSelection();

		if (playingmainmusic && !titleMusicStarted) {
			if (!pausedOnSplash) {
				playMusic(false);
			} else {
				pausedOnSplash = false;
			}
		}
	}

	public static final void setMenuCaptionImage(int imageID) {
		setMenuCaptionImage(imageID, false);
	}

	public static final void setMenuCaptionImage(int imageID, boolean alignLeft) {
		menuCaptionImage = imageID;
		menuCaptionAlignLeft = alignLeft;
	}

	/**
	 * Runs before newMenu is entered, while currentMenu still names the old menu. It preselects
	 * the current language row, resets the debug string to the first one, saves options when the
	 * options menu returns to its caller, prepares the volume text, and evaluates row conditions
	 * before Game gets its hook.
	 */
	private static final void prepareMenuChange(int menu, int newMenu) {
		if (forcedLang == null && newMenu == MENU_LANGUAGE
				&& RM.languageIndex != 6) {
			menuSelection[MENU_LANGUAGE] = (byte) RM.languageIndex;
		}
		if (newMenu == MENU_DEBUG && newMenu != menu) {

			currentTranslationString = -1;
			performMenuAction(MA_TRANSLATION_STRING_VARIABLE, 1);
		}
		getMenuType(newMenu);
		if (menu == MENU_OPTIONS && newMenu == menuCaller[MENU_OPTIONS]) {
			saveOptions();
		}
		if (soundPresent && newMenu == MENU_OPTIONS) {
			prepareVolumeText();
		}
		evaluateMenuConditions(newMenu);
		Game.onPrepareMenuChange(newMenu, menu);
	}

	/**
	 * Stores each row's condition result (column 5, with column 3 as its argument) as the enabled
	 * flag in column 4, which drawing, selection and NOBACK visibility read.
	 */
	public static final void evaluateMenuConditions(int newMenu) {
		byte[][] menuItems = Menu.menuItems[newMenu];
		for (byte[] menuItem : menuItems) {
			final int test = evaluateCondition(menuItem[5], menuItem[3] & 0xFF) ? 1
					: 0;
			menuItem[4] = (byte) test;
		}
	}


	private static final void updateTranslationStringCounter() {
		RM.prepareVarText(18, String.valueOf(currentTranslationString + 1),
				String.valueOf(RM.getNumStrings()));
	}

	private static final void saveRMS(int rmid) {
		RM.saveStore(rmid);
	}

	/**
	 * Writes the whole options array to store slot 0 and saves it.
	 */
	public static final void saveOptions() {
		RM.setRMS(RM_BASE_OPTIONS, options);
		saveRMS(RM_BASE_OPTIONS);
	}

	/**
	 * Packs the table as highscoreEntriesMax big-endian ints, 40 bytes for 10 entries, into store
	 * slot 1. Write errors are dropped.
	 */
	private static final void saveHighscore() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {

			for (int t = 0; t < 1; t++) {
				for (int i = 0; i < highscoreEntriesMax; i++) {
					dos.writeInt(localHighscoreScoreTable[t][i]);

				}
			}

			dos.close();
			RM.setRMS(RM_BASE_HIGHSCORE, bos.toByteArray());
			saveRMS(RM_BASE_HIGHSCORE);
		} catch (Exception e) {
		} finally {
			RM.closeStream(dos);
		}
	}

	/**
	 * Conditions 0 and -1 always pass; 2 needs isGuest false and options opened from the main
	 * menu; 3 needs a nonzero top score; Game decides any other code.
	 */
	public static final boolean evaluateCondition(int condition, int target) {
		switch (condition) {
		case 0:
		case -1:
			return true;
		
		case 2: {

			return !isGuest && menuCaller[MENU_OPTIONS] == MENU_MAIN;
		}
		case 3: {
			return localHighscoreScoreTable[0][0] != 0;
		}

		default:
			return Game.evaluateCondition(condition, target);
		}
	}

	public static final void setSelectedItem(int item) {
		selectedItem = item;
	}

	/**
	 * On the language menu, sets the option caption text and the left soft-key text to the pair of
	 * strings belonging to the selected row's target, 0 to 4; other targets leave them unchanged.
	 */
	private static final void setLocalizedLSKForLanguageSelection() {
		if (currentMenu == MENU_LANGUAGE
				&& getMenuItemAction(currentMenu, selectedItem) == MA_SET_LANGUAGE) {
			switch (getMenuItemTarget(currentMenu, selectedItem)) {
			
			case 0:
				RM.setString(TS_OPT_LANGUAGE, RM.t(40));
				RM.setString(TS_LSK_OPT_LANGUAGE, RM.t(23));
				break;

			case 1:
				RM.setString(TS_OPT_LANGUAGE, RM.t(41));
				RM.setString(TS_LSK_OPT_LANGUAGE, RM.t(24));
				break;
			case 2:
				RM.setString(TS_OPT_LANGUAGE, RM.t(43));
				RM.setString(TS_LSK_OPT_LANGUAGE, RM.t(26));
				break;
			case 3:
				RM.setString(TS_OPT_LANGUAGE, RM.t(42));
				RM.setString(TS_LSK_OPT_LANGUAGE, RM.t(25));
				break;
			case 4:
				RM.setString(TS_OPT_LANGUAGE, RM.t(44));
				RM.setString(TS_LSK_OPT_LANGUAGE, RM.t(27));
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Moves the selection to newSelectedItem within the visible range. Ordinary menus wrap: with
	 * rows 0 to 3, up from 0 gives 3 and down from 3 gives 0. Text and high-score screens clamp
	 * instead. Disabled rows are skipped in direction; without reposition, running off an end
	 * keeps the old row, and with reposition the search restarts at the first row and reverses.
	 * Soft keys, scroller and name-entry state then follow the new row.
	 */
	private static final void setSelection(int menu, int newSelectedItem,
			int direction, boolean reposition) {
		byte[][] menuItems = Menu.menuItems[menu];

		int oldSelectedItem = selectedItem;

		if (reposition) {
			oldSelectedItem = -1;
		}
		int menuType = getMenuType(menu);
		if (menuType == MENUTYPE_TEXT) {
			menuItems = textScreenItems;
		}
		// The scroll-text menu has 5 lines beyond its text.
		int itemCountMax = (menu == MENU_SCROLLTEXT) ? 5
				+ textScreenItems.length : getLastVisibleItem(menu, menuItems) + 1;
		int itemCountMin = getFirstVisibleItem(menu, menuItems);
		boolean menuBounce = !(menuType == MENUTYPE_TEXT || menuType == MENUTYPE_HIGHSCORE_ENTRY)
				&& (newSelectedItem < itemCountMin || newSelectedItem >= itemCountMax);
		if (menuBounce) {
			if (newSelectedItem < itemCountMin) {
				newSelectedItem = itemCountMax - 1;
			}
			if (newSelectedItem >= itemCountMax) {
				newSelectedItem = itemCountMin;
			}
		} else {
			if (newSelectedItem < itemCountMin) {
				newSelectedItem = itemCountMin;
			}
			if (newSelectedItem >= itemCountMax) {
				newSelectedItem = itemCountMax - 1;
			}
		}
		// skip disabled items
		if (menuType != MENUTYPE_TEXT && menu != MENU_SCROLLTEXT
				&& newSelectedItem >= itemCountMin) {
			while (menuItems[newSelectedItem][4] == 0) {
				if (direction == 0) {
					direction = 1;
				}
				newSelectedItem += direction;
				if (newSelectedItem < itemCountMin) {
					if (reposition) {
						newSelectedItem = itemCountMin;
						direction = -direction;
					} else {
						newSelectedItem = oldSelectedItem;
						break;
					}
				}
				if (newSelectedItem >= itemCountMax) {
					if (reposition) {
						newSelectedItem = itemCountMin;
						direction = -direction;
					} else {
						newSelectedItem = oldSelectedItem;
						break;
					}
				}
			}
		}
		selectedItem = newSelectedItem;
		if (menuBounce || reposition) {
			setMenuItemPosition(menu, false, true);
		}
		lskEnabled = true;
		rskEnabled = true;

		// The language menu offers no right soft key unless it was opened from options.
		if (menu == MENU_LANGUAGE && menuCaller[menu] != MENU_OPTIONS) {
			rskEnabled = false;
		}
		byte[] menuOptions = menus[menu];
		byte lsk = lskEnabled ? menuOptions[MENU_SOFTKEY_LEFT] : -1;
		byte rsk = rskEnabled ? menuOptions[MENU_SOFTKEY_RIGHT] : -1;
		setLocalizedLSKForLanguageSelection();

		GCanvas.setSoftButton(lsk, rsk);

		initMenuScroller(menu);

		// Name entry: the first field uses the chosen letter case and the second is numeric; the
		// cursor starts at 0 of the new field.
		if (menuType == MENUTYPE_ENTERNAME) {
			inputType = (selectedItem == 0) ? inputTypeName: INPUTTYPE_NUMERIC;
			RM.setString(TS_VAR_IMPROMPTU, RM
					.t(TS_MENU_ENTERNAME_INPUTTYPE + inputType));
			ttapReset();
			enterNamePos = 0;
			enterNameMax = getMaxPos(getEnterNameBuffer());
		}
	}

	/**
	 * Caption scrolling starts after the menu icon, if there is one, and switches on only when the
	 * caption in large font is wider than MENU_TEXT_WIDTH.
	 */
	private static final void initMenuCaptionScroller(int menu) {
		int caption = getMenuCaption(menu);
		if (caption != -1) {
			int scrollLimit, textWidth;
			int startOffset = 2;
			scrollLimit = 0;
			int icon = menus[menu][2];
			if (icon >= 0) {
				startOffset += RM.getWidth(icon) + 1;
			}
			textWidth = RM.getTextWidth(caption, GCanvas.FONT_LARGE);
			scrollLimit = textWidth;
			setMenuScrollData(scrInfo[0], scrollLimit, startOffset);
		} else {
			scrInfo[0][0] = 0;
		}
	}

	/**
	 * Sets up scrolling for the selected row when its measured width passes MENU_TEXT_WIDTH; text
	 * and high-score screens never scroll rows.
	 */
	private static final void initMenuScroller(int menu) {
		int menuType = getMenuType(menu);

		if (menuType == MENUTYPE_TEXT || menuType == MENUTYPE_HIGHSCORE_ENTRY) {
			scrInfo[1][0] = 0;
			return;
		}
		int icon;
		int startOffset = 4;
		icon = menuItems[menu][0][1];
		if (icon >= 0) {
			startOffset += GCanvas.getSpriteWidth(getSpriteFromIcon(icon));
		}

		int scrollLimit = menuItemWidths[selectedItem];
		setMenuScrollData(scrInfo[1], scrollLimit, startOffset);
	}

	/**
	 * Turns scrolling on only for text wider than MENU_TEXT_WIDTH. The position starts at the
	 * lower bound, screen width minus 4 minus startOffset, so drawing at width minus position puts
	 * the text at startOffset plus 4: on a 176-pixel screen with offset 4 it starts at x 8. It
	 * waits 20 ticks, then travels up to 2 plus text width plus 8 minus startOffset.
	 */
	private static final void setMenuScrollData(int scrollInfo[],
			final int scrollLimit, final int startOffset) {
		scrollInfo[0] = 0;

		final int startPos = 2;
		final int endPos = 8;
		if (scrollLimit > MENU_TEXT_WIDTH) {
			scrollInfo[0] = 1;
			scrollInfo[2] = ((startPos + scrollLimit + endPos - startOffset) << 10);
			scrollInfo[3] = (((GCanvas.width - 4) - startOffset) << 10);
			scrollInfo[4] = 20;
			scrollInfo[1] = scrollInfo[3];
			scrollInfo[5] = 1;
		}
	}


	/**
	 * Shows loading text smallLoadingStringID in place of everything: soft keys go away and the
	 * game is told it is inactive. After asking for a repaint, the calling thread sleeps 50 ms.
	 */
	public static final void startLoading(int smallLoadingStringID) {
		showLoading = true;
		scrollText = RM.t(smallLoadingStringID);
		GCanvas.setSoftButton(-1, -1);
		GCanvas.hideSoftKeys = true;
		loadingFrame = 0;
		if (mode == MODE_GAME) {
			notifyGame(false);
		}
		GCanvas.redraw();
		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	/**
	 * Like stopLoading, but in a menu it also rebuilds the menu, as after a language change or a
	 * restore.
	 */
	private static final void stopLoadingRefresh() {
		showLoading = false;

		GCanvas.resetKeys();
		GCanvas.hideSoftKeys = (mode == MODE_GAME);
		if (mode == MODE_GAME) {
			notifyGame(true);
		} else {
			refreshMenu();
		}
	}

	public static final void stopLoading() {
		showLoading = false;
		GCanvas.hideSoftKeys = (mode == MODE_GAME);

		GCanvas.resetKeys();
		if (mode == MODE_GAME) {
			notifyGame(true);
		}
	}

	/**
	 * Finds where the line that begins at start must end to fit width w. It walks word by word and
	 * treats a blank before !, ?, : or a closing guillemet, or after an opening one, as part of
	 * the word. It remembers the last word end that fits and stops at overflow, a newline or the
	 * end; a first word wider than w is cut inside. Returns the position after the break, the
	 * length at the end, or -1 when start is already past the text.
	 */
	private static final int nextBreak(int start, String string, Font font,
			int w) {
		int last = start;
		int end = start;
		int stringLength = string.length();
		if (start >= stringLength) {
			return -1;
		}
		for (;;) {
			if (end < stringLength) {
				if (string.charAt(end) > 32) {
					end++;
					continue;
				}

				// never break before these punctuation marks or after an opening quote
				if (end < stringLength - 1) {
					char nextChar = string.charAt(end + 1);
					if (nextChar == '!' || nextChar == '?' || nextChar == ':'
							|| nextChar == '\u00bb') {
						end += 2;
						continue;
					}
					if (end > 0 && string.charAt(end - 1) == '\u00ab') {
						end++;
						continue;
					}

				}
			}

			int width = RM.getSubstringWidth(string, last, end - last,
					font);
			// Nothing fits yet, so the span shrinks one character at a time until it is narrower
			// than w.
			if (start == last && width > w) {
				do {
					end--;
				} while (RM.getSubstringWidth(string, last, end - last,
						font) >= w);
				start = end;
				break;
			}
			if (width <= w) {

				start = end;
			}
			if (width > w || end >= stringLength
					|| string.charAt(end) == '\n') {
				break;
			}
			end++;
		}

		if (start >= stringLength) {
			return start;
		}

		return start + 1;
	}

	/**
	 * Wraps each row's text into lines for a text screen. Each row gives its lines plus one blank
	 * separator, and trailing blanks are dropped. Every line becomes a copy of row 0 with a
	 * dynamic string as its caption, kept in textScreenItems. The showLoading parameter hides the
	 * field of that name and only decides whether a loading screen shows meanwhile.
	 */
	private static final void prepareScrollText(int menu, Font font, int w,
			boolean showLoading) {
		if (showLoading) {
			startLoading(96);
		}
		System.gc();
		textScreenFont = font;
		Vector<String> v = new Vector<String>(10, 2);
		int start;
		int end;
		byte[][] menuItems = Menu.menuItems[menu];
		byte[] menuItem;
		final int nummenuitems = menuItems.length;
		String s;
		String line;
		int lastLineLength = 0;
		int length;

		for (int i = 0; i < nummenuitems; i++) {
			menuItem = menuItems[i];
			s = RM.t(getMenuItemCaption(menuItem));
			start = 0;
			end = 0;
			while (start >= 0) {
				end = nextBreak(start, s, font, w);
				if (end < 0) {
					break;
				}
				line = s.substring(start, end).trim();
				length = line.length();
				// A blank line is kept only right after a non-blank one, so gaps between
				// paragraphs never double.
				if (length > 0 || lastLineLength > 0) {
					v.addElement(line);
				}
				lastLineLength = length;
				start = end;
			}
			if (lastLineLength > 0) {
				v.addElement("");
				lastLineLength = 0;
			}
		}

		byte[] sample = Menu.menuItems[menu][0];
		byte[] menuItemCopy;
		int sampleLength = sample.length;
		int size = v.size();
		// drop trailing empty lines
		for (int i = size - 1; i >= 0; i--) {
			if (v.elementAt(i).length() > 0) {
				size = i + 1;
				break;
			}
		}
		byte[][] newMenuItems = new byte[size][sampleLength];

		RM.flushDynamicStrings(size);
		for (int i = 0; i < size; i++) {
			menuItemCopy = newMenuItems[i];
			System.arraycopy(sample, 0, menuItemCopy, 0, sampleLength);
			setMenuItemCaption(menuItemCopy, RM.createDynamicString(v
					.elementAt(i)));
		}

		textScreenItems = newMenuItems;

		if (showLoading) {
			stopLoading();
		}
	}

	/**
	 * Loading screen: the background plus the current loading text at the bottom left.
	 */
	private static final void drawLoading(Graphics g) {
		g.setColor(0xff85002f);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);

		loadingFrame++;

		if (scrollText != null) {
			drawMenuItem(g, GCanvas.FONT_SMALL, 0xfffff2b6, scrollText, 5, GCanvas.height - GCanvas.FONT_SMALL_HEIGHT - 5, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Paints a menu: background, Game's custom backdrop, caption image, caption text (scrolling
	 * when too wide), then the rows clipped to the item area in one of four layouts, and the
	 * scroll arrows.
	 */
	private static final void drawMenu(Graphics g, int menu) {
		g.setColor(0xff85002f);
		g.fillRect(0, 0, GCanvas.width, GCanvas.height);
		int menuType = getMenuType(menu);
		byte[] menuOptions = menus[menu];

		byte[][] menuItems = getMenuItems(menu);
		if (menuItems == null) {
			return;
		}
		int optionsLength = menuItems.length;

		int y;
		Game.drawCustomMenuBackground(menu, selectedItem, 4,
				MENU_SEPERATOR_BOTTOM - 4);

		// Draw menu caption
		if (menuCaptionImage >= 0) {
			int iMenuCaptionImageTop = getMenuSeperatorTop()
			- RM.getHeight(menuCaptionImage) - 4;
			int iMenuCaptionImageLeft;

			if (menuCaptionAlignLeft) {
				iMenuCaptionImageLeft = 4;
			} else {
				iMenuCaptionImageLeft = GCanvas.width
						- RM.getWidth(menuCaptionImage) - 4;
			}

			g.drawImage(RM.getImage(menuCaptionImage), iMenuCaptionImageLeft,
					iMenuCaptionImageTop,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setColor( 0xfff48c04 );

		int menuCaption = getMenuCaption(menu);
		int x = 2;
		byte menuIcon = menuOptions[2];
		if (menuIcon > 0) {
			x += RM.getWidth(menuIcon) + 1;
			drawIcon(g, menuIcon, 2, 2);
		}
		if (menuCaption != -1) {
			int[] scrollInfo = scrInfo[0];
			if (scrollInfo[0] != 0) {
				x = GCanvas.width - updateScrolling(scrollInfo);
			}
			drawMenuItem(g, GCanvas.FONT_LARGE, 0xfffe9b26, RM
					.t(menuCaption), x, 2, Graphics.LEFT
					| Graphics.TOP);
		}

		// Draw menu item
		if (optionsLength > 0) {
			setMenuItemPosition(currentMenu, true, false);

			// menuItemEase is in 1/1024 pixels; adding 512 before the shift rounds to the nearest
			// pixel, since + binds tighter than >>.
			y = (menuItemEase + 512 >> 10) + menuClipTop;

			GCanvas.pushClip(g);
			GCanvas.clipRect(g, 4, menuClipTop, MENU_TEXT_WIDTH,
					menuClipHeight);
			if (menuType == MENUTYPE_ENTERNAME) {
				drawEntername(g, y, connectedUserName, 24, OPT_PLAYER_NAME_LENGTH);
			} else if (menuType == MENUTYPE_HIGHSCORE_ENTRY) {
				Game.menuDrawHighscoreEntry(g, y);
			} else if (menuItems[0][1] >= 0) {
				drawMenuItemsIconsLeft(g, menu, menuItems, optionsLength, y);
			} else {
				drawMenuItemsCentered(g, menuType, menuItems, optionsLength, y);
			}
			GCanvas.popClip(g);

			if (sShowUpDownArrows && showUpArrow) {
				GCanvas.drawSprite(SPR_MENU_ARROW, GCanvas.width >> 1,
						getMenuSeperatorTop() + 2, 0);
			}
			if (sShowUpDownArrows && showDownArrow) {
				GCanvas.drawSprite(SPR_MENU_ARROW, GCanvas.width >> 1,
						MENU_SEPERATOR_BOTTOM + 2, 1);
			}
		}
	}

	/**
	 * Scrolls so that the selected row sits at the top. The position is minus selectedItem times
	 * the row height passed as direction, held between -menuItemPositionMax and 0: with height 20,
	 * row 5 and a maximum of 60, -100 becomes -60.
	 */
	private static final void setMenuItemPosition(int direction) {
		menuItemPosition = -selectedItem * direction;
		if (menuItemPosition < -menuItemPositionMax) {
			menuItemPosition = -menuItemPositionMax;
		}
		if (menuItemPosition > 0) {
			menuItemPosition = 0;
		}
	}

	/**
	 * Works out the vertical layout. A menu that fits is centered. Otherwise the clip is cut to
	 * whole rows and centered, and the list offset keeps the selection in view, with one row of
	 * lookahead when more than two rows fit. With animated, the shown offset eases by a quarter of
	 * the gap per frame and takes the last 3 units at once; otherwise it jumps. Arrows show when
	 * content lies above or below.
	 */
	private static final void setMenuItemPosition(int menuIndex,boolean animated, boolean reposition) {
		int gap;
		showUpArrow = showDownArrow = false;
		int menuType = getMenuType(menuIndex);
		byte[][] menuItems = getMenuItems(menuIndex);
		if (menuItems == null) {
			return;
		}
		int numItems = menuItems.length;
		if (menuIndex == MENU_SCROLLTEXT) {
			numItems = 5 * textScreenItems.length;
		}
		int maxY = MENU_ITEM_BOTTOM;
		int minY = 0;
		int totalAreaHeight = maxY - getMenuItemTop() - minY;
		int menuHeight = getMenuHeight(menuIndex);
		menuClipTop = getMenuItemTop() + minY;
		menuClipHeight = MENU_ITEM_BOTTOM - menuClipTop;
		int menuItemTop;
		// everything fits: center the items
		if (totalAreaHeight >= menuHeight) {
			menuItemPosition = (totalAreaHeight - menuHeight) >> 1;
			menuItemEase = (menuItemPosition << 10);
			menuItemPositionMax = menuHeight - menuClipHeight;
			menuClipBottom = menuClipTop + menuClipHeight;
			return;
		}
		int itemHeight = getMenuItemHeight(menuItems[0]);
		int clipHeight = menuClipHeight;
		// The clip shrinks to whole rows: a 130-pixel area with 20-pixel rows keeps 6 rows, 120
		// pixels, moved down by 5.
		int lines = menuClipHeight / itemHeight;
		menuClipHeight = lines * itemHeight;
		menuClipTop += (clipHeight - menuClipHeight) / 2;
		menuItemPositionMax = menuHeight - menuClipHeight;
		// Text screens have no row focus: the selection is the top line, capped so the last page
		// stays full.
		if (menuType == MENUTYPE_TEXT || menuType == MENUTYPE_HIGHSCORE_ENTRY) {
			if (selectedItem > numItems - lines) {
				selectedItem = numItems - lines;
			}
			setMenuItemPosition(itemHeight);
		} else {
			if (reposition) {
				setMenuItemPosition(itemHeight);
			}
			menuItemTop = -menuItemPosition;
			int firstVisible = menuItemTop / itemHeight;
			int lastVisible = firstVisible + lines;
			if (lines > 2) {
				if (selectedItem <= firstVisible) {
					menuItemTop -= itemHeight;
				}
				if (selectedItem >= lastVisible - 1) {
					menuItemTop += itemHeight;
				}
			} else {
				if (selectedItem < firstVisible) {
					menuItemTop -= itemHeight;
				}
				if (selectedItem > lastVisible - 1) {
					menuItemTop += itemHeight;
				}
			}
			if (menuItemTop > menuItemPositionMax) {
				menuItemTop = menuItemPositionMax;
			}
			if (menuItemTop < 0) {
				menuItemTop = 0;
			}
			menuItemPosition = -menuItemTop;
		}

		if (animated) {
			gap = (menuItemPosition << 10) - menuItemEase;
			if (gap >= -3 && gap <= 3) {
				menuItemEase += gap;
			} else {
				menuItemEase += gap / 4;
			}
		} else {
			menuItemEase = (menuItemPosition << 10);
		}
		showUpArrow = menuItemPosition < 0;
		// No up arrow when every row before the selection is disabled, since nothing above can be
		// selected.
		if (selectedItem > 0) {

			boolean show = true;
			for (int i = 0; i < selectedItem; i++) {
				show = show && menuItems[i][4] == 0;
			}
			if (show) {
				showUpArrow = false;
			}
		}
		showDownArrow = menuItemPosition > -menuItemPositionMax;
		
		menuClipBottom = menuClipTop + menuClipHeight;
	}

	/**
	 * Draws rows centered on the screen, leaving out disabled rows in NOBACK menus. The selected
	 * row gets the highlight colour, disabled rows grey, the rest the base colour; Game draws the
	 * selection bar and returns the text colour. A selected row that is too wide scrolls, other
	 * rows draw their fitted text, and drawing stops below the clip.
	 */
	private static final void drawMenuItemsCentered(Graphics g, int menuType,
			byte[][] menuItems, int optionsLength, int y) {
		int i;
		int iCaption;
		boolean visible;
		int x = (GCanvas.width >> 1);
		byte[] menuItem;
		int left;
		int textColor;
		Font font = (menuType == MENUTYPE_TEXT) ? textScreenFont
				: GCanvas.FONT_MEDIUM;
		int lineHeight = font.getHeight();
		int[] scrollInfo = scrInfo[1];
		boolean sel;
		int selColor;
		for (i = 0; i < optionsLength; i++) {
			menuItem = menuItems[i];
			sel = menuItem[4] != 0;
			visible = menuType != MENUTYPE_NOBACK || sel;
			if (visible) {
				// Rows at or above the top edge are not drawn but still advance y.
				if (y > 0) {
					iCaption = getMenuItemCaption(menuItem);
					if (iCaption != -1) {
						selColor = (i == selectedItem && menuType != MENUTYPE_TEXT && menuType != MENUTYPE_HIGHSCORE_ENTRY) ? 0xFFFFF2B6
								: 0xFF5A1808;
						int color = sel ? selColor : 0xffa4a4a4;
						if (menuType != MENUTYPE_TEXT) {
							boolean tooWide = menuItemWidths[i] > MENU_TEXT_WIDTH;

							if (i == selectedItem && scrollInfo[0] != 0) {
								left = GCanvas.width - updateScrolling(scrollInfo);
								textColor = Game.menuDrawSelectionBar(g, color,
										y, iCaption);
								drawOverlay(g, i, tooWide, menuItem, RM.t(iCaption),
										left, y, Graphics.LEFT | Graphics.TOP);
								drawMenuItem(g, font, textColor, RM.t(iCaption), left, y,
										Graphics.LEFT | Graphics.TOP);
							} else {
								left = x
										- (RM.getStringWidth(RM.getFittedString(i),
												font) >> 1);
								textColor = Game.menuDrawSelectionBar(g, color,
										y, iCaption);
								drawOverlay(g, i, tooWide, menuItem, RM
										.getFittedString(i), left, y, Graphics.LEFT
										| Graphics.TOP);
								drawMenuItem(g, font, textColor, RM
										.getFittedString(i),
										left, y, Graphics.LEFT | Graphics.TOP);
							}
						} else {
							Game.menuDrawItem(g, textScreenFont, color, RM
									.dt(iCaption), x, y, Graphics.TOP
									| Graphics.HCENTER);
						}
					}
				}
				y += lineHeight;
			}
			if (y > menuClipBottom) {
				break;
			}
		}
	}

	/**
	 * Returns the current position in pixels. Once the start delay has run out, it then moves the
	 * position 1.5 pixels (1536/1024) in the current direction and turns at either bound.
	 */
	private static final int updateScrolling(int scrollInfo[]) {
		int pos = scrollInfo[1];
		int scroll = (pos >> 10);
		if (--scrollInfo[4] < 0) {
			pos += (1536 * scrollInfo[5]);
			scrollInfo[1] = pos;
			// reverse direction at either end
			if ((pos >= scrollInfo[2]) || (pos < scrollInfo[3])) {
				scrollInfo[5] *= -1;
			}
		}
		return scroll;
	}

	/**
	 * Rows are hidden only in NOBACK menus, and only when disabled.
	 */
	private static final boolean itemIsVisible(int menu, byte[][] menuItems, int item) {
		return !(getMenuType(menu) == MENUTYPE_NOBACK && menuItems[item][4] == 0);
	}

	private static final int getLastVisibleItem(int menu, byte[][] menuItems) {
		int ret = -1;
		final int numItems = menuItems.length;
		for (int i = 0; i < numItems; i++) {
			if (itemIsVisible(menu, menuItems, i)) {
				ret = i;
			}
		}
		return ret;
	}

	/**
	 * First visible row; a menu with none throws IllegalArgumentException, which reaches the
	 * caller of setSelection.
	 */
	private static final int getFirstVisibleItem(int menu, byte[][] menuItems) {

		final int numItems = menuItems.length;
		for (int i = 0; i < numItems; i++) {
			if (itemIsVisible(menu, menuItems, i)) {
				return i;
			}
		}
		throw new IllegalArgumentException(
				"Menu: getFirstVisibleItem: No visible menu item found");
	}

	/**
	 * Draws rows with icons left of a text column. The column is placed so the widest caption sits
	 * roughly centered, but never nearer the edge than the icon width plus 8. Icons are centered
	 * vertically in the row height taken from row 0.
	 */
	private static final void drawMenuItemsIconsLeft(Graphics g, int menu,
			byte[][] menuItems, int optionsLength, int y) {
		int i;
		int iCaption, textLeft, iconTop, icon;
		boolean visible = true;
		int minTextLeft;
		byte[] menuItem;
		boolean sel;
		int selColor;
		int itemHeight = getMenuItemHeight(menuItems[0]);
		int textTop;
		textTop = itemHeight - GCanvas.FONT_MEDIUM_HEIGHT >> 1;
		int menuType = getMenuType(menu);
		int iBackIcon = getSpriteFromIcon(menuItems[0][1]);
		int iconWidth = GCanvas.getSpriteWidth(iBackIcon);
		int iconHeight = GCanvas.getSpriteHeight(iBackIcon);
		iconTop = 0;
		if (iconHeight < itemHeight) {
			iconTop = (itemHeight - iconHeight) >> 1;
		}
		textLeft = getMaxMenuTextWidth(menuType, menuItems) - iconWidth - 4;
		textLeft = (GCanvas.width - textLeft) >> 1;

		minTextLeft = iconWidth + 8;

		if (textLeft < minTextLeft) {
			textLeft = minTextLeft;
		}
		int color;

		int[] scrollInfo = scrInfo[1];
		for (i = 0; i < optionsLength; i++) {
			if (y > 0) {
				menuItem = menuItems[i];
				iCaption = getMenuItemCaption(menuItem);
				sel = menuItems[i][4] != 0;
				visible = itemIsVisible(menu, menuItems, i);
				if (visible) {
					icon = menuItem[1];

					if (icon >= 0) {
						drawIcon(g, icon, textLeft - 4, y + iconTop);
						drawIconOverlay(g, menuItem, textLeft - 4, y + iconTop);
					}
					selColor = (i == selectedItem) ? 0xFFFFF2B6
							: 0xFF5A1808;

					color = sel ? selColor : 0xffa4a4a4;
					int left = textLeft;

					if (i == selectedItem && scrollInfo[0] != 0) {
						int scrollLeft = GCanvas.width - updateScrolling(scrollInfo);
						drawMenuItem(g, GCanvas.FONT_MEDIUM, color, RM.t(iCaption),
								scrollLeft, y + textTop, Graphics.LEFT
										| Graphics.TOP);
					} else {
						drawMenuItem(g, GCanvas.FONT_MEDIUM, color, RM
								.getFittedString(i), left, y + textTop,
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			if (y > g.getClipY() + g.getClipHeight()) {
				break;
			}
			if (visible) {
				y += itemHeight;
			}
		}
	}

	private static final void drawIconOverlay(Graphics g, byte[] menuItem,
			final int x, final int y) {
	}

	private static final void drawOverlay(Graphics g, int item,
			boolean tooWide, byte[] menuItem, String menuItemCaption, int x,
			int y, int anchor) {

	}

	/**
	 * All text drawn through here is moved down SECURITY_MARGIN_LINES_BOTTOM pixels from y.
	 */
	public static final void drawMenuItem(Graphics g, Font font, int color,
			String s, int x, int y, int anchor) {
		g.setFont(font);
		y += SECURITY_MARGIN_LINES_BOTTOM;
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}


	private static final void setMenuItemCaption(byte[] item, int caption) {
		item[MENUITEM_CAPTION] = (byte) caption;
	}

	public static final int getMenuItemAction(int menu, int item) {
		return menuItems[menu][item][2];
	}

	public static final int getMenuItemCount(int menu) {
		return menuItems[menu].length;
	}

	public static final int getMenuItemTarget(int menu, int item) {
		return menuItems[menu][item][3];
	}

	public static final void setMenuItemTarget(int menu, int item, int target) {
		menuItems[menu][item][3] = (byte) target;
	}

	private static final int getMenuItemCaption(byte[] menuItem) {
		byte caption = menuItem[MENUITEM_CAPTION];
		return (caption != -1) ? caption & 0xFF : -1;
	}

	public static final int getMenuItemCaption(int menu, int item) {
		byte caption = menuItems[menu][item][MENUITEM_CAPTION];
		return (caption != -1) ? caption & 0xFF : -1;
	}

	public static final void setMenuCaller(int newMenu, int callerMenu) {
		menuCaller[newMenu] = (byte) callerMenu;
	}

	/**
	 * Ranks the pending score; when it places, lower entries shift down one, the last drops off,
	 * the score is written in and the table saved. Table [500, 300, 0, ...] with 400 becomes [500,
	 * 400, 300, 0, ...] and returns 1; -1 means no place.
	 */
	public final static int addLocalHighscoreCandidate() {
		int table = localHighscoreCandidateTable;
		int add = localHighscoreCandidateScore;

		int position = getHighscoreRanking(table,add,localHighscoreCandidateSort);

		int[] scores = localHighscoreScoreTable[table];

		if (position >= 0) {
			for (int p = highscoreEntriesMax - 2; p >= position; p--) {
				scores[p + 1] = scores[p];
			}
			scores[position] = add;
			saveHighscore();
		}

		return position;
	}

	/**
	 * Finds the first entry that the score beats or ties, or the first empty (0) entry. sort 1
	 * ranks high scores first, and -1 flips the signs so low scores rank first. Returns -1 when
	 * every entry is better.
	 */
	public final static int getHighscoreRanking(int scoreTable, int add, int sort) {
		int position = -1;

		int score = add * sort;

		int entry = 0;
		for (int p = 0; p < highscoreEntriesMax; p++) {
			entry = localHighscoreScoreTable[scoreTable][p] * sort;
			if (entry == 0 || entry <= score) {// rank above this entry
				position = p;
				break;
			}
		}

		return position;
	}

	/**
	 * Reads the JAD settings: MIDlet name, vendor and version (the + "" makes each a String even
	 * when the key is missing), forced language, exit URL, sound default and presence, a screen
	 * size override and soft-key swap. SOUNDDEFAULTOFF defaults to 1, so sound starts off unless
	 * the key reads 0.
	 */
	public static final void loadJadParams() {
		midletInfo[0] = readJad("MIDlet-Name") + "";
		midletInfo[1] = readJad("MIDlet-Vendor") + "";
		midletInfo[2] = readJad("MIDlet-Version") + "";
		int languageSetup = GL.handsonEstablishLanguageSetup();
		if (languageSetup != -1) {
			forcedLang = GL.HANDSON_LANGUAGE_CODES[languageSetup];
		} else {
			forcedLang = null;
		}
		int width = GCanvas.width;
		int height = GCanvas.height;
		exitURL = Game.readMoreGamesUrl();
		soundDefault = readJadInt("SOUNDDEFAULTOFF", 1) == 0;
		soundPresent = readJadInt("SOUNDNOTPRESENT", 0) == 0;
		GCanvas.setForcedSize(readJadInt("FORCEDSCREENWIDTH", width),
				readJadInt("FORCEDSCREENHEIGHT", height));
		GCanvas.swapSoftKeys = readJadInt("SOFTKEYSWAP", 0) != 0;
	}

	public static final String readJad(String key) {
		String value = BEEzzz2D.instance.getAppProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	/**
	 * Parses an integer property. Y and N read as 1 and 0; a missing key or any other text gives
	 * defaultValue.
	 */
	public static final int readJadInt(String key, int defaultValue) {
		String value = readJad(key);
		int ret = defaultValue;
		if (value != null) {
			try {
				ret = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.equals("Y")) {
					ret = 1;
				} else if (value.equals("N")) {
					ret = 0;
				}
			}
		}
		return ret;
	}

	public static int getMode() {
		return mode;
	}

	public static void showUpDownArrows(boolean show) {
		sShowUpDownArrows = show;
	}

	/**
	 * Indices 0 to 2 give name, vendor and version; larger indices give null.
	 */
	public static String getMidletInfo(int index) {
		return (index < 3 ? midletInfo[index] : null);
	}

	/**
	 * Writes column item of menu's row, such as soft-key slot 3 or 4.
	 */
	public static void setMenuOption(int menu, int item, byte action) {
		menus[menu][item] = action;
	}

	// bit indices of 32 and more step to the preceding option
	public static final void setOptionBit(int optionID, int bit) {
		// Example: optionID 10 with bit 35 sets bit 3 of option 9.
		while (bit >= 32) {
			bit -= 32;
			optionID--;
		}
		setOption(optionID, getOption(optionID) | (1 << bit));
	}

	/**
	 * Reads a bit with the same mapping of bit and option as setOptionBit.
	 */
	public static final boolean isOptionBitSet(int optionID, int bit) {

		while (bit >= 32) {
			bit -= 32;
			optionID--;
		}

		return (getOption(optionID) & (1 << bit)) != 0;
	}
}
