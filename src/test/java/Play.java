import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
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

	/** Starts the MIDlet and waits for the sound on/off screen that follows the splash and loading. */
	public static GameCanvas start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "CatMID" });
		waitFor(() -> GameCanvas.gameMode == 2 && canvas().progress == -1, 20000);
		return canvas();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** From the sound screen (sound left on) to the title menu. */
	public static GameCanvas title() {
		GameCanvas c = start();
		press(FIRE);
		waitFor(() -> GameCanvas.gameMode == 100 && c.menuOptions != null, 5000);
		return c;
	}

	/** From the title through New game and the first slot into play on the first map. */
	public static GameCanvas newGame() {
		GameCanvas c = title();
		choose(0);
		waitFor(() -> GameCanvas.gameMode == 6, 2000);
		press(FIRE);
		waitFor(() -> GameCanvas.gameMode == 101 && c.progress == -1, 5000);
		return c;
	}

	/** Waits for a dialog and returns its lines, joined with "|". */
	public static String dialog() {
		waitFor(() -> DialogMenu.textLines != null, 5000);
		sleep(300);
		return String.join("|", DialogMenu.textLines);
	}

	/** Answers the dialog that shows with key. */
	public static void answer(int key) {
		dialog();
		press(key);
		sleep(200);
	}

	/** Presses key and waits until the hero stands still on a tile. */
	public static void step(int key) {
		press(key);
		GameContext m = canvas().model;
		waitFor(() -> m.inventory.waypoints.size() == 0 && m.inventory.stats[0] % 16 == 8 && m.inventory.stats[1] % 16 == 8, 3000);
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

	/** Moves the title cursor to entry and opens it. */
	public static void choose(int entry) {
		moveTo(entry);
		press(FIRE);
	}

	/** Moves the title cursor to entry. */
	public static void moveTo(int entry) {
		waitFor(() -> GameCanvas.gameMode == 100 && canvas().menuOptions != null, 3000);
		for (int i = 0; canvas().cursorIndex != entry; i++) {
			if (i > 14) {
				throw new AssertionError("title cursor stays at " + canvas().cursorIndex);
			}
			press(DOWN);
		}
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static GameCanvas canvas() {
		return (GameCanvas) current();
	}

	/** A key tapped once (a held key repeats), then the pause the game's polling needs. */
	public static void press(int key) {
		DisplayAccess d = display();
		d.keyPressed(key);
		d.keyReleased(key);
		sleep(250);
	}

	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(50);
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
