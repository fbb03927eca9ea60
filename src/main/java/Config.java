/**
 * Settings kept across runs; settings[0] is the story step.
 */
final class Config {
    /**
     * One byte, so the story step is all that survives between runs.
     */
    static byte[] settings = new byte[1];
    static String recordName = "saveStory";

    /** Writes settings into the single record of its store. */
    static void apply() {
        // Replaces the store's one record, or adds it on the first save.
        LevelData.saveRecord(recordName, settings);
    }
}
