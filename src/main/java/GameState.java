import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All of the game's shared state and its resource, text, save, sound and loading routines, as
 * static members.
 */
public final class GameState {
    // ---- Frame and state machine (CameraController.paint, setNextState, dispatch) ----

    // The state that paint dispatches; the splash (2) runs first.
    public static int currentState = 2;
    // The state that the end of this paint switches to, -1 when none. While state 98 loads, the
    // state being loaded (startLoading).
    public static int nextState = -1;
    public static boolean stateChangePending = false;
    // True until the current state's phase 0 has run.
    public static boolean stateInitPending = true;
    // The state that loading screen 98 loads and then enters.
    public static int stateAfterLoading = 0;
    public static int stateFrames = 0;
    // Milliseconds spent in the current state.
    public static long stateTime = 0L;
    // Milliseconds per frame: the game loop's frame time.
    public static int frameDuration = 50;
    // While systemFlags & 2 is set, paint skips the frame.
    public static int systemFlags = 0;

    // ---- Input ----

    // Key bits pressed since the last frame: digit d is bit d, * bit 10, # bit 11, left soft 12,
    // right soft 13, up 14, left 15, right 16, down 17, fire 18.
    public static int keysPressed = 0;
    // Key bits held down now.
    public static int keysHeld = 0;
    // While true, presses are not recorded; it ends at the first frame with no key held.
    public static boolean inputLocked = false;

