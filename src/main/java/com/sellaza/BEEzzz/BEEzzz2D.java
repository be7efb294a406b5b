/*
 * MIDlet entry point: the first startApp keeps this instance, sets up the canvas and opens the
 * menu. Later startApp calls only resume the canvas. pauseApp hides it, and destroyApp stops the
 * menu.
 */
package com.sellaza.BEEzzz;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import telvavio.GCanvas;
import telvavio.Menu;

public class BEEzzz2D extends MIDlet {

    public static BEEzzz2D instance;

    public void startApp() throws MIDletStateChangeException {
        // The platform calls startApp again on each resume after pauseApp, so this check keeps
        // setup and the menu start to the first launch.
        if (instance == null)
        {
            instance = this;
            GCanvas.init(this);
            startMenu();
        }
        else GCanvas.showNotify();
    }

    protected static final void startMenu()
    {
        Menu.loadJadParams();
        Menu.start();
    }

    public void pauseApp() {
        GCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Menu.stop();
    }
}
