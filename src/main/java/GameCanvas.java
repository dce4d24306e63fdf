/*
 * Runs the whole game on one full-screen canvas. run paces repaints at about one frame per 100 ms,
 * and paint dispatches on screenState to the logo, loading, menu, play, result, dialog, skill and
 * final-choice screens. setScreen switches screens, resets tick and does each screen's entry work.
 * The loading screens spread resource loading over successive ticks so a progress bar can be drawn
 * between steps. Key callbacks only set bits in keyMask; paint samples them once per frame into
 * heldKeys and pressedKeys, and the *Pressed helpers test and consume them. Level tiles, object
 * records, the sprite pool, the camera and save data are static state shared by all these methods.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Set from loadRecords during startup loading. It is true only when record 1 was read and
     * unpacked into the save fields.
     */
    public static boolean recordsLoaded = false;
    /**
     * Row index into Sprite.healthTable for maximum health values. It is restored from byte 12 of
     * the save record and written back there.
     */
    public static byte difficulty = 0;
    /**
     * Save record image. Bytes 0 to 11 are stage unlock flags, byte 12 is the difficulty, and
     * bytes 13 to 60 hold twelve little-endian best scores of four bytes each. saveRecords
     * replaces it with a new array and sets it to null when done.
     */
    private static byte[] saveBuffer = new byte[71];
    /**
     * One flag per stage index; 1 lets stage select start that stage. Stage 0 starts unlocked, and
     * each clear unlocks the following index in setScreen.
     */
    private static byte[] unlockedStages = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Wall-clock start of the current timed span. Timers show usedMillis plus now minus this
     * value, so moving it to now on resume excludes paused time.
     */
    private static long stageStartTime;
    public static byte playMode = 1;
    /**
     * Best gold per stage index, updated for the stage just cleared. Only the first 12 entries are
     * saved and loaded.
     */
    private static int[] bestScores = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
    public static int gold;
    /**
     * Key bits sampled from keyMask at the start of the current frame.
     */
    public static int heldKeys = 0;
    /**
     * Bits set this frame that were not set in the previous frame. The *Pressed helpers test these
     * and clear them on a hit.
     */
    public static int pressedKeys = 0;
    /**
     * Current screen, dispatched by paint: 0 menu image with hud, 1 stage loading, 2 play, 4 stage
     * result, 5 failure, 6 startup loading, 7 five text pages, 8 a static text page, 9 stage
     * select, 10 best scores, 11 story dialog, 13 skills, 51 logo, 99 error, 100 final choice. run
     * stops when it becomes 3.
     */
    public static byte screenState = -1;
    /**
     * Frames since the last setScreen, incremented at the top of paint, so the first frame of a
     * screen sees 1. Loading steps, input delays and scrolling key off it.
     */
    public static int tick;
    /**
     * Play switches to the failure screen as soon as this is below 0. startGame and entering stage
     * select set it to 2.
     */
    public static int lives;
    /**
     * Points spent by learnSkill. startGame sets it to 1 and each stage clear adds 1.
     */
    public static byte skillPoints = 1;
    /**
     * When true, a finished dialog advances the stage, and stages 1, 3 and 4 accept confirm to
     * exit. Each stage load clears it.
     */
    public static boolean confirmed = false;
    /**
     * Valid only while paint runs; paint sets both at the start and nulls them at the end, so
     * drawing helpers must be called from inside paint.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static GameCanvas instance;
    private static Image skillSheet;
    private static Image skillIcons;
    private static Image scrollImage;
    /**
     * Tile sheets for drawTile. Placements below objectStart use the front layer and the rest use
     * the back layer. Both are loaded per stage and dropped by releaseStage.
     */
    private static Image frontLayer;
    private static Image backLayer;
    /**
     * Set by hideNotify during play. It stops updateCamera, and it lets the text pages and the
     * skill screen return to play instead of the menu. A new stage load clears it at tick 17.
     */
    public static boolean sceneReady = false;
    public static boolean musicOn = true;
    /**
     * Pool of 30 sprites reused for everything spawned; a sprite with dead set is free for reuse.
     */
    public static Sprite[] sprites;
    /**
     * Holds the same 30 sprites as the pool. updateSprites copies them in each frame, then
     * drawSprites sorts them by sortY so lower values are drawn first.
     */
    public static Sprite[] drawOrder;
    /**
     * Index 0 to 11 of the current stage, or 12 after the last one is cleared, which nextScreen
     * sends to screen 100. It is -1 before any stage.
     */
    public static byte stage = -1;
    /**
     * Amount added to stage on the confirmed exits of stages 1, 3 and 4. A value above 1 skips
     * stages.
     */
    public static int nextStageStep = 1;
    /**
     * Set per stage by setupLevel. levelWidth also yields levelEnd.
     */
    public static int levelWidth;
    public static int viewWidth = 208;
    public static int levelHeight = 144;
    public static int cameraX;
    public static int cameraY;
    /**
     * Sprite the camera follows. When it is null, updateCamera aims at 0, and the last stage
     * loading step clears it.
     */
    public static Sprite focusSprite;
    /**
     * Largest camera x, levelWidth minus the 176-pixel screen; a width of 1512 gives 1336.
     */
    public static int levelEnd;
    /**
     * Lowest camera x allowed. It is raised to 58 below the camera and never lowered within a
     * stage, so the view cannot scroll far back. The enemy checks measure from it too.
     */
    public static int minCameraX;
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Shared sprite sheets by slot, filled during startup loading. Slot 3 is rebuilt or reloaded
     * during some stage loads.
     */
    public static Image[] images = new Image[25];
    private static Image hudImage;
    private static Image hallImage;
    private static Image iconFrame;
    private static Image menuImage;
    /**
     * Per tile index: source x, source y, width and height inside the stage's layer image.
     */
    private static short[][] tileRects;
    public static Random random = new Random();
    /**
     * Message of the Error that paint caught, shown on screen 99.
     */
    private static String errorMessage;
    private static int screenWidth = 176;
    private static int screenHeight = 208;
    /**
     * Frames in a row that key 9 (bit 0x1000) has been held with the cheat on. Above 6, the stage
     * is skipped.
     */
    private static int cheatProgress = 0;
    /**
     * Key bits to press in order. By the keyPressed mapping these are keys 1, 0, 2 and 9.
     */
    public static final int[] cheatMasks = { 16, 256, 4, 4096 };
    public static boolean cheatEnabled = false;
    /**
     * Position in cheatMasks reached so far; it wraps to 0 when the cheat turns on.
     */
    public static int cheatIndex;
    private static boolean levelLoaded = false;
    private static Image backgroundImage;
    /**
     * Pixels left of the camera within which layer tiles are still drawn, so wide tiles anchored
     * off-screen still show their visible part.
     */
    private static byte cullMargin = 0;
    /**
     * Number of object records. It is first read from the level file, then read again from the
     * first two bytes of levelData by initObjects.
     */
    private static int objectCount;
    /**
     * For each object record, the pool index of its live sprite, or -1 when the object is not
     * spawned.
     */
    private static int[] objectSlots;
    /**
     * Tile placements as tile code, x and y. Entries below objectStart use the front layer; the
     * next objectTotal entries use the back layer.
     */
    private static short[][] objectPositions;
    /**
     * Byte offset of each object record in levelData. Each record starts with its own length,
     * which chains the offsets.
     */
    private static int[] objectOffsets;
    /**
     * Object records of the level. Sprites read their state from their record when spawned and
     * write it back when released.
     */
    private static byte[] levelData;
    /**
     * Sprite of type 23 created on first entry to the menu. updateHud ticks and paints it, and
     * hideNotify switches it into its screen mode.
     */
    private static Sprite hud;
    /**
     * Lines of the last string split by drawText, at most 50. They are reused until a different
     * string is passed.
     */
    private static String[] textLines = new String[50];
    private static String lastText = "";
    private static Image logoImage;
    private static int textLineCount = 0;
    /**
     * Cursor of the text pages, stage select and best scores. setScreen resets it to 0.
     */
    private static byte menuCursor;
    /**
     * Key bits currently down. The key callbacks set and clear it, setKeys samples it once per
     * frame, and clearInput zeroes it.
     */
    private static int keyMask = 0;
    /**
     * Dialog sets indexed by dialogSet minus 1. Inside each string, '&' splits it into display
     * lines for drawText.
     */
    private static final String[][] dialogues = { { "\u8bf8\u845b\u4eae:\u4eca\u66f9\u64cd\u5927\u654c\u6765&\u72af,\u6211\u7b49\u9700\u8981\u540c\u5fc3\u534f\u529b", "\u8bf8\u845b\u4eae:\u5173\u7fbd!\u6211\u5c01\u4f60\u4e3a&\u5148\u950b\u5927\u5c06\u519b", "\u5173\u7fbd:\u9886\u547d\uff01" }, { "\u5173\u7fbd:\u4f60\u7b49\u8fd8\u4e0d\u6295\u964d,&\u5426\u5219\u4e0d\u8981\u602a\u6211\u5200\u4e0d\u8ba4\u4eba", "\u674e\u4e50\uff1a\u6211\u5230\u8981\u770b\u770b\u4f60\u6709&\u6ca1\u6709\u8fd9\u4e2a\u672c\u4e8b\u3002" }, { "\u5173\u7fbd:\u674e\u5178\uff0c\u4f60\u4e2a\u5c0f\u6bdb&\u5b69,\u5feb\u70b9\u56de\u53bb\u53eb\u66f9\u64cd\u6765", "\u5173\u7fbd\uff1a\u4e0e\u6211\u4e00\u6218\u5427\u3002", "\u674e\u5178\uff1a\u90a3\u5c31\u770b\u5173\u5c06\u519b\u6709&\u6ca1\u6709\u8fd9\u4e2a\u80fd\u8010\u4e86\u3002" }, { "\u606d\u559c\u8fc7\u5173", "\u63095\u952e\u7ee7\u7eed" }, { "\u8bf8\u845b\u4eae:\u4eca\u5f20\u8fbd\u9886\u5175&\u5df2\u5230\u5408\u6ddd,\u5317\u65b9\u58eb", "\u8bf8\u845b\u4eae:\u5175\u5411\u6765\u4e0d\u4e60&\u6c34\u6218,\u8c01\u613f\u53bb\u70e7\u8239\u3002", "\u5173\u7fbd:\u672b\u5c06\u613f\u53bb\u70e7\u8239", "\u8bf8\u845b\u4eae:\u5c3d\u91cf\u8e72\u4e0b\u4ee5&\u514d\u88ab\u654c\u519b\u53d1\u73b0", "\u8bf8\u845b\u4eae:\u70b9\u71c3\u4e09\u5806\u706b&\u5373\u53ef\u3002" }, { "\u8bf7\u5c3d\u91cf\u8e72\u4e0b\u4ee5\u514d&\u60ca\u52a8\u654c\u4eba", "\u70b9\u71c33\u5806\u706b&\u5373\u53ef\u8fc7\u5173" }, { "\u5173\u7fbd:\u5f20\u5c06\u519b\uff0c\u5982\u4eca\u4f60&\u6218\u8239\u5df2\u6bc1\u4e0d\u5982\u65e9\u65e9\u5f52\u964d\u3002", "\u5f20\u8fbd:\u4f11\u60f3\uff0c\u62ff\u547d\u6765\u3002" }, { "\u8bf8\u845b\u4eae:\u5982\u4eca\u53f8\u9a6c\u61ff&\u5927\u519b\u5357\u4e0b\uff0c\u82e5\u65ad\u5176\u7cae", "\u8bf8\u845b\u4eae\uff1a\u8349\u8700\u519b\u5fc5\u80dc", "\u5173\u7fbd\uff1a\u672b\u5c06\u4e0d\u624d,&\u613f\u9886\u5175\u65ad\u5176\u7cae\u8349\u3002", "\u8bf8\u845b\u4eae:\u597d\uff0c\u6211\u5c01\u4f60&\u4e3a\u524d\u950b\u5927\u5c06\u519b" }, { "\u8bf8\u845b\u4eae:\u5982\u4eca\u6211\u7b49\u5175\u4e34&\u957f\u5b89\u5173\u5c06\u519b\u5f53\u5c45\u9996\u529f", "\u8bf8\u845b\u4eae:\u53ea\u662f\u8fd9\u957f\u5b89&\u4e0d\u7834\uff0c\u591c\u957f\u68a6\u591a\u5440!", "\u5173\u7fbd:\u4e1e\u76f8\u83ab\u6101\uff0c\u5f85&\u6211\u628a\u66f9\u64cd\u64d2\u6765\u3002", "\u8bf8\u845b\u4eae:\u5173\u5c06\u519b\u4e00\u8def&\u5c0f\u5fc3\u3002" }, { "\u66f9\u64cd:\u5173\u5c06\u519b\u679c\u7136\u52c7\u731b&\u8fc7\u4eba\u5c45\u7136\u80fd\u6253\u5230\u8fd9\u91cc\u6765", "\u4e0d\u8fc7\u660e\u5e74\u4eca\u65e5\u5c31\u662f\u5173\u5c06&\u519b\u7684\u5fcc\u65e5\u3002\u5415\u5e03\u4e0a", "\u5173\u7fbd\uff1a\u4f11\u5f97\u591a\u8a00\uff0c\u770b\u5200\u3002" }, { "\u53f8\u9a6c\u61ff:\u4e0d\u60f3\u5173\u5c06\u519b\u4e5f&\u6709\u4e2d\u8ba1\u4e4b\u65e5\uff0c\u5982\u4eca\u4f60\u662f", "\u53f8\u9a6c\u61ff\uff1a\u7fc1\u4e2d\u4e4b\u9cd6\u8fd8\u4e0d&\u675f\u624b\u5c31\u964d\u3002", "\u5173\u7fbd\uff1a\u4f11\u60f3\uff0c\u5982\u4eca\u4f60\u7cae&\u8349\u5df2\u65ad\u770b\u4f60\u80fd\u6491\u8fc7\u51e0\u65f6", "\u5173\u7fbd\uff1a\u7b49\u8bf8\u845b\u5148\u751f\u6765\u6536&\u62fe\u4f60\u5427" } };
    private static int lastCameraX = 0;
    /**
     * Number of 176-pixel screens the camera has been let past. The exits of stages 0 and 7 test
     * for specific values.
     */
    public static byte segment = 0;
    /**
     * Step of the final-choice screen: 0 to 2 are offers, 3 is the refusal result and 4 is the
     * scrolling text.
     */
    public static byte choiceIndex = 0;
    /**
     * With dialogSet non-zero, play shows the dialog box instead of the scene.
     */
    public static boolean dialogActive = false;
    /**
     * While shaking, paint picks a new random offset into shakeX and shakeY each frame.
     */
    public static boolean shaking = false;
    public static int shakeX = 0;
    public static int shakeY = 0;
    /**
     * Frames since the skill preview panel was toggled; it drives the slide animation.
     */
    public static int slideTimer = 0;
    public static boolean panelOpen = false;
    public static String stageLabel = "";
    /**
     * Instance flags. They hide the skill hint after any key, mark a stopped timer, and mark that
     * the boss timer has been started once.
     */
    public boolean hintDismissed = false;
    public boolean timerPaused = false;
    public boolean bossTimerStarted = false;
    /**
     * Milliseconds already counted on the stage 7 or boss timer before the current span; each
     * stage load resets it.
     */
    public static long usedMillis = 0L;
    /**
     * 1-based index into dialogues; 0 means no dialog.
     */
    public static byte dialogSet = 0;
    public static int dialogLine = 0;
    /**
     * Raw PNG bytes of /l.png. findPalette overwrites their PLTE data in place before rebuilding
     * images[3] from them.
     */
    private static byte[] resourceBytes;
    private static byte[][] palettes = new byte[1][];
    private static String[] paletteNames = { "/l.bin" };
    private static int paletteLength;
    private static int paletteCount;
    private static int paletteOffset;
    /**
     * Hero position, action and facing flag saved when entering the skill screen, restored on
     * return to play.
     */
    public int savedX = 0;
    public int savedY = 0;
    public int savedAction = 0;
    public boolean savedFacing = false;
    public static final String[] skillNames = { "\u5347\u9f99\u65a9", " \u7fd4\u9f99\u65a9", "\u864e\u5578", "\u6012\u864e\u5578", "\u9f99\u543c", "\u5a01\u9f99\u543c", "\u6012\u9f99\u543c", "\u98de\u9f99\u65a9" };
    /**
     * Set to the stage index at each stage load. learnSkill needs it to be at least skillTiers of
     * the skill.
     */
    public static byte skillTier = 1;
    /**
     * Per skill, in order: points needed, minimum skillTier, 1 once it may be learned, 1 once
     * learned. Skill 0 starts available and learned, skill 1 only available.
     */
    public static final byte[] skillCosts = { 0, 2, 1, 2, 1, 2, 3, 4 };
    public static final byte[] skillTiers = { 0, 2, 3, 5, 4, 6, 9, 10 };
    public static byte[] skillAvailable = { 1, 1, 0, 0, 0, 0, 0, 0 };
    public static byte[] skillLearned = { 1, 0, 0, 0, 0, 0, 0, 0 };
    private static byte skillCursor;
    /**
     * Skill indices in the order learned, -1 for an empty slot. drawHud names the skill in slot
     * Sprite.selectedSlot.
     */
    public static byte[] equippedSkills = { 0, -1, -1, -1, -1, -1, -1, -1 };
    public static int soundCount;
    public static Sound bgMusic;
    public static SoundBank audio;
    /**
     * Counts of tile rectangles read from the level file; together they size tileRects.
     */
    private static byte staticTileCount = 0;
    private static byte dynamicTileCount = 0;
    /**
     * Split of objectPositions into front-layer placements (below objectStart) and objectTotal
     * back-layer placements after them.
     */
    private static short objectStart = 0;
    private static short objectTotal = 0;
    /**
     * While set on stage 9, updateCamera slides the camera left instead of following the focus
     * sprite.
     */
    public static boolean bossIntro = false;

    /**
     * Registers this as the single instance and opens on screen 51, whose entry step loads the
     * logo.
     */
    public GameCanvas() {
        screenWidth = 176;
        screenHeight = 208;
        GameCanvas.instance = this;
        this.setScreen((byte)51);
    }
    /**
     * Game loop. It paints synchronously, then busy-waits until 100 ms have passed since the frame
     * began, so it runs at most about 10 frames per second. A slow frame is not made up.
     */
    public final void run() {
        while (GameCanvas.screenState != 3) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            do {} while (currentTimeMillis + 100L > System.currentTimeMillis());
        }
        // Reaching screen 3 ends the loop; the music is stopped before the MIDlet is destroyed.
        stopSound();
        GameMIDlet.instance.destroyApp(true);
    }
    /**
     * Per-frame entry point. It advances tick, samples keys, then runs the current screen's logic
     * and drawing together. An Exception is printed and the frame dropped; an Error, such as
     * running out of memory, moves to screen 99 with its message.
     */
    public final void paint(final Graphics g) {
        try {
            ++GameCanvas.tick;
            // Sampling here makes pressedKeys hold the keys newly down since the previous frame,
            // and every screen sees the same input for the whole frame.
            setKeys(GameCanvas.keyMask);
            GameCanvas.graphics = g;
            GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
            switch (GameCanvas.screenState) {
                case 0: {
                    // Entering the key sequence in cheatMasks on the menu enables the cheat
                    if ((GameCanvas.pressedKeys & GameCanvas.cheatMasks[GameCanvas.cheatIndex]) != 0x0) {
                        if (++GameCanvas.cheatIndex >= 4) {
                            GameCanvas.cheatIndex = 0;
                            GameCanvas.cheatEnabled = true;
                            System.out.println("cheat");
                        }
                    }
                    else if (GameCanvas.pressedKeys != 0) {
                        // Any other new key restarts the sequence from its first key.
                        GameCanvas.cheatIndex = 0;
                    }
                    clearScreen(g);
                    g.drawImage(GameCanvas.menuImage, 0, 0, 0);
                    updateHud();
                    break;
                }
                case 1: {
                    // One stage loading step runs per frame before the bar is drawn.
                    this.loadAssetsStep();
                    clearScreen(g);
                    g.setColor(255);
                    g.setFont(GameCanvas.smallFont);
                    g.drawString("\u52a0\u8f7d\u4e2d...", 38, 178, 0);
                    g.setColor(16777215);
                    g.drawRect(38, 197, 100, 3);
                    // The bar grows 6 pixels per tick while loadAssetsStep runs; it is forced to
                    // full width at tick 17, and tick 16 shows 96 of 100.
                    g.fillRect(38, 197, (GameCanvas.tick == 17) ? 100 : (GameCanvas.tick * 6), 3);
                    if (GameCanvas.tick == 17) {
                        GameCanvas.sceneReady = false;
                        // After the last step the stage starts. The timer start is taken here, so
                        // loading time is not counted.
                        this.setScreen((byte)2);
                        GameCanvas.stageStartTime = System.currentTimeMillis();
                    }
                    break;
                }
                case 2: {
                    if (GameCanvas.cheatEnabled) {
                        // Holding key 9 for 7 frames in a row skips the stage the same way a clear
                        // does.
                        GameCanvas.cheatProgress = ((GameCanvas.heldKeys & 0x1000) != 0x0) ? (GameCanvas.cheatProgress + 1) : 0;
                        if (GameCanvas.cheatProgress > 6) {
                            ++GameCanvas.stage;
                            this.setScreen((byte)4);
                            break;
                        }
                        if ((GameCanvas.pressedKeys & 0x400) != 0x0) {
                            Sprite.hero.health = Sprite.healthTable[GameCanvas.difficulty][0];
                        }
                        // With the cheat on, the hero is refilled every frame to the full health
                        // of the current difficulty.
                        if (Sprite.hero != null) {
                            Sprite.hero.health = Sprite.healthTable[GameCanvas.difficulty][0];
                        }
                    }
                    // A dialog box replaces the scene. Sprites are neither updated nor drawn until
                    // its last line is confirmed.
                    if (GameCanvas.dialogActive && GameCanvas.dialogSet != 0) {
                        g.setClip(5, 70, 166, 55);
                        g.setColor(0);
                        g.drawRect(5, 70, 166, 55);
                        g.setColor(169, 148, 49);
                        g.fillRect(5, 70, 166, 55);
                        if (GameCanvas.dialogLine < GameCanvas.dialogues[GameCanvas.dialogSet - 1].length) {
                            // Even-numbered lines are drawn in blue (0, 128, 255), odd ones in
                            // white; drawText centres them because align is 2.
                            if (GameCanvas.dialogLine % 2 == 0) {
                                drawText(GameCanvas.dialogues[GameCanvas.dialogSet - 1][GameCanvas.dialogLine], 35, 70, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, true);
                            }
                            else {
                                drawText(GameCanvas.dialogues[GameCanvas.dialogSet - 1][GameCanvas.dialogLine], 35, 70, GameCanvas.graphics, 2, 255, 255, 255, 10, 100, false, true);
                            }
                            // Each confirm press moves to the next line.
                            if (confirmPressed()) {
                                ++GameCanvas.dialogLine;
                            }
                            break;
                        }
                        // After the last line, the stage advances if confirmed is set. Otherwise
                        // stage 9 sets bossIntro, so updateCamera slides the camera back to the left.
                        GameCanvas.dialogSet = 0;
                        GameCanvas.dialogLine = 0;
                        GameCanvas.dialogActive = false;
                        if (GameCanvas.confirmed) {
                            ++GameCanvas.stage;
                            this.setScreen((byte)4);
                        }
                        else if (GameCanvas.stage == 9) {
                            GameCanvas.bossIntro = true;
                        }
                        break;
                    }
                    // Camera x before this frame's update.
                    GameCanvas.lastCameraX = GameCanvas.cameraX;
                    // Sprites and the camera update unless both Sprite.paused and dialogActive are
                    // set.
                    if (!Sprite.paused || !GameCanvas.dialogActive) {
                        updateSprites();
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (GameCanvas.shaking) {
                        // Java's % keeps the sign of nextInt, so each axis gets an offset from -9
                        // to 9.
                        GameCanvas.shakeX = GameCanvas.random.nextInt() % 10;
                        GameCanvas.shakeY = GameCanvas.random.nextInt() % 10;
                    }
                    // The shake is added only while the background and sprites are drawn and is
                    // removed right after, so camera logic never sees it.
                    GameCanvas.cameraX += GameCanvas.shakeX;
                    GameCanvas.cameraY += GameCanvas.shakeY;
                    // Background and layer tiles are drawn 30 pixels lower than the sprites'
                    // frame.
                    g.translate(0, 30);
                    drawBackground();
                    g.translate(0, -30);
                    drawSprites();
                    GameCanvas.cameraX -= GameCanvas.shakeX;
                    GameCanvas.cameraY -= GameCanvas.shakeY;
                    g.translate(0, 30);
                    // On stages 2 and 8, back-layer tiles are drawn after the sprites and cover
                    // them; drawBackground skips them there.
                    if (GameCanvas.stage == 2 || GameCanvas.stage == 8) {
                        for (int i = GameCanvas.objectStart; i < GameCanvas.objectStart + GameCanvas.objectTotal; ++i) {
                            // Only tiles with x above cameraX minus cullMargin and below cameraX
                            // plus 176 are drawn. With cameraX 400 and margin 72, x runs from 329
                            // to 575.
                            if (GameCanvas.objectPositions[i][1] > GameCanvas.cameraX - GameCanvas.cullMargin && GameCanvas.objectPositions[i][1] < GameCanvas.cameraX + 176) {
                                drawTile(false, GameCanvas.objectPositions[i][0], GameCanvas.objectPositions[i][1] - GameCanvas.cameraX, GameCanvas.objectPositions[i][2]);
                            }
                        }
                    }
                    g.translate(0, -30);
                    // Once lives is below 0, the failure screen is entered and the rest of this
                    // frame is skipped.
                    if (GameCanvas.lives < 0) {
                        this.setScreen((byte)5);
                        return;
                    }
                    drawHud(g);
                    // The boss timer restarts when Sprite.bossPhase first becomes true on stage 9,
                    // not at stage load.
                    if (GameCanvas.stage == 9 && Sprite.bossPhase & !this.bossTimerStarted) {
                        GameCanvas.stageStartTime = System.currentTimeMillis();
                        this.bossTimerStarted = true;
                    }
                    // Stage 7 timer. While Sprite.paused, the running span is folded into
                    // usedMillis once and the shown seconds freeze; on resume the start moves to
                    // now. For example, usedMillis 30000 plus 45500 ms since resume shows 75.
                    if (GameCanvas.stage == 7) {
                        if (Sprite.paused) {
                            if (!this.timerPaused) {
                                GameCanvas.usedMillis = GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime;
                                this.timerPaused = true;
                            }
                        }
                        else if (this.timerPaused) {
                            GameCanvas.stageStartTime = System.currentTimeMillis();
                            this.timerPaused = false;
                        }
                        if (Sprite.paused) {
                            drawText(new StringBuffer().append("\u5df2\u7528").append(GameCanvas.usedMillis / 1000L).append("\u79d2").toString(), 88, 60, g, 2, 255, 0, 0, 0, 208, false, true);
                        }
                        else {
                            drawText(new StringBuffer().append("\u5df2\u7528").append((GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime) / 1000L).append("\u79d2").toString(), 88, 60, g, 2, 255, 0, 0, 0, 208, false, true);
                        }
                    }
                    // Same pause handling and display for the boss timer on stage 9 during the
                    // boss phase.
                    if (GameCanvas.stage == 9 && Sprite.bossPhase) {
                        if (Sprite.paused) {
                            if (!this.timerPaused) {
                                GameCanvas.usedMillis = GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime;
                                this.timerPaused = true;
                            }
                        }
                        else if (this.timerPaused) {
                            GameCanvas.stageStartTime = System.currentTimeMillis();
                            this.timerPaused = false;
                        }
                        if (Sprite.paused) {
                            drawText(new StringBuffer().append("\u5df2\u7528").append(GameCanvas.usedMillis / 1000L).append("\u79d2").toString(), 88, 60, g, 2, 255, 0, 0, 0, 208, false, true);
                        }
                        else {
                            drawText(new StringBuffer().append("\u5df2\u7528").append((GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime) / 1000L).append("\u79d2").toString(), 88, 60, g, 2, 255, 0, 0, 0, 208, false, true);
                        }
                    }
                    // Stage exits are checked only after 50 frames of play and only when
                    // noEnemiesBehind holds. Until an exit condition is met, play goes on below.
                    if (noEnemiesBehind() && GameCanvas.tick > 50) {
                        switch (GameCanvas.stage) {
                            case 0: {
                                // Stage 0 exits once segment is 7. While waiting for confirm, the
                                // prompt is drawn and the return skips the rest of the frame,
                                // including updateHud.
                                if (GameCanvas.segment == 7) {
                                    if (confirmPressed()) {
                                        ++GameCanvas.stage;
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            case 1: {
                                // Stages 1, 3 and 4 exit once confirmed is set, and they add
                                // nextStageStep rather than 1.
                                if (GameCanvas.confirmed) {
                                    if (confirmPressed()) {
                                        GameCanvas.stage = (byte)(GameCanvas.stage + GameCanvas.nextStageStep);
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            case 3:
                            case 4: {
                                if (GameCanvas.confirmed) {
                                    if (confirmPressed()) {
                                        GameCanvas.stage = (byte)(GameCanvas.stage + GameCanvas.nextStageStep);
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            case 6: {
                                // posX is in 1/256 pixels, so >> 8 gives whole pixels; stage 6
                                // exits past x 1300.
                                if (Sprite.hero.posX >> 8 > 1300) {
                                    if (confirmPressed()) {
                                        ++GameCanvas.stage;
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            case 7: {
                                // Stage 7 exits at segment 2. The confirm press also decides the
                                // time bonus.
                                if (GameCanvas.segment == 2) {
                                    if (confirmPressed()) {
                                        // The 2000 gold bonus needs the confirm within 180000 ms,
                                        // three minutes, of time run on the stage, as shown.
                                        if (GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime < 180000L) {
                                            GameCanvas.gold += 2000;
                                        }
                                        ++GameCanvas.stage;
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            case 10: {
                                // Stage 10 exits past pixel x 1340.
                                if (Sprite.hero.posX >> 8 > 1340) {
                                    if (confirmPressed()) {
                                        ++GameCanvas.stage;
                                        this.setScreen((byte)4);
                                        return;
                                    }
                                    drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                                    return;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Stage 9 also ends once more than 120000 ms (two minutes) are on its timer,
                    // even with enemies left. This check needs no noEnemiesBehind and is skipped
                    // while Sprite.paused.
                    if (GameCanvas.stage == 9 && !Sprite.paused && GameCanvas.usedMillis + System.currentTimeMillis() - GameCanvas.stageStartTime > 120000L) {
                        if (confirmPressed()) {
                            ++GameCanvas.stage;
                            this.setScreen((byte)4);
                        }
                        else {
                            drawText("\u63095\u952e\u7ee7\u7eed", 88, 60, g, 2, 255, 255, 255, 0, 208, false, true);
                        }
                    }
                    updateHud();
                    break;
                }
                case 4: {
                    // Result screen; setScreen(4) has already updated scores, unlocks and the
                    // save.
                    clearScreen(g);
                    // Confirm is ignored for the first 5 frames, then moves on through nextScreen.
                    if (GameCanvas.tick > 5 && confirmPressed()) {
                        this.nextScreen();
                        return;
                    }
                    g.setClip(0, 0, 176, 208);
                    // Gold is drawn only on every fifth frame, and the screen is cleared every
                    // frame, so it blinks.
                    if (GameCanvas.tick % 5 == 0) {
                        g.setColor(16711680);
                        g.setFont(GameCanvas.smallFont);
                        g.drawString(new StringBuffer().append("\u91d1\u94b1\uff1a").append(GameCanvas.gold).toString(), 88, 20, 17);
                    }
                    g.setColor(255, 0, 0);
                    g.setFont(GameCanvas.largeFont);
                    g.drawString("\u4efb\u52a1\u5b8c\u6210", 88, 50, 17);
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(255);
                    g.drawString("\u63095\u952e\u7ee7\u7eed", 88, 190, 17);
                    // setScreen(4) put the hero at 0, 0. The values -80 and -150 go in the camera
                    // arguments that drawSprites uses, which moves the hero into view.
                    Sprite.hero.draw(-80, -150, false);
                    break;
                }
                case 5: {
                    clearScreen(g);
                    // Failure screen; after 5 frames, confirm returns to the menu.
                    if (GameCanvas.tick > 5 && confirmPressed()) {
                        this.setScreen((byte)0);
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(255, 0, 0);
                    g.setFont(GameCanvas.largeFont);
                    drawText("\u5931\u8d25\u4e86\uff01", 10, 35, g, 2, 255, 255, 255, 0, 208, false, true);
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(255);
                    g.drawString("\u63095\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 190, 17);
                    Sprite.hero.draw(-80, -150, false);
                    break;
                }
                case 6: {
                    // The logo is drawn only on the first frame. This screen never clears, so it
                    // stays under the bar, even though loadImagesStep releases the image on that
                    // same tick.
                    if (GameCanvas.tick == 1) {
                        g.drawImage(GameCanvas.logoImage, 0, 0, 20);
                    }
                    // Startup loading takes one step per frame over 23 steps. The bar grows 4
                    // pixels per tick (tick 20 shows 80) and is forced full at tick 23.
                    this.loadImagesStep();
                    g.setColor(0);
                    g.drawRect(38, 199, 100, 3);
                    g.fillRect(38, 199, (GameCanvas.tick == 23) ? 100 : (GameCanvas.tick * 4), 3);
                    if (GameCanvas.tick == 23) {
                        // Collect garbage after loading, before the menu allocates its image.
                        System.gc();
                        this.setScreen((byte)0);
                    }
                    break;
                }
                case 7: {
                    // Action returns to play if a game was suspended, otherwise to the menu.
                    if (actionPressed()) {
                        if (GameCanvas.sceneReady) {
                            this.setScreen((byte)2);
                        }
                        else {
                            this.setScreen((byte)0);
                        }
                        break;
                    }
                    // Five pages; the cursor wraps from 4 to 0 and from 0 to 4. downPressed also
                    // accepts key 6 and upPressed key 4.
                    if (downPressed()) {
                        ++GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == 5) {
                            GameCanvas.menuCursor = 0;
                        }
                    }
                    if (upPressed()) {
                        --GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == -1) {
                            GameCanvas.menuCursor = 4;
                        }
                    }
                    clearScreen(g);
                    g.setColor(222, 148, 57);
                    // Two frames are cut from iconFrame through clips: the left one at its own
                    // position, the right one by drawing the image at x 100 under a clip at x 137.
                    g.setClip(0, 0, 37, 40);
                    g.drawImage(GameCanvas.iconFrame, 0, 0, 0);
                    g.setClip(137, 0, 39, 40);
                    g.drawImage(GameCanvas.iconFrame, 100, 0, 0);
                    g.setClip(0, 0, 176, 208);
                    g.drawRect(0, 0, 39, 40);
                    g.drawRect(137, 0, 39, 40);
                    if (GameCanvas.menuCursor == 0) {
                        drawText("\u5267\u60c5\u7b80\u4ecb", 10, 47, g, 2, 255, 255, 255, 0, 208, false, true);
                        drawText("\u4e1c\u6c49\u672b\u5e74\uff0c\u7fa4\u96c4\u5272\u636e\uff0c&\u6218\u706b\u8fde\u7ef5\uff0c\u767e\u59d3\u6c11\u4e0d\u804a&\u751f\u3002\u5218\u5907\u5e26\u9886\u6587\u6b66\u767e\u5b98&\u7edf\u4e00\u4e2d\u56fd\uff0c\u5173\u7fbd\u4e3a\u4e94\u864e&\u5c06\u4e4b\u9996\uff0c\u5e73\u5b9a\u56db\u65b9\uff0c\u5c45&\u529f\u81f3\u4f1f\u3002", 10, 65, g, 0, 255, 255, 255, 0, 208, false, false);
                    }
                    else if (GameCanvas.menuCursor == 1) {
                        drawText("\u5173\u5361\u76ee\u6807", 10, 47, g, 2, 255, 255, 255, 0, 208, false, true);
                        drawText("\u7b2c\u4e00\u5173:\u6d88\u706d\u674e\u4e50\u674e\u5178&\u7b2c\u4e8c\u5173:\u5c3d\u91cf\u4e0d\u88ab\u654c\u4eba\u53d1&\u73b0\u70b9\u71c33\u5806\u706b\u3002&\u7b2c\u4e09\u5173:\u5c3d\u53ef\u80fd\u591a\u7684\u6467\u6bc1&\u654c\u4eba\u7684\u7cae\u8349\uff0c\u540c\u65f6\u4fdd\u8bc1&\u81ea\u5df1\u6700\u540e\u6d3b\u4e0b\u6765\u3002&\u7b2c\u56db\u5173:\u6d88\u706d\u5415\u5e03\u548c\u66f9\u64cd", 10, 65, g, 0, 255, 255, 255, 0, 208, false, false);
                    }
                    else if (GameCanvas.menuCursor == 2) {
                        drawText("\u57fa\u672c\u64cd\u4f5c", 10, 47, g, 2, 255, 255, 255, 0, 208, false, true);
                        drawText("\u65b9\u5411\u952e2\uff0c8\uff0c4\uff0c6&\u63a7\u5236\u4eba\u7269\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8&\u957f\u6309\u65b9\u5411\u952e\u4e3a\u8dd1&\u653b\u51fb\u952e5\u3002\u8df3\u653b\u51fb\u4e3a1\uff0c3&\u5207\u6362\u6280\u80fd\u4e3a7\uff0c9&\u4e0b\u8e72#\u952e", 10, 65, g, 0, 255, 255, 255, 0, 208, false, false);
                    }
                    else if (GameCanvas.menuCursor == 3) {
                        drawText("\u8fc7\u5173\u79d8\u7b08", 10, 47, g, 2, 255, 255, 255, 0, 208, false, true);
                        drawText("\u6d3b\u75281\uff0c3\u53ef\u4ee5\u5e2e\u4f60\u6446\u8131&\u654c\u4eba\u7684\u5305\u56f4\u3002\u4f7f\u7528\u4e00\u4e9b&\u9ad8\u7b49\u7ea7\u7684\u6280\u80fd\u4f1a\u5bf9\u654c\u4eba&\u9020\u6210\u66f4\u5927\u7684\u4f24\u5bb3\u3002", 8, 65, g, 0, 255, 255, 255, 0, 208, false, false);
                    }
                    else if (GameCanvas.menuCursor == 4) {
                        drawText("\u5347\u7ea7\u914d\u70b9", 10, 47, g, 2, 255, 255, 255, 0, 208, false, true);
                        drawText("\u60a8\u53ef\u4ee5\u81ea\u5df1\u9009\u62e9&\u5347\u7ea7\u54ea\u79cd\u6280\u80fd\uff0c\u8d8a\u4e0b\u9762&\u7684\u6280\u80fd\u653b\u51fb\u529b\u8d8a\u9ad8\u3002", 8, 65, g, 0, 255, 255, 255, 0, 208, false, false);
                    }
                    break;
                }
                case 8: {
                    clearScreen(g);
                    drawText("\u5173\u4e8e", 10, 15, g, 2, 255, 255, 255, 0, 208, false, true);
                    drawText("\u793a\u4f8b\u6e38\u620f-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546&\u7f51\u5740:www.publisher.example&\u7535\u8bdd\uff1a000-00000000-000&support@publisher.example", 0, 50, g, 0, 255, 255, 255, 0, 208, false, false);
                    if (actionPressed()) {
                        this.setScreen((byte)0);
                    }
                    break;
                }
                case 9: {
                    clearScreen(g);
                    // Rows are 22 pixels apart. From cursor 7 on, the whole list and heading
                    // scroll up 22 per step. Cursor 9 moves them 66 up, so row 9 sits at 55 + 198
                    // - 66 = 187.
                    for (int n = 0; n < 12; ++n) {
                        switch (n) {
                            case 0: {
                                GameCanvas.stageLabel = "1-1";
                                break;
                            }
                            case 1: {
                                GameCanvas.stageLabel = "1-2";
                                break;
                            }
                            case 2: {
                                GameCanvas.stageLabel = "1-3";
                                break;
                            }
                            case 3: {
                                GameCanvas.stageLabel = "1-4";
                                break;
                            }
                            case 4: {
                                GameCanvas.stageLabel = "2-1";
                                break;
                            }
                            case 5: {
                                GameCanvas.stageLabel = "2-2";
                                break;
                            }
                            case 6: {
                                GameCanvas.stageLabel = "3-1";
                                break;
                            }
                            case 7: {
                                GameCanvas.stageLabel = "3-2";
                                break;
                            }
                            case 8: {
                                GameCanvas.stageLabel = "3-3";
                                break;
                            }
                            case 9: {
                                GameCanvas.stageLabel = "3-4";
                                break;
                            }
                            case 10: {
                                GameCanvas.stageLabel = "4-1";
                                break;
                            }
                            case 11: {
                                GameCanvas.stageLabel = "4-2";
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (GameCanvas.menuCursor < 7) {
                            drawText("\u9009\u62e9\u5173\u5361", 5, 25, g, 2, 255, 255, 255, 0, 208, false, true);
                            if (n == GameCanvas.menuCursor) {
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").toString(), 55, 55 + n * 22, g, 0, 255, 255, 255, 0, 208, false, true);
                            }
                            else {
                                g.setColor(16777215);
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").toString(), 55, 55 + n * 22, g, 0, 100, 100, 100, 0, 208, false, true);
                            }
                        }
                        else {
                            drawText("\u9009\u62e9\u5173\u5361", 10, 25 - 22 * (GameCanvas.menuCursor - 6), g, 2, 255, 255, 255, 0, 208, false, true);
                            if (n == GameCanvas.menuCursor) {
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").toString(), 55, 55 + n * 22 - 22 * (GameCanvas.menuCursor - 6), g, 0, 255, 255, 255, 0, 208, false, true);
                            }
                            else {
                                g.setColor(16777215);
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").toString(), 55, 55 + n * 22 - 22 * (GameCanvas.menuCursor - 6), g, 0, 100, 100, 100, 0, 208, false, true);
                            }
                        }
                    }
                    // Key 2 (bit 0x4) and key 8 (bit 0x8) move the cursor, wrapping over 12
                    // stages. clearInput stops the second check in this frame from seeing the same
                    // press.
                    if ((GameCanvas.pressedKeys & 0x4) != 0x0) {
                        clearInput();
                        --GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == -1) {
                            GameCanvas.menuCursor = 11;
                        }
                    }
                    if ((GameCanvas.pressedKeys & 0x8) != 0x0) {
                        clearInput();
                        ++GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == 12) {
                            GameCanvas.menuCursor = 0;
                        }
                    }
                    // Action returns to the menu. Confirm starts only an unlocked stage, using the
                    // cursor as the stage index and loading on screen 1.
                    if (actionPressed()) {
                        this.setScreen((byte)0);
                    }
                    if (confirmPressed() && GameCanvas.unlockedStages[GameCanvas.menuCursor] == 1) {
                        GameCanvas.stage = GameCanvas.menuCursor;
                        this.setScreen((byte)1);
                    }
                    break;
                }
                case 10: {
                    clearScreen(g);
                    // Same list and scrolling as stage select, with each row followed by its best
                    // score. Here the heading moves 20 per step while rows move 22.
                    for (int n = 0; n < 12; ++n) {
                        switch (n) {
                            case 0: {
                                GameCanvas.stageLabel = "1-1";
                                break;
                            }
                            case 1: {
                                GameCanvas.stageLabel = "1-2";
                                break;
                            }
                            case 2: {
                                GameCanvas.stageLabel = "1-3";
                                break;
                            }
                            case 3: {
                                GameCanvas.stageLabel = "1-4";
                                break;
                            }
                            case 4: {
                                GameCanvas.stageLabel = "2-1";
                                break;
                            }
                            case 5: {
                                GameCanvas.stageLabel = "2-2";
                                break;
                            }
                            case 6: {
                                GameCanvas.stageLabel = "3-1";
                                break;
                            }
                            case 7: {
                                GameCanvas.stageLabel = "3-2";
                                break;
                            }
                            case 8: {
                                GameCanvas.stageLabel = "3-3";
                                break;
                            }
                            case 9: {
                                GameCanvas.stageLabel = "3-4";
                                break;
                            }
                            case 10: {
                                GameCanvas.stageLabel = "4-1";
                                break;
                            }
                            case 11: {
                                GameCanvas.stageLabel = "4-2";
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (GameCanvas.menuCursor < 7) {
                            drawText("\u6700\u9ad8\u5206", 7, 25, g, 2, 255, 255, 255, 0, 208, false, true);
                            if (n == GameCanvas.menuCursor) {
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").append(GameCanvas.bestScores[n]).toString(), 60, 55 + n * 22, g, 0, 255, 255, 255, 0, 208, false, true);
                            }
                            else {
                                g.setColor(16777215);
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").append(GameCanvas.bestScores[n]).toString(), 55, 55 + n * 22, g, 0, 100, 100, 100, 0, 208, false, true);
                            }
                        }
                        else {
                            drawText("\u6700\u9ad8\u5206", 7, 25 - 20 * (GameCanvas.menuCursor - 6), g, 2, 255, 255, 255, 0, 208, false, true);
                            if (n == GameCanvas.menuCursor) {
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").append(GameCanvas.bestScores[n]).toString(), 55, 55 + n * 22 - 22 * (GameCanvas.menuCursor - 6), g, 0, 255, 255, 255, 0, 208, false, true);
                                g.setColor(16777215);
                            }
                            else {
                                g.setColor(16777215);
                                drawText(new StringBuffer().append("\u7b2c").append(GameCanvas.stageLabel).append("\u5173").append(GameCanvas.bestScores[n]).toString(), 55, 55 + n * 22 - 22 * (GameCanvas.menuCursor - 6), g, 0, 100, 100, 100, 0, 208, false, true);
                            }
                        }
                    }
                    if ((GameCanvas.pressedKeys & 0x4) != 0x0) {
                        clearInput();
                        --GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == -1) {
                            GameCanvas.menuCursor = 11;
                        }
                    }
                    if ((GameCanvas.pressedKeys & 0x8) != 0x0) {
                        clearInput();
                        ++GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor == 12) {
                            GameCanvas.menuCursor = 0;
                        }
                    }
                    if (actionPressed()) {
                        this.setScreen((byte)0);
                    }
                    break;
                }
                case 11: {
                    clearScreen(g);
                    // Chooses the story set for stages 0, 4, 6 and 10, the stages for which
                    // nextScreen enters this screen.
                    switch (GameCanvas.stage) {
                        case 0: {
                            GameCanvas.dialogSet = 1;
                            break;
                        }
                        case 4: {
                            GameCanvas.dialogSet = 5;
                            break;
                        }
                        case 6: {
                            GameCanvas.dialogSet = 8;
                            break;
                        }
                        case 10: {
                            GameCanvas.dialogSet = 9;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Loaded on first use and released when the dialog ends.
                    if (GameCanvas.hallImage == null) {
                        GameCanvas.hallImage = Image.createImage("/hall.png");
                    }
                    g.drawImage(GameCanvas.hallImage, 13, 8, 20);
                    if (actionPressed()) {
                        this.setScreen((byte)0);
                    }
                    if (GameCanvas.dialogLine < GameCanvas.dialogues[GameCanvas.dialogSet - 1].length) {
                        // Lines that start with the prefix tested by indexOf get blue text and the
                        // frame on the right. All other lines get white text and the frame on the
                        // left.
                        if (GameCanvas.dialogues[GameCanvas.dialogSet - 1][GameCanvas.dialogLine].indexOf("\u5173\u7fbd") == 0) {
                            g.setClip(124, 98, 39, 40);
                            g.drawImage(GameCanvas.iconFrame, 87, 98, 0);
                            g.setClip(124, 98, 39, 40);
                            g.setColor(222, 148, 57);
                            g.setClip(0, 0, 176, 208);
                            g.drawRect(124, 98, 39, 40);
                            g.drawRect(13, 140, 150, 40);
                            drawText(GameCanvas.dialogues[GameCanvas.dialogSet - 1][GameCanvas.dialogLine], 14, 143, GameCanvas.graphics, 20, 0, 128, 255, 0, 208, false, true);
                        }
                        else {
                            g.setClip(13, 98, 37, 40);
                            g.drawImage(GameCanvas.iconFrame, 13, 98, 0);
                            g.setClip(13, 98, 39, 40);
                            g.setColor(222, 148, 57);
                            g.setClip(0, 0, 176, 208);
                            g.drawRect(13, 98, 39, 40);
                            g.drawRect(13, 140, 150, 40);
                            drawText(GameCanvas.dialogues[GameCanvas.dialogSet - 1][GameCanvas.dialogLine], 14, 143, GameCanvas.graphics, 20, 255, 255, 255, 0, 208, false, true);
                        }
                        // Each confirm shows the next line.
                        if (confirmPressed()) {
                            ++GameCanvas.dialogLine;
                        }
                        break;
                    }
                    // After the last line, the dialog state and image are cleared and the stage
                    // starts loading.
                    GameCanvas.dialogSet = 0;
                    GameCanvas.dialogLine = 0;
                    GameCanvas.hallImage = null;
                    this.setScreen((byte)1);
                    break;
                }
                case 13: {
                    clearScreen(g);
                    // The three skill-screen images are loaded on first entry and kept afterwards.
                    if (GameCanvas.skillSheet == null) {
                        GameCanvas.skillSheet = Image.createImage("/jinengbiao.png");
                        GameCanvas.skillIcons = Image.createImage("/jinengtubiao2.png");
                        GameCanvas.scrollImage = Image.createImage("/juanzhou.png");
                    }
                    g.drawImage(GameCanvas.skillSheet, 0, 0, 20);
                    // Draws the highlight at the selected skill's spot on the sheet.
                    switch (GameCanvas.skillCursor) {
                        case 0: {
                            g.drawImage(GameCanvas.skillIcons, 40, 11, 0);
                            break;
                        }
                        case 1: {
                            g.drawImage(GameCanvas.skillIcons, 40, 43, 0);
                            break;
                        }
                        case 2: {
                            g.drawImage(GameCanvas.skillIcons, 71, 68, 0);
                            break;
                        }
                        case 3: {
                            g.drawImage(GameCanvas.skillIcons, 70, 133, 0);
                            break;
                        }
                        case 4: {
                            g.drawImage(GameCanvas.skillIcons, 40, 93, 0);
                            break;
                        }
                        case 5: {
                            g.drawImage(GameCanvas.skillIcons, 14, 125, 0);
                            break;
                        }
                        case 6: {
                            g.drawImage(GameCanvas.skillIcons, 14, 156, 0);
                            break;
                        }
                        case 7: {
                            g.drawImage(GameCanvas.skillIcons, 44, 168, 0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    g.setColor(255, 255, 0);
                    g.setFont(GameCanvas.smallFont);
                    // Shows the skill name, the points held over the cost, and the required tier.
                    g.drawString(GameCanvas.skillNames[GameCanvas.skillCursor], 115, 102, 0);
                    g.drawString(new StringBuffer().append("").append(GameCanvas.skillPoints).append("/").append(GameCanvas.skillCosts[GameCanvas.skillCursor]).toString(), 120, 142, 0);
                    g.drawString(new StringBuffer().append("").append(GameCanvas.skillTiers[GameCanvas.skillCursor]).toString(), 123, 182, 0);
                    // A learned skill gets a red notice in a 20-pixel band at y 100.
                    if (GameCanvas.skillLearned[GameCanvas.skillCursor] == 1) {
                        g.setColor(255, 0, 0);
                        g.setFont(GameCanvas.smallFont);
                        g.setClip(0, 100, 176, 20);
                        g.drawString(new StringBuffer().append("\u5df2\u7ecf\u5b66\u4e60\u4e86").append(GameCanvas.skillNames[GameCanvas.skillCursor]).toString(), 20, 100, 0);
                    }
                    if (!this.hintDismissed) {
                        g.setColor(255, 0, 0);
                        g.setFont(GameCanvas.smallFont);
                        g.setClip(0, 150, 176, 20);
                        g.drawString("\u63090\u952e\u663e\u793a\u6280\u80fd\u52a8\u753b", 20, 150, 0);
                    }
                    // Any new key hides the hint from the next frame on.
                    if (GameCanvas.pressedKeys != 0) {
                        this.hintDismissed = true;
                    }
                    // Returning to play needs sceneReady and restores the hero state saved by
                    // setScreen(13).
                    if (actionPressed() && GameCanvas.sceneReady) {
                        Sprite.hero.posX = this.savedX;
                        Sprite.hero.posY = this.savedY;
                        Sprite.hero.setAction(this.savedAction, true);
                        Sprite.hero.flags[0] = this.savedFacing;
                        this.setScreen((byte)2);
                        break;
                    }
                    // Key 0 (bit 0x100) toggles the preview scroll and restarts its slide.
                    if ((GameCanvas.pressedKeys & 0x100) != 0x0) {
                        GameCanvas.panelOpen = !GameCanvas.panelOpen;
                        GameCanvas.slideTimer = 0;
                    }
                    // The preview scroll slides open over 11 frames, then shows the skill animation
                    if (GameCanvas.panelOpen) {
                        // During the slide, the dark area grows 15 pixels per frame leftward from
                        // x 164, so frame 4 covers x 104 to 163. From frame 11 on, the full
                        // 164-pixel box is drawn with the hero's preview action inside.
                        ++GameCanvas.slideTimer;
                        if (GameCanvas.slideTimer >= 11) {
                            g.setClip(5, 5, 164, 78);
                            g.setColor(0);
                            g.fillRect(5, 5, 164, 78);
                            Sprite.hero.drawFrame(-40, -86, false);
                            g.setClip(5, 5, 12, 78);
                            g.drawImage(GameCanvas.scrollImage, 5, 5, 0);
                            g.setColor(68, 67, 136);
                            g.setClip(5, 83, 176, 2);
                            g.fillRect(5, 83, 176, 2);
                        }
                        else {
                            g.setColor(0);
                            g.setClip(164 - 15 * GameCanvas.slideTimer, 5, 15 * GameCanvas.slideTimer, 78);
                            g.fillRect(164 - 15 * GameCanvas.slideTimer, 5, 15 * GameCanvas.slideTimer, 78);
                            g.drawImage(GameCanvas.scrollImage, 164 - 15 * GameCanvas.slideTimer, 5, 0);
                        }
                    }
                    else {
                        // When closed, only the 12-pixel scroll edge shows at the right.
                        g.setClip(164, 5, 12, 78);
                        g.drawImage(GameCanvas.scrollImage, 164, 5, 0);
                    }
                    // Each skill shows a hero preview action, 26 plus the cursor, and links to
                    // neighbouring skills by direction key. Moves need sceneReady and read held
                    // keys, so clearInput is what stops a held key repeating every frame. Skill 0
                    // restarts action 26 only when it has finished.
                    switch (GameCanvas.skillCursor) {
                        case 0: {
                            if (Sprite.hero.finished) {
                                Sprite.hero.setAction(26, false);
                            }
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 1;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x4) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 7;
                                clearInput();
                            }
                            break;
                        }
                        case 1: {
                            Sprite.hero.setAction(27, false);
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 4;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x2) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 2;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x4) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 0;
                                clearInput();
                            }
                            break;
                        }
                        case 2: {
                            Sprite.hero.setAction(28, false);
                            if ((GameCanvas.heldKeys & 0x1) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 1;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 3;
                                clearInput();
                            }
                            break;
                        }
                        case 3: {
                            Sprite.hero.setAction(29, false);
                            if ((GameCanvas.heldKeys & 0x4) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 2;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 7;
                                clearInput();
                            }
                            break;
                        }
                        case 4: {
                            Sprite.hero.setAction(30, false);
                            if ((GameCanvas.heldKeys & 0x1) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 5;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x4) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 1;
                                clearInput();
                            }
                            break;
                        }
                        case 5: {
                            Sprite.hero.setAction(31, false);
                            if ((GameCanvas.heldKeys & 0x2) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 4;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 6;
                                clearInput();
                            }
                            break;
                        }
                        case 6: {
                            Sprite.hero.setAction(32, false);
                            if ((GameCanvas.heldKeys & 0x4) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 5;
                                clearInput();
                                break;
                            }
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 7;
                                clearInput();
                            }
                            break;
                        }
                        case 7: {
                            Sprite.hero.setAction(33, false);
                            if ((GameCanvas.heldKeys & 0x8) != 0x0 && GameCanvas.sceneReady) {
                                GameCanvas.skillCursor = 0;
                                clearInput();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // A successful learn also puts the skill into the first empty slot of
                    // equippedSkills.
                    if (confirmPressed() && GameCanvas.sceneReady && learnSkill(GameCanvas.skillCursor)) {
                        for (int n = 0; n < 8; ++n) {
                            if (GameCanvas.equippedSkills[n] == -1) {
                                GameCanvas.equippedSkills[n] = GameCanvas.skillCursor;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 51: {
                    // The logo stays for 5 frames or until confirm, then startup loading begins.
                    if (!confirmPressed() && GameCanvas.tick <= 5) {
                        g.drawImage(GameCanvas.logoImage, 0, 0, 20);
                        break;
                    }
                    this.setScreen((byte)6);
                    break;
                }
                case 99: {
                    clearScreen(g);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16711680);
                    g.setFont(GameCanvas.smallFont);
                    g.drawString("\u7cfb\u7edf\u9519\u8bef:", 20, 20, 0);
                    // Shows the runtime's total and free memory next to the caught Error's
                    // message.
                    g.drawString(new StringBuffer().append("\u603b\u5185\u5b58\uff1a").append(Runtime.getRuntime().totalMemory()).toString(), 20, 50, 0);
                    g.drawString(new StringBuffer().append("\u5269\u4f59\u5185\u5b58\uff1a").append(Runtime.getRuntime().freeMemory()).toString(), 20, 80, 0);
                    g.drawString(new StringBuffer().append("\u9519\u8bef\u6807\u8bc6\uff1a").append(GameCanvas.errorMessage).toString(), 20, 100, 0);
                    // Any key after 100 frames returns to the menu.
                    if (GameCanvas.pressedKeys != 0 && GameCanvas.tick > 100) {
                        this.setScreen((byte)0);
                    }
                    break;
                }
                case 100: {
                    clearScreen(g);
                    // Three offers in turn. Cancel (bit 0x2000) moves to the next one; action (bit
                    // 0x800 or 0x4000) at any of them jumps to step 3. Cancel on the third goes to
                    // step 4 and resets tick so the text starts from the bottom.
                    switch (GameCanvas.choiceIndex) {
                        case 0: {
                            g.setClip(10, 175, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.setColor(0, 128, 255);
                            g.drawString("\u5426", 10, 175, 0);
                            g.drawString("\u662f", 155, 175, 0);
                            drawText("\u66f9\u64cd:\u5173\u5c06\u519b,\u53ea\u8981\u4f60\u6295\u9760&\u6211,\u6211\u5c01\u4f60\u505a\u5927\u5927\u5c06\u519b\u3002", 40, 50, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, true);
                            if (actionPressed()) {
                                GameCanvas.choiceIndex = 3;
                                break;
                            }
                            if (cancelPressed()) {
                                GameCanvas.choiceIndex = 1;
                            }
                            break;
                        }
                        case 1: {
                            g.setClip(10, 175, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.setColor(0, 128, 255);
                            g.drawString("\u5426", 10, 175, 0);
                            g.drawString("\u662f", 155, 175, 0);
                            drawText("\u66f9\u64cd:\u5173\u5c06\u519b\uff0c\u53ea\u8981\u4f60\u6211\u5408&\u4f5c,\u6211\u5c31\u628a\u8c82\u7985\u8d4f\u7ed9\u4f60\u3002", 40, 50, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, true);
                            if (actionPressed()) {
                                GameCanvas.choiceIndex = 3;
                                break;
                            }
                            if (cancelPressed()) {
                                GameCanvas.choiceIndex = 2;
                            }
                            break;
                        }
                        case 2: {
                            g.setClip(10, 175, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.setColor(0, 128, 255);
                            g.drawString("\u5426", 10, 175, 0);
                            g.drawString("\u662f", 155, 175, 0);
                            drawText("\u66f9\u64cd:\u5173\u5c06\u519b\uff0c\u53ea\u8981\u4f60\u7ed5\u6211&\u547d,\u6211\u8ba9\u4f60\u505a\u7687\u5e1d\u3002", 40, 50, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, true);
                            if (actionPressed()) {
                                GameCanvas.choiceIndex = 3;
                                break;
                            }
                            if (cancelPressed()) {
                                GameCanvas.choiceIndex = 4;
                                GameCanvas.tick = 0;
                            }
                            break;
                        }
                        case 3: {
                            drawText("\u5218\u5907:\u53db\u5f92\uff0c\u5144\u5f1f\u4eec&\u780d\u6b7b\u4ed6\u3002", 35, 50, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, true);
                            g.drawString("\u63095\u952e\u8fd4\u56de", 88, 190, 17);
                            // tick counts from entering screen 100, because moving to step 3 does
                            // not reset it.
                            if (GameCanvas.tick > 20 && confirmPressed()) {
                                this.setScreen((byte)5);
                            }
                            break;
                        }
                        case 4: {
                            // The text rises one pixel per frame. With six lines, drawBottomText
                            // returns true once 208 - tick + 102 is below 23, at tick 288, about
                            // 29 seconds at the 100 ms pace.
                            final boolean scrolledOut = drawBottomText(g, "\u516c\u5143XXX\u5e74\uff0c\u8700\u56fd\u7edf\u4e00&\u4e2d\u56fd\u5173\u7fbd\u56e0\u4e3a\u82f1\u52c7\u5584\u6218&\u88ab\u5c01\u4e3a\u4e94\u864e\u5c06\u4e4b\u9996\u4e3a\u540e&\u4eba\u79f0\u9882\u3002\u80fd\u591f\u6253\u51fa\u5982\u6b64&\u9ad8\u7684\u5206\u6570\uff0c&\u60a8\u4e5f\u662f\u82f1\u96c4\u3002", GameCanvas.tick);
                            if ((GameCanvas.tick > 10 && confirmPressed()) || scrolledOut) {
                                this.setScreen((byte)0);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Dropped after each frame so helpers never draw through a stale Graphics.
            GameCanvas.graphics = null;
            GameCanvas.directGraphics = null;
            return;
        }
        catch (Exception exception) {
            // An Exception drops the rest of this frame; the next paint runs the same screen
            // again.
            exception.printStackTrace();
            return;
        }
        catch (Error error) {
            // An Error goes to screen 99, which shows its message and memory figures.
            GameCanvas.errorMessage = error.getMessage();
            this.setScreen((byte)99);
            return;
        }
    }
    /**
     * Reads record 1 into saveBuffer and unpacks unlock flags, difficulty and 12 best scores. It
     * returns false for an empty store or any exception, leaving the defaults in place.
     */
    private static final boolean loadRecords() {
        try {
            RecordStore store;
            // Passing true creates the store if it does not exist; an empty store means no save
            // yet.
            if ((store = RecordStore.openRecordStore("TM-SHADES", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            // getRecord copies record 1 into saveBuffer from index 0; a record longer than 71
            // bytes throws and is treated as no save.
            store.getRecord(1, GameCanvas.saveBuffer, 0);
            if (GameCanvas.saveBuffer == null || GameCanvas.saveBuffer.length != 71) {
                return false;
            }
            for (int i = 0; i < 12; ++i) {
                GameCanvas.unlockedStages[i] = GameCanvas.saveBuffer[i];
            }
            GameCanvas.difficulty = GameCanvas.saveBuffer[12];
            for (int j = 0; j < 12; ++j) {
                // Scores are little-endian at 13 + 4 * j, so stage 2's score is in bytes 21 to 24.
                GameCanvas.bestScores[j] = readIntLE(GameCanvas.saveBuffer, 13 + j * 4);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception up) {
            return false;
        }
    }
    /**
     * Packs the layout loadRecords reads, adds record 1 on the first save or overwrites it
     * afterwards, then drops saveBuffer. Any exception is ignored, so a failed save passes
     * silently.
     */
    private static final void saveRecords() {
        try {
            GameCanvas.saveBuffer = new byte[71];
            for (int i = 0; i < 12; ++i) {
                // Only flags equal to 1 are copied; all other bytes stay 0 from the new array.
                if (GameCanvas.unlockedStages[i] == 1) {
                    GameCanvas.saveBuffer[i] = GameCanvas.unlockedStages[i];
                }
            }
            GameCanvas.saveBuffer[12] = GameCanvas.difficulty;
            for (int j = 0; j < 12; ++j) {
                // Low byte first: 300 is 0x12C, so bytes 13 to 16 for stage 0 become 2C 01 00 00.
                GameCanvas.saveBuffer[16 + j * 4] = (byte)(GameCanvas.bestScores[j] >> 24 & 0xFF);
                GameCanvas.saveBuffer[15 + j * 4] = (byte)(GameCanvas.bestScores[j] >> 16 & 0xFF);
                GameCanvas.saveBuffer[14 + j * 4] = (byte)(GameCanvas.bestScores[j] >> 8 & 0xFF);
                GameCanvas.saveBuffer[13 + j * 4] = (byte)(GameCanvas.bestScores[j] & 0xFF);
            }
            final RecordStore store;
            // The first record added to a store gets id 1, which is why later saves can use
            // setRecord(1).
            if ((store = RecordStore.openRecordStore("TM-SHADES", true)).getNumRecords() == 0) {
                store.addRecord(GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);
            }
            else {
                store.setRecord(1, GameCanvas.saveBuffer, 0, GameCanvas.saveBuffer.length);
            }
            store.closeRecordStore();
            GameCanvas.saveBuffer = null;
            System.gc();
        }
        catch (Exception up) {}
    }
    /**
     * Edge detection: with heldKeys 0x20 and keys 0x24, pressedKeys becomes 0x04 and heldKeys
     * 0x24.
     */
    private static final void setKeys(final int keys) {
        GameCanvas.pressedKeys = (keys & ~GameCanvas.heldKeys);
        GameCanvas.heldKeys = keys;
    }
    /**
     * Consumes all input, keyMask included, so a key still physically held stays unseen until it
     * is released and pressed again.
     */
    public static final void clearInput() {
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.keyMask = 0;
    }
    /**
     * Maps key codes to keyMask bits: 4 or -3 to 0x1, 6 or -4 to 0x2, 2 or -1 to 0x4, 8 or -2 to
     * 0x8, 1 to 0x10, 5 or -5 to 0x20, 7 to 0x40, # to 0x80, 0 to 0x100, 3 to 0x200, * to 0x400,
     * -7 to 0x800, 9 to 0x1000, -6 to 0x2000, -11 to 0x4000. Other codes are ignored. Bits are
     * sampled once per frame, so a press released before the next paint is lost.
     */
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -11: {
                GameCanvas.keyMask |= 0x4000;
                break;
            }
            case -7: {
                GameCanvas.keyMask |= 0x800;
                break;
            }
            case -6: {
                GameCanvas.keyMask |= 0x2000;
                break;
            }
            case -1:
            case KEY_NUM2: {
                GameCanvas.keyMask |= 0x4;
                break;
            }
            case -2:
            case KEY_NUM8: {
                GameCanvas.keyMask |= 0x8;
                break;
            }
            case -3:
            case KEY_NUM4: {
                GameCanvas.keyMask |= 0x1;
                break;
            }
            case -4:
            case KEY_NUM6: {
                GameCanvas.keyMask |= 0x2;
                break;
            }
            case -5: {
                GameCanvas.keyMask |= 0x20;
                break;
            }
            case KEY_NUM0: {
                GameCanvas.keyMask |= 0x100;
                break;
            }
            case KEY_POUND: {
                GameCanvas.keyMask |= 0x80;
                break;
            }
            case KEY_STAR: {
                GameCanvas.keyMask |= 0x400;
                break;
            }
            case KEY_NUM1: {
                GameCanvas.keyMask |= 0x10;
                break;
            }
            case KEY_NUM3: {
                GameCanvas.keyMask |= 0x200;
                break;
            }
            case KEY_NUM5: {
                GameCanvas.keyMask |= 0x20;
                break;
            }
            case KEY_NUM7: {
                GameCanvas.keyMask |= 0x40;
                break;
            }
            case KEY_NUM9: {
                GameCanvas.keyMask |= 0x1000;
                break;
            }
        }
    }
    /**
     * Clears the bit that keyPressed set for the same code, using its complement mask; for
     * example, 0xFFFFFFDF clears 0x20 for both 5 and -5.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -11: {
                GameCanvas.keyMask &= 0xFFFFBFFF;
                break;
            }
            case -7: {
                GameCanvas.keyMask &= 0xFFFFF7FF;
                break;
            }
            case -6: {
                GameCanvas.keyMask &= 0xFFFFDFFF;
                break;
            }
            case -1:
            case KEY_NUM2: {
                GameCanvas.keyMask &= 0xFFFFFFFB;
                break;
            }
            case -2:
            case KEY_NUM8: {
                GameCanvas.keyMask &= 0xFFFFFFF7;
                break;
            }
            case -3:
            case KEY_NUM4: {
                GameCanvas.keyMask &= 0xFFFFFFFE;
                break;
            }
            case -4:
            case KEY_NUM6: {
                GameCanvas.keyMask &= 0xFFFFFFFD;
                break;
            }
            case -5: {
                GameCanvas.keyMask &= 0xFFFFFFDF;
                break;
            }
            case KEY_NUM0: {
                GameCanvas.keyMask &= 0xFFFFFEFF;
                break;
            }
            case KEY_POUND: {
                GameCanvas.keyMask &= 0xFFFFFF7F;
                break;
            }
            case KEY_STAR: {
                GameCanvas.keyMask &= 0xFFFFFBFF;
                break;
            }
            case KEY_NUM1: {
                GameCanvas.keyMask &= 0xFFFFFFEF;
                break;
            }
            case KEY_NUM3: {
                GameCanvas.keyMask &= 0xFFFFFDFF;
                break;
            }
            case KEY_NUM5: {
                GameCanvas.keyMask &= 0xFFFFFFDF;
                break;
            }
            case KEY_NUM7: {
                GameCanvas.keyMask &= 0xFFFFFFBF;
                break;
            }
            case KEY_NUM9: {
                GameCanvas.keyMask &= 0xFFFFEFFF;
                break;
            }
        }
    }
    /**
     * Resets progress for a new run: first stage, 2 lives, 1 skill point, no gold.
     */
    public static void startGame() {
        GameCanvas.stage = 0;
        GameCanvas.lives = 2;
        GameCanvas.skillPoints = 1;
        GameCanvas.gold = 0;
    }
    /**
     * Picks the screen after the result screen from the already advanced stage. Stage 12 goes to
     * screen 100, stages 0, 4, 6 and 10 go to their story dialog, and the rest go straight to
     * loading.
     */
    private final void nextScreen() {
        if (GameCanvas.stage == 12) {
            this.setScreen((byte)100);
        }
        else if (GameCanvas.stage != 0 && GameCanvas.stage != 4 && GameCanvas.stage != 6 && GameCanvas.stage != 10) {
            this.setScreen((byte)1);
        }
        else {
            this.setScreen((byte)11);
        }
    }

    /**
     * Runs one part of stage loading per tick on screen 1. Tick 1 resets per-stage state, tick 2
     * loads the backdrop and layer images, tick 3 reads the level file, tick 16 sets bounds and
     * prepares the shared tile image, and tick 17 clears the camera focus. Exceptions are printed,
     * and loading carries on at the next tick.
     */
    private final void loadAssetsStep() {
        try {
            switch (GameCanvas.tick) {
                case 1: {
                    GameCanvas.shaking = false;
                    GameCanvas.playMode = 1;
                    Sprite.waveSpawned = false;
                    Sprite.bossSpawned = false;
                    Sprite.bossPhase = false;
                    Sprite.torchCount = 0;
                    this.timerPaused = false;
                    this.bossTimerStarted = false;
                    GameCanvas.usedMillis = 0L;
                    // skillTier follows the stage index, so later stages allow higher skills.
                    GameCanvas.skillTier = GameCanvas.stage;
                    // The menu image is released to free memory; setScreen(0) loads it again.
                    GameCanvas.menuImage = null;
                    System.gc();
                    GameCanvas.segment = 0;
                    GameCanvas.confirmed = false;
                    GameCanvas.choiceIndex = 0;
                    GameCanvas.dialogSet = 0;
                    GameCanvas.dialogLine = 0;
                    Sprite.cooldown = -1;
                    GameCanvas.dialogActive = false;
                    return;
                }
                case 2: {
                    // Backdrops are shared: stages 0 and 1 use bg0, 2 and 8 use bg1, 3 uses bg2,
                    // and 4 and 5 use bg3.
                    if (GameCanvas.stage == 0 || GameCanvas.stage == 1) {
                        GameCanvas.backgroundImage = Image.createImage("/bg0.png");
                    }
                    if (GameCanvas.stage == 2 || GameCanvas.stage == 8) {
                        GameCanvas.backgroundImage = Image.createImage("/bg1.png");
                    }
                    if (GameCanvas.stage == 3) {
                        GameCanvas.backgroundImage = Image.createImage("/bg2.png");
                    }
                    if (GameCanvas.stage == 4 || GameCanvas.stage == 5) {
                        GameCanvas.backgroundImage = Image.createImage("/bg3.png");
                    }
                    // Stages 5, 7, 8 and 9 use their own layer file names; stage 9 loads only a
                    // front layer.
                    if (GameCanvas.stage == 5) {
                        GameCanvas.frontLayer = Image.createImage("/4m.png");
                        GameCanvas.backLayer = Image.createImage("/4b.png");
                        return;
                    }
                    if (GameCanvas.stage == 7) {
                        GameCanvas.frontLayer = Image.createImage("/6m.png");
                        GameCanvas.backLayer = Image.createImage("/6b.png");
                        return;
                    }
                    if (GameCanvas.stage == 8) {
                        GameCanvas.frontLayer = Image.createImage("/2m.png");
                        GameCanvas.backLayer = Image.createImage("/2b.png");
                        return;
                    }
                    if (GameCanvas.stage == 9) {
                        GameCanvas.frontLayer = Image.createImage("/9m.png");
                        return;
                    }
                    // Other stages build names from the index, so stage 3 loads /3m.png and
                    // /3b.png.
                    GameCanvas.frontLayer = Image.createImage(new StringBuffer().append("/").append(GameCanvas.stage).append("m.png").toString());
                    GameCanvas.backLayer = Image.createImage(new StringBuffer().append("/").append(GameCanvas.stage).append("b.png").toString());
                    return;
                }
                case 3: {
                    // Reads tiles, placements and object records for the stage, then clears object
                    // bindings.
                    loadLevel();
                    return;
                }
                case 4: {
                    return;
                }
                case 5: {
                    if (GameCanvas.stage != 0 && GameCanvas.stage == 1) {
                        return;
                    }
                    break;
                }
                case 6: {
                    if (GameCanvas.stage != 0 && GameCanvas.stage != 1 && GameCanvas.stage != 2 && GameCanvas.stage == 3) {
                        return;
                    }
                    break;
                }
                case 7: {
                    if (GameCanvas.stage != 1 && GameCanvas.stage != 2 && GameCanvas.stage != 3 && GameCanvas.stage != 4 && GameCanvas.stage != 5 && GameCanvas.stage == 6) {
                        return;
                    }
                    break;
                }
                case 8: {
                    if (GameCanvas.stage != 3 && GameCanvas.stage != 4 && GameCanvas.stage != 5 && GameCanvas.stage == 6) {
                        return;
                    }
                    break;
                }
                case 9: {
                    if (GameCanvas.stage != 0 && GameCanvas.stage != 2 && GameCanvas.stage == 5) {
                        return;
                    }
                    break;
                }
                case 10: {
                    if (GameCanvas.stage == 4) {
                        return;
                    }
                    break;
                }
                case 11: {
                    if (GameCanvas.stage == 6) {
                        return;
                    }
                    break;
                }
                case 12: {
                    if (GameCanvas.stage == 0) {
                        return;
                    }
                    break;
                }
                case 13: {
                    if (GameCanvas.stage != 0 && GameCanvas.stage == 1) {
                        return;
                    }
                    break;
                }
                case 14: {
                    if (GameCanvas.stage != 0 && GameCanvas.stage == 1) {
                        return;
                    }
                    break;
                }
                case 15: {
                    if (GameCanvas.stage != 3 && GameCanvas.stage != 4 && GameCanvas.stage != 5 && GameCanvas.stage == 6) {
                        return;
                    }
                    break;
                }
                case 16: {
                    // setupLevel runs after loadLevel and resets the camera and bounds for play.
                    setupLevel();
                    // Stages 2 and 8 read /l.png as raw bytes so its palette can be replaced
                    // before images[3] is rebuilt from them.
                    if (GameCanvas.stage == 2 || GameCanvas.stage == 8) {
                        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/l.png"));
                        dataInputStream.available();
                        GameCanvas.resourceBytes = new byte[dataInputStream.available()];
                        dataInputStream.readFully(GameCanvas.resourceBytes);
                        dataInputStream.close();
                        loadPalette(0);
                    }
                    if (GameCanvas.stage == 3) {
                        // Stage 3 loads images[3] from /l.png again.
                        GameCanvas.images[3] = Image.createImage("/l.png");
                        return;
                    }
                    break;
                }
                case 17: {
                    // Clears the camera target for the new stage.
                    GameCanvas.focusSprite = null;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Recolors the shared tile image with palette index; paletteNames and palettes each hold one
     * entry.
     */
    private static final void loadPalette(final int index) {
        findPalette(index);
    }
    // Replaces the PLTE chunk of the loaded PNG with the palette from paletteNames and rebuilds the image
    private static void findPalette(final int index) {
        // PNG chunks start after the 8-byte signature. Each chunk has a 4-byte big-endian length,
        // a 4-byte type, its data and a 4-byte CRC.
        int chunk = 8;
        while (true) {
            if (GameCanvas.resourceBytes[chunk + 4] == 80 && GameCanvas.resourceBytes[chunk + 5] == 76 && GameCanvas.resourceBytes[chunk + 6] == 84 && GameCanvas.resourceBytes[chunk + 7] == 69) {
                GameCanvas.paletteLength = readInt32(GameCanvas.resourceBytes, chunk);
                // Three bytes per palette entry, so a length of 48 gives 16 colors.
                GameCanvas.paletteCount = GameCanvas.paletteLength / 3;
                GameCanvas.paletteOffset = chunk + 8;
                // The palette buffer is sized from the PNG's own PLTE length, and the file is
                // opened through the String class's resource lookup.
                final DataInputStream dataInputStream = new DataInputStream(GameCanvas.paletteNames[index].getClass().getResourceAsStream(GameCanvas.paletteNames[index]));
                try {
                    GameCanvas.palettes[index] = new byte[GameCanvas.paletteCount * 3];
                    dataInputStream.read(GameCanvas.palettes[index]);
                    dataInputStream.close();
                }
                catch (Exception up) {
                    System.out.println("loadPalette failed");
                }
                // Copies the new colors over the PLTE data in place.
                for (int j = 0; j < GameCanvas.paletteCount * 3; ++j) {
                    GameCanvas.resourceBytes[GameCanvas.paletteOffset + j] = GameCanvas.palettes[index][j];
                }
                // Only palette 0 is rebuilt into images[3]. paletteNames and palettes each have
                // one entry, so index must be 0.
                if (index == 0) {
                    GameCanvas.images[3] = Image.createImage(GameCanvas.resourceBytes, 0, GameCanvas.resourceBytes.length);
                }
                return;
            }
            // Moves to the next chunk past the 8 header bytes, the data and the 4-byte CRC, so a
            // chunk of length 13 moves ahead 25 bytes.
            GameCanvas.paletteLength = readInt32(GameCanvas.resourceBytes, chunk);
            chunk += 8 + GameCanvas.paletteLength + 4;
        }
    }

    /**
     * Big-endian 32-bit read. Adding 256 for a negative byte undoes Java's signed bytes, so 00 00
     * 01 2C gives 300.
     */
    private static final int readInt32(final byte[] bytes, final int offset) {
        int value = 0;
        for (int i = 0; i <= 3; ++i) {
            value <<= 8;
            value += bytes[i + offset];
            if (bytes[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }

    /**
     * Drops every per-stage reference so the garbage collector can reclaim them before the next
     * load, and marks the level as not loaded.
     */
    private static final void releaseStage() {
        GameCanvas.tileRects = null;
        GameCanvas.objectPositions = null;
        GameCanvas.levelData = null;
        GameCanvas.objectOffsets = null;
        GameCanvas.objectSlots = null;
        GameCanvas.levelLoaded = false;
        GameCanvas.frontLayer = null;
        GameCanvas.backLayer = null;
        GameCanvas.backgroundImage = null;
        System.gc();
    }
    /**
     * Switches screen, resets tick and menuCursor, and does the new screen's entry work before its
     * first paint.
     */
    public final void setScreen(final byte screen) {
        GameCanvas.screenState = screen;
        GameCanvas.tick = 0;
        GameCanvas.menuCursor = 0;
        switch (GameCanvas.screenState) {
            case 0: {
                // Entering the menu frees stage data, then makes sure the hud sprite and menu
                // image exist.
                releaseStage();
                // The hud sprite is created once as type 23 and reused on later visits to
                // the menu.
                if (GameCanvas.hud == null) {
                    GameCanvas.hud = new Sprite();
                    GameCanvas.hud.setType(23);
                }
                if (GameCanvas.menuImage == null) {
                    try {
                        GameCanvas.menuImage = Image.createImage("/menu.png");
                    }
                    catch (Exception ignored) {}
                }
                break;
            }
            case 2: {
                // Play starts from tick 1, so its first frame sees 2.
                GameCanvas.tick = 1;
                break;
            }
            case 4: {
                // Each clear grants a skill point. stage has already advanced, so stage - 1 is the
                // one cleared: clearing index 2 makes stage 3, updates bestScores[2] and unlocks
                // index 3.
                ++GameCanvas.skillPoints;
                releaseStage();
                // Negative gold is clamped to 0 before it is compared with the best score.
                if (GameCanvas.gold < 0) {
                    GameCanvas.gold = 0;
                }
                if (GameCanvas.bestScores[GameCanvas.stage - 1] < GameCanvas.gold) {
                    GameCanvas.bestScores[GameCanvas.stage - 1] = GameCanvas.gold;
                }
                // Clearing the last stage, index 11, makes stage 12, which has no unlock flag.
                if (GameCanvas.stage < 12) {
                    GameCanvas.unlockedStages[GameCanvas.stage] = 1;
                }
                // The hero is reset to the origin for its pose on the result screen.
                Sprite.hero.posX = 0;
                Sprite.hero.posY = 0;
                Sprite.hero.setAction(1, false);
                // Progress is saved at every clear.
                saveRecords();
                break;
            }
            case 5: {
                // The hero is reset to the origin with action 19 for the failure screen.
                Sprite.hero.posX = 0;
                Sprite.hero.posY = 0;
                Sprite.hero.setAction(19, false);
                releaseStage();
                break;
            }
            case 9: {
                // Stage select starts a fresh run: 2 lives and no gold.
                GameCanvas.lives = 2;
                GameCanvas.gold = 0;
                break;
            }
            case 13: {
                // Saved so the skill screen can use the hero for previews and put it back on
                // return.
                this.savedX = Sprite.hero.posX;
                this.savedY = Sprite.hero.posY;
                this.savedAction = Sprite.hero.action;
                this.savedFacing = Sprite.hero.flags[0];
                Sprite.hero.posX = 0;
                Sprite.hero.posY = 0;
                Sprite.hero.flags[0] = false;
                break;
            }
            case 51: {
                try {
                    // The logo shown by screen 51 and on the first startup loading frame; a load
                    // failure leaves it unset.
                    GameCanvas.logoImage = Image.createImage("/logo.png");
                }
                catch (Exception ignored) {}
                break;
            }
            default: {
                break;
            }
        }
        // Collect garbage after each screen change, since the entry work may have dropped large
        // images or level data.
        System.gc();
    }
    /**
     * Fills the whole screen with black under a full-screen clip.
     */
    private static final void clearScreen(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    /**
     * True when key 5 or -5 (bit 0x20) or -6 (bit 0x2000) was newly pressed. It then clears all
     * input, so a second confirm check in the same frame returns false.
     */
    public static final boolean confirmPressed() {
        if ((GameCanvas.pressedKeys & 0x20) == 0x0 && (GameCanvas.pressedKeys & 0x2000) == 0x0) {
            return false;
        }
        clearInput();
        return true;
    }
    /**
     * Wraps value plus offset into 0 to size - 1. Adding size first keeps small negative sums
     * positive: value 0, offset -1 and size 5 give 4.
     */
    public static final int wrapIndex(final int value, final int size, final int offset) {
        return (value + offset + size) % size;
    }
    /**
     * Inclusive range: min 3 and max 5 give abs(nextInt) % 3 + 3, which is 3, 4 or 5.
     */
    public static final int randomRange(final int min, final int max) {
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }
    /**
     * Draws the play HUD over the scene; it draws nothing when there is no hero.
     */
    private static void drawHud(final Graphics graphics) {
        if (Sprite.hero == null) {
            return;
        }
        // The top 39 rows of hudImage go at the top of the screen. Drawing the image at y 149
        // under a clip of y 188 to 207 shows its rows 39 to 58 at the bottom.
        graphics.setClip(0, 0, 176, 39);
        graphics.drawImage(GameCanvas.hudImage, 0, 0, 0);
        graphics.setClip(0, 188, 176, 20);
        graphics.drawImage(GameCanvas.hudImage, 0, 149, 0);
        // Bar width is 97 pixels scaled by health over the difficulty's maximum: 50 of 200 gives
        // 4850 / 200 = 24 pixels.
        final int barWidth = Sprite.hero.health * 97 / Sprite.healthTable[GameCanvas.difficulty][0];
        graphics.setClip(43, 19, 97, 6);
        // A red background and a yellow fill show lost health as red.
        graphics.setColor(220, 2, 4);
        graphics.fillRect(43, 19, 97, 6);
        graphics.setColor(255, 254, 0);
        graphics.fillRect(43, 19, barWidth, 6);
        graphics.setClip(80, 1, 10, 20);
        graphics.setColor(16777215);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString(new StringBuffer().append("").append(GameCanvas.lives).toString(), 80, 1, 0);
        graphics.setClip(130, 1, 50, 20);
        graphics.setColor(16776960);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString(new StringBuffer().append("x").append(GameCanvas.gold).toString(), 130, 1, 0);
        // Names the skill in the selected equipped slot, centred by drawText's align 2.
        drawText(GameCanvas.skillNames[GameCanvas.equippedSkills[Sprite.selectedSlot]], 10, 192, graphics, 2, 255, 255, 255, 0, 208, false, true);
        // Each pool sprite of type 5, 6 or 7 with health 0 or more draws its bar at the same place
        // above the bottom strip, so the last one in pool order ends up on top.
        for (int i = 0; i < 30; ++i) {
            final Sprite sprite;
            if ((sprite = GameCanvas.sprites[i]).health >= 0 && (sprite.type == 5 || sprite.type == 6 || sprite.type == 7)) {
                drawHealthBar(graphics, sprite, 0, 187, 176);
            }
        }
    }
    /**
     * Fills a 5-pixel bar in a color chosen by health band, then paints the missing share red from
     * the right end.
     */
    private static final void drawHealthBar(final Graphics graphics, final Sprite sprite, final int x, final int y, final int width) {
        graphics.setClip(x, y, width, 5);
        final short health;
        // Color bands step every 100 health; all values from 501 to 1000 share white.
        if ((health = sprite.health) <= 100) {
            graphics.setColor(255, 244, 0);
        }
        else if (health > 100 && health <= 200) {
            graphics.setColor(186, 215, 51);
        }
        else if (health > 200 && health <= 300) {
            graphics.setColor(27, 230, 5);
        }
        else if (health > 300 && health <= 400) {
            graphics.setColor(5, 164, 230);
        }
        else if (health > 400 && health <= 500) {
            graphics.setColor(255, 255, 0);
        }
        else if ((health > 500 && health <= 600) || (health > 600 && health <= 700) || (health > 700 && health <= 800) || (health > 800 && health <= 900) || (health > 900 && health <= 1000)) {
            graphics.setColor(255, 255, 255);
        }
        graphics.fillRect(x, y, width, 5);
        // Missing pixels are width - width * health / max. Width 176, health 300 and max 400 give
        // 176 - 132 = 44, so x 132 to 175 turns red.
        final int missing = width - width * sprite.health / Sprite.healthTable[GameCanvas.difficulty][sprite.type];
        graphics.setClip(x + width - missing, y, missing, 5);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(x + width - missing, y, missing, 5);
    }
    /**
     * Requires skillPoints at least the cost, skillTier at least skillTiers[skill], the skill
     * available, and not yet learned. Skills 3 and 6 both make skill 7 available.
     */
    private static boolean learnSkill(final byte skill) {
        if (GameCanvas.skillPoints >= GameCanvas.skillCosts[skill] && GameCanvas.skillTier >= GameCanvas.skillTiers[skill] && GameCanvas.skillAvailable[skill] == 1 && GameCanvas.skillLearned[skill] != 1) {
            // Points are spent before the switch unlocks the following skills.
            GameCanvas.skillPoints -= GameCanvas.skillCosts[skill];
            // Learning a skill makes the next skills in the tree available
            switch (skill) {
                case 1: {
                    GameCanvas.skillAvailable[2] = 1;
                    GameCanvas.skillAvailable[4] = 1;
                    break;
                }
                case 2: {
                    GameCanvas.skillAvailable[3] = 1;
                    break;
                }
                case 3: {
                    GameCanvas.skillAvailable[7] = 1;
                    break;
                }
                case 4: {
                    GameCanvas.skillAvailable[5] = 1;
                    break;
                }
                case 5: {
                    GameCanvas.skillAvailable[6] = 1;
                    break;
                }
                case 6: {
                    GameCanvas.skillAvailable[7] = 1;
                    break;
                }
                case 7: {
                    break;
                }
                default: {
                    // Skill 0 is the only other index that reaches here. It starts learned, so the
                    // first check already refuses it.
                    return true;
                }
            }
            GameCanvas.skillLearned[skill] = 1;
            return true;
        }
        return false;
    }
    /**
     * True when -7 (bit 0x800) or -11 (bit 0x4000) was newly pressed; clears input like
     * confirmPressed.
     */
    private static boolean actionPressed() {
        if ((GameCanvas.pressedKeys & 0x800) == 0x0 && (GameCanvas.pressedKeys & 0x4000) == 0x0) {
            return false;
        }
        clearInput();
        return true;
    }
    /**
     * True when -6 (bit 0x2000) was newly pressed. That bit also satisfies confirmPressed, so
     * screens that check both see only the first check.
     */
    private static boolean cancelPressed() {
        if ((GameCanvas.pressedKeys & 0x2000) != 0x0) {
            clearInput();
            return true;
        }
        return false;
    }
    /**
     * True on bit 0x1 or 0x4, which keyPressed sets for keys 4 and 2 and codes -3 and -1; clears
     * input on a hit.
     */
    public static final boolean upPressed() {
        if ((GameCanvas.pressedKeys & 0x1) == 0x0 && (GameCanvas.pressedKeys & 0x4) == 0x0) {
            return false;
        }
        clearInput();
        return true;
    }
    /**
     * True on bit 0x2 or 0x8, keys 6 and 8 and codes -4 and -2; clears input on a hit.
     */
    public static final boolean downPressed() {
        if ((GameCanvas.pressedKeys & 0x2) == 0x0 && (GameCanvas.pressedKeys & 0x8) == 0x0) {
            return false;
        }
        clearInput();
        return true;
    }
    /**
     * Ticks and paints the hud sprite once it exists, on the menu and during play.
     */
    private static void updateHud() {
        if (GameCanvas.hud != null) {
            GameCanvas.hud.tick();
            GameCanvas.hud.paint();
        }
    }

    /**
     * Scrolls text up from the bottom edge as offset grows, since y = 208 - offset.
     */
    private static boolean drawBottomText(final Graphics graphics, final String s, final int offset) {
        // Centred white lines, clipped to the whole screen height.
        return drawText(s, 5, 208 - offset, graphics, 2, 255, 255, 255, 0, 208, false, false);
    }
    // Draws text split into lines at '&'; returns true once the last line is above y 23
    public static final boolean drawText(final String s, final int x, final int y, final Graphics graphics, final int align, final int red, final int green, final int blue, final int clipTop, final int clipBottom, final boolean bitmapFont, final boolean outlined) {
        int lineStart = 0;
        int pos = 0;
        int lineX = x;
        int lineY = y;
        // The split is cached by string content and textLines is shared, so two different strings
        // drawn alternately are both split again every frame.
        if (!GameCanvas.lastText.equals(s)) {
            GameCanvas.lastText = s;
            GameCanvas.textLineCount = 0;
            // Each '&' ends a line, so 'a&b' gives two lines, and a trailing '&' adds no empty
            // line.
            while (true) {
                if (pos < s.length() && s.charAt(pos) != '&') {
                    ++pos;
                    continue;
                }
                GameCanvas.textLines[GameCanvas.textLineCount++] = s.substring(lineStart, pos);
                lineStart = ++pos;
                if (pos >= s.length()) {
                    break;
                }
            }
        }
        for (int i = 0; i < GameCanvas.textLineCount; ++i) {
            if (!bitmapFont) {
                try {
                    // The clip covers the full width from clipTop to clipBottom. The outlined path
                    // resets the clip to the whole screen, so there these bounds do not apply.
                    graphics.setClip(0, clipTop, 176, clipBottom - clipTop);
                    graphics.setFont(GameCanvas.smallFont);
                    graphics.setColor(red, green, blue);
                    // Align 2 ignores x and centres on x 88 with anchor 17 (horizontal centre,
                    // top). Outlined text gets a (1, 41, 190) outline.
                    if (align == 2) {
                        if (outlined) {
                            drawOutlinedText(GameCanvas.graphics, red, green, blue, GameCanvas.textLines[i], 1, 41, 190, 88, lineY, 17, GameCanvas.smallFont);
                        }
                        else {
                            graphics.drawString(GameCanvas.textLines[i], 88, lineY, 17);
                        }
                    }
                    else if (align == 1) {
                        graphics.drawString(GameCanvas.textLines[i], x, lineY, 24);
                    }
                    else {
                        graphics.drawString(GameCanvas.textLines[i], x, lineY, align);
                    }
                }
                catch (Exception ignored) {}
            }
            else {
                final char[] charArray = GameCanvas.textLines[i].toCharArray();
                // Six pixels per character: 10 characters centre at (176 - 60) / 2 = 58, and right
                // alignment starts 60 pixels left of x.
                if (align == 2) {
                    lineX = (176 - 6 * charArray.length) / 2;
                }
                else if (align == 1) {
                    lineX = x - charArray.length * 6;
                }
                for (int j = 0; j < charArray.length; ++j) {
                    drawChar(charArray[j], lineX, lineY, graphics);
                    lineX += 6;
                }
            }
            lineX = x;
            // Lines are 17 pixels apart. The return tests the y below the last line, so three
            // lines from y 0 end at 51.
            lineY += 17;
        }
        return lineY < 23;
    }
    private static final void drawChar(final char c, final int x, final int y, final Graphics graphics) {
        graphics.setClip(x, y, 5, 7);
    }

    /**
     * Draws the string four times in the outline color, shifted one pixel left, right, up and
     * down, then once on top in the main color. The clip is reset to the full screen first.
     */
    public static final void drawOutlinedText(final Graphics graphics, final int red, final int green, final int blue, final String s, final int outlineRed, final int outlineGreen, final int outlineBlue, final int x, final int y, final int anchor, final Font font) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(font);
        graphics.setColor(outlineRed, outlineGreen, outlineBlue);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(s, x, y, anchor);
    }
    /**
     * Builds the 30-sprite pool and the draw-order array during startup loading; initObjects and
     * every spawn rely on them.
     */
    private static void createSprites() {
        GameCanvas.sprites = new Sprite[30];
        for (int i = 0; i < 30; ++i) {
            (GameCanvas.sprites[i] = new Sprite()).reset();
        }
        GameCanvas.drawOrder = new Sprite[30];
    }
    /**
     * Takes a free pool sprite, gives it the type and activates it, or returns null when all 30
     * are in use.
     */
    public static final Sprite spawnSprite(final int type) {
        final int freeSprite;
        if ((freeSprite = findFreeSprite()) >= 0) {
            final Sprite sprite;
            (sprite = GameCanvas.sprites[freeSprite]).setType(type);
            sprite.activate();
            return sprite;
        }
        return null;
    }
    /**
     * Claims the first dead sprite by clearing dead at once, so two calls in one frame get
     * different sprites. Returns -1 when all 30 are live.
     */
    public static final int findFreeSprite() {
        for (int i = 0; i < 30; ++i) {
            final Sprite sprite;
            if ((sprite = GameCanvas.sprites[i]).dead) {
                sprite.dead = false;
                return i;
            }
        }
        return -1;
    }
    /**
     * While Sprite.paused, the sort is skipped and the previous order is kept. Dead sprites are
     * skipped when drawing.
     */
    private static final void drawSprites() {
        if (!Sprite.paused) {
            sortDrawOrder(0, GameCanvas.drawOrder.length - 1);
        }
        for (int i = 0; i < 30; ++i) {
            final Sprite sprite;
            if (!(sprite = GameCanvas.drawOrder[i]).dead) {
                sprite.draw(GameCanvas.cameraX, GameCanvas.cameraY, true);
            }
        }
    }
    // Quicksort of drawOrder by sortY
    private static final void sortDrawOrder(final int low, final int high) {
        if (high <= low) {
            return;
        }
        // Partitions around the last element. The left scan needs no bound check because the pivot
        // itself, at index high, stops it. The right scan stops at low. Sorting ascending by sortY
        // means sprites with larger sortY are drawn later, over the others.
        int left = low - 1;
        int right = high;
        while (true) {
            final int pivot = GameCanvas.drawOrder[high].sortY;
            while (GameCanvas.drawOrder[++left].sortY < pivot) {}
            while (pivot < GameCanvas.drawOrder[--right].sortY && right != low) {}
            if (left >= right) {
                break;
            }
            final Sprite sprite = GameCanvas.drawOrder[left];
            GameCanvas.drawOrder[left] = GameCanvas.drawOrder[right];
            GameCanvas.drawOrder[right] = sprite;
        }
        // Puts the pivot into its final place at left, then sorts each side.
        final Sprite sprite2 = GameCanvas.drawOrder[left];
        GameCanvas.drawOrder[left] = GameCanvas.drawOrder[high];
        GameCanvas.drawOrder[high] = sprite2;
        sortDrawOrder(low, left - 1);
        sortDrawOrder(left + 1, high);
    }
    /**
     * offset is an object record offset. Bit 0x8 of byte offset + 4 must be set, and bit 0x4
     * makes the object count as visible anywhere. Otherwise its box (left at offset + 10, top
     * offset + 12, right offset + 14, bottom offset + 16) must overlap the 176 by 208 view.
     */
    private static final boolean isObjectVisible(final int offset) {
        final byte[] data;
        if (((data = GameCanvas.levelData)[offset + 4] & 0x8) != 0x0 && (data[offset + 4] & 0x2) != 0x1) {
            if ((data[offset + 4] & 0x4) != 0x0) {
                return true;
            }
            final int bottom = readShort(data, offset + 16);
            final int right = readShort(data, offset + 14);
            // With camera x 100, a box from x 250 to 300 overlaps, because 100 <= 300 and 100 +
            // 176 = 276 >= 250.
            if (GameCanvas.cameraX <= right && GameCanvas.cameraY <= bottom) {
                final int top = readShort(data, offset + 12);
                final int left = readShort(data, offset + 10);
                if (GameCanvas.cameraX + 176 >= left && GameCanvas.cameraY + 208 >= top) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }
    /**
     * Reads the tile data from /t.p, then animation sets 0 to 22 from /0.ani to /22.ani in order.
     * Errors are printed, and the method returns 0 either way.
     */
    private int loadAnimations() {
        try {
            DataInputStream dataInputStream;
            Sprite.loadTiles(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/t.p")));
            Sprite.allocate(23);
            for (int i = 0; i < 23; ++i) {
                Sprite.loadAnimations(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(i).append(".ani").toString())), i);
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }
    /**
     * Creates the sound bank and loads its sounds during startup loading.
     */
    private static void initSound() {
        GameCanvas.audio = new SoundBank();
        SoundBank.loadSounds();
    }
    /**
     * Big-endian 16-bit read in which only the low byte is made unsigned, so the high byte keeps
     * the sign: 01 2C gives 300, FF FF gives -1 and 00 FF gives 255.
     */
    public static final int readShort(final byte[] bytes, int offset) {
        final int high = bytes[offset++] << 8;
        int value = high + bytes[offset];
        if (bytes[offset] < 0) {
            value += 256;
        }
        return value;
    }
    /**
     * Like readInt32, but little-endian: the byte at offset + 3 is the most significant. Bytes 2C
     * 01 00 00 give 300, the order saveRecords writes.
     */
    private static final int readIntLE(final byte[] bytes, final int offset) {
        int value = 0;
        for (int i = 3; i >= 0; --i) {
            value <<= 8;
            value += bytes[i + offset];
            if (bytes[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }
    /**
     * Stops the music only when getState returns 0, and ignores any error. Called when run exits
     * and on hideNotify.
     */
    private static void stopSound() {
        try {
            if (GameCanvas.bgMusic != null && GameCanvas.bgMusic.getState() == 0) {
                GameCanvas.bgMusic.stop();
            }
        }
        catch (Exception up) {}
    }
    /**
     * Reads /l<stage>.p, such as /l4.p for stage 4. The file holds two byte counts of tile
     * rectangles with four shorts each; then objectStart and objectTotal; then one placement per
     * entry as a byte tile code and x, y shorts; then the object count, the data length and the
     * object data. Errors are printed and can leave the level partly loaded.
     */
    private static void loadLevel() {
        try {
            // The String class's getResourceAsStream is used to reach the absolute resource path.
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/l").append(GameCanvas.stage).append(".p").toString()));
            GameCanvas.staticTileCount = dataInputStream.readByte();
            GameCanvas.dynamicTileCount = dataInputStream.readByte();
            GameCanvas.tileRects = new short[GameCanvas.staticTileCount + GameCanvas.dynamicTileCount][4];
            for (int i = 0; i < GameCanvas.staticTileCount + GameCanvas.dynamicTileCount; ++i) {
                GameCanvas.tileRects[i][0] = dataInputStream.readShort();
                GameCanvas.tileRects[i][1] = dataInputStream.readShort();
                GameCanvas.tileRects[i][2] = dataInputStream.readShort();
                GameCanvas.tileRects[i][3] = dataInputStream.readShort();
            }
            GameCanvas.objectStart = dataInputStream.readShort();
            GameCanvas.objectTotal = dataInputStream.readShort();
            GameCanvas.objectPositions = new short[GameCanvas.objectStart + GameCanvas.objectTotal][3];
            for (int j = 0; j < GameCanvas.objectStart + GameCanvas.objectTotal; ++j) {
                // readByte is signed, so a code with bit 0x80 is stored as negative. After sign
                // extension, drawTile's 0x80 and 0x3F masks still read the right bits: 0x85 stays
                // flip plus tile 5.
                GameCanvas.objectPositions[j][0] = dataInputStream.readByte();
                GameCanvas.objectPositions[j][1] = dataInputStream.readShort();
                GameCanvas.objectPositions[j][2] = dataInputStream.readShort();
            }
            GameCanvas.objectCount = dataInputStream.readShort();
            final short dataLength;
            GameCanvas.levelData = new byte[dataLength = dataInputStream.readShort()];
            dataInputStream.readFully(GameCanvas.levelData, 0, dataLength);
            GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
            // Records start after the 2-byte count at offset 0 and each begins with its length, so
            // a first record of length 20 puts the second at 22.
            int offset = 2;
            for (int k = 0; k < GameCanvas.objectCount; ++k) {
                GameCanvas.objectOffsets[k] = offset;
                offset += readShort(GameCanvas.levelData, offset);
            }
            // initObjects resets the pool, reads the count again from levelData and unbinds every
            // object.
            initObjects();
            dataInputStream.close();
        }
        catch (Exception up) {
            up.printStackTrace();
        }
    }

    /**
     * Startup loading on screen 6, one step per tick. Tick 1 frees the logo and builds the sprite
     * pool, 2 loads sound, 3 the save, 4 the animations, and 5 to 23 load shared images into fixed
     * slots plus the HUD and frame images. Splitting the work lets paint draw the bar between
     * loads; an exception is printed and that step skipped.
     */
    private final void loadImagesStep()
    {
        try
        {
            switch (tick)
            {
                case 1: {
                    // paint has already drawn the logo on this frame, so it can be released.
                    GameCanvas.logoImage = null;
                    createSprites();
                    break;
                }
                case 2: {
                    initSound();
                    break;
                }
                case 3: {
                    GameCanvas.recordsLoaded = loadRecords();
                    break;
                }
                case 4: {
                    this.loadAnimations();
                    break;
                }
                case 5: {
                    GameCanvas.images[0] = Image.createImage("/bao-jing-zhuang-zhi.png");
                    GameCanvas.images[19] = Image.createImage("/pp.png");
                    break;
                }
                case 6: {
                    GameCanvas.images[1] = Image.createImage("/xp.png");
                    break;
                }
                case 7: {
                    GameCanvas.images[2] = Image.createImage("/liang-cao-dui-po-sui-dong-h.png");
                    GameCanvas.images[20] = Image.createImage("/bt.png");
                    break;
                }
                case 8: {
                    // Slot 3 is the image later recolored or reloaded during some stage loads.
                    GameCanvas.images[3] = Image.createImage("/l.png");
                    break;
                }
                case 9: {
                    GameCanvas.images[4] = Image.createImage("/luoshi.png");
                    GameCanvas.images[21] = Image.createImage("/pen-de-huo.png");
                    break;
                }
                case 10: {
                    GameCanvas.images[5] = Image.createImage("/ym.png");
                    break;
                }
                case 11: {
                    GameCanvas.images[6] = Image.createImage("/gj.png");
                    break;
                }
                case 12: {
                    GameCanvas.images[7] = Image.createImage("/huopen.png");
                    break;
                }
                case 13: {
                    GameCanvas.images[8] = Image.createImage("/jiangli.png");
                    break;
                }
                case 14: {
                    GameCanvas.images[9] = Image.createImage("/fire.png");
                    break;
                }
                case 15: {
                    GameCanvas.images[10] = Image.createImage("/muxiang.png");
                    GameCanvas.images[24] = Image.createImage("/mu-zha-lan.png");
                    break;
                }
                case 16: {
                    GameCanvas.images[11] = Image.createImage("/huokeng.png");
                    break;
                }
                case 17: {
                    GameCanvas.images[12] = Image.createImage("/zlp.png");
                    break;
                }
                case 18: {
                    GameCanvas.images[13] = Image.createImage("/lbp.png");
                    break;
                }
                case 19: {
                    GameCanvas.images[14] = Image.createImage("/dashitou.png");
                    break;
                }
                case 20: {
                    GameCanvas.images[15] = Image.createImage("/daoju.png");
                    GameCanvas.images[23] = Image.createImage("/pen-huo-che.png");
                    break;
                }
                case 21: {
                    GameCanvas.images[16] = Image.createImage("/yingzi3-1.png");
                    break;
                }
                case 22: {
                    GameCanvas.images[17] = Image.createImage("/xp2.png");
                    GameCanvas.images[22] = Image.createImage("/changjing7-3.png");
                    break;
                }
                case 23: {
                    GameCanvas.images[18] = Image.createImage("/daodiyanwu.png");
                    GameCanvas.hudImage = Image.createImage("/ui.png");
                    GameCanvas.iconFrame = Image.createImage("/is.png");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception up)
        {
            up.printStackTrace();
        }
    }
    /**
     * Resets the camera, then sets the stage's width, height, view width and cull margin; unknown
     * stages keep the previous values. levelEnd is recomputed last, so stage 7's width of 626
     * gives 450.
     */
    private static final void setupLevel() {
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.minCameraX = 0;
        if (!GameCanvas.levelLoaded) {
            GameCanvas.levelLoaded = true;
        }
        switch (GameCanvas.stage) {
            case 0: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1512;
                GameCanvas.levelHeight = 78;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 1: {
                GameCanvas.cullMargin = 116;
                GameCanvas.levelWidth = 1505;
                GameCanvas.levelHeight = 88;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 2: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1480;
                GameCanvas.levelHeight = 88;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 3: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1480;
                GameCanvas.levelHeight = 100;
                GameCanvas.viewWidth = 168;
                break;
            }
            case 4: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1512;
                GameCanvas.levelHeight = 68;
                GameCanvas.viewWidth = 168;
                break;
            }
            case 5: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1512;
                GameCanvas.levelHeight = 74;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 6: {
                GameCanvas.cullMargin = 97;
                GameCanvas.levelWidth = 1490;
                GameCanvas.levelHeight = 106;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 7: {
                GameCanvas.cullMargin = 97;
                GameCanvas.levelWidth = 626;
                GameCanvas.levelHeight = 68;
                GameCanvas.viewWidth = 160;
                break;
            }
            case 8: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1512;
                GameCanvas.levelHeight = 96;
                GameCanvas.viewWidth = 168;
                break;
            }
            case 9: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 450;
                GameCanvas.levelHeight = 96;
                GameCanvas.viewWidth = 168;
                break;
            }
            case 10: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1422;
                GameCanvas.levelHeight = 106;
                GameCanvas.viewWidth = 168;
                break;
            }
            case 11: {
                GameCanvas.cullMargin = 72;
                GameCanvas.levelWidth = 1512;
                GameCanvas.levelHeight = 72;
                GameCanvas.viewWidth = 168;
                break;
            }
            default: {
                break;
            }
        }
        GameCanvas.levelEnd = GameCanvas.levelWidth - 176;
    }
    /**
     * Binds a free pool sprite to object record slot, stores the binding and loads the sprite's
     * state from the record. It returns null when the pool is full, and updateSprites tries that
     * object again next frame.
     */
    private static Sprite spawnObject(final int slot) {
        final int freeSprite;
        if ((freeSprite = findFreeSprite()) >= 0) {
            final Sprite sprite;
            (sprite = GameCanvas.sprites[freeSprite]).slot = slot;
            GameCanvas.objectSlots[slot] = freeSprite;
            sprite.readState(GameCanvas.levelData, GameCanvas.objectOffsets[slot]);
            sprite.activate();
            return sprite;
        }
        return null;
    }
    /**
     * Resets all 30 pool sprites so no sprite from the previous stage survives. It then reads the
     * record count from levelData and marks every object unspawned.
     */
    private static final void initObjects() {
        for (int i = 0; i < 30; ++i) {
            GameCanvas.sprites[i].reset();
        }
        GameCanvas.objectCount = readShort(GameCanvas.levelData, 0);
        GameCanvas.objectSlots = null;
        System.gc();
        GameCanvas.objectSlots = new int[GameCanvas.objectCount];
        for (int j = 0; j < GameCanvas.objectCount; ++j) {
            GameCanvas.objectSlots[j] = -1;
        }
    }
    /**
     * Unbinds the sprite from its record and writes its state back. When the object is visible
     * again it respawns from where it left off.
     */
    public static final void releaseObject(final Sprite sprite) {
        GameCanvas.objectSlots[sprite.slot] = -1;
        sprite.writeState(GameCanvas.levelData, GameCanvas.objectOffsets[sprite.slot]);
    }
    /**
     * Spawns each unbound object whose record is visible, ticks every live sprite, and refills
     * drawOrder for sorting. Unless sceneReady is set or lives is below 0, it then moves the
     * camera. Sprites spawned this frame are ticked in the same pass.
     */
    private static final void updateSprites() {
        for (int i = 0; i < GameCanvas.objectCount; ++i) {
            if (GameCanvas.objectSlots[i] == -1 && isObjectVisible(GameCanvas.objectOffsets[i])) {
                spawnObject(i);
            }
        }
        for (int j = 0; j < 30; ++j) {
            final Sprite sprite;
            if (!(sprite = GameCanvas.sprites[j]).dead) {
                sprite.tick();
            }
            GameCanvas.drawOrder[j] = GameCanvas.sprites[j];
        }
        if (!GameCanvas.sceneReady && GameCanvas.lives >= 0) {
            updateCamera();
        }
    }
    /**
     * Draws tile tileCode & 0x3F from the front or back layer at screen position (x, y). Bit 0x80
     * mirrors the tile. The clip limits drawing to the tile's width and height, and the whole
     * layer image is offset so the tile's source rectangle lands under the clip.
     */
    private static final void drawTile(final boolean front, final int tileCode, int x, int y) {
        final int index = tileCode & 0x3F;
        int transform = 0;
        if ((tileCode & 0x80) != 0x0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        final Image image = front ? GameCanvas.frontLayer : GameCanvas.backLayer;
        final short srcX = GameCanvas.tileRects[index][0];
        final short srcY = GameCanvas.tileRects[index][1];
        final short width = GameCanvas.tileRects[index][2];
        final short height = GameCanvas.tileRects[index][3];
        // Unmirrored: a tile with source (30, 10) drawn at (100, 40) draws the whole image at (70,
        // 30), so only the source rectangle falls inside the clip.
        if (transform == 0) {
            GameCanvas.graphics.setClip(x, y, width, height);
            x -= srcX;
            y -= srcY;
            GameCanvas.graphics.drawImage(image, x, y, 20);
            return;
        }
        GameCanvas.graphics.setClip(x, y, width, height);
        // A mirrored image also mirrors source x, so the tile starts imageWidth - x - w from the
        // left. In a 200-wide image, a tile at x 30 with width 40 starts at 130, so the image is
        // drawn at x - 130.
        GameCanvas.directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, transform);
    }
    /**
     * Draws the stage's fixed backdrop, then front-layer tiles, then back-layer tiles except on
     * stages 2 and 8. The backdrop does not follow the camera; stages 0 and 1 repeat it at x 0 and
     * 96.
     */
    private static final void drawBackground() {
        final int i = GameCanvas.random.nextInt();
        switch (GameCanvas.stage) {
            case 0:
            case 1: {
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 96, 0, 20);
                break;
            }
            case 2:
            case 8: {
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
                break;
            }
            case 3: {
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
                break;
            }
            case 4:
            case 5: {
                // nextInt() % 5 runs from -4 to 4, so the backdrop jumps between y -9 and -1 every
                // frame.
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, -5 + i % 5, 20);
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 128, -5 + i % 5, 20);
                break;
            }
            default: {
                break;
            }
        }
        // Front-layer placements are culled the same way as in paint.
        for (int j = 0; j < GameCanvas.objectStart; ++j) {
            if (GameCanvas.objectPositions[j][1] > GameCanvas.cameraX - GameCanvas.cullMargin && GameCanvas.objectPositions[j][1] < GameCanvas.cameraX + 176) {
                drawTile(true, GameCanvas.objectPositions[j][0], GameCanvas.objectPositions[j][1] - GameCanvas.cameraX, GameCanvas.objectPositions[j][2]);
            }
        }
        if (GameCanvas.stage != 2 && GameCanvas.stage != 8) {
            for (int k = GameCanvas.objectStart; k < GameCanvas.objectStart + GameCanvas.objectTotal; ++k) {
                if (GameCanvas.objectPositions[k][1] > GameCanvas.cameraX - GameCanvas.cullMargin && GameCanvas.objectPositions[k][1] < GameCanvas.cameraX + 176) {
                    drawTile(false, GameCanvas.objectPositions[k][0], GameCanvas.objectPositions[k][1] - GameCanvas.cameraX, GameCanvas.objectPositions[k][2]);
                }
            }
        }
    }
    /**
     * Moves the camera toward focusSprite by at most 7 pixels per frame and always sets y to 0.
     * Stage 9 has its own clamps and intro slide; other stages add a back limit, segment gates and
     * an end snap.
     */
    private static final void updateCamera() {
        if (GameCanvas.stage == 9) {
            if (GameCanvas.bossIntro) {
                // The intro slides left 5 pixels per frame. Once below 5 it stops and sets
                // Sprite.bossPhase, which starts the boss timer in paint.
                GameCanvas.cameraX -= 5;
                if (GameCanvas.cameraX < 5) {
                    GameCanvas.bossIntro = false;
                    Sprite.bossPhase = true;
                }
                return;
            }
            final int maxX = GameCanvas.cameraX + 7;
            final int minX = GameCanvas.cameraX - 7;
            int targetX;
            int targetY;
            if (GameCanvas.focusSprite == null) {
                targetX = 0;
                targetY = 0;
            }
            else {
                int focusX;
                int lead;
                // flags[0] chooses the lead, placing the focus 117 or 58 pixels from the left
                // edge; x 500 with flags[0] set aims at 383.
                if (GameCanvas.focusSprite.flags[0]) {
                    focusX = GameCanvas.focusSprite.posX >> 8;
                    lead = 117;
                }
                else {
                    focusX = GameCanvas.focusSprite.posX >> 8;
                    lead = 58;
                }
                targetX = focusX - lead;
                targetY = (GameCanvas.focusSprite.sortY >> 8) - 138;
            }
            // Limits motion to 7 pixels, so camera 100 with target 150 moves to 107.
            if (targetX > maxX) {
                targetX = maxX;
            }
            else if (targetX < minX) {
                targetX = minX;
            }
            // Stage 9 keeps the camera between 30 and 333.
            if (targetX > 333) {
                targetX = 333;
            }
            if (targetX < 30) {
                targetX = 30;
            }
            // Whatever the target, y ends up 0.
            if (targetY < 0 || targetY > 0) {
                targetY = 0;
            }
            GameCanvas.cameraX = targetX;
            GameCanvas.cameraY = targetY;
        }
        else {
            final int maxX = GameCanvas.cameraX + 7;
            final int minX = GameCanvas.cameraX - 7;
            int targetX;
            int targetY;
            if (GameCanvas.focusSprite == null) {
                targetX = 0;
                targetY = 0;
            }
            else {
                int focusX;
                int lead;
                if (GameCanvas.focusSprite.flags[0]) {
                    focusX = GameCanvas.focusSprite.posX >> 8;
                    lead = 117;
                }
                else {
                    focusX = GameCanvas.focusSprite.posX >> 8;
                    lead = 58;
                }
                targetX = focusX - lead;
                targetY = (GameCanvas.focusSprite.sortY >> 8) - 138;
            }
            if (targetX > maxX) {
                targetX = maxX;
            }
            else if (targetX < minX) {
                targetX = minX;
            }
            // The camera never scrolls back more than 58 pixels behind its furthest position
            final int trailX = GameCanvas.cameraX - 58;
            // Camera 300 raises minCameraX to 242, and a target of 230 is then lifted to 242.
            if (GameCanvas.minCameraX < trailX) {
                GameCanvas.minCameraX = trailX;
            }
            if (targetX < GameCanvas.minCameraX) {
                targetX = GameCanvas.minCameraX;
            }
            // The camera stops at (segment + 1) * 176, so segment 1 caps it at 352. Only when
            // noEnemiesAhead holds at the cap does segment grow, letting the next frame move on.
            if (targetX > (GameCanvas.segment + 1) * 176) {
                targetX = (GameCanvas.segment + 1) * 176;
                if (noEnemiesAhead()) {
                    ++GameCanvas.segment;
                }
            }
            // Within 50 pixels of levelEnd the camera snaps to it, so levelEnd 1336 and target
            // 1290 give 1336.
            if (targetX > GameCanvas.levelEnd - 50) {
                targetX = GameCanvas.levelEnd;
            }
            if (targetY < 0 || targetY > 0) {
                targetY = 0;
            }
            GameCanvas.cameraX = targetX;
            GameCanvas.cameraY = targetY;
        }
    }
    /**
     * False when any live sprite of type 1 to 7 is left of the hero but right of minCameraX - 100
     * in posX units. The shift applies after the subtraction, so minCameraX 300 gives 200 << 8 =
     * 51200.
     */
    private static final boolean noEnemiesAhead() {
        for (int i = 0; i < 30; ++i) {
            final Sprite sprite;
            if (!(sprite = GameCanvas.sprites[i]).dead && sprite.type > 0 && sprite.type < 8 && sprite.posX < Sprite.hero.posX && sprite.posX > GameCanvas.minCameraX - 100 << 8) {
                return false;
            }
        }
        return true;
    }
    /**
     * False when any live sprite of type 1 to 7 is right of (minCameraX - 100) << 8, wherever the
     * hero is.
     */
    private static final boolean noEnemiesBehind() {
        for (int i = 0; i < 30; ++i) {
            final Sprite sprite;
            if (!(sprite = GameCanvas.sprites[i]).dead && sprite.type > 0 && sprite.type < 8 && sprite.posX > GameCanvas.minCameraX - 100 << 8) {
                return false;
            }
        }
        return true;
    }
    /**
     * When the canvas is hidden during play, switches the hud sprite into its screen mode, sets
     * sceneReady and pauses sprites, once per stage. Music is stopped in every case.
     */
    public final void hideNotify() {
        if (GameCanvas.screenState == 2 && !GameCanvas.sceneReady) {
            Sprite.screenState = 2;
            GameCanvas.hud.loadScreen(true);
            GameCanvas.hud.action = 1;
            GameCanvas.sceneReady = true;
            Sprite.paused = true;
        }
        stopSound();
    }
    public final void showNotify() {
    }
}
