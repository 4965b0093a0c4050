import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// The game's canvas: its static state and lookup tables, the constructor, the paint loop
// that dispatches by screen, and the pointer and soft-key handling.
final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    private static Sprite loadingScreen;
    private static Sprite gameScreen;
    private static Sprite resultScreen;
    private static Sprite pauseScreen;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backImage;
    public static Random random;
    public static Graphics graphics;
    public static boolean paused;
    static int barLevel, barWidth, approxDistance;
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
    public static int decodeReverseBits = -256;
    static boolean needsRedraw = false;
    public static final int[] colorPalette = {-16711936, -16733696, -16261377, -16759862};
    public static int[] borderPoints = {
        73, 120, 120, 73,
        167, 120, 120, 167,
        73, 120, 74, 120,
        120, 74, 166, 120,
        120, 166, 74, 120,
        75, 120, 120, 75,
        165, 120, 120, 165,
        75, 120};
    public static int[] altColors = {
        64, 120, 120, 64,
        176, 120, 120, 176};
    public static boolean flagS = false;
    public static int fadeOffset = -41;
    public static int decodeBitTree;
    public static int lives = 5;
    public static int barFill1 = 60;
    public static int barMax1 = 60;
    public static int barStep1 = 0;
    public static int barFill2 = 60;
    public static int maxTime = 60;
    public static int barStep2 = 0;
    public static int coinPool = 0;
    public static long lastSaveTime = 0L;
    private static int menuFrames;
    private static int resultType;
    private static boolean flagEF;
    private static int bounceFrame = 0;
    private static int bounceState = 0;
    private static int bounceY = 5;
    /**
     * Screen selector read by paint. The constructor sets it to 0, the case that runs loadSprites.
     */
    public static int cosTable;
    public static int fadeLevel;
    public static final int[] screenSizes = {636, 420, 660, 480};
    public static int animFrame;
    public static long startTime;
    public static long frameStart;
    public static long clearScreen;
    public static int counter;
    public static boolean censored = false;
    public static boolean flagN;
    static int currentLevel = -1;
    static int baseX, baseY;
    public static int flagR = 120, isSpecialIndex = 160;
    public static int circleRadius = 0;
    static final int[] dirTableX = {16744192, 255, 65280};
    static final int[] clearStrings = {16760187, 8355839, 8388479};
    public static int cameraX = 0;
    public static int countX;
    static final int[] ringColors = {-297151236, -297479947, -582956048, -868497173, -1153907488};
    public static int cameraX2;
    public static int cameraY;
    public static int indexAb;
    public static int indexAc;
    public static int indexAd;
    public static int cursorPos;
    public static int indexAf;
    public static int indexAg;
    public static int indexAh;
    public static int indexAi;
    public static int easeSpeed;
    public static int lockMode = 0;
    public static int moveState = 0;
    public static int fadeTimer = 0;
    public static boolean isIntro;
    public static int[] cameraBounds = new int[4];
    public static boolean flagAp = false;
    public static boolean clamped;
    public static boolean clampedLeft;
    public static boolean clampedRight;
    public static boolean borderFlag;
    public static boolean clampedBottom;
    public static boolean flagAv;
    public static boolean actorsDirty;
    public static boolean flagAx;
    public static int actorState;
    public static boolean flagAz;
    public static int choiceAA = -1;
    public static int choiceAB = -1;
    public static boolean flagAC = true;
    public static int cameraCenterY;
    public static int choiceAE = -1;
    public static int choiceAF = -1;
    public static int cameraMode;
    public static final int[] easeTable = {4, 12, 12, 1, 4, 4};
    public static Actor playerActor;
    public static Actor currentScene;
    static int[] buttonOrder = new int[500];
    static int gridX = -1;
    static int gridY;
    static int gridZ;
    private static boolean flagEJ;
    private static boolean flagEK = false;
    private static Image bannerImage;
    private static Sprite currentMenu;
    public static boolean confirmLeft = false;
    public static boolean cancelPending = false;
    public static boolean exitRequested = false;
    public static boolean flagAR = false;
    public static int indexAS;
    public static int indexAT;
    public static int indexAU;
    public static int blinkTick = 0;
    public static int[] playerStats = new int[8];
    public static int indexAX;
    /**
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
    public static boolean flagAZ;
    public static final int[] colorTableBa = {
        0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939};
    public static final int[] colorTable = {
        12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
    private static boolean flagEN;
    static final int[] comboTable = {
        0, 0, 0, 0, 3, 0,
        2, 0, 0, 3, 0, 3,
        2, 2, 2, 0, 0};
    public static int stage;
    public static int indexBe = 0;
    public static boolean bonusFlag;
    public static boolean flagBg;
    public static int[] bufferBh = new int[12];
    public static int[] bufferBi = new int[12];
    static boolean flagBj = false;
    static byte buttonState;
    static boolean canTap = true;
    public static int bgMode = 0;
    public static final int[] colorTableBn2 = {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
    private static int indexEO;
    public static boolean flagBo;
    public static int animX;
    public static int animY;
    public static int phase = 2;
    public static boolean flagBs = false;
    public static boolean flagBt = false;
    public static boolean cheatEnabled = false;
    public static boolean flagBv = false;
    public static int dialogId;
    public static String message;
    public static String dialogTextBuffer;
    public static int countBz;
    public static int countBA;
    public static int countBB;
    public static int barHeight;
    public static int bonusTimer;
    public static int combo;
    public static int countBF;
    public static int actorIds;
    public static int actorOffsets;
    public static Actor pendingScreen;
    public static int[] solidFlags = new int[80];
    public static int[] slotData = new int[400];
    public static int indexBL;
    public static int[] tableBM = new int[60];
    public static int indexBN;
    public static Actor[] objects = new Actor[40];
    /**
     * Holds the same six values as colorTableBa.
     */
    public static final int[] colorTableBP = {
        0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939};
    public static final int[] colorTableBQ = {
        41472, 63488, 4783944, 6029147, 33617920, 41472};
    public static final int[] colorTableBR = {
        15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
    public static final int[] colorTableBS = {
        15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
    private static int[] stepsEP = {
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
    private static int[] colorsEQ = {
        16711680, 16777215, 11010064};
    private static Image iconEalR;
    static byte[] bytesBT = {
        1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8,
        5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10,
        11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20,
        1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9,
        10, 11, 12, -1, -1, 19, 20, 5, 6, 7, 8
    };
    /**
     * 68 entries, the same count as bytesBT.
     */
    static byte[] bytesBU = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1
    };
    private static Image imageES;
    private static Graphics graphicsET;
    private static boolean flagEU;
    private static int valueEV;
    private static int valueEW;
    private static int valueEX;
    private static int valueEY;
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
    public static int maxFxActors = 150;
    public static int maxHudActors = 200;
    public static Actor[] actors = new Actor[maxActors];
    public static int actorCount;
    public static Actor[] fxActors = new Actor[maxFxActors];
    public static int countCg;
    public static Actor[] chosenUnit = new Actor[maxHudActors];
    public static int countCi;
    /**
     * Sized to maxActors like actors, so every actor slot can be listed at once.
     */
    public static int[] freeSlots = new int[maxActors];
    public static int freeSlotCount = 0;
    public static int maxCinematicActors = 20;
    public static Actor[] cinematicActors = new Actor[maxCinematicActors];
    public static int cinematicCount;
    public static byte[] bytesCo = new byte[maxActors];
    static short[] actorData = new short[20];
    public static byte[] bytesCq;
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
    private static int[] valuesFa = new int[52];
    public static short[][] mapsCr = new short[11][30];
    public static short[] shortsCs;
    public static int countCt;
    public static short[] shortsCu = new short[11];
    private static boolean flagFb;
    public static boolean firstRun;
    private static boolean flagFc;
    public static int mapWidth;
    public static int mapHeight;
    public static int countCy;
    public static int mapHeight2;
    private static byte[] bytesFd;
    private static byte[] bytesFe;
    private static byte[] bytesFf;
    private static byte[] bytesFg;
    private static byte[] bytesFh;
    private static byte[] bytesFi;
    private static byte[] bytesFj;
    private static byte[] bytesFk;
    private static byte[] bytesFl;
    public static int countCA;
    public static int countCB;
    public static int countCC;
    public static int countCD;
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
    static int[] indexesCE;
    public static int[][] animationFrames;
    private static String[][] labels = new String[13][];
    public static final int[] colorsCG = {107, 57, 69, 109, 73, 71};
    private static String archivePath;
    private static InputStream archiveStream;
    private static int archiveOffset;
    private static short archiveHeaderSize;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] entryStarts;
    private static int currentEntry;
    private static byte[] bytesFw;
    static byte[] bytesCH;
    static int indexCI;
    static long rangeRange;
    static long rangeCode;
    static byte[] bytesCL;
    static int indexCM;
    private static short[] lzmaProbs;
    private static int indexFy = 0;
    public static int actionIndex;
    private static byte[][] actionTable = {
        {
        1, 4, 5, 6, 7, 8, 9},
        {
        12, 13, 6, 7, 0, 9},
        {
        1, 2, 3, 4, 5, 6, 7, 8, 9},};
    public static int limitCO = 110;
    public static boolean flagCP = false;
    public static boolean flagCQ = false;
    public static boolean flagCR = true;
    static int blinkCounter = 0;
    public static byte[][][] bytesCT;
    public static short[] shortsCU;
    public static short[] shortsCV;
    public static int[][] tableCW;
    public static boolean toggleCX;
    public static boolean toggleCY;
    public static boolean flagCY = true;
    public static boolean flagDa = false;
    public static int indexDb = -1;
    public static int indexDc = 0;
    public static int[] valuesDe = new int[3];
    public static byte[] bytesDf = new byte[3];
    public static boolean autoSave = true;
    static final int[] tableDh = {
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
    static int bannerIndex = 0;
    static boolean bannerVisible = false;
    static boolean bannerHidden = false;
    static int bannerX = 0;
    static int bannerY = 0;
    static final int[] tableDn = {
        327712,
        4112,
        8256,
        16388,
        33024};
    static final int[] bannerImageIds = {
        25,
        22,
        28,
        31,
        19};
    static boolean flagDp = false;
    /**
     * Computed once at class initialization from the current maxActors, giving 1127 + 550 + 64 =
     * 1741 bytes. Changing maxActors changes the size of the save buffer.
     */
    static final int saveSize = 1127 + maxActors + 64;
    static byte[] saveData = new byte[saveSize];
    public static boolean flagDs = false;
    static int indexDt;
    static int indexDu;
    static int indexDv;
    static int indexDw;
    static int flagTable;
    static int flagTable2;
    static int indexDz;
    static int indexDA;
    static int holdFrames;
    static int indexDC = 0;

    static boolean debugEnabled = false;
    static final int[] sequenceKeys = {2, 1, 1, 32};
    static short[] shortsDF = new short[30];
    static byte[] bytesDG = new byte[30];
    static byte[] bytePoolA = new byte[20];
    static byte[] bytesDI = new byte[20];
    static short[] shortPool = new short[30];
    static byte[] bytePoolB = new byte[30];
    static byte[] bytesDL = new byte[30];
    static byte[] bytesDM = new byte[30];
    static boolean dirty = false;
    static int countDO = 20;
    static boolean flagDP = false;
    static boolean flagDQ = false;
    static int indexDR;
    static boolean flagDS = false;
    static final int[] tableDT = {
        -1996488705,
        -1426063361};
    public static final int[] actorSlots = {
        -1428431909,
        -1145324613,
        2004318071};
    public static int valueDV = 70;
    public static int valueDW = 70;
    public static int valueDX = 0;
    public static int valueDY = 180;
    public static int[] valuesDZ = {
        872414976,
        1728052992,
        -1711276288};
    public static int indexEa = 0;
    public static int indexEb = 0;
    public static int indexEc = 0;
    private static int indexFA = 0;
    private static boolean flagFB = false;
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
    public static final byte[] bytesEg = {
        -67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79,
        -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13};
    /**
     * Every row rises and ends at 18.
     */
    public static final byte[][] matrixEh = {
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
    private static final byte[][] matrixFC = {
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
    private static int indexFE = 0;
    private static int indexFF = 2;
    private static boolean flagFG;
    private static int indexFH;
    private static Player currentPlayer;
    public static boolean flagEi = true;
    private static int currentSound;
    private static int currentLoop = -1;
    private static int indexFL;
    private static int indexFM = 18;
    private static byte[][] bytesFN = new byte[18][];
    /**
     * 16 entries, and the second eight repeat the first eight.
     */
    static byte[] bytesEj = {
        -1, -1, -1,
        -1, 2, 4, 6, 8, -1, -1, -1, -1, 2,
        4, 6, 8};
    /**
     * 89 ascending values ending at 32767, the largest signed 16-bit value. An index into it must
     * stay within 0..88.
     */
    static short[] shortsEk = {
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
    protected static final byte[] byteBlockC = {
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
    public static Image[] imagesEw;

    static {
        int[] unusedColors = {16724804, 3453695};
        String[] unusedLabels = {"Power", "COMBO", "CRITICAL", "MAGIC"};
        int[] tableBd = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29, 32, -1,
                -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1, -1, -1,
                -1};
        int[] unusedAlphaColors = {-1441722095, -1155390942, -869059789, -582728636};
        int[] tableDU = {16317688, 16317688, 16317504, 16294936, 16252928};
        int[] unusedOffsets = {0, 4, 8, 13};
        short[] unusedStarts = {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
        short[] unusedPoints = {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208,
                156, 48, 300, 135, 273};
        byte[] unusedSteps = {40, 4, 40, 4, 40, 4, 40, 4};
        (new String[1])[0] = "/3";
        byte[] bytesFD = {3, 5, 7, 8, 10};
        byte[][] unusedBoxes = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * Enters full-screen mode and seeds the shared Random from the clock, so runs differ. It also
     * sets cosTable to 0, so the first paints run loadSprites.
     */
    GameCanvas() {
        final int[] initialPair = {0, 1};
        this.setFullScreenMode(true);
        GameCanvas.flagN = false;
        GameCanvas.random = new Random(System.currentTimeMillis());
        GameCanvas.cosTable = 0;
        GameCanvas.fadeLevel = -1;
        GameCanvas.animFrame = 0;
    }

    /**
     * Runs one frame. It checks the gap since the last paint, derives the bar values from counter
     * and dispatches on cosTable. It then updates key state, marks the canvas paused and handles
     * input.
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
            final int min;
            // approxDistance is capped at 50. barLevel becomes 1 once it reaches 38, since (38 +
            // 12) / 50 = 1 and (37 + 12) / 50 = 0. barWidth scales 0..50 to 0..256, so 25 gives
            // 128.
            GameCanvas.approxDistance = min = Math.min(GameCanvas.counter, 50);
            GameCanvas.barLevel = (GameCanvas.approxDistance + 12) / 50;
            // Keeps barLevel at most 1.
            GameCanvas.barLevel = Math.min(GameCanvas.barLevel, 1);
            GameCanvas.barWidth = (GameCanvas.approxDistance << 8) / 50;
            // cosTable picks the screen to run. A value with no case draws nothing this frame.
            switch (GameCanvas.cosTable) {
                case 0: {
                    loadSprites();
                    break;
                }
                case 1: {
                    updateByFrame();
                    break;
                }
                case 2: {
                    drawPauseMenu();
                    break;
                }
                case 5: {
                    drawLevelSelect();
                    break;
                }
                case 6:
                case 20:
                    updateOptionsScreen();
                    // Cases 6 and 20 share the options update, and only 6 adds the curtain.
                    if (GameCanvas.cosTable == 6) {
                        drawCurtain();
                    }
                    break;
                case 8: {
                    // Actor draws through its own static Graphics, so it must receive this frame's
                    // before runFrame.
                    Actor.graphics = GameCanvas.graphics;
                    runFrame();
                    break;
                }
                case 9: {
                    runResultSequence();
                    break;
                }
                case 12: {
                    drawSummary();
                    break;
                }
                case 14: {
                    drawIntro();
                    break;
                }
                case 15: {
                    drawCurtain();
                    // The splash is drawn only once animX has reached animY.
                    if (GameCanvas.animX == GameCanvas.animY) {
                        drawSplash();
                    }
                    break;
                }
                case 18: {
                    drawTitleScreen();
                    break;
                }
                case 19: {
                    updateMenuInput();
                    break;
                }
                case 23: {
                    updatePromptA();
                    break;
                }
                case 30: {
                    saveGame();
                    break;
                }
                case 31: {
                    updateUpgradeInput();
                    break;
                }
                case 32: {
                    drawRingMenu(GameCanvas.resultType);
                    break;
                }
                default:
                    break;
            }
            // The Graphics is held only while a frame is painted. Anything that draws through
            // GameCanvas.graphics outside paint sees null.
            GameCanvas.graphics = null;
            updateKeyState();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Set after every paint, including one that threw.
        GameCanvas.paused = true;
        this.handleInput();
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
        this.keyReleased(GameCanvas.decodeReverseBits);
        GameCanvas.decodeReverseBits = -256;
    }

    // Maps touches on the bottom corners of the screen to the left (-6) and right (-7) soft keys.
    private void handleSoftKeys() {
        // On screen 8 with flagBv off, each soft key answers only to a 30 px wide corner. All
        // other cases use 65 px.
        if (GameCanvas.cosTable == 8 && !GameCanvas.flagBv) {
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
}
