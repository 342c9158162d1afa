/*
 * Tests the script command rules one at a time. Each test packs a small script with the helpers
 * below and hands it to object 3, the actor the hero faces from (10,13). It then presses fire
 * until the effect shows. The tests run in name order on one game, and each leaves the object
 * state at 1 and the UI in state 4.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the scripts rest on, through the real Renderer: small scripts of these tests' own are
 * given to the actor in front of the hero, and the fire key runs them in the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptRulesTest {
	static GameCanvas c;
	static GameContext m;

	@BeforeClass
	public static void faceTheActor() {
		c = Play.newGame();
		m = c.model;
		Play.goTo(10, 13);
		Play.face(0);
	}

	// command layouts, as Renderer's comments give them
	static int cmd(int trigger, int filter, int opcode, int payload) {
		// The trigger sits in bits 28 to 31, the filter in 24 to 27, the opcode in 20 to 23 and
		// the payload below them; cmd(5, 0, 3, 9 << 4 | 4) is 0x50300094.
		return trigger << 28 | filter << 24 | opcode << 20 | payload;
	}

	static int state(int map, int slot, int value) {
		return cmd(5, 0, 3, map << 12 | slot << 4 | value);
	}

	static int item(int id, int amount, int kind) {
		// The amount is stored plus 100 so that negative amounts fit: item(7, -1, 1) carries 99 in
		// bits 4 to 11.
		return cmd(5, 0, 6, id << 12 | (amount + 100) << 4 | kind);
	}

	static int sub(int trigger, int filter, int kind, int target, int value) {
		return cmd(trigger, filter, 10, kind << 16 | target << 11 | value << 3);
	}

	static int special(int kind, int target, int a, int b) {
		return cmd(5, 0, 4, kind << 17 | target << 12 | a << 6 | b);
	}

	/** Gives the script to the actor in front of the hero (object 3) and presses fire until its effect shows. */
	static void run(String[] texts, BooleanSupplier effect, int... script) {
		m.commandSets[3] = script;
		m.commandStrings[3] = texts;
		Play.press(Play.FIRE, effect);
	}

	static void close(int key) {
		Play.answer(key);
		Play.waitFor(() -> DialogMenu.textLines == null && !m.isBusy());
	}

	static boolean uiState(int state) {
		return m.changeState(0, 0, false) == state;
	}

	@Test
	public void t1_theTriggerAndTheObjectStatePickTheCommandsAndStateSevenRunsNone() {
		// Fire runs trigger-5 commands whose filter is 0 or equals the object's state in
		// cellData[0][3]. The trigger-4 command is skipped, so slot 10 keeps its 1.
		int[] script = { cmd(5, 1, 3, 9 << 4 | 4), cmd(5, 2, 3, 9 << 4 | 5), cmd(4, 0, 3, 10 << 4 | 6), state(0, 11, 1) };
		run(null, () -> m.cellData[0][11] == 1, script);
		assertEquals(4, m.cellData[0][9]);
		assertEquals(1, m.cellData[0][10]);
		m.cellData[0][3] = 2;
		run(null, () -> m.cellData[0][9] == 5, script);
		m.cellData[0][3] = 7;
		m.cellData[0][11] = 0;
		run(null, () -> true, script); // nothing shows
		// The effect check is always true, so a fixed sleep gives the script time to run before
		// slot 11 is checked.
		Play.sleep(500);
		assertEquals(0, m.cellData[0][11]);
		m.cellData[0][3] = 1;
	}

	@Test
	public void t2_aQuestionAsksOnlyWhenItsRequirementIsMet() {
		// The question carries text 0 and a requirement of type 1, id 1, count 5. Trigger-9
		// commands follow a yes and trigger-10 commands a no; with the requirement unmet, no
		// question shows and the no branch runs.
		int[] script = { cmd(5, 0, 11, 1 << 12 | 1 << 5 | 5), cmd(9, 0, 3, 9 << 4 | 1), cmd(10, 0, 3, 9 << 4 | 2) };
		run(new String[] { "要吗？" }, () -> m.cellData[0][9] == 2, script);
		assertNull(DialogMenu.textLines);
		m.inventory.skillLevels[1][2] = 5;
		run(new String[] { "要吗？" }, Play::dialogShows, script);
		assertEquals("要吗？", Play.dialog());
		close(Play.FIRE);
		assertEquals(1, m.cellData[0][9]);
		m.inventory.skillLevels[1][2] = 0;
	}

	@Test
	public void t3_stacksStopAtTheCapAndARefusalEndsTheScriptWhileOtherKindsAddSlots() {
		run(null, () -> m.inventory.skillLevels[2][2] == 90, item(2, 90, 5));
		// Adding 10 to the 90 is refused: the stack stays at 90, texts[122] shows, and the state
		// command after it does not run.
		run(null, Play::dialogShows, item(2, 10, 5), state(0, 9, 3));
		assertEquals(c.model.texts[122], Play.dialog());
		close(Play.FIRE);
		assertEquals(90, m.inventory.skillLevels[2][2]);
		assertNotEquals(3, m.cellData[0][9]);
		run(null, () -> m.inventory.items.size() == 3, item(7, 3, 1));
		run(null, () -> m.inventory.items.size() == 2, item(7, -1, 1));
	}

	@Test
	public void t4_theShopBuysWhileTheGoldCoversASlotAndStopsWhenAllAreTaken() {
		// Filters 2, 3 and 4 stand for slots 0, 1 and 2: each buys one of items 30 to 32, and the
		// kind-6 sub-command with value n sets purchased[n]. With 25 gold the first two are bought
		// before texts[129] reports the gold falling short.
		int[] shop = { sub(5, 0, 5, 0, 0), cmd(9, 2, 6, 30 << 12 | 101 << 4 | 1), sub(9, 2, 6, 0, 0), cmd(9, 3, 6, 31 << 12 | 101 << 4 | 1),
				sub(9, 3, 6, 0, 1), cmd(9, 4, 6, 32 << 12 | 101 << 4 | 1), sub(9, 4, 6, 0, 2) };
		m.gold = 25;
		run(null, Play::dialogShows, shop);
		assertEquals(m.texts[129], Play.dialog());
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, m.purchased);
		close(Play.FIRE);
		m.purchased[9] = 1;
		int items = m.inventory.items.size();
		run(null, Play::dialogShows, shop);
		assertEquals(m.texts[130], Play.dialog());
		close(Play.FIRE);
		assertEquals(items, m.inventory.items.size());
	}

	@Test
	public void t5_theMenuStatesOpenWithTheirFieldsAndCloseAgain() {
		run(null, () -> uiState(11), special(1, 1, 3, 0));
		assertEquals(1, m.menuKind);
		assertEquals(3, m.menuSub);
		Play.press(Play.FIRE, () -> uiState(4));
		run(null, () -> uiState(7), special(1, 5, 0, 0));
		Play.press(Play.SOFT_RIGHT, () -> uiState(4));
		// Opcode 5 carries costAmount from bit 14, costTicks from bit 8 and costSlot from bit 3;
		// the low bits, 6 here, are not asserted.
		run(null, () -> uiState(13), cmd(5, 0, 5, 9 << 14 | 2 << 8 | 20 << 3 | 6));
		assertEquals(20, m.costSlot);
		assertEquals(9, m.costAmount);
		assertEquals(2, m.costTicks);
		Play.press(Play.FIRE, () -> uiState(4));
	}

	@Test
	public void t6_everyWaitEnds() {
		run(null, () -> m.isBusy() || m.cellData[0][9] == 7, cmd(5, 0, 2, 4 << 14 | 10 << 6 | 23), // a scripted walk into the border wall
				cmd(5, 0, 9, 2 << 17 | 4 << 12 | 1 << 6), // a pose
				special(6, 2, 1, 0), // ten turns
				special(6, 0, 1, 0), special(6, 1, 1, 0), // the bars in and out
				sub(5, 0, 3, 0, 0), sub(5, 0, 3, 1, 0), // the curtain closing and opening
				cmd(5, 0, 9, 4 << 12 | 10 << 6 | 20), cmd(5, 0, 9, 1 << 17 | 4 << 12), // a queued move and the wait for it
				state(0, 9, 7));
		Play.waitFor(() -> m.cellData[0][9] == 7);
		// Unit 4 ends on (10,20), the target of the queued move, with x from bit 6 and y in the
		// low bits.
		Unit wang = m.unitById(4);
		assertEquals(10, wang.attrs[0]);
		assertEquals(20, wang.attrs[1]);
		assertEquals(0, m.scene.sceneIndex);
		assertEquals(0, m.scene.sceneCount);
		assertFalse(m.isBusy());
	}

	@Test
	public void t7_aMapChangePlacesTheHeroAndEndsTheScript() {
		Play.goTo(10, 19);
		Play.face(0);
		// The payload reads as map 1, tile (3,15), facing 1, which the asserts read back from
		// attrs 0, 1 and 9.
		run(null, () -> m.mapId == 1, cmd(5, 0, 1, 1 << 14 | 3 << 8 | 15 << 2 | 1), state(0, 9, 3));
		Play.waitFor(() -> c.progress == -1);
		assertEquals(3, m.inventory.attrs[0]);
		assertEquals(15, m.inventory.attrs[1]);
		assertEquals(1, m.inventory.attrs[9]);
		// The sleep gives the state command time to run, so slot 9 not being 3 shows that the map
		// change ended the script.
		Play.sleep(300);
		assertNotEquals(3, m.cellData[0][9]);
	}
}
