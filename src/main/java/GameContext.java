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
	 * 读出两个存档位的摘要：labelTexts[i] 为存档名，labelTexts[2 + i] 为摘要，空位为 texts[2]。
	 */
	void loadProfile() {
		for (int i = 0; i < 2; i++) {
			labelTexts[i] = texts[1] + (i + 1);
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
		dirtyFlags = 127;
	}

	// --- 流程 ---

	byte chooseOption(boolean newGame) {
		return 0;
	}

	boolean tryLoad() {
		return false;
	}

	boolean canStart() {
		return false;
	}

	boolean handleKey(int key) {
		return false;
	}

	boolean isBusy() {
		return false;
	}

	int pressKey(int a, int b, boolean c) {
		return 4;
	}

	void moveCursor(int a, int state, boolean open) {
	}

	void drawScene(Graphics g) {
	}

	void drawScene(Graphics g, int x, int y, int w, int h) {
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

	int changeState(int k, int v, boolean set) {
		return 0;
	}

	int spawnUnit(int map, int slot, int v, boolean write) {
		return 0;
	}

	int lookupValue(int a, int b, int c, boolean d) {
		return 0;
	}

	// --- 地图与角色 ---

	void layoutAt(int tx, int ty, short[] out) {
	}

	void toScreen(int px, int py, short[] out, boolean b) {
	}

	void focusOn(short x, short y, boolean a, boolean b) {
	}

	void followUnit(Unit u) {
	}

	void moveUnitTo(int tx, int ty, int mode, int id, int speed, short[] path) {
	}

	void shiftUnits(int a, int b) {
	}

	void refreshAll() {
	}

	void endTurn() {
	}

	void nudgeHero(byte a, int b) {
	}

	void setFrame(int unitId, int param, int value) {
	}

	void setLayer(int unitId, int value) {
	}

	void setDirection(int kind, int unitId, int param, int value) {
	}
}
