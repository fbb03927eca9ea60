/*
 * Keeps the high-score list as a Vector of PlayerStats that mirrors LevelData.records. load
 * rebuilds it from the saved records, skipping any record equal to "-1". addScore writes the
 * current entries and a new time-stamped entry into records. rankEntries then reorders them by
 * LevelData.rankOrder, removes the entry at position 10 if present and saves through LevelData.
 */
import java.util.Calendar;
import java.util.Vector;

public final class TopList {

	private Vector entries;

	public TopList() {
		this.entries = new Vector();
	}
	
	public final boolean load() {
		// The list is emptied first, so a failed load leaves no entries.
		this.entries = new Vector();
		if (LevelData.load()) {
			for (byte i = 0; i < LevelData.records.length; ++i) {
				if (!"-1".equals(LevelData.records[i])) {
					entries.addElement(new PlayerStats( LevelData.parseRecord( LevelData.records[ i ] ) ) );
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The entries are reordered by the ranking from LevelData.rankOrder. At most the first 10 are
	 * written back into records before saving, and they stay the entries for the next score.
	 */
	private void rankEntries() {
		if (this.entries != null) {
			final int[] scores = new int[this.entries.size()];
			for (byte i = 0; i < this.entries.size(); ++i) {
				scores[i] = ((PlayerStats) this.entries.elementAt(i)).getScore();
			}
			// Entries are moved into sorted in the order of the values rankOrder returns, each
			// value matched against entry scores.
			final int[] orders = LevelData.rankOrder( scores, 2 );
			final Vector sorted = new Vector();
			for (byte i = 0; i < orders.length; ++i) {
				for (byte j = 0; j < this.entries.size(); ++j) {
					final PlayerStats entry = (PlayerStats) this.entries.elementAt( j );
					if (entry.getScore() == orders[i]) {
						sorted.addElement( entry );
						System.out.println("toplist  top "+entry.toSaveString());
						this.entries.removeElementAt( j );
					}
				}
			}
			for (byte i = 0; i < sorted.size(); ++i) {
				final PlayerStats entry = (PlayerStats) sorted.elementAt( i );
				// Only entries with a non-null save string and a rank below ten are copied into
				// records.
				if (entry.toSaveString() != null && i < 10) {
					LevelData.records[i] = entry.toSaveString();
				}
			}
			if (sorted.size() > 10) {
				sorted.removeElementAt(10);
			}
			this.entries = sorted;
		}
		// Saving happens even when entries is null.
		LevelData.save();
	}

	/**
	 * A score of zero or less is not recorded.
	 */
	public final void addScore(int score, int leftHero, int rightHero) {
		if (score <= 0) {
			return;
		}

		// Refreshes records from the current entries before the new score is added.
		for (byte b = 0; b < this.entries.size(); ++b) {
			final PlayerStats entry = (PlayerStats) this.entries.elementAt( b );
			LevelData.records[b] = entry.toSaveString();
			
			System.out.println("添加前 TDRESTOPLIST["+b+"] = "+entry.toSaveString());
		}
		final Calendar calendar = Calendar.getInstance();

		// 生成当前时间戳
		int year		= calendar.get( Calendar.YEAR );
		// Calendar.MONTH counts from 0, so one is added to give 1 to 12.
		int month		= calendar.get( Calendar.MONTH ) + 1;
		int day		= calendar.get( Calendar.DAY_OF_MONTH );

		int hour		= calendar.get( Calendar.HOUR_OF_DAY );
		int minute		= calendar.get( Calendar.MINUTE );
		
		// PlayerStats is built from this order: date and time, then the score and the two hero
		// values.
		int[] data = new int[]
		{
			year,	month, day, hour, minute,  // stats_date
			score,
			leftHero,
			rightHero
		};

		// 添加一条新记录
		entries.addElement( new PlayerStats( data ) );
		for (byte b2 = 0; b2 < this.entries.size(); ++b2) {
			final PlayerStats entry = (PlayerStats) this.entries.elementAt(b2);
			LevelData.records[b2] = entry.toSaveString();
			System.out.println("写入排序之前的名称["+b2+"] = "+entry.toSaveString());
		}
		// The new entry is then ranked with the rest and saved.
		rankEntries();
	}

	public final Vector getEntries() {
		// Returns the list itself; load and rankEntries replace the field, so a reference kept
		// from before then no longer reflects the list.
		return this.entries;
	}
}
