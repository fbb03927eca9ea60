import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen, HUD, combo scoring, round timer, fades and result screens. Nearly all state is
 * static and shared between these steps.
 */
public final class GameCanvas extends Canvas implements Runnable {
  private GameMidlet midlet;
  private static MediaManager mediaManager = null;
  private static int phase;
  private static int ratingPower;
  private static int frameCount;
  private static Image helpTrainingBack;
  private static String[] textTable;
  static final byte[] dataBlob;
  private static byte[][] byteRows;
  public static SpriteSheet[] sprites2;
  static SpriteData[] sprites3;
  static byte[] byteData;
  private static int heroIndex;
  static Sprite[] fighters;
  static short[] delays;
  static int stageIndex;
  private static int tickCount;
  private static int tickLimit;
  private static int[] columnCounts;
  private static int activeCount;
  private static int layerCount;
  private static int menuIndex;
  private static Sprite selectedActor;
  private static boolean initialized;
  static int scrollX;
  private static int scrollA;
  private static int rowCount;
  private Image backdrop;
  private Image focusImage;
  private Image cloudImage;
  private boolean shown;
  static boolean bgmOn;
  private static ScoreTable menuController;
  private static ScoreRecorder battleController;
  private static String[] dialogTexts;
  private static boolean paused2;
  private boolean isServerSelected;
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
  static int barProgress;
  private Image coverImage;
  private static short baseSpeed;
  private static short baseDamage;
  private Image frameImage;
  private static int mapOffsetX;
  static boolean drawing;
  static int avatarLeft;
  static int avatarRight;
  private static short[] cursorPos;
  private byte cursorX;
  private byte cursorY;
  static boolean[] blinkFlags;
  static int comboCount2;
  private static int comboType;
  private static int comboState;
  private static int comboCount;
  static int bestCombo;
  private static int bonusScore;
  private static int bonusA;
  private static int bonusB;
  private static int bonusC;
  private Image scoreHeaderImage;
  private Image scorePanelImage;
  static int bossPhase;
  static boolean bossEnraged;
  static int bonusCounter;
  static boolean[] playerDone;
  static int cameraShakeX;
  static int cameraShakeY;
  static int cameraShakeTime;
  static boolean shaking;
  static boolean keyLeft;
  static short[][] hitBoxes;
  static short[][] hurtBoxes;
  private static int bonusTime;
  private static int bonusScore2;
  private static int bonusCount2;
  private static boolean keyRight;
  private static int numberEndX;
  static int chargeMax;
  static boolean chargeReady;
  static boolean[] chargeFlags;
  private static int holdTimer;
  private static int difficulty;
  private static int fadeTarget;
  private static int fadeState;
  static short spawnX;
  static short spawnY;
  static boolean resultPending;
  static int levelStage;
  private static int[] choiceIndexes;
  static int cellRows;
  static int cellCols;
  static int cellMode;
  static Graphics graphics;
  private Image[] extraImages;
  private int offsetX;
  private int offsetY;
  private static int elapsedSeconds;
  static Image avatar1Image;
  static Image avatar2Image;
  static byte[][][] dialogData;
  private static boolean boardLocked;
  private Image panelImageB;
  private Image panelImageC;
  private static Image boxImage;
  private static byte[] cellStates;
  private static boolean[] cellOpen;
  private static boolean[] cellFlag;
  private static boolean[] cellMine;
  private static boolean[] cellRevealed;
  private static byte dropY;
  private static byte afterWait;
  private static byte cursorRow;
  static byte facingDir;
  private byte jumpState;
  static byte selectedRow;
  static byte selectedCol;
  private static boolean active;
  private static int blinkTimer;
  private static boolean boardActive;
  private static int waitTicks;
  private static boolean deathFlag;
  private static int moveCount;
  private static int clearCount;
  private static int dropStart;
  private static int dropEnd;
  private static byte boardState;
  private Image titleImage;
  private Image[] flameImages;
  static boolean eventSelected;
  private static byte eventIndex;
  private Image portraitLeft;
  private Image portraitRight;
  static int curTrainingStep;
  private static Image dialogBoxImage;

