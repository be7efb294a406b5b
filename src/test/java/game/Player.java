package game;

import telvavio.Phone;

/**
 * Plays the game on a Phone: starts it from the main menu and flies the bee to a flower. The bee
 * is put down next to the flower rather than steered there, so that a test does not depend on the
 * flight; everything after that is the game's own.
 */
final class Player {

    static final int WORLD = 1024;

    private Player() {
    }

    /** A first start, through the main menu into a game without the tutorial. */
    static Phone inGame() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        startGame(phone, false);
        return phone;
    }

    /** From the main menu into the game; without the tutorial, all its messages count as seen. */
    static void startGame(Phone phone, boolean tutorial) {
        if (!tutorial) {
            phone.choose(2);
            phone.waitForMenu(6);
            phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
            phone.waitForMenu(0);
        }
        phone.choose(0);
        if (tutorial) {
            phone.waitForMenu(21);
            phone.press(Phone.LEFT_SOFT);
            phone.waitForMenu(21);
            phone.press(Phone.LEFT_SOFT);
        }
        phone.waitFor("the game", () -> phone.mode() == 2
                && !(Boolean) phone.get("game.Game", "waitForPlayer"));
    }

    static Object bee(Phone phone) {
        return phone.get("game.Game", "playerBee");
    }

    static int x(Phone phone) {
        return (Integer) Phone.get(bee(phone), "worldPositionX");
    }

    static int y(Phone phone) {
        return (Integer) Phone.get(bee(phone), "worldPositionY");
    }

    static int score(Phone phone) {
        return (Integer) Phone.get(bee(phone), "score");
    }

    static int number(Phone phone, String field) {
        return ((Number) phone.get("game.Game", field)).intValue();
    }

    /** Puts the bee down at rest at world position (x, y) and lets the view catch up. */
    static void putBee(Phone phone, int x, int y) {
        final Object bee = bee(phone);
        Phone.set(Phone.get(bee, "mCurrentVelocity"), "x", 0);
        Phone.set(Phone.get(bee, "mCurrentVelocity"), "y", 0);
        Phone.set(bee, "worldPositionX", x);
        Phone.set(bee, "worldPositionY", y);
        phone.frames(40);
    }

    /** Puts the bee 25 px beside the flower and holds fire until the bee has circled it. */
    static void harvest(Phone phone, int flower) {
        putBee(phone, (Integer) phone.call("game.Game", "flowerGetWorldPosX", flower) + 25 * WORLD,
                (Integer) phone.call("game.Game", "flowerGetWorldPosY", flower));
        phone.hold(Phone.FIRE, 30);
    }
}
