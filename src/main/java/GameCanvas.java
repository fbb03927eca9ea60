/*
 * Runs every screen of the game on one canvas. A thread from startLoop repaints about every 50 ms,
 * and paint draws the screen whose id is in cellCols, consuming one key snapshot per frame from
 * those queued by keyPressed and keyReleased. setScreen does each screen's entry setup, and menus
 * animate in and out through beginEntering, setPendingAction and updateTransition before
 * switching. updateLoading loads a level one step per frame into static tables, and fights run on
 * a pool of 200 sprites chained into active and free lists by parallel index arrays. Mode flags
 * live in the bits of cellY, and most state is static and shared with Sprite, LevelData and
 * Layout.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Created once in the constructor. Screen 67 opens its text box for the ranking challenge and
     * waits for NameInput.done before going on to that mode's hero select.
     */
    private NameInput nameInput;
    /**
     * While SplashScreen.finished is false, run, paint and keyPressed all hand their work to this
     * object instead of the game screens.
     */
    private static SplashScreen splash = null;
    /**
     * Summed over won rounds by handleRoundResult and zeroed with the bonuses in resetBonuses.
     * releaseLevel runs resetBonuses for every newly loaded level.
     */
    private static int ratingCombo;
    private static int ratingTime;
    private static int ratingHealth;
    /**
     * Box image shared by the tutorial text, the story dialogue and the intro. Several screens
     * load it, and clearImages and releaseImages set it to null, so each user loads it again
     * before drawing.
     */
    private static Image helpTrainingBack;
    private Image canvasImage;

    private static boolean paused;

    /**
     * Indexed by sheet id: loadSheet and the mirror copy load sheetNames[id]. The order has to
     * match the ids used elsewhere: 0 to 5 for heroes, 25 for faces, 26 to 31 for the select
     * poses, 45 for the mode carousel and 47 for the panel actor. With 48 names, updateLoading
     * spends steps 3 to 50 on sheets.
     */
    private static String[] sheetNames = new String[]{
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

    /**
     * These sheet ids are loaded for every level, whatever the level mask says. The HUD also
     * divides the item icon strip by this array's length, so adding an entry narrows every item
     * icon.
     */
    static final byte[] itemSheets = new byte[] { 19, 21, 22, 23, 24 };

    /**
     * Row n lists the extra sheet ids used by hero n. Only the rows of the two fighters in play
     * count when a level is loaded.
     */
    private static byte[][] heroExtraSheets = new byte[][] {
        { 6, 14 }, { 7, 14 }, { 8, 14 }, { 9, 14 }, { 10, 14 }
    };

    /** One sheet slot per image name: the loader walks every slot and loads it by its name. */
    static final int sheetCount = sheetNames.length;
    /**
     * A null entry means not loaded. loadSheet fills an entry only while it is null, and
     * releaseLevel nulls them all, so each level starts without sheets.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[sheetCount];
    /**
     * Built by updateLoading only when both fighters use the same hero, as a second copy of that
     * hero's sheet made with createImages(1, 0).
     */
    public static SpriteSheet mirrorSheet;

    /**
     * One entry per record of /a.bin, built in loadLogoRes. A record flagged with the high bit
     * reuses an earlier entry's object, so setting a renderer on one such entry sets it for every
     * entry sharing that object.
     */
    static SpriteData[] spriteData;
    /**
     * The bytes of the current stage, cut out of /c.bin by loadStageFile and parsed by
     * parseStageTable. releaseLevel drops them.
     */
    static byte[] stageData;
    /**
     * Byte offset of each object record inside stageData.
     */
    static int[] objectOffsets;
    /**
     * Four values per object, starting at index i * 4. updateSprites copies them into Sprite.rect
     * to test them against viewRect.
     */
    static short[] objectRects;
    private static int dataCount;

    /**
     * 200 sprites made once and reused. A slot index is both the index here and the link value
     * stored in nextSlot, prevSlot and drawNext.
     */
    static Sprite[] sprites;
    /**
     * Next link shared by two lists: the active sprites starting at activeHead and the free slots
     * starting at freeHead. -1 ends either list.
     */
    static short[] nextSlot;
    private static short[] prevSlot;
    /**
     * First active slot, or -1 when no sprite is active.
     */
    static int activeHead;
    private static int   freeHead;
    /*** 按优先级排列好的精灵类索引列表。 ***/
    private static short[] drawNext;
    /**
     * Holds the next slot while a loop visits sprites, so a sprite freed during its own update
     * does not break the walk. paintScene reuses it to walk its draw list.
     */
    private static int walkSlot;
    /**
     * Generated key currently valid for each slot. allocSprite gives it to sprites that have no
     * level object, and findSprite accepts a negative key only while it still matches.
     */
    private static int[] slotKeys;
    private static int activeCount;
    static int frameCount2 = 0;
    private static int sceneCount;
    /**
     * Frames each scene runs. updateSprites clears the selection once sceneFrame reaches this
     * count.
     */
    private static short[] sceneLengths;
    private static byte[] sceneActorCounts;
    /**
     * Object keys of the sprites taking part in each scene, looked up through findSprite when the
     * scene starts.
     */
    private static short[][] sceneActors;
    /**
     * Script bytes of each scene actor, eight bytes per script row as read by parseStageTable.
     */
    static byte[][][] sceneScripts;

    /**
     * Scene to run, or -1 for none. clearSelection, resetAll and releaseLevel all put it back to
     * -1.
     */
    static int pendingScene;
    /**
     * Frames the pending scene has run. -1 means it has not started, which makes updateSprites do
     * the start-up pass first.
     */
    static int sceneFrame;
    static int sceneTime;
    private static int selectedObject;
    private static Sprite selectedActor;
    private static boolean scenePlaying;
    /**
     * Camera x in level pixels. paintScene shifts the backdrop by it, and the placement methods
     * add it to sprite positions.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Visible area tested against object rectangles to decide which level objects spawn. The
     * resets here only zero it.
     */
    private static short[] viewRect = new short[4];
    private static int objectCount;
    static int[] objectFlags;
    private static int currentLevel;
    /**
     * Slot of each level object's live sprite, or -1 when it has none. It is sized to objectCount
     * when a stage is parsed.
     */
    private static short[] objectSlots;
    private static int poolTicks;
    /**
     * Object index that updateSprites spawns even when it is out of view or has flag 4, as long as
     * its flag 0x400 is clear. -1 selects none.
     */
    private static int           lastSlot = -1;
    private static int           leftStartX;
    private int leftStartY;
    private static int rightStartX;
    private int rightStartY;
    static int  offsetX2       = 0;
    static int       gameMode   = 0;
    private Image backdrop;
    /**
     * Width of the current backdrop image, set by updateLoading. initLevelLayout centres the
     * 320-pixel view in it.
     */
    public static int levelWidth;
    private static int levelHeight;
    private Image backLayerImage;
    private Image cloudImage;
    private boolean dirty;
    static boolean bgmOn;
    private static TopList topList;
    private static RankingStore battleController;
    /**
     * Three texts for the ranking store. NameInput.newRankingEntry fills it when a
     * ranking-challenge hero is picked, the result screen writes the score into [2], and all three
     * are blanked after submission.
     */
    private static String[]      rankingEntry = new String[]{
        "","",""
    };
    private static Sprite        dialogActor;
    private static boolean       wasHidden = false;
    private boolean isServerSelected;
    private Image healthBarTop;
    private Image healthBarBase;
    private int healthBarWidth;
    private Image leftGaugeImage;
   static Image cursorImage2;
    private int gaugeWidth;
    /**
     * [0] holds the normal stock digits. [1] is the blink set, used for a single frame whenever
     * stockBlink asks for it.
     */
    private static Image[]       stockDigits = new Image[2];
    private static Image scoreDigits;
    private static Image timerDigits;
    private Image comboDigits;
    private static Image menuIcon;
    private Image rightGaugeImage;
    /**
     * Raised one step per HUD frame toward the left gauge's fill width. drawFightHud only ever
     * raises it.
     */
    static  int                  barProgress;
    private Image itemIcons;
   /**
    * Equals the length of itemSheets, which is 5.
    */
   private static byte itemIconCount = (byte) itemSheets.length;
    private static short itemIconWidth;
    private static short itemIconHeight;
    private Image winIcons;
    private static int winIconWidth;
    static boolean              drawing;
    /**
     * Hero id of the left fighter. It picks the HUD portrait, the win-icon column, the hero sheet,
     * the row of heroExtraSheets and, in training, the block of lesson rows.
     */
    static int         avatarLeft = 0;
    /**
     * Hero id of the right fighter. In arcade it comes from ladder after the first fight, and it
     * also picks the fight music track 7 + avatarRight.
     */
    static int         avatarRight = 4;
    private static short[]       cursorPos = new short[2];
    static  boolean              frameDrawn;
    private byte flameTick;
    private byte flameFrame;
    static  boolean[]                stockBlink = new boolean[2];
    /**
     * Round clock in frames. It is reloaded from Sprite.clock each round and counted down by
     * updateTimer on the fight screen.
     */
    static int          roundClock;
    private static int comboSide;
    private static int comboState;
    private static int            comboCount;
    /**
     * Longest chain landed on player2 in this match. resetBattle clears it, and it is shown as the
     * first result line.
     */
    static int            bestCombo;
   private static int            comboBonus;
   private static int            timeBonus;
    private static int            healthBonus;
    private Image                bigImageA;
    private Image                barImage;
    static  int    bossPhase;
    /**
     * Set by startFlash and at time-out. While it is set, every key query answers false and
     * updateTimer stops the clock.
     */
    static boolean fightFrozen;
    /**
     * Round result code read by handleRoundResult. At time-out updateTimer sets 0 (left ahead), 1
     * (right ahead) or 2 (equal health). The value -1 from resetTimers means no result yet.
     */
    static int bonusCounter;
    /**
     * One flag per fighter. When both are set and no hit sequence runs, updateRound ends the
     * round.
     */
    static  boolean[]    playerDone = new boolean[2];
    static int flashRed;
    static int flashGreen;
    static int flashBlue;
    /**
     * True while a hit sequence from flashSteps runs. paintScene also checks it before filling the
     * screen once with flashRed, flashGreen and flashBlue.
     */
    static boolean flashRunning;
     static boolean                   flashStepDue = false;
    /**
     * Rows of [ticks per step, step count] stepped by updateRound. The fill colour for each row is
     * in the same row of flashColors.
     */
    static short[][]     flashSteps  = new short[0][];
   static short[][]     flashColors = new short[0][];
    private static int  flashRow;
    private static int  flashTick;
    private static int  flashRepeat;
    private static boolean               soundPlaying = false;
    private static int           chargeCount;
    static int           numberEndX;
   static boolean               roundDrawn = false;
    static  boolean[]    chargeFlags = new boolean[2];
    private static int           fadeStep;
    private static int fadeSpeed = 2;
    private static int           fadeTarget = 20;
    /**
     * Letterbox animation state for updateFade: 1 grows toward fadeTarget, 0 shrinks to zero, and
     * any other value, such as the -1 updateFade leaves behind, means idle.
     */
    private static int           fadeState;
    /**
     * Stocks carried between rounds. updateRoundEnd copies them back into stats[4] and stats[5]
     * for the next round.
     */
    static short         leftStock;
    static short          rightStock;
    static boolean              resultPending;
    /**
     * Index of the current arcade fight into ladder. The hero select resets it to 0 when a hero is
     * picked.
     */
    static int        levelStage = 0;
    /**
     * Hero ids of the arcade opponents, filled by drawSelectCells when a hero is picked.
     */
    private static int[]         ladder = new int[6];
    static boolean lessonsDone;
    /**
     * Index of the current training lesson within the left hero's block of lessons. It also picks
     * the lesson text fontTexts[cellX].
     */
    static int cellX;
    private static Sprite tutorialCursor;
    /** Bit flags managed by reset, setFlag, hasFlag and clearFlag. */
    private static int        cellY;
    /**
     * Lesson rows, lessonCount per hero. [0] is 0 for a key lesson, [1] holds the key or kind
     * expected, [2] is passed to Sprite.create for the cursor sprite, and an optional [3] holds a
     * second kind to check.
     */
    static short[][] lessons;
    static int lessonCount;
    /**
     * Progress of updateLoading. A value of 0 starts a level load, and the gauge shows this step
     * number, which reaches 100 at the end.
     */
    private static int           loadStep = 0;
    /**
     * Current screen id: paint dispatches on it and setScreen changes it.
     */
    static int cellCols;
    /**
     * Frames spent on the current screen. setScreen zeroes it and paint raises it before drawing,
     * so the value 1 marks a screen's first frame.
     */
    static int              screenFrame = 0;
    /*** 上次访问该Canvas 时的状态标志。 ***/
    private static byte prevScreen;
    /**
     * The Graphics of the current paint call, kept so the static drawing helpers and logError can
     * draw without being handed one.
     */
    static Graphics graphics;
    private int lastStatus;
    private Image loadBoxImage;
    private Image[] extraImages;
    private byte menuChoice;
    private int                  lastKey;
    private boolean introShown;
    private int offsetX;
    private int offsetY;
    private boolean              attackReady;
    private static int  elapsedSeconds;
    /**
     * Screen to return to from the pause menu, set by hideNotify and checkPauseKey.
     */
    private static int pausedScreen;
    /**
     * Answer to the sound question. While it is false, playTrack does nothing.
     */
    private static boolean              soundOn = true;
    /**
     * Key bits set through addAiPress, addAiDoubleTap and addAiHold for sprites other than the
     * player. clearAiKeys zeroes all three.
     */
    private static int  aiPressedKeys;
    private static int  aiDoubleTapKeys;
    private static int     aiHeldKeys;
    /**
     * Key bits that were down in the last snapshot updateKeys consumed.
     */
    private static int      heldKeys;
    /**
     * Bits that went down in this frame's snapshot and were not down in the previous one.
     */
    private static   int     pressedKeys;
    private static int  doubleTapKeys;
    private static int   lastPressKeys;
    /**
     * Frames since the last new press, used by updateKeys to detect double taps.
     */
    private static int           sinceTapCount;
    /**
     * Live key bits, updated by keyPressed and keyReleased. updateKeys falls back on this value
     * when the queue is empty.
     */
    private static int   keyState;
    /**
     * Ring buffer of key snapshots passed from the key events to paint. One slot always stays
     * empty, so it holds at most five.
     */
    private static int[]         keyQueue = new int[6];
    private static int     queueTail;
    private static int           queueHead;
    /**
     * Big-endian 4-byte end offset of each stage inside the data area of /c.bin.
     */
    private static byte[]        stageEnds;
    private static int stageCount;
    /**
     * Strings read from /s.bin. loadLessons parses entry 415 as a count, and the lesson rows are
     * read starting at record 416.
     */
    public static String[] stringTable;
    /**
     * Flag byte per /a.bin record. The high bit marks a shared record, and the low seven bits give
     * the index of the record it shares.
     */
    private static byte[]        dataFlags;
    static Image avatar1Image;
    static Image avatar2Image;
    static   Image                cgImage3 = null;
    static   Image                cgImage4 = null;
    /**
     * Texts of the game or menu font: fontTexts[text][glyph] is an 18-byte 12x12 bitmap.
     */
    static byte[][][] fontTexts;
    private static byte[][][] loadingFontTexts;
    /**
     * Kept open across loadLogoRes ticks 5, 10 and 15, because the records are read over two
     * separate frames.
     */
    private static DataInputStream dataStream;
    private Image bgImage2;
    private Image menuBackground;
    private Sprite leftActor;
    private Sprite faceActor;
   /**
    * One select pose per hero-select cell. paintHeroSelect builds them when they are missing, and
    * releaseImages drops them.
    */
   private static Sprite[] heroActors;
    private static int[]         actorXs;
   private static int[]         actorYs;
    private static boolean[]     actorFlags = new boolean[3];
    /**
     * Transition flags. enteringScreen is set while a screen animates in, screenEntered for the
     * one frame after that, and leavingScreen while it animates out toward pendingScreen. Menu
     * input is read only when all three are false.
     */
    private static boolean             enteringScreen=false;
    private static boolean             screenEntered=false;
    private static boolean             leavingScreen=false;
    private static int pendingScreen;
    private static int   menuIndexA    = 0;
    private Image softKeyLabels;
    private Image softKeyBack;
    private byte softKeyHeight;
   private static Image boxImage;
   static Image                dateSeparators;
    static Image                smallDigits;
    private static Image              explosionImage;
    private Image volumeSlots;
    /**
     * Cursor shared by the mode carousel (0 to 3) and the hero select (0 to 5). setScreen zeroes
     * it on entry to both.
     */
    private static byte          cursorIndex2 = 0;
    private byte                 explosionStage;
   private Image                smokeImage;
   private int                  iconHalfWidth;
   private int                  iconHeight;
   private Image                bannerImage;
    private Image               bombGlow;
    private Image               bombShadow;
    private Image               cursorImage;
    private Image    iconSheet;
    private static Image         soundQuestionImage;
    /**
     * Highlight level of each select cell, from 0 to 20, moved by 6 each frame.
     */
    private static byte[]        cellGlow = new byte[6];
   private static boolean[]     selectedShown = new boolean[6];
   private static boolean[]     hoveredShown = new boolean[6];
    private static boolean[]     cellChosen = new boolean[6];
    private static boolean[]     cellPicked=new boolean[6];
    /**
     * Frames left in the blink of the chosen cell; odd counts show the cell.
     */
    private static byte          selectedBlinks = 0;
    private static byte        pickBlinks = 0;
    private static byte        attackDir = 0;
    static byte        facingDir = (byte)0;
    private byte jumpState;
    /**
     * Holds the help page, the pause-menu row or the selected select cell, depending on the
     * screen. On the select screens, -1 means none.
     */
    static byte       selectedRow = -1;
    static byte   selectedCol = -1;
    /**
     * True from the fire press on the hero select until the pick blink ends, and it blocks further
     * select input meanwhile.
     */
    private static boolean              heroPicked = false;
    private static int  pickTimer = 0;
    static int    pauseTimer = 0;
    static int pauseStage = 0;
    private static int  blinkTimer = 0;
    private static boolean              active = true;
    /**
     * Current letterbox bar height used by drawLetterbox and animated by updateFade.
     */
    private static int  letterboxHeight = 0;
    private static int                  listIndex = 0;
    private static int  flashTime = 0;
    private static int   hitStop = 0;
    private static int  deathTimer = 0;
    private static boolean              deathFlag = false;
    private static int    dropX = 0;
    private static int     dropY = 0;
    private static boolean              gameOver;
    private static int  loadTicks = 0;
    private static int bonusCount      = 0;
   private static int                  dropStart = 0;
    private static int                  dropEnd = 5;
    private static int                  fadeOffset = 0;
    private static int  fadeCountdown = 0;
    private static byte                 dropPhase = 0;
    private static Image                allClearImage;
   private Image               hudBarImage;
   private Image               hudIconImage;
    private Image               hudFrameImage;
    private Sprite ratingActor;
    private Image titleImage;
    private static int      targetX;
   private static int       targetY;
   private Image               menuImage;
   private Image               cardImage;
   private Image                logoImage;
    private static int  animX = 40;
    /**
     * Logo drop offset for screen 98. It starts at 1 and rises by 15 a frame to 211, which leaves
     * the logo's top at y 21.
     */
    private static int  logoY = 1;
   /**
    * Mode carousel actor on sheet 45. createMenuActors creates it, and drawModeSelect positions
    * and paints it by hand.
    */
   static Sprite modeCarousel;
    private static Sprite enemyActor;
    private static Sprite bossActor;
   private Image               arrowImage;
   private Image               enemyShadow;
   private Image              menuLabels;
   private static int                  menuLabelWidth;
    private static int                  menuLabelHeight;
   private Image                blurredImage;
    private static int    animStep = 0;
    private static Image     cachedImage;
    private static byte  flameFrameDummy = 0;
    private static Image         loadingImage;
    private static int                  gaugeIconFrame = 0;
   private Image coinImage;
   private boolean             coinSpin;
    private boolean             coinCollected;
    private Image               menuFrame;
    private static byte   menuIdleFrames = 0;
    private byte[] animFrames2;
    private static byte   coinFlag = 0;
    private Image              itemImage;
    private Image  aboutImage;
    private Image   helpTitleImage;
   private Image                itemGlow;
    private Image markerImage;
   private Image                backdropImage;
    private Image                bossImage;
    private Image                bossShadow;
    private Image                chooseIconA;
   private Image                chooseIconB;
    private Image[] flameImages;
    static boolean               eventSelected = false;
    private static byte   eventIndex = -1;
    private Image pauseLabelsLit;
    private Image pauseLabels;
   private static int                  bounceTime = 260;
   private int[][] markerRects;
   private int headerY;
    private int leftArrowShift;
    private int rightArrowShift;
    private Image loadDigits;
   private Image loadBarParts;
   private Image loadingTitle;
   private Image                bonusIcon;
    private Image[] storyImages;
   private Image dialogImage;
   private Image cgBgImage;
    private Image[] speakerImages;
    private Image auxImage;
    private boolean introSecondPart;
    /**
     * Scroll offset of the closing text, in 1/16 pixels.
     */
    private static int  scrollPos = 0;
    /**
     * Current intro page (0 to 10) on screen 108, or the phase (0 to 2) of the closing scroll on
     * screen 111.
     */
    private static byte  dialogSpeaker = 0;
    /**
     * Current story step, an index into LevelData.stageTable. updateLoading advances it as each
     * story fight is loaded.
     */
    static int curTrainingStep;
   /**
    * Time of the last fade step taken by drawFadingText.
    */
   private static long                 lastTime;
    /**
     * Ten steps. drawFadingText moves fadeIndex through them and stops on the last one, and the
     * intro accepts its key from index 8 on.
     */
    private static int[]         fadeColors = new int[] {
        0x00000000, 0x00333333, 0x00666666, 0x00999999, 0x00CCCCCC, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF
    };
    private static int   fadeIndex = 0;
    private static int[]         yellowFadeColors = new int[] {
        0x00000000, 0x00F5F6AB, 0x00F5F685, 0x00F4F557, 0x00F4F63F, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00, 0x00FCFF00
    };
    private boolean              paletteDirty;
    private byte lastAction;
   private static int bgX;
   private static int bgY;
    private static int bgSpeed;
    private static int bgOffset;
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
   private static Image dialogBoxImage;
   private byte                 leftPageArrowShift;
    private byte                 rightPageArrowShift;
    private Image pageDigits;
    private Image musicOptionImage;
    private Image     vibrationOptionImage;
   private Image                vibrationIconImage;
    private Image frameBoxImage;
   private Image                optionArrowImage;
   private Image                headerImage;
    static boolean              loadingDone = false;
    static boolean   soundEnabled = true;
   private static boolean              inSelectMode = true;
   /**
    * Track now playing, or -1. playTrack ignores a request for the track already playing.
    */
   private static int  currentTrack = -1;
    private static Player         musicPlayer = null;
    /**
     * Indexed by track id. Tracks 5 and 6 are played as MP3 and the rest as MIDI. The fight track
     * is 7 + avatarRight, so the table needs entries up to 12.
     */
    private static String[]      musicNames = new String[] {
        "/game_cg","/game_huluwa", "/game_win", "/game_lost", "/heroselect", "/gotoMenugirl", "/canyou", "/lv1", "/lv1", "/lv2",
         "/heroselect", "/lv4", "/lv3"
    };
    /**
     * Music volume step from 0 to 5. setVolume multiplies it by 20, and stepping down to 0 stops
     * the music.
     */
    private static int  backCount = 1;
	/**
	 * Setting this ends the run loop.
	 */
	static boolean stopped;
  private static String[] textTable;
  static byte[] byteData;
  static int stageIndex;
  private static int tickCount;
  private static int tickLimit;
  private static boolean initialized;
  private static int rowCount;
  private boolean shown;
  private static int bonusScore;
  private Image scoreHeaderImage;
  private Image scorePanelImage;
  static boolean shaking;
  /**
   * Height of each black bar, one from the top and one from the bottom. 120 closes the screen
   * completely and 0 leaves it open; updateRoundEnd grows it to 240 before ending a round.
   */
  static int barsHeight;
  private static boolean boardLocked;
  private Image panelImageB;
  private Image panelImageC;
  private static boolean boardActive;
  private static int waitTicks;
  private static int moveCount;
  private static int clearCount;
  private static byte boardState;
  private Image portraitLeft;
  private Image portraitRight;

    public static int touchFrameMap;
    
    private Image backBuffer;

    private static byte[][] byteTables;
	private static int queueSize;

	private Image panelImage;
    static int frameTick;
    private int viewOffset;
    private Image overlayImage;
    private static int markerX;
    private static int markerY;
    private static int markerWidth;
    private static int markerHeight;
    private static int markerStep;
    private Image[] frameImages;
    static Image screenImage;
    static int stateValue;
    private static int savedValue;

    public static int sharedValue;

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
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        String[] promptTexts = {"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
                "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
                "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
                "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
        byte[] animLengths = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        String[] mimeTypes = {"audio/x-wav", "audio/mpeg"};
        String[] sfxPaths = {"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
    }

    /**
     * Returns true only if value appears in itemSheets. No field is changed.
     */
    private static boolean isItemSheet(int value) {
        for (byte i = 0; i < itemSheets.length; i++) {
            if (itemSheets[i] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the rows at indices avatarLeft and avatarRight are searched. Any other row of heroExtraSheets
     * is ignored. With the defaults 0 and 4, the rows {6, 14} and {10, 14} are checked.
     */
    private static boolean isHeroExtraSheet(int value) {
        for (int row = 0; row < heroExtraSheets.length; row++) {
            if (avatarLeft == row || avatarRight == row) {
                for (int col = 0; col < heroExtraSheets[row].length; col++) {
                    if (heroExtraSheets[row][col] == value) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
   /**
    * Builds the fixed pool of 200 sprites once. The parallel arrays act as doubly linked lists:
    * nextSlot holds the next link and prevSlot holds the previous link.
    */
   private static void allocateSpritePool() {
        sprites = new Sprite[200];
        nextSlot = new short[200];
        prevSlot = new short[200];
        drawNext = new short[200];
        slotKeys = new int[200];

        int i = 0;
        while (i < 200) {
            // Sprites are constructed only here. Later resets only clear and relink them.
            sprites[i] = new Sprite();
            ++i;
        }

        resetSpritePool();
    }

    // Links every slot into the free list (head freeHead); the active list (head activeHead) starts empty.
    private static void resetSpritePool() {
        activeCount = 0;

        int i = 0;
        while (i < 200) {
            // Chains slot i forward to i + 1 and back to i - 1. The two ends are fixed right after
            // the loop, giving one free list 0, 1, ..., 199.
            nextSlot[i] = (short) (i + 1);
            prevSlot[i] = (short) (i - 1);
            // Stays -1 until attach gives the sprite its slot.
            sprites[i].slotIndex = -1;
            sprites[i].clear();
            // Each slot gets a distinct negative starting key, -i - 200 (slot 0 gives -200, slot 3
            // gives -203). Because of this, a generated key can never collide with a named key of
            // zero or more.
            slotKeys[i] = -i - 200;
            ++i;
        }

        // Ends of the chain: slot 0 has no previous slot and slot 199 has no next one.
        prevSlot[0] = -1;
        nextSlot[199] = -1;
        activeHead = -1;
        freeHead = 0;
    }
    /**
     * Takes the head of the free list and links that slot in as the new head of the active list.
     * It returns null when the free list is empty (freeHead < 0) or when Sprite.attach refuses
     * the slot. A key of zero or more names a level object and is recorded in objectSlots. A
     * negative key gets the slot's generated key from slotKeys instead.
     */
    static Sprite allocSprite(int key, boolean force) {
        short slot;
        if ((slot = (short) freeHead) < 0) {
            return null;
        }

        // A named key that already maps to a live slot is refused, unless force is set. With
        // force, the old mapping in objectSlots is overwritten by the new slot.
        boolean free = !(key >= 0 && !force && objectSlots[key] >= 0);

        if (free && sprites[slot].attach(slot, key)) {
            if (key >= 0) {
                objectSlots[key] = slot;
            } else {
                key = sprites[slot].objectKey = slotKeys[slot];
            }

            // Unlinks the slot from the front of the free list. The next free slot becomes the
            // head and loses its back link.
            if ((freeHead = nextSlot[slot]) >= 0) {
                prevSlot[freeHead] = -1;
            }

            // Pushes the slot onto the front of the active list, so updateSprites visits the
            // newest sprite first.
            nextSlot[slot] = (short) activeHead;
            if (activeHead >= 0) {
                prevSlot[activeHead] = slot;
            }

            activeHead = slot;
            ++activeCount;
            // Only sprites tied to a level object are activated here.
            if (key >= 0) {
                sprites[slot].activate();
            }

            return sprites[slot];
        }
        return null;
    }
    static Sprite freeSprite(int slot) {
        try {
            // detach decides whether the sprite may be released. When it refuses, nothing is
            // unlinked and the result is null.
            if (!sprites[slot].detach()) {
                return null;
            }

            int key;
            // A named object loses its mapping, so updateSprites may spawn it again under its flag
            // rules.
            if ((key = sprites[slot].objectKey) >= 0) {
                objectSlots[key] = -1;
            } else {
                // Shifting the generated key by 200 makes old handles stale. Slot 5 starts with key
                // -205; after one free it holds -405, so findSprite(-205) no longer matches it.
                slotKeys[slot] -= 200;
            }

            // Removes the slot from the active list. When the slot was the head, the head moves to
            // its successor.
            if (prevSlot[slot] >= 0) {
                nextSlot[prevSlot[slot]] = nextSlot[slot];
            } else {
                activeHead = nextSlot[slot];
            }

            if (nextSlot[slot] >= 0) {
                prevSlot[nextSlot[slot]] = prevSlot[slot];
            }

            // Pushes the freed slot onto the front of the free list, so the next allocSprite
            // reuses it first.
            prevSlot[slot] = -1;
            nextSlot[slot] = (short) freeHead;
            if (freeHead >= 0) {
                prevSlot[freeHead] = (short) slot;
            }

            freeHead = slot;
            --activeCount;
            return sprites[slot];
        } catch (Exception e) {
            // Any exception in this method, such as a slot outside 0..199, is swallowed and
            // reported as null.
            return null;
        }
    }

   /**
    * A non-negative key resolves through objectSlots and is allocated on demand (with force)
    * when nothing is mapped. A negative key is turned back into its slot, -key % 200, and
    * is accepted only if it still equals that slot's current generated key. Otherwise the result
    * is null.
    */
   private static Sprite findSprite(int numKey) {
        int index;
        if (numKey >= 0) {
            index = objectSlots[numKey];
        } else {
            // Worked example: for key -405, 405 % 200 = 5, which is checked against
            // slotKeys[5].
            int slot = -numKey % 200;
            index = numKey == slotKeys[slot] ? slot : -1;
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
     * is freed. This happens only if selectedObject names an object and a sprite is mapped for it.
     */
    private static void clearSelection() {
        // Putting pendingScene and sceneFrame back to -1 stops updateSprites from running the
        // scene any further.
        pendingScene = -1;
        sceneFrame = -1;
        short slot;
        if (selectedObject >= 0 && (slot = objectSlots[selectedObject]) >= 0) {
            objectFlags[selectedObject] |= 0x40;
            freeSprite(sprites[slot].slotIndex);
        }

        selectedObject = -1;
        selectedActor = null;
        scenePlaying = false;
        paused = false;
        lastSlot = -1;
    }
    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
    }
   /**
    * Only the first objectCount entries of objectSlots are cleared, while the level still holds
    * one. This matches the loop bound used for spawning in updateSprites.
    */
   private static void resetAll() {
        resetSpritePool();
        poolTicks = 0;

        int i = 0;
        while (objectSlots != null && i < objectCount) {
            objectSlots[i] = -1;
            ++i;
        }

        pendingScene = -1;
        sceneFrame = -1;
        selectedObject = -1;
        selectedActor = null;
        scenePlaying = false;
        resetScroll();
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
    }

    // A level's object table is new at each load: its slots start empty, and the pool is built
    // the first time.
    static void resetTables() {
        if (sprites == null) {
            allocateSpritePool();
        }
        resetAll();
    }

    // A new match: no round won or played, no power, stock or combo carried over.
    private void resetBattle() {
        // Sprite.stats is the per-match table the HUD reads: health from [0] and [1], stocks from
        // [4] and [5], gauges from [6] and [7], the clock from [8], round wins from [15] and [16],
        // and the combo from [22].
        for (int i = 0; i < Sprite.stats.length; i++) {
            Sprite.stats[i] = 0;
        }
        leftStock = rightStock = 0;
        bestCombo = 0;
        initLevelLayout();
    }

    /**
     * Rebuilds only the fighters and the camera and keeps stats, stocks and combo. It is used
     * between rounds and when a story scene follows a fight.
     */
    private void initLevel() {
        initLevelLayout();
    }

    // Per-round state: the clock restarts, input comes back and nobody has finished the round.
    static void resetTimers() {
        // stats[8] starts at the same value. The HUD prints stats[8] / 12, and handleRoundResult
        // takes Sprite.clock - stats[8] as the elapsed time.
        roundClock = Sprite.clock;
        Sprite.stats[8] = (short) Sprite.clock;
        fightFrozen = false;
        flashRunning = false;
        playerDone[0] = false;
        playerDone[1] = false;
        // -1 means no result yet, and handleRoundResult's switch ignores it.
        bonusCounter = -1;
        roundDrawn = false;
        clearInputMasks();
    }

    private static void resetRound() {
        endCombo();
        resetTimers();
    }

    private static void clearCombo() {
        endCombo();
    }

    private static void clearInputMasks() {
        resetKeys();
        clearAiKeys();
    }

    private static void clearBonuses() {
        resetBonuses();
    }

    private static void clearScroll() {
        resetScroll();
    }

    private static void updateSprites() {
        // Runs one game tick in this order: the training lesson check, each active sprite's
        // update, one step of a pending scene, and then spawning of level objects that have no
        // sprite yet.
        int slot = activeHead;
        // Flag 1 is the training mode, set by the hero select of screen 80.
        if (hasFlag(1)) {
            if (!lessonsDone) {
                // The cell row is chosen by avatarLeft and offset by cellX, giving cellX +
                // avatarLeft * lessonCount.
                short[] cell = lessons[cellX + avatarLeft * lessonCount];
                // While the cursor sprite's kind is 17, no lesson is checked. nextLesson switches
                // the cursor to action 17 after each success.
                if (tutorialCursor.kind != 17) {
                    // Rows with [0] = 0 are key lessons. Other rows are move lessons, which
                    // compare player1.kind with [1], or with [3] when player1's priority is not
                    // lower and the row has a fourth entry.
                    if (cell[0] == 0) {
                        if (Sprite.player1.state == 0) {
                            // The expected key bit is 1 << (4 + cell[1]), because + binds tighter
                            // than <<. So cell[1] = 2 expects 64, the bit of KEY_NUM2, and 5
                            // expects 512, the bit of KEY_NUM5. The values 30 and 40 stand for the
                            // star (16384) and pound (32768) bits, and 2 and 5 also accept up (1)
                            // and fire (1048576).
                            if (cell[1] == 30) {
                                if (isHeld(Sprite.player1, 16384)) {
                                    nextLesson();
                                }
                            } else if (cell[1] == 40) {
                                if (isHeld(Sprite.player1, 32768)) {
                                    nextLesson();
                                }
                            } else if (cell[1] == 2) {
                                if (isHeld(Sprite.player1, 1 << 4 + cell[1])) {
                                    nextLesson();
                                } else if (isHeld(Sprite.player1, 1)) {
                                    nextLesson();
                                }
                            } else if (cell[1] == 5) {
                                if (isHeld(Sprite.player1, 1 << 4 + cell[1])) {
                                    nextLesson();
                                } else if (isHeld(Sprite.player1, 1048576)) {
                                    nextLesson();
                                }
                            } else if (isHeld(Sprite.player1, 1 << 4 + cell[1])) {
                                nextLesson();
                            }
                        }
                    } else if (Sprite.player1.priority < Sprite.player2.priority) {
                        if (Sprite.player1.kind == cell[1]) {
                            nextLesson();
                        }
                    } else if (cell.length > 3) {
                        if (Sprite.player1.kind == cell[3]) {
                            nextLesson();
                        }
                    } else if (Sprite.player1.kind == cell[1]) {
                        nextLesson();
                    }
                }
            } else if (isKeyPressed(131072)) {
                // After the last lesson, the right soft key leaves training: reset(3072) clears
                // every mode flag and sets bits 1024 and 2048, and screen 9 loads a level.
                reset(3072);
                setScreen(9);
            }
        }

        // The next link is read before update because update may free the current slot. Freeing
        // rewrites nextSlot[slot] to point into the free list.
        for (; slot >= 0; slot = walkSlot) {
            walkSlot = nextSlot[slot];
            sprites[slot].update();
        }

        // A pending sequence runs over several frames. On its first frame (sceneFrame < 0), every
        // active sprite's order is reset to -1 and the sprites listed in sceneActors are given
        // orders 0, 1, 2 and so on. After that, each frame advances sceneTime by 3 until sceneFrame
        // reaches sceneLengths[pendingScene], and then the selection is cleared.
        if (pendingScene >= 0) {
            if (sceneFrame < 0) {
                for (int active = activeHead; active >= 0; active = nextSlot[active]) {
                    sprites[active].order = -1;
                }

                sceneFrame = 0;
                sceneTime = 0;

                for (int i = 0; i < sceneActorCounts[pendingScene]; i++) {
                    Sprite sprite = findSprite(sceneActors[pendingScene][i]);
                    sprite.order = i;
                    sprite.phase = 0;
                    sprite.timer = 0;
                    sprite.setup();
                }

                sceneFrame = 1;
                sceneTime = 3;
                scenePlaying = true;
                scenePlaying = true;
            } else {
                sceneTime += 3;
                if (++sceneFrame >= sceneLengths[pendingScene]) {
                    clearSelection();
                }
            }
        }

        // Spawns level objects that currently have no sprite. An object whose flag 0x10 is clear
        // must overlap the view rectangle viewRect. If it overlaps and has neither flag 4 nor flag
        // 0x400, it is spawned at once. Any other object is spawned only when it is lastSlot and
        // flag 0x400 is clear.
        for (int i = 0; i < objectCount; i++) {
            int flags = objectFlags[i];
            if (objectSlots[i] < 0) {
                // Label mechanics: break spawn jumps straight to allocSprite, break outside jumps
                // to the lastSlot test, and continue skips this object.
                spawn:
                {
                    outside:
                    {
                        if ((flags & 0x10) == 0) {
                            short[] view = viewRect;
                            short[] rect = Sprite.rect;
                            rect[0] = objectRects[i << 2];
                            rect[1] = objectRects[(i << 2) + 1];
                            rect[2] = objectRects[(i << 2) + 2];
                            rect[3] = objectRects[(i << 2) + 3];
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
                // Called without force, since no sprite is mapped for this object.
                allocSprite(i, false);
            }
        }

        // Ticks since the pool was last reset.
        poolTicks++;
    }
    private void initLevelLayout() {
        // Centres a 320-wide view in the level width. For levelWidth = 480 this gives scrollX =
        // 80, leftStartX = 160 and rightStartX = 320, each 80 pixels in from the view's edges.
        scrollX = levelWidth - 320 >> 1;
        scrollY = 0;
        leftStartY = 190;
        rightStartY = 190;
        leftStartX = scrollX + 80;
        rightStartX = scrollX + 320 - 80;
        Sprite.clearAll();
        // Positions are stored in 8.8 fixed point, hence the << 8. The left fighter uses
        // spriteData entry avatarLeft.
        Sprite first = Sprite.create(0 + avatarLeft, 0, leftStartX << 8, leftStartY << 8, false);
        Sprite second;
        // Flags 8 and 32 are single-fighter modes. No right fighter is made, and the enter and
        // leave calls below skip it as well.
        if (hasFlag(8) || hasFlag(32)) {
              second = null;
        } else {
              second = Sprite.create(0 + avatarRight, 0, rightStartX << 8, rightStartY << 8, true);

            if (!hasFlag(16)) {
                // drawFightHud draws the two portraits from spriteData[17].
                spriteData[17].renderer = sheets[17];
            }
        }

        if (!hasFlag(16)) {
            first.enter();
            if (!hasFlag(8) && !hasFlag(32)) {
                second.leave();
            }
        }

        Sprite.ready = true;
        // Fresh lists for the new layout; the previous ones are dropped.
        Sprite.listA = new Vector<>();
        Sprite.listB = new Vector<>();
        Sprite.pendingCount = 0;
        if (hasFlag(1)) {
            Sprite.start();
        }

    }




	private void paintScene() {
		// Draws one frame of the level: a black clear, two parallax layers, the backdrop shifted
		// by scrollX, and then every sprite with a layer of 0 or more, in ascending layer order.
		Graphics g = graphics;
		// 1. clear screen first.
		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 240);

		if (backLayerImage != null) {
			// The two background layers scroll at a quarter and at half the camera speed for
			// parallax; with scrollX = 40 they shift by -10 and by 38 pixels.
			graphics.drawImage(backLayerImage, -scrollX >> 2, 0, 0);
		}
		if (cloudImage != null) {
			graphics.drawImage(cloudImage, -scrollX + 116 >> 1, 0, 0);
		}

		// The backdrop is drawn whole at -scrollX, and the clip keeps it to the screen.
		drawRegion(backdrop, 0, 0, levelWidth, levelHeight, 0, -scrollX,
				0, 0);

		int tmpDelays = -1;

		for (int i = activeHead; i >= 0; i = nextSlot[i]) {

			if (sprites[i].layer >= 0) {
				// 找到一个可显示精灵，将其按优先级插入到有序队列中
				int priority = sprites[i].layer;
				int prev = -1;
				int next = tmpDelays;

				// The draw list in drawNext is rebuilt every frame from the active list (nextSlot,
				// starting at activeHead); each visible sprite is inserted before the first entry
				// whose layer is not lower, so lower layers paint first and a sprite whose layer
				// equals an earlier one lands ahead of it.
				while (next >= 0 && sprites[next].layer < priority) {

					prev = next;
					next = drawNext[next];

				}

				if (prev < 0) {
					tmpDelays = i;
				} else {
					drawNext[prev] = (short) i;
				}

				// drawNext doubles as the next-link of the sorted draw list, so it must be able
				// to hold every sprite index; a value of -1 ends the list.
				drawNext[i] = (short) next;
			}
		}

		// walkSlot walks the sorted list while painting and is left at -1 once the loop
		// finishes.
		walkSlot = tmpDelays;

		int dialogDrawed = 0;
		int helpDrawed = 0;
		while (walkSlot >= 0) {

			g.setClip(0, 0, 320, 240);
			// The full-screen colour fill happens once, just before the first sprite above layer
			// 10, so it covers everything on layers up to 10 and lies beneath the rest; flashRunning is
			// cleared so it fires only on one frame.
			if (dialogDrawed == 0 && sprites[walkSlot]
					.layer > 10) {

				dialogDrawed = 1;
				if (Sprite.triggers[19] != -1 && flashRunning) {
					g.setColor(flashRed, flashGreen, flashBlue);
					g.fillRect(0, 0, 320, 240);
					flashRunning = false;
				}
			}

			// draw sprite
			if (cellCols != 78 && cellCols != 77) {

				// In training, the lesson box is drawn beneath the first painted sprite that
				// belongs to one of the two fighters, once per frame.
				if ((sprites[walkSlot]
						.ownerId == avatarLeft || sprites[walkSlot]
								.ownerId == avatarRight)
						&& helpDrawed == 0) {

					if (hasFlag(1)) {

						if (tutorialCursor.action != 17) {
							// The box is two copies of the top two thirds of helpTrainingBack. One
							// is right-anchored at x 160 (anchor 24, TOP | RIGHT), and a mirrored
							// one (transform 2) is left-anchored there (anchor 20), so together
							// they form a symmetric box.
							drawRegion(helpTrainingBack, 0, 0,
									helpTrainingBack.getWidth(), helpTrainingBack.getHeight() / 3
											* 2, 0, 160, 3, 24);

							drawRegion(helpTrainingBack, 0, 0,
									helpTrainingBack.getWidth(), helpTrainingBack.getHeight() / 3
											* 2, 2, 160, 3, 20);
							if (!GameCanvas.lessonsDone) {
								// The lesson text is centred on x 160 in 144-pixel lines (mode 2),
								// in yellow; 144 / 12 gives 12 glyphs per line.
								byte[][] img = fontTexts[0 + cellX];
								drawGlyphRows(img, graphics, 160, 5, 144, 2,
										0xffff00);

							} else {
								byte[][] img = fontTexts[0 + cellX];
								drawGlyphRows(img, graphics, 160, 5, 144, 2,
										0xffff00);
							}
						}

						helpDrawed = 1;

					}

				}

				// Screens 77 and 78 skip this call, so only the background shows there.
				sprites[walkSlot].paint(g);
			}

			walkSlot = drawNext[walkSlot];
		}

		g.setClip(0, 0, 320, 240);

	}

	public GameCanvas() {
		int[] flagMasks = { 32, 128, 2048, 8192 };
		dirty = true;
		isServerSelected = true;
		flameTick = 0;
		flameFrame = 0;
		lastStatus = -99;
		menuChoice = 0;
		lastKey = 0;
		introShown = false;
		offsetX = 40;
		offsetY = 30;
		attackReady = true;
		explosionStage = 0;
		jumpState = 0;
		int[][] slotPositions = { { 22, 39 }, { 83, 96 }, { 83, 184 },
				{ 22, 240 } };
		byte[] slotOffsets = { 0, 2, 43, 84 };
		animFrames2 = new byte[] { 0, 17, 47, 71 };

		flameImages = new Image[4];

		markerRects = new int[][] { { 60, 70 }, { 60, 119 }, { 60, 170 },
				{ 60, 220 }, { 0, 0, 11, 14 }, { 12, 0, 11, 14 },
				{ 0, 16, 23, 22 } };
		headerY = 310 - offsetY * 3;
		leftArrowShift = 0;
		rightArrowShift = 0;
		introSecondPart = false;
		lastAction = 0;
		int[][] faColorX = { { 32, 63 }, { 170, 63 },
				{ 37, 103 }, { 165, 103 } };
		int[][] r = { { 98, 247 }, { 80, 211 }, { 84, 173 },
				{ 100, 146 }, { 149, 149 }, { 166, 102 },
				{ 134, 74 }, };
		// Loads the loading font and the images many screens share, creates the splash screen and
		// sets the starting screen. The game loop itself is started later by startLoop.
		Layout.init();

		loadLoadingFont();

		coinImage = loadImage("/eventbox.img");
		menuBackground = loadImage(
				"/menubackground.img");
		softKeyLabels = loadImage("/CommdStr.img");
		softKeyBack = loadImage("/CommdBack.img");

		softKeyBack.getWidth();
		// drawSoftKey uses this height to place the soft-key strip against the bottom edge.
		softKeyHeight = (byte) softKeyBack.getHeight();
		boxImage = loadImage("/PropsCommd.img");
		dateSeparators = loadImage("/tags0.img");
		dialogImage = loadImage("/numpage.img");
		loadDigits = loadImage("/loadNum.img");
		loadBarParts = loadImage("/loadCommon.img");
		loadingTitle = loadImage("/duquzhong.img");
		// loadingImage is static and is loaded only once across instances; titleImage and
		// volumeSlots are per instance and so are always null at this point.
		if (loadingImage == null) {
			loadingImage = loadImage("/loading.img");
		}

		if (volumeSlots == null)

			volumeSlots = loadImage("/optionvoice.img");
		volumeSlots.getWidth();
		volumeSlots.getHeight();

		smallDigits = loadImage("/Smallnumber.img");

		if (titleImage == null) {

			titleImage = loadImage("/title.img");
		}

		// The splash screen must exist before setScreen, because setScreen(3) calls
		// splash.loadLastImage.
		splash = new SplashScreen(Main.m_midlet,
				320, 240);
		splash.setSoftKeys(-6, -7);

		setScreen(110);

		setFullScreenMode(true);

		if (nameInput == null) {
			nameInput = new NameInput();

		}

		// Only the first save slot is copied into SaveSlots.current.
		SaveSlots.current[0] = SaveSlots.load()[0];

	}

	/**
	 * 启动游戏主线程。
	 */
	final void startLoop() {
		if (markerImage == null) {
			markerImage = loadImage("/helpanniu.img");
		}
		// The loading counter is reset before the thread starts, so a level load begins at its
		// first step.
		loadStep = 0;
		new Thread(this).start();

	}

	/** 程序关闭。 */
	private static void exitApp() {
		Main.m_midlet.destroyApp(true);

	}

	public final void run() {
		// While the splash screen is unfinished, splash.runAnimation drives it and returns when it has
		// ended; after that the loop repaints about every 50 ms.
		while (!stopped) {
			System.currentTimeMillis();
			// the splash screen is driven until it has finished
			if (!SplashScreen.finished) {
				splash.runAnimation();
				continue;
			}
			repaint();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws one frame of the current screen (cellCols) and handles its keys.
	 */
	protected final void paint(Graphics g) {
		// Kept for the static helpers for the rest of this call.
		graphics = g;
		if (!SplashScreen.finished) {
			splash.paint(g);
			return;
		}
		// One key snapshot is consumed per frame, so presses and double taps are counted in
		// painted frames.
		updateKeys();
		screenFrame++;
		switch (cellCols) {
		case 96:
		case 81:
			// Start-up loading, or the way back to the menu after a game: a few steps with the
			// progress gauge, then the menu actors and the next screen.
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(loadingImage, 160, 120, 3);
			// loadTicks drives the steps: loadLogoRes does its work at ticks 5, 10, 15 and 16. The
			// gauge shows ticks times 5 percent, so tick 10 shows 50 and anything past 20 shows
			// 100.
			loadTicks++;
			if (cellCols == 96) {
				loadLogoRes();
			} else if (loadTicks == 2) {
				clearImages();
				loadFontFile("/menufont.bin");
			}
			if (bonusIcon == null) {
				bonusIcon = loadImage("/bonusicon.img");
			}
			drawLoadingGauge(g, loadTicks > 20 ? 100 : loadTicks * 5, true);
			if (loadTicks > 20) {
				if (sprites == null) {
					allocateSpritePool();
				}
				loadScoreTables();
				createMenuActors();
				// Start-up (96) goes on to the sound question, and a finished game (81) goes to
				// the main menu.
				setScreen(cellCols == 96 ? 100 : 7);
			}
			break;

		case 100:
			// The game's own sound question: left soft key on, right soft key off.
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(soundQuestionImage, 160, 120, 3);
			if (isKeyPressed(65536 | 131072)) {
				soundOn = isKeyPressed(65536);
				setScreen(98);
			}
			break;

		case 98:
			// The logo drops in over the title; any key goes on to the main menu.
			if (logoImage == null) {
				logoImage = loadImage("/logotitle.img");
			}
			paintTitleBackground(g);
			// The logo falls 15 pixels a frame until logoY passes 210. Keys are accepted during
			// the fall.
			if (logoY < 210) {
				logoY += 15;
			}
			drawTitleLogo();
			if (anyKeyPressed()) {
				setScreen(7);
			}
			break;

		case 7:
			// Main menu: one entry at a time, left and right change it, fire chooses.
			loadMenuImages();
			updateTransition(pendingScreen);
			paintMenuBackground(g);
			drawMenuLabel(g, menuChoice);
			if (isIdle()) {
				if (isKeyPressed(4)) {
					// Adding 6 modulo 7 steps back one entry with wrap-around: 0 becomes 6.
					menuChoice = (byte) ((menuChoice + 6) % 7);
				} else if (isKeyPressed(8)) {
					menuChoice = (byte) ((menuChoice + 1) % 7);
				} else if (isKeyPressed(1048576)) {
					if (menuChoice == 5) {
						new UrlOpenerThread(this).start();
					} else {
						// Entries map to screens: 0 mode select (67), 1 rankings (97), 2 settings
						// (18), 3 help (6), 4 about (22) and 6 exit (3). Entry 5 is handled by the
						// branch above.
						setPendingAction(new int[] { 67, 97, 18, 6, 22, 0, 3 }[menuChoice]);
					}
				}
			}
			break;

		case 67:
			// Mode select: story, arcade, training, ranking challenge.
			loadMenuImages();
			updateTransition(pendingScreen);
			paintMenuBackground(g);
			drawModeSelect(g);
			if (isIdle()) {
				if (NameInput.done) {
					// The ranking challenge's name is typed: on to its hero select. The keys held
					// when the text box opened were released there.
					NameInput.done = false;
					resetKeys();
					setPendingAction(120);
				} else if (isKeyPressed(4)) {
					turnCarousel(true);
					leftArrowShift = 6;
					// The carousel animation and cursorIndex2 move together; they stay in step
					// only while every turn goes through both lines.
					cursorIndex2 = (byte) ((cursorIndex2 + 3) % 4);
				} else if (isKeyPressed(8)) {
					turnCarousel(false);
					rightArrowShift = 6;
					cursorIndex2 = (byte) ((cursorIndex2 + 1) % 4);
				} else if (isKeyPressed(1048576) && cursorIndex2 == 3) {
					// The ranking challenge asks the player's name first (NameInput's text box).
					nameInput.ask(this);
				} else if (isKeyPressed(1048576)) {
					// Entries 0 to 2 lead to the story intro (108), the arcade hero select (70)
					// and the training hero select (80).
					setPendingAction(new int[] { 108, 70, 80 }[cursorIndex2]);
				} else if (isKeyPressed(131072)) {
					setPendingAction(7);
				}
			}
			break;

		case 6:
		case 22:
		case 89:
			// Help and about pages; left and right turn the help pages.
			if (screenFrame == 1) {
				selectedRow = 0;
			}
			loadMenuImages();
			updateTransition(pendingScreen);
			paintMenuBackground(g);
			// The about screen has one page and help has three.
			int pages = cellCols == 22 ? 1 : 3;
			if (cellCols == 22) {
				drawAboutTitle(g);
			} else {
				drawHelpTitle(g);
			}
			g.setClip(20, 35, 280, 165);
			// Each page moves the text up by 165 pixels, the height of the clip window above.
			drawHelpText(20, 40 - selectedRow * 165, cellCols == 22 ? 1 : 0, 280);
			g.setClip(0, 0, 320, 240);
			drawScrollBar(g, 305, 40, 160, selectedRow, pages - 1);
			drawPageCounter(g, 100, 212, 120, selectedRow, pages);
			if (isIdle()) {
				if (isKeyPressed(4) && selectedRow > 0) {
					selectedRow--;
					leftPageArrowShift = 6;
				} else if (isKeyPressed(8) && selectedRow < pages - 1) {
					selectedRow++;
					rightPageArrowShift = 6;
				} else if (isKeyPressed(131072)) {
					// Screen 89 is help opened from the pause menu and returns there. The others
					// return to the main menu.
					setPendingAction(cellCols == 89 ? 11 : 7);
				}
			}
			break;

		case 18:
		case 88:
			// Settings: the volume in five steps; at 0 the music is off.
			loadMenuImages();
			updateTransition(pendingScreen);
			paintMenuBackground(g);
			drawVolume(g, backCount);
			if (isIdle()) {
				if (isKeyPressed(4) && backCount > 0) {
					leftArrowShift = 6;
					// Lowering the volume to 0 stops the music; any other step only changes the
					// volume.
					if (--backCount == 0) {
						stopMusic();
					} else {
						setVolume(backCount);
					}
				} else if (isKeyPressed(8) && backCount < 5) {
					rightArrowShift = 6;
					// Post-increment: the test sees the old value, so raising from 0 restarts the
					// music before the new volume is set.
					if (backCount++ == 0) {
						resumeMusic();
					}
					setVolume(backCount);
				} else if (isKeyPressed(131072)) {
					setPendingAction(cellCols == 88 ? 11 : 7);
				}
			}
			break;

		case 97:
			// Rankings: the best scores with their date and, from the ranking challenge, the name.
			updateTransition(pendingScreen);
			paintMenuBackground(g);
			Vector rows = topList.getEntries();
			Vector names = battleController.getTopPlayers();
			g.setColor(0xFFFFFF);
			// At most ten rows are drawn, 18 pixels apart. A name is drawn only where the ranking
			// store has a row at the same index.
			for (int i = 0; i < rows.size() && i < 10; i++) {
				((PlayerStats) rows.elementAt(i)).drawRow(g, dateSeparators, 0, 30 + i * 18);
				if (i < names.size()) {
					g.drawString(ItemEntry.parse(((ItemEntry) names.elementAt(i)).toSaveString())[0], 20, 30 + i * 18, 20);
				}
			}
			if (isIdle() && isKeyPressed(131072)) {
				setPendingAction(7);
			}
			break;

		case 3:
			// Exit: the left soft key opens the portal, the right soft key ends the game.
			splash.drawExitScreen(g);
			if (isKeyPressed(65536 | 131072)) {
				// checkUrlKey gets -6 for the left soft key and -7 for the right, the raw codes
				// that mapKeyCode turns into 65536 and 131072.
				splash.checkUrlKey(isKeyPressed(65536) ? -6 : -7);
				splash.openUrl();
				exitApp();
			}
			break;

		case 11:
			// Pause: continue, settings, help, back to the main menu.
			loadMenuImages();
			updateTransition(pendingScreen);
			drawPauseMenu(g, new int[4], selectedRow);
			if (isIdle()) {
				if (isKeyPressed(1)) {
					// Up and down wrap over the four rows.
					selectedRow = (byte) ((selectedRow + 3) % 4);
				} else if (isKeyPressed(2)) {
					selectedRow = (byte) ((selectedRow + 1) % 4);
				} else if (isKeyPressed(1048576)) {
					// Continue switches straight back to the paused screen without a transition.
					// The other rows go to settings (88), help (89) or the loading screen that
					// returns to the menu (81).
					if (selectedRow == 0) {
						setScreen(pausedScreen);
						resumeMusic();
					} else {
						setPendingAction(new int[] { 0, 88, 89, 81 }[selectedRow]);
					}
				}
			}
			break;

		case 70:
			paintHeroSelect(g);
			break;

		case 9:
			// Level loading, one step a frame, under the progress gauge.
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			// updateLoading runs one step and returns the step number, which is drawn as the gauge
			// percentage.
			drawLoadingGauge(g, updateLoading(), true);
			break;

		case 61:
			// Round start: the bars open over the fighters.
			paintScene();
			drawFightHud();
			updateRoundStart();
			drawBars();
			break;

		case 62:
			// The fight starts with the opponent's music.
			paintScene();
			drawFightHud();
			// Track 7 + avatarRight is the opponent's music.
			playTrack(7 + avatarRight, -1);
			setScreen(10);
			break;

		case 10:
			paintScene();
			drawFightHud();
			drawCornerIcon();
			// Order of the tick: sprites move first, then the clock and the hit sequence step,
			// then the round result is acted on.
			updateSprites();
			updateRound();
			handleRoundResult();
			// The training ends in updateSprites on the right soft key, which would pause here.
			if (cellCols == 10) {
				checkPauseKey();
			}
			break;

		case 65:
			// Round end: the bars close, then the next round starts, or the match is over: the
			// result with its bonuses if the player won, else game over.
			paintScene();
			drawFightHud();
			// Only a round whose bars were already shut can end the match.
			boolean barsClosed = barsHeight >= 240;
			updateRoundEnd();
			if (barsClosed && cellCols == 65) {
				bonusScore = bestCombo + timeBonus + healthBonus;
				// canContinue is false only when the right fighter has two round wins in a
				// two-fighter mode without flag 16. That case becomes game over (66).
				setScreen(canContinue() ? 64 : 66);
			}
			drawBars();
			break;

		case 64:
			paintScene();
			drawResultScreen();
			break;

		case 66:
			// Game over: the lost fight stays on screen until a key goes back to the menu.
			paintScene();
			drawFightHud();
			drawSoftKeys(g, (byte) 0, (byte) -1, 0);
			if (screenFrame > 10 && anyKeyPressed()) {
				setScreen(81);
			}
			break;

		case 101:
			// All clear: the fifth win, or the story's last. A key goes back to the menu, in the
			// story through the closing scroll.
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(allClearImage, 160, 120, 3);
			if (screenFrame > 10 && anyKeyPressed()) {
				setScreen(hasFlag(1024) ? 111 : 81);
			}
			break;

		case 108:
		case 111:
			// Story intro (eleven speakers, the right soft key goes on) and the closing scroll.
			// Level loading and the scroll's end drop their images, so they are loaded on entry.
			if (screenFrame == 1) {
				introSecondPart = false;
				loadStoryImages();
			}
			if (cellCols == 108) {
				paintIntro(g);
			} else {
				paintScroll(g);
			}
			break;

		case 80:
		case 120:
			// Hero select of the training and of the ranking challenge.
			paintHeroSelect(g);
			break;

		case 107:
			// Training intro over the level; a key starts the lessons.
			paintScene();
			drawHelpTraining();
			if (anyKeyPressed()) {
				setScreen(10);
			}
			break;

		case 109:
		case 63:
		case 105:
			// Story scenes around a fight: before it the bars close in (109), the fighters take
			// their places with the portraits and the dialogue box, and a key opens the bars (63)
			// for the fight (62); after it (105) the fighters, gone with the result, come back and
			// a key loads the next story step. A fight that opens with 109 is a story fight, and
			// the result screen tells it by flag 32768.
			if (screenFrame == 1 && cellCols == 109) {
				setFlag(32768);
				placeFirstSprite();
				placeSecondSprite();
			} else if (screenFrame == 1 && cellCols == 105) {
				initLevel();
				placeThirdSprite();
				placeFourthSprite();
			}
			paintScene();
			updateSprites();
			drawLetterbox();
			// On 109 and 105 the portraits and the dialogue box appear once the letterbox has
			// stopped (fadeState below 0). On 63 the fight starts as soon as updateFade reports
			// the end.
			if (updateFade() && cellCols == 63) {
				setScreen(62);
			} else if (fadeState < 0) {
				g.drawImage(dialogBoxImage, 160, 210, 33);
				g.drawImage(avatar1Image, 40, 150, 36);
				g.drawImage(avatar2Image, 280, 150, 40);
				if (anyKeyPressed()) {
					setScreen(cellCols == 109 ? 63 : 9);
				}
			}
			break;

		default:
			break;
		}
	}

	protected final void hideNotify() {
		// On the screens listed here, unless flag 16 is set, the game remembers the current screen
		// in pausedScreen and switches to screen 11 as well as stopping music, so the player comes back
		// to that screen; all other screens only stop the music.
		if (Main.m_midlet.active) {
			if (cellCols != 10 && cellCols != 62 && cellCols != 63
					&& cellCols != 64 && cellCols != 65 && cellCols != 66
					&& cellCols != 82 || hasFlag(16)) {
				stopMusic();
			} else {
				stopMusic();
				pausedScreen = cellCols;
				setScreen(11);
			}
			// wasHidden records that the canvas was hidden and is reported later by resumeMusic.
			wasHidden = true;
		}
	}

	protected final void showNotify() {
	}

	private static void resumeMusic() {
		// Picks the track for the screen being resumed. 52 and 108 get story track 0, the menu
		// screens get track 5 only while the volume is above 0, and hero selects get track 4.
		// Loading, fight and pause screens get nothing, and other screens get the opponent's track
		// when a matching mode flag is set.
		if (cellCols == 52) {
			playTrack(0, -1);
		} else if ((cellCols == 7)
				|| (cellCols == 22)
				|| (cellCols == 18)
				|| (cellCols == 6)
				|| (cellCols == 67)) {

			if (backCount > 0) {
				playTrack(5, -1);
			}

		} else if (cellCols == 108) {
			playTrack(0, -1);
		} else if ((cellCols == 70)
				|| (cellCols == 80)
				|| (cellCols == 120)) {
			System.out.println("isHideNotify == " + wasHidden);
			playTrack(4, -1);
		} else if ((cellCols == 9)
				|| (cellCols == 10)
				|| (cellCols == 11)) {
		} else if (hasFlag(1024) || hasFlag(2048) || hasFlag(8192)
				|| hasFlag(16384) || hasFlag(65536)) {
			playTrack(7 + avatarRight, -1);
		} else if (hasFlag(1)
				|| hasFlag(32) || hasFlag(8)) {
			playTrack(7 + avatarRight, -1);
		}

	}

	static void setScreen(int screen) {
		// The screen being left is kept in prevScreen, where screen 67 reads it.
		prevScreen = (byte) cellCols;
		cellCols = screen;
		// screenFrame and coinFlag restart at 0 on every screen change, whatever the target screen.
		screenFrame = 0;
		coinFlag = 0;
		// Most menu cases copy the twelve values of one Layout.screens row into flashX to clipH,
		// set the bg values that updateTransition animates, and call beginEntering and
		// resetScreenState. They differ mainly in the row and in bgX.
		switch (cellCols) {
		case 3:
			splash.loadLastImage();
			break;

		case 6:
		case 22:
		case 89:
			// load the screen's layout values
			flashX = Layout.screens[8][0];
			flashY = Layout.screens[8][1];
			flashSize = Layout.screens[8][2];
			layerH = Layout.screens[8][3];
			boxX = Layout.screens[8][4];
			boxY = Layout.screens[8][5];
			blinkTime = Layout.screens[8][6];
			blinkCount = Layout.screens[8][7];
			blinkRate = Layout.screens[8][8];
			clipY = Layout.screens[8][9];
			clipW = Layout.screens[8][10];
			clipH = Layout.screens[8][11];
			bgX = 290;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			break;

		case 7:
			offsetX2 = 0;
			playTrack(5, -1);
			flashX = Layout.screens[6][0];
			flashY = Layout.screens[6][1];
			flashSize = Layout.screens[6][2];
			layerH = Layout.screens[6][3];
			boxX = Layout.screens[6][4];
			boxY = Layout.screens[6][5];
			blinkTime = Layout.screens[6][6];
			blinkCount = Layout.screens[6][7];
			blinkRate = Layout.screens[6][8];
			clipY = Layout.screens[6][9];
			clipW = Layout.screens[6][10];
			clipH = Layout.screens[6][11];
			bgX = boxX;
			bgOffset = 0;
			bgY = 0;
			bgSpeed = 0;
			// beginEntering runs only when cachedImage is null; the cache is then dropped, so the
			// next entry to screen 7 always runs it.
			if (cachedImage == null) {
				beginEntering();
			}
			cachedImage = null;
			resetScreenState();
			menuIdleFrames = 0;
			break;

		case 59:
			actorXs = new int[((Vector) null).size()];
			actorYs = new int[((Vector) null).size()];
			for (int k = 0; k < ((Vector) null).size(); k++) {
				String a = (String) ((Vector) null).elementAt(k);

				int width = 0;
				for (int i = 0; i < a.length(); i++) {
					width += Font.getDefaultFont().charWidth(a.charAt(i));
				}
				actorXs[k] = width + 5;
			}
			listIndex = 0;
			flashTime = 0;
			hitStop = 0;

		case 8:
			flashX = Layout.screens[4][0];
			flashY = Layout.screens[4][1];
			flashSize = Layout.screens[4][2];
			layerH = Layout.screens[4][3];
			boxX = Layout.screens[4][4];
			boxY = Layout.screens[4][5];
			blinkTime = Layout.screens[4][6];
			blinkCount = Layout.screens[4][7];
			blinkRate = Layout.screens[4][8];
			clipY = Layout.screens[4][9];
			clipW = Layout.screens[4][10];
			clipH = Layout.screens[4][11];
			bgX = 275;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			break;

		case 9:
			loadStep = 0;
			gaugeIconFrame = 0;
			// The Layout range is set only when bonusCount is 2 or more.
			if (bonusCount - 1 > 0) {
				Layout.setRange(0, bonusCount - 1);
			}
			break;

		case 11:
			menuIndexA = 0;
			flashX = Layout.screens[10][0];
			flashY = Layout.screens[10][1];
			flashSize = Layout.screens[10][2];
			layerH = Layout.screens[10][3];
			boxX = Layout.screens[10][4];
			boxY = Layout.screens[10][5];
			blinkTime = Layout.screens[10][6];
			blinkCount = Layout.screens[10][7];
			blinkRate = Layout.screens[10][8];
			clipY = Layout.screens[10][9];
			clipW = Layout.screens[10][10];
			clipH = Layout.screens[10][11];
			// The pause menu opens with its cursor on continue.
			selectedRow = 0;
			facingDir = 0;
			bgX = 261;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			listIndex = 0;
			flashTime = 0;
			hitStop = 0;
			coinFlag = 0;
			bounceTime = 260;
			break;

		case 13:
		case 71:
			flashX = Layout.screens[7][0];
			flashY = Layout.screens[7][1];
			flashSize = Layout.screens[7][2];
			layerH = Layout.screens[7][3];
			boxX = Layout.screens[7][4];
			boxY = Layout.screens[7][5];
			blinkTime = Layout.screens[7][6];
			blinkCount = Layout.screens[7][7];
			blinkRate = Layout.screens[7][8];
			clipY = Layout.screens[7][9];
			clipW = Layout.screens[7][10];
			clipH = Layout.screens[7][11];
			bgX = 285;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			break;

		case 18:
		case 88:
			flashX = Layout.screens[2][0];
			flashY = Layout.screens[2][1];
			flashSize = Layout.screens[2][2];
			layerH = Layout.screens[2][3];
			boxX = Layout.screens[2][4];
			boxY = Layout.screens[2][5];
			blinkTime = Layout.screens[2][6];
			blinkCount = Layout.screens[2][7];
			blinkRate = Layout.screens[2][8];
			clipY = Layout.screens[2][9];
			clipW = Layout.screens[2][10];
			clipH = Layout.screens[2][11];
			bgX = 0;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();

			// Settings opened from the pause menu also create the panel actor.
			if (cellCols == 88) {
				initShopPanel();
			}
			break;

		case 54:
		case 55:
		case 56:
		case 57:
		case 60:
		case 79:
			flashX = Layout.screens[9][0];
			flashY = Layout.screens[9][1];
			flashSize = Layout.screens[9][2];
			layerH = Layout.screens[9][3];
			boxX = Layout.screens[9][4];
			boxY = Layout.screens[9][5];
			blinkTime = Layout.screens[9][6];
			blinkCount = Layout.screens[9][7];
			blinkRate = Layout.screens[9][8];
			clipY = Layout.screens[9][9];
			clipW = Layout.screens[9][10];
			clipH = Layout.screens[9][11];
			resetScreenState();
			break;

		case 61:
			Layout.setMode(false);
			Layout.reset();
			break;

		case 63:
			// Start and target are both 0, so the first updateFade call already finishes and
			// screen 63 moves on to the fight on its first frame.
			startFade(1, 0, 0, 2);
			break;

		case 66:
			gameOver = false;
			break;

		case 67:
			offsetX2 = 0;
			flashX = Layout.screens[10][0];
			flashY = Layout.screens[10][1];
			flashSize = Layout.screens[10][2];
			layerH = Layout.screens[10][3];
			boxX = Layout.screens[10][4];
			boxY = Layout.screens[10][5];
			blinkTime = Layout.screens[10][6];
			blinkCount = Layout.screens[10][7];
			blinkRate = Layout.screens[10][8];
			clipY = Layout.screens[10][9];
			clipW = Layout.screens[10][10];
			clipH = Layout.screens[10][11];
			selectedRow = 0;
			facingDir = 0;
			bgX = 267;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			listIndex = 0;
			flashTime = 0;
			hitStop = 0;
			modeCarousel.setAction(0, true);
			cursorIndex2 = 0;
			// The menu track restarts only on the way back from a hero select, which plays track
			// 4. Coming from the main menu, track 5 is already playing.
			if ((prevScreen != 70)
					&& (prevScreen != 120)
					&& (prevScreen != 80)) {
				break;
			}
			playTrack(5, -1);
			break;

		case 68:
			flashX = Layout.screens[5][0];
			flashY = Layout.screens[5][1];
			flashSize = Layout.screens[5][2];
			layerH = Layout.screens[5][3];
			boxX = Layout.screens[5][4];
			boxY = Layout.screens[5][5];
			blinkTime = Layout.screens[5][6];
			blinkCount = Layout.screens[5][7];
			blinkRate = Layout.screens[5][8];
			clipY = Layout.screens[5][9];
			clipW = Layout.screens[5][10];
			clipH = Layout.screens[5][11];
			bgX = 280;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			break;

		case 70:
		case 120:
			// 70 and 120 clear the cell selection, then fall through into the setup shared with
			// the other select screens.
			selectedRow = -1;
			selectedCol = -1;
		case 69:
		case 80:
		case 84:
		case 85:
			bgX = 200;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			boxX = 160;
			boxY = 90;
			beginEntering();
			// The actors exist only if paintHeroSelect built them and no level load has dropped
			// them since.
			if (heroActors != null) {
				for (byte i = 0; i < heroActors.length; i++) {
					heroActors[i].setAction(1, true);
				}
			}
			playTrack(4, -1);
			pickTimer = 0;
			selectedRow = 0;
			facingDir = 0;
			resetScreenState();
			cursorIndex2 = 0;
			break;

		case 73:
		case 86:
			flashX = Layout.screens[3][0];
			flashY = Layout.screens[3][1];
			flashSize = Layout.screens[3][2];
			layerH = Layout.screens[3][3];
			boxX = Layout.screens[3][4];
			boxY = Layout.screens[3][5];
			blinkTime = Layout.screens[3][6];
			blinkCount = Layout.screens[3][7];
			blinkRate = Layout.screens[3][8];
			clipY = Layout.screens[3][9];
			clipW = Layout.screens[3][10];
			clipH = Layout.screens[3][11];

			offsetX2 = 0;
			bgX = 260;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			for (byte i = 0; i < actorFlags.length; i++) {
				actorFlags[i] = false;
			}

			beginEntering();
			resetScreenState();
			break;

		case 74:
			flashX = Layout.screens[0][0];
			flashY = Layout.screens[0][1];
			flashSize = Layout.screens[0][2];
			layerH = Layout.screens[0][3];
			boxX = Layout.screens[0][4];
			boxY = Layout.screens[0][5];
			blinkTime = Layout.screens[0][6];
			blinkCount = Layout.screens[0][7];
			blinkRate = Layout.screens[0][8];
			clipY = Layout.screens[0][9];
			clipW = Layout.screens[0][10];
			clipH = Layout.screens[0][11];
			System.gc();

			bgX = 285;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			beginEntering();
			resetScreenState();
			break;

		case 75:
			flashX = Layout.screens[1][0];
			flashY = Layout.screens[1][1];
			flashSize = Layout.screens[1][2];
			layerH = Layout.screens[1][3];
			boxX = Layout.screens[1][4];
			boxY = Layout.screens[1][5];
			blinkTime = Layout.screens[1][6];
			blinkCount = Layout.screens[1][7];
			blinkRate = Layout.screens[1][8];
			clipY = Layout.screens[1][9];
			clipW = Layout.screens[1][10];
			clipH = Layout.screens[1][11];

			bgX = 285;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			beginEntering();
			resetScreenState();
			break;

		case 77:
		case 78:
			menuIndexA = 0;
			flashX = Layout.screens[10][0];
			flashY = Layout.screens[10][1];
			flashSize = Layout.screens[10][2];
			layerH = Layout.screens[10][3];
			boxX = Layout.screens[10][4];
			boxY = Layout.screens[10][5];
			blinkTime = Layout.screens[10][6];
			blinkCount = Layout.screens[10][7];
			blinkRate = Layout.screens[10][8];
			clipY = Layout.screens[10][9];
			clipW = Layout.screens[10][10];
			clipH = Layout.screens[10][11];
			bgX = 267;
			stopMusic();
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			beginEntering();
			resetScreenState();

			listIndex = 0;
			flashTime = 0;
			hitStop = 0;
			break;

		case 96:
			// Start-up stops any music, then shares the loading-screen setup below.
			stopMusic();
		case 81:
		case 90:
		case 92:
		case 93:
			// Only the return to the menu drops cachedImage, so the menu's entry animation runs
			// again on arrival.
			if (cellCols == 81) {
				cachedImage = null;
			}
			loadTicks = 0;
			bgX = 43;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			if (bonusCount - 1 > 0) {
				Layout.setRange(0, bonusCount - 1);
			}

			resetScreenState();
			break;

		case 83:
			flashX = Layout.screens[11][0];
			flashY = Layout.screens[11][1];
			flashSize = Layout.screens[11][2];
			layerH = Layout.screens[11][3];
			boxX = Layout.screens[11][4];
			boxY = Layout.screens[11][5];
			blinkTime = Layout.screens[11][6];
			blinkCount = Layout.screens[11][7];
			blinkRate = Layout.screens[11][8];
			clipY = Layout.screens[11][9];
			clipW = Layout.screens[11][10];
			clipH = Layout.screens[11][11];
			bgX = 280;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginEntering();
			resetScreenState();
			break;

		case 91:
			flashX = Layout.screens[13][0];
			flashY = Layout.screens[13][1];
			flashSize = Layout.screens[13][2];
			layerH = Layout.screens[13][3];
			boxX = Layout.screens[13][4];
			boxY = Layout.screens[13][5];
			blinkTime = Layout.screens[13][6];
			blinkCount = Layout.screens[13][7];
			blinkRate = Layout.screens[13][8];
			clipY = Layout.screens[13][9];
			clipW = Layout.screens[13][10];
			clipH = Layout.screens[13][11];
			resetScreenState();
			break;

		case 94:
			flashX = Layout.screens[12][0];
			flashY = Layout.screens[12][1];
			flashSize = Layout.screens[12][2];
			layerH = Layout.screens[12][3];
			boxX = Layout.screens[12][4];
			boxY = Layout.screens[12][5];
			blinkTime = Layout.screens[12][6];
			blinkCount = Layout.screens[12][7];
			blinkRate = Layout.screens[12][8];
			clipY = Layout.screens[12][9];
			clipW = Layout.screens[12][10];
			clipH = Layout.screens[12][11];
			playTrack(1, -1);
			resetScreenState();
			break;

		case 95:
			playTrack(1, -1);
			break;

		case 97:
			flashX = Layout.screens[14][0];
			flashY = Layout.screens[14][1];
			flashSize = Layout.screens[14][2];
			layerH = Layout.screens[14][3];
			boxX = Layout.screens[14][4];
			boxY = Layout.screens[14][5];
			blinkTime = Layout.screens[14][6];
			blinkCount = Layout.screens[14][7];
			blinkRate = Layout.screens[14][8];
			clipY = Layout.screens[14][9];
			clipW = Layout.screens[14][10];
			clipH = Layout.screens[14][11];
			// Both score tables are read again on entry, so scores added since the last visit show
			// up.
			topList.load();
			battleController.readRankingFromRMS();

			bgX = 280;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			beginEntering();
			resetScreenState();

			break;

		case 98:
			animStep = 0;
			animX = 40;
			logoY = 1;

			// Played once (loop count 1).
			playTrack(6, 1);

			break;

		case 99:
			bgY = 0;
			fadeOffset = 120;
			fadeCountdown = 10;
			bgX = 280;
			bgOffset = 0;
			bgSpeed = 0;

			beginEntering();
			resetScreenState();
			break;

		case 100:
			// Loaded when this screen starts.
			soundQuestionImage = loadImage("/issound.img");
			break;

		case 101:
			loadTicks = 0;
			if (bonusCount - 1 > 0) {
				Layout.setRange(0, bonusCount - 1);
			}

			resetScreenState();
			allClearImage = loadImage("/overwin.img");

			break;

		case 104:
			// The bars grow by 40 a step from 20 toward 160: 60, 100, 140, then capped at 160 on
			// the fourth update.
			startFade(1, 20, 160, 40);
			Layout.setMode(false);
			Layout.reset();
			break;

		case 105:
			Layout.setMode(true);
			Layout.reset();
			break;

		case 106:
			Layout.setMode(false);
			Layout.reset();
			break;

		case 107:
			Layout.setMode(false);
			Layout.reset();
			break;

		case 108:
		case 111:
			if (cellCols == 108) {
				// Only the intro starts the story track; the closing scroll keeps whatever music
				// is playing.
				playTrack(0, -1);
			}
			beginEntering();
			scrollPos = 0;
			dialogSpeaker = 0;
			curTrainingStep = 0;
			break;

		case 109:
			// The letterbox grows from 0 to 30 at 2 per frame, which takes fifteen updates.
			startFade(1, 0, 30, 2);
			break;

		default:
			break;
		}

		System.gc();

	}



  /**
   * Clears the hero-select cells and the other per-screen state on a screen change. Every array is
   * walked to cellGlow.length, so selectedShown, hoveredShown, cellChosen and cellPicked must be at
   * least that long. dropStart is set from dropEnd rather than zeroed.
   */
  private static void resetScreenState() {
    blinkTimer = 0;
    boardLocked = false;
    boardActive = true;
    waitTicks = 0;
    int i = 0;
    while (i < cellGlow.length) {
      cellGlow[i] = 0;
      selectedShown[i] = true;
      hoveredShown[i] = true;
      cellChosen[i] = false;
      cellPicked[i] = false;
      i++;
    }
    selectedBlinks = 0;
    dropY = 0;
    pickBlinks = 0;
    active = false;
    moveCount = 0;
    clearCount = 0;
    deathFlag = false;
    dropStart = dropEnd;
    boardState = 0;
  }


  private void drawCharacterSelect() {
    // A text picker for both hero ids. Up and down choose the side, left and right change that
    // side's id within 0..5, and fire keeps only flag 4 and goes to screen 53.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);
    graphics.setColor(0xffffff);
    graphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
    graphics.drawString("server: " + avatarLeft, 20, 100, 0);
    graphics.drawString("client: " + avatarRight, 20, 140, 0);
    if (isServerSelected) {
      graphics.drawString("*", 0, 100, 0);
    } else {
      graphics.drawString("*", 0, 140, 0);
    }
    if (isKeyPressed(1)) {
      isServerSelected = true;
    } else if (isKeyPressed(2)) {
      isServerSelected = false;
    } else if (isKeyPressed(4)) {
      if (isServerSelected) {
        avatarLeft--;
        if (avatarLeft < 0) {
          avatarLeft = 0;
        }
      } else {
        avatarRight--;
        if (avatarRight < 0) {
          avatarRight = 0;
        }
      }
    } else if (isKeyPressed(8)) {
      if (isServerSelected) {
        avatarLeft++;
        if (avatarLeft >= 5) {
          avatarLeft = 5;
        }
      } else {
        avatarRight++;
        if (avatarRight >= 5) {
          avatarRight = 5;
        }
      }
    } else if (isKeyPressed(1048576)) {
      reset(4);
      setScreen(53);
    }
  }

  private void clearImages() {
    // Drops the level and HUD images together with the level tables (releaseLevel), before a new
    // level or on the way back to the menu. Each of these is loaded again when next needed.
    portraitLeft = null;
    portraitRight = null;
    releaseLevel(true);
    healthBarTop = healthBarBase = leftGaugeImage = cursorImage2 = null;
    stockDigits[0] = stockDigits[1] = scoreDigits = timerDigits = null;
    comboDigits = menuIcon = rightGaugeImage = itemIcons = winIcons = null;
    fontTexts = null;
    backdrop = backLayerImage = cloudImage = helpTrainingBack = dialogBoxImage = null;
    avatar1Image = avatar2Image = null;
    helpTrainingBack = null;
  }


  /**
   * Draws the menu icon in the bottom-right corner, 1 px from the right edge. It sits 1 px higher
   * when screenFrame is odd.
   */
  private static void drawCornerIcon() {
    int offset;
    if (screenFrame % 2 == 0) {
      offset = 1;
    } else {
      offset = 2;
    }
    graphics.drawImage(menuIcon, 320 - menuIcon.getWidth() - 1,
        240 - menuIcon.getHeight() - 1 - offset, 0);
  }

  /**
   * Points slot 15's renderer at sheet 15 and places the first bar at x 48. cursorPos[1] must be
   * updated whenever healthBarWidth changes.
   */
  private void initPlayerState() {
    spriteData[15].renderer = sheets[15];
    cursorPos[0] = 48;
    cursorPos[1] = (short) healthBarWidth;
  }

  private void drawFightHud() {
    // Set while the HUD is being drawn.
    drawing = true;
    // Health bars, portraits and the clock are drawn only in two-fighter fights outside training.
    // Gauges, stocks, round wins and the combo are drawn in every mode.
    if (!hasFlag(8) && !hasFlag(32)
        && !hasFlag(1)) {
      spriteData[15].draw(0, 8, 0, 65, false, false);
      spriteData[15].draw(0, 9, 320, 65, false, false);
      // Health is shown as two stacked layers, each covering half of maxValue. Up to half, only
      // part of healthBarBase shows. Above half, the full base shows and part of healthBarTop sits
      // on top of it.
      if (Sprite.stats[0] <= Sprite.maxValue >> 1) {
        // Fill width is proportional to health within the half. For example, with maxValue 200,
        // healthBarWidth 100 and health 50: fillW = 50*100/100 = 50 and fillX = 48+50 = 98. The left bar
        // empties toward the right edge.
        int fillW = Sprite.stats[0] * healthBarWidth / (Sprite.maxValue >> 1);
        int fillX = 48 + (healthBarWidth - fillW);
        graphics.setClip(fillX, 5, fillW, healthBarTop.getHeight());
        graphics.drawImage(healthBarBase, 48, 5, 0);
      } else {
        graphics.drawImage(healthBarBase, 48, 5, 0);
        int fillW = (Sprite.stats[0] - (Sprite.maxValue >> 1))
            * healthBarWidth / (Sprite.maxValue >> 1);
        int fillX = 48 + (healthBarWidth - fillW);
        graphics.setClip(fillX, 5, fillW, healthBarTop.getHeight());
        graphics.drawImage(healthBarTop, 48, 5, 0);
      }
      // The right bar's clip starts at x 180 and widens with health, so the bar shrinks toward x
      // 180. With maxValue 200, width 100 and health 150, the base shows whole and the top shows
      // (150 - 100) * 100 / 100 = 50 pixels, from x 180 to 230. Transform 3 turns both images by
      // 180 degrees.
      if (Sprite.stats[1] <= Sprite.maxValue >> 1) {
        int fillW = Sprite.stats[1] * healthBarWidth / (Sprite.maxValue >> 1);
        graphics.setClip(180,
            30, fillW, healthBarTop.getHeight());
        drawRegion(healthBarBase, 0, 0, healthBarBase.getWidth(),
            healthBarBase.getHeight(), 3, 180,
            30, 0);
      } else {
        graphics.setClip(180,
            30, healthBarBase.getWidth(),
            healthBarBase.getHeight());
        drawRegion(healthBarBase, 0, 0, healthBarBase.getWidth(),
            healthBarBase.getHeight(), 3, 180,
            30, 0);
        int fillW = (Sprite.stats[1] - (Sprite.maxValue >> 1))
            * healthBarWidth / (Sprite.maxValue >> 1);
        graphics.setClip(180,
            30, fillW, healthBarTop.getHeight());
        drawRegion(healthBarTop, 0, 0, healthBarTop.getWidth(),
            healthBarTop.getHeight(), 3, 180,
            30, 0);
      }
      spriteData[17].draw(0, 0 + avatarLeft, -4, -4, false, false);
      spriteData[17].draw(0, 0 + avatarRight, 325, 6, true, false);
      // The clock is shown in twelfths of stats[8], so 1188 shows 99.
      drawNumber(timerDigits, Sprite.stats[8] / 12, 161, 25, -3, 2, graphics);
    }
    spriteData[15].draw(0, 7, 108, 235, false, false);
    spriteData[15].draw(0, 6, 212, 235, false, false);
    // Bottom gauges scale by maxCount-1 and maxCount-2. maxCount must be above 2, or these
    // divisions fail. width also caps barProgress below.
    int width = Sprite.stats[6] * gaugeWidth / (Sprite.maxCount - 1);
    graphics.setClip(
        44 + gaugeWidth - width,
            216, width, leftGaugeImage.getHeight());
    graphics.drawImage(leftGaugeImage, 44, 216, 0);
    int fillRight = Sprite.stats[7] * gaugeWidth / (Sprite.maxCount - 2);
    graphics.setClip(215, 216,
            fillRight, leftGaugeImage.getHeight());
    graphics.drawImage(rightGaugeImage, 215, 216, 0);
    graphics.setClip(0, 0, 320, 240);
    // barProgress rises by one per frame, up to the left gauge's fill width.
    if (barProgress < width) {
      barProgress++;
    }
    // Flag 512 adds a 5x5 piece of boxImage at (67, 37).
    if (hasFlag(512)) {
      drawRegion(boxImage, 19, 2, 5, 5, 0, 67, 37, 0);
    }
    for (int i = 0; i < Sprite.stats[15]; i++) {
      // Round-win pips are cut from winIcons, one winIconWidth-wide column per avatar. The right
      // side is mirrored with transform 2.
      drawRegion(winIcons, 0 + avatarLeft * winIconWidth, 0, winIconWidth, winIcons.getHeight(), 0, 1 + i * winIconWidth, 60, 0);
    }
    for (int i = 0; i < Sprite.stats[16]; i++) {
      drawRegion(winIcons, 0 + avatarRight * winIconWidth, 0, winIconWidth, winIcons.getHeight(), 2, 194 + (i * winIconWidth + 1), 60, 0);
    }
    Image leftDigits;
    // The blinking digit set is used for one frame each time stockBlink is raised. The flag is
    // then lowered, so the next frame uses the normal digits unless it is raised again.
    if (stockBlink[0]) {
      leftDigits = stockDigits[1];
      stockBlink[0] = false;
    } else {
      leftDigits = stockDigits[0];
    }
    drawNumber(leftDigits, Sprite.stats[4], 9, 195, 0, 2, graphics);
    Image rightDigits;
    if (stockBlink[1]) {
      rightDigits = stockDigits[1];
      stockBlink[1] = false;
    } else {
      rightDigits = stockDigits[0];
    }

    drawNumber(rightDigits, Sprite.stats[5],
        310,
            195, 0, 2, graphics);
    // A flame animates beside each stock counter that is above zero.
    if (Sprite.stats[4] > 0) {
      drawFireAnimation(graphics, 28, 297);
    }
    if (Sprite.stats[5] > 0) {
      drawFireAnimation(graphics, 320 - 28 - 79, 297);
    }
    if (!hasFlag(1)) {
      // Item ids are stored as numeric strings. Each id selects a itemIconWidth-wide cell of
      // itemIcons. Left items use itemPos rows 0 and 1, and right items use rows 2 onward.
      for (byte i = 0; i < Sprite.leftItems.size(); i++) {
        String itemId = (String) Sprite.leftItems.elementAt(i);
        drawRegion(itemIcons, 0 + Integer.parseInt(itemId) * itemIconWidth, 0, itemIconWidth, itemIconHeight, 0, Sprite.itemPos[i][0], Sprite.itemPos[i][1], 0);
      }
      for (byte i = 0; i < Sprite.rightItems.size(); i++) {
        String itemId = (String) Sprite.rightItems.elementAt(i);
        drawRegion(itemIcons, 0 + Integer.parseInt(itemId) * itemIconWidth, 0, itemIconWidth, itemIconHeight, 0, Sprite.itemPos[i + 2][0] + offsetX, Sprite.itemPos[i + 2][1] - offsetY, 0);
      }
    }
    // The combo counter is drawn only from 2 hits up. comboCount follows stats[22] so that
    // endCombo can score it.
    if (Sprite.stats[22] > 1) {
      drawNumber(comboDigits, Sprite.stats[22], 10,
          81, 0, 0, graphics);
      if (comboCount != Sprite.stats[22] && comboState != 2) {
        comboState = 2;
      } else {
        comboState = 2;
      }
      comboCount = Sprite.stats[22];
    }
    drawing = false;
  }

  private void drawFireAnimation(Graphics graphics, int x, int y) {
    // Frames /huo/huo01.png to huo04.png are loaded on first use. A failed load leaves null, and
    // that frame is tried again on the next call.
    for (int i = 0; i < flameImages.length; i++) {
      if (flameImages[i] == null) {
        flameImages[i] = loadImage("/huo/huo0" + (i + 1) + ".png");
      }
    }
    // If the first frame is missing, nothing is drawn.
    if (flameImages[0] == null) {
      return;
    }
    // advance the flame frame every second call
    flameTick++;
    // flameFrame cycles 0..3, so flameImages must hold at least four frames.
    if (flameTick > 1) {
      flameTick = 0;
      flameFrame++;
      if (flameFrame > 3) {
        flameFrame = 0;
      }
    }
    // Anchor 3 (HCENTER | VCENTER) centres the frame on x, at y 297.
    graphics.drawImage(flameImages[flameFrame], x, 297, 3);
  }

  /**
   * Ends a combo chain. If the chain belonged to player2 (comboSide 2), its triangular number is
   * added to comboBonus. For example, comboCount 4 adds 4*5/2 = 10.
   */
  static void endCombo() {
    Sprite.stats[22] = 0;
    comboState = 2;
    if (comboSide == 2) {
      comboBonus += (comboCount + 1) * comboCount / 2;
    }
    comboCount = 0;
    comboSide = 0;
  }

  /**
   * Counts consecutive hits. comboSide 0 means no chain yet, 1 means player1's chain, and 2 means
   * player2's chain. A hit by the same side adds one to stats[22]. A hit by the other side only
   * switches the owner; Sprite closes a chain (endCombo) as soon as its victim recovers, so the
   * count never carries over to the other side. sprite is the fighter that was hit.
   */
  static void countHit(Sprite sprite) {
    if (comboSide == 0) {
      Sprite.stats[22]++;
      if (sprite == Sprite.player1) {
        comboSide = 1;
      } else {
        comboSide = 2;
      }
    } else if ((comboSide == 1 && sprite == Sprite.player1)
        || (comboSide == 2 && sprite == Sprite.player2)) {
      Sprite.stats[22]++;
    } else if (sprite == Sprite.player1) {
      comboSide = 1;
    } else {
      comboSide = 2;
    }
    // bestCombo follows only chains on player2, the same side whose chains endCombo adds to
    // comboBonus.
    if (sprite == Sprite.player2) {
      if (Sprite.stats[22] > bestCombo) {
        bestCombo = Sprite.stats[22];
      }
    }
  }

  static void resetBonuses() {
    // releaseLevel runs this through clearBonuses, so bonuses and ratings start from zero with
    // each loaded level.
    comboBonus = 0;
    timeBonus = 0;
    healthBonus = 0;
    ratingTime = 0;
    ratingCombo = 0;
    ratingHealth = 0;
  }

  private void drawResultScreen() {
    loadLessons();
    drawFightHud();
    if (titleImage == null) {
      titleImage = loadImage("/title.img");
    }
    if (scoreHeaderImage == null) {
      scoreHeaderImage = loadImage("/zongfen01.img");
    }
    if (scorePanelImage == null) {
      scorePanelImage = loadImage("/zongfen02.img");
    }
    graphics.drawImage(titleImage, 160, 120, 3);
    graphics.drawImage(scoreHeaderImage, 160,
            scoreHeaderImage.getHeight() >> 1, 3);
    graphics.drawImage(scorePanelImage, 75, 80, 0);
    // With offsetX 40 and offsetY 30, the three bonus lines are centred at x 200 on y 78, 113 and
    // 148, and the total is right-aligned to end at x 240 on y 183.
    drawNumber(scoreDigits, bestCombo, 120 + (offsetX << 1), 108 - offsetY, 1, 2, graphics);
    drawNumber(scoreDigits, timeBonus, 120 + (offsetX << 1), 143 - offsetY, 1, 2, graphics);
    drawNumber(scoreDigits, healthBonus, 120 + (offsetX << 1), 178 - offsetY, 1, 2, graphics);
    drawNumber(scoreDigits, bonusScore, 160 + (offsetX << 1), 213 - offsetY, 1, 1, graphics);
    drawSoftKeys(graphics, (byte) 0, (byte) -1, 0);
    // The left soft key, fire or key 5 leaves the result screen.
    if (isKeyPressed(65536) || isKeyPressed(1048576)
        || isKeyPressed(512)) {
      // In mode 131072, a positive total is added to the score table and submitted. rankingEntry[2]
      // carries the score, and all texts are blanked afterwards.
      if (hasFlag(131072)) {
        LevelData.setEnabled(true);
        LevelData.clearState();
        active = false;
        eventSelected = false;
        eventIndex = -1;
        selectedRow = -1;
        selectedCol = -1;
        facingDir = 0;
        jumpState = 0;
        if (hasFlag(131072)) {
          if (bonusScore > 0) {
            topList.addScore(
                bonusScore,
                avatarLeft, avatarRight);
            rankingEntry[2] = Integer.toString(bonusScore);
            battleController.updateTopNames(rankingEntry);
            for (int i = 0; i < rankingEntry.length; i++) {
              rankingEntry[i] = "";
            }
          }
        }
        setScreen(81);
      } else if (hasFlag(32768)) {
        if (curTrainingStep == 3 || curTrainingStep == 6
            || curTrainingStep == 7 || curTrainingStep == 8) {
          reset(3072);
          setScreen(9);
        } else if (curTrainingStep == 9) {
          setScreen(101);
        } else {
          setScreen(105);
        }
      } else {
        // Stage 4 is the last one. Earlier stages advance, and ladder must have an entry
        // for every stage up to 4.
        if (levelStage == 4) {
          setScreen(101);
        } else {
          levelStage++;
          clearImages();
          // The next opponent comes from the arcade ladder.
          avatarRight = ladder[levelStage];
          setScreen(9);
        }
      }
      // The result images and the sprite pool are cleared for whatever comes next.
      scoreHeaderImage = null;
      scorePanelImage = null;
      resetAll();
    }
  }

  private void updateRound() {
    updateTimer();
    // The round ends when both fighters are done and no hit sequence is running; the open combo is
    // scored first.
    if (playerDone[0] && playerDone[1] && !flashRunning) {
      endCombo();
      setScreen(65);
      elapsedSeconds = 0;
    }

    if (flashRunning) {
      // Steps through flashSteps rows. Each row holds [ticks per step, step count]. flashStepDue goes
      // true at every completed step and stays false while waiting.
      if (flashRow < flashSteps.length) {
        if (flashRepeat < flashSteps[flashRow][1]) {
          if (flashTick < flashSteps[flashRow][0]) {
            flashTick++;
            flashStepDue = false;
          } else {
            flashStepDue = true;
            flashTick = 0;
            flashRepeat++;
          }
        } else {
          flashRow++;
          flashTick = 0;
          flashRepeat = 0;
          if (flashRow >= flashSteps.length) {
            flashRunning = false;
            flashStepDue = true;
          }
        }
      }
      // flashColors is read only while the sequence still runs. After the last row, flashRunning
      // is already false, so the index past the end is never used. flashColors must be at least as
      // long as flashSteps.
      if (flashRunning) {
        // Each running frame takes its fill colour from the current row, and paintScene paints it
        // once above layer 10.
        shaking = true;
        flashRed = flashColors[flashRow][0];
        flashGreen = flashColors[flashRow][1];
        flashBlue = flashColors[flashRow][2];
      }
    }
  }

  private static void handleRoundResult() {
    // Acts on the result code once the fighter it concerns is ready. It creates result sprite 13
    // at (160 + scrollX, 170) in 8.8 fixed point with action 1, 2 or 3. Only code 0 adds bonuses
    // and ratings, and only codes 0 and 1 start a track (2 or 3, played once).
    switch (bonusCounter) {
      case 0:
        if (Sprite.isReady(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.create(13, 1, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
            // The time bonus is 500 minus 5 for every 12 ticks since the round began. 240 ticks
            // give 500 - 20 * 5 = 400, and from 1200 ticks on the bonus is 0 or below.
            timeBonus += 500 - (Sprite.clock - Sprite.stats[8]) / 12 * 5;
            // The health bonus is the left fighter's remaining health.
            healthBonus += Sprite.stats[0];
            playTrack(2, 1);
            ratingTime += (Sprite.clock - Sprite.stats[8]) / 12;
            ratingCombo += bestCombo;
            ratingHealth += healthBonus;
          }
        }
        break;
      case 1:
        if (Sprite.isReady(Sprite.player2)) {
          if (Sprite.player2.ready) {
            Sprite.create(13, 2, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
            playTrack(3, 1);
          }
        }
        break;
      case 2:
        if (Sprite.isMatched(Sprite.player2)) {
          if (Sprite.player2.ready) {
            if (Sprite.isMatched(Sprite.player1)) {
              if (Sprite.player1.ready) {
                Sprite.create(13, 3, (160 + scrollX) << 8, 170 << 8, false);
                Sprite.dirty = false;
              }
            }
          }
        }
        break;
      case 3:
        if (Sprite.isReady(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.create(13, 1, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
          }
        }
        break;
      case 4:
        if (Sprite.isMatched(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.create(13, 2, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
          }
        }
        break;
      default:
        break;
    }
  }

  private static void updateTimer() {
    // Single-fighter modes (flags 8 and 32) tie the clock to bossPhase × 12. Otherwise the clock
    // runs down only on the fight screen, and not while flag 2 (set in training), flag 64 or
    // fightFrozen holds it.
    if (hasFlag(8)) {
      roundClock = bossPhase * 12;
    } else if (hasFlag(32)) {
      roundClock = bossPhase * 12;
    } else if (!hasFlag(2) && !fightFrozen && !hasFlag(64)) {
      if (cellCols == 10) {
        if (--roundClock <= 0) {
          roundClock = 0;
          // Time out. Equal health marks a draw (bonusCounter 2). Otherwise the side with more
          // health gets a round win in stats[15] or stats[16]. Setting fightFrozen stops further
          // countdown.
          if (Sprite.stats[0] == Sprite.stats[1]) {
            roundDrawn = true;
            bonusCounter = 2;
          } else if (Sprite.stats[0] >= Sprite.stats[1]) {
            bonusCounter = 0;
            Sprite.stats[15]++;
          } else if (Sprite.stats[0] < Sprite.stats[1]) {
            bonusCounter = 1;
            Sprite.stats[16]++;
          }
          flashRunning = false;
          fightFrozen = true;
        }
      }
    }
  }

  /**
   * Starts a hit sequence from its first row. flashStepDue begins true, so isFlashStep passes until
   * the first wait.
   */
  static void startFlash() {
    fightFrozen = true;
    flashRunning = true;
    flashRow = 0;
    flashTick = 0;
    flashRepeat = 0;
    flashStepDue = true;
  }

  static boolean isFlashStep() {
    // True whenever no sequence runs; during a sequence, true only on frames that complete a step.
    if (!flashRunning) {
      return true;
    }
    return flashStepDue;
  }

  // draws value with a strip of ten digit glyphs; align 0 = left, 1 = right, 2 = centred
  private static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
    // Each digit is cut by clipping to one cell and drawing the whole strip shifted left by digit
    // × digitW. For example, 47 centred at x 100 with 8-pixel digits starts at 92. numberEndX
    // keeps the x after the last digit, or just left of the first digit when right-aligned.
    int digitW = image.getWidth() / 10;
    int height = image.getHeight();
    String digits = Integer.toString(value);
    if (align == 0) {
      for (int i = 0; i < digits.length(); i++) {
        int digit = digits.charAt(i) - 48;
        graphics.setClip(x, y, digitW, height);
        graphics.drawImage(image, x + -digit * digitW, y, 0);
        x += digitW + spacing;
      }
    } else if (align == 1) {
      for (int i = digits.length() - 1; i >= 0; i--) {
        int left = x - digitW;
        int digit = digits.charAt(i) - 48;
        graphics.setClip(left, y, digitW, height);
        graphics.drawImage(image, left + -digit * digitW, y, 0);
        x = left - spacing;
      }
    } else if (align == 2) {
      x -= digits.length() * digitW / 2;
      for (int i = 0; i < digits.length(); i++) {
        int digit = digits.charAt(i) - 48;
        graphics.setClip(x, y, digitW, height);
        graphics.drawImage(image, x + -digit * digitW, y, 0);
        x += digitW + spacing;
      }
    }
    numberEndX = x;
    graphics.setClip(0, 0, 320, 240);
  }

  private static void resetBars() {
    // 120 is fully closed: the two bars meet in the middle.
    barsHeight = 120;
    chargeFlags = new boolean[2];
  }

  /**
   * barsHeight shrinks faster at higher screenFrame. After 20 calls the screen changes: 109 if flag
   * 1024 is set, otherwise 62.
   */
  private static void updateRoundStart() {
    if (barsHeight > 0) {
      // The shrink speeds up each frame. From 120 the height goes 103, 84, 63, 40, 15 and then
      // below zero, so the bars are open after six frames.
      barsHeight -= 15 + (screenFrame << 1);
    }
    LevelData.roundStartFrames++;
    if (LevelData.roundStartFrames >= 20) {
      if (hasFlag(1024)) {
        setScreen(109);
      } else {
        setScreen(62);
      }
    }
  }

  private static void fadeTransition() {
    LevelData.swap();
  }

  /**
   * Returns true once the fade reaches its bound, or at once if no fade is active (any state other
   * than 0 or 1). State 0 counts letterboxHeight down to 0, and state 1 counts it up to fadeTarget.
   */
  private static boolean updateFade() {
    boolean finished = false;
    if (fadeState == 0) {
      if ((letterboxHeight -= fadeSpeed) <= 0) {
        letterboxHeight = 0;
        finished = true;
        fadeState = -1;
      }
    } else if (fadeState == 1) {
      if ((letterboxHeight += fadeSpeed) >= fadeTarget) {
        letterboxHeight = fadeTarget;
        finished = true;
        fadeState = -1;
      }
    } else {
      return true;
    }
    return finished;
  }

  private static void startFade(int type, int from, int target, int step) {
    fadeState = 1;
    letterboxHeight = from;
    fadeTarget = target;
    fadeSpeed = step;
  }

  /**
   * Letterbox bars grow from the top and bottom by letterboxHeight.
   */
  private static void drawLetterbox() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, letterboxHeight);
    // The bottom bar starts at 240 - letterboxHeight and is fadeTarget tall, running past the
    // screen edge. Its visible part matches the top bar as long as letterboxHeight is not above
    // fadeTarget.
    graphics.fillRect(0, 240 - letterboxHeight, 320, fadeTarget);
  }

  private static boolean canContinue() {
    // Returns false only for a two-fighter match without flag 16 in which the right fighter has
    // two round wins.
    if (!hasFlag(8) && !hasFlag(32)) {
      if (Sprite.stats[15] >= 2 || Sprite.stats[16] >= 2) {
        if (!hasFlag(16)) {
          if (Sprite.stats[16] >= 2) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private void updateRoundEnd() {
    short score;
    int[] scores;
    // The bars close by 15 a frame; once they cover the screen, the round is settled.
    if (barsHeight >= 240) {
      if (hasFlag(8)
          || hasFlag(32)) {

        // Single-fighter modes end at screen 92 for result code 3 and at screen 93 otherwise.
        if (bonusCounter == 3) {
          setScreen(92);
        } else {
          setScreen(93);
        }
        stopMusic();
      } else {
        if (!roundDrawn) {
          // stats[10] counts rounds played; a draw is not counted.
          Sprite.stats[10]++;
        }
        // Neither side has two round wins yet: the pool and timers are reset, the fighters
        // rebuilt, the stocks restored, and the next round opens at screen 61.
        if (Sprite.stats[15] < 2 && Sprite.stats[16] < 2) {
          score = Sprite.stats[0] < 0 ? 0 : Sprite.stats[0];
          scores = new int[]{99 - Sprite.stats[8] / 12, score, bestCombo, 0};
          if (hasFlag(32768)) {
            resultPending = true;
          }
          resetAll();
          resetRound();
          initLevel();
          Sprite.stats[4] = leftStock;
          Sprite.stats[5] = rightStock;
          initPlayerState();
          resetBars();
          setScreen(61);
          resultPending = false;
        } else {
          // The match is decided. The screen stays at 65, so the check in paint picks results or
          // game over in the same frame.
          stopMusic();
        }
      }
    } else {
      barsHeight += 15;
    }
  }

  /**
   * The bars are barsHeight tall, from the top and from the bottom.
   */
  private static void drawBars() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, barsHeight);
    graphics.fillRect(0, 240 - barsHeight, 320, barsHeight);
  }

  static void finishAttack() {
    // Puts player1 on frame 39 and hides it for states 0 to 5, then Sprite.refresh applies the
    // change.
    Sprite.player1.frame = 39;
    switch (Sprite.player1.state) {
      case 0:
        Sprite.player1.visible = false;
        break;
      case 1:
        Sprite.player1.visible = false;
        break;
      case 2:
        Sprite.player1.visible = false;
        break;
      case 3:
        Sprite.player1.visible = false;
        break;
      case 4:
        Sprite.player1.visible = false;
        break;
      case 5:
        Sprite.player1.visible = false;
        break;
      default:
        break;
    }
    Sprite.refresh(Sprite.player1);
  }


	    static void resetFirstSprite() {
	        // Puts player2 on action 39, flips it for kinds 0 to 5, and advances it.
	        Sprite.player2.action = 39;
	        switch (Sprite.player2.kind) {
	            case 0:
	                Sprite.player2.flipped = true;
	                break;
	            case 1:
	                Sprite.player2.flipped = true;
	                break;
	            case 2:
	                Sprite.player2.flipped = true;
	                break;
	            case 3:
	                Sprite.player2.flipped = true;
	                break;
	            case 4:
	                Sprite.player2.flipped = true;
	                break;
	            case 5:
	                Sprite.player2.flipped = true;
	                break;
	        }
	        Sprite.advanceSprite(Sprite.player2);
	}

	
	static void placeFirstSprite() {
		// Sets action 73, then takes the start spot from row 0 of the placeBefore table for the
		// current story step: x at [0], y at [1] and placeActor's argument at [4]. Steps outside 2
		// to 9 use the default table.
		Sprite.player1.action = 73;
        short x = Sprite.placeBefore[0][0];
        short y = Sprite.placeBefore[0][1];
        short param = Sprite.placeBefore[0][4];
        if (curTrainingStep == 2) {
            x = Sprite.placeBefore2[0][0];
            y = Sprite.placeBefore2[0][1];
            param = Sprite.placeBefore2[0][4];
        } else if (curTrainingStep == 3) {
            x = Sprite.placeBefore3[0][0];
            y = Sprite.placeBefore3[0][1];
            param = Sprite.placeBefore3[0][4];
        } else if (curTrainingStep == 4) {
            x = Sprite.placeBefore4[0][0];
            y = Sprite.placeBefore4[0][1];
            param = Sprite.placeBefore4[0][4];
        } else if (curTrainingStep == 5) {
            x = Sprite.placeBefore5[0][0];
            y = Sprite.placeBefore5[0][1];
            param = Sprite.placeBefore5[0][4];
        } else if (curTrainingStep == 6) {
            x = Sprite.placeBefore6[0][0];
            y = Sprite.placeBefore6[0][1];
            param = Sprite.placeBefore6[0][4];
        } else if (curTrainingStep == 7) {
            x = Sprite.placeBefore7[0][0];
            y = Sprite.placeBefore7[0][1];
            param = Sprite.placeBefore7[0][4];
        } else if (curTrainingStep == 8) {
            x = Sprite.placeBefore8[0][0];
            y = Sprite.placeBefore8[0][1];
            param = Sprite.placeBefore8[0][4];
        } else if (curTrainingStep == 9) {
            x = Sprite.placeBefore9[0][0];
            y = Sprite.placeBefore9[0][1];
            param = Sprite.placeBefore9[0][4];
        }
		// The shift binds looser than the addition, so this is (scrollX + x) << 8: the scrolled
		// position in 8.8 fixed point. For example, scrollX 10 and x 20 give 30 << 8 = 7680.
		Sprite.player1.posX = scrollX + x << 8;
		Sprite.player1.posY = y << 8;
        // Kind 0 is flipped and the other kinds are not; placeSecondSprite does the opposite for
        // player2.
        switch (Sprite.player1.kind) {
            case 0:
                Sprite.player1.flipped = true;
                break;
            case 1:
                Sprite.player1.flipped = false;
                break;
            case 2:
                Sprite.player1.flipped = false;
                break;
            case 3:
                Sprite.player1.flipped = false;
                break;
            case 4:
                Sprite.player1.flipped = false;
                break;
            case 5:
                Sprite.player1.flipped = false;
                break;
        }
		Sprite.placeActor(Sprite.player1, param);
	}

	static void placeSecondSprite() {
		// Same as placeFirstSprite but for player2, reading columns 6, 7 and 10 of the same rows.
		Sprite.player2.action = 73;
        short x = Sprite.placeBefore[0][6];
        short y = Sprite.placeBefore[0][7];
        short param = Sprite.placeBefore[0][10];
        if (curTrainingStep == 2) {
            x = Sprite.placeBefore2[0][6];
            y = Sprite.placeBefore2[0][7];
            param = Sprite.placeBefore2[0][10];
        } else if (curTrainingStep == 3) {
            x = Sprite.placeBefore3[0][6];
            y = Sprite.placeBefore3[0][7];
            param = Sprite.placeBefore3[0][10];
        } else if (curTrainingStep == 4) {
            x = Sprite.placeBefore4[0][6];
            y = Sprite.placeBefore4[0][7];
            param = Sprite.placeBefore4[0][10];
        } else if (curTrainingStep == 5) {
            x = Sprite.placeBefore5[0][6];
            y = Sprite.placeBefore5[0][7];
            param = Sprite.placeBefore5[0][10];
        } else if (curTrainingStep == 6) {
            x = Sprite.placeBefore6[0][6];
            y = Sprite.placeBefore6[0][7];
            param = Sprite.placeBefore6[0][10];
        } else if (curTrainingStep == 7) {
            x = Sprite.placeBefore7[0][6];
            y = Sprite.placeBefore7[0][7];
            param = Sprite.placeBefore7[0][10];
        } else if (curTrainingStep == 8) {
            x = Sprite.placeBefore8[0][6];
            y = Sprite.placeBefore8[0][7];
            param = Sprite.placeBefore8[0][10];
        } else if (curTrainingStep == 9) {
            x = Sprite.placeBefore9[0][6];
            y = Sprite.placeBefore9[0][7];
            param = Sprite.placeBefore9[0][10];
        }
		Sprite.player2.posX = scrollX + x << 8;
		Sprite.player2.posY = y << 8;
        switch (Sprite.player2.kind) {
            case 0:
                Sprite.player2.flipped = false;
                break;
            case 1:
                Sprite.player2.flipped = true;
                break;
            case 2:
                Sprite.player2.flipped = true;
                break;
            case 3:
                Sprite.player2.flipped = true;
                break;
            case 4:
                Sprite.player2.flipped = true;
                break;
            case 5:
                Sprite.player2.flipped = true;
                break;
        }
		Sprite.placeActor(Sprite.player2, param);
	}

	static void placeThirdSprite() {
		// Action 75 and the placeAfter tables, used when a story scene follows a fight.
		Sprite.player1.action = 75;
        short x = Sprite.placeAfter[0][0];
        short y = Sprite.placeAfter[0][1];
        short param = Sprite.placeAfter[0][4];
        if (curTrainingStep == 2) {
            x = Sprite.placeAfter2[0][0];
            y = Sprite.placeAfter2[0][1];
            param = Sprite.placeAfter2[0][4];
        } else if (curTrainingStep == 3) {
            // Steps 3, 6, 8 and 9 have no table of their own and keep the default one.
            x = Sprite.placeAfter[0][0];
            y = Sprite.placeAfter[0][1];
            param = Sprite.placeAfter[0][4];
        } else if (curTrainingStep == 4) {
            x = Sprite.placeAfter4[0][0];
            y = Sprite.placeAfter4[0][1];
            param = Sprite.placeAfter4[0][4];
        } else if (curTrainingStep == 5) {
            x = Sprite.placeAfter5[0][0];
            y = Sprite.placeAfter5[0][1];
            param = Sprite.placeAfter5[0][4];
        } else if (curTrainingStep == 6) {
            x = Sprite.placeAfter[0][0];
            y = Sprite.placeAfter[0][1];
            param = Sprite.placeAfter[0][4];
        } else if (curTrainingStep == 7) {
            x = Sprite.placeAfter7[0][0];
            y = Sprite.placeAfter7[0][1];
            param = Sprite.placeAfter7[0][4];
        } else if (curTrainingStep == 8) {
            x = Sprite.placeAfter[0][0];
            y = Sprite.placeAfter[0][1];
            param = Sprite.placeAfter[0][4];
        } else if (curTrainingStep == 9) {
            x = Sprite.placeAfter[0][0];
            y = Sprite.placeAfter[0][1];
            param = Sprite.placeAfter[0][4];
        }
		Sprite.player1.posX = scrollX + x << 8;
		Sprite.player1.posY = y << 8;
        switch (Sprite.player1.kind) {
            case 0:
                Sprite.player1.flipped = true;
                break;
            case 1:
                Sprite.player1.flipped = false;
                break;
            case 2:
                Sprite.player1.flipped = false;
                break;
            case 3:
                Sprite.player1.flipped = false;
                break;
            case 4:
                Sprite.player1.flipped = false;
                break;
            case 5:
                Sprite.player1.flipped = false;
                break;
        }
		Sprite.placeActor(Sprite.player1, param);
	}

	static void placeFourthSprite() {
		// Player2's counterpart of placeThirdSprite, using columns 6, 7 and 10.
		Sprite.player2.action = 75;
        short x = Sprite.placeAfter[0][6];
        short y = Sprite.placeAfter[0][7];
        short param = Sprite.placeAfter[0][10];
        if (curTrainingStep == 2) {
            x = Sprite.placeAfter2[0][6];
            y = Sprite.placeAfter2[0][7];
            param = Sprite.placeAfter2[0][10];
        } else if (curTrainingStep == 3) {
            // As in placeThirdSprite, steps 3, 6, 8 and 9 keep the default table.
            x = Sprite.placeAfter[0][6];
            y = Sprite.placeAfter[0][7];
            param = Sprite.placeAfter[0][10];
        } else if (curTrainingStep == 4) {
            x = Sprite.placeAfter4[0][6];
            y = Sprite.placeAfter4[0][7];
            param = Sprite.placeAfter4[0][10];
        } else if (curTrainingStep == 5) {
            x = Sprite.placeAfter5[0][6];
            y = Sprite.placeAfter5[0][7];
            param = Sprite.placeAfter5[0][10];
        } else if (curTrainingStep == 6) {
            x = Sprite.placeAfter[0][6];
            y = Sprite.placeAfter[0][7];
            param = Sprite.placeAfter[0][10];
        } else if (curTrainingStep == 7) {
            x = Sprite.placeAfter7[0][6];
            y = Sprite.placeAfter7[0][7];
            param = Sprite.placeAfter7[0][10];
        } else if (curTrainingStep == 8) {
            x = Sprite.placeAfter[0][6];
            y = Sprite.placeAfter[0][7];
            param = Sprite.placeAfter[0][10];
        } else if (curTrainingStep == 9) {
            x = Sprite.placeAfter[0][6];
            y = Sprite.placeAfter[0][7];
            param = Sprite.placeAfter[0][10];
        }
		Sprite.player2.posX = scrollX + x << 8;
		Sprite.player2.posY = y << 8;
        switch (Sprite.player2.kind) {
            case 0:
                Sprite.player2.flipped = false;
                break;
            case 1:
                Sprite.player2.flipped = true;
                break;
            case 2:
                Sprite.player2.flipped = true;
                break;
            case 3:
                Sprite.player2.flipped = true;
                break;
            case 4:
                Sprite.player2.flipped = true;
                break;
            case 5:
                Sprite.player2.flipped = true;
                break;
        }
		Sprite.placeActor(Sprite.player2, param);
	}

    static void reset(int flag) {
        // Clears every mode bit before setting flag, so reset(4) leaves only bit 4 set.
        cellY = 0;
        setFlag(flag);
    }

    static void setFlag(int flag) {
        cellY |= flag;
    }

    static boolean hasFlag(int flag) {
        if ((cellY & flag) != 0) {
			return true;
		}
		return false;
	}

    static void clearFlag(int flag) {
        cellY &= ~flag;
	}

	/**
	 * Record 415 holds the row count as decimal text. A non-number throws NumberFormatException.
	 * lessonCount must be set before the read, because the size of the read comes from it.
	 */
	static void loadLessons() {
		lessonCount = Integer.parseInt(stringTable[415]);
		lessons = LevelData.readRows(416, lessonCount * Sprite.heroCount);
	}

	static void drawHelpTraining() {
        // The image is loaded again on every call, and a failed load skips the drawing.
        if ((helpTrainingBack = loadImage("/helpTrainingBack.img")) == null) {
			return;
		}
		graphics.drawImage(helpTrainingBack, 0, 110, 0);
	}


        /**
         * This moves on to the next lesson (cellX) once per call. lessonsDone turns on once cellX reaches
         * lessonCount and stays on, because nothing here turns it off.
         */
        private static void nextLesson() {
        cellX++;
		    tutorialCursor.setAction(17, true);
        if (cellX >= lessonCount) {
            lessonsDone = true;
        }
	}



	private static boolean canAdvance() {
		return !GameCanvas.hasFlag(16);
	}

	private static void checkPauseKey() {
		// Training has its own exit on the right soft key, in updateSprites.
		if (GameCanvas.hasFlag(1)) {
			return;
		}

		// The right soft key pauses to screen 11 and remembers the fight screen to return to.
		if (isKeyPressed(131072) && !GameCanvas.hasFlag(16)) {
			stopMusic();
			pausedScreen = cellCols;
			GameCanvas.setScreen(11);
			LevelData.startDelay = 100;
		}

		// With flag 16, the pause goes to 77 when player1 presses the right soft key, or to 78
		// when player2's bits show it pressed.
		if (GameCanvas.hasFlag(16)) {
			if (GameCanvas.isKeyPressed(131072)) {
				stopMusic();
				pausedScreen = cellCols;
				GameCanvas.setScreen(77);
			} else if (GameCanvas.isPressed(Sprite.player2, 131072)) {
				stopMusic();
				pausedScreen = cellCols;
				GameCanvas.setScreen(78);
			}
		}
	}

	// Loads the logo-screen resources step by step, driven by loadTicks.
	private static void loadLogoRes() {
		try {
			if (loadTicks == 5) {
				// /a.bin starts with a record count, then one flag byte and one 8-byte level mask
				// per record; the record data follow after that.
				dataStream = new DataInputStream(("/a.bin").getClass().getResourceAsStream("/a.bin"));
				dataCount = dataStream.readUnsignedShort();
				dataFlags = new byte[dataCount];
				SpriteData.levelMasks = new long[dataCount];
				for (int index = 0; index < dataCount; index++) {
					dataFlags[index] = dataStream.readByte();
					SpriteData.levelMasks[index] = dataStream.readLong();
				}
				spriteData = new SpriteData[dataCount];
				SpriteData.dataSizes = new int[dataCount];
				return;
			}
			if (loadTicks == 10) {
				// A shared record reads only a size. A record of its own skips two bytes and then
				// loads its data, so records are read in file order and a shared one must name an
				// earlier record.
				for (int index = 0; index < dataCount; index++) {
					// A set high bit marks an entry that shares the data of an earlier one.
					if ((dataFlags[index] & 0x80) != 0) {
						spriteData[index] = spriteData[dataFlags[index] & 0x7f];
						SpriteData.dataSizes[index] = dataStream.readInt();
					} else {
						dataStream.readUnsignedShort();
						SpriteData data = new SpriteData();
						spriteData[index] = data;
						data.load(dataStream);
						SpriteData.dataSizes[index] = data.dataSize;
					}
				}
				return;
			}
			if (loadTicks == 15) {
				// The stream stays open from tick 5 until this point.
				dataStream.close();
				dataStream = null;
				loadStringTable();
				return;
			}
			if (loadTicks == 16) {
				loadFontFile("/menufont.bin");
			}
		} catch (Exception ex) {
			GameCanvas.logError("CGame LoadingLogoRes", ex);
		}
	}

	// Keys set by code for sprites other than the player.
	static void clearAiKeys() {
		aiDoubleTapKeys = 0;
		aiPressedKeys = 0;
		aiHeldKeys = 0;
	}

	static void addAiDoubleTap(int keys) {
		aiDoubleTapKeys |= keys;
	}

	static void addAiPress(int keys) {
		aiPressedKeys |= keys;
	}

	static void addAiHold(int keys) {
		aiHeldKeys |= keys;
	}

	/**
	 * While fightFrozen is set, every key query returns false for all sprites. Sprites other than
	 * the player read the bits set through the addAi methods.
	 */
	static boolean isDoubleTapped(Sprite sprite, int keys) {
		if (fightFrozen) {
			return false;
		}
		if (sprite == Sprite.player1) {
			return (doubleTapKeys & keys) != 0;
		}
		return (aiDoubleTapKeys & keys) != 0;
	}

	static boolean isPressed(Sprite sprite, int keys) {
		if (fightFrozen) {
			return false;
		}
		if (sprite == Sprite.player1) {
			return (pressedKeys & keys) != 0;
		}
		return (aiPressedKeys & keys) != 0;
	}

	static boolean isHeld(Sprite sprite, int keys) {
		if (fightFrozen) {
			return false;
		}
		if (sprite == Sprite.player1) {
			return (heldKeys & keys) != 0;
		}
		return (aiHeldKeys & keys) != 0;
	}

	private static void resetKeys() {
		// Empties the queue and forgets every held, pressed and double-tapped bit, so a key still
		// held down is ignored until it is pressed again.
		heldKeys = 0;
		pressedKeys = 0;
		doubleTapKeys = 0;
		lastPressKeys = 0;
		sinceTapCount = 0;
		keyState = 0;
		for (int index = 0; index < 6; index++) {
			keyQueue[index] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	// Appends a key state to the ring buffer; returns false when it is full.
	private static boolean enqueueKeys(int keys) {
		// One slot is kept empty to tell full from empty: with head 0, tail 5 counts as full,
		// since (5 + 1) % 6 = 0.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = keys;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	// Takes the next queued key state and works out new presses and double taps.
	private static void updateKeys() {
		int keys;
		// With nothing queued, the live keyState is reused, so held keys stay held without
		// producing new presses.
		if (queueTail == queueHead) {
			keys = keyState;
		} else {
			keys = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
		}
		// Bits that are down now but were not down before: held 4 and now 4 | 1048576 gives a
		// press of 1048576.
		pressedKeys = ~heldKeys & keys;
		heldKeys = keys;
		sinceTapCount++;
		if (pressedKeys != 0) {
			// The same press set again within fewer than 4 frames is a double tap. A press, a
			// release on the next frame and a new press two frames later give sinceTapCount 3.
			// lastPressKeys is cleared, so a third press starts a new pair.
			if (lastPressKeys != 0 && sinceTapCount < 4 && lastPressKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastPressKeys = 0;
				return;
			}
			sinceTapCount = 0;
			doubleTapKeys = 0;
			lastPressKeys = pressedKeys;
			return;
		}
		// A double tap lasts for one frame.
		if (doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}
	}

	private static boolean anyKeyPressed() {
		return pressedKeys != 0;
	}

	static boolean isKeyPressed(int keys) {
		return (pressedKeys & keys) != 0;
	}

	protected final void keyPressed(int keyCode) {
		if (!SplashScreen.finished) {
			splash.handleKey(keyCode);
			return;
		}
		// keyState is changed in place and the whole new state is queued, so each entry is a full
		// snapshot. If the queue is full the snapshot is dropped, but keyState keeps it for
		// updateKeys once the queue drains.
		int mapped = mapKeyCode(keyCode);
		enqueueKeys(keyState |= mapped);
	}

	protected final void keyReleased(int keyCode) {
		enqueueKeys(keyState &= ~mapKeyCode(keyCode));
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	// Maps device key codes to the game's key bits.
	private static int mapKeyCode(int keyCode) {
		// Each device code gives one game bit, and the negative codes share a bit with their
		// alternatives. Soft keys give 65536 and 131072, fire 1048576, right 8, left 4, down 2, up
		// 1, pound 32768, star 16384, and the digits 0 to 9 the bits 16 to 8192. Any other code
		// gives 0 and changes nothing.
		switch (keyCode) {
			case -21:
			case -6:
			case 21:
				return 65536;
			case -7:
			case 22:
				return 131072;
			case -5:
			case 20:
				return 1048576;
			case -4:
			case 5:
				return 8;
			case -3:
			case 2:
				return 4;
			case -2:
			case 6:
				return 2;
			case -1:
			case 1:
				return 1;
			case KEY_POUND:
			case 106:
				return 32768;
			case KEY_STAR:
			case 117:
				return 16384;
			case KEY_NUM0:
			case 109:
				return 16;
			case KEY_NUM1:
			case 114:
				return 32;
			case KEY_NUM2:
			case 116:
				return 64;
			case KEY_NUM3:
			case 121:
				return 128;
			case KEY_NUM4:
			case 102:
				return 256;
			case KEY_NUM5:
			case 103:
				return 512;
			case KEY_NUM6:
			case 104:
				return 1024;
			case KEY_NUM7:
			case 118:
				return 2048;
			case KEY_NUM8:
			case 98:
				return 4096;
			case KEY_NUM9:
			case 110:
				return 8192;
			default:
				return 0;
		}
	}

	private static void loadStageFile(int stage) throws IOException {
		// /c.bin holds a stage count, one 4-byte end offset per stage, and then the stages back to
		// back. Stage n runs from the previous end (0 for the first stage) to its own end, so ends
		// of 100 and 250 make stage 1 the 150 bytes after skipping 100.
		DataInputStream stream = new DataInputStream(("/c.bin").getClass().getResourceAsStream("/c.bin"));
		stageCount = stream.readUnsignedShort();
		stageEnds = new byte[stageCount << 2];
		stream.readFully(stageEnds, 0, stageCount << 2);
		int startOffset = 0;
		if (stage > 0) {
			startOffset = readBigEndian(stageEnds, stage - 1 << 2, 4);
		}

		stream.skipBytes(startOffset);
		stageData = new byte[readBigEndian(stageEnds, stage << 2, 4) - startOffset];
		stream.readFully(stageData, 0, stageData.length);
		stream.close();
		System.gc();
	}

	private static void parseStageTable() {
		// Layout: a 2-byte object count, then one record per object of L + 6 bytes whose first two
		// bytes hold L, with the flags at +4. After the objects come a scene count byte and, per
		// scene, a 2-byte length, an actor count byte and, per actor, a 2-byte key, a length byte
		// and that many 8-byte rows.
		objectOffsets = new int[objectCount = readBigEndian(stageData, 0, 2)];
		int offset = 2;
		objectRects = new short[objectCount << 2];
		objectFlags = new int[objectCount];
		for (int index = 0; index < objectCount; index++) {
			objectOffsets[index] = offset;
			// Four bytes are read but cast to short, so only the low 16 bits are kept,
			// sign-extended.
			objectFlags[index] = (short) readBigEndian(stageData, offset + 4, 4);
			// Four shorts are read at entry offsets 14, 16, 18 and 20 into objectRects, four per entry.
			objectRects[index << 2] = (short) readBigEndian(stageData, offset + 10 + 3 + 1, 2);
			objectRects[(index << 2) + 1] = (short) readBigEndian(stageData, offset + 12 + 3 + 1, 2);
			objectRects[(index << 2) + 2] = (short) readBigEndian(stageData, offset + 14 + 3 + 1, 2);
			objectRects[(index << 2) + 3] = (short) readBigEndian(stageData, offset + 16 + 3 + 1, 2);
			offset += 6 + readBigEndian(stageData, offset, 2);
		}

		// A scene count of 0 leaves the scene tables unset.
		if ((sceneCount = stageData[offset]) != 0) {
			offset++;
			sceneLengths = new short[sceneCount];

			sceneActorCounts = new byte[sceneCount];
			sceneActors = new short[sceneCount][];
			sceneScripts = new byte[sceneCount][][];
			for (int layer = 0; layer < sceneCount; layer++) {
				sceneLengths[layer] = readShort(stageData, offset);
				offset += 2;

				int rows = stageData[offset];
				offset++;
				sceneActorCounts[layer] = (byte) rows;
				sceneActors[layer] = new short[rows];
				sceneScripts[layer] = new byte[rows][];
				for (int row = 0; row < rows; row++) {
					sceneActors[layer][row] = readShort(stageData, offset);
					offset += 2;
					int tileLength = stageData[offset];
					offset++;
					// A script length of 3 gives 24 bytes.
					sceneScripts[layer][row] = new byte[tileLength << 3];
					System.arraycopy(stageData, offset, sceneScripts[layer][row], 0, sceneScripts[layer][row].length);
					offset += sceneScripts[layer][row].length;
				}
			}
		}
	}

	private static short readShort(byte[] data, int pos) {
		// The high byte keeps its sign and the low byte is taken unsigned, so 0xFF, 0x10 gives
		// -240.
		return (short) ((data[pos] << 8) + (data[pos + 1] & 0xff));
	}

	private static void loadStringTable() {
		try {
			DataInputStream stream = new DataInputStream(("/s.bin").getClass().getResourceAsStream("/s.bin"));
			// A count, then that many strings in DataInputStream.readUTF form. Sprite.initSprites
			// runs only after all of them are read; on any error the stack trace is printed and
			// the table stays as far as it got.
			stringTable = new String[stream.readUnsignedShort()];
			for (int index = 0; index < stringTable.length; index++) {
				stringTable[index] = stream.readUTF();
			}
			stream.close();
			Sprite.initSprites();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean isHeroSheet(int index) {
		// Sheets 0 to 5 are the heroes.
		return index >= 0 && index <= 5;
	}

	/**
	 * Each call moves loadStep forward by one loading step and returns it, so the caller can
	 * track progress. Steps 69 to 98 mostly only advance the counter.
	 */
	private int updateLoading() {
		// 释放资源
		releaseImages();
		// releaseImages above runs on every step, so no menu or select image stays in memory
		// during the level.
		try {
			// 加载地图，音乐，图片等
			if (loadStep <= 0) {
				// Two-fighter modes take the level from the opponent's id, and single-fighter
				// modes from the player's.
				if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
					currentLevel = avatarRight;
				} else {
					currentLevel = avatarLeft;
				}
				Sprite.spriteDirty = false;
				loadStep = 1;
				if (GameCanvas.hasFlag(1024)) {
					// A lost last fight leaves the step past the table; the story then starts again.
					if (curTrainingStep >= LevelData.stageTable.length) {
						curTrainingStep = 0;
					}
					// A story step gives both heroes, the level and the AI level, and
					// Config.settings[0] stores the step.
					avatarLeft = LevelData.stageTable[curTrainingStep][0];
					avatarRight = LevelData.stageTable[curTrainingStep][1];
					currentLevel = LevelData.stageTable[curTrainingStep][2];
					Sprite.aiLevel = LevelData.stageTable[curTrainingStep][3];
					Config.settings[0] = (byte) curTrainingStep;
					Config.apply();
					// On step 1, the first time only, the flags are replaced by bit 1 alone and
					// the step is not advanced. Otherwise the counter moves on to the next fight.
					if (curTrainingStep == 1 && !introShown) {
						this.reset(1);
						introShown = true;
					} else {
						curTrainingStep++;
					}

					Sprite.spriteIndex = 0;
					Sprite.spriteFrame = 0;

					avatar1Image = loadImage("/touxiang0" + (avatarLeft + 1) + ".img");
					avatar2Image = loadImage("/touxiang0" + (avatarRight + 1) + ".img");

					helpTrainingBack = loadImage("/helpTrainingBack.img");
					loadImage("/speakwait.img");

				}

			} else if (loadStep < 2) {
				// Step 1: the game font is loaded and the previous level is released.
				this.loadFontFile("/gamefont.bin");
				this.releaseLevel(true);
				loadStep = 2;

			} else if (loadStep < 3) {
				try {
					int stage = LevelData.stageIds[currentLevel];
					if (GameCanvas.hasFlag(1024)) {
						stage = currentLevel;
					}
					// Stage 0 loads /bg_1.img and, since that stage has a back layer,
					// /level01back.img.
					String path = "/bg_" + (stage + 1) + ".img";
					System.out.println("地图编号 == " + path + "   选择的角色ID ==  " + currentLevel);

					this.backdrop = Image.createImage(path);

					// Levels 1 to 3 have no back layer and only level 4 has clouds; none is kept
					// from an earlier level.
					this.backLayerImage = this.cloudImage = null;
					if (stage != 1 && stage != 2 && stage != 3) {
						this.backLayerImage = Image.createImage("/level0" + (stage + 1) + "back.img");
					}

					if (stage == 4) {
						this.cloudImage = Image.createImage("/level0" + (stage + 1) + "back_1.img");
					}

				} catch (IOException iOException) {

				}
				// The backdrop size becomes the level size used by initLevelLayout and paintScene.
				this.levelWidth = this.backdrop.getWidth();
				this.levelHeight = this.backdrop.getHeight();

				loadStep = 3;

			} else if (loadStep < 3 + sheets.length) {
				// One sheet per step, with id = loadStep - 3. Sheets for this fight's heroes and
				// their extras, the item sheets, and ids 12 (training only), 13, 15, 16, 17, 20,
				// 32, 33 and 47 are preloaded. Any other sheet loads only if its level mask
				// includes the current level.
				int id = loadStep - 3;
				if (GameCanvas.isHeroSheet(id)) {
					GameCanvas.loadSheet(id, true);
				} else if (GameCanvas.isHeroExtraSheet(id)) {
					GameCanvas.loadSheet(id, true);
				} else if (GameCanvas.isItemSheet(id)) {
					GameCanvas.loadSheet(id, true);
				} else if (id == 15 || id == 13 || id == 16 || id == 17 || id == 32) {
					GameCanvas.loadSheet(id, true);
				} else if (id == 20) {
					GameCanvas.loadSheet(id, true);
				} else if (id == 33) {
					GameCanvas.loadSheet(id, true);
				} else if (id == 47) {
					GameCanvas.loadSheet(id, true);
				} else if (id == 12 && GameCanvas.hasFlag(1)) {
					GameCanvas.loadSheet(id, true);
				} else {
					if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
						GameCanvas.loadSheet(id, false);
					} else {
						GameCanvas.loadSheet(id, false);
					}
				}
				loadStep++;

			} else if (loadStep < 68) {
				// Step 51 builds the mirror copy for a same-hero fight, then jumps to 68.
				if (this.avatarLeft == this.avatarRight) {
					mirrorSheet = new SpriteSheet();
					mirrorSheet.loadFromResource(sheetNames[this.avatarLeft]);
					mirrorSheet.createImages(1, 0);
					mirrorSheet.clear();
				}

				loadStep = 68;

			} else if (loadStep == 68) {
				try {
					this.healthBarTop = Image.createImage("/Hp01.img");
					this.healthBarBase = Image.createImage("/Hp02.img");
					// These widths size the HUD: the health bars, the gauges, one item icon per
					// itemSheets entry, and six win-icon columns, one per hero.
					this.healthBarWidth = this.healthBarBase.getWidth();
					this.leftGaugeImage = Image.createImage("/Tp.img");
					this.gaugeWidth = this.leftGaugeImage.getWidth();
					this.rightGaugeImage = Image.createImage("/Tp1.img");
					stockDigits[0] = Image.createImage("/Num01.img");
					stockDigits[1] = Image.createImage("/Num02.img");

					timerDigits = Image.createImage("/Num03.img");
					this.comboDigits = Image.createImage("/Num04.img");
					cursorImage2 = Image.createImage("/them.img");
					this.itemIcons = Image.createImage("/gamepropsicon.img");
					itemIconWidth = (short) (this.itemIcons.getWidth() / itemIconCount);
					itemIconHeight = (short) this.itemIcons.getHeight();
					this.winIcons = Image.createImage("/winicon.img");
					winIconWidth = (this.winIcons.getWidth() / 6);
					menuIcon = Image.createImage("/menu.img");
					scoreDigits = Image.createImage("/img_Score_number.img");

				} catch (IOException iOException) {

				}

				loadStep = 69;

			} else if (loadStep == 69) {

				// Steps 69, 70, 72, 73 and 90 to 98 only advance the counter, so the gauge keeps
				// moving.
				loadStep = 70;

			} else if (loadStep == 70) {

				loadStep = 71;

			} else if (loadStep == 71) {

				// Step 71: story levels are already stage numbers, and other modes map the level
				// through LevelData.stageIds.
				if (GameCanvas.hasFlag(1024)) {
					GameCanvas.loadStageFile(currentLevel);
				} else {
					GameCanvas.loadStageFile(LevelData.stageIds[currentLevel]);
				}

				loadStep = 72;

			} else if (loadStep == 72) {

				loadStep = 73;

			} else if (loadStep == 73) {

				loadStep = 80;

			} else if (loadStep == 80) {
				this.pauseLabelsLit = this.loadImage("/gamemenuStr1.img");
				this.pauseLabels = this.loadImage("/gamemenuStr2.img");
				loadStep = 90;

			} else if (loadStep == 90) {
				loadStep++;

			} else if (loadStep < 99) {
				loadStep++;

			} else if (loadStep == 99) {
				// This has to run after the stage file step at 71, because it parses the stageData
				// that step loaded.
				parseStageTable();
				// Sized to the parsed object count; resetTables then marks every entry empty.
				objectSlots = new short[objectCount];
				GameCanvas.resetTables();
				loadStep++;

			} else if (loadStep == 100) {
				// Step 100: the fight is set up and the screen changes.
				Sprite.clearSprites();
				this.resetBattle();
				this.initPlayerState();

				this.resetBars();
				if (GameCanvas.hasFlag(1)) {
					helpTrainingBack = loadImage("/helpTrainingBack.img");
					gameMode = 0;
					GameCanvas.spriteData[12].renderer = GameCanvas.sheets[12];
					cellX = 0;
					setFlag(2);
					lessonsDone = false;

					// lessons holds lessonCount rows per avatar. The row for cellX of avatarLeft
					// is at cellX + avatarLeft * lessonCount.
					short[] lesson = lessons[cellX + avatarLeft * lessonCount];

					// The cursor sprite is created with the lesson's [2] at y 23040, which is 90
					// << 8.
					GameCanvas.tutorialCursor = Sprite.create(12, lesson[2], 0, 23040, false);

					Sprite.stats[4] = Sprite.MAX_STOCK;
					Sprite.stats[5] = Sprite.MAX_STOCK;

				}
				if (GameCanvas.dialogBoxImage == null) {
					GameCanvas.dialogBoxImage = this.loadImage("/duihuabox.img");
				}
				initShopPanel();

				// In arcade the AI level rises with the stage: 0 at stage 0, 1 for stages 1 and 2,
				// then 2. The ranking challenge always uses 2, training uses 0, and flag 512
				// selects game mode 2.
				if (GameCanvas.hasFlag(4)) {

					switch (this.levelStage) {
						case 0:
							gameMode = 0;
							Sprite.aiLevel = 0;
							break;
						case 1:
							gameMode = 0;
							Sprite.aiLevel = 1;
							break;
						case 2:
							gameMode = 0;
							Sprite.aiLevel = 1;
							break;
						case 3:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 4:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 5:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						default:
							break;
					}

				} else if (GameCanvas.hasFlag(131072)) {
					switch (this.levelStage) {
						case 0:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 1:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 2:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 3:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 4:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						case 5:
							gameMode = 0;
							Sprite.aiLevel = 2;
							break;
						default:
							break;
					}
				} else if (GameCanvas.hasFlag(1)) {
					gameMode = 0;
					Sprite.aiLevel = 0;
				} else if (GameCanvas.hasFlag(512)) {
					gameMode = 2;
					Sprite.aiLevel = 0;
				}

				if (GameCanvas.hasFlag(128)) {

					Sprite.stats[4] = Sprite.MAX_STOCK;
					Sprite.stats[5] = Sprite.MAX_STOCK;

				}

				GameCanvas.resetTimers();
				if (GameCanvas.hasFlag(1)) {
					GameCanvas.playTrack(7 + this.avatarRight, -1);

					// Training opens with its intro screen (107) and the opponent's music; the
					// other modes go to the round start (61).
					this.setScreen(107);
				} else {
					GameCanvas.hasFlag(4);
					this.setScreen(61);
				}
			}

			System.gc();

		} catch (Exception ex) {
			// A step that throws before it sets loadStep is tried again on the next frame.
			GameCanvas.logError("CGame LoadLevel", ex);
			Main.println("剧情模式loadLevel错误");
		}

		return loadStep;
	}

	private static void initShopPanel() {
		// Links spriteData[47] to its sheet and creates the panel actor, so sheet 47 has to be
		// loaded first.
		GameCanvas.spriteData[47].renderer = GameCanvas.sheets[47];
		dialogActor = Sprite.create(47, 0, 0, 0, false);
	}

	private static void loadLoadingFont() {
		try {
			// /loadingfont.bin holds a short text count, then per text a glyph-count byte and 18
			// bytes per glyph, a 12x12 one-bit bitmap (144 bits). Read errors are ignored, and the
			// table stays as far as it got.
			GameCanvas.loadingFontTexts = null;
			DataInputStream stream = new DataInputStream(("/loadingfont.bin").getClass()
					.getResourceAsStream("/loadingfont.bin"));
			GameCanvas.loadingFontTexts = new byte[stream.readShort()][][];
			for (int index = 0; index < GameCanvas.loadingFontTexts.length; index++) {
				byte rows = stream.readByte();
				GameCanvas.loadingFontTexts[index] = new byte[rows][18];
				for (int row = 0; row < rows; row++) {
					stream.readFully(GameCanvas.loadingFontTexts[index][row], 0, 18);
				}
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	private static void loadFontFile(String path) {
		try {
			GameCanvas.fontTexts = null;
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// The format is the same as the loading font. An IOException leaves fontTexts null or
			// partly filled.
			GameCanvas.fontTexts = new byte[stream.readShort()][][];
			for (int index = 0; index < GameCanvas.fontTexts.length; index++) {
				byte rows = stream.readByte();
				GameCanvas.fontTexts[index] = new byte[rows][18];
				for (int row = 0; row < rows; row++) {
					stream.readFully(GameCanvas.fontTexts[index][row], 0, 18);
				}
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	static int drawGlyphRows(byte[][] rows, Graphics graphics, int x, int y, int maxWidth, int mode, int color) {
		// Mode 0 writes left to right and wraps when the next glyph would pass maxWidth (-1 means
		// no wrap). Mode 2 centres the lines on x. Other modes draw nothing. Returns the final y.
		int glyphW = 12;
		int glyphH = 15;
		if (mode == 0) {
			int startX = x;
			for (int index = 0; index < rows.length; index++) {
				drawGlyph(rows[index], graphics, x, y, color);
				x += glyphW;
				if (x - startX + glyphW > maxWidth && maxWidth != -1) {
					y += glyphH;
					x = startX;
				}
			}
		} else if (mode == 2) {
			// With maxWidth 144, twelve glyphs fit on a line: 30 glyphs give two full lines
			// starting at x - 72 and a third line of six starting at x - 36.
			int perRow = maxWidth / glyphW;
			int rowCount = rows.length / perRow;
			int remainder = rows.length % perRow;
			int rowIndex = 0;
			int startX = x - (maxWidth >> 1);
			for (int line = 0; line < rowCount; line++) {
				int cx = startX;
				for (int col = 0; col < perRow; col++) {
					drawGlyph(rows[col + rowIndex * perRow], graphics, cx, y, color);
					cx += glyphW;
				}
				y += glyphH;
				rowIndex++;
			}
			if (remainder != 0) {
				int lx = x - (remainder * glyphW >> 1);
				for (int col = rows.length - remainder; col < rows.length; col++) {
					drawGlyph(rows[col], graphics, lx, y, color);
					lx += glyphW;
				}
			}
		}
		return y;
	}


    // Draws glyphs side by side in white, wrapping to a new line every 280 pixels.
    private static final int drawGlyphRows(byte[][] tileRows, Graphics graphics, int x, int y, int width, int unusedA, int unusedB, int unusedC) {
        // Overload resolution sends every call with eight values after the rows and Graphics here,
        // not to the mode-based version.
        int startX = x;
        for (int row = 0; row < tileRows.length; ++row) {
            drawGlyph(tileRows[row], graphics, x, y, 16777215);
            if ((x += 12) - startX + 12 > 280) {
                y += 20;
                x = startX;
            }
        }
        return y;
    }

    // Draws a 12x12 one-bit glyph, most significant bit first.
    private static final void drawGlyph(byte[] glyph, Graphics graphics, int x, int y, int color) {
        // Glyphs that start right of or below the screen are skipped, which paintScroll uses to
        // measure text height without drawing.
        if (x >= 320) return;
        if (y >= 240) return;
        graphics.setColor(color);
        int bit = 7;
        int byteIndex = 0;
        int px = x;
        int py = y;
        // Bits run on across rows without padding, 144 bits in 18 bytes, and each set bit is drawn
        // as a one-pixel line.
        for (int r = 0; r < 12; ++r) {
            for (int c = 0; c < 12; ++c) {
                int value = glyph[byteIndex] & 255;
                int mask = value & 1 << bit;
                if (--bit < 0) {
                    bit = 7;
                    ++byteIndex;
                }
                if (mask != 0) {
                    graphics.drawLine(px, py, px, py);
                }
                ++px;
            }
            ++py;
            px = x;
        }
    }

    private static void releaseLevel(boolean force) {
        // Drops the current level: object and scene tables, shared sprite buffers, combo, input,
        // bonuses, camera, sprite lists, every sheet and renderer link, the mirror sheet and the
        // stage bytes.
        objectFlags = null;
        objectSlots = null;
        sceneLengths = null;
        sceneActorCounts = null;
        sceneActors = null;
        sceneScripts = null;
        pendingScene = -1;
        sceneFrame = -1;
        selectedObject = -1;
        scenePlaying = false;
        Sprite.sharedImage = null;
        Sprite.sharedBuffer = null;
        clearCombo();
        clearInputMasks();
        clearBonuses();
        poolTicks = 0;
        pendingScene = -1;
        sceneFrame = -1;
        selectedObject = -1;
        selectedActor = null;
        scenePlaying = false;
        clearScroll();
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        if (Sprite.activeSprites != null) {
            Sprite.activeSprites.removeAllElements();
        }
        Sprite.activeSprites = null;
        if (Sprite.spriteList != null) {
            Sprite.spriteList.removeAllElements();
        }
        Sprite.spriteList = null;
        System.gc();
        for (int i = 0; i < sheets.length; ++i) {
            sheets[i] = null;
        }
        // Every spriteData entry must be non-null here, or this loop throws.
        for (int i = 0; i < spriteData.length; ++i) {
            spriteData[i].renderer = null;
        }
        mirrorSheet = null;
        stageData = null;
        System.gc();
    }

    private static final void loadSheet(int index, boolean preload) {
        // Bit within SpriteData.levelMasks that marks which sheets the current level uses; flag
        // 1024 switches it to the level index itself.
        int bit = LevelData.levelBits[currentLevel];
        if (GameCanvas.hasFlag(1024)) {
            bit = currentLevel;
        }
        if (preload) {
            // In preload mode a hero sheet is loaded only when it is the first or second
            // chosen sprite; other indexes load whenever the sheet is still null.
            if (GameCanvas.isHeroSheet(index) && avatarLeft != index && avatarRight != index) {
                return;
            }
            if (sheets[index] == null) {
                sheets[index] = new SpriteSheet();
                sheets[index].loadFromResource(sheetNames[index]);
                sheets[index].createImages(0, 0);
                sheets[index].clear();
            }
        } else if ((SpriteData.levelMasks[index] & 1L << bit) != 0L && sheets[index] == null) {
            // For example, with bit 3 a sheet loads only if its levelMasks entry has the value 8
            // (1L << 3) set.
            sheets[index] = new SpriteSheet();
            sheets[index].loadFromResource(sheetNames[index]);
            sheets[index].createImages(0, 0);
            sheets[index].clear();
        }
    }

    static final int readBigEndian(byte[] data, int offset, int length) {
        // Reads length bytes with the first byte most significant: 0x01, 0x02 gives 258. With
        // lengths above 4, the first bytes are shifted out.
        int value = 0;
        for (int i = 0; i < length; ++i) {
            value <<= 8;
            value |= data[offset + i] & 255;
        }
        return value;
    }

    static final short makeShort(byte high, byte low) {
        // 0x12 and 0x34 give 0x1234. The low byte is masked, so its sign does not spill into the
        // high byte.
        return (short)(high << 8 | low & 255);
    }

    // The menu actors: the mode carousel on its sheet, drawn by hand on the menu screens. Level
    // loading frees them, so the way back to the menu makes them again.
    private static void createMenuActors() {
        loadSheet(45, true);
        spriteData[45].renderer = sheets[45];
        modeCarousel = Sprite.create(45, 0, 160 << 8, 127 << 8, false);
    }

    // Images of the menu screens; level loading drops them (releaseImages), so they are loaded
    // again on the way back.
    private void loadMenuImages() {
        if (menuLabels == null) {
            menuLabels = loadImage("/menulabel.img");
            menuFrame = loadImage("/menuframe.img");
            menuLabelWidth = menuLabels.getWidth();
            menuLabelHeight = menuLabels.getHeight() / 7;
            smokeImage = loadImage("/smoke.img");
            arrowImage = loadImage("/arrow.img");
            aboutImage = loadImage("/about.img");
        }
        if (helpTitleImage == null) {
            helpTitleImage = loadImage("/help.img");
            optionArrowImage = loadImage("/optionarrow.img");
            pageDigits = loadImage("/pagenum.img");
            headerImage = loadImage("/header.img");
            musicOptionImage = loadImage("/musicoption.img");
            itemGlow = loadImage("/itemglow.img");
        }
    }

    private void drawTitleLogo() {
        // Anchor 17 is TOP | HCENTER.
        graphics.drawImage(logoImage, 160, -190 + logoY, 17);
    }

    private static final void loadScoreTables() {
        // The score tables are created and loaded once and then reused across screens.
        if (topList == null) {
            (topList = new TopList()).load();
        }
        if (battleController == null) {
            (battleController = new RankingStore()).readRankingFromRMS();
        }
    }

    private void releaseImages() {
        if (heroActors != null) {
            // Linked sprites of each actor go through countHit before the actor list is
            // dropped.
            for (byte i = 0; i < heroActors.length; ++i) {
                GameCanvas.countHit(heroActors[i].linked);
            }
        }
        heroActors = null;
        leftActor = null;
        // Renderer links are removed so the sheets behind them can be freed.
        spriteData[34].renderer = null;
        cgBgImage = null;
        if (storyImages != null) {
            for (int i = 0; i < storyImages.length; ++i) {
                storyImages[i] = null;
            }
        }
        storyImages = null;
        dialogImage = null;
        backBuffer = null;
        helpTrainingBack = null;
        helpTrainingBack = null;
        if (speakerImages != null) {
            for (int i = 0; i < speakerImages.length; ++i) {
                speakerImages[i] = null;
            }
        }
        speakerImages = null;
        auxImage = null;
        // modeCarousel must be set here, unlike faceActor, which is checked for null first.
        GameCanvas.countHit(modeCarousel.linked);
        spriteData[25].renderer = null;
        spriteData[45].renderer = null;
        spriteData[46].renderer = null;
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
        if (faceActor != null) {
            GameCanvas.countHit(faceActor.linked);
        }
        titleImage = null;
        menuLabels = null;
        logoImage = null;
        menuImage = null;
        cardImage = null;
        menuFrame = null;
        explosionImage = null;
        iconSheet = null;
        soundQuestionImage = null;
        screenImage = null;
        System.gc();
    }

    private static void beginEntering() {
        // Starts a screen's entry animation; menu input waits until it ends.
        enteringScreen = true;
        screenEntered = false;
    }

    private static void finishEntering() {
        enteringScreen = false;
        screenEntered = true;
    }

    private static void setPendingAction(int screen) {
        // The switch happens in updateTransition once the exit animation ends, so the current
        // screen has to keep calling updateTransition.
        pendingScreen = screen;
        leavingScreen = true;
    }

    private static boolean isIdle() {
        if (!enteringScreen && !screenEntered && !leavingScreen) {
            return true;
        }
        return false;
    }

    private static boolean updateTransition(int screen) {
        // While blinkTimer runs down, it shifts bgOffset by ±1 on alternating frames.
        if (blinkTimer > 0) {
            bgOffset += blinkTimer % 2 == 0 ? 1 : -1;
            --blinkTimer;
        }
        // On the frame after the entry ends, all three flags are cleared and the screen becomes
        // idle.
        if (screenEntered) {
            bgSpeed = bgY;
            enteringScreen = false;
            screenEntered = false;
            leavingScreen = false;
        }
        else if (enteringScreen) {
            // Screen 96 finishes its entry at once. Other screens count LevelData.transitionFrames
            // up to 20.
            if (cellCols == 96) {
                GameCanvas.finishEntering();
            }
            else {
                bgSpeed = bgY;
                bgOffset = bgX;
                LevelData.advance();
                if (++LevelData.transitionFrames >= 20) {
                    GameCanvas.finishEntering();
                }
            }
        }
        else if (leavingScreen) {
            // Leaving counts the same counter down, so a screen that entered over 20 frames takes
            // 20 frames to leave before setScreen runs and true is returned.
            LevelData.advance();
            if (--LevelData.transitionFrames <= 0) {
                GameCanvas.setScreen(screen);
                return true;
            }
        }
        return false;
    }

    private static int getCameraY() {
        // The vertical shift the select screens subtract from their positions during a transition.
        return bgX - bgOffset;
    }

    private void drawMenuLabel(Graphics graphics, int value) {
        graphics.drawImage(menuFrame, 160, 179, 17);
        int frame = value;
        // Choice 1 uses the last label (frame 6) and choices 2 to 6 use frames 1 to 5, so the
        // image lists the labels in a different order from the menu.
        if (frame == 1) {
            frame = 6;
        }
        else if (frame > 1) {
            --frame;
        }
        // Frames are stacked vertically, menuLabelHeight pixels apart, each menuLabelWidth wide.
        drawRegion(menuLabels, 0, frame * menuLabelHeight, menuLabelWidth, menuLabelHeight, 0, 160, 190, 17);
        // coinSpin and coinCollected are true only while the menu is idle. menuIdleFrames counts
        // idle frames and wraps as a byte.
        if (GameCanvas.isIdle()) {
            coinSpin = true;
            coinCollected = coinSpin;
            GameCanvas.menuIdleFrames = (byte)(menuIdleFrames + 1);
        }
        else {
            coinSpin = false;
            coinCollected = false;
        }
    }

    private static void resetRowCounter() {
        menuIdleFrames = 0;
    }

    private static void resetSlotCounter() {
        coinFlag = 0;
    }

    private void drawPanel(Graphics graphics, byte index) {
        if (GameCanvas.isIdle()) {
            this.coinSpin = true;
            this.coinCollected = this.coinSpin;
            graphics.setClip(83 + (animFrames2[animFrames2.length - 1] >> 1) - (animFrames2[0] >> 1), 229, animFrames2[0], LevelData.tileSizes[index][3]);
            this.drawTextLine(index, 83, 229, 0, true);
            graphics.setClip(0, 0, 320, 240);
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
        int x = 160 - (bgImage2.getWidth() >> 2);
        for (byte i = 0; i < items.length; ++i) {
            if (selected == i) {
                this.drawRegion(markerImage, this.markerRects[6][0], this.markerRects[6][1], this.markerRects[6][2], this.markerRects[6][3], 0, 44 + offsetX, 102 + i * 50 - offsetY, 0);
                this.drawRegion(markerImage, this.markerRects[6][0], this.markerRects[6][1], this.markerRects[6][2], this.markerRects[6][3], 0, 172 + offsetX, 102 + i * 50 - offsetY, 0);
                this.drawTextLine(items[i], x, 95 + i * 50, 0, false);
            } else {
                this.drawTextLine(items[i], x, 95 + i * 50, 0, true);
            }
        }
    }

    private void drawAboutTitle(Graphics graphics) {
        graphics.drawImage(aboutImage, 160, 15, 3);
    }

    private void drawHelpTitle(Graphics graphics) {
        graphics.drawImage(helpTitleImage, 160, 15, 3);
    }

    private void drawPauseMenu(Graphics graphics, int[] entries, int selected) {
        if (titleImage == null) {
            titleImage = GameCanvas.loadImage("/title.img");
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(titleImage, 160, 120, 3);
        graphics.drawImage(itemGlow, 160, 15, 3);
        // entries gives the number of rows, spaced 38 pixels apart; with offsetY 30, row 2 is
        // drawn at y 136. The selected row gets the lit label and a marker on each side.
        for (byte i = 0; i < entries.length; ++i) {
            if (selected == i) {
                this.drawRegion(markerImage, this.markerRects[6][0], this.markerRects[6][1], this.markerRects[6][2], this.markerRects[6][3], 0, 44 + offsetX, 97 + i * 38 - offsetY, 0);
                this.drawRegion(markerImage, this.markerRects[6][0], this.markerRects[6][1], this.markerRects[6][2], this.markerRects[6][3], 0, 172 + offsetX, 97 + i * 38 - offsetY, 0);
                this.drawRegion(pauseLabelsLit, 0, 0 + i * 38, 106, 38, 0, 161, 90 + i * 38 - offsetY, 17);
            } else {
                this.drawRegion(pauseLabels, 0, 0 + i * 38, 106, 38, 0, 161, 90 + i * 38 - offsetY, 17);
            }
        }
    }

    private void drawSelectCell(Graphics graphics, int index, boolean first, boolean second) {
        // The face sits 5 pixels right of and 22 above the cell position, shifted by the
        // transition offset bgX - bgOffset. + binds tighter than <<, so the whole sum is converted
        // to fixed point.
        this.faceActor.posX = LevelData.cellPositions[index][0] + 5 << 8;
        this.faceActor.posY = LevelData.cellPositions[index][1] - (bgX - bgOffset) - 22 << 8;
        this.faceActor.setFrame(LevelData.cellHeroes[index + 0]);
        this.faceActor.paint(graphics);
        // The left half of smokeImage marks the selected cell and the right half the hovered one.
        if (first) {
            this.drawRegion(smokeImage, 0, 0, iconHalfWidth, iconHeight, 0, LevelData.cellPositions[index][0], LevelData.cellPositions[index][1] - (bgX - bgOffset), 3);
        }
        if (second) {
            this.drawRegion(smokeImage, iconHalfWidth, 0, iconHalfWidth, iconHeight, 0, LevelData.cellPositions[index][0], LevelData.cellPositions[index][1] - (bgX - bgOffset), 3);
        }
    }

    private void drawHeroActor(int index) {
        // 40960 is 160 << 8, the screen centre.
        heroActors[index].posX = 40960;
        heroActors[index].posY = 239 + bgX - bgOffset - offsetY << 8;
        heroActors[index].paint(graphics);
        if (heroActors[index].phase == 0) {
            heroActors[index].update();
        }
        // Twenty frames after a pick, the mode flag is set and loading is queued: screen 80 sets
        // training (flag 1), 70 sets arcade (flag 4), and 120 sets the ranking challenge (flag
        // 131072) and also prepares the ranking entry.
        if (heroPicked && heroActors[index].active) {
            ++pickTimer;
            if (pickTimer > 20) {
                if (cellCols == 80) {
                    GameCanvas.reset(1);
                    GameCanvas.setPendingAction(9);
                } else if (cellCols == 70) {
                    GameCanvas.reset(4);
                    GameCanvas.setPendingAction(9);
                } else if (cellCols == 120) {
                    GameCanvas.reset(131072);
                    GameCanvas.setPendingAction(9);
                    NameInput.hero = avatarLeft;
                    rankingEntry = NameInput.newRankingEntry();
                }
            }
        }
    }

    /**
     * Hero select: six cells, the hero under the cursor and its name. Fire picks the hero; its cell
     * blinks, drawSelectCells fills ladder (the hero, then five others: the arcade ladder, whose
     * first fight is the hero against itself) and drawHeroActor queues the level load.
     */
    private void paintHeroSelect(Graphics g) {
        if (backdropImage == null) {
            backdropImage = loadImage("/selectbg.img");
            bombGlow = loadImage("/bombglow.img");
            bombShadow = loadImage("/bombshadow.img");
        }
        if (smokeImage == null) {
            smokeImage = loadImage("/smoke.img");
        }
        if (bannerImage == null) {
            bannerImage = loadImage("/banner.img");
        }
        iconHalfWidth = smokeImage.getWidth() >> 1;
        iconHeight = smokeImage.getHeight();
        if (heroActors == null) {
            // Level loading drops the actors: the select sheets (26-31) and faces (25) come back.
            heroActors = new Sprite[6];
            for (int i = 0; i < 6; i++) {
                loadSheet(26 + LevelData.cellHeroes[i], true);
                heroActors[i] = new Sprite(26 + LevelData.cellHeroes[i]);
                heroActors[i].setAction(1, true);
            }
            loadSheet(25, true);
            faceActor = new Sprite(25);
        }
        updateTransition(pendingScreen);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        drawBackdrop(g);
        drawSelectCells(g, 0, 0, selectedCol, cursorIndex2, 9);
        drawHeader(g, cursorIndex2);
        drawHeroActor(cursorIndex2);
        drawFooter(g);
        if (isIdle() && !heroPicked) {
            // The six cells form a 3x2 grid. Left or key 4 steps back, right or key 6 steps
            // forward, and up, down, 2 or 8 jump three cells to the other row, so cell 1 goes to
            // 4.
            if (isKeyPressed(4 | 256)) {
                cursorIndex2 = (byte) ((cursorIndex2 + 5) % 6);
            } else if (isKeyPressed(8 | 1024)) {
                cursorIndex2 = (byte) ((cursorIndex2 + 1) % 6);
            } else if (isKeyPressed(1 | 2 | 64 | 4096)) {
                cursorIndex2 = (byte) ((cursorIndex2 + 3) % 6);
            } else if (isKeyPressed(1048576 | 512)) {
                heroPicked = true;
                heroActors[cursorIndex2].active = true;
                pickBlinks = 30;
                // Both sides start as the picked hero, so the first arcade fight is against
                // itself.
                avatarLeft = avatarRight = LevelData.cellHeroes[cursorIndex2];
                levelStage = 0;
            } else if (isKeyPressed(131072)) {
                setPendingAction(67);
            }
        }
    }

    private void drawHeader(Graphics graphics, int index) {
        graphics.drawImage(bombGlow, 160, headerY - (bgX - bgOffset), 3);
        this.drawRegion(bannerImage, LevelData.bannerRects[index][0], LevelData.bannerRects[index][1], LevelData.bannerRects[index][2], LevelData.bannerRects[index][3], 0, 160, headerY - (bgX - bgOffset), 3);
    }

    private void drawFooter(Graphics graphics) {
        graphics.drawImage(bombShadow, 160, 240 - (bombShadow.getHeight() >> 1) - (bgX - bgOffset), 3);
    }

    private void drawBackdrop(Graphics graphics) {
        if (backdropImage != null) {
            // Built from one half image: drawn from x 160, and mirrored (transform 2) to end at x
            // 160.
            graphics.drawImage(backdropImage, 160, 0, 0);
            graphics.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), 2, 160 - backdropImage.getWidth(), 0, 0);
        }
    }

    private void drawModeSelect(Graphics graphics) {
        // 40960 and 32512 are 160 << 8 and 127 << 8.
        modeCarousel.posX = 40960;
        modeCarousel.posY = 32512;
        modeCarousel.paint(graphics);
        modeCarousel.update();
        // The arrow shifts count down from 6 to 0, sliding the arrows back; the smoke shows only
        // when both have come to rest.
        --leftArrowShift;
        if (leftArrowShift < 0) {
            leftArrowShift = 0;
        }
        --rightArrowShift;
        if (rightArrowShift < 0) {
            rightArrowShift = 0;
        }
        if (leftArrowShift == 0 && rightArrowShift == 0) {
            graphics.drawImage(smokeImage, 88 + offsetX, 52, 0);
        }
        graphics.drawImage(arrowImage, 7 - leftArrowShift + offsetX, 95, 0);
        drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 212 + rightArrowShift + offsetX, 95, 0);
    }

    private static void turnCarousel(boolean back) {
        // Forward, phases 0 to 5 go to animations 7, 6, 11, 10, 9 and 8, phases 6 to 10 go to the
        // next phase, and 11 goes to 6. Back, phases 6 to 11 go to 1, 0, 5, 4, 3 and 2, phases 0
        // to 4 go to the next one, and 5 goes to 0.
        if (!back) {
            if (modeCarousel.phase == 0) {
                modeCarousel.setAnim(7, true);
            } else {
                if (modeCarousel.phase == 1) {
                    modeCarousel.setAnim(6, true);
                    return;
                }
                if (modeCarousel.phase == 2) {
                    modeCarousel.setAnim(11, true);
                    return;
                }
                if (modeCarousel.phase == 3) {
                    modeCarousel.setAnim(10, true);
                    return;
                }
                if (modeCarousel.phase == 4) {
                    modeCarousel.setAnim(9, true);
                    return;
                }
                if (modeCarousel.phase == 5) {
                    modeCarousel.setAnim(8, true);
                    return;
                }
                if (modeCarousel.phase < 11) {
                    modeCarousel.setAnim(modeCarousel.phase + 1, true);
                } else {
                    modeCarousel.setAnim(6, true);
                }
            }
        } else if (modeCarousel.phase == 6) {
            modeCarousel.setAnim(1, true);
        }
        else if (modeCarousel.phase == 7) {
            modeCarousel.setAnim(0, true);
        }
        else if (modeCarousel.phase == 8) {
            modeCarousel.setAnim(5, true);
        }
        else if (modeCarousel.phase == 9) {
            modeCarousel.setAnim(4, true);
        }
        else if (modeCarousel.phase == 10) {
            modeCarousel.setAnim(3, true);
        }
        else if (modeCarousel.phase == 11) {
            modeCarousel.setAnim(2, true);
        }
        else if (modeCarousel.phase < 5) {
            modeCarousel.setAnim(modeCarousel.phase + 1, true);
        }
        else {
            modeCarousel.setAnim(0, true);
        }
    }

    private void drawSelectCells(Graphics graphics, int x, int y, int selectedCell, int hoveredCell, int eventCode) {
        for (byte i = 0; i < cellGlow.length; ++i) {
            if (selectedCell == i || hoveredCell == i) {
                // The glow rises by 6 while a cell is selected or hovered and falls by 6
                // otherwise, held within 0 to 20.
                cellGlow[i] += 6;
                if (cellGlow[i] >= 20) {
                    cellGlow[i] = 20;
                }
            }
            else {
                cellGlow[i] -= 6;
                if (cellGlow[i] <= 0) {
                    cellGlow[i] = 0;
                }
            }
        }
        if (selectedBlinks > 0) {
            // Odd counts show the cell, so it flickers every frame until the count ends.
            selectedShown[selectedCell] = selectedBlinks % 2 != 0;
            --selectedBlinks;
            if (selectedBlinks == 0) {
                cellChosen[selectedCell] = true;
                // For event codes 13, 9, 86 and 87 the pending screen is queued when the blink
                // ends; other codes only set attackDir.
                if (eventCode != 13 && eventCode != 9 && eventCode != 86 && eventCode != 87) {
                    attackDir = 20;
                }
                else {
                    GameCanvas.setPendingAction(eventCode);
                    heroPicked = false;
                }
            }
        }
        if (pickBlinks > 0) {
            hoveredShown[hoveredCell] = pickBlinks % 2 != 0;
            --pickBlinks;
            if (pickBlinks == 0) {
                ladder[0] = LevelData.cellHeroes[hoveredCell];
                byte[] tileTypes = LevelData.cellHeroes;
                Vector vector = new Vector<Object>();
                for (int index = 0; index < tileTypes.length; ++index) {
                    // Candidates are the types of the cells whose type differs from the chosen one.
                    if (tileTypes[index] != ladder[0]) {
                        vector.addElement(new StringBuffer().append(tileTypes[index]).append("").toString());
                    }
                }
                // Pick five further distinct cells at random
                for (int index = 1; index < 6; ++index) {
                    // Each pick is removed from the list, so the five opponents differ. cellHeroes
                    // must offer at least five types other than the chosen one.
                    byte pick = (byte)LevelData.randomInt(0, vector.size() - 1);
                    String name = (String)vector.elementAt(pick);
                    ladder[index] = Integer.parseInt(name);
                    vector.removeElementAt(pick);
                }
                GameCanvas.setPendingAction(eventCode);
                heroPicked = false;
                cellPicked[hoveredCell] = true;
            }
        }
        // A cell is drawn only while neither blink hides it.
        if (selectedShown[0] && hoveredShown[0]) {
            this.drawSelectCell(graphics, 0, selectedCell == 0, hoveredCell == 0);
        }
        if (selectedShown[1] && hoveredShown[1]) {
            this.drawSelectCell(graphics, 1, selectedCell == 1, hoveredCell == 1);
        }
        if (selectedShown[2] && hoveredShown[2]) {
            this.drawSelectCell(graphics, 2, selectedCell == 2, hoveredCell == 2);
        }
        if (selectedShown[3] && hoveredShown[3]) {
            this.drawSelectCell(graphics, 3, selectedCell == 3, hoveredCell == 3);
        }
        if (selectedShown[4] && hoveredShown[4]) {
            this.drawSelectCell(graphics, 4, selectedCell == 4, hoveredCell == 4);
        }
        if (selectedShown[5] && hoveredShown[5]) {
            this.drawSelectCell(graphics, 5, selectedCell == 5, hoveredCell == 5);
        }
    }

    private void drawLoadingGauge(Graphics graphics, int value, boolean active) {
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        // The runner icon cycles through three frames, one per call, and walks from x 0 to 320 as
        // value goes from 0 to 100; 50 puts it at x 160.
        graphics.drawRegion(bonusIcon, GameCanvas.gaugeIconFrame * (bonusIcon.getWidth() / 3), 0, bonusIcon.getWidth() / 3, bonusIcon.getHeight(), 0, 0 + value * 320 / 100, 232 - offsetY, 36);
        gaugeIconFrame = ++gaugeIconFrame >= 3 ? 0 : gaugeIconFrame;
        int barX = 140;
        // The number's start shifts so that 1-, 2- and 3-digit values sit near the middle: 100
        // starts at 130 and 5 at 150.
        if (value > 99) {
            barX -= 10;
        } else if (value < 10) {
            barX += 10;
        }
        drawRegion(loadBarParts, 20, 11, 20, 5, 0, barX - 20, 215, 0);
        GameCanvas.drawNumber(loadDigits, value, barX, 210, 0, 0, graphics);
        // numberEndX from drawNumber places this piece right after the digits.
        drawRegion(loadBarParts, 2, 0, 17, 16, 0, numberEndX, 210, 0);
        drawRegion(loadBarParts, 20, 11, 20, 5, 0, numberEndX + 20, 215, 0);
        graphics.drawImage(loadingTitle, 160, 50, 3);
    }

    private static void drawFadingText(int delay, byte[][] rows, Graphics graphics, int x, int y, int unusedA, int useAlt) {
        // Only the scroll value from the table depends on useAlt; both tables share fadeIndex.
        int scroll = useAlt == 0 ? fadeColors[fadeIndex] : yellowFadeColors[fadeIndex];
        GameCanvas.drawGlyphRows(rows, graphics, 20, y, 280, 0, 0, scroll);
        // fadeIndex steps once per delay milliseconds and stops on the last entry. At 300 ms, the
        // intro's arrow appears after eight steps, about 2.4 seconds.
        if (System.currentTimeMillis() - lastTime >= delay) {
            fadeIndex = ++fadeIndex < fadeColors.length ? fadeIndex : fadeColors.length - 1;
            lastTime = System.currentTimeMillis();
        }
    }


    // Images of the story intro and the closing scroll.
    private void loadStoryImages() {
        cgBgImage = loadImage("/cgbg.img");
        storyImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            storyImages[i] = loadImage("/cg" + (i + 1) + ".img");
        }
        auxImage = loadImage("/aux.img");
        speakerImages = new Image[] { loadImage("/speaker1.img"), loadImage("/speaker2.img"), loadImage("/speaker3.img") };
        dialogImage = loadImage("/numpage.img");
        helpTrainingBack = loadImage("/helpTrainingBack.img");
    }

   private void paintIntro(Graphics g) {
    // Background
    for(byte col = 0; col < 320 / this.bonusIcon.getWidth() + 1; ++col) {
        // Tiles bonusIcon across the width; 320 / width + 1 columns also cover any remainder.
        g.drawImage(this.bonusIcon, 0 + col * this.bonusIcon.getWidth(), 0, 0);
    }

    // Border
    g.setColor(0);
    g.drawRect(0, 0, 320, 240);

    // Pages 0 to 4 show story frames inside the dialogue image. Pages 5 to 10 show speaker
    // portraits, on the left at x 15 or mirrored at the right edge.
    if (!this.introSecondPart) {
        g.drawImage(this.cgBgImage, 160, 120, 3);

        // Clip for text background
        g.setColor(0);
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

        int frameX = 160 - (this.storyImages[0].getWidth() >> 1) - 14;
        int frameY = 30 + (this.dialogImage.getHeight() - this.storyImages[0].getHeight() >> 1);
        g.setClip(frameX, frameY, 184, 141);
        if (dialogSpeaker == 0) {
            drawRegion(this.storyImages[0], 0, 0, this.storyImages[0].getWidth(), this.storyImages[0].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 1) {
            drawRegion(this.storyImages[1], 0, 0, this.storyImages[1].getWidth(), this.storyImages[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 2) {
            // Speakers 2 to 4 take their width and height from storyImages[1], so those frames are
            // assumed to be the same size.
            drawRegion(this.storyImages[2], 0, 0, this.storyImages[1].getWidth(), this.storyImages[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 3) {
            drawRegion(this.storyImages[3], 0, 0, this.storyImages[1].getWidth(), this.storyImages[1].getHeight(), 0, frameX, frameY, 0);
        } else if (dialogSpeaker == 4) {
            drawRegion(this.storyImages[4], 0, 0, this.storyImages[1].getWidth(), this.storyImages[1].getHeight(), 0, frameX, frameY, 0);
        }

        g.setClip(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        g.drawImage(this.dialogImage, 160, 30 + (this.dialogImage.getHeight() >> 1), 3);

        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 0, 160, frameY + 100, 24);
        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 2, 160, frameY + 100, 20);

        // Dialog text
        int textY = 52 + this.dialogImage.getHeight();
        // fontTexts holds the speaker text from index 30 on, so speaker n reads fontTexts[30 +
        // n].
        drawFadingText(300, fontTexts[30 + dialogSpeaker], graphics, 20, textY, 280, 0);
    } else {
        g.drawImage(this.auxImage, 160, 20 + (this.auxImage.getHeight() >> 1), 3);
        int avatarX = 305 - this.speakerImages[1].getWidth();
        if (dialogSpeaker == 5) {
            drawRegion(this.speakerImages[0], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 0, 15, 200 - this.speakerImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 6) {
            drawRegion(this.speakerImages[1], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 2, avatarX, 200 - this.speakerImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 7) {
            drawRegion(this.speakerImages[0], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 0, 15, 200 - this.speakerImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 8) {
            drawRegion(this.speakerImages[2], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 2, avatarX, 200 - this.speakerImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 9) {
            drawRegion(this.speakerImages[1], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 2, avatarX, 200 - this.speakerImages[1].getHeight(), 0);
        } else if (dialogSpeaker == 10) {
            drawRegion(this.speakerImages[1], 0, 0, this.speakerImages[1].getWidth(), this.speakerImages[1].getHeight(), 2, avatarX, 200 - this.speakerImages[1].getHeight(), 0);
        }

        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 0, 160, 200, 24);
        drawRegion(helpTrainingBack, 0, 0, helpTrainingBack.getWidth(), helpTrainingBack.getHeight(), 2, 160, 200, 20);

        int textY = 100 + this.dialogImage.getHeight();
        int textColor;
        // A nonzero value makes drawFadingText read yellowFadeColors instead of fadeColors.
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
        drawFadingText(100, fontTexts[30 + dialogSpeaker], graphics, 20, textY, 280, textColor);
    }

    this.storyImages[0].getHeight();

    // Right arrow icon
    if (this.fadeIndex >= this.fadeColors.length - 2) {
        // The next-page arrow appears once the text fade reaches index 8, the same point from
        // which the right soft key is accepted below.
        drawRegion(optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, 320, 240 - this.optionArrowImage.getHeight(), 24);
    }

    GameCanvas.updateTransition(pendingScreen);
	
	// Input
    if (GameCanvas.isIdle()) {
        if (!GameCanvas.isKeyPressed(131072)) {
            return;
        }
        if (this.fadeIndex < this.fadeColors.length - 2) {
            return;
        }
        // Page 4 switches to the second part. After page 10, the flags become 1024 and 2048 and a
        // level loads.
        if (this.dialogSpeaker < 10) {
            if (this.dialogSpeaker == 4) {
                this.introSecondPart = true;
            }
            this.scrollPos = 0;
            this.fadeIndex = 0;
            ++this.dialogSpeaker;
        } else {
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
            GameCanvas.drawRegion(this.storyImages[1], 0, 0, this.storyImages[1].getWidth(), this.storyImages[1].getHeight(), 0, 160, 120, 3);
            // The scrollEnd call below draws at x 340, where drawGlyph skips every glyph, so it
            // only measures where the text ends. The limit is kept in 1/16 pixels, like scrollPos.
            g.setClip(0, 0, 320, 240);

            // Scroll limit, kept like scrollPos in 1/16 pixel steps
            int scrollEnd = GameCanvas.drawGlyphRows(this.loadingFontTexts[32], graphics, 340, 316, 280, 20, 0, 16777215) - 211 + 40 << 4;
        this.paletteDirty = true;

        if (GameCanvas.isIdle()) {
            // The scroll moves 20 sixteenths (1.25 pixels) a frame. In phase 0, reaching the end
            // stops the music and heads back to the menu. Phase 1 starts over as phase 2, which
            // stops at 96 (6 pixels).
            if (dialogSpeaker == 0) {
                if ((scrollPos += 20) >= scrollEnd) {
                    scrollPos = scrollEnd;
                    stopMusic();
                    setPendingAction(81);
                	clearSelection();
                }
            } else if (dialogSpeaker == 1) {
                if ((scrollPos += 20) >= scrollEnd) {
                    scrollPos = scrollEnd;
                    dialogSpeaker = 2;
                    scrollPos = 0;
                }
            } else if (dialogSpeaker == 2) {
                if ((scrollPos += 20) >= 96) {
                    scrollPos = 96;
                }
            }
        }

        drawRegion(this.storyImages[2], 0, 0, this.storyImages[2].getWidth(), this.storyImages[2].getHeight(), 0, 160, 85 + 24, 24);
        drawRegion(this.storyImages[2], 0, 0, this.storyImages[2].getWidth(), this.storyImages[2].getHeight(), 2, 160, 85 + 24, 20);
        g.setClip(20, 87 + 24, 280, this.storyImages[2].getHeight() - 4);
        // Text starts at y=216 and moves up by scrollPos/16 pixels, inside the clip window set
        // just above.
        GameCanvas.drawGlyphRows(this.loadingFontTexts[32], graphics, 20, 216 - (this.scrollPos >> 4), 280, 20, 0, 16777215);
        g.setClip(0, 0, 320, 240);

        drawRegion(this.optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, 320, 240 - this.optionArrowImage.getHeight(), 24);

		// Once the transition has finished, the scroll images are released. This is why storyImages
		// must not be used again by this screen after that point.
		if (GameCanvas.updateTransition(pendingScreen)) {
			// Unload resources
			GameCanvas.spriteData[34].renderer = null;
			this.storyImages = null;
		}

        if (GameCanvas.isIdle() && GameCanvas.isKeyPressed(131072)) {
            setPendingAction(81);
            stopMusic();
        }
    }

    private void paintTitleBackground(Graphics g) {
    g.drawImage(this.titleImage, 160, 120, 3);
    }

private void paintMenuBackground(Graphics g) {
    // Loaded again if a level load has dropped it.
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

    private void drawSoftKeys(Graphics g, byte leftPos, byte rightPos, int yPos) {
        // A position of -1 leaves that corner empty.
        drawSoftKey(leftPos, true, yPos, 0);
        drawSoftKey(rightPos, false, yPos, 0);
    }

    private static int drawColumn(int x, int y, int width) {
        // Draws texts 0 to 29 centred (mode 2) in width, with 20 pixels between texts, and returns
        // the y below the last one.
        for(byte row = 0; row < 30; ++row) {
            y = drawGlyphRows(fontTexts[row + 0], graphics, x + 0, y, width, 2, 0);
            y += 20;
        }

        return y;
    }

    private static int drawHelpText(int x, int y, int section, int width) {
        int rowY;
        // Section 0 is the help: texts 0 to 16, with texts 0, 13 and 15 in colour 852148 and the
        // rest black. Section 1 is the about page: texts 17 to 24, alternating the two colours.
        // Section 100 draws text 12 only, and section 101 draws nothing.
        if(section == 0) {
            for(byte row = 0; row < 17; ++row) {
                if(row == 0) {
                    y = drawGlyphRows(loadingFontTexts[row + 0], graphics, x + 0, y, width, 0, 852148);
                } else if(row == 13 || row == 15) {
                    y = drawGlyphRows(loadingFontTexts[row + 0], graphics, x + 0, y, width, 0, 852148);
                } else {
                    y = drawGlyphRows(loadingFontTexts[row + 0], graphics, x + 0, y, width, 0, 0);
                }

                y += 15;
            }
        } else if(section != 101) {
            if(section == 100) {
                y = drawGlyphRows(loadingFontTexts[12], graphics, x, y, width, 0, 0);
                y += 15;
            } else if(section == 1) {
                rowY = drawGlyphRows(loadingFontTexts[17], graphics, x, y, width, 0, 852148);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[18], graphics, x, rowY, width, 0, 0);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[19], graphics, x, rowY, width, 0, 852148);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[20], graphics, x, rowY, width, 0, 0);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[21], graphics, x, rowY, width, 0, 852148);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[22], graphics, x, rowY, width, 0, 0);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[23], graphics, x, rowY, width, 0, 852148);
                rowY += 15;
                rowY = drawGlyphRows(loadingFontTexts[24], graphics, x, rowY, width, 0, 0);
                y = rowY + 12;
            }
        }

        return y;
    }

    private static void drawScrollBar(Graphics g, int x, int y, int height, int progress, int max) {
        // After this line, max is the page count. Offsets are kept in thousandths so the fraction
        // is not lost: with height 160 and three pages, page 1 draws from y + 53 to y + 106, and
        // the last page runs to the bottom.
        max += 1;
        g.setColor(6842472);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 2, y, x + 1, y + height);
        g.setColor(7171704);
        g.drawLine(x + 1, y, x + 1, y + height);
        g.drawLine(x + 1 + 1, y, x + 1 + 1, y + height);
        int startOffset = progress * (height * 1000 / max);
        int endY = progress == max - 1 ? y + height : y + startOffset / 1000 + height * 1000 / max / 1000;
        g.setColor(14923525);
        g.drawLine(x, y + startOffset / 1000, x, endY);
        g.drawLine(x + 2, y + startOffset / 1000, x + 2, endY);
        g.setColor(16768078);
        g.drawLine(x + 1, y + startOffset / 1000, x + 1, endY);
        g.drawLine(x + 1 + 1, y + startOffset / 1000, x + 1 + 1, endY);
    }

    private void drawMarker(Graphics g, int x, int y) {
        // Anchor 20 (TOP | LEFT), 18 pixels left of x plus offsetX.
        g.drawImage(this.coinImage, x - 18 + this.offsetX, y, 20);
    }

    private void drawCursor(Graphics g, int x, int y) {
        g.drawImage(this.coinImage, x - 18 + this.offsetX, y, 20);
    }

    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, x, y, width, height);
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // A dark outer rectangle and a light inner one.
        g.setColor(1776411);
        g.drawRect(x, y, width, height);
        g.setColor(9868694);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    private void drawPageCounter(Graphics g, int x, int y, int width, int leftValue, int rightValue) {
        // Draws an arrow on each side with "current / total" between them: current (leftValue + 1)
        // right-aligned before the separator and total left-aligned after it. Each arrow slides
        // back one pixel a frame after a page turn.
        --this.leftPageArrowShift;
        if(this.leftPageArrowShift < 0) {
            this.leftPageArrowShift = 0;
        }

        g.drawImage(this.optionArrowImage, x - this.leftPageArrowShift, y, 0);
        --this.rightPageArrowShift;
        if(this.rightPageArrowShift < 0) {
            this.rightPageArrowShift = 0;
        }

        drawRegion(this.optionArrowImage, 0, 0, this.optionArrowImage.getWidth(), this.optionArrowImage.getHeight(), 2, x + width + this.rightPageArrowShift, y, 24);
        drawNumber(this.pageDigits, leftValue + 1, x + (width >> 1) - 3 - 2 + this.offsetX, y - this.offsetY, 0, 1, g);
        drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 0, x + (width >> 1) - 8 + this.offsetX, y - this.offsetY, 0);
        drawNumber(this.pageDigits, rightValue, x + (width >> 1) + 5 + 2 + this.offsetX, y - this.offsetY, 0, 0, g);
  }

    // Draws each digit as a slice of a strip holding the glyphs 0 to 9
    static int drawDigits(Image image, int value, int spare1, int height, int x, int y, int spare2, int spare3, Graphics g) {
        // Same digit cutting as drawNumber, left-aligned with a 1-pixel gap; height sets the clip
        // height.
        int digitWidth = image.getWidth() / 10;
        String text = Integer.toString(value);

        for(int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - 48;

            g.setClip(x, y, digitWidth, height);
            g.drawImage(image, x + -digit * digitWidth, y, 0);
            x += digitWidth + 1;
        }

        // numberEndX is overwritten with the x just past the last digit each time a number is
        // drawn here.
        numberEndX = x;
        g.setClip(0, 0, 320, 240);
        return x;
    }

    static int drawPaddedNumber(Image image, int value, int spare1, int height, int x, int y, int spare2, int spare3, Graphics g) {
        int digitWidth = image.getWidth() / 10;
        String text = Integer.toString(value);
        // Pads to two digits, so 7 becomes "07". Longer numbers are drawn as they are, since the
        // pad count goes negative and the loop does not run.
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

        numberEndX = x;
        g.setClip(0, 0, 320, 240);
        return x;
    }

    private void drawSoftKey(int buttonIndex, boolean left, int yOffset, int spare) {
        if(buttonIndex != -1) {
            // Half of softKeyBack is used per corner: the left half for the left button, the
            // right half for the right one.
            byte halfWidth = (byte)(this.softKeyBack.getWidth() / 2);

            drawRegion(this.softKeyBack, left?0:halfWidth, 0, halfWidth, this.softKeyHeight, 2, left?0:320 - halfWidth, 240 - this.softKeyHeight + yOffset, 0);
            // The label is centred (anchor 3) a quarter of the half-width plus 10 pixels in from
            // its edge.
            drawRegion(this.softKeyLabels, LayoutTables.buttonRects[buttonIndex][0], LayoutTables.buttonRects[buttonIndex][1], LayoutTables.buttonRects[buttonIndex][2], LayoutTables.buttonRects[buttonIndex][3], 0, left?(halfWidth >> 2) + 10:320 - (halfWidth >> 2) - 10, 240 - 3 - (this.softKeyHeight >> 2) + yOffset, 3);
        }
    }

    private void drawVolume(Graphics g, int volume) {
    g.drawImage(this.headerImage, 160, 15, 3);    
    g.drawImage(this.musicOptionImage, 160, 85, 17);    

    // Empty slots first, then filled ones up to volume
    for(byte i = 0; i < 5; i++) {
        // Slot i is a 14x40 cell of volumeSlots. Row 0 is the empty look and row 40 the filled
        // one, and the filled ones are drawn over the empty ones.
        drawRegion(volumeSlots, 0 + i * 14, 0, 14, 40, 0, 88 + i * 18 + offsetX, 143, 3);
    }
    for(byte i = 0; i < volume; i++) {
        drawRegion(volumeSlots, 0 + i * 14, 40, 14, 40, 0, 88 + i * 18 + offsetX, 143, 3);
    }


    if(inSelectMode) {
        // As in drawPageCounter, these offsets slide the arrows back by one pixel a frame until they
        // rest.
        leftArrowShift--;
        rightArrowShift--;
        if(leftArrowShift < 0) leftArrowShift = 0;
        if(rightArrowShift < 0) rightArrowShift = 0;
        g.drawImage(this.optionArrowImage, 48 + leftArrowShift + offsetX, 134, 0);     
        drawRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 
                  2, 175 - rightArrowShift + offsetX, 134, 0);   
    }
}

    private void drawWindow(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        // The inner frame is inset by 4. A highlighted window adds black and coloured outlines and
        // a line near its bottom.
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
        // Steps 0 to 5 become VolumeControl levels 0 to 100.
        int volume = level * 20;

        try {
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
            logError(new StringBuffer().append("setVolume=").append(volume).toString(), e);
        }

    }

    private static void playTrack(int track, int loopCount) {
			// While soundOn is false, every request is ignored.
			if (soundOn) {
			try {
				// Repeated requests for the current track do nothing, so calling this every frame
				// costs little.
				if(track < 0 || currentTrack == track) {
					return;
				}

				stopMusic();
				currentTrack = track;
				// Tracks 5 and 6 are MP3 files; all others are MIDI.
				if(track != 5 && track != 6) {
					String fileName = new StringBuffer().append(musicNames[track]).append(".mid").toString();
					musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(fileName), "audio/midi");
					musicPlayer.realize();
					currentTrack = track;
				} else {
					String fileName = new StringBuffer().append(musicNames[track]).append(".mp3").toString();
					musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(fileName), "audio/mpeg");
					musicPlayer.realize();
					currentTrack = track;
				}

				// The volume is set before start. A loop count of -1 repeats the track without
				// end, and 1 plays it once.
				setVolume(backCount);
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.start();
			} catch (Exception e) {
				logError(new StringBuffer().append("PlayerEXception=").append(track).toString(), e);
			}

	}
    }

    public static void stopMusic() {
        // Clearing currentTrack lets the next playTrack restart even the same track.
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

    static RuntimeException rethrow(Throwable thrown) {
        // Errors are thrown from here, runtime exceptions are returned for the caller to throw,
        // and checked exceptions are wrapped, keeping only their text.
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    static byte readSignedByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static byte readByte(DataInputStream stream) {
        try {
            // Masking with 255 and casting back to byte gives the same value as readSignedByte.
            return (byte)(stream.readByte() & 255);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readUnsignedShort(DataInputStream stream) {
        try {
            // 0x12, 0x34 gives 4660.
            return (stream.readByte() & 255) << 8 | stream.readByte() & 255;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static short readShort(DataInputStream stream) {
        try {
            // The high byte keeps its sign, so 0x80, 0x00 gives -32768.
            return (short)(stream.readByte() << 8 | stream.readByte() & 255);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readInt(DataInputStream stream) {
        try {
            // Four bytes, most significant first.
            return (stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 | stream.readByte() & 255;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) {
        // Returns -1 for a null buffer, a length beyond the buffer or any read failure. Otherwise
        // it returns length, with the bytes stored from index 0.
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
        // Any exception from Graphics.drawRegion is swallowed, so a null image or a region outside
        // the image draws nothing.
        try {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
       } catch (Exception e) {
            // Drawing errors are ignored
       }
    }

    private static void logError(String where, Exception e) {
        // The message is drawn in red on top of the current frame and also printed to the console.
        graphics.setColor(0xFF0000);
        graphics.drawString(where, 10, 10, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(e.toString(), 0, 50, Graphics.LEFT | Graphics.TOP);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(where).toString());
        e.printStackTrace();
    }



    public static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            // On failure the error is logged and null is returned, so callers that use the result
            // have to allow for null.
            image = Image.createImage(path);
        }
        catch(Exception e)
        {
            System.out.println("\u56FE\u7247\u52A0\u8F7D\u62A5\u9519\uFF1A\uFF1A\uFF1A" + path );
            logError("CGame createImage=" + path, e);
        }
        return image;
    }

    // Draws the text in black at the eight neighbouring offsets, then in yellow on top.
    public static void drawOutlinedText(String text, int x, int y, int extra1, int extra2, int extra3) {
        graphics.setColor(0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Anchor 17 (TOP | HCENTER) centres each copy on x.
        graphics.drawString(text, x + 1, y, 17);
        graphics.drawString(text, x - 1, y, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.drawString(text, x, y - 1, 17);
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x + 1, y - 1, 17);
        graphics.drawString(text, x - 1, y + 1, 17);
        graphics.setColor(16580352);
        graphics.drawString(text, x, y, 17);
    }

}
