/*
 * Drawing helpers and the map loader for the shared GameContext; the constructor registers itself
 * as the model's menu. The drawing methods paint panels, sprite frames and digit rows on the
 * canvas, and measure computes a frame's bounds from the canvas's packed sprite and tile tables.
 * loadMap replaces the current map from the resource file, then places the hero and resets the
 * touched tile and progress.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 画面绘制助手：面板、精灵组、数字行，以及地图的读取。
 */
public class GameMenu {
	public GameCanvas owner;
	protected GameContext model;

	public GameMenu(GameCanvas canvas, GameContext context) {
		owner = canvas;
		model = context;
		context.menu = this;
	}

	/** 以 color 填充的面板，边框颜色取 color 的暗色；style 2 再加一道内框 **/
	void drawNinePatch(Graphics g, int x, int y, int w, int h, int color, int borderW, int borderH, int dx, int dy, int style, short[] clip) {
		if (g == null) {
			return;
		}
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		g.setColor(color);
		g.fillRect(x + dx, y + dy, w, h);
		// Each color channel is halved for the border: e.g. 0xFF8040 gives 0x7F4020.
		g.setColor((color >> 1) & 0x7f7f7f);
		g.drawRect(x + dx, y + dy, w - 1, h - 1);
		if (style == 2) {
			g.drawRect(x + dx + 2, y + dy + 2, w - 5, h - 5);
		}
		// The clip is reset to the full screen even when no clip was given.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	void drawBox(Graphics g, int x, int y, int w, int h, int color, int borderW, int borderH, int style, short[] clip) {
		drawNinePatch(g, x, y, w, h, color, borderW, borderH, 0, 0, style, clip);
	}

	/** 画出精灵组 set 的第 frame 帧；没有 Graphics 时什么也不画 **/
	void drawSpriteVector(Graphics g, Vector set, int x, int y, int frame, int part) {
		if (g != null) {
			owner.drawSpriteList(g, set, x, y, frame, part, null);
		}
	}

	/**
	 * 用精灵组的数字帧画一个数：mode 1 把 value 的各位数（第 d 帧为数字 d）从 x 起向左排，
	 * 每位宽 digitW；mode 0 只画第 value 帧。part 为帧中的部件（-1 为全部）。
	 */
	void drawVectorRow(Graphics g, Vector set, int part, int digitW, int value, int x, int y, int gap, int mode, int flags, short[] clip) {
		if (mode == 0) {
			owner.drawSpriteList(g, set, x, y, value, part, clip);
			return;
		}
		// A do-while, so 0 still draws one digit; e.g. 305 draws 5 at x, 0 at x - digitW and 3 at
		// x - 2 * digitW.
		do {
			owner.drawSpriteList(g, set, x, y, value % 10, part, clip);
			x -= digitW;
			value /= 10;
		} while (value > 0);
	}

	/** 返回最宽选项的宽度，widths 填入每项宽度 **/
	int measureOptions(String[] options, int[] widths) {
		int max = 0;
		for (int i = 0; i < options.length; i++) {
			widths[i] = owner.measureText(options[i]);
			max = Math.max(max, widths[i]);
		}
		return max;
	}

	/**
	 * 精灵帧 frame 在 (x, y) 处的外框 {左, 上, 右, 下}；part 为 -1 时量全部部件。
	 */
	void measure(int x, int y, short frame, short[] bounds, int part) {
		int[] data = owner.spriteFrames[frame];
		// The bounds start inverted so the first matching part sets them; with no matching part
		// they stay inverted.
		bounds[0] = bounds[1] = Short.MAX_VALUE;
		bounds[2] = bounds[3] = Short.MIN_VALUE;
		for (int p = 0; p < data.length; p++) {
			// Parts with the sign bit set are skipped. Offsets are stored biased by 512, so a
			// field value of 512 means no offset.
			if ((part < 0 || p == part) && data[p] >> 31 == 0) {
				// Bits 20 to 30 pick the tile, whose width and height are packed into the second
				// of its two tileInfo entries.
				int t = ((data[p] >> 20) & 2047) << 1;
				int w = (owner.tileInfo[t + 1] >> 12) & 4095;
				int h = owner.tileInfo[t + 1] & 4095;
				int cx = x + ((data[p] >> 10) & 1023) - 512;
				int cy = y + (data[p] & 1023) - 512;
				bounds[0] = (short) Math.min(bounds[0], cx - (w >> 1));
				bounds[1] = (short) Math.min(bounds[1], cy - (h >> 1));
				bounds[2] = (short) Math.max(bounds[2], cx - (w >> 1) + w);
				bounds[3] = (short) Math.max(bounds[3], cy - (h >> 1) + h);
			}
		}
	}

	/**
	 * 从 /resFiles.bin 读取地图 map 并替换当前地图，主角站在 (x, y) 面向 dir。记录：s16 图片组，
	 * arr<s16> 格子种类的帧，s16 行数，s16 列数，逐行的格子，s8 角色数与每个角色的
	 * {动画组（-1 为无形的物件，如门）, x, y, 朝向, 物件号, 类型}，s16 脚本组数与每组的 arr<s32> 命令、arr<UTF> 文字
	 * （[0] 为地图自己的脚本，[k] 为物件 k 的）。
	 */
	void loadMap(int map, int x, int y, int dir, boolean keep) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(owner.filesPath));
			// Skips ahead to this map's record using the offsets for section 5.
			dis.skip(owner.sectionOffsets[5][map]);
			model.mapImages = dis.readShort();
			owner.loadSprites(model.mapImages, owner.frameItems, true);
			model.tileFrames = (short[]) owner.readArray(dis, 0, 2);
			byte[][] grid = new byte[dis.readShort()][];
			int columns = dis.readShort();
			for (int i = 0; i < grid.length; i++) {
				grid[i] = (byte[]) owner.readArray(dis, columns, 3);
			}
			model.mapGrid = grid;
			model.units.removeAllElements();
			int count = dis.readByte();
			for (int i = 0; i < count; i++) {
				int set = dis.readByte();
				int tileX = dis.readByte();
				int tileY = dis.readByte();
				Unit unit = new Unit(model);
				// A negative animation group gives a unit with null frames, such as a door.
				unit.allocate(set >= 0);
				unit.initUnit(tileX, tileY, set < 0 ? null : owner.animations[set], set < 0 ? 50 << 4 : owner.animIds[set], dis.readByte(), set);
				unit.attrs[8] = dis.readByte();
				unit.attrs[13] = dis.readByte();
				model.units.addElement(unit);
			}
			// Script group 0 belongs to the map itself, and group k to the object whose attrs[8]
			// is k.
			model.commandSets = new int[dis.readShort()][];
			model.commandStrings = new String[model.commandSets.length][];
			for (int i = 0; i < model.commandSets.length; i++) {
				model.commandSets[i] = (int[]) owner.readArray(dis, 0, 1);
				model.commandStrings[i] = (String[]) owner.readArray(dis, 0, 0);
			}
			dis.close();
		} catch (Exception e) {
		}
		model.mapId = (byte) map;
		model.changeState(2, map, true);
		Unit hero = model.inventory;
		hero.waypoints.removeAllElements();
		hero.attrs[0] = (byte) x;
		hero.attrs[1] = (byte) y;
		// The spawn tile counts as touched, so endTurn does not trigger an object standing there
		// on arrival.
		model.touchedX = x;
		model.touchedY = y;
		model.layoutAt(x, y, hero.stats);
		hero.setAnimation(dir, dir, 0);
		owner.progress = -1;
	}
}
