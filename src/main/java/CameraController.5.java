/**
 * Script command interpreter: one static dispatcher over numeric command codes that reads and
 * writes the shared state in GameState, Sprite2 and ScreenRenderer.
 */
public final class CameraController {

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
			runSimpleCommand(typeOrFlag, command, -1, -1);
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
					Sprite2.player.setAction(0 + Sprite2.player.baseAction);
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
			GameState.registers[6] = commandValue;
			GameState.registers[7] = imageNumber;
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
			GameState.messageQueue = null;
			System.gc();
			// A negative size throws NegativeArraySizeException. Each entry holds five ints: text
			// id, image, value, num and tag.
			GameState.messageQueue = new int[typeOrFlag][];
			for (int i = 0; i < typeOrFlag; i++)
				GameState.messageQueue[i] = new int[5];
			// Register 8 is the write index used by commands 107 and 186.
			GameState.registers[8] = 0;
			break;

		case 107:
			// queue message
			if (num == -1)
				num = 0;
			try {
				// If the queue is null or full, the first store throws and is swallowed, so
				// nothing is written and register 8 does not advance. The % 1000 keeps ids below
				// 1000, e.g. 1005 becomes 5.
				GameState.messageQueue[GameState.registers[8]][0] = typeOrFlag % 1000; // text ID
				GameState.messageQueue[GameState.registers[8]][2] = commandValue;
				GameState.messageQueue[GameState.registers[8]][1] = imageNumber;
				GameState.messageQueue[GameState.registers[8]][3] = num;
				GameState.messageQueue[GameState.registers[8]][4] = GameState.messageTag;

				GameState.registers[8]++;
			}
			catch (Exception e) {
			}
			break;

		case 108:
			// start conversation
			GameState.registers[51] = 0;
			Sprite2 namedNPC;
			// indexOfSpriteId(Sprite2.activeId) must name an existing sprite; only type 5 sprites
			// copy data[13] into register 51.
			if ((namedNPC = GameState.sprites[GameState.indexOfSpriteId(Sprite2.activeId)]).type == 5) {
				GameState.registers[51] = namedNPC.data[13];
			}
			GameState.registers[9] = 0;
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
				GameState.registers[10] = typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.registers[10] = commandValue;
			else if (typeOrFlag == 3)
				GameState.registers[10] = GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.registers[10] = 1;
				else
					GameState.registers[10] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.registers[10] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.registers[10] = GameState.registers[35];
			else if (typeOrFlag == 7)
				GameState.registers[10] = GameState.scriptState[commandValue];
			else if (typeOrFlag == 8)
				GameState.registers[10] = GameState.money; // set to money
			else if (typeOrFlag == 11)
				GameState.registers[10] = GameState.bonusPoints;
		break;


