/*
 * Drives the title menu on one canvas: cursor moves with wrap-around, the help, about and sound
 * entries, and backing out of the slot choice. Each test ends back in mode 100, the title, for the
 * next one.
 */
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
		Play.press(Play.DOWN, () -> c.cursorIndex == 1);
		Play.press(Play.UP, () -> c.cursorIndex == 0);
		// UP on entry 0 wraps to the last entry, 6.
		Play.press(Play.UP, () -> c.cursorIndex == 6);
		Play.press(Play.UP, () -> c.cursorIndex == 5);
		BillingService billing = CatMID.musicPlayer;
		// With no BillingService in CatMID.musicPlayer, entry 5 is skipped in both directions; the
		// finally puts it back for later tests.
		CatMID.musicPlayer = null;
		try {
			Play.press(Play.UP, () -> c.cursorIndex == 4);
			Play.press(Play.DOWN, () -> c.cursorIndex == 6);
			Play.press(Play.UP, () -> c.cursorIndex == 4);
		} finally {
			CatMID.musicPlayer = billing;
		}
	}

	@Test
	public void helpScrollsWithUpAndDownAndBackReturns() {
		Play.choose(3, () -> GameCanvas.gameMode == 3);
		assertTrue(c.commandCode > 0);
		Play.press(Play.DOWN, () -> c.cursorIndex == 1);
		Play.press(Play.UP, () -> c.cursorIndex == 0);
		Play.press(Play.SOFT_RIGHT, () -> GameCanvas.gameMode == 100);
	}

	@Test
	public void aboutShowsTheCreditsAndBackReturns() {
		Play.choose(4, () -> GameCanvas.gameMode == 4);
		// The first credit line must be the first line of CatMID.creditText.
		assertEquals(CatMID.creditText.split("\n")[0], c.creditLines[0]);
		Play.press(Play.DOWN, () -> c.cursorIndex == 1);
		Play.press(Play.SOFT_RIGHT, () -> GameCanvas.gameMode == 100);
	}

	@Test
	public void soundEntryTurnsTheMusicOffAndOn() {
		Play.choose(2, () -> GameCanvas.gameMode == 2 && c.paintPhase == 1);
		// Sound off leaves no MIDI player; sound on must bring one back in the started state.
		Play.press(Play.LEFT, () -> !c.soundEnabled && c.midiPlayer == null);
		Play.press(Play.RIGHT, () -> c.soundEnabled && c.midiPlayer != null && c.midiPlayer.getState() == Player.STARTED);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode == 100);
	}

	@Test
	public void backInTheSlotChoiceReturnsToTheTitle() {
		Play.choose(0, () -> GameCanvas.gameMode == 6);
		Play.press(Play.SOFT_RIGHT, () -> GameCanvas.gameMode == 100);
		Play.waitFor(() -> c.menuOptions != null);
		assertFalse(c.model.overlayOn);
	}
}
