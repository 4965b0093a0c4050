import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The game's canvas: its static state and lookup tables, the constructor, the paint loop
// that dispatches by screen, and the pointer and soft-key handling.
final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite baseTiles;
    private static Sprite midTiles;
    private static Sprite frontTiles;
    private static Sprite topTiles;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backImage;
    public static Random random;
    public static Graphics graphics;
    public static boolean framePainted;
    static int spriteTicks, frameFraction, frameTime;
    public static int[] pixelBuffer;
    public static Image backBuffer;
    /**
     * Stays 0 until the first paint, which keeps the stall check in paint off for that frame.
     */
    public static long lastTime;
    /**
     * Starts at 0, which the strict pointerX > 0 tests never match, just like the -1000 set on
     * release.
     */
    public static int pointerX = 0;
    public static int pointerY = 0;
    /**
     * Key code passed to keyReleased when the pointer is lifted. pointerReleased puts it back to
     * -256 afterwards.
     */
    public static int lastKeyCode = -256;
    static boolean sideTouchFires = false;
    public static final int[] colorPalette = {-16711936, -16733696, -16261377, -16759862};
    /**
     * Each row is a closed diamond of five x,y points around (120, 120), with half-sizes 47, 46
     * and 45.
     */
    public static int[] borderPoints = {
        73, 120, 120, 73,
        167, 120, 120, 167,
        73, 120, 74, 120,
        120, 74, 166, 120,
        120, 166, 74, 120,
        75, 120, 120, 75,
        165, 120, 120, 165,
        75, 120};
    public static int[] pieceSlots = {
        64, 120, 120, 64,
        176, 120, 120, 176};
    public static boolean hudActive = false;
    public static int hudSlideY = -41;
    public static int hudIdleTime;
    public static int barSegmentWidth = 5;
    public static int barFill1 = 60;
    public static int barMax1 = 60;
    public static int barStep1 = 0;
    public static int barFill2 = 60;
    public static int barMax2 = 60;
    public static int barStep2 = 0;
    public static int coinPool = 0;
    public static long saveNoticeTime = 0L;
    private static int pieceScreenFrames;
    private static int pieceBar;
    private static boolean barUpgraded;
    private static int bounceFrame = 0;
    private static int bounceState = 0;
    private static int bounceY = 5;
    /**
     * Screen selector read by paint. The constructor sets it to 0, the case that runs initSpriteArray.
     */
    public static int currentScreen;
    public static int previousScreen;
    public static final int[] noMusicArea = {636, 420, 660, 480};
    public static int animFrame;
    public static long frameWorkTime;
    public static long frameStart;
    public static long prevFrameStart;
    public static int frameDelta;
    public static boolean censored = false;
    public static boolean renderPaused;
    static int effectStep = -1;
    static int baseX, baseY;
    public static int wipeCenterX = 120, wipeCenterY = 160;
    public static int circleRadius = 0;
    static final int[] beamColors = {16744192, 255, 65280};
    static final int[] beamEdgeColors = {16760187, 8355839, 8388479};
    public static int speechBoxStep = 0;
    public static int fadeFrame;
    static final int[] ringColors = {-297151236, -297479947, -582956048, -868497173, -1153907488};
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraStepX;
    public static int cameraStepY;
    public static int roomLeft;
    public static int roomRight;
    public static int roomTop;
    public static int roomBottom;
    public static int easeSpeed;
    public static int lockMode = 0;
    public static int moveState = 0;
    public static int prevMoveState = 0;
    public static boolean scriptPlaying;
    public static int[] cameraBounds = new int[4];
    public static boolean forceCameraEase = false;
    public static boolean clamped;
    public static boolean clampedLeft;
    public static boolean clampedRight;
    public static boolean clampedTop;
    public static boolean clampedBottom;
    public static boolean cameraSnapped;
    public static boolean roomSwitched;
    public static boolean unusedResetFlag;
    public static int cameraScriptState;
    public static boolean skipFollowOnce;
    public static int cameraActorId = -1;
    public static int unusedChoice = -1;
    public static boolean cameraLockX = true;
    public static int deadZoneTop;
    public static int deadZoneEdge = -1;
    public static int pendingCameraUpdate = -1;
    public static int cameraMode;
    public static final int[] easeTable = {4, 12, 12, 1, 4, 4};
    public static Actor currentRoom;
    public static Actor previousRoom;
    static int[] mapUndoBuffer = new int[500];
    static int mapUndoTop = -1;
    static int shakeY;
    static int shakeX;
    private static boolean menuDialogOpen;
    private static boolean drawingSingleAction = false;
    private static Image bannerImage;
    private static Sprite backgroundSprite;
    public static boolean rightSoftFired = false;
    public static boolean leftSoftFired = false;
    public static boolean rightSoftAnimating = false;
    public static boolean leftSoftAnimating = false;
    public static int resultMessage;
    public static int upgradeCharacter;
    public static int upgradeCursor;
    public static int blinkTick = 0;
    /**
     * Coins already paid toward each row's next level, indexed character * 4 + row.
     */
    public static int[] upgradePaid = new int[8];
    public static int coinStep;
    /**
     * Three prices per upgrade row and four rows per character, indexed character * 12 + row * 3 +
     * level.
     * The second twelve prices repeat the first twelve in the same order, so a price change has to
     * be made in both halves.
     */
    public static final int[] priceTable = {
        500,
        1000,
        2500,
        500,
        1000,
        3000,
        500,
        1000,
        2500,
        800,
        2500,
        2000,
        500,
        1000,
        2500,
        500,
        1000,
        3000,
        500,
        1000,
        2500,
        800,
        2500,
        2000};
    public static boolean upgradeDialogOpen;
    public static final int[] upgradeBarBack = {
        0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939};
    public static final int[] upgradeBarFill = {
        12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
    private static boolean postStageUpgrade;
    static final int[] stageTypes = {
        0, 0, 0, 0, 3, 0,
        2, 0, 0, 3, 0, 3,
        2, 2, 2, 0, 0};
    public static int stage;
    public static int unlockedStages = 0;
    public static boolean stageCleared;
    public static boolean screenGroupFlag;
    public static int[] backgroundClouds = new int[12]; // four ints per cloud: x (8.8 fixed point), y, frame, speed
    public static int[] foregroundClouds = new int[12];
    static boolean buttonAnimating = false;
    static byte buttonState;
    static boolean canTap = true;
    public static int bgMode = 0;
    public static final int[] progressFillColors = {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
    private static int loadingTipIndex;
    public static boolean loadingDone;
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static int letterboxDelay = 2;
    public static boolean forceHud = false;
    public static boolean frontSwitchVisible = false;
    public static boolean keepPlayerInFront = false;
    public static boolean effectActive = false;
    public static int beamColorIndex;
    public static String message;
    public static String speakerName;
    public static int bannerTextY;
    public static int dialogStartX;
    public static int dialogStartY;
    public static int bannerHeight;
    public static int speakerId;
    public static int dialogStyle;
    public static int messageFirstLine;
    public static int unreadLines;
    public static int effectType;
    public static Actor effectActor;
    public static int[] switchStates = new int[80];
    public static int[] slotData = new int[400];
    public static int switchCount;
    public static int[] unusedIntTable = new int[60];
    public static int objectCount;
    public static Actor[] objects = new Actor[40];
    /**
     * Holds the same six values as upgradeBarBack.
     */
    public static final int[] barTrackColors = {
        0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939};
    public static final int[] bossBarHighColors = {
        41472, 63488, 4783944, 6029147, 33617920, 41472};
    public static final int[] bossBarMidColors = {
        15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
    public static final int[] bossBarLowColors = {
        15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
    private static int[] sketchStepFactors = {
        300,
        350,
        400,
        500,
        600,
        700,
        800,
        900,
        1000,
        1200};
    private static int[] sketchColors = {
        16711680, 16777215, 11010064};
    private static Image tileSheet;
    static byte[] layerSpriteIds = {
        1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8,
        5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10,
        11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20,
        1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9,
        10, 11, 12, -1, -1, 19, 20, 5, 6, 7, 8
    };
    /**
     * 68 entries, the same count as layerSpriteIds.
     */
    static byte[] layerFrameIds = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1
    };
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    private static boolean tilesDirty;
    private static int cachedTileLeft;
    private static int cachedTileTop;
    private static int cachedTileRight;
    private static int cachedTileBottom;
    public static Actor player;
    public static Actor boss;
    public static Actor leftBoss;
    public static Actor rightBoss;
    public static Actor goalActor;
    /**
     * Not final, but the arrays below and saveSize read it only once, during class initialization,
     * so changing it later resizes nothing. It has to stay declared above them, because static
     * initializers cannot refer forward.
     */
    public static int maxActors = 550;
    public static int maxPaintActors = 150;
    public static int maxUpdateActors = 200;
    public static Actor[] actors = new Actor[maxActors];
    public static int actorCount;
    public static Actor[] paintList = new Actor[maxPaintActors];
    public static int paintListCount;
    public static Actor[] updateList = new Actor[maxUpdateActors];
    public static int updateListCount;
    /**
     * Sized to maxActors like actors, so every actor slot can be listed at once.
     */
    public static int[] freeSlots = new int[maxActors];
    public static int freeSlotCount = 0;
    public static int maxCinematicActors = 20;
    public static Actor[] cinematicActors = new Actor[maxCinematicActors];
    public static int cinematicCount;
    public static byte[] slotStates = new byte[maxActors];
    static short[] actorData = new short[20];
    public static byte[] actorRecords;
    private static String[] resourceNames = {
        "/3",
        "/4",
        "/5",
        "/6",
        "/7",
        "/8",
        "/9",
        "/10",
        "/11",
        "/12",
        "/13",
        "/14",
        "/15",
        "/16",
        "/17",
        "/18",
        "/19"};
    private static int[] neededSprites = new int[52];
    public static short[][] killedIdsByStage = new short[11][30];
    public static short[] killedIds;
    public static int killedCount;
    public static short[] killedCountByStage = new short[11];
    private static boolean resumeFromSave;
    public static boolean firstRun;
    private static boolean forceMusic;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static byte[] midLayerTiles;
    private static byte[] midLayerFlips;
    private static byte[] collisionMap;
    private static byte[] farLayerTiles;
    private static byte[] farLayerFlips;
    private static byte[] frontLayerTiles;
    private static byte[] frontLayerFlips;
    private static byte[] topLayerTiles;
    private static byte[] topLayerFlips;
    public static int farLayerWidth;
    public static int midLayerWidth;
    public static int farLayerHeight;
    public static int midLayerHeight;
    /**
     * Same length as resourceNames (17), and every entry is one of its names.
     */
    private static final String[] levelFileNames = {
        "/3",
        "/3",
        "/5",
        "/5",
        "/5",
        "/3",
        "/3",
        "/10",
        "/10",
        "/10",
        "/3",
        "/14",
        "/15",
        "/14",
        "/17",
        "/18",
        "/19"};
    static int[] sineTable;
    public static int[][] stateAnimations;
    private static String[][] labels = new String[13][];
    public static final int[] skLabelIndexes = {107, 57, 69, 109, 73, 71};
    private static String archivePath;
    private static InputStream archiveStream;
    private static int archiveOffset;
    private static short archiveEntryCount;
    private static int[] entryOffsets;
    private static short archivePartCount;
    private static short[] partFirstEntries;
    private static int currentPart;
    private static byte[] skipBuffer;
    static byte[] rangeBuffer;
    static int rangeBufferLimit;
    static long rangeRange;
    static long rangeCode;
    static byte[] lzmaOutput;
    static int rangeBufferPos;
    private static short[] lzmaProbs;
    private static int actionMenu = 0;
    public static int actionIndex;
    private static byte[][] actionTable = {
        {
        1, 4, 5, 6, 7, 8, 9},
        {
        12, 13, 6, 7, 0, 9},
        {
        1, 2, 3, 4, 5, 6, 7, 8, 9},};
    public static int actionCursorOffset = 110;
    public static boolean selectRequested = false;
    public static boolean selectPending = false;
    public static boolean softkeyAnimIdle = true;
    static int blinkCounter = 0;
    public static byte[][][] scriptTracks;
    public static short[] scriptIds;
    public static short[] scriptFrames;
    public static int[][] trackPositions;
    public static boolean scriptsHeld;
    public static boolean skipRequested;
    public static boolean skipAllowed = true;
    public static boolean bossIntroActive = false;
    public static int bossIntroPhase = -1;
    public static int beamPulseExtra = 0;
    public static int loopScriptCount;
    public static int[] loopScriptSlots = new int[3];
    public static byte[] loopScriptModes = new byte[3];
    public static boolean autoSave = true;
    static final int[] opcodeLengths = {
        6,
        2,
        3,
        0,
        2,
        1,
        1,
        4,
        4,
        0,
        0,
        8,
        1,
        0,
        4,
        0,
        4,
        2,
        0,
        0,
        1,
        0};
    static int promptKeyIndex = 0;
    static boolean promptActive = false;
    static boolean promptAnswered = false;
    static int promptHitScript = 0;
    static int promptMissScript = 0;
    static final int[] promptKeyMasks = {
        327712,
        4112,
        8256,
        16388,
        33024};
    static final int[] promptEffectIds = {
        25,
        22,
        28,
        31,
        19};
    static boolean scriptEndForced = false;
    /**
     * Computed once at class initialization from the current maxActors, giving 1127 + 550 + 64 =
     * 1741 bytes. Changing maxActors changes the size of the save buffer.
     */
    static final int saveSize = 1127 + maxActors + 64;
    static byte[] saveData = new byte[saveSize];
    public static boolean saveLoaded = false;
    static int framePressMask;
    static int pendingPressMask;
    static int heldKeyMirror;
    static int heldKeyMask;
    static int keyHoldFrames;
    static int frameReleaseMask;
    static int pendingReleaseMask;
    static int lastPressMask;
    static int framesSincePress;
    static int sequenceStep = 0;

    static boolean debugEnabled = false;
    static final int[] sequenceKeys = {2, 1, 1, 32};
    static short[] particleX = new short[30];
    static byte[] dropColorIndex = new byte[30];
    static byte[] particleFrames = new byte[20];
    static byte[] unusedParticleBytes = new byte[20];
    static short[] particleY = new short[30];
    static byte[] particleSpeedY = new byte[30];
    static byte[] particleSpeedX = new byte[30];
    static byte[] particleAltSpeedX = new byte[30];
    static boolean particlesReady = false;
    static int particleCount = 20;
    static boolean rainEnabled = false;
    static boolean lightningActive = false;
    static int lightningFrame;
    static boolean singleFlash = false;
    static final int[] lightningColors = {
        -1996488705,
        -1426063361};
    public static final int[] rainColors = {
        -1428431909,
        -1145324613,
        2004318071};
    public static int chargeRingWidth = 70;
    public static int chargeRingHeight = 70;
    public static int chargePhaseX = 0;
    public static int chargePhaseY = 180;
    public static int[] chargeRingColors = {
        872414976,
        1728052992,
        -1711276288};
    public static int stageMapFrame = 0;
    public static int pageWipeState = 0;
    public static int pageLoadStep = 0;
    private static int unlockBeforeDebug = 0;
    private static boolean debugUnlockAll = false;
    public static int pageIndex = 11;
    public static final int[] pageStarts = {
        0,
        2,
        5,
        7,
        10,
        11,
        14};
    public static int cursorIndex;
    public static final byte[] stageMarkerOffsets = {
        -67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79,
        -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13};
    /**
     * Every row rises and ends at 18.
     */
    public static final byte[][] stageWaypoints = {
        {
        4, 12, 18},
        {
        3, 8, 13, 18},
        {
        3, 13, 18},
        {
        5, 10, 15, 18},
        {
        8, 18},};
    /**
     * Each row holds 38 values, and rows 1 and 4 are identical.
     */
    private static final byte[][] waypointOffsets = {
        {
        -118, 1, -105, -6, -91, -9, -77, -6,
        -67, -4, -52, 3, -38, -1, -27, -9,
        -14, -9, -3, -2, 10, 1, 23, -5, 35,
        -6, 54, 0, 67, 0, 77, -8, 88, -15, 101,
        -14, 113, -10},
        {
        -118, 1, -105, -6, -91, -9, -79, -7,
        -52, 3, -64, -1, -38, -1, -27, -9,
        -16, -13, -3, -2, 10, 1, 24, -1, 37,
        -4, 50, -4, 66, -3, 77, -8, 89, -2,
        101, 3, 114, 5},
        {
        -118, -6, -105, 1, -91, 4, -79, -2,
        -64, -4, -52, -8, -38, -4, -27, 4, -16,
        4, -3, -3, 10, -6, 24, -4, 37, -1,
        50, -5, 66, -2, 77, 3, 89, -3, 101, -8,
        114, -10},
        {
        -119, -10, -106, -8, -94, -3, -82,
        3, -71, -2, -59, -5, -42, -1, -29, -4,
        -15, -6, -2, -3, 7, 4, 22, 4, 33, -4,
        47, -8, 59, -4, 70, -2, 86, 4, 100,
        1, 113, -6},
        {
        -118, 1, -105, -6, -91, -9, -79, -7,
        -52, 3, -64, -1, -38, -1, -27, -9,
        -16, -13, -3, -2, 10, 1, 24, -1, 37,
        -4, 50, -4, 66, -3, 77, -8, 89, -2,
        101, 3, 114, 5},};
    private static int currentPathIndex = 0;
    private static int pathTarget = 0;
    private static int pathPhase = 2;
    private static boolean pathReverse;
    private static int headerScrollY;
    private static Player currentPlayer;
    public static boolean soundEnabled = true;
    private static int currentSound;
    private static int resumeSound = -1;
    private static int resumeDelay;
    private static int midiCount = 18;
    private static byte[][] soundData = new byte[18][];
    /**
     * 16 entries, and the second eight repeat the first eight.
     */
    static byte[] adpcmIndexTable = {
        -1, -1, -1,
        -1, 2, 4, 6, 8, -1, -1, -1, -1, 2,
        4, 6, 8};
    /**
     * 89 ascending values ending at 32767, the largest signed 16-bit value. An index into it must
     * stay within 0..88.
     */
    static short[] adpcmStepTable = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19,
        21, 23, 25, 28, 31, 34, 37, 41,
        45, 50, 55, 60, 66, 73, 80, 88,
        97, 107, 118, 130, 143, 157, 173,
        190, 209, 230, 253, 279, 307, 337,
        371, 408, 449, 494, 544, 598, 658,
        724, 796, 876, 963, 1060, 1166, 1282,
        1411, 1552, 1707, 1878, 2066, 2272, 2499,
        2749, 3024, 3327, 3660, 4026, 4428, 4871,
        5358, 5894, 6484, 7132, 7845, 8630, 9493,
        10442, 11487, 12635, 13899, 15289, 16818,
        18500, 20350, 22385, 24623, 27086, 29794,
        32767};
    protected static final byte[] riffHeader = {
        82, 73, 70, 70};
    protected static final byte[] waveTag = {
        87, 65, 86, 69};
    protected static final byte[] fmtTag = {
        102, 109, 116, 32};
    protected static final byte[] dataTag = {
        100, 97, 116, 97};
    protected static final byte[] fmtChunkSize = {
        16, 0, 0, 0};
    protected static final byte[] audioFormat = {
        1, 0};              // Audio format (PCM = 1)
    protected static final byte[] channels = {
        1, 0};                // Number of channels (Mono = 1, Stereo = 2)
    protected static final byte[] sampleRate = {
        64,
        31, 0, 0};         // Sample rate (8000 Hz)
    /**
     * Little-endian: 8000 samples x 1 channel x 2 bytes = 16000, stored as 0x80, 0x3E, 0, 0.
     */
    protected static final byte[] byteRate = {
        -128,
        62, 0, 0};        // Byte rate (SampleRate * NumChannels * BitsPerSample/8)
    /**
     * 1 channel x 2 bytes per sample = 2.
     */
    protected static final byte[] blockAlign = {
        2,
        0};             // Block align (NumChannels * BitsPerSample/8)
    protected static final byte[] bitsPerSample = {
        16,
        0};      // Bits per sample (16-bit)
    public static Image[] gradientImages;

    /**
     * Enters full-screen mode and seeds the shared Random from the clock, so runs differ. It also
     * sets currentScreen to 0, so the first paints run initSpriteArray.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.renderPaused = false;
        GameCanvas.random = new Random(System.currentTimeMillis());
        GameCanvas.currentScreen = 0;
        GameCanvas.previousScreen = -1;
        GameCanvas.animFrame = 0;
    }

    /**
     * Runs one frame. It checks the gap since the last paint, derives the frame timing values from
     * frameDelta and dispatches on currentScreen. It then updates key state, sets framePainted and
     * handles input.
     */
    public final void paint(final Graphics g) {
        // A gap of 2500 ms or more since the previous paint is treated as an interruption, so
        // hideNotify and then showNotify are called. The lastTime > 0 test skips this on the very
        // first paint, while lastTime is still 0.
        if (System.currentTimeMillis() - GameCanvas.lastTime >= 2500L && GameCanvas.lastTime > 0L) {
            this.hideNotify();
            this.showNotify();
        }
        // Stored after the check, so the next paint measures its gap from this one.
        GameCanvas.lastTime = System.currentTimeMillis();
        try {
            GameCanvas.graphics = g;
            ++GameCanvas.animFrame;
            // frameTime is capped at 50. spriteTicks becomes 1 once it reaches 38, since (38 +
            // 12) / 50 = 1 and (37 + 12) / 50 = 0. frameFraction scales 0..50 to 0..256, so 25 gives
            // 128.
            GameCanvas.frameTime = Math.min(GameCanvas.frameDelta, 50);
            GameCanvas.spriteTicks = (GameCanvas.frameTime + 12) / 50;
            // Keeps spriteTicks at most 1.
            GameCanvas.spriteTicks = Math.min(GameCanvas.spriteTicks, 1);
            GameCanvas.frameFraction = (GameCanvas.frameTime << 8) / 50;
            // currentScreen picks the screen to run. A value with no case draws nothing this frame.
            switch (GameCanvas.currentScreen) {
                case 0: {
                    initSpriteArray();
                    break;
                }
                case 1: {
                    updateStartup();
                    break;
                }
                case 2: {
                    drawMainMenu();
                    break;
                }
                case 5: {
                    drawHelpScreen();
                    break;
                }
                case 6:
                case 20:
                    updateScrollText();
                    // Cases 6 and 20 share the scrolling-text update, and only 6 adds the curtain.
                    if (GameCanvas.currentScreen == 6) {
                        drawLetterbox();
                    }
                    break;
                case 8: {
                    // Actor draws through its own static Graphics, so it must receive this frame's
                    // before updateGame.
                    Actor.graphics = GameCanvas.graphics;
                    updateGame();
                    break;
                }
                case 9: {
                    updateLoading();
                    break;
                }
                case 12: {
                    drawGameOver();
                    break;
                }
                case 14: {
                    drawPauseMenu();
                    break;
                }
                case 15: {
                    drawLetterbox();
                    // The splash is drawn only once letterboxHeight has reached letterboxTarget.
                    if (GameCanvas.letterboxTarget == GameCanvas.letterboxHeight) {
                        drawStageClear();
                    }
                    break;
                }
                case 18: {
                    drawTitleScreen();
                    break;
                }
                case 19: {
                    updateStageSelect();
                    break;
                }
                case 23: {
                    updateSoundPrompt();
                    break;
                }
                case 30: {
                    startNewGame();
                    break;
                }
                case 31: {
                    updateUpgradeInput();
                    break;
                }
                case 32: {
                    drawPieceScreen(GameCanvas.pieceBar);
                    break;
                }
                default:
                    break;
            }
            // The Graphics is held only while a frame is painted. Anything that draws through
            // GameCanvas.graphics outside paint sees null.
            GameCanvas.graphics = null;
            updateKeys();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Set after every paint, including one that threw.
        GameCanvas.framePainted = true;
        this.handlePointer();
    }

    protected final void pointerPressed(final int x, final int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    protected final void pointerReleased(final int x, final int y) {
        // -1000 puts the pointer outside every touch zone, since each zone requires positive
        // coordinates.
        GameCanvas.pointerX = -1000;
        GameCanvas.pointerY = -1000;
        // The stored code reaches keyReleased first and is set back to -256 only afterwards.
        this.keyReleased(GameCanvas.lastKeyCode);
        GameCanvas.lastKeyCode = -256;
    }

    // Maps touches on the bottom corners of the screen to the left (-6) and right (-7) soft keys.
    private void handleSoftKeys() {
        // On screen 8 with effectActive off, each soft key answers only to a 30 px wide corner. All
        // other cases use 65 px.
        if (GameCanvas.currentScreen == 8 && !GameCanvas.effectActive) {
            // The strict bounds limit the band to y 298..319 and exclude x = 0, for a 240 x 320
            // layout.
            if (pointerX > 0 && pointerY > 297 && pointerX < 30 && pointerY < 320) {
                keyPressed(-6);
            }
            if (pointerX > 210 && pointerY > 297 && pointerX < 240 && pointerY < 320) {
                keyPressed(-7);
            }
        } else {
            // The left zone is tested first. The two zones never overlap in either branch, so at
            // most one soft key fires per call.
            if (pointerX > 0 && pointerY > 297 && pointerX < 65 && pointerY < 320) {
                keyPressed(-6);
            } else if (pointerX > 175 && pointerY > 297 && pointerX < 240 && pointerY < 320) {
                keyPressed(-7);
            }
        }
    }

    /**
     * Same off-screen value that pointerReleased uses, so no touch zone matches until the next
     * press.
     */
    public final void clearPointer() {
        GameCanvas.pointerX = -1000;
        GameCanvas.pointerY = -1000;
    }


	// Maps a touch on the screen to the key press of the current screen.
	public final void handlePointer()
	{
		handleSoftKeys();
		switch(currentScreen)
		{
		default:
			break;

		case 2: // '\002'
			if(pointerX < 57 && pointerY > 235 && pointerY < 273)
				keyPressed(52);
			if(pointerX > 186 && pointerY > 235 && pointerY < 273)
				keyPressed(54);
			if(pointerX < 186 && pointerX > 57 && pointerY > 235 && pointerY < 273)
				keyPressed(53);
			break;

		case 14: // '\016'
			int rows[] = {
				35, 70, 105, 140, 175, 210, 245
			};
			for(int i = 0; i < 6; i++)
				if(pointerY > rows[i] && pointerY < rows[i + 1])
				{
					actionIndex = i;
					keyPressed(53);
					break;
				}

			break;

		case 8: // '\b'
			// This is the player's position on screen. In the branches below the first matching
			// region wins, so their order decides overlapping taps.
			int deviceX = player.posX - cameraX;
			int deviceY = player.posY - cameraY;
			if(effectActive)
			{
				if(effectType == 1)
				{
					if(pointerX > 55 && pointerX < 95 && pointerY > 140 && pointerY < 190)
						keyPressed(52);
					if(pointerX > 147 && pointerX < 210 && pointerY > 140 && pointerY < 190)
						keyPressed(54);
				}
				if((effectType == 14 || effectType == 5) && pointerX > 0 && pointerY < 243)
					keyPressed(-6);
			} else
			if(pointerX < 85 && pointerX > 45 && pointerY < 330 && pointerY > 293)
				keyPressed(53);
			else
			if(pointerX < 141 && pointerX > 101 && pointerY < 330 && pointerY > 293)
				keyPressed(48);
			else
			if(pointerX > 158 && pointerX < 200 && pointerY < 330 && pointerY > 293)
				keyPressed(57);
			else
			if(player.moveMode == 1)
			{
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY > deviceY && pointerY < deviceY - 30)
					keyPressed(53);
				else
				if(pointerX > deviceX + 15 && pointerY < deviceY + 50 && pointerY > deviceY - 50)
				{
					if(sideTouchFires)
						keyPressed(53);
					else
						keyPressed(54);
				} else
				if(pointerX > deviceX - 15 && pointerX < deviceX + 15 && pointerY < deviceY && pointerY > deviceY - 15)
					keyPressed(-5);
				else
				if(pointerX < deviceX - 15 && pointerX > 0 && pointerY < deviceY + 50 && pointerY > deviceY - 50)
				{
					if(sideTouchFires)
						keyPressed(53);
					else
						keyPressed(52);
				} else
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY > deviceY)
					keyPressed(56);
				else
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY < deviceY - 15)
					keyPressed(50);
				else
				if(pointerX > 0 && pointerX < deviceX - 15 && pointerY < deviceY - 15)
					keyPressed(49);
				else
				if(pointerX > deviceX + 15 && pointerY < deviceY - 15)
					keyPressed(51);
			} else
			{
				if(pointerX > deviceX + 20 && pointerY < deviceY + 75 && pointerY > deviceY - 60)
				{
					if(sideTouchFires)
						keyPressed(53);
					else
						keyPressed(54);
				} else
				if(pointerX < deviceX - 20 && pointerX > 0 && pointerY < deviceY + 75 && pointerY > deviceY - 60)
				{
					if(sideTouchFires)
						keyPressed(53);
					else
						keyPressed(52);
				} else
				if(pointerX > deviceX - 20 && pointerX < deviceX + 20 && pointerY < deviceY + 5 && pointerY > deviceY - 60)
					keyPressed(-5);
				else
				if(pointerX > deviceX + 20 && pointerY < deviceY - 60)
					keyPressed(51);
				else
				if(pointerX > 0 && pointerX < deviceX - 20 && pointerY < deviceY - 60)
					keyPressed(49);
				else
				if(pointerX < deviceX + 20 && pointerX > deviceX - 20 && pointerY > deviceY)
					keyPressed(56);
				else
				if(pointerX < deviceX + 20 && pointerX > deviceX - 20 && pointerY < deviceY - 60)
					keyPressed(50);
			}
			break;

		case 6: // '\006'
		case 20: // '\024'
			if(pointerY > 0 && pointerY < 273)
				keyPressed(53);
			break;

		case 9: // '\t'
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;

		case 18: // '\022'
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;

		case 19: // '\023'
			if(pointerY > 194 && pointerY < 232)
			{
				if(cursorIndex < 2)
				{
					// Each edges array is padded with zeros so that index i lines up with
					// cursorIndex. Only entries i and i+1 of the current row are read.
					int edges[] = {
						0, 106, 206
					};
					for(int i = 0; i < 2; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						// Tapping the selected stage confirms it. Tapping another stage only moves
						// the cursor, and only to a stage below unlockedStages.
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(1 < cursorIndex && cursorIndex < 5)
				{
					int edges[] = {
						0, 0, 0, 72, 136, 220
					};
					for(int i = 2; i < 5; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(4 < cursorIndex && cursorIndex < 7)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 106, 209
					};
					for(int i = 5; i < 7; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(6 < cursorIndex && cursorIndex < 10)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 0, 0, 90, 156, 
						220
					};
					for(int i = 7; i < 10; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(9 < cursorIndex)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
						84, 121
					};
					for(int i = 10; i < 11; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
			}
			if(pointerX > 0 && pointerX < 65 && pointerY > 234 && pointerY < 275)
				keyPressed(52);
			if(pointerX > 172 && pointerX < 240 && pointerY > 234 && pointerY < 275)
				keyPressed(54);
			if(pointerX > 65 && pointerX < 172 && pointerY > 234 && pointerY < 275)
				keyPressed(53);
			break;

		case 31: // '\037'
			if(pointerX > 38 && pointerX < 208 && pointerY < 78 && pointerY > 18)
				keyPressed(54);
			if(Actor.specialUnlocked)
			{
				// With the special unlock a fourth row (190–216) becomes selectable.
				int edges[] = {
					90, 125, 158, 190, 216
				};
				for(int i = 0; i < 4; i++)
					if(pointerY > edges[i] && pointerY < edges[i + 1])
					{
						upgradeCursor = i;
						break;
					}

			} else
			{
				int edges[] = {
					90, 125, 158, 190
				};
				for(int i = 0; i < 3; i++)
					if(pointerY > edges[i] && pointerY < edges[i + 1])
					{
						upgradeCursor = i;
						break;
					}

			}
			// After a row is picked above, a tap in this area also confirms, so one tap both
			// selects and activates.
			if(pointerX > 22 && pointerY < 262 && pointerY > 85)
				keyPressed(53);
			break;

		case 32: // ' '
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;
		}
		clearPointer();
	}

	// Slides the HUD in while the player acts and out again after a while of idling.
	private static void updateHudSlide()
	{
		// forceHud shows the HUD for a single update and is consumed here.
		if(player.state == Actor.HURT || player.state >= 16 && player.state <= 33 || player.state >= 38 && player.state <= 51 || forceHud)
		{
			hudActive = true;
			hudIdleTime = 0;
			forceHud = false;
		} else
		{
			hudActive = false;
		}
		// hudSlideY stays within -41..0 and moves 5 px per frame.
		if(hudActive && hudSlideY < 0)
		{
			hudSlideY += 5;
			if(hudSlideY > 0)
				hudSlideY = 0;
		}
		if(!hudActive && hudSlideY > -41)
		{
			hudIdleTime += frameTime;
			// The HUD pulls back in until 4 s of idling have built up, then slides out. From 0 it
			// takes 9 frames, with the last step clamped from -45 to -41. Once the HUD is fully
			// hidden, hudIdleTime stops growing.
			if(hudIdleTime >= 4000)
				hudSlideY -= 5;
			else
			if(hudSlideY < 0)
			{
				hudSlideY += 5;
				if(hudSlideY > 0)
					hudSlideY = 0;
			}
			if(hudSlideY < -41)
				hudSlideY = -41;
		}
	}

	private static int drawNumber(int value, int x, int y, boolean leftAligned)
	{
		String digits = (new StringBuffer()).append(value).append("").toString();
		int digitCount = digits.length();
		int drawnWidth = 0;
		if(!leftAligned)
			x -= 6 * digitCount;
		for(int i = 0; i < digitCount; i++)
		{
			// Expects a non-negative value, since every character is mapped to a digit frame
			// (frame 2 + digit).
			int digit = digits.charAt(i) - 48;
			sprites[33].drawFrame(graphics, 2 + digit, drawnWidth + x, y, 0, 0, 0);
			drawnWidth += 6;
		}

		// Returns the drawn width, 6 px per digit. For example, 125 gives 18.
		return drawnWidth;
	}

	public static final void drawSegmentedBar(int outerColor, int innerColor, int x, int y, int height, int width)
	{
		setColor(outerColor);
		fillRect(x, y, (width * 60) / 60, height);
		setColor(innerColor);
		fillRect(x + 1, y + 1, ((width * 60) / 60) - 2, height - 2);
		setColor(outerColor);
		if(width > 0)
		{
			// Draws a divider every barSegmentWidth px. With width 60 and barSegmentWidth 5 that is (58
			// / 5) + 1 = 12 lines, from x to x + 55.
			for(int l = 0; l <= ((width * 60) / 60 - 2) / barSegmentWidth; l++)
				drawLine(x + l * barSegmentWidth, y, x + l * barSegmentWidth, y + height - 1);

		}
	}

	private static void drawHud()
	{
		sprites[33].drawFrame(graphics, 0, 0, hudSlideY, 0, 0, 0);
		setColor(15773760);
		drawRect(51, 8 + hudSlideY, (barMax1 * 60) / 60 + 14, 8);
		setColor(0);
		fillRect(65, 9 + hudSlideY, (barMax1 * 60) / 60, 7);
		drawSegmentedBar(1611800, 63488, 65, 10 + hudSlideY, 5, barFill1);
		setColor(8402944);
		drawRect(65, 17 + hudSlideY, (barMax1 * 60) / 60, 1);
		setColor(15773760);
		drawRect(51, 18 + hudSlideY, (barMax2 * 60) / 60 + 14, 8);
		setColor(0);
		fillRect(65, 19 + hudSlideY, (barMax2 * 60) / 60, 7);
		setColor(2132128);
		fillRect(65, 20 + hudSlideY, (barFill2 * 60) / 60, 5);
		setColor(3725552);
		fillRect(66, 21 + hudSlideY, ((barFill2 * 60) / 60) - 2, 5 - 2);
		drawSegmentedBar(2132128, 3725552, 65, 20 + hudSlideY, 5, barFill2);
		sprites[33].drawFrame(graphics, 1, 0, 0 + hudSlideY, 0, 0, 0);
		drawNumber(coinPool, 67, 29 + hudSlideY, true);
		sprites[33].drawFrame(graphics, 20 + Actor.selectedItem, -1, hudSlideY, 0, 0, 0);
		if(saveNoticeTime > 0L)
		{
			saveNoticeTime -= frameTime;
			if(saveNoticeTime <= 0L)
				clearKeyState();
			sprites[33].drawAnimFrame(graphics, 4, animFrame % 4 < 2 ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 70, 0, 0, 0);
		}
	}

	public static final void drawSoftKeys()
	{
		if(Actor.controlMode == 2)
			sprites[16].drawAnimFrame(graphics, 13, (animFrame % 4) >> 1, 170, 250, 1, 0, 0);
		if(Actor.controlMode != 2 && scriptsHeld)
			sprites[33].drawFrame(graphics, 35, 10, 307, 0, 0, 0);
		sprites[33].drawFrame(graphics, 36, 230, 307, 0, 0, 0);
		if(hasAffordableUpgrade() || Actor.controlMode == 2)
			drawRings(animFrame % 8, 213, 297, 20, 20);
	}

	// Shows the collected pieces of a bar; four pieces raise the bar's maximum.
	private static void drawPieceScreen(int barType)
	{
		clipRectReset();
		setColor(-587202560);
		setClipRect(19, 30, 202, 252);
		fillRect(19, 30, 202, 252);
		sprites[33].drawFrame(graphics, 25, 119, 166, 0, 0, 0);
		setColor(15692292);
		drawLine(20, 50, 20, 262);
		drawLine(219, 31, 219, 262);
		int pieceCount = barType == 0 ? barStep1 : barStep2;
		// After an upgrade the step counter has been reset to 0, so this flag keeps all four slots
		// drawn as filled.
		if(barUpgraded)
			pieceCount = 4;
		pieceScreenFrames++;
		// The piece is applied exactly once, on the fifth frame of this screen. Later frames only
		// redraw.
		if(!barUpgraded && pieceScreenFrames == 5)
		{
			if(barType == 0)
			{
				if(pieceCount == 4)
				{
					barStep1 = 0;
					barMax1 += 10;
					// The bonus unlock is tried only when an increase would pass the 120 cap and
					// all 11 stages are unlocked. Going from 110 up to 120 does not try it.
					if(barMax1 > 120)
					{
						barMax1 = 120;
						if(unlockedStages == 11)
							selectFirstAvailable();
					}
					barFill1 = barMax1;
					barUpgraded = true;
				} else
				{
					barFill1 += 10;
					if(barFill1 > barMax1)
						barFill1 = barMax1;
				}
			} else
			if(barType == 1)
				if(pieceCount == 4)
				{
					barStep2 = 0;
					barMax2 += 10;
					if(barMax2 > 120)
						barMax2 = 120;
					barFill2 = barMax2;
					barUpgraded = true;
				} else
				{
					// Without the special unlock, a bar-2 piece adds no fill, although the cap
					// below still applies.
					if(Actor.specialUnlocked)
						barFill2 += 10;
					if(barFill2 > barMax2)
						barFill2 = barMax2;
				}
		}
		for(int j = -1; j <= 1; j++)
		{
			// The middle ring (j == 0) takes the first color of the bar's pair, and the two outer
			// rings take the second.
			setColor(colorPalette[(j != 0 ? 1 : 0) + barType * 2]);
			drawArc(55 + j, 55 + j, 130 - j * 2, 130 - j * 2, 0, 360);
			drawRect(74 + j, 74 + j, 92 - j * 2, 92 - j * 2);
			drawArc(74 + j, 74 + j, 92 - j * 2, 92 - j * 2, 0, 360);
			for(int k = 0; k < 4; k++)
			{
				// Each ring j reads its own block of 10 values, which are five points with the
				// last repeating the first. The four lines close a diamond.
				drawLine(borderPoints[k * 2 + (j + 1) * 10], borderPoints[k * 2 + 1 + (j + 1) * 10], borderPoints[k * 2 + 2 + (j + 1) * 10], borderPoints[k * 2 + 3 + (j + 1) * 10]);
				sprites[33].drawFrame(graphics, 50, pieceSlots[k * 2], pieceSlots[k * 2 + 1], 0, 0, 0);
				if(k < pieceCount)
				{
					sprites[31].palette = 0;
					sprites[31].drawAnimFrame(graphics, barType != 0 ? 3 : 1, 0, pieceSlots[k * 2], pieceSlots[k * 2 + 1], 0, 0, 0);
				}
			}

		}

		String caption;
		font.palette = 5;
		if(pieceCount < 4)
		{
			caption = getLabel(0, 60 + barType);
			// Replaces '#' with the number of pieces still missing. With one piece held, '#'
			// becomes '3'.
			caption = caption.replace('#', (char)((4 - pieceCount) + 48));
		} else
		{
			caption = getLabel(0, 62 + barType);
		}
		font.drawWrappedString(graphics, caption, 120, 240 - 45, 17, 180, 0, -1);
		// Input is ignored for the first 10 frames, so a key held from the game does not dismiss
		// the screen at once.
		if(pieceScreenFrames > 10)
		{
			if(animFrame % 10 < 5)
				font.drawWrappedString(graphics, getLabel(0, 106), 120, 292 - 30, 17, 180, 0, -1);
			if(anyKeyPressed())
			{
				currentScreen = 8;
				barUpgraded = false;
				scriptsHeld = true;
				playCurrentSound();
			}
		}
	}

	protected final void hideNotify()
	{
		// 400 is Player.STARTED, so only a sound that was actually playing is remembered for
		// resuming.
		if(currentSound >= 0 && currentPlayer != null && currentPlayer.getState() == 400)
			resumeSound = currentSound;
		stopSound();
		renderPaused = true;
	}

	protected final void showNotify()
	{
		renderPaused = false;
		if(currentScreen != 0 && currentScreen != 1 && currentScreen != 9 && currentScreen != 15)
			animFrame = 0;
		// Returning during play, with no effect active and no script running, lands on the pause menu
		// (state 14) instead of live play.
		if(currentScreen == 8 && !effectActive && !isScriptRunning())
		{
			actionIndex = 0;
			setScreen(14);
		}
		if(resumeSound >= 0 && currentScreen != 14)
			resumeDelay = 3;
		clearKeyState();
	}

	private void drawStageClear()
	{
		clipRectReset();
		drawFramedPanel(0, 0, 240, 320);
		drawSoftKeyLabels("", getLabel(0, 17));
		setClipRect(0, 5, 240, 320 - 35);
		// Splash sequence: 0 starts it, 1 slides the two halves together with growing speed, 2
		// shakes for 15 frames, and 3 waits for a key.
		if(bounceState == 0)
			bounceState = 1;
		else
		if(bounceState == 2)
		{
			if(bounceFrame == 0)
				bounceState = 3;
			// The shake offset shrinks and flips sign each frame. bounceFrame 15 gives +7, then 14
			// gives -7, and so on down to 0.
			int shakeOffset = bounceFrame / 2;
			if(bounceFrame % 2 == 0)
				shakeOffset = -shakeOffset;
			sprites[37].drawFrame(graphics, 5, 120, 160 + shakeOffset, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 120, 160 + shakeOffset, 0, 0, 0);
			bounceFrame--;
		} else
		if(bounceState == 1)
		{
			sprites[37].drawFrame(graphics, 5, 120, 0 + bounceY, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 120, 320 - bounceY, 0, 0, 0);
			bounceFrame++;
			if(0 + bounceY >= 160)
			{
				bounceFrame = 15;
				bounceState = 2;
			} else
			{
				bounceY += bounceFrame * 5;
			}
		} else
		{
			sprites[37].drawFrame(graphics, 5, 120, 160, 0, 0, 0);
			sprites[37].drawFrame(graphics, 6, 120, 160, 0, 0, 0);
		}
		if(isPressed(327712) && bounceState == 3)
		{
			// Resets the splash state so the animation replays the next time this screen is
			// entered.
			bounceFrame = 0;
			bounceState = 0;
			bounceY = 5;
			letterboxHeight = 0;
			letterboxTarget = 0;
			if(selectFirstAvailable())
			{
				setScreen(31);
				postStageUpgrade = true;
				return;
			}
			completeStage(true);
		}
	}

	public static final void initLevelCursor(boolean next)
	{
		cursorIndex = stage + (next ? 1 : 0);
		if(stage + (next ? 1 : 0) == 11)
		{
			cursorIndex = 0;
			pageIndex = 11;
			return;
		}
		// Moves pageIndex forward until the next page starts after cursorIndex. It never
		// moves back, so pageIndex must already be at or before the right page, and at least
		// 11, for the index into pageStarts to stay in range.
		for(; pageStarts[pageIndex - 11 + 1] <= cursorIndex; pageIndex++);
	}

	public static final void setScreen(int screen)
	{
		if(screen == 9)
		{
			stopSound();
			loadingTipIndex = stage != 0 ? randomRange(0, 7) : 0;
			resumeDelay = 0;
		} else
		if(screen == 12)
		{
			stopSound();
			playTrack(5);
		} else
		if(screen == 15)
		{
			stopSound();
			playTrack(6);
			letterboxHeight = 1;
			letterboxTarget = 160;
		} else
		if(screen == 8 && currentScreen == 9)
		{
			resumeDelay = 0;
			// Level music is skipped on stages 0, 4, 9 and 15 unless forceMusic is set, and
			// forceMusic is consumed either way.
			if(stage != 4 && stage != 9 && stage != 0 && stage != 15 || forceMusic)
				playCurrentSound();
			forceMusic = false;
		}
		if(screen == 20)
		{
			cursorIndex = 0;
			stageMapFrame = 0;
			headerScrollY = 240;
			pageIndex = 12;
			circleRadius = 12;
		}
		if(screen == 19 || screen == 20)
		{
			actionMenu = 0;
			pageWipeState = 2;
			pageLoadStep = 0;
			circleRadius = 12;
			initBuffer();
		}
		if(screen == 6)
		{
			headerScrollY = 280;
			String aboutText = getLabel(0, 28);
			playTrack(7);
			String version;
			if((version = GloftSOFD.instance.getAppProperty("MIDlet-Version")) == null)
				version = "0.0.0";
			int placeholderPos = aboutText.indexOf("X.X.X");
			if(placeholderPos != -1)
				labels[0][28] = (new StringBuffer()).append(aboutText.substring(0, placeholderPos)).append(" ").append(version).append(aboutText.substring(placeholderPos + 5)).toString();
			pageWipeState = 0;
		}
		if(screen == 2)
		{
			actionIndex = 0;
			if(readShort(saveData, 16) == 0)
			{
				actionMenu = 0;
			} else
			{
				actionMenu = 2;
				actionIndex = 1;
			}
			switch(currentScreen)
			{
			default:
				stopSound();
				break;

			case 2: // '\002'
			case 3: // '\003'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
			case 30: // '\036'
				break;
			}
			playTrack(0);
		}
		if(screen == 14)
		{
			actionMenu = 1;
		}
		if(screen == 14 || screen == 7)
			stopSound();
		if(screen == 9)
			backgroundImage = null;
		screenGroupFlag = false;
		if(screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32)
			screenGroupFlag = true;
		if(screen == 8 && (currentScreen == 14 || currentScreen == 12))
		{
			player.refresh();
			// In stage 9, music is not restarted while the player is inside noMusicArea.
			if(stage != 9 || !Actor.intersects(player.bounds, noMusicArea))
				playCurrentSound();
		}
		if(screen == 31)
			upgradeCharacter = Actor.selectedItem;
		animFrame = 0;
		// previousScreen is read by the sound countdown in run(), so it must be recorded before
		// currentScreen changes.
		previousScreen = currentScreen;
		currentScreen = screen;
		// Clears held keys so the press that opened this screen does not act on it as well.
		clearKeyState();
	}

	public final void run()
	{
		// State 11 ends the loop and shuts the app down.
		while(currentScreen != 11) 
		{
			frameStart = System.currentTimeMillis();
			frameDelta = (int)(frameStart - prevFrameStart);
			// Caps the step at one second so a long stall does not turn into one huge time step.
			if(frameDelta > 1000)
				frameDelta = 1000;
			prevFrameStart = frameStart;
			if(!renderPaused)
			{
				// restart the interrupted track once its delay has run out
				if((currentScreen != 14 && currentScreen != 8 && currentScreen != 9 || currentScreen == 8 && effectActive) && (currentScreen != 5 || previousScreen != 14) && resumeDelay > 0)
				{
					// Counts down one per frame while the condition holds. When it reaches zero
					// resumeSound is started once (looping), and the loop's second decrement leaves
					// resumeDelay at -1, so the outer test stops firing until a new delay is set.
					while(--resumeDelay == 0)
						playSound(resumeSound, -1);
				}
				framePainted = false;
				repaint();
				// Blocks until framePainted becomes true again, polling every 10 ms. The flag is
				// cleared just above, so if a repaint never sets it this thread never moves on.
				while(!framePainted)
				{
					try
					{
						Thread.sleep(10L);
					}
					catch(Exception exception) { }
				}
			}
			// If the clock stepped backwards during the frame, this keeps frameWorkTime from going
			// negative.
			frameStart = Math.min(frameStart, System.currentTimeMillis());
			frameWorkTime = System.currentTimeMillis() - frameStart;
			boolean scriptRunning = isScriptRunning();
			try
			{
				// Sleeps out the rest of a 50 ms frame, or 66 ms while a script runs, and never less
				// than 1 ms. For example, 20 ms of work gives a 30 ms sleep.
				Thread.sleep(Math.max(1L, (long)(scriptRunning ? 66 : 50) - frameWorkTime));
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		GloftSOFD.instance.destroyApp(true);
	}

	public final void resumeRendering()
	{
		if(renderPaused)
			renderPaused = false;
	}

	public final void pauseRendering()
	{
		renderPaused = true;
	}

	private static void applyClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	public static final void setClipRect(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	// Clears the clip, so the next drawing may cover the whole 240x320 screen.
	public static final void clipRectReset()
	{
		setClipRect(0, 0, 240, 320);
	}

	public static final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public static final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public static final void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	public static final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		graphics.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public static final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		graphics.drawArc(x, y, w, h, startAngle, arcAngle);
	}

    // Dialog boxes, banners, screen transitions and camera scrolling.

    /**
     * Actor.shopTipStep 1 opens message 57 once no message is up and moves to 2. In 2, a key in mask
     * 131072 closes the message, opens screen 31 and returns shopTipStep to 0.
     */
    static final void tickMessage() {
        if (message != null) {
            drawDialog(0);
            // effectStep is the frame counter drawDialog uses for its opening animation.
            effectStep++;
            if (Actor.shopTipStep == 2) {
                if (isPressed(131072)) {
                    Actor.shopTipStep = 0;
                    message = null;
                    resetState();
                    setScreen(31);
                }
            }
        } else {
            resetState();
            if (Actor.shopTipStep == 1) {
                Actor.openMessage(0, 57, true);
                Actor.shopTipStep = 2;
            }
        }
    }

    /**
     * Beam effect clocked by effectStep. It grows until step 8, pulses until 32 + pulseExtra,
     * narrows until 56 + 2 * pulseExtra and shrinks until 64 + 2 * pulseExtra. After that it runs
     * its finishing branch on every call.
     */
    static final void drawBeam(int colorIndex, boolean advance, int pulseExtra) {
        setColor(-2013265920);
        fillRect(0, 0, 240, 320);
        int anchorX = baseX - cameraX + 0;
        int anchorY = baseY - cameraY + 0;

        // While effectActive is set and advance is false, no phase moves on and the beam repeats
        // its current frame.
        if (advance || !effectActive)
            effectStep++;

        // beam grows upwards from the anchor point
        if (effectStep <= 8) {
            final int anchorFixed = anchorY << 8;
            // This is the anchor height scaled by effectStep / 8 in 8.8 fixed point. With anchorY =
            // 200 and effectStep = 4: (51200 / 8 * 4) >> 8 = 100 pixels.
            final int beamHeight = (anchorFixed / 8 * effectStep >> 8);
            setColor(beamColors[colorIndex]);
            fillRect(anchorX - 15, anchorY - beamHeight, 30, beamHeight);
            setColor(beamEdgeColors[colorIndex]);
            fillRect(anchorX - 15 - 16, anchorY - beamHeight, 16, beamHeight);
            fillRect(anchorX + 15, anchorY - beamHeight, 16, beamHeight);
        }

        // make the sides of the beam pulse
        else if (effectStep <= 32 + pulseExtra) {
            final int pulseStep = effectStep - 8 + pulseExtra - 1;
            // Folding the step gives 0,1,2,3,3,2,1,0, a triangle wave, so the pulse swells and
            // shrinks without a jump.
            int fold = pulseStep % 8;
            if (fold > 3)
                fold = 7 - fold;

            // Each fold step adds 160/256 of a pixel. At fold = 3 this is 480 >> 8 = 1, so the
            // column narrows by at most one pixel per side.
            final int inset = 3840 * fold / 24 >> 8;
            final int edgeShrink = 2048 * fold / 24 >> 8;
            setColor(beamColors[colorIndex]);
            fillRect(anchorX - 15 + inset, 0, (15 - inset) << 1, anchorY);
            setColor(beamEdgeColors[colorIndex]);
            // Shift binds looser than minus, so 8 - edgeShrink << 1 means (8 - edgeShrink) * 2.
            // That is a 16-pixel strip, or 14 pixels when edgeShrink is 1.
            fillRect(anchorX - 15 - (8 - edgeShrink << 1) + inset, 0, 8 - edgeShrink << 1,
                    anchorY);
            fillRect(anchorX + 15 - inset, 0, 8 - edgeShrink << 1, anchorY);
        }

        // narrow the beam
        else if (effectStep <= 56 + pulseExtra * 2) {
            final int narrowStep = effectStep - 32 - 1 - pulseExtra * 2;
            // The last step has narrowStep = 23, giving inset = 14 and edgeShrink = 7. The column
            // ends 2 pixels wide, matching the 2-pixel beam of the next phase.
            final int inset = 3840 * narrowStep / 24 >> 8;
            final int edgeShrink = 2048 * narrowStep / 24 >> 8;
            setColor(beamColors[colorIndex]);
            fillRect(anchorX - 15 + inset, 0, (15 - inset) << 1, anchorY);
            setColor(beamEdgeColors[colorIndex]);
            fillRect(anchorX - 15 - (8 - edgeShrink << 1) + inset, 0, 8 - edgeShrink << 1,
                    anchorY);
            fillRect(anchorX + 15 - inset, 0, 8 - edgeShrink << 1, anchorY);
        }

        // shrink the remaining beam downwards
        else if (effectStep <= 64 + pulseExtra * 2) {
            // This runs from anchorY / 8 at effectStep 57 + 2 * pulseExtra to the full anchorY at
            // 64 + 2 * pulseExtra, so the beam reaches zero height on the last step.
            final int shrunk = (effectStep - 56 - pulseExtra * 2) * ((anchorY << 8) / 8) >> 8;
            setColor(beamColors[colorIndex]);
            fillRect(anchorX - 1, 0, 2, anchorY - shrunk);
        }

        // end effect
        else {
            drawBeamFlash();
            if (advance) {
                if (message != null) {
                    effectActive = false;
                    // Clears bit 0x1000 of the player's flags, the same bit drawSpecialMove sets on
                    // summons, before entering state 14.
                    player.flags &= 0xFFFFEFFF;
                    setState(14);
                } else {
                    resetState();
                }
            } else {
                bossIntroActive = false;
                bossIntroPhase = -1;
                beamPulseExtra = 0;
            }
        }
    }

    public static final void drawPanel(final int x, final int y, final int w, final int h) {
        setColor(-587202560);
        fillRect(x, y, w, h);
        setColor(15700800);
        drawRect(x + 1, y, w - 3, h);
        setColor(9781250);
        drawLine(x, y + 1, x + w - 1, y + 1);
        setColor(4196354);
        drawLine(x, y + 3, x + w - 1, y + 3);
    }

    /**
     * delay is subtracted from effectStep so the opening animation can start later than frame 0.
     */
    public static final void drawDialog(final int delay) {
        final int openStep = effectStep - delay;
        if (openStep <= 8) {
            // The box grows from the screen centre (120, 160). At openStep = 8 it spans x 0..240, y
            // 0..32, and the next frame jumps to the full 240x70 panel.
            final int boxX = 120 - 15 * openStep;
            final int boxY = 160 - 20 * openStep;
            final int boxWidth = 15 * openStep * 2;
            final int boxHeight = 4 * openStep;
            drawPanel(boxX, boxY, boxWidth, boxHeight);
        } else {
            drawPanel(0, 0, 240, 70);
            sprites[33].drawFrame(graphics, 23, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 240, 0, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 39, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 24, 201, 0, 1, 0, 0);
            font.lineGap = 5;
            font.drawWrappedString(graphics, message, 25, 10, 20, 180, messageFirstLine, 3);
            sprites[33].drawAnimFrame(graphics, 6, animFrame % 6 >> 1, 232, 55, 0, 0, 0);
            // unreadLines counts unread lines. Each press scrolls three, matching the 3 passed to
            // drawWrappedString, and only the last page closes the box. With Actor.shopTipStep 2 the
            // last page stays until tickMessage sees its own key.
            if (isPressed(327712)) {
                if (unreadLines > 3) {
                    unreadLines -= 3;
                    messageFirstLine += 3;
                } else if (Actor.shopTipStep != 2) {
                    message = null;
                    clearKeyState();
                }
            }
        }
        if (Actor.shopTipStep != 2) {
            drawSoftKeyLabels("", getLabel(0, 17));
        }
    }

    public static final void drawSpeechBox() {
        final int openStep = speechBoxStep;
        applyClip(0, 0, 240, 320);

        // count when the box is expanding
        if (openStep <= 4) {

            // speechBoxStep counts frames here. The box centre slides from (dialogStartX,
            // dialogStartY) toward (120, 35), the centre of the final 240x70 panel. At openStep = 4 it
            // has covered 4/5 of the way and measures 192x56.
            final int centerX = dialogStartX + (120 - dialogStartX) * openStep / 5;
            final int centerY = dialogStartY + (35 - dialogStartY) * openStep / 5;

            // size of the box when the banner is expanding
            final int halfWidth = 24 * openStep;
            final int halfHeight = 7 * openStep;

            drawPanel(centerX - halfWidth, centerY - halfHeight, halfWidth * 2, halfHeight * 2);
        } else {
            boolean showIcon = false;
            // The icon shows for any speakerId up to 2 except -1. With it on the left, text
            // starts at x 55 instead of 5 and wraps 5 pixels narrower.
            if (speakerId != -1 && speakerId <= 2) {
                showIcon = true;
            }

            drawPanel(0, 0, 240, 70);
            sprites[33].drawFrame(graphics, 24, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 240, 3, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 240, 0, 1, 0, 0);

            if (GameCanvas.dialogStyle == 0) {
                if (showIcon) {
                    sprites[42].drawFrame(graphics, speakerId, 3, 10, 0, 0, 0);
                }
                GameCanvas.font.drawString(graphics, GameCanvas.speakerName, showIcon ? 55 : 5, 10, 20);
                GameCanvas.font.lineGap = 5;
                GameCanvas.font.drawWrappedString(graphics, GameCanvas.message, showIcon ? 55 : 5, 23, 20, showIcon ? 175 : 180,
                        messageFirstLine, 2);

            } else {

                if (showIcon) {
                    sprites[42].drawFrame(graphics, speakerId, 237, 10, 1, 0, 0);
                }

                GameCanvas.font.drawString(graphics, GameCanvas.speakerName, 15, 10, 20);
                GameCanvas.font.lineGap = 5;
                GameCanvas.font.drawWrappedString(graphics, GameCanvas.message, 15, 23, 20, showIcon ? 175 : 180, messageFirstLine, 2);
            }
            sprites[33].drawAnimFrame(graphics, 6, animFrame % 6 >> 1,
                    (GameCanvas.dialogStyle == 0) ? 230 : 190, 55, 0, 0, 0);
        }

        // count when the box is expanding
        ++speechBoxStep;

        // While currentScreen is 14, keys are ignored and the box stays until something else clears
        // message.
        if (currentScreen != 14) {
            if (isPressed(327712)) {
                // Two lines per page, matching the line count passed to drawWrappedString.
                if (unreadLines > 2) {
                    unreadLines -= 2;
                    messageFirstLine += 2;
                } else {
                    message = null;
                    resetState();
                    clearKeyState();
                }
            }
        }
    }

    public static final void drawBanner() {
        // The panel sits on the bottom edge with a 2-pixel margin below.
        final int panelY = 320 - bannerHeight - 2;
        drawPanel(0, panelY, 240, bannerHeight);
        sprites[33].drawFrame(graphics, 23, 0, panelY, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, 240, panelY, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39, panelY, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, 201, panelY, 1, 0, 0);
        GameCanvas.font.lineGap = 5;
        GameCanvas.font.drawWrappedString(graphics, GameCanvas.message, 120, bannerTextY, 3, 180, 0, -1);
    }

    /**
     * The last frame of a beam: a flash where the beam stood.
     */
    static final void drawBeamFlash() {
        setColor(0xffffff);
        fillArc(baseX - cameraX - 15, baseY - cameraY - 15, 30, 30, 0, 360);
    }

    static final void drawEnding() {
        int transparency = 0;
        if (fadeFrame <= 10) {
            // Only the top byte survives the mask. 1677721 << 8 is about a tenth of 2^32, so the
            // byte climbs about 25 per frame: fadeFrame 5 gives 127, fadeFrame 10 gives 255.
            final int fadeColor = ~0xffffff & 1677721 * fadeFrame << 8;
            setColor(fadeColor);
            fillRect(0, 0, 240, 320);
        } else if (fadeFrame <= 100) {
            setColor(0);
            fillRect(0, 0, 240, 320);
            if (fadeFrame <= 30) {
                // 838860 / 65536 is about 12.8 per frame, giving 0 at fadeFrame 10 and 255 at 30. The
                // fade out mirrors it from 81 to 100, where it reaches 1. From 31 to 80 alpha
                // stays off and the text is drawn solid.
                transparency = 838860 * (fadeFrame - 10) >> 16;
            }
            else if (fadeFrame > 80) {
                transparency = 256 - (838860 * (fadeFrame - 80) >> 16);
            }
            if (fadeFrame <= 30 || fadeFrame > 80) {
                GameCanvas.font.alphaEnabled = true;
                GameCanvas.font.alpha = transparency;
            }
            GameCanvas.font.lineGap = 5;
            GameCanvas.font.drawWrappedString(graphics, labels[12][15], 120, 120, 17, 175, 0, -1);
            // Alpha is switched off again so later text on the shared font is drawn solid.
            GameCanvas.font.alphaEnabled = false;
        } else {
            setColor(0);
            fillRect(0, 0, 240, 320);

            // This branch is first reached at fadeFrame 101, where the screen changes to 6.
            freeAllResources();

            setScreen(6);
            letterboxHeight = 160;
            letterboxTarget = 0;

        }
        ++fadeFrame;
    }

    static final void drawColorFade() {
        // The low 24 bits are forced to white. 3276 << 16 is about a twentieth of 2^32, so the top
        // byte rises about 12.8 per frame and is 255 at fadeFrame 20.
        final int color = 0xffffff | 3276 * fadeFrame << 16;
        setColor(color);
        fillRect(0, 0, 240, 320);
        ++fadeFrame;
        // The test uses ==, so the reset fires only on the frame fadeFrame reaches exactly 20. The
        // fill still runs on later calls.
        if (fadeFrame == 20) {
            resetState();
            completeStage(false);

            bossIntroActive = false;
            bossIntroPhase = -1;
            beamPulseExtra = 0;
        }
    }

    static final void drawRings(final int ringCount, final int x, final int y, final int w, final int h) {
        for (int i = 0; i < ringCount; ++i) {
            // Two neighbouring rings share a colour, so ringColors needs (ringCount + 1) / 2 entries.
            setColor(ringColors[i >> 1]);
            drawArc(x - i, y - i, w + 2 * i, h + 2 * i, 0, 360);
        }
    }

    static final void drawCircleWipe() {
        if (circleRadius < 240) {
            circleRadius += 30;
            // Shift binds looser than minus, so the top byte is (60928 - 54 * r) >> 8. It goes
            // from 231 at radius 30 down to 187 at 240.
            final int color = 60928 - 54 * circleRadius << 16 & ~0xffffff;
            setColor(color);
            fillArc(wipeCenterX - circleRadius, wipeCenterY - circleRadius, 2 * circleRadius, 2 * circleRadius, 0, 360);
            player.onWipeStep();
            final int rayBase = circleRadius / 3;
            // Twenty 2-degree rays sit every 18 degrees, offset by 9. Each is a third of the
            // radius plus up to a quarter of that at random, so the rays flicker each frame.
            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 2);
                setColor(-9150);
                fillArc(wipeCenterX - ray, wipeCenterY - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
            return;
        }
        // The radius stays at 240 from here on, so each later call runs onWipeEnd again until
        // circleRadius drops below 240.
        player.onWipeEnd();
    }

    /**
     * move selects the action run when the wipe finishes. Values 0..2 also draw a solid disc, and 1
     * and 4 use the second ray colour.
     */
    public static final void drawSpecialMove(final int move, final int x, final int y, final int step) {
        // A negative circleRadius means no transition is running. The finishing branch sets it to
        // -1, so its action runs once.
        if (circleRadius < 0) {
            return;
        }
        if (circleRadius <= 240) {
            circleRadius += step;
            // The disc closes in: radius is 240 at circleRadius 0 and shrinks by step per call.
            final int radius = 240 - circleRadius;

            final int color = 60928 - 54 * circleRadius << 16 & ~0xffffff;

            setColor(color);
            if (move >= 0 && move <= 2) {
                fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            }
            final int rayBase = radius >> 2;

            if (move != 4 && move != 1) {
                setColor(16768066);
            } else {
                setColor(5882111);
            }
            setClipRect(0, 0, 240, 320);

            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 1);
                fillArc(x - ray, y - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
            setClipRect(0, 0, 240, 320);
        } else {
            if (move == 0) {
                if (player.state == Actor.FLARE) {
                    player.spawn(Actor.EFFECT, 17, 9, player.facingLeft ? -30 : 30, -20, 302, false);
                }
                resetState();
            } else if (move == 1) {
                if (player.state == Actor.THROW) {
                    if (Actor.projectiles == null) {
                        Actor.projectiles = new Actor[4];
                    }
                    // The old projectile in slot 0 moves to slot 3, and states 18 to 20 are sent
                    // to 21, freeing slot 0 for the new one.
                    if (Actor.projectiles[0] != null) {
                        Actor.projectiles[3] = Actor.projectiles[0];
                        Actor.projectiles[0] = null;

                        if ((Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19 || Actor.projectiles[3].state == 20)) {
                            Actor.projectiles[3].changeState(21);
                        }
                    }
                    Actor.projectiles[0] = player.spawn(Actor.EFFECT, 17, 17, player.facingLeft ? -10 : 10, -48, 302, false);
                    Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
                    Actor.projectiles[0].activate();
                }
                resetState();
            } else if (move == 2) {
                player.spawn(Actor.EFFECT, 17, 67, player.facingLeft ? -30 : 30, -30, 302, false);
                resetState();
            } else if (move == 3) {

                if (Actor.trySpend(Actor.costs[Actor.slotTypes[Actor.selectedSlot]])) {
                    Actor.attackType = 0;
                    Actor.attackPhase = 2;
                    player.playAnimation(24);
                    Actor.summonCount = Actor.summonCounts[Actor.slotTypes[Actor.selectedSlot]];
                    Actor.summons = new Actor[Actor.summonCount];
                    for (int i = 0; i < Actor.summonCount; ++i) {
                        Actor.summons[i] = player.spawn(Actor.EFFECT, 17, 35, 0, -22, 302, false);
                        final Actor actor = Actor.summons[i];
                        actor.flags |= 0x1000;
                        Actor.summons[i].slotIndex = i;
                        Actor.summons[i].lifeTime = 600;
                        Actor.summons[i].phase = 0;
                        Actor.summons[i].kind = Actor.slotTypes[Actor.selectedSlot];
                        Actor.summons[i].subPhase = 0;
                        Actor.summons[i].activate();
                    }
                }
                // When effectType is 14 the state is kept, so the summon sequence continues.
                if (effectType != 14) {
                    resetState();
                }
            } else if (move == 4) {
                // attackType and attackPhase are set even if trySpend fails, whereas move 3 sets
                // them only after paying.
                Actor.attackType = 1;
                Actor.attackPhase = 2;
                if (Actor.trySpend(Actor.costs[Actor.slotTypes[Actor.selectedSlot]])) {
                    player.playAnimation(32);
                    if (Actor.projectiles == null) {
                        Actor.projectiles = new Actor[4];
                    }
                    // Unlike move 1, slot 0 is not cleared here; it is overwritten below.
                    if (Actor.projectiles[0] != null) {
                        Actor.projectiles[3] = Actor.projectiles[0];
                        if ((Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19 || Actor.projectiles[3].state == 20)) {
                            Actor.projectiles[3].changeState(21);
                        }
                    }

                    // Slot type 1 fires three projectiles at heights -50, -70 and -30. The second
                    // and third start on the mirrored side.
                    if (Actor.slotTypes[Actor.selectedSlot] == 1) {
                        final int offset = player.facingLeft ? -10 : 10;
                        Actor.projectiles[0] = player.spawn(Actor.EFFECT, 17, 16, offset, -50, 302, false);
                        Actor.projectiles[1] = player.spawn(Actor.EFFECT, 17, 16, -offset, -70, 302, false);
                        Actor.projectiles[2] = player.spawn(Actor.EFFECT, 17, 16, -offset, -30, 302, false);
                        for (int i = 0; i < 3; ++i) {
                            final Actor actor2 = Actor.projectiles[i];
                            actor2.flags |= 0x10;
                            Actor.projectiles[i].speedX = (Actor.projectiles[i].facingLeft ? -2560 : 2560);
                            Actor.projectiles[i].activate();
                        }
                    } else {
                        int projectileAnim;
                        if (Actor.slotTypes[Actor.selectedSlot] == 2) {
                            projectileAnim = 17;
                        } else {
                            projectileAnim = 16;
                        }
                        Actor.projectiles[0] = player.spawn(Actor.EFFECT, 17, projectileAnim, player.facingLeft ? -10 : 10, -50, 302, false);
                        final Actor actor3 = Actor.projectiles[0];
                        actor3.flags |= 0x10;
                        Actor.projectiles[0].speedX = (Actor.projectiles[0].facingLeft ? -2560 : 2560);
                        Actor.projectiles[0].activate();
                    }
                }
                resetState();
            }
            circleRadius = -1;
        }
    }

    public static final void drawChargeRays(final int mode, final int x, final int y) {
        // The radius shrinks as charge builds: 100 at chargeTime 0, 50 at 225, 0 at 450.
        final int rayBase = 100 * (450 - Actor.chargeTime) / 450;

        final int color;
        if (mode == 1) {
            color = 5882111;
        } else {
            color = 16768066;
        }

        graphics.setColor(color);

        for (int i = 0; i < 20; ++i) {
            final int ray = rayBase + randomRange(0, rayBase >> 1);
            fillArc(x - ray, y - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
        }
    }

    private static void resetCamera() {
        // In scripted mode on stage type 2 or stage 9, the script owns the camera, so nothing is
        // reset.
        if (cameraActorId != -1 && stageTypes[stage] == 2) {
            return;
        }
        if (cameraActorId != -1 && stage == 9) {
            return;
        }
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        scriptPlaying = false;
        easeSpeed = 0;
        updateCamera(1);
    }

    /**
     * modeBits is a bit set. Bit 0 follows the player directly, and clearing it forces a snap at the end.
     * Bit 2 lets horizontal easing run while the player stands still.
     */
    public static final void updateCamera(final int modeBits) {
        boolean scriptRunning = false;
        if (isScriptRunning()) {
            scriptRunning = true;
        }

        // if this if is true, all the instructions are skipped
        if (player == null || effectType == 18 || effectType == 17) {
            return;
        }

        boolean snapVertical = false;
        clamped = false;
        clampedLeft = false;
        clampedRight = false;

        clampedBottom = false;

        clampedTop = false;

        // check out of the stage borders
        if (cameraActorId == -1 && !scriptRunning) {

            if (currentRoom != null) {

                // bounds hold left, top, right, bottom, the same layout updateCameraBounds writes
                // into cameraBounds.
                if (cameraX + 240 > currentRoom.bounds[2]) {
                    clampedRight = true;
                    clamped = true;
                }

                if (cameraX < currentRoom.bounds[0]) {
                    clampedLeft = true;
                    clamped = true;
                }

                if (cameraY + 320 > currentRoom.bounds[3]) {
                    clampedBottom = true;
                    clamped = true;
                }

                if (cameraY < currentRoom.bounds[1]) {
                    clampedTop = true;
                    clamped = true;
                }

            }
        }

        if (clamped) {

            if (roomSwitched) {
                // force snap camera
                cameraTargetY = (player.posY - 220);
                // A horizontal clamp picks the side from the player's motion, or from facing when
                // speedX is 0. A vertical clamp pins cameraTargetY to the matching bound instead.
                if (!(clampedTop || clampedBottom)) {
                    if (player.speedX < 0 || (player.speedX == 0 && player.facingLeft)) {
                        cameraTargetX = (roomRight - 240);
                    } else {
                        cameraTargetX = roomLeft;
                    }
                } else if (clampedTop) {
                    cameraTargetY = roomTop;
                } else {
                    cameraTargetY = roomBottom - 320;
                }
                cameraSnapped = true;
            } else if (shakeY == 0) {
                cameraTargetY = player.posY - 220;
            }
            deadZoneTop = cameraTargetY + 100;
            if (clampedLeft || clampedRight) {
                cameraX = cameraTargetX;
            }
            if (clampedTop || clampedBottom) {
                cameraY = (cameraTargetY);
            }
            // The camera snaps right away only when both shakeY and shakeX are zero or less.
            if (shakeY <= 0 && shakeX <= 0) {
                snapCamera();
            }
        } else {
            cameraSnapped = false;
        }

        snapVertical = false;

        if (!scriptPlaying && !scriptRunning) {
            boolean keepTargetX = false;
            boolean keepTargetY = false;
            if (cameraSnapped) {
                keepTargetX = true;
                keepTargetY = true;
            }
            if (cameraActorId != -1) {
                if (cameraScriptState == 0 || cameraScriptState == 3 || (cameraScriptState >= 4 && cameraLockX)) {
                    keepTargetX = true;
                }
                keepTargetY = true;
            }
            if (stage == 9) {
                if (cameraActorId != -1 && cameraScriptState >= 4 && cameraLockX) {
                    keepTargetX = true;
                    keepTargetY = false;
                }
                if (cameraActorId != -1 && cameraScriptState >= 4 && (!cameraLockX || skipFollowOnce)) {
                    keepTargetX = true;
                    keepTargetY = true;
                    skipFollowOnce = false;
                }
            }
            if (!keepTargetX) {
                if (player.facingLeft) {
                    // Facing left puts the player at screen x 160, facing right at 80, leaving 160
                    // pixels of view ahead.
                    cameraTargetX = player.posX - 160;
                } else {
                    cameraTargetX = player.posX - 80;
                }
                // prevMoveState keeps last frame's moveState. Reaching the target from state 0 or 1
                // gives 1, which freezes horizontal motion below. Once moveState is 2 it stays 2
                // while on target.
                prevMoveState = moveState;
                moveState = 0;
                if (!player.isLocked && Actor.focusActor == null) {
                    if (Math.abs(cameraTargetX - cameraX) <= 0) {
                        if (prevMoveState != 2) {
                            moveState = 1;
                        } else {
                            moveState = 2;
                        }
                    } else {
                        moveState = 2;
                    }
                }
            }
            if (!keepTargetY) {
                deadZoneEdge = -1;
                player.updateBounds();
                // This is a dead zone: vertical follow starts only when the player's top reaches
                // screen row 100 or posY reaches row 190.
                if (player.bounds[1] <= deadZoneTop) {
                    deadZoneEdge = 0;
                }
                if (player.posY >= deadZoneTop + 90) {
                    deadZoneEdge = 1;
                }
                if ((player.speedY < 0 || player.isBlocked(true) || Actor.focusActor != null || player.isDashing) && deadZoneEdge == 0) {
                    snapVertical = true;
                } else if ((player.speedY > 0 || player.isBlocked(false) || Actor.focusActor != null || player.isDashing) && deadZoneEdge == 1) {
                    snapVertical = true;
                }
                if (snapVertical) {
                    if (deadZoneEdge == 0) {
                        deadZoneTop = player.bounds[1];
                    } else {
                        deadZoneTop = player.bounds[3] - 90;
                    }
                    cameraTargetY = deadZoneTop - 100;
                }
            }
            easeSpeed = 14;
            if (((modeBits & 0x1) != 0x0) && (cameraActorId == -1 || stageTypes[stage] != 2)
                    && (cameraActorId == -1 || stage != 9)) {
                if (player.facingLeft) {
                    cameraTargetX = player.posX - 160;
                } else {
                    cameraTargetX = player.posX - 80;
                }
                if (cameraTargetX < 0) {
                    cameraTargetX = 0;
                }

                if (stageTypes[stage] == 3 && stage != 9) {
                    cameraTargetY = 0;
                } else {
                    cameraTargetY = player.posY - 220;
                }

                // The bottom clamp runs first, so on a map shorter than 320 the top clamp wins and
                // cameraTargetY ends at 0.
                if (cameraTargetY + 320 > mapPixelHeight) {
                    cameraTargetY = mapPixelHeight - 320;
                }
                if (cameraTargetY < 0) {
                    cameraTargetY = 0;
                }
                // cameraMode 0 jumps straight to the target; otherwise both axes ease through
                // approachValue.
                if (cameraMode == 0) {
                    cameraY = cameraTargetY;
                    cameraX = cameraTargetX;
                    cameraStepX = 0;
                    cameraStepY = 0;
                } else {
                    cameraStepX = approachValue(cameraStepX, cameraTargetX - cameraX, easeSpeed, 2);
                    cameraStepY = approachValue(cameraStepY, cameraTargetY - cameraY, 32, 2);
                }
                deadZoneTop = cameraTargetY + 100;
            } else {
                // scripted horizontal pan
                if (Actor.panActive && lockMode != 1 && cameraActorId == -1) {
                    // Step 1 first centres the player (posX - 120, panMode 1). Once within 40
                    // pixels of the lead position it eases there with panMode 0. Step 3 eases back
                    // to the lead with panMode 2, and any other step ends the pan.
                    if (Actor.panStep == 1) {
                        int panX;
                        if (player.facingLeft) {
                            panX = player.posX - 160;
                        } else {
                            panX = player.posX - 80;
                        }
                        if (Math.abs(panX - cameraX) < 40) {
                            if (cameraTargetX != panX) {
                                cameraTargetX = panX;
                                Actor.panMode = 0;
                            } else {
                                ++Actor.panStep;
                                Actor.panActive = false;
                            }
                        } else if (Math.abs(cameraX - player.posX + 120) > 2) {
                            cameraTargetX = player.posX - 120;
                            Actor.panMode = 1;
                        } else {
                            ++Actor.panStep;
                            Actor.panActive = false;
                        }
                    } else if (Actor.panStep == 3) {
                        int panX;
                        if (player.facingLeft) {
                            panX = player.posX - 160;
                        } else {
                            panX = player.posX - 80;
                        }
                        if (Math.abs(cameraX - panX) > 2) {
                            cameraTargetX = panX;
                            Actor.panMode = 2;
                        } else {
                            Actor.panStep += 1;
                            Actor.panStep = 0;
                            Actor.panActive = false;
                        }
                    } else {
                        Actor.panStep = 0;
                        Actor.panActive = false;
                    }
                }
                if (player.speedX != 0 || (modeBits & 0x4) != 0x0 || Actor.focusActor != null || player.isDashing || cameraActorId != -1 || forceCameraEase || Actor.panActive || (player.mountType == 1
                        && Actor.areaType == 2 && Actor.areaId == 70)) {
                    if (Actor.panActive && cameraActorId == -1) {
                        // easeTable holds the first easing argument for panMode 0..2 and the
                        // second three entries later, so it needs at least six values.
                        cameraStepX = approachValue(cameraStepX, cameraTargetX - cameraX, easeTable[Actor.panMode], easeTable[Actor.panMode + 3]);
                    } else if (moveState == 2) {
                        cameraStepX = approachValue(cameraStepX, cameraTargetX - cameraX, 12, 2);
                    } else {
                        cameraStepX = approachValue(cameraStepX, cameraTargetX - cameraX, easeSpeed, 2);
                    }
                } else {
                    cameraStepX = 0;
                }

                // Horizontal motion is dropped while moveState is 1, and on the frame after it
                // falls back to 0.
                if (moveState == 1 || (moveState == 0 && prevMoveState == 1)) {
                    cameraStepX = 0;
                }

                cameraStepY = approachValue(cameraStepY, cameraTargetY - cameraY, 32, 2);
                if (cameraActorId != -1 && cameraScriptState == 1) {
                    // Scripted cameraScriptState 1 replaces the vertical step with a faster ease.
                    cameraStepY = approachValue(cameraStepY, cameraTargetY - cameraY, 40, 15);
                }

                // A snapped or frozen camera still moves vertically.
                if (!cameraSnapped && !Actor.cameraFrozen) {
                    cameraX += cameraStepX;
                }
                cameraY += cameraStepY;

                if (cameraActorId != -1 && cameraScriptState >= 4) {
                    if (cameraLockX) {
                        cameraX = cameraTargetX;
                    } else {
                        cameraY = cameraTargetY;
                    }
                }
            }
        }

        if (Actor.bossMode && Actor.bossCentered) {
            // Boss centring overrides everything above and puts the player at screen centre (120,
            // 160).
            cameraX = player.posX - 120;
            cameraY = player.posY - 160;
        }

        // While a script runs, the camera skips snapping and leaves cameraBounds unchanged.
        if (scriptRunning) {
            clampScroll();
        } else {
            // cameraMode 1 lasts one call, since it is reset to 0 right after the snap.
            if ((modeBits & 0x1) == 0x0 || cameraMode == 1 || roomSwitched) {
                snapCamera();
                cameraMode = 0;
            }
            updateCameraBounds();
        }
    }

    public static final void updateCameraBounds() {
        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 240;
        cameraBounds[3] = cameraY + 320;
    }

    public static final void clampCamera() {
        // A bound of 0 or less means no limit on that side. If both sides are broken, left wins
        // over right and top over bottom. With roomRight 1000 the camera stops at x 760.
        if (roomLeft > 0 && cameraX < roomLeft) {
            cameraX = roomLeft;
        } else if (roomRight > 0 && cameraX > roomRight - 240) {
            cameraX = roomRight - 240;
        }
        if (roomTop > 0 && cameraY < roomTop) {
            cameraY = roomTop;
        } else if (roomBottom > 0 && cameraY > roomBottom - 320) {
            cameraY = roomBottom - 320;
        }
    }

    public static final void snapCamera() {
        clampCamera();
        clampScroll();
        // Within 80 pixels of an edge and moving away from it, the camera stays pinned to that
        // edge instead of following.
        if (player.posX - 80 <= roomLeft && player.speedX > 0
                && cameraActorId == -1 && shakeY <= 0) {
            cameraX = roomLeft;
        } else if (player.posX + 80 > roomRight && player.speedX < 0
                && cameraActorId == -1 && shakeY <= 0) {
            cameraX = roomRight - 240;
        }
    }

	// Applies the pending screen shake and keeps the view inside the map.
	private static void clampScroll() {
		int offset;
		if(shakeX > 0) {
			// Half the remaining count, rounded up, with the sign flipped on odd counts, so the
			// view jitters back and forth with shrinking size as shakeX counts down.
			offset = shakeX / 2 + shakeX % 2;
			if((shakeX & 1) != 0) {
				offset = -offset;
			}

			cameraX += offset;
			--shakeX;
		}

		if(shakeY > 0) {
			offset = shakeY / 2;
			// The vertical shake is capped at 10 pixels however large the request.
			if(offset > 10) {
				offset = 10;
			}

			offset += shakeX % 2;
			if((shakeY & 1) != 0) {
				offset = -offset;
			}

			cameraY += offset;
			--shakeY;
		}

		// The view is 240 by 320, so the scroll stays between 0 and the map size minus one screen.
		if(cameraX < 0) {
			cameraX = 0;
		} else if(cameraX > mapPixelWidth - 240) {
			cameraX = mapPixelWidth - 240;
		}

		if(cameraY < 0) {
			cameraY = 0;
		} else if(cameraY > mapPixelHeight - 320) {
			cameraY = mapPixelHeight - 320;
		}

	}

	private static int approachValue(int value, int speed, int maxStep, int threshold) {
		// The target is value shifted by threshold toward the sign of speed. The step is half the
		// speed unless that distance is smaller, and is then clamped to plus or minus maxStep.
		// With value 3, speed 10, threshold 0 and maxStep 4: half the speed is 5, the distance 3
		// is smaller, so the result is 3.
		int midpoint = value + (speed < 0?-threshold:threshold);
		int step = speed / 2;
		if(Math.abs(midpoint) < Math.abs(step)) {
			step = midpoint;
		}

		if(step > maxStep) {
			step = maxStep;
		} else if(step < -maxStep) {
			step = -maxStep;
		}

		return step;
	}

	public static final void enterRoom(Actor room) {
		roomSwitched = false;
		// Switching to the current room does nothing, but roomSwitched is still cleared, so it
		// is true only right after a real switch. The previous room is kept in previousRoom.
		if(currentRoom != room) {
			letterboxHeight = 160;
			letterboxTarget = 0;
			previousRoom = currentRoom;
			currentRoom = room;
			roomSwitched = true;
			rainEnabled = currentRoom.kind == 4;
			bgMode = room.background;
			pendingCameraUpdate = 1;
			// enter runs after the globals are set, so it sees the new room as current. room
			// must not be null when it differs from currentRoom.
			room.enter();
		}
	}

	// Restores bytes stored in the buffer as value/index pairs.
	static final void undoTileEdits() {
		while(mapUndoTop > 0) {
			// Pairs are read from the top down, index first and then value, so the newest entries
			// are undone first. If one index was recorded twice, the oldest value ends up in
			// collisionMap. With an even mapUndoTop, mapUndoBuffer[0] is never read.
			int index = mapUndoBuffer[mapUndoTop--];
			collisionMap[index] = (byte)mapUndoBuffer[mapUndoTop--];
		}
	}

	/**
	 * A new vertical shake starts only after the current one has ended, and the sign of amount is
	 * dropped.
	 */
	static final void setShakeY(int amount) {
		if(shakeY <= 0) {
			if(amount > 0) {
				shakeY = amount;
			} else {
				shakeY = -amount;
			}
		}
	}

	static final void startShake(int amountX, int amountY) {
		// Clears the lowest bit so the horizontal count is even: 5 becomes 4, and -5 becomes -6,
		// which is stored as 6. With an even count the offsets from clampScroll cancel out; 4
		// gives +2, -2, +1, -1.
		int amount = (amountX >> 1) << 1;
		if(shakeX <= 0) {
			if(amount > 0) {
				shakeX = amount;
			} else {
				shakeX = -amount;
			}
		}

		if(shakeY <= 0) {
			if(amountY > 0) {
				shakeY = amountY;
			} else {
				shakeY = -amountY;
			}
		}

	}

	static final void drawSoftKeyLabels(String rightLabel, String leftLabel) {
		drawSoftKeyBar(rightLabel, leftLabel, false);
	}

	static final void drawSoftKeyBar(String rightLabel, String leftLabel, boolean opaque) {
		if(!opaque) {
			setClipRect(0, 300, 240, 20);
			if(!drawingSingleAction) {
				setColor(0);
			}

			setColor(15692292);
		} else {
			setClipRect(0, 300, 240, 20);
			setColor(0);
			fillRect(0, 300, 240, 20);
		}

		font.palette = 0;
		if(leftLabel != null && leftLabel != "") {
			// The left softkey shows leftLabel and ends by setting leftSoftFired; the right one shows
			// rightLabel and ends by setting rightSoftFired.
			sprites[33].drawFrame(graphics, 72, 71, 300, 1, 0, 0);
			if(leftSoftAnimating) {
				// The press animation takes four animFrame steps, and the flag is set only on the
				// last one. Callers set animFrame to -1 to restart the count.
				sprites[33].drawAnimFrame(graphics, 8, animFrame % 4, 1, 300, 0, 0, 0);
				if(animFrame % 4 == 3) {
					leftSoftAnimating = false;
					leftSoftFired = true;
					softkeyAnimIdle = true;
				} else {
					softkeyAnimIdle = false;
				}
			}

			font.drawString(graphics, leftLabel, 18, 305, 20);
		}

		if(rightLabel != null && rightLabel != "") {
			sprites[33].drawFrame(graphics, 65, 240, 300, 1, 0, 0);
			if(rightSoftAnimating) {
				sprites[33].drawAnimFrame(graphics, 8, animFrame % 4, 172, 300, 0, 0, 0);
				if(animFrame % 4 == 3) {
					rightSoftAnimating = false;
					rightSoftFired = true;
					softkeyAnimIdle = true;
				} else {
					softkeyAnimIdle = false;
				}
			}

			font.drawString(graphics, rightLabel, 222, 305, 24);
		}

	}

	private static void drawPopupBox() {
		setColor(-2013265920);
		setClipRect(0, 0, 240, 320);
		fillRect(0, 0, 240, 320);
		drawPanel(0, 100, 240, 100);

		sprites[33].drawFrame(graphics, 23, 0, 100, 0, 0, 0);
		sprites[33].drawFrame(graphics, 23, 242, 100, 1, 0, 0);
		sprites[33].drawFrame(graphics, 24, 0, 100, 0, 0, 0);
		sprites[33].drawFrame(graphics, 24, 242, 100, 1, 0, 0);

		font.palette = 5;
		switch(resultMessage) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Messages 0 to 3 follow a purchase of that row. The level is read after
				// raiseUpgradeLevel, so adding 1 gives the level just reached, matching the row label.
				int level = 1 + getUpgradeLevel(upgradeCursor, upgradeCharacter);
				String text = getLabel(0, 87 + resultMessage);
				if(resultMessage == 0) {
					text = " " + getLabel(0, 87);
				}
				if(resultMessage == 1){
					text = " " + getLabel(0, 113);
				}
				if(resultMessage == 2) {
					text = " " + getLabel(0, 89);
				}
				if(resultMessage == 3) {
					text = " " + getLabel(0, 112);
				}
				// '#' in the text stands for the new level digit
				text = text.replace('#', (char)(48 + level));
				font.drawWrappedString(graphics, text, 120, 150, 3, 210, 0, -1);
				break;
			case 4:
				font.drawWrappedString(graphics, getLabel(0, 86), 120, 150, 3, 210, 0, -1);
				break;
			case 5:
				font.drawWrappedString(graphics, getLabel(0, 95), 120, 150, 3, 210, 0, -1);
				break;
			case 6:
				font.drawWrappedString(graphics, getLabel(0, 14), 120, 150, 3, 210, 0, -1);
				break;
			case 7:
				font.drawWrappedString(graphics, getLabel(0, 37), 120, 150, 3, 210, 0, -1);
		}

		// Message 4 shows only one softkey.
		if(resultMessage == 4) {
			drawSoftKeyLabels(getLabel(0, 18), "");
		} else {
			drawSoftKeyLabels(getLabel(0, 16), getLabel(0, 15));
		}

	}

	// Loading screen: each step loads one group of resources.
	private static void updateStartup() throws Exception {
		System.out.println("s_frameCounter:::" + animFrame);

		try {
			setClipRect(0, 0, 240, 320);
			setColor(0xffffff);
			fillRect(0, 0, 240, 320);

			try {
				if(animFrame == 1 && bannerImage == null) {
					bannerImage = Image.createImage("/logo.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			drawImage(bannerImage, 120, 160, 3);
			drawProgress(animFrame, 47);

			// Loading work falls on every fifth frame up to 47, the progress bar's maximum. The
			// frames in between only run System.gc.
			if(animFrame == 2) {
				loadFont();
			} else if(animFrame == 7) {
				loadSounds();
			} else if(animFrame == 12) {
				loadMenuSprites();
			} else if(animFrame == 17) {
				loadExtraSprites();

				// GL-Censored wins when present, and "true" in any case censors. Only when it is
				// missing does BLOOD apply, where "0" censors. With neither property, censored
				// keeps its value.
				String property = GloftSOFD.instance.getAppProperty("GL-Censored");
				if (property != null) {
					property = property.trim();
					String lower = property.toLowerCase();
					censored = (lower.compareTo("true") == 0);
				} else {
					property = GloftSOFD.instance.getAppProperty("BLOOD");
					if (property != null) {
						property = property.trim();
						String lower = property.toLowerCase();
						censored = (lower.compareTo("0") == 0);
					}
				}
			} else if(animFrame == 22) {
				syncSaveData(false);
			} else if(animFrame == 27) {
				loadStrings(0);
			} else if(animFrame == 32) {
				loadSineTable();
			} else if(animFrame == 37) {
				loadStateAnimations();
			} else if(animFrame == 42) {
				// nothing is loaded on this step
			} else if(animFrame >= 47) {
				bannerImage = null;
				setScreen(23);
				soundEnabled = false;
			} else {
				System.gc();
			}
		} catch (Exception ignored) {
		}
	}

	private static void loadImageSet(int frame, boolean bg2) {
		try {
			openArchive("/1");
			if(bg2) {
				backgroundSprite = loadSprite(1);
				backgroundSprite.buildImages(frame, 0, -1, -1);
				backgroundImage = backgroundSprite.frameImages[frame][0];
			} else {
				backgroundSprite = loadSprite(2);
				backgroundSprite.buildImages(0, 0, -1, -1);
				backImage = backgroundSprite.frameImages[0][0];
			}

			backgroundSprite.frameImages[0][0] = null;
			releaseImages();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void updateSoundPrompt() {
		setClipRect(0, 0, 240, 320);
		setColor(0);
		fillRect(0, 0, 240, 320);
		font.drawString(graphics, getLabel(0, 22), 120, 160, 3);
		drawSoftKeyLabels(getLabel(0, 16), getLabel(0, 15));
		// The flags set when the softkey animation ends are acted on only in a frame where that
		// key is not newly pressed. softkeyAnimIdle keeps a new press from restarting an
		// animation that is still running.
		if(isPressed(131072)) {
			if(softkeyAnimIdle) {
				rightSoftAnimating = true;
				animFrame = -1;
			}
		} else if(rightSoftFired) {
			rightSoftFired = false;
			soundEnabled = false;
			setScreen(18);
		} else if(isPressed(262144)) {
			if(softkeyAnimIdle) {
				leftSoftAnimating = true;
				animFrame = -1;
			}
		} else if(leftSoftFired) {
			leftSoftFired = false;
			soundEnabled = true;
			setScreen(18);
			playTrack(0);
		}
	}

	private static void startNewGame() {
		cursorIndex = 0;
		pageIndex = 11;
		stage = 0;
		unlockedStages = 0;
		setScreen(20);

		for(int i = 0; i < saveData.length; ++i) {
			writeByte(saveData, i, 0);
		}

		resetBars();
		writeShort(saveData, 36, (short) 1);
		writeShort(saveData, 0x35b, (short) -1);
		// Offsets 64 to 74 hold the maximum, fill and piece count of the first bar, then of the
		// second bar, as 16-bit values. The casts keep only the low 16 bits.
		writeShort(saveData, 64, (short)barMax1);
		writeShort(saveData, 66, (short)barFill1);
		writeShort(saveData, 68, (short)barStep1);
		writeShort(saveData, 70, (short)barMax2);
		writeShort(saveData, 72, (short)barFill2);
		writeShort(saveData, 74, (short)barStep2);

		syncSaveData(true);
		restoreSaveData();
		Actor.hintShown = false;
		Actor.tipShown = false;
		Actor.warningShown = false;
	}

	private static void drawGameOver() {
		paintGame();
		setClipRect(0, 0, 240, 320);
		drawFramedPanel(20, 20, 200, 248);
		font.palette = 2;

		if(currentScreen == 12) {
			sprites[37].drawAnimFrame(graphics, 2, 0, 120, 140, 0, 0, 0);
		}

		font.palette = 0;
		font.drawWrappedString(graphics, getLabel(0, 27), 120, 192, 3, 180, 0, -1);
		drawSoftKeyLabels(getLabel(0, 16), getLabel(0, 15));
		if(isPressed(131072)) {
			if(softkeyAnimIdle) {
				rightSoftAnimating = true;
				animFrame = -1;
			}
		} else if(rightSoftFired) {
			rightSoftFired = false;
			freeAllResources();
			syncSaveData(true);
			initLevelCursor(false);
			setScreen(19);
		} else if(isPressed(262144)) {
			if(softkeyAnimIdle) {
				leftSoftAnimating = true;
				animFrame = -1;
			}
		} else if(leftSoftFired) {
			leftSoftFired = false;
			playTrack(-1);
			startStage();
		}

	}

	private static void drawHelpScreen() {
		setClipRect(0, 0, 240, 320);
		drawFramedPanel(0, 0, 240, 320);
		font.palette = 1;
		font.drawString(graphics, getLabel(0, 7), 120, 5, 17);
		font.palette = 0;
		if(actionIndex == 0) {
			font.drawWrappedString(graphics, getLabel(0, 107), 120, 50, 17, 180, 0, 10);
		} else if(actionIndex == 1){
			font.drawWrappedString(graphics, getLabel(0, 107), 120, 50, 17, 180, 10, 20);
		} else {
			// Pages 0 and 1 show two slices of text 107; pages 2 and 3 show texts 32 and 33.
			font.drawWrappedString(graphics, getLabel(0, 31 + actionIndex - 1), 120, 160, 3, 180, 0, -1);
		}

		drawSoftKeyLabels(getLabel(0, 18), getLabel(0, 17));
		font.drawWrappedString(graphics, actionIndex + 1 + "" + "/" + 4, 120, 305, 17, 180, 0,
				-1);
		if(isPressed(262144)) {
			if(softkeyAnimIdle) {
				leftSoftAnimating = true;
				animFrame = -1;
			}
		} else if(leftSoftFired || isPressed(8256)) {
			leftSoftFired = false;
			actionIndex = (actionIndex + 1) % 4;
			playTrack(-1);
		}

		if(isPressed(131072)) {
			if(softkeyAnimIdle) {
				rightSoftAnimating = true;
				animFrame = -1;
			}
		} else if(rightSoftFired) {
			rightSoftFired = false;

			setScreen(previousScreen);
			actionIndex = 0;
		}

		if(isPressed(4112)) {
			// Adding 4 before the remainder keeps the page non-negative, so going back from page 0
			// gives 3.
			actionIndex = (actionIndex - 1 + 4) % 4;
			playTrack(-1);
		}

	}

	// Maps a running counter to an animation frame for the given cursor style.
	public static final int getAnimFrame(int frame, int style) {
		// A negative counter always gives frame 0, since the remainder keeps its sign. Style 0
		// repeats every 5 counts. Style 1 holds frame 0 for 10 counts, then steps through frames 1
		// to 4. Style 2 shows each of 4 frames for 4 counts. Unknown styles give 0.
		switch(style) {
			case 0:
				frame %= 5;
				if(frame <= 1) {
					return 0;
				} else {
					return frame <= 2?1:2;
				}
			case 1:
				frame %= 14;
				if(frame <= 9) {
					return 0;
				} else if(frame <= 10) {
					return 1;
				} else if(frame <= 11) {
					return 2;
				} else {
					return frame <= 12?3:4;
				}
			case 2:
				frame %= 16;
				if(frame <= 3) {
					return 0;
				} else if(frame > 3 && frame < 8) {
					return 1;
				} else if(frame >= 8 && frame < 12) {
					return 2;
				} else {
					if(frame >= 12 && frame < 17) {
						return 3;
					}
					break;
				}
		}

		return 0;
	}

	public static final int getUpgradeLevel(int row, int character) {
		switch(row) {
		case 0:
			return Actor.powerLevel[character];
		case 1:
			if(character ==0){
				// Health for character 0 is stored one higher than shown, which is why canUpgrade
				// lets it reach 4 while the other character stops at 3.
				return Actor.healthLevel[character]-1;
			}else{
				return Actor.healthLevel[character];
			}

		case 2:
			return Actor.speedLevel[character];
		case 3:
			return Actor.specialLevel[character];
		}
		return 0;
	}

	/**
	 * The shown level is capped at 3 for power, health and speed, and at 2 for special. Unknown
	 * rows are never upgradable.
	 */
	public static final boolean canUpgrade(int row, int character) {
		switch(row) {
			case 0:
				if(Actor.powerLevel[character] < 3) {
					return true;
				}
				break;
			case 1:
				if(character ==0) {
					if(Actor.healthLevel[character] < 4) {
						return true;
					}
				}else{
					if(Actor.healthLevel[character] < 3) {
						return true;
					}
				}
				break;
			case 2:
				if(Actor.speedLevel[character] < 3) {
					return true;
				}
				break;
			case 3:
				if(Actor.specialLevel[character] < 2) {
					return true;
				}
		}

		return false;
	}

	public static final void raiseUpgradeLevel(int row) {
		switch(row) {
			case 0:
				++Actor.powerLevel[upgradeCharacter];
				break;
			case 1:
				++Actor.healthLevel[upgradeCharacter];
				break;
			case 2:
				++Actor.speedLevel[upgradeCharacter];
				break;
			case 3:
				++Actor.specialLevel[upgradeCharacter];
		}

	}

	public static final void drawUpgradePanel(int character) {
		if(!postStageUpgrade) {
			paintGame();
		}

		setColor(-587202560);
		fillRect(19, 20, 203, 250);
		if(Actor.secondCharacterUnlocked) {
			sprites[33].drawAnimFrame(graphics, 0, getAnimFrame(blinkTick, 0), 120, 167, 0, 0, 0);
		} else {
			sprites[33].drawFrame(graphics, 28, 120, 167, 0, 0, 0);
		}

		if(character == 0) {
			sprites[33].drawFrame(graphics, 20, 92, 45, 0, 0, 0);
		} else {
			sprites[33].drawFrame(graphics, 21, 92, 45, 0, 0, 0);
		}

		setColor(15692292);
		drawLine(20, 40, 20, 254);
		drawLine(220, 40, 220, 254);
	}

	public static final void drawUpgradeList() {
		drawUpgradePanel(upgradeCharacter);
		boolean disabled = false;
		int level = 0, priceIndex = 0;

		for(int i = 0; i < 4; ++i) {
			if(Actor.fourthUpgradeUnlocked || i != 3) {
				disabled = !canUpgrade(i, upgradeCharacter);
				level = getUpgradeLevel(i, upgradeCharacter);
				// prices are stored per character, then per upgrade, then per level
				priceIndex = upgradeCharacter * 12 + i * 3 + level;
				// When a row is maxed, level equals its cap, so the index steps back one to show
				// the last real price. For character 1 speed at level 3 that is 12 + 6 + 3 - 1 =
				// 20.
				drawUpgradeRow(getLabel(0, 80 + i), getUpgradeLevel(i, upgradeCharacter), upgradePaid[i + upgradeCharacter * 4], priceTable[priceIndex + (disabled?-1:0)], 45, 104 + 32 * i, 150, upgradeBarBack, upgradeBarFill, disabled);
				if(upgradeCursor == i) {
					sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(animFrame, 1), 32, 108 + i * 32, 0, 0, 0);
					sprites[33].drawAnimFrame(graphics, 1, getAnimFrame(animFrame, 1), 208, 108 + i * 32, 1, 0, 0);
				}
			}
		}

		sprites[31].drawAnimFrame(graphics, 9, 0, 190, 232, 0, 0, 0);
		drawNumber(coinPool, 170, 222, false);
		font.palette = 5;
		// Text 111 shows for 6 of every 9 ticks and is hidden while a result is shown.
		if(blinkTick % 9 <= 5 && !upgradeDialogOpen) {
			font.drawWrappedString(graphics, getLabel(0, 111), 120, 252, 3, 180, 0, -1);
		}

		++blinkTick;
		if(upgradeDialogOpen) {
			drawPopupBox();
		} else {
			drawSoftKeyLabels(getLabel(0, 18), "");
		}

	}

	public static final void drawUpgradeRow(String name, int level, int cost, int total, int x, int y, int width, int[] colorTableA, int[] colorTableB, boolean disabled) {
		font.palette = 5;
		font.drawString(graphics, name + " " + getLabel(0, 84) + (level + 1), x - 1, y - 14, 20);
		int numberWidth = drawNumber(total, x + width, y - 12, false);
		numberWidth += 6;
		sprites[33].drawFrame(graphics, 22, x + width - numberWidth, y - 12, 0, 0, 0);
		drawNumber(cost, x + width - numberWidth, y - 12, false);
		// total must not be 0. The fill is paid over price; 30 of 60 on a 150-pixel bar fills 75
		// pixels.
		drawMeter(x, y, width, width * cost / total, colorTableA, colorTableB);
	}

	private static boolean hasAffordableUpgrade() {
		for(int row = 0; row < 4; ++row) {
			if(canUpgrade(row, Actor.activeCharacter)) {
				int level = getUpgradeLevel(row, Actor.activeCharacter);
				int priceIndex = Actor.activeCharacter * 12 + row * 3 + level;
				int price = priceTable[priceIndex];
				int owed = price - upgradePaid[Actor.activeCharacter * 4 + row];
				// Coins are compared with what is still owed on the row: a price of 50 with 20
				// paid needs 30. Only the active character is checked.
				if(coinPool >= owed) {
					return true;
				}
			}
		}

		return false;
	}

	private static void updateUpgradeInput() {
		if(postStageUpgrade) {
			graphics.setColor(0);
			fillRect(0, 0, 240, 320);
		}

		drawUpgradeList();
		if(!upgradeDialogOpen) {
			if(Actor.secondCharacterUnlocked) {
				if(isPressed(12368)) {
					if(upgradeCharacter == 0) {
						upgradeCharacter = 1;
					} else {
						upgradeCharacter = 0;
					}
				}
			}

			if(isPressed(16388)) {
				--upgradeCursor;
				if(upgradeCursor < 0) {
					upgradeCursor = 3;
					if(!Actor.fourthUpgradeUnlocked) {
						--upgradeCursor;
					}
				}
			} else if(isPressed(33024)) {
				++upgradeCursor;
				// The fourth row exists only once it is unlocked, so otherwise the wrap skips it.
				if(upgradeCursor > (Actor.fourthUpgradeUnlocked?3:2)) {
					upgradeCursor = 0;
				}
			}
		}

		if((isKeyDown(65568) || Actor.holdToBuy && isDoubleTap(65568)) && !upgradeDialogOpen) {
			if(!canUpgrade(upgradeCursor, upgradeCharacter)) {
				upgradeDialogOpen = true;
				resultMessage = 5;
				clearKeyState();
				// Returning here skips the softkey handling for this frame.
				return;
			}

			if(coinPool > 0) {
				boolean upgraded = false;
				int priceIndex = getUpgradeLevel(upgradeCursor, upgradeCharacter) + upgradeCharacter * 12 + upgradeCursor * 3;
				// buy the whole remaining price at once
				if(Actor.holdToBuy && isDoubleTap(65568) && upgradePaid[upgradeCharacter * 4 + upgradeCursor] + coinPool >= priceTable[priceIndex]) {
					coinStep = priceTable[priceIndex] - upgradePaid[upgradeCharacter * 4 + upgradeCursor];
					raiseUpgradeLevel(upgradeCursor);
					upgradeDialogOpen = true;
					resultMessage = upgradeCursor;
					coinPool -= coinStep;
					if(canUpgrade(upgradeCursor, upgradeCharacter)) {
						upgradePaid[upgradeCharacter * 4 + upgradeCursor] = 0;
					} else {
						upgradePaid[upgradeCharacter * 4 + upgradeCursor] = priceTable[priceIndex];
					}

					return;
				}

				// otherwise coins flow in gradually while the key is held
				if(blinkTick % 5 == 0) {
					++coinStep;
				}

				// Running out of coins caps the step at what is left and shows message 4. A
				// purchase completed below overrides that message with the row number.
				if(coinPool - coinStep <= 0) {
					coinStep = coinPool;
					upgradeDialogOpen = true;
					resultMessage = 4;
				}

				// The step is trimmed to the exact remainder, so no coins are spent past the
				// price.
				if(upgradePaid[upgradeCharacter * 4 + upgradeCursor] + coinStep >= priceTable[priceIndex]) {
					coinStep = priceTable[priceIndex] - upgradePaid[upgradeCharacter * 4 + upgradeCursor];
					raiseUpgradeLevel(upgradeCursor);
					upgraded = true;
					upgradeDialogOpen = true;
					resultMessage = upgradeCursor;
				}

				coinPool -= coinStep;
				upgradePaid[upgradeCharacter * 4 + upgradeCursor] += coinStep;
				// A row that still has levels starts its next price from 0. A maxed row keeps paid
				// equal to its price, so its bar stays full.
				if(upgraded) {
					if(canUpgrade(upgradeCursor, upgradeCharacter)) {
						upgradePaid[upgradeCharacter * 4 + upgradeCursor] = 0;
					}
				}

				sprites[17].palette = 2;
				applyClip(0, 0, 240, 320);
				sprites[17].drawAnimFrame(graphics, 26, blinkTick % 7, 35, 108 + upgradeCursor * 32, 0, 0, 0);
				sprites[17].drawAnimFrame(graphics, 26, blinkTick % 7, 205, 108 + upgradeCursor * 32, 0, 0, 0);
			} else {
				coinStep = 0;
				upgradeDialogOpen = true;
				resultMessage = 4;
				clearKeyState();
			}
		} else {
			coinStep = 0;
		}

		// The result overlay blocks further buying until one of these keys dismisses it.
		if((isPressed(327712)) && upgradeDialogOpen) {
			upgradeDialogOpen = false;
			clearKeyState();
		}

		if(isPressed(131072)) {
			if(softkeyAnimIdle) {
				rightSoftAnimating = true;
				animFrame = -1;
			}
		} else if(rightSoftFired) {
			rightSoftFired = false;
			if(postStageUpgrade) {
				completeStage(true);
				postStageUpgrade = false;
			} else {
				setScreen(8);
				Actor.activeCharacter = upgradeCharacter;
				Actor.selectCharacter(Actor.activeCharacter);
				upgradeDialogOpen = false;
				clearKeyState();
			}
		}

	}

	private static boolean selectFirstAvailable() {
		// Character 0 is preferred; upgradeCursor is left unchanged.
		for(int i = 0; i < 2; ++i) {
			for(int j = 0; j < 4; ++j) {
				if(canUpgrade(j, i)) {
					upgradeCharacter = i;
					return true;
				}
			}
		}

		return false;
	}

	private static void drawPauseMenu() {
		paintGame();
		drawActionMenu(1, 120, 52);
		if(menuDialogOpen) {
			resultMessage = 6;
			drawPopupBox();
		}

		processKeys(1);
		if(!menuDialogOpen) {
			moveSelection(actionTable[1].length, false);
		}
	}

	public static final void drawMeter(int x, int y, int width, int fillWidth, int[] colorTableA, int[] colorTableB) {
		setColor(0);
		fillRect(x, y + 1, width + 1, 8 + 1);
		setColor(9794829);
		drawLine(x, y, x + width, y);
		drawLine(x - 1, y + 1, x - 1, y + 8);
		drawLine(x + width + 1, y + 1, x + width + 1, y + 8);
		drawLine(x, y + 8 + 1, x + width, y + 8 + 1);
		// The fourth argument is the fill width, not the bar height, which is fixed at 8 pixels.
		// Each table entry draws one row, and table B is drawn over A; a fill width of 2 or less
		// draws no fill.
		drawLines(x + 1, y + 1 + 1, width - 2, colorTableA);
		if(fillWidth > 2) {
			drawLines(x + 1, y + 1 + 1, fillWidth - 2, colorTableB);
		}

	}

	public static final void drawLines(int x, int y, int width, int[] colorTable) {
		for(int i = 0; i < colorTable.length; ++i) {
			setColor(colorTable[i]);
			drawLine(x, y + i, x + width, y + i);
		}

	}

	private static void completeStage(boolean toStageMap) {
		Actor.levelInProgress = false;
		int inProgress = Actor.levelInProgress?1:0;
		// The stored value is always 0, because the flag is cleared just above.
		writeByte(saveData, 772, (int)((byte)inProgress));
		// The unlocked stage only ever rises.
		if(unlockedStages < stage + 1) {
			unlockedStages = stage + 1;
		}

		Actor.collectedItems[2] = 0;
		Actor.collectedItems[1] = 0;
		Actor.collectedItems[0] = 0;
		stageCleared = true;
		Actor.clearProgress();
		syncSaveData(true);
		freeAllResources();
		if(toStageMap) {
			initLevelCursor(true);
		}

		if(toStageMap) {
			setScreen(19);
		} else {
			stage = 16;
			firstRun = true;
			setScreen(9);
		}

	}

    /**
     * Rebuilds the paint list every frame and paints the actors that sit behind the tiles. Actors
     * flagged 0x1000 are only collected here; paintGame paints them later, after the switches.
     * Type-41 actors are never painted in either pass; they only set switchStates, 1 while visible
     * and 0 while not.
     */
    private static void buildPaintList() {
        setClipRect(0, 0, 240, 320);
        paintListCount = 0;
        frontSwitchVisible = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && (actors[i].flags & 0x400) == 0) {
                Actor actor;
                if ((actor = actors[i]).isVisible()) {
                    if (actor.type == 41) {
                        switchStates[actor.switchIndex] = 1;
                        if ((actor.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            goalActor.flags |= 0x1000;
                            frontSwitchVisible = true;
                        }
                    }
                    if (actor.type != Actor.ROOM && actor.type != 49 && actor.type != 20 && (actor.flags & 0x8000) == 0 && actor.type != 40
                            && actor.type != Actor.TRIGGER && actor.type != 59) {
                        addToPaintList(actor);
                    }
                } else if (actor.type == 41) {
                    switchStates[actor.switchIndex] = 0;
                } else if (actor.updated) {
                    actor.tick(spriteTicks);
                }
            }
        }
        // The player and goalActor keep 0x1000 only while a visible switch carrying it was found
        // this frame, or while keepPlayerInFront is set.
        if (!frontSwitchVisible && !keepPlayerInFront) {
            player.flags &= ~0x1000;
            if (goalActor != null) {
                goalActor.flags &= ~0x1000;
            }
        }
        if (isScriptRunning()) {
            for (int i = 0; i < cinematicCount; i++) {
                Actor actor;
                if (cinematicActors[i] != null && ((actor = cinematicActors[i]).flags & 0x80) == 0) {
                    addToPaintList(actor);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            addToPaintList(player);
        }
        // In level type 3 the two guards are painted and updated apart from the actors array.
        if (3 == stageTypes[stage]) {
            if (leftBoss != null && (leftBoss.flags & 0x80) == 0) {
                addToPaintList(leftBoss);
            }
            if (rightBoss != null && (rightBoss.flags & 0x80) == 0) {
                addToPaintList(rightBoss);
            }
        }
        // actors flagged 0x1000 are painted later, in front of the tiles
        for (int i = 0; i < paintListCount; i++) {
            Actor actor;
            if ((actor = paintList[i]) != null && (actor.flags & 0x1000) == 0 && actor.type != 41) {
                actor.paint();
            }
        }
    }

    // inserts the actor so that the paint list stays sorted by layer
    private static void addToPaintList(Actor actor) {
        int index;
        // Stops at the first entry whose layer is greater than the new actor's, so actors on the
        // same layer keep the order they were added. With layers [1, 2, 2, 5], a new layer-2 actor
        // goes in at index 3.
        for (index = 0; index < paintListCount && paintList[index].layer <= actor.layer; index++) {}
        if (paintListCount >= maxPaintActors) {
            for (int i = 0; i < maxPaintActors; i++) {
                System.out.println(new StringBuffer().append("paint out of bound: ").append(paintList[i].type).toString());
            }
        }
        for (int k = paintListCount; k > index; k--) {
            paintList[k] = paintList[k - 1];
        }
        paintList[index] = actor;
        paintListCount++;
    }

    private static void addToUpdateList(Actor actor) {
        if (updateListCount >= maxUpdateActors) {
            for (int i = 0; i < maxUpdateActors; i++) {
                System.out.println(new StringBuffer().append("update out of bound: ").append(updateList[i].type).toString());
            }
        }
        updateList[updateListCount++] = actor;
    }

    // decides whether an actor is near enough to the active room to be updated this frame
    private static boolean shouldUpdate(Actor actor) {
        int range = 2;
        if ((actor.flags & 0x20) != 0) {
            return false;
        }
        if ((actor.flags & 0x10) != 0) {
            return true;
        }
        if (actor != player && actor != player.attached) {
            if (actor == goalActor) {
                return true;
            }
            if (currentRoom != null && actor.bounds != null && !Actor.intersects(currentRoom.bounds, actor.bounds)) {
                if (actor.type == 2 && (actor.getAnimation() == 3 || actor.getAnimation() == 13)) {
                    return true;
                }
                if (actor.type == Actor.EFFECT && actor.state == 58) {
                    return true;
                }
                return false;
            }
            if (currentRoom == null && actor.type == Actor.ROOM) {
                return true;
            }
            // Type 81 updates at any distance in mode 101 or while its last command is 1 to 7. A
            // non-null commands array needs commandCount of at least 1 here.
            if (actor.type == 81 && (actor.mode == 101 || actor.commands != null && actor.commands[actor.commandCount - 1] > 0
                    && actor.commands[actor.commandCount - 1] <= 7)) {
                return true;
            }
            if (actor.type != 40 && actor.type != 49) {
                if (actor.type == 33) {
                    range = 4;
                } else if (actor.type == 41) {
                    range = 3;
                } else if (actor.type == 42) {
                    range = 14;
                } else if (actor.type == 78) {
                    range = 14;
                } else if (actor.type == 72) {
                    range = 6;
                } else if (actor.type == 74) {
                    range = 3;
                } else if (actor.type == 45) {
                    range = 4;
                } else if (actor.route == null && actor.follower == null) {
                    if (actor.type == 14) {
                        range = 4;
                    } else if (actor.type == Actor.WALKER) {
                        range = 4;
                    } else if (actor.type == 89) {
                        range = 3;
                    } else if (actor.type == 50) {
                        range = 3;
                    } else if (actor.type == 95) {
                        range = 3;
                    } else if (actor.type == 79) {
                        range = 3;
                    }
                } else {
                    range = 6;
                }
            } else {
                // Types 40 and 49 use range 7, and a type-49 actor whose bounds contain the
                // player's bounds always updates.
                range = 7;
                if (actor.type == 49 && Actor.contains(actor.bounds, player.bounds)) {
                    return true;
                }
            }
            if (actor.roomDistance < range) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Updates every type-22 actor except the active room. It stops at the first one that raises
     * roomSwitched, so the remaining ones wait for the next call.
     */
    public static final void updateZoneActors() {
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.type == Actor.ROOM && currentRoom != actor) {
                actor.update();
                if (roomSwitched) {
                    return;
                }
            }
        }
    }

    /**
     * The player always updates first. Player mode 0 with state 12 ends the step there, which also
     * skips the room-change pass, the other actors and the countdown.
     */
    private static void updateActors() {
        player.update();
        if (player.mode == 0 && player.state == Actor.DEAD) {
            return;
        }
        if (Actor.grabbedActor != null && Actor.grabbedActor.type == 33 && player.grabbing) {
            Actor.grabbedActor.timer = 0;
        }
        // This pass runs once per room change and then clears roomSwitched. Room-bound actors
        // inside the new room are unhidden by clearing 0x400. Those inside the previous room are
        // deactivated. Other actors are deactivated unless they carry a spawn id or are one of the
        // listed kept types.
        if (roomSwitched) {
            for (int i = 0; i < actorCount; i++) {
                Actor actor;
                if ((actor = actors[i]) != null) {
                    if (actor.type == 74) {
                        if (actor.linkedActor == null && actor.linkedId != -1) {
                            actor.linkedActor = findActorById(actor.linkedId);
                        }
                        if (actor.linkedActor != null) {
                            // A type-74 actor is enabled (0x10) only while its linked actor is the
                            // active room, and otherwise forced off (0x20). shouldUpdate checks
                            // 0x20 first.
                            if (actor.linkedActor == currentRoom) {
                                actor.flags |= 0x10;
                                actor.flags &= ~0x20;
                                actor.setAction(0);
                            } else {
                                actor.flags &= ~0x10;
                                actor.flags |= 0x20;
                            }
                        }
                    }
                    if (actor.isRoomBound()) {
                        if (currentRoom != null && Actor.contains(actor.bounds, currentRoom.bounds)) {
                            actor.flags &= ~0x400;
                            if (actor.type == 5) {
                                actor.reset();
                            }
                        } else if (previousRoom != null && Actor.contains(actor.bounds, previousRoom.bounds)) {
                            actor.setActive(false);
                        }
                        // The slot is read again instead of using actor, so a slot emptied by the
                        // calls above is skipped.
                        if (actors[i] != null) {
                            actors[i].setTarget((Actor) null);
                        }
                    } else if (actor.isOutOfRange()) {
                        if ((actors[i].type != 11 || actors[i].getAnimation() != 1) && actor.mode != 0) {
                            actor.setActive(false);
                        }
                    } else if (boss == actor) {
                        actor.update();
                    } else if (actor != null && actor.spawnId == -1 && actor.type != 8 && actor.type != 84 && actor.type != 85
                            && actor.type != -103 && (actor.type != Actor.EFFECT || actor.state != 29)) {
                        if (actor.type == 73) {
                            removeObject(actor);
                        }
                        removeActor(actor);
                    }
                }
            }
            roomSwitched = false;
        }
        // Clears every updated flag before this frame's updates. The child check below and the
        // off-screen tick in buildPaintList both read this flag.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.updated = false;
            }
        }
        updateListCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Type 0 is never updated. Type 23 updates at once instead of going into updateList.
            if ((actor = actors[i]) != null && actor.type != Actor.PLAYER && shouldUpdate(actor)) {
                if (actor.type == Actor.TRIGGER) {
                    actor.update();
                } else {
                    addToUpdateList(actor);
                }
            }
        }
        for (int i = 0; i < updateListCount; i++) {
            Actor actor;
            // The three scrollers are left out here. In level type 2 they update after the scroll
            // speed has been settled below. Type-22 actors are skipped once a room change has been
            // raised this frame.
            if ((actor = updateList[i]) != null && Actor.scrollers[0] != actor && Actor.scrollers[1] != actor
                    && Actor.scrollers[2] != actor && (!roomSwitched || actor.type != Actor.ROOM)) {
                actor.update();
                if (actor != null && actor.child != null && !actor.child.updated) {
                    actor.child.update();
                }
            }
        }
        if (3 == stageTypes[stage] && leftBoss != null && rightBoss != null) {
            leftBoss.update();
            rightBoss.update();
        } else if (2 == stageTypes[stage] && !effectActive) {
            // Scroll speed starts from -512 each frame and the scrollers' updateScroll may change
            // it. A speed of zero or more is clamped to 0. A boost with scrollAccel at 1 moves
            // -512 to -640. Speed never goes past -768, and reaching that limit resets scrollAccel
            // to 0.
            Actor.scrollSpeed = -512;
            Actor.scrollBlock = 0;
            for (int i = 0; i < 3; i++) {
                if (Actor.scrollers[i] != null) {
                    Actor.scrollers[i].updateScroll();
                }
            }
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.scrollBlock == 0) {
                if (Actor.isBoosting()) {
                    if (Actor.scrollSpeed > -768) {
                        if (Actor.scrollAccel == 0) {
                            Actor.scrollAccel++;
                        }
                        Actor.scrollSpeed += -128 * Actor.scrollAccel;
                    } else {
                        Actor.scrollSpeed = -768;
                        Actor.scrollAccel = 0;
                    }
                } else if (Actor.scrollSpeed != 0) {
                    Actor.scrollSpeed = -512;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (Actor.scrollers[i] != null) {
                    Actor.scrollers[i].update();
                }
            }
        }
        if (Actor.countdownActive && Actor.countdownId != -1) {
            Actor.countdownTicks++;
            if (Actor.countdownTicks >= Actor.countdownLimit) {
                Actor.countdownExpired();
            }
        }
    }

    /**
     * Runs one play frame. The script or the actors advance first, then a requested skip drains
     * the whole script, then the scene is painted. The pause and 31 keys are checked after
     * painting and return before updateCamera. A pendingCameraUpdate other than -1 is used once as
     * the camera mode and then reset to -1; otherwise mode 2 is used.
     */
    private static void updateGame() {
        // Key 2048 toggles god mode only when debugEnabled. Turning it on sets money to 50000,
        // and turning it off also clears noClip.
        if (isPressed(2048) && debugEnabled) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.infiniteHealth = true;
                coinPool = 50000;
            } else {
                Actor.godMode = false;
                Actor.infiniteHealth = false;
            }
            if (!Actor.godMode) {
                Actor.noClip = false;
            }
        }
        if (Actor.godMode && isPressed(1024)) {
            Actor.noClip = !Actor.noClip;
        }
        if (effectType == 5) {
            scriptsHeld = true;
        }
        if (isScriptRunning()) {
            updateScripts();
            if (Actor.scriptController != null) {
                Actor.scriptController.update();
            }
        } else {
            if (loopScriptCount > 0) {
                updateLoopingScripts();
            }
            updateActors();
        }
        // Runs every remaining script step in this frame, so the frame painted below already shows
        // the script's end.
        if (skipRequested) {
            while (isScriptRunning()) {
                updateScripts();
            }
            skipRequested = false;
        }
        paintGame();
        if (isPressed(262144) && !effectActive && !isScriptRunning()) {
            actionIndex = 0;
            setScreen(14);
            return;
        }
        if (isPressed(131072) && !effectActive && !isScriptRunning()) {
            setScreen(31);
            return;
        }
        if (Actor.godMode && message == null) {
            font.palette = 0;
            font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (pendingCameraUpdate != -1) {
            updateCamera(pendingCameraUpdate);
            pendingCameraUpdate = -1;
            return;
        }
        updateCamera(2);
    }

    private static int cloudLayerOf(int cloud) {
        return cloud / 1;
    }

    private static void spawnBackgroundClouds(boolean anywhere) {
        for (int i = 0; i < 3; i++) {
            if (backgroundClouds[i * 4 + 2] < 0) {
                int layer = cloudLayerOf(i);
                // The cloud layer equals the slot index, so slots 0, 1 and 2 get tops 40, 60 and
                // 80 and speeds -16, -32 and -64 in 8.8 units. Deeper slots sit lower and move
                // faster.
                int top = 40 + layer * 60 / 3;
                backgroundClouds[i * 4 + 2] = randomRange(0, 2);
                if (anywhere) {
                    backgroundClouds[i * 4 + 0] = randomRange(-60, 300) << 8;
                } else {
                    // The addition happens before the shift. A roll of 100 gives (240 + 100) << 8
                    // = 87040, which is 340 px, to the right of the 240 px screen.
                    backgroundClouds[i * 4 + 0] = 240 + randomRange(60, 240) << 8;
                }
                backgroundClouds[i * 4 + 1] = randomRange(top, top + 20);
                backgroundClouds[i * 4 + 3] = -(16 << layer);
            }
        }
    }

    /**
     * Each pass marks one slot empty. spawnBackgroundClouds refills every empty slot, so after the
     * loop all three are respawned with random x.
     */
    private static void resetBackgroundClouds() {
        for (int i = 0; i < 3; i++) {
            backgroundClouds[i * 4 + 2] = -1;
            spawnBackgroundClouds(true);
        }
    }

    /**
     * Foreground clouds use world coordinates and are drawn relative to the camera. They drift
     * only outside states 14 and 31. They are emptied once their screen x leaves -60 to 480 or
     * their screen y leaves -80 to 320, and an empty slot is respawned off the right edge on the
     * same pass.
     */
    private static void paintForegroundClouds() {
        if (!isCloudStage()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (foregroundClouds[i * 4 + 2] >= 0) {
                sprites[Actor.typeToResource[24]].palette = 0;
                sprites[Actor.typeToResource[24]].drawFrame(graphics, foregroundClouds[i * 4 + 2],
                        (foregroundClouds[i * 4 + 0] >> 8) - cameraX, foregroundClouds[i * 4 + 1] - cameraY, 0, 0, 0);
                if (currentScreen != 14 && currentScreen != 31) {
                    foregroundClouds[i * 4 + 0] += foregroundClouds[i * 4 + 3];
                    if ((foregroundClouds[i * 4 + 0] >> 8) - cameraX < -60 || (foregroundClouds[i * 4 + 0] >> 8) - cameraX > 480
                            || foregroundClouds[i * 4 + 1] - cameraY < -80 || foregroundClouds[i * 4 + 1] - cameraY > 320) {
                        foregroundClouds[i * 4 + 2] = -1;
                    }
                }
            } else {
                spawnForegroundClouds(false);
            }
        }
    }

    private static void spawnForegroundClouds(boolean anywhere) {
        for (int i = 0; i < 3; i++) {
            if (foregroundClouds[i * 4 + 2] < 0) {
                foregroundClouds[i * 4 + 2] = randomRange(0, 2);
                if (anywhere) {
                    foregroundClouds[i * 4 + 0] = randomRange(-60, 300) + cameraX << 8;
                } else {
                    foregroundClouds[i * 4 + 0] = 240 + randomRange(60, 240) + cameraX << 8;
                }
                foregroundClouds[i * 4 + 1] = randomRange(240, 290) + cameraY;
                // Speed is 64 to 256 in 8.8 units, a quarter to one pixel per frame leftwards.
                foregroundClouds[i * 4 + 3] = -randomRange(64, 256);
            }
        }
    }

    /**
     * Background clouds sit between the mid and front layers and use screen coordinates. Like the
     * foreground ones they show only on stages 0 and 1 and drift only outside states 14 and 31. A
     * cloud that has left on the left is respawned past the right edge.
     */
    private static void paintBackgroundClouds() {
        if (!isCloudStage()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (backgroundClouds[i * 4 + 2] >= 0) {
                sprites[22].drawFrame(graphics, backgroundClouds[i * 4 + 2], backgroundClouds[i * 4 + 0] >> 8, backgroundClouds[i * 4 + 1], 0, 0, 0);
                if (currentScreen != 14 && currentScreen != 31) {
                    backgroundClouds[i * 4 + 0] += backgroundClouds[i * 4 + 3];
                    if ((backgroundClouds[i * 4 + 0] >> 8) < -60) {
                        backgroundClouds[i * 4 + 2] = -1;
                    }
                }
            } else {
                spawnBackgroundClouds(false);
            }
        }
    }

    /**
     * Each draw call below covers the ones before it, so this order is the stacking order. It runs
     * backgrounds, tile layers, actors behind, switches, popups and emotes, actors in front,
     * clouds, weather, particles, the bottom HUD, dialog and the boss bar.
     */
    private static void paintGame() {
        if (Actor.autoScroll) {
            // Far layers scroll at 1/64 and mid layers at 1/8 of the camera x. The mid layer wraps
            // every midLayerWidth * 20.
            updateViewport(cameraX + Actor.autoScrollOffset >> 6, 20, true);
            drawMap((cameraX + Actor.autoScrollOffset >> 3) % (midLayerWidth * 20), 20, 2);
            drawMap(cameraX + Actor.autoScrollOffset % 240, cameraY, 1);
        } else if (stageTypes[stage] == 3) {
            if (bgMode != -2) {
                updateViewport(cameraX >> 6, 20, true);
            }
            if (bgMode != -1) {
                drawMap((cameraX >> 3) % (midLayerWidth * 20), 20, 2);
            }
            if (stage == 9) {
                setClipRect(0, 0, 240, 320);
                paintBackgroundClouds();
                drawMap(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            } else {
                drawMap(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        } else {
            // bgMode -1 hides the mid layer, -2 hides the far layer and -3 hides both. In
            // this branch a hidden far layer becomes a black fill. Any other value also shifts the
            // mid layer's y.
            if (bgMode != -3 && bgMode != -2) {
                // Maps the camera's travel onto the far layer's smaller travel. For example
                // farLayerWidth 33, mapWidth 113 and cameraX 100 give 100 * 20 / 100 = 20.
                // mapWidth must not be 13, and mapHeight must not be 17 here or 16 for the
                // mid layer.
                updateViewport(cameraX * (farLayerWidth - 13) / (mapWidth - 13),
                        cameraY * (farLayerHeight - 17) / (mapHeight - 17), true);
            } else {
                setColor(0);
                fillRect(0, 0, 240, 320);
            }
            if (bgMode != -1 && bgMode != -3) {
                drawMap((cameraX >> 3) % (midLayerWidth * 20), (cameraY + bgMode) * (midLayerHeight - 16) / (mapHeight - 16), 2);
            }
            paintBackgroundClouds();
            drawMap(cameraX, cameraY < 0 ? 0 : cameraY, 1);
        }
        // Boss intro phases 0 and 1 draw their overlay under the actors, and later phases draw the
        // boss intro over them.
        if (bossIntroActive && bossIntroPhase <= 1) {
            drawBeam(2 - bossIntroPhase, false, beamPulseExtra);
        }
        buildPaintList();
        if (bossIntroActive && bossIntroPhase > 1) {
            Actor.boss.paintIntro();
        }
        for (int i = 0; i < switchCount; i++) {
            if (switchStates[i] == 1) {
                drawSwitch(i, cameraX, cameraY);
            }
        }
        applyClip(0, 0, 240, 320);
        if (effectActive && (effectType == 9 || effectType == 12)) {
            drawPulse(Actor.hintIcon, effectType, (Actor.hintLeft + Actor.hintRight >> 1) - cameraX, Actor.hintTop + 120 - cameraY);
        }
        if (!isScriptRunning() && !Actor.frozen && !Actor.talking && (Actor.boss == null || Actor.boss.mode != 3)) {
            if (player.state == Actor.SUMMON) {
                drawSpecialMove(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            } else if (player.state == Actor.SHOT) {
                drawSpecialMove(4, player.posX - cameraX + (player.facingLeft ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }
        if (effectActive) {
            if (effectType >= 6 && effectType <= 8) {
                drawSpecialMove(effectType - 6, player.posX - cameraX + (player.facingLeft ? -20 : 20), player.posY - cameraY - 55, 40);
            } else if (effectType == 13) {
                Actor.boss.paintIntro();
            } else if (effectType == 3) {
                drawBeam(beamColorIndex, true, 0);
            } else if (effectType == 1) {
                Actor.paintInventory();
            } else if (effectType == 2) {
                drawBanner();
            } else if (effectType == 10) {
                drawBeam(2, true, 0);
            } else if (effectType == 11) {
                drawBeam(1, true, 0);
            }
        }
        if (Actor.weaponSwitchTimer > 0) {
            drawChargeRays(Actor.weaponType, player.posX - cameraX, player.posY - cameraY + 0 - 80);
        }
        for (int i = 0; i < paintListCount; i++) {
            Actor actor;
            if ((actor = paintList[i]) == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.paint();
            }
            if (actor.attached != null) {
                actor.attached.isVisible();
            }
        }
        paintForegroundClouds();
        drawRain();
        drawParticles();
        // The bottom button bar, y 293 to 320, is hidden during scripts, popups and states 12, 14,
        // 15, 31 and 32.
        if (!isScriptRunning() && effectType != 14 && currentScreen != 14 && currentScreen != 12 && currentScreen != 31 && currentScreen != 15
                && !effectActive && currentScreen != 32) {
            graphics.setColor(0);
            fillRect(0, 293, 320, 28);
            setColor(15692292);
            drawRect(0, 294, 239, 26);
            sprites[16].drawFrame(graphics, 98, 45, 294, 0, 0, 0);
            if (Actor.jumpUnlocked) {
                sprites[16].drawFrame(graphics, 82, 100, 294, 0, 0, 0);
            } else {
                sprites[16].drawFrame(graphics, 117, 100, 294, 0, 0, 0);
            }
            if (isKeyDown(65568) && canTap) {
                if (!buttonAnimating) {
                    buttonAnimating = true;
                    // animFrame restarts when an animation starts, so frame = animFrame % 3 runs
                    // 0, 1, 2 and the animation ends on frame 2.
                    animFrame = 0;
                }
                buttonState = 0;
            }
            if (isPressed(1) && Actor.jumpUnlocked && canTap) {
                if (!buttonAnimating) {
                    buttonAnimating = true;
                    animFrame = 0;
                }
                buttonState = 1;
            }
            if (isPressed(512) && Actor.weaponUnlocked && canTap && player.mode != 1) {
                if (!buttonAnimating) {
                    buttonAnimating = true;
                    animFrame = 0;
                }
                buttonState = 2;
            } else if (Actor.weaponType == 1 && canTap && Actor.weaponUnlocked) {
                sprites[16].drawFrame(graphics, 120, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 0 && canTap && Actor.weaponUnlocked) {
                sprites[16].drawFrame(graphics, 100, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 1 && canTap) {
                sprites[16].drawFrame(graphics, 120, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 0 && canTap) {
                sprites[16].drawFrame(graphics, 119, 158, 294, 0, 0, 0);
            }
            int weaponFrame = 0;
            if (buttonAnimating) {
                switch (buttonState) {
                    case 0:
                        {
                            int frame = animFrame % 3;
                            sprites[16].drawAnimFrame(graphics, 35, frame, 45, 294, 0, 0, 0);
                            if (frame == 2) {
                                buttonAnimating = false;
                            }
                            break;
                        }
                    case 1:
                        {
                            int frame = animFrame % 3;
                            sprites[16].drawAnimFrame(graphics, 36, frame, 100, 294, 0, 0, 0);
                            if (frame == 2) {
                                buttonAnimating = false;
                            }
                            break;
                        }
                    case 2:
                        if (Actor.weaponType == 1) {
                            weaponFrame = animFrame % 7;
                            sprites[16].drawAnimFrame(graphics, 37, weaponFrame, 158, 294, 0, 0, 0);
                        } else if (Actor.weaponType == 0) {
                            weaponFrame = animFrame % 7;
                            sprites[16].drawAnimFrame(graphics, 38, weaponFrame, 158, 294, 0, 0, 0);
                        }
                        if (weaponFrame == 6) {
                            buttonAnimating = false;
                            canTap = true;
                            break;
                        }
                        // canTap stays false for all seven weapon frames and returns only
                        // on frame 6. Until then no button animation can start and the idle weapon
                        // icon is not drawn.
                        canTap = false;
                        break;
                    default:
                        break;
                }
            }
        }
        if (effectActive && effectType == 14) {
            setClipRect(0, 0, 240, 320);
            tickMessage();
        }
        paintEffects();
        if (effectType == 5 && effectActive) {
            drawSpeechBox();
        }
        if (effectActive) {
            if (effectType == 17) {
                drawEnding();
            } else if (effectType == 18) {
                drawColorFade();
            }
        }
        if (isScriptRunning()) {
            drawSoftKeyBar(effectType != 17 && skipAllowed ? getLabel(0, 20) : "", effectType == 5 ? getLabel(0, 17) : "", true);
        }
        if (player != null && player.mode == 1 && currentScreen != 15 && !effectActive && currentScreen == 8) {
            player.paintAim();
        }
        if (!isScriptRunning() && message == null && letterboxHeight <= 0 && !effectActive && currentScreen == 8 || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && autoSave) {
                updateHudSlide();
                drawHud();
            }
            drawSoftKeys();
        }
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0 && !isScriptRunning()) {
            drawBar(Actor.boss.health, Actor.bossMaxHealth);
        }
    }

    /**
     * Draws the curtain bars of play (the opening after loading and the letterbox of scripts),
     * then the running transition that paintGame does not draw itself: the circle wipe (4), and
     * the burst of 13 (around the boss) and 16 (around the goal), whose ten particles fly out for
     * 20 frames before the transition ends.
     */
    private static void paintEffects() {
        drawLetterbox();
        if (!effectActive) {
            return;
        }
        if (effectType == 4) {
            drawCircleWipe();
        } else if (effectType == 13 || effectType == 16) {
            Actor centre = effectType == 13 && Actor.boss != null ? Actor.boss : goalActor;
            int x = centre.posX - cameraX;
            int y = centre.posY - cameraY - 20;
            int step = effectStep++;
            setColor(0xffffff);
            for (int i = 0; i < 10; i++) {
                int r = Actor.particleSpeeds[i] * step;
                fillArc(x + (cosDeg(Actor.particleAngles[i]) * r >> 8) - 3, y - (sinDeg(Actor.particleAngles[i]) * r >> 8) - 3, 6, 6, 0, 360);
            }
            if (step >= 20) {
                resetState();
            }
        }
    }

    /**
     * Fills the body one pixel shorter than height. It then draws frame 23 on both top corners,
     * the right one with transform 1, and frame 24 39 px inside each corner.
     */
    static final void drawFramedPanel(int x, int y, int width, int height) {
        drawPanel(x, y, width, height - 1);
        sprites[33].drawFrame(graphics, 23, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, x + width - 39, y, 1, 0, 0);
    }

    /**
     * The bar is 120 px wide starting at x 60. Integer division truncates, so value 40 of total 79
     * gives a 60 px fill and "50%". total must not be 0.
     */
    static final void drawProgress(int value, int total) {
        drawMeter(60, 280, 120, value * 120 / total, barTrackColors, progressFillColors);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(value * 100 / total).append("%").toString(), 120, 295, 17);
        }
    }

    private static void paintLoading(boolean showPrompt, int duration) {
        applyClip(0, 0, 240, 320);
        drawFramedPanel(0, 0, 240, 320);
        Actor.drawSpinner(120, 160, 120, 160, 60, 50, animFrame * 5, true);
        font.palette = 5;
        if (stage != 16) {
            // The tip text id is 71 + loadingTipIndex, except index 0 uses 114 and index 6 uses
            // 110. Level 16 shows no tip.
            String tip = getLabel(0, 71 + loadingTipIndex);
            if (loadingTipIndex == 0) {
                tip = getLabel(0, 114);
            }
            if (loadingTipIndex == 6) {
                tip = getLabel(0, 110);
            }
            font.drawWrappedString(graphics, tip, 120, 20, 17, 180, 0, -1);
        }
        // Until animFrame passes duration the bar is drawn and loadingDone is forced back to
        // false. No key can leave the screen before the bar is full, even if handleLoadStep
        // already returned true.
        if (animFrame <= duration) {
            drawProgress(animFrame, duration);
            loadingDone = false;
            return;
        }
        // After loading, the prompt blinks and is visible 5 ticks out of every 10.
        if (animFrame % 10 < 5 && showPrompt) {
            font.drawString(graphics, getLabel(0, 106), 120, 280, 17);
        }
    }

    /**
     * The loading bar runs for 79 ticks. The first key press after that loads the level and enters
     * screen 8 with the letterbox bars closed at 160 px, to open after letterboxDelay runs out.
     */
    private static void updateLoading() {
        paintLoading(true, 79);
        if (!loadingDone && handleLoadStep(animFrame)) {
            loadingDone = true;
        }
        if (loadingDone && anyKeyPressed()) {
            startStage();
            letterboxHeight = 160;
            letterboxTarget = 0;
            setScreen(8);
            letterboxDelay = 2;
        }
        System.gc();
    }

    /**
    * All state is static and shared. The view is 240x320, and the map layers use 20-pixel tiles.
    */

    private static void processKeys(int menu) {
        // While menuDialogOpen is set, rightSoftFired closes the dialog and leftSoftFired runs
        // the stored action. Otherwise selectPending runs the menu switch below.
        if (menuDialogOpen) {
            if (isPressed(131072)) {
                // While a key is held and softkeyAnimIdle is set, this only raises a request flag and
                // resets animFrame to -1. The action runs on a later call, once the key is no
                // longer held and the matching pending flag is set.
                if (softkeyAnimIdle) {
                    rightSoftAnimating = true;
                    animFrame = -1;
                    return;
                }
            } else {
                if (rightSoftFired) {
                    rightSoftFired = false;
                    menuDialogOpen = false;
                    resultMessage = 0;
                    clearKeyState();
                    return;
                }
                if (isPressed(262144)) {
                    if (softkeyAnimIdle) {
                        leftSoftAnimating = true;
                        animFrame = -1;
                        return;
                    }
                } else if (leftSoftFired) {
                    leftSoftFired = false;
                    // Music stops for every stored action except 13.
                    if (actionTable[menu][actionIndex] != 13) {
                        playTrack(-1);
                    }
                    menuDialogOpen = false;
                    if (actionTable[menu][actionIndex] == 9) {
                        currentScreen = 11;
                    } else if (actionTable[menu][actionIndex] == 13) {
                        startStage();
                    } else if (actionTable[menu][actionIndex] == 0) {
                        freeAllResources();
                        backgroundImage = null;
                        backgroundSprite = null;
                        setScreen(2);
                    } else if (actionTable[menu][actionIndex] == 1) {
                        startNewGame();
                    }
                    clearKeyState();
                    return;
                }
            }
        } else if (isPressed(131072)) {
            if (softkeyAnimIdle) {
                rightSoftAnimating = true;
                animFrame = -1;
                return;
            }
        } else {
            if (rightSoftFired) {
                rightSoftFired = false;
                if (menu == 1) {
                    setScreen(8);
                }
                clearKeyState();
                return;
            }
            if (isPressed(327712)) {
                if (softkeyAnimIdle) {
                    selectRequested = true;
                    animFrame = -1;
                    return;
                }
            } else if (selectPending) {
                selectPending = false;
                switch (actionTable[menu][actionIndex]) {
                    case 0:
                        menuDialogOpen = true;
                        break;
                    case 1:
                        // Asks for confirmation with dialog message 7 when save flag 16 is set. Otherwise
                        // it starts the new game at once.
                        if (readShort(saveData, 16) > 0) {
                            menuDialogOpen = true;
                            resultMessage = 7;
                        } else {
                            startNewGame();
                        }
                        break;
                    case 2:
                        backgroundImage = null;
                        stage = readByte(saveData, 14);
                        unlockedStages = readByte(saveData, 15);
                        stageCleared = readShort(saveData, 24) == 1;
                        resumeFromSave = true;
                        forceMusic = true;
                        // stageCleared moves on to the next stage, but never past stage 10, and then
                        // keeps stage and item state instead of resetting them.
                        if (stageCleared && stage < 10) {
                            stage++;
                            resumeFromSave = false;
                            forceMusic = false;
                        }
                        firstRun = !resumeFromSave;
                        if (readShort(saveData, 16) > 0) {
                            readSaveState();
                        } else {
                            resetBars();
                        }
                        setScreen(9);
                        break;
                    case 3:
                        stage = readByte(saveData, 14);
                        for (int i = 0; i < 3; i++) Actor.stageCounters[i] = 0;
                        if (readShort(saveData, 16) > 0) {
                            readSaveState();
                            firstRun = true;
                        } else {
                            resetBars();
                            firstRun = true;
                        }
                        pageIndex = 11;
                        initLevelCursor(stageCleared);
                        if (debugUnlockAll) {
                            unlockedStages = 11;
                        } else {
                            unlockedStages = readByte(saveData, 15);
                        }
                        setScreen(19);
                        break;
                    case 6:
                        soundEnabled = !soundEnabled;
                        animFrame = 0;
                        if (!soundEnabled) {
                            stopSound();
                        } else {
                            if (soundEnabled) {
                                if (menu == 1) {
                                    playTrack(9);
                                } else {
                                    playSound(0, -1);
                                }
                            }
                        }
                        break;
                    case 7:
                        actionIndex = 0;
                        playTrack(-1);
                        setScreen(5);
                        break;
                    case 8:
                        setScreen(6);
                        break;
                    case 9:
                        menuDialogOpen = true;
                        resultMessage = 6;
                        break;
                    case 12:
                        setScreen(8);
                        break;
                    case 13:
                        menuDialogOpen = true;
                        break;
                    default:
                        break;
                }

                // Actions 12 and 6 keep the music: 12 opens screen 8, and 6 has just started or
                // stopped sound itself.
                if (actionTable[menu][actionIndex] != 12 && actionTable[menu][actionIndex] != 6) {
                    playTrack(-1);
                }
                clearKeyState();
            }
        }
    }

    private static void initSpriteArray() throws Exception {
        // Room for 52 sprites.
        sprites = new Sprite[52];
        setScreen(1);
    }

    private static void drawLetterbox() {
        // letterboxHeight moves toward letterboxTarget by at most 20 per frame and snaps once it is within 20, so
        // going from 0 to 100 takes five frames. It moves only while letterboxDelay is negative or a
        // transition is running.
        if ((letterboxDelay < 0 || effectActive) && letterboxTarget != letterboxHeight) {
            int delta;
            if ((delta = letterboxTarget - letterboxHeight) > -20 && delta < 20) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += delta > 0 ? 20 : -20;
            }
        }

        // Two bars of height letterboxHeight close in from the top and bottom of the 240x320 screen.
        // letterboxDelay counts down while they are visible and is set to 2 once they are gone.
        if (letterboxHeight > 0) {
            letterboxDelay--;
            applyClip(0, 0, 240, 320);
            setColor(-587202560);
            fillRect(0, 0, 240, letterboxHeight);
            fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        } else {
            letterboxDelay = 2;
        }
    }

    public static final void setState(int type) {
        // autoSave is cleared even when the call is ignored because a transition is already
        // running.
        autoSave = false;

        if (effectActive) {
            return;
        }
        effectActive = true;
        effectType = type;

        // Restarts the effectStep counter, unless bossIntroActive keeps the running one.
        if (!bossIntroActive) {
            effectStep = 0;
        }
        if (effectActor != null) effectActor.flags |= 0x1000;
        if (type == 13 || type == 16) {
            // Particle i gets an angle between i*36 and i*36 + 18, so the ten values spread over
            // ten 36-wide sectors covering 0 to 360.
            for (int i = 0; i < 10; ++i) {
                Actor.particleAngles[i] = randomRange(i * 36, i * 36 + 18);
                Actor.particleSpeeds[i] = randomRange(5, 15);
            }
            player.flags |= 0x1000;
            goalActor.flags |= 0x1000;
            keepPlayerInFront = true;
        }
    }

    public static final void resetState() {
        effectActive = false;
        // Transition 5 leaves autoSave off. Transitions 10 and 11 turn it off again below, because
        // they open the result screen (currentScreen 32) and count the result in barStep1 or barStep2.
        if (effectType != 5) {
            autoSave = true;
        }
        if (effectType == 10 || effectType == 11) {
            currentScreen = 32;
            if (effectType == 10) {
                barStep1++;
                pieceBar = 0;
            } else {
                barStep2++;
                pieceBar = 1;
            }
            pieceScreenFrames = 0;
            barUpgraded = false;
            autoSave = false;
        }
        effectType = -1;
        if (effectActor != null) {
            removeActor(effectActor);
            effectActor = null;
        }
        if (effectType != 5) {
            player.flags &= ~0x1000;
            keepPlayerInFront = false;
        }
        message = null;
        scriptsHeld = false;
    }

    public static final void setSwitchActive(int slot, boolean active) {
        // slotData holds five ints per slot: left, top, width, height and mode. Active sets mode
        // 1, which drawSwitch paints as sprites[29]. Inactive sets mode 0, which draws a filled
        // rectangle.
        GameCanvas.slotData[slot * 5 + 4] = active ? 1 : 0;
    }

    public static final void clearSwitches() {
        // Assumes 80 slots, so slotData needs at least 400 entries.
        for (int i = 0; i < 80; ++i) {
            slotData[i * 5 + 4] = 0;
        }
    }

    public static final void drawSwitch(int slot, int x, int y) {
        setColor(-33554432);
        int left = slotData[slot * 5 + 0];
        int top = slotData[slot * 5 + 1];
        int width = slotData[slot * 5 + 2];
        int height = slotData[slot * 5 + 3];
        int mode = slotData[slot * 5 + 4];
        // Slots entirely outside the 240x320 view at (x, y) are skipped.
        if (left + width < x || top + height < y || left > x + 240 || top > y + 320) {
            return;
        }
        int dx;
        // Only mode 0 is clipped at the top-left: with left 10 and x 30, dx becomes 0 and width
        // shrinks by 20. Sprite modes keep the raw offset, which may be negative.
        if ((dx = left - x) < 0 && mode == 0) {
            dx = 0;
            width = width + left - x;
        }
        int dy;
        if ((dy = top - y) < 0 && mode == 0) {
            dy = 0;
            height = height + top - y;
        }
        if (mode == 0) {
            fillRect(dx, dy, width, height);
        } else {
            if (mode == 1) {
                sprites[29].drawFrame(graphics, 0, dx + 70, dy + 70, 0, 0, 0);
            } else {
                if (mode == 2) {
                    sprites[36].drawFrame(graphics, 0, dx, dy, 0, 0, 0);
                } else {
                    sprites[36].drawFrame(graphics, 0, dx + 40, dy, 1, 0, 0);
                }
            }
        }
    }

    public static final void updateObjects() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] != null && objects[i].isActive()) {
                objects[i].update();
                // A linked actor is updated right after its owner, unless flag 0x80 is set on it.
                if (objects[i].linkedActor != null && objects[i].linkedActor.isActive() && ((objects[i]).linkedActor.flags & 0x80) == 0) {
                    objects[i].linkedActor.update();
                }
            }
        }
    }

    public static final void addObject(Actor actor) {
        // Flag 0x8000 marks membership in objects; removeObject clears it.
        actor.flags |= 0x8000;
        int index;
        // keep the list ordered by sort key
        for (index = 0; index < objectCount && objects[index] != null && objects[index].sortKey < actor.sortKey; ++index) {
        }
        // Shifting up requires objects.length > objectCount. An actor with a sortKey equal to
        // existing ones goes after them, so insertion order is kept among equal keys.
        for (int last = objectCount; last > index; --last) {
            objects[last] = objects[last - 1];
        }
        objects[index] = actor;
        objectCount++;
    }

    public static final void removeObject(Actor actor) {
        actor.flags &= ~0x8000;
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == actor) {
                objects[i] = null;
                objectCount--;
                return;
            }
        }
    }

    public static final void clearObjects() {
        for (int i = 0; i < objectCount; ++i) {
            objects[i] = null;
        }
        objectCount = 0;
    }

    public static final void drawPulse(int side, int kind, int x, int y) {
        effectStep++;
        // kind 9 grows the circle and other kinds shrink it. effectStep runs from 1 to 25: frame
        // 1 draws nothing, frames 2 to 24 draw, and frame 25 ends the transition through
        // resetState. At effectStep 10 with kind 9, the diameter is 280 and the alpha is 88.
        int step = kind == 9 ? effectStep : 25 - effectStep;
        if (kind == 9 && side == 1 || kind == 12 && side == 1) {
            x += Actor.offsetX;
            y += Actor.offsetY;
        }
        int tint;
        if (kind == 9 && side == 0 || kind == 12 && side == 1) {
            tint = 1;
        } else {
            tint = 0;
        }
        if (effectStep == 1) {
            return;
        }
        if (effectStep < 25) {
            int diameter = step * 700 / 25;
            int alpha = step * 221 / 25;
            setColor(alpha << 24 | (tint == 1 ? 255 : 16711680));
            fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter, 0, 360);
        } else {
            resetState();
        }
    }

    public static final void drawAngledLine(int startX, int startY, int spare, int endY, int angle, int flag, int limit) {
        int dx = 6 * cosDeg(angle);
        int dy = 6 * sinDeg(angle);
        // Positions are 8.8 fixed point, so each step moves 6 * cosDeg(angle) / 256 pixels in
        // x. The loop ends only when y reaches endY, so the sine step must be positive. limit is
        // compared with the shifted y, so it must be in the same 8.8 scale.
        int x = startX << 8;
        int y = startY << 8;
        int drawn = 0;
        while (y < endY << 8) {
            int nextX = x + dx;
            int nextY = y + dy;
            int px = x >> 8;
            int py = y >> 8;
            int right = px;
            int bottom = py + 4;
            boolean show = false;
            // The marker is drawn once, at the first step at or past limit, and only when flag is
            // 0. Every other step draws the layered lines.
            if (flag == 0 && y >= limit && drawn == 0) {
                show = true;
            }
            if (show) {
                int frame;
                // Over a 14-frame cycle, frames 0 to 9 show animation frame 0 and frames 10 to 13
                // show frames 1 to 4.
                if ((frame = animFrame % 14) <= 9) {
                    sprites[24].drawAnimFrame(graphics, 14, 0, px, py + 3, 0, 0, 0);
                } else {
                    sprites[24].drawAnimFrame(graphics, 14, frame - 9, px, py + 3, 0, 0, 0);
                }
                drawn = 1;
                nextY++;
            } else {
                setColor(16777215);
                drawLine(px, py, right, bottom);
                setColor(13027014);
                drawLine(px - 2, py + 2, right - 2, bottom + 2);
                drawLine(px + 1, py + 2, right + 1, bottom + 2);
                setColor(7631988);
                drawLine(px - 1, py, right - 1, bottom);
                setColor(6579300);
                drawLine(px - 3, py + 2, right - 3, bottom + 2);
                drawLine(px + 2, py + 2, right + 2, bottom + 2);
            }
            x = nextX;
            y = nextY;
        }
    }

    public static final void drawBar(int value, int max) {
        if (letterboxHeight > 0) {
            return;
        }
        // 11141120 is 170 << 16, so this scales value into 0..170 in 16.16 fixed point. Truncation
        // loses the top end: with max 60, value 30 gives 84 and value 60 gives 169, hence the
        // override below. max must not be zero.
        int level = value * (11141120 / max) >> 16;
        if (value == max) {
            level = 170;
        }
        int[] colors = bossBarLowColors;
        // Thresholds 113 and 56 split 0..170 roughly into thirds to pick the fill colours.
        if (level >= 113) {
            colors = bossBarHighColors;
        } else {
            if (level >= 56) {
                colors = bossBarMidColors;
            }
        }
        drawMeter(35, 255, 170, level, barTrackColors, colors);
    }

    public static final void drawZigzag(int x, int width, int height) {
        // drawLine gets x and right as y coordinates and height as the x coordinate. The result is
        // a jagged vertical stroke near column height, between rows x and right. That is why the
        // range checks use 320 for x and 240 for height.
        int right = x + width;
        if (x > 320 || right < 0 || height <= 0 || height > 240) {
            return;
        }
        if (x < 0) {
            x = 0;
        }
        if (right > 320) {
            right = 320;
        }
        // Each of the three passes zigzags between height - gap and height + gap, with its own
        // random colour and step. sketchStepFactors entries are per-mille factors on step. The loop
        // continues while either end of the last segment is more than 5 rows short of right.
        for (int pass = 0; pass < 3; ++pass) {
            setColor(sketchColors[randomRange(0, 3)]);
            int firstSide = randomRange(0, 2);
            int step = randomRange(5, 7);
            int gap = randomRange(2, 4);
            int start = x;
            int from = height - randomRange(0, 3);
            int to = x;
            if (firstSide == 0) {
                while (start < right - 5 || to < right - 5) {
                    to = start + step * sketchStepFactors[randomRange(0, 10)] / 1000;
                    int lineX = height - gap + randomRange(-1, 2);
                    drawLine(from, start, lineX, to);
                    if (randomRange(0, 4) == 0) {
                        drawLine(lineX, to, lineX, to + 1);
                        to++;
                    }
                    start = to + step * sketchStepFactors[randomRange(0, 10)] / 1000;
                    from = height + gap + randomRange(-1, 2);
                    drawLine(lineX, to, from, start);
                    if (randomRange(0, 4) == 0) {
                        drawLine(from, start, from, start + 1);
                        start++;
                    }
                }
            } else {
                while (start < right - 5 || to < right - 5) {
                    to = start + step * sketchStepFactors[randomRange(0, 10)] / 1000;
                    int lineX = height + gap + randomRange(-1, 2);
                    drawLine(from, start, lineX, to);
                    if (randomRange(0, 4) == 0) {
                        drawLine(lineX, to, lineX, to + 1);
                        to++;
                    }
                    start = to + step * sketchStepFactors[randomRange(0, 10)] / 1000;
                    from = height - gap + randomRange(-1, 2);
                    drawLine(lineX, to, from, start);
                    if (randomRange(0, 4) == 0) {
                        drawLine(from, start, from, start + 1);
                        start++;
                    }
                }
            }
        }
    }

    /**
     * Kinds 0 to 3 load the definitions for the base, mid, front and top layers from
     * layerSpriteIds[index * 4 + kind]. Kinds 5 to 8 load the frame chosen from layerFrameIds for the
     * same layers. Kind 5 must follow kind 0, because it uses baseTiles, keeps only tileSheet
     * and sets baseTiles to null.
     */
    private static void loadResource(int kind, int index) throws Exception {
        if (kind == 0) {
            openArchive("/21");
            // Special indices skip only the base and mid layers. Front and top are always loaded.
            if (!isSpecialLevel(index)) {
                baseTiles = loadSprite(layerSpriteIds[(index * 4 + 0)]);
            }
        } else {
            if (kind == 1) {
                if (!isSpecialLevel(index)) {
                    midTiles = loadSprite(layerSpriteIds[(index * 4 + 1)]);
                }
            } else {
                if (kind == 2) {
                    frontTiles = loadSprite(layerSpriteIds[(index * 4 + 2)]);
                } else {
                    if (kind == 3) {
                        topTiles = loadSprite(layerSpriteIds[(index * 4 + 3)]);
                    } else {
                        if (kind == 4) {
                            tilesDirty = true;
                            resetTileCache();
                        } else {
                            if (kind == 5) {
                                if (!isSpecialLevel(index)) {
                                    byte frame = layerFrameIds[(index * 4 + 0)];
                                    // On currentScreen 20, index 12 always uses frame 1 on every
                                    // layer.
                                    if (currentScreen == 20 && index == 12) {
                                        frame = 1;
                                    }
                                    baseTiles.palette = frame;
                                    baseTiles.buildImages(frame, 0, -1, -1);
                                    baseTiles.update();
                                    tileSheet = baseTiles.frameImages[frame][0];
                                    baseTiles = null;
                                }
                            } else {
                                if (kind == 6) {
                                    if (!isSpecialLevel(index)) {
                                        byte frame = layerFrameIds[(index * 4 + 1)];
                                        if (currentScreen == 20 && index == 12) {
                                            frame = 1;
                                        }
                                        midTiles.palette = frame;
                                        midTiles.buildImages(frame, 0, -1, -1);
                                        midTiles.update();
                                    }
                                } else {
                                    if (kind == 7) {
                                        byte frame = layerFrameIds[(index * 4 + 2)];
                                        if (currentScreen == 20 && index == 12) {
                                            frame = 1;
                                        }
                                        frontTiles.palette = frame;
                                        frontTiles.buildImages(frame, 0, -1, -1);
                                        frontTiles.update();
                                    } else {
                                        if (kind == 8) {
                                            byte frame = layerFrameIds[(index * 4 + 3)];
                                            if (currentScreen == 20 && index == 12) {
                                                frame = 1;
                                            }
                                            topTiles.palette = frame;
                                            topTiles.buildImages(frame, 0, -1, -1);
                                            topTiles.update();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A collection runs after every load step, whichever kind was handled.
        System.gc();
    }

    private static void releaseImages() {
        tileSheet = null;
        System.gc();
    }

    private static void initBuffer() {
        if (tileBuffer == null) {
            // The buffer and its Graphics are created once and reused. tilesDirty forces a full
            // redraw on the next updateViewport.
            tileBuffer = Image.createImage(260, 340);
        }
        if (tileBufferGraphics == null) {
            tileBufferGraphics = tileBuffer.getGraphics();
        }
        tilesDirty = true;
    }

    // Makes sure the tile buffer exists and forgets which tiles it holds, so a newly loaded layer
    // is drawn in full.
    private static void resetTileCache() {
        initBuffer();
        cachedTileLeft = -1;
        cachedTileTop = -1;
        cachedTileRight = -1;
        cachedTileBottom = -1;
    }

    // Redraws only the tile columns and rows that scrolled into view, then blits the buffer.
    private static void updateViewport(int x, int y, boolean wrap) {
        if (y < 0) {
            // Integer division rounds toward zero, so a small negative y would give tile row 0.
            // Shifting by one tile first puts y from -1 to -19 in row -1 (for example, -5 becomes
            // -25, and -25 / 20 = -1). y is restored after the divisions.
            y -= 20;
        }
        int left;
        int tileLeft = left = x / 20;
        int tileRight;
        // A 240x320 view covers 13 columns and 17 rows when it is not aligned to the 20-pixel grid
        // (x = 10 spans tiles 0 to 12). That matches the 260x340 tile buffer.
        int tileRightEnd = tileRight = (x + 240 - 1) / 20;
        int tileTop = y / 20;
        int tileBottom = (y + 320 - 1) / 20;
        if (y < 0) {
            y += 20;
        }
        if (tileLeft < 0) {
            tileLeft = 0;
            left = 0;
        } else {
            if (tileLeft > farLayerWidth - 1 && !wrap) {
                tileLeft = farLayerWidth - 1;
            }
        }
        if (tileTop < 0) {
            tileTop = 0;
        } else {
            if (tileTop > farLayerHeight - 1) {
                tileTop = farLayerHeight - 1;
            }
        }
        // When the new column range overlaps the cached one, only the columns that came into view
        // are drawn. left or tileRight is then narrowed to the old range, so the row pass below
        // does not draw those columns again. With no overlap the whole view is redrawn.
        if (!tilesDirty && (tileLeft != cachedTileLeft || tileRightEnd != cachedTileRight)) {
            if (tileRightEnd >= cachedTileLeft && tileLeft <= cachedTileRight) {
                if (tileLeft < cachedTileLeft) {
                    left = cachedTileLeft;
                    drawTileRegion(tileLeft, tileTop, cachedTileLeft - 1, tileBottom);
                } else {
                    if (tileRightEnd > cachedTileRight) {
                        tileRight = cachedTileRight;
                        drawTileRegion(cachedTileRight + 1, tileTop, tileRightEnd, tileBottom);
                    }
                }
            } else {
                tilesDirty = true;
            }
        }
        // Rows use the column range left..tileRight, so a diagonal scroll is split into a column
        // strip and a row strip that share no cells.
        if (!tilesDirty && (tileTop != cachedTileTop || tileBottom != cachedTileBottom)) {
            if (tileBottom >= cachedTileTop && tileTop <= cachedTileBottom) {
                if (tileTop < cachedTileTop) {
                    drawTileRegion(left, tileTop, tileRight, cachedTileTop - 1);
                } else {
                    if (tileBottom > cachedTileBottom) {
                        drawTileRegion(left, cachedTileBottom + 1, tileRight, tileBottom);
                    }
                }
            } else {
                tilesDirty = true;
            }
        }
        // A full redraw also follows initBuffer or loadResource kind 4, since both set tilesDirty.
        if (tilesDirty) {
            tilesDirty = false;
            drawTileRegion(tileLeft, tileTop, tileRightEnd, tileBottom);
        }
        // The cache is updated on every call, even when nothing was drawn, so the next call
        // compares against the ranges now on screen.
        cachedTileLeft = tileLeft;
        cachedTileTop = tileTop;
        cachedTileRight = tileRightEnd;
        cachedTileBottom = tileBottom;
        drawWrapped(x, y);
    }

    private static void drawTileRegion(int left, int top, int right, int bottom) {
        for (int row = top; row <= bottom; row++) {
            // The buffer is a ring of 13 x 17 cells. Map column c always lands in buffer column c
            // % 13 and row r in r % 17, so scrolling only overwrites cells that have left the
            // view. The map index wraps columns with col % farLayerWidth.
            int py = row % 17;
            for (int col = left; col <= right; col++) {
                int px = col % 13;
                drawBaseTile(tileBufferGraphics, px * 20, py * 20, col % farLayerWidth + row * farLayerWidth);
            }
        }
    }

    private static void drawMap(int x, int y, int mode) {
        if (y < 0) {
            y -= 20;
        }
        int tileLeft = x / 20;
        int tileTop = y / 20;
        int tileRight = (x + 240 - 1) / 20;
        int tileBottom = (y + 320 - 1) / 20;
        applyClip(0, 0, 240, 320);
        if (y < 0) {
            y += 20;
        }
        int offsetX = tileLeft * 20 - x;
        for (int col = tileLeft; col <= tileRight; col++) {
            int offsetY = tileTop * 20 - y + 0;
            int index = col;
            // Mode 2 draws the mid layer, wrapping columns at midLayerWidth. Mode 1 draws front then
            // top, wrapping at mapWidth. Mode 0 draws nothing.
            if (mode == 2 && col >= midLayerWidth) {
                index = col % midLayerWidth;
            } else {
                if (mode == 1 && col >= mapWidth) {
                    index = col % mapWidth;
                }
            }
            for (int row = tileTop; row <= tileBottom; row++) {
                if (mode != 0) {
                    if (mode == 1) {
                        drawTile(graphics, frontLayerTiles, frontLayerFlips, frontTiles, offsetX, offsetY, index + row * mapWidth);
                        drawTile(graphics, topLayerTiles, topLayerFlips, topTiles, offsetX, offsetY, index + row * mapWidth);
                    } else {
                        drawTile(graphics, midLayerTiles, midLayerFlips, midTiles, offsetX, offsetY, index + row * midLayerWidth);
                    }
                }
                offsetY += 20;
            }
            offsetX += 20;
        }
    }

    // The tile buffer wraps around at 260x340, so the visible area may come in up to four pieces.
    private static void drawWrapped(int x, int y) {
        if (y < 0) {
            // Brings a negative y into 0..340 before taking source offsets, so it matches the ring
            // layout of drawTileRegion.
            y = y % 340 + 340;
        }
        int srcX = x % 260;
        int srcY = y % 340;
        int endX = (x + 240) % 260;
        int endY = (y + 320) % 340;
        // endX <= srcX means the view crosses the buffer's right edge. For x = 250, srcX is 250
        // and endX is 230. The first 10 columns come from buffer x 250..259, and the other 230
        // come from buffer x 0..229, drawn at screen x 10.
        if (endX > srcX) {
            if (endY > srcY) {
                drawViewportPart(srcX, srcY, 240, 320, 0, 0);
            } else {
                drawViewportPart(srcX, srcY, 240, 320 - endY, 0, 0);
                drawViewportPart(srcX, 0, 240, endY, 0, 320 - endY);
            }
        } else {
            if (endY > srcY) {
                drawViewportPart(srcX, srcY, 240 - endX, 320, 0, 0);
                drawViewportPart(0, srcY, endX, 320, 240 - endX, 0);
            } else {
                drawViewportPart(srcX, srcY, 240 - endX, 320 - endY, 0, 0);
                drawViewportPart(srcX, 0, 240 - endX, endY, 0, 320 - endY);
                drawViewportPart(0, srcY, endX, 320 - endY, 240 - endX, 0);
                drawViewportPart(0, 0, endX, endY, 240 - endX, 320 - endY);
            }
        }
    }

    private static void drawViewportPart(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The whole buffer is drawn offset so that (srcX, srcY) lands on (destX, destY). The clip
        // limits the output to the requested piece.
        applyClip(destX, destY, width, height);
        drawImage(tileBuffer, destX - srcX, destY - srcY, 0);
    }

    private static void drawBaseTile(Graphics graphics, int tileX, int tileY, int index) {
        // A base tile of 255 draws nothing into the cell.
        if ((farLayerTiles[index] & 255) != 255) {
            int flip = 0;
            int tile = farLayerTiles[index] & 255;
            int bits;
            // two flip bits per tile, four tiles packed in each byte
            if ((bits = (farLayerFlips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((bits & 1) != 0) {
                    flip = 2;
                }
                if ((bits & 2) != 0) {
                    flip |= 1;
                }
            }
            // The sheet is read row by row in 20-pixel cells, so its width must be a multiple of
            // 20. With a 100-pixel-wide sheet, tile 7 comes from x 40, y 20.
            int srcX = tile * 20 % tileSheet.getWidth();
            int srcY = tile * 20 / tileSheet.getWidth() * 20;
            // Anchor 20 is TOP | LEFT.
            graphics.drawRegion(tileSheet, srcX, srcY, 20, 20, flip, tileX, tileY, 20);
        }
    }

   private static void drawTile(Graphics graphics, byte[] tiles, byte[] flips, Sprite sprite, int x, int y, int index) {
      if (index < 0 || index >= tiles.length) {
         System.out.println("invalid bottom map index : " + index);
         currentScreen = 11;
      }

      // 获取方块图像索引
      if ((tiles[index] & 255) != 255) {
         int transform = 0;
         int frame = tiles[index] & 255;

         // 获取翻转类型
         int flipValue;
         // The flips array packs four 2-bit entries per byte, with the first tile in the high
         // bits. For index 6 that is byte 1, shifted right by (3 - 2) << 1 = 2, so bits 2 and 3
         // are used.
         if ((flipValue = (flips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            // Bit 1 selects Sprite.TRANS_MIRROR (2) and bit 2 adds TRANS_MIRROR_ROT180 (1). With
            // both set the result is 3, TRANS_ROT180, which flips the tile on both axes.
            if ((flipValue & 1) != 0) {
               transform = 2;
            }

            if ((flipValue & 2) != 0) {
               transform |= 1;
            }
         }

         // 绘制方块
         graphics.drawRegion(sprite.frameImages[sprite.palette][frame], 0, 0, 20, 20, transform, x, y, 20);
      }
   }

   public static final void addActor(Actor actor) {
      // -98 means the actor is not tied to a level slot. removeActor only touches slotStates for
      // other values.
      actor.levelSlot = -98;
      // Freed holes are refilled before the array grows. When it is full, the actor is dropped
      // after the dump is printed.
      if (freeSlotCount > 0) {
         actors[freeSlots[--freeSlotCount]] = actor;
      } else {
         if (actorCount >= maxActors) {
            System.out.println("s_actors_num exceed maxnum" + maxActors);

            for (int i = 0; i < actorCount; ++i) {
               System.out.println(i + " actor == " + actors[i].type + "   anim: " + actors[i].anim);
            }

            return;
         }

         actors[actorCount++] = actor;
      }

   }

   public static final void removeActor(Actor actor) {
      if (actor == null) {
         return;
      }

      actor.setLink((Actor)null);
      actor.target = null;
      actor.source = null;
      actor.parent = null;
      actor.child = null;
      actor.holder = null;
      actor.carried = null;
      actor.route = null;
      actor.routeData = null;
      // An actor with flag 8192 stays in the array and is only marked with 1024. Every other actor
      // is unlinked at once.
      if ((actor.flags & 8192) != 0) {
         actor.flags |= 1024;
      } else {
         if (Actor.lockedActor == actor) {
            Actor.lockedActor = null;
         }

         int i = 0;

         int j;
         while (i < actorCount) {
            if (actors[i] != actor) {
               ++i;
            } else {
               if (actor.levelSlot != -98) {
                  // A -99 slot state tells a later loadLevelActors(true) not to respawn this
                  // actor.
                  slotStates[actor.levelSlot] = -99;
               }

               // remember the id so the actor is not spawned again in this stage
               if ((actors[i].flags & 512) != 0 && !Actor.suppressKillRecord) {
                  killedIds[killedCount++] = (short)actors[i].id;
               }

               actors[i].release();
               actors[i] = null;
               // actorCount is not reduced. The hole is reused by the next addActor, so any loop
               // over actors must skip null entries.
               freeSlots[freeSlotCount++] = i;
               break;
            }
         }

         for (j = 0; j < updateListCount; ++j) {
            if (updateList[j] == actor) {
               updateList[j] = null;
               break;
            }
         }

         int k;
         if (Actor.linkedActors != null) {
            for (k = 0; k < Actor.linkedActors.length; ++k) {
               if (Actor.linkedActors[k] == actor) {
                  Actor.linkedActors[k] = null;
                  break;
               }
            }
         }

         if (Actor.groupedActors != null) {
            for (k = 0; k < Actor.groupedActors.length; ++k) {
               if (Actor.groupedActors[k] == actor) {
                  Actor.groupedActors[k] = null;
                  break;
               }
            }
         }

         if (Actor.trackedActors != null) {
            for (k = 0; k < Actor.trackedActors.length; ++k) {
               if (Actor.trackedActors[k] == actor) {
                  Actor.trackedActors[k] = null;
                  break;
               }
            }
         }

         if (Actor.currentTarget == actor) {
            Actor.currentTarget = null;
         }

      }
   }

   /**
    * Returns the first actor whose owner matches, or null.
    */
   public static final Actor findActorOwnedBy(Actor actor) {
      if (actor == null) {
         return null;
      }

      for (int i = 0; i < actorCount; ++i) {
         if (actors[i] != null && actors[i].owner == actor) {
            return actors[i];
         }
      }

      return null;
   }

   /**
    * Search order is player, then the actors array, then the two bosses. The first id match wins.
    */
   public static final Actor findActorById(int id) {
      if (player != null && player.id == id) {
         return player;
      }

      int slot;
      for (slot = 0; slot < actorCount; ++slot) {
         if (actors[slot] != null && actors[slot].id == id) {
            return actors[slot];
         }
      }

      if (leftBoss != null && id == leftBoss.id) {
         return leftBoss;
      }

      if (rightBoss != null && id == rightBoss.id) {
         return rightBoss;
      }

      return null;
   }

   public static final void addCinematicActor(Actor actor) {
      // When the list is full, the actor is silently not added.
      if (cinematicCount >= maxCinematicActors) {
         System.out.print("s_cine_actors_num exceed maxnum" + maxCinematicActors);
         return;
      }

      cinematicActors[cinematicCount++] = actor;
   }

   public static final void clearCinematicActors() {
      for (int i = 0; i < cinematicCount; ++i) {
         cinematicActors[i] = null;
      }

      cinematicCount = 0;
   }

   public static final Actor findCinematicActor(int id) {
      for (int i = 0; i < cinematicCount; ++i) {
         if (cinematicActors[i] != null && cinematicActors[i].id == id) {
            return cinematicActors[i];
         }
      }

      return null;
   }

   // 18 bytes per actor record
   public static final void saveActorSnapshot(Actor actor, int index) {
      Actor.snapshotBuffer[index * 18] = (byte)actor.anim;
      Actor.snapshotBuffer[index * 18 + 1] = (byte)actor.frame;
      writeShort(Actor.snapshotBuffer, index * 18 + 2, (short)actor.posX);
      writeShort(Actor.snapshotBuffer, index * 18 + 4, (short)actor.posY);
      writeInt(Actor.snapshotBuffer, index * 18 + 6, actor.state);
      writeInt(Actor.snapshotBuffer, index * 18 + 10, actor.flags);
      writeInt(Actor.snapshotBuffer, index * 18 + 14, actor.timer);
   }

   public static final void loadActorSnapshot(Actor actor, int index) {
      actor.anim = Actor.snapshotBuffer[index * 18];
      actor.frame = Actor.snapshotBuffer[index * 18 + 1];
      actor.posX = readShort(Actor.snapshotBuffer, index * 18 + 2);
      actor.posY = readShort(Actor.snapshotBuffer, index * 18 + 4);
      actor.state = readInt(Actor.snapshotBuffer, index * 18 + 6);
      actor.flags = readInt(Actor.snapshotBuffer, index * 18 + 10);
      actor.timer = readInt(Actor.snapshotBuffer, index * 18 + 14);
   }

   /**
    * Fourteen shorts, 28 bytes. hasKey is stored as 1 or 0 and read back as true only for 1.
    */
   public static final void savePlayerStats(Actor actor) {
      writeShort(Actor.statsBuffer, 0, (short)actor.health);
      writeShort(Actor.statsBuffer, 2, (short)actor.maxHealth);
      writeShort(Actor.statsBuffer, 4, (short)actor.energy);
      writeShort(Actor.statsBuffer, 6, (short)actor.maxEnergy);
      writeShort(Actor.statsBuffer, 8, (short)actor.power);
      writeShort(Actor.statsBuffer, 10, (short)actor.defense);
      writeShort(Actor.statsBuffer, 12, (short)actor.speed);
      writeShort(Actor.statsBuffer, 14, (short)Actor.skillPoints);
      writeShort(Actor.statsBuffer, 16, (short)Actor.comboCount);
      writeShort(Actor.statsBuffer, 18, (short)Actor.weaponLevel);
      writeShort(Actor.statsBuffer, 20, (short)Actor.armorLevel);
      writeShort(Actor.statsBuffer, 22, (short)Actor.itemCount);
      writeShort(Actor.statsBuffer, 24, (short)(Actor.hasKey ? 1 : 0));
      writeShort(Actor.statsBuffer, 26, (short)Actor.keyCount);
   }

   public static final void loadPlayerStats(Actor actor) {
      actor.health = readShort(Actor.statsBuffer, 0);
      actor.maxHealth = readShort(Actor.statsBuffer, 2);
      actor.energy = readShort(Actor.statsBuffer, 4);
      actor.maxEnergy = readShort(Actor.statsBuffer, 6);
      actor.power = readShort(Actor.statsBuffer, 8);
      actor.defense = readShort(Actor.statsBuffer, 10);
      actor.speed = readShort(Actor.statsBuffer, 12);
      Actor.skillPoints = readShort(Actor.statsBuffer, 14);
      Actor.comboCount = readShort(Actor.statsBuffer, 16);
      Actor.weaponLevel = readShort(Actor.statsBuffer, 18);
      Actor.armorLevel = readShort(Actor.statsBuffer, 20);
      Actor.itemCount = readShort(Actor.statsBuffer, 22);
      Actor.hasKey = readShort(Actor.statsBuffer, 24) == 1;
      Actor.keyCount = readShort(Actor.statsBuffer, 26);
   }

   // 20 bytes per actor record
   public static final void saveActorPosition(Actor actor, int index) {
      writeShort(Actor.positionBuffer, index * 20 + 0, (short)actor.posX);
      writeShort(Actor.positionBuffer, index * 20 + 2, (short)actor.posY);
      writeInt(Actor.positionBuffer, index * 20 + 4, (short)actor.speedX);
      writeInt(Actor.positionBuffer, index * 20 + 8, (short)actor.speedY);
      writeInt(Actor.positionBuffer, index * 20 + 12, actor.state);
      writeInt(Actor.positionBuffer, index * 20 + 16, actor.flags);
   }

   public static final void loadActorPosition(Actor actor, int index) {
      actor.posX = readShort(Actor.positionBuffer, index * 20 + 0);
      actor.posY = readShort(Actor.positionBuffer, index * 20 + 2);
      actor.speedX = readInt(Actor.positionBuffer, index * 20 + 4);
      actor.speedY = readInt(Actor.positionBuffer, index * 20 + 8);
      actor.state = readInt(Actor.positionBuffer, index * 20 + 12);
      actor.flags = readInt(Actor.positionBuffer, index * 20 + 16);
   }

   /**
    * These kinds are not respawned on reload once their slot has been marked -99 by removeActor.
    */
   private static boolean staysRemoved(int kind) {
      return kind == Actor.COIN || kind == Actor.TRIGGER || kind == Actor.PIECE || kind == Actor.UNLOCK;
   }

   private static void loadLevelActors(boolean keepExisting) {
      int pos = 0;
      if (!keepExisting) {
         for (int i = 0; i < maxActors; ++i) {
            slotStates[i] = 0;
         }
      }

      int slot = 0;

      while (pos < actorRecords.length) {
         // A record is one count byte followed by that many 16-bit values. Records are read back
         // to back until the byte array ends.
         byte fieldCount = actorRecords[pos++];

         int start = pos;
         for (int i = 0; i < fieldCount; ++i) {
            // Each value is little-endian: the low byte is masked unsigned and the high byte keeps
            // its sign, so 0x34, 0xFF reads as -204. Field 0 is the kind and field 1 is the id
            // that is matched against killedIds.
            actorData[i] = (short)((actorRecords[pos++] & 255) + (actorRecords[pos++] << 8));
         }

         // skip actors already killed in this stage
         boolean removed = false;
         // Stage 16 never skips actors for being killed, matching loadKillRecords, which leaves
         // the kill lists alone for that stage.
         if (stage != 16) {
            for (int i = 0; i < killedCount; ++i) {
               if (killedIds[i] == actorData[1]) {
                  removed = true;
                  break;
               }
            }
         }

         if (removed) {
            // A killed record still uses up a slot number, so slot indexes keep matching the
            // record order across reloads.
            ++slot;
         } else {
            Actor actor = null;

            int slotIndex;
            short kind = actorData[0];
            if (kind != Actor.PLAYER) {
               slotIndex = slot++;
               if (!keepExisting) {
                  actor = new Actor(actorData, start, fieldCount);
                  actor.levelSlot = slotIndex;
               } else {
                  // On reload, a slot that removeActor marked -99 stays gone for the kinds in
                  // staysRemoved. The slot number was already taken above, so numbering stays
                  // aligned.
                  if (slotStates[slot - 1] == -99 && staysRemoved(kind)) {
                     continue;
                  }
                  slotStates[slot - 1] = 0;
                  actor = new Actor(actorData, start, fieldCount);
                  actor.levelSlot = slotIndex;
               }
            }

            // The player (kind 0) never takes a slot number. Kind 69 fills leftBoss and then
            // rightBoss. Neither goes into the actors array, which is why findActorById checks
            // them separately.
            if (kind == Actor.PLAYER) {
               if (player == null) {
                  player = new Actor(actorData, start, fieldCount);
               }
            } else if (kind == Actor.TWIN) {
               if (leftBoss == null) {
                  leftBoss = new Actor(actorData, start, fieldCount);
               } else if (rightBoss == null) {
                  rightBoss = new Actor(actorData, start, fieldCount);
               }
            } else {
               // addActor overwrites levelSlot with -98, so the slot is written again just below.
               addActor(actor);
               if (actor.type == Actor.GOAL && goalActor == null) {
                  goalActor = actor;
               }

               actors[actorCount - 1].levelSlot = slot - 1;
               actor.initParams(actorData);
            }
         }
      }

      setupActorLinks();
   }

   // Resolves each level actor's linkedId once all of them exist.
   private static void setupActorLinks() {
      for (int i = 0; i < actorCount; ++i) {
         if (actors[i] != null && actors[i].linkedId != -1 && actors[i].linkedActor == null) {
            actors[i].linkedActor = findActorById(actors[i].linkedId);
         }
      }
   }

   /**
    * Ends any transition, popup or message without touching the player or the screen.
    */
   private static void resetEffects() {
      effectActive = false;
      effectType = -1;
      effectActor = null;
      message = null;
      circleRadius = -1;
      keepPlayerInFront = false;
      autoSave = true;
   }

   /**
    * Each actor is released before the lists and the global actor references are reset.
    */
   public static final void clearActors() {
      for (int i = 0; i < actorCount; ++i) {
         if (actors[i] != null) {
            actors[i].release();
            actors[i] = null;
         }
      }

      clearActorLists();
      resetEffects();
      Actor.cameraTarget = null;
      Actor.cameraFollow = null;
      actorCount = 0;
      freeSlotCount = 0;
      letterboxTarget = 0;
      player = null;
      leftBoss = null;
      rightBoss = null;
      boss = null;
      currentRoom = null;
      goalActor = null;
      Actor.trackedActors = null;
      Actor.groupedActors = null;
      Actor.linkedActors = null;
      cameraActorId = -1;
      unusedResetFlag = false;
      clearObjects();
   }

   private static void loadFont() throws Exception {
      openArchive("/1");
      font = loadSprite(0);
      closeArchive();
   }

   private static void loadMenuSprites() throws Exception {
      // This leaves "/2" open. loadExtraSprites reads from it next and closes it, so the two must
      // run in that order.
      openArchive("/2");
      sprites[16] = loadSprite(16);
      sprites[33] = loadSprite(33);
      sprites[31] = loadSprite(31);
      sprites[31].buildImages(0, 0, -1, -1);
      sprites[31].update();
   }

   private static void loadExtraSprites() throws Exception {
      sprites[17] = loadSprite(17);
      closeArchive();
   }

   private static void loadLevelResources(int level) throws Exception {
      openArchive(resourceNames[level]);
      byte[] actorBytes = readEntry(0);
      byte[] mapBytes = readEntry(1);
      closeArchive();
      actorRecords = actorBytes;
      loadScripts(mapBytes);
   }

   // Every stage starts without the previous stage's foreground clouds and weather.
   private static void resetWeather() {
      for (int i = 0; i < 3; ++i) {
         foregroundClouds[i * 4 + 2] = -1;
      }
      particlesReady = false;
   }

   /**
    * This walks the same record format as loadLevelActors without creating actors. It only sets
    * neededSprites[0..51] for handleLoadStep.
    */
   private static void scanLevelResources() {
      for (int i = 0; i < 52; ++i) {
         neededSprites[i] = 0;
      }

      short[] params = new short[20];
      int byteIndex = 0;

      while (byteIndex < actorRecords.length) {
         byte fieldCount = actorRecords[byteIndex++];

         for (int i = 0; i < fieldCount; ++i) {
            params[i] = (short)((actorRecords[byteIndex++] & 255) + (actorRecords[byteIndex++] << 8));
         }

         // Kinds outside typeToResource, or mapped to -1, need no sprite.
         if (params[0] < Actor.typeToResource.length && Actor.typeToResource[params[0]] != -1) {
            neededSprites[Actor.typeToResource[params[0]]] = 1;
         }

         if (params[0] == 42 || params[0] == 78) {
            markResource(18);
            if (params[0] == 78) {
               markResource(44);
            }

         } else if (params[0] == 41) {
            markResource(29);
            markResource(30);
            markResource(36);
         } else if (params[0] == 38) {
            markResource(20);
         }
      }

      markResource(17);
      markResource(50);
      if (stage <= 1) {
         markResource(22);
      }

      markResource(31);
      markResource(37);
      markResource(16);
      markResource(38);
      markResource(51);
      markResource(42);
      if (stage <= 1) {
         markResource(23);
      }

      if (stage == 0) {
         markResource(35);
         markResource(49);
         markResource(13);
      } else if (stage == 6) {
         markResource(48);
         markResource(49);
         markResource(13);
         markResource(14);
         markResource(11);
      } else if (stage == 8) {
         markResource(48);
         markResource(49);
         markResource(13);
      } else if (stage == 9) {
         markResource(48);
         markResource(49);
      } else if (stage == 4) {
         markResource(49);
      } else if (stage == 16) {
         markResource(39);
         markResource(49);
      } else if (stage == 10) {
         markResource(44);
         markResource(26);
         markResource(48);
      }

      markResource(38);
      if (neededSprites[Actor.typeToResource[14]] == 1) {
         markResource(25);
      }

      if (neededSprites[Actor.typeToResource[73]] == 1 || neededSprites[Actor.typeToResource[83]] == 1 || stage != 4 && stage != 6) {
         markResource(19);
      }

      if (neededSprites[Actor.typeToResource[13]] == 1) {
         markResource(11);
      }

      if (neededSprites[Actor.typeToResource[90]] == 1) {
         markResource(14);
      }

      if (neededSprites[Actor.typeToResource[90]] == 1 || neededSprites[Actor.typeToResource[92]] == 1) {
         markResource(15);
      }

      if (neededSprites[Actor.typeToResource[83]] == 1) {
         markResource(19);
         markResource(44);
      }

      markResource(3);
   }

   public static final void markResource(int resource) {
      // A negative resource, such as the -1 from typeToResource, is ignored.
      if (resource >= 0) {
         neededSprites[resource] = 1;
      }

   }

   /**
    * Callers advance step by one per call. Only a step above 78 returns true, after
    * Actor.startLevel. Any exception is printed and reported as not finished, like a normal step.
    */
   private static boolean handleLoadStep(int step) {
      try {
         if (step == 1) {
            backImage = null;
            stageCleared = false;
            // Stage 16 loads string set 12, and every other stage loads stage + 1 (stage 3 loads set
            // 4). freeAllResources releases sets 1 to 12.
            loadStrings(1 + (stage == 16 ? 11 : stage));
            if (stage == 8 || stage == 9) {
               bgMode = -1;
            }

            return false;
         }

         if (step == 3) {
            resetWeather();
            return false;
         }

         if (step < 14) {
            loadResource(step - 4, stage);
            return false;
         }

         if (step < 15) {
            loadLevel(stage, true);
            // 120 x 160 = 19200 ARGB pixels, all filled with one colour. The final true keeps the
            // alpha channel.
            pixelBuffer = new int[19200];

            for (int i = 0; i < 19200; ++i) {
               pixelBuffer[i] = 1712008019;
            }

            backBuffer = Image.createRGBImage(pixelBuffer, 120, 160, true);
            return false;
         }

         if (step == 15) {
            loadLevelResources(stage);
            return false;
         }

         if (step == 17) {
            // The "/2" stream stays open for the sprite steps and is closed at step 70.
            openArchive("/2");
            scanLevelResources();
            return false;
         }

         if (step < 70 && step > 17) {
            // Steps 18 to 69 map to sprite indexes 0 to 51, the same 52 entries that
            // scanLevelResources flags.
            int idx = step - 18;
            if (neededSprites[idx] == 1) {
               // Sprites 31 and 17 come from loadMenuSprites and loadExtraSprites, and
               // freeAllResources keeps them.
               if (31 != idx && 17 != idx) {
                  sprites[idx] = loadSprite(idx);
               }

               if (idx == 20) {
                  Sprite.tint(sprites[idx], 0, 16768066);
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 30) {
                  // Index 30 is merged into sprite 29 and then dropped. Indexes are loaded in
                  // ascending order, so 29 already exists, and the scan always marks 29 and 30
                  // together.
                  sprites[29].attach(sprites[idx], 0, 0, -1, -1);
                  sprites[29].update();
                  sprites[idx] = null;
                  return false;
               }

               if (idx == 36) {
                  Sprite.tint(sprites[idx], 0, 0);
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 22) {
                  Sprite.tint(sprites[idx], 0, 16777215);
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 38) {
                  Sprite.shade(sprites[idx], 0, 221);
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 50) {
                  Sprite.tint(sprites[idx], 0, -16736257);
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
                  return false;
               }

               if (idx == 6 && stage == 0) {
                  sprites[idx].rate = 10;
                  sprites[idx].reset();
                  return false;
               }

               if (idx == 24 || idx == 28 || idx == 27 || idx == 25) {
                  sprites[idx].buildImages(0, 0, -1, -1);
                  sprites[idx].update();
               }
            }

            return false;
         }

         if (step == 70) {
            closeArchive();
            buildGradientImages();
            return false;
         }

         if (step == 75) {
            return false;
         }

         if (step == 76) {
            System.gc();
            return false;
         }

         if (step == 77) {
            return false;
         }

         if (step == 78) {
            // Kill records must be loaded before loadLevelActors so that killed ids are skipped.
            // When loading from a save, applySaveData calls loadLevelActors instead.
            loadKillRecords();
            if (resumeFromSave) {
               applySaveData(true);
               restoreSaveData();
               syncAfterLoad();
               resumeFromSave = false;
               return false;
            }

            loadLevelActors(false);
            // The stage starts afresh: the buffer takes its cleared slot states, which the restore
            // when play begins reads back.
            System.arraycopy(slotStates, 0, saveData, 1127, maxActors);
            return false;
         }

         if (step > 78) {
            Actor.startLevel(Actor.progress);
            return true;
         }

         System.gc();
         return false;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   // The restored player takes its character, and the camera its saved position.
   private static void syncAfterLoad() {
      Actor.selectCharacter(Actor.activeCharacter);
      resetCamera();
   }

   // Stops the stage's music and drops the gradient images built for it.
   private static void releaseAudio() {
      stopSound();
      gradientImages = null;
   }

   private static void freeAllResources() {
      clearActors();
      actorRecords = null;
      particlesReady = false;
      Actor.clearAll();
      clearBuffers();
      clearScripts();
      releaseImages();
      releaseAudio();
      midTiles = null;
      frontTiles = null;
      topTiles = null;
      baseTiles = null;
      pixelBuffer = null;
      backBuffer = null;

      for (int i = 0; i < 52; ++i) {
         // Sprites 16, 17, 31 and 33 are loaded by the menu loaders and survive a full unload.
         if (i != 33 && i != 31 && i != 17 && i != 16) {
            sprites[i] = null;
         }
      }

      if (Sprite.cache != null) {
         for (int i = 0; i < Sprite.cache.length; ++i) {
            Sprite.cache[i] = null;
         }

         Sprite.cache = null;
      }

      for (int j = 1; j < 13; ++j) {
         releaseLabels(j);
      }

      System.gc();
   }

   /**
    * listOwner is cleared so that no entry still points at a list that was emptied.
    */
   public static final void clearActorLists() {
      for (int i = 0; i < maxPaintActors; ++i) {
         if (paintList[i] != null) {
            paintList[i].listOwner = null;
            paintList[i] = null;
         }
      }

      paintListCount = 0;
      updateListCount = 0;

      int j;
      for (j = 0; j < maxUpdateActors; ++j) {
         if (updateList[j] != null) {
            updateList[j].listOwner = null;
            updateList[j] = null;
         }
      }

      cinematicCount = 0;

      for (j = 0; j < maxCinematicActors; ++j) {
         if (cinematicActors[j] != null) {
            cinematicActors[j].listOwner = null;
            cinematicActors[j] = null;
         }
      }

   }

   /**
    * Save layout here: offset 90 holds 11 per-stage counts (bytes 90-111). Offset 112 holds 11 x
    * 30 id shorts (112-771), so stage 2, entry 5 is at 112 + 120 + 10 = 242. Slot states start at
    * 1127, one byte each.
    */
   public static final void loadKillRecords() {
      if (stage != 16) {
         for (int i = 0; i < 11; ++i) {
            killedCountByStage[i] = readShort(saveData, 90 + 2 * i);
         }

         killedCount = killedCountByStage[stage];

         int j;
         for (j = 0; j < 11; ++j) {
            for (int k = 0; k < 30; ++k) {
               killedIdsByStage[j][k] = readShort(saveData, 112 + j * 30 * 2 + k * 2);
            }
         }

         // killedIds aliases the row for this stage, so ids that removeActor appends land directly
         // in killedIdsByStage[stage].
         killedIds = killedIdsByStage[stage];

         for (j = 0; j < maxActors; ++j) {
            slotStates[j] = readByte(saveData, 1127 + j);
         }

      }
   }

   /**
    * These values are the defaults until readSaveState overwrites them.
    */
   private static void resetBars() {
      barFill1 = 60;
      barMax1 = 60;
      barFill2 = 60;
      barMax2 = 60;
      barStep1 = 0;
      barStep2 = 0;
      coinPool = 0;
   }

   /**
    * Offsets: 18-25 player position, facing and stageCleared; 26 player state; 28 checkpoint. For stage
    * 4, 772 is the boss flag byte, then x at 773, y at 775 and state as an int at 777-780. 802-804
    * hold the item flags.
    */
   private static void restoreSaveData() {
      if (stage == 4) {
         Actor.bossPositionsSaved = readByte(saveData, 772) == 1;
         if (leftBoss != null && Actor.bossPositionsSaved) {
            // Both bosses are restored to the same saved position and state.
            rightBoss.posX = leftBoss.posX = readShort(saveData, 773);
            rightBoss.posY = leftBoss.posY = readShort(saveData, 775);
            rightBoss.state = leftBoss.state = readInt(saveData, 777);
         }
      }

      if (player != null && !firstRun) {
         player.posX = readShort(saveData, 18);
         player.posY = readShort(saveData, 20);
         player.facingLeft = readShort(saveData, 22) == 1;
         stageCleared = readShort(saveData, 24) == 1;
         // Stages 6 and 9 put the restored player 20 pixels higher than the saved y.
         if (stage == 6) {
            player.posY -= 20;
         }

         if (stage == 9) {
            player.posY -= 20;
         }
      }

      readSaveState();
      Actor.savedCheckpoint = readShort(saveData, 28);
      if (player != null && !firstRun) {
         short state = readShort(saveData, 26);
         player.applySavedState(state);
      }

      for (int i = 0; i < 3; ++i) {
         Actor.itemFlags[i] = readByte(saveData, 802 + i);
      }

   }

   /**
    * Offsets: 30 progress; 32-47 four 2-entry upgrade level arrays; 48-63 eight upgradePaid entries; 64-75
    * bar values; 76-79 coinPool as an int; 781-791 one unlock byte each, where only 1 counts as
    * true.
    */
   public static final void readSaveState() {
      Actor.progress = readShort(saveData, 30);

      for (int i = 0; i < 2; ++i) {
         Actor.powerLevel[i] = readShort(saveData, 32 + 2 * i);
         Actor.healthLevel[i] = readShort(saveData, 36 + 2 * i);
         Actor.speedLevel[i] = readShort(saveData, 40 + 2 * i);
         Actor.specialLevel[i] = readShort(saveData, 44 + 2 * i);
      }

      barMax1 = readShort(saveData, 64);
      barFill1 = readShort(saveData, 66);
      barStep1 = readShort(saveData, 68);
      barMax2 = readShort(saveData, 70);
      barFill2 = readShort(saveData, 72);
      barStep2 = readShort(saveData, 74);
      coinPool = readInt(saveData, 76);

      for (int i = 0; i < 8; ++i) {
         upgradePaid[i] = readShort(saveData, 48 + i * 2);
      }

      Actor.introSeen = readByte(saveData, 781) == 1;
      Actor.shopUnlocked = readByte(saveData, 782) == 1;
      Actor.mapUnlocked = readByte(saveData, 783) == 1;
      Actor.skillUnlocked = readByte(saveData, 784) == 1;
      Actor.dashUnlocked = readByte(saveData, 785) == 1;
      Actor.jumpUnlocked = readByte(saveData, 786) == 1;
      Actor.swimUnlocked = readByte(saveData, 787) == 1;
      Actor.climbUnlocked = readByte(saveData, 788) == 1;
      Actor.warpUnlocked = readByte(saveData, 789) == 1;
      Actor.bonusUnlocked = readByte(saveData, 790) == 1;
      Actor.endingUnlocked = readByte(saveData, 791) == 1;
   }
   /**
    * The counterpart of readSaveState, restoreSaveData, loadKillRecords and applySaveData: the
    * stage in play and the player's progress go into saveData at the offsets they read.
    */
   static final void writeSaveState() {
      writeByte(saveData, 14, stage);
      writeByte(saveData, 15, unlockedStages);
      writeShort(saveData, 16, (short) 1);
      writeShort(saveData, 18, (short) player.posX);
      writeShort(saveData, 20, (short) player.posY);
      writeShort(saveData, 22, (short) (player.facingLeft ? 1 : 0));
      writeShort(saveData, 24, (short) (stageCleared ? 1 : 0));
      writeShort(saveData, 26, (short) player.state);
      writeShort(saveData, 28, (short) Actor.savedCheckpoint);
      writeShort(saveData, 30, (short) Actor.progress);
      for (int i = 0; i < 2; ++i) {
         writeShort(saveData, 32 + 2 * i, (short) Actor.powerLevel[i]);
         writeShort(saveData, 36 + 2 * i, (short) Actor.healthLevel[i]);
         writeShort(saveData, 40 + 2 * i, (short) Actor.speedLevel[i]);
         writeShort(saveData, 44 + 2 * i, (short) Actor.specialLevel[i]);
      }
      for (int i = 0; i < 8; ++i) {
         writeShort(saveData, 48 + i * 2, (short) upgradePaid[i]);
      }
      writeShort(saveData, 64, (short) barMax1);
      writeShort(saveData, 66, (short) barFill1);
      writeShort(saveData, 68, (short) barStep1);
      writeShort(saveData, 70, (short) barMax2);
      writeShort(saveData, 72, (short) barFill2);
      writeShort(saveData, 74, (short) barStep2);
      writeInt(saveData, 76, coinPool);
      killedCountByStage[stage] = (short) killedCount;
      for (int j = 0; j < 11; ++j) {
         writeShort(saveData, 90 + 2 * j, killedCountByStage[j]);
         for (int k = 0; k < 30; ++k) {
            writeShort(saveData, 112 + j * 30 * 2 + k * 2, killedIdsByStage[j][k]);
         }
      }
      for (int j = 0; j < maxActors; ++j) {
         writeByte(saveData, 1127 + j, slotStates[j]);
      }
      writeByte(saveData, 772, Actor.levelInProgress ? 1 : 0);
      if (stage == 4 && leftBoss != null) {
         writeShort(saveData, 773, (short) leftBoss.posX);
         writeShort(saveData, 775, (short) leftBoss.posY);
         writeInt(saveData, 777, leftBoss.state);
      }
      boolean[] unlocks = {Actor.introSeen, Actor.shopUnlocked, Actor.mapUnlocked, Actor.skillUnlocked, Actor.dashUnlocked,
            Actor.jumpUnlocked, Actor.swimUnlocked, Actor.climbUnlocked, Actor.warpUnlocked, Actor.bonusUnlocked,
            Actor.endingUnlocked};
      for (int i = 0; i < unlocks.length; ++i) {
         writeByte(saveData, 781 + i, unlocks[i] ? 1 : 0);
      }
      for (int i = 0; i < 3; ++i) {
         writeByte(saveData, 0x322 + i, Actor.itemFlags[i]);
      }
      if (stage == 6) {
         for (int i = 0; i < 3; ++i) {
            writeShort(saveData, 0x318 + i * 2, Actor.actorSlots[i] != null ? Actor.slotActorIds[i] : -1);
            if (Actor.actorSlots[i] != null) {
               saveActorSnapshot(Actor.actorSlots[i], i);
            }
         }
         System.arraycopy(Actor.snapshotBuffer, 0, saveData, 0x325, 54);
      }
      if (stage == 6 || stage == 9) {
         writeShort(saveData, 0x35b, (short) cameraActorId);
      }
      if (stage == 9 && Actor.chain != null) {
         writeShort(saveData, 0x361, (short) Actor.chain[0].id);
         writeShort(saveData, 0x363, (short) Actor.removedActorId);
         writeShort(saveData, 0x365, (short) (Actor.chain[0].attached != null ? Actor.chain[0].attached.id : 0));
         writeShort(saveData, 0x367, (short) Actor.chain[0].angle);
         writeShort(saveData, 0x369, (short) cameraX);
         writeShort(saveData, 0x36b, (short) cameraY);
         writeShort(saveData, 0x36d, (short) deadZoneTop);
         savePlayerStats(Actor.chain[0]);
         for (int i = 0; i < 11; ++i) {
            saveActorPosition(Actor.chain[i], i);
         }
         System.arraycopy(Actor.statsBuffer, 0, saveData, 0x36f, 28);
         System.arraycopy(Actor.positionBuffer, 0, saveData, 0x38b, 220);
      }
   }

	private static void applySaveData(boolean restoreSaved)
	{
        if (stage == 6 && restoreSaved)
		{
			// Stage-specific tables are restored from fixed offsets in saveData before
			// loadLevelActors runs.
			for (int i = 0; i < 3; i++) {
				Actor.slotActorIds[i] = readShort(saveData, 0x318 + i * 2);
			}
			for (int j = 0; j < 54; j++) {
				Actor.snapshotBuffer[j] = readByte(saveData, 0x325 + j);
			}
		}
        if (stage == 9 && restoreSaved)
		{
			Actor.chainLeaderId = readShort(saveData, 0x361);
			Actor.removedActorId = readShort(saveData, 0x363);
			Actor.attachedActorId = readShort(saveData, 0x365);
			Actor.leaderAngle = readShort(saveData, 0x367);
			if (Actor.chainLeaderId != 0)
			{
				cameraTargetX = readShort(saveData, 0x369);
				cameraTargetY = readShort(saveData, 0x36b);
				cameraX = cameraTargetX;
				cameraY = cameraTargetY;
				cameraBounds[0] = cameraX;
				// The camera window is 240 by 320 starting at the saved position.
				cameraBounds[2] = cameraX + 240;
				cameraBounds[1] = cameraY;
				cameraBounds[3] = cameraY + 320;
				deadZoneTop = readShort(saveData, 0x36d);
			}
			for (int i = 0; i < 220; i++) {
				Actor.positionBuffer[i] = readByte(saveData, 0x38b + i);
			}
			for (int i = 0; i < Actor.statsBuffer.length; i++) {
				Actor.statsBuffer[i] = readByte(saveData, 0x36f + i);
			}
		}
		for (int i = 0; i < 3; i++) {
			Actor.itemFlags[i] = readByte(saveData, 0x322 + i);
        }
        if (resumeFromSave)
		{
            loadLevelActors(false);
        } else
		{
			loadLevelActors(restoreSaved);
        }
		if (stage == 6 && restoreSaved)
		{
			cameraActorId = readShort(saveData, 0x35b);
			for (int i = 0; i < actorCount; i++)
			{
				Actor actor = actors[i];
				for (int j = 0; j < 3; j++)
				{
					if (Actor.slotActorIds[j] != -1 && Actor.slotActorIds[j] == actor.id)
					{
						Actor.actorSlots[j] = actor;
						loadActorSnapshot(Actor.actorSlots[j], j);
					}
				}
				if (cameraActorId == -1)
				{
					continue;
				}
				if (cameraActorId == actor.id)
				{
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
				}
				if (actor.kind == cameraActorId)
				{
					short top = readShort(saveData, 0x35d);
					int y = top + readShort(saveData, 0x35f);
					cameraBounds[1] = cameraY = cameraTargetY = top - 2;
					actor.deltaY = actor.posY - y;
					actor.posY = y;
					cameraBounds[3] = cameraY + 320;
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
					cameraScriptState = 4;
				}
			}
			// Slots whose saved id is -1 are emptied after the match loop.
			for (int i = 0; i < 3; i++) {
				if (Actor.slotActorIds[i] == -1)
				{
					Actor.actorSlots[i] = null;
				}
			}
		}
		if (stage == 9 && restoreSaved)
		{
			cameraActorId = readShort(saveData, 0x35b);
			for (int i = 0; i < actorCount; i++)
			{
				Actor actor = actors[i];
				if (Actor.chainLeaderId == actor.id)
				{
					Actor.clearLinks();
					Actor.chain[0] = actor;
					loadActorPosition(Actor.chain[0], 0);
				}
				if (cameraActorId == -1)
				{
					continue;
				}
				if (cameraActorId == actor.id)
				{
					actor.flags |= 0x10;
					actor.flags &= ~0x20;
				}
			}
			loadPlayerStats(Actor.chain[0]);
			if (Actor.chain != null)
			{
				Actor.chain[0].angle = Actor.leaderAngle;
				Actor.chain[0].resetPosition();
				// The chain holds 11 actors. Each of the first 10 is placed one link length above
				// the one after it.
				for (int i = 1; i < 11; i++) {
					loadActorPosition(Actor.chain[i], i);
				}
				for (int i = 0; i < 10; i++) {
					Actor.chain[i].moveTo(Actor.chain[i + 1].posX, Actor.chain[i + 1].posY, Actor.chain[i + 1].linkLength);
                }
				// A leaderAngle of 1 restores the attached actor; any other value removes the
				// saved one.
				if (Actor.leaderAngle == 1) {
					Actor.chain[0].attached = findActorById(Actor.attachedActorId);
				} else {
					removeActor(findActorById(Actor.removedActorId));
                }
				if (Actor.chain[0].attached != null)
				{
					Actor.chain[0].attached.flags |= 0x10;
					Actor.chain[0].attached.flags &= ~0x20;
				}
			}
		}
	}

	private static void startStage()
	{
		clearActors();
		Actor.clearCombatState();
		Actor.clearAllActors();
		clearSwitches();
		undoTileEdits();
		loadKillRecords();
		// Save data is applied only after the stage table has been read. barFill1 is refilled
		// after the restore.
		applySaveData(true);
		restoreSaveData();
		Actor.selectCharacter(Actor.activeCharacter);
		barFill1 = barMax1;
		resetCamera();
		resetTimers();
		letterboxHeight = 0;
		letterboxTarget = 0;
		setScreen(8);
	}

	// Per-stage counters start over: background clouds, the HUD idle time and slide, the save
	// notice timer and the countdown.
	private static void resetTimers()
	{
		resetBackgroundClouds();
		hudIdleTime = 0;
		hudSlideY = -41;
		saveNoticeTime = 0L;
		Actor.countdownTicks = 0;
	}

	// Reads an entry and takes the map size from the entry that follows it.
	private static byte[] readSection(int entry) throws Exception
	{
		byte[] data = readEntry(entry);
		// The entry right after the data holds the width and height as two unsigned shorts.
		seekEntry(entry + 1);
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readSectionRaw(int entry) throws Exception
	{
		return readEntry(entry);
	}

	private static boolean isSpecialLevel(int levelIndex) {
		if(levelIndex != 0xa && levelIndex != 0xf) {
			return false;
		} else {
			return true;
		}
	}

	private static void loadLevel(int levelIndex, boolean isSpecial) throws Exception {
		// Levels 10 and 15 have no level file, so their far and mid layer fields keep whatever they
		// held before.
		if(!isSpecialLevel(levelIndex))
		{
			openArchive(levelFileNames[levelIndex]);
			midLayerTiles = readSection(!isSpecial ? 6 : 11);
			midLayerFlips = readSectionRaw(!isSpecial ? 8 : 13);
			midLayerWidth = mapWidth;
			midLayerHeight = mapHeight;
			farLayerTiles = readSection(!isSpecial ? 9 : 14);
			farLayerFlips = readSectionRaw(!isSpecial ? 11 : 16);
			farLayerWidth = mapWidth;
			farLayerHeight = mapHeight;
			closeArchive();
		}
		openArchive(resourceNames[levelIndex]);
		if(isSpecial)
			collisionMap = readSection(2);
		frontLayerTiles = readSection(isSpecial ? 5 : 0);
		frontLayerFlips = readSectionRaw(isSpecial ? 7 : 2);
		topLayerTiles = readSection(isSpecial ? 8 : 3);
		topLayerFlips = readSectionRaw(isSpecial ? 10 : 5);
		// The size comes from the last readSection (topLayerTiles), at 20 pixels per tile.
		mapPixelWidth = mapWidth * 20;
		mapPixelHeight = mapHeight * 20;
		closeArchive();
		if(isSpecial)
		{
			for(int j = 0; j < collisionMap.length; j++)
				if(collisionMap[j] == -1) {
					collisionMap[j] = 0;
				}

		}
		mapUndoTop = -1;
	}

	private static void clearBuffers()
	{
		midLayerTiles = null;
		midLayerFlips = null;
		frontLayerTiles = null;
		frontLayerFlips = null;
		topLayerTiles = null;
		topLayerFlips = null;
		collisionMap = null;
		farLayerTiles = null;
		farLayerFlips = null;
	}

	public static final int getTile(int x, int y)
	{
        // Inside the map width but above row 0, the value is 0 for stage type 3 and 24
        // otherwise. Past the sides or the bottom, it is 0 for type 2 and 24 otherwise.
        if(x >= 0 && x < mapWidth && y < mapHeight)
        {
		    if (stageTypes[stage] == 3) {
				    if (y < 0) {
						     return 0;
				    }
			} else if(y < 0)
		    {
			    return 24;
		    }
            // collisionMap is only filled by loadLevel when isSpecial is true.
            return collisionMap[x + y * mapWidth];
        }
        if (stageTypes[stage] == 2) {
            return 0;
        } else {
            return 24;
        }
	}

	public static final void setTile(int x, int y, int tile)
	{
		// Writes outside the map are ignored.
		if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
		{
			return;
		} else
		{
			collisionMap[x + y * mapWidth] = (byte)tile;
			return;
		}
	}

	private static void loadSineTable() throws Exception
	{
		openArchive("/22");
		seekEntry(0);
		sineTable = new int[256];
		for(int i = 0; i < 256; i++)
			sineTable[i] = readArchiveInt();

		closeArchive();
	}

	private static void loadStateAnimations() throws Exception
	{
		openArchive("/23");
		byte data[] = readEntry(0);
		closeArchive();
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// Unlike the archive readers, DataInputStream reads big-endian ints: a type count, then
		// for each actor type a length followed by the animation id for each state.
		stateAnimations = new int[dataStream.readInt()][];
		for(int i = 0; i < stateAnimations.length; i++)
		{
			int count = dataStream.readInt();
			stateAnimations[i] = new int[count];
			for(int l = 0; l < count; l++)
				stateAnimations[i][l] = dataStream.readInt();

		}

	}

	public static final int distance(int deltaX, int deltaY)
	{
		if(deltaX < 0)
			deltaX = -deltaX;
		if(deltaY < 0)
			deltaY = -deltaY;
		int smaller;
		int larger;
		if(deltaX < deltaY)
		{
			smaller = deltaX;
			larger = deltaY;
		} else
		{
			smaller = deltaY;
			larger = deltaX;
		}
		// Approximate length of the vector: (1007*max + 441*min) / 1024, minus 40*max when max <
		// 16*min, rounded. Example (3,4): 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
		int total = larger * 1007 + smaller * 441;
		if(larger < smaller << 4)
			total -= larger * 40;
		return total + 512 >> 10;
	}

	// Looks the angle up in the 256-step table.
	public static final int sinDeg(int degrees)
	{
		// Negative angles are brought into range one turn at a time.
		for(; degrees < 0; degrees += 360);
		// 360 degrees map onto 256 table steps, so 90 maps to index 64.
		return sineTable[degrees % 360 * 0x100 / 360];
	}

	public static final int cosDeg(int degrees)
	{
		return sinDeg(90 - degrees);
	}

	public static final int randomRange(int min, int max)
	{
		if(max == min)
			return max;
		int val = random.nextInt();
		if(val < 0)
			val *= -1;
		// The result lies in min..max-1, except when min equals max, where max is returned.
		return min + val % (max - min);
	}

	public static final int approxLength(int deltaX, int deltaY)
	{
		if(deltaX == 0 && deltaY == 0)
			return 0;
		if(deltaX < 0)
			deltaX = -deltaX;
		if(deltaY < 0)
			deltaY = -deltaY;
		int smaller = deltaX > deltaY ? deltaY : deltaX;
		// Gives the larger value plus about 3/8 of the smaller. Example (8,8): 16 - 4 - 2 + 1 =
		// 11.
		return deltaX + deltaY
				- (smaller >> 1)
				- (smaller >> 2)
				+ (smaller >> 3);
	}

	private static Sprite loadSprite(int entry) throws Exception
	{
		Sprite sprite = new Sprite();
		sprite.load(readEntry(entry), 0);
		return sprite;
	}

	public static final Sprite getSprite(int index)
	{
		return sprites[index];
	}

	private static void loadStrings(int archive) throws Exception {
		openArchive("/20");
		byte data[] = readEntry(archive);
		closeArchive();
		setLabels(archive, data);
		// Label 29 replaces "#SK" in the listed labels and is then cleared, so it is null after
		// this.
		String replacement = labels[0][29];
		for(int i = 0; i < skLabelIndexes.length; i++)
		{
			int labelIndex = skLabelIndexes[i];
			labels[0][labelIndex] = replaceAll(labels[0][labelIndex], "#SK", replacement);
		}

		labels[0][29] = null;
	}

	private static void releaseLabels(int archive) {
		clearLabels(archive);
	}

	static final void setLabels(int index, byte data[]) {
		if(data == null)
			return;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			// Six header bytes come before the string count. If parsing fails, the exception is
			// swallowed, and labels[index] may be left partly filled.
			dataStream.skip(6L);
			short count = dataStream.readShort();
			labels[index] = new String[count];
			for(int i = 0; i < count; i++)
				labels[index][i] = dataStream.readUTF().toUpperCase().trim();

			dataStream.close();
			byteStream.close();
		} catch(Exception ex) { }
	}

	static final void clearLabels(int index) {
		labels[index] = null;
	}

	static final String getLabel(int archive, int line) {
		return labels[archive][line];
	}


	static final int writeByte(byte buf[], int pos, int value) {
		buf[pos++] = (byte)value;
		return pos;
	}

	static final int writeShort(byte buf[], int pos, short value) {
		buf[pos++] = (byte)(value & 0xff);
		buf[pos++] = (byte)(value >>> 8 & 0xff);
		return pos;
	}

	static final int writeInt(byte buf[], int pos, int value) {
		buf[pos++] = (byte)(value & 0xff);
		buf[pos++] = (byte)(value >>> 8 & 0xff);
		buf[pos++] = (byte)(value >>> 16 & 0xff);
		buf[pos++] = (byte)(value >>> 24 & 0xff);
		return pos;
	}

	static final byte readByte(byte buf[], int pos) {
		return buf[pos];
	}

	static final short readShort(byte buf[], int pos) {
		return (short)((buf[pos++]&0xff) | (buf[pos]&0xff) << 8);
	}

	static final int readInt(byte buf[], int pos) {
		return (buf[pos++]&0xff) | (buf[pos++]&0xff) << 8 | (buf[pos++]&0xff) << 16 | (buf[pos]&0xff) << 24;
	}

	// An archive is split into parts ("name", "name.1", ...); the header lists the first entry of each part.
	static final void openArchive(String name) throws Exception {
		// Asking again for the same name keeps the current state. seekEntry reopens the stream if
		// closeArchive dropped it.
		if(archivePath != null && name.compareTo(archivePath) == 0)
			return;
		if(archiveStream != null)
			closeArchive();
		archivePath = name;
		archiveStream = openResource(archivePath);
		archiveEntryCount = (short)readUnsignedShort();
		archivePartCount = (short)readUnsignedShort();
		partFirstEntries = new short[archivePartCount];
		for(int i = 0; i < archivePartCount; i++)
			partFirstEntries[i] = (short)readUnsignedShort();

		currentPart = 0;
		loadEntryOffsets();
	}

	private static void loadEntryOffsets() throws Exception {
		int length;
		if(currentPart == archivePartCount - 1)
			length = archiveEntryCount - partFirstEntries[currentPart];
		else
			length = partFirstEntries[currentPart + 1] - partFirstEntries[currentPart];
		// One extra offset, so the size of the last entry in the part can be computed.
		entryOffsets = new int[length + 1];
		for(int i = 0; i < length + 1; i++)
			entryOffsets[i] = readArchiveInt();
	}

	static final void closeArchive() throws Exception {
		if(archiveStream != null) {
			archiveStream.close();
			archiveStream = null;
		}
		archiveOffset = 0;
	}

	static final int seekEntry(int entry) throws Exception {
		int part;
		// Finds the last part whose first entry is at or before the requested one; each part after
		// the first lives in "name.N".
		for(part = archivePartCount - 1; part >= 0 && partFirstEntries[part] > entry; part--);

		if(currentPart != part) {
			currentPart = part;
			closeArchive();
			if(currentPart == 0) {
				archiveStream = openResource(archivePath);
				readUnsignedShort();
				readUnsignedShort();
				for(int i = 0; i < archivePartCount; i++)
					readUnsignedShort();

			} else
			{
				archiveStream = openResource((new StringBuffer()).append(archivePath).append(".").append(currentPart).toString());
			}
			loadEntryOffsets();
		} else
		if(archiveStream == null)
		{
			if(currentPart == 0)
				archiveStream = openResource(archivePath);
			else
				archiveStream = openResource((new StringBuffer()).append(archivePath).append(".").append(currentPart).toString());
		}
		entry -= partFirstEntries[currentPart];
		int offset = entryOffsets[entry];
		// The -1 and the readUnsignedByte below skip one leading byte that every entry carries.
		int size = entryOffsets[entry + 1] - entryOffsets[entry] - 1;
		skipTo(offset);
		readUnsignedByte();
		return size;
	}

	static final byte[] readEntry(int entry) throws Exception {
		int size;
		if((size = seekEntry(entry)) < 0) {
			return null;
		} else {
			byte data[] = new byte[size];
			readFully(data, 0, data.length);
			return data;
		}
	}

	static final void skipTo(int offset) throws Exception {
		if(archiveOffset == offset)
			return;
		// Streams only go forward, so seeking back reopens the part and skips from its start.
		// archiveOffset has to match the true position for this to work.
		if(archiveOffset > offset)
		{
			closeArchive();
			if(currentPart == 0)
				archiveStream = openResource(archivePath);
			else
				archiveStream = openResource((new StringBuffer()).append(archivePath).append(".").append(currentPart).toString());
		} else
		{
			offset -= archiveOffset;
		}
		skipBytes(offset);
	}

	static final void skipBytes(int count) throws Exception
	{
		if(count == 0)
			return;
		if(skipBuffer == null)
			skipBuffer = new byte[256];
		for(; count > 256; count -= 256)
			readFully(skipBuffer, 0, skipBuffer.length);

		if(count > 0)
			readFully(skipBuffer, 0, count);
	}

	static final int readUnsignedByte() throws Exception
	{
		int value;
		// At end of stream it returns -1 and does not advance archiveOffset.
		if((value = archiveStream.read()) >= 0)
			archiveOffset++;
		return value;
	}

	static final int readUnsignedShort() throws Exception
	{
		// Archive numbers are little-endian. For example, bytes 34 12 read as 0x1234.
		return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8;
	}

	static final int readArchiveInt() throws Exception
	{
		return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8 | ((readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24);
	}

	static final int readFully(byte buf[], int off, int len) throws Exception {
		int pos = off;
		for(int remaining = len; remaining > 0;) {
			int count = archiveStream.read(buf, pos, remaining);
			remaining -= count;
			pos += count;
		}

		archiveOffset += len;
		return len;
	}

	static final int nextRangeByte() {
		// Past the end of the input it feeds 255 bytes instead of failing.
		if(rangeBufferPos == rangeBufferLimit) {
			return 255;
		} else {
			return rangeBuffer[rangeBufferPos++] & 0xff;
		}
	}

	static final void initRangeDecoder(byte input[], int length) {
		rangeBuffer = input;
		rangeBufferLimit = length;
		rangeBufferPos = 0;
		rangeCode = 0L;
		rangeRange = 0xffffffffL;
		// The decoder state starts from the first 5 input bytes.
		for(int i = 0; i < 5; i++)
			rangeCode = rangeCode << 8 | nextRangeByte();

	}

	static final int decodeBit(int index) {
		// Probabilities are 11-bit (out of 2048) and move by 1/32 of the gap after each bit. The
		// range is topped up a byte at a time whenever it drops under 2^24.
		long bound = (rangeRange >> 11) * lzmaProbs[index];
		if(rangeCode < bound) {
			rangeRange = bound;
			int delta = 2048 - lzmaProbs[index];
			lzmaProbs[index] += delta >> 5;
			if(rangeRange < 0x1000000L) {
				rangeCode = rangeCode << 8 | nextRangeByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		lzmaProbs[index] -= lzmaProbs[index] >> 5;
		if(rangeRange < 0x1000000L) {
			rangeCode = rangeCode << 8 | nextRangeByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	static final int decodeMatchedLiteral(int index, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(index + ((1 + matchBit) << 8) + symbol);
			symbol = symbol << 1 | bit;
			if(matchBit != bit) {
				while(symbol < 256)  {
					symbol = symbol << 1 | decodeBit(index + symbol);
				}
				break;
			}
		} while(symbol < 256);
		return symbol;
	}

	static final int decodeBitTreeValue(int index) {
		int symbol;
		// Reads 8 bits MSB first through a bit tree. The result keeps the leading 1, so it is
		// 256..511; callers mask it with 0xff.
		for(symbol = 1; symbol < 256; symbol = symbol << 1 | decodeBit(index + symbol));
		return symbol;
	}

	static final int decodeBits(int index, int count) {
		int symbol = 1;
		for(int i = count; i > 0; i--)
			symbol = (symbol << 1) + decodeBit(index + symbol);

		// Removes the leading tree bit. With count = 3 the result is 0..7.
		return symbol - (1 << count);
	}

	static final int decodeLength(int index, int posState) {
		int length;
		// Three length bands: 0..7 and 8..15 with 3 bits per posState, or 16..271 with 8 bits.
		if(decodeBit(index + 0) == 0)
			length = decodeBits(((2 + index) + (posState << 3)), 3);
		else if(decodeBit(index + 1) == 0)
			length = 8 + decodeBits(((2 + index + 128) + (posState << 3)), 3);
		else
			length = 16 + decodeBits(((2 + index) + 256), 8);
		return length;
	}

	/**
	 * Same tree walk, but the bits are assembled LSB first.
	 */
	static final int decodeBitsReversed(int index, int count) {
		int m = 1;
		int result = 0;
		for(int i = 0; i < count; i++) {
			int bit = decodeBit(index + m);
			m = (m << 1) + bit;
			result |= bit << i;
		}

		return result;
	}

	/**
	 * Bits with a fixed even chance, taken straight from range and code without a model.
	 */
	static final int decodeDirect(int count) {
		long range = rangeRange;
		long code = rangeCode;
		int result = 0;
		for(int i = count; i > 0; i--) {
			range >>= 1;
			result <<= 1;
			if(code >= range) {
				code -= range;
				result |= 1;
			}
			if(range < 0x1000000L) {
				range <<= 8;
				code = code << 8 | nextRangeByte();
			}
		}
		rangeRange = range;
		rangeCode = code;
		return result;
	}

	// LZMA decoder: unpacks input into lzmaOutput using the lzmaProbs model.
	static final void decodeLzma(int workSize, int lc, int lp, int pb, byte input[], int outlen) {
		int inlen = input.length;
		int probsetEnd = 0x736 + (0x300 << lc + lp);
		short probset[] = lzmaProbs;
		int state = 0;
		int matchFlag = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outCount = 0;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		if(workSize < probsetEnd * 2)
			return;
		// 1024 is half of the 2048 scale used by decodeBit, so every bit starts out equally
		// likely.
		for(int i = 0; i < probsetEnd; i++)
			probset[i] = 1024;

		initRangeDecoder(input, inlen);
		while(outCount < outlen)  {
			int posState = outCount & posMask;
			// Every index in this method is a fixed offset of one probability group inside
			// lzmaProbs. Literals start at 0x736, and each literal context takes 0x300 slots.
			if(decodeBit(0 + (state << 4) + posState) == 0) {
				int offset = 0x736 + 0x300 * (((outCount & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
				if(state < 4)
					state = 0;
				else if(state < 10)
					state -= 3;
				else
					state -= 6;
				if(matchFlag != 0) {
					// After a match, the next literal is decoded against the byte at distance
					// rep0, until the first bit that differs.
					prevByte = decodeMatchedLiteral(offset, lzmaOutput[outCount - rep0]) & 0xff;
					matchFlag = 0;
				} else {
					prevByte = decodeBitTreeValue(offset) & 0xff;
				}
				lzmaOutput[outCount++] = (byte)prevByte;
			} else {
				matchFlag = 1;
				int length;
				if(decodeBit(192 + state) == 1) {
					if(decodeBit(204 + state) == 0) {
						if(decodeBit(240 + (state << 4) + posState) == 0) {
							state = state >= 7 ? 11 : 9;
							prevByte = lzmaOutput[outCount - rep0] & 0xff;
							lzmaOutput[outCount++] = (byte)prevByte;
							continue;
						}
					} else {
						int distance;
						if(decodeBit(216 + state) == 0) {
							distance = rep1;
						} else {
							if(decodeBit(228 + state) == 0) {
								distance = rep2;
							} else {
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					length = decodeLength(1332, posState);
					state = state >= 7 ? 11 : 8;
				} else {
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state >= 7 ? 10 : 7;
					length = decodeLength(818, posState);
					int slot;
					// A slot below 4 is the distance itself. Otherwise slot 6 gives bits = 2 and
					// base = 8, so the distance is 8..11 before the increment below.
					if((slot = decodeBits(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
						int bits = (slot >> 1) - 1;
						int base = (2 | slot & 1) << bits;
						if(slot < 14) {
							rep0 = base + decodeBitsReversed(688 + base - slot - 1, bits);
						} else {
							rep0 = base + (decodeDirect(bits - 4) << 4) + decodeBitsReversed(802, 4);
						}
					} else {
						rep0 = slot;
					}
					// rep0 holds distance + 1, so the copy reads lzmaOutput[outCount - rep0]
					// directly.
					rep0++;
				}
				// Matches are at least 2 bytes long, so with decodeLength's 0..271 the total
				// length is 2..273. The copy still stops at outlen.
				length += 2;
				do {
					prevByte = lzmaOutput[outCount - rep0] & 0xff;
					lzmaOutput[outCount++] = (byte)prevByte;
				} while(--length > 0 && outCount < outlen);
			}
		}
	}

	/**
	 * Packed layout is a 13-byte header followed by the compressed stream. Header bytes 0-4 are
	 * read as properties and bytes 5-8 as the little-endian output size, so only the low 32 bits
	 * of the size are used.
	 */
	public static final void decompressLzma(byte[] data) throws Exception {
		byte[] header = new byte[13];
		byte[] body = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, body, 0, body.length);
		int[] props = new int[5];
		for (int i = 0; i < 5; i++) {
			props[i] = header[i] & 0xff;
		}
		int outSize = 0;
		for (int i = 0; i < 4; i++) {
			outSize += (header[i + 5] & 0xff) << (i << 3);
		}
		// first header byte packs pb, lp and lc as (pb * 5 + lp) * 9 + lc
		int rest = props[0];
		int pb = 0;
		while (rest >= 45) {
			pb++;
			rest -= 45;
		}
		int lp = 0;
		while (rest >= 9) {
			lp++;
			rest -= 9;
		}
		int lc = rest;
		// Shift binds looser than addition, so this is 768 << (lc + lp). For lc 3 and lp 0 that
		// gives 1846 + 6144 = 7990 probabilities.
		int numProbs = 1846 + (768 << lc + lp);
		lzmaOutput = new byte[outSize];
		lzmaProbs = new short[numProbs];
		decodeLzma(numProbs * 2, lc, lp, pb, body, outSize);
		// The probability table and input are released right away so that only the output stays
		// allocated.
		lzmaProbs = null;
		rangeBuffer = null;
		System.gc();
	}

	/**
	 * The resource starts with a 4-byte big-endian length, followed by that many packed bytes. Any
	 * failure, including a missing resource, yields null.
	 */
	public static final InputStream openResource(String name) {
		try {
			// The name is resolved through the String class, so it has to be an absolute path
			// starting with "/".
			DataInputStream dataInputStream = new DataInputStream(name.getClass().getResourceAsStream(name));
			byte[] packedData = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(packedData);
			dataInputStream.close();
			decompressLzma(packedData);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(lzmaOutput);
			// The stream now holds the only reference to the buffer, so the static field can be
			// dropped.
			lzmaOutput = null;
			return inputStream;
		} catch (Exception exception) {
			return null;
		}
	}

	private void drawMainMenu() {
		updateKeys();
		setClipRect(0, 0, 240, 320);
		if (backgroundImage == null) {
			loadImageSet(0, true);
		}

		backgroundSprite.drawFrame(graphics, 0, 120, 127, 0, 0, 0);
		advanceSequence();
		if (debugEnabled) {
			font.palette = 0;
			font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
		}

		// debug level picker
		if (debugEnabled) {
			graphics.setColor(0xffffff);
			graphics.drawString(new StringBuffer().append("level :").append(stage).toString(), 0, 10, 0);
			if (isPressed(1)) {
				stage++;
			}

			if (stage > 10) {
				stage = 0;
			}

			if (isPressed(2048)) {
				// Without a save the warp starts from a new game's buffer, as a new game does.
				if (readShort(saveData, 16) == 0) {
					int warp = stage;
					startNewGame();
					stage = warp;
				}
				backgroundImage = null;
				firstRun = true;
				setScreen(9);
			}
		}

		font.palette = 0;
		drawSingleAction(actionMenu, 120, 255);
		font.palette = 0;

		if (menuDialogOpen) {
			drawPopupBox();
		} else {
			moveSelection(actionTable[actionMenu].length, true);
		}

		processKeys(actionMenu);
	}

	private static String actionName(int menu, int item) {

		return getLabel(0, actionTable[menu][item]);
	}

	private static void drawActionMenu(int menu, int x, int top) {
		if (menu == 1) {
			// Rows are 35 pixels apart; this is the cursor offset for the highlighted row.
			actionCursorOffset = 35 * actionIndex - 26;
			for (int i = 0; i < 6; i++) {
				sprites[33].drawFrame(graphics, 66 >> (0), 58 + 2, 38 + i * 35, 0, 0, 0);
			}

		}
		if (selectRequested) {
			// 56 + 8 >> 4 is 64 >> 4 = 4, so the selection animation cycles through frames 0-3.
			// Reaching frame 3 confirms the choice.
			int frame = animFrame % (56 + 8 >> 4);
			sprites[33].drawAnimFrame(graphics, 14, frame, 60, 64 + actionCursorOffset, 0, 0, 0);
			if (frame == 3) {
				selectRequested = false;
				selectPending = true;
				softkeyAnimIdle = true;
			} else {
				softkeyAnimIdle = false;
			}
		}

		// Row counts only the items that are drawn, so skipped entries leave no gap in the list.
		int row = 0;
		for (int item = 0; item < actionTable[menu].length; item++) {
			// In menus 0 and 2, entries with codes 4 and 5 are not listed.
			if ((menu == 0 || menu == 2) && (actionTable[menu][item] == 4 || actionTable[menu][item] == 5)) {
				continue;
			}
			int itemX = x;
			String label = actionName(menu, item);
			if ((menu == 0 || menu == 2) && actionTable[menu][item] == 4) {
				font.palette = actionIndex == item ? 4 : 2;
			} else if ((menu == 0 || menu == 2) && actionTable[menu][item] == 5) {
				font.palette = actionIndex == item ? 4 : 2;
			} else if (menu == 1) {
				font.palette = actionIndex == item ? 2 : 5;
			} else {
				font.palette = actionIndex == item ? 4 : 5;
			}
			if (actionTable[menu][item] == 6) {
				font.drawString(graphics, new StringBuffer().append(label).append(": ").append(soundEnabled ? getLabel(0, 23) : getLabel(0, 24)).toString(), itemX, 35 * row + top, 3);
			} else {
				font.drawString(graphics, label, itemX, 35 * row + top, 3);
			}
			row++;
		}

		blinkTick++;
		drawSoftKeyLabels(menu == 1 ? getLabel(0, 18) : "", getLabel(0, 21));
	}

	private static void drawSingleAction(int menu, int x, int y) {
		setColor(0);
		// Clears the strip from y 300, 20 pixels high, under the single-action label.
		fillRect(0, 402 - 102, 240, 58 - 38);
		sprites[33].drawFrame(graphics, 66, 60, 240, 0, 0, 0);
		if (selectRequested) {
			int frame = animFrame % 4;
			sprites[33].drawAnimFrame(graphics, 14, frame, 60, 240, 0, 0, 0);
			if (frame == 3) {
				selectRequested = false;
				selectPending = true;
				softkeyAnimIdle = true;
			} else {
				softkeyAnimIdle = false;
			}
		}

		String label = actionName(menu, actionIndex);
		if (actionTable[menu][actionIndex] == 6) {
			label = new StringBuffer().append(label).append(": ").append(soundEnabled ? getLabel(0, 23) : getLabel(0, 24)).toString();
		}

		if (actionTable[menu][actionIndex] == 5 || actionTable[menu][actionIndex] == 4) {
			font.palette = 2;
		} else {
			font.palette = 0;
		}

		font.drawString(graphics, label, x, y, 3);
		font.setText(label);

		// blinkCounter is capped at 1. An arrow therefore shows frame 1 only while its key is
		// held, and frame 0 otherwise. The arrows sit at x 58 and 188.
		sprites[33].drawAnimFrame(graphics, (39 >>> 1) - 3, blinkCounter % (isPressed(4112) ? 2 : 1), 224 - 166, 242, 0, 0, 0);
		sprites[33].drawAnimFrame(graphics, 12, blinkCounter % (isPressed(8256) ? 2 : 1), 203 - 15, 242, 0, 0, 0);
		blinkCounter++;
		if (blinkCounter > 1) {
			blinkCounter = 1;
		}
		blinkTick++;
		drawingSingleAction = true;
		drawSoftKeyLabels(menu == 1 ? getLabel(0, 18) : "", getLabel(0, 21));
		drawingSingleAction = false;
	}

	private static void moveSelection(int count, boolean horizontal) {
		// Stops a modulo by zero on an empty menu.
		if (count <= 0) {
			return;
		}
		if (isPressed(horizontal ? 4112 : 16388)) {
			playTrack(-1);

			// Adding count - 1 and taking the modulo steps back one with wrap-around and no
			// negative index. With 5 items, index 0 becomes 4.
			actionIndex += count - 1;
			actionIndex %= count;
			if (actionMenu == 0 || actionMenu == 2) {
				if (horizontal) {
					blinkTick = 0;
				}
				if (actionTable[actionMenu][actionIndex] == 5) {
					// Landing on code 5 steps back once more, so entries 4 and 5 are passed over
					// together.
					actionIndex += count - 2;
					actionIndex %= count;
					return;
				}
			}
		} else if (isPressed(horizontal ? 8256 : 33024)) {
			if (horizontal) {
				blinkTick = 0;
			}
			playTrack(-1);

			actionIndex++;
			actionIndex %= count;
			if (actionMenu == 0 || actionMenu == 2) {
				if (actionTable[actionMenu][actionIndex] == 4) {
					// Landing on code 4 jumps two ahead, which past its neighbour 5 as well.
					actionIndex += 2;
					actionIndex %= count;
				}
			}
		}
	}

	/**
	 * Layout: one signed count byte, so at most 127 scripts. Each script has a 2-byte LE id, a
	 * track-count byte and two unused bytes. Each track has a type byte, an unused byte, and a
	 * 2-byte id or kind for types 2 and 3. Then come a 2-byte frame count and the frames. Each
	 * frame holds a 2-byte key frame, an op count and the ops.
	 */
	public static final void loadScripts(byte[] data) {
		int pos = 0;
		pos++;
		short scriptCount = (short) data[pos - 1];
		scriptTracks = new byte[scriptCount][][];
		scriptIds = new short[scriptCount];
		trackPositions = new int[scriptCount][];
		for (int script = 0; script < scriptCount; script++) {
			scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			pos++;
			byte trackCount = data[pos - 1];
			pos += 2;
			scriptTracks[script] = new byte[trackCount][];
			trackPositions[script] = new int[trackCount];

			for (int track = 0; track < trackCount; track++) {
				int start = pos;
				byte type = data[pos++];
				pos++;
				switch (type) {
				case 2: {
					pos += 2;
				}
				break;

				case 3: {
					pos += 2;
				}
				break;
				}

				short frameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				int framesStart = pos;
				for (int frame = 0; frame < frameCount; frame++) {
					pos += 2;
					byte opCount = data[pos];
					pos++;
					for (int op = 0; op < opCount; op++) {
						byte code;
						// BEGIN OPS
						if ((code = data[pos++]) >= 100) {
							pos += opcodeLength(code);
						} else {
							switch (code) {
							case 21:
							case 31:
							case 41:
							case 11:
							case 12: {
								pos += 2;
								pos += 2;
								break;
							}

							case 22:
							case 42:
							case 32: {
								pos++;
								break;
							}

							case 23:
							case 24:
							case 43:
							case 44: {
								pos += 4;
								break;
							}

							case 34:
							case 35:
							case 36:
								// 34, 35 and 36 carry an actor id plus one to three 2-byte
								// arguments: 4, 6 or 8 bytes.
								pos += 2 + (((((code - 34) % 3) + 1) << 1));
								break;

							case 37:
							case 38:
							case 39:
								// 37, 38 and 39 carry one to three 2-byte arguments: 2, 4 or 6
								// bytes. These sizes must match what updateScript consumes.
								pos += (((((code - 34) % 3) + 1) << 1));
								break;
							}
						}
					}
				}

				int length = pos - start;
				scriptTracks[script][track] = new byte[length + 2];
				// Offset of the first frame inside the copied track, measured from the type byte.
				trackPositions[script][track] = framesStart - start;
				System.arraycopy(data, start, scriptTracks[script][track], 0, length);
				// the initial frame offset is kept in the two trailing bytes
				scriptTracks[script][track][length] = (byte) (trackPositions[script][track] & 0xff);
				scriptTracks[script][track][length + 1] = (byte) (((trackPositions[script][track] >> 8) & 0xff));
			}
		}

		scriptFrames = new short[scriptCount];
		resetScripts();
	}

	/**
	 * Marks every script idle (-1) and rewinds each track's read position from its trailing bytes.
	 */
	public static final void resetScripts() {
		scriptsHeld = false;
		for (int i = 0; i < scriptFrames.length; i++) {
			// Frame states: negative means not running (-1 idle, -2 stopped); 0 and up is the
			// current frame.
			scriptFrames[i] = - 1;
		}

		for (int i = 0; i < scriptIds.length; i++) {
			byte[][] tracks = scriptTracks[i];
			for (int j = 0; j < tracks.length; j++) {
				byte[] track = tracks[j];
				trackPositions[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
			}
		}
	}

	public static final void clearScripts() {
		scriptTracks = null;
		scriptIds = null;
		scriptFrames = null;
		trackPositions = null;
	}

	public static final void playScript(int slot) {
		autoSave = false;
		scriptPlaying = true;
		// Restarts the frame counter but leaves the track read positions where they are.
		scriptFrames[slot] = 0;
		letterboxTarget = 35;
		clearKeyState();
		Actor.scriptTimer = 0;
		Actor.freeze(boss);
	}

	public static final void resetScriptFrame(int slot) {
		scriptFrames[slot] = 0;
	}

	public static final void haltScript(int slot) {
		scriptFrames[slot] = - 2;
		byte[][] tracks = scriptTracks[slot];
		for (int j = 0; j < tracks.length; j++) {
			byte[] track = tracks[j];
			trackPositions[slot][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
		}

	}

	public static final void restartScript(int slot) {
		scriptFrames[slot] = (0);
		byte[][] tracks = scriptTracks[slot];
		for (int j = 0; j < tracks.length; j++) {
			byte[] track = tracks[j];
			trackPositions[slot][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
		}

	}

	public static final void endScript(int slot) {
		autoSave = true;
		scriptPlaying = false;
		// -2 keeps updateScript from running this script again until something sets its frame back
		// to 0.
		scriptFrames[slot] = ((short) -2);
		if (currentScreen != 15) {
			letterboxTarget = 0;
		}

		if (!isLoopingScript(slot)) {
			cameraScriptState = 1;
		}

		if (stage != 9 && stage != 4 && stage != 1) {
			cameraMode = 0x1;
		}

		skipAllowed = true;
		bossIntroActive = false;
		bossIntroPhase = ((byte) -1);
		clearCinematicActors();
		if (effectType != 17 && effectType != 18) {
			resetState();
		}

		Actor.unfreeze(boss);
	}

	public static final int findScript(int id) {
		for (int j = 0; j < scriptIds.length; j++) {
			if (scriptIds[j] == id) {
				return j;
			}
		}

		return - 1;
	}

	/**
	 * Looping scripts are skipped here; updateLoopingScripts drives them with their own mode.
	 */
	public static final void updateScripts() {
		if (isPressed(0x20000) && skipAllowed) {
			skipRequested = true;
			scriptsHeld = false;
			clearKeyState();
		}
		// While scriptsHeld is set (transition 5 or the piece screen just closed), non-looping scripts wait.
		if (scriptsHeld) {
			return;
		}
		for (int i = 0; i < scriptIds.length; i++) {
			boolean looping = false;

			for (int j = 0; j < loopScriptCount; j++) {
				if (i == loopScriptSlots[j]) {
					looping = true;
					break;
				}
			}

			if (looping) {
				continue;
			}
			updateScript(i, looping, 1);
		}

	}

	/**
	 * The quick-time prompt closes on the first key press, or after 60 slow-motion ticks; the
	 * caller then checks whether the key pressed was the one asked for.
	 */
	static final boolean isPromptOver() {
		return anyKeyPressed() || Actor.slowMotionTick >= 60;
	}

	public static final void updateLoopingScripts() {
		for (int i = 0; i < loopScriptCount; i++) {
			updateScript(loopScriptSlots[i], true, loopScriptModes[i]);
		}

	}

	public static final boolean isLoopingScript(int slot) {
		boolean looping = false;

		for (int j = 0; j < loopScriptCount; j++) {
			if (slot == loopScriptSlots[j]) {
				looping = true;
				break;
			}
		}

		return looping;
	}

	public static final boolean isScriptRunning() {
		if (scriptFrames == null) {
			return false;
		}
		for (int i = 0; i < scriptFrames.length; i++) {
			if (scriptFrames[i] < 0) {
				continue;
			}
			boolean looping = false;

			for (int j = 0; j < loopScriptCount; j++) {
				if (i == loopScriptSlots[j]) {
					looping = true;
					break;
				}
			}

			if (!looping) {
				return true;
			}
		}

		return false;
	}

	public static final void updateScript(int slot, boolean looping, int mode) {

		Actor target = null;
		// The bound works out to -((3 << 0) >> 3) = 0, so any negative frame (idle or stopped) is
		// skipped.
		if (scriptFrames[slot] < - (((8 + - 5) << 0) >> 3)) {
			return;
		}
		if (Actor.slowMotion) {
			Actor.slowMotionTick++;
			if (promptActive && isPromptOver()) {
				if (!promptAnswered && player.attached != null) {
					if (isPressed(promptKeyMasks[promptKeyIndex])) {
						promptAnswered = true;
					}
					removeActor(player.attached);
					player.attached = null;
				}
				Actor.endSlowMotion();
			}
			// in slow motion only every n-th tick advances the script
			if ((Actor.slowMotionTick + 1) % Actor.slowMotionRate != 1) {
				return;
			}
		}
		int finished = 1;
		byte[][] tracks = scriptTracks[slot];
		// Post-increment: this tick runs with the frame value from before the step.
		short frame = scriptFrames[slot]++;

		for (int t = 0; t < tracks.length; t++) {
			Actor actor = null;
			byte[] track = tracks[t];
			if (trackPositions[slot][t] < track.length - 2) {
				byte type = track[0];
				switch (type) {
				case 2: {
					actor = findActorById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
				}
				break;

				case 3: {
					short kind = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8));
					// Key is unique per kind, slot and track, provided slot and track stay below
					// 256.
					int key = (kind << 16) + (slot << 8) + t;
					actor = findCinematicActor(key);
					if (actor == null) {
						// The cinematic actor is spawned hidden and disabled; later flag ops
						// reveal it.
						player.spawn(Actor.CINEMATIC, kind, 0, 0, 0, 1 * 80 * 2 + 1 * 40, false);
						actor = Actor.lastSpawned;
						if (kind == 0x1f) {
							actor.flags |= 0x1000;
						}
						actor.id = key;
						actor.enabled = false;
						actor.flags &= ~1;
						addCinematicActor(actor);
					}
				}
				break;
				}

				int pos = trackPositions[slot][t];
				int xMovement = 0;
				int yMovement = 0;
				short endFrame = -1;
				short keyFrame = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
				pos += 2;
				byte opCount = track[pos++];
				for (int op = 0; op < opCount; op++) {
					byte code;
					if ((code = track[pos++]) >= 100) {
						pos += executeOpcode(code, track, pos, frame, keyFrame, actor);
					} else {
						switch (code) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							short targetX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
							pos += 2;
							short targetY = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
							pos += 2;
							if (frame <= keyFrame) {
								xMovement = targetX;
								yMovement = targetY;
								if (code == 12) {
									xMovement -= 120;
									yMovement -= 160;
								}
								// Camera targets are clamped so that a 240x320 view stays inside
								// the map. Code 12 first shifts the target by half a view to
								// centre it.
								if (code == 11 || code == 12) {
									if (xMovement < 0) {
										xMovement = 0;
									} else if (xMovement > mapPixelWidth - 240) {
										xMovement = mapPixelWidth - 240;
									}
									if (yMovement < 0) {
										yMovement = 0;
									} else if (yMovement > mapPixelHeight - 320) {
										yMovement = mapPixelHeight - 320;
									}
								}
								endFrame = keyFrame;
							}
							// A move keyed to frame 0 places a new cinematic actor at once, so it
							// does not glide in from its spawn point.
							if (type == 3 && frame == 0 && keyFrame == 0) {
								actor.posX = targetX;
								actor.posY = targetY;
							}
							continue;
						}

						case 22:
						case 32:
						case 42:
							if (keyFrame <= frame) {
								int action;
								if ((action = track[pos]) < 0) {
									action += 0x100;
								}
								actor.setAction(action);
							}
							pos++;
							continue;

						case 23:
						case 43:
							if (keyFrame <= frame) {
								int bits = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
								// Flags travel in the high 16 bits. Bit 0 is copied to bit 16 so
								// that it reaches flag bit 0, the enabled flag, after the shift.
								if ((bits & 1) != 0) {
									bits |= 0x10000;
								}
								actor.flags |= bits >> 16;
								actor.enabled = (actor.flags & 0x1) != 0;
							}
							pos += 4;
							continue;

						case 24:
						case 44:
							if (keyFrame <= frame) {
								int bits = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8) + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
								if ((bits & 1) != 0) {
									bits |= 0x10000;
								}
								actor.flags &= ~(bits >> 16);
							}
							actor.enabled = (actor.flags & 0x1) != 0;
							pos += 4;
							continue;

						case 34:
						case 35:
						case 36: {
							int id = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
							pos += 2;
							target = findActorById(id);
							break;
						}

						case 37:
						case 38:
						case 39:
							break;

						default:
							continue;
						}

						int argCount = (code - 34) % 3 + 1;
						int arg3 = - 1;
						int arg2 = - 1;
						int command = - 1;
						if (argCount >= 1) {
							command = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
							pos += 2;
						}
						if (argCount >= 2) {
							arg2 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
							pos += 2;
						}
						if (argCount >= 3) {
							arg3 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
							pos += 2;
						}
						// Arguments that come with an actor id are consumed but not applied.
						// Arguments without one apply only on the exact key frame.
						if (target != null) {
							target = null;
						} else if (keyFrame == frame) {
							applyOpcodeArgs(command, arg2, arg3, argCount);
						}
					}
				}
				// The read position advances only once this frame block's key frame is reached.
				// Until then the same block is read again each tick, so moves keep interpolating
				// toward it.
				if (keyFrame == frame) {
					trackPositions[slot][t] = pos;
				} else {
					if (keyFrame < frame) {
						trackPositions[slot][t] = pos;
					}
				}
				// finished remains 1 only when every track has been read to its trailing bytes.
				if (trackPositions[slot][t] < track.length - 2) {
					finished = 0;
				} else if (type == 3) {

					removeActor(actor);
				}
				// move towards the target so that it is reached at endFrame
				if (endFrame >= 0) {
					if (type == 1) {
						cameraX += (xMovement - cameraX) / ((endFrame - frame) + 1);
						cameraY += (yMovement - cameraY) / ((endFrame - frame) + 1);
						updateCameraBounds();
					} else {
						actor.posX += (xMovement - actor.posX) / ((endFrame - frame) + 1);
						actor.posY += (yMovement - actor.posY) / ((endFrame - frame) + 1);

						actor.updateBounds();
						if (actor.kind == 8 && actor.attached != null) {

							actor.attached.anchorX = actor.posX + 0;
							actor.attached.anchorY = actor.posY + 0;
							actor.attached.posX = actor.posX;
							actor.attached.posY = actor.posY;
						}
					}
				}
			}
		}

		// scriptEndForced ends a script even when tracks remain.
		if (finished == 0 && scriptEndForced == false) {
			return;
		}
		scriptEndForced = false;
		// Mode 0 loops: the script rewinds to frame 0 and its first frame block.
		if (mode == 0) {
			restartScript(slot);
			return;
		}

		endScript(slot);
		if (promptActive) {
			promptActive = false;
			skipAllowed = false;
			Actor.endSlowMotion();
			removeActor(player.attached);
			player.attached = null;
			// With promptAnswered set, the opponent loses a fifth of its hit points but keeps at least
			// 1, for example 12 to 10. Otherwise barFill1 loses a third, for example 60 to 40.
			if (promptAnswered) {
				playScript(findScript(promptHitScript));
				Actor.opponent.health -= Actor.opponent.health / 5;
				if (Actor.opponent.health <= 0) {
					Actor.opponent.health = 1;
				}
			} else {
				playScript(findScript(promptMissScript));
				barFill1 -= barFill1 / 3;
			}
		}
	}

	static final void applyOpcodeArgs(int command, int arg2, int arg3, int argCount) {
		// Only two-argument ops take effect here.
		if (argCount == (2 - 1)) {
			return;
		}
		if (argCount == 2) {
			switch (command) {
			default:
			break;

			// Case 0 falls through, so it sets both letterboxHeight and letterboxTarget.
			case 0:
			letterboxHeight = 160;
			case 1:
			letterboxTarget = 35;
			break;

			case (2):
				letterboxTarget = 0;
			break;

			case (2 | 1):
			setScreen(15);
			break;
			}
			return;
		}
	}

	static final int opcodeLength(int code) {
		// Only valid for codes 100 and above; the table is indexed from 0 at code 100.
		return opcodeLengths[code - 100];
	}

    // Runs one script opcode when the step matches; always returns the opcode's length.
    static final int executeOpcode(int opcode, byte[] code, int offset, int step, int stepLimit, Actor actor)
    {
        int size = opcodeLength(opcode);
        // Every step other than stepLimit only skips the opcode, so a script can be walked while
        // exactly one step runs. The returned length must match the operand bytes each case reads.
        if(step != stepLimit) return size;
        Actor target;
        switch(opcode)
        {
        case 100: // 'd'
            // Operands start at offset and are little-endian. Two-byte values are cut to a signed
            // short, so bytes 0xFF 0xFF read as -1.
            short actorId = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            short mapX = (short)((code[++offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            short mapY = (short)((code[++offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            target = findActorById(actorId);
            target.setPosition(mapX, mapY);
            break;

        case 105: // 'i'
            int value;
            if((value = code[offset] & 0xff) == 0)
                Actor.resetActors();
            else
                Actor.setSequence(value, 0);
            break;

        case 101: // 'e'
            short shortArg = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            scriptEndForced = true;
            playScript(findScript(shortArg));
            break;

        case 102: // 'f'
            shortArg = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            byte repeat;
            // A stored repeat of 0 is passed on as -1. Other values keep their signed byte value,
            // so 0x80 and above arrive negative.
            if((repeat = code[++offset]) == 0)
                repeat = -1;
            GameCanvas.playSound(shortArg, repeat);
            break;

        case 103: // 'g'
            GameCanvas.stopSound();
            break;

        case 104: // 'h'
            GameCanvas.setShakeY(shortArg = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8)));
            break;

        case 106: // 'j'
            value = code[offset] & 0xff;
            // An inactive actor keeps the pose in pendingAction instead of switching now.
            if(actor.isActive())
                actor.setAction(value);
            else
                actor.pendingAction = value;
            break;

        case 107: // 'k'
            value = (code[offset] & 0xff) + ((code[++offset] & 0xff) << 8) + ((code[++offset] & 0xff) << 16) + ((code[++offset] & 0xff) << 24);
            actor.flags |= value;
            // Only a mask of exactly 4096 raises keepPlayerInFront; a mask holding that bit among
            // others does not.
            if(value == 4096)
                keepPlayerInFront = true;
            break;

        case 108: // 'l'
            value = (code[offset] & 0xff) + ((code[++offset] & 0xff) << 8) + ((code[++offset] & 0xff) << 16) + ((code[++offset] & 0xff) << 24);
            actor.flags &= ~value;
            break;

        case 109: // 'm'
            actor.sprite.visible = true;
            actor.sprite.animId = 136;
            break;

        case 110: // 'n'
            actor.sprite.visible = false;
            break;

        case 111: // 'o'
        case 116: // 't'
            int textGroup = code[offset] & 0xff;
            ++offset;
            int textId = code[offset] & 0xff;
            ++offset;
            int speaker = code[offset] & 0xff;
            ++offset;
            int style = code[offset] & 0xff;
            ++offset;
            int targetX;
            int targetY;
            if(opcode == 111)
            {
                targetX = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
                targetY = (short)((code[++offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            } else
            {
                // 't' anchors the message at the actor. updateBounds runs first so posX and bounds
                // are current.
                actor.updateBounds();
                targetX = actor.posX;
                targetY = actor.bounds[1];
            }
            // While a message is still set, a new one is dropped, but the opcode is still
            // consumed.
            if(message == null)
            {
                message = getLabel(textGroup, textId);
                speakerName = getLabel(0, speaker + 96);
                speechBoxStep = 0;
                speakerId = speaker;
                dialogStyle = style;
                // Speakers 0 to 2 wrap text at 175 pixels, all others at 180.
                boolean narrow = speakerId != -1 && speakerId <= 2;
                font.palette = 5;
                font.countLines('}' + message, narrow ? 175 : 180);
                messageFirstLine = 0;
                // Stored in screen coordinates: the target's world position minus the camera.
                dialogStartX = targetX - cameraX;
                dialogStartY = targetY - cameraY;
                setState(5);
            }
            break;

        case 112: // 'p'
            // 255 resets the sprite instead of playing an animation.
            if((value = code[offset] & 0xff) == 255)
            {
                actor.sprite.reset();
                break;
            }
            actor.sprite.play(value, 10);
            break;

        case 113: // 'q'
            removeActor(actor);
            break;

        // Unknown opcodes do nothing but are still skipped by their length. Where default sits
        // does not change which case runs.
        default:
            break;

        case 114: // 'r'
            promptKeyIndex = randomRange(0, 5);
            // The effect plays at the centre of the 240 by 320 screen. The operands read next are the
            // ids of the scripts played when the prompt is answered or missed.
            player.startPrompt(promptEffectIds[promptKeyIndex], cameraX + 120, cameraY + 160);
            promptHitScript = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            promptMissScript = (short)((code[++offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            promptActive = true;
            promptAnswered = false;
            break;

        case 115: // 's'
            skipAllowed = false;
            break;

        case 117: // 'u'
            bossIntroActive = true;
            bossIntroPhase = code[offset] & 0xff;
            baseX = actor.posX;
            baseY = actor.posY;
            effectStep = 0;
            beamPulseExtra = code[++offset] & 0xff;
            break;

        case 119: // 'w'
            setState(17);
            fadeFrame = 0;
            Sprite.loaded = false;
            break;

        case 120: // 'x'
            actor.gridCol = code[offset] & 0xff;
            break;

        case 121: // 'y'
            setState(18);
            fadeFrame = 0;
            break;
        }
        return size;
    }

    // Writes the save record when write is set, otherwise reads it if one exists. While a stage
    // is loaded, a write first puts the game in progress into the buffer, except on the ending
    // stage 16, which the save never names: its stage stays the one cleared before.
    public static final void syncSaveData(boolean write)
    {
        try
        {
            if(write && player != null && stage != 16)
                writeSaveState();
            // Opening with create set makes the store on first use. Record 1 is the first ID
            // addRecord hands out in a new store, and it is the only record used.
            RecordStore recordstore = RecordStore.openRecordStore("/dvseed.sav", true);
            int count = recordstore.getNumRecords();
            if(count > 0)
            {
                if(write)
                    recordstore.setRecord(1, saveData, 0, saveSize);
                else
                {
                    // saveData must hold the whole stored record, or getRecord throws and
                    // saveLoaded is not set.
                    recordstore.getRecord(1, saveData, 0);
                    saveLoaded = true;
                }
            } else
            if(write)
                recordstore.addRecord(saveData, 0, saveSize);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // Record store failures are swallowed, so a failed read leaves saveLoaded unchanged.
            exception.toString();
        }
    }

    private static void drawTitleScreen()
    {
        setClipRect(0, 0, 240, 320);
        if(backgroundImage == null) loadImageSet(0, true);
        backgroundSprite.drawFrame(graphics, 0, 120, 127, 0, 0, 0);
        font.palette = 0;
        if(animFrame % 10 > 5)
            font.drawString(graphics, getLabel(0, 106), 120, 300, 17);
        if(anyKeyPressed())
            setScreen(2);
    }

    // Maps a key code to its bit in the key state masks.
    private static int keyToMask(int key)
    {
        // Digits take bits 0 to 9 (1 << digit), '#' bit 10, '*' bit 11 and the negative codes bits
        // 12 to 18. Unknown codes give 0 and are ignored. Combined masks rely on this; for example
        // 4112 is -3 or '4'.
        switch(key)
        {
        case -7:
            return 131072;

        case -6:
            return 262144;

        case -5:
            return 65536;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 32768;

        case -1:
            return 16384;

        case 35: // '#'
            return 1024;

        case 42: // '*'
            return 2048;

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        default:
            return 0;
        }
    }

    // Follows the key sequence; returns true once it has been entered in full.
    private static boolean advanceSequence()
    {
        // Advances only on a key newly pressed this frame. Any other new press restarts at 0 and
        // does not count as the first key.
        if(isPressed(sequenceKeys[sequenceStep]))
        {
            sequenceStep++;
            if(sequenceStep == sequenceKeys.length)
            {
                sequenceStep = 0;
                playTrack(-1);
                // Clearing the keys stops the final key of the sequence from also acting as normal
                // input.
                clearKeyState();
                debugEnabled = true;
                return true;
            }
        } else
        if(anyKeyPressed())
            sequenceStep = 0;
        return false;
    }

    // Moves the keys gathered by the key events into the per-frame state.
    public static final void updateKeys()
    {
        // Runs once per frame. framePressMask still holds the previous frame's presses here, so the
        // last press is recorded before the new presses are copied in.
        if(framePressMask != 0)
        {
            lastPressMask = framePressMask;
            framesSincePress = 0;
        }
        if(frameReleaseMask != 0)
            keyHoldFrames = -1;
        framesSincePress++;
        // A hold ends when nothing is held (heldKeyMask always equals heldKeyMirror), and its count
        // is read before the reset. A hold of at most 2 updates counts as a quick tap while the
        // player is in state 5 or 6.
        if(heldKeyMask != heldKeyMirror || heldKeyMask == 0)
        {
            if(player != null && (player.state == Actor.CROUCH || player.state == Actor.CROUCH_PLATFORM) && keyHoldFrames >= 0)
            {
                if(keyHoldFrames <= 2)
                    Actor.quickTap = true;
                else
                    Actor.quickTap = false;
            }
            keyHoldFrames = -1;
        }
        if(heldKeyMask != 0)
            keyHoldFrames++;
        heldKeyMask = heldKeyMirror;
        framePressMask = pendingPressMask;
        frameReleaseMask = pendingReleaseMask;
        pendingPressMask = 0;
        pendingReleaseMask = 0;
    }

    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        // Presses pile up until the next updateKeys, so several presses between frames arrive
        // together. heldKeyMask changes at once, so isKeyDown sees the key before then.
        pendingPressMask |= keyToMask(keyCode);
        heldKeyMask |= pendingPressMask;
        heldKeyMirror |= pendingPressMask;
    }

    protected final void keyReleased(int keyCode)
    {
        // A key pressed and released between two updates still shows in framePressMask next frame,
        // because a release never clears pendingPressMask.
        pendingReleaseMask |= keyToMask(keyCode);
        heldKeyMirror &= ~pendingReleaseMask;
        heldKeyMask &= ~pendingReleaseMask;
    }

    public static final boolean isKeyDown(int mask)
    {
        return (heldKeyMask & mask) != 0;
    }

    public static final boolean isPressed(int mask)
    {
        return (framePressMask & mask) != 0;
    }

    // True when the same keys are pressed again within five frames.
    public static final boolean isDoubleTap(int mask)
    {
        // The whole pressed set must equal the previous one. The counter reads 1 on the frame
        // after a press, so the earlier press must be at most 4 frames back.
        return (framePressMask & mask) != 0 && framePressMask == lastPressMask && framesSincePress < 5;
    }

    public static final boolean anyKeyPressed()
    {
        return framePressMask != 0;
    }

    public static final void clearKeyState()
    {
        heldKeyMirror = 0;
        heldKeyMask = 0;
        framePressMask = 0;
        frameReleaseMask = 0;
        pendingPressMask = 0;
        pendingReleaseMask = 0;
    }

    public static final void drawParticles()
    {
        // These particles serve stages 6 to 9 and drawRain serves stages 2 and 3. The shared
        // arrays and particlesReady are never used by both for the same stage value.
        if(!isParticleStage())
            return;
        if(!particlesReady)
        {
            for(int p = 0; p < 20; p++)
            {
                // Particles start 16 pixels apart, and those past x 240 wrap on their first move.
                particleX[p] = (short)(p * 16);
                particleY[p] = (short)(randomRange(0, 100) * 320 / 100);
                particleFrames[p] = (byte)randomRange(0, 5);
                unusedParticleBytes[p] = (byte)randomRange(0, 5);
                particleSpeedY[p] = (byte)(1 + randomRange(0, 4));
                particleSpeedX[p] = (byte)(0 + randomRange(0, 5));
                // Each particle has a second horizontal speed: 4 for slow ones, 0 for fast ones.
                // The rare swap below toggles between them, and only the first speed gets a random
                // sign.
                if(particleSpeedX[p] > 2)
                    particleAltSpeedX[p] = 0;
                else
                    particleAltSpeedX[p] = 4;
                if(randomRange(0, 2) == 0)
                    particleSpeedX[p] = (byte)-particleSpeedX[p];
            }
            particlesReady = true;
        }
        int variant = 0;
        if((stage == 7 || stage == 9) && bgMode == -2)
            variant = 1;
        sprites[44].palette = 0;
        for(int p = 0; p < 20; p++)
        {
            // In game modes 14 and 31 particles are drawn but frozen.
            if(currentScreen != 14 && currentScreen != 31)
            {
                particleY[p] -= particleSpeedY[p];
                particleX[p] += particleSpeedX[p];
                if(randomRange(0, 300) == 0)
                {
                    byte swap = particleSpeedX[p];
                    particleSpeedX[p] = particleAltSpeedX[p];
                    particleAltSpeedX[p] = swap;
                }
                // Positions wrap into 0..240 by 0..320, and both edges are kept.
                while(particleY[p] < 0)
                    particleY[p] += 320;
                while(particleY[p] > 320)
                    particleY[p] -= 320;
                while(particleX[p] > 240)
                    particleX[p] -= 240;
                while(particleX[p] < 0)
                    particleX[p] += 240;
            }
            // Frames start at 7, or at 12 in stages 7 and 9 when bgMode is -2.
            sprites[44].drawAnimFrame(graphics, (variant == 1 ? 12 : 7) + particleFrames[p], 0, particleX[p], particleY[p], 0, 0, 0);
        }
    }

    public static final void drawRain()
    {
        if(isRainStage() && effectType != 1)
        {
            if(!rainEnabled)
                return;
            if(!particlesReady)
            {
                // Only 30 drops are set up here, so particleCount is expected not to exceed 30.
                for(int p = 0; p < 30; p++)
                {
                    particleX[p] = (short)(p * 8);
                    particleY[p] = (short)(randomRange(0, 100) * 320 / 100);
                    particleSpeedY[p] = (byte)(10 + randomRange(0, 8));
                    particleSpeedX[p] = (byte)(7 + randomRange(0, 6));
                    dropColorIndex[p] = (byte)randomRange(0, 3);
                }
                particlesReady = true;
            }
            setColor(-1428431909);
            for(int p = 0; p < particleCount; p++)
            {
                if(currentScreen != 14 && currentScreen != 31)
                {
                    particleY[p] += particleSpeedY[p];
                    particleX[p] -= particleSpeedX[p];
                    while(particleY[p] < 0)
                        particleY[p] += 320;
                    while(particleY[p] > 320)
                        particleY[p] -= 320;
                    while(particleX[p] > 240)
                        particleX[p] -= 240;
                    while(particleX[p] < 0)
                        particleX[p] += 240;
                }
                setColor(rainColors[dropColorIndex[p]]);
                // Each drop is a line from its head 7 left and 13 down, and drops move down and to
                // the left.
                drawLine(particleX[p], particleY[p], particleX[p] - 7, particleY[p] + 13);
            }
            // A single flash fills one frame with lightningColors[0]. A double flash uses colours
            // 0 and 1 on frames 0 and 1 and ends on the third call.
            if(randomRange(0, 500) == 40 && !lightningActive)
            {
                lightningActive = true;
                lightningFrame = 0;
                singleFlash = randomRange(0, 3) == 0;
            }
            // In game mode 14 the flash stays pending until play resumes.
            if(lightningActive && currentScreen != 14)
            {
                int frame = lightningFrame++;
                if(singleFlash)
                {
                    setColor(lightningColors[0]);
                    fillRect(0, 0, 240, 320);
                    lightningActive = false;
                    return;
                }
                if(frame <= 1)
                {
                    setColor(lightningColors[frame]);
                    fillRect(0, 0, 240, 320);
                    return;
                }
                lightningActive = false;
            }
        }
    }

    // Draws the spinning rings above the player; mode 888 is a debug arc that prints its values.
    public static final void drawChargeRings(boolean reversed, int mode)
    {
        setColor(872414976);
        if(mode == 0)
        {
            for(int ring = 0; ring < 3; ring++)
            {
                // Rings trail each other by 15 phase units. Phase runs 0 to 179, and the width
                // rises to 70 and falls back; phases 45 and 135 both give 35. Crossing 90 flips
                // the drawn half, and reversed swaps the halves.
                int phase = (chargePhaseX + ring * 15) % 180;
                int startAngle;
                if(reversed)
                {
                    if(phase < 90)
                    {
                        chargeRingWidth = phase * 70 / 90;
                        startAngle = 270;
                    } else
                    {
                        chargeRingWidth = (180 - phase) * 70 / 90;
                        startAngle = 90;
                    }
                } else
                if(phase < 90)
                {
                    chargeRingWidth = phase * 70 / 90;
                    startAngle = 90;
                } else
                {
                    chargeRingWidth = (180 - phase) * 70 / 90;
                    startAngle = 270;
                }
                setColor(chargeRingColors[ring]);
                // Drawn twice one pixel apart for a two-pixel line. The 70-high box is centred 30
                // above the player.
                drawArc(player.posX - chargeRingWidth / 2 - cameraX, player.posY - 30 - 35 - cameraY, chargeRingWidth, 70, startAngle, 180);
                drawArc(player.posX - chargeRingWidth / 2 + 1 - cameraX, player.posY - 30 - 35 - cameraY, chargeRingWidth, 70, startAngle, 180);
            }
            // At 3 per frame a full turn takes 60 frames. Mode 1 steps by 4, so it takes 45.
            chargePhaseX = (chargePhaseX + 3) % 180;
            return;
        }
        if(mode == 1)
        {
            for(int ring = 0; ring < 3; ring++)
            {
                int phase = (chargePhaseY + ring * 15) % 180;
                int startAngle;
                if(reversed)
                {
                    if(phase < 90)
                    {
                        chargeRingHeight = phase * 70 / 90;
                        startAngle = 180;
                    } else
                    {
                        chargeRingHeight = (180 - phase) * 70 / 90;
                        startAngle = 0;
                    }
                } else
                if(phase < 90)
                {
                    chargeRingHeight = phase * 70 / 90;
                    startAngle = 0;
                } else
                {
                    chargeRingHeight = (180 - phase) * 70 / 90;
                    startAngle = 180;
                }
                setColor(chargeRingColors[ring]);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - chargeRingHeight / 2 - cameraY, 70, chargeRingHeight, startAngle, 180);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - chargeRingHeight / 2 + 1 - cameraY, 70, chargeRingHeight, startAngle, 180);
            }
            chargePhaseY = (chargePhaseY + 4) % 180;
            return;
        }
        if(mode == 888)
        {
            // Mode 888 shares chargePhaseY with mode 1 but wraps it at 45. Phases where sin is 0 are
            // skipped so the division below never divides by zero.
            if(chargePhaseY == 0 || chargePhaseY == 180 || sinDeg(chargePhaseY) == 0)
            {
                chargePhaseY = (chargePhaseY + 1) % 45;
                return;
            }
            int radius = 8960 / sinDeg(chargePhaseY);
            int shift = 35 * cosDeg(chargePhaseY) * sinDeg(45) / sinDeg(chargePhaseY) >> 8;
            System.out.println("r2  " + radius);
            System.out.println("r3  " + shift);
            if(reversed)
                drawArc(player.posX + shift - radius - cameraX, player.posY - 30 + shift - radius - cameraY, radius * 2, radius * 2, 135 - chargePhaseY, chargePhaseY * 2);
            else
                drawArc(player.posX - shift - radius - cameraX, player.posY - 30 - shift - radius - cameraY, radius * 2, radius * 2, 315 - chargePhaseY, chargePhaseY * 2);
            chargePhaseY = (chargePhaseY + 1) % 45;
        }
    }

    public static final boolean isParticleStage()
    {
        return stage == 6 || stage == 9 || stage == 8 || stage == 7;
    }

    public static final boolean isCloudStage()
    {
        return stage == 0 || stage == 1;
    }

    public static final boolean isRainStage()
    {
        return stage == 2 || stage == 3;
    }

    private static void tryLoadResource(int index, int kind)
    {
        try
        {
            // loadResource gets the two arguments in swapped order.
            loadResource(kind, index);
        }
        catch(Exception exception)
        {
            // failures are ignored
        }
    }

    // Draws horizontal lines growing alternately from the left and right edges.
    private static void drawWipeLines(int lineCount, int width, int top)
    {
        // Capping the width at 10 keeps a line at most 240 pixels, the full width; width 5 draws
        // 120.
        if(width > 10)
            width = 10;
        for(int line = 0; line < lineCount; line++)
        {
            if(line % 2 == 0)
                drawLine(0, line + top, width * 24, line + top);
            else
                drawLine(240 - width * 24, line + top, 240, line + top);
        }
    }

    private static void drawBox(int x, int y, int width, int height, boolean filled, int borderColor, int fillColor)
    {
        // The border overdraws the fill's top row, sits just outside the other three sides and
        // leaves the corner pixels open.
        if(filled)
        {
            setColor(fillColor);
            fillRect(x, y, width + 1, height + 2);
        }
        setColor(borderColor);
        drawLine(x, y, x + width, y);
        drawLine(x - 1, y + 1, x - 1, y + 1 + height);
        drawLine(x, y + height + 2, x + width, y + height + 2);
        drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
    }

    private static void drawStageMap(boolean worldMap)
    {
        // Transition states: 1 wipes in, 2 holds the screen covered, 3 wipes out, 0 is idle.
        // Layers and the debug toggle are skipped while covered.
        if(pageWipeState != 2)
        {
            // Stages 7 to 9 move every layer at stageMapFrame. Other stages move the back layer at 1/8
            // and the middle layer at 1/4, and stage 10 draws only layer 1.
            if(cursorIndex >= 7 && cursorIndex <= 9)
            {
                if(midLayerTiles != null)
                {
                    updateViewport(stageMapFrame, 0, true);
                    drawMap(stageMapFrame, 0, 2);
                }
                drawMap(stageMapFrame, 0, 1);
            } else
            {
                if(cursorIndex != 10 && midLayerTiles != null)
                    updateViewport(stageMapFrame >> 3, 0, true);
                if(cursorIndex != 10 && midLayerTiles != null)
                    drawMap(stageMapFrame >> 2, 0, 2);
                drawMap(stageMapFrame, 0, 1);
            }
            // With debug on, '*' on the world map toggles debugUnlockAll, which sets unlockedStages
            // to 11 (every stage open) and keeps the real value in unlockBeforeDebug.
            if(isPressed(2048) && worldMap && debugEnabled)
            {
                debugUnlockAll = !debugUnlockAll;
                if(debugUnlockAll)
                {
                    unlockBeforeDebug = unlockedStages;
                    unlockedStages = 11;
                } else
                    unlockedStages = unlockBeforeDebug;
            }
        }
        if(!worldMap && pageWipeState < 2)
        {
            setColor(1426063360);
            fillRect(0, 0, 240, 320);
        }
        setColor(0);
        fillRect(0, 0, 240, 72);
        if(!worldMap)
            fillRect(0, 226, 240, 107);
        else
            fillRect(0, 193, 240, 140);
        if(backImage == null)
            loadImageSet(0, false);
        drawImage(backImage, 115, 10, 17);
        sprites[33].drawFrame(graphics, !worldMap ? 38 : 37, 120, 160, 0, 0, 0);
        if(worldMap)
        {
            if(unlockedStages != 0)
            {
                // Arrow frames alternate only while a matching key is newly pressed: 4112 is -3 or
                // '4', and 8256 is -4 or '6'. Any value % 1 is 0.
                sprites[33].drawAnimFrame(graphics, 16, blinkCounter % (isPressed(4112) ? 2 : 1), 65, 238, 0, 0, 0);
                sprites[33].drawAnimFrame(graphics, 12, blinkCounter % (isPressed(8256) ? 2 : 1), 173, 238, 0, 0, 0);
            }
            sprites[33].drawFrame(graphics, 69, 70, 235, 0, 0, 0);
            if(selectRequested)
            {
                sprites[33].drawAnimFrame(graphics, 9, animFrame % 4, 70, 235, 0, 0, 0);
                // The select animation ends on its frame 3, which raises selectPending.
                if(animFrame % 4 == 3)
                {
                    selectRequested = false;
                    selectPending = true;
                    softkeyAnimIdle = true;
                    animFrame = 0;
                } else
                    softkeyAnimIdle = false;
            }
            font.palette = 5;
            font.drawString(graphics, getLabel(0, 43) + " " + (cursorIndex + 1), 120, 250, 3);
        }
        font.drawString(graphics, getLabel(0, !worldMap ? 41 : 44 + cursorIndex), 120, !worldMap ? 260 : 283, 3);
        if(pageWipeState == 1)
        {
            drawWipeLines(worldMap ? 123 : 162, circleRadius, 71);
            circleRadius++;
            // Reaching 11 jumps to 12. drawWipeLines caps at 10, so the first two wipe-out frames
            // still draw full lines.
            if(circleRadius >= 11)
            {
                circleRadius = 12;
                pageWipeState = 2;
                pageLoadStep = 0;
            }
        } else
        if(pageWipeState == 3)
        {
            circleRadius--;
            drawWipeLines(worldMap ? 123 : 162, circleRadius, 71);
            if(circleRadius <= 0)
                pageWipeState = 0;
        } else
        if(pageWipeState == 2 || pageWipeState == 1 && circleRadius >= 9)
        {
            // Fills between the black bands: y 71 to 194 on the world map, 71 to 227 otherwise.
            fillRect(0, 71, 240, 123 + (worldMap ? 0 : 33));
            Actor.drawSpinner(120, worldMap ? 120 : 145, 120, worldMap ? 120 : 145, 40, 35, 3 * animFrame, true);
            font.palette = 5;
            font.drawString(graphics, getLabel(0, 26), 120, 180 + (worldMap ? 0 : 25), 17);
        }
        if(worldMap)
        {
            byte pathLength = -1;
            // Worlds are numbered from 11 here. pageStarts needs an entry for world + 1 to
            // mark the end of this world's levels.
            int world = pageIndex - 11;
            byte[] path = stageWaypoints[world];
            byte[] points = waypointOffsets[world];
            // Inside this world, the path entry at unlockedStages limits the points drawn. Outside
            // it pathLength stays -1, which draws all points, as 0 does.
            if(pageStarts[world + 1] - 1 >= unlockedStages)
                pathLength = path[unlockedStages - pageStarts[world]];
            int point = 0;
            // In world 0 the first 4 points are hidden unless all 11 stages are unlocked.
            if(unlockedStages != 11 && world == 0)
                point = 4;
            for(; point < points.length >> 1 && (pathLength <= 0 || point < pathLength); point++)
            {
                int x = 120 + points[point << 1];
                int y = 235 + points[(point << 1) + 1];
                if(pathPhase != 2 && currentPathIndex == point)
                    drawBox(x - 2, y - 2, 4, 4, true, 15395562, 15480832);
                else
                    drawBox(x - 1, y - 1, 2, 2, true, 13079364, 4196354);
            }
            // Path entries are used as point indices, and the last entry is left out.
            for(int step = 0; step < path.length - 1; step++)
                sprites[33].drawFrame(graphics, 40, 120 + points[path[step] << 1], 235 + points[(path[step] << 1) + 1], 0, 0, 0);
            if(pathPhase == 2)
                sprites[33].drawAnimFrame(graphics, 2, stageMapFrame % 8, 120 + stageMarkerOffsets[cursorIndex << 1], 239 + stageMarkerOffsets[(cursorIndex << 1) + 1] - 4, 0, 0, 0);
        }
        // On the world map the frame counter stops during a transition.
        if(pageWipeState == 0 || !worldMap)
            stageMapFrame++;
    }

    private static void updateStageSelect() {
        int waypointCount;
        drawStageMap(true);
        if (pageWipeState != 2) {
            drawSoftKeyLabels(getLabel(0, 18), getLabel(0, 17));
        }
        // pathPhase 0 walks toward the next stage, and 1 carries the walk onto a new page. The
        // index moves by one per frame until it equals pathTarget.
        if (pathPhase != 2) {
            if (pathReverse) {
                currentPathIndex--;
            } else {
                currentPathIndex++;
            }
            if (currentPathIndex == pathTarget) {
                pathPhase++;
                if (pathPhase == 1) {
                    if (pathReverse) {
                        moveCursor(true);
                    } else {
                        moveCursor(false);
                    }
                    if (pageWipeState == 1) {
                        if (pathReverse) {
                            // Walking back onto a page starts at its last path entry and heads to
                            // the one before it. Walking forward starts at 0 and heads to its
                            // first entry.
                            waypointCount = stageWaypoints[pageIndex - 11].length;
                            pathTarget = stageWaypoints[pageIndex - 11][waypointCount - 2];
                            currentPathIndex = stageWaypoints[pageIndex - 11][waypointCount - 1];
                        } else {
                            currentPathIndex = 0;
                            pathTarget = stageWaypoints[pageIndex - 11][0];
                        }
                    } else {
                        pathPhase = 2;
                    }
                }
            }
        }
        // Stage input is ignored while pathPhase is 0, so a started walk is never interrupted.
        if (pathPhase != 0) {
            if (pageWipeState == 0) {
                if (isPressed(8256)) {
                    // Stepping past the last unlocked stage is refused, and the return also skips
                    // updateTransition for this frame.
                    if (unlockedStages <= cursorIndex) {
                        return;
                    }
                    pathPhase = 0;
                    pathReverse = false;
                    updatePathTarget();
                } else if (isPressed(4112)) {
                    // Stepping back from stage 0 is allowed only when all 11 stages are unlocked;
                    // it then wraps to stage 10.
                    if (cursorIndex == 0 && unlockedStages != 11) {
                        return;
                    }
                    pathReverse = true;
                    pathPhase = 0;
                    updatePathTarget();
                }
                if (isPressed(327712)) {
                    playTrack(-1);
                    if (softkeyAnimIdle) {
                        selectRequested = true;
                        animFrame = -1;
                    }
                } else if (selectPending) {
                    selectPending = false;
                    stage = cursorIndex;
                    firstRun = true;
                    setScreen(9);
                    Actor.levelInProgress = false;
                    // levelInProgress was cleared just above, so this always stores 0.
                    writeByte(saveData, 772, (byte) (Actor.levelInProgress ? 1 : 0));
                } else if (isPressed(0x00020000)) {
                    if (softkeyAnimIdle) {
                        rightSoftAnimating = true;
                        animFrame = -1;
                    }
                } else if (rightSoftFired) {
                    rightSoftFired = false;
                    backgroundImage = null;
                    backgroundSprite = null;
                    setScreen(2);
                }
            }
            updateTransition();
        }
    }

    /**
     * Stages 0 to 10 are spread over pages 11 to 15. pageStarts holds each page's first stage plus
     * an end entry, which is read at pageIndex - 11 + 1. Past either end the cursor wraps only
     * when all 11 stages are unlocked; otherwise it stays on the first or last stage with
     * pageWipeState 0.
     */
    private static void moveCursor(boolean reverse) {
        if (reverse) {
            cursorIndex--;
            if (cursorIndex < pageStarts[pageIndex - 11]) {
                pageIndex--;
                if (pageIndex < 11) {
                    pageIndex = 15;
                }
                pageWipeState = 1;
                if (cursorIndex < 0) {
                    if (unlockedStages == 11) {
                        cursorIndex = 10;
                    } else {
                        pageIndex = 11;
                        cursorIndex = 0;
                        pageWipeState = 0;
                    }
                }
            }
        } else {
            cursorIndex++;
            if (cursorIndex >= pageStarts[pageIndex - 11 + 1]) {
                pageIndex++;
                if (pageIndex > 15) {
                    pageIndex = 11;
                }
                pageWipeState = 1;
                if (cursorIndex >= 11) {
                    if (unlockedStages == 11) {
                        cursorIndex = 0;
                    } else {
                        pageIndex = 15;
                        cursorIndex = 10;
                        pageWipeState = 0;
                    }
                }
            }
        }
    }

    private static void updatePathTarget() {
        int stagesBefore = 0;
        int page = pageIndex - 11;
        int position;
        // pages 0 and 2 hold two stages, the others three
        for (position = 0; position < page; position++) {
            if ((position == 0) || (position == 2)) {
                stagesBefore += 2;
            } else {
                stagesBefore += 3;
            }
        }
        // stagesBefore is the count of stages on earlier pages. For page 3 it is 2 + 3 + 2 = 7, so stage 8
        // is position 1 there.
        position = cursorIndex - stagesBefore;
        currentPathIndex = stageWaypoints[page][position];
        // pathTarget is the neighbouring waypoint in the walk's direction, or 0 when stepping back
        // from the page's first stage.
        if ((position == 0) && pathReverse) {
            pathTarget = 0;
        } else if (pathReverse) {
            pathTarget = stageWaypoints[page][position - 1];
        } else {
            pathTarget = stageWaypoints[page][position + 1];
        }
    }

    /**
     * pageWipeState 2 loads a page over 13 frames. Steps 0 to 2 do no work, steps 3 to 12 call
     * tryLoadResource with 0 to 9, and step 11 also calls loadLevel. A failing step is printed and the
     * count still advances, so loading never stalls.
     */
    private static void updateTransition() {
        if (pageWipeState == 2) {
            try {
                if (pageLoadStep >= 3) {
                    tryLoadResource(pageIndex, pageLoadStep - 3);
                }
                if (pageLoadStep == 11) {
                    loadLevel(pageIndex, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (pageLoadStep == 12) {
                stageMapFrame = 0;
                pageWipeState = 3;
                pageLoadStep = 0;
                return;
            }
            pageLoadStep++;
        }
    }

    private static void updateScrollText() {
        int lineGap;
        setClipRect(0, 0, 240, 320);
        if (currentScreen == 6) {
            drawFramedPanel(0, 0, 240, 320);
        } else {
            drawStageMap(false);
            updateTransition();
        }
        if (currentScreen == 6) {
            setClipRect(0, 10, 240, 280);
        } else {
            setClipRect(0, 80, 240, 165);
        }
        String headerText = currentScreen == 20 ? getLabel(0, 42) : getLabel(0, 28);
        lineGap = currentScreen == 6 ? 5 : 0;
        font.lineGap = lineGap;
        // The header scrolls up one pixel per frame. Once drawWrappedString returns a negative value it
        // restarts at 240 or 280, depending on the screen.
        if (pageWipeState == 0) {
            if (font.drawWrappedString(graphics, headerText, 120, headerScrollY, 17, currentScreen == 20 ? 180 : 180, 0, -1) < 0) {
                headerScrollY = currentScreen == 20 ? 240 : 280;
            } else {
                headerScrollY--;
            }
        }
        if (previousScreen == 8) {
            drawSoftKeyLabels(getLabel(0, 20), "");
        } else {
            drawSoftKeyLabels(getLabel(0, 18), currentScreen == 6 ? "" : getLabel(0, 17));
        }
        if (isPressed(0x00040000) && softkeyAnimIdle) {
            leftSoftAnimating = true;
            animFrame = -1;
        }
        if (leftSoftFired && currentScreen == 20) {
            leftSoftFired = false;
            setScreen(19);
            pageIndex = 11;
        }
        if (isKeyDown(0x00010020) || isKeyDown(0x8100)) {
            headerScrollY -= 4;
        }
        if (isPressed(0x00020000)) {
            if (softkeyAnimIdle) {
                rightSoftAnimating = true;
                animFrame = -1;
                return;
            }
        } else if (rightSoftFired) {
            rightSoftFired = false;
            backgroundImage = null;
            backgroundSprite = null;
            setScreen(2);
            pageIndex = 11;
        }
    }

    private static void loadSounds() {
        try {
            openArchive("/24");
            for (int i = 0; i < 18; i++) {
                byte[] soundBytes;
                // Entries that read as null stay null, and playSound returns early for them.
                if ((soundBytes = readEntry(i)) != null) {
                    // entries from midiCount on are ADPCM and are decoded to WAV
                    if (i >= midiCount) {
                        soundBytes = convertAdpcmToWav(soundBytes);
                    }
                    soundData[i] = soundBytes;
                }
            }
            closeArchive();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void playSound(int soundIndex, int loop) {
        if (soundIndex != -1 && soundEnabled) {
            if (soundData[soundIndex] == null) {
                return;
            }
            // A sound that is already playing under the same index is not restarted.
            if ((soundIndex != currentSound) || (currentPlayer == null) || (currentPlayer.getState() != Player.STARTED)) {
                switch (soundIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                        // Other indices leave currentSound unchanged, so they are recreated on
                        // every call.
                        currentSound = soundIndex;
                        break;
                }
                // Only one Player exists at a time, because the previous one is closed before the
                // next is made.
                stopSound();
                try {
                    InputStream byteStream;
                    (byteStream = new ByteArrayInputStream(soundData[soundIndex])).reset();
                    // Indices below midiCount hold MIDI; the rest hold WAV decoded in loadSounds.
                    if (soundIndex < midiCount) {
                        currentPlayer = Manager.createPlayer(byteStream, "audio/midi");
                    } else {
                        currentPlayer = Manager.createPlayer(byteStream, "audio/x-wav");
                    }
                    currentPlayer.realize();
                    byteStream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // stopSound cleared currentPlayer, so it is still null if creation failed, and
                // nothing is started.
                if (currentPlayer == null) {
                    return;
                }
                try {
                    currentPlayer.setLoopCount(loop);
                    currentPlayer.start();
                    resumeSound = -1;
                } catch (Exception exception) {
                    ErrorReporter.report(exception, "play");
                    exception.printStackTrace();
                }
            }
        }
    }

    public static final void playTrack(int index) {
        // Track 0 loops until stopped and any other index plays once. An index of -1 plays
        // nothing.
        playSound(index, index == 0 ? -1 : 1);
    }

    public static final void stopSound() {
        try {
            if (currentPlayer == null) {
                return;
            }
            if (currentPlayer.getState() == Player.STARTED) {
                currentPlayer.stop();
            }
            if (currentPlayer.getState() == Player.PREFETCHED) {
                currentPlayer.deallocate();
            }
            currentPlayer.close();
            currentPlayer = null;
        } catch (Exception exception) {
        }
    }

    static final void copyBytes(byte[] source, int length, byte[] destination, int offset) {
        for (int i = 0; i < length; i++) {
            destination[offset++] = source[i];
        }
    }

    static final byte[] buildWavHeader(int pcmBytes) {
        // A fixed 44-byte header precedes the samples. The tables copied below must describe the
        // 16-bit samples that decodeAdpcmBlock writes.
        byte[] wav = new byte[44 + pcmBytes];
        copyBytes(riffHeader, 4, wav, 0);
        // The RIFF size counts everything after its own first 8 bytes, so it is 44 - 8 = 36 plus
        // the PCM. For 1010 PCM bytes it is 1046.
        int chunkSize = 36 + pcmBytes;
        wav[4] = (byte) chunkSize;
        wav[5] = (byte) (chunkSize >> 8);
        wav[6] = (byte) (chunkSize >> 16);
        wav[7] = (byte) (chunkSize >> 24);
        copyBytes(waveTag, 4, wav, 8);
        copyBytes(fmtTag, 4, wav, 12);
        copyBytes(fmtChunkSize, 4, wav, 16);
        copyBytes(audioFormat, 2, wav, 20);
        copyBytes(channels, 2, wav, 22);
        copyBytes(sampleRate, 4, wav, 24);
        copyBytes(byteRate, 4, wav, 28);
        copyBytes(blockAlign, 2, wav, 32);
        copyBytes(bitsPerSample, 2, wav, 34);
        copyBytes(dataTag, 4, wav, 36);
        wav[40] = (byte) pcmBytes;
        wav[41] = (byte) (pcmBytes >> 8);
        wav[42] = (byte) (pcmBytes >> 16);
        wav[43] = (byte) (pcmBytes >> 24);
        return wav;
    }

    // Decodes one 256-byte IMA ADPCM block into 505 16-bit little-endian samples.
    static final void decodeAdpcmBlock(byte source[], byte output[], int offset, int outOffset) {
        int predictor, stepIndex, nibble, nextHalf, remaining;
        predictor = ((source[offset + 0] & 0xFF) | (source[offset + 1] << 8));
        stepIndex = source[offset + 2];
        // The header sample is itself the first output sample. With the 504 decoded nibbles this
        // gives 505 samples, or 1010 bytes.
        output[outOffset++] = (byte) (predictor & 0xFF);
        output[outOffset++] = (byte) (predictor >> 8);
        // Byte 3 of the block header is skipped, and the data nibbles start at byte 4.
        offset += 4;
        int half = 0;
        int dataByte = 0;
        int currentStep = adpcmStepTable[stepIndex];
        // 504 nibbles fill the remaining 252 bytes, so a block is exactly 4 + 252 = 256 bytes.
        remaining = 504;
        while (remaining > 0) {
            // Each data byte yields its high nibble first and its low nibble on the next pass.
            // dataByte keeps the byte between the two passes.
            if (half != 0) {
                nibble = dataByte & 0x0F;
            } else {
                dataByte = source[offset++];
                nibble = (dataByte >> 4) & 0x0F;
            }
            nextHalf = half != 0 ? 0 : 1;
            // The index moves on before the delta is built, but the delta still uses currentStep,
            // which is the step of the previous index.
            stepIndex = stepIndex + adpcmIndexTable[nibble];
            if (stepIndex < 0) {
                stepIndex = 0;
            }
            // adpcmStepTable is read with this index, so it needs at least 89 entries.
            if (stepIndex > 88) {
                stepIndex = 88;
            }
            int step = currentStep;
            int sign = (nibble & 0x0008);
            int magnitude = (nibble & 0x0007);
            // The delta is built from shifts as step/8 plus step, step/2 and step/4 for each
            // magnitude bit that is set. For step 16 and magnitude 5 it is 2 + 16 + 4 = 22.
            int delta = step >> 3;
            if ((magnitude & 0x0004) != 0) {
                delta += step;
            }
            if ((magnitude & 0x0002) != 0) {
                delta += step >> 1;
            }
            if ((magnitude & 0x0001) != 0) {
                delta += step >> 2;
            }
            if (sign != 0) {
                predictor -= delta;
            } else {
                predictor += delta;
            }
            // Clamped to the signed 16-bit range that the two output bytes can hold.
            if (predictor > 32767) {
                predictor = 32767;
            } else if (predictor < -32768) {
                predictor = -32768;
            }
            currentStep = adpcmStepTable[stepIndex];
            output[outOffset++] = (byte) (predictor & 0xFF);
            output[outOffset++] = (byte) (predictor >> 8);
            half = nextHalf;
            remaining--;
        }
    }

    static final byte[] convertAdpcmToWav(byte[] fileBytes) {
        byte[] wav;
        // skip the RIFF header, the fmt chunk and the chunk after it
        int offset = 16 + (readLittleEndianInt(fileBytes, 16) + 4);
        offset += 4;
        offset += (4 + readLittleEndianInt(fileBytes, offset));
        // The payload starts after the chunk's 4-byte id and 4-byte size.
        int dataOffset = offset + 8;
        final int dataSize = readLittleEndianInt(fileBytes, offset + 4);

        // Only whole 256-byte blocks are decoded, and a trailing partial block is dropped. A
        // 1000-byte chunk gives 3 blocks and 3030 PCM bytes.
        int blockCount = dataSize >> 8;
        int wavPos;
        wav = buildWavHeader(1010 * blockCount);
        wavPos = 44;
        for (int i = 0; i < blockCount; i++) {
            decodeAdpcmBlock(fileBytes, wav, dataOffset, wavPos);
            dataOffset += 256;
            wavPos += 1010;
        }
        return wav;
    }

    static final int readLittleEndianInt(byte[] bytes, int offset) {
        // Masking each byte stops Java's signed bytes from sign-extending into the higher bytes.
        final int byte0 = (bytes[offset]) & 0xFF;
        final int byte1 = ((bytes[offset + 1]) & 0xFF) << 8;
        final int byte2 = ((bytes[offset + 2]) & 0xFF) << 16;
        final int byte3 = ((bytes[offset + 3]) & 0xFF) << 24;
        return byte0 | byte1 | byte2 | byte3;
    }

    public static final int mapSoundIndex(int code) {
        // A non-null Actor.boss forces index 7. Codes not listed give -1, which playSound treats
        // as no sound.
        if (Actor.boss != null) {
            return 7;
        }
        int index = -1;
        switch (code) {
            case -1:
                index = 0;
                break;
            case 0:
            case 1:
            case 5:
            case 6:
                index = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 16:
                index = 2;
                break;
            case 7:
            case 8:
            case 9:
                index = 3;
                break;
            case 10:
                index = 7;
                break;
        }
        return index;
    }

    public static final void playCurrentSound() {
        if (currentSound == 7) {
            playSound(7, -1);
            return;
        }
        playSound(mapSoundIndex(stage), -1);
    }

    static final void buildGradientImages() {
        gradientImages = new Image[11];
        // Stages 0, 1, 5 and 6 get the first four images, and stages 2, 3 and 5 to 8 get the other
        // seven. Slots that are not built stay null.
        if ((stage <= 1) || ((stage <= 6) && (stage >= 5))) {
            // Each buffer holds width × height pixels for the image built from it: 34 × 121 = 4114
            // and 21 × 73 = 1533.
            int[] pixels = new int[4114];
            fillGradient(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 40959);
            gradientImages[0] = Image.createRGBImage(pixels, 34, 121, true);
            fillGradient(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 3325687);
            gradientImages[2] = Image.createRGBImage(pixels, 34, 121, true);
            int[] smallPixels = new int[1533];
            fillGradient(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 40959);
            gradientImages[1] = Image.createRGBImage(smallPixels, 21, 73, true);
            fillGradient(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 3325687);
            gradientImages[3] = Image.createRGBImage(smallPixels, 21, 73, true);
        }
        if ((stage > 1 && stage < 4) || (stage >= 5 && stage < 9)) {
            int[] pixels = new int[2040];
            fillGradient(0, 0, 0, 101, 0, 250, 20, 0, pixels, 20, 127993);
            gradientImages[4] = Image.createRGBImage(pixels, 20, 102, true);
            int[] smallPixels = new int[1632];
            fillGradient(0, 0, 0, 101, 0, 250, 16, 0, smallPixels, 16, 127993);
            gradientImages[5] = Image.createRGBImage(smallPixels, 16, 102, true);
            int[] gradient1 = new int[1224];
            fillGradient(0, 0, 0, 101, 0, 250, 12, 0, gradient1, 12, 127993);
            gradientImages[6] = Image.createRGBImage(gradient1, 12, 102, true);
            int[] gradient2 = new int[918];
            fillGradient(0, 0, 0, 101, 0, 250, 9, 0, gradient2, 9, 127993);
            gradientImages[7] = Image.createRGBImage(gradient2, 9, 102, true);
            int[] gradient3 = new int[612];
            fillGradient(0, 0, 0, 101, 0, 250, 6, 0, gradient3, 6, 127993);
            gradientImages[8] = Image.createRGBImage(gradient3, 6, 102, true);
            int[] gradient4 = new int[408];
            fillGradient(0, 0, 0, 101, 0, 250, 4, 0, gradient4, 4, 127993);
            gradientImages[9] = Image.createRGBImage(gradient4, 4, 102, true);
            int[] gradient5 = new int[204];
            fillGradient(0, 0, 0, 101, 0, 250, 2, 0, gradient5, 2, 127993);
            gradientImages[10] = Image.createRGBImage(gradient5, 2, 102, true);
        }
    }

    // Fills a band with the given colour and an alpha that fades from start to end value.
    static final void fillGradient(int x1, int y1, int x2, int y2, int startBandSize, int endBandSize, int startSlope, int endSlope, int[] colors, int width, int rgb) {
        // rgb must have a zero top byte, because the alpha is ORed into bits 24 to 31. The band
        // sizes are alpha values in 8.8 fixed point, and their integer part becomes the alpha.
        int alpha, index, pixel, band1, i;
        int band2;
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        int deltaSlope = endSlope - startSlope;
        int alphaStep;
        // When x2 equals x1 the band is drawn row by row. Each row is startSlope pixels wide, with
        // a 4-pixel soft edge on each side at 1/5 to 4/5 of the row's alpha.
        if (deltaX == 0) {
            index = y1 * width + x1;
            int rowCount = deltaY;
            alpha = startBandSize << 8;
            int endAlpha;
            endAlpha = endBandSize << 8;
            alphaStep = (endAlpha - alpha) / rowCount;
            for (int j = 0; j < rowCount; ++j) {
                pixel = index;
                band1 = 4;
                band2 = 0;
                while (band2 < band1) {
                    colors[pixel] = rgb | (((alpha / 5) * (band2 + 1) & 0xFF00) << 16);
                    ++pixel;
                    ++band2;
                }
                band1 = rgb | ((alpha & 0xFF00) << 16);
                while (band2 < (startSlope - 4)) {
                    colors[pixel] = band1;
                    ++pixel;
                    ++band2;
                }
                while (band2 < startSlope) {
                    colors[pixel] = rgb | (((alpha / 5) * (startSlope - band2) & 0xFF00) << 16);
                    ++pixel;
                    ++band2;
                }
                // Alpha rises over the first two thirds of the rows and then falls at twice that
                // rate. For 101 rows from 0 toward 250 the step is 633, the alpha peaks at 168 on
                // row 68, and it is 9 by row 100.
                if (j > ((rowCount * 2) / 3)) {
                    alpha -= alphaStep;
                    alpha -= alphaStep;
                } else {
                    alpha += alphaStep;
                }
                index += width;
            }
        } else {
            // Otherwise the band is drawn column by column. xSplit is rows per column and incSplit
            // is the change in column length, both in 8.8. The first call in buildGradientImages has 74
            // rows over 34 columns, giving xSplit 557 (about 2.18) and incSplit 112.
            int xSplit = (deltaY << 8) / deltaX;
            int incSplit = (deltaSlope << 8) / deltaX;
            int srcIndex = y1 * width + x1;
            index = 0;
            alpha = startBandSize << 8;
            int endAlpha;
            endAlpha = endBandSize << 8;
            // Alpha moves linearly across the columns. Going from 128 to 6 over 34 columns gives a
            // step of -918.
            alphaStep = (endAlpha - alpha) / deltaX;
            while (index < deltaX) {
                int columnAlpha = alpha;
                // The first column takes its alpha from endBandSize instead of startBandSize.
                if (index == 0) {
                    columnAlpha = endAlpha;
                }
                pixel = srcIndex;
                band1 = rgb | ((columnAlpha << 16) & 0xFF000000);
                band2 = ((startSlope << 8) + (incSplit * index)) >> 8;
                i = 0;
                while (i < band2) {
                    colors[pixel] = band1;
                    pixel += width;
                    ++i;
                }
                alpha += alphaStep;
                srcIndex = x1 + index + (((y1 << 8) + (xSplit * index)) >> 8) * width;
                ++index;
            }
        }
    }

    static final int mulRound(int a, int b) {
        // This is an 8.8 fixed-point product, and adding 128 (half of 256) rounds to nearest. 384
        // × 512 (1.5 × 2.0) gives 768, which is 3.0. The long keeps the intermediate product from
        // overflowing.
        return (int) ((((long) a) * ((long) b) + 128L) >> 8);
    }

    public static final String replaceAll(final String str, final String pattern, final String replace) {
        final StringBuffer buffer = new StringBuffer(str);
        final int patternLength = pattern.length();
        final int[] positions = new int[str.length() / patternLength + 1];
        int i = 0;
        // Every match is deleted first, and each position is recorded in the already shortened
        // text. The -1 after the last match ends both loops.
        while ((positions[i] = buffer.toString().indexOf(pattern)) != -1) {
            for (int j = 0; j < patternLength; j++) {
                buffer.deleteCharAt(positions[i]);
            }
            i++;
        }
        i = 0;
        // Each earlier insertion pushes later positions right by replace.length(). For "a-b-c"
        // with "-" replaced by "+", the text becomes "abc" with positions 1 and 2. Inserting at 1,
        // then at 2 + 1 = 3, gives "a+b+c".
        while (positions[i] != -1) {
            buffer.insert(positions[i++], replace).toString();
            if (positions[i] != -1) {
                positions[i] += (replace.length() * i);
            }
        }
        if (positions[0] != -1) {
            return buffer.toString();
        }
        // With no match the original string is returned unchanged.
        return str;
    }
}
