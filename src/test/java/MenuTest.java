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

	/** Answers fire until the dialog is gone. */
	static void close() {
		for (int i = 0; i < 5 && Play.dialogShows(); i++) {
			Play.answer(Play.FIRE);
		}
		assertNull(DialogMenu.textLines);
	}

	/** Opens the menu and picks entry. */
	static void menu(int entry) {
		Play.press(Play.SOFT_LEFT, Play::dialogShows);
		assertEquals(m.texts[13], Play.dialog());
		pick(entry);
	}

	/** Picks entry in the list that shows. */
	static void pick(int entry) {
		select(entry);
		Play.answer(Play.FIRE);
	}

	/** Moves the selection of the list that shows down to entry, one row at a time. */
	static void select(int entry) {
		for (int i = 1; i <= entry; i++) {
			int next = i;
			Play.press(Play.DOWN, () -> selected() == next);
		}
	}

	/** The row selected in the list that shows. */
	static byte selected() {
		return (Byte) Play.field(DialogMenu.getInstance(m), "selectedOption");
	}

	/** Holds key down while the dialog's loop goes round twice or more, as a player's tap does, then lets it go. */
	static void hold(int key) {
		Display display = Display.getDisplay(CatMID.instance);
		int[] counters = m.counters;
		int turn = counters[0];
		display.callSerially(() -> c.keyPressed(key));
		Play.waitFor(() -> counters[0] - turn >= 3);
		display.callSerially(() -> c.keyReleased(key));
		int released = counters[0];
		Play.waitFor(() -> counters[0] - released >= 2);
	}

	@Test
	public void t1_eitherSoftKeyOpensTheMenuAndBackClosesIt() {
		Play.press(Play.SOFT_RIGHT, Play::dialogShows);
		assertEquals(m.texts[13], Play.dialog());
		assertEquals(6, m.changeState(0, 0, false));
		hold(Play.DOWN); // one row for one press, however long it is held
		assertEquals(1, selected());
		Play.answer(Play.SOFT_RIGHT);
		Play.waitFor(() -> m.changeState(0, 0, false) == 4);
		assertNull(DialogMenu.textLines);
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
		pick(1);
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
		Play.press(Play.FIRE, Play::dialogShows);
		Play.answer(Play.FIRE); // the gift
		Play.answer(Play.FIRE); // and what comes with it
		menu(2);
		Play.dialog();
		assertArrayEquals(new String[] { "果子1 x60" }, (String[]) Play.field(DialogMenu.getInstance(m), "options"));
		Play.answer(Play.SOFT_RIGHT);
		for (int i = 10; i < 22; i++) { // a list taller than the box scrolls down to its end, and not back down on up
			m.inventory.skillLevels[i][2] = 1;
		}
		menu(2);
		Play.dialog();
		select(12);
		int end = c.cursorIndex;
		assertTrue(end > 0 && end < c.commandCode);
		Play.press(Play.UP, () -> selected() == 11);
		assertEquals(end, c.cursorIndex);
		Play.answer(Play.SOFT_RIGHT);
		for (int i = 10; i < 22; i++) {
			m.inventory.skillLevels[i][2] = 0;
		}
	}

	@Test
	public void t4b_soundAndHelpOpenTheirScreensAndReturnToTheGame() {
		menu(4);
		Play.waitFor(() -> GameCanvas.gameMode == 2 && c.paintPhase == 1);
		Play.press(Play.LEFT, () -> !c.soundEnabled && c.midiPlayer == null);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode == 101);
		menu(5);
		Play.waitFor(() -> GameCanvas.gameMode == 3);
		Play.press(Play.SOFT_RIGHT, () -> GameCanvas.gameMode == 101);
		menu(4);
		Play.waitFor(() -> GameCanvas.gameMode == 2 && c.paintPhase == 1);
		Play.press(Play.RIGHT, () -> c.soundEnabled && c.midiPlayer != null && c.midiPlayer.getState() == Player.STARTED);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode == 101);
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
		quitAndContinue(0);
		Play.waitFor(() -> GameCanvas.gameMode == 101);
		assertEquals(at, m.inventory.attrs[0] + "," + m.inventory.attrs[1]);
		assertEquals(2, c.frameItems.size());
	}

	@Test
	public void t6_continueLoadsASaveAndSaysWhenASlotIsEmpty() {
		menu(6);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null && c.progress == -1);
		Play.choose(0, () -> GameCanvas.gameMode == 6); // a new game in the second slot ends the one of the first
		Play.press(Play.DOWN, () -> m.pickCursor == 1);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode != 6);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1);
		assertEquals(0, m.inventory.skillLevels[1][2]);
		quitAndContinue(0);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1);
		assertEquals("10,13", m.inventory.attrs[0] + "," + m.inventory.attrs[1]);
		assertEquals(0, m.inventory.attrs[9]);
		assertEquals(60, m.inventory.skillLevels[1][2]);
		assertEquals(2, m.inventory.attrs[60]);
		assertEquals(2, m.party[1].attrs[60]);
		quitAndContinue(1); // never saved, and not the game in play
		assertEquals("这个存档位是空的。", Play.dialog());
		close();
		Play.waitFor(() -> GameCanvas.gameMode == 6);
		Play.press(Play.UP, () -> m.pickCursor == 0);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode != 6);
		Play.waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1);
	}

	/** Quits to the title and picks slot in Continue. */
	static void quitAndContinue(int slot) {
		menu(6);
		Play.waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null && c.progress == -1);
		Play.choose(1, () -> GameCanvas.gameMode == 6);
		if (slot == 1) {
			Play.press(Play.DOWN, () -> m.pickCursor == 1);
		}
		Play.press(Play.FIRE, () -> GameCanvas.gameMode != 6);
	}

	@Test
	public void t7_hidingPausesAndStopsTheMusicAndAnyKeyResumes() {
		Display display = Display.getDisplay(CatMID.instance);
		display.setCurrent(new Form(""));
		Play.waitFor(() -> GameCanvas.gameMode == 102);
		assertNull(c.midiPlayer);
		display.setCurrent(c);
		Play.waitFor(() -> Play.current() == c && !c.paused);
		Play.press(Play.FIRE, () -> GameCanvas.gameMode == 101);
		assertEquals(Player.STARTED, c.midiPlayer.getState());
	}
}
