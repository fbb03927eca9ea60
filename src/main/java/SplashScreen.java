/*
 * Runs a startup sequence in three states kept in the static field state: 0 shows a logo and
 * banner, 1 adds a sound prompt, and 2 plays a frame-table animation over a background image.
 * runAnimation drives it from its own loop, repainting through Main.m_game. It first polls every
 * 200 ms until handleKey answers the prompt with a soft key, which turns the MIDI tune on or off
 * and moves to state 2. paint reads state and the static frameIndex that runAnimation advances.
 * When the table runs out, runAnimation hands over to screen 96 through GameCanvas, frees images
 * and sets finished; an exit screen and a URL request are offered by separate methods.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen {

	/**
	 * Drawing area size; the constructor sets it to 320 by 240, which also makes drawFrame pick
	 * xOffsetsWide.
	 */
	private int screenWidth;
	private int screenHeight;

    /**
     * These flags are static, so their values outlast any one instance and are shared between
     * runAnimation, handleKey and paint; firstRun stays false after the first runAnimation call.
     */
    private static boolean soundOn = false;
    private static boolean running = true;
    private static boolean firstRun = true;
    private static boolean waiting = false;
	/**
	 * -1 before construction; 0 shows the logo, 1 the logo with the sound prompt, 2 the animation;
	 * any other value makes paint draw only the black fill.
	 */
	private static int state = -1;
    private static boolean logoEnabled = true;
    /**
     * Folder prefix for every resource this class loads, such as the MIDI tune and all images.
     */
    private String resourcePath = "/logo";

    boolean closeRequested;
    /**
     * Set true in runAnimation's finally block once the sequence has ended, whether normally or
     * through an exception.
     */
    public static boolean finished = false;
    
    /**
     * Milliseconds for most rows of frameTable, and the minimum gap runAnimation keeps between
     * rows.
     */
    private static int frameDelay = 40;
    /**
     * Row of frameTable being shown; runAnimation advances it, drawFrame reads it, and nothing
     * resets it, so the animation plays once per class load.
     */
    private static int frameIndex = 0;
    /**
     * Time stamp of the end of the previous row; 0 means no row has been timed yet.
     */
    private long lastFrameTime = 0L;

    /**
     * Counts successful logo paints; the sound prompt appears only after more than five.
     */
    private int logoPaints = 0;
    private int leftKey;
    private int rightKey;
    private Image backgroundImage = null;
    private Image soundAskImage = null;
    private Image logoImage = null;
    private Image bannerImage = null;
    private Image logo51Image = null;
    private Image logo52Image = null;
    /**
     * Six images loaded from logo0.png to logo5.png; frameTable types 0 to 5 index into it.
     */
    private Image[] logoFrames;
    private MIDlet midlet;
    private Player midiPlayer;
    private int[][] frameTable;
    private Image lastImage;
    /**
     * Set by checkUrlKey and consumed by openUrl.
     */
    private boolean urlPending;
    /**
     * Horizontal positions of the three image slots, added to the background's left edge;
     * xOffsetsWide is used when screenWidth is 240 or more.
     */
    private int[] xOffsets = {35, 88, 140};
    private int[] xOffsetsWide = {35, 88, 140};
    /**
     * Vertical values placed in the y positions of frameTable rows; drawFrame draws at the value
     * plus 96.
     */
    private int[] yOffsets = {16, 14, 5, 1, -3, -2, 2};
    
    /**
     * Markers placed in the y position of type-5 slots; drawFrame compares against them to choose
     * logo51, logoFrames[5], logo52 or nothing.
     */
    private int frameTypes[] = { 0x12, 15, -2, 0 };
    private static String gameUrl = "http://portal.example/go";
	
	public SplashScreen(MIDlet mid, int width, int height) {
        // Field initializers run before this body, so yOffsets, frameTypes and frameDelay already
        // hold their values. Each row is one step: three slots as pairs of image type and y value
        // at indices 0 to 5, then the step's delay in ms at index 6. Type -1 hides a slot, 0 to 4
        // draw logoFrames at that index (3 and 4 also pin the column), and 5 draws an image chosen
        // by frameTypes. The 34 rows open with a 500 ms hold and end with a 1000 ms hold.
        frameTable = new int[][] { {2, this.yOffsets[6], 0,
                this.yOffsets[6], 1, this.yOffsets[6], 500 },
                {2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2],
                        frameDelay },
                {2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1],
                        frameDelay },
                {2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0],
                        frameDelay, 2 },
                {-1, this.frameTypes[0], -1, this.frameTypes[0], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[0], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[1], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[2], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[3], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[0], -1,
                        this.frameTypes[0], frameDelay },
                {-1, this.frameTypes[0], 5, this.frameTypes[1], 5,
                        this.frameTypes[0], frameDelay, 1 },
                {-1, this.frameTypes[0], 5, this.frameTypes[2], 5,
                        this.frameTypes[1], frameDelay },
                {5, this.frameTypes[0], 5, this.frameTypes[3], 5,
                        this.frameTypes[2], frameDelay },
                {5, this.frameTypes[1], 5, this.frameTypes[0], 5,
                        this.frameTypes[3], frameDelay },
                {5, this.frameTypes[2], 5, this.frameTypes[1], 5,
                        this.frameTypes[0], frameDelay },
                {5, this.frameTypes[3], 5, this.frameTypes[2], 5,
                        this.frameTypes[1], frameDelay },
                {5, this.frameTypes[0], 5, this.frameTypes[3], 5,
                        this.frameTypes[2], frameDelay },
                {5, this.frameTypes[1], 5, this.frameTypes[0], 5,
                        this.frameTypes[3], frameDelay },
                {5, this.frameTypes[2], 2, this.yOffsets[0], 5,
                        this.frameTypes[0], frameDelay },
                {5, this.frameTypes[3], 2, this.yOffsets[1], 5,
                        this.frameTypes[1], frameDelay },
                {5, this.frameTypes[0], 2, this.yOffsets[2], 5,
                        this.frameTypes[2], frameDelay },
                {5, this.frameTypes[1], 2, this.yOffsets[3], 5,
                        this.frameTypes[3], frameDelay },
                {5, this.frameTypes[2], 2, this.yOffsets[4], 5,
                        this.frameTypes[0], frameDelay },
                {5, this.frameTypes[3], 2, this.yOffsets[5], 5,
                        this.frameTypes[1], frameDelay },
                {3, this.yOffsets[0], 2, this.yOffsets[6], 5,
                        this.frameTypes[2], frameDelay },
                {3, this.yOffsets[1], 2, this.yOffsets[6], 5,
                        this.frameTypes[3], frameDelay },
                {3, this.yOffsets[2], 2, this.yOffsets[6], 5,
                        this.frameTypes[0], frameDelay },
                {3, this.yOffsets[3], 2, this.yOffsets[6], 5,
                        this.frameTypes[1], frameDelay },
                {3, this.yOffsets[4], 2, this.yOffsets[6], 5,
                        this.frameTypes[2], frameDelay },
                {3, this.yOffsets[5], 2, this.yOffsets[6], 5,
                        this.frameTypes[3], frameDelay },
                {4, this.yOffsets[0], 2, this.yOffsets[6], 3,
                        this.yOffsets[6], frameDelay },
                {4, this.yOffsets[1], 2, this.yOffsets[6], 3,
                        this.yOffsets[6], frameDelay },
                {4, this.yOffsets[2], 2, this.yOffsets[6], 3,
                        this.yOffsets[6], frameDelay },
                {4, this.yOffsets[6], 2, this.yOffsets[6], 3,
                        this.yOffsets[6], 1000 } };
		this.midlet = mid;
        // All layout in this class assumes this fixed 320 by 240 area.
        screenWidth = 320;
        screenHeight = 240;

        // Any failure to create or realize the player is ignored, leaving midiPlayer null or not
        // realized; runAnimation checks for null before starting it.
        try {
            midiPlayer = Manager
                    .createPlayer(
                            this.getClass().getResourceAsStream(
                                    this.resourcePath + "/sound1.mid"),
                            "audio/midi");
            midiPlayer.realize();
            // The tune plays once, not in a loop.
            midiPlayer.setLoopCount(1);
        } catch (Exception e) {

        }
        // Starts in the logo state; the first runAnimation call moves it to state 1.
        setState(0);
	}
    
    public final void requestClose(boolean flag)
    {
        closeRequested = true;
    }

	// 下面是处理按键

    public final void handleKey(int key) {
        // Keys count only while runAnimation is polling for the sound answer; at other times they
        // are ignored.
        if (waiting) {
            if (key == this.leftKey) {
                // Left soft key means sound on, right soft key sound off; both clear waiting,
                // which ends runAnimation's polling loop.
                soundOn = true;
                running = true;
                waiting = false;
            } else if (key == this.rightKey) {
                soundOn = false;
                running = true;
                waiting = false;
            }
            // After either answer the animation state begins and the logo and prompt images are
            // dropped to free memory; paint reloads them lazily if state 0 or 1 is shown again.
            if (key == this.leftKey || key == this.rightKey) {
                setState(2);
                this.logoImage = null;
                this.bannerImage = null;
                this.soundAskImage = null;
            }
        }
    }

	public final void setSoftKeys(int leftKey, int rightKey)
	{
		// The key codes are fixed at -6 for the left and -7 for the right soft key, which
		// handleKey and checkUrlKey compare against.
		this.leftKey = -6;
		this.rightKey = -7;
	}
    
    private static void setState(int value) {
        // Static, so every instance shares one state.
        if (SplashScreen.state != value) {
            SplashScreen.state = value;
        }
    }

    public final void paint(Graphics graphics) {
        // Every paint starts from a black screen, so each state redraws its whole picture.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        System.out.println("nLstate"+state);
        switch (state) {
            case 0:
            case 1:
                // The logo is centred horizontally 20 pixels from the top and the banner is drawn
                // just below it, starting 20 pixels left of centre.
                if( loadLogoImages() ) {
                    Main.println("ccccccccccccccc");
                    logoPaints++;
                    Main.println("count == " + logoPaints);
                    graphics.drawImage(this.logoImage, screenWidth / 2 - this.logoImage.getWidth() / 2, 20, 0);
                    graphics.drawImage(this.bannerImage, screenWidth / 2 - 20, 20 + this.logoImage.getHeight(), 0);
                }
                if (!logoEnabled) {
                    SplashScreen.setState(2);
                    this.logoImage = null;
                    this.bannerImage = null;
                    return;
                }
                // Anchor 36 is BOTTOM|LEFT, so with y at screenHeight the prompt sits on the
                // bottom edge and x centres it; for example, a 200-pixel-wide prompt is drawn at x
                // 60.
                if (state == 1 && logoPaints > 5 && this.loadSoundAskImage()) {
                    Main.println("dddddddddddddddddd");
                    graphics.drawImage(this.soundAskImage, (320 - this.soundAskImage.getWidth()) / 2, screenHeight, 36);
                    return;
                }
                break;
            case 2:
                // If any animation image fails to load, clearing running ends runAnimation's loop,
                // which then hands over to the next screen.
                if(!loadBackgroundImages()) {
                    SplashScreen.running = false;
                    return;
                }
                // The running check keeps drawFrame from reading past the table after runAnimation
                // stops, since frameIndex then equals the table length.
                if( SplashScreen.running ) {
                    this.drawFrame(graphics);
                }
                break;
            default:
        }
    }

    /**
     * Each image loads only when absent, so repeated paints reuse it; if either load fails both
     * are dropped and paint draws neither.
     */
    private boolean loadLogoImages() {
        try {
            if (this.logoImage == null) {
                this.logoImage = Image.createImage(String.valueOf(this.resourcePath) + "/logo.png");
            }
            if (this.bannerImage == null) {
                this.bannerImage = Image.createImage(String.valueOf(this.resourcePath) + "/b.png");
            }
            return true;
        } catch (IOException e) {
            this.logoImage = this.bannerImage = null;
            System.out.println("asd"+e);
            return false;
        }
    }

    /**
     * Loaded lazily like the logo; on failure paint skips the prompt and tries again on the next
     * paint.
     */
    private boolean loadSoundAskImage() {
        try {
            if (this.soundAskImage == null) {
                this.soundAskImage = Image.createImage(String.valueOf(this.resourcePath) + "/soundAsk.png");
            }
            return true;
        } catch (IOException e) {
            this.soundAskImage = null;
            return false;
        }
    }

    private synchronized void onStop() {}

    /**
     * Blocks its caller for the whole sequence: first while polling for the sound answer, then for
     * at least 2780 ms of row delays (500 + 32 * 40 + 1000).
     */
    public final void runAnimation() {
        try {
            // Only the very first call shows the prompt, since firstRun is static.
            if (SplashScreen.firstRun) {
                Main.println("aaaaaaaaaaaa");
                SplashScreen.setState(1);
                SplashScreen.firstRun = false;
                SplashScreen.waiting = true;
                Main.m_game.repaint();
            }
            // Polls every 200 ms until handleKey clears waiting; serviceRepaints makes each
            // pending paint finish before the sleep.
            while(SplashScreen.waiting){
                Main.println("bbbbbbbbbbbbbbbbb");
                Main.m_game.repaint();
                Main.m_game.serviceRepaints();
                Thread.sleep(200L);
            }
            while (SplashScreen.running) {
                // The tune starts with the first row. With sound off the player is closed and
                // dropped; any exception here, including a missing player, is ignored so the
                // animation still plays.
                if (frameIndex == 0) {
                    try {
                        if (soundOn) {
                            if (this.midiPlayer != null) {
                                this.midiPlayer.start();
                            }
                        } else {
                            this.midiPlayer.close();
                            this.midiPlayer = null;
                        }
                    } catch (Exception e) {
                    }
                }
                // The row at frameIndex is painted and held for its own delay before the index
                // moves on.
                Main.m_game.repaint();
                Main.m_game.serviceRepaints();
                Thread.sleep(this.frameTable[frameIndex][6]);
                ++frameIndex;
                // Keeps at least frameDelay ms between the ends of successive rows, sleeping only
                // for the part not yet spent.
                if (this.lastFrameTime != 0L) {
                    long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                    if (elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }
                }
                this.lastFrameTime = System.currentTimeMillis();
                // After the last of the 34 rows, running is cleared and frameIndex stays at the
                // table length.
                if (frameIndex >= this.frameTable.length) {
                    SplashScreen.running = false;
                }
            }
        }
        catch (Exception e) {
        	// An interrupted sleep or other exception ends the sequence early; the finally block
        	// still runs.
        	return;
        }
        finally {
            // Whether the table finished, loading failed or an exception stopped it, the game
            // moves to screen 96, images and the player are released and finished is set.
            this.onStop();
            GameCanvas.setScreen( 96 );
            this.releaseImages();
            finished = true;
        }
    }

    /**
     * Loads the background, the six logo frames and the two type-5 images, each only if absent;
     * any failure returns false, and images loaded so far are kept for the next attempt.
     */
    private boolean loadBackgroundImages() {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage(String.valueOf(this.resourcePath) + "/bg.png");
            }
            if (this.logoFrames == null) {
                this.logoFrames = new Image[6];
                for (int i = 0; i < 6; ++i) {
                    this.logoFrames[i] = Image.createImage(String.valueOf(this.resourcePath) + "/logo" + i + ".png");
                }
            }
            if (this.logo51Image == null) {
                this.logo51Image = Image.createImage(String.valueOf(this.resourcePath) + "/logo51.png");
            }
            if (this.logo52Image == null) {
                this.logo52Image = Image.createImage(String.valueOf(this.resourcePath) + "/logo52.png");
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private void releaseImages() {
        this.soundAskImage = null;
        this.backgroundImage = null;
        this.logoImage = null;
        this.logo51Image = null;
        this.logo52Image = null;
        if(midiPlayer!=null){
            midiPlayer.deallocate();
            midiPlayer.close();
        }
        midiPlayer = null;
    }

    private void drawFrame(Graphics graphics) {
        // Moves the clip to the origin while keeping its size, then fills it black before centring
        // the background at the top.
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(this.backgroundImage, (this.screenWidth - this.backgroundImage.getWidth()) / 2, 0, 0);
        // Slot i reads its type at index 2i and its y value at index 2i+1 of the current row.
        for (int i = 0; i < 3; ++i) {
            if (this.frameTable[frameIndex][i << 1] != -1) {

                // Example: if the background were 240 pixels wide on the 320-pixel screen, slot 1
                // would sit at x 40 + 88 = 128.
                int xOffset = this.screenWidth < 240 ? xOffsets[i] : xOffsetsWide[i];
                // Types 3 and 4 pin the slot to the first or last column, whichever slot holds
                // them.
                if (this.frameTable[frameIndex][i << 1] == 3) {
                    xOffset = this.screenWidth < 240 ? xOffsets[0] : xOffsetsWide[0];
                } else if (this.frameTable[frameIndex][i << 1] == 4) {
                    xOffset = this.screenWidth < 240 ? xOffsets[2] : xOffsetsWide[2];
                }
                
                // Type 5 uses the y value as a marker, not a position: frameTypes[0] draws logo51
                // and frameTypes[2] logo52, top-centred at fixed heights and shifted one pixel
                // left in slots 1 and 2; frameTypes[1] draws logoFrames[5] centred at y 96;
                // frameTypes[3] draws nothing.
                if (this.frameTable[frameIndex][i << 1] == 5) {
                    int[] offsets = {0, -1, -1};
                    if (this.frameTable[frameIndex][(i << 1) + 1] == this.frameTypes[0]) {
                        graphics.drawImage(this.logo51Image, (this.screenWidth - this.backgroundImage.getWidth()) / 2 + xOffset + offsets[i], 69, 17);
                    } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.frameTypes[1]) {
                        graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], (this.screenWidth - this.backgroundImage.getWidth()) / 2 + xOffset, 96, 3);
                    } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.frameTypes[2]) {
                        graphics.drawImage(this.logo52Image, (this.screenWidth - this.backgroundImage.getWidth()) / 2 + xOffset + offsets[i], 68, 17);
                    }
                } else {
                    // Other types draw logoFrames[type] centred at the y value plus 96; for
                    // example, the fourth row's slot 0 draws logoFrames[2] at y 16 + 96 = 112.
                    graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], (screenWidth - this.backgroundImage.getWidth()) / 2 + xOffset, this.frameTable[frameIndex][(i << 1) + 1] + 100 - 4, 3);
                }
            }
        }
    }

    final void loadLastImage() {
        try {
            // On failure the stack trace is printed and lastImage keeps its earlier value, which
            // drawExitScreen then draws.
            this.lastImage = Image.createImage(this.resourcePath + "/last.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    final void drawExitScreen(final Graphics g) {
        // Black screen with lastImage centred, a white "confirm" label at the bottom-left and an
        // "exit" label at the bottom-right; anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.lastImage, screenWidth >> 1, screenHeight >> 1, 3);
        g.setColor(16777215);
        g.drawString("确认", 1, screenHeight - 1, 36);
        g.drawString("退出", screenWidth - 1, screenHeight - 1, 40);
    }

    /**
     * The left soft key marks the URL to be opened; the right soft key clears the mark.
     */
    final void checkUrlKey(int defaultKey) {
        if (defaultKey == this.leftKey) {
            this.urlPending = true;
            return;
        }
        // Any other key leaves the mark unchanged.
        if (defaultKey == this.rightKey) {
            this.urlPending = false;
        }
    }

    final void openUrl() {
        // Requests gameUrl from the platform only when marked; the mark is cleared whether or not
        // the request succeeds, so each mark leads to at most one request.
        if (this.urlPending) {
            try {
                this.midlet.platformRequest(SplashScreen.gameUrl);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                this.urlPending = false;
            }
        }
    }
}
