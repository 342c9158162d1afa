/**
 * 付费项目：9 为速度模式，10 + n 为第 n 章。购买画面 TextDialogCanvas 读它的状态：
 * 0 询问，1-3 扣费中，4 成功，5 失败。
 */
public class Purchase {
	protected static int status = 0;
	public int id;
	public String code; // 扣费时交给计费服务的代码

	protected Purchase(int id) {
		this.id = id;
		this.code = "" + id;
	}

	/** id 对应的付费项目，没有则为 null **/
	static Purchase find(int id) {
		return id == 9 || id >= 10 && id < 20 ? new Purchase(id) : null;
	}

	static int getStatus() {
		return status;
	}

	static void clear() {
		status = 0;
	}
}
