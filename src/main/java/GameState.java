/*
 * Holds the scene transition: a curtain height eased toward half the screen or zero, and black
 * bars eased toward a share of the screen height or zero. Each call to step moves both by one
 * speed, and setSpeed sets that speed and its throttle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景状态：幕布（sceneIndex 在 0 与半屏高之间）、上下黑条（sceneCount）、镜头速度，
 * 以及待处理的界面状态。
 */
public class GameState {
	public static int currentIndex = -1;
	public boolean sceneActive;
	public int sceneIndex;
	public boolean sceneWait;
	public short sceneCount;
	public byte sceneSpeed;
	public byte sceneDelay;
	public boolean focused;
	public boolean visible;
	public int panelHeight;
	public int pendingState;

	private int turn;

	/**
	 * 每回合：幕布朝 0 或半屏高、黑条朝 0 或屏高的 1/6（screenMode 2 起为 1/8）移动 sceneSpeed
	 * 像素（默认 8），每 sceneDelay + 1 回合一次。
	 */
	void step(int screenMode) {
		// With sceneDelay 2 the turn counter only lets calls 3, 6, 9 and so on through, and with 0
		// every call passes without counting.
		if (sceneDelay > 0 && ++turn % (sceneDelay + 1) != 0) {
			return;
		}
		// A speed of 0 or less falls back to 8 pixels.
		int speed = sceneSpeed > 0 ? sceneSpeed : 8;
		sceneIndex = sceneActive ? Math.min(GameCanvas.screenHeight / 2, sceneIndex + speed) : Math.max(0, sceneIndex - speed);
		// At screen height 320, modes 0 and 1 give 53 and mode 2 and up gives 40.
		int limit = GameCanvas.screenHeight / (screenMode < 2 ? 6 : 8);
		sceneCount = (short) (sceneWait ? Math.min(limit, sceneCount + speed) : Math.max(0, sceneCount - speed));
		visible = sceneCount > 0;
		panelHeight = sceneCount;
	}

	void setSpeed(byte speed, byte delay) {
		sceneSpeed = speed;
		sceneDelay = delay;
	}

	void setMode(int mode) {
		focused = mode != 0;
	}

	/** 镜头朝 unit 移 **/
	void apply(Unit unit) {
		unit.world.followUnit(unit);
	}
}
