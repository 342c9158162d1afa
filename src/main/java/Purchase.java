/**
 * 付费项目。状态：0 询问，1-3 扣费中，4-5 结束。
 */
public class Purchase {
	protected static int status = 0;

	/** id 对应的付费项目，没有则为 null **/
	static Purchase find(int id) {
		return null;
	}

	static int getStatus() {
		return status;
	}

	static void clear() {
		status = 0;
	}
}
