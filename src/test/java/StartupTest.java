/*
 * Starts the game in this test JVM and checks its first screens in name order. The first case
 * answers the splash's sound question; the second finds the splash already over and only waits for
 * the next screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash, then the start-up loading, as a player starts the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @Test
    public void a_splashAnswersSoundQuestionAndEndsOnStartupLoading() {
        // Answering the sound question leads to screen 96, which is still showing when the splash
        // counts as finished.
        GameHarness.startPastSplash(96);
        GameHarness.waitFor("the end of the splash", new GameHarness.Condition() {
            public boolean holds() {
                return SplashScreen.finished;
            }
        }, 30000);
        assertEquals(96, GameCanvas.cellCols);
    }

    @Test
    public void b_startupLoadingFillsTablesAndReachesSoundQuestion() {
        GameHarness.startPastSplash(100);
        GameHarness.waitForScreen(100, 20000);
        // Before screen 100, loading has filled all 49 sprite entries and both text tables.
        assertEquals(49, GameCanvas.spriteData.length);
        for (int i = 0; i < GameCanvas.spriteData.length; i++) {
            assertNotNull("a.bin entry " + i, GameCanvas.spriteData[i]);
        }
        assertNotNull(GameCanvas.stringTable);
        assertNotNull(GameCanvas.fontTexts);
    }
}
