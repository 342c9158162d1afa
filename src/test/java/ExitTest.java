/*
 * Checks that picking title entry 6 leaves the game's MIDlet no longer current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Play.title();
		Play.choose(6, () -> !(MIDletBridge.getCurrentMIDlet() instanceof CatMID));
	}
}
