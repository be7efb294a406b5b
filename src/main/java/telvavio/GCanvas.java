package telvavio;

import com.sellaza.BEEzzz.BEEzzz2D;

import game.Game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.midp20.MIDP20Proxy;
import telvavio.nokia.ACanvas;

public class GCanvas implements Runnable {
    protected static volatile boolean isRunning = false;

    /** Global frame counter. */
    private static int globalFrameCount;

    private static long uptimeMillis;

    /** Width of the drawing area. */
    protected static int width;
    /** Height of the drawing area. */
    protected static int height;

    private static boolean forcedSize;

    private static int keyStatesUp, keyStatesDown, keyStates;
    private static Canvas canvas;

    private static Graphics deviceGraphics;
    private static Graphics targetGraphics;
    public static boolean backBufferEnabled = true;

    public static final Font FONT_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font FONT_MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final int FONT_LARGE_HEIGHT = RM.getFontHeight(GCanvas.FONT_LARGE);
    public static final int FONT_MEDIUM_HEIGHT = RM.getFontHeight(GCanvas.FONT_MEDIUM);
    public static final int FONT_SMALL_HEIGHT = RM.getFontHeight(GCanvas.FONT_SMALL);

    private static int softkeyPressed;

    protected static byte[][] softkeys;
    private static int leftSoftButton = -1;
    private static int rightSoftButton = -1;
    public static Font softButtonFont = GCanvas.FONT_SMALL;

    public static boolean hideSoftKeys;

    public static boolean swapSoftKeys;

    private static final int[][] clipStack = new int[8][4];
    private static int clipStackPtr = -1;
    private static final int[] tmpClip = new int[4];
    private static final int[] tmpRect = new int[4];

    public static long frameTime;

    private static long lastFrameTime;

    private static long lastDrawTime;

    private static int frameTimeCount = 16;

    /** Temporary messages. */
    private static String fpsMessage, tmpMessage;

    private static int tmpMessageTime;// number of frames to show the message

    /** Active cheats bit field */
    private static int cheatFlags;

    /** cheat activation sequence (virtual keys: #, 2, 0, 0) */
    private static final int[] cheatBase = { 65536, 128, 32, 32 };
    private static int cheatPosition;

    private static long current, last, delay;
    private static byte[] sqrtLookup;

    private static boolean inputDone;

    public static final Random random = new Random();
    public static final int[] xPoints = new int[64];
    public static final int[] yPoints = new int[64];

    /**
     * Set the forced size of the canvas.
     * 
     * @param w
     *            width.
     * @param h
     *            height.
     */
    protected final static void setForcedSize(int w, int h) {
        // setSize must run before forcedSize is set, or it would ignore the new size. Once forced,
        // later setSize and setForcedSize calls leave width and height unchanged.
        if (w != width || h != height) {
            setSize(w, h);
            forcedSize = true;
        }
    }

    /**
     * Set the size of the canvas.
     * 
     * @param w
     *            width.
     * @param h
     *            height.
     */
    public final static void setSize(int w, int h) {
        if (!forcedSize) {
            width = w;
            height = h;
        }
    }

