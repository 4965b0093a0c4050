import javax.microedition.lcdui.Graphics;
class Actor {
    static Graphics graphics;
    static Actor boss, hero, focusActor, grabbedActor, lastSpawned, scriptController,
                 cameraTarget, cameraFollow, currentTarget, lockedActor;
    static Actor[] projectiles, summons, chain, linkedActors, groupedActors, trackedActors;
    static Actor[] scrollers = new Actor[3], actorSlots = new Actor[3];
    static int[] typeToResource;
    static int[] costs, slotTypes, summonCounts, collectedItems = new int[3], stageCounters = new int[3],
                 particleAngles = new int[10], particleSpeeds = new int[10],
                 powerLevel = new int[2], healthLevel = new int[2], speedLevel = new int[2], specialLevel = new int[2],
                 equipIds = new int[2], equipCounts = new int[2], equipLevels = new int[2], equipAmmo = new int[2];
    static short[] actorIds = new short[3];
    static byte[] actorOffsets = new byte[54], flagTable = new byte[220], flagTable2 = new byte[28],
                  itemFlags = new byte[3],
                  statsBuffer = new byte[28], snapshotBuffer = new byte[18 * 11], positionBuffer = new byte[20 * 11];
    static int activeCharacter, areaId, areaType, attackPhase, attackType, autoScrollOffset,
               bossMaxHealth, chargeTime, combo, comboCount, controlMode, countdownId = -1, countdownLimit, countdownTicks,
               hintIcon, hintLeft, hintRight, hintTop, hudMode, itemCount, keyCount, armorLevel, skillPoints, weaponLevel,
               offsetX, offsetY, panMode, panStep, progress, savedCheckpoint, scriptTimer, scrollAccel, scrollBlock, scrollSpeed,
               selectedItem, selectedSlot, slowMotionRate = 1, slowMotionTick, summonCount, weaponSwitchTimer, weaponType,
               attachedActorId, chainLeaderId, removedActorId, leaderAngle;
    static boolean autoScroll, bossCentered, bossMode, bossPositionsSaved, cameraFrozen, countdownActive, frozen, talking,
                   godMode, infiniteHealth, noClip, hasKey, holdToBuy, levelInProgress, panActive, quickTap, slowMotion,
                   suppressKillRecord, hintShown, tipShown, warningShown, secondCharacterUnlocked, fourthUpgradeUnlocked,
                   specialUnlocked, weaponUnlocked, jumpUnlocked, introSeen, shopUnlocked, mapUnlocked, skillUnlocked,
                   dashUnlocked, swimUnlocked, climbUnlocked, warpUnlocked, bonusUnlocked, endingUnlocked;
    static void clearAll() {}  static void clearAllActors() {}  static void clearLinks() {}
    static void clearObjects() {}  static void clearProgress() {}  static void resetActors() {}
    static boolean contains(int[] a, int[] b) { return false; }
    static boolean intersects(int[] a, int[] b) { return false; }
    static void countdownExpired() {}  static void endSlowMotion() {}  static boolean isBoosting() { return false; }
    static void selectCharacter(int c) {}  static void paintInventory() {}
    static void drawSpinner(int cx, int cy, int cx2, int cy2, int r1, int r2, int angle, boolean b) {}
    static void freeze(Actor a) {}  static void unfreeze(Actor a) {}
    static void setSequence(int id, int arg) {}  static void startLevel(int progress) {}
    static void triggerEvent(int group, int id, boolean b) {}  static boolean trySpend(int cost) { return false; }
    int type, kind, id, levelSlot = -98, spawnId = -1, linkedId = -1, switchIndex, sortKey, layer;
    int posX, posY, speedX, speedY, anchorX, anchorY, deltaY, angle, unit, gridCol;
    int state, mode, moveMode, mountType, pendingAction = -1, anim, frame, timer, roomDistance, commandCount;
    int flags, health, maxHealth, energy, maxEnergy, power, defense, speed;
    int slotIndex, lifeTime, phase, subPhase, background;
    boolean facingLeft, enabled, updated, grabbing, isDashing, isLocked;
    int[] bounds, commands;
    Actor attached, carried, child, follower, holder, owner, parent, source, target, linkedActor;
    Object listOwner, route, routeData;
    Sprite sprite;
    Actor(short[] params, int recordOffset, int fieldCount) {}
    void initParams(short[] params) {}
    void update() {}  void paint() {}  void tick(int step) {}  boolean isVisible() { return false; }
    boolean isActive() { return enabled; }  void setActive(boolean b) {}  void activate() {}
    void setAction(int a) {}  void changeState(int s) {}  void playAnimation(int a) {}
    int getAnimation() { return anim; }  void updateBounds() {}
    void setPosition(int x, int y) {}  void moveTo(int x, int y, int unit) {}  void resetPosition() {}
    boolean isBlocked(boolean up) { return false; }  boolean isRoomBound() { return false; }  boolean isOutOfRange() { return false; }
    void reset() {}  void release() {}  void setLink(Actor a) {}  void setTarget(Actor a) {}
    void applySavedState(int state) {}  void refresh() {}  void onWipeStep() {}  void onWipeEnd() {}
    void paintAim() {}  void paintIntro() {}  void playEffect(int effect, int x, int y) {}  void updateScroll() {}
    void enter() {}
    Actor spawn(int type, int sub, int anim, int dx, int dy, int layer, boolean b) { return null; }
}
