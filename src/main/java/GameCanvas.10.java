import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable
{
    static Sprite font;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backImage;
    public static Graphics graphics;
    public static boolean paused;
    static int approxDistance;
    public static int[] pixelBuffer;
    public static long lastTime;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int decodeReverseBits = -256;
    static boolean enabled = false;
    /**
     * Each row is a closed diamond of five x,y points around (120, 120), with half-sizes 47, 46
     * and 45.
     */
    public static int[] diamondPoints = {
            73, 120, 120, 73, 167, 120, 120, 167, 73, 120,
            74, 120, 120, 74, 166, 120, 120, 166, 74, 120,
            75, 120, 120, 75, 165, 120, 120, 165, 75, 120
    };
    public static int scrollOffset = -41;
    public static int barFill1 = 60;
    public static int barFill2 = 60;
    public static int frameCount = 0;
    public static long animationFrame = 0L;
    public static int gameMode;
    public static int subMode;
    public static final int[] screenSizes = {
            636, 420, 660, 480
    };
    public static int animFrame;
    public static long clearScreen;
    public static int stepCount;
    public static boolean menuOpen = false;
    public static boolean needsRepaint;
    static int currentLevel = -1;
    static int baseX;
    static int baseY;
    public static int heroRow;
    public static int selection;
    public static int wipeWidth;
    public static int messageScroll;
    public static int stateTimer;
    public static int cameraX;
    public static int cameraY;
    public static Actor targetActor;
    static int[] slotTable;
    private static Sprite currentMenu;
    public static int stage;
    public static int selectedLevel;
    public static int stageVariant;
    public static boolean eventFlagSet;
    public static String messageText;
    public static String messageTitle;
    public static int messageX;
    public static int messageY;
    public static int messageSpeaker;
    public static int messageStyle;
    public static int messageTimer;
    public static int weatherSetting;
    public static Actor player;
    private static byte[] mapData;
    public static boolean mapIntroPlaying;
    public static boolean mapIntroDone;
    public static boolean mapIntroJustDone;
    static int blinkCounter;
    public static boolean sceneActive;
    public static boolean panActive;
    public static int panTarget;
    public static int panSpeed;
    static int effectIndex;
    static boolean effectActive;
    static boolean effectDone;
    static int effectX;
    static int effectY;
    static final int[] effectIds;
    static boolean eventPending;
    static final int saveSize;
    static byte[] saveData;
    public static boolean saveLoaded;
    static int pressedKeys;
    static int newPressed;
    static int rawHeld;
    static int heldKeys;
    static int holdFrames;
    static int releasedKeys;
    static int newReleased;
    static int lastPressedKeys;
    static int framesSincePress;
    static int sequenceIndex;
    static boolean debugEnabled;
    static final int[] sequenceKeys;
    static short[] particleX;
    static byte[] particleColor;
    static byte[] particleFrame;
    static byte[] particleVariant;
    static short[] particleY;
    static byte[] particleSpeedY;
    static byte[] particleSpeedX;
    static byte[] particleAltSpeedX;
    static boolean particlesReady;
    static int particleCount;
    static boolean rainEnabled;
    static boolean lightningActive;
    static int lightningFrame;
    static boolean lightningSingle;
    static final int[] lightningColors;
    public static final int[] rainColors;
    public static int ringWidth;
    public static int ringHeight;
    public static int ringPhaseH;
    public static int ringPhaseV;
    public static int[] ringColors;
    public static int mapFrame;
    public static int transitionState;
    public static int transitionTimer;
    private static int savedLevel;
    private static boolean levelOverride;
    public static int currentWorld;
    public static final int[] worldFirstLevels;
    public static int stageIndex;
    public static final byte[] stageMarkers;
    public static final byte[][] worldPaths;
    private static final byte[][] worldPoints;
    private static int cursorIndex;
    private static int cursorState;

    // Runs one script opcode when the step matches; always returns the opcode's length.
    static final int executeOpcode(int opcode, byte[] code, int offset, int step, int stepLimit, Actor actor)
    {
        int size = getOpcodeSize(opcode);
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
            eventPending = true;
            playEvent(lookupEvent(shortArg));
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
                actor.setPose(value);
            else
                actor.pendingAction = value;
            break;

        case 107: // 'k'
            value = (code[offset] & 0xff) + ((code[++offset] & 0xff) << 8) + ((code[++offset] & 0xff) << 16) + ((code[++offset] & 0xff) << 24);
            actor.flagBits |= value;
            // Only a mask of exactly 4096 raises eventFlagSet; a mask holding that bit among
            // others does not.
            if(value == 4096)
                eventFlagSet = true;
            break;

        case 108: // 'l'
            value = (code[offset] & 0xff) + ((code[++offset] & 0xff) << 8) + ((code[++offset] & 0xff) << 16) + ((code[++offset] & 0xff) << 24);
            actor.flagBits &= ~value;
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
                // 't' anchors the message at the actor. updateFrame runs first so posX and coords
                // are current.
                actor.updateFrame();
                targetX = actor.posX;
                targetY = actor.coords[1];
            }
            // While a message is still set, a new one is dropped, but the opcode is still
            // consumed.
            if(messageText == null)
            {
                messageText = getString(textGroup, textId);
                messageTitle = getString(0, speaker + 96);
                messageScroll = 0;
                messageSpeaker = speaker;
                messageStyle = style;
                // Speakers 0 to 2 wrap text at 175 pixels, all others at 180.
                boolean narrow = messageSpeaker != -1 && messageSpeaker <= 2;
                int lineOffset = 0;
                font.paletteIndex = 5;
                font.textParser('}' + messageText, narrow ? 175 : 180);
                messageTimer = 0;
                // Stored in screen coordinates: the target's world position minus the camera.
                messageX = targetX - cameraX;
                messageY = targetY - cameraY;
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
            effectIndex = randomInt(0, 5);
            // The effect plays at the centre of the 240 by 320 screen. The operands read next only
            // set effectX and effectY.
            player.playEffect(effectIds[effectIndex], cameraX + 120, cameraY + 160);
            effectX = (short)((code[offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            effectY = (short)((code[++offset] & 0xff) + ((code[++offset] & 0xff) << 8));
            effectActive = true;
            effectDone = false;
            break;

        case 115: // 's'
            sceneActive = false;
            break;

        case 117: // 'u'
            panActive = true;
            panTarget = code[offset] & 0xff;
            baseX = actor.posX;
            baseY = actor.posY;
            currentLevel = 0;
            panSpeed = code[++offset] & 0xff;
            break;

        case 119: // 'w'
            setState(17);
            stateTimer = 0;
            Sprite.loaded = false;
            break;

        case 120: // 'x'
            actor.gridCol = code[offset] & 0xff;
            break;

        case 121: // 'y'
            setState(18);
            stateTimer = 0;
            break;
        }
        return size;
    }

    // Writes the save record when write is set, otherwise reads it if one exists.
    public static final void syncSaveData(boolean write)
    {
        try
        {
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
        currentMenu.drawFrame(graphics, 0, 120, 127, 0, 0, 0);
        font.paletteIndex = 0;
        if(animFrame % 10 > 5)
            font.drawText(graphics, getString(0, 106), 120, 300, 17);
        if(anyKeyHeld())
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
        if(isHeld(sequenceKeys[sequenceIndex]))
        {
            sequenceIndex++;
            if(sequenceIndex == sequenceKeys.length)
            {
                sequenceIndex = 0;
                playTrack(-1);
                // Clearing the keys stops the final key of the sequence from also acting as normal
                // input.
                clearKeyState();
                debugEnabled = true;
                return true;
            }
        } else
        if(anyKeyHeld())
            sequenceIndex = 0;
        return false;
    }

    // Moves the keys gathered by the key events into the per-frame state.
    public static final void updateKeys()
    {
        // Runs once per frame. pressedKeys still holds the previous frame's presses here, so the
        // last press is recorded before the new presses are copied in.
        if(pressedKeys != 0)
        {
            lastPressedKeys = pressedKeys;
            framesSincePress = 0;
        }
        if(releasedKeys != 0)
            holdFrames = -1;
        framesSincePress++;
        // A hold ends when the held set changes or nothing is held, and its count is read before
        // the reset. A hold of at most 2 updates counts as a quick tap while the player is in
        // state 5 or 6.
        if(heldKeys != rawHeld || heldKeys == 0)
        {
            if(player != null && (player.state == 5 || player.state == 6) && holdFrames >= 0)
            {
                if(holdFrames <= 2)
                    Actor.quickTap = true;
                else
                    Actor.quickTap = false;
            }
            holdFrames = -1;
        }
        if(heldKeys != 0)
            holdFrames++;
        heldKeys = rawHeld;
        pressedKeys = newPressed;
        releasedKeys = newReleased;
        newPressed = 0;
        newReleased = 0;
    }

    protected final void keyPressed(int keyCode)
    {
        decodeReverseBits = keyCode;
        // Presses pile up until the next updateKeys, so several presses between frames arrive
        // together. heldKeys changes at once, so isKeyDown sees the key before then.
        newPressed |= keyToMask(keyCode);
        heldKeys |= newPressed;
        rawHeld |= newPressed;
    }

    protected final void keyReleased(int keyCode)
    {
        // A key pressed and released between two updates still shows in pressedKeys next frame,
        // because a release never clears newPressed.
        newReleased |= keyToMask(keyCode);
        rawHeld &= ~newReleased;
        heldKeys &= ~newReleased;
    }

    public static final boolean isKeyDown(int mask)
    {
        return (heldKeys & mask) != 0;
    }

    public static final boolean isHeld(int mask)
    {
        return (pressedKeys & mask) != 0;
    }

    // True when the same keys are pressed again within five frames.
    public static final boolean isDoubleTap(int mask)
    {
        // The whole pressed set must equal the previous one. The counter reads 1 on the frame
        // after a press, so the earlier press must be at most 4 frames back.
        return (pressedKeys & mask) != 0 && pressedKeys == lastPressedKeys && framesSincePress < 5;
    }

    public static final boolean anyKeyHeld()
    {
        return pressedKeys != 0;
    }

    public static final void clearKeyState()
    {
        rawHeld = 0;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        newPressed = 0;
        newReleased = 0;
    }

    public static final void drawParticles()
    {
        // These particles serve stages 6 to 9 and drawRain serves stages 2 and 3. The shared
        // arrays and particlesReady are never used by both for the same stage value.
        if(!isStageA())
            return;
        if(!particlesReady)
        {
            for(int p = 0; p < 20; p++)
            {
                // Particles start 16 pixels apart, and those past x 240 wrap on their first move.
                particleX[p] = (short)(p * 16);
                particleY[p] = (short)(randomInt(0, 100) * 320 / 100);
                particleFrame[p] = (byte)randomInt(0, 5);
                particleVariant[p] = (byte)randomInt(0, 5);
                particleSpeedY[p] = (byte)(1 + randomInt(0, 4));
                particleSpeedX[p] = (byte)(0 + randomInt(0, 5));
                // Each particle has a second horizontal speed: 4 for slow ones, 0 for fast ones.
                // The rare swap below toggles between them, and only the first speed gets a random
                // sign.
                if(particleSpeedX[p] > 2)
                    particleAltSpeedX[p] = 0;
                else
                    particleAltSpeedX[p] = 4;
                if(randomInt(0, 2) == 0)
                    particleSpeedX[p] = (byte)-particleSpeedX[p];
            }
            particlesReady = true;
        }
        int variant = 0;
        if((stage == 7 || stage == 9) && stageVariant == -2)
            variant = 1;
        sprites[44].paletteIndex = 0;
        for(int p = 0; p < 20; p++)
        {
            // In game modes 14 and 31 particles are drawn but frozen.
            if(gameMode != 14 && gameMode != 31)
            {
                particleY[p] -= particleSpeedY[p];
                particleX[p] += particleSpeedX[p];
                if(randomInt(0, 300) == 0)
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
            // Frames start at 7, or at 12 in stages 7 and 9 when stageVariant is -2.
            sprites[44].drawAnimFrame(graphics, (variant == 1 ? 12 : 7) + particleFrame[p], 0, particleX[p], particleY[p], 0, 0, 0);
        }
    }

    public static final void drawRain()
    {
        if(isStageB() && weatherSetting != 1)
        {
            if(!rainEnabled)
                return;
            if(!particlesReady)
            {
                // Only 30 drops are set up here, so particleCount is expected not to exceed 30.
                for(int p = 0; p < 30; p++)
                {
                    particleX[p] = (short)(p * 8);
                    particleY[p] = (short)(randomInt(0, 100) * 320 / 100);
                    particleSpeedY[p] = (byte)(10 + randomInt(0, 8));
                    particleSpeedX[p] = (byte)(7 + randomInt(0, 6));
                    particleColor[p] = (byte)randomInt(0, 3);
                }
                particlesReady = true;
            }
            setColor(-1428431909);
            for(int p = 0; p < particleCount; p++)
            {
                if(gameMode != 14 && gameMode != 31)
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
                setColor(rainColors[particleColor[p]]);
                // Each drop is a line from its head 7 left and 13 down, and drops move down and to
                // the left.
                drawLine(particleX[p], particleY[p], particleX[p] - 7, particleY[p] + 13);
            }
            int roll;
            // A single flash fills one frame with lightningColors[0]. A double flash uses colours
            // 0 and 1 on frames 0 and 1 and ends on the third call.
            if((roll = randomInt(0, 500)) == 40 && !lightningActive)
            {
                lightningActive = true;
                lightningFrame = 0;
                lightningSingle = randomInt(0, 3) == 0;
            }
            // In game mode 14 the flash stays pending until play resumes.
            if(lightningActive && gameMode != 14)
            {
                int frame = lightningFrame++;
                if(lightningSingle)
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
    public static final void drawRings(boolean reversed, int mode)
    {
        setColor(872414976);
        int offsetX = 0;
        int offsetY = 0;
        if(mode == 0)
        {
            for(int ring = 0; ring < 3; ring++)
            {
                // Rings trail each other by 15 phase units. Phase runs 0 to 179, and the width
                // rises to 70 and falls back; phases 45 and 135 both give 35. Crossing 90 flips
                // the drawn half, and reversed swaps the halves.
                int phase = (ringPhaseH + ring * 15) % 180;
                int startAngle;
                if(reversed)
                {
                    if(phase < 90)
                    {
                        ringWidth = phase * 70 / 90;
                        startAngle = 270;
                    } else
                    {
                        ringWidth = (180 - phase) * 70 / 90;
                        startAngle = 90;
                    }
                } else
                if(phase < 90)
                {
                    ringWidth = phase * 70 / 90;
                    startAngle = 90;
                } else
                {
                    ringWidth = (180 - phase) * 70 / 90;
                    startAngle = 270;
                }
                setColor(ringColors[ring]);
                // Drawn twice one pixel apart for a two-pixel line. The 70-high box is centred 30
                // above the player.
                drawArc(player.posX - ringWidth / 2 - cameraX, player.posY - 30 - 35 - cameraY, ringWidth, 70, startAngle, 180);
                drawArc(player.posX - ringWidth / 2 + 1 - cameraX, player.posY - 30 - 35 - cameraY, ringWidth, 70, startAngle, 180);
            }
            // At 3 per frame a full turn takes 60 frames. Mode 1 steps by 4, so it takes 45.
            ringPhaseH = (ringPhaseH + 3) % 180;
            return;
        }
        if(mode == 1)
        {
            for(int ring = 0; ring < 3; ring++)
            {
                int phase = (ringPhaseV + ring * 15) % 180;
                int startAngle;
                if(reversed)
                {
                    if(phase < 90)
                    {
                        ringHeight = phase * 70 / 90;
                        startAngle = 180;
                    } else
                    {
                        ringHeight = (180 - phase) * 70 / 90;
                        startAngle = 0;
                    }
                } else
                if(phase < 90)
                {
                    ringHeight = phase * 70 / 90;
                    startAngle = 0;
                } else
                {
                    ringHeight = (180 - phase) * 70 / 90;
                    startAngle = 180;
                }
                setColor(ringColors[ring]);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - ringHeight / 2 - cameraY, 70, ringHeight, startAngle, 180);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - ringHeight / 2 + 1 - cameraY, 70, ringHeight, startAngle, 180);
            }
            ringPhaseV = (ringPhaseV + 4) % 180;
            return;
        }
        if(mode == 888)
        {
            // Mode 888 shares ringPhaseV with mode 1 but wraps it at 45. Phases where sin is 0 are
            // skipped so the division below never divides by zero.
            if(ringPhaseV == 0 || ringPhaseV == 180 || sin(ringPhaseV) == 0)
            {
                ringPhaseV = (ringPhaseV + 1) % 45;
                return;
            }
            int radius = 8960 / sin(ringPhaseV);
            int shift = 35 * cos(ringPhaseV) * sin(45) / sin(ringPhaseV) >> 8;
            System.out.println("r2  " + radius);
            System.out.println("r3  " + shift);
            if(reversed)
                drawArc(player.posX + shift - radius - cameraX, player.posY - 30 + shift - radius - cameraY, radius * 2, radius * 2, 135 - ringPhaseV, ringPhaseV * 2);
            else
                drawArc(player.posX - shift - radius - cameraX, player.posY - 30 - shift - radius - cameraY, radius * 2, radius * 2, 315 - ringPhaseV, ringPhaseV * 2);
            ringPhaseV = (ringPhaseV + 1) % 45;
        }
    }

    public static final boolean isStageA()
    {
        return stage == 6 || stage == 9 || stage == 8 || stage == 7;
    }

    public static final boolean isMenuScreen()
    {
        return stage == 0 || stage == 1;
    }

    public static final boolean isStageB()
    {
        return stage == 2 || stage == 3;
    }

    private static void tryApplyPair(int first, int second)
    {
        try
        {
            // applyPair gets the two arguments in swapped order.
            applyPair(second, first);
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
        if(transitionState != 2)
        {
            // Stages 7 to 9 move every layer at mapFrame. Other stages move the back layer at 1/8
            // and the middle layer at 1/4, and stage 10 draws only layer 1.
            if(stageIndex >= 7 && stageIndex <= 9)
            {
                if(mapData != null)
                {
                    drawMapScroll(mapFrame, 0, true);
                    drawMapLayer(mapFrame, 0, 2);
                }
                drawMapLayer(mapFrame, 0, 1);
            } else
            {
                if(stageIndex != 10 && mapData != null)
                    drawMapScroll(mapFrame >> 3, 0, true);
                if(stageIndex != 10 && mapData != null)
                    drawMapLayer(mapFrame >> 2, 0, 2);
                drawMapLayer(mapFrame, 0, 1);
            }
            // With debug on, '*' on the world map swaps the selection with level 11 and back,
            // keeping the old level in savedLevel.
            if(isHeld(2048) && worldMap && debugEnabled)
            {
                levelOverride = !levelOverride;
                if(levelOverride)
                {
                    savedLevel = selectedLevel;
                    selectedLevel = 11;
                } else
                    selectedLevel = savedLevel;
            }
        }
        if(!worldMap && transitionState < 2)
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
            if(selectedLevel != 0)
            {
                // Arrow frames alternate only while a matching key is newly pressed: 4112 is -3 or
                // '4', and 8256 is -4 or '6'. Any value % 1 is 0.
                sprites[33].drawAnimFrame(graphics, 16, blinkCounter % (isHeld(4112) ? 2 : 1), 65, 238, 0, 0, 0);
                sprites[33].drawAnimFrame(graphics, 12, blinkCounter % (isHeld(8256) ? 2 : 1), 173, 238, 0, 0, 0);
            }
            sprites[33].drawFrame(graphics, 69, 70, 235, 0, 0, 0);
            if(mapIntroPlaying)
            {
                sprites[33].drawAnimFrame(graphics, 9, animFrame % 4, 70, 235, 0, 0, 0);
                // mapIntroJustDone is true only on the frame the intro ends.
                if(animFrame % 4 == 3)
                {
                    mapIntroPlaying = false;
                    mapIntroDone = true;
                    mapIntroJustDone = true;
                    animFrame = 0;
                } else
                    mapIntroJustDone = false;
            }
            font.paletteIndex = 5;
            font.drawText(graphics, getString(0, 43) + " " + (stageIndex + 1), 120, 250, 3);
        }
        font.drawText(graphics, getString(0, !worldMap ? 41 : 44 + stageIndex), 120, !worldMap ? 260 : 283, 3);
        if(transitionState == 1)
        {
            drawWipeLines(worldMap ? 123 : 162, wipeWidth, 71);
            wipeWidth++;
            // Reaching 11 jumps to 12. drawWipeLines caps at 10, so the first two wipe-out frames
            // still draw full lines.
            if(wipeWidth >= 11)
            {
                wipeWidth = 12;
                transitionState = 2;
                transitionTimer = 0;
            }
        } else
        if(transitionState == 3)
        {
            wipeWidth--;
            drawWipeLines(worldMap ? 123 : 162, wipeWidth, 71);
            if(wipeWidth <= 0)
                transitionState = 0;
        } else
        if(transitionState == 2 || transitionState == 1 && wipeWidth >= 9)
        {
            // Fills between the black bands: y 71 to 194 on the world map, 71 to 227 otherwise.
            fillRect(0, 71, 240, 123 + (worldMap ? 0 : 33));
            Actor.drawSpinner(120, worldMap ? 120 : 145, 120, worldMap ? 120 : 145, 40, 35, 3 * animFrame, true);
            font.paletteIndex = 5;
            font.drawText(graphics, getString(0, 26), 120, 180 + (worldMap ? 0 : 25), 17);
        }
        if(worldMap)
        {
            byte pathLength = -1;
            // Worlds are numbered from 11 here. worldFirstLevels needs an entry for world + 1 to
            // mark the end of this world's levels.
            int world = currentWorld - 11;
            byte[] path = worldPaths[world];
            byte[] points = worldPoints[world];
            // Inside this world, the selected level's path entry limits the points drawn. Outside
            // it pathLength stays -1, which draws all points, as 0 does.
            if(worldFirstLevels[world + 1] - 1 >= selectedLevel)
                pathLength = path[selectedLevel - worldFirstLevels[world]];
            int point = 0;
            // In world 0 the first 4 points are hidden unless level 11 is selected.
            if(selectedLevel != 11 && world == 0)
                point = 4;
            for(; point < points.length >> 1 && (pathLength <= 0 || point < pathLength); point++)
            {
                int x = 120 + points[point << 1];
                int y = 235 + points[(point << 1) + 1];
                if(cursorState != 2 && cursorIndex == point)
                    drawBox(x - 2, y - 2, 4, 4, true, 15395562, 15480832);
                else
                    drawBox(x - 1, y - 1, 2, 2, true, 13079364, 4196354);
            }
            // Path entries are used as point indices, and the last entry is left out.
            for(int step = 0; step < path.length - 1; step++)
                sprites[33].drawFrame(graphics, 40, 120 + points[path[step] << 1], 235 + points[(path[step] << 1) + 1], 0, 0, 0);
            if(cursorState == 2)
                sprites[33].drawAnimFrame(graphics, 2, mapFrame % 8, 120 + stageMarkers[stageIndex << 1], 239 + stageMarkers[(stageIndex << 1) + 1] - 4, 0, 0, 0);
        }
        // On the world map the frame counter stops during a transition.
        if(transitionState == 0 || !worldMap)
            mapFrame++;
    }
}
