import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The jobs of the game itself, state 4, its script commands, and the stage choice, state 8. */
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
        GameState.saveData[150 + 19 + 16] |= 0x20; // character 1 is listed on tab 2
        int[] before = pixels();
        press(BACK);
        frames(2, 0);
        assertEquals("pause menu", 7, GameState.stateVars[0]);
        assertEquals(1, GameState.menuOpen);
        assertRedrawn("the pause menu", before);
        assertEquals("soft keys: back, no left", 1, GameState.rightSoftKey);
        assertEquals(-1, GameState.leftSoftKey);
        press(RIGHT);
        assertEquals(1, GameState.menuTab);
        press(UP);
        assertEquals("the stat rows wrap", GameState.statCount - 1, GameState.partyCursor);
        press(LEFT);
        press(LEFT);
        assertEquals("tabs wrap", 2, GameState.menuTab);
        press(FIRE);
        assertEquals("the listed character chosen", 1, GameState.saveData[66]);
        byte[] characters = GameState.npcTable;
        try {
            GameState.npcTable = Arrays.copyOf(characters, 207 * 8); // eight characters, all listed
            for (int n = 0; n < 8; n++)
                GameState.saveData[150 + n * 19 + 16] |= 0x20;
            press(0); // a frame counts the list again
            for (int i = 0; i < 6; i++)
                press(DOWN); // six rows shown: the sixth press scrolls the list by one
            press(FIRE);
            assertEquals("the scrolled list's row under the cursor", 6, GameState.saveData[66]);
        } finally {
            GameState.npcTable = characters;
        }
        press(BACK);
        frames(2, 0);
        assertEquals("back in the game", 0, GameState.stateVars[0]);
        assertEquals(0, GameState.menuOpen);
        assertEquals("the game's soft keys", 98, GameState.rightSoftKey);
        assertEquals(19, GameState.leftSoftKey);
    }

    /**
     * Another screen takes the display (a call): the game waits on screen 31 until 5 or fire.
     * MicroEmulator calls hideNotify and paints a shown canvas on its own thread, so the test
     * waits for it instead of running frames meanwhile.
     */
    @Test
    public void phoneTakingTheScreenPausesTheGame() throws InterruptedException {
        startGame();
        press(LEFT_SOFT);
        frames(2, 0);
        assertEquals("options", 10, GameState.stateVars[0]);
        Canvas game = (Canvas) GloftNYN2.display.getCurrent();
        Form call = new Form("call");
        GloftNYN2.display.setCurrent(call);
        for (int i = 0; i < 100 && !(call.isShown() && GameState.stateVars[0] == 31); i++)
            Thread.sleep(20);
        assertEquals("screen 31", 31, GameState.stateVars[0]);
        int[] before = pixels();
        frames(2, 0);
        assertRedrawn("screen 31", before);
        assertEquals("its stripes", 0, rgb(5, 100));
        GloftNYN2.display.setCurrent(game);
        for (int i = 0; i < 100 && !game.isShown(); i++)
            Thread.sleep(20);
        Thread.sleep(100);
        game.serviceRepaints();
        press(FIRE);
        assertEquals("the options again", 10, GameState.stateVars[0]);
        assertEquals("and the screen they return to", 0, GameState.stateVars[1]);
        assertEquals("their soft keys", 1, GameState.rightSoftKey);
        assertEquals(5, GameState.leftSoftKey);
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
        press(BACK);
        frames(2, 0);
        assertEquals(10, GameState.stateVars[0]);
        for (int save = 0; save < 2; save++) { // the second save of a session writes too
            if (save > 0)
                press(LEFT_SOFT);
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
    }

    @Test
    public void leavingTheGameSavesIt() {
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
    }

    @Test
    public void playerWalksTargetsAndUsesAPersonAndAnObject() {
        startGame();
        // area 0: the player facing down, a person (id 1, event 1) below, an object (id 2, event 2) on the
        // right, above the person
        Sprite2 player = Sprite2.player, person = GameState.actors[1];
        assertEquals("the person in front", 1, Sprite2.targetId);
        assertEquals("its name pill", 0xFFFFFF, rgb(120, 309));
        int scene = rgb(5, 100);
        int x = player.posX;
        press(LEFT);
        assertEquals("walked left", x - Sprite2.primarySpeed, player.posX);
        press(DOWN);
        assertEquals("the person in front again", 1, Sprite2.targetId);
        GameState.sceneCached = false;
        press(FIRE);
        until("the action menu", 100, () -> GameState.stateVars[0] == 5);
        assertDrawnWhole("the action menu");
        assertTrue("beside the person", Math.abs(player.posX - person.posX) + Math.abs(player.posY - person.posY) <= 32 << 4);
        assertTrue("the person's event ran", GameState.sceneCached);
        // the menu's cross: a direction picks a group, fire opens it; in it a direction picks an entry
        GameState.cutsceneState[11] = -1;
        act(UP, FIRE, FIRE, DOWN); // the topic group's list, drawn from the character's record; its cursor off the last row
        int row = GameState.itemCursor, kind = GameState.npcTable[person.params[12] * 207 + GameState.slotIds[row] + 32];
        act(FIRE);
        assertEquals("the topic under the cursor", row, GameState.cutsceneState[5]);
        assertEquals("that topic's kind", kind, GameState.cutsceneState[9]);
        assertTrue("a reply to the topic", GameState.cutsceneState[11] != -1);
        assertEquals("the world screen again", 0, GameState.stateVars[0]);
        int[][] paths = { { RIGHT, FIRE, UP, FIRE, FIRE }, { LEFT, FIRE, DOWN, FIRE } };
        int[] actions = { 30, 27 }; // the options' cursor starts on the fifth, choice 4; the left group's category 14
        for (int p = 0; p < paths.length; p++) {
            press(player.posX < person.posX ? RIGHT : LEFT); // face the person: a reply leaves the player beside it
            press(FIRE);
            until("the action menu again", 100, () -> GameState.stateVars[0] == 5);
            act(paths[p]);
            assertEquals("the entry's action", actions[p], GameState.cutsceneState[8]);
            assertEquals("the world screen again", 0, GameState.stateVars[0]);
        }
        press(UP);
        assertEquals("the object in front", 2, Sprite2.targetId);
        GameState.sceneCached = false;
        press(KEY5);
        until("the object's event", 100, () -> GameState.sceneCached);
        assertEquals("no menu for an object", 0, GameState.stateVars[0]);
        press(LEFT);
        assertEquals("a key puts the scene back over the picture", scene, rgb(5, 100));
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
        assertEquals("its title", "38", GameState.getText(GameState.texts, 38));
        press(DOWN);
        int stage = new int[] { 1, 2, 4, 3, 0 }[GameState.menuState[7]]; // entries' stages, menuItems 40 43 48 47 50
        press(FIRE);
        untilState(98);
        enterGame();
        assertEquals("the chosen stage is loaded", stage, GameState.areaIndex);
        assertEquals("and recorded as the saved stage", stage, GameState.saveData[2150]);
    }

    /**
     * The areas' event data: area 0's timed triggers open a dialog and then the
     * choice, whose first row runs command list 0, the quick menu, whose rows run lists of their
     * own, and its light schedule fades at dusk; areas 1 to 4 open the quick menu, the event
     * screen, the shop and the look editor.
     */
    @Test
    public void areaEventsOpenTheirScreens() {
        startGame();
        until("the dialog", 350, () -> GameState.stateVars[0] == 1);
        press(FIRE);
        until("the choice", 150, () -> GameState.stateVars[0] == 4);
        assertEquals("rows queued", 2, GameState.stateVars[8]);
        assertDrawnWhole("the choice rows");
        press(FIRE);
        until("the quick menu", 20, () -> GameState.stateVars[0] == 6);
        frames(2, 0);
        assertEquals("its rows", 2, GameState.choiceSource.length);
        int panel = rgb(120, 160);
        GameState.sceneCached = false;
        press(DOWN);
        press(FIRE); // row 1: picture 1 of the scene table
        assertEquals("the game again", 0, GameState.stateVars[0]);
        assertTrue("the row's list ran", GameState.sceneCached);
        assertEquals("the scene covered", 0, rgb(5, 100));
        ScreenRenderer.setTime(66600000); // 6:30pm: area 0's light schedule (command 218) turns to night
        ScreenRenderer.refresh();
        assertEquals("dusk", 3, GameState.saveData[2151]);
        int[][] opens = { { 1, 6 }, { 2, 11 }, { 3, 20 }, { 4, 24 } };
        for (int[] o : opens) {
            writeSave(o[0]);
            toMenu();
            pick(1);
            enterGame();
            until("screen " + o[1], 250, () -> GameState.stateVars[0] == o[1]);
            if (o[0] == 1) {
                frames(2, 0);
                assertEquals("the same quick menu drawn again", panel, rgb(120, 160));
                press(FIRE); // row 0: a dialog
                assertEquals("the row's dialog", 1, GameState.stateVars[0]);
            }
            if (o[0] == 3) {
                press(UP); // the shop's cursor wraps to its last row, which has its price too
                assertEquals(32, GameState.menuState[1] + GameState.menuState[2]);
                assertDrawnWhole("the shop's last row");
            }
        }
        press(FIRE);
        assertEquals("look editor", 27, GameState.stateVars[0]);
        press(BACK);
        press(BACK);
        assertEquals("scene actions", 2, GameState.stateVars[0]);
        until("the game", 5, () -> GameState.stateVars[0] == 0);
    }

    /** Keys on the action menu (screen 5), each confirm waiting until its action is applied. */
    private static void act(int... keys) {
        for (int key : keys) {
            press(key);
            until("the action applied", 20, () -> GameState.actionState == 0);
        }
    }

    /** A frame of the game drawn to its end clears fullRedraw; a throw while drawing keeps it. */
    private static void assertDrawnWhole(String what) {
        GameState.fullRedraw = true;
        press(0);
        assertTrue(what + " throws while drawing", !GameState.fullRedraw);
    }

    @Test
    public void dialogCommandsShowTheirTablesTexts() {
        startGame();
        CameraController.runCommand(103, 1, 0, 0, -1);
        assertEquals("command 103's script text", "1", GameState.splitParts[1]);
        assertEquals("dialog screen", 1, GameState.stateVars[0]);
        assertDrawnWhole("the dialog");
        CameraController.runCommand(133, -3, 2, -1, -1);
        assertEquals("speaker line", "5", GameState.splitParts[1]);
        assertEquals("speaker name", "4", GameState.textLines[0]);
        CameraController.runCommand(133, -2, 7777, -1, -1);
        assertEquals("system text 55", "55", GameState.splitParts[1]);
        CameraController.runCommand(133, -4, 3, -1, -1);
        assertEquals("notice", "3", GameState.splitParts[1]);
        CameraController.runCommand(133, -6, 6, -1, -1);
        assertEquals("popup", "6", GameState.splitParts[1]);
    }

    /** An action's reply follows the person's character values, which command 190 sets. */
    @Test
    public void actionRepliesFollowTheCharacterValues() {
        startGame();
        Sprite2.activeSprite = GameState.actors[1]; // the person, character 0
        CameraController.runCommand(190, 1, 10, -1, -1); // its value 14: 10, a low one
        CameraController.runCommand(190, 7777, 90, -1, -1); // no such actor: nothing is set
        assertEquals(10, GameState.saveData[150 + 14]);
        byte kind = GameState.npcTable[19];
        try {
            GameState.npcTable[19] = 3; // the character's kind
            GameState.saveData[150 + 16] |= 1; // its group 2 bit 0
            GameState.stateVars[15] = 2; // page 2, row 0: category 4, whose first choice is action 17
            ScreenRenderer.confirmAction();
            assertEquals("action 17's reply to kind 3 and a low value", 31, GameState.cutsceneState[11]);
        } finally {
            GameState.npcTable[19] = kind;
        }
    }

    @Test
    public void battleResultPicksTheEventText() {
        startGame();
        CameraController.runCommand(220, 1, -1, -1, -1);
        CameraController.runCommand(210, 5, 6, 7, -1);
        assertEquals("won", 63, GameState.stateVars[43]);
        assertEquals("event screen", 11, GameState.stateVars[0]);
        CameraController.runCommand(220, -1, -1, -1, -1);
        CameraController.runCommand(210, 5, 6, 7, -1);
        assertEquals("lost", 64, GameState.stateVars[43]);
        CameraController.runCommand(210, 5, 6, 7, -1);
        assertEquals("no battle", 7, GameState.stateVars[43]);
    }
}