		case 111:
			// load the right comparison operand
			if (typeOrFlag < 2)
				GameState.registers[11] = typeOrFlag;
			else if (typeOrFlag == 2)
				GameState.registers[11] = commandValue;
			else if (typeOrFlag == 3)
				GameState.registers[11] = GameState.variables[commandValue];
			else if (typeOrFlag == 4) {
				if (GameState.flags[0])
					GameState.registers[11] = 1;
				else
					GameState.registers[11] = 0;
			}
			else if (typeOrFlag == 5)
				GameState.registers[11] = GameState.saveData[commandValue];
			else if (typeOrFlag == 6)
				GameState.registers[11] = GameState.registers[35];
			else if (typeOrFlag == 7)
				GameState.registers[11] = GameState.scriptState[commandValue];
			else if (typeOrFlag == 8)
				GameState.registers[11] = GameState.money; // set to money
			else if (typeOrFlag == 11)
				GameState.registers[11] = GameState.bonusPoints;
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
					if (GameState.registers[10] == GameState.registers[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if equal
				else {
					if (GameState.registers[10] == GameState.registers[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 1: // not equal
				// If flag 1 is set, flag 0 becomes true when not equal
				if (GameState.flags[1]) {
					if (GameState.registers[10] != GameState.registers[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if not equal
				else {
					if (GameState.registers[10] != GameState.registers[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 2: // less than
				// If flag 1 is set, flag 0 becomes true when less
				if (GameState.flags[1]) {
					if (GameState.registers[10] < GameState.registers[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if less
				else {
					if (GameState.registers[10] < GameState.registers[11] && GameState.flags[0])
						GameState.flags[0] = true;
					else
						GameState.flags[0] = false;
				}
				break;

			case 3: // greater than
				// If flag 1 is set, flag 0 becomes true when greater
				if (GameState.flags[1]) {
					if (GameState.registers[10] > GameState.registers[11])
						GameState.flags[0] = true;
				}
				// Otherwise flag 0 stays true only if greater
				else {
					if (GameState.registers[10] > GameState.registers[11] && GameState.flags[0])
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
					Sprite2.player.setAction(0 + Sprite2.player.baseAction);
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
				GameState.variables[imageNumber] = GameState.registers[35];
			else if (typeOrFlag == 7)
				GameState.variables[imageNumber] = GameState.scriptState[commandValue];
			break;

		case 118:
			// create variable command list
			GameState.pointerTable = null;
			System.gc();
			// Also resets pointerIndex to -1. Each of the commandValue entries holds a script id
			// and an offset, and command 119 fills them.
			GameState.registers[12] = typeOrFlag % 1000;
			GameState.pointerIndex = -1;
			GameState.pointerTable = new int[commandValue][];

			// number of pointers
			for (int i = 0; i < commandValue; i++) {
				// each pointer takes 2 ints
				GameState.pointerTable[i] = new int[2];
			}

			break;

		case 119:
			// define pointer for variable command list
			GameState.pointerTable[typeOrFlag][0] = commandValue % 1000; // script
			GameState.pointerTable[typeOrFlag][1] = imageNumber; // command list offset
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
						GameState.textWidth = 30;
					// Get avatar ID
					GameState.avatarId = namedNPC.data[22];
					// Get name ID
					int id;
					// The character table keeps 207 bytes per character, and the name id is its
					// first byte read as unsigned, e.g. a stored -1 reads as 255.
					if ((id = GameState.characterData[namedNPC.data[12] * 207]) < 0)
						id += 256;
					GameState.textLines[0] = GameState.getText(GameState.nameTexts, id);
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
				GameState.avatarId = -1;
				// Set text to player's name
				GameState.textLines[0] = GameState.getPlayerName();
			}
			// Narrator
			else if (typeOrFlag == -2) {
				// Set avatar ID
				GameState.avatarId = -2;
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
				GameState.saveData[imageNumber] = (byte)GameState.registers[35];
			else if (typeOrFlag == 7)
				GameState.saveData[imageNumber] = (byte)GameState.scriptState[commandValue];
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
			GameState.timeOfDay = (typeOrFlag * 3600000) + (commandValue * 60000);
			break;

		case 127:
			// run other command list if NOT flag 0
			if (!GameState.flags[0]) {
				if (typeOrFlag == 0) {
					Sprite2.player.stopped = true;
					Sprite2.player.setAction(0 + Sprite2.player.baseAction);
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
			GameState.saveData[1900] = (byte)(GameState.currentHour);
			GameState.wakeTarget = typeOrFlag;
			setNextState(98, 4);
			break;

		case 131:
			// set player base action
			if (Sprite2.player != null) {
				Sprite2.player.baseDirection = typeOrFlag;
				Sprite2.player.baseAction = commandValue;
				Sprite2.player.setAction(0 + Sprite2.player.baseAction);
			}
			break;

		case 132:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[10] = namedNPC.data[22];
				namedNPC.data[11] = commandValue % 1000;
				namedNPC.data[13] = imageNumber;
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
				String name;
				// Speaker texts come in pairs: 2n is the name and 2n+1 the line, so entry 4 uses
				// texts 8 and 9.
				ScreenRenderer.showText((name = GameState.getText(GameState.speakerTexts, (index = (commandValue * 2)) + 1)));
				GameState.textLines[0] = GameState.getText(GameState.speakerTexts, index);
			}
			else if (typeOrFlag == -4)  {
				String name;
				if ((name = GameState.getText(GameState.noticeTexts, commandValue)) != null) {
					ScreenRenderer.showText(name);
				}
			}
			else if (typeOrFlag == -6)  {
				String name;
				if ((name = GameState.getText(GameState.popupTexts, commandValue)) != null) {
					ScreenRenderer.showText(name);
				}
			}
			else if (typeOrFlag == -7) {
				String name;
				// text
				if ((name = GameState.getText(GameState.entryTexts, (commandValue * 3) + 1)) != null) {
					ScreenRenderer.showText(name);
				}
				// title
				GameState.textLines[0] = GameState.getText(GameState.entryTexts, (commandValue * 3));
			}

			// Speaking NPC name
			if (typeOrFlag > -1) {
				if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
					if (GameState.textWidth == -1)
						GameState.textWidth = 30;
					// Get avatar ID
					GameState.registers[6] = namedNPC.data[22];
					// Save data keeps a 19-byte block per character starting at 150; offset 0 is
					// copied to register 30. Character 2's block starts at 188.
					GameState.registers[30] = GameState.saveData[150 + namedNPC.data[12] * 19 + 0];
					// Get name ID
					int id;
					if ((id = GameState.characterData[namedNPC.data[12] * 207]) < 0)
						id += 256;

					GameState.textLines[0] = GameState.getText(GameState.nameTexts, id);
				}
			}
			// Speaking name variable
			else if (typeOrFlag == -1) {
				if (GameState.textWidth == -1)
					GameState.textWidth = 30;
				// Get avatar ID
				GameState.registers[6] = -1;
				// Set text to player's name
				GameState.textLines[0] = GameState.getPlayerName();
			}
			// Narrator
			else if (typeOrFlag == -2) {
				// Set avatar ID
				GameState.registers[6] = -2;
			}
			else if (typeOrFlag == -3) {
				// Set avatar ID
				GameState.registers[6] = -3;
			}
			else if (typeOrFlag == -6) {
				// Set avatar ID
				GameState.registers[6] = -6;
			}
			else if (typeOrFlag == -7) {
				// Set avatar ID
				GameState.registers[6] = -7;
			}
			// Speaker is the type 4 sprite whose character is in save byte 66
			else if (typeOrFlag == -4) {
				// The loop does not stop at a match, so the last matching sprite among the first
				// registers[3] sets the speaker.
				for (int i = 0; i < GameState.registers[3]; i++) {
					if ((namedNPC = GameState.sprites[i]) != null) {
						if (namedNPC.type == 4) {
							if (namedNPC.data[12] == GameState.saveData[66]) {
								if (GameState.textWidth == -1)
									GameState.textWidth = 30;
								// Get avatar ID
								GameState.registers[6] = namedNPC.data[22];
								GameState.registers[30] = GameState.saveData[150 + namedNPC.data[12] * 19 + 0];
								// Get name ID
								int id;
								if ((id = GameState.characterData[namedNPC.data[12] * 207]) < 0)
									id += 256;
								GameState.textLines[0] = GameState.getText(GameState.nameTexts, id);
							}
						}
					}
				}
			}

			// Speaker-pair text always uses image 0.
			if (typeOrFlag != -3) {
				GameState.registers[7] = imageNumber;
			}
			else {
				GameState.registers[7] = 0;
			}
			ScreenRenderer.setScreen(1);
			break;

		case 134:
			// only runs when the input check returns 1
			int res;
			// Nothing happens unless the poll returns 1.
			if ((res = ScreenRenderer.pollInput()) == 1) {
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
				int scoreVar = GameState.scriptState[2];
				// Each character's block is 19 bytes from save index 150. Offset 0 holds this
				// value.
				int adjustVar = 150 + (scoreVar * 19);
				int pointsToAdjust;
				switch (typeOrFlag) {
				case 0:
					// The sum is computed as int before storing, so 90 + 20 stores 100 rather than
					// wrapping. Multiply caps only the top, and divide by zero throws
					// ArithmeticException.
					if ((pointsToAdjust = (GameState.saveData[adjustVar] + imageNumber)) > 100) {
						GameState.saveData[adjustVar] = 100;
						return;
					}
					else if (pointsToAdjust < -100) {
						GameState.saveData[adjustVar] = -100;
						return;
					}
					else
						GameState.saveData[adjustVar] += imageNumber;
					break;

				case 1:
					if ((pointsToAdjust = (GameState.saveData[adjustVar] - imageNumber)) < -100) {
						GameState.saveData[adjustVar] = -100;
						return;
					}
					else if (pointsToAdjust > 100) {
						GameState.saveData[adjustVar] = 100;
						return;
					}
					else
						GameState.saveData[adjustVar] -= imageNumber;
					break;

				case 2:
					if ((pointsToAdjust = (GameState.saveData[adjustVar] * imageNumber)) > 100) {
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
				int pointsToAdjust;
				switch (typeOrFlag) {
				case 0:
					if ((pointsToAdjust = (GameState.saveData[commandValue] + imageNumber)) > 100) {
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
					if ((pointsToAdjust = (GameState.saveData[commandValue] - imageNumber)) < 0) {
						GameState.saveData[commandValue] = -1;
					}
					else
						GameState.saveData[commandValue] = (byte)(GameState.saveData[commandValue] - imageNumber);
					break;

				case 2:
					if ((pointsToAdjust = (GameState.saveData[commandValue] * imageNumber)) > 100) {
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
			GameState.registers[50]=20;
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
				namedNPC.setAction(0 + namedNPC.baseAction);
			}
			break;

		case 140:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) 
				if (namedNPC.data[14] == typeOrFlag) 
					namedNPC.layer = commandValue;
			break;

		case 142:
			// set camera position
			GameState.cameraX = commandValue;
			GameState.cameraY = imageNumber;

			if (GameState.registers[0] == 2) {
				GameState.cameraTarget = GameState.sprites[GameState.indexOfSpriteId(typeOrFlag)];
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
			if (typeOrFlag > 32768)
				typeOrFlag -= 65536;

			if (commandValue > 32768)
				commandValue -= 65536;

			// store result
			GameState.registers[33] = typeOrFlag;
			GameState.registers[34] = commandValue;
			break;

		case 145:
			// set sprite target offset
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[18] = commandValue; // x
				namedNPC.data[19] = imageNumber; // y
			}
			break;

		case 146:
			// send sprite to another sprite
		{
			Sprite2 e = GameState.findSprite(typeOrFlag);

			if (commandValue == 8888)
				commandValue = Sprite2.player.id; // use the player

			if (e != null) {
				e.target = new int[2];

				// x + offset
				e.target[0] = GameState.sprites[GameState.indexOfSpriteId(commandValue)].posX + e.data[18];
				// y + offset
				e.target[1] = GameState.sprites[GameState.indexOfSpriteId(commandValue)].posY + e.data[19];

				// store previous mode
				e.data[16] = e.data[15];
				// data[16] keeps the previous mode so it can be restored later; command 166 does
				// the same with mode 6.
				e.data[15] = 3;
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
			GameState.sprites[GameState.indexOfSpriteId(typeOrFlag)].markX = commandValue;
			GameState.sprites[GameState.indexOfSpriteId(typeOrFlag)].markY = imageNumber;
			break;

		case 152:
			// The result is clamped to 0 .. 999999, so scripts may pass negative amounts.
			GameState.money += typeOrFlag;
			if (GameState.money < 0) {
				GameState.money = 0;
			}
			// cap the money
			if (GameState.money > 999999) {
				GameState.money = 999999;
			}
			// show the money box
			GameState.registers[44] = 12;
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
				Sprite2.activeId=(entity=GameState.sprites[GameState.indexOfSprite(GameState.findSprite(typeOrFlag))]).id;
				Sprite2.activeSprite=entity;
			}
			else {
				Sprite2.activeId=(entity=GameState.sprites[GameState.indexOfSpriteId(Sprite2.activeId)]).id;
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
			if (Sprite2.activeSprite != null && GameState.sprites != null) {
				entity = GameState.sprites[GameState.indexOfSprite(Sprite2.activeSprite)];
				GameState.encounterCharacter = entity.data[12];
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
			boolean isInParty = false;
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
					isInParty = true;
				}
			}
			if (isInParty == true) {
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
			int mostStats = -1;
			int max = -1;
			for (int i = 0; i < GameState.variables.length; i++) {
				// The first element is always taken and ties keep the earliest index. An empty
				// array leaves -1.
				if (mostStats == -1 || max < GameState.variables[i]) {
					max = GameState.variables[i];
					mostStats = i;
				}
			}
			GameState.registers[35] = mostStats;
			break;

		case 164:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[20] = commandValue;
				namedNPC.data[21] = imageNumber;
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
					namedNPC.data[16] = namedNPC.data[15];
					namedNPC.data[15] = 6;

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
				namedNPC.data[26] = commandValue; // hurt timer
				namedNPC.data[27] = 0; // effect cycle
			}
			break;

		case 169:
			// hit sprite with heal animation
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[24] = commandValue; // heal timer
				namedNPC.data[25] = 0; // effect cycle
			}
			break;

		case 170:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[23] = commandValue;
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
				namedNPC.animator.setSpeed(commandValue);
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
				GameState.messageQueue[GameState.registers[8]][0] = typeOrFlag % 1000;
				// Stored with 1000 added, so entries added here hold values of 1000 and up for
				// non-negative commandValue.
				GameState.messageQueue[GameState.registers[8]][2] = commandValue + 1000;
				// Entry data is 16 bytes per record with big-endian 16-bit fields. The field at +2
				// is multiplied by 5.
				GameState.messageQueue[GameState.registers[8]][1] = ((GameState.entryData[commandValue * 16 + 2] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 2 + 1] & 0xFF)) * 5; 
				GameState.messageQueue[GameState.registers[8]][3] = ((GameState.entryData[commandValue * 16 + 6] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 6 + 1] & 0xFF));
				GameState.messageQueue[GameState.registers[8]][4] = ((GameState.entryData[commandValue * 16 + 0] & 0xFF) << 8 | (GameState.entryData[commandValue * 16 + 0 + 1] & 0xFF));

				GameState.registers[8]++;
			}
			catch (Exception e) {
			}
			break;

		case 187:
			// set sprite sub state
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				// store sub state value
				namedNPC.data[31] = commandValue;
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
					GameState.saveData[150 + namedNPC.data[12] * 19 + 14] += imageNumber;
					break;

				case 1:
					GameState.saveData[150 + namedNPC.data[12] * 19 + 14] -= imageNumber;
					break;

				case 2:
					GameState.saveData[150 + namedNPC.data[12] * 19 + 14] *= imageNumber;
					break;

				case 3:
					GameState.saveData[150 + namedNPC.data[12] * 19 + 14] /= imageNumber;
					break;
				}
			}
			break;

		case 190:
			// set character value 14
			namedNPC = GameState.findSprite(typeOrFlag);
			GameState.saveData[150 + namedNPC.data[12] * 19 + 14] = (byte)(commandValue);
			break;

		case 191:
			if ((namedNPC = GameState.findSprite(typeOrFlag)) != null) {
				namedNPC.data[11] = -1;
				namedNPC.data[13] = -1;
			}
			break;

		case 192:
			// clamp stats and record changes
			key = ScreenRenderer.pollInput();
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
					if (GameState.registers[18 + k] != (GameState.saveData[34 + k])) {
						if (k < 4)
							GameState.statChanged[k] = 1;
						GameState.registers[18 + k] = GameState.saveData[34 + k];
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
			int i = (GameState.random.nextInt() & 0x7FFFFFFF) % GameState.lootCount;
			// Each loot entry starts as a command list through command 100, so the player's action
			// is reset first.
			runCommand(100, 0, GameState.lootList[i], -1, -1);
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

			Sprite2.player.data[2] = GameState.saveData[2];
			Sprite2.player.data[3] = GameState.saveData[3];
			Sprite2.player.data[4] = GameState.saveData[4];
			Sprite2.player.data[5] = GameState.saveData[5];
			Sprite2.player.data[6] = GameState.saveData[6];
			Sprite2.player.data[7] = GameState.saveData[7];

			Sprite2.player.data[9] = GameState.saveData[9];


			// release character images
			for (int j = 28; j < 70; j++) {
				if (Sprite2.images[j] != null) {
					Sprite2.images[j].release();
				}
			}
			System.gc();

			int tileSetIndex = 0;
			int mapPaletteIndex = 0;

			// load the new set
			GameState.loadImage((GameState.saveData[0] == 0 ? 28 : 50) + GameState.saveData[2], GameState.saveData[3] + (GameState.saveData[1] * 16));
			// Part index tables hold pairs: 2n feeds this load and 2n+1 the next one.
			GameState.loadImage((GameState.saveData[0] == 0 ? 33 : 55) + (GameState.saveData[0] == 0 ? GameState.firstPartIndices[GameState.saveData[4] << 1] : GameState.secondPartIndices[GameState.saveData[4] << 1]), GameState.saveData[5] + (GameState.saveData[1] * 16));
			GameState.loadImage((GameState.saveData[0] == 0 ? 39 : 60) + (GameState.saveData[0] == 0 ? GameState.firstPartIndices[(GameState.saveData[4] << 1) + 1] : GameState.secondPartIndices[(GameState.saveData[4] << 1) + 1]), GameState.saveData[5] + (GameState.saveData[1] * 16));

			GameState.loadImage((GameState.saveData[0] == 0 ? 45 : 65) + GameState.saveData[6], GameState.saveData[7] + (GameState.saveData[1] * 16));

			GameState.finishLoading();

			Sprite f = Sprite2.images[Sprite2.player.imageIndex];
			GameState.paletteSource = Sprite2.player.data;
			// Recoloring stays on only while the four player frames are drawn.
			GameState.recolorActive = true;
			
			f.draw(GameState.graphics, 0, 0x2D0, 0);
			f.draw(GameState.graphics, 1, 0x2D0, 0);
			f.draw(GameState.graphics, 2, 0x2D0, 0);
			f.draw(GameState.graphics, 3, 0x2D0, 0);
			GameState.recolorActive = false;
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
			for (int subtile = 0; subtile < Sprite2.presetX.length; subtile++)
				if (Sprite2.presetIds[subtile] == typeOrFlag)
					indexOf = subtile;

			// invalid preset
			if (indexOf == -1)
				break;

			GameState.cameraPreset = indexOf << 0;

			// adjust camera
			setScrollPosition(-1 * Sprite2.presetX[indexOf], -1 * Sprite2.presetY[indexOf] + 384);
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
			isInParty = false;
			if (commandValue <= 8 && commandValue >= 1) {
				mask = 0x1 << (commandValue - 1);
			}
			else {
				mask = -1;
			}
			if (mask != -1) {
				if ((GameState.saveData[typeOrFlag] & mask) == mask) {
					isInParty = true;
				}
			}

			// The inverse of command 159: a clear bit combines into flag 0.
			if (isInParty == false) {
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
			if ((GameState.day * 86400000 + GameState.timeOfDay) > ((GameState.deadlineDay * 86400000) + GameState.deadlineTime)) {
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
			GameState.registers[41] = typeOrFlag;
			GameState.registers[42] = commandValue;
			GameState.registers[43] = imageNumber;
			GameState.registers[49] = 1;
			Screens.setBattleMode(false);

			// A battle result of 1 or -1 overrides the registers set above and is then cleared to
			// 0.
			if (GameState.battleResult == 1) {
				GameState.registers[43] = 63;
				GameState.registers[41] = -1;
				GameState.registers[42] = 27;
				GameState.flags[10] = true;
				ScreenRenderer.setScreen(11);
			}
			else if (GameState.battleResult == -1) {
				GameState.registers[43] = 64;
				GameState.registers[41] = -1;
				GameState.registers[42] = 20;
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
			GameState.registers[50] = 20;
			GameState.saveData[110] = (byte)(typeOrFlag - 1);

			break;
		}

		case 215:
			// play movie
		{
			// set the movie bit
			GameState.movieFlags |= (1 << typeOrFlag);
			GameState.registers[43] = 52 + typeOrFlag;
			GameState.registers[41] = -1;
			GameState.registers[42] = 1;
			GameState.registers[49] = 1;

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
			n1.data[32] = npc2;
			n2.data[32] = npc1;

			break;
		}

		case 218:
			ScreenRenderer.setLayer(typeOrFlag);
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
			Screens.endBattle();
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
				namedNPC.data[26] = commandValue + (GameState.random.nextInt() & 0x7FFFFFFF) % imageNumber; // hurt timer
				namedNPC.data[27] = 0; // effect cycle
			}
			break;


		} // command block
	} // runCommand()
	


} // class
