import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Dialog boxes, banners, screen transitions and camera scrolling.
final class GameCanvas extends Canvas implements Runnable {
    static Sprite font;
    public static Sprite[] sprites;
    public static Graphics graphics;
    public static boolean isPaused;
    static int screenState;
    static int nextScreenState;
    static int prevScreenState;
    public static int[] intBuffer;
    public static Image bufferImage;
    public static long lastFrameTime;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int decodeReverseBits = -256;
    public static int[] altColors = {64, 120, 120, 64, 176, 120, 120, 176};
    public static int fadeOffset = -41;
    public static int textSpeed = 60;
    public static int cosTable;
    public static int fadeLevel;
    public static final int[] screenSizes = {636, 420, 660, 480};
    public static int animFrame;
    public static long frameStart;
    public static long clearScreen;
    public static int counter;
    public static boolean inputLocked = false;
    static int currentLevel = -1;
    static int baseX;
    static int baseY;
    public static int effectX;
    public static int isSpecialIndex;
    public static int circleRadius;
    static final int[] dirTableX;
    static final int[] clearStrings;
    public static int cameraX;
    public static int countX;
    static final int[] ringColors;
    public static int cameraX2;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int cursorPos;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static int easeSpeed;
    public static int lockMode;
    public static int moveState;
    public static int fadeTimer;
    public static boolean isIntro;
    public static int[] cameraBounds;
    public static boolean forceScroll;
    public static boolean clamped;
    public static boolean clampedLeft;
    public static boolean clampedRight;
    public static boolean borderFlag;
    public static boolean clampedBottom;
    public static boolean cameraSnapped;
    public static boolean actorsDirty;
    public static int actorState;
    public static boolean forceFollow;
    public static int scriptMode;
    public static boolean followHorizontal;
    public static int cameraCenterY;
    public static int verticalEdge;
    public static int cameraMode;
    public static final int[] easeTable;
    public static Actor playerActor;
    static int gridY;
    static int gridZ;
    public static boolean isReady;
    public static int selectedItem;
    public static final int[] colorTable;
    static final int[] comboTable;
    public static int stage;
    public static int animX;
    public static int animY;
    public static boolean holdCurtain;
    public static String message;
    public static String dialogTextBuffer;
    public static int barFill2;
    public static int dialogStartX;
    public static int dialogStartY;
    public static int barHeight;
    public static int bonusTimer;
    public static int combo;
    public static int textOffset;
    public static int actorIds;
    public static int actorOffsets;
    public static int menuIndex;
    public static final int[] highlightColors;
    public static Actor player;
    public static boolean isLoaded;
    public static int mapHeight;
    private static String[][] labels;
    static int textIndex;
    public static boolean effectActive;
    public static int effectId;
    public static int effectTimer;
    protected static final byte[] fmtTag;

    /**
     * Actor.combo 1 fires event 57 once no message is up and moves to 2. In 2, a key in mask
     * 131072 closes the message, opens screen 31 and returns combo to 0.
     */
    static final void tickMessage() {
        if (message != null) {
            drawDialog(0);
            // currentLevel is the frame counter drawDialog uses for its opening animation.
            currentLevel++;
            if (Actor.combo == 2) {
                if (isHeld(131072)) {
                    Actor.combo = 0;
                    message = null;
                    resetState();
                    setScreen(31);
                }
            }
        } else {
            resetState();
            if (Actor.combo == 1) {
                Actor.triggerEvent(0, 57, true);
                Actor.combo = 2;
            }
        }
    }

