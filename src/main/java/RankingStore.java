/*
 * Keeps up to ten ranking entries in a MIDP record store named by recordName, stored as ten UTF
 * strings in one record, with "-1" marking an empty slot. readRankingFromRMS loads the strings
 * into topNames and rebuilds topPlayers from the filled ones. updateTopNames adds a new entry,
 * then rankEntries orders the list by score and writes topNames back to the store. topNames and
 * topPlayers are shared state that these methods keep in step, and every save writes all ten
 * strings, so reading depends on that fixed count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RankingStore {
   /**
    * Entries in rank order after rankEntries; readRankingFromRMS replaces this Vector and
    * getTopPlayers hands it out.
    */
   private Vector topPlayers = new Vector();
   /**
    * One save string per rank; a "-1" slot is skipped when entries are rebuilt and is still
    * written on save.
    */
   private String[] topNames = new String[]{"-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1"};
   private String recordName = "saveNamepaihang";

   public final boolean readRankingFromRMS() {
      // Starts from an empty list so that a failed or empty read leaves no earlier entries behind.
      this.topPlayers = new Vector();
      if (this.readRecordStore()) {
         for(byte i = 0; i < this.topNames.length; ++i) {
            if (!"-1".equals(this.topNames[i])) {
               String[] fields = ItemEntry.parse(this.topNames[i]);
               this.topPlayers.addElement(new ItemEntry(fields));
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies the current entries into topNames by position, then adds an entry built from fields,
    * ranks and saves; with null fields nothing is added, ranked or saved.
    */
   public final void updateTopNames(String[] fields) {
      if (this.topPlayers != null) {
         for(byte i = 0; i < this.topPlayers.size(); ++i) {
            ItemEntry entry = (ItemEntry)this.topPlayers.elementAt(0);
            this.topNames[0] = entry.toSaveString();
            System.out.println("获取第0个[0] = " + entry.toSaveString());
         }
      }

      if (fields != null) {
         // The new entry gets its own array copy of fields rather than the caller's array.
         String[] copy = new String[fields.length];

         for(byte i = 0; i < fields.length; ++i) {
            copy[i] = fields[i];
         }

         ItemEntry entry = new ItemEntry(copy);
         this.topPlayers.addElement(entry);

         // After adding an entry the list can reach eleven; rankEntries ranks it with the
         // others and keeps the best ten in topNames and topPlayers.
         for(byte i = 0; i < this.topPlayers.size() && i < this.topNames.length; ++i) {
            ItemEntry entry1 = (ItemEntry)this.topPlayers.elementAt(i);
            this.topNames[i] = entry1.toSaveString();
            System.out.println("写入排序之前的名称[" + i + "] = " + entry1.toSaveString());
         }

         this.rankEntries();
      }

   }

   private void rankEntries() {
      if (this.topPlayers != null) {
         // The sort moves only these ints, so the sorted scores are matched back to entries by
         // value further down.
         int[] scores = new int[this.topPlayers.size()];

         for(byte i = 0; i < this.topPlayers.size(); ++i) {
            scores[i] = ((ItemEntry)this.topPlayers.elementAt(i)).getScore();
         }

         // insertion sort, highest score first
         for(int i = 1; i < scores.length; ++i) {
            // Only a score larger than its left neighbour needs shifting; for scores 50, 80, 20,
            // at i=1 the 80 moves in front of the 50, giving 80, 50, 20.
            if (scores[i - 1] < scores[i]) {
               int score = scores[i];

               int j;
               for(j = i - 1; j >= 0 && score > scores[j]; --j) {
                  scores[j + 1] = scores[j];
               }

               scores[j + 1] = score;
            }
         }

         Vector sorted = new Vector();

         // For each sorted score, takes the entries with that score and removes them from
         // topPlayers, so that a later pass does not pick them again.
         for(byte i = 0; i < scores.length; ++i) {
            for(byte j = 0; j < this.topPlayers.size(); ++j) {
               ItemEntry entry = (ItemEntry)this.topPlayers.elementAt(j);
               if (entry.getScore() == scores[i]) {
                  sorted.addElement(entry);
                  System.out.println("TopNamelist  top " + entry.toSaveString());
                  this.topPlayers.removeElementAt(j);
               }
            }
         }

         for(byte i = 0; i < sorted.size(); ++i) {
            ItemEntry entry = (ItemEntry)sorted.elementAt(i);
            if (entry.toSaveString() != null && i < this.topNames.length) {
               this.topNames[i] = entry.toSaveString();
            }
         }
         // The best ten stay, as in TopList, so the names keep pairing with its rows.
         if (sorted.size() > 10) {
            sorted.removeElementAt(10);
         }
         this.topPlayers = sorted;
      }

      // Runs even when topPlayers is null, in which case topNames is saved as it stands.
      this.saveRecordStore();
   }

   private boolean readRecordStore() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.recordName, true);
         // An empty store means no ranking has been saved yet; returning false makes
         // readRankingFromRMS leave the list empty.
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            System.out.println(" ----------没有玩家信息------------------");
            return false;
         } else {
            // Only the first record in the enumeration is read; saveRecordStore keeps the store to
            // that single record.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId())));

            for(byte i = 0; i < this.topNames.length; ++i) {
               this.topNames[i] = input.readUTF();
            }

            for(byte i = 0; i < this.topNames.length; ++i) {
               System.out.println(" 读取玩家信息 TopnameArray[" + i + "]=  " + this.topNames[i]);
            }

            input.close();
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         // Any failure, such as a record too short for ten strings, is reported as no ranking.
         e.printStackTrace();
         System.out.println(" ------------------*读取玩家信息报错*******----------");
         return false;
      }
   }

   private void saveRecordStore() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         for(byte i = 0; i < this.topNames.length; ++i) {
            output.writeUTF(this.topNames[i]);
         }
      } catch (IOException e) {
    	  e.printStackTrace();
      }

      byte[] data = bytes.toByteArray();

      try {
         RecordStore store = RecordStore.openRecordStore(this.recordName, true);
         // The first save adds the record; later saves overwrite it in place, so the store keeps
         // one record.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
    	  e.printStackTrace();
      }

   }

   /**
    * Returns the live list, so callers see any later rebuild only if they fetch it again.
    */
   public final Vector getTopPlayers() {
      return this.topPlayers;
   }
}
