import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraController
{

	private static void runSplash(int phase)
	{
		switch(phase)
		{
			case 0: // '\0'
				GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
				GameState.sprites = new Sprite[1];
				GameState.images = new Image[3];
				try
				{
					GameState.images[0] = Image.createImage("/gameloft.png");
				}
				catch(Exception e)
				{
				}
				GameState.splashTimer = 0L;
				return;

			case 1: // '\001'
				try
				{
					switch(GameState.loadStep)
					{
						case 0: // '\0'
							GameState.saveData[78] = 1;
							break;

						case 1: // '\001'
							GameState.frameTables = new int[16][];
							for(int i = 0; i < 16; i++)
								GameState.frameTables[i] = GameState.decodeInts(GameState.loadData(1 + i, false));

							GameState.palettes = new int[5][];
							for(int i = 0; i < 5; i++)
								GameState.palettes[i] = GameState.decodePalette(GameState.loadData(17 + i, false));

							break;

						case 2: // '\002'
							GameState.font = GameState.loadSprite(32, 7, false);
							Sprite.charMap = GameState.loadData(33, false);
							GameState.iconSprite = GameState.loadSprite(28, 1, false);
							GameState.iconSprite.shadowed = true;
							GameState.arrowSprite = GameState.loadSprite(29, 1, false);
							GameState.cursorSprite = GameState.loadSprite(30, 1, false);
							break;

						case 3: // '\003'
							break;

						case 4: // '\004'
							GameState.loadingText = GameState.loadStrings(47, false);
							// This is one pixel wider than the step-4 bar drawn in the paint
							// phase: 4 × 48 + 1 = 193.
							GameState.graphics.fillRect(0, 300, GameState.loadStep * 48 + 1, 5);
							break;

						default:
							// The splash stays until splashTimer passes 3200. accessSave(true)
							// runs only if accessSave(false) returned false, and then control goes
							// through loading state 98 toward the menu, state 3.
							if(GameState.splashTimer > 3200L)
							{
								if(!GameState.accessSave(false))
									GameState.accessSave(true);
								setNextState(98, 3);
							}
							break;
					}
					// loadStep advances only when a step finishes without an exception, so a
					// failed step runs again next tick. Past step 4 it keeps counting while the
					// splash waits.
					GameState.loadStep++;
					return;
				}
				catch(Exception e)
				{
					return;
				}

			case 2: // '\002'
				try
				{
					GameState.graphics.setColor(16777215);
					GameState.graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
					// Anchor 3 is HCENTER | VCENTER, centring the logo on the 240 × 320 screen.
					GameState.graphics.drawImage(GameState.images[0], 120, 160, 3);
					GameState.graphics.setColor(0);
					// The bar is loadStep × 48 wide, spanning all 240 pixels at loadStep 5.
					GameState.graphics.fillRect(0, 300, GameState.loadStep * 48, 5);
				}
				catch(Exception e)
				{
					return;
				}
				return;

			case 3: // '\003'
				if(GameState.saveData[0] == 1)
					GameState.applyColorSet(1);
				else
					GameState.applyColorSet(0);
				return;
		}
	}

	private static void runMenu(int phase)
	{
		switch(phase)
		{
			default:
				return;

			case 0: // '\0'
				GameState.font.setPalette(0);
				GameState.db = false;
				GameState.leftSoftKey = -1;
				GameState.rightSoftKey = -1;

				// The first visit shows a yes/no prompt (state 30) whose answer, in follow-up
				// state 32, switches sound on or off. Later visits go straight to the main menu.
				if(GameState.menuVisited)
				{
					GameState.menuState[0] = 31;
					// This starts a countdown: it steps 1, then 2, then 0, and sound 0 plays two
					// ticks after entry.
					GameState.menuValues[3] = 1;
				} else
				{
					GameState.menuVisited = true;
					GameState.menuState[0] = 30;
					GameState.menuState[8] = 32;
					GameState.menuValues[0] = 10;
					GameState.menuValues[1] = 16;
				}

				GameState.menuItemCount = 7;

				if(Device.isExtraEnabled())
				{
					GameState.menuItemCount = 8;
				}

				if(Device.isBonusEnabled())
				{
					// The count is 9 whenever bonus is on, even with extra off.
					GameState.menuItemCount = 9;
					return;
				}
				break;

			case 1: // '\001'
				switch(GameState.menuState[0])
				{
					case 0: // '\0'
						break;

					case 31: // '\037'
						GameState.leftSoftKey = -1;
						GameState.rightSoftKey = 5;
						Screens.resetScreen();
						GameState.menuState[3] = 8;
						GameState.menuState[3] -= ((Device.isExtraEnabled())) ? 0 : 1 ;
						GameState.menuState[3] -= ((Device.isBonusEnabled())) ? 0 : 1 ;
						GameState.menuState[3] -= ((GameState.saveData[2164] == 1)) ? 0 : 1 ;

						if(GameState.saveData[2164] != 0)
							GameState.menuState[1] = 1;
						// No break after setup. Each setup state falls into its steady state, so
						// input is handled on the same tick. States 32, 34, 35 and 36 do the same.
						GameState.menuState[0] = 1;
						GameState.playSound(0);

					case 1: // '\001'
						if(GameState.menuValues[3] > 0)
							if(GameState.menuValues[3] < 2)
							{
								GameState.menuValues[3]++;
							} else
							{
								GameState.menuValues[3] = 0;
								GameState.playSound(0);
							}
						Screens.updateCursor();
						Screens.handleMenuInput(GameState.menuItemCount);

						if((GameState.keysPressed & 266272) > 0)
						{
							// Menu items hidden in this build are skipped when mapping the cursor to an action
							int choice = GameState.menuState[1] + GameState.menuState[2];
							// The checks run in this order on the already shifted value, so each
							// hidden row moves every later one up. For example, with no save, no
							// extra and bonus on, cursor 1 becomes 2, then 3, which is the bonus
							// entry.
							if(choice > 0 && GameState.saveData[2164] == 0)
								choice++;

							if(choice > 1 && !Device.isExtraEnabled())
								choice++;
							if(choice > 2 && !Device.isBonusEnabled())
								choice++;
							switch(choice)
							{
								case 0: // '\0'
									// Without a save, a new game starts at once. Otherwise the
									// follow-up 61 prompt asks first: answer 0 starts the new
									// game, answer 1 returns to the menu.
									if (GameState.saveData[2164] == 0)
										setNextState(98, 6);
									else
									{
										GameState.menuState[0] = 30;
										GameState.menuState[8] = 61;
										GameState.menuValues[0] = 109;
										GameState.menuValues[1] = 17;
									}
									GameState.stopSound();
									break;

								case 1: // '\001'
									GameState.accessSave(false);
									if(GameState.saveData[0] == 1)
									{
										GameState.applyColorSet(1);
									} else
									{
										GameState.applyColorSet(0);
									}

									if (GameState.saveData[2164] == 0)
										setNextState(98, 6);
									else
									{
										GameState.areaIndex = GameState.saveData[2150];
										setNextState(98, 4);
									}

									break;

								case 2: // '\002'
									if(Device.isExtraEnabled())
									{
										Device.sendEvent("loading", 0);
										GameState.stopSound();
										setNextState(101, 101);
										GameState.saveData[114] = 1;
										GameState.accessSave(true);
									} else
									{
										GameState.menuState[0] = 36;
									}
									break;

								case 3: // '\003'
									if (Device.isBonusEnabled())
									{
										GameState.stopSound();
										setNextState(102, 102);
									} else
									{
										GameState.menuState[0] = 36;
									}
									break;

								case 4: // '\004'
									GameState.menuState[0] = 36;
									GameState.stopSound();
									break;

								case 5: // '\005'
									GameState.menuState[0] = 35;
									break;

								case 6: // '\006'
									GameState.menuState[0] = 34;
									break;

								case 7: // '\007'
									GameState.menuState[0] = 30;
									GameState.menuState[8] = 60;
									GameState.menuValues[0] = 17;
									GameState.menuValues[1] = 17;
									GameState.stopSound();
									break;
							}
							GameState.playSound(6);
						}
						return;

					case 32: // ' '
						GameState.playSound(0);
						GameState.leftSoftKey = -1;
						GameState.rightSoftKey = -1;
						Screens.resetScreen();
						GameState.menuState[0] = 2;

					case 2: // '\002'
						if(GameState.keysPressed != 0)
							GameState.menuState[0] = 31;
						return;

					case 34: // '"'
						GameState.leftSoftKey = 1;
						GameState.rightSoftKey = 2;
						GameState.redrawAll = true;
						Screens.resetScreen();
						GameState.helpPage = 0;
						GameState.helpTimer = 0;
						GameState.menuState[0] = 4;

					case 4: // '\004'
						if((GameState.keysPressed & 8192) > 0)
							GameState.menuState[0] = 31;
						// Help pages wrap within 0 to 24. A page turns by itself after 80 ticks,
						// and any manual turn restarts that count.
						if(GameState.helpTimer >= 80)
						{
							GameState.helpPage++;
							GameState.helpTimer = 0;
							if(GameState.helpPage > 24)
								GameState.helpPage = 0;
							GameState.redrawAll = true;
						}
						if((GameState.keysPressed & 65600) > 0)
						{
							GameState.helpPage++;
							GameState.helpTimer = 0;
							if(GameState.helpPage > 24)
								GameState.helpPage = 0;
							GameState.redrawAll = true;
						}
						if((GameState.keysPressed & 32784) > 0)
						{
							GameState.helpPage--;
							GameState.helpTimer = 0;
							if(GameState.helpPage < 0)
								GameState.helpPage = 24;
							GameState.redrawAll = true;
						}
						GameState.helpTimer++;
						return;

					case 35: // '#'
						GameState.leftSoftKey = 1;
						GameState.rightSoftKey = 2;
						GameState.redrawAll = true;
						Screens.resetScreen();
						GameState.menuState[0] = 5;

					case 5: // '\005'
						if((GameState.keysPressed & 8192) > 0)
							GameState.menuState[0] = 31;
						if((GameState.keysPressed & 331872) > 0)
						{
							GameState.aboutPage++;
							// The three about pages, 0 to 2, wrap in both directions.
							if(GameState.aboutPage > 2)
								GameState.aboutPage = 0;
							GameState.redrawAll = true;
						}
						if((GameState.keysPressed & 32784) > 0)
						{
							GameState.aboutPage--;
							if(GameState.aboutPage < 0)
								GameState.aboutPage = 2;
							GameState.redrawAll = true;
							return;
						}
						return;

					case 36: // '$'
						Screens.initOptions(GameState.fullOptions);
						GameState.menuState[0] = 6;

					case 6: // '\006'
						Screens.handleMenuInput(GameState.fullOptions ? 4 : 2);
						if((GameState.keysPressed & 8192) > 0)
						{
							GameState.redrawAll = true;
							// Leaving options puts the cursor on row 4 of the main menu.
							GameState.menuState[1] = 4;
							GameState.menuState[0] = 31;
							return;
						}
						if((GameState.keysPressed & 364656) > 0)
						{
							GameState.redrawAll = true;
							Screens.toggleOption();
							GameState.playSound(6);
							return;
						}
						return;

					case 30: // '\036'
						GameState.leftSoftKey = -1;
						GameState.rightSoftKey = 5;
						Screens.resetScreen();
						// A prompt has two answers, and the cursor starts on the second (index 1).
						GameState.menuState[3] = 2;
						GameState.menuState[1] = 1;
						GameState.menuState[0] = 0;
						// This breaks rather than returns so the shared prompt handling below
						// runs. State 0 takes the same path on later ticks.
						break;

					case 60: // '<'
						if(GameState.menuState[1] + GameState.menuState[2] == 1)
						{
							GameState.menuState[0] = 31;
							return;
						}
						// Yes: quitRequested set ends MainScreen's loop, which closes the MIDlet.
						GameState.quitRequested ^= 1;
						return;

					case 61: // '='
						if(GameState.menuState[1] + GameState.menuState[2] == 1)
							GameState.menuState[0] = 31;
						else
							setNextState(98, 6);
						return;

					default:
						return;
				}
				// Yes/no prompt: the answer leads to the screen stored in menuState[8]
				Screens.handleMenuInput(GameState.menuItemCount);
				if((GameState.keysPressed & 266272) > 0)
				{
					Sprite2.activeIndex = -1;
					// The answer stays in menuState[1] for the follow-up state to read.
					GameState.menuState[0] = GameState.menuState[8];
					if(GameState.menuState[8] == 32)
						switch(GameState.menuState[1])
						{
							case 0: // '\0'
								GameState.soundOn = true;
								break;

							case 1: // '\001'
								GameState.soundOn = false;
								break;
						}
					// With follow-up 36, answer 0 returns to the main menu instead.
					if(GameState.menuState[8] == 36)
						switch(GameState.menuState[1])
						{
							case 0: // '\0'
								GameState.menuState[0] = 31;
								break;
						}
				}
				break;

			case 2: // '\002'
				if(GameState.redrawAll)
					GameState.graphics.drawImage(GameState.images[0], 120, 0, 17);
				switch(GameState.menuState[0])
				{
					case 0: // '\0'
						Screens.drawMessage(GameState.graphics, GameState.menuValues[0]);
						break;

					case 1: // '\001'
						Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.menuItemCount, 20, 21, true);
						break;

					case 2: // '\002'
						// Text shows when frameCounter % 10 is 4 to 9, six frames in ten. Otherwise
						// a black band clears it.
						if(GameState.frameCounter % 10 > 3)
						{
							GameState.font.drawString(GameState.graphics, GameState.getString(GameState.menuText, 7), 120, 290, 1);
							break;
						}
						GameState.graphics.setColor(0);
						GameState.graphics.fillRect(0, 285, GameState.screenWidth, 16);
						break;

					case 4: // '\004'
						Screens.drawHelp(GameState.graphics);
						GameState.rightSoftKey = -1;
						break;

					case 5: // '\005'
						Screens.drawAbout(GameState.graphics);
						break;

					case 6: // '\006'
						Screens.drawOptions(GameState.graphics, GameState.fullOptions);
						break;
				}
				Screens.drawHud(GameState.graphics);
				GameState.redrawAll = false;
				GameState.redrawPart = false;
				break;

			case 3: // '\003'
				break;

			case 8: // '\b'
				switch(GameState.loadProgress)
				{
					case 0: // '\0'
						GameState.stopSound();
						GameState.sprites = new Sprite[1];
						GameState.images = new Image[2];
						GameState.menuState = new byte[9];
						GameState.menuValues = new int[4];
						// These flags make each text batch load only once. Re-entering the menu
						// reallocates the arrays but keeps the strings.
						if(!GameState.commonTextLoaded)
						{
							GameState.commonTextLoaded = true;
							GameState.commonText = GameState.loadStrings(51, false);
							GameState.textNpcNames = GameState.loadStrings(55, false);
							GameState.storyText = GameState.loadStrings(56, false);
							GameState.questText = GameState.loadStrings(57, false);
							GameState.eventText = GameState.loadStrings(58, false);
							GameState.endingText = GameState.loadStrings(59, true);
						}
						GameState.sceneCount = 8;
						GameState.sceneData = new byte[8][];
						for(int index = 0; index < 8; index++)
						{
							boolean lastEntry = false;
							if(index == 7)
								lastEntry = true;
							// Scenes come from resources 34 to 41. Only the last call of the batch
							// passes true, as in the other batches.
							GameState.sceneData[index] = GameState.loadData(index + 34, lastEntry);
						}
						break;

					case 1: // '\001'
						if(!GameState.menuTextLoaded)
						{
							GameState.menuTextLoaded = true;
							GameState.menuText = GameState.loadStrings(41, false);
							GameState.optionsText = GameState.loadStrings(42, false);
							GameState.helpText = GameState.loadStrings(43, false);
							GameState.mapTable = GameState.loadData(22, false);
							GameState.tileTable = GameState.loadData(23, false);
							GameState.objectTable = GameState.loadData(24, false);
							GameState.eventTable = GameState.loadData(25, false);
							GameState.npcTable = GameState.loadData(26, false);
							GameState.scriptData = GameState.loadData(27, true);
							// The count is the last byte read as unsigned, so a stored byte of -3
							// gives 253.
							GameState.scriptCount = GameState.scriptData[GameState.scriptData.length - 1] & 255;
							GameState.dialogText = GameState.loadStrings(48, false);
							GameState.placeText = GameState.loadStrings(49, false);
							GameState.hintText = GameState.loadStrings(50, false);
							// The script commands' tables, at numbers 140 to 149. Texts of commands
							// 103, 129 and 133; command 186's 16-byte entries; the pictures of
							// commands 160 and 161 (ScreenRenderer.showImage) and their colours.
							GameState.scriptTexts = GameState.loadStrings(140, false);
							GameState.speakerTexts = GameState.loadStrings(141, false);
							GameState.noticeTexts = GameState.loadStrings(142, false);
							GameState.popupTexts = GameState.loadStrings(143, false);
							GameState.systemTexts = GameState.loadStrings(144, false);
							GameState.entryData = GameState.loadData(145, false);
							GameState.sceneTable = GameState.loadData(146, false);
							GameState.scenePalette = GameState.decodePalette(GameState.loadData(147, false));
							GameState.creditsTable = GameState.loadData(148, false);
							GameState.creditsPalette = GameState.decodePalette(GameState.loadData(149, true));
							break;
						}
						break;

					case 2: // '\002'
						try
						{
							if(!GameState.gameTextLoaded)
							{
								GameState.gameTextLoaded = true;
								GameState.mapText = GameState.loadStrings(60, false);
								GameState.shopText = GameState.loadStrings(61, false);
								GameState.statusText = GameState.loadStrings(62, false);
								GameState.equipText = GameState.loadStrings(63, false);
								GameState.gameText = GameState.loadStrings(64, false);
								GameState.magicText = GameState.loadStrings(65, false);
								GameState.bestiaryText = GameState.loadStrings(66, false);
								GameState.creditsText = GameState.loadStrings(67, true);
								GameState.itemText = GameState.loadStrings(44, false);
								GameState.enemyText = GameState.loadStrings(45, false);
								GameState.skillText = GameState.loadStrings(46, false);
								// Screens' other string tables, at numbers 151 to 159.
								GameState.textMenuList = GameState.loadStrings(151, false);
								GameState.textExtra = GameState.loadStrings(152, false);
								GameState.textNpcInfo = GameState.loadStrings(153, false);
								GameState.textObjects = GameState.loadStrings(154, false);
								GameState.textStats = GameState.loadStrings(155, false);
								GameState.textTalkA = GameState.loadStrings(156, false);
								GameState.textTalkB = GameState.loadStrings(157, false);
								GameState.textTalkC = GameState.loadStrings(158, false);
								GameState.textTimers = GameState.loadStrings(159, true);
							}
							// images was reallocated with two slots in step 0, so the title takes
							// slot 0.
							GameState.images[0] = Image.createImage("/menutitle.png");
						}
						catch(Exception e)
						{
							return;
						}
						break;
				}
				break;
		}
	}

	private static void runLoading(int phase)
	{
		switch(phase)
		{
			case 0: // '\0'
				GameState.startLoading();
				return;

			case 1: // '\001'
				if(GameState.loadDone)
				{
					// With waitForKey set, a finished load holds until a key in mask 262176 is
					// pressed.
					if(GameState.waitForKey)
					{
						if((GameState.keysPressed & 262176) > 0)
						{
							setNextState(GameState.nextState, 0);
							return;
						}
						break;
					}
					setNextState(GameState.nextState, 0);
					return;
				}
				if(GameState.loadProgress >= 0)
				{
					// Load about a third of the steps per tick, for at most 500 ms
					int stopAt = GameState.loadProgress + GameState.loadTotal / 3;
					long startTime = System.currentTimeMillis();
					long elapsed = 0L;
					// A tick runs steps until loadProgress passes stopAt, reaches loadTotal, or 500 ms
					// have elapsed. With loadTotal 30 and one unit per step, that is up to 11
					// steps, from p to p + 10.
					while(GameState.loadProgress <= stopAt && GameState.loadProgress < GameState.loadTotal && elapsed < 500L)
					{
						GameState.loadNextStep();
						// Once loadProgress exceeds loadTotal - 5 (from 26 on with loadTotal 30),
						// each tick returns after a single step.
						if(GameState.loadProgress > GameState.loadTotal - 5)
							return;
						elapsed = System.currentTimeMillis() - startTime;
						// If the clock jumps backwards, the absolute value stops the elapsed time
						// going negative and stretching the loop.
						if(elapsed < 0L)
							elapsed = -elapsed;
					}
					break;
				}
				// A negative loadProgress only resets to 0 here, and stepping starts on the next
				// tick.
				GameState.loadProgress = 0;
				return;

			case 2: // '\002'
				GameState.drawLoading(GameState.graphics);
				return;

			default:
				return;
		}
	}

	/**
	 * state selects the state and phase the phase. In the states shown, 0 sets up, 1 updates each
	 * tick and 2 draws. Unknown states are ignored.
	 */
	public static void dispatch(int state, int phase)
	{
		switch(state)
		{
			default:
				return;

			case 101: // 'e'
				runExtraMenu(phase);
				break;

			case 102:
				GameState.runBonusMenu(phase);
				break;

			case 2: // '\002'
				runSplash(phase);
				break;

			case 98: // 'b'
				runLoading(phase);
				break;

			case 3: // '\003'
				runMenu(phase);
				break;

			case 6: // '\006'
				runNewGame(phase);
				break;

			case 4: // '\004'
				runGame(phase);
				break;

			case 8: // '\b'
				runStageSelect(phase);
				break;
		}
	}


