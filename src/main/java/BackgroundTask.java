/**
 * 标题菜单第 5 项（速度模式）：在自己的线程里打开购买画面。购买画面盖住 GameCanvas 时它暂停
 * （gameMode 102），购买画面结束时把它交回并恢复原来的 gameMode。
 */
public class BackgroundTask implements Runnable {
	protected GameCanvas canvas;

	public BackgroundTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.model.tryUnlock(9);
	}
}
