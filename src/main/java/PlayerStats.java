import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerStats {
    private int score;
    private int[] date;
    private int leftHero;
    private int rightHero;

    /**
     * data needs at least 8 ints: the five date values (year, month, day, hour, minute), then the
     * score and the two heroes.
     */
    public PlayerStats(int[] data) {
        if (data != null) {
            this.date = new int[5];
            this.date[0] = data[0];
            this.date[1] = data[1];
            this.date[2] = data[2];
            this.date[3] = data[3];
            this.date[4] = data[4];
            this.score = data[5];
            this.leftHero = data[6];
            this.rightHero = data[7];
        }

        // With null data, date stays null and there is nothing to log.
        for (byte i = 0; this.date != null && i < this.date.length; i = (byte) (i + 1)) {
            System.out.println("添加过来时间 getUserList[" + i + "] = " + this.date[i]);
        }
    }

    /**
     * Draws the score, then date values 1 to 4 left to right; each number's returned end x places
     * the separator image and the next number.
     */
    public final void drawRow(Graphics g, Image image, int x, int y) {
        int column = x + 85;
        GameCanvas.drawDigits(GameCanvas.smallDigits, this.score, 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
        if (this.date != null) {
            column = 160;
            int end = GameCanvas.drawDigits(GameCanvas.smallDigits, this.date[1], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            GameCanvas.drawRegion(GameCanvas.dateSeparators, 0, 0, 6, 6, 0, end, y + 2, 0);
            column = end + 6;
            int next = GameCanvas.drawDigits(GameCanvas.smallDigits, this.date[2], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            column = next + 6;
            end = GameCanvas.drawDigits(GameCanvas.smallDigits, this.date[3], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            GameCanvas.drawRegion(GameCanvas.dateSeparators, 6, 0, 2, 6, 0, end + 2, y + 2, 0);
            column = end + 6;
            GameCanvas.drawPaddedNumber(GameCanvas.smallDigits, this.date[4], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
        }
    }

    /**
     * Writes the five date values, then the score and the two heroes, comma-separated; there is no
     * trailing comma after the last hero.
     */
    public final String toSaveString() {
        if (this.date != null) {
            String result = "";

            for (byte i = 0; i < this.date.length; i = (byte) (i + 1)) {
                result = result + this.date[i] + ",";
            }

            result = result + this.score + "," + this.leftHero + "," + this.rightHero + "";
            return result;
        } else {
            return null;
        }
    }

    public final int getScore() {
        return this.score;
    }
}
