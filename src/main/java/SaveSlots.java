import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads back what Config.apply() kept.
 */
final class SaveSlots {
    /** The settings in use, so the values loaded into it are the ones Config.apply() saves. */
    static byte[] current = Config.settings;

    /** The saved settings, or zeros when nothing was saved. */
    static byte[] load() {
        try {
            RecordStore store = RecordStore.openRecordStore(Config.recordName, true);
            byte[] data = store.getNumRecords() == 0 ? new byte[1] : store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return new byte[1];
        }
    }
}
