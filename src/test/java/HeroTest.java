/*
 * Tests run in name order because each one goes on from where the one before left the game. The
 * first has the teacher level the party, the second reads the message this leaves, and the third
 * opens the unlock without answering it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero and his party, as a player meets them: the teacher, the status key, the speed key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {
	static GameCanvas c;
	static GameContext m;
	static InventoryMenu hero;

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		m = c.model;
		hero = m.inventory;
	}

	/** Reads the dialog that shows and closes it. */
	static String dialog() {
		// Closing each dialog lets the next call read the message that follows.
		String text = Play.dialog();
		Play.answer(Play.FIRE);
		return text;
	}

	@Test
	public void t1_experienceRaisesEveryMemberSeveralLevelsWithOneMessageEachAndTheStatsGrow() {
		assertEquals(10, hero.stats[18]);
		Play.goTo(13, 12);
		Play.face(1);
		Play.press(Play.FIRE, Play::dialogShows);
		assertEquals("我来教你们。", dialog());
		// One message comes for each party member.
		assertEquals("&1小猫*升到4级！", dialog());
		assertEquals("&1小白*升到4级！", dialog());
		assertEquals("&1小黑*升到4级！", dialog());
		// Waits until the model is idle before checking that no dialog remains.
		Play.waitFor(() -> !m.isBusy());
		assertNull(DialogMenu.textLines);
		for (Unit member : m.party) {
			assertEquals(4, member.attrs[5]);
			assertEquals(800, member.exp[1]);
		}
		// The hero's attack goes from 10 to 16, 2 for each of the three levels.
		assertEquals(16, hero.stats[18]);
		assertEquals(18, m.party[1].stats[18]);
		assertEquals(30, hero.points);
	}

	@Test
	public void t2_theOneKeyShowsTheLastStatusMessage() {
		// Key code 49 is the 1 key.
		Play.press(49, Play::dialogShows);
		assertEquals(m.texts[103], DialogMenu.getInstance(m).title);
		assertEquals("你们跟老师学习了。", dialog());
	}

	@Test
	public void t3_theHashKeyAsksForTheUnlockAndTheSpeedModeStaysOffWhenRefused() {
		// Key code 35 is the pound key, and the purchase screen is left unanswered, so speed mode,
		// hero speed and group keep their values.
		Play.press(35, () -> Play.current() instanceof TextDialogCanvas);
		assertEquals(0, GameContext.gameSpeed);
		assertEquals(6, hero.attrs[22]);
		assertEquals(0, hero.attrs[60]);
	}
}
