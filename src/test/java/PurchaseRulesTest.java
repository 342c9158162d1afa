import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the purchase screen, with billing services of these tests' own in place of the stand-in. */
public class PurchaseRulesTest {
	static GameCanvas c;
	static BillingService standIn;

	/** Pays the first `pays` charges, then refuses; counts the charges. */
	static class Billing extends BillingService {
		int pays;
		int charges;

		Billing(int pays) {
			this.pays = pays;
		}

		public boolean charge(String code) {
			return ++charges <= pays;
		}
	}

	@BeforeClass
	public static void newGame() {
		c = Play.newGame();
		standIn = CatMID.musicPlayer;
	}

	@After
	public void putTheStandInBack() {
		CatMID.musicPlayer = standIn;
		Play.waitFor(() -> Play.current() == c);
	}

	/**
	 * Runs the purchase screen for item id on a thread of its own, answering it with keys once it
	 * takes them: each key until a charge has ended (Purchase status 4 or 5), the last until the
	 * screen has closed.
	 */
	static boolean buy(int id, int repeat, int... keys) throws Exception {
		boolean[] result = new boolean[1];
		Thread t = new Thread(() -> result[0] = TextDialogCanvas.getInstance(c).show(id, "t", "", "m", repeat));
		t.start();
		if (Purchase.find(id) != null) {
			Play.purchaseScreen();
		}
		for (int i = 0; i < keys.length; i++) {
			Play.press(keys[i], i < keys.length - 1 ? () -> Purchase.getStatus() >= 4 : () -> !t.isAlive());
		}
		t.join(20000);
		assertFalse(t.isAlive());
		return result[0];
	}

	@Test
	public void chargesAreCountedAndStopAtTheFirstRefusal() throws Exception {
		Billing billing = new Billing(1);
		CatMID.musicPlayer = billing;
		c.selectedItem = 3;
		int total = c.scoreCount;
		assertFalse(buy(9, 3, Play.FIRE, Play.FIRE));
		assertEquals(2, billing.charges);
		assertEquals(1, c.scoreTable[3]);
		assertEquals(total + 1, c.scoreCount);
	}

	@Test
	public void allChargesPaidConfirmAndRepeatZeroConfirmsWithoutCharging() throws Exception {
		Billing billing = new Billing(99);
		CatMID.musicPlayer = billing;
		assertTrue(buy(9, 2, Play.FIRE, Play.FIRE));
		assertEquals(2, billing.charges);
		assertTrue(buy(9, 0, Play.FIRE));
		assertEquals(2, billing.charges);
	}

	@Test
	public void cancelAndItemsNotForSaleChargeNothing() throws Exception {
		Billing billing = new Billing(99);
		CatMID.musicPlayer = billing;
		assertFalse(buy(9, 2, Play.SOFT_RIGHT));
		assertFalse(buy(3, 2));
		assertEquals(0, billing.charges);
	}

	@Test
	public void theGatesOpenOnlyWhenPaid() throws Exception {
		boolean[] open = new boolean[1];
		Thread t = new Thread(() -> open[0] = c.canAdvance(1));
		t.start();
		Play.purchaseScreen();
		Play.press(Play.FIRE, () -> Purchase.getStatus() == 5);
		Play.press(Play.FIRE, () -> !t.isAlive());
		assertFalse(open[0]);
		assertEquals(0, GameCanvas.currentLevel);
		Play.waitFor(() -> Play.current() == c);
		CatMID.musicPlayer = new Billing(99);
		Play.press(35, () -> Play.current() instanceof TextDialogCanvas);
		Play.purchaseScreen();
		Play.press(Play.FIRE, () -> Purchase.getStatus() == 4);
		Play.press(Play.FIRE, () -> Play.current() == c);
		Play.waitFor(() -> GameContext.gameSpeed == 1);
		assertEquals(12, c.model.inventory.attrs[22]);
		assertEquals(1, c.flagTable[2]);
		Unit companion = c.model.party[1]; // follows the hero into the speed mode's group 1 and out of it
		Play.waitFor(() -> companion.attrs[60] == 1);
		Play.press(35, () -> GameContext.gameSpeed == 0);
		Play.waitFor(() -> companion.attrs[60] == 0);
	}
}
