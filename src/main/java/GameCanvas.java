import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private NameInput engine;
    private static SplashScreen midlet = null;
    private static int phase;
    private static int ratingPower;
    private static int frameCount;
    private static Image helpTrainingBack;
    private Image canvasImage;

    private static boolean paused;

    private static String[] labels = new String[]{
        "hero01.img",
        "hero02.img",
        "hero03.img",
        "hero04.img",
        "hero05.img",
        "hero06.img",
        "hero01_skill.img",
        "hero02_skill.img",
        "hero03_skill.img",
        "hero04_skill.img",
        "hero05_skill.img",
        "hero06_skill.img",
        "anniu.img",
        "word.img",
        "light.img",
        "/Ui01.img",
        "/duihua.img",
        "lian.img",
        "shandian.img",
        "propsbing.img",
        "props_BOoTime.img",
        "propsdian.img",
        "propsshi.img",
        "propszhadan.img",
        "propshp.img",
        "heroface.img",
        "hero01_select.img",
        "hero02_select.img",
        "hero03_select.img",
        "hero04_select.img",
        "hero05_select.img",
        "hero06_select.img",
        "huoyan.img",
        "tanhao.img",
        "dianshi.img",
        "pingfenzimu.img",
        "Gourd.img",
        "bg1ren.img",
        "bg2huaxiang.img",
        "bg3guang.img",
        "bg4ditie.img",
        "bg4ren.img",
        "bg4yinxiang.img",
        "bg4zhuzi.img",
        "bg5mao.img",
        "wutai3.img",
        "yanhua.img",
        "zhendong.img"
    };

    static final byte[] dataBlob = new byte[] { 19, 21, 22, 23, 24 };

    private static byte[][] byteRows = new byte[][] {
        { 6, 14 }, { 7, 14 }, { 8, 14 }, { 9, 14 }, { 10, 14 }
    };

    /**
     * One entry more than the number of image names, which is 48 + 1 = 49 entries.
     */
    static final int levelCount = labels.length + 1;
    public static SpriteSheet[] sprites2 = new SpriteSheet[levelCount];
    public static SpriteSheet activeSprite;

    static SpriteData[] sprites3;
    static byte[]       dataBytes;
    static int[] counters;
    static short[]    coords;
    private static int  heroIndex;

    static Sprite[] sprites;
    static short[]  delays;
    private static short[] prevSlot;
    static int  activeHead;
    private static int   countdownA;
    private static short[] slotTimers;
    private static int countdownB;
    private static int[] columnCounts;
    private static int activeCount;
    static int frameCount2 = 0;
    private static int  layerCount;
    private static short[] columnTable;
    private static byte[]  layerFlags;
    private static short[][] heightMap;
    static byte[][][] layerTiles;

    static int  pendingIndex;
    static int   colorA;
    static int frameIndex;
    private static int cursorIndex;
    private static Sprite selectedActor;
    private static boolean paused2;
    static int scrollX;
    static int scrollY;
    private static short[] rectA = new short[4];
    private static int              scrollA;
    static int[] levels;
    private static int    currentLevel;
    private static short[] altShortTable;
    private static int           menuIndex;
    /**
     * -1 means no object is singled out for the lastSlot spawn rule in updateSprites.
     */
    private static int           lastSlot = -1;
    private static int           leftX;
    private int cameraX;
    private static int           cameraY;
    private int bottomY;
    static int  offsetX2       = 0;
    static int       gameMode   = 0;
    private Image backdrop;
    public static int currentLevel2;
    private static int           focusX;
    private Image focusImage;
    private Image cloudImage;
    private boolean              dirty;
    static boolean              bgmOn;
    private static TopList       menuController;
    private static RankingStore  battleController;
    private static String[]      dialogTexts = new String[]{
        "","",""
    };
    private static Sprite        dialogActor;
    private static boolean       paused3 = false;
    private boolean              isServerSelected;
    private Image                barImageA;
    private Image                barImageB;
    private int                 barWidth;
    private Image                barImageC;
   static  Image                cursorImage2;
    private int                  barHeight;
    private static Image[]       numberImages = new Image[2];
    private static Image         bannerImage2;
    private static Image         arrowImage2;
    private Image                bgImage;
    private static Image         menuImage2;
    private Image                faceImage;
    static  int                  barProgress;
    private Image                coverImage;
   /**
    * Equals the length of dataBlob, which is 5.
    */
   private static byte iconDivisor = (byte) dataBlob.length;
    private static short         baseSpeed;
    private static short         baseDamage;
    private Image                frameImage;
    private static int           mapOffsetX;
    static boolean              drawing;
    static int         avatarLeft = 0;
    static int         avatarRight = 4;
    private static short[]       cursorPos = new short[2];
    static  boolean              frameDrawn;
    private byte                 cursorX;
    private byte                 cursorY;
    static  boolean[]                blinkFlags = new boolean[2];
    static int          comboCount2;
    private static int  comboType;
    private static int            comboState;
    private static int            comboCount;
    static int            bestCombo;
   private static int            bonusA;
   private static int            bonusB;
    private static int            bonusC;
    private static int            bonusD;
    private Image                bigImageA;
    private Image                barImage;
    static  int    bossPhase;
    static boolean               bossEnraged;
    static  int                  bonusCounter;
    static  boolean[]    playerDone = new boolean[2];
    static int           cameraShakeX;
    static int                   aiLevel;
    static int           cameraShakeTime;
    static boolean                   keyLeft;
     static boolean                   keyRight = false;
    static short[][]     hitBoxes  = new short[0][];
   static short[][]     hurtBoxes = new short[0][];
    private static int  bonusTime;
    private static int  bonusScore2;
    private static int  bonusCount2;
    private static boolean               soundPlaying = false;
    private static int           chargeCount;
    static int           chargeLevel;
   static boolean               chargeReady = false;
    static  boolean[]    chargeFlags = new boolean[2];
    private static int           fadeStep;
    private static int difficulty = 2;
    private static int           fadeTarget = 20;
    private static int           fadeState;
    static short         spawnX;
    static short          spawnY;
    static boolean              resultPending;
    static int        levelStage = 0;
    private static int[]         choiceIndexes = new int[6];
    static boolean             altMode;
    static int         cellX;
    private static Sprite cursorActor;
    private static int        cellY;
    static short[][]     levelCells;
    static int         cellRows;
    private static int           hintIndex = 0;
    static int         cellCols;
    static int              cellMode = 0;
    private static byte          facingDir;
    static Graphics              graphics;
    private int lastStatus;
    private Image loadBoxImage;
    private Image[] extraImages;
    private byte menuChoice;
    private int                  lastKey;
    private boolean  introShown;
    private int                  offsetX;
    private int                  offsetY;
    private boolean              attackReady;
    private static int  elapsedSeconds;
    private static int  fxCount;
    private static boolean              soundOn = true;
    private static int  holdMask;
    private static int  menuPage;
    private static int     optionIndex;
    private static int      optionMax;
    private static   int     pressedKeys;
    private static int  doubleTapKeys;
    private static int   lastPressKeys;
    private static int           sinceTapCount;
    private static int   keyState;
    private static int[]         keyQueue = new int[6];
    private static int     queueTail;
    private static int           queueHead;
    private static byte[]        animData;
    private static int animCount;
    public static String[] recordNames;
    private static byte[]        recordFlags;
    static Image                 avatar1Image;
    static Image                 avatar2Image;
    static   Image                cgImage3 = null;
    static   Image                cgImage4 = null;
    static byte[][][]        dialogData;
    private static byte[][][]        icons;
    private static DataInputStream dataStream;
    private Image                bgImage2;
    private Image                menuBackground;
    private Sprite leftActor;
    private Sprite partnerActor;
   private static Sprite[]      actorList;
    private static int[]         actorXs;
   private static int[]         actorYs;
    private static boolean[]     actorFlags = new boolean[3];
    private static boolean             fadingOut=false;
    private static boolean             fadingIn=false;
    private static boolean             fadeOut=false;
    private static int   keyRepeatCount;
    private static int   menuIndexA    = 0;
    private Image                buttonImage;
    private Image     buttonImageB;
    private byte                 capHeight;
   private static Image                boxImage;
   static Image                bulletImage;
    static Image                bulletShadow;
    private static Image              explosionImage;
    private Image                explosionFrame;
    private static byte          cursorIndex2Dummy = 0;
    private byte                 explosionStage;
   private Image                smokeImage;
   private int                  iconHalfWidth;
   private int                  iconHeight;
   private Image                bannerImage;
    private Image               bombGlow;
    private Image               bombShadow;
    private Image               cursorImage;
    private Image    iconSheet;
    private static Image         bgImageM;
    private static byte[]        cellStates = new byte[6];
   private static boolean[]     cellOpen = new boolean[6];
   private static boolean[]     cellFlag = new boolean[6];
    private static boolean[]     cellMine = new boolean[6];
    private static boolean[]     cellRevealed=new boolean[6];
    private static byte          cursorRow = 0;
    private static byte        afterWaitDummy = 0;
    private static byte        attackDirDummy = 0;
    static byte        facingDirDummy = (byte)0;
    private byte                 jumpState;
    static byte       selectedRowDummy = -1;
    static byte   selectedColDummy = -1;
    private static boolean              inputLocked = false;
    private static int  inputTimer = 0;
    static int    pauseTimer = 0;
    static int pauseStage = 0;
    private static int  blinkTimer = 0;
    private static boolean              active = true;
    private static int  holdTimer = 0;
    private static int                  listIndex = 0;
    private static int  flashTime = 0;
    private static int   hitStop = 0;
    private static int  deathTimer = 0;
    private static boolean              deathFlag = false;
    private static int    dropX = 0;
    private static int     dropY = 0;
    private static boolean              gameOver;
    private static int  confirmTimer = 0;
    private static int bonusCount      = 0;
   private static int                  dropStart = 0;
    private static int                  dropEnd = 5;
    private static int                  fadeOffset = 0;
    private static int  fadeCountdown = 0;
    private static byte                 dropPhase = 0;
    private static Image                hudImage;
   private Image               hudBarImage;
   private Image               hudIconImage;
    private Image               hudFrameImage;
    private Sprite ratingActor;
    private Image               titleImage;
    private static int      targetX;
   private static int       targetY;
   private Image               menuImage;
   private Image               cardImage;
   private Image                logoImage;
    private static int  animX = 40;
    private static int  animY = 1;
   static         Sprite        dialogSprite;
    private static Sprite enemyActor;
    private static Sprite bossActor;
   private Image               arrowImage;
   private Image               enemyShadow;
   private Image              enemyFrame;
   private static int                  enemyX;
    private static int                  enemyY;
   private Image                blurredImage;
    private static int    animStep = 0;
    private static Image     cachedImage;
    private static byte  flameFrameDummy = 0;
    private static Image         loadingImage;
    private static int                  listPos2 = 0;
   private Image               coinImage;
   private boolean             coinSpin;
    private boolean             coinCollected;
    private Image               cloudFront;
    private static byte   coinKind = 0;
    private byte[]               animFrames2;
    private static byte   coinFlag = 0;
    private Image              itemImage;
    private Image  aboutImage;
    private Image   helpImage2;
   private Image                itemGlow;
    private Image              helpImage;
   private Image                backdropImage;
    private Image                bossImage;
    private Image                bossShadow;
    private Image                chooseIconA;
   private Image                chooseIconB;
    private Image[]              flameImages;
    static boolean               eventSelected = false;
    private static byte   lastActionDummy = -1;
    private Image                menuBackImage;
    private Image    itemImage2;
   private static int                  bounceTime = 260;
   private int[][]  hitBoxes2;
   private int           gridCols;
    private int          ammoFlash;
    private int   gridStep;
    private Image               cursorBack;
   private Image                cursorFront;
   private Image                counterFrame;
   private Image                bonusIcon;
    private Image[]              animFrames;
   private Image                dialogImage;
   private Image               cgBgImage;
    private Image[]     avatarImages;
    private Image                auxImage;
    private boolean              confirmSelected;
    private static int  dialogTimer = 0;
    private static byte  dialogSpeakerDummy = 0;
    static int curTrainingStep;
   private static long                 lastTime;
    private static int[]         frameDelays = new int[] {
        0x00000000, 0x00333333, 0x00666666, 0x00999999, 0x00CCCCCC, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF
    };
    private static int   animIndex = 0;
    private static int[]         altFrameDelays = new int[] {
        0x00000000, 0x00F5F6AB, 0x00F5F685, 0x00F4F557, 0x00F4F63F, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00
    };
    private boolean              paletteDirty;
    private byte                 lastActionByte;
   private static int  bgX;
   private static int            bgY;
    private static int             bgSpeed;
    private static int              bgOffset;
   private static int             flashX;
    private static int             flashY;
    private static int             flashSize;
    private static int             layerH;
    private static int  boxX;
    private static int            boxY;
    private static int             blinkTime;
    private static int blinkCount;
   private static int   blinkRate;
   private static int               clipY;
   private static int                  clipW;
    private static int             clipH;
   private static Image                dialogBoxImage;
   private byte                 scrollDirUp;
    private byte                 scrollDirDown;
    private Image dialogImage2;
    private Image musicOptionImage;
    private Image     vibrationOptionImage;
   private Image                vibrationIconImage;
    private Image frameBoxImage;
   private Image                optionArrowImage;
   private Image                headerImage;
    static boolean              loadingDone = false;
    static boolean   soundEnabled = true;
   private static boolean              inSelectMode = true;
   private static int  currentTrack = -1;
    private static Player         musicPlayer = null;
    private static String[]      musicNames = new String[] {
        "/game_cg","/game_huluwa", "/game_win", "/game_lost", "/heroselect", "/gotoMenugirl", "/canyou", "/lv1", "/lv1", "/lv2",
         "/heroselect", "/lv4", "/lv3"
    };
    private static int  backCount = 1;

    static {
        String[] backgroundPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
                "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
        byte[] backgroundKinds = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
        short[][] buttonPositions = {{36, 279}, {70, 298}, {121, 298}, {180, 298}, {208, 279}};
        short[] iconSizes = {48, 48, 48, 48};
        short[] iconOffsets = {9, 21, 219, 207};
        short[] columnXs = {20, 74, 166, 222};
        short[] rowYs = {60, 180};
        boolean[] unlockFlags = {false, false, false, false, false, false, false, false};
        int[][] touchAreas = {{25, 75, 48, 48}, {133, 75, 48, 48}, {143, 300, 36, 36}, {461, 300, 36, 36}, {456, 78, 72, 72},
                {536, 212, 72, 72}, {456, 168, 72, 72}, {536, 122, 72, 72}, {76, 127, 52, 44}, {76, 226, 52, 44},
                {32, 171, 44, 55}, {128, 180, 44, 55}, {76, 171, 52, 55}};
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        String[] promptTexts = {"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
                "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
                "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
                "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
        byte[] animLengths = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        String[] mimeTypes = {"audio/x-wav", "audio/mpeg"};
        String[] sfxPaths = {"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
    }

    /**
     * Returns true only if value appears in dataBlob. No field is changed.
     */
    private static boolean setState(int value) {
        for (byte i = 0; i < dataBlob.length; i++) {
            if (dataBlob[i] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the rows at indices avatarLeft and avatarRight are searched. Any other row of byteRows
     * is ignored. With the defaults 0 and 4, the rows {6, 14} and {10, 14} are checked.
     */
    private static boolean isInTable(int value) {
        for (int row = 0; row < byteRows.length; row++) {
            if (avatarLeft == row || avatarRight == row) {
                for (int col = 0; col < byteRows[row].length; col++) {
                    if (byteRows[row][col] == value) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
   /**
    * Builds the fixed pool of 200 sprites once. The parallel arrays act as doubly linked lists:
    * delays holds the next link and prevSlot holds the previous link.
    */
   private static void allocateSpritePool() {
        sprites = new Sprite[200];
        delays = new short[200];
        prevSlot = new short[200];
        slotTimers = new short[200];
        columnCounts = new int[200];

        int i = 0;
        while (i < 200) {
            sprites[i] = new Sprite();
            ++i;
        }

        resetSpritePool();
    }

    // Links every slot into the free list (head countdownA); the active list (head activeHead) starts empty.
    private static void resetSpritePool() {
        activeCount = 0;

        int i = 0;
        while (i < 200) {
            delays[i] = (short) (i + 1);
            prevSlot[i] = (short) (i - 1);
            sprites[i].slotIndex = -1;
            sprites[i].clear();
            // Each slot gets a distinct negative starting key, -i - 64 (slot 0 gives -64, slot 3
            // gives -67). Because of this, a generated key can never collide with a named key of
            // zero or more.
            columnCounts[i] = -i - 64;
            ++i;
        }

        // Slot 0 is the first free slot and slot 199 the last, so the free list runs 0 -> 1 -> ...
        // -> 199.
        prevSlot[0] = -1;
        delays[199] = -1;
        activeHead = -1;
        countdownA = 0;
    }
    /**
     * Takes the head of the free list and links that slot in as the new head of the active list.
     * It returns null when the free list is empty (countdownA < 0) or when Sprite.attach refuses
     * the slot. A key of zero or more names a level object and is recorded in altShortTable. A
     * negative key gets the slot's generated key from columnCounts instead.
     */
    static Sprite allocSprite(int key, boolean force) {
        short slot;
        if ((slot = (short) countdownA) < 0) {
            return null;
        }

        // A named key that already maps to a live slot is refused, unless force is set. With
        // force, the old mapping in altShortTable is overwritten by the new slot.
        boolean free = !(key >= 0 && !force && altShortTable[key] >= 0);

        if (free && sprites[slot].attach(slot, key)) {
            if (key >= 0) {
                altShortTable[key] = slot;
            } else {
                key = sprites[slot].listIndex = columnCounts[slot];
            }

            // Unlinks the slot from the free list. The next free slot becomes the new head, so its
            // back link is cleared.
            if ((countdownA = delays[slot]) >= 0) {
                prevSlot[countdownA] = -1;
            }

            delays[slot] = (short) activeHead;
            if (activeHead >= 0) {
                prevSlot[activeHead] = slot;
            }

            activeHead = slot;
            ++activeCount;
            // Only named objects are activated here. Slots allocated under a generated negative
            // key are returned without calling activate.
            if (key >= 0) {
                sprites[slot].activate();
            }

            return sprites[slot];
        }
        return null;
    }
    /**
     * This reverses allocSprite. It unlinks the slot from the active list and pushes it onto the
     * front of the free list. It returns null if detach refuses, or if anything throws, for
     * example an out-of-range slot.
     */
    static Sprite freeSprite(int slot) {
        try {
            if (!sprites[slot].detach()) {
                return null;
            }

            int key;
            if ((key = sprites[slot].listIndex) >= 0) {
                altShortTable[key] = -1;
            } else {
                // Shifting the generated key by 64 makes old handles stale. Slot 5 starts with key
                // -69; after one free it holds -133, so findSprite(-69) no longer matches it.
                columnCounts[slot] -= 64;
            }

            // Stitches the neighbours together. When there is no previous link, the slot was the
            // head, so activeHead moves to the next slot.
            if (prevSlot[slot] >= 0) {
                delays[prevSlot[slot]] = delays[slot];
            } else {
                activeHead = delays[slot];
            }

            if (delays[slot] >= 0) {
                prevSlot[delays[slot]] = prevSlot[slot];
            }

            prevSlot[slot] = -1;
            delays[slot] = (short) countdownA;
            if (countdownA >= 0) {
                prevSlot[countdownA] = (short) slot;
            }

            countdownA = slot;
            --activeCount;
            return sprites[slot];
        } catch (Exception e) {
            return null;
        }
    }

   /**
    * A non-negative key resolves through altShortTable and is allocated on demand (with force)
    * when nothing is mapped. A negative key is turned back into a slot from its low six bits and
    * is accepted only if it still equals that slot's current generated key. Otherwise the result
    * is null.
    */
   private static Sprite findSprite(int numKey) {
        int index;
        if (numKey >= 0) {
            index = altShortTable[numKey];
        } else {
            // Worked example: for key -69, 69 & 0x3f = 5, which is checked against
            // columnCounts[5].
            int slot = -numKey & 0x3f;
            index = numKey == columnCounts[slot] ? slot : -1;
        }
        if (index < 0) {
            if (numKey >= 0) {
                return allocSprite(numKey, true);
            }
            return null;
        }
        return sprites[index];
    }
    /**
     * Clearing the selection sets flag 0x40 in the selected object's level flags before its sprite
     * is freed. This happens only if a sprite is mapped for cursorIndex.
     */
    private static void clearSelection() {
        pendingIndex = -1;
        colorA = -1;
        short slot;
        if ((slot = altShortTable[cursorIndex]) >= 0) {
            levels[cursorIndex] |= 0x40;
            freeSprite(sprites[slot].slotIndex);
        }

        cursorIndex = -1;
        selectedActor = null;
        paused2 = false;
        paused = false;
        lastSlot = -1;
    }
    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
    }
   /**
    * Only the first scrollA entries of altShortTable are cleared. This matches the loop bound used
    * for spawning in updateSprites.
    */
   private static void resetAll() {
        resetSpritePool();
        menuIndex = 0;

        int i = 0;
        while (i < scrollA) {
            altShortTable[i] = -1;
            ++i;
        }

        pendingIndex = -1;
        colorA = -1;
        cursorIndex = -1;
        selectedActor = null;
        paused2 = false;
        resetScroll();
        rectA[0] = 0;
        rectA[1] = 0;
        rectA[2] = 0;
        rectA[3] = 0;
        System.gc();
    }

    private static void updateSprites() {
        int slot = activeHead;
        if (hasFlag(1)) {
            if (!altMode) {
                // The cell row is chosen by avatarLeft and offset by cellX, giving cellX +
                // avatarLeft * cellRows.
                short[] cell = levelCells[cellX + avatarLeft * cellRows];
                if (cursorActor.kind != 17) {
                    if (cell[0] == 0) {
                        if (Sprite.hud.state == 0) {
                            if (cell[1] == 30) {
                                if (isHeld(Sprite.hud, 16384)) {
                                    triggerAction();
                                }
                            } else if (cell[1] == 40) {
                                if (isHeld(Sprite.hud, 32768)) {
                                    triggerAction();
                                }
                            } else if (cell[1] == 2) {
                                // The shift binds after the addition, so this tests bit (4 +
                                // cell[1]). With cell[1] = 2 that is 1 << 6 = 64, and with cell[1]
                                // = 5 it is 1 << 9 = 512.
                                if (isHeld(Sprite.hud, 1 << 4 + cell[1])) {
                                    triggerAction();
                                } else if (isHeld(Sprite.hud, 1)) {
                                    triggerAction();
                                }
                            } else if (cell[1] == 5) {
                                if (isHeld(Sprite.hud, 1 << 4 + cell[1])) {
                                    triggerAction();
                                } else if (isHeld(Sprite.hud, 1048576)) {
                                    triggerAction();
                                }
                            } else if (isHeld(Sprite.hud, 1 << 4 + cell[1])) {
                                triggerAction();
                            }
                        }
                    } else if (Sprite.hud.priority < Sprite.opponent.priority) {
                        if (Sprite.hud.kind == cell[1]) {
                            triggerAction();
                        }
                    } else if (cell.length > 3) {
                        if (Sprite.hud.kind == cell[3]) {
                            triggerAction();
                        }
                    } else if (Sprite.hud.kind == cell[1]) {
                        triggerAction();
                    }
                }
            } else if (isKeyPressed(131072)) {
                reset(3072);
                setScreen(9);
            }
        }

        // The next link is read before update because update may free the current slot. Freeing
        // rewrites delays[slot] to point into the free list.
        for (; slot >= 0; slot = countdownB) {
            countdownB = delays[slot];
            sprites[slot].update();
        }

        // A pending sequence runs over several frames. On its first frame (colorA < 0), every
        // active sprite's order is reset to -1 and the sprites listed in heightMap are given
        // orders 0, 1, 2 and so on. After that, each frame advances frameIndex by 3 until colorA
        // reaches columnTable[pendingIndex], and then the selection is cleared.
        if (pendingIndex >= 0) {
            if (colorA < 0) {
                for (int active = activeHead; active >= 0; active = delays[active]) {
                    sprites[active].order = -1;
                }

                colorA = 0;
                frameIndex = 0;

                for (int i = 0; i < layerFlags[pendingIndex]; i++) {
                    // findSprite allocates missing entries with force, so this returns a sprite
                    // for any non-negative key as long as the pool is not exhausted.
                    Sprite sprite = findSprite(heightMap[pendingIndex][i]);
                    sprite.order = i;
                    sprite.phase = 0;
                    sprite.timer = 0;
                    sprite.setup();
                }

                colorA = 1;
                frameIndex = 3;
                paused2 = true;
                paused2 = true;
            } else {
                frameIndex += 3;
                if (++colorA >= columnTable[pendingIndex]) {
                    clearSelection();
                }
            }
        }

        // Spawns level objects that currently have no sprite. An object whose flag 0x10 is clear
        // must overlap the view rectangle rectA. If it overlaps and has neither flag 4 nor flag
        // 0x400, it is spawned at once. Any other object is spawned only when it is lastSlot and
        // flag 0x400 is clear.
        for (int i = 0; i < scrollA; i++) {
            int flags = levels[i];
            if (altShortTable[i] < 0) {
                spawn:
                {
                    outside:
                    {
                        if ((flags & 0x10) == 0) {
                            short[] view = rectA;
                            short[] rect = Sprite.rect;
                            rect[0] = coords[i << 2];
                            rect[1] = coords[(i << 2) + 1];
                            rect[2] = coords[(i << 2) + 2];
                            rect[3] = coords[(i << 2) + 3];
                            if (!LevelData.intersects(view, rect)) {
                                break outside;
                            }
                        }
                        if ((flags & 4) == 0 && (flags & 0x400) == 0) {
                            break spawn;
                        }
                    }
                    if (lastSlot != i || (flags & 0x400) != 0) {
                        continue;
                    }
                }
                allocSprite(i, false);
            }
        }

        menuIndex++;
    }
    private void initLevelLayout() {
        // Centres a 320-wide view in the level width. For currentLevel2 = 480 this gives scrollX =
        // 80, leftX = 160 and cameraY = 320, each 80 pixels in from the view's edges.
        scrollX = currentLevel2 - 320 >> 1;
        scrollY = 0;
        cameraX = 190;
        bottomY = 190;
        leftX = scrollX + 80;
        cameraY = scrollX + 320 - 80;
        Sprite.clearAll();
        // Positions are passed as fixed-point values shifted left by 8 bits. A y of 190 becomes
        // 48640.
        Sprite first = Sprite.create(0 + avatarLeft, 0, leftX << 8, cameraX << 8, false);
        Sprite second;
        // Flags 8 and 32 each mean a single-fighter layout. In that case second stays null, and
        // the later leave call is guarded by the same test.
        if (hasFlag(8) || hasFlag(32)) {
              second = null;
        } else {
              second = Sprite.create(0 + avatarRight, 0, cameraY << 8, bottomY << 8, true);

            if (!hasFlag(16)) {
                sprites3[17].renderer = sprites2[17];
            }
        }

        if (!hasFlag(16)) {
            first.enter();
            if (!hasFlag(8) && !hasFlag(32)) {
                second.leave();
            }
        }

        Sprite.ready = true;
        // The two lists and the pending count are replaced on every layout, so nothing queued from
        // a previous level carries over.
        Sprite.listA = new Vector<>();
        Sprite.listB = new Vector<>();
        Sprite.pendingCount = 0;
        if (hasFlag(1)) {
            Sprite.start();
        }

    }


}
