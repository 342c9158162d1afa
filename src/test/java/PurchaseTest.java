/*
 * Plays the purchase screen from two entrances, title entry 5 and the in-game key 35, and checks
 * that leaving it changes nothing: flagTable[2] and gameSpeed stay 0. The tests run in name order
 * on one canvas, since t2 starts from the title that t1's cancel returns to.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The purchase screen as a player meets it: title entry 5 and the speed key, with the stand-in refusing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	static GameCanvas c;

	@BeforeClass
	public static void toTheTitle() {
		c = Play.title();
	}

	@Test
	public void t1_titleEntryFiveOpensThePurchaseScreenAndCancelReturnsToTheTitle() {
		Play.choose(5, () -> Play.current() instanceof TextDialogCanvas);
		assertTrue(String.join("", Play.purchaseScreen().lines).startsWith("速度模式让走路快一倍"));
		Play.press(Play.SOFT_RIGHT, () -> Play.current() == c);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null);
		assertEquals(0, c.flagTable[2]);
		Play.press(Play.DOWN, () -> c.cursorIndex == 6);
	}

	@Test
	public void t2_theSpeedKeyOpensThePurchaseScreenTheStandInRefusesAndAnyKeyReturnsToTheGame() {
		Play.choose(0, () -> GameCanvas.gameMode == 6);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode != 6);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1);
		// 35 is the MIDP key code of the pound key.
		Play.press(35, () -> Play.current() instanceof TextDialogCanvas);
		Play.purchaseScreen();
		Play.press(Play.FIRE, () -> Purchase.getStatus() == 5);
		Play.press(Play.LEFT, () -> Play.current() == c);
		Play.waitFor(() -> GameCanvas.gameMode == 101);
		assertEquals(0, GameContext.gameSpeed);
		assertEquals(6, c.model.inventory.attrs[22]);
		assertEquals(0, c.flagTable[2]);
		// The first UP only turns the hero and the second steps, so y 11 is one ordinary tile up
		// from 12.
		Play.step(Play.UP);
		Play.step(Play.UP);
		assertEquals(11, c.model.inventory.attrs[1]);
	}
}
