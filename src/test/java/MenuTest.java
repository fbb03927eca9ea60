/*
 * Walks the main menu's screens with key presses. Each test first calls GameHarness.toMainMenu,
 * which answers the splash only the first time, so each case starts on screen 7 whatever the case
 * before it did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus around the game, driven with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startOpensModeSelectAndBackReturns() {
        GameHarness.toMainMenu();
        // FIRE on the menu opens mode select, screen 67, and RIGHT_SOFT goes back to the menu.
        GameHarness.pressOn(7, GameHarness.FIRE);
        GameHarness.pressOn(67, GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(7, 10000);
    }

    @Test
    public void b_settingsChangeTheVolume() {
        GameHarness.toMainMenu();
        // Two RIGHT presses move to the menu entry that FIRE opens as screen 18.
        GameHarness.pressOn(7, GameHarness.RIGHT);
        GameHarness.pressOn(7, GameHarness.RIGHT);
        GameHarness.pressOn(7, GameHarness.FIRE);
        // The checks are relative to backCount's starting value: one RIGHT adds 1, then two LEFT
        // leave it one below the start.
        int volume = ((Integer) GameHarness.staticField(GameCanvas.class, "backCount")).intValue();
        GameHarness.pressOn(18, GameHarness.RIGHT);
        assertEquals(volume + 1, ((Integer) GameHarness.staticField(GameCanvas.class, "backCount")).intValue());
        GameHarness.pressOn(18, GameHarness.LEFT);
        GameHarness.pressOn(18, GameHarness.LEFT);
        assertEquals(volume - 1, ((Integer) GameHarness.staticField(GameCanvas.class, "backCount")).intValue());
        GameHarness.pressOn(18, GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(7, 10000);
    }

    @Test
    public void c_exitScreenEndsTheMidlet() {
        GameHarness.toMainMenu();
        // menuChoice is a private byte field of the canvas, read by reflection; RIGHT is pressed
        // until it reaches entry 6.
        while (((Byte) GameHarness.field(Main.m_game, "menuChoice")).byteValue() != 6) {
            GameHarness.pressOn(7, GameHarness.RIGHT);
        }
        GameHarness.pressOn(7, GameHarness.FIRE);
        GameHarness.waitForScreen(3, 10000);
        // RIGHT_SOFT on screen 3 ends the game loop, which shows as GameCanvas.stopped.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the end of the game loop", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.stopped;
            }
        }, 5000);
        assertTrue(GameCanvas.stopped);
    }
}
