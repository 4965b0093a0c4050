import javax.microedition.lcdui.Graphics;

/**
 * The game's entities and their rules: the player, enemies, the twin boss, items, rooms, the
 * goal, projectiles and effects, and the game values they share. Positions are world pixels
 * (posY at the feet), speeds 1/256 pixel per frame. Level records are described at the top of
 * the resource generator; map tiles are 20 pixels, collision value 24 is solid and 25 a platform
 * that holds from above only.
 */
class Actor {
    // Types this class gives behaviour to.
    static final int PLAYER = 0, WALKER = 10, ROOM = 22, TRIGGER = 23, CHECKPOINT = 25, GOAL = 28, SCROLLER = 30, COIN = 35,
            EFFECT = 39, PIECE = 48, CHAIN = 63, TWIN = 69, UNLOCK = 82, CINEMATIC = -2, PROMPT = -3;
    // Player states. The HUD slides in for 11, 16..33 and 38..51.
    static final int STAND = 0, WALK = 1, JUMP = 2, CROUCH = 5, CROUCH_PLATFORM = 6, HURT = 11, DEAD = 12,
            ATTACK = 16, SUMMON = 25, SHOT = 33, FLARE = 38, THROW = 44;

    static Graphics graphics;
    static Actor boss, opponent, focusActor, grabbedActor, lastSpawned, scriptController, cameraTarget, cameraFollow,
            currentTarget, lockedActor;
    static Actor[] projectiles, summons, chain, linkedActors, groupedActors, trackedActors;
    static Actor[] scrollers = new Actor[3], actorSlots = new Actor[3];
    // Actor type to sprites[] index, -1 for none.
    static int[] typeToResource = new int[96];
    static int[] costs = {20, 15, 25}, slotTypes = {0, 1, 2}, summonCounts = {2, 3, 2};
    static int[] collectedItems = new int[3], stageCounters = new int[3], particleAngles = new int[10],
            particleSpeeds = new int[10];
    // The shop's upgrade levels per character; the life level of character 0 is stored one higher.
    static int[] powerLevel = new int[2], healthLevel = {1, 0}, speedLevel = new int[2], specialLevel = new int[2];
    static short[] slotActorIds = new short[3];
    // The stage 6 and 9 save blocks are the buffers the snapshot, stats and position records use.
    static byte[] snapshotBuffer = new byte[54], positionBuffer = new byte[220], statsBuffer = new byte[28], itemFlags = new byte[3];
    static int activeCharacter, areaId, areaType, attackPhase, attackType, autoScrollOffset, bossMaxHealth, chargeTime,
            shopTipStep, comboCount, controlMode, countdownId = -1, countdownLimit, countdownTicks, hintIcon, hintLeft,
            hintRight, hintTop, hudMode, itemCount, keyCount, armorLevel, skillPoints, weaponLevel, offsetX, offsetY,
            panMode, panStep, progress, savedCheckpoint, scriptTimer, scrollAccel, scrollBlock, scrollSpeed,
            selectedItem, selectedSlot, slowMotionRate = 1, slowMotionTick, summonCount, weaponSwitchTimer, weaponType,
            attachedActorId, chainLeaderId, removedActorId, leaderAngle;
    static boolean autoScroll, bossCentered, bossMode, bossPositionsSaved, cameraFrozen, countdownActive, frozen, talking,
            godMode, infiniteHealth, noClip, hasKey, holdToBuy, levelInProgress, panActive, quickTap, slowMotion,
            suppressKillRecord, hintShown, tipShown, warningShown, secondCharacterUnlocked, fourthUpgradeUnlocked,
            specialUnlocked, weaponUnlocked, jumpUnlocked, introSeen, shopUnlocked, mapUnlocked, skillUnlocked,
            dashUnlocked, swimUnlocked, climbUnlocked, warpUnlocked, bonusUnlocked, endingUnlocked;

    static {
        for (int i = 0; i < typeToResource.length; i++) {
            typeToResource[i] = -1;
        }
        typeToResource[PLAYER] = 0;
        typeToResource[WALKER] = 1;
        typeToResource[COIN] = 2;
        typeToResource[PIECE] = 3;
        typeToResource[GOAL] = 4;
        typeToResource[CHECKPOINT] = 5;
        typeToResource[UNLOCK] = 7;
        typeToResource[TWIN] = 8;
        typeToResource[CHAIN] = 10;
        typeToResource[EFFECT] = 17;
        typeToResource[SCROLLER] = 11;
        // The foreground clouds of stages 0 and 1.
        typeToResource[24] = 23;
        // Types the stage scan asks about; no stage has them.
        typeToResource[13] = typeToResource[14] = typeToResource[73] = typeToResource[83] = typeToResource[90] = typeToResource[92] = 12;
    }

