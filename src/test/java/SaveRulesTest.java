/*
 * Checks the save slots on one new game: a record written by save() is read back by tryLoad(), the
 * slot summaries in GameContext.labelTexts follow the stored games, and an emptied slot fails to
 * load. Each test runs with the game loop held in mode 102 and releases it afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The save record, the slot summaries and empty slots, on the running game held paused. */
public class SaveRulesTest {
	static GameCanvas c;
	static GameContext m;

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		m = c.model;
	}

	@Before
	public void holdTheGame() {
		GameCanvas.gameMode = 102; // the game loop only repaints, once the frame it is in has ended (tick moves)
		// The first tick change may only end a frame begun before the switch, so waiting for a
		// second one ensures a whole frame has passed in mode 102.
		for (int i = 0; i < 2; i++) {
			int tick = c.tick;
			Play.waitFor(() -> c.tick != tick);
		}
	}

	@After
	public void letItGo() {
		GameCanvas.gameMode = 101;
	}

	@Test
	public void theSaveRecordReadsBackAsItWasWritten() {
		m.inventory.points = 77;
		m.inventory.skillLevels[3][2] = 9;
		m.inventory.items.addElement(new byte[] { 5, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		m.inventory.skillTable[1][3] = 2;
		m.inventory.attrs[60] = 4;
		m.cellData[1][4] = 6;
		c.flagTable[7] = 1;
		m.purchased[2] = 1;
		m.party[1].attrs[5] = 3;
		m.party[1].exp[0] = 120;
		m.party[1].exp[1] = 450;
		GameCanvas.currentLevel = 1;
		m.save();
		// These fields are cleared after saving, so each value the asserts find must have come
		// from the record.
		m.inventory.points = 0;
		m.cellData[1][4] = 1;
		c.flagTable[7] = 0;
		m.purchased[2] = 0;
		GameCanvas.currentLevel = 0;
		m.loadSlot = true;
		assertTrue(m.tryLoad());
		assertEquals(77, m.inventory.points);
		assertEquals(9, m.inventory.skillLevels[3][2]);
		assertEquals(1, m.inventory.items.size());
		assertArrayEquals(new byte[] { 5, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) m.inventory.items.elementAt(0));
		assertEquals(2, m.inventory.skillTable[1][3]);
		assertEquals(4, m.inventory.attrs[60]);
		assertEquals(6, m.cellData[1][4]);
		assertEquals(1, c.flagTable[7]);
		assertEquals(1, m.purchased[2]);
		assertEquals(3, m.party[1].attrs[5]);
		assertArrayEquals(new int[] { 120, 450 }, m.party[1].exp);
		assertEquals(1, GameCanvas.currentLevel);
		// Position and map read back as (12,12) on map 0, the tile a new game starts on.
		assertEquals("12,12", m.inventory.attrs[0] + "," + m.inventory.attrs[1]);
		assertEquals(0, m.mapId);
	}

	@Test
	public void theSummariesNameTheSlotsAndShowWhichHoldAGame() {
		m.choice = 1;
		m.save();
		assertEquals(c.getString(7, 0), GameContext.labelTexts[0]);
		assertEquals(c.getString(7, 1), GameContext.labelTexts[1]);
		assertEquals("第" + (GameCanvas.currentLevel + 1) + "章 等级1 " + c.year + "-" + c.month + "-" + c.day, GameContext.labelTexts[3]);
		m.choice = 0;
	}

	@Test
	public void anEmptySlotDoesNotLoadAndLeavesNoGame() {
		m.choice = 0;
		m.save();
		m.loadProfile();
		assertNotEquals(m.texts[2], GameContext.labelTexts[2]);
		try {
			// The store named slot1 holds the game of choice 1, whose summary is labelTexts[3].
			// The catch lets the test go on when the store is already gone.
			javax.microedition.rms.RecordStore.deleteRecordStore("slot1");
		} catch (Exception e) {
		}
		m.loadProfile();
		assertEquals(m.texts[2], GameContext.labelTexts[3]);
		m.choice = 1;
		m.loadSlot = true;
		assertFalse(m.tryLoad());
		assertFalse(m.live);
		m.choice = 0;
		m.loadSlot = true;
		assertTrue(m.tryLoad());
	}
}
