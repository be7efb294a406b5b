package game;

import javax.microedition.lcdui.Graphics;

import telvavio.RM;

/**
 * The meadow: a heightfield seen from the south at an angle, so the ground at world pixel (x, y)
 * with height h shows at screen (x, y / 2 - h). Heights come from a heightmap of points CELL
 * pixels apart, colours from a texture of palette indexes stretched over the whole map.
 */
public class RaycastTerrain {

    private static final int CELL = 32;

    private byte[] heights;
    private int mapColumns, mapRows;
    private byte[] texture;
    private int textureColumns, textureRows;
    private int texelWidth, texelHeight;
    private int[] palette;
    private int maxHeight;
    private int[] pixels = new int[0];

    public void cleanUp() {
        heights = null;
        texture = null;
        palette = null;
    }

    /**
     * Keeps the heightmap's bytes, so RM may forget the resource afterwards.
     */
    public void setHeightMap(int id) {
        heights = RM.getBytes(id);
        mapColumns = RM.getWidth(id);
        mapRows = RM.getHeight(id);
        maxHeight = 0;
        for (int i = 0; i < heights.length; i++) {
            maxHeight = Math.max(maxHeight, heights[i]);
        }
    }

    public void setTexture(int textureId, int paletteId) {
        texture = RM.getBytes(textureId);
        textureColumns = RM.getWidth(textureId);
        textureRows = RM.getHeight(textureId);
        palette = RM.getInts(paletteId);
    }

    /**
     * Stretches the texture over the heightmap's extent.
     */
    public void setScaling() {
        texelWidth = getWidth() / textureColumns;
        texelHeight = getDepth() / textureRows;
    }

    /** Width of the map in pixels. */
    public int getWidth() {
        return (mapColumns - 1) * CELL;
    }

    /** Length of the map along world y, in pixels. */
    private int getDepth() {
        return (mapRows - 1) * CELL;
    }

    public int getMinWorldY() {
        return 0;
    }

    public int getMaxWorldY() {
        return getDepth() << 10;
    }

    /** The highest point drawn: the far edge lifted by its hills. */
    public int getMinScreenY() {
        int min = 0;
        for (int x = 0; x <= getWidth(); x++) {
            min = Math.min(min, -heightAt(x, 0));
        }
        return min;
    }

    public int getMaxScreenY() {
        return getDepth() >> 1;
    }

    /**
     * Height in pixels of the ground at world position (x, y), in world units of 1/1024 pixel.
     */
    public int getHeight(int x, int y) {
        return heightAt(x >> 10, y >> 10);
    }

    /**
     * Interpolated between the four heightmap points around pixel (x, y); outside the map the
     * edge's height.
     */
    private int heightAt(int x, int y) {
        x = Math.max(0, Math.min(x, getWidth()));
        y = Math.max(0, Math.min(y, getDepth()));
        int column = x / CELL;
        int row = y / CELL;
        int fx = x - column * CELL;
        int fy = y - row * CELL;
        if (column == mapColumns - 1) {
            column--;
            fx = CELL;
        }
        if (row == mapRows - 1) {
            row--;
            fy = CELL;
        }
        final int i = row * mapColumns + column;
        final int top = heights[i] * (CELL - fx) + heights[i + 1] * fx;
        final int bottom = heights[i + mapColumns] * (CELL - fx) + heights[i + mapColumns + 1] * fx;
        return (top * (CELL - fy) + bottom * fy) / (CELL * CELL);
    }

    private int colourAt(int x, int y) {
        final int column = Math.max(0, Math.min(x / texelWidth, textureColumns - 1));
        final int row = Math.max(0, Math.min(y / texelHeight, textureRows - 1));
        return palette[texture[row * textureColumns + column] & 0xFF];
    }

    /**
     * Draws the map pixels (x, y, w, h) to g at (destX, destY). Each column walks the world rows
     * from near to far; a row covers the pixels from its ground up to the lowest pixel a nearer row
     * reached. So every pixel shows the nearest ground that rises to it, whatever the rectangle.
     * Pixels above the far edge take palette colour 0.
     */
    public void paintArea(Graphics g, int x, int y, int w, int h, int destX, int destY) {
        if (pixels.length < w * h) {
            pixels = new int[w * h];
        }
        for (int column = 0; column < w; column++) {
            final int mapX = x + column;
            int top = y + h;
            int row = Math.min(getDepth(), 2 * (y + h + maxHeight));
            for (; row >= 0 && top > y; row--) {
                final int groundY = (row >> 1) - heightAt(mapX, row);
                if (groundY < top) {
                    final int colour = colourAt(mapX, row);
                    for (int py = Math.max(groundY, y); py < top; py++) {
                        pixels[(py - y) * w + column] = colour;
                    }
                    top = groundY;
                }
            }
            for (int py = y; py < top; py++) {
                pixels[(py - y) * w + column] = palette[0];
            }
        }
        g.drawRGB(pixels, 0, w, destX, destY, w, h, false);
    }
}
