package telvavio.mmapi;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import telvavio.ISound;
import telvavio.RM;

/**
 * Plays RM's sound resources, WAV files, through MMAPI players. A player serves one play, so a
 * prepared sound is prepared again on the next tick after it played. Every player call is guarded:
 * on a device without audio nothing is heard and the game goes on.
 */
public class Sound implements ISound {

    private final Hashtable<Integer, Player> prepared = new Hashtable<Integer, Player>();
    private final Vector<Integer> toPrepare = new Vector<Integer>();
    private Player music;
    private int musicVolume, effectsVolume;

    public void prepare(int id, boolean isMusic) {
        final Integer key = new Integer(id);
        if (prepared.get(key) == null) {
            final Player p = create(id);
            if (p != null) {
                prepared.put(key, p);
            }
        }
    }

    /**
     * At volume 0 nothing is played, and a new music still stops the old one.
     */
    public void play(int id, boolean isMusic, boolean loop) {
        if (isMusic) {
            stop();
        }
        final int volume = isMusic ? musicVolume : effectsVolume;
        if (volume == 0) {
            return;
        }
        final Integer key = new Integer(id);
        Player p = prepared.remove(key);
        if (p != null) {
            toPrepare.addElement(key);
        } else {
            p = create(id);
        }
        if (p == null) {
            return;
        }
        try {
            if (isMusic) {
                music = p;
            }
            setLevel(p, volume);
            if (loop) {
                p.setLoopCount(-1);
            }
            p.start();
        } catch (Throwable t) {
            close(p);
        }
    }

    public void stop() {
        if (music != null) {
            close(music);
            music = null;
        }
    }

    /**
     * Music set to 0 stops, as the device may have no volume control to mute it.
     */
    public void setVolume(int musicLevel, int effectsLevel) {
        musicVolume = musicLevel;
        effectsVolume = effectsLevel;
        if (musicLevel == 0) {
            stop();
        } else if (music != null) {
            setLevel(music, musicLevel);
        }
    }

    public void tick() {
        while (!toPrepare.isEmpty()) {
            final Integer key = toPrepare.elementAt(0);
            toPrepare.removeElementAt(0);
            prepare(key.intValue(), false);
        }
    }

    /**
     * Returns null when the sound cannot be played here.
     */
    private static Player create(int id) {
        try {
            final Player p = Manager.createPlayer(new ByteArrayInputStream(RM.getBytes(id)), "audio/x-wav");
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void setLevel(Player p, int level) {
        final VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    private static void close(Player p) {
        try {
            p.stop();
            p.close();
        } catch (Throwable t) {
        }
    }
}
