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

	/**
	 * 放到格 (tileX, tileY)，面向 dir。data 的 0-3 位为种类 attrs[23]，4-9 位为类别 attrs[12]
	 * （Renderer.updateActor 的 state），10-13 位为速度 attrs[22]。
	 */
	void initUnit(int tileX, int tileY, short[][] frameSet, int data, int dir, int index) {
		frames = frameSet;
		attrs[0] = attrs[2] = (byte) tileX;
		attrs[1] = attrs[3] = (byte) tileY;
		attrs[7] = (byte) dir;
		attrs[9] = attrs[11] = (byte) dir;
		attrs[12] = (byte) ((data >> 4) & 63);
		if (attrs.length > 15) {
			attrs[23] = (byte) (data & 15);
			attrs[22] = (byte) ((data >> 10) & 15);
			attrs[27] = attrs[28] = -1;
			attrs[4] = (byte) world.rollRandom(40);
		}
		world.layoutAt(tileX, tileY, stats);
		active = true;
	}

	/**
	 * 朝向 face，动画方向 dir，mode 1 为行走。没被冻结（attrs[7] 不为 -1）时 attrs[7] 跟着换成
	 * dir 或行走的 dir + 4。
	 */
	void setAnimation(int face, int dir, int mode) {
		attrs[9] = (byte) face;
		attrs[11] = (byte) dir;
		attrs[10] = (byte) mode;
		if (attrs[7] >= 0) {
			attrs[7] = (byte) (dir + (mode == 1 ? 4 : 0));
		}
	}

	/** 当前要画的动画 **/
	short[] currentFrames() {
		int anim = attrs[11] + (attrs[10] == 1 ? 4 : 0);
		return frames[anim < frames.length ? anim : attrs[11] % frames.length];
	}

	/**
	 * up 为 false 时设为 level 级；为 true 时升一级，下一级的门槛 exp[1] 随之提高。
	 */
	void initOrLevelUp(int level, int id, int n, boolean up) {
		if (up) {
			attrs[5]++;
		} else {
			attrs[5] = (byte) level;
			exp[0] = 0;
		}
		exp[1] = attrs[5] * attrs[5] * 50;
	}

	/** 体力（stats[21]）为 0 **/
	boolean isDead() {
		return stats[21] <= 0;
	}

	/** 从所在的像素位置看 (x, y) 的方向：out[0] 朝向，out[4] 动画方向 **/
	void computeDirection(byte[] out, int x, int y) {
		int dx = x - stats[0];
		int dy = y - stats[1];
		if (Math.abs(dx) > Math.abs(dy)) {
			out[0] = (byte) (dx > 0 ? 1 : 3);
		} else {
			out[0] = (byte) (dy > 0 ? 0 : 2);
		}
		out[4] = out[0];
	}

	/**
	 * 一回合的行走：朝第一个路点走 attrs[22] 像素。开始一步时先占下目标格，目标格被挡则放弃所有路点；
	 * 到达后移除路点，走完时站定（主角由按键决定何时站定）。没有路点的 cursorUnit（脚本移动的角色）
	 * 把 attrs[7] 清为 -1。
	 */
	void moveBy(int key, int unused) {
		if (waypoints.size() == 0) {
			if (this == world.cursorUnit) {
				attrs[7] = -1;
			}
			return;
		}
		byte[] target = (byte[]) waypoints.firstElement();
		if (attrs[0] != target[0] || attrs[1] != target[1]) {
			if (!world.isFree(target[0], target[1], this)) {
				waypoints.removeAllElements();
				setAnimation(attrs[9], attrs[11], 0);
				return;
			}
			attrs[0] = target[0];
			attrs[1] = target[1];
		}
		short[] p = new short[2];
		world.layoutAt(target[0], target[1], p);
		byte[] dir = new byte[5];
		computeDirection(dir, p[0], p[1]);
		if (p[0] != stats[0] || p[1] != stats[1]) {
			setAnimation(dir[0], dir[4], 1);
		}
		int speed = Math.max(1, attrs[22]);
		stats[0] += Math.max(-speed, Math.min(speed, p[0] - stats[0]));
		stats[1] += Math.max(-speed, Math.min(speed, p[1] - stats[1]));
		attrs[6]++;
		if (stats[0] == p[0] && stats[1] == p[1]) {
			waypoints.removeElementAt(0);
			if (waypoints.size() == 0 && this != world.inventory) {
				setAnimation(attrs[9], attrs[11], 0);
			}
		}
	}

	/** 一回合的动画：帧前进，放到最后一帧时 ready 变为 false **/
	void act(int key, int unused) {
		short[] anim = frames[Math.max(0, attrs[7])];
		if (attrs[6] < anim.length - 1) {
			attrs[6]++;
		}
		ready = attrs[6] < anim.length - 1;
	}
}