    /**
     * Initialise the drawing display.
     * 
     * @param midlet
     *            main midlet.
     */
    public final static void init(MIDlet midlet) {
        canvas = new ACanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Initialise the image and sprite resources.
     */
    public final static void initResources() {
        initSprites();
        sqrtLookup = RM.getBytes(0);
    }

    /**
     * Update the input. Updates key registers.
     */
    private final static void updateInput() {
        // Take the snapshot before clearing releases, so a key pressed and released between two
        // frames still reads as pressed for one frame. Released bits are then dropped from the
        // held set.
        keyStates = keyStatesDown;
        keyStatesDown &= ~keyStatesUp;
        keyStatesUp = 0;
    }

    /**
     * Reset the key press state.
     */
    public final static void resetKeys() {
        softkeyPressed = 0;
        keyStatesUp = 0;
        keyStatesDown = 0;
        keyStates = 0;
    }

    /**
     * Retrieve the state of all softkeys.
     * 
     * @return single bit flags set to « 1 » for pressed keys. « 0 » if no key has been pressed recently.
     */
    public final static int getSoftkeys() {
        // Read and clear, so each soft key press is reported once.
        final int stored = softkeyPressed;
        softkeyPressed = 0;
        return stored;
    }

    public final static int getSoftKeyAreaTop() {
        // The soft key area is one line of softButtonFont plus 2 px.
        return height - (2 + RM.getFontHeight(softButtonFont));
    }

    /**
     * Renders the scene to the device graphics.
     */
    public static final void drawScene(final Graphics g) {
        deviceGraphics = g;
        targetGraphics = g;

        synchronized (g) {
            doDrawScene(g);
        }
    }

    /**
     * Draws a scene.
     */
    private static void doDrawScene(final Graphics g) {
        // The clip is reset to the full area each frame so a clip left over from the previous
        // frame cannot cut off the menu.
        targetGraphics.setClip(0, 0, width, height);
        // Render normal menu
        try {
            // Exceptions from menu drawing are swallowed so soft keys, overlays and the frame
            // count still update.
            Menu.onDraw(targetGraphics);
        } catch (final Throwable t) {
        }

        if (!hideSoftKeys) {
            drawSoftButtons();
        }

        final long time = System.currentTimeMillis();

        if (cheatEnabled(5)) {
            // Frame counter on top-left
            if (--frameTimeCount == 0) {
                frameTimeCount = 16;
                final int ft = (int) (time - lastFrameTime);
                lastFrameTime = time;

                // ft covers the last 16 frames, so ft >> 4 is the mean frame time. With ft = 480
                // the mean is 30 ms and ((1000 << 10) / 30 + 512) >> 10 = (34133 + 512) >> 10 =
                // 33.
                final int totalFrameTime = ft >> 4;
                // A mean below 1 ms would divide by zero.
                if (totalFrameTime > 0) {
                    // frames per second, rounded
                    final int fps = ((1000 << 10) / totalFrameTime + 512) >> 10;
                    fpsMessage = Integer.toString(fps);
                }
            }

            if (fpsMessage != null) {
                targetGraphics.setColor(0xffffffff);
                targetGraphics.setFont(GCanvas.FONT_SMALL);
                targetGraphics.drawString(fpsMessage, 2, 20, 20);
            }
        }

        updateUptime(time);

        // Render temporary message
        if (tmpMessageTime > 0) {
            targetGraphics.setColor(0xff000000);
            // The band is 2 px larger than the text line above and below, with the text top at
            // height / 2.
            targetGraphics.fillRect(0, (height >> 1) - 2, width, FONT_SMALL_HEIGHT + 4);
            targetGraphics.setColor(0xffffffff);
            targetGraphics.setFont(FONT_SMALL);
            targetGraphics.drawString(tmpMessage, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
            tmpMessageTime--;
        }

        // All done
        globalFrameCount++;

        // Lets tick process input again after this frame.
        inputDone = false;
    }

    private static final void updateUptime(long time) {
        if (canvas.isShown()) {
            // Only time while the canvas is shown counts. A gap of 800 ms or more, such as a pause
            // or the first draw after being hidden, is dropped rather than added, and lastDrawTime
            // still moves on so counting resumes from this draw.
            final long diff = Math.abs(time - lastDrawTime);
            if (diff < 800) {
                uptimeMillis += diff;
            }
            lastDrawTime = time;
        }
    }

    private static void drawSoftButtons() {
        targetGraphics.setFont(softButtonFont);

        // A softkeys record holds a text id in bytes 0-1 and an image id in byte 2; a negative
        // image id means the text label is drawn. A button index of -1 means no button.
        if (leftSoftButton != -1) {
            final byte image = softkeys[leftSoftButton][2];
            if (image < 0) {
                final int text = RM.getShortFromBytes(softkeys[leftSoftButton], 0);
                Game.drawSoftkeyLabels(targetGraphics, 3, height - 1 + 2, RM.t(text), true);
            } else {
                drawImage(image, 3, height - 1 - 5, true, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightSoftButton != -1) {
            final byte image = softkeys[rightSoftButton][2];
            if (image < 0) {
                final int text = RM.getShortFromBytes(softkeys[rightSoftButton], 0);
                Game.drawSoftkeyLabels(targetGraphics, width - 3, height - 1 + 2, RM.t(text), false);
            } else {
                drawImage(image, width - 3, height - 1 - 5, true, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // CHEATS
    // --------------------------------------------------------------------------------------------

    /**
     * Test if a cheat is active.
     * 
     * @param id
     *            cheat ID.
     * @return <code>true</code> if activated, <code>false</code> otherwise.
     */
    public final static boolean cheatEnabled(int id) {
        // id must be 0..31.
        return ((cheatFlags & (1 << id)) != 0);
    }

    // --------------------------------------------------------------------------------------------
    // INPUT HANDLER
    // --------------------------------------------------------------------------------------------

    public final static void dbgLog(final String s) {
    }

    /**
     * Show a temporary message.
     * 
     * @param msg
     *            text to display.
     */
    public final static void showTemporaryMessage(String msg) {
        tmpMessage = msg;
        // Counted in drawn frames, not ticks or milliseconds. redraw paints the message at once.
        tmpMessageTime = 30;
        redraw();
        Thread.yield();
    }

    public final static long getUptimeMillis() {
        return uptimeMillis;
    }

    public static final void tick() {
        // Process input and update
        {
            // Input is processed once per drawn frame. inputDone is cleared only at the end of
            // doDrawScene, so if a redraw never reaches paint, later ticks skip input until a
            // frame is drawn.
            if (!inputDone) {
                try {
                    updateInput();
                    Menu.onInput();
                } catch (final Throwable t) {
                }
                inputDone = true;
            }
            if (inputDone) {
                redraw();
            }
        }

        current = System.currentTimeMillis();

        // frameTime is the work done since the previous sleep ended. With 35 ms of work the loop
        // sleeps 15 ms, so each tick takes about 50 ms; work over 48 ms still sleeps the 2 ms
        // minimum. Math.abs stops a backward clock step from giving a negative time.
        frameTime = Math.abs(current - last);
        delay = clamp(50 - frameTime, 2, 50);

        try {
            Thread.sleep(delay);
        } catch (final InterruptedException e) {
            //empty on purpose
        }

        last = System.currentTimeMillis();
    }

    /**
     * Redraw the screen.
     */
    public final static void redraw() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Called while the game is idle. Updates the uptime.
     */
    public final static void idleTick() {
        // Keeps uptime counting while no frames are drawn, with the same 800 ms gap rule.
        updateUptime(System.currentTimeMillis());
    }

    /**
     * Called when a key is pressed. Key code is translated and stored into a bitfield.
     */
    public final static void keyPressed(final int key) {
        final int internalKey = getVKey(key);

        if (Menu.getMode() != 0) {
            // Cheat entry runs only while Menu.getMode() is nonzero. After all four keys of
            // cheatBase match, the next key is looked up in column 0 of the first nine rows of
            // table 33 and toggles that cheat. The position is then reset and the same key is
            // tested as the start of a new sequence.
            if (cheatPosition == cheatBase.length) {
                for (int i = 0; i < 9; i++) {
                    if (internalKey == RM.getValue(33, i, 0)) {
                        toggleCheat(i);
                        break;
                    }
                }
                cheatPosition = 0;
            }
            if (cheatBase[cheatPosition] == internalKey) {
                ++cheatPosition;
            } else {
                // A mismatch restarts from zero without testing this key as a first step, so "#,
                // #, 2, 0, 0" is not accepted. Soft keys map to 0 and also reset the sequence.
                cheatPosition = 0;
            }
        }

        if (internalKey != 0) {
            keyStatesDown |= internalKey;
        } else {
            if (key == -6) {
                // Soft key bits 131072 and 262144 sit above every virtual-key bit (the highest is
                // 65536). swapSoftKeys swaps them to match the labels swapped in setSoftButton.
                softkeyPressed |= (swapSoftKeys ? 262144 : 131072);
            }
            if (key == -7) {
                softkeyPressed |= (swapSoftKeys ? 131072 : 262144);
            }
        }
    }

    public static final void toggleCheat(final int i) {
        int message = -1;

        // Action cheats run their menu action and never set a flag or show a message. Only flag
        // cheats report on or off, and only when their name in column 1 is not -1.
        final int set = 1 << i;
        if ((cheatFlags & set) != 0) {
            // desactivation
            cheatFlags &= ~set;
            message = Menu.TS_OFF;
        } else {
            // activation
            final int action = RM.getValue(33, i, 2);//CheatAction
            // Is this cheat performing an action?
            if (action != 0) {
                // Perform it
                Menu.performMenuAction(action);
            } else {
                // Activate it
                cheatFlags |= set;
                message = Menu.TS_ON;
            }
        }

        final int name = RM.getValue(33, i, 1);
        if (name != -1 && message != -1) {
            showTemporaryMessage(new StringBuffer().append(RM.t(name)).append(" ").append(RM.t(message)).toString());
            Menu.refreshMenu();
        }
    }

    /**
     * Called when a key is released. Key code is translated then stored into a bitfield.
     */
    public final static void keyReleased(int key) {
        key = getVKey(key);
        keyStatesUp |= key;
    }

    public final static boolean anyKey() {
        return keyStatesDown != 0;
    }

    public final static boolean consumeAnyKey() {
        if (anyKey()) {
            // Also clears pending soft key presses.
            resetKeys();
            return true;
        } else {
            // With no held key, pending soft key presses still count and are consumed here.
            if (getSoftkeys() != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Test if the key is pressed at the current frame
     * 
     * @param code
     *            key code.
     * @return <code>true</code> if the key is pressed.
     */
    public final static boolean isKeyPressed(int code) {
        return (keyStates & code) != 0;
    }

    public final static boolean isUP() {
        // 0x81 joins the UP game-action bit 1 with KEY_NUM2 (128) from mapVKey. The others pair
        // the same way: RIGHT 0x802 = 2 | NUM6, DOWN 0x2004 = 4 | NUM8, LEFT 0x208 = 8 | NUM4,
        // FIRE 0x410 = 16 | NUM5.
        return (keyStates & 0x81) != 0;
    }

    public final static boolean isRIGHT() {
        return (keyStates & 0x802) != 0;
    }

    public final static boolean isDOWN() {
        return (keyStates & 0x2004) != 0;
    }

    public final static boolean isLEFT() {
        return (keyStates & 0x208) != 0;
    }

    public final static boolean isUPLEFT() {
        // Diagonals come only from the numeric keys 1, 3, 7 and 9.
        return (keyStates & 0x40) != 0;
    }

    public final static boolean isUPRIGHT() {
        return (keyStates & 0x100) != 0;
    }

    public final static boolean isDOWNLEFT() {
        return (keyStates & 0x1000) != 0;
    }

    public final static boolean isDOWNRIGHT() {
        return (keyStates & 0x4000) != 0;
    }

    public final static boolean isFIRE() {
        return (keyStates & 0x410) != 0;
    }

    public final static boolean consumeKey(int key) {
        if (isKeyPressed(key)) {
            // Only the held set is cleared. keyStates keeps the bit, so isKeyPressed stays true
            // for the rest of this frame, and the key is not reported again until a new press.
            keyStatesDown &= ~key;
            return true;
        } else {
            return false;
        }
    }

    public final static boolean consumeUP() {
        if (isUP()) {
            keyStatesDown &= ~0x81;
            return true;
        } else {
            return false;
        }
    }

    public final static boolean consumeDOWN() {
        if (isDOWN()) {
            keyStatesDown &= ~0x2004;
            return true;
        } else {
            return false;
        }
    }

    public final static boolean consumeLEFT() {
        if (isLEFT()) {
            keyStatesDown &= ~0x208;
            return true;
        } else {
            return false;
        }
    }

    public final static boolean consumeRIGHT() {
        if (isRIGHT()) {
            keyStatesDown &= ~0x802;
            return true;
        } else {
            return false;
        }
    }

    public final static boolean consumeFIRE() {
        if (isFIRE()) {
            keyStatesDown &= ~0x410;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Map keys based on their key code.
     */
    private final static int mapVKey(int key) {
        // Numeric keys get bits 32 to 65536, above the game-action bits 1 to 16, so both kinds can
        // be held at once.
        switch (key) {
            case Canvas.KEY_NUM1:
                return 64;

            case Canvas.KEY_NUM2:
                return 128;

            case Canvas.KEY_NUM3:
                return 256;

            case Canvas.KEY_NUM4:
                return 512;

            case Canvas.KEY_NUM5:
                return 1024;

            case Canvas.KEY_NUM6:
                return 2048;

            case Canvas.KEY_NUM7:
                return 4096;

            case Canvas.KEY_NUM8:
                return 8192;

            case Canvas.KEY_NUM9:
                return 16384;

            case Canvas.KEY_STAR:
                return 32768;

            case Canvas.KEY_NUM0:
                return 32;

            case Canvas.KEY_POUND:
                return 65536;

            default:
                return 0;
        }
    }

    /**
     * Convert a key to a virtual key. Maps keys based on their key code and game action. Handle Nokia keys specifically.
     */
    private static final int getVKey(int key) {
        // Try to map the key by its keycode
        int vKey = mapVKey(key);
        if (vKey != 0) {
            return vKey;
        }

        // Soft keys have no virtual key
        if (key == -6 || key == -7) {
            return 0;
        }

        // -5 gets the same bit as the FIRE game action.
        if (key == -5) {
            return 16;
        }

        // Try to map the key by its gameAction
        int gameAction = 0;

        // getGameAction throws IllegalArgumentException for codes that are not valid key codes;
        // such keys map to 0.
        try {
            gameAction = canvas.getGameAction(key);
        } catch (final Exception e) {
        }

        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 4;
            case Canvas.LEFT:
                return 8;
            case Canvas.RIGHT:
                return 2;

            case Canvas.FIRE:
                return 16;
        }

        return 0;
    }

    // --------------------------------------------------------------------------------------------
    // APP LOOP
    // --------------------------------------------------------------------------------------------

    /**
     * Pause called. Initiate pause menu.
     */
    public final static void hideNotify() {
        try {
            // Exceptions from the pause menu are swallowed so the hide notification always
            // returns.
            Menu.doPause();
        } catch (final Exception e) {
        }
    }

    /**
     * Resume called.
     */
    public final static void showNotify() {
    }

    /**
     * Run the main game loop
     */
    public void run() {
        isRunning = true;

        final long now = System.currentTimeMillis();
        last = now;
        lastDrawTime = now;
        uptimeMillis = 0;

        // isRunning is volatile, so clearing it from another thread ends the loop after the
        // current tick.
        while (isRunning) {
            tick();
        }

        BEEzzz2D.instance.notifyDestroyed();
    }

    /** Set the left and right soft buttons. */
    public final static void setSoftButton(int s1, int s2) {
        // Swapping here matches the swapped press bits in keyPressed.
        leftSoftButton = (swapSoftKeys ? s2 : s1);
        rightSoftButton = (swapSoftKeys ? s1 : s2);
    }

    public final static void drawImage(int id, int x, int y, int anchor) {
        drawImage(targetGraphics, id, x, y, true, anchor);
    }

    public final static void drawImage(int id, int x, int y, boolean keyOpaque, int anchor) {
        drawImage(targetGraphics, id, x, y, keyOpaque, anchor);
    }

    public final static void drawImage(Graphics g, int id, int x, int y, boolean keyOpaque, int anchor) {
        final int type = RM.getType(id);

        // Type 1 is drawn as an Image and type 4 as an int pixel array with a scan length equal to
        // its width; other types draw nothing.
        if (type == 1) {
            g.drawImage(RM.getImage(id), x, y, anchor);
        } else if (type == 4) {
            final int w = RM.getWidth(id);
            MIDP20Proxy.drawImage(g, RM.getInts(id), x, y, w, RM.getHeight(id), w, keyOpaque, anchor);
        } else if (type == 5) {
        }
    }

    public final static void drawSprite(int spriteID, int x, int y, int animFrame) {
        drawSprite(targetGraphics, spriteID, x, y, animFrame);
    }

    /**
     * Initialises the sprite table: computes the frame height and resolves the x and y anchors of each sprite.
     */
    public final static void initSprites() {
        int imageWidth, spriteHeight, frames;

        // Table 52 holds 30 records of 5 bytes: image id, frame count, x anchor, y anchor, and the
        // frame height filled in here. A negative image id marks an unused record. Frames are
        // stacked vertically, so a 64-pixel-high image with 4 frames gives a height of 16, a -2 y
        // anchor becomes 8 and -5 becomes 16. The frame count must be at least 1 or the division
        // throws. Resolved values are stored as bytes, so they must not exceed 127.
        final byte[] sprites = RM.getBytes(52);

        for (int i = 0; i < 30; i++) {
            int j = i * 5;
            final byte image = sprites[j + 0];
            if (image < 0) {
                continue;
            }

            int xAnchor = sprites[j + 2];
            int yAnchor = sprites[j + 3];
            frames = sprites[j + 1];
            imageWidth = RM.getWidth(image);
            spriteHeight = RM.getHeight(image) / frames;

            // centered
            if (xAnchor == -2) {
                xAnchor = imageWidth >> 1;
            }

            // right corner
            else if (xAnchor == -3) {
                xAnchor = imageWidth;
            }

            // centered
            if (yAnchor == -2) {
                yAnchor = spriteHeight >> 1;
            }

            // bottom corner
            else if (yAnchor == -5) {
                yAnchor = spriteHeight;
            }

            sprites[j + 4] = (byte) spriteHeight;
            sprites[j + 2] = (byte) xAnchor;
            sprites[j + 3] = (byte) yAnchor;
        }
    }

    /**
     * Draw a sprite on the provided graphics, at position provided, and using the provided animation frame. Uses canvas clipping.
     */
    public final static void drawSprite(Graphics g, int spriteID, int x, int y, int animFrame) {
        final byte[] sprites = RM.getBytes(52);
        final int j = spriteID * 5;
        final byte image = sprites[j + 0];
        final byte xAnchor = sprites[j + 2];
        final byte yAnchor = sprites[j + 3];
        final byte spriteHeight = sprites[j + 4];
        final int width = RM.getWidth(image);

        // pre-processing
        x = x - xAnchor;
        y = y - yAnchor;

        // On a foreign Graphics the clip is narrowed against that Graphics' own clip. On
        // targetGraphics the frame is intersected with the clip saved by pushClip, and drawing is
        // skipped when the result is empty.
        if (g != targetGraphics) { // other graphics: backup & clip
            pushClip(g);
            g.clipRect(x, y, width, spriteHeight);
            // The whole strip is drawn shifted up so only frame animFrame falls inside the clip;
            // frame 2 of 16-pixel frames is drawn 32 pixels above y.
            drawImage(g, image, x, y - (animFrame * spriteHeight), true, Graphics.TOP | Graphics.LEFT);
            popClip(g);
        } else { // backup & clip, draw only if not empty
            pushClip();
            if (clipRect(x, y, width, spriteHeight)) {
                drawImage(image, x, y - (animFrame * spriteHeight), Graphics.TOP | Graphics.LEFT);
            }
            popClip();
        }
    }

    public final static int getSpriteWidth(final int spriteID) {
        return RM.getWidth(RM.getValue(52, spriteID, 0));
    }

    public final static int getSpriteHeight(final int spriteID) {
        return RM.getValue(52, spriteID, 4);
    }

    public final static int getSpriteFrames(final int spriteID) {
        return RM.getValue(52, spriteID, 1);
    }

    // --------------------------------------------------------------------------------------------
    // MATH HELPERS
    // --------------------------------------------------------------------------------------------

    /**
     * Log 2.
     * 
     * @param i
     *            value for LOG2.
     * @return result of LOG2.
     */
    public final static int log2(int i) {
        // Smears the highest set bit into all lower bits, then counts them. 40 (101000b) becomes
        // 111111b, six ones, so the result is 5. Zero returns -1 and any negative value returns
        // 31.
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        return ones(i | i >> 16) - 1;
    }

    /**
     * Multiplier
     * 
     * @param a
     *            first value.
     * @param b
     *            second value.
     * @return the result.
     */
    public final static int mul(final int a, final int b) {
        // Fixed point with 10 fraction bits, where 1024 = 1.0; the long product avoids overflow.
        // mul(2048, 1536) = 3072, that is 2.0 × 1.5 = 3.0.
        return (int) (((long) a * (long) b) >> 10);
    }

    /**
     * Use the lookup table to calculate square root
     */
    private final static int sqrt_lookup(int value) {
        int sqrt_value = -1;

        // Loads the table on first use in case initResources has not run.
        if (sqrtLookup == null) {
            sqrtLookup = RM.getBytes(0);
        }

        // Each branch shifts value by an even amount so the table index lands in 64..255 (0..255
        // below 0x100), so sqrtLookup needs at least 256 entries. Values from 0x10000 get one
        // Newton step and values from 0x1000000 get two. Every branch for 0x100 and above then
        // lowers an overshoot by one. Negative input returns -32, the -1 default shifted by 5.
        if (value >= 0x10000) {
            if (value >= 0x1000000) {
                if (value >= 0x10000000) {
                    if (value >= 0x40000000) {
                        sqrt_value = (sqrtLookup[value >> 24] & 0xFF) << 8;
                    } else {
                        sqrt_value = (sqrtLookup[value >> 22] & 0xFF) << 7;
                    }
                } else {
                    if (value >= 0x4000000) {
                        sqrt_value = (sqrtLookup[value >> 20] & 0xFF) << 6;
                    } else {
                        sqrt_value = (sqrtLookup[value >> 18] & 0xFF) << 5;
                    }
                }

                sqrt_value = (sqrt_value + 1 + value / sqrt_value) >> 1;
                sqrt_value = (sqrt_value + 1 + value / sqrt_value) >> 1;
                if (sqrt_value * sqrt_value > value) {
                    sqrt_value--;
                }
            } else {
                if (value >= 0x100000) {
                    if (value >= 0x400000) {
                        sqrt_value = (sqrtLookup[value >> 16] & 0xFF) << 4;
                    } else {
                        sqrt_value = (sqrtLookup[value >> 14] & 0xFF) << 3;
                    }
                } else {
                    if (value >= 0x40000) {
                        sqrt_value = (sqrtLookup[value >> 12] & 0xFF) << 2;
                    } else {
                        sqrt_value = (sqrtLookup[value >> 10] & 0xFF) << 1;
                    }
                }

                sqrt_value = (sqrt_value + 1 + value / sqrt_value) >> 1;
                if (sqrt_value * sqrt_value > value) {
                    sqrt_value--;
                }
            }
        }

        else if (value >= 0x100) {
            if (value >= 0x1000) {
                if (value >= 0x4000) {
                    sqrt_value = (sqrtLookup[value >> 8] & 0xFF) + 1;
                } else {
                    sqrt_value = ((sqrtLookup[value >> 6] & 0xFF) >> 1) + 1;
                }
            } else {
                if (value >= 0x400) {
                    sqrt_value = ((sqrtLookup[value >> 4] & 0xFF) >> 2) + 1;
                } else {
                    sqrt_value = ((sqrtLookup[value >> 2] & 0xFF) >> 3) + 1;
                }
            }

            if (sqrt_value * sqrt_value > value) {
                sqrt_value--;
            }
        }

        else if (value >= 0) {
            sqrt_value = (sqrtLookup[value] & 0xFF) >> 4;
        }

        return sqrt_value << 5; // *32
    }

    public final static int sqrt(int value) {
        return sqrt_lookup(value);
    }

    /**
     * The sinus function. Takes an angle and returns a FIXED point value.
     * 
     * @param angle
     *            Equivalent value of the angle on 1024 orientations (0 for 0°, 256 for 90°, 512 for 180°, 768 for 270°)
     * @return FIXED point value for the sine.
     */
    public final static int sin(int angle) {
        // Reduces any angle, including negatives, to 0..1023. Table 51 is read only at indices
        // 0..256, and the other quarters mirror or negate it; for example sin(640) = -table[128].
        angle &= 0x03FF;

        if (angle <= 0x100) {
            return RM.getValue(51, angle);
        }

        else if (angle <= 0x200) {
            return RM.getValue(51, (0x200 - angle));
        }

        else if (angle <= 0x300) {
            return -RM.getValue(51, angle - 0x200);
        }

        else {
            return -RM.getValue(51, 0x400 - angle);
        }
    }

    /**
     * The cosine function. Takes an angle and returns a FIXED point value.
     * 
     * @param angle
     *            Equivalent value of the angle on 1024 orientations
     * @return FIXED point value for the cosine.
     */
    public final static int cos(int angle) {
        // A quarter turn ahead, so cos(0) = sin(256), the table entry at 256.
        return sin(angle + 0x100);
    }

    // --------------------------------------------------------------------------------------------
    // HELPERS
    // --------------------------------------------------------------------------------------------

    /**
     * Gets the random value.
     * 
     * @param min
     *            minimum value.
     * @param max
     *            maximum value.
     * 
     * @return the random value in the range min(inclusive) and max(exclusive).
     */
    public final static int getRandom(final int min, final int max) {
        // Returns a value in [min, max) when max > min. Equal bounds return min without drawing a
        // number.
        if (max == min) {
            return min;
        }
        final int n = random.nextInt();
        return min + ((n < 0 ? -n : n) % (max - min));
    }

    /**
     * Number of ones.
     * 
     * @param i
     *            value for which the number of ones is needed.
     * @return the number of ones.
     */
    public final static int ones(int i) {
        // Parallel bit count that sums bits in groups of 2, 4, 8 and 16; the final mask keeps the
        // result in 0..32.
        i = i - ((i >>> 1) & 0x55555555);
        i = ((i >>> 2) & 0x33333333) + (i & 0x33333333);
        i = ((i >>> 4) + i) & 0x0F0F0F0F;
        i = i + (i >>> 8);
        return (i + (i >>> 16)) & 0x0000003F;
    }

    /**
     * Clamp the value.
     * 
     * @param value
     *            value to be clipped.
     * @param min
     *            minimum value.
     * @param max
     *            maximum value.
     * @return the clipped value.
     */
    public final static int clamp(final int value, final int min, final int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Clamp the value.
     * 
     * @param value
     *            value to be clipped.
     * @param min
     *            minimum value.
     * @param max
     *            maximum value.
     * @return the clipped value.
     */
    public final static long clamp(final long value, final long min, final long max) {
        return value < min ? min : (value > max ? max : value);
    }

    public final static int getSecond(final int time) {
        // Seconds within the current minute of a millisecond time; 125000 gives 5.
        return (time % 60000) / 1000;
    }

    // --------------------------------------------------------------------------------------------
    // GFX HELPERS
    // --------------------------------------------------------------------------------------------

    public final static Graphics getTargetGraphics() {
        return targetGraphics;
    }

    public final static int getGlobalFrameCount() {
        return globalFrameCount;
    }

    /**
     * Returns the width of the draw area.
     */
    public final static int getWidth() {
        return width;
    }

    /**
     * Returns the height of the draw area.
     */
    public final static int getHeight() {
        return height;
    }

    /**
     * Save the current clip. Affect the current location in the stack to the current clip.
     **/
    public final static void pushClip() {
        pushClip(targetGraphics);
    }

    /**
     * Save the current clip. Affect the current location in the stack to the current clip.
     **/
    public final static void pushClip(Graphics g) {
        // The stack holds 8 entries, so a ninth nested push throws ArrayIndexOutOfBoundsException.
        // Every push needs a matching pop.
        final int[] clip = clipStack[++clipStackPtr];
        RM.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Clip the rectangle by rectangle (x, y, w, h). Fit the input rectangle with the current clip.
     * 
     * @return {@code true} if the clip area is not empty.
     */
    public final static boolean clipRect(int x, int y, int w, int h) {
        return clipRect(targetGraphics, x, y, w, h);
    }

    /**
     * Clip the rectangle by rectangle (x, y, w, h). Fit the input rectangle with the current clip.
     * 
     * @return {@code true} if the clip area is not empty.
     */
    public final static boolean clipRect(Graphics g, int x, int y, int w, int h) {
        // Intersects with the clip saved on top of the stack, not the Graphics' current clip.
        // Repeated calls within one push therefore do not narrow each other, and a pushClip must
        // come first; with an empty stack the index is -1 and throws.
        final int[] base = clipStack[clipStackPtr];
        RM.setRect(tmpClip, base);
        GCanvas.clipRect(tmpClip, x, y, w, h);
        setClip(g, tmpClip);
        return !RM.isRectEmpty(tmpClip);
    }

    /**
     * Clip the rectangle by rectangle (x1, y1, x2, y2). Fit the input rectangle with the current clip.
     * 
     * @return {@code true} if the clip area is not empty.
     */
    public final static boolean clipRect(Graphics g, int[] clip) {
        final int[] base = clipStack[clipStackPtr];
        RM.setRect(tmpClip, base);
        RM.intersectRect(tmpClip, clip);
        setClip(g, tmpClip);
        return !RM.isRectEmpty(tmpClip);
    }

    /**
     * Restores the previously saved clipping area. Retrieves the clip area from the stack and sets it.
     */
    public final static void popClip() {
        popClip(targetGraphics);
    }

    /**
     * Restores the previously saved clipping area. Retrieves the clip area from the stack and sets it.
     */
    public final static void popClip(Graphics g) {
        setClip(g, clipStack[clipStackPtr--]);
    }

    public final static void clipRect(int[] clip, int x, int y, int w, int h) {
        RM.setRect(tmpRect, x, y, w, h);
        RM.intersectRect(clip, tmpRect);
    }

    public final static void setClip(Graphics g, int[] rect) {
        final int x1 = rect[0];
        final int y1 = rect[1];
        final int x2 = rect[2];
        final int y2 = rect[3];
        // Rectangles here are corner pairs {x1, y1, x2, y2}, so {10, 20, 50, 60} becomes
        // setClip(10, 20, 40, 40).
        setClip(g, x1, y1, x2 - x1, y2 - y1);
    }

    public final static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final static int getCharWidth(final char c) {
        return RM.getCharWidth(c, targetGraphics.getFont());
    }

    public final static int getStringWidth(final String str) {
        return RM.getStringWidth(str, targetGraphics.getFont());
    }

    public final static int getFontHeight() {
        return targetGraphics.getFont().getHeight();
    }

    public final static void drawString(String message, int x, int y, int anchor) {
        targetGraphics.drawString(message, x, y, anchor);
    }

}