    // The key bit of a MIDP key code, or of its game action when the code is no digit or soft key.
    private static int keyBit(int keyCode, int gameAction) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return 1 << (keyCode - Canvas.KEY_NUM0);
        switch (keyCode) {
            case Canvas.KEY_STAR: return 1 << 10;
            case Canvas.KEY_POUND: return 1 << 11;
            case -6: return 1 << 12;
            case -7: return 1 << 13;
        }
        switch (gameAction) {
            case Canvas.UP: return 1 << 14;
            case Canvas.LEFT: return 1 << 15;
            case Canvas.RIGHT: return 1 << 16;
            case Canvas.DOWN: return 1 << 17;
            case Canvas.FIRE: return 1 << 18;
        }
        return 0;
    }

    public static void keyPressed(int keyCode, int gameAction) {
        int bit = keyBit(keyCode, gameAction);
        keysHeld |= bit;
        if (!inputLocked)
            keysPressed |= bit;
    }

    public static void keyReleased(int keyCode, int gameAction) {
        keysHeld &= ~keyBit(keyCode, gameAction);
    }

    // Drops the keys pressed this frame, so that no later code of the frame acts on them.
    public static void clearInput() {
        keysPressed = 0;
    }

    // Runs after each frame's update: the keys are used, the lock ends once no key is held, and
    // the splash clock advances by one frame.
    public static void postUpdate() {
        keysPressed = 0;
        if (keysHeld == 0)
            inputLocked = false;
        splashTimer += frameDuration;
    }

    // Runs when a state other than 98 is left: drops the resources that loadResource kept.
    public static void releaseStateResources() {
        resourceCache.clear();
        System.gc();
    }

    // ---- Drawing ----

    public static Graphics graphics;
    public static Image[] images;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite iconSprite;
    public static Sprite arrowSprite;
    public static Sprite cursorSprite;
    // Redraw the whole screen, or its changing part, on the next frame.
    public static boolean redrawAll = true;
    public static boolean redrawPart = false;

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // Puts back a clip that the caller saved.
    public static void restoreClip(Graphics g, int x, int y, int w, int h) {
        setClip(g, x, y, w, h);
    }

    // ---- Resources by number ----

    public static int[][] frameTables;
    public static int[][] palettes;
    public static byte[] mapTable;
    public static byte[] tileTable;
    public static byte[] objectTable;
    public static byte[] eventTable;
    public static byte[] npcTable;
    public static byte[] scriptData;
    public static int scriptCount;
    public static int sceneCount;
    public static byte[][] sceneData;
    // Map, tileset and sprites now loaded; -1 when none (setNextState(98, …) clears them).
    public static int lastLoadedMap = -1;
    public static int lastLoadedTileset = -1;
    public static int lastLoadedSprites = -1;
    // The resources that loadResource keeps until the state ends, by number.
    private static Hashtable resourceCache = new Hashtable();

    // The whole content of a class-path resource, or null when there is none.
    private static byte[] readResource(String path) {
        InputStream in = GameState.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // Resource N is the class-path resource "/res/N", read whole as raw bytes (null when missing).
    // last is true on the last read of a batch, which then ends with finishLoading.
    public static byte[] loadData(int id, boolean last) {
        byte[] data = readResource("/res/" + id);
        if (last)
            finishLoading();
        return data;
    }

    public static byte[] loadBytes(int id, boolean last) {
        return loadData(id, last);
    }

    // A string table is a resource read whole; getText reads its entries (layout there).
    public static byte[] loadStrings(int id, boolean last) {
        return loadData(id, last);
    }

    // Resource id holds a sprite in the layout that Sprite's constructor reads; paletteMask has a
    // bit set for each palette to build.
    public static Sprite loadSprite(int id, int paletteMask, boolean last) {
        return new Sprite(loadData(id, last), paletteMask);
    }

    // The character parts and images are a store of their own, numbered like Sprite2.images:
    // image N is the class-path resource "/res/img/N", a sprite in Sprite's layout, built with
    // palette number palette only and kept in Sprite2.images[N], where the player's parts are
    // drawn from.
    public static Sprite loadImage(int id, int palette, boolean last) {
        Sprite2.images[id] = new Sprite(readResource("/res/img/" + id), 1 << palette);
        if (last)
            finishLoading();
        return Sprite2.images[id];
    }

    // A read that more reads follow; finishLoading ends the batch.
    public static Sprite loadImage(int id, int palette) {
        return loadImage(id, palette, false);
    }

    // Resource id holds images one after another, each as a 4-byte big-endian length and then
    // that many bytes of PNG.
    public static Image[] loadImages(int id, boolean last) {
        return decodeImages(loadData(id, last));
    }

    // Images in loadImages' layout.
    public static Image[] decodeImages(byte[] data) {
        Vector list = new Vector();
        for (int p = 0; p + 4 <= data.length; ) {
            int length = (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
            list.addElement(Image.createImage(data, p + 4, length));
            p += 4 + length;
        }
        Image[] result = new Image[list.size()];
        list.copyInto(result);
        return result;
    }

    // Resource id, read once and kept until the state ends (releaseStateResources).
    public static byte[] loadResource(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) resourceCache.get(key);
        if (data == null && (data = loadData(id, true)) != null)
            resourceCache.put(key, data);
        return data;
    }

    // A frame table: 4-byte big-endian ints, one after another.
    public static int[] decodeInts(byte[] data) {
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++)
            values[i] = data[i * 4] << 24 | (data[i * 4 + 1] & 255) << 16 | (data[i * 4 + 2] & 255) << 8 | data[i * 4 + 3] & 255;
        return values;
    }

    // A palette: 3 bytes a colour, red, green, blue; the colours come out opaque 0xFFRRGGBB.
    public static int[] decodePalette(byte[] data) {
        int[] colors = new int[data.length / 3];
        for (int i = 0; i < colors.length; i++)
            colors[i] = 0xFF000000 | (data[i * 3] & 255) << 16 | (data[i * 3 + 1] & 255) << 8 | data[i * 3 + 2] & 255;
        return colors;
    }

    // ---- Text ----

    // String tables (loadStrings).
    public static byte[] commonText, storyText, questText, eventText, endingText, menuText, optionsText,
            helpText, dialogText, placeText, hintText, mapText, shopText, statusText, equipText, magicText,
            bestiaryText, creditsText, itemText, enemyText, skillText, loadingText;
    // Each text batch of the menu's loading is read once.
    public static boolean commonTextLoaded, menuTextLoaded, gameTextLoaded;

    // A string table is UTF-8 text, one entry a line, entry 0 first. Each line ends with '\n' (a
    // '\r' before it is dropped); a '|' inside an entry is a line break. Returns entry index, or
    // null when the table has no such entry.
    public static String getText(byte[] table, int index) {
        int start = 0;
        for (int i = 0; i < index && table != null && start < table.length; i++) {
            while (start < table.length && table[start] != '\n')
                start++;
            start++;
        }
        if (table == null || index < 0 || start >= table.length)
            return null;
        int end = start;
        while (end < table.length && table[end] != '\n')
            end++;
        if (end > start && table[end - 1] == '\r')
            end--;
        try {
            return new String(table, start, end - start, "UTF-8").replace('|', '\n');
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // Entry index, or "" when there is none: for text drawn at once.
    public static String getString(byte[] table, int index) {
        String text = getText(table, index);
        return text == null ? "" : text;
    }

    // The first line of entry index ("" when there is none).
    public static String getLine(byte[] table, int index) {
        String text = getString(table, index);
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end);
    }

    // The number of entries in a string table.
    private static int entryCount(byte[] table) {
        int count = 0;
        for (int i = 0; table != null && i < table.length; i++)
            if (table[i] == '\n' || i == table.length - 1)
                count++;
        return count;
    }

    // ---- Main menu (runMenu) ----

    public static byte[] menuState = new byte[9];
    public static int[] menuValues = new int[4];
    public static int menuItemCount;
    // True once the menu has been shown: later visits skip the sound prompt.
    public static boolean menuVisited;
    // Text numbers (in the menu table) of the soft key labels, -1 for none.
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static int helpPage, helpTimer, aboutPage;
    // Set to 1 by the exit prompt: the game loop then closes the MIDlet.
    public static int quitRequested;
    // The options and about screens show their purchase rows.
    public static boolean fullOptions;
    // Cleared when the main menu starts.
    public static boolean db;
    // Milliseconds since the splash started (postUpdate advances it).
    public static long splashTimer;

    // ---- Saves ----

    // The save: index 0 the character set (0 or 1), 78 save on (1), 80 sound on (1), 2150 the
    // stage, 2164 1 once a game is saved. Indices up to 2164 are used.
    public static byte[] saveData = new byte[2165];
    private static final String SAVE_STORE = "GloftNYN2";

    // The record store SAVE_STORE holds the save as record 1: the bytes of saveData. Reads the
    // record into data, or writes data to it; false when that fails (no save to read).
    private static boolean saveRecord(byte[] data, boolean write) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, write);
            if (!write) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            } else if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Reads the save into saveData, or writes saveData as the save.
    public static boolean accessSave(boolean write) {
        return saveRecord(saveData, write);
    }

    // Saves the game: marks the save as holding one (continue then shows) and writes it.
    public static void saveGame() {
        saveData[2164] = 1;
        accessSave(true);
    }

    // Writes the save on leaving the game: the whole game when withGame is set, otherwise only the
    // settings (save on, sound on), leaving the stored game as it was.
    public static void writeSave(boolean withGame) {
        if (withGame)
            saveGame();
        else
            saveFields(new int[] { 78, 80 }, saveData);
    }

    // Writes only the given indices of values into the stored save; the rest stays as stored.
    public static void saveFields(int[] indices, byte[] values) {
        byte[] stored = new byte[saveData.length];
        saveRecord(stored, false);
        for (int i = 0; i < indices.length; i++)
            stored[indices[i]] = values[indices[i]];
        saveRecord(stored, true);
    }

    // Applies character set 0 or 1 (saveData[0]) to the menus, whose two colour sets follow it:
    // palette resource 17 + set (palettes[set], decoded at the splash) lists the menu colours in
    // this order: background, dark, mid, light, shade, shadow, highlight, selected, unselected,
    // accent, accent dark, accent light. A set with fewer colours leaves the colours as they are.
    public static void applyColorSet(int set) {
        int[] colors = palettes[set];
        if (colors == null || colors.length < 12)
            return;
        colorBackground = colors[0];
        colorDark = colors[1];
        colorMid = colors[2];
        colorLight = colors[3];
        colorShade = colors[4];
        colorShadow = colors[5];
        colorHighlight = colors[6];
        colorSelected = colors[7];
        colorUnselected = colors[8];
        colorAccent = colors[9];
        colorAccentDark = colors[10];
        colorAccentLight = colors[11];
    }

    // ---- Sound ----

    // The sound switch: set by the answer to the menu's first prompt, flipped by the options
    // (which store it in saveData[80]); sound plays only while it is on.
    public static boolean soundOn = true;
    private static Player player;

    // Sound N is the class-path resource "/res/snd/N", a MIDI file. A missing or unplayable sound
    // plays nothing.
    public static void playSound(int id) {
        stopSound();
        InputStream in = soundOn ? GameState.class.getResourceAsStream("/res/snd/" + id) : null;
        if (in == null)
            return;
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.start();
        } catch (Exception e) {
            stopSound();
        }
    }

    public static void stopSound() {
        if (player != null)
            player.close();
        player = null;
    }

    // ---- Loading (state 98: runLoading) ----

    // loadProgress counts the steps done (-1 for the first tick, which only draws), loadTotal the
    // steps of the state being loaded; loadStep is the step that its phase 8 runs (the splash
    // counts its own steps in it).
    public static int loadStep, loadProgress, loadTotal;
    // All steps done; waitForKey: then wait for 5 or fire (loading the game, with a hint shown).
    public static boolean loadDone, waitForKey;
    // The hint, wrapped to the loading screen's width once when loading starts.
    private static String loadingHint;

    public static void startLoading() {
        nextState = stateAfterLoading;
        // The phase 8 steps of each state: the menu 0-2, the game 0-77, new game 0-1, others one.
        switch (stateAfterLoading) {
            case 3: loadTotal = 3; break;
            case 4: loadTotal = 78; break;
            case 6: loadTotal = 2; break;
            default: loadTotal = 1; break;
        }
        loadProgress = -1;
        loadDone = false;
        waitForKey = stateAfterLoading == 4;
        int hints = entryCount(hintText);
        loadingHint = waitForKey && hints > 0 ? font.wrapText(getText(hintText, (int) (System.currentTimeMillis() % hints)), 200) : null;
    }

    // Runs the next loading step of the state being loaded. A step that throws is not counted and
    // runs again on the next tick.
    public static void loadNextStep() {
        loadStep = loadProgress;
        CameraController.dispatch(nextState, 8);
        if (++loadProgress >= loadTotal)
            loadDone = true;
    }

    // Ends a batch of resource reads: the memory of the reads is freed.
    public static void finishLoading() {
        System.gc();
    }

    // The loading screen: text 0 of loadingText ("loading") or, once done and waiting, text 1 (the
    // key prompt), the hint, and the progress bar.
    public static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (loadingHint != null)
            font.drawWrapped(g, loadingHint, 120, 140, 3);
        font.drawString(g, getString(loadingText, loadDone && waitForKey ? 1 : 0), 120, 262, 1);
        g.setColor(0xFFFFFF);
        g.drawRect(19, 279, 201, 7);
        g.fillRect(20, 280, Math.max(0, loadProgress) * 200 / Math.max(1, loadTotal), 6);
    }

    // State 102, the main menu's bonus entry: the promotion module's page, as state 101 runs it.
    public static void runBonusMenu(int phase) {
        CameraController.dispatch(101, phase);
    }

    // ---- Game session, state 4 (CameraController.runGame) ----

    // The screen of state 4 in [0] and the one to return to in [1]; [3] the number of actors,
    // [5] the dialog page and [4] its last page, [13] the quick menu row, [14] to [17] the action
    // menu's entry, level, focus and option, [37] and [38] a target's screen position, [44] the
    // blink icon's countdown. Loading step 0 makes a new one.
    public static int[] stateVars = new int[52];
    public static boolean[] displayFlags = new boolean[11];
    // The session's actors, stateVars[3] of them from index 0 (loadObjects).
    public static Sprite2[] actors = new Sprite2[200];
    public static int[] eventQueue = new int[100];
    public static int[] eventArgs = new int[10];
    public static boolean loadingDone;
    public static int loadCounter;
    // The result of ScreenRenderer.loadGame: 1 when the area's commands of trigger stage 5 ran
    // (they then lead on instead of the stage choice), else 0.
    public static int loadResult;
    public static Sprite titleImage;
    public static Sprite2 selector, selectorShadow, arrowLeft, arrowRight;
    // The game's text table (screens 14, 23, 27 and the notice line 167).
    public static byte[] gameText;

    // ---- The world: area, map and camera ----

    public static int areaIndex;
    public static byte[] tileData, tileAttributes;
    public static Image[] tileImages;
    // The map's tiles, row by row, mapWidth by mapHeight (loadMap).
    public static byte[] mapLayer;
    // Where the current area's spawn and exit tables start in tileData (selectArea).
    public static int spawnOffset;
    public static byte[] spawnX = new byte[15], spawnY = new byte[15], spawnDir = new byte[15];
    public static byte[] exitX = new byte[15], exitY = new byte[15], exitDir = new byte[15];
    // The scene's offset in 1/16 pixels: a world x shows at (x + cameraX) >> 4.
    public static int cameraX, cameraY;
    // sceneCached is set while a picture (ScreenRenderer.showImage) covers the scene; otherwise
    // paint draws the scene each frame.
    public static boolean sceneCached, sceneChanged, sceneDrawn, sceneRedraw;
    public static boolean fullRedraw = true, hudRedraw, overlayRedraw;
    // Frames painted since the start (CameraController.paint counts them).
    public static int frameCounter;
    public static boolean inputEnabled = true;
    // Test device (4): keys 0x400 and 0x800 move the clock on.
    public static int deviceType;
    // The actor whose status is shown; -1 none.
    public static int focusedActorId = -1;
    public static int[] drawState;
    // True while the player's parts are drawn offscreen (loading step 76, screen 27).
    public static boolean offscreenDraw;
    // The saved clip area that restoreClip puts back; clipY is the top of the game view.
    public static boolean clipActive;
    public static int clipX, clipY, clipWidth = 240, clipHeight = 320;
    // Opening transition (mode 4 at the start) and the one drawn over the scene (mode 1).
    public static int transitionMode, transitionSpeed, transitionDelay, transitionPhase;
    // Countdown icon: true for the frame that repaints the HUD over it.
    public static boolean blinkState;

    // ---- Dialogs, choices, actions ----

    public static int dialogMode, dialogExit, waitMode, activeSpeaker = -1, choiceMade;
    public static boolean dialogAdvance, dialogDirty, dialogFinished;
    // The rows that the menu screens show at once (Screens.handleMenuInput, drawDialog), as the
    // options list (screen 10) is drawn.
    public static int dialogStyle = 6;
    // Screen 5: each of the four levels above 0 owns four lists, list entry + (level - 1) * 4, of
    // the options that the focus 1 cursor (stateVars[17]) and the item cursor move over. List 4
    // (level 2, entry 0) holds the five choices of its category.
    public static int[][] actionLists = { new int[4], new int[4], new int[4], new int[4], new int[5], new int[4], new int[4], new int[4],
            new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4], new int[4] };
    // actionState 1 from the confirm of a choice until it has been applied; actionTimer its
    // milliseconds, counted from actionStart.
    public static int actionState, selectedAction, selectedOption, itemCursor;
    public static long actionTimer, actionStart;
    // Level 2's hint for the paid quest step (ScreenRenderer.refreshQuestHint), "" none: entry 1 is
    // open only with one.
    public static String targetName = "";
    public static int quickMenuState;
    // Screen 11's event: pendingEvent (-1 none) opens it, eventReset closes it.
    public static int pendingEvent = -1, eventReset, eventState, pendingScroll;
    public static int[] messageBox = new int[4];
    public static int messageDone;
    public static String messageText = "";

    // ---- Pause menu, options and their screens ----

    public static int menuOpen, menuCursor, menuTab, menuRedraw, listRedraw;
    // Tab 0 lists the slots a page at a time: infoLinks the page's slot numbers (-1 empty),
    // slotStates each slot's state (1 used, 2 removed), lastUsedSlot the last used one.
    public static int pageIndex, pageSize = 5, lastUsedSlot = -1;
    public static int[] slotStates = new int[32];
    public static int confirmOpen, confirmChoice = 1, confirmRedraw, confirmStep;
    // Rows of tabs 0, 1 and 2.
    public static int[] tabSizes = { 5, 4, 6 };
    public static int partyCursor;
    // The screen that options (10) goes back to: 0 resumes the game.
    public static int returnScreen;
    public static int optionIndex, saveStep, soundToggle, portraitIndex;
    public static boolean portraitChanged;
    // Copies of the right and left soft keys while notice screen 31 shows, and a sound that
    // waits for the notice to end.
    public static int savedRightSoftKey = -1, savedLeftSoftKey = -1, pendingSound = -1;
    public static int savedScreen, savedPrevScreen;
    // Shop screen 20: the price of each of its 33 rows.
    public static int[] prices = { 50, 100, 200, 400, 50, 100, 200, 400, 50, 100, 200, 400, 50, 100, 200, 400, 50,
            100, 200, 400, 50, 100, 200, 400, 50, 100, 200, 400, 50, 100, 200, 400, 50 };
    public static int panelColor = 0x004080, titleColor = 0x0060C0, shadeColor = 0x80B0E0, lineColor = 0x3080D0;
    // Set when the game is left for the main menu.
    public static boolean exitRequested;

    // Area data, resource 68: the areas' tables back to back, 90 bytes an area: 15 spawn points
    // of 3 bytes (x, y, direction), then 15 exits of 3 bytes (x, y, direction).
    public static void selectArea(int area) {
        areaIndex = area;
        spawnOffset = area * 90;
    }

    // Map, resource 72 + area * 4 + 3: byte 0 the width and byte 1 the height in tiles, then one
    // byte a tile, row by row: the number of its image in tileImages (none when past the end).
    public static byte[] loadMap(int id, boolean last) {
        byte[] data = loadBytes(id, last);
        mapWidth = data[0] & 255;
        mapHeight = data[1] & 255;
        byte[] tiles = new byte[mapWidth * mapHeight];
        System.arraycopy(data, 2, tiles, 0, tiles.length);
        return tiles;
    }

    // Objects, resource 72 + area * 4 + 2: byte 0 the number of actors, byte 1 the number of
    // values an actor has, then each actor's values, each a signed 16-bit big-endian int: the
    // params of new Sprite2(params, index).
    public static void loadObjects(byte[] data) {
        int count = data[0] & 255, size = data[1] & 255;
        for (int i = 0; i < count; i++) {
            int[] params = new int[size];
            for (int k = 0, p = 2 + i * size * 2; k < size; k++, p += 2)
                params[k] = (short) (data[p] << 8 | data[p + 1] & 255);
            actors[i] = new Sprite2(params, i);
        }
        stateVars[3] = count;
    }

    // The index of the actor with this id, -1 when none.
    public static int findActor(int id) {
        for (int i = 0; i < stateVars[3]; i++)
            if (actors[i] != null && actors[i].id == id)
                return i;
        return -1;
    }

    // The index of this actor in actors, -1 when none.
    public static int indexOfActor(Sprite2 actor) {
        for (int i = 0; i < stateVars[3]; i++)
            if (actors[i] == actor)
                return i;
        return -1;
    }

    // The player is the actor with Sprite2.playerId; its look (bytes 0 to 9) comes from the save.
    public static void restorePlayer() {
        int i = findActor(Sprite2.playerId);
        if (i > -1)
            Sprite2.player = actors[i];
        Sprite2.player.applyLook(saveData, 0);
    }

    // One world tick (the actors update in Sprite2.updateAll): CameraController.updateCamera
    // moves the view, recentring it on the player while the camera has a target (none:
    // freezeScreen holds the view still).
    public static void updateWorld() {
        int x = cameraX, y = cameraY;
        if (cameraTarget != null)
            cameraRecenter = 1;
        CameraController.updateCamera();
        if (x != cameraX || y != cameraY)
            sceneChanged = true;
        // A picture (sceneCached) stays over the scene until a key is pressed or a full redraw.
        if (keysPressed != 0 || fullRedraw)
            sceneCached = false;
    }

    // Screen 2 (input off): the actors play their actions one tick at a time; once the scene's
    // actions are over the game goes back to screen 0.
    public static void updateActions() {
        Sprite2.tickAll();
        if (Sprite2.sceneDone)
            ScreenRenderer.setScreen(0);
    }

    private static int tileWidth() {
        return tileImages != null && tileImages.length > 0 ? tileImages[0].getWidth() : 16;
    }

    private static int tileHeight() {
        return tileImages != null && tileImages.length > 0 ? tileImages[0].getHeight() : 16;
    }

    // The scene: the map's tiles under the camera (ScreenRenderer.drawBackground paints the actors
    // over them), between the 24-pixel header and footer bands that the HUD keeps.
    public static void drawScene(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, 24, screenWidth, 272);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int tw = tileWidth(), th = tileHeight(), ox = cameraX >> 4, oy = cameraY >> 4;
        for (int row = Math.max(0, -oy / th); mapLayer != null && row < mapHeight && row * th + oy < screenHeight; row++)
            for (int col = Math.max(0, -ox / tw); col < mapWidth && col * tw + ox < screenWidth; col++) {
                int tile = mapLayer[row * mapWidth + col] & 255;
                if (tile < tileImages.length)
                    g.drawImage(tileImages[tile], col * tw + ox, row * th + oy, Graphics.TOP | Graphics.LEFT);
            }
        g.setClip(cx, cy, cw, ch);
        sceneChanged = false;
    }

    // Repaints the scene inside the area (x, y, w, h) only, then puts back the saved clip area.
    public static void clearArea(Graphics g, int x, int y, int w, int h) {
        setClip(g, x, y, w, h);
        drawScene(g);
        restoreClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    // The screens that show a menu or dialog of their own over the game: the pause menu (7) and
    // 10 to 27 but the event screen 11.
    public static boolean isMenuScreen(int screen) {
        return screen == 7 || screen >= 10 && screen <= 27 && screen != 11;
    }

    // Draws line `line` of gameText as a banner across the middle of the screen.
    public static void showNotice(int line) {
        graphics.setColor(titleColor);
        graphics.fillRect(0, 148, screenWidth, 24);
        font.setPalette(1);
        font.drawString(graphics, getLine(gameText, line), 120, 160, 3);
        font.setPalette(0);
    }

    // Runs a quick menu row's script (callScript, waiting for it when wait is true).
    public static void runQuickAction(int script, boolean wait) {
        if (script >= 0)
            callScript(script, wait);
    }

    // Phase 0 of state 4: the session starts on screen 0 with no menu, dialog, event or action
    // open, the camera on the player, and everything to be drawn.
    public static void resetSession() {
        cameraTarget = Sprite2.player;
        menuOpen = menuCursor = menuTab = pageIndex = confirmOpen = confirmStep = saveStep = 0;
        confirmChoice = 1;
        dialogMode = dialogExit = waitMode = eventState = eventReset = pendingScroll = 0;
        actionState = quickMenuState = messageDone = 0;
        actionStart = actionTimer = 0L;
        activeSpeaker = pendingEvent = pendingSound = focusedActorId = -1;
        dialogAdvance = blinkState = exitRequested = false;
        inputEnabled = true;
        messageText = "";
        resumeGame();
    }

    // Back to the game from a menu: the menu closes and the whole screen is drawn again.
    public static void resumeGame() {
        menuOpen = 0;
        menuCursor = 0;
        clearInput();
        fullRedraw = sceneRedraw = hudRedraw = overlayRedraw = true;
    }

    // The quit prompt (screen 23): runs state 4's phase 3 (it saves when saving is on and closes
    // the session) and ends the MIDlet.
    public static void quitGame() {
        CameraController.dispatch(4, 3);
        GloftNYN2.instance.destroyApp(true);
    }

    // Phase 3, run whenever state 4 is left (for the menu, the stage choice or a load): the
    // session's world is dropped; loading step 0 builds the next one.
    public static void shutdown() {
        for (int i = 0; i < actors.length; i++)
            actors[i] = null;
        stateVars[3] = 0;
        mapLayer = null;
        tileImages = null;
        System.gc();
    }

    // ---- Level scripts, script commands, timed scripts, level select and camera ----

    // Level scripts (CameraController.loadLevelData, initScript, applyRangeFlags, stepScript), one
    // entry a script.
    public static int scriptGroupCount;
    public static short[] scriptGroupIds;
    public static byte[] scriptGroupSizes;
    /** Offset of each script in scriptData; one extra entry holds the end of the last script. */
    public static short[] scriptOffsets;
    public static boolean[] scriptActive;
    /** Tick counter of each script; -1 before its first tick. */
    public static int[] scriptTimer;
    /** 1 camera, 2 bound to an existing actor, 3 owns a spawned actor. */
    public static byte[] scriptType;
    /** Bit 0 moves the script's target between blocks; bit 1 enabled. */
    public static byte[] scriptFlags;
    public static int[] scriptWaitId;
    /** Offset in scriptData of each script's next block (its 2-byte tick); -1 once it has ended. */
    public static int[] scriptPosition;
    public static int[] scriptEnd;
    public static int[] scriptLoopCount;
    public static int[] scriptDelay;
    public static Sprite2[] scriptActor;
    public static Sprite2[] scriptSpawnedActor;
    /** Where the block that fired last began, per script. */
    public static int[] scriptStart;
    /** Per-tick movement of each script's target until its next block fires. */
    public static int[] stepX;
    public static int[] stepY;
    /** Keys (area << 8) + group + 1 of the script groups already fired, packed from the front. */
    public static short[] firedEvents = new short[128];
    public static boolean eventAlreadyFired;
    public static int groupStart;
    public static int groupSize;
    /** Group data of the level (loadLevel drops it). */
    public static byte[] groupData;
    /** Counters of the stage: [0] the next spawned actor's index (the actor count is stateVars[3]). */
    public static int[] counters = new int[4];
    /** Set by the timed scripts (opcodes 0x44, 0x7c). */
    public static int stage;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int music;
    public static int timer;
    public static int[] pool = new int[0];
    public static int poolCount;
    public static Random random = new Random();

    // Script commands (CameraController.runCommand).
    public static boolean[] flags = new boolean[16];
    public static int[] variables = new int[0];
    // Screen 4's choice rows (commands 106, 107, 186): {textTimers id, minutes, destination (1000 +
    // area, or a command list), coins, icon frame}; stateVars[8] counts them.
    public static int[][] timerOptions;
    public static int messageTag;
    public static int pointerIndex = -1;
    public static int[] lootList = new int[0];
    public static int lootCount;
    public static int bonusPoints;
    // Set by command 220 (startBattle): 1 won, -1 lost; command 210 shows it and clears it to 0.
    public static int battleResult;
    public static int focusIndex = -1;
    public static int textBoxMode;
    public static int textBoxX = -1;
    public static int textBoxY = -1;
    public static int textWidth = -1;
    public static String[] textLines = new String[16];
    public static int textState;
    public static int textTimer;
    public static boolean showArrow;
    public static boolean showMoneyBox;
    public static String mapName;
    public static int[] nameSlots = new int[16];
    public static int[] statIcons = new int[12];
    public static int[] statChanged = new int[4];
    public static String statMessage = "";
    public static int wakeTarget = -1;
    public static int elevatorMode;
    public static int encounterType = -1;
    public static int encounterValue = -1;
    public static int encounterExtra = -1;
    public static int encounterCharacter = -1;
    public static boolean locked;
    public static int effectType;
    public static int effectDuration;
    public static int effectTimer;
    public static int effectTarget;
    public static int effectRow;
    public static int turnStep;
    public static int movieFlags;
    public static int returnFlag;
    public static int returnState;
    public static int returnMode;
    public static int returnOffsetX;
    public static int returnOffsetY;
    public static int cameraPreset;
    public static int[] altPose = new int[8];
    public static int[] firstPartIndices = new int[16];
    public static int[] secondPartIndices = new int[16];
    public static byte[] sceneTable;
    public static byte[] creditsTable;
    public static int[] scenePalette;
    public static int[] creditsPalette;
    public static byte[] entryData;
    public static byte[] scriptTexts;
    public static byte[] speakerTexts;
    public static byte[] noticeTexts;
    public static byte[] popupTexts;
    public static byte[] systemTexts;
    /** The map's two drawing layers (command 172): the number of the tile that each shows. */
    public static final class Layer {
        public int tile;

        public void setTile(int t) {
            tile = t;
        }
    }

    public static final Layer foregroundLayer = new Layer(), backgroundLayer = new Layer();
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;

    // Level select (state 8).
    public static byte[] texts;
    // Four ints an entry: its text number (which also picks the stage: 50 stage 0, 40 stage 1, 43
    // stage 2, 47 stage 3, 48 stage 4) and its submenu size; entry i is the stage that
    // Screens.computeZone puts in entry i (stages 1, 2, 4, 3, 0), as loadMenuAssets opens them.
    public static int[] menuItems = {40, 1, 0, 0, 43, 1, 0, 0, 48, 1, 0, 0, 47, 1, 0, 0, 50, 1, 0, 0};
    public static int[] itemUnlocked;
    public static int[] itemCompleted;
    public static int markedItem = -1;
    public static int cursorItem = -1;
    public static int menuColumns;
    public static int menuRows;
    public static boolean needsRedraw;
    public static int loadingScreenType;
    public static int backgroundColor = 0x202040;
    public static int panelBorderColor = 0xffffff;
    public static int panelShadowColor = 0x000000;
    public static int panelFillColor = 0x4060a0;
    public static int panelHighlightColor = 0x80a0e0;

    // Camera (CameraController.updateCamera): negated map offsets, 16 units a pixel (256 a tile).
    public static Sprite2 cameraTarget;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int cameraShiftX;
    public static int cameraShiftY;
    /** Index into Sprite2's zone bounds, or -1 for none. */
    public static int cameraZone = -1;
    public static int cameraRoomIndex = -1;
    public static int cameraRecenter;
    public static int cameraMoving;
    public static int cameraSnap;
    public static int cameraForceUpdate;
    public static int cameraYOffsetTiles;
    public static final int screenTilesX = 15;
    public static final int screenTilesY = 20;
    public static int marginTilesX;
    public static int marginTilesY;
    public static int mapWidth = 15;
    public static int mapHeight = 20;

    // Rewinds level script index to its first step (layout in CameraController.loadLevelData):
    // its tick counter to -1, its end to the next script's offset, its movement to none.
    static void resetScript(int index) {
        int n = scriptOffsets.length - 1;
        if (stepX == null || stepX.length < n) {
            stepX = new int[n];
            stepY = new int[n];
            scriptStart = new int[n];
        }
        // Type byte, flags byte, an actor id for types 2 and 3, then the 2-byte step count.
        scriptPosition[index] = scriptOffsets[index] + (scriptType[index] == 2 || scriptType[index] == 3 ? 6 : 4);
        scriptStart[index] = scriptPosition[index];
        scriptEnd[index] = scriptOffsets[index + 1];
        scriptTimer[index] = -1;
        scriptWaitId[index] = -1;
        scriptLoopCount[index] = 0;
        scriptDelay[index] = 0;
        stepX[index] = 0;
        stepY[index] = 0;
    }

    // Rewinds every level script.
    static void resetScript() {
        for (int i = 0; scriptOffsets != null && i < scriptOffsets.length - 1; i++) {
            resetScript(i);
        }
    }

    // Command lists: the 10-byte records of ScreenRenderer's command block (commandBytes, after
    // its commandCount 6-byte trigger entries), run from a start record up to the first opcode 0.
    // Each run gets a number; a list started or jumped to replaces the one running, which stops.
    private static int commandRun;

    private static void runList(int list, int step) {
        int run = ++commandRun;
        while (run == commandRun && commandBytes != null && (list + step + 1) * 10 + commandCount * 6 <= commandBytes.length
                && ScreenRenderer.executeCommand(list, commandBytes, commandCount, step++)) {
        }
    }

    // Replaces the running command list with list (command 100 with flag 0).
    static void startScript(int list) {
        runList(list, 0);
    }

    // Runs list; with replace the calling list ends here, else it goes on once list has ended.
    static void callScript(int list, boolean replace) {
        int run = commandRun;
        runList(list, 0);
        if (!replace) {
            commandRun = run;
        }
    }

    // Continues at the command list of the given row of the rows that commands 118 and 119 set.
    static void jumpToScript(int row) {
        pointerIndex = row;
        runList(choiceSource[row][1], 0);
    }

    // Holds the view on map point (x, y) with no actor followed; a negative x lets the camera
    // follow the player again.
    static void freezeScreen(int x, int y) {
        if (x < 0) {
            cameraTarget = Sprite2.player;
            cameraRecenter = 1;
            return;
        }
        cameraTarget = null;
        cameraRecenter = 0;
        cameraTargetX = cameraX = -(x << 4);
        cameraTargetY = cameraY = -(y << 4);
    }

    // Lets minutes of game time pass (a line of talk takes one).
    static void advance(int minutes) {
        ScreenRenderer.addTime(minutes * 60000);
    }

    // The actor with this id, or null.
    static Sprite2 findSprite(int id) {
        int i = findActor(id);
        return i < 0 ? null : actors[i];
    }

    // The name entered in state 6: up to ten 16-bit characters, low byte first, from save byte 10.
    static String getPlayerName() {
        StringBuffer name = new StringBuffer();
        for (int i = 10; i < 30; i += 2) {
            char ch = (char) ((saveData[i] & 255) | (saveData[i + 1] & 255) << 8);
            if (ch == 0) {
                break;
            }
            name.append(ch);
        }
        return name.toString();
    }

    // Makes character the partner: save byte 66 names it, byte 68 copies its counter (byte 17 of
    // its 19-byte block from 150), and its type 4 actor becomes the active actor.
    static void swapCharacter(int character) {
        saveData[66] = (byte) character;
        saveData[68] = saveData[150 + character * 19 + 17];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].type == 4 && actors[i].params[12] == character) {
                Sprite2.activeSprite = actors[i];
            }
        }
    }

    // Redraws the status bar (coins, area, clock) and the game screen under it on the next frame.
    static void refreshStatus() {
        redrawAll = true;
        fullRedraw = true;
    }

    // ---- Screens: colours (24-bit RGB) ----
    public static int colorLight = 0xF9C8E0;
    public static int colorMid = 0xE87AB4;
    public static int colorDark = 0xB03A7A;
    public static int colorShade = 0xFFE4F0;
    public static int colorHighlight = 0xFFA8D2;
    public static int colorBackground = 0xFFF4FA;
    public static int colorShadow = 0x5A1A3C;
    public static int colorAccent = 0x3C8CE6;
    public static int colorAccentDark = 0x1E4E9A;
    public static int colorAccentLight = 0xA0D0FF;
    // drawArrowBox draws its full style only when its state argument equals colorSelected.
    public static int colorSelected = 0xFFD700;
    public static int colorUnselected = 0xFFFFFF;
    // Tab styles of drawTab: 0 a list row, 1 the active row, 2 the idle pad label.
    public static int tab0Fill = 0xFFFFFF;
    public static int tab0Lower = 0xF2F2F2;
    public static int tab0Line = 0xFFFFFF;
    public static int tab0Border = 0x9A9A9A;
    public static int tab1Fill = 0xFFE080;
    public static int tab1Lower = 0xF0C040;
    public static int tab1Line = 0xFFF4C0;
    public static int tab1Border = 0xA07000;
    public static int tab2Fill = 0xF9C8E0;
    public static int tab2Lower = 0xE87AB4;
    public static int tab2Line = 0xFFFFFF;
    public static int tab2Border = 0x000000;

    // ---- Screens: sprites ----
    // The three sheets of the colour wheels (data 124 to 126), loaded by the look editors.
    public static Sprite wheelFrame;
    public static Sprite wheelLarge;
    public static Sprite wheelSmall;
    public static Sprite barSprite;
    public static Sprite padSprite;

    // ---- Screens: menus and soft keys ----
    public static boolean redrawMenu = true;
    public static boolean softKeysVisible = true;
    // Added to the y of drawDialog's list.
    public static int menuOffsetY;
    // Arrow offset by frameCounter % 8.
    public static int[] bounceOffsets = {0, 1, 2, 3, 3, 2, 1, 0};
    // Vertical anchor of the choice panel: 0 low, 1 top, 2 bottom.
    public static int menuPosition;
    // Prompt id the choice panel last drew; -1 makes it re-read its texts.
    public static int lastPrompt = -1;
    public static int titleRedraw;
    public static int tabsRefresh;
    // Hidden key sequence of updateCursor.
    public static int cheatStep;
    public static boolean cheatReady;
    // Counts down frames of the loading animation on the right soft key (device mode 4).
    public static int deviceMode;
    public static boolean loadingShown;

    // ---- Screens: header, clock, coins, target name pill ----
    public static int coins;
    public static int displayedCoins;
    public static int displayedTime;
    public static int targetTime;
    public static String lastClockText;
    // 0 shows the area name in the header.
    public static int areaType;
    // gameText id of each area's name, by area index.
    public static int[] areaNames = {0, 1, 2, 3, 4};
    public static boolean timerBarShown;
    public static boolean targetShown;
    public static boolean targetNameDirty;
    public static int lastTarget = -1;
    public static boolean affectionRising;
    public static int affectionAnim;
    public static long talkTimer;
    public static boolean textPaused;
    // NPC info text scrolled in the name pill, in pages of 120 px.
    public static int shownNpc = -1;
    public static String npcInfoText = "";
    public static int npcInfoPage;
    public static int npcInfoPages;
    public static long npcInfoTimer;
    public static boolean npcInfoDirty;

    // ---- Screens: dialog pages and choice panel ----
    // -1 the player, 0 or more an actor, -2 or less no name tag.
    public static int speakerIndex = -2;
    public static int speakerFrame;
    public static int playerFrame;
    // 0 shows dialog pages on screen 1, otherwise the stats summary.
    public static int pageMode;
    public static int helpTarget;
    public static int lineHeight = 12;

    // ---- Screens: action pad (screen 5) and timer list (screen 4) ----
    // Icon frame and equipText id of each pad slot (top, right, bottom, left) by group.
    public static int[][] equipIcons = new int[4][4];
    public static int[][] equipLabels = new int[4][4];
    public static String customName = "";
    public static int activeCharacter;
    public static boolean isActiveCharacter;
    public static long blinkTimer;
    // Toggled by blinkTimer while a new item is marked.
    public static int newItemBlink;
    // The newest item: group, slot on the pad and index in its list; -1 for none.
    public static int newItemGroup = -1;
    public static int newItemSlot = -1;
    public static int newItemIndex = -1;
    // Kind (0, 2 or other) and itemText id of each entry of the item list.
    public static int[] itemKinds = new int[32];
    public static int[] itemTextIds = new int[32];
    public static String chatter = "";
    public static long timerDelay;

    // ---- Screens: look editor ----
    // Row y of the chevrons: Screens' editor rows 0 to 5, state 6's editor rows 0 to 10.
    public static int[] rowY = new int[11];
    public static int styleRow;
    public static int lastStyleRow;
    public static int styleValue;
    // [0] the preset, [2] to [5] the look bytes 4 to 7.
    public static int[] styleValues = new int[6];
    public static boolean[] presetUnlocked = new boolean[5];
    // Look bytes 4 to 7 of presets 1 to 4; [j][0] lies in 0..14 and [j][2] in 0..4.
    public static int[][] stylePresets = {
        {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}};
    public static boolean[] secondRowAvailable;
    public static boolean[] fourthRowAvailable;
    // The look bytes (saveData[0..9]) being edited and as saved on entry.
    public static byte[] currentLook = new byte[10];
    public static byte[] savedLook = new byte[10];
    // Part offset pairs by look byte 4, for base (look byte 0 = 0) and alternate bodies.
    public static int[] baseOffsets = new int[32];
    public static int[] altOffsets = new int[32];
    public static int[] loadedParts = new int[5];
    public static boolean[] preloadedParts = new boolean[70];
    public static boolean styleConfirmed;
    public static int styleChanged;
    public static int styleDirty;
    public static int refreshTop;
    public static int refreshBottom;
    public static int previewFrame;
    // Bits set by setRowBit: 15 per row, rows 2, 4, 6 and 8.
    public static int flagsLow;
    public static int flagsMid;
    public static int flagsHigh;

    // ---- Screens: pause menu tabs ----
    // Tab 0: its rows, and the slot that each row of the page links to (-1 none).
    public static int infoCount;
    public static int[] infoLinks = { -1, -1, -1, -1, -1 };
    public static int[][] npcList;

    // ---- Screens: stats screens ----
    // The stats at saveData[34..45]; the shown values are stateVars[18..29].
    public static int statCount = 12;
    public static int statTextBase;
    public static int statBarWidth = 190;
    public static int statBarHeight = 34;
    public static int statRowHeight = 42;
    // Per row: -2 hidden, 0 sliding in, 1 waiting, 2 counting, 4 done, 5 sliding out.
    public static int[] statState = new int[12];
    public static int[] statDirection = new int[12];
    public static int[] statAnimX = new int[12];
    public static int[] statTimer = new int[12];
    // 1 a rise, 2 a fall recorded for a row whose value did not change.
    public static int[] statChange = new int[12];
    public static int statCursor = -1;
    public static int statTick;
    public static int statEvent;
    public static int statFocus = -1;
    public static boolean statsFinished;
    public static boolean statsSkipped;
    public static boolean statsDone;
    public static int resumeFlag;
    public static int refreshFlag;
    public static int rankQueued;

    // ---- Screens: stage map slots ----
    public static int unlockFlags;
    public static int ownedFlags;
    public static int slotIndex;
    // Slot at column + row * 3, and {row, column} of each slot.
    public static int[] slotOrder = {0, 1, 2, 3, 3, 3, 4, 4, 4};
    public static int[][] slotPositions = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}};

    // ---- Screens: transitions ----
    // -1 none; the step runs from 0 to transitionLength, then holds transitionHold frames.
    public static int transitionType = -1;
    public static int transitionLength;
    public static int transitionStep;
    public static int transitionHold;

    // ---- Screens: string tables ----
    public static byte[] textExtra;
    public static byte[] textMenuList;
    public static byte[] textNpcInfo;
    public static byte[] textNpcNames;
    public static byte[] textObjects;
    public static byte[] textStats;
    public static byte[] textTalkA;
    public static byte[] textTalkB;
    public static byte[] textTalkC;
    public static byte[] textTimers;

    // ---- Screens: drawing helpers ----
    // Title bar of the menus, centred on y across the menu box (x 25 to 216), its text centred.
    public static void drawTitleBar(String text, int y) {
        graphics.setColor(0);
        graphics.fillRoundRect(25, y - 10, 191, 20, 9, 9);
        graphics.setColor(colorDark);
        graphics.fillRoundRect(26, y - 9, 189, 18, 8, 8);
        graphics.setColor(colorMid);
        graphics.fillRect(28, y, 185, 6);
        font.setPalette(1);
        font.drawString(graphics, text, 120, y, 3);
    }

    // The page of a pause menu tab below its tab strip, y 52 to 295; header adds the band at its
    // top (y 56 to 79) where tabs 1 and 2 show their counts.
    public static void drawTabBackground(boolean header) {
        graphics.setColor(0);
        graphics.fillRoundRect(4, 52, 232, 244, 8, 8);
        graphics.setColor(colorLight);
        graphics.fillRoundRect(5, 53, 230, 242, 8, 8);
        if (header) {
            graphics.setColor(colorMid);
            graphics.fillRect(6, 56, 228, 24);
        }
    }

    /**
     * Draws the stats that changed (statState above -2) as bars stacked from y 82. A row slides in
     * from x 240 (state 0) and waits (1); the current row (2) counts its shown value
     * stateVars[18 + row] one step a frame to saveData[34 + row], then waits again, and once no
     * waiting row follows it every shown row is done (4). Acknowledged rows (5) slide out to 240,
     * except in the summary, where a confirm key also skips the counting.
     */
    public static void drawStatsScreen(Graphics g, boolean summary) {
        if (summary && !statsSkipped && (keysPressed & 0x41020) != 0) {
            statsSkipped = true;
            for (int row = 0; row < statCount; row++) {
                if (statState[row] > -2) {
                    stateVars[18 + row] = saveData[34 + row];
                    statState[row] = 4;
                    statAnimX[row] = 25;
                }
            }
        }
        g.setColor(colorShade);
        g.fillRect(0, 80, screenWidth, 216);
        int y = 82;
        for (int row = 0; row < statCount; row++) {
            switch (statState[row]) {
                case 0:
                    statAnimX[row] = Math.max(25, statAnimX[row] - 20);
                    if (statAnimX[row] == 25) {
                        statState[row] = 1;
                    }
                    break;
                case 2:
                    if (stateVars[18 + row] != saveData[34 + row]) {
                        stateVars[18 + row] += stateVars[18 + row] < saveData[34 + row] ? 1 : -1;
                        break;
                    }
                    statState[row] = 1;
                    boolean last = true;
                    for (int j = row + 1; j < statCount; j++) {
                        if (statState[j] == 1 || statState[j] == 0) {
                            last = false;
                        }
                    }
                    for (int j = 0; last && j < statCount; j++) {
                        if (statState[j] > -2) {
                            statState[j] = 4;
                        }
                    }
                    break;
                case 5:
                    if (!summary) {
                        statAnimX[row] = Math.min(240, statAnimX[row] + 20);
                    }
                    break;
            }
            if (statState[row] > -2 && y < 296) {
                Screens.drawStatBar(g, statAnimX[row], y, row, statDirection[row]);
                y += statBarHeight + 2;
            }
        }
    }

    // The tab behind a speaker's name and meter, standing on the top edge of the dialog panel
    // that starts 7 px above y: x - 22 to x + 171, y - 28 to y - 4.
    public static void drawNameTag(int x, int y) {
        graphics.setColor(0);
        graphics.fillRoundRect(x - 22, y - 28, 194, 25, 9, 9);
        graphics.setColor(colorHighlight);
        graphics.fillRoundRect(x - 21, y - 27, 192, 23, 8, 8);
        graphics.setColor(colorLight);
        graphics.fillRect(x - 19, y - 16, 188, 10);
    }

    // Rings the pad icon centred on x, y, leaving the icon itself visible.
    public static void markIcon(int x, int y) {
        graphics.setColor(colorHighlight);
        graphics.drawArc(x - 12, y - 12, 24, 24, 0, 360);
        graphics.drawArc(x - 11, y - 11, 22, 22, 0, 360);
    }

    // Paints the menu background into the 24-pixel bands at the top and bottom of x, y, w, h: the
    // header (image 0 over colorBackground) and the footer. What lies between them stays.
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(colorBackground);
        g.fillRect(x, y + h - 24, w, 24);
        setClip(g, x, y, w, 24);
        g.fillRect(x, y, w, 24);
        if (images != null && images[0] != null) {
            g.drawImage(images[0], 120, 0, 17);
        }
        setClip(g, 0, 0, screenWidth, screenHeight);
    }

    // Restarts the player's current action, so the parts just loaded show from its first frame.
    public static void refreshPlayer() {
        if (Sprite2.player != null) {
            Sprite2.player.setAction(Sprite2.player.currentAction);
        }
    }

    // Stores the player's look, saveData[0..9], in the saved game.
    public static void savePlayer() {
        saveFields(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, saveData);
    }

    // ---- The new-game screen (state 6, CameraController.runNewGame) and the state that
    // ScreenRenderer's clock, command and dialogue code keeps ----

    // State 6. phase[0] is the running phase (11 loads the look record, 0 the rows, 1 a shown
    // screen, 12 opens it, 31 starts the game) and phase[8] the phase that leaving the shown screen
    // goes to. The shown screen's prompt keeps its cursor in menuState[1] (0 start, 1 back to the
    // rows), which phase 31 reads.
    public static byte[] phase;
    // State 6's row values: [3] the row under the cursor (0 look set, 1 name, 2 look record, 3
    // start, 4..10 look values) and [4] the row just left; [5]..[10] the name entry (key row, last
    // key row, letter in the row, position, editing, commit timer); [11] the name blink timer;
    // [13]..[15] the preview's position and frame * 2 + facing.
    public static int[] vars;
    // A full repaint of the screen is due.
    public static boolean dirty;
    // 1 while the name is being typed.
    public static int busy;
    // 1 once the entry timer has committed the current letter.
    public static int held;
    public static int hold;
    // 1 makes the next phase 11 reload the look record instead of keeping the edited values.
    public static int initFlag = 1;
    public static int anim;
    // Repaint requests of state 6's drawing, each cleared once drawn: the row entered (flagAction),
    // the rows moved between (flagMove), the name row (flagClear), the value panel (flagRedraw)
    // and the whole value panel with its labels (flagLabels).
    public static int flagAction, flagClear, flagMove, flagRedraw, flagLabels;
    // Layout of the rows: 1 and y 95 for the rows, 13 and y 3 while the name is typed.
    public static int menuMode, menuY;
    // The look record chosen on row 2 (a pair of records per cursor position).
    public static int lookRecord;
    public static int timerA, timerB;
    public static boolean paused;
    // The values of rows 4, 6, 8 and 10 (saveData[1], [3], [5], [7]) and [4] saveData[9]; each
    // value row's colour indicator shows its entry.
    public static int[] cursorVals;
    public static int[] cache;
    // The letters that keys 2 to 9 cycle through while the name is typed.
    public static char[][] letters;
    // The name being typed, '-' for a free place; defaultName is "" once a name is typed, else
    // the default name (nameA for look set 0, nameB for set 1) that is shown and kept.
    public static String typedName = "?-------";
    public static String defaultName = "";
    public static String nameA = "";
    public static String nameB = "";
    // The look preview.
    public static Sprite2 preview;
    // The look records of row 2, resource 127 (state 6's loading): 11 bytes each, two per cursor
    // position (set 0, then set 1). Byte 0 is the record's name (textNpcNames), bytes 2 to 10 the
    // values saveData[1..9] take.
    public static byte[] nameTable;

    // State 6's drawing (ScreenRenderer's panels).
    // The sheet that the rows' icons are drawn from (loadPortrait).
    public static Sprite animSheet;
    public static int portraitSheet = -1;
    // Shared blink timer of the rows' arrows, in ms (0..1000).
    public static int animTimer;
    // The value row whose indicator is repainted on its own (0..3), -1 for none.
    public static int highlightIndex = -1;
    // 1 blinks the typed letter's place as '?' while the name is typed.
    public static int hintEnabled = 1;
    // 1 asks for the whole value panel to be repainted.
    public static int menuRefresh;
    public static int sliderSelected;
    // Offsets that the rows' arrows move by, one a frame.
    public static int[] waveTable = { 0, 1, 2, 3, 4, 3, 2, 1 };

    // ScreenRenderer's game state.
    // The in-game clock: ms of the day and day count; target (setTargetClock) and temp (skipTime).
    public static int clockMs = 32100000, clockDay;
    public static int targetMs, targetDay;
    public static boolean targetPending;
    public static int tempMs, tempDay, tempAdjMs, tempAdjDay;
    // 1 while the hour mark has been counted.
    public static int hourCounted;
    public static int[] clockCounters = new int[4];
    // Light schedule: timeRanges[lightSchedule] holds four ascending times of the day.
    public static int[][] timeRanges;
    public static int lightSchedule;
    // Schedule entries of 8 bytes (saveData[2161] picks one): id and level of A, then of B.
    public static byte[] timeTable;
    public static int zoneIndex;
    // Timed behaviour: one start byte per slot, 10-byte records, last byte the header length.
    public static byte[] dataTable;
    // Objects: 16-byte records of big-endian 16-bit values.
    public static byte[] objectData;
    public static long[] cooldownTimes;
    public static int[] cooldownIds;
    // Event commands (loadEvents): 6-byte triggers, then 10-byte records; last byte the count.
    public static byte[] commandBytes;
    public static int commandCount;
    public static int sceneId;
    public static byte[] levelCache;
    public static int[] cutsceneState = new int[22];
    public static boolean cutsceneFlag;
    public static byte[][] sceneEntries = new byte[0][];
    // Dialogue: the parts of the text shown (showText), the reply chosen and its texts.
    public static String[] splitParts = new String[16];
    public static int dialogTimer;
    public static int resultKind;
    public static int replyId = -1, replyArg = -1;
    public static String promptText = "", lastText = "";
    public static byte[] textActions, textPrompts, textReplies, textSpecial;
    public static int[] slotIds = new int[4];
    public static int[] slotValues = new int[4];
    public static boolean randomFixed;
    public static int altChoice;
    public static int markedPage = -1, markedRow = -1, markedSlot = -1;
    public static int pendingSign;
    public static int followUpFlag;
    public static String[] choiceNames;
    // Screen 6's rows (commands 118, 119; stateVars[12] the prompt): [i][0] the text of choice i,
    // [i][1] the command list that it runs (below 0 none).
    public static int[][] choiceSource = new int[0][];
    public static int flagMask = 1;
    public static int unlockBits;
    // Stats: number of stats (saveData[34..45]) and the changes counted per stat.
    public static int numStats = 12;
    public static int[] rowCounts = new int[12];
    public static int isFirstRun = 1;
    public static boolean forceRedraw;
    public static int specialA, specialB;
    public static int flagA, objectId;
    public static int detailCount, detailStep;
    // Camera state kept across a level start.
    public static int camPrevX, camPrevY, camTarget = -1;
    // The actor whose schedule marker shows (updateControl).
    public static Sprite2 focusSprite;
    // Drawing order of the actors (sortActors): the actor indices, their y and the sorted order.
    public static int[] spriteOrder = new int[200];
    public static int[] sortKey = new int[200];
    public static int[] sortIndex = new int[200];
    public static Sprite timelineA, timelineB;
    // Back buffer of the map (prepareBuffer).
    public static Image backBuffer, cachedBuffer;
    public static int bufOffsetX, bufOffsetY, bufPadW, bufPadH, bufW, bufH;
    public static boolean needsOffset;
    public static int tileW = 16, tileH = 16;

    // Loads the sheet that state 6's rows are drawn from (resource sheet, once).
    static void loadPortrait(int sheet) {
        if (portraitSheet != sheet) {
            animSheet = loadSprite(sheet, 1, false);
            portraitSheet = sheet;
        }
    }

    // Loads the row sheet 106 that state 6 draws the first time (the look records' names 55 come
    // with the menu's texts), and dresses the preview in the look chosen (saveData[0..9]).
    static void loadAssets() {
        loadPortrait(106);
        preview.applyLook(saveData, 0);
    }

    // Row 3's confirm on the new-game screen: phase 31 starts the game with the chosen name and look.
    static void confirmStart() {
        menuState[1] = 0;
        phase[0] = 31;
        dirty = true;
    }

    // Repaints all of state 6's screen: background and title, rows 0 to 3, the preview and the
    // value panel with its labels.
    static void drawNewGameScreen() {
        ScreenRenderer.drawTitle(graphics);
        ScreenRenderer.drawLookSetRow();
        ScreenRenderer.drawNameRow();
        ScreenRenderer.drawLookRecordRow();
        ScreenRenderer.drawStartRow(false);
        ScreenRenderer.drawPortrait();
        needsRedraw = true;
        ScreenRenderer.drawMenu();
        needsRedraw = false;
    }

    // Orders the actors for drawing: spriteOrder lists the present ones, stateVars[2] counts them
    // and sortIndex is sorted by their y (sortKey), so nearer actors are painted last.
    static void sortActors() {
        int n = 0;
        for (int i = 0; actors != null && i < actors.length && n < spriteOrder.length; i++) {
            if (actors[i] != null) {
                spriteOrder[n] = i;
                sortKey[n] = actors[i].posY;
                sortIndex[n] = n;
                n++;
            }
        }
        stateVars[2] = n;
        if (n > 1)
            ScreenRenderer.quicksort(0, n - 1);
    }
}
