import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
	static GameCanvas c;

	@BeforeClass
	public static void toTheTitle() {
		c = Play.title();
	}

	@Test
	public void upAndDownMoveTheCursorAndEntryFiveIsSkippedWithoutABillingService() {
		Play.moveTo(0);
		Play.press(Play.DOWN);
		assertEquals(1, c.cursorIndex);
		Play.press(Play.UP);
		Play.press(Play.UP);
		assertEquals(6, c.cursorIndex);
		Play.press(Play.UP);
		assertEquals(5, c.cursorIndex);
		BillingService billing = CatMID.musicPlayer;
		CatMID.musicPlayer = null;
		try {
			Play.press(Play.UP);
			Play.press(Play.DOWN);
			assertEquals(6, c.cursorIndex);
			Play.press(Play.UP);
			assertEquals(4, c.cursorIndex);
		} finally {
			CatMID.musicPlayer = billing;
		}
	}

	@Test
	public void helpScrollsWithUpAndDownAndBackReturns() {
		Play.choose(3);
		Play.waitFor(() -> GameCanvas.gameMode == 3, 2000);
		assertTrue(c.commandCode > 0);
		Play.press(Play.DOWN);
		assertEquals(1, c.cursorIndex);
		Play.press(Play.UP);
		assertEquals(0, c.cursorIndex);
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(() -> GameCanvas.gameMode == 100, 2000);
	}

	@Test
	public void aboutShowsTheCreditsAndBackReturns() {
		Play.choose(4);
		Play.waitFor(() -> GameCanvas.gameMode == 4, 2000);
		assertEquals(CatMID.creditText.split("\n")[0], c.creditLines[0]);
		Play.press(Play.DOWN);
		assertEquals(1, c.cursorIndex);
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(() -> GameCanvas.gameMode == 100, 2000);
	}

	@Test
	public void soundEntryTurnsTheMusicOffAndOn() {
		Play.choose(2);
		Play.waitFor(() -> GameCanvas.gameMode == 2, 2000);
		Play.press(Play.LEFT);
		assertFalse(c.soundEnabled);
		assertNull(c.midiPlayer);
		Play.press(Play.RIGHT);
		assertEquals(Player.STARTED, c.midiPlayer.getState());
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 100, 2000);
	}

	@Test
	public void backInTheSlotChoiceReturnsToTheTitle() {
		Play.choose(0);
		Play.waitFor(() -> GameCanvas.gameMode == 6, 2000);
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null, 2000);
		assertFalse(c.model.overlayOn);
	}
}
