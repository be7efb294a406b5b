/*
 * Plays short stretches of real game frames with held keys, or with the bee placed by Player, and
 * checks scores, energy, combos, HUD fields and messages. Each test begins from a fresh Phone.
 * Only the first test goes through the tutorial, whose two pages show texts 76 and 77 before play
 * begins with message 103. The others skip it through Player.inGame, except the last, which starts
 * through the tutorial and lowers the energy to 40 to reach message 104 and menu 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telvavio.Phone;

public class PlayTest {

    @Test
    public void tutorialFirstThenTheStartMessageAndTheMeadowScrolls() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        phone.choose(0);
        phone.waitForMenu(21);
        // Text 147 shows the current tutorial page, first text 76 and then 77 after the left soft
        // key.
        assertEquals("Tutorial: On", phone.t(146));
        assertEquals(phone.t(76), phone.t(147));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(21);
        assertEquals(phone.t(77), phone.t(147));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the game", () -> phone.mode() == 2);
        phone.waitFor("the start message", () -> Player.number(phone, "gameMessageText") == 103);

        // Fly towards the middle of the meadow, the longer way.
        final boolean up = Player.y(phone) > 1024 * Player.WORLD;
        final int y = Player.y(phone);
        final Object buffer = phone.get("game.Game", "backbuffer");
        final int mapY = (Integer) Phone.get(buffer, "mapY");
        // The bee starts 1024 px or more from the top, or less, and flies 20 frames towards the
        // middle; y grows downward in world units.
        phone.hold(up ? Phone.UP : Phone.DOWN, 20);
        assertTrue(up ? Player.y(phone) < y : Player.y(phone) > y);
        phone.frames(20);
        // Twenty more frames let the view follow the bee, so the backbuffer's mapY has moved.
        assertNotEquals(mapY, Phone.get(buffer, "mapY"));
        final int x = Player.x(phone);
        // Either key must move the bee to the right, which the next check asserts.
        phone.hold(up ? '9' : '3', 10);
        assertTrue(Player.x(phone) > x);
    }

    @Test
    public void harvestingAFlowerScoresRefillsAndRaisesItsTab() throws Exception {
        final Phone phone = Player.inGame();
        final int flower = (Integer) phone.call("game.Game", "flowerQueryClosestOfType", 3);
        // Energy is set below the maximum so that the refill from the harvest can be seen.
        phone.set("game.Game", "sDesiredPlayerEnergy", 500);
        Player.harvest(phone, flower);
        assertEquals(300, Player.score(phone));
        assertTrue(Player.number(phone, "sDesiredPlayerEnergy") > 500);
        assertEquals(1, phone.call("game.Game", "comboGetFlowerCount"));
        assertEquals(3, ((int[]) phone.get("game.Game", "hudTabsType"))[0]);
        // The first HUD tab takes the flower's type, 3, and a vertical offset of -4.
        assertEquals(-4, ((int[]) phone.get("game.Game", "hudTabsDY"))[0]);
    }

    @Test
    public void fourFlowersInAComboOrderScoreACombo() throws Exception {
        final Phone phone = Player.inGame();
        for (int i = 0; i < 4; i++) {
            Player.harvest(phone, (Integer) phone.call("game.Game", "flowerQueryClosestOfType", 0));
        }
        assertEquals(1, Player.number(phone, "sNumCombosNormal"));
        // Four type-0 flowers score 100 each, and the combo they complete adds 1000.
        assertEquals(4 * 100 + 1000, Player.score(phone));
        assertEquals(1000, Player.number(phone, "sHudScoreEffectDelta"));
        // Either sparks flag counts, as the award may show as a kill-all.
        assertTrue((Boolean) phone.get("game.Game", "hudSparksComboAward")
                || (Boolean) phone.get("game.Game", "hudSparksKillAll"));
    }

    @Test
    public void obstaclesBounceTheBee() throws Exception {
        final Phone phone = Player.inGame();
        final int[] obstacle = ((int[][]) phone.get("game.Game", "sObstacles"))[0];
        final int x = (Integer) phone.call("game.Game", "obstacleGetWorldPosX", obstacle);
        final int y = (Integer) phone.call("game.Game", "obstacleGetWorldPosY", obstacle);
        // The bee starts 60 px to the left of the obstacle and 26 px below its centre, then flies
        // right for 30 frames into it.
        Player.putBee(phone, x - 60 * Player.WORLD, y + 26 * Player.WORLD);
        phone.hold(Phone.RIGHT, 30);
        assertEquals(1, obstacle[6]);
        // The bounce leaves the bee to the left of the obstacle.
        assertTrue(Player.x(phone) < x);
    }

    @Test
    public void theMotherFlowerFillsTheEnergy() throws Exception {
        final Phone phone = Player.inGame();
        phone.waitFor("the mother flower", () -> (Boolean) phone.get("game.Game", "sCandyPresent"));
        assertTrue(Player.number(phone, "sDesiredPlayerEnergy") < 1024);
        Player.harvest(phone, Player.number(phone, "sCandyFlowerIdx"));
        assertTrue((Boolean) phone.get("game.Game", "sCandyHarvested"));
        // The mother flower alone scores 20000, as the score was 0 before.
        assertEquals(20000, Player.score(phone));
    }

    @Test
    public void theGameEndsWhenTheEnergyRunsOut() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        Player.startGame(phone, true);
        // Energy 40 runs out within a few frames of play.
        phone.set("game.Game", "sDesiredPlayerEnergy", 40);
        phone.waitFor("the out-of-energy message", () -> Player.number(phone, "gameMessageText") == 104);
        phone.waitForMenu(4);
    }
}
