import javax.microedition.lcdui.Image;

public final class CameraController
{

	private static void runSplash(int i)
	{
		switch(i)
		{
			case 0: // '\0'
				GameState.setClip(GameState.graphics, 0, 0, 240, 320);
				GameState.sprites = new Sprite[1];
				GameState.images = new Image[3];
				try
				{
					GameState.images[0] = Image.createImage("/gameloft.png");
				}
				catch(Exception exception)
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
							for(int j = 0; j < 16; j++)
								GameState.frameTables[j] = GameState.decodeInts(GameState.loadData(1 + j, false));

							GameState.palettes = new int[5][];
							for(int k = 0; k < 5; k++)
								GameState.palettes[k] = GameState.decodePalette(GameState.loadData(17 + k, false));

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
				catch(Exception exception1)
				{
					return;
				}

			case 2: // '\002'
				try
				{
					GameState.graphics.setColor(16777215);
					GameState.graphics.fillRect(0, 0, 240, 320);
					// Anchor 3 is HCENTER | VCENTER, centring the logo on the 240 × 320 screen.
					GameState.graphics.drawImage(GameState.images[0], 120, 160, 3);
					GameState.graphics.setColor(0);
					// The bar is loadStep × 48 wide, spanning all 240 pixels at loadStep 5.
					GameState.graphics.fillRect(0, 300, GameState.loadStep * 48, 5);
				}
				catch(Exception exception2)
				{
					return;
				}
				return;

			case 3: // '\003'
				if(GameState.saveData[0] == 1)
					GameState.applyOption(1);
				else
					GameState.applyOption(0);
				return;
		}
	}

	private static void runMenu(int i)
	{
		switch(i)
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
					GameState.menuState[0] = 30;
					GameState.menuState[8] = 32;
					GameState.menuValues[0] = 10;
					GameState.menuValues[1] = 16;
				}

				int selected = 0;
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
						GameState.menuState[3] -= ((Device.isExtraEnabled())) ? 0 : (byte)1 ;
						GameState.menuState[3] -= ((Device.isBonusEnabled())) ? 0 : (byte)1 ;
						GameState.menuState[3] -= ((GameState.saveData[2164] == 1)) ? 0 : (byte)1 ;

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
										GameState.applyOption(1);
									} else
									{
										GameState.applyOption(0);
									}

									if (GameState.saveData[2164] == 0)
										setNextState(98, 6);
									else
									{
										GameState.savedStage = GameState.saveData[2150];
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
						GameState.altMode ^= 1;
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
								GameState.soundEnabled = true;
								break;

							case 1: // '\001'
								GameState.soundEnabled = false;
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
						Screens.drawMenu(GameState.graphics, GameState.menuText, GameState.menuItemCount, 20, 21, true);
						break;

					case 2: // '\002'
						// Text shows when frameCount % 10 is 4 to 9, six frames in ten. Otherwise
						// a black band clears it.
						if(GameState.frameCount % 10 > 3)
						{
							GameState.font.drawString(GameState.graphics, GameState.getString(GameState.menuText, 7), 120, 290, 1);
							break;
						}
						GameState.graphics.setColor(0);
						GameState.graphics.fillRect(0, 285, 240, 16);
						break;

					case 4: // '\004'
						Screens.drawHelp(GameState.graphics);
						GameState.rightSoftKey = -1;
						break;

					case 5: // '\005'
						Screens.drawAbout(GameState.graphics, GameState.fullOptions);
						break;

					case 6: // '\006'
						Screens.drawOptions(GameState.graphics, GameState.fullOptions);
						break;
				}
				Screens.drawSoftKeys(GameState.graphics);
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
							GameState.loadStrings(55, false);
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
								GameState.loadStrings(64, false);
								GameState.magicText = GameState.loadStrings(65, false);
								GameState.bestiaryText = GameState.loadStrings(66, false);
								GameState.creditsText = GameState.loadStrings(67, true);
								GameState.itemText = GameState.loadStrings(44, false);
								GameState.enemyText = GameState.loadStrings(45, false);
								GameState.skillText = GameState.loadStrings(46, false);
							}
							// images was reallocated with two slots in step 0, so the title takes
							// slot 0.
							GameState.images[0] = Image.createImage("/menutitle.png");
						}
						catch(Exception exception)
						{
							return;
						}
						break;
				}
				break;
		}
	}

	private static void runTick(int i)
	{
		switch(i)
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
					int i1 = GameState.loadProgress + GameState.loadTotal / 3;
					long l = System.currentTimeMillis();
					long l1 = 0L;
					// A tick runs steps until loadProgress passes i1, reaches loadTotal, or 500 ms
					// have elapsed. With loadTotal 30 and one unit per step, that is up to 11
					// steps, from p to p + 10.
					while(GameState.loadProgress <= i1 && GameState.loadProgress < GameState.loadTotal && l1 < 500L)
					{
						GameState.loadNextStep();
						// Once loadProgress exceeds loadTotal - 5 (from 26 on with loadTotal 30),
						// each tick returns after a single step.
						if(GameState.loadProgress > GameState.loadTotal - 5)
							return;
						l1 = System.currentTimeMillis() - l;
						// If the clock jumps backwards, the absolute value stops the elapsed time
						// going negative and stretching the loop.
						if(l1 < 0L)
							l1 = -l1;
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
	 * i selects the state and j the phase. In the states shown, 0 sets up, 1 updates each tick and
	 * 2 draws. Unknown states are ignored.
	 */
	public static void dispatch(int i, int j)
	{
		switch(i)
		{
			default:
				return;

			case 101: // 'e'
				runExtraMenu(j);
				break;

			case 102:
				GameState.runBonusMenu(j);
				break;

			case 2: // '\002'
				runSplash(j);
				break;

			case 98: // 'b'
				runTick(j);
				break;

			case 3: // '\003'
				runMenu(j);
				break;

			case 6: // '\006'
				runState(j);
				break;

			case 4: // '\004'
				handlePhase(j);
				break;

			case 8: // '\b'
				handleState(j);
				break;
		}
	}

}
