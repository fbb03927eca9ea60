/**
 * Holds the screen height in pixels that sprite drawing clips against.
 */
public final class ScreenSize {
    public static final int screenHeight = 240;
}
