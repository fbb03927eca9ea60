/**
 * Source rectangles, each x, y, w, h.
 */
final class LayoutTables {
    /** Menu text rows in bgImage2 (/menuitems.img); the highlighted variant sits at x + w. */
    static int[][] frameRects = new int[][]{
        {0, 0, 120, 20}, {0, 20, 120, 20}, {0, 40, 120, 20}, {0, 60, 120, 20}, {0, 80, 120, 20},
        {0, 100, 120, 20}, {0, 120, 120, 20}, {0, 140, 120, 20}, {0, 160, 120, 20}, {0, 180, 120, 20}
    };
    /** Soft-key labels in /CommdStr.img; index -1 draws no button. */
    static int[][] buttonRects = new int[][]{
        {0, 0, 80, 20}, {0, 20, 80, 20}, {0, 40, 80, 20}, {0, 60, 80, 20}, {0, 80, 80, 20}, {0, 100, 80, 20}
    };
}
