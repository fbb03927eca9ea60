import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private NameInput engine;

    private static Image helpTrainingBack;

    private Image backBuffer;
    private static String[] labels;

    static SpriteData[] sprites3;
    static int[] counters;

    static short[] coords;
    static Sprite[] sprites;
    static short[] delays;
    static int activeHead;
    static int stateValue;
    private static boolean paused2;
    static int[] levels;
    private static short[] altShortTable;
    private static int savedValue;

    static int gameMode;

    public static int sharedValue;

    private static boolean paused3;
    private byte cursorY;
    private static int chargeLevel;
    static Graphics graphics;
    private int offsetX;
    private int offsetY;
    private static boolean soundOn;
    static byte[][][] dialogData;
    private static byte[][][] icons;
    private Image bgImage2;
    private Image menuBackground;
    private static int keyRepeatCount;
    private Image buttonImage;
    private Image buttonImageB;
    private byte capHeight;
    private static Image boxImage;
    private Image explosionFrame;
    private Image titleImage;
    private Image coinImage;
    private int ammoFlash;
    private int gridStep;
    private Image bonusIcon;
    private Image[] animFrames;
    private Image dialogImage;
    private Image cgBgImage;
    private Image[] avatarImages;
    private Image auxImage;
    private boolean confirmSelected;
    private static int dialogTimer;
    private static byte dialogSpeaker;
    private static int[] frameDelays;
    private static int animIndex;
    private boolean paletteDirty;
    private byte lastAction;
    private byte scrollDirUp;
    private byte scrollDirDown;
    private Image dialogImage2;
    private Image musicOptionImage;
    private Image optionArrowImage;
    private Image headerImage;
    private static boolean inSelectMode;
    private static int currentTrack;
    private static Player musicPlayer;
    private static String[] musicNames;
    private static int backCount;

   private void paintIntro(Graphics g) {
    // Background
    for(byte col = 0; col < 320 / this.bonusIcon.getWidth() + 1; ++col) {
        g.drawImage(this.bonusIcon, 0 + col * this.bonusIcon.getWidth(), 0, 0);
    }

    // Border
    g.setColor(0);
    g.drawRect(0, 0, 320, 240);

    if (!this.confirmSelected) {
        g.drawImage(this.cgBgImage, 160, 120, 3);

        // Clip for text background
        g.setColor(0);
        // Clip and fill use the same rectangle, so only the 135x92 text area under the dialog
        // frame is blacked out. The two height terms cancel, so the top is always y=36.
        g.setClip(
            160 - (this.dialogImage.getWidth() >> 1) + 7, 
            30 + (this.dialogImage.getHeight() >> 1) - (this.dialogImage.getHeight() >> 1) + 6,
            135, 
            92
        );
        g.fillRect(
            160 - (this.dialogImage.getWidth() >> 1) + 7, 
            30 + (this.dialogImage.getHeight() >> 1) - (this.dialogImage.getHeight() >> 1) + 6,
            135, 
            92
        );

        int frameX = 160 - (this.animFrames[0].getWidth() >> 1) - 14;
        // The frame is centred vertically on the dialog image, which is drawn with its top at
        // y=30.
        int frameY = 30 + (this.dialogImage.getHeight() - this.animFrames[0].getHeight() >> 1);
        g.setClip(frameX, frameY, 184, 141);
        if (dialogSpeaker == 0) {
            drawRegion(this.animFrames[0], 0, 0, this.animFrames[0].getWidth(), this.animFrames[0].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 1) {
            drawRegion(this.animFrames[1], 0, 0, this.animFrames[1].getWidth(), this.animFrames[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 2) {
            // Speakers 2 to 4 take their width and height from animFrames[1], so those frames are
            // assumed to be the same size.
            drawRegion(this.animFrames[2], 0, 0, this.animFrames[1].getWidth(), this.animFrames[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 3) {
            drawRegion(this.animFrames[3], 0, 0, this.animFrames[1].getWidth(), this.animFrames[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 4) {
            drawRegion(this.animFrames[4], 0, 0, this.animFrames[1].getWidth(), this.animFrames[1].getHeight(), 0, frameX, frameY, 0);
        }

        // The full clip is restored before the dialog frame and arrows, which lie outside the
        // portrait clip.
        g.setClip(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        g.drawImage(this.dialogImage, 160, 30 + (this.dialogImage.getHeight() >> 1), 3);

        // The same image is drawn twice, the second time mirrored (transform 2), with anchors 24
        // and 20. This puts the two halves either side of x=160 to form one symmetric bar.
        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 0, 160, frameY + 100, 24);
        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 2, 160, frameY + 100, 20);

        // Dialog text
        int textY = 52 + this.dialogImage.getHeight();
        // dialogData holds the speaker text from index 30 on, so speaker n reads dialogData[30 +
        // n].
        drawScrollingBackground(300, dialogData[30 + dialogSpeaker], graphics, 20, textY, 280, 0);
    } else {
        g.drawImage(this.auxImage, 160, 20 + (this.auxImage.getHeight() >> 1), 3);
        int avatarX = 305 - this.avatarImages[1].getWidth();
        // Speakers 5 and 7 show avatar 0 on the left, unmirrored. Speakers 6, 8, 9 and 10 show a
        // mirrored avatar on the right, inset by its width from x=305.
        if (dialogSpeaker == 5) {
            drawRegion(this.avatarImages[0], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 0, 15, 200 - this.avatarImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 6) {
            drawRegion(this.avatarImages[1], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 2, avatarX, 200 - this.avatarImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 7) {
            drawRegion(this.avatarImages[0], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 0, 15, 200 - this.avatarImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 8) {
            drawRegion(this.avatarImages[2], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 2, avatarX, 200 - this.avatarImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 9) {
            drawRegion(this.avatarImages[1], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 2, avatarX, 200 - this.avatarImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 10) {
            drawRegion(this.avatarImages[1], 0, 0, this.avatarImages[1].getWidth(), this.avatarImages[1].getHeight(), 2, avatarX, 200 - this.avatarImages[1].getHeight(), 0);
        }

        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 0, 160, 200, 24);
        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 2, 160, 200, 20);

        int textY = 100 + this.dialogImage.getHeight();
        int textColor;
        // Only speakers 8 and 10 get their own text colour; every other speaker uses black.
        switch(dialogSpeaker) {
        case 8:
            textColor = 8747332;
            break;
        case 10:
            textColor = 4490613;
            break;
        default:
            textColor = 0;
        }
        drawScrollingBackground(100, dialogData[30 + dialogSpeaker], graphics, 20, textY, 280, textColor);
    }

    this.animFrames[0].getHeight();

    // Right arrow icon
    if (this.animIndex >= this.frameDelays.length - 2) {
        drawRegion(optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, 320, 240 - this.optionArrowImage.getHeight(), 24);
    }

    GameCanvas.updateTransition(keyRepeatCount);
	
	// Input
    if (GameCanvas.isIdle()) {
        // 131072 is the key bit that advances the intro; without it, or before the animation ends,
        // the method returns and nothing changes.
        if (!GameCanvas.isKeyPressed(131072)) {
            return;
        }
        if (this.animIndex < this.frameDelays.length - 2) {
            return;
        }
        if (this.dialogSpeaker < 10) {
            // After speaker 4 the second layout (avatars and aux image) is switched on, so
            // speakers 5 to 10 draw in the else branch.
            if (this.dialogSpeaker == 4) {
                this.confirmSelected = true;
            }
            this.dialogTimer = 0;
            this.animIndex = 0;
            ++this.dialogSpeaker;
        } else {
            // After speaker 10 the intro ends: state is reset and pending action 9 is queued.
            GameCanvas.reset(3072);
            GameCanvas.setPendingAction(9);
        }
    }
}
   
    private void paintScroll(Graphics g) {
        for(byte col = 0; col < 320 / this.bonusIcon.getWidth() + 1; ++col) {
            g.drawImage(this.bonusIcon, 0 + col * this.bonusIcon.getWidth(), 0, 0);
        }

            g.setClip(0, 0, 320, 240);
            GameCanvas.drawRegion(this.animFrames[1], 0, 0, this.animFrames[1].getWidth(), this.animFrames[1].getHeight(), 0, 160, 120, 3);
            g.setClip(0, 0, 320, 240);

            // Scroll limit, kept like dialogTimer in 1/16 pixel steps
            int scrollEnd = GameCanvas.drawTiles(this.icons[32], graphics, 340, 316, 280, 20, 0, 16777215) - 211 + 40 << 4;
        this.paletteDirty = true;

        if (GameCanvas.isIdle()) {
            // Speaker 0 ends the scroll and leaves for action 81 when it reaches the end. Speaker
            // 1 moves on to speaker 2 and restarts from 0. Speaker 2 stops after 96 units, which
            // is 6 px.
            if (dialogSpeaker == 0) {
                if ((dialogTimer += 20) >= scrollEnd) {
                    dialogTimer = scrollEnd;
                    stopMusic();
                    setPendingAction(81);
                	clearSelection();
                }
            } else if (dialogSpeaker == 1) {
                if ((dialogTimer += 20) >= scrollEnd) {
                    dialogTimer = scrollEnd;
                    dialogSpeaker = 2;
                    dialogTimer = 0;
                }
            } else if (dialogSpeaker == 2) {
                if ((dialogTimer += 20) >= 96) {
                    dialogTimer = 96;
                }
            }
        }

        drawRegion(this.animFrames[2], 0, 0, this.animFrames[2].getWidth(), this.animFrames[2].getHeight(), 0, 160, 85 + 24, 24);
        drawRegion(this.animFrames[2], 0, 0, this.animFrames[2].getWidth(), this.animFrames[2].getHeight(), 2, 160, 85 + 24, 20);
        g.setClip(20, 87 + 24, 280, this.animFrames[2].getHeight() - 4);
        // Text starts at y=216 and moves up by dialogTimer/16 pixels, inside the clip window set
        // just above.
        GameCanvas.drawTiles(this.icons[32], graphics, 20, 216 - (this.dialogTimer >> 4), 280, 20, 0, 16777215);
        g.setClip(0, 0, 320, 240);

        drawRegion(this.optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, 320, 240 - this.optionArrowImage.getHeight(), 24);

		// Once the transition has finished, the scroll images are released. This is why animFrames
		// must not be used again by this screen after that point.
		if (GameCanvas.updateTransition(keyRepeatCount)) {
			// Unload resources
			GameCanvas.sprites3[34].renderer = null;
			this.animFrames = null;
		}

        // The advance key skips the scroll at once, with the same action 81 as a natural finish.
        if (GameCanvas.isIdle() && GameCanvas.isKeyPressed(131072)) {
            setPendingAction(81);
            stopMusic();
        }
    }

    private void paintSplash(Graphics g) {
    g.drawImage(this.titleImage, 160, 120, 3);
    }

private void paintMenuBackground(Graphics g) {
    if (menuBackground == null) {
        menuBackground = loadImage("/menubackground.img");
    }
    g.drawImage(menuBackground, 160, 120, 3);
}

    private void paintTitle(Graphics g) {
    paintBackground(g);
}

private void paintBackground(Graphics g) {
    g.drawImage(menuBackground, 0, 0, 0);
}

    private void setSelection(Graphics g, byte action, int position) {
        if(action == -1) {
            return;
        }

        this.lastAction = action;

        }

    private void drawTextLine(byte rectIndex, int x, int y, int anchor, boolean firstHalf) {
        GameCanvas.drawRegion(this.bgImage2, LayoutTables.frameRects[rectIndex][0] + (firstHalf?0:LayoutTables.frameRects[rectIndex][2]), LayoutTables.frameRects[rectIndex][1], LayoutTables.frameRects[rectIndex][2], LayoutTables.frameRects[rectIndex][3], 0, x, y - this.offsetY, anchor);
    }

    private void drawCursors(Graphics g, byte leftPos, byte rightPos, int yPos) {
        drawCornerButton(leftPos, true, yPos, 0);
        drawCornerButton(rightPos, false, yPos, 0);
    }

    private static int drawColumn(int x, int y, int width) {
        for(byte row = 0; row < 30; ++row) {
            y = drawGlyphRows(dialogData[row + 0], graphics, x + 0, y, width, 2, 0);
            y += 20;
        }

        return y;
    }

    private static int drawCredits(int x, int y, int section, int width) {
        int rowY;
        if(section == 0) {
            for(byte row = 0; row < 17; ++row) {
                if(row == 0) {
                    y = drawGlyphRows(icons[row + 0], graphics, x + 0, y, width, 0, 852148);
                } else if(row == 13 || row == 15) {
                    y = drawGlyphRows(icons[row + 0], graphics, x + 0, y, width, 0, 852148);
                } else {
                    y = drawGlyphRows(icons[row + 0], graphics, x + 0, y, width, 0, 0);
                }

                y += 15;
            }
        } else if(section != 101) {
            byte row;
            if(section == 100) {
                row = 12;
                y = drawGlyphRows(icons[row + 0], graphics, x + 0, y, width, 0, 0);
                y += 15;
            } else if(section == 1) {
                row = 17;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, y, width, 0, 852148);
                rowY += 15;
                row = 18;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 0);
                rowY += 15;
                row = 19;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 852148);
                rowY += 15;
                row = 20;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 0);
                rowY += 15;
                row = 21;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 852148);
                rowY += 15;
                row = 22;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 0);
                rowY += 15;
                row = 23;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 852148);
                rowY += 15;
                row = 24;
                rowY = drawGlyphRows(icons[row + 0], graphics, x + 0, rowY, width, 0, 0);
                y = rowY + 12;
            }
        }

        return y;
    }

    private static void drawScrollBar(Graphics g, int x, int y, int height, int progress, int max) {
        max += 1;
        g.setColor(6842472);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 2, y, x + 1, y + height);
        g.setColor(7171704);
        g.drawLine(x + 1, y, x + 1, y + height);
        g.drawLine(x + 1 + 1, y, x + 1 + 1, y + height);
        // The thumb position is kept in thousandths of a pixel to limit integer rounding. For
        // height 100, max 4 (5 after the increment) and progress 2, the thumb starts 40 px down
        // and is 20 px long.
        int startOffset = progress * (height * 1000 / max);
        // The last step is stretched to the exact bottom so rounding never leaves a gap.
        int endY = progress == max - 1 ? y + height : y + startOffset / 1000 + height * 1000 / max / 1000;
        g.setColor(14923525);
        g.drawLine(x, y + startOffset / 1000, x, endY);
        g.drawLine(x + 2, y + startOffset / 1000, x + 2, endY);
        g.setColor(16768078);
        g.drawLine(x + 1, y + startOffset / 1000, x + 1, endY);
        g.drawLine(x + 1 + 1, y + startOffset / 1000, x + 1 + 1, endY);
    }

    private void drawMarker(Graphics g, int x, int y) {
        g.drawImage(this.coinImage, x - 18 + this.offsetX, y, 20);
    }

    private void drawCursor(Graphics g, int x, int y) {
        g.drawImage(this.coinImage, x - 18 + this.offsetX, y, 20);
    }

    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, x, y, width, height);
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(1776411);
        g.drawRect(x, y, width, height);
        g.setColor(9868694);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    private void drawHud(Graphics g, int x, int y, int width, int leftValue, int rightValue) {
        // The arrow offsets shrink by one each frame down to 0, so an arrow that was pushed out
        // slides back into place.
        --this.scrollDirUp;
        if(this.scrollDirUp < 0) {
            this.scrollDirUp = 0;
        }

        g.drawImage(this.optionArrowImage, x - this.scrollDirUp, y, 0);
        --this.scrollDirDown;
        if(this.scrollDirDown < 0) {
            this.scrollDirDown = 0;
        }

        drawRegion(this.optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, x + width + this.scrollDirDown, y, 24);
        // The left value is shown one-based.
        drawNumber(this.dialogImage2, leftValue + 1, x + (width >> 1) - 3 - 2 + this.offsetX, y - this.offsetY, 0, 1, g);
        drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 0, x + (width >> 1) - 8 + this.offsetX, y - this.offsetY, 0);
        drawNumber(this.dialogImage2, rightValue, x + (width >> 1) + 5 + 2 + this.offsetX, y - this.offsetY, 0, 0, g);
  }

    // Draws each digit as a slice of a strip holding the glyphs 0 to 9
    static int drawDigits(Image image, int value, int spare1, int height, int x, int y, int spare2, int spare3, Graphics g) {
        int digitWidth = image.getWidth() / 10;
        // Each digit comes from the decimal text, so a negative value gives '-' minus 48, a digit
        // of -3, and shifts the strip the wrong way.
        String text = Integer.toString(value);

        for(int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;

            g.setClip(x, y, digitWidth, height);
            // Shifting the strip left by digit*digitWidth under a one-digit clip shows only that
            // glyph. With a 100-pixel strip, digitWidth is 10, and digit 7 draws the strip at
            // x-70.
            g.drawImage(image, x + -digit * digitWidth, y, 0);
            // The one-pixel gap after each glyph is counted in the returned x, so callers can go
            // on drawing from that x.
            x += digitWidth + 1;
        }

        // chargeLevel is overwritten with the x just past the last digit each time a number is
        // drawn here.
        chargeLevel = x;
        // The full 320x240 clip is restored so later drawing is not cut to the last digit cell.
        g.setClip(0, 0, 320, 240);
        return x;
    }

    static int drawPaddedNumber(Image image, int value, int spare1, int height, int x, int y, int spare2, int spare3, Graphics g) {
        int digitWidth = image.getWidth() / 10;
        String text = Integer.toString(value);
        // Values are padded to at least two digits: 5 becomes "05". Values of three or more digits
        // give a zero or negative pad count and are drawn as they are.
        byte padCount = (byte) (2 - text.length());
        String padding = "";

        for(byte i = 0; i < padCount; ++i) {
            padding = new StringBuffer().append(padding).append("0").toString();
        }

        String padded = new StringBuffer().append(padding).append(text).toString();

        for(int i = 0; i < padded.length(); ++i) {
            int digit = padded.charAt(i) - 48;

            g.setClip(x, y, digitWidth, height);
            g.drawImage(image, x + -digit * digitWidth, y, 0);
            x += digitWidth + 1;
        }

        chargeLevel = x;
        g.setClip(0, 0, 320, 240);
        return x;
    }

    private void drawCornerButton(int buttonIndex, boolean left, int yOffset, int spare) {
        if(buttonIndex != -1) {
            // Half of buttonImageB is used per corner: the left half for the left button, the
            // right half for the right one.
            byte halfWidth = (byte)(this.buttonImageB.getWidth() / 2);

            drawRegion(this.buttonImageB, left?0:halfWidth, 0, halfWidth, this.capHeight, 2, left?0:320 - halfWidth, 240 - this.capHeight + yOffset, 0);
            // An index of -1 draws no button. Other indexes select a rectangle in
            // LayoutTables.buttonRects.
            drawRegion(this.buttonImage, LayoutTables.buttonRects[buttonIndex][0], LayoutTables.buttonRects[buttonIndex][1], LayoutTables.buttonRects[buttonIndex][2], LayoutTables.buttonRects[buttonIndex][3], 0, left?(halfWidth >> 2) + 10:320 - (halfWidth >> 2) - 10, 240 - 3 - (this.capHeight >> 2) + yOffset, 3);
        }
    }

    private void drawMenu(Graphics g, int selectedIndex) {
    g.drawImage(this.headerImage, 160, 15, 3);    
    g.drawImage(this.musicOptionImage, 160, 85, 17);    

    // Empty slots first, then filled ones up to selectedIndex
    for(byte i = 0; i < 5; i++) {
        // Slot i is a 14x40 cell of explosionFrame. Row 0 is the empty look and row 40 the filled
        // one, and the filled ones are drawn over the empty ones.
        drawRegion(explosionFrame, 0 + i * 14, 0, 14, 40, 0, 88 + i * 18 + offsetX, 143, 3);
    }
    for(byte i = 0; i < selectedIndex; i++) {
        drawRegion(explosionFrame, 0 + i * 14, 40, 14, 40, 0, 88 + i * 18 + offsetX, 143, 3);
    }


    if(inSelectMode) {
        // As in drawHud, these offsets slide the arrows back by one pixel a frame until they rest.
        ammoFlash--;
        gridStep--;
        if(ammoFlash < 0) ammoFlash = 0;
        if(gridStep < 0) gridStep = 0;
        g.drawImage(this.optionArrowImage, 48 + ammoFlash + offsetX, 134, 0);     
        drawRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 
                  2, 175 - gridStep + offsetX, 134, 0);   
    }
}

    private void drawWindow(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        drawFrame(g, x + 4, y + 4, width - 7, height - 7);
        if(highlighted) {
            g.setColor(0);
            g.drawRect(x, y, width, height);
            g.setColor(11045423);
            g.drawRect(x + 1, y + 1, width - 2, height - 2);
            g.setColor(0);
            g.drawLine(x, y + height - 2, x + width, y + height - 2);
        }

    }

    private static void setVolume(int level) {
        // Level steps of 20 map levels 0 to 5 onto the 0 to 100 volume range.
        int volume = level * 20;

        try {
            VolumeControl control;
            (control = (VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
            logError(new StringBuffer().append("setVolume=").append(volume).toString(), e);
        }

    }

    private static void playTrack(int track, int loopCount) {
			if (soundOn) {
			try {
				// Asking for a negative track, or for the one already playing, does nothing, so
				// the track does not restart.
				if(track < 0 || currentTrack == track) {
					return;
				}

				// The old player is closed before a new one is made, and currentTrack is set only
				// after stopMusic has cleared it to -1.
				stopMusic();
				currentTrack = track;
				// Tracks 5 and 6 load as MP3; all others load as MIDI under musicNames[track].
				if(track != 5 && track != 6) {
					String fileName = new StringBuffer().append(musicNames[track]).append(".mid").toString();
					InputStream resourceAsStream;
					musicPlayer = Manager.createPlayer(resourceAsStream = "".getClass().getResourceAsStream(fileName), "audio/midi");
					((Player)musicPlayer).realize();
					currentTrack = track;
				} else {
					String fileName = new StringBuffer().append(musicNames[track]).append(".mp3").toString();
					InputStream resourceAsStream;
					musicPlayer = Manager.createPlayer(resourceAsStream = "".getClass().getResourceAsStream(fileName), "audio/mpeg");
					((Player)musicPlayer).realize();
					currentTrack = track;
				}

				// The volume can be set only once the player has been realized.
				setVolume(backCount);
				((Player)musicPlayer).setLoopCount(loopCount);
				((Player)musicPlayer).start();
			} catch (Exception e) {
				logError(new StringBuffer().append("PlayerEXception=").append(track).toString(), e);
			}

	}
    }

    public static void stopMusic() {
        // currentTrack is cleared first, so the next playTrack with any track starts fresh even if
        // closing fails.
        currentTrack = -1;

        try {
            if(musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            logError(new StringBuffer().append("PlayerEXception=").append(currentTrack).toString(), e);
        }

    }

    static byte readSignedByte(DataInputStream stream) {
        byte value;
        try {
            value = (byte)stream.readByte();
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static byte readByte(DataInputStream stream) {
        byte value;
        try {
            // The mask does not change the result once it is cast back to byte; the value is still
            // signed.
            value = (byte)(stream.readByte() & 255);
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readUnsignedShort2(DataInputStream stream) {
        int high;
        try {
            high = stream.readByte() & 255;
            // Big-endian order: the first byte is the high one. Bytes 0x12 and 0x34 give 0x1234.
            return high << 8 | stream.readByte() & 255;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static short readShort2(DataInputStream stream) {
        short value;
        try {
            // The high byte keeps its sign, so 0xFF 0xFE reads as -2.
            value = (short)(stream.readByte() << 8 | stream.readByte() & 255);
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readInt(DataInputStream stream) {
        int value;
        try {
            value = (int)((stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255);
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) {
        if(buffer == null) {
            return -1;
        } else if(0 + length > buffer.length) {
            return -1;
        } else {
            int count;
            for(count = 0; count < length; ++count) {
				try {
					buffer[0 + count] = stream.readByte();
				} catch (Exception e) {
					return -1;
				}
            }

            return count;
        }
    }

    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor){
        try {
            // Any exception from the draw is swallowed, so a bad source region just draws nothing.
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
       } catch (Exception e) {
            // Drawing errors are ignored
       }
    }

    private static void logError(String where, Exception e) {
        // The error text is drawn into the current frame's graphics as well as printed, so it
        // shows up on the device screen.
        graphics.setColor(0xFF0000);
        graphics.drawString(where, 10, 10, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(e.toString(), 0, 50, Graphics.LEFT | Graphics.TOP);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(where).toString());
        e.printStackTrace();
    }

}