    int type, kind, id, levelSlot = -98, spawnId = -1, linkedId = -1, switchIndex, sortKey, layer;
    int posX, posY, speedX, speedY, anchorX, anchorY, deltaY, angle, linkLength, gridCol;
    int state, mode, moveMode, mountType, pendingAction = -1, anim, frame, timer, roomDistance, commandCount;
    int flags, health, maxHealth, energy, maxEnergy, power, defense, speed;
    int slotIndex, lifeTime, phase, subPhase, background;
    boolean facingLeft, enabled, updated, grabbing, isDashing, isLocked;
    int[] bounds = new int[4], commands;
    Actor attached, carried, child, follower, holder, owner, parent, source, target, linkedActor;
    Object listOwner, route, routeData;
    Sprite sprite;
    // Where the actor started, a record's extra field, and sub-pixel motion.
    int homeX, homeY, param, width, height, fineX, fineY;
    boolean onGround;
    // The player's attacks are counted, so that one attack hits an enemy once.
    static int swing;
    int lastSwing;

    Actor(short[] params, int recordOffset, int fieldCount) {
        this(params[0], params[2], params[3]);
        id = params[1];
        spawnId = id;
        if (type == ROOM || type == TRIGGER) {
            width = params[4];
            height = params[5];
        }
        if (type == TWIN) {
            health = maxHealth = params[4];
            bossMaxHealth = maxHealth;
            boss = this;
            opponent = this;
        }
        if (type == PLAYER) {
            layer = 10;
            power = 10;
        }
        updateBounds();
    }

    private Actor(int type, int x, int y) {
        this.type = type;
        posX = homeX = x;
        posY = homeY = y;
        fineX = x << 8;
        fineY = y << 8;
        layer = 5;
        flags = 1;
        enabled = true;
        int res = type >= 0 && type < typeToResource.length ? typeToResource[type] : -1;
        if (res >= 0 && GameCanvas.sprites[res] != null) {
            sprite = new Sprite(GameCanvas.sprites[res]);
            playAnimation(0);
        }
    }

    // The record's own fields: patrol width and health, value, bar, script id, chain index, bits.
    void initParams(short[] params) {
        param = params[4];
        if (type == WALKER) {
            health = maxHealth = params[5];
            flags |= 0x200;
        } else if (type == ROOM) {
            background = params[6];
            kind = params[7];
        } else if (type == TRIGGER) {
            param = params[6];
        } else if (type == SCROLLER) {
            scrollers[param] = this;
        } else if (type == CHAIN) {
            if (chain == null) {
                chain = new Actor[11];
            }
            chain[param] = this;
            linkLength = 10;
            layer = 4;
            // Without a saved chain its records start from where the stage puts them.
            if (chainLeaderId == 0) {
                GameCanvas.saveActorPosition(this, param);
            }
        }
    }

    // ---------------------------------------------------------------- frame

    void update() {
        updated = true;
        if (type == PLAYER) {
            updatePlayer();
        } else if (type == WALKER || type == TWIN) {
            updateFighter();
        } else if (type == ROOM) {
            if (GameCanvas.currentRoom != this && contains(bounds, new int[] {GameCanvas.player.posX, GameCanvas.player.posY - 1, GameCanvas.player.posX, GameCanvas.player.posY - 1})) {
                GameCanvas.enterRoom(this);
            }
        } else if (type == EFFECT) {
            updateShot();
        } else if (type == SCROLLER) {
            // Scrollers move with the scroll, and the first one moves the layers drawn under
            // autoScroll.
            if (this == scrollers[0]) {
                autoScrollOffset -= scrollSpeed >> 8;
            }
            fineX += scrollSpeed;
            posX = fineX >> 8;
            updateBounds();
        } else if (type == GOAL && state == 1) {
            if (!GameCanvas.effectActive) {
                finishStage();
            }
        } else if (touchesPlayer()) {
            collect();
        }
    }

    private boolean touchesPlayer() {
        return GameCanvas.player != null && intersects(bounds, GameCanvas.player.bounds);
    }

