/*
 * Draws the game's menus and in-game overlays through MIDP Graphics and handles part of their
 * input: about, help and option lists, dialogue and choice panels, a four-way item pad, a
 * three-tab pause menu, stat animations, status and footer bars, screen transitions and a look
 * editor. Almost all state is in static GameState fields such as stateVars, menuState, saveData
 * and the redraw flags, which these methods read and change each frame. Many painters draw their
 * static parts only while a redraw or dirty flag is set. Shared primitives such as fillTriangle,
 * drawPanelBox, drawTab and blendColor build every screen. The look editor runs openLookEditor,
 * then updateLookEditor and drawLookEditor each frame, then reset or confirmLook.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Screens {

    /**
     * Paints the about screen. Page 0 shows six fixed text lines and the version line. Any other
     * page shows one wrapped text, id 56 + aboutPage. The two side arrows are drawn every call, so
     * they are repainted each frame even when the rest of the screen is left as it was.
     */
    public static void drawAbout(Graphics g) {
        // Background, title, band and page text are painted only on a full redraw. Between redraws
        // the buffer keeps them, and only the arrows below are redrawn.
        if (GameState.redrawAll) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred on x 120 with
            // its top edge at y 0.
            g.drawImage(GameState.images[0], 120, 0, 17);
            GameState.drawTitleBar(GameState.getText(GameState.menuText, 165), 60);
            g.setColor(GameState.colorBackground);
            g.fillRect(0, 80, GameState.screenWidth, 185);
            g.setColor(0);
            g.drawLine(0, 79, GameState.screenWidth, 79);
            g.drawLine(0, 265, GameState.screenWidth, 265);
            GameState.font.setPalette(0);
            // Page 0 draws the lines at fixed y steps of 10, with a 15 px gap before the second
            // group. Later pages use the wrapped path, so page 1 reads text 57 and page 2 reads
            // text 58.
            if (GameState.aboutPage == 0) {
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 51), 120, 120, 1);
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 52), 120, 130, 1);
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 53), 120, 140, 1);
                // Reads the MIDlet-Version attribute through the shared MIDlet instance. If the
                // attribute is missing, getAppProperty returns null and the concatenation prints
                // "null".
                GameState.font.drawString(g, "VER. " + ((MIDlet) GloftNYN2.instance).getAppProperty("MIDlet-Version"), 120, 150, 1);
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 54), 120, 165, 1);
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 55), 120, 175, 1);
                GameState.font.drawString(g, GameState.getText(GameState.menuText, 56), 120, 185, 1);
            } else {
                // Pages after 0 are one wrapped block anchored at (120, 167).
                GameState.font.drawWrapped(g, GameState.getText(GameState.menuText, 56 + GameState.aboutPage), 120, 167, 3);
            }
        }
        // Direction 3 points left and direction 1 points right. The arrows sit 5 px from each
        // screen edge at y 170.
        drawArrow(g, 5, 170, 8, 3, GameState.colorLight);
        drawArrow(g, 235, 170, 8, 1, GameState.colorLight);
    }

    // The menu draws the background image itself before calling this on a full redraw.
    public static void drawHelp(Graphics g) {
        // Unlike drawAbout, the side arrows are inside the redraw block, so the help screen paints
        // nothing between full redraws.
        if (GameState.redrawAll) {
            GameState.drawTitleBar(GameState.getText(GameState.menuText, 164), 60);
            g.setColor(GameState.colorBackground);
            g.fillRect(0, 80, GameState.screenWidth, 160);
            g.setColor(0);
            g.drawLine(0, 79, GameState.screenWidth, 79);
            g.drawLine(0, 240, GameState.screenWidth, 240);
            // Each help page owns two consecutive helpText ids, a heading and a body. Example:
            // helpPage 2 gives heading 85 and body 86.
            int textId = 81 + (GameState.helpPage << 1);
            GameState.font.setPalette(0);
            GameState.font.drawString(g, GameState.getText(GameState.helpText, textId), 120, 90, 1);
            // The body is wrapped to 140 px before drawing, so long help texts break into lines
            // within the 160 px band.
            GameState.font.drawWrapped(g, GameState.font.wrapText(GameState.getText(GameState.helpText, textId + 1), 140), 120, 160, 3);
            drawArrow(g, 5, 160, 8, 3, GameState.colorLight);
            drawArrow(g, 235, 160, 8, 1, GameState.colorLight);
        }
    }

    /**
     * Acts on the highlighted options row, the sum of cursor menuState[1] and scroll menuState[2].
     * Row 0 flips sound, row 1 flips saveData[78], and rows 2 and 3 set unlockFlags to 4095, with
     * row 3 also queuing camera state 98. Whatever the row, save bytes 80 and 78 are then written
     * out.
     */
    public static void toggleOption() {
        switch (GameState.menuState[1] + GameState.menuState[2]) {
            case 0:
                GameState.redrawAll = true;
                // Sound off also stops anything playing at once. Turning it on starts nothing.
                GameState.soundOn = !GameState.soundOn;
                GameState.saveData[80] = (byte) (GameState.soundOn ? 1 : 0);
                if (!GameState.soundOn) {
                    GameState.stopSound();
                }
                break;
            case 1:
                GameState.redrawAll = true;
                // Maps 0 to 1 and any other value to 0. Example: a stored 2 becomes 0, so after
                // one toggle the byte always holds 0 or 1.
                GameState.saveData[78] = (byte) (GameState.saveData[78] == 0 ? 1 : 0);
                break;
            case 2:
                // 4095 sets bits 0 to 11. isStageAvailable and loadMenuAssets test bits 0 to 4 of
                // this word.
                GameState.unlockFlags = 4095;
                break;
            case 3:
                GameState.unlockFlags = 4095;
                // Row 3 also hands control to camera state 98 with argument 8, after unlocking.
                CameraController.setNextState(98, 8);
                break;
        }
        // saveFields gets the list of indices {80, 78}, so both bytes are stored even when rows 2
        // and 3 changed neither.
        GameState.saveFields(new int[]{80, 78}, GameState.saveData);
    }

    /**
     * Draws the options dialog through drawDialog with 2 or 4 rows, title text 25 and row texts
     * from 101 on. It then writes an on or off label for the first two rows at x 164 and brackets
     * the label of the highlighted row with a pair of triangles.
     */
    public static void drawOptions(Graphics g, boolean showPurchase) {
        // showPurchase picks 4 rows instead of 2. Only rows 0 and 1 get value labels below.
        int options = (showPurchase ? 4 : 2);
        drawDialog(g, GameState.menuText, options, 25, 101, false);
        // Repeats drawDialog's top formula without menuOffsetY, so the labels line up only while
        // that offset is 0. Example: 4 options give 160 - 34 + 20 = 146, and 2 options give 163.
        int top = 160 - ((options * 17) >> 1) + 20;
        for (int row = 0; row < 2; row++) {
            // Same row position drawDialog uses. Example: 2 options, row 1 gives 163 + 7 + 17 =
            // 187.
            int rowY = top + 16 - 9 + row * 17;

            // Text 106 stands for on and 107 for off in both rows.
            int textId = 106;
            switch (row) {
                case 0:
                    textId = GameState.soundOn ? 106 : 107;
                    break;
                case 1:
                    // Only a stored 1 counts as on. Any other byte shows the off text.
                    textId = GameState.saveData[78] == 1 ? 106 : 107;
                    break;
            }
            if (textId > -1) {
                if (row < 3) {
                    GameState.font.drawString(g, GameState.getText(GameState.menuText, textId), 164, rowY + 9 - 1 - 2, 1);
                }
                // The highlight is cursor plus scroll, the same index toggleOption acts on.
                if (GameState.menuState[1] + GameState.menuState[2] == row) {
                    if (row < 3) {
                        g.setColor(0);
                        // The first triangle has its apex at x 139 and its base at x 144, so it
                        // points left. The second has its apex at 188 and its base at 183, so it
                        // points right. Together they bracket the value label centred on x 164.
                        fillTriangle(g, 139, rowY + 6 + 3, 144, rowY + 4, 144, rowY + 12 + 2);
                        fillTriangle(g, 188, rowY + 6 + 3, 183, rowY + 4, 183, rowY + 12 + 2);
                    }
                }
            }
        }
    }

    /**
     * Opens the options list. resetScreen clears cursor, scroll and count, and then menuState[3]
     * becomes the row count, 4 with highPerformance and 2 without. drawDialog and handleMenuInput
     * read that count. The soft keys are set to texts 5 on the left and 1 on the right.
     */
    public static void initOptions(boolean highPerformance) {
        resetScreen();
        GameState.menuState[3] = (byte) (highPerformance ? 4 : 2);
        GameState.rightSoftKey = 1;
        GameState.leftSoftKey = 5;
        GameState.redrawAll = true;
    }

    /**
     * (x, y) is the widest line, the base of the arrowhead, and the tip lies half steps away in
     * the pointing direction. Callers therefore place the base, not the tip.
     */
    private static void drawArrowShape(Graphics g, int x, int y, int size, int color, int direction) {
        int half;
        // Half-width is size / 2 rounded down. Each line is one pixel narrower and one step
        // further along, so size = 7 draws half-widths 3, 2, 1 and 0. Directions 0–3 point up,
        // right, down and left.
        if (size % 2 == 0) {
            half = size >> 1;
        } else {
            half = size - 1 >> 1;
        }
        g.setColor(color);
        int lineX = x;
        int lineY = y;
        // Any direction other than 0 to 3 sets the colour and draws nothing.
        switch (direction) {
            case 0:
                while (half >= 0) {
                    g.drawLine(lineX - half, lineY, lineX + half, lineY);
                    lineY--;
                    half--;
                }
                break;
            case 1:
                while (half >= 0) {
                    g.drawLine(lineX, lineY - half, lineX, lineY + half);
                    lineX++;
                    half--;
                }
                break;

            case 2:
                while (half >= 0) {
                    g.drawLine(lineX - half, lineY, lineX + half, lineY);
                    lineY++;
                    half--;
                }
                break;
            case 3:
                while (half >= 0) {
                    g.drawLine(lineX, lineY - half, lineX, lineY + half);
                    lineX--;
                    half--;
                }
                break;
        }
    }

    /**
     * Draws up to three nested bars, each with triangular end caps, giving a shape with pointed
     * ends. Each layer is inset by 1 px on every side. Passing -1 for the middle or inner colour
     * skips that layer, but the inset still advances, so the inner layer keeps its position.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int outerColor, int middleColor, int innerColor) {
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        int last = h - 1;
        int half = h >> 1;
        // The left cap has its apex half the height to the left, centred vertically, and its base
        // on the bar's left edge. Example: h 17 gives last 16 and half 8, so the apex is at (x -
        // 8, y + 8).
        fillTriangle(g, x - half, y + (last >> 1), x, y, x, y + last);
        fillTriangle(g, x + w + half, y + (last >> 1), x + w, y, x + w, y + last);
        // The next layer shrinks by 2 in width and height and moves 1 px in, so its caps stay
        // inside the outer ones.
        x++;
        y++;
        w -= 2;
        h -= 2;
        if (middleColor > -1) {
            g.setColor(middleColor);
            g.fillRect(x, y, w, h);
            last = h - 1;
            half = h >> 1;
            fillTriangle(g, x - half, y + (last >> 1), x, y, x, y + last);
            fillTriangle(g, x + w + half, y + (last >> 1), x + w, y, x + w, y + last);
        }
        // Applied even when the middle layer was skipped, so the inner layer always sits 2 px
        // inside the outer edge.
        x++;
        y++;
        w -= 2;
        h -= 2;
        if (innerColor > -1) {
            g.setColor(innerColor);
            g.fillRect(x, y, w, h);
            last = h - 1;
            half = h >> 1;
            fillTriangle(g, x - half, y + (last >> 1), x, y, x, y + last);
            fillTriangle(g, x + w + half, y + (last >> 1), x + w, y, x + w, y + last);
        }
    }

    /**
     * Draws a list entry background. The selected variant is a layered rounded bar that reaches
     * about h/2 px past both ends of the span x..x + w. Any other state draws one plain rounded
     * rectangle from x - 7 that is 16 px wider.
     */
    public static void drawArrowBox(Graphics g, int x, int y, int w, int h, int fill, int border, int state) {
        // Compared by value, so callers pass GameState.colorSelected for the highlighted entry and
        // any other value for the rest.
        if (state == GameState.colorSelected) {
            g.setColor(0);
            // Layers go black outline, then border colour inset 2 px, then fill inset further.
            g.fillRoundRect(x - (h >> 1) - 1, y - 1, w + h + 2, h + 2, 4, 4);
            g.setColor(border);
            g.fillRoundRect(x - (h >> 1) + 1, y + 1, w + h - 2, h - 2, 4, 4);
            g.setColor(fill);
            g.fillRoundRect(x - (h >> 1) + 3, y + 1, w + h - 6, h - 4, 4, 4);
            g.setColor(16777215);
            // A 4 px band across the top of the fill, painted in 16777215.
            g.fillRoundRect(x - (h >> 1) + 3, y + 1, w + h - 6, 4, 2, 2);
            return;
        }
        // The plain variant ignores fill and border and uses fixed margins rather than h.
        g.setColor(16777215);
        g.fillRoundRect(x - 7, y, w + 16, h, 4, 4);
    }

    /**
     * Draws a pill for a soft-key label. Corner arcs equal the height, so the ends are fully
     * round, and the pill reaches h/2 past x on each side. Example: (8, 302, 36, 16) covers x 0 to
     * 52.
     */
    private static void drawRoundBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        // Black is filled twice, the second time 1 px lower, which leaves a dark line under the
        // pill.
        g.fillRoundRect(x - (h >> 1), y, w + h, h, h, h);
        g.fillRoundRect(x - (h >> 1), y + 1, w + h, h, h, h);
        // The shade pill is 1 px taller than the mid one drawn over the same origin, so a strip of
        // shade colour shows along its bottom.
        g.setColor(GameState.colorMid);
        g.fillRoundRect(x - (h >> 1) + 1, y + 1, w + h - 2, h - 2, h - 2, h - 2);
        g.setColor(GameState.colorShade);
        g.fillRoundRect(x - (h >> 1) + 1, y + 1, w + h - 2, h - 1, h - 2, h - 2);
    }

    // Fills a triangle with apex (x0, y0) and an axis-aligned base from (x1, y1) to (x2, y2).
    private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        // Horizontal base: fills row by row from the base toward the apex, finding each edge's x
        // by integer interpolation. Example: apex (120, 10) and base (110, 0) to (130, 0) give x
        // 115 to 125 at row 5.
        if (y1 == y2) {
            int step = -1;
            if (y0 - y1 > 0) {
                step = 1;
            }
            g.drawLine(x1, y1, x2, y2);
            for (int yy = y1; yy != y0; yy += step) {
                // The loop stops before y0, so the apex row is plotted as a single point after it.
                // If y0 equals y1, the loop does not run and only the base and the apex are drawn.
                g.drawLine((yy - y1) * (x0 - x1) / (y0 - y1) + x1, yy, (yy - y2) * (x0 - x2) / (y0 - y2) + x2, yy);
            }
            // drawLine with equal endpoints plots one pixel.
            g.drawLine(x0, y0, x0, y0);
            return;
        }
        // Vertical base: same method by columns. If neither the y values nor the x values of the
        // base match, nothing is drawn.
        if (x1 == x2) {
            int step = -1;
            if (x0 > x1) {
                step = 1;
            }
            g.drawLine(x1, y1, x2, y2);
            for (int xx = x1; xx != x0; xx += step) {
                g.drawLine(xx, (xx - x1) * (y0 - y1) / (x0 - x1) + y1, xx, (xx - x2) * (y0 - y2) / (x0 - x2) + y2);
            }
            g.drawLine(x0, y0, x0, y0);
        }
    }

    /**
     * Draws a small triangle centred on (x, y), size tall and size/2 wide. Only direction 1
     * (right) and direction 3 (left) draw. Other values only set the colour.
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int direction, int color) {
        g.setColor(color);
        switch (direction) {
            case 1:
                // Example: size 8 gives the apex at (x + 2, y) and the base at x - 2 from y - 4 to
                // y + 4.
                fillTriangle(g, x + (size >> 2), y, x - (size >> 2), y - (size >> 1), x - (size >> 2), y + (size >> 1));
                return;
            case 3:
                fillTriangle(g, x - (size >> 2), y, x + (size >> 2), y - (size >> 1), x + (size >> 2), y + (size >> 1));
                break;
            default:
                break;
        }
    }

    /**
     * Fills a circle of diameter size centred on (x, y), then a triangle pointing up, right, down
     * or left for directions 0 to 3, span = size - inset wide. Example: size 12 and inset 6 give a
     * triangle reaching 3 px from the centre.
     */
    public static void drawCircleArrow(Graphics g, int x, int y, int size, int direction, int inset, int background, int foreground) {
        g.setColor(background);
        g.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        // A larger inset gives a smaller triangle and a wider ring of background colour around it.
        int span = size - inset;
        g.setColor(foreground);
        switch (direction) {
            case 0:
                fillTriangle(g, x, y - (span >> 1), x - (span >> 1), y + (span >> 1), x + (span >> 1), y + (span >> 1));
                return;
            case 1:
                fillTriangle(g, x + (span >> 1), y, x - (span >> 1), y - (span >> 1), x - (span >> 1), y + (span >> 1));
                return;
            case 2:
                fillTriangle(g, x, y + (span >> 1), x - (span >> 1), y - (span >> 1), x + (span >> 1), y - (span >> 1));
                return;
            case 3:
                fillTriangle(g, x - (span >> 1), y, x + (span >> 1), y - (span >> 1), x + (span >> 1), y + (span >> 1));
                break;
            default:
                break;
        }
    }

    // Hatched panel: diagonal lines clipped to the box, then a white border.
    private static void drawHatchedPanel(Graphics g, int x, int y, int w, int h, int color, int spacing) {
        // The line coordinates below are absolute screen positions, so the hatching is aligned to
        // the screen and the clip cuts out the box.
        GameState.setClip(g, x, y, w, h);
        g.setColor(color);
        // With spacing 1 the loop draws 560 diagonals, one per start column from -320 to 239.
        int startX = -320;
        int endX = 0;
        // Diagonals run from (startX, 0) to (startX + 320, 320), spacing px apart. Starting at -320
        // covers the left edge. spacing must be positive or the loop never ends.
        while (startX < 240) {
            // Each diagonal runs 320 px down and 320 px right, which covers the 240 px wide
            // screen.
            g.drawLine(startX, 0, endX, 320);
            startX += spacing;
            endX += spacing;
        }
        // The clip goes back to the full screen, not to a clip set earlier.
        GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(16777215);
        g.drawRect(x, y, w, h);
    }

    /**
     * Paints the soft-key strip. Pills at x 8 and x 194 hold the menuText labels picked by
     * leftSoftKey and rightSoftKey. When rightSoftKey is 98, the area 186 to 244 holds a cursor
     * sprite or, in device mode 4, a loading animation. Several screen states change the defaults:
     * state 1 and state 11 force left text 2, state 2 draws neither pill, state 6 hides the right
     * pill and state 7 hides the left pill.
     */
    public static void drawHud(Graphics g) {
        GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        // In state 1 the left pill with text 2 is drawn even when soft keys are hidden.
        if (GameState.stateVars[0] == 1) {
            GameState.leftSoftKey = 2;
            drawRoundBox(g, 8, 302, 36, 16);
            GameState.font.drawString(g, GameState.getText(GameState.menuText, GameState.leftSoftKey), 26, 307, 1);
        }

        // A negative key index hides that pill.
        if (GameState.softKeysVisible) {
            GameState.font.setPalette(0);

            if (GameState.stateVars != null && GameState.stateVars[0] != 2) {
                // Key value 98 draws no text here. The last block paints a sprite in that slot
                // instead.
                if (GameState.rightSoftKey >= 0 && GameState.rightSoftKey != 98 && GameState.stateVars[0] != 6) {
                    drawRoundBox(g, 194, 302, 36, 16);
                    GameState.font.drawString(g, GameState.getText(GameState.menuText, GameState.rightSoftKey), 212, 307, 1);
                }

                // In state 11 the left key is also changed to text 2 before drawing, and the
                // change stays in leftSoftKey.
                if (GameState.leftSoftKey >= 0 && GameState.stateVars[0] != 7) {
                    if (GameState.stateVars[0] == 11) {
                        GameState.leftSoftKey = 2;
                    }
                    drawRoundBox(g, 8, 302, 36, 16);
                    GameState.font.drawString(g, GameState.getText(GameState.menuText, GameState.leftSoftKey), 26, 307, 1);
                }
            }
        }

        // With soft keys hidden, the right slot gets only its banded background.
        if (!GameState.softKeysVisible) {
            g.setColor(16777215);
            g.fillRect(186, 296, 58, 1);
            g.setColor(GameState.colorLight);
            g.fillRect(186, 297, 58, 24);

            g.setColor(GameState.colorDark);
            g.fillRect(186, 304, 58, 16);
            g.setColor(GameState.colorMid);
            g.fillRect(186, 304, 58, 8);
        }

        // Sprite slot shown only when soft keys are visible, the state is not 2 and the right key
        // is 98.
        if (GameState.stateVars != null && GameState.stateVars[0] != 2 && GameState.softKeysVisible && GameState.rightSoftKey == 98) {
            // In device mode 4, stateVars[50] counts down frames during which a loading
            // animation replaces the key strip.
            if (GameState.deviceMode == 4 && GameState.stateVars[50] > 0) {
                // Returns early, so while frames remain the cursor sprite below is not drawn.
                GameState.stateVars[50]--;
                g.setColor(16777215);
                g.fillRect(186, 296, 58, 1);
                g.setColor(GameState.colorLight);
                g.fillRect(186, 297, 58, 24);

                g.setColor(GameState.colorDark);
                g.fillRect(186, 304, 58, 16);
                g.setColor(GameState.colorMid);
                g.fillRect(186, 304, 58, 8);

                // Animation frames of the loading sprite advance on each call.
                GameState.cursorSprite.paintAnimation(g, 209, 325, 0, 0, 0);
                GameState.loadingShown = true;
                return;
            }

            // After the animation ends, the status bar is painted once with redrawAll forced on,
            // then redrawAll is set to false.
            if (GameState.loadingShown) {
                GameState.loadingShown = false;
                GameState.redrawAll = true;
                drawStatus(g);
                GameState.redrawAll = false;
            }

            g.setColor(16777215);
            g.fillRect(186, 296, 58, 1);
            g.setColor(GameState.colorLight);
            g.fillRect(186, 297, 58, 24);

            g.setColor(GameState.colorDark);
            g.fillRect(186, 304, 58, 16);
            g.setColor(GameState.colorMid);
            g.fillRect(186, 304, 58, 8);
            // Frame 0 of cursorSprite is drawn at (209, 325), below the visible strip, with the
            // sprite's own offsets placing it.
            GameState.cursorSprite.paintFrame(g, 0, 209, 325, 0, 0, 0);
        }
    }

    /**
     * Draws to the off-screen buffer, not to a passed Graphics. vertical gives vertical stripes,
     * left to right, otherwise horizontal rows. The gradient stops one step short of colorTo.
     * Example: w = 4 uses steps 0–3 of 4.
     */
    public static void drawGradientBox(int x, int y, int w, int h, int colorFrom, int colorTo, int borderColor, boolean vertical, boolean bordered) {
        if (vertical) {
            for (int column = 0; column < w; column++) {
                GameState.graphics.setColor(blendColor(colorFrom, colorTo, column, w));
                // MIDP drawLine includes both endpoints, so each stripe is h + 1 px long and the
                // box covers w + 1 by h + 1.
                GameState.graphics.drawLine(x + column, y, x + column, y + h);
            }

        } else {
            for (int row = 0; row < h; row++) {
                GameState.graphics.setColor(blendColor(colorFrom, colorTo, row, h));
                GameState.graphics.drawLine(x, y + row, x + w, y + row);
            }
        }
        // drawRect also covers w + 1 by h + 1, matching the stripes.
        if (bordered) {
            GameState.graphics.setColor(borderColor);
            GameState.graphics.drawRect(x, y, w, h);
        }
    }

    /**
     * Blends colorFrom toward colorTo by step / steps per channel, with step clamped to 0..steps
     * and the result forced opaque. Example: (0x000000, 0xFFFFFF, 1, 2) gives 0xFF7F7F7F. steps
     * must not be zero.
     */
    public static int blendColor(int colorFrom, int colorTo, int step, int steps) {
        // Clamping keeps the result between the two colours for out-of-range steps.
        if (step < 0) {
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }
        // Only the low 24 bits are read, so any alpha in the inputs is dropped.
        int red = colorFrom >> 16 & 0xff;
        int green = colorFrom >> 8 & 0xff;
        int blue = colorFrom & 0xff;
        int toRed = colorTo >> 16 & 0xff;
        int toGreen = colorTo >> 8 & 0xff;
        int toBlue = colorTo & 0xff;
        // Java division truncates toward zero, so a falling channel rounds toward colorFrom.
        // Example: 255 to 0 at step 1 of 2 gives 255 - 127 = 128.
        red += (toRed - red) * step / steps;
        green += (toGreen - green) * step / steps;
        blue += (toBlue - blue) * step / steps;
        // ~0xffffff is 0xFF000000, the opaque alpha byte.
        return ~0xffffff | red << 16 | green << 8 | blue;
    }

    /**
     * Draws a two-row dialog titled titleId with rows from menuText 8 on. The flag argument turns
     * on drawDialog's handling of row id 23.
     */
    public static void drawMessage(Graphics g, int titleId) {
        drawDialog(g, GameState.menuText, 2, titleId, 8, true);
    }

    /**
     * Draws the in-game choice menu of state 6. A panel holds the speaker's name tag, portrait and
     * wrapped prompt (textMenuList id stateVars[12]), then one arrow box per choiceSource entry,
     * with stateVars[13] as the selection. The panel body is painted only when the prompt changes
     * or on redrawAll. Rows, highlight and bouncing arrows are painted every frame.
     */
    private static void drawMenuList(Graphics g) {
        // Option texts are re-read only when the prompt id changes. Every other frame reuses
        // choiceNames.
        if (GameState.lastPrompt != GameState.stateVars[12]) {
            // choiceNames[0] holds the prompt and entry i + 1 the label of choice i. Its length
            // must be at least choiceSource.length + 1.
            GameState.choiceNames[0] = GameState.getText(GameState.textMenuList, GameState.stateVars[12]);
            for (int i = 0; i < GameState.choiceSource.length; i++) {
                GameState.choiceNames[i + 1] = GameState.getText(GameState.textMenuList, GameState.choiceSource[i][0]);
            }
        }

        // A missing prompt text leaves the whole menu undrawn for this frame.
        if (GameState.choiceNames[0] == null) {
            return;
        }

        String prompt = GameState.choiceNames[0];

        // Wrapped to 200 px, the width inside the 231 px panel.
        prompt = GameState.font.wrapText(prompt, 200);

        // Line count is padded to at least 2 and then given one more row for the name tag.
        // Example: 0 or 1 lines become 3, and 3 lines become 4.
        int lines = ScreenRenderer.countLines(prompt);

        if (lines == 0) {
            lines++;
        }
        if (lines < 2) {
            lines++;
        }
        // The extra row leaves space above the prompt for the name tag.
        lines++;

        int centerY = 160;
        // menuPosition picks the anchor. 0 sits at 114 and moves down 21 px per choice beyond
        // three, 1 is fixed at 40, and 2 sits at 240 and moves down per choice beyond one.
        // Example: position 0 with 5 choices gives 114 + 42 = 156.
        switch (GameState.menuPosition) {
            case 0:
                centerY = 114;
                if (GameState.choiceSource.length > 3) {
                    centerY += (GameState.choiceSource.length - 3) * 21;
                }
                break;
            case 1:
                centerY = 40;
                break;
            case 2:
                centerY = 240;
                if (GameState.choiceSource.length > 1) {
                    centerY += (GameState.choiceSource.length - 1) * 21;
                }
                break;
        }

        // Comparing with lastPrompt before it is updated at the end of this block makes the body
        // repaint exactly once per new prompt.
        if (GameState.lastPrompt != GameState.stateVars[12] || GameState.redrawAll) {
            // Height covers the prompt rows at 17 px plus a 21 px slot for each choice and one
            // more.
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 231, lines * 17 + 8 + (GameState.choiceSource.length + 1) * 21, GameState.colorLight, GameState.colorShade, GameState.colorDark, GameState.colorShade, false);

            // speakerIndex -1 means the player and 0 or more an actor index. -2 or less shows no
            // tag, bar or portrait.
            if (GameState.speakerIndex > -2) {
                GameState.splitParts[0].length();
                GameState.drawNameTag(28, centerY - ((lines * 17) >> 1) - 6 + 14);
                if (GameState.speakerIndex != -1) {
                    // Actors also get an affection bar from stateVars[30], keyed by the actor's
                    // params[12] NPC id.
                    drawBar(g, 28, centerY - ((lines * 17) >> 1) - 15 + 12, GameState.stateVars[30], GameState.actors[GameState.speakerIndex].params[12]);
                }

                GameState.font.setPalette(1);
                GameState.font.drawString(g, GameState.splitParts[0], 101, centerY - ((lines * 17) >> 1) - 7 + 8, 36);

                // The portrait is clipped to a 23 px strip at the top of the panel, so only the
                // head area of the sprite shows.
                GameState.setClip(g, 0, centerY - ((lines * 17) >> 1) - 4, GameState.clipWidth, 23);
                if (GameState.speakerIndex > -1) {
                    if (GameState.actors[GameState.speakerIndex].type == 4) {
                        // Only actors of type 4 get a portrait. Byte 1 of that NPC's 207-byte
                        // npcTable record is passed as paint's third argument.
                        GameState.actors[GameState.speakerIndex].paint(g, GameState.speakerFrame, GameState.npcTable[GameState.actors[GameState.speakerIndex].params[12] * 207 + 1], 11, centerY - ((lines * 17) >> 1) - 7 + 51 + 24);
                    }
                } else if (GameState.speakerIndex == -1) {
                    // The player's portrait uses saveData[0] as the third argument, as elsewhere
                    // in this class.
                    Sprite2.player.paint(g, GameState.playerFrame, GameState.saveData[0], 24, centerY - ((lines * 17) >> 1) - 7 + 45 + 14);
                }
                // The game's clip is restored only when clipActive is set. Otherwise the 23 px
                // strip clip stays set.
                if (GameState.clipActive) {
                    GameState.setClip(g, GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
                }
            }

            GameState.font.setPalette(0);
            // The prompt starts below the name-tag row, 26 px under the panel's top line.
            GameState.font.drawWrapped(g, prompt, 20, centerY - ((lines * 17) >> 1) + 2 + 7 + 14 + 3, 20);
            // Recording the prompt id stops the text lookup and the body repaint on later frames.
            GameState.lastPrompt = GameState.stateVars[12];
        }

        // Unselected boxes are drawn first and the selected box last, so the highlight is not
        // overdrawn.
        for (int j = 0; j < GameState.choiceSource.length; j++) {
            if (j != GameState.stateVars[13]) {
                drawArrowBox(g, 38, centerY + (j + 1) * 21 + 21, 172, 17, GameState.colorMid, GameState.colorDark, GameState.colorUnselected);
            }
        }
        // The selected box uses the colorSelected variant of drawArrowBox.
        drawArrowBox(g, 38, centerY + (GameState.stateVars[13] + 1) * 21 + 21, 172, 17, GameState.colorMid, GameState.colorDark, GameState.colorSelected);

        // Vertical centre of the highlighted row: centerY + (selection + 1) * 21 + 24.
        int cursorY = centerY + (GameState.stateVars[13] + 1) * 21 + 6 + 9 + 9;

        // bounceOffsets is indexed by frameCounter % 8, an 8-frame cycle. The left arrow moves
        // right by the offset while the right arrow moves left.
        int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
        g.setColor(GameState.colorShade);
        // Side strips as wide as the largest bounce, which assumes bounceOffsets[3] is the peak,
        // clear last frame's arrows down the whole choice column.
        g.fillRect(17 - GameState.bounceOffsets[3] - 1 + 2, centerY + 5 + 5 + 21 + 6, 8 + GameState.bounceOffsets[3], GameState.choiceSource.length * 21);
        g.fillRect(223, centerY + 5 + 5 + 21 + 6 + 1, 8 + GameState.bounceOffsets[3], GameState.choiceSource.length * 21);

        g.setColor(GameState.colorShade);
        // Clears the cursor cell on both sides before the arrows are redrawn at the new offset.
        g.fillRect(14 + bounce, cursorY - 9 + 5, 8, 16);

        g.fillRect(226 - bounce, cursorY - 9 + 5, 8, 16);

        // A right-pointing arrow on the left and a left-pointing one on the right frame the
        // selection.
        drawArrow(g, 17 + bounce, cursorY + 8 - 10 + 5, 8, 1, GameState.colorLight);
        drawArrow(g, 229 - bounce, cursorY + 8 - 10 + 5, 8, 3, GameState.colorLight);

        GameState.font.setPalette(1);
        // Labels are drawn each frame in palette 1 over the row boxes.
        for (int k = 0; k < GameState.choiceSource.length; k++) {
            GameState.font.drawString(g, GameState.choiceNames[k + 1], 36, centerY + (k + 1) * 21 + 4 + 6 + 10 + 7, 4);
        }
    }

    /**
     * Draws the four-way item pad of state 5 and advances its selection logic. stateVars[15] is
     * the pad level (0 top, 1 to 3 sub-pads), stateVars[14] the highlighted direction, and
     * stateVars[16] the open list (0 none, 1 using cursor stateVars[17], 2 using itemCursor).
     * Lists live in actionLists[(level - 1) * 4 + direction]. A pending press is resolved once it
     * has waited 300 ms, then pad, labels, icons, list rows and texts are drawn for the new state.
     */
    private static void drawItemPanel(Graphics g) {
        // saveData[0] picks one of two colour schemes, here and in the other painters that test
        // it.
        if (GameState.saveData[0] == 1) {
            g.setColor(14433964);
            g.fillRect(14, 207, 77, 27);
            g.fillRect(37, 181, 27, 77);
            g.setColor(9705132);
            g.fillRect(14, 220, 77, 13);
            g.fillRect(37, 219, 27, 38);
        } else {
            g.setColor(1870548);
            g.fillRect(14, 207, 77, 27);
            g.fillRect(37, 181, 27, 77);
            g.setColor(2379452);
            g.fillRect(14, 220, 77, 13);
            g.fillRect(37, 219, 27, 38);
        }
        // actionState marks a pending press. actionTimer collects frame time so the press resolves
        // after at least 300 ms.
        if (GameState.actionState != 0) {
            GameState.actionTimer += GameState.frameDuration;

            // Every outcome below clears the pending state at the end of this block.
            if (GameState.actionTimer >= 300L) {
                // Level 0 gives -4 here, but the branches that read listBase run only at levels 1
                // and 2.
                int listBase = (GameState.stateVars[15] - 1) * 4;
                // From the top level, selectedAction + 1 becomes the new level. Example:
                // selectedAction 1 opens level 2, which also refreshes the quest hint. Direction
                // resets to 0.
                if (GameState.stateVars[15] == 0) {
                    GameState.stateVars[15] += (GameState.selectedAction + 1);
                    GameState.stateVars[14] = 0;
                    if (GameState.stateVars[15] == 2) {
                        ScreenRenderer.refreshQuestHint();
                    }
                } else if (GameState.stateVars[15] == 1
                        && GameState.stateVars[16] == 0
                        && (GameState.stateVars[14] == 0 || GameState.stateVars[14] == 1)) {
                    // Level 1 with direction 0 or 1 and no open list opens list mode 2 with
                    // itemCursor on the last entry. Direction 0 also prepares its list.
                    GameState.stateVars[16] = 2;
                    GameState.itemCursor = GameState.actionLists[GameState.stateVars[14] + listBase].length - 1;
                    if (GameState.stateVars[14] == 0) {
                        ScreenRenderer.prepareList(GameState.stateVars[14]);
                    }
                } else if (GameState.stateVars[15] == 2
                        && GameState.stateVars[16] == 0
                        && GameState.stateVars[14] == 0) {
                    // Level 2 direction 0 opens list mode 1 with the cursor on the last entry.
                    GameState.stateVars[16] = 1;
                    GameState.stateVars[17] = GameState.actionLists[GameState.stateVars[14] + listBase].length - 1;
                } else {
                    // Any other case confirms. stateVars[17] takes selectedOption before
                    // ScreenRenderer.confirmAction runs.
                    GameState.talkTimer = 0L;
                    GameState.stateVars[17] = GameState.selectedOption;
                    ScreenRenderer.confirmAction();
                }
                // Cleared so the next press starts a fresh 300 ms wait.
                GameState.actionState = 0;
                GameState.actionTimer = 0L;
                GameState.selectedAction = -1;
                GameState.selectedOption = -1;
            }
        }

        // The pad sprite palette follows the same saveData[0] scheme as the fill colours above.
        if (GameState.saveData[0] == 1) {
            GameState.padSprite.setPalette(1);
            GameState.padSprite.paintFrame(g, 2, 50, 220, 0, 0, 0);
        } else {
            GameState.padSprite.setPalette(0);
            GameState.padSprite.paintFrame(g, 2, 50, 220, 0, 0, 0);
        }
        // At levels 1 to 3 the centre shows equipIcons[0][level - 1] over the pad.
        if (GameState.stateVars[15] > 0) {
            GameState.iconSprite.paintFrame(g, GameState.equipIcons[0][GameState.stateVars[15] - 1], 50, 223, 0, 0, 0);
        }
        // Palette 1 while a list is open, palette 0 otherwise. Later code sets the palette again
        // before the labels.
        if (GameState.stateVars[16] > 0) {
            GameState.font.setPalette(1);
        } else {
            GameState.font.setPalette(0);
        }
        if (GameState.selectedAction == -1) {
            // stateVars[14] is the direction on the pad: 0 top, 1 right, 2 bottom, 3 left. It is
            // drawn in style 2 while idle and style 1 while an action is pending.
            switch (GameState.stateVars[14]) {
                case 0:
                    drawTab(g, 52, 172, 148, 22, 2);
                    break;
                case 1:
                    drawTab(g, 90, 209, 148, 22, 2);
                    break;
                case 2:
                    drawTab(g, 52, 246, 148, 22, 2);
                    break;
                case 3:
                    drawTab(g, 14, 209, 148, 22, 2);
                    break;
            }
        } else {
            // A pending action draws the highlighted tab in style 1 instead of style 2.
            switch (GameState.stateVars[14]) {
                case 0:
                    drawTab(g, 52, 172, 148, 22, 1);
                    break;
                case 1:
                    drawTab(g, 90, 209, 148, 22, 1);
                    break;
                case 2:
                    drawTab(g, 52, 246, 148, 22, 1);
                    break;
                case 3:
                    drawTab(g, 14, 209, 148, 22, 1);
                    break;
            }
        }
        // The player's actor supplies actorIndex (params[14]), used for relation bits, and the
        // character id (params[12]).
        Sprite2 actor = GameState.actors[GameState.findActor(Sprite2.playerId)];

        int actorIndex = actor.params[14];
        int character = actor.params[12];
        // isActiveCharacter gates the new-item sparkle animations below.
        if (GameState.activeCharacter == character) {
            GameState.isActiveCharacter = true;
        } else {
            GameState.isActiveCharacter = false;
        }
        // While a new-item group is set, newItemBlink flips each time more than 1000 ms have
        // passed.
        if (GameState.newItemGroup != -1) {
            GameState.blinkTimer += GameState.frameDuration;
            if (GameState.blinkTimer > 1000L) {
                GameState.blinkTimer = 0;
                if (GameState.newItemBlink == 1) {
                    GameState.newItemBlink = 0;
                } else {
                    GameState.newItemBlink = 1;
                }
            }
        }

        GameState.font.setPalette(1);

        // The highlighted direction's label comes from equipLabels[level][direction] with
        // overrides. At level 2, right shows customName, down shows text 68 when relation bit (2,
        // 2) is set, and left shows text 66 when saveData[86] matches the character. At level 3,
        // left shows text 10 when relation bit (2, 5) is set.
        switch (GameState.stateVars[14]) {
            case 0:
                GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, GameState.equipLabels[GameState.stateVars[15]][0]) + "_", 67, 185, 6);
                break;
            case 1:
                // The label is wrapped in underscores, as are all pad labels here.
                if (GameState.stateVars[15] == 2) {
                    GameState.font.drawString(g, "_" + GameState.customName + "_", 111, 222, 6);
                } else {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, GameState.equipLabels[GameState.stateVars[15]][1]) + "_", 111, 222, 6);
                }
                break;
            case 2:
                // Relation bits are read for the player's actorIndex.
                if (GameState.stateVars[15] == 2 && ScreenRenderer.getRelationBit(actorIndex, 2, 2) == 1) {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, 68) + "_", 67, 259, 6);
                } else {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, GameState.equipLabels[GameState.stateVars[15]][2]) + "_", 67, 259, 6);
                }
                break;
            case 3:
                // saveData[86] is compared with the character id from params[12].
                if (GameState.stateVars[15] == 2 && GameState.saveData[86] == character) {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, 66) + "_", 35, 222, 6);
                } else if (GameState.stateVars[15] == 3 && ScreenRenderer.getRelationBit(actorIndex, 2, 5) == 1) {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, 10) + "_", 35, 222, 6);
                } else {
                    GameState.font.drawString(g, "_" + GameState.getText(GameState.equipText, GameState.equipLabels[GameState.stateVars[15]][3]) + "_", 35, 222, 6);
                }
                break;
        }

        // Exceptions from the icon lookups below are swallowed, so one bad index skips the rest of
        // the icons but not the list drawing after it.
        try {
            // The top icon is drawn unless a list is open while the left direction is highlighted.
            if (GameState.stateVars[16] == 0
                    || (GameState.stateVars[16] == 1 || GameState.stateVars[16] == 2) && GameState.stateVars[14] != 3) {
                GameState.markIcon(50, 189);
                GameState.iconSprite.paintFrame(g, GameState.equipIcons[GameState.stateVars[15]][0], 50, 189, 0, 0, 0);
                g.setColor(1870806);
                // Sparkles a slot when it holds the new item, at the top level by group or at the
                // group's own level by slot. They are hidden while that slot's list is open with a
                // new-item row, since that row pulses instead.
                if ((GameState.newItemGroup == 0 && GameState.stateVars[15] == 0)
                        || (GameState.newItemSlot == 0 && GameState.stateVars[15] == GameState.newItemGroup + 1
                        && ((GameState.stateVars[14] != 0) || (GameState.stateVars[16] != 1 && GameState.stateVars[16] != 2) || GameState.newItemIndex == -1))) {
                    if (GameState.isActiveCharacter) {
                        // Frames 192 to 205 cycle once every 14 frames.
                        GameState.iconSprite.paintFrame(g, 192 + (GameState.frameCounter % 14), 47, 181, 0, 0, 0);
                    }
                }
            }
            // The right icon is hidden while left is highlighted, and at level 2 while customName
            // is empty.
            if (GameState.stateVars[14] != 3 && (GameState.stateVars[15] != 2 || !"".equals(GameState.customName))) {
                GameState.markIcon(84, 223);
                GameState.iconSprite.paintFrame(g, GameState.equipIcons[GameState.stateVars[15]][1], 84, 223, 0, 0, 0);
                if ((GameState.newItemGroup == 1 && GameState.stateVars[15] == 0)
                        || (GameState.newItemSlot == 1 && GameState.stateVars[15] == GameState.newItemGroup + 1
                        && ((GameState.stateVars[14] != 1) || (GameState.stateVars[16] != 1 && GameState.stateVars[16] != 2) || GameState.newItemIndex == -1))) {
                    if (GameState.isActiveCharacter) {
                        GameState.iconSprite.paintFrame(g, 192 + (GameState.frameCounter % 14), 81, 215, 0, 0, 0);
                    }
                }
            }
            // Bottom and left icons are always drawn once this point is reached.
            GameState.markIcon(50, 257);
            GameState.iconSprite.paintFrame(g, GameState.equipIcons[GameState.stateVars[15]][2], 50, 257, 0, 0, 0);
            if ((GameState.newItemGroup == 2 && GameState.stateVars[15] == 0)
                    || (GameState.newItemSlot == 2 && GameState.stateVars[15] == GameState.newItemGroup + 1
                    && ((GameState.stateVars[14] != 2) || (GameState.stateVars[16] != 1 && GameState.stateVars[16] != 2) || GameState.newItemIndex == -1))) {
                if (GameState.isActiveCharacter) {
                    GameState.iconSprite.paintFrame(g, 192 + (GameState.frameCounter % 14), 47, 249, 0, 0, 0);
                }
            }
            GameState.markIcon(16, 223);
            GameState.iconSprite.paintFrame(g, GameState.equipIcons[GameState.stateVars[15]][3], 16, 223, 0, 0, 0);
            if ((GameState.newItemGroup == 3 && GameState.stateVars[15] == 0)
                    || (GameState.newItemSlot == 3 && GameState.stateVars[15] == GameState.newItemGroup + 1
                    && ((GameState.stateVars[14] != 3) || (GameState.stateVars[16] != 1 && GameState.stateVars[16] != 2) || GameState.newItemIndex == -1))) {
                if (GameState.isActiveCharacter) {
                    GameState.iconSprite.paintFrame(g, 192 + (GameState.frameCounter % 14), 17, 215, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }

        // Recomputed here because the pending-action block may have changed the level.
        int listBase = (GameState.stateVars[15] - 1) * 4;

        int list = GameState.stateVars[14] + listBase;
        int boxX = -1;
        int boxY = -1;
        int boxW = -1;
        int boxH = -1;
        int selected = -1;
        int count = -1;
        // List tabs exist only for level 1, for level 2 up, and for level 3 left when relation bit
        // (2, 5) is set. The list stacks upward from just above the highlighted direction's tab.
        if ((GameState.stateVars[16] == 1 || GameState.stateVars[16] == 2)
                && (GameState.stateVars[15] == 1
                || (GameState.stateVars[15] == 2 && GameState.stateVars[14] == 0)
                || (GameState.stateVars[15] == 3 && GameState.stateVars[14] == 3
                && ScreenRenderer.getRelationBit(actorIndex, 2, 5) == 1))) {
            boxW = 146;
            boxH = 19;
            // Each direction anchors its list over its own tab.
            switch (GameState.stateVars[14]) {
                case 0:
                    boxX = 54;
                    boxY = 171;
                    break;
                case 1:
                    boxX = 92;
                    boxY = 209;
                    break;
                case 2:
                    boxX = 54;
                    boxY = 247;
                    break;
                case 3:
                    boxX = 16;
                    boxY = 209;
                    break;
            }
            // List 11 is level 3, left (8 + 3). Its length should be 1 when unlockFlags bit 3 is
            // set and 0 otherwise.
            if (GameState.stateVars[14] + listBase == 11) {
                int expected = 0;
                if ((GameState.unlockFlags & 8) != 0) {
                    expected = 1;
                }
                // On a mismatch the list becomes {-1}, the empty marker, and the cursor becomes
                // expected - 1.
                if (GameState.actionLists[GameState.stateVars[14] + listBase].length != expected) {
                    int empty[] = {-1};
                    GameState.actionLists[11] = empty;
                    GameState.stateVars[17] = expected - 1;
                }
            }
            // Mode 1 lists use stateVars[17] as the cursor and mode 2 lists use itemCursor.
            if (GameState.stateVars[16] == 1) {
                // A first entry of -1 marks an empty list, giving count 0 and no rows.
                if (GameState.actionLists[GameState.stateVars[14] + listBase][0] == -1) {
                    count = 0;
                } else {
                    count = GameState.actionLists[GameState.stateVars[14] + listBase].length;
                }
                selected = GameState.stateVars[17];
            } else if (GameState.stateVars[16] == 2) {
                if (GameState.actionLists[GameState.stateVars[14] + listBase][0] == -1) {
                    count = 0;
                } else {
                    count = GameState.actionLists[GameState.stateVars[14] + listBase].length;
                }
                selected = GameState.itemCursor;
            }
        }

        // Row n sits at boxY - (n + 1) * 19. Example: boxY 171 puts row 0 at y 152 and row 1 at
        // 133.
        if (GameState.stateVars[16] == 1
                && (GameState.stateVars[15] == 1 || GameState.stateVars[15] == 2 || GameState.stateVars[15] == 3)
                || GameState.stateVars[16] == 2 && GameState.stateVars[15] == 1) {
            // displayFlags[8] makes drawTab pulse the row of the newest item. It is cleared after
            // every row so it never spills onto later tabs.
            for (int usedItem = 0; usedItem < count; usedItem++) {
                if (GameState.newItemIndex == usedItem
                        && GameState.stateVars[15] - 1 == GameState.newItemGroup
                        && GameState.stateVars[14] == GameState.newItemSlot) {
                    GameState.displayFlags[8] = true;
                } else {
                    GameState.displayFlags[8] = false;
                }

                // The cursor row uses tab style 1 and the others style 0.
                if (usedItem != selected) {
                    drawTab(g, boxX, boxY - (usedItem + 1) * 19, boxW, boxH, 0);
                } else {
                    drawTab(g, boxX, boxY - (usedItem + 1) * 19, boxW, boxH, 1);
                }
                GameState.displayFlags[8] = false;
            }
        }

        // Text anchors sit near the tab edges for each direction. Rows reuse them shifted up 19 px
        // per row.
        int textX = -1;
        int textY = -1;
        if ((GameState.stateVars[16] == 1 || GameState.stateVars[16] == 2)
                && (GameState.stateVars[15] == 1 || GameState.stateVars[15] == 2 || GameState.stateVars[15] == 3)) {
            switch (GameState.stateVars[14]) {
                case 0:
                    textX = 67;
                    textY = 182;
                    break;
                case 1:
                    textX = 103;
                    textY = 222;
                    break;
                case 2:
                    textX = 67;
                    textY = 260;
                    break;
                case 3:
                    textX = 31;
                    textY = 222;
                    break;
            }
        }

        // Mode 1 list texts. The cursor row uses palette 0 and the rest palette 1, and a new-item
        // row flips palette every 5 frames.
        if (GameState.stateVars[16] == 1 && (GameState.stateVars[15] == 1 || GameState.stateVars[15] == 2 || GameState.stateVars[15] == 3)) {
            for (int usedItem = 0; usedItem < count; usedItem++) {
                if (usedItem != GameState.stateVars[17]) {
                    GameState.font.setPalette(1);
                } else {
                    GameState.font.setPalette(0);
                }
                // Same new-item test as the tab pulse in the row loop above.
                if (GameState.newItemIndex == usedItem
                        && GameState.stateVars[15] - 1 == GameState.newItemGroup
                        && GameState.stateVars[14] == GameState.newItemSlot) {
                    if (GameState.frameCounter % 10 > 4) {
                        GameState.font.setPalette(1);
                    } else {
                        GameState.font.setPalette(0);
                    }
                }
                // Level 3 left with relation bit (2, 5) shows the list's own text ids, like the
                // default branch.
                if (GameState.stateVars[15] == 3 && GameState.stateVars[14] == 3 && ScreenRenderer.getRelationBit(actorIndex, 2, 5) == 1) {
                    GameState.font.drawString(g, GameState.getText(GameState.equipText, GameState.actionLists[GameState.stateVars[14] + listBase][usedItem]), textX, textY - (usedItem + 1) * 19, 6);
                } else if (GameState.stateVars[15] == 2 && GameState.stateVars[14] == 2 && ScreenRenderer.getRelationBit(actorIndex, 2, 2) == 1) {
                    GameState.font.drawString(g, GameState.getText(GameState.equipText, 68), textX, textY - (usedItem + 1) * 19, 6);
                } else if (GameState.stateVars[15] == 2 && GameState.stateVars[14] == 3 && GameState.saveData[86] == (byte) character) {
                    GameState.font.drawString(g, GameState.getText(GameState.equipText, 66), textX, textY - (usedItem + 1) * 19, 6);
                } else {
                    GameState.font.drawString(g, GameState.getText(GameState.equipText, GameState.actionLists[GameState.stateVars[14] + listBase][usedItem]), textX, textY - (usedItem + 1) * 19, 6);
                }
            }
        }
        // Mode 2 at level 1 shows item names by list. List 0 reads itemText through itemTextIds,
        // list 1 has fixed texts 61 to 64, list 2 text 6 and list 3 text 71.
        if (GameState.stateVars[16] == 2 && GameState.stateVars[15] == 1) {
            String text = "";
            for (int item = 0; item < count; item++) {
                if (item == selected) {
                    GameState.font.setPalette(1);
                } else {
                    GameState.font.setPalette(0);
                }
                // list is level base plus direction, so at level 1 it equals the direction.
                switch (list) {
                    case 0:
                        text = GameState.getText(GameState.itemText, GameState.itemTextIds[item]);
                        break;
                    case 1:
                        switch (item) {
                            case 0:
                                text = GameState.getText(GameState.equipText, 61);
                                break;
                            case 1:
                                text = GameState.getText(GameState.equipText, 62);
                                break;
                            case 2:
                                text = GameState.getText(GameState.equipText, 63);
                                break;
                            case 3:
                                text = GameState.getText(GameState.equipText, 64);
                                break;
                        }
                        break;
                    case 2:
                        text = GameState.getText(GameState.equipText, 6);
                        break;
                    case 3:
                        text = GameState.getText(GameState.equipText, 71);
                        break;
                    // Any other list id shows a fixed placeholder string.
                    default:
                        text = "Invalid Depth for Extended Text String Setup";
                }
                // Flash of the newest item overrides the cursor palette chosen above.
                if (GameState.newItemIndex == item
                        && GameState.stateVars[15] - 1 == GameState.newItemGroup
                        && GameState.stateVars[14] == GameState.newItemSlot) {
                    if (GameState.frameCounter % 10 > 4) {
                        GameState.font.setPalette(1);
                    } else {
                        GameState.font.setPalette(0);
                    }
                }
                // The -4 and +4 cancel, so rows align with the mode 1 texts.
                GameState.font.drawString(g, text, textX, textY - (item + 1) * 19 - 4 + 4, 6);

                // For the cursor row of list 0, chatter gets a random line picked by the item's
                // kind.
                if (item == GameState.itemCursor) {
                    switch (list) {
                        case 0:
                            if (GameState.itemKinds[item] == 0) {
                                // Clearing the sign bit before % 20 keeps the index in 0 to 19.
                                GameState.chatter = GameState.getText(GameState.textTalkC, (GameState.random.nextInt() & 0x7fffffff) % 20);
                            } else if (GameState.itemKinds[item] == 2) {
                                GameState.chatter = GameState.getText(GameState.textTalkB, (GameState.random.nextInt() & 0x7fffffff) % 20);
                            } else {
                                // % 1 is always 0, so other kinds always use textTalkA at
                                // itemTextIds[item].
                                GameState.chatter = GameState.getText(GameState.textTalkA, GameState.itemTextIds[item] + (GameState.random.nextInt() & 0x7fffffff) % 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // textPaused is cleared on every frame that does not show the level 1 item list.
            GameState.textPaused = false;
        }
    }

    /**
     * Draws the timer choice screen of state 4. timerOptions[i] holds label text [0], minutes [1],
     * target [2], coin cost [3] and icon frame [4]. stateVars[8] is the option count and
     * stateVars[9] the selection. With stateVars[51] above 0 a vertical list is drawn, otherwise
     * the four-way pad. A confirmed choice is carried out 300 ms after choiceMade is set.
     */
    private static void drawChoiceList(Graphics g) {
        // Same 300 ms delay pattern as the item pad's pending action.
        if (GameState.choiceMade != 0) {
            GameState.timerDelay += GameState.frameDuration;

            if (GameState.timerDelay > 300L) {
                // remaining is the coin balance after paying the selected option's cost.
                int remaining = GameState.coins - GameState.timerOptions[GameState.stateVars[9]][3];
                // Cannot pay: returns to the previous screen stateVars[1] and runs command 133
                // instead of applying the choice. A free option never takes this path.
                if (remaining < 0 && GameState.timerOptions[GameState.stateVars[9]][3] != 0) {
                    ScreenRenderer.setScreen(GameState.stateVars[1]);
                    CameraController.runCommand(133, -2, 7777, 0, -1);
                } else {
                    // Adds the option's minutes as milliseconds, for example 90 minutes is
                    // 5,400,000, then deducts the cost.
                    ScreenRenderer.addTime(GameState.timerOptions[GameState.stateVars[9]][1] * 60000);
                    GameState.coins -= GameState.timerOptions[GameState.stateVars[9]][3];
                    if (GameState.timerOptions[GameState.stateVars[9]][3] != 0) {
                        // stateVars[44] is set to 12 only when a cost was paid.
                        GameState.stateVars[44] = 12;
                    }
                    CameraController.runCommand(206, 1, -1, -1, -1);
                    ScreenRenderer.setScreen(GameState.stateVars[1]);

                    // Targets of 1000 or more select area target % 1000 (1003 selects area 3),
                    // switch to screen 0 and set player action 2. Smaller targets start that
                    // script.
                    if (GameState.timerOptions[GameState.stateVars[9]][2] >= 1000) {
                        GameState.selectArea(GameState.timerOptions[GameState.stateVars[9]][2] % 1000);
                        ScreenRenderer.setScreen(0);
                        Sprite2.player.setAction(2);
                    } else {
                        GameState.startScript(GameState.timerOptions[GameState.stateVars[9]][2]);
                    }
                }

                // Reset after either outcome so the choice runs once.
                GameState.timerDelay = 0L;
                GameState.choiceMade = 0;
            }
        }

        // List layout: one panel per option, 28 px apart from y 144.
        if (GameState.stateVars[51] > 0) {
            int width = 0;
            // width is taken from label character counts and then turned into pixels below.
            for (int option = 0; option < GameState.stateVars[8]; option++) {
                String label = GameState.getText(GameState.textTimers, GameState.timerOptions[option][0]);
                if (label.length() > width) {
                    width = label.length() + 3;
                }
            }
            // Roughly 6 px per character plus a 13 px margin.
            width = width * 6 + 13;
            for (int option = 0; option < GameState.stateVars[8]; option++) {
                // The selected option also gets a time badge, a coin badge when the cost is above
                // 0, a highlighted panel and an icon box at its right end.
                if (option == GameState.stateVars[9]) {
                    g.setColor(0);
                    g.fillRoundRect(20, 144 + 28 * option + 7, 48, 15, 7, 7);
                    drawArrowBox(g, 20, 144 + 28 * option + 4, 40, 19, 4934475, 16777215, 13102067);
                    GameState.font.setPalette(1);
                    if (GameState.timerOptions[option][3] > 0) {
                        drawArrowBox(g, 20, 144 + 28 * option + 19, 40, 19, 4934475, 16777215, 13102067);
                        GameState.iconSprite.paintFrame(g, 0, 22, 144 + 28 * option + 26, 0, 0, 0);
                        GameState.font.drawString(g, " " + GameState.timerOptions[option][3], 33, 144 + 28 * option + 16 + 14, 6);
                    }
                    // Passing true gives drawPanelBox's banded highlight interior.
                    drawPanelBox(g, 60, 144 + 28 * option, width + 15, 28, GameState.colorLight, GameState.colorShade, GameState.colorDark, GameState.colorShade, true);
                    GameState.iconSprite.paintFrame(g, 1, 21, 144 + 28 * option + 12, 0, 0, 0);
                    // Icon box at the panel's right edge shows the option's icon frame [4].
                    drawIconBox(g, GameState.timerOptions[option][4], 60 + width + 15, 160 + 28 * option + 1 - 14, true);
                    String minutes;
                    // Minutes become zero-padded hh:mm. Example: 90 gives "01:30" and 5 gives
                    // "00:05".
                    if (GameState.timerOptions[option][1] % 60 < 10) {
                        minutes = "0" + GameState.timerOptions[option][1] % 60;
                    } else {
                        minutes = "" + GameState.timerOptions[option][1] % 60;
                    }
                    String hours;
                    if (GameState.timerOptions[option][1] / 60 < 10) {
                        hours = "0" + GameState.timerOptions[option][1] / 60;
                    } else {
                        hours = "" + GameState.timerOptions[option][1] / 60;
                    }
                    GameState.font.drawString(g, hours + ":" + minutes, 33, 144 + 28 * option + 16 - 1, 6);

                } else {
                    // Unselected options get the plain panel, with their labels drawn after the
                    // if.
                    drawPanelBox(g, 60, 144 + 28 * option, width + 15, 28, GameState.colorLight, GameState.colorShade, GameState.colorDark, GameState.colorShade, false);
                }
                GameState.font.setPalette(0);
                GameState.font.drawString(g, GameState.getText(GameState.textTimers, GameState.timerOptions[option][0]), 73, 144 + 28 * option + 16, 6);
            }

        } else {
            // Pad layout, sharing the pad geometry of drawItemPanel.
            if (GameState.saveData[0] == 1) {
                g.setColor(14433964);
            } else {
                g.setColor(2510250);
            }

            g.fillRect(14, 207, 77, 27);
            g.fillRect(37, 181, 27, 77);
            String minutes = null;
            String hours = null;
            if (GameState.saveData[0] == 1) {
                GameState.padSprite.setPalette(1);
                GameState.padSprite.paintFrame(g, 2, 50, 220, 0, 0, 0);
            } else {
                GameState.padSprite.setPalette(0);
                GameState.padSprite.paintFrame(g, 2, 50, 220, 0, 0, 0);
            }

            int iconX = 0;
            int iconY = 0;
            int boxX = -1;
            int boxY = -1;
            // The pad has four slots, so options past the fourth are not shown.
            int count = GameState.stateVars[8];
            if (GameState.stateVars[8] > 4) {
                count = 4;
            }
            // Slot order is top, right, bottom, left, the same as the item pad's directions.
            for (int option = 0; option < count; option++) {
                switch (option) {
                    case 0:
                        iconX = 50;
                        iconY = 189;
                        break;
                    case 1:
                        iconX = 84;
                        iconY = 221;
                        break;
                    case 2:
                        iconX = 50;
                        iconY = 257;
                        break;
                    case 3:
                        iconX = 16;
                        iconY = 223;
                        break;
                }
                GameState.iconSprite.paintFrame(g, GameState.timerOptions[option][4], iconX, iconY, 0, 0, 0);
            }

            GameState.font.setPalette(1);
            // The selected tab uses style 2 while choosing and style 1 once confirmed.
            switch (GameState.stateVars[9]) {
                case 0:
                    iconX = 50;
                    iconY = 189;
                    if (GameState.choiceMade == 0) {
                        drawTab(g, 52, 172, 148, 22, 2);
                    } else {
                        drawTab(g, 52, 172, 148, 22, 1);
                    }
                    GameState.markIcon(50, 189);
                    g.setColor(1870806);
                    GameState.font.drawString(g, "" + GameState.getText(GameState.textTimers, GameState.timerOptions[0][0]), 67, 185, 6);
                    boxX = 54;
                    boxY = 171;
                    break;
                case 1:
                    iconX = 84;
                    iconY = 221;
                    if (GameState.choiceMade == 0) {
                        drawTab(g, 90, 209, 148, 22, 2);
                    } else {
                        drawTab(g, 90, 209, 148, 22, 1);
                    }
                    GameState.markIcon(84, 223);
                    GameState.font.drawString(g, "" + GameState.getText(GameState.textTimers, GameState.timerOptions[1][0]), 103, 222, 6);
                    boxX = 92;
                    boxY = 209;
                    break;
                case 2:
                    iconX = 50;
                    iconY = 257;
                    if (GameState.choiceMade == 0) {
                        drawTab(g, 52, 246, 148, 22, 2);
                    } else {
                        drawTab(g, 52, 246, 148, 22, 1);
                    }
                    GameState.markIcon(50, 257);
                    GameState.font.drawString(g, "" + GameState.getText(GameState.textTimers, GameState.timerOptions[2][0]), 67, 259, 6);
                    boxX = 54;
                    boxY = 247;
                    break;
                case 3:
                    iconX = 16;
                    iconY = 223;
                    if (GameState.choiceMade == 0) {
                        drawTab(g, 14, 209, 148, 22, 2);
                    } else {
                        drawTab(g, 14, 209, 148, 22, 1);
                    }
                    GameState.markIcon(16, 223);
                    GameState.font.drawString(g, "" + GameState.getText(GameState.textTimers, GameState.timerOptions[3][0]), 31, 222, 6);
                    boxX = 16;
                    boxY = 209;
                    break;
            }
            GameState.font.setPalette(0);
            // An info tab one row above shows the time, with a second half offset 73 px for the
            // cost when there is one.
            drawTab(g, boxX, boxY - 19, 146, 19, 0);
            GameState.iconSprite.paintFrame(g, 1, boxX + 10, boxY - 19 + 8, 0, 0, 0);
            if (GameState.timerOptions[GameState.stateVars[9]][1] % 60 < 10) {
                minutes = "0" + GameState.timerOptions[GameState.stateVars[9]][1] % 60;
            } else {
                minutes = "" + GameState.timerOptions[GameState.stateVars[9]][1] % 60;
            }
            if (GameState.timerOptions[GameState.stateVars[9]][1] / 60 < 10) {
                hours = "0" + GameState.timerOptions[GameState.stateVars[9]][1] / 60;
            } else {
                hours = "" + GameState.timerOptions[GameState.stateVars[9]][1] / 60;
            }
            GameState.font.drawString(g, hours + ":" + minutes, boxX + 20, boxY - 19 + 8, 6);

            GameState.iconSprite.paintFrame(g, GameState.timerOptions[GameState.stateVars[9]][4], iconX, iconY, 0, 0, 0);
            // The coin half is drawn only for options that cost something.
            if (GameState.timerOptions[GameState.stateVars[9]][3] > 0) {
                drawTab(g, boxX + 73, boxY - 19, 73, 19, 0);
                GameState.iconSprite.paintFrame(g, 0, boxX + 10 + 73, boxY - 19 + 8, 0, 0, 0);
                GameState.font.drawString(g, "" + GameState.timerOptions[GameState.stateVars[9]][3], boxX + 20 + 73, boxY - 19 + 8, 6);
            }
        }
    }

    /**
     * Draws one page of dialogue. stateVars[5] indexes splitParts for the page text, with
     * splitParts[0] as the speaker's name. stateVars[6] is the speaker (0 or more an actor, -1 the
     * player, -2 and -3 and -5 to -7 special boxes), and stateVars[7] is the vertical anchor.
     * Layers go panel, name tag, optional affection bar, clipped portrait, text, then the prompt
     * arrow. Guarded calls that throw draw a short marker string at (10, 12) instead.
     */
    private static void drawDialogPage(Graphics g) {
        String text = GameState.splitParts[GameState.stateVars[5]];
        text = GameState.font.wrapText(text, 200);
        // Padded like drawMenuList: at least 2 lines, then one more for the name tag.
        int lines = ScreenRenderer.countLines(text);
        if (lines < 2) {
            lines++;
        }
        lines++;
        // Anchors other than 0 to 2 keep the screen centre, 160.
        int centerY = 160;
        // stateVars[7] selects the vertical anchor. Position 1 shifts down by half the panel
        // height so its top edge stays fixed.
        switch (GameState.stateVars[7]) {
            case 0:
                centerY = 230;
                break;
            case 1:
                if (GameState.stateVars[6] == -2) {
                    centerY = 150;
                } else {
                    centerY = 70;
                }
                // Adding half the panel height keeps the top edge at 70 or 150 whatever the line
                // count.
                centerY += (lines * 17) >> 1;
                break;
            case 2:
                centerY = 183;
                // Anchor 2 moves up by half of each extra line past 3, so taller pages grow
                // upward.
                if (lines > 3) {
                    centerY -= ((lines - 3) * 17) >> 1;
                }
                break;
        }
        // For speaker -2, outside transition type 1, the player is set to action 0.
        if (GameState.stateVars[6] == -2 && GameState.transitionType != 1) {
            Sprite2.player.setAction(0);
        }
        // stateVars[6] of -1 or more is a normal speaker. -2, -5, -6 and -7 get their own colour
        // sets. -6 is moved down 13 px.
        if (GameState.stateVars[6] > -2) {
            // Normal speakers get the default colours and a height of lines * 14 + 30.
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 223, lines * 14 + 8 + 22, GameState.colorLight, GameState.colorHighlight, GameState.colorDark, GameState.colorHighlight, false);
        } else if (GameState.stateVars[6] == -5) {
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 223, lines * 14 + 8 + 22, 16702487, 12465967, 16158294, 12465967, false);
        } else if (GameState.stateVars[6] == -7) {
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 223, lines * 14 + 8 + 22, 7195461, 10485646, 4515933, 10485646, false);
        } else if (GameState.stateVars[6] == -6) {
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1 + 13, 223, lines * 14 + 8 + 22, 16753152, 16773006, 16704053, 16773006, false);
        } else if (GameState.stateVars[6] == -2) {
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 223, lines * 14 + 8 + 22, 16753152, 16773006, 16704053, 16773006, false);
        } else {
            // Speakers -3, -4 and below -7 use the default colours with 4 px more height, lines *
            // 14 + 34.
            drawPanelBox(g, 8, centerY - ((lines * 17) >> 1) + 1, 223, lines * 14 + 8 + 14 + 12, GameState.colorLight, GameState.colorHighlight, GameState.colorDark, GameState.colorHighlight, false);
        }
        // Name tag, bar and portrait apply only to the player and to actors.
        if (GameState.stateVars[6] > -2) {
            GameState.drawNameTag(28, centerY - ((lines * 17) >> 1) - 6 + 14);

            // Only actors get an affection bar, from stateVars[30] keyed by the actor's NPC id in
            // params[12].
            if (GameState.stateVars[6] > -1) {
                // A bad actor index shows the marker string instead of the bar.
                try {
                    drawBar(g, 28, centerY - ((lines * 17) >> 1) - 15 + 12, GameState.stateVars[30], GameState.actors[GameState.stateVars[6]].params[12]);
                } catch (Exception e) {
                    g.setColor(0xFF);
                    g.drawString(
                            "dimond",
                            10,
                            12,
                            Graphics.TOP | Graphics.LEFT);
                }
                GameState.font.setPalette(1);
            }

            GameState.font.setPalette(1);
            try {
                GameState.font.drawString(g, GameState.splitParts[0], 101, centerY - ((lines * 17) >> 1) - 7 + 8, 36);
            } catch (Exception e) {
                g.setColor(0xFF);
                g.drawString(
                        "string",
                        10,
                        12,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Anchor 1 clips the portrait at fixed y 70. Others clip relative to the panel top.
            if (GameState.stateVars[7] == 1) {
                GameState.setClip(g, 0, 70, GameState.screenWidth, 20);
            } else {
                GameState.setClip(g, 0, centerY - ((lines * 17) >> 1) - 1, GameState.screenWidth, 20);
            }
            // Actors of type 4 are painted with frame 30, like the player below.
            if (GameState.stateVars[6] > -1) {
                if (GameState.actors[GameState.stateVars[6]].type == 4) {
                    GameState.actors[GameState.stateVars[6]].paint(g, 30, GameState.npcTable[GameState.actors[GameState.stateVars[6]].params[12] * 207 + 1], 14, centerY - ((lines * 17) >> 1) - 7 + 45 + 14 + 15);
                }
            } else if (GameState.stateVars[6] == -1) {
                Sprite2.player.paint(g, 30, GameState.saveData[0], 14, centerY - ((lines * 17) >> 1) - 7 + 45 + 9 + 20);
            }
            // The clip is reset to the full screen whichever portrait was drawn.
            GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        }

        // Special speakers draw their own name text and icon. -3 reuses splitParts[0], while -5,
        // -6 and -7 use menuText 163, 161 and 162.
        if (GameState.stateVars[6] == -3) {
            GameState.drawNameTag(28, centerY - ((lines * 17) >> 1) - 6 + 14);
            GameState.font.drawString(g, GameState.splitParts[0], 30, centerY - ((lines * 17) >> 1) - 7 + 8 - 1, 36);

            GameState.iconSprite.paintFrame(g, 112, 3, centerY - ((lines * 17) >> 1) - 1, 0, 0, 0);
        } else if (GameState.stateVars[6] == -6) {
            GameState.drawNameTag(28, centerY - ((lines * 17) >> 1) - 6 + 14 + 13);
            GameState.font.drawString(g, GameState.getText(GameState.menuText, 161), 35, centerY - ((lines * 17) >> 1) - 7 + 8 + 13, 36);

            GameState.iconSprite.paintFrame(g, 166, 12, centerY - ((lines * 17) >> 1) + 4 + 13, 0, 0, 0);

        } else if (GameState.stateVars[6] == -7) {
            GameState.drawNameTag(25, centerY - ((lines * 17) >> 1) - 6 + 14);
            GameState.font.drawString(g, GameState.getText(GameState.menuText, 162), 30, centerY - ((lines * 17) >> 1) - 7 + 8, 36);
            GameState.font.setPalette(1);
            GameState.font.drawString(g, GameState.splitParts[0], 100, centerY - ((lines * 17) >> 1) - 7 + 8, 36);
            GameState.font.setPalette(0);

            GameState.iconSprite.paintFrame(g, 124, 8, centerY - ((lines * 17) >> 1) + 6, 0, 0, 0);
        } else if (GameState.stateVars[6] == -5) {
            GameState.drawNameTag(28, centerY - ((lines * 17) >> 1) - 6 + 14);
            GameState.font.drawString(g, GameState.getText(GameState.menuText, 163), 30, centerY - ((lines * 17) >> 1) - 7 + 8 + 5, 36);

            GameState.iconSprite.paintFrame(g, 124, 13, centerY - ((lines * 17) >> 1) + 6, 0, 0, 0);
        }

        // Page text is always palette 1, whatever palette the branches above left set.
        GameState.font.setPalette(1);
        // Text starts 30 px below the panel's nominal top, plus 13 for speaker -6, which matches
        // that panel's shift.
        if (GameState.stateVars[6] == -6) {
            try {
                GameState.font.drawWrapped(g, text, 20, centerY - ((lines * 17) >> 1) + 2 + 7 + 18 + 3 - 10 + 13 + 10, 20);
            } catch (Exception e) {
                g.setColor(0xFF);
                g.drawString(
                        "page",
                        10,
                        12,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            try {
                GameState.font.drawWrapped(g, text, 20, centerY - ((lines * 17) >> 1) + 2 + 7 + 18 + 3 - 10 + 10, 20);
            } catch (Exception e) {
                g.setColor(0xFF);
                g.drawString(
                        "page",
                        10,
                        12,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // The prompt arrow sits at x 232 near the panel's lower edge, shifted 13 px for speaker
        // -6.
        if (GameState.stateVars[6] == -6) {
            try {
                GameState.arrowSprite.paintAnimation(g, 232, centerY - ((lines * 17) >> 1) - 6 + 16 + 20 - 15 + 13 + 20, 0, 0, 0);
            } catch (Exception e) {
                g.setColor(0xFF);
                g.drawString(
                        "press",
                        10,
                        12,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            try {
                GameState.arrowSprite.paintAnimation(g, 232, centerY - ((lines * 17) >> 1) - 6 + 16 + 20 - 15 + 20, 0, 0, 0);
            } catch (Exception e) {
                g.setColor(0xFF);
                g.drawString(
                        "press",
                        10,
                        12,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    public static void drawOverlay(Graphics g) {
        // stateVars[0] selects what is drawn. Unlisted states draw nothing here.
        switch (GameState.stateVars[0]) {
            // State 1 shows a dialogue page while pageMode is 0 and the stat summary otherwise.
            case 1:
                if (GameState.pageMode == 0) {
                    drawDialogPage(g);
                } else {
                    drawStatSummary(g);
                }
                break;
            case 4:
                drawChoiceList(g);
                break;
            case 5:
                drawItemPanel(g);
                break;
            case 6:
                drawMenuList(g);
                break;
            case 11:
                // State 11 paints a full-screen card. It pauses text and the player, draws a
                // header, a gradient area with stripes and a player pose, the hint text
                // stateVars[43], then the status bar and soft keys. Exceptions anywhere inside
                // abandon the rest of the card for this frame.
                try {
                    GameState.textPaused = true;
                    Sprite2.player.paused = true;
                    GameState.displayFlags[10] = true;

                    // displayFlags[10] selects between two colour sets for the whole screen. It is
                    // cleared when stateVars[41] is 11 or 8, or when there is no help target.
                    if (GameState.stateVars[41] == 11 || GameState.stateVars[41] == 8 || GameState.helpTarget == -1) {
                        GameState.displayFlags[10] = false;
                    }

                    // Screen area between the top bar and the soft-key strip, y 24 to 296.
                    g.setColor(GameState.colorDark);
                    g.fillRect(0, 24, GameState.screenWidth, 272);
                    g.setColor(0);
                    g.drawLine(0, 24, GameState.screenWidth, 24);

                    g.setColor(0);
                    g.fillRoundRect(4, 26, 232, 270, 4, 4);

                    // Each colour here has two values picked by displayFlags[10].
                    g.setColor(GameState.displayFlags[10] ? 16777215 : 16403789);
                    g.fillRoundRect(5, 27, 230, 16, 4, 4);
                    g.setColor(GameState.displayFlags[10] ? GameState.colorLight : 8730166);
                    g.fillRect(5, 36, 230, 8);
                    g.setColor(GameState.displayFlags[10] ? GameState.colorHighlight : 11875894);
                    g.fillRect(5, 36, 230, 4);
                    GameState.font.setPalette(GameState.displayFlags[10] ? 1 : 0);
                    // Header text is helpText 55 for the first set and menuText 160 for the
                    // second.
                    GameState.font.drawString(g, GameState.displayFlags[10] ? GameState.getText(GameState.helpText, 55) : GameState.getText(GameState.menuText, 160), 120, 35, 3);

                    g.setColor(GameState.displayFlags[10] ? GameState.colorLight : 11875894);
                    g.fillRoundRect(5, 220, 230, 75, 4, 4);

                    // drawGradientBox draws on GameState.graphics, not g, so the gradient goes to
                    // the off-screen buffer.
                    drawGradientBox(5, 46, 229, 172, GameState.displayFlags[10] ? 464436 : 2754569, GameState.displayFlags[10] ? 537191 : 5376532, 0, false, false);

                    GameState.font.setPalette(GameState.displayFlags[10] ? 1 : 0);
                    // The hint is wrapped to 224 px inside the lower rounded area.
                    GameState.font.drawString(g, GameState.font.wrapText(GameState.getText(GameState.hintText, GameState.stateVars[43]), 224), 120, 245, 3);

                    // Status and soft keys are drawn over the card each frame.
                    drawStatus(g);
                    drawHud(g);

                    // Stripes use the same geometry in both sets, only the colours change.
                    if (GameState.displayFlags[10]) {
                        ScreenRenderer.drawStripes(g, 468819, 10593895, 88, 46, 64, 147, 32, 16);
                    } else {
                        ScreenRenderer.drawStripes(g, 4594209, 5994634, 88, 46, 64, 147, 32, 16);
                    }

                    if (GameState.displayFlags[10]) {
                        GameState.iconSprite.paintFrame(g, 289 + (GameState.frameCounter % 5), 120, 126, 0, 0, 0);
                    }

                    // Pose 42 is used once stateVars[42] is 0 or the first colour set is active,
                    // and 47 otherwise. applyRankStyle can set this field too.
                    if (GameState.stateVars[42] == 0 || GameState.displayFlags[10]) {
                        GameState.stateVars[42] = 42;
                    } else {
                        GameState.stateVars[42] = 47;
                    }

                    // The pose frame is drawn centred at (120, 196) in the gradient area.
                    Sprite2.player.paint(g, GameState.stateVars[42], GameState.saveData[0], 120, 196);

                    // The first set animates three icons. The second draws fixed icons along the
                    // top corners and the bottom.
                    if (GameState.displayFlags[10]) {
                        GameState.iconSprite.paintFrame(g, 294 + (GameState.frameCounter % 3), 29, 36, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 294 + (GameState.frameCounter % 3), 211, 36, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 294 + (GameState.frameCounter % 3), 120, 276, 0, 0, 0);
                    } else {
                        GameState.iconSprite.paintFrame(g, 332, 14, 34, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 332, 27, 34, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 332, 40, 34, 0, 0, 0);

                        GameState.iconSprite.paintFrame(g, 332, 223, 34, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 332, 210, 34, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 332, 197, 34, 0, 0, 0);

                        GameState.iconSprite.paintFrame(g, 332, 102, 273, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 165, 121, 273, 0, 0, 0);
                        GameState.iconSprite.paintFrame(g, 332, 138, 273, 0, 0, 0);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the whole-screen background, the top pill spanning x 50 to 179 and the separator line
     * at y 296.
     */
    public static void drawBackground(Graphics g, boolean footer) {
        // With footer the bottom pill is also drawn. Without it the content area is filled instead.
        GameState.drawBackground(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        // The pills are filled first and outlined in black afterwards.
        g.setColor(0xFFFFFF);
        g.fillRoundRect(50, 3, 129, 18, 9, 9);
        if (footer) {
            g.fillRoundRect(54, 300, 129, 18, 9, 9);
        }
        g.setColor(0);
        g.drawRoundRect(50, 3, 129, 18, 9, 9);
        if (footer) {
            g.drawRoundRect(54, 300, 129, 18, 9, 9);
        }
        // The content fill covers y 24 to 296, between the top bar and the separator.
        if (!footer) {
            g.setColor(GameState.colorShade);
            g.fillRect(0, 24, GameState.screenWidth, 272);
        }
        // The separator line is drawn in every case.
        g.setColor(16777215);
        g.drawLine(0, 296, GameState.screenWidth, 296);
    }

    /**
     * Draws the top status bar: coins, area name, timer bar and clock pill. displayedCoins moves
     * toward coins by 11 while the gap is above 11 and then by 1, forcing a full repaint on each
     * step. Example: 0 to 25 shows 11, 22, 23, 24, 25.
     */
    public static void drawStatus(Graphics g) {
        // A change in the clock text sets displayFlags[3] so only the clock pill is repainted.
        if (GameState.lastClockText == null || !GameState.lastClockText.equals(ScreenRenderer.getClockText())) {
            // getClockText is called again here rather than the value compared above being reused.
            GameState.lastClockText = ScreenRenderer.getClockText();
            GameState.displayFlags[3] = true;
        }
        // The counter is frozen on menu screens and catches up once play resumes.
        if (!GameState.isMenuScreen(GameState.stateVars[0])) {
            // Each change sets redrawAll, so the whole bar is repainted on the next block.
            if (GameState.displayedCoins < GameState.coins) {
                if (Math.abs(GameState.coins - GameState.displayedCoins) > 11) {
                    GameState.displayedCoins += 11;
                } else {
                    GameState.displayedCoins++;
                }
                GameState.redrawAll = true;
            } else if (GameState.displayedCoins > GameState.coins) {
                if (Math.abs(GameState.coins - GameState.displayedCoins) > 11) {
                    GameState.displayedCoins -= 11;
                } else {
                    GameState.displayedCoins--;
                }
                GameState.redrawAll = true;
            }
        }
        // A full repaint also schedules the clock pill, since drawBackground covers it.
        if (GameState.redrawAll) {
            drawBackground(g, true);
            GameState.font.setPalette(1);
            GameState.iconSprite.paintFrame(g, 0, 8, 12, 0, 0, 0);
            GameState.font.drawString(g, "_" + GameState.displayedCoins + "_", 17, 12, 6);
            // The area name is shown only for areaType 0.
            if (GameState.areaType == 0) {
                GameState.font.drawString(g, "_" + GameState.getText(GameState.gameText, GameState.areaNames[GameState.areaIndex]) + "_", 120, 12, 3);
            }
            GameState.displayFlags[3] = true;
        }
        // Timer bar runs each call. It hides itself in some states when a target is selected.
        drawTimerBar(g);
        // Clock pill is repainted only when flagged, then the flag is cleared.
        if (GameState.displayFlags[3]) {
            GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0);
            g.fillRoundRect(184, 2, 56, 20, 10, 10);
            g.setColor(GameState.colorAccent);
            g.fillRoundRect(186, 4, 52, 16, 8, 8);
            g.setColor(16777215);
            g.fillRoundRect(187, 5, 50, 4, 3, 3);
            g.setColor(GameState.colorHighlight);
            g.fillRoundRect(187, 12, 50, 7, 3, 3);
            GameState.font.setPalette(1);
            GameState.font.drawString(g, "_" + ScreenRenderer.getClockText() + "_", 213, 12, 3);
            GameState.displayFlags[3] = false;
        }
    }

    /**
     * Draws a rounded panel: black shadow offset 3 px, fill, inner area outlined in lineColor.
     * Selected adds three stepped bands inside. Otherwise the inner area gets a lineColor fill
     * partly covered by a shadeColor copy.
     */
    private static void drawPanelBox(Graphics g, int x, int y, int w, int h, int fillColor, int lineColor, int innerColor, int shadeColor, boolean selected) {
        g.setColor(0x000000);
        // Shadow uses the full-size panel moved 3 px right and down, so 3 px of it show past the
        // fill.
        g.fillRoundRect(x + 4, y + 4, w - 2, h - 2, 10, 10);
        g.setColor(fillColor);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
        g.setColor(innerColor);
        g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 8, 8);
        g.setColor(lineColor);
        g.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 8, 8);

        // Selected panels ignore shadeColor and use fixed band colours.
        if (selected) {
            g.setColor(5008116);
            g.fillRoundRect(x + 6, y + 6, w - 11, h - 11, 4, 4);
            g.setColor(lineColor);
            g.drawRoundRect(x + 6, y + 6, w - 11, h - 11, 4, 4);

            {
                // Example: height 28 gives band = 5, so the three bands start 0, 5 and 10 px in.
                int band = (h - 11) / 3;
                GameState.setClip(g, x + 6, y + 6, w - 12, h - 12);
                g.setColor(6060788);
                g.fillRoundRect(x + 6 + band, y + 6 + band, w - 11, h - 11, 4, 4);
                g.setColor(9742068);
                g.fillRoundRect(x + 6 + (band << 1), y + 6 + (band << 1), w - 11, h - 11, 4, 4);
            }

            // The clip is restored to the full screen, not to any earlier clip.
            GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        } else {
            // The colour is still lineColor from the outline, so the inner area is filled with it.
            // The shade copy then moves 10 px right and 3 px down, leaving a lineColor edge on the
            // top and left.
            g.fillRoundRect(x + 6, y + 6, w - 11, h - 11, 4, 4);
            GameState.setClip(g, x + 6, y + 6, w - 12 - 1, h - 12 - 1);
            g.setColor(shadeColor);
            g.fillRoundRect(x + 10 + 6, y + 9, w - 12, h - 12, 4, 4);

            GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        }
    }

    /**
     * Draws a tab with fill above, the lower colour in its bottom half, a highlight line and a
     * border, then a bottom line for styles 0 and 1 or a drop shadow for style 2, and a right-hand
     * shadow. Other styles keep the general colours set first.
     */
    private static void drawTab(Graphics g, int x, int y, int w, int h, int style) {
        int fill = GameState.colorLight;
        int lower = GameState.colorMid;
        int line = GameState.colorHighlight;
        int border = GameState.colorDark;
        // Each style has its own set of four GameState colours.
        switch (style) {
            case 0:
                fill = GameState.tab0Fill;
                lower = GameState.tab0Lower;
                line = GameState.tab0Line;
                border = GameState.tab0Border;
                break;
            case 1:
                fill = GameState.tab1Fill;
                lower = GameState.tab1Lower;
                line = GameState.tab1Line;
                border = GameState.tab1Border;
                break;
            case 2:
                fill = GameState.tab2Fill;
                lower = GameState.tab2Lower;
                line = GameState.tab2Line;
                border = GameState.tab2Border;
                break;
        }
        // displayFlags[8] pulses the tab. pulse rises 0 to 5 and falls back over 10 frames (frame
        // 7 gives 3), blending fill toward line.
        if (GameState.displayFlags[8]) {
            int pulse = GameState.frameCounter % 10;
            if (pulse > 4) {
                pulse = 10 - pulse;
            }
            g.setColor(blendColor(fill, line, pulse, 5));
        } else {
            g.setColor(fill);
        }
        g.fillRect(x, y, w, h);
        // The lower half pulses toward the fill colour by the same amount.
        if (GameState.displayFlags[8]) {
            int pulse = GameState.frameCounter % 10;
            if (pulse > 4) {
                pulse = 10 - pulse;
            }
            g.setColor(blendColor(lower, fill, pulse, 5));
        } else {
            g.setColor(lower);
        }
        // Bottom half, inset 2 px on the left.
        g.fillRect(x + 2, y + (h >> 1), w - 2, h >> 1);
        g.setColor(line);
        g.drawLine(x + 2, y + 1, x + w - 2, y + 1);
        // The outer border always uses tab2Border, whatever the style.
        g.setColor(GameState.tab2Border);
        g.drawRect(x, y, w, h);

        // Styles 0 and 1 get an inner bottom line. Style 2 gets a shadow strip under the tab.
        if (style < 2) {
            g.setColor(border);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        } else {
            g.setColor(GameState.colorShadow);
            g.fillRect(x + 4, y + h + 1, w - 2, 2);
        }
        // The right-hand shadow is 2 px wide and h + 2 tall.
        g.setColor(GameState.colorShadow);
        g.fillRect(x + w + 1, y, 2, h + 2);
    }

    /**
     * Loads style values 2 to 5. Presets 1 to 4 read stylePresets[preset][0..3], preset 0 reads
     * saveData 1504 to 1507, and any other value reads savedLook entries 2 to 5.
     */
    public static void applyPreset(int preset) {
        switch (preset) {
            default:
                // Values outside 0–4 restore the look saved at openLookEditor.
                GameState.styleValues[2] = GameState.savedLook[2];
                GameState.styleValues[3] = GameState.savedLook[3];
                GameState.styleValues[4] = GameState.savedLook[4];
                GameState.styleValues[5] = GameState.savedLook[5];
                break;
            // Presets 1 to 4 share one table, and preset 0 has its own saved source.
            case 1:
            case 2:
            case 3:
            case 4:
                GameState.styleValues[2] = GameState.stylePresets[preset][0];
                GameState.styleValues[3] = GameState.stylePresets[preset][1];
                GameState.styleValues[4] = GameState.stylePresets[preset][2];
                GameState.styleValues[5] = GameState.stylePresets[preset][3];
                break;
            case 0:
                GameState.styleValues[2] = GameState.saveData[1504];
                GameState.styleValues[3] = GameState.saveData[1505];
                GameState.styleValues[4] = GameState.saveData[1506];
                GameState.styleValues[5] = GameState.saveData[1507];
                break;
        }
    }

    /**
     * Row 1's action. It picks random values for style entries 3 and 5, skipping the npcTable
     * values, then takes entries 2 and 4 from two separately chosen unlocked presets.
     */
    private static void randomize() {
        int value = 0;
        // j 0 fills entry 3 against npcTable field 5, and j 1 fills entry 5 against field 7.
        for (int j = 0; j < 2; j++) {
            int field = 0;
            do {
                if (j == 0) {
                    field = 5;
                } else {
                    field = 7;
                }
                // The mask clears the sign bit so the remainder is 0..15. Values equal to the same
                // field of the first two 207-byte npcTable records (offsets 6/213 and 8/215) are
                // rejected. updateLookEditor applies the same exclusions to rows 3 and 5.
                value = (GameState.random.nextInt() & 2147483647) % 16;
            } while (value == GameState.npcTable[1 + field] || value == GameState.npcTable[208 + field]);

            // Stored in both styleValues and currentLook at the same index.
            GameState.styleValues[3 + j * 2] = GameState.currentLook[3 + j * 2] = (byte) value;

        }

        // The preset draws for entry 2 and entry 4 are independent, so they can come from
        // different presets.
        int preset = 0;
        // Repeats until it hits an unlocked preset. It ends because openLookEditor always sets
        // presetUnlocked[0].
        do {
            preset = (GameState.random.nextInt() & 2147483647) % 5;
        } while (!GameState.presetUnlocked[preset]);
        // Only field 0 of the preset is used for entry 2.
        GameState.styleValues[2] = GameState.stylePresets[preset][0];
        // A second draw chooses the preset whose field 2 fills entry 4.
        do {
            value = (GameState.random.nextInt() & 2147483647) % 5;
        } while (!GameState.presetUnlocked[value]);
        GameState.styleValues[4] = GameState.stylePresets[value][2];
    }

    /**
     * On rows 2 to 5, erases two 20 x 12 cells and draws bouncing circular arrows either side of
     * rowY[styleRow]. Rows 0 and 1 get none here. Rows 2 and 4 show them only if at least one of
     * presets 1 to 4 is unlocked.
     */
    private static void drawRowArrows(Graphics g) {
        int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
        // rowY holds values only for rows 0 and 2 to 5, set in initRowY.
        if (GameState.styleRow >= 2) {
            for (int j = 1; j < 5; j++) {
                if (GameState.styleRow == 2 || GameState.styleRow == 4) {
                    if (GameState.presetUnlocked[j]) {
                        g.setColor(16777152);
                        // Erases the cells the arrows bounce across before redrawing them.
                        g.fillRect(95, GameState.rowY[GameState.styleRow] - 7, 20, 12);
                        g.fillRect(205, GameState.rowY[GameState.styleRow] - 7, 20, 12);
                        drawCircleArrow(g, 105 - bounce, GameState.rowY[GameState.styleRow], 12, 3, 6, GameState.tab1Lower, 16382948);
                        drawCircleArrow(g, 210 + bounce, GameState.rowY[GameState.styleRow], 12, 1, 6, GameState.tab1Lower, 16382948);
                    }
                } else if (GameState.styleRow != 2 && GameState.styleRow != 4) {
                    g.setColor(16777152);
                    g.fillRect(95, GameState.rowY[GameState.styleRow] - 7, 20, 12);
                    g.fillRect(205, GameState.rowY[GameState.styleRow] - 7, 20, 12);
                    drawCircleArrow(g, 105 - bounce, GameState.rowY[GameState.styleRow], 12, 3, 6, GameState.tab1Lower, 16382948);
                    drawCircleArrow(g, 210 + bounce, GameState.rowY[GameState.styleRow], 12, 1, 6, GameState.tab1Lower, 16382948);
                }
            }
        }
    }

    /**
     * Loads resource 94 on each call, then paints the player in frame previewFrame at (50, 232).
     */
    private static void drawPlayerPreview(Graphics g) {
        GameState.loadResource(94);
        Sprite2.player.paint(g, GameState.previewFrame, GameState.saveData[0], 50, 232);
    }

    /**
     * Draws the preset header on GameState.graphics, the off-screen buffer. Preset names are
     * menuText 115 to 119 for styleValues[0] values 0 to 4 and 120 otherwise, and a lock icon
     * appears at both ends when the preset is locked.
     */
    private static void drawPresetHeader() {
        int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
        GameState.font.setPalette(1);
        // On row 0 the bounce cells are cleared and the header bar uses its highlighted form.
        if (GameState.styleRow == 0) {
            GameState.graphics.setColor(GameState.colorShade);
            GameState.graphics.fillRect(12 + bounce, 30, 12, 12);
            GameState.graphics.fillRect(212 - bounce, 30, 12, 12);
            ScreenRenderer.drawHeaderBar(GameState.graphics, 39, 30, 160, 18, true, 70);
        } else {
            ScreenRenderer.drawHeaderBar(GameState.graphics, 39, 30, 160, 18, false, 70);
        }
        String label;
        // styleValues[0] must be 0 to 4 for the presetUnlocked lookup below.
        switch (GameState.styleValues[0]) {
            case 0:
                label = GameState.getText(GameState.menuText, 115);
                break;
            case 1:
                label = GameState.getText(GameState.menuText, 116);
                break;
            case 2:
                label = GameState.getText(GameState.menuText, 117);
                break;
            case 3:
                label = GameState.getText(GameState.menuText, 118);
                break;
            case 4:
                label = GameState.getText(GameState.menuText, 119);
                break;
            default:
                label = GameState.getText(GameState.menuText, 120);
                break;
        }

        GameState.font.drawString(GameState.graphics, label, 154, 36, 1);

        GameState.font.drawString(GameState.graphics, GameState.getText(GameState.menuText, 121), 72, 36, 1);
        // presetUnlocked has at least five entries, filled by openLookEditor.
        if (!GameState.presetUnlocked[GameState.styleValues[0]]) {
            GameState.iconSprite.paintFrame(GameState.graphics, 286, 15, 39, 0, 0, 0);
            GameState.iconSprite.paintFrame(GameState.graphics, 286, 225, 39, 0, 0, 0);
        }
    }

    /**
     * Draws the panel with two wheel boxes. Box 0 shows styleValues[2] with a wheel for [3], and
     * box 1 shows [4] with a wheel for [5]. The panel frame is painted only on redraw or style
     * change, and the boxes every frame.
     */
    private static void drawStyleWheels(Graphics g) {
        // styleDirty or styleChanged equal to 1 also repaint the frame.
        if (GameState.redrawAll || GameState.styleDirty == 1 || GameState.styleChanged == 1) {
            g.setColor(0x000000);
            g.fillRoundRect(12, 94, 216, 175, 9, 9);

            g.setColor(GameState.colorHighlight);
            g.fillRoundRect(13, 95, 214, 173, 8, 8);
            g.setColor(16777215);
            g.fillRoundRect(13, 95, 214, 14, 8, 8);
            g.setColor(GameState.colorLight);
            g.fillRect(13, 100, 214, 7);
            g.setColor(GameState.colorMid);
            g.fillRect(13, 106, 214, 7);
        }
        // Labels are menuText 113 and 114 for the two boxes.
        String labels[] = {GameState.getText(GameState.menuText, 113), GameState.getText(GameState.menuText, 114)};
        GameState.font.setPalette(1);
        for (int box = 0; box < 2; box++) {

            // Each box is two 22 px strips, and both are cleared here.
            g.setColor(10408182);
            g.fillRect(88, 149 + (box * 44 - 4), 138, 22);
            g.setColor(16777152);
            // styleRow - 2 >> 1 parses as (styleRow - 2) >> 1, so rows 2 and 3 light box 0 and
            // rows 4 and 5 box 1. Even rows light the upper strip and odd rows the lower. Example:
            // row 5 gives box 1, lower strip.
            if (GameState.styleRow > 0 && GameState.styleRow - 2 >> 1 == box) {
                if (GameState.styleRow % 2 == 0) {
                    g.fillRect(88, 149 + (box * 44 - 4), 138, 22);
                } else {
                    g.fillRect(88, 149 + (box * 44 - 4) + 22, 138, 22);
                }
            }
            int value = 0;
            int row = 0;
            // The number shown is remapped from the stored value. Only the label changes, not the
            // stored value.
            switch (box) {
                case 0:
                    value = GameState.styleValues[2];
                    row = 3;
                    // With saveData[0] 1, stored 2 shows as 1 and 3 as 2.
                    if (GameState.saveData[0] == 1) {
                        switch (value) {
                            case 2:
                                value = 1;
                                break;
                            case 3:
                                value = 2;
                                break;
                        }
                    } else {
                        // Otherwise box 0 shows a stored 15 as 3.
                        switch (value) {
                            case 15:
                                value = 3;
                                break;
                        }
                    }
                    break;
                case 1:
                    value = GameState.styleValues[4];
                    row = 5;
                    if (GameState.saveData[0] == 1) {
                        switch (value) {
                            case 2:
                                value = 1;
                                break;
                            case 3:
                                value = 2;
                                break;
                        }
                    }
                    break;
            }
            // The text is centred at x 155 in the upper strip.
            GameState.font.drawString(g, labels[box] + " " + value, 155, 149 + box * 44 + 11 - 5, 3);
            // The wheel below shows 16 entries, 5 visible, centred on the row 3 or row 5 value.
            drawTilesAlt(g, 147, 148 + box * 44 + 22, 16, 5, 15, GameState.styleValues[row]);

        }

    }

    /**
     * The confirm row is drawn by ScreenRenderer with its first argument set to true.
     */
    private static void drawConfirmRow() {
        ScreenRenderer.drawStartRow(true);
    }

    /**
     * Full-screen background without the footer pill, then menuText 115 as the title.
     */
    private static void drawWelcome(Graphics g) {
        drawBackground(g, false);
        GameState.font.setPalette(1);
        GameState.font.drawString(g, GameState.getText(GameState.menuText, 115), 118, 10, 1);
    }

    /**
     * Per-frame painter for the look editor. The background comes only on full redraw, the header
     * on row 0 or full redraw and the confirm row on row 1 or full redraw. Wheels, preview, row
     * arrows and soft keys are drawn every frame.
     */
    public static void drawLookEditor(Graphics g) {
        // Background first, so everything drawn after sits on top of it.
        if (GameState.redrawAll) {
            drawWelcome(g);
        }
        // Only row 0 animates the header's side icons, so the header repaints each frame on that
        // row.
        if (GameState.styleRow == 0 || GameState.redrawAll) {
            drawPresetHeader();
            int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
            if (GameState.styleRow == 0) {
                GameState.iconSprite.paintFrame(g, 355, 112 - bounce, 39, 0, 0, 0);
                GameState.iconSprite.paintFrame(g, 355, 200 + bounce, 39, 1, 0, 0);
            }
        }
        // The confirm row repaints every frame while it is the current row.
        if (GameState.styleRow == 1 || GameState.redrawAll) {
            drawConfirmRow();
        }
        // Wheels, preview and arrows draw after the header so they sit on top.
        drawStyleWheels(g);
        drawPlayerPreview(g);
        drawRowArrows(g);
        drawHud(g);
    }

    /**
     * Works out four part sprite ids from a 10-byte look and loads the ones row needs. Rows 0 and
     * 1 load all parts, rows 2 and 3 parts 1 and 2, and rows 4 and 5 part 3. Look bytes 4 to 7 are
     * copied into both the player's params and saveData, and the player is refreshed.
     */
    private static void loadLookParts(int row, byte look[]) {
        byte variant = look[0];
        // look[0] picks base ids 28, 33, 39, 45 when 0 and 50, 55, 60, 65 otherwise. Example:
        // variant 0 with look[2] 3 gives part 31.
        int part0 = (variant == 0 ? 28 : 50) + look[2];
        // Parts 1 and 2 add the pair at offsets look[4] * 2 and look[4] * 2 + 1 in the variant's
        // offset table.
        int part1 = (variant == 0 ? 33 : 55) + (variant == 0 ? GameState.baseOffsets[look[4] << 1] : GameState.altOffsets[look[4] << 1]);
        int part2 = (variant == 0 ? 39 : 60) + (variant == 0 ? GameState.baseOffsets[(look[4] << 1) + 1] : GameState.altOffsets[(look[4] << 1) + 1]);
        int part3 = (variant == 0 ? 45 : 65) + look[6];
        // The look is applied to the player before the part sprites are loaded.
        Sprite2.player.applyLook(look, 0);
        // Rows 0 and 1 fall through into the part 3 case, so they load all four parts.
        switch (row) {
            case 0:
            case 1:
                Sprite2.loadPart(part0);
                // params 2 and 3 come from saveData, not from look.
                Sprite2.player.params[2] = GameState.saveData[2];
                Sprite2.player.params[3] = GameState.saveData[3];
                // loadedParts lists the part ids in use, so freeUnusedParts keeps them. Every
                // loadPart here must be paired with the matching loadedParts entry.
                GameState.loadedParts[0] = part0;
                Sprite2.loadPart(part1);
                Sprite2.loadPart(part2);
                Sprite2.player.params[4] = GameState.saveData[4] = look[4];
                Sprite2.player.params[5] = GameState.saveData[5] = look[5];
                GameState.loadedParts[1] = part1;
                GameState.loadedParts[2] = part2;
                // fall through
            case 4:
            case 5:
                Sprite2.loadPart(part3);
                Sprite2.player.params[6] = GameState.saveData[6] = look[6];
                Sprite2.player.params[7] = GameState.saveData[7] = look[7];
                GameState.loadedParts[3] = part3;
                break;
            // Rows 2 and 3 load only the two parts tied to look[4].
            case 2:
            case 3:
                Sprite2.loadPart(part1);
                Sprite2.loadPart(part2);
                Sprite2.player.params[4] = GameState.saveData[4] = look[4];
                Sprite2.player.params[5] = GameState.saveData[5] = look[5];
                GameState.loadedParts[1] = part1;
                GameState.loadedParts[2] = part2;
                break;
        }
        // Refreshes the player once the part ids and params are in place.
        GameState.refreshPlayer();
    }

    /**
     * Steps styleValues[row] by direction and wraps within 0..count-1. Row 0 accepts the first
     * value it reaches and only marks a locked preset. Rows 2 and 4 skip entries whose
     * availability flag is false.
     */
    private static int nextIndex(int row, int count, int direction) {
        // Starts from the row's current value, so the first candidate is one step away.
        int index = GameState.styleValues[row];
        boolean found = false;
        // Ends only for rows 0, 2 and 4, and for rows 2 and 4 only if at least one entry is
        // available. openLookEditor always unlocks preset 0, which marks that preset's entries
        // available.
        do {
            if (found) {
                break;
            }
            // Example: count 5, index 4, direction 1 wraps to 0.
            index += direction;
            if (index > count - 1) {
                index = 0;
            } else if (index < 0) {
                index = count - 1;
            }
            // Row 0 always accepts the first step. Rows 2 and 4 keep stepping past unavailable
            // entries.
            switch (row) {
                case 0:
                    found = true;
                    // A locked preset is still returned. The flag only marks it as locked.
                    if (!GameState.presetUnlocked[index]) {
                        Sprite2.lockedPreset = true;
                    }
                    break;
                case 2:
                    if (GameState.secondRowAvailable[index]) {
                        found = true;
                    }
                    break;
                case 4:
                    if (GameState.fourthRowAvailable[index]) {
                        found = true;
                    }
                    break;
            }
        } while (true);
        // For rows 2 and 4, index is an available entry in 0 to count - 1.
        return index;
    }

    /**
     * Per-frame input for the look editor. The 8192 bit leaves without keeping changes, the 4096
     * bit (or 262144 off row 1) goes to confirm screen 27, and other bits move between rows 0 to 5
     * or set a direction. A direction changes the current row's value, reloads the affected parts,
     * frees unused parts and saves the player.
     */
    public static void updateLookEditor() {
        int direction = 0;

        // Leaving through this bit clears styleConfirmed, so reset puts back the look saved on
        // entry.
        if ((GameState.keysPressed & 8192) > 0) {
            GameState.redrawAll = true;
            GameState.styleConfirmed = false;
            // reset runs before the screen change, so the parts are restored first.
            reset();
            ScreenRenderer.setScreen(2);
        } else if ((GameState.keysPressed & 4096) > 0 || ((GameState.keysPressed & 262144) > 0 && GameState.styleRow != 1)) {
            // Confirming requires the current preset to be unlocked.
            if (GameState.presetUnlocked[GameState.styleValues[0]]) {
                GameState.redrawAll = true;
                ScreenRenderer.setScreen(27);
            }
        } else if ((GameState.keysPressed & 131328) > 0) {
            // Row change repaints the whole editor.
            GameState.redrawAll = true;
            GameState.styleRow++;
            if (GameState.styleRow >= 6) {
                GameState.styleRow = 0;
            }
            // With a locked preset, moving forward past row 1 wraps to row 0 and moving back
            // clamps to row 1, so only rows 0 and 1 can be reached.
            if (!GameState.presetUnlocked[GameState.styleValues[0]]) {
                if (GameState.styleRow > 1) {
                    GameState.styleRow = 0;
                }
            }
        } else if ((GameState.keysPressed & 16388) > 0) {
            GameState.redrawAll = true;
            GameState.styleRow--;
            if (GameState.styleRow < 0) {
                GameState.styleRow = 5;
            }
            // Same lock rule when moving back.
            if (!GameState.presetUnlocked[GameState.styleValues[0]]) {
                if (GameState.styleRow > 1) {
                    GameState.styleRow = 1;
                }
            }
        } else {
            // 65600 steps forward on every row but 1. 262176 steps forward only on row 1. 32784
            // steps back off row 1.
            if ((GameState.keysPressed & 65600) > 0) {
                if (GameState.styleRow != 1) {
                    direction = 1;
                }
            } else if ((GameState.keysPressed & 262176) > 0) {
                // Row 1 can only step forward.
                if (GameState.styleRow == 1) {
                    direction = 1;
                }
            } else if ((GameState.keysPressed & 32784) > 0 && GameState.styleRow != 1) {
                direction = -1;
            }
        }

        // With a locked preset, only rows 0 and 1 accept a change.
        if (direction != 0 && GameState.styleRow != 0 && GameState.styleRow != 1 && !GameState.presetUnlocked[GameState.styleValues[0]]) {
            direction = 0;
        }

        // All value changes below run only for a non-zero direction.
        if (direction != 0) {
            boolean randomized = false;
            boolean presetChosen = false;
            // Marks the wheels for a frame repaint on the next draw.
            GameState.styleChanged = 1;
            // Records the row being changed.
            GameState.lastStyleRow = GameState.styleRow;
            // Cleared so nextIndex on row 0 can flag the preset it lands on.
            Sprite2.lockedPreset = false;
            switch (GameState.styleRow) {
                case 0:
                    GameState.redrawAll = true;
                    presetChosen = true;
                    // Row 0 steps through the five presets and loads the chosen one's style
                    // values.
                    GameState.portraitIndex = GameState.styleValue = nextIndex(GameState.styleRow, 5, direction);
                    GameState.styleValues[GameState.styleRow] = GameState.styleValue;
                    applyPreset(GameState.styleValue);
                    break;
                case 1:
                    GameState.redrawAll = true;
                    // Records the stepped value, but randomize writes the style values for row 1.
                    GameState.styleValue = GameState.styleValues[GameState.styleRow] + direction;
                    randomized = true;
                    // Row 1 randomizes the look.
                    randomize();
                    break;
                case 2:
                    // Rows 2 and 4 skip entries their availability array marks false.
                    GameState.styleValue = nextIndex(GameState.styleRow, GameState.secondRowAvailable.length, direction);
                    break;
                case 3:
                    // Row 3 steps within 0 to 15, skipping npcTable values.
                    GameState.styleValue = GameState.styleValues[GameState.styleRow];
                    // Rows 3 and 5 wrap within 0..15 and skip the values reserved by the two
                    // npcTable records, the same rule randomize uses.
                    do {
                        GameState.styleValue += direction;
                        if (GameState.styleValue > 15) {
                            GameState.styleValue = 0;
                        }
                        if (GameState.styleValue < 0) {
                            GameState.styleValue = 15;
                        }
                    } while (GameState.styleValue == GameState.npcTable[6] || GameState.styleValue == GameState.npcTable[213]);
                    break;
                case 4:
                    GameState.styleValue = nextIndex(GameState.styleRow, GameState.fourthRowAvailable.length, direction);
                    break;
                case 5:
                    // Row 5 is the same as row 3, using npcTable bytes 8 and 215.
                    GameState.styleValue = GameState.styleValues[GameState.styleRow];
                    do {
                        GameState.styleValue += direction;
                        if (GameState.styleValue > 15) {
                            GameState.styleValue = 0;
                        }
                        if (GameState.styleValue < 0) {
                            GameState.styleValue = 15;
                        }
                    } while (GameState.styleValue == GameState.npcTable[8] || GameState.styleValue == GameState.npcTable[215]);
                    break;
            }
            // Rows 0 and 1 have already stored their own result: row 0 through nextIndex and
            // applyPreset, row 1 through randomize.
            if (!randomized && !presetChosen) {
                GameState.styleValues[GameState.styleRow] = GameState.styleValue;
            }
            // Any change other than a preset choice resets the preset to 0 and the portrait to 0.
            if (!presetChosen) {
                GameState.styleValues[0] = 0;
                GameState.portraitIndex = 0;
                GameState.redrawAll = true;
            }
            // Left soft key hidden while a locked preset is selected. It shows text 5 otherwise.
            if (!GameState.presetUnlocked[GameState.styleValues[0]]) {
                GameState.rightSoftKey = 1;
                GameState.leftSoftKey = -1;
            } else {
                GameState.rightSoftKey = 1;
                GameState.leftSoftKey = 5;
            }
            // Copies styleValues[2..] into look bytes 4 onward. Example: styleValues[3] lands in
            // currentLook[5], the byte loadLookParts reads for params[5].
            for (int j = 2; j < GameState.styleValues.length; j++) {
                GameState.currentLook[4 + j - 2] = (byte) GameState.styleValues[j];
            }

            // Only the parts for the changed row are reloaded, then parts nobody references are
            // released.
            loadLookParts(GameState.styleRow, GameState.currentLook);
            // freeUnusedParts keeps parts loaded before the editor opened or listed in
            // loadedParts.
            freeUnusedParts();
            // Choosing a preset does not save the player here.
            if (!presetChosen) {
                GameState.savePlayer();
            }
            // Repeats the lock check after the parts have loaded.
            if (!GameState.presetUnlocked[GameState.styleValues[0]]) {
                GameState.leftSoftKey = -1;
            }
        }
    }

    private static void initRowY() {
        // 11 entries: state 6's editor (ScreenRenderer.initRows) uses rows up to 10 of the same array.
        GameState.rowY = new int[11];
        GameState.rowY[0] = 78;
        // Rows 2 to 5 get y 153, 175, 197 and 219. Row 1 stays 0.
        for (int i = 2; i < 6; i++) {
            GameState.rowY[i] = 149 + (i - 2) * 22 + 5 - 1;
        }

    }

    private static void freeUnusedParts() {
        // Releases part sprites 24–69 that were neither loaded before openLookEditor
        // (preloadedParts) nor referenced by loadedParts. System.gc then asks the VM to reclaim
        // them.
        for (int i = 24; i < 70; i++) {
            // A part is freed only if it was not preloaded and none of the five loadedParts
            // entries names it.
            if (!GameState.preloadedParts[i] && GameState.loadedParts[0] != i && GameState.loadedParts[1] != i && GameState.loadedParts[2] != i && GameState.loadedParts[3] != i && GameState.loadedParts[4] != i) {
                if (Sprite2.images[i] != null) {
                    Sprite2.images[i] = null;
                }
            }
        }

        // A hint to the VM to reclaim the dropped sprites.
        System.gc();
    }

    /**
     * Closes the look editor. It drops the wheel sprites, puts back the saved look unless
     * confirmed, frees unused parts, drops the availability arrays and resets the rows. After
     * this, nextIndex rows 2 and 4 must not run until openLookEditor has run again.
     */
    public static void reset() {
        Sprite2.lockedPreset = false;
        // Set to null so openLookEditor loads them again next time.
        GameState.wheelFrame = null;
        GameState.wheelLarge = null;
        GameState.wheelSmall = null;
        // Unless the style was confirmed, the look saved at openLookEditor is put back before the
        // working arrays are dropped.
        if (!GameState.styleConfirmed) {
            loadLookParts(0, GameState.savedLook);
        }
        // Runs after the restore, so the restored look's parts are in loadedParts and are kept.
        freeUnusedParts();
        // nextIndex and updateLookEditor read these arrays.
        GameState.secondRowAvailable = null;
        GameState.fourthRowAvailable = null;
        // Both row fields return to row 0 for the next opening.
        GameState.styleRow = 0;
        GameState.lastStyleRow = 0;
    }

    /**
     * Confirms the edited look (row 0 of the confirm screen 27): the editor closes keeping the new
     * look, and portraitIndex keeps the chosen preset for the caller to save.
     */
    public static void confirmLook() {
        // Set before reset so reset keeps the edited look.
        GameState.styleConfirmed = true;
        reset();
    }

    /**
     * Dresses the player in preset presetIndex outside the editor: the saved look with the preset's
     * values in bytes 4 to 7 is loaded onto the player and saved.
     */
    public static void setOutfit(int presetIndex) {
        // applyPreset fills style entries 2 to 5. Presets outside 0 to 4 read savedLook.
        applyPreset(presetIndex);
        // Copies the 10 saved look bytes, then overwrites bytes 4 to 7 with the style entries.
        for (int j = 0; j < 10; j++) {
            GameState.currentLook[j] = GameState.saveData[j];
        }
        for (int j = 2; j < GameState.styleValues.length; j++) {
            GameState.currentLook[4 + j - 2] = (byte) GameState.styleValues[j];
        }
        // Row 0 loads all four parts.
        loadLookParts(0, GameState.currentLook);
        GameState.savePlayer();
    }

    /**
     * Prepares the look editor. It reads the current preset and style entries from saveData,
     * records which part sprites were already loaded, takes matching snapshots into currentLook
     * and savedLook, loads the wheel sprites once, unlocks presets from saveData[98] and builds
     * the availability arrays for rows 2 and 4.
     */
    public static void openLookEditor() {
        // saveData[97] holds the preset index shown by the portrait and header.
        GameState.portraitIndex = GameState.styleValues[0] = GameState.saveData[97];

        // Style entries 2 to 5 mirror look bytes 4 to 7.
        GameState.styleValues[2] = GameState.saveData[4];
        GameState.styleValues[3] = GameState.saveData[5];
        GameState.styleValues[4] = GameState.saveData[6];
        GameState.styleValues[5] = GameState.saveData[7];
        // The refresh flags make the next frames repaint the top, the wheels and the bottom.
        GameState.refreshTop = 1;
        GameState.styleChanged = 1;
        GameState.refreshBottom = 1;
        GameState.styleRow = 0;

        // Cursor reset for the list shared with other screens.
        GameState.menuState[1] = 0;
        initRowY();

        // New arrays each time, so parts from an earlier session are not protected.
        GameState.loadedParts = new int[5];
        Sprite2.partFlags = new boolean[70];
        GameState.preloadedParts = new boolean[70];
        // Marks which part sprites were already loaded on entry, so freeUnusedParts never frees
        // them.
        for (int i = 24; i < 70; i++) {
            if (Sprite2.images[i] != null) {
                GameState.preloadedParts[i] = true;
            }
        }
        // currentLook is what editing changes, and savedLook is what reset restores.
        for (int i = 0; i < 10; i++) {
            GameState.currentLook[0 + i] = GameState.savedLook[0 + i] = GameState.saveData[0 + i];
        }
        // Loads every part of the saved look so the preview starts correct.
        loadLookParts(0, GameState.savedLook);

        // Loaded only if missing. reset clears them.
        if (GameState.wheelFrame == null) {
            GameState.wheelFrame = GameState.loadSprite(124, 1, false);
        }
        if (GameState.wheelLarge == null) {
            GameState.wheelLarge = GameState.loadSprite(125, 65535, false);
        }
        if (GameState.wheelSmall == null) {
            GameState.wheelSmall = GameState.loadSprite(126, 31, false);
        }

        // Player preview starts on frame 1.
        GameState.previewFrame = 1;
        GameState.styleConfirmed = false;

        // Sets the first three flags of rows 2, 4, 6 and 8, which are bits 0 to 2, 15 to 17, 30 to
        // 32 and 45 to 47. Example: row 6 index 2 is bit 32, bit 0 of flagsMid.
        for (int index = 0; index < 3; index++) {
            setRowBit(2, index, true);
        }
        for (int index = 0; index < 3; index++) {
            setRowBit(4, index, true);
        }
        for (int index = 0; index < 3; index++) {
            setRowBit(6, index, true);
        }
        for (int index = 0; index < 3; index++) {
            setRowBit(8, index, true);
        }

        // Preset 0 is always unlocked. Presets 1 to 4 follow bits 0 to 3 of saveData[98].
        GameState.presetUnlocked[0] = true;
        // Example: saveData[98] 5 unlocks presets 1 and 3.
        if ((GameState.saveData[98] & 1) == 1) {
            GameState.presetUnlocked[1] = true;
        } else {
            GameState.presetUnlocked[1] = false;
        }

        if ((GameState.saveData[98] & 2) == 2) {
            GameState.presetUnlocked[2] = true;
        } else {
            GameState.presetUnlocked[2] = false;
        }

        if ((GameState.saveData[98] & 4) == 4) {
            GameState.presetUnlocked[3] = true;
        } else {
            GameState.presetUnlocked[3] = false;
        }

        if ((GameState.saveData[98] & 8) == 8) {
            GameState.presetUnlocked[4] = true;
        } else {
            GameState.presetUnlocked[4] = false;
        }

        // Row 2 has 15 entries when saveData[0] is non-zero and 16 otherwise. Preset field 0
        // values must fit inside.
        GameState.secondRowAvailable = new boolean[GameState.saveData[0] != 0 ? 15 : 16];

        GameState.fourthRowAvailable = new boolean[5];
        // Each unlocked preset marks its own row 2 and row 4 values available. Preset 0 always
        // contributes, so each array has at least one true entry.
        for (int j = 0; j < 5; j++) {
            if (GameState.presetUnlocked[j]) {
                GameState.secondRowAvailable[GameState.stylePresets[j][0]] = true;
                GameState.fourthRowAvailable[GameState.stylePresets[j][2]] = true;
            }
        }
    }

    private static void setRowBit(int row, int index, boolean value) {
        // Each row owns 15 bits, starting at 0, 15, 30 and 45 for rows 2, 4, 6 and 8. Example: row
        // 8 with index = 2 is bit 47, which is bit 15 of flagsMid.
        int bit = index;
        if (row == 2) {
            bit += 0;
        }
        if (row == 4) {
            bit += 15;
        }
        if (row == 6) {
            bit += 30;
        }
        if (row == 8) {
            bit += 45;
        }
        // Only sets bits. A false value leaves the word unchanged, so nothing here clears a flag.
        if (bit < 32) {
            if (value) {
                GameState.flagsLow |= 1 << bit;
            }
        } else if (bit < 64) {
            if (value) {
                // bit - 32 is worked out before the shift because - binds tighter than <<.
                GameState.flagsMid |= (value ? 1 : 0) << bit - 32;
            }
        } else if (value) {
            GameState.flagsHigh |= (value ? 1 : 0) << bit - 64;
        }
    }

    /**
     * Draws the pause menu with three tabs picked by menuTab. Tab 0 shows help entries from
     * saveData[109] and [110] with an optional confirm box, tab 1 the player and five stat rows,
     * and tab 2 a scrollable list of NPCs. menuRedraw repaints everything. listRedraw,
     * tabsRefresh, titleRedraw and redrawMenu repaint parts. menuRedraw and listRedraw are cleared
     * before returning.
     */
    public static void drawPauseMenu(Graphics g) {
        int offset = 0;
        // A full repaint clears the content area below the top bar.
        if (GameState.menuRedraw == 1) {
            g.setColor(GameState.colorShade);
            g.fillRect(0, 24, GameState.screenWidth, 272);
            g.setColor(0);
            g.drawLine(0, 24, GameState.screenWidth, 24);
        }
        // Tab strip: three icons 40 px apart, the current tab filled in 16768815.
        if (GameState.menuRedraw == 1) {
            g.setColor(GameState.colorDark);
            g.fillRect(37, 30, 166, 18);
            // Icon frames 110 to 112, one per tab.
            for (int i = 0; i < 3; i++) {
                if (GameState.menuTab == i) {
                    g.setColor(16768815);
                } else {
                    g.setColor(GameState.colorShade);
                }
                g.fillRoundRect(70 + i * 40, 31, 24, 16, 2, 2);
                GameState.iconSprite.paintFrame(g, 110 + i, 70 + i * 40, 31, 0, 0, 0);
            }
        } else {
            // Without a full repaint only the two arrow cells are cleared.
            g.setColor(GameState.colorDark);
            g.fillRect(52, 34, 10, 10);
            g.fillRect(189, 34, 10, 10);
        }
        // offset runs 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 over 10 frames.
        offset = GameState.frameCounter % 10;
        if (offset > 4) {
            offset = 9 - offset;
        }
        // The arrows move apart as the offset grows.
        int leftX = 57 - offset;
        int rightX = 194 + offset;
        g.setColor(11523311);
        // Arrows point outward on either side of the tab strip.
        fillTriangle(g, leftX, 39, leftX + 4, 35, leftX + 4, 43);
        fillTriangle(g, rightX, 39, rightX - 4, 35, rightX - 4, 43);
        g.setColor(2182534);
        g.drawLine(leftX, 39, leftX + 4, 35);
        g.drawLine(rightX, 39, rightX - 4, 43);
        // Tab-specific content follows.
        switch (GameState.menuTab) {
            case 0: {
                if (GameState.menuRedraw == 1) {
                    GameState.drawTabBackground(false);
                }
                // The list stripes, detail area and cursor repaint on any of the three flags.
                if (GameState.menuRedraw == 1 || GameState.listRedraw == 1 || GameState.tabsRefresh == 1) {
                    for (int i = 0; i < 4; i++) {
                        if (i % 2 == 0) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(GameState.colorLight);
                        }
                        g.fillRect(21, 82 + i * 15, 213, 15);
                    }
                    g.setColor(GameState.colorHighlight);
                    g.fillRect(6, 169, 228, 125);
                    g.setColor(16777215);
                    g.fillRect(6, 143, 228, 6);
                    g.setColor(GameState.colorHighlight);
                    g.fillRect(6, 149, 228, 3);
                    g.setColor(GameState.colorLight);
                    g.fillRect(6, 152, 228, 16);
                    g.setColor(GameState.colorLight);
                    g.fillRect(6, 82, 14, 60);

                    // Cursor icon at y 91 + menuCursor * 15, beside the list rows.
                    int cursorY = 63 + GameState.menuCursor * 15 + 11 + 17;
                    GameState.iconSprite.paintFrame(g, 126, 11, cursorY, 0, 0, 0);
                }
                // Texts are drawn with the same flags as the stripes.
                if (GameState.menuRedraw == 1 || GameState.listRedraw == 1 || GameState.tabsRefresh == 1) {
                    GameState.font.setPalette(1);
                    int listY = 68;
                    // infoLinks are reset to -1 and infoCount counts the entries drawn.
                    for (int i = 0; i < 5; i++) {
                        GameState.infoLinks[i] = -1;
                    }
                    GameState.infoCount = 0;

                    // Each help entry uses three consecutive ids. The first is the row heading and
                    // the detail title, the second the wrapped text under the row, and the third
                    // the text in the lower area. Example: saveData[109] 2 uses 6, 7 and 8.
                    int textIndex = GameState.saveData[109] * 3;
                    GameState.font.drawString(g, GameState.getText(GameState.helpText, textIndex), 24, listY + GameState.infoCount * 15 + 17 + 3, 4);

                    String text = GameState.getText(GameState.helpText, textIndex + 1);
                    // Wrapped to 200 px under the row heading.
                    text = GameState.font.wrapText(text, 200);
                    GameState.font.drawWrapped(g, text, 30, listY + (GameState.infoCount * 15 + 17) + 17, 20);
                    GameState.infoCount++;
                    // A second entry from textExtra is shown unless saveData[110] is 127.
                    if (GameState.saveData[110] != 127) {
                        textIndex = GameState.saveData[110] * 3;
                        GameState.font.drawString(g, GameState.getText(GameState.textExtra, textIndex), 24, listY + GameState.infoCount * 15 + 17 + 3, 4);
                        text = GameState.getText(GameState.textExtra, textIndex + 1);
                        GameState.font.drawString(g, text, 30, listY + (GameState.infoCount * 15 + 17) + 17, 4);
                        GameState.infoCount++;
                    }

                    // The detail area shows the entry under the cursor. Cursor 1 assumes a second
                    // entry exists.
                    if (GameState.menuCursor == 0) {
                        textIndex = GameState.saveData[109] * 3;

                        GameState.font.drawString(g, GameState.getText(GameState.helpText, 180) + GameState.getText(GameState.helpText, textIndex), 15, 158, 4);

                        text = GameState.getText(GameState.helpText, textIndex + 2);
                        text = GameState.font.wrapText(text, 215);
                        GameState.font.drawString(g, text, 15, 178, 4);
                    } else if (GameState.menuCursor == 1) {
                        textIndex = GameState.saveData[110] * 3;
                        GameState.font.drawString(g, GameState.getText(GameState.helpText, 180) + GameState.getText(GameState.textExtra, textIndex), 15, 158, 4);
                        text = GameState.getText(GameState.textExtra, textIndex + 2);
                        text = GameState.font.wrapText(text, 215);
                        GameState.font.drawString(g, text, 15, 178, 4);
                    }
                }
                // Cleared whether or not anything was drawn.
                GameState.listRedraw = 0;
                // The confirm box draws when it is open and has a redraw pending. It holds
                // helpText 181 as title and 182 and 183 as choices.
                if (GameState.confirmOpen == 1 && (GameState.confirmRedraw == 1 || GameState.menuRedraw == 1)) {
                    GameState.font.setPalette(0);
                    g.setColor(GameState.colorBackground);
                    g.fillRect(20, 90, 201, 63);
                    g.setColor(GameState.colorAccent);
                    g.drawLine(20, 90, 20, 153);
                    g.drawLine(20, 153, 221, 153);
                    g.drawLine(221, 153, 221, 90);
                    // The drawPanel layers frame the title and the two choice bars.
                    drawPanel(g, 30, 80, 180, 21, GameState.colorAccent, GameState.colorAccentDark, -1);
                    drawPanel(g, 36, 107, 160, 17, GameState.colorAccentDark, GameState.colorAccent, GameState.colorAccentLight);
                    drawPanel(g, 36, 128, 160, 17, GameState.colorAccentDark, GameState.colorAccent, GameState.colorAccentLight);
                    // Highlight bar: confirmChoice 0 sits at y 107 and 1 at y 128.
                    drawPanel(g, 36, 80 + (GameState.confirmChoice + 1) * 21 + 6, 160, 17, GameState.colorAccentDark, GameState.colorAccentLight, GameState.colorAccent);
                    drawPanel(g, 36, 80 + (GameState.confirmChoice + 1) * 21 + 6 + 4, 2, 9, GameState.colorAccentDark, -1, -1);
                    GameState.font.drawString(g, GameState.getText(GameState.helpText, 181), 120, 85, 1);
                    GameState.font.drawString(g, GameState.getText(GameState.helpText, 182), 46, 111, 4);
                    GameState.font.drawString(g, GameState.getText(GameState.helpText, 183), 46, 132, 4);
                    // The chosen option is drawn again in palette 1 over its palette 0 copy.
                    GameState.font.setPalette(1);
                    if (GameState.confirmChoice == 0) {
                        GameState.font.drawString(g, GameState.getText(GameState.helpText, 182), 46, 111, 4);
                    } else {
                        GameState.font.drawString(g, GameState.getText(GameState.helpText, 183), 46, 132, 4);
                    }
                    GameState.font.setPalette(0);
                }
                break;
            }

            case 1: {
                // Tab 1 redraws its background and gradient only on a full repaint.
                if (GameState.menuRedraw == 1) {
                    GameState.drawTabBackground(true);
                    drawGradientBox(6, 82, 82, 189, 464436, 537191, 0, false, false);
                }

                // Stripes and the player are repainted each frame.
                ScreenRenderer.drawStripes(g, 468819, 10593895, 6, 82, 82, 171, 32, 16);
                Sprite2.player.paint(g, 1, GameState.saveData[0], 46, 254);
                // Stat rows repaint on a full or list redraw.
                if (GameState.menuRedraw == 1 || GameState.listRedraw == 1) {
                    for (int i = 0; i < 5; i++) {
                        // Rows start at partyCursor and wrap modulo statCount. Example: cursor 3
                        // with 8 stats shows stats 3 to 7. i % 2 alternates the stripe colour.
                        drawStatBarCompact(g, 89, 80 + i * GameState.statRowHeight + 2,
                                (i + GameState.partyCursor) % GameState.statCount, i % 2);
                    }
                    // The scrollbar column follows the saveData[0] scheme.
                    if (GameState.saveData[0] == 0) {
                        g.setColor(4561099);
                    } else {
                        g.setColor(13387174);
                    }
                    g.fillRect(220, 82, 14, 213);
                    GameState.listRedraw = 0;
                }
                // Scroll arrow frames 216 to 220 and 211 to 215 step every 2 frames.
                GameState.iconSprite.paintFrame(g, 216 + ((GameState.frameCounter % 10) >> 1), 220, 82, 0, 0, 0);
                GameState.iconSprite.paintFrame(g, 211 + ((GameState.frameCounter % 10) >> 1), 220, 295, 0, 0, 0);
                break;
            }

            case 2: {
                // Counts for the three header icons: marked positive, unmarked positive and zero
                // or below.
                int unmarkedCount = 0;
                int nonPositiveCount = 0;
                int markedCount = 0;
                int count = 0;
                // NPC records in npcTable are 207 bytes each. The list is rebuilt every frame from
                // the per-NPC 19-byte save records at saveData[150 + n * 19].
                int npcCount = GameState.npcTable.length / 207;
                // The list is rebuilt each frame. Entry [0] is the NPC id, or -1 when not listed,
                // and entry [1] its affection.
                GameState.npcList = new int[npcCount][2];
                for (int i = 0; i < npcCount; i++) {
                    GameState.npcList[i][0] = -1;
                }
                for (int npc = 0; npc < npcCount; npc++) {
                    // Byte 0 of each 19-byte record is the affection value shown by drawBar.
                    byte affection = GameState.saveData[150 + npc * 19];
                    boolean listed = false;
                    // Bit 0x20 of byte 16 decides whether the NPC appears at all.
                    if ((GameState.saveData[150 + npc * 19 + 16] & 0x20) == 32) {
                        listed = true;
                    }
                    if (listed) {
                        GameState.npcList[npc][0] = npc;
                        GameState.npcList[npc][1] = affection;
                        // Positive affection is split by bit 0 of byte 15, the same bit drawBar
                        // uses to pick its icon set.
                        if (affection > 0) {
                            if ((GameState.saveData[150 + npc * 19 + 15] & 1) == 1) {
                                markedCount++;
                            } else {
                                unmarkedCount++;
                            }
                        } else {
                            nonPositiveCount++;
                        }
                        count++;
                    }
                }
                // Header counts and the list area repaint on a full repaint or redrawMenu.
                if (GameState.menuRedraw == 1 || GameState.redrawMenu) {
                    GameState.drawTabBackground(true);
                    GameState.font.setPalette(1);
                    GameState.iconSprite.paintFrame(g, 167, 52, 70, 0, 0, 0);
                    GameState.font.drawString(g, Integer.toString(unmarkedCount), 68, 66, 4);
                    GameState.iconSprite.paintFrame(g, 165, 112, 70, 0, 0, 0);
                    GameState.font.drawString(g, Integer.toString(nonPositiveCount), 128, 66, 4);
                    GameState.iconSprite.paintFrame(g, 168, 172, 70, 0, 0, 0);
                    GameState.font.drawString(g, Integer.toString(markedCount), 188, 66, 4);
                    g.setColor(GameState.colorHighlight);
                    g.fillRect(6, 83, 228, 211);
                }
                // In state 7 the menu cursor and scroll are copied into stateVars[45] and [47],
                // and the item count into menuState[3].
                if (GameState.stateVars[0] == 7) {
                    GameState.menuState[3] = (byte) count;
                    GameState.stateVars[45] = GameState.menuState[1];
                    GameState.stateVars[47] = GameState.menuState[2];
                }
                // Rows repaint on any of the three flags.
                if (GameState.menuRedraw == 1 || GameState.listRedraw == 1 || GameState.redrawMenu) {
                    for (int row = 0; row < 6; row++) {
                        // The highlight row is drawn only when at least one NPC is listed.
                        if (count > 0 && GameState.stateVars[45] == row) {
                            g.setColor(15459476);
                            g.fillRect(8, 83 + row * 34, 218, 32);

                        } else {
                            g.setColor(GameState.colorDark);
                            g.fillRect(8, 83 + row * 34, 210, 32);
                            g.setColor(0);
                            g.fillRect(9, 115 + row * 34, 210, 1);
                            g.setColor(0);
                            g.fillRect(218, 84 + row * 34, 1, 32);
                        }
                    }
                    int npc = 0;
                    int row = 0;
                    // -1 when the cursor row holds no NPC.
                    GameState.stateVars[46] = -1;
                    // Shows six rows, 34 px high, starting at scroll position stateVars[47].
                    // stateVars[46] receives the NPC id under the cursor, or stays -1.
                    while (row < 6 + GameState.stateVars[47] && npc < npcCount) {
                        // Only listed NPCs use up a row. Rows before the scroll position are
                        // counted but not drawn. Example: scroll 2 shows the third listed NPC
                        // first.
                        if (GameState.npcList[npc][0] != -1) {
                            if (row >= GameState.stateVars[47]) {
                                int npcId = GameState.npcList[npc][0];
                                // The cursor is relative to the scroll, so the absolute row is
                                // cursor + scroll.
                                if (row == GameState.stateVars[45] + GameState.stateVars[47]) {
                                    GameState.stateVars[46] = npcId;
                                }
                                byte affection = GameState.saveData[150 + npcId * 19];
                                // Byte 0 of the 207-byte record, read as unsigned, is the name
                                // text index.
                                String name = GameState.getText(GameState.textNpcNames, GameState.npcTable[npcId * 207 + 0] & 255);
                                // Byte 1 of the record picks icon 128 when 0 and icon 127
                                // otherwise.
                                if (GameState.npcTable[npcId * 207 + 1] == 0) {
                                    GameState.iconSprite.paintFrame(g, 128, 19, 100 + (row - GameState.stateVars[47]) * 34, 0, 0, 0);
                                } else {
                                    GameState.iconSprite.paintFrame(g, 127, 19, 100 + (row - GameState.stateVars[47]) * 34, 0, 0, 0);
                                }
                                GameState.font.setPalette(row == GameState.stateVars[45] + GameState.stateVars[47] ? 1 : 0);
                                GameState.font.drawString(g, name, 35, 95 + (row - GameState.stateVars[47]) * 34, 4);
                                // Affection bar at x 100 on each row.
                                drawBar(g, 100, 90 + (row - GameState.stateVars[47]) * 34, affection, npcId);
                            }
                            // row advances only for listed NPCs. npc advances every pass.
                            row++;
                        }
                        npc++;
                    }
                }
                if (GameState.menuRedraw == 1 || GameState.listRedraw == 1 || GameState.redrawMenu) {
                    if (GameState.saveData[0] == 0) {
                        g.setColor(4561099);
                    } else {
                        g.setColor(13387174);
                    }
                    g.fillRect(220, 82, 14, 213);
                }
                GameState.iconSprite.paintFrame(g, 216 + ((GameState.frameCounter % 10) >> 1), 220, 82, 0, 0, 0);
                GameState.iconSprite.paintFrame(g, 211 + ((GameState.frameCounter % 10) >> 1), 220, 295, 0, 0, 0);
                GameState.listRedraw = 0;
                break;
            }
        }
        // A full repaint also draws the status bar and soft keys, forcing redrawAll on for that
        // call if it was off.
        if (GameState.menuRedraw == 1) {
            if (!GameState.redrawAll) {
                GameState.redrawAll = true;
                drawStatus(g);
                drawHud(g);
                GameState.redrawAll = false;
            } else {
                drawStatus(g);
                drawHud(g);
            }
        }

        // Tab titles are helpText 184 to 186.
        if (GameState.menuRedraw == 1 || GameState.titleRedraw == 1 || GameState.redrawMenu) {
            GameState.font.setPalette(1);
            switch (GameState.menuTab) {
                case 0:
                    GameState.font.drawString(g, GameState.getLine(GameState.helpText, 184), 120, 12, 3);
                    break;
                case 1:
                    GameState.font.drawString(g, GameState.getLine(GameState.helpText, 185), 120, 12, 3);
                    break;
                case 2:
                    GameState.font.drawString(g, GameState.getLine(GameState.helpText, 186), 120, 12, 3);
                    break;
            }
            GameState.titleRedraw = 0;
        }
        // Cleared last, so every part above saw the full-repaint request.
        GameState.menuRedraw = 0;
    }

    /**
     * For stateVars[41] from 38 to 45, sets displayFlags[10] for the state 11 card. pendingEvent 8
     * or 11 clears it, and any other value sets it. With setFrame, the pose stateVars[42] becomes
     * 47 or 42 to match.
     */
    public static void applyRankStyle(boolean setFrame) {
        // Other values of stateVars[41] leave the flag and the pose as they are.
        if (GameState.stateVars[41] >= 38 && GameState.stateVars[41] <= 45) {
            if (GameState.pendingEvent == 8 || GameState.pendingEvent == 11) {
                GameState.displayFlags[10] = false;
                if (setFrame) {
                    GameState.stateVars[42] = 47;
                }
            } else {
                GameState.displayFlags[10] = true;
                if (setFrame) {
                    GameState.stateVars[42] = 42;
                }
            }
        }
    }

    /**
     * Checks eight stats, saveData[38] to [45], against rising thresholds and raises the rank in
     * saveData[101 + i]. Each stat takes the first branch that matches, so it can skip ranks:
     * value 80 at rank 1 goes straight to rank 3. Only one stat is promoted per call.
     */
    public static void promoteRanks() {
        // -1 means nothing was promoted this call.
        GameState.pendingEvent = -1;
        for (int i = 0; i < 8; i++) {
            // Rank byte for stat i.
            int rank = GameState.saveData[101 + i];
            // Thresholds go from highest to lowest, so the highest rank reached is granted.
            if (GameState.saveData[34 + i + 4] >= 254 && rank < 5) {
                // Only the first qualifying stat is promoted per call. pendingEvent holds its stat
                // index (i + 4, matching saveData[34 + index]), and rankQueued marks that more are
                // waiting.
                if (GameState.pendingEvent != -1) {
                    GameState.rankQueued = 1;
                } else {
                    GameState.saveData[101 + i] = 5;
                    GameState.pendingEvent = i + 4;
                }
            } else if (GameState.saveData[34 + i + 4] >= 100 && rank < 4) {
                if (GameState.pendingEvent != -1) {
                    GameState.rankQueued = 1;
                } else {
                    GameState.saveData[101 + i] = 4;
                    GameState.pendingEvent = i + 4;
                }
            } else if (GameState.saveData[34 + i + 4] >= 75 && rank < 3) {
                if (GameState.pendingEvent != -1) {
                    GameState.rankQueued = 1;
                } else {
                    GameState.saveData[101 + i] = 3;
                    GameState.pendingEvent = i + 4;
                }
            } else if (GameState.saveData[34 + i + 4] >= 50 && rank < 2) {
                if (GameState.pendingEvent != -1) {
                    GameState.rankQueued = 1;
                } else {
                    GameState.saveData[101 + i] = 2;
                    GameState.pendingEvent = i + 4;
                }
            } else if (GameState.saveData[34 + i + 4] >= 25 && rank < 1) {
                if (GameState.pendingEvent != -1) {
                    GameState.rankQueued = 1;
                } else {
                    GameState.saveData[101 + i] = 1;
                    GameState.pendingEvent = i + 4;
                }
            }
        }
    }

    /**
     * Drives the stat-change animation on top of the stats screen. statState -2 marks a stat with
     * no change. When every other stat is in state 1 the next row starts, and when all are in
     * state 4 they move to 5. Once all have slid off (x of 240 or more, none still in state 0)
     * changes are cleared, flags are set and the screen goes back to stateVars[1].
     */
    public static void drawStatChanges(Graphics g) {
        // The stats screen is drawn first, then the state checks run.
        GameState.drawStatsScreen(g, false);
        boolean allReady = true;
        // -2 stats are ignored by every check.
        for (int i = 0; i < GameState.statCount; i++) {
            if (GameState.statState[i] > -2 && GameState.statState[i] != 1) {
                allReady = false;
            }
        }
        if (allReady) {
            startNextStatRow();
        }
        // The second pass checks for all finished (state 4) and all off-screen.
        allReady = true;
        boolean allOffScreen = true;
        for (int i = 0; i < GameState.statCount; i++) {
            if (GameState.statState[i] > -2 && GameState.statState[i] != 4) {
                allReady = false;
            }
            // A stat still in state 0 counts as on-screen even at x 240, since it has not animated
            // yet.
            if (GameState.statAnimX[i] < 240 || GameState.statState[i] == 0) {
                allOffScreen = false;
            }
        }
        // Moves finished stats on together.
        if (allReady) {
            for (int i = 0; i < GameState.statCount; i++) {
                if (GameState.statState[i] == 4) {
                    GameState.statState[i] = 5;
                }
            }
        }
        // End of the sequence: flags for the caller and a return to the saved screen.
        if (allOffScreen) {
            GameState.statEvent = 0;
            for (int i = 0; i < GameState.statCount; i++) {
                GameState.statChange[i] = 0;
            }
            GameState.statFocus = -1;
            GameState.resumeFlag = 1;
            GameState.refreshFlag = 1;
            GameState.statsDone = true;
            ScreenRenderer.setScreen(GameState.stateVars[1]);
        }
    }

    /**
     * Moves the first waiting stat (state 1) after statCursor to state 2 and makes it current.
     * Rows start in index order, each once, since statCursor only moves forward. Nothing happens
     * when none are left.
     */
    public static void startNextStatRow() {
        // With the cursor on the last stat there is nothing to start.
        if (GameState.statCursor + 1 < GameState.statCount) {
            for (int i = GameState.statCursor + 1; i < GameState.statCount; i++) {
                if (GameState.statState[i] == 1) {
                    GameState.statState[i] = 2;
                    GameState.statCursor = i;
                    return;
                }
            }
        }
    }

    /**
     * Sets up the stat animation. A stat whose saved value saveData[34 + i] differs from the shown
     * stateVars[18 + i] gets state 0 and a direction from the comparison. Unchanged stats still
     * animate when statChange is 1 (up) or 2 (down), and otherwise get -2. Example: shown 40,
     * saved 45 gives direction 1.
     */
    public static void prepareStatChanges() {
        GameState.statsSkipped = false;
        GameState.statsFinished = false;
        GameState.statCursor = -1;
        GameState.statTick = 0;
        for (int i = 0; i < GameState.statCount; i++) {
            // Equal values fall back to the statChange flags.
            if (GameState.saveData[34 + i] == GameState.stateVars[18 + i]) {
                if (GameState.statChange[i] == 1) {
                    GameState.statState[i] = 0;
                    GameState.statDirection[i] = 1;
                } else if (GameState.statChange[i] == 2) {
                    GameState.statState[i] = 0;
                    GameState.statDirection[i] = -1;
                } else {
                    GameState.statState[i] = -2;
                    GameState.statDirection[i] = 0;
                }
            } else {
                // Equal values never reach this branch, so the direction is always set here.
                GameState.statState[i] = 0;
                if (GameState.stateVars[18 + i] > GameState.saveData[34 + i]) {
                    GameState.statDirection[i] = -1;
                } else if (GameState.stateVars[18 + i] < GameState.saveData[34 + i]) {
                    GameState.statDirection[i] = 1;
                }
            }
            // Every stat starts off-screen at x 240 with its timer at 0.
            GameState.statAnimX[i] = 240;
            GameState.statTimer[i] = 0;
        }

    }

    /**
     * Stat summary, shown in state 1 when pageMode is not 0. While the animation runs it shows
     * text 208. Once finished or skipped it builds a message: an opening picked by saveData[42] of
     * 5 or more and saveData[43] of 4 or more, text 204, then a line naming the largest of
     * saveData[38] to [40]. The message goes in a fixed two-line panel.
     */
    private static void drawStatSummary(Graphics g) {
        GameState.drawStatsScreen(g, true);
        boolean allWaiting = true;
        for (int i = 0; i < GameState.statCount; i++) {
            if (GameState.statState[i] > -2 && GameState.statState[i] != 1) {
                allWaiting = false;
            }
        }
        if (allWaiting) {
            startNextStatRow();
        }
        // Stays true once set, so it is not checked again.
        if (!GameState.statsFinished) {
            GameState.statsFinished = true;
            for (int i = 0; i < GameState.statCount; i++) {
                if (GameState.statState[i] > -2 && GameState.statState[i] != 4) {
                    GameState.statsFinished = false;
                }
            }
        }
        String text = null;
        boolean firstHigh = false;
        boolean secondHigh = false;
        String opening = "";
        // Each of the four openings has two variants picked by saveData[0].
        if (GameState.statsFinished || GameState.statsSkipped) {
            if (GameState.saveData[42] >= 5) {
                firstHigh = true;
            }
            if (GameState.saveData[43] >= 4) {
                secondHigh = true;
            }
            // Exactly one of the four combinations matches.
            if (firstHigh && secondHigh) {
                if (GameState.saveData[0] == 0) {
                    opening += GameState.getText(GameState.gameText, 196);
                } else {
                    opening += GameState.getText(GameState.gameText, 197);
                }
            }
            if (!firstHigh && secondHigh) {
                if (GameState.saveData[0] == 0) {
                    opening += GameState.getText(GameState.gameText, 198);
                } else {
                    opening += GameState.getText(GameState.gameText, 199);
                }
            }
            if (firstHigh && !secondHigh) {
                if (GameState.saveData[0] == 0) {
                    opening += GameState.getText(GameState.gameText, 200);
                } else {
                    opening += GameState.getText(GameState.gameText, 201);
                }
            }
            if (!firstHigh && !secondHigh) {
                if (GameState.saveData[0] == 0) {
                    opening += GameState.getText(GameState.gameText, 202);
                } else {
                    opening += GameState.getText(GameState.gameText, 203);
                }
            }
            // The opening is followed by text 204 and the line for the top stat.
            text = opening + GameState.getText(GameState.gameText, 204);
            int best = 0;
            // Ties go to the earlier stat. Example: 38 and 39 equal and above 40 gives text 205.
            if (GameState.saveData[38] >= GameState.saveData[39]) {
                if (GameState.saveData[38] >= GameState.saveData[40]) {
                    best = 1;
                } else {
                    best = 3;
                }
            } else if (GameState.saveData[39] >= GameState.saveData[40]) {
                best = 2;
            } else {
                best = 3;
            }
            switch (best) {
                case 1:
                    text += GameState.getText(GameState.gameText, 205);
                    break;
                case 2:
                    text += GameState.getText(GameState.gameText, 206);
                    break;
                case 3:
                    text += GameState.getText(GameState.gameText, 207);
                    break;
            }
        } else {
            // Text 208 is shown while the animation runs.
            text = GameState.getText(GameState.gameText, 208);
        }

        // The message is also stored through ScreenRenderer.setMessage.
        ScreenRenderer.setMessage(text);
        String wrapped = GameState.font.wrapText(text, 200);
        int lines = ScreenRenderer.countLines(wrapped);
        if (lines < 2) {
            lines++;
        }
        lines++;
        // Padding makes lines at least 2 and the cap makes it exactly 2, so the panel is always 42
        // px tall.
        if (lines > 2) {
            lines = 2;
        }
        // Panel near the top, between y 33 and 75.
        drawPanelBox(g, 8, 35 - ((lines * 17) >> 1) + 15, 223, lines * 17 + 8, GameState.colorLight, GameState.colorShade, GameState.colorDark, GameState.colorShade, false);
        GameState.font.setPalette(0);
        GameState.font.drawWrapped(g, wrapped, 20, 35 - ((lines * 17) >> 1) + 2 + 7 + 14 + 3, 20);
        // The prompt arrow appears only when the summary is final.
        if (GameState.statsFinished || GameState.statsSkipped) {
            GameState.arrowSprite.paintAnimation(g, 232, 35 + ((lines * 17) >> 1) + 8 + 10 + 15, 0, 0, 0);
        }
    }

    /**
     * Draws one stat row from the shown value stateVars[18 + stat]: a panel, label and number,
     * then pills of 20 points each, a green bar from value % 10 and an arrow for direction.
     * Example: value 47 gives 2 full pills, a partial pill of 14 * 35 / 100 = 4 px, and a 56 px
     * green bar.
     */
    public static void drawStatBar(Graphics g, int x, int y, int stat, int direction) {
        // Panel colour follows the saveData[0] scheme.
        if (GameState.saveData[0] == 1) {
            drawPanelBox(g, x - 10, y, GameState.statBarWidth + 17, GameState.statBarHeight, 13387174, GameState.colorShade, GameState.colorShade, GameState.colorShade, false);
        } else {
            drawPanelBox(g, x - 10, y, GameState.statBarWidth + 17, GameState.statBarHeight, 4561099, GameState.colorShade, GameState.colorShade, GameState.colorShade, false);
        }

        GameState.font.setPalette(0);

        GameState.font.drawString(g, GameState.getText(GameState.textStats, GameState.statTextBase + stat), x, y + 4 + 1 + 3, 4);
        GameState.font.drawString(g, Integer.toString(GameState.stateVars[18 + stat]), x + GameState.statBarWidth - 40, y + 4 + 1, 4);
        // The shown value animates, unlike the saved value drawn by the compact variant.
        int value = GameState.stateVars[18 + stat];
        int pills = value / 20;
        int percent = value % 20 * 5;
        int partWidth = 14 * percent / 100;
        GameState.barSprite.paintFrame(g, 0, x - 1, y + 2 * GameState.lineHeight - 5 + 1, 0, 0, 0);
        GameState.iconSprite.paintFrame(g, GameState.statIcons[stat], x - 1 + 110, y + 2 * GameState.lineHeight - 5 + 1, 0, 0, 0);
        g.setColor(16757760);

        // Full pills are 15 px apart.
        for (int i = 0; i < pills; i++) {
            g.fillRoundRect(x + i * 14 + i, y + 12 + 1 + 6, 14, 6, 3, 3);
        }

        // percent is the remainder past the full pills, 0 to 95 in steps of 5.
        if (percent > 0) {
            g.setColor(16744512);
            g.fillRoundRect(x + pills * 14 + pills, y + 12 + 1 + 6, partWidth, 6, 3, 3);
        }
        g.setColor(16777215);
        for (int i = 0; i < pills; i++) {
            g.fillRect(x + i * 14 + i + 2, y + 13 + 1 + 6, 9, 2);
        }

        // The highlight strip on the partial pill appears only above 20 percent. Example: 35 gives
        // 10 * 35 / 100 - 2 = 1 px.
        if (percent > 20) {
            g.fillRect(x + pills * 14 + pills + 2, y + 13 + 1 + 6, 10 * percent / 100 - 2, 2);
        }
        // level is value % 10 doubled, so the bar is 8 px per point of the remainder, 3 px shorter
        // above 17.
        int level = value % 10 * 2;
        int barWidth = level * 4;
        if (level > 17) {
            barWidth -= 3;
        }
        g.setColor(40960);
        g.fillRect(x, y + 2 * GameState.lineHeight + 10 + 3 - 11 + 1 + 1, barWidth, 3);
        g.setColor(65280);
        g.fillRect(x, y + 2 * GameState.lineHeight + 10 + 3 - 11 + 1 + 1, barWidth, 2);
        // An up arrow bobs over the bar when direction is 1 and a down arrow when direction is -1. Other values
        // draw no arrow.
        if (direction == 1) {
            drawArrowShape(g, x + 79, y + 17 - (GameState.frameCounter % 3) + 10, 7, 65280, 0);
        } else if (direction == -1) {
            drawArrowShape(g, x + 79, y + 14 + (GameState.frameCounter % 3) + 10, 7, 10485760, 2);
        }
    }

    /**
     * Compact stat row from the saved value saveData[34 + stat], used by the pause menu. stripe 0
     * or 1 picks one of two colours in each scheme. In state 11 the row background is not filled.
     */
    private static void drawStatBarCompact(Graphics g, int x, int y, int stat, int stripe) {
        // Two colours per scheme. Other stripe values keep the current colour.
        if (GameState.saveData[0] == 0) {
            if (stripe == 0) {
                g.setColor(2716567);
            } else if (stripe == 1) {
                g.setColor(4304073);
            }
        } else if (stripe == 0) {
            g.setColor(12009673);
        } else if (stripe == 1) {
            g.setColor(5657991);
        }
        // State 11 draws the row over its own background.
        if (!(GameState.stateVars[0] == 11)) {
            g.fillRect(x, y, 130, 37);
        }

        GameState.font.setPalette(0);
        GameState.font.drawString(g, GameState.getText(GameState.textStats, GameState.statTextBase + stat), x + 5, y + 5, 4);
        // Read from the save bytes, not the animated value.
        byte value = GameState.saveData[34 + stat];
        GameState.font.drawString(g, Integer.toString(value), x + GameState.statBarWidth - 33, y + 3, 4);
        int pills = value / 20;
        int percent = value % 20 * 5;
        int partWidth = 14 * percent / 100;
        GameState.barSprite.paintFrame(g, 0, x + 10, y + 2 * GameState.lineHeight - 4, 0, 0, 0);
        GameState.iconSprite.paintFrame(g, GameState.statIcons[stat], x + 10 + 102, y + 2 * GameState.lineHeight - 4, 0, 0, 0);
        g.setColor(16757760);

        for (int i = 0; i < pills; i++) {
            g.fillRoundRect(x + 11 + i * 14 + i, y + 19, 14, 6, 3, 3);
        }

        if (percent > 0) {
            g.setColor(16744512);
            g.fillRoundRect(x + 11 + pills * 14 + pills, y + 19, partWidth, 6, 3, 3);
        }

        g.setColor(16777215);
        for (int i = 0; i < pills; i++) {
            g.fillRect(x + 11 + i * 14 + i * 1 + 2, y + 19 + 1, 9, 2);
        }

        if (percent > 20) {
            g.fillRect(x + 11 + pills * 14 + pills + 2, y + 19 + 1, 10 * percent / 100 - 2, 2);
        }
        // Example: value 47 has remainder 7, so the green bar is 75 * 7 / 20 = 26 px.
        int barWidth = 75 * (value % 20) / 20;

        g.setColor(40960);
        g.fillRect(x + 11, y + 2 * GameState.lineHeight + 10 + 3 - 9, barWidth, 3);
        g.setColor(65280);
        g.fillRect(x + 11, y + 2 * GameState.lineHeight + 10 + 3 - 9, barWidth, 2);
    }

    /**
     * Shows the targeted NPC's info in the footer pill, scrolling one 120 px page at a time, with
     * a new page every 900 ms.
     */
    private static void drawNpcInfo(int nameIndex, int npcId) {
        byte stat = GameState.npcTable[npcId * 207 + 28];
        // The info string is rebuilt only when the shown NPC changes. It joins the name, the NPC's
        // stat label (npcTable byte 28 + 4) and the info text, then splits it into pages 120 px
        // wide.
        if (GameState.shownNpc != npcId) {
            GameState.npcInfoText = "";
            GameState.npcInfoText += GameState.getText(GameState.textNpcNames, nameIndex);
            GameState.npcInfoText += GameState.getText(GameState.gameText, 194);
            GameState.npcInfoText += GameState.getText(GameState.textStats, stat + 4);
            GameState.npcInfoText += GameState.getText(GameState.gameText, 195);
            GameState.npcInfoText += GameState.getText(GameState.textNpcInfo, npcId);
            GameState.npcInfoPages = GameState.font.countPages(GameState.npcInfoText, 120);
            GameState.npcInfoPage = 0;
            GameState.shownNpc = npcId;
            GameState.npcInfoDirty = true;
        }
        // Repaints the footer pill on the off-screen buffer, clipped to its inside, only when
        // flagged.
        if (GameState.npcInfoDirty) {
            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRoundRect(54, 300, 129, 18, 9, 9);
            GameState.graphics.setColor(0);
            GameState.graphics.drawRoundRect(54, 300, 129, 18, 9, 9);
            // The clip keeps the scrolling text inside the pill.
            GameState.setClip(GameState.graphics, 54, 301, 129, 16);
            GameState.font.drawScrolling(GameState.graphics, GameState.npcInfoText, 58, 307, 120, 1, GameState.npcInfoPage, GameState.npcInfoPages);
            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.npcInfoDirty = false;
        }
        // Frame time accumulates. Each 900 ms moves to the next page and wraps back to 0 after the
        // last.
        GameState.npcInfoTimer += GameState.frameDuration;
        if (GameState.npcInfoTimer >= 900L) {
            GameState.npcInfoPage++;
            GameState.npcInfoDirty = true;
            if (GameState.npcInfoPage >= GameState.npcInfoPages) {
                GameState.npcInfoPage = 0;
            }
            GameState.npcInfoTimer = 0L;
        }
    }

    // Tracks a fixed four-key sequence that unlocks a hidden switch.
    public static void updateCursor() {
        // Any wrong key in the chain resets the step to 0, except the first key, which restarts it
        // at 1. Once cheatReady is set it stays set, and the fifth key sets fullOptions.
        if ((GameState.keysPressed & 128) > 0) {
            // The first key always restarts the chain at step 1, whatever the current step.
            GameState.cheatStep = 1;
        } else if ((GameState.keysPressed & 2) > 0) {
            if (GameState.cheatStep == 1) {
                GameState.cheatStep = 2;
            } else {
                GameState.cheatStep = 0;
            }
        } else if ((GameState.keysPressed & 512) > 0) {
            if (GameState.cheatStep == 2) {
                GameState.cheatStep = 3;
            } else {
                GameState.cheatStep = 0;
            }
        } else if ((GameState.keysPressed & 8) > 0) {
            if (GameState.cheatStep == 3) {
                GameState.cheatStep = 4;
                GameState.cheatReady = true;
            } else {
                GameState.cheatStep = 0;
            }
        } else if ((GameState.keysPressed & 2048) > 0 && GameState.cheatReady) {
            // fullOptions is only set once the chain has been finished.
            GameState.fullOptions = true;
        }
    }

    /**
     * Builds 8-entry unlocked and completed tables from unlockFlags and ownedFlags. Bit 1 maps to
     * entry 0, bit 2 to 1, bit 3 to 3, bit 4 to 2 and bit 0 to 4. Entries 6 and 7 are always 1 and
     * 5 stays 0. It then puts the cursor on the slot for the current area.
     */
    public static void loadMenuAssets() {
        // New arrays are allocated, so earlier values are discarded.
        GameState.itemUnlocked = null;
        GameState.itemUnlocked = new int[8];
        GameState.itemCompleted = null;
        GameState.itemCompleted = new int[8];
        // Entries 6 and 7 start as 1 in both tables.
        GameState.itemUnlocked[6] = (GameState.itemUnlocked[7] = 1);
        GameState.itemCompleted[6] = (GameState.itemCompleted[7] = 1);
        // Bits 3 and 4 are swapped between entries 2 and 3.
        if ((GameState.unlockFlags & 1 << 1) != 0) {
            GameState.itemUnlocked[0] = 1;
        }
        if ((GameState.unlockFlags & 1 << 2) != 0) {
            GameState.itemUnlocked[1] = 1;
        }
        if ((GameState.unlockFlags & 1 << 3) != 0) {
            GameState.itemUnlocked[3] = 1;
        }
        if ((GameState.unlockFlags & 1 << 4) != 0) {
            GameState.itemUnlocked[2] = 1;
        }
        if ((GameState.unlockFlags & 1 << 0) != 0) {
            GameState.itemUnlocked[4] = 1;
        }
        // Same bit-to-entry mapping for ownedFlags.
        if ((GameState.ownedFlags & 1 << 1) != 0) {
            GameState.itemCompleted[0] = 1;
        }
        if ((GameState.ownedFlags & 1 << 2) != 0) {
            GameState.itemCompleted[1] = 1;
        }
        if ((GameState.ownedFlags & 1 << 3) != 0) {
            GameState.itemCompleted[3] = 1;
        }
        if ((GameState.ownedFlags & 1 << 4) != 0) {
            GameState.itemCompleted[2] = 1;
        }
        if ((GameState.ownedFlags & 1 << 0) != 0) {
            GameState.itemCompleted[4] = 1;
        }

        // Example: area 3 gives slot 3, so the cursor lands on row 1, column 1.
        GameState.slotIndex = computeZone(GameState.areaIndex);
        GameState.menuState[7] = (byte) GameState.slotIndex;
        // Slots 0–2 sit in row 0 with column equal to the slot, slot 3 at row 1 column 1, and
        // anything else at row 2 column 0. That includes the -1 computeZone returns for an unknown
        // area.
        if (GameState.menuState[7] < 3) {
            GameState.menuState[2] = (byte) (GameState.menuState[7] % 3);
            GameState.menuState[5] = 0;
        } else if (GameState.menuState[7] == 3) {
            GameState.menuState[2] = 1;
            GameState.menuState[5] = 1;
        } else {
            GameState.menuState[2] = 0;
            GameState.menuState[5] = 2;
        }
    }

    /**
     * Maps area 1 to slot 0, 2 to 1, 4 to 2, 3 to 3 and 0 to 4. Any other area gives -1.
     */
    public static int computeZone(int area) {
        int slot = -1;
        switch (area) {
            case 1:
                slot = 0;
                break;
            case 0:
                slot = 4;
                break;
            case 4:
                slot = 2;
                break;
            case 2:
                slot = 1;
                break;
            case 3:
                slot = 3;
                break;
        }
        return slot;
    }

    /**
     * Stage ids 40, 43 and 47 are available when unlockFlags bits 1, 2 and 3 are set. Any other
     * id, or a missing bit, gives false.
     */
    public static boolean isStageAvailable(int id) {
        switch (id) {
            case 40:
                if ((GameState.unlockFlags & 0x2) != 0) {
                    return true;
                }
                break;
            case 43:
                if ((GameState.unlockFlags & 0x4) != 0) {
                    return true;
                }
                break;
            case 47:
                if ((GameState.unlockFlags & 0x8) != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Steps the grid selection in direction until an unlocked slot is found. The column is clamped
     * to 0 or more first.
     */
    public static void moveSelection(int direction) {
        // A negative column would index slotOrder out of range.
        if (GameState.menuState[2] < 0) {
            GameState.menuState[2] = 0;
        }
        // Reads the slot at column + row * 3 and wraps it into 0..4. It then steps by direction until an
        // enabled slot is found, giving up after 6 tries, and writes that slot's row and column
        // back.
        GameState.menuState[7] = (byte) GameState.slotOrder[GameState.menuState[2] + GameState.menuState[5] * 3];
        // Slot values outside 0 to 4 wrap to the other end.
        if (GameState.menuState[7] < 0) {
            GameState.menuState[7] = 4;
        } else if (GameState.menuState[7] > 4) {
            GameState.menuState[7] = 0;
        }
        int tries = 0;
        do {
            // Stops on an unlocked slot. After 6 failed steps it keeps the current slot even if
            // locked.
            if (GameState.itemUnlocked[GameState.menuState[7]] == 1 || tries >= 6) {
                break;
            }
            tries++;
            GameState.menuState[7] += direction;
            if (GameState.menuState[7] < 0) {
                GameState.menuState[7] = 4;
            } else if (GameState.menuState[7] > 4) {
                GameState.menuState[7] = 0;
            }
        } while (true);
        // slotPositions[slot] holds the row then the column.
        GameState.menuState[5] = (byte) GameState.slotPositions[GameState.menuState[7]][0];
        GameState.menuState[2] = (byte) GameState.slotPositions[GameState.menuState[7]][1];
    }

    /**
     * Points at the target from the marker anchor that drawTargetName keeps in stateVars[39] and
     * [40] while displayFlags[6] is set: a bobbing arrow, in the second colour while
     * displayFlags[7] shows the NPC's mood.
     */
    public static void drawMarkers(Graphics g) {
        if (GameState.displayFlags[6]) {
            drawArrowShape(g, GameState.stateVars[39], GameState.stateVars[40] + GameState.frameCounter % 3, 9,
                    GameState.displayFlags[7] ? 0xFF4080 : 0x40C040, 2);
        }
    }

    /**
     * Draws the footer for the targeted actor. Objects of types 1, 2, 5 and 8 show a text, and
     * NPCs (type 4) show a name and affection bar that switch to scrolling info after 2 seconds.
     * stateVars[30] moves toward the NPC's stored affection by 1 every other frame, showing a
     * rising icon when it goes up. The marker anchor in stateVars[39] and [40] is also set. With
     * no target, timers and marker flags are reset.
     */
    public static void drawTargetName(Graphics g) {
        String name = "";
        // Cleared each frame. It is set again only while the shown affection is rising.
        GameState.affectionRising = false;
        // A background repaint happens on a target change while one is shown, or on a full redraw.
        if ((GameState.targetShown && Sprite2.targetId != GameState.lastTarget) || GameState.redrawAll) {
            GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(GameState.colorLight);
            g.fillRect(53, 296, 131, 24);

            g.setColor(GameState.colorDark);
            g.fillRect(53, 304, 131, 16);
            g.setColor(GameState.colorMid);
            g.fillRect(53, 304, 131, 8);
            g.setColor(16777215);
            g.drawLine(53, 296, 184, 296);
        }
        // Drawing below the clip's top edge only.
        GameState.setClip(g, 0, GameState.clipY, GameState.screenWidth, GameState.screenHeight - GameState.clipY);
        GameState.font.setPalette(1);
        // Precedence makes this (target set and timer bar hidden) or state 11.
        if (Sprite2.targetId >= 0 && !GameState.timerBarShown || GameState.stateVars[0] == 11) {
            // The pill is redrawn when the target changes.
            if (Sprite2.targetId != GameState.lastTarget || GameState.redrawAll) {
                g.setColor(16777215);
                g.fillRoundRect(54, 300, 129, 18, 9, 9);
                g.setColor(0);
                g.drawRoundRect(54, 300, 129, 18, 9, 9);
            }
            Sprite2 actor = null;
            // The target may not be in the actor list, leaving actor null.
            int actorIndex = GameState.findActor(Sprite2.targetId);
            if (actorIndex > -1) {
                actor = GameState.actors[actorIndex];
            }
            // A dirty name, or state 11, repaints the pill, timer bar and soft keys.
            if (GameState.targetNameDirty || GameState.stateVars[0] == 11) {
                g.setColor(16777215);
                g.fillRoundRect(54, 300, 129, 18, 9, 9);
                g.setColor(0);
                g.drawRoundRect(54, 300, 129, 18, 9, 9);

                GameState.targetNameDirty = false;
                GameState.npcInfoDirty = false;
                drawTimerBar(g);
                drawHud(g);
            }

            if (actor != null) {
                // Objects other than NPCs, outside state 11.
                if (actor.type != 4 && GameState.stateVars[0] != 11) {
                    if (actor.type != 2 && actor.type != 1) {
                        // Types 5 and 8 take their text id from params[10] and params[9]. Other
                        // object types draw nothing.
                        if (actor.type == 5 || actor.type == 8) {
                            // World position plus camera minus offset, shifted right by 4 into
                            // screen pixels. Example: 1600 + 0 - 0 gives 100.
                            int x = actor.posX + GameState.cameraX - actor.offsetX >> 4;
                            int y = actor.posY + GameState.cameraY - actor.offsetY >> 4;
                            GameState.stateVars[39] = x + actor.markX;
                            GameState.stateVars[40] = y + actor.markY;
                            GameState.displayFlags[6] = true;
                            GameState.displayFlags[7] = false;
                            int textId;
                            // Picks the text id source by type.
                            if (actor.type == 5) {
                                textId = actor.params[10];
                            } else {
                                textId = actor.params[9];
                            }
                            String text = GameState.getText(GameState.textObjects, textId);
                            GameState.font.drawString(g, text, 120, 307, 1);
                            // Objects reset the NPC info timers, so info starts over when the next
                            // NPC is targeted.
                            GameState.talkTimer = 0L;
                            GameState.npcInfoTimer = 0L;
                            GameState.npcInfoPage = 0;
                            GameState.targetNameDirty = false;
                            GameState.shownNpc = -1;
                        }
                    } else {
                        // Types 1 and 2 use params[0] as the text id.
                        int x = actor.posX + GameState.cameraX - actor.offsetX >> 4;
                        int y = actor.posY + GameState.cameraY - actor.offsetY >> 4;
                        int textId = actor.params[0];
                        String text = GameState.getText(GameState.textObjects, textId);
                        GameState.font.drawString(g, text, 120, 307, 1);
                        GameState.stateVars[39] = x + actor.markX;
                        GameState.stateVars[40] = y + actor.markY;
                        GameState.displayFlags[6] = true;
                        GameState.displayFlags[7] = false;
                        GameState.talkTimer = 0L;
                        GameState.npcInfoTimer = 0L;
                        GameState.npcInfoPage = 0;
                        GameState.targetNameDirty = false;
                        GameState.shownNpc = -1;
                    }
                } else {
                    // NPC branch, and also state 11 for any actor.
                    int x = actor.posX + GameState.cameraX - actor.offsetX >> 4;
                    int y = actor.posY + GameState.cameraY - actor.offsetY >> 4;
                    // The name index byte is read as unsigned by adding 256 when negative.
                    int nameIndex = GameState.npcTable[actor.params[12] * 207];
                    if (nameIndex < 0) {
                        nameIndex += 256;
                    }
                    // The name is fetched only on the first frame of a new target, so later frames
                    // keep an empty name.
                    if (Sprite2.targetId != GameState.lastTarget) {
                        name = GameState.getText(GameState.textNpcNames, nameIndex);
                    }

                    // The shown value counts down every other frame, except during Sprite2.action
                    // 5.
                    if (GameState.stateVars[30] > GameState.saveData[150 + actor.params[12] * 19 + 0]) {
                        // Frames in action 5 hold the shown value.
                        if (Sprite2.action != 5 && GameState.frameCounter % 2 == 0) {
                            GameState.stateVars[30]--;
                            GameState.affectionAnim = 0;
                        }
                    } else if (GameState.stateVars[30] < GameState.saveData[150 + actor.params[12] * 19 + 0]) {
                        // Counting up is also suspended in states 2 and 11.
                        if (Sprite2.action != 5 && GameState.stateVars[0] != 2 && GameState.stateVars[0] != 11) {
                            if (GameState.frameCounter % 2 == 0) {
                                GameState.stateVars[30]++;
                                GameState.affectionAnim++;
                            }
                            // The rising icon set follows bit 0 of byte 15 of the NPC's record,
                            // like drawBar's colours.
                            if ((GameState.saveData[150 + actor.params[12] * 19 + 15] & 1) == 1) {
                                try {
                                    GameState.iconSprite.paintFrame(g, 312 + (GameState.affectionAnim % 9), x, y - 64, 0, 0, 0);
                                } catch (Exception e) {
                                    g.setColor(255);
                                    g.drawString("npc",
                                            10,
                                            12,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                try {
                                    GameState.iconSprite.paintFrame(g, 297 + (GameState.affectionAnim % 9), x, y - 64, 0, 0, 0);
                                } catch (Exception e) {
                                    g.setColor(255);
                                    g.drawString("npc",
                                            10,
                                            12,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }

                            // Lets other code tell that the shown affection is still rising.
                            GameState.affectionRising = true;
                        }
                    } else {
                        GameState.affectionAnim = 0;
                    }

                    name.length();
                    // talkTimer counts time since the target was selected.
                    GameState.talkTimer += GameState.frameDuration;

                    GameState.font.setPalette(1);

                    // talkTimer equals frameDuration only on the first frame after a target change,
                    // so the name box is redrawn exactly once. That is skipped in state 5 or when no
                    // name was fetched.
                    if (GameState.talkTimer == GameState.frameDuration && GameState.stateVars[0] != 5 && name.length() != 0) {
                        GameState.targetNameDirty = true;
                        GameState.npcInfoDirty = false;
                    } else {
                        GameState.targetNameDirty = false;

                        // The info page timer resets on the first frame past 2 seconds.
                        if ((GameState.talkTimer >= 2000L) && (GameState.talkTimer < (2000L + GameState.frameDuration))) {
                            GameState.npcInfoTimer = 0L;
                        }

                        // Info scrolling starts one frame after that and is held while text is
                        // paused.
                        if ((GameState.talkTimer >= (2000L + GameState.frameDuration)) && !GameState.textPaused) {
                            drawNpcInfo(nameIndex, actor.params[12]);
                        }
                    }
                    // The name and bar are redrawn once, on the first frame of a new target.
                    if (GameState.targetNameDirty) {
                        g.setColor(16777215);
                        g.fillRoundRect(54, 300, 129, 18, 9, 9);
                        g.setColor(0);
                        g.drawRoundRect(54, 300, 129, 18, 9, 9);

                        GameState.font.drawString(g, name, 57, 307, 4);
                        if (GameState.stateVars[0] != 11) {
                            drawBar(g, 112, 302, GameState.stateVars[30], actor.params[12]);
                        }
                        GameState.targetNameDirty = false;
                        GameState.npcInfoDirty = false;
                    }

                    // The marker goes 90 px above the NPC. The colour flag follows the NPC's mood.
                    GameState.displayFlags[6] = true;
                    GameState.stateVars[39] = x;
                    // The marker anchor sits 90 px above the NPC's screen position. displayFlags[7]
                    // follows the NPC's mood.
                    GameState.stateVars[40] = y - 90;
                    if (actor.mood == 1) {
                        GameState.displayFlags[7] = true;
                    } else {
                        GameState.displayFlags[7] = false;
                    }
                }
                // Set whenever an actor was found, so leaving the target later triggers the
                // cleanup branch.
                GameState.targetShown = true;
            }
        } else {
            // Losing the target repaints the timer bar over the name pill once.
            if (GameState.targetShown) {
                drawTimerBar(g);
                GameState.targetShown = false;
            }
            GameState.talkTimer = 0L;
            GameState.npcInfoTimer = 0L;
            GameState.npcInfoPage = 0;
            GameState.displayFlags[6] = false;
            GameState.displayFlags[7] = false;
            GameState.shownNpc = -1;
        }
        // Stored after drawing so the next frame can spot a target change.
        GameState.lastTarget = Sprite2.targetId;
    }

    private static void drawTimerBar(Graphics g) {
        // With a target selected, the bar is hidden in every screen state except 1, 2, 4, 7, 9 and
        // 11. timerBarShown records which case applied so drawTargetName knows whether to draw its
        // name box.
        if (Sprite2.targetId >= 0) {
            if (GameState.stateVars[0] != 2 && GameState.stateVars[0] != 4 && GameState.stateVars[0] != 9) {
                if (GameState.stateVars[0] != 1 && GameState.stateVars[0] != 7) {
                    if (GameState.stateVars[0] != 11) {
                        GameState.timerBarShown = false;
                        return;
                    }
                }
            }
        }

        // The shown time only rises, by 10 while the gap is above 10 and then by 1.
        if (GameState.displayedTime < GameState.targetTime) {
            if (Math.abs(GameState.displayedTime - GameState.targetTime) > 10) {
                GameState.displayedTime += 10;
            } else {
                GameState.displayedTime++;
            }
        }
        // Example: shown time 500 gives remaining 500 and fill 1000 * 750000 / 1000000 = 750, so
        // the bar is 98 * 750 / 1000 = 73 px.
        int fill = 0;
        // Above 1000 the bar is full.
        if (GameState.displayedTime > 1000) {
            fill = 1000;
        } else {
            // At 0 the fill is 0. At exactly 1000 remaining is 0, so fill is 1000.
            fill = GameState.displayedTime % 1000;
            if (GameState.displayedTime > 0) {
                int remaining = 1000 - GameState.displayedTime;
                // ease-out curve for the fill
                fill = 1000 * (1000000 - remaining * remaining) / 1000000;
            }
        }

        g.setColor(GameState.colorShade);
        g.fillRoundRect(54, 300, 129, 18, 9, 9);
        g.setColor(0);
        g.drawRoundRect(54, 300, 129, 18, 9, 9);

        g.setColor(0);
        g.fillRoundRect(59, 304, 120, 12, 4, 4);
        g.setColor(196552);
        // Bar starts 21 px into the track and spans up to 98 px.
        g.fillRoundRect(59 + 21, 304 + 2, 98 * fill / 1000, 8, 3, 3);

        g.setColor(180107);
        GameState.cursorSprite.paintFrame(g, 44, 28, 319, 0, 0, 0);

        GameState.font.setPalette(0);
        GameState.font.drawString(g, "" + GameState.displayedTime, 177, 305, 8);
        // Records that the bar was drawn this frame.
        GameState.timerBarShown = true;
    }

    /**
     * Draws the current screen transition. transitionType 0 ends at once and forces a full redraw,
     * 1 draws the cover, 2 draws nothing, 3 and 4 vertical bars, 5, 6, 9 and 10 a horizontal wipe,
     * 11 close-then-open bars and 12 and 13 a circle. -1 means none. Each wipe counts
     * transitionStep down to 0, except in screen state 31, where it stays frozen.
     */
    public static void drawTransition(Graphics g) {
        // Values not listed draw nothing and are not cleared.
        switch (GameState.transitionType) {
            // A one-frame transition that only requests a repaint.
            case 0:
                GameState.transitionType = -1;
                GameState.redrawAll = true;
                break;

            case 1:
                ScreenRenderer.drawCover(g);
                break;

            case 2:
                break;

            case 9:
            case 10:
            case 5:
            case 6:
                drawWipeH(g);
                break;
            case 3:
            case 4:
                drawWipeV(g);
                break;

            case 11:
                drawWipeCloseOpen(g);
                break;

            case 12:
            case 13:
                drawCircleWipe(g);
                break;
        }
    }

    /**
     * Circle wipe. Type 12 grows and type 13 shrinks, covering the screen at their full ends.
     */
    private static void drawCircleWipe(Graphics g) {
        // Type 12 uses length - step and grows. Type 13 uses step and shrinks.
        int progress = (GameState.transitionType != 13) ? (GameState.transitionLength - GameState.transitionStep) : GameState.transitionStep;
        // Type 12 divides by length - 1 so its size reaches 320 one step early. Example: length 9,
        // type 12, step 5 gives 4 * 320 / 8 = 160.
        int size = progress * 320 / (GameState.transitionLength - ((GameState.transitionType == 12) ? 1 : 0));
        // The fully covered frames draw the cover instead of a circle.
        if ((GameState.transitionType == 13 && GameState.transitionStep == GameState.transitionLength)
                || (GameState.transitionType == 12 && GameState.transitionStep == 1)) {
            ScreenRenderer.drawCover(g);
        } else {
            g.setColor(0);
            g.fillRoundRect(120 - (size >> 1), 160 - (size >> 1), size, size, size, size);
        }
        // Screen state 31 freezes the step.
        if (GameState.stateVars[0] != 31) {
            GameState.transitionStep--;
        }
        if (GameState.transitionStep == 0) {
            GameState.transitionType = -1;
        }
    }

    /**
     * Black band from the left edge. It widens for types other than 10 and narrows for type 10.
     */
    private static void drawWipeH(Graphics g) {
        // Type 10 uses step, so the band shrinks as the step counts down.
        int progress = (GameState.transitionType != 10) ? (GameState.transitionLength - GameState.transitionStep) : GameState.transitionStep;
        // Type 9 divides by length - 1 and is full width one step early. Example: length 8, step 1
        // gives 7 * 240 / 7 = 240.
        int width = progress * GameState.screenWidth / (GameState.transitionLength - ((GameState.transitionType == 9) ? 1 : 0));
        g.setColor(0);
        g.fillRect(0, 0, width, GameState.screenHeight);

        if (GameState.stateVars[0] != 31) {
            GameState.transitionStep--;
        }
        if (GameState.transitionStep == 0) {
            GameState.transitionType = -1;
        }
    }

    /**
     * Bars close from the top and bottom over the first half, the cover holds for transitionHold
     * frames at the midpoint, then the bars open.
     */
    private static void drawWipeCloseOpen(Graphics g) {
        // While holding, transitionStep stays put and only transitionHold counts down.
        if ((GameState.transitionStep == (GameState.transitionLength >> 1)) && (GameState.transitionHold > 0)) {
            ScreenRenderer.drawCover(g);
            if (GameState.stateVars[0] != 31) {
                GameState.transitionHold--;
            }
        } else {
            int height = 0;
            // Example: length 20, step 15 gives progress 5 and bars 80 px each, meeting at
            // mid-screen at step 10.
            if (GameState.transitionStep > (GameState.transitionLength >> 1)) {
                int progress = GameState.transitionLength - GameState.transitionStep;
                height = progress * 160 / (GameState.transitionLength >> 1);
            } else {
                int progress = GameState.transitionStep;
                height = progress * 160 / (GameState.transitionLength >> 1);
            }
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, height);
            // Both bars share the same height.
            g.fillRect(0, GameState.screenHeight - height, GameState.screenWidth, height);
            if (GameState.stateVars[0] != 31) {
                GameState.transitionStep--;
            }
            if (GameState.transitionStep == 0) {
                GameState.transitionType = -1;
                GameState.transitionHold = 0;
            }
        }
    }

    /**
     * Bars from the top and bottom. Type 3 closes and then hands over to the cover, type 4 opens.
     */
    private static void drawWipeV(Graphics g) {
        int progress = (GameState.transitionType != 4) ? (GameState.transitionLength - GameState.transitionStep) : GameState.transitionStep;
        // Example: length 10, type 3, step 4 gives progress 6 and bars 96 px tall.
        int height = progress * 160 / GameState.transitionLength;
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, height);

        g.fillRect(0, GameState.screenHeight - height, GameState.screenWidth, height);
        if (GameState.stateVars[0] != 31) {
            GameState.transitionStep--;
        }
        if (GameState.transitionStep == 0) {
            // Type 3 ends on transition 1, so the cover keeps drawing after the bars close.
            if (GameState.transitionType == 3) {
                GameState.transitionType = 1;
            } else {
                GameState.transitionType = -1;
            }
        }
    }

    // Five-icon meter; a negative value is drawn with the alternate icon set.
    private static void drawBar(Graphics g, int x, int y, int value, int npcId) {
        // Positive values fill five icons spanning 0 to 10, 10 to 30, 30 to 50, 50 to 70 and 70 to
        // 100. Example: 40 fills the first two and clips the third to 15 * 10 / 20 = 7 px.
        boolean negative = false;
        // A negative value is drawn mirrored with icon 138: value / 20 whole icons, then the next
        // clipped by its remainder. Example: -50 gives two whole icons and a third clipped to 15 *
        // 10 / 20 = 7 px.
        if (value < 0) {
            value *= -1;
            negative = true;
        }
        int span = value / 20;

        // Empty layer first, then the filled layer clipped over it.
        for (int i = 0; i < 5; i++) {
            if (!negative) {
                // Bit 0 of byte 15 in the 19-byte record at saveData[150 + npcId * 19] picks between
                // the two icon sets, for both the empty and the filled layers.
                if ((GameState.saveData[150 + npcId * 19 + 15] & 1) == 1) {
                    GameState.iconSprite.paintFrame(g, 137, x + i * 14, y, 0, 0, 0);
                } else {
                    GameState.iconSprite.paintFrame(g, 135, x + i * 14, y, 0, 0, 0);
                }
            } else {
                GameState.iconSprite.paintFrame(g, 139, x + i * 14, y, 0, 0, 0);
            }
        }
        // span is reused here. For positive values it becomes each icon's range width.
        for (int i = 0; i < 5; i++) {
            if (!negative) {
                int fill = i * 20;

                int full = 0;
                // fill is the value inside this icon's range. full means the value passed the
                // range.
                switch (i) {
                    case 0:
                        span = 10;
                        if (value > 9) {
                            full = 1;
                        } else {
                            fill = value;
                        }
                        break;

                    case 1:
                        span = 20;
                        if (value > 29) {
                            full = 1;
                        } else {
                            fill = value - 10;
                        }
                        break;

                    case 2:
                        span = 20;
                        if (value > 49) {
                            full = 1;
                        } else {
                            fill = value - 30;
                        }
                        break;

                    case 3:
                        span = 20;
                        if (value > 69) {
                            full = 1;
                        } else {
                            fill = value - 50;
                        }
                        break;

                    case 4:
                        // The last icon covers 30 points and is full only at exactly 100.
                        span = 30;
                        if (value == 100) {
                            full = 1;
                        } else {
                            fill = value - 70;
                        }
                        break;
                }
                // Full icons are drawn unclipped.
                if (full != 0) {
                    if ((GameState.saveData[150 + npcId * 19 + 15] & 1) == 1) {
                        GameState.iconSprite.paintFrame(g, 136, x + i * 14, y, 0, 0, 0);
                    } else {
                        GameState.iconSprite.paintFrame(g, 134, x + i * 14, y, 0, 0, 0);
                    }
                } else if (fill > 0) {
                    // Partial icons are clipped to 15 * fill / span px of their width.
                    GameState.setClip(g, x + i * 14, y, 15 * fill / span, 16);
                    if ((GameState.saveData[150 + npcId * 19 + 15] & 1) == 1) {
                        GameState.iconSprite.paintFrame(g, 136, x + i * 14, y, 0, 0, 0);
                    } else {
                        GameState.iconSprite.paintFrame(g, 134, x + i * 14, y, 0, 0, 0);
                    }
                    GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
                }
            } else {
                // For negative values span holds the whole-icon count from above.
                int rest = value - i * 20;
                // Icons before span are whole. Later ones clip by the remainder, reaching 0 width
                // past the value.
                if (i < span) {
                    GameState.iconSprite.paintFrame(g, 138, x + i * 14, y, 0, 0, 0);
                } else {
                    GameState.setClip(g, x + i * 14, y, 15 * rest / 20, 16);
                    GameState.iconSprite.paintFrame(g, 138, x + i * 14, y, 0, 0, 0);
                    GameState.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
                }
            }
        }
    }

    /**
     * Draws a scrollable list dialog with text ids from firstId onward. The title and hatched
     * panel are drawn on a full redraw, the panel alone on redrawMenu, and the highlighted row
     * with its bouncing arrows every frame. Some ids are skipped: 102 always, 22 when
     * saveData[2164] is 0, 23 without the mode option and 24 without the extra option. A skip
     * shifts every later row's id.
     */
    public static void drawDialog(Graphics g, byte table[], int rows, int titleId,
            int firstId, boolean flag) {
        // id is the text id of the first visible row, the base id firstId shifted by the scroll offset.
        // Only min(menuState[3], rows) rows are shown.
        int id = firstId + GameState.menuState[2];
        int visible = GameState.menuState[3];

        // visible is the item count capped at rows.
        if (visible > rows) {
            visible = rows;
        }
        // The list is centred at y 180. Example: rows = 4 gives 160 - 34 + 20 = 146. Title ids 17 and
        // 13 use fixed positions instead.
        int top = 160 - ((rows * 17) >> 1) + 20 + GameState.menuOffsetY;

        // Titles 17 and 13 use fixed positions, ignoring rows and menuOffsetY.
        if (titleId == 17) {
            top = 170;
        }
        if (titleId == 13) {
            top = 179;
        }
        GameState.font.setPalette(1);
        // Title 20 also redraws the background image behind the title bar.
        if (GameState.redrawAll) {
            if (titleId == 20) {
                g.drawImage(GameState.images[0], 120, 0, 17);
            }
            GameState.drawTitleBar(GameState.getText(table, titleId), top - 20);
            // Panel height is 17 px per visible row plus 14.
            drawHatchedPanel(g, 25, top, 191, (visible * 17) + 14, GameState.colorBackground, 1);
            g.setColor(0);
            g.drawRect(25, top, 191, (visible * 17) + 14);
            // The unselected arrow box spans the whole list as a background.
            drawArrowBox(g, 57, top + 16 - 9 - 1, 125, (visible * 17) + 2,
                    GameState.colorMid, GameState.colorDark, GameState.colorUnselected);
        }
        // redrawMenu repaints the panel without the title or image.
        if (GameState.redrawMenu) {
            drawHatchedPanel(g, 25, top, 191, (visible * 17) + 14, GameState.colorBackground, 1);
            g.setColor(0);
            g.drawRect(25, top, 191, (visible * 17) + 14);
            drawArrowBox(g, 57, top + 16 - 9 - 1, 125, (visible * 17) + 2,
                    GameState.colorMid, GameState.colorDark, GameState.colorUnselected);
        }
        // Row text is drawn only on a redraw. The highlight part runs every frame.
        for (int row = 0; row < visible; row++) {

            int x = 120;
            // Lists in menuState[0] 6 or screen state 22 draw text further left, at x 85.
            if (GameState.menuState[0] == 6 || GameState.stateVars[0] == 22) {
                x = 85;
            }
            // The checks are chained, so one row can skip several ids: 22 can become 25.
            if (id == 102) {
                id++;
            }
            // saveData[2164] 0 hides row 22.
            if (id == 22 && GameState.saveData[2164] == 0) {
                id++;
            }
            // Rows 23 and 24 exist only when the device reports the option.
            if (!Device.hasModeOption() && id == 23) {
                id++;
            }
            if (!Device.hasExtraOption() && id == 24) {
                id++;
            }

            // Rows are 17 px apart, starting 7 px below top.
            int rowY = top + 16 - 9 + row * 17;
            // Clears the arrow cells and redraws the row text on a redraw.
            if (GameState.redrawAll || GameState.redrawMenu) {
                g.setColor(GameState.colorBackground);
                g.fillRect(34, rowY + 1, 14, 18);
                g.fillRect(190, rowY + 1, 14, 18);
                GameState.font.setPalette(1);
                // Option rows that the device has use palette 2.
                if (Device.hasModeOption() && id == 23) {
                    GameState.font.setPalette(2);
                }
                if (Device.hasExtraOption() && id == 24) {
                    GameState.font.setPalette(2);
                }
                // The flag variant centres text and handles row 23. saveData[114] moves it to x
                // 112 or 120.
                if (flag) {
                    // saveData[114] 0 shifts row 23 left by 8 px.
                    if (id == 23 && GameState.saveData[114] == 0) {
                        x = 112;
                    }
                    if (id == 23 && GameState.saveData[114] == 1) {
                        x = 120;
                    }
                    // With the mode option, id 23 shows text 23, 177 or 176 by mode, then id goes
                    // back to 23 so the id count stays in step.
                    if (Device.hasModeOption() && id == 23) {
                        switch (Device.getModeOption()) {
                            case 0:
                                id = 23;
                                break;
                            case 1:
                                id = 177;
                                break;
                            case 2:
                                id = 176;
                                break;
                        }
                        GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                        id = 23;
                    } else {
                        GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                    }
                } else if (titleId == 0) {
                    // Title 0 centres its rows. Other titles use x - 30 with anchor 6.
                    GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                } else {
                    // Anchor 6 with x - 30 places these rows 30 px left of the centre used above.
                    GameState.font.drawString(g, GameState.getText(table, id), x - 30, rowY + 9, 6);
                }
            }
            // The highlighted row repaints every frame with a bounce from the 8-frame table.
            if (row == GameState.menuState[1]) {
                // The arrows move toward each other as the bounce grows.
                int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
                g.setColor(GameState.colorBackground);
                g.fillRect(32 + bounce, rowY + 1, 12, 16);
                g.fillRect(196 - bounce, rowY + 1, 12, 16);
                drawArrow(g, 38 + bounce, rowY + 8, 8, 1, GameState.colorLight);
                drawArrow(g, 201 - bounce, rowY + 8, 8, 3, GameState.colorLight);
                // The selected box is drawn over the list background, then the row text is drawn
                // again on top.
                drawArrowBox(g, 56, rowY, 126, 17, GameState.colorMid, GameState.colorDark,
                        GameState.colorSelected);
                // Same text choice as the redraw block, so the highlighted text matches.
                if (flag) {
                    if (id == 23 && GameState.saveData[114] == 0) {
                        x = 112;
                    }
                    if (id == 23 && GameState.saveData[114] == 1) {
                        x = 120;
                    }
                    if (Device.hasModeOption() && id == 23) {
                        switch (Device.getModeOption()) {
                            case 0:
                                id = 23;
                                break;
                            case 1:
                                id = 177;
                                break;
                            case 2:
                                id = 176;
                                break;
                        }
                        GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                        id = 23;
                    } else {
                        GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                    }
                } else if (titleId == 0) {
                    GameState.font.drawString(g, GameState.getText(table, id), x, rowY + 9, 3);
                } else {
                    GameState.font.drawString(g, GameState.getText(table, id), x - 30, rowY + 9, 6);
                }
            }
            // Row 23 in mode 0 blinks icon 345 for 5 of every 10 frames. In the other 5 the icon
            // area is blanked in the listed cases.
            if (Device.hasModeOption() && id == 23 && GameState.saveData[114] == 0) {
                // First half of the 10-frame cycle shows the icon.
                if ((GameState.frameCounter % 10) < 5) {
                    GameState.iconSprite.paintFrame(g, 345, 164, rowY + 3, 0, 0, 0);
                } else if (GameState.saveData[2164] == 0 && 1 != GameState.menuState[1]
                        || GameState.saveData[2164] == 1 && 2 != GameState.menuState[1]) {
                    g.setColor(16777215);
                    g.fillRect(164, rowY + 2, 25, 12);
                } else if (id != 23) {
                    g.setColor(16777215);
                    g.fillRect(164, rowY + 2, 25, 12);
                }
            }
            // Advances to the next row's id after the skips above.
            id++;
        }
    }

    /**
     * shadow adds a shadow 2 px down and right. The icon is centred in the 20x20 box.
     */
    private static void drawIconBox(Graphics g, int frame, int x, int y, boolean shadow) {
        // A black copy 2 px down and right forms the shadow.
        if (shadow) {
            g.setColor(0);
            g.fillRoundRect(x + 2, y + 2, 20, 20, 10, 10);
        }
        // Layers go outer ring, body, a top highlight band and a lower band, then the icon.
        g.setColor(4561099);
        g.fillRoundRect(x, y, 20, 20, 10, 10);
        g.setColor(10408182);
        g.fillRoundRect(x + 1, y + 1, 18, 18, 8, 8);
        g.setColor(16777215);
        g.fillRoundRect(x + 2, y + 2, 16, 6, 2, 2);
        g.setColor(14084602);
        g.fillRoundRect(x + 2, y + 10, 16, 6, 2, 2);
        // The icon is drawn at the box centre, (x + 10, y + 10).
        GameState.iconSprite.paintFrame(g, frame, x + 10, y + 10, 0, 0, 0);
    }

    public static void drawIndicator(Graphics g, int x, int y, int count, int visible, int spacing, int selected) {

        // Shows visible tiles centred on selected out of count entries, wrapping once. Example:
        // count = 16, visible = 5, selected = 1 shows 15, 0, 1, 2, 3. selected must be below count
        // and visible at most count.
        int first = selected - (visible >> 1);
        if (first < 0) {
            first += count;
        }
        // The first tile sits visible/2 spacings left of x, so the selected tile lands on x.
        int tileX = x - (visible >> 1) * spacing;
        for (int i = 0; i < visible; i++) {
            boolean atEnd = false;
            // The first and last tiles use the end frame and a lower position.
            if (i == 0 || i == visible - 1) {
                atEnd = true;
            }
            int entry = first + i;
            if (entry >= count) {
                entry -= count;
            }

            // The selected tile uses frame 0 at y. Others use frame 1, or frame 2 for the ends,
            // lowered 2 or 6 px.
            if (entry == selected) {
                // More than 5 entries use the large wheel sprite, otherwise the small one. The
                // palette equals the entry.
                if (count > 5) {
                    GameState.wheelLarge.setPalette(entry);
                    GameState.wheelLarge.paintFrame(g, 0, tileX, y, 0, 0, 0);
                } else {
                    GameState.wheelSmall.setPalette(entry);
                    GameState.wheelSmall.paintFrame(g, 0, tileX, y, 0, 0, 0);
                }
                GameState.wheelFrame.paintFrame(g, 0, tileX, y, 0, 0, 0);
            } else {

                if (count > 5) {
                    GameState.wheelLarge.setPalette(entry);
                    // End tiles drop 2 + 4 px and the others 2 px.
                    GameState.wheelLarge.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 2, 0, 0, 0);
                } else {
                    GameState.wheelSmall.setPalette(entry);
                    GameState.wheelSmall.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 2, 0, 0, 0);
                }
                GameState.wheelFrame.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 2, 0, 0, 0);
            }
            // Tiles are spacing px apart.
            tileX += spacing;
        }

    }

    /**
     * Wheel strip for drawStyleWheels, which passes 16 entries with 5 visible. It repeats
     * drawIndicator's wrap and centring rules.
     */
    private static void drawTilesAlt(Graphics g, int x, int y, int count, int visible,
            int spacing, int selected) {

        // Example: selected 0 and visible 5 give first = -2 + 16 = 14, so the tiles show 14, 15,
        // 0, 1, 2.
        int first = selected - (visible >> 1);
        if (first < 0) {
            first += count;
        }
        int tileX = x - (visible >> 1) * spacing;
        for (int i = 0; i < visible; i++) {
            boolean atEnd = false;
            if (i == 0 || i == visible - 1) {
                atEnd = true;
            }
            int entry = first + i;
            if (entry >= count) {
                entry -= count;
            }

            // Selected tile uses the same frame and position rules as drawIndicator.
            if (entry == selected) {
                if (count > 5) {
                    GameState.wheelLarge.setPalette(entry);
                    GameState.wheelLarge.paintFrame(g, 0, tileX, y, 0, 0, 0);
                } else {
                    GameState.wheelSmall.setPalette(entry);
                    GameState.wheelSmall.paintFrame(g, 0, tileX, y, 0, 0, 0);
                }
                GameState.wheelFrame.paintFrame(g, 0, tileX, y, 0, 0, 0);
            } else {

                if (count > 5) {
                    GameState.wheelLarge.setPalette(entry);
                    // Same layout as drawIndicator with the wheel sprites, except the end tiles drop 8
                    // px.
                    GameState.wheelLarge.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 4, 0, 0, 0);
                } else {
                    GameState.wheelSmall.setPalette(entry);
                    GameState.wheelSmall.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 4, 0, 0, 0);
                }
                GameState.wheelFrame.paintFrame(g, 1 + (atEnd ? 1 : 0), tileX, y + 2 + (atEnd ? 2 : 0) * 4, 0, 0, 0);
            }
            tileX += spacing;
        }

    }

    /**
     * Applies list keys to menuState. Index 1 is the cursor, 2 the scroll, 3 the item count and 5
     * and 6 the column and column count. Up and down move the cursor inside the visible rows, then
     * scroll, then wrap to the other end. index 7 keeps the cursor row before a cursor move.
     * Column keys wrap within 0 to menuState[6] - 1.
     */
    public static void handleMenuInput(int rows) {
        // A negative rows value leaves everything unchanged.
        if (rows < 0) {
            return;
        }
        // Shares drawDialog's cap so the cursor stays on drawn rows.
        int visible = GameState.menuState[3];

        if (visible > rows) {
            visible = rows;
        }
        // 16388 moves up.
        if ((GameState.keysPressed & 16388) > 0) {
            GameState.redrawMenu = true;
            // The cursor moves first, and scrolling forces a full redraw.
            if (GameState.menuState[1] > 0) {
                GameState.menuState[7] = GameState.menuState[1];
                GameState.menuState[1]--;
            } else if (GameState.menuState[2] > 0) {
                // At the top row the list scrolls up one.
                GameState.redrawAll = true;
                GameState.menuState[2]--;
            } else {
                // Wrapping from the top puts the cursor on the last row of the last page. Example:
                // 6 items and 4 rows give cursor 3 and scroll 2.
                GameState.redrawAll = true;
                GameState.menuState[7] = GameState.menuState[1];
                GameState.menuState[1] = (byte) (visible - 1);
                GameState.menuState[2] = (byte) (GameState.menuState[3] - visible);
            }
        }
        // 131328 moves down.
        if ((GameState.keysPressed & 131328) > 0) {
            GameState.redrawMenu = true;
            // Moving down mirrors moving up: cursor, then scroll up to menuState[3] - visible, then wrap
            // to the top.
            if (GameState.menuState[1] < visible - 1) {
                GameState.menuState[7] = GameState.menuState[1];
                GameState.menuState[1]++;
            } else if (GameState.menuState[2] < GameState.menuState[3] - visible) {
                GameState.redrawAll = true;
                GameState.menuState[2]++;
            } else {
                GameState.redrawAll = true;
                GameState.menuState[7] = GameState.menuState[1];
                GameState.menuState[1] = 0;
                GameState.menuState[2] = 0;
            }
        }
        // 0x8010 steps the column back, wrapping from 0 to the last column.
        if ((GameState.keysPressed & 0x8010) > 0) {
            GameState.redrawMenu = true;
            if (GameState.menuState[5] > 0) {
                GameState.menuState[5]--;
            } else {
                GameState.menuState[5] = (byte) (GameState.menuState[6] - 1);
            }
        }
        // 65600 steps the column forward and wraps to 0 after the last.
        if ((GameState.keysPressed & 65600) > 0) {
            GameState.redrawMenu = true;
            if (GameState.menuState[5] < GameState.menuState[6] - 1) {
                GameState.menuState[5]++;
            } else {
                GameState.menuState[5] = 0;
            }
        }
    }

    /**
     * Mode 1 labels the soft keys of a list with select (text 5) on the left and back (text 1) on
     * the right, as the options and the look editor set them. Mode 0 hides them.
     */
    public static void setSoftkeys(int mode) {
        // Other modes hide both labels, but softKeysVisible stays true unless the mode is 0.
        GameState.leftSoftKey = mode == 1 ? 5 : -1;
        GameState.rightSoftKey = mode == 1 ? 1 : -1;
        GameState.softKeysVisible = mode != 0;
        GameState.redrawAll = true;
    }

    /**
     * Puts a list back on its first row: cursor and scroll, and the copies of them that the pause
     * menu's list keeps in stateVars[45] and [47].
     */
    public static void resetCursor() {
        // Cursor and scroll return to the top. The item count is left as it was.
        GameState.menuState[1] = 0;
        GameState.menuState[2] = 0;
        GameState.stateVars[45] = 0;
        GameState.stateVars[47] = 0;
        GameState.redrawMenu = true;
    }

    /**
     * Clears the cursor, scroll, item count and the fields at indices 4 to 6, and forces both
     * redraws. menuState[0] and [7] are left as they are.
     */
    public static void resetScreen() {
        GameState.menuState[1] = 0;
        GameState.menuState[2] = 0;
        GameState.menuState[3] = 0;
        GameState.menuState[4] = 0;
        GameState.menuState[5] = 0;
        GameState.menuState[6] = 0;
        // Both flags make the next draw repaint the list and the whole screen.
        GameState.redrawMenu = true;
        GameState.redrawAll = true;
    }
}
