/*
 * Plays the main menu's screens frame by frame through the shared harness. Each test first writes
 * a save, or none, which decides whether continue is listed. It then returns to the menu with
 * toMenu, picks an entry and presses key bits. Finally it checks GameState's menu fields, the
 * bytes read back from the store and pixels of the drawn screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the main menu, played with key bits through CameraController.paint. */
public class MenuJobsTest extends GameHarness {

    @Test
    public void startRunsSplashLoadingThenMenu() {
        boot();
        assertTrue("the MIDlet shows MainScreen", GloftNYN2.display.getCurrent() instanceof MainScreen);
        assertEquals(240, GloftNYN2.display.getCurrent().getWidth());
        assertEquals(320, GloftNYN2.display.getCurrent().getHeight());
        // boot has already reached state 3, so calling start again is what puts the splash, state
        // 2, back for this test to watch.
        MainScreen.start(); // what startApp runs (its loop thread stays stopped: mainScreen is null)
        assertEquals("the splash comes first", 2, GameState.currentState);
        press(0);
        assertEquals("splash background", 0xFFFFFF, rgb(5, 5));
        untilState(98);
        press(0);
        assertEquals("the loading bar", 0xFFFFFF, rgb(19, 279));
        untilState(3);
        int[] before = pixels();
        frames(2, 0);
        assertTrue("the menu or its first prompt", GameState.menuState[0] <= 2);
        assertRedrawn("the menu", before);
    }

    @Test
    public void newGameTakesNameAndLookThenStartsTheGame() {
        // A saved stage 2 makes new game ask about overwriting, and gives a stored value to
        // compare after backing out.
        writeSave(2);
        // The first visit backs out of the new-game rows to check the store is untouched; the
        // second goes on through them.
        for (int visit = 0; visit < 2; visit++) {
            toMenu();
            pick(0);
            frames(2, 0);
            // UP moves the prompt's cursor from no to yes.
            press(UP);
            press(FIRE); // "overwrite?" yes
            untilState(6);
            until("the new game rows", 50, () -> GameState.phase[0] == 0);
            if (visit == 0) {
                press(BACK);
                GameState.accessSave(false);
                assertEquals("backing out keeps the stored game", 2, GameState.saveData[2150]);
            }
        }
        press(DOWN); // row 1, the name
        press(FIRE);
        // busy is 1 while text entry is open and returns to 0 once FIRE closes it.
        assertEquals("typing the name", 1, GameState.busy);
        press(KEY2); // 'A'
        press(FIRE);
        assertEquals(0, GameState.busy);
        // From row 1, seven presses reach row 8, which vars[3] holds.
        for (int i = 0; i < 7; i++)
            press(DOWN); // row 8, a look value
        assertEquals(8, GameState.vars[3]);
        byte look = GameState.saveData[5];
        press(RIGHT);
        frames(2, 0);
        assertTrue("the look value changes", look != GameState.saveData[5]);
        // The value is read again, so the final check compares against the look after RIGHT
        // changed it.
        look = GameState.saveData[5];
        press(LEFT_SOFT); // the start prompt
        frames(2, 0);
        press(FIRE); // no: back to the rows
        frames(2, 0);
        for (int i = 0; i < 5; i++)
            press(UP); // row 3, start
        press(FIRE);
        untilState(98);
        enterGame();
        // The typed letter lands in saveData[10].
        assertEquals("the name is kept", 'A', GameState.saveData[10]);
        assertEquals("the look is kept", look, GameState.saveData[5]);
        assertEquals("a new game starts at stage 0", 0, GameState.areaIndex);
    }

    @Test
    public void continueResumesTheSavedGame() {
        writeSave(2);
        toMenu();
        // With a game saved, the cursor opens on continue, so FIRE alone resumes it.
        assertEquals("the cursor starts on continue", 1, GameState.menuState[1]);
        press(FIRE);
        untilState(98);
        enterGame();
        assertEquals("the saved stage", 2, GameState.areaIndex);
    }

    @Test
    public void extraPageEndsOnTheBackKey() {
        // No game saved, so continue is missing and pick moves every later entry up one row.
        writeSave(-1);
        toMenu();
        pick(2);
        // State 101 is the extra page.
        untilState(101);
        int[] before = pixels();
        frames(3, 0);
        assertRedrawn("the page", before);
        press(BACK);
        untilState(3);
    }

    @Test
    public void helpPagesTurnBothWaysAndGoBack() {
        writeSave(-1);
        toMenu();
        int[] before = pixels();
        pick(6);
        frames(2, 0);
        assertEquals("help", 4, GameState.menuState[0]);
        assertRedrawn("help", before);
        press(RIGHT);
        assertEquals(1, GameState.helpPage);
        press(LEFT);
        press(LEFT);
        // From page 1, the two presses go to page 0 and then wrap to 24.
        assertEquals("pages wrap", 24, GameState.helpPage);
        press(BACK);
        // One more frame runs before menuState is read.
        press(0);
        assertEquals("back in the menu", 1, GameState.menuState[0]);
    }

    @Test
    public void optionsSwitchSoundAndStoreIt() {
        writeSave(-1);
        toMenu();
        pick(4);
        frames(2, 0);
        assertEquals("options", 6, GameState.menuState[0]);
        boolean sound = GameState.soundOn;
        press(FIRE); // row 0, sound
        assertEquals(!sound, GameState.soundOn);
        // 9 is neither 0 nor 1, so the check shows that the byte was read back from the store.
        GameState.saveData[80] = 9;
        GameState.accessSave(false);
        assertEquals("the switch is saved", sound ? 0 : 1, GameState.saveData[80]);
        press(BACK);
        press(0);
        assertEquals(1, GameState.menuState[0]);
    }

    @Test
    public void aboutPagesTurnAndGoBack() {
        writeSave(-1);
        toMenu();
        pick(5);
        frames(2, 0);
        assertEquals("about", 5, GameState.menuState[0]);
        int page = GameState.aboutPage;
        press(FIRE);
        // About pages cycle through three, so page 2 turns to 0.
        assertEquals((page + 1) % 3, GameState.aboutPage);
        press(BACK);
        press(0);
        assertEquals(1, GameState.menuState[0]);
    }

    @Test
    public void exitPromptNoStaysYesCloses() {
        writeSave(-1);
        toMenu();
        pick(7);
        frames(2, 0);
        assertEquals("the prompt", 0, GameState.menuState[0]);
        press(FIRE); // the cursor starts on "no"
        frames(2, 0);
        assertEquals(1, GameState.menuState[0]);
        // Choosing no leaves quitRequested at 0.
        assertEquals(0, GameState.quitRequested);
        pick(7);
        frames(2, 0);
        // UP moves the cursor from no to yes.
        press(UP);
        press(FIRE);
        press(0);
        // A fresh MainScreen lets run loop again; the test expects it to return by itself once
        // quitRequested is set, with mainScreen cleared.
        GloftNYN2.mainScreen = new MainScreen();
        try {
            GloftNYN2.mainScreen.run(); // the loop checks quitRequested after each frame
            assertEquals("yes destroys the MIDlet", null, GloftNYN2.mainScreen);
        } finally {
            // Both fields are reset so later tests in the same JVM find the loop stopped and no
            // quit pending.
            GloftNYN2.mainScreen = null;
            GameState.quitRequested = 0;
        }
    }
}
