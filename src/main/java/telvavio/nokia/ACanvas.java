package telvavio.nokia;

import game.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;

/**
 * The full-screen canvas. It only hands drawing, keys, visibility and size changes on to GCanvas.
 */
public class ACanvas extends Canvas {

    public ACanvas() {
        setFullScreenMode(true);
        // Menu.loadJadParams reads the size right after GCanvas.init.
        GCanvas.setSize(getWidth(), getHeight());
    }

    protected void paint(Graphics g) {
        GCanvas.drawScene(g);
    }

    protected void keyPressed(int keyCode) {
        GCanvas.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GCanvas.keyReleased(keyCode);
    }

    protected void showNotify() {
        GCanvas.showNotify();
    }

    protected void hideNotify() {
        GCanvas.hideNotify();
    }

    protected void sizeChanged(int w, int h) {
        GCanvas.setSize(w, h);
        Game.screenSizeChanged();
    }
}
