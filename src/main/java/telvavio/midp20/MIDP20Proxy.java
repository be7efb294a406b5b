package telvavio.midp20;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP 2.0 calls that a MIDP 1.0 build would not have.
 */
public class MIDP20Proxy {

    private MIDP20Proxy() {
    }

    /**
     * Draws w x h ARGB pixels with the anchor handled as Graphics.drawImage does, so HCENTER |
     * VCENTER at (88, 110) centres the pixels on that point.
     */
    public static final void drawImage(Graphics g, int[] argb, int x, int y, int w, int h, int scanLength,
            boolean processAlpha, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.drawRGB(argb, 0, scanLength, x, y, w, h, processAlpha);
    }

    /**
     * Returns true when the MIDlet must end before the device can handle the URL.
     */
    public static final boolean platformRequest(MIDlet midlet, String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }
}
