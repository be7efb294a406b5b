/*
 * Checks single rule methods of the game: each test writes static fields with phone.set, calls one
 * method with phone.call, and reads back what it changed. The game is started and paused once for
 * the whole class, so every test sees the state left by the tests before it. The highscore test
 * restores the default table when it ends.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import telvavio.Phone;

/**
 * The game's rules, called on a game that the pause menu holds still.
 */
public class GameRulesTest {

    private static Phone phone;

    /**
     * While menu 5 is up, the game does not advance, so nothing changes a field between a test's
     * set and the call that reads it.
     */
    @BeforeClass
    public static void paused() throws Exception {
        phone = Player.inGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
    }

    private static Object game(String method, Object... args) {
        return phone.call("game.Game", method, args);
    }

    private static int number(String field) {
        return Player.number(phone, field);
    }

    /** Collects a flower of the type into the combo and returns the combo it now fits. */
    private static int collect(int type) {
        // Only the first entry of the array, the flower type, is filled; sCombo is then the combo
        // number the flowers so far fit.
        game("comboUpdate", new int[] { type, 0, 0, 0, 0, 0, 0 });
        return number("sCombo");
    }

    @Test
    public void combosMatchTheirOrderAndChainTheirAward() {
        // Score and combo start from zero, so the awards below can be added up exactly.
        Phone.set(Player.bee(phone), "score", 0);
        game("comboAbort");
        // Every combo the flowers so far begin fits; the last row wins.
        assertEquals(16, collect(0));
        assertEquals(16, collect(0));
        assertEquals(16, collect(0));
        // The fourth type-0 flower completes combo 16: it scores 1000, starts a chain of length 1
        // and sCombo reads 0 again.
        assertEquals(0, collect(0));
        assertEquals(1, number("sComboChainLength"));
        assertEquals(1000, Player.score(phone));
        assertTrue((Boolean) phone.get("game.Game", "hudSparksComboAward"));

        // The next four start over, and a second combo in the chain scores double.
        assertEquals(17, collect(1));
        assertEquals(15, collect(3));
        assertEquals(15, collect(1));
        assertEquals(15, collect(3));
        assertEquals(2, number("sComboChainLength"));
        // The running total is 5000: 1000 from the first combo and twice 2000 from the second.
        assertEquals(1000 + 2 * 2000, Player.score(phone));

        // A flower that fits no combo after the others starts a combo of its own.
        collect(2);
        // The 2 begins a new combo that a 0 cannot continue, so the 0 starts over alone; the chain
        // drops to 0 while the score stays at 5000.
        assertEquals(16, collect(0));
        assertEquals(1, game("comboGetFlowerCount"));
        assertEquals(0, number("sComboChainLength"));
        assertEquals(1000 + 2 * 2000, Player.score(phone));
    }

    @Test
    public void removingTheLastFlowerFreesItsSquare() {
        final short last = (short) (number("sFlowersCount") - 1);
        // flower[1] and flower[2] give the flower's cell in sFlowerGrid, which must read -1 once
        // the flower is gone.
        final int[] flower = ((int[][]) phone.get("game.Game", "sFlowers"))[last];
        game("flowerRemove", last);
        assertEquals(last, number("sFlowersCount"));
        assertEquals(-1, ((short[][]) phone.get("game.Game", "sFlowerGrid"))[flower[1]][flower[2]]);
    }

    @Test
    public void awardsFillRaiseOrAddEnergy() {
        phone.set("game.Game", "sMaxEnergy", 512);
        phone.set("game.Game", "sDesiredPlayerEnergy", 100);
        game("beeAwardGive", 100, 0);
        assertEquals(512, number("sDesiredPlayerEnergy"));
        phone.set("game.Game", "sDesiredPlayerEnergy", 100);
        // With sMaxEnergy at 512, 228 is 100 plus 128, a quarter of 512.
        game("beeAwardGive", 25, 7);
        assertEquals(228, number("sDesiredPlayerEnergy"));
        game("beeAwardGive", 99, 0);
        assertEquals(512, number("sDesiredPlayerEnergy"));
        game("beeAwardGive", 110, 0);
        // 563 is 110 percent of 512, rounded down, so awards above 100 raise the maximum instead
        // of the energy.
        assertEquals(563, number("sMaxEnergy"));
        game("beeAwardGive", 200, 0);
        assertEquals(1024, number("sMaxEnergy"));
    }

