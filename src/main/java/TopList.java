import java.util.Calendar;
import java.util.Vector;

public final class TopList {

	private Vector entries;

	public TopList() {
		this.entries = new Vector();
	}
	
	/**
	 * A record of "-1" marks an empty slot and is skipped.
	 */
	public final boolean load() {
		this.entries = new Vector();
		if (LevelData.load()) {
			for (byte i = 0; i < LevelData.records.length; ++i) {
				if (!"-1".equals(LevelData.records[i])) {
					final int[] toplist_cache_array = LevelData.parseRecord( LevelData.records[ i ] );
					entries.addElement(new PlayerStats( toplist_cache_array ) );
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
			final int[] ranks = new int[this.entries.size()];
			for (byte i = 0; i < this.entries.size(); ++i) {
				ranks[i] = ((PlayerStats) this.entries.elementAt(i)).getRank();
			}
			final int[] orders = LevelData.rankOrder( ranks, 2 );
			final Vector sorted = new Vector();
			for (byte i = 0; i < orders.length; ++i) {
				for (byte j = 0; j < this.entries.size(); ++j) {
					final PlayerStats nal_ps = (PlayerStats) this.entries.elementAt( j );
					if (nal_ps.getRank() == orders[i]) {
						sorted.addElement( nal_ps );
						System.out.println("toplist  top "+nal_ps.toSaveString());
						this.entries.removeElementAt( j );
					}
				}
			}
			for (byte i = 0; i < sorted.size(); ++i) {
				final PlayerStats nal_ps2 = (PlayerStats) sorted.elementAt( i );
				if (nal_ps2.toSaveString() != null && i < 10) {
					LevelData.records[i] = nal_ps2.toSaveString();
				}
			}
			if (sorted.size() > 10) {
				sorted.removeElementAt(10);
			}
			this.entries = sorted;
		}
		LevelData.save();
	}

	/**
	 * A rank of zero or less is not recorded.
	 */
	public final void addScore(int stats_rank, int stats_5, int stats_6) {
		if (stats_rank <= 0) {
			return;
		}

		// Existing entries are written back into records before the new one is added, so the slots
		// match entries by index.
		for (byte b = 0; b < this.entries.size(); ++b) {
			final PlayerStats nal_ps = (PlayerStats) this.entries.elementAt( b );
			LevelData.records[b] = nal_ps.toSaveString();
			
			System.out.println("添加前 TDRESTOPLIST["+b+"] = "+nal_ps.toSaveString());
		}
		final Calendar nal_calendar = Calendar.getInstance();

		// 生成当前时间戳
		int stats_year		= nal_calendar.get( Calendar.YEAR );
		// Calendar.MONTH counts from 0, so 1 is added to store January as 1.
		int stats_month		= nal_calendar.get( Calendar.MONTH ) + 1;
		int stats_day		= nal_calendar.get( Calendar.DAY_OF_MONTH );

		int stats_hour		= nal_calendar.get( Calendar.HOUR_OF_DAY );
		int stats_minute		= nal_calendar.get( Calendar.MINUTE );
		
		int[] stats_global = new int[]
		{
			stats_year,	stats_month, stats_day, stats_hour, stats_minute,  // stats_date
			stats_rank,
			stats_5,
			stats_6
		};

		// 添加一条新记录
		entries.addElement( new PlayerStats( stats_global ) );
		for (byte b2 = 0; b2 < this.entries.size(); ++b2) {
			final PlayerStats nal_ps = (PlayerStats) this.entries.elementAt(b2);
			LevelData.records[b2] = nal_ps.toSaveString();
			System.out.println("写入排序之前的名称["+b2+"] = "+nal_ps.toSaveString());
		}
		// Ranking also saves, so a new score is persisted at once.
		rankEntries();
	}

	public final Vector getEntries() {
		return this.entries;
	}
}
