package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The buffer holds map pixel (x, y) at (x mod width, y mod height), so a scroll only draws the
 * strips that came into view, and painting copies the picture in up to four pieces.
 */
public class CircularBuffer implements ICircularBuffer {

    private Image image;
    private int viewX, viewY, width, height;
    private RaycastTerrain layer;
    private int mapX, mapY;
    private boolean valid;

    public void setViewWindow(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        width = w;
        height = h;
        image = Image.createImage(w, h);
        valid = false;
    }

    public void setLayer(int index, RaycastTerrain layer) {
        this.layer = layer;
        valid = false;
    }

    public void invalidate() {
        valid = false;
    }

    /**
     * A move of a whole view or more draws everything, as after invalidate. Otherwise the new
     * columns are drawn for the new rows, then the new rows for all columns.
     */
    public void setMapPosition(int x, int y) {
        final int dx = x - mapX;
        final int dy = y - mapY;
        if (!valid || Math.abs(dx) >= width || Math.abs(dy) >= height) {
            draw(x, y, width, height);
        } else {
            if (dx > 0) {
                draw(mapX + width, y, dx, height);
            } else if (dx < 0) {
                draw(x, y, -dx, height);
            }
            if (dy > 0) {
                draw(x, mapY + height, width, dy);
            } else if (dy < 0) {
                draw(x, y, width, -dy);
            }
        }
        mapX = x;
        mapY = y;
        valid = true;
    }

    /**
     * Draws the map rectangle into the buffer, split where it wraps at the buffer's edges.
     */
    private void draw(int x, int y, int w, int h) {
        final Graphics g = image.getGraphics();
        final int bx = mod(x, width);
        final int by = mod(y, height);
        final int w1 = Math.min(w, width - bx);
        final int h1 = Math.min(h, height - by);
        layer.paintArea(g, x, y, w1, h1, bx, by);
        if (w1 < w) {
            layer.paintArea(g, x + w1, y, w - w1, h1, 0, by);
        }
        if (h1 < h) {
            layer.paintArea(g, x, y + h1, w1, h - h1, bx, 0);
            if (w1 < w) {
                layer.paintArea(g, x + w1, y + h1, w - w1, h - h1, 0, 0);
            }
        }
    }

    public void paint(Graphics g) {
        final int bx = mod(mapX, width);
        final int by = mod(mapY, height);
        final int w1 = width - bx;
        final int h1 = height - by;
        paintPiece(g, bx, by, w1, h1, viewX, viewY);
        paintPiece(g, 0, by, bx, h1, viewX + w1, viewY);
        paintPiece(g, bx, 0, w1, by, viewX, viewY + h1);
        paintPiece(g, 0, 0, bx, by, viewX + w1, viewY + h1);
    }

    private void paintPiece(Graphics g, int x, int y, int w, int h, int screenX, int screenY) {
        if (w > 0 && h > 0) {
            g.drawRegion(image, x, y, w, h, Sprite.TRANS_NONE, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int mod(int value, int size) {
        final int m = value % size;
        return m < 0 ? m + size : m;
    }
}
