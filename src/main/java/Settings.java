/**
 * 全局设置
 */
public class Settings {
	/**
	 * Starts false and is only set by other code.
	 */
	public static boolean introShown = false;
}
