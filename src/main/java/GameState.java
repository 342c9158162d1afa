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

	void setSpeed(byte speed, byte delay) {
	}

	void setMode(int mode) {
	}

	/** 镜头朝 unit 移 **/
	void apply(Unit unit) {
		unit.world.followUnit(unit);
	}
}
