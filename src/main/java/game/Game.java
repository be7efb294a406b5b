/*
 * Runs a flower-harvesting flight game and the menu screens around it, with all state kept in
 * static fields of one class that is never instantiated. The host calls init once and initGame or
 * restart to lay out terrain, flowers, obstacles and the bee, then calls onInput for each logic
 * tick and onDraw for each frame. onInput turns keys into steering and runs doGameLogic, which
 * refills flowers, advances the candy flower and combo timers and moves the view that onDraw later
 * clamps and paints. Harvested flowers build four-flower combos whose awards change score and
 * energy, and the HUD animates from that shared state. World positions are 10-bit fixed point, and
 * screen Y is world Y halved and lifted by terrain height; menu callbacks handle texts, high-score
 * name entry packed into integer options, and custom backgrounds.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.ISound;
import telvavio.Menu;
import telvavio.RM;
import telvavio.math3D.M3D;
import telvavio.math3D.Point2D;
import telvavio.util.GL;

/**
 * The constructor is private and every member is static, so callers reach everything as
 * Game.member and all rounds share these fields.
 */
public class Game {
    /**
     * Created once by init; restart resets this same bee in place instead of replacing it.
     */
    private static Bee playerBee;

    /* View coordinates: */
    private static int currentViewX;
    /**
     * Current and target view origins use the same 10-bit fixed point as world X (pixels shifted
     * left by 10); onDraw turns the current origin into whole-pixel windowX and windowY.
     */
    private static int currentViewY;
    private static int targetViewX;
    private static int targetViewY;
    /**
     * Top-left pixel of the window painted in the last onDraw, after clamping to mapBounds;
     * culling, edge icons and the on-screen tests all read it, so between frames they see the last
     * drawn window.
     */
    private static int windowX;
    private static int windowY;
    /**
     * onDraw reads the four entries as left, top, right and bottom pixel limits for the window;
     * initGame fills it from the terrain.
     */
    private static final int[] mapBounds = new int[4]; /* maximum/minimum screen coordinates */
    /**
     * Set by initGame from the terrain and then inset; flowerInitFirstTime copies it once as the
     * extent of the flower and obstacle grids.
     */
    public static final int[] beeBounds = new int[4]; /* max/min world coordinates */

    /**
     * Half the screen size in pixels, refreshed by screenSizeChanged; calculateView centres the
     * view with it and showGameMessage places messages from it.
     */
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Created once by initBackbuffer and reused for every round; the terrain is attached as its
     * layer 0 and it is painted first in onDraw.
     */
    private static ICircularBuffer backbuffer;

    private static RaycastTerrain terrain;

    /* Game message animation */
    private static int gameMessageText;
    /**
     * Counts down once per onDraw; showGameMessage sets 60, and restart sets -1 so no message
     * shows until a new one starts.
     */
    private static int gameMessageTime;
    private static int gameMessageTargetY;
    private static int gameMessageY;
    private static boolean gameMessageWaitOneFrame = false;

    private static int frameCount;
    /**
     * True from restart until doStart; while it is set onInput returns before steering or game
     * logic, and isInGame reports false.
     */
    private static boolean waitForPlayer = true;

    private static int currentTrack;
    private static int currentMission;
    private static int preparedMission;
    /**
     * Location index chosen for the track in initGame; it also selects the palette.
     */
    public static int currentLocation;

    /* HUD variables. */
    private static int sScore;
    /**
     * The first array holds the wanted value of each of the seven counters, the second the value
     * last split into digits, so digits are only recomputed when the two differ; restart fills the
     * second with -1 to force a full refresh.
     */
    private static final int[] hudCounterValuesNew = new int[7];
    private static final int[] hudCounterValues = new int[7];
    /**
     * Digit frames of all counters laid end to end, each counter taking as many slots as
     * RM.getValue(30, counter, 4); hudDrawScore starts reading at RM.getValue(30, counter, 3).
     */
    private static final int[] hudCounterFrames = new int[19];
    /**
     * Bit set of HUD parts to repaint; setHudDirty ORs parts in, and restart and notify pass
     * 0xffff to mark everything.
     */
    private static int hudRedrawInfo;
    private static boolean setSoftkeysDelayed;
    /**
     * Cleared by restart and set at the end of each onDraw; onInput clears setSoftkeysDelayed only
     * once a frame has been drawn.
     */
    private static boolean firstFrameDrawn;
    /**
     * Ticks until doStart; restart sets 0 so the next onInput starts play at once, after which it
     * rests at -1.
     */
    private static int gameStartCountdown;
    /**
     * Ticks until onGameFinish; -1 means play is running, and playerFinished sets 30, during which
     * onInput runs no game logic.
     */
    private static int gameFinishedCountdown;
    /**
     * sPlayerEnergy is the energy shown, sDesiredPlayerEnergy the value that drain and awards
     * change; flowerUpdate moves the shown value toward the desired one, rising 10 per tick and
     * dropping at once. 1024 means full for both.
     */
    private static int sPlayerEnergy;
    private static int sDesiredPlayerEnergy;
    /**
     * Cap for desired energy; an award above 100 percent scales it, but it never exceeds 1024.
     */
    private static int sMaxEnergy = 1024;
    private static int sEnergyStart = sMaxEnergy;
    /**
     * Drain accumulator in 10-bit fixed point, and the drain boost, which rises by 2 per flower
     * the player harvests up to 1024 and adds up to four extra energy units per tick in
     * updateEnergy.
     */
    private static int sEnergyDelta;
    private static int sEnergyDeltaPercentage;
    /**
     * Completed combos this round, split by whether the chain had reached six; the end screen
     * shows both, and onGameFinish offers the hint screen when both are zero.
     */
    private static int sNumCombosNormal;
    private static int sNumCombosSuper;
    private static int [] HUD_FLOWER_ICON_COLORS =
    {
        -15722315, -6540825, -4359416, -4904704, -5373977
    };
    /**
     * Internal sound IDs already prepared, with 0 marking a free slot; created by the first
     * prepareSounds call.
     */
    static int [] sPreparedSoundId = null;
    /**
     * Two end-screen particles of five ints each: x and y in 10-bit fixed point, their per-frame
     * velocities, and remaining life in frames.
     */
    private static int[] sEndScreenZZZ;
    private static String[] sEndScreenText;
    /**
     * Row the last score was entered at, or -1 when it made no entry; read by the end-screen text,
     * the name entry and the highlighted high-score row.
     */
    private static int sHighscorePos = 0;
    /**
     * Global frame number of the previous onDraw; a gap larger than one means a frame was skipped,
     * and the HUD is then marked fully dirty.
     */
    private static int sLastDrawnFrame = 0;
    private static int sSteeringAngle = 0;
    /**
     * Shown energy below this, about a fifth of 1024, makes the energy bar flash, and below half
     * of it the flash rate doubles.
     */
    private static int ENERGY_WARNING_START_VAL = 204;
    private static boolean sHudEnergyBarFlashOn;
    private static boolean sHudBackgroundDirty;

    /* Size of the score digit sprite plus one pixel of spacing. */
    private static int sHudScoreDigitWidth = 0;
    private static int sHudScoreDigitHeight = 0;
    /**
     * Per tab, four tabs in all: the flower type shown, the vertical offset from 0 (raised) to tab
     * height minus 3 (lowered), and the per-frame step of plus or minus 4.
     */
    private static int[] hudTabsType = null;
    private static int[] hudTabsY = null;
    private static int[] hudTabsLastRenderPos = null;
    private static int[] hudTabsDY = null; /* for animation, delta Y */
    /**
     * One bit per tab needing repaint; -1 sets every bit.
     */
    private static int hudTabDirty = 0;
    private static int hudTabsWidth = 0;
    private static int hudTabsHeight = 0;
    private static int hudTabsLeft = 0;
    private static int hudTabsBottom = 0;

    private static int hudSparksIntensity = 0;
    /**
     * Spark pool of HUD_SPARKS_MAX records of four ints each: x, y, animation frame (-1 marks a
     * free slot) and frame step.
     */
    private static int[] hudSparks = null;
    private static final int HUD_SPARKS_MAX = 200;
    private static int hudSparksNumFrames = 0; /* sprite frames */
    /**
     * Spawn accumulator in 10-bit fixed point: each tick adds hudSparksIntensity times 20, and
     * every whole 1024 spawns one spark.
     */
    private static int hudSparksNumSpawnFP = 0;
    /**
     * Shared offset added to every spark's y during the combo-award drop, and how much it grows
     * per tick.
     */
    private static int hudSparksY = 0;
    private static int hudSparksDY = 0;
    /**
     * comboAward sets the award flag to spawn three sparks per tick and run the drop; the kill-all
     * flag then blocks new sparks until every live spark has finished.
     */
    private static boolean hudSparksComboAward = false;
    private static boolean hudSparksKillAll = false;

    /* Score drop effect variables: */
    private static int sHudScoreEffectDelta = 0;
    /**
     * Ticks the score drop waits before it starts rising: 20, or 40 for a full chain.
     */
    private static int sHudScoreEffectTimer = 0;
    /**
     * Screen y of the score drop and its upward speed, which grows by 2 each tick.
     */
    private static int sHudScoreEffectPosY = 0;
    private static int sHudScoreEffectVY = 0;
    private static int sHudScoreEffectChainLength = 0;
    private static boolean sHudScoreEffectComboIsSuper;
    private static boolean sHudScoreEffectIsCombo;

    /* Variables for name entry in high score table. */
    private static byte[] sHighscoreNameCharacters = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
    /**
     * Current three name bytes and each byte's index into sHighscoreNameCharacters, where index 1
     * is 'A'.
     */
    private static byte[] sHighscoreNameBytes = new byte[3];
    private static byte[] sHighscoreNameIndices = new byte[3];
    /**
     * Name position under the cursor, wrapped to 0..2.
     */
    private static int sHighscoreNameCursorPos = 0;
    /**
     * Set when default names could not be read yet; onPrepareMenuChange redoes the defaults on the
     * next main or high-score menu.
     */
    private static boolean sHighscoreNeedsInit = false;

    private static boolean sHelpMenuTextIsPrepared = false;

    /**
     * Countdowns lowered by 50 per menuProcessActions call; when one passes below zero the outro
     * or the expired screen moves on.
     */
    private static int sOutroTimer = 0;
    private static int sSwitchToOutroTimer = 0;

    /* Flowers variables. */
    private static int sFlowers[][] = null;
    /**
     * sFlowers holds one seven-int record per flower: type, grid x, grid y, offsets x and y in
     * 10-bit fixed point, animation state and frame; only the first sFlowersCount records are
     * live, and flowerRemove keeps them packed.
     */
    private static short sFlowerGrid[][] = null; /* Value is -1 if square is free, or the index into sFlowers if not. */
    /**
     * Filled by flowerInitAll from RM.getValue(61, type, attribute); attribute 0 is used as the
     * sprite and 1 as the pick threshold, while 2 (award row) and 3 (icon frame) are read from RM
     * directly.
     */
    private static int FLOWER_TYPE_ATTRIBUTES[][] = null; /* [flower type][attribute]. */
    private static int FLOWER_NUM_TYPES;
    private static int FLOWER_NUM_ATTRIBUTES;
    /**
     * Per type, the index of the flower nearest the bee or its orbit centre and that squared
     * distance, rebuilt every tick by flowerUpdateClosestOfTypes; -1 means none.
     */
    private static int sFlowerClosestOfType[] = null;
    private static long sFlowerCurrentClosestOfTypeDistSq[] = null;

    /* Flower grid variables: */
    private static int sFlowerGridSquareSizeX = 150 << 10;
    /**
     * Squares start at 150 pixels in 10-bit fixed point; flowerInitFirstTime widens them so a
     * whole number of squares spans the world.
     */
    private static int sFlowerGridSquareSizeY = sFlowerGridSquareSizeX;
    private static int sFlowerWorldMinX = 0;
    private static int sFlowerWorldMaxX = 0;
    private static int sFlowerWorldMinY = 0;
    private static int sFlowerWorldMaxY = 0;
    private static int sFlowerGridSqCountX;
    private static int sFlowerGridSqCountY;
    /**
     * Number of flowers the field is topped up to: 591/1024, about 58 percent, of the grid
     * squares.
     */
    private static int sFlowerCountLevelFull = 0;
    private static short sFlowersCount = 0;
    /**
     * How many types, counted down from the highest index, flowerQueryClosestOnOrOffScreen
     * considers; the first layout sets it to all types.
     */
    private static int sFlowerNumTypesAvailable = 2;
    private static boolean sFlowerFirstTimeInit = true;
    /**
     * Window extents in pixels (x lower, y upper), refreshed by flowerDrawAll each frame and read
     * by rectIsOnScreen to cull sprites.
     */
    private static Point2D sFlowerDrawScreenExtentsX;
    private static Point2D sFlowerDrawScreenExtentsY;
    /**
     * Types harvested in the current combo, up to four, and the four-flower sequences copied from
     * RM data 62.
     */
    private static int[] sComboFlowersSinceLast = null;
    private static int[][] sComboFlowers = null;
    private static int sComboCount = 0;
    private static int sComboKnown = 0; /* Bitfield of completed combos. */
    /**
     * Flowers collected in the current combo (0..4), the sequence they still match (-1 for none),
     * and whether that sequence's award has been given.
     */
    private static int sComboFlowerCount = 0;
    private static int sCombo;
    private static boolean sComboCompleted;
    /**
     * Completed combos in a row, 0..6: it multiplies combo scores, shortens the time allowed
     * between flowers, and at 6 counts the combo as super.
     */
    private static int sComboChainLength;
    /**
     * Ticks left to take the next flower before the combo aborts, the value it was last set to
     * (used to sink the tabs), and the allowance used whenever a flower is taken.
     */
    private static int sComboTimeToContinueCombo;
    private static int sComboTimeToContinueComboMax;
    private static int sComboTimeBetweenFlowers;

    /* Static obstacles variables */
    private static int [][] sObstacles = null;
    /**
     * Obstacle records of seven ints: sprite, grid x, grid y, offsets x and y, animation frame and
     * animation state; sObstacleGrid maps each 200-pixel square to an obstacle index or -1.
     */
    private static short [][] sObstacleGrid = null;

    /* Candy motherflower variables: */
    private static int sCandyTimer = 0;
    private static int sCandyLifeTime = 0; /* The maximum lifetime for candy. */
    private static int sCandyAnimFrame = 0;
    private static int sCandySpawnDelay = 0; /* How long to wait before spawning. */
    private static int sCandySpriteIdx = 0; /* Index to the sprites array. */
    private static short sCandyFlowerIdx = 0; /* The index into the flower array. */
    private static boolean sCandyPresent = false;
    /**
     * While the candy is present no new one spawns; the harvested flag starts its exit countdown.
     */
    private static boolean sCandyHarvested = false;
    private static boolean sCandyFlashOn = true;
    private static int sCandyFlashTime = 0; /* Flash this many ticks before death. */
    private static int sCandySpawnDelayMin = 0;
    private static int sCandySpawnDelayMax = 0;

    /* Tutorial variables: */
    private static int [][] sTutorialMessagesToDisplay = null;
    /**
     * Pending tutorial messages as id and delay pairs, packed in the first rows of a 32-row array.
     */
    private static int sTutorialNumMessagesToDisplay = 0;
    
    /* Demo variables: */
    private static int sDemoNumHarvestedFlowers = 0;
    
    private Game() {
    }

    private static void showMessage(int text) {
        // The caption is string 14, "Tutorial: %0", so it is filled in first.
        prepareOptionsScreen();
        Menu.setSelectedItem(0);
        Menu.showMessage(14, text, 24, -1, false);
    }

    /**
     * Height in pixels at a world position; every world-to-screen Y conversion subtracts it.
     */
    protected static final int getTerrainHeight(int x, int y) {
        return terrain.getHeight(x, y);
    }

    /**
     * Play counts as on once doStart has cleared waitForPlayer; restart turns it off again.
     */
    public static final boolean isInGame() {
        return !waitForPlayer;
    }

    /** calculate the position of the view window */

    private static final void calculateView(Bee player, boolean smooth) {
        // Works in 10-bit fixed point: the view origin is the tracked point minus half the screen,
        // pushed further in the direction of travel. With a 240-pixel-wide screen, screenWFP is
        // 122880 and the look-ahead is capped at 30720, thirty pixels.
        final int screenWFP = halfWidth << 10;
        final int screenHFP = halfHeight << 10;

        /* Maximum look-ahead: a quarter of the half screen size. */
        final int viewAheadX = screenWFP >> 2;
        final int viewAheadY = screenHFP >> 2;

        int targetX;
        int targetY;
        // Reference is the bee's position from the previous tick, projected like the screen: Y
        // halved and lifted by the bee's height Z.
        final int currentX = player.getWorldPositionOldX();
        final int currentY = (player.getWorldPositionOldY() >> 1) - player.getWorldPositionOldZ();

        if(player.isOrbitting()) {
            /* If we're orbitting, track the center of the orbit. */
            targetX = player.getOrbittingCenterX();
            targetY = player.getOrbittingCenterY() >> 1;
        } else {
            /* else track the bee, shifted by its velocity: */
            targetX = player.getWorldPositionX() - (player.getVelocityVector().x << 1);
            // While moving, X is pulled back by twice the velocity and Y is shifted by it once.
            targetY = ((player.getWorldPositionY() >> 1) - player.getWorldPositionZ()) + player.getVelocityVector().y;
        }

        /* The fixed point filter ratio. */
        final int RATIO = 146;

        /* Look ahead in the direction of movement: */
        int viewAheadAddX = ((targetX - currentX) << 10) / RATIO << 2;
        // The target's lead over the last position is scaled by 1024/146 and then by 4, about 28
        // times; a lead of 512 units (half a pixel) gives 524288 / 146 = 3591, times 4 = 14364.
        int viewAheadAddY = ((targetY - currentY) << 10) / RATIO << 2;

        /* targetX and y are the view window: */
        targetViewX = targetX - screenWFP;
        targetViewY = targetY - screenHFP;

        // Clamping keeps the look-ahead within a quarter of the half screen in each direction.
        viewAheadAddX = GCanvas.clamp(viewAheadAddX, -viewAheadX, viewAheadX);
        viewAheadAddY = GCanvas.clamp(viewAheadAddY, -viewAheadY, viewAheadY);

        targetViewX += viewAheadAddX;
        targetViewY += viewAheadAddY;

        /* How far behind are we? */
        final int deltaX = (targetViewX - currentViewX);
        final int deltaY = (targetViewY - currentViewY);

        /* Try to catch up: */
        if(smooth) {
            // Smooth mode closes 146/1024 of the gap per tick, about a seventh; a 10240-unit
            // (ten-pixel) gap moves 1460. restart passes false so the view jumps straight to the
            // target.
            currentViewX += (deltaX * RATIO) >> 10;
            currentViewY += (deltaY * RATIO) >> 10;
        } else {
            currentViewX += deltaX;
            currentViewY += deltaY;
        }
    }

    /* ************************************************************************/
    /** game onDraw() */

