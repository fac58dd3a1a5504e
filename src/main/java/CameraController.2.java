/**
 * Drives one session by phase: starting it, per-tick input and logic, painting, saving before
 * shutdown, and stepwise loading. All state lives in static GameState and Sprite2 fields, so every
 * branch reads and writes shared globals, and the order of writes within a tick matters.
 */
public final class CameraController
{
    // Phases: 0 starts a session, 1 handles input and game logic, 2 paints, 3 saves and shuts down, 8 runs one loading step.
    private static void handlePhase(final int phase) {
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
                                // tickLength of 50 adds 3000. The long product is narrowed to int.
                                ScreenRenderer.addTime((int)(GameState.tickLength * 60L));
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
                                            Screens.openOptions();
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
                                // of the first partySize party members are also cleared. Then
                                // dialogExit picks the target screen.
                                if (GameState.stateVars[5] > GameState.stateVars[4]) {
                                    GameState.activeSpeaker = -1;
                                    if (GameState.waitMode == 1) {
                                        GameState.waitMode = 0;
                                        for (int j = 0; j < GameState.partySize; ++j) {
                                            GameState.partyFlags[j] = 0;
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
                                // Before updateScene, state[28] is cleared on every type 4 actor
                                // in the first stateVars[3] slots. Empty slots are skipped.
                                for (int i = 0; i < GameState.stateVars[3]; ++i) {
                                    final Sprite2 actor;
                                    if ((actor = GameState.actors[i]) != null && actor.type == 4) {
                                        actor.state[28] = 0;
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
                                    final Sprite2 actor = GameState.actors[GameState.indexOfActor(Sprite2.companion)];
                                    final int actorBits = actor.state[14];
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
                                        GameState.statusText = "";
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
                                        else if ((GameState.stateVars[15] == 2 && GameState.stateVars[16] == 0 && GameState.stateVars[14] == 0) || (GameState.stateVars[15] == 3 && GameState.stateVars[14] == 3 && GameState.stateVars[16] == 0 && ScreenRenderer.extractBits(actorBits, 2, 5) == 1)) {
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
                                // Screen 6 moves stateVars[13] over quickMenu, wrapping in both
                                // directions.
                                if ((GameState.keysPressed & 0x4004) > 0) {
                                    --GameState.stateVars[13];
                                    if (GameState.stateVars[13] < 0) {
                                        GameState.stateVars[13] = GameState.quickMenu.length - 1;
                                    }
                                }
                                if ((GameState.keysPressed & 0x20100) > 0) {
                                    ++GameState.stateVars[13];
                                    if (GameState.stateVars[13] > GameState.quickMenu.length - 1) {
                                        GameState.stateVars[13] = 0;
                                    }
                                }
                                if ((GameState.keysPressed & 0x1000) > 0 || (GameState.keysPressed & 0x40020) > 0) {
                                    // The screen is set back to stateVars[1] before the action
                                    // runs. The cursor is reset afterwards, so the menu reopens at
                                    // its first entry.
                                    ScreenRenderer.setScreen(GameState.stateVars[1]);
                                    GameState.runQuickAction(GameState.quickMenu[GameState.stateVars[13]][1], false);
                                    if (GameState.quickMenuState == 2) {
                                        GameState.quickMenuState = 1;
                                    }
                                    GameState.stateVars[13] = 0;
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                // Screen 7 is the pause menu, with tabs 0 to 2. It sets soundBank
                                // 1 and soundId -1 every tick; the back key later in the same tick
                                // replaces them with 98 and 19.
                                GameState.soundBank = 1;
                                GameState.soundId = -1;
                                // On tab 1, the party cursor wraps over partySize entries in both
                                // directions.
                                if (GameState.menuTab == 1) {
                                    if ((GameState.keysPressed & 0x4004) > 0) {
                                        GameState.listRedraw = 1;
                                        if (GameState.partyCursor > 0) {
                                            --GameState.partyCursor;
                                        }
                                        else {
                                            GameState.partyCursor = GameState.partySize - 1;
                                        }
                                    }
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        GameState.listRedraw = 1;
                                        if (GameState.partyCursor < GameState.partySize - 1) {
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
                                        int index = 0;
                                        GameState.saveData[66] = (byte)GameState.stateVars[46];
                                        GameState.saveData[68] = GameState.saveData[150 + GameState.stateVars[46] * 19 + 17];
                                        int count = 0;
                                        int marker = 0;
                                        int flag = 0;
                                        int total = 0;
                                        int extra = 0;
                                        int last = 0;
                                        int spare = 0;
                                    }
                                }
                                // Back closes the menu and returns to screen 0. The tab handlers
                                // below still run in the same tick and still see this tick's keys.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuOpen = 0;
                                    GameState.menuCursor = 0;
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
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
                                                    GameState.slotStates[GameState.slotItems[GameState.menuCursor]] = 2;
                                                    final int cursor = GameState.menuCursor;
                                                    // After a removal, the cursor moves up one row. On
                                                    // the first row of a later page, it moves to row 4
                                                    // of the previous page instead, but only when the
                                                    // removed slot was lastUsedSlot.
                                                    if (GameState.menuCursor != 0) {
                                                        --GameState.menuCursor;
                                                    }
                                                    else if (GameState.pageIndex > 0 && GameState.lastUsedSlot == GameState.slotItems[GameState.menuCursor]) {
                                                        --GameState.pageIndex;
                                                        GameState.menuCursor = 4;
                                                    }
                                                    // the last used slot was cleared: look for the previous one still in use
                                                    if (GameState.slotItems[cursor] == GameState.lastUsedSlot) {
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
                                        // of slotItems, found by scanning from the end past -1
                                        // entries. With slotItems {3, 5, -1, -1, -1} that entry is
                                        // 5: a lastUsedSlot of 8 moves to the next page, while 5
                                        // does not. If every entry is -1, lastItem stays -1.
                                        if (GameState.menuCursor >= GameState.pageSize - 1) {
                                            int lastItem = -1;
                                            int slot = GameState.slotItems.length - 1;
                                            while (lastItem == -1 && slot > -1) {
                                                lastItem = GameState.slotItems[slot];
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
                                Screens.updateOptions();
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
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
                                            Screens.initSoundMenu(GameState.soundOn);
                                            ScreenRenderer.setScreen(22);
                                            break;
                                        }
                                        case 3: {
                                            Screens.openOptions();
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
                                            GameState.soundBank = 98;
                                            GameState.soundId = 19;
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
                                // makes the paint phase call closeEvent on its next pass outside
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
                                            GameState.soundBank = 98;
                                            GameState.soundId = 19;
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
                                            GameState.soundBank = 98;
                                            GameState.soundId = 19;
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
                                        // These sound fields are set on every confirm, including
                                        // the one that saves.
                                        GameState.soundBank = 98;
                                        GameState.soundId = 19;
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
                                            GameState.soundBank = 98;
                                            GameState.soundId = 110;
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
                                            GameState.soundBank = 98;
                                            GameState.soundId = 19;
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
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // This sets saveData[67], the clock, the sound fields and
                                    // stateVars[0] directly and closes the menu, all before
                                    // runCommand 133 runs.
                                    GameState.saveData[67] = 3;
                                    ScreenRenderer.setTime(21600000);
                                    GameState.soundBank = 98;
                                    GameState.soundId = 110;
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
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.soundBank = 98;
                                    GameState.soundId = 110;
                                    ScreenRenderer.setScreen(7);
                                    break;
                                }
                                break;
                            }
                            case 19: {
                                Screens.handleMenuInput(GameState.dialogStyle);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
                                    ScreenRenderer.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.soundBank = 98;
                                    GameState.soundId = 110;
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
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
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
                                    Screens.toggleSound();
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
                                    GameState.soundBank = 98;
                                    GameState.soundId = 19;
                                    ScreenRenderer.setScreen(0);
                                    break;
                                }
                                break;
                            }
                            case 24: {
                                Screens.updateGallery();
                                break;
                            }
                            case 25: {
                                Screens.handleMenuInput(8);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Confirm sets the Sprite2 allow flags and the companion's
                                    // state[28] before runCommand 182, which receives the selected
                                    // row. Back returns without changing them.
                                    Sprite2.allowMove = 1;
                                    Sprite2.allowRun = 0;
                                    Sprite2.allowTalk = 1;
                                    Sprite2.allowMenu = 1;
                                    Sprite2.allowJump = 0;
                                    Sprite2.allowAction = 1;
                                    Sprite2.companion.state[28] = 3;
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
                                            Screens.applyPortrait();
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
                                            final SpriteSheet sheet = Sprite2.sheets[Sprite2.player.sheetIndex];
                                            GameState.drawState = Sprite2.player.state;
                                            GameState.offscreenDraw = true;
                                            sheet.draw(GameState.graphics, 0, 720, 0);
                                            sheet.draw(GameState.graphics, 1, 720, 0);
                                            sheet.draw(GameState.graphics, 2, 720, 0);
                                            sheet.draw(GameState.graphics, 3, 720, 0);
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
                                // screen pair and sound fields from their saved copies, plays any
                                // deferred sound once, and raises every redraw flag.
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    GameState.soundBank = GameState.savedSoundBank;
                                    GameState.soundId = GameState.savedSoundId;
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
                                    Screens.drawBackdrop(GameState.graphics, false);
                                    GameState.font.setStyle(1);
                                    GameState.font.drawString(GameState.graphics, "_E - LOFT_", 120, 12, 3);
                                }
                                // The panel shows menu text 51 plus the row and the price of the
                                // selected row, so prices needs an entry for every row.
                                if (GameState.hudRedraw) {
                                    GameState.graphics.setColor(GameState.panelColor);
                                    GameState.graphics.fillRect(0, 152, 240, 32);
                                    GameState.graphics.fillRect(0, 72, 240, 48);
                                    GameState.font.setStyle(0);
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
                                        Screens.closeEvent();
                                    }
                                    if (GameState.pendingEvent != -1) {
                                        GameState.stateVars[49] = 0;
                                        GameState.stateVars[41] = GameState.pendingEvent;
                                        Screens.openEvent(true);
                                        final byte slot = GameState.saveData[101 + (GameState.pendingEvent - 4)];
                                        GameState.stateVars[43] = 4 + (GameState.pendingEvent - 4) * 6 + slot;
                                        ScreenRenderer.setScreen(11);
                                    }
                                }
                                else if (GameState.stateVars[0] == 24) {
                                    Screens.drawGallery(GameState.graphics);
                                }
                                else if (GameState.stateVars[0] == 27) {
                                    if (GameState.fullRedraw) {
                                        Screens.drawGallery(GameState.graphics);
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
                                    final int screenX = Sprite2.player.x + GameState.cameraX - Sprite2.player.offsetX >> 4;
                                    final int screenY = Sprite2.player.y + GameState.cameraY - Sprite2.player.offsetY >> 4;
                                    // alertTimer is zeroed in the frame it is seen, whether or not
                                    // the icon is drawn. The icon shows only from 200 up, outside
                                    // modes 4, 5 and 6, cycling frames 2 to 6 with frameCounter.
                                    if (Sprite2.alertTimer > 0 && GameState.stateVars[0] != 2 && GameState.stateVars[0] != 5 && GameState.stateVars[0] != 3 && Sprite2.mode != 2) {
                                        if (Sprite2.alertTimer >= 200 && Sprite2.mode != 5 && Sprite2.mode != 6 && Sprite2.mode != 4) {
                                            GameState.effectSprites.drawFrame(GameState.graphics, 2 + GameState.frameCounter % 5, screenX, screenY - 90, 0, 0, 0);
                                        }
                                        Sprite2.alertTimer = 0;
                                    }
                                    if (GameState.displayFlags[6]) {
                                        if (((GameState.stateVars[0] != 3 && GameState.stateVars[0] != 2 && GameState.stateVars[0] == 0 && (Sprite2.mode == 0 || Sprite2.mode == 1)) || (GameState.stateVars[0] == 1 && GameState.stateVars[6] == -2)) && GameState.stateVars[0] == 1 && GameState.stateVars[6] == -2) {
                                            GameState.effectSprites.drawFrame(GameState.graphics, 2 + GameState.frameCounter % 5, screenX, screenY - 90, 0, 0, 0);
                                        }
                                        // displayFlags[4] is switched off once stateVars[39] and
                                        // [40] equal stateVars[37] and [38].
                                        if (GameState.stateVars[39] == GameState.stateVars[37] && GameState.stateVars[40] == GameState.stateVars[38]) {
                                            GameState.displayFlags[4] = false;
                                        }
                                    }
                                    if (GameState.displayFlags[4]) {
                                        // target off screen: draw an arrow at the edge it lies beyond
                                        final int[] screenBounds = { 0, 0, 240, 320 };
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
                                            else if (GameState.stateVars[38] > 320) {
                                                arrowY = 290;
                                                edge = 5;
                                            }
                                            if (GameState.stateVars[37] < 0) {
                                                arrowX = 30;
                                                edge = 2;
                                            }
                                            else if (GameState.stateVars[37] > 240) {
                                                arrowX = 210;
                                                edge = 3;
                                            }
                                            // Each edge has its own run of five frames in
                                            // effectSprites, starting at 19, 29, 24 or 14.
                                            switch (edge) {
                                                case 2: {
                                                    GameState.effectSprites.drawFrame(GameState.graphics, 19 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 3: {
                                                    GameState.effectSprites.drawFrame(GameState.graphics, 29 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 4: {
                                                    GameState.effectSprites.drawFrame(GameState.graphics, 24 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                }
                                                case 5: {
                                                    GameState.effectSprites.drawFrame(GameState.graphics, 14 + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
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
                                        ScreenRenderer.drawTransition(GameState.graphics);
                                    }
                                    Screens.drawMarkers(GameState.graphics);
                                    Screens.drawLabels(GameState.graphics);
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
                                        GameState.hudVisible = true;
                                        Screens.drawStatus(GameState.graphics);
                                    }
                                    else if (GameState.stateVars[0] != 5 && GameState.stateVars[0] != 1) {
                                        if (focused != null && focused.type == 4) {
                                            Screens.drawStatus(GameState.graphics);
                                        }
                                    }
                                    else {
                                        GameState.hudVisible = true;
                                        Screens.drawStatus(GameState.graphics);
                                    }
                                    if (GameState.dialogMode == 1) {
                                        // prepareDialog runs once per change of the dialog, and
                                        // the box is then drawn every frame. soundBank and soundId
                                        // are set to -1 on each frame the box shows.
                                        if (GameState.dialogDirty) {
                                            GameState.dialogDirty = false;
                                            Screens.prepareDialog();
                                        }
                                        Screens.drawDialogBox(GameState.graphics);
                                        GameState.soundBank = -1;
                                        GameState.soundId = -1;
                                    }
                                    if (GameState.messageDone == 1) {
                                        GameState.messageDone = 0;
                                        GameState.messageText = "";
                                        if (GameState.messageText != "") {
                                            ScreenRenderer.clearMessage();
                                        }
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
                                            Screens.closeEvent();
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
                                            GameState.iconSprites.drawFrame(GameState.graphics, 186 + GameState.frameCounter % 6, 8, 12, 0, 0, 0);
                                            GameState.iconSprites.drawFrame(GameState.graphics, 180 + (12 - GameState.stateVars[44] >> 1), 24, 24, 0, 0, 0);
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
                                // set the sound fields and show notice 167 on every frame.
                                if (GameState.confirmStep == 0) {
                                    Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 13, 7, true);
                                    break;
                                }
                                Screens.drawDialog(GameState.graphics, GameState.menuText, GameState.dialogStyle, 13, 7, true);
                                GameState.soundBank = 1;
                                GameState.soundId = 5;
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
                                GameState.soundBank = 1;
                                GameState.soundId = 5;
                                final int inset = 0;
                                GameState.graphics.setColor(0);
                                GameState.graphics.fillRoundRect(25, 30, 192, 24, 9, 9);
                                GameState.graphics.setColor(GameState.titleColor);
                                GameState.graphics.fillRoundRect(26, 31, 190, 14, 8, 8);
                                GameState.graphics.setColor(16777215);
                                GameState.graphics.fillRoundRect(26, 31, 190, inset + 16, 8, 8);
                                GameState.graphics.setColor(GameState.shadeColor);
                                GameState.graphics.fillRect(26, 40, 190, 10);
                                GameState.graphics.setColor(GameState.lineColor);
                                GameState.graphics.fillRect(26, 45, 190, 5);
                                GameState.graphics.setColor(16512);
                                GameState.graphics.fillRect(26, 50, 190, 44);
                                GameState.font.setStyle(1);
                                GameState.font.drawString(GameState.graphics, GameState.getText(GameState.menuText, 9), 120, 40, 1);
                                GameState.font.setStyle(0);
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
                                GameState.soundBank = 1;
                                GameState.soundId = 5;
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
                                Screens.drawSoundMenu(GameState.graphics, true);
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
                                    GameState.graphics.setClip(0, 0, 240, 320);
                                    GameState.graphics.setColor(0);
                                    for (int i = 0; i < 320; i += 4) {
                                        GameState.graphics.fillRect(0, i, 240, 2);
                                    }
                                    GameState.graphics.setColor(GameState.titleColor);
                                    GameState.graphics.fillRect(0, 148, 240, 24);
                                    final String notice = GameState.getLine(GameState.gameText, 167);
                                    GameState.font.setStyle(0);
                                    GameState.font.drawString(GameState.graphics, notice, 119, 159, 3);
                                    GameState.font.drawString(GameState.graphics, notice, 121, 161, 3);
                                    GameState.font.setStyle(1);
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
                        ScreenRenderer.loadFonts();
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
                        final SpriteSheet sheet = Sprite2.sheets[Sprite2.player.sheetIndex];
                        GameState.drawState = Sprite2.player.state;
                        GameState.offscreenDraw = true;
                        sheet.draw(GameState.graphics, 0, 720, 0);
                        sheet.draw(GameState.graphics, 1, 720, 0);
                        sheet.draw(GameState.graphics, 2, 720, 0);
                        sheet.draw(GameState.graphics, 3, 720, 0);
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
                        Sprite2.loadSheet(GameState.loadStep - 6);
                        break;
                    }
                }
                break;
            }
        }
    }
}
