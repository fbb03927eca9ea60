import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image loading helper and outlined text drawing helper of the game canvas.
public final class GameCanvas
  extends Canvas
  implements Runnable
{

    private NameInput engine;

    static Sprite[] sprites;

    private static int cameraY;

    private static boolean paused3;

    static Graphics graphics;

    /**
     * Returns null when the resource is missing or cannot be decoded, so callers must check for
     * null before drawing the result.
     */
    public static Image loadImage(String s1)
    {
        Image image = null;
        try
        {
            image = Image.createImage(s1);
        }
        catch(Exception e1)
        {
            System.out.println("\u56FE\u7247\u52A0\u8F7D\u62A5\u9519\uFF1A\uFF1A\uFF1A" + s1 );
            logError("CGame createImage=" + s1, e1);
        }
        return image;
    }

    // Draws the text in black at the eight neighbouring offsets, then in yellow on top.
    public static void drawOutlinedText(String text, int x, int y, int extra1, int extra2, int extra3) {
        graphics.setColor(0);
        // Proportional face, plain style, small size; the font is set before the outline pass so
        // the outline and the top text share the same metrics.
        graphics.setFont(Font.getFont(64, 0, 8));
        // Anchor 17 is HCENTER | TOP, so x is the centre of the text and y is its top edge.
        graphics.drawString(text, x + 1, y, 17);
        graphics.drawString(text, x - 1, y, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.drawString(text, x, y - 1, 17);
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x + 1, y - 1, 17);
        graphics.drawString(text, x - 1, y + 1, 17);
        // 16580352 is 0xFCFF00. It is drawn last so it sits over the black outline.
        graphics.setColor(16580352);
        graphics.drawString(text, x, y, 17);
    }

}
