package telvavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import telvavio.util.GL;

/**
 * Resource manager: the resource pack, the strings of the current locale, the record stores, and
 * rectangle and font helpers.
 * <p>
 * The pack is plain text under /res. pack.txt lists each resource as "id kind file", tables
 * followed by their columns and rows; a table file holds its values row by row. menus.txt holds
 * the soft keys, menus and menu items, and strings/&lt;language code&gt;.txt the strings as "id
 * text", with \n for a line break. '#' starts a comment.
 */
public class RM {

    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_BYTES = 2;
    private static final int TYPE_INTS = 3;
    private static final int TYPE_FILE = 5;

    private static final String[] KINDS = { null, "image", "bytes", "ints", null, "sound" };

    /** Index into GL.HANDSON_LANGUAGE_CODES of the current locale. */
    public static int languageIndex;

    private static int numResources;
    private static int currentLoading = -1;
    private static int[] types;
    private static int[] widths;
    private static int[] heights;
    private static String[] files;
    private static Object[] data;

    private static String[] rawStrings;
    private static String[] strings;
    private static final Vector<String> dynamicStrings = new Vector<String>();
    private static final String[] fittedStrings = new String[24];

    private static String[] storeNames;
    private static Object[] storeData;
    private static boolean[] storeDirty;
    private static int rmsError;

    private RM() {
    }

    // --------------------------------------------------------------------------------------------
    // RESOURCES
    // --------------------------------------------------------------------------------------------

    /**
     * Loads the pack: every resource in id order, then the strings of the current locale and the
     * menus. Menu hears of the start, of each resource and of the end.
     */
    public static final void load() {
        final Vector<String> index = readLines("/res/pack.txt", true);
        final int count = index.size();
        final int[] ids = leadingIds(index);
        final int maxId = max(ids);
        types = new int[maxId + 1];
        widths = new int[maxId + 1];
        heights = new int[maxId + 1];
        files = new String[maxId + 1];
        data = new Object[maxId + 1];
        for (int i = 0; i < count; i++) {
            final String[] words = words(index.elementAt(i));
            final int id = ids[i];
            for (int t = 0; t < KINDS.length; t++) {
                if (words[1].equals(KINDS[t])) {
                    types[id] = t;
                }
            }
            files[id] = words[2];
            if (words.length > 4) {
                widths[id] = Integer.parseInt(words[3]);
                heights[id] = Integer.parseInt(words[4]);
            }
        }
        numResources = count;

        Menu.onLoadingStart(count);
        for (int i = 0; i < count; i++) {
            currentLoading = ids[i];
            load(ids[i]);
            Menu.onLoadingStep(i + 1);
        }
        currentLoading = -1;
        setLocale(languageIndex);
        loadMenus();
        Menu.onLoadingDone();
    }

