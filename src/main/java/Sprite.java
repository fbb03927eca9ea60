import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fighters, their shots, the result word and the menu actors. Every sprite plays an animation of
 * the SpriteData entry of its type (animations holds frame, ticks pairs and animLoops the loop
 * flag) and draws its frame with the sheet of the same index. The two fighters also run the
 * fight: the left one reads the keypad and the right one the AI key masks; they walk, jump,
 * guard, attack, throw skills, take hits, fill their power, and decide the round.
 */
public final class Sprite {
    /**
     * Fight counters: 0/1 health, 4/5 power stock, 6/7 power gauge, 8 round clock in ticks,
     * 10 round number, 15/16 round wins, 22 combo hits.
     */
    static short[] stats = new short[32];
    /** Full health; the HUD draws it as two layers of maxValue/2. */
    static int maxValue = 2;
    /** The left gauge is full at maxCount-1, the right one at maxCount-2. */
    static int maxCount = 3;
    /** Round length in ticks, 12 to a shown second. */
    static int clock;
    static Vector leftItems = new Vector();
    static Vector rightItems = new Vector();
    static short[][] itemPos = {{4, 84}, {22, 84}, {262, 114}, {244, 114}};
    static Sprite player1, player2;
    static boolean ready;
    /** Set when a round is decided; the result word clears it. */
    static boolean dirty;
    static short[] rect = new short[4];
    static Vector listA, listB;
    static int pendingCount;
    static Vector activeSprites, spriteList;
    static Image sharedImage;
    static int[] sharedBuffer;
    /** triggers[19] != -1 lets the hit flash fill the screen. */
    static short[] triggers = new short[20];
    /** Skill of the right fighter's AI: 0 passive, 1 normal, 2 aggressive. */
    static int aiLevel;
    static boolean spriteDirty;
    static int spriteIndex, spriteFrame;
    /** Most power stock a side can hold. */
    static final int MAX_STOCK = 3;
    static int heroCount = 6;
    /**
     * Story placement rows, before and after a fight, by story step (the plain ones serve the other
     * steps): x from scrollX, y and param of player1 at 0, 1, 4; player2 at 6, 7, 10.
     */
    static short[][] placeBefore, placeAfter, placeBefore2, placeAfter2, placeBefore3, placeBefore4, placeAfter4,
            placeBefore5, placeAfter5, placeBefore6, placeBefore7, placeAfter7, placeBefore8, placeBefore9;

    // Fighter animations in SpriteData entries 0-5 (15-38 are attack variants, 39/73/75 poses).
    private static final int A_IDLE = 0, A_WALK = 1, A_BACK = 2, A_DASH = 3, A_GUARD = 5, A_JUMP = 6,
            A_PUNCH = 7, A_KICK = 8, A_HEAVY = 9, A_HURT = 10, A_DOWN = 11, A_RISE = 12, A_WIN = 13, A_KO = 14,
            A_SKILL = 15, A_SUPER = 17;
    // Skill sheet animations: the shot in flight, then its spark.
    private static final int A_SHOT = 1, A_SPARK = 2;
    // Fighter states (finishAttack tells 0-5 apart).
    private static final int IDLE = 0, ATTACK = 1, HURT = 2, DOWN = 3, JUMP = 4, GUARD = 5, WIN = 6, KO = 7;
    // Key bits: arrows or 2/8/4/6 move, fire or 5 punches, 1 kicks, 3 strikes hard, 7 or * throws
    // a skill (1 stock), 9 or # lands a super (2 stocks).
    private static final int K_UP = 1 | 64, K_LEFT = 4 | 256, K_RIGHT = 8 | 1024;
    /**
     * One key mask per MOVES row, in the same order.
     */
    private static final int[] MOVE_KEYS = {1048576 | 512, 32, 128, 2048 | 16384, 8192 | 32768};
    /** Per move: animation, damage, knocks down, stock cost. */
    private static final int[][] MOVES = {
        {A_PUNCH, 6, 0, 0}, {A_KICK, 9, 0, 0}, {A_HEAVY, 13, 1, 0}, {A_SKILL, 0, 0, 1}, {A_SUPER, 36, 1, 2}};
    /**
     * Shot hits always knock down unless guarded.
     */
    private static final int SHOT_DAMAGE = 18;
    /**
     * Added to vy each frame in 8.8. A jump starting at vy -7 << 8 (-1792) keeps rising for 17
     * frames.
     */
    private static final int GRAVITY = 110;
    private static final Random RANDOM = new Random();
    /** Hit flash rows {ticks, repeats}: a super flashes white once; a KO runs in slow motion. */
    private static final short[][] FLASH = {{0, 1}}, SLOW = {{2, 6}}, WHITE = {{255, 255, 255}};
    /**
     * Set once per round by roundStep; from then on fighters take no keys and the winner poses.
     */
    private static boolean decided;
    private static boolean practice;

