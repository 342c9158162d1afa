import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashAndLoadingLeadToTheSoundScreenWhoseChoiceSetsTheMusic() {
		GameCanvas c = Play.start();
		assertEquals(2, GameCanvas.gameMode);
		assertTrue(c.soundEnabled);
		Play.press(Play.LEFT);
		assertFalse(c.soundEnabled);
		Play.press(Play.RIGHT);
		assertTrue(c.soundEnabled);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null, 5000);
		assertEquals(Player.STARTED, c.midiPlayer.getState());
	}
}
