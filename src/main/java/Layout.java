/**
 * Per-screen layout rows that setScreen copies into its fields; only screens[6][4] is used, as
 * the start of screen 7's slide.
 */
final class Layout {
    /**
     * 15 screens of 12 values each, all zero but the one set below.
     */
    static int[][] screens = new int[15][12];

    static {
        screens[6][4] = 280;
    }

    static void init() {
    }

    /** Runs on every round start (screen 61), so each countdown lasts its full 20 frames. */
    static void reset() {
        // Zeroing here makes every round start count from frame 0.
        LevelData.roundStartFrames = 0;
    }

    static void setMode(boolean mode) {
    }

    static void setRange(int first, int last) {
    }
}
