import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    public static Sprite[] sprites;
    public static Random random;
    public static Graphics graphics;
    public static boolean paused;
    static int frameTick;
    static int loadStep;
    static int loadTotal;
    public static int[] tempValues;
    public static Image backBuffer;
    public static long frameStartTime;
    public static int gameFrame = 0;
    public static int[] borderCoords = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
            120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    public static int borderOffset = -41;
    public static int borderWidth = 5;
    public static int targetFps = 60;
    public static int score = 0;
    public static int money = 0;
    public static int gameState;
    public static int previousState;
    public static final int[] screenBounds = {636, 420, 660, 480};
    public static int stateTimer;
    public static long startTime;
    public static long elapsedTime;
    public static long pauseTime;
    public static int frameDelay;
    public static boolean soundEnabled;
    static int selectedIndex = -1;
    static int menuCursor;
    static int menuScroll;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static int worldWidth;
    public static int worldHeight;
    public static boolean loaded;
    public static int[] levelData;
    public static boolean showMenu;
    public static boolean showHelp;
    public static boolean inDialog;
    public static boolean inShop;
    public static boolean inTransition;
    public static boolean roomChanged;
    public static int nextState;
    public static Actor activeRoom;
    public static Actor previousRoom;
    public static boolean cheatEnabled;
    public static final int[] menuColors;
    static final int[] levelTypes;
    public static int currentLevel;
    // four ints per cloud: x (8.8 fixed point), y, frame, speed
    public static int[] backgroundClouds;
    public static int[] foregroundClouds;
    static boolean hudButtonAnimating;
    static byte hudButtonIndex;
    static boolean hudButtonReady;
    public static int backgroundMode;
    public static final int[] progressBarBorder;
    private static int loadingTipIndex;
    public static boolean loadingDone;
    public static int transitionStep;
    public static int transitionTimer;
    public static int transitionType;
    public static boolean levelCleared;
    public static boolean playerInFront;
    public static boolean keepPlayerInFront;
    public static boolean popupActive;
    public static int popupParam;
    public static String messageText;
    public static int bonusPoints;
    public static int deathCount;
    public static int enemyKills;
    public static int popupType;
    public static int[] switchStates;
    public static int switchCount;
    public static final int[] progressBarColors;
    public static final int[] hudColors;
    public static final int[] textColors;
    public static Actor player;
    public static Actor focusActor;
    public static Actor leftGuard;
    public static Actor rightGuard;
    public static Actor companion;
    public static int paintCapacity;
    public static int updateCapacity;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] paintList;
    public static int paintCount;
    public static Actor[] updateList;
    public static int updateCount;
    public static Actor[] scriptActors;
    public static int scriptActorCount;
    public static int mapTilesWide;
    public static int mapTilesHigh;
    public static int farLayerWide;
    public static int midLayerWide;
    public static int farLayerHigh;
    public static int midLayerHigh;
    public static int pauseMenuIndex;
    public static boolean tutorialShown;
    public static boolean skipScript;
    public static boolean scriptSkippable;
    public static boolean bossIntroActive;
    public static int bossIntroPhase;
    public static int bossIntroColor;
    public static int shakeTimer;
    public static boolean showStatusPanel;
    static boolean cheatsAllowed;
    static byte[] tileData;
    static short[] tileIndices;
    static byte[] tileFlags;
    static boolean mapLoaded;
    protected static final byte[] fontWidths;
    protected static final byte[] fontOffsets;
    protected static final byte[] fontGlyphs;

    /**
     * Rebuilds the paint list every frame and paints the actors that sit behind the tiles. Actors
     * flagged 0x1000 are only collected here; paintGame paints them later, after the switches.
     * Type-41 actors are never painted in either pass; they only set switchStates, 1 while visible
     * and 0 while not.
     */
    private static void buildPaintList() {
        setClip(0, 0, 240, 320);
        paintCount = 0;
        playerInFront = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && (actors[i].flags & 0x400) == 0) {
                Actor actor;
                if ((actor = actors[i]).isVisible()) {
                    if (actor.type == 41) {
                        switchStates[actor.switchIndex] = 1;
                        if ((actor.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            companion.flags |= 0x1000;
                            playerInFront = true;
                        }
                    }
                    if (actor.type != 22 && actor.type != 49 && actor.type != 20 && (actor.flags & 0x8000) == 0 && actor.type != 40
                            && actor.type != 23 && actor.type != 59) {
                        addToPaintList(actor);
                    }
                } else if (actor.type == 41) {
                    switchStates[actor.switchIndex] = 0;
                } else if (actor.updated) {
                    actor.tick(frameTick);
                }
            }
        }
        // The player and companion keep 0x1000 only while a visible switch carrying it was found
        // this frame, or while keepPlayerInFront is set.
        if (!playerInFront && !keepPlayerInFront) {
            player.flags &= ~0x1000;
            if (companion != null) {
                companion.flags &= ~0x1000;
            }
        }
        if (isScriptRunning()) {
            for (int i = 0; i < scriptActorCount; i++) {
                Actor actor;
                if (scriptActors[i] != null && ((actor = scriptActors[i]).flags & 0x80) == 0) {
                    addToPaintList(actor);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            addToPaintList(player);
        }
        // In level type 3 the two guards are painted and updated apart from the actors array.
        if (3 == levelTypes[currentLevel]) {
            if (leftGuard != null && (leftGuard.flags & 0x80) == 0) {
                addToPaintList(leftGuard);
            }
            if (rightGuard != null && (rightGuard.flags & 0x80) == 0) {
                addToPaintList(rightGuard);
            }
        }
        // actors flagged 0x1000 are painted later, in front of the tiles
        for (int i = 0; i < paintCount; i++) {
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
        for (index = 0; index < paintCount && paintList[index].layer <= actor.layer; index++) {}
        if (paintCount >= paintCapacity) {
            for (int i = 0; i < paintCapacity; i++) {
                System.out.println(new StringBuffer().append("paint out of bound: ").append(paintList[i].type).toString());
            }
        }
        for (int k = paintCount; k > index; k--) {
            paintList[k] = paintList[k - 1];
        }
        paintList[index] = actor;
        paintCount++;
    }

    private static void addToUpdateList(Actor actor) {
        if (updateCount >= updateCapacity) {
            for (int i = 0; i < updateCapacity; i++) {
                System.out.println(new StringBuffer().append("update out of bound: ").append(updateList[i].type).toString());
            }
        }
        updateList[updateCount++] = actor;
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
        if (actor != player && actor != player.attachment) {
            if (actor == companion) {
                return true;
            }
            if (activeRoom != null && actor.bounds != null && !Actor.intersects(activeRoom.bounds, actor.bounds)) {
                if (actor.type == 2 && (actor.getAnimation() == 3 || actor.getAnimation() == 13)) {
                    return true;
                }
                if (actor.type == 39 && actor.state == 58) {
                    return true;
                }
                return false;
            }
            if (activeRoom == null && actor.type == 22) {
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
                    } else if (actor.type == 10) {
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
     * roomChanged, so the remaining ones wait for the next call.
     */
    public static final void updateZoneActors() {
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.type == 22 && activeRoom != actor) {
                actor.update();
                if (roomChanged) {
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
        if (player.mode == 0 && player.state == 12) {
            return;
        }
        if (Actor.grabbedActor != null && Actor.grabbedActor.type == 33 && player.grabbing) {
            Actor.grabbedActor.timer = 0;
        }
        // This pass runs once per room change and then clears roomChanged. Room-bound actors
        // inside the new room are unhidden by clearing 0x400. Those inside the previous room are
        // deactivated. Other actors are deactivated unless they carry a spawn id or are one of the
        // listed kept types.
        if (roomChanged) {
            for (int i = 0; i < actorCount; i++) {
                Actor actor;
                if ((actor = actors[i]) != null) {
                    if (actor.type == 74) {
                        if (actor.linkedActor == null && actor.linkedId != -1) {
                            actor.linkedActor = findActor(actor.linkedId);
                        }
                        if (actor.linkedActor != null) {
                            // A type-74 actor is enabled (0x10) only while its linked actor is the
                            // active room, and otherwise forced off (0x20). shouldUpdate checks
                            // 0x20 first.
                            if (actor.linkedActor == activeRoom) {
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
                        if (activeRoom != null && Actor.contains(actor.bounds, activeRoom.bounds)) {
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
                    } else if (focusActor == actor) {
                        actor.update();
                    } else if (actor != null && actor.spawnId == -1 && actor.type != 8 && actor.type != 84 && actor.type != 85
                            && actor.type != -103 && (actor.type != 39 || actor.state != 29)) {
                        if (actor.type == 73) {
                            resetLinkedActor(actor);
                        }
                        deactivateActor(actor);
                    }
                }
            }
            roomChanged = false;
        }
        // Clears every updated flag before this frame's updates. The child check below and the
        // off-screen tick in buildPaintList both read this flag.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Type 0 is never updated. Type 23 updates at once instead of going into updateList.
            if ((actor = actors[i]) != null && actor.type != 0 && shouldUpdate(actor)) {
                if (actor.type == 23) {
                    actor.update();
                } else {
                    addToUpdateList(actor);
                }
            }
        }
        for (int i = 0; i < updateCount; i++) {
            Actor actor;
            // The three scrollers are left out here. In level type 2 they update after the scroll
            // speed has been settled below. Type-22 actors are skipped once a room change has been
            // raised this frame.
            if ((actor = updateList[i]) != null && Actor.scrollers[0] != actor && Actor.scrollers[1] != actor
                    && Actor.scrollers[2] != actor && (!roomChanged || actor.type != 22)) {
                actor.update();
                if (actor != null && actor.child != null && !actor.child.updated) {
                    actor.child.update();
                }
            }
        }
        if (3 == levelTypes[currentLevel] && leftGuard != null && rightGuard != null) {
            leftGuard.update();
            rightGuard.update();
        } else if (2 == levelTypes[currentLevel] && !popupActive) {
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
     * painting and return before flushScreen. A pending nextState is used once and then reset to
     * -1; otherwise state 2 is flushed.
     */
    private static void updateGame() {
        // Key 2048 toggles god mode only when cheatsAllowed. Turning it on sets money to 50000,
        // and turning it off also clears noClip.
        if (isKeyPressed(2048) && cheatsAllowed) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.infiniteHealth = true;
                money = 50000;
            } else {
                Actor.godMode = false;
                Actor.infiniteHealth = false;
            }
            if (!Actor.godMode) {
                Actor.noClip = false;
            }
        }
        if (Actor.godMode && isKeyPressed(1024)) {
            Actor.noClip = !Actor.noClip;
        }
        if (popupType == 5) {
            tutorialShown = true;
        }
        if (isScriptRunning()) {
            advanceScript();
            if (Actor.scriptController != null) {
                Actor.scriptController.update();
            }
        } else {
            if (shakeTimer > 0) {
                updateShake();
            }
            updateActors();
        }
        // Runs every remaining script step in this frame, so the frame painted below already shows
        // the script's end.
        if (skipScript) {
            while (isScriptRunning()) {
                advanceScript();
            }
            skipScript = false;
        }
        paintGame();
        if (isKeyPressed(262144) && !popupActive && !isScriptRunning()) {
            pauseMenuIndex = 0;
            setState(14);
            return;
        }
        if (isKeyPressed(131072) && !popupActive && !isScriptRunning()) {
            setState(31);
            return;
        }
        if (Actor.godMode && messageText == null) {
            font.palette = 0;
            font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (nextState != -1) {
            flushScreen(nextState);
            nextState = -1;
            return;
        }
        flushScreen(2);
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
        if (!foregroundCloudsEnabled()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (foregroundClouds[i * 4 + 2] >= 0) {
                sprites[Actor.spriteIds[24]].palette = 0;
                sprites[Actor.spriteIds[24]].drawFrame(graphics, foregroundClouds[i * 4 + 2],
                        (foregroundClouds[i * 4 + 0] >> 8) - cameraX, foregroundClouds[i * 4 + 1] - cameraY, 0, 0, 0);
                if (gameState != 14 && gameState != 31) {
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
     * Each draw call below covers the ones before it, so this order is the stacking order. It runs
     * backgrounds, tile layers, actors behind, switches, popups and emotes, actors in front,
     * clouds, weather, particles, the bottom HUD, dialog and the boss bar.
     */
    private static void paintGame() {
        if (Actor.autoScroll) {
            // Far layers scroll at 1/64 and mid layers at 1/8 of the camera x. The mid layer wraps
            // every midLayerWide * 20.
            paintFarBackground(cameraX + Actor.autoScrollOffset >> 6, 20, true);
            paintLayer((cameraX + Actor.autoScrollOffset >> 3) % (midLayerWide * 20), 20, 2);
            paintLayer(cameraX + Actor.autoScrollOffset % 240, cameraY, 1);
        } else if (levelTypes[currentLevel] == 3) {
            if (backgroundMode != -2) {
                paintFarBackground(cameraX >> 6, 20, true);
            }
            if (backgroundMode != -1) {
                paintLayer((cameraX >> 3) % (midLayerWide * 20), 20, 2);
            }
            if (currentLevel == 9) {
                setClip(0, 0, 240, 320);
                paintBackdrop();
                paintLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            } else {
                paintLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        } else {
            // backgroundMode -1 hides the mid layer, -2 hides the far layer and -3 hides both. In
            // this branch a hidden far layer becomes a black fill. Any other value also shifts the
            // mid layer's y.
            if (backgroundMode != -3 && backgroundMode != -2) {
                // Maps the camera's travel onto the far layer's smaller travel. For example
                // farLayerWide 33, mapTilesWide 113 and cameraX 100 give 100 * 20 / 100 = 20.
                // mapTilesWide must not be 13, and mapTilesHigh must not be 17 here or 16 for the
                // mid layer.
                paintFarBackground(cameraX * (farLayerWide - 13) / (mapTilesWide - 13),
                        cameraY * (farLayerHigh - 17) / (mapTilesHigh - 17), true);
            } else {
                setColor(0);
                fillRect(0, 0, 240, 320);
            }
            if (backgroundMode != -1 && backgroundMode != -3) {
                paintLayer((cameraX >> 3) % (midLayerWide * 20), (cameraY + backgroundMode) * (midLayerHigh - 16) / (mapTilesHigh - 16), 2);
            }
            paintBackdrop();
            paintLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
        }
        // Boss intro phases 0 and 1 draw their overlay under the actors, and later phases draw the
        // boss intro over them.
        if (bossIntroActive && bossIntroPhase <= 1) {
            paintOverlay(2 - bossIntroPhase, false, bossIntroColor);
        }
        buildPaintList();
        if (bossIntroActive && bossIntroPhase > 1) {
            Actor.boss.paintIntro();
        }
        for (int i = 0; i < switchCount; i++) {
            if (switchStates[i] == 1) {
                paintSwitch(i, cameraX, cameraY);
            }
        }
        resetClip(0, 0, 240, 320);
        if (popupActive && (popupType == 9 || popupType == 12)) {
            paintHintBubble(Actor.hintIcon, popupType, (Actor.hintLeft + Actor.hintRight >> 1) - cameraX, Actor.hintTop + 120 - cameraY);
        }
        if (!isScriptRunning() && !Actor.frozen && !Actor.talking && (Actor.boss == null || Actor.boss.mode != 3)) {
            if (player.state == 25) {
                paintEmote(3, player.x - cameraX, player.y - cameraY - 30, 80);
            } else if (player.state == 33) {
                paintEmote(4, player.x - cameraX + (player.facingLeft ? -40 : 40), player.y - cameraY - 50, 80);
            }
        }
        if (popupActive) {
            if (popupType >= 6 && popupType <= 8) {
                paintEmote(popupType - 6, player.x - cameraX + (player.facingLeft ? -20 : 20), player.y - cameraY - 55, 40);
            } else if (popupType == 13) {
                Actor.boss.paintIntro();
            } else if (popupType == 3) {
                paintOverlay(popupParam, true, 0);
            } else if (popupType == 1) {
                Actor.paintInventory();
            } else if (popupType == 2) {
                paintQuestLog();
            } else if (popupType == 10) {
                paintOverlay(2, true, 0);
            } else if (popupType == 11) {
                paintOverlay(1, true, 0);
            }
        }
        if (Actor.weaponSwitchTimer > 0) {
            paintWeaponIcon(Actor.weaponType, player.x - cameraX, player.y - cameraY + 0 - 80);
        }
        for (int i = 0; i < paintCount; i++) {
            Actor actor;
            if ((actor = paintList[i]) == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.paint();
            }
            if (actor.attachment != null) {
                actor.attachment.isVisible();
            }
        }
        paintForegroundClouds();
        paintWeather();
        paintParticles();
        // The bottom button bar, y 293 to 320, is hidden during scripts, popups and states 12, 14,
        // 15, 31 and 32.
        if (!isScriptRunning() && popupType != 14 && gameState != 14 && gameState != 12 && gameState != 31 && gameState != 15
                && !popupActive && gameState != 32) {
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
            if (isKeyHeld(65568) && hudButtonReady) {
                if (!hudButtonAnimating) {
                    hudButtonAnimating = true;
                    // stateTimer restarts when an animation starts, so frame = stateTimer % 3 runs
                    // 0, 1, 2 and the animation ends on frame 2.
                    stateTimer = 0;
                }
                hudButtonIndex = 0;
            }
            if (isKeyPressed(1) && Actor.jumpUnlocked && hudButtonReady) {
                if (!hudButtonAnimating) {
                    hudButtonAnimating = true;
                    stateTimer = 0;
                }
                hudButtonIndex = 1;
            }
            if (isKeyPressed(512) && Actor.weaponUnlocked && hudButtonReady && player.mode != 1) {
                if (!hudButtonAnimating) {
                    hudButtonAnimating = true;
                    stateTimer = 0;
                }
                hudButtonIndex = 2;
            } else if (Actor.weaponType == 1 && hudButtonReady && Actor.weaponUnlocked) {
                sprites[16].drawFrame(graphics, 120, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 0 && hudButtonReady && Actor.weaponUnlocked) {
                sprites[16].drawFrame(graphics, 100, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 1 && hudButtonReady) {
                sprites[16].drawFrame(graphics, 120, 158, 294, 0, 0, 0);
            } else if (Actor.weaponType == 0 && hudButtonReady) {
                sprites[16].drawFrame(graphics, 119, 158, 294, 0, 0, 0);
            }
            int weaponFrame = 0;
            if (hudButtonAnimating) {
                switch (hudButtonIndex) {
                    case 0:
                        {
                            int frame = stateTimer % 3;
                            sprites[16].drawAnimFrame(graphics, 35, frame, 45, 294, 0, 0, 0);
                            if (frame == 2) {
                                hudButtonAnimating = false;
                            }
                            break;
                        }
                    case 1:
                        {
                            int frame = stateTimer % 3;
                            sprites[16].drawAnimFrame(graphics, 36, frame, 100, 294, 0, 0, 0);
                            if (frame == 2) {
                                hudButtonAnimating = false;
                            }
                            break;
                        }
                    case 2:
                        if (Actor.weaponType == 1) {
                            weaponFrame = stateTimer % 7;
                            sprites[16].drawAnimFrame(graphics, 37, weaponFrame, 158, 294, 0, 0, 0);
                        } else if (Actor.weaponType == 0) {
                            weaponFrame = stateTimer % 7;
                            sprites[16].drawAnimFrame(graphics, 38, weaponFrame, 158, 294, 0, 0, 0);
                        }
                        if (weaponFrame == 6) {
                            hudButtonAnimating = false;
                            hudButtonReady = true;
                            break;
                        }
                        // hudButtonReady stays false for all seven weapon frames and returns only
                        // on frame 6. Until then no button animation can start and the idle weapon
                        // icon is not drawn.
                        hudButtonReady = false;
                        break;
                    default:
                        break;
                }
            }
        }
        if (popupActive && popupType == 14) {
            setClip(0, 0, 240, 320);
            paintMenuPopup();
        }
        paintEffects();
        if (popupType == 5 && popupActive) {
            paintTutorial();
        }
        if (popupActive) {
            if (popupType == 17) {
                paintRewardPopup();
            } else if (popupType == 18) {
                paintPenaltyPopup();
            }
        }
        if (isScriptRunning()) {
            paintDialog(popupType != 17 && scriptSkippable ? getText(0, 20) : "", popupType == 5 ? getText(0, 17) : "", true);
        }
        if (player != null && player.mode == 1 && gameState != 15 && !popupActive && gameState == 8) {
            player.paintAim();
        }
        if (!isScriptRunning() && messageText == null && transitionTimer <= 0 && !popupActive && gameState == 8 || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && showStatusPanel) {
                paintStatusBar();
                paintStatusIcons();
            }
            paintSoftKeys();
        }
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0 && !isScriptRunning()) {
            paintBossHealth(Actor.boss.health, Actor.bossMaxHealth);
        }
    }

    /**
     * Fills the body one pixel shorter than height. It then draws frame 23 on both top corners,
     * the right one with transform 1, and frame 24 39 px inside each corner.
     */
    static final void drawPanel(int x, int y, int width, int height) {
        fillPanel(x, y, width, height - 1);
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
        drawBar(60, 280, 120, value * 120 / total, progressBarColors, progressBarBorder);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(value * 100 / total).append("%").toString(), 120, 295, 17);
        }
    }

    private static void paintLoading(boolean showPrompt, int duration) {
        resetClip(0, 0, 240, 320);
        drawPanel(0, 0, 240, 320);
        Actor.drawSpinner(120, 160, 120, 160, 60, 50, stateTimer * 5, true);
        font.palette = 5;
        if (currentLevel != 16) {
            // The tip text id is 71 + loadingTipIndex, except index 0 uses 114 and index 6 uses
            // 110. Level 16 shows no tip.
            String tip = getText(0, 71 + loadingTipIndex);
            if (loadingTipIndex == 0) {
                tip = getText(0, 114);
            }
            if (loadingTipIndex == 6) {
                tip = getText(0, 110);
            }
            font.drawWrappedString(graphics, tip, 120, 20, 17, 180, 0, -1);
        }
        // Until stateTimer passes duration the bar is drawn and loadingDone is forced back to
        // false. No key can leave the screen before the bar is full, even if isLoadingComplete
        // already returned true.
        if (stateTimer <= duration) {
            drawProgress(stateTimer, duration);
            loadingDone = false;
            return;
        }
        // After loading, the prompt blinks and is visible 5 ticks out of every 10.
        if (stateTimer % 10 < 5 && showPrompt) {
            font.drawString(graphics, getText(0, 106), 120, 280, 17);
        }
    }

    /**
     * The loading bar runs for 79 ticks. The first key press after that loads the level and enters
     * state 8 with a 160-tick type-2 transition.
     */
    private static void updateLoading() {
        paintLoading(true, 79);
        if (!loadingDone && isLoadingComplete(stateTimer)) {
            loadingDone = true;
        }
        if (loadingDone && anyKeyPressed()) {
            loadLevel();
            transitionTimer = 160;
            transitionStep = 0;
            setState(8);
            transitionType = 2;
        }
        System.gc();
    }
}