  /**
   * Clears the cell board for a new round. Every array is walked to cellStates.length, so
   * cellOpen, cellFlag, cellMine and cellRevealed must be at least that long. dropStart is set
   * from dropEnd rather than zeroed.
   */
  private static void resetState() {
    blinkTimer = 0;
    boardLocked = false;
    boardActive = true;
    waitTicks = 0;
    int i = 0;
    while (i < cellStates.length) {
      cellStates[i] = 0;
      cellOpen[i] = true;
      cellFlag[i] = true;
      cellMine[i] = false;
      cellRevealed[i] = false;
      i++;
    }
    cursorRow = 0;
    dropY = 0;
    afterWait = 0;
    active = false;
    moveCount = 0;
    clearCount = 0;
    deathFlag = false;
    dropStart = dropEnd;
    boardState = 0;
  }


  /**
   * Two-player avatar picker. Keys 1 and 2 choose the server or client row, keys 4 and 8 step the
   * index, and each index is clamped to 0..5.
   */
  private void drawCharacterSelect() {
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
      // On confirm, the state is reset before the screen changes, so the next screen starts from
      // cleared flags.
      reset(4);
      setScreen(53);
    }
  }

  /**
   * Drops image references so they can be collected between stages. Whatever draws next must load
   * these images again before use.
   */
  private void clearImages() {
    portraitLeft = null;
    portraitRight = null;
    resetView(true);
    barImageA = barImageB = barImageC = cursorImage2 = null;
    numberImages[0] = numberImages[1] = bannerImage2 = arrowImage2 = null;
    bgImage = menuImage2 = faceImage = coverImage = frameImage = null;
    dialogData = null;
    backdrop = focusImage = cloudImage = helpTrainingBack = dialogBoxImage = null;
    avatar1Image = avatar2Image = null;
    helpTrainingBack = null;
  }


  /**
   * Draws the menu icon in the bottom-right corner, 1 px from the right edge. It sits 1 px higher
   * when cellMode is odd.
   */
  private static void drawCornerIcon() {
    int offset;
    if (cellMode % 2 == 0) {
      offset = 1;
    } else {
      offset = 2;
    }
    graphics.drawImage(menuImage2, 320 - menuImage2.getWidth() - 1,
        240 - menuImage2.getHeight() - 1 - offset, 0);
  }

  /**
   * Points slot 15's renderer at sheet 15 and places the first bar at x 48. cursorPos[1] must be
   * updated whenever barWidth changes.
   */
  private void initPlayerState() {
    sprites3[15].renderer = sprites2[15];
    cursorPos[0] = 48;
    cursorPos[1] = (short) barWidth;
  }

  /**
   * Draws the HUD over the fight. The drawing flag is raised for the whole call and lowered at the
   * end.
   */
  private void drawGameScreen() {
    drawing = true;
    // Health bars, portraits and timer are hidden when flag 8, 32 or 1 is set.
    if (!hasFlag(8) && !hasFlag(32)
        && !hasFlag(1)) {
      sprites3[15].draw(0, 8, 0, 65, false, false);
      sprites3[15].draw(0, 9, 320, 65, false, false);
      // Health is shown as two stacked layers, each covering half of maxValue. Up to half, only
      // part of barImageB shows. Above half, the full B layer shows and part of A sits on top of
      // it.
      if (Sprite.stats[0] <= Sprite.maxValue >> 1) {
        // Fill width is proportional to health within the half. For example, with maxValue 200,
        // barWidth 100 and health 50: fillW = 50*100/100 = 50 and fillX = 48+50 = 98. The left bar
        // empties toward the right edge.
        int fillW = Sprite.stats[0] * barWidth / (Sprite.maxValue >> 1);
        int fillX = 48 + (barWidth - fillW);
        graphics.setClip(fillX, 5, fillW, barImageA.getHeight());
        graphics.drawImage(barImageB, 48, 5, 0);
      } else {
        graphics.drawImage(barImageB, 48, 5, 0);
        int fillW = (Sprite.stats[0] - (Sprite.maxValue >> 1))
            * barWidth / (Sprite.maxValue >> 1);
        int fillX = 48 + (barWidth - fillW);
        graphics.setClip(fillX, 5, fillW, barImageA.getHeight());
        graphics.drawImage(barImageA, 48, 5, 0);
      }
      // The right bar uses transform 3, a 180° rotation, and clips from x 180. It therefore grows
      // from its left edge, mirroring the left bar.
      if (Sprite.stats[1] <= Sprite.maxValue >> 1) {
        int fillW = Sprite.stats[1] * barWidth / (Sprite.maxValue >> 1);
        graphics.setClip(180,
            30, fillW, barImageA.getHeight());
        drawRegion(barImageB, 0, 0, barImageB.getWidth(),
            barImageB.getHeight(), 3, 180,
            30, 0);
      } else {
        graphics.setClip(180,
            30, barImageB.getWidth(),
            barImageB.getHeight());
        drawRegion(barImageB, 0, 0, barImageB.getWidth(),
            barImageB.getHeight(), 3, 180,
            30, 0);
        int fillW = (Sprite.stats[1] - (Sprite.maxValue >> 1))
            * barWidth / (Sprite.maxValue >> 1);
        graphics.setClip(180,
            30, fillW, barImageA.getHeight());
        drawRegion(barImageA, 0, 0, barImageA.getWidth(),
            barImageA.getHeight(), 3, 180,
            30, 0);
      }
      sprites3[17].draw(0, 0 + avatarLeft, -4, -4, false, false);
      sprites3[17].draw(0, 0 + avatarRight, 325, 6, true, false);
      // stats[8] is divided by 12, so the timer is shown in units of 12 ticks.
      drawNumber(arrowImage2, Sprite.stats[8] / 12, 161, 25, -3, 2, graphics);
    }
    if ((Sprite.stats[4] <= 0 || Sprite.stats[5] > 0)
        && (Sprite.stats[5] <= 0 || Sprite.stats[4] > 0)
        && Sprite.stats[5] <= 0) {
      short leftCount = Sprite.stats[4];
    }
    sprites3[15].draw(0, 7, 108, 235, false, false);
    sprites3[15].draw(0, 6, 212, 235, false, false);
    int width;
    // Bottom gauges scale by maxCount-1 and maxCount-2. maxCount must be above 2, or these
    // divisions fail. xPos also caps barProgress below.
    int xPos = width = Sprite.stats[6] * barHeight / (Sprite.maxCount - 1);
    graphics.setClip(
        44 + barHeight - width,
            216, width, barImageC.getHeight());
    graphics.drawImage(barImageC, 44, 216, 0);
    int fillRight = Sprite.stats[7] * barHeight / (Sprite.maxCount - 2);
    graphics.setClip(215, 216,
            fillRight, barImageC.getHeight());
    graphics.drawImage(faceImage, 215, 216, 0);
    // The clip is reset to the full 320x240 screen so that later drawing is not cut off.
    graphics.setClip(0, 0, 320, 240);
    if (barProgress < xPos) {
      barProgress++;
    }
    if (hasFlag(512)) {
      drawRegion(boxImage, 19, 2, 5, 5, 0, 67, 37, 0);
    }
    for (int i = 0; i < Sprite.stats[15]; i++) {
      // Round-win pips are cut from frameImage, one mapOffsetX-wide column per avatar. The right
      // side is mirrored with transform 2.
      drawRegion(frameImage, 0 + avatarLeft * mapOffsetX, 0, mapOffsetX, frameImage.getHeight(), 0, 1 + i * mapOffsetX, 60, 0);
    }
    for (int i = 0; i < Sprite.stats[16]; i++) {
      drawRegion(frameImage, 0 + avatarRight * mapOffsetX, 0, mapOffsetX, frameImage.getHeight(), 2, 194 + (i * mapOffsetX + 1), 60, 0);
    }
    Image image;
    // A blink flag swaps in the alternate digit strip for exactly one frame, then clears itself.
    if (blinkFlags[0]) {
      image = numberImages[1];
      blinkFlags[0] = false;
    } else {
      image = numberImages[0];
    }
    drawNumber(image, Sprite.stats[4], 9, 195, 0, 2, graphics);
    Image image1;
    if (blinkFlags[1]) {
      image1 = numberImages[1];
      blinkFlags[1] = false;
    } else {
      image1 = numberImages[0];
    }

    drawNumber(image1, Sprite.stats[5],
        310,
            195, 0, 2, graphics);
    if (Sprite.stats[4] > 0) {
      drawFireAnimation(graphics, 28, 297);
    }
    if (Sprite.stats[5] > 0) {
      drawFireAnimation(graphics, 320 - 28 - 79, 297);
    }
    if (!hasFlag(1)) {
      // Item ids are stored as numeric strings. Each id selects a baseSpeed-wide cell of
      // coverImage. Left items use itemPos rows 0 and 1, and right items use rows 2 onward.
      for (byte i = 0; i < Sprite.leftItems.size(); i++) {
        String itemId = (String) Sprite.leftItems.elementAt(i);
        drawRegion(coverImage, 0 + Integer.parseInt(itemId) * baseSpeed, 0, baseSpeed, baseDamage, 0, Sprite.itemPos[i][0], Sprite.itemPos[i][1], 0);
      }
      for (byte i = 0; i < Sprite.rightItems.size(); i++) {
        String itemId = (String) Sprite.rightItems.elementAt(i);
        drawRegion(coverImage, 0 + Integer.parseInt(itemId) * baseSpeed, 0, baseSpeed, baseDamage, 0, Sprite.itemPos[i + 2][0] + offsetX, Sprite.itemPos[i + 2][1] - offsetY, 0);
      }
    }
    GameCanvas game = this;
    // The combo counter is drawn only from 2 hits up. comboCount follows stats[22] so that
    // resetRound can score it.
    if (Sprite.stats[22] > 1) {
      drawNumber(game.bgImage, Sprite.stats[22], 10,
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

  /**
   * Lazily loads the flame frames and draws one. The drawing stops if the first frame is missing.
   */
  private void drawFireAnimation(Graphics graphics, int x, int y) {
    GameCanvas game = this;
    for (int i = 0; i < game.flameImages.length; i++) {
      if (game.flameImages[i] == null) {
        game.flameImages[i] = loadImage("/huo/huo0" + (i + 1) + ".png");
      }
    }
    if (!(game.flameImages[0] != null)) {
      return;
    }
    // advance the flame frame every second call
    cursorX++;
    // cursorY cycles 0..3, so flameImages must hold at least four frames.
    if (cursorX > 1) {
      cursorX = 0;
      cursorY++;
      if (cursorY > 3) {
        cursorY = 0;
      }
    }
    graphics.drawImage(flameImages[cursorY], x, 297, 3);
  }

  /**
   * Ends a combo chain. If the chain belonged to player2 (comboType 2), its triangular number is
   * added to bonusA. For example, comboCount 4 adds 4*5/2 = 10.
   */
  static void resetRound() {
    Sprite.stats[22] = 0;
    comboState = 2;
    if (comboType == 2) {
      bonusA += (comboCount + 1) * comboCount / 2;
    }
    comboCount = 0;
    comboType = 0;
  }

  /**
   * Counts consecutive hits. comboType 0 means no chain yet, 1 means player1's chain, and 2 means
   * player2's chain. A hit by the same side adds one to stats[22]. A hit by the other side only
   * switches the owner and does not reset the count.
   */
  static void updateTurnState(Sprite sprite) {
    if (comboType == 0) {
      Sprite.stats[22]++;
      if (sprite == Sprite.player1) {
        comboType = 1;
      } else {
        comboType = 2;
      }
    } else if ((comboType == 1 && sprite == Sprite.player1)
        || (comboType == 2 && sprite == Sprite.player2)) {
      Sprite.stats[22]++;
    } else if (sprite == Sprite.player1) {
      comboType = 1;
    } else {
      comboType = 2;
    }
    // bestCombo is tracked only for player2's chains.
    if (sprite == Sprite.player2) {
      if (Sprite.stats[22] > bestCombo) {
        bestCombo = Sprite.stats[22];
      }
    }
  }

  /**
   * Clears the per-match bonus and rating totals that handleRoundResult accumulates.
   */
  static void resetScores() {
    bonusA = 0;
    bonusB = 0;
    bonusC = 0;
    ratingPower = 0;
    phase = 0;
    frameCount = 0;
  }

  /**
   * Result screen, drawn over the last game frame. Any of keys 65536, 1048576 or 512 leaves it.
   */
  private void drawTitleScreen() {
    loadLevel();
    drawGameScreen();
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
    drawNumber(bannerImage2, bestCombo, 120 + (offsetX << 1), 108 - offsetY, 1, 2, graphics);
    drawNumber(bannerImage2, bonusB, 120 + (offsetX << 1), 143 - offsetY, 1, 2, graphics);
    drawNumber(bannerImage2, bonusC, 120 + (offsetX << 1), 178 - offsetY, 1, 2, graphics);
    drawNumber(bannerImage2, bonusScore, 160 + (offsetX << 1), 213 - offsetY, 1, 1, graphics);
    drawCursors(graphics, (byte) 0, (byte) -1, 0);
    if (isKeyPressed(65536) || isKeyPressed(1048576)
        || isKeyPressed(512)) {
      // In mode 131072, a positive total is added to the score table and submitted. dialogTexts[2]
      // carries the score, and all texts are blanked afterwards.
      if (hasFlag(131072)) {
        LevelData.setEnabled(true);
        LevelData.clearState();
        GameCanvas game = this;
        active = false;
        eventSelected = false;
        eventIndex = -1;
        selectedRow = -1;
        selectedCol = -1;
        facingDir = 0;
        game.jumpState = 0;
        if (hasFlag(131072)) {
          if (bonusScore > 0) {
            menuController.addScore(
                bonusScore,
                avatarLeft, avatarRight);
            dialogTexts[2] = Integer.toString(bonusScore);
            battleController.submitScore(dialogTexts);
            for (int i = 0; i < dialogTexts.length; i++) {
              dialogTexts[i] = "";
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
        // Stage 4 is the last one. Earlier stages advance, and choiceIndexes must have an entry
        // for every stage up to 4.
        if (levelStage == 4) {
          setScreen(101);
        } else {
          levelStage++;
          clearImages();
          avatarRight = choiceIndexes[levelStage];
          setScreen(9);
        }
      }
      // The header images are released on exit, so they are loaded again on the next visit.
      scoreHeaderImage = null;
      scorePanelImage = null;
      resetAll();
    }
  }

  /**
   * Per-frame round update. When both players are done and no hit sequence is playing, the combo
   * is closed and screen 65 opens.
   */
  private void updateRound() {
    updateTimer();
    if (playerDone[0] && playerDone[1] && !keyLeft) {
      resetRound();
      setScreen(65);
      elapsedSeconds = 0;
    }

    if (keyLeft) {
      // Steps through hitBoxes rows. Each row holds [ticks per step, step count]. keyRight goes
      // true at every completed step and stays false while waiting.
      if (bonusTime < hitBoxes.length) {
        if (bonusCount2 < hitBoxes[bonusTime][1]) {
          if (bonusScore2 < hitBoxes[bonusTime][0]) {
            bonusScore2++;
            keyRight = false;
          } else {
            keyRight = true;
            bonusScore2 = 0;
            bonusCount2++;
          }
        } else {
          bonusTime++;
          bonusScore2 = 0;
          bonusCount2 = 0;
          if (bonusTime >= hitBoxes.length) {
            keyLeft = false;
            keyRight = true;
          }
        }
      }
      // hurtBoxes is read only while the sequence still runs. After the last row, keyLeft is
      // already false, so the index past the end is never used. hurtBoxes must be at least as long
      // as hitBoxes.
      if (keyLeft) {
        shaking = true;
        cameraShakeX = hurtBoxes[bonusTime][0];
        cameraShakeY = hurtBoxes[bonusTime][1];
        cameraShakeTime = hurtBoxes[bonusTime][2];
      }
    }
  }

  /**
   * Applies the round result picked by updateTimer, through bonusCounter. Each case acts only once
   * the involved sprite is ready. Clearing Sprite.dirty stops a second spawn.
   */
  private static void handleRoundResult() {
    switch (bonusCounter) {
      case 0:
        if (Sprite.isReady(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.spawn(13, 1, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
            // The time bonus is 500 minus 5 per 12 elapsed ticks. For example, 600 ticks elapsed
            // gives 50 units and a bonus of 500-250 = 250. The bonus goes negative after 100
            // units.
            bonusB += 500 - (Sprite.clock - Sprite.stats[8]) / 12 * 5;
            bonusC += Sprite.stats[0];
            playTrack(2, 1);
            ratingPower += (Sprite.clock - Sprite.stats[8]) / 12;
            phase += bestCombo;
            frameCount += bonusC;
          }
        }
        break;
      case 1:
        if (Sprite.isReady(Sprite.player2)) {
          if (Sprite.player2.ready) {
            Sprite.spawn(13, 2, (160 + scrollX) << 8, 170 << 8, false);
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
                Sprite.spawn(13, 3, (160 + scrollX) << 8, 170 << 8, false);
                Sprite.dirty = false;
              }
            }
          }
        }
        break;
      case 3:
        if (Sprite.isReady(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.spawn(13, 1, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
          }
        }
        break;
      case 4:
        if (Sprite.isMatched(Sprite.player1)) {
          if (Sprite.player1.ready) {
            Sprite.spawn(13, 2, (160 + scrollX) << 8, 170 << 8, false);
            Sprite.dirty = false;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * The boss modes (flags 8 and 32) pin the timer to bossPhase*12. Otherwise it counts down only
   * when cellCols is 10 and no pause flag or enraged state is set.
   */
  private static void updateTimer() {
    if (hasFlag(8)) {
      comboCount2 = bossPhase * 12;
    } else if (hasFlag(32)) {
      comboCount2 = bossPhase * 12;
    } else if (!hasFlag(2) && !bossEnraged && !hasFlag(64)) {
      if (cellCols == 10) {
        if (--comboCount2 <= 0) {
          comboCount2 = 0;
          // Time out. Equal health marks a draw (bonusCounter 2). Otherwise the side with more
          // health gets a round win in stats[15] or stats[16]. Setting bossEnraged stops further
          // countdown.
          if (Sprite.stats[0] == Sprite.stats[1]) {
            chargeReady = true;
            bonusCounter = 2;
          } else if (Sprite.stats[0] >= Sprite.stats[1]) {
            bonusCounter = 0;
            Sprite.stats[15]++;
          } else if (Sprite.stats[0] < Sprite.stats[1]) {
            bonusCounter = 1;
            Sprite.stats[16]++;
          }
          keyLeft = false;
          bossEnraged = true;
        }
      }
    }
  }

  /**
   * Starts a hit sequence from its first row. keyRight begins true, so isRoundReady passes until
   * the first wait.
   */
  static void startRound() {
    bossEnraged = true;
    keyLeft = true;
    bonusTime = 0;
    bonusScore2 = 0;
    bonusCount2 = 0;
    keyRight = true;
  }

  static boolean isRoundReady() {
    if (!keyLeft) {
      return true;
    }
    return keyRight;
  }

  // draws value with a strip of ten digit glyphs; align 0 = left, 1 = right, 2 = centred
  private static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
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
      // Right alignment writes digits from last to first, moving left, so x is the right edge.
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
    // numberEndX keeps the x after the last digit so callers can place text next to the number.
    // The clip is then restored to the full screen.
    numberEndX = x;
    graphics.setClip(0, 0, 320, 240);
  }

  private static void initCounters() {
    chargeMax = 120;
    chargeFlags = new boolean[2];
  }

  /**
   * chargeMax shrinks faster at higher cellMode. After 20 calls the screen changes: 109 if flag
   * 1024 is set, otherwise 62.
   */
  private static void updateCountdown() {
    if (chargeMax > 0) {
      chargeMax -= 15 + (cellMode << 1);
    }
    LevelData.counter++;
    if (LevelData.counter >= 20) {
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
   * than 0 or 1). State 0 counts holdTimer down to 0, and state 1 counts it up to fadeTarget.
   */
  private static boolean updateFade() {
    boolean finished = false;
    if (fadeState == 0) {
      if ((holdTimer -= difficulty) <= 0) {
        holdTimer = 0;
        finished = true;
        fadeState = -1;
      }
    } else if (fadeState == 1) {
      if ((holdTimer += difficulty) >= fadeTarget) {
        holdTimer = fadeTarget;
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
    holdTimer = from;
    fadeTarget = target;
    difficulty = step;
  }

  /**
   * Letterbox bars grow from the top and bottom by holdTimer.
   */
  private static void drawLetterbox() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, holdTimer);
    graphics.fillRect(0, 240 - holdTimer, 320, fadeTarget);
  }

  /**
   * Returns false only outside modes 8, 32 and 16, once player2's side has two round wins.
   */
  private static boolean canContinue() {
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

  /**
   * The closing bars grow by 15 per call up to 240, which covers the screen. The next screen is
   * chosen only after that.
   */
  private void updateEnding() {
    short score;
    int[] scores;
    if (chargeMax >= 240) {
      if (hasFlag(8)
          || hasFlag(32)) {

        if (bonusCounter == 3) {
          setScreen(92);
        } else {
          setScreen(93);
        }
        stopMusic();
      } else {
        if (!chargeReady) {
          Sprite.stats[10]++;
        }
        // If neither side has two wins yet, the level is rebuilt for the next round and the spawn
        // values are restored.
        if (Sprite.stats[15] < 2 && Sprite.stats[16] < 2) {
          score = Sprite.stats[0] < 0 ? 0 : Sprite.stats[0];
          scores = new int[]{99 - Sprite.stats[8] / 12, score, bestCombo, 0};
          if (hasFlag(32768)) {
            resultPending = true;
          }
          resetAll();
          clearTables();
          initLevel();
          Sprite.stats[4] = spawnX;
          Sprite.stats[5] = spawnY;
          initPlayerState();
          initCounters();
          setScreen(61);
          resultPending = false;
        } else {
          stopMusic();
        }
      }
    } else {
      chargeMax += 15;
    }
  }

  /**
   * The bars are chargeMax tall, from the top and from the bottom.
   */
  private static void drawBorders() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, chargeMax);
    graphics.fillRect(0, 240 - chargeMax, 320, chargeMax);
  }

  /**
   * Sets player1 to frame 39, hides it in states 0–5, then refreshes it.
   */
  static void finishAttack() {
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
}
