import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 游戏模型：一局游戏的地图、角色、脚本状态，以及文字表、随机数和存档摘要。
 */
public class GameContext {
	// --- 连接 ---
	public GameCanvas canvas;
	public GameCanvas engine; // 与 canvas 同一个对象
	public GameMenu menu;
	public InventoryMenu inventory; // 主角
	public Renderer renderer; // 脚本
	public GameState scene = new GameState();
	public GameState session = scene;
	public GameState activeDialog = scene;
	public Unit walker;
	public Unit cursorUnit;
	public Unit[] party = new Unit[0];

	// --- 文字 ---
	public String[] texts; // 文字表，取自 strings[1]
	public String unitNumber = "&";
	public String separator = "*";
	public static String[] labelTexts = { "", "", "", "" }; // 0-1 存档名, 2-3 存档摘要
	public static int labelOffset = 0;
	public int[] dateParts = new int[3];
	protected String dateText = "";

	// --- 随机数 ---
	private Random random = new Random();

	// --- 重绘 ---
	public byte dirtyFlags = 127; // 重绘位，127 为全部
	public boolean forceRedraw;
	public boolean dirtyMap;
	public boolean needsRefresh;
	public static int flashCount = 0;

	// --- 一局游戏 ---
	public int choice = -1; // 选中的存档位
	public boolean overlayOn;
	public boolean pauseRequested;
	public boolean paused;
	public boolean ready;
	public boolean hintVisible;
	public boolean showPanel;
	public boolean showTitle = true;
	public int state;
	public int screenId;
	public byte stage;
	public byte screenMode;
	public byte prevScreenMode;
	public byte slotIndex;
	public int currentIndex;
	public int cursorIndex;
	public int menuIndex;
	public Vector pendingItems = new Vector();
	public Vector pendingActions = new Vector();
	public long startTime;
	public int[] counters = new int[4];

	// --- 地图 ---
	public byte mapId;
	public byte lastMapId;
	public byte[][] mapGrid;
	public Vector units = new Vector(); // 地图上的角色
	public int[][] commandSets;
	public String[][] commandStrings;
	public byte[][] cellData; // 每张地图的物件状态
	public short[][] itemSlots = new short[2][0];
	public byte[] itemPages = new byte[8];
	public short heroX;
	public short heroY;
	public short focusX;
	public short focusY;
	public short[] viewOffset = new short[8];
	public static int startX = 12;
	public static int startY = 12;
	static final int TILE = 16; // 格子的像素大小
	static final int[] DX = { 0, 1, 0, -1 }; // 朝向 0 下, 1 右, 2 上, 3 左
	static final int[] DY = { 1, 0, -1, 0 };
	public short[] tileFrames; // 格子种类的精灵帧，种类为负（第 7 位）时挡路
	protected int[] states = { 4, 0, 0 }; // changeState 的槽：0 界面状态, 1 全局筛选, 2 当前地图
	protected int pickCursor; // 存档位选择的光标
	protected boolean live; // 有进行中的一局

	// --- 脚本 ---
	public boolean inCommand;
	public boolean inEvent;
	public boolean blocked;
	public boolean hasQueued;
	public boolean endTurnFlag;
	public int pendingTurns;
	public int moveDelay;
	public int highlight;
	public int pendingHighlight;
	public int messageDelay;
	public String messageText = "";
	public int gold;
	public byte[] purchased = new byte[10];
	public byte menuKind;
	public byte menuSub;
	public Vector menuList = new Vector();
	public int waitMode;
	public byte choiceA;
	public byte choiceB;
	public int costSlot;
	public int costAmount;
	public int costTicks;
	public boolean canSkill;
	public int skillSlot;
	public boolean skillReady;
	public int maxNumber = 99;
	public int cursorStep = 1;
	public int slideSteps;
	public boolean skipRequested;
	public int padTop;
	public int padBottom;
	public static boolean cheatMode = false;
	public static byte gameSpeed = 0;
	public static byte choiceState = 0;
	public static boolean hasMapFlag;
	public static byte lastDir;
	public static byte pendingCost;
	public static int pendingTick;
	public static byte textSpeed;

