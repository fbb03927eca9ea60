import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private NameInput nameInput;
	private static SplashScreen menu = null;
	private static Image helpTrainingBack;
	private static byte[][] byteRows;
	static Sprite[] sprites;
	static short[] delays;
	static int activeHead;
	/*** 按优先级排列好的精灵类索引列表。 ***/
	private static short[] slotTimers;
	private static int countdownB;
	private static Sprite selectedActor;
	private static boolean paused2;
	static int GlobalX;
	static int offsetX2;
	private Image backdrop;
	public static int currentLevel2;
	private static int focusX;
	private Image focusImage;
	private Image cloudImage;
	private boolean dirty;
	static boolean stopped;
	private static TopList menuController;
	private static RankingStore battleController;
	private static boolean paused3;
	private boolean isServerSelected;
	private int barWidth;
	private Image frameImage;
	static int avatarLeft;
	static int avatarRight;
	private byte cursorX;
	private byte cursorY;
	private static int comboState;
	private Image bigImageA;
	private Image barImage;
	static int cameraShakeX;
	static int aiLevel;
	static int cameraShakeTime;
	static boolean keyLeft;
	static boolean altMode;
	static int cellX;
	private static Sprite cursorActor;
	static int cellRows;
	private static int hintIndex;
	static int cellCols;
	static int cellMode;
	/*** 上次访问该Canvas 时的状态标志。 ***/
	private static byte prevScreen;
	static Graphics graphics;
	private int lastStatus;
	private byte menuChoice;
	private int lastKey;
	private boolean introShown;
	private int offsetX;
	private int offsetY;
	private boolean attackReady;
	private static int fxCount;
	static byte[][][] dialogData;
	private Image menuBackground;
	private static Sprite[] actorList;
	private static int[] actorXs;
	private static int[] actorYs;
	private static boolean[] actorFlags;
	private static int menuIndexA;
	private Image buttonImage;
	private Image buttonImageB;
	private byte capHeight;
	private static Image boxImage;
	static Image bulletImage;
	static Image bulletShadow;
	private Image explosionFrame;
	private static byte cursorIndex2;
	private byte explosionStage;
	private static Image bgImageM;
	static byte facingDir;
	private byte jumpState;
	static byte selectedRow;
	static byte selectedCol;
	private static int inputTimer;
	private static int listIndex;
	private static int flashTime;
	private static int hitStop;
	private static boolean gameOver;
	private static int confirmTimer;
	private static int bonusCount;
	private static int fadeOffset;
	private static int fadeCountdown;
	private static Image hudImage;
	private Image titleImage;
	private static int animX;
	private static int animY;
	static Sprite dialogSprite;
	private static int animStep;
	private static Image cachedImage;
	private static Image loadingImage;
	private static int listPos;
	private Image coinImage;
	private static byte coinKind;
	private byte[] animFrames2;
	private static byte coinFlag;
	private Image helpImage;
	private Image[] flameImages;
	private static int bounceTime;
	private int[][] hitBoxes2;
	private int gridCols;
	private int ammoFlash;
	private int ammoTimer;
	private Image cursorBack;
	private Image cursorFront;
	private Image counterFrame;
	private boolean confirmSelected;
	private static int dialogTimer;
	private static byte dialogSpeaker;
	static int curTrainingStep;
	private byte lastAction;
	private static int bgX;
	private static int bgY;
	private static int bgSpeed;
	private static int bgOffset;
	private static int flashX;
	private static int flashY;
	private static int flashSize;
	private static int layerH;
	private static int boxX;
	private static int boxY;
	private static int blinkTime;
	private static int blinkCount;
	private static int blinkRate;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private Image dialogImage;
	private static int backCount;

	private void paintScene() {
		Graphics g = graphics;
		// 1. clear screen first.
		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 240);

		if (focusImage != null) {
			// The two background layers scroll at a quarter and at half the camera speed for
			// parallax; with GlobalX = 40 they shift by -10 and by 38 pixels.
			graphics.drawImage(focusImage, -GlobalX >> 2, 0, 0);
		}
		if (cloudImage != null) {
			graphics.drawImage(cloudImage, -GlobalX + 116 >> 1, 0, 0);
		}

		drawRegion(backdrop, 0, 0, currentLevel2, focusX, 0, -GlobalX,
				0, 0);

		int tmpDelays = -1;

		for (int i = activeHead; i >= 0; i = delays[i]) {

			// Sprites with a negative layer are left out of the draw list and are not painted this
			// frame.
			if (((int) (sprites[i].layer)) >= 0) {
				// 找到一个可显示精灵，将其按优先级插入到有序队列中
				int priority = (int) sprites[i].layer;
				int prev = -1;
				int next = tmpDelays;

				// The draw list in slotTimers is rebuilt every frame from the active list (delays,
				// starting at activeHead); each visible sprite is inserted before the first entry
				// whose layer is not lower, so lower layers paint first and a sprite whose layer
				// equals an earlier one lands ahead of it.
				while (next >= 0 && sprites[next].layer < priority) {

					prev = next;
					next = (int) slotTimers[next];

				}

				if (prev < 0) {
					tmpDelays = i;
				} else {
					slotTimers[prev] = (short) i;
				}

				// slotTimers doubles as the next-link of the sorted draw list, so it must be able
				// to hold every sprite index; a value of -1 ends the list.
				slotTimers[i] = (short) next;
			}
		}

		// countdownB walks the sorted list while painting and is left at -1 once the loop
		// finishes.
		countdownB = tmpDelays;

		int dialogDrawed = 0;
		int helpDrawed = 0;
		while (countdownB >= 0) {

			g.setClip(0, 0, 320, 240);
			// The full-screen colour fill happens once, just before the first sprite above layer
			// 10, so it covers everything on layers up to 10 and lies beneath the rest; keyLeft is
			// cleared so it fires only on one frame.
			if (dialogDrawed == 0 && sprites[countdownB]
					.layer > 10) {

				dialogDrawed = 1;
				if (Sprite.triggers[19] != -1 && keyLeft) {
					g.setColor(cameraShakeX, aiLevel, cameraShakeTime);
					g.fillRect(0, 0, 320, 240);
					keyLeft = false;
				}
			}

			// draw sprite
			if (cellCols != 78 && cellCols != 77) {

				// The help panel is drawn once per frame, before the first sprite owned by either
				// avatar, so that sprite and the later ones paint over it.
				if ((sprites[countdownB]
						.ownerId == avatarLeft || sprites[countdownB]
								.ownerId == avatarRight)
						&& helpDrawed == 0) {

					if (hasFlag(1)) {

						if (cursorActor.action != 17) {
							drawRegion(helpTrainingBack, 0, 0,
									helpTrainingBack.getWidth(), helpTrainingBack.getHeight() / 3
											* 2, 0, 160, 3, 24);

							drawRegion(helpTrainingBack, 0, 0,
									helpTrainingBack.getWidth(), helpTrainingBack.getHeight() / 3
											* 2, 2, 160, 3, 20);
							if (!GameCanvas.altMode) {
								byte[][] img = dialogData[0 + cellX];
								drawGlyphRows(img, graphics, 160, 5, 144, 2,
										0xffff00);

							} else {
								byte[][] img = dialogData[0 + cellX];
								drawGlyphRows(img, graphics, 160, 5, 144, 2,
										0xffff00);
							}
						}

						helpDrawed = 1;

					}

				}

				sprites[countdownB].paint(g);
			}

			countdownB = (int) slotTimers[countdownB];
		}

		// The clip is restored to the full screen so later drawing is not cut by a clip left by a
		// sprite.
		g.setClip(0, 0, 320, 240);

	}

	public GameCanvas() {
		// These local tables are built but never read in the constructor.
		int[] flagMasks = { 32, 128, 2048, 8192 };
		dirty = true;
		isServerSelected = true;
		cursorX = 0;
		cursorY = 0;
		// -99 matches no status value, so the first status check always counts as a change.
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

		hitBoxes2 = new int[][] { { 60, 70 }, { 60, 119 }, { 60, 170 },
				{ 60, 220 }, { 0, 0, 11, 14 }, { 12, 0, 11, 14 },
				{ 0, 16, 23, 22 } };
		// With offsetY = 30 this gives 310 - 90 = 220.
		gridCols = 310 - offsetY * 3;
		ammoFlash = 0;
		ammoTimer = 0;
		confirmSelected = false;
		lastAction = 0;
		int[][] faColorX = { { 32, 63 }, { 170, 63 },
				{ 37, 103 }, { 165, 103 } };
		int[][] r = { { 98, 247 }, { 80, 211 }, { 84, 173 },
				{ 100, 146 }, { 149, 149 }, { 166, 102 },
				{ 134, 74 }, };
		Layout.init();

		loadLoadingFont();

		coinImage = loadImage("/eventbox.img");
		menuBackground = loadImage(
				"/menubackground.img");
		buttonImage = loadImage("/CommdStr.img");
		buttonImageB = loadImage("/CommdBack.img");

		// The width call's result is thrown away; only the height is kept, as a byte, so an image
		// taller than 127 pixels would wrap to a negative value.
		buttonImageB.getWidth();
		capHeight = (byte) buttonImageB.getHeight();
		boxImage = loadImage("/PropsCommd.img");
		bulletImage = loadImage("/tags0.img");
		dialogImage = loadImage("/numpage.img");
		cursorBack = loadImage("/loadNum.img");
		cursorFront = loadImage("/loadCommon.img");
		counterFrame = loadImage("/duquzhong.img");
		// loadingImage is static and is loaded only once across instances; titleImage and
		// explosionFrame are per instance and so are always null at this point.
		if (loadingImage == null) {
			loadingImage = loadImage("/loading.img");
		}

		if (explosionFrame == null)

			explosionFrame = loadImage("/optionvoice.img");
		explosionFrame.getWidth();
		explosionFrame.getHeight();

		bulletShadow = loadImage("/Smallnumber.img");

		if (titleImage == null) {

			titleImage = loadImage("/title.img");
		}

		// The splash screen must exist before setScreen, because setScreen(3) calls
		// menu.loadLastImage.
		menu = new SplashScreen(Main.m_midlet,
				320, 240);
		menu.setSoftKeys(-6, -7);

		// setScreen records the previous screen, so the starting screen's prevScreen is whatever
		// cellCols held before, 0 on a fresh start.
		setScreen(110);

		setFullScreenMode(true);

		if (nameInput == null) {
			nameInput = new NameInput();

		}

		// Only the first save slot is copied into the current state.
		SaveSlots.current[0] = SaveSlots.load()[0];

	}

	/**
	 * 启动游戏主线程。
	 */
	final void startLoop() {
		if (helpImage == null) {
			helpImage = loadImage("/helpanniu.img");
		}
		hintIndex = 0;
		new Thread(this).start();

	}

	/** 程序关闭。 */
	private static void exitApp() {
		Main.m_midlet.destroyApp(true);

	}

	public final void run() {
		// While the splash screen is unfinished, the loop spins on menu.update with no sleep or
		// repaint; after that it repaints about every 50 ms.
		while (!stopped) {
			System.currentTimeMillis();
			// the splash screen is driven until it has finished
			if (!SplashScreen.finished) {
				menu.update();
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

	protected final void hideNotify() {
		// On the screens listed here, unless flag 16 is set, the game remembers the current screen
		// in fxCount and switches to screen 11 as well as stopping music, so the player comes back
		// to that screen; all other screens only stop the music.
		if (Main.m_midlet.isState) {
			if (cellCols != 10 && cellCols != 62 && cellCols != 63
					&& cellCols != 64 && cellCols != 65 && cellCols != 66
					&& cellCols != 82 || hasFlag(16)) {
				stopMusic();
			} else {
				stopMusic();
				fxCount = cellCols;
				setScreen(11);
			}
			// paused3 records that the canvas was hidden and is reported later by handleBack.
			paused3 = true;
		}
	}

	protected final void showNotify() {
	}

	/**
	 * Picks the music track to resume for the current screen; screens 9, 10 and 11 resume nothing,
	 * and 7, 22, 18, 6 and 67 resume only when backCount is positive.
	 */
	private static void handleBack() {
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
			System.out.println("isHideNotify == " + paused3);
			playTrack(4, -1);
		} else if ((cellCols == 9)
				|| (cellCols == 10)
				|| (cellCols == 11)) {
		} else if (hasFlag(1024) || hasFlag(2048) || hasFlag(8192)
				|| hasFlag(16384) || hasFlag(65536)) {
			// Battle music depends on the right avatar: track 7 plus avatarRight.
			playTrack(7 + avatarRight, -1);
		} else if (hasFlag(1)
				|| hasFlag(32) || hasFlag(8)) {
			playTrack(7 + avatarRight, -1);
		}

	}

	/**
	 * cellCols must still hold the old screen on entry, because it is saved as prevScreen before
	 * being replaced; it is stored as a byte, so screens above 127 would wrap.
	 */
	static void setScreen(int screen) {
		prevScreen = (byte) cellCols;
		cellCols = screen;
		// cellMode and coinFlag restart at 0 on every screen change, whatever the target screen.
		cellMode = 0;
		coinFlag = 0;
		switch (cellCols) {
		case 3:
			menu.loadLastImage();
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
			beginPhaseA();
			resetState();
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
			// beginPhaseA runs only when cachedImage is null; the cache is then dropped, so the
			// next entry to screen 7 always runs it.
			if (cachedImage == null) {
				beginPhaseA();
			}
			cachedImage = null;
			resetState();
			coinKind = 0;
			break;

		case 59:
			// This case falls through into case 8, so screen 59 also loads layout row 4.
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
			beginPhaseA();
			resetState();
			break;

		case 9:
			hintIndex = 0;
			listPos = 0;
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
			selectedRow = 0;
			facingDir = 0;
			bgX = 261;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;
			beginPhaseA();
			resetState();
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
			beginPhaseA();
			resetState();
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
			beginPhaseA();
			resetState();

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
			resetState();
			break;

		case 61:
			Layout.setMode(false);
			Layout.reset();
			break;

		case 63:
			startTransition(1, 0, 0, 2);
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
			beginPhaseA();
			resetState();
			listIndex = 0;
			flashTime = 0;
			hitStop = 0;
			dialogSprite.setAction(0, true);
			cursorIndex2 = 0;
			// Music restarts only when coming back from screens 70, 120 or 80, which play track 4;
			// other previous screens keep their track.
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
			beginPhaseA();
			resetState();
			break;

		case 70:
		case 120:
			// Screens 70 and 120 fall through into the shared setup, and selectedRow is set to 0
			// there anyway, so only selectedCol = -1 remains in effect.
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
			beginPhaseA();
			if (actorList != null) {
				for (byte i = 0; i < actorList.length; i++) {
					actorList[i].setAction(1, true);
				}
			}
			playTrack(4, -1);
			inputTimer = 0;
			selectedRow = 0;
			facingDir = 0;
			resetState();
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

			// actorFlags must already be allocated before entering screens 73 or 86.
			for (byte i = 0; i < actorFlags.length; i++) {
				actorFlags[i] = false;
			}

			beginPhaseA();
			resetState();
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

			beginPhaseA();
			resetState();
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

			beginPhaseA();
			resetState();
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

			beginPhaseA();
			resetState();

			listIndex = 0;
			flashTime = 0;
			hitStop = 0;
			break;

		// Screen 96 stops the music, then shares the setup of 81, 90, 92 and 93.
		case 96:
			stopMusic();
		case 81:
		case 90:
		case 92:
		case 93:
			if (cellCols == 81) {
				cachedImage = null;
			}
			confirmTimer = 0;
			bgX = 43;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			// The range is set only when bonusCount is at least 2; with 0 or 1 the previous range
			// is kept.
			if (bonusCount - 1 > 0) {
				Layout.setRange(0, bonusCount - 1);
			}

			resetState();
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
			beginPhaseA();
			resetState();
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
			resetState();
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
			resetState();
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
			menuController.load();
			battleController.loadRanking();

			bgX = 280;
			bgOffset = 0;
			bgY = 43;
			bgSpeed = 0;

			beginPhaseA();
			resetState();

			break;

		case 98:
			animStep = 0;
			animX = 40;
			animY = 1;

			playTrack(6, 1);

			break;

		case 99:
			bgY = 0;
			fadeOffset = 120;
			fadeCountdown = 10;
			bgX = 280;
			bgOffset = 0;
			bgSpeed = 0;

			beginPhaseA();
			resetState();
			break;

		case 100:
			bgImageM = loadImage("/issound.img");
			break;

		case 101:
			confirmTimer = 0;
			if (bonusCount - 1 > 0) {
				Layout.setRange(0, bonusCount - 1);
			}

			resetState();
			hudImage = loadImage("/overwin.img");

			break;

		case 104:
			startTransition(1, 20, 160, 40);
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
				playTrack(0, -1);
			}
			beginPhaseA();
			dialogTimer = 0;
			dialogSpeaker = 0;
			curTrainingStep = 0;
			break;

		case 109:
			startTransition(1, 0, 30, 2);
			break;

		default:
			break;
		}

		// A collection runs after every screen switch so assets dropped by the old screen can be
		// freed before the new one loads more.
		System.gc();

	}

}