    // Items, the checkpoint, the goal and script triggers, when the player touches them.
    private void collect() {
        if (type == COIN) {
            GameCanvas.coinPool += param;
            GameCanvas.removeActor(this);
            if (!tipShown && !GameCanvas.effectActive) {
                tipShown = true;
                GameCanvas.message = GameCanvas.getLabel(0, 32);
                shopTipStep = 1;
                GameCanvas.setState(14);
            }
        } else if (type == PIECE && !GameCanvas.effectActive) {
            GameCanvas.baseX = posX;
            GameCanvas.baseY = posY;
            GameCanvas.setState(param == 0 ? 10 : 11);
            GameCanvas.removeActor(this);
        } else if (type == UNLOCK && !GameCanvas.effectActive) {
            jumpUnlocked |= (param & 1) != 0;
            weaponUnlocked |= (param & 2) != 0;
            specialUnlocked |= (param & 4) != 0;
            secondCharacterUnlocked |= (param & 8) != 0;
            fourthUpgradeUnlocked |= (param & 16) != 0;
            holdToBuy |= (param & 32) != 0;
            GameCanvas.setState(1);
            GameCanvas.removeActor(this);
        } else if (type == CHECKPOINT && state == 0 && GameCanvas.autoSave) {
            state = 1;
            savedCheckpoint = id;
            GameCanvas.firstRun = false;
            GameCanvas.syncSaveData(true);
            GameCanvas.saveNoticeTime = 1500;
            if (!hintShown && !GameCanvas.effectActive) {
                hintShown = true;
                hintIcon = 0;
                hintLeft = bounds[0];
                hintRight = bounds[2];
                hintTop = posY - 140;
                GameCanvas.setState(9);
            }
        } else if (type == GOAL && state == 0 && boss == null && !GameCanvas.effectActive) {
            state = 1;
            GameCanvas.setState(16);
        } else if (type == TRIGGER && !GameCanvas.isScriptRunning()) {
            GameCanvas.playScript(GameCanvas.findScript(param));
            GameCanvas.removeActor(this);
        }
    }

    // Runs the goal's script, whose end clears the stage.
    static void finishStage() {
        GameCanvas.goalActor.state = 2;
        GameCanvas.playScript(GameCanvas.findScript(GameCanvas.goalActor.param));
    }

    private void updatePlayer() {
        GameCanvas.updateZoneActors();
        if (weaponSwitchTimer > 0) {
            weaponSwitchTimer--;
        }
        if (timer > 0) {
            timer--;
        }
        if (GameCanvas.effectActive && GameCanvas.effectType == 2 && (++GameCanvas.effectStep > 50 || state == DEAD)) {
            GameCanvas.resetState();
        }
        if (state == DEAD) {
            if (!GameCanvas.effectActive) {
                GameCanvas.circleRadius = 0;
                GameCanvas.setState(4);
            }
            return;
        }
        // Popups other than the banner and the hint bubble hold the player still.
        boolean input = !GameCanvas.effectActive || GameCanvas.effectType == 2 || GameCanvas.effectType == 9
                || GameCanvas.effectType == 12 || GameCanvas.effectType == 16;
        boolean special = state == SUMMON || state == SHOT || state == FLARE || state == THROW;
        if (special && GameCanvas.circleRadius < 0 && !GameCanvas.effectActive) {
            state = STAND;
            special = false;
        }
        int walk = (3 + speed) << 8;
        speedX = 0;
        mode = 0;
        if (input && !special && state != HURT) {
            if (GameCanvas.isKeyDown(4112)) {
                speedX = -walk;
                facingLeft = true;
            } else if (GameCanvas.isKeyDown(8256)) {
                speedX = walk;
                facingLeft = false;
            }
            if (GameCanvas.isPressed(16388) && onGround) {
                speedY = -2816;
                onGround = false;
            }
            if (GameCanvas.isPressed(512) && weaponUnlocked) {
                weaponType ^= 1;
                selectedSlot = weaponType;
                weaponSwitchTimer = 15;
                chargeTime = 0;
            }
            // 0 held aims a special and releasing it fires. Fire attacks: with down a ground
            // slam, with the second weapon a throw; held long enough and released, a flare.
            if (GameCanvas.isKeyDown(1) && jumpUnlocked) {
                mode = 1;
                speedX = 0;
            } else if (moveMode == 1) {
                startSpecial(weaponType == 0 ? SUMMON : SHOT, -1);
            } else if (GameCanvas.isPressed(65568)) {
                chargeTime = 0;
                if (GameCanvas.isKeyDown(33024) && onGround && !GameCanvas.effectActive) {
                    startSpecial(CROUCH, 8);
                } else if (weaponType == 1 && weaponUnlocked && !GameCanvas.effectActive) {
                    startSpecial(THROW, 7);
                } else {
                    state = ATTACK;
                    timer = 8;
                    swing++;
                }
            } else if (GameCanvas.isKeyDown(65568)) {
                chargeTime += GameCanvas.frameTime;
                if (chargeTime > 100) {
                    weaponSwitchTimer = 2;
                }
            } else if (chargeTime >= 450 && !GameCanvas.effectActive) {
                startSpecial(FLARE, 6);
            } else {
                chargeTime = 0;
            }
        }
        moveMode = mode;
        special = state == SUMMON || state == SHOT || state == FLARE || state == THROW;
        if (state == ATTACK && timer == 0 || state == HURT && timer < 28) {
            state = STAND;
        }
        boolean down = input && GameCanvas.isKeyDown(33024) && onGround;
        // A quick tap of down on a platform drops through it.
        if (state == CROUCH_PLATFORM && quickTap) {
            quickTap = false;
            posY += 2;
            fineY = posY << 8;
            onGround = false;
        }
        move();
        // The first time life runs low a banner warns for 50 frames.
        if (!warningShown && GameCanvas.barFill1 > 0 && GameCanvas.barFill1 < GameCanvas.barMax1 / 3 && !GameCanvas.effectActive) {
            warningShown = true;
            GameCanvas.message = GameCanvas.getLabel(0, 77);
            GameCanvas.bannerHeight = 30;
            GameCanvas.bannerTextY = 303;
            GameCanvas.setState(2);
        }
        if (!special && state != ATTACK && state != HURT) {
            state = !onGround ? JUMP : down ? (tileAt(posX, posY) == 25 ? CROUCH_PLATFORM : CROUCH) : speedX != 0 ? WALK : STAND;
        }
        animate(state == WALK ? 1 : state == JUMP ? 2 : state == ATTACK ? 3 : state == HURT ? 4 : special ? 5 : 0);
        if (GameCanvas.barFill1 <= 0 && !infiniteHealth || posY > GameCanvas.mapPixelHeight + 40) {
            GameCanvas.barFill1 = 0;
            state = DEAD;
        }
    }

