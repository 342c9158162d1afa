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

	static TextDialogCanvas screen() {
		Play.waitFor(() -> Play.current() instanceof TextDialogCanvas, 3000);
		Play.sleep(500);
		return (TextDialogCanvas) Play.current();
	}

	@Test
	public void t1_titleEntryFiveOpensThePurchaseScreenAndCancelReturnsToTheTitle() {
		Play.choose(5);
		assertTrue(String.join("", screen().lines).startsWith("速度模式让走路快一倍"));
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(() -> Play.current() == c && GameCanvas.gameMode == 100, 3000);
		assertEquals(0, c.flagTable[2]);
		Play.press(Play.DOWN);
		assertEquals(6, c.cursorIndex);
	}

	@Test
	public void t2_theSpeedKeyOpensThePurchaseScreenTheStandInRefusesAndAnyKeyReturnsToTheGame() {
		Play.choose(0);
		Play.waitFor(() -> GameCanvas.gameMode == 6, 2000);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1, 5000);
		Play.press(35);
		screen();
		Play.press(Play.FIRE);
		Play.waitFor(() -> Purchase.getStatus() == 5, 3000);
		Play.press(Play.LEFT);
		Play.waitFor(() -> Play.current() == c && GameCanvas.gameMode == 101, 3000);
		assertEquals(0, GameContext.gameSpeed);
		assertEquals(6, c.model.inventory.attrs[22]);
		assertEquals(0, c.flagTable[2]);
		Play.step(Play.UP);
		Play.step(Play.UP);
		assertEquals(11, c.model.inventory.attrs[1]);
	}
}
