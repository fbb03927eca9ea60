/**
 * Asks the platform, through the MIDlet, to open a fixed web address on its own thread and
 * discards any exception.
 */
final class UrlOpenerThread extends Thread {
	UrlOpenerThread(final GameCanvas canvas) {
		super();
	}

	@Override
	public final void run() {
		try {
			Main.m_midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
		} catch (Exception ex) {
        }
    }
}