    int slotIndex = -1;
    int objectKey;
    int layer;
    int ownerId = -1;
    /** 8.8 fixed point; world coordinates for pool sprites, screen ones for standalone actors. */
    int posX, posY;
    boolean flipped;
    boolean visible = true;
    /** Current animation; frame and kind follow it. */
    int action = -1;
    int frame;
    int kind;
    int state;
    int priority;
    int order = -1;
    int phase;
    int timer;
    boolean active;
    /** A shot's thrower. */
    Sprite linked;

    private int type;
    private int side = -1;
    private int step;
    private int tick;
    private int curFrame;
    private boolean animDone;
    private int vx, vy, ground;
    private int stun, dash, move;
    private boolean hitDone;
    private int aiWait, aiHold;

    public Sprite() {
    }

    /** A standalone actor (not in the pool) drawn in screen coordinates. */
    Sprite(int type) {
        init(type, 0, 0, 0, false);
    }

    static void initSprites() {
        // 200 health, drawn as two layers of 100. The left gauge fills at 31, the right at 30.
        maxValue = 200;
        maxCount = 32;
        // 99 shown seconds times 12 ticks is 1188 ticks.
        clock = 99 * 12;
        // Every row set shares one array, so writing into one changes them all.
        placeBefore = placeAfter = placeBefore2 = placeAfter2 = placeBefore3 = placeBefore4 = placeAfter4
                = placeBefore5 = placeAfter5 = placeBefore6 = placeBefore7 = placeAfter7 = placeBefore8 = placeBefore9
                = new short[][] {{80, 190, 0, 0, 0, 0, 240, 190, 0, 0, 0}};
        try {
            // A failed lesson load is only printed, and the game goes on without lessons.
            GameCanvas.loadLessons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Sprite create(int type, int action, int x, int y, boolean flip) {
        // Uses a pool slot when the pool exists; otherwise, or when allocSprite gives none, a
        // standalone sprite.
        Sprite s = GameCanvas.sprites == null ? null : GameCanvas.allocSprite(-1, false);
        if (s == null) {
            s = new Sprite();
        }
        s.init(type, action, x, y, flip);
        return s;
    }

    /** The round's winner has struck its win pose. */
    static boolean isReady(Sprite s) {
        // timer > 8 means the pose has been held for more than 8 frames.
        return dirty && s != null && s.state == WIN && s.timer > 8;
    }

    /** A fighter that did not win has settled: lying KO, or standing after a time-out. */
    static boolean isMatched(Sprite s) {
        return dirty && s != null && (s.state == KO || s.state == IDLE && s.onGround()) && s.timer > 8;
    }

    static void refresh(Sprite s) {
        s.play(s.frame, true);
    }

    static void advanceSprite(Sprite s) {
        s.play(s.action, true);
    }

    static void placeActor(Sprite s, int param) {
        s.play(s.action, true);
    }

    /** Before a round's fighters are made: no roles, no items, full health, clock reset. */
    static void clearAll() {
        player1 = player2 = null;
        leftItems.removeAllElements();
        rightItems.removeAllElements();
        // Health is refilled but the power stock (4/5) is not, so stock carries into the next
        // round.
        stats[0] = stats[1] = (short) maxValue;
        stats[8] = (short) clock;
        decided = false;
        dirty = false;
        practice = false;
        GameCanvas.endCombo();
    }

    static void clearSprites() {
        // Frees from the head until the list is empty, and stops if a free gives null.
        while (GameCanvas.activeHead >= 0 && GameCanvas.freeSprite(GameCanvas.activeHead) != null) {
        }
    }

    /** Training: the opponent stands still. */
    static void start() {
        practice = true;
    }

    boolean attach(int slot, int key) {
        clear();
        slotIndex = slot;
        objectKey = key;
        return true;
    }

    boolean detach() {
        if (slotIndex < 0) {
            return false;
        }
        slotIndex = -1;
        return true;
    }

    /** A level object: type and animation from bytes 2 and 3 of its c.bin entry, at its rectangle's corner. */
    void activate() {
        int at = GameCanvas.objectOffsets[objectKey];
        // The rectangle's values are shifted to 8.8 positions.
        init(GameCanvas.stageData[at + 2], GameCanvas.stageData[at + 3], GameCanvas.objectRects[objectKey << 2] << 8,
                GameCanvas.objectRects[(objectKey << 2) + 3] << 8, false);
    }

    void clear() {
        // Everything is reset, so a reused pool sprite keeps nothing from its last use.
        type = step = tick = curFrame = vx = vy = ground = stun = dash = move = aiWait = aiHold = 0;
        layer = kind = state = priority = phase = timer = frame = posX = posY = 0;
        side = ownerId = order = action = -1;
        animDone = hitDone = flipped = active = false;
        visible = true;
        linked = null;
    }

    void update() {
        // Types 0-5 fight only after enter or leave gives them a side, and only while cellCols is
        // 10; otherwise they just animate.
        if (type <= 5 && side >= 0 && GameCanvas.cellCols == 10) {
            fight();
        } else if (type <= 11 && linked != null) {
            fly();
        } else {
            animate();
            // The result word (type 13) sets both playerDone flags after 40 frames.
            if (type == 13 && ++timer == 40) {
                GameCanvas.playerDone[0] = GameCanvas.playerDone[1] = true;
            } else if (type == 12 && kind == 17 && animDone && GameCanvas.cellX < GameCanvas.lessonCount) {
                // The tutorial cursor shows the next lesson's animation once the "done" one ends.
                play(GameCanvas.lessons[GameCanvas.cellX + GameCanvas.avatarLeft * GameCanvas.lessonCount][2], true);
            }
        }
    }

    void paint(Graphics g) {
        SpriteData d = data();
        // Each frame owns 8 entries of frameBoxes, so a frame past the table draws nothing.
        if (!visible || d == null || curFrame << 3 >= d.frameBoxes.length) {
            return;
        }
        // The right fighter of a mirror match is drawn with the second palette.
        SpriteSheet sheet = type <= 5 && side == 1 && GameCanvas.avatarLeft == GameCanvas.avatarRight
                && GameCanvas.mirrorSheet != null ? GameCanvas.mirrorSheet : GameCanvas.sheets[type];
        if (sheet == null) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        // Pool sprites are in world coordinates; type 12 stays on the screen.
        if (slotIndex >= 0 && type != 12) {
            x -= GameCanvas.scrollX;
            y -= GameCanvas.scrollY;
        }
        // The SpriteData's renderer is borrowed for one draw and then put back, so other sprites
        // of this type keep their own sheet.
        SpriteSheet keep = d.renderer;
        d.renderer = sheet;
        d.draw(0, curFrame, x, y, flipped, false);
        d.renderer = keep;
    }

    void setup() {
        play(action, true);
    }

    void setAction(int a, boolean restart) {
        play(a, restart);
    }

    void setAnim(int a, boolean restart) {
        play(a, restart);
        phase = a;
    }

    /** Shows one frame, without animation. */
    void setFrame(int f) {
        // action -1 makes a later play of any animation start it; animDone keeps animate from
        // moving on.
        action = -1;
        curFrame = f;
        animDone = true;
    }

    /** Becomes the left fighter, on the keypad. */
    void enter() {
        player1 = this;
        side = 0;
    }

    /** Becomes the right fighter, driven by the AI. */
    void leave() {
        player2 = this;
        side = 1;
    }

    private void init(int t, int a, int x, int y, boolean flip) {
        clear();
        type = t;
        posX = x;
        // ground is the spawn y, so a sprite always lands back at the height it started.
        posY = ground = y;
        flipped = flip;
        // Fighters and their shots draw mid-scene, the word above the flash, the tutorial cursor
        // on top.
        layer = t <= 5 ? 5 : t <= 11 ? 6 : t == 13 ? 15 : t == 12 ? 20 : 4;
        // A fighter's own type, a shot's thrower type (6 + type, less 6), and -1 for the rest.
        ownerId = t <= 5 ? t : t <= 11 ? t - 6 : -1;
        play(a, true);
    }

    private SpriteData data() {
        SpriteData[] all = GameCanvas.spriteData;
        return all == null || type < 0 || type >= all.length ? null : all[type];
    }

    private void play(int a, boolean restart) {
        // Without restart the running animation goes on; control calls this every frame, so a walk
        // does not start over.
        if (!restart && a == action) {
            return;
        }
        action = frame = kind = a;
        step = 0;
        // With no usable animation: one tick, already done, so the shown frame stays.
        tick = 1;
        animDone = true;
        SpriteData d = data();
        if (d != null && a >= 0 && a < d.animations.length && d.animations[a].length >= 2) {
            // & 0xFF reads frame numbers 128-255 as positive.
            curFrame = d.animations[a][0] & 0xFF;
            tick = d.animations[a][1];
            animDone = false;
        }
    }

    private void animate() {
        SpriteData d = data();
        // The step moves on once tick counts down to 0; a tick of 0 or less in the table lasts one
        // frame.
        if (animDone || d == null || --tick > 0) {
            return;
        }
        byte[] steps = d.animations[action];
        // steps holds frame, ticks pairs; this checks whether another pair follows.
        if (step + 2 < steps.length) {
            step += 2;
        } else if (d.animLoops[action] != 0) {
            step = 0;
        } else {
            animDone = true;
            return;
        }
        curFrame = steps[step] & 0xFF;
        tick = steps[step + 1];
    }

    private boolean onGround() {
        // vy >= 0 so a fighter at ground level that is moving up counts as airborne.
        return posY >= ground && vy >= 0;
    }

    private void setState(int s, int a) {
        // Layer goes back to 5, undoing the super's layer 11.
        layer = 5;
        state = s;
        timer = 0;
        play(a, true);
    }

    // ---- the fight ----

    private void fight() {
        if (side == 0) {
            // Only the left fighter calls this, so it runs once per frame.
            roundStep();
        }
        // A hit flash or the KO slow motion lets the fighters move only on its steps.
        if (!GameCanvas.isFlashStep()) {
            // roundStep comes first, so the clock and the decision go on even in frames where the
            // fighters are held.
            return;
        }
        Sprite foe = side == 0 ? player2 : player1;
        if (side == 1 && foe != null) {
            think(foe);
        }
        // Zero health forces DOWN even when the hit itself did not knock down.
        if (stats[side] <= 0 && state != DOWN && state != KO) {
            setState(DOWN, A_DOWN);
        }
        timer++;
        switch (state) {
            case IDLE:
                if (decided) {
                    vx = 0;
                    // The left poses on 0 or 3 and the right on 1; on a draw (2) both stay idle.
                    if (onGround() && (side == 0 ? GameCanvas.bonusCounter == 0 || GameCanvas.bonusCounter == 3
                            : GameCanvas.bonusCounter == 1)) {
                        setState(WIN, A_WIN);
                    } else if (action != A_IDLE) {
                        play(A_IDLE, false);
                    }
                } else {
                    control(foe);
                }
                break;
            case ATTACK:
                if (animDone) {
                    setState(IDLE, A_IDLE);
                }
                break;
            case HURT:
            case GUARD:
                // stun counts frames; a fighter still in the air waits until it lands.
                if (--stun <= 0 && onGround()) {
                    if (state == HURT) {
                        GameCanvas.endCombo();
                    }
                    setState(IDLE, A_IDLE);
                }
                break;
            case DOWN:
                // Down for at least 24 frames: zero health turns into KO, otherwise it rises and
                // goes idle once the rise ends.
                if (onGround() && timer > 24) {
                    if (stats[side] <= 0) {
                        setState(KO, A_KO);
                    } else if (action == A_DOWN) {
                        play(A_RISE, true);
                    } else if (animDone) {
                        GameCanvas.endCombo();
                        setState(IDLE, A_IDLE);
                    }
                }
                break;
            case JUMP:
                if (onGround()) {
                    setState(IDLE, A_IDLE);
                }
                break;
            default:
                break;
        }
        moveBody(foe);
        animate();
        // hitDone allows one hit per attack; moves with 0 damage (the skill) never hit in melee,
        // only their shot does.
        if (state == ATTACK && !hitDone && foe != null && MOVES[move][1] > 0 && touches(foe, this)) {
            hitDone = true;
            hit(foe, MOVES[move][1], MOVES[move][2] != 0);
        }
    }

    /** Once a frame, before the left fighter moves: clock, round decision, camera. */
    private static void roundStep() {
        stats[8] = (short) GameCanvas.roundClock;
        // A negative bonusCounter means the round is still open.
        if (GameCanvas.bonusCounter >= 0) {
            // The clock ran out (updateTimer), or a KO was taken last frame.
            if (!decided) {
                decided = dirty = true;
            }
        } else if (stats[0] <= 0 || stats[1] <= 0) {
            // A double KO is a draw, and neither side gets a round win.
            if (stats[0] <= 0 && stats[1] <= 0) {
                GameCanvas.bonusCounter = 2;
                GameCanvas.roundDrawn = true;
            } else if (stats[1] <= 0) {
                GameCanvas.bonusCounter = 0;
                stats[15]++;
            } else {
                GameCanvas.bonusCounter = 1;
                stats[16]++;
            }
            GameCanvas.fightFrozen = true;
            decided = dirty = true;
        } else if (GameCanvas.fightFrozen && !GameCanvas.flashRunning) {
            // A hit flash is over: the keys and the clock run again.
            GameCanvas.fightFrozen = false;
        }
        if (player2 != null) {
            // For a level narrower than 320, most is negative and Math.max pins the scroll to 0.
            int most = GameCanvas.levelWidth - 320;
            // + binds before >>: >> 9 turns the 8.8 sum into the pixel midpoint, and -160 centres
            // it. Fighters at 100 and 300 px scroll to 40.
            int x = (player1.posX + player2.posX >> 9) - 160;
            GameCanvas.scrollX = x < 0 ? 0 : x > most ? Math.max(most, 0) : x;
        }
    }

    /** Keys of an idle fighter on the ground: walk, dash, jump, guard, attacks and skills. */
    private void control(Sprite foe) {
        priority = posX >> 8;
        if (foe != null) {
            // Always faces the foe.
            flipped = foe.posX < posX;
        }
        // back is the key pointing away from the foe.
        int back = flipped ? K_RIGHT : K_LEFT;
        // Tried from the super down to the punch, so when several keys are pressed the costliest
        // affordable move wins.
        for (int m = MOVES.length; --m >= 0; ) {
            if (GameCanvas.isPressed(this, MOVE_KEYS[m]) && stats[4 + side] >= MOVES[m][3]) {
                if (MOVES[m][3] > 0) {
                    stats[4 + side] -= MOVES[m][3];
                    stock();
                }
                move = m;
                hitDone = false;
                vx = dash = 0;
                setState(ATTACK, MOVES[m][0]);
                if (m == 3) {
                    // Spawned 30 px ahead of and 40 px above the thrower.
                    Sprite shot = create(6 + type, A_SHOT, posX + (flipped ? -30 << 8 : 30 << 8), posY - (40 << 8), flipped);
                    shot.linked = this;
                    shot.side = side;
                } else if (m == 4) {
                    // Draws the super above the other fighter until setState puts the layer back
                    // to 5.
                    layer = 11;
                    GameCanvas.flashSteps = FLASH;
                    GameCanvas.flashColors = WHITE;
                    GameCanvas.startFlash();
                }
                return;
            }
        }
        if (GameCanvas.isPressed(this, K_UP)) {
            // The sideways speed is fixed at take-off, since control is not called during JUMP.
            vy = -7 << 8;
            vx = GameCanvas.isHeld(this, K_LEFT) ? -2 << 8 : GameCanvas.isHeld(this, K_RIGHT) ? 2 << 8 : 0;
            setState(JUMP, A_JUMP);
            return;
        }
        // A double tap starts an 8-frame dash at 5 px per frame.
        if (GameCanvas.isDoubleTapped(this, K_LEFT | K_RIGHT)) {
            dash = 8;
            vx = GameCanvas.isDoubleTapped(this, K_LEFT) ? -5 << 8 : 5 << 8;
        }
        if (dash > 0) {
            dash--;
            play(A_DASH, false);
            return;
        } else if (GameCanvas.isHeld(this, back) && foe != null && foe.state == ATTACK) {
            vx = 0;
            play(A_GUARD, false);
            return;
        } else {
            vx = GameCanvas.isHeld(this, K_LEFT) ? -2 << 8 : GameCanvas.isHeld(this, K_RIGHT) ? 2 << 8 : 0;
        }
        // vx < 0 == flipped: moving the way it faces is a walk, the other way a back step.
        play(vx == 0 ? A_IDLE : vx < 0 == flipped ? A_WALK : A_BACK, false);
    }

    /** The right fighter's keys for this frame, decided every few frames. */
    private void think(Sprite foe) {
        // Keys are cleared every frame; between decisions the last hold is given again.
        GameCanvas.clearAiKeys();
        if (practice) {
            return;
        }
        if (--aiWait > 0) {
            GameCanvas.addAiHold(aiHold);
            return;
        }
        // Decisions come every 6, 4 or 2 frames for AI levels 0, 1 and 2.
        aiWait = 6 - 2 * aiLevel;
        int dist = Math.abs(foe.posX - posX) >> 8;
        int toward = foe.posX < posX ? 4 : 8;
        // 4 and 8 are the left and right bits of K_LEFT and K_RIGHT, so 12 minus one gives the
        // other.
        int away = 12 - toward;
        aiHold = 0;
        // Backs off from a close attack with chance aiLevel in 3, so never at level 0.
        if (foe.state == ATTACK && dist < 90 && RANDOM.nextInt(3) < aiLevel) {
            aiHold = away;
        } else if (dist > 60) {
            aiHold = toward;
            if (aiLevel == 2 && dist > 140 && RANDOM.nextInt(4) == 0) {
                GameCanvas.addAiDoubleTap(toward);
            }
            if (aiLevel > 0 && stats[5] > 0 && dist > 100 && RANDOM.nextInt(12 - 4 * aiLevel) == 0) {
                GameCanvas.addAiPress(MOVE_KEYS[3]);
            }
        } else if (RANDOM.nextInt(new int[] {10, 5, 3}[aiLevel]) == 0) {
            // An aggressive AI with 2 stock lands a super; otherwise it picks punch, kick or heavy
            // (0-2).
            GameCanvas.addAiPress(MOVE_KEYS[stats[5] >= 2 && aiLevel == 2 ? 4 : RANDOM.nextInt(3)]);
        } else if (aiLevel > 0 && RANDOM.nextInt(6) == 0) {
            GameCanvas.addAiPress(K_UP);
        }
        GameCanvas.addAiHold(aiHold);
    }

    /** Gravity, walking, bounds and keeping the two fighters apart. */
    private void moveBody(Sprite foe) {
        posX += vx;
        // Applies gravity while airborne or taking off; landing snaps back to ground.
        if (!onGround() || vy < 0) {
            posY += vy;
            vy += GRAVITY;
            if (posY >= ground) {
                posY = ground;
                vy = 0;
            }
        } else if (state != IDLE && state != JUMP) {
            // On the ground outside IDLE and JUMP, a push shrinks by a quarter per frame, 768,
            // 576, 432, and reaches 0 through truncation.
            vx = vx * 3 / 4;
        }
        if (foe != null) {
            int dx = posX - foe.posX;
            if (Math.abs(dx) < 36 << 8 && onGround() && foe.onGround()) {
                // Fighters on the ground stay at least 36 px apart; on equal x the left fighter
                // goes left.
                posX = foe.posX + (dx < 0 || dx == 0 && side == 0 ? -36 << 8 : 36 << 8);
            }
            // At most 290 px apart, so both fit the 320-px view.
            if (Math.abs(dx) > 290 << 8) {
                posX = foe.posX + (dx < 0 ? -290 << 8 : 290 << 8);
            }
        }
        // - binds before <<: a 20 px margin on each side, with narrow levels treated as 320 wide.
        int right = Math.max(GameCanvas.levelWidth, 320) - 20 << 8;
        posX = posX < 20 << 8 ? 20 << 8 : posX > right ? right : posX;
    }

    /** A skill shot: flies straight on and knocks down the first foe it touches, then sparks out. */
    private void fly() {
        // Shots hold still during a flash as well.
        if (!GameCanvas.isFlashStep()) {
            return;
        }
        animate();
        Sprite foe = side == 0 ? player2 : player1;
        if (action == A_SPARK) {
            if (animDone) {
                GameCanvas.freeSprite(slotIndex);
            }
        } else if (foe != null && touches(foe, this)) {
            // The hit is credited to the thrower, so its side gains the power.
            linked.hit(foe, SHOT_DAMAGE, true);
            play(A_SPARK, true);
        } else if (posX < 0 || posX >> 8 > GameCanvas.levelWidth) {
            GameCanvas.freeSprite(slotIndex);
        } else {
            posX += flipped ? -5 << 8 : 5 << 8;
        }
    }

    /** This fighter lands a hit on foe: guarded, hurt or knocked down; health, combo, power. */
    private void hit(Sprite foe, int damage, boolean knock) {
        // No hits on a fallen fighter, or once the round is decided.
        if (foe.state == DOWN || foe.state == KO || GameCanvas.bonusCounter >= 0) {
            return;
        }
        int v = foe.side;
        // Guarding needs the foe on the ground, idle or already guarding, and holding away.
        boolean guard = foe.onGround() && (foe.state == IDLE || foe.state == GUARD)
                && GameCanvas.isHeld(foe, foe.flipped ? K_RIGHT : K_LEFT);
        int push = foe.posX < posX ? -3 << 8 : 3 << 8;
        if (guard) {
            // Guarded damage is a quarter, rounded down: 13 becomes 3 and 36 becomes 9.
            damage >>= 2;
            foe.stun = 8;
            foe.setState(GUARD, A_GUARD);
        } else {
            GameCanvas.countHit(foe);
            foe.stun = 18;
            foe.setState(HURT, A_HURT);
        }
        stats[v] -= damage;
        foe.vx = push;
        // A lethal hit always knocks down, even through a guard; a knockdown move does so only
        // when not guarded.
        if (stats[v] <= 0 || knock && !guard) {
            foe.setState(DOWN, A_DOWN);
            foe.vy = -4 << 8;
            if (stats[v] <= 0) {
                GameCanvas.flashSteps = SLOW;
                GameCanvas.flashColors = WHITE;
                GameCanvas.startFlash();
            }
        }
        // A 9-damage kick gives the attacker 5 and the defender 2.
        power(side, damage / 2 + 1);
        power(v, damage / 4);
    }

    private static void power(int s, int gain) {
        // Each full gauge becomes one stock up to MAX_STOCK, and after that the gauge is capped. A
        // left gauge of 28 plus 5 gives one stock and a gauge of 2.
        int full = maxCount - 1 - s;
        int g = stats[6 + s] + gain;
        for (; g >= full && stats[4 + s] < MAX_STOCK; g -= full) {
            stats[4 + s]++;
            stock();
        }
        stats[6 + s] = (short) (g > full ? full : g);
    }

    /** Stock changed: the HUD blinks it, and the next round starts with it. */
    private static void stock() {
        GameCanvas.stockBlink[0] = GameCanvas.stockBlink[1] = true;
        GameCanvas.leftStock = stats[4];
        GameCanvas.rightStock = stats[5];
    }

    /** Whether a's attack box overlaps b's body box. */
    private static boolean touches(Sprite b, Sprite a) {
        // a is the attacker and b the one hit, the reverse of the parameter order.
        short[] hit = box(a, 0);
        short[] body = box(b, 4);
        return hit != null && body != null && LevelData.intersects(hit, body);
    }

    /**
     * World corners of box 0 (attack) or 4 (body) of s's frame, or null when the frame has none.
     * frameBoxes holds each box as corners x1, y1, x2, y2 from the sprite's anchor, facing right.
     */
    private static short[] box(Sprite s, int at) {
        SpriteData d = s.data();
        if (d == null || s.curFrame << 3 >= d.frameBoxes.length) {
            return null;
        }
        short[] f = d.frameBoxes;
        // Each frame has 8 shorts: the attack box at 0-3 and the body box at 4-7.
        int i = (s.curFrame << 3) + at;
        // An empty or inverted box means the frame has none.
        if (f[i] >= f[i + 2] || f[i + 1] >= f[i + 3]) {
            return null;
        }
        int x = s.posX >> 8;
        int y = s.posY >> 8;
        // Flipping mirrors the box around x and swaps the ends, so x1 stays below x2.
        return new short[] {(short) (s.flipped ? x - f[i + 2] : x + f[i]), (short) (y + f[i + 1]),
            (short) (s.flipped ? x - f[i] : x + f[i + 2]), (short) (y + f[i + 3])};
    }
}
