/*
 * All tests share one new game, and hero is its leader, so points, stacks and items set by one
 * test stay for the others. Extra members built by member are not put into the party.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the hero and his party, on InventoryMenu objects of the running game. */
public class HeroRulesTest {
	static GameContext m;
	static InventoryMenu hero;

	@BeforeClass
	public static void newGame() {
		m = Play.newGame().model;
		hero = m.inventory;
	}

	/**
	 * Both the character slot and the type slot hold the same number before the table is filled.
	 */
	static InventoryMenu member(int character) {
		InventoryMenu member = new InventoryMenu(m);
		member.attrs[20] = (byte) character;
		member.attrs[13] = (byte) character;
		member.initTable((byte) 1);
		return member;
	}

	@Test
	public void stacksStopAtMaxCount() {
		// 90 fits, 90 + 10 would pass 99 and is refused, and 90 + 9 reaches 99 exactly.
		assertTrue(hero.useItem(5, 4, 90));
		assertFalse(hero.useItem(5, 4, 10));
		assertTrue(hero.useItem(5, 4, 9));
		assertEquals(99, hero.skillLevels[5][2]);
	}

	@Test
	public void eachLevelRaisesTheNextThresholdSoOneGainCanCrossSeveral() {
		InventoryMenu member = member(1);
		member.initOrLevelUp(1, 0, 0, false);
		assertEquals(50, member.exp[1]);
		// Thresholds are level squared times 50, so 500 passes 50, 200 and 450 and stops below
		// 800.
		member.exp[0] = 500;
		int levels = 0;
		while (member.exp[0] > member.exp[1]) {
			member.initOrLevelUp(0, 0, 0, true);
			levels++;
		}
		assertEquals(3, levels);
		assertEquals(4, member.attrs[5]);
		assertEquals(800, member.exp[1]);
	}

	@Test
	public void statsAddTwoALevelAndScaleByTheGroupInTruncatedTenths() {
		// At level 5 each base gains 8, giving 20, 14, 16 and 26, and then 20 × 1.5 = 30.
		InventoryMenu member = member(1); // base 12, 6, 8, 18
		member.attrs[5] = 5;
		member.computeStats((byte) 2); // x1.5 attack
		assertArrayEquals(new short[] { 30, 14, 16, 26 }, java.util.Arrays.copyOfRange(member.stats, 18, 22));
		// 20 × 1.2 = 24, 14 × 1.2 = 16.8 → 16, 16 × 1.2 = 19.2 → 19, and 26 × 1.2 = 31.2 → 31.
		member.computeStats((byte) 6); // x1.2 for all
		assertArrayEquals(new short[] { 24, 16, 19, 31 }, java.util.Arrays.copyOfRange(member.stats, 18, 22));
	}

	@Test
	public void requirementsCountPointsStacksOrItemSlots() {
		hero.points = 299;
		// Kind 0 reads 3 as 300 points, since 299 fails and 300 passes.
		assertFalse(hero.checkRequirement(0, 0, 3));
		hero.points = 300;
		assertTrue(hero.checkRequirement(0, 0, 3));
		hero.skillLevels[6][2] = 4;
		assertTrue(hero.checkRequirement(1, 6, 4));
		assertFalse(hero.checkRequirement(1, 6, 5));
		// Kind 2 counts item entries whose first byte is 9.
		hero.items.addElement(new byte[] { 9 });
		hero.items.addElement(new byte[] { 9 });
		assertTrue(hero.checkRequirement(2, 9, 2));
		assertFalse(hero.checkRequirement(2, 9, 3));
	}

	@Test
	public void aGroupListsItsOwnedEntriesTheLastGroupsMasteredOnesAndMasteredGroups() {
		InventoryMenu member = member(1);
		hero.skillTable[0][4] = 2; // character 1 has mastered group 4
		try {
			member.sortEntries(false, (byte) 2);
		} finally {
			hero.skillTable[0][4] = 0;
		}
		assertEquals(2, member.attrs[60]);
		// The all-zero row ends the list.
		byte[][] expected = { { 7, 1, 0 }, { 3, 5, 0 }, { 10, 1, 0 }, { 1, 5, 5 }, { 0, 0, 0 } };
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], java.util.Arrays.copyOf(member.skills[i], 3));
		}
		member.loadEntries();
		assertEquals(3, member.skills[0][3]); // level column of entry 7
		assertEquals(12, member.skills[0][5]); // power column of entry 7
	}
}
