import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {

    static Sprite font;
    private static Image backgroundImage;
    public static Graphics graphics;
    public static boolean paused;
    static int barWidth;
    static int approxDistance;
    public static int[] pixelBuffer;
    public static long lastTime;
    static boolean needsRedraw = false;
    public static final int[] colorPalette = {0xFF00FF00, 0xFF00AA00, 0xFF07DEFF, 0xFF0043CA};
    public static int[] borderPoints = {0x49, 0x78, 0x78, 0x49, 0xA7, 0x78, 0x78, 0xA7, 0x49, 0x78, 0x4A, 0x78, 0x78, 0x4A, 0xA6, 0x78, 0x78, 0xA6, 0x4A, 0x78, 0x4B, 0x78, 0x78, 0x4B, 0xA5, 0x78, 0x78, 0xA5, 0x4B, 0x78};
    public static int fadeOffset = -41;
    public static int barFill2 = 60;
    public static int maxTime = 60;
    public static int cosTable;
    public static int fadeLevel;
    public static int animFrame;
    public static long startTime;
    public static long frameStart;
    public static int isSpecialIndex;
    public static int circleRadius;
    static final int[] dirTableX;
    static int gridX;
    static int gridY;
    static int gridZ;
    private static Sprite currentMenu;
    public static boolean confirmLeft;
    public static boolean cancelPending;
    public static boolean exitRequested;
    public static boolean backRequested;
    public static int stage;
    public static int unlockedStages;
    public static boolean selectRequested;
    public static boolean stageChosen;
    public static boolean inputReady;
    static byte[] saveData;
    public static int pageCounter;
    public static int pageState;
    public static int loadStep;
    public static int pageIndex;
    public static final int[] pageStarts;
    public static int cursorIndex;
    public static final byte[][] pagePaths;
    private static int currentPathIndex;
    private static int pathTarget;
    private static int pathPhase;
    private static boolean movingBack;
    private static int bannerY2;
    private static Player currentPlayer;
    public static boolean soundEnabled;
    private static int currentSound;
    private static int currentLoop;
    private static int midiCount;
    private static byte[][] soundData;
    static byte[] adpcmIndexTable;
    static short[] adpcmStepTable;
    protected static final byte[] riffHeader;
    protected static final byte[] waveTag;
    protected static final byte[] fmtTag;
    protected static final byte[] dataTag;
    protected static final byte[] fmtChunkSize;
    protected static final byte[] audioFormat;
    protected static final byte[] channels;
    protected static final byte[] sampleRate;
    protected static final byte[] byteRate;
    protected static final byte[] blockAlign;
    protected static final byte[] bitsPerSample;
    public static Image[] glowImages;

    private static void updateMenuInput() {
        int lengthIndex;
        drawMenu(true);
        if (pageState != 2) {
            showMessage(getString(0, 18), getString(0, 17));
        }
        // pathPhase 0 walks toward the next stage, and 1 carries the walk onto a new page. The
        // index moves by one per frame until it equals pathTarget.
        if (pathPhase != 2) {
            if (movingBack) {
                currentPathIndex--;
            } else {
                currentPathIndex++;
            }
            if (currentPathIndex == pathTarget) {
                pathPhase++;
                if (pathPhase == 1) {
                    if (movingBack) {
                        moveCursor(true);
                    } else {
                        moveCursor(false);
                    }
                    if (pageState == 1) {
                        if (movingBack) {
                            // Walking back onto a page starts at its last path entry and heads to
                            // the one before it. Walking forward starts at 0 and heads to its
                            // first entry.
                            lengthIndex = pagePaths[pageIndex - 11].length;
                            pathTarget = pagePaths[pageIndex - 11][lengthIndex - 2];
                            currentPathIndex = pagePaths[pageIndex - 11][lengthIndex - 1];
                        } else {
                            currentPathIndex = 0;
                            pathTarget = pagePaths[pageIndex - 11][0];
                        }
                    } else {
                        pathPhase = 2;
                    }
                }
            }
        }
        // Stage input is ignored while pathPhase is 0, so a started walk is never interrupted.
        if (pathPhase != 0) {
            if (pageState == 0) {
                if (isHeld(8256)) {
                    // Stepping past the last unlocked stage is refused, and the return also skips
                    // updateTransition for this frame.
                    if (unlockedStages <= cursorIndex) {
                        return;
                    }
                    pathPhase = 0;
                    movingBack = false;
                    updateSweepTarget();
                } else if (isHeld(4112)) {
                    // Stepping back from stage 0 is allowed only when all 11 stages are unlocked;
                    // it then wraps to stage 10.
                    if (cursorIndex == 0 && unlockedStages != 11) {
                        return;
                    }
                    movingBack = true;
                    pathPhase = 0;
                    updateSweepTarget();
                }
                if (isHeld(327712)) {
                    playTrack(-1);
                    if (inputReady) {
                        selectRequested = true;
                        animFrame = -1;
                    }
                } else if (stageChosen) {
                    stageChosen = false;
                    stage = cursorIndex;
                    setScreen(9);
                    GameObject.soundOn = false;
                    // soundOn was cleared just above, so this always stores 0.
                    writeSaveBytes(saveData, 772, (byte) (GameObject.soundOn ? 1 : 0));
                } else if (isHeld(0x00020000)) {
                    if (inputReady) {
                        exitRequested = true;
                        animFrame = -1;
                    }
                } else if (confirmLeft) {
                    confirmLeft = false;
                    backgroundImage = null;
                    currentMenu = null;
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
     * pageState 0.
     */
    private static void moveCursor(boolean reverse) {
        if (reverse) {
            cursorIndex--;
            if (cursorIndex < pageStarts[pageIndex - 11]) {
                pageIndex--;
                if (pageIndex < 11) {
                    pageIndex = 15;
                }
                pageState = 1;
                if (cursorIndex < 0) {
                    if (unlockedStages == 11) {
                        cursorIndex = 10;
                    } else {
                        pageIndex = 11;
                        cursorIndex = 0;
                        pageState = 0;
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
                pageState = 1;
                if (cursorIndex >= 11) {
                    if (unlockedStages == 11) {
                        cursorIndex = 0;
                    } else {
                        pageIndex = 15;
                        cursorIndex = 10;
                        pageState = 0;
                    }
                }
            }
        }
    }

    private static void updateSweepTarget() {
        int path = 0;
        int page = pageIndex - 11;
        int position;
        // pages 0 and 2 hold two stages, the others three
        for (position = 0; position < page; position++) {
            if ((position == 0) || (position == 2)) {
                path += 2;
            } else {
                path += 3;
            }
        }
        // path is the count of stages on earlier pages. For page 3 it is 2 + 3 + 2 = 7, so stage 8
        // is position 1 there.
        position = cursorIndex - path;
        currentPathIndex = pagePaths[page][position];
        // pathTarget is the neighbouring waypoint in the walk's direction, or 0 when stepping back
        // from the page's first stage.
        if ((position == 0) && movingBack) {
            pathTarget = 0;
        } else if (movingBack) {
            pathTarget = pagePaths[page][position - 1];
        } else {
            pathTarget = pagePaths[page][position + 1];
        }
    }

    /**
     * pageState 2 loads a page over 13 frames. Steps 0 to 2 do no work, steps 3 to 12 call
     * runSafely with 0 to 9, and step 11 also calls loadPage. A failing step is printed and the
     * count still advances, so loading never stalls.
     */
    private static void updateTransition() {
        if (pageState == 2) {
            try {
                if (loadStep >= 3) {
                    runSafely(pageIndex, loadStep - 3);
                }
                if (loadStep == 11) {
                    loadPage(pageIndex, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (loadStep == 12) {
                pageCounter = 0;
                pageState = 3;
                loadStep = 0;
                return;
            }
            loadStep++;
        }
    }

    private static void updateOptionsScreen() {
        int messageY;
        setClipRect(0, 0, 240, 320);
        if (cosTable == 6) {
            drawPanel2(0, 0, 240, 320);
        } else {
            drawMenu(false);
            updateTransition();
        }
        if (cosTable == 6) {
            setClipRect(0, 10, 240, 280);
        } else {
            setClipRect(0, 80, 240, 165);
        }
        String headerText = cosTable == 20 ? getString(0, 42) : getString(0, 28);
        messageY = cosTable == 6 ? 5 : 0;
        font.textOffset = messageY;
        // The header scrolls up one pixel per frame. Once drawText returns a negative value it
        // restarts at 240 or 280, depending on the screen.
        if (pageState == 0) {
            if (font.drawText(graphics, headerText, 120, bannerY2, 17, cosTable == 20 ? 180 : 180, 0, -1) < 0) {
                bannerY2 = cosTable == 20 ? 240 : 280;
            } else {
                bannerY2--;
            }
        }
        if (fadeLevel == 8) {
            showMessage(getString(0, 20), "");
        } else {
            showMessage(getString(0, 18), cosTable == 6 ? "" : getString(0, 17));
        }
        if (isHeld(0x00040000) && inputReady) {
            backRequested = true;
            animFrame = -1;
        }
        if (cancelPending && cosTable == 20) {
            cancelPending = false;
            setScreen(19);
            pageIndex = 11;
        }
        if (isJustPressed(0x00010020) || isJustPressed(0x8100)) {
            bannerY2 -= 4;
        }
        if (isHeld(0x00020000)) {
            if (inputReady) {
                exitRequested = true;
                animFrame = -1;
                return;
            }
        } else if (confirmLeft) {
            confirmLeft = false;
            backgroundImage = null;
            currentMenu = null;
            setScreen(2);
            pageIndex = 11;
        }
    }

    private static void loadSounds() {
        try {
            loadFile("/24");
            for (int i = 0; i < 18; i++) {
                byte[] temp;
                // Entries that read as null stay null, and playSound returns early for them.
                if ((temp = readResource(i)) != null) {
                    // entries from midiCount on are ADPCM and are decoded to WAV
                    if (i >= midiCount) {
                        temp = convertAdpcmToWav(temp);
                    }
                    soundData[i] = temp;
                }
            }
            finishLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void playSound(int flag, int loop) {
        if (flag != -1 && soundEnabled) {
            if (soundData[flag] == null) {
                return;
            }
            // A sound that is already playing under the same index is not restarted.
            if ((flag != currentSound) || (currentPlayer == null) || (currentPlayer.getState() != Player.STARTED)) {
                switch (flag) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                        // Other indices leave currentSound unchanged, so they are recreated on
                        // every call.
                        currentSound = flag;
                        break;
                }
                // Only one Player exists at a time, because the previous one is closed before the
                // next is made.
                stopSound();
                try {
                    InputStream byteStream;
                    (byteStream = new ByteArrayInputStream(soundData[flag])).reset();
                    // Indices below midiCount hold MIDI; the rest hold WAV decoded in loadSounds.
                    if (flag < midiCount) {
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
                    currentLoop = -1;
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
        int predictor, stepIndex, step, flag2, remaining;
        predictor = ((source[offset + 0] & 0xFF) | (source[offset + 1] << 8));
        stepIndex = source[offset + 2];
        // The header sample is itself the first output sample. With the 504 decoded nibbles this
        // gives 505 samples, or 1010 bytes.
        output[outOffset++] = (byte) (predictor & 0xFF);
        output[outOffset++] = (byte) (predictor >> 8);
        // Byte 3 of the block header is skipped, and the data nibbles start at byte 4.
        offset += 4;
        int currentOffset = 0;
        int flag = 0;
        int currentStep = adpcmStepTable[stepIndex];
        // 504 nibbles fill the remaining 252 bytes, so a block is exactly 4 + 252 = 256 bytes.
        remaining = 504;
        while (remaining > 0) {
            // Each data byte yields its high nibble first and its low nibble on the next pass.
            // flag keeps the byte between the two passes.
            if (currentOffset != 0) {
                step = flag & 0x0F;
            } else {
                flag = source[offset++];
                step = (flag >> 4) & 0x0F;
            }
            flag2 = currentOffset != 0 ? 0 : 1;
            // The index moves on before the delta is built, but the delta still uses currentStep,
            // which is the step of the previous index.
            stepIndex = stepIndex + adpcmIndexTable[step];
            if (stepIndex < 0) {
                stepIndex = 0;
            }
            // adpcmStepTable is read with this index, so it needs at least 89 entries.
            if (stepIndex > 88) {
                stepIndex = 88;
            }
            int indexShift = currentStep;
            int sign = (step & 0x0008);
            int magnitude = (step & 0x0007);
            // The delta is built from shifts as step/8 plus step, step/2 and step/4 for each
            // magnitude bit that is set. For step 16 and magnitude 5 it is 2 + 16 + 4 = 22.
            int delta = indexShift >> 3;
            if ((magnitude & 0x0004) != 0) {
                delta += indexShift;
            }
            if ((magnitude & 0x0002) != 0) {
                delta += indexShift >> 1;
            }
            if ((magnitude & 0x0001) != 0) {
                delta += indexShift >> 2;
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
            currentOffset = flag2;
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
        final int pcmSize = readLittleEndianInt(fileBytes, offset + 4);

        // Only whole 256-byte blocks are decoded, and a trailing partial block is dropped. A
        // 1000-byte chunk gives 3 blocks and 3030 PCM bytes.
        int blockCount = pcmSize >> 8;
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
        // A non-null audioDevice forces index 7. Codes not listed give -1, which playSound treats
        // as no sound.
        if (GameObject.audioDevice != null) {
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

    static final void loadMenuImages() {
        glowImages = new Image[11];
        // Stages 0, 1, 5 and 6 get the first four images, and stages 2, 3 and 5 to 8 get the other
        // seven. Slots that are not built stay null.
        if ((stage <= 1) || ((stage <= 6) && (stage >= 5))) {
            // Each buffer holds width × height pixels for the image built from it: 34 × 121 = 4114
            // and 21 × 73 = 1533.
            int[] temp = new int[4114];
            fillGradient(0, 0, 34, 74, 128, 6, 38, 53, temp, 34, 40959);
            glowImages[0] = Image.createRGBImage(temp, 34, 121, true);
            fillGradient(0, 0, 34, 74, 128, 6, 38, 53, temp, 34, 3325687);
            glowImages[2] = Image.createRGBImage(temp, 34, 121, true);
            int[] smallTemp = new int[1533];
            fillGradient(0, 0, 21, 49, 81, 3, 26, 30, smallTemp, 21, 40959);
            glowImages[1] = Image.createRGBImage(smallTemp, 21, 73, true);
            fillGradient(0, 0, 21, 49, 81, 3, 26, 30, smallTemp, 21, 3325687);
            glowImages[3] = Image.createRGBImage(smallTemp, 21, 73, true);
        }
        if ((stage > 1 && stage < 4) || (stage >= 5 && stage < 9)) {
            int[] temp = new int[2040];
            fillGradient(0, 0, 0, 101, 0, 250, 20, 0, temp, 20, 127993);
            glowImages[4] = Image.createRGBImage(temp, 20, 102, true);
            int[] smallTemp = new int[1632];
            fillGradient(0, 0, 0, 101, 0, 250, 16, 0, smallTemp, 16, 127993);
            glowImages[5] = Image.createRGBImage(smallTemp, 16, 102, true);
            int[] gradient1 = new int[1224];
            fillGradient(0, 0, 0, 101, 0, 250, 12, 0, gradient1, 12, 127993);
            glowImages[6] = Image.createRGBImage(gradient1, 12, 102, true);
            int[] gradient2 = new int[918];
            fillGradient(0, 0, 0, 101, 0, 250, 9, 0, gradient2, 9, 127993);
            glowImages[7] = Image.createRGBImage(gradient2, 9, 102, true);
            int[] gradient3 = new int[612];
            fillGradient(0, 0, 0, 101, 0, 250, 6, 0, gradient3, 6, 127993);
            glowImages[8] = Image.createRGBImage(gradient3, 6, 102, true);
            int[] gradient4 = new int[408];
            fillGradient(0, 0, 0, 101, 0, 250, 4, 0, gradient4, 4, 127993);
            glowImages[9] = Image.createRGBImage(gradient4, 4, 102, true);
            int[] gradient5 = new int[204];
            fillGradient(0, 0, 0, 101, 0, 250, 2, 0, gradient5, 2, 127993);
            glowImages[10] = Image.createRGBImage(gradient5, 2, 102, true);
        }
    }

    // Fills a band with the given colour and an alpha that fades from start to end value.
    static final void fillGradient(int x1, int y1, int x2, int y2, int startBandSize, int endBandSize, int startSlope, int endSlope, int[] colors, int width, int rgb) {
        // rgb must have a zero top byte, because the alpha is ORed into bits 24 to 31. The band
        // sizes are alpha values in 8.8 fixed point, and their integer part becomes the alpha.
        int index1, index, index2, band1, i;
        int band2;
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        int deltaSlope = endSlope - startSlope;
        int increment2;
        // When x2 equals x1 the band is drawn row by row. Each row is startSlope pixels wide, with
        // a 4-pixel soft edge on each side at 1/5 to 4/5 of the row's alpha.
        if (deltaX == 0) {
            index = y1 * width + x1;
            int increment = deltaY;
            index1 = startBandSize << 8;
            int endExpanded;
            endExpanded = endBandSize << 8;
            increment2 = (endExpanded - index1) / increment;
            for (int j = 0; j < increment; ++j) {
                index2 = index;
                band1 = 4;
                band2 = 0;
                while (band2 < band1) {
                    colors[index2] = rgb | (((index1 / 5) * (band2 + 1) & 0xFF00) << 16);
                    ++index2;
                    ++band2;
                }
                band1 = rgb | ((index1 & 0xFF00) << 16);
                while (band2 < (startSlope - 4)) {
                    colors[index2] = band1;
                    ++index2;
                    ++band2;
                }
                while (band2 < startSlope) {
                    colors[index2] = rgb | (((index1 / 5) * (startSlope - band2) & 0xFF00) << 16);
                    ++index2;
                    ++band2;
                }
                // Alpha rises over the first two thirds of the rows and then falls at twice that
                // rate. For 101 rows from 0 toward 250 the step is 633, the alpha peaks at 168 on
                // row 68, and it is 9 by row 100.
                if (j > ((increment * 2) / 3)) {
                    index1 -= increment2;
                    index1 -= increment2;
                } else {
                    index1 += increment2;
                }
                index += width;
            }
        } else {
            // Otherwise the band is drawn column by column. xSplit is rows per column and incSplit
            // is the change in column length, both in 8.8. The first call in loadMenuImages has 74
            // rows over 34 columns, giving xSplit 557 (about 2.18) and incSplit 112.
            int xSplit = (deltaY << 8) / deltaX;
            int incSplit = (deltaSlope << 8) / deltaX;
            int srcIndex = y1 * width + x1;
            index = 0;
            index1 = startBandSize << 8;
            int endExpanded;
            endExpanded = endBandSize << 8;
            // Alpha moves linearly across the columns. Going from 128 to 6 over 34 columns gives a
            // step of -918.
            increment2 = (endExpanded - index1) / deltaX;
            while (index < deltaX) {
                int rSum = index1;
                // The first column takes its alpha from endBandSize instead of startBandSize.
                if (index == 0) {
                    rSum = endExpanded;
                }
                index2 = srcIndex;
                band1 = rgb | ((rSum << 16) & 0xFF000000);
                band2 = ((startSlope << 8) + (incSplit * index)) >> 8;
                i = 0;
                while (i < band2) {
                    colors[index2] = band1;
                    index2 += width;
                    ++i;
                }
                index1 += increment2;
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
        final StringBuffer s = new StringBuffer(str);
        final int patternLength = pattern.length();
        final int[] idxPosn = new int[15];
        int i = 0;
        // Every match is deleted first, and each position is recorded in the already shortened
        // text. The -1 after the last match ends both loops.
        while ((idxPosn[i] = s.toString().indexOf(pattern)) != -1) {
            for (int j = 0; j < patternLength; j++) {
                s.deleteCharAt(idxPosn[i]);
            }
            i++;
        }
        i = 0;
        // Each earlier insertion pushes later positions right by replace.length(). For "a-b-c"
        // with "-" replaced by "+", the text becomes "abc" with positions 1 and 2. Inserting at 1,
        // then at 2 + 1 = 3, gives "a+b+c".
        while (idxPosn[i] != -1) {
            s.insert(idxPosn[i++], replace).toString();
            if (idxPosn[i] != -1) {
                idxPosn[i] += (replace.length() * i);
            }
        }
        if (idxPosn[0] != -1) {
            return s.toString();
        }
        // With no match the original string is returned unchanged.
        return str;
    }

}
