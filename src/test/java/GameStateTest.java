import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** GameState's rules: the save, string tables, key bits and the resources by number. */
public class GameStateTest extends GameHarness {

    @Test
    public void saveIsCreatedWrittenAndReadBackAndFieldsWriteOnlyTheirIndices() throws Exception {
        boot();
        try {
            RecordStore.deleteRecordStore("GloftNYN2");
        } catch (Exception none) {
        }
        assertFalse("no save to read on a first start", GameState.accessSave(false));
        byte[] data = GameState.saveData;
        Arrays.fill(data, (byte) 0);
        data[2150] = 3;
        GameState.saveGame();
        Arrays.fill(data, (byte) 0);
        assertTrue(GameState.accessSave(false));
        assertEquals(3, data[2150]);
        assertEquals("a saved game is marked", 1, data[2164]);
        byte[] values = new byte[data.length];
        values[80] = 1;
        values[2150] = 9;
        GameState.saveFields(new int[] { 80 }, values);
        GameState.accessSave(false);
        assertEquals(1, data[80]);
        assertEquals("fields not named stay as stored", 3, data[2150]);
    }

    @Test
    public void stringTableEntriesAreReadByNumber() throws Exception {
        assertEquals("New game", GameState.getText(GameState.loadStrings(41, false), 21));
        byte[] table = "zero\r\none|two\n\nlast".getBytes("UTF-8");
        assertEquals("zero", GameState.getText(table, 0));
        assertEquals("one\ntwo", GameState.getText(table, 1));
        assertEquals("", GameState.getText(table, 2));
        assertEquals("last", GameState.getText(table, 3));
        assertNull(GameState.getText(table, 4));
        assertNull(GameState.getText(table, -1));
        assertNull(GameState.getText(null, 0));
        assertEquals("", GameState.getString(table, 9));
    }

    @Test
    public void aKeyPressSetsItsBitAndLockedInputWaitsForRelease() {
        GameState.keysPressed = GameState.keysHeld = 0;
        GameState.inputLocked = false;
        int[][] keys = { { Canvas.KEY_NUM0, 0, 1 }, { Canvas.KEY_NUM9, 0, 512 }, { Canvas.KEY_STAR, 0, 1024 },
                { Canvas.KEY_POUND, 0, 2048 }, { -6, 0, 4096 }, { -7, 0, 8192 }, { -1, Canvas.UP, 16384 },
                { -3, Canvas.LEFT, 32768 }, { -4, Canvas.RIGHT, 65536 }, { -2, Canvas.DOWN, 131072 },
                { -5, Canvas.FIRE, 262144 }, { Canvas.KEY_NUM2, Canvas.UP, 4 }, { 99, 0, 0 } };
        for (int[] k : keys) {
            GameState.keyPressed(k[0], k[1]);
            assertEquals("key " + k[0], k[2], GameState.keysPressed);
            GameState.keyReleased(k[0], k[1]);
            assertEquals(0, GameState.keysHeld);
            GameState.keysPressed = 0;
        }
        GameState.inputLocked = true;
        GameState.keyPressed(Canvas.KEY_NUM5, 0);
        assertEquals("a locked press is not seen", 0, GameState.keysPressed);
        GameState.postUpdate();
        assertTrue("the lock holds while the key is down", GameState.inputLocked);
        GameState.keyReleased(Canvas.KEY_NUM5, 0);
        GameState.postUpdate();
        assertFalse(GameState.inputLocked);
    }

    @Test
    public void everyResourceTheCodeNamesLoads() throws Exception {
        boot();
        // frame tables 1-16, palettes 17-21, tables 22-27, the char map, scenes 34-41, the area
        // table 68 (90 bytes an area), 70, the five areas' tiles, events, objects and maps, 94, 127-131
        for (int id = 1; id <= 131; id++)
            if (id < 28 || id == 33 || id >= 34 && id <= 41 || id == 68 || id == 70 || id >= 72 && id <= 91 || id == 94 || id >= 127)
                assertNotNull("data " + id, GameState.loadData(id, false));
        assertTrue("areas 0-4", GameState.loadData(68, false).length >= 5 * 90);
        int[] strings = { 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
                67, 132, 133, 134, 135 };
        for (int id : strings)
            assertNotNull("strings " + id, GameState.loadStrings(id, false));
        int[] sprites = { 28, 29, 30, 31, 32, 106, 124, 125, 126 };
        for (int id : sprites)
            assertTrue("sprite " + id, GameState.loadSprite(id, 1, false).frameCount > 0);
        Sprite[] images = Sprite2.images.clone();
        for (int id = 0; id < 70; id++)
            assertTrue("image " + id, GameState.loadImage(id, 0).frameCount > 0);
        System.arraycopy(images, 0, Sprite2.images, 0, 70);
        assertTrue("tiles 71", GameState.loadImages(71, true).length > 0);
        assertNotNull(Image.createImage("/gameloft.png"));
        assertNotNull(Image.createImage("/menutitle.png"));
    }
}
