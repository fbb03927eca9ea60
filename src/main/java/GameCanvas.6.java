import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private NameInput nameInput;
    private static SplashScreen menu = null;
    private static Image helpTrainingFront;
    private Image backBuffer;
    private static String[] labels;
    static final byte[] dataBlob;
    private static byte[][] byteRows;
    static final int levelCount;
    public static SpriteSheet[] sprites2;
    public static SpriteSheet activeSprite;
    static SpriteData[] sprites3;
    static byte[] dataBytes;
    static Sprite[] sprites;
    static short[] delays;
    private static short[] columnTable;
    private static byte[] layerFlags;
    private static short[][] heightMap;
    static byte[][][] layerTiles;
    static int pendingIndex;
    static int colorA;
    private static int cursorIndex;
    private static Sprite selectedActor;
    private static boolean paused2;
    private static short[] rectA;
    static int[] levels;
    private static int currentLevel;
    private static short[] altShortTable;
    private static int menuIndex;
    private static int gameMode;
    static int frameTick;
    private Image cloudImage;
    private boolean dirty;
    static boolean bgmOn;
    private static TopList menuController;
    private static RankingStore battleController;
    private static String[] dialogTexts;
    private static boolean paused3;
    private int viewOffset;
    private Image overlayImage;
    private static int mapOffsetX;
    static int firstSpriteIndex;
    static int secondSpriteIndex;
    private byte cursorY;
    private static int markerX;
    private static int markerY;
    private static int markerWidth;
    private static int markerHeight;
    private static int markerStep;
    private static int chargeLevel;
    private static int[] choiceIndexes;
    static int cellCols;
    static Graphics graphics;
    private Image[] frameImages;
    private int offsetX;
    private int offsetY;
    private Image bgImage2;
    private Sprite partnerActor;
    private Sprite leftActor;
    private static Sprite[] actorList;
    private static boolean fadingOut;
    private static boolean fadingIn;
    private static boolean fadeOut;
    private static int keyRepeatCount;
    static Image screenImage;
    private static Image explosionImage;
    private Image smokeImage;
    private int iconHalfWidth;
    private int iconHeight;
    private Image bannerImage;
    private Image bombGlow;
    private Image bombShadow;
    private Image iconSheet;
    private Image bulletShadow;
    private static byte[] cellStates;
    private static boolean[] cellOpen;
    private static boolean[] cellFlag;
    private static boolean[] cellMine;
    private static boolean[] cellRevealed;
    private static byte cursorRow;
    private static byte afterWait;
    private static byte attackDir;
    private static boolean inputLocked;
    private static int inputTimer;
    private static int blinkTimer;
    private Image titleImage;
    private Image menuImage;
    private Image cardImage;
    private Image logoImage;
    private static int animY;
    static Sprite dialogSprite;
    private Image arrowImage;
    private Image enemyShadow;
    private Image enemyFrame;
    private static int enemyX;
    private static int enemyY;
    private static Image bonusIcon;
    private static int listPos;
    private boolean coinSpin;
    private boolean coinCollected;
    private Image cloudFront;
    private static byte coinKind;
    private byte[] animFrames2;
    private static byte coinFlag;
    private Image itemImage;
    private Image aboutImage;
    private Image helpImage2;
    private Image itemGlow;
    private Image helpImage;
    private Image backdropImage;
    private Image bossImage;
    private Image bossShadow;
    private Image chooseIconA;
    private Image chooseIconB;
    private Image menuBackImage;
    private Image itemImage2;
    private int[][] hitBoxes2;
    private int gridCols;
    private int ammoFlash;
    private int gridStep;
    private Image cursorBack;
    private Image cursorFront;
    private Image counterFrame;
    private Image cgBgImage;
    private Image[] animFrames;
    private Image dialogImage;
    private Image helpTrainingBack;
    private Image[] avatarImages;
    private Image auxImage;
    private static long lastTime;
    private static int[] frameDelays;
    private static int animIndex;
    private static int[] altFrameDelays;
    private static int bgX;
    private static int bgY;
    private static int bgSpeed;
    private static int bgOffset;

    // Draws glyphs side by side in white, wrapping to a new line every 280 pixels.
    private static final int drawGlyphRows(byte[][] tileRows, Graphics graphics, int x, int y, int width, int unusedA, int unusedB, int unusedC) {
        int startX = x;
        for (int row = 0; row < tileRows.length; ++row) {
            drawGlyph(tileRows[row], graphics, x, y, 16777215);
            // Wraps once the next 12-pixel glyph would end past 280 pixels from the start, so a
            // row holds 23 glyphs; 20-pixel line pitch leaves 8 pixels between rows.
            if ((x += 12) - startX + 12 > 280) {
                y += 20;
                x = startX;
            }
        }
        return y;
    }

    // Draws a 12x12 one-bit glyph, most significant bit first.
    private static final void drawGlyph(byte[] glyph, Graphics graphics, int x, int y, int color) {
        // Skips glyphs starting right of or below a 320x240 screen; glyphs partly off the edge are
        // still drawn and clipped by the Graphics clip.
        if (x >= 320) return;
        if (y >= 240) return;
        graphics.setColor(color);
        int bit = 7;
        int byteIndex = 0;
        int px = x;
        int py = y;
        // Bits run continuously across rows, so one glyph takes 144 bits, i.e. 18 bytes; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        for (int r = 0; r < 12; ++r) {
            for (int c = 0; c < 12; ++c) {
                int value = glyph[byteIndex] & 255;
                // Shift binds tighter than &, so this tests bit number "bit" of the byte, starting
                // from bit 7.
                int mask = value & 1 << bit;
                if (--bit < 0) {
                    bit = 7;
                    ++byteIndex;
                }
                if (mask != 0) {
                    // A zero-length line sets a single pixel in the current color.
                    graphics.drawLine(px, py, px, py);
                }
                ++px;
            }
            ++py;
            px = x;
        }
    }

    /**
     * Drops level tables, sprite lists and loaded sheets so they can be collected; the force flag
     * is not read.
     */
    private static void resetState(boolean force) {
        levels = null;
        altShortTable = null;
        columnTable = null;
        layerFlags = null;
        heightMap = null;
        layerTiles = null;
        pendingIndex = -1;
        colorA = -1;
        cursorIndex = -1;
        paused2 = false;
        Sprite.sharedImage = null;
        Sprite.sharedBuffer = null;
        clearRound();
        clearInputMasks();
        clearMenu();
        menuIndex = 0;
        pendingIndex = -1;
        colorA = -1;
        cursorIndex = -1;
        selectedActor = null;
        paused2 = false;
        clearLayers();
        rectA[0] = 0;
        rectA[1] = 0;
        rectA[2] = 0;
        rectA[3] = 0;
        // Vectors are emptied before the references are cleared so any other holder of the same
        // Vector also sees it empty.
        if (Sprite.activeSprites != null) {
            Sprite.activeSprites.removeAllElements();
        }
        Sprite.activeSprites = null;
        if (Sprite.spriteList != null) {
            Sprite.spriteList.removeAllElements();
        }
        Sprite.spriteList = null;
        // Collected once after the lists are released and again after the sheets, letting memory
        // be reclaimed before the next level loads.
        System.gc();
        for (int i = 0; i < sprites2.length; ++i) {
            sprites2[i] = null;
        }
        // Every sprites3 entry must be non-null here, or this loop throws.
        for (int i = 0; i < sprites3.length; ++i) {
            sprites3[i].renderer = null;
        }
        activeSprite = null;
        dataBytes = null;
        System.gc();
    }

    private static final void loadSprite(int index, boolean preload) {
        // Bit within SpriteData.timeTable that marks which sheets the current level uses; flag
        // 1024 switches it to the level index itself.
        int bit = LevelData.levelBits[currentLevel];
        if (GameCanvas.hasFlag(1024)) {
            bit = currentLevel;
        }
        if (preload) {
            // In preload mode a valid lane index is loaded only when it is the first or second
            // chosen sprite; other indexes load whenever the sheet is still null.
            if (GameCanvas.isValidLane(index) && firstSpriteIndex != index && secondSpriteIndex != index) {
                return;
            }
            // A sheet already loaded is kept, so repeated calls cost nothing.
            if (sprites2[index] == null) {
                sprites2[index] = new SpriteSheet();
                sprites2[index].loadFromResource(labels[index]);
                sprites2[index].createImages(0, 0);
                sprites2[index].clear();
            }
        } else if ((SpriteData.timeTable[index] & 1L << bit) != 0L && sprites2[index] == null) {
            sprites2[index] = new SpriteSheet();
            sprites2[index].loadFromResource(labels[index]);
            sprites2[index].createImages(0, 0);
            sprites2[index].clear();
        }
    }

    /**
     * Reads length bytes as an unsigned big-endian number, e.g. {0x01, 0x02} gives 258; with
     * length 4 and a top bit set the result is negative, and lengths above 4 drop the high bytes.
     */
    static final int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; ++i) {
            value <<= 8;
            value |= data[offset + i] & 255;
        }
        return value;
    }

    static final short makeShort(byte high, byte low) {
        // The low byte is masked so its sign does not spread into the high byte, e.g. high 0x12
        // and low (byte)0xF0 give 0x12F0.
        return (short)(high << 8 | low & 255);
    }

    private void drawScoreBar() {
        graphics.drawImage(logoImage, 160, -190 + animY, 17);
    }

    private static final void initManagers() {
        // Managers are created and loaded once and then reused across screens.
        if (menuController == null) {
            (menuController = new TopList()).load();
        }
        if (battleController == null) {
            (battleController = new RankingStore()).loadRanking();
        }
    }

    private void releaseImages() {
        if (actorList != null) {
            // Linked sprites of each actor go through updateTurnState before the actor list is
            // dropped.
            for (byte i = 0; i < actorList.length; ++i) {
                GameCanvas.updateTurnState(actorList[i].linked);
            }
        }
        actorList = null;
        leftActor = null;
        sprites3[34].renderer = null;
        cgBgImage = null;
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; ++i) {
                animFrames[i] = null;
            }
        }
        animFrames = null;
        dialogImage = null;
        backBuffer = null;
        helpTrainingBack = null;
        helpTrainingFront = null;
        if (avatarImages != null) {
            for (int i = 0; i < avatarImages.length; ++i) {
                avatarImages[i] = null;
            }
        }
        avatarImages = null;
        auxImage = null;
        // dialogSprite must be set here, unlike partnerActor, which is checked for null first.
        GameCanvas.updateTurnState(dialogSprite.linked);
        sprites3[25].renderer = null;
        sprites3[45].renderer = null;
        sprites3[46].renderer = null;
        arrowImage = null;
        enemyShadow = null;
        bossImage = null;
        bossShadow = null;
        itemImage = null;
        chooseIconA = null;
        chooseIconB = null;
        aboutImage = null;
        smokeImage = null;
        bannerImage = null;
        if (partnerActor != null) {
            GameCanvas.updateTurnState(partnerActor.linked);
        }
        titleImage = null;
        enemyFrame = null;
        logoImage = null;
        menuImage = null;
        cardImage = null;
        cloudFront = null;
        explosionImage = null;
        iconSheet = null;
        bulletShadow = null;
        screenImage = null;
        // Collect after all image references are cleared so the memory is reclaimed together.
        System.gc();
    }

    private static void beginPhaseA() {
        fadingOut = true;
        fadingIn = false;
    }

    private static void beginPhaseB() {
        fadingOut = false;
        fadingIn = true;
    }

    /**
     * Stores the screen to switch to and starts the fade; updateTransition applies it once the
     * frame counter reaches zero.
     */
    private static void setPendingAction(int action) {
        keyRepeatCount = action;
        fadeOut = true;
    }

    /**
     * Idle only when no fade-out, fade-in or pending screen change is running.
     */
    private static boolean isIdle() {
        if (!fadingOut && !fadingIn && !fadeOut) {
            return true;
        }
        return false;
    }

    /**
     * Steps the screen transition once per frame and returns true only on the frame the screen is
     * switched.
     */
    private static boolean updateTransition(int index) {
        if (blinkTimer > 0) {
            // While blinkTimer counts down, the offset alternates +1 and -1, giving a shake that
            // ends where it began when the count is even.
            bgOffset += blinkTimer % 2 == 0 ? 1 : -1;
            --blinkTimer;
        }
        if (fadingIn) {
            bgSpeed = bgY;
            fadingOut = false;
            fadingIn = false;
            fadeOut = false;
        }
        else if (fadingOut) {
            // On screen 96 the fade-out skips its frames and turns straight into the fade-in.
            if (cellCols == 96) {
                GameCanvas.beginPhaseB();
            }
            else {
                bgSpeed = bgY;
                bgOffset = bgX;
                LevelData.advance();
                // Fade-out runs 20 frames before the fade-in begins.
                if (++LevelData.frameCounter >= 20) {
                    GameCanvas.beginPhaseB();
                }
            }
        }
        else if (fadeOut) {
            LevelData.advance();
            // A pending change counts frames back down and switches screen at zero.
            if (--LevelData.frameCounter <= 0) {
                GameCanvas.setScreen(index);
                return true;
            }
        }
        return false;
    }

    private static int getCameraY() {
        // Vertical scroll position used to offset the header, footer and actors.
        return bgX - bgOffset;
    }

    private void drawCounter(Graphics graphics, int value) {
        graphics.drawImage(cloudFront, 160, 179, 17);
        int frame = value;
        GameCanvas canvas = this;
        // Maps value 1 to frame 6 and any higher value n to frame n-1, so values 1 to 6 cover
        // frames 0 to 6 with frame 6 for the first; value 0 stays frame 0.
        if (frame == 1) {
            frame = 6;
        }
        else if (frame > 1) {
            --frame;
        }
        // Frames are stacked vertically, enemyY pixels apart, each enemyX wide.
        drawRegion(canvas.enemyFrame, 0, frame * enemyY, enemyX, enemyY, 0, 160, 190, 17);
        if (GameCanvas.isIdle()) {
            canvas.coinSpin = true;
            canvas.coinCollected = canvas.coinSpin;
            // Counts the idle frames spent on this screen; the counter is reset by
            // resetRowCounter.
            GameCanvas.coinKind = (byte)(coinKind + 1);
        }
        else {
            canvas.coinSpin = false;
            canvas.coinCollected = false;
        }
    }

    private static void resetRowCounter() {
        coinKind = 0;
    }

    private static void resetSlotCounter() {
        coinFlag = 0;
    }

    private void drawPanel(Graphics graphics, byte index) {
        if (GameCanvas.isIdle()) {
            this.coinSpin = true;
            this.coinCollected = this.coinSpin;
            Graphics clip = graphics;
            GameCanvas canvas = this;
            // Clip is centred from the width difference between the last and first entries of
            // animFrames2, with the first entry as width and the row height from the tile size
            // table.
            clip.setClip(83 + (canvas.animFrames2[canvas.animFrames2.length - 1] >> 1) - (canvas.animFrames2[0] >> 1), 229, canvas.animFrames2[0], LevelData.tileSizes[index][3]);
            this.drawTextLine(index, 83, 229, 0, true);
            // Restores the full screen clip so later drawing is not cut.
            clip.setClip(0, 0, 320, 240);
            if (cellCols != 71 && cellCols != 13 && cellCols == 11) {
                return;
            }
        }
        else {
            this.coinSpin = false;
            this.coinCollected = false;
        }
    }

    private void drawMenuItems(Graphics graphics, byte[] items, int selected) {
        // Text column starts a quarter of the background width left of centre.
        int x = 160 - (bgImage2.getWidth() >> 2);
        for (byte i = 0; i < items.length; ++i) {
            if (selected == i) {
                // The selection marker is drawn on both sides of the chosen row, rows 50 pixels
                // apart.
                this.drawRegion(helpImage, this.hitBoxes2[6][0], this.hitBoxes2[6][1], this.hitBoxes2[6][2], this.hitBoxes2[6][3], 0, 44 + offsetX, 102 + i * 50 - offsetY, 0);
                this.drawRegion(helpImage, this.hitBoxes2[6][0], this.hitBoxes2[6][1], this.hitBoxes2[6][2], this.hitBoxes2[6][3], 0, 172 + offsetX, 102 + i * 50 - offsetY, 0);
                this.drawTextLine(items[i], x, 95 + i * 50, 0, false);
            } else {
                this.drawTextLine(items[i], x, 95 + i * 50, 0, true);
            }
        }
    }

    private void drawLogoTop(Graphics graphics) {
        graphics.drawImage(aboutImage, 160, 15, 3);
    }

    private void drawLogoBottom(Graphics graphics) {
        graphics.drawImage(helpImage2, 160, 15, 3);
    }

    private void drawTitleMenu(Graphics graphics, int[] entries, int selected) {
        // The title image loads lazily on first draw and is kept until releaseImages.
        if (titleImage == null) {
            titleImage = GameCanvas.loadImage("/title.img");
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(titleImage, 160, 120, 3);
        graphics.drawImage(itemGlow, 160, 15, 3);
        for (byte i = 0; i < entries.length; ++i) {
            if (selected == i) {
                this.drawRegion(helpImage, this.hitBoxes2[6][0], this.hitBoxes2[6][1], this.hitBoxes2[6][2], this.hitBoxes2[6][3], 0, 44 + offsetX, 97 + i * 38 - offsetY, 0);
                this.drawRegion(helpImage, this.hitBoxes2[6][0], this.hitBoxes2[6][1], this.hitBoxes2[6][2], this.hitBoxes2[6][3], 0, 172 + offsetX, 97 + i * 38 - offsetY, 0);
                // Item labels are 38-pixel strips of one sheet; the selected row uses the
                // highlighted sheet.
                this.drawRegion(menuBackImage, 0, 0 + i * 38, 106, 38, 0, 161, 90 + i * 38 - offsetY, 17);
            } else {
                this.drawRegion(itemImage2, 0, 0 + i * 38, 106, 38, 0, 161, 90 + i * 38 - offsetY, 17);
            }
        }
    }

    private void drawActorAt(Graphics graphics, int index, boolean first, boolean second) {
        // Sprite positions are fixed point with 8 fraction bits; the actor is shifted 5 right and
        // 22 up from the cell position and scrolls with the camera.
        this.partnerActor.posX = LevelData.positions[index][0] + 5 << 8;
        this.partnerActor.posY = LevelData.positions[index][1] - (bgX - bgOffset) - 22 << 8;
        this.partnerActor.setFrame(LevelData.tileTypes[index + 0]);
        this.partnerActor.paint(graphics);
        if (first) {
            // The smoke sheet holds two icons side by side, each iconHalfWidth wide: left for the
            // selected cell, right for the hovered one.
            this.drawRegion(smokeImage, 0, 0, iconHalfWidth, iconHeight, 0, LevelData.positions[index][0], LevelData.positions[index][1] - (bgX - bgOffset), 3);
        }
        if (second) {
            this.drawRegion(smokeImage, iconHalfWidth, 0, iconHalfWidth, iconHeight, 0, LevelData.positions[index][0], LevelData.positions[index][1] - (bgX - bgOffset), 3);
        }
    }

    private void updateBattler(int index) {
        // 40960 is 160 in 8.8 fixed point, the screen centre.
        actorList[index].posX = 40960;
        actorList[index].posY = 239 + bgX - bgOffset - offsetY << 8;
        actorList[index].paint(graphics);
        if (actorList[index].phase == 0) {
            actorList[index].update();
        }
        // After an active battler is locked in for more than 20 frames the screen chosen by
        // cellCols is queued; other screens keep counting.
        if (inputLocked && actorList[index].active) {
            ++inputTimer;
            if (inputTimer > 20) {
                if (cellCols == 80) {
                    GameCanvas.reset(1);
                    GameCanvas.setPendingAction(9);
                } else if (cellCols == 70) {
                    GameCanvas.reset(4);
                    GameCanvas.setPendingAction(9);
                } else if (cellCols == 120) {
                    GameCanvas.reset(131072);
                    GameCanvas.setPendingAction(9);
                    dialogTexts = NameInput.getSelectedNames();
                }
            }
        }
    }

    private void drawHeader(Graphics graphics, int index) {
        graphics.drawImage(bombGlow, 160, gridCols - (bgX - bgOffset), 3);
        this.drawRegion(bannerImage, LevelData.bannerRects[index][0], LevelData.bannerRects[index][1], LevelData.bannerRects[index][2], LevelData.bannerRects[index][3], 0, 160, gridCols - (bgX - bgOffset), 3);
    }

    private void drawFooter(Graphics graphics) {
        graphics.drawImage(bombShadow, 160, 240 - (bombShadow.getHeight() >> 1) - (bgX - bgOffset), 3);
    }

    private void drawBackdrop(Graphics graphics) {
        if (backdropImage != null) {
            graphics.drawImage(backdropImage, 160, 0, 0);
            // Second copy is mirrored horizontally and placed to the left, so two halves form the
            // full backdrop.
            graphics.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), 2, 160 - backdropImage.getWidth(), 0, 0);
        }
    }

    private void drawPlayer(Graphics graphics) {
        dialogSprite.posX = 40960;
        dialogSprite.posY = 32512;
        dialogSprite.paint(graphics);
        dialogSprite.update();
        // Arrow offsets decay by one per frame to zero; the smoke hint shows only when both have
        // settled.
        --ammoFlash;
        if (ammoFlash < 0) {
            ammoFlash = 0;
        }
        --gridStep;
        if (gridStep < 0) {
            gridStep = 0;
        }
        if (ammoFlash == 0 && gridStep == 0) {
            graphics.drawImage(smokeImage, 88 + offsetX, 52, 0);
        }
        graphics.drawImage(arrowImage, 7 - ammoFlash + offsetX, 95, 0);
        drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 212 + gridStep + offsetX, 95, 0);
    }

    /**
     * Steps the dialog sprite's animation forward or back; phases 0 to 5 and 6 to 11 are two sets
     * linked by the pairs 0-7, 1-6, 2-11, 3-10, 4-9 and 5-8.
     */
    private static void advanceAnimation(boolean back) {
        if (!back) {
            if (dialogSprite.phase == 0) {
                dialogSprite.setAnim(7, true);
            } else {
                if (dialogSprite.phase == 1) {
                    dialogSprite.setAnim(6, true);
                    return;
                }
                if (dialogSprite.phase == 2) {
                    dialogSprite.setAnim(11, true);
                    return;
                }
                if (dialogSprite.phase == 3) {
                    dialogSprite.setAnim(10, true);
                    return;
                }
                if (dialogSprite.phase == 4) {
                    dialogSprite.setAnim(9, true);
                    return;
                }
                if (dialogSprite.phase == 5) {
                    dialogSprite.setAnim(8, true);
                    return;
                }
                // Remaining forward phases 6 to 10 advance by one and phase 11 wraps to 6.
                if (dialogSprite.phase < 11) {
                    dialogSprite.setAnim(dialogSprite.phase + 1, true);
                } else {
                    dialogSprite.setAnim(6, true);
                }
            }
        } else if (dialogSprite.phase == 6) {
            dialogSprite.setAnim(1, true);
        }
        else if (dialogSprite.phase == 7) {
            dialogSprite.setAnim(0, true);
        }
        else if (dialogSprite.phase == 8) {
            dialogSprite.setAnim(5, true);
        }
        else if (dialogSprite.phase == 9) {
            dialogSprite.setAnim(4, true);
        }
        else if (dialogSprite.phase == 10) {
            dialogSprite.setAnim(3, true);
        }
        else if (dialogSprite.phase == 11) {
            dialogSprite.setAnim(2, true);
        }
        else if (dialogSprite.phase < 5) {
            dialogSprite.setAnim(dialogSprite.phase + 1, true);
        }
        else {
            dialogSprite.setAnim(0, true);
        }
    }

    private void updateFlashes(Graphics graphics, int x, int y, int selectedCell, int hoveredCell, int eventCode) {
        for (byte i = 0; i < cellStates.length; ++i) {
            if (selectedCell == i || hoveredCell == i) {
                // Highlight fades in by 6 per frame up to 20 and out by 6 down to 0.
                cellStates[i] += 6;
                if (cellStates[i] >= 20) {
                    cellStates[i] = 20;
                }
            }
            else {
                cellStates[i] -= 6;
                if (cellStates[i] <= 0) {
                    cellStates[i] = 0;
                }
            }
        }
        if (cursorRow > 0) {
            // Blinks the selected cell on odd counts; when the count ends the cell is marked and
            // the action is queued for the listed codes, or attackDir is set to 20.
            cellOpen[selectedCell] = cursorRow % 2 != 0;
            --cursorRow;
            if (cursorRow == 0) {
                cellMine[selectedCell] = true;
                if (eventCode != 13 && eventCode != 9 && eventCode != 86 && eventCode != 87) {
                    attackDir = 20;
                }
                else {
                    GameCanvas.setPendingAction(eventCode);
                    inputLocked = false;
                }
            }
        }
        if (afterWait > 0) {
            cellFlag[hoveredCell] = afterWait % 2 != 0;
            --afterWait;
            if (afterWait == 0) {
                choiceIndexes[0] = LevelData.tileTypes[hoveredCell];
                byte[] tileTypes = LevelData.tileTypes;
                Vector vector = new Vector<Object>();
                for (int index = 0; index < tileTypes.length; ++index) {
                    // Candidates are cells whose type differs from the type at the chosen cell's
                    // type index.
                    if (tileTypes[index] != LevelData.tileTypes[choiceIndexes[0]]) {
                        vector.addElement(new StringBuffer().append(index).append("").toString());
                    }
                }
                // Pick five further distinct cells at random
                for (int index = 1; index < 6; ++index) {
                    // Each pick is removed so the five are distinct; fewer than five candidates
                    // makes randomInt get a negative bound or elementAt fail.
                    byte pick = (byte)LevelData.randomInt(0, vector.size() - 1);
                    String name = (String)vector.elementAt(pick);
                    choiceIndexes[index] = Integer.parseInt(name);
                    vector.removeElementAt(pick);
                }
                GameCanvas.setPendingAction(eventCode);
                inputLocked = false;
                cellRevealed[hoveredCell] = true;
            }
        }
        // Six cells are drawn, each only while both its open and flag states are on.
        if (cellOpen[0] && cellFlag[0]) {
            this.drawActorAt(graphics, 0, selectedCell == 0, hoveredCell == 0);
        }
        if (cellOpen[1] && cellFlag[1]) {
            this.drawActorAt(graphics, 1, selectedCell == 1, hoveredCell == 1);
        }
        if (cellOpen[2] && cellFlag[2]) {
            this.drawActorAt(graphics, 2, selectedCell == 2, hoveredCell == 2);
        }
        if (cellOpen[3] && cellFlag[3]) {
            this.drawActorAt(graphics, 3, selectedCell == 3, hoveredCell == 3);
        }
        if (cellOpen[4] && cellFlag[4]) {
            this.drawActorAt(graphics, 4, selectedCell == 4, hoveredCell == 4);
        }
        if (cellOpen[5] && cellFlag[5]) {
            this.drawActorAt(graphics, 5, selectedCell == 5, hoveredCell == 5);
        }
    }

    private void drawPowerGauge(Graphics graphics, int value, boolean active) {
        int level = value;
        int x = 160;
        int y = 183;
        Graphics g = graphics;
        GameCanvas canvas = this;
        int frame = level;
        Graphics g2 = g;
        GameCanvas canvas2 = this;
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        // Bonus icon has three frames side by side, cycled each call; x moves 3.2 pixels per level
        // unit, so 100 reaches the right edge.
        g2.drawRegion(canvas2.bonusIcon, GameCanvas.listPos * (canvas2.bonusIcon.getWidth() / 3), 0, canvas2.bonusIcon.getWidth() / 3, canvas2.bonusIcon.getHeight(), 0, 0 + frame * 320 / 100, 232 - canvas2.offsetY, 36);
        listPos = ++listPos >= 3 ? 0 : listPos;
        int barX = 140;
        // Number position shifts left for three digits and right for one so the text stays roughly
        // centred.
        if (level > 99) {
            barX -= 10;
        } else if (level < 10) {
            barX += 10;
        }
        drawRegion(canvas.cursorFront, 20, 11, 20, 5, 0, barX - 20, 215, 0);
        GameCanvas.drawNumber(canvas.cursorBack, level, barX, 210, 0, 0, g);
        drawRegion(canvas.cursorFront, 2, 0, 17, 16, 0, chargeLevel, 210, 0);
        drawRegion(canvas.cursorFront, 20, 11, 20, 5, 0, chargeLevel + 20, 215, 0);
        g.drawImage(canvas.counterFrame, 160, 50, 3);
    }

    private static void drawScrollingBackground(int delay, byte[][] rows, Graphics graphics, int x, int y, int unusedA, int useAlt) {
        // Only the scroll value from the table depends on useAlt; both tables share animIndex.
        int scroll = useAlt == 0 ? frameDelays[animIndex] : altFrameDelays[animIndex];
        int indent = 0;
        int width = 280;
        int startY = y;
        int startX = 20;
        Graphics g = graphics;
        byte[][] rowsCopy = rows;
        GameCanvas.drawGlyphRows(rows, g, startX, startY, width, indent, 0, scroll);
        if (System.currentTimeMillis() - lastTime >= delay) {
            // Animation steps once per delay milliseconds and stops on the last entry instead of
            // wrapping.
            animIndex = ++animIndex < frameDelays.length ? animIndex : frameDelays.length - 1;
            lastTime = System.currentTimeMillis();
        }
    }
}
