import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save slots: labels, an empty slot and a broken record say so, a used slot asks first. */
public class SaveRulesTest {

	@Test
	public void theSlotScreensSayWhenASlotIsEmptyBrokenOrUsed() throws Exception {
		Host.newGame();
		int fire = Host.code(Canvas.FIRE), down = Host.code(Canvas.DOWN);
		SaveLoadTest.keys(-6, down, down, fire, down, fire); // menu, system, load
		assertEquals("\u7a7a", World.getSlotLabels()[0]);
		assertFalse(World.slotUsed[0]);
		SaveLoadTest.keys(fire);
		SaveLoadTest.answer(fire); // the empty slot says so
		assertEquals(9, World.state);

		// Record 2 holds a full save; its first 30 bytes copied into record 1 make a record that
		// still shows a label but cannot be loaded.
		assertTrue(World.saveGame("smarpg_Name", 2));
		RecordStore rs = RecordStore.openRecordStore("smarpg_Name", false);
		byte[] whole = rs.getRecord(2);
		rs.setRecord(1, whole, 0, 30); // the label, the map and a part of the switches
		rs.closeRecordStore();
		SaveLoadTest.keys(-7, down, fire);
		assertEquals("\u767d\u539f\u6751 Lv1", World.getSlotLabels()[0]);
		assertTrue(World.slotUsed[0]);
		SaveLoadTest.keys(fire);
		SaveLoadTest.answer(fire); // the broken record says so
		assertEquals("not loaded", 9, World.state);

		SaveLoadTest.keys(-7, fire, fire); // the save screen, slot 1
		SaveLoadTest.answer(-7); // the used slot asks; cancelled
		// Cancelled, the overwrite leaves the 30-byte record untouched.
		assertEquals(30, size());
		SaveLoadTest.keys(fire);
		SaveLoadTest.answer(fire); // overwritten
		SaveLoadTest.answer(fire); // saved
		assertFalse(SaveData.active);
		// The overwrite writes a full save again, as long as the one in record 2.
		assertEquals(whole.length, size());

		// With items null the save cannot complete; the error popup must still close.
		World.hero.items = null; // the next save fails
		SaveLoadTest.keys(fire);
		SaveLoadTest.answer(fire); // overwrite
		SaveLoadTest.answer(fire); // the error
		assertFalse("a failed save closes the prompt", SaveData.active);
	}

	private static int size() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("smarpg_Name", false);
		int n = rs.getRecordSize(1);
		rs.closeRecordStore();
		return n;
	}
}
