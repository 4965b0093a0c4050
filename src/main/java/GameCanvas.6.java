import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. The view is 240x320, and the map layers use 20-pixel tiles.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static Sprite loadingScreen;
    private static Sprite gameScreen;
    private static Sprite resultScreen;
    private static Sprite pauseScreen;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    public static Graphics graphics;
    public static boolean paused;
    static int barLevel;
    static int approxDistance;
    public static int[] pixelBuffer;
    public static Image backBuffer;
    public static int pointerX = 0;
    public static int pointerY = 0;
    static boolean needsRedraw = false;
    public static int[] diamondPoints = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
            120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    public static int[] outerDiamondPoints = {64, 120, 120, 64, 176, 120, 120, 176};
    public static boolean stateFlag = false;
    public static int fadeOffset = -41;
    public static int timerValue;
    public static int barStep1 = 0;
    public static int barFill2 = 60;
    public static int maxTime = 60;
    public static int barStep2 = 0;
    private static int menuFrames;
    private static int resultType;
    private static boolean resultShown;
    public static int gameState;
    public static int frameCount;
    public static int animFrame;
    public static boolean menuLocked = false;
    static int currentLevel = -1;
    public static int stageIndex;
    public static int levelTimer;
    public static int energy;
    public static boolean inputLocked;
    public static boolean showHud;
    public static boolean showMap;
    public static boolean showHelp;
    public static int cameraX;
    public static int cameraY;
    public static int scrollSpeed;
    private static boolean waitingForRelease;
    private static Sprite currentMenu;
    public static boolean confirmLeft;
    public static boolean cancelPending;
    public static boolean exitRequested;
    public static boolean backRequested;
    public static int subMenu;
    public static int stage;
    public static int checkpoint;
    public static boolean bonusFlag;
    public static int animX;
    public static int animY;
    public static int phase;
    public static boolean cheatEnabled;
    public static boolean transitionActive;
    public static String message;
    public static int actorOffsets;
    public static Actor pendingScreen;
    public static int[] slotData;
    public static int objectCount;
    public static Actor[] objects;
    public static final int[] barFrameColors;
    public static final int[] barHighColors;
    public static final int[] barMidColors;
    public static final int[] barLowColors;
    private static int[] stepFactors;
    private static int[] sketchColors;
    private static Image tileImage;
    static byte[] tileSetIds;
    static byte[] tileFrameIds;
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    private static boolean tilesDirty;
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;
    public static Actor player;
    public static Actor goalActor;
    private static boolean stageReset;
    public static boolean firstRun;
    private static boolean itemsReset;
    public static int mapWidth;
    private static byte[] midTiles;
    private static byte[] midFlips;
    private static byte[] baseTiles;
    private static byte[] baseFlips;
    private static byte[] frontTiles;
    private static byte[] frontFlips;
    private static byte[] topTiles;
    private static byte[] topFlips;
    public static int mapColumns;
    public static int midColumns;
    public static int mapRows;
    public static int actionIndex;
    private static byte[][] actionTable;
    public static boolean confirmRequested;
    public static boolean confirmPending;
    public static boolean keysEnabled;
    public static boolean clearMessage;
    public static boolean holdPulse;
    public static boolean autoSave;
    static byte[] saveData;
    private static boolean lastStageReached;
    public static int pageIndex;
    public static boolean soundEnabled;

    private static void processKeys(int menu) {
        // While waitingForRelease is set, confirmLeft closes the sub-menu and cancelPending runs
        // the stored action. Otherwise confirmPending runs the menu switch below.
        if (waitingForRelease) {
            if (isHeld(131072)) {
                // While a key is held and keysEnabled is set, this only raises a request flag and
                // resets animFrame to -1. The action runs on a later call, once the key is no
                // longer held and the matching pending flag is set.
                if (keysEnabled) {
                    exitRequested = true;
                    animFrame = -1;
                    return;
                }
            } else {
                if (confirmLeft) {
                    confirmLeft = false;
                    waitingForRelease = false;
                    subMenu = 0;
                    clearKeyState();
                    return;
                }
                if (isHeld(262144)) {
                    if (keysEnabled) {
                        backRequested = true;
                        animFrame = -1;
                        return;
                    }
                } else if (cancelPending) {
                    cancelPending = false;
                    // Music stops for every stored action except 13.
                    if (actionTable[menu][actionIndex] != 13) {
                        playTrack(-1);
                    }
                    waitingForRelease = false;
                    if (actionTable[menu][actionIndex] == 9) {
                        gameState = 11;
                    } else if (actionTable[menu][actionIndex] == 13) {
                        cameraCenterY();
                    } else if (actionTable[menu][actionIndex] == 0) {
                        freeAllResources();
                        backgroundImage = null;
                        currentMenu = null;
                        setScreen(2);
                    } else if (actionTable[menu][actionIndex] == 1) {
                        saveGame();
                    }
                    clearKeyState();
                    return;
                }
            }
        } else if (isHeld(131072)) {
            if (keysEnabled) {
                exitRequested = true;
                animFrame = -1;
                return;
            }
        } else {
            if (confirmLeft) {
                confirmLeft = false;
                if (menu == 1) {
                    setScreen(8);
                }
                clearKeyState();
                return;
            }
            if (isHeld(327712)) {
                if (keysEnabled) {
                    confirmRequested = true;
                    animFrame = -1;
                    return;
                }
            } else if (confirmPending) {
                confirmPending = false;
                switch (actionTable[menu][actionIndex]) {
                    case 0:
                        waitingForRelease = true;
                        break;
                    case 1:
                        // Asks for confirmation in sub-menu 7 when save flag 16 is set. Otherwise
                        // it goes straight to screen 20.
                        if (readStageFlag(saveData, 16) > 0) {
                            waitingForRelease = true;
                            subMenu = 7;
                        } else {
                            setScreen(20);
                        }
                        break;
                    case 2:
                        backgroundImage = null;
                        stage = readStageByte(saveData, 14);
                        checkpoint = readStageByte(saveData, 15);
                        bonusFlag = readStageFlag(saveData, 24) == 1;
                        stageReset = true;
                        itemsReset = true;
                        // bonusFlag moves on to the next stage, but never past stage 10, and then
                        // keeps stage and item state instead of resetting them.
                        if (bonusFlag && stage < 10) {
                            stage++;
                            stageReset = false;
                            itemsReset = false;
                        }
                        if (readStageFlag(saveData, 16) > 0) {
                            readSaveState();
                        } else {
                            resetCamera2();
                        }
                        setScreen(9);
                        break;
                    case 3:
                        stage = readStageByte(saveData, 14);
                        for (int i = 0; i < 3; i++) Actor.stageCounters[i] = 0;
                        if (readStageFlag(saveData, 16) > 0) {
                            readSaveState();
                            firstRun = true;
                        } else {
                            resetCamera2();
                            firstRun = true;
                        }
                        pageIndex = 11;
                        updateLevelTier(bonusFlag);
                        if (lastStageReached) {
                            checkpoint = 11;
                        } else {
                            checkpoint = readStageByte(saveData, 15);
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
                        waitingForRelease = true;
                        subMenu = 6;
                        break;
                    case 12:
                        setScreen(8);
                        break;
                    case 13:
                        waitingForRelease = true;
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

    private static void loadSprites() throws Exception {
        // Room for 52 sprites.
        sprites = new Sprite[52];
        setScreen(1);
    }

    private static void drawCurtain() {
        // animY moves toward animX by at most 20 per frame and snaps once it is within 20, so
        // going from 0 to 100 takes five frames. It moves only while phase is negative or a
        // transition is running.
        if ((phase < 0 || transitionActive) && animX != animY) {
            int delta;
            if ((delta = animX - animY) > -20 && delta < 20) {
                animY = animX;
            } else {
                animY += delta > 0 ? 20 : -20;
            }
        }

        // Two bars of height animY close in from the top and bottom of the 240x320 screen. phase
        // counts down while they are visible and is set to 2 once they are gone.
        if (animY > 0) {
            phase--;
            applyClip(0, 0, 240, 320);
            setColor(-587202560);
            fillRect(0, 0, 240, animY);
            fillRect(0, 320 - animY, 240, animY);
        } else {
            phase = 2;
        }
    }

    public static final void setState(int state) {
        // autoSave is cleared even when the call is ignored because a transition is already
        // running.
        autoSave = false;

        if (transitionActive) {
            return;
        }
        transitionActive = true;
        actorOffsets = state;

        // Restarts the drawPulse counter, unless holdPulse keeps the running one.
        if (!holdPulse) {
            currentLevel = 0;
        }
        if (pendingScreen != null) pendingScreen.flags |= 0x1000;
        if (state == 13 || state == 16) {
            // Particle i gets an angle between i*36 and i*36 + 18, so the ten values spread over
            // ten 36-wide sectors covering 0 to 360.
            for (int i = 0; i < 10; ++i) {
                Actor.particleAngles[i] = randomInRange(i * 36, i * 36 + 18);
                Actor.particleSpeeds[i] = randomInRange(5, 15);
            }
            player.flags |= 0x1000;
            goalActor.flags |= 0x1000;
            cheatEnabled = true;
        }
    }

    public static final void resetState() {
        transitionActive = false;
        // Transition 5 leaves autoSave off. Transitions 10 and 11 turn it off again below, because
        // they open the result screen (gameState 32) and count the result in barStep1 or barStep2.
        if (actorOffsets != 5) {
            autoSave = true;
        }
        if (actorOffsets == 10 || actorOffsets == 11) {
            gameState = 32;
            if (actorOffsets == 10) {
                barStep1++;
                resultType = 0;
            } else {
                barStep2++;
                resultType = 1;
            }
            menuFrames = 0;
            resultShown = false;
            autoSave = false;
        }
        actorOffsets = -1;
        if (pendingScreen != null) {
            removeActor(pendingScreen);
            pendingScreen = null;
        }
        if (actorOffsets != 5) {
            player.flags &= ~0x1000;
            cheatEnabled = false;
        }
        message = null;
        clearMessage = false;
    }

    public static final void setSlotActive(int slot, boolean active) {
        // slotData holds five ints per slot: left, top, width, height and mode. Active sets mode
        // 1, which drawSlot paints as sprites[29]. Inactive sets mode 0, which draws a filled
        // rectangle.
        GameCanvas.slotData[slot * 5 + 4] = active ? 1 : 0;
    }

    public static final void clearSlots() {
        // Assumes 80 slots, so slotData needs at least 400 entries.
        for (int i = 0; i < 80; ++i) {
            slotData[i * 5 + 4] = 0;
        }
    }

    public static final void drawSlot(int slot, int x, int y) {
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
                sprites[29].paint(graphics, 0, dx + 70, dy + 70, 0, 0, 0);
            } else {
                if (mode == 2) {
                    sprites[36].paint(graphics, 0, dx, dy, 0, 0, 0);
                } else {
                    sprites[36].paint(graphics, 0, dx + 40, dy, 1, 0, 0);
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
        currentLevel++;
        // kind 9 grows the circle and other kinds shrink it. currentLevel runs from 1 to 25: frame
        // 1 draws nothing, frames 2 to 24 draw, and frame 25 ends the transition through
        // resetState. At currentLevel 10 with kind 9, the diameter is 280 and the alpha is 88.
        int step = kind == 9 ? currentLevel : 25 - currentLevel;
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
        if (currentLevel == 1) {
            return;
        }
        if (currentLevel < 25) {
            int diameter = step * 700 / 25;
            int alpha;
            int color;
            setColor(color = (alpha = step * 221 / 25) << 24 | (tint == 1 ? 255 : 16711680));
            fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter, 0, 360);
        } else {
            resetState();
        }
    }

    public static final void drawTiledRow(int startX, int startY, int spare, int endY, int angle, int flag, int limit) {
        int dx = 6 * cosLookup(angle);
        int dy = 6 * _sin(angle);
        // Positions are 8.8 fixed point, so each step moves 6 * cosLookup(angle) / 256 pixels in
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
                    sprites[24].paint(graphics, 14, 0, px, py + 3, 0, 0, 0);
                } else {
                    sprites[24].paint(graphics, 14, frame - 9, px, py + 3, 0, 0, 0);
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
        if (animY > 0) {
            return;
        }
        // 11141120 is 170 << 16, so this scales value into 0..170 in 16.16 fixed point. Truncation
        // loses the top end: with max 60, value 30 gives 84 and value 60 gives 169, hence the
        // override below. max must not be zero.
        int level = value * (11141120 / max) >> 16;
        if (value == max) {
            level = 170;
        }
        int[] colors = barLowColors;
        // Thresholds 113 and 56 split 0..170 roughly into thirds to pick the fill colours.
        if (level >= 113) {
            colors = barHighColors;
        } else {
            if (level >= 56) {
                colors = barMidColors;
            }
        }
        drawPanelFrame(35, 255, 170, level, barFrameColors, colors);
    }

    public static final void drawSketchLines(int x, int width, int height) {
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
        // random colour and step. stepFactors entries are per-mille factors on step. The loop
        // continues while either end of the last segment is more than 5 rows short of right.
        for (int pass = 0; pass < 3; ++pass) {
            int color;
            setColor(color = sketchColors[randomInRange(0, 3)]);
            int vertical = randomInRange(0, 2);
            int step = randomInRange(5, 7);
            int gap = randomInRange(2, 4);
            int start = x;
            int from = height - randomInRange(0, 3);
            int next = 0;
            int to = x;
            if (vertical == 0) {
                while (start < right - 5 || to < right - 5) {
                    to = start + step * stepFactors[randomInRange(0, 10)] / 1000;
                    int lineX = height - gap + randomInRange(-1, 2);
                    drawLine(from, start, lineX, to);
                    int dot;
                    if ((dot = randomInRange(0, 4)) == 0) {
                        drawLine(lineX, to, lineX, to + 1);
                        to++;
                    }
                    start = to + step * stepFactors[randomInRange(0, 10)] / 1000;
                    from = height + gap + randomInRange(-1, 2);
                    drawLine(lineX, to, from, start);
                    int dot2;
                    if ((dot2 = randomInRange(0, 4)) == 0) {
                        drawLine(from, start, from, start + 1);
                        start++;
                    }
                }
            } else {
                while (start < right - 5 || to < right - 5) {
                    to = start + step * stepFactors[randomInRange(0, 10)] / 1000;
                    int lineX = height + gap + randomInRange(-1, 2);
                    drawLine(from, start, lineX, to);
                    int dot;
                    if ((dot = randomInRange(0, 4)) == 0) {
                        drawLine(lineX, to, lineX, to + 1);
                        to++;
                    }
                    start = to + step * stepFactors[randomInRange(0, 10)] / 1000;
                    from = height - gap + randomInRange(-1, 2);
                    drawLine(lineX, to, from, start);
                    int dot2;
                    if ((dot2 = randomInRange(0, 4)) == 0) {
                        drawLine(from, start, from, start + 1);
                        start++;
                    }
                }
            }
        }
    }

    /**
     * Kinds 0 to 3 load the definitions for the base, mid, front and top layers from
     * tileSetIds[index * 4 + kind]. Kinds 5 to 8 load the frame chosen from tileFrameIds for the
     * same layers. Kind 5 must follow kind 0, because it uses loadingScreen, keeps only tileImage
     * and sets loadingScreen to null.
     */
    private static void loadResource(int kind, int index) throws Exception {
        if (kind == 0) {
            setResourcePath("/21");
            // Special indices skip only the base and mid layers. Front and top are always loaded.
            if (!isSpecialIndex(index)) {
                loadingScreen = loadSprite(tileSetIds[(index * 4 + 0)]);
            }
        } else {
            if (kind == 1) {
                if (!isSpecialIndex(index)) {
                    gameScreen = loadSprite(tileSetIds[(index * 4 + 1)]);
                }
            } else {
                if (kind == 2) {
                    resultScreen = loadSprite(tileSetIds[(index * 4 + 2)]);
                } else {
                    if (kind == 3) {
                        pauseScreen = loadSprite(tileSetIds[(index * 4 + 3)]);
                    } else {
                        if (kind == 4) {
                            tilesDirty = true;
                            resetTileCache();
                        } else {
                            if (kind == 5) {
                                if (!isSpecialIndex(index)) {
                                    byte frame = tileFrameIds[(index * 4 + 0)];
                                    // On gameState 20, index 12 always uses frame 1 on every
                                    // layer.
                                    if (gameState == 20 && index == 12) {
                                        frame = 1;
                                    }
                                    loadingScreen.frame = frame;
                                    loadingScreen.setFrame(frame, 0, -1, -1);
                                    loadingScreen.load();
                                    tileImage = loadingScreen.frames[frame][0];
                                    loadingScreen = null;
                                }
                            } else {
                                if (kind == 6) {
                                    if (!isSpecialIndex(index)) {
                                        byte frame = tileFrameIds[(index * 4 + 1)];
                                        if (gameState == 20 && index == 12) {
                                            frame = 1;
                                        }
                                        gameScreen.frame = frame;
                                        gameScreen.setFrame(frame, 0, -1, -1);
                                        gameScreen.load();
                                    }
                                } else {
                                    if (kind == 7) {
                                        byte frame = tileFrameIds[(index * 4 + 2)];
                                        if (gameState == 20 && index == 12) {
                                            frame = 1;
                                        }
                                        resultScreen.frame = frame;
                                        resultScreen.setFrame(frame, 0, -1, -1);
                                        resultScreen.load();
                                    } else {
                                        if (kind == 8) {
                                            byte frame = tileFrameIds[(index * 4 + 3)];
                                            if (gameState == 20 && index == 12) {
                                                frame = 1;
                                            }
                                            pauseScreen.frame = frame;
                                            pauseScreen.setFrame(frame, 0, -1, -1);
                                            pauseScreen.load();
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
        tileImage = null;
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
            if (tileLeft > mapColumns - 1 && !wrap) {
                tileLeft = mapColumns - 1;
            }
        }
        if (tileTop < 0) {
            tileTop = 0;
        } else {
            if (tileTop > mapRows - 1) {
                tileTop = mapRows - 1;
            }
        }
        // When the new column range overlaps the cached one, only the columns that came into view
        // are drawn. left or tileRight is then narrowed to the old range, so the row pass below
        // does not draw those columns again. With no overlap the whole view is redrawn.
        if (!tilesDirty && (tileLeft != cachedLeft || tileRightEnd != cachedRight)) {
            if (tileRightEnd >= cachedLeft && tileLeft <= cachedRight) {
                if (tileLeft < cachedLeft) {
                    left = cachedLeft;
                    drawTileRegion(tileLeft, tileTop, cachedLeft - 1, tileBottom);
                } else {
                    if (tileRightEnd > cachedRight) {
                        tileRight = cachedRight;
                        drawTileRegion(cachedRight + 1, tileTop, tileRightEnd, tileBottom);
                    }
                }
            } else {
                tilesDirty = true;
            }
        }
        // Rows use the column range left..tileRight, so a diagonal scroll is split into a column
        // strip and a row strip that share no cells.
        if (!tilesDirty && (tileTop != cachedTop || tileBottom != cachedBottom)) {
            if (tileBottom >= cachedTop && tileTop <= cachedBottom) {
                if (tileTop < cachedTop) {
                    drawTileRegion(left, tileTop, tileRight, cachedTop - 1);
                } else {
                    if (tileBottom > cachedBottom) {
                        drawTileRegion(left, cachedBottom + 1, tileRight, tileBottom);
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
        cachedLeft = tileLeft;
        cachedTop = tileTop;
        cachedRight = tileRightEnd;
        cachedBottom = tileBottom;
        drawWrapped(x, y);
    }

    private static void drawTileRegion(int left, int top, int right, int bottom) {
        for (int row = top; row <= bottom; row++) {
            // The buffer is a ring of 13 x 17 cells. Map column c always lands in buffer column c
            // % 13 and row r in r % 17, so scrolling only overwrites cells that have left the
            // view. The map index wraps columns with col % mapColumns.
            int py = row % 17;
            int rowIndex = row;
            for (int col = left; col <= right; col++) {
                int px = col % 13;
                drawTile(tileBufferGraphics, px * 20, py * 20, col % mapColumns + rowIndex * mapColumns);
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
            // Mode 2 draws the mid layer, wrapping columns at midColumns. Mode 1 draws front then
            // top, wrapping at mapWidth. Mode 0 draws nothing.
            if (mode == 2 && col >= midColumns) {
                index = col % midColumns;
            } else {
                if (mode == 1 && col >= mapWidth) {
                    index = col % mapWidth;
                }
            }
            for (int row = tileTop; row <= tileBottom; row++) {
                if (mode != 0) {
                    if (mode == 1) {
                        drawLayerTile(graphics, frontTiles, frontFlips, resultScreen, offsetX, offsetY, index + row * mapWidth);
                        drawLayerTile(graphics, topTiles, topFlips, pauseScreen, offsetX, offsetY, index + row * mapWidth);
                    } else {
                        drawLayerTile(graphics, midTiles, midFlips, gameScreen, offsetX, offsetY, index + row * midColumns);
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

    private static void drawTile(Graphics graphics, int tileX, int tileY, int index) {
        // A base tile of 255 draws nothing into the cell.
        if ((baseTiles[index] & 255) != 255) {
            int flip = 0;
            int tile = baseTiles[index] & 255;
            int attr;
            int bits;
            // two flip bits per tile, four tiles packed in each byte
            if ((bits = (attr = baseFlips[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((bits & 1) != 0) {
                    flip = 2;
                }
                if ((bits & 2) != 0) {
                    flip |= 1;
                }
            }
            // The sheet is read row by row in 20-pixel cells, so its width must be a multiple of
            // 20. With a 100-pixel-wide sheet, tile 7 comes from x 40, y 20.
            int srcX = tile * 20 % tileImage.getWidth();
            int srcY = tile * 20 / tileImage.getWidth() * 20;
            // Anchor 20 is TOP | LEFT.
            graphics.drawRegion(tileImage, srcX, srcY, 20, 20, flip, tileX, tileY, 20);
        }
    }
}
