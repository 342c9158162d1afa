/*
 * Holds the state of one game session and drives it. The constructor loads the text tables and
 * creates the hero, renderer and walker. tryLoad builds a three-member party and then either
 * enters map 0 or restores a slot through readSave. handleKey runs once per frame: it reads UI
 * state slot 0 through changeState to pick between the modal game menu, closing a notice, or
 * moving the hero, and then advances a turn through the renderer. Each save slot is a record store
 * whose leading UTF string is the summary that loadProfile reads for the slot picker. drawScene
 * paints either the map or the two-slot picker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
	/**
	 * All three names reference the same GameState object, so a change made through any of them is
	 * shared.
	 */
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
	/**
	 * Static, filled by loadProfile and read by the slot picker; an entry equal to texts[2] marks
	 * an empty slot.
	 */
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
	/**
	 * tryLoad sets row 1 to {3}; drawScene indexes it with canvas.colorIndex to choose the
	 * animation group for unit effects.
	 */
	public short[][] itemSlots = new short[2][0];
	public byte[] itemPages = new byte[8];
	public short heroX;
	public short heroY;
	public short focusX;
	public short focusY;
	/**
	 * Only entries 6 and 7 are written here, by focusOn; they are the pixel offset added to every
	 * tile and unit when drawing.
	 */
	public short[] viewOffset = new short[8];
	public static int startX = 12;
	public static int startY = 12;
	static final int TILE = 16; // 格子的像素大小
	/**
	 * Indexed by facing: e.g. facing 1 gives (+1, 0), the tile to the right.
	 */
	static final int[] DX = { 0, 1, 0, -1 }; // 朝向 0 下, 1 右, 2 上, 3 左
	static final int[] DY = { 1, 0, -1, 0 };
	public short[] tileFrames; // 格子种类的精灵帧，种类为负（第 7 位）时挡路
	protected int[] states = { 4, 0, 0 }; // changeState 的槽：0 界面状态, 1 全局筛选, 2 当前地图
	protected int pickCursor; // 存档位选择的光标
	protected boolean live; // 有进行中的一局
	protected int group = -1; // 同伴的技能表按这个组排好
	protected int mapImages; // 当前地图的图片组
	protected boolean loadSlot; // tryLoad 读存档位 choice，而不是开新游戏
	protected int liveSlot; // 进行中的这一局的存档位（回到标题时 choice 被清为 -1）
	public Unit frontUnit; // 主角面前的物件
	protected int touchedX; // 主角最近一次碰触检查所在的格
	protected int touchedY;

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
	public static boolean cheatMode = true; // 速度模式（# 键）在这一版提供，须先购买解锁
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
		canvas.loadTexts(0, canvas.skillData);
		canvas.loadTexts(1, canvas.itemData);
		canvas.loadTexts(2, canvas.statData);
		canvas.loadTexts(3, canvas.multData);
		canvas.loadTexts(4, canvas.entryData);
		cellData = new byte[mapCount][];
		inventory = new InventoryMenu(this);
		renderer = new Renderer(this);
		walker = new Unit(this);
		walker.allocate(false);
	}

	// --- 随机数 ---

	/** 0 到 n-1 **/
	int rollRandom(int n) {
		// Non-positive n returns 0 instead of letting nextInt throw, so randomRange(a, b) with b <
		// a yields a.
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/** a 到 b（含两端） **/
	int randomRange(int a, int b) {
		// e.g. randomRange(3, 5) is 3 + rollRandom(3), which is one of 3, 4 or 5.
		return a + rollRandom(b - a + 1);
	}

	int indexOf(int a, int b) {
		return randomRange(a, b);
	}

	/** p% 的机会 **/
	boolean chance(int p) {
		return rollRandom(100) < p;
	}

	/** 随机的奖励：10k 到 30k **/
	int rollBonus(int k) {
		// e.g. rollBonus(2) gives a value from 20 to 60.
		return randomRange(10 * k, 30 * k);
	}

	// --- 日期与存档摘要 ---

	void initDate() {
		// The parts are joined with hyphens and no padding; save writes this text into the slot
		// summary.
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
				// Opening with create set to false throws for a slot that was never saved; the
				// catch keeps the empty-slot summary.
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
		// Every list and script table is emptied and the images are released; setting live to
		// false makes handleKey report the session as over.
		units.removeAllElements();
		pendingActions.removeAllElements();
		pendingItems.removeAllElements();
		mapGrid = null;
		commandSets = null;
		commandStrings = null;
		inCommand = false;
		blocked = false;
		live = false;
		releaseImages();
		dirtyFlags = 127;
	}

	// --- 流程 ---

	/**
	 * 选存档位（gameMode 6 时由 drawScene(g, x, y, w, h) 画出），返回前恢复原来的 gameMode。
	 * 新游戏：0 返回，1 选好了，choice 为选中的存档位。继续游戏：0 返回，1 接着玩还在进行的这一局
	 * （选了它的存档位；先重新载入地图的图片），2 由 tryLoad 读出选中的存档；选了空的存档位时说一声，再选。
	 */
	byte chooseOption(boolean newGame) {
		// The caller's mode is restored on every exit. The cursor starts on the last chosen slot,
		// or on 0 when none is chosen.
		byte oldMode = GameCanvas.gameMode;
		GameCanvas.gameMode = 6;
		pickCursor = choice < 0 ? 0 : choice;
		byte result = -1;
		canvas.resetInput();
		while (result < 0) {
			int key = canvas.pollKey();
			pickCursor = GameCanvas.clampFocus(pickCursor, 2, key, 6);
			// -7 backs out with 0; -6 or KEY_NUM5 confirms.
			if (key == -7) {
				result = 0;
			} else if ((key == GameCanvas.KEY_NUM5 || key == -6) && (newGame || live && pickCursor == liveSlot)) {
				choice = pickCursor;
				result = 1;
			} else if (key == GameCanvas.KEY_NUM5 || key == -6) {
				// An empty slot shows texts[24] with gameMode switched back to the caller's mode,
				// then returns to picking.
				if (labelTexts[2 + pickCursor].equals(texts[2])) {
					GameCanvas.gameMode = oldMode;
					DialogMenu.getInstance(this).show(texts[24], null, 2);
					canvas.resetInput();
					GameCanvas.gameMode = 6;
				} else {
					choice = pickCursor;
					loadSlot = true;
					result = 2;
				}
			}
			// Input is reset after any key so that one press moves or confirms only once.
			if (key != 0) {
				canvas.resetInput();
			}
			// The loop repaints and polls about every 50 ms until a result is set.
			canvas.repaintNow();
			canvas.sleepMs(50);
		}
		GameCanvas.gameMode = oldMode;
		// Resuming needs the map images again, because canStart released them on the way back to
		// the title.
		if (result == 1 && !newGame) {
			canvas.loadSprites(mapImages, canvas.frameItems, true);
			canvas.progress = -1;
		}
		return result;
	}

	/**
	 * 建立一局：主角与两个同伴（队伍 party，主角的 skillTable 为每个同伴每个组一格，同伴的为各自的技能），
	 * 第一张地图与镜头，结束时 canvas.progress 为 -1。物件的状态都从 1 开始
	 * （脚本的筛选值 0 表示任何状态）；头像取自动画组 3，它的类别 20 为第 1 页。
	 */
	boolean tryLoad() {
		// Any previous session is cleared, and a fresh hero replaces the old one before the party
		// is built.
		clearSession();
		inventory = new InventoryMenu(this);
		inventory.initTable((byte) 0);
		inventory.initUnit(startX, startY, canvas.animations[0], canvas.animIds[0], 0, 0);
		inventory.initOrLevelUp(1, 0, 0, false);
		cursorUnit = inventory;
		party = new Unit[3];
		party[0] = inventory;
		for (int i = 1; i < party.length; i++) {
			InventoryMenu member = new InventoryMenu(this);
			// Companion i gets i in attrs[20]; runMenu adds it to 112 to find that companion's
			// name text.
			member.attrs[20] = (byte) i;
			member.attrs[13] = (byte) i;
			member.initTable((byte) 1);
			member.initOrLevelUp(1, 0, 0, false);
			member.active = true;
			party[i] = member;
		}
		rebuildSkills();
		// Every map gets 64 object states, all starting at 1.
		for (int i = 0; i < cellData.length; i++) {
			cellData[i] = new byte[64];
			for (int j = 0; j < cellData[i].length; j++) {
				cellData[i][j] = 1;
			}
		}
		itemSlots[1] = new short[] { 3 };
		itemPages[0] = 20;
		states[0] = 4;
		hintVisible = true;
		live = true;
		// Remembered because chooseOption compares this slot with the picked one to decide whether
		// to resume.
		liveSlot = choice;
		// Cleared before reading, so a failed load does not make the next tryLoad read the slot
		// again.
		if (loadSlot) {
			loadSlot = false;
			return readSave();
		}
		renderer.enterMap(0, startX, startY, 0);
		canvas.progress = -1;
		return true;
	}

	/** 从游戏回到标题：这一局留着，可在“继续游戏”里接着玩 **/
	boolean canStart() {
		// Only images are released; the session data stays, so chooseOption can resume it.
		releaseImages();
		return true;
	}

	/**
	 * 放掉地图与标题画面的图片组，好让标题画面重新载入它的图片（载入结束时 progress 才回到 -1）；
	 * 从“继续游戏”进来时标题的图片组还留着。
	 */
	void releaseImages() {
		canvas.releaseImages(canvas.frameItems, 2);
		canvas.releaseImages(canvas.menuItems, 2);
		canvas.releaseImages(canvas.spriteItems, 2);
		canvas.releaseImages(canvas.hudItems, 2);
		canvas.releaseImages(canvas.bgLayers, 2);
	}

	// --- 存档：记录存储 "slot" + choice 的第 1 条记录，开头是标题菜单显示的摘要 ---

	void save() {
		// The field order here must match readSave exactly. The leading UTF summary is what
		// loadProfile shows and what readSave skips.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			// The summary fills texts[25] with the level plus one, hero attrs[5] and dateText.
			dos.writeUTF(canvas.formatString(texts[25], new String[] { "" + (GameCanvas.currentLevel + 1), "" + inventory.attrs[5], dateText }));
			dos.writeByte(mapId);
			dos.writeByte(inventory.attrs[0]);
			dos.writeByte(inventory.attrs[1]);
			dos.writeByte(inventory.attrs[9]);
			for (int i = 0; i < party.length; i++) {
				canvas.writeArray(dos, party[i].attrs, 3);
				canvas.writeArray(dos, party[i].exp, 1);
				writeTable(dos, ((InventoryMenu) party[i]).skillTable);
			}
			writeTable(dos, inventory.skillLevels);
			byte[][] items = new byte[inventory.items.size()][];
			inventory.items.copyInto(items);
			writeTable(dos, items);
			dos.writeInt(inventory.points);
			writeTable(dos, cellData);
			canvas.writeArray(dos, canvas.flagTable, 3);
			canvas.writeArray(dos, purchased, 3);
			dos.writeByte(GameCanvas.currentLevel);
			byte[] data = bytes.toByteArray();
			// Create is true here: the first save adds record 1, and later saves overwrite it.
			RecordStore rs = RecordStore.openRecordStore("slot" + choice, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		loadProfile();
	}

	/** 读回存档位 choice，主角站回存档时的地方 **/
	boolean readSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("slot" + choice, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			// The record bytes are already in memory, so the store is closed before parsing.
			rs.closeRecordStore();
			dis.readUTF();
			// Read in the order save wrote them: map, x, y, facing.
			int map = dis.readByte();
			int x = dis.readByte();
			int y = dis.readByte();
			int dir = dis.readByte();
			for (int i = 0; i < party.length; i++) {
				party[i].attrs = (byte[]) canvas.readArray(dis, 0, 3);
				party[i].exp = (int[]) canvas.readArray(dis, 0, 1);
				((InventoryMenu) party[i]).skillTable = readTable(dis);
				((InventoryMenu) party[i]).computeStats(party[i].attrs[60]);
			}
			inventory.skillLevels = readTable(dis);
			// Saved items are appended to the hero's item list rather than replacing it.
			byte[][] items = readTable(dis);
			for (int i = 0; i < items.length; i++) {
				inventory.items.addElement(items[i]);
			}
			inventory.points = dis.readInt();
			cellData = readTable(dis);
			canvas.flagTable = (byte[]) canvas.readArray(dis, 0, 3);
			purchased = (byte[]) canvas.readArray(dis, 0, 3);
			GameCanvas.currentLevel = dis.readByte();
			renderer.enterMap(map, x, y, dir);
			canvas.progress = -1;
			return true;
		} catch (Exception e) {
			live = false;
			return false;
		}
	}

	void writeTable(DataOutputStream dos, byte[][] table) throws java.io.IOException {
		// The row count is written as a signed short and each row as a type-3 array; readTable
		// reads the same layout back.
		dos.writeShort(table.length);
		for (int i = 0; i < table.length; i++) {
			canvas.writeArray(dos, table[i], 3);
		}
	}

	byte[][] readTable(DataInputStream dis) throws java.io.IOException {
		byte[][] table = new byte[dis.readShort()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = (byte[]) canvas.readArray(dis, 0, 3);
		}
		return table;
	}

	/**
	 * 游戏中的一帧：刚换了地图时先运行地图的进入脚本（触发 4）；界面状态 7、11、13 时确定键或返回键关闭它；
	 * 否则按键交给主角，同方向再按（或按住）时迈向下一格，被挡则停下，挡路的是物件时碰触它（触发 4）。
	 * 然后所有角色走一回合并重画。返回 true 表示这一局结束。
	 */
	boolean handleKey(int key) {
		// group holds the group the companions were last sorted for; any change to the hero's
		// attrs[60] since then triggers a rebuild here.
		if (live && inventory.attrs[60] != group) {
			rebuildSkills();
		}
		if (dirtyMap) {
			// Cleared first, so the entry script runs only once per map change.
			dirtyMap = false;
			renderer.redraw(4, true);
		}
		int ui = changeState(0, 0, false);
		session.pendingState = ui == 4 ? 0 : ui; // 这一帧开始时有界面状态开着，软键就不打开游戏菜单
		// Menu state 6 runs modally inside this frame. States 7, 11 and 13 only wait for a confirm
		// or back key, which writes canvas.menuChoice back into slot 0.
		if (ui == 6) {
			runMenu();
		} else if (ui == 7 || ui == 11 || ui == 13) {
			if (key == GameCanvas.KEY_NUM5 || key == -6 || key == -7) {
				changeState(0, canvas.menuChoice, true);
				canvas.resetInput();
			}
		} else if (live) {
			int d = inventory.attrs[9];
			// The tile in front of the hero: e.g. at (5, 5) facing 1 it is (6, 5).
			int x = inventory.attrs[0] + DX[d];
			int y = inventory.attrs[1] + DY[d];
			frontUnit = unitAt(x, y);
			showPanel = frontUnit != null;
			currentIndex = menuIndex = showPanel ? frontUnit.attrs[8] : 0;
			cursorIndex = mapId;
			// The hero handles the key first and may turn, so the facing and the front tile are
			// read again below.
			inventory.onTick(key, true);
			boolean direction = key == -1 || key == -2 || key == -3 || key == -4 || key == GameCanvas.KEY_NUM2 || key == GameCanvas.KEY_NUM4 || key == GameCanvas.KEY_NUM6 || key == GameCanvas.KEY_NUM8;
			// A step is queued only while attrs[10] is 1 and no waypoint is pending, so each press
			// or repeat adds at most one tile.
			if (direction && inventory.attrs[10] == 1 && inventory.waypoints.size() == 0 && live) {
				d = inventory.attrs[9];
				x = inventory.attrs[0] + DX[d];
				y = inventory.attrs[1] + DY[d];
				if (isFree(x, y, inventory)) {
					inventory.waypoints.addElement(new byte[] { (byte) x, (byte) y });
				} else {
					// When blocked, the hero only turns to face d, and a unit standing there is
					// touched.
					inventory.setAnimation(d, d, 0);
					Unit blocker = unitAt(x, y);
					if (blocker != null) {
						touch(blocker);
					}
				}
			}
		}
		if (live) {
			renderer.advanceTurn(true);
		}
		// True once live is false, which happens after clearSession or a failed readSave.
		return !live;
	}

	/**
	 * 主角的组（attrs[60]）换了：同伴按这个组重排技能、读出条目、重算能力。
	 */
	void rebuildSkills() {
		group = inventory.attrs[60];
		inventory.computeStats(inventory.attrs[60]);
		for (int i = 1; i < party.length; i++) {
			InventoryMenu member = (InventoryMenu) party[i];
			// Companions sort their entries for the hero's group; the hero itself is only
			// recomputed.
			member.sortEntries(false, (byte) group);
			member.loadEntries();
			member.computeStats(member.attrs[60]);
		}
	}

	/** 运行物件 u 的脚本，触发 4 **/
	void touch(Unit u) {
		int id = u.attrs[8];
		menuIndex = id;
		// The object's id in attrs[8] selects its command set and strings; its current state on
		// this map is read and passed twice.
		renderer.executeCommands(commandSets[id], 4, spawnUnit(-1, id, 0, false), spawnUnit(-1, id, 0, false), commandStrings[id], u);
	}

	/** 格 (x, y) 上的物件 **/
	Unit unitAt(int x, int y) {
		// Returns the first unit in list order on that tile, visible or not; the hero is not
		// checked separately.
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.attrs[0] == x && u.attrs[1] == y) {
				return u;
			}
		}
		return null;
	}

	/** id 为 1 时是主角，大于 1 时是 attrs[13] 为 id 的第一个角色 **/
	Unit unitById(int id) {
		// For ids above 1, only units with frames can match; an id of 0 or below, or one with no
		// match, gives null.
		if (id == 1) {
			return inventory;
		}
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (id > 1 && u.frames != null && u.attrs[13] == id) {
				return u;
			}
		}
		return null;
	}

	boolean isBusy() {
		return inCommand || blocked;
	}

	/** 当前的界面状态（4 为普通游戏） **/
	int pressKey(int a, int b, boolean c) {
		return changeState(0, 0, false);
	}

	/** 打开界面状态 state（6 为游戏菜单） **/
	void moveCursor(int slot, int state, boolean open) {
		changeState(slot, state, open);
	}

	/**
	 * 游戏菜单（界面状态 6）：状态、技能组、物品、存档、声音、帮助、回到标题；返回键关闭。
	 */
	void runMenu() {
		DialogMenu dialog = DialogMenu.getInstance(this);
		int r = dialog.runDialog(texts[13], 11, 0, new String[] { texts[14], texts[15], texts[16], texts[17], texts[18], texts[19], texts[20] }, null, 2);
		changeState(0, canvas.menuChoice, true);
		// The low byte of r is 1 when an option was chosen, and the high byte holds its index;
		// e.g. 0x201 picks option 2, the items.
		if ((r & 0xff) != 1) {
			return;
		}
		switch (r >> 8) {
			case 0:
				dialog.title = texts[14];
				dialog.show(canvas.formatString(texts[21], new String[] { "" + inventory.attrs[5], "" + inventory.exp[0], "" + inventory.exp[1],
						"" + inventory.stats[18], "" + inventory.stats[19], "" + inventory.stats[20], "" + inventory.stats[21] }), null, 2);
				break;
			case 1:
				String[] names = new String[7];
				for (int i = 0; i < names.length; i++) {
					// Option 0 maps to group 0 and option i to group i + 1, skipping group 1. The
					// assignment below inverts this, so option 3 sets group 4.
					names[i] = name(canvas.multData, i == 0 ? 0 : i + 1);
				}
				r = dialog.runDialog(texts[15] + "：" + name(canvas.multData, inventory.attrs[60]), 11, 0, names, null, 2);
				if ((r & 0xff) == 1) {
					inventory.attrs[60] = (byte) (r >> 8 == 0 ? 0 : (r >> 8) + 1);
					rebuildSkills();
					String list = "";
					for (int i = 1; i < party.length; i++) {
						list += texts[112 + party[i].attrs[20]] + "：";
						// Each companion's skills are listed up to the first entry whose [1] is 0.
						for (int k = 0; party[i].skills[k][1] != 0; k++) {
							list += name(canvas.entryData, party[i].skills[k][0]) + " ";
						}
						list += "\n";
					}
					dialog.title = texts[15];
					dialog.show(list, null, 2);
				}
				break;
			case 2:
				java.util.Vector held = new java.util.Vector();
				for (int i = 0; i < inventory.skillLevels.length; i++) {
					// Stackable kinds come from skillLevels[i][2]; after them, each held item is
					// listed once by name.
					if (inventory.skillLevels[i][2] > 0) {
						held.addElement(name(canvas.skillData, i) + " x" + inventory.skillLevels[i][2]);
					}
				}
				for (int i = 0; i < inventory.items.size(); i++) {
					held.addElement(name(canvas.itemData, ((byte[]) inventory.items.elementAt(i))[0]));
				}
				if (held.size() == 0) {
					dialog.show(texts[22], null, 2);
				} else {
					String[] list = new String[held.size()];
					held.copyInto(list);
					dialog.runDialog(texts[16], 11, 0, list, null, 2);
				}
				break;
			case 3:
				save();
				dialog.show(texts[23], null, 2);
				break;
			case 4:
				// Options 4 to 6 are forwarded to canvas.handleCommand as commands 2, 3 and 5.
				canvas.handleCommand(2, 0);
				break;
			case 5:
				canvas.handleCommand(3, 0);
				break;
			case 6:
				canvas.handleCommand(5, 0);
				break;
		}
	}

	/** 数据表 table 第 row 行的名称（第 0 项） **/
	String name(java.util.Vector table, int row) {
		String[] out = { "" };
		// A one-element array serves as the out-parameter for accessTextSlot.
		canvas.accessTextSlot(table, row, 0, 0, out, false);
		return out[0];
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
		// Only visible tiles are drawn: e.g. with oy = -40 the loop starts at row 2, whose center
		// lands at y = 0.
		for (int ty = Math.max(0, -oy / TILE); ty < mapGrid.length && ty * TILE + oy < GameCanvas.screenHeight; ty++) {
			for (int tx = Math.max(0, -ox / TILE); tx < mapGrid[ty].length && tx * TILE + ox < GameCanvas.screenWidth; tx++) {
				// & 127 drops the blocking bit, so the blocked and open tiles of a kind share a
				// frame.
				canvas.drawTileSprite(g, tileFrames, tx * TILE + TILE / 2 + ox, ty * TILE + TILE / 2 + oy, mapGrid[ty][tx] & 127, -1, null);
			}
		}
		// The extra last pass draws the hero, so it lands above every map unit.
		for (int i = 0; i <= units.size(); i++) {
			Unit u = i < units.size() ? (Unit) units.elementAt(i) : inventory;
			if (u.frames != null) {
				canvas.drawTileSprite(g, u.currentFrames(), u.stats[0] + ox, u.stats[1] + oy, u.attrs[6] & 127, -1, null);
			}
			if (u.effectTimer > 0) {
				// The frame is effect.length minus the timer, so it advances as refreshAll counts
				// down; e.g. with length 6 and timer 6 it draws frame 0.
				short[] effect = canvas.animations[itemSlots[1][canvas.colorIndex]][u.effectIdx];
				canvas.drawTileSprite(g, effect, u.stats[0] + ox, u.stats[1] + oy, effect.length - u.effectTimer, -1, null);
			}
		}
		g.setColor(0);
		// Black bars at the top and bottom, each sceneIndex + sceneCount high, are drawn over the
		// map.
		g.fillRect(0, 0, GameCanvas.screenWidth, scene.sceneIndex + scene.sceneCount);
		g.fillRect(0, GameCanvas.screenHeight - scene.sceneIndex - scene.sceneCount, GameCanvas.screenWidth, scene.sceneIndex + scene.sceneCount);
		if (messageDelay > 0) {
			int w = canvas.font.stringWidth(messageText);
			// The banner reaches 8 pixels past the text on each side.
			drawLabel(g, (GameCanvas.screenWidth - w) / 2 - 8, 20, (GameCanvas.screenWidth + w) / 2 + 8);
			g.setColor(0);
			g.drawString(messageText, GameCanvas.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
		}
		int ui = changeState(0, 0, false);
		if (ui == 7 || ui == 11 || ui == 13) {
			drawMenu(g, ui);
		}
		if (hintVisible) {
			int h = canvas.lineSpacing + 6;
			canvas.drawPanel(g, 0, 2, 0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h, null);
			g.setColor(6438186);
			g.drawString(texts[55], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - h + 3, Graphics.TOP | Graphics.HCENTER);
		}
		canvas.drawLabel(g, 0, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// A full draw clears every dirty bit.
		dirtyFlags = 0;
	}

	/** 存档位选择 **/
	void drawScene(Graphics g, int x, int y, int w, int h) {
		canvas.drawPanel(g, 0, 0, x, y, w, h, null);
		for (int i = 0; i < 2; i++) {
			// The slots start a third of the way down and sit three line heights apart.
			int top = y + h / 3 + i * 3 * canvas.lineSpacing;
			canvas.drawPanel(g, 0, i == pickCursor ? 1 : 2, x + 20, top, w - 40, canvas.lineSpacing * 2 + 8, null);
			g.setColor(0);
			g.drawString(labelTexts[i], x + 30, top + 4, Graphics.TOP | Graphics.LEFT);
			g.drawString(labelTexts[2 + i], x + 30, top + 4 + canvas.lineSpacing, Graphics.TOP | Graphics.LEFT);
		}
		canvas.drawLabel(g, 0, 0, x, y, w, h);
		canvas.drawLabel(g, 1, 1, x, y, w, h);
	}

	/**
	 * 界面状态 11（菜单 menuKind 的第 menuSub 页）、7（告示 menuKind）、13（花费 costSlot，
	 * 物件 costAmount 的 costTicks 级），列出 menuList。
	 */
	void drawMenu(Graphics g, int ui) {
		String title = ui == 11 ? texts[7 + menuKind] + " " + menuSub : ui == 7 ? texts[11] + " " + menuKind
				: canvas.formatString(texts[12], new String[] { "" + costSlot, "" + canvas.flagTable[5], "" + costAmount, "" + costTicks });
		// Leaves room for the title, the list and one extra line.
		int h = canvas.lineSpacing * (menuList.size() + 2);
		int y = (GameCanvas.screenHeight - h) / 2;
		canvas.drawPanel(g, 0, 0, 10, y, GameCanvas.screenWidth - 20, h, null);
		g.setColor(0);
		g.drawString(title, GameCanvas.screenWidth / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menuList.size(); i++) {
			g.drawString(menuList.elementAt(i).toString(), 24, y + 6 + (i + 1) * canvas.lineSpacing, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 文字下的横幅，从 x1 到 x2 **/
	void drawLabel(Graphics g, int x1, int y, int x2) {
		canvas.drawPanel(g, 0, 1, x1, y - 3, x2 - x1, canvas.lineSpacing, null);
	}

	/** 付费解锁（9 为速度模式）：在购买画面里买下才解锁，解锁记在 flagTable[2] **/
	boolean tryUnlock(int id) {
		// The flag is set only when the purchase screen returns true; any other answer leaves it
		// unchanged.
		canvas.selectedItem = 1;
		if (!TextDialogCanvas.getInstance(canvas).show(id, texts[26], "", texts[27], 2)) {
			return false;
		}
		canvas.flagTable[2] = 1;
		return true;
	}

	/** 是否持有物品 n **/
	boolean checkFlag(int n) {
		return countOf(n, false, false) > 0;
	}

	/** 物品 id 的数量：stacked 为 true 时数可叠加的（种类 4-7），否则数物品栏里的 **/
	int countOf(int id, boolean stacked, boolean b) {
		// With stacked false, items whose first byte equals id are counted, so each duplicate adds
		// one.
		if (stacked) {
			return inventory.skillLevels[id][2];
		}
		int n = 0;
		for (int i = 0; i < inventory.items.size(); i++) {
			if (((byte[]) inventory.items.elementAt(i))[0] == id) {
				n++;
			}
		}
		return n;
	}

	// --- 脚本存储 ---

	/** 读（set 为 true 时先写）状态槽 k **/
	int changeState(int k, int v, boolean set) {
		// k must be 0 to 2, the size of states.
		if (set) {
			states[k] = v;
		}
		return states[k];
	}

	/**
	 * 地图 map（-1 为当前地图）上物件 slot 的状态；write 为 true 时先写入 v。
	 */
	int spawnUnit(int map, int slot, int v, boolean write) {
		// A map below 0 means the current map; written values are truncated to a byte.
		byte[] row = cellData[map < 0 ? mapId : map];
		if (write) {
			row[slot] = (byte) v;
		}
		return row[slot];
	}

	/** 当前地图上物件 slot 的状态 **/
	int lookupValue(int map, int slot, int v, boolean write) {
		// The map argument is ignored, and the current map is always used.
		return spawnUnit(-1, slot, v, write);
	}

	// --- 地图与角色 ---

	/** 格 → 格子中心的像素 **/
	void layoutAt(int tx, int ty, short[] out) {
		// e.g. tile (2, 3) gives pixel (40, 56).
		out[0] = (short) (tx * TILE + TILE / 2);
		out[1] = (short) (ty * TILE + TILE / 2);
	}

	/** 像素 → 格 **/
	void toScreen(int px, int py, short[] out, boolean b) {
		// Integer division truncates toward zero, so every pixel from -15 to 15 gives tile 0.
		out[0] = (short) (px / TILE);
		out[1] = (short) (py / TILE);
	}

	/** 格 (tx, ty) 在地图内、不挡路、也没有别的角色 **/
	boolean isFree(int tx, int ty, Unit mover) {
		// A negative cell byte (bit 7 set) blocks, and a tile outside the grid also counts as
		// blocked.
		if (mapGrid == null || tx < 0 || ty < 0 || ty >= mapGrid.length || tx >= mapGrid[ty].length || mapGrid[ty][tx] < 0) {
			return false;
		}
		// Visible units, the hero included, block the tile, but mover itself does not; units
		// without frames never block.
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
		// A map narrower than the screen is centered at min / 2; otherwise the offset is clamped
		// to [min, 0]. e.g. with screen 176 and map 320, min is -144, and a target of 40 gives an
		// offset of 48, clamped to 0.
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

	/**
	 * 角色 id（见 unitById）沿先横后竖的路点走到 (tx, ty)，成为 cursorUnit；走完时它的 attrs[7] 为 -1。
	 */
	void moveUnitTo(int tx, int ty, int mode, int id, int speed, short[] path) {
		Unit u = unitById(id);
		if (u == null) {
			return;
		}
		cursorUnit = u;
		u.waypoints.removeAllElements();
		int x = u.attrs[0];
		int y = u.attrs[1];
		// Horizontal steps come first, then vertical: from (2, 2) to (4, 3) the waypoints are (3,
		// 2), (4, 2) and (4, 3).
		while (x != tx || y != ty) {
			if (x != tx) {
				x += x < tx ? 1 : -1;
			} else {
				y += y < ty ? 1 : -1;
			}
			u.waypoints.addElement(new byte[] { (byte) x, (byte) y });
		}
		// A unit already at the target gets -1; otherwise attrs[7] becomes attrs[11] + 4.
		u.attrs[7] = (byte) (u.waypoints.size() == 0 ? -1 : u.attrs[11] + 4);
	}

	/**
	 * 地图上的角色走一回合：沿路点走，有闲逛目标时朝它迈一格（被挡时以 flags 第 0 位告诉
	 * Renderer.updateActor；脚本运行时与被冻结（attrs[7] 为 -1）的角色不闲逛），闲逛停顿递减，
	 * 然后由 Renderer 决定下一步与检查卡住。
	 */
	void shiftUnits(int flags, int b) {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.frames == null) {
				continue;
			}
			// moveBy(-1, 0) runs for every visible unit, including those that skip wandering
			// below.
			u.moveBy(-1, 0);
			// Units with 15 or fewer attributes stop here and get no wandering and no Renderer
			// update.
			if (u.attrs.length <= 15) {
				continue;
			}
			int f = Math.max(0, flags);
			// Wandering also needs no pending waypoint, a target in attrs[27] that is not
			// negative, and attrs[23] other than 4.
			if (!inCommand && u.attrs[7] >= 0 && u.waypoints.size() == 0 && u.attrs[27] >= 0 && u.attrs[23] != 4) {
				int dx = u.attrs[27] - u.attrs[0];
				int dy = u.attrs[28] - u.attrs[1];
				if (dx == 0 && dy == 0) {
					u.attrs[27] = u.attrs[28] = -1;
				} else {
					// The unit moves one tile toward the target, horizontally until x matches,
					// then vertically.
					int x = u.attrs[0] + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
					int y = dx != 0 ? u.attrs[1] : u.attrs[1] + (dy > 0 ? 1 : -1);
					if (isFree(x, y, u)) {
						renderer.queueActorMove(u, (byte) x, (byte) y);
					} else {
						f |= 1;
					}
				}
			}
			// The wander pause in attrs[4] counts down to 0 and stays there.
			if (u.attrs[4] > 0) {
				u.attrs[4]--;
			}
			renderer.updateActor(u, counters[0], f, u.attrs[12]);
			renderer.checkStuck(u);
		}
	}

	/** 每回合：幕布与黑条、状态消息、效果动画，以及摆姿势（wasBlocked）的角色过 8 回合放开 **/
	void refreshAll() {
		dirtyFlags |= 1;
		scene.step(screenMode);
		if (messageDelay > 0) {
			messageDelay--;
		}
		for (int i = 0; i <= units.size(); i++) {
			Unit u = i < units.size() ? (Unit) units.elementAt(i) : inventory;
			if (u.effectTimer > 0) {
				u.effectTimer--;
			}
			// The unit is released on the turn attrs[6] reaches a multiple of 8; e.g. starting
			// from 3 that takes 5 turns.
			if (u.wasBlocked && ++u.attrs[6] % 8 == 0) {
				u.wasBlocked = false;
			}
		}
	}

	/** 回合结束：主角走到新的一格时，碰触站在那里的无形物件（门等） **/
	void endTurn() {
		// Fires once per new tile, and only when the hero has stopped and no script runs; loadMap
		// marks the spawn tile as already touched.
		if (!inCommand && inventory.waypoints.size() == 0 && (inventory.attrs[0] != touchedX || inventory.attrs[1] != touchedY)) {
			touchedX = inventory.attrs[0];
			touchedY = inventory.attrs[1];
			Unit u = unitAt(touchedX, touchedY);
			// Only units without frames are touched this way; visible ones are touched by bumping
			// into them in handleKey.
			if (u != null && u.frames == null) {
				touch(u);
			}
		}
	}

	void nudgeHero(byte a, int b) {
		inventory.moveBy(a, b);
	}

	void setFrame(int unitId, int param, int value) {
		Unit u = unitById(unitId);
		if (u != null) {
			u.attrs[6] = (byte) value;
		}
	}

	/** value 0 画在最下层，其余画在最上层 **/
	void setLayer(int unitId, int value) {
		Unit u = unitById(unitId);
		// A unit that is not in units is left as it is.
		if (u != null && units.removeElement(u)) {
			if (value == 0) {
				units.insertElementAt(u, 0);
			} else {
				units.addElement(u);
			}
		}
	}

	/** kind 2：面向 value；kind 3：面向主角。param 为移动方式 **/
	void setDirection(int kind, int unitId, int param, int value) {
		Unit u = unitById(unitId);
		if (u != null) {
			// Kind 3 faces opposite the hero's facing: a hero facing 0 gives 2, so the two face
			// each other.
			int d = kind == 2 ? value & 3 : (inventory.attrs[9] + 2) % 4;
			u.setAnimation(d, d, param);
		}
	}
}
