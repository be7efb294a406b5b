package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import telvavio.Phone;

/**
 * The terrain and the scrolling backbuffer on the track's own heightmap, texture and palette.
 */
public class TerrainTest {

    private static final int W = 176, H = 220;
    private static Phone phone;
    private static Object terrain;

    @BeforeClass
    public static void loaded() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(20);
        terrain = phone.loadClass("game.RaycastTerrain").newInstance();
        invoke(terrain, "setHeightMap", 45);
        phone.call("telvavio.RM", "forget", 45);
        invoke(terrain, "setTexture", 46, 47);
        invoke(terrain, "setScaling");
    }

    private static Object invoke(Object object, String method, Object... args) {
        for (java.lang.reflect.Method m : object.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(object, args);
                } catch (Exception e) {
                    throw new AssertionError(method, e);
                }
            }
        }
        throw new AssertionError(method);
    }

    private static int mapPoint(int column, int row) {
        return (Integer) phone.call("telvavio.RM", "getValue", 45, row, column);
    }

    private static int height(int x, int y) {
        return (Integer) invoke(terrain, "getHeight", x * Player.WORLD, y * Player.WORLD);
    }

    @Test
    public void heightsFollowTheHeightmap() {
        assertEquals(1056, invoke(terrain, "getWidth"));
        assertEquals(2048 * Player.WORLD, invoke(terrain, "getMaxWorldY"));
        assertEquals(1024, invoke(terrain, "getMaxScreenY"));
        assertEquals(0, invoke(terrain, "getMinScreenY"));
        for (int[] p : new int[][] { { 9, 12 }, { 22, 28 }, { 8, 41 }, { 33, 64 } }) {
            assertEquals(mapPoint(p[0], p[1]), height(p[0] * 32, p[1] * 32));
        }
        final int a = mapPoint(22, 28), b = mapPoint(23, 28), c = mapPoint(22, 29), d = mapPoint(23, 29);
        assertNotEquals(a, b);
        assertEquals((a + b) / 2, height(22 * 32 + 16, 28 * 32));
        assertEquals((a + b + c + d) / 4, height(22 * 32 + 16, 28 * 32 + 16));
        assertEquals(mapPoint(0, 0), height(-50, -50));
    }

    private static int[] pixels(Object buffer) throws Exception {
        final Object image = phone.call("javax.microedition.lcdui.Image", "createImage", W, H);
        invoke(buffer, "paint", invoke(image, "getGraphics"));
        final int[] rgb = new int[W * H];
        invoke(image, "getRGB", rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    private static Object buffer(int x, int y) throws Exception {
        final Object buffer = phone.loadClass("game.CircularBuffer").newInstance();
        invoke(buffer, "setViewWindow", 0, 0, W, H);
        invoke(buffer, "setLayer", 0, terrain);
        invoke(buffer, "setMapPosition", x, y);
        return buffer;
    }

    @Test
    public void scrollingDrawsTheSameAsAFullRedraw() throws Exception {
        final Object scrolled = buffer(100, 50);
        final int[][] moves = { { 130, 90 }, { 70, 20 }, { 75, 300 }, { 60, 280 }, { 400, 500 } };
        for (int[] m : moves) {
            invoke(scrolled, "setMapPosition", m[0], m[1]);
            assertArrayEquals(m[0] + ", " + m[1], pixels(buffer(m[0], m[1])), pixels(scrolled));
        }
    }

    @Test
    public void aScrollDrawsOnlyTheNewStrips() throws Exception {
        final Object scrolled = buffer(100, 400);
        final int[] before = pixels(scrolled);
        final Object palette = Phone.get(terrain, "palette");
        Phone.set(terrain, "palette", new int[] { 0xFF0000, 0xFF0000 });
        try {
            invoke(scrolled, "setMapPosition", 110, 405);
            final int[] after = pixels(scrolled);
            assertEquals(before[5 * W + 10] & 0xFFFFFF, after[0] & 0xFFFFFF);
            assertEquals(0xFF0000, after[10 * W + W - 1] & 0xFFFFFF);
            assertEquals(0xFF0000, after[(H - 1) * W] & 0xFFFFFF);
            invoke(scrolled, "invalidate");
            invoke(scrolled, "setMapPosition", 110, 405);
            assertEquals(0xFF0000, pixels(scrolled)[0] & 0xFFFFFF);
        } finally {
            Phone.set(terrain, "palette", palette);
        }
    }
}
