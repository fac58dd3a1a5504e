/*
 * Checks the save round trip against the record store named GloftNYN2: once the store is deleted,
 * accessSave(false) reports nothing to read. saveGame then stores saveData, and accessSave reads
 * it back with the saved-game mark at index 2164. saveFields rewrites only the indices it is
 * given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** GameState's rule for the save: the whole record, and single fields written over it. */
public class GameStateTest extends GameHarness {

    @Test
    public void saveIsCreatedWrittenAndReadBackAndFieldsWriteOnlyTheirIndices() throws Exception {
        boot();
        try {
            // Deleting the store keeps saves from other tests out of this one; the exception a
            // missing store throws is ignored.
            RecordStore.deleteRecordStore("GloftNYN2");
        } catch (Exception none) {
        }
        assertFalse("no save to read on a first start", GameState.accessSave(false));
        byte[] data = GameState.saveData;
        Arrays.fill(data, (byte) 0);
        data[2150] = 3;
        GameState.saveGame();
        // Clearing the array before reading shows that the values come back from the store.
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
}
