import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Fighters, effects and menu actors (declarations only for now). */
public final class Sprite {
    static short[] stats = new short[32];
    static int maxValue = 2;
    static int maxCount = 3;
    static int clock;
    static Vector leftItems = new Vector();
    static Vector rightItems = new Vector();
    static short[][] itemPos = new short[4][2];
    static Sprite player1, player2, player, rival, hud, opponent, mainActor, secondActor;
    static boolean ready;
    static boolean dirty;
    static short[] rect = new short[4];
    static Vector listA, listB;
    static int pendingCount;
    static Vector activeSprites, spriteList;
    static Image sharedImage;
    static int[] sharedBuffer;
    static short[] triggers = new short[20];
    static int aiLevel;
    static boolean spriteDirty;
    static int spriteIndex, spriteFrame;
    static short[] spriteState = stats;
    static final int DEFAULT_FRAME = 3;
    static int tileSize = 6;
    static short[][] coords, coordsB, coordsC, coordsD, coordsE, coordsF, coordsG, coordsH, coordsI, coordsJ, coordsK, coordsL, coordsM, coordsN;

    int slotIndex = -1;
    int listIndex;
    int layer;
    int ownerId;
    int posX, posY;
    boolean flipped;
    boolean visible = true;
    int action;
    int frame;
    int kind;
    int state;
    int priority;
    int order = -1;
    int phase;
    int timer;
    boolean active;
    Sprite linked;

    public Sprite() {
    }

    static void initSprites() {
    }

    static Sprite create(int type, int action, int x, int y, boolean flip) {
        return null;
    }

    static Sprite createSprite(int type, int action, int x, int y, boolean flip) {
        return null;
    }

    static Sprite spawn(int type, int action, int x, int y, boolean flip) {
        return null;
    }

    static boolean isReady(Sprite s) {
        return false;
    }

    static boolean isMatched(Sprite s) {
        return false;
    }

    static void refresh(Sprite s) {
    }

    static void advanceSprite(Sprite s) {
    }

    static void placeActor(Sprite s, int param) {
    }

    static void clearAll() {
    }

    static void clearSprites() {
    }

    static void start() {
    }

    boolean attach(int slot, int key) {
        slotIndex = slot;
        listIndex = key;
        return true;
    }

    boolean detach() {
        if (slotIndex < 0) {
            return false;
        }
        slotIndex = -1;
        return true;
    }

    void activate() {
    }

    void clear() {
    }

    void update() {
    }

    void paint(Graphics g) {
    }

    void setup() {
    }

    void setAction(int a, boolean restart) {
    }

    void setAnim(int a, boolean restart) {
        phase = a;
    }

    void advance(int a, boolean restart) {
    }

    void setFrame(int f) {
    }

    void enter() {
    }

    void leave() {
    }
}
