/**
 * 计费服务的替身（stand-in）。游戏原本用手机的短信计费：每次扣费发一条短信，由运营商计费。
 * 这台机器上没有这样的服务，所以这里只是一个让游戏代码能跑起来的替身：它总是回答“未付费”。
 * 游戏之外没有任何办法让它回答“已付费”；只有测试可以用自己的子类代替它。
 */
public class BillingService {
	/**
	 * 为付费项目 code 扣一次费。
	 *
	 * @return 扣费成功为 true；替身总是 false
	 */
	public boolean charge(String code) {
		return false;
	}
}
