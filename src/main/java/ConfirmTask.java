/**
 * 一次扣费：通过计费服务（CatMID.musicPlayer）为购买画面的项目扣费，设置消息、confirmed
 * 与状态（4 成功，5 失败），最后总是把 waiting 置为 false。
 */
public class ConfirmTask implements Runnable {
	protected TextDialogCanvas dialog;

	public ConfirmTask(TextDialogCanvas dialog) {
		this.dialog = dialog;
	}

	public void run() {
		try {
			Purchase.status = 1;
			dialog.setMessage("\u6b63\u5728\u8d2d\u4e70\u2026\u2026"); // 正在购买……
			// A null billing service counts as unpaid, so the status ends at 5.
			boolean paid = CatMID.musicPlayer != null && CatMID.musicPlayer.charge(dialog.purchase.code);
			dialog.confirmed = paid;
			dialog.setMessage(paid ? "\u8d2d\u4e70\u6210\u529f\uff01" : "\u8d2d\u4e70\u5931\u8d25\uff0c\u672a\u4ed8\u8d39\u3002"); // 购买成功！/ 购买失败，未付费。
			Purchase.status = paid ? 4 : 5;
		} finally {
			// Cleared in finally, so it also drops when charge throws; the exception still leaves
			// run after that.
			dialog.waiting = false;
		}
	}
}
