/*
 * Starts the game from scratch. After splash and loading it must sit on the sound screen, mode 2,
 * where LEFT and RIGHT toggle sound and FIRE opens the title with the music started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashAndLoadingLeadToTheSoundScreenWhoseChoiceSetsTheMusic() {
		GameCanvas c = Play.start();
		assertEquals(2, GameCanvas.gameMode);
		assertTrue(c.soundEnabled);
		Play.press(Play.LEFT, () -> !c.soundEnabled);
		Play.press(Play.RIGHT, () -> c.soundEnabled);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode == 100);
		Play.waitFor(() -> c.menuOptions != null);
		assertEquals(Player.STARTED, c.midiPlayer.getState());
	}
}
