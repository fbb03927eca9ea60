final class LayoutTables {
    static int[][] frameRects = new int[8][4];
    static int[][] buttonRects = new int[8][4];
}
