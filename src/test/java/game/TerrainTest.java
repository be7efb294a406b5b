/*
 * Loads the terrain from resources 45, 46 and 47 and checks its heights against the heightmap and
 * its drawing through a CircularBuffer of screen size. Heights are sampled at map points spaced 32
 * px apart and between them. Scrolled buffers are compared pixel by pixel with freshly drawn ones.
 * A swapped palette shows which strips a scroll redraws.
 */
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

    /**
     * The view window and the images the buffers paint into are 176 by 220 pixels.
     */
    private static final int W = 176, H = 220;
    private static Phone phone;
    private static Object terrain;

    @BeforeClass
    public static void loaded() throws Exception {
        phone = Phone.start();
        phone.waitForMenu(20);
        terrain = phone.loadClass("game.RaycastTerrain").newInstance();
        Phone.invoke(terrain, "setHeightMap", 45);
        phone.call("telvavio.RM", "forget", 45);
        Phone.invoke(terrain, "setTexture", 46, 47);
        Phone.invoke(terrain, "setScaling");
    }

    private static int mapPoint(int column, int row) {
        // RM.getValue takes the row before the column.
        return (Integer) phone.call("telvavio.RM", "getValue", 45, row, column);
    }

    private static int height(int x, int y) {
        return (Integer) Phone.invoke(terrain, "getHeight", x * Player.WORLD, y * Player.WORLD);
    }

    @Test
    public void heightsFollowTheHeightmap() {
        // 1056 is 33 map columns of 32 px each.
        assertEquals(1056, Phone.invoke(terrain, "getWidth"));
        assertEquals(2048 * Player.WORLD, Phone.invoke(terrain, "getMaxWorldY"));
        assertEquals(1024, Phone.invoke(terrain, "getMaxScreenY"));
        assertEquals(0, Phone.invoke(terrain, "getMinScreenY"));
        // Each map point lies 32 px from the next, so point (22, 28) is at (704, 896).
        for (int[] p : new int[][] { { 9, 12 }, { 22, 28 }, { 8, 41 }, { 33, 64 } }) {
            assertEquals(mapPoint(p[0], p[1]), height(p[0] * 32, p[1] * 32));
        }
        final int a = mapPoint(22, 28), b = mapPoint(23, 28), c = mapPoint(22, 29), d = mapPoint(23, 29);
        assertNotEquals(a, b);
        // Halfway between two columns, at 720 px, the height is their mean.
        assertEquals((a + b) / 2, height(22 * 32 + 16, 28 * 32));
        assertEquals((a + b + c + d) / 4, height(22 * 32 + 16, 28 * 32 + 16));
        // A point above and to the left of the map takes the height of point (0, 0).
        assertEquals(mapPoint(0, 0), height(-50, -50));
    }

    private static int[] pixels(Object buffer) throws Exception {
        // The buffer paints into an image of view size, read back as ARGB with W as the scan
        // length.
        final Object image = phone.call("javax.microedition.lcdui.Image", "createImage", W, H);
        Phone.invoke(buffer, "paint", Phone.invoke(image, "getGraphics"));
        final int[] rgb = new int[W * H];
        Phone.invoke(image, "getRGB", rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    private static Object buffer(int x, int y) throws Exception {
        final Object buffer = phone.loadClass("game.CircularBuffer").newInstance();
        Phone.invoke(buffer, "setViewWindow", 0, 0, W, H);
        Phone.invoke(buffer, "setLayer", 0, terrain);
        Phone.invoke(buffer, "setMapPosition", x, y);
        return buffer;
    }

    @Test
    public void scrollingDrawsTheSameAsAFullRedraw() throws Exception {
        final Object scrolled = buffer(100, 50);
        // The last move, from (60, 280) to (400, 500), is larger than the view both ways, and the
        // others scroll back and forth by smaller steps.
        final int[][] moves = { { 130, 90 }, { 70, 20 }, { 75, 300 }, { 60, 280 }, { 400, 500 } };
        for (int[] m : moves) {
            Phone.invoke(scrolled, "setMapPosition", m[0], m[1]);
            assertArrayEquals(m[0] + ", " + m[1], pixels(buffer(m[0], m[1])), pixels(scrolled));
        }
    }

    @Test
    public void aScrollDrawsOnlyTheNewStrips() throws Exception {
        final Object scrolled = buffer(100, 400);
        final int[] before = pixels(scrolled);
        final Object palette = Phone.get(terrain, "palette");
        // Every colour drawn from now on is red, so any pixel that was drawn again stands out from
        // the ones that were kept.
        Phone.set(terrain, "palette", new int[] { 0xFF0000, 0xFF0000 });
        try {
            Phone.invoke(scrolled, "setMapPosition", 110, 405);
            final int[] after = pixels(scrolled);
            // A move of 10 px right and 5 px down keeps pixel (10, 5) of the old image as pixel
            // (0, 0).
            assertEquals(before[5 * W + 10] & 0xFFFFFF, after[0] & 0xFFFFFF);
            // Row 10, last column, lies in the new 10 px strip on the right and is drawn red.
            assertEquals(0xFF0000, after[10 * W + W - 1] & 0xFFFFFF);
            assertEquals(0xFF0000, after[(H - 1) * W] & 0xFFFFFF);
            // After invalidate, even a move to the same position draws everything, so pixel 0
            // turns red.
            Phone.invoke(scrolled, "invalidate");
            Phone.invoke(scrolled, "setMapPosition", 110, 405);
            assertEquals(0xFF0000, pixels(scrolled)[0] & 0xFFFFFF);
        } finally {
            // The terrain is shared by every test in the class, so its palette is put back.
            Phone.set(terrain, "palette", palette);
        }
    }
}
