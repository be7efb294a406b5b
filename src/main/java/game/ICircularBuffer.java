package game;

import javax.microedition.lcdui.Graphics;

/**
 * A view-sized off-screen picture of the map that follows the view as it scrolls.
 */
public interface ICircularBuffer {

    /** The screen rectangle the buffer is painted to; its size is the buffer's size. */
    void setViewWindow(int x, int y, int w, int h);

    /** The layer that draws the map into the buffer. */
    void setLayer(int index, RaycastTerrain layer);

    /** Moves the view's top left corner to map pixel (x, y), drawing what comes into view. */
    void setMapPosition(int x, int y);

    /** Paints the view to the screen. */
    void paint(Graphics g);

    /** Makes the next setMapPosition draw the whole view again. */
    void invalidate();
}
