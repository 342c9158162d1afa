/**
 * 标题菜单第 5 项在自己的线程里运行的任务。
 */
public class BackgroundTask implements Runnable {
	protected GameCanvas canvas;

	public BackgroundTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
	}
}
