import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {

	// Maps a touch on the screen to the key press of the current screen.
	public final void handlePointer()
	{
		preparePointer();
		switch(gameState)
		{
		default:
			break;

		case 2: // '\002'
			if(pointerX < 57 && pointerY > 235 && pointerY < 273)
				keyPressed(52);
			if(pointerX > 186 && pointerY > 235 && pointerY < 273)
				keyPressed(54);
			if(pointerX < 186 && pointerX > 57 && pointerY > 235 && pointerY < 273)
				keyPressed(53);
			break;

		case 14: // '\016'
			int rows[] = {
				35, 70, 105, 140, 175, 210, 245
			};
			for(int i = 0; i < 6; i++)
				if(pointerY > rows[i] && pointerY < rows[i + 1])
				{
					menuIndex = i;
					keyPressed(53);
					break;
				}

			break;

		case 8: // '\b'
			// This is the player's position on screen. In the branches below the first matching
			// region wins, so their order decides overlapping taps.
			int deviceX = player.posX - cameraX2;
			int deviceY = player.posY - cameraY;
			if(dialogActive)
			{
				if(dialogType == 1)
				{
					if(pointerX > 55 && pointerX < 95 && pointerY > 140 && pointerY < 190)
						keyPressed(52);
					if(pointerX > 147 && pointerX < 210 && pointerY > 140 && pointerY < 190)
						keyPressed(54);
				}
				if((dialogType == 14 || dialogType == 5) && pointerX > 0 && pointerY < 243)
					keyPressed(-6);
			} else
			if(pointerX < 85 && pointerX > 45 && pointerY < 330 && pointerY > 293)
				keyPressed(53);
			else
			if(pointerX < 141 && pointerX > 101 && pointerY < 330 && pointerY > 293)
				keyPressed(48);
			else
			if(pointerX > 158 && pointerX < 200 && pointerY < 330 && pointerY > 293)
				keyPressed(57);
			else
			if(player.moveMode == 1)
			{
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY > deviceY && pointerY < deviceY - 30)
					keyPressed(53);
				else
				if(pointerX > deviceX + 15 && pointerY < deviceY + 50 && pointerY > deviceY - 50)
				{
					if(sideTapsConfirm)
						keyPressed(53);
					else
						keyPressed(54);
				} else
				if(pointerX > deviceX - 15 && pointerX < deviceX + 15 && pointerY < deviceY && pointerY > deviceY - 15)
					keyPressed(-5);
				else
				if(pointerX < deviceX - 15 && pointerX > 0 && pointerY < deviceY + 50 && pointerY > deviceY - 50)
				{
					if(sideTapsConfirm)
						keyPressed(53);
					else
						keyPressed(52);
				} else
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY > deviceY)
					keyPressed(56);
				else
				if(pointerX < deviceX + 15 && pointerX > deviceX - 15 && pointerY < deviceY - 15)
					keyPressed(50);
				else
				if(pointerX > 0 && pointerX < deviceX - 15 && pointerY < deviceY - 15)
					keyPressed(49);
				else
				if(pointerX > deviceX + 15 && pointerY < deviceY - 15)
					keyPressed(51);
			} else
			{
				if(pointerX > deviceX + 20 && pointerY < deviceY + 75 && pointerY > deviceY - 60)
				{
					if(sideTapsConfirm)
						keyPressed(53);
					else
						keyPressed(54);
				} else
				if(pointerX < deviceX - 20 && pointerX > 0 && pointerY < deviceY + 75 && pointerY > deviceY - 60)
				{
					if(sideTapsConfirm)
						keyPressed(53);
					else
						keyPressed(52);
				} else
				if(pointerX > deviceX - 20 && pointerX < deviceX + 20 && pointerY < deviceY + 5 && pointerY > deviceY - 60)
					keyPressed(-5);
				else
				if(pointerX > deviceX + 20 && pointerY < deviceY - 60)
					keyPressed(51);
				else
				if(pointerX > 0 && pointerX < deviceX - 20 && pointerY < deviceY - 60)
					keyPressed(49);
				else
				if(pointerX < deviceX + 20 && pointerX > deviceX - 20 && pointerY > deviceY)
					keyPressed(56);
				else
				if(pointerX < deviceX + 20 && pointerX > deviceX - 20 && pointerY < deviceY - 60)
					keyPressed(50);
			}
			break;

		case 6: // '\006'
		case 20: // '\024'
			if(pointerY > 0 && pointerY < 273)
				keyPressed(53);
			break;

		case 9: // '\t'
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;

		case 18: // '\022'
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;

		case 19: // '\023'
			if(pointerY > 194 && pointerY < 232)
			{
				if(cursorIndex < 2)
				{
					// Each edges array is padded with zeros so that index i lines up with
					// cursorIndex. Only entries i and i+1 of the current row are read.
					int edges[] = {
						0, 106, 206
					};
					for(int i = 0; i < 2; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						// Tapping the selected stage confirms it. Tapping another stage only moves
						// the cursor, and only to a stage below unlockedStages.
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(1 < cursorIndex && cursorIndex < 5)
				{
					int edges[] = {
						0, 0, 0, 72, 136, 220
					};
					for(int i = 2; i < 5; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(4 < cursorIndex && cursorIndex < 7)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 106, 209
					};
					for(int i = 5; i < 7; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(6 < cursorIndex && cursorIndex < 10)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 0, 0, 90, 156, 
						220
					};
					for(int i = 7; i < 10; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
				if(9 < cursorIndex)
				{
					int edges[] = {
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
						84, 121
					};
					for(int i = 10; i < 11; i++)
					{
						if(pointerX <= edges[i] || pointerX >= edges[i + 1])
							continue;
						if(cursorIndex == i)
							keyPressed(53);
						else
						if(i < unlockedStages)
							cursorIndex = i;
						break;
					}

				}
			}
			if(pointerX > 0 && pointerX < 65 && pointerY > 234 && pointerY < 275)
				keyPressed(52);
			if(pointerX > 172 && pointerX < 240 && pointerY > 234 && pointerY < 275)
				keyPressed(54);
			if(pointerX > 65 && pointerX < 172 && pointerY > 234 && pointerY < 275)
				keyPressed(53);
			break;

		case 31: // '\037'
			if(pointerX > 38 && pointerX < 208 && pointerY < 78 && pointerY > 18)
				keyPressed(54);
			if(Actor.specialUnlocked)
			{
				// With the special unlock a fourth row (190–216) becomes selectable.
				int edges[] = {
					90, 125, 158, 190, 216
				};
				for(int i = 0; i < 4; i++)
					if(pointerY > edges[i] && pointerY < edges[i + 1])
					{
						bonusMenuIndex = i;
						break;
					}

			} else
			{
				int edges[] = {
					90, 125, 158, 190
				};
				for(int i = 0; i < 3; i++)
					if(pointerY > edges[i] && pointerY < edges[i + 1])
					{
						bonusMenuIndex = i;
						break;
					}

			}
			// After a row is picked above, a tap in this area also confirms, so one tap both
			// selects and activates.
			if(pointerX > 22 && pointerY < 262 && pointerY > 85)
				keyPressed(53);
			break;

		case 32: // ' '
			if(pointerX > 0 && pointerY > 0)
				keyPressed(53);
			break;
		}
		resetPointer();
	}

	// Slides the HUD in while the player acts and out again after a while of idling.
	private static void updateHudSlide()
	{
		// forceHud shows the HUD for a single update and is consumed here.
		if(player.action == 11 || player.action >= 16 && player.action <= 33 || player.action >= 38 && player.action <= 51 || forceHud)
		{
			hudShown = true;
			idleTime = 0;
			forceHud = false;
		} else
		{
			hudShown = false;
		}
		// hudOffset stays within -41..0 and moves 5 px per frame.
		if(hudShown && hudOffset < 0)
		{
			hudOffset += 5;
			if(hudOffset > 0)
				hudOffset = 0;
		}
		if(!hudShown && hudOffset > -41)
		{
			idleTime += elapsedTime;
			// The HUD pulls back in until 4 s of idling have built up, then slides out. From 0 it
			// takes 9 frames, with the last step clamped from -45 to -41. Once the HUD is fully
			// hidden, idleTime stops growing.
			if(idleTime >= 4000)
				hudOffset -= 5;
			else
			if(hudOffset < 0)
			{
				hudOffset += 5;
				if(hudOffset > 0)
					hudOffset = 0;
			}
			if(hudOffset < -41)
				hudOffset = -41;
		}
	}

	private static int drawNumber(int value, int x, int y, boolean leftAligned)
	{
		String s = (new StringBuffer()).append(value).append("").toString();
		int j = s.length();
		int l = 0;
		if(!leftAligned)
			x -= 6 * j;
		for(int i = 0; i < j; i++)
		{
			// Expects a non-negative value, since every character is mapped to a digit frame
			// (frame 2 + digit).
			int digit = s.charAt(i) - 48;
			sprites[33].paintFrame(graphics, 2 + digit, l + x, y, 0, 0, 0);
			l += 6;
		}

		// Returns the drawn width, 6 px per digit. For example, 125 gives 18.
		return l;
	}

	public static final void drawSegmentedBar(int outerColor, int innerColor, int x, int y, int height, int width)
	{
		setColor(outerColor);
		fillRect(x, y, (width * 60) / 60, height);
		setColor(innerColor);
		fillRect(x + 1, y + 1, ((width * 60) / 60) - 2, height - 2);
		setColor(outerColor);
		if(width > 0)
		{
			// Draws a divider every segmentWidth px. With width 60 and segmentWidth 5 that is (58
			// / 5) + 1 = 12 lines, from x to x + 55.
			for(int l = 0; l <= ((width * 60) / 60 - 2) / segmentWidth; l++)
				drawLine(x + l * segmentWidth, y, x + l * segmentWidth, y + height - 1);

		}
	}

	private static void drawHud()
	{
		sprites[33].paintFrame(graphics, 0, 0, hudOffset, 0, 0, 0);
		setColor(15773760);
		drawRect(51, 8 + hudOffset, (barMax1 * 60) / 60 + 14, 8);
		setColor(0);
		fillRect(65, 9 + hudOffset, (barMax1 * 60) / 60, 7);
		drawSegmentedBar(1611800, 63488, 65, 10 + hudOffset, 5, barFill1);
		setColor(8402944);
		drawRect(65, 17 + hudOffset, (barMax1 * 60) / 60, 1);
		setColor(15773760);
		drawRect(51, 18 + hudOffset, (barMax2 * 60) / 60 + 14, 8);
		setColor(0);
		fillRect(65, 19 + hudOffset, (barMax2 * 60) / 60, 7);
		setColor(2132128);
		fillRect(65, 20 + hudOffset, (barFill2 * 60) / 60, 5);
		setColor(3725552);
		fillRect(66, 21 + hudOffset, ((barFill2 * 60) / 60) - 2, 5 - 2);
		drawSegmentedBar(2132128, 3725552, 65, 20 + hudOffset, 5, barFill2);
		sprites[33].paintFrame(graphics, 1, 0, 0 + hudOffset, 0, 0, 0);
		drawNumber(coinPool, 67, 29 + hudOffset, true);
		sprites[33].paintFrame(graphics, 20 + Actor.selectedItem, -1, hudOffset, 0, 0, 0);
		if(bonusTimer > 0L)
		{
			bonusTimer -= elapsedTime;
			if(bonusTimer <= 0L)
				clearKeyState();
			sprites[33].paintAnimFrame(graphics, 4, animFrame % 4 < 2 ? 0 : 1, player.posX - cameraX2, player.posY - cameraY - 70, 0, 0, 0);
		}
	}

	public static final void drawSoftKeys()
	{
		if(Actor.controlMode == 2)
			sprites[16].paintAnimFrame(graphics, 13, (animFrame % 4) >> 1, 170, 250, 1, 0, 0);
		if(Actor.controlMode != 2 && showLeftSoftKey)
			sprites[33].paintFrame(graphics, 35, 10, 307, 0, 0, 0);
		sprites[33].paintFrame(graphics, 36, 230, 307, 0, 0, 0);
		if(showTouchHint() || Actor.controlMode == 2)
			drawBusyIcon(animFrame % 8, 213, 297, 20, 20);
	}

	// Shows the collected pieces of a bar; four pieces raise the bar's maximum.
	private static void drawPieceScreen(int barType)
	{
		clipRectReset();
		setColor(-587202560);
		setClipRect(19, 30, 202, 252);
		fillRect(19, 30, 202, 252);
		sprites[33].paintFrame(graphics, 25, 119, 166, 0, 0, 0);
		setColor(15692292);
		drawLine(20, 50, 20, 262);
		drawLine(219, 31, 219, 262);
		int i = barType == 0 ? barStep1 : barStep2;
		// After an upgrade the step counter has been reset to 0, so this flag keeps all four slots
		// drawn as filled.
		if(barUpgraded)
			i = 4;
		menuFrames++;
		// The piece is applied exactly once, on the fifth frame of this screen. Later frames only
		// redraw.
		if(!barUpgraded && menuFrames == 5)
		{
			if(barType == 0)
			{
				if(i == 4)
				{
					barStep1 = 0;
					barMax1 += 10;
					// The bonus unlock is tried only when an increase would pass the 120 cap and
					// all 11 stages are unlocked. Going from 110 up to 120 does not try it.
					if(barMax1 > 120)
					{
						barMax1 = 120;
						if(unlockedStages == 11)
							tryUnlockBonus();
					}
					barFill1 = barMax1;
					barUpgraded = true;
				} else
				{
					barFill1 += 10;
					if(barFill1 > barMax1)
						barFill1 = barMax1;
				}
			} else
			if(barType == 1)
				if(i == 4)
				{
					barStep2 = 0;
					barMax2 += 10;
					if(barMax2 > 120)
						barMax2 = 120;
					barFill2 = barMax2;
					barUpgraded = true;
				} else
				{
					// Without the special unlock, a bar-2 piece adds no fill, although the cap
					// below still applies.
					if(Actor.specialUnlocked)
						barFill2 += 10;
					if(barFill2 > barMax2)
						barFill2 = barMax2;
				}
		}
		for(int j = -1; j <= 1; j++)
		{
			// The middle ring (j == 0) takes the first color of the bar's pair, and the two outer
			// rings take the second.
			setColor(colorPalette[(j != 0 ? 1 : 0) + barType * 2]);
			drawArc(55 + j, 55 + j, 130 - j * 2, 130 - j * 2, 0, 360);
			drawRect(74 + j, 74 + j, 92 - j * 2, 92 - j * 2);
			drawArc(74 + j, 74 + j, 92 - j * 2, 92 - j * 2, 0, 360);
			for(int k = 0; k < 4; k++)
			{
				// Each ring j reads its own block of 10 values, which are five points with the
				// last repeating the first. The four lines close a diamond.
				drawLine(borderPoints[k * 2 + (j + 1) * 10], borderPoints[k * 2 + 1 + (j + 1) * 10], borderPoints[k * 2 + 2 + (j + 1) * 10], borderPoints[k * 2 + 3 + (j + 1) * 10]);
				sprites[33].paintFrame(graphics, 50, slotPositions[k * 2], slotPositions[k * 2 + 1], 0, 0, 0);
				if(k < i)
				{
					sprites[31].palette = 0;
					sprites[31].paintAnimFrame(graphics, barType != 0 ? 3 : 1, 0, slotPositions[k * 2], slotPositions[k * 2 + 1], 0, 0, 0);
				}
			}

		}

		String s;
		font.palette = 5;
		if(i < 4)
		{
			s = getString(0, 60 + barType);
			// Replaces '#' with the number of pieces still missing. With one piece held, '#'
			// becomes '3'.
			s = s.replace('#', (char)((4 - i) + 48));
		} else
		{
			s = getString(0, 62 + barType);
		}
		font.drawString(graphics, s, 120, 240 - 45, 17, 180, 0, -1);
		// Input is ignored for the first 10 frames, so a key held from the game does not dismiss
		// the screen at once.
		if(menuFrames > 10)
		{
			if(animFrame % 10 < 5)
				font.drawString(graphics, getString(0, 106), 120, 292 - 30, 17, 180, 0, -1);
			if(anyKeyPressed())
			{
				gameState = 8;
				barUpgraded = false;
				showLeftSoftKey = true;
				playLevelMusic();
			}
		}
	}

	protected final void hideNotify()
	{
		// 400 is Player.STARTED, so only a sound that was actually playing is remembered for
		// resuming.
		if(currentSound >= 0 && mediaPlayer != null && mediaPlayer.getState() == 400)
			pendingSound = currentSound;
		stopSound();
		paused = true;
	}

	protected final void showNotify()
	{
		paused = false;
		if(gameState != 0 && gameState != 1 && gameState != 9 && gameState != 15)
			animFrame = 0;
		// Returning during play, with no dialog open and nothing loading, lands on the pause menu
		// (state 14) instead of live play.
		if(gameState == 8 && !dialogActive && !isLoading())
		{
			menuIndex = 0;
			setScreen(14);
		}
		if(pendingSound >= 0 && gameState != 14)
			soundDelay = 3;
		clearKeyState();
	}

	private void drawSplash()
	{
		clipRectReset();
		drawPanel2(0, 0, 240, 320);
		showMessage("", getString(0, 17));
		setClipRect(0, 5, 240, 320 - 35);
		// Splash sequence: 0 starts it, 1 slides the two halves together with growing speed, 2
		// shakes for 15 frames, and 3 waits for a key.
		if(bounceState == 0)
			bounceState = 1;
		else
		if(bounceState == 2)
		{
			if(bounceFrame == 0)
				bounceState = 3;
			// The shake offset shrinks and flips sign each frame. bounceFrame 15 gives +7, then 14
			// gives -7, and so on down to 0.
			int j = bounceFrame / 2;
			if(bounceFrame % 2 == 0)
				j = -j;
			sprites[37].paintFrame(graphics, 5, 120, 160 + j, 0, 0, 0);
			sprites[37].paintFrame(graphics, 6, 120, 160 + j, 0, 0, 0);
			bounceFrame--;
		} else
		if(bounceState == 1)
		{
			sprites[37].paintFrame(graphics, 5, 120, 0 + bounceY, 0, 0, 0);
			sprites[37].paintFrame(graphics, 6, 120, 320 - bounceY, 0, 0, 0);
			bounceFrame++;
			if(0 + bounceY >= 160)
			{
				bounceFrame = 15;
				bounceState = 2;
			} else
			{
				bounceY += bounceFrame * 5;
			}
		} else
		{
			sprites[37].paintFrame(graphics, 5, 120, 160, 0, 0, 0);
			sprites[37].paintFrame(graphics, 6, 120, 160, 0, 0, 0);
		}
		if(isHeld(327712) && bounceState == 3)
		{
			// Resets the splash state so the animation replays the next time this screen is
			// entered.
			bounceFrame = 0;
			bounceState = 0;
			bounceY = 5;
			fadeLevel = 0;
			animX = 0;
			if(tryUnlockBonus())
			{
				setScreen(31);
				fromSplash = true;
				return;
			}
			startGame(true);
		}
	}

	public static final void initLevelCursor(boolean next)
	{
		cursorIndex = stage + (next ? 1 : 0);
		if(stage + (next ? 1 : 0) == 11)
		{
			cursorIndex = 0;
			chapterIndex = 11;
			return;
		}
		// Moves chapterIndex forward until the next chapter starts after cursorIndex. It never
		// moves back, so chapterIndex must already be at or before the right chapter, and at least
		// 11, for the index into chapterStarts to stay in range.
		for(; chapterStarts[chapterIndex - 11 + 1] <= cursorIndex; chapterIndex++);
	}

	public static final void setScreen(int i)
	{
		if(i == 9)
		{
			stopSound();
			tipIndex = stage != 0 ? randomInt(0, 7) : 0;
			soundDelay = 0;
		} else
		if(i == 12)
		{
			stopSound();
			playTrack(5);
		} else
		if(i == 15)
		{
			stopSound();
			playTrack(6);
			fadeLevel = 1;
			animX = 160;
		} else
		if(i == 8 && gameState == 9)
		{
			soundDelay = 0;
			// Level music is skipped on stages 0, 4, 9 and 15 unless forceMusic is set, and
			// forceMusic is consumed either way.
			if(stage != 4 && stage != 9 && stage != 0 && stage != 15 || forceMusic)
				playLevelMusic();
			forceMusic = false;
		}
		if(i == 20)
		{
			cursorIndex = 0;
			scrollOffset = 0;
			scrollStart = 240;
			chapterIndex = 12;
			circleRadius = 12;
		}
		if(i == 19 || i == 20)
		{
			menuMode = 0;
			pageMode = 2;
			pageCounter = 0;
			circleRadius = 12;
			initBuffer();
		}
		if(i == 6)
		{
			scrollStart = 280;
			String s = getString(0, 28);
			playTrack(7);
			String s1;
			if((s1 = ((MIDlet) (GloftSOFD.instance)).getAppProperty("MIDlet-Version")) == null)
				s1 = "0.0.0";
			int j = s.indexOf("X.X.X");
			if(j != -1)
				strings[0][28] = (new StringBuffer()).append(s.substring(0, j)).append(" ").append(s1).append(s.substring(j + 5)).toString();
			pageMode = 0;
		}
		if(i == 2)
		{
			menuIndex = 0;
			if(readSaveValue(saveData, 16) == 0)
			{
				menuMode = 0;
			} else
			{
				menuMode = 2;
				menuIndex = 1;
			}
			switch(gameState)
			{
			default:
				stopSound();
				break;

			case 2: // '\002'
			case 3: // '\003'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
			case 30: // '\036'
				break;
			}
			playTrack(0);
		}
		if(i == 14)
		{
			menuMode = 1;
		}
		if(i == 14 || i == 7)
			stopSound();
		if(i == 9)
			backgroundImage = null;
		menuScreen = false;
		if(i == 13 || i == 12 || i == 14 || i == 31 || i == 15 || i == 32)
			menuScreen = true;
		if(i == 8 && (gameState == 14 || gameState == 12))
		{
			player.refresh();
			// In stage 9, music is not restarted while the player is inside specialArea.
			if(stage != 9 || !Actor.intersects(player.bounds, specialArea))
				playLevelMusic();
		}
		if(i == 31)
			previousItem = Actor.selectedItem;
		animFrame = 0;
		// previousState is read by the sound countdown in run(), so it must be recorded before
		// gameState changes.
		previousState = gameState;
		gameState = i;
		// Clears held keys so the press that opened this screen does not act on it as well.
		clearKeyState();
	}

	public final void run()
	{
		// State 11 ends the loop and shuts the app down.
		while(gameState != 11) 
		{
			frameStart = System.currentTimeMillis();
			frameDelta = (int)(frameStart - lastFrameTime);
			// Caps the step at one second so a long stall does not turn into one huge time step.
			if(frameDelta > 1000)
				frameDelta = 1000;
			lastFrameTime = frameStart;
			if(!paused)
			{
				// restart the interrupted track once its delay has run out
				if((gameState != 14 && gameState != 8 && gameState != 9 || gameState == 8 && dialogActive) && (gameState != 5 || previousState != 14) && soundDelay > 0)
				{
					// Counts down one per frame while the condition holds. When it reaches zero
					// the pending sound plays once, and the loop's second decrement leaves
					// soundDelay at -1, so the outer test stops firing until a new delay is set.
					while(--soundDelay == 0)
						playSound(pendingSound, -1);
				}
				paintDone = false;
				repaint();
				// Blocks until paintDone becomes true again, polling every 10 ms. The flag is
				// cleared just above, so if a repaint never sets it this thread never moves on.
				while(!paintDone)
				{
					try
					{
						Thread.sleep(10L);
					}
					catch(Exception exception) { }
				}
			}
			// If the clock stepped backwards during the frame, this keeps frameDuration from going
			// negative.
			frameStart = Math.min(frameStart, System.currentTimeMillis());
			frameDuration = System.currentTimeMillis() - frameStart;
			boolean flag1 = isLoading();
			try
			{
				// Sleeps out the rest of a 50 ms frame, or 66 ms while loading, and never less
				// than 1 ms. For example, 20 ms of work gives a 30 ms sleep.
				Thread.sleep(Math.max(1L, (long)(flag1 ? 66 : 50) - frameDuration));
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		GloftSOFD.instance.destroyApp(true);
	}

	public final void resumeRendering()
	{
		if(paused)
			paused = false;
	}

	public final void pauseRendering()
	{
		paused = true;
	}

	private static void applyClip(int i, int j, int k, int l)
	{
		graphics.setClip(i, j, k, l);
	}

	public static final void setClipRect(int i, int j, int k, int l)
	{
		graphics.setClip(i, j, k, l);
	}

	public static final void setColor(int i)
	{
		graphics.setColor(i);
	}

	public static final void fillRect(int i, int j, int k, int l)
	{
		graphics.fillRect(i, j, k, l);
	}

	public static final void drawRect(int i, int j, int k, int l)
	{
		graphics.drawRect(i, j, k, l);
	}

	public static final void drawLine(int i, int j, int k, int l)
	{
		graphics.drawLine(i, j, k, l);
	}

	public static final void drawImage(Image image, int i, int j, int k)
	{
		graphics.drawImage(image, i, j, k);
	}

	public static final void fillArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.fillArc(i, j, k, l, i1, j1);
	}

	public static final void drawArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.drawArc(i, j, k, l, i1, j1);
	}
	static Sprite font;
	public static Sprite sprites[];
	private static Image backgroundImage;
	public static Graphics graphics;
	public static boolean paintDone;
	static int barWidth;
	static int elapsedTime;
	public static int[] pixelBuffer;
	public static Image backBuffer;
	public static long lastTime;
	public static int pointerX = 0;
	public static int pointerY = 0;
	static boolean sideTapsConfirm = false;
	public static final int[] colorPalette = {
		-16711936, -16733696, -16261377, -16759862
	};
	public static int[] borderPoints = {
		73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 
		74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 
		75, 120, 120, 75, 165, 120, 120, 165, 75, 120
	};
	public static int[] slotPositions = {
		64, 120, 120, 64, 176, 120, 120, 176
	};
	public static boolean hudShown = false;
	public static int hudOffset = -41;
	public static int idleTime;
	public static int segmentWidth = 5;
	public static int barFill1 = 60;
	public static int barMax1 = 60;
	public static int barStep1 = 0;
	public static int barFill2 = 60;
	public static int barMax2 = 60;
	public static int barStep2 = 0;
	public static int coinPool = 0;
	public static long bonusTimer = 0L;
	private static int menuFrames;
	private static boolean barUpgraded;
	private static int bounceFrame = 0;
	private static int bounceState = 0;
	private static int bounceY = 5;
	public static int gameState;
	public static int previousState;
	public static final int specialArea[] = {
		636, 420, 660, 480
	};
	public static int animFrame;
	public static long frameDuration;
	public static long frameStart;
	public static long lastFrameTime;
	public static int frameDelta;
	public static boolean censored = false;
	public static boolean paused;
	public static int specialIndex;
	public static int circleRadius;
	static final int offsetTable[];
	public static int cameraX;
	public static int countX;
	static final int offsetPairs[];
	public static int cameraX2;
	public static int cameraY;
	public static int extraIndex;
	public static int easeSpeed;
	public static boolean clamped;
	public static boolean overlayFlag;
	public static int previousItem;
	public static int bonusMenuIndex;
	private static boolean fromSplash;
	public static int stage;
	public static int unlockedStages;
	public static boolean menuScreen;
	private static int tipIndex;
	public static int animX;
	public static int fadeLevel;
	public static boolean forceHud;
	public static boolean dialogActive;
	public static int bonusCount;
	public static int combo;
	public static int dialogType;
	public static Actor player;
	public static Actor actors[];
	private static boolean forceMusic;
	private static String strings[][];
	private static int menuMode;
	public static int menuIndex;
	public static boolean showLeftSoftKey;
	static byte saveData[];
	public static int scrollOffset;
	public static int pageMode;
	public static int pageCounter;
	public static int chapterIndex;
	public static final int chapterStarts[];
	public static int cursorIndex;
	private static int scrollStart;
	private static Player mediaPlayer;
	private static int currentSound;
	private static int pendingSound;
	private static int soundDelay;
}
