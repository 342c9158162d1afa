/*
 * Checks movement on a new game's first map: turning before walking, the view following the hero,
 * blocking by walls, actors and the map edge, wandering near home, tile and pixel conversion, and
 * a unit walking its waypoints. The tests share one game and have no fixed order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {
	static GameCanvas c;
	static GameContext m;
	static InventoryMenu hero;

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		m = c.model;
		hero = m.inventory;
	}

	/** Presses key where nothing may show: a wall or an actor stops the hero. */
	static void bump(int key) {
		Play.press(key);
		Play.standStill();
	}

	static String at() {
		return hero.attrs[0] + "," + hero.attrs[1];
	}

	@Test
	public void newGameStartsOnTheFirstMapWithItsActors() {
		assertEquals(0, m.mapId);
		assertEquals(6, m.units.size());
		assertEquals(4, m.pressKey(0, 0, false));
		assertFalse(m.isBusy());
	}

	@Test
	public void eachDirectionFirstTurnsThenWalksAndTheViewFollows() {
		int[] keys = { Play.UP, Play.LEFT, Play.DOWN, Play.RIGHT };
		int[] faces = { 2, 3, 0, 1 };
		int[] dx = { 0, -1, 0, 1 }, dy = { -1, 0, 1, 0 };
		for (int i = 0; i < 4; i++) {
			// Tiles are 16 pixels, so the view offset is expected to move 16 against the step: a
			// step right lowers viewOffset[6] by 16.
			int x = hero.attrs[0], y = hero.attrs[1], vx = m.viewOffset[6] - 16 * dx[i], vy = m.viewOffset[7] - 16 * dy[i];
			Play.step(keys[i]);
			assertEquals(faces[i], hero.attrs[9]);
			assertEquals(x + "," + y, at());
			Play.step(keys[i]);
			assertEquals((x + dx[i]) + "," + (y + dy[i]), at());
			Play.waitFor(() -> m.viewOffset[6] == vx && m.viewOffset[7] == vy);
		}
	}

	@Test
	public void aWallOrAnActorStopsTheHero() {
		// the standing actor is at (10,14), the wall x = 16 runs down from row 12
		Play.goTo(10, 13);
		bump(Play.DOWN);
		bump(Play.DOWN);
		assertEquals("10,13", at());
		Play.goTo(15, 13);
		bump(Play.RIGHT);
		assertEquals("15,13", at());
	}

	@Test
	public void theOtherActorsMoveAboutNearTheirHomes() {
		boolean moved = false;
		// For up to 20 seconds, every 50 ms, each unit must stay within two tiles of its home in
		// attrs 2 and 3; the loop stops once any unit has moved.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !moved) {
			for (int i = 0; i < m.units.size(); i++) {
				Unit u = (Unit) m.units.elementAt(i);
				assertTrue(Math.abs(u.attrs[0] - u.attrs[2]) <= 2 && Math.abs(u.attrs[1] - u.attrs[3]) <= 2);
				moved |= u.attrs[0] != u.attrs[2] || u.attrs[1] != u.attrs[3];
			}
			Play.sleep(50);
		}
		assertTrue(moved);
	}

	@Test
	public void tilesAndPixelsConvertBothWays() {
		short[] p = new short[2];
		// Tile (3,5) gives its centre, 3 * 16 + 8 = 56 and 5 * 16 + 8 = 88, and pixel (63,81)
		// falls back in tile 3,5.
		m.layoutAt(3, 5, p);
		assertEquals(56, p[0]);
		assertEquals(88, p[1]);
		m.toScreen(63, 81, p, true);
		assertEquals(3, p[0]);
		assertEquals(5, p[1]);
	}

	@Test
	public void blockingTilesActorsAndTheMapEdge() {
		assertFalse(m.isFree(16, 14, null));
		assertFalse(m.isFree(0, 5, null));
		assertFalse(m.isFree(-1, 5, null));
		assertFalse(m.isFree(24, 5, null));
		assertFalse(m.isFree(10, 14, null));
		assertTrue(m.isFree(10, 14, (Unit) m.units.elementAt(2)));
		assertTrue(m.isFree(13, 18, null));
	}

	@Test
	public void aUnitWalksItsWaypointsAndDropsThemWhenBlocked() {
		Unit u = new Unit(m);
		u.allocate(true);
		// Speed 4 at bit 10 of the data word makes each moveBy advance 4 pixels, so one tile takes
		// four calls. The first call already sets the tile x to 14, while the pixel x is only 13 *
		// 16 + 8 + 4 = 220.
		u.initUnit(13, 18, c.animations[1], 4 << 10, 0, 1);
		u.waypoints.addElement(new byte[] { 14, 18 });
		u.waypoints.addElement(new byte[] { 14, 19 });
		u.moveBy(-1, 0);
		assertEquals(14, u.attrs[0]);
		assertEquals(1, u.attrs[10]);
		assertEquals(13 * 16 + 8 + 4, u.stats[0]);
		for (int i = 0; i < 3; i++) {
			u.moveBy(-1, 0);
		}
		assertEquals(1, u.waypoints.size());
		for (int i = 0; i < 4; i++) {
			u.moveBy(-1, 0);
		}
		assertEquals(0, u.waypoints.size());
		assertEquals(0, u.attrs[10]);
		assertEquals(19 * 16 + 8, u.stats[1]);
		u.waypoints.addElement(new byte[] { 14, 23 }); // the border wall
		u.moveBy(-1, 0);
		assertEquals(0, u.waypoints.size());
		assertEquals(19, u.attrs[1]);
	}

	@Test
	public void wanderTargetsStayWithinTwoTilesOfHome() {
		Unit u = new Unit(m);
		u.allocate(true);
		u.initUnit(5, 7, c.animations[1], c.animIds[1], 0, 1);
		for (int i = 0; i < 200; i++) {
			u.attrs[4] = 0;
			m.renderer.updateActor(u, 0, 0, 1);
			// With attrs[4] cleared each round, updateActor picks a new target, which must lie in
			// x 3 to 6 and y 5 to 8 around home (5,7).
			assertTrue(u.attrs[27] >= 3 && u.attrs[27] <= 6 && u.attrs[28] >= 5 && u.attrs[28] <= 8);
			assertTrue(u.attrs[4] >= 40);
		}
	}
}