    /**
     * Loads one resource unless it is loaded already.
     */
    public static final void load(int id) {
        if (data[id] != null) {
            return;
        }
        final String name = "/res/" + files[id];
        switch (types[id]) {
        case TYPE_IMAGE:
            final byte[] png = readBytes(name);
            final Image image = Image.createImage(png, 0, png.length);
            widths[id] = image.getWidth();
            heights[id] = image.getHeight();
            data[id] = image;
            break;
        case TYPE_BYTES:
            final int[] values = readTable(name, widths[id] * heights[id]);
            final byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = (byte) values[i];
            }
            data[id] = bytes;
            break;
        case TYPE_INTS:
            data[id] = readTable(name, widths[id] * heights[id]);
            break;
        case TYPE_FILE:
            data[id] = readBytes(name);
            break;
        }
    }

    /**
     * Drops RM's copy; the next getter that needs it loads it again.
     */
    public static final void forget(int id) {
        data[id] = null;
    }

    public static final boolean isLoaded(int id) {
        return data != null && data[id] != null;
    }

    /** 0 until load() has run. */
    public static final int getNumResources() {
        return numResources;
    }

    /** The id load() is loading, or -1. */
    public static final int getCurrentLoading() {
        return currentLoading;
    }

    public static final int getType(int id) {
        return types[id];
    }

    private static final Object get(int id) {
        load(id);
        return data[id];
    }

    public static final Image getImage(int id) {
        return (Image) get(id);
    }

    public static final byte[] getBytes(int id) {
        return (byte[]) get(id);
    }

    public static final int[] getInts(int id) {
        return (int[]) get(id);
    }

    /**
     * Columns of a table, or the width of an image.
     */
    public static final int getWidth(int id) {
        if (types[id] == TYPE_IMAGE) {
            load(id);
        }
        return widths[id];
    }

    /**
     * Rows of a table, or the height of an image.
     */
    public static final int getHeight(int id) {
        if (types[id] == TYPE_IMAGE) {
            load(id);
        }
        return heights[id];
    }

    /**
     * Entry i of a table; a byte table gives a signed byte.
     */
    public static final int getValue(int id, int i) {
        final Object table = get(id);
        if (table instanceof byte[]) {
            return ((byte[]) table)[i];
        }
        return ((int[]) table)[i];
    }

    public static final int getValue(int id, int row, int col) {
        return getValue(id, row * widths[id] + col);
    }

    // --------------------------------------------------------------------------------------------
    // MENUS
    // --------------------------------------------------------------------------------------------

    /**
     * Fills Menu.menus, Menu.menuItems and GCanvas.softkeys from menus.txt. Lines are "softkey row
     * text image action", "menu id caption type icon left right" and, after a menu, "item caption
     * icon action target condition". Ids that the file does not use stay null.
     */
    private static final void loadMenus() {
        final Vector<String> lines = readLines("/res/menus.txt", true);
        final int count = lines.size();
        int maxMenu = 0;
        int maxSoftkey = 0;
        for (int i = 0; i < count; i++) {
            final String[] w = words(lines.elementAt(i));
            if (w[0].equals("menu")) {
                maxMenu = Math.max(maxMenu, Integer.parseInt(w[1]));
            } else if (w[0].equals("softkey")) {
                maxSoftkey = Math.max(maxSoftkey, Integer.parseInt(w[1]));
            }
        }
        final byte[][] menus = new byte[maxMenu + 1][];
        final byte[][][] menuItems = new byte[maxMenu + 1][][];
        final byte[][] softkeys = new byte[maxSoftkey + 1][];
        final Vector<byte[]> items = new Vector<byte[]>();
        int menu = -1;
        for (int i = 0; i <= count; i++) {
            final String[] w = i < count ? words(lines.elementAt(i)) : new String[] { "menu" };
            if (w[0].equals("item")) {
                items.addElement(toBytes(w, new byte[6], new int[] { 0, 1, 2, 3, 5 }));
            } else if (w[0].equals("softkey")) {
                final int text = Integer.parseInt(w[2]);
                softkeys[Integer.parseInt(w[1])] = new byte[] { (byte) (text >> 8), (byte) text,
                        (byte) Integer.parseInt(w[3]), (byte) Integer.parseInt(w[4]) };
            } else if (w[0].equals("menu")) {
                if (menu >= 0) {
                    menuItems[menu] = new byte[items.size()][];
                    items.copyInto(menuItems[menu]);
                    items.removeAllElements();
                }
                if (w.length > 1) {
                    menu = Integer.parseInt(w[1]);
                    menus[menu] = toBytes(w, new byte[5], new int[] { 0, 1, 2, 3, 4 });
                }
            }
        }
        Menu.menus = menus;
        Menu.menuItems = menuItems;
        GCanvas.softkeys = softkeys;
    }

    /**
     * Stores the numbers after the first word of w (and after the menu id) at the given offsets.
     */
    private static final byte[] toBytes(String[] w, byte[] out, int[] offsets) {
        final int first = w.length - offsets.length;
        for (int i = 0; i < offsets.length; i++) {
            out[offsets[i]] = (byte) Integer.parseInt(w[first + i]);
        }
        return out;
    }

    // --------------------------------------------------------------------------------------------
    // STRINGS
    // --------------------------------------------------------------------------------------------

    public static final void setLocale(String code) {
        for (int i = 0; i < GL.HANDSON_LANGUAGE_CODES.length; i++) {
            if (GL.HANDSON_LANGUAGE_CODES[i].equals(code)) {
                setLocale(i);
            }
        }
    }

    /**
     * Once the pack is loaded, loads that locale's strings; a locale without strings uses
     * en-GB's.
     */
    public static final void setLocale(int index) {
        languageIndex = index;
        if (numResources == 0) {
            return;
        }
        Vector<String> lines = readLines("/res/strings/" + GL.HANDSON_LANGUAGE_CODES[index] + ".txt", false);
        if (lines == null) {
            lines = readLines("/res/strings/" + GL.HANDSON_LANGUAGE_CODES[0] + ".txt", false);
        }
        final int count = lines.size();
        final int[] ids = leadingIds(lines);
        final int max = max(ids);
        final String[] raw = new String[max + 1];
        for (int i = 0; i < count; i++) {
            final String line = lines.elementAt(i);
            final int space = line.indexOf(' ');
            raw[ids[i]] = space < 0 ? "" : unescape(line.substring(space + 1));
        }
        for (int i = 0; i <= max; i++) {
            if (raw[i] == null) {
                raw[i] = "";
            }
        }
        rawStrings = raw;
        strings = new String[max + 1];
        System.arraycopy(raw, 0, strings, 0, max + 1);
    }

    private static final String unescape(String s) {
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The string, or null before any strings are loaded. */
    public static final String t(int id) {
        return strings == null ? null : strings[id];
    }

    /** The string as the locale's file has it. */
    public static final String getRawString(int id) {
        return rawStrings[id];
    }

    public static final int getNumStrings() {
        return strings.length;
    }

    public static final void setString(int id, String s) {
        strings[id] = s;
    }

    /**
     * Makes string id the raw string with %0, %1, ... replaced by the arguments.
     */
    public static final void prepareVarText(int id, String... args) {
        final String raw = rawStrings[id];
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < raw.length(); i++) {
            final char c = raw.charAt(i);
            if (c == '%' && i + 1 < raw.length()) {
                final int arg = raw.charAt(i + 1) - '0';
                if (arg >= 0 && arg < args.length) {
                    sb.append(args[arg]);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        strings[id] = sb.toString();
    }

    /**
     * Keeps s itself, so dt returns the very object passed in.
     */
    public static final int createDynamicString(String s) {
        dynamicStrings.addElement(s);
        return dynamicStrings.size() - 1;
    }

    public static final String dt(int id) {
        return dynamicStrings.elementAt(id);
    }

    /**
     * Drops all dynamic strings; n is how many are about to be created.
     */
    public static final void flushDynamicStrings(int n) {
        dynamicStrings.removeAllElements();
        dynamicStrings.ensureCapacity(n);
    }

    /**
     * Keeps under index i the longest start of s narrower than maxWidth, or s itself when it fits.
     */
    public static final void fitString(String s, int i, int maxWidth, Font font) {
        int length = s.length();
        while (length > 0 && font.substringWidth(s, 0, length) > maxWidth) {
            length--;
        }
        fittedStrings[i] = length == s.length() ? s : s.substring(0, length);
    }

    public static final String getFittedString(int i) {
        return fittedStrings[i];
    }

    public static final int getTextWidth(int id, Font font) {
        return font.stringWidth(t(id));
    }

    // --------------------------------------------------------------------------------------------
    // FONTS
    // --------------------------------------------------------------------------------------------

    public static final int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static final int getCharWidth(char c, Font font) {
        return font.charWidth(c);
    }

    public static final int getStringWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    public static final int getSubstringWidth(String s, int offset, int length, Font font) {
        return font.substringWidth(s, offset, length);
    }

    // --------------------------------------------------------------------------------------------
    // RECORD STORES
    // --------------------------------------------------------------------------------------------

    /**
     * One record store per base, each holding one record.
     */
    public static final void initRMS(String[] names) {
        storeNames = names;
        storeData = new Object[names.length];
        storeDirty = new boolean[names.length];
    }

    /** 0 after a successful read, 1 when the store does not exist, 2 on any other failure. */
    public static final int getRMSError() {
        return rmsError;
    }

    /**
     * The record's bytes, empty for a store without a record, or null with getRMSError() set when
     * it cannot be read. With create, a missing store is created.
     */
    public static final byte[] getRMS(int base, boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeNames[base], create);
            rmsError = 0;
            return rs.getNumRecords() == 0 ? new byte[0] : rs.getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            rmsError = 1;
        } catch (Exception e) {
            rmsError = 2;
        } finally {
            closeStore(rs);
        }
        return null;
    }

    /**
     * The record read as ints, or null. The array is kept as the store's data, so changes made to
     * it are saved by flushRMS once the store is dirty.
     */
    public static final int[] getRMSInts(int base) {
        final byte[] bytes = getRMS(base, false);
        if (bytes == null) {
            return null;
        }
        final int[] ints = new int[bytes.length / 4];
        final DataInputStream in = getDataInput(bytes);
        try {
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
        } catch (Exception e) {
        }
        closeStream(in);
        storeData[base] = ints;
        return ints;
    }

    public static final void setRMS(int base, int[] values) {
        storeData[base] = values;
        storeDirty[base] = true;
    }

    public static final void setRMS(int base, byte[] values) {
        storeData[base] = values;
        storeDirty[base] = true;
    }

    public static final void setStoreDirty(int base) {
        storeDirty[base] = true;
    }

    /**
     * Writes the store's data as its one record. A store without data is left as it is.
     */
    public static final void saveStore(int base) {
        final Object values = storeData[base];
        storeDirty[base] = false;
        if (values == null) {
            return;
        }
        byte[] bytes;
        if (values instanceof int[]) {
            final int[] ints = (int[]) values;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bos);
            try {
                for (int i = 0; i < ints.length; i++) {
                    out.writeInt(ints[i]);
                }
            } catch (Exception e) {
            }
            closeStream(out);
            bytes = bos.toByteArray();
        } else {
            bytes = (byte[]) values;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeNames[base], true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /** Saves the dirty stores. */
    public static final void flushRMS() {
        if (storeDirty != null) {
            for (int base = 0; base < storeDirty.length; base++) {
                if (storeDirty[base]) {
                    saveStore(base);
                }
            }
        }
    }

    public static final void deleteRecordStore(int base) {
        storeData[base] = null;
        storeDirty[base] = false;
        try {
            RecordStore.deleteRecordStore(storeNames[base]);
        } catch (Exception e) {
        }
    }

    public static final void deleteAllRecordStores() {
        for (int base = 0; base < storeNames.length; base++) {
            deleteRecordStore(base);
        }
    }

    private static final void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static final DataInputStream getDataInput(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static final void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void closeStream(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /** Big-endian signed short at offset. */
    public static final int getShortFromBytes(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    // --------------------------------------------------------------------------------------------
    // RECTANGLES {x1, y1, x2, y2}
    // --------------------------------------------------------------------------------------------

    public static final void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
    }

    public static final void setRect(int[] r, int[] src) {
        System.arraycopy(src, 0, r, 0, 4);
    }

    /**
     * An empty result keeps x2 >= x1 and y2 >= y1, so its size is never negative.
     */
    public static final void intersectRect(int[] r, int[] other) {
        r[0] = Math.max(r[0], other[0]);
        r[1] = Math.max(r[1], other[1]);
        r[2] = Math.max(r[0], Math.min(r[2], other[2]));
        r[3] = Math.max(r[1], Math.min(r[3], other[3]));
    }

    public static final boolean isRectEmpty(int[] r) {
        return r[0] >= r[2] || r[1] >= r[3];
    }

    /**
     * Inverted to the extremes, so the first expandRect makes it that point.
     */
    public static final void setRectEmpty(int[] r) {
        r[0] = r[1] = Integer.MAX_VALUE;
        r[2] = r[3] = Integer.MIN_VALUE;
    }

    public static final void expandRect(int[] r, int x, int y) {
        r[0] = Math.min(r[0], x);
        r[1] = Math.min(r[1], y);
        r[2] = Math.max(r[2], x);
        r[3] = Math.max(r[3], y);
    }

    public static final void shiftRight(int[] r, int bits) {
        for (int i = 0; i < 4; i++) {
            r[i] >>= bits;
        }
    }

    public static final void inflateRect(int[] r, int d) {
        r[0] -= d;
        r[1] -= d;
        r[2] += d;
        r[3] += d;
    }

    /** True when r and the rectangle (x, y, w, h) overlap. */
    public static final boolean intersects(int[] r, int x, int y, int w, int h) {
        return r[0] < x + w && x < r[2] && r[1] < y + h && y < r[3];
    }

    // --------------------------------------------------------------------------------------------
    // FILES
    // --------------------------------------------------------------------------------------------

    /**
     * Null when there is no such resource.
     */
    private static final byte[] readBytes(String name) {
        final InputStream in = RM.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
        } catch (Exception e) {
        }
        closeStream(in);
        return bos.toByteArray();
    }

    /**
     * The file's non-blank lines, trimmed, without '#' lines; with stripComments also without a
     * comment at the end of a line. Null when there is no such file.
     */
    private static final Vector<String> readLines(String name, boolean stripComments) {
        final byte[] bytes = readBytes(name);
        if (bytes == null) {
            return null;
        }
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = new String(bytes);
        }
        final Vector<String> lines = new Vector<String>();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            final int hash = line.indexOf('#');
            if (stripComments && hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        return lines;
    }

    /**
     * All the numbers of a table file, decimal or 0x hexadecimal; there must be exactly count of them.
     */
    private static final int[] readTable(String name, int count) {
        final Vector<String> lines = readLines(name, true);
        final int[] values = new int[count];
        int n = 0;
        for (int i = 0; i < lines.size(); i++) {
            final String[] w = words(lines.elementAt(i));
            for (int j = 0; j < w.length; j++) {
                values[n++] = w[j].startsWith("0x") ? Integer.parseInt(w[j].substring(2), 16) : Integer.parseInt(w[j]);
            }
        }
        if (n != count) {
            throw new IllegalArgumentException(name + ": " + n + " values, " + count + " expected");
        }
        return values;
    }

    /** The number each line starts with, as pack.txt and the string files give their ids. */
    private static final int[] leadingIds(Vector<String> lines) {
        final int[] ids = new int[lines.size()];
        for (int i = 0; i < ids.length; i++) {
            final String line = lines.elementAt(i);
            final int space = line.indexOf(' ');
            ids[i] = Integer.parseInt(space < 0 ? line : line.substring(0, space));
        }
        return ids;
    }

    private static final int max(int[] values) {
        int max = 0;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    /** The blank-separated words of a trimmed line. */
    private static final String[] words(String line) {
        final Vector<String> w = new Vector<String>();
        int start = 0;
        while (start < line.length()) {
            int end = start;
            while (end < line.length() && line.charAt(end) > ' ') {
                end++;
            }
            w.addElement(line.substring(start, end));
            start = end;
            while (start < line.length() && line.charAt(start) <= ' ') {
                start++;
            }
        }
        final String[] out = new String[w.size()];
        w.copyInto(out);
        return out;
    }
}
