import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
	protected GameMenu engine;

	// --- 基础配置 ---
	private String resImagePath = "/res.png";
	private String uiDataPath   = "/resUI.bin";

	private String dataSetsPath = "/resDataSets.bin";
	String filesPath   = "/resFiles.bin";
	private String imagePath = "/resimg.png";

	protected String appUrl;

	protected String statusMessage = "";

	// --- 状态变量 ---
	protected byte popupTimer;
	protected byte state = 0;
	protected Image[] images;
	private boolean loaded = true;
	public boolean keyHeld = false;
	public byte actionCode = 0;
	public boolean menuOpen = false;
	public byte menuState = 0;
	public static byte currentLevel = 0;
	public static boolean paintEnabled = true;
	public boolean animated = true;
	protected boolean hintShown = false;
	public byte alignMode = 1;
	public byte flashTimer = 0;
	public boolean firstRun = true;
	public byte musicIndex = 0;
	public byte cursor = 0;
	protected int selection = 0;
	Calendar calendar = Calendar.getInstance();
	public int year = calendar.get(Calendar.YEAR);
	public int month = calendar.get(Calendar.MONTH) + 1;
	public int day = calendar.get(Calendar.DATE);

	// --- 资源容器 ---
	protected byte[] imageRefCounts; // 图片引用计数
	protected int[][] sectionOffsets; // 段偏移
	protected int[] intTable;
	protected int[] tileInfo; // 瓦片数据
	protected int[][] spriteFrames; // 精灵帧数据
	protected short[][][] animations; // 动画序列
	protected int[] animIds;
	protected String[] strings; // 字符串表
	protected int[] widths;

	// --- 游戏逻辑变量 ---
	static short screenWidth = 128;
	static short screenHeight = 128;

	static byte loadStep = 0;

	public byte stage;
	public byte[] saveData = null;
	private Thread gameThread;
	private int keyCode = 0; // 当前按键
	protected byte keyRepeat = 0;
	protected byte keyDelay = 0;
	public int keyAction = 0;
	public int tick = 0; // 游戏逻辑计时器
	public int cursorIndex;
	public int commandCode;
	private int menuX; // 菜单显示x坐标
	private int menuY; // 菜单显示y坐标
	public byte progress;
	public int helpIndex;
	private byte menuCount;
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected byte lineSpacing = 20; // 行距
	protected byte charWidth = (byte) font.charWidth('\u6211');
	public static byte gameMode;   // 游戏模式
	public byte savedState;  // 暂停前的状态
	public byte menuChoice;
	public Vector titleItems = new Vector();
	public Vector menuItems = new Vector();

	public GameContext model;

	String[] pageLines;
	String[] creditLines;
	private boolean exitFlag = false;

	// 暂停控制
	public boolean paused = false;

	protected final byte STATE_START = 0;
	protected final byte STATE_MENU = 1;
	public static final byte STATE_GAME = 101;
	public static final byte STATE_PAUSED = 102;
	public byte KEY_NONE = -1;
	public final byte KEY_LEFT = 0;
	public final byte KEY_UP = 1;
	public final byte KEY_RIGHT = 2;
	public final byte KEY_DOWN = 3;
	public final byte KEY_FIRE = 5;
	public final byte KEY_SOFT = 6;
	public final byte KEY_BACK = 4;
	public byte lastMode = 0;
	protected boolean soundEnabled = true;
	private boolean loopMenu = true;
	private byte loadingPhase = 0;
	protected String[] menuOptions = null;
	protected Vector pendingMoves = new Vector();
	protected boolean menuActive = false;
	protected byte menuStyle = 0;
	protected Vector bgLayers = new Vector();
	protected Vector hudItems = new Vector();
	protected Vector effectItems = new Vector();
	protected Vector spriteItems = new Vector();
	protected Vector bannerItems = new Vector();
	protected Vector frameItems = new Vector();
	protected Vector iconItems = new Vector();
	protected Vector buttonItems = new Vector();
	protected Vector cursorItems = new Vector();
	protected Vector numberItems = new Vector();
	protected Vector labelItems = new Vector();
	protected Vector leftItems = new Vector();
	protected Vector rightItems = new Vector();
	protected Vector dialogItems = new Vector();
	protected Vector panelItems = new Vector();
	protected Vector tipItems = new Vector();
	protected Vector markItems = new Vector();
	protected Vector starItems = new Vector();
	protected Vector lockItems = new Vector();
	protected Vector scoreItems = new Vector();
	protected Vector timeItems = new Vector();
	protected Vector levelItems = new Vector();
	protected Vector rankItems = new Vector();
	protected Vector extraItems = new Vector();
	protected final byte ACTION_IDLE = 0;
	protected final byte ACTION_MOVE = 1;
	protected final byte ACTION_JUMP = 2;
	protected final byte ACTION_ATTACK = 3;
	protected final byte ACTION_HURT = 4;
	protected final byte ACTION_DIE = 5;
	protected final byte ACTION_WIN = 6;
	protected final byte ACTION_LOSE = 7;
	private byte menuAnim;
	private boolean menuStarted = false;
	private byte[][] optionFlags;
	boolean musicReady = false;
	private int forcedImage;
	Player midiPlayer;
	byte midiTrack = -1;
	byte midiLoops = -1;
	protected byte[] flagTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0 };
	protected byte[] scoreTable = new byte[25];
	protected byte scoreCount = 0;
	protected int elapsed = 0;
	boolean keysEnabled = true;
	boolean helpShown = false;
	short[] menuRect = new short[4];
	int[][] enemyTimers = new int[3][4];
	int bobPhase = 0;
	int bobOffset = 0;
	boolean bobUp = false;
	public byte paintPhase = 0;
	public boolean pendingSave = false;
	public boolean pendingLoad = false;
	public int offsetX;
	public int offsetY;
	long lastFrameTime = 0L;
	public byte transition = -1;
	int slideStep = screenWidth / 8;
	int slideX = 0;
	boolean directionEnabled = true;
	protected int bgColor;
	protected Image[] splashImages = null;
	protected String[] splashNames = { "in-fun" };
	protected boolean alignLeft; // 对话头像靠左
	protected boolean fixedScreen; // 对话不改 paintPhase
	protected int colorIndex; // itemSlots[1] 中效果动画所在的项
	protected int selectedItem; // 正在购买的项目
	protected Vector skillData = new Vector();
	protected Vector itemData = new Vector();
	protected Vector statData = new Vector();
	protected Vector multData = new Vector();
	protected Vector entryData = new Vector();

	public GameCanvas() {
		try {
			setFullScreenMode(true);

			// 加载基础资源
			InputStream is = getClass().getResourceAsStream(resImagePath);
			DataInputStream dis = new DataInputStream(is);

			int totalSize = dis.readInt();
			int idCode = (totalSize >> 23 & 1) != 0 ? 1 : 0;
			sectionOffsets = new int[totalSize >> 24][];
			for (int i = 0; i < sectionOffsets.length; i++) {
				sectionOffsets[i] = (int[]) readArray(dis, 0, 1);
			}

			images = new Image[sectionOffsets[3].length];
			imageRefCounts = new byte[images.length];
			for (int i = 0; i < imageRefCounts.length; i++) {
				imageRefCounts[i] = 0;
			}

			dis.readUTF(); // 忽略文件ID
			strings = (String[]) readArray(dis, 0, 0);
			widths = (int[]) readArray(dis, 0, 1);
			intTable = (int[]) readArray(dis, 0, 1);
			readArray(dis, 0, 2);
			tileInfo = new int[dis.readShort() << 1];
			tileInfo = (int[]) readArray(dis, tileInfo.length, 1);

			// 精灵帧数据
			short spriteFrameCount = dis.readShort();
			spriteFrames = new int[spriteFrameCount][];
			for (int i = 0; i < spriteFrameCount; i++) {
				spriteFrames[i] = (int[]) readArray(dis, 0, 1);
			}

			// 动画序列数据（短整型类型）
			int type = dis.readByte();
			if (type <= 0) {
				type += 256;
			}
			animIds = new int[type];
			animations = new short[type][][];
			for (int i = 0; i < type; i++) {
				animIds[i] = dis.readInt();
				short ss = dis.readByte();
				animations[i] = new short[ss][];
				for (int j = 0; j < ss; j++) {
					animations[i][j] = (short[]) readArray(dis, 0, 2);
				}
			}

			dis.close();

			screenWidth = 240;
			screenHeight = 320;
			loadSprites(21, bannerItems, true);

			// 加载核心UI资源
			if (leftItems.size() == 0)
				loadSprites(7, leftItems, false);
			if (rightItems.size() == 0)
				loadSprites(8, rightItems, false);

			loadSprites(0, menuItems, true);
			loadSprites(4, titleItems, true);
			flagTable[12] = 1;
			gameThread = new Thread(this);
			gameThread.start();

		} catch (Exception e) {
		}

	}

	/**
	 * 检查能否进入下一关，并在需要时弹出提示
	 * 
	 * @param type true：显示提示框
	 */
	void showConfirm(boolean type) {
		if (type) {
			if (!model.menu.owner.canAdvance(currentLevel + 1)) {
				model.clearSession();
				DialogMenu.getInstance(model).show(getString(4, 5), null, 2);
			} else {
				model.clearSession();
				DialogMenu.getInstance(model).show(getLine(strings[4], 4), null, 2);
			}
		} else {
			model.menu.owner.canAdvance(currentLevel + 1);
			model.clearSession();
		}
	}

	protected Object readArray(DataInputStream dis, int size, int type) {
		int len = 0;
		try {
			len = size > 0 ? size : dis.readShort();
			if (len <= 0)
				return null;
			switch (type) {
				case 0: // 字符串
					String[] sr = new String[len];
					for (int i = 0; i < sr.length; i++) {
						sr[i] = dis.readUTF();
					}
					return sr;
				case 1: // 整型
					int[] ir = new int[len];
					for (int i = 0; i < ir.length; i++) {
						ir[i] = dis.readInt();
					}
					return ir;
				case 2: // 短整型
					short[] sa = new short[len];
					for (int i = 0; i < sa.length; i++) {
						sa[i] = dis.readShort();
					}
					return sa;
				case 3: // 字节
					byte[] ba = new byte[len];
					dis.read(ba);
					return ba;
			}
			return null;
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException>rethrow(t);
		}
	}

	protected void writeArray(DataOutputStream dos, Object d, int type) {
		try {
			if (d == null) {
				dos.writeShort(0);
				return;
			}

			int i;
			switch (type) {
				case 0: // 字符串
					String[] sr = (String[]) d;
					dos.writeShort(sr.length);
					for (i = 0; i < sr.length; i++) {
						dos.writeUTF(sr[i]);
					}
					return;
				case 1: // 整型
					int[] ir = (int[]) d;
					dos.writeShort(ir.length);
					for (i = 0; i < ir.length; i++) {
						dos.writeInt(ir[i]);
					}
					return;
				case 2: // 短整型
					short[] sa = (short[]) d;
					dos.writeShort(sa.length);
					for (i = 0; i < sa.length; i++) {
						dos.writeShort(sa[i]);
					}
					return;
				case 3: // 字节
					byte[] ba = (byte[]) d;
					dos.writeShort(ba.length);
					dos.write(ba);
					return;
			}
		} catch (Throwable t) {
			throw GameCanvas.<RuntimeException>rethrow(t);
		}
	}

	int accessTextSlot(Vector vector, int row, int property, int value, String[] outStr, boolean doSet) {
		int rowAt = (row << 1) + 2;
		if (rowAt + 1 >= vector.size())
			return 0;

		int[] keys = (int[]) vector.elementAt(1);
		if (property >= keys.length) {
			return 0;
		}
		int key = keys[property];
		int slot = (key >> 8) & 0xff;
		int startBit = (key >> 16) & 0xff;
		int bitCount = (key >> 24) & 0xff;
		boolean isRefString = (key & 0xff) == 0;
		if (isRefString) {
			if (outStr != null) {
				if (doSet) {
					String[] rowTexts = (String[]) vector.elementAt(rowAt);
					rowTexts[slot] = outStr[0];
				} else {
					String[] rowTexts = (String[]) vector.elementAt(rowAt);
					outStr[0] = rowTexts[slot];
				}
			}
		} else {
			int[] rowInts = (int[]) vector.elementAt(rowAt + 1);
			if (!doSet) {
				int field = rowInts[slot] >> startBit;
				if (bitCount < 32) {
					int mask = (1 << bitCount) - 1;
					field = field & mask;
				}
				return field;
			} else {
				if (bitCount >= 32) {
					rowInts[slot] = value;
				} else {
					int mask = (1 << bitCount) - 1;
					int bits = value & mask;
					rowInts[slot] = rowInts[slot] & ~(mask << startBit);
					rowInts[slot] = rowInts[slot] | (bits << startBit);
				}
			}
		}
		return 0;
	}

	void updateImageRefs(short[] ia, int op) {
		int i;
		if (ia != null) {
			for (i = 0; i < ia.length; i++) {
				int index = ia[i];
				if (index >= 0 && index < this.images.length) {
					if ((op & 1) != 0) {
						this.imageRefCounts[index] = (byte) ((this.imageRefCounts[index] & 255) + 1);
					} else {
						this.imageRefCounts[index] = (byte) ((this.imageRefCounts[index] & 255) - 1);
					}
				}
			}
		}
		if ((op & 2) != 0) {
			i = 0;
			for (int i2 = 0; i2 < this.imageRefCounts.length; i2++) {
				if (this.imageRefCounts[i2] <= 0) {
					this.images[i2] = null;
				} else if (this.images[i2] == null) {
					i++;
				}
			}
			System.gc();
			if (i > 0) {
				int ir = 0;
				int loadPercent = 100 - this.progress;
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(getClass().getResourceAsStream(imagePath));
					dis.skipBytes(sectionOffsets[3][0]);
					for (int i3 = 0; i3 < this.imageRefCounts.length; i3++) {
						if (this.imageRefCounts[i3] > 0 && this.images[i3] == null) {
							short imageSize = dis.readShort();
							byte[] imageData = new byte[imageSize];
							dis.readFully(imageData);
							this.images[i3] = Image.createImage(imageData, 0, imageData.length);
							ir++;
							if (gameMode >= 1 && animated) {
								this.progress = (byte) ((100 - loadPercent) + ((loadPercent * ir) / i));
								repaintNow();
							}
						} else if (i3 + 1 < this.imageRefCounts.length) {
							dis.skipBytes(sectionOffsets[3][i3 + 1] - sectionOffsets[3][i3]);
						}
					}
					if (this.progress >= 0 && animated && !helpShown) {
						progress = -1;
						helpIndex = 0;
						repaintNow();
					}
					progress = -1;
					helpIndex = 0;
				} catch (Exception e) {
				} finally {
					try {
						dis.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		System.gc();
	}

	void releaseImages(Vector setVector, int op) {
		if (setVector.size() > 0) {
			updateImageRefs((short[]) setVector.elementAt(0), op);
		}
		System.gc();
		setVector.removeAllElements();
	}

	boolean loadSprites(int setIndex, Vector setVector, boolean loadNow) {
		releaseImages(setVector, 0);
		InputStream is = getClass().getResourceAsStream(uiDataPath);
		DataInputStream dis = new DataInputStream(is);
		short[] map = null;
		try {
			try {
				dis.skip(sectionOffsets[4][setIndex]);
				map = (short[]) readArray(dis, 0, 2);
				short[] detail = (short[]) readArray(dis, 0, 2);
				setVector.addElement(map);
				setVector.addElement(detail);
			} catch (Exception e) {
			}
			if (gameMode >= 1 && animated && transition == -1 && progress + 5 < 100) {
				progress += 5;
				sleepMs(10);
				repaintNow();
			}

			dis.close();
			updateImageRefs(map, loadNow ? 3 : 1);
		} catch (Exception e) {
		}
		return true;
	}

	boolean loadTexts(int resId, Vector textVector) {
		textVector.removeAllElements();
		InputStream is = getClass().getResourceAsStream(dataSetsPath);
		DataInputStream dis = new DataInputStream(is);
		try {
			try {
				dis.skip(sectionOffsets[1][resId]);
				short propCount = dis.readShort();
				short stringCount = dis.readShort();
				String[] propNames = (String[]) readArray(dis, propCount, 0);
				int[] keys = (int[]) readArray(dis, propCount, 1);
				textVector.addElement(propNames);
				textVector.addElement(keys);
				short propCnt2 = dis.readShort();
				short cnt2 = dis.readShort();
				for (short i = 0; i < stringCount; i++) {
					String[] strings = new String[propCnt2];
					for (int m = 0; m < propCnt2; m++) {
						strings[m] = dis.readUTF();
					}
					textVector.addElement(strings);
					int[] ints = new int[cnt2];
					for (int j = 0; j < cnt2; j++) {
						ints[j] = dis.readInt();
					}
					textVector.addElement(ints);
				}
			} catch (Exception e) {
			}
			dis.close();
		} catch (Exception e) {
		}
		return true;
	}

	void drawTileSprite(Graphics g, short[] frameIndices, int x, int y, int frame, int part, short[] clip) {
		int cur = frame % frameIndices.length;
		int[] frameData = spriteFrames[frameIndices[cur]];
		int p = 0;

		while (p < frameData.length) {
			if (part < 0 || p == part) {
				if (frameData[p] >> 31 == 0) {
					drawImageRegion(g, ((frameData[p] >> 20) & 2047), x + (((frameData[p] >> 10) & 1023) - 512), y + ((frameData[p] & 1023) - 512), clip, 0, screenWidth, screenHeight);
				}
			}
			p++;
		}
	}

	void drawSpriteList(Graphics g, Vector vList, int x, int y, int frame, int part, short[] panelRect) {
		if (vList.size() < 2)
			return;
		short[] frameIdxs = (short[]) vList.elementAt(1);
		drawTileSprite(g, frameIdxs, x, y, frame, part, panelRect);
	}

	void drawImageRegion(Graphics g, int tileIndex, int x, int y, short[] clip, int orientation, int maxW, int maxH) {
		Image image;
		int sx;
		int sy;
		int screenX;
		int screenY;
		int left;
		int top;
		int right;
		int bottom;
		int t = tileIndex << 1;
		// 指定了固定图片时使用该图片
		if (forcedImage > 0) {
			image = images[forcedImage];
		} else {
			image = images[(tileInfo[t] >> 24) & 255];
		}
		sx = ((tileInfo[t] >> 12) & 4095) - 2048;
		sx += orientation;
		sy = (tileInfo[t] & 4095) - 2048;
		orientation = (tileInfo[t + 1] >> 24) & 255;
		int tilesWide = (tileInfo[t + 1] >> 12) & 4095;
		int tilesHigh = tileInfo[t + 1] & 4095;
		if (image == null)
			return;
		screenX = x - (tilesWide >> 1);
		screenY = y - (tilesHigh >> 1);
		left = screenX;
		top = screenY;
		right = left + tilesWide;
		bottom = top + tilesHigh;
		if (clip != null) {
			if (((short) Math.min(right, clip[2])) <= ((short) Math.max(left, clip[0]))) {
				return;
			}
			if (((short) Math.min(bottom, clip[3])) <= ((short) Math.max(top, clip[1]))) {
				return;
			}
			if (left < clip[0]) {
				left = clip[0];
			}
			if (top < clip[1]) {
				top = clip[1];
			}
			if (right > clip[2]) {
				right = clip[2];
			}
			if (bottom > clip[3]) {
				bottom = clip[3];
			}
		}
		if (right <= left || bottom <= top || left >= maxW) {
			return;
		}
		if (top >= maxH) {
			return;
		}
		if (right <= 0 || bottom <= 0)

		{
			return;
		}
		if (sx < 0) {
			tilesWide += sx;
			screenX -= sx;
			sx = 0;
		}
		if (sy < 0) {
			tilesHigh += sy;
			screenY -= sy;
			sy = 0;
		}
		if (sx + tilesWide > image.getWidth()) {
			tilesWide = image.getWidth() - sx;
		}
		if (sy + tilesHigh > image.getHeight()) {
			tilesHigh = image.getHeight() - sy;
		}
		if ((orientation == 3 || orientation == 1) && tilesWide != tilesHigh) {
			g.setClip(left + ((tilesWide - tilesHigh) / 2), top + ((tilesHigh - tilesWide) / 2), tilesHigh, tilesWide);
		} else {
			g.setClip(left, top, right - left, bottom - top);
		}
		switch (orientation) {
			case 0:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 0, screenX, screenY,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 6, screenX + ((tilesWide - tilesHigh) / 2),
						screenY + ((tilesHigh - tilesWide) / 2), Graphics.LEFT | Graphics.TOP);
				break;
			case 2:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 3, screenX, screenY,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 3:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 5, screenX + ((tilesWide - tilesHigh) / 2),
						screenY + ((tilesHigh - tilesWide) / 2), Graphics.LEFT | Graphics.TOP);
				break;
			case 4:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 2, screenX, screenY,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 5:
				g.drawRegion(image, sx, sy, tilesWide, tilesHigh, 1, screenX, screenY,
						Graphics.LEFT | Graphics.TOP);
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static boolean clipRects(short[] a, short[] b) {
		b[0] = (short) Math.max(a[0], b[0]);
		b[2] = (short) Math.min(a[2], b[2]);
		if (b[2] <= b[0]) {
			return false;
		}
		b[1] = (short) Math.max(a[1], b[1]);
		b[3] = (short) Math.min(a[3], b[3]);
		if (b[3] <= b[1]) {
			return false;
		}
		return true;
	}

	String formatString(String format, String[] params) {
		String s = "";
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			if (c != '%') {
				s = new StringBuffer(String.valueOf(s)).append(c).toString();
			} else {
				i++;
				char p = format.charAt(i);
				if (p < 48 || p > 57) {
					s = new StringBuffer(String.valueOf(s)).append(p).toString();
				} else {
					short v = (short) (p - 48);
					if (v < params.length && params[v] != null) {
						s = new StringBuffer(String.valueOf(s)).append(params[v]).toString();
					}
				}
			}
			i++;
		}
		return s;
	}

	/**
	 * 重绘并刷新屏幕
	 */
	void repaintNow() {
		repaint();
		serviceRepaints();
	}

	void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	String getString(int lineIndex, int idx) {
		if (lineIndex < 0 || lineIndex >= strings.length) {
			return null;
		}
		if (idx < 0) {
			return strings[lineIndex];
		}
		return getLine(strings[lineIndex], idx);
	}

	String getLine(String str, int n) {
		while (str.length() > 0) {
			String line;

			int pos = str.indexOf(10);
			if (pos < 0) {
				line = str;
				str = "";
			} else {
				line = str.substring(0, pos);
				str = str.substring(pos + 1);
			}
			if (n <= 0) {
				return line;
			}
			n--;
		}
		return "";
	}

	int measureText(String s) {
		if (s == null) {
			return 0;
		}
		int c = 0;
		for (int i = 0; i < s.length(); i++) {
			if (!(s.charAt(i) == '&' || s.charAt(i) == '*' || (i > 0 && s.charAt(i - 1) == '&'))) {
				c += font.stringWidth(new StringBuffer("").append(s.charAt(i)).toString());
			}
		}
		return c;
	}

	String[] wrapText(String str, int availableWidth, boolean forDisplay, int logicalOffset, boolean manualOffset) {
		int i;
		Vector lines = new Vector();
		int length = str.length();
		String line = "";
		int offset = 0;
		int indent = logicalOffset;
		int currentLineSize = 0;
		for (i = 0; i < length; i++) {
			char c = str.charAt(i);
			if (c == '\n' || c == '$') {
				currentLineSize = 0;
				offset = 0;
				lines.addElement(line);
				line = "";
			} else {
				if (forDisplay && (c == '&' || c == '*' || (i > 0 && str.charAt(i - 1) == '&'))) {
					offset += font.stringWidth(String.valueOf(c));
				}
				String grown = new StringBuffer(String.valueOf(line)).append(c).toString();
				if (manualOffset) {
					int lineWidth = font.stringWidth(grown);
					int usedWidth = (indent + lineWidth) - offset;
					if (usedWidth >= availableWidth) {
						offset = 0;
						indent = 0;
						lines.addElement(line);
						line = new StringBuffer("").append(c).toString();
					} else {
						line = grown;
					}
				} else {
					int charW;
					if (c <= '\u0000' || c >= '~') {
						charW = font.getHeight();
					} else {
						charW = font.charWidth(c);
					}
					currentLineSize = charW + currentLineSize;
					int usedWidth = (indent + currentLineSize) - offset;
					if (usedWidth >= availableWidth) {
						offset = 0;
						indent = 0;
						currentLineSize = charW;
						lines.addElement(line);
						line = new StringBuffer("").append(c).toString();
					} else {
						line = grown;
					}
				}
			}
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] r = new String[lines.size()];
		for (i = 0; i < lines.size(); i++) {
			r[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return r;
	}

	/**
	 * 将一个String放到一个String[]的组里
	 * 
	 * @param str      要分离的字符串
	 * @param terminal 截至符
	 * @return String[]
	 */
	static String[] splitString(String str, char terminal) {
		Vector parts = new Vector();
		while (true) {
			int n = str.indexOf(terminal);
			if (n >= 0) {
				parts.addElement(str.substring(0, n));
				str = str.substring(n + 1);
			} else {
				parts.addElement(str);
				String[] sr = new String[parts.size()];
				int i = 0;
				while (i < parts.size()) {
					sr[i] = (String) parts.elementAt(i);
					i++;
				}
				parts.removeAllElements();
				return sr;
			}
		}
	}

	static void drawShadowText(String value, int x, int y, Graphics g, int color1, int color2) {
		g.setColor(color2);
		g.drawString(value, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color1);
		g.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 绘制面板及边框 **/
	public void drawPanel(Graphics g, int shape, int style, int x, int y, int panelWidth, int panelHeight, short[] clip) {
		int color = 0;
		int borderSize = 0;
		if (style == 0) {
			color = 16770230;
			borderSize = 30;
		} else if (style == 1) {
			color = 49150;
			borderSize = 15;
		} else if (style == 2) {
			color = 16770230;
			borderSize = 15;
		}
		if (shape == 0) {

			engine.drawNinePatch(g, x, y, panelWidth, panelHeight, color, borderSize, borderSize, 0,
					0, style, clip);

		} else {
			if (shape == 1) {
				engine.drawNinePatch(g, x, y, panelWidth, panelHeight, color, borderSize, borderSize, 0,
						0, style, clip);
				engine.drawNinePatch(g, x, y + panelHeight, panelWidth, screenHeight - panelHeight, color, borderSize,
						borderSize, 0, 0, style, clip);
			} else {
				if (shape == 2) {
					int cx;
					g.setColor(14811125);
					g.fillRect(x + 17, y + 12, (panelWidth - 17) - 17, panelHeight + 3);
					int centerOffset = 0;
					int spriteWidth = 18;
					int count = (panelWidth - 25) - 25;
					int n = count / spriteWidth;
					if (n * spriteWidth < count) {
						n += 1;
					}
					if (spriteWidth * n > count) {
						centerOffset = ((spriteWidth * n) - count) >> 1;
					}
					for (cx = 0; cx < n; cx += 1) {
						engine.owner.drawSpriteList(g, engine.owner.iconItems,
								((x + 25) + (spriteWidth * cx)) - centerOffset, y, 0, 14, clip);
					}
					centerOffset = 0;
					spriteWidth = 21;
					count = (((panelWidth - 19) - 6) - 19) - 6;
					n = count / spriteWidth;
					if (n * spriteWidth < count) {
						n += 1;
					}
					if (spriteWidth * n > count) {
						centerOffset = ((spriteWidth * n) - count) >> 1;
					}
					for (cx = 0; cx < n; cx += 1) {
						engine.owner.drawSpriteList(g, engine.owner.iconItems,
								((x + 19) + 6 + (spriteWidth * cx)) - centerOffset, (y + panelHeight) + 34, 0,
								15, clip);
					}
					centerOffset = 0;
					spriteWidth = 10;
					count = (panelHeight + 7) - 3;
					n = count / spriteWidth;
					if (n * spriteWidth < count) {
						n += 1;
					}
					if (spriteWidth * n > count) {
						centerOffset = ((spriteWidth * n) - count) >> 1;
					}
					int i = 0;
					while (i < n) {
						engine.owner.drawSpriteList(g, engine.owner.iconItems, x + 6, (y + 7) + (spriteWidth * i) - centerOffset, 0, 18, clip);
						engine.owner.drawSpriteList(g, engine.owner.iconItems, (x + panelWidth) - 6, ((y + 7) + (spriteWidth * i)) - centerOffset, 0, 19, clip);
						i += 1;
					}
					engine.owner.drawSpriteList(g, engine.owner.iconItems, x, y - 7, 0, 12, clip);
					engine.owner.drawSpriteList(g, engine.owner.iconItems, x + panelWidth, y - 7, 0, 13, clip);
					engine.owner.drawSpriteList(g, engine.owner.iconItems, x + 6, (y + panelHeight) + 3, 0,
							16, clip);
					engine.owner.drawSpriteList(g, engine.owner.iconItems, (x + panelWidth) - 6,
							(y + panelHeight) + 3, 0, 17, clip);
					engine.owner.drawSpriteList(g, engine.owner.iconItems, x, y + 6, 0, 20, clip);
					engine.owner.drawSpriteList(g, engine.owner.iconItems, (x + panelWidth) - 8,
							(y + panelHeight) + 7, 0, 21, clip);
				}
			}
		}
	}

	void drawLabel(Graphics g, int part, int alignMode, int x, int y, int w, int h) {
		int px = x + 5;
		if (alignMode == this.alignMode) {
			px = (x + w) - 5;
		}
		drawSpriteList(g, this.iconItems, px, (y + h) - 6, 4, part, null);
	}

	static int clampFocus(int focus, int total, int keyCode, int direction) {

		if (((keyCode == -2 || keyCode == KEY_NUM8) && (direction & 2) != 0)
				|| ((keyCode == -4 || keyCode == KEY_NUM6) && (direction & 1) != 0)) {

			if (focus + 1 < total) {
				focus = focus + 1;
			}

			else if ((direction & 4) != 0) {
				focus = 0;
			}

			if (gameMode == 100 && CatMID.musicPlayer == null && focus == 5) {
				focus++;
			}

		}

		if (((keyCode == -1 || keyCode == KEY_NUM2) && (direction & 2) != 0)
				|| ((keyCode == -3 || keyCode == KEY_NUM4) && (direction & 1) != 0)) {
			if (focus > 0) {
				focus = focus - 1;
			} else if ((direction & 4) != 0) {
				focus = total - 1;
			}

			if (gameMode == 100 && CatMID.musicPlayer == null && focus == 5) {
				focus--;
			}
		}

		return focus;
	}

	int startMenu(String[] options, int pageCount, int x, int y, boolean hasExit) {
		if (pageCount > options.length) {
			pageCount = options.length;
		}
		this.loopMenu = hasExit;
		this.menuOptions = options;
		this.tick = 0;
		this.menuCount = (byte) pageCount;
		this.menuX = x;
		this.menuY = y;
		model.dirtyFlags = 127;
		boolean running = true;
		enemyTimers = new int[3][4];

		for (int i = 0; i < 3; i++) {
			initEnemyTimer(i);
		}

		int key;

		resetInput();

		// 首次启动时根据标签长度选择默认选项
		if (firstRun) {
			if (GameContext.labelTexts[2].length() <= 3
					&& GameContext.labelTexts[3].length() <= 3) {
				selection = 0;
			} else {
				selection = 1;
			}
		}
		cursorIndex = this.selection;

		while (running) {
			this.selection = cursorIndex;
			tick++;
			updateEnemies();

			key = pollKey();

			if (firstRun) { // 首次启动，只初始化并重绘

				paintPhase = 2;

				firstRun = false;

				menuStarted = true;

				optionFlags = new byte[menuOptions.length][3];

				menuRect = new short[4];

				menuAnim = 0;

				paintPhase = 3;

				resetInput();

				repaintNow();
				sleepMs(50);
				continue;
			}

			paintPhase = 7;

			if (key != 0) {
				cursorIndex = clampFocus(cursorIndex, menuOptions.length, key, 7);
				switch (key) {
					case -8:
					case -7:
						if (!loopMenu) {
							break;
						}
						running = false;
						cursorIndex = -1;
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						running = false;
						break;
				}
				resetInput();
			}
			if (running) {
				repaintNow();
				sleepMs(50);
			}
		}

		resetInput();

		menuOptions = null;
		this.model.dirtyFlags = 127;
		if (gameMode != 100) {
			repaintNow();
		}
		return cursorIndex;
	}

	private void updateEnemies() {
		for (int i = 0; i < 3; i++) {
			enemyTimers[i][0] -= enemyTimers[i][3];
			if (model.chance(30)) {
				enemyTimers[i][1]--;
			} else if (!model.chance(30)) {
				enemyTimers[i][1]++;
			}
			enemyTimers[i][2]++;
			if (enemyTimers[i][0] < -50) {

				initEnemyTimer(i);
			}
		}
	}

	private void initEnemyTimer(int idx) {
		enemyTimers[idx][0] = model.randomRange(screenWidth * 3, screenWidth * 6);
		enemyTimers[idx][1] = model.randomRange(10, 30);
		enemyTimers[idx][2] = model.randomRange(1, 3);
		enemyTimers[idx][3] = model.randomRange(8, 12);
	}

	protected void drawOptions(Graphics g, String[] options, int x, int y, int count, int focusIndex) {
		int i;
		int cs;
		int[] widths = new int[options.length];
		int maxWidth = engine.measureOptions(options, widths) + 16;
		if (count <= 0) {
			count = options.length;
		}
		int totalHeight = 27 * count;
		if (x < 0) {
			x = (screenWidth - maxWidth) >> 1;
		}
		if (y < 0) {
			y = (screenHeight - totalHeight) >> 1;
		}
		if (firstRun) {
			g.setColor(16777215);
			String str = getLine(strings[4], 17);
			i = screenWidth / 2;
			cs = screenHeight - 20;
			if (tick % 10 > 4) {
				g.drawString(str, i, cs, Graphics.BASELINE | Graphics.HCENTER);
			}
		} else {
			int dotsHeight = 22;

			for (i = 0; i < optionFlags.length; i += 1) {
				if (i != cursorIndex) {
					if (optionFlags[i][2] > 0) {
						optionFlags[i][2]--;
					}
				}
			}
			drawSpriteList(g, hudItems, (screenWidth - 66) >> 1, screenHeight - dotsHeight, 0, -1, null);
			drawSpriteList(g, spriteItems, (screenWidth - 66) >> 1, screenHeight - dotsHeight, cursorIndex, -1, null);

		}

		engine.drawSpriteVector(null, menuItems, screenWidth / 2, screenHeight / 2, 5, 0);

		if (tick % 4 == 0) {
			if (bobUp) {
				bobOffset++;
			} else {
				bobOffset--;
			}
			if (bobOffset > 2) {
				bobUp = false;
			}
			if (bobOffset < -1) {
				bobUp = true;
			}
		}
		return;
	}

	/**
	 * 游戏主循环
	 */
	public void run() {
		loaded = false;

		// 显示启动画面
		loadSplash();
		// 加载模型
		model = new GameContext(this,
				sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);
		engine = new GameMenu(this, model);
		loaded = true;
		loadSprites(1, menuItems, false);
		loadSprites(22, iconItems, false);
		loadSprites(9, labelItems, false);
		loadSprites(18, bgLayers, false);
		loadSprites(19, hudItems, false);
		loadSprites(11, spriteItems, true);

		while (progress < 100 && progress != -1) {
			progress += 10;
			repaintNow();
			sleepMs(10);
		}
		progress = -1;
		gameMode = 2;
		resetInput();

		try {
			lastFrameTime = System.currentTimeMillis();

			while (!exitFlag) {

				if (paused) {
					// 暂停时降低 CPU 占用
					sleepMs(50);
				} else {
					switch (gameMode) {
						case 2:

							model.dateParts[0] = year;
							model.dateParts[1] = month;
							model.dateParts[2] = day;
							model.initDate();
							model.loadProfile();
							runMenuLoop(2, (byte) 100);
							midiTrack = 0;
							if (soundEnabled) {
								playMidi(midiTrack, -1);
							} else {
								soundEnabled = true;
								playMidi(-1, -1);
								soundEnabled = false;
							}
							loadingPhase = 0;
							pageLines = wrapText(strings[3], 156, false, 0, true);
							creditLines = wrapText(CatMID.creditText, screenWidth - 20, false, 0, true);

							break;
						case 100:
							lastMode = 100;
							try {
								Class.forName(getString(4, 11));

								DialogMenu.getInstance(model).show(getString(4, 12), null, 2);
								keysEnabled = false;
								CatMID.midlet.platformRequest(appUrl);
								exitFlag = true;
								CatMID.shutdown();

							} catch (Exception e) {
							}
							menuState = 0;
							handleCommand(
									startMenu(splitString(strings[0], '\n'), 3, -1, screenHeight - lineSpacing * 3 - 10, false),
									0);
							resetInput();

							break;
						case STATE_GAME:
							int key = pollKey();
							if (model.handleKey(key)) {
								gameMode = 100;
								loadSprites(11, spriteItems, false);
								loadSprites(18, bgLayers, false);
								loadSprites(19, hudItems, false);
								loadSprites(1, menuItems, true);
							} else {
								if (key != 0 && !model.isBusy()) {
									switch (key) {
										case -7:
											if (this.model.session.pendingState == 0) {
												this.model.moveCursor(0, 6, true);
												hintShown = true;
												this.model.pendingItems.removeAllElements();
												this.menuChoice = 4;
												this.menuOpen = true;
												this.popupTimer = 0;
											}
											resetInput();
											break;
										case -6:
											if (this.model.session.pendingState == 0) {
												this.model.moveCursor(0, 6, true);
												this.model.pendingItems.removeAllElements();
												this.menuChoice = 4;
												this.popupTimer = 0;

											}
											resetInput();
											break;
									}
								}
							}
							actionCode = 0;
							break;
						case STATE_PAUSED:
							repaintNow();
							break;
					}
				}

				long now = System.currentTimeMillis();
				// 帧率控制 (约 60ms/frame -> ~16 FPS)
				try {
					if (now - lastFrameTime < 60) {
						Thread.sleep(60 - (now - lastFrameTime));
					}
				} catch (InterruptedException e) {
				}
				lastFrameTime = System.currentTimeMillis();
				tick++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 通用菜单循环 (处理音乐开关、确认与返回按键)
	 * 
	 * @param itemCount 菜单项数量
	 * @param newState  退出后的新状态
	 */
	public void runMenuLoop(int itemCount, byte newState) {
		int key;
		boolean loop = true;
		commandCode = itemCount;
		cursorIndex = 0;

		// 首次重绘
		tick = 0;
		repaintNow();

		while (loop) {

			key = pollKey();

			if (gameMode == 2 && progress == -1 && transition == -1) {
				paintPhase = 1;
			}

			if (key != 0) {
				cursorIndex = clampFocus(cursorIndex, itemCount, key, 2);
				// 处理音乐开关
				if (gameMode == 2 && progress == -1 && transition == -1
						&& ((key == -4 || key == KEY_NUM6) || (key == -3 || key == KEY_NUM4))) {
					if (key != -4 && key != KEY_NUM6) {
						soundEnabled = !soundEnabled;
						cursorIndex = 0;
					} else {
						soundEnabled = !soundEnabled;
						cursorIndex = 1;
					}
					if (lastMode == 100) {
						if (soundEnabled) {
							playMidi(midiTrack, -1);
						} else {
							soundEnabled = true;
							playMidi(-1, -1);
							soundEnabled = false;
						}
					}
					resetInput();
				}
				switch (key) {
					case -8:
					case -6:
					case -5:
					case KEY_NUM5:
						loop = false;
						gameMode = newState;
						resetInput();
						model.dirtyFlags = 127;
						break;
					case -7:
						if (gameMode != 2) {
							cursorIndex = -1;
							loop = false;
							gameMode = newState;
							resetInput();
							model.dirtyFlags = 127;
						}
						break;
				}
			}

			tick++;
			repaintNow();
			sleepMs(50);
		}
	}

	/**
	 * 处理菜单命令
	 * 
	 * @param commandCode 选中的命令
	 * @return 游戏中选择命令5时返回startGame的结果，否则为false
	 */
	public boolean handleCommand(int commandCode, int index) {
		switch (commandCode) {
			case 0:
				menuState = 1;
				model.overlayOn = true;
				byte result = model.chooseOption(true);
				if (result == 0) {
					model.overlayOn = false;
					return false;
				}
				model.overlayOn = false;
				progress = 1;
				helpIndex = model.randomRange(55, 72);
				repaintNow();

				releaseImages(menuItems, 2);
				releaseImages(spriteItems, 2);
				releaseImages(hudItems, 2);
				releaseImages(bgLayers, 2);

				if (model.tryLoad()) {
					gameMode = STATE_GAME;
				} else {
					loadSprites(11, spriteItems, false);
					loadSprites(18, bgLayers, false);
					loadSprites(19, hudItems, false);
					loadSprites(1, menuItems, true);
					DialogMenu.getInstance(model).show(getLine(strings[4], 3), null, 0);
				}
				break;
			case 1:
				repaintNow();

				menuState = 2;
				model.overlayOn = true;
				result = model.chooseOption(false);
				model.overlayOn = false;

				if (result == 2) {
					if (model.tryLoad()) {
						gameMode = STATE_GAME;
					} else {
						loadSprites(11, spriteItems, false);
						loadSprites(18, bgLayers, false);
						loadSprites(19, hudItems, false);
						loadSprites(1, menuItems, true);
					}
				} else if (result == 1) {
					gameMode = STATE_GAME;
				}

				break;
			case 2:// 声音

				byte oldState = gameMode;
				gameMode = 2;
				runMenuLoop(2, oldState);

				break;
			case 3:
			case 4:
				oldState = gameMode;
				int lineCount = 0;
				if (commandCode == 4) {
					gameMode = 4;
					lineCount = (creditLines.length + 5) - (screenHeight / lineSpacing);
				} else {
					gameMode = 3;
					lineCount = (pageLines.length + 5) - (screenHeight / lineSpacing);
				}
				if (lineCount < 0) {
					lineCount = 0;
				}
				runMenuLoop(lineCount, oldState);
				break;
			case 5:
				if (gameMode == STATE_GAME) {
					return startGame();
				} else {
					oldState = gameMode;
					Thread worker = new Thread(new BackgroundTask(this));
					worker.start();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					gameMode = oldState;
					resetInput();
					break;
				}
			case 6:
				cleanupModel();
				exitFlag = true;
				CatMID.shutdown();
				break;
		}
		return false;
	}

	public boolean startGame() {
		model.pauseRequested = true;
		model.forceRedraw = true;
		GameState.currentIndex = -1;
		progress = 1;
		repaintNow();

		if (model.canStart()) {
			model.choice = -1;
			loadSprites(11, spriteItems, false);
			loadSprites(19, hudItems, false);
			loadSprites(18, bgLayers, false);
			loadSprites(1, menuItems, true);
			playMidi(0, -1);
			gameMode = 100;
			loadSplash();

			loadingPhase = 0;

			gameMode = 100;

			return true;

		}
		return false;
	}

	/**
	 * 清理模型资源
	 */
	protected void cleanupModel() {
		model.clearSession();
	}

	private void paintMenu(Graphics g) {
		if (menuOptions == null)
			return;
		drawOptions(g, menuOptions, menuX, menuY, menuCount, tick);
	}

	void setTransition(int clazz) {
		transition = (byte) clazz;
	}

	boolean drawFlash(Graphics g) {
		if (GameContext.flashCount <= 0) {
			return false;
		}
		if ((GameContext.flashCount % 2) == 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return true;
		}
		return false;
	}

	protected void paint(Graphics g) {
		int i;

		if (!paintEnabled) {
			return;
		}
		g.setFont(font);
		switch (gameMode) {
			case 0:
			case 1:
			case 100:
				if (progress > 0) {
					break;
				}

				if (menuItems.size() > 0) {

					switch (loadingPhase) {
						case 0:
							// 背景色
							g.setColor(bgColor);
							g.fillRect(0, 0, screenWidth, screenHeight);

							if (splashImages != null) {
								if (splashImages[(splashImages.length - 1) - (tick / 5)] != null) {
									g.drawImage(splashImages[(splashImages.length - 1) - (tick / 5)],
											(screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
								}
							} else {
								drawSpriteList(g, menuItems, screenWidth / 2, screenHeight / 2, 0, -1, null);
							}

							break;
						case 3:
							drawSpriteList(g, menuItems, screenWidth / 2, screenHeight / 2, 0, -1, null);
							break;
					}

				}

				if (gameMode == 100) {
					paintMenu(g);
				} else if (gameMode == 0) {
					formatString(getLine(strings[4], 0), new String[] { "" + tick });
				}
				break;

			case 2: {
				if (this.model == null) {
					return;
				}
				int dw = font.stringWidth(this.model.texts[0]) + 40;

				int py = this.lineSpacing + 12;
				i = (screenWidth - dw) / 2;

				drawPanel(g, 0, 0, 0, 0, screenWidth, screenHeight, null);

				drawMenuFrame(g, i, dw, py, 0, screenHeight);
				drawLabel(g, 0, 0, 0, 0, screenWidth, screenHeight);
				break;
			}

			case 3:
			case 4:
				paintPhase = 3;
				if (gameMode == 4) {
					drawTextPanel(g, 0, 0, screenWidth, screenHeight, null, creditLines);
				} else {
					drawTextPanel(g, 0, 0, screenWidth, screenHeight, null, pageLines);

				}
				drawLabel(g, 1, 1, 0, 0, screenWidth, screenHeight);
				drawLabel(g, 0, 0, 0, 0, screenWidth, screenHeight);
				break;

			case 6:
				if (this.model.overlayOn) {
					this.model.drawScene(g, 0, 0, screenWidth, screenHeight);
				}
				break;

			case STATE_GAME: // 游戏画布

				if (!drawFlash(g)) {
					model.drawScene(g);

					if (model.isBusy() && this.menuOptions == null) {
						break;
					}
					paintMenu(g);
				}
				break;
			case STATE_PAUSED: {
				paintPhase = 44;
				drawPanel(g, 0, 0, 0, 0, screenWidth, screenHeight, null);
				int ch = (this.lineSpacing * 2) + 10;
				int cw = font.stringWidth(this.model.texts[54]) + 20;
				int cx = (screenWidth / 2) - (cw / 2);
				int cy = (screenHeight / 2) - (ch / 2);
				g.setColor(6438186);

				g.drawString(this.model.texts[53], cx + (cw / 2), cy + 6, Graphics.HCENTER | Graphics.TOP);

				g.drawString(this.model.texts[54], cx + (cw / 2), cy + 6 + this.lineSpacing, Graphics.HCENTER | Graphics.TOP);
				return;
			}
		}
		if (progress > 0 && loaded && transition == -1) {
			drawPanel(g, 0, 0, -20, 0, screenWidth + 40, screenHeight, null);

			engine.drawSpriteVector(null, bannerItems, screenWidth / 2, screenHeight / 2, 1, 0);
			engine.drawSpriteVector(null, bannerItems, screenWidth / 2, screenHeight / 2, 0, 0);
			drawSpriteList(g, bannerItems, (screenWidth >> 1), (screenHeight >> 1), tick++, -1, null);
			int yW = (((screenHeight * 2) / 3) + lineSpacing) + 15 + 42;
			engine.drawVectorRow(g, titleItems, 0, 6, progress, screenWidth - 15, yW, 4, 1, 0, null);
			engine.drawVectorRow(g, titleItems, 1, 6, 11, screenWidth - 10, yW, 4, 0,
					0, null);

			if (helpIndex > 0) {
				String[] imgPageLines = wrapText(model.texts[helpIndex], (screenWidth * 8) / 10, true,
						0, true);
				g.setColor(1004410);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setFont(font);
				for (i = 0; i < imgPageLines.length; i += 1) {

					g.drawString(imgPageLines[i], screenWidth / 2, (5 + (2 * lineSpacing)) + (i * lineSpacing), Graphics.TOP | Graphics.HCENTER);
				}

				g.drawRect(screenWidth / 2 - 60, ((screenHeight * 2) / 3) + 10 - 10, 60 * 2, 20 * 2);

				if (model.choice >= 0) {
					String t = getLine(strings[7], model.choice);
					if (t.equals("") || t == null) { // 读取中
						g.drawString("\u8bfb\u53d6\u4e2d...", screenWidth / 2, (screenHeight * 2 / 3) + 10, Graphics.TOP | Graphics.HCENTER);

					} else {

						g.drawString(t, screenWidth / 2, (screenHeight * 2 / 3) + 10, Graphics.TOP | Graphics.HCENTER);

					}

				} else {
					g.drawString("\u8bfb\u53d6\u4e2d...", screenWidth / 2, (screenHeight * 2 / 3) + 10, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else {

			if (DialogMenu.textLines != null) {

				DialogMenu.getInstance(model).paint(g);

			}
		}
		if (transition == -1 && progress == -1 && flashTimer > 0) {

			String s = getLine(strings[7], this.model.choice);
			int p0 = font.stringWidth(s) + 25;
			int a;
			if (flashTimer > 4) {
				a = (10 - flashTimer) * 20;
			} else {
				a = 100;
			}
			if (flashTimer < 8 && !this.model.ready && !s.equals("")) {
				p0 += 20;
				int ih = ((this.lineSpacing + 10) + 24);
				drawPanel(g, 0, 0, (screenWidth / 2) - (((p0 * a) / 100) / 2), (screenHeight / 4) - 10, (p0 * a) / 100, ih, null);
				if (a == 100) {
					g.setColor(1004410);

					g.drawString(s, screenWidth / 2, (screenHeight / 4) + 6, Graphics.TOP | Graphics.HCENTER);

				}
			}
			flashTimer--;
		}
		if (transition == -1 && progress == -1 && popupTimer > 0) {
			int ph = this.lineSpacing + 10;
			int pw = font.stringWidth(this.model.texts[51]) + 20;
			int cx = screenWidth - pw;
			int py;
			if (popupTimer > 20) {
				py = screenHeight - (((30 - popupTimer) * ph) / 10);
			} else if (popupTimer <= 20 && popupTimer > 10) {
				py = screenHeight - ph;
			} else {
				py = screenHeight - ((popupTimer * ph) / 10);
			}
			engine.drawBox(g, cx, py, pw, ph, 16770230, 30, 30, 0, null);
			g.setColor(6438186);
			g.drawString(this.model.texts[51 + GameContext.labelOffset], cx + (pw / 2), py + 6, Graphics.TOP | Graphics.HCENTER);

			popupTimer--;
		}
		if (transition >= 0) {

			model.dirtyFlags |= 1;

			switch (transition) {
				case 0:
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);

					slideX += slideStep;

					g.fillRect(slideX + 19, 0, 3, screenHeight);
					g.fillRect(slideX + 3, 0, 8, screenHeight);
					g.fillRect(0, 0, slideX, screenHeight);
					if (slideX > screenWidth) {
						slideX = 0;
						transition = -1;
					}
					break;
				case 1:
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					slideX += slideStep;
					g.fillRect(slideX, 0, screenWidth, screenHeight);
					g.fillRect(slideX - 12, 0, 5, screenHeight);
					g.fillRect(slideX - 18, 0, 3, screenHeight);
					if (slideX > screenWidth) {
						slideX = 0;
						transition = -1;
					}
					break;
			}
		}
	}

	void drawTextPanel(Graphics g, int x, int y, int w, int h, short[] boundary, String[] strings) {
		drawPanel(g, 0, 0, x, y, w, h, boundary);
		int dw = w - 20;
		int dh = (h - 15) - 10;
		DialogMenu.getInstance(model).drawOptions(g, x + 10, y + 6 + 5, dw, dh, strings, cursorIndex, null);
	}

	void drawMenuFrame(Graphics g, int x, int menuW, int menuH, int top, int areaH) {
		drawPanel(g, 2, 0, 0, top + areaH * 2 / 6, screenWidth, 60, null);

		drawSpriteList(g, leftItems, x + menuW / 2 + 4 - 15, top + areaH * 2 / 5 + 27 + lineSpacing / 2,
				tick, -1, null);
		drawSpriteList(g, rightItems, x + menuW / 2 + 4 + 15, top + areaH * 2 / 5 + 27 + lineSpacing / 2,
				tick, -1, null);

		g.setColor(0);
		g.drawString(model.texts[4], screenWidth / 2 + 3, top + areaH * 2 / 6 + 15 + 1, Graphics.TOP | Graphics.HCENTER);
		if (soundEnabled) {
			g.drawString(model.texts[5], x + menuW / 2 + 4, top + areaH * 2 / 5 + 30, Graphics.HCENTER | Graphics.TOP);

		} else {
			g.drawString(model.texts[6], x + menuW / 2 + 4, top + areaH * 2 / 5 + 30, Graphics.HCENTER | Graphics.TOP);
		}
	}

	void setTintColor(Graphics g, int color, int value) {
		int[] i = new int[] { 0, 0, 0 };
		int c = 0;
		while (c < 3) {
			i[c] = (color >> (c * 8)) & 255;
			i[c] = i[c] + value;
			i[c] = Math.min(255, Math.max(0, i[c]));
			c += 1;
		}
		g.setColor(i[2], i[1], i[0]);
	}

	protected void resetInput() {
		this.keyAction = 0;
		keyCode = 0;
		keyRepeat = 0;
		keyDelay = 0;
	}

	protected int pollKey() {
		int k = 0;
		if (this.keyDelay > 0) {
			this.keyDelay--;
		}
		if (this.keyRepeat > 0) {
			this.keyRepeat--;
		} else if (keyCode != 0) {
			k = keyCode;
			if ((k == -4 || k == -3 || k == -1 || k == -2 || k == KEY_NUM2 || k == KEY_NUM4 || k == KEY_NUM6 || k == KEY_NUM8)
					&& gameMode == STATE_GAME && directionEnabled) {
				int pressState = this.model.pressKey(0, 0, false);
				if (pressState == 4) {
					this.model.hintVisible = false;
				}
			}
			if (this.keyRepeat < 0) {
				this.keyRepeat = 0;
			}
		}
		if (this.keyAction != 0) {
			this.keyAction = 0;
			keyCode = 0;
			this.keyRepeat = 0;
			this.keyDelay = 16;
		}
		return k;
	}

	protected void keyReleased(int rawKey) {
		if (keyCode != 0) {
			this.keyAction = -1;
			if (this.keyDelay <= 0) {
				this.keyDelay = 8;
			}
		}
	}

	protected void keyPressed(int rawKey) {
		if (progress > -1) {
			return;
		}
		byte b;
		int code = mapKey(rawKey);

		if (gameMode == 0 && tick > 1) {
			tick = 1;
		} else if (keyCode != code) {
			if (keyCode != 0 || keyDelay > 0) {
				b = 0;
			} else {
				b = -1;
			}
			keyRepeat = b;
			keyAction = 0;
			keyCode = code;
		}

		if (gameMode == STATE_PAUSED) {
			resumeFromKey(keyCode);
		}
	}

	public int mapKey(int k) {
		int softLeft = -6;
		int softRight = -7;
		int up = -1;
		int down = -2;
		int left = -3;
		int right = -4;
		int fire = -5;
		if (k == softLeft) {
			k = -6;
			return k;
		} else if (k == softRight) {
			k = -7;
			return k;
		} else if (k == up) {
			k = -1;
			return k;
		} else if (k == down) {
			k = -2;
			return k;
		} else if (k == left) {
			k = -3;
			return k;
		} else if (k == right) {
			k = -4;
			return k;
		} else if (k == fire) {
			k = KEY_NUM5;
			return k;
		}
		return k;
	}

	// ---------------------------------------------------------------------
	// 事件处理 (Input Handling)
	// ---------------------------------------------------------------------

	/**
	 * 暂停游戏: 停止音乐并切换到暂停界面
	 */
	protected void pauseGame() {
		playMidi(-1, 0);

		if (gameMode != STATE_PAUSED) {
			savedState = gameMode;
		}

		if (model != null) {
			model.dirtyFlags = 127;
		}
		gameMode = STATE_PAUSED;
		paused = true;

	}

	protected void hideNotify() {
		// 隐藏到后台
		pauseGame();
	}

	protected void showNotify() {
		// 显示到前台
		resumeGame();
	}

	/**
	 * 恢复游戏
	 */
	protected void resumeGame() {
		paused = false;
		if (model != null) {
			model.dirtyFlags = 127;
		}
	}

	// --- Level/Model 数据访问辅助方法 ---

	public int getSpecialCode(int id) {
		int code = spriteFrames[id][spriteFrames[id].length - 1];
		if (code >> 30 == -2) {
			return code;
		}
		return -1;
	}

	/**
	 * 能否进入第 level 章：付费的章节先在购买画面里买下
	 */
	boolean canAdvance(int level) {
		selectedItem = 0;
		if (!TextDialogCanvas.getInstance(this).show(10 + level, model.texts[28], "", formatString(model.texts[29], new String[] { "" + (level + 1) }), 2)) {
			return false;
		}
		currentLevel = (byte) level;
		return true;
	}

	public int getIntAt(int index) {
		if (index < 0 || index >= intTable.length)
			return 0;
		return intTable[index];
	}

	void createMidi(int no) {
		if (!soundEnabled) {
			return;
		}
		try {
			this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + (no + 1) + ".mid"), "audio/midi");
		} catch (Exception e) {
		}
	}

	void playMidi(int no, int loopCount) {
		if (soundEnabled) {
			try {
				if (no != -1) {
					if (midiPlayer == null) {
						createMidi(no);
					} else if (this.midiTrack != no) {
						this.midiPlayer.deallocate();
						this.midiPlayer.close();
						this.midiPlayer = null;
						createMidi(no);
					}
					if (this.midiPlayer.getState() == Player.STARTED) {
						return;
					}
					this.midiTrack = (byte) no;
					this.midiLoops = (byte) loopCount;
					this.midiPlayer.setLoopCount(loopCount);
					this.midiPlayer.prefetch();
					this.midiPlayer.start();
					sleepMs(100);
					return;
				}
				if (this.midiPlayer != null) {
					this.midiPlayer.stop();
					this.midiPlayer.close();
					this.midiPlayer = null;
				}
			} catch (Exception e) {
			}
		} else if (no != -1) {
			this.midiTrack = (byte) no;
			this.midiLoops = (byte) loopCount;
		}
	}

	void resumeFromKey(int keyCode) {
		if (keyCode != 0) {
			resetInput();
			System.gc();
			playMidi(midiTrack, this.midiLoops);
			gameMode = savedState;

			paused = false;
		}
	}

	public void loadSplash() {
		bgColor = 0xFFFFFF; // 默认背景为白色
		try {
			splashImages = new Image[splashNames.length];
			for (int i = 0; i < splashNames.length; i++) {
				splashImages[i] = Image.createImage("/" + splashNames[i] + ".png");
			}
		} catch (IOException e) {
		}

		tick = 5 * splashNames.length;
		while (tick > 0) {

			tick--;
			if (tick <= 0) {
				gameMode = 1;
				loadingPhase = 1;
				break;
			} else {
				sleepMs(500);
			}

			repaintNow();

		}

		for (int i = 0; i < splashImages.length; i++) {
			splashImages[i] = null;
		}
		splashImages = null;
	}

	// 不经包装地抛出任意异常
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
