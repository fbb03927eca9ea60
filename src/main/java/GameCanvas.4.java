import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int cellRows;
	
	static int curTrainingStep;

	    static int scrollX;

	    /**
	     * Every kind from 0 to 5 sets flipped to true, so only kinds outside 0 to 5 keep their
	     * previous facing. Action is set before advanceSprite, so the step uses action 39.
	     */
	    static void resetFirstSprite() {
	        Sprite.secondActor.action = 39;
	        switch (Sprite.secondActor.kind) {
	            case 0:
	                Sprite.secondActor.flipped = true;
	                break;
	            case 1:
	                Sprite.secondActor.flipped = true;
	                break;
	            case 2:
	                Sprite.secondActor.flipped = true;
	                break;
	            case 3:
	                Sprite.secondActor.flipped = true;
	                break;
	            case 4:
	                Sprite.secondActor.flipped = true;
	                break;
	            case 5:
	                Sprite.secondActor.flipped = true;
	                break;
	        }
	        Sprite.advanceSprite(Sprite.secondActor);
	}

    public static int touchFrameMap;

    static int frameCount2;

    static short[] delays;

    static short[][] levelCells;
    static Graphics graphics;
    private static Image helpTrainingBack;
    static int cellX;
    /** Bit flags managed by reset, setFlag, hasFlag and clearFlag. */
    private static int cellY;
    private static boolean paused3;
   
    private Image cloudImage;

    private static int currentLevel;
    static int currentLevel2;
    
    private Image backBuffer;

    private static byte[][] byteTables;

    private static Sprite cursorActor;
    static int frameCount;
    
    public static String[] recordNames;
    static Sprite[] sprites;

    private static short[][] heightMap;

	    static boolean altMode = false;

	
	static void placeFirstSprite() {
		Sprite.mainActor.action = 73;
        // Entries 0, 1 and 4 of row 0 give the first actor's x, y and the value passed to
        // placeActor. Steps below 2 or above 9 keep the default table.
        short s = Sprite.coords[0][0];
        short s1 = Sprite.coords[0][1];
        short s2 = Sprite.coords[0][4];
        if (curTrainingStep == 2) {
            s = Sprite.coordsC[0][0];
            s1 = Sprite.coordsC[0][1];
            s2 = Sprite.coordsC[0][4];
        } else if (curTrainingStep == 3) {
            s = Sprite.coordsE[0][0];
            s1 = Sprite.coordsE[0][1];
            s2 = Sprite.coordsE[0][4];
        } else if (curTrainingStep == 4) {
            s = Sprite.coordsF[0][0];
            s1 = Sprite.coordsF[0][1];
            s2 = Sprite.coordsF[0][4];
        } else if (curTrainingStep == 5) {
            s = Sprite.coordsH[0][0];
            s1 = Sprite.coordsH[0][1];
            s2 = Sprite.coordsH[0][4];
        } else if (curTrainingStep == 6) {
            s = Sprite.coordsJ[0][0];
            s1 = Sprite.coordsJ[0][1];
            s2 = Sprite.coordsJ[0][4];
        } else if (curTrainingStep == 7) {
            s = Sprite.coordsK[0][0];
            s1 = Sprite.coordsK[0][1];
            s2 = Sprite.coordsK[0][4];
        } else if (curTrainingStep == 8) {
            s = Sprite.coordsM[0][0];
            s1 = Sprite.coordsM[0][1];
            s2 = Sprite.coordsM[0][4];
        } else if (curTrainingStep == 9) {
            s = Sprite.coordsN[0][0];
            s1 = Sprite.coordsN[0][1];
            s2 = Sprite.coordsN[0][4];
        }
		// The shift binds looser than the addition, so this is (scrollX + s) << 8: the scrolled
		// position in 8.8 fixed point. For example, scrollX 10 and s 20 give 30 << 8 = 7680.
		Sprite.mainActor.posX = scrollX + s << 8;
		Sprite.mainActor.posY = s1 << 8;
        // Kind 0 faces the opposite way from kinds 1 to 5. Any other kind leaves flipped as it
        // was.
        switch (Sprite.mainActor.kind) {
            case 0:
                Sprite.mainActor.flipped = true;
                break;
            case 1:
                Sprite.mainActor.flipped = false;
                break;
            case 2:
                Sprite.mainActor.flipped = false;
                break;
            case 3:
                Sprite.mainActor.flipped = false;
                break;
            case 4:
                Sprite.mainActor.flipped = false;
                break;
            case 5:
                Sprite.mainActor.flipped = false;
                break;
        }
		Sprite.placeActor(Sprite.mainActor, s2);
	}

	static void placeSecondSprite() {
		Sprite.secondActor.action = 73;
        // The second actor reads entries 6, 7 and 10 of the same row, the same layout as entries
        // 0, 1 and 4 for the first actor.
        short s = Sprite.coords[0][6];
        short s1 = Sprite.coords[0][7];
        short s2 = Sprite.coords[0][10];
        if (curTrainingStep == 2) {
            s = Sprite.coordsC[0][6];
            s1 = Sprite.coordsC[0][7];
            s2 = Sprite.coordsC[0][10];
        } else if (curTrainingStep == 3) {
            s = Sprite.coordsE[0][6];
            s1 = Sprite.coordsE[0][7];
            s2 = Sprite.coordsE[0][10];
        } else if (curTrainingStep == 4) {
            s = Sprite.coordsF[0][6];
            s1 = Sprite.coordsF[0][7];
            s2 = Sprite.coordsF[0][10];
        } else if (curTrainingStep == 5) {
            s = Sprite.coordsH[0][6];
            s1 = Sprite.coordsH[0][7];
            s2 = Sprite.coordsH[0][10];
        } else if (curTrainingStep == 6) {
            s = Sprite.coordsJ[0][6];
            s1 = Sprite.coordsJ[0][7];
            s2 = Sprite.coordsJ[0][10];
        } else if (curTrainingStep == 7) {
            s = Sprite.coordsK[0][6];
            s1 = Sprite.coordsK[0][7];
            s2 = Sprite.coordsK[0][10];
        } else if (curTrainingStep == 8) {
            s = Sprite.coordsM[0][6];
            s1 = Sprite.coordsM[0][7];
            s2 = Sprite.coordsM[0][10];
        } else if (curTrainingStep == 9) {
            s = Sprite.coordsN[0][6];
            s1 = Sprite.coordsN[0][7];
            s2 = Sprite.coordsN[0][10];
        }
		Sprite.secondActor.posX = scrollX + s << 8;
		Sprite.secondActor.posY = s1 << 8;
        // This is the mirror of placeFirstSprite: kind 0 is unflipped and kinds 1 to 5 are
        // flipped, so the two actors face each other.
        switch (Sprite.secondActor.kind) {
            case 0:
                Sprite.secondActor.flipped = false;
                break;
            case 1:
                Sprite.secondActor.flipped = true;
                break;
            case 2:
                Sprite.secondActor.flipped = true;
                break;
            case 3:
                Sprite.secondActor.flipped = true;
                break;
            case 4:
                Sprite.secondActor.flipped = true;
                break;
            case 5:
                Sprite.secondActor.flipped = true;
                break;
        }
		Sprite.placeActor(Sprite.secondActor, s2);
	}

	/**
	 * This sets up the same actors as placeFirstSprite and placeSecondSprite, but with action 75
	 * and the second set of tables.
	 */
	static void placeThirdSprite() {
		Sprite.mainActor.action = 75;
        short s = Sprite.coordsB[0][0];
        short s1 = Sprite.coordsB[0][1];
        short s2 = Sprite.coordsB[0][4];
        if (curTrainingStep == 2) {
            s = Sprite.coordsD[0][0];
            s1 = Sprite.coordsD[0][1];
            s2 = Sprite.coordsD[0][4];
        } else if (curTrainingStep == 3) {
            // Steps 3, 6, 8 and 9 index a null array here, so this method always throws
            // NullPointerException for those steps; only steps 2, 4, 5 and 7 and the default read
            // real coordinates.
            s = ((short[]) (null))[0];
            s1 = ((short[]) (null))[1];
            s2 = ((short[]) (null))[4];
        } else if (curTrainingStep == 4) {
            s = Sprite.coordsG[0][0];
            s1 = Sprite.coordsG[0][1];
            s2 = Sprite.coordsG[0][4];
        } else if (curTrainingStep == 5) {
            s = Sprite.coordsI[0][0];
            s1 = Sprite.coordsI[0][1];
            s2 = Sprite.coordsI[0][4];
        } else if (curTrainingStep == 6) {
            s = ((short[]) (null))[0];
            s1 = ((short[]) (null))[1];
            s2 = ((short[]) (null))[4];
        } else if (curTrainingStep == 7) {
            s = Sprite.coordsL[0][0];
            s1 = Sprite.coordsL[0][1];
            s2 = Sprite.coordsL[0][4];
        } else if (curTrainingStep == 8) {
            s = ((short[]) (null))[0];
            s1 = ((short[]) (null))[1];
            s2 = ((short[]) (null))[4];
        } else if (curTrainingStep == 9) {
            s = ((short[]) (null))[0];
            s1 = ((short[]) (null))[1];
            s2 = ((short[]) (null))[4];
        }
		Sprite.mainActor.posX = scrollX + s << 8;
		Sprite.mainActor.posY = s1 << 8;
        switch (Sprite.mainActor.kind) {
            case 0:
                Sprite.mainActor.flipped = true;
                break;
            case 1:
                Sprite.mainActor.flipped = false;
                break;
            case 2:
                Sprite.mainActor.flipped = false;
                break;
            case 3:
                Sprite.mainActor.flipped = false;
                break;
            case 4:
                Sprite.mainActor.flipped = false;
                break;
            case 5:
                Sprite.mainActor.flipped = false;
                break;
        }
		Sprite.placeActor(Sprite.mainActor, s2);
	}

	static void placeFourthSprite() {
		Sprite.secondActor.action = 75;
        short s = Sprite.coordsB[0][6];
        short s1 = Sprite.coordsB[0][7];
        short s2 = Sprite.coordsB[0][10];
        if (curTrainingStep == 2) {
            s = Sprite.coordsD[0][6];
            s1 = Sprite.coordsD[0][7];
            s2 = Sprite.coordsD[0][10];
        } else if (curTrainingStep == 3) {
            // As in placeThirdSprite, steps 3, 6, 8 and 9 always throw NullPointerException on
            // this null array, so only the default and steps 2, 4, 5 and 7 place the sprite.
            s = ((short[]) (null))[6];
            s1 = ((short[]) (null))[7];
            s2 = ((short[]) (null))[10];
        } else if (curTrainingStep == 4) {
            s = Sprite.coordsG[0][6];
            s1 = Sprite.coordsG[0][7];
            s2 = Sprite.coordsG[0][10];
        } else if (curTrainingStep == 5) {
            s = Sprite.coordsI[0][6];
            s1 = Sprite.coordsI[0][7];
            s2 = Sprite.coordsI[0][10];
        } else if (curTrainingStep == 6) {
            s = ((short[]) (null))[6];
            s1 = ((short[]) (null))[7];
            s2 = ((short[]) (null))[10];
        } else if (curTrainingStep == 7) {
            s = Sprite.coordsL[0][6];
            s1 = Sprite.coordsL[0][7];
            s2 = Sprite.coordsL[0][10];
        } else if (curTrainingStep == 8) {
            s = ((short[]) (null))[6];
            s1 = ((short[]) (null))[7];
            s2 = ((short[]) (null))[10];
        } else if (curTrainingStep == 9) {
            s = ((short[]) (null))[6];
            s1 = ((short[]) (null))[7];
            s2 = ((short[]) (null))[10];
        }
		Sprite.secondActor.posX = scrollX + s << 8;
		Sprite.secondActor.posY = s1 << 8;
        switch (Sprite.secondActor.kind) {
            case 0:
                Sprite.secondActor.flipped = false;
                break;
            case 1:
                Sprite.secondActor.flipped = true;
                break;
            case 2:
                Sprite.secondActor.flipped = true;
                break;
            case 3:
                Sprite.secondActor.flipped = true;
                break;
            case 4:
                Sprite.secondActor.flipped = true;
                break;
            case 5:
                Sprite.secondActor.flipped = true;
                break;
        }
		Sprite.placeActor(Sprite.secondActor, s2);
	}

    /**
     * This replaces every flag with only the given bits. It does not add to the existing flags.
     */
    static void reset(int flag) {
        cellY = 0;
        setFlag(flag);
    }

    static void setFlag(int flag) {
        cellY |= flag;
    }

    /**
     * This is true if any bit of flag is set, not only when all of them are. For example, with
     * cellY 0b0100 and flag 0b0110, the result is true.
     */
    static boolean hasFlag(int flag) {
        if ((cellY & flag) != 0) {
			return true;
		}
		return false;
	}

    /**
     * This clears only the given bits and leaves the others unchanged.
     */
    static void clearFlag(int flag) {
        cellY &= ~flag;
	}

	/**
	 * Record 415 holds the row count as decimal text. A non-number throws NumberFormatException.
	 * cellRows must be set before the read, because the size of the read comes from it.
	 */
	static void loadLevel() {
		cellRows = Integer.parseInt(recordNames[415]);
		levelCells = LevelData.readCells(416, cellRows * Sprite.tileSize);
	}

	/**
	 * This draws nothing if the image fails to load. It draws the image at y 110 with anchor 0,
	 * which counts as top-left in MIDP, and loads the image again on every call.
	 */
	static void drawHelpTraining() {
        if ((helpTrainingBack = loadImage("/helpTrainingBack.img")) == null) {
			return;
		}
		graphics.drawImage(helpTrainingBack, 0, 110, 0);
	}


        /**
         * This advances the column counter once per call. altMode turns on once cellX reaches
         * cellRows and stays on, because nothing here turns it off.
         */
        private static void tick() {
        cellX++;
		    cursorActor.advance(17, true);
        if (cellX >= cellRows) {
            altMode = true;
        }
	}

}
