/*
 * Tests the two saved score tables, TopList for score rows and RankingStore for names, without
 * starting the game. A proxy installs in-memory record stores once for the class, and each case
 * deletes every store first, so no case sees another's saves. submit writes one score to both
 * tables the way the result screen does. Reopening new objects and loading shows what the stores
 * kept. The last two cases check the save formats and the ranking sort on their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class ScoreTablesTest {

    /** Record stores in memory, as MicroEmulator's "--rms memory" gives the running game. */
    @BeforeClass
    public static void memoryRecordStores() {
        // Every method called on the proxy returns this one manager, whatever it is, so
        // RecordStore's static calls work on memory stores.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return stores;
                    }
                }));
    }

    /** Each case starts on a phone with no scores saved. */
    @Before
    public void noScoresSaved() throws Exception {
        // listRecordStores gives null when no store exists, so the loop checks for null first.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // Every slot of LevelData.records is reset to "-1", so no score from an earlier case stays
        // in memory.
        Arrays.fill(LevelData.records, "-1");
    }

    /** Submits a score the way the result screen does. */
    private static void submit(TopList scores, RankingStore names, String name, int hero, int score) {
        NameInput.name = name;
        NameInput.hero = hero;
        // newRankingEntry builds the name row from the static name and hero set just before, and
        // its third field is then replaced by the score as text.
        String[] texts = NameInput.newRankingEntry();
        // Passing hero and 5 - hero makes each score row end in a pair that shows its hero: hero 1
        // ends in "1,4".
        scores.addScore(score, hero, 5 - hero);
        texts[2] = Integer.toString(score);
        names.updateTopNames(texts);
    }

    @Test
    public void scoresComeBackHighestFirstWithNamesAfterReopening() {
        TopList scores = new TopList();
        RankingStore names = new RankingStore();
        scores.load();
        names.readRankingFromRMS();
        submit(scores, names, "Ann", 0, 500);
        submit(scores, names, "Bo", 1, 900);
        submit(scores, names, "Cy", 2, 700);

        // The in-memory records are overwritten before the tables are reopened, so the rows
        // checked below hold only if load brings the saved ones back.
        Arrays.fill(LevelData.records, "x");
        scores = new TopList();
        names = new RankingStore();
        assertTrue(scores.load());
        assertTrue(names.readRankingFromRMS());
        Vector rows = scores.getEntries();
        Vector players = names.getTopPlayers();
        // The last seven characters of a score row are score, hero and 5 - hero, so 900 with hero
        // 1 gives "900,1,4"; rows come highest first, each beside its own name.
        String[] expected = {"900,1,4 Bo", "700,2,3 Cy", "500,0,5 Ann"};
        for (int i = 0; i < 3; i++) {
            String row = ((PlayerStats) rows.elementAt(i)).toSaveString();
            String[] entry = ItemEntry.parse(((ItemEntry) players.elementAt(i)).toSaveString());
            assertEquals(expected[i], row.substring(row.length() - 7) + " " + entry[0]);
        }

        // Nine more scores, 1 to 9, make twelve in all; reopened, both tables hold 10, headed by
        // 900 and ending at 3, so 1 and 2 are dropped.
        for (int i = 1; i <= 9; i++) {
            submit(scores, names, "P" + i, 3, i);
        }
        scores = new TopList();
        names = new RankingStore();
        scores.load();
        names.readRankingFromRMS();
        assertEquals(10, scores.getEntries().size());
        assertEquals(10, names.getTopPlayers().size());
        assertEquals(900, ((ItemEntry) names.getTopPlayers().elementAt(0)).getScore());
        assertEquals(3, ((PlayerStats) scores.getEntries().elementAt(9)).getScore());
    }

    /** Rankings pair the two tables row by row, so equal scores must keep each name on its own row. */
    @Test
    public void tiedScoresKeepEachNameWithItsRow() throws Exception {
        TopList scores = new TopList();
        RankingStore names = new RankingStore();
        // Sorted, these are 120, 110, 110, 100, 80, 50, 40, four 20s, then 10; the ten kept rows
        // cut through the 20s, so names swapped between tied rows would show.
        int[] played = {50, 20, 110, 110, 20, 120, 20, 10, 100, 80, 40, 20};
        for (int i = 0; i < played.length; i++) {
            submit(scores, names, "P" + i, i % 6, played[i]);
        }
        scores.load();
        names.readRankingFromRMS();
        for (int i = 0; i < 10; i++) {
            String[] entry = ItemEntry.parse(((ItemEntry) names.getTopPlayers().elementAt(i)).toSaveString());
            String row = ((PlayerStats) scores.getEntries().elementAt(i)).toSaveString();
            // Each name Pi carries hero i % 6, so P10's row must end in ",4,1".
            int hero = Integer.parseInt(entry[0].substring(1)) % 6;
            assertTrue(row + " " + entry[0], row.endsWith("," + hero + "," + (5 - hero)));
        }
    }

    @Test
    public void savedFormatsRoundTrip() {
        int[] stats = {2024, 12, 31, 23, 59, 1500, 3, 4};
        // Eight integers go through PlayerStats.toSaveString and back through
        // LevelData.parseRecord unchanged.
        assertArrayEquals(stats, LevelData.parseRecord(new PlayerStats(stats).toSaveString()));

        // The entries cover all-empty fields, a field holding ':' and ',' and an empty middle
        // field; each must parse back to the same three strings, and getScore reads the third
        // field, 120.
        String[][] entries = {{"", "", ""}, {"a:1,b", "5", "120"}, {"Bo", "", "0"}};
        for (int i = 0; i < entries.length; i++) {
            ItemEntry entry = new ItemEntry(entries[i]);
            assertArrayEquals(entries[i], ItemEntry.parse(entry.toSaveString()));
        }
        assertEquals(120, new ItemEntry(entries[1]).getScore());
    }

    @Test
    public void rankOrderPutsHighestFirstAndKeepsTies() {
        // Five values come back highest first, with both 9s and both 5s kept.
        assertArrayEquals(new int[] {9, 9, 5, 5, 1}, LevelData.rankOrder(new int[] {5, 9, 1, 9, 5}, 2));
    }
}
