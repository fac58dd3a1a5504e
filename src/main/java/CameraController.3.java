// Part of the CameraController class, holding the state-machine step (runState) and its
// menu, input and drawing handlers. It relies on the setNextState and resetState helpers,
// which are declared elsewhere in the class:
//   public static void setNextState(int state, int sub)
//   private static void resetState()
public final class CameraController
{
    private static final int STATE_LOAD_FONTS = 8;
    private static final int SUB_INIT = 0;
    private static final int SUB_UI = 1;

    private static final int STATE_POST_ENTRY = 98;

    /**
     * Runs one step of the state machine. State 0 resets, 1 handles input for the phase in
     * phase[0], 2 draws it, 3 releases the menu data and STATE_LOAD_FONTS allocates it. Several
     * phases fall through into the next, so setup and the first input pass happen in the same
     * step.
     */
    private static void runState(int state)
    {
        switch (state)
        {
            // State 0 does a full reset with the menu layout at mode 1, y 95.
            case 0:
                Game.reset();
                Painter.clearScreen();
                Game.menuMode = 1;
                Game.menuY = 95;
                Game.setMode(0);
                break;
            
            case 1:
                switch (Game.phase[0])
                {
                    
                    // Phase 12 sets up the screen, moves to phase 1 and falls through, so the
                    // screen is shown and input read in the same step.
                    case 12:
                        Game.menuMode = 1;
                        Game.menuY = 95;
                        Screens.initMenu();
                        Game.phase[3] = 2;
                        Game.phase[1] = 1;
                        Game.phase[0] = 1;
                        Game.dirty = true;
                        // falls through
                    case 1:
                        {
                        // showScreen may change dirty; the earlier value is restored so only the
                        // key handling below decides whether to redraw.
                        boolean dirtyBefore = Game.dirty;
                        Screens.showScreen(Game.currentScreen);
                        Game.dirty = dirtyBefore;

                        // Leaving the screen continues at the phase stored in phase[8], which is
                        // 31 when it was entered from the menu.
                        if ((Game.keys & 0x41020) > 0)
                        {
                            Game.dirty = true;
                            Game.phase[0] = Game.phase[8];
                            Game.switchPhase(6);
                        }
                        if ((Game.keys & 0x2000) > 0)
                        {
                            Game.phase[0] = 0;
                            Game.dirty = true;
                            return;
                        }
                    }
                    break;
                    
                
                    case 11:
                    {
                        // initFlag is 1 only on first entry after loading or release, or after a
                        // game start in phase 31. It is cleared here, so later returns to phase 11
                        // keep the values the user edited instead of reloading the record.
                        if (Game.initFlag == 1)
                        {
                            Game.cursor = 0;

                            // levelData holds 11-byte records stored in pairs per cursor position:
                            // the even record is used when cfg[0] is 0 and the odd one otherwise.
                            // For cursor 2 that is offset 44 in mode 0 and 55 in mode 1. Bytes 2
                            // to 10 of the record become cfg[1..9]; bytes 0 and 1 are not read
                            // here.
                            int pos = ((Game.cursor << 1) + 1) * 11;
                            if (Game.cfg[0] == 0)
                            {
                                pos = (Game.cursor << 1) * 11;
                            }

                            // The odd-numbered cfg entries are mirrored into cursorVals[0..4],
                            // which the value rows below step; the even-numbered ones are stepped
                            // in cfg directly.
                            Game.cfg[1] = Game.levelData[pos + 2];
                            Game.cursorVals[0] = Game.cfg[1];

                            Game.cfg[2] = Game.levelData[pos + 3];

                            Game.cfg[3] = Game.levelData[pos + 4];
                            Game.cursorVals[1] = Game.cfg[3];

                            Game.cfg[4] = Game.levelData[pos + 5];

                            Game.cfg[5] = Game.levelData[pos + 6];
                            Game.cursorVals[2] = Game.cfg[5];

                            Game.cfg[6] = Game.levelData[pos + 7];

                            Game.cfg[7] = Game.levelData[pos + 8];
                            Game.cursorVals[3] = Game.cfg[7];

                            Game.cfg[8] = Game.levelData[pos + 9];

                            Game.cfg[9] = Game.levelData[pos + 10];
                            Game.cursorVals[4] = Game.cfg[9];

                            Game.dirty = true;
                            Game.phase[0] = 11;
                            Game.flagRedraw = 1;
                            Game.flagSound = 1;
                            Game.flagAction = 1;
                            Game.initFlag = 0;
                        }

                        // Every pass through phase 11 rebuilds the sprite table, loads all 70
                        // entries and reloads assets. The value-change handlers below send the
                        // menu back here, so each change pays this cost once on the next step.
                        // Afterwards phase[0] becomes 0 and the code falls through, so the menu
                        // handles input in this same step.
                        Game.paused = false;
                        Sprite2.initTable();
                        Sprite2.clearTable();
                        int[] params = new int[]
                        {
                            3, 0, 51, 248, 0, 3, 0, 1
                        };
                        Game.sprite = new Sprite2(params, 0);

                        for (int k = 0; k < 70; k++)
                        {
                            Sprite2.load(k);
                        }

                        Game.loadAssets();
                        Game.sprite.setFrame(Game.vars[15] >> 1);

                        Game.sprite.posX = Game.vars[13];
                        Game.sprite.posY = Game.vars[14];
                        Game.phase[0] = 0;
                    }
                    // falls through
                    case 0:
                    {
                        Game.vars[9] = 0;

                        // Row 1 of the menu holds the text field; while busy is 1, key presses
                        // edit Game.input instead of moving through the menu. vars[8] is the
                        // position in the 8-character input and vars[5] and vars[6] the current
                        // and previous key row, where vars[6] is -1 before any press and -2 just
                        // after a delete. vars[7] is the index within letters[row] and vars[10] a
                        // timer that grows by speed each step.
                        if (Game.vars[3] == 1)
                        {
                            if (Game.busy == 1)
                            {
                                Game.vars[9] = 1;
                                // text holds the empty literal while editing; phase 31 checks for
                                // it to choose the entered input over the default names.
                                Game.text = "";

                                // The timer only runs once a key row has been used and the letter
                                // is not marked held, or right after a delete at position 0.
                                if (Game.vars[6] != -1 && (Game.held == 0 || (Game.vars[6] == -2 && Game.vars[8] == 0)))
                                {
                                    Game.vars[10] = (int)(Game.vars[10] + Game.speed);
                                }

                                // After 1000 units without a new press the current letter is
                                // committed. held makes the next press start a new letter, and the
                                // position moves on only if something was entered there and it is
                                // below 7, keeping it inside the 8 characters.
                                if (Game.vars[10] >= 1000)
                                {
                                    Game.held = 1;
                                    if (Game.vars[8] < 7 && Game.input.charAt(Game.vars[8]) != '-')
                                    {
                                        Game.vars[8]++;
                                    }
                                }
                                else
                                {
                                    Game.held = 0;
                                }

                                int tmp = -1;
                                // Game.keys is matched as a whole value, so only a single pressed
                                // key is taken; two keys at once leave tmp at -1 and nothing is
                                // entered. Keys 4 to 512 select letter rows 0 to 7, 4096 and
                                // 262144 confirm, and 8192 deletes.
                                switch (Game.keys)
                                {
                                    case 4:
                                        tmp = 0;
                                        break;
                                    case 8:
                                        tmp = 1;
                                        break;
                                    case 16:
                                        tmp = 2;
                                        break;
                                    case 32:
                                        tmp = 3;
                                        break;
                                    case 64:
                                        tmp = 4;
                                        break;
                                    case 128:
                                        tmp = 5;
                                        break;
                                    case 256:
                                        tmp = 6;
                                        break;
                                    case 512:
                                        tmp = 7;
                                        break;
                                    case 4096:
                                    case 262144:
                                        Game.switchPhase(6);
                                        tmp = -3;
                                        break;
                                    case 8192:
                                        tmp = -2;
                                        break;
                                }

                                if (tmp > -1)
                                {
                                    Game.vars[5] = tmp;
                                    if (Game.held == 0)
                                    {
                                        // A repeat press of the same row before the timer commits
                                        // cycles to the next letter of that row, in place. It
                                        // wraps to the first entry at the row end or at a '!'
                                        // entry, and the timer restarts so the cycle can go on.
                                        if (Game.vars[5] == Game.vars[6] && tmp != 8)
                                        {
                                            Game.vars[7]++;
                                            if (Game.vars[7] >= Game.letters[Game.vars[5]].length
                                                    || Game.letters[Game.vars[5]][Game.vars[7]] == '!')
                                            {
                                                Game.vars[7] = 0;
                                            }
                                            Game.vars[10] = 0;
                                            // substring(vars[8] + 1, length) needs vars[8] below
                                            // the input length, so position 8 only appends.
                                            if (Game.vars[8] < 8)
                                            {
                                                Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                        .append(Game.letters[Game.vars[5]][Game.vars[7]])
                                                        .append(Game.input.substring(Game.vars[8] + 1, Game.input.length()))
                                                        .toString();
                                            }
                                            else
                                            {
                                                Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                        .append(Game.letters[Game.vars[5]][Game.vars[7]]).toString();
                                            }
                                        }
                                        else if (Game.vars[8] == 0 && Game.vars[6] < 0)
                                        {
                                            // At position 0 with no previous row, the first press
                                            // writes its letter at position 0 without advancing.
                                            Game.vars[10] = 0;
                                            if (Game.vars[8] < 8)
                                            {
                                                Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                        .append(Game.letters[Game.vars[5]][Game.vars[7]])
                                                        .append(Game.input.substring(Game.vars[8] + 1, Game.input.length()))
                                                        .toString();
                                            }
                                            else
                                            {
                                                Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                        .append(Game.letters[Game.vars[5]][Game.vars[7]]).toString();
                                            }
                                        }
                                        else if (Game.vars[8] < 8)
                                        {
                                            // A press on a different row advances first, up to
                                            // position 7, and starts that row at its first letter.
                                            // For example "A-------" at position 0 followed by a
                                            // row 1 press gives "AD------" at position 1. At
                                            // position 7 the last letter is overwritten instead.
                                            if (Game.vars[8] < 7)
                                            {
                                                Game.vars[8]++;
                                            }
                                            Game.vars[10] = 0;
                                            Game.vars[7] = 0;
                                            Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                    .append(Game.letters[Game.vars[5]][Game.vars[7]])
                                                    .append(Game.input.substring(Game.vars[8] + 1, Game.input.length()))
                                                    .toString();
                                        }
                                    }
                                    else if (Game.held == 1 && Game.vars[8] < 8)
                                    {
                                        // After the timer committed a letter, the next press
                                        // writes the first letter of the new row at the position
                                        // the commit moved to.
                                        Game.vars[10] = 0;
                                        Game.vars[7] = 0;
                                        Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                .append(Game.letters[Game.vars[5]][Game.vars[7]])
                                                .append(Game.input.substring(Game.vars[8] + 1, Game.input.length())).toString();
                                        Game.held = 0;
                                    }
                                    // Kept so the next press can tell a repeat of the same row
                                    // from a new one.
                                    Game.vars[6] = Game.vars[5];
                                }

                                // Delete: if the current position is still blank, first step back
                                // onto the last entered letter, then blank it and move one further
                                // back. For example "AB------" at position 1 becomes "A-------" at
                                // position 0. With nothing left to step back from at position 0,
                                // the field returns to the placeholder and vars[6] to -1, so the
                                // next press starts fresh.
                                if (tmp == -2)
                                {
                                    int counter = 0;
                                    char ch;
                                    if ((ch = Game.input.charAt(Game.vars[8])) == '-' && Game.vars[8] > 0)
                                    {
                                        Game.vars[8]--;
                                        Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                .append("-").append(Game.input.substring(Game.vars[8] + 1, Game.input.length()))
                                                .toString();
                                    }

                                    if (Game.vars[8] < 8)
                                    {
                                        Game.input = (new StringBuffer()).append(Game.input.substring(0, Game.vars[8]))
                                                .append("-").append(Game.input.substring(Game.vars[8] + 1, Game.input.length()))
                                                .toString();
                                    }
                                    else
                                    {
                                        Game.input = (new StringBuffer())
                                                .append(Game.input.substring(0, (Game.vars[8] - 1))).append("-").toString();
                                    }

                                    Game.vars[10] = 0;
                                    Game.vars[7] = 0;
                                    Game.held = 0;

                                    boolean flag = false;
                                    if (Game.vars[8] > 0)
                                    {
                                        Game.vars[8]--;
                                        flag = true;
                                    }

                                    Game.vars[6] = -2;
                                    if (Game.vars[8] == 0 && !flag)
                                    {
                                        Game.input = "?-------";
                                        Game.vars[6] = -1;
                                    }
                                }

                                // Confirm leaves entry mode. An input that is untouched or starts
                                // with '?' or '-' is dropped, and text falls back to nameA or
                                // nameB depending on cfg[0]. Otherwise input is cut after the
                                // current position, dropping the trailing '-' fill: "AB------" at
                                // position 1 becomes "AB". The menu layout and all entry state are
                                // then reset.
                                if (tmp == -3)
                                {
                                    Game.busy = 0;
                                    Game.flagClear = 1;
                                    if (Game.input.compareTo("?-------") == 0 || Game.input.charAt(0) == '?'
                                            || Game.input.charAt(0) == '-')
                                    {
                                        if (Game.cfg[0] == 0)
                                        {
                                            Game.text = Game.nameA;
                                        }
                                        else
                                        {
                                            Game.text = Game.nameB;
                                        }
                                    }
                                    else if (Game.vars[8] <= 7)
                                    {
                                        if (Game.input.charAt(Game.vars[8]) != '-')
                                        {
                                            Game.input = Game.input.substring(0, Game.vars[8] + 1);
                                        }
                                        else
                                        {
                                            Game.input = Game.input.substring(0, Game.vars[8]);
                                        }
                                    }

                                    Game.menuMode = 1;
                                    Game.menuY = 95;
                                    Game.dirty = true;
                                    Game.vars[6] = -1;
                                    Game.vars[10] = 0;
                                    Game.vars[8] = 0;
                                    Game.vars[7] = 0;
                                    Game.vars[9] = 0;
                                    Game.vars[10] = 0;
                                }
                            }
                            else
                            {
                                // Entry starts from the 8-character placeholder; the edits above
                                // keep that length, which their substring bounds depend on.
                                if ((Game.keys & 0x40020) > 0)
                                {
                                    Game.busy = 1;
                                    Game.input = "?-------";
                                    Game.menuMode = 13;
                                    Game.menuY = 3;
                                    Game.dirty = true;
                                }
                                
                                // This goes to phase 12 and stores 31 in phase[8], so leaving the
                                // screen shown in phase 1 continues in phase 31, which starts the
                                // game with the current settings.
                                if ((Game.keys & 0x1000) != 0)
                                {
                                    Game.switchPhase(6);
                                    Game.phase[0] = 12;
                                    Game.phase[8] = 31;
                                    Game.vars[0] = 15;
                                    Game.vars[1] = 18;
                                    Game.dirty = true;
                                }

                                else if ((Game.keys & 0x2000) != 0)
                                {
                                    // Outside entry this key leaves for STATE_POST_ENTRY sub 3;
                                    // during entry the same key deletes. The exit from the other
                                    // rows below also turns sound off and sets mode 0, which this
                                    // path does not.
                                    Game.pendingSwitch = true;
                                    setNextState(STATE_POST_ENTRY, 3);
                                }
                            }
                        }
                        else
                        {   
                            if ((Game.keys & 0x1000) != 0)
                            {
                                Game.switchPhase(6);
                                Game.phase[0] = 12;
                                Game.phase[8] = 31;
                                Game.vars[0] = 15;
                                Game.vars[1] = 18;
                                Game.dirty = true;
                            }
                            
                            if ((Game.keys & 0x2000) != 0)
                            {
                                Game.pendingSwitch = true;
                                Game.setSound(false);
                                Game.setMode(0);
                                setNextState(STATE_POST_ENTRY, 3);
                            }
                        }

                        // The busy == 0 tests here and below stop the letter keys 4, 16, 64 and
                        // 256 from also moving the menu or changing values during text entry,
                        // because those keys overlap these masks.
                        if ((Game.keys & 0x40020) > 0 && Game.busy == 0)
                        {
                            switch (Game.vars[3])
                            {
                                case 3:
                                    Game.saveSlot();
                                    break;
                            }
                        }

                        // Menu rows 0 to 10 wrap in both directions. vars[4] keeps the row just
                        // left so drawing can repaint both.
                        if ((Game.keys & 0x4004) > 0 && Game.busy == 0)
                        {
                            Game.flagMove = 1;
                            Game.vars[4] = Game.vars[3];
                            Game.vars[3]--;
                            if (Game.vars[3] < 0)
                            {
                                Game.vars[3] = 10;
                            }
                            Game.dirty = true;
                        }
                        else if ((Game.keys & 0x20100) > 0 && Game.busy == 0)
                        {
                            Game.flagMove = 1;
                            Game.vars[4] = Game.vars[3];
                            Game.vars[3]++;
                            if (Game.vars[3] > 10)
                            {
                                Game.vars[3] = 0;
                            }
                            Game.dirty = true;
                        }

                        // Left or right on a value row. Rows 4, 6, 8 and 10 step cursorVals[0..3]
                        // and copy the result into cfg[1], cfg[3], cfg[5] and cfg[7]. Rows 5, 7
                        // and 9 step cfg[2], cfg[4] and cfg[6] directly. Every change returns to
                        // phase 11 on the next step.
                        if ((Game.keys & 0x8010) > 0 && Game.busy == 0)
                        {
                            if (Game.vars[4] != 1)
                            {
                                Game.flagAction = 1;
                            }

                            switch (Game.vars[3])
                            {
                                case 0:
                                {
                                    // Row 0 toggles cfg[0] between 0 and 1, which switches the
                                    // record read from each pair, and restarts at cursor 0. text
                                    // is swapped to the other default name unless it is the empty
                                    // literal used for entered input.
                                    if (Game.cfg[0] == 0)
                                    {
                                        Game.cfg[0] = 1;
                                        if (Game.text != "")
                                        {
                                            Game.text = Game.nameB;
                                        }
                                    }
                                    else
                                    {
                                        Game.cfg[0] = 0;
                                        if (Game.text != "")
                                        {
                                            Game.text = Game.nameA;
                                        }
                                    }
                                    Game.cursor = 0;
                                    if (Game.cursor < 0)
                                    {
                                        Game.cursor = ((Game.levelData.length / 11) >> 1) - 1;
                                    }

                                    int cursor = ((Game.cursor << 1) + 1) * 11;
                                    if (Game.cfg[0] == 0)
                                    {
                                        cursor = (Game.cursor << 1) * 11;
                                    }

                                    Game.cfg[1] = Game.levelData[cursor + 2];
                                    Game.cursorVals[0] = Game.cfg[1];

                                    // In mode 1 cfg[2] starts at 3 instead of the record value.
                                    if (Game.cfg[0] == 1)
                                    {
                                        Game.cfg[2] = 3;
                                    }
                                    else
                                    {
                                        Game.cfg[2] = Game.levelData[cursor + 3];
                                    }

                                    Game.cfg[3] = Game.levelData[cursor + 4];
                                    Game.cursorVals[1] = Game.cfg[3];
                                    Game.cfg[4] = Game.levelData[cursor + 5];
                                    Game.cfg[5] = Game.levelData[cursor + 6];
                                    Game.cursorVals[2] = Game.cfg[5];
                                    Game.cfg[6] = Game.levelData[cursor + 7];
                                    Game.cfg[7] = Game.levelData[cursor + 8];
                                    Game.cursorVals[3] = Game.cfg[7];
                                    Game.cfg[8] = Game.levelData[cursor + 9];
                                    Game.cfg[9] = Game.levelData[cursor + 10];
                                    Game.cursorVals[4] = Game.cfg[9];

                                    // setMode is only called on a mode toggle, not when the cursor
                                    // moves.
                                    Game.setMode(Game.cfg[0]);
                                    Game.dirty = true;
                                    Game.phase[0] = 11;
                                    break;
                                }

                                case 2:
                                {
                                    // The cursor wraps within the number of record pairs. An
                                    // 88-byte levelData holds 8 records, that is 4 pairs, so the
                                    // cursor runs 0 to 3.
                                    Game.cursor--;

                                    if (Game.cursor < 0)
                                    {
                                        Game.cursor = ((Game.levelData.length / 11) >> 1) - 1;
                                    }

                                    int cursor = ((Game.cursor << 1) + 1) * 11;
                                    if (Game.cfg[0] == 0)
                                    {
                                        cursor = (Game.cursor << 1) * 11;
                                    }

                                    Game.cfg[1] = Game.levelData[cursor + 2];
                                    Game.cursorVals[0] = Game.cfg[1];

                                    if (Game.cfg[0] == 1)
                                    {
                                        Game.cfg[2] = 3;
                                    }
                                    else
                                    {
                                        Game.cfg[2] = Game.levelData[cursor + 3];
                                    }

                                    Game.cfg[3] = Game.levelData[cursor + 4];
                                    Game.cursorVals[1] = Game.cfg[3];

                                    Game.cfg[4] = Game.levelData[cursor + 5];
                                    Game.cfg[5] = Game.levelData[cursor + 6];
                                    Game.cursorVals[2] = Game.cfg[5];

                                    Game.cfg[6] = Game.levelData[cursor + 7];
                                    Game.cfg[7] = Game.levelData[cursor + 8];
                                    Game.cursorVals[3] = Game.cfg[7];

                                    Game.cfg[8] = Game.levelData[cursor + 9];
                                    Game.cfg[9] = Game.levelData[cursor + 10];
                                    Game.cursorVals[4] = Game.cfg[9];
                                    
                                    Game.dirty = true;
                                    Game.phase[0] = 11;
                                    break;
                                }

                                case 4:
                                    // This value runs 0 to 4; the other three cursorVals rows run
                                    // 0 to 15.
                                    Game.cursorVals[0] = Game.cursorVals[0] - 1;
                                    if (Game.cursorVals[0] < 0)
                                    {
                                        Game.cursorVals[0] = 4;
                                    }
                                    Game.cfg[1] = (byte) Game.cursorVals[0];
                                    Game.phase[0] = 11;
                                    break;

                                case 5:
                                    // In mode 1 the value skips 1, so stepping down runs 3, 2, 0,
                                    // 3; in mode 0 it runs 2, 1, 0, 2. cfg holds signed bytes, so
                                    // 0 - 1 gives -1 and the wrap test catches it.
                                    Game.cfg[2] = (byte) (Game.cfg[2] - 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[2] == 1)
                                        {
                                            Game.cfg[2] = 0;
                                        }
                                        if (Game.cfg[2] < 0)
                                        {
                                            Game.cfg[2] = 3;
                                        }
                                    }
                                    else if (Game.cfg[2] < 0)
                                    {
                                        Game.cfg[2] = 2;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 6:
                                    Game.cursorVals[1] = Game.cursorVals[1] - 1;
                                    if (Game.cursorVals[1] < 0)
                                    {
                                        Game.cursorVals[1] = 15;
                                    }
                                    Game.cfg[3] = (byte) Game.cursorVals[1];
                                    Game.phase[0] = 11;
                                    break;

                                case 7:
                                    Game.cfg[4] = (byte) (Game.cfg[4] - 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[4] == 1)
                                        {
                                            Game.cfg[4] = 0;
                                        }
                                        if (Game.cfg[4] < 0)
                                        {
                                            Game.cfg[4] = 3;
                                        }
                                    }
                                    else if (Game.cfg[4] < 0)
                                    {
                                        Game.cfg[4] = 2;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 8:
                                    Game.cursorVals[2] = Game.cursorVals[2] - 1;
                                    if (Game.cursorVals[2] < 0)
                                    {
                                        Game.cursorVals[2] = 15;
                                    }
                                    Game.cfg[5] = (byte) Game.cursorVals[2];
                                    Game.phase[0] = 11;
                                    break;

                                case 9:
                                    Game.cfg[6] = (byte) (Game.cfg[6] - 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[6] == 1)
                                        {
                                            Game.cfg[6] = 0;
                                        }
                                        if (Game.cfg[6] < 0)
                                        {
                                            Game.cfg[6] = 3;
                                        }
                                    }
                                    else if (Game.cfg[6] < 0)
                                    {
                                        Game.cfg[6] = 2;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 10:
                                    Game.cursorVals[3] = Game.cursorVals[3] - 1;
                                    if (Game.cursorVals[3] < 0)
                                    {
                                        Game.cursorVals[3] = 15;
                                    }
                                    Game.cfg[7] = (byte) Game.cursorVals[3];
                                    Game.phase[0] = 11;
                                    break;

                            }
                        }
                        else if ((Game.keys & 0x10040) > 0 && Game.busy == 0)
                        {
                            if (Game.vars[4] != 1)
                            {
                                Game.flagAction = 1;
                            }

                            switch (Game.vars[3])
                            {
                                case 0:
                                {
                                    if (Game.cfg[0] == 0)
                                    {
                                        Game.cfg[0] = 1;
                                        if (Game.text != "")
                                        {
                                            Game.text = Game.nameB;
                                        }
                                    }
                                    else
                                    {
                                        Game.cfg[0] = 0;
                                        if (Game.text != "")
                                        {
                                            Game.text = Game.nameA;
                                        }
                                    }
                                    Game.cursor = 0;

                                    if (Game.cursor < 0)
                                    {
                                        Game.cursor = ((Game.levelData.length / 11) >> 1) - 1;
                                    }

                                    int cursor = ((Game.cursor << 1) + 1) * 11;
                                    if (Game.cfg[0] == 0)
                                    {
                                        cursor = (Game.cursor << 1) * 11;
                                    }

                                    Game.cfg[1] = Game.levelData[cursor + 2];
                                    Game.cursorVals[0] = Game.cfg[1];

                                    if (Game.cfg[0] == 1)
                                    {
                                        Game.cfg[2] = 3;
                                    }
                                    else
                                    {
                                        Game.cfg[2] = Game.levelData[cursor + 3];
                                    }

                                    Game.cfg[3] = Game.levelData[cursor + 4];
                                    Game.cursorVals[1] = Game.cfg[3];

                                    Game.cfg[4] = Game.levelData[cursor + 5];
                                    Game.cfg[5] = Game.levelData[cursor + 6];
                                    Game.cursorVals[2] = Game.cfg[5];

                                    Game.cfg[6] = Game.levelData[cursor + 7];
                                    Game.cfg[7] = Game.levelData[cursor + 8];
                                    Game.cursorVals[3] = Game.cfg[7];

                                    Game.cfg[8] = Game.levelData[cursor + 9];
                                    Game.cfg[9] = Game.levelData[cursor + 10];
                                    Game.cursorVals[4] = Game.cfg[9];

                                    Game.setMode(Game.cfg[0]);
                                    Game.dirty = true;
                                    Game.phase[0] = 11;
                                    break;
                                }

                                case 2:
                                {
                                    Game.cursor++;

                                    if (Game.cursor > ((Game.levelData.length / 11) >> 1) - 1)
                                    {
                                        Game.cursor = 0;
                                    }

                                    int cursor = ((Game.cursor << 1) + 1) * 11;
                                    if (Game.cfg[0] == 0)
                                    {
                                        cursor = (Game.cursor << 1) * 11;
                                    }

                                    Game.cfg[1] = Game.levelData[cursor + 2];
                                    Game.cursorVals[0] = Game.cfg[1];

                                    if (Game.cfg[0] == 1)
                                    {
                                        Game.cfg[2] = 3;
                                    }
                                    else
                                    {
                                        Game.cfg[2] = Game.levelData[cursor + 3];
                                    }

                                    Game.cfg[3] = Game.levelData[cursor + 4];
                                    Game.cursorVals[1] = Game.cfg[3];

                                    Game.cfg[4] = Game.levelData[cursor + 5];
                                    Game.cfg[5] = Game.levelData[cursor + 6];
                                    Game.cursorVals[2] = Game.cfg[5];

                                    Game.cfg[6] = Game.levelData[cursor + 7];
                                    Game.cfg[7] = Game.levelData[cursor + 8];
                                    Game.cursorVals[3] = Game.cfg[7];

                                    Game.cfg[8] = Game.levelData[cursor + 9];
                                    Game.cfg[9] = Game.levelData[cursor + 10];
                                    Game.cursorVals[4] = Game.cfg[9];

                                    Game.dirty = true;
                                    Game.phase[0] = 11;
                                    break;
                                }

                                case 4:
                                    Game.cursorVals[0] = Game.cursorVals[0] + 1;
                                    if (Game.cursorVals[0] >= 5)
                                    {
                                        Game.cursorVals[0] = 0;
                                    }
                                    Game.cfg[1] = (byte) Game.cursorVals[0];
                                    Game.phase[0] = 11;
                                    break;

                                case 5:
                                    // The reverse of the step down. In mode 1 the cycle is 0, 2,
                                    // 3, 0, with 1 jumped over to 2; in mode 0 it is 0, 1, 2, 0.
                                    Game.cfg[2] = (byte) (Game.cfg[2] + 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[2] == 1)
                                        {
                                            Game.cfg[2] = 2;
                                        }
                                        else if (Game.cfg[2] == 2)
                                        {
                                            Game.cfg[2] = 3;
                                        }

                                        if (Game.cfg[2] >= 4)
                                        {
                                            Game.cfg[2] = 0;
                                        }
                                    }
                                    else if (Game.cfg[2] >= 3)
                                    {
                                        Game.cfg[2] = 0;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 6:
                                    Game.cursorVals[1] = Game.cursorVals[1] + 1;
                                    if (Game.cursorVals[1] >= 16)
                                    {
                                        Game.cursorVals[1] = 0;
                                    }
                                    Game.cfg[3] = (byte) Game.cursorVals[1];
                                    Game.phase[0] = 11;
                                    break;

                                case 7:
                                    Game.cfg[4] = (byte) (Game.cfg[4] + 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[4] == 1)
                                        {
                                            Game.cfg[4] = 2;
                                        }
                                        else if (Game.cfg[4] == 2)
                                        {
                                            Game.cfg[4] = 3;
                                        }

                                        if (Game.cfg[4] >= 4)
                                        {
                                            Game.cfg[4] = 0;
                                        }
                                    }
                                    else if (Game.cfg[4] >= 3)
                                    {
                                        Game.cfg[4] = 0;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 8:
                                    Game.cursorVals[2] = Game.cursorVals[2] + 1;
                                    if (Game.cursorVals[2] >= 16)
                                    {
                                        Game.cursorVals[2] = 0;
                                    }
                                    Game.cfg[5] = (byte) Game.cursorVals[2];
                                    Game.phase[0] = 11;
                                    break;

                                case 9:
                                    Game.cfg[6] = (byte) (Game.cfg[6] + 1);
                                    if (Game.cfg[0] == 1)
                                    {
                                        if (Game.cfg[6] == 1)
                                        {
                                            Game.cfg[6] = 2;
                                        }
                                        else if (Game.cfg[6] == 2)
                                        {
                                            Game.cfg[6] = 3;
                                        }

                                        if (Game.cfg[6] >= 4)
                                        {
                                            Game.cfg[6] = 0;
                                        }
                                    }
                                    else if (Game.cfg[6] >= 3)
                                    {
                                        Game.cfg[6] = 0;
                                    }
                                    Game.phase[0] = 11;
                                    break;

                                case 10:
                                    Game.cursorVals[3] = Game.cursorVals[3] + 1;
                                    if (Game.cursorVals[3] >= 16)
                                    {
                                        Game.cursorVals[3] = 0;
                                    }
                                    Game.cfg[7] = (byte) Game.cursorVals[3];
                                    Game.phase[0] = 11;
                                    break;

                            }
                        }
                        break;
                    }
                    
                
                    case 31:
                    {
                        // phase[1] chooses between starting the game (0) and returning to the menu
                        // (1); phase 12 sets it to 1.
                        switch (Game.phase[1])
                        {
                            case 0:
                            {
                                Game.reset();
                                Painter.clearScreen();

                                String text = null;
                                // An empty-literal text means the user entered a name; otherwise
                                // the default name for the current mode is stored.
                                if (Game.text == "")
                                {
                                    text = Game.input;
                                }
                                else if (Game.cfg[0] == 0)
                                {
                                    text = Game.nameA;
                                }
                                else
                                {
                                    text = Game.nameB;
                                }

                                // The name is stored as 16-bit characters, low byte first, from
                                // cfg[10]. Only cfg[10..29] is cleared, which is room for ten
                                // characters. For example 'A' (0x41) gives cfg[10] = 0x41 and
                                // cfg[11] = 0.
                                for (int i = 0; i < 20; i++)
                                {
                                    Game.cfg[10 + i] = 0;
                                }

                                for (int i = 0; i < text.length(); i++)
                                {
                                    char ch = text.charAt(i);
                                    Game.cfg[10 + i * 2] = (byte) (ch & 0xFF);
                                    Game.cfg[10 + (i * 2) + 1] = (byte) ((ch >> 8) & 0xFF);
                                }

                                Game.timerA = 250;
                                Game.timerB = 250;
                                Game.scrollX = 0;
                                Game.scrollY = 0;
                                Game.hold = 0;
                                Game.cfg[86] = 127;
                                // initFlag makes the next visit to phase 11 reload the record
                                // instead of keeping the edited values.
                                Game.initFlag = 1;
                                Game.anim = 0;
                                // Snapshot of the chosen settings: cfg[90..96] gets cfg[2..7] and
                                // cfg[9], with cfg[8] left out. cfg[1500..1509] then gets
                                // cfg[0..9], so cfg must hold at least 1510 entries.
                                Game.cfg[90] = Game.cfg[2];
                                Game.cfg[91] = Game.cfg[3];
                                Game.cfg[92] = Game.cfg[4];
                                Game.cfg[93] = Game.cfg[5];
                                Game.cfg[94] = Game.cfg[6];
                                Game.cfg[95] = Game.cfg[7];
                                Game.cfg[96] = Game.cfg[9];

                                Game.cfg[1500] = Game.cfg[0];
                                Game.cfg[1501] = Game.cfg[1];
                                Game.cfg[1502] = Game.cfg[2];
                                Game.cfg[1503] = Game.cfg[3];
                                Game.cfg[1504] = Game.cfg[4];
                                Game.cfg[1505] = Game.cfg[5];
                                Game.cfg[1506] = Game.cfg[6];
                                Game.cfg[1507] = Game.cfg[7];
                                Game.cfg[1508] = Game.cfg[8];
                                Game.cfg[1509] = Game.cfg[9];

                                if (Game.cfg[78] == 1)
                                {
                                    Game.applySettings();
                                }

                                Game.anim = 0;
                                // Same transition as STATE_POST_ENTRY with sub 4.
                                setNextState(98, 4); // STATE_POST_ENTRY, 4
                                break;
                            }
                            case 1:   
                                Game.phase[0] = 11;
                                break;
                        }
                        Game.dirty = true;
                        break;
                    }
                    
                    default:
                        break;
                }
                break;

            case 2: // drawing
                switch (Game.phase[0])
                {
                    // SUB_INIT and SUB_UI are 0 and 1, so here they match phase 0, the menu, and
                    // phase 1, the screen.
                    case SUB_INIT:
                    {
                        // A dirty frame repaints everything. Otherwise only the parts flagged
                        // since the last frame are drawn, and each flag is cleared once used.
                        if (Game.dirty == true)
                        {
                            Game.updateHud();
                            Painter.flush();
                        }
                        else
                        {
                            if (Game.busy == 1)
                            {
                                Painter.drawOne();
                            }

                            if (Game.flagClear == 1)
                            {
                                Painter.drawOne();
                                Game.flagClear = 0;
                            }

                            // Repaints both the row entered (vars[3]) and the row left (vars[4]);
                            // only rows 0 to 3 have their own painter.
                            if (Game.flagMove == 1)
                            {
                                Game.flagMove = 0;
                                switch (Game.vars[3])
                                {
                                    case 0:
                                        Painter.drawZero();
                                        break;
                                    case 1:
                                        Painter.drawOne();
                                        break;
                                    case 2:
                                        Painter.drawTwo();
                                        break;
                                    case 3:
                                        Painter.drawThree(false);
                                        break;
                                }

                                switch (Game.vars[4])
                                {
                                    case 0:
                                        Painter.drawZero();
                                        break;
                                    case 1:
                                        Painter.drawOne();
                                        break;
                                    case 2:
                                        Painter.drawTwo();
                                        break;
                                    case 3:
                                        Painter.drawThree(false);
                                        break;
                                }
                            }

                            // Rows 4, 6, 8 and 10 map to cursorX 0 to 3, matching the cursorVals
                            // index they step; rows 5, 7 and 9 set soundMode instead. flagRedraw
                            // is then set so the status is drawn in this same frame.
                            if (Game.flagAction == 1)
                            {
                                Game.flagAction = 0;

                                switch (Game.vars[3])
                                {
                                    case 0:
                                        Painter.drawZero();
                                        break;
                                    case 1:
                                        Painter.drawOne();
                                        break;
                                    case 2:
                                        Painter.drawTwo();
                                        break;
                                    case 3:
                                        Painter.drawThree(false);
                                        break;
                                    case 4:
                                        Game.cursorX = 0;
                                        break;

                                    case 6:
                                        Game.cursorX = 1;
                                        break;

                                    case 8:
                                        Game.cursorX = 2;
                                        break;

                                    case 10:
                                        Game.cursorX = 3;
                                        break;
                                    case 5:
                                    case 7:
                                    case 9:
                                        Game.soundMode = 1;
                                        break;
                                }

                                Game.flagRedraw = 1;

                            }

                            if (Game.flagRedraw == 1)
                            {
                                Game.flagRedraw = 0;
                                Painter.drawStatus();
                            }
                        }

                        Painter.flush();
                        Painter.drawOverlay();

                        switch (Game.vars[3])
                        {
                            case 0:
                                Painter.drawZero();
                                // tick % 5 shifts the icon between x 206 and 210.
                                Game.drawer.draw(Game.icon, 206 + Game.tick % 5, 166, 35, 0, 0, 0);
                                break;

                            case 1:
                                Painter.drawOne();
                                break;

                            case 2:
                            {
                                Painter.drawTwo();
                                // wobble needs at least 8 entries. The two icons move by the same
                                // amount in opposite directions, at 97 - i and 200 + i.
                                int i = Game.wobble[Game.tick % 8];
                                Game.drawer.draw(Game.icon, 355, 97 - i, 0x4D, 0, 0, 0);
                                Game.drawer.draw(Game.icon, 355, 200 + i, 0x4D, 1, 0, 0);
                                break;
                            }
                            case 3:
                                Painter.drawThree(false);
                                break;
                        }
                        break;
                    }
                    case SUB_UI:
                    {
                        if (Game.dirty == true)
                        {
                            Game.updateHud();
                            Painter.drawOverlay();
                        }

                        Screens.drawScreen(Game.icon, 15);
                        break;
                    }
                    default:
                        // Other phases draw nothing and return before dirty is cleared, so a
                        // pending redraw lasts until phase 0 or 1 is drawn.
                        return;
                }
                
                // dirty is cleared only after phase 0 or 1 has drawn.
                Game.dirty = false;         
                break;

            // Drops the menu arrays. initFlag = 1 makes the next phase 11 reload settings from
            // levelData.
            case 3: // release
                Game.cursorVals = null;
                Game.cache = null;
                Game.letters = (char[][]) null;
                Game.initFlag = 1;
                Game.paused = false;
                break;

            // Loading takes two steps chosen by loadStep, and any other loadStep does nothing.
            // Step 0 allocates sprites, phase (9 entries, up to phase[8]) and vars (16 entries, up
            // to vars[15]), then returns after resetState. Step 1 builds the entry tables and
            // enters phase 11.
            case STATE_LOAD_FONTS:
                switch (Game.loadStep)
                {
                    default:
                        return;
                    case SUB_INIT:
                        Game.sprites = new Sprite[3];
                        Game.phase = new byte[9];
                        Game.vars = new int[16];
                        Game.sprites[0] = Game.loadSprite(124, 1, false);
                        Game.sprites[1] = Game.loadSprite(125, 65535, false);
                        Game.sprites[2] = Game.loadSprite(126, 31, false);
                        // Phase 11 halves this to pick sprite frame 3.
                        Game.vars[15] = 6;
                        resetState();
                        return;
                    case SUB_UI:
                        Game.cfg[112] = 0;
                        break;
                }
                Game.cursorVals = new int[5];
                // Each row lists the letters for one key, and cycling through a row stops at a '!'
                // entry or after 4 entries. Row 8 has only its first entry set and the rest keep
                // char 0; keys reach only rows 0 to 7.
                Game.letters = new char[9][4];
                Game.letters[0][0] = 'A';
                Game.letters[0][1] = 'B';
                Game.letters[0][2] = 67;
                Game.letters[0][3] = 33;
                Game.letters[1][0] = 'D';
                Game.letters[1][1] = 'E';
                Game.letters[1][2] = 70;
                Game.letters[1][3] = 33;
                Game.letters[2][0] = 71;
                Game.letters[2][1] = 'H';
                Game.letters[2][2] = 73;
                Game.letters[2][3] = 33;
                Game.letters[3][0] = 'J';
                Game.letters[3][1] = 'K';
                Game.letters[3][2] = 'L';
                Game.letters[3][3] = 33;
                Game.letters[4][0] = 'M';
                Game.letters[4][1] = 78;
                Game.letters[4][2] = 'O';
                Game.letters[4][3] = 33;
                Game.letters[5][0] = 80;
                Game.letters[5][1] = 'Q';
                Game.letters[5][2] = 82;
                Game.letters[5][3] = 'S';
                Game.letters[6][0] = 'T';
                Game.letters[6][1] = 'U';
                Game.letters[6][2] = 86;
                Game.letters[6][3] = 33;
                Game.letters[7][0] = 87;
                Game.letters[7][1] = 88;
                Game.letters[7][2] = 89;
                Game.letters[7][3] = 90;
                Game.letters[8][0] = ' ';
                Game.cache = new int[11];
                Painter.initFonts();
                Game.phase[0] = 11;
                // text starts from the same resource as nameA, matching cfg[0] = 0 below.
                Game.text = Game.readString(Game.resources, 135);
                Game.nameA = Game.readString(Game.resources, 135);
                Game.nameB = Game.readString(Game.resources, 136);
                // No key row has been used yet, so the entry timer stays idle.
                Game.vars[6] = -1;
                Game.paused = false;
                Game.cfg[0] = 0;
                Game.phase[0] = 11;
                Game.dirty = true;
                break;
                
        }
    }
}
