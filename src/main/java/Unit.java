import java.util.Vector;

/**
 * 地图上的角色（主角 InventoryMenu 也是 Unit）。
 * attrs: 0-1 所在格, 2-3 家的格, 4 闲逛停顿, 5 等级, 6 帧, 7 动画(-1 静止), 8 物件号, 9 朝向,
 * 10 移动方式, 11 动画方向, 13 类型, 20 角色, 22 速度, 23 种类(4 不走动), 27-28 闲逛目标,
 * 33-35 卡住检查, 60 主角的组。stats: 0-1 像素位置。
 */
public class Unit {
	protected GameContext world;
	public byte[] attrs;
	public short[] stats;
	public int[] exp;
	public byte[][] skills;
	public Vector waypoints = new Vector();
	public short[][] frames;
	public byte[] weights;
	public byte effectIdx;
	public byte effectTimer;
	public boolean active;
	public boolean ready;
	public boolean reachedTarget;
	public boolean wasBlocked;
	public boolean flagged;
	public byte lastAction;
	public boolean hasNext;

	public Unit(GameContext w) {
		world = w;
	}

	/**
	 * @param full true：主角大小的属性表；false：不超过 15 个属性的简单物件
	 */
	void allocate(boolean full) {
		if (full) {
			attrs = new byte[64];
			stats = new short[22];
			exp = new int[2];
			skills = new byte[21][16];
		} else {
			attrs = new byte[15];
			stats = new short[4];
			exp = new int[2];
		}
	}

	void initUnit(int tileX, int tileY, short[][] frameSet, int data, int dir, int index) {
	}

	void setAnimation(int face, int dir, int mode) {
	}

	void initOrLevelUp(int level, int id, int n, boolean up) {
	}

	boolean isDead() {
		return false;
	}

	void computeDirection(byte[] out, int x, int y) {
	}

	void moveBy(int a, int b) {
	}

	void act(int a, int b) {
	}
}
