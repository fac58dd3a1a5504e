import javax.microedition.lcdui.Graphics;

public final class CameraController {
    /**
     * Resets script index and places its read position on its first step. The script's end is
     * taken from the next script's offset. Bit 1 (value 2) of its flags is then set or cleared by
     * enabled, and the other flag bits are kept.
     */
    static void initEntity(int index, boolean enabled) {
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
                for (int i = 0; i < GameState.counters[3]; i++) {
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
        int eventKey = (GameState.currentStage << 8) + group + 1;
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
        // Sentinel: the end of the final script, read by initEntity as scriptEnd.
        GameState.scriptOffsets[GameState.scriptCount] = pos;
    }

    /**
     * Only the first actor with this id is notified, unlike initEntity, which touches every match.
     */
    static void notifyObjectById(int actorId, int action, int param1, int param2) {
        for (int i = 0; i < GameState.counters[3]; i++) {
            if (GameState.actors[i] != null && GameState.actors[i].id == actorId) {
                GameState.actors[i].setAction(action, param1, param2);
                return;
            }
        }
    }

    private static void levelSelectState(int phase) {
        switch (phase) {
            case 0:
                GameState.menuColumns = 1;
                GameState.menuRows = 5;
                Screens.resetSelection();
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
                            GameState.currentStage = GameState.gameData[2150];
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
                                Screens.resetSelection();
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
                                        GameState.currentStage = 1;
                                        setNextState(98, 4);
                                        break;
                                    case 43:
                                        GameState.currentStage = 2;
                                        setNextState(98, 4);
                                        break;
                                    case 47:
                                        GameState.currentStage = 3;
                                        setNextState(98, 4);
                                        break;
                                    case 48:
                                        GameState.currentStage = 4;
                                        setNextState(98, 4);
                                        break;
                                    case 50:
                                        GameState.currentStage = 0;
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
                        Screens.updateSubmenu(GameState.menuState[3]);
                        if ((GameState.keysPressed & 8192) > 0) {
                            GameState.menuState[0] = 0;
                            Screens.resetSelection();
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
                                    GameState.currentStage = 1;
                                    setNextState(98, 4);
                                    return;
                                case 32:
                                case 44:
                                case 46:
                                    GameState.currentStage = 2;
                                    setNextState(98, 4);
                                    return;
                                case 33:
                                case 45:
                                    GameState.currentStage = 3;
                                    setNextState(98, 4);
                                    return;
                                case 36:
                                    GameState.currentStage = 4;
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
                        GameState.font.setFont(1);
                        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, 38), 120, 12, 3);
                        if (GameState.menuState[0] == 0) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRoundRect(60, 298, 120, 18, 9, 9);
                            GameState.graphics.setColor(0);
                            GameState.graphics.drawRoundRect(60, 298, 120, 18, 9, 9);
                            GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, GameState.menuItems[GameState.menuState[7] << 2]), 120, 308, 3);
                        }
                        if (GameState.menuState[0] == 1) {
                            Screens.drawSubmenu(GameState.graphics, GameState.texts, GameState.menuItems[(GameState.menuState[9] << 2) + 1], GameState.menuItems[GameState.menuState[9] << 2], GameState.menuItems[GameState.menuState[9] << 2] + 1, true);
                        }
                        Screens.drawSoftkeys(GameState.graphics);
                    }
                    // Redraws only the list area each frame; the header and soft keys are
                    // repainted only when needsRedraw is set.
                    GameState.setClip(GameState.graphics, 0, 24, 240, 272);
                    GameState.graphics.setColor(GameState.backgroundColor);
                    GameState.graphics.fillRect(0, 24, 240, 272);
                    Screens.drawPanel(GameState.graphics, 57, 108, 126, 105, GameState.panelBorderColor, GameState.panelShadowColor, GameState.panelFillColor);
                    for (int item = 0; item < 5; item++) {
                        int rowY = (item * 21) + 108;
                        if (item == GameState.menuState[7]) {
                            Screens.drawPanel(GameState.graphics, 57, rowY, 126, 21, GameState.panelBorderColor, GameState.panelShadowColor, GameState.panelHighlightColor);
                        }
                        if (GameState.itemUnlocked[item] == 0) {
                            GameState.iconSprites.drawFrame(GameState.graphics, 286, 57, rowY + 10, 0, 0, 0);
                        } else if (GameState.itemCompleted[item] == 0) {
                            GameState.iconSprites.drawFrame(GameState.graphics, 166, 57, rowY + 10, 0, 0, 0);
                        }
                        if (item == GameState.markedItem) {
                            GameState.iconSprites.drawFrame(GameState.graphics, 289 + 32, 57, rowY + 10 + 4, 0, 0, 0);
                        }
                        if (item == GameState.cursorItem) {
                            // Cycles through 5 cursor frames starting at frame 29.
                            GameState.cursorSprites.drawFrame(GameState.graphics, (GameState.animFrame % 5) + 29, 17, 35 + rowY, 0, 0, 0);
                        }
                        GameState.font.setFont(1);
                        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.texts, GameState.menuItems[item << 2]), 120, rowY + 10, 3);
                    }
                }
                // The submenu is drawn last so it sits above the list.
                if (GameState.needsRedraw && GameState.menuState[0] == 1) {
                    Screens.drawSubmenu(GameState.graphics, GameState.texts, GameState.menuItems[(GameState.menuState[9] << 2) + 1], GameState.menuItems[GameState.menuState[9] << 2], GameState.menuItems[GameState.menuState[9] << 2] + 1, true);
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
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private static void loadingState(int phase) {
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
        GameState.frameCount++;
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

    static void initGame() {
        ScreenRenderer.reset();
        ScreenRenderer.setMode(0);
    }
}
