import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level and logo resource loading, string and font tables, and the key-state queue.
public final class GameCanvas extends Canvas implements Runnable {
	private NameInput engine;

	private static SplashScreen menu = null;
	private static Image helpTrainingBack;
	private static String[] labels;
	private static byte[][] byteRows;
	static final int levelCount;
	public static SpriteSheet[] sprites2;
	public static SpriteSheet activeSprite;
	static SpriteData[] sprites3;
	static byte[] dataBytes;
	static int[] counters;
	static short[] coords;
	private static int heroIndex;
	static Sprite[] sprites;

	static short[] delays;
	static int activeHead;
	private static int countdownA;
	static int frameCount2;
	private static int layerCount;
	private static short[] columnTable;
	private static byte[] layerFlags;
	private static short[][] heightMap;
	static byte[][][] layerTiles;
	static int pendingIndex;
	static int colorA;
	static int frameIndex;
	private static Sprite selectedActor;

	private static boolean paused2;

	private static short[] rectA;
	private static int scrollA;
	static int[] levels;
	private static int currentLevel;
	private static short[] altShortTable;
	private static int menuIndex;
	private static int lastSlot;
	private static int queueSize;
	private int cameraX;
	private static int cameraY;

	private int bottomY;
	static int gameMode;

	private Image backdrop;

	public static int currentLevel2;
	private static int focusX;

	private Image focusImage;
	private Image cloudImage;

	private static Sprite dialogActor;

	private static boolean paused3;

	private Image barImageA;
	private Image barImageB;

	private int barWidth;

	private Image barImageC;

	static Image cursorImage2;
	private int barHeight;

	private static Image[] numberImages;

	private static Image bannerImage2;
	private static Image arrowImage2;
	private Image bgImage;
	private static Image menuImage2;
	private Image faceImage;
	private Image coverImage;

	private static byte iconDivisor;
	private static short baseSpeed;
	private static short baseDamage;

	private Image frameImage;

	private static int mapOffsetX;
	static int avatarLeft;
	static int avatarRight;
	private byte cursorX;
	private static int comboType;
	static boolean bossEnraged;
	static int bonusCounter;
	static int aiLevel;

	static int cameraShakeTime;

	static int levelStage;

	static boolean altMode;

	static int cellX;
	private static Sprite cursorActor;

	static short[][] levelCells;
	static int cellRows;
	private static int hintIndex;

	static int cellCols;

	private boolean introShown;

	private static int fxCount;
	private static int holdMask;
	private static int menuPage;
	private static int optionIndex;
	private static int optionMax;
	private static int pressedKeys;
	private static int doubleTapKeys;
	private static int lastPressKeys;
	private static int sinceTapCount;
	private static int keyState;
	private static int[] keyQueue;
	private static int queueTail;
	private static int queueHead;

	private static byte[] animData;
	private static int animCount;

	public static String[] recordNames;
	private static byte[] recordFlags;

	static Image avatar1Image;
	static Image avatar2Image;

	static byte[][][] dialogData;

	private static byte[][][] icons;

	private static DataInputStream dataStream;

	private Image panelImage;

	private static int confirmTimer;

	private Image menuBackImage;
	private Image itemImage2;

	static int curTrainingStep;

	private static Image dialogBoxImage;

	private static boolean canAdvance() {
		return !GameCanvas.hasFlag(16);
	}

	private static void handleMenuKeys() {
		if (GameCanvas.hasFlag(1)) {
			return;
		}

		if (isKeyPressed(131072) && !GameCanvas.hasFlag(16)) {
			stopMusic();
			fxCount = cellCols;
			GameCanvas.setScreen(11);
			LevelData.startDelay = 100;
		}

		if (GameCanvas.hasFlag(16)) {
			if (GameCanvas.isKeyPressed(131072)) {
				stopMusic();
				fxCount = cellCols;
				GameCanvas.setScreen(77);
			} else if (GameCanvas.isPressed(Sprite.rival, 131072)) {
				stopMusic();
				fxCount = cellCols;
				GameCanvas.setScreen(78);
			}
		}
	}