    // Starts a special move: drawSpecialMove runs it while circleRadius counts up. A popup id
    // plays it as that transition; -1 leaves it to the player's state.
    private void startSpecial(int newState, int popup) {
        state = newState;
        speedX = 0;
        chargeTime = 0;
        GameCanvas.circleRadius = 0;
        if (popup > 0) {
            GameCanvas.setState(popup);
        }
    }

    // Damage to the player from something at x, who is knocked back and blinks for 40 frames,
    // during which nothing hurts it; nor does anything while it plays a special.
    static void hurtPlayer(int damage, int x) {
        Actor p = GameCanvas.player;
        if (p.timer > 0 && p.state != ATTACK || p.state == DEAD || p.state >= SUMMON || infiniteHealth) {
            return;
        }
        GameCanvas.barFill1 -= Math.max(1, damage - p.defense);
        p.state = HURT;
        p.timer = 40;
        p.speedY = -1024;
        p.posX += p.posX < x ? -10 : 10;
        GameCanvas.setShakeY(4);
    }

    // The attack box in front of the player while it swings, or null.
    static int[] attackBox() {
        Actor p = GameCanvas.player;
        if (p == null || p.state != ATTACK) {
            return null;
        }
        return p.facingLeft ? new int[] {p.posX - 32, p.posY - 30, p.posX, p.posY - 6}
                : new int[] {p.posX, p.posY - 30, p.posX + 32, p.posY - 6};
    }

    // Walking enemies and the twins: walk, hurt the player on contact, lose health to attacks.
    private void updateFighter() {
        if (!enabled) {
            if (GameCanvas.currentRoom == null || !contains(bounds, GameCanvas.currentRoom.bounds)) {
                return;
            }
            setActive(true);
        }
        if (health <= 0) {
            if (type == TWIN && boss == this && !GameCanvas.effectActive) {
                // The burst of 13 plays around the last twin, then the stage ends.
                if (state != DEAD) {
                    state = DEAD;
                    GameCanvas.setState(13);
                } else {
                    boss = null;
                    finishStage();
                }
            }
            return;
        }
        Actor p = GameCanvas.player;
        int step = type == TWIN ? 384 : 256;
        if (type == TWIN) {
            facingLeft = p.posX < posX;
            if (onGround && GameCanvas.randomRange(0, 60) == 0) {
                speedY = -2048;
                onGround = false;
            }
        } else if (posX < homeX - param) {
            facingLeft = false;
        } else if (posX > homeX + param) {
            facingLeft = true;
        }
        speedX = facingLeft ? -step : step;
        int before = posX;
        move();
        if (posX == before && type == WALKER) {
            facingLeft = !facingLeft;
        }
        if (touchesPlayer()) {
            hurtPlayer(type == TWIN ? 15 : 10, posX);
        }
        int[] box = attackBox();
        int[] shot = null;
        for (int i = 0; projectiles != null && i < projectiles.length; i++) {
            if (projectiles[i] != null && projectiles[i].state != 21 && intersects(projectiles[i].bounds, bounds)) {
                shot = projectiles[i].bounds;
                projectiles[i].changeState(21);
            }
        }
        if (box != null && intersects(box, bounds) && lastSwing != swing || shot != null) {
            lastSwing = box != null ? swing : lastSwing;
            health -= shot != null ? 20 : p.power;
            posX += facingLeft ? 10 : -10;
            if (health <= 0 && type == WALKER) {
                GameCanvas.removeActor(this);
            } else if (health <= 0 && (type != TWIN || otherTwin().health > 0)) {
                flags |= 0x80;
                boss = otherTwin();
            }
        }
        animate(speedX != 0 ? 1 : 0);
    }

