import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
	static Sprite font;
	public static Sprite[] sprites;
	private static Image backgroundImage;
	public static Graphics graphics;
	public static boolean running;
	static int screenWidth;
	static int screenHeight;
	public static int[] sinTable;
	public static Image bufferImage;
	public static long lastTime;
	public static int pointerX = 0;
	public static int[] altColors = { 0x40, 120, 120, 0x40, 0xb0, 120, 120, 0xb0 };
	public static boolean settingFlag = false;
	public static int lives = 5;
	public static int barFill1 = 60;
	public static int barMax1 = 60;
	public static int barStep1 = 0;
	public static int barFill2 = 60;
	public static int maxTime = 60;
	public static int barStep2 = 0;
	public static int coinPool = 0;
	public static long lastSaveTime = 0;
	public static int currentScreen;
	public static int fadeLevel;
	public static final int[] screenSizes = { 636, 420, 660, 480 };
	public static int animFrame;
	public static long startTime;
	public static long frameStart;
	public static int counter;
	public static boolean censored = false;
	public static int cameraX;
	public static int cameraY;
	public static int textBase;
	public static boolean isIntro;
	public static int finishMode;
	public static int cameraMode;
	public static Actor playerActor;
	static int[] buttonOrder;
	private static boolean resultMode;
	private static boolean singleActionMode;
	private static Sprite currentMenu;
	public static int menuTick;
	public static int stage;
	public static int animX;
	public static int animY;
	public static int sceneType;
	public static Actor player;
	public static Actor boss;
	public static int mapWidth;
	public static int mapHeight;
	static byte[] compressedData;
	static byte[] decompressedData;
	private static short[] lzmaProbs;
	private static int menuIndex;
	public static int actionIndex;
	private static byte[][] actionTable;
	public static int cursorY;
	public static boolean selectAnimating;
	public static boolean selectAnimDone;
	public static boolean selectConfirmed;
	static int blinkCounter;
	public static byte[][][] scriptData;
	public static short[] scriptIds;
	public static short[] scriptFrames;
	public static int[][] scriptOffsets;
	public static boolean clearMessage;
	public static boolean skipRequested;
	public static boolean skipAllowed;
	public static boolean afterScriptFlag;
	public static int afterScriptIndex;
	public static int loopScriptCount;
	public static int[] loopScripts;
	public static byte[] loopScriptModes;
	public static boolean autoSave;
	static final int[] opcodeSizes;
	static int bannerIndex;
	static boolean bannerVisible;
	static boolean bannerHidden;
	static int bannerX;
	static int bannerY;
	static final int[] bannerKeys;
	static boolean forceScriptEnd;
	static boolean debugEnabled;
	public static boolean toggleOption;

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
		decompressedData = new byte[outSize];
		lzmaProbs = new short[numProbs];
		decodeLzmaBody(numProbs * 2, lc, lp, pb, body, outSize);
		// The probability table and input are released right away so that only the output stays
		// allocated.
		lzmaProbs = null;
		compressedData = null;
		System.gc();
	}

	/**
	 * The resource starts with a 4-byte big-endian length, followed by that many packed bytes. Any
	 * failure, including a missing resource, yields null.
	 */
	public static final InputStream openResource(String s) {
		try {
			// The name is resolved through the String class, so it has to be an absolute path
			// starting with "/".
			DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
			byte[] packedData = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(packedData);
			dataInputStream.close();
			decompressLzma(packedData);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(decompressedData);
			// The stream now holds the only reference to the buffer, so the static field can be
			// dropped.
			decompressedData = null;
			return inputStream;
		} catch (Exception exception) {
			return null;
		}
	}

	private void drawLevelScreen() {
		updateKeyState();
		setClipRect(0, 0, 240, 320);
		if (backgroundImage == null) {
			loadImageSet(0, true);
		}

		currentMenu.drawFrame(graphics, 0, 120, 127, 0, 0, 0);
		if (debugEnabled) {
			font.palette = 0;
			font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
		}

		// debug level picker
		if (debugEnabled) {
			graphics.setColor(0xffffff);
			graphics.drawString(new StringBuffer().append("level :").append(stage).toString(), 0, 10, 0);
			if (isHeld(1)) {
				stage++;
			}

			if (stage > 10) {
				stage = 0;
			}

			if (isHeld(2048)) {
				backgroundImage = null;
				setScreen(9);
			}
		}

		font.palette = 0;
		drawSingleAction(menuIndex, 120, 255);
		font.palette = 0;

		if (resultMode) {
			drawResultMenu();
		} else {
			moveSelection(actionTable[menuIndex].length, true);
		}

		handleKeys(menuIndex);
	}

	private static String actionName(int menu, int item) {

		return getText(0, actionTable[menu][item]);
	}

	private static void drawActionMenu(int menu, int x, int top) {
		if (menu == 1) {
			// Rows are 35 pixels apart; this is the cursor offset for the highlighted row.
			cursorY = 35 * actionIndex - 26;
			for (int i = 0; i < 6; i++) {
				sprites[33].drawFrame(graphics, 66 >> (0), 58 + 2, 38 + i * 35, 0, 0, 0);
			}

		}
		if (selectAnimating) {
			// 56 + 8 >> 4 is 64 >> 4 = 4, so the selection animation cycles through frames 0-3.
			// Reaching frame 3 confirms the choice.
			int frame = animFrame % (56 + 8 >> 4);
			sprites[33].drawAnimFrame(graphics, 14, frame, 60, 64 + cursorY, 0, 0, 0);
			if (frame == 3) {
				selectAnimating = false;
				selectAnimDone = true;
				selectConfirmed = true;
			} else {
				selectConfirmed = false;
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
				font.drawString(graphics, new StringBuffer().append(label).append(": ").append(toggleOption ? getText(0, 23) : getText(0, 24)).toString(), itemX, 35 * row + top, 3);
			} else {
				font.drawString(graphics, label, itemX, 35 * row + top, 3);
			}
			row++;
		}

		menuTick++;
		showMessage(menu == 1 ? getText(0, 18) : "", getText(0, 21));
	}

	private static void drawSingleAction(int menu, int x, int y) {
		setDrawColor(0);
		// Clears the strip from y 300, 20 pixels high, under the single-action label.
		fillRect(0, 402 - 102, 240, 58 - 38);
		sprites[33].drawFrame(graphics, 66, 60, 240, 0, 0, 0);
		int row = 0;
		if (selectAnimating) {
			int frame = animFrame % 4;
			sprites[33].drawAnimFrame(graphics, 14, frame, 60, 240, 0, 0, 0);
			if (frame == 3) {
				selectAnimating = false;
				selectAnimDone = true;
				selectConfirmed = true;
			} else {
				selectConfirmed = false;
			}
		}

		String label = actionName(menu, actionIndex);
		if (actionTable[menu][actionIndex] == 6) {
			label = new StringBuffer().append(label).append(": ").append(toggleOption ? getText(0, 23) : getText(0, 24)).toString();
		}

		if (actionTable[menu][actionIndex] == 5 || actionTable[menu][actionIndex] == 4) {
			font.palette = 2;
		} else {
			font.palette = 0;
		}

		font.drawString(graphics, label, x, y, 3);
		font.setText(label);

		int arrowRow = 0;
		// blinkCounter is capped at 1. An arrow therefore shows frame 1 only while its key is
		// held, and frame 0 otherwise. The arrows sit at x 58 and 188.
		sprites[33].drawAnimFrame(graphics, (39 >>> 1) - 3, blinkCounter % (isHeld(4112) ? 2 : 1), 224 - 166, 242, 0, 0, 0);
		sprites[33].drawAnimFrame(graphics, 12, blinkCounter % (isHeld(8256) ? 2 : 1), 203 - 15, 242, 0, 0, 0);
		blinkCounter++;
		if (blinkCounter > 1) {
			blinkCounter = 1;
		}
		menuTick++;
		singleActionMode = true;
		showMessage(menu == 1 ? getText(0, 18) : "", getText(0, 21));
		singleActionMode = false;
	}

	private static void moveSelection(int count, boolean horizontal) {
		// Stops a modulo by zero on an empty menu.
		if (count <= 0) {
			return;
		}
		if (isHeld(horizontal ? 4112 : 16388)) {
			playTrack(-1);

			// Adding count - 1 and taking the modulo steps back one with wrap-around and no
			// negative index. With 5 items, index 0 becomes 4.
			actionIndex += count - 1;
			actionIndex %= count;
			if (menuIndex == 0 || menuIndex == 2) {
				if (horizontal) {
					menuTick = 0;
				}
				if (actionTable[menuIndex][actionIndex] == 5) {
					// Landing on code 5 steps back once more, so entries 4 and 5 are passed over
					// together.
					actionIndex += count - 2;
					actionIndex %= count;
					return;
				}
			}
		} else if (isHeld(horizontal ? 8256 : 33024)) {
			if (horizontal) {
				menuTick = 0;
			}
			playTrack(-1);

			actionIndex++;
			actionIndex %= count;
			if (menuIndex == 0 || menuIndex == 2) {
				if (actionTable[menuIndex][actionIndex] == 4) {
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
	public static final void loadMatrixData(byte[] data) {
		int pos = 0;
		pos++;
		short scriptCount = (short) data[pos - 1];
		scriptData = new byte[scriptCount][][];
		scriptIds = new short[scriptCount];
		scriptOffsets = new int[scriptCount][];
		for (int script = 0; script < scriptCount; script++) {
			scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			pos++;
			byte trackCount = data[pos - 1];
			pos += 2;
			scriptData[script] = new byte[trackCount][];
			scriptOffsets[script] = new int[trackCount];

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
								// bytes. These sizes must match what updateSlot consumes.
								pos += (((((code - 34) % 3) + 1) << 1));
								break;
							}
						}
					}
				}

				int length = pos - start;
				scriptData[script][track] = new byte[length + 2];
				// Offset of the first frame inside the copied track, measured from the type byte.
				scriptOffsets[script][track] = framesStart - start;
				System.arraycopy(data, start, scriptData[script][track], 0, length);
				// the initial frame offset is kept in the two trailing bytes
				scriptData[script][track][length] = (byte) (scriptOffsets[script][track] & 0xff);
				scriptData[script][track][length + 1] = (byte) (((scriptOffsets[script][track] >> 8) & 0xff));
			}
		}

		scriptFrames = new short[scriptCount];
		refreshMatrixOffsets();
	}

	/**
	 * Marks every script idle (-1) and rewinds each track's read position from its trailing bytes.
	 */
	public static final void refreshMatrixOffsets() {
		clearMessage = false;
		for (int i = 0; i < scriptFrames.length; i++) {
			// Frame states: negative means not running (-1 idle, -2 stopped); 0 and up is the
			// current frame.
			scriptFrames[i] = - 1;
		}

		for (int i = 0; i < scriptIds.length; i++) {
			byte[][] tracks = scriptData[i];
			for (int j = 0; j < tracks.length; j++) {
				byte[] track = tracks[j];
				scriptOffsets[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
			}
		}
	}

	public static final void clearMatrixData() {
		scriptData = null;
		scriptIds = null;
		scriptFrames = null;
		scriptOffsets = null;
	}

	public static final void restartSlot(int slot) {
		autoSave = false;
		isIntro = true;
		// Restarts the frame counter but leaves the track read positions where they are.
		scriptFrames[slot] = 0;
		animX = 35;
		clearKeyState();
		Actor.scriptTimer = 0;
		Actor.freeze(boss);
	}

	public static final void clearSlot(int slot) {
		scriptFrames[slot] = 0;
	}

	public static final void pauseSlot(int slot) {
		scriptFrames[slot] = - 2;
		byte[][] tracks = scriptData[slot];
		for (int j = 0; j < tracks.length; j++) {
			byte[] track = tracks[j];
			scriptOffsets[slot][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
		}

	}

	public static final void startSlot(int slot) {
		scriptFrames[slot] = (0);
		byte[][] tracks = scriptData[slot];
		for (int j = 0; j < tracks.length; j++) {
			byte[] track = tracks[j];
			scriptOffsets[slot][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
		}

	}

	public static final void stopSlot(int slot) {
		autoSave = true;
		isIntro = false;
		// -2 keeps updateSlot from running this script again until something sets its frame back
		// to 0.
		scriptFrames[slot] = ((short) -2);
		if (currentScreen != 15) {
			animX = 0;
		}

		if (!isSlotActive(slot)) {
			finishMode = 1;
		}

		if (stage != 9 && stage != 4 && stage != 1) {
			cameraMode = 0x1;
		}

		skipAllowed = true;
		afterScriptFlag = false;
		afterScriptIndex = ((byte) -1);
		clearCinematicActors();
		if (sceneType != 17 && sceneType != 18) {
			resetState();
		}

		Actor.unfreeze(boss);
	}

	public static final int findSlot(int id) {
		for (int j = 0; j < scriptIds.length; j++) {
			if (scriptIds[j] == id) {
				return j;
			}
		}

		return - 1;
	}

	/**
	 * Looping scripts are skipped here; reapplySlots drives them with their own mode.
	 */
	public static final void updateSlots() {
		if (isHeld(0x20000) && skipAllowed) {
			skipRequested = true;
			clearMessage = false;
			clearKeyState();
		}
		// A pending message halts every non-looping script until the skip key clears it.
		if (clearMessage) {
			return;
		}
		for (int i = 0; i < scriptIds.length; i++) {
			boolean looping = false;

			for (int j = 0; j < loopScriptCount; j++) {
				if (i == loopScripts[j]) {
					looping = true;
					break;
				}
			}

			if (looping) {
				continue;
			}
			updateSlot(i, looping, 1);
		}

	}

	public static final void reapplySlots() {
		for (int i = 0; i < loopScriptCount; i++) {
			updateSlot(loopScripts[i], true, loopScriptModes[i]);
		}

	}

	public static final boolean isSlotActive(int slot) {
		boolean looping = false;

		for (int j = 0; j < loopScriptCount; j++) {
			if (slot == loopScripts[j]) {
				looping = true;
				break;
			}
		}

		return looping;
	}

	public static final boolean hasPendingSlot() {
		if (scriptFrames == null) {
			return false;
		}
		for (int i = 0; i < scriptFrames.length; i++) {
			if (scriptFrames[i] < 0) {
				continue;
			}
			boolean looping = false;

			for (int j = 0; j < loopScriptCount; j++) {
				if (i == loopScripts[j]) {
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

	public static final void updateSlot(int slot, boolean looping, int mode) {

		Actor target = null;
		// The bound works out to -((3 << 0) >> 3) = 0, so any negative frame (idle or stopped) is
		// skipped.
		if (scriptFrames[slot] < - (((8 + - 5) << 0) >> 3)) {
			return;
		}
		if (Actor.slowMotion) {
			Actor.slowMotionTick++;
			if (bannerVisible && bannerTimeout()) {
				if (!bannerHidden && player.attached != null) {
					if (isHeld(bannerKeys[bannerIndex])) {
						bannerHidden = true;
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
		byte[][] tracks = scriptData[slot];
		// Post-increment: this tick runs with the frame value from before the step.
		short frame = (short) scriptFrames[slot]++;

		for (int t = 0; t < tracks.length; t++) {
			Actor actor = null;
			byte[] track = tracks[t];
			if (scriptOffsets[slot][t] < track.length - 2) {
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
					actor = findCinematicActorById(key);
					if (actor == null) {
						// The cinematic actor is spawned hidden and disabled; later flag ops
						// reveal it.
						player.spawn(- 2, kind, 0, 0, 0, 1 * 80 * 2 + 1 * 40, false);
						actor = Actor.lastSpawned;
						if (kind == 0x1f) {
							actor.flags |= 0x1000;
						}
						actor.scriptKey = key;
						actor.enabled = false;
						actor.flags &= ~1;
						addCinematicActor(actor);
					}
				}
				break;
				}

				int pos = scriptOffsets[slot][t];
				int xMovement = 0;
				int yMovement = 0;
				short endFrame = -1;
				short keyFrame = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
				pos += 2;
				byte opCount = track[pos++];
				for (int op = 0; op < opCount; op++) {
					byte code;
					if ((code = track[pos++]) >= 100) {
						pos += applyOpcode(code, track, pos, frame, keyFrame, actor);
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
									} else if (xMovement > mapWidth - 240) {
										xMovement = mapWidth - 240;
									}
									if (yMovement < 0) {
										yMovement = 0;
									} else if (yMovement > mapHeight - 320) {
										yMovement = mapHeight - 320;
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
						int arg1 = - 1;
						if (argCount >= 1) {
							arg1 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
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
							applyOpcodeArgs(arg1, arg2, arg3, argCount);
						}
					}
				}
				// The read position advances only once this frame block's key frame is reached.
				// Until then the same block is read again each tick, so moves keep interpolating
				// toward it.
				if (keyFrame == frame) {
					scriptOffsets[slot][t] = pos;
				} else {
					if (keyFrame < frame) {
						scriptOffsets[slot][t] = pos;
					}
				}
				// finished remains 1 only when every track has been read to its trailing bytes.
				if (scriptOffsets[slot][t] < track.length - 2) {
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

		// forceScriptEnd ends a script even when tracks remain.
		if (finished == 0 && forceScriptEnd == false) {
			return;
		}
		forceScriptEnd = false;
		// Mode 0 loops: the script rewinds to frame 0 and its first frame block.
		if (mode == 0) {
			startSlot(slot);
			return;
		}

		stopSlot(slot);
		if (bannerVisible) {
			bannerVisible = false;
			skipAllowed = false;
			Actor.endSlowMotion();
			removeActor(player.attached);
			player.attached = null;
			// With bannerHidden set, the hero loses a fifth of its hit points but keeps at least
			// 1, for example 12 to 10. Otherwise barFill1 loses a third, for example 60 to 40.
			if (bannerHidden) {
				restartSlot(findSlot(bannerX));
				Actor.hero.hitPoints -= Actor.hero.hitPoints / 5;
				if (Actor.hero.hitPoints <= 0) {
					Actor.hero.hitPoints = 1;
				}
			} else {
				restartSlot(findSlot(bannerY));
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

			// Case 0 falls through, so it sets both animY and animX.
			case 0:
			animY = 160;
			case 1:
			animX = 35;
			break;

			case (2):
				animX = 0;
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
		return opcodeSizes[code - 100];
	}

}