    @Test
    public void energyDrainsFasterWithMovementAndHarvests() {
        phone.set("game.Game", "sEnergyDelta", 0);
        phone.set("game.Game", "sEnergyDeltaPercentage", 0);
        phone.set("game.Game", "sDesiredPlayerEnergy", 1000);
        // At rest energy drops by 1; moving drops it by 3 more, from 999 to 996.
        game("updateEnergy", false);
        assertEquals(999, number("sDesiredPlayerEnergy"));
        game("updateEnergy", true);
        assertEquals(996, number("sDesiredPlayerEnergy"));
        // The drop fits 256 + sEnergyDeltaPercentage over 256 per frame: at 128 two frames take 3,
        // and at 1024 one frame takes 5.
        phone.set("game.Game", "sEnergyDeltaPercentage", 128);
        game("updateEnergy", false);
        game("updateEnergy", false);
        assertEquals(993, number("sDesiredPlayerEnergy"));
        phone.set("game.Game", "sEnergyDeltaPercentage", 1024);
        game("updateEnergy", false);
        assertEquals(988, number("sDesiredPlayerEnergy"));
    }

    @Test
    public void highscoresInsertBelowTiesAndPackNames() {
        // Characters pack one per byte with the first in the lowest byte: 'A' is 0x41, and a null
        // name packs to 0.
        assertEquals(0x434241, game("highscoreNameToInt", "ABC"));
        assertEquals("ABC", game("highscoreIntToName", 0x434241));
        assertEquals(0, game("highscoreNameToInt", (Object) null));
        game("highscoreSetDefault");
        // 95000 ties row 1 and is put below it at row 2, and the former row 2, 85000, moves down
        // to row 3.
        assertEquals(2, game("highscoreCheck", 95000));
        assertEquals(95000, phone.option(7 + 1));
        assertEquals(95000, phone.option(7 + 2));
        assertEquals(85000, phone.option(7 + 3));
        // The new row keeps the name that was there until a name is entered.
        assertEquals("HUM", game("highscoreIntToName", phone.option(17 + 2)));
        assertEquals("HUM", game("highscoreIntToName", phone.option(17 + 3)));
        assertEquals(25000, phone.option(7 + 9));
        // A score equal to the last row's 25000 does not enter, so the method returns -1.
        assertEquals(-1, game("highscoreCheck", 25000));
        // The table is reset so that later tests and other games start from the default rows.
        game("highscoreSetDefault");
    }

    @Test
    public void obstaclesHitWithinTheirEllipse() throws Exception {
        // Point (27, 0) against radii 28 and 16: 27 is inside, while 28 on the rim counts as
        // outside, so the bound is strict.
        assertTrue((Boolean) game("pointInEllipse", 27, 0, 0, 0, 28, 16));
        assertFalse((Boolean) game("pointInEllipse", 28, 0, 0, 0, 28, 16));
        assertTrue((Boolean) game("pointInEllipse", 0, 27, 0, 0, 16, 28));
        assertTrue((Boolean) game("pointInEllipse", 0, 13, 0, 0, 60, 14));
        assertFalse((Boolean) game("pointInEllipse", 0, 15, 0, 0, 60, 14));

        final int[] obstacle = ((int[][]) phone.get("game.Game", "sObstacles"))[1];
        // Clearing obstacle[6] shows that the collision below is what sets it to 1.
        obstacle[6] = 0;
        final int x = (Integer) game("obstacleGetWorldPosX", obstacle);
        final int y = (Integer) game("obstacleGetWorldPosY", obstacle);
        final Object bee = Player.bee(phone);
        final Object velocity = Phone.get(bee, "mCurrentVelocity");
        Phone.set(bee, "worldPositionX", x + 200 * Player.WORLD);
        Phone.set(bee, "worldPositionY", y);
        // The bee is 200 px to the right of the obstacle, so nothing is hit.
        assertFalse((Boolean) game("obstacleToPlayerCollide", bee));
        Phone.set(bee, "worldPositionX", x);
        Phone.set(bee, "worldPositionY", y + 26 * Player.WORLD);
        Phone.set(velocity, "x", -4096);
        Phone.set(velocity, "y", 0);
        assertTrue((Boolean) game("obstacleToPlayerCollide", bee));
        assertEquals(1, obstacle[6]);
        // The hit pushes the bee 8000 world units to the left of the obstacle and turns its
        // leftward velocity rightward.
        assertEquals(x - 8000, Phone.get(bee, "worldPositionX"));
        assertTrue((Integer) Phone.get(velocity, "x") > 0);
    }
}
