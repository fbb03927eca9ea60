import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The player's name for the ranking challenge. ask(back) shows a TextBox; OK keeps the name, sets
 * done and shows back again. hero is set by the hero select.
 */
final class NameInput implements CommandListener {
    /** True once the player has confirmed a name since the last ask. */
    static volatile boolean done;
    /**
     * The TextBox starts with this, so a second ask offers the last name entered.
     */
    static String name = "";
    /** The chosen hero, 0-5. */
    static int hero;
    private TextBox box;
    private Displayable back;

    void ask(Displayable back) {
        this.back = back;
        // Cleared before the box shows, so a caller waiting on done waits for this answer.
        done = false;
        // At most 8 characters.
        box = new TextBox("Name", name, 8, TextField.ANY);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.setCommandListener(this);
        Display.getDisplay(Main.m_midlet).setCurrent(box);
    }

    /**
     * OK is the only command added, so any command here confirms the name.
     */
    public void commandAction(Command command, Displayable displayable) {
        name = box.getString();
        done = true;
        // Goes back to the screen given to ask.
        Display.getDisplay(Main.m_midlet).setCurrent(back);
    }

    /** A fresh {name, hero, ""}; the result screen puts the score into the last slot. */
    static String[] newRankingEntry() {
        // The hero is kept as decimal text so ItemEntry can store it like the other fields.
        return new String[]{name, Integer.toString(hero), ""};
    }
}