    private Actor otherTwin() {
        return this == GameCanvas.leftBoss ? GameCanvas.rightBoss : GameCanvas.leftBoss;
    }

    // Projectiles fly straight until they hit something, leave the screen or expire; summons
    // circle the player for their lifetime and hurt what they touch.
    private void updateShot() {
        if (lifeTime > 0) {
            int a = slotIndex * 360 / Math.max(1, summonCount) + ++phase * 6;
            setPosition(GameCanvas.player.posX + (GameCanvas.cosDeg(a) * 30 >> 8), GameCanvas.player.posY - 20 - (GameCanvas.sinDeg(a) * 30 >> 8));
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor e = GameCanvas.actors[i];
                if (e != null && e.type == WALKER && intersects(bounds, e.bounds)) {
                    e.health = 0;
                    GameCanvas.removeActor(e);
                }
            }
            if (--lifeTime == 0) {
                GameCanvas.removeActor(this);
            }
            return;
        }
        syncFine();
        fineX += speedX;
        posX = fineX >> 8;
        updateBounds();
        if (state == 21 || ++timer > 40 || GameCanvas.getTile(posX / 20, (posY - 5) / 20) == 24) {
            state = 21;
            GameCanvas.removeActor(this);
        }
    }

    // Positions set from outside (the save, scripts) win over the sub-pixel parts.
    private void syncFine() {
        if (fineX >> 8 != posX) {
            fineX = posX << 8;
        }
        if (fineY >> 8 != posY) {
            fineY = posY << 8;
        }
    }

    private static int tileAt(int x, int y) {
        return GameCanvas.getTile(x < 0 ? -1 : x / 20, y < 0 ? -1 : y / 20);
    }

    private boolean solid(int x, int y) {
        return !noClip && tileAt(x, y) == 24;
    }

    // Gravity and movement against the tiles, for an actor of its bounds' size.
    private void move() {
        syncFine();
        int half = (bounds[2] - bounds[0]) / 2;
        int tall = bounds[3] - bounds[1];
        speedY = Math.min(speedY + 160, 2560);
        int x = fineX + speedX;
        int nx = x >> 8;
        int edge = speedX < 0 ? nx - half : nx + half - 1;
        if (speedX != 0 && (solid(edge, posY - 1) || solid(edge, posY - tall) || solid(edge, posY - tall / 2))) {
            x = speedX < 0 ? (edge / 20 + 1) * 20 + half << 8 : (edge / 20 * 20 - half) << 8;
        }
        fineX = x;
        posX = fineX >> 8;
        int y = fineY + speedY;
        int ny = y >> 8;
        onGround = false;
        if (speedY >= 0) {
            int row = ny / 20;
            boolean land = solid(posX - half, ny) || solid(posX + half - 1, ny);
            boolean platform = !noClip && (posY <= row * 20) && (tileAt(posX - half, ny) == 25 || tileAt(posX + half - 1, ny) == 25);
            if (land || platform) {
                y = row * 20 << 8;
                speedY = 0;
                onGround = true;
            }
        } else if (solid(posX - half, ny - tall) || solid(posX + half - 1, ny - tall)) {
            y = ((ny - tall) / 20 + 1) * 20 + tall << 8;
            speedY = 0;
        }
        fineY = y;
        posY = fineY >> 8;
        updateBounds();
    }

    // Plays the animation the type's table gives for action a.
    private void animate(int a) {
        int[] row = GameCanvas.stateAnimations != null && type >= 0 && type < GameCanvas.stateAnimations.length
                ? GameCanvas.stateAnimations[type] : null;
        int wanted = row != null && a < row.length ? row[a] : a;
        if (sprite != null && sprite.animId != wanted) {
            playAnimation(wanted);
        }
    }

    void tick(int step) {
        for (int i = 0; sprite != null && i < step; i++) {
            sprite.tick();
        }
        if (sprite != null) {
            anim = sprite.animId;
            frame = sprite.animEntry;
        }
    }

    void paint() {
        Graphics g = graphics;
        int x = posX - GameCanvas.cameraX;
        int y = posY - GameCanvas.cameraY;
        if (type == PROMPT) {
            GameCanvas.drawPanel(x - 30, y - 14, 60, 20);
            GameCanvas.font.palette = 1;
            GameCanvas.font.drawString(g, GameCanvas.getLabel(0, 115) + " " + "56428".charAt(kind), x, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (type == CHAIN) {
            g.setColor(0xa08060);
            g.fillRect(x - 4, y - 8, 8, 8);
            return;
        }
        if (sprite == null || !sprite.visible || type == PLAYER && state != ATTACK && timer % 4 > 1) {
            return;
        }
        // Effects that no update drives are gone after 16 frames.
        if ((flags & 0x20) != 0 && type == EFFECT && ++timer > 16) {
            GameCanvas.removeActor(this);
            return;
        }
        tick(1);
        sprite.drawAnimFrame(g, anim, frame, x, y, facingLeft ? 1 : 0, 0, 0);
        if (attached != null) {
            attached.paint();
        }
        if (type == PLAYER && chargeTime > 100) {
            GameCanvas.drawChargeRings(facingLeft, chargeTime >= 450 ? 1 : 0);
        }
    }

    boolean isVisible() {
        int[] c = GameCanvas.cameraBounds;
        return intersects(bounds, new int[] {c[0] - 20, c[1] - 20, c[2] + 20, c[3] + 20});
    }

    void updateBounds() {
        if (type == ROOM || type == TRIGGER) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + width;
            bounds[3] = posY + height;
            return;
        }
        int w = sprite != null && sprite.frameWidth(0) > 0 ? sprite.frameWidth(0) : 16;
        int h = sprite != null && sprite.frameHeight(0) > 0 ? sprite.frameHeight(0) : 16;
        bounds[0] = posX - w / 2;
        bounds[1] = posY - h;
        bounds[2] = posX + w / 2;
        bounds[3] = posY;
    }

    // ---------------------------------------------------------------- states

    boolean isActive() {
        return enabled;
    }

    void setActive(boolean b) {
        enabled = b;
        if (b) {
            flags |= 1;
            if (pendingAction != -1) {
                setAction(pendingAction);
                pendingAction = -1;
            }
        } else {
            flags &= ~1;
        }
    }

    // A freshly spawned projectile or summon starts moving and being updated.
    void activate() {
        flags &= ~0x20;
        setActive(true);
    }

    void setAction(int a) {
        state = a;
        playAnimation(a);
    }

    void changeState(int s) {
        state = s;
    }

    void playAnimation(int a) {
        anim = a;
        frame = 0;
        if (sprite != null) {
            sprite.play(a, 1);
        }
    }

    int getAnimation() {
        return anim;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        fineX = x << 8;
        fineY = y << 8;
        updateBounds();
    }

    // A chain segment takes the place of the one after it.
    void moveTo(int x, int y, int linkLength) {
        setPosition(x, y - linkLength);
    }

    // The chain's leader hangs from its anchor, swung by angle.
    void resetPosition() {
        setPosition(homeX + (GameCanvas.sinDeg(angle) * linkLength >> 8), homeY);
    }

    boolean isBlocked(boolean up) {
        int half = (bounds[2] - bounds[0]) / 2;
        int y = up ? bounds[1] - 1 : posY;
        return solid(posX - half, y) || solid(posX + half - 1, y);
    }

    boolean isRoomBound() {
        return type == WALKER;
    }

    boolean isOutOfRange() {
        return GameCanvas.currentRoom != null && !intersects(bounds, GameCanvas.currentRoom.bounds);
    }

    void reset() {
        setPosition(homeX, homeY);
        state = 0;
    }

    void release() {
        sprite = null;
        attached = null;
        owner = null;
        linkedActor = null;
    }

    void setLink(Actor a) {
        if (a == null && linkedActor != null && linkedActor.linkedActor == this) {
            linkedActor.linkedActor = null;
        }
        linkedActor = a;
        if (a != null) {
            a.linkedActor = this;
        }
    }

    void setTarget(Actor a) {
        target = a;
    }

    // The player's saved state: anything but standing or crouching starts standing.
    void applySavedState(int s) {
        state = s == CROUCH ? CROUCH : STAND;
        updateBounds();
    }

    // Back in play after the pause menu or a retry: standing, not blinking, nothing charged.
    void refresh() {
        if (state != DEAD) {
            state = STAND;
        }
        timer = 0;
        chargeTime = 0;
        speedX = 0;
    }

    void onWipeStep() {
        GameCanvas.setShakeY(2);
    }

    // The circle wipe after the player's death ends on the game-over screen.
    void onWipeEnd() {
        if (GameCanvas.currentScreen == 8) {
            GameCanvas.resetState();
            GameCanvas.setScreen(12);
        }
    }

    // Aiming a special: a dotted line ahead of the player.
    void paintAim() {
        Graphics g = GameCanvas.graphics;
        g.setColor(weaponType == 0 ? 0xffe042 : 0x59c0ff);
        int x = posX - GameCanvas.cameraX;
        int y = posY - GameCanvas.cameraY - 20;
        for (int i = 1; i <= 6; i++) {
            g.fillRect(x + (facingLeft ? -i * 12 : i * 12) - 1, y - 1, 3, 3);
        }
    }

    // The boss's name over the scene while it makes its entrance.
    void paintIntro() {
        GameCanvas.drawPanel(40, 110, 160, 40);
        GameCanvas.font.palette = 4;
        GameCanvas.font.drawString(GameCanvas.graphics, GameCanvas.getLabel(0, 97), 120, 130, Graphics.HCENTER | Graphics.VCENTER);
    }

    // The quick-time prompt: it hangs over the player, and the script runs slowly until it closes.
    void startPrompt(int effect, int x, int y) {
        Actor prompt = new Actor(PROMPT, x, y);
        // The opponent is the boss, or else the nearest enemy.
        opponent = boss != null ? boss : prompt;
        for (int i = 0; boss == null && i < GameCanvas.actorCount; i++) {
            Actor e = GameCanvas.actors[i];
            if (e != null && e.type == WALKER && (opponent == prompt || Math.abs(e.posX - posX) < Math.abs(opponent.posX - posX))) {
                opponent = e;
            }
        }
        prompt.kind = effect == 25 ? 0 : effect == 22 ? 1 : effect == 28 ? 2 : effect == 31 ? 3 : 4;
        attached = prompt;
        slowMotion = true;
        slowMotionRate = 3;
        slowMotionTick = 0;
    }

    // A scroller holds the player back while the player stands against its left side, and the
    // scroll stops until the player gets past it.
    void updateScroll() {
        Actor p = GameCanvas.player;
        if (p != null && p.bounds[0] < bounds[0] && p.bounds[2] >= bounds[0] && p.bounds[1] < bounds[3] && bounds[1] < p.bounds[3]) {
            p.setPosition(p.posX - (p.bounds[2] - bounds[0]), p.posY);
            scrollBlock = 1;
            scrollSpeed = 0;
        }
    }

    // Entering a room: its bounds limit the camera, its background mode is the stage's.
    void enter() {
        GameCanvas.roomLeft = bounds[0];
        GameCanvas.roomRight = bounds[2];
        GameCanvas.roomTop = bounds[1];
        GameCanvas.roomBottom = bounds[3];
    }

    /**
     * A new actor next to this one: effects and projectiles (39) use sprites[sub], cinematic
     * actors (-2) the sprite of their kind sub. The last argument gives its first flags.
     */
    Actor spawn(int type, int sub, int anim, int dx, int dy, int flags, boolean b) {
        Actor a = new Actor(type, posX + dx, posY + dy);
        a.kind = sub;
        int res = type == CINEMATIC ? (sub >= 0 && sub < typeToResource.length ? typeToResource[sub] : -1) : sub;
        a.sprite = res >= 0 && GameCanvas.sprites[res] != null ? new Sprite(GameCanvas.sprites[res]) : null;
        a.facingLeft = facingLeft;
        a.flags = flags;
        a.owner = this;
        a.layer = 12;
        a.playAnimation(anim);
        a.updateBounds();
        if (type != CINEMATIC) {
            GameCanvas.addActor(a);
        }
        lastSpawned = a;
        return a;
    }

    // ---------------------------------------------------------------- shared rules

    // Rectangles are {left, top, right, bottom}; either one inside the other.
    static boolean contains(int[] a, int[] b) {
        return a != null && b != null && (a[0] <= b[0] && a[1] <= b[1] && a[2] >= b[2] && a[3] >= b[3]
                || b[0] <= a[0] && b[1] <= a[1] && b[2] >= a[2] && b[3] >= a[3]);
    }

    static boolean intersects(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Pays a special from the energy bar.
    static boolean trySpend(int cost) {
        if (GameCanvas.barFill2 < cost) {
            return false;
        }
        GameCanvas.barFill2 -= cost;
        return true;
    }

    // The chosen character plays with its upgrades: power, speed and toughness.
    static void selectCharacter(int c) {
        selectedItem = c;
        Actor p = GameCanvas.player;
        if (p != null) {
            p.power = 10 + 5 * powerLevel[c];
            p.speed = speedLevel[c];
            p.defense = healthLevel[c];
            if (p.sprite != null) {
                p.sprite.palette = 0;
            }
        }
        costs[0] = 20 - 5 * specialLevel[c];
    }

    // What a stage starts with once it is loaded.
    static void startLevel(int progress) {
        levelInProgress = true;
        autoScroll = GameCanvas.stageTypes[GameCanvas.stage] == 2;
        autoScrollOffset = 0;
        slowMotion = false;
        countdownActive = false;
        countdownId = -1;
        panActive = false;
        frozen = false;
        talking = false;
    }

    static void clearAllActors() {
        boss = opponent = focusActor = grabbedActor = lastSpawned = scriptController = currentTarget = lockedActor = null;
        projectiles = summons = chain = null;
        for (int i = 0; i < 3; i++) {
            scrollers[i] = null;
            actorSlots[i] = null;
        }
    }

    // A retry starts without charge, weapon flashes or slow motion.
    static void clearCombatState() {
        chargeTime = 0;
        weaponSwitchTimer = 0;
        attackPhase = 0;
        endSlowMotion();
    }

    // Leaving a stage: no actor of it stays referenced.
    static void clearAll() {
        clearAllActors();
        clearCombatState();
    }

    static void clearLinks() {
        for (int i = 0; chain != null && i < chain.length; i++) {
            if (chain[i] != null) {
                chain[i].attached = null;
            }
        }
    }

    static void clearProgress() {
        progress = 0;
        savedCheckpoint = 0;
        countdownActive = false;
        countdownId = -1;
    }

    // Script op 105: 0 puts every actor back where the stage started it.
    static void resetActors() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null) {
                GameCanvas.actors[i].reset();
            }
        }
    }

    // Script op 105 with a value: the story has reached that step.
    static void setSequence(int value, int step) {
        progress = value;
    }

    // Time is up: the player has lost.
    static void countdownExpired() {
        countdownActive = false;
        countdownId = -1;
        GameCanvas.barFill1 = 0;
    }

    static void endSlowMotion() {
        slowMotion = false;
        slowMotionTick = 0;
    }

    static boolean isBoosting() {
        return GameCanvas.isKeyDown(8256);
    }

    static void freeze(Actor a) {
        frozen = a != null;
    }

    static void unfreeze(Actor a) {
        frozen = false;
    }

    // A message of its own, shown until the soft key of its state closes it.
    static void openMessage(int group, int id, boolean b) {
        GameCanvas.message = GameCanvas.getLabel(group, id);
        GameCanvas.setState(14);
    }

    // Popup 1: what the player can do; left and right choose the weapon, confirm closes it.
    static void paintInventory() {
        Graphics g = GameCanvas.graphics;
        GameCanvas.drawFramedPanel(30, 100, 180, 110);
        Sprite f = GameCanvas.font;
        f.palette = 1;
        f.drawString(g, GameCanvas.getLabel(0, 83), 120, 110, Graphics.HCENTER | Graphics.TOP);
        f.palette = 0;
        f.drawString(g, "0: " + (jumpUnlocked ? GameCanvas.getLabel(0, 83) : "-"), 120, 130, Graphics.HCENTER | Graphics.TOP);
        f.drawString(g, "9: " + (weaponUnlocked ? GameCanvas.getLabel(0, 116) : "-"), 120, 145, Graphics.HCENTER | Graphics.TOP);
        f.palette = 4;
        f.drawString(g, "< " + GameCanvas.getLabel(0, weaponType == 0 ? 117 : 118) + " >", 120, 165, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.drawSoftKeyLabels("", GameCanvas.getLabel(0, 17));
        if (weaponUnlocked && GameCanvas.isPressed(4112 | 8256)) {
            weaponType ^= 1;
            selectedSlot = weaponType;
        }
        if (GameCanvas.isPressed(327712)) {
            GameCanvas.resetState();
            GameCanvas.clearKeyState();
        }
    }

    // A spinner of eight spokes between radii r2 and r1, turned by angle.
    static void drawSpinner(int cx, int cy, int cx2, int cy2, int r1, int r2, int angle, boolean b) {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 8; i++) {
            int a = angle + i * 45;
            int c = 64 + i * 24;
            g.setColor(c << 16 | c << 8 | c);
            g.drawLine(cx + (GameCanvas.cosDeg(a) * r2 >> 8), cy - (GameCanvas.sinDeg(a) * r2 >> 8),
                    cx2 + (GameCanvas.cosDeg(a) * r1 >> 8), cy2 - (GameCanvas.sinDeg(a) * r1 >> 8));
        }
    }
}