/**
 * Drives one session by phase: starting it, per-tick input and logic, painting, saving before
 * shutdown, and stepwise loading. All state lives in static GameState and Sprite2 fields, so every
 * branch reads and writes shared globals, and the order of writes within a tick matters.
 */
    // Phases: 0 starts a session, 1 handles input and game logic, 2 paints, 3 saves and shuts down, 8 runs one loading step.
    private static void runGame(final int phase) {
        // Each call handles exactly one phase. Phase 8 performs only the single loading step
        // selected by GameState.loadStep.
        switch (phase) {
            case 0: {
                ScreenRenderer.init();
                GameState.resetSession();
                break;
            }
            case 1: {
                // When saveData[1854] is 1, a one-time step runs. It sets the value to 2 below, so
                // the step does not repeat on later ticks.
                switch (GameState.saveData[1854]) {
                    case 1: {
                        // Both branches pick the next state. Only the registered branch sets
                        // saveData[114], and it writes just that field back through saveFields.
                        if (Device.isRegistered()) {
                            setNextState(101, 101);
                            GameState.saveData[114] = 1;
                            GameState.saveFields(new int[] { 114 }, GameState.saveData);
                        }
                        else {
                            GameState.exitRequested = true;
                            setNextState(98, 3);
                        }
                        GameState.saveData[1854] = 2;
                        // The full save here runs only when saveData[78] is 1. This is the same
                        // test phase 3 uses before shutdown.
                        if (GameState.saveData[78] == 1) {
                            GameState.saveGame();
                            break;
                        }
                        break;
                    }
                }
                // Only menuState[0] values 10 and 0 run screen logic. With any other value this
                // tick skips all input handling, though the device key check after this switch
                // still runs.
                switch (GameState.menuState[0]) {
                    // Loading step 77 sets value 10. This case arms the opening transition once
                    // and resets itself to 0. It has no break, so it falls through and the same
                    // tick also runs the normal screen logic.
                    case 10: {
                        GameState.transitionMode = 4;
                        GameState.transitionSpeed = 5;
                        GameState.transitionDelay = 5;
                        GameState.menuState[0] = 0;
                    }
                    case 0: {
                        // Mask 0x40020 advances dialog here on every screen except 31. Screen 31
                        // uses the same mask to dismiss its notice.
                        if (GameState.dialogMode == 1 && GameState.stateVars[0] != 31 && (GameState.keysPressed & 0x40020) > 0) {
                            GameState.dialogAdvance = true;
                        }
                        // stateVars[0] holds the current screen, stateVars[1] the one to return to
                        switch (GameState.stateVars[0]) {
                            // Screen 0 advances timers, clock, sprites, messages and world every
                            // tick, even when input is disabled. Only the key handling is gated by
                            // inputEnabled.
                            case 0: {
                                ScreenRenderer.updateTimers();
                                // The clock gains sixty times the tick length each tick: a
                                // frameDuration of 50 adds 3000. The long product is narrowed to int.
                                ScreenRenderer.addTime((int)(GameState.frameDuration * 60L));
                                Sprite2.updateAll();
                                ScreenRenderer.updateMessages();
                                GameState.updateWorld();
                                if (GameState.inputEnabled) {
                                    // Mask 0x1000 either closes the open pause menu and resets its
                                    // cursor, or opens the options screen. When it opens options
                                    // it sets returnScreen to 0, which screen 10 reads to decide
                                    // whether to resume the game on leaving.
                                    if ((GameState.keysPressed & 0x1000) > 0) {
                                        if (GameState.menuOpen == 1) {
                                            GameState.menuOpen = 0;
                                            GameState.menuCursor = 0;
                                        }
                                        else {
                                            Screens.resetScreen();
                                            GameState.returnScreen = 0;
                                            ScreenRenderer.setScreen(10);
                                            GameState.menuState[1] = 0;
                                        }
                                    }
                                    // Mask 0x2000 toggles the pause menu. Opening it selects tab
                                    // 0, asks for a menu redraw and switches to screen 7. Both
                                    // branches break out of screen 0, so nothing after them runs
                                    // this tick.
                                    if ((GameState.keysPressed & 0x2000) > 0) {
                                        if (GameState.menuOpen == 1) {
                                            GameState.menuOpen = 0;
                                            GameState.menuCursor = 0;
                                            break;
                                        }
                                        else {
                                            GameState.menuOpen = 1;
                                            GameState.menuRedraw = 1;
                                            GameState.menuTab = 0;
                                            ScreenRenderer.setScreen(7);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // Screen 1 pages through dialog. stateVars[5] is the current page and
                            // stateVars[4] the last one, so the screen ends once the page index
                            // passes the last page.
                            case 1: {
                                ScreenRenderer.updateMessages();
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // With waitMode 1, the first press only finishes the text
                                    // being shown. The page advances on a press made after
                                    // dialogFinished is set. Otherwise every press turns the page.
                                    if (GameState.waitMode == 1) {
                                        if (!GameState.dialogFinished) {
                                            GameState.dialogAdvance = true;
                                        }
                                        else {
                                            ++GameState.stateVars[5];
                                            GameState.sceneRedraw = true;
                                        }
                                    }
                                    else {
                                        ++GameState.stateVars[5];
                                        GameState.sceneRedraw = true;
                                    }
                                }
                                // On leaving, the speaker is cleared. With waitMode 1, the flags
                                // of the first statCount party members are also cleared. Then
                                // dialogExit picks the target screen.
                                if (GameState.stateVars[5] > GameState.stateVars[4]) {
                                    GameState.activeSpeaker = -1;
                                    if (GameState.waitMode == 1) {
                                        GameState.waitMode = 0;
                                        for (int j = 0; j < GameState.statCount; ++j) {
                                            GameState.rowCounts[j] = 0;
                                        }
                                    }
                                    // dialogExit 2 or 3 always returns to screen 0, and 1 or 0
                                    // return to stateVars[1]. Any other value leaves the screen at
                                    // 1 with the page index past the end, so this block runs again
                                    // next tick.
                                    if (GameState.dialogExit == 2 || GameState.dialogExit == 3) {
                                        GameState.dialogExit = 0;
                                        ScreenRenderer.setScreen(0);
                                        break;
                                    }
                                    if (GameState.dialogExit == 1) {
                                        GameState.dialogExit = 0;
                                        ScreenRenderer.setScreen(GameState.stateVars[1]);
                                        break;
                                    }
                                    if (GameState.dialogExit == 0) {
                                        ScreenRenderer.setScreen(GameState.stateVars[1]);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                ScreenRenderer.updateTimers();
                                GameState.updateWorld();
                                GameState.updateActions();
                                break;
                            }
                            case 3: {
                                // Before updateScene, params[28] is cleared on every type 4 actor
                                // in the first stateVars[3] slots. Empty slots are skipped.
                                for (int i = 0; i < GameState.stateVars[3]; ++i) {
                                    final Sprite2 actor;
                                    if ((actor = GameState.actors[i]) != null && actor.type == 4) {
                                        actor.params[Sprite2.HOLD] = 0;
                                    }
                                }
                                updateScene();
                                break;
                            }
                            case 4: {
                                // Screen 4 keeps the highlighted choice in stateVars[9], out of
                                // stateVars[8] choices. When stateVars[51] is above 0, the keys
                                // step through the choices and wrap. Otherwise each key jumps
                                // straight to a fixed choice.
                                if (GameState.stateVars[51] > 0) {
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        ++GameState.stateVars[9];
                                        // Wrap example: with 3 choices, stepping forward from 2
                                        // gives 0, and stepping back from 0 gives 2.
                                        if (GameState.stateVars[9] > GameState.stateVars[8] - 1) {
                                            GameState.stateVars[9] = 0;
                                        }
                                    }
                                    else if ((GameState.keysPressed & 0x4004) > 0) {
                                        --GameState.stateVars[9];
                                        if (GameState.stateVars[9] < 0) {
                                            GameState.stateVars[9] = GameState.stateVars[8] - 1;
                                        }
                                    }
                                }
                                else if ((GameState.keysPressed & 0x4004) > 0) {
                                    // Direct selection: mask 0x4004 picks choice 0. The later
                                    // masks pick 1, 2 or 3, but only when that many choices exist.
                                    // The chain is else-if, so only the first matching mask counts
                                    // in a tick.
                                    GameState.stateVars[9] = 0;
                                }
                                else if ((GameState.keysPressed & 0x10040) > 0) {
                                    if (GameState.stateVars[8] > 1) {
                                        GameState.stateVars[9] = 1;
                                    }
                                }
                                else if ((GameState.keysPressed & 0x20100) > 0) {
                                    if (GameState.stateVars[8] > 2) {
                                        GameState.stateVars[9] = 2;
                                    }
                                }
                                else if ((GameState.keysPressed & 0x8010) > 0 && GameState.stateVars[8] > 3) {
                                    GameState.stateVars[9] = 3;
                                }
                                // Mask 0x2000 returns to stateVars[1] but does not stop the
                                // confirm test below, so both can happen in one tick.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    ScreenRenderer.setScreen(GameState.stateVars[1]);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.choiceMade = 1;
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                // Screen 5 reads keys only while actionState is 0. Every confirm
                                // sets it to 1, so later keys are ignored here until it is set
                                // back to 0. stateVars[16] decides which cursor the keys move: 0
                                // moves stateVars[14] among 0 to 3, 1 moves stateVars[17], and 2
                                // moves itemCursor.
                                if (GameState.actionState == 0) {
                                    final Sprite2 actor = GameState.actors[GameState.indexOfActor(Sprite2.activeSprite)];
                                    final int actorBits = actor.params[14];
                                    // Each level of stateVars[15] above 0 owns four consecutive
                                    // entries of actionLists, chosen by stateVars[14]. For
                                    // example, level 2 with entry 3 uses actionLists[3 + 4], which
                                    // is actionLists[7]. At level 0 the offset is -4, which is why
                                    // itemCount is read only for levels above 0.
                                    final int listOffset = (GameState.stateVars[15] - 1) * 4;
                                    int itemCount = 0;
                                    if (GameState.stateVars[15] > 0) {
                                        itemCount = GameState.actionLists[GameState.stateVars[14] + listOffset].length;
                                    }
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        // With focus 0, the four direction masks set stateVars[14]
                                        // directly to 2, 0, 1 and 3. The other focuses use only
                                        // 0x20100 to step back and 0x4004 to step forward.
                                        if (GameState.stateVars[16] == 0) {
                                            if (GameState.stateVars[14] != 2) {
                                                GameState.stateVars[14] = 2;
                                            }
                                        }
                                        else if (GameState.stateVars[16] == 1) {
                                            --GameState.stateVars[17];
                                            if (GameState.stateVars[17] < 0) {
                                                // The option cursor wraps within the current list:
                                                // with 5 options, stepping back from 0 gives 4, and
                                                // stepping forward from 4 gives 0.
                                                GameState.stateVars[17] = GameState.actionLists[GameState.stateVars[14] + listOffset].length - 1;
                                            }
                                        }
                                        else if (GameState.stateVars[16] == 2) {
                                            --GameState.itemCursor;
                                            if (GameState.itemCursor < 0) {
                                                GameState.itemCursor = itemCount - 1;
                                            }
                                        }
                                    }
                                    if ((GameState.keysPressed & 0x4004) > 0) {
                                        if (GameState.stateVars[16] == 0) {
                                            if (GameState.stateVars[14] != 0) {
                                                GameState.stateVars[14] = 0;
                                            }
                                        }
                                        else if (GameState.stateVars[16] == 1) {
                                            ++GameState.stateVars[17];
                                            if (GameState.stateVars[17] > GameState.actionLists[GameState.stateVars[14] + listOffset].length - 1) {
                                                GameState.stateVars[17] = 0;
                                            }
                                        }
                                        else if (GameState.stateVars[16] == 2) {
                                            ++GameState.itemCursor;
                                            if (GameState.itemCursor > itemCount - 1) {
                                                GameState.itemCursor = 0;
                                            }
                                        }
                                    }
                                    // At level 2, entry 1 can be picked only when the targetName
                                    // test also passes.
                                    if ((GameState.keysPressed & 0x10040) > 0 && GameState.stateVars[16] == 0 && GameState.stateVars[14] != 1 && (GameState.stateVars[15] != 2 || GameState.targetName != "")) {
                                        GameState.stateVars[14] = 1;
                                    }
                                    if ((GameState.keysPressed & 0x8010) > 0 && GameState.stateVars[16] == 0 && GameState.stateVars[14] != 3) {
                                        GameState.stateVars[14] = 3;
                                    }
                                    // Every confirm branch starts the action the same way:
                                    // actionState 1, actionTimer zeroed, and selectedAction copied
                                    // from stateVars[14]. Only the last branch also zeroes
                                    // actionStart and records the option cursor in selectedOption.
                                    if ((GameState.keysPressed & 0x41020) > 0) {
                                        GameState.targetName = "";
                                        if (GameState.stateVars[15] == 0) {
                                            GameState.actionTimer = 0L;
                                            GameState.actionState = 1;
                                            GameState.selectedAction = GameState.stateVars[14];
                                        }
                                        else if (GameState.stateVars[15] == 1 && GameState.stateVars[16] == 0 && (GameState.stateVars[14] == 0 || GameState.stateVars[14] == 1)) {
                                            GameState.selectedAction = GameState.stateVars[14];
                                            GameState.actionTimer = 0L;
                                            GameState.actionState = 1;
                                        }
                                        else if ((GameState.stateVars[15] == 2 && GameState.stateVars[16] == 0 && GameState.stateVars[14] == 0) || (GameState.stateVars[15] == 3 && GameState.stateVars[14] == 3 && GameState.stateVars[16] == 0 && ScreenRenderer.getRelationBit(actorBits, 2, 5) == 1)) {
                                            GameState.actionTimer = 0L;
                                            GameState.actionState = 1;
                                            GameState.selectedAction = GameState.stateVars[14];
                                        }
                                        else {
                                            GameState.actionStart = 0L;
                                            GameState.actionTimer = 0L;
                                            GameState.actionState = 1;
                                            GameState.selectedAction = GameState.stateVars[14];
                                            GameState.selectedOption = GameState.stateVars[17];
                                        }
                                    }
                                    // Back steps out one focus at a time. From the item or option
                                    // list it returns to focus 0 and resets that cursor. From a
                                    // level above 0 it goes to level 0. From level 0 it leaves for
                                    // screen 0, resetting the entry and actionStart. Confirm is
                                    // handled first, so both can act in the same tick.
                                    if ((GameState.keysPressed & 0x2000) > 0) {
                                        if (GameState.stateVars[16] == 2) {
                                            GameState.stateVars[16] = 0;
                                            GameState.itemCursor = 0;
                                            break;
                                        }
                                        if (GameState.stateVars[16] == 1) {
                                            GameState.stateVars[16] = 0;
                                            GameState.stateVars[17] = 0;
                                            break;
                                        }
                                        if (GameState.stateVars[15] == 0) {
                                            GameState.stateVars[14] = 0;
                                            GameState.actionStart = 0L;
                                            ScreenRenderer.setScreen(0);
                                            // saveData[1904] is cleared whenever this screen is
                                            // left from level 0.
                                            if (GameState.saveData[1904] == 1) {
                                                GameState.saveData[1904] = 0;
                                                break;
                                            }
                                            break;
                                        }
                                        else {
                                            GameState.stateVars[15] = 0;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Screen 6 moves stateVars[13] over choiceSource, wrapping in both
                                // directions.
                                if ((GameState.keysPressed & 0x4004) > 0) {
                                    --GameState.stateVars[13];
                                    if (GameState.stateVars[13] < 0) {
                                        GameState.stateVars[13] = GameState.choiceSource.length - 1;
                                    }
                                }
                                if ((GameState.keysPressed & 0x20100) > 0) {
                                    ++GameState.stateVars[13];
                                    if (GameState.stateVars[13] > GameState.choiceSource.length - 1) {
                                        GameState.stateVars[13] = 0;
                                    }
                                }
                                if ((GameState.keysPressed & 0x1000) > 0 || (GameState.keysPressed & 0x40020) > 0) {
                                    // The screen is set back to stateVars[1] before the action
                                    // runs. The cursor is reset afterwards, so the menu reopens at
                                    // its first entry.
                                    ScreenRenderer.setScreen(GameState.stateVars[1]);
                                    GameState.runQuickAction(GameState.choiceSource[GameState.stateVars[13]][1], false);
                                    if (GameState.quickMenuState == 2) {
                                        GameState.quickMenuState = 1;
                                    }
                                    GameState.stateVars[13] = 0;
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                // Screen 7 is the pause menu, with tabs 0 to 2. It sets rightSoftKey
                                // 1 and leftSoftKey -1 every tick; the back key later in the same tick
                                // replaces them with 98 and 19.
                                GameState.rightSoftKey = 1;
                                GameState.leftSoftKey = -1;
                                // On tab 1, the party cursor wraps over statCount entries in both
                                // directions.
                                if (GameState.menuTab == 1) {
                                    if ((GameState.keysPressed & 0x4004) > 0) {
                                        GameState.listRedraw = 1;
                                        if (GameState.partyCursor > 0) {
                                            --GameState.partyCursor;
                                        }
                                        else {
                                            GameState.partyCursor = GameState.statCount - 1;
                                        }
                                    }
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        GameState.listRedraw = 1;
                                        if (GameState.partyCursor < GameState.statCount - 1) {
                                            ++GameState.partyCursor;
                                        }
                                        else {
                                            GameState.partyCursor = 0;
                                        }
                                    }
                                }
                                // Tab 2 passes input to the shared menu handler. A confirm with
                                // stateVars[46] at 0 or more stores that row in saveData[66]. It
                                // also copies byte 17 of the row's 19-byte record, where records
                                // start at saveData[150]: row 2 reads saveData[150 + 38 + 17],
                                // which is saveData[205].
                                if (GameState.menuTab == 2 && GameState.stateVars[0] == 7) {
                                    Screens.handleMenuInput(6);
                                    if ((GameState.keysPressed & 0x40020) > 0 && GameState.stateVars[46] >= 0) {
                                        GameState.saveData[66] = (byte)GameState.stateVars[46];
                                        GameState.saveData[68] = GameState.saveData[150 + GameState.stateVars[46] * 19 + 17];
                                    }
                                }
                                // Back closes the menu and returns to screen 0. The tab handlers
                                // below still run in the same tick and still see this tick's keys.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuOpen = 0;
                                    GameState.menuCursor = 0;
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(0);
                                }
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    switch (GameState.menuTab) {
                                        case 0: {
                                            // On tab 0, a confirm acts only while the confirmation
                                            // dialog is open. confirmChoice 0 marks the slot under
                                            // the cursor with state 2.
                                            if (GameState.confirmOpen == 1) {
                                                if (GameState.confirmChoice == 0) {
                                                    GameState.slotStates[GameState.infoLinks[GameState.menuCursor]] = 2;
                                                    final int cursor = GameState.menuCursor;
                                                    // After a removal, the cursor moves up one row. On
                                                    // the first row of a later page, it moves to row 4
                                                    // of the previous page instead, but only when the
                                                    // removed slot was lastUsedSlot.
                                                    if (GameState.menuCursor != 0) {
                                                        --GameState.menuCursor;
                                                    }
                                                    else if (GameState.pageIndex > 0 && GameState.lastUsedSlot == GameState.infoLinks[GameState.menuCursor]) {
                                                        --GameState.pageIndex;
                                                        GameState.menuCursor = 4;
                                                    }
                                                    // the last used slot was cleared: look for the previous one still in use
                                                    if (GameState.infoLinks[cursor] == GameState.lastUsedSlot) {
                                                        // The search runs downward from the slot below and
                                                        // stops before slot 0. When no slot with state 1 is
                                                        // found, lastUsedSlot becomes -1.
                                                        int slot = GameState.lastUsedSlot - 1;
                                                        int found = -1;
                                                        for (; slot > 0 && found == -1; --slot) {
                                                            if (GameState.slotStates[slot] == 1) {
                                                                found = slot;
                                                            }
                                                        }
                                                        GameState.lastUsedSlot = found;
                                                    }
                                                }
                                                // Any confirm while the dialog is open closes it and
                                                // resets confirmChoice to 1. The next dialog
                                                // therefore opens on the choice that leaves the slot
                                                // alone.
                                                GameState.confirmOpen = 0;
                                                GameState.confirmChoice = 1;
                                                GameState.listRedraw = 1;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if ((GameState.keysPressed & 0x8010) > 0) {
                                    // Tab changes wrap through 0, 1 and 2 and always reset the
                                    // cursor to the first row.
                                    --GameState.menuTab;
                                    GameState.menuRedraw = 1;
                                    if (GameState.menuTab < 0) {
                                        GameState.menuTab = 2;
                                    }
                                    GameState.menuCursor = 0;
                                }
                                if ((GameState.keysPressed & 0x10040) > 0) {
                                    ++GameState.menuTab;
                                    GameState.menuRedraw = 1;
                                    if (GameState.menuTab >= 3) {
                                        GameState.menuTab = 0;
                                    }
                                    GameState.menuCursor = 0;
                                }
                                if ((GameState.keysPressed & 0x4004) > 0) {
                                    // While the confirmation dialog is open, the up and down masks
                                    // only flip confirmChoice between 0 and 1; the list cursor
                                    // stays put.
                                    if (GameState.confirmOpen == 1) {
                                        GameState.confirmRedraw = 1;
                                        if (GameState.confirmChoice == 1) {
                                            GameState.confirmChoice = 0;
                                        }
                                        else {
                                            GameState.confirmChoice = 1;
                                        }
                                    }
                                    else if (GameState.menuTab == 0 && GameState.menuCursor == 0 && GameState.pageIndex > 0) {
                                        // On tab 0, moving up from the first row of a later page
                                        // goes to row 4 of the previous page.
                                        --GameState.pageIndex;
                                        GameState.menuCursor = 4;
                                        GameState.listRedraw = 1;
                                    }
                                    else if (GameState.menuCursor > 0) {
                                        --GameState.menuCursor;
                                        GameState.listRedraw = 1;
                                    }
                                }
                                if ((GameState.keysPressed & 0x20100) > 0) {
                                    if (GameState.confirmOpen == 1) {
                                        GameState.confirmRedraw = 1;
                                        if (GameState.confirmChoice == 1) {
                                            GameState.confirmChoice = 0;
                                        }
                                        else {
                                            GameState.confirmChoice = 1;
                                        }
                                    }
                                    else if (GameState.menuTab == 0) {
                                        GameState.listRedraw = 1;
                                        // On the last row of a page, paging forward needs
                                        // lastUsedSlot to lie beyond the last non-negative entry
                                        // of infoLinks, found by scanning from the end past -1
                                        // entries. With infoLinks {3, 5, -1, -1, -1} that entry is
                                        // 5: a lastUsedSlot of 8 moves to the next page, while 5
                                        // does not. If every entry is -1, lastItem stays -1.
                                        if (GameState.menuCursor >= GameState.pageSize - 1) {
                                            int lastItem = -1;
                                            int slot = GameState.infoLinks.length - 1;
                                            while (lastItem == -1 && slot > -1) {
                                                lastItem = GameState.infoLinks[slot];
                                                --slot;
                                            }
                                            if (GameState.lastUsedSlot > lastItem) {
                                                ++GameState.pageIndex;
                                                GameState.menuCursor = 0;
                                                GameState.listRedraw = 1;
                                            }
                                        }
                                        else {
                                            ++GameState.menuCursor;
                                        }
                                    }
                                    else if (GameState.menuCursor < GameState.tabSizes[GameState.menuTab] - 1) {
                                        // Other tabs stop at their last row, tabSizes[menuTab] -
                                        // 1, without wrapping.
                                        GameState.listRedraw = 1;
                                        ++GameState.menuCursor;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                // Screen 10 is the options list. Back resumes the game only when
                                // returnScreen is 0, then goes to screen 0.
                                Screens.updateCursor();
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    if (GameState.returnScreen == 0) {
                                        GameState.resumeGame();
                                    }
                                    ScreenRenderer.setScreen(0);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // In every list screen here, the selected row is menuState[1]
                                    // + menuState[2]. Rows 0 to 6 choose: resume, screen 14, 22,
                                    // 26, 13, 12, and a plain return to screen 0. Sound 6 plays
                                    // for every confirm, even when no row matches.
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            if (GameState.returnScreen == 0) {
                                                GameState.resumeGame();
                                            }
                                            ScreenRenderer.setScreen(0);
                                            break;
                                        }
                                        case 1: {
                                            ScreenRenderer.setScreen(14);
                                            break;
                                        }
                                        case 2: {
                                            // The sound screen is prepared with the current
                                            // soundOn before switching to it.
                                            Screens.initOptions(GameState.soundOn);
                                            ScreenRenderer.setScreen(22);
                                            break;
                                        }
                                        case 3: {
                                            Screens.resetScreen();
                                            GameState.optionIndex = 0;
                                            ScreenRenderer.setScreen(26);
                                            break;
                                        }
                                        case 4: {
                                            ScreenRenderer.setScreen(13);
                                            break;
                                        }
                                        case 5: {
                                            ScreenRenderer.setScreen(12);
                                            break;
                                        }
                                        case 6: {
                                            GameState.rightSoftKey = 98;
                                            GameState.leftSoftKey = 19;
                                            ScreenRenderer.setScreen(0);
                                            break;
                                        }
                                    }
                                    GameState.playSound(6);
                                }
                                break;
                            }
                            case 11: {
                                // Screen 11 closes on confirm and returns to stateVars[1]. If that
                                // is 11 itself, it goes to screen 0 instead. Setting eventReset
                                // makes the paint phase call promoteRanks on its next pass outside
                                // screen 11.
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    if (GameState.pendingScroll == 1 || GameState.pendingScroll == -1) {
                                        GameState.pendingScroll = 0;
                                    }
                                    if (GameState.stateVars[1] != 11) {
                                        ScreenRenderer.setScreen(GameState.stateVars[1]);
                                    }
                                    else {
                                        ScreenRenderer.setScreen(0);
                                    }
                                    GameState.pendingEvent = -1;
                                    GameState.eventReset = 1;
                                    // eventState 1 becomes 2. The paint phase resets it to 0 once
                                    // the screen is no longer 11.
                                    if (GameState.eventState == 1) {
                                        GameState.eventState = 2;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 12: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            GameState.playSound(6);
                                            // Screens 12 and 13 ask twice while saveData[78] is 0.
                                            // The first confirm on row 0 only raises confirmStep
                                            // and moves the cursor to row 1, so a second confirm
                                            // on row 0 is needed.
                                            if (GameState.confirmStep == 0 && GameState.saveData[78] == 0) {
                                                ++GameState.confirmStep;
                                                GameState.menuState[1] = 1;
                                                GameState.fullRedraw = true;
                                                GameState.sceneRedraw = true;
                                                break;
                                            }
                                            // The lowest bit of soundToggle flips on each
                                            // completed confirm. The game is saved only when
                                            // saveData[78] is 1.
                                            GameState.soundToggle ^= 1;
                                            if (GameState.saveData[78] == 1) {
                                                GameState.saveGame();
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            GameState.rightSoftKey = 98;
                                            GameState.leftSoftKey = 19;
                                            // Row 1 and the back key both go to the options screen
                                            // with returnScreen 12, so screen 10 does not resume
                                            // the game on leaving.
                                            GameState.menuState[1] = 0;
                                            GameState.returnScreen = 12;
                                            ScreenRenderer.setScreen(10);
                                            break;
                                        }
                                    }
                                }
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.returnScreen = 12;
                                    ScreenRenderer.setScreen(10);
                                    break;
                                }
                                break;
                            }
                            case 13: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            if (GameState.confirmStep == 0 && GameState.saveData[78] == 0) {
                                                ++GameState.confirmStep;
                                                GameState.menuState[1] = 1;
                                                GameState.fullRedraw = true;
                                                GameState.sceneRedraw = true;
                                                break;
                                            }
                                            GameState.playSound(6);
                                            // Confirming sets exitRequested and the next state.
                                            // writeSave runs only when saveData[78] is 0, while
                                            // phase 3 calls saveGame only when it is 1.
                                            GameState.exitRequested = true;
                                            setNextState(98, 3);
                                            if (GameState.saveData[78] == 0) {
                                                GameState.writeSave(false);
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            GameState.rightSoftKey = 98;
                                            GameState.leftSoftKey = 19;
                                            GameState.menuState[1] = 0;
                                            GameState.returnScreen = 13;
                                            ScreenRenderer.setScreen(10);
                                            break;
                                        }
                                    }
                                }
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.returnScreen = 13;
                                    ScreenRenderer.setScreen(10);
                                    break;
                                }
                                break;
                            }
                            case 14: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                // Screen 14 saves on row 0 and then keeps its banner for ten more
                                // ticks. saveStep becomes 1 at the save, and the screen leaves
                                // when it reaches 11.
                                if (GameState.saveStep == 0) {
                                    if ((GameState.keysPressed & 0x41020) > 0) {
                                        switch (GameState.menuState[1] + GameState.menuState[2]) {
                                            case 0: {
                                                GameState.playSound(6);
                                                GameState.saveGame();
                                                ++GameState.saveStep;
                                                GameState.fullRedraw = true;
                                                GameState.sceneRedraw = true;
                                                break;
                                            }
                                            case 1: {
                                                GameState.menuState[1] = 0;
                                                GameState.returnScreen = 14;
                                                ScreenRenderer.setScreen(10);
                                                break;
                                            }
                                        }
                                        // These soft keys are set on every confirm, including
                                        // the one that saves.
                                        GameState.rightSoftKey = 98;
                                        GameState.leftSoftKey = 19;
                                    }
                                }
                                else {
                                    GameState.fullRedraw = true;
                                    ++GameState.saveStep;
                                    if (GameState.saveStep > 10) {
                                        ScreenRenderer.setScreen(0);
                                    }
                                }
                                // Back still works during the countdown and sends the player to
                                // the options screen.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.returnScreen = 14;
                                    ScreenRenderer.setScreen(10);
                                    break;
                                }
                                break;
                            }
                            case 15: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            ScreenRenderer.setScreen(17);
                                            break;
                                        }
                                        case 1: {
                                            GameState.rightSoftKey = 98;
                                            GameState.leftSoftKey = 110;
                                            ScreenRenderer.setScreen(7);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 16: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.playSound(6);
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            // loadResult is cleared before loadGame, so a value
                                            // left from earlier cannot pick the next state. Only a
                                            // result of 0 calls setNextState(98, 8).
                                            GameState.loadResult = 0;
                                            ScreenRenderer.loadGame(5);
                                            if (GameState.loadResult == 0) {
                                                setNextState(98, 8);
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            GameState.rightSoftKey = 98;
                                            GameState.leftSoftKey = 19;
                                            // Row 1 returns to the pause menu when it is open;
                                            // otherwise it goes to the options screen with
                                            // returnScreen 16.
                                            if (GameState.menuOpen == 1) {
                                                ScreenRenderer.setScreen(7);
                                                break;
                                            }
                                            GameState.menuState[1] = 0;
                                            GameState.returnScreen = 16;
                                            ScreenRenderer.setScreen(10);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 17: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // This sets saveData[67], the clock, the soft keys and
                                    // stateVars[0] directly and closes the menu, all before
                                    // runCommand 133 runs.
                                    GameState.saveData[67] = 3;
                                    ScreenRenderer.setTime(21600000);
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 110;
                                    GameState.menuOpen = 0;
                                    GameState.fullRedraw = true;
                                    GameState.stateVars[0] = 0;
                                    runCommand(133, -3, 23, 0, -1);
                                    break;
                                }
                                break;
                            }
                            case 18: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 110;
                                    ScreenRenderer.setScreen(7);
                                    break;
                                }
                                break;
                            }
                            case 19: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 110;
                                    ScreenRenderer.setScreen(7);
                                    break;
                                }
                                break;
                            }
                            case 20: {
                                Screens.handleMenuInput(4);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    ScreenRenderer.setScreen(0);
                                    break;
                                }
                                break;
                            }
                            case 21: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            ScreenRenderer.setScreen(18);
                                            break;
                                        }
                                        case 1: {
                                            ScreenRenderer.setScreen(15);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 22: {
                                // The menu handler gets 4 rows with sound on and 2 with sound off.
                                Screens.handleMenuInput(GameState.soundOn ? 4 : 2);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.returnScreen = 22;
                                    ScreenRenderer.setScreen(10);
                                    GameState.sceneRedraw = true;
                                    break;
                                }
                                // Any key in mask 0x59070 toggles sound. Back is tested first and
                                // ends the tick.
                                if ((GameState.keysPressed & 0x59070) > 0) {
                                    GameState.fullRedraw = true;
                                    Screens.toggleOption();
                                    GameState.playSound(6);
                                    break;
                                }
                                break;
                            }
                            case 23: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    // Only row 0 quits. Any confirm on another row simply returns
                                    // to screen 0.
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            GameState.quitGame();
                                            break;
                                        }
                                    }
                                    GameState.rightSoftKey = 98;
                                    GameState.leftSoftKey = 19;
                                    ScreenRenderer.setScreen(0);
                                    break;
                                }
                                break;
                            }
                            case 24: {
                                Screens.updateLookEditor();
                                break;
                            }
                            case 25: {
                                Screens.handleMenuInput(8);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Confirm sets the Sprite2 allow flags and the activeSprite's
                                    // params[28] before runCommand 182, which receives the selected
                                    // row. Back returns without changing them.
                                    Sprite2.allowMove = 1;
                                    Sprite2.allowRun = 0;
                                    Sprite2.allowTalk = 1;
                                    Sprite2.allowMenu = 1;
                                    Sprite2.allowJump = 0;
                                    Sprite2.allowAction = 1;
                                    Sprite2.activeSprite.params[Sprite2.HOLD] = 3;
                                    runCommand(182, GameState.menuState[1] + GameState.menuState[2], -1, -1, -1);
                                    Sprite2.player.setAnimation(5);
                                    ScreenRenderer.setScreen(0);
                                }
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    ScreenRenderer.setScreen(0);
                                    break;
                                }
                                break;
                            }
                            case 26: {
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.returnScreen = 26;
                                    ScreenRenderer.setScreen(10);
                                    GameState.sceneRedraw = true;
                                }
                                if ((GameState.keysPressed & 0x51060) > 0) {
                                    // optionIndex cycles through 0, 1 and 2. Mask 0x51060 steps
                                    // forward and 0x8010 steps back, and each forces a full
                                    // redraw.
                                    ++GameState.optionIndex;
                                    if (GameState.optionIndex > 2) {
                                        GameState.optionIndex = 0;
                                    }
                                    GameState.fullRedraw = true;
                                }
                                if ((GameState.keysPressed & 0x8010) > 0) {
                                    --GameState.optionIndex;
                                    if (GameState.optionIndex < 0) {
                                        GameState.optionIndex = 2;
                                    }
                                    GameState.fullRedraw = true;
                                    break;
                                }
                                break;
                            }
                            case 27: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.playSound(6);
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0: {
                                            // Row 0 applies the chosen portrait and stores its
                                            // index in saveData[97]. Index 0 also copies
                                            // saveData[4] to [7] into saveData[1504] to [1507].
                                            GameState.portraitChanged = true;
                                            Screens.confirmLook();
                                            GameState.saveData[97] = (byte)GameState.portraitIndex;
                                            if (GameState.portraitIndex == 0) {
                                                GameState.saveData[1504] = GameState.saveData[4];
                                                GameState.saveData[1505] = GameState.saveData[5];
                                                GameState.saveData[1506] = GameState.saveData[6];
                                                GameState.saveData[1507] = GameState.saveData[7];
                                            }
                                            // The player's sheet is drawn offscreen for indexes 0
                                            // to 3, with drawState pointing at the player state.
                                            // This is the same sequence as loading step 76, so the
                                            // two must stay in step. offscreenDraw is cleared
                                            // straight after so normal painting isn't affected.
                                            final Sprite sheet = Sprite2.images[Sprite2.player.imageIndex];
                                            GameState.drawState = Sprite2.player.params;
                                            GameState.offscreenDraw = true;
                                            sheet.paintFrame(GameState.graphics, 0, 720, 0, 0, 0, 0);
                                            sheet.paintFrame(GameState.graphics, 1, 720, 0, 0, 0, 0);
                                            sheet.paintFrame(GameState.graphics, 2, 720, 0, 0, 0, 0);
                                            sheet.paintFrame(GameState.graphics, 3, 720, 0, 0, 0, 0);
                                            GameState.offscreenDraw = false;
                                            ScreenRenderer.setScreen(2);
                                            break;
                                        }
                                        case 1: {
                                            GameState.fullRedraw = true;
                                            ScreenRenderer.setScreen(24);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.fullRedraw = true;
                                    ScreenRenderer.setScreen(24);
                                    break;
                                }
                                break;
                            }
                            case 31: {
                                // Screen 31 is left only through mask 0x40020. It restores the
                                // screen pair and soft keys from their saved copies, plays any
                                // deferred sound once, and raises every redraw flag.
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    GameState.rightSoftKey = GameState.savedRightSoftKey;
                                    GameState.leftSoftKey = GameState.savedLeftSoftKey;
                                    GameState.stateVars[0] = GameState.savedScreen;
                                    GameState.stateVars[1] = GameState.savedPrevScreen;
                                    if (GameState.pendingSound > -1) {
                                        GameState.playSound(GameState.pendingSound);
                                        GameState.pendingSound = -1;
                                    }
                                    GameState.hudRedraw = true;
                                    GameState.fullRedraw = true;
                                    GameState.overlayRedraw = true;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                // On device type 4, masks 0x400 and 0x800 add 3600000 and 600000 to the clock on
                // each tick they are set. This runs after all screen logic.
                if (GameState.deviceType == 4) {
                    if ((GameState.keysPressed & 0x400) > 0) {
                        ScreenRenderer.addTime(3600000);
                    }
                    if ((GameState.keysPressed & 0x800) > 0) {
                        ScreenRenderer.addTime(600000);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                try {
                    // Screen 31 is painted only when a redraw flag is set. This return skips
                    // drawOverlay and leaves fullRedraw untouched.
                    if (GameState.stateVars[0] == 31 && !GameState.fullRedraw && !GameState.sceneRedraw && !GameState.overlayRedraw) {
                        return;
                    }
                    switch (GameState.menuState[0]) {
                        case 0: {
                            if (GameState.menuOpen == 1) {
                                // A full redraw keeps menuRedraw at 1, so the pause menu repaints
                                // as a whole.
                                if (GameState.fullRedraw || GameState.menuRedraw == 1) {
                                    GameState.menuRedraw = 1;
                                }
                                else {
                                    GameState.menuRedraw = 0;
                                }
                                Screens.drawPauseMenu(GameState.graphics);
                            }
                            else if (GameState.stateVars[0] == 20) {
                                if (GameState.fullRedraw) {
                                    Screens.drawBackground(GameState.graphics, false);
                                    GameState.font.setPalette(1);
                                    GameState.font.drawString(GameState.graphics, "_E - LOFT_", 120, 12, 3);
                                }
                                // The panel shows menu text 51 plus the row and the price of the
                                // selected row, so prices needs an entry for every row.
                                if (GameState.hudRedraw) {
                                    GameState.graphics.setColor(GameState.panelColor);
                                    GameState.graphics.fillRect(0, 152, GameState.screenWidth, 32);
                                    GameState.graphics.fillRect(0, 72, GameState.screenWidth, 48);
                                    GameState.font.setPalette(0);
                                    GameState.font.drawWrapped(GameState.graphics, GameState.getText(GameState.menuText, 51 + GameState.menuState[2] + GameState.menuState[1]), 120, 160, 3);
                                    GameState.font.drawWrapped(GameState.graphics, "Cost|$" + GameState.prices[GameState.menuState[2] + GameState.menuState[1]], 180, 80, 3);
                                }
                                Screens.drawDialog(GameState.graphics, GameState.menuText, 4, 17, 18, false);
                            }
                            else if (GameState.stateVars[0] == 25) {
                                Screens.drawDialog(GameState.graphics, GameState.menuText, 8, 84, 85, false);
                            }
                            else if (GameState.quickMenuState != 1) {
                                // When an event has ended (eventState 2) and screen 11 is no
                                // longer showing, the event state is reset and closed before
                                // anything else is painted this frame.
                                if (GameState.eventState == 2 && GameState.stateVars[0] != 11) {
                                    GameState.eventState = 0;
                                    GameState.eventReset = 1;
                                    GameState.pendingEvent = -1;
                                    if (GameState.eventReset == 1) {
                                        GameState.pendingEvent = -1;
                                        GameState.eventReset = 0;
                                        Screens.promoteRanks();
                                    }
                                    if (GameState.pendingEvent != -1) {
                                        GameState.stateVars[49] = 0;
                                        GameState.stateVars[41] = GameState.pendingEvent;
                                        Screens.applyRankStyle(true);
                                        final byte slot = GameState.saveData[101 + (GameState.pendingEvent - 4)];
                                        GameState.stateVars[43] = 4 + (GameState.pendingEvent - 4) * 6 + slot;
                                        ScreenRenderer.setScreen(11);
                                    }
                                }
                                else if (GameState.stateVars[0] == 24) {
                                    Screens.drawLookEditor(GameState.graphics);
                                }
                                else if (GameState.stateVars[0] == 27) {
                                    if (GameState.fullRedraw) {
                                        Screens.drawLookEditor(GameState.graphics);
                                    }
                                    Screens.drawDialog(GameState.graphics, GameState.gameText, GameState.dialogStyle, 108, 8, true);
                                    if (GameState.fullRedraw) {
                                        GameState.fullRedraw = false;
                                    }
                                }
                                else {
                                    // The scene is drawn only when it isn't cached or a redraw
                                    // flag is set. sceneRedraw is cleared here; overlayRedraw is
                                    // cleared further down.
                                    if (!GameState.sceneCached || GameState.sceneRedraw || GameState.sceneChanged || GameState.overlayRedraw) {
                                        GameState.drawScene(GameState.graphics);
                                        ScreenRenderer.drawBackground(GameState.graphics);
                                        GameState.sceneRedraw = false;
                                        GameState.sceneDrawn = true;
                                    }
                                    // Screen position is world position plus camera minus the
                                    // sprite offset, shifted right by 4. The shift binds looser
                                    // than + and -, so the whole sum is shifted: x 3200, camera
                                    // -1600 and offset 0 give 100.
                                    final int screenX = Sprite2.player.posX + GameState.cameraX - Sprite2.player.offsetX >> 4;
                                    final int screenY = Sprite2.player.posY + GameState.cameraY - Sprite2.player.offsetY >> 4;
                                    // alertTimer is zeroed in the frame it is seen, whether or not
                                    // the icon is drawn. The icon shows only from 200 up, outside
                                    // modes 4, 5 and 6, cycling frames 2 to 6 with frameCounter.
                                    if (Sprite2.alertTimer > 0 && GameState.stateVars[0] != 2 && GameState.stateVars[0] != 5 && GameState.stateVars[0] != 3 && Sprite2.mode != 2) {
                                        if (Sprite2.alertTimer >= 200 && Sprite2.mode != 5 && Sprite2.mode != 6 && Sprite2.mode != 4) {
                                            GameState.cursorSprite.paintFrame(GameState.graphics, 2 + GameState.frameCounter % 5, screenX, screenY - 90, 0, 0, 0);
                                        }
                                        Sprite2.alertTimer = 0;
                                    }
                                    if (GameState.displayFlags[6]) {
                                        if ((GameState.stateVars[0] != 3 && GameState.stateVars[0] != 2 && GameState.stateVars[0] == 0 && (Sprite2.mode == 0 || Sprite2.mode == 1)) || (GameState.stateVars[0] == 1 && GameState.stateVars[6] == -2)) {
                                            GameState.cursorSprite.paintFrame(GameState.graphics, 2 + GameState.frameCounter % 5, screenX, screenY - 90, 0, 0, 0);
                                        }
                                        // displayFlags[4] is switched off once stateVars[39] and
                                        // [40] equal stateVars[37] and [38].
                                        if (GameState.stateVars[39] == GameState.stateVars[37] && GameState.stateVars[40] == GameState.stateVars[38]) {
                                            GameState.displayFlags[4] = false;
                                        }
                                    }
                                    if (GameState.displayFlags[4]) {
                                        // target off screen: draw an arrow at the edge it lies beyond
                                        final int[] screenBounds = { 0, 0, GameState.screenWidth, GameState.screenHeight };
                                        // Edge 1 means no arrow. The vertical edge is picked first
                                        // and a horizontal edge overrides it. A target to the left
                                        // and above therefore gets edge 2, drawn at 30, 60.
                                        int edge = 1;
                                        int arrowX = 120;
                                        int arrowY = 160;
                                        if (!Sprite2.contains(GameState.stateVars[37], GameState.stateVars[38], screenBounds)) {
                                            if (GameState.stateVars[38] < 0) {
                                                arrowY = 60;
                                                edge = 4;
                                            }
                                            else if (GameState.stateVars[38] > GameState.screenHeight) {
                                                arrowY = 290;
                                                edge = 5;
                                            }
                                            if (GameState.stateVars[37] < 0) {
                                                arrowX = 30;
                                                edge = 2;
                                            }
                                            else if (GameState.stateVars[37] > GameState.screenWidth) {
                                                arrowX = 210;
                                                edge = 3;
                                            }
                                            // Each edge has its own run of five frames in
                                            // cursorSprite, starting at 19, 29, 24 or 14.
                                            switch (edge) {
                                                case 2: {
                                                    GameState.cursorSprite.paintFrame(GameState.graphics, 19 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 3: {
                                                    GameState.cursorSprite.paintFrame(GameState.graphics, 29 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 4: {
                                                    GameState.cursorSprite.paintFrame(GameState.graphics, 24 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 5: {
                                                    GameState.cursorSprite.paintFrame(GameState.graphics, 14 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                            }
                                        }
                                        // displayFlags[4] is cleared after every frame, so the
                                        // arrow shows only on frames where it has been set again.
                                        GameState.displayFlags[4] = false;
                                    }
                                    if (GameState.transitionMode == 1 && GameState.transitionPhase == 0) {
                                        // The saved clip area is restored before the transition is
                                        // drawn over it.
                                        if (GameState.clipActive) {
                                            GameState.restoreClip(GameState.graphics, GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
                                        }
                                        Screens.drawTransition(GameState.graphics);
                                    }
                                    Screens.drawMarkers(GameState.graphics);
                                    Screens.drawTargetName(GameState.graphics);
                                    Screens.drawHud(GameState.graphics);
                                    Sprite2 focused = null;
                                    final int actorIndex;
                                    if ((actorIndex = GameState.findActor(Sprite2.focusId)) > -1) {
                                        focused = GameState.actors[actorIndex];
                                    }
                                    // Status is redrawn in full when the focused actor changed on
                                    // screen 0, or on a full redraw. Screens 5 and 1 redraw it
                                    // every frame. Other screens redraw it only when the focused
                                    // actor has type 4; findActor returning -1 leaves focused
                                    // null.
                                    if ((Sprite2.focusId != GameState.focusedActorId && GameState.stateVars[0] == 0) || GameState.fullRedraw) {
                                        GameState.redrawAll = true;
                                        Screens.drawStatus(GameState.graphics);
                                    }
                                    else if (GameState.stateVars[0] != 5 && GameState.stateVars[0] != 1) {
                                        if (focused != null && focused.type == 4) {
                                            Screens.drawStatus(GameState.graphics);
                                        }
                                    }
                                    else {
                                        GameState.redrawAll = true;
                                        Screens.drawStatus(GameState.graphics);
                                    }
                                    if (GameState.dialogMode == 1) {
                                        // prepareStatChanges runs once per change of the dialog,
                                        // and the box is then drawn every frame. rightSoftKey and
                                        // leftSoftKey are set to -1 on each frame the box shows.
                                        if (GameState.dialogDirty) {
                                            GameState.dialogDirty = false;
                                            Screens.prepareStatChanges();
                                        }
                                        Screens.drawStatChanges(GameState.graphics);
                                        GameState.rightSoftKey = -1;
                                        GameState.leftSoftKey = -1;
                                    }
                                    if (GameState.messageDone == 1) {
                                        GameState.messageDone = 0;
                                        if (GameState.messageText != "") {
                                            ScreenRenderer.clearMessage();
                                        }
                                        GameState.messageText = "";
                                        GameState.messageBox[0] = 0;
                                        GameState.messageBox[1] = 0;
                                        GameState.messageBox[2] = 0;
                                        GameState.messageBox[3] = 0;
                                    }
                                    // Outside screen 11, a pending reset closes the event first. A
                                    // pending event then opens screen 11. Its entry index is 4 +
                                    // (event - 4) * 6 plus the slot byte at saveData[101 + event -
                                    // 4]: event 6 with slot byte 2 reads saveData[103] and gives
                                    // 18.
                                    if (GameState.stateVars[0] != 11) {
                                        if (GameState.eventReset == 1) {
                                            GameState.pendingEvent = -1;
                                            GameState.eventReset = 0;
                                            Screens.promoteRanks();
                                        }
                                        if (GameState.pendingEvent != -1) {
                                            GameState.stateVars[41] = GameState.pendingEvent;
                                            final byte slot = GameState.saveData[101 + (GameState.pendingEvent - 4)];
                                            GameState.stateVars[43] = 4 + (GameState.pendingEvent - 4) * 6 + slot;
                                            ScreenRenderer.setScreen(11);
                                        }
                                    }
                                    // Outside menu screens, stateVars[44] counts down the blink
                                    // icon, forcing fullRedraw and overlayRedraw every frame it
                                    // runs. The second icon frame is 180 + ((12 - count) >> 1): a
                                    // count of 12 gives 180, and 2 gives 185.
                                    if ((GameState.stateVars[44] > 0 && !GameState.isMenuScreen(GameState.stateVars[0])) || GameState.blinkState) {
                                        GameState.fullRedraw = true;
                                        GameState.overlayRedraw = true;
                                        GameState.clearArea(GameState.graphics, 0, 0, 15, 24);
                                        if (!GameState.blinkState) {
                                            GameState.iconSprite.paintFrame(GameState.graphics, 186 + GameState.frameCounter % 6, 8, 12, 0, 0, 0);
                                            GameState.iconSprite.paintFrame(GameState.graphics, 180 + (12 - GameState.stateVars[44] >> 1), 24, 24, 0, 0, 0);
                                        }
                                        else {
                                            Screens.drawHud(GameState.graphics);
                                        }
                                        --GameState.stateVars[44];
                                        // When the count reaches 0, one more frame runs with
                                        // blinkState set, repainting the HUD over the icons. Then
                                        // blinkState clears, and the frame after that clears
                                        // overlayRedraw.
                                        if (GameState.stateVars[44] <= 0 && !GameState.blinkState) {
                                            GameState.blinkState = true;
                                        }
                                        else {
                                            GameState.blinkState = false;
                                        }
                                        GameState.restoreClip(GameState.graphics, GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
                                    }
                                    else {
                                        GameState.overlayRedraw = false;
                                    }
                                }
                            }
                            // These tests run after the branches above, including the pause menu,
                            // so these screens are painted on top of whatever those drew.
                            if (GameState.stateVars[0] == 26) {
                                Screens.drawOptions(GameState.graphics, true);
                            }
                            if (GameState.stateVars[0] == 10) {
                                // Screen 10 resets the player animation to 0 and forces fullRedraw
                                // on every frame it shows.
                                Sprite2.player.setAnimation(0);
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, 6, 0, 1, false);
                                break;
                            }
                            if (GameState.stateVars[0] == 12) {
                                GameState.fullRedraw = true;
                                // After the first confirm, screens 12 and 13 draw the same dialog,
                                // set the soft keys and show notice 167 on every frame.
                                if (GameState.confirmStep == 0) {
                                    Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 13, 7, true);
                                    break;
                                }
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 13, 7, true);
                                GameState.rightSoftKey = 1;
                                GameState.leftSoftKey = 5;
                                GameState.showNotice(167);
                                break;
                            }
                            else if (GameState.stateVars[0] == 14) {
                                GameState.fullRedraw = true;
                                if (GameState.saveStep == 0) {
                                    Screens.drawDialog(GameState.graphics, GameState.menuText, 6, 9, 7, true);
                                    break;
                                }
                                // Once saveStep leaves 0, the banner is built from layered fills,
                                // then menu text 9 as title and game text 99 below it.
                                GameState.rightSoftKey = 1;
                                GameState.leftSoftKey = 5;
                                GameState.graphics.setColor(0);
                                GameState.graphics.fillRoundRect(25, 30, 192, 24, 9, 9);
                                GameState.graphics.setColor(GameState.titleColor);
                                GameState.graphics.fillRoundRect(26, 31, 190, 14, 8, 8);
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRoundRect(26, 31, 190, 16, 8, 8);
                                GameState.graphics.setColor(GameState.shadeColor);
                                GameState.graphics.fillRect(26, 40, 190, 10);
                                GameState.graphics.setColor(GameState.lineColor);
                                GameState.graphics.fillRect(26, 45, 190, 5);
                                GameState.graphics.setColor(16512);
                                GameState.graphics.fillRect(26, 50, 190, 44);
                                GameState.font.setPalette(1);
                                GameState.font.drawString(GameState.graphics, GameState.getText(GameState.menuText, 9), 120, 40, 1);
                                GameState.font.setPalette(0);
                                GameState.font.drawString(GameState.graphics, GameState.getText(GameState.gameText, 99), 120, 60, 1);
                                break;
                            }
                            else if (GameState.stateVars[0] == 16) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 12, 7, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 13) {
                                GameState.fullRedraw = true;
                                if (GameState.confirmStep == 0) {
                                    Screens.drawDialog(GameState.graphics, GameState.menuText, 6, 14, 7, true);
                                    break;
                                }
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 13, 7, true);
                                GameState.rightSoftKey = 1;
                                GameState.leftSoftKey = 5;
                                GameState.showNotice(167);
                                break;
                            }
                            else if (GameState.stateVars[0] == 15) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 11, 7, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 18) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 10, 7, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 19) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 15, 7, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 21) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 16, 10, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 17) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.storyText, GameState.dialogStyle, 72, 50, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 22) {
                                Sprite2.player.setAnimation(0);
                                GameState.fullRedraw = true;
                                Screens.drawOptions(GameState.graphics, true);
                                break;
                            }
                            else if (GameState.stateVars[0] == 23) {
                                GameState.fullRedraw = true;
                                Screens.drawDialog(GameState.graphics, GameState.gameText, GameState.dialogStyle, 109, 8, true);
                                break;
                            }
                            else {
                                // Screen 31 paints 80 black stripes, each 2 pixels high, one every
                                // 4 rows down the full 320. Notice line 167 is drawn one pixel
                                // up-left and down-right in style 0, under a style 1 copy at the
                                // center.
                                if (GameState.stateVars[0] == 31) {
                                    Screens.drawHud(GameState.graphics);
                                    GameState.graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    GameState.graphics.setColor(0);
                                    for (int i = 0; i < GameState.screenHeight; i += 4) {
                                        GameState.graphics.fillRect(0, i, GameState.screenWidth, 2);
                                    }
                                    GameState.graphics.setColor(GameState.titleColor);
                                    GameState.graphics.fillRect(0, 148, GameState.screenWidth, 24);
                                    final String notice = GameState.getLine(GameState.gameText, 167);
                                    GameState.font.setPalette(0);
                                    GameState.font.drawString(GameState.graphics, notice, 119, 159, 3);
                                    GameState.font.drawString(GameState.graphics, notice, 121, 161, 3);
                                    GameState.font.setPalette(1);
                                    GameState.font.drawString(GameState.graphics, notice, 120, 160, 3);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // Frames that reach this point run drawOverlay and clear fullRedraw once,
                    // after all screen painting, so every branch above still saw the flag set.
                    Screens.drawOverlay(GameState.graphics);
                    if (GameState.fullRedraw) {
                        GameState.fullRedraw = false;
                    }
                    return;
                }
                catch (Exception ex) {
                    // An exception anywhere in painting ends the frame without drawOverlay and
                    // without clearing fullRedraw, so the flag keeps its value for the next frame.
                    return;
                }
            }
            case 3: {
                // The save must run before shutdown, and only when saveData[78] is 1.
                if (GameState.saveData[78] == 1) {
                    GameState.saveGame();
                }
                GameState.shutdown();
                break;
            }
            case 8: {
                switch (GameState.loadStep) {
                    case 0: {
                        // Step 0 replaces every per-session table with new empty arrays, so no
                        // actors, events or paths from an earlier session remain. saveData[0]
                        // picks which title image variant loads.
                        GameState.menuState = new byte[8];
                        GameState.displayFlags = new boolean[11];
                        GameState.stateVars = new int[52];
                        GameState.actors = new Sprite2[200];
                        GameState.eventQueue = new int[100];
                        GameState.eventArgs = new int[10];
                        Sprite2.pathCache = new int[60][];
                        Sprite2.pathCount = 0;
                        GameState.loadingDone = false;
                        GameState.loadCounter = 0;
                        if (GameState.saveData[0] == 1) {
                            GameState.titleImage = GameState.loadImage(31, 2, true);
                            break;
                        }
                        GameState.titleImage = GameState.loadImage(31, 1, true);
                        break;
                    }
                    case 1: {
                        GameState.tileData = GameState.loadBytes(68, false);
                        GameState.tileAttributes = GameState.loadBytes(70, true);
                        GameState.selectArea(GameState.areaIndex);
                        GameState.tileImages = GameState.loadImages(71, true);
                        GameState.spawnX = new byte[15];
                        GameState.spawnY = new byte[15];
                        GameState.exitX = new byte[15];
                        GameState.exitY = new byte[15];
                        GameState.exitDir = new byte[15];
                        GameState.spawnDir = new byte[15];
                        // The spawn and exit tables hold 15 entries of 3 bytes each, with the
                        // exits starting 45 bytes after the spawns. Entry 4 reads spawns at
                        // spawnOffset + 12 to 14 and exits at spawnOffset + 57 to 59.
                        for (int j = 0; j < 15; ++j) {
                            GameState.spawnX[j] = (byte)(GameState.tileData[GameState.spawnOffset + j * 3 + 0] & 0xFF);
                            GameState.spawnY[j] = (byte)(GameState.tileData[GameState.spawnOffset + j * 3 + 1] & 0xFF);
                            GameState.exitX[j] = (byte)(GameState.tileData[GameState.spawnOffset + 45 + j * 3 + 0] & 0xFF);
                            GameState.exitY[j] = (byte)(GameState.tileData[GameState.spawnOffset + 45 + j * 3 + 1] & 0xFF);
                            GameState.exitDir[j] = (byte)(GameState.tileData[GameState.spawnOffset + 45 + j * 3 + 2] * 100 / 100);
                            GameState.spawnDir[j] = (byte)(GameState.tileData[GameState.spawnOffset + j * 3 + 2] & 0xFF);
                        }
                        break;
                    }
                    case 2: {
                        ScreenRenderer.loadGameTables();
                        break;
                    }
                    case 3: {
                        // Each area owns four consecutive resources starting at 72 + areaIndex *
                        // 4: tiles, then events and objects, then the map. Area 2 uses 80 to 83.
                        loadTiles(GameState.loadBytes(72 + GameState.areaIndex * 4, false));
                        break;
                    }
                    case 4: {
                        ScreenRenderer.loadEvents(GameState.loadBytes(72 + GameState.areaIndex * 4 + 1, false));
                        GameState.loadObjects(GameState.loadBytes(72 + GameState.areaIndex * 4 + 2, false));
                        // The level scripts (resource 27, loaded with the menu) after the
                        // objects, because scripts bind to actors by id.
                        loadLevelData(GameState.scriptData);
                        break;
                    }
                    case 5: {
                        GameState.mapLayer = GameState.loadMap(72 + GameState.areaIndex * 4 + 3, true);
                        break;
                    }
                    case 76: {
                        // restorePlayer runs first, so the sheet and state drawn belong to the
                        // restored player.
                        GameState.restorePlayer();
                        final Sprite sheet = Sprite2.images[Sprite2.player.imageIndex];
                        GameState.drawState = Sprite2.player.params;
                        GameState.offscreenDraw = true;
                        sheet.paintFrame(GameState.graphics, 0, 720, 0, 0, 0, 0);
                        sheet.paintFrame(GameState.graphics, 1, 720, 0, 0, 0, 0);
                        sheet.paintFrame(GameState.graphics, 2, 720, 0, 0, 0, 0);
                        sheet.paintFrame(GameState.graphics, 3, 720, 0, 0, 0, 0);
                        GameState.offscreenDraw = false;
                        break;
                    }
                    case 77: {
                        final int[] selectorSpec = { 7, 0, 0, 0, 0 };
                        final int[] arrowSpec = { 11, 0, 0, 0, 0 };
                        GameState.selector = new Sprite2(selectorSpec, 0);
                        GameState.selectorShadow = new Sprite2(selectorSpec, 0);
                        GameState.arrowLeft = new Sprite2(arrowSpec, 0);
                        GameState.arrowRight = new Sprite2(arrowSpec, 0);
                        GameState.arrowRight.setDirection(2);
                        GameState.arrowLeft.setDirection(0);
                        // Setting menuState[0] to 10 makes the next phase 1 tick set up the
                        // opening transition.
                        GameState.menuState[0] = 10;
                        break;
                    }
                    default: {
                        // remaining steps load one sprite sheet each
                        Sprite2.loadPart(GameState.loadStep - 6);
                        break;
                    }
                }
                break;
            }
        }
    }

    private static final int PHASE_LOADING = 8;
    private static final int SUB_INIT = 0;
    private static final int SUB_UI = 1;

    private static final int STATE_LOADING = 98;

    /**
     * Runs one step of the new-game screen, state 6. Phase 0 resets, 1 handles input for the
     * phase in phase[0], 2 draws it, 3 releases the menu data and PHASE_LOADING allocates it.
     * Several phases fall through into the next, so setup and the first input pass happen in the
     * same step.
     */
    private static void runNewGame(int phase)
    {
        switch (phase)
        {
            // Phase 0 does a full reset with the menu layout at mode 1, y 95.
            case 0:
                ScreenRenderer.reset();
                ScreenRenderer.drawCover(GameState.graphics);
                GameState.menuMode = 1;
                GameState.menuY = 95;
                GameState.applyColorSet(0);
                break;
            
            case 1:
                switch (GameState.phase[0])
                {
                    
                    // Phase 12 sets up the screen, moves to phase 1 and falls through, so the
                    // screen is shown and input read in the same step.
                    case 12:
                        GameState.menuMode = 1;
                        GameState.menuY = 95;
                        Screens.resetScreen();
                        GameState.menuState[3] = 2;
                        GameState.menuState[1] = 1;
                        GameState.phase[0] = 1;
                        GameState.dirty = true;
                        // falls through
                    case 1:
                        {
                        // showScreen may change dirty; the earlier value is restored so only the
                        // key handling below decides whether to redraw.
                        boolean dirtyBefore = GameState.dirty;
                        Screens.handleMenuInput(GameState.menuItemCount);
                        GameState.dirty = dirtyBefore;

                        // Leaving the screen continues at the phase stored in phase[8], which is
                        // 31 when it was entered from the menu.
                        if ((GameState.keysPressed & 0x41020) > 0)
                        {
                            GameState.dirty = true;
                            GameState.phase[0] = GameState.phase[8];
                            GameState.playSound(6);
                        }
                        if ((GameState.keysPressed & 0x2000) > 0)
                        {
                            GameState.phase[0] = 0;
                            GameState.dirty = true;
                            return;
                        }
                    }
                    break;
                    
                
                    case 11:
                    {
                        // initFlag is 1 only on first entry after loading or release, or after a
                        // game start in phase 31. It is cleared here, so later returns to phase 11
                        // keep the values the user edited instead of reloading the record.
                        if (GameState.initFlag == 1)
                        {
                            GameState.lookRecord = 0;

                            // nameTable holds 11-byte records stored in pairs per cursor position:
                            // the even record is used when saveData[0] is 0 and the odd one otherwise.
                            // For cursor 2 that is offset 44 in mode 0 and 55 in mode 1. Bytes 2
                            // to 10 of the record become saveData[1..9]; bytes 0 and 1 are not read
                            // here.
                            int pos = ((GameState.lookRecord << 1) + 1) * 11;
                            if (GameState.saveData[0] == 0)
                            {
                                pos = (GameState.lookRecord << 1) * 11;
                            }

                            // The odd-numbered saveData entries are mirrored into cursorVals[0..4],
                            // which the value rows below step; the even-numbered ones are stepped
                            // in saveData directly.
                            GameState.saveData[1] = GameState.nameTable[pos + 2];
                            GameState.cursorVals[0] = GameState.saveData[1];

                            GameState.saveData[2] = GameState.nameTable[pos + 3];

                            GameState.saveData[3] = GameState.nameTable[pos + 4];
                            GameState.cursorVals[1] = GameState.saveData[3];

                            GameState.saveData[4] = GameState.nameTable[pos + 5];

                            GameState.saveData[5] = GameState.nameTable[pos + 6];
                            GameState.cursorVals[2] = GameState.saveData[5];

                            GameState.saveData[6] = GameState.nameTable[pos + 7];

                            GameState.saveData[7] = GameState.nameTable[pos + 8];
                            GameState.cursorVals[3] = GameState.saveData[7];

                            GameState.saveData[8] = GameState.nameTable[pos + 9];

                            GameState.saveData[9] = GameState.nameTable[pos + 10];
                            GameState.cursorVals[4] = GameState.saveData[9];

                            GameState.dirty = true;
                            GameState.phase[0] = 11;
                            GameState.flagRedraw = 1;
                            GameState.flagLabels = 1;
                            GameState.flagAction = 1;
                            GameState.initFlag = 0;
                        }

                        // Every pass through phase 11 rebuilds the sprite table, loads all 70
                        // entries and reloads assets. The value-change handlers below send the
                        // menu back here, so each change pays this cost once on the next step.
                        // Afterwards phase[0] becomes 0 and the code falls through, so the menu
                        // handles input in this same step.
                        GameState.paused = false;
                        Sprite2.initTable();
                        Sprite2.clearTable();
                        int[] params = new int[]
                        {
                            3, 0, 51, 248, 0, 3, 0, 1
                        };
                        GameState.preview = new Sprite2(params, 0);

                        for (int k = 0; k < 70; k++)
                        {
                            Sprite2.loadPart(k);
                        }

                        GameState.loadAssets();
                        GameState.preview.setFrame(GameState.vars[15] >> 1);

                        GameState.preview.posX = GameState.vars[13];
                        GameState.preview.posY = GameState.vars[14];
                        GameState.phase[0] = 0;
                    }
                    // falls through
                    case 0:
                    {
                        GameState.vars[9] = 0;

                        // Row 1 of the menu holds the text field; while busy is 1, key presses
                        // edit GameState.typedName instead of moving through the menu. vars[8] is
                        // the position in the 8-character input and vars[5] and vars[6] the current
                        // and previous key row, where vars[6] is -1 before any press and -2 just
                        // after a delete. vars[7] is the index within letters[row] and vars[10] a
                        // timer that grows by speed each step.
                        if (GameState.vars[3] == 1)
                        {
                            if (GameState.busy == 1)
                            {
                                GameState.vars[9] = 1;
                                // text holds the empty literal while editing; phase 31 checks for
                                // it to choose the entered input over the default names.
                                GameState.defaultName = "";

                                // The timer only runs once a key row has been used and the letter
                                // is not marked held, or right after a delete at position 0.
                                if (GameState.vars[6] != -1 && (GameState.held == 0 || (GameState.vars[6] == -2 && GameState.vars[8] == 0)))
                                {
                                    GameState.vars[10] = GameState.vars[10] + GameState.frameDuration;
                                }

                                // After 1000 units without a new press the current letter is
                                // committed. held makes the next press start a new letter, and the
                                // position moves on only if something was entered there and it is
                                // below 7, keeping it inside the 8 characters.
                                if (GameState.vars[10] >= 1000)
                                {
                                    GameState.held = 1;
                                    if (GameState.vars[8] < 7 && GameState.typedName.charAt(GameState.vars[8]) != '-')
                                    {
                                        GameState.vars[8]++;
                                    }
                                }
                                else
                                {
                                    GameState.held = 0;
                                }

                                int keyRow = -1;
                                // GameState.keysPressed is matched as a whole value, so only a single pressed
                                // key is taken; two keys at once leave keyRow at -1 and nothing is
                                // entered. Keys 4 to 512 select letter rows 0 to 7, 4096 and
                                // 262144 confirm, and 8192 deletes.
                                switch (GameState.keysPressed)
                                {
                                    case 4:
                                        keyRow = 0;
                                        break;
                                    case 8:
                                        keyRow = 1;
                                        break;
                                    case 16:
                                        keyRow = 2;
                                        break;
                                    case 32:
                                        keyRow = 3;
                                        break;
                                    case 64:
                                        keyRow = 4;
                                        break;
                                    case 128:
                                        keyRow = 5;
                                        break;
                                    case 256:
                                        keyRow = 6;
                                        break;
                                    case 512:
                                        keyRow = 7;
                                        break;
                                    case 4096:
                                    case 262144:
                                        GameState.playSound(6);
                                        keyRow = -3;
                                        break;
                                    case 8192:
                                        keyRow = -2;
                                        break;
                                }

                                if (keyRow > -1)
                                {
                                    GameState.vars[5] = keyRow;
                                    if (GameState.held == 0)
                                    {
                                        // A repeat press of the same row before the timer commits
                                        // cycles to the next letter of that row, in place. It
                                        // wraps to the first entry at the row end or at a '!'
                                        // entry, and the timer restarts so the cycle can go on.
                                        if (GameState.vars[5] == GameState.vars[6] && keyRow != 8)
                                        {
                                            GameState.vars[7]++;
                                            if (GameState.vars[7] >= GameState.letters[GameState.vars[5]].length
                                                    || GameState.letters[GameState.vars[5]][GameState.vars[7]] == '!')
                                            {
                                                GameState.vars[7] = 0;
                                            }
                                            GameState.vars[10] = 0;
                                            // substring(vars[8] + 1, length) needs vars[8] below
                                            // the input length, so position 8 only appends.
                                            if (GameState.vars[8] < 8)
                                            {
                                                GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                        .append(GameState.letters[GameState.vars[5]][GameState.vars[7]])
                                                        .append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length()))
                                                        .toString();
                                            }
                                            else
                                            {
                                                GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                        .append(GameState.letters[GameState.vars[5]][GameState.vars[7]]).toString();
                                            }
                                        }
                                        else if (GameState.vars[8] == 0 && GameState.vars[6] < 0)
                                        {
                                            // At position 0 with no previous row, the first press
                                            // writes its letter at position 0 without advancing.
                                            GameState.vars[10] = 0;
                                            if (GameState.vars[8] < 8)
                                            {
                                                GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                        .append(GameState.letters[GameState.vars[5]][GameState.vars[7]])
                                                        .append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length()))
                                                        .toString();
                                            }
                                            else
                                            {
                                                GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                        .append(GameState.letters[GameState.vars[5]][GameState.vars[7]]).toString();
                                            }
                                        }
                                        else if (GameState.vars[8] < 8)
                                        {
                                            // A press on a different row advances first, up to
                                            // position 7, and starts that row at its first letter.
                                            // For example "A-------" at position 0 followed by a
                                            // row 1 press gives "AD------" at position 1. At
                                            // position 7 the last letter is overwritten instead.
                                            if (GameState.vars[8] < 7)
                                            {
                                                GameState.vars[8]++;
                                            }
                                            GameState.vars[10] = 0;
                                            GameState.vars[7] = 0;
                                            GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                    .append(GameState.letters[GameState.vars[5]][GameState.vars[7]])
                                                    .append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length()))
                                                    .toString();
                                        }
                                    }
                                    else if (GameState.held == 1 && GameState.vars[8] < 8)
                                    {
                                        // After the timer committed a letter, the next press
                                        // writes the first letter of the new row at the position
                                        // the commit moved to.
                                        GameState.vars[10] = 0;
                                        GameState.vars[7] = 0;
                                        GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                .append(GameState.letters[GameState.vars[5]][GameState.vars[7]])
                                                .append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length())).toString();
                                        GameState.held = 0;
                                    }
                                    // Kept so the next press can tell a repeat of the same row
                                    // from a new one.
                                    GameState.vars[6] = GameState.vars[5];
                                }

                                // Delete: if the current position is still blank, first step back
                                // onto the last entered letter, then blank it and move one further
                                // back. For example "AB------" at position 1 becomes "A-------" at
                                // position 0. With nothing left to step back from at position 0,
                                // the field returns to the placeholder and vars[6] to -1, so the
                                // next press starts fresh.
                                if (keyRow == -2)
                                {
                                    if (GameState.typedName.charAt(GameState.vars[8]) == '-' && GameState.vars[8] > 0)
                                    {
                                        GameState.vars[8]--;
                                        GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                .append("-").append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length()))
                                                .toString();
                                    }

                                    if (GameState.vars[8] < 8)
                                    {
                                        GameState.typedName = (new StringBuffer()).append(GameState.typedName.substring(0, GameState.vars[8]))
                                                .append("-").append(GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length()))
                                                .toString();
                                    }
                                    else
                                    {
                                        GameState.typedName = (new StringBuffer())
                                                .append(GameState.typedName.substring(0, (GameState.vars[8] - 1))).append("-").toString();
                                    }

                                    GameState.vars[10] = 0;
                                    GameState.vars[7] = 0;
                                    GameState.held = 0;

                                    boolean movedBack = false;
                                    if (GameState.vars[8] > 0)
                                    {
                                        GameState.vars[8]--;
                                        movedBack = true;
                                    }

                                    GameState.vars[6] = -2;
                                    if (GameState.vars[8] == 0 && !movedBack)
                                    {
                                        GameState.typedName = "?-------";
                                        GameState.vars[6] = -1;
                                    }
                                }

                                // Confirm leaves entry mode. An input that is untouched or starts
                                // with '?' or '-' is dropped, and text falls back to nameA or
                                // nameB depending on cfg[0]. Otherwise input is cut after the
                                // current position, dropping the trailing '-' fill: "AB------" at
                                // position 1 becomes "AB". The menu layout and all entry state are
                                // then reset.
                                if (keyRow == -3)
                                {
                                    GameState.busy = 0;
                                    GameState.flagClear = 1;
                                    if (GameState.typedName.compareTo("?-------") == 0 || GameState.typedName.charAt(0) == '?'
                                            || GameState.typedName.charAt(0) == '-')
                                    {
                                        if (GameState.saveData[0] == 0)
                                        {
                                            GameState.defaultName = GameState.nameA;
                                        }
                                        else
                                        {
                                            GameState.defaultName = GameState.nameB;
                                        }
                                    }
                                    else if (GameState.vars[8] <= 7)
                                    {
                                        if (GameState.typedName.charAt(GameState.vars[8]) != '-')
                                        {
                                            GameState.typedName = GameState.typedName.substring(0, GameState.vars[8] + 1);
                                        }
                                        else
                                        {
                                            GameState.typedName = GameState.typedName.substring(0, GameState.vars[8]);
                                        }
                                    }

                                    GameState.menuMode = 1;
                                    GameState.menuY = 95;
                                    GameState.dirty = true;
                                    GameState.vars[6] = -1;
                                    GameState.vars[10] = 0;
                                    GameState.vars[8] = 0;
                                    GameState.vars[7] = 0;
                                    GameState.vars[9] = 0;
                                    GameState.vars[10] = 0;
                                }
                            }
                            else
                            {
                                // Entry starts from the 8-character placeholder; the edits above
                                // keep that length, which their substring bounds depend on.
                                if ((GameState.keysPressed & 0x40020) > 0)
                                {
                                    GameState.busy = 1;
                                    GameState.typedName = "?-------";
                                    GameState.menuMode = 13;
                                    GameState.menuY = 3;
                                    GameState.dirty = true;
                                }
                                
                                // This goes to phase 12 and stores 31 in phase[8], so leaving the
                                // screen shown in phase 1 continues in phase 31, which starts the
                                // game with the current settings.
                                if ((GameState.keysPressed & 0x1000) != 0)
                                {
                                    GameState.playSound(6);
                                    GameState.phase[0] = 12;
                                    GameState.phase[8] = 31;
                                    GameState.vars[0] = 15;
                                    GameState.vars[1] = 18;
                                    GameState.dirty = true;
                                }

                                else if ((GameState.keysPressed & 0x2000) != 0)
                                {
                                    // Outside entry this key leaves for STATE_LOADING, then 3;
                                    // during entry the same key deletes. The exit from the other
                                    // rows below also turns sound off and sets mode 0, which this
                                    // path does not.
                                    GameState.stateChangePending = true;
                                    setNextState(STATE_LOADING, 3);
                                }
                            }
                        }
                        else
                        {   
                            if ((GameState.keysPressed & 0x1000) != 0)
                            {
                                GameState.playSound(6);
                                GameState.phase[0] = 12;
                                GameState.phase[8] = 31;
                                GameState.vars[0] = 15;
                                GameState.vars[1] = 18;
                                GameState.dirty = true;
                            }
                            
                            if ((GameState.keysPressed & 0x2000) != 0)
                            {
                                GameState.stateChangePending = true;
                                GameState.stopSound();
                                GameState.applyColorSet(0);
                                setNextState(STATE_LOADING, 3);
                            }
                        }

                        // The busy == 0 tests here and below stop the letter keys 4, 16, 64 and
                        // 256 from also moving the menu or changing values during text entry,
                        // because those keys overlap these masks.
                        if ((GameState.keysPressed & 0x40020) > 0 && GameState.busy == 0)
                        {
                            switch (GameState.vars[3])
                            {
                                case 3:
                                    GameState.confirmStart();
                                    break;
                            }
                        }

                        // Menu rows 0 to 10 wrap in both directions. vars[4] keeps the row just
                        // left so drawing can repaint both.
                        if ((GameState.keysPressed & 0x4004) > 0 && GameState.busy == 0)
                        {
                            GameState.flagMove = 1;
                            GameState.vars[4] = GameState.vars[3];
                            GameState.vars[3]--;
                            if (GameState.vars[3] < 0)
                            {
                                GameState.vars[3] = 10;
                            }
                            GameState.dirty = true;
                        }
                        else if ((GameState.keysPressed & 0x20100) > 0 && GameState.busy == 0)
                        {
                            GameState.flagMove = 1;
                            GameState.vars[4] = GameState.vars[3];
                            GameState.vars[3]++;
                            if (GameState.vars[3] > 10)
                            {
                                GameState.vars[3] = 0;
                            }
                            GameState.dirty = true;
                        }

                        // Left or right on a value row. Rows 4, 6, 8 and 10 step cursorVals[0..3]
                        // and copy the result into cfg[1], cfg[3], cfg[5] and cfg[7]. Rows 5, 7
                        // and 9 step cfg[2], cfg[4] and cfg[6] directly. Every change returns to
                        // phase 11 on the next step.
                        if ((GameState.keysPressed & 0x8010) > 0 && GameState.busy == 0)
                        {
                            if (GameState.vars[4] != 1)
                            {
                                GameState.flagAction = 1;
                            }

                            switch (GameState.vars[3])
                            {
                                case 0:
                                {
                                    // Row 0 toggles saveData[0] between 0 and 1, which switches the
                                    // record read from each pair, and restarts at cursor 0. text
                                    // is swapped to the other default name unless it is the empty
                                    // literal used for entered input.
                                    if (GameState.saveData[0] == 0)
                                    {
                                        GameState.saveData[0] = 1;
                                        if (GameState.defaultName != "")
                                        {
                                            GameState.defaultName = GameState.nameB;
                                        }
                                    }
                                    else
                                    {
                                        GameState.saveData[0] = 0;
                                        if (GameState.defaultName != "")
                                        {
                                            GameState.defaultName = GameState.nameA;
                                        }
                                    }
                                    GameState.lookRecord = 0;
                                    if (GameState.lookRecord < 0)
                                    {
                                        GameState.lookRecord = ((GameState.nameTable.length / 11) >> 1) - 1;
                                    }

                                    int pos = ((GameState.lookRecord << 1) + 1) * 11;
                                    if (GameState.saveData[0] == 0)
                                    {
                                        pos = (GameState.lookRecord << 1) * 11;
                                    }

                                    GameState.saveData[1] = GameState.nameTable[pos + 2];
                                    GameState.cursorVals[0] = GameState.saveData[1];

                                    // In mode 1 saveData[2] starts at 3 instead of the record value.
                                    if (GameState.saveData[0] == 1)
                                    {
                                        GameState.saveData[2] = 3;
                                    }
                                    else
                                    {
                                        GameState.saveData[2] = GameState.nameTable[pos + 3];
                                    }

                                    GameState.saveData[3] = GameState.nameTable[pos + 4];
                                    GameState.cursorVals[1] = GameState.saveData[3];
                                    GameState.saveData[4] = GameState.nameTable[pos + 5];
                                    GameState.saveData[5] = GameState.nameTable[pos + 6];
                                    GameState.cursorVals[2] = GameState.saveData[5];
                                    GameState.saveData[6] = GameState.nameTable[pos + 7];
                                    GameState.saveData[7] = GameState.nameTable[pos + 8];
                                    GameState.cursorVals[3] = GameState.saveData[7];
                                    GameState.saveData[8] = GameState.nameTable[pos + 9];
                                    GameState.saveData[9] = GameState.nameTable[pos + 10];
                                    GameState.cursorVals[4] = GameState.saveData[9];

                                    // applyColorSet is only called on a mode toggle, not when the cursor
                                    // moves.
                                    GameState.applyColorSet(GameState.saveData[0]);
                                    GameState.dirty = true;
                                    GameState.phase[0] = 11;
                                    break;
                                }

                                case 2:
                                {
                                    // The cursor wraps within the number of record pairs. An
                                    // 88-byte nameTable holds 8 records, that is 4 pairs, so the
                                    // cursor runs 0 to 3.
                                    GameState.lookRecord--;

                                    if (GameState.lookRecord < 0)
                                    {
                                        GameState.lookRecord = ((GameState.nameTable.length / 11) >> 1) - 1;
                                    }

                                    int pos = ((GameState.lookRecord << 1) + 1) * 11;
                                    if (GameState.saveData[0] == 0)
                                    {
                                        pos = (GameState.lookRecord << 1) * 11;
                                    }

                                    GameState.saveData[1] = GameState.nameTable[pos + 2];
                                    GameState.cursorVals[0] = GameState.saveData[1];

                                    if (GameState.saveData[0] == 1)
                                    {
                                        GameState.saveData[2] = 3;
                                    }
                                    else
                                    {
                                        GameState.saveData[2] = GameState.nameTable[pos + 3];
                                    }

                                    GameState.saveData[3] = GameState.nameTable[pos + 4];
                                    GameState.cursorVals[1] = GameState.saveData[3];

                                    GameState.saveData[4] = GameState.nameTable[pos + 5];
                                    GameState.saveData[5] = GameState.nameTable[pos + 6];
                                    GameState.cursorVals[2] = GameState.saveData[5];

                                    GameState.saveData[6] = GameState.nameTable[pos + 7];
                                    GameState.saveData[7] = GameState.nameTable[pos + 8];
                                    GameState.cursorVals[3] = GameState.saveData[7];

                                    GameState.saveData[8] = GameState.nameTable[pos + 9];
                                    GameState.saveData[9] = GameState.nameTable[pos + 10];
                                    GameState.cursorVals[4] = GameState.saveData[9];
                                    
                                    GameState.dirty = true;
                                    GameState.phase[0] = 11;
                                    break;
                                }

                                case 4:
                                    // This value runs 0 to 4; the other three cursorVals rows run
                                    // 0 to 15.
                                    GameState.cursorVals[0] = GameState.cursorVals[0] - 1;
                                    if (GameState.cursorVals[0] < 0)
                                    {
                                        GameState.cursorVals[0] = 4;
                                    }
                                    GameState.saveData[1] = (byte) GameState.cursorVals[0];
                                    GameState.phase[0] = 11;
                                    break;

                                case 5:
                                    // In mode 1 the value skips 1, so stepping down runs 3, 2, 0,
                                    // 3; in mode 0 it runs 2, 1, 0, 2. saveData holds signed bytes, so
                                    // 0 - 1 gives -1 and the wrap test catches it.
                                    GameState.saveData[2] = (byte) (GameState.saveData[2] - 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[2] == 1)
                                        {
                                            GameState.saveData[2] = 0;
                                        }
                                        if (GameState.saveData[2] < 0)
                                        {
                                            GameState.saveData[2] = 3;
                                        }
                                    }
                                    else if (GameState.saveData[2] < 0)
                                    {
                                        GameState.saveData[2] = 2;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 6:
                                    GameState.cursorVals[1] = GameState.cursorVals[1] - 1;
                                    if (GameState.cursorVals[1] < 0)
                                    {
                                        GameState.cursorVals[1] = 15;
                                    }
                                    GameState.saveData[3] = (byte) GameState.cursorVals[1];
                                    GameState.phase[0] = 11;
                                    break;

                                case 7:
                                    GameState.saveData[4] = (byte) (GameState.saveData[4] - 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[4] == 1)
                                        {
                                            GameState.saveData[4] = 0;
                                        }
                                        if (GameState.saveData[4] < 0)
                                        {
                                            GameState.saveData[4] = 3;
                                        }
                                    }
                                    else if (GameState.saveData[4] < 0)
                                    {
                                        GameState.saveData[4] = 2;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 8:
                                    GameState.cursorVals[2] = GameState.cursorVals[2] - 1;
                                    if (GameState.cursorVals[2] < 0)
                                    {
                                        GameState.cursorVals[2] = 15;
                                    }
                                    GameState.saveData[5] = (byte) GameState.cursorVals[2];
                                    GameState.phase[0] = 11;
                                    break;

                                case 9:
                                    GameState.saveData[6] = (byte) (GameState.saveData[6] - 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[6] == 1)
                                        {
                                            GameState.saveData[6] = 0;
                                        }
                                        if (GameState.saveData[6] < 0)
                                        {
                                            GameState.saveData[6] = 3;
                                        }
                                    }
                                    else if (GameState.saveData[6] < 0)
                                    {
                                        GameState.saveData[6] = 2;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 10:
                                    GameState.cursorVals[3] = GameState.cursorVals[3] - 1;
                                    if (GameState.cursorVals[3] < 0)
                                    {
                                        GameState.cursorVals[3] = 15;
                                    }
                                    GameState.saveData[7] = (byte) GameState.cursorVals[3];
                                    GameState.phase[0] = 11;
                                    break;

                            }
                        }
                        else if ((GameState.keysPressed & 0x10040) > 0 && GameState.busy == 0)
                        {
                            if (GameState.vars[4] != 1)
                            {
                                GameState.flagAction = 1;
                            }

                            switch (GameState.vars[3])
                            {
                                case 0:
                                {
                                    if (GameState.saveData[0] == 0)
                                    {
                                        GameState.saveData[0] = 1;
                                        if (GameState.defaultName != "")
                                        {
                                            GameState.defaultName = GameState.nameB;
                                        }
                                    }
                                    else
                                    {
                                        GameState.saveData[0] = 0;
                                        if (GameState.defaultName != "")
                                        {
                                            GameState.defaultName = GameState.nameA;
                                        }
                                    }
                                    GameState.lookRecord = 0;

                                    if (GameState.lookRecord < 0)
                                    {
                                        GameState.lookRecord = ((GameState.nameTable.length / 11) >> 1) - 1;
                                    }

                                    int pos = ((GameState.lookRecord << 1) + 1) * 11;
                                    if (GameState.saveData[0] == 0)
                                    {
                                        pos = (GameState.lookRecord << 1) * 11;
                                    }

                                    GameState.saveData[1] = GameState.nameTable[pos + 2];
                                    GameState.cursorVals[0] = GameState.saveData[1];

                                    if (GameState.saveData[0] == 1)
                                    {
                                        GameState.saveData[2] = 3;
                                    }
                                    else
                                    {
                                        GameState.saveData[2] = GameState.nameTable[pos + 3];
                                    }

                                    GameState.saveData[3] = GameState.nameTable[pos + 4];
                                    GameState.cursorVals[1] = GameState.saveData[3];

                                    GameState.saveData[4] = GameState.nameTable[pos + 5];
                                    GameState.saveData[5] = GameState.nameTable[pos + 6];
                                    GameState.cursorVals[2] = GameState.saveData[5];

                                    GameState.saveData[6] = GameState.nameTable[pos + 7];
                                    GameState.saveData[7] = GameState.nameTable[pos + 8];
                                    GameState.cursorVals[3] = GameState.saveData[7];

                                    GameState.saveData[8] = GameState.nameTable[pos + 9];
                                    GameState.saveData[9] = GameState.nameTable[pos + 10];
                                    GameState.cursorVals[4] = GameState.saveData[9];

                                    GameState.applyColorSet(GameState.saveData[0]);
                                    GameState.dirty = true;
                                    GameState.phase[0] = 11;
                                    break;
                                }

                                case 2:
                                {
                                    GameState.lookRecord++;

                                    if (GameState.lookRecord > ((GameState.nameTable.length / 11) >> 1) - 1)
                                    {
                                        GameState.lookRecord = 0;
                                    }

                                    int pos = ((GameState.lookRecord << 1) + 1) * 11;
                                    if (GameState.saveData[0] == 0)
                                    {
                                        pos = (GameState.lookRecord << 1) * 11;
                                    }

                                    GameState.saveData[1] = GameState.nameTable[pos + 2];
                                    GameState.cursorVals[0] = GameState.saveData[1];

                                    if (GameState.saveData[0] == 1)
                                    {
                                        GameState.saveData[2] = 3;
                                    }
                                    else
                                    {
                                        GameState.saveData[2] = GameState.nameTable[pos + 3];
                                    }

                                    GameState.saveData[3] = GameState.nameTable[pos + 4];
                                    GameState.cursorVals[1] = GameState.saveData[3];

                                    GameState.saveData[4] = GameState.nameTable[pos + 5];
                                    GameState.saveData[5] = GameState.nameTable[pos + 6];
                                    GameState.cursorVals[2] = GameState.saveData[5];

                                    GameState.saveData[6] = GameState.nameTable[pos + 7];
                                    GameState.saveData[7] = GameState.nameTable[pos + 8];
                                    GameState.cursorVals[3] = GameState.saveData[7];

                                    GameState.saveData[8] = GameState.nameTable[pos + 9];
                                    GameState.saveData[9] = GameState.nameTable[pos + 10];
                                    GameState.cursorVals[4] = GameState.saveData[9];

                                    GameState.dirty = true;
                                    GameState.phase[0] = 11;
                                    break;
                                }

                                case 4:
                                    GameState.cursorVals[0] = GameState.cursorVals[0] + 1;
                                    if (GameState.cursorVals[0] >= 5)
                                    {
                                        GameState.cursorVals[0] = 0;
                                    }
                                    GameState.saveData[1] = (byte) GameState.cursorVals[0];
                                    GameState.phase[0] = 11;
                                    break;

                                case 5:
                                    // The reverse of the step down. In mode 1 the cycle is 0, 2,
                                    // 3, 0, with 1 jumped over to 2; in mode 0 it is 0, 1, 2, 0.
                                    GameState.saveData[2] = (byte) (GameState.saveData[2] + 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[2] == 1)
                                        {
                                            GameState.saveData[2] = 2;
                                        }
                                        else if (GameState.saveData[2] == 2)
                                        {
                                            GameState.saveData[2] = 3;
                                        }

                                        if (GameState.saveData[2] >= 4)
                                        {
                                            GameState.saveData[2] = 0;
                                        }
                                    }
                                    else if (GameState.saveData[2] >= 3)
                                    {
                                        GameState.saveData[2] = 0;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 6:
                                    GameState.cursorVals[1] = GameState.cursorVals[1] + 1;
                                    if (GameState.cursorVals[1] >= 16)
                                    {
                                        GameState.cursorVals[1] = 0;
                                    }
                                    GameState.saveData[3] = (byte) GameState.cursorVals[1];
                                    GameState.phase[0] = 11;
                                    break;

                                case 7:
                                    GameState.saveData[4] = (byte) (GameState.saveData[4] + 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[4] == 1)
                                        {
                                            GameState.saveData[4] = 2;
                                        }
                                        else if (GameState.saveData[4] == 2)
                                        {
                                            GameState.saveData[4] = 3;
                                        }

                                        if (GameState.saveData[4] >= 4)
                                        {
                                            GameState.saveData[4] = 0;
                                        }
                                    }
                                    else if (GameState.saveData[4] >= 3)
                                    {
                                        GameState.saveData[4] = 0;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 8:
                                    GameState.cursorVals[2] = GameState.cursorVals[2] + 1;
                                    if (GameState.cursorVals[2] >= 16)
                                    {
                                        GameState.cursorVals[2] = 0;
                                    }
                                    GameState.saveData[5] = (byte) GameState.cursorVals[2];
                                    GameState.phase[0] = 11;
                                    break;

                                case 9:
                                    GameState.saveData[6] = (byte) (GameState.saveData[6] + 1);
                                    if (GameState.saveData[0] == 1)
                                    {
                                        if (GameState.saveData[6] == 1)
                                        {
                                            GameState.saveData[6] = 2;
                                        }
                                        else if (GameState.saveData[6] == 2)
                                        {
                                            GameState.saveData[6] = 3;
                                        }

                                        if (GameState.saveData[6] >= 4)
                                        {
                                            GameState.saveData[6] = 0;
                                        }
                                    }
                                    else if (GameState.saveData[6] >= 3)
                                    {
                                        GameState.saveData[6] = 0;
                                    }
                                    GameState.phase[0] = 11;
                                    break;

                                case 10:
                                    GameState.cursorVals[3] = GameState.cursorVals[3] + 1;
                                    if (GameState.cursorVals[3] >= 16)
                                    {
                                        GameState.cursorVals[3] = 0;
                                    }
                                    GameState.saveData[7] = (byte) GameState.cursorVals[3];
                                    GameState.phase[0] = 11;
                                    break;

                            }
                        }
                        break;
                    }
                    
                
                    case 31:
                    {
                        // menuState[1] chooses between starting the game (0) and returning to the menu
                        // (1); phase 12 sets it to 1.
                        switch (GameState.menuState[1])
                        {
                            case 0:
                            {
                                ScreenRenderer.reset();
                                ScreenRenderer.drawCover(GameState.graphics);

                                String text = null;
                                // An empty-literal text means the user entered a name; otherwise
                                // the default name for the current mode is stored.
                                if (GameState.defaultName == "")
                                {
                                    text = GameState.typedName;
                                }
                                else if (GameState.saveData[0] == 0)
                                {
                                    text = GameState.nameA;
                                }
                                else
                                {
                                    text = GameState.nameB;
                                }

                                // The name is stored as 16-bit characters, low byte first, from
                                // saveData[10]. Only saveData[10..29] is cleared, which is room for ten
                                // characters. For example 'A' (0x41) gives saveData[10] = 0x41 and
                                // saveData[11] = 0.
                                for (int i = 0; i < 20; i++)
                                {
                                    GameState.saveData[10 + i] = 0;
                                }

                                for (int i = 0; i < text.length(); i++)
                                {
                                    char ch = text.charAt(i);
                                    GameState.saveData[10 + i * 2] = (byte) (ch & 0xFF);
                                    GameState.saveData[10 + (i * 2) + 1] = (byte) ((ch >> 8) & 0xFF);
                                }

                                GameState.timerA = 250;
                                GameState.timerB = 250;
                                Sprite2.scrollX = 0;
                                Sprite2.scrollY = 0;
                                GameState.hold = 0;
                                GameState.saveData[86] = 127;
                                // initFlag makes the next visit to phase 11 reload the record
                                // instead of keeping the edited values.
                                GameState.initFlag = 1;
                                GameState.anim = 0;
                                // Snapshot of the chosen settings: saveData[90..96] gets saveData[2..7] and
                                // saveData[9], with saveData[8] left out. saveData[1500..1509] then gets
                                // saveData[0..9], so saveData must hold at least 1510 entries.
                                GameState.saveData[90] = GameState.saveData[2];
                                GameState.saveData[91] = GameState.saveData[3];
                                GameState.saveData[92] = GameState.saveData[4];
                                GameState.saveData[93] = GameState.saveData[5];
                                GameState.saveData[94] = GameState.saveData[6];
                                GameState.saveData[95] = GameState.saveData[7];
                                GameState.saveData[96] = GameState.saveData[9];

                                GameState.saveData[1500] = GameState.saveData[0];
                                GameState.saveData[1501] = GameState.saveData[1];
                                GameState.saveData[1502] = GameState.saveData[2];
                                GameState.saveData[1503] = GameState.saveData[3];
                                GameState.saveData[1504] = GameState.saveData[4];
                                GameState.saveData[1505] = GameState.saveData[5];
                                GameState.saveData[1506] = GameState.saveData[6];
                                GameState.saveData[1507] = GameState.saveData[7];
                                GameState.saveData[1508] = GameState.saveData[8];
                                GameState.saveData[1509] = GameState.saveData[9];

                                if (GameState.saveData[78] == 1)
                                {
                                    GameState.saveGame();
                                }

                                GameState.anim = 0;
                                // STATE_LOADING, then state 4.
                                setNextState(STATE_LOADING, 4);
                                break;
                            }
                            case 1:   
                                GameState.phase[0] = 11;
                                break;
                        }
                        GameState.dirty = true;
                        break;
                    }
                    
                    default:
                        break;
                }
                break;

            case 2: // drawing
                switch (GameState.phase[0])
                {
                    // SUB_INIT and SUB_UI are 0 and 1, so here they match phase 0, the menu, and
                    // phase 1, the screen.
                    case SUB_INIT:
                    {
                        // A dirty frame repaints everything. Otherwise only the parts flagged
                        // since the last frame are drawn, and each flag is cleared once used.
                        if (GameState.dirty == true)
                        {
                            GameState.drawNewGameScreen();
                            ScreenRenderer.drawCursor();
                        }
                        else
                        {
                            if (GameState.busy == 1)
                            {
                                ScreenRenderer.drawNameRow();
                            }

                            if (GameState.flagClear == 1)
                            {
                                ScreenRenderer.drawNameRow();
                                GameState.flagClear = 0;
                            }

                            // Repaints both the row entered (vars[3]) and the row left (vars[4]);
                            // only rows 0 to 3 have their own painter.
                            if (GameState.flagMove == 1)
                            {
                                GameState.flagMove = 0;
                                switch (GameState.vars[3])
                                {
                                    case 0:
                                        ScreenRenderer.drawLookSetRow();
                                        break;
                                    case 1:
                                        ScreenRenderer.drawNameRow();
                                        break;
                                    case 2:
                                        ScreenRenderer.drawLookRecordRow();
                                        break;
                                    case 3:
                                        ScreenRenderer.drawStartRow(false);
                                        break;
                                }

                                switch (GameState.vars[4])
                                {
                                    case 0:
                                        ScreenRenderer.drawLookSetRow();
                                        break;
                                    case 1:
                                        ScreenRenderer.drawNameRow();
                                        break;
                                    case 2:
                                        ScreenRenderer.drawLookRecordRow();
                                        break;
                                    case 3:
                                        ScreenRenderer.drawStartRow(false);
                                        break;
                                }
                            }

                            // Rows 4, 6, 8 and 10 map to cursorX 0 to 3, matching the cursorVals
                            // index they step; rows 5, 7 and 9 set soundMode instead. flagRedraw
                            // is then set so the status is drawn in this same frame.
                            if (GameState.flagAction == 1)
                            {
                                GameState.flagAction = 0;

                                switch (GameState.vars[3])
                                {
                                    case 0:
                                        ScreenRenderer.drawLookSetRow();
                                        break;
                                    case 1:
                                        ScreenRenderer.drawNameRow();
                                        break;
                                    case 2:
                                        ScreenRenderer.drawLookRecordRow();
                                        break;
                                    case 3:
                                        ScreenRenderer.drawStartRow(false);
                                        break;
                                    case 4:
                                        GameState.highlightIndex = 0;
                                        break;

                                    case 6:
                                        GameState.highlightIndex = 1;
                                        break;

                                    case 8:
                                        GameState.highlightIndex = 2;
                                        break;

                                    case 10:
                                        GameState.highlightIndex = 3;
                                        break;
                                    case 5:
                                    case 7:
                                    case 9:
                                        GameState.menuRefresh = 1;
                                        break;
                                }

                                GameState.flagRedraw = 1;

                            }

                            if (GameState.flagRedraw == 1)
                            {
                                GameState.flagRedraw = 0;
                                ScreenRenderer.drawMenu();
                            }
                        }

                        ScreenRenderer.drawCursor();
                        ScreenRenderer.drawPortrait();

                        switch (GameState.vars[3])
                        {
                            case 0:
                                ScreenRenderer.drawLookSetRow();
                                // frameCounter % 5 steps the icon through frames 206 to 210.
                                GameState.animSheet.paintFrame(GameState.graphics, 206 + GameState.frameCounter % 5, 166, 35, 0, 0, 0);
                                break;

                            case 1:
                                ScreenRenderer.drawNameRow();
                                break;

                            case 2:
                            {
                                ScreenRenderer.drawLookRecordRow();
                                // waveTable needs at least 8 entries. The two icons move by the same
                                // amount in opposite directions, at 97 - offset and 200 + offset.
                                int offset = GameState.waveTable[GameState.frameCounter % 8];
                                GameState.animSheet.paintFrame(GameState.graphics, 355, 97 - offset, 0x4D, 0, 0, 0);
                                GameState.animSheet.paintFrame(GameState.graphics, 355, 200 + offset, 0x4D, 1, 0, 0);
                                break;
                            }
                            case 3:
                                ScreenRenderer.drawStartRow(false);
                                break;
                        }
                        break;
                    }
                    case SUB_UI:
                    {
                        if (GameState.dirty == true)
                        {
                            GameState.drawNewGameScreen();
                            ScreenRenderer.drawPortrait();
                        }

                        Screens.drawDialog(GameState.graphics, GameState.menuText, 2, 11, 7, true);
                        break;
                    }
                    default:
                        // Other phases draw nothing and return before dirty is cleared, so a
                        // pending redraw lasts until phase 0 or 1 is drawn.
                        return;
                }
                
                // dirty is cleared only after phase 0 or 1 has drawn.
                GameState.dirty = false;         
                break;

            // Drops the menu arrays. initFlag = 1 makes the next phase 11 reload settings from
            // levelData.
            case 3: // release
                GameState.cursorVals = null;
                GameState.cache = null;
                GameState.letters = (char[][]) null;
                GameState.initFlag = 1;
                GameState.paused = false;
                break;

            // Loading takes two steps chosen by loadStep, and any other loadStep does nothing.
            // Step 0 allocates sprites, phase (9 entries, up to phase[8]) and vars (16 entries, up
            // to vars[15]), then returns after resetState. Step 1 builds the entry tables and
            // enters phase 11.
            case PHASE_LOADING:
                switch (GameState.loadStep)
                {
                    default:
                        return;
                    case SUB_INIT:
                        GameState.phase = new byte[9];
                        GameState.vars = new int[16];
                        // The three sheets of the look rows' colour wheels, as Screens' look
                        // editor loads them.
                        GameState.wheelFrame = GameState.loadSprite(124, 1, false);
                        GameState.wheelLarge = GameState.loadSprite(125, 65535, false);
                        GameState.wheelSmall = GameState.loadSprite(126, 31, false);
                        GameState.nameTable = GameState.loadData(127, false);
                        // Phase 11 halves this to pick sprite frame 3.
                        GameState.vars[15] = 6;
                        resetState();
                        return;
                    case SUB_UI:
                        GameState.saveData[112] = 0;
                        break;
                }
                GameState.cursorVals = new int[5];
                // Each row lists the letters for one key, and cycling through a row stops at a '!'
                // entry or after 4 entries. Row 8 has only its first entry set and the rest keep
                // char 0; keys reach only rows 0 to 7.
                GameState.letters = new char[9][4];
                GameState.letters[0][0] = 'A';
                GameState.letters[0][1] = 'B';
                GameState.letters[0][2] = 67;
                GameState.letters[0][3] = 33;
                GameState.letters[1][0] = 'D';
                GameState.letters[1][1] = 'E';
                GameState.letters[1][2] = 70;
                GameState.letters[1][3] = 33;
                GameState.letters[2][0] = 71;
                GameState.letters[2][1] = 'H';
                GameState.letters[2][2] = 73;
                GameState.letters[2][3] = 33;
                GameState.letters[3][0] = 'J';
                GameState.letters[3][1] = 'K';
                GameState.letters[3][2] = 'L';
                GameState.letters[3][3] = 33;
                GameState.letters[4][0] = 'M';
                GameState.letters[4][1] = 78;
                GameState.letters[4][2] = 'O';
                GameState.letters[4][3] = 33;
                GameState.letters[5][0] = 80;
                GameState.letters[5][1] = 'Q';
                GameState.letters[5][2] = 82;
                GameState.letters[5][3] = 'S';
                GameState.letters[6][0] = 'T';
                GameState.letters[6][1] = 'U';
                GameState.letters[6][2] = 86;
                GameState.letters[6][3] = 33;
                GameState.letters[7][0] = 87;
                GameState.letters[7][1] = 88;
                GameState.letters[7][2] = 89;
                GameState.letters[7][3] = 90;
                GameState.letters[8][0] = ' ';
                GameState.cache = new int[11];
                ScreenRenderer.initRows();
                GameState.phase[0] = 11;
                // text starts from the same resource as nameA, matching saveData[0] = 0 below.
                GameState.defaultName = GameState.getString(GameState.commonText, 135);
                GameState.nameA = GameState.getString(GameState.commonText, 135);
                GameState.nameB = GameState.getString(GameState.commonText, 136);
                // No key row has been used yet, so the entry timer stays idle.
                GameState.vars[6] = -1;
                GameState.paused = false;
                GameState.saveData[0] = 0;
                GameState.phase[0] = 11;
                GameState.dirty = true;
                break;
                
        }
    }

    /**
     * Resets script index and places its read position on its first step. The script's end is
     * taken from the next script's offset. Bit 1 (value 2) of its flags is then set or cleared by
     * enabled, and the other flag bits are kept.
     */
    static void initScript(int index, boolean enabled) {
        GameState.resetScript(index);
        GameState.scriptActive[index] = true;
        GameState.scriptTimer[index] = -1;
        GameState.scriptWaitId[index] = -1;
        GameState.scriptEnd[index] = GameState.scriptOffsets[index + 1];
        GameState.scriptLoopCount[index] = 0;
        GameState.scriptDelay[index] = 0;
        // Skips the type and flags bytes.
        int pos = GameState.scriptOffsets[index] + 2;
        switch (GameState.scriptType[index]) {
            case 2: {
                // Binds the script to an existing actor with the given id
                short actorId = (short) ((GameState.scriptData[pos + 1] & 255) << 8 | (GameState.scriptData[pos] & 255));
                pos += 2;
                // Every matching actor of types 1 to 4 gets action 22. The script keeps the last
                // matching actor found, because the loop does not stop at a match.
                for (int i = 0; i < GameState.stateVars[3]; i++) {
                    if (GameState.actors[i] != null && GameState.actors[i].id == actorId) {
                        GameState.scriptActor[index] = GameState.actors[i];
                        if (GameState.actors[i].type == 1 || GameState.actors[i].type == 2 || GameState.actors[i].type == 4 || GameState.actors[i].type == 3) {
                            GameState.actors[i].setAction(22, -1, -1);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Spawns a new actor owned by the script
                short actorId = (short) ((GameState.scriptData[pos + 1] & 255) << 8 | (GameState.scriptData[pos] & 255));
                pos += 2;
                // counters[0] is passed in before being incremented, so each spawned actor gets
                // the next value.
                GameState.scriptSpawnedActor[index] = new Sprite2(new int[]{2, index, 0, 0, 0, actorId, 0, 0, -1}, GameState.counters[0]);
                int[] counters = GameState.counters;
                counters[0] = counters[0] + 1;
                break;
            }
            default:
                break;
        }
        // Skips the 2-byte step count, leaving the position on the first step.
        pos += 2;
        GameState.scriptPosition[index] = pos;
        if (enabled) {
            GameState.scriptFlags[index] = (byte) (GameState.scriptFlags[index] | 2);
            return;
        }
        GameState.scriptFlags[index] = (byte) (GameState.scriptFlags[index] & -3);
    }

    /**
     * Records that group has fired on the current stage, then applies mode to every script of the
     * group. Mode 0 resets, 1 deactivates and 2 activates; any other mode only records the event.
     */
    static void applyRangeFlags(int group, int mode) {
        // Example: stage 3, group 4 gives 3 * 256 + 4 + 1 = 773. The +1 keeps the key non-zero,
        // because 0 marks a free slot.
        int eventKey = (GameState.areaIndex << 8) + group + 1;
        // The search stops at the first empty slot, so entries must stay packed from the front.
        // eventAlreadyFired is only ever set here, never cleared, so it must be cleared elsewhere
        // before the next call.
        for (int i = 0; i < 128 && GameState.firedEvents[i] != 0 && !GameState.eventAlreadyFired; i++) {
            if (eventKey == GameState.firedEvents[i]) {
                GameState.eventAlreadyFired = true;
            }
        }
        if (!GameState.eventAlreadyFired) {
            // Remember the event in the first free slot
            int slot;
            for (slot = 0; slot < 128 && GameState.firedEvents[slot] != 0; slot++) {
            }
            // When all 128 slots are used, the event is not recorded.
            if (slot < 128) {
                GameState.firedEvents[slot] = (short) eventKey;
            }
        }
        // Scripts are stored group by group, so a group's first script index is the sum of the
        // sizes of the groups before it.
        int start = 0;
        for (int i = 0; i < group; i++) {
            start += GameState.scriptGroupSizes[i];
        }
        GameState.groupStart = start;
        GameState.groupSize = GameState.scriptGroupSizes[group];
        for (int i = 0; i < GameState.groupSize; i++) {
            switch (mode) {
                case 0:
                    GameState.resetScript(GameState.groupStart + i);
                    break;
                case 1:
                    GameState.scriptActive[GameState.groupStart + i] = false;
                    break;
                case 2:
                    GameState.scriptActive[GameState.groupStart + i] = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses the level's script block. Byte 0 is the group count. Each group then has a 2-byte id
     * and a 1-byte script count. After the group table come the scripts, stored one group after
     * another. Each script is a type byte and a flags byte, an extra 2-byte actor id for types 2
     * and 3, and a 2-byte step count. Every step is 2 bytes followed by a command-count byte and
     * that many commands. Only offsets are recorded; the bytes stay in scriptData.
     */
    private static void loadLevelData(byte[] data) {
        GameState.scriptCount = 0;
        // Offsets are held as shorts, so the whole script area must end within the first 32767
        // bytes.
        short pos = 1;
        GameState.scriptGroupCount = data[0] & 255;
        GameState.scriptGroupIds = new short[GameState.scriptGroupCount];
        GameState.scriptGroupSizes = new byte[GameState.scriptGroupCount];
        for (int group = 0; group < GameState.scriptGroupCount; group++) {
            // Two-byte values are little-endian: bytes 0x34 then 0x12 give 0x1234.
            GameState.scriptGroupIds[group] = (short) ((data[pos + 1] & 255) << 8 | (data[pos] & 255));
            pos = (short) (pos + 2);
            // Sizes are read as signed bytes, so a group can hold at most 127 scripts.
            GameState.scriptGroupSizes[group] = data[pos];
            pos = (short) (pos + 1);
            GameState.scriptCount += GameState.scriptGroupSizes[group];
        }
        // One extra slot holds the end of the last script, so scriptOffsets[i + 1] is always the
        // end of script i.
        GameState.scriptOffsets = new short[(GameState.scriptCount + 1)];
        GameState.scriptActive = new boolean[GameState.scriptCount];
        GameState.scriptTimer = new int[GameState.scriptCount];
        GameState.scriptType = new byte[GameState.scriptCount];
        GameState.scriptFlags = new byte[GameState.scriptCount];
        GameState.scriptWaitId = new int[GameState.scriptCount];
        GameState.scriptPosition = new int[GameState.scriptCount];
        GameState.scriptEnd = new int[GameState.scriptCount];
        GameState.scriptLoopCount = new int[GameState.scriptCount];
        GameState.scriptDelay = new int[GameState.scriptCount];
        GameState.scriptActor = new Sprite2[GameState.scriptCount];
        GameState.scriptSpawnedActor = new Sprite2[GameState.scriptCount];
        GameState.scriptData = data;
        int script = 0;
        for (int group = 0; group < GameState.scriptGroupCount; group++) {
            for (int j = 0; j < GameState.scriptGroupSizes[group]; j++) {
                GameState.scriptOffsets[script] = pos;
                byte type = data[pos];
                GameState.scriptType[script] = type;
                GameState.scriptFlags[script] = data[pos + 1];
                short headerEnd = (short) (pos + 2);
                // Types 2 and 3 carry an extra actor id in the header
                if (type == 2 || type == 3) {
                    headerEnd += 2;
                }
                short stepCount = (short) ((data[headerEnd + 1] & 255) << 8 | (data[headerEnd] & 255));
                pos = (short) (headerEnd + 2);
                for (int step = 0; step < stepCount; step++) {
                    short countPos = (short) (pos + 2);
                    pos = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int command = 0; command < commandCount; command++) {
                        short opcodePos = pos;
                        pos++;
                        // Skip the operands of each command
                        switch (data[opcodePos]) {
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 67:
                            case 70:
                            case 78:
                            case 80:
                            case 81:
                            case 100:
                            case 101:
                            case 105:
                            case 106:
                            case 110:
                            case 112:
                            case 121:
                            case 122:
                            case 125:
                            case 126:
                            case 127:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 35:
                            case 39:
                            case 51:
                            case 54:
                            case 55:
                            case 58:
                            case 59:
                            case 66:
                            case 69:
                            case 74:
                            case 79:
                            case 85:
                            case 102:
                            case 115:
                            case 117:
                            case 118:
                            case 119:
                            case 123:
                            case 124:
                                pos += 6;
                                break;
                            case 22:
                            case 42:
                                pos++;
                                break;
                            case 32:
                            case 37:
                            case 52:
                            case 57:
                            case 62:
                            case 64:
                            case 65:
                            case 68:
                            case 71:
                            case 73:
                            case 75:
                            case 76:
                            case 82:
                            case 83:
                            case 84:
                            case 86:
                            case 87:
                            case 88:
                            case 103:
                            case 107:
                            case 108:
                            case 114:
                            case 116:
                                pos += 2;
                                break;
                            case 36:
                            case 50:
                            case 53:
                            case 111:
                            case 113:
                                pos += 8;
                                break;
                            case 104:
                            case 109:
                                pos += 10;
                                break;
                            default:
                                break;
                        }
                    }
                }
                script++;
            }
        }
        // Sentinel: the end of the final script, read by initScript as scriptEnd.
        GameState.scriptOffsets[GameState.scriptCount] = pos;
    }

    /**
     * Only the first actor with this id is notified, unlike initScript, which touches every match.
     */
    static void notifyObjectById(int actorId, int action, int direction, int frame) {
        for (int i = 0; i < GameState.stateVars[3]; i++) {
            if (GameState.actors[i] != null && GameState.actors[i].id == actorId) {
                GameState.actors[i].setAction(action, direction, frame);
                return;
            }
        }
    }

    /**
     * Screen 3 of state 4, a scripted scene: each active level script runs one tick (stepScript
     * moves the camera, its actor or its effect) and the actors update. When no script is left
     * running (or the stage has none), the game goes back to the screen it came from, stateVars[1].
     */
    private static void updateScene() {
        boolean running = false;
        for (int i = 0; GameState.scriptActive != null && i < GameState.scriptActive.length; i++) {
            if (GameState.scriptActive[i] && !stepScript(i)) {
                running = true;
            }
        }
        Sprite2.updateAll();
        if (!running) {
            ScreenRenderer.setScreen(GameState.stateVars[1]);
        }
    }

    /**
     * The area's own tiles, resource 72 + area * 4: images one after another, each a 4-byte
     * big-endian length and then that many bytes of PNG (as loadImages reads). They follow the
     * common tiles of resource 71 in tileImages, so the map numbers them on from there.
     */
    private static void loadTiles(byte[] data) {
        Image[] own = GameState.decodeImages(data);
        Image[] tiles = new Image[GameState.tileImages.length + own.length];
        System.arraycopy(GameState.tileImages, 0, tiles, 0, GameState.tileImages.length);
        System.arraycopy(own, 0, tiles, GameState.tileImages.length, own.length);
        GameState.tileImages = tiles;
    }

    // State 8, the stage choice: reached through 98 -> 8 from the game, it goes back through 98 -> 4.
    private static void runStageSelect(int phase) {
        switch (phase) {
            case 0:
                GameState.menuColumns = 1;
                GameState.menuRows = 5;
                Screens.resetScreen();
                GameState.menuState[0] = 0;
                GameState.needsRedraw = true;
                Screens.loadMenuAssets();
                Screens.setSoftkeys(1);
                ScreenRenderer.prepareMenu();
                return;
            case 1:
                switch (GameState.menuState[0]) {
                    case 0:
                        byte previous = GameState.menuState[7];
                        int direction = 0;
                        if ((GameState.keysPressed & 131328) > 0) {
                            direction = 1;
                        } else if ((GameState.keysPressed & 16388) > 0) {
                            direction = -1;
                        }
                        // Move to the next unlocked entry
                        do {
                            // Wraps within the 5 entries: from 0 with direction -1 gives (0 - 1 +
                            // 5) % 5 = 4. At least one entry must be unlocked, or this loop never
                            // ends. With no direction pressed, the current entry must be unlocked.
                            GameState.menuState[7] = (byte) (((GameState.menuState[7] + direction) + 5) % 5);
                        } while (GameState.itemUnlocked[GameState.menuState[7]] != 1);
                        if ((GameState.keysPressed & 8192) > 0) {
                            GameState.inputLocked = true;
                            GameState.areaIndex = GameState.saveData[2150];
                            setNextState(98, 4);
                        } else if ((GameState.keysPressed & 266272) > 0) {
                            // menuItems holds 4 values per entry: slot 0 is the entry's text id
                            // and slot 1 its submenu size.
                            int subCount = GameState.menuItems[(GameState.menuState[7] << 2) + 1];
                            if ((subCount > 1 && Screens.isStageAvailable(GameState.menuItems[GameState.menuState[7] << 2])) || GameState.menuState[7] == 7) {
                                GameState.menuState[9] = GameState.menuState[7];
                                // Stores the grid position as column + row * 3, for example column
                                // 2, row 1 gives 5. It is split back with % 3 and / 3 when the
                                // submenu closes.
                                GameState.menuState[10] = (byte) (GameState.menuState[2] + (GameState.menuState[5] * 3));
                                Screens.resetScreen();
                                if (GameState.menuItems[GameState.menuState[7] << 2] == 49) {
                                    GameState.menuState[3] = (byte) (subCount - 1);
                                } else {
                                    GameState.menuState[3] = (byte) subCount;
                                }
                                GameState.menuState[0] = 1;
                                GameState.needsRedraw = true;
                            } else {
                                switch (GameState.menuItems[GameState.menuState[7] << 2]) {
                                    case 40:
                                        GameState.areaIndex = 1;
                                        setNextState(98, 4);
                                        break;
                                    case 43:
                                        GameState.areaIndex = 2;
                                        setNextState(98, 4);
                                        break;
                                    case 47:
                                        GameState.areaIndex = 3;
                                        setNextState(98, 4);
                                        break;
                                    case 48:
                                        GameState.areaIndex = 4;
                                        setNextState(98, 4);
                                        break;
                                    case 50:
                                        GameState.areaIndex = 0;
                                        setNextState(98, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (previous != GameState.menuState[7]) {
                            GameState.needsRedraw = true;
                            return;
                        }
                        return;
                    case 1:
                        GameState.needsRedraw = true;
                        Screens.handleMenuInput(GameState.menuState[3]);
                        if ((GameState.keysPressed & 8192) > 0) {
                            GameState.menuState[0] = 0;
                            Screens.resetScreen();
                            GameState.menuState[0] = 0;
                            GameState.menuState[2] = (byte) (GameState.menuState[10] % 3);
                            GameState.menuState[5] = (byte) (GameState.menuState[10] / 3);
                        }
                        if ((GameState.keysPressed & 266272) > 0) {
                            GameState.clearInput();
                            // The selected submenu index is added to the entry's text id, plus
                            // one, to pick the stage.
                            int stageCode = GameState.menuItems[GameState.menuState[9] << 2] + GameState.menuState[1] + 1;
                            switch (stageCode) {
                                case 30:
                                case 42:
                                    GameState.areaIndex = 1;
                                    setNextState(98, 4);
                                    return;
                                case 32:
                                case 44:
                                case 46:
                                    GameState.areaIndex = 2;
                                    setNextState(98, 4);
                                    return;
                                case 33:
                                case 45:
                                    GameState.areaIndex = 3;
                                    setNextState(98, 4);
                                    return;
                                case 36:
                                    GameState.areaIndex = 4;
                                    setNextState(98, 4);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                if (GameState.menuState[0] != 1) {
                    if (GameState.needsRedraw) {
                        Screens.drawBackground(GameState.graphics, false);
                        GameState.font.setPalette(1);
                        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, 38), 120, 12, 3);
                        if (GameState.menuState[0] == 0) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRoundRect(60, 298, 120, 18, 9, 9);
                            GameState.graphics.setColor(0);
                            GameState.graphics.drawRoundRect(60, 298, 120, 18, 9, 9);
                            GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, GameState.menuItems[GameState.menuState[7] << 2]), 120, 308, 3);
                        }
                        if (GameState.menuState[0] == 1) {
                            Screens.drawDialog(GameState.graphics, GameState.texts, GameState.menuItems[(GameState.menuState[9] << 2) + 1], GameState.menuItems[GameState.menuState[9] << 2], GameState.menuItems[GameState.menuState[9] << 2] + 1, true);
                        }
                        Screens.drawHud(GameState.graphics);
                    }
                    // Redraws only the list area each frame; the header and soft keys are
                    // repainted only when needsRedraw is set.
                    GameState.setClip(GameState.graphics, 0, 24, GameState.screenWidth, 272);
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameState.graphics.fillRect(0, 24, GameState.screenWidth, 272);
                    Screens.drawPanel(GameState.graphics, 57, 108, 126, 105, GameState.panelBorderColor, GameState.panelShadowColor, GameState.panelFillColor);
                    for (int item = 0; item < 5; item++) {
                        int rowY = (item * 21) + 108;
                        if (item == GameState.menuState[7]) {
                            Screens.drawPanel(GameState.graphics, 57, rowY, 126, 21, GameState.panelBorderColor, GameState.panelShadowColor, GameState.panelHighlightColor);
                        }
                        if (GameState.itemUnlocked[item] == 0) {
                            GameState.iconSprite.paintFrame(GameState.graphics, 286, 57, rowY + 10, 0, 0, 0);
                        } else if (GameState.itemCompleted[item] == 0) {
                            GameState.iconSprite.paintFrame(GameState.graphics, 166, 57, rowY + 10, 0, 0, 0);
                        }
                        if (item == GameState.markedItem) {
                            GameState.iconSprite.paintFrame(GameState.graphics, 289 + 32, 57, rowY + 10 + 4, 0, 0, 0);
                        }
                        if (item == GameState.cursorItem) {
                            // Cycles through 5 cursor frames starting at frame 29.
                            GameState.cursorSprite.paintFrame(GameState.graphics, (GameState.frameCounter % 5) + 29, 17, 35 + rowY, 0, 0, 0);
                        }
                        GameState.font.setPalette(1);
                        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, GameState.menuItems[item << 2]), 120, rowY + 10, 3);
                    }
                }
                // The submenu is drawn last so it sits above the list.
                if (GameState.needsRedraw && GameState.menuState[0] == 1) {
                    Screens.drawDialog(GameState.graphics, GameState.texts, GameState.menuItems[(GameState.menuState[9] << 2) + 1], GameState.menuItems[GameState.menuState[9] << 2], GameState.menuItems[GameState.menuState[9] << 2] + 1, true);
                }
                GameState.needsRedraw = false;
                return;
            case 3:
                GameState.itemUnlocked = null;
                GameState.itemCompleted = null;
                return;
            case 8:
                switch (GameState.loadStep) {
                    case 0:
                        // 11 bytes cover menuState indices 0 to 10 used above.
                        GameState.menuState = new byte[11];
                        GameState.counters = new int[1];
                        // The stage names (menuItems' text numbers) and the title (38).
                        GameState.texts = GameState.loadStrings(150, true);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // State 101, the main menu's extra entry: the promotion module's page, then 98 -> 3.
    private static void runExtraMenu(int phase) {
        switch (phase) {
            case 0: {
                int style = 0;
                switch (GameState.loadingScreenType) {
                    case 0:
                        style = 1;
                        break;
                    case 1:
                        style = 0;
                        break;
                    case 2:
                        style = 2;
                        break;
                    case 3:
                        style = 3;
                        break;
                    case 4:
                        style = 4;
                        break;
                    default:
                        break;
                }
                Device.showLoading("Loading...", style);
                return;
            }
            case 1: {
                int key = 0;
                // Matches whole key masks, so only these exact combinations map to a key. Any
                // other combination passes 0.
                switch (GameState.keysPressed) {
                    case 4:
                    case 16388:
                    case 16384:
                        key = 21;
                        break;
                    case 16:
                    case 32784:
                    case 32768:
                        key = 23;
                        break;
                    case 32:
                    case 4096:
                    case 262144:
                    case 262176:
                        key = 25;
                        break;
                    case 64:
                    case 65536:
                    case 65600:
                        key = 24;
                        break;
                    case 256:
                    case 131072:
                    case 131328:
                        key = 32;
                        break;
                    case 8192:
                        key = 26;
                        break;
                    default:
                        break;
                }
                if (Device.handleKey(key)) {
                    GameState.inputLocked = true;
                    setNextState(98, 3);
                    return;
                }
                return;
            }
            case 2:
                Device.paint(GameState.graphics);
                return;
            case 3:
                return;
            default:
                return;
        }
    }

    public static void paint(Graphics graphics) {
        // While bit 2 of systemFlags is set the frame is skipped entirely, including the frame and
        // time counters.
        if ((GameState.systemFlags & 2) != 0) {
            return;
        }
        GameState.graphics = graphics;
        // Exceptions from init or update are swallowed, so phase 2 drawing still runs this frame.
        try {
            // Phase 0 runs once, on the first frame of a state, with its frame and time counters
            // zeroed.
            if (GameState.stateInitPending) {
                GameState.stateInitPending = false;
                GameState.stateFrames = 0;
                GameState.stateTime = 0L;
                dispatch(GameState.currentState, 0);
            }
            dispatch(GameState.currentState, 1);
            GameState.postUpdate();
        } catch (Exception e) {
        }
        dispatch(GameState.currentState, 2);
        // State changes are applied only after drawing, so the new state starts on the next paint.
        // Phase 3 of the old state runs before the switch.
        if (GameState.stateChangePending) {
            dispatch(GameState.currentState, 3);
            GameState.stateChangePending = false;
            GameState.stateInitPending = true;
            // Resources are not released when leaving state 98.
            if (GameState.currentState != 98) {
                GameState.releaseStateResources();
            }
            GameState.currentState = GameState.nextState;
            GameState.nextState = -1;
        }
        GameState.frameCounter++;
        GameState.stateFrames++;
        GameState.stateTime += GameState.frameDuration;
    }

    public static void setNextState(int state, int stateAfterLoading) {
        // Takes effect at the end of the current paint, not immediately.
        GameState.nextState = state;
        // State 98 is the loading screen
        if (state == 98) {
            // Marks map, tileset and sprites as not loaded.
            GameState.lastLoadedMap = -1;
            GameState.lastLoadedTileset = -1;
            GameState.lastLoadedSprites = -1;
            // stateAfterLoading is only changed when entering the loading state; other calls
            // ignore the second argument.
            GameState.stateAfterLoading = stateAfterLoading;
        }
        GameState.stateChangePending = true;
    }

    // State 6's loading puts its entry back at the start: no name being edited, no letter held,
    // and phase 11 reads the look record again (initFlag).
    private static void resetState() {
        GameState.busy = 0;
        GameState.held = 0;
        GameState.initFlag = 1;
    }

    static void initGame() {
        ScreenRenderer.reset();
        GameState.applyColorSet(0);
    }

/**
 * Script command interpreter: one static dispatcher over numeric command codes that reads and
 * writes the shared state in GameState, Sprite2 and ScreenRenderer.
 */

	// runCommand()
	// Runs a script command given the command type and its arguments

	static void runCommand(int command, int typeOrFlag, int commandValue, int imageNumber, int num) {
		// Arguments are positional and each case gives them its own meaning. A command code with
		// no case does nothing.
		switch (command) {
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// The command code is passed as the second argument here, after typeOrFlag.
			notifyObjectById(typeOrFlag, command, -1, -1);
			return;

		case 100:
			// run another command list
			if (typeOrFlag == 0) {
				// reset the player's action first
				if (Sprite2.player != null) {
					// Only the start path (flag 0) resets the player, and only when a player
					// exists. Paths 1 and 2 pass the second argument as false and true
					// respectively.
					Sprite2.player.stopped = true;
					Sprite2.player.setAction(Sprite2.player.baseAction);
				}
				GameState.startScript(commandValue);
			}
			else if (typeOrFlag == 1) {
				GameState.callScript(commandValue, false);
			}
			else if (typeOrFlag == 2) {
				GameState.callScript(commandValue, true);
			}
			break;

		case 101:
			// freeze screen
			GameState.freezeScreen(typeOrFlag, commandValue);
			break;

		case 102:
			// focus on character
			GameState.focusIndex = -1;
			for (int i = 0; i < Sprite2.characterCount; i++) {
				if (Sprite2.characterIds[i] == typeOrFlag) {
					GameState.focusIndex = i;
					break;
				}
			}
			break;

		case 103:
			// show text with the given avatar
			ScreenRenderer.showText(GameState.getText(GameState.scriptTexts, typeOrFlag));
			GameState.stateVars[6] = commandValue;
			GameState.stateVars[7] = imageNumber;
			ScreenRenderer.setScreen(1);
			break;

		case 104:
			// narrator text box
			runCommand(133, -2, typeOrFlag, -1, -1);
			break;

		case 105:
			// narrator text box
			runCommand(133, -2, typeOrFlag, -1, -1);
			break;

		case 106:
			// create message queue
			GameState.timerOptions = null;
			System.gc();
			// A negative size throws NegativeArraySizeException. Each entry holds five ints: text
			// id, image, value, num and tag.
			GameState.timerOptions = new int[typeOrFlag][];
			for (int i = 0; i < typeOrFlag; i++)
				GameState.timerOptions[i] = new int[5];
			// Register 8 is the write index used by commands 107 and 186.
			GameState.stateVars[8] = 0;
			break;

		case 107:
			// queue message
			if (num == -1)
				num = 0;
			try {
				// If the queue is null or full, the first store throws and is swallowed, so
				// nothing is written and register 8 does not advance. The % 1000 keeps ids below
				// 1000, e.g. 1005 becomes 5.
				GameState.timerOptions[GameState.stateVars[8]][0] = typeOrFlag % 1000; // text ID
				GameState.timerOptions[GameState.stateVars[8]][2] = commandValue;
				GameState.timerOptions[GameState.stateVars[8]][1] = imageNumber;
				GameState.timerOptions[GameState.stateVars[8]][3] = num;
				GameState.timerOptions[GameState.stateVars[8]][4] = GameState.messageTag;

				GameState.stateVars[8]++;
			}
			catch (Exception e) {
			}
			break;

		case 108:
			// start conversation
			GameState.stateVars[51] = 0;
			Sprite2 namedNPC;
			// findActor(Sprite2.activeId) must name an existing sprite; only type 5 sprites
			// copy params[13] into register 51.
			if ((namedNPC = GameState.actors[GameState.findActor(Sprite2.activeId)]).type == 5) {
				GameState.stateVars[51] = namedNPC.params[13];
			}
			GameState.stateVars[9] = 0;
			ScreenRenderer.setScreen(4);
			break;

		case 109:
			// set number of variables
			GameState.variables = null;
			System.gc();
			// NOTE: this generates variables 0 - (n - 1) and initializes them to 0
			GameState.variables = new int[typeOrFlag];
			break;

		case 110:
			// load the left comparison operand
			if (typeOrFlag < 2)
				GameState.stateVars[10] = typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.stateVars[10] = commandValue;
			else if (typeOrFlag == 3)
				GameState.stateVars[10] = GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.stateVars[10] = 1;
				else
					GameState.stateVars[10] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.stateVars[10] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.stateVars[10] = GameState.stateVars[35];
			else if (typeOrFlag == 7)
				GameState.stateVars[10] = GameState.cutsceneState[commandValue];
			else if (typeOrFlag == 8)
				GameState.stateVars[10] = GameState.coins; // set to money
			else if (typeOrFlag == 11)
				GameState.stateVars[10] = GameState.bonusPoints;
		break;


		case 111:
			// load the right comparison operand
			if (typeOrFlag < 2)
				GameState.stateVars[11] = typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.stateVars[11] = commandValue;
			else if (typeOrFlag == 3)
				GameState.stateVars[11] = GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.stateVars[11] = 1;
				else
					GameState.stateVars[11] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.stateVars[11] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.stateVars[11] = GameState.stateVars[35];
			else if (typeOrFlag == 7)
				GameState.stateVars[11] = GameState.cutsceneState[commandValue];
			else if (typeOrFlag == 8)
				GameState.stateVars[11] = GameState.coins; // set to money
			else if (typeOrFlag == 11)
				GameState.stateVars[11] = GameState.bonusPoints;
			break;

		case 112:
			// set condition flags
			switch (typeOrFlag) {
			// Mode 0 starts an AND chain: flag 0 starts true and each 113 test can only clear it.
			case 0: // Set flag 0 to true
				GameState.flags[0] = true;
				// Set flag 1 to false
				GameState.flags[1] = false;
				break;

			// Mode 1 starts an OR chain: flag 0 starts false and each 113 test can only set it.
			case 1: // Set flag 0 to false
				GameState.flags[0] = false;
				// Set flag 1 to true
				GameState.flags[1] = true;
				break;
			}
			break;

		case 113:
			// conditional blocks
			switch (typeOrFlag) {
			// Every comparison folds into flag 0 using the mode chosen by 112. Codes other than
			// 0-3 leave the flags unchanged.
			case 0: // equal
				// If flag 1 is set, flag 0 becomes true when equal
				if (GameState.flags[1]) {
					if (GameState.stateVars[10] == GameState.stateVars[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if equal
				else {
					if (GameState.stateVars[10] == GameState.stateVars[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 1: // not equal
				// If flag 1 is set, flag 0 becomes true when not equal
				if (GameState.flags[1]) {
					if (GameState.stateVars[10] != GameState.stateVars[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if not equal
				else {
					if (GameState.stateVars[10] != GameState.stateVars[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 2: // less than
				// If flag 1 is set, flag 0 becomes true when less
				if (GameState.flags[1]) {
					if (GameState.stateVars[10] < GameState.stateVars[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if less
				else {
					if (GameState.stateVars[10] < GameState.stateVars[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 3: // greater than
				// If flag 1 is set, flag 0 becomes true when greater
				if (GameState.flags[1]) {
					if (GameState.stateVars[10] > GameState.stateVars[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if greater
				else {
					if (GameState.stateVars[10] > GameState.stateVars[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;
			}
			break;

		case 114:
			// jump to another command list if flag 0
			if (GameState.flags[0]) {
				if (typeOrFlag == 0) {
					// Unlike command 100, this path expects Sprite2.player to be non-null.
					Sprite2.player.stopped = true;
					Sprite2.player.setAction(Sprite2.player.baseAction);
					GameState.startScript(commandValue);
				}
				else if (typeOrFlag == 1) {
					GameState.callScript(commandValue, false);
				}
				else if (typeOrFlag == 2) {
					GameState.callScript(commandValue, true);
				}
			}
			break;

		case 115:
			// jump to another command sequence
			GameState.jumpToScript(typeOrFlag);
			break;

		case 116:
			// run another command if flag 0
			if (GameState.flags[0])
				runCommand(typeOrFlag, commandValue, imageNumber, num, -1);
			break;

		case 117:
			// set variable to a given value
			if (typeOrFlag < 2)
				GameState.variables[imageNumber] = typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.variables[imageNumber] = commandValue;
			else if (typeOrFlag == 3)
				GameState.variables[imageNumber] = GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.variables[imageNumber] = 1;
				else
					GameState.variables[imageNumber] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.variables[imageNumber] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.variables[imageNumber] = GameState.stateVars[35];
			else if (typeOrFlag == 7)
				GameState.variables[imageNumber] = GameState.cutsceneState[commandValue];
			break;

		case 118:
			// create variable command list
			GameState.choiceSource = null;
			System.gc();
			// Also resets pointerIndex to -1. Each of the commandValue entries holds a script id
			// and an offset, and command 119 fills them.
			GameState.stateVars[12] = typeOrFlag % 1000;
			GameState.pointerIndex = -1;
			GameState.choiceSource = new int[commandValue][];

			// number of pointers
			for (int i = 0; i < commandValue; i++) {
				// each pointer takes 2 ints
				GameState.choiceSource[i] = new int[2];
			}

			break;

		case 119:
			// define pointer for variable command list
			GameState.choiceSource[typeOrFlag][0] = commandValue % 1000; // script
			GameState.choiceSource[typeOrFlag][1] = imageNumber; // command list offset
			break;

		case 120:
			// show text box
			if (GameState.textBoxMode == 1) {
				GameState.textBoxMode = 2;
			}
			GameState.textLines = null;
			System.gc();
			// Slot 0 of the fresh 16-line array holds the speaker name. Command 133 writes slot 0
			// for several speaker types, so it relies on this array existing.
			GameState.textLines = new String[16];
			GameState.textBoxX = commandValue; // x-pos
			GameState.textBoxY = imageNumber; // y-pos
			// Speaking NPC name
			if (typeOrFlag > -1) {
				if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
					if (GameState.textBoxX == -1)
						GameState.textBoxX = 30;
					// Get avatar ID
					GameState.stateVars[6] = namedNPC.params[22];
					// Get name ID
					int id;
					// The character table keeps 207 bytes per character, and the name id is its
					// first byte read as unsigned, e.g. a stored -1 reads as 255.
					if ((id = GameState.npcTable[namedNPC.params[12] * 207]) < 0)
						id += 256;
					GameState.textLines[0] = GameState.getText(GameState.textNpcNames, id);
				}
				else {
					GameState.textLines[0] = "INVALID NPC NAME"; // Debugging
				}
			}
			// Speaking name variable
			else if (typeOrFlag == -1) {
				if (GameState.textBoxX == -1)
					GameState.textBoxX = 30;
				// Get avatar ID
				GameState.stateVars[6] = -1;
				// Set text to player's name
				GameState.textLines[0] = GameState.getPlayerName();
			}
			// Narrator
			else if (typeOrFlag == -2) {
				// Set avatar ID
				GameState.stateVars[6] = -2;
			}

			ScreenRenderer.setScreen(6);
			break;

		case 122:
			// set name called
			// player's name
			if (typeOrFlag == 997)
				GameState.nameSlots[commandValue] = GameState.saveData[66];
			else
				// name ID
				GameState.nameSlots[commandValue] = typeOrFlag;
			break;

		case 123:
			// set save byte 32
			GameState.saveData[32] = (byte)typeOrFlag;
			break;

		case 124:
			// increment save byte 32
			GameState.saveData[32]++;
			break;

		case 125:
			// set save data value
			if (typeOrFlag < 2)
				GameState.saveData[imageNumber] = (byte)typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.saveData[imageNumber] = (byte)commandValue;
			else if (typeOrFlag == 3)
				GameState.saveData[imageNumber] = (byte)GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.saveData[imageNumber] = 1;
				else
					GameState.saveData[imageNumber] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.saveData[imageNumber] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.saveData[imageNumber] = (byte)GameState.stateVars[35];
			else if (typeOrFlag == 7)
				GameState.saveData[imageNumber] = (byte)GameState.cutsceneState[commandValue];
			else if (typeOrFlag == 8) {
				GameState.saveData[imageNumber] = 0;
			}
			else if (typeOrFlag == 9) { // boost
				int prefBoost = 0;
				// Adds 10, capped at 99: 50 gives 60 and 95 gives 99.
				if ((prefBoost = (GameState.saveData[commandValue] + 10)) > 99) {
					prefBoost = 99;
				}
				GameState.saveData[imageNumber] = (byte)(prefBoost);
			}
			else if (typeOrFlag == 10) { // deboost
				int prefBoost = 0;
				// Subtracts 10, floored at 1: 30 gives 20 and 5 gives 1.
				if ((prefBoost = (GameState.saveData[commandValue] - 10)) < 1) {
					prefBoost = 1;
				}
				GameState.saveData[imageNumber] = (byte)(prefBoost);
			}
			break;

		case 126:
			// set time (hours, minutes)
			GameState.clockMs = (typeOrFlag * 3600000) + (commandValue * 60000);
			break;

		case 127:
			// run other command list if NOT flag 0
			if (!GameState.flags[0]) {
				if (typeOrFlag == 0) {
					Sprite2.player.stopped = true;
					Sprite2.player.setAction(Sprite2.player.baseAction);
					GameState.startScript(commandValue);
				}
				else if (typeOrFlag == 1) {
					GameState.callScript(commandValue, false);
				}
				else if (typeOrFlag == 2) {
					GameState.callScript(commandValue, true);
				}
			}
			break;

		case 128:
			// run another command if NOT flag 0
			if (!GameState.flags[0])
				runCommand(typeOrFlag, commandValue, imageNumber, num, -1);
			break;

		case 129:
			// assign map name
			GameState.mapName = GameState.getText(GameState.scriptTexts, typeOrFlag);
			break;

		case 130:
			// sleep
			GameState.saveData[1900] = (byte)(GameState.clockMs / 3600000);
			GameState.wakeTarget = typeOrFlag;
			setNextState(98, 4);
			break;

		case 131:
			// set player base action
			if (Sprite2.player != null) {
				Sprite2.player.baseDirection = typeOrFlag;
				Sprite2.player.baseAction = commandValue;
				Sprite2.player.setAction(Sprite2.player.baseAction);
			}
			break;

		case 132:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[10] = namedNPC.params[22];
				namedNPC.params[11] = commandValue % 1000;
				namedNPC.params[13] = imageNumber;
			}
			break;

		case 133:
			// display text box
			if (commandValue == 7777) {
				ScreenRenderer.showText(GameState.getText(GameState.systemTexts, 55));
			}
			else if (typeOrFlag > -3) {
				ScreenRenderer.showText(GameState.getText(GameState.scriptTexts, commandValue % 1000));
			}
			// Text and speaker pair
			else if (typeOrFlag == -3) {
				int index;
				// Speaker texts come in pairs: 2n is the name and 2n+1 the line, so entry 4 uses
				// texts 8 and 9.
				ScreenRenderer.showText(GameState.getText(GameState.speakerTexts, (index = (commandValue * 2)) + 1));
				GameState.textLines[0] = GameState.getText(GameState.speakerTexts, index);
			}
			else if (typeOrFlag == -4)  {
				String text;
				if ((text = GameState.getText(GameState.noticeTexts, commandValue)) != null) {
					ScreenRenderer.showText(text);
				}
			}
			else if (typeOrFlag == -6)  {
				String text;
				if ((text = GameState.getText(GameState.popupTexts, commandValue)) != null) {
					ScreenRenderer.showText(text);
				}
			}
			else if (typeOrFlag == -7) {
				String text;
				// text
				if ((text = GameState.getText(GameState.helpText, (commandValue * 3) + 1)) != null) {
					ScreenRenderer.showText(text);
				}
				// title
				GameState.textLines[0] = GameState.getText(GameState.helpText, (commandValue * 3));
			}

			// Speaking NPC name
			if (typeOrFlag > -1) {
				if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
					if (GameState.textWidth == -1)
						GameState.textWidth = 30;
					// Get avatar ID
					GameState.stateVars[6] = namedNPC.params[22];
					// Save data keeps a 19-byte block per character starting at 150; offset 0 is
					// copied to register 30. Character 2's block starts at 188.
					GameState.stateVars[30] = GameState.saveData[150 + namedNPC.params[12] * 19 + 0];
					// Get name ID
					int id;
					if ((id = GameState.npcTable[namedNPC.params[12] * 207]) < 0)
						id += 256;

					GameState.textLines[0] = GameState.getText(GameState.textNpcNames, id);
				}
			}
			// Speaking name variable
			else if (typeOrFlag == -1) {
				if (GameState.textWidth == -1)
					GameState.textWidth = 30;
				// Get avatar ID
				GameState.stateVars[6] = -1;
				// Set text to player's name
				GameState.textLines[0] = GameState.getPlayerName();
			}
			// Narrator
			else if (typeOrFlag == -2) {
				// Set avatar ID
				GameState.stateVars[6] = -2;
			}
			else if (typeOrFlag == -3) {
				// Set avatar ID
				GameState.stateVars[6] = -3;
			}
			else if (typeOrFlag == -6) {
				// Set avatar ID
				GameState.stateVars[6] = -6;
			}
			else if (typeOrFlag == -7) {
				// Set avatar ID
				GameState.stateVars[6] = -7;
			}
			// Speaker is the type 4 sprite whose character is in save byte 66
			else if (typeOrFlag == -4) {
				// The loop does not stop at a match, so the last matching sprite among the first
				// stateVars[3] sets the speaker.
				for (int i = 0; i < GameState.stateVars[3]; i++) {
					if ((namedNPC = GameState.actors[i]) != null) {
						if (namedNPC.type == 4) {
							if (namedNPC.params[12] == GameState.saveData[66]) {
								if (GameState.textWidth == -1)
									GameState.textWidth = 30;
								// Get avatar ID
								GameState.stateVars[6] = namedNPC.params[22];
								GameState.stateVars[30] = GameState.saveData[150 + namedNPC.params[12] * 19 + 0];
								// Get name ID
								int id;
								if ((id = GameState.npcTable[namedNPC.params[12] * 207]) < 0)
									id += 256;
								GameState.textLines[0] = GameState.getText(GameState.textNpcNames, id);
							}
						}
					}
				}
			}

			// Speaker-pair text always uses image 0.
			if (typeOrFlag != -3) {
				GameState.stateVars[7] = imageNumber;
			}
			else {
				GameState.stateVars[7] = 0;
			}
			ScreenRenderer.setScreen(1);
			break;

		case 134:
			// only runs when the input check returns 1
			// Nothing happens unless the poll returns 1.
			if (ScreenRenderer.statsChanged() == 1) {
				GameState.textState = 1;
				GameState.showArrow = true; // show progress arrow
				GameState.textTimer = 0;
				ScreenRenderer.setScreen(9);
			}
			break;

		case 135:
			// adjust save data value
			if (commandValue == 9999) {
				// value of the character in script state 2, kept within -100 .. 100
				int character = GameState.cutsceneState[2];
				// Each character's block is 19 bytes from save index 150. Offset 0 holds this
				// value.
				int adjustVar = 150 + (character * 19);
				int newValue;
				switch (typeOrFlag) {
				case 0:
					// The sum is computed as int before storing, so 90 + 20 stores 100 rather than
					// wrapping. Multiply caps only the top, and divide by zero throws
					// ArithmeticException.
					if ((newValue = (GameState.saveData[adjustVar] + imageNumber)) > 100) {
						GameState.saveData[adjustVar] = 100;
						return;
					}
					else if (newValue < -100) {
						GameState.saveData[adjustVar] = -100;
						return;
					}
					else
						GameState.saveData[adjustVar] += imageNumber;
					break;

				case 1:
					if ((newValue = (GameState.saveData[adjustVar] - imageNumber)) < -100) {
						GameState.saveData[adjustVar] = -100;
						return;
					}
					else if (newValue > 100) {
						GameState.saveData[adjustVar] = 100;
						return;
					}
					else
						GameState.saveData[adjustVar] -= imageNumber;
					break;

				case 2:
					if ((newValue = (GameState.saveData[adjustVar] * imageNumber)) > 100) {
						GameState.saveData[adjustVar] = 100;
						return;
					}
					GameState.saveData[adjustVar] *= imageNumber;
					break;

				case 3:
					GameState.saveData[adjustVar] /= imageNumber;
					break;
				}
			}
			// values 34 - 45 are kept within 0 .. 100 and set a popup icon
			else if (commandValue >= 34 && commandValue <= 45) {
				switch (typeOrFlag) {
				case 0:
					if (GameState.saveData[commandValue] + imageNumber > 100) {
						// 101 and -1 are sentinels that the checks below turn into 100 and 0 with
						// the matching popup icon. For example, 95 + 10 gives 101, which becomes
						// 100 with icon 1.
						GameState.saveData[commandValue] = 101;
					}
					else {
						GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] + imageNumber);
					}
					break;

				case 1:
					if (GameState.saveData[commandValue] - imageNumber < 0) {
						GameState.saveData[commandValue] = -1;
					}
					else
						GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] - imageNumber);
					break;

				case 2:
					if (GameState.saveData[commandValue] * imageNumber > 100) {
						GameState.saveData[commandValue] = 101;
					}
					else
						GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] * imageNumber);
					break;

				case 3:
					GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] / imageNumber);
					break;
				}
				// cap score
				if (GameState.saveData[commandValue] > 100) {
					GameState.saveData[commandValue] = 100;
					GameState.statIcons[commandValue - 34] = 1;
				}
				// min score
				if (GameState.saveData[commandValue] < 0) {
					GameState.saveData[commandValue] = 0;
					GameState.statIcons[commandValue - 34] = 2;
				}
				// Adding zero still marks icon 2.
				if (typeOrFlag == 0 && imageNumber == 0)
					GameState.statIcons[commandValue - 34] = 2;
			}
			else {
				switch (typeOrFlag) {
				case 0:
					// No clamping here; values wrap as signed bytes, so 120 + 10 stores -126.
					GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] + imageNumber);
					break;

				case 1:
					GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] - imageNumber);
					break;

				case 2:
					GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] * imageNumber);
					break;

				case 3:
					GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] / imageNumber);
					break;
				}
			}
			break;

		case 207:
			// Use elevator
			GameState.elevatorMode=1;
			// Also takes the elevator: the code falls through into 138 with elevatorMode and
			// screen 1 already set, even when the level check then returns.
			ScreenRenderer.setScreen(1);
			// falls through
		case 138:
			// Take elevator
			if (typeOrFlag<1) {
				return; // Invalid level
			}
			GameState.stateVars[50]=20;
			// Levels are 1-based in scripts and stored 0-based; the floor title is entry text
			// triple level-1.
			GameState.saveData[109]=(byte)(typeOrFlag-1);
			runCommand(133,-7, typeOrFlag-1, -1,-1);

			break;

		case 139:
			// set NPC base action
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.baseAction = imageNumber;
				namedNPC.baseDirection = commandValue;
				namedNPC.setAction(namedNPC.baseAction);
			}
			break;

		case 140:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) 
				if (namedNPC.params[14] == typeOrFlag) 
					namedNPC.layer = commandValue;
			break;

		case 142:
			// set camera position
			GameState.cameraX = commandValue;
			GameState.cameraY = imageNumber;

			if (GameState.stateVars[0] == 2) {
				GameState.cameraTarget = GameState.actors[GameState.findActor(typeOrFlag)];
				// Subtraction binds tighter than the shift, so this is (cameraX - screenWidth/2) *
				// 16. For example, 200 on a 240-wide screen gives 80 << 4 = 1280.
				GameState.cameraX = GameState.cameraX - (GameState.screenWidth/2) << 4;
				GameState.cameraY = GameState.cameraY - (GameState.screenHeight/2) << 4;
			}
			break;

		case 143:
			break;

		case 144:
			// treat the values as signed 16-bit numbers
			if (typeOrFlag >= 32768)
				typeOrFlag -= 65536;

			if (commandValue >= 32768)
				commandValue -= 65536;

			// store result
			GameState.stateVars[33] = typeOrFlag;
			GameState.stateVars[34] = commandValue;
			break;

		case 145:
			// set sprite target offset
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[18] = commandValue; // x
				namedNPC.params[19] = imageNumber; // y
			}
			break;

		case 146:
			// send sprite to another sprite
		{
			Sprite2 sprite = GameState.findSprite(typeOrFlag);

			if (commandValue == 8888)
				commandValue = Sprite2.player.id; // use the player

			if (sprite != null) {
				sprite.target = new int[2];

				// x + offset
				sprite.target[0] = GameState.actors[GameState.findActor(commandValue)].posX + sprite.params[18];
				// y + offset
				sprite.target[1] = GameState.actors[GameState.findActor(commandValue)].posY + sprite.params[19];

				// store previous mode
				sprite.params[16] = sprite.params[15];
				// params[16] keeps the previous mode so it can be restored later; command 166 does
				// the same with mode 6.
				sprite.params[15] = 3;
			}
		}
			break;

		case 147:
			break;

		case 150:
			// set lock state
			if (typeOrFlag == 0)
				GameState.locked = false; // unlocked
			else
				GameState.locked = true; // locked
			break;

		case 151:
			GameState.actors[GameState.findActor(typeOrFlag)].markX = commandValue;
			GameState.actors[GameState.findActor(typeOrFlag)].markY = imageNumber;
			break;

		case 152:
			// The result is clamped to 0 .. 999999, so scripts may pass negative amounts.
			GameState.coins += typeOrFlag;
			if (GameState.coins < 0) {
				GameState.coins = 0;
			}
			// cap the money
			if (GameState.coins > 999999) {
				GameState.coins = 999999;
			}
			// show the money box
			GameState.stateVars[44] = 12;
			GameState.showMoneyBox = true;
			break;
		case 153:
			// wake up
			GameState.saveData[1900] = -1;
			setNextState(98, 8);
			break;

		case 154:
			// switch active sprite
			Sprite2 entity = null;
			if (typeOrFlag != -1) {
				// -1 keeps the current active id and only re-reads its sprite from the table.
				Sprite2.activeId=(entity=GameState.actors[GameState.indexOfActor(GameState.findSprite(typeOrFlag))]).id;
				Sprite2.activeSprite=entity;
			}
			else {
				Sprite2.activeId=(entity=GameState.actors[GameState.findActor(Sprite2.activeId)]).id;
				Sprite2.activeSprite=entity;
			}
			ScreenRenderer.setScreen(5);
			break;

		case 155:
			// select encounter
			GameState.encounterType = typeOrFlag;
			GameState.encounterValue = commandValue;
			GameState.encounterExtra = imageNumber;
			// Without an active sprite and a sprite table, encounterCharacter keeps its old value.
			if (Sprite2.activeSprite != null && GameState.actors != null) {
				entity = GameState.actors[GameState.indexOfActor(Sprite2.activeSprite)];
				GameState.encounterCharacter = entity.params[12];
			}
			break;

		case 156:
			// clear encounter
			GameState.encounterType = -1;
			GameState.encounterValue = -1;
			GameState.encounterExtra = -1;
			break;

		case 157:
			// set bit (1 - 8) in save byte
			int mask = 0;
			if (commandValue <= 8 && commandValue >= 1) {
				// Bit n maps to mask 1 << (n-1), so bit 3 is 0x04. Out-of-range bit numbers leave
				// the byte unchanged.
				mask = 0x1 << (commandValue - 1);
			}
			else {
				mask = -1;
			}
			if (mask != -1)
				GameState.saveData[typeOrFlag] |= mask;
			break;

		case 158:
			// clear bit (1 - 8) in save byte
			mask = 0;
			if (commandValue <= 8 && commandValue >= 1) {
				mask = 0x1 << (commandValue - 1);
			}
			else {
				mask = -1;
			}
			if (mask != -1)
				GameState.saveData[typeOrFlag] &= ~mask;
			break;

		case 159:
			// check whether bit is set
			mask = 0;
			boolean bitSet = false;
			if (commandValue <= 8 && commandValue >= 1) {
				mask = 0x1 << (commandValue - 1);
			}
			else {
				mask = -1;
			}
			if (mask != -1) {
				// A set bit combines into flag 0 the way 113 does in OR mode. In AND mode it is
				// simply ANDed with the current flag 0.
				if ((GameState.saveData[typeOrFlag] & mask) == mask) {
					bitSet = true;
				}
			}
			if (bitSet == true) {
				if (GameState.flags[1] == true || GameState.flags[0] == true)
					GameState.flags[0] = true;
				else
					GameState.flags[0] = false;
			}
			else
				GameState.flags[0] = false;
			break;

		case 160:
			// display image from the scene table
			ScreenRenderer.showImage(
					((GameState.sceneTable[typeOrFlag * 6] & 0xFF) << 8) | (GameState.sceneTable[typeOrFlag * 6 + 1] & 0xFF),
					((GameState.sceneTable[typeOrFlag * 6 + 2] & 0xFF) << 8) | (GameState.sceneTable[typeOrFlag * 6 + 2 + 1] & 0xFF),
					GameState.sceneTable, GameState.scenePalette);
			break;

		case 161:
			// display image from the credits table
			ScreenRenderer.showImage(
					((GameState.creditsTable[typeOrFlag * 6] & 0xFF) << 8) | (GameState.creditsTable[typeOrFlag * 6 + 1] & 0xFF),
					((GameState.creditsTable[typeOrFlag * 6 + 2] & 0xFF) << 8) | (GameState.creditsTable[typeOrFlag * 6 + 2 + 1] & 0xFF),
					GameState.creditsTable, GameState.creditsPalette);
			break;

		case 162:
			// adjust variable
			switch (typeOrFlag) {
			case 0:
				// Results are truncated to a signed byte even though variables are ints. Division
				// by zero throws.
				GameState.variables[commandValue] = (byte)(GameState.variables[commandValue] + imageNumber);
				break;

			case 1:
				GameState.variables[commandValue] = (byte)(GameState.variables[commandValue] - imageNumber);
				break;

			case 2:
				GameState.variables[commandValue] = (byte)(GameState.variables[commandValue] * imageNumber);
				break;

			case 3:
				GameState.variables[commandValue] = (byte)(GameState.variables[commandValue] / imageNumber);
				break;
			}
			break;

		case 163:
			// index of the largest variable
			int maxIndex = -1;
			int max = -1;
			for (int i = 0; i < GameState.variables.length; i++) {
				// The first element is always taken and ties keep the earliest index. An empty
				// array leaves -1.
				if (maxIndex == -1 || max < GameState.variables[i]) {
					max = GameState.variables[i];
					maxIndex = i;
				}
			}
			GameState.stateVars[35] = maxIndex;
			break;

		case 164:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[20] = commandValue;
				namedNPC.params[21] = imageNumber;
			}
			break;

		case 165:
			// get name from save byte 86
			if (typeOrFlag != 0)
				break;

			// A negative byte or 127 leaves the slot untouched and resets the byte to 127.
			if (GameState.saveData[86] != 127 && GameState.saveData[86] >= 0) {
				// Name ID
				GameState.nameSlots[commandValue] = GameState.saveData[86];
			}
			else {
				// mark the name as unset
				GameState.saveData[86] = 127;
			}
			break;

		case 166:
			// set sprite action
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.setAction(commandValue);

				if (imageNumber == 1) {
					// store old mode
					namedNPC.params[16] = namedNPC.params[15];
					namedNPC.params[15] = 6;

					namedNPC.stopped = false;
				}
			}
			break;

		case 167:
			// set player action
			Sprite2.player.setAction(typeOrFlag);
			break;

		case 168:
			// hit sprite with hurt animation
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[26] = commandValue; // hurt timer
				namedNPC.params[27] = 0; // effect cycle
			}
			break;

		case 169:
			// hit sprite with heal animation
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[24] = commandValue; // heal timer
				namedNPC.params[25] = 0; // effect cycle
			}
			break;

		case 170:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[23] = commandValue;
			}
			break;

		case 171:
			// 1 selects the primary setting; any other value selects the secondary pair.
			if (typeOrFlag == 1)
				Sprite2.primarySpeed = commandValue;
			else {
				Sprite2.secondarySpeed = commandValue;
				Sprite2.secondaryDelay = imageNumber;
			}
			break;

		case 172:
			// set tile ID
			if (typeOrFlag == 1)
				GameState.foregroundLayer.setTile(commandValue);
			else
				GameState.backgroundLayer.setTile(commandValue);
			break;

		case 173:
			if (typeOrFlag == 1)
				Sprite2.primaryChoice = commandValue;
			else {
				Sprite2.secondaryChoice = commandValue;
				Sprite2.secondaryChoiceExtra = imageNumber;
			}
			break;

		case 176:
			// move sprite to the player's position
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.moveToX(Sprite2.player.posX);
				namedNPC.moveToY(Sprite2.player.posY);
			}
			break;

		case 177:
			// set sprite animation speed
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null)
				namedNPC.animSpeed = commandValue;
			break;

		case 178:
			break;

		case 179:
			// return to base map
			GameState.returnFlag = 1;
			GameState.returnState = 1;
			GameState.returnMode = 1;
			GameState.returnOffsetX = 0;
			GameState.returnOffsetY = 0;
			updateCamera();
			break;

		case 180:
			GameState.textWidth = typeOrFlag;
			break;

		case 181:
			// set effect settings
			int key = commandValue;
			int direction = typeOrFlag;
			int speed = imageNumber;

			// Only key 0 is handled; it resets effectTarget.
			switch (key) {
			case 0:
				GameState.effectTarget=0;
				break;
			}

			switch (direction) {
			case 0:
			{
				// Speed codes outside 0-5 leave the effect settings unchanged.
				switch (speed) {
				case 0:
					GameState.effectType=0;
					break;
				case 1:
					GameState.effectType = 3;
					GameState.effectDuration = 10;
					GameState.effectTimer = 10;
					break;
				case 2:
					GameState.effectType = 5;
					GameState.effectDuration = 4;
					GameState.effectTimer = 4;
					break;
				case 3:
					GameState.effectType=7;
					break;
				case 4:
					GameState.effectType = 9;
					GameState.effectDuration = 5;
					GameState.effectTimer = 5;
					break;
				case 5:
					GameState.effectType = 12;
					GameState.effectDuration = 5;
					GameState.effectTimer = 5;
					break; 
				}
			}
			break; 

			case 1:
			{
				switch (speed) {
				case 0:
					GameState.effectType=1;
					break;
				case 1:
					GameState.effectType = 4;
					GameState.effectDuration = 10;
					GameState.effectTimer = 10;
					break;
				case 2:
					GameState.effectType = 6;
					GameState.effectDuration = 4;
					GameState.effectTimer = 4;
					break;
				case 3:
					GameState.effectType = 8;
					break;
				case 4:
					GameState.effectType = 10;
					GameState.effectDuration = 5;
					GameState.effectTimer = 5;
					break;
				case 5:
					GameState.effectType = 13;
					GameState.effectDuration = 5;
					GameState.effectTimer = 5;
					break; 
				}
			}
			break; 

			case 2:
			{
				// Direction 2 ignores the speed table and uses the speed value as the effect row.
				// Other directions change nothing.
				GameState.effectType=11;
				GameState.effectDuration=10;
				GameState.effectTimer=10;
				GameState.effectRow=speed;
			}
			break; 

			}
			break;

		case 182:
			// change map screen rotation speed
			ScreenRenderer.setRotationSpeed(typeOrFlag);
			break;

		case 183:
			GameState.swapCharacter(typeOrFlag); 
			break;

		case 184:
			GameState.refreshStatus();
			break;

		case 186:
			// add new queue entry from the entry data table
			try {
				GameState.timerOptions[GameState.stateVars[8]][0] = typeOrFlag % 1000;
				// Stored with 1000 added, so entries added here hold values of 1000 and up for
				// non-negative commandValue.
				GameState.timerOptions[GameState.stateVars[8]][2] = commandValue + 1000;
				// Entry data is 16 bytes per record with big-endian 16-bit fields. The field at +2
				// is multiplied by 5.
				GameState.timerOptions[GameState.stateVars[8]][1] = ((GameState.entryData[commandValue * 16 + 2] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 2 + 1] & 0xFF)) * 5; 
				GameState.timerOptions[GameState.stateVars[8]][3] = ((GameState.entryData[commandValue * 16 + 6] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 6 + 1] & 0xFF));
				GameState.timerOptions[GameState.stateVars[8]][4] = ((GameState.entryData[commandValue * 16 + 0] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 1] & 0xFF));

				GameState.stateVars[8]++;
			}
			catch (Exception e) {
			}
			break;

		case 187:
			// set sprite sub state
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				// store sub state value
				namedNPC.params[31] = commandValue;
			}
			break;

		case 188:
			// set turn increment
			GameState.turnStep = typeOrFlag;
			break;

		case 189:
			// adjust character value 14
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				switch (commandValue) {
				case 0:
					// Compound assignment narrows to byte silently. Division by zero throws.
					GameState.saveData[150 + namedNPC.params[12] * 19 + 14] += imageNumber;
					break;

				case 1:
					GameState.saveData[150 + namedNPC.params[12] * 19 + 14] -= imageNumber;
					break;

				case 2:
					GameState.saveData[150 + namedNPC.params[12] * 19 + 14] *= imageNumber;
					break;

				case 3:
					GameState.saveData[150 + namedNPC.params[12] * 19 + 14] /= imageNumber;
					break;
				}
			}
			break;

		case 190:
			// set character value 14
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null)
				GameState.saveData[150 + namedNPC.params[12] * 19 + 14] = (byte)(commandValue);
			break;

		case 191:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.params[11] = -1;
				namedNPC.params[13] = -1;
			}
			break;

		case 192:
			// clamp stats and record changes
			key = ScreenRenderer.statsChanged();
			GameState.statChanged[0] = 0;
			GameState.statChanged[1] = 0;
			GameState.statChanged[2] = 0;
			GameState.statChanged[3] = 0;

			if (key == 1) {
				// Clamps save bytes 34..45 to 0..100 and mirrors them into registers 18..29. Only
				// the first four stats mark a change.
				for (int k = 0; k < 12; k++) {
					// cap at 0 - 100
					if (GameState.saveData[34 + k] > 100) {
						GameState.saveData[34 + k] = 100;
					}
					else if (GameState.saveData[34 + k] < 0) {
						GameState.saveData[34 + k] = 0;
					}
					if (GameState.stateVars[18 + k] != (GameState.saveData[34 + k])) {
						if (k < 4)
							GameState.statChanged[k] = 1;
						GameState.stateVars[18 + k] = GameState.saveData[34 + k];
					}
				}


				GameState.statMessage = "";
				if (GameState.statMessage != "")
					ScreenRenderer.showStatMessage();

				GameState.statChanged[0] = 0;
				GameState.statChanged[1] = 0;
				GameState.statChanged[2] = 0;
				GameState.statChanged[3] = 0;
			}
			break;

		case 193:
			ScreenRenderer.setScreen(11);
			break;

		case 194:
			break;

		case 195:
			// create new loot queue
			GameState.lootList = null;
			System.gc();

			GameState.lootList = new int[typeOrFlag];
			GameState.lootCount = 0;
			break;

		case 196:
			// fill loot queue
			if (GameState.lootCount < GameState.lootList.length) {
				GameState.lootList[GameState.lootCount] = typeOrFlag;
				GameState.lootCount++;
			}
			break;

		case 197:
			// run a random command list from the loot queue
			int index = (GameState.random.nextInt() & 0x7FFFFFFF) % GameState.lootCount;
			// Each loot entry starts as a command list through command 100, so the player's action
			// is reset first.
			runCommand(100, 0, GameState.lootList[index], -1, -1);
			break;

		case 198:
			// change player outfit
		{
			Screens.setOutfit(typeOrFlag);
			GameState.saveData[97] = (byte)typeOrFlag;


			if (typeOrFlag == 0) {
				// restore the saved pose data
				GameState.saveData[4] = GameState.saveData[0x04 + 88];
				GameState.saveData[6] = GameState.saveData[0x06 + 88];

				GameState.saveData[5] = GameState.saveData[0x05 + 88];
				GameState.saveData[7] = GameState.saveData[0x07 + 88];
			}
			else {
				// save pose data
				GameState.saveData[0x04 + 88] = GameState.saveData[4];
				GameState.saveData[0x05 + 88] = GameState.saveData[5];
				GameState.saveData[0x06 + 88] = GameState.saveData[6];
				GameState.saveData[0x07 + 88] = GameState.saveData[7];

				GameState.saveData[4] = (byte)GameState.altPose[2];
				GameState.saveData[6] = (byte)GameState.altPose[4];

				GameState.saveData[5] = (byte)GameState.altPose[3];
				GameState.saveData[7] = (byte)GameState.altPose[5];
			}

			Sprite2.player.params[2] = GameState.saveData[2];
			Sprite2.player.params[3] = GameState.saveData[3];
			Sprite2.player.params[4] = GameState.saveData[4];
			Sprite2.player.params[5] = GameState.saveData[5];
			Sprite2.player.params[6] = GameState.saveData[6];
			Sprite2.player.params[7] = GameState.saveData[7];

			Sprite2.player.params[9] = GameState.saveData[9];


			// release character images
			for (int j = 28; j < 70; j++) {
				if (Sprite2.images[j] != null) {
					Sprite2.images[j].release();
				}
			}
			System.gc();

			// load the new set
			GameState.loadImage((GameState.saveData[0] == 0 ? 28 : 50) + GameState.saveData[2], GameState.saveData[3] + (GameState.saveData[1] * 16));
			// Part index tables hold pairs: 2n feeds this load and 2n+1 the next one.
			GameState.loadImage((GameState.saveData[0] == 0 ? 33 : 55) + (GameState.saveData[0] == 0 ? GameState.firstPartIndices[GameState.saveData[4] << 1] : GameState.secondPartIndices[GameState.saveData[4] << 1]), GameState.saveData[5] + (GameState.saveData[1] * 16));
			GameState.loadImage((GameState.saveData[0] == 0 ? 39 : 60) + (GameState.saveData[0] == 0 ? GameState.firstPartIndices[(GameState.saveData[4] << 1) + 1] : GameState.secondPartIndices[(GameState.saveData[4] << 1) + 1]), GameState.saveData[5] + (GameState.saveData[1] * 16));

			GameState.loadImage((GameState.saveData[0] == 0 ? 45 : 65) + GameState.saveData[6], GameState.saveData[7] + (GameState.saveData[1] * 16));

			GameState.finishLoading();

			Sprite sheet = Sprite2.images[Sprite2.player.imageIndex];
			GameState.drawState = Sprite2.player.params;
			// Recoloring stays on only while the four player frames are drawn.
			GameState.offscreenDraw = true;
			
			sheet.paintFrame(GameState.graphics, 0, 0x2D0, 0, 0, 0, 0);
			sheet.paintFrame(GameState.graphics, 1, 0x2D0, 0, 0, 0, 0);
			sheet.paintFrame(GameState.graphics, 2, 0x2D0, 0, 0, 0, 0);
			sheet.paintFrame(GameState.graphics, 3, 0x2D0, 0, 0, 0, 0);
			GameState.offscreenDraw = false;
		}
		break;

		case 199:
			// move camera to a preset
		{
			if (typeOrFlag < 0)
				break;
			// find the preset for this ID
			int indexOf = -1;
			// The loop does not stop at a match, so the last preset with this id wins.
			for (int i = 0; i < Sprite2.presetX.length; i++)
				if (Sprite2.presetIds[i] == typeOrFlag)
					indexOf = i;

			// invalid preset
			if (indexOf == -1)
				break;

			GameState.cameraPreset = indexOf;

			// adjust camera
			setCamera(-Sprite2.presetX[indexOf], -Sprite2.presetY[indexOf] + 384);
		}
		break;

		case 200:
			// add money computed from save values
		{
			if (typeOrFlag == 0) {
				// For example, bytes 44 and 40 equal to 10 and 20 add 300 + 30 + 60 = 390, clamped
				// by command 152.
				runCommand(152, 300 + GameState.saveData[44] * 3 + GameState.saveData[40] * 3, -1, -1, -1); 
			}
			else if (typeOrFlag == 1) {
				runCommand(152, 500 + GameState.saveData[39] * 5 + GameState.saveData[38] * 2, -1, -1, -1);
			}
		}
		break;

		case 201:
			// set sprite position (tiles)
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				// Tile to pixel is times 16: tile 5 becomes 80.
				namedNPC.posX = commandValue << 4;
				namedNPC.posY = imageNumber << 4;
			}
			break;

		case 202:
			ScreenRenderer.setScreen(20);
			break;

		case 203:
			// set name slot from save byte 87 or 88
			if (GameState.saveData[87] != 127 && GameState.saveData[87] != 0 && GameState.saveData[87] != 5 && GameState.saveData[87] != 6)
				GameState.nameSlots[typeOrFlag] = GameState.saveData[87];
			else if (GameState.saveData[88] != 127 && GameState.saveData[88] != 0)
				GameState.nameSlots[typeOrFlag] = GameState.saveData[88];
			break;

		case 204:
			// check whether bit is clear
			mask = 0;
			bitSet = false;
			if (commandValue <= 8 && commandValue >= 1) {
				mask = 0x1 << (commandValue - 1);
			}
			else {
				mask = -1;
			}
			if (mask != -1) {
				if ((GameState.saveData[typeOrFlag] & mask) == mask) {
					bitSet = true;
				}
			}

			// The inverse of command 159: a clear bit combines into flag 0.
			if (bitSet == false) {
				if (GameState.flags[1] == true || GameState.flags[0] == true)
					GameState.flags[0] = true;
				else
					GameState.flags[0] = false;
			}
			else
				GameState.flags[0] = false;
			break;

		case 205:
			GameState.messageTag = typeOrFlag;
			break;

		case 206:
			GameState.bonusPoints += typeOrFlag;
			if (GameState.bonusPoints < 0) {
				GameState.bonusPoints = 0;
			}
			else if (GameState.bonusPoints > 9999) {
				GameState.bonusPoints = 9999;
			}
			break;

		case 208:
			// If the time has passed the deadline
			if ((GameState.clockDay * 86400000 + GameState.clockMs) > ((GameState.tempAdjDay * 86400000) + GameState.tempAdjMs)) {
				GameState.flags[0] = true;
				GameState.saveData[70] = 3;
			}
			else {
				GameState.flags[0] = false;
				GameState.saveData[70] = 4;
			}
			break;

		case 209:
			// set player position (tiles)
			Sprite2.player.posX = typeOrFlag << 4;
			Sprite2.player.posY = commandValue << 4;
			break;

		case 210:
			GameState.stateVars[41] = typeOrFlag;
			GameState.stateVars[42] = commandValue;
			GameState.stateVars[43] = imageNumber;
			GameState.stateVars[49] = 1;
			Screens.applyRankStyle(false);

			// A battle result of 1 or -1 overrides the registers set above and is then cleared to
			// 0.
			if (GameState.battleResult == 1) {
				GameState.stateVars[43] = 63;
				GameState.stateVars[41] = -1;
				GameState.stateVars[42] = 27;
				GameState.flags[10] = true;
				ScreenRenderer.setScreen(11);
			}
			else if (GameState.battleResult == -1) {
				GameState.stateVars[43] = 64;
				GameState.stateVars[41] = -1;
				GameState.stateVars[42] = 20;
				GameState.flags[10] = false;
				ScreenRenderer.setScreen(11);
			}

			GameState.battleResult = 0;
			break;

		case 212:
			break;

		case 213:
			break;

		case 214:
			// take escalator
		{
			if (typeOrFlag < 1)
				return; // Invalid level
			GameState.stateVars[50] = 20;
			GameState.saveData[110] = (byte)(typeOrFlag - 1);

			break;
		}

		case 215:
			// play movie
		{
			// set the movie bit
			GameState.movieFlags |= (1 << typeOrFlag);
			GameState.stateVars[43] = 52 + typeOrFlag;
			GameState.stateVars[41] = -1;
			GameState.stateVars[42] = 1;
			GameState.stateVars[49] = 1;

			GameState.flags[10] = true;

			// Every movie except 1 also switches to screen 11 through command 193.
			if (typeOrFlag != 1) {
				runCommand(193, -1, -1, -1, -1);
			}

		}
		break;

		case 216:
			GameState.saveData[2161] = (byte)typeOrFlag;
			ScreenRenderer.updateControl(); 
			break;

		case 217: // link two sprites to each other
		{
			int npc1 = commandValue;
			int npc2 = typeOrFlag;

			Sprite2 n1 = GameState.findSprite(npc1);
			Sprite2 n2 = GameState.findSprite(npc2);

			// Both sprites must exist; each one stores the other's id in data[32].
			n1.params[32] = npc2;
			n2.params[32] = npc1;

			break;
		}

		case 218:
			ScreenRenderer.setLightSchedule(typeOrFlag);
			ScreenRenderer.refresh();
		break;

		case 219:
			if (GameState.saveData[78]==1) {
				GameState.resetScript();
			}
			break;

			// Battle start
		case 220:			
			ScreenRenderer.startBattle(typeOrFlag);
			break;

		case 221: 
			if (typeOrFlag==0) {
				GameState.saveData[112] = 0;
			}
			else {
				GameState.saveData[112] = 1;
			}
			break;

		case 222:
			// increment the counter stored for the character in save byte 66
			GameState.saveData[68] = GameState.saveData[150 + (GameState.saveData[66] * 19) + 17];

			// The counter is byte 17 of the character block selected by save byte 66, and it wraps
			// from 127 to -128. Byte 68 keeps the new value.
			GameState.saveData[68]++;

			GameState.saveData[150 + (GameState.saveData[66] * 19) + 17] = GameState.saveData[68];

			break;

			// Battle over
		case 223:
			Screens.openLookEditor();
			ScreenRenderer.setScreen(24);
			break;

		case 224:
			// set sprite base action without applying it
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.baseAction = imageNumber;
				namedNPC.baseDirection = commandValue;
			}
			break;

		case 225:
			ScreenRenderer.flashScreen(typeOrFlag, 2, 2, 1);
			break;

		case 226:
			// hit sprite with hurt animation of random length
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				// The hurt timer is commandValue plus a random 0 .. imageNumber-1; imageNumber
				// must be above 0.
				namedNPC.params[26] = commandValue + (GameState.random.nextInt() & 0x7FFFFFFF) % imageNumber; // hurt timer
				namedNPC.params[27] = 0; // effect cycle
			}
			break;


		} // command block
	} // runCommand()
	



