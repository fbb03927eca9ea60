final class Layout {
    static int[][] screens = new int[15][12];
    static void init() { }
    static void reset() { }
    static void setMode(boolean b) { }
    static void setRange(int a, int b) { }
}