    static final public void onDraw(Graphics g) {
        // Draw order sets the layering: terrain, then shadow, flowers, obstacles, focus marker and
        // bee in world space, then the game message and HUD in screen space, each covering what
        // came before.
        int delta;

        if((GCanvas.getGlobalFrameCount() - sLastDrawnFrame) > 1) {
            /* Was there a dropped frame? Force full hud refresh. */
            sHudBackgroundDirty = true;
            hudTabDirty = -1;
        }
        sLastDrawnFrame = GCanvas.getGlobalFrameCount();

        final int targetWidth = GCanvas.getWidth();
        final int targetHeight = GCanvas.getHeight();

        g.setClip(0, 0, targetWidth, targetHeight);

        /* Scroll game view: */
        windowX = currentViewX >> 10;
        windowY = currentViewY >> 10;

        // The window is clamped to mapBounds; the right and bottom checks come second, so a map
        // narrower than the screen ends up at the right or bottom limit minus the screen size.
        if(windowX < mapBounds[0]) windowX = mapBounds[0];
        if((windowX + targetWidth) > mapBounds[2])
            windowX = mapBounds[2] - targetWidth;

        if(windowY < mapBounds[1]) windowY = mapBounds[1];
        if((windowY + targetHeight) > mapBounds[3])
            windowY = mapBounds[3] - targetHeight;

        // The backbuffer paints from the same clamped window that the world-space drawing below
        // uses.
        backbuffer.setMapPosition(windowX, windowY);
        backbuffer.paint(g);

        // Translating by the negative window lets flowers, obstacles and the bee draw at their
        // world-derived pixel positions; the translate back afterwards restores screen space for
        // the message and HUD.
        g.translate(-windowX, -windowY);

        /* Shadow first, so everything else is drawn above it: */
        playerBee.castShadow(g);

        // flowerDrawAll also refreshes the window extents that cullOrDrawSprite reads, so it has
        // to run before any other culled drawing in the frame.
        flowerDrawAll(g);
        hudDrawFlowerFocus();

        // The bee is only drawn when its estimated screen bounds meet the window.
        if(RM.intersects(playerBee.getEstimatedScreenBounds(), windowX, windowY,
                    GCanvas.getWidth(), GCanvas.getHeight())) {
            playerBee.onDraw(g);
        }

        g.translate(windowX, windowY);

        // The message moves a quarter of the remaining distance to its target each frame; with 30
        // frames left the target becomes two small-font lines above the top, so the 60 frames set
        // by showGameMessage split into sliding in and sliding out.
        if(--gameMessageTime > 0) {
            delta = (gameMessageTargetY - gameMessageY) >> 2;
            gameMessageY += delta;

            if(gameMessageTime <= 30) {
                if(gameMessageTargetY > 0) {
                    gameMessageTargetY = -(GCanvas.FONT_SMALL_HEIGHT << 1);
                }
            }

            // A black copy one pixel right and down first, then the coloured text over it, gives a
            // drop shadow.
            Menu.drawMenuItem(g, GCanvas.FONT_SMALL, 0xFF000000, RM.t(gameMessageText), halfWidth + 1, gameMessageY + 1, Graphics.TOP | Graphics.HCENTER);
            Menu.drawMenuItem(g, GCanvas.FONT_SMALL, 0xFFA0FF0A, RM.t(gameMessageText), halfWidth, gameMessageY, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, 0, GCanvas.getWidth(), GCanvas.getHeight());

        // The HUD draws after the translate back, in plain screen coordinates, with the clip reset
        // to the whole screen.
        drawHud(g, playerBee);

        /* cheats */
        if(GCanvas.cheatEnabled(8)) { /* show world position */
            // Debug overlay showing the bee's world position in whole pixels over a black box
            // sized to the text.
            final int beeScreenPosX = playerBee.getWorldPositionX() >> 10;
            final int beeScreenPosY = playerBee.getWorldPositionY() >> 10;
            final String beeScreenPosStr = "" + beeScreenPosX + ", " + beeScreenPosY;
            final int beePosStringWidth = RM.getStringWidth(beeScreenPosStr, GCanvas.FONT_SMALL) + 2;
            g.setFont(GCanvas.FONT_SMALL);
            g.setColor(0);
            g.fillRect(0, 0, beePosStringWidth, GCanvas.FONT_SMALL_HEIGHT);
            g.setColor(0xFFFFFFFF);
            g.drawString(beeScreenPosStr, 1, 0, 0);
        }

        if(GCanvas.cheatEnabled(3)) { /* show version */
            final String versionString = "Build_20071008";
            g.setFont(GCanvas.FONT_SMALL);
            g.setColor(0);
            g.fillRect(0, 0, RM.getStringWidth(versionString, GCanvas.FONT_SMALL) + 2, GCanvas.FONT_SMALL_HEIGHT);
            g.setColor(0xFFFFFFFF);
            g.drawString(versionString, 1, 0, 0);
        }

        // Lets onInput know at least one frame has been shown since restart.
        firstFrameDrawn = true;
    }

    /**
     * ORs the part into hudRedrawInfo, so marking the same part twice changes nothing.
     */
    private static final void setHudDirty(int part) {
        hudRedrawInfo |= part;
    }

    /**
     * World X and screen X differ by a 10-bit shift; world Y is also halved on screen, which is
     * why flowerDrawAll shifts Y by 11.
     */
    public static int getWorldXToScreenXShift() {
        return 10;
    }

    public static int getScreenXFromWorldPosX(int x) {
        return (x >> getWorldXToScreenXShift());
    }

    /** Return extents of screen in param vector x = lower and y = upper. */
    private static void getScreenExtentsX(Point2D p) {
        // Lower and upper edges come from windowX, so they describe the window of the last onDraw.
        p.x = windowX; p.y = p.x + GCanvas.getWidth();
    }

    /** Return extents of screen in param vector x = lower and y = upper. */
    private static void getScreenExtentsY(Point2D p) {
        p.x = windowY; p.y = p.x + GCanvas.getHeight();
    }

    /**
     * World Y becomes pixels, is halved, then lifted by the terrain height. For example, y 204800
     * with height 12 gives 100 - 12 = 88.
     */
    public static int getScreenYFromWorldYAndTerrainHeight(int y, int terrainHeight) {
        return (y >> 10 >> 1) - terrainHeight;
    }

    /**
     * Same projection as the method above, but reads the terrain height at x, y itself.
     */
    public static int getScreenYFromWorldPos(int x, int y) {
        return (y >> 10 >> 1) - getTerrainHeight(x, y);
    }


    /**
     * Overload with no shift of the culling box.
     */
    private final static boolean cullOrDrawSpriteOnGround(Graphics g, int spriteID, int animFrame, int worldX, int worldY) {
        return cullOrDrawSpriteOnGround(g, spriteID, animFrame, worldX, worldY, 0, 0);
    }

    private final static boolean cullOrDrawSpriteOnGround(Graphics g, int spriteID, int animFrame, int worldX, int worldY, int xOffset, int yOffset) {
        // A frame index above the sprite's last frame is held at the last frame.
        int maxFrame = GCanvas.getSpriteFrames(spriteID) - 1;
        if(animFrame > maxFrame) {
            animFrame = maxFrame;
        }
        // Projects to pixels with Y halved and lifted by terrain height; the offsets only move the
        // culling box, while the sprite itself is drawn at the projected point.
        return cullOrDrawSprite(g, spriteID, worldX >> 10,
                (worldY >> 10 >> 1) - getTerrainHeight(worldX, worldY),
                xOffset, yOffset, animFrame);
    }

    /** Return true if there is overlap between range A and B. */
    private final static boolean overlapsRange(int lowerA, int upperA, Point2D B) {
        // Comparisons are strict, so ranges that only touch do not overlap: 10..20 against 20..30
        // gives false.
        if(lowerA < B.y && upperA > B.x) {
            return true;
        }
        return false;
    }

    /** Return true if the given rect overlaps the current screen extents. */
    private final static boolean rectIsOnScreen(int left, int right, int bottom, int top) {
        // Uses the window extents stored by flowerDrawAll in the same frame.
        if(overlapsRange(left, right, sFlowerDrawScreenExtentsX) && overlapsRange(bottom, top, sFlowerDrawScreenExtentsY)) {
            return true;
        }
        return false;
    }

    /** Return whether the drawing was completed. */
    private final static boolean cullOrDrawSprite(Graphics g, int spriteID, int screenX, int screenY, int xOffset, int yOffset, int animFrame) {
        // The culling box is centred horizontally on screenX at the sprite width and runs from
        // screenY plus yOffset down by the sprite height; true means the sprite was drawn.
        int left = screenX + xOffset;
        int right = left;
        int bottom = screenY + yOffset;
        int top = bottom;

        /* The width: */
        int estimatedSpriteBoundsWidth = GCanvas.getSpriteWidth(spriteID);
        if(rectIsOnScreen(left - (estimatedSpriteBoundsWidth >> 1), right + (estimatedSpriteBoundsWidth >> 1),
                bottom, top + GCanvas.getSpriteHeight(spriteID))) {
            GCanvas.drawSprite(spriteID, screenX, screenY, animFrame);
            return true;
        }
        return false;
    }

    /** For each flower type whose closest flower is off screen, draw an icon
     * at the screen border in the direction of that flower.
     */
    private static final void hudDrawClosestFlowersIcons(Graphics g) {
        // Two points are taken with locPoint2D and returned with locFree in reverse order at the
        // end; the continue paths keep them, so the frees after the loop are the only release.
        Point2D p, d;
        p = M3D.locPoint2D();
        d = M3D.locPoint2D();

        final int smallGap = 5;

        /* Left upper corner of rect for flower icon to render: */
        int l, t;
        // The icons stay inside a rectangle inset 5 pixels from each edge of the window, expressed
        // in world-space pixels (window position plus offset).
        l = windowX + smallGap; t = windowY + smallGap;
        /* Right down corner of rect for flower icon to render: */
        int r, b;
        r = windowX + GCanvas.getWidth() - smallGap; b = windowY + GCanvas.getHeight() - smallGap;

        int sx, sy; /* Screen Center */
        sx = windowX + (GCanvas.getWidth() >> 1);
        sy = windowY + (GCanvas.getHeight() >> 1);
        /* Center of rendering bounding box: */
        sx <<= 10; sy <<= 10;
        /* The same rect in fixed point: */
        final int lFP = l << 10;
        // Clipping runs in 10-bit fixed point so the ratios below keep fractional precision.
        final int tFP = t << 10;
        final int rFP = r << 10;
        final int bFP = b << 10;
        // Per type: no icon when the type has no nearest flower or that flower already projects
        // inside the rectangle; otherwise the point is moved from the flower toward the screen
        // centre until it lies on the rectangle border.
        for(int flowerType = 0; flowerType < FLOWER_NUM_TYPES; ++flowerType) {
            int flowerIdx = flowerQueryClosestOfType(flowerType);
            if(flowerIdx == -1) {
                continue;
            }
            p.set(flowerGetWorldPosX(flowerIdx), flowerGetWorldPosY(flowerIdx));
            int closestObjectX, closestObjectY;
            closestObjectX = getScreenXFromWorldPosX(p.x);
            closestObjectY = getScreenYFromWorldPos(p.x, p.y);
            if(closestObjectX >= l && closestObjectX <= r
                && closestObjectY >= t && closestObjectY <= b) {
                continue;
            }
            // From here p is the flower's projected position in fixed point and d the vector from
            // it to the screen centre.
            p.set(closestObjectX << 10, closestObjectY << 10);
            d.set(sx, sy);
            d.sub(p);
            /* Halve far away vectors: */
            if(Math.abs(d.x) > 600000 || Math.abs(d.y) > 600000) {
                // A flower more than 600000 units (about 586 pixels) away on either axis is
                // replaced by the midpoint between it and the centre, halving d.
                d.shiftR(1);
                p.set(sx, sy);
                p.sub(d);
            }
            // Anything still 1000000 units or more away gets no icon; this limit also keeps the
            // distances shifted left by 10 below, at most about 1.02 billion, inside the int
            // range.
            if(Math.abs(d.x) >= 1000000 || Math.abs(d.y) >= 1000000) {
                continue;
            }

            // Flags record which border the point was pulled onto, so after the rounded scaled
            // moves it can be snapped exactly onto that border.
            final int CLIP_LEFT = 1;
            final int CLIP_RIGHT = (1 << 1);
            final int CLIP_BOTTOM = (1 << 2);
            final int CLIP_TOP = (1 << 3);
            int region = 0;
            int divisor;
            // For the left border the ratio is the overshoot past the border over the distance to
            // the centre, in 10-bit fixed point: 20 pixels past with the centre 120 pixels away
            // gives 20971520 / 122880 = 170, about a sixth. The zero check skips a point level
            // with the centre.
            if(p.x < lFP) {
                divisor = sx - p.x;
                if(divisor != 0) {
                    p.addScaled(d, ((lFP - p.x) << 10) / divisor);
                    region |= CLIP_LEFT;
                }
            }
            if(p.y < tFP) {
                divisor = sy - p.y;
                if(divisor != 0) {
                    p.addScaled(d, ((tFP - p.y) << 10) / divisor);
                    region |= CLIP_TOP;
                }
            }
            // Right and bottom borders use the same ratio with the differences mirrored, because
            // there the point lies beyond the centre.
            if(p.x > rFP) {
                divisor = p.x - sx;
                if(divisor != 0) {
                    p.addScaled(d, ((p.x - rFP) << 10) / divisor);
                    region |= CLIP_RIGHT;
                }
            }
            if(p.y > bFP) {
                divisor = p.y - sy;
                if(divisor != 0) {
                    p.addScaled(d, ((p.y - bFP) << 10) / divisor);
                    region |= CLIP_BOTTOM;
                }
            }

            if((region & CLIP_LEFT) > 0) {
                p.x = lFP;
            }
            if((region & CLIP_RIGHT) > 0) {
                p.x = rFP;
            }
            if((region & CLIP_TOP) > 0) {
                p.y = tFP;
            }
            if((region & CLIP_BOTTOM) > 0) {
                p.y = bFP;
            }

            // Screen position is recovered by subtracting the window; the frame per type comes
            // from RM.getValue(61, type, 3), the same frame used by the tabs and combo preview.
            GCanvas.drawSprite(g, 18, (p.x >> 10) - windowX,
                    (p.y >> 10) - (windowY),
                    RM.getValue(61, flowerType, 3));
        }
        M3D.locFree(d);
        M3D.locFree(p);
    }

    private static final void hudDrawFlowerFocus() {
        // Marks the flower being pollinated while orbiting, else the nearest flower of any counted
        // type or the candy; sprite 26 is lifted by a sixth of its height. It runs inside the
        // world-space part of onDraw, so the position needs no window subtraction.
        int localFlower = -1;

        if(playerBee.isOrbitting()) {
            localFlower = playerBee.getPollinationTarget();
        } else {
            localFlower = flowerQueryClosestOnOrOffScreen(
                    playerBee.getWorldPositionX(), playerBee.getWorldPositionY(), true);
        }

        Point2D p = Point2D.tmp0;
        flowerCalcScreenPos(localFlower, p);
        GCanvas.drawSprite(26, p.x, p.y - (GCanvas.getSpriteHeight(26) / 6), 0);
    }

    /**
     * Three layers centred 8 pixels above the bottom: frame sprite 27, sprite 29 clipped to the
     * desired energy, then sprite 28 clipped to the shown energy. Because shown energy climbs
     * toward desired by 10 per tick, the strip between the two shows energy still arriving.
     */
    private static final void hudDrawEnergyBar(Graphics g) {
        int right, bottom;
        int width, height;
        width = GCanvas.getSpriteWidth(27);
        bottom = GCanvas.getHeight();
        right = GCanvas.getWidth();
        bottom -= 8;

        sHudBackgroundDirty = false;

        GCanvas.drawSprite(27, ((right - width) >> 1), bottom, 0);
        width = GCanvas.getSpriteWidth(28);
        height = GCanvas.getSpriteHeight(28);
        right = GCanvas.getWidth();
        bottom = GCanvas.getHeight() - 8 - 2;

        // Clip widths scale with energy out of 1024: an 80-pixel bar at desired 512 shows 40
        // pixels.
        final int desired = width * sDesiredPlayerEnergy >> 10;

        int left = (right - width) >> 1;
        // pushClip and popClip surround each clipped draw so the clip in force before is restored.
        GCanvas.pushClip(g); /* Use clip for final draw. */
        GCanvas.setClip(g, left, bottom - height, desired, height);
        GCanvas.drawSprite(29, left, bottom, 0);
        GCanvas.popClip();

        /* Flash when energy is low, faster when very low: */
        final int globalFrameCount = GCanvas.getGlobalFrameCount();
        // Below the warning value the visible state toggles every fourth frame, below half of it
        // every second frame; at or above it the bar is always shown.
        if(sPlayerEnergy < ENERGY_WARNING_START_VAL) {
            if(globalFrameCount % ((sPlayerEnergy < (ENERGY_WARNING_START_VAL >> 1)) ? 2 : 4) == 0) {
                sHudEnergyBarFlashOn = !sHudEnergyBarFlashOn;
            }
        } else {
            sHudEnergyBarFlashOn = true;
        }
        if(sHudEnergyBarFlashOn) {
            final int current = width * sPlayerEnergy >> 10;
            GCanvas.pushClip(g); /* Use clip for final draw. */
            GCanvas.setClip(g, left, bottom - height, current, height);
            GCanvas.drawSprite(28, left, bottom, 0);
            GCanvas.popClip();
        }
    }

    private static final void hudDrawScore(Graphics g) {
        // Walks every counter row of RM data 30 but only draws row 3, the score, centred from its
        // digit count; each digit frame comes from hudCounterFrames starting at the row's start
        // index.
        final int hudCountersCount = RM.getHeight(30);
        for(int hudCounterIndex = 0; hudCounterIndex < hudCountersCount; ++hudCounterIndex) {
            if(hudCounterIndex !=  3) { /* 3 = SCORE */
                continue;
            }
            final int currentHudCounterDigitsCount = RM.getValue(30, hudCounterIndex, 4);
            int posX = 0;
            if(hudCounterIndex == 3) { /* SCORE */
                posX = (GCanvas.getWidth() - (sHudScoreDigitWidth * currentHudCounterDigitsCount)) >> 1;
            } else {
                posX = RM.getValue(30, hudCounterIndex, 0);
            }
            final int posY = RM.getValue(30, hudCounterIndex, 1);
            int index = RM.getValue(30, hudCounterIndex, 3);
            for(int hudCounterDigitIndex = 0; hudCounterDigitIndex < currentHudCounterDigitsCount; ++hudCounterDigitIndex) {
                GCanvas.drawSprite(16, posX, posY, hudCounterFrames[index++]);
                posX += sHudScoreDigitWidth;
            }
        }
    }

    /**
     * Layout that depends on sprite and screen sizes; init calls it after the backbuffer, terrain
     * and bee exist.
     */
    private static final void hudInit() {
        sHudBackgroundDirty = true;
        // Digit pitch is the sprite width plus a one-pixel gap, and the height likewise.
        sHudScoreDigitWidth = GCanvas.getSpriteWidth(16) + 1;
        sHudScoreDigitHeight = GCanvas.getSpriteHeight(16) + 1;

        hudTabsInit();
        hudSparksInit();

        /* Used by end game screen: */
        sEndScreenZZZ = new int[10]; /* 2 ZZZ at 5 ints each. */
        sEndScreenText = new String[3];
    }

    /**
     * hudDrawTabs applies these steps each frame: -4 moves toward 0 (raised), +4 toward tab height
     * minus 3 (lowered).
     */
    private static final void hudTabsUp(int index) {
        hudTabsDY[index] = -4;
    }

    private static final void hudTabsDown(int index) {
        hudTabsDY[index] = +4;
    }

    private static final void hudTabsAllDown() {
        for(int i = 0; i < 4; ++i) {
            hudTabsDown(i);
        }
    }

    /**
     * Does nothing until hudTabsInit has allocated the arrays; restart calls it every round to
     * lower all tabs and mark them dirty.
     */
    private static final void hudTabsReset() {
        if(hudTabsType != null) {
            /* All tabs lowered: */
            for(int i = 0; i < 4; ++i) {
                hudTabsType[i] = 0;
                hudTabsY[i] = hudTabsHeight - 3;
                hudTabsDY[i] = 4;
                hudTabDirty |= (1 << i);
            }
        }
    }

    private static final void hudTabsInit() {
        /* Tabs init: */
        hudTabsWidth = GCanvas.getSpriteWidth(14);
        hudTabsHeight = GCanvas.getSpriteHeight(14);
        // Four tabs side by side, centred horizontally, with their strip ending 29 pixels (8 plus
        // 21) above the bottom.
        hudTabsLeft = (GCanvas.getWidth() - (4 * hudTabsWidth)) >> 1;
        hudTabsBottom = GCanvas.getHeight() - 8 - 21;

        hudTabsType = new int[4];
        hudTabsY = new int[4];
        hudTabsDY = new int[4];
        hudTabsReset();
    }

    /**
     * Makes the current sinking permanent: each tab's distance from the lowered position is scaled
     * by the fraction of combo time left. With height 20 (lowered at 17), a raised tab at half
     * time ends at 8; when called after the timer hit zero every tab lands at 17. The divisor
     * starts at 300 from restart.
     */
    private static final void hudTabsSetPosYFromComboPercentage() {
        /* Set the positions of the tabs, according to percentage that we have
         * left of the combo timer:
         */
        int percent = sComboTimeToContinueCombo << 10;
        percent /= sComboTimeToContinueComboMax;
        for(int tabIndex = 0; tabIndex < 4; ++tabIndex) {
            final int startPosY = hudTabsHeight - 3;
            int currentPos = (hudTabsY[tabIndex] - startPosY) * percent >> 10;
            hudTabsY[tabIndex] = currentPos + startPosY;
        }
    }

    private static final void hudDrawTabs(Graphics g, Bee player) {
        for(int tabIndex = 0; tabIndex < 4; ++tabIndex) {
            // Each tab moves by its step and is clamped to 0..height-3, so it stops once fully
            // raised or lowered.
            hudTabsY[tabIndex] += hudTabsDY[tabIndex];
            hudTabsY[tabIndex] = GCanvas.clamp(hudTabsY[tabIndex], 0, hudTabsHeight - 3);
        }

        int yPos = 0;
        int left = hudTabsLeft;
        int bottomPos = hudTabsBottom;

        /* Combo Timer animation: Get percentage: */
        int percent = 1 << 10;
        // While the combo timer runs, tabs are drawn between their real offset and the lowered
        // position in proportion to the time left, so they sink as time runs out; with no timer
        // they draw at their offset.
        if(sComboTimeToContinueCombo > 0) {
            percent = sComboTimeToContinueCombo << 10;
            percent /= sComboTimeToContinueComboMax;
        }

        // Clip to the tab strip so the part of a lowered tab below the strip stays hidden.
        GCanvas.pushClip(g);
        GCanvas.setClip(g, 0, bottomPos - hudTabsHeight, GCanvas.getWidth(), hudTabsHeight);
        g.setColor(0x00214242);
        for(int currentTabIndex = 0; currentTabIndex < 4; ++currentTabIndex) {
            /* Draw. */
            final int startPosY = hudTabsHeight - 3;
            yPos = (hudTabsY[currentTabIndex] - startPosY) * percent >> 10;
            yPos += startPosY;
            GCanvas.drawSprite(14, left, bottomPos + yPos, RM.getValue(61, hudTabsType[currentTabIndex], 3));
            left += hudTabsWidth;
        }
        GCanvas.popClip();
    }

    /**
     * Every slot starts free with frame -1; the frame count of sprite 15 bounds each spark's
     * animation.
     */
    private static final void hudSparksInit() {
        hudSparks = new int[HUD_SPARKS_MAX * 4];
        for(int i = 0; i < HUD_SPARKS_MAX; ++i) {
            hudSparks[i * 4 + 2] = -1;
        }
        hudSparksNumFrames = GCanvas.getSpriteFrames(15);
    }

    /**
     * Starts the drop only when none is running; hudDrawSparks stops it at the tab height.
     */
    private static final void hudSparksStartDrop() {
        if(hudSparksDY == 0) {
            hudSparksY = 0;
            hudSparksDY = +2;
        }
    }

    private static final void hudSparksAdd(int left, int right, int bottom, int top) {
        final int offset = hudSparksFindEmptyOffset();
        if(offset != -1) {
            hudSparksSet(offset, left, right, bottom, top);
        }
    }

    /**
     * Spawns over the tab strip and 4 pixels around it, but only as wide as the tabs already
     * filled; the two y bounds are passed smaller first, matching hudSparksSet's y range.
     */
    private static final void hudSparksAdd() {
        final int offset = hudSparksFindEmptyOffset();
        if(offset != -1) {
            int top = hudTabsBottom - hudTabsHeight - 4;
            int bottom = hudTabsBottom + 4;
            hudSparksSet(offset, hudTabsLeft - 4, hudTabsLeft + (comboGetFlowerCount() * hudTabsWidth) + 4, top, bottom);
        }
    }

    /**
     * Returns the array offset (slot times 4), not the slot; -1 while the kill-all drain runs or
     * when all slots are live.
     */
    private static final int hudSparksFindEmptyOffset() {
        if(hudSparksKillAll) {
            return -1;
        }

        int offset = 0;
        for(int i = 0; i < HUD_SPARKS_MAX; ++i) {
            if(hudSparks[offset + 2] == -1) {
                return offset;
            }
            offset += 4;
        }

        return -1;
    }

    /**
     * Random position within the given ranges, frame 0, stepping forward by one.
     */
    private static final void hudSparksSet(int offset, int left, int right, int bottom, int top) {
        hudSparks[offset + 0] = GCanvas.getRandom(left, right);
        hudSparks[offset + 1] = GCanvas.getRandom(bottom, top);
        hudSparks[offset + 2] = 0;
        hudSparks[offset + 3] = 1;
    }

    /**
     * While the award runs, three sparks spawn per tick and the drop offset grows by hudSparksDY;
     * once past the tab height the drop stops, the award ends and kill-all waits for the live
     * sparks to finish.
     */
    private static final void hudDrawSparks(Graphics g, Bee player) {
        if(hudSparksComboAward) {
            for(int spawnIndex = 0; spawnIndex < 3; ++spawnIndex) {
                hudSparksAdd();
            }
            hudSparksY += hudSparksDY;
            if(hudSparksY > hudTabsHeight) {
                hudSparksY = hudTabsHeight;
                hudSparksDY = 0;
                hudSparksComboAward = false;
                /* Kill all: */
                hudSparksKillAll = true;
            }
        } else if(comboGetFlowerCount() > 1 && comboGetFlowerCount() < 4) {
            // With two or three combo flowers sparks trickle in: an intensity of 50 adds 1000 per
            // tick, so roughly one spark per tick.
            hudSparksNumSpawnFP += hudSparksIntensity * 20;
            while(hudSparksNumSpawnFP > 1024) {
                hudSparksNumSpawnFP -= 1024;
                hudSparksAdd();
            }
        }
        if(hudSparks == null) {
            return;
        }

        int drawn = 0;
        int offset = 0;
        for(int i = 0; i < HUD_SPARKS_MAX; ++i) {
            // A spark plays forward, repeats its last frame and plays back: with 4 frames it shows
            // 0,1,2,3,3,2,1,0, and stepping below 0 leaves -1, which frees the slot.
            if(hudSparks[offset + 2] != -1) {
                ++drawn;
                GCanvas.drawSprite(
                        15,
                        hudSparks[offset + 0],
                        hudSparks[offset + 1] + hudSparksY,
                        hudSparks[offset + 2]);
                hudSparks[offset + 2] += hudSparks[offset + 3];
                if(hudSparks[offset + 2] >= hudSparksNumFrames) {
                    hudSparks[offset + 2] = hudSparksNumFrames - 1;
                    /* Die: */
                    hudSparks[offset + 3] = -1;
                }
            }
            offset += 4;
        }
        /* Only after kill all when all sparks are finished: */
        if(hudSparksKillAll && drawn == 0) {
            // Only when no spark was drawn this frame is kill-all lifted and the drop offset
            // reset, so new sparks start from their own positions.
            hudSparksKillAll = false;
            hudSparksY = 0;
            hudSparksDY = 0;
        }
    }

    /**
     * Start the score effect showing the given score, with the combo chain
     * length as multiplier for completed combos.
     */
    private static final void hudScoreEffectStart(int score) {
        // candyHarvest calls this after comboAbort has cleared the flower count, so the candy
        // bonus is never shown as a combo.
        GCanvas.dbgLog("SCORE_EFFECT started with scoreDelta " + score);

        sHudScoreEffectDelta = score;
        sHudScoreEffectTimer = 20;
        if(sComboChainLength == 6) {
            sHudScoreEffectTimer += 20;
        }
        // Starts just above the tabs: the same 29-pixel base as hudTabsInit, minus the tab height,
        // 3 pixels and one digit height.
        sHudScoreEffectPosY = GCanvas.getHeight() - 8 - 21 - hudTabsHeight - 3 - sHudScoreDigitHeight;
        sHudScoreEffectVY = 0;
        sHudScoreEffectIsCombo = (comboGetFlowerCount() == 4);
        sHudScoreEffectChainLength = sComboChainLength;
        sHudScoreEffectComboIsSuper = (sComboChainLength == 6);
    }

    /**
     * Holds for the timer, then rises with speed growing by 2 per tick until it reaches the score
     * counter's row; clearing the delta there lets updateHudCounter resume counting the real score
     * up.
     */
    private static final void hudDrawScoreEffect(Graphics g) {
        if(sHudScoreEffectDelta != 0) {
            if(sHudScoreEffectTimer > 0) {
                --sHudScoreEffectTimer;
                if(sHudScoreEffectTimer == 0) {
                    hudSparksStartDrop();
                }
            } else {
                sHudScoreEffectVY += 2;
                sHudScoreEffectPosY -= sHudScoreEffectVY;
                if(sHudScoreEffectPosY <= RM.getValue(30, 3, 1)) {
                    sHudScoreEffectDelta = 0;
                    return;
                }
            }
            int digitsNeeded = 0;
            final int spaceNeeded = sHudScoreEffectIsCombo ? GCanvas.getSpriteWidth(23) + 2 : 0;
            // Digit count by growing powers of ten: 1500 passes 9, 99 and 999 and stops at 9999,
            // giving 4 digits. A combo with a chain above 1 reserves two more slots for the 'x'
            // and the chain digit.
            int x = sHudScoreEffectDelta;
            digitsNeeded = 1;
            int factor = 10;
            while(factor - 1 < x) {
                factor *= 10;
                ++digitsNeeded;
            }
            if(sHudScoreEffectIsCombo) {
                if(sHudScoreEffectChainLength > 1) {
                    digitsNeeded += 2;
                }
            }
            // Right edge of the whole group when centred on the screen, counting the combo icon
            // width.
            int rightSide = (GCanvas.getWidth() + (digitsNeeded * sHudScoreDigitWidth) + spaceNeeded) >> 1;
            if(sHudScoreEffectIsCombo) {
                if(sHudScoreEffectChainLength > 1) {
                    /* First draw super combo sparkling star? */
                    if(sHudScoreEffectComboIsSuper && ((GCanvas.getGlobalFrameCount() >> 3) & 1) != 0) {
                        // At a full chain a blinking star, shown 8 frames out of every 16, fills
                        // the two-slot multiplier space.
                        GCanvas.drawSprite(17,
                                rightSide - (2 * sHudScoreDigitWidth) + (((2 * sHudScoreDigitWidth) - GCanvas.getSpriteWidth(17)) >> 1),
                                sHudScoreEffectPosY + ((sHudScoreDigitHeight - GCanvas.getSpriteHeight(17)) >> 1),
                                0);
                        rightSide -= (2 * sHudScoreDigitWidth);
                    } else {
                        // Otherwise the chain length is drawn as a digit frame at the right, with
                        // the 'x' frame to its left.
                        int dx = rightSide - sHudScoreDigitWidth;
                        GCanvas.drawSprite(16, dx, sHudScoreEffectPosY, sHudScoreEffectChainLength);
                        /* Frame 10 is the 'x' sign: */
                        dx -= sHudScoreDigitWidth;
                        GCanvas.drawSprite(16, dx, sHudScoreEffectPosY, 10);
                        rightSide = dx;
                    }
                    digitsNeeded -= 2;
                }
            }
            /* Decimal: 0-9 */
            int drawX = 0;
            int sourceX = sHudScoreEffectDelta;
            // Digits draw right to left starting with the lowest; drawX ends at the leftmost
            // digit, where the combo icon then goes.
            for(int i = 0; i < digitsNeeded; ++i) {
                drawX = rightSide - sHudScoreDigitWidth;
                int value = sourceX % 10;
                sourceX /= 10;
                GCanvas.drawSprite(16, drawX, sHudScoreEffectPosY, value);
                rightSide -= sHudScoreDigitWidth;
            }
            if(sHudScoreEffectIsCombo) {
                drawX -= GCanvas.getSpriteWidth(23) + 2;
                GCanvas.drawSprite(sHudScoreEffectComboIsSuper ? 24 : 23, drawX,
                        sHudScoreEffectPosY - ((GCanvas.getSpriteHeight(23) - sHudScoreDigitHeight) >> 1),
                        0);
                /* Might need to (re)draw tabs, since they can be revealed: */
                if(sHudScoreEffectPosY > (GCanvas.getHeight() >> 1)) {
                    // While the drop is in the lower half it crosses the tabs, so the tab area is
                    // flagged for a full repaint.
                    sHudBackgroundDirty = true;
                    hudTabDirty = -1;
                }
            }
        }
    }

    private static final void hudDrawComboPreview(Graphics g) {
        // Shown only with one to three flowers collected: for each of the first 19 sequences in RM
        // data 62 that starts with those flowers, all four icons draw in a row, rows stacking
        // upward from just above the tabs.
        if(!(comboGetFlowerCount() > 0 && comboGetFlowerCount() < 4)) {
            return;
        }
        boolean found;
        int translateX = GCanvas.getSpriteWidth(18) + 1;
        final int translateY = GCanvas.getSpriteHeight(18) + 1;
        int flowerType = 0;
        int dy = hudTabsBottom - hudTabsHeight - 2;
        for(int combo = 0; combo < 19; ++combo) {
            /* Check current combo starts with the flowers collected so far:
             */
            found = true;
            for(int i = 0; i < comboGetFlowerCount(); ++i) {
                if(RM.getValue(62, combo, i) == comboGetFlower(i)) {
                    continue;
                }
                found = false;
                break;
            }
            if(!found) {
                continue;
            }
            /* Draw the whole combo: */
            int dx = hudTabsLeft;
            for(int i = 0; i < 4; ++i) {
                flowerType = RM.getValue(62, combo, i);
                GCanvas.drawSprite(g, 18, dx, dy,
                        RM.getValue(61, flowerType, 3));
                dx += translateX;
            }
            dy -= translateY;
        }
    }

    private static final void hudDrawSoftkeyLabels(Graphics g) {
        int spriteWidth = GCanvas.getSpriteWidth(3);
        int spriteHeight = GCanvas.getSpriteHeight(3);
        GCanvas.drawSprite(3, GCanvas.getWidth() - spriteWidth,
                GCanvas.getHeight() - spriteHeight, 0);
    }
    /**
     * The energy bar and tabs go first so sparks, score, previews and edge icons lie over them;
     * updateHudCounter runs before hudDrawScore so the digits match this frame's count.
     */
    private static final void drawHud(Graphics g, Bee player) {
        hudDrawEnergyBar(g);
        hudDrawTabs(g, player);
        hudDrawSparks(g, player);
        updateHudCounter(playerBee);
        hudDrawScore(g);
        hudDrawScoreEffect(g);
        hudDrawComboPreview(g);
        hudDrawSoftkeyLabels(g);
        hudDrawClosestFlowersIcons(g);
    }

    /**
     * Unblocks onInput, plays logic sound 0 and slides in message 103.
     */
    private static final void doStart() {
        waitForPlayer = false;
        sfxPlayLogicSound(0);
        showGameMessage(103);
    }

    /********************************************************************
     * called before onInput() is called.   */

    static final public void menuOnInput() {
        // Only menu 1, the name entry, reacts to keys here.
        switch(Menu.getCurrentMenu()) {
            default:
                break;
            case 1:
                highscoreNameUpdate();
                break;
        }
    }

    /** Do game loop logic. */
    static final public void onInput() {
        tutorialUpdate();
        // Counts 30 down to 0, calls onGameFinish on the tick it reads 0, then rests at -1.
        if(gameFinishedCountdown >= 0) {
            if(gameFinishedCountdown == 0) {
                onGameFinish();
            }
            --gameFinishedCountdown;
            return;
        }

        if(setSoftkeysDelayed && firstFrameDrawn) {
            setSoftkeysDelayed = false;
        }

        // restart leaves this at 0, so doStart runs on the first tick.
        if(gameStartCountdown >= 0) {
            if(gameStartCountdown == 0) {
                doStart();
            }
            --gameStartCountdown;
        }
        if(waitForPlayer) {
            return;
        }

        // Debug options end the round at once, one of them after setting the score to 50000.
        if(GCanvas.cheatEnabled(4) || GCanvas.cheatEnabled(7)) {
            playerFinished();
            return;
        }

        if(GCanvas.cheatEnabled(1)) {
            playerBee.setScore(50000);
            playerFinished();
            return;
        }

        ++frameCount;

        // Any direction key counts as accelerating, which costs 2 extra energy units; move is +1
        // forward or -1 back, side is -1 left or +1 right.
        boolean playerPressedAccelerate = false;

        Bee player = playerBee;
        int side = 0;
        int move = 0;

        player.setFirePressed(GCanvas.isFIRE());

        /* Acceleration. */
        if(GCanvas.isUP()) {
            playerPressedAccelerate = true;
            move = +1;
        } else if(GCanvas.isDOWN()) {
            playerPressedAccelerate = true;
            move = -1;
        }


        // animate left & right:
        if(GCanvas.isLEFT()) {
            playerPressedAccelerate = true;
            sSteeringAngle -= 50;
            side = -1;
        }
        else
            if(GCanvas.isRIGHT()) {
                playerPressedAccelerate = true;
                sSteeringAngle += 50;
                side = 1;
            }

        // Diagonal keys are checked after the single directions and overwrite both move and side,
        // so a diagonal wins when both report pressed.
        if(GCanvas.isUPRIGHT()) {
            playerPressedAccelerate = true;
            sSteeringAngle += 50;
            move = 1;
            side = 1;
        }

        if(GCanvas.isUPLEFT()) {
            playerPressedAccelerate = true;
            sSteeringAngle -= 50;
            move = 1;
            side = -1;
        }

        if(GCanvas.isDOWNRIGHT()) {
            playerPressedAccelerate = true;
            sSteeringAngle += 50;
            move = -1;
            side = 1;
        }

        if(GCanvas.isDOWNLEFT()) {
            playerPressedAccelerate = true;
            sSteeringAngle -= 50;
            move = -1;
            side = -1;
        }

        // Drain is applied before the tick runs; the end check below sees energy after
        // flowerUpdate has moved it.
        updateEnergy(playerPressedAccelerate);
        player.steer(side, move);
        doGameLogic();

        // Shown energy follows the desired value down immediately, so the round ends on the tick
        // desired energy falls below 0.
        if(sPlayerEnergy < 0) {
            playerFinished();
        }
    }

    /**
     * Drain in 10-bit fixed point: each tick adds 1024 plus four times the boost fraction, costing
     * 1 to 5 of the 1024 units per tick. At boost 512 the add is 3072, so 3 units go and no
     * fraction remains; a pressed direction costs 2 more. At zero boost a full bar lasts about
     * 1024 idle ticks.
     */
    private static final void updateEnergy(boolean playerPressedAccelerate) {
        sEnergyDelta += 1024 + ((4 * 1024 * sEnergyDeltaPercentage) >> 10);
        if(sEnergyDelta >= 1024) {
            sDesiredPlayerEnergy -= (sEnergyDelta >> 10);
            if(playerPressedAccelerate) {
                sDesiredPlayerEnergy -= 2;
            }
            /* Keep the fraction: */
            sEnergyDelta &= (1024 - 1);
        }
        // Debug option that keeps energy full.
        if(GCanvas.cheatEnabled(2)) {
            sDesiredPlayerEnergy = 1024;
        }
    }

    /**
     * The bee moves and settles first, then flowers refill and are re-ranked against its new
     * position, the candy and combo timers advance, and last the view follows the bee.
     */
    private static final void doGameLogic() {
        playerBee.step();
        playerBee.satisfy(false);
        playerBee.postStep(frameCount);

        flowerUpdate(playerBee);
        candyUpdate();
        comboUpdateTimers();
        calculateView(playerBee, true);
    }

    /**
     * Starts the 30-tick finish countdown and shows message 104; onInput runs no game logic
     * meanwhile.
     */
    private static final void playerFinished() {
        gameFinishedCountdown = 1 + 29;
        showGameMessage(104);
    }

    /**
     * highscorePrepare runs first because it inserts the score into the table and sets which item
     * the end screen leads to. A round without combos once the tutorial is finished goes to hint
     * menu 8, any other to end menu 4.
     */
    private static final void onGameFinish() {
        highscorePrepare();
        if(sNumCombosNormal == 0 && sNumCombosSuper == 0 && tutorialAllMessagesDisplayed()) {
            Menu.changeMenu(8, false); /* Give a hint */
        } else {
            Menu.changeMenu(4, false);
        }
    }

    /**
     * The shown score climbs by an eighth of the gap per tick, at least 1, and pauses while a
     * score drop is on screen; a gap of 800 adds 100.
     */
    private static final void updateHudCounter(Bee player) {
        if(sScore < player.getScore() && sHudScoreEffectDelta == 0)     {
            int delta = GL.mathMax(1, (player.getScore() - sScore) >> 3);
            sScore += delta;
        }
        hudCounterValuesNew[3] = sScore;

        int hudCounterFrameIndex = 0;
        final int currentHudCountersCount = 7 /* = hudCounterNumber */;
        // Counters take consecutive digit slots in hudCounterFrames; only a changed counter is
        // re-split, and it marks the HUD part given by RM.getValue(30, counter, 2) dirty.
        for(int currentHudCounterIndex = 0; currentHudCounterIndex < currentHudCountersCount; ++currentHudCounterIndex) {
            final int currentHudCounterDigitsCount = RM.getValue(30, currentHudCounterIndex, 4);
            final int currentHudCounterTotalValue = hudCounterValuesNew[currentHudCounterIndex];
            if(currentHudCounterTotalValue != hudCounterValues[currentHudCounterIndex]) {
                hudCounterValues[currentHudCounterIndex] = currentHudCounterTotalValue;
                setHudDirty(RM.getValue(30, currentHudCounterIndex, 2));
                // Digits come from the value held at the counter's maximum, divided by powers of
                // ten from (max + 1) / 10: with max 99999 and five digits, 1234 becomes 0,1,2,3,4
                // and 250000 shows as 99999.
                final int hudCounterMaximumDigit = RM.getValue(30, currentHudCounterIndex, 5);
                int runningTotalValue = currentHudCounterTotalValue < hudCounterMaximumDigit ?
                    currentHudCounterTotalValue : hudCounterMaximumDigit;
                int significanceValue = (hudCounterMaximumDigit + 1) / 10;
                int currentHudCounterDigitIndexReverseCount = hudCounterFrameIndex;
                for(int ii = 0; ii < currentHudCounterDigitsCount; ++ii) {
                    final int digit = runningTotalValue / significanceValue;
                    runningTotalValue -= digit * significanceValue;
                    significanceValue /= 10;
                    hudCounterFrames[currentHudCounterDigitIndexReverseCount++] = digit;
                }
            }
            hudCounterFrameIndex += currentHudCounterDigitsCount;
        }
    }

    /**
     * One-time set-up: the backbuffer exists before the terrain is attached as its layer 0, and
     * the HUD is laid out last.
     */
    public static final void init() {
        /* Must be called first: */
        M3D.locInit();

        GL.guiInit();
        initBackbuffer(GCanvas.getWidth(), GCanvas.getHeight());

        terrain = new RaycastTerrain();
        backbuffer.setLayer(0, terrain);
        playerBee =  new Bee();

        hudInit();
    }

    /**
     * Called by initBackbuffer and on size changes; the halves feed calculateView and the game
     * message position.
     */
    public static final void screenSizeChanged() {
        if(backbuffer != null)
            backbuffer.setViewWindow(0, 0,
                    GCanvas.getWidth(), GCanvas.getHeight());
        halfWidth = GCanvas.getWidth() >> 1;
        halfHeight = GCanvas.getHeight() >> 1;
    }

    /**
     * Loads the mission chosen by prepareMission: the mission gives the track, the track gives
     * location, heightmap and texture, and the location gives the palette.
     */
    public static final void initGame(boolean doShowLoading) {
        if(doShowLoading) {
            Menu.startLoading(96);
        }

        Game.currentMission = preparedMission;
        Game.currentTrack = RM.getValue(57, currentMission, 1);
        currentLocation = RM.getValue(56, currentTrack, 0);

        int heightmap, texture, palette;
        heightmap = RM.getValue(56, currentTrack, 1);
        texture = RM.getValue(56, currentTrack, 3);
        palette = RM.getValue(55, currentLocation, 0);

        // Old terrain data is cleaned up before the new heightmap is set; the heightmap handle
        // goes to RM.forget right after use.
        terrain.cleanUp();
        terrain.setHeightMap(heightmap);
        RM.forget(heightmap);
        terrain.setTexture(texture, palette);

        terrain.setScaling();

        int minWorldY = terrain.getMinWorldY();
        int maxWorldY = terrain.getMaxWorldY();
        // The last 32 terrain columns are left out of the playable X range.
        int maxWorldX = (terrain.getWidth() - 32) << 10;
        int minScreenY = 0;
        int maxScreenY = 0;

        RM.setRect(beeBounds, 0, minWorldY, maxWorldX, maxWorldY);
        minScreenY = terrain.getMinScreenY();
        maxScreenY = terrain.getMaxScreenY();
        RM.setRect(mapBounds, 0, minScreenY, maxWorldX >> getWorldXToScreenXShift(),
                maxScreenY - minScreenY);

        System.gc();
        Thread.yield();

        // Insets the bee's limits by 20000 units (about 20 pixels) on each side in X and 40000 in
        // Y. This precedes restart because the first flower layout copies beeBounds as its grid
        // extents.
        beeBounds[0] += 20000;
        beeBounds[2] -= 20000;
        beeBounds[1] += 40000;
        beeBounds[3] -= 40000;

        restart(false);

        if(doShowLoading)
            Menu.stopLoading();
    }

    /**
     * Message lives 60 draw frames and slides toward a quarter of the screen height from two
     * small-font lines above the top; onDraw sends it back out for the last 30.
     */
    private static final void showGameMessage(int text) {
        gameMessageText = text;
        gameMessageTime = 30;
        gameMessageTargetY = halfHeight - (halfHeight >> 1);
        /* Time measured in render ticks: */
        gameMessageTime <<= 1;
        gameMessageY = -(GCanvas.FONT_SMALL_HEIGHT << 1);
    }

    /**
     * Resets one round on the loaded terrain: flowers are laid out before the bee is reset, the
     * view jumps without smoothing, and every counter value is set to -1 so all HUD digits are
     * re-split on the next frame.
     */
    public static final void restart(boolean showLoading) {
        if(showLoading) {
            Menu.startLoading(96);
        }

        gameStartCountdown = 0;
        gameFinishedCountdown = -1;
        waitForPlayer = true;
        gameMessageTime = -1;

        // On the first round this also builds obstacles, the combo sequences and the tutorial
        // queue, which comboInit and tutorialInit below rely on.
        flowerInitAll();

        playerBee.reset();
        playerBee.initSystem();

        calculateView(playerBee, false);

        backbuffer.invalidate();
        frameCount = 0;
        firstFrameDrawn = false;
        for(int i = 0; i < hudCounterValues.length; ++i) {
            hudCounterValues[i] = -1;
        }
        setHudDirty(0xffff);

        if(showLoading)
            Menu.stopLoading();

        // comboInit also forgets which combos were completed.
        comboInit();
        candyInit();
        tutorialInit();

        /* Energy: */
        sEnergyStart = sMaxEnergy;
        sPlayerEnergy = sEnergyStart;
        sDesiredPlayerEnergy = sEnergyStart;
        sEnergyDeltaPercentage = 0;
        sEnergyDelta = 0;

        hudTabsReset();
        sScore = 0;

        sComboChainLength = 0;
        sComboTimeToContinueCombo = 0;
        // Starting the maximum at 300 keeps hudTabsSetPosYFromComboPercentage from dividing by
        // zero before the first flower.
        sComboTimeToContinueComboMax = 300;
        /* The timer between flowers when combo is not established. */
        sComboTimeBetweenFlowers = 300;

        sNumCombosNormal = 0;
        sNumCombosSuper = 0;
    }

    /**
     * Any focus change marks the whole HUD for repaint; hasFocus is not consulted.
     */
    public static final void notify(boolean hasFocus) {
        setHudDirty(0xffff);
    }

    public static final void setOptionDefaults() {
        highscoreSetDefault();
    }

    /**
     * Game-specific menu actions; several forward to Menu.performMenuAction with another action
     * code.
     */
    public static final void performMenuAction(int menuAction, int target) {
        switch(menuAction) {
            default:
                break;
            // Case 9 has no break: after re-preparing the current mission it falls into case 8 and
            // also performs action 7.
            case 9: {
                if(preparedMission != currentMission) {
                    prepareMission(currentMission);
                }
            }
            case 8: /* From "Hint screen" to "continue" */
                Menu.performMenuAction(7);
                break;
            case 17:
                if(GL.handsonDemoIsActive()) {
                    Menu.changeMenu(26, false); /* EXPIRED */
                } else {
                    Menu.performMenuAction(16);
                }
                break;
            case 18: {
                if(GL.handsonDemoIsActive()) {
                    Menu.changeMenu(26, false); /* EXPIRED */
                } else {
                    Menu.changeMenu(17, false);
                }
                break;
            }
            case 44: {
                prepareMission(target);
                Menu.performMenuAction(7);
                break;
            }
            case 62: {
                prepareMission(0);
                Menu.performMenuAction(7);
                break;
            }
            case 63: {
                Menu.performMenuAction(4);
                break;
            }
            case 64: {
                // Toggles tutorial state in option 5: when every message has been seen the bits
                // are cleared so they play again, otherwise -1 sets every bit so they are skipped.
                Menu.setOption(5, tutorialAllMessagesDisplayed() ? 0 : -1);
                prepareOptionsScreen();
                Menu.refreshMenu();
                Menu.saveOptions();
                break;
            }
            case 65: {
                Menu.setOption(5, 0);
                prepareOptionsScreen();
                Menu.saveOptions();
                Menu.changeMenu(4, false);
                break;
            }
            case 66: {
                Menu.changeMenu(4, false);
                break;
            }
            case 67: {
                Menu.changeMenu(17, false);
                break;
            }
            case 68: {
                // Stores the entered name, packed by highscoreNameToInt, into the name slot of the
                // new entry (options 17 onward), records the row in option 6 and saves before
                // showing the table.
                Menu.setOption(7 + 10 + sHighscorePos, highscoreNameToInt(RM.t(13)));
                Menu.setOption(6, sHighscorePos);
                Menu.saveOptions();
                Menu.changeMenu(3, false);
                break;
            }
        }
    }

    /**
     * Left and right move the cursor over three positions with wrap-around; up and down step the
     * character under it through the 37 allowed characters, also wrapping. Text 13 is rebuilt only
     * when a key changed something.
     */
    private static final void highscoreNameUpdate() {
        boolean changed = false;
        if(GCanvas.consumeRIGHT()) {
            ++sHighscoreNameCursorPos;
            changed = true;
        } else if(GCanvas.consumeLEFT()) {
            --sHighscoreNameCursorPos;
            changed = true;
        }
        sHighscoreNameCursorPos = GL.mathModWrap(sHighscoreNameCursorPos, 0, 3);

        if(GCanvas.consumeUP()) {
            ++sHighscoreNameIndices[sHighscoreNameCursorPos];
            changed = true;
        } else if(GCanvas.consumeDOWN()) {
            --sHighscoreNameIndices[sHighscoreNameCursorPos];
            changed = true;
        }
        sHighscoreNameIndices[sHighscoreNameCursorPos] = (byte)GL.mathModWrap(
                sHighscoreNameIndices[sHighscoreNameCursorPos], 0, sHighscoreNameCharacters.length);

        if(changed) {
            for(int i = 0; i < 3; ++i) {
                sHighscoreNameBytes[i] = sHighscoreNameCharacters[sHighscoreNameIndices[i]];
            }
            RM.prepareVarText(13, new String(sHighscoreNameBytes));
            Menu.refreshMenu();
        }
    }

    /**
     * Packs the first three bytes low byte first, so "ABC" gives 0x434241; a null name packs to 0.
     */
    private static final int highscoreNameToInt(String name) {
        if(name == null) {
            return 0;
        }
        byte[] sourceData = name.getBytes();
        int intName = 0;
        for(int i = 0; i < 3; ++i) {
            intName |= ((sourceData[i] & 0xFF) << (8 * i));
        }
        return intName;
    }

    /**
     * Options 7..16 hold scores best first, options 17..26 packed names, option 6 the last entry
     * row (-1 for none). Names come from texts 107..116 when those texts are available; otherwise
     * sHighscoreNeedsInit defers them.
     */
    public static final void highscoreSetDefault() {
        Menu.setOption(7 + 0, 105000);
        Menu.setOption(7 + 1, 95000);
        Menu.setOption(7 + 2, 85000);
        Menu.setOption(7 + 3, 75000);
        Menu.setOption(7 + 4, 65000);
        Menu.setOption(7 + 5, 55000);
        Menu.setOption(7 + 6, 45000);
        Menu.setOption(7 + 7, 35000);
        Menu.setOption(7 + 8, 25000);
        Menu.setOption(7 + 9, 15000);
        Menu.setOption(6, -1);

        if(RM.t(107) != null) {
            for(int i = 0; i < 10; ++i) {
                Menu.setOption(7 + 10 + i, highscoreNameToInt(RM.t(107 + i)));
            }
        } else {
            sHighscoreNeedsInit = true;
        }
    }

    /**
     * Reverse of highscoreNameToInt, writing into the shared sHighscoreNameBytes buffer.
     */
    private static final String highscoreIntToName(int name) {
        for(int i = 0; i < 3; ++i) {
            sHighscoreNameBytes[i] = (byte)((name >> (8 * i)) & 0xFF);
        }
        return new String(sHighscoreNameBytes);
    }

    /**
     * Unpacks a stored name and finds each byte's index among the allowed characters so editing
     * starts from it; a byte not found leaves that index unchanged.
     */
    private static final void highscorePrepareNameEntry(int highscoreName) {
        byte currentByte = 0;
        boolean found = false;
        for(int i = 0; i < 3; ++i) {
            currentByte = (byte)((highscoreName >> (8 * i)) & 0xFF);
            sHighscoreNameBytes[i] = currentByte;
            found = false;
            for(int ii = 0; ii < sHighscoreNameCharacters.length && !found; ++ii) {
                if(sHighscoreNameCharacters[ii] == currentByte) {
                    found = true;
                    sHighscoreNameIndices[i] = (byte)ii;
                }
            }
        }
    }

    /**
     * Preloads the previous winner's name for editing, enters the score, and sets end-screen item
     * 0 to target 1 when the score made the table or to 0 otherwise.
     */
    private static void highscorePrepare() {
        final int previousHighscorePos = Menu.getOption(6);
        if(previousHighscorePos != -1) {
            highscorePrepareNameEntry(Menu.getOption(7 + 10 + previousHighscorePos));
        }

        sHighscorePos = highscoreCheck(playerBee.getScore());
        if(sHighscorePos != -1) {
            sHighscoreNameCursorPos = 0;
            if(previousHighscorePos == -1) {
                /* No previous name: start with "AAA". */
                for(int i = 0; i < 3; ++i) {
                    sHighscoreNameIndices[i] = 1;
                    sHighscoreNameBytes[i] = sHighscoreNameCharacters[sHighscoreNameIndices[i]];
                }
            }
            RM.prepareVarText(13, new String(sHighscoreNameBytes));
            Menu.setMenuItemTarget(4, 0, 1);
        } else {
            Menu.setMenuItemTarget(4, 0, 0);
        }
    }

    /**
     * Finds the first row the score strictly beats and shifts the rows below it, scores and names,
     * down one, dropping the tenth; ties rank below. With the defaults 90000 beats 85000 and lands
     * at row 2, and that row keeps the old name until action 68 writes the new one.
     */
    private static int highscoreCheck(final int score) {
        for(int i = 0; i < 10; ++i) {
            if(score > Menu.getOption(7 + i)) {
                for(int ii = 9; ii >= (i + 1); --ii) {
                    Menu.setOption(7 + ii, Menu.getOption(7 + ii - 1));
                    Menu.setOption(7 + 10 + ii, Menu.getOption(7 + 10 + ii - 1));
                }
                Menu.setOption(7 + i, score);

                return i;
            }
        }
        return -1;
    }

    /**
     * The message comes from the last of 15 rows whose threshold the score beats, row 0's message
     * if none; line two becomes text 105 when a high score was made, and line three is the score.
     */
    private static final void prepareEndScreen() {
        int message = RM.getValue(31, 0, 0);
        int rating = 0;
        int score = playerBee.getScore();
        for(int i = 0; i < 15; ++i) {
            rating = RM.getValue(31, i, 1);
            if(score > rating) {
                message = RM.getValue(31, i, 0);
            }
        }

        sEndScreenText[0] = RM.t(message);
        sEndScreenText[1] = RM.t(85);
        sEndScreenText[2] = "" + playerBee.getScore();
        if(sHighscorePos != -1) {
            sEndScreenText[1] = RM.t(105);
        }

        RM.prepareVarText(11, sEndScreenText);
        Menu.setItemBottom(GCanvas.getHeight() - RM.getHeight(4) - GCanvas.FONT_MEDIUM_HEIGHT);
        Menu.setMenuCaptionImage(-1);
    }

    private static final void prepareAboutScreen() {
        RM.prepareVarText(10, new String[] {
                Menu.getMidletInfo(0),
                Menu.getMidletInfo(1),
                Menu.getMidletInfo(0)
                });
    }

    /**
     * Built once and cached, unless force asks for a rebuild; which text fills slot 9 depends on
     * GL.handsonDemoIsActive and GL.handsonMoreGamesIsMenu.
     */
    private static final void prepareHelpMenuText(boolean force) {
        if(sHelpMenuTextIsPrepared && !force) {
            return;
        }
        sHelpMenuTextIsPrepared = true;
        if(GL.handsonDemoIsActive()) {
            RM.prepareVarText(7, RM.t(12));
            RM.prepareVarText(9, RM.t(87), RM.t(7));
        } else if(GL.handsonMoreGamesIsMenu()) {
            RM.prepareVarText(8, RM.t(12));
            RM.prepareVarText(9, RM.t(87), RM.t(8));
        } else {
            RM.setString(9, RM.t(87));
        }
    }

    private static final void prepareMenuExpiredScreen() {
        RM.prepareVarText(6, Menu.getMidletInfo(0));
    }

    /* Called by performMenuAction and onPrepareMenuChange: */
    private static final void prepareOptionsScreen() {
        RM.prepareVarText(14, tutorialAllMessagesDisplayed() ? RM.t(59) : RM.t(58));
    }

    /**
     * Runs before a menu is shown: restores the default item bottom, caption image and arrows,
     * then does menu-specific set-up. Case 26 falls through into 27, so both prepare the expired
     * text and 26 also starts its switch timer.
     */
    public static final void onPrepareMenuChange(int menuID, int lastMenuID) {
        Menu.resetItemBottom();
        Menu.setMenuCaptionImage(29, true);
        Menu.showUpDownArrows(menuID != 17); /* 17 = OUTRO */
                
        switch(menuID) {
            case 0:
            case 2:
            case 3: /* MENU_HIGHSCORE */
            {
                // Default names deferred earlier are filled in now and saved.
                if(sHighscoreNeedsInit) {
                    sHighscoreNeedsInit = false;
                    highscoreSetDefault();
                    Menu.saveOptions();
                }
                break;
            }
            default: {
                break;
            }
            case 1:
                Menu.setMenuCaptionImage(-1);
                break;
            case 4:
                prepareEndScreen();
                break;
            case 6:
                prepareOptionsScreen();
                break;
            case 8: /* MISSION_HINT */
            case 21: /* MESSAGE */
                Menu.setItemBottom(GCanvas.getHeight() - (GCanvas.getSpriteHeight(22) * 7 / 8));
                Menu.setMenuCaptionImage(-1);
                break;
            case 9: {
                prepareHelpMenuText(false);
                break;
            }
            case 14: {
                prepareAboutScreen();
                break;
            }
            case 17:
                Menu.stopMusic();

                // The outro lasts 5000 at 50 per menuProcessActions call, 100 calls, or 2000 (40
                // calls) in demo mode, which also clears two of the outro's menu options.
                sOutroTimer = 5000;
                if(GL.handsonDemoIsActive()) {
                    Menu.setMenuOption(0x11, 3, (byte)-1);
                    Menu.setMenuOption(0x11, 4, (byte)-1);
                    sOutroTimer = 2000;
                }
                else if(GL.handsonMoreGamesIsExit()) {
                    Menu.setMenuOption(0x11, 3, (byte)17);
                }
                Menu.setMenuCaptionImage(-1);
                break;
            case 26: {
                sSwitchToOutroTimer = 5000;
            }
            case 27:
                /* Last displayable screen after demo expired: */
                prepareMenuExpiredScreen();
                break;
        }
    }

    /**
     * Only records the choice; initGame reads it when the mission loads.
     */
    private static final void prepareMission(int mission) {
        preparedMission = mission;
    }

    /**
     * Answers menu visibility conditions; ids not listed count as true.
     */
    public static final boolean evaluateCondition(int id, int parm) {
        switch(id) {
            case 11: /* IDC_IN_GAME */
                return isInGame();

            case 13:
                if(GL.handsonDemoIsActive()) return false;
                return GL.handsonMoreGamesIsMenu();
            case 14:
                if(GL.handsonDemoIsActive()) {
                    GL.handsonMoreGamesReadBuySetup();
                    return GL.handsonMoreGamesIsMenu();
                }
                return false;
            case 15: /* IDC_DEMO_MODE */
                return GL.handsonDemoIsActive();
            case 16: /* IDC_FULL_MODE */
                return ! GL.handsonDemoIsActive();
            case 17:
                return ! Menu.sUserPaused;

            case 18:
                return GL.handsonLanguageIsAvailable(0);
            case 19:
                return GL.handsonLanguageIsAvailable(1);
            case 20:
                return GL.handsonLanguageIsAvailable(2);
            case 21:
                return GL.handsonLanguageIsAvailable(3);
            case 22:
                return GL.handsonLanguageIsAvailable(4);
            case 23:
                return GL.handsonLanguageIsAvailable(5);
            default:
                return true;
        }
    }

    /**
     * Re-reads the more-games label, falls back to text 84 in demo mode or 100 otherwise when it
     * is missing or empty, and rebuilds the help text past its cache.
     */
    public static final void onLanguageChanged() {
        GL.handsonDemoInit("DEMO_ID_PLACEHOLDER");
        GL.handsonMoreGamesReadLabel();
        /* Fall back to the built-in label: */
        if(GL.sHandsonMoreGamesLabel == null
                || GL.sHandsonMoreGamesLabel.length() == 0) {
            if(GL.handsonDemoIsActive()) {
                GL.sHandsonMoreGamesLabel = new String(RM.t(84));
            } else {
                GL.sHandsonMoreGamesLabel = new String(RM.t(100));
            }
        }
        RM.prepareVarText(12, GL.sHandsonMoreGamesLabel);

        /* Refresh help text: */
        prepareHelpMenuText(true);
    }

    /**
     * The name-entry item is recognised by reference equality with RM.t(13), so only that exact
     * String object draws as three spaced letters; any other item goes to Menu.drawMenuItem.
     */
    public static final void menuDrawItem(Graphics g, Font font, int color, String menuItem, int x, int y, int alignment) {
        if(menuItem == RM.t(13)) {
            g.setFont(font);
            y += 2;
            // Letter pitch is the width of 'O' plus 3, rounded down to even so half of it is
            // exact; starting one pitch left of x centres the three letters on x.
            final int gap = ((GCanvas.getCharWidth('O') + 3) & ~1);
            int localX = -((2 * gap) >> 1) + x;
            for(int i = 0; i < 3; ++i) {
                if(i == sHighscoreNameCursorPos) {
                    // The cursor box blinks, shown for 4 frames of every 8.
                    if(((GCanvas.getGlobalFrameCount() >> 2) & 1) != 0) {
                        g.setColor(0xFFFFF2B6);
                        g.fillRect(localX - (gap >> 1), y, gap, GCanvas.getFontHeight());
                    }
                }
                g.setColor(color);
                g.drawChar(menuItem.charAt(i), localX, y, alignment);
                localX += gap;
            }
        } else {
            Menu.drawMenuItem(g, font, color, menuItem, x, y, alignment);
        }
    }

    /**
     * Ten rows, name on the left and score on the right; the row just entered is red only on
     * high-score menu 3.
     */
    public static final void menuDrawHighscoreEntry(Graphics g, int y) {
        int localY = y;
        final int deltaY = GCanvas.FONT_MEDIUM_HEIGHT;
        final Font font = GCanvas.FONT_MEDIUM;
        int color = 0;
        for(int i = 0; i < 10; ++i) {
            color = Menu.getCurrentMenu() == 3 && i == sHighscorePos ? 0xFFCC0000 : 0xFF5A1808;
            /* Names: */
            Menu.drawMenuItem(g, font, color, highscoreIntToName(Menu.getOption(7 + 10 + i)), 8, localY, Graphics.TOP | Graphics.LEFT);
            /* Scores: */
            Menu.drawMenuItem(g, font, color, "" + Menu.getOption(7 + i), GCanvas.getWidth() - 4, localY, Graphics.TOP | Graphics.RIGHT);
            localY += deltaY;
        }
    }

    /**
     * The outro draws no selection. For the highlight colour a full-width bar is filled and the
     * text turns dark, or red for caption 12; other items only turn red for caption 12.
     */
    public static final int menuDrawSelectionBar(Graphics g, int color, int localY, int caption) {
        if(Menu.getCurrentMenu() == 17) {
            return color; /* 17 == OUTRO */
        }
        else if(color == 0xFFFFF2B6) {
            g.setColor(color);
            g.fillRect(0, localY, GCanvas.getWidth(),
                    GCanvas.FONT_MEDIUM_HEIGHT);
            color = caption == 12 ? 0xFFCC0000 : 0xFF5A1808;
        } else {
            color = caption == 12 ? 0xFFCC0000 : color;
        }
        return color;
    }

    /**
     * Frame 4 tiles the top edge, 5 the bottom, 6 the left and 7 the right, each closed by one
     * piece at the far end; frames 0..3 are the corners, and sprite 21, the tail, hangs under the
     * bubble a third of the way across.
     */
    private static final void menuDrawSpeechBubble(Graphics g, int left, int top, int right, int bottom) {
        int x = 0;
        int y = 0;
        final int bubbleSpriteWidth = GCanvas.getSpriteWidth(20);
        final int bubbleSpriteHeight = GCanvas.getSpriteHeight(20);
        g.setColor(0xFFFFFFFF);
        g.fillRect(left + bubbleSpriteWidth, top + bubbleSpriteHeight, right - left - bubbleSpriteWidth, bottom - top - bubbleSpriteHeight);
        x = left + bubbleSpriteWidth;
        y = top;
        while(x < right - bubbleSpriteWidth) {
            GCanvas.drawSprite(20, x, y, 4);
            x += bubbleSpriteWidth;
        }
        GCanvas.drawSprite(20, right - bubbleSpriteWidth, y, 4);
        x = left + bubbleSpriteWidth;
        y = bottom;
        while(x < right - bubbleSpriteWidth) {
            GCanvas.drawSprite(20, x, y, 5);
            x += bubbleSpriteWidth;
        }
        GCanvas.drawSprite(20, right - bubbleSpriteWidth, y, 5);

        x = left;
        y = top + bubbleSpriteHeight;
        while(y < bottom - bubbleSpriteHeight) {
            GCanvas.drawSprite(20, x, y, 6);
            y += bubbleSpriteHeight;
        }
        GCanvas.drawSprite(20, x, bottom - bubbleSpriteHeight, 6);

        x = right;
        y = top + bubbleSpriteHeight;
        while(y < bottom - bubbleSpriteHeight) {
            GCanvas.drawSprite(20, x, y, 7);
            y += bubbleSpriteHeight;
        }
        GCanvas.drawSprite(20, x, bottom - bubbleSpriteHeight, 7);

        GCanvas.drawSprite(20, left, top, 0);
        GCanvas.drawSprite(20, right, top, 1);
        GCanvas.drawSprite(20, left, bottom, 2);
        GCanvas.drawSprite(20, right, bottom, 3);

        GCanvas.drawSprite(21, GCanvas.getWidth() / 3, bottom + bubbleSpriteHeight - 2, 0);
    }

    /**
     * Tiles sprite 19 scrolling half a pixel per frame, right and up, starting one tile off screen
     * so no gap opens at the edges; the type selection always resolves to frame 0.
     */
    private static final void menuDrawTutorialBackground(int menuID, int selectedItem, int margin, int bottom) {
        Graphics g = GCanvas.getTargetGraphics();

        final int BACKGROUND_TYPES = 1;
        final int type = 1;
        int spriteIndex = (type < BACKGROUND_TYPES ? type : (BACKGROUND_TYPES - 1));
        int x = 0, y = 0;
        int spriteWidth = GCanvas.getSpriteWidth(19);
        int spriteHeight = GCanvas.getSpriteHeight(19);

        /* Scrolling tiled background: */
        y = -((GCanvas.getGlobalFrameCount() >> 1) % spriteHeight) - spriteHeight;
        x = (GCanvas.getGlobalFrameCount() >> 1) % spriteWidth - spriteWidth;
        final int screenSizeX = x;
        while(y < GCanvas.getHeight()) {
            while(x < GCanvas.getWidth()) {
                GCanvas.drawSprite(19, x, y, spriteIndex);
                x += spriteWidth;
            }
            x = screenSizeX;
            y += spriteHeight;
        }

        spriteWidth = GCanvas.getSpriteWidth(20);
        spriteHeight = GCanvas.getSpriteHeight(20);
        menuDrawSpeechBubble(g, margin, Menu.getMenuSeperatorTop(),
            GCanvas.getWidth() - margin - spriteWidth, bottom + GCanvas.getFontHeight());

        GCanvas.drawSprite(22, GCanvas.getWidth(), GCanvas.getHeight(), 0);
    }

    private static final void menuDrawOutroScreen(int menuID, int selectedItem, int margin, int bottom) {
        Graphics g = GCanvas.getTargetGraphics();
        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
        GCanvas.drawImage(1, GCanvas.getWidth() >> 1, GCanvas.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        GCanvas.drawImage(5, GCanvas.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        int bump = RM.getImage(5).getHeight() + 1;
        GCanvas.drawImage(6, GCanvas.getWidth() >> 1, bump, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * End screen: black fill, image 4 at the bottom, the speech bubble above it, the super and
     * normal combo counts, and two rising particles.
     */
    private static final void menuDrawEndscreenBackground(int menuID, int selectedItem, int margin, int bottom) {
        Graphics g = GCanvas.getTargetGraphics();
        g.setColor(0x00000000);
        g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
        GCanvas.drawImage(4, GCanvas.getWidth() >> 1, GCanvas.getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);

        /* Draw bubble: */
        int dy = RM.getHeight(4);
        int spriteWidth = GCanvas.getSpriteWidth(20);
        int spriteHeight = GCanvas.getSpriteHeight(20);
        menuDrawSpeechBubble(g, margin, Menu.getMenuSeperatorTop(),
            GCanvas.getWidth() - margin - spriteWidth, GCanvas.getHeight() - dy - spriteHeight - 4);

        /* Draw combo counts: */
        int x = GCanvas.getWidth() - 4;
        final int imageWidth = RM.getWidth(4);
        final int imageHeight = RM.getHeight(4);
        final int comboSpriteW = GCanvas.getSpriteWidth(23);
        final int comboSpriteH = GCanvas.getSpriteHeight(23);
        /* Super: */
        x = imageWidth / 20;
        int y = GCanvas.getHeight() - 2 - (imageHeight * 3 / 4) - (comboSpriteH >> 1);
        GCanvas.drawSprite(24, x, y, 0);
        g.setColor(0xFFFFFFFF);
        GCanvas.drawString("x" + sNumCombosSuper, x + (comboSpriteW * 5 / 4),
                y + (comboSpriteH >> 1), Graphics.TOP | Graphics.LEFT);
        /* Normal: */
        x = imageWidth / 20;
        y += comboSpriteH + 2;
        GCanvas.drawSprite(23, x, y, 0);
        GCanvas.drawString("x" + sNumCombosNormal, x + (comboSpriteW * 5 / 4),
                y + (comboSpriteH >> 1), Graphics.TOP | Graphics.LEFT);

        // A particle respawns near the bottom right with a sideways drift of up to half a pixel
        // and a rise of 1 to 2 pixels per frame, living 20 to 30 frames.
        for(int i = 0; i < 2; ++i) {
            int offset = i * 5;
            if(sEndScreenZZZ[offset + 4] <= 0) {
                /* Reinit ZZZ: */
                sEndScreenZZZ[offset + 0] = (GCanvas.getWidth() - 2 - 36) << 10;
                sEndScreenZZZ[offset + 1] = (GCanvas.getHeight() - 2 - 35) << 10;
                sEndScreenZZZ[offset + 2] = GCanvas.getRandom(-512, 512);
                sEndScreenZZZ[offset + 3] = GCanvas.getRandom(-2048, -1024);
                sEndScreenZZZ[offset + 4] = GCanvas.getRandom(20, 30);
            } else {
                sEndScreenZZZ[offset + 0] += sEndScreenZZZ[offset + 2];
                sEndScreenZZZ[offset + 1] += sEndScreenZZZ[offset + 3];
                --sEndScreenZZZ[offset + 4];
            }
            GCanvas.drawSprite(25,
                    sEndScreenZZZ[offset + 0] >> 10,
                    sEndScreenZZZ[offset + 1] >> 10, 0);
        }
    }

    /**
     * Solid colour above the menu separator, then sprite 19 tiles to the bottom, frame 0 for the
     * first row and 1 for the rest.
     */
    private static final void menuDrawStandardBackground(int menuID, int selectedItem, int margin, int bottom) {
        Graphics g = GCanvas.getTargetGraphics();
        int spriteIndex = 0;
        int y = Menu.getMenuSeperatorTop();
        g.setColor(0xFF6A002A);
        g.fillRect(0, 0,
                GCanvas.getWidth(), y);
        int spriteWidth = GCanvas.getSpriteWidth(19);
        int spriteHeight = GCanvas.getSpriteHeight(19);
        int x = 0;
        while(y < GCanvas.getHeight()) {
            while(x < GCanvas.getWidth()) {
                GCanvas.drawSprite(19, x, y, spriteIndex);
                x += spriteWidth;
            }
            x = 0;
            y += spriteHeight;
            spriteIndex = 1; /* First row uses frame 0, the rest frame 1. */
        }
    }

    /**
     * Counts the outro and expired screens down by 50 per call and moves on when below zero; true
     * means an action was performed.
     */
    public static final boolean menuProcessActions() {
        switch(Menu.getCurrentMenu()) {
            case 17:
                sOutroTimer -= 50;
                if(sOutroTimer < 0) {
                    Menu.performMenuAction(16);
                    return true;
                }
                break;
            case 26:
                /* Last displayable screen after demo expired: */
                sSwitchToOutroTimer -= 50;
                if(sSwitchToOutroTimer < 0) {
                    Menu.performMenuAction(67);
                    return true;
                }
                break;
        }
        return false;
    }

    /** Custom menu background drawing. */

    static final public void drawCustomMenuBackground(int currentMenu, int selectedItem, int margin, int bottom) {
        switch(currentMenu) {
            case 4:
                menuDrawEndscreenBackground(currentMenu, selectedItem, margin, bottom);
                break;
            case 8:
            case 21:
                menuDrawTutorialBackground(currentMenu, selectedItem, margin, bottom);
                break;
            case 17: /* Outro */
                menuDrawOutroScreen(currentMenu, selectedItem, margin, bottom);
                break;
            default:
                menuDrawStandardBackground(currentMenu, selectedItem, margin, bottom);
                break;
        }
    }

    private static int sfxGetInternalSoundID(int logicalSound) {
        return RM.getValue(39, logicalSound, 0);
    }

    public static void resetSoundInitTable() {
        for(int i = 0; i < sPreparedSoundId.length; ++i) {
            sPreparedSoundId[i] = 0;
        }
    }

    private static void initSoundPreparationTable() {
        sPreparedSoundId = new int[5];
        resetSoundInitTable();
    }

    /**
     * Stores the sound in the first free slot unless it is already present; a match anywhere
     * returns before preparing it again.
     */
    private static void prepareSound(ISound sound, int logicalSound) {
        final int internalSoundID = sfxGetInternalSoundID(logicalSound);
        int idxOfFirstFree = -1;
        for(int i = 0; i < sPreparedSoundId.length; ++i) {
            /* only index the first free spot */
            if(sPreparedSoundId[i] == 0) {
                if(idxOfFirstFree == -1) {
                    idxOfFirstFree = i;
                }
            }
            if(sPreparedSoundId[i] == internalSoundID) {
                return;
            }
        }
        /* New sound to prepare: */
        sPreparedSoundId[idxOfFirstFree] = internalSoundID;
        sound.prepare(internalSoundID, false);
    }

    /**
     * The table is created on first use; logic sounds 0..3 are mapped to internal IDs and
     * prepared.
     */
    public static final void prepareSounds(ISound sound) {
        if(sPreparedSoundId == null) {
            initSoundPreparationTable();
        }
        prepareSound(sound, 0);
        prepareSound(sound, 1);
        prepareSound(sound, 2);
        prepareSound(sound, 3);
    }

    /**
     * Creates the backbuffer only once; screenSizeChanged takes the sizes from GCanvas, not from
     * these parameters.
     */
    public static final void initBackbuffer(final int screenWidth, final int screenHeight) {
        if(backbuffer == null) {
            backbuffer = createBackbuffer();
        }
        screenSizeChanged();
    }

    private static final ICircularBuffer createBackbuffer() {
        return new CircularBuffer();
    }

    /**
     * Runs once, the first time flowers are initialised. Grid sizes and arrays derive from
     * beeBounds at that moment, so later tracks keep the first track's grid extents.
     */
    private static void flowerInitFirstTime() {
        if(sFlowerFirstTimeInit) {
            sFlowerDrawScreenExtentsX = new Point2D(0, 0);
            sFlowerDrawScreenExtentsY = new Point2D(0, 0);
            FLOWER_NUM_TYPES = RM.getHeight(61);
            sFlowerNumTypesAvailable = FLOWER_NUM_TYPES;
            FLOWER_NUM_ATTRIBUTES = RM.getWidth(61);

            sFlowerWorldMinX = beeBounds[0];
            sFlowerWorldMaxX = beeBounds[2];
            sFlowerWorldMinY = beeBounds[1];
            sFlowerWorldMaxY = beeBounds[3];

            /* Starting values: */
            sFlowerGridSqCountX = (sFlowerWorldMaxX - sFlowerWorldMinX) / sFlowerGridSquareSizeX;
            sFlowerGridSqCountY = (sFlowerWorldMaxY - sFlowerWorldMinY) / sFlowerGridSquareSizeY;
            /* Adapt square sizes so the grid fills the world: */
            sFlowerGridSquareSizeX = (sFlowerWorldMaxX - sFlowerWorldMinX) / sFlowerGridSqCountX;
            sFlowerGridSquareSizeY = (sFlowerWorldMaxY - sFlowerWorldMinY) / sFlowerGridSqCountY;

            // A span of 1000000 units gives 6 squares of 153600, widened to 166666 each; a 6 by 10
            // grid is then kept at 591 * 60 >> 10 = 34 flowers.
            sFlowerCountLevelFull = (591 * sFlowerGridSqCountX * sFlowerGridSqCountY) >> 10;

            // Two spare records beyond the full count.
            sFlowers = new int[sFlowerCountLevelFull + 2][];
            for(int i = 0; i < sFlowerCountLevelFull + 2; ++i){
                sFlowers[i] = new int[7/* type, gridX, gridY, offsetX, offsetY, state, animFrame */];
            }
            sFlowerGrid = new short[sFlowerGridSqCountX][];
            for(int currentX = 0; currentX < sFlowerGridSqCountX; ++currentX){
                sFlowerGrid[currentX] = new short[sFlowerGridSqCountY];
            }
            /* [type][attribute]: */
            FLOWER_TYPE_ATTRIBUTES = new int[FLOWER_NUM_TYPES][];
            for(int i = 0; i < FLOWER_NUM_TYPES; ++i){
                FLOWER_TYPE_ATTRIBUTES[i] = new int[FLOWER_NUM_ATTRIBUTES];
            }
            sFlowerClosestOfType = new int[FLOWER_NUM_TYPES];
            sFlowerCurrentClosestOfTypeDistSq = new long[FLOWER_NUM_TYPES];
            
            obstaclesFirstTimeInit();
            
            /* Make games the same everytime: */
            RandomGenerator.setSeed(31384454);

            comboFirstTimeInit();
            tutorialFirstTimeInit();

            sFlowerFirstTimeInit = false;
        }
    }

    /**
     * Clears the grid, refreshes the type attributes and lays out a full field with no bee, so the
     * on-screen and nearest-flower checks are skipped.
     */
    private static void flowerInitAll() {
        flowerInitFirstTime();
        sFlowersCount = 0;
        /* Clear the flower grid: */
        for(int y = 0; y < sFlowerGridSqCountY;++y){
            for(int x = 0; x < sFlowerGridSqCountX;++x){
                sFlowerGrid[x][y] = -1;
            }
        }
        for(int currentType = 0; currentType < FLOWER_NUM_TYPES; ++currentType) {
            for(int currentAttribute = 0; currentAttribute < FLOWER_NUM_ATTRIBUTES; ++currentAttribute) {
                FLOWER_TYPE_ATTRIBUTES[currentType][currentAttribute] =
                    RM.getValue(61, currentType, currentAttribute);
            }
        }
        for(int i = 0; i < sFlowerCountLevelFull; ++i) {
            flowerGenerate(null);
        }
    }

    private static int flowerGetNumUnharvested() {
        int count = 0;
        for(int i = 0; i < sFlowersCount; ++i) {
            if(!flowerAlreadyHarvested(sFlowers[i])) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Turns a tenth of the unharvested flowers into type 0 by random picks that skip the candy and
     * harvested flowers, then re-ranks the nearest flowers since types changed.
     */
    private static void flowerConvertPercentageToViolas() {
        /* Convert 10 percent to VIOLA: */
        int flowerNumberToConvert = flowerGetNumUnharvested() / 10;
        int currentRandomFlowerIdx;
        while(flowerNumberToConvert > 0) {
            currentRandomFlowerIdx = RandomGenerator.nextIntInRange(0, sFlowersCount);
            /* Skip mother flower: */
            if(sFlowers[currentRandomFlowerIdx][0] == -2) continue;
            if(flowerAlreadyHarvested(sFlowers[currentRandomFlowerIdx])) continue;
            sFlowers[currentRandomFlowerIdx][0] = 0; /* 0 = VIOLA */
            --flowerNumberToConvert;
        }
        flowerUpdateClosestOfTypes(playerBee);
    }

    /**
     * Checks run cheapest first: square free, no obstacle within 200 pixels, and with a bee the
     * spot must be off screen and not nearer the bee than the current nearest flower of that type.
     */
    private static boolean flowerOkToGenerateHere(Point2D sqXY, Point2D offset, Bee player, int type) {
        int generationX = flowerGetWorldPosX(sqXY.x, offset.x);
        int generationY = flowerGetWorldPosY(sqXY.y, offset.y);
        if(!flowerGetGridSquareAvailable(sqXY.x, sqXY.y)) {
            return false;
        }
        if(flowerTooCloseToObstacle(generationX, generationY, 200 << 10)) {
            return false;
        }
        if(player == null) {
            return true;
        }
        int playerGlobalX = player.getWorldPositionX();
        int playerGlobalY = player.getWorldPositionY();
        if(flowerWouldBeOnScreen(generationX, generationY)) {
            return false;
        }
        if(flowerCloserThanClosestFlowerOfSameType(
                    generationX,
                    generationY,
                    playerGlobalX,
                    playerGlobalY,
                    type)) {
            return false;
        }
        return true;
    }

    /**
     * Rolls 100 minus a random number and takes the first type whose threshold RM.getValue(61,
     * type, 1) is at least that roll, rolling again when none is; with thresholds 30, 60 and 100 a
     * roll of 45 picks type 1. With all types available, any pick ends the loop.
     */
    private static int flowerGenerateType() {
        /* Pick a type by the probability column of the type table: */
        int flowerType = -1;
        int rand;

        while(FLOWER_NUM_TYPES - flowerType > sFlowerNumTypesAvailable) {
            rand = 100 - RandomGenerator.nextIntInRange(0, 100);
            for(int i = 0; i < FLOWER_NUM_TYPES; ++i) {
                if(rand <= FLOWER_TYPE_ATTRIBUTES[i][1]) {
                    flowerType = i;
                    break;
                }
            }
        }
        if(flowerType == -1) {
            return 0;
        }
        return flowerType;
    }

    private static void flowerGenerate(Bee player) {
        flowerGenerate(player, flowerGenerateType());
    }

    /** @return false if failed to generate;
     * result : a grid square; Point.x and Point.y
     */

    private static boolean flowerGenerateGridSqXY(Point2D result, final int objectCount, short[][] checkCollisionObjects, int freeType, final int maxGridXCount, final int maxGridYCount) {
        // Takes the k-th free square, where free means equal to freeType, in a column-by-column
        // scan, with k from RandomGenerator.nextIntInRange(1, max(2, free - 1)). If k exceeds the
        // free squares seen, the last free one is used; false only when none is free or an
        // exception is caught. Obstacles use it too.
        try {
            final int freeSpotsCount = maxGridXCount * maxGridYCount - objectCount;

            int currentFreeSpot = 0;
            int numFreeWantedForFreeSpot = RandomGenerator.nextIntInRange(1, Math.max(2, freeSpotsCount - 1));

            //-1 = invalid
            int x_lastFound = -1;
            int y_lastFound = -1;

            for(int x = 0; x < maxGridXCount; ++x){
                for(int y = 0; y < maxGridYCount; ++y){
                    if(checkCollisionObjects[x][y] != freeType) continue;
                    x_lastFound = x;
                    y_lastFound = y;
                    ++currentFreeSpot;
                    if(currentFreeSpot == numFreeWantedForFreeSpot){
                        result.set(x, y);
                        return true;
                    }
                }
            }
            if(x_lastFound != -1 && y_lastFound != -1) {
                /* Fall back to the last free square found: */
                result.set(x_lastFound, y_lastFound);
                return true;
            }
            GCanvas.dbgLog("E>No free gr sq, reduce number of flowers");
        } catch (Exception e) {
            GCanvas.dbgLog("ER> Problem generating gridXY for flower. Possibly no space left. gridX = " + result.x + "gridY = " + result.y);
        }
        return false;
    }

    /**
     * Offset inside a square in 10-bit fixed point: 30 pixels clear on both sides, 70 pixels clear
     * at the bottom, and 30 at the top only in the first row.
     */
    private static void flowerGenerateGridOffset(Point2D result, Point2D gridSqXY) {
        //generate position:
        int lowX = 30 << 10;
        int highX = sFlowerGridSquareSizeX - (30 << 10);
        int lowY = 0;
        int highY = sFlowerGridSquareSizeY - (70 << 10);
        if(gridSqXY.y == 0) {
            lowY = 30 << 10;
        }
        result.set(RandomGenerator.nextIntInRange(lowX, highX),
                RandomGenerator.nextIntInRange(lowY, highY));
    }

    /**
     * Up to 20 attempts at a square and offset; if all fail nothing is added and flowerUpdate
     * tries again next tick. The shared temporaries tmp0 and tmp1 hold the candidate for the whole
     * loop.
     */
    private static void flowerGenerate(Bee player, int type) {
        Point2D gridSqXY = Point2D.tmp0;
        gridSqXY.set(0, 0);
        Point2D offset = Point2D.tmp1;
        offset.set(0, 0);
        for(int i = 0; i < 20; ++i){
            if(flowerGenerateGridSqXY(gridSqXY, sFlowersCount, sFlowerGrid, -1, sFlowerGridSqCountX, sFlowerGridSqCountY)){
                flowerGenerateGridOffset(offset, gridSqXY);
                if(flowerOkToGenerateHere(gridSqXY, offset, player, type)){
                    //We found it. Add it to array:
                    flowerAdd(type, gridSqXY.x, gridSqXY.y, offset.x, offset.y);
                    return;
                }
            }
        }
    }

    /**
     * Appends at sFlowersCount and points the grid square at it; the starting frame is seeded from
     * twice the grid x so neighbours animate out of step. Type -2 is the candy, whose index is
     * recorded.
     */
    private static void flowerAdd(int type, int gridSqX, int gridSqY, int offsetX, int offsetY){
        if(type == -2)
            sCandyFlowerIdx = sFlowersCount;
        sFlowerGrid[gridSqX][gridSqY] = sFlowersCount;
        int [] currentFlower = sFlowers[sFlowersCount];
        currentFlower[0] = type;
        currentFlower[1] = gridSqX;
        currentFlower[2] = gridSqY;
        currentFlower[3] = offsetX;
        currentFlower[4] = offsetY;
        currentFlower[5] = 0;
        currentFlower[6] = flowerGetAnimFrame(currentFlower[5], gridSqX + gridSqX);
        ++(sFlowersCount);
    }

    /**
     * Keeps live flowers packed: the last record moves into the hole, its grid square is
     * repointed, and the removed array is parked at the end for reuse. A grid square already -1
     * means the flower is gone and nothing happens. The candy index follows whichever record the
     * candy ends up in.
     */
    private static void flowerRemove(short i){
        int [] flowerRemoved = sFlowers[i];
        //Remove from grid:
        int gridX = flowerRemoved[1];
        int gridY = flowerRemoved[2];
        if(sFlowerGrid[gridX][gridY] == -1) {
            //Already removed
            return;
        }
        sFlowerGrid[gridX][gridY] = -1;

        if(sFlowersCount > 1 && i != sFlowersCount - 1){
            if(flowerIsCandy(i)) {
                sCandyFlowerIdx = -1;
            }
            //Push end element to i:
            int [] endFlower = sFlowers[sFlowersCount - 1];
            sFlowers[i] = endFlower;
            sFlowerGrid[endFlower[1]][endFlower[2]] = i;
            //Move the now unused flower to the end of the array for reuse:
            sFlowers[sFlowersCount - 1] = flowerRemoved;
            if(endFlower[0] == -2)
                sCandyFlowerIdx = i;
        }
        --sFlowersCount;
    }

    private static boolean flowerGetGridSquareAvailable(int gridX, int gridY){
        return (sFlowerGrid[gridX][gridY] == -1);
    }

    private static boolean flowerTooCloseToObstacle(int currentGenerationX, int currentGenerationY, int radius){
        /* Generation X and Y are in world coordinates. radius as well */
        int closeObstacle = obstacleQueryClosest(currentGenerationX, currentGenerationY, radius);
        if(closeObstacle != -1) return true;
        return false;
    }

    /**
     * Candy and types with no current nearest never block; otherwise true when the new spot is
     * nearer the reference than that nearest flower.
     */
    private static boolean flowerCloserThanClosestFlowerOfSameType(int x, int y, int refX, int refY, int type){
        long currentTestForDistSq = flowerGetDistSq(x, y, refX, refY, false);
        if(type == -2) return false; /* Mother flower type: */
        if(sFlowerClosestOfType[type] == -1)
            return false;
        else
            return currentTestForDistSq < flowerGetDistSq(
                    sFlowers[sFlowerClosestOfType[type]],
                    refX,
                    refY,
                    false);
    }

    /**
     * Squared distance shifted down 10 bits to keep it small; correctY halves dy first. dx 10240
     * and dy 20480 give (104857600 + 419430400) >> 10 = 512000.
     */
    private static long flowerGetDistSq(int x, int y, int primaryX, int primaryY, boolean correctY) {
        final long diffX = (x - primaryX);
        long distSq = diffX * diffX;
        long diffY = (y - primaryY);
        if(correctY) {
            diffY >>= 1;
        }
        diffY = diffY * diffY;
        return (distSq + diffY) >> 10;
    }

    private static long flowerGetDistSq(int[] currentFlower, int currentPlayerX, int currentPlayerY, boolean correctFlowerForCamera) {
        int posFlowerX = flowerGetWorldPosX(currentFlower[1], currentFlower[3]);
        int posFlowerY = flowerGetWorldPosY(currentFlower[2], currentFlower[4]);

        return flowerGetDistSq(posFlowerX, posFlowerY, currentPlayerX, currentPlayerY, correctFlowerForCamera);
    }

    /** Refill the flowers, update the closest flowers and ease the energy towards the desired value. */

    public static void flowerUpdate(Bee player){
        // Refills to the full count with the bee given, so new flowers appear off screen, then
        // re-ranks the nearest flowers.
        int num = sFlowerCountLevelFull - sFlowersCount;
        for(int i = 0; i < num; ++i){
            flowerGenerate(player);
        }
        flowerUpdateClosestOfTypes(player);

        // Shown energy snaps when within 10, climbs by 10 per tick toward a higher target, and
        // drops straight to a lower one.
        if(Math.abs(sPlayerEnergy - sDesiredPlayerEnergy) < 10) {
            sPlayerEnergy = sDesiredPlayerEnergy;
        } else if(sPlayerEnergy < sDesiredPlayerEnergy) {
            sPlayerEnergy += 10;
        }
        else if(sPlayerEnergy > sDesiredPlayerEnergy) {
            sPlayerEnergy = sDesiredPlayerEnergy;
        }
    }

    private static void flowerUpdateClosestOfTypes(Bee player){
        // Does nothing before the first layout; the reference is the orbit centre while orbiting.
        // Harvested flowers are removed once off screen, and because flowerRemove moves the last
        // record into slot i, this pass skips that record. An exception leaves whatever was found
        // so far.
        try {
            if(sFlowerFirstTimeInit) return;

            /* Update closest flower of each type: */
            for(int currentType = 0; currentType < FLOWER_NUM_TYPES; ++currentType) {
                //-1 = nothing found:
                sFlowerClosestOfType[currentType] = -1;
                sFlowerCurrentClosestOfTypeDistSq[currentType] = Long.MAX_VALUE;
            }

            int playerGlobalX, playerGlobalY;
            if(player.isOrbitting()) {
                playerGlobalX = player.getOrbittingCenterX();
                playerGlobalY = player.getOrbittingCenterY();
            } else {
                playerGlobalX = player.getWorldPositionX();
                playerGlobalY = player.getWorldPositionY();
            }

            for(short i = 0; i < sFlowersCount; ++i) {
                final int[] currentFlower = sFlowers[i];
                if(flowerAlreadyHarvested(currentFlower)) {
                    flowerTryToRemove(i, playerGlobalX, playerGlobalY);
                    continue;
                }
                if(currentFlower[0] == -2) continue; /* Mother flower type: */

                final long currentFlowerDistSq = flowerGetDistSq(currentFlower, playerGlobalX, playerGlobalY, false);
                if(currentFlowerDistSq < sFlowerCurrentClosestOfTypeDistSq[currentFlower[0]]) {
                    sFlowerClosestOfType[currentFlower[0]] = i;
                    sFlowerCurrentClosestOfTypeDistSq[currentFlower[0]] = currentFlowerDistSq;
                }
            }
        } catch (Exception e) {
        }
    }

    private static boolean flowerAlreadyHarvested(int[] flower) {
        return flower[5] == 1;
    }

    private static void flowerTryToRemove(short flowerID, int currentPlayerX, int currentPlayerY) {
        if(flowerWouldBeOnScreen(flowerID)) {
            return;
        }
        flowerRemove(flowerID);
    }

    /** Find the nearest flower of a type, regardless of distance (-1 if none). */

    public static int flowerQueryClosestOfType(int type){
        return sFlowerClosestOfType[type];
    }

    /** Find the nearest flower, regardless of distance (-1 if none). */

    public static int flowerQueryClosestOnOrOffScreen(int refX, int refY, boolean returnMotherFlower) {
        // Compares only each type's cached nearest flower, for the sFlowerNumTypesAvailable
        // highest type indices, so it is as current as the last re-rank; ties keep the earlier,
        // higher type. The candy wins when present, unharvested and nearer. Returns -1 when
        // nothing qualifies; an exception is logged and rethrown as IllegalArgumentException.
        int typeIdx = -1;
        int flowerIdx = -1;
        short flowerCountLocal = sFlowersCount;
        try {
            long currentClosest = Long.MAX_VALUE;
            int closestIdx = -1;
            for(int iy = 0; iy < sFlowerNumTypesAvailable; ++iy) {
                final int type = FLOWER_NUM_TYPES - iy - 1;
                typeIdx = type;
                if(sFlowerClosestOfType[type] != -1) {
                    final int candidateIdx = sFlowerClosestOfType[type];
                    flowerIdx = candidateIdx;
                    final long currentTestForClosest = flowerGetDistSq(
                            sFlowers[candidateIdx], refX, refY, false);
                    if(sFlowers[candidateIdx][0] != -1 && currentTestForClosest < currentClosest) {
                        closestIdx = sFlowerClosestOfType[type];
                        currentClosest = currentTestForClosest;
                    }
                }
            }
            if(returnMotherFlower) {
                if(sCandyPresent && (!sCandyHarvested)) {
                    long currentTestForDistSq;
                    currentTestForDistSq = flowerGetDistSq(
                        flowerGetWorldPosX(sCandyFlowerIdx),
                        flowerGetWorldPosY(sCandyFlowerIdx),
                        refX, refY, false
                    );
                    if(currentTestForDistSq < currentClosest)
                        closestIdx = sCandyFlowerIdx;
                }
            }
            return closestIdx;
        } catch (Exception e) {
            GCanvas.dbgLog("ER> Problem finding nearest flower index = " + flowerIdx + " type = " + typeIdx + "flowerCount" + flowerCountLocal);
            throw new IllegalArgumentException("Game: flowerQueryClosestOnOrOffScreen: bad closest flower found.");
        }
    }

    /**
     * Return the closest flower if it is on or near the screen, else -1. */

    public static int flowerQueryClosestInRange(int refX, int refY, int maxDist){
        // Accepts the nearest flower only when its projected position lies within the window grown
        // by 43 pixels sideways and 19 up and down (5 in, then 48 and 24 out).
        int idx = flowerQueryClosestOnOrOffScreen(refX, refY, true);
        int screenL, screenT, screenR, screenB;
        screenL = windowX + 5;
        screenT = windowY + 5;
        screenR = windowX + GCanvas.getWidth() - 5;
        screenB = windowY + GCanvas.getHeight() - 5;
        
        /* Fudge it a bit: */
        screenL -= 48; /* left */
        screenT -= 24; /* up */
        screenR += 48; /* right */
        screenB += 24; /* down */

        Point2D pos = Point2D.tmp0;
        flowerCalcScreenPos(idx, pos);
        if(pos.x > screenR || pos.x < screenL
                || pos.y > screenB || pos.y < screenT){
            return -1;
        }
        return idx;
    }

    private static boolean flowerIsCandy(int idx) {
        return (sFlowers[idx][0] == -2);
    }
    /**
     * Candy goes to candyHarvest; another flower, only when taken by the player's bee, pays its
     * award, advances the combo, switches to animation state 1 and raises the drain boost by 2.
     */
    public static void flowerOnHarvest(int idx, Bee by) {
        if(flowerIsCandy(idx)) {
            candyHarvest();
            return;
        }

        final int[] flower = sFlowers[idx];
        if(by == playerBee) {
            flowerAward(flower);
            comboUpdate(flower);
            flowerSetAnimType(idx, 1);
            ++sDemoNumHarvestedFlowers;
            if(sEnergyDeltaPercentage < 1024) {
                sEnergyDeltaPercentage += 2;
                if(sEnergyDeltaPercentage > 1024) {
                    sEnergyDeltaPercentage = 1024;
                }
            }
        }
    }

    /**
     * The state selects start, end and mode from RM data 64; mode 0 wraps the frame into
     * start..end, mode 1 holds it at the ends, and any other mode gives 0.
     */
    private static int flowerGetAnimFrame(int type, int frame) {
        final int start = RM.getValue(64, type, 0);
        final int end = RM.getValue(64, type, 1);
        final int mode = RM.getValue(64, type, 2);

        int frameRet = 0;
        switch(mode) {
            default:
                break;
            case 0: { /* GL_ANIM_FORWARD: */
                frameRet = GL.mathModWrap(frame, start, end + 1);
                break;
            }
            case 1: { /* GL_ANIM_TERMINATED: */
                frameRet = GL.mathClamp(frame, start, end);
                break;
            }
        }
        return frameRet;
    }

    private static void flowerSetAnimType(int idx, int type) {
        final int[] flower = sFlowers[idx];
        flower[5] = type;
    }

    private static void flowerCalcScreenPos(int idx, Point2D r) {
        final int x = flowerGetWorldPosX(idx), y = flowerGetWorldPosY(idx);
        flowerCalcScreenPosFromWorldOnGround(x, y, r);
    }

    /**
     * Pixel X is world X shifted down 10; pixel Y is half of world Y shifted down 10, minus the
     * terrain height.
     */
    private static void flowerCalcScreenPosFromWorldOnGround(int anyX, int anyY, Point2D r) {
        final int screenX = anyX >> 10;
        final int screenY = anyY >> 10;
        final int terrainHeight = getTerrainHeight(anyX, anyY);
        r.x = screenX;
        r.y = (screenY >> 1) - terrainHeight;
    }

    /* **********************************************************************
     * Position utility methods ********************************************* */

    private static int flowerGetWorldPosX(int[] a) {
        return flowerGetWorldPosX(a[1], a[3]);
    }
    private static int flowerGetWorldPosX(int gridX, int offsetX) {
        return sFlowerWorldMinX + offsetX + gridX * sFlowerGridSquareSizeX;
    }
    private static int flowerGetWorldPosY(int[] a) {
        return flowerGetWorldPosY(a[2], a[4]);
    }
    private static int flowerGetWorldPosY(int gridY, int offsetY) {
        return sFlowerWorldMinY + offsetY + gridY * sFlowerGridSquareSizeY;
    }

    /**
     * Only grid squares under the window are visited: X extents convert to world units with a
     * shift of 10, Y with 11 since screen Y is half of world Y; end indices add 1 and all are
     * clamped to the grid.
     */
    private static void flowerDrawAll (Graphics g) {
        /* Only loop over the grid squares on screen: */
        getScreenExtentsX(sFlowerDrawScreenExtentsX);
        getScreenExtentsY(sFlowerDrawScreenExtentsY);
        Point2D temp = Point2D.tmp3;
        getScreenExtentsX(temp);
        temp.x <<= getWorldXToScreenXShift();
        temp.y <<= getWorldXToScreenXShift();
        /* Now in world extents: */
        int beginX, endX;
        beginX = (temp.x - sFlowerWorldMinX) / sFlowerGridSquareSizeX;
        endX = ((temp.y - sFlowerWorldMinX) / sFlowerGridSquareSizeX) + 1;
        beginX = GCanvas.clamp(beginX, 0, sFlowerGridSqCountX);
        endX = GCanvas.clamp(endX, 0, sFlowerGridSqCountX);
        int beginY, endY;
        getScreenExtentsY(temp);
        temp.x <<= 11;
        temp.y <<= 11;
        beginY = ((temp.x - sFlowerWorldMinY) / sFlowerGridSquareSizeY);
        endY = ((temp.y - sFlowerWorldMinY) / sFlowerGridSquareSizeY + 1);
        beginY = GCanvas.clamp(beginY, 0, sFlowerGridSqCountY);
        endY = GCanvas.clamp(endY, 0, sFlowerGridSqCountY);
        /* Now in grid index coordinates, see flowerGetWorldPosX: */

        int[] currentFlower = null;
        int currentFlowerX;
        int currentFlowerY;
        for(int gridX = beginX; gridX < endX; ++gridX){
            for(int gridY = beginY; gridY < endY; ++gridY){
                final short flowerIndex = sFlowerGrid[gridX][gridY];
                if(flowerIndex == -1) continue;
                currentFlower = sFlowers[flowerIndex];
                currentFlowerX = flowerGetWorldPosX(currentFlower);
                currentFlowerY = flowerGetWorldPosY(currentFlower);
                if(currentFlower[0] != -2) {
                    if(cullOrDrawSpriteOnGround(g,
                            FLOWER_TYPE_ATTRIBUTES[currentFlower[0]][0],
                            currentFlower[6], currentFlowerX, currentFlowerY)) {
                        // A drawn flower advances one frame every fourth global frame, offset by
                        // its index so neighbours do not step together; culled flowers keep their
                        // frame.
                        if((GCanvas.getGlobalFrameCount() + flowerIndex) % 4 == 0) {
                            currentFlower[6] = flowerGetAnimFrame(currentFlower[5], currentFlower[6] + 1);
                        }
                    }
                } else {
                    // The candy only draws during the visible half of its flash.
                    if(sCandyPresent && sCandyFlashOn) {
                        cullOrDrawSpriteOnGround(g, sCandySpriteIdx, sCandyAnimFrame, currentFlowerX, currentFlowerY);
                    }
                }
            }
        }
        // Obstacles draw after flowers and so cover them.
        obstaclesDrawAll(g);
    }

    private static void obstaclesDrawAll(Graphics g) {
        int currentObstacleX;
        int currentObstacleY;
        int[] currentObstacle = null;
        for(int i = 0; i < OBSTACLE_COUNT; ++i) {
            currentObstacle = sObstacles[i];
            currentObstacleX = obstacleGetWorldPosX(currentObstacle);
            currentObstacleY = obstacleGetWorldPosY(currentObstacle);
            // Obstacles cull with the box shifted 6 pixels down and animate on the same
            // every-fourth-frame rule.
            if(cullOrDrawSpriteOnGround(g,
                        currentObstacle[0],
                        currentObstacle[5], currentObstacleX, currentObstacleY,
                        0, 6)) {
                if((GCanvas.getGlobalFrameCount() + i) % 4 == 0) {
                    currentObstacle[5]
                        = obstacleGetAnimFrame(currentObstacle[6], currentObstacle[5] + 1);
                }
            }
        }
    }

    public static int flowerGetWorldPosX(int idx) {
        return flowerGetWorldPosX(sFlowers[idx]);
    }
    public static int flowerGetWorldPosY(int idx) {
        return flowerGetWorldPosY(sFlowers[idx]);
    }

    /** Give the award for harvesting a flower. */

    private static void flowerAward(int flower[]){
        // RM.getValue(61, type, 2) is the award row, whose value 0 is the score paid.
        int award = RM.getValue(61, flower[0], 2);
        beeAwardCalcAndGive(award, RM.getValue(60, award, 0));
    }

    /**
     * The candy is tested with the size of its own sprite 11, other flowers with sprite 8.
     */
    private static boolean flowerWouldBeOnScreen(int idx) {
        final int x = flowerGetWorldPosX(idx), y = flowerGetWorldPosY(idx);
        if(flowerIsCandy(idx)) {
            /* 11 = mother flower sprite */
            return flowerWouldBeOnScreen(x, y, 11) != Integer.MIN_VALUE;
        }
        return flowerWouldBeOnScreen(x, y, 8) != Integer.MIN_VALUE;
    }

    private static boolean flowerWouldBeOnScreen(int x, int y) {
        return flowerWouldBeOnScreen(x, y, 8) != Integer.MIN_VALUE;
    }

    /**
     * Check whether a flower sprite at the given world position overlaps the screen.
     * @return terrain height, or Integer.MIN_VALUE if off screen
     */

    private static int flowerWouldBeOnScreen(int x, int y, int spriteID) {
        // Horizontally the sprite spans from its screen X to one and a half widths plus one
        // beyond; vertically from its projected Y down one height plus one. Returns the terrain
        // height, or Integer.MIN_VALUE when off screen.
        int spriteSize = GCanvas.getSpriteWidth(spriteID);
        int screenX = getScreenXFromWorldPosX(x);
        int screenR = screenX + spriteSize + (spriteSize >> 1) + 1;
        Point2D r = Point2D.tmp4;
        getScreenExtentsX(r);
        if(! (screenX <= r.y && screenR >= r.x)) { /* If no overlap. */
            return Integer.MIN_VALUE;
        }
        spriteSize = GCanvas.getSpriteHeight(spriteID);
        int terrainHeight = getTerrainHeight(x, y);
        int screenY = getScreenYFromWorldYAndTerrainHeight(y, terrainHeight);
        final int screenB = screenY + spriteSize + 1;
        getScreenExtentsY(r);
        if(! (screenY <= r.y && screenB >= r.x)) { /* If no overlap. */
            return Integer.MIN_VALUE;
        }
        return terrainHeight;
    }

    /**
     * Copies the four flower types of every sequence in RM data 62 and allocates the slots for the
     * combo in progress.
     */
    private static void comboFirstTimeInit() {
        sComboCount = RM.getHeight(62);
        sComboFlowersSinceLast = new int[4];
        sComboFlowers = new int[sComboCount][];
        for(int i = 0; i < sComboCount; ++i){
            sComboFlowers[i] = new int[4];
            for(int ii = 0; ii < 4; ++ii){
                sComboFlowers[i][ii] = RM.getValue(62, i, ii);
            }
        }
    }

    /**
     * Per-round reset that also clears the completed-combo bits; comboReset keeps those bits and
     * lowers the tabs instead.
     */
    private static void comboInit() {
        sComboFlowerCount = 0;
        sComboCompleted = false;
        sCombo = -1;
        sComboKnown = 0;
    }

    private static void comboReset() {
        sComboFlowerCount = 0;
        sCombo = -1;
        sComboCompleted = false;
        hudTabsAllDown();
    }

    /**
     * Counts down only while a combo is under way and its timer runs; reaching zero aborts it.
     */
    private static void comboUpdateTimers() {
        if(comboGetFlowerCount() <= 0 || sComboTimeToContinueCombo <= 0) return;
        --sComboTimeToContinueCombo;
        if(sComboTimeToContinueCombo <= 0) {
            comboAbort();
        }
    }

    private static void comboSetTimeToContinueCombo(int newTime) {
        sComboTimeToContinueCombo = newTime;
        sComboTimeToContinueComboMax = newTime;
    }

    /**
     * Records the type in the next slot, raises its tab, queues tutorial message 2 after 5 ticks
     * on the first flower, re-matches the sequence and restarts the timer with the current
     * allowance. comboUpdate calls it only with fewer than four flowers held.
     */
    private static void comboConsumeFlower(int flower[]){
        sComboFlowersSinceLast[sComboFlowerCount] = flower[0]; /* flowerType */
        /* Tab updates: */
        hudTabsType[sComboFlowerCount] = flower[0];
        hudTabDirty |= 1 << sComboFlowerCount;
        hudTabsUp(sComboFlowerCount);
        ++sComboFlowerCount;
        /* Unlocks tutorial message: */
        if(sComboFlowerCount == 1) {
            tutorialAddDisplayMessage(2, 5);
        }
        comboEstablish();

        /* Start the timer: */
        comboSetTimeToContinueCombo(sComboTimeBetweenFlowers);
    }

    /**
     * A fourth flower already held starts a new combo first. A flower that breaks every match
     * aborts the combo, losing the chain, and then starts a fresh one. A fourth flower that
     * completes a sequence pays out; any other plays sound 1.
     */
    private static void comboUpdate(int flower[]){
        if(sComboFlowerCount == 4) {
            comboReset();
        }
        comboConsumeFlower(flower);
        if(sCombo == -1) {
            comboAbort();
            comboConsumeFlower(flower);
        } else if(comboJustCompleted()) {
            comboOnComplete();
        } else{
            sfxPlayLogicSound(1);
        }

        hudSparksIntensity = comboGetSparkle();
    }

    private static boolean comboJustCompleted() {
        return ! sComboCompleted && sComboFlowerCount == 4;
    }

    /**
     * The chain grows to at most 6 and sets the allowance between flowers from 300 ticks down to
     * 80: chain 1 gives 263, chain 3 gives 190, chain 6 gives 80.
     */
    private static void comboOnComplete() {
        if(! tutorialMessageDisplayed(3)) {
            tutorialAddDisplayMessage(3, 5);
        }
        sfxPlayLogicSound(2);
        if(sCombo != -1)
            sComboKnown |= (1 << sCombo);
        sComboCompleted = true;
        ++sComboChainLength;
        if(sComboChainLength > 6) {
            sComboChainLength = 6;
        }
        // comboAward multiplies by the chain, so it runs after the increment.
        comboAward();

        /* From 300 ticks with no chain down to 80 at full chain: */
        final int chainPercentageFixed = (sComboChainLength << 10) / 6;
        sComboTimeBetweenFlowers = (80 * chainPercentageFixed + ((1024 - chainPercentageFixed) * 300)) >> 10;
        GCanvas.dbgLog("Time to contine combo " + sComboTimeBetweenFlowers);
        comboSetTimeToContinueCombo(sComboTimeBetweenFlowers);
        if(sComboChainLength == 6) {
            ++sNumCombosSuper;
        } else {
            ++sNumCombosNormal;
        }
    }

    /**
     * Resets chain and allowance, freezes the tab sinking at the fraction of time left, then
     * lowers all tabs.
     */
    public static void comboAbort(){
        sfxPlayLogicSound(3);
        sComboChainLength = 0;
        hudTabsSetPosYFromComboPercentage();
        /* Reset the timer: */
        sComboTimeToContinueCombo = 0;
        sComboTimeBetweenFlowers = 300;

        comboReset();
    }

    /* Shared by flowers and combos: */
    private static void beeAwardCalcAndGive(int awardRow, int score) {
        beeAwardGive(RM.getValue(60, awardRow, 1), score);
    }

    /**
     * The energy value is a percentage: above 100 scales the cap (150 gives 1024 * 1536 >> 10,
     * then held at 1024), exactly 100 fills to the cap, and below 100 adds that share of the cap,
     * so 25 adds 256, capped.
     */
    private static void beeAwardGive(int energy, int score) {
        /* Score: */
        playerBee.setScore(playerBee.getScore() + score);
        /* Energy: */
        if(energy > 100) {
            int energyPercentage = (energy << 10) / 100;
            sMaxEnergy = (sMaxEnergy * energyPercentage) >> 10;
            if(sMaxEnergy > 1024) {
                sMaxEnergy = 1024;
            }
        } else if(energy == 100) {
            /* Fill up: */
            sDesiredPlayerEnergy = sMaxEnergy;
        } else {
            int energyPercentage = (energy << 10) / 100;
            sDesiredPlayerEnergy += (sMaxEnergy * energyPercentage) >> 10;
            if(sDesiredPlayerEnergy > sMaxEnergy) {
                sDesiredPlayerEnergy = sMaxEnergy;
            }
        }
    }

    /**
     * The score paid is the sequence's base score times the chain, while the drop effect shows the
     * base score with the chain as multiplier; a positive RM.getValue(60, awardRow, 2) also
     * converts a tenth of the flowers to type 0.
     */
    private static void comboAward() {
        if(sCombo == -1) /* If we've aborted */ return;

        int awardRow = RM.getValue(62, sCombo, 4);
        int score = RM.getValue(60, awardRow, 0);

        if(RM.getValue(60, awardRow, 2) > 0) {
            flowerConvertPercentageToViolas();
        }
        beeAwardCalcAndGive(awardRow, score * sComboChainLength);
        hudScoreEffectStart(score);
        hudSparksComboAward = true;
    }

    /**
     * Tests every sequence against the flowers so far and keeps the last one that matches; with no
     * flowers nothing matches.
     */
    private static void comboEstablish(){
        sCombo = -1;
        for(int i = 0; i < sComboCount; ++i){
            boolean found = false;
            for(int ii = 0; ii < sComboFlowerCount; ++ii){
                if(sComboFlowersSinceLast[ii] != sComboFlowers[i][ii]){
                    found = false;
                    break;
                }
                found = true;
            }
            if(found == true) {
                /* The last matching combo wins: */
                sCombo = i;
            }
        }
    }

    public static int comboGetFlower(int i) {
        return sComboFlowersSinceLast[i];
    }

    public static int comboGetFlowerCount(){
        return sComboFlowerCount;
    }

    /**
     * 25 per flower held, zero for the first, scaled by RM.getValue(62, sCombo, 5) over 10: three
     * flowers with 8 give 60.
     */
    public static int comboGetSparkle() {
        if(sCombo == -1 || sComboFlowerCount == 0)
                return 0;
        int sparklePercentage = RM.getValue(62, sCombo, 5);
        int sparkleNumber = sComboFlowerCount * 25;
        if(sComboFlowerCount == 1) {
            sparkleNumber = 0;
        }
        return (sparkleNumber * sparklePercentage) / 10;
    }

    /* Static obstacles: */
    
    private static final int OBSTACLE_WORLD_SQUARE_SIZE = (200 << 10);
    
    private static final int OBSTACLE_COUNT = 5;
    
    /**
     * Places the five obstacles at fixed squares given for a 9 by 19 grid, divided by the integer
     * ratio to this grid and kept one square in from the edges; with 4 columns the ratio is 2, so
     * column 7 becomes 3 and is then held at 2. The seed reset repeats the offsets every game.
     */
    private static void obstaclesInit() {
        final int [][] obstacleInitPositions = {
            {2, 2,},
            {1, 9,},
            {7, 4,},
            {7, 9,},
            {4, 15,},
        };
        
        /* Make games the same everytime: */
        RandomGenerator.setSeed(0x002fe3a7);
        
        final int obstacleGridSqCountX = obstacleGetGridSquareCountX();
        final int obstacleGridSqCountY = obstacleGetGridSquareCountY();
        for(int y = 0; y < obstacleGridSqCountY; ++y){
            for(int x = 0; x < obstacleGridSqCountX; ++x){
                sObstacleGrid[x][y] = -1;
            }
        }
        Point2D pointTemp = Point2D.tmp0;
        for(short i = 0; i < OBSTACLE_COUNT; ++i){
            obstacleInitPositions[i][0] /= (9 / obstacleGridSqCountX);
            obstacleInitPositions[i][0] = GCanvas.clamp(obstacleInitPositions[i][0], 1, obstacleGridSqCountX - 2);
            obstacleInitPositions[i][1] /= (19 / obstacleGridSqCountY);
            obstacleInitPositions[i][1] = GCanvas.clamp(obstacleInitPositions[i][1], 1, obstacleGridSqCountY - 2);
            if(obstacleInitPositions[i][0] >= obstacleGridSqCountX
                    || obstacleInitPositions[i][1] >= obstacleGridSqCountY){
                GCanvas.dbgLog("Reduce OBSTACLE_COUNT to 2 or disable");
            }
            pointTemp.set(obstacleInitPositions[i][0], obstacleInitPositions[i][1]);
            obstacleGenerate(i, pointTemp);
        }
    }

    /**
     * Allocates once, sizing the grid in 200-pixel squares over the flower extents, which
     * flowerInitFirstTime has already set.
     */
    private static void obstaclesFirstTimeInit() {
        sObstacles = new int[OBSTACLE_COUNT][];
        for(int i = 0; i < OBSTACLE_COUNT; ++i){
            sObstacles[i] = new int[7];
        }
        final int obstacleGridSqCountX = obstacleGetGridSquareCountX();
        final int obstacleGridSqCountY = obstacleGetGridSquareCountY();
        sObstacleGrid = new short[obstacleGridSqCountX][];
        for(int x = 0; x < obstacleGridSqCountX; ++x){
            sObstacleGrid[x] = new short[obstacleGridSqCountY];
        }
        obstaclesInit();
    }

    /**
     * With a given square only the offset is re-rolled until accepted; without one the square is
     * re-picked as well. Obstacles get sprite 10 as their type.
     */
    private static void obstacleGenerate(short obstacleIndex, Point2D sqXY) {
        final int obstacleGridSqCountX = obstacleGetGridSquareCountX();
        final int obstacleGridSqCountY = obstacleGetGridSquareCountY();
        boolean sqXYGiven = false;
        if(sqXY == null) {
            sqXY = Point2D.tmp0;
            flowerGenerateGridSqXY(sqXY, obstacleIndex, sObstacleGrid, -1,
                    obstacleGridSqCountX, obstacleGridSqCountY);
        } else {
            sqXYGiven = true;
        }
        Point2D offset = Point2D.tmp1;
        flowerGenerateGridOffset(offset, sqXY);

        while(! obstacleOkToGenerateHere(sqXY, offset,
            obstacleGridSqCountX, obstacleGridSqCountY)) {
            if(! sqXYGiven) {
                flowerGenerateGridSqXY(sqXY, obstacleIndex, sObstacleGrid, -1,
                    obstacleGridSqCountX, obstacleGridSqCountY);
            }
            flowerGenerateGridOffset(offset, sqXY);
        }
        //We found it. Add it to array:
        obstacleAdd(10, sqXY.x, sqXY.y, offset.x, offset.y, obstacleIndex);
    }

    /**
     * Obstacle records hold the frame in slot 5 and the animation state in slot 6, the reverse of
     * flower records.
     */
    private static void obstacleAdd(int type, int gridSqX, int gridSqY, int offsetX, int offsetY, short obstacleIndex) {
        sObstacleGrid[gridSqX][gridSqY] = obstacleIndex;
        final int [] currentObstacle = sObstacles[obstacleIndex];
        currentObstacle[0] = type;
        currentObstacle[1] = gridSqX;
        currentObstacle[2] = gridSqY;
        currentObstacle[3] = offsetX;
        currentObstacle[4] = offsetY;
        currentObstacle[6] = 0;
        currentObstacle[5] = obstacleGetAnimFrame(currentObstacle[6], gridSqX + gridSqX);
    }
    /**
     * Rejects the top row, coordinates equal to the grid counts, and squares already taken.
     */
    private static boolean obstacleOkToGenerateHere(Point2D sqXY, Point2D offset, final int obstacleGridSqCountX, final int obstacleGridSqCountY) {
        if(sqXY.y == 0 || sqXY.x == obstacleGridSqCountX || sqXY.y == 0 || sqXY.y == obstacleGridSqCountY)
            return false;
        return sObstacleGrid[sqXY.x][sqXY.y] == -1;
    }
    private static int obstacleGetGridSquareCountX() {
        return (sFlowerWorldMaxX - sFlowerWorldMinX) / OBSTACLE_WORLD_SQUARE_SIZE;
    }
    private static int obstacleGetGridSquareCountY() {
        return (sFlowerWorldMaxY - sFlowerWorldMinY) / OBSTACLE_WORLD_SQUARE_SIZE;
    }

    /**
     * Test whether a point lies inside an axis-aligned ellipse, by stretching
     * the shorter axis to the longer one. */
    
    private static boolean pointInEllipse(
            int testX, int testY,
            int centerX, int centerY,
            int quadMajor, int quadMinor){
        // Multiplies the minor-axis offset by the integer ratio of the axes and compares with the
        // major radius squared; with 28 and 16 the ratio is 1, so the test is a circle of radius
        // 28.
        final Point2D testPoint = Point2D.tmp1;
        testPoint.set(testX - centerX,
                testY - centerY);
        int distortion;
        if(quadMajor > quadMinor) {
            distortion = (quadMajor) / quadMinor;
            testPoint.y *= distortion;
            if(testPoint.x * testPoint.x + testPoint.y * testPoint.y < quadMajor * quadMajor) {
                return true;
            }
        } else {
            distortion = (quadMinor) / quadMajor;
            testPoint.x *= distortion;
            if(testPoint.x * testPoint.x + testPoint.y * testPoint.y < quadMinor * quadMinor) {
                return true;
            }
        }
        return false;
    }
 
    public static boolean obstacleToPlayerCollide(Bee player){
        // Looks only at the nearest obstacle within 300 pixels and compares in screen space. On a
        // hit the bee's last move is undone, its velocity deflected along the offset from the
        // collision centre, and the obstacle starts animation state 1 from its first frame.
        int closeObstacle = obstacleQueryClosest(player.getWorldPositionX(), player.getWorldPositionY(), 300 << 10);
        if(closeObstacle == -1) return false;
        int [] currentObstacle = sObstacles[closeObstacle];
        int playerScreenX = getScreenXFromWorldPosX(player.getWorldPositionX());
        int playerScreenY = getScreenYFromWorldPos(player.getWorldPositionX(),player.getWorldPositionY());
        int obstacleScreenX, obstacleScreenY;
        Point2D tempObs2D = Point2D.tmp2;
        obstacleGetScreenCollisionCentre(currentObstacle, tempObs2D);
        obstacleScreenX = tempObs2D.x;
        obstacleScreenY = tempObs2D.y;
        if(pointInEllipse(playerScreenX,
                playerScreenY,
                obstacleScreenX,
                obstacleScreenY,
                28,
                16)) {
            player.negateMoveBack();
            Point2D cCenter;
            cCenter = Point2D.tmp4;
            cCenter.set(playerScreenX - obstacleScreenX, playerScreenY - obstacleScreenY);
            player.deflectVel(cCenter);
            /* Start the hit animation: */
            currentObstacle[6] = 1;
            currentObstacle[5] = obstacleGetAnimStart(currentObstacle[6]);
            return true;
        }
        return false;
    }

    private static int obstacleQueryClosest(int refX, int refY, long maxRange) {
        int refGridX = obstacleGetGridX(refX);
        int refGridY = obstacleGetGridY(refY);
        // Searches squares within range / 200 pixels + 1 of the reference, upper bounds exclusive;
        // 300 pixels gives 2 squares each way. The best starts at range squared >> 10, the scale
        // of obstacleGetDistSq, so only obstacles within range are returned, else -1; Y counts
        // double there, so the range reaches half as far vertically.
        int cellRange = (int)((maxRange / OBSTACLE_WORLD_SQUARE_SIZE) + 1);
        final int obstacleGridSqCountX = obstacleGetGridSquareCountX();
        final int obstacleGridSqCountY = obstacleGetGridSquareCountY();
        int minX = GCanvas.clamp(refGridX - cellRange, 0, obstacleGridSqCountX);
        int maxX = GCanvas.clamp(refGridX + cellRange, 0, obstacleGridSqCountX);
        int minY = GCanvas.clamp(refGridY - cellRange, 0, obstacleGridSqCountY);
        int maxY = GCanvas.clamp(refGridY + cellRange, 0, obstacleGridSqCountY);
        short closestObstacleIndex = -1;
        long currentClosest;
        long currentTestForMaxRangeSq;
        /* Only obstacles within the range count: */
        currentClosest = maxRange * maxRange;
        currentClosest >>= 10;
        /* Go through all relevant grid squares: */
        for(int x = minX; x < maxX; ++x){
            for(int y = minY; y < maxY; ++y){
                final short obstacleIndex = sObstacleGrid[x][y];
                if(obstacleIndex == -1) continue;
                currentTestForMaxRangeSq = obstacleGetDistSq(sObstacles[obstacleIndex], refX, refY);
                if(currentTestForMaxRangeSq < currentClosest) {
                    closestObstacleIndex = obstacleIndex;
                    currentClosest = currentTestForMaxRangeSq;
                }
            }
        }
        return closestObstacleIndex;
    }

    /* **********************************************************************
     * Position utility methods ********************************************* */

    private static int obstacleGetWorldPosX(int [] a) {
        return obstacleGetWorldPosX(a[1], a[3]);
    }
    private static int obstacleGetWorldPosX(int gridX, int offsetX) {
        return sFlowerWorldMinX + offsetX + gridX * OBSTACLE_WORLD_SQUARE_SIZE;
    }
    private static int obstacleGetWorldPosY(int [] a) {
        return obstacleGetWorldPosY(a[2], a[4]);
    }
    private static int obstacleGetWorldPosY(int gridY, int offsetY) {
        return sFlowerWorldMinY + offsetY + gridY * OBSTACLE_WORLD_SQUARE_SIZE;
    }
    private static int obstacleGetGridX(int anyX) {
        return (anyX - sFlowerWorldMinX) / OBSTACLE_WORLD_SQUARE_SIZE;
    }
    private static int obstacleGetGridY(int anyY) {
        return (anyY - sFlowerWorldMinY) / OBSTACLE_WORLD_SQUARE_SIZE;
    }
    private static long obstacleGetDistSq(int [] obstacle, int refX, int refY) {
        return obstacleGetDistSq(obstacleGetWorldPosX(obstacle), obstacleGetWorldPosY(obstacle),
                refX, refY);
    }
    private static long obstacleGetDistSq(int x, int y, int primaryX, int primaryY) {
        final long diffX = (x - primaryX);
        long distSq = diffX * diffX;
        long diffY = ((long)(y - primaryY) << 1); /* y distance counts double */
        diffY *= diffY;
        return ((distSq + diffY) >> 10);
    }
    private static int obstacleGetAnimStart(int type) {
        return RM.getValue(65, type, 0);
    }

    private static int obstacleGetAnimFrame(int type, int frame) {
        final int start = RM.getValue(65, type, 0);
        final int end = RM.getValue(65, type, 1);
        final int mode = RM.getValue(65, type, 2);

        int frameRet = 0;
        switch(mode) {
            default:
                break;
            case 0: { /* GL_ANIM_FORWARD: */
                frameRet = GL.mathModWrap(frame, start, end + 1);
                break;
            }
            case 1: { /* GL_ANIM_TERMINATED: */
                frameRet = GL.mathClamp(frame, start, end);
                break;
            }
        }
        return frameRet;
    }

    /**
     * The collision centre sits 3 pixels left of and 13 below the obstacle's projected ground
     * point.
     */
    private static void obstacleGetScreenCollisionCentre(int [] currentObstacle, Point2D r) {
        flowerCalcScreenPosFromWorldOnGround(obstacleGetWorldPosX(currentObstacle), obstacleGetWorldPosY(currentObstacle), r);
        r.x -= 3;
        r.y += 13;
    }

    /**
     * Candy uses sprite 11, waits 100 to 200 ticks before spawning, and flashes for its last 40
     * ticks.
     */
    private static void candyInit() {
        sCandySpriteIdx = 11; /* Mother flower sprite. */
        sCandySpawnDelayMin =  100;
        sCandySpawnDelayMax = 200;
        sCandyFlashTime = 40;

        candyReset();
    }

    private static void candyReset() {
        sCandyTimer = 0;
        sCandyAnimFrame = 0;
        sCandyLifeTime = 0;
        sCandyPresent = false;
        sCandyHarvested = false;
        sCandySpawnDelay = RandomGenerator.nextIntInRange(sCandySpawnDelayMin, sCandySpawnDelayMax);
        sCandyFlashOn = true;
    }

    private static boolean candyInitialGenerationDone() {
        return sFlowersCount != 0;
    }

    /**
     * Placed as type -2 with the bee given, so it lands off screen; its lifetime is 300 to 400
     * ticks.
     */
    private static void candyCreate() {
        flowerGenerate(playerBee, -2); /* -2 = CANDY */
        sCandyPresent = true;
        sCandyLifeTime = RandomGenerator.nextIntInRange(300, 400);
        sCandyTimer = 0;
        sCandySpawnDelay = 0;
        sCandyHarvested = false;
    }

    private static void candyDestroy() {
        candyReset();
    }

    private static void candyStartFlash() {
        sCandyTimer = sCandyLifeTime - sCandyFlashTime;
    }

    /**
     * Spawns 25 sparks over the whole screen, fills energy and adds 20000 score, breaks the
     * current combo, removes the candy flower, shows the bonus and jumps the timer to the start of
     * the 40-tick flash.
     */
    private static void candyHarvest() {
        /* Animate: */
        Point2D pos;
        pos = Point2D.tmp1;
        flowerCalcScreenPos(sCandyFlowerIdx, pos);
        final int right = GCanvas.getWidth();
        final int bottom = GCanvas.getHeight();
        final int numSparks = 25;
        for(int i = 0; i < numSparks; ++i) {
            hudSparksAdd(0, right, 0, bottom);
        }
        /* Bonus 20000: */
        beeAwardGive(100, 20000);
        sCandyHarvested = true;
        comboAbort();
        flowerRemove(sCandyFlowerIdx);
        hudScoreEffectStart(20000);
        candyStartFlash();
    }
    /**
     * While present the timer moves only after harvest, so an untaken candy stays; after harvest
     * it reaches the flash, passes its lifetime 41 ticks later and is reset with a new spawn wait.
     * While absent the timer counts up to the spawn delay.
     */
    private static void candyUpdate() {
        if(sCandyPresent) {
            /* Animate: */
            final int globalFrameCount = GCanvas.getGlobalFrameCount();
            if(sCandyTimer >= sCandyLifeTime - sCandyFlashTime && globalFrameCount % 4 == 0) {
                sCandyFlashOn = !sCandyFlashOn;
            }
            if(globalFrameCount % 4 == 0) {
                sCandyAnimFrame = GL.mathModWrap(sCandyAnimFrame + 1, 0, 3);
            }
            if(sCandyTimer > sCandyLifeTime) {
                candyDestroy();
            }
            /* Remove after harvest: */
            if(sCandyHarvested) {
                ++sCandyTimer;
            }
        } else {
            if(sCandyTimer > sCandySpawnDelay) {
                candyCreate();
            }
            /* After delay time: */
            ++sCandyTimer;
        }
    }
    
    private static final void tutorialFirstTimeInit() {
        sTutorialMessagesToDisplay = new int[32][2];
        tutorialInit();
    }

    private static final void tutorialInit() {
        sTutorialNumMessagesToDisplay = 0;
    }
    
    /**
     * The tutorial counts as finished once bits 0..4 of option 5 are all set.
     */
    private static boolean tutorialAllMessagesDisplayed() {
        for(int i = 0; i < 5; ++i) {
            if(! tutorialMessageDisplayed(i)) {
                return false;
            }
        }
        return true;
    }

    public static final boolean tutorialMessageDisplayed(int id) {
        return Menu.isOptionBitSet(5, id);
    }
    
    /**
     * Shows the text for the id from RM data 63, sets its bit, and saves options once all five are
     * seen; any failure is logged and turned into IllegalArgumentException.
     */
    private static final void tutorialDisplayMessage(int id) {
        try {
            if(id > 32) { /* 32 bit integer as bitfield: */
                GCanvas.dbgLog("Game: tutorialDisplayMessage: more than max num messages...can't use 32 bit int now.");
                GL.dbgBreak();
                throw new IllegalArgumentException();
            }
            showMessage(RM.getValue(63, id, 0/* Message index */));
            Menu.setOptionBit(5, id);
            if(tutorialAllMessagesDisplayed()) {
                Menu.saveOptions();
            }
        } catch (Exception e) {
            GCanvas.dbgLog("Game: tutorialDisplayMessage: message ID = ." + id);
            GL.dbgBreak();
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * On a fresh tutorial messages 0 and 1 show on the first two calls, and 4 follows once 3 has
     * been seen. Queued entries count down one per call and show at zero unless already seen;
     * removal moves the last entry into slot i, which this pass then skips.
     */
    public static final void tutorialUpdate() {
        try {
            if(! tutorialMessageDisplayed(0)) {
                tutorialDisplayMessage(0);
            } else if(tutorialMessageDisplayed(0)
                    && ! tutorialMessageDisplayed(1)) {
                tutorialDisplayMessage(1);
            } else if(tutorialMessageDisplayed(3)
                    && ! tutorialMessageDisplayed(4)) {
                tutorialDisplayMessage(4);
            }

            for(int i = 0; i < sTutorialNumMessagesToDisplay; ++i) {
                if(sTutorialMessagesToDisplay[i][1] <= 0) {
                    final int messageID = sTutorialMessagesToDisplay[i][0];
                    if(! tutorialMessageDisplayed(messageID)) {
                        tutorialDisplayMessage(messageID);
                    }
                    tutorialRemoveDisplayMessage(i);
                } else {
                    --sTutorialMessagesToDisplay[i][1];
                }
            }
        } catch (Exception e) {
            GCanvas.dbgLog("Game: tutorialUpdate: sTutorialNumMessagesToDisplay = " + sTutorialNumMessagesToDisplay);
            GL.dbgBreak();
            throw new IllegalArgumentException();
        }
    }
    /**
     * Appends without a bound check; a 33rd entry lands in the catch and is rethrown as
     * IllegalArgumentException.
     */
    public static final void tutorialAddDisplayMessage(int id, int timer) {
        try {
            sTutorialMessagesToDisplay[sTutorialNumMessagesToDisplay][0] = id;
            sTutorialMessagesToDisplay[sTutorialNumMessagesToDisplay][1] = timer;
            ++sTutorialNumMessagesToDisplay;
        } catch (Exception e) {
            GCanvas.dbgLog("Game: tutorialAddDisplayMessage: sTutorialNumMessagesToDisplay = " + sTutorialNumMessagesToDisplay);
            GL.dbgBreak();
            throw new IllegalArgumentException();
        }
    }

    private static final void tutorialRemoveDisplayMessage(int index) {
        try {
            if(sTutorialNumMessagesToDisplay > 1) {
                sTutorialMessagesToDisplay[index][0] = sTutorialMessagesToDisplay[sTutorialNumMessagesToDisplay - 1][0];
                sTutorialMessagesToDisplay[index][1] = sTutorialMessagesToDisplay[sTutorialNumMessagesToDisplay - 1][1];
            }
            --sTutorialNumMessagesToDisplay;
        } catch (Exception e) {
            GCanvas.dbgLog("Game: tutorialRemoveDisplayMessage: sTutorialNumMessagesToDisplay = " + sTutorialNumMessagesToDisplay);
            GL.dbgBreak();
            throw new IllegalArgumentException();
        }
    }

    /**
     * RM.getValue(39, logicSound, 0) is the sound to play, with -1 for none; a nonzero value 1 is
     * passed on to RM.getValue(38, effect).
     */
    public static void sfxPlayLogicSound(int logicSound){
        int internalSound = RM.getValue(39, logicSound, 0);
        int effect = RM.getValue(39, logicSound, 1);
        if(internalSound != -1) Menu.playSound(internalSound);
        if(effect != 0) RM.getValue(38, effect);
    }
    
    public static String readMoreGamesUrl() {
        return GL.handsonMoreGamesReadUrl();
    }


    /* verify if demo has expired (played too much) */
    private static boolean demoIsDemoExpired()
    {
        // The demo ends after 15 flowers harvested by the player's bee.
        return (sDemoNumHarvestedFlowers >= 15) ;
    }

    private static void demoPrintIngameDemoMode(Graphics g)
    {
        if(Menu.getCurrentMenu() == 0x11)
            return;
        
        // The label blinks, visible on frames 11 to 19 of every 20; four black copies offset
        // diagonally outline it.
        if(GCanvas.getGlobalFrameCount() % 20 > 10)
        {
        
            g.setFont(GCanvas.FONT_SMALL);
            final int x = 1;
            final int y = 1;

            g.setColor(0XFF000000);
            g.drawString(RM.t(82), x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(RM.t(82), x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(RM.t(82), x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(RM.t(82), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(0XFFFFFF00);
            g.drawString(RM.t(82), x, y, Graphics.TOP | Graphics.LEFT);
        
        }
    }

    private static void demoPrintMenuDemoMode(Graphics g)
    {
        demoPrintIngameDemoMode(g);
    }

    /**
     * Only in demo mode: in Menu mode 2 it draws the label and switches to the expired menu 26
     * once the limit is reached; otherwise it just draws the label.
     */
    public static void demoHandleDemoMode(Graphics g)
    {
        if(!GL.handsonDemoIsActive()) return;

        if(Menu.getMode() == 2) {
            demoPrintIngameDemoMode(g);
            if(demoIsDemoExpired()) {
                Menu.changeMenu(26, false);/*EXPIRED*/
                return;
            }
        }
        else {
            demoPrintMenuDemoMode(g);
        }
    }

	public static final void drawSoftkeyLabels(Graphics g, int pen, int y, String s, boolean leftbut)
	{
        // End menu 4: light outline from four one-pixel offsets under black text. Tutorial menus 8
        // and 21: the right label sits on a light rounded box. Elsewhere plain black text.
        if(Menu.getCurrentMenu() == 4) {
            g.setColor(0xFFFFF2B6);
            g.drawString(s, pen + 1, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(s, pen - 1, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(s, pen, y + 1, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(s, pen, y - 1, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0XFF000000);
            g.drawString(s, pen, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
        } else if(Menu.getCurrentMenu() == 8 || Menu.getCurrentMenu() == 21) {
            if(leftbut) {
                g.setColor(0XFF000000);
                g.drawString(s, pen, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.setColor(0xFFFFF2B6);
                g.fillRoundRect(pen - 1 - GCanvas.getStringWidth(s),
                        y - GCanvas.getFontHeight(),
                        1 + GCanvas.getStringWidth(s),
                        GCanvas.getFontHeight(),
                        3, 3);
                g.setColor(0XFF000000);
                g.drawString(s, pen, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            g.setColor(0XFF000000);
            g.drawString(s, pen, y, leftbut ? Graphics.BOTTOM| Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
