import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept across runs; settings[0] is the story step.
 */
final class Config {
    static byte[] settings = new byte[1];
    static String recordName = "saveStory";

    /** Writes settings into the single record of its store. */
    static void apply() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(settings, 0, settings.length);
            } else {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
