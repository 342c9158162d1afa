/*
 * Walks one new game through the scripted scenes of both maps in test-name order, each test
 * starting where the last one left the hero. It checks the dialogs, items, map changes, shop and
 * chapter end that these scenes produce. talk() presses fire at the faced actor until a dialog
 * opens, and Play.answer moves on through it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripts of the two maps, met as a player meets them, in the order of a walk through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static GameCanvas c;
	static GameContext m;

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		m = c.model;
	}

	/** Presses fire at the one the hero faces until a dialog shows. */
	static void talk() {
		Play.press(Play.FIRE, Play::dialogShows);
	}

	@Test
	public void t1_anActorSpeaksWithTitleAndPortraitAndThenSaysSomethingElse() {
		Play.goTo(7, 8);
		Play.face(3);
		talk();
		assertEquals("你好！我是阿明。", Play.dialog());
		assertEquals("阿明", DialogMenu.getInstance(m).title);
		assertTrue(c.alignLeft);
		Unit amin = (Unit) m.units.elementAt(0);
		// Talking turns the actor to face 1, toward the hero standing on its right.
		assertEquals(1, amin.attrs[9]);
		Play.answer(Play.FIRE);
		assertEquals("村子南边有一扇门。", Play.dialog());
		Play.answer(Play.FIRE);
		// The first talk set the actor's state to 2, so this one runs the filter-2 text.
		talk();
		assertEquals("又见面了！", Play.dialog());
		Play.answer(Play.FIRE);
	}

	@Test
	public void t2_anObjectGivesAnItemUntilItsStackIsFull() {
		Play.goTo(10, 13);
		Play.face(0);
		talk();
		assertEquals("送你六十个果子。", Play.dialog());
		Play.answer(Play.FIRE);
		assertEquals("拿好了。", Play.dialog());
		assertEquals(60, m.inventory.skillLevels[1][2]);
		Play.answer(Play.FIRE);
		talk();
		// A second 60 would pass the stack's cap, so after the first line comes the refusal and
		// the count stays 60.
		Play.answer(Play.FIRE);
		assertEquals("数量已满。", Play.dialog());
		Play.answer(Play.FIRE);
		assertEquals(60, m.inventory.skillLevels[1][2]);
		Play.waitFor(() -> !m.isBusy());
		assertNull(DialogMenu.textLines);
	}

	@Test
	public void t3_aQuestionHasTwoOutcomes() {
		// (12,10) lines up with the gap that rows 10 and 11 leave in the wall at x 16.
		Play.goTo(12, 10);
		Play.goTo(18, 6);
		Play.face(1);
		talk();
		assertEquals("你喜欢这个村子吗？", Play.dialog());
		Play.answer(Play.FIRE);
		assertEquals("太好了！", Play.dialog());
		Play.answer(Play.FIRE);
		talk();
		Play.answer(Play.SOFT_RIGHT);
		assertEquals("真可惜。", Play.dialog());
		Play.answer(Play.FIRE);
	}

	@Test
	public void t4_aDoorLeadsToTheHouseWhereAShortScenePlaysOnce() {
		Play.goTo(18, 10);
		Play.goTo(12, 10);
		Play.goTo(12, 19);
		Play.step(Play.DOWN);
		Play.waitFor(() -> m.mapId == 1);
		assertEquals(8, m.inventory.attrs[0]);
		assertEquals(17, m.inventory.attrs[1]);
		assertEquals(2, m.inventory.attrs[9]);
		Play.waitFor(() -> m.scene.sceneCount > 0);
		assertEquals("欢迎来到屋子里！", Play.dialog());
		Unit hua = m.unitById(7);
		assertEquals(7, hua.attrs[0]);
		assertEquals(14, hua.attrs[1]);
		Play.answer(Play.FIRE);
		Play.waitFor(() -> m.scene.sceneIndex > 0);
		// The house script ends by setting cellData[1][0] to 2, and all its commands carry filter
		// 1, so it does not play again.
		Play.waitFor(() -> m.cellData[1][0] == 2 && m.scene.sceneIndex == 0 && m.scene.sceneCount == 0 && !m.isBusy());
	}

	@Test
	public void t5_theDoorLeadsBackAndTheSceneDoesNotReplay() {
		Play.face(0);
		Play.step(Play.DOWN);
		Play.waitFor(() -> m.mapId == 0);
		assertEquals(12, m.inventory.attrs[0]);
		assertEquals(19, m.inventory.attrs[1]);
		// The hero arrives facing up, so the first DOWN turns and the second walks into the door
		// at (12,20).
		Play.step(Play.DOWN);
		Play.step(Play.DOWN);
		Play.waitFor(() -> m.mapId == 1);
		Play.sleep(1000);
		assertEquals(0, m.scene.sceneCount);
		assertNull(DialogMenu.textLines);
	}

	@Test
	public void t6_theShopSellsEverySlotTheGoldCoversAndSaysWhenItFallsShort() {
		Play.goTo(14, 17);
		Play.goTo(14, 6);
		Play.goTo(5, 6);
		// Walking into the shopkeeper at (4,6) runs its trigger-4 command, which starts the shop
		// without the fire key.
		Play.press(Play.LEFT, Play::dialogShows);
		assertEquals("金币不足。", Play.dialog());
		// m.gold is read after the shop has run, and the slots below gold / 10 must be marked,
		// with one inventory item each.
		int bought = m.gold / 10;
		for (int slot = 0; slot < 10; slot++) {
			assertEquals("slot " + slot + " gold " + m.gold, slot < bought ? 1 : 0, m.purchased[slot]);
		}
		assertEquals(bought, m.inventory.items.size());
		Play.answer(Play.FIRE);
	}

	@Test
	public void t7_theChapterEndAsksOpensThePurchaseScreenAndStaysShutWhenRefused() {
		Play.goTo(12, 6);
		Play.goTo(12, 4);
		Play.face(2);
		talk();
		assertEquals("这一章就到这里了。", Play.dialog());
		Play.answer(Play.FIRE);
		assertEquals(c.getString(4, 9), Play.dialog());
		Play.answer(Play.FIRE);
		assertTrue(String.join("", Play.purchaseScreen().lines).startsWith("第2章需要购买"));
		Play.press(Play.FIRE, () -> Purchase.getStatus() == 5);
		Play.press(Play.FIRE, () -> Play.current() == c);
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals(c.getString(4, 5), Play.dialog());
		Play.answer(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null);
	}
}
