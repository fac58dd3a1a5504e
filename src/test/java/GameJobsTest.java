import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the game itself, state 4, and the stage choice, state 8 (issue 10). */
public class GameJobsTest extends GameHarness {

    /** Continues a game saved at stage 0. */
    private static void startGame() {
        writeSave(0);
        toMenu();
        pick(1);
        enterGame();
    }

    @Test
    public void pauseMenuOpensTurnsTabsAndCloses() {
        startGame();
        int[] before = pixels();
        press(BACK);
        frames(2, 0);
        assertEquals("pause menu", 7, GameState.stateVars[0]);
        assertEquals(1, GameState.menuOpen);
        assertRedrawn("the pause menu", before);
        press(RIGHT);
        assertEquals(1, GameState.menuTab);
        press(LEFT);
        press(LEFT);
        assertEquals("tabs wrap", 2, GameState.menuTab);
        press(BACK);
        frames(2, 0);
        assertEquals("back in the game", 0, GameState.stateVars[0]);
        assertEquals(0, GameState.menuOpen);
    }

    @Test
    public void optionsOpenTheSoundMenuAndSaveScreen() {
        startGame();
        press(LEFT_SOFT);
        frames(2, 0);
        assertEquals("options", 10, GameState.stateVars[0]);
        choose(2); // sound
        frames(2, 0);
        assertEquals("sound menu", 22, GameState.stateVars[0]);
        boolean sound = GameState.soundOn;
        press(FIRE);
        assertEquals("sound switched", !sound, GameState.soundOn);
        press(BACK);
        frames(2, 0);
        assertEquals(10, GameState.stateVars[0]);
        choose(1); // save
        frames(2, 0);
        assertEquals("save screen", 14, GameState.stateVars[0]);
        writeSave(-1); // no game stored yet
        press(FIRE);
        until("the game after saving", 30, () -> GameState.stateVars[0] == 0);
        GameState.saveData[2164] = 0;
        GameState.accessSave(false);
        assertEquals("saved", 1, GameState.saveData[2164]);
    }

    @Test
    public void leavingTheGameSavesItAndContinueResumesIt() {
        startGame();
        writeSave(-1); // the stored game is gone: only leaving can write it again
        press(LEFT_SOFT);
        frames(2, 0);
        choose(4); // back to the menu
        frames(2, 0);
        assertEquals("quit prompt", 13, GameState.stateVars[0]);
        choose(0); // yes
        untilState(98);
        GameState.saveData[2164] = 0;
        GameState.accessSave(false);
        assertEquals("saved on leaving", 1, GameState.saveData[2164]);
        toMenu();
        assertEquals("the menu shows continue", 8, GameState.menuState[3]);
        pick(1);
        enterGame();
    }

    @Test
    public void playerWalksTargetsAndUsesAPersonAndAnObject() {
        startGame();
        Sprite2 player = Sprite2.player;
        int x = player.posX, y = player.posY >> 4;
        // a person (id 1 = its index, as command 154 and the action menu read params 14) on the
        // right, an object with event 1 (command 161: picture 1 of the credits table) above
        Sprite2 person = new Sprite2(new int[] { 3, 4, (x >> 4) + 60, y, 0, 1 }, 1), thing = new Sprite2(new int[] { 3, 2, x >> 4, y - 40, 0, 2 }, 2);
        person.params[14] = 1;
        thing.params[23] = 1;
        GameState.actors[1] = person;
        GameState.actors[2] = thing;
        GameState.stateVars[3] = 3;
        GameState.creditsTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0 };
        for (int i = 0; i < 5; i++)
            press(RIGHT);
        assertEquals("walked right", x + 5 * Sprite2.primarySpeed, player.posX);
        assertEquals("the person in front", 1, Sprite2.targetId);
        press(FIRE);
        until("the action menu", 100, () -> GameState.stateVars[0] == 5);
        assertTrue("beside the person", Math.abs(player.posX - person.posX) <= 30 << 4 && player.posY == person.posY);
        assertEquals(person, Sprite2.activeSprite);
        press(BACK);
        press(UP);
        assertEquals("the object in front", 2, Sprite2.targetId);
        GameState.sceneCached = false;
        press(KEY5);
        until("the object's event", 100, () -> GameState.sceneCached);
        assertEquals("no menu for an object", 0, GameState.stateVars[0]);
    }

    @Test
    public void stageChoiceGoesBackToTheGame() {
        writeSave(0);
        toMenu();
        frames(1, 1 << 7); // 7 1 9 3 # opens the options' last rows
        frames(1, 1 << 1);
        frames(1, 1 << 9);
        frames(1, 1 << 3);
        frames(1, 1 << 11);
        assertTrue(GameState.fullOptions);
        pick(4);
        frames(2, 0);
        choose(3); // the stage choice
        untilState(8);
        int[] before = pixels();
        frames(2, 0);
        assertRedrawn("the stage choice", before);
        press(DOWN);
        press(FIRE); // another stage than the saved one (0)
        untilState(98);
        enterGame();
        assertTrue("the chosen stage", GameState.areaIndex != 0);
    }
}
