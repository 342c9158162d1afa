/**
 * 一次扣费：结束时总是把 waiting 置为 false。
 */
public class ConfirmTask implements Runnable {
	protected TextDialogCanvas dialog;

	public ConfirmTask(TextDialogCanvas dialog) {
		this.dialog = dialog;
	}

	public void run() {
		dialog.confirmed = false;
		dialog.waiting = false;
	}
}
