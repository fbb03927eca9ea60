/** Score slots, story stage tables and hero-cell tables (declarations only for now). */
final class LevelData {
    static String[] records = new String[11];
    static int counter, frameCounter, startDelay;
    static int[][] stageTable = new int[10][4];
    static int[] stageIds = {0, 1, 2, 3, 4, 5};
    static int[] levelBits = {0, 1, 2, 3, 4, 5};
    static int[][] positions = new int[6][2];
    static byte[] tileTypes = {0, 1, 2, 3, 4, 5};
    static int[][] tileSizes = new int[6][4];
    static int[][] bannerRects = new int[6][4];

    static boolean load() { return false; }
    static void save() { }
    static int[] parseRecord(String s) { return new int[8]; }
    static int[] rankOrder(int[] v, int mode) { return v; }
    static int randomInt(int lo, int hi) { return lo; }
    static boolean intersects(short[] a, short[] b) { return true; }
    static short[][] readCells(int first, int n) { return new short[n][3]; }
    static void advance() { }
    static void swap() { }
    static void setEnabled(boolean b) { }
    static void clearState() { }
}