/**
 * Runs the per-slot timed scripts. All script state lives in GameState's parallel arrays, indexed
 * by slot.
 */

    // Advances the script in slot by one tick; returns true once the slot has no script left to run.
    static boolean stepScript(int slot) {
        // A position of -1 marks a slot with no script, which is reported as finished.
        if (GameState.scriptPosition[slot] == -1) {
            return true;
        }
        // The counter is incremented before the comparison, so a block fires on the call in which
        // the counter reaches its tick.
        GameState.scriptTimer[slot]++;
        short nextTick;

        // The block header is a little-endian signed 16-bit tick. Bytes are masked with 0xff so
        // the low byte is not sign-extended into the high one.
        nextTick = (short) (((GameState.scriptData[GameState.scriptPosition[slot] + 1] & 0xff) << 8) | (GameState.scriptData[GameState.scriptPosition[slot]] & 0xff));

        // A block fires only when the counter equals its tick exactly. The counter rises by one
        // per call, so a block whose tick is at or below the counter when it becomes current never
        // fires, and the slot stalls there.
        if (GameState.scriptTimer[slot] == nextTick) {
            int pc;

            // This skips the two tick bytes to reach the count byte.
            pc = GameState.scriptPosition[slot] + 2;
            // The command count is an unsigned byte, from 0 to 255. A count of 0 runs nothing but
            // still moves the slot on to the next block.
            for (int workingCommandCount = GameState.scriptData[pc++] & 0xff; workingCommandCount > 0; workingCommandCount--) {
                int opcode, operand1, operand2, operand3, operand4;


                // Every case must advance pc by exactly the operand size it reads, or every later
                // command in the block is misread. Opcodes that reach default consume no operand
                // bytes.
                switch (opcode = GameState.scriptData[pc++] & 0xff) {
                    case 0x0b:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Operands are always consumed, but the camera moves only in mode 2, so
                        // the byte stream stays aligned in every mode.
                        if (GameState.stateVars[0] == 2) {
                            // Camera targets are stored negated and scaled by 16. For example, operand1 =
                            // 100 gives cameraTargetX = -1600.
                            GameState.cameraTargetX = -(operand1 << 4);
                            GameState.cameraTargetY = -(operand2 << 4);
                            // Clearing the follow target lets the script drive the camera, and it
                            // also re-enables the look-ahead interpolation below.
                            GameState.cameraTarget = null;
                        }
                        break;

                    case 0x0c:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        if (GameState.stateVars[0] == 2) {
                            // 0x0c takes a point to centre on. For example, operand1 = 200 on a 240-wide
                            // screen becomes 80, so cameraTargetX = -1280.
                            operand1 -= (GameState.screenWidth / 2);
                            operand2 -= (GameState.screenHeight / 2);
                            GameState.cameraTargetX = -(operand1 << 4);
                            GameState.cameraTargetY = -(operand2 << 4);
                            GameState.cameraTarget = null;
                        }
                        break;

                    case 0x0d:
                        // One byte ahead of the bounds values is skipped and ignored.
                        pc++;
                        GameState.boundsMinX = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        GameState.boundsMinY = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        break;

                    case 0x15:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The slot's script drives the actor that initScript bound to it, scriptActor[slot].
                        // Coordinates are scaled by 16, so operand1 = -5 gives x = -80.
                        GameState.scriptActor[slot].posX = operand1 << 4;
                        GameState.scriptActor[slot].posY = operand2 << 4;
                        break;

                    case 0x16:
                        operand1 = GameState.scriptData[pc++] & 0xff;
                        // For type-4 actors, param 28 is set before the frame changes, so
                        // setFrame sees the new value.
                        if (GameState.scriptActor[slot].type == 4) {
                            GameState.scriptActor[slot].params[Sprite2.HOLD] = 3;
                        }
                        GameState.scriptActor[slot].setFrame(operand1);
                        break;

                    case 0x17:
                        // This operand is a 32-bit little-endian value read as four masked bytes.
                        operand1 = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;

                        // The 0x00800000 bit hides the actor instead of being ORed in, so that bit
                        // never reaches attributeBits through this opcode.
                        if ((operand1 & 0x00800000) != 0) {
                            GameState.scriptActor[slot].hidden = true;
                        } else {
                            GameState.scriptActor[slot].attributeBits |= operand1;
                        }
                        break;

                    case 0x18:
                        operand1 = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        if ((operand1 & 0x00800000) != 0) {
                            GameState.scriptActor[slot].hidden = false;
                        } else {
                            GameState.scriptActor[slot].attributeBits &= ~operand1;
                        }
                        break;

                    // Four operand bytes are skipped unread, to keep pc aligned for the commands
                    // that follow.
                    case 0x1f:
                        pc += 2;
                        pc += 2;
                        break;

                    case 0x20:
                        // Two operand bytes are skipped unread.
                        pc += 2;
                        break;

                    case 0x22:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        // Unused trailing arguments are passed as -1.
                        notifyObjectById(operand1, operand2, -1, -1);

                        break;

                    case 0x23:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        notifyObjectById(operand1, operand2, operand3, -1);
                        break;

                    case 0x24:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand3 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand4 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        notifyObjectById(operand1, operand2, operand3, operand4);
                        break;

                    case 0x25:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(operand1, -1, -1, -1, -1);

                        break;

                    case 0x26:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(operand1, operand2, -1, -1, -1);

                        break;

                    case 0x27:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand3 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(operand1, operand2, operand3, -1, -1);

                        break;

                    case 0x29:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The slot's script drives the actor that initScript spawned for it,
                        // scriptSpawnedActor[slot], with the same scaling by 16 as bound actors.
                        GameState.scriptSpawnedActor[slot].posX = operand1 << 4;
                        GameState.scriptSpawnedActor[slot].posY = operand2 << 4;
                        break;

                    case 0x2a:
                        operand1 = GameState.scriptData[pc++] & 0xff;
                        GameState.scriptSpawnedActor[slot].setFrame(operand1);
                        break;

                    case 0x2b:
                        operand1 = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        if ((operand1 & 0x00800000) != 0) {
                            GameState.scriptSpawnedActor[slot].hidden = true;
                        } else {
                            GameState.scriptSpawnedActor[slot].attributeBits |= operand1;
                        }
                        break;

                    case 0x2c:
                        operand1 = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        // For effects, the 0x00800000 bit in a clear command makes the effect
                        // visible again.
                        if ((operand1 & 0x00800000) != 0) {
                            GameState.scriptSpawnedActor[slot].hidden = false;
                        } else {
                            GameState.scriptSpawnedActor[slot].attributeBits &= ~operand1;
                        }
                        break;

                    case 0x32:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(operand1, operand2, operand3, operand4, -1);
                        break;

                    case 0x33:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Script operands are forwarded to a fixed command number, 0x8b, which is
                        // placed ahead of them.
                        runCommand(0x8b, operand1, operand2, operand3, -1);
                        break;

                    case 0x34:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x82, operand1, -1, -1, -1);

                        break;

                    case 0x35:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Command 0xb4 runs with the fourth operand before 0x85 runs with the
                        // first three. The order is kept as written.
                        runCommand(0xb4, operand4, -1, -1, -1);
                        runCommand(0x85, operand1, operand2, operand3, -1);

                        break;

                    case 0x36:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xb4, operand3, -1, -1, -1);
                        // Same pattern as 0x35, but with -1 in the first 0x85 argument and the
                        // operands shifted right.
                        runCommand(0x85, -1, operand1, operand2, -1);
                        break;

                    case 0x37:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x84, operand1, operand2, operand3, -1);
                        break;

                    case 0x38:
                        runCommand(0x86, -1, -1, -1, -1);
                        break;

                    case 0x39:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x98, operand1, -1, -1, -1);
                        break;

                    case 0x3c:
                        runCommand(0x6c, -1, -1, -1, -1);
                        break;

                    case 0x41:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc7, operand1, -1, -1, -1);

                        break;

                    case 0x42:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xb5, operand1, operand2, operand3, -1);

                        break;

                    case 0x43:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xba, operand1, operand2, -1, -1);

                        break;

                    case 0x44:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.stage = operand1;
                        break;

                    case 0x45:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbd, operand1, operand2, operand3, -1);

                        break;

                    case 0x46:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbe, operand1, operand2, -1, -1);

                        break;

                    case 0x47:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbf, operand1, -1, -1, -1);
                        break;

                    case 0x48:
                        runCommand(0xc0, -1, -1, -1, -1);
                        break;

                    case 0x49:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x8a, operand1, -1, -1, -1);

                        break;

                    case 0x4a:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc2, operand1, operand2, operand3, -1);

                        break;

                    case 0x4b:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc3, operand1, -1, -1, -1);

                        break;

                    case 0x4c:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc4, operand1, -1, -1, -1);

                        break;

                    case 0x4d:
                        runCommand(0xc5, -1, -1, -1, -1);

                        break;

                    case 0x4e:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x8f, operand1, operand2, -1, -1);
                        break;

                    case 0x4f:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x97, operand1, operand2, -1, -1);

                        break;

                    case 0x50:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa8, operand1, operand2, -1, -1);

                        break;

                    case 0x51:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        Sprite2 actor = GameState.findSprite(operand1);
                        // A zero operand sets param 28 to 3, and any other value sets it to 0.
                        if (operand2 == 0) {
                            actor.params[Sprite2.HOLD] = 3;
                        } else {
                            actor.params[Sprite2.HOLD] = 0;
                        }
                        break;

                    case 0x53:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The old pool is dropped before the collection and the new allocation, so
                        // both arrays need not be live at once. The size is a signed short, and a
                        // negative value makes the allocation throw NegativeArraySizeException.
                        GameState.pool = null;
                        System.gc();
                        GameState.pool = new int[operand1];
                        GameState.poolCount = 0;
                        break;

                    case 0x54:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Once the pool is full, further 0x54 entries are silently dropped rather
                        // than overwriting earlier ones.
                        if (GameState.poolCount < GameState.pool.length) {
                            GameState.pool[GameState.poolCount] = operand1;
                            GameState.poolCount++;
                        }
                        break;

                    case 0x55:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;

                        int index;
                        // Masking the sign bit keeps the index non-negative before the modulo. At
                        // least one 0x54 entry is needed since the last 0x53: with poolCount 0 the
                        // modulo throws ArithmeticException.
                        index = (GameState.random.nextInt() & 0x7fffffff) % GameState.poolCount;
                        operand4 = GameState.pool[index];

                        // Command 0xb4 runs first. Then 0x85 gets the randomly picked pool value
                        // in its second argument.
                        runCommand(0xb4, operand3, -1, -1, -1);
                        runCommand(0x85, operand1, operand4, operand2, -1);
                        break;

                    case 0x56:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The operand is clamped to at least 1, so the value passed on, operand1 - 1, is
                        // never negative.
                        if (operand1 < 1) {
                            operand1 = 1;
                        }

                        // GameState advances by one before command 0x85 runs.
                        GameState.advance(1);
                        runCommand(0x85, -3, operand1 - 1, -1, -1);
                        break;

                    case 0x57:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0xd8, operand1, -1, -1, -1);
                        break;

                    case 0x58:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.music = operand1;
                        break;

                    case 0x64:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        // 0x64 and 0x65 issue the same command with the same arguments.
                        runCommand(0x85, -2, operand1, operand2, -1);

                        break;

                    case 0x65:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x85, -2, operand1, operand2, -1);

                        break;

                    case 0x66:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x67, operand1, operand2, operand3, -1);

                        break;

                    case 0x67:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6a, operand1, -1, -1, -1);
                        break;

                    case 0x68:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The fifth operand goes into the timer before command 0x6b runs with the
                        // other four.
                        final short timer = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.timer = timer;
                        runCommand(0x6b, operand1, operand2, operand3, operand4);
                        break;

                    case 0x69:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6e, operand1, operand2, -1, -1);

                        break;

                    case 0x6a:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6f, operand1, operand2, -1, -1);

                        break;

                    case 0x6b:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x70, operand1, -1, -1, -1);
                        break;

                    case 0x6c:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x71, operand1, -1, -1, -1);
                        break;

                    case 0x6d:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        final short operand5 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The three commands run in this fixed order. Note that the fourth operand
                        // (operand4) pairs with the fifth (operand5), and the third (operand3) is used last.
                        runCommand(0x6e, operand1, operand2, -1, -1);
                        runCommand(0x6f, operand4, operand5, -1, -1);
                        runCommand(0x71, operand3, -1, -1, -1);

                        break;

                    case 0x6e:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x72, operand1, operand2, -1, -1);

                        break;

                    case 0x6f:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The first operand is itself the command number. It runs only when
                        // flags[0] is set, but the operands are consumed either way.
                        if (GameState.flags[0]) {
                            runCommand(operand1, operand2, operand3, operand4, -1);
                        }
                        break;

                    case 0x70:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7f, operand1, operand2, -1, -1);

                        break;

                    case 0x71:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand4 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // This is the inverse of 0x6f: command 0x80 runs only when flags[0] is
                        // clear.
                        if (!GameState.flags[0]) {
                            runCommand(0x80, operand1, operand2, operand3, operand4);
                        }
                        break;

                    case 0x72:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x6d, operand1, -1, -1, -1);
                        break;

                    case 0x73:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand3 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x75, operand1, operand2, operand3, -1);

                        break;

                    case 0x74:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7b, operand1, -1, -1, -1);
                        break;

                    case 0x75:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x87, operand1, operand2, operand3, -1);

                        break;

                    case 0x76:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7d, operand1, operand2, operand3, -1);

                        break;

                    case 0x77:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa2, operand1, operand2, operand3, -1);

                        break;

                    case 0x78:
                        runCommand(0xa3, -1, -1, -1, -1);

                        break;

                    case 0x79:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x64, operand1, operand2, -1, -1);
                        break;

                    case 0x7a:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x76, operand1, operand2, -1, -1);
                        break;

                    case 0x7b:
                        operand1 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand2 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        operand3 = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x77, operand1, operand2, operand3, -1);

                        break;

                    case 0x7c:
                        {
                            // Only stage 1 is promoted, and it becomes 2 before the command runs.
                            // Other stages are left as they are.
                            if (GameState.stage == 1) {
                                GameState.stage = 2;
                            }
                        }
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand3 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x78, operand1, operand2, operand3, -1);
                        break;

                    case 0x7d:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7a, operand1, operand2, -1, -1);

                        break;

                    case 0x7e:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa5, operand1, operand2, -1, -1);

                        break;

                    case 0x7f:
                        operand1 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        operand2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x83, operand1, operand2, -1, -1);
                        break;

                    default:
                        break;
                }
            }

            // Steps are cleared every time a block fires. If the next block does not start with
            // the slot's move opcode, they stay zero and nothing moves until it fires.
            GameState.stepX[slot] = 0;
            GameState.stepY[slot] = 0;
            // scriptStart records where the block that just fired began, before scriptPosition moves
            // on.
            GameState.scriptStart[slot] = GameState.scriptPosition[slot];

            // The script ends once pc reaches scriptEnd. This call still returns false, and only
            // the next call, seeing -1, reports the slot as finished.
            if (pc >= GameState.scriptEnd[slot]) {
                GameState.scriptPosition[slot] = -1;
            } else {
                int curTick;
                curTick = GameState.scriptTimer[slot];
                GameState.scriptPosition[slot] = pc;
                // This reads the next block's tick, which the step division uses as the remaining
                // time.
                nextTick = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));

                int targetX, targetY;

                // Look ahead at the next block's first command to interpolate movement until it fires
                switch (GameState.scriptType[slot]) {
                    case 1:
                        // While a follow target is set, camera scripts skip interpolation and
                        // leave their steps at zero. Returning false here keeps the slot alive.
                        if (GameState.cameraTarget != null) {
                            return false;
                        }

                        // pc+3 is the first opcode of the next block, after its two tick bytes and
                        // one count byte, and its operands start at pc+4 and pc+6. Only that first
                        // command is looked at. Interpolation happens only when it is the matching
                        // move opcode for this slot's type.
                        if (GameState.scriptData[pc + 3] == 0x0b) {
                            targetX = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            targetY = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            targetX = targetX << 4;
                            targetY = targetY << 4;
                            // Step per tick is the remaining distance divided by the remaining
                            // ticks. The camera position is stored negated, so the goal is -targetX.
                            // For example, cameraX 0, map x 100 (targetX 1600) and 16 ticks to go gives
                            // a step of -100 per tick. The next block's tick must be greater than
                            // the current one: if they are equal the division throws
                            // ArithmeticException.
                            GameState.stepX[slot] = (-targetX - GameState.cameraX) / (nextTick - curTick);
                            GameState.stepY[slot] = (-targetY - GameState.cameraY) / (nextTick - curTick);
                        } else if (GameState.scriptData[pc + 3] == 0x0c) {
                            targetX = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            targetY = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            targetX = (targetX - (GameState.screenWidth / 2)) << 4;
                            targetY = (targetY - (GameState.screenHeight / 2)) << 4;
                            GameState.stepX[slot] = (-targetX - GameState.cameraX) / (nextTick - curTick);
                            GameState.stepY[slot] = (-targetY - GameState.cameraY) / (nextTick - curTick);
                        }
                        break;

                    case 2:
                        if (GameState.scriptData[pc + 3] == 0x15) {
                            targetX = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            targetY = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            targetX = targetX << 4;
                            targetY = targetY << 4;
                            // Integer division truncates toward zero, so the stepped position can
                            // stop short of the goal by up to one tick's remainder. When the 0x15
                            // block fires, it then writes the exact position.
                            GameState.stepX[slot] = (targetX - GameState.scriptActor[slot].posX) / (nextTick - curTick);
                            GameState.stepY[slot] = (targetY - GameState.scriptActor[slot].posY) / (nextTick - curTick);
                        }
                        break;

                    case 3:
                        if (GameState.scriptData[pc + 3] == 0x29) {
                            targetX = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            targetY = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            targetX = targetX << 4;
                            targetY = targetY << 4;
                            GameState.stepX[slot] = (targetX - GameState.scriptSpawnedActor[slot].posX) / (nextTick - curTick);
                            GameState.stepY[slot] = (targetY - GameState.scriptSpawnedActor[slot].posY) / (nextTick - curTick);
                        }
                        break;

                    default:
                        break;
                }

            }
        }
        else if ((GameState.scriptFlags[slot] & 0x01) != 0) {
            // Type 1 moves the camera, type 2 moves scriptActor[slot], and type 3 moves scriptSpawnedActor[slot]. Other
            // types never interpolate.
            switch (GameState.scriptType[slot]) {
                case 1:
                    GameState.cameraX += GameState.stepX[slot];
                    GameState.cameraY += GameState.stepY[slot];
                    // The target is kept equal to the interpolated position, so the camera target
                    // always holds the stepped value during a scripted move.
                    GameState.cameraTargetX = GameState.cameraX;
                    GameState.cameraTargetY = GameState.cameraY;
                    break;

                case 2:
                    GameState.scriptActor[slot].posX += GameState.stepX[slot];
                    GameState.scriptActor[slot].posY += GameState.stepY[slot];
                    break;

                case 3:
                    GameState.scriptSpawnedActor[slot].posX += GameState.stepX[slot];
                    GameState.scriptSpawnedActor[slot].posY += GameState.stepY[slot];
                    break;

                default:
                    break;
            }

        }
        return false;
    }



  static final void loadLevel(int level) {
    ScreenRenderer.setScreen(2);
    GameState.eventAlreadyFired = false;
    // Key of this level within the current world, stored in the visited list
    int groupRef = (GameState.areaIndex << 8) + level + 1;
    // Slots are filled from the front, so the scan stops at the first empty (zero) slot.
    for (int i = 0; i < 128 && GameState.firedEvents[i] != 0 && !GameState.eventAlreadyFired; i++) {
      if (groupRef == GameState.firedEvents[i]) {
        GameState.eventAlreadyFired = true;
      }
    }
    if (!GameState.eventAlreadyFired) {
      int slot = 0;
      while (slot < 128 && GameState.firedEvents[slot] != 0) {
        slot++;
      }
      // When all 128 slots are taken, the level is not recorded and will read as unvisited next
      // time.
      if (slot < 128) {
        GameState.firedEvents[slot] = (short) groupRef;
      }
    }
    if (GameState.cameraTarget == null) {
      GameState.cameraTarget = Sprite2.player;
    }
    GameState.cameraTarget = null;
    GameState.groupData = null;
    Sprite2.scrollX = 0;
    Sprite2.scrollY = 0;
    int start = 0;
    // Objects of all levels sit back to back. With sizes {3,5,2}, level 2 starts at 8 and loads
    // objects 8 and 9.
    for (int i = 0; i < level; i++) {
      start += GameState.scriptGroupSizes[i];
    }
    GameState.groupStart = start;
    GameState.groupSize = GameState.scriptGroupSizes[level];
    for (int offset = 0; offset < GameState.groupSize; offset++) {
      initScript(GameState.groupStart + offset, false);
    }
  }

  private static final void resetCamera() {
    // A zone of -1 turns off zone clamping.
    GameState.cameraZone = -1;
    GameState.cameraX = 0;
    GameState.cameraY = 0;
    GameState.cameraTargetX = 0;
    GameState.cameraTargetY = 0;
    GameState.cameraDeltaX = 0;
    GameState.cameraDeltaY = 0;
    GameState.cameraTarget = null;
  }

  // Nearest room holding the player, preferring room type 0, then 1, then 2; -1 if none
  private static final int findRoomIndex() {
    int bestIdx = -1;
    int bestDist = -1;
    for (int i = 0; i < Sprite2.roomCount; i++) {
      int dist = ScreenRenderer.distanceSq(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.posX, Sprite2.player.posY);
      int cat = Sprite2.roomType[i];
      // Bounds are inclusive: the player must lie within 3840 by 4352 units from the room corner.
      // On equal distance, the earlier room wins because the test uses a strict <.
      if (((bestIdx == -1) || (dist < bestDist)) && (cat == 0) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.posX) && (Sprite2.roomX[i] <= Sprite2.player.posX)
          && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.posY) && (Sprite2.roomY[i] <= Sprite2.player.posY)) {
        bestIdx = i;
        bestDist = dist;
      }
    }
    int chosen = bestIdx;
    if (bestIdx == -1) {
      int secondBestIdx = -1;
      int secondBestDist = -1;
      for (int i = 0; i < Sprite2.roomCount; i++) {
        int dist = ScreenRenderer.distanceSq(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.posX, Sprite2.player.posY);
        int cat = Sprite2.roomType[i];
        if (((secondBestIdx == -1) || (dist < secondBestDist)) && (cat == 1) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.posX) && (Sprite2.roomX[i] <= Sprite2.player.posX)
            && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.posY) && (Sprite2.roomY[i] <= Sprite2.player.posY)) {
          secondBestIdx = i;
          secondBestDist = dist;
        }
      }
      chosen = secondBestIdx;
      if (secondBestIdx == -1) {
        int thirdBestIdx = -1;
        int thirdBestDist = -1;
        for (int i = 0; i < Sprite2.roomCount; i++) {
          int dist = ScreenRenderer.distanceSq(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.posX, Sprite2.player.posY);
          int cat = Sprite2.roomType[i];
          if (((thirdBestIdx == -1) || (dist < thirdBestDist)) && (cat == 2) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.posX) && (Sprite2.roomX[i] <= Sprite2.player.posX)
              && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.posY) && (Sprite2.roomY[i] <= Sprite2.player.posY)) {
            thirdBestIdx = i;
            thirdBestDist = dist;
          }
        }
        chosen = thirdBestIdx;
      }
    }
    return chosen;
  }

  /**
   * Clearing these flags consumes any pending recenter or forced update.
   */
  private static final void setCamera(int x, int y) {
    GameState.cameraX = x;
    GameState.cameraY = y;
    GameState.cameraSnap = 0;
    GameState.cameraRecenter = 0;
    GameState.cameraMoving = 0;
    GameState.cameraForceUpdate = 0;
  }

  static final void updateCamera() {
    // This runs in every state except 2 and 3, unless an update is forced.
    if ((GameState.stateVars[0] != 2) && (GameState.stateVars[0] != 3) || (GameState.cameraForceUpdate != 0)) {
      GameState.cameraForceUpdate = 0;
      // Camera positions are negated map offsets, so 0 is the left or top edge. With mapWidth 40,
      // 15 screen tiles and a margin of 1, the limit is -(24 << 8) = -6144, at 256 units per tile
      // (16 pixels of 16 units, the units of the actors' positions).
      int minCameraX = -((GameState.mapWidth - GameState.screenTilesX - GameState.marginTilesX) << 8);
      int minCameraY = -((GameState.mapHeight - GameState.screenTilesY - GameState.marginTilesY) << 8);
      if ((GameState.cameraRecenter == 1) && (GameState.stateVars[0] != 1)) {
        if (Sprite2.roomCount >= 1) {
          GameState.cameraRoomIndex = findRoomIndex();
          if (GameState.cameraRoomIndex != -1) {
            GameState.cameraTargetX = -Sprite2.roomX[GameState.cameraRoomIndex];
            GameState.cameraTargetY = -Sprite2.roomY[GameState.cameraRoomIndex];
            GameState.cameraTargetY += (24 << 4);
          } else {
            centerOn(Sprite2.player);
          }
        } else {
          GameState.cameraRoomIndex = -1;
          centerOn(Sprite2.player);
        }
        // The pending shift is applied once, and only when no room was chosen, then cleared.
        if (GameState.cameraRoomIndex == -1) {
          GameState.cameraTargetX += GameState.cameraShiftX;
          GameState.cameraTargetY += GameState.cameraShiftY;
          GameState.cameraShiftX = 0;
          GameState.cameraShiftY = 0;
        }
      }
      GameState.cameraRecenter = 0;
      GameState.cameraMoving = 1;
      // Zone limits are negated to match camera signs, so zoneMin caps the upper end and zoneMax
      // the lower.
      if (((GameState.stateVars[0] == 0) || (GameState.stateVars[0] == 4) || (GameState.stateVars[0] == 5)) && (GameState.cameraZone >= 0)) {
        if (GameState.cameraTargetX > -Sprite2.zoneMinX[GameState.cameraZone]) {
          GameState.cameraTargetX = -Sprite2.zoneMinX[GameState.cameraZone];
        }
        if (GameState.cameraTargetX < -Sprite2.zoneMaxX[GameState.cameraZone]) {
          GameState.cameraTargetX = -Sprite2.zoneMaxX[GameState.cameraZone];
        }
        if (GameState.cameraTargetY > -Sprite2.zoneMinY[GameState.cameraZone]) {
          GameState.cameraTargetY = -Sprite2.zoneMinY[GameState.cameraZone];
        }
        if (GameState.cameraTargetY < -Sprite2.zoneMaxY[GameState.cameraZone]) {
          GameState.cameraTargetY = -Sprite2.zoneMaxY[GameState.cameraZone];
        }
      }
      if (GameState.cameraX > 0) {
        GameState.cameraX = 0;
      }
      if (GameState.cameraX < minCameraX) {
        GameState.cameraX = minCameraX;
      }
      if (GameState.cameraY < minCameraY) {
        GameState.cameraY = minCameraY;
      }
      // cameraMoving was set just above, so the camera always jumps to the target here. setCamera
      // then clears the flag.
      if (GameState.cameraMoving == 1) {
        snapCamera();
      }
      if ((GameState.cameraX + 1 == GameState.cameraTargetX) || (GameState.cameraX == GameState.cameraTargetX)) {
        if ((GameState.cameraY + 1 == GameState.cameraTargetY) || (GameState.cameraY == GameState.cameraTargetY)) {
          GameState.cameraMoving = 0;
        }
      }
      if (GameState.cameraSnap == 1) {
        setCamera(GameState.cameraTargetX, GameState.cameraTargetY);
      }
    }
  }

  private static final void snapCamera() {
    setCamera(GameState.cameraTargetX, GameState.cameraTargetY);
  }

  private static final void centerOn(Sprite2 sprite) {
    if (sprite == null) {
      return;
    }
    // Puts the sprite at screen centre, plus cameraYOffsetTiles rows, at 256 units per tile. With
    // 15 tiles, sprite x 5000 gives -5000 + 1792 = -3208.
    GameState.cameraX = -sprite.posX + ((GameState.screenTilesX / 2) << 8);
    GameState.cameraY = -sprite.posY + (((GameState.screenTilesY / 2) + GameState.cameraYOffsetTiles) << 8);
    int minCameraX = -((GameState.mapWidth - GameState.screenTilesX - GameState.marginTilesX) << 8);
    int minCameraY = -((GameState.mapHeight - GameState.screenTilesY - GameState.marginTilesY) << 8);
    if (((GameState.stateVars[0] == 0) || (GameState.stateVars[0] == 4) || (GameState.stateVars[0] == 5)) && (GameState.cameraZone >= 0)) {
      if (GameState.cameraX > -Sprite2.zoneMinX[GameState.cameraZone]) {
        GameState.cameraX = -Sprite2.zoneMinX[GameState.cameraZone];
      }
      if (GameState.cameraX < -Sprite2.zoneMaxX[GameState.cameraZone]) {
        GameState.cameraX = -Sprite2.zoneMaxX[GameState.cameraZone];
      }
      if (GameState.cameraY > -Sprite2.zoneMinY[GameState.cameraZone]) {
        GameState.cameraY = -Sprite2.zoneMinY[GameState.cameraZone];
      }
      if (GameState.cameraY < -Sprite2.zoneMaxY[GameState.cameraZone]) {
        GameState.cameraY = -Sprite2.zoneMaxY[GameState.cameraZone];
      }
    }
    if (GameState.cameraX > 0) {
      GameState.cameraX = 0;
    }
    if (GameState.cameraX < minCameraX) {
      GameState.cameraX = minCameraX;
    }
    if (GameState.cameraY < minCameraY) {
      GameState.cameraY = minCameraY;
    }
    // The target matches the position, so no further motion follows.
    GameState.cameraTargetX = GameState.cameraX;
    GameState.cameraTargetY = GameState.cameraY;
  }
}
