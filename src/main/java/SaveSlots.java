/**
 * Reads back what Config.apply() kept.
 */
final class SaveSlots {
    /** The settings in use, so the values loaded into it are the ones Config.apply() saves. */
    static byte[] current = Config.settings;

    /** The saved settings, or zeros when nothing was saved. */
    static byte[] load() {
        byte[] data = LevelData.loadRecord(Config.recordName);
        // A fresh one-byte array, the size of Config.settings, holding story step 0.
        return data == null ? new byte[1] : data;
    }
}
