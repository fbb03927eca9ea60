import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-list slots, story stage tables, hero-select cell tables and a few frame counters.
 */
final class LevelData {
    /**
     * Top-list slots, each PlayerStats.toSaveString() or "-1" for an empty slot. Slots 0-9 are
     * saved; slot 10 takes the eleventh entry while TopList.addScore ranks it.
     */
    static String[] records = new String[]{"-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1"};
    /**
     * A store of its own, so the top list and Config's story byte each stay a single record.
     */
    private static String recordName = "saveToplist";
    private static Random random = new Random();

    /** Frames of the round-start countdown; Layout.reset() restarts it. */
    static int roundStartFrames;
    /** Progress of a screen transition, 0 to 20. */
    static int transitionFrames;
    static int startDelay;

    /**
     * One row per story step 0-8: {avatarLeft, avatarRight, stage id (0-5, used as is under
     * flag 1024), Sprite.aiLevel}.
     */
    static int[][] stageTable = new int[][]{
        {0, 1, 0, 0},
        {0, 2, 1, 0},
        {0, 3, 2, 0},
        {0, 4, 3, 1},
        {0, 5, 4, 1},
        {0, 1, 5, 1},
        {0, 2, 0, 2},
        {0, 3, 1, 2},
        {0, 5, 2, 2}
    };
    /** Stage number (/bg_(n+1).img) for each hero fought outside the story. */
    static int[] stageIds = {0, 1, 2, 3, 4, 5};
    /** Bit in SpriteData.levelMasks for each hero fought outside the story. */
    static int[] levelBits = {0, 1, 2, 3, 4, 5};

    /** Hero-select cells, two rows of three: centre x, y on the 320x240 screen. */
    static int[][] cellPositions = new int[][]{
        {70, 95}, {160, 95}, {250, 95},
        {70, 170}, {160, 170}, {250, 170}
    };
    /** The hero shown in each cell. */
    static byte[] cellHeroes = {0, 1, 2, 3, 4, 5};
    /** Indexed like LayoutTables.frameRects, which drawPanel draws with it. */
    static int[][] tileSizes = LayoutTables.frameRects;
    /** x, y, w, h of each hero's name banner in /banner.img. */
    static int[][] bannerRects = new int[][]{
        {0, 0, 120, 20}, {0, 20, 120, 20}, {0, 40, 120, 20},
        {0, 60, 120, 20}, {0, 80, 120, 20}, {0, 100, 120, 20}
    };

    /**
     * Reads slots 0-9 from the first record; slot 10 is emptied. An empty store means no score
     * has been saved yet.
     */
    static boolean load() {
        byte[] data = loadRecord(recordName);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // Reads exactly the ten strings save writes, in the same order; a shorter record
            // throws EOFException after the slots before it were already replaced.
            for (int i = 0; i < 10; ++i) {
                records[i] = input.readUTF();
            }
            // Slot 10 is only scratch for ranking and is never saved, so it starts empty.
            records[10] = "-1";
            input.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes slots 0-9 into a single record. */
    static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Slot 10 is left out on purpose; only ten slots go to the store.
            for (int i = 0; i < 10; ++i) {
                output.writeUTF(records[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveRecord(recordName, bytes.toByteArray());
    }

    /** Keeps data as the single record of the named store. */
    static void saveRecord(String name, byte[] data) {
        try {
            // true creates the store on first use, so a fresh install takes the empty branch below
            // instead of failing.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Overwrites whatever record exists, so the store never grows past one record.
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** The single record of the named store, or null while it is empty. */
    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // null means nothing saved yet; LevelData.load and SaveSlots.load both treat it as a
            // first run.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The numbers of a PlayerStats.toSaveString() string, in order. */
    static int[] parseRecord(String s) {
        return numbers(s);
    }

    /** The values sorted: mode 2 highest first, any other mode lowest first. */
    static int[] rankOrder(int[] v, int mode) {
        // v is left as it is; the result is a new array, filled by insertion.
        int[] sorted = new int[v.length];
        for (int i = 0; i < v.length; ++i) {
            int j = i;
            // The strict comparison stops at equal values, so ties keep their input order. {3, 1,
            // 2} gives {3, 2, 1} in mode 2 and {1, 2, 3} otherwise.
            for (; j > 0 && (mode == 2 ? v[i] > sorted[j - 1] : v[i] < sorted[j - 1]); --j) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = v[i];
        }
        return sorted;
    }

    /** A random number from lo to hi, both included. */
    static int randomInt(int lo, int hi) {
        // Needs lo <= hi. nextInt() % n lies in -(n-1)..n-1 and abs folds it to 0..n-1; lo 2, hi 4
        // gives 2 + (0, 1 or 2).
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    /** Rectangles given as corners {x1, y1, x2, y2}, edges included. */
    static boolean intersects(short[] a, short[] b) {
        // <= counts boxes that only share an edge: {0, 0, 10, 10} and {10, 0, 20, 10} intersect.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** n rows from GameCanvas.stringTable, starting at first; each row is comma-separated numbers. */
    static short[][] readRows(int first, int n) {
        short[][] cells = new short[n][];
        for (int k = 0; k < n; ++k) {
            // first + n must stay within the table.
            int[] row = numbers(GameCanvas.stringTable[first + k]);
            cells[k] = new short[row.length];
            for (int i = 0; i < row.length; ++i) {
                // Values are cut to 16 bits, so table numbers must fit -32768..32767.
                cells[k][i] = (short) row[i];
            }
        }
        return cells;
    }

    private static int[] numbers(String s) {
        // One more value than there are commas: "1,2,3" gives 3.
        int count = 1;
        for (int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1)) {
            ++count;
        }
        int[] values = new int[count];
        int start = 0;
        for (int k = 0; k < count; ++k) {
            int end = s.indexOf(',', start);
            // The last field runs to the end of the string.
            if (end < 0) {
                end = s.length();
            }
            // trim lets fields carry spaces, as in "1, 2".
            values[k] = Integer.parseInt(s.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    static void advance() {
    }

    static void swap() {
    }

    static void setEnabled(boolean enabled) {
    }

    static void clearState() {
    }
}
