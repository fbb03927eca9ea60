/*
 * Plays fights in the running game from the test thread. State changes go onto the game's own
 * thread through GameHarness.onGame, and the tests then poll game statics until a screen number or
 * condition appears. fight sets both heroes and jumps to loading, faceOff puts the fighters in
 * punching range, and setHealth forces health so a round ends at once. The tests run in name order
 * on one game. a, b and e jump straight into a fight wherever the game stands, while d needs the
 * main menu that c leaves it on, so d runs before e although e is declared first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight and its round rules, and the arcade ladder played from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * Runs once before the tests; the first call into the harness also answers the splash and its
     * sound questions.
     */
    @BeforeClass
    public static void toMainMenu() {
        GameHarness.toMainMenu();
    }

    /**
     * Fight conditions get 20 seconds before the wait fails with an AssertionError naming the
     * condition and the current screen.
     */
    private static void waitFor(String what, GameHarness.Condition condition) {
        GameHarness.waitFor(what, condition, 20000);
    }

    /** Loads an arcade fight of the given heroes, as the hero select does, and waits for it. */
    private static void fight(final int left, final int right) {
        // All five writes run in one callback on the game thread between frames, and onGame
        // returns only after that callback has run.
        GameHarness.onGame(new Runnable() {
            public void run() {
                GameCanvas.avatarLeft = left;
                GameCanvas.avatarRight = right;
                GameCanvas.levelStage = 0;
                // Flag 4 is the one dArcadeLadder finds set after choosing a hero from the menu,
                // so these fights start the way the hero select starts them.
                GameCanvas.reset(4);
                GameCanvas.setScreen(9);
            }
        });
        // Screen 9 loads the fight and moves on to screen 10 by itself; loading is given up to 30
        // seconds here.
        GameHarness.waitForScreen(10, 30000);
    }

    /** The opponent stands still (the training opponent's rule) and the player stands right before it. */
    private static void faceOff() {
        GameHarness.onGame(new Runnable() {
            public void run() {
                // Sprite.start runs before the position is written, so whatever it sets for posX
                // is replaced by the value written next.
                Sprite.start();
                // 40 << 8 is 10240 in posX units, which puts player 1 that far to the left of
                // player 2, close enough for a punch to land.
                Sprite.player1.posX = Sprite.player2.posX - (40 << 8);
            }
        });
    }

    /**
     * Calls the canvas straight from the test thread, with no hold between press and release,
     * unlike GameHarness.press; '5' widens to 53, the MIDP code of the 5 key.
     */
    private static void punch() {
        Main.m_game.keyPressed('5');
        Main.m_game.keyReleased('5');
    }

    /**
     * The checks below read stats[0] as the left fighter's health and stats[1] as the right's;
     * each value is cast to short, so it must fit that range.
     */
    private static void setHealth(final int left, final int right) {
        GameHarness.onGame(new Runnable() {
            public void run() {
                Sprite.stats[0] = (short) left;
                Sprite.stats[1] = (short) right;
            }
        });
    }

    @Test
    public void aHitLowersHealthAndAKoWinsTheRound() {
        fight(0, 2);
        faceOff();
        punch();
        // The punch lands on the right fighter, so only its health drops below maxValue while the
        // left stays full.
        waitFor("the hit", new GameHarness.Condition() {
            public boolean holds() {
                return Sprite.stats[1] < Sprite.maxValue;
            }
        });
        assertEquals(Sprite.maxValue, Sprite.stats[0]);
        // Waits for the opponent to stand again (state 0), so that the knockout punch does not
        // land during its hit reaction the way the combo test's second hit does.
        waitFor("the end of the hit", new GameHarness.Condition() {
            public boolean holds() {
                return Sprite.player2.state == 0;
            }
        });
        // With the right fighter at 1 health, the next punch takes it to 0 and ends the round by
        // knockout.
        setHealth(Sprite.maxValue, 1);
        punch();
        GameHarness.waitForScreen(65, 20000);
        // After a knockout bonusCounter reads 0, while the time-out draw in cTimeOut reads 2.
        assertEquals(0, GameCanvas.bonusCounter);
        GameHarness.waitForScreen(61, 5000);
        // After the knockout stats[15] reads 1, stats[16] 0 and stats[10] 1, and the beaten
        // fighter's health is back at maxValue for the next round.
        assertEquals(1, Sprite.stats[15]);
        assertEquals(0, Sprite.stats[16]);
        assertEquals(1, Sprite.stats[10]);
        assertEquals(Sprite.maxValue, Sprite.stats[1]);
    }

    @Test
    public void bHitsDuringHitstunMakeACombo() {
        fight(1, 3);
        faceOff();
        punch();
        // stats[22] counts hits in a row; waiting until player 1 stands again with the count at 1
        // makes the second punch a new attack.
        waitFor("the player's recovery", new GameHarness.Condition() {
            public boolean holds() {
                return Sprite.stats[22] == 1 && Sprite.player1.state == 0;
            }
        });
        // The opponent is still in state 2 from the first hit, so the second punch adds to the
        // count.
        assertEquals(2, Sprite.player2.state);
        punch();
        waitFor("the second hit", new GameHarness.Condition() {
            public boolean holds() {
                return Sprite.stats[22] == 2;
            }
        });
        waitFor("the opponent's recovery", new GameHarness.Condition() {
            public boolean holds() {
                return Sprite.player2.state == 0;
            }
        });
        // Once the opponent recovers the count drops back to 0, but bestCombo keeps the highest
        // count reached, here at least 2.
        assertEquals(0, Sprite.stats[22]);
        assertTrue(GameCanvas.bestCombo >= 2);
    }

    @Test
    public void cTimeOutWithEqualHealthIsADrawAndTwoLossesEndTheMatch() {
        fight(4, 5);
        // Equal health of 50 on each side, so neither fighter leads when time runs out.
        setHealth(50, 50);
        GameHarness.onGame(new Runnable() {
            public void run() {
                // A round clock of 2 makes the round time out almost at once, with no knockout.
                GameCanvas.roundClock = 2;
            }
        });
        GameHarness.waitForScreen(65, 20000);
        // The draw leaves bonusCounter at 2, not the 0 of a knockout.
        assertEquals(2, GameCanvas.bonusCounter);
        GameHarness.waitForScreen(61, 5000);
        // A draw adds to none of stats[15], stats[16] and stats[10], so their sum stays 0.
        assertEquals(0, Sprite.stats[15] + Sprite.stats[16] + Sprite.stats[10]);
        // Each pass waits for a new round and knocks out the left fighter, so stats[16] reads 1
        // after the first pass and 2 after the second.
        for (int round = 1; round <= 2; round++) {
            GameHarness.waitForScreen(10, 5000);
            setHealth(0, Sprite.maxValue);
            GameHarness.waitForScreen(65, 20000);
            assertEquals(round, Sprite.stats[16]);
        }
        // After the second loss the match ends on screen 66, and FIRE there returns to the main
        // menu, screen 7, where dArcadeLadder begins.
        GameHarness.waitForScreen(66, 5000);
        GameHarness.sleep(1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(7, 10000);
    }

    @Test
    public void ePauseAndContinueReturnToTheFight() {
        fight(2, 3);
        // RIGHT_SOFT during the fight opens screen 11; FIRE there, once its transition ends, goes
        // back to the fight on screen 10.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.pressOn(11, GameHarness.FIRE);
        GameHarness.waitForScreen(10, 5000);
    }

    @Test
    public void dArcadeLadderFromHeroSelectToAllClear() {
        // From the main menu, FIRE opens mode select (67), RIGHT moves to mode 1, and FIRE opens
        // hero select (70); each key waits for the transition to end first.
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(67, 5000);
        GameHarness.pressWhenIdle(GameHarness.RIGHT);
        GameHarness.pressWhenIdle(GameHarness.FIRE);
        GameHarness.waitForScreen(70, 5000);
        // RIGHT moves the hero from 0 to 1, as the avatarLeft check confirms, and FIRE starts
        // loading the first fight.
        GameHarness.pressWhenIdle(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(9, 10000);
        assertTrue(GameCanvas.hasFlag(4));
        // ladder is private and read by reflection; its first entry equals the player's hero, 1.
        int[] ladder = (int[]) GameHarness.staticField(GameCanvas.class, "ladder");
        assertEquals(1, GameCanvas.avatarLeft);
        assertEquals(1, ladder[0]);
        for (int stage = 0; stage < 5; stage++) {
            GameHarness.waitForScreen(10, 30000);
            // The first fight is the mirror match: the hero against itself, in its second palette.
            assertEquals(ladder[stage], GameCanvas.avatarRight);
            // Whenever the opponent is hero 1, the player's own hero, mirrorSheet must be loaded.
            assertTrue(ladder[stage] != 1 || GameCanvas.mirrorSheet != null);
            // The AI level per stage must be 0, then 1 for two stages, then 2 for the last two.
            assertEquals(new int[] {0, 1, 1, 2, 2}[stage], Sprite.aiLevel);
            for (int round = 1; round <= 2; round++) {
                GameHarness.waitForScreen(10, 5000);
                // Setting the right fighter's health to 0 ends each round by knockout in the
                // player's favour.
                setHealth(Sprite.maxValue, 0);
                GameHarness.waitForScreen(65, 20000);
            }
            // Two won rounds end the stage on screen 64 with stats[15] at 2.
            GameHarness.waitForScreen(64, 5000);
            assertEquals(2, Sprite.stats[15]);
            // bonusScore, read by reflection like timeBonus and healthBonus, must equal bestCombo
            // plus those two and be above 0.
            int total = (Integer) GameHarness.staticField(GameCanvas.class, "bonusScore");
            assertEquals(GameCanvas.bestCombo + (Integer) GameHarness.staticField(GameCanvas.class, "timeBonus")
                    + (Integer) GameHarness.staticField(GameCanvas.class, "healthBonus"), total);
            assertTrue(total > 0);
            GameHarness.sleep(500);
            GameHarness.press(GameHarness.FIRE);
        }
        // After the fifth stage screen 101 appears, and FIRE after a one-second pause returns to
        // the main menu.
        GameHarness.waitForScreen(101, 5000);
        GameHarness.sleep(1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(7, 10000);
    }
}
