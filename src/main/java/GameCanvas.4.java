import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
	static Sprite font;
	public static Sprite[] sprites;
	private static Image bg;
	private static Image backImage;
	public static Graphics g;
	public static boolean active;
	static int keyState;
	static int lastKeyState;
	public static Image screenshot;
	public static long frameTime;
	static boolean needsRedraw = false;
	public static final int[] barColors = new int[] {-16711936, -16733696, -16261377, -16759862};
	public static int firstMaxHealth = 60;
	public static int firstHealth = 60;
	public static int firstBonus = 0;
	public static int secondMaxHealth = 60;
	public static int secondHealth = 60;
	public static int secondBonus = 0;
	public static int coinPool = 0;
	public static int currentState;
	public static int fadeLevel;
	public static final int[] layoutSizes = new int[] {636, 420, 660, 480};
	public static int animFrame;
	public static boolean censored = false;
	public static int loadStep;
	static final int[] directionTable;
	public static int scrollX;
	public static int scrollY;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int cursorX;
	public static int cursorY;
	public static boolean backgroundReady;
	public static boolean sceneChanged;
	public static boolean menuReady;
	public static int menuSelection;
	public static int loadedPack;
	public static int cameraMode;
	public static boolean dataRestored;
	public static int musicVolume;
	public static int transitionStep;
	public static int creditsOffset;
	public static Actor currentLevel;
	public static Actor currentScene;
	static int[] numEx;
	static int gridX;
	static int gridY;
	static int gridZ;
	private static boolean introFinished;
	private static boolean transparentBar;
	private static Image logoImage;
	private static Sprite currentMenu;
	public static boolean confirmLeft;
	public static boolean cancelPending;
	public static boolean exitRequested;
	public static boolean cancelAnimating;
	public static int resultMessage;
	public static int upgradeCharacter;
	public static int upgradeRow;
	public static int blinkTick;
	/**
	 * Coins already paid toward each row's next level, indexed character * 4 + row.
	 */
	public static int[] playerStats;
	public static int purchaseAmount;
	/**
	 * Three prices per upgrade row and four rows per character, indexed character * 12 + row * 3 +
	 * level.
	 */
	public static final int[] priceTable;
	public static boolean showingResult;
	public static final int[] barBackColors;
	public static final int[] barFillColors;
	private static boolean shopOverlay;
	public static int stage;
	public static int unlockedStage;
	public static boolean bonusFlag;
	public static int bgMode;
	public static int animY;
	public static int id2;
	public static int bonusScore;
	public static int bonusTimer;
	public static Actor[] chosenUnit;
	public static int[] freeSlots;
	public static int freeSlotCount;
	public static int maxCinematicActors;
	public static Actor[] cinematicActors;
	public static int mapWidth;
	public static int mapHeight2;
	private static byte[] mapData;
	public static int helpPage;
	private static byte[][] actionTable;
	public static boolean softkeyAnimDone;
	static byte[] saveData;
	static boolean specialScene;
	public static int cursorRow;
	public static int cursorCol;
	public static boolean freshStart;

	// Applies the pending screen shake and keeps the view inside the map.
	private static void clampScroll() {
		int offset;
		if(gridZ > 0) {
			// Half the remaining count, rounded up, with the sign flipped on odd counts, so the
			// view jitters back and forth with shrinking size as gridZ counts down.
			offset = gridZ / 2 + gridZ % 2;
			if((gridZ & 1) != 0) {
				offset = -offset;
			}

			scrollX += offset;
			--gridZ;
		}

		if(gridY > 0) {
			offset = gridY / 2;
			// The vertical shake is capped at 10 pixels however large the request.
			if(offset > 10) {
				offset = 10;
			}

			offset += gridZ % 2;
			if((gridY & 1) != 0) {
				offset = -offset;
			}

			scrollY += offset;
			--gridY;
		}

		// The view is 240 by 320, so the scroll stays between 0 and the map size minus one screen.
		if(scrollX < 0) {
			scrollX = 0;
		} else if(scrollX > mapWidth - 240) {
			scrollX = mapWidth - 240;
		}

		if(scrollY < 0) {
			scrollY = 0;
		} else if(scrollY > mapHeight2 - 320) {
			scrollY = mapHeight2 - 320;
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

	public static final void changeScreen(Actor create) {
		int state = 0;
		sceneChanged = false;
		// Switching to the current screen does nothing, but sceneChanged is still cleared, so it
		// is true only right after a real switch. The previous level is kept in currentScene.
		if(currentLevel != create) {
			id2 = 160;
			animY = 0;
			currentScene = currentLevel;
			currentLevel = create;
			sceneChanged = true;
			specialScene = currentLevel.kind == 4;
			bgMode = create.background;
			transitionStep = 1;
			// enter runs after the globals are set, so it sees the new level as current. create
			// must not be null when it differs from currentLevel.
			create.enter();
		}
	}

	// Restores bytes stored in the buffer as value/index pairs.
	static final void flushSaveBuffer() {
		while(gridX > 0) {
			// Pairs are read from the top down, index first and then value, so the newest entries
			// are undone first. If one index was recorded twice, the oldest value ends up in
			// mapData. With an even gridX, numEx[0] is never read.
			int index = numEx[gridX--];
			mapData[index] = (byte)numEx[gridX--];
		}
	}

	/**
	 * A new vertical shake starts only after the current one has ended, and the sign of amount is
	 * dropped.
	 */
	static final void setShakeY(int amount) {
		if(gridY <= 0) {
			if(amount > 0) {
				gridY = amount;
			} else {
				gridY = -amount;
			}
		}
	}

	static final void startShake(int amountX, int amountY) {
		// Clears the lowest bit so the horizontal count is even: 5 becomes 4, and -5 becomes -6,
		// which is stored as 6. With an even count the offsets from clampScroll cancel out; 4
		// gives +2, -2, +1, -1.
		int amount = (amountX >> 1) << 1;
		if(gridZ <= 0) {
			if(amount > 0) {
				gridZ = amount;
			} else {
				gridZ = -amount;
			}
		}

		if(gridY <= 0) {
			if(amountY > 0) {
				gridY = amountY;
			} else {
				gridY = -amountY;
			}
		}

	}

	static final void showMessage(String text1, String text2) {
		showMessageBox(text1, text2, false);
	}

	static final void showMessageBox(String text1, String text2, boolean opaque) {
		if(!opaque) {
			setClip(0, 300, 240, 20);
			if(!transparentBar) {
				setColor(0);
			}

			setColor(15692292);
		} else {
			setClip(0, 300, 240, 20);
			setColor(0);
			fillRect(0, 300, 240, 20);
		}

		font.palette = 0;
		if(text2 != null && text2 != "") {
			// The left softkey shows text2 and ends by setting cancelPending; the right one shows
			// text1 and ends by setting confirmLeft.
			sprites[33].paintFrame(g, 72, 71, 300, 1, 0, 0);
			if(cancelAnimating) {
				// The press animation takes four animFrame steps, and the flag is set only on the
				// last one. Callers set animFrame to -1 to restart the count.
				sprites[33].paintAnimFrame(g, 8, animFrame % 4, 1, 300, 0, 0, 0);
				if(animFrame % 4 == 3) {
					cancelAnimating = false;
					cancelPending = true;
					softkeyAnimDone = true;
				} else {
					softkeyAnimDone = false;
				}
			}

			font.drawString(g, text2, 18, 305, 20);
		}

		if(text1 != null && text1 != "") {
			sprites[33].paintFrame(g, 65, 240, 300, 1, 0, 0);
			if(exitRequested) {
				sprites[33].paintAnimFrame(g, 8, animFrame % 4, 172, 300, 0, 0, 0);
				if(animFrame % 4 == 3) {
					exitRequested = false;
					confirmLeft = true;
					softkeyAnimDone = true;
				} else {
					softkeyAnimDone = false;
				}
			}

			font.drawString(g, text1, 222, 305, 24);
		}

	}

	private static void drawResultMenu() {
		setColor(-2013265920);
		setClip(0, 0, 240, 320);
		fillRect(0, 0, 240, 320);
		drawPanel(0, 100, 240, 100);

		sprites[33].paintFrame(g, 23, 0, 100, 0, 0, 0);
		sprites[33].paintFrame(g, 23, 242, 100, 1, 0, 0);
		sprites[33].paintFrame(g, 24, 0, 100, 0, 0, 0);
		sprites[33].paintFrame(g, 24, 242, 100, 1, 0, 0);

		font.palette = 5;
		switch(resultMessage) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Messages 0 to 3 follow a purchase of that row. The level is read after
				// incrementUnit, so adding 1 gives the level just reached, matching the row label.
				int level = 1 + getUnitLevel(upgradeRow, upgradeCharacter);
				String str = getText(0, 87 + resultMessage);
				if(resultMessage == 0) {
					str = " " + getText(0, 87);
				}
				if(resultMessage == 1){
					str = " " + getText(0, 113);
				}
				if(resultMessage == 2) {
					str = " " + getText(0, 89);
				}
				if(resultMessage == 3) {
					str = " " + getText(0, 112);
				}
				// '#' in the text stands for the new level digit
				str = str.replace('#', (char)(48 + level));
				font.drawPage(g, str, 120, 150, 3, 210, 0, -1);
				break;
			case 4:
				font.drawPage(g, getText(0, 86), 120, 150, 3, 210, 0, -1);
				break;
			case 5:
				font.drawPage(g, getText(0, 95), 120, 150, 3, 210, 0, -1);
				break;
			case 6:
				font.drawPage(g, getText(0, 14), 120, 150, 3, 210, 0, -1);
				break;
			case 7:
				font.drawPage(g, getText(0, 37), 120, 150, 3, 210, 0, -1);
		}

		// Message 4 shows only one softkey.
		if(resultMessage == 4) {
			showMessage(getText(0, 18), "");
		} else {
			showMessage(getText(0, 16), getText(0, 15));
		}

	}

	// Loading screen: each step loads one group of resources.
	private static void updateByFrame() throws Exception {
		System.out.println("s_frameCounter:::" + animFrame);

		try {
			setClip(0, 0, 240, 320);
			setColor(0xffffff);
			fillRect(0, 0, 240, 320);

			try {
				if(animFrame == 1 && logoImage == null) {
					logoImage = Image.createImage("/logo.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			drawImage(logoImage, 120, 160, 3);
			drawProgressBar(animFrame, 47);

			// Loading work falls on every fifth frame up to 47, the progress bar's maximum. The
			// frames in between only run System.gc.
			if(animFrame == 2) {
				loadTitleSprites();
			} else if(animFrame == 7) {
				loadSounds();
			} else if(animFrame == 12) {
				loadMenuSprites();
			} else if(animFrame == 17) {
				loadExtraSprites();

				// GL-Censored wins when present, and "true" in any case censors. Only when it is
				// missing does BLOOD apply, where "0" censors. With neither property, censored
				// keeps its value.
				String str = ((MIDlet) GloftSOFD.instance).getAppProperty("GL-Censored");
				if (str != null) {
					str = str.trim();
					String ansiStr = str.toLowerCase();
					censored = (ansiStr.compareTo("true") == 0);
				} else {
					str = ((MIDlet) GloftSOFD.instance).getAppProperty("BLOOD");
					if (str != null) {
						str = str.trim();
						String ansiStr = str.toLowerCase();
						censored = (ansiStr.compareTo("0") == 0);
					}
				}
			} else if(animFrame == 22) {
				saveSeed(false);
			} else if(animFrame == 27) {
				openMenu(0);
			} else if(animFrame == 32) {
				resetProgress();
			} else if(animFrame == 37) {
				showCredits();
			} else if(animFrame == 42) {
				// nothing is loaded on this step
			} else if(animFrame >= 47) {
				logoImage = null;
				setScreen(23);
				freshStart = false;
			} else {
				System.gc();
			}
		} catch (Exception ignored) {
		}
	}

	private static void loadImageSet(int frame_in_animation, boolean bg2) {
		try {
			loadPack("/1");
			if(bg2) {
				currentMenu = loadSprite(1);
				currentMenu.buildImages(frame_in_animation, 0, -1, -1);
				bg = currentMenu.frameImages[frame_in_animation][0];
			} else {
				currentMenu = loadSprite(2);
				currentMenu.buildImages(0, 0, -1, -1);
				backImage = currentMenu.frameImages[0][0];
			}

			currentMenu.frameImages[0][0] = null;
			releaseImages();
		} catch (Exception var5) {
			var5.printStackTrace();
		}

	}

	private static void updatePromptA() {
		setClip(0, 0, 240, 320);
		setColor(0);
		fillRect(0, 0, 240, 320);
		font.drawString(g, getText(0, 22), 120, 160, 3);
		showMessage(getText(0, 16), getText(0, 15));
		// The flags set when the softkey animation ends are acted on only in a frame where that
		// key is not held. softkeyAnimDone keeps a held key from restarting an animation that is
		// still running.
		if(isHeld(131072)) {
			if(softkeyAnimDone) {
				exitRequested = true;
				animFrame = -1;
			}
		} else if(confirmLeft) {
			confirmLeft = false;
			freshStart = false;
			setScreen(18);
		} else if(isHeld(262144)) {
			if(softkeyAnimDone) {
				cancelAnimating = true;
				animFrame = -1;
			}
		} else if(cancelPending) {
			cancelPending = false;
			freshStart = true;
			setScreen(18);
			playTrack(0);
		}
	}

	private static void saveGame() {
		cursorCol = 0;
		cursorRow = 11;
		stage = 0;
		unlockedStage = 0;
		setScreen(20);

		for(int i = 0; i < saveData.length; ++i) {
			writeInt(saveData, i, 0);
		}

		resetCamera2();
		writeShort(saveData, 36, (short) 1);
		// Offsets 64 to 74 hold health, max health and bonus of the first character, then of the
		// second, as 16-bit values. The casts keep only the low 16 bits.
		writeShort(saveData, 64, (short)firstHealth);
		writeShort(saveData, 66, (short)firstMaxHealth);
		writeShort(saveData, 68, (short)firstBonus);
		writeShort(saveData, 70, (short)secondHealth);
		writeShort(saveData, 72, (short)secondMaxHealth);
		writeShort(saveData, 74, (short)secondBonus);

		saveSeed(true);
		restoreSaveData();
		Actor.hintShown = false;
		Actor.tipShown = false;
		Actor.warningShown = false;
	}

	private static void drawSummary() {
		drawBackground();
		setClip(0, 0, 240, 320);
		drawPanel2(20, 20, 200, 248);
		font.palette = 2;

		if(currentState == 12) {
			sprites[37].paintAnimFrame(g, 2, 0, 120, 140, 0, 0, 0);
		}

		font.palette = 0;
		font.drawPage(g, getText(0, 27), 120, 192, 3, 180, 0, -1);
		showMessage(getText(0, 16), getText(0, 15));
		if(isHeld(131072)) {
			if(softkeyAnimDone) {
				exitRequested = true;
				animFrame = -1;
			}
		} else if(confirmLeft) {
			confirmLeft = false;
			freeAllResources();
			saveSeed(true);
			updateLevelTier(false);
			setScreen(19);
		} else if(isHeld(262144)) {
			if(softkeyAnimDone) {
				cancelAnimating = true;
				animFrame = -1;
			}
		} else if(cancelPending) {
			cancelPending = false;
			playTrack(-1);
			stopMusic();
		}

	}

	private static void drawLevelSelect() {
		setClip(0, 0, 240, 320);
		drawPanel2(0, 0, 240, 320);
		font.palette = 1;
		font.drawString(g, getText(0, 7), 120, 5, 17);
		font.palette = 0;
		if(helpPage == 0) {
			font.drawPage(g, getText(0, 107), 120, 50, 17, 180, 0, 10);
		} else if(helpPage == 1){
			font.drawPage(g, getText(0, 107), 120, 50, 17, 180, 10, 20);
		} else {
			// Pages 0 and 1 show two slices of text 107; pages 2 and 3 show texts 32 and 33.
			font.drawPage(g, getText(0, 31 + helpPage - 1), 120, 160, 3, 180, 0, -1);
		}

		showMessage(getText(0, 18), getText(0, 17));
		font.drawPage(g, helpPage + 1 + "" + "/" + 4, 120, 305, 17, 180, 0,
				-1);
		if(isHeld(262144)) {
			if(softkeyAnimDone) {
				cancelAnimating = true;
				animFrame = -1;
			}
		} else if(cancelPending || isHeld(8256)) {
			cancelPending = false;
			helpPage = (helpPage + 1) % 4;
			playTrack(-1);
		}

		if(isHeld(131072)) {
			if(softkeyAnimDone) {
				exitRequested = true;
				animFrame = -1;
			}
		} else if(confirmLeft) {
			confirmLeft = false;

			setScreen(fadeLevel);
			helpPage = 0;
		}

		if(isHeld(4112)) {
			// Adding 4 before the remainder keeps the page non-negative, so going back from page 0
			// gives 3.
			helpPage = (helpPage - 1 + 4) % 4;
			playTrack(-1);
		}

	}

	// Maps a running counter to an animation frame for the given cursor style.
	public static final int getAnimFrame(int frame, int selectId) {
		// A negative counter always gives frame 0, since the remainder keeps its sign. Style 0
		// repeats every 5 counts. Style 1 holds frame 0 for 10 counts, then steps through frames 1
		// to 4. Style 2 shows each of 4 frames for 4 counts. Unknown styles give 0.
		switch(selectId) {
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

	public static final int getUnitLevel(int unit, int chara) {
		switch(unit) {
		case 0:
			return Actor.powerLevel[chara];
		case 1:
			if(chara ==0){
				// Health for character 0 is stored one higher than shown, which is why canUpgrade
				// lets it reach 4 while the other character stops at 3.
				return Actor.healthLevel[chara]-1;
			}else{
				return Actor.healthLevel[chara];
			}

		case 2:
			return Actor.speedLevel[chara];
		case 3:
			return Actor.specialLevel[chara];
		}
		return 0;
	}

	/**
	 * The shown level is capped at 3 for power, health and speed, and at 2 for special. Unknown
	 * rows are never upgradable.
	 */
	public static final boolean canUpgrade(int unit, int chara) {
		switch(unit) {
			case 0:
				if(Actor.powerLevel[chara] < 3) {
					return true;
				}
				break;
			case 1:
				if(chara ==0) {
					if(Actor.healthLevel[chara] < 4) {
						return true;
					}
				}else{
					if(Actor.healthLevel[chara] < 3) {
						return true;
					}
				}
				break;
			case 2:
				if(Actor.speedLevel[chara] < 3) {
					return true;
				}
				break;
			case 3:
				if(Actor.specialLevel[chara] < 2) {
					return true;
				}
		}

		return false;
	}

	public static final void incrementUnit(int unit) {
		switch(unit) {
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
		if(!shopOverlay) {
			drawBackground();
		}

		setColor(-587202560);
		fillRect(19, 20, 203, 250);
		if(Actor.secondCharacterUnlocked) {
			sprites[33].paintAnimFrame(g, 0, getAnimFrame(blinkTick, 0), 120, 167, 0, 0, 0);
		} else {
			sprites[33].paintFrame(g, 28, 120, 167, 0, 0, 0);
		}

		if(character == 0) {
			sprites[33].paintFrame(g, 20, 92, 45, 0, 0, 0);
		} else {
			sprites[33].paintFrame(g, 21, 92, 45, 0, 0, 0);
		}

		setColor(15692292);
		drawLine(20, 40, 20, 254);
		drawLine(220, 40, 220, 254);
	}

	public static final void drawUpgradeList() {
		drawUpgradePanel(upgradeCharacter);
		boolean disabled = false;
		int level = 0, index = 0;

		for(int i = 0; i < 4; ++i) {
			if(Actor.fourthUpgradeUnlocked || i != 3) {
				disabled = !canUpgrade(i, upgradeCharacter);
				level = getUnitLevel(i, upgradeCharacter);
				// prices are stored per character, then per upgrade, then per level
				index = upgradeCharacter * 12 + i * 3 + level;
				// When a row is maxed, level equals its cap, so the index steps back one to show
				// the last real price. For character 1 speed at level 3 that is 12 + 6 + 3 - 1 =
				// 20.
				drawUpgradeRow(getText(0, 80 + i), getUnitLevel(i, upgradeCharacter), playerStats[i + upgradeCharacter * 4], priceTable[index + (disabled?-1:0)], 45, 104 + 32 * i, 150, barBackColors, barFillColors, disabled);
				if(upgradeRow == i) {
					sprites[33].paintAnimFrame(g, 1, getAnimFrame(animFrame, 1), 32, 108 + i * 32, 0, 0, 0);
					sprites[33].paintAnimFrame(g, 1, getAnimFrame(animFrame, 1), 208, 108 + i * 32, 1, 0, 0);
				}
			}
		}

		sprites[31].paintAnimFrame(g, 9, 0, 190, 232, 0, 0, 0);
		drawNumber(coinPool, 170, 222, false);
		font.palette = 5;
		// Text 111 shows for 6 of every 9 ticks and is hidden while a result is shown.
		if(blinkTick % 9 <= 5 && !showingResult) {
			font.drawPage(g, getText(0, 111), 120, 252, 3, 180, 0, -1);
		}

		++blinkTick;
		if(showingResult) {
			drawResultMenu();
		} else {
			showMessage(getText(0, 18), "");
		}

	}

	public static final void drawUpgradeRow(String name, int level, int cost, int total, int x, int y, int width, int[] colorTableA, int[] colorTableB, boolean disabled) {
		font.palette = 5;
		font.drawString(g, name + " " + getText(0, 84) + (level + 1), x - 1, y - 14, 20);
		int numberWidth = drawNumber(total, x + width, y - 12, false);
		numberWidth += 6;
		sprites[33].paintFrame(g, 22, x + width - numberWidth, y - 12, 0, 0, 0);
		drawNumber(cost, x + width - numberWidth, y - 12, false);
		// total must not be 0. The fill is paid over price; 30 of 60 on a 150-pixel bar fills 75
		// pixels.
		drawPanelFrame(x, y, width, width * cost / total, colorTableA, colorTableB);
	}

	private static boolean hasAffordableUnit() {
		for(int ui = 0; ui < 4; ++ui) {
			if(canUpgrade(ui, Actor.activeCharacter)) {
				int l = getUnitLevel(ui, Actor.activeCharacter);
				int pi = Actor.activeCharacter * 12 + ui * 3 + l;
				int p = priceTable[pi];
				int v = p - playerStats[Actor.activeCharacter * 4 + ui];
				// Coins are compared with what is still owed on the row: a price of 50 with 20
				// paid needs 30. Only the active character is checked.
				if(coinPool >= v) {
					return true;
				}
			}
		}

		return false;
	}

	private static void updateUpgradeInput() {
		if(shopOverlay) {
			g.setColor(0);
			fillRect(0, 0, 240, 320);
		}

		drawUpgradeList();
		if(!showingResult) {
			if(Actor.secondCharacterUnlocked) {
				if(isHeld(12368)) {
					if(upgradeCharacter == 0) {
						upgradeCharacter = 1;
					} else {
						upgradeCharacter = 0;
					}
				}
			}

			if(isHeld(16388)) {
				--upgradeRow;
				if(upgradeRow < 0) {
					upgradeRow = 3;
					if(!Actor.fourthUpgradeUnlocked) {
						--upgradeRow;
					}
				}
			} else if(isHeld(33024)) {
				++upgradeRow;
				// The fourth row exists only once it is unlocked, so otherwise the wrap skips it.
				if(upgradeRow > (Actor.fourthUpgradeUnlocked?3:2)) {
					upgradeRow = 0;
				}
			}
		}

		if((isJustPressed(65568) || Actor.holdToBuy && isTapped(65568)) && !showingResult) {
			if(!canUpgrade(upgradeRow, upgradeCharacter)) {
				showingResult = true;
				resultMessage = 5;
				clearKeyState();
				// Returning here skips the softkey handling for this frame.
				return;
			}

			if(coinPool > 0) {
				boolean upgraded = false;
				int slotIndex = getUnitLevel(upgradeRow, upgradeCharacter) + upgradeCharacter * 12 + upgradeRow * 3;
				// buy the whole remaining price at once
				if(Actor.holdToBuy && isTapped(65568) && playerStats[upgradeCharacter * 4 + upgradeRow] + coinPool >= priceTable[slotIndex]) {
					purchaseAmount = priceTable[slotIndex] - playerStats[upgradeCharacter * 4 + upgradeRow];
					incrementUnit(upgradeRow);
					showingResult = true;
					resultMessage = upgradeRow;
					coinPool -= purchaseAmount;
					if(canUpgrade(upgradeRow, upgradeCharacter)) {
						playerStats[upgradeCharacter * 4 + upgradeRow] = 0;
					} else {
						playerStats[upgradeCharacter * 4 + upgradeRow] = priceTable[slotIndex];
					}

					return;
				}

				// otherwise coins flow in gradually while the key is held
				if(blinkTick % 5 == 0) {
					++purchaseAmount;
				}

				// Running out of coins caps the step at what is left and shows message 4. A
				// purchase completed below overrides that message with the row number.
				if(coinPool - purchaseAmount <= 0) {
					purchaseAmount = coinPool;
					showingResult = true;
					resultMessage = 4;
				}

				// The step is trimmed to the exact remainder, so no coins are spent past the
				// price.
				if(playerStats[upgradeCharacter * 4 + upgradeRow] + purchaseAmount >= priceTable[slotIndex]) {
					purchaseAmount = priceTable[slotIndex] - playerStats[upgradeCharacter * 4 + upgradeRow];
					incrementUnit(upgradeRow);
					upgraded = true;
					showingResult = true;
					resultMessage = upgradeRow;
				}

				coinPool -= purchaseAmount;
				playerStats[upgradeCharacter * 4 + upgradeRow] += purchaseAmount;
				// A row that still has levels starts its next price from 0. A maxed row keeps paid
				// equal to its price, so its bar stays full.
				if(upgraded) {
					if(canUpgrade(upgradeRow, upgradeCharacter)) {
						playerStats[upgradeCharacter * 4 + upgradeRow] = 0;
					}
				}

				sprites[17].palette = 2;
				applyClip(0, 0, 240, 320);
				sprites[17].paintAnimFrame(g, 26, blinkTick % 7, 35, 108 + upgradeRow * 32, 0, 0, 0);
				sprites[17].paintAnimFrame(g, 26, blinkTick % 7, 205, 108 + upgradeRow * 32, 0, 0, 0);
			} else {
				purchaseAmount = 0;
				showingResult = true;
				resultMessage = 4;
				clearKeyState();
			}
		} else {
			purchaseAmount = 0;
		}

		// The result overlay blocks further buying until one of these keys dismisses it.
		if((isHeld(327712)) && showingResult) {
			showingResult = false;
			clearKeyState();
		}

		if(isHeld(131072)) {
			if(softkeyAnimDone) {
				exitRequested = true;
				animFrame = -1;
			}
		} else if(confirmLeft) {
			confirmLeft = false;
			if(shopOverlay) {
				resetGameData(true);
				shopOverlay = false;
			} else {
				setScreen(8);
				Actor.activeCharacter = upgradeCharacter;
				Actor.selectCharacter(Actor.activeCharacter);
				showingResult = false;
				clearKeyState();
			}
		}

	}

	private static boolean selectFirstAvailable() {
		// Character 0 is preferred; upgradeRow is left unchanged.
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

	private static void drawIntro() {
		drawBackground();
		drawMenuTitle(1, 120, 52);
		if(introFinished) {
			resultMessage = 6;
			drawResultMenu();
		}

		handleKeys(1);
		if(!introFinished) {
			showDialogs(actionTable[1].length, false);
		}
	}

	public static final void drawPanelFrame(int x, int y, int width, int height, int[] colorTableA, int[] colorTableB) {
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
		if(height > 2) {
			drawLines(x + 1, y + 1 + 1, height - 2, colorTableB);
		}

	}

	public static final void drawLines(int x, int y, int width, int[] colorTable) {
		for(int i = 0; i < colorTable.length; ++i) {
			setColor(colorTable[i]);
			drawLine(x, y + i, x + width, y + i);
		}

	}

	private static void resetGameData(boolean flag) {
		Actor.levelInProgress = false;
		int inProgress = Actor.levelInProgress?1:0;
		// The stored value is always 0, because the flag is cleared just above.
		writeInt(saveData, 772, (int)((byte)inProgress));
		// The unlocked stage only ever rises.
		if(unlockedStage < stage + 1) {
			unlockedStage = stage + 1;
		}

		Actor.collectedItems[2] = 0;
		Actor.collectedItems[1] = 0;
		Actor.collectedItems[0] = 0;
		bonusFlag = true;
		Actor.clearProgress();
		saveSeed(true);
		freeAllResources();
		if(flag) {
			updateLevelTier(true);
		}

		if(flag) {
			setScreen(19);
		} else {
			stage = 16;
			setScreen(9);
		}

	}

}
