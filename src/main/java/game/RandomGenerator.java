package game;

import java.util.Random;

/**
 * The game's own seeded generator, apart from GCanvas.random, so that a seed gives the same
 * obstacle and flower layouts every game.
 */
public class RandomGenerator {

    private static final Random random = new Random();

    private RandomGenerator() {
    }

    public static final void setSeed(long seed) {
        random.setSeed(seed);
    }

    /**
     * max is exclusive. An empty or reversed range returns min.
     */
    public static final int nextIntInRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min);
    }
}
