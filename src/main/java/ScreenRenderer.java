import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    /** Draw the option panel with animated arrows and the blinking status text. */
    public static void drawTimerPanel() {
        Game.font.setFont(1);
        if (Game.vars[3] == 1) {
            Game.screenGraphics.setColor(Game.panelColor);
            Game.screenGraphics.fillRect(2, 40, 28, 25);
            Game.screenGraphics.fillRect(210, 40, 28, 25);
            // animTimer is shared with drawSlider. Below 500 arrow frame 7 is shown, from 500
            // frame 8. It resets once past 1000.
            Game.animTimer = (int)(Game.animTimer + Game.frameDelta);
            if (Game.vars[9] != 1) {
                if (Game.animTimer < 500) {
                    Game.iconSheet.drawFrame(Game.screenGraphics, 7, 36, 77, 0, 0, 0);
                    Game.iconSheet.drawFrame(Game.screenGraphics, 7, 241, 77, 0, 0, 0);
                } else {
                    Game.iconSheet.drawFrame(Game.screenGraphics, 8, 36, 77, 0, 0, 0);
                    Game.iconSheet.drawFrame(Game.screenGraphics, 8, 241, 77, 0, 0, 0);
                }
            } else if (Game.vars[9] == 1) {
                // The wave offset is added on the left and subtracted on the right, so the two
                // arrows move as mirror images.
                int wave = Game.waveTable[Game.frameCounter % 8];
                Game.font.setFont(1);
                Game.screenGraphics.setColor(Game.panelColor);
                Painter.drawArrowButton(Game.screenGraphics, 19 + wave, 55, 8, 1, Game.colorDark);
                Painter.drawArrowButton(Game.screenGraphics, 219 - wave, 55, 8, 3, Game.colorDark);
            }
            if (Game.animTimer > 1000) Game.animTimer = 0;
            drawPanel(Game.screenGraphics, 39, 48, 160, 18, true, 60);
        } else {
            drawPanel(Game.screenGraphics, 39, 48, 160, 18, false, 60);
        }
        Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 134), 40, 54, 4);
        // vars[11] is the blink timer for the status text. Below 500 one character is masked, and
        // the timer resets once past 1000.
        Game.vars[11] = (int)(Game.vars[11] + Game.frameDelta);
        if (Game.overlayText != "") {
            Game.font.drawString(Game.screenGraphics, Game.overlayText, 106, 54, 4);
        } else if (Game.vars[9] == 1) {
            if (Game.vars[11] < 500 && Game.hintEnabled == 1) {
                String s = "";
                // vars[8] is the character replaced by '?': "ABCDEFGH" with 2 gives "AB?DEFGH".
                // statusText must be longer than vars[8]. With vars[8] of 8 or more, s stays empty
                // and nothing shows during that half of the blink.
                if (Game.vars[8] < 8) {
                    if (Game.vars[8] < 7) {
                        String masked = Game.statusText.substring(0, Game.vars[8]);
                        masked += "?";
                        masked += Game.statusText.substring(Game.vars[8] + 1, Game.statusText.length());
                        s = masked;
                    } else if (Game.vars[8] == 7) {
                        // At index 7 only the prefix and '?' are kept, so the text is cut after
                        // position 7.
                        String masked = Game.statusText.substring(0, Game.vars[8]);
                        masked += "?";
                        s = masked;
                    } else {
                        s = Game.statusText;
                    }
                }
                Game.font.drawString(Game.screenGraphics, s, 106, 54, 4);
            } else {
                Game.font.drawString(Game.screenGraphics, Game.statusText, 106, 54, 4);
            }
            if (Game.vars[11] > 1000) {
                Game.vars[11] = 0;
            }
        } else {
            Game.font.drawString(Game.screenGraphics, Game.statusText, 106, 54, 4);
        }
    }

    /** Draw a rounded bar with a clipped, two-tone fill. */
    public static void drawPanel(Graphics graphics, int xPos, int yPos, int width, int height, boolean selected, int fillWidth) {
        int dark = Game.colorDark;
        int mid = Game.colorMid;
        if (selected) { dark = Game.colorSelDark; mid = Game.colorSelMid; }
        graphics.setColor(0);
        // The bar starts height/2 left of xPos and is width + height wide, with corner radius
        // height/2. For xPos 39 and height 18 it spans x 30..207.
        graphics.fillRoundRect(xPos - (height >> 1), yPos, width + height, height, height >> 1, height >> 1);
        graphics.setColor(16777215);
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // With fillWidth > 0 the mid colour is clipped to the first fillWidth pixels. With 0 or
        // less it covers the whole inner bar.
        if (fillWidth > 0) Game.applyClip(graphics, xPos - (height >> 1) + 1, yPos + 1, fillWidth + 0, height - 2);
        graphics.setColor(mid);
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // Subtraction binds tighter than >>, so this is (height - 2) / 2. For height 18 the dark
        // tone covers the top 8 of the 16 inner rows.
        if (fillWidth > 0) Game.applyClip(graphics, xPos - (height >> 1) + 1, yPos + 1, fillWidth + 0, height - 2 >> 1);
        else Game.applyClip(graphics, xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2 >> 1);
        graphics.setColor(dark);
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // Restores a full 240x320 clip. Without it, everything drawn after the panel would stay
        // confined to the fill area.
        Game.applyClip(graphics, 0, 0, 240, 320);
        if (fillWidth > 0) {
            graphics.setColor(0);
            // A black divider marks the end of the filled part.
            graphics.drawLine(xPos - (height >> 1) + fillWidth + 0, yPos + 1, xPos - (height >> 1) + fillWidth + 0, yPos - 1 + height);
        }
    }

    public static void drawStatusBar() {
        int wave = Game.waveTable[Game.frameCounter % 8];
        Game.font.setFont(1);
        if (Game.vars[3] == 0) {
            Game.screenGraphics.setColor(Game.panelColor);
            Game.screenGraphics.fillRect(12 + wave, 28, 12, 12);
            Game.screenGraphics.fillRect(212 - wave, 28, 12, 12);
            Painter.drawArrowButton(Game.screenGraphics, 19 + wave, 35, 8, 1, Game.colorDark);
            Painter.drawArrowButton(Game.screenGraphics, 219 - wave, 35, 8, 3, Game.colorDark);
            drawPanel(Game.screenGraphics, 39, 28, 160, 18, true, 60);
        } else {
            drawPanel(Game.screenGraphics, 39, 28, 160, 18, false, 60);
        }
        Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 124), 40, 34, 4);
        if (Game.flags[0] == 0) {
            Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 157), 96, 34, 4);
            Game.animSheet.drawFrame(Game.screenGraphics, 128, 166, 39, 0, 0, 0);
        } else {
            Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 158), 96, 34, 4);
            Game.animSheet.drawFrame(Game.screenGraphics, 127, 166, 39, 0, 0, 0);
        }
    }

    public static void drawSlider(boolean isSelected) {
        // Unselected draws 26px lower. iOffset is 49 when selected and 75 when not, giving panel y
        // 62 or 88 and label y 67 or 93.
        int iYPos = isSelected ? 35 : 9;
        int active = isSelected ? (Game.sliderSelected == 1 ? 1 : 0) : (Game.vars[3] == 3 ? 1 : 0);
        int iOffset = 84 - iYPos;
        Game.font.setFont(1);
        if (active != 0) {
            Game.screenGraphics.setColor(Game.panelColor);
            Game.screenGraphics.fillRect(2, iOffset - 14 + 20 + 0, 28, 25);
            Game.screenGraphics.fillRect(210, iOffset - 14 + 20 + 0, 28, 25);
            Game.animTimer = (int)(Game.animTimer + Game.frameDelta);
            if (Game.animTimer < 500) {
                Game.iconSheet.drawFrame(Game.screenGraphics, 7, 36, iOffset + 41 + 0, 0, 0, 0);
                Game.iconSheet.drawFrame(Game.screenGraphics, 7, 241, iOffset + 41 + 0, 0, 0, 0);
            } else {
                Game.iconSheet.drawFrame(Game.screenGraphics, 8, 36, iOffset + 41 + 0, 0, 0, 0);
                Game.iconSheet.drawFrame(Game.screenGraphics, 8, 241, iOffset + 41 + 0, 0, 0, 0);
            }
            if (Game.animTimer > 1000) Game.animTimer = 0;
            // fillWidth 0 gives a full-width fill with no divider.
            drawPanel(Game.screenGraphics, 39, iOffset - 7 + 20 + 0, 160, 16, true, 0);
        } else {
            drawPanel(Game.screenGraphics, 39, iOffset - 7 + 20 + 0, 160, 16, false, 0);
        }
        Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 129), 120, iOffset + 18, 1);
    }

    public static void drawMenu() {
        int row = 0;
        // The whole panel is repainted only when one of these requests is set. The single-row
        // indicator below is drawn on every call.
        if (Game.needsRedraw || Game.menuOpen == 1 || Game.menuRefresh == 1) {
            Game.screenGraphics.setColor(Game.colorBack);
            Game.screenGraphics.fillRoundRect(13, 107, 213, 174, 8, 8);
            Game.screenGraphics.setColor(Game.colorDark);
            Game.screenGraphics.fillRect(13, 112, 213, 12);
            Game.screenGraphics.setColor(Game.colorMid);
            Game.screenGraphics.fillRect(13, 117, 213, 7);
            Game.font.setFont(1);
            Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 156), 120, 112, 1);
            String[] labels = new String[5];
            labels[0] = Game.getText(Game.textTable, 151);
            labels[1] = Game.getText(Game.textTable, 152);
            labels[2] = Game.getText(Game.textTable, 153);
            labels[3] = Game.getText(Game.textTable, 154);
            labels[4] = Game.getText(Game.textTable, 155);
            while (row < 4) {
                Game.screenGraphics.setColor(Game.colorMid);
                // Row bands start at y = 140 + row * 35 and are 18px tall: row 0 at 140, row 1 at
                // 175.
                Game.screenGraphics.fillRect(88, 144 + (row * 35 - 4), 138, 18);
                // vars[3] from 4 to 10 selects a row: (vars[3] - 3) >> 1 gives 4→0, 5→1, 6→1, 7→2,
                // 8→2, 9→3, 10→3. Odd values light the row's own band. Even values light the 17px
                // strip below it.
                if (Game.vars[3] - 3 >> 1 == row && Game.vars[3] - 1 > 2) {
                    Game.screenGraphics.setColor(16777152);
                    if ((Game.vars[3] - 1) % 2 == 0) {
                        Game.screenGraphics.fillRect(88, 144 + (row * 35 - 4), 138, 18);
                    } else if (Game.vars[3] != 10) {
                        Game.screenGraphics.fillRect(88, 144 + (row * 35 - 4) + 17, 138, 17);
                    } else {
                        // The last strip (vars[3] == 10) is drawn shorter with a rounded bottom so
                        // it stays inside the panel's rounded corner.
                        Game.screenGraphics.fillRect(88, 144 + (row * 35 - 4) + 17, 138, 8);
                        Game.screenGraphics.fillRoundRect(88, 144 + (row * 35 - 4) + 17, 138, 17, 35, 8);
                    }
                }
                if (row == 0) {
                    Game.font.drawString(Game.screenGraphics, labels[row], 152, 147, 1);
                    Painter.drawIndicator(Game.screenGraphics, 155, 142 + row * 35 + 17, 5, 5, 13, Game.rowColors[row]);
                } else {
                    byte value = 0;
                    switch (row) {
                        case 1:
                            // When flags[0] == 1, stored values 3 and 2 show as 2 and 1. Other
                            // values show unchanged.
                            if (Game.flags[0] == 1) {
                                if (Game.flags[2] == 3) value = 2;
                                else if (Game.flags[2] == 2) value = 1;
                                else value = Game.flags[2];
                            } else value = Game.flags[2];
                            break;
                        case 2:
                            if (Game.flags[0] == 1) {
                                if (Game.flags[4] == 3) value = 2;
                                else if (Game.flags[4] == 2) value = 1;
                                else value = Game.flags[4];
                            } else value = Game.flags[4];
                            break;
                        case 3:
                            if (Game.flags[0] == 1) {
                                if (Game.flags[6] == 3) value = 2;
                                else if (Game.flags[6] == 2) value = 1;
                                else value = Game.flags[6];
                            } else value = Game.flags[6];
                            break;
                        case 4:
                            value = Game.flags[8];
                            break;
                        default:
                    }
                    // The byte is cast to int so it prints as a number, not a char.
                    Game.font.drawString(Game.screenGraphics, labels[row] + " " + (int)value, 152, 144 + row * 35 + 3, 1);
                    Painter.drawIndicator(Game.screenGraphics, 155, 142 + row * 35 + 17, 16, 5, 13, Game.rowColors[row]);
                }
                ++row;
            }
        }
        // highlightIndex -1 means none. Row 0 uses a narrower indicator (5 instead of 16),
        // matching the full repaint.
        if (Game.highlightIndex != -1) {
            int index = Game.highlightIndex;
            if (index == 0) {
                Painter.drawIndicator(Game.screenGraphics, 155, 142 + index * 35 + 17, 5, 5, 13, Game.rowColors[index]);
            } else Painter.drawIndicator(Game.screenGraphics, 155, 142 + index * 35 + 17, 16, 5, 13, Game.rowColors[index]);
        }
        // Clears the one-shot requests, so the next call draws only what is newly requested.
        Game.highlightIndex = -1;
        Game.menuRefresh = 0;
        Game.menuOpen = 0;
    }

    public static void drawPortrait() {
        Game.loadPortrait(106);
        // vars[15] packs frame * 2 + facing: 7 gives frame 3, facing 1.
        Game.portrait.setFrame(Game.vars[15] >> 1);
        Game.portrait.facing = Game.vars[15] % 2;
        Game.portrait.paint(Game.screenGraphics);
        // The painted cell position is stored back into vars[14] and vars[13].
        Game.vars[14] = Game.portrait.cellX;
        Game.vars[13] = Game.portrait.cellY;
    }

    public static void drawSelector() {
        int wave = Game.waveTable[Game.frameCounter % 8];
        Game.font.setFont(1);
        if (Game.vars[3] == 2) {
            Game.screenGraphics.setColor(Game.panelColor);
            Game.screenGraphics.fillRect(12 + wave, 68, 12, 12);
            Game.screenGraphics.fillRect(212 - wave, 68, 12, 12);
            Painter.drawArrowButton(Game.screenGraphics, 19 + wave, 75, 8, 1, Game.colorDark);
            Painter.drawArrowButton(Game.screenGraphics, 219 - wave, 75, 8, 3, Game.colorDark);
            drawPanel(Game.screenGraphics, 39, 68, 160, 18, true, 60);
        } else drawPanel(Game.screenGraphics, 39, 68, 160, 18, false, 60);
        if (Game.flags[0] == 0) {
            // Each id has two nameTable entries 11 apart, one per flags[0] value. Id 3 with
            // flags[0] = 1 reads index 77.
            Game.font.drawString(Game.screenGraphics, Game.getString(Game.textNames, Game.nameTable[(Game.selectedId << 1) * 11]), 147, 74, 1);
        } else Game.font.drawString(Game.screenGraphics, Game.getString(Game.textNames, Game.nameTable[((Game.selectedId << 1) + 1) * 11]), 147, 74, 1);
        Game.font.drawString(Game.screenGraphics, Game.getText(Game.textTable, 149), 62, 74, 1);
    }

    /** Draw the background and the title text. */
    public static void drawTitle(Graphics graphics) {
        Painter.drawBackground(graphics, false);
        Game.font.setFont(1);
        Game.font.drawString(graphics, Game.getText(Game.textTable, 122), 115, 10, 1);
    }

    /** Draw the moving chevrons beside the selected row. */
    public static void drawCursor() {
        // Uses only the first six wave entries. The left chevron moves left and the right one
        // moves right as the value grows.
        int wave = Game.waveTable[Game.frameCounter % 6];
        if (Game.vars[3] >= 4) {
            Game.screenGraphics.setColor(16777152);
            Game.screenGraphics.fillRect(95, Game.rowY[Game.vars[3]] - 6 + 0, 14, 10);
            Game.screenGraphics.fillRect(205, Game.rowY[Game.vars[3]] - 6 + 0, 14, 10);
            Painter.drawChevron(Game.screenGraphics, 105 - wave, Game.rowY[Game.vars[3]] + 0, 8, 3, 6, Game.colorSelMid, 16382948);
            Painter.drawChevron(Game.screenGraphics, 210 + wave, Game.rowY[Game.vars[3]] + 0, 8, 1, 6, Game.colorSelMid, 16382948);
        }
    }

    /** Calculate row highlight positions. */
    public static void initRows() {
        // -1 marks the rows 0, 1 and 3, which have no chevron position. drawCursor only reads rows
        // 4 and up.
        Game.rowY[0] = -1; Game.rowY[3] = -1; Game.rowY[2] = 76;
        for (int i = 4; i <= 10; ++i) {
            // Rows 4..10 are 17px apart from 167: 4→167, 5→184, 10→269. These are the chevron
            // centres over the menu's half-row bands.
            Game.rowY[i] = 144 + ((i - 3) * 17 + 1) + 5;
        }
        Game.rowY[1] = -1;
    }

    /** Convert the stored game time into an am/pm clock string. */
    public static String formatClock() {
        int iClockMs = Game.clockMs;
        // Wraps at most one day. 32100000 gives 8 h and 55 min, "8:55am". 50400000 gives "2:00pm".
        if (iClockMs > 86400000) iClockMs -= 86400000;
        boolean bPm = false;
        if (iClockMs > 43200000) { iClockMs -= 43200000; bPm = true; }
        int iHours = iClockMs / 3600000;
        int rest = iClockMs - iHours * 3600000;
        // Hour 0 is shown as 12.
        if (iHours == 0) iHours = 12;
        int iMin = rest / 60000;
        // Minutes are padded to two digits and seconds are dropped.
        return "" + iHours + ":" + (iMin < 10 ? "0" : "") + iMin + (bPm ? "pm" : "am");
    }

    /** Advance the in-game clock and run day rollover, hourly stat and fade updates. */
    public static void advanceClock(int ms) {
        Game.clockMs += ms;
        // Day rollover. flags[2051] drops from 2 to 1 and from 4 to 3 at each new day.
        if (Game.clockMs > 86400000) {
            Game.clockMs -= 86400000;
            ++Game.clockDay;
            if (Game.flags[2051] == 2) Game.flags[2051] = 1;
            if (Game.flags[2051] == 4) Game.flags[2051] = 3;
        }
        // A negative ms moves the clock back and borrows one day. Only one wrap is done in each
        // direction, so |ms| must stay under a day to keep clockMs in range.
        if (Game.clockMs < 0) {
            Game.clockMs += 86400000;
            --Game.clockDay;
        }
        if (Game.flags[2160] == 1) {
            int hourTicks = 0;
            // Counts an hour when the clock lands in minute 0 of an hour. tempFlag latches so that
            // several frames spent in minute 0 count once. The latch reopens only after minute 1
            // is reached.
            if (Game.clockMs % 3600000 / 60000 == 0 && Game.tempFlag == 0) {
                ++hourTicks; Game.tempFlag = 1;
            } else if (Game.tempFlag == 1 && Game.clockMs % 3600000 / 60000 >= 1) Game.tempFlag = 0;
            // Catches a step that jumped over an hour mark without landing in minute 0. With a
            // previous minute of 50 and a step of 660000 (11 minutes), 50 + 11 = 61 > 60 gives one
            // tick. Both checks can fire in one call, so at most two hours are applied however
            // large the step.
            if ((Game.clockMs - ms) % 3600000 / 60000 + ms % 3600000 / 60000 > 60) ++hourTicks;
            if (hourTicks > 0) applyDailyStats(hourTicks);
        }
        // vars[31] holds the current five-minute slot of the day (0..287; 8:55am is 107). Stage 0
        // commands run once each time the slot changes.
        if (Game.vars[31] != Game.clockMs / 300000) {
            Game.vars[31] = Game.clockMs / 300000;
            dispatchCommands(0);
        }
        if (Sprite2.fadeActive) {
            int iClock = Game.clockMs;
            int fade = 0;
            // timeRanges[levelIndex] holds four ascending times t0..t3. Before t0 and from t3 on,
            // fade is 255 with flags[2151] = 1. From t0 to t1 it ramps down from 255 (flags[2151]
            // = 2). From t1 to t2 it is 0 (flags[2151] = 0). From t2 to t3 it ramps up from 0
            // (flags[2151] = 3).
            int span = Game.timeRanges[Game.levelIndex][0];
            if (iClock >= span) {
                if (iClock < Game.timeRanges[Game.levelIndex][1]) {
                    Game.flags[2151] = 2;
                    span = Game.timeRanges[Game.levelIndex][1] - Game.timeRanges[Game.levelIndex][0];
                    fade = 255;
                    // span * 8 >> 8 is span / 32, so a ramp has 32 steps of 8. Fade runs 255, 247,
                    // ... 7 and then jumps to 0 at t1. For span 3600000 a step lasts 112500 ms, so
                    // 30 minutes in gives 16 steps and fade 127. Each ramp must span at least 32
                    // ms, or the divisor becomes 0.
                    fade -= (iClock - Game.timeRanges[Game.levelIndex][0]) / (span * 8 >> 8) * 8;
                } else if (iClock < Game.timeRanges[Game.levelIndex][2]) {
                    Game.flags[2151] = 0;
                    fade = 0;
                } else if (iClock < Game.timeRanges[Game.levelIndex][3]) {
                    Game.flags[2151] = 3;
                    span = Game.timeRanges[Game.levelIndex][3] - Game.timeRanges[Game.levelIndex][2];
                    fade = 0;
                    fade += (iClock - Game.timeRanges[Game.levelIndex][2]) / (span * 8 >> 8) * 8;
                } else {
                    Game.flags[2151] = 1;
                    fade = 255;
                }
            } else {
                Game.flags[2151] = 1;
                fade = 255;
            }
            Sprite2.setFade(fade);
        }
    }

    /** Step the current clock toward a pending target time. */
    public static void syncClock() {
        // Absolute ms is ms + day * 86400000. It fits in an int only while the day count stays
        // below 25.
        int target = Game.targetMs + Game.targetDay * 86400000;
        int current = Game.clockMs + Game.clockDay * 86400000;
        int diff = Math.abs(target - current);
        if (Game.targetPending) {
            // Walks toward the target in 11-minute steps, then 1-minute steps, and only then
            // snaps. Going through advanceClock lets the hourly drift, five-minute commands and
            // fade run for the time that passes. 11 minutes is under an hour, so the hour-crossing
            // check in advanceClock still sees every hour.
            if (diff > 660000) {
                advanceClock(660000);
            } else if (diff > 60000) {
                advanceClock(60000);
            } else {
                Game.clockMs = Game.targetMs;
                Game.clockDay = Game.targetDay;
                Game.targetPending = false;
            }
        }
    }

    /** Helper for temporary clock additions that may cross a day boundary. */
    private static void advanceTemp(int mode, int ms) {
        // Mode 1 restarts from the temp time. Other modes add onto the previous adjusted value.
        if (mode == 1) { Game.tempAdjMs = Game.tempMs; Game.tempAdjDay = Game.tempDay; }
        Game.tempAdjMs += ms;
        if (Game.tempAdjMs > 86400000) { Game.tempAdjMs -= 86400000; ++Game.tempAdjDay; }
        if (Game.tempAdjMs < 0) { Game.tempAdjMs += 86400000; --Game.tempAdjDay; }
    }

    private static void setTempClock(int ms) {
        Game.tempMs = Game.clockMs;
        Game.tempDay = Game.clockDay;
        Game.tempMs += ms;
        if (Game.tempMs > 86400000) { Game.tempMs -= 86400000; ++Game.tempDay; }
        if (Game.tempMs < 0) { Game.tempMs += 86400000; --Game.tempDay; }
    }

    public static void skipTime(int ms) {
        Game.flags[70] = 1;
        Game.flags[2118] = 1;
        setTempClock(ms);
        // tempAdj is the temp time plus six more hours. At 8:55 with ms = 3600000, temp is 9:55
        // and tempAdj is 15:55.
        advanceTemp(1, 21600000);
    }

    public static void setTargetClock(int ms) {
        Game.targetMs = Game.clockMs;
        Game.targetDay = Game.clockDay;
        Game.targetMs += ms;
        // Only the forward wrap is handled, so ms is expected to be non-negative and under a day.
        if (Game.targetMs > 86400000) { Game.targetMs -= 86400000; ++Game.targetDay; }
        // syncClock walks the clock to the target while this is set.
        Game.targetPending = true;
    }

    public static void checkCooldown() {
        if (Game.cooldownTimes != null) {
            // A slot is blocked while it holds a timestamp from the same stamp and fewer than base
            // + bonus minutes have passed. A zero base never blocks.
            if (Sprite2.cooldownBase > 0 && Game.cooldownTimes[Sprite2.slot] != -1L && Game.cooldownIds[Sprite2.slot] == Sprite2.stamp && Game.clockMs - Game.cooldownTimes[Sprite2.slot] < (Sprite2.cooldownBase + Sprite2.cooldownBonus) * 60000) {
                setFlagBit(11);
            } else {
                // Runs the object's command and restarts the slot's cooldown from now.
                CameraController.runCommand(161, Sprite2.objectId, -1, -1, -1);
                Game.cooldownIds[Sprite2.slot] = Sprite2.stamp;
                Game.cooldownTimes[Sprite2.slot] = Game.clockMs;
            }
        }
    }

    /** Copy packed object metadata into active sprite state. */
    public static void loadObjectInfo(int idx) {
        Sprite2.slot = idx;
        // Records are 16 bytes. Each field is an unsigned big-endian 16-bit value. Index 3 reads
        // bytes 48..63.
        Sprite2.flagA = (Game.objectData[idx * 16 + 10] & 0xFF) << 8 | Game.objectData[idx * 16 + 10 + 1] & 0xFF;
        Sprite2.flagB = (Game.objectData[idx * 16 + 14] & 0xFF) << 8 | Game.objectData[idx * 16 + 14 + 1] & 0xFF;
        Sprite2.objectId = (Game.objectData[idx * 16 + 8] & 0xFF) << 8 | Game.objectData[idx * 16 + 8 + 1] & 0xFF;
        Sprite2.flagC = (Game.objectData[idx * 16 + 12] & 0xFF) << 8 | Game.objectData[idx * 16 + 12 + 1] & 0xFF;
        // Stored in units of five minutes: a raw 3 gives 15, which checkCooldown scales to 15
        // minutes.
        Sprite2.cooldownBase = ((Game.objectData[idx * 16 + 4] & 0xFF) << 8 | Game.objectData[idx * 16 + 4 + 1] & 0xFF) * 5;
        Sprite2.cooldownBonus = ((Game.objectData[idx * 16 + 2] & 0xFF) << 8 | Game.objectData[idx * 16 + 2 + 1] & 0xFF) * 5;
    }

    public static void flushMessage() {
        // On level 0 the message is dropped instead of shown.
        if (Game.currentLevel != 0) {
            splitText(Game.messageText);
            Game.vars[6] = -5;
            Game.vars[7] = 0;
            setScreen(1);
        } else Game.messageText = "";
    }

    /** Apply hourly stat drift, clamp values and choose a status message. */
    private static void applyDailyStats(int hours) {
        // Per hour, flags 35 and 34 gain 2, and 36 and 37 gain 1. One more per hour goes to 36
        // when 37 is at least 70, and to 35 when 34 is at least 70. Both are tested before the
        // gains are added.
        int gain35 = 2 * hours;
        int gain34 = 2 * hours;
        int gain36 = 1 * hours;
        int gain37 = 1 * hours;
        if (Game.flags[37] >= 70) gain36 += hours;
        if (Game.flags[34] >= 70) gain35 += hours;
        Game.flags[35] += gain35;
        Game.flags[34] += gain34;
        Game.flags[36] += gain36;
        Game.flags[37] += gain37;
        for (int i = 0; i < 4; ++i) {
            if (Game.flags[34 + i] > 100) {
                Game.flags[34 + i] = 100;
            } else if (Game.flags[34 + i] < 0) {
                Game.flags[34 + i] = 100;
            }
            // Refreshes the baseline in vars[18..21], so hasChanges does not count this drift.
            Game.vars[18 + i] = Game.flags[34 + i];
        }
        Game.messageText = "";
        for (int i = 0; i < 4; ++i) {
            // The loop overwrites, so the highest-index stat at 70 or more supplies the message.
            // If none qualifies, the message stays empty.
            if (Game.flags[34 + i] >= 70) Game.messageText = Game.getString(Game.textPrompts, i);
        }
        Game.clockCounters[0] = 0;
        Game.clockCounters[1] = 0;
        Game.clockCounters[2] = 0;
        Game.clockCounters[3] = 0;
    }

    /** Draw a tapered gradient bar with a rounded cap at the bottom. */
    static void drawGradientBar(Graphics gr, int colorA, int colorB, int x, int y, int w, int steps, int capH, int inset) {
        for (int row = 0; row < steps; ++row) {
            // The inset shrinks in whole percent steps. With inset 10 and 20 steps, row 10 is at
            // 50% and gets xo 5.
            int xo = inset - (100 * row / steps) * inset / 100;
            gr.setColor(Painter.gradientColor(colorB, colorA, row, steps));
            gr.drawLine(x + xo, y + row, x + w - xo, y + row);
        }
        gr.setColor(colorB);
        // The cap is centred on the last gradient row.
        gr.fillRoundRect(x, y + steps - (capH >> 1), w, capH, w, capH);
    }

    /** Split ']'-delimited text into splitParts, filling from index 1. */
    static void splitText(String text) {
        // The old array is dropped and collected before the new one is allocated.
        Game.splitParts = null;
        System.gc();
        Game.splitParts = new String[16];
        // Index 0 is left null for the caller. chooseAction puts the speaker's name there.
        int part = 1;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            if (text.charAt(i) != ']') {
                if (Game.splitParts[part] != null) Game.splitParts[part] += text.charAt(i);
                else Game.splitParts[part] = "" + text.charAt(i);
            } else if (part < 15) ++part;
        }
        // vars[4] is the last part index: "Hi]there" gives parts 1 and 2 and vars[4] = 2. Reading
        // starts at vars[5] = 1.
        Game.vars[4] = part;
        Game.vars[5] = 1;
    }

    static int countBars(String text) {
        int count = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) if (text.charAt(i) == '|') ++count;
        return count;
    }

    static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // Deltas are converted to pixels before squaring, which keeps the product small.
        // Differences under 16 world units count as 0: dx 100 becomes 6 and adds 36.
        dx >>= 4;
        dy >>= 4;
        return dx * dx + dy * dy;
    }

    /**
     * Sorts the permutation in sortIndex by sortKey ascending over lo..hi inclusive. The keys are
     * not moved. Equal keys may swap order. drawSprites paints in this order.
     */
    static void quicksort(int lo, int hi) {
        int left = lo;
        int right = hi;
        int pivot = Game.sortKey[Game.sortIndex[(lo + hi) / 2]];
        while (true) {
            while (left < hi && Game.sortKey[Game.sortIndex[left]] < pivot) ++left;
            while (right > lo && pivot < Game.sortKey[Game.sortIndex[right]]) --right;
            if (left <= right) {
                int tmp = Game.sortIndex[left];
                Game.sortIndex[left] = Game.sortIndex[right];
                Game.sortIndex[right] = tmp;
                ++left;
                --right;
            }
            if (left > right) {
                if (lo < right) quicksort(lo, right);
                if (left < hi) quicksort(left, hi);
                return;
            }
        }
    }

    static void setScreen(int screen) {
        // Every screen except 3 records the previous screen in vars[1]. Screen 3 instead moves the
        // cursor off a blocked spot.
        if (screen != 3) Game.vars[1] = Game.vars[0];
        else if (!Sprite2.canMoveTo(Sprite2.cursor.posX, Sprite2.cursor.posY, true)) {
            // search outward in growing diagonal steps for a free spot
            int radius = 0;
            int dx = 0;
            int dy = 0;
            int found = 0;
            int dir = 0;

            // The search stops after radius reaches 200: 40 radii and 160 candidates. If nothing
            // is free, the cursor stays where it is.
            while (found == 0 && radius < 200) {
                if (dir == 0) {
                    radius += 5;
                    // One candidate is tried per iteration, at a diagonal corner radius pixels
                    // away (<<4 converts to world units). The order is (+x,-y), (+x,+y), (-x,+y),
                    // (-x,-y). radius grows by 5 each time a new round of four corners starts.
                    dx += radius << 4;
                    dy -= radius << 4;
                    ++dir;
                } else if (dir == 1) {
                    dx += radius << 4;
                    dy += radius << 4;
                    ++dir;
                } else if (dir == 2) {
                    dx -= radius << 4;
                    dy += radius << 4;
                    ++dir;
                } else if (dir == 3) {
                    dx -= radius << 4;
                    dy -= radius << 4;
                    dir = 0;
                }
                int candX = dx + Sprite2.cursor.posX;
                int candY = dy + Sprite2.cursor.posY;
                if (Sprite2.canMoveTo(candX, candY, true)) {
                    found = 1;
                    Sprite2.cursor.posX = candX;
                    Sprite2.cursor.posY = candY;
                }
                // Reset so each candidate is a single corner offset and not a sum of earlier ones.
                dx = 0;
                dy = 0;
            }
        }
        switch (screen) {
            case 0: Game.nextState = 98; Game.nextMode = 19; break;
            // Screen 11 switches mode first and then shares screen 1's setup.
            case 11: Game.setMode(2); Game.nextState = -1; Game.nextMode = 2; // falls through
            case 1: Game.nextState = -1; Game.nextMode = 2;
                if (Game.isFirstRun == 1) {
                    Game.vars[22] = 0; Game.vars[23] = 0; Game.vars[24] = 0; Game.vars[26] = 0; Game.vars[27] = 0;
                    Painter.resetLayout();
                    Game.choiceNames = null;
                } else { Game.forceRedraw = true; Game.fullRedraw = true; }
                break;
            case 4: // falls through
            case 5: Game.nextState = 1; Game.nextMode = 5; break;
            case 6: Game.nextState = 1; Game.nextMode = 5;
                Game.choiceNames = new String[Game.choiceSource.length + 1];
                Game.forceRedraw = true; Game.fullRedraw = true; break;
            case 7: Painter.resetCursor(); Game.nextState = 1; break;
            case 10: Game.nextState = 1; Game.nextMode = 5; Game.menuVars[3] = 6; Game.forceRedraw = true; Game.fullRedraw = true; break;
            // These four screens force a full redraw and then share the menu setup of the
            // following cases.
            case 12: case 13: case 14: case 16: Game.forceRedraw = true; Game.fullRedraw = true; // falls through
            case 15: case 18: case 19: case 21: case 23: case 27:
                Game.menuVars[1] = 1; Game.menuVars[2] = 0; Game.nextState = 1; Game.nextMode = 5; Game.menuVars[3] = 2;
                // Screen 14 overrides menuVars[1] to 0. Screens 12 and 13 reset counterD instead.
                if (screen == 14) { Game.menuVars[1] = 0; Game.counterE = 0; }
                else if (screen == 12 || screen == 13) Game.counterD = 0; break;
            case 17: Game.menuVars[1] = 0; Game.menuVars[2] = 0; Game.nextState = 1; Game.nextMode = 5;
                if ((Game.flagMask & 8) != 0) Game.menuVars[3] = 1;
                else Game.menuVars[3] = 0; break;
            case 20: Game.menuVars[1] = 0; Game.menuVars[2] = 0; Game.nextState = 1; Game.nextMode = 5; Game.menuVars[3] = 33; break;
            case 22: case 24: Game.nextState = 1; Game.nextMode = 5; Game.forceRedraw = true; Game.fullRedraw = true; break;
            case 25: Painter.resetCursor(); Game.menuVars[1] = 0; Game.menuVars[2] = 0; Game.nextState = 1; Game.nextMode = 5; Game.menuVars[3] = 102; break;
            case 26: Game.nextState = 1; Game.nextMode = 2; Game.forceRedraw = true; Game.fullRedraw = true; break;
        }
        Game.vars[0] = screen;
        // forceRedraw survives only for the screens that set it in the switch. Any request left
        // over from an earlier screen is dropped for all others.
        if (Game.vars[0] != 1 && Game.vars[0] != 6 && Game.vars[0] != 10 && Game.vars[0] != 24 && Game.vars[0] != 22 && Game.vars[0] != 26 && Game.vars[0] != 12 && Game.vars[0] != 13 && Game.vars[0] != 14 && Game.vars[0] != 16 && Game.vars[0] != 11) Game.forceRedraw = false;
        Game.needsRedraw = true;
    }

    public static void drawSprites(Graphics graphics) {
        // Sprites are ticked before painting so positions match this frame.
        Game.tickSprites();
        for (int ii = 0; ii < Game.vars[2]; ++ii) {
            Sprite2 sp = Game.sprites[Game.spriteOrder[Game.sortIndex[ii]]];
            // Kind 0 sprites are painted only on side 1.
            if (sp.isVisible() && (sp.kind != 0 || (sp.kind == 0 && sp.side == 1))) {
                try {
                    // Category 1 sprites are repainted only on a full redraw, on screen 2, while
                    // interacting, or on side 1.
                    if (sp.category != 1 || Game.fullRedraw || Game.vars[0] == 2 || (sp.category == 1 && sp.interacting) || (sp.category == 1 && sp.side == 1)) {
                        sp.drawn = true;
                        sp.paint(graphics);
                    }
                    if (sp.category == 1) {
                        // World coordinates carry 4 fractional bits, so >> 4 gives screen pixels.
                        int sx = (sp.posX + Game.camX - sp.offsetX) >> 4;
                        int sy = (sp.posY + Game.camY - sp.offsetY) >> 4;
                        if (sp.side != 1) {
                            // The marker sits 92px above the sprite's origin, but never higher
                            // than y 50.
                            sy -= 92;
                            if (sy < 50) sy = 50;
                        }
                        // Only markers within x 0..239 are drawn. Their position is kept in
                        // vars[37] and vars[38].
                        if (sp.highlighted && Game.flags[2159] == 1 && sx >= 0 && sx < 240) {
                            Game.vars[37] = sx; Game.vars[38] = sy;
                            Game.iconSheet.drawFrame(graphics, 9 + Game.frameCounter % 5, sx, sy, 0, 0, 0);
                        }
                    }
                } catch (Exception ignored) {}
            } else if (Sprite2.focusId == sp.groupId) {
                int sx = (sp.posX + Game.camX - sp.offsetX) >> 4;
                int sy = (sp.posY + Game.camY - sp.offsetY) >> 4;
                // This reduces to screen 0 in phase 0 or 1, or screen 1 with vars[6] == -2.
                if ((Game.vars[0] != 3 && Game.vars[0] != 2 && Game.vars[0] == 0 && (Sprite2.phase == 0 || Sprite2.phase == 1)) || (Game.vars[0] == 1 && Game.vars[6] == -2)) {
                    if (!sp.hidden) {
                        Game.iconSheet.drawFrame(graphics, 34 + Game.frameCounter % 5, sx + sp.drawOffX, sy + sp.drawOffY, 0, 0, 0);
                    }
                }
            } else if (sp.highlighted && Game.flags[2159] == 1) {
                int sx = (sp.posX + Game.camX - sp.offsetX) >> 4;
                int sy = (sp.posY + Game.camY - sp.offsetY) >> 4;
                if (!sp.hidden) {
                    int markY = sy;
                    if (sp.side != 1) { markY = sy - 92; if (markY < 50) markY = 50; }
                    Game.iconSheet.drawFrame(graphics, 9 + Game.frameCounter % 5, sx + sp.drawOffX, markY, 0, 0, 0);
                }
            }
        }
        if (Sprite2.pendingTarget != -1) {
            Sprite2 target = Game.sprites[Sprite2.pendingTarget];
            // Consumed here, so the target marker shows for one frame per request.
            Sprite2.pendingTarget = -1;
            int worldX, worldY;
            if (target.props[1] == 64) {
                // props[1] == 64 takes the footprint from props[2] and props[3]. Otherwise
                // props[1] packs it as (value % 8 + 1) and (value / 8 + 1). props[1] = 10 gives 3
                // and 2, so the marker goes 40px right and 24px up.
                worldX = target.posX + (((target.props[3] * 32 / 2) << 4) + ((target.props[2] * 32 / 2) << 4) >> 1);
                worldY = target.posY - ((target.props[3] * 32 / 4) << 4);
            } else {
                worldX = target.posX + ((((target.props[1] % 8 + 1) * 32 / 2) << 4) + (((target.props[1] / 8 + 1) * 32 / 2) << 4) >> 1);
                worldY = target.posY - (((target.props[1] % 8 + 1) * 32 / 4) << 4);
            }
            int sx = (worldX + Game.camX - target.offsetX) >> 4;
            int sy = (worldY + Game.camY - target.offsetY) >> 4;
            // Frames 360..364, each held for two frames.
            Game.animSheet.drawFrame(graphics, 360 + ((Game.frameCounter % 10) >> 1), sx + 0, sy + 0, 0, 0, 0);
        } else if (Game.focusSprite != null && Game.focusSprite.category == 5 && Game.flags[2159] == 1 && (Game.vars[0] != 4 || Game.vars[51] <= 0)) {
            int worldX, worldY;
            if (Game.focusSprite.props[1] == 64) {
                worldX = Game.focusSprite.posX + (((Game.focusSprite.props[3] * 32 / 2) << 4) + ((Game.focusSprite.props[2] * 32 / 2) << 4) >> 1);
                worldY = Game.focusSprite.posY - ((Game.focusSprite.props[3] * 32 / 4) << 4);
            } else {
                worldX = Game.focusSprite.posX + ((((Game.focusSprite.props[1] % 8 + 1) * 32 / 2) << 4) + (((Game.focusSprite.props[1] / 8 + 1) * 32 / 2) << 4) >> 1);
                worldY = Game.focusSprite.posY - (((Game.focusSprite.props[1] % 8 + 1) * 32 / 4) << 4);
            }
            int sx = (worldX + Game.camX - Game.focusSprite.offsetX) >> 4;
            int sy = (worldY + Game.camY - Game.focusSprite.offsetY) >> 4;
            Game.vars[37] = sx; Game.vars[38] = sy;
            Game.iconSheet.drawFrame(graphics, 9 + Game.frameCounter % 5, sx, sy, 0, 0, 0);
        }
    }

    /** Update all sprites. */
    public static void updateSprites() {
        for (int ii = 0; ii < Game.vars[3]; ++ii) if (Game.sprites[ii] != null) Game.sprites[ii].update();
        // The shared Sprite2 update is skipped on screen 2.
        if (Game.vars[0] != 2) Sprite2.updateAll();
    }

    /** Return whether any persistent or session counter differs from the baseline. */
    public static int hasChanges() {
        int changed = 0;
        for (int i = 0; i < 12; ++i) {
            // Compares flags 34..45 with the vars[18..29] snapshot and checks the per-row
            // counters. Returns 1 on any difference, else 0.
            if (Game.flags[34 + i] != Game.vars[18 + i] || Game.rowCounts[i] > 0) changed = 1;
        }
        return changed;
    }

    public static void startLevel() {
        Game.camX = 0; Game.camY = 0; Game.camPrevX = Game.camX; Game.camPrevY = Game.camY;
        Game.camTarget = -1; Game.vars[36] = 20; Game.flagA = 0; Game.objectId = 0;
        Game.forceRedraw = false; Sprite2.focusId = -1;
        Game.cutsceneState = new int[22]; Game.cutsceneState[1] = -1; Game.cutsceneState[7] = -1; Game.cutsceneFlag = false;
        Game.cameraTarget = Sprite2.cursor; Game.detailCount = 1; Game.detailStep = 1; CameraController.initGame();
        // Stage 3 commands run before the snapshot, so their changes become the baseline.
        dispatchCommands(3);
        for (int i = 0; i < Game.numFlags; ++i) Game.rowCounts[i] = 0;
        for (int i = 0; i < Game.numFlags; ++i) Game.vars[18 + i] = Game.flags[34 + i];
        advanceClock((int)(Game.frameDelta * 60L));
        while (!Sprite2.sceneDone) Sprite2.tickAll();
        if (Game.flags[78] == 1) Game.flushSave();
        Game.levelCache = null; Game.nextState = 98; Game.nextMode = 19; Game.needsRedraw = true;
        // Cooldowns start empty: -1 means the slot was never used.
        Game.cooldownTimes = new long[77]; Game.cooldownIds = new int[77];
        for (int i = 0; i < 77; ++i) Game.cooldownTimes[i] = -1L;
        Game.sceneEntries = new byte[Game.vars[32]][];
        // One step counter per slot for each of vars[32] sprites, as getSlotStep expects.
        for (int i = 0; i < Game.vars[32]; ++i) Game.sceneEntries[i] = new byte[Game.dataTable[Game.dataTable.length - 1]];
        Game.unlockMask |= 1 << Game.currentLevel; Game.flags[2150] = (byte) Game.currentLevel;
        updateLocation();
        if (Game.currentLevel == 3) Game.specialA = 1;
        else if (Game.currentLevel != 3 && Game.specialA == 1) Game.specialA = 0;
        if (Game.specialB == 1) Game.specialB = 0;
    }

    /** Evaluate the active sprite's character data and relationship state to choose a dialogue. */
    public static void chooseAction() {
        Sprite2 sp = Sprite2.activeSprite;
        Game.vars[6] = sp.props[22];
        Game.vars[7] = 0;
        Game.vars[30] = Game.flags[150 + sp.props[12] * 19 + 0];
        // Stored as a signed byte. 256 + value turns it into 0..255, so -3 reads as 253.
        int iChar = Game.levelData[sp.props[12] * 207];
        if (iChar < 0) iChar = 256 + iChar;
        byte stat36 = Game.flags[36];
        byte stat42 = Game.flags[42];
        byte stat37 = Game.flags[37];
        int iSprite = sp.props[14];
        int iName = sp.props[12];
        byte data20 = Game.levelData[iName * 207 + 20];
        byte data21 = Game.levelData[iName * 207 + 21];
        byte data22 = Game.levelData[iName * 207 + 22];
        byte data19 = Game.levelData[iName * 207 + 19];
        byte rel0 = Game.flags[150 + sp.props[12] * 19 + 0];
        byte rel14 = Game.flags[150 + sp.props[12] * 19 + 14];
        int rel2Bit0 = getFlag(iSprite, 2, 0);
        int rel2Bit1 = getFlag(iSprite, 2, 1);
        int rel2Bit2 = getFlag(iSprite, 2, 2);
        int rel2Bit3 = getFlag(iSprite, 2, 3);
        int isPartner = 0;
        if (Game.flags[87] == iName) isPartner = 1;
        int stat36High = 0;
        if (stat36 >= 70) stat36High = 1;
        int relNegative = 0;
        int relHigh = 0;
        int rel14Low = 0;
        if (rel0 < 0) relNegative = 1;
        if (rel0 >= 30) relHigh = 1;
        if (rel14 <= 20) rel14Low = 1;
        byte data28 = Game.levelData[iName * 207 + 28];
        byte data29 = Game.levelData[iName * 207 + 29];
        // Character records are 207 bytes and relationship blocks 19 bytes from flag 150. The
        // conditions below are a priority list and the first match wins. 13 is the fallback.
        byte textIndex = -1;
        if (Game.flags[38 + data28] < data29) { Game.resultKind = 3; textIndex = data28; }
        else {
            Game.resultKind = 1;
            if (stat36High == 1 && data20 == 0) { textIndex = 8; Game.resultKind = 2; }
            else if (stat37 >= 70) { textIndex = 9; Game.resultKind = 2; }
            else if (relNegative == 1) textIndex = 10;
            else if (data22 == 1) textIndex = 11;
            else if (rel2Bit3 == 0) textIndex = 13;
            else if (data21 == 0 && stat42 > rel0) textIndex = 12;
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && rel14Low == 1 && data19 == 1) textIndex = 14;
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && rel14Low == 1 && data19 == 2) textIndex = 15;
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && rel14Low == 1 && data19 == 3) textIndex = 16;
            else if (isPartner == 1 && rel14Low == 1) textIndex = 17;
            else if (isPartner == 1) textIndex = 18;
            else if (rel2Bit2 == 1 && rel14Low == 1) textIndex = 21;
            else if (rel2Bit2 == 1) textIndex = 22;
            else if (relHigh == 1) textIndex = 23;
            else if (data19 == 1 && rel14Low == 1) textIndex = 24;
            else if (data19 == 2 && rel14Low == 1) textIndex = 25;
            else if (data19 == 3 && rel14Low == 1) textIndex = 26;
            else if (data19 == 1) textIndex = 27;
            else if (data19 == 2) textIndex = 28;
            else if (data19 == 3) textIndex = 29;
            if (textIndex == -1) textIndex = 13;
        }
        Game.vars[6] = sp.props[22];
        Game.dialogTimer = 30;
        splitText(Game.getString(Game.textDialogs, textIndex));
        // Must come after splitText, which replaces the whole array.
        Game.splitParts[0] = Game.getString(Game.textNames, iChar);
    }

    /** Choose the reply for relationship actions. */
    private static void handleRelation() {
        Sprite2 sp = Game.sprites[Game.indexOf(Sprite2.activeSprite)];
        int iName = sp.props[12];
        int iSprite = sp.props[14];
        byte rel0 = Game.flags[150 + iName * 19];
        byte stat36 = Game.flags[36];
        byte data19 = Game.levelData[iName * 207 + 19];
        byte data22 = Game.levelData[iName * 207 + 22];
        byte data20 = Game.levelData[iName * 207 + 20];
        byte rel14 = Game.flags[150 + sp.props[12] * 19 + 14];
        int rel2Bit0 = getFlag(iSprite, 2, 0);
        int rel2Bit1 = getFlag(iSprite, 2, 1);
        int rel14Low = 0;
        if (rel14 <= 20) rel14Low = 1;
        int stat36High = 0;
        if (stat36 >= 70) stat36High = 1;
        int textId = -1;
        // 127 in flags 86, 87 and 88 marks no character.
        if (Game.flags[86] == iName) {
            if (Game.flags[86] == iName) {
                Game.flags[86] = 127; setFlag(sp.props[14], 2, 1, 1);
                if (data22 == 1) { Game.replyId = 66; textId = 35; }
                else if (data19 == 2) { Game.replyId = 67; textId = 32; }
                else if (data19 == 3) { Game.replyId = -1; textId = 33; }
                else if (data19 == 1) { Game.replyId = 84; textId = 34; }
                if (Game.flags[2003] == 8) {
                    CameraController.runCommand(133, -3, 9, -1, -1);
                    CameraController.runCommand(138, 54, -1, -1, -1);
                    CameraController.runCommand(216, 37, -1, -1, -1);
                    Game.flags[2003] = 10; Game.flags[2004] = 1;
                }
            }
        } else if (iName != 2 && iName != 3) {
            if (Game.flags[86] != 127) { Game.replyId = 34; textId = 57; }
            else if (Game.flags[87] == iName) { Game.replyId = 34; textId = 58; }
            else if (Game.levelData[iName * 207 + 17] == -100) { Game.replyId = 34; textId = 56; }
            else if (rel0 < 0) { Game.replyId = -1; textId = 15; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 84; textId = 1; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { Game.replyId = 31; textId = 1; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { Game.replyId = 67; textId = 1; }
            else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
            else if (rel14Low == 1) { Game.replyId = 39; textId = 1; }
            else if (rel0 <= 29) { Game.replyId = 39; textId = 16; }
            else if (Game.flags[86] == 127) { Game.flags[86] = (byte) iName; Game.replyId = 29; textId = 60; setFlag(sp.props[14], 2, 1, 0); }
        } else { Game.replyId = 34; textId = 56; }
        // textId -100 means promptText was already set. -1 clears it.
        if (textId != -1 && textId != -100) Game.promptText = Game.getString(Game.textActions, textId);
        else if (textId != -100) Game.promptText = "";
    }

    /** Build and store a path for the player to reach an approach point near a target sprite. */
    public static void setPathTo(Sprite2 sp, int direction) {
        // The approach point is 30px (vars[36] << 4 in world units) beside the target, on the side
        // the cursor faces.
        Game.vars[36] = 30;
        Sprite2.cursor.path = null;
        System.gc();
        Sprite2.cursor.path = new int[2];
        if (Sprite2.cursor.facing == 1) Sprite2.cursor.path[0] = sp.posX + (Game.vars[36] << 4);
        else Sprite2.cursor.path[0] = sp.posX - (Game.vars[36] << 4);
        Sprite2.cursor.path[1] = sp.posY;
        // If that point is blocked, a two-point path is used. It first moves along x to the
        // target's x at the current y, then to the opposite side at the target's y.
        if (!Sprite2.canMoveTo(Sprite2.cursor.path[0], Sprite2.cursor.path[1], true)) {
            Sprite2.cursor.path = new int[4];
            if (Sprite2.cursor.facing == 1) { Sprite2.cursor.path[0] = sp.posX; Sprite2.cursor.path[2] = sp.posX - (Game.vars[36] << 4); }
            else { Sprite2.cursor.path[0] = sp.posX; Sprite2.cursor.path[2] = sp.posX + (Game.vars[36] << 4); }
            Sprite2.cursor.path[1] = Sprite2.cursor.posY; Sprite2.cursor.path[3] = sp.posY;
        }
        Sprite2.cursor.pathStep = 0; Sprite2.cursor.setAction(3);
        Sprite2.cursor.setDirection(direction); Sprite2.activeSprite = sp;
    }

    /** Read one boolean bit from the per-character relationship flag bank. */
    public static int getFlag(int iNpcIndex, int iGroup, int iBit) {
        int mask = 1 << iBit;
        // Groups 1..4 map to bytes 15..18 of the character's block. The first argument is a sprite
        // index resolved to its character. Character 2, group 2 gives byte 204.
        int iPos = 150 + Game.getSprite(iNpcIndex).props[12] * 19 + 15 + (iGroup - 1);
        int iResult = 0;
        if ((Game.flags[iPos] & mask) == mask) iResult = 1;
        return iResult;
    }

    /** Set or clear one boolean bit in the per-character relationship flag bank. */
    public static void setFlag(int iNpcIndex, int iGroup, int iBit, int iValue) {
        int mask = 1 << iBit;
        int iPos = 150 + Game.getSprite(iNpcIndex).props[12] * 19 + 15 + (iGroup - 1);
        if (iValue == 1) Game.flags[iPos] |= mask;
        else Game.flags[iPos] &= ~mask;
    }

    /** Handle the paid quest step for the focused character. */
    private static void handleQuest() {
        Sprite2 sp = Game.sprites[Game.indexOfId(Sprite2.focusId)];
        int npcType = sp.props[12];
        int level = Game.currentLevel;
        int textId = -1;
        // Costs 400 coins. The reply is chosen whether or not the player can pay.
        if ((npcType == 16 || npcType == 12) && level == 1 && Game.flags[1804] >= 2 && Game.flags[1804] < 5) {
            if (Game.coins >= 400) {
                Game.coins -= 400; Game.flags[1805] = 1; Game.flags[1804] = 6;
                Game.replyId = 27; textId = 54; Game.replyArg = 39; Game.flags[1805] = 1;
            } else { Game.replyId = 26; textId = 55; Game.replyArg = 39; }
        }
        if (npcType == -16 && Game.flags[1805] > 1) {
            if (Game.coins >= 400) {
                Game.coins -= 400;
                Game.flags[1805] = 1;
                if (Game.flags[1804] < 5) Game.flags[1804] = 5;
                if (Game.flags[2052] == 0) Game.flags[2052] = 1;
                Game.replyId = 27; textId = 54; Game.replyArg = 39;
            } else { Game.replyId = 26; textId = 55; Game.replyArg = 39; }
        }
        if (textId != -1 && textId != -100) Game.promptText = Game.getString(Game.textActions, textId);
        else Game.promptText = "";
    }

    /** Build the short hint shown for the paid quest step. */
    public static void buildPrompt() {
        Sprite2 sp = Game.sprites[Game.indexOfId(Sprite2.focusId)];
        String hint = "";
        int npcType = sp.props[12];
        int level = Game.currentLevel;
        // Uses the same conditions as handleQuest, so the hint appears exactly when that step is
        // available.
        if ((npcType == 16 || npcType == 12) && level == 1 && Game.flags[1804] >= 2 && Game.flags[1804] < 5) {
            hint = Game.getText(Game.textTable, 159);
        }
        if (npcType == -16 && Game.flags[1805] > 1) {
            hint = Game.getText(Game.textTable, 159);
        }
        Game.hintText = hint;
    }

    /** Select the reply for the chosen action based on stats, character data and relationship flags. */
    private static void evaluateOutcome() {
        byte stat45 = Game.flags[45];
        byte stat44 = Game.flags[44];
        byte stat36 = Game.flags[36];
        byte stat39 = Game.flags[39];
        byte stat42 = Game.flags[42];
        byte stat41 = Game.flags[41];
        byte stat38 = Game.flags[38];
        byte playerType = Game.flags[0];
        Sprite2 sp = Game.sprites[Game.indexOf(Sprite2.activeSprite)];
        int iSprite = sp.props[14];
        int iName = sp.props[12];
        byte data20 = Game.levelData[iName * 207 + 20];
        byte data21 = Game.levelData[iName * 207 + 21];
        byte data22 = Game.levelData[iName * 207 + 22];
        byte data19 = Game.levelData[iName * 207 + 19];
        byte data1 = Game.levelData[iName * 207 + 1];
        byte data30 = Game.levelData[iName * 207 + 30];
        int typeDiffers = 0;
        if (data1 != playerType) typeDiffers = 1;
        byte data26 = Game.levelData[iName * 207 + 26];
        byte data27 = Game.levelData[iName * 207 + 27];
        int isSpecialNpc = 0;
        if (iName == 2 || iName == 3) isSpecialNpc = 1;
        byte rel0 = Game.flags[150 + sp.props[12] * 19 + 0];
        byte rel14 = Game.flags[150 + sp.props[12] * 19 + 14];
        byte rel13 = Game.flags[150 + sp.props[12] * 19 + 13];
        byte rel17 = Game.flags[150 + sp.props[12] * 19 + 17];
        int rel1Bit0 = getFlag(iSprite, 1, 0);
        int rel1Bit1 = getFlag(iSprite, 1, 1);
        int firstGate;
        // The two gates are also saved in group 1 bits 2 and 3, so the result persists after this
        // call.
        if (rel0 > data26 && rel1Bit0 == 0 && typeDiffers == 1) {
            firstGate = 1; setFlag(iSprite, 1, 2, 1);
        } else { firstGate = 0; setFlag(iSprite, 1, 2, 0); }
        int secondGate;
        if (rel0 > data27 && rel1Bit1 == 0 && rel1Bit0 == 1 && typeDiffers == 1) {
            secondGate = 1; setFlag(iSprite, 1, 3, 1);
        } else { secondGate = 0; setFlag(iSprite, 1, 3, 0); }
        int rel1Bit6 = getFlag(iSprite, 1, 6);
        int rel2Bit0 = getFlag(iSprite, 2, 0);
        int rel2Bit1 = getFlag(iSprite, 2, 1);
        int rel2Bit2 = getFlag(iSprite, 2, 2);
        int rel2Bit3 = getFlag(iSprite, 2, 3);
        if (rel17 > 0) setFlag(iSprite, 2, 4, 1);
        int rel2Bit5 = getFlag(iSprite, 2, 5);
        int stat41High = 0; int stat39High = 0; int stat44High = 0; int stat36High = 0;
        int stat45High = 0; int stat42High = 0; int stat41VeryHigh = 0;
        if (stat45 >= 30) stat45High = 1;
        if (stat41 >= 30) stat41High = 1;
        if (stat41 >= 70) stat41VeryHigh = 1;
        if (stat39 >= 40) stat39High = 1;
        if (stat44 >= 30) stat44High = 1;
        if (stat36 >= 70) stat36High = 1;
        if (stat42 >= 30) stat42High = 1;
        int relNegative = 0; int relHigh = 0; int rel14Low = 0; int rel14High = 0;
        if (rel0 < 0) relNegative = 1;
        if (rel0 >= 30) relHigh = 1;
        if (rel14 <= 20) rel14Low = 1;
        if (rel14 >= 50) rel14High = 1;
        int category = Game.cutsceneState[4];
        int choice = Game.cutsceneState[5];
        int choiceValue = Game.cutsceneState[9];
        int action = -1;
        switch (category) {
            case 0: action = 0; Game.replyArg = 30; break;
            case 1: switch (choice) {
                case 0: action = 6; Game.replyArg = 16; break;
                case 1: action = 8; Game.replyArg = 95; break;
                case 2: action = 7; Game.replyArg = 27; break;
                case 3: action = 9; Game.replyArg = 46; break;
            } break;
            case 2: action = 2; Game.replyArg = 39; break;
            case 3: action = 5; Game.replyArg = 30; break;
            case 4: switch (choice) {
                case 0: action = 17; break; case 1: action = 18; break;
                case 2: action = 19; break; case 3: action = 20; break;
                case 4: action = 30; break;
            } Game.replyArg = 39; break;
            case 5: action = 12; break;
            case 6: if (getFlag(iSprite, 2, 2) == 1) { action = 14; Game.replyArg = 32; }
                    else { action = 13; Game.replyArg = 30; } break;
            case 7: action = 15; Game.replyArg = 30; break;
            case 8: action = 21; Game.replyArg = 48; break;
            case 9: action = 22; Game.replyArg = 48; break;
            case 10: action = 23; Game.replyArg = 49; break;
            case 11: if (getFlag(iSprite, 2, 5) == 0) { action = 10; Game.replyArg = 39; }
                     else { action = 11; Game.replyArg = 30; } break;
            case 12: action = 26; Game.replyArg = 7; break;
            case 13: action = 25; Game.replyArg = 34; break;
            case 14: action = 27; Game.replyArg = 22; break;
            case 15: action = 28; Game.replyArg = 77; break;
        }
        Game.cutsceneState[8] = action;
        int textId = -1;
        // flags[1904] goes to 2 only for action 19 with at least 30 coins, the price that action
        // charges. Any other outcome while it is 1 resets it to 0.
        if (action == 19 && Game.coins > 29 && Game.flags[1904] == 1) { Game.flags[1904] = 2; }
        else if (Game.flags[1904] == 1) { Game.flags[1904] = 0; }
        switch (action) {
            case 0: if (relNegative == 1) { Game.replyId = 67; textId = 0; }
                    else if (data21 == 1 && stat45High == 1) { Game.replyId = 88; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 84; textId = 1; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { Game.replyId = 67; textId = 2; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { Game.replyId = 90; textId = 1; }
                    else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                    else if (rel1Bit6 == 1) { Game.replyId = 83; }
                    else if (rel14Low == 1) { Game.replyId = 39; textId = 1; }
                    else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (choiceValue == 4) { Game.replyId = 50; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 1) { Game.replyId = 49; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 0 && data21 == 1) { Game.replyId = 81; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 0 && rel14High == 1) { Game.replyId = 80; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 0 && stat39High == 1) { Game.replyId = 78; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 0 && rel13 >= 30) { Game.replyId = 79; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 0) { Game.replyId = 40; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 2 && data21 == 1) { Game.replyId = 88; Game.promptText = Game.lastText; textId = -100; }
                    else if (choiceValue == 2) { Game.replyId = 102; Game.promptText = Game.lastText; textId = -100; }
                    else { Game.replyId = 39; Game.promptText = "THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION" + Game.lastText; textId = -1; }
                    break;
            case 1: if (stat45High == 1 && data21 == 1) Game.replyId = 67;
                    else if (rel0 < 0 && data19 == 3 && rel14Low == 1) { Game.replyId = 89; textId = 7; }
                    else if (relNegative == 1) { Game.replyId = 102; textId = 0; }
                    else if (rel2Bit0 == 1) { Game.replyId = 60; textId = 6; }
                    else if (data21 == 0 && stat42 > rel0) Game.replyId = 89;
                    else if (data21 == 0 && stat42 >= 30 && data19 == 3 && rel14Low == 1) Game.replyId = 89;
                    else if (data19 == 2 && rel14Low == 1) Game.replyId = 60;
                    else if (stat45High == 1 && rel14High == 1) Game.replyId = 69;
                    else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel2Bit2 == 1) Game.replyId = 48;
                    else if (stat41High == 1 && relHigh == 1) Game.replyId = 48;
                    else if (relHigh == 1) Game.replyId = 49;
                    else if (rel2Bit3 == 0 && data19 == 3 && rel14Low == 1) { Game.replyId = 89; textId = 7; }
                    else if (stat41High == 1) Game.replyId = 49;
                    else if (stat36High == 1 && data20 == 0) { Game.replyId = 82; textId = 3; }
                    else Game.replyId = 75;
                    break;
            case 2: if (relNegative == 1) { Game.replyId = 60; textId = 0; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = -1; textId = 8; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = 67; textId = 73; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { Game.replyId = 60; textId = 6; }
                    else if (data21 == 0 && stat42 > rel0 && data19 == 3 && rel14Low == 1) { Game.replyId = 72; }
                    else if (rel14Low == 1) { Game.replyId = 75; textId = 76; }
                    else if (stat45High == 1 && rel14High == 1) { Game.replyId = 69; textId = 78; }
                    else if (relHigh == 1 && rel14Low == 0) { Game.replyId = 76; textId = 79; }
                    else if (rel2Bit3 == 0 && data19 == 3 && rel14Low == 1) { Game.replyId = 77; textId = 102; }
                    else { Game.replyId = 69; textId = 79; }
                    break;
            case 3: if (relNegative == 1 && rel14High == 1) { Game.replyId = 29; }
                    else if (relNegative == 1) { Game.replyId = 60; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = 67; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && stat39High == 1) { Game.replyId = 37; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && stat39High == 1) { Game.replyId = 35; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && stat39High == 1) { Game.replyId = 33; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { Game.replyId = 60; }
                    else if (data21 == 0 && stat42 > rel0) { Game.replyId = 32; }
                    else if (data21 == 0 && stat42 >= 30 && data19 == 3 && rel14Low == 1) { Game.replyId = 32; }
                    else if (data19 == 1 && rel14 <= 30 && stat39High == 1) { Game.replyId = 37; }
                    else if (data19 == 3 && rel14 <= 30 && stat39High == 1) { Game.replyId = 35; }
                    else if (data19 == 2 && rel14 <= 30 && stat39High == 1) { Game.replyId = 33; }
                    else if (data19 == 2 && rel14Low == 1) { Game.replyId = 60; }
                    else if (stat45High == 1 && rel14High == 1) { Game.replyId = 69; }
                    else if (rel2Bit2 == 1) { Game.replyId = 34; }
                    else if (relHigh == 1) { Game.replyId = 91; }
                    else if (rel2Bit3 == 0) { Game.replyId = 36; }
                    else { Game.replyId = 29; }
                    break;
            case 4: if (relNegative == 1) Game.replyId = 60;
                    else if (stat45High == 1 && data21 == 1) Game.replyId = 67;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1 && stat41High == 1) Game.replyId = 84;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1 && stat41High == 1) Game.replyId = 84;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1 && stat41High == 1) Game.replyId = -1;
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) Game.replyId = 60;
                    else if (data21 == 0 && stat42 > rel0) Game.replyId = 32;
                    else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) Game.replyId = 84;
                    else if (stat41High == 1 && rel14Low == 1) Game.replyId = 75;
                    else if (stat41High == 1 && rel14Low == 1 && stat45High == 1) Game.replyId = -1;
                    else if (rel2Bit2 == 1 && stat41High == 1) Game.replyId = 34;
                    else if (relHigh == 1 && stat41High == 1) Game.replyId = 91;
                    else if (data19 == 3 && rel14Low == 1) Game.replyId = 31;
                    else if (data19 == 1 && rel14Low == 1) Game.replyId = -1;
                    else if (data19 == 2 && rel14Low == 1) Game.replyId = -1;
                    else if (rel2Bit3 == 0) Game.replyId = 36;
                    else Game.replyId = 66;
                    break;
            case 5: if (relNegative == 1) { Game.replyId = 105; textId = 9; }
                    else if (stat45High == 1 && (rel2Bit0 == 1 || rel2Bit1 == 1)) { Game.replyId = 60; textId = 83; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 28; textId = 9; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { Game.replyId = 75; textId = 9; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { Game.replyId = 84; textId = 1; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = 67; textId = 73; }
                    else if (stat45High == 1 && rel2Bit2 == 1) { Game.replyId = 74; textId = 114; }
                    else if (rel2Bit0 != 1 && rel2Bit1 != 1) { Game.replyId = 39; textId = 115; }
                    else { Game.replyId = 28; textId = 9; }
                    break;
            case 6: if (data19 == 1 && rel14Low == 1) { Game.replyId = 68; textId = 10; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { Game.replyId = 88; textId = 11; }
                    else if (relNegative == 1) { Game.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = 67; }
                    else if (stat41High == 0 && data21 == 1) { Game.replyId = 88; }
                    else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (stat41High == 1) Game.replyId = 42;
                    else if (rel14High == 1) Game.replyId = 42;
                    else Game.replyId = 43;
                    break;
            case 7: if (rel2Bit0 == 1 || rel2Bit1 == 1) { Game.replyId = 67; textId = 11; }
                    else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                    else if (relNegative == 1) { Game.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = -1; }
                    else if (stat44High == 0 && data21 == 1) { Game.replyId = 88; }
                    else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (stat44High == 1) { Game.replyId = 41; }
                    else if (rel14High == 1) { Game.replyId = 41; }
                    else if (relHigh == 1) { Game.replyId = 41; }
                    else Game.replyId = 83;
                    break;
            case 8: if (rel2Bit1 == 1 || rel2Bit0 == 1) { Game.replyId = 67; textId = 12; }
                    else if (data20 == 0 && stat36High == 1) { Game.replyId = 83; textId = 3; }
                    else if (relNegative == 1) { Game.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { Game.replyId = 60; }
                    else if (stat44High == 0 && data21 == 1) { Game.replyId = 88; }
                    else if (firstGate == 1 || secondGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel14High == 1 && stat41VeryHigh == 1) { Game.replyId = 41; Game.promptText = Game.getString(Game.textActions, 73); textId = -100; }
                    else if (relHigh == 1 && stat41VeryHigh == 1) { Game.replyId = 41; Game.promptText = Game.getString(Game.textActions, 73); textId = -100; }
                    else Game.replyId = 83;
                    break;
            case 9: if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1) { Game.replyId = 84; textId = 14; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3) { Game.replyId = 90; textId = 14; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2) { Game.replyId = 60; textId = 14; }
                    else if (relNegative == 1) Game.replyId = 60;
                    else if (stat45High == 1 && data21 == 1) Game.replyId = 67;
                    else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel14High == 1 && stat41VeryHigh == 1) { Game.replyId = 41; }
                    else if (relHigh == 1 && stat41VeryHigh == 1) { Game.replyId = 41; }
                    else { Game.replyId = 83; Game.promptText = Game.getString(Game.textActions, 124); }
                    break;
            case 10: if (data22 == 1) { Game.replyId = 87; textId = 17; }
                     else if (rel0 >= 20) {
                         Game.replyId = 30; textId = 18; setFlag(iSprite, 2, 5, 1);
                     } else if (rel2Bit3 == 0) { Game.replyId = 83; textId = 19; }
                     else if (rel0 < 20) { Game.replyId = 83; textId = 20; }
                     else Game.replyId = -1;
                     break;
            case 11: {
                     int npcId = sp.props[12];
                     if (Game.flags[2003] < 7 && (iName == 2 || iName == 3)) { Game.replyId = 87; textId = 50; }
                     else if (relNegative == 1) { Game.replyId = 67; textId = 0; }
                     else if (data22 == 1) { Game.replyId = 87; }
                     else if (Game.flags[86] == iName) { Game.replyId = 87; textId = 44; }
                     else if (typeDiffers == 0 && rel0 <= 80) { Game.replyId = 87; textId = 21; }
                     else if (stat45High == 1 && data21 == 1) { Game.replyId = 67; textId = 22; }
                     else if (rel14Low == 1) { Game.replyId = 83; textId = 23; }
                     else if (Game.flags[87] != 127 && Game.flags[87] != iName) { Game.replyId = 83; textId = 24; }
                     else if (typeDiffers == 0 && rel0 >= 81 && (npcId == 31 || npcId == 32)) {
                         // Each of these branches skips an hour and increments the character's
                         // counter at byte 17.
                         skipTime(3600000); Game.replyId = 48;
                         Game.promptText = Game.getString(Game.textSpecial, 12);
                         Game.flags[150 + sp.props[12] * 19 + 17]++; textId = -100;
                     } else if (rel14 < 50) { Game.replyId = 48; textId = 45; }
                     else if (npcId != 31 && npcId != 32) { Game.replyId = 87; textId = 43; }
                     else if (rel14 < 50 && npcId != 31 && npcId != 32) {
                         skipTime(3600000); Game.replyId = 50;
                         Game.promptText = Game.getString(Game.textSpecial, 12);
                         Game.flags[150 + sp.props[12] * 19 + 17]++; textId = -100;
                     } else if (Game.flags[1510] == 0) {
                         Game.flags[1510] = 1; skipTime(3600000);
                         Game.replyId = 50; Game.promptText = Game.getString(Game.textSpecial, 12);
                         textId = -100; Game.flags[150 + sp.props[12] * 19 + 17]++;
                     } else if (Game.flags[2118] == 1) {
                         Game.replyId = 29; Game.promptText = Game.getString(Game.textSpecial, 12); textId = -100;
                     }
                     break;
            }
            // handleQuest finds its character through focusId, not activeSprite.
            case 12: handleQuest(); textId = -100; Game.fullRedraw = true; break;
            case 13: if (Game.flags[2003] < 7 && (iName == 2 || iName == 3)) { Game.replyId = 87; textId = 51; }
                     else if (relNegative == 1) { Game.replyId = -1; }
                     else if (data22 == 1) { Game.replyId = -1; }
                     else if (rel2Bit3 == 0 || typeDiffers == 0) { Game.replyId = 39; textId = 27; }
                     else if (rel0 <= 30) { Game.replyId = 39; textId = 28; }
                     else if (Game.flags[87] != 127) { Game.replyId = 39; textId = 24; }
                     else if (Game.flags[86] == iName) { Game.replyId = 39; textId = 58; }
                     else if (iName != 31 && iName != 32) { Game.replyId = 87; textId = 43; }
                     else if (rel2Bit5 == 0) { Game.replyId = 87; textId = 5; }
                     else if (rel1Bit0 == 0) { Game.replyId = 87; textId = 30; }
                     else if (rel1Bit1 == 0) { Game.replyId = 87; textId = 31; }
                     else if (iName != 2 && (iName != 3 || Game.flags[2003] < 7)) {
                         Game.replyId = 44; Game.promptText = Game.getString(Game.textActions, 127);
                         textId = -100; setFlag(iSprite, 2, 2, 1); setFlag(iSprite, 2, 0, 0);
                         // Makes this character the partner in flags[87]. For character 3 the
                         // story flag at 2003 advances from 7 to 8.
                         Game.flags[87] = (byte) iName;
                     } else { Game.replyId = 44; Game.promptText = Game.getString(Game.textActions, 126);
                         textId = -100; setFlag(iSprite, 2, 2, 1); setFlag(iSprite, 2, 0, 0);
                         Game.flags[87] = (byte) iName; if (Game.flags[2003] == 7) Game.flags[2003] = 8; }
                     break;
            case 14: Game.replyId = 85; textId = 34; setFlag(iSprite, 1, 0, 0);
                     setFlag(iSprite, 2, 2, 0); setFlag(iSprite, 2, 0, 1);
                     // Clears the partner and records this character in flags[88].
                     Game.flags[87] = 127; Game.flags[88] = (byte) iName;
                     if (Game.flags[2003] == 6) {
                         CameraController.runCommand(133, -3, 8, -1, -1);
                         CameraController.runCommand(138, 49, -1, -1, -1);
                         CameraController.runCommand(216, 32, -1, -1, -1);
                     }
                     break;
            case 15: case 16: handleRelation(); textId = -100; break;
            case 17: if (data21 == 1 && stat45High == 1) { Game.replyId = 67; textId = 46; }
                     else if (rel13 >= 70) { Game.replyId = 92; textId = 47; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 84; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 3) { Game.replyId = 31; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 2) { Game.replyId = 67; textId = 48; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (Game.coins < 10) { Game.replyId = 34; textId = 55; }
                     else { Game.replyId = 96; Game.coins -= 10; Game.vars[44] = 12; }
                     break;
            case 18: if (data21 == 1 && stat45High == 1) { Game.replyId = 67; textId = 46; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (Game.coins < 20) { Game.replyId = 34; textId = 55; }
                     else { Game.replyId = 100; Game.coins -= 20; Game.vars[44] = 12; }
                     break;
            case 19: if (data21 == 1 && stat45High == 1) { Game.replyId = 67; textId = 46; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { Game.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (Game.coins < 30) { Game.replyId = 34; textId = 55; }
                     else { Game.replyId = 94; Game.coins -= 30; Game.vars[44] = 12; }
                     break;
            case 20: if (Game.coins < 50) { Game.replyId = 34; textId = 55; }
                     else { Game.replyId = 101; Game.promptText = ""; textId = -100; Game.coins -= 50; Game.vars[44] = 12; }
                     break;
            case 21: if (relNegative == 1) { Game.replyId = 67; textId = 22; }
                     else if (data21 == 1 && stat45High == 1) Game.replyId = 67;
                     else if (rel13 >= 70) Game.replyId = 46;
                     else if (rel2Bit3 == 0) { Game.replyId = 39; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 45; textId = 8; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { Game.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { Game.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) Game.replyId = 46;
                     else if (data21 == 1 && rel0 <= 30) Game.replyId = 60;
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= 30) { Game.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= 30) Game.replyId = 66;
                     else if (rel0 <= 30) { Game.replyId = 65; textId = 28; }
                     else if (data19 == 2 && rel14Low == 1) Game.replyId = 60;
                     else if (rel14 == 1 && rel14Low == 1) { Game.replyId = 45; textId = 8; }
                     else if (data21 == 0 && stat42 > rel0) Game.replyId = 58;
                     else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) Game.replyId = 58;
                     else Game.replyId = 45;
                     break;
            case 22: if ((Game.flags[2003] == 5 || Game.flags[2003] == 6) && (iName == 2 || iName == 3)) {
                         if (Game.flags[87] != 127) {
                             Game.replyId = 65; textId = 52; Game.flags[2003] = 6;
                             CameraController.runCommand(138, 50, -1, -1, -1);
                             CameraController.runCommand(216, 40, -1, -1, -1);
                         } else {
                             Game.replyId = 47; setFlag(sp.props[14], 1, 0, 1); textId = 53; Game.flags[2003] = 7;
                             CameraController.runCommand(138, 52, -1, -1, -1);
                         }
                     } else if (relNegative == 1) { Game.replyId = 67; textId = 15; }
                     else if (data21 == 1 && stat45High == 1) { Game.replyId = 67; }
                     else if (rel13 >= 70) { Game.replyId = 46; setFlag(sp.props[14], 1, 0, 1); }
                     else if (rel2Bit3 == 0) { Game.replyId = 39; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 63; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 3) { Game.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 2) { Game.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) { Game.replyId = 46; setFlag(sp.props[14], 1, 0, 1); }
                     else if (secondGate == 1 || firstGate == 1) { Game.replyId = 47; setFlag(sp.props[14], 1, 0, 1); }
                     else if (data21 == 1 && rel0 <= data26) { Game.replyId = 60; }
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= data26) { Game.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= data26) { Game.replyId = 66; }
                     else if (rel0 <= data26) { Game.replyId = 65; textId = 39; }
                     else if (data19 == 2 && rel14Low == 1) { Game.replyId = 60; }
                     else if (data19 == 1 && rel14Low == 1) { Game.replyId = 45; textId = 8; setFlag(sp.props[14], 1, 0, 1); }
                     else if (data21 == 0 && stat42 > rel0) { Game.replyId = 58; setFlag(sp.props[14], 1, 0, 1); }
                     else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) { Game.replyId = 58; setFlag(sp.props[14], 1, 0, 1); }
                     else { Game.replyId = 45; setFlag(sp.props[14], 1, 0, 1); }
                     break;
            case 23: if ((Game.flags[2003] == 5 || Game.flags[2003] == 6) && (iName == 2 || iName == 3)) {
                         if (Game.flags[87] != 127) {
                             Game.replyId = 65; textId = 52; Game.flags[2003] = 6;
                             CameraController.runCommand(138, 50, -1, -1, -1);
                             CameraController.runCommand(216, 40, -1, -1, -1);
                         } else {
                             Game.replyId = 47; setFlag(sp.props[14], 1, 0, 1); textId = 53; Game.flags[2003] = 7;
                             CameraController.runCommand(138, 52, -1, -1, -1);
                         }
                     } else if (relNegative == 1) { Game.replyId = 67; textId = 15; }
                     else if (data21 == 1 && stat45High == 1) { Game.replyId = 67; }
                     else if (rel13 >= 70) { Game.replyId = -1; setFlag(iSprite, 1, 1, 1); }
                     else if (rel2Bit3 == 0) { Game.replyId = 67; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { Game.replyId = 63; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 3) { Game.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 2) { Game.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { Game.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) { Game.replyId = -1; setFlag(iSprite, 1, 1, 1); }
                     else if (secondGate == 1) { Game.replyId = 55; setFlag(iSprite, 1, 1, 1); }
                     else if (data21 == 1 && rel0 <= 70) { Game.replyId = 60; }
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= 70) { Game.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= data27) { Game.replyId = 66; }
                     else if (rel0 > data27 && rel1Bit0 != 0) {
                         if (data19 == 2 && rel14Low == 1) { Game.replyId = 60; }
                         else if (data19 == 1 && rel14Low == 1) { Game.replyId = 55; textId = 8; setFlag(iSprite, 1, 1, 1); }
                         else if (data21 == 0 && stat42 > rel0) { Game.replyId = 56; setFlag(iSprite, 1, 1, 1); }
                         else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) { Game.replyId = 56; setFlag(iSprite, 1, 1, 1); }
                         else if (rel17 >= 3) { Game.replyId = 55; setFlag(iSprite, 1, 1, 1); }
                         else { Game.replyId = 55; setFlag(iSprite, 1, 1, 1); }
                     } else { Game.replyId = 65; textId = 39; }
                     break;
            case 25: if (isSpecialNpc == 1) { Game.replyId = 66; textId = 42; }
                     else if (stat41VeryHigh == 1) { Game.replyId = 87; Game.promptText = Game.getString(Game.textActions, 74); textId = -100; }
                     else if (data21 == 1) { Game.replyId = 52; textId = -100; }
                     else if (rel14Low == 1 && data19 == 3) { Game.replyId = 90; textId = -100; }
                     else if (rel14Low == 1 && data19 == 1) { Game.replyId = 84; textId = -100; }
                     else if (rel14Low == 1 && data19 == 2) { Game.replyId = 67; textId = -100; }
                     else { Game.replyId = 93; textId = -100; }
                     break;
            case 26: Game.replyId = 66; textId = 120; break;
            case 27: if (data22 == 1) { Game.replyId = 40; textId = 49; }
                     else if (isSpecialNpc == 1) { Game.replyId = 66; }
                     else if (data1 == 1 && playerType == 0) { Game.replyId = 70; }
                     else if (data30 == 2 && stat38 < 61) { Game.replyId = 52; textId = 49; }
                     else if (data30 == 1 && stat38 < 31) { Game.replyId = 52; textId = 49; }
                     else if (data21 == 1 && stat38 <= 30) { Game.replyId = 52; textId = 49; }
                     else if (stat38 <= 30) { Game.replyId = 51; }
                     else if (data21 == 1 && stat38 >= 31) { Game.replyId = 53; }
                     else if (data19 == 3 && rel14Low == 1) { Game.replyId = 54; }
                     else Game.replyId = 99;
                     break;
            // This action adds coins instead of spending them.
            case 28: Game.replyId = 106; Game.coins += 25; break;
            case 29: if (relNegative == 1) { Game.replyId = 67; textId = 15; }
                     else if (relHigh == 1) { Game.replyId = 67; Game.promptText = Game.getString(Game.textActions, 125); textId = -100; }
                     else { Game.replyId = 83; textId = 16; }
                     break;
            case 30: Game.replyId = 102; Game.promptText = "a fancy gift is given"; textId = -100; break;
        }
        if (textId != -1 && textId != -100) Game.promptText = Game.getString(Game.textActions, textId);
        else if (textId != -100) Game.promptText = "";
    }

    /** Record the chosen action, evaluate its outcome and queue the reaction commands. */
    private static void performAction(int action, int choice) {
        Sprite2.hasTarget = 1; Sprite2.targetSlot = 0; Sprite2.moveCount = 1;
        Sprite2.waitTicks = 1; Sprite2.speedBonus = 0; Sprite2.maxSteps = 1;
        Sprite2 sp = Sprite2.activeSprite;
        Game.cutsceneState[2] = sp.props[12]; Game.cutsceneState[1] = sp.props[14];
        Game.cutsceneState[4] = action; Game.cutsceneState[5] = choice;
        Game.cutsceneState[6] = Game.flags[150 + Game.cutsceneState[2] * 19];
        if (action < 4) {
            // Only categories below 4 read a choice value. slotIds are stored minus 32, so +32
            // gives the column.
            int column = Game.slotIds[choice] + 32;
            Game.cutsceneState[9] = Game.levelData[Game.cutsceneState[2] * 207 + column];
        }
        sp.props[28] = 3; Game.replyId = -1; Game.replyArg = -1; Game.promptText = "";
        evaluateOutcome();
        // Set after the outcome is chosen, so evaluateOutcome still sees bit 3 clear on the first
        // action.
        setFlag(Game.cutsceneState[1], 2, 3, 1);
        if (Game.replyId != -1) {
            Game.cutsceneState[11] = Game.replyId;
            if (Game.promptText != "") Game.lastText = Game.promptText;
            if (Game.replyArg != -1) CameraController.runCommand(171, 1, Game.replyArg, -1, -1);
            else CameraController.runCommand(171, 1, 47, -1, -1);
            CameraController.runCommand(182, Game.replyId, -1, -1, -1);
            Sprite2.cursor.setAction(5);
        }
        // With no reply, the character's own command from props[23] runs instead.
        if (Game.replyId == -1) { CameraController.runCommand(161, sp.props[23], -1, -1, -1); Sprite2.cursor.setAction(5); }
        int replyIndex = 85 + Game.replyId;
        Game.getString(Game.textReplies, replyIndex);
    }

    /** Load timed behaviour values from packed data into the sprite state. */
    public static void loadSlot(int slot) {
        byte header = Game.dataTable[Game.dataTable.length - 1];
        // dataTable starts with one start byte per slot, and its last byte gives that header
        // length. Records of 10 bytes follow. The record index is the slot's start + step - 1.
        // With header 20, start 5 and step 2, at = 20 + 6 * 10 = 80. The header byte is signed, so
        // the header must be under 128 bytes.
        int at = getSlotStep(slot) + (Game.dataTable[slot] & 0xFF) - 1;
        at = header + at * 10;
        Sprite2.moveCount = Game.dataTable[at + 0]; Sprite2.targetSlot = Game.dataTable[at + 1];
        Game.timelineA.setFrame(Game.dataTable[at + 2]); Sprite2.waitTicks = Game.dataTable[at + 3];
        Game.timelineB.setFrame(Game.dataTable[at + 4]);
        Sprite2.activeSprite.props[34] = 3; Sprite2.maxSteps = Game.dataTable[at + 5];
        Sprite2.speedBonus = Game.dataTable[at + 6];
        CameraController.runCommand(135, 0, 9999, Game.dataTable[at + 7], -1);
        Sprite2.pendingEvent = Game.dataTable[at + 9];
        // A non-positive vars[36] falls back to 35. Record byte 8 is not read here.
        if (Game.vars[36] <= 0) Game.vars[36] = 35;
    }

    private static int getSlotStep(int slot) {
        int steps = 1;
        // steps is the number of records the slot owns: the next slot's start minus this slot's
        // start. The last slot owns one.
        if (slot < Game.dataTable[Game.dataTable.length - 1] - 1)
            steps = (Game.dataTable[slot + 1] & 255) - (Game.dataTable[slot] & 255);
        // A per-sprite, per-slot counter advances on each call and stops at steps. Repeated calls
        // therefore walk through the slot's records once and then keep returning the last one.
        // With no cutscene sprite (cutsceneState[1] == -1) the step is 0.
        if (Game.cutsceneState[1] > -1 && slot > -1) {
            Game.sceneEntries[Game.cutsceneState[1]][slot]++;
            // The cap also keeps the byte counter from overflowing, provided steps stays under
            // 128.
            if (Game.sceneEntries[Game.cutsceneState[1]][slot] >= steps) Game.sceneEntries[Game.cutsceneState[1]][slot] = (byte) steps;
            return (int) Game.sceneEntries[Game.cutsceneState[1]][slot];
        } else return 0;
    }

    public static void rollSlots(int pool) {
        Sprite2 sp = Game.sprites[Game.indexOf(Sprite2.activeSprite)];
        int iName = sp.props[12];
        int offset = (Game.vars[15] - 1) * 4;
        int slotCount = Game.slotTables[Game.vars[14] + offset].length;
        for (int i = 0; i < slotCount; ++i) Game.slotIds[i] = -1;
        if (Game.vars[14] == 0) {
            int base = -1; int range = -1; int pick = -1; byte kind = -1;
            switch (pool) {
                // Pool 0 draws columns 32..204 and pool 1 draws 197..208. pool must be 0 or 1.
                case 0: base = 32; range = 173; break;
                case 1: base = 197; range = 12; break;
            }
            boolean taken = true;
            // Picks four distinct columns by the kind byte in the character's record: slot 0 kind
            // 1 or 4, slot 1 kind 2, slot 2 kind 0, slot 3 kind 1 or 4. Each loop retries with no
            // limit, so the record must hold a free column of each required kind inside the pool's
            // range.
            while (kind != 1 && kind != 4 || taken == true) {
                int candidate = (Game.rng.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    // slotIds are stored minus 32, so +32 gives the column. Unfilled entries of -1
                    // compare as 31, which no candidate can equal.
                    if (candidate == Game.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = Game.levelData[iName * 207 + pick];
            }
            Game.slotIds[0] = pick - 32;
            taken = true;
            while (kind != 2 || taken == true) {
                int candidate = (Game.rng.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == Game.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = Game.levelData[iName * 207 + pick];
            }
            Game.slotIds[1] = pick - 32;
            taken = true;
            while (kind != 0 || taken == true) {
                int candidate = (Game.rng.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == Game.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = Game.levelData[iName * 207 + pick];
            }
            Game.slotIds[2] = pick - 32;
            taken = true;
            while (taken == true || kind != 4 && kind != 1) {
                int candidate = (Game.rng.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == Game.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = Game.levelData[iName * 207 + pick];
            }
            Game.slotIds[3] = pick - 32;
            if (!Game.randomFixed) {
                int[] shuffled = new int[4];
                for (int k = 0; k < 4; ++k) shuffled[k] = -1;
                // Places the four picks in random positions by retrying until an empty position
                // (-1) is hit. When randomFixed is set, the kind order above is kept.
                int pos = (Game.rng.nextInt() & Integer.MAX_VALUE) % 4;
                shuffled[pos] = Game.slotIds[0];
                int k = 1;
                while (k < 4) {
                    pos = (Game.rng.nextInt() & Integer.MAX_VALUE) % 4;
                    if (shuffled[pos] == -1) { shuffled[pos] = Game.slotIds[k]; ++k; }
                }
                for (int j = 0; j < 4; ++j) Game.slotIds[j] = shuffled[j];
            }
            // slotValues follow the final, possibly shuffled, order of slotIds.
            Game.slotValues[0] = Game.levelData[iName * 207 + (Game.slotIds[0] + 32)];
            Game.slotValues[1] = Game.levelData[iName * 207 + (Game.slotIds[1] + 32)];
            Game.slotValues[2] = Game.levelData[iName * 207 + (Game.slotIds[2] + 32)];
            Game.slotValues[3] = Game.levelData[iName * 207 + (Game.slotIds[3] + 32)];
        }
    }

    /** Execute a run of packed opcode/argument records starting at a record index. */
    public static void executeCommands(int start, int count, byte[] data, int headerCount) {
        // A header of headerCount 6-byte trigger entries comes first, then 10-byte records: an
        // opcode and four signed 16-bit arguments. Start 2 with headerCount 3 begins at byte 38.
        int base = start * 10 + headerCount * 6;
        for (int n = 0; n < count; ++n) {
            int at = base + n * 10;
            short opcode = (short)((data[at + 0] & 0xFF) << 8 | data[at + 0 + 1] & 0xFF);
            short arg1 = (short)((data[at + 2] & 0xFF) << 8 | data[at + 2 + 1] & 0xFF);
            short arg2 = (short)((data[at + 4] & 0xFF) << 8 | data[at + 4 + 1] & 0xFF);
            short arg3 = (short)((data[at + 6] & 0xFF) << 8 | data[at + 6 + 1] & 0xFF);
            short arg4 = (short)((data[at + 8] & 0xFF) << 8 | data[at + 8 + 1] & 0xFF);
            // Opcode 116 or 128 with argument 148 ends the run early, depending on toggles[0]. 116
            // stops when it is set, 128 when it is clear.
            if (opcode == 116 && Game.toggles[0] && arg1 == 148) { break; }
            else if (opcode == 128 && Game.toggles[0 + 0] == false && arg1 == 148) { break; }
            else {
                CameraController.runCommand((int)opcode, (int)arg1, (int)arg2, (int)arg3, (int)arg4);
            }
        }
    }

    public static boolean executeCommand(int start, byte[] data, int headerCount, int index) {
        int base = start * 10 + headerCount * 6; int at = base + index * 10;
        // Unlike executeCommands, values are not cast to short here, so 0xFFFF arrives as 65535,
        // not -1.
        int opcode = (data[at + 0] & 0xFF) << 8 | data[at + 0 + 1] & 0xFF;
        CameraController.runCommand(opcode, (int)((data[at + 2] & 0xFF) << 8 | data[at + 2 + 1] & 0xFF), (int)((data[at + 4] & 0xFF) << 8 | data[at + 4 + 1] & 0xFF), (int)((data[at + 6] & 0xFF) << 8 | data[at + 6 + 1] & 0xFF), (int)((data[at + 8] & 0xFF) << 8 | data[at + 8 + 1] & 0xFF));
        // Opcode 0 is still run, then reported as the end of the list.
        if (opcode == 0) return false;
        else return true;
    }

    /** Reset stats and flags to new-game defaults. */
    public static void resetStats() {
        Game.flags[34] = 50; Game.flags[35] = 50; Game.flags[36] = 40; Game.flags[37] = 50;
        Game.flags[38] = 5; Game.flags[39] = 5; Game.flags[40] = 5; Game.flags[41] = 5;
        Game.flags[42] = 5; Game.flags[43] = 5; Game.flags[44] = 5; Game.flags[45] = 0;
        // 32100000 ms is 8:55am.
        Game.clockMs = 32100000;
        // Bytes 150 and 169 are byte 0 of the first two characters' 19-byte blocks.
        Game.flags[150] = 100; Game.flags[169] = 100;
        Game.flags[86] = 127; Game.flags[2159] = 1;
        Game.flags[87] = 127; Game.flags[88] = 127; Game.flags[109] = 0; Game.flags[110] = 127;
        int count = Game.levelData.length / 207;
        for (int i = 0; i < count; ++i) Game.flags[150 + i * 19 + 14] = 50;
        Game.flags[97] = 0; Game.flags[99] = 0; Game.flags[100] = 0;
        Game.flagMask = 1;
        Game.flags[98] = 0;
        Game.flags[2150] = 0;
        // The save is applied after the defaults, so saved values win.
        if (Game.flags[78] == 1) Game.restoreSave(true);
    }

    /** Set a bit in the unlock mask and run the unlock command when it is newly set. */
    public static void setFlagBit(int iBit) {
        int mask = 1 << iBit;
        // The unlock command runs only the first time a bit is set.
        if ((Game.unlockBits & mask) != mask) {
            Game.unlockBits |= 1 << iBit;
            CameraController.runCommand(133, -6, iBit, 2, -1);
        }
    }

    public static void finishAction() {
        // Four entries per page: row + (page - 1) * 4.
        int iSlot = Game.vars[14] + (Game.vars[15] - 1) * 4;
        Sprite2 sp = Sprite2.activeSprite;
        byte relBefore = Game.flags[0 + 150 + sp.props[12] * 19];
        if (Game.vars[16] != 2) performAction(iSlot, Game.vars[17]);
        else performAction(iSlot, Game.altChoice);
        if ((Game.vars[15] - 1 == Game.markedPage) && (Game.vars[14] == Game.markedRow)) { Game.markedPage = -1; Game.markedRow = -1; Game.markedSlot = -1; }
        Game.vars[14] = 0; Game.vars[15] = 0; Game.vars[16] = 0; Game.vars[17] = 0; Game.altChoice = 0;
        byte relAfter = 0;
        // Byte 0 of the character's block crossing 30 upward or downward queues a sign, which
        // processPending shows through screen 11.
        if ((relAfter = Game.flags[0 + 150 + sp.props[12] * 19]) >= 30 && relBefore < 30) {
            Game.vars[43] = 63; Game.vars[41] = -1; Game.vars[42] = 42; Game.pendingSign = 1;
        } else if (relAfter < 30 && relBefore >= 30) {
            Game.vars[43] = 64; Game.vars[41] = -1; Game.vars[42] = 20; Game.pendingSign = -1;
            if (sp.props[12] == 11 && Game.flags[1806] == 3) Game.flags[1806] = 99;
        }
        setScreen(0);
    }

    /** Run command records whose trigger stage matches the supplied dispatch code. */
    public static void dispatchCommands(int stage) {
        // The current stage is stored in flags[33] for the commands to read.
        Game.flags[33] = (byte) stage;
        // Each trigger entry is 6 bytes: record start, record count and trigger stage, all
        // big-endian.
        for (int i = 0; i < Game.commandCount * 6; i += 6) {
            int trigger = (Game.commandBytes[i + 4] & 0xFF) << 8 | Game.commandBytes[i + 4 + 1] & 0xFF;
            if (trigger == stage) {
                if (stage == 5) Game.hasNewData = 1;
                executeCommands((Game.commandBytes[i] & 0xFF) << 8 | Game.commandBytes[i + 1] & 0xFF, (Game.commandBytes[i + 2] & 0xFF) << 8 | Game.commandBytes[i + 2 + 1] & 0xFF, Game.commandBytes, Game.commandCount);
            }
        }
    }

    public static void processPending() {
        if (Sprite2.canAct) {
            if (Sprite2.ready) {
                if (Sprite2.actionState == 0) {
                    // Skipped while screen 1 is showing.
                    if (Game.vars[0] != 1) {
                        if (Sprite2.pendingEvent > 0) CameraController.runCommand(161, Sprite2.pendingEvent, -1, -1, -1);
                        Game.cutsceneState[10] = Game.flags[0 + 150 + Sprite2.activeSprite.props[12] * 19];
                        dispatchCommands(2);
                        if (Game.flags[87] != 127) {
                            if (Game.flags[1901] == 12 && Game.flags[2001] == 0 && Game.flags[1809] != 2) { Game.flags[1809] = 2; Game.flags[2001] = 1; Game.followUpFlag = 0; }
                        }
                        if (Game.followUpFlag == 1) CameraController.runCommand(154, Sprite2.activeSprite.props[14], -1, -1, -1);
                        Sprite2.cursor.setAction(Sprite2.actionState);
                        if (Game.pendingSign == 1 || Game.pendingSign == -1) setScreen(11);
                        Sprite2.syncPending = false;
                    }
                }
            }
        }
    }

    /** Resolve the zone and the focused sprite for the current schedule entry. */
    public static void updateLocation() {
        // timeTable entries are 8 bytes: id and level for A, then for B. A wins when both are on
        // the current level.
        int base = Game.flags[2161] * 8;
        int idA = (Game.timeTable[base + 0] & 0xFF) << 8 | Game.timeTable[base + 0 + 1] & 0xFF;
        int levelA = (Game.timeTable[base + 2] & 0xFF) << 8 | Game.timeTable[base + 2 + 1] & 0xFF;
        int idB = (Game.timeTable[base + 4] & 0xFF) << 8 | Game.timeTable[base + 4 + 1] & 0xFF;
        int levelB = (Game.timeTable[base + 6] & 0xFF) << 8 | Game.timeTable[base + 6 + 1] & 0xFF;
        Game.zoneIndex = Painter.computeZone(levelA);
        // In scene 8, highlights and focus are left as they are.
        if (Game.sceneId != 8) {
            for (int ii = 0; ii < Game.vars[3]; ++ii)
                if (Game.sprites[ii] != null) Game.sprites[ii].highlighted = false;
            Game.focusSprite = null;
            int focusId = -1;
            if (levelA == Game.currentLevel) focusId = idA;
            else if (levelB == Game.currentLevel) focusId = idB;
            if (focusId != -1) {
                Game.focusSprite = Game.sprites[Game.indexOfId(focusId)];
                Game.focusSprite.highlighted = true;
            }
        }
    }

    public static void loadScript(byte[] bArray) {
        Game.commandBytes = bArray;
        // The last byte counts the trigger entries. It is signed, so there must be fewer than 128.
        Game.commandCount = (int) Game.commandBytes[Game.commandBytes.length - 1];
        dispatchCommands(1);
    }

    public static void clearBuffer() {
        Game.cachedBuffer = null;
    }

    public static void prepareBuffer() {
        if (Game.backBuffer == null) {
            Game.bufPadW = 240 - (Game.bufOffsetX << 1);
            Game.bufPadH = 320 - (Game.bufOffsetY << 1);
            Game.needsOffset = Game.bufOffsetX > 0 || Game.bufOffsetY > 0 || Game.bufPadW != 240 || Game.bufPadH != 320;
            // Rounds up to whole tiles plus one spare tile. A width of 240 with 16px tiles gives
            // 16 tiles, and 230 gives 14 + 2 = 16, so both are 256px.
            Game.bufW = (Game.bufPadW / Game.tileW + (Game.bufPadW % Game.tileW > 0 ? 2 : 1)) * Game.tileW;
            Game.bufH = (Game.bufPadH / Game.tileH + (Game.bufPadH % Game.tileH > 0 ? 2 : 1)) * Game.tileH;
            // Created only once. Extra height of bufOffsetY is added below.
            Game.backBuffer = Image.createImage(Game.bufW, Game.bufH + Game.bufOffsetY);
        }
    }

    public static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }
}