    /**
     * Beam effect clocked by currentLevel. It grows until step 8, pulses until 32 + n, narrows
     * until 56 + 2n and shrinks until 64 + 2n. After that it runs its finishing branch on every
     * call.
     */
    static final void drawCurtain(int colorIndex, boolean advance, int n) {
        setColor(-2013265920);
        fillRect(0, 0, 240, 320);
        int n2 = baseX - cameraX2 + 0;
        int n3 = baseY - cameraY + 0;

        // While holdCurtain is set and advance is false, no phase moves on and the curtain repeats
        // its current frame.
        if (advance || !holdCurtain)
            currentLevel++;

        // curtain grows upwards from the anchor point
        if (currentLevel <= 8) {
            final int n4 = n3 << 8;
            final int n5 = 8;
            // This is the anchor height scaled by currentLevel / 8 in 8.8 fixed point. With n3 =
            // 200 and currentLevel = 4: (51200 / 8 * 4) >> 8 = 100 pixels.
            final int n6 = (n4 / n5 * currentLevel >> 8);
            setColor(dirTableX[colorIndex]);
            fillRect(n2 - 15, n3 - n6, 30, n6);
            setColor(clearStrings[colorIndex]);
            fillRect(n2 - 15 - 16, n3 - n6, 16, n6);
            fillRect(n2 + 15, n3 - n6, 16, n6);
        }

        // make the sides of the curtain pulse
        else if (currentLevel <= 32 + n) {
            final int n7 = 8;
            final int n8 = currentLevel - n7 + n - 1;
            // Folding the step gives 0,1,2,3,3,2,1,0, a triangle wave, so the pulse swells and
            // shrinks without a jump.
            int n9 = n8 % 8;
            if (n9 > 3)
                n9 = 7 - n9;

            // Each fold step adds 160/256 of a pixel. At n9 = 3 this is 480 >> 8 = 1, so the
            // column narrows by at most one pixel per side.
            final int n10 = 3840 * n9 / 24 >> 8;
            final int n11 = 2048 * n9 / 24 >> 8;
            setColor(dirTableX[colorIndex]);
            fillRect(n2 - 15 + n10, 0, (15 - n10) << 1, n3);
            setColor(clearStrings[colorIndex]);
            // Shift binds looser than minus, so 8 - n11 << 1 means (8 - n11) * 2. That is a
            // 16-pixel strip, or 14 pixels when n11 is 1.
            fillRect(n2 - 15 - (8 - n11 << 1) + n10, 0, 8 - n11 << 1,
                    n3);
            fillRect(n2 + 15 - n10, 0, 8 - n11 << 1, n3);
        }

        // narrow the curtain
        else if (currentLevel <= 56 + n * 2) {
            final int n13 = currentLevel - 32 - 1 + n * 2;
            // With n = 0 the last step has n13 = 23, giving n14 = 14 and n15 = 7. The column ends
            // 2 pixels wide, matching the 2-pixel beam of the next phase.
            final int n14 = 3840 * n13 / 24 >> 8;
            final int n15 = 2048 * n13 / 24 >> 8;
            setColor(dirTableX[colorIndex]);
            fillRect(n2 - 15 + n14, 0, (15 - n14) << 1, n3);
            setColor(clearStrings[colorIndex]);
            fillRect(n2 - 15 - (8 - n15 << 1) + n14, 0, 8 - n15 << 1,
                    n3);
            fillRect(n2 + 15 - n14, 0, 8 - n15 << 1, n3);
        }

        // shrink the remaining beam downwards
        else if (currentLevel <= 64 + n * 2) {
            final int n16 = 8;
            // With n = 0 this runs from n3 / 8 at currentLevel 57 to the full n3 at 64, so the
            // beam reaches zero height on the last step.
            final int n17 = (currentLevel - 56 + n * 2) * ((n3 << 8) / n16) >> 8;
            setColor(dirTableX[colorIndex]);
            fillRect(n2 - 1, 0, 2, n3 - n17);
        }

        // end effect
        else {
            drawBanner2();
            if (advance) {
                if (message != null) {
                    holdCurtain = false;
                    // Clears bit 0x1000 of the player's flags, the same bit drawTransition sets on
                    // summons, before entering state 14.
                    player.flags &= 0xFFFFEFFF;
                    setState(14);
                } else {
                    resetState();
                }
            } else {
                effectActive = false;
                effectId = -1;
                effectTimer = 0;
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
     * n is subtracted from currentLevel so the opening animation can start later than frame 0.
     */
    public static final void drawDialog(final int n) {
        final int n2 = currentLevel - n;
        if (n2 <= 8) {
            // The box grows from the screen centre (120, 160). At n2 = 8 it spans x 0..240, y
            // 0..32, and the next frame jumps to the full 240x70 panel.
            final int n3 = 120 - 15 * n2;
            final int n4 = 160 - 20 * n2;
            final int n5 = 15 * n2 * 2;
            final int n6 = 4 * n2;
            drawPanel(n3, n4, n5, n6);
        } else {
            drawPanel(0, 0, 240, 70);
            sprites[33].drawFrame(graphics, 23, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 240, 0, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 39, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 24, 201, 0, 1, 0, 0);
            font.lineGap = 5;
            font.drawWrappedText(graphics, message, 25, 10, 20, 180, textOffset, 3);
            sprites[33].drawAnimFrame(graphics, 6, animFrame % 6 >> 1, 232, 55, 0, 0, 0);
            // actorIds counts unread lines. Each press scrolls three, matching the 3 passed to
            // drawWrappedText, and only the last page closes the box. In combo 2 the last page
            // stays until tickMessage sees its own key.
            if (isHeld(327712)) {
                if (actorIds > 3) {
                    actorIds -= 3;
                    textOffset += 3;
                } else if (Actor.combo != 2) {
                    message = null;
                    clearKeyState();
                }
            }
        }
        if (Actor.combo != 2) {
            showMessage("", getText(0, 17));
        }
    }

    public static final void drawIntro2() {
        final int n2 = cameraX;
        applyClip(0, 0, 240, 320);

        // count when the box is expanding
        if (n2 <= 4) {

            // cameraX counts frames here. The box centre slides from (dialogStartX, dialogStartY)
            // toward (120, 35), the centre of the final 240x70 panel. At n2 = 4 it has covered 4/5
            // of the way and measures 192x56.
            final int n3 = dialogStartX + (120 - dialogStartX) * n2 / 5;
            final int n4 = dialogStartY + (35 - dialogStartY) * n2 / 5;

            // size of the box when the banner is expanding
            final int n5 = 24 * n2;
            final int n6 = 7 * n2;

            drawPanel(n3 - n5, n4 - n6, n5 * 2, n6 * 2);
        } else {
            boolean bonus = false;
            // The icon shows for any bonusTimer up to 2 except -1. With it on the left, text
            // starts at x 55 instead of 5 and wraps 5 pixels narrower.
            if (bonusTimer != -1 && bonusTimer <= 2) {
                bonus = true;
            }

            drawPanel(0, 0, 240, 70);
            sprites[33].drawFrame(graphics, 24, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 240, 3, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 240, 0, 1, 0, 0);

            if (GameCanvas.combo == 0) {
                if (bonus) {
                    sprites[42].drawFrame(graphics, bonusTimer, 3, 10, 0, 0, 0);
                }
                GameCanvas.font.drawText(graphics, GameCanvas.dialogTextBuffer, bonus ? 55 : 5, 10, 20);
                GameCanvas.font.lineGap = 5;
                GameCanvas.font.drawWrappedText(graphics, GameCanvas.message, bonus ? 55 : 5, 23, 20, bonus ? 175 : 180,
                        textOffset, 2);

            } else {

                if (bonus) {
                    sprites[42].drawFrame(graphics, bonusTimer, 237, 10, 1, 0, 0);
                }

                GameCanvas.font.drawText(graphics, GameCanvas.dialogTextBuffer, 15, 10, 20);
                GameCanvas.font.lineGap = 5;
                GameCanvas.font.drawWrappedText(graphics, GameCanvas.message, 15, 23, 20, bonus ? 175 : 180, textOffset, 2);
            }
            sprites[33].drawAnimFrame(graphics, 6, animFrame % 6 >> 1,
                    (GameCanvas.combo == 0) ? 230 : 190, 55, 0, 0, 0);
        }

        // count when the box is expanding
        ++cameraX;

        // While cosTable is 14, keys are ignored and the box stays until something else clears
        // message.
        if (cosTable != 14) {
            if (isHeld(327712)) {
                // Two lines per page, matching the line count passed to drawWrappedText.
                if (actorIds > 2) {
                    actorIds -= 2;
                    textOffset += 2;
                } else {
                    message = null;
                    resetState();
                    clearKeyState();
                }
            }
        }
    }

    public static final void drawBanner() {
        final int n = 2;
        // The panel sits on the bottom edge with a 2-pixel margin below.
        final int n2 = 320 - barHeight - n;
        drawPanel(0, n2, 240, barHeight);
        sprites[33].drawFrame(graphics, 23, 0, n2, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, 240, n2, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39, n2, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, 201, n2, 1, 0, 0);
        GameCanvas.font.lineGap = 5;
        GameCanvas.font.drawWrappedText(graphics, GameCanvas.message, 120, barFill2, 3, 180, 0, -1);
    }

    static final void drawFadeIn() {
        int transparency = 0;
        if (countX <= 10) {
            // Only the top byte survives the mask. 1677721 << 8 is about a tenth of 2^32, so the
            // byte climbs about 25 per frame: countX 5 gives 127, countX 10 gives 255.
            final int fadeColor = ~0xffffff & 1677721 * countX << 8;
            setColor(fadeColor);
            fillRect(0, 0, 240, 320);
        } else if (countX <= 100) {
            setColor(0);
            fillRect(0, 0, 240, 320);
            if (countX <= 30) {
                // 838860 / 65536 is about 12.8 per frame, giving 0 at countX 10 and 255 at 30. The
                // fade out mirrors it from 81 to 100, where it reaches 1. From 31 to 80 alpha
                // stays off and the text is drawn solid.
                transparency = 838860 * (countX - 10) >> 16;
            }
            else if (countX > 80) {
                transparency = 256 - (838860 * (countX - 80) >> 16);
            }
            if (countX <= 30 || countX > 80) {
                GameCanvas.font.alphaEnabled = true;
                GameCanvas.font.alpha = transparency;
            }
            GameCanvas.font.lineGap = 5;
            GameCanvas.font.drawWrappedText(graphics, labels[12][15], 120, 120, 17, 175, 0, -1);
            // Alpha is switched off again so later text on the shared font is drawn solid.
            GameCanvas.font.alphaEnabled = false;
        } else {
            setColor(0);
            fillRect(0, 0, 240, 320);

            // This branch is first reached at countX 101, where the screen changes to 6.
            freeAllResources();

            setScreen(6);
            animY = 160;
            animX = 0;

        }
        ++countX;
    }

    static final void drawColorFade() {
        // The low 24 bits are forced to white. 3276 << 16 is about a twentieth of 2^32, so the top
        // byte rises about 12.8 per frame and is 255 at countX 20.
        final int n = 0xffffff | 3276 * countX << 16;
        setColor(n);
        fillRect(0, 0, 240, 320);
        ++countX;
        // The test uses ==, so the reset fires only on the frame countX reaches exactly 20. The
        // fill still runs on later calls.
        if (countX == 20) {
            resetState();
            resetGameData(false);

            effectActive = false;
            effectId = -1;
            effectTimer = 0;
        }
    }

    static final void drawRings(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (int i = 0; i < n; ++i) {
            // Two neighbouring rings share a colour, so ringColors needs (n + 1) / 2 entries.
            setColor(ringColors[i >> 1]);
            drawArc(n2 - i, n3 - i, n4 + 2 * i, n5 + 2 * i, 0, 360);
        }
    }

    static final void drawCircleWipe() {
        if (circleRadius < 240) {
            circleRadius += 30;
            // Shift binds looser than minus, so the top byte is (60928 - 54 * r) >> 8. It goes
            // from 231 at radius 30 down to 187 at 240.
            int n = 60928 - 54 * circleRadius << 16 & ~0xffffff;
            setColor(n);
            fillArc(effectX - circleRadius, isSpecialIndex - circleRadius, 2 * circleRadius, 2 * circleRadius, 0, 360);
            player.onWipeStep();
            n = circleRadius / 3;
            // Twenty 2-degree rays sit every 18 degrees, offset by 9. Each is a third of the
            // radius plus up to a quarter of that at random, so the rays flicker each frame.
            for (int i = 0; i < 20; ++i) {
                final int n2 = n + randomRange(0, n >> 2);
                setColor(-9150);
                fillArc(effectX - n2, isSpecialIndex - n2, n2 * 2, n2 * 2, 360 * i / 20 + 9, 2);
            }
            return;
        }
        // The radius stays at 240 from here on, so each later call runs onWipeEnd again until
        // circleRadius drops below 240.
        player.onWipeEnd();
    }

    /**
     * cp selects the action run when the wipe finishes. Values 0..2 also draw a solid disc, and 1
     * and 4 use the second ray colour.
     */
    public static final void drawTransition(final int cp, final int x, final int y, final int step) {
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
            if (cp >= 0 && cp <= 2) {
                fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            }
            final int rayBase = radius >> 2;

            if (cp != 4 && cp != 1) {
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
            if (cp == 0) {
                if (player.state == 38) {
                    player.spawn(39, 17, 9, player.facingLeft ? -30 : 30, -20, 302, false);
                }
                resetState();
            } else if (cp == 1) {
                if (player.state == 44) {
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
                    Actor.projectiles[0] = player.spawn(39, 17, 17, player.facingLeft ? -10 : 10, -48, 302, false);
                    Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
                    Actor.projectiles[0].activate();
                }
                resetState();
            } else if (cp == 2) {
                player.spawn(39, 17, 67, player.facingLeft ? -30 : 30, -30, 302, false);
                resetState();
            } else if (cp == 3) {

                if (Actor.trySpend(Actor.costs[Actor.slotTypes[Actor.selectedSlot]])) {
                    Actor.attackType = 0;
                    Actor.attackPhase = 2;
                    player.playAnimation(24);
                    Actor.summonCount = Actor.summonCounts[Actor.slotTypes[0]];
                    Actor.summons = new Actor[Actor.summonCount];
                    for (int i = 0; i < Actor.summonCount; ++i) {
                        Actor.summons[i] = player.spawn(39, 17, 35, 0, -22, 302, false);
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
                // When actorOffsets is 14 the state is kept, so the summon sequence continues.
                if (actorOffsets != 14) {
                    resetState();
                }
            } else if (cp == 4) {
                // attackType and attackPhase are set even if trySpend fails, whereas cp 3 sets
                // them only after paying.
                Actor.attackType = 1;
                Actor.attackPhase = 2;
                if (Actor.trySpend(Actor.costs[Actor.slotTypes[Actor.selectedSlot]])) {
                    player.playAnimation(32);
                    if (Actor.projectiles == null) {
                        Actor.projectiles = new Actor[4];
                    }
                    // Unlike cp 1, slot 0 is not cleared here; it is overwritten below.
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
                        Actor.projectiles[0] = player.spawn(39, 17, 16, offset, -50, 302, false);
                        Actor.projectiles[1] = player.spawn(39, 17, 16, -offset, -70, 302, false);
                        Actor.projectiles[2] = player.spawn(39, 17, 16, -offset, -30, 302, false);
                        for (int i = 0; i < 3; ++i) {
                            final Actor actor2 = Actor.projectiles[i];
                            actor2.flags |= 0x10;
                            Actor.projectiles[i].speedX = (Actor.projectiles[i].facingLeft ? -2560 : 2560);
                            Actor.projectiles[i].activate();
                        }
                    } else {
                        int n2;
                        if (Actor.slotTypes[Actor.selectedSlot] == 2) {
                            n2 = 17;
                        } else {
                            n2 = 16;
                        }
                        Actor.projectiles[0] = player.spawn(39, 17, n2, player.facingLeft ? -10 : 10, -50, 302, false);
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

    public static final void drawPulse(final int mode, final int x, final int y) {
        // The radius shrinks as charge builds: 100 at chargeTime 0, 50 at 225, 0 at 450.
        final int n = 100 * (450 - Actor.chargeTime) / 450;

        final int color;
        if (mode == 1) {
            color = 5882111;
        } else {
            color = 16768066;
        }

        graphics.setColor(color);

        for (int i = 0; i < 20; ++i) {
            final int ray = n + randomRange(0, n >> 1);
            fillArc(x - ray, y - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
        }
    }

    private static void resetCamera() {
        // In scripted mode on stage type 2 or stage 9, the script owns the camera, so nothing is
        // reset.
        if (scriptMode != -1 && comboTable[stage] == 2) {
            return;
        }
        if (scriptMode != -1 && stage == 9) {
            return;
        }
        cameraY = 0;
        cameraX2 = 0;
        targetY = 0;
        targetX = 0;
        cursorPos = 0;
        velocityX = 0;
        isIntro = false;
        easeSpeed = 0;
        updateCamera(1);
    }

    /**
     * n is a bit set. Bit 0 follows the player directly, and clearing it forces a snap at the end.
     * Bit 2 lets horizontal easing run while the player stands still.
     */
    public static final void updateCamera(final int n) {
        boolean flag = false;
        if (isCameraLocked()) {
            flag = true;
        }

        // if this if is true, all the instructions are skipped
        if (player == null || actorOffsets == 18 || actorOffsets == 17) {
            return;
        }

        boolean snapVertical = false;
        clamped = false;
        clampedLeft = false;
        clampedRight = false;

        clampedBottom = false;

        borderFlag = false;

        // check out of the stage borders
        if (scriptMode == -1 && !flag) {

            if (playerActor != null) {

                // bounds hold left, top, right, bottom, the same layout updateCameraBounds writes
                // into cameraBounds.
                if (cameraX2 + 240 > playerActor.bounds[2]) {
                    clampedRight = true;
                    clamped = true;
                }

                if (cameraX2 < playerActor.bounds[0]) {
                    clampedLeft = true;
                    clamped = true;
                }

                if (cameraY + 320 > playerActor.bounds[3]) {
                    clampedBottom = true;
                    clamped = true;
                }

                if (cameraY < playerActor.bounds[1]) {
                    borderFlag = true;
                    clamped = true;
                }

            }
        }

        if (clamped) {

            if (actorsDirty) {
                // force snap camera
                targetY = (player.posY - 220);
                // A horizontal clamp picks the side from the player's motion, or from facing when
                // speedX is 0. A vertical clamp pins targetY to the matching bound instead.
                if (!(borderFlag || clampedBottom)) {
                    if (player.speedX < 0 || (player.speedX == 0 && player.facingLeft)) {
                        targetX = (boundRight - 240);
                    } else {
                        targetX = boundLeft;
                    }
                } else if (borderFlag) {
                    targetY = boundTop;
                } else {
                    targetY = boundBottom - 320;
                }
                cameraSnapped = true;
            } else if (gridY == 0) {
                targetY = player.posY - 220;
            }
            cameraCenterY = targetY + 100;
            if (clampedLeft || clampedRight) {
                cameraX2 = targetX;
            }
            if (borderFlag || clampedBottom) {
                cameraY = (targetY);
            }
            // The camera snaps right away only when both gridY and gridZ are zero or less.
            if (gridY <= 0 && gridZ <= 0) {
                snapCamera();
            }
        } else {
            cameraSnapped = false;
        }

        snapVertical = false;

        if (!isIntro && !flag) {
            boolean b3 = false;
            boolean b4 = false;
            if (cameraSnapped) {
                b3 = true;
                b4 = true;
            }
            if (scriptMode != -1) {
                if (actorState == 0 || actorState == 3 || (actorState >= 4 && followHorizontal)) {
                    b3 = true;
                }
                b4 = true;
            }
            if (stage == 9) {
                if (scriptMode != -1 && actorState >= 4 && followHorizontal) {
                    b3 = true;
                    b4 = false;
                }
                if (scriptMode != -1 && actorState >= 4 && (!followHorizontal || forceFollow)) {
                    b3 = true;
                    b4 = true;
                    forceFollow = false;
                }
            }
            if (!b3) {
                if (player.facingLeft) {
                    // Facing left puts the player at screen x 160, facing right at 80, leaving 160
                    // pixels of view ahead.
                    targetX = player.posX - 160;
                } else {
                    targetX = player.posX - 80;
                }
                // fadeTimer keeps last frame's moveState. Reaching the target from state 0 or 1
                // gives 1, which freezes horizontal motion below. Once moveState is 2 it stays 2
                // while on target.
                fadeTimer = moveState;
                moveState = 0;
                if (!player.isLocked && Actor.focusActor == null) {
                    if (Math.abs(targetX - cameraX2) <= 0) {
                        if (fadeTimer != 2) {
                            moveState = 1;
                        } else {
                            moveState = 2;
                        }
                    } else {
                        moveState = 2;
                    }
                }
            }
            if (!b4) {
                verticalEdge = -1;
                player.updateBounds();
                // This is a dead zone: vertical follow starts only when the player's top reaches
                // screen row 100 or posY reaches row 190.
                if (player.bounds[1] <= cameraCenterY) {
                    verticalEdge = 0;
                }
                if (player.posY >= cameraCenterY + 90) {
                    verticalEdge = 1;
                }
                if ((player.speedY < 0 || player.isBlocked(true) || Actor.focusActor != null || player.isDashing) && verticalEdge == 0) {
                    snapVertical = true;
                } else if ((player.speedY > 0 || player.isBlocked(false) || Actor.focusActor != null || player.isDashing) && verticalEdge == 1) {
                    snapVertical = true;
                }
                if (snapVertical) {
                    if (verticalEdge == 0) {
                        cameraCenterY = player.bounds[1];
                    } else {
                        cameraCenterY = player.bounds[3] - 90;
                    }
                    targetY = cameraCenterY - 100;
                }
            }
            easeSpeed = 14;
            if (((n & 0x1) != 0x0) && (scriptMode == -1 || comboTable[stage] != 2)
                    && (scriptMode == -1 || stage != 9)) {
                if (player.facingLeft) {
                    targetX = player.posX - 160;
                } else {
                    targetX = player.posX - 80;
                }
                if (targetX < 0) {
                    targetX = 0;
                }

                if (comboTable[stage] == 3 && stage != 9) {
                    targetY = 0;
                } else {
                    targetY = player.posY - 220;
                }

                // The bottom clamp runs first, so on a map shorter than 320 the top clamp wins and
                // targetY ends at 0.
                if (targetY + 320 > mapHeight) {
                    targetY = mapHeight - 320;
                }
                if (targetY < 0) {
                    targetY = 0;
                }
                // cameraMode 0 jumps straight to the target; otherwise both axes ease through
                // approachValue.
                if (cameraMode == 0) {
                    cameraY = targetY;
                    cameraX2 = targetX;
                    velocityX = 0;
                    cursorPos = 0;
                } else {
                    velocityX = approachValue(velocityX, targetX - cameraX2, easeSpeed, 2);
                    cursorPos = approachValue(cursorPos, targetY - cameraY, 32, 2);
                }
                cameraCenterY = targetY + 100;
            } else {
                // scripted horizontal pan
                if (Actor.panActive && lockMode != 1 && scriptMode == -1) {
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
                        if (Math.abs(panX - cameraX2) < 40) {
                            if (targetX != panX) {
                                targetX = panX;
                                Actor.panMode = 0;
                            } else {
                                ++Actor.panStep;
                                Actor.panActive = false;
                            }
                        } else if (Math.abs(cameraX2 - player.posX + 120) > 2) {
                            targetX = player.posX - 120;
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
                        if (Math.abs(cameraX2 - panX) > 2) {
                            targetX = panX;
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
                if (player.speedX != 0 || (n & 0x4) != 0x0 || Actor.focusActor != null || player.isDashing || scriptMode != -1 || forceScroll || Actor.panActive || (player.mountType == 1
                        && Actor.areaType == 2 && Actor.areaId == 70)) {
                    if (Actor.panActive && scriptMode == -1) {
                        // easeTable holds the first easing argument for panMode 0..2 and the
                        // second three entries later, so it needs at least six values.
                        velocityX = approachValue(velocityX, targetX - cameraX2, easeTable[Actor.panMode], easeTable[Actor.panMode + 3]);
                    } else if (moveState == 2) {
                        velocityX = approachValue(velocityX, targetX - cameraX2, 12, 2);
                    } else {
                        velocityX = approachValue(velocityX, targetX - cameraX2, easeSpeed, 2);
                    }
                } else {
                    velocityX = 0;
                }

                // Horizontal motion is dropped while moveState is 1, and on the frame after it
                // falls back to 0.
                if (moveState == 1 || (moveState == 0 && fadeTimer == 1)) {
                    velocityX = 0;
                }

                cursorPos = approachValue(cursorPos, targetY - cameraY, 32, 2);
                if (scriptMode != -1 && actorState == 1) {
                    // Scripted actorState 1 replaces the vertical step with a faster ease.
                    cursorPos = approachValue(cursorPos, targetY - cameraY, 40, 15);
                }

                // A snapped or frozen camera still moves vertically.
                if (!cameraSnapped && !Actor.cameraFrozen) {
                    cameraX2 += velocityX;
                }
                cameraY += cursorPos;

                if (scriptMode != -1 && actorState >= 4) {
                    if (followHorizontal) {
                        cameraX2 = targetX;
                    } else {
                        cameraY = targetY;
                    }
                }
            }
        }

        if (Actor.bossMode && Actor.bossCentered) {
            // Boss centring overrides everything above and puts the player at screen centre (120,
            // 160).
            cameraX2 = player.posX - 120;
            cameraY = player.posY - 160;
        }

        // A locked camera skips snapping and leaves cameraBounds unchanged.
        if (flag) {
            adjustCamera();
        } else {
            // cameraMode 1 lasts one call, since it is reset to 0 right after the snap.
            if ((n & 0x1) == 0x0 || cameraMode == 1 || actorsDirty) {
                snapCamera();
                cameraMode = 0;
            }
            updateCameraBounds();
        }
    }

    public static final void updateCameraBounds() {
        cameraBounds[0] = cameraX2;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX2 + 240;
        cameraBounds[3] = cameraY + 320;
    }

    public static final void clampCamera() {
        // A bound of 0 or less means no limit on that side. If both sides are broken, left wins
        // over right and top over bottom. With boundRight 1000 the camera stops at x 760.
        if (boundLeft > 0 && cameraX2 < boundLeft) {
            cameraX2 = boundLeft;
        } else if (boundRight > 0 && cameraX2 > boundRight - 240) {
            cameraX2 = boundRight - 240;
        }
        if (boundTop > 0 && cameraY < boundTop) {
            cameraY = boundTop;
        } else if (boundBottom > 0 && cameraY > boundBottom - 320) {
            cameraY = boundBottom - 320;
        }
    }

    public static final void snapCamera() {
        clampCamera();
        adjustCamera();
        // Within 80 pixels of an edge and moving away from it, the camera stays pinned to that
        // edge instead of following.
        if (player.posX - 80 <= boundLeft && player.speedX > 0
                && scriptMode == -1 && gridY <= 0) {
            cameraX2 = boundLeft;
        } else if (player.posX + 80 > boundRight && player.speedX < 0
                && scriptMode == -1 && gridY <= 0) {
            cameraX2 = boundRight - 240;
        }
    }
}
