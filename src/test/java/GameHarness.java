import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner, in the test's own JVM, and drives it
 * with key presses. Each test class gets a fresh JVM (surefire reuseForks=false).
 */
final class GameHarness {

    /**
     * Key codes as the emulated device sends them. They are negative, so they never clash with the
     * character codes of number keys (see keyCode).
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    interface Condition {
        boolean holds();
    }

    private GameHarness() {
    }

    /** Starts the MIDlet once and waits for its canvas. */
    static synchronized GameCanvas start() {
        if (Main.m_game == null) {
            Thread runner = new Thread(new Runnable() {
                public void run() {
                    // The system class loader puts the MIDlet's classes in the tests' own class
                    // loader, so the tests read the same statics the game writes. In-memory record
                    // stores start empty in each JVM.
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
                }
            });
            // A daemon thread, so the emulator left running cannot keep the JVM alive after the
            // tests.
            runner.setDaemon(true);
            runner.start();
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return Main.m_game != null;
                }
            }, 20000);
        }
        return Main.m_game;
    }

    /** Starts the MIDlet; the first time, answers the splash's sound question and waits for the screen. */
    static GameCanvas startPastSplash(final int screen) {
        final GameCanvas game = start();
        // The splash ends only once per JVM; later calls return at once.
        if (!SplashScreen.finished) {
            waitFor("the sound question", new Condition() {
                public boolean holds() {
                    // Both conditions must hold, or the soft key could arrive before the splash
                    // listens and be lost.
                    return Main.m_game.isShown() && Boolean.TRUE.equals(staticField(SplashScreen.class, "waiting"));
                }
            }, 20000);
            game.keyPressed(LEFT_SOFT);
            game.keyReleased(LEFT_SOFT);
            waitForScreen(screen, 30000);
        }
        return game;
    }

    /** Starts the game and answers both sound questions, up to the main menu. */
    static void toMainMenu() {
        startPastSplash(100);
        // cellCols holds the current screen number. Screen 100 means the second sound question is
        // still open.
        if (GameCanvas.cellCols == 100) {
            press(LEFT_SOFT);
            pressOn(98, FIRE);
        }
        waitForScreen(7, 10000);
    }

    static void waitForScreen(final int screen, long millis) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameCanvas.cellCols == screen;
            }
        }, millis);
    }

    static void waitFor(String what, Condition condition, long millis) {
        // Polls every 20 ms. The timeout message names the screen showing, which tells where the
        // run stalled.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.cellCols + ")");
            }
            sleep(20);
        }
    }

    /** Runs a change on the game's own thread, between two frames. */
    static void onGame(final Runnable change) {
        // A one-element array, because the anonymous class may only capture final locals. If the
        // change throws, done stays false and the wait fails after 5 s.
        final boolean[] done = new boolean[1];
        Display.getDisplay(Main.m_midlet).callSerially(new Runnable() {
            public void run() {
                change.run();
                done[0] = true;
            }
        });
        GameHarness.waitFor("the game thread", new GameHarness.Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000);
    }

    /** Waits for the screen and for its slide-in to end, then presses the key. */
    static void pressOn(int screen, int keyCode) {
        waitForScreen(screen, 30000);
        pressWhenIdle(keyCode);
    }

    /** Waits until no screen transition runs, then presses the key. */
    static void pressWhenIdle(int keyCode) {
        waitFor("the end of the transition on screen " + GameCanvas.cellCols, new Condition() {
            public boolean holds() {
                try {
                    // isIdle is private, so it is reached by reflection on each poll.
                    java.lang.reflect.Method idle = GameCanvas.class.getDeclaredMethod("isIdle");
                    idle.setAccessible(true);
                    return Boolean.TRUE.equals(idle.invoke(null));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 10000);
        press(keyCode);
    }

    /** Presses and releases a key, holding it for a few frames so the game loop sees it. */
    static void press(int keyCode) {
        Main.m_game.keyPressed(keyCode);
        // The 150 ms hold spans several frames, so a loop that polls key state still sees the
        // press.
        sleep(150);
        Main.m_game.keyReleased(keyCode);
        sleep(150);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private static field of the game's classes, for state the tests watch. */
    static Object staticField(Class type, String name) {
        // A null owner reads the static value.
        return field(type, null, name);
    }

    static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class type, Object owner, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int keyCode(char c) {
        // Other characters pass as their own char code, as MIDP number keys use.
        return c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : c;
    }
}
