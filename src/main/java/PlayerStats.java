import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerStats {
    private int rank;
    private int[] values;
    private int wins;
    private int points;

    /**
     * data needs at least 8 ints: five values, then rank, wins and points.
     */
    public PlayerStats(int[] data) {
        if (data != null) {
            this.values = new int[5];
            this.values[0] = data[0];
            this.values[1] = data[1];
            this.values[2] = data[2];
            this.values[3] = data[3];
            this.values[4] = data[4];
            this.rank = data[5];
            this.wins = data[6];
            this.points = data[7];
        }

        // With null data, values stays null and there is nothing to log.
        for (byte i = 0; this.values != null && i < this.values.length; i = (byte) (i + 1)) {
            System.out.println("添加过来时间 getUserList[" + i + "] = " + this.values[i]);
        }
    }

    /**
     * Draws rank, then values 1 to 4 left to right; each number's returned end x places the
     * separator image and the next number.
     */
    public final void drawRow(Graphics g, Image image, int x, int y) {
        int column = x + 85;
        GameCanvas.drawDigits(GameCanvas.smallDigits, this.rank, 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
        if (this.values != null) {
            column = 160;
            int end = GameCanvas.drawDigits(GameCanvas.smallDigits, this.values[1], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            GameCanvas.drawRegion(GameCanvas.dateSeparators, 0, 0, 6, 6, 0, end, y + 2, 0);
            column = end + 6;
            int next = GameCanvas.drawDigits(GameCanvas.smallDigits, this.values[2], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            column = next + 6;
            end = GameCanvas.drawDigits(GameCanvas.smallDigits, this.values[3], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
            GameCanvas.drawRegion(GameCanvas.dateSeparators, 6, 0, 2, 6, 0, end + 2, y + 2, 0);
            column = end + 6;
            GameCanvas.drawPaddedNumber(GameCanvas.smallDigits, this.values[4], 0, GameCanvas.smallDigits.getHeight(), column, y, 1, 0, g);
        }
    }

    /**
     * Writes the five values, then rank, wins and points, comma-separated; there is no trailing
     * comma after points.
     */
    public final String toSaveString() {
        if (this.values != null) {
            String result = "";

            for (byte i = 0; i < this.values.length; i = (byte) (i + 1)) {
                result = result + this.values[i] + ",";
            }

            result = result + this.rank + "," + this.wins + "," + this.points + "";
            return result;
        } else {
            return null;
        }
    }

    public final int getRank() {
        return this.rank;
    }
}
