/*
 * Entry point for the app. The first startApp builds the billing service, the single GameCanvas
 * and the credit text, and every call shows that canvas. shutdown ends the app through the saved
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的 MIDlet：startApp 创建唯一的 GameCanvas 并显示它。
 */
public class CatMID extends MIDlet {
	public static CatMID instance;
	public static CatMID midlet;
	// 关于页的文字，取自字符串表 strings[2]
	public static String creditText = "";
	// 计费服务（手机上的短信计费，这里是 stubs/ 里的替身）；为空时标题菜单第 5 项不出现
	public static BillingService musicPlayer = null;
	private GameCanvas canvas;

	public CatMID() {
		instance = this;
		midlet = this;
	}

	protected void startApp() {
		// Guards against rebuilding everything when startApp runs again after a pause.
		if (canvas == null) {
			musicPlayer = new BillingService();
			canvas = new GameCanvas();
			creditText = canvas.getString(2, -1);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * 结束程序
	 */
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
