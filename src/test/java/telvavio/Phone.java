package telvavio;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The MIDlet as a user's phone runs it: started in this JVM by MicroEmulator's Headless with the
 * shipped JAD plus a test's own lines, driven through GCanvas.keyPressed/keyReleased as ACanvas
 * passes keys on. Each start loads the emulator and the game in a class loader of its own, so a
 * restart begins with fresh static state; the record stores are files under a temporary home, so
 * they survive the restart. The game's classes are reached by name.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';

    private final File jad;
    private final ClassLoader loader;

    private Phone(File jad) throws Exception {
        this.jad = jad;
        final List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), null);
        final Thread current = Thread.currentThread();
        final ClassLoader previous = current.getContextClassLoader();
        current.setContextClassLoader(loader);
        try {
            loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                    (Object) new String[] { "--rms", "file", "--appclassloader", "system",
                            "com.sellaza.BEEzzz.BEEzzz2D", "--propertiesjad", jad.getPath() });
        } finally {
            current.setContextClassLoader(previous);
        }
    }

    /**
     * A first start on a new phone: empty record stores, the shipped JAD and the given JAD lines.
     */
    public static Phone start(String... jadLines) throws Exception {
        final File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        final File jad = new File(home, "test.jad");
        final FileOutputStream out = new FileOutputStream(jad);
        out.write(Files.readAllBytes(Paths.get("BEEzzz2D.jad")));
        for (String line : jadLines) {
            out.write((line + "\n").getBytes("UTF-8"));
        }
        out.close();
        return new Phone(jad);
    }

    /** Ends the MIDlet as the phone would, then starts it again. */
    public Phone restart() throws Exception {
        call("telvavio.Menu", "stop");
        waitFor("the MIDlet to end", () -> !running());
        return new Phone(jad);
    }

    public boolean running() {
        return (Boolean) get("telvavio.GCanvas", "isRunning");
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    public Object call(String className, String method, Object... args) {
        try {
            for (Method m : loader.loadClass(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(className + "." + method, e);
        }
        throw new AssertionError("no method " + className + "." + method);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            final Class<?> type = types[i] == int.class ? Integer.class
                    : types[i] == short.class ? Short.class
                    : types[i] == boolean.class ? Boolean.class : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    public Object get(String className, String field) {
        try {
            return field(className, field).get(null);
        } catch (Exception e) {
            throw new AssertionError(className + "." + field, e);
        }
    }

    public void set(String className, String field, Object value) {
        try {
            field(className, field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(className + "." + field, e);
        }
    }

    private Field field(String className, String field) throws Exception {
        final Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of one of the game's objects, whatever its access. */
    public static Object invoke(Object object, String method, Object... args) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(object, args);
                    } catch (Exception e) {
                        throw new AssertionError(method, e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** A field of one of the game's objects. */
    public static Object get(Object object, String field) {
        try {
            final Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(object);
        } catch (Exception e) {
            throw new AssertionError(field, e);
        }
    }

    public static void set(Object object, String field, Object value) {
        try {
            final Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(object, value);
        } catch (Exception e) {
            throw new AssertionError(field, e);
        }
    }

    public int menu() {
        return (Integer) call("telvavio.Menu", "getCurrentMenu");
    }

    /** 0 splash, 1 menu, 2 game. */
    public int mode() {
        return (Integer) call("telvavio.Menu", "getMode");
    }

    public int option(int index) {
        return (Integer) call("telvavio.Menu", "getOption", index);
    }

    public String t(int id) {
        return (String) call("telvavio.RM", "t", id);
    }

    /**
     * The current menu's lines as drawn: a text screen's wrapped lines, or the captions of the
     * enabled items.
     */
    public String text() {
        byte[][] items = (byte[][]) get("telvavio.Menu", "textScreenItems");
        final boolean textScreen = items != null;
        if (!textScreen) {
            items = ((byte[][][]) get("telvavio.Menu", "menuItems"))[menu()];
        }
        final StringBuilder sb = new StringBuilder();
        for (byte[] item : items) {
            if (textScreen) {
                sb.append(call("telvavio.RM", "dt", item[0] & 0xFF)).append('\n');
            } else if (item[4] != 0) {
                sb.append(t(item[0] & 0xFF)).append('\n');
            }
        }
        return sb.toString();
    }

    public int frame() {
        return (Integer) call("telvavio.GCanvas", "getGlobalFrameCount");
    }

    /**
     * Waits for the given number of drawn frames, as the game reads its keys once a frame, or
     * for the MIDlet to end.
     */
    public void frames(int count) {
        final int end = frame() + count;
        waitFor(count + " frames", () -> frame() >= end || !running());
    }

    /** Presses a key for two frames, then lets it go. */
    public void press(int key) {
        hold(key, 2);
    }

    public void hold(int key, int frames) {
        call("telvavio.GCanvas", "keyPressed", key);
        frames(frames);
        call("telvavio.GCanvas", "keyReleased", key);
        frames(1);
    }

    public void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Moves the selection down to the given item of the current menu and selects it. */
    public void choose(int item) {
        for (int i = 0; i < 20 && (Integer) get("telvavio.Menu", "selectedItem") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public void waitForMenu(final int menu) {
        waitFor("menu " + menu, () -> mode() == 1 && menu() == menu);
    }

    public void waitFor(String what, Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what + " (mode " + mode() + ", menu " + menu() + ")");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * From a first start to the main menu: English chosen at the language question, the splashes
     * skipped, and No at the sound question.
     */
    public void toMainMenu() {
        toSoundQuestion();
        press(DOWN, FIRE);
        waitForMenu(0);
    }

    /** From a first start to the sound question, with English chosen. */
    public void toSoundQuestion() {
        waitForMenu(20);
        press(FIRE);
        skipSplashes();
        waitForMenu(19);
    }

    /** Skips the splash screens shown after the language question. */
    public void skipSplashes() {
        while (mode() == 0) {
            press(FIRE);
        }
    }
}
