import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, saving, quitting to the title, Continue and pause, as a player does them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas c;
	static GameContext m;

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		m = c.model;
	}

	/** Presses fire until the dialog is gone. */
	static void close() {
		for (int i = 0; i < 5 && DialogMenu.textLines != null; i++) {
			Play.press(Play.FIRE);
			Play.sleep(200);
		}
		assertNull(DialogMenu.textLines);
	}

	/** Opens the menu and picks entry. */
	static void menu(int entry) {
		Play.press(Play.SOFT_LEFT);
		assertEquals(m.texts[13], Play.dialog());
		for (int i = 0; i < entry; i++) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.FIRE);
	}

	@Test
	public void t1_eitherSoftKeyOpensTheMenuAndBackClosesIt() {
		Play.press(Play.SOFT_RIGHT);
		assertEquals(m.texts[13], Play.dialog());
		assertEquals(6, m.changeState(0, 0, false));
		Play.press(Play.SOFT_RIGHT);
		Play.sleep(300);
		assertNull(DialogMenu.textLines);
		assertEquals(4, m.changeState(0, 0, false));
	}

	@Test
	public void t2_theStatusShowsLevelExperienceAndStats() {
		menu(0);
		assertEquals("等级1 经验0/50|攻击10 防御8|速度6 体力20", Play.dialog());
		close();
	}

	@Test
	public void t3_anotherSkillGroupRebuildsTheCompanionsSkills() {
		menu(1);
		assertEquals("技能组：普通", Play.dialog());
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertTrue(Play.dialog().startsWith("小白：技能7 技能3 技能1"));
		close();
		assertEquals(2, m.inventory.attrs[60]);
		assertEquals(2, m.party[1].attrs[60]);
		assertEquals(15, m.inventory.stats[18]);
	}

	@Test
	public void t4_theItemsHeldAreListed() {
		menu(2);
		assertEquals("什么也没有。", Play.dialog());
		close();
		Play.goTo(10, 13);
		Play.face(0);
		Play.press(Play.FIRE);
		close();
		menu(2);
		Play.waitFor(() -> DialogMenu.textLines != null, 5000);
		Play.sleep(300);
		assertArrayEquals(new String[] { "果子1 x60" }, m.texts.length > 0 ? optionsShown() : null);
		Play.press(Play.SOFT_RIGHT);
		Play.sleep(300);
	}

	static String[] optionsShown() {
		try {
			java.lang.reflect.Field f = DialogMenu.class.getDeclaredField("options");
			f.setAccessible(true);
			return (String[]) f.get(DialogMenu.getInstance(m));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void t4b_soundAndHelpOpenTheirScreensAndReturnToTheGame() {
		menu(4);
		Play.waitFor(() -> GameCanvas.gameMode == 2, 3000);
		Play.press(Play.LEFT);
		assertFalse(c.soundEnabled);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101, 3000);
		menu(5);
		Play.waitFor(() -> GameCanvas.gameMode == 3, 3000);
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(() -> GameCanvas.gameMode == 101, 3000);
		menu(4);
		Play.waitFor(() -> GameCanvas.gameMode == 2, 3000);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.soundEnabled, 3000);
	}

	@Test
	public void t5_saveQuitAndContinueResumeWhereTheHeroWas() {
		menu(3);
		assertEquals("已经存档。", Play.dialog());
		close();
		assertEquals("第1章 等级1 " + c.year + "-" + c.month + "-" + c.day, GameContext.labelTexts[2]);
		Play.step(Play.RIGHT);
		Play.step(Play.RIGHT);
		String at = m.inventory.attrs[0] + "," + m.inventory.attrs[1];
		menu(6);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null && c.progress == -1, 8000);
		Play.choose(1);
		Play.waitFor(() -> GameCanvas.gameMode == 6, 2000);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101, 3000);
		assertEquals(at, m.inventory.attrs[0] + "," + m.inventory.attrs[1]);
		assertEquals(2, c.frameItems.size());
	}

	@Test
	public void t6_continueLoadsASaveAndSaysWhenASlotIsEmpty() {
		menu(6);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null && c.progress == -1, 8000);
		Play.choose(0); // a new game in the second slot ends the one of the first
		Play.waitFor(() -> GameCanvas.gameMode == 6, 2000);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1, 5000);
		assertEquals(0, m.inventory.skillLevels[1][2]);
		quitAndContinue(0);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1, 5000);
		assertEquals("10,13", m.inventory.attrs[0] + "," + m.inventory.attrs[1]);
		assertEquals(0, m.inventory.attrs[9]);
		assertEquals(60, m.inventory.skillLevels[1][2]);
		assertEquals(2, m.inventory.attrs[60]);
		assertEquals(2, m.party[1].attrs[60]);
		quitAndContinue(1); // never saved, and not the game in play
		assertEquals("这个存档位是空的。", Play.dialog());
		close();
		Play.press(Play.UP);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1, 5000);
	}

	static void quitAndContinue(int slot) {
		menu(6);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null && c.progress == -1, 8000);
		Play.choose(1);
		Play.waitFor(() -> GameCanvas.gameMode == 6, 2000);
		if (slot == 1) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.FIRE);
	}

	@Test
	public void t7_hidingPausesAndStopsTheMusicAndAnyKeyResumes() {
		Display display = Display.getDisplay(CatMID.instance);
		display.setCurrent(new Form(""));
		Play.waitFor(() -> GameCanvas.gameMode == 102, 3000);
		assertNull(c.midiPlayer);
		display.setCurrent(c);
		Play.waitFor(() -> Play.current() == c && !c.paused, 3000);
		Play.sleep(300);
		Play.press(Play.FIRE);
		Play.waitFor(() -> GameCanvas.gameMode == 101, 3000);
		assertEquals(Player.STARTED, c.midiPlayer.getState());
	}
}