	// Loads the logo-screen resources step by step, driven by confirmTimer.
	private static void loadLogoRes() {
		try {
			if (confirmTimer == 5) {
				dataStream = new DataInputStream(("/a.bin").getClass().getResourceAsStream("/a.bin"));
				heroIndex = dataStream.readUnsignedShort();
				recordFlags = new byte[heroIndex];
				SpriteData.ids = new long[heroIndex];
				// Each record is one flag byte followed by an 8-byte id.
				for (int index = 0; index < heroIndex; index++) {
					recordFlags[index] = dataStream.readByte();
					SpriteData.ids[index] = dataStream.readLong();
				}
				sprites3 = new SpriteData[heroIndex];
				SpriteData.dataSizes = new int[heroIndex];
				return;
			}
			if (confirmTimer == 10) {
				for (int index = 0; index < heroIndex; index++) {
					// A set high bit marks an entry that shares the data of an earlier one.
					if ((recordFlags[index] & 0x80) != 0) {
						// The low seven bits index the shared entry, which must come earlier in
						// the table because entries are filled in order.
						sprites3[index] = sprites3[recordFlags[index] & 0x7f];
						SpriteData.dataSizes[index] = dataStream.readInt();
					} else {
						// This unsigned short before each data block is read and skipped.
						dataStream.readUnsignedShort();
						SpriteData data = new SpriteData();
						sprites3[index] = data;
						data.load(dataStream);
						SpriteData.dataSizes[index] = data.dataSize;
					}
				}
				return;
			}
			if (confirmTimer == 15) {
				dataStream.close();
				dataStream = null;
				loadStringTable();
				return;
			}
			if (confirmTimer == 16) {
				loadFontFile("/menufont.bin");
			}
		} catch (Exception ex) {
			GameCanvas.logError("CGame LoadingLogoRes", ex);
		}
	}

	// Keys set by code for sprites other than the player.
	static void clearAiKeys() {
		menuPage = 0;
		holdMask = 0;
		optionIndex = 0;
	}

	/**
	 * These bits accumulate until clearAiKeys, so callers clear them before setting a new frame's
	 * keys.
	 */
	static void addAiDoubleTap(int keys) {
		menuPage |= keys;
	}

	static void addAiPress(int keys) {
		holdMask |= keys;
	}

	static void addAiHold(int keys) {
		optionIndex |= keys;
	}

	/**
	 * While bossEnraged is set, every key query returns false for all sprites. Sprites other than
	 * the player read the bits set through the addAi methods.
	 */
	static boolean isDoubleTapped(Sprite sprite, int keys) {
		if (bossEnraged) {
			return false;
		}
		if (sprite == Sprite.player) {
			return (doubleTapKeys & keys) != 0;
		}
		return (menuPage & keys) != 0;
	}

	static boolean isPressed(Sprite sprite, int keys) {
		if (bossEnraged) {
			return false;
		}
		if (sprite == Sprite.player) {
			return (pressedKeys & keys) != 0;
		}
		return (holdMask & keys) != 0;
	}

	static boolean isHeld(Sprite sprite, int keys) {
		if (bossEnraged) {
			return false;
		}
		if (sprite == Sprite.player) {
			return (optionMax & keys) != 0;
		}
		return (optionIndex & keys) != 0;
	}

