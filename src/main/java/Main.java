import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its loop.
 */
public class Main extends MIDlet {

    static Main m_midlet;
    static GameCanvas m_game;
    /** True while the MIDlet is active; GameCanvas.hideNotify pauses a fight only then. */
    boolean active;

    public Main() {
        // Kept static so other classes reach the Display through Main.m_midlet, as NameInput does.
        m_midlet = this;
    }

    static void println(String text) {
        System.out.println(text);
    }

    protected void startApp() {
        active = true;
        // startApp runs again after every pause; the canvas and its loop are made once, later
        // calls only show it again.
        if (m_game == null) {
            m_game = new GameCanvas();
            Display.getDisplay(this).setCurrent(m_game);
            m_game.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(m_game);
        }
    }

    protected void pauseApp() {
        active = false;
        GameCanvas.stopMusic();
    }

    public void destroyApp(boolean unconditional) {
        active = false;
        // Tells the loop to stop before notifyDestroyed ends the MIDlet.
        GameCanvas.stopped = true;
        GameCanvas.stopMusic();
        notifyDestroyed();
    }
}
