import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * The real MIDlet, started once per JVM in MicroEmulator's Headless phone (in-memory record
 * stores). Once the game's loop has run, it is stopped (GloftNYN2.mainScreen = null ends it) and
 * the tests drive frames of CameraController.paint by hand into a 240 x 320 Image, pressing keys
 * as GameState.keysPressed bits.
 */
class GameHarness {
    static final int KEY2 = 1 << 2, KEY5 = 1 << 5, LEFT_SOFT = 1 << 12, BACK = 1 << 13, UP = 1 << 14,
            LEFT = 1 << 15, RIGHT = 1 << 16, DOWN = 1 << 17, FIRE = 1 << 18;
    static Image screen;
    static Graphics g;
    // A game that loops inside a frame fails its test instead of hanging the run.
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    interface Condition {
        boolean met();
    }

    private static boolean started;

    static synchronized void boot() {
        if (started) {
            assertTrue("the game did not start", screen != null);
            return;
        }
        started = true;
        try {
            org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GloftNYN2" });
            // Bounded wait: the MIDlet shows its screen and its loop paints, then the loop is stopped.
            long end = System.currentTimeMillis() + 30000;
            while ((GloftNYN2.mainScreen == null || GameState.frameCounter == 0) && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertTrue("the MIDlet's loop never painted", GameState.frameCounter > 0);
            GloftNYN2.mainScreen = null;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement e : t.getValue())
                    if (e.getClassName().equals("MainScreen") && e.getMethodName().equals("run"))
                        t.getKey().join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        untilState(3); // the splash's loading done
    }

    /** Runs n frames; keys are pressed on the first. */
    static void frames(int n, int keys) {
        for (int i = 0; i < n; i++) {
            GameState.keysPressed |= i == 0 ? keys : 0;
            CameraController.paint(g);
        }
    }

    static void press(int keys) {
        frames(1, keys);
    }

    /** Runs frames until the condition holds, at most max of them. */
    static void until(String what, int max, Condition c) {
        for (int i = 0; i < max && !c.met(); i++)
            frames(1, 0);
        assertTrue("no " + what + " within " + max + " frames; state " + GameState.currentState
                + ", menu " + GameState.menuState[0] + ", screen " + GameState.stateVars[0], c.met());
    }

    static void untilState(int state) {
        until("state " + state, 400, () -> GameState.currentState == state);
    }

    /** A save as the game writes it: a game saved at stage `stage`, or (-1) none yet; saving on. */
    static void writeSave(int stage) {
        Arrays.fill(GameState.saveData, (byte) 0);
        GameState.saveData[78] = 1;
        if (stage >= 0) {
            GameState.saveData[2150] = (byte) stage;
            GameState.saveGame();
        } else {
            GameState.accessSave(true);
        }
    }

    /** Back to the main menu through the loading screen, the menu's cursor on its first entry. */
    static void toMenu() {
        boot();
        GameState.keysPressed = GameState.keysHeld = 0;
        GameState.inputLocked = false;
        CameraController.setNextState(98, 3);
        press(0);
        untilState(3);
        press(0);
        // a first visit asks about sound, then waits for a key
        for (int i = 0; i < 200 && GameState.menuState[0] != 1; i++)
            press(GameState.menuState[0] == 0 || GameState.menuState[0] == 2 ? KEY5 : 0);
        assertEquals("main menu", 1, GameState.menuState[0]);
    }

    /** Picks main menu entry: 0 new game, 1 continue, 2 extra, 3 bonus, 4 options, 5 about, 6 help, 7 exit. */
    static void pick(int entry) {
        choose(GameState.saveData[2164] == 0 && entry > 0 ? entry - 1 : entry);
    }

    /** Moves a list's cursor down (it wraps) to row, then confirms. */
    static void choose(int row) {
        for (int i = 0; i < 9 && GameState.menuState[1] + GameState.menuState[2] != row; i++)
            press(DOWN);
        assertEquals("list row", row, GameState.menuState[1] + GameState.menuState[2]);
        press(FIRE);
    }

    /** From the loading screen into the game: loading the game waits for 5 or fire. */
    static void enterGame() {
        for (int i = 0; i < 600 && GameState.currentState != 4; i++)
            press(GameState.currentState == 98 && GameState.loadDone ? FIRE : 0);
        untilState(4);
        int[] before = pixels();
        frames(2, 0);
        assertEquals("game screen", 0, GameState.stateVars[0]);
        assertRedrawn("the game", before);
    }

    static int[] pixels() {
        int[] px = new int[240 * 320];
        screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    static int rgb(int x, int y) {
        return pixels()[y * 240 + x] & 0xFFFFFF;
    }

    static void assertRedrawn(String what, int[] before) {
        assertTrue(what + " draws nothing new", !Arrays.equals(before, pixels()));
    }
}