	private static void resetKeys() {
		optionMax = 0;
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
		// A full queue drops the state. keyState still holds the live value and updateKeys falls
		// back to it once the queue drains.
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
		// With the queue empty, the current live state repeats, so held keys stay held and no new
		// presses appear.
		if (queueTail == queueHead) {
			keys = keyState;
		} else {
			keys = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
		}
		// New presses are only the bits set now that were clear in the previous state. Previous
		// 0x5 and now 0x7 gives 0x2.
		pressedKeys = ~optionMax & keys;
		optionMax = keys;
		// Counts updates since the last single press. A double tap needs the same press set again
		// before this reaches 4.
		sinceTapCount++;
		if (pressedKeys != 0) {
			// The whole press set must match, not just overlap. Clearing lastPressKeys makes a
			// third quick tap start a new sequence rather than another double.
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
		// A double tap lasts only one update with no new press before it is cleared.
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

	/**
	 * Each key change is queued as the full combined state, so press and release within one frame
	 * are both seen in order.
	 */
	protected final void keyPressed(int keyCode) {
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
			case 35:
			case 106:
				return 32768;
			case 42:
			case 117:
				return 16384;
			case 48:
			case 109:
				return 16;
			case 49:
			case 114:
				return 32;
			case 50:
			case 116:
				return 64;
			case 51:
			case 121:
				return 128;
			case 52:
			case 102:
				return 256;
			case 53:
			case 103:
				return 512;
			case 54:
			case 104:
				return 1024;
			case 55:
			case 118:
				return 2048;
			case 56:
			case 98:
				return 4096;
			case 57:
			case 110:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * The c.bin header is a table of 4-byte end offsets, one per stage. Stage n spans from entry
	 * n-1 (or 0 for the first stage) to entry n.
	 */
	private static void loadStageFile(int stage) throws IOException {
		DataInputStream stream = new DataInputStream(("/c.bin").getClass().getResourceAsStream("/c.bin"));
		animCount = stream.readUnsignedShort();
		animData = new byte[animCount << 2];
		stream.readFully(animData, 0, animCount << 2);
		int startOffset = 0;
		if (stage > 0) {
			// stage - 1 << 2 is (stage - 1) * 4, because subtraction binds tighter than shift.
			// Stage 3 reads its start at byte 8.
			startOffset = readBigEndian(animData, stage - 1 << 2, 4);
		}

		// The skip counts from just after the offset table, so the offsets are relative to the
		// data area and not to the file start.
		stream.skip(startOffset);
		dataBytes = new byte[readBigEndian(animData, stage << 2, 4) - startOffset];
		stream.readFully(dataBytes, 0, dataBytes.length);
		stream.close();
		System.gc();
	}

	private static void parseStageTable() {
		// The first two bytes give the entry count, which sets the size of all three per-entry
		// tables.
		counters = new int[scrollA = readBigEndian(dataBytes, 0, 2)];
		int offset = 2;
		coords = new short[scrollA << 2];
		levels = new int[scrollA];
		for (int index = 0; index < scrollA; index++) {
			counters[index] = offset;
			levels[index] = (short) readBigEndian(dataBytes, offset + 4, 4);
			// Four shorts are read at entry offsets 14, 16, 18 and 20 into coords, four per entry.
			coords[index << 2] = (short) readBigEndian(dataBytes, offset + 10 + 3 + 1, 2);
			coords[(index << 2) + 1] = (short) readBigEndian(dataBytes, offset + 12 + 3 + 1, 2);
			coords[(index << 2) + 2] = (short) readBigEndian(dataBytes, offset + 14 + 3 + 1, 2);
			coords[(index << 2) + 3] = (short) readBigEndian(dataBytes, offset + 16 + 3 + 1, 2);
			// Each entry starts with a 2-byte length of its body, which does not include 6 bytes
			// of its own header.
			offset += 6 + readBigEndian(dataBytes, offset, 2);
		}

		// The layer block follows right after the entries. A count of zero leaves the layer tables
		// unset from this call.
		if ((layerCount = dataBytes[offset]) != 0) {
			offset++;
			columnTable = new short[layerCount];

			layerFlags = new byte[layerCount];
			heightMap = new short[layerCount][];
			layerTiles = new byte[layerCount][][];
			for (int layer = 0; layer < layerCount; layer++) {
				columnTable[layer] = readShort3(dataBytes, offset);
				offset += 2;

				// The row count is a signed byte, so values above 127 become negative here.
				int rows = dataBytes[offset];
				offset++;
				layerFlags[layer] = (byte) rows;
				heightMap[layer] = new short[rows];
				layerTiles[layer] = new byte[rows][];
				for (int row = 0; row < rows; row++) {
					heightMap[layer][row] = readShort3(dataBytes, offset);
					offset += 2;
					int tileLength = dataBytes[offset];
					offset++;
					// Each tile row stores its length in 8-byte units. A length byte of 3 copies
					// 24 bytes.
					layerTiles[layer][row] = new byte[tileLength << 3];
					System.arraycopy(dataBytes, offset, layerTiles[layer][row], 0, layerTiles[layer][row].length);
					offset += layerTiles[layer][row].length;
				}
			}
		}
	}

	private static short readShort3(byte[] data, int pos) {
		// The high byte keeps its sign and the low byte is masked, so bytes 0xFF 0x80 give -128.
		return (short) ((data[pos] << 8) + (data[pos + 1] & 0xff));
	}

	private static void loadStringTable() {
		try {
			DataInputStream stream = new DataInputStream(("/s.bin").getClass().getResourceAsStream("/s.bin"));
			recordNames = new String[stream.readUnsignedShort()];
			for (int index = 0; index < recordNames.length; index++) {
				recordNames[index] = stream.readUTF();
			}
			stream.close();
			Sprite.initSprites();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean isValidLane(int lane) {
		// Lanes 0 to 5 count as valid.
		return lane >= 0 && lane <= 5;
	}

	/**
	 * Each call moves hintIndex forward by one loading step and returns it, so the caller can
	 * track progress. Steps 69 to 98 mostly only advance the counter.
	 */
	private int updateLoading() {
		// 释放资源
		releaseImages();
		try {
			// 加载地图，音乐，图片等
			if (hintIndex <= 0) {
				if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
					currentLevel = avatarRight;
				} else {
					currentLevel = avatarLeft;
				}
				Sprite.spriteDirty = false;
				hintIndex = 1;
				if (GameCanvas.hasFlag(1024)) {
					avatarLeft = LevelData.stageTable[curTrainingStep][0];
					avatarRight = LevelData.stageTable[curTrainingStep][1];
					currentLevel = LevelData.stageTable[curTrainingStep][2];
					Sprite.aiLevel = LevelData.stageTable[curTrainingStep][3];
					Config.settings[0] = (byte) curTrainingStep;
					Config.apply();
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

			} else if (hintIndex < 2) {
				this.loadFontFile("/gamefont.bin");
				this.resetState(true);
				hintIndex = 2;

			} else if (hintIndex < 3) {
				try {
					String s = null;
					int bgleve = LevelData.stageIds[currentLevel];
					if (GameCanvas.hasFlag(1024)) {
						bgleve = currentLevel;
					}
					s = "/bg_" + (bgleve + 1) + ".img";
					System.out.println("地图编号 == " + s + "   选择的角色ID ==  " + currentLevel);

					this.backdrop = Image.createImage(s);

					if (bgleve != 1 || bgleve != 2 || bgleve != 3) {
						this.focusImage = Image.createImage("/level0" + (bgleve + 1) + "back.img");
					}

					if (bgleve == 4) {
						this.cloudImage = Image.createImage("/level0" + (bgleve + 1) + "back_1.img");
					}

				} catch (IOException iOException) {

				}
				this.currentLevel2 = this.backdrop.getWidth();
				this.focusX = this.backdrop.getHeight();

				hintIndex = 3;

			} else if (hintIndex < 3 + sprites2.length) {
				int id = hintIndex - 3;
				if (GameCanvas.isValidLane(id)) {
					GameCanvas.loadSprite(id, true);
				} else if (GameCanvas.isInTable(id)) {
					GameCanvas.loadSprite(id, true);
				} else if (GameCanvas.isSpecialLane(id)) {
					GameCanvas.loadSprite(id, true);
				} else if (id == 15 || id == 13 || id == 16 || id == 17 || id == 32) {
					GameCanvas.loadSprite(id, true);
				} else if (id == 20) {
					GameCanvas.loadSprite(id, true);
				} else if (id == 33) {
					GameCanvas.loadSprite(id, true);
				} else if (id == 47) {
					GameCanvas.loadSprite(id, true);
				} else if (id == 12 && GameCanvas.hasFlag(1)) {
					GameCanvas.loadSprite(id, true);
				} else {
					if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
						GameCanvas.loadSprite(id, false);
					} else {
						GameCanvas.loadSprite(id, false);
					}
				}
				hintIndex++;

			} else if (hintIndex < 68) {
				// A separate sheet is built only when both avatars are the same character.
				if (this.avatarLeft == this.avatarRight) {
					activeSprite = new SpriteSheet();
					activeSprite.loadFromResource(labels[this.avatarLeft]);
					activeSprite.createImages(1, 0);
					activeSprite.clear();
				}

				hintIndex = 68;

			} else if (hintIndex == 68) {
				try {
					this.barImageA = Image.createImage("/Hp01.img");
					this.barImageB = Image.createImage("/Hp02.img");
					this.barWidth = this.barImageB.getWidth();
					this.barImageC = Image.createImage("/Tp.img");
					this.barHeight = this.barImageC.getWidth();
					this.faceImage = Image.createImage("/Tp1.img");
					numberImages[0] = Image.createImage("/Num01.img");
					numberImages[1] = Image.createImage("/Num02.img");

					arrowImage2 = Image.createImage("/Num03.img");
					this.bgImage = Image.createImage("/Num04.img");
					cursorImage2 = Image.createImage("/them.img");
					this.coverImage = Image.createImage("/gamepropsicon.img");
					baseSpeed = (short) (this.coverImage.getWidth() / iconDivisor);
					baseDamage = (short) this.coverImage.getHeight();
					this.frameImage = Image.createImage("/winicon.img");
					mapOffsetX = (this.frameImage.getWidth() / 6);
					menuImage2 = Image.createImage("/menu.img");
					bannerImage2 = Image.createImage("/img_Score_number.img");

				} catch (IOException iOException) {

				}

				hintIndex = 69;

			} else if (hintIndex == 69) {

				hintIndex = 70;

			} else if (hintIndex == 70) {

				hintIndex = 71;

			} else if (hintIndex == 71) {

				// In the mode with flag 1024, the level number is used directly as the stage.
				// Otherwise it goes through LevelData.stageIds.
				if (GameCanvas.hasFlag(1024)) {
					GameCanvas.loadStageFile(currentLevel);
				} else {
					GameCanvas.loadStageFile(LevelData.stageIds[currentLevel]);
				}

				hintIndex = 72;

			} else if (hintIndex == 72) {

				hintIndex = 73;

			} else if (hintIndex == 73) {

				hintIndex = 80;

			} else if (hintIndex == 80) {
				this.menuBackImage = this.loadImage("/gamemenuStr1.img");
				this.itemImage2 = this.loadImage("/gamemenuStr2.img");
				hintIndex = 90;

			} else if (hintIndex == 90) {
				hintIndex++;

			} else if (hintIndex < 99) {
				hintIndex++;

			} else if (hintIndex == 99) {
				// This has to run after the stage file step at 71, because it parses the dataBytes
				// that step loaded.
				parseStageTable();
				altShortTable = new short[scrollA];
				GameCanvas.resetTables();
				hintIndex++;

			} else if (hintIndex == 100) {
				// Sprites are cleared before the battle and player state are set up, so any
				// sprites created later in this step survive.
				Sprite.clearSprites();
				this.resetBattle();
				this.initPlayerState();

				this.initCounters();
				if (GameCanvas.hasFlag(1)) {
					helpTrainingBack = loadImage("/helpTrainingBack.img");
					gameMode = 0;
					GameCanvas.sprites3[12].renderer = GameCanvas.sprites2[12];
					cellX = 0;
					setFlag(2);
					altMode = false;

					// levelCells holds cellRows rows per avatar. The row for cellX of avatarLeft
					// is at cellX + avatarLeft * cellRows.
					short[] arr = levelCells[cellX + avatarLeft * cellRows];

					short v = arr[0];
					GameCanvas.cursorActor = Sprite.createSprite(12, arr[2], 0, 23040, false);

					Sprite.spriteState[4] = (short) Sprite.DEFAULT_FRAME;
					Sprite.spriteState[5] = (short) Sprite.DEFAULT_FRAME;

				}
				if (GameCanvas.dialogBoxImage == null) {
					GameCanvas.dialogBoxImage = this.loadImage("/duihuabox.img");
				}
				initShopPanel();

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

					Sprite.spriteState[4] = (short) Sprite.DEFAULT_FRAME;
					Sprite.spriteState[5] = (short) Sprite.DEFAULT_FRAME;

				}

				GameCanvas.resetTimers();
				if (GameCanvas.hasFlag(1)) {
					GameCanvas.playTrack(7 + this.avatarRight, -1);

					this.setScreen(107);
				} else {
					GameCanvas.hasFlag(4);
					this.setScreen(61);
				}
			}

			System.gc();

		} catch (Exception ex) {
			GameCanvas.logError("CGame LoadLevel", ex);
			Main.println("剧情模式loadLevel错误");
		}

		return hintIndex;
	}

	private static void initShopPanel() {
		GameCanvas.sprites3[47].renderer = GameCanvas.sprites2[47];
		dialogActor = Sprite.createSprite(47, 0, 0, 0, false);
	}

	private static void loadLoadingFont() {
		try {
			GameCanvas.icons = null;
			DataInputStream stream = new DataInputStream(("/loadingfont.bin").getClass()
					.getResourceAsStream("/loadingfont.bin"));
			// The count is followed by glyph records, each a row count and then 18 bytes per row.
			GameCanvas.icons = new byte[stream.readShort()][][];
			for (int index = 0; index < GameCanvas.icons.length; index++) {
				byte rows = stream.readByte();
				GameCanvas.icons[index] = new byte[rows][18];
				for (int row = 0; row < rows; row++) {
					stream.read(GameCanvas.icons[index][row], 0, 18);
				}
			}
		} catch (IOException e) {
		}
	}

	private static void loadFontFile(String path) {
		try {
			GameCanvas.dialogData = null;
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// The format is the same as the loading font. An IOException leaves dialogData null or
			// partly filled.
			GameCanvas.dialogData = new byte[stream.readShort()][][];
			for (int index = 0; index < GameCanvas.dialogData.length; index++) {
				byte rows = stream.readByte();
				GameCanvas.dialogData[index] = new byte[rows][18];
				for (int row = 0; row < rows; row++) {
					stream.read(GameCanvas.dialogData[index][row], 0, 18);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Draws one 12x15 glyph per row. Mode 0 is left-aligned and wraps before a glyph would pass
	 * maxWidth, unless maxWidth is -1. Mode 2 centres lines on x. It returns the y of the last
	 * line.
	 */
	static int drawGlyphRows(byte[][] rows, Graphics graphics, int x, int y, int maxWidth, int mode, int color) {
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
			// In mode 2, a maxWidth below 12 makes perRow zero, and the division that follows then
			// throws.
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
				// The last partial line is centred on its own width. Three glyphs start at x - 18.
				int lx = x - (remainder * glyphW >> 1);
				for (int col = rows.length - remainder; col < rows.length; col++) {
					drawGlyph(rows[col], graphics, lx, y, color);
					lx += glyphW;
				}
			}
		}
		return y;
	}
}