	public GameContext(GameCanvas canvas, int mapCount) {
		this.canvas = canvas;
		this.engine = canvas;
		texts = GameCanvas.splitString(canvas.getString(1, -1), '\n');
		cellData = new byte[mapCount][];
		inventory = new InventoryMenu(this);
		renderer = new Renderer(this);
		walker = new Unit(this);
		walker.allocate(false);
	}

	// --- 随机数 ---

	/** 0 到 n-1 **/
	int rollRandom(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/** a 到 b（含两端） **/
	int randomRange(int a, int b) {
		return a + rollRandom(b - a + 1);
	}

	int indexOf(int a, int b) {
		return randomRange(a, b);
	}

	/** p% 的机会 **/
	boolean chance(int p) {
		return rollRandom(100) < p;
	}

	int rollBonus(int k) {
		return 0;
	}

	// --- 日期与存档摘要 ---

	void initDate() {
		dateText = dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2];
	}

	/**
	 * 读出两个存档位的摘要：labelTexts[i] 为存档名（strings[7] 第 i 行），labelTexts[2 + i] 为摘要，空位为 texts[2]。
	 */
	void loadProfile() {
		for (int i = 0; i < 2; i++) {
			labelTexts[i] = canvas.getString(7, i);
			labelTexts[2 + i] = texts[2];
			try {
				RecordStore rs = RecordStore.openRecordStore("slot" + i, false);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				labelTexts[2 + i] = dis.readUTF();
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 结束当前一局：清空地图、角色与脚本。没有进行中的一局时也可调用。
	 */
	void clearSession() {
		units.removeAllElements();
		pendingActions.removeAllElements();
		pendingItems.removeAllElements();
		mapGrid = null;
		commandSets = null;
		commandStrings = null;
		inCommand = false;
		blocked = false;
		live = false;
		dirtyFlags = 127;
	}

	// --- 流程 ---

	/**
	 * 选存档位（gameMode 6 时由 drawScene(g, x, y, w, h) 画出），返回前恢复原来的 gameMode。
	 * 新游戏：0 返回，1 选好了，choice 为选中的存档位。
	 */
	byte chooseOption(boolean newGame) {
		byte oldMode = GameCanvas.gameMode;
		GameCanvas.gameMode = 6;
		pickCursor = choice < 0 ? 0 : choice;
		byte result = -1;
		canvas.resetInput();
		while (result < 0) {
			int key = canvas.pollKey();
			pickCursor = GameCanvas.clampFocus(pickCursor, 2, key, 6);
			if (key == -7) {
				result = 0;
			} else if (key == 53 || key == -6) {
				choice = pickCursor;
				result = 1;
			}
			if (key != 0) {
				canvas.resetInput();
			}
			canvas.repaintNow();
			canvas.sleepMs(50);
		}
		GameCanvas.gameMode = oldMode;
		return result;
	}

	/**
	 * 建立一局：主角、第一张地图与镜头，结束时 canvas.progress 为 -1。
	 */
	boolean tryLoad() {
		clearSession();
		inventory = new InventoryMenu(this);
		inventory.initTable((byte) 0);
		inventory.initUnit(startX, startY, canvas.animations[0], canvas.animIds[0], 0, 0);
		inventory.initOrLevelUp(1, 0, 0, false);
		cursorUnit = inventory;
		for (int i = 0; i < cellData.length; i++) {
			cellData[i] = new byte[64];
		}
		states[0] = 4;
		hintVisible = true;
		live = true;
		renderer.enterMap(0, startX, startY, 0);
		canvas.progress = -1;
		return true;
	}

	boolean canStart() {
		return false;
	}

	/**
	 * 游戏中的一帧：按键交给主角，同方向再按一次时迈向下一格（被挡则停下），然后所有角色走一回合并重画。
	 * 返回 true 表示这一局结束。
	 */
	boolean handleKey(int key) {
		inventory.onTick(key, true);
		if (inventory.attrs[10] == 1 && inventory.waypoints.size() == 0) {
			int d = inventory.attrs[9];
			int x = inventory.attrs[0] + DX[d];
			int y = inventory.attrs[1] + DY[d];
			if (isFree(x, y, inventory)) {
				inventory.waypoints.addElement(new byte[] { (byte) x, (byte) y });
			} else {
				inventory.setAnimation(d, d, 0);
			}
		}
		renderer.advanceTurn(true);
		return false;
	}

	boolean isBusy() {
		return inCommand || blocked;
	}

	/** 当前的界面状态（4 为普通游戏） **/
	int pressKey(int a, int b, boolean c) {
		return changeState(0, 0, false);
	}

	void moveCursor(int a, int state, boolean open) {
	}

	/** 地图、角色与提示 **/
	void drawScene(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (mapGrid == null) {
			return;
		}
		int ox = viewOffset[6];
		int oy = viewOffset[7];
		for (int ty = Math.max(0, -oy / TILE); ty < mapGrid.length && ty * TILE + oy < GameCanvas.screenHeight; ty++) {
			for (int tx = Math.max(0, -ox / TILE); tx < mapGrid[ty].length && tx * TILE + ox < GameCanvas.screenWidth; tx++) {
				canvas.drawTileSprite(g, tileFrames, tx * TILE + TILE / 2 + ox, ty * TILE + TILE / 2 + oy, mapGrid[ty][tx] & 127, -1, null);
			}
		}
		for (int i = 0; i <= units.size(); i++) {
			Unit u = i < units.size() ? (Unit) units.elementAt(i) : inventory;
			if (u.frames != null) {
				canvas.drawTileSprite(g, u.currentFrames(), u.stats[0] + ox, u.stats[1] + oy, u.attrs[6], -1, null);
			}
		}
		if (hintVisible) {
			int h = canvas.lineSpacing + 6;
			canvas.drawPanel(g, 0, 2, 0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h, null);
			g.setColor(6438186);
			g.drawString(texts[55], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - h + 3, Graphics.TOP | Graphics.HCENTER);
		}
		canvas.drawLabel(g, 0, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		dirtyFlags = 0;
	}

	/** 存档位选择 **/
	void drawScene(Graphics g, int x, int y, int w, int h) {
		canvas.drawPanel(g, 0, 0, x, y, w, h, null);
		for (int i = 0; i < 2; i++) {
			int top = y + h / 3 + i * 3 * canvas.lineSpacing;
			canvas.drawPanel(g, 0, i == pickCursor ? 1 : 2, x + 20, top, w - 40, canvas.lineSpacing * 2 + 8, null);
			g.setColor(0);
			g.drawString(labelTexts[i], x + 30, top + 4, Graphics.TOP | Graphics.LEFT);
			g.drawString(labelTexts[2 + i], x + 30, top + 4 + canvas.lineSpacing, Graphics.TOP | Graphics.LEFT);
		}
		canvas.drawLabel(g, 0, 0, x, y, w, h);
		canvas.drawLabel(g, 1, 1, x, y, w, h);
	}

	void drawLabel(Graphics g, int x1, int y, int x2) {
	}

	boolean tryUnlock(int id) {
		return false;
	}

	boolean checkFlag(int n) {
		return false;
	}

	int countOf(int id, boolean a, boolean b) {
		return 0;
	}

	// --- 脚本存储 ---

	/** 读（set 为 true 时先写）状态槽 k **/
	int changeState(int k, int v, boolean set) {
		if (set) {
			states[k] = v;
		}
		return states[k];
	}

	/**
	 * 地图 map（-1 为当前地图）上物件 slot 的状态；write 为 true 时先写入 v。
	 */
	int spawnUnit(int map, int slot, int v, boolean write) {
		byte[] row = cellData[map < 0 ? mapId : map];
		if (write) {
			row[slot] = (byte) v;
		}
		return row[slot];
	}

	/** 当前地图上物件 slot 的状态 **/
	int lookupValue(int map, int slot, int v, boolean write) {
		return spawnUnit(-1, slot, v, write);
	}

	// --- 地图与角色 ---

	/** 格 → 格子中心的像素 **/
	void layoutAt(int tx, int ty, short[] out) {
		out[0] = (short) (tx * TILE + TILE / 2);
		out[1] = (short) (ty * TILE + TILE / 2);
	}

	/** 像素 → 格 **/
	void toScreen(int px, int py, short[] out, boolean b) {
		out[0] = (short) (px / TILE);
		out[1] = (short) (py / TILE);
	}

	/** 格 (tx, ty) 在地图内、不挡路、也没有别的角色 **/
	boolean isFree(int tx, int ty, Unit mover) {
		if (mapGrid == null || tx < 0 || ty < 0 || ty >= mapGrid.length || tx >= mapGrid[ty].length || mapGrid[ty][tx] < 0) {
			return false;
		}
		for (int i = 0; i <= units.size(); i++) {
			Unit u = i < units.size() ? (Unit) units.elementAt(i) : inventory;
			if (u != mover && u.frames != null && u.attrs[0] == tx && u.attrs[1] == ty) {
				return false;
			}
		}
		return true;
	}

	/** 镜头对准像素 (x, y)，不超出地图；地图比屏幕小时居中 **/
	void focusOn(short x, short y, boolean a, boolean b) {
		int w = mapGrid == null ? 0 : mapGrid[0].length * TILE;
		int h = mapGrid == null ? 0 : mapGrid.length * TILE;
		viewOffset[6] = (short) clampView(GameCanvas.screenWidth / 2 - x, GameCanvas.screenWidth - w);
		viewOffset[7] = (short) clampView(GameCanvas.screenHeight / 2 - y, GameCanvas.screenHeight - h);
	}

	static int clampView(int offset, int min) {
		return min >= 0 ? min / 2 : Math.max(min, Math.min(0, offset));
	}

	/** 镜头跟着 u；脚本运行时镜头留在脚本移到的地方 **/
	void followUnit(Unit u) {
		if (!inCommand) {
			heroX = u.stats[0];
			heroY = u.stats[1];
		}
		focusOn(heroX, heroY, false, true);
	}

	void moveUnitTo(int tx, int ty, int mode, int id, int speed, short[] path) {
	}

	/**
	 * 地图上的角色走一回合：沿路点走，有闲逛目标时朝它迈一格（被挡时以 flags 第 0 位告诉
	 * Renderer.updateActor），闲逛停顿递减，然后由 Renderer 决定下一步与检查卡住。
	 */
	void shiftUnits(int flags, int b) {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.frames == null) {
				continue;
			}
			u.moveBy(-1, 0);
			if (u.attrs.length <= 15) {
				continue;
			}
			int f = Math.max(0, flags);
			if (u.waypoints.size() == 0 && u.attrs[27] >= 0 && u.attrs[23] != 4) {
				int dx = u.attrs[27] - u.attrs[0];
				int dy = u.attrs[28] - u.attrs[1];
				if (dx == 0 && dy == 0) {
					u.attrs[27] = u.attrs[28] = -1;
				} else {
					int x = u.attrs[0] + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
					int y = dx != 0 ? u.attrs[1] : u.attrs[1] + (dy > 0 ? 1 : -1);
					if (isFree(x, y, u)) {
						renderer.queueActorMove(u, (byte) x, (byte) y);
					} else {
						f |= 1;
					}
				}
			}
			if (u.attrs[4] > 0) {
				u.attrs[4]--;
			}
			renderer.updateActor(u, counters[0], f, u.attrs[12]);
			renderer.checkStuck(u);
		}
	}

	void refreshAll() {
		dirtyFlags |= 1;
	}

	void endTurn() {
	}

	void nudgeHero(byte a, int b) {
		inventory.moveBy(a, b);
	}

	void setFrame(int unitId, int param, int value) {
	}

	void setLayer(int unitId, int value) {
	}

	void setDirection(int kind, int unitId, int param, int value) {
	}
}
