import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet headless in MicroEmulator and drives it with key presses, as a player does.
 * Each test class runs in its own JVM (see pom.xml), so the game starts fresh for it.
 */
public class Play {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts the MIDlet and waits for the sound on/off screen that follows the splash and loading,
	 * until its loop takes keys (paintPhase 1).
	 */
	public static GameCanvas start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "CatMID" });
		waitFor(() -> GameCanvas.gameMode == 2 && canvas().progress == -1 && canvas().paintPhase == 1);
		return canvas();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** From the sound screen (sound left on) to the title menu, once its first pass is done (paintPhase 7). */
	public static GameCanvas title() {
		GameCanvas c = start();
		press(FIRE, () -> GameCanvas.gameMode == 100);
		waitFor(() -> c.menuOptions != null && c.paintPhase == 7);
		return c;
	}

	/** From the title through New game and the first slot into play on the first map. */
	public static GameCanvas newGame() {
		GameCanvas c = title();
		choose(0, () -> GameCanvas.gameMode == 6);
		press(FIRE, () -> GameCanvas.gameMode != 6);
		waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1);
		return c;
	}

	/**
	 * Waits for a dialog until it takes keys, that is until its loop has gone round once
	 * (counters[0] moves), and returns its lines, joined with "|".
	 */
	public static String dialog() {
		waitFor(Play::dialogShows);
		int[] counters = canvas().model.counters;
		int turn = counters[0];
		waitFor(() -> counters[0] != turn);
		return String.join("|", DialogMenu.textLines);
	}

	public static boolean dialogShows() {
		return DialogMenu.textLines != null;
	}

	/** Answers the dialog that shows with key, until it turns a page, closes or gives way to another. */
	public static void answer(int key) {
		dialog();
		String[] shown = DialogMenu.textLines;
		DialogMenu d = DialogMenu.getInstance(canvas().model);
		short chars = d.charCount;
		press(key, () -> DialogMenu.textLines != shown || d.charCount != chars);
	}

	/** Presses key until the hero turns or sets off, then waits until he stands still on a tile. */
	public static void step(int key) {
		GameContext m = canvas().model;
		int x = m.inventory.attrs[0], y = m.inventory.attrs[1], dir = m.inventory.attrs[9];
		press(key, () -> m.inventory.waypoints.size() > 0 || m.inventory.attrs[0] != x || m.inventory.attrs[1] != y
				|| m.inventory.attrs[9] != dir);
		standStill();
	}

	/**
	 * Waits until the hero stands still on a tile, out of his walking mode (attrs[10] 0): that
	 * comes on the first frame without a key, and a direction key before it walks him on.
	 */
	public static void standStill() {
		GameContext m = canvas().model;
		waitFor(() -> m.inventory.waypoints.size() == 0 && m.inventory.stats[0] % 16 == 8 && m.inventory.stats[1] % 16 == 8
				&& m.inventory.attrs[10] == 0);
	}

	/** Walks the hero to tile (x, y), first across, then up or down. */
	public static void goTo(int x, int y) {
		InventoryMenu hero = canvas().model.inventory;
		for (int i = 0; i < 99 && (hero.attrs[0] != x || hero.attrs[1] != y); i++) {
			step(hero.attrs[0] != x ? (hero.attrs[0] < x ? RIGHT : LEFT) : (hero.attrs[1] < y ? DOWN : UP));
		}
		if (hero.attrs[0] != x || hero.attrs[1] != y) {
			throw new AssertionError("hero stuck at " + hero.attrs[0] + "," + hero.attrs[1]);
		}
	}

	/** Turns the hero to face dir (0 down, 1 right, 2 up, 3 left) without walking. */
	public static void face(int dir) {
		if (canvas().model.inventory.attrs[9] != dir) {
			step(new int[] { DOWN, RIGHT, UP, LEFT }[dir]);
		}
	}

	/** Moves the title cursor to entry and opens it: fire is pressed until opened shows. */
	public static void choose(int entry, BooleanSupplier opened) {
		moveTo(entry);
		press(FIRE, opened);
	}

	/** Moves the title cursor to entry, one step at a time. */
	public static void moveTo(int entry) {
		waitFor(() -> GameCanvas.gameMode == 100 && canvas().menuOptions != null);
		GameCanvas c = canvas();
		for (int i = 0; c.cursorIndex != entry; i++) {
			if (i > 6) {
				throw new AssertionError("title cursor stays at " + c.cursorIndex);
			}
			int at = c.cursorIndex;
			press(DOWN, () -> c.cursorIndex != at);
		}
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static GameCanvas canvas() {
		return (GameCanvas) current();
	}

	/**
	 * A key tapped once, then the pause the game's polling needs. The press and the release go in
	 * one call on the display's event thread: as two events, a paint between them could keep the
	 * key down for a frame on a busy machine, and the game would take it as held (a direction key
	 * held for two frames turns the hero and walks him too).
	 */
	public static void press(int key) {
		Display.getDisplay(CatMID.instance).callSerially(() -> {
			Displayable screen = current();
			if (screen instanceof GameCanvas) {
				((GameCanvas) screen).keyPressed(key);
				((GameCanvas) screen).keyReleased(key);
			} else {
				((TextDialogCanvas) screen).keyPressed(key);
			}
		});
		sleep(250);
	}

	/**
	 * Presses key until its effect shows. The game's loops clear the keys that come while they are
	 * still busy with the last one (resetInput), so a key whose effect has not shown in three
	 * seconds was dropped and is pressed again, five times at the most.
	 */
	public static void press(int key, BooleanSupplier effect) {
		for (int i = 0; i < 5; i++) {
			press(key);
			if (until(effect, 3000)) {
				return;
			}
		}
		throw new AssertionError("key " + key + " shows no effect");
	}

	/** Waits for condition, as long as the game may take on a busy machine. */
	public static void waitFor(BooleanSupplier condition) {
		if (!until(condition, 20000)) {
			throw new AssertionError("timed out waiting");
		}
	}

	static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
		return true;
	}

	/** Waits for the purchase screen until it takes keys (inputDelay 0). */
	public static TextDialogCanvas purchaseScreen() {
		waitFor(() -> current() instanceof TextDialogCanvas && ((TextDialogCanvas) current()).inputDelay == 0);
		return (TextDialogCanvas) current();
	}

	/** Reads a private field of one of the game's objects. */
	public static Object field(Object of, String name) {
		try {
			java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Paints the current screen into an image, as the device would show it. */
	public static BufferedImage screen() {
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		Canvas c = (Canvas) current();
		synchronized (c) {
			if (c instanceof GameCanvas) {
				((GameCanvas) c).paint(image.getGraphics());
			} else {
				((TextDialogCanvas) c).paint(image.getGraphics());
			}
		}
		BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getImage(), 0, 0, null);
		return out;
	}

	public static void save(String name) {
		try {
			ImageIO.write(screen(), "png", new File("target", name + ".png"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
