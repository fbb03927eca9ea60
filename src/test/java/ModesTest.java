/*
 * Plays three modes end to end from the main menu, reaching each one through mode select. Where
 * playing through would take too long, the tests force health, flags or screens through
 * GameHarness.onGame. winMatch wins a match by setting the opponent's health to 0 in each of two
 * rounds; when story flag 1024 is set, it first clicks through each round's scene with storyScene.
 * The tests run in name order on one game. The first two end back on the main menu, screen 7,
 * where the next chooseMode starts. SaveSlots and the record stores are read back to check what
 * each mode saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story, training and ranking challenge modes, each played from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    @BeforeClass
    public static void toMainMenu() {
        GameHarness.toMainMenu();
    }

    private static void waitFor(String what, GameHarness.Condition condition) {
        // Mode conditions get 30 seconds before the wait fails.
        GameHarness.waitFor(what, condition, 30000);
    }

    /** From the main menu on its first entry (start), picks a mode: 0 story ... 3 ranking challenge. */
    private static void chooseMode(int mode) {
        // Relies on mode select opening on mode 0, so mode RIGHT presses land on the wanted mode;
        // each key waits for the screen's transition to finish.
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(67, 5000);
        for (int i = 0; i < mode; i++) {
            GameHarness.pressWhenIdle(GameHarness.RIGHT);
        }
        GameHarness.pressWhenIdle(GameHarness.FIRE);
    }

    /** A story round's scene: the bars close on the fighters in their places, and a key goes on. */
    private static void storyScene() {
        GameHarness.waitForScreen(109, 30000);
        waitFor("the bars", new GameHarness.Condition() {
            public boolean holds() {
                // fadeState below 0 is the point where the bars have closed; player 1 must then be
                // in action 73 before FIRE moves on.
                return (Integer) GameHarness.staticField(GameCanvas.class, "fadeState") < 0;
            }
        });
        assertEquals(73, Sprite.player1.action);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Wins a match's two rounds by knocking the opponent out; in the story each round opens with its scene. */
    private static void winMatch() {
        for (int round = 0; round < 2; round++) {
            // Flag 1024 is set in story play, as bTraining checks, so only story rounds show a
            // scene before the fight.
            if (GameCanvas.hasFlag(1024)) {
                storyScene();
            }
            GameHarness.waitForScreen(10, 30000);
            // Only the right fighter's health goes to 0, on the game thread between frames, so
            // each round is a knockout win for the player.
            GameHarness.onGame(new Runnable() {
                public void run() {
                    Sprite.stats[1] = 0;
                }
            });
            GameHarness.waitForScreen(65, 20000);
        }
        // After the second round the result screen 64 comes up, and FIRE after a half-second pause
        // leaves it.
        GameHarness.waitForScreen(64, 5000);
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void aStoryFromIntroToNextStepThenFromLastStepToMenu() {
        chooseMode(0);
        GameHarness.waitForScreen(108, 5000);
        // The intro on screen 108 has eleven speakers, 0 to 10; each text counts as shown once
        // fadeIndex reaches 8, and RIGHT_SOFT moves to the next.
        for (int speaker = 0; speaker <= 10; speaker++) {
            waitFor("speaker " + speaker + "'s text", new GameHarness.Condition() {
                public boolean holds() {
                    return (Integer) GameHarness.staticField(GameCanvas.class, "fadeIndex") >= 8;
                }
            });
            GameHarness.pressWhenIdle(GameHarness.RIGHT_SOFT);
        }
        GameHarness.waitForScreen(9, 5000);
        winMatch();
        // After the first story fight, screen 105 plays a scene with the opponent in action 75;
        // the save slot still reads 0 until FIRE leaves that scene.
        waitFor("the scene after the fight", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.cellCols == 105 && Sprite.player2.action == 75;
            }
        });
        assertEquals(0, SaveSlots.load()[0]);
        GameHarness.press(GameHarness.FIRE);
        // Story step 1 runs the training first.
        GameHarness.waitForScreen(107, 30000);
        // Training opens on screen 107 at step 1, and the save slot has moved to 1.
        assertEquals(1, GameCanvas.curTrainingStep);
        assertEquals(1, SaveSlots.load()[0]);

        GameHarness.onGame(new Runnable() {
            public void run() {
                // 3072 is 1024 plus 2048, so the story flag stays set and winMatch plays the
                // scenes; starting at step 8 makes the win save 8.
                GameCanvas.reset(3072);
                GameCanvas.curTrainingStep = 8;
                GameCanvas.setScreen(9);
            }
        });
        winMatch();
        // Winning step 8 shows screen 101; FIRE there leads to screen 111, and RIGHT_SOFT from
        // there returns to the main menu.
        GameHarness.waitForScreen(101, 5000);
        assertEquals(8, SaveSlots.load()[0]);
        GameHarness.sleep(1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(111, 5000);
        GameHarness.pressWhenIdle(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(7, 10000);
    }

    @Test
    public void bTrainingFromFirstLessonToStory() {
        // As a lost last story fight leaves it; the story then starts again.
        GameHarness.onGame(new Runnable() {
            public void run() {
                GameCanvas.curTrainingStep = 9;
            }
        });
        // Mode 2 opens screen 80; FIRE starts training on screen 107 with flag 1 set, and FIRE
        // again starts the fight.
        chooseMode(2);
        GameHarness.waitForScreen(80, 5000);
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(107, 30000);
        assertTrue(GameCanvas.hasFlag(1));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(10, 5000);
        // The lessons of s.bin: key 2, key 5, then a punch (5), each once the cursor shows it.
        final Sprite cursor = (Sprite) GameHarness.staticField(GameCanvas.class, "tutorialCursor");
        // Each pass waits until the cursor sprite is not of kind 17 and player 1 stands in state
        // 0, then presses the key for lesson cellX; the wait also ends as soon as lessonsDone is
        // set.
        while (!GameCanvas.lessonsDone) {
            waitFor("lesson " + GameCanvas.cellX, new GameHarness.Condition() {
                public boolean holds() {
                    return cursor.kind != 17 && Sprite.player1.state == 0 || GameCanvas.lessonsDone;
                }
            });
            if (!GameCanvas.lessonsDone) {
                // The char widens to int for press, '2' to 50 and '5' to 53, the MIDP codes of
                // those keys.
                GameHarness.press("255".charAt(GameCanvas.cellX));
            }
        }
        // Three finished lessons leave cellX at 3.
        assertEquals(3, GameCanvas.cellX);
        // RIGHT_SOFT leads into a story scene with flag 1024 set, and curTrainingStep then reads
        // 1, where it was 9 before.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        storyScene();
        assertTrue(GameCanvas.hasFlag(1024));
        GameHarness.waitForScreen(10, 30000);
        assertEquals(1, GameCanvas.curTrainingStep);
        GameHarness.onGame(new Runnable() {
            public void run() {
                // Screen 81 is set directly to leave the fight, and it returns to the main menu.
                GameCanvas.setScreen(81);
            }
        });
        GameHarness.waitForScreen(7, 10000);
    }

    @Test
    public void cRankingChallengeFromNameToRankings() throws Exception {
        chooseMode(3);
        waitFor("the name box", new GameHarness.Condition() {
            public boolean holds() {
                // Mode 3 asks for a name in a TextBox that replaces the canvas as the current
                // displayable.
                return Display.getDisplay(Main.m_midlet).getCurrent() instanceof TextBox;
            }
        });
        // The player types a name and presses OK.
        TextBox box = (TextBox) Display.getDisplay(Main.m_midlet).getCurrent();
        box.setString("Ann");
        java.lang.reflect.Field input = GameCanvas.class.getDeclaredField("nameInput");
        input.setAccessible(true);
        ((NameInput) input.get(Main.m_game)).commandAction(null, box);
        // The name leads to screen 120, and FIRE there loads a fight with flag 131072 set and AI
        // level 2.
        GameHarness.waitForScreen(120, 5000);
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(9, 10000);
        assertTrue(GameCanvas.hasFlag(131072));
        GameHarness.waitForScreen(10, 30000);
        assertEquals(2, Sprite.aiLevel);
        winMatch();
        // After the win the game returns to the main menu, and RIGHT then FIRE opens screen 97.
        GameHarness.waitForScreen(7, 10000);
        GameHarness.pressWhenIdle(GameHarness.RIGHT);
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(97, 5000);
        // What the rankings screen shows, read back from the record stores as after a restart.
        TopList scores = new TopList();
        RankingStore names = new RankingStore();
        // New store objects must load both tables: a single name entry holding the typed name,
        // with the same score as the top score row.
        assertTrue(scores.load() && names.readRankingFromRMS());
        Vector players = names.getTopPlayers();
        assertEquals(1, players.size());
        assertEquals("Ann", ItemEntry.parse(((ItemEntry) players.elementAt(0)).toSaveString())[0]);
        assertEquals(((ItemEntry) players.elementAt(0)).getScore(), ((PlayerStats) scores.getEntries().elementAt(0)).getScore());
    }
}
