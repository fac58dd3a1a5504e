/*
 * Calls Screens.handleMenuInput directly on a hand-made menuState to check cursor moves, scrolling
 * and wrapping. It also drives ScreenRenderer's clock with setTime and addTime to check the clock
 * text, the day count and the hourly stat drift. Each test restores the shared static fields it
 * changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Screens' and ScreenRenderer's rules: the menu cursor and the clock. */
public class ScreensTest extends GameHarness {

    /**
     * The key bits last for one call only, so no press leaks into the next; rows is the number of
     * rows shown.
     */
    private static void key(int keys, int rows) {
        GameState.keysPressed = keys;
        Screens.handleMenuInput(rows);
        GameState.keysPressed = 0;
    }

    /**
     * menuState[1] is the row within the shown window and menuState[2] the scroll offset, so their
     * sum is the list row.
     */
    private static String cursor() {
        return GameState.menuState[1] + "+" + GameState.menuState[2];
    }

    @Test
    public void menuInputMovesScrollsAndWrapsTheCursor() {
        byte[] menu = GameState.menuState;
        try {
            GameState.menuState = new byte[9];
            GameState.menuState[3] = 7; // seven entries, all shown
            key(UP, 7);
            assertEquals("up from the top wraps to the last", "6+0", cursor());
            key(1 << 8, 7); // 8 is down
            assertEquals("down from the last wraps to the top", "0+0", cursor());
            for (int i = 0; i < 4; i++)
                key(DOWN, 4); // four rows shown: the list scrolls under the last one
            // Three presses reach window row 3; the fourth scrolls to offset 1, list row 4.
            assertEquals("3+1", cursor());
            key(DOWN, 4);
            key(DOWN, 4);
            key(DOWN, 4);
            // Rows 5 and 6, then down wraps to 0+0.
            assertEquals("0+0", cursor());
            key(UP, 4);
            // Up from the top wraps to row 6, shown as window row 3 over offset 3.
            assertEquals("3+3", cursor());
            key(UP, 4);
            key(UP, 4);
            key(UP, 4);
            key(UP, 4);
            assertEquals("cursor at the window's top scrolls back", "0+2", cursor());
        } finally {
            GameState.menuState = menu;
        }
    }

    @Test
    public void clockAdvancesAcrossDaysAndReads() {
        boot();
        int clock = GameState.clockMs, day = GameState.clockDay;
        try {
            // 86400000 - 60000 ms is one minute before midnight.
            ScreenRenderer.setTime(86400000 - 60000);
            assertEquals("11:59pm", ScreenRenderer.getClockText());
            // Two minutes cross midnight to 00:01 and add a day.
            ScreenRenderer.addTime(120000);
            assertEquals("12:01am", ScreenRenderer.getClockText());
            assertEquals("a new day", day + 1, GameState.clockDay);
            // Going back three minutes returns to 23:58 and to the earlier day.
            ScreenRenderer.addTime(-180000);
            assertEquals("11:58pm", ScreenRenderer.getClockText());
            assertEquals(day, GameState.clockDay);
            // 32100000 ms is 8 h 55 min.
            ScreenRenderer.setTime(32100000);
            assertEquals("8:55am", ScreenRenderer.getClockText());
            GameState.saveData[2160] = 1; // the hourly drift of the stats on
            GameState.saveData[34] = -5;
            GameState.saveData[35] = 10;
            ScreenRenderer.setTime(86400000 - 5 * 60000);
            // 23:55 plus 11 minutes is 00:06, crossing one hour boundary, the one at midnight.
            ScreenRenderer.addTime(11 * 60000); // an 11-minute step, as a walk to a target time takes
            assertEquals("12:06am", ScreenRenderer.getClockText());
            assertEquals("the hour crossed at midnight drifts the stats", 12, GameState.saveData[35]);
            assertEquals("a negative stat is clamped to 0", 0, GameState.saveData[34]);
        } finally {
            // The clock is restored for other tests in the same JVM.
            GameState.clockMs = clock;
            GameState.clockDay = day;
        }
    }
}
