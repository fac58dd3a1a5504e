/*
 * Draws the option rows, menu panel and on-screen markers of a game, and runs the game logic
 * behind them: the in-game clock, NPC reply selection, packed command scripts and table loading.
 * Nearly all of it works through static fields of GameState and Sprite2 rather than through
 * parameters. The row drawers read the selected row from vars[3], animate from frameCounter,
 * waveTable and a shared animTimer, and get their bars from drawHeaderBar. Time moves only through
 * addTime, which carries days and fires the hourly stat drift, the five-minute command stage and
 * the light fade; updateTimers walks the clock toward a target that setTargetClock has set. A
 * chosen action flows through confirmAction, performAction and evaluateOutcome (with handleQuest
 * or handleRelation), which leave replyId, replyArg and promptText to be queued as
 * CameraController.runCommand calls, and loadGameTables and loadEvents must run before the readers
 * of the tables they fill.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    /** Draw the name row (row 1) with animated arrows and the blinking letter being typed. */
    public static void drawNameRow() {
        GameState.font.setPalette(1);
        // vars[3] holds the selected row, and 1 selects this one. Two 28-by-25 areas at x 2 and
        // 210 are cleared to the panel colour before this row's arrows are drawn.
        if (GameState.vars[3] == 1) {
            GameState.graphics.setColor(GameState.panelColor);
            GameState.graphics.fillRect(2, 40, 28, 25);
            GameState.graphics.fillRect(210, 40, 28, 25);
            // animTimer is shared with drawStartRow. Below 500 arrow frame 7 is shown, from 500
            // frame 8. It resets once past 1000.
            GameState.animTimer = GameState.animTimer + GameState.frameDuration;
            // vars[9] chooses the arrow style: any value but 1 gives the two-frame icon arrows
            // that blink with animTimer, and 1 gives drawn arrows that slide with the wave table.
            if (GameState.vars[9] != 1) {
                if (GameState.animTimer < 500) {
                    GameState.iconSprite.paintFrame(GameState.graphics, 7, 36, 77, 0, 0, 0);
                    GameState.iconSprite.paintFrame(GameState.graphics, 7, 241, 77, 0, 0, 0);
                } else {
                    GameState.iconSprite.paintFrame(GameState.graphics, 8, 36, 77, 0, 0, 0);
                    GameState.iconSprite.paintFrame(GameState.graphics, 8, 241, 77, 0, 0, 0);
                }
            } else if (GameState.vars[9] == 1) {
                // The left arrow moves right and the right arrow moves left by the same wave
                // value, so the two swing toward and away from the bar together; a wave of 3 puts
                // them at x 22 and 216.
                int wave = GameState.waveTable[GameState.frameCounter % 8];
                GameState.font.setPalette(1);
                GameState.graphics.setColor(GameState.panelColor);
                Screens.drawArrow(GameState.graphics, 19 + wave, 55, 8, 1, GameState.colorDark);
                Screens.drawArrow(GameState.graphics, 219 - wave, 55, 8, 3, GameState.colorDark);
            }
            // Starting from 0 and adding a frameDuration of 50 per call, calls 1 to 9 give 50 to
            // 450 (frame 7) and calls 10 to 20 give 500 to 1000 (frame 8). Call 21 gives 1050,
            // which is drawn as frame 8 and then reset to 0.
            if (GameState.animTimer > 1000) GameState.animTimer = 0;
            // The bar starts half its height left of x 39, at x 30, so with fillWidth 60 the label
            // part ends at x 90. The label is drawn at x 40 and the name at x 106, right of that
            // divider.
            drawHeaderBar(GameState.graphics, 39, 48, 160, 18, true, 60);
        } else {
            drawHeaderBar(GameState.graphics, 39, 48, 160, 18, false, 60);
        }
        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 134), 40, 54, 4);
        // vars[11] is a second timer, for the blink of the letter being typed. It is advanced on
        // every call, whichever branch below draws the name.
        GameState.vars[11] = GameState.vars[11] + GameState.frameDuration;
        // A defaultName that is not the "" literal is shown as it is, with no blink. The typed
        // name and its masking are used only when defaultName is that literal.
        if (GameState.defaultName != "") {
            GameState.font.drawString(GameState.graphics, GameState.defaultName, 106, 54, 4);
        } else if (GameState.vars[9] == 1) {
            // The masked form shows only while vars[11] is below 500 and hintEnabled is 1, which
            // is the first half of each blink cycle. Otherwise the name is drawn whole, and the
            // switch between the two gives the blink.
            if (GameState.vars[11] < 500 && GameState.hintEnabled == 1) {
                String shown = "";
                // vars[8] is the character replaced by '?': "ABCDEFGH" with 2 gives "AB?DEFGH".
                // statusText must be longer than vars[8]. With vars[8] of 8 or more, shown stays
                // empty and nothing shows during that half of the blink.
                if (GameState.vars[8] < 8) {
                    if (GameState.vars[8] < 7) {
                        String masked = GameState.typedName.substring(0, GameState.vars[8]);
                        masked += "?";
                        masked += GameState.typedName.substring(GameState.vars[8] + 1, GameState.typedName.length());
                        shown = masked;
                    } else if (GameState.vars[8] == 7) {
                        String masked = GameState.typedName.substring(0, GameState.vars[8]);
                        masked += "?";
                        shown = masked;
                    } else {
                        shown = GameState.typedName;
                    }
                }
                GameState.font.drawString(GameState.graphics, shown, 106, 54, 4);
            } else {
                GameState.font.drawString(GameState.graphics, GameState.typedName, 106, 54, 4);
            }
            // The blink timer is wrapped only on this path. While defaultName is set, or vars[9]
            // is not 1, it keeps growing; if it has passed 1000 by then, the first call back here
            // draws the whole name and resets it.
            if (GameState.vars[11] > 1000) {
                GameState.vars[11] = 0;
            }
        } else {
            GameState.font.drawString(GameState.graphics, GameState.typedName, 106, 54, 4);
        }
    }

    /** Draw a rounded bar with a clipped, two-tone fill. */
    public static void drawHeaderBar(Graphics graphics, int xPos, int yPos, int width, int height, boolean selected, int fillWidth) {
        // Unselected bars use the dark and mid colours and selected ones the accent pair; both
        // pairs are used the same way below.
        int dark = GameState.colorDark;
        int mid = GameState.colorMid;
        if (selected) { dark = GameState.colorAccentDark; mid = GameState.colorAccent; }
        graphics.setColor(0);
        // The outer shape is width + height wide and starts height/2 left of xPos, so the rounded
        // ends stick out half a height on each side. With x 39, width 160 and height 18 it spans x
        // 30 to 208, with arcs of 9.
        graphics.fillRoundRect(xPos - (height >> 1), yPos, width + height, height, height >> 1, height >> 1);
        graphics.setColor(16777215);
        // A white body inset by one pixel leaves a one-pixel black outline from the first fill.
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // With a fillWidth, the mid colour is clipped to the label part at the left. With 0 no
        // clip is set here, so the mid colour covers the whole body within the caller's clip.
        if (fillWidth > 0) GameState.setClip(graphics, xPos - (height >> 1) + 1, yPos + 1, fillWidth, height - 2);
        graphics.setColor(mid);
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // height - 2 >> 1 parses as (height - 2) >> 1, so the dark colour covers the upper half of
        // the body: 8 rows for height 18 and 7 for 16. It stays inside the label part when
        // fillWidth is positive and spans the whole bar otherwise, which gives the two-tone look.
        if (fillWidth > 0) GameState.setClip(graphics, xPos - (height >> 1) + 1, yPos + 1, fillWidth, height - 2 >> 1);
        else GameState.setClip(graphics, xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2 >> 1);
        graphics.setColor(dark);
        graphics.fillRoundRect(xPos - (height >> 1) + 1, yPos + 1, width + height - 2, height - 2, height >> 1, height >> 1);
        // The clip is always reset to the whole screen, so callers carry on drawing with no clip
        // left over from here.
        GameState.setClip(graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
        if (fillWidth > 0) {
            graphics.setColor(0);
            // The divider is black and runs from one pixel below the top to one pixel above the
            // bottom. It falls at x 90 for the rows drawn with xPos 39, height 18 and fillWidth
            // 60.
            graphics.drawLine(xPos - (height >> 1) + fillWidth, yPos + 1, xPos - (height >> 1) + fillWidth, yPos - 1 + height);
        }
    }

    /**
     * Draws the row that vars[3] 0 selects, with its bar at y 28; when selected it adds sliding
     * arrows on both sides and a highlighted bar. The value text and its animSheet frame follow
     * saveData[0]: 0 gives text 157 with frame 128, and any other value gives text 158 with frame
     * 127.
     */
    public static void drawLookSetRow() {
        int wave = GameState.waveTable[GameState.frameCounter % 8];
        GameState.font.setPalette(1);
        if (GameState.vars[3] == 0) {
            // Each 12-pixel square is cleared at the arrow's current offset before the arrow is
            // drawn. The left square starts at 12 + wave and the right at 212 - wave, mirroring
            // the arrows at 19 + wave and 219 - wave.
            GameState.graphics.setColor(GameState.panelColor);
            GameState.graphics.fillRect(12 + wave, 28, 12, 12);
            GameState.graphics.fillRect(212 - wave, 28, 12, 12);
            Screens.drawArrow(GameState.graphics, 19 + wave, 35, 8, 1, GameState.colorDark);
            Screens.drawArrow(GameState.graphics, 219 - wave, 35, 8, 3, GameState.colorDark);
            drawHeaderBar(GameState.graphics, 39, 28, 160, 18, true, 60);
        } else {
            drawHeaderBar(GameState.graphics, 39, 28, 160, 18, false, 60);
        }
        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 124), 40, 34, 4);
        if (GameState.saveData[0] == 0) {
            GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 157), 96, 34, 4);
            GameState.animSheet.paintFrame(GameState.graphics, 128, 166, 39, 0, 0, 0);
        } else {
            GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 158), 96, 34, 4);
            GameState.animSheet.paintFrame(GameState.graphics, 127, 166, 39, 0, 0, 0);
        }
    }

    /**
     * Draws the start row at one of two heights. isSelected picks both the placement and the flag
     * that highlights the row: sliderSelected 1 in the raised placement, vars[3] 3 in the lower
     * one. Its bar has height 16 and fillWidth 0, so it is one colour across with no divider, and
     * the label is text 129 at x 120.
     */
    public static void drawStartRow(boolean isSelected) {
        // Unselected draws 26px lower. baseY is 49 when selected and 75 when not, giving panel y
        // 62 or 88 and label y 67 or 93.
        int raise = isSelected ? 35 : 9;
        int active = isSelected ? (GameState.sliderSelected == 1 ? 1 : 0) : (GameState.vars[3] == 3 ? 1 : 0);
        int baseY = 84 - raise;
        GameState.font.setPalette(1);
        if (active != 0) {
            GameState.graphics.setColor(GameState.panelColor);
            // The cleared areas start at baseY + 6 (55 or 81) and the blinking icons sit at baseY
            // + 41 (90 or 116), so the whole group moves with the placement.
            GameState.graphics.fillRect(2, baseY - 14 + 20, 28, 25);
            GameState.graphics.fillRect(210, baseY - 14 + 20, 28, 25);
            // animTimer is the same counter that drawNameRow advances. When both rows are drawn in
            // one frame it grows by two frame durations, and both sets of arrows flip on that one
            // shared cycle.
            GameState.animTimer = GameState.animTimer + GameState.frameDuration;
            if (GameState.animTimer < 500) {
                GameState.iconSprite.paintFrame(GameState.graphics, 7, 36, baseY + 41, 0, 0, 0);
                GameState.iconSprite.paintFrame(GameState.graphics, 7, 241, baseY + 41, 0, 0, 0);
            } else {
                GameState.iconSprite.paintFrame(GameState.graphics, 8, 36, baseY + 41, 0, 0, 0);
                GameState.iconSprite.paintFrame(GameState.graphics, 8, 241, baseY + 41, 0, 0, 0);
            }
            if (GameState.animTimer > 1000) GameState.animTimer = 0;
            drawHeaderBar(GameState.graphics, 39, baseY - 7 + 20, 160, 16, true, 0);
        } else {
            drawHeaderBar(GameState.graphics, 39, baseY - 7 + 20, 160, 16, false, 0);
        }
        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 129), 120, baseY + 18, 1);
    }

    /**
     * Draws the four-row panel only when needsRedraw, flagLabels or menuRefresh is set, then
     * redraws the single indicator named by highlightIndex, if any. flagLabels, menuRefresh and
     * highlightIndex are cleared on every call; needsRedraw is not cleared here.
     */
    public static void drawMenu() {
        int row = 0;
        if (GameState.needsRedraw || GameState.flagLabels == 1 || GameState.menuRefresh == 1) {
            GameState.graphics.setColor(GameState.colorBackground);
            // The panel is a rounded background with a two-tone title strip: 12 dark rows from y
            // 112, the lower 7 of them overdrawn in the mid colour, and text 156 at x 120.
            GameState.graphics.fillRoundRect(13, 107, 213, 174, 8, 8);
            GameState.graphics.setColor(GameState.colorDark);
            GameState.graphics.fillRect(13, 112, 213, 12);
            GameState.graphics.setColor(GameState.colorMid);
            GameState.graphics.fillRect(13, 117, 213, 7);
            GameState.font.setPalette(1);
            GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 156), 120, 112, 1);
            String[] labels = new String[5];
            labels[0] = GameState.getText(GameState.commonText, 151);
            labels[1] = GameState.getText(GameState.commonText, 152);
            labels[2] = GameState.getText(GameState.commonText, 153);
            labels[3] = GameState.getText(GameState.commonText, 154);
            labels[4] = GameState.getText(GameState.commonText, 155);
            while (row < 4) {
                GameState.graphics.setColor(GameState.colorMid);
                // Each row's band is 18 high and 35 below the one before, starting at y 140, so
                // the bands sit at 140, 175, 210 and 245, from x 88 and 138 pixels wide.
                GameState.graphics.fillRect(88, 144 + (row * 35 - 4), 138, 18);
                // vars[3] values 4 to 10 light part of a row. (vars[3] - 3) >> 1 gives the row; an
                // even vars[3] - 1 lights the band itself and an odd one lights the 17 rows under
                // it. So 4 lights row 0's lower part, 5 row 1's band, 6 row 1's lower part, and so
                // on up to 9 for row 3's band and 10 for its lower part. vars[3] 3 also maps to
                // row 0 but fails the > 2 test, so values up to 3 light nothing here.
                if (GameState.vars[3] - 3 >> 1 == row && GameState.vars[3] - 1 > 2) {
                    GameState.graphics.setColor(16777152);
                    if ((GameState.vars[3] - 1) % 2 == 0) {
                        GameState.graphics.fillRect(88, 144 + (row * 35 - 4), 138, 18);
                    } else if (GameState.vars[3] != 10) {
                        GameState.graphics.fillRect(88, 144 + (row * 35 - 4) + 17, 138, 17);
                    } else {
                        // For vars[3] 10 the lower part is drawn as an 8-row square top plus a
                        // rounded rectangle, so only its bottom corners are round, in line with
                        // the rounded panel.
                        GameState.graphics.fillRect(88, 144 + (row * 35 - 4) + 17, 138, 8);
                        GameState.graphics.fillRoundRect(88, 144 + (row * 35 - 4) + 17, 138, 17, 35, 8);
                    }
                }
                // Row 0 shows its label alone, and its indicator uses 5 where the other rows use
                // 16. Rows 1 to 3 add a number read from saveData.
                if (row == 0) {
                    GameState.font.drawString(GameState.graphics, labels[row], 152, 147, 1);
                    Screens.drawIndicator(GameState.graphics, 155, 142 + row * 35 + 17, 5, 5, 13, GameState.cursorVals[row]);
                } else {
                    byte value = 0;
                    switch (row) {
                        case 1:
                            // Rows 1, 2 and 3 read saveData[2], [4] and [6]. When saveData[0] is
                            // 1, a stored 3 is shown as 2 and a stored 2 as 1, with other values
                            // shown as they are; so a stored 3 reads "2" in that case and "3"
                            // otherwise.
                            if (GameState.saveData[0] == 1) {
                                if (GameState.saveData[2] == 3) value = 2;
                                else if (GameState.saveData[2] == 2) value = 1;
                                else value = GameState.saveData[2];
                            } else value = GameState.saveData[2];
                            break;
                        case 2:
                            if (GameState.saveData[0] == 1) {
                                if (GameState.saveData[4] == 3) value = 2;
                                else if (GameState.saveData[4] == 2) value = 1;
                                else value = GameState.saveData[4];
                            } else value = GameState.saveData[4];
                            break;
                        case 3:
                            if (GameState.saveData[0] == 1) {
                                if (GameState.saveData[6] == 3) value = 2;
                                else if (GameState.saveData[6] == 2) value = 1;
                                else value = GameState.saveData[6];
                            } else value = GameState.saveData[6];
                            break;
                        case 4:
                            value = GameState.saveData[8];
                            break;
                        default:
                    }
                    GameState.font.drawString(GameState.graphics, labels[row] + " " + (int)value, 152, 144 + row * 35 + 3, 1);
                    Screens.drawIndicator(GameState.graphics, 155, 142 + row * 35 + 17, 16, 5, 13, GameState.cursorVals[row]);
                }
                ++row;
            }
        }
        // When the panel was not repainted, this updates only the indicator of the row in
        // highlightIndex. It uses the same width rule as above: 5 for row 0 and 16 otherwise.
        if (GameState.highlightIndex != -1) {
            int index = GameState.highlightIndex;
            if (index == 0) {
                Screens.drawIndicator(GameState.graphics, 155, 142 + index * 35 + 17, 5, 5, 13, GameState.cursorVals[index]);
            } else Screens.drawIndicator(GameState.graphics, 155, 142 + index * 35 + 17, 16, 5, 13, GameState.cursorVals[index]);
        }
        // Because these one-shot flags are cleared here, the next call repaints the panel only if
        // some flag is raised again.
        GameState.highlightIndex = -1;
        GameState.menuRefresh = 0;
        GameState.flagLabels = 0;
    }

    /**
     * Draws the preview figure from portrait sheet 106 and hands its cell back through vars[14]
     * (x) and vars[13] (y). vars[15] packs frame and facing: the frame is vars[15] >> 1 and the
     * facing is its low bit, so 5 gives frame 2 with facing 1.
     */
    public static void drawPortrait() {
        GameState.loadPortrait(106);
        GameState.preview.setFrame(GameState.vars[15] >> 1);
        GameState.preview.facing = GameState.vars[15] % 2;
        GameState.preview.paint(GameState.graphics);
        GameState.vars[14] = GameState.preview.cellX;
        GameState.vars[13] = GameState.preview.cellY;
    }

    /**
     * Draws the row that vars[3] 2 selects, with its bar at y 68, label text 149 and a name from
     * textNpcNames. nameTable is read in steps of 11, at entry lookRecord * 2 when saveData[0] is
     * 0 and at lookRecord * 2 + 1 otherwise; lookRecord 3 reads index 66 or 77.
     */
    public static void drawLookRecordRow() {
        int wave = GameState.waveTable[GameState.frameCounter % 8];
        GameState.font.setPalette(1);
        if (GameState.vars[3] == 2) {
            GameState.graphics.setColor(GameState.panelColor);
            GameState.graphics.fillRect(12 + wave, 68, 12, 12);
            GameState.graphics.fillRect(212 - wave, 68, 12, 12);
            Screens.drawArrow(GameState.graphics, 19 + wave, 75, 8, 1, GameState.colorDark);
            Screens.drawArrow(GameState.graphics, 219 - wave, 75, 8, 3, GameState.colorDark);
            drawHeaderBar(GameState.graphics, 39, 68, 160, 18, true, 60);
        } else drawHeaderBar(GameState.graphics, 39, 68, 160, 18, false, 60);
        if (GameState.saveData[0] == 0) {
            GameState.font.drawString(GameState.graphics, GameState.getString(GameState.textNpcNames, GameState.nameTable[(GameState.lookRecord << 1) * 11]), 147, 74, 1);
        } else GameState.font.drawString(GameState.graphics, GameState.getString(GameState.textNpcNames, GameState.nameTable[((GameState.lookRecord << 1) + 1) * 11]), 147, 74, 1);
        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.commonText, 149), 62, 74, 1);
    }

    /** Draw the background and the title text. */
    public static void drawTitle(Graphics graphics) {
        Screens.drawBackground(graphics, false);
        GameState.font.setPalette(1);
        GameState.font.drawString(graphics, GameState.getText(GameState.commonText, 122), 115, 10, 1);
    }

    /** Draw the moving chevrons beside the selected row. */
    public static void drawCursor() {
        // frameCounter % 6 uses only the first six wave entries, while the row arrows use eight.
        int wave = GameState.waveTable[GameState.frameCounter % 6];
        // Only panel rows 4 to 10 get chevrons, at the rowY values set by initRows.
        if (GameState.vars[3] >= 4) {
            GameState.graphics.setColor(16777152);
            // The chevron areas at x 95 and 205 are first filled with the row highlight colour, so
            // chevrons that have moved leave no trace on the highlighted band.
            GameState.graphics.fillRect(95, GameState.rowY[GameState.vars[3]] - 6, 14, 10);
            GameState.graphics.fillRect(205, GameState.rowY[GameState.vars[3]] - 6, 14, 10);
            // As wave grows, the left chevron moves left and the right one moves right, so the
            // pair pulses outward and back.
            Screens.drawCircleArrow(GameState.graphics, 105 - wave, GameState.rowY[GameState.vars[3]], 8, 3, 6, GameState.colorAccent, 16382948);
            Screens.drawCircleArrow(GameState.graphics, 210 + wave, GameState.rowY[GameState.vars[3]], 8, 1, 6, GameState.colorAccent, 16382948);
        }
    }

    /** Calculate row highlight positions. */
    public static void initRows() {
        // -1 marks rows 0, 1 and 3 as having no chevron position.
        GameState.rowY[0] = -1; GameState.rowY[3] = -1; GameState.rowY[2] = 76;
        for (int i = 4; i <= 10; ++i) {
            // Rows 4 to 10 sit 17 apart, from y 167 (i 4) to y 269 (i 10), matching drawMenu's
            // bands: i 4 falls inside row 0's lower part and i 5 inside row 1's band. rowY needs
            // at least 11 entries.
            GameState.rowY[i] = 144 + ((i - 3) * 17 + 1) + 5;
        }
        GameState.rowY[1] = -1;
    }

    /** Convert the stored game time into an am/pm clock string. */
    public static String getClockText() {
        int ms = GameState.clockMs;
        // clockMs normally lies within one day, 0 to 86,400,000 ms; a value above that is brought
        // back by one day before formatting.
        if (ms > 86400000) ms -= 86400000;
        boolean pm = false;
        if (ms >= 43200000) { ms -= 43200000; pm = true; }
        // Seconds are dropped. 32,100,000 ms gives 8 hours with 3,300,000 ms left, which is 55
        // minutes, so "8:55am". 43,200,000 gives "12:00pm" and 0 gives "12:00am", since hour 0 is
        // shown as 12.
        int hours = ms / 3600000;
        int rest = ms - hours * 3600000;
        if (hours == 0) hours = 12;
        int minutes = rest / 60000;
        return "" + hours + ":" + (minutes < 10 ? "0" : "") + minutes + (pm ? "pm" : "am");
    }

    /** Advance the in-game clock and run day rollover, hourly stat and fade updates. */
    public static void addTime(int ms) {
        // ms may be negative. A day is carried or borrowed once per call, so clockMs stays within
        // one day only for steps shorter than a day, and clockDay counts the carries.
        GameState.clockMs += ms;
        if (GameState.clockMs > 86400000) {
            GameState.clockMs -= 86400000;
            ++GameState.clockDay;
            // At each day carry, saveData[2051] goes from 2 to 1 and from 4 to 3; other values
            // stay.
            if (GameState.saveData[2051] == 2) GameState.saveData[2051] = 1;
            if (GameState.saveData[2051] == 4) GameState.saveData[2051] = 3;
        }
        if (GameState.clockMs < 0) {
            GameState.clockMs += 86400000;
            --GameState.clockDay;
        }
        // The hourly drift runs only while saveData[2160] is 1. The hours passed in this step are
        // counted in hourTicks and handed to applyDailyStats in one call.
        if (GameState.saveData[2160] == 1) {
            int hourTicks = 0;
            // Counts an hour when the clock lands in minute 0 of an hour. hourCounted latches so
            // that several frames spent in minute 0 count once. The latch reopens only after
            // minute 1 is reached.
            if (GameState.clockMs % 3600000 / 60000 == 0 && GameState.hourCounted == 0) {
                ++hourTicks; GameState.hourCounted = 1;
            } else if (GameState.hourCounted == 1 && GameState.clockMs % 3600000 / 60000 >= 1) GameState.hourCounted = 0;
            // The second check catches steps that jump over minute 0: it adds the minute before
            // the step to the step's own minutes and tests for more than 60. From 10:55, a step of
            // 11 minutes ends at 11:06, and 55 + 11 = 66 counts one hour. A total of exactly 60,
            // as with 10:50 plus 10 minutes, lands on minute 0 and is left to the first check.
            // Adding 86,400,000 keeps the earlier time positive when the step crossed midnight,
            // and % 3,600,000 drops whole hours from the step.
            if ((GameState.clockMs - ms + 86400000) % 3600000 / 60000 + ms % 3600000 / 60000 > 60) ++hourTicks;
            if (hourTicks > 0) applyDailyStats(hourTicks);
        }
        // stateVars[31] holds the five-minute slot of the day, clockMs / 300,000, from 0 to 287;
        // 8:55am is slot 107. Stage 0 commands run once when the slot changes, however many slots
        // a step skipped.
        if (GameState.stateVars[31] != GameState.clockMs / 300000) {
            GameState.stateVars[31] = GameState.clockMs / 300000;
            dispatchCommands(0);
        }
        if (Sprite2.fadeActive) {
            int now = GameState.clockMs;
            int fade = 0;
            // timeRanges[lightSchedule] holds four ascending times t0..t3. Before t0 and from t3
            // on, fade is 255 with flags[2151] = 1. From t0 to t1 it ramps down from 255 (flags[2151]
            // = 2). From t1 to t2 it is 0 (flags[2151] = 0). From t2 to t3 it ramps up from 0
            // (flags[2151] = 3).
            int span = GameState.timeRanges[GameState.lightSchedule][0];
            if (now >= span) {
                if (now < GameState.timeRanges[GameState.lightSchedule][1]) {
                    GameState.saveData[2151] = 2;
                    span = GameState.timeRanges[GameState.lightSchedule][1] - GameState.timeRanges[GameState.lightSchedule][0];
                    fade = 255;
                    // The step length is span * 8 >> 8, a 32nd of the span, and the fade changes
                    // by 8 for each whole step. With t0 at 18,000,000 and t1 at 21,600,000 the
                    // step is 112,500 ms; at 19,800,000, 16 steps have passed and fade is 255 -
                    // 128 = 127. It reaches 7 just before t1. The span must be at least 32 ms, or
                    // the step is 0.
                    fade -= (now - GameState.timeRanges[GameState.lightSchedule][0]) / (span * 8 >> 8) * 8;
                } else if (now < GameState.timeRanges[GameState.lightSchedule][2]) {
                    GameState.saveData[2151] = 0;
                    fade = 0;
                } else if (now < GameState.timeRanges[GameState.lightSchedule][3]) {
                    GameState.saveData[2151] = 3;
                    span = GameState.timeRanges[GameState.lightSchedule][3] - GameState.timeRanges[GameState.lightSchedule][2];
                    fade = 0;
                    // This mirrors the ramp above, rising by 8 per step from 0 to 248 just before
                    // t3.
                    fade += (now - GameState.timeRanges[GameState.lightSchedule][2]) / (span * 8 >> 8) * 8;
                } else {
                    GameState.saveData[2151] = 1;
                    fade = 255;
                }
            } else {
                GameState.saveData[2151] = 1;
                fade = 255;
            }
            Sprite2.setFade(fade);
        }
    }

    /** Step the current clock toward a pending target time. */
    public static void updateTimers() {
        // Both times are flattened to ms since day 0. These int sums stay in range for any time of
        // day only while the day values are 23 or less.
        int target = GameState.targetMs + GameState.targetDay * 86400000;
        int current = GameState.clockMs + GameState.clockDay * 86400000;
        int diff = Math.abs(target - current);
        if (GameState.targetPending) {
            // Walks toward the target in 11-minute steps, then 1-minute steps, and only then
            // snaps. Going through addTime lets the hourly drift, five-minute commands and
            // fade run for the time that passes. 11 minutes is under an hour, so the hour-crossing
            // check in addTime still sees every hour.
            if (diff > 660000) {
                // Each call moves one step. A target 25 minutes ahead takes steps of 11, 11, 1 and
                // 1 minutes over four calls, then snaps on the fifth, once one minute or less is
                // left.
                addTime(660000);
            } else if (diff > 60000) {
                addTime(60000);
            } else {
                // The last minute or less is set directly, without addTime, so the clock's hooks
                // do not run for it until the next addTime or refresh.
                GameState.clockMs = GameState.targetMs;
                GameState.clockDay = GameState.targetDay;
                GameState.targetPending = false;
            }
        }
    }

    /** Helper for temporary clock additions that may cross a day boundary. */
    private static void advanceTemp(int mode, int ms) {
        // Mode 1 starts tempAdj from the temporary clock. Any other mode adds onto the tempAdj
        // value already there, so repeated calls accumulate.
        if (mode == 1) { GameState.tempAdjMs = GameState.tempMs; GameState.tempAdjDay = GameState.tempDay; }
        GameState.tempAdjMs += ms;
        if (GameState.tempAdjMs > 86400000) { GameState.tempAdjMs -= 86400000; ++GameState.tempAdjDay; }
        if (GameState.tempAdjMs < 0) { GameState.tempAdjMs += 86400000; --GameState.tempAdjDay; }
    }

    /**
     * Copies the live clock plus ms into tempMs and tempDay, with one day carry or borrow. The
     * live clock itself is not changed.
     */
    private static void setTempClock(int ms) {
        GameState.tempMs = GameState.clockMs;
        GameState.tempDay = GameState.clockDay;
        GameState.tempMs += ms;
        if (GameState.tempMs > 86400000) { GameState.tempMs -= 86400000; ++GameState.tempDay; }
        if (GameState.tempMs < 0) { GameState.tempMs += 86400000; --GameState.tempDay; }
    }

    /**
     * Sets saveData[70] and [2118] to 1, puts the temporary clock ms ahead of now and tempAdj six
     * hours (21,600,000 ms) past that, without moving the live clock. At 8:55am with ms 3,600,000,
     * tempMs is 9:55am and tempAdj is 3:55pm.
     */
    public static void skipTime(int ms) {
        GameState.saveData[70] = 1;
        GameState.saveData[2118] = 1;
        setTempClock(ms);
        advanceTemp(1, 21600000);
    }

    /**
     * Sets the target ms after the current time and carries one day when it passes midnight: 23:00
     * plus two hours gives a target of 1:00 on the next day.
     */
    public static void setTargetClock(int ms) {
        GameState.targetMs = GameState.clockMs;
        GameState.targetDay = GameState.clockDay;
        GameState.targetMs += ms;
        if (GameState.targetMs > 86400000) { GameState.targetMs -= 86400000; ++GameState.targetDay; }
        // updateTimers walks the clock to the target while this is set.
        GameState.targetPending = true;
    }

    /**
     * Works on the object last loaded by loadObjectInfo. While that slot holds the same stamp and
     * fewer than (cooldownBase + cooldownBonus) minutes have passed since its last use, only
     * unlock bit 11 is set. Otherwise command 161 runs for the object, and the slot records the
     * stamp and the current clockMs. Nothing happens before cooldownTimes is allocated.
     */
    public static void checkCooldown() {
        if (GameState.cooldownTimes != null) {
            // A time of -1 marks a slot that has never been used, and a cooldownBase of 0 turns
            // the wait off. With base 10 and bonus 5 the wait is 15 minutes, 900,000 ms. Only
            // clockMs is compared, not the day.
            if (Sprite2.cooldownBase > 0 && GameState.cooldownTimes[Sprite2.slot] != -1L && GameState.cooldownIds[Sprite2.slot] == Sprite2.stamp && GameState.clockMs - GameState.cooldownTimes[Sprite2.slot] < (Sprite2.cooldownBase + Sprite2.cooldownBonus) * 60000) {
                setUnlockBit(11);
            } else {
                CameraController.runCommand(161, Sprite2.objectId, -1, -1, -1);
                GameState.cooldownIds[Sprite2.slot] = Sprite2.stamp;
                GameState.cooldownTimes[Sprite2.slot] = GameState.clockMs;
            }
        }
    }

    /** Copy packed object metadata into active sprite state. */
    public static void loadObjectInfo(int idx) {
        Sprite2.slot = idx;
        // Each object has a 16-byte record of big-endian unsigned 16-bit values; idx 2 starts at
        // byte 32. Bytes 0x01, 0x2C at offset 8 give objectId 300. The words at offsets 0 and 6
        // are not read here.
        Sprite2.flagA = (GameState.objectData[idx * 16 + 10] & 0xFF) << 8 | GameState.objectData[idx * 16 + 10 + 1] & 0xFF;
        Sprite2.flagB = (GameState.objectData[idx * 16 + 14] & 0xFF) << 8 | GameState.objectData[idx * 16 + 14 + 1] & 0xFF;
        Sprite2.objectId = (GameState.objectData[idx * 16 + 8] & 0xFF) << 8 | GameState.objectData[idx * 16 + 8 + 1] & 0xFF;
        Sprite2.flagC = (GameState.objectData[idx * 16 + 12] & 0xFF) << 8 | GameState.objectData[idx * 16 + 12 + 1] & 0xFF;
        // The cooldown words are scaled by 5, so checkCooldown's minute window grows in steps of
        // five minutes; a stored 2 becomes 10.
        Sprite2.cooldownBase = ((GameState.objectData[idx * 16 + 4] & 0xFF) << 8 | GameState.objectData[idx * 16 + 4 + 1] & 0xFF) * 5;
        Sprite2.cooldownBonus = ((GameState.objectData[idx * 16 + 2] & 0xFF) << 8 | GameState.objectData[idx * 16 + 2 + 1] & 0xFF) * 5;
    }

    /**
     * Outside area 0, the pending messageText is split into dialogue parts and shown through
     * screen 1, with stateVars[6] set to -5 and stateVars[7] to 0. In area 0 the message is just
     * dropped.
     */
    public static void clearMessage() {
        if (GameState.areaIndex != 0) {
            showText(GameState.messageText);
            GameState.stateVars[6] = -5;
            GameState.stateVars[7] = 0;
            setScreen(1);
        } else GameState.messageText = "";
    }

    /** Apply hourly stat drift, clamp values and choose a status message. */
    private static void applyDailyStats(int hours) {
        // Each hour adds 2 to saveData[34] and [35] and 1 to [36] and [37]. The bonus tests read
        // the values from before this call's gains: [35] gains one more per hour while [34] is 70
        // or more, and [36] gains one more while [37] is. For one hour with [34] at 70, [35] rises
        // by 3. The gains are at most 6, so a value starting at no more than 100 stays within byte
        // range until it is clamped.
        int gain35 = 2 * hours;
        int gain34 = 2 * hours;
        int gain36 = 1 * hours;
        int gain37 = 1 * hours;
        if (GameState.saveData[37] >= 70) gain36 += hours;
        if (GameState.saveData[34] >= 70) gain35 += hours;
        GameState.saveData[35] += gain35;
        GameState.saveData[34] += gain34;
        GameState.saveData[36] += gain36;
        GameState.saveData[37] += gain37;
        // Each of the four stats is held to the range 0 to 100.
        for (int i = 0; i < 4; ++i) {
            if (GameState.saveData[34 + i] > 100) {
                GameState.saveData[34 + i] = 100;
            } else if (GameState.saveData[34 + i] < 0) {
                GameState.saveData[34 + i] = 0;
            }
            // Refreshes the baseline in vars[18..21], so statsChanged does not count this drift.
            GameState.stateVars[18 + i] = GameState.saveData[34 + i];
        }
        GameState.messageText = "";
        // The prompt comes from the highest index whose value is 70 or more: if [34] and [36] are
        // both high, textPrompts entry 2 is used. If none is high, messageText stays empty.
        for (int i = 0; i < 4; ++i) {
            if (GameState.saveData[34 + i] >= 70) GameState.messageText = GameState.getString(GameState.textPrompts, i);
        }
        GameState.clockCounters[0] = 0;
        GameState.clockCounters[1] = 0;
        GameState.clockCounters[2] = 0;
        GameState.clockCounters[3] = 0;
    }

    /** Draw a tapered gradient bar with a rounded cap at the bottom. */
    static void drawStripes(Graphics g, int colorA, int colorB, int x, int y, int w, int steps, int capH, int inset) {
        for (int row = 0; row < steps; ++row) {
            // The inset shrinks in whole percent steps. With inset 10 and 20 steps, row 10 is at
            // 50% and gets indent 5.
            int indent = inset - (100 * row / steps) * inset / 100;
            // Each row gets its own colour from blendColor over row and steps and is drawn as one
            // horizontal line. Row 0 is indented by the full inset on both sides, so the shape
            // widens downward.
            g.setColor(Screens.blendColor(colorB, colorA, row, steps));
            g.drawLine(x + indent, y + row, x + w - indent, y + row);
        }
        g.setColor(colorB);
        // The cap is a rounded rectangle of height capH centred on the row just below the last
        // line, with arc width w, so it closes the bottom fully round in colorB.
        g.fillRoundRect(x, y + steps - (capH >> 1), w, capH, w, capH);
    }

    /** Split ']'-delimited text into splitParts, filling from index 1. */
    static void showText(String text) {
        // The old parts are dropped before System.gc() so their memory can be reclaimed before the
        // new array is allocated.
        GameState.splitParts = null;
        System.gc();
        // Slot 0 is left null for a speaker name, which chooseAction fills; text goes into slots 1
        // to 15.
        GameState.splitParts = new String[16];
        int part = 1;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            // Text before the first ']' goes to part 1, and each ']' moves on to the next part:
            // "Hi]there" gives part 1 "Hi" and part 2 "there", with stateVars[4] 2. A ']' at the
            // end, or two in a row, leave a null part. After part 15 further ']' are ignored, so
            // the rest of the text joins part 15.
            if (text.charAt(i) != ']') {
                if (GameState.splitParts[part] != null) GameState.splitParts[part] += text.charAt(i);
                else GameState.splitParts[part] = "" + text.charAt(i);
            } else if (part < 15) ++part;
        }
        // stateVars[4] is the last part index, counting a trailing empty part, and stateVars[5] 1
        // starts the display at part 1.
        GameState.stateVars[4] = part;
        GameState.stateVars[5] = 1;
    }

    /**
     * Counts '|' separators, not lines: "a|b|c" gives 2, and a text with no '|' gives 0.
     */
    static int countLines(String text) {
        int count = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) if (text.charAt(i) == '|') ++count;
        return count;
    }

    /**
     * Returns the squared distance in whole units of 16 position steps, the same >> 4 scale that
     * drawBackground uses for screen pixels. Each axis is truncated after abs, so the result is
     * symmetric: (0,0) to (48,64) gives 3*3 + 4*4 = 25, and gaps under 16 count as 0.
     */
    static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        dx >>= 4;
        dy >>= 4;
        return dx * dx + dy * dy;
    }

    /**
     * Sorts the permutation in sortIndex by sortKey ascending over lo..hi inclusive. The keys are
     * not moved. Equal keys may swap order. drawBackground paints in this order.
     */
    static void quicksort(int lo, int hi) {
        int left = lo;
        int right = hi;
        // This is a Hoare-style partition around the key of the middle entry. The left < hi and
        // right > lo guards keep the scans inside the range even when no key passes the pivot.
        int pivot = GameState.sortKey[GameState.sortIndex[(lo + hi) / 2]];
        while (true) {
            while (left < hi && GameState.sortKey[GameState.sortIndex[left]] < pivot) ++left;
            while (right > lo && pivot < GameState.sortKey[GameState.sortIndex[right]]) --right;
            // When the scans meet on one entry, it is swapped with itself and both cursors step
            // past it, which ends the pass. A single-element range ends at once with no recursion.
            if (left <= right) {
                int tmp = GameState.sortIndex[left];
                GameState.sortIndex[left] = GameState.sortIndex[right];
                GameState.sortIndex[right] = tmp;
                ++left;
                --right;
            }
            if (left > right) {
                // Each side recurses only while it still has at least two entries.
                if (lo < right) quicksort(lo, right);
                if (left < hi) quicksort(left, hi);
                return;
            }
        }
    }

    /**
     * Switches to a screen: it records the previous screen, frees the player from a blocked spot
     * when entering screen 3, sets the soft keys and per-screen menu state, then stores the screen
     * in stateVars[0] and marks a redraw. Entering screen 3 leaves stateVars[1] as it was.
     */
    static void setScreen(int screen) {
        if (screen != 3) GameState.stateVars[1] = GameState.stateVars[0];
        else if (!Sprite2.canMoveTo(Sprite2.player.posX, Sprite2.player.posY, true)) {
            // search outward in growing diagonal steps for a free spot
            int radius = 0;
            int dx = 0;
            int dy = 0;
            int found = 0;
            int dir = 0;

            // dx and dy are zeroed after each try, so every try is one diagonal offset of radius *
            // 16 on both axes from the player. Radius 5 tries (+80,-80), (+80,+80), (-80,+80) and
            // (-80,-80), and then the radius grows by 5. The last try is radius 200 at
            // (+3200,-3200); if no spot is free, the player stays where it is.
            while (found == 0 && radius < 200) {
                if (dir == 0) {
                    radius += 5;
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
                int candX = dx + Sprite2.player.posX;
                int candY = dy + Sprite2.player.posY;
                if (Sprite2.canMoveTo(candX, candY, true)) {
                    found = 1;
                    Sprite2.player.posX = candX;
                    Sprite2.player.posY = candY;
                }
                dx = 0;
                dy = 0;
            }
        }
        switch (screen) {
            case 0: GameState.rightSoftKey = 98; GameState.leftSoftKey = 19; break;
            // Screen 11 applies colour set 2 and then takes screen 1's setup.
            case 11: GameState.applyColorSet(2); GameState.rightSoftKey = -1; GameState.leftSoftKey = 2; // falls through
            case 1: GameState.rightSoftKey = -1; GameState.leftSoftKey = 2;
                // When isFirstRun is 1, stateVars 22 to 24, 26 and 27 are cleared, the stat
                // changes are prepared and choiceNames is dropped; otherwise the screen is only
                // fully redrawn.
                if (GameState.isFirstRun == 1) {
                    GameState.stateVars[22] = 0; GameState.stateVars[23] = 0; GameState.stateVars[24] = 0; GameState.stateVars[26] = 0; GameState.stateVars[27] = 0;
                    Screens.prepareStatChanges();
                    GameState.choiceNames = null;
                } else { GameState.forceRedraw = true; GameState.fullRedraw = true; }
                break;
            case 4: // falls through
            case 5: GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; break;
            case 6: GameState.rightSoftKey = 1; GameState.leftSoftKey = 5;
                // choiceNames gets one slot more than choiceSource has entries.
                GameState.choiceNames = new String[GameState.choiceSource.length + 1];
                // The fresh names are read in, and the panel drawn, even for the last prompt.
                GameState.lastPrompt = -1;
                GameState.forceRedraw = true; GameState.fullRedraw = true; break;
            case 7: Screens.resetCursor(); GameState.rightSoftKey = 1; break;
            case 10: GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; GameState.menuState[3] = 6; GameState.forceRedraw = true; GameState.fullRedraw = true; break;
            // Screens 12, 13, 14 and 16 add a full redraw and then share the menu setup of screens
            // 15, 18, 19, 21, 23 and 27.
            case 12: case 13: case 14: case 16: GameState.forceRedraw = true; GameState.fullRedraw = true; // falls through
            case 15: case 18: case 19: case 21: case 23: case 27:
                GameState.menuState[1] = 1; GameState.menuState[2] = 0; GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; GameState.menuState[3] = 2;
                // Screen 14 overrides menuState[1] to 0. Screens 12 and 13 reset confirmStep instead.
                if (screen == 14) { GameState.menuState[1] = 0; GameState.saveStep = 0; }
                else if (screen == 12 || screen == 13) GameState.confirmStep = 0; break;
            case 17: GameState.menuState[1] = 0; GameState.menuState[2] = 0; GameState.rightSoftKey = 1; GameState.leftSoftKey = 5;
                // Bit 3 (value 8) of flagMask decides menuState[3]: 1 when the bit is set, 0
                // otherwise.
                if ((GameState.flagMask & 8) != 0) GameState.menuState[3] = 1;
                else GameState.menuState[3] = 0; break;
            case 20: GameState.menuState[1] = 0; GameState.menuState[2] = 0; GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; GameState.menuState[3] = 33; break;
            case 22: case 24: GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; GameState.forceRedraw = true; GameState.fullRedraw = true; break;
            case 25: Screens.resetCursor(); GameState.menuState[1] = 0; GameState.menuState[2] = 0; GameState.rightSoftKey = 1; GameState.leftSoftKey = 5; GameState.menuState[3] = 102; break;
            case 26: GameState.rightSoftKey = 1; GameState.leftSoftKey = 2; GameState.forceRedraw = true; GameState.fullRedraw = true; break;
        }
        GameState.stateVars[0] = screen;
        // forceRedraw survives only for screens 1, 6, 10, 11, 12, 13, 14, 16, 22, 24 and 26;
        // switching to any other screen clears it, even if a case above set it. needsRedraw is set
        // for every screen.
        if (GameState.stateVars[0] != 1 && GameState.stateVars[0] != 6 && GameState.stateVars[0] != 10 && GameState.stateVars[0] != 24 && GameState.stateVars[0] != 22 && GameState.stateVars[0] != 26 && GameState.stateVars[0] != 12 && GameState.stateVars[0] != 13 && GameState.stateVars[0] != 14 && GameState.stateVars[0] != 16 && GameState.stateVars[0] != 11) GameState.forceRedraw = false;
        GameState.needsRedraw = true;
    }

    /**
     * Paints the actors back to front, in the order sortActors leaves in sortIndex. It adds the
     * bobbing marker frames over highlighted or focused actors, then one marker over a pending or
     * focused target. An exception while drawing one sprite is caught, which skips the rest of
     * that sprite and moves on to the next.
     */
    public static void drawBackground(Graphics graphics) {
        GameState.sortActors();
        for (int i = 0; i < GameState.stateVars[2]; ++i) {
            // stateVars[2] is the number of sorted entries. sortIndex gives a position in
            // spriteOrder, and spriteOrder names the actor.
            Sprite2 sp = GameState.actors[GameState.spriteOrder[GameState.sortIndex[i]]];
            // Type 0 sprites are painted only on side 1.
            if (sp.isVisible() && (sp.type != 0 || (sp.type == 0 && sp.side == 1))) {
                try {
                    // Category 1 sprites are repainted only on a full redraw, on screen 2, while
                    // interacting, or on side 1. Every other sprite that passes the test above is
                    // painted each time.
                    if (sp.category != 1 || GameState.fullRedraw || GameState.stateVars[0] == 2 || (sp.category == 1 && sp.interacting) || (sp.category == 1 && sp.side == 1)) {
                        sp.drawn = true;
                        sp.paint(graphics);
                    }
                    if (sp.category == 1) {
                        // Positions are kept in sixteenths of a pixel, so (pos + camera - offset)
                        // >> 4 gives screen pixels: posX 1600 with cameraX -320 and offset 0 is x
                        // 80.
                        int sx = (sp.posX + GameState.cameraX - sp.offsetX) >> 4;
                        int sy = (sp.posY + GameState.cameraY - sp.offsetY) >> 4;
                        // Off side 1 the marker goes 92 pixels higher, but not above y 50: sy 120
                        // becomes 50 rather than 28.
                        if (sp.side != 1) {
                            sy -= 92;
                            if (sy < 50) sy = 50;
                        }
                        // The marker shows only when saveData[2159] is 1 and x is on screen, and
                        // its position is kept in stateVars[37] and [38]. Frames 9 to 13 cycle
                        // with frameCounter % 5.
                        if (sp.highlighted && GameState.saveData[2159] == 1 && sx >= 0 && sx < GameState.screenWidth) {
                            GameState.stateVars[37] = sx; GameState.stateVars[38] = sy;
                            GameState.iconSprite.paintFrame(graphics, 9 + GameState.frameCounter % 5, sx, sy, 0, 0, 0);
                        }
                    }
                } catch (Exception ignored) {}
            } else if (Sprite2.focusId == sp.groupId) {
                int sx = (sp.posX + GameState.cameraX - sp.offsetX) >> 4;
                int sy = (sp.posY + GameState.cameraY - sp.offsetY) >> 4;
                // Because stateVars[0] must be 0 in the first half, this shows on screen 0 when
                // Sprite2.mode is 0 or 1, or on screen 1 while stateVars[6] is -2, and only while
                // the sprite is not hidden.
                if ((GameState.stateVars[0] != 3 && GameState.stateVars[0] != 2 && GameState.stateVars[0] == 0 && (Sprite2.mode == 0 || Sprite2.mode == 1)) || (GameState.stateVars[0] == 1 && GameState.stateVars[6] == -2)) {
                    if (!sp.hidden) {
                        GameState.iconSprite.paintFrame(graphics, 34 + GameState.frameCounter % 5, sx + sp.drawOffX, sy + sp.drawOffY, 0, 0, 0);
                    }
                }
            } else if (sp.highlighted && GameState.saveData[2159] == 1) {
                int sx = (sp.posX + GameState.cameraX - sp.offsetX) >> 4;
                int sy = (sp.posY + GameState.cameraY - sp.offsetY) >> 4;
                if (!sp.hidden) {
                    int markY = sy;
                    if (sp.side != 1) { markY = sy - 92; if (markY < 50) markY = 50; }
                    GameState.iconSprite.paintFrame(graphics, 9 + GameState.frameCounter % 5, sx + sp.drawOffX, markY, 0, 0, 0);
                }
            }
        }
        // A pending target is shown for one frame only, since it is cleared as soon as it is read.
        // While it is set, it replaces the focus marker.
        if (Sprite2.pendingTarget != -1) {
            Sprite2 target = GameState.actors[Sprite2.pendingTarget];
            Sprite2.pendingTarget = -1;
            int worldX, worldY;
            // The marker goes above the target's footprint. When params[1] is 64 the two sizes
            // come from params[3] and params[2]; otherwise params[1] packs them as % 8 + 1 and / 8
            // + 1. For params[1] 10 that gives 3 and 2, so worldX = posX + ((48 << 4) + (32 << 4)
            // >> 1) = posX + 640, which is 40 pixels, and worldY = posY - (24 << 4), which is 24
            // pixels up.
            if (target.params[1] == 64) {
                worldX = target.posX + (((target.params[3] * 32 / 2) << 4) + ((target.params[2] * 32 / 2) << 4) >> 1);
                worldY = target.posY - ((target.params[3] * 32 / 4) << 4);
            } else {
                worldX = target.posX + ((((target.params[1] % 8 + 1) * 32 / 2) << 4) + (((target.params[1] / 8 + 1) * 32 / 2) << 4) >> 1);
                worldY = target.posY - (((target.params[1] % 8 + 1) * 32 / 4) << 4);
            }
            int sx = (worldX + GameState.cameraX - target.offsetX) >> 4;
            int sy = (worldY + GameState.cameraY - target.offsetY) >> 4;
            // (frameCounter % 10) >> 1 holds each of frames 360 to 364 for two frames.
            GameState.animSheet.paintFrame(graphics, 360 + ((GameState.frameCounter % 10) >> 1), sx, sy, 0, 0, 0);
        } else if (GameState.focusSprite != null && GameState.focusSprite.category == 5 && GameState.saveData[2159] == 1 && (GameState.stateVars[0] != 4 || GameState.stateVars[51] <= 0)) {
            int worldX, worldY;
            if (GameState.focusSprite.params[1] == 64) {
                worldX = GameState.focusSprite.posX + (((GameState.focusSprite.params[3] * 32 / 2) << 4) + ((GameState.focusSprite.params[2] * 32 / 2) << 4) >> 1);
                worldY = GameState.focusSprite.posY - ((GameState.focusSprite.params[3] * 32 / 4) << 4);
            } else {
                worldX = GameState.focusSprite.posX + ((((GameState.focusSprite.params[1] % 8 + 1) * 32 / 2) << 4) + (((GameState.focusSprite.params[1] / 8 + 1) * 32 / 2) << 4) >> 1);
                worldY = GameState.focusSprite.posY - (((GameState.focusSprite.params[1] % 8 + 1) * 32 / 4) << 4);
            }
            int sx = (worldX + GameState.cameraX - GameState.focusSprite.offsetX) >> 4;
            int sy = (worldY + GameState.cameraY - GameState.focusSprite.offsetY) >> 4;
            GameState.stateVars[37] = sx; GameState.stateVars[38] = sy;
            GameState.iconSprite.paintFrame(graphics, 9 + GameState.frameCounter % 5, sx, sy, 0, 0, 0);
        }
    }

    /** Update all sprites. */
    public static void updateSprites() {
        // stateVars[3] is the number of actor slots, and empty ones are skipped. Sprite2.updateAll
        // is not called on screen 2.
        for (int i = 0; i < GameState.stateVars[3]; ++i) if (GameState.actors[i] != null) GameState.actors[i].update();
        if (GameState.stateVars[0] != 2) Sprite2.updateAll();
    }

    /** Return whether any persistent or session counter differs from the baseline. */
    public static int statsChanged() {
        // Covers twelve stats, so stateVars needs entries 18 to 29 and rowCounts entries 0 to 11.
        // The hourly drift refreshes the baseline of the first four, so that drift is never
        // counted. Returns 1 for a change and 0 otherwise.
        int changed = 0;
        for (int i = 0; i < 12; ++i) {
            if (GameState.saveData[34 + i] != GameState.stateVars[18 + i] || GameState.rowCounts[i] > 0) changed = 1;
        }
        return changed;
    }

    /**
     * Sets up a level. It resets the camera, cutscene and dialogue state, runs
     * CameraController.initGame and the stage 3 commands, takes the stat baseline, advances the
     * clock, runs the scene's ticks to completion, saves when saving is on, and allocates the
     * cooldown and per-actor slot counters. The tables from loadGameTables and the commands from
     * loadEvents must already be loaded.
     */
    public static void startLevel() {
        GameState.cameraX = 0; GameState.cameraY = 0; GameState.camPrevX = GameState.cameraX; GameState.camPrevY = GameState.cameraY;
        GameState.camTarget = -1; GameState.stateVars[36] = 20; GameState.flagA = 0; GameState.objectId = 0;
        GameState.forceRedraw = false; Sprite2.focusId = -1;
        GameState.cutsceneState = new int[22]; GameState.cutsceneState[1] = -1; GameState.cutsceneState[7] = -1; GameState.cutsceneFlag = false;
        GameState.cameraTarget = Sprite2.player; GameState.detailCount = 1; GameState.detailStep = 1; CameraController.initGame();
        // Stage 3 runs before the baseline is taken, so statsChanged does not report stat changes
        // made by its commands.
        dispatchCommands(3);
        for (int i = 0; i < GameState.numStats; ++i) GameState.rowCounts[i] = 0;
        for (int i = 0; i < GameState.numStats; ++i) GameState.stateVars[18 + i] = GameState.saveData[34 + i];
        // The clock moves by 60 frame durations, computed in long before the cast, so a
        // frameDuration of 50 adds 3,000 ms and fires addTime's hooks for the new level. The loop
        // that follows blocks until Sprite2.tickAll sets sceneDone.
        addTime((int)(GameState.frameDuration * 60L));
        while (!Sprite2.sceneDone) Sprite2.tickAll();
        if (GameState.saveData[78] == 1) GameState.saveGame();
        GameState.levelCache = null; GameState.rightSoftKey = 98; GameState.leftSoftKey = 19; GameState.needsRedraw = true;
        GameState.cooldownTimes = new long[77]; GameState.cooldownIds = new int[77];
        for (int i = 0; i < 77; ++i) GameState.cooldownTimes[i] = -1L;
        // There is one byte counter per actor (stateVars[32] rows) and per slot (dataTable's last
        // byte, the slot count). getSlotStep advances these counters, so each level starts at the
        // first record of every slot.
        GameState.sceneEntries = new byte[GameState.stateVars[32]][];
        for (int i = 0; i < GameState.stateVars[32]; ++i) GameState.sceneEntries[i] = new byte[GameState.dataTable[GameState.dataTable.length - 1]];
        // Bit areaIndex of unlockFlags opens the stage, so area 3 adds the value 8, and
        // saveData[2150] keeps the area as the saved stage.
        GameState.unlockFlags |= 1 << GameState.areaIndex; GameState.saveData[2150] = (byte) GameState.areaIndex;
        updateControl();
        // specialA is 1 only while in area 3, and specialB is always cleared on a new level.
        if (GameState.areaIndex == 3) GameState.specialA = 1;
        else if (GameState.areaIndex != 3 && GameState.specialA == 1) GameState.specialA = 0;
        if (GameState.specialB == 1) GameState.specialB = 0;
    }

    /** Evaluate the active sprite's character data and relationship state to choose a dialogue. */
    public static void chooseAction() {
        Sprite2 sp = Sprite2.activeSprite;
        GameState.stateVars[6] = sp.params[22];
        GameState.stateVars[7] = 0;
        // Each character has a 19-byte block at saveData 150 + character * 19 and a 207-byte row
        // in npcTable: character 2 uses saveData 188 to 206 and npcTable from 414. Byte 0 of the
        // block is copied to stateVars[30].
        GameState.stateVars[30] = GameState.saveData[150 + sp.params[12] * 19 + 0];
        int nameId = GameState.npcTable[sp.params[12] * 207];
        // The name index is stored as a signed byte, so negatives are shifted into 128 to 255: -3
        // becomes 253.
        if (nameId < 0) nameId = 256 + nameId;
        byte stat36 = GameState.saveData[36];
        byte stat42 = GameState.saveData[42];
        byte stat37 = GameState.saveData[37];
        int actorIndex = sp.params[14];
        int character = sp.params[12];
        byte data20 = GameState.npcTable[character * 207 + 20];
        byte data21 = GameState.npcTable[character * 207 + 21];
        byte data22 = GameState.npcTable[character * 207 + 22];
        byte data19 = GameState.npcTable[character * 207 + 19];
        byte rel0 = GameState.saveData[150 + sp.params[12] * 19 + 0];
        byte rel14 = GameState.saveData[150 + sp.params[12] * 19 + 14];
        int rel2Bit0 = getRelationBit(actorIndex, 2, 0);
        int rel2Bit1 = getRelationBit(actorIndex, 2, 1);
        int rel2Bit2 = getRelationBit(actorIndex, 2, 2);
        int rel2Bit3 = getRelationBit(actorIndex, 2, 3);
        int isPartner = 0;
        if (GameState.saveData[87] == character) isPartner = 1;
        int stat36High = 0;
        if (stat36 >= 70) stat36High = 1;
        int relNegative = 0;
        int relHigh = 0;
        int rel14Low = 0;
        if (rel0 < 0) relNegative = 1;
        if (rel0 >= 30) relHigh = 1;
        if (rel14 <= 20) rel14Low = 1;
        byte data28 = GameState.npcTable[character * 207 + 28];
        byte data29 = GameState.npcTable[character * 207 + 29];
        byte textIndex = -1;
        // data28 names both a stat (saveData[38 + data28]) and the text. While that stat is below
        // data29, resultKind 3 shows text data28. Otherwise the conditions below are tried in
        // order and the first true one picks the text, with resultKind 2 for texts 8 and 9 and 1
        // for the rest.
        if (GameState.saveData[38 + data28] < data29) { GameState.resultKind = 3; textIndex = data28; }
        else {
            GameState.resultKind = 1;
            if (stat36High == 1 && data20 == 0) { textIndex = 8; GameState.resultKind = 2; }
            else if (stat37 >= 70) { textIndex = 9; GameState.resultKind = 2; }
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
            // Text 13 is the fallback when no condition matches, as happens for data19 values
            // outside 1 to 3.
            if (textIndex == -1) textIndex = 13;
        }
        GameState.stateVars[6] = sp.params[22];
        GameState.dialogTimer = 30;
        // showText fills parts 1 onward with the chosen text and sets the part count.
        showText(GameState.getString(GameState.dialogText, textIndex));
        // Must come after showText, which replaces the whole array.
        GameState.splitParts[0] = GameState.getString(GameState.textNpcNames, nameId);
    }

    /** Choose the reply for relationship actions. */
    private static void handleRelation() {
        Sprite2 sp = GameState.actors[GameState.indexOfActor(Sprite2.activeSprite)];
        int character = sp.params[12];
        int actorIndex = sp.params[14];
        byte rel0 = GameState.saveData[150 + character * 19];
        byte stat36 = GameState.saveData[36];
        byte data19 = GameState.npcTable[character * 207 + 19];
        byte data22 = GameState.npcTable[character * 207 + 22];
        byte data20 = GameState.npcTable[character * 207 + 20];
        byte rel14 = GameState.saveData[150 + sp.params[12] * 19 + 14];
        int rel2Bit0 = getRelationBit(actorIndex, 2, 0);
        int rel2Bit1 = getRelationBit(actorIndex, 2, 1);
        int rel14Low = 0;
        if (rel14 <= 20) rel14Low = 1;
        int stat36High = 0;
        if (stat36 >= 70) stat36High = 1;
        int textId = -1;
        // saveData[86] holds a character id, or 127 for none. When it already holds this
        // character, the tie is ended: [86] goes back to 127, bit 1 of relation group 2 is set,
        // and the reply depends on data22 and then data19. At story step saveData[2003] 8, the
        // step moves on to 10 here and three commands are queued.
        if (GameState.saveData[86] == character) {
            if (GameState.saveData[86] == character) {
                GameState.saveData[86] = 127; setRelationBit(sp.params[14], 2, 1, 1);
                if (data22 == 1) { GameState.replyId = 66; textId = 35; }
                else if (data19 == 2) { GameState.replyId = 67; textId = 32; }
                else if (data19 == 3) { GameState.replyId = -1; textId = 33; }
                else if (data19 == 1) { GameState.replyId = 84; textId = 34; }
                if (GameState.saveData[2003] == 8) {
                    CameraController.runCommand(133, -3, 9, -1, -1);
                    CameraController.runCommand(138, 54, -1, -1, -1);
                    CameraController.runCommand(216, 37, -1, -1, -1);
                    GameState.saveData[2003] = 10; GameState.saveData[2004] = 1;
                }
            }
        } else if (character != 2 && character != 3) {
            // The conditions run in order. The last one stores this character in [86] with reply
            // 29 and text 60, and clears bit 1 of group 2.
            if (GameState.saveData[86] != 127) { GameState.replyId = 34; textId = 57; }
            else if (GameState.saveData[87] == character) { GameState.replyId = 34; textId = 58; }
            else if (GameState.npcTable[character * 207 + 17] == -100) { GameState.replyId = 34; textId = 56; }
            else if (rel0 < 0) { GameState.replyId = -1; textId = 15; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 84; textId = 1; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 31; textId = 1; }
            else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 1; }
            else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
            else if (rel14Low == 1) { GameState.replyId = 39; textId = 1; }
            else if (rel0 <= 29) { GameState.replyId = 39; textId = 16; }
            else if (GameState.saveData[86] == 127) { GameState.saveData[86] = (byte) character; GameState.replyId = 29; textId = 60; setRelationBit(sp.params[14], 2, 1, 0); }
        } else { GameState.replyId = 34; textId = 56; }
        // textId -1 gives an empty prompt; -100 would mean the prompt was set directly, and it is
        // then left alone.
        if (textId != -1 && textId != -100) GameState.promptText = GameState.getString(GameState.textActions, textId);
        else if (textId != -100) GameState.promptText = "";
    }

    /** Build and store a path for the player to reach an approach point near a target sprite. */
    public static void setPathTo(Sprite2 sp, int direction) {
        // The approach distance is 30 pixels, 480 position units, kept in stateVars[36]. The
        // target is beside sp on the side the player faces: facing 1 puts it at sp.posX + 480 and
        // any other facing at sp.posX - 480, on sp's row.
        GameState.stateVars[36] = 30;
        Sprite2.player.target = null;
        System.gc();
        Sprite2.player.target = new int[2];
        if (Sprite2.player.facing == 1) Sprite2.player.target[0] = sp.posX + (GameState.stateVars[36] << 4);
        else Sprite2.player.target[0] = sp.posX - (GameState.stateVars[36] << 4);
        Sprite2.player.target[1] = sp.posY;
        // If that spot is blocked, a two-point path is used instead: first to sp's x on the
        // player's own row, then to sp's row on the other side of sp.
        if (!Sprite2.canMoveTo(Sprite2.player.target[0], Sprite2.player.target[1], true)) {
            Sprite2.player.target = new int[4];
            if (Sprite2.player.facing == 1) { Sprite2.player.target[0] = sp.posX; Sprite2.player.target[2] = sp.posX - (GameState.stateVars[36] << 4); }
            else { Sprite2.player.target[0] = sp.posX; Sprite2.player.target[2] = sp.posX + (GameState.stateVars[36] << 4); }
            Sprite2.player.target[1] = Sprite2.player.posY; Sprite2.player.target[3] = sp.posY;
        }
        // pathStep 0 starts the path and action 3 walks it; sp becomes the active sprite for the
        // action that follows.
        Sprite2.player.pathStep = 0; Sprite2.player.setAction(3);
        Sprite2.player.setDirection(direction); Sprite2.activeSprite = sp;
    }

    /** Read one boolean bit from the per-character relationship flag bank. */
    public static int getRelationBit(int actorIndex, int group, int bit) {
        int mask = 1 << bit;
        // The actor index is turned into a character through params[12]. Group 1 is byte 15 of
        // that character's block and group 2 is byte 16, so for an actor whose params[12] is 4,
        // group 2 is saveData[242].
        int index = 150 + GameState.actors[actorIndex].params[12] * 19 + 15 + (group - 1);
        int result = 0;
        if ((GameState.saveData[index] & mask) == mask) result = 1;
        return result;
    }

    /** Set or clear one boolean bit in the per-character relationship flag bank. */
    public static void setRelationBit(int actorIndex, int group, int bit, int value) {
        int mask = 1 << bit;
        int index = 150 + GameState.actors[actorIndex].params[12] * 19 + 15 + (group - 1);
        // Only value 1 sets the bit; any other value clears it.
        if (value == 1) GameState.saveData[index] |= mask;
        else GameState.saveData[index] &= ~mask;
    }

    /** Handle the paid quest step for the focused character. */
    private static void handleQuest() {
        // Uses the focused actor (findActor on focusId), not the active sprite. Types 16 and 12 in
        // area 1 with saveData[1804] from 2 to 4, and type -16 with saveData[1805] above 1, can
        // pay 400 coins. Paying sets [1805] to 1 and moves [1804] on (to 6 in the first case, to
        // at least 5 in the second), with reply 27 and text 54. Too few coins gives reply 26 and
        // text 55 and changes nothing else.
        Sprite2 sp = GameState.actors[GameState.findActor(Sprite2.focusId)];
        int npcType = sp.params[12];
        int level = GameState.areaIndex;
        int textId = -1;
        if ((npcType == 16 || npcType == 12) && level == 1 && GameState.saveData[1804] >= 2 && GameState.saveData[1804] < 5) {
            if (GameState.coins >= 400) {
                GameState.coins -= 400; GameState.saveData[1805] = 1; GameState.saveData[1804] = 6;
                GameState.replyId = 27; textId = 54; GameState.replyArg = 39; GameState.saveData[1805] = 1;
            } else { GameState.replyId = 26; textId = 55; GameState.replyArg = 39; }
        }
        if (npcType == -16 && GameState.saveData[1805] > 1) {
            if (GameState.coins >= 400) {
                GameState.coins -= 400;
                GameState.saveData[1805] = 1;
                if (GameState.saveData[1804] < 5) GameState.saveData[1804] = 5;
                // The -16 path also sets saveData[2052] to 1 if it was 0.
                if (GameState.saveData[2052] == 0) GameState.saveData[2052] = 1;
                GameState.replyId = 27; textId = 54; GameState.replyArg = 39;
            } else { GameState.replyId = 26; textId = 55; GameState.replyArg = 39; }
        }
        // Any other case leaves replyId untouched and sets an empty prompt.
        if (textId != -1 && textId != -100) GameState.promptText = GameState.getString(GameState.textActions, textId);
        else GameState.promptText = "";
    }

    /** Build the short hint shown for the paid quest step. */
    public static void refreshQuestHint() {
        // Uses the same conditions as handleQuest, so the two must change together. targetName
        // gets text 159 when a payment is offered and "" otherwise.
        Sprite2 sp = GameState.actors[GameState.findActor(Sprite2.focusId)];
        String hint = "";
        int npcType = sp.params[12];
        int level = GameState.areaIndex;
        if ((npcType == 16 || npcType == 12) && level == 1 && GameState.saveData[1804] >= 2 && GameState.saveData[1804] < 5) {
            hint = GameState.getText(GameState.commonText, 159);
        }
        if (npcType == -16 && GameState.saveData[1805] > 1) {
            hint = GameState.getText(GameState.commonText, 159);
        }
        GameState.targetName = hint;
    }

    /** Select the reply for the chosen action based on stats, character data and relationship flags. */
    private static void evaluateOutcome() {
        // The stats are signed bytes from saveData[38..45], compared below against fixed
        // thresholds.
        byte stat45 = GameState.saveData[45];
        byte stat44 = GameState.saveData[44];
        byte stat36 = GameState.saveData[36];
        byte stat39 = GameState.saveData[39];
        byte stat42 = GameState.saveData[42];
        byte stat41 = GameState.saveData[41];
        byte stat38 = GameState.saveData[38];
        byte playerType = GameState.saveData[0];
        Sprite2 sp = GameState.actors[GameState.indexOfActor(Sprite2.activeSprite)];
        int actorIndex = sp.params[14];
        int character = sp.params[12];
        byte data20 = GameState.npcTable[character * 207 + 20];
        byte data21 = GameState.npcTable[character * 207 + 21];
        byte data22 = GameState.npcTable[character * 207 + 22];
        byte data19 = GameState.npcTable[character * 207 + 19];
        byte data1 = GameState.npcTable[character * 207 + 1];
        byte data30 = GameState.npcTable[character * 207 + 30];
        int typeDiffers = 0;
        // typeDiffers is 1 when the character's data1 is not saveData[0].
        if (data1 != playerType) typeDiffers = 1;
        byte data26 = GameState.npcTable[character * 207 + 26];
        byte data27 = GameState.npcTable[character * 207 + 27];
        int isSpecialNpc = 0;
        if (character == 2 || character == 3) isSpecialNpc = 1;
        byte rel0 = GameState.saveData[150 + sp.params[12] * 19 + 0];
        byte rel14 = GameState.saveData[150 + sp.params[12] * 19 + 14];
        byte rel13 = GameState.saveData[150 + sp.params[12] * 19 + 13];
        byte rel17 = GameState.saveData[150 + sp.params[12] * 19 + 17];
        int rel1Bit0 = getRelationBit(actorIndex, 1, 0);
        int rel1Bit1 = getRelationBit(actorIndex, 1, 1);
        int firstGate;
        // Both gates are worked out on every call and kept in group 1: the first (rel0 above
        // data26, bit 0 clear) in bit 2, and the second (rel0 above data27, bit 0 set, bit 1
        // clear) in bit 3. Both also need typeDiffers, and a false gate clears its bit.
        if (rel0 > data26 && rel1Bit0 == 0 && typeDiffers == 1) {
            firstGate = 1; setRelationBit(actorIndex, 1, 2, 1);
        } else { firstGate = 0; setRelationBit(actorIndex, 1, 2, 0); }
        int secondGate;
        if (rel0 > data27 && rel1Bit1 == 0 && rel1Bit0 == 1 && typeDiffers == 1) {
            secondGate = 1; setRelationBit(actorIndex, 1, 3, 1);
        } else { secondGate = 0; setRelationBit(actorIndex, 1, 3, 0); }
        int rel1Bit6 = getRelationBit(actorIndex, 1, 6);
        int rel2Bit0 = getRelationBit(actorIndex, 2, 0);
        int rel2Bit1 = getRelationBit(actorIndex, 2, 1);
        int rel2Bit2 = getRelationBit(actorIndex, 2, 2);
        int rel2Bit3 = getRelationBit(actorIndex, 2, 3);
        // Bit 4 of group 2 is set once byte 17 of the block is positive, and it is never cleared
        // here.
        if (rel17 > 0) setRelationBit(actorIndex, 2, 4, 1);
        int rel2Bit5 = getRelationBit(actorIndex, 2, 5);
        int stat41High = 0; int stat39High = 0; int stat44High = 0; int stat36High = 0;
        int stat45High = 0; int stat42High = 0; int stat41VeryHigh = 0;
        // The thresholds are 30 for stats 45, 41, 44 and 42, 40 for stat 39, and 70 for stat 36
        // and for very high stat 41. rel0 below 0 counts as negative and 30 or more as high; rel14
        // of 20 or less counts as low and 50 or more as high.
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
        // category is the list entry that confirmAction passed (row + (page - 1) * 4), choice is
        // the picked slot or item, and choiceValue is the npcTable value of that slot, which
        // performAction fills only for categories 0 to 3.
        int category = GameState.cutsceneState[4];
        int choice = GameState.cutsceneState[5];
        int choiceValue = GameState.cutsceneState[9];
        int action = -1;
        // Each category maps to an action and to replyArg, the argument that performAction passes
        // with command 171. Category 1 with a choice outside 0 to 3 leaves action -1, which no
        // case below handles, so the prompt ends empty.
        switch (category) {
            case 0: action = 0; GameState.replyArg = 30; break;
            case 1: switch (choice) {
                case 0: action = 6; GameState.replyArg = 16; break;
                case 1: action = 8; GameState.replyArg = 95; break;
                case 2: action = 7; GameState.replyArg = 27; break;
                case 3: action = 9; GameState.replyArg = 46; break;
            } break;
            case 2: action = 2; GameState.replyArg = 39; break;
            case 3: action = 5; GameState.replyArg = 30; break;
            case 4: switch (choice) {
                case 0: action = 17; break; case 1: action = 18; break;
                case 2: action = 19; break; case 3: action = 20; break;
                case 4: action = 30; break;
            } GameState.replyArg = 39; break;
            case 5: action = 12; break;
            // Categories 6 and 11 split on flags: group 2 bit 2 turns action 13 into 14, and group
            // 2 bit 5, which action 10 sets, turns action 10 into 11.
            case 6: if (getRelationBit(actorIndex, 2, 2) == 1) { action = 14; GameState.replyArg = 32; }
                    else { action = 13; GameState.replyArg = 30; } break;
            case 7: action = 15; GameState.replyArg = 30; break;
            case 8: action = 21; GameState.replyArg = 48; break;
            case 9: action = 22; GameState.replyArg = 48; break;
            case 10: action = 23; GameState.replyArg = 49; break;
            case 11: if (getRelationBit(actorIndex, 2, 5) == 0) { action = 10; GameState.replyArg = 39; }
                     else { action = 11; GameState.replyArg = 30; } break;
            case 12: action = 26; GameState.replyArg = 7; break;
            case 13: action = 25; GameState.replyArg = 34; break;
            case 14: action = 27; GameState.replyArg = 22; break;
            case 15: action = 28; GameState.replyArg = 77; break;
        }
        // The action is kept in cutsceneState[8].
        GameState.cutsceneState[8] = action;
        int textId = -1;
        // saveData[1904] changes from 1 to 2 on action 19 with at least 30 coins, the price action
        // 19 charges below. Any other call that finds it at 1 resets it to 0, and other values are
        // left alone.
        if (action == 19 && GameState.coins > 29 && GameState.saveData[1904] == 1) { GameState.saveData[1904] = 2; }
        else if (GameState.saveData[1904] == 1) { GameState.saveData[1904] = 0; }
        // Each case is an ordered ladder in which the first true condition sets replyId and
        // usually a textId. textId -100 means promptText was set directly, and -1 means no text.
        switch (action) {
            // For action 0 the later conditions pick the reply by choiceValue and repeat lastText
            // as the prompt.
            case 0: if (relNegative == 1) { GameState.replyId = 67; textId = 0; }
                    else if (data21 == 1 && stat45High == 1) { GameState.replyId = 88; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 84; textId = 1; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 2; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 90; textId = 1; }
                    else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                    else if (rel1Bit6 == 1) { GameState.replyId = 83; }
                    else if (rel14Low == 1) { GameState.replyId = 39; textId = 1; }
                    else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (choiceValue == 4) { GameState.replyId = 50; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 1) { GameState.replyId = 49; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 0 && data21 == 1) { GameState.replyId = 81; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 0 && rel14High == 1) { GameState.replyId = 80; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 0 && stat39High == 1) { GameState.replyId = 78; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 0 && rel13 >= 30) { GameState.replyId = 79; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 0) { GameState.replyId = 40; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 2 && data21 == 1) { GameState.replyId = 88; GameState.promptText = GameState.lastText; textId = -100; }
                    else if (choiceValue == 2) { GameState.replyId = 102; GameState.promptText = GameState.lastText; textId = -100; }
                    else { GameState.replyId = 39; GameState.promptText = "THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION" + GameState.lastText; textId = -1; }
                    break;
            case 1: if (stat45High == 1 && data21 == 1) GameState.replyId = 67;
                    else if (rel0 < 0 && data19 == 3 && rel14Low == 1) { GameState.replyId = 89; textId = 7; }
                    else if (relNegative == 1) { GameState.replyId = 102; textId = 0; }
                    else if (rel2Bit0 == 1) { GameState.replyId = 60; textId = 6; }
                    else if (data21 == 0 && stat42 > rel0) GameState.replyId = 89;
                    else if (data21 == 0 && stat42 >= 30 && data19 == 3 && rel14Low == 1) GameState.replyId = 89;
                    else if (data19 == 2 && rel14Low == 1) GameState.replyId = 60;
                    else if (stat45High == 1 && rel14High == 1) GameState.replyId = 69;
                    else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel2Bit2 == 1) GameState.replyId = 48;
                    else if (stat41High == 1 && relHigh == 1) GameState.replyId = 48;
                    else if (relHigh == 1) GameState.replyId = 49;
                    else if (rel2Bit3 == 0 && data19 == 3 && rel14Low == 1) { GameState.replyId = 89; textId = 7; }
                    else if (stat41High == 1) GameState.replyId = 49;
                    else if (stat36High == 1 && data20 == 0) { GameState.replyId = 82; textId = 3; }
                    else GameState.replyId = 75;
                    break;
            case 2: if (relNegative == 1) { GameState.replyId = 60; textId = 0; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = -1; textId = 8; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = 67; textId = 73; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { GameState.replyId = 60; textId = 6; }
                    else if (data21 == 0 && stat42 > rel0 && data19 == 3 && rel14Low == 1) { GameState.replyId = 72; }
                    else if (rel14Low == 1) { GameState.replyId = 75; textId = 76; }
                    else if (stat45High == 1 && rel14High == 1) { GameState.replyId = 69; textId = 78; }
                    else if (relHigh == 1 && rel14Low == 0) { GameState.replyId = 76; textId = 79; }
                    else if (rel2Bit3 == 0 && data19 == 3 && rel14Low == 1) { GameState.replyId = 77; textId = 102; }
                    else { GameState.replyId = 69; textId = 79; }
                    break;
            case 3: if (relNegative == 1 && rel14High == 1) { GameState.replyId = 29; }
                    else if (relNegative == 1) { GameState.replyId = 60; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = 67; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && stat39High == 1) { GameState.replyId = 37; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && stat39High == 1) { GameState.replyId = 35; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && stat39High == 1) { GameState.replyId = 33; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { GameState.replyId = 60; }
                    else if (data21 == 0 && stat42 > rel0) { GameState.replyId = 32; }
                    else if (data21 == 0 && stat42 >= 30 && data19 == 3 && rel14Low == 1) { GameState.replyId = 32; }
                    else if (data19 == 1 && rel14 <= 30 && stat39High == 1) { GameState.replyId = 37; }
                    else if (data19 == 3 && rel14 <= 30 && stat39High == 1) { GameState.replyId = 35; }
                    else if (data19 == 2 && rel14 <= 30 && stat39High == 1) { GameState.replyId = 33; }
                    else if (data19 == 2 && rel14Low == 1) { GameState.replyId = 60; }
                    else if (stat45High == 1 && rel14High == 1) { GameState.replyId = 69; }
                    else if (rel2Bit2 == 1) { GameState.replyId = 34; }
                    else if (relHigh == 1) { GameState.replyId = 91; }
                    else if (rel2Bit3 == 0) { GameState.replyId = 36; }
                    else { GameState.replyId = 29; }
                    break;
            case 4: if (relNegative == 1) GameState.replyId = 60;
                    else if (stat45High == 1 && data21 == 1) GameState.replyId = 67;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1 && stat41High == 1) GameState.replyId = 84;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1 && stat41High == 1) GameState.replyId = 84;
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1 && stat41High == 1) GameState.replyId = -1;
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) GameState.replyId = 60;
                    else if (data21 == 0 && stat42 > rel0) GameState.replyId = 32;
                    else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) GameState.replyId = 84;
                    else if (stat41High == 1 && rel14Low == 1) GameState.replyId = 75;
                    else if (stat41High == 1 && rel14Low == 1 && stat45High == 1) GameState.replyId = -1;
                    else if (rel2Bit2 == 1 && stat41High == 1) GameState.replyId = 34;
                    else if (relHigh == 1 && stat41High == 1) GameState.replyId = 91;
                    else if (data19 == 3 && rel14Low == 1) GameState.replyId = 31;
                    else if (data19 == 1 && rel14Low == 1) GameState.replyId = -1;
                    else if (data19 == 2 && rel14Low == 1) GameState.replyId = -1;
                    else if (rel2Bit3 == 0) GameState.replyId = 36;
                    else GameState.replyId = 66;
                    break;
            case 5: if (relNegative == 1) { GameState.replyId = 105; textId = 9; }
                    else if (stat45High == 1 && (rel2Bit0 == 1 || rel2Bit1 == 1)) { GameState.replyId = 60; textId = 83; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 28; textId = 9; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 75; textId = 9; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 84; textId = 1; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = 67; textId = 73; }
                    else if (stat45High == 1 && rel2Bit2 == 1) { GameState.replyId = 74; textId = 114; }
                    else if (rel2Bit0 != 1 && rel2Bit1 != 1) { GameState.replyId = 39; textId = 115; }
                    else { GameState.replyId = 28; textId = 9; }
                    break;
            case 6: if (data19 == 1 && rel14Low == 1) { GameState.replyId = 68; textId = 10; }
                    else if (rel2Bit0 == 1 || rel2Bit1 == 1) { GameState.replyId = 88; textId = 11; }
                    else if (relNegative == 1) { GameState.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = 67; }
                    else if (stat41High == 0 && data21 == 1) { GameState.replyId = 88; }
                    else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (stat41High == 1) GameState.replyId = 42;
                    else if (rel14High == 1) GameState.replyId = 42;
                    else GameState.replyId = 43;
                    break;
            case 7: if (rel2Bit0 == 1 || rel2Bit1 == 1) { GameState.replyId = 67; textId = 11; }
                    else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                    else if (relNegative == 1) { GameState.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = -1; }
                    else if (stat44High == 0 && data21 == 1) { GameState.replyId = 88; }
                    else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (stat44High == 1) { GameState.replyId = 41; }
                    else if (rel14High == 1) { GameState.replyId = 41; }
                    else if (relHigh == 1) { GameState.replyId = 41; }
                    else GameState.replyId = 83;
                    break;
            case 8: if (rel2Bit1 == 1 || rel2Bit0 == 1) { GameState.replyId = 67; textId = 12; }
                    else if (data20 == 0 && stat36High == 1) { GameState.replyId = 83; textId = 3; }
                    else if (relNegative == 1) { GameState.replyId = 62; }
                    else if (stat45High == 1 && data21 == 1) { GameState.replyId = 60; }
                    else if (stat44High == 0 && data21 == 1) { GameState.replyId = 88; }
                    else if (firstGate == 1 || secondGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel14High == 1 && stat41VeryHigh == 1) { GameState.replyId = 41; GameState.promptText = GameState.getString(GameState.textActions, 73); textId = -100; }
                    else if (relHigh == 1 && stat41VeryHigh == 1) { GameState.replyId = 41; GameState.promptText = GameState.getString(GameState.textActions, 73); textId = -100; }
                    else GameState.replyId = 83;
                    break;
            case 9: if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1) { GameState.replyId = 84; textId = 14; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3) { GameState.replyId = 90; textId = 14; }
                    else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2) { GameState.replyId = 60; textId = 14; }
                    else if (relNegative == 1) GameState.replyId = 60;
                    else if (stat45High == 1 && data21 == 1) GameState.replyId = 67;
                    else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                    else if (rel14High == 1 && stat41VeryHigh == 1) { GameState.replyId = 41; }
                    else if (relHigh == 1 && stat41VeryHigh == 1) { GameState.replyId = 41; }
                    else { GameState.replyId = 83; GameState.promptText = GameState.getString(GameState.textActions, 124); }
                    break;
            // A rel0 of 20 or more sets bit 5 of group 2, which makes category 11 lead to action
            // 11 from then on.
            case 10: if (data22 == 1) { GameState.replyId = 87; textId = 17; }
                     else if (rel0 >= 20) {
                         GameState.replyId = 30; textId = 18; setRelationBit(actorIndex, 2, 5, 1);
                     } else if (rel2Bit3 == 0) { GameState.replyId = 83; textId = 19; }
                     else if (rel0 < 20) { GameState.replyId = 83; textId = 20; }
                     else GameState.replyId = -1;
                     break;
            case 11: {
                     int npcId = sp.params[12];
                     if (GameState.saveData[2003] < 7 && (character == 2 || character == 3)) { GameState.replyId = 87; textId = 50; }
                     else if (relNegative == 1) { GameState.replyId = 67; textId = 0; }
                     else if (data22 == 1) { GameState.replyId = 87; }
                     else if (GameState.saveData[86] == character) { GameState.replyId = 87; textId = 44; }
                     else if (typeDiffers == 0 && rel0 <= 80) { GameState.replyId = 87; textId = 21; }
                     else if (stat45High == 1 && data21 == 1) { GameState.replyId = 67; textId = 22; }
                     else if (rel14Low == 1) { GameState.replyId = 83; textId = 23; }
                     else if (GameState.saveData[87] != 127 && GameState.saveData[87] != character) { GameState.replyId = 83; textId = 24; }
                     else if (typeDiffers == 0 && rel0 >= 81 && (npcId == 31 || npcId == 32)) {
                         skipTime(3600000); GameState.replyId = 48;
                         GameState.promptText = GameState.getString(GameState.textSpecial, 12);
                         GameState.saveData[150 + sp.params[12] * 19 + 17]++; textId = -100;
                     } else if (rel14 < 50) { GameState.replyId = 48; textId = 45; }
                     else if (npcId != 31 && npcId != 32) { GameState.replyId = 87; textId = 43; }
                     else if (rel14 < 50 && npcId != 31 && npcId != 32) {
                         skipTime(3600000); GameState.replyId = 50;
                         GameState.promptText = GameState.getString(GameState.textSpecial, 12);
                         GameState.saveData[150 + sp.params[12] * 19 + 17]++; textId = -100;
                     } else if (GameState.saveData[1510] == 0) {
                         GameState.saveData[1510] = 1; skipTime(3600000);
                         GameState.replyId = 50; GameState.promptText = GameState.getString(GameState.textSpecial, 12);
                         textId = -100; GameState.saveData[150 + sp.params[12] * 19 + 17]++;
                     } else if (GameState.saveData[2118] == 1) {
                         GameState.replyId = 29; GameState.promptText = GameState.getString(GameState.textSpecial, 12); textId = -100;
                     }
                     break;
            }
            // The quest sets replyId and promptText itself, and the screen is then fully redrawn.
            case 12: handleQuest(); textId = -100; GameState.fullRedraw = true; break;
            case 13: if (GameState.saveData[2003] < 7 && (character == 2 || character == 3)) { GameState.replyId = 87; textId = 51; }
                     else if (relNegative == 1) { GameState.replyId = -1; }
                     else if (data22 == 1) { GameState.replyId = -1; }
                     else if (rel2Bit3 == 0 || typeDiffers == 0) { GameState.replyId = 39; textId = 27; }
                     else if (rel0 <= 30) { GameState.replyId = 39; textId = 28; }
                     else if (GameState.saveData[87] != 127) { GameState.replyId = 39; textId = 24; }
                     else if (GameState.saveData[86] == character) { GameState.replyId = 39; textId = 58; }
                     else if (character != 31 && character != 32) { GameState.replyId = 87; textId = 43; }
                     else if (rel2Bit5 == 0) { GameState.replyId = 87; textId = 5; }
                     else if (rel1Bit0 == 0) { GameState.replyId = 87; textId = 30; }
                     else if (rel1Bit1 == 0) { GameState.replyId = 87; textId = 31; }
                     else if (character != 2 && (character != 3 || GameState.saveData[2003] < 7)) {
                         // The last condition makes this character the partner: saveData[87] takes
                         // its id, group 2 bit 2 is set and bit 0 is cleared. The other branch
                         // does the same and also moves story step 2003 from 7 to 8.
                         GameState.replyId = 44; GameState.promptText = GameState.getString(GameState.textActions, 127);
                         textId = -100; setRelationBit(actorIndex, 2, 2, 1); setRelationBit(actorIndex, 2, 0, 0);
                         GameState.saveData[87] = (byte) character;
                     } else { GameState.replyId = 44; GameState.promptText = GameState.getString(GameState.textActions, 126);
                         textId = -100; setRelationBit(actorIndex, 2, 2, 1); setRelationBit(actorIndex, 2, 0, 0);
                         GameState.saveData[87] = (byte) character; if (GameState.saveData[2003] == 7) GameState.saveData[2003] = 8; }
                     break;
            // Action 14 ends the partnership: saveData[87] goes back to 127, the character is kept
            // in [88], group 1 bit 0 and group 2 bit 2 are cleared, and group 2 bit 0 is set. At
            // story step 6 three commands are queued.
            case 14: GameState.replyId = 85; textId = 34; setRelationBit(actorIndex, 1, 0, 0);
                     setRelationBit(actorIndex, 2, 2, 0); setRelationBit(actorIndex, 2, 0, 1);
                     GameState.saveData[87] = 127; GameState.saveData[88] = (byte) character;
                     if (GameState.saveData[2003] == 6) {
                         CameraController.runCommand(133, -3, 8, -1, -1);
                         CameraController.runCommand(138, 49, -1, -1, -1);
                         CameraController.runCommand(216, 32, -1, -1, -1);
                     }
                     break;
            case 15: case 16: handleRelation(); textId = -100; break;
            // Actions 17 to 20 cost 10, 20, 30 and 50 coins. Paying sets stateVars[44] to 12, and
            // too few coins gives reply 34 with text 55.
            case 17: if (data21 == 1 && stat45High == 1) { GameState.replyId = 67; textId = 46; }
                     else if (rel13 >= 70) { GameState.replyId = 92; textId = 47; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 84; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 31; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 48; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (GameState.coins < 10) { GameState.replyId = 34; textId = 55; }
                     else { GameState.replyId = 96; GameState.coins -= 10; GameState.stateVars[44] = 12; }
                     break;
            case 18: if (data21 == 1 && stat45High == 1) { GameState.replyId = 67; textId = 46; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (GameState.coins < 20) { GameState.replyId = 34; textId = 55; }
                     else { GameState.replyId = 100; GameState.coins -= 20; GameState.stateVars[44] = 12; }
                     break;
            case 19: if (data21 == 1 && stat45High == 1) { GameState.replyId = 67; textId = 46; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 71; if (firstGate == 1) textId = 4; else textId = 31; }
                     else if (GameState.coins < 30) { GameState.replyId = 34; textId = 55; }
                     else { GameState.replyId = 94; GameState.coins -= 30; GameState.stateVars[44] = 12; }
                     break;
            case 20: if (GameState.coins < 50) { GameState.replyId = 34; textId = 55; }
                     else { GameState.replyId = 101; GameState.promptText = ""; textId = -100; GameState.coins -= 50; GameState.stateVars[44] = 12; }
                     break;
            case 21: if (relNegative == 1) { GameState.replyId = 67; textId = 22; }
                     else if (data21 == 1 && stat45High == 1) GameState.replyId = 67;
                     else if (rel13 >= 70) GameState.replyId = 46;
                     else if (rel2Bit3 == 0) { GameState.replyId = 39; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 45; textId = 8; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) GameState.replyId = 46;
                     else if (data21 == 1 && rel0 <= 30) GameState.replyId = 60;
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= 30) { GameState.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= 30) GameState.replyId = 66;
                     else if (rel0 <= 30) { GameState.replyId = 65; textId = 28; }
                     else if (data19 == 2 && rel14Low == 1) GameState.replyId = 60;
                     else if (rel14 == 1 && rel14Low == 1) { GameState.replyId = 45; textId = 8; }
                     else if (data21 == 0 && stat42 > rel0) GameState.replyId = 58;
                     else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) GameState.replyId = 58;
                     else GameState.replyId = 45;
                     break;
            // For characters 2 and 3 at story step 5 or 6, the outcome depends only on
            // saveData[87]. With a partner there the step becomes 6; with 127 the step becomes 7
            // and group 1 bit 0 is set.
            case 22: if ((GameState.saveData[2003] == 5 || GameState.saveData[2003] == 6) && (character == 2 || character == 3)) {
                         if (GameState.saveData[87] != 127) {
                             GameState.replyId = 65; textId = 52; GameState.saveData[2003] = 6;
                             CameraController.runCommand(138, 50, -1, -1, -1);
                             CameraController.runCommand(216, 40, -1, -1, -1);
                         } else {
                             GameState.replyId = 47; setRelationBit(sp.params[14], 1, 0, 1); textId = 53; GameState.saveData[2003] = 7;
                             CameraController.runCommand(138, 52, -1, -1, -1);
                         }
                     } else if (relNegative == 1) { GameState.replyId = 67; textId = 15; }
                     else if (data21 == 1 && stat45High == 1) { GameState.replyId = 67; }
                     else if (rel13 >= 70) { GameState.replyId = 46; setRelationBit(sp.params[14], 1, 0, 1); }
                     else if (rel2Bit3 == 0) { GameState.replyId = 39; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 63; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) { GameState.replyId = 46; setRelationBit(sp.params[14], 1, 0, 1); }
                     else if (secondGate == 1 || firstGate == 1) { GameState.replyId = 47; setRelationBit(sp.params[14], 1, 0, 1); }
                     else if (data21 == 1 && rel0 <= data26) { GameState.replyId = 60; }
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= data26) { GameState.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= data26) { GameState.replyId = 66; }
                     else if (rel0 <= data26) { GameState.replyId = 65; textId = 39; }
                     else if (data19 == 2 && rel14Low == 1) { GameState.replyId = 60; }
                     else if (data19 == 1 && rel14Low == 1) { GameState.replyId = 45; textId = 8; setRelationBit(sp.params[14], 1, 0, 1); }
                     else if (data21 == 0 && stat42 > rel0) { GameState.replyId = 58; setRelationBit(sp.params[14], 1, 0, 1); }
                     else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) { GameState.replyId = 58; setRelationBit(sp.params[14], 1, 0, 1); }
                     else { GameState.replyId = 45; setRelationBit(sp.params[14], 1, 0, 1); }
                     break;
            // Action 23 uses the same story gate as action 22. Past the gate, its successful
            // conditions set group 1 bit 1 where action 22 sets bit 0.
            case 23: if ((GameState.saveData[2003] == 5 || GameState.saveData[2003] == 6) && (character == 2 || character == 3)) {
                         if (GameState.saveData[87] != 127) {
                             GameState.replyId = 65; textId = 52; GameState.saveData[2003] = 6;
                             CameraController.runCommand(138, 50, -1, -1, -1);
                             CameraController.runCommand(216, 40, -1, -1, -1);
                         } else {
                             GameState.replyId = 47; setRelationBit(sp.params[14], 1, 0, 1); textId = 53; GameState.saveData[2003] = 7;
                             CameraController.runCommand(138, 52, -1, -1, -1);
                         }
                     } else if (relNegative == 1) { GameState.replyId = 67; textId = 15; }
                     else if (data21 == 1 && stat45High == 1) { GameState.replyId = 67; }
                     else if (rel13 >= 70) { GameState.replyId = -1; setRelationBit(actorIndex, 1, 1, 1); }
                     else if (rel2Bit3 == 0) { GameState.replyId = 67; textId = 27; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 1 && rel14Low == 1) { GameState.replyId = 63; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 3 && rel14Low == 1) { GameState.replyId = 59; textId = 1; }
                     else if ((rel2Bit0 == 1 || rel2Bit1 == 1) && data19 == 2 && rel14Low == 1) { GameState.replyId = 67; textId = 2; }
                     else if (stat36High == 1 && data20 == 0) { GameState.replyId = 83; textId = 3; }
                     else if (rel13 >= 30 && typeDiffers == 1) { GameState.replyId = -1; setRelationBit(actorIndex, 1, 1, 1); }
                     else if (secondGate == 1) { GameState.replyId = 55; setRelationBit(actorIndex, 1, 1, 1); }
                     else if (data21 == 1 && rel0 <= 70) { GameState.replyId = 60; }
                     else if (data19 == 3 && rel14Low == 1 && rel0 <= 70) { GameState.replyId = 64; textId = 1; }
                     else if (stat41High == 1 && rel0 <= data27) { GameState.replyId = 66; }
                     else if (rel0 > data27 && rel1Bit0 != 0) {
                         if (data19 == 2 && rel14Low == 1) { GameState.replyId = 60; }
                         else if (data19 == 1 && rel14Low == 1) { GameState.replyId = 55; textId = 8; setRelationBit(actorIndex, 1, 1, 1); }
                         else if (data21 == 0 && stat42 > rel0) { GameState.replyId = 56; setRelationBit(actorIndex, 1, 1, 1); }
                         else if (data21 == 0 && stat42High == 1 && data19 == 3 && rel14Low == 1) { GameState.replyId = 56; setRelationBit(actorIndex, 1, 1, 1); }
                         else if (rel17 >= 3) { GameState.replyId = 55; setRelationBit(actorIndex, 1, 1, 1); }
                         else { GameState.replyId = 55; setRelationBit(actorIndex, 1, 1, 1); }
                     } else { GameState.replyId = 65; textId = 39; }
                     break;
            // Most conditions use -100 without setting a prompt, so the empty prompt that
            // performAction set stays.
            case 25: if (isSpecialNpc == 1) { GameState.replyId = 66; textId = 42; }
                     else if (stat41VeryHigh == 1) { GameState.replyId = 87; GameState.promptText = GameState.getString(GameState.textActions, 74); textId = -100; }
                     else if (data21 == 1) { GameState.replyId = 52; textId = -100; }
                     else if (rel14Low == 1 && data19 == 3) { GameState.replyId = 90; textId = -100; }
                     else if (rel14Low == 1 && data19 == 1) { GameState.replyId = 84; textId = -100; }
                     else if (rel14Low == 1 && data19 == 2) { GameState.replyId = 67; textId = -100; }
                     else { GameState.replyId = 93; textId = -100; }
                     break;
            case 26: GameState.replyId = 66; textId = 120; break;
            case 27: if (data22 == 1) { GameState.replyId = 40; textId = 49; }
                     else if (isSpecialNpc == 1) { GameState.replyId = 66; }
                     else if (data1 == 1 && playerType == 0) { GameState.replyId = 70; }
                     else if (data30 == 2 && stat38 < 61) { GameState.replyId = 52; textId = 49; }
                     else if (data30 == 1 && stat38 < 31) { GameState.replyId = 52; textId = 49; }
                     else if (data21 == 1 && stat38 <= 30) { GameState.replyId = 52; textId = 49; }
                     else if (stat38 <= 30) { GameState.replyId = 51; }
                     else if (data21 == 1 && stat38 >= 31) { GameState.replyId = 53; }
                     else if (data19 == 3 && rel14Low == 1) { GameState.replyId = 54; }
                     else GameState.replyId = 99;
                     break;
            // Action 28 pays the player 25 coins.
            case 28: GameState.replyId = 106; GameState.coins += 25; break;
            case 29: if (relNegative == 1) { GameState.replyId = 67; textId = 15; }
                     else if (relHigh == 1) { GameState.replyId = 67; GameState.promptText = GameState.getString(GameState.textActions, 125); textId = -100; }
                     else { GameState.replyId = 83; textId = 16; }
                     break;
            case 30: GameState.replyId = 102; GameState.promptText = "a fancy gift is given"; textId = -100; break;
        }
        // Turns textId into the prompt: a real id reads textActions, -1 empties it, and -100 keeps
        // what a condition set.
        if (textId != -1 && textId != -100) GameState.promptText = GameState.getString(GameState.textActions, textId);
        else if (textId != -100) GameState.promptText = "";
    }

    /** Record the chosen action, evaluate its outcome and queue the reaction commands. */
    private static void performAction(int action, int choice) {
        // Sprite2's target, count, wait, speed and step values are reset to their starting values
        // before the reply is worked out.
        Sprite2.hasTarget = 1; Sprite2.targetSlot = 0; Sprite2.moveCount = 1;
        Sprite2.waitTicks = 1; Sprite2.speedBonus = 0; Sprite2.maxSteps = 1;
        Sprite2 sp = Sprite2.activeSprite;
        // cutsceneState keeps the exchange: [2] the character, [1] the actor index, [4] the
        // action, [5] the choice and [6] the character's byte 0 from before the reply.
        GameState.cutsceneState[2] = sp.params[12]; GameState.cutsceneState[1] = sp.params[14];
        GameState.cutsceneState[4] = action; GameState.cutsceneState[5] = choice;
        GameState.cutsceneState[6] = GameState.saveData[150 + GameState.cutsceneState[2] * 19];
        // Only actions 0 to 3 have a slot list. The slot's npcTable column is slotIds[choice] +
        // 32, adding back the offset that prepareList removed.
        if (action < 4) {
            int column = GameState.slotIds[choice] + 32;
            GameState.cutsceneState[9] = GameState.npcTable[GameState.cutsceneState[2] * 207 + column];
        }
        // HOLD is set to 3 and the reply fields are cleared, so the values left after
        // evaluateOutcome come only from it.
        sp.params[Sprite2.HOLD] = 3; GameState.replyId = -1; GameState.replyArg = -1; GameState.promptText = "";
        evaluateOutcome();
        // Bit 3 of group 2 is set only after the outcome, so on the first exchange with a
        // character evaluateOutcome still sees it clear.
        setRelationBit(GameState.cutsceneState[1], 2, 3, 1);
        // With a reply, command 171 runs with replyArg (47 when none was chosen), then command 182
        // with the reply, and the player takes action 5.
        if (GameState.replyId != -1) {
            GameState.cutsceneState[11] = GameState.replyId;
            if (GameState.promptText != "") GameState.lastText = GameState.promptText;
            if (GameState.replyArg != -1) CameraController.runCommand(171, 1, GameState.replyArg, -1, -1);
            else CameraController.runCommand(171, 1, 47, -1, -1);
            CameraController.runCommand(182, GameState.replyId, -1, -1, -1);
            Sprite2.player.setAction(5);
        }
        // Without a reply, the sprite's params[23] goes to command 161 instead.
        if (GameState.replyId == -1) { CameraController.runCommand(161, sp.params[23], -1, -1, -1); Sprite2.player.setAction(5); }
        GameState.getString(GameState.textReplies, 85 + GameState.replyId);
    }

    /** Load timed behaviour values from packed data into the sprite state. */
    public static void loadSlot(int slot) {
        // dataTable layout: the first header bytes hold each slot's first record number
        // (unsigned), the last byte holds header, the slot count, and 10-byte records start at
        // byte header.
        byte header = GameState.dataTable[GameState.dataTable.length - 1];
        // getSlotStep returns the per-actor visit count, from 1 up to the slot's record count, so
        // repeated visits step through a slot's records and then stay on the last one. With header
        // 20 and slot 3 starting at record 7, the second visit gives at = 2 + 7 - 1 = 8, which is
        // byte 20 + 80 = 100.
        int at = getSlotStep(slot) + (GameState.dataTable[slot] & 0xFF) - 1;
        at = header + at * 10;
        // Record bytes: 0 moveCount, 1 targetSlot, 2 the timelineA frame, 3 waitTicks, 4 the
        // timelineB frame, 5 maxSteps, 6 speedBonus, 7 the argument of command 135, and 9
        // pendingEvent. Byte 8 is not read here.
        Sprite2.moveCount = GameState.dataTable[at + 0]; Sprite2.targetSlot = GameState.dataTable[at + 1];
        GameState.timelineA.setFrame(GameState.dataTable[at + 2]); Sprite2.waitTicks = GameState.dataTable[at + 3];
        GameState.timelineB.setFrame(GameState.dataTable[at + 4]);
        Sprite2.activeSprite.params[34] = 3; Sprite2.maxSteps = GameState.dataTable[at + 5];
        Sprite2.speedBonus = GameState.dataTable[at + 6];
        CameraController.runCommand(135, 0, 9999, GameState.dataTable[at + 7], -1);
        Sprite2.pendingEvent = GameState.dataTable[at + 9];
        // stateVars[36] falls back to 35 when it is zero or less.
        if (GameState.stateVars[36] <= 0) GameState.stateVars[36] = 35;
    }

    private static int getSlotStep(int slot) {
        int steps = 1;
        // A slot's record count is the next slot's start minus its own start; the last slot counts
        // as 1.
        if (slot < GameState.dataTable[GameState.dataTable.length - 1] - 1)
            steps = (GameState.dataTable[slot + 1] & 255) - (GameState.dataTable[slot] & 255);
        // The counter lives in sceneEntries[actor][slot], with the actor taken from
        // cutsceneState[1]. With no actor (-1) or slot -1 the result is 0 and nothing is counted.
        if (GameState.cutsceneState[1] > -1 && slot > -1) {
            GameState.sceneEntries[GameState.cutsceneState[1]][slot]++;
            // Capping at steps keeps the counter from growing past the slot's records.
            if (GameState.sceneEntries[GameState.cutsceneState[1]][slot] >= steps) GameState.sceneEntries[GameState.cutsceneState[1]][slot] = (byte) steps;
            return (int) GameState.sceneEntries[GameState.cutsceneState[1]][slot];
        } else return 0;
    }

    public static void prepareList(int pool) {
        Sprite2 sp = GameState.actors[GameState.indexOfActor(Sprite2.activeSprite)];
        int character = sp.params[12];
        // The list entry is stateVars[14] + (stateVars[15] - 1) * 4, the same index that
        // confirmAction uses, and its length sets how many slots are cleared to -1.
        int offset = (GameState.stateVars[15] - 1) * 4;
        int slotCount = GameState.actionLists[GameState.stateVars[14] + offset].length;
        for (int i = 0; i < slotCount; ++i) GameState.slotIds[i] = -1;
        // Only list row 0 draws new slots.
        if (GameState.stateVars[14] == 0) {
            int base = -1; int range = -1; int pick = -1; byte kind = -1;
            switch (pool) {
                // Pool 0 draws npcTable columns 32 to 204, and pool 1 columns 197 to 208.
                case 0: base = 32; range = 173; break;
                case 1: base = 197; range = 12; break;
            }
            boolean taken = true;
            // The four slots are drawn by the kind (the npcTable value) of each column: slot 0
            // kind 1 or 4, slot 1 kind 2, slot 2 kind 0 and slot 3 kind 1 or 4, with no column
            // used twice. Each loop redraws until both conditions hold, so the character's row
            // needs a free column of every kind in the pool. Empty slots read -1, which maps to
            // column 31, below every pool.
            while (kind != 1 && kind != 4 || taken == true) {
                // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder runs from 0
                // to range - 1.
                int candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == GameState.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = GameState.npcTable[character * 207 + pick];
            }
            GameState.slotIds[0] = pick - 32;
            taken = true;
            while (kind != 2 || taken == true) {
                int candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == GameState.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = GameState.npcTable[character * 207 + pick];
            }
            GameState.slotIds[1] = pick - 32;
            taken = true;
            while (kind != 0 || taken == true) {
                int candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == GameState.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = GameState.npcTable[character * 207 + pick];
            }
            GameState.slotIds[2] = pick - 32;
            taken = true;
            while (taken == true || kind != 4 && kind != 1) {
                int candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + base;
                taken = false;
                for (int k = 0; k < slotCount; ++k) {
                    if (candidate == GameState.slotIds[k] + 32) taken = true;
                }
                pick = candidate; kind = GameState.npcTable[character * 207 + pick];
            }
            GameState.slotIds[3] = pick - 32;
            // Unless randomFixed is set, the four slots are shuffled: slot 0 goes to a random
            // position, and each later one to a random empty position, retrying until one is free.
            // With randomFixed they keep the kind order above.
            if (!GameState.randomFixed) {
                int[] shuffled = new int[4];
                for (int k = 0; k < 4; ++k) shuffled[k] = -1;
                int pos = (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
                shuffled[pos] = GameState.slotIds[0];
                int k = 1;
                while (k < 4) {
                    pos = (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
                    if (shuffled[pos] == -1) { shuffled[pos] = GameState.slotIds[k]; ++k; }
                }
                for (int j = 0; j < 4; ++j) GameState.slotIds[j] = shuffled[j];
            }
            // slotValues keep each slot's kind after the shuffle, in the same order as slotIds.
            GameState.slotValues[0] = GameState.npcTable[character * 207 + (GameState.slotIds[0] + 32)];
            GameState.slotValues[1] = GameState.npcTable[character * 207 + (GameState.slotIds[1] + 32)];
            GameState.slotValues[2] = GameState.npcTable[character * 207 + (GameState.slotIds[2] + 32)];
            GameState.slotValues[3] = GameState.npcTable[character * 207 + (GameState.slotIds[3] + 32)];
        }
    }

    /** Execute a run of packed opcode/argument records starting at a record index. */
    public static void executeCommands(int start, int count, byte[] data, int headerCount) {
        // Records begin after headerCount 6-byte headers and are 10 bytes each, so start 5 with 3
        // headers begins at byte 68. Each field is a big-endian signed 16-bit value, so bytes
        // 0xFF, 0xFD read as -3.
        int base = start * 10 + headerCount * 6;
        for (int n = 0; n < count; ++n) {
            int at = base + n * 10;
            short opcode = (short)((data[at + 0] & 0xFF) << 8 | data[at + 1] & 0xFF);
            short arg1 = (short)((data[at + 2] & 0xFF) << 8 | data[at + 2 + 1] & 0xFF);
            short arg2 = (short)((data[at + 4] & 0xFF) << 8 | data[at + 4 + 1] & 0xFF);
            short arg3 = (short)((data[at + 6] & 0xFF) << 8 | data[at + 6 + 1] & 0xFF);
            short arg4 = (short)((data[at + 8] & 0xFF) << 8 | data[at + 8 + 1] & 0xFF);
            // Opcode 116 or 128 with argument 148 ends the run early, depending on flags[0]. 116
            // stops when it is set, 128 when it is clear.
            if (opcode == 116 && GameState.flags[0] && arg1 == 148) { break; }
            else if (opcode == 128 && GameState.flags[0] == false && arg1 == 148) { break; }
            else {
                // The records run in order through CameraController.runCommand.
                CameraController.runCommand((int)opcode, (int)arg1, (int)arg2, (int)arg3, (int)arg4);
            }
        }
    }

    public static boolean executeCommand(int start, byte[] data, int headerCount, int index) {
        // Runs the one record that lies index records after start. Here the fields are read
        // unsigned, 0 to 65535, so bytes 0xFF, 0xFD reach runCommand as 65533 where
        // executeCommands passes -3.
        int at = start * 10 + headerCount * 6 + index * 10;
        int opcode = (data[at + 0] & 0xFF) << 8 | data[at + 1] & 0xFF;
        CameraController.runCommand(opcode, ((data[at + 2] & 0xFF) << 8 | data[at + 2 + 1] & 0xFF), ((data[at + 4] & 0xFF) << 8 | data[at + 4 + 1] & 0xFF), ((data[at + 6] & 0xFF) << 8 | data[at + 6 + 1] & 0xFF), ((data[at + 8] & 0xFF) << 8 | data[at + 8 + 1] & 0xFF));
        // Returns false after running an opcode 0 record, so a caller stepping through the records
        // can stop there.
        if (opcode == 0) return false;
        else return true;
    }

    /** Reset stats and flags to new-game defaults. */
    public static void reset() {
        // Stats 34 to 37 start at 50, 50, 40 and 50, stats 38 to 44 at 5, and stat 45 at 0.
        GameState.saveData[34] = 50; GameState.saveData[35] = 50; GameState.saveData[36] = 40; GameState.saveData[37] = 50;
        GameState.saveData[38] = 5; GameState.saveData[39] = 5; GameState.saveData[40] = 5; GameState.saveData[41] = 5;
        GameState.saveData[42] = 5; GameState.saveData[43] = 5; GameState.saveData[44] = 5; GameState.saveData[45] = 0;
        // 32,100,000 ms is 8:55am.
        GameState.clockMs = 32100000;
        // Bytes 150 and 169 are byte 0 of the blocks of characters 0 and 1.
        GameState.saveData[150] = 100; GameState.saveData[169] = 100;
        // 127 is the value that [86], [87] and [88] use for no character, and [110] is set to it
        // as well.
        GameState.saveData[86] = 127; GameState.saveData[2159] = 1;
        GameState.saveData[87] = 127; GameState.saveData[88] = 127; GameState.saveData[109] = 0; GameState.saveData[110] = 127;
        int count = GameState.npcTable.length / 207;
        // Byte 14 of every character block starts at 50, which evaluateOutcome counts as high (50
        // or more) and not low (20 or less). count is the number of 207-byte rows in npcTable.
        for (int i = 0; i < count; ++i) GameState.saveData[150 + i * 19 + 14] = 50;
        GameState.saveData[97] = 0; GameState.saveData[99] = 0; GameState.saveData[100] = 0;
        GameState.flagMask = 1;
        GameState.saveData[98] = 0;
        GameState.saveData[2150] = 0;
        GameState.areaIndex = 0;
    }

    /** Set a bit in the unlock mask and run the unlock command when it is newly set. */
    public static void setUnlockBit(int bit) {
        int mask = 1 << bit;
        // Bit 11 is the value 2048. The command runs only when the bit goes from clear to set, so
        // later calls for the same bit do nothing.
        if ((GameState.unlockBits & mask) != mask) {
            GameState.unlockBits |= 1 << bit;
            CameraController.runCommand(133, -6, bit, 2, -1);
        }
    }

    /**
     * Confirms the current choice. It runs performAction for list entry row + (page - 1) * 4 (page
     * 2, row 1 is entry 5), clears the marked entry if this was it, resets the cursors, queues a
     * sign when byte 0 of the character's block crosses 30, and returns to screen 0.
     */
    public static void confirmAction() {
        int action = GameState.stateVars[14] + (GameState.stateVars[15] - 1) * 4;
        Sprite2 sp = Sprite2.activeSprite;
        byte relBefore = GameState.saveData[0 + 150 + sp.params[12] * 19];
        // stateVars[16] 2 takes the choice from itemCursor; any other value takes it from
        // stateVars[17].
        if (GameState.stateVars[16] != 2) performAction(action, GameState.stateVars[17]);
        else performAction(action, GameState.itemCursor);
        if ((GameState.stateVars[15] - 1 == GameState.markedPage) && (GameState.stateVars[14] == GameState.markedRow)) { GameState.markedPage = -1; GameState.markedRow = -1; GameState.markedSlot = -1; }
        // The row, page and choice cursors are reset only after the action has read them.
        GameState.stateVars[14] = 0; GameState.stateVars[15] = 0; GameState.stateVars[16] = 0; GameState.stateVars[17] = 0; GameState.itemCursor = 0;
        byte relAfter = 0;
        // Byte 0 of the character's block crossing 30 upward or downward queues a sign, which
        // updateMessages shows through screen 11.
        if ((relAfter = GameState.saveData[0 + 150 + sp.params[12] * 19]) >= 30 && relBefore < 30) {
            GameState.stateVars[43] = 63; GameState.stateVars[41] = -1; GameState.stateVars[42] = 42; GameState.pendingSign = 1;
        } else if (relAfter < 30 && relBefore >= 30) {
            GameState.stateVars[43] = 64; GameState.stateVars[41] = -1; GameState.stateVars[42] = 20; GameState.pendingSign = -1;
            if (sp.params[12] == 11 && GameState.saveData[1806] == 3) GameState.saveData[1806] = 99;
        }
        setScreen(0);
    }

    /** Run command records whose trigger stage matches the supplied dispatch code. */
    public static void dispatchCommands(int stage) {
        // saveData[33] records the last stage dispatched.
        GameState.saveData[33] = (byte) stage;
        // Headers are 6 bytes: big-endian start record, record count and trigger stage. Every
        // header whose trigger matches runs, in header order, so one stage can run several
        // scripts.
        for (int i = 0; i < GameState.commandCount * 6; i += 6) {
            int trigger = (GameState.commandBytes[i + 4] & 0xFF) << 8 | GameState.commandBytes[i + 4 + 1] & 0xFF;
            if (trigger == stage) {
                // Stage 5 sets loadResult to 1 only when some header matches.
                if (stage == 5) GameState.loadResult = 1;
                executeCommands((GameState.commandBytes[i] & 0xFF) << 8 | GameState.commandBytes[i + 1] & 0xFF, (GameState.commandBytes[i + 2] & 0xFF) << 8 | GameState.commandBytes[i + 2 + 1] & 0xFF, GameState.commandBytes, GameState.commandCount);
            }
        }
    }

    public static void updateMessages() {
        // Acts only once the reply is ready: allowAction 1, ready, actionState 0, and a screen
        // other than 1.
        if (Sprite2.allowAction == 1) {
            if (Sprite2.ready) {
                if (Sprite2.actionState == 0) {
                    if (GameState.stateVars[0] != 1) {
                        // A pending event from loadSlot runs first. Then the character's byte 0 is
                        // kept in cutsceneState[10] before the stage 2 commands run.
                        if (Sprite2.pendingEvent > 0) CameraController.runCommand(161, Sprite2.pendingEvent, -1, -1, -1);
                        GameState.cutsceneState[10] = GameState.saveData[0 + 150 + Sprite2.activeSprite.params[12] * 19];
                        dispatchCommands(2);
                        // With a partner in saveData[87] and [1901] at 12, a story flag sets
                        // [1809] to 2 and [2001] to 1, once only. It also clears followUpFlag, so
                        // command 154 is not queued.
                        if (GameState.saveData[87] != 127) {
                            if (GameState.saveData[1901] == 12 && GameState.saveData[2001] == 0 && GameState.saveData[1809] != 2) { GameState.saveData[1809] = 2; GameState.saveData[2001] = 1; GameState.followUpFlag = 0; }
                        }
                        if (GameState.followUpFlag == 1) CameraController.runCommand(154, Sprite2.activeSprite.params[14], -1, -1, -1);
                        Sprite2.player.setAction(Sprite2.actionState);
                        // A sign queued by confirmAction is shown through screen 11.
                        if (GameState.pendingSign == 1 || GameState.pendingSign == -1) setScreen(11);
                        Sprite2.syncPending = false;
                    }
                }
            }
        }
    }

    /** Resolve the zone and the focused sprite for the current schedule entry. */
    public static void updateControl() {
        // saveData[2161] selects an 8-byte schedule entry: big-endian id A, level A, id B and
        // level B. zoneIndex follows level A in every case.
        int base = GameState.saveData[2161] * 8;
        int idA = (GameState.timeTable[base + 0] & 0xFF) << 8 | GameState.timeTable[base + 1] & 0xFF;
        int levelA = (GameState.timeTable[base + 2] & 0xFF) << 8 | GameState.timeTable[base + 2 + 1] & 0xFF;
        int idB = (GameState.timeTable[base + 4] & 0xFF) << 8 | GameState.timeTable[base + 4 + 1] & 0xFF;
        int levelB = (GameState.timeTable[base + 6] & 0xFF) << 8 | GameState.timeTable[base + 6 + 1] & 0xFF;
        GameState.zoneIndex = Screens.computeZone(levelA);
        // Outside scene 8, all highlights are cleared and the focus goes to A's actor if A's level
        // is the current area, otherwise to B's if B's level is. If neither matches, focusSprite
        // stays null.
        if (GameState.sceneId != 8) {
            for (int i = 0; i < GameState.stateVars[3]; ++i)
                if (GameState.actors[i] != null) GameState.actors[i].highlighted = false;
            GameState.focusSprite = null;
            int focusId = -1;
            if (levelA == GameState.areaIndex) focusId = idA;
            else if (levelB == GameState.areaIndex) focusId = idB;
            if (focusId != -1) {
                GameState.focusSprite = GameState.actors[GameState.findActor(focusId)];
                GameState.focusSprite.highlighted = true;
            }
        }
    }

    public static void loadEvents(byte[] data) {
        GameState.commandBytes = data;
        // The command count is the table's last byte, read as a signed value. Stage 1 commands run
        // as soon as the table is set.
        GameState.commandCount = (int) GameState.commandBytes[GameState.commandBytes.length - 1];
        dispatchCommands(1);
    }

    public static void clearBuffer() {
        GameState.cachedBuffer = null;
    }

    public static void prepareBuffer() {
        if (GameState.backBuffer == null) {
            // Runs only while backBuffer is null. The drawn area is the screen minus bufOffsetX
            // and bufOffsetY on each side, and the buffer is rounded up to whole tiles plus a
            // spare: with width 240 and 16-pixel tiles it is 256, and with 250 it is 272.
            GameState.bufPadW = GameState.screenWidth - (GameState.bufOffsetX << 1);
            GameState.bufPadH = GameState.screenHeight - (GameState.bufOffsetY << 1);
            // needsOffset is set when the drawn area is not the whole screen.
            GameState.needsOffset = GameState.bufOffsetX > 0 || GameState.bufOffsetY > 0 || GameState.bufPadW != GameState.screenWidth || GameState.bufPadH != GameState.screenHeight;
            GameState.bufW = (GameState.bufPadW / GameState.tileW + (GameState.bufPadW % GameState.tileW > 0 ? 2 : 1)) * GameState.tileW;
            GameState.bufH = (GameState.bufPadH / GameState.tileH + (GameState.bufPadH % GameState.tileH > 0 ? 2 : 1)) * GameState.tileH;
            // The image height adds bufOffsetY on top of the rounded height.
            GameState.backBuffer = Image.createImage(GameState.bufW, GameState.bufH + GameState.bufOffsetY);
        }
    }

    /**
     * Fills the whole screen black.
     */
    public static void drawCover(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Load, once, the tables and sheet that this class reads in the game (state 4's loading step
     * 2): resource 128 the schedule (timeTable: 8-byte entries, big-endian id and level of A, then
     * of B), 129 the light times (ints as decodeInts reads them, four ascending times of the day
     * per level), 130 the timed behaviour (dataTable, layout in loadSlot), 131 the objects
     * (objectData: 16-byte records of big-endian 16-bit values, see loadObjectInfo), 132 to 135
     * the string tables of actions, stat prompts, replies and special lines, sheet 106, sheet
     * 31, the frame of the stat bars (Screens.barSprite, drawn in the pause menu's first tab), and
     * sheet 160 (a free number), the pad that screens 4 and 5 draw in palettes 0 and 1 (padSprite).
     */
    public static void loadGameTables() {
        GameState.loadPortrait(106);
        // timeTable is set only here, so a non-null one means the rest is already loaded.
        // loadPortrait(106) runs on every call, before that check.
        if (GameState.timeTable != null) return;
        GameState.barSprite = GameState.loadSprite(31, 1, false);
        GameState.padSprite = GameState.loadSprite(160, 3, false);
        GameState.timeTable = GameState.loadData(128, false);
        int[] times = GameState.decodeInts(GameState.loadData(129, false));
        GameState.timeRanges = new int[times.length / 4][4];
        // i >> 2 is the row and i & 3 the column; values past the last full group of four are left
        // out.
        for (int i = 0; i < GameState.timeRanges.length * 4; ++i) GameState.timeRanges[i >> 2][i & 3] = times[i];
        GameState.dataTable = GameState.loadData(130, false);
        GameState.objectData = GameState.loadData(131, false);
        GameState.textActions = GameState.loadStrings(132, false);
        GameState.textPrompts = GameState.loadStrings(133, false);
        GameState.textReplies = GameState.loadStrings(134, false);
        GameState.textSpecial = GameState.loadStrings(135, true);
    }

    /**
     * Start the game session (state 4's entry): cutscene, dialogue, cooldown and sign state start
     * empty, and the stage being entered (areaIndex) is unlocked in the stage choice and recorded
     * as the saved stage, as startLevel does. startLevel itself is not called here: its initGame
     * puts back the new-game values, which would undo a continued game or a stage choice.
     */
    public static void init() {
        loadGameTables();
        // The cutscene state starts with no actor in [1] and -1 in [7], as startLevel sets it.
        GameState.cutsceneState = new int[22];
        GameState.cutsceneState[1] = -1; GameState.cutsceneState[7] = -1;
        GameState.cooldownTimes = new long[77]; GameState.cooldownIds = new int[77];
        for (int i = 0; i < 77; ++i) GameState.cooldownTimes[i] = -1L;
        GameState.replyId = -1; GameState.replyArg = -1; GameState.promptText = "";
        GameState.markedPage = -1; GameState.markedRow = -1; GameState.markedSlot = -1;
        GameState.pendingSign = 0; GameState.targetPending = false; GameState.focusSprite = null;
        GameState.unlockFlags |= 1 << GameState.areaIndex; GameState.saveData[2150] = (byte) GameState.areaIndex;
    }

    /**
     * Leave for the stage choice (state 8): run the event commands of trigger stage (5) and save
     * when saving is on. Where the area has commands for stage 5, dispatchCommands sets loadResult
     * to 1 and the caller stays, as those commands lead on.
     */
    public static void loadGame(int stage) {
        dispatchCommands(stage);
        if (GameState.saveData[78] == 1) GameState.saveGame();
    }

    /**
     * Set up state 8's stage list after Screens.loadMenuAssets, which opens the stages from
     * unlockFlags and puts the cursor on the current one: the entry of the saved stage
     * (saveData[2150], an area, shown in entry computeZone(area)) is marked and pointed at.
     */
    public static void prepareMenu() {
        int reached = Screens.computeZone(GameState.saveData[2150]);
        GameState.markedItem = reached;
        GameState.cursorItem = reached;
    }

    /** Choose the light schedule (timeRanges[layer]) that the clock's fade follows from now on. */
    public static void setLightSchedule(int layer) {
        GameState.lightSchedule = layer;
        Sprite2.fadeActive = true;
    }

    /** Apply the clock's hooks now: the five-minute commands and the fade of the light schedule. */
    public static void refresh() {
        addTime(0);
    }

    /** Set the clock to ms of the current day, dropping any walk toward a target time. */
    public static void setTime(int ms) {
        GameState.clockMs = ms;
        GameState.targetPending = false;
    }

    /** Keep a message as the last text shown, so that a later reply can repeat it. */
    public static void setMessage(String text) {
        GameState.lastText = text;
    }

    /** Show the stat message (statMessage) as a dialogue, as a pending message is shown. */
    public static void showStatMessage() {
        GameState.messageText = GameState.statMessage;
        clearMessage();
    }

    /**
     * Flash the screen with transition type, length frames long and held hold frames at its
     * middle; mode 1 draws it over the game screen.
     */
    public static void flashScreen(int type, int length, int hold, int mode) {
        GameState.transitionType = type;
        GameState.transitionLength = length;
        GameState.transitionHold = hold;
        // Step and phase restart at 0, so a flash starts from its beginning even if one was
        // already running, and fullRedraw repaints the screen under it.
        GameState.transitionStep = 0;
        GameState.transitionPhase = 0;
        GameState.transitionMode = mode;
        GameState.fullRedraw = true;
    }

    /**
     * Command 182 (screen 25's row), the map screen's rotation speed: nothing in this version
     * reads one, so the row is dropped.
     */
    public static void setRotationSpeed(int speed) {
    }

    /** Command 220: the battle's result as the script gives it (1 won, -1 lost), for command 210. */
    public static void startBattle(int result) {
        GameState.battleResult = result;
    }

    /**
     * Commands 160 and 161, "display image from the scene (credits) table": the table's 6-byte
     * records (16-bit: the picture's offset, its palette number, a value they don't read) come
     * first, the pictures after them. The picture lies in table itself, a sprite in Sprite's layout
     * from byte id on, and is drawn in the colours palettes as its palette number palette, centred
     * over the whole screen at once; the scene is marked cached, so it stays until the next redraw.
     */
    public static void showImage(int id, int palette, byte[] table, int[] palettes) {
        // The picture starts at byte id, so the table's tail is copied to offset 0, where Sprite
        // reads from.
        byte[] data = new byte[table.length - id];
        System.arraycopy(table, id, data, 0, data.length);
        Sprite picture = new Sprite(data, 1 << palette);
        picture.palettes[palette] = palettes;
        // The screen is covered black first, and frame 0 is then drawn at 120, 160.
        drawCover(GameState.graphics);
        picture.paintFrame(GameState.graphics, 0, 120, 160, 0, 0, 0);
        GameState.sceneCached = true;
    }
}
