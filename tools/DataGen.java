/*
 * Writes the binary resource files the game loads: resDataSets.bin, resimg.png, in-fun.png,
 * resFiles.bin, resUI.bin, res.png and 1.mid, all big-endian through DataOutputStream. main first
 * builds tiles, frames and sprite sets in the static lists, using each item's list index as its
 * id, then writes the tables that refer to them. Every frame() call must come before res.png
 * writes the frame list, and every set() before resUI.bin is written. Maps and script commands are
 * packed by the small encoders near the end.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 生成游戏读取的资源文件（/res.png, /resUI.bin, /resimg.png, /in-fun.png, /1.mid），
 * 格式与 GameCanvas 的读取代码一致，全部为大端序。图片是单色的空白占位图。
 * 用法: java tools/DataGen.java [输出目录，默认 src/main/resources]
 */
public class DataGen {
	// 占位图的颜色，一张图一种颜色
	static final int[] COLORS = { 0x304060, 0xC0C0C0, 0xFFD040, 0x60A040, 0x806040, 0x3060E0, 0xE04040 };

	/**
	 * The list index is the tile id that frame parts refer to, and res.png writes the entries in
	 * this order.
	 */
	static final List<int[]> tiles = new ArrayList<>(); // {图, x, y, 宽, 高}
	/**
	 * Each entry holds one packed int per part, and its list index is the frame id.
	 */
	static final List<int[]> frames = new ArrayList<>(); // 每帧若干部件
	/**
	 * Sets never passed to set() stay null and are written as empty arrays.
	 */
	static final int SETS = 23;
	static final short[][] setImages = new short[SETS][];
	static final short[][] setFrames = new short[SETS][];

	static int tile(int image, int w, int h) {
		tiles.add(new int[] { image, 0, 0, w, h });
		// Ids follow call order, so picture is 0 and face 13 in main; x and y are always 0.
		return tiles.size() - 1;
	}

	/** 部件: {瓦片, dx, dy} ... **/
	static short frame(int... parts) {
		int[] f = new int[parts.length / 3];
		for (int i = 0; i < f.length; i++) {
			// The tile id goes from bit 20, and dx and dy plus 512 go in two 10-bit fields, so
			// offsets must lie in -512 to 511. frame(arrow, -8, 0) with arrow = 5 packs 5 << 20 |
			// 504 << 10 | 512 = 5759488. A trailing partial triple is dropped.
			f[i] = parts[i * 3] << 20 | (parts[i * 3 + 1] + 512) << 10 | (parts[i * 3 + 2] + 512);
		}
		frames.add(f);
		return (short) (frames.size() - 1);
	}

	static void set(int index, short[] images, short... frameIds) {
		setImages[index] = images;
		setFrames[index] = frameIds;
	}

	static short[] imgs(int... ids) {
		short[] s = new short[ids.length];
		for (int i = 0; i < ids.length; i++) {
			s[i] = (short) ids[i];
		}
		return s;
	}

	static String lines(String... s) {
		return String.join("\n", s);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		// --- 瓦片 ---
		int picture = tile(0, 160, 100);
		int dot = tile(1, 8, 8);
		int lit = tile(2, 8, 8);
		int glyph = tile(1, 5, 8);
		int icon = tile(1, 12, 12);
		int arrow = tile(2, 6, 6);
		int banner = tile(1, 200, 24);
		int grass = tile(3, 16, 16);
		int wall = tile(4, 16, 16);
		int[] bodies = { tile(5, 12, 14), tile(6, 12, 14), tile(0, 12, 14) };
		int mark = tile(1, 4, 4);
		int face = tile(5, 32, 32);

		// --- 精灵组 ---
		set(0, imgs(0), frame(picture, 0, 0));
		set(1, imgs(0), frame(picture, 0, 0));
		short[] digits = new short[12];
		for (int d = 0; d < 12; d++) {
			digits[d] = frame(glyph, 0, 0, arrow, -8, 0, arrow, 8, 0);
		}
		set(4, imgs(1, 2), digits);
		set(7, imgs(2), frame(arrow, 0, 0));
		set(8, imgs(2), frame(arrow, 0, 0));
		set(9, imgs(2), frame(arrow, 0, 0));
		// 标题菜单：七个点，光标点在第 i 个
		int[] dots = new int[21];
		short[] cursor = new short[7];
		// dots holds seven {dot, x, 0} parts with x = 3, 13, ..., 63, making the one frame of set
		// 19, while cursor frame i puts the lit tile on dot i's x.
		for (int i = 0; i < 7; i++) {
			dots[i * 3] = dot;
			dots[i * 3 + 1] = 3 + i * 10;
			cursor[i] = frame(lit, 3 + i * 10, 0);
		}
		set(11, imgs(2), cursor);
		set(18, imgs(1), frame(dot, 0, 0));
		set(19, imgs(1), frame(dots));
		set(21, imgs(1), frame(banner, 0, 40));
		// 面板装饰（第 0 帧 22 个部件）与软键标签、滚动箭头（第 4 帧）
		int[] deco = new int[66];
		for (int i = 0; i < 22; i++) {
			deco[i * 3] = icon;
		}
		short plain = frame(icon, 0, 0);
		set(22, imgs(1, 2), frame(deco), plain, plain, plain, frame(icon, 0, 0, icon, 0, 0, arrow, 0, 0, arrow, 0, 0));

		// --- 字符串表 ---
		String[] texts = new String[131];
		// Filling with "-" leaves no null, which String.join would write as the word null. Each
		// entry becomes one line of strings[1], so no entry may hold a newline.
		Arrays.fill(texts, "-");
		texts[0] = "声音设置";
		texts[2] = "空";
		texts[4] = "声音";
		texts[5] = "开";
		texts[6] = "关";
		texts[7] = "队伍";
		texts[8] = "物品";
		texts[9] = "技能";
		texts[10] = "地图";
		texts[11] = "告示";
		texts[12] = "需要%0点，现有%1点";
		texts[13] = "游戏菜单";
		texts[14] = "状态";
		texts[15] = "技能组";
		texts[16] = "物品";
		texts[17] = "存档";
		texts[18] = "声音";
		texts[19] = "帮助";
		texts[20] = "回到标题";
		texts[21] = "等级%0 经验%1/%2$攻击%3 防御%4$速度%5 体力%6"; // $ 换行（文字表按行分开）
		texts[22] = "什么也没有。";
		texts[23] = "已经存档。";
		texts[24] = "这个存档位是空的。";
		texts[25] = "第%0章 等级%1 %2";
		texts[26] = "速度模式";
		texts[27] = "速度模式让走路快一倍，需要购买（两次扣费）。按确定键购买，按右软键返回。";
		texts[28] = "新的一章";
		texts[29] = "第%0章需要购买（两次扣费）。按确定键购买，按右软键返回。";
		texts[51] = "速度切换";
		texts[53] = "游戏暂停";
		texts[54] = "按任意键继续";
		String[] tips = { "方向键走动，再按一次同方向才会迈步。", "按确定键与面前的人说话。", "左软键打开游戏菜单。",
				"按1键查看最近的状态消息。", "按#键切换速度模式。", "记得经常存档。", "商店里可以用金币购买物品。", "有的门通往另一张地图。",
				"物品堆叠有上限。", "经验足够时会升级。", "升级后各项能力都会提高。", "不同的组有不同的技能。", "有些人第二次说话会说别的。",
				"选择题的答案会影响结果。", "剧情中请耐心等待。", "章末可以进入下一章。", "暂停后按任意键继续。", "可以在菜单里关闭声音。" };
		System.arraycopy(tips, 0, texts, 55, tips.length);
		texts[103] = "状态";
		texts[112] = "小猫";
		texts[113] = "小白";
		texts[114] = "小黑";
		texts[117] = "升到";
		texts[118] = "级！";
		texts[122] = "数量已满。";
		texts[128] = "数量";
		texts[129] = "金币不足。";
		texts[130] = "已经卖完了。";

		String[] strings = new String[8];
		strings[0] = lines("新游戏", "继续游戏", "声音", "帮助", "关于", "速度模式", "退出");
		strings[1] = String.join("\n", texts);
		strings[2] = "小猫历险记\n\n一个关于小猫和朋友们的角色扮演游戏。小猫从家乡出发，走过村庄与森林，"
				+ "和遇到的人们交谈，收集物品，学习技能，一步步成长。\n\n制作：游戏开发组\n程序：游戏开发组\n美术：游戏开发组\n"
				+ "音乐：游戏开发组\n\n感谢您的游玩！\n\n版本 1.0";
		strings[3] = "游戏说明\n\n方向键：转身；再按同一方向：走动。\n确定键（5）：与面前的人或物件互动。\n"
				+ "左软键：打开游戏菜单，可查看状态、物品，存档，调整声音。\n1 键：查看最近的状态消息。\n井号键：切换速度模式。\n\n"
				+ "对话时按确定键翻页。选择题用上下键选择，确定键确认。商店里用金币购买物品，每件物品的价格各不相同。"
				+ "物品堆叠有上限，满了就拿不下了。打败困难、完成任务可以获得经验，经验足够就会升级，升级后各项能力都会提高。\n\n"
				+ "每一章结束时，可以选择进入下一章。记得经常存档，存档可以在标题菜单的继续游戏里读取。";
		strings[4] = lines("%0", "载入中", "", "无法开始新游戏。", "本章完成！", "下一章尚未开放。", "", "", "", "本章结束，进入下一章吗？",
				"", "UpdateNotice", "发现新版本。", "", "", "", "", "按任意键开始");
		strings[5] = "";
		strings[6] = "";
		strings[7] = lines("存档一", "存档二");

		// --- /resDataSets.bin：数据表（res.png 第 1 段为各表的偏移） ---
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(dataOut);
		// Each offset is the byte position where a table starts in resDataSets.bin; res.png stores
		// them as its section 1.
		int[] dataOffsets = new int[5];
		// 0 可叠加物品：名称、图标
		dataOffsets[0] = data.size();
		dataSet(data, new String[] { "名称", "图标" }, rows(30, "果子", 1));
		// 1 物品：名称、图标、种类……格数（第 10 项，不超过 4）
		dataOffsets[1] = data.size();
		dataSet(data, new String[] { "名称", "图标", "种类", "-", "-", "-", "-", "-", "-", "-", "格数" }, rows(40, "物品", 10));
		// 2 角色类型的基本能力（第 5-8 项：攻击、防御、速度、体力）
		dataOffsets[2] = data.size();
		dataSet(data, new String[] { "名称", "-", "-", "-", "-", "攻击", "防御", "速度", "体力" },
				new Object[][] { { "小猫", 0, 0, 0, 0, 10, 8, 6, 20 }, { "小白", 0, 0, 0, 0, 12, 6, 8, 18 }, { "小黑", 0, 0, 0, 0, 8, 10, 6, 24 } });
		// 3 各组的能力倍数（十分之一）
		dataOffsets[3] = data.size();
		int[][] mult = { { 10, 10, 10, 10 }, { 10, 10, 20, 10 }, { 15, 10, 10, 10 }, { 10, 15, 10, 10 }, { 10, 10, 15, 10 }, { 10, 10, 10, 15 },
				{ 12, 12, 12, 12 }, { 20, 10, 10, 10 } };
		String[] groups = { "普通", "疾行", "力量", "坚守", "灵巧", "耐力", "均衡", "猛攻" };
		Object[][] multRows = new Object[8][];
		for (int g = 0; g < 8; g++) {
			multRows[g] = new Object[] { groups[g], mult[g][0], mult[g][1], mult[g][2], mult[g][3] };
		}
		dataSet(data, new String[] { "名称", "攻击", "防御", "速度", "体力" }, multRows);
		// 4 技能条目：名称、威力、消耗、等级、范围、命中、公式（首项/a%b%c/…）、类别
		dataOffsets[4] = data.size();
		// Entry id gets power 5 + id, cost 2 + id % 3, level 1 + id % 5, range id % 2, hit 80 + id
		// % 10, and a formula only when id is a multiple of 4. Id 7 gives 12, 3, 3, 1, 87 and an
		// empty formula.
		Object[][] entries = new Object[26][];
		for (int id = 0; id < entries.length; id++) {
			entries[id] = new Object[] { "技能" + id, 5 + id, 2 + id % 3, 1 + id % 5, id % 2, 80 + id % 10, id % 4 == 0 ? "1/2%3%4/5%6%7" : "", id };
		}
		dataSet(data, new String[] { "名称", "威力", "消耗", "等级", "范围", "命中", "公式", "类别" }, entries);
		write(dir, "resDataSets.bin", dataOut.toByteArray());

		// --- /resimg.png：每条记录为 s16 长度加一张 PNG ---
		ByteArrayOutputStream imgOut = new ByteArrayOutputStream();
		DataOutputStream img = new DataOutputStream(imgOut);
		int[] imageOffsets = new int[COLORS.length];
		for (int i = 0; i < COLORS.length; i++) {
			imageOffsets[i] = img.size();
			byte[] png = png(COLORS[i], 240, 320);
			img.writeShort(png.length);
			img.write(png);
		}
		write(dir, "resimg.png", imgOut.toByteArray());
		write(dir, "in-fun.png", png(0xFFFFFF, 120, 80));

		// --- /resFiles.bin：地图（格式见 GameMenu.loadMap） ---
		set(12, imgs(0, 1, 2, 3, 4, 5, 6), frame(grass, 0, 0));
		ByteArrayOutputStream mapOut = new ByteArrayOutputStream();
		DataOutputStream maps = new DataOutputStream(mapOut);
		int[] mapOffsets = new int[2];
		// Frame ids for the two cell looks, grass and wall, passed to map() as its kinds array.
		short[] kinds = { frame(grass, 0, 0), frame(wall, 0, 0) };
		// 地图 0：24x24 的村子，四周是墙，中间一道有缺口的墙
		mapOffsets[0] = maps.size();
		// Walls are inclusive rectangles: x 16 in rows 2 to 9 and 12 to 21, leaving rows 10 and 11
		// open, plus row 4 from x 4 to 7. Each actor row is {animation group, x, y, facing, object
		// number, last field}, with -1 as the group for the door, and script k belongs to object
		// k.
		map(maps, kinds, 24, 24, new int[][] { { 16, 2, 16, 9 }, { 16, 12, 16, 21 }, { 4, 4, 7, 4 } },
				new int[][] { { 2, 6, 8, 0, 1, 2 }, { 2, 19, 6, 3, 2, 3 }, { 2, 10, 14, 0, 3, 4 }, { -1, 12, 20, 0, 4, 0 }, { 1, 4, 16, 0, 5, 8 },
						{ 2, 14, 12, 3, 6, 9 } },
				new int[][] { {},
						// 1 阿明：第一次带头像与标题说两行，之后说另一句
						{ cmd(5, 1, 0, text(0, 1)), cmd(5, 1, 3, state(0, 1, 2)), cmd(5, 2, 0, text(1, 2)) },
						// 2 小红：是非题，两种回答
						{ cmd(5, 0, 11, question(0, 0, 0, 0)), cmd(9, 0, 0, text(1, 2)), cmd(10, 0, 0, text(2, 2)) },
						// 3 老王：给 60 个果子（可叠加，满了就拿不下）
						{ cmd(5, 0, 0, text(0, 2)), cmd(5, 0, 6, item(1, 60, 4)), cmd(5, 0, 0, text(1, 2)) },
						// 4 通往屋子的门
						{ cmd(4, 0, 1, mapChange(1, 8, 17, 2)) },
						// 5 闲逛的人
						{},
						// 6 老师：经验 500（全队）、状态消息、30 点
						{ cmd(5, 0, 0, text(0, 2)), cmd(5, 0, 6, item(0, 50, 8)), cmd(5, 0, 8, 1 << 14 | 8 << 9), cmd(5, 0, 6, item(0, 3, 9)) } },
				new String[][] { {}, { "@0101$02阿明:你好！我是阿明。\n^阿明:村子南边有一扇门。", "^阿明:又见面了！" },
						{ "你喜欢这个村子吗？", "^小红:太好了！", "^小红:真可惜。" }, { "^老王:送你六十个果子。", "^老王:拿好了。" }, {}, {},
						{ "^老师:我来教你们。", "你们跟老师学习了。" } });
		// 地图 1：16x20 的屋子；第一次进来时有一段剧情
		mapOffsets[1] = maps.size();
		int[] shop = new int[11];
		int[] shelf = new int[2];
		// Slot s uses filter s + 2, buys item 10 + s and marks purchased[s] with the kind-6
		// sub-command. Slot 3, for example, puts cmd(9, 5, 6, item(13, 1, 1)) in shop[7] and the
		// mark for 3 in shop[8]. The shelf adds slot 5 with item 15.
		shop[0] = cmd(4, 0, 10, sub(5, 0, 0, 0));
		for (int slot = 0; slot < 5; slot++) {
			shop[1 + slot * 2] = cmd(9, slot + 2, 6, item(10 + slot, 1, 1));
			shop[2 + slot * 2] = cmd(9, slot + 2, 10, sub(6, 0, slot, 0));
		}
		shelf[0] = cmd(9, 2, 6, item(15, 1, 1));
		shelf[1] = cmd(9, 2, 10, sub(6, 0, 5, 0));
		// Map 1 has one wall, row 10 from x 2 to 13. Its script 0 runs for the map itself: all its
		// commands carry filter 1 and the last sets cellData[1][0] to 2, so after one run the
		// scene no longer matches. walk(7, 0, 7, 14) moves the actor whose last field is 7.
		map(maps, kinds, 16, 20, new int[][] { { 2, 10, 13, 10 } },
				new int[][] { { 2, 4, 6, 0, 1, 5 }, { -1, 1, 1, 0, 2, 0 }, { 2, 12, 3, 0, 3, 6 }, { 1, 5, 14, 0, 4, 7 }, { -1, 8, 18, 0, 5, 0 } },
				new int[][] {
						// 地图自己的脚本：黑条、阿花走过来说话、黑条收起、幕布合上又拉开，只演一次
						{ cmd(4, 1, 4, special(6, 0, 1, 0)), cmd(4, 1, 2, walk(7, 0, 7, 14)), cmd(4, 1, 0, text(0, 2)), cmd(4, 1, 4, special(6, 1, 1, 0)),
								cmd(4, 1, 10, sub(3, 0, 0, 0)), cmd(4, 1, 10, sub(3, 1, 0, 0)), cmd(4, 1, 3, state(1, 0, 2)) },
						// 1 店主：碰他就开店，每格 (格+1)*10 金币，买下的格子记在 purchased
						shop,
						// 2 店里的第二排货
						shelf,
						// 3 长老：章末
						{ cmd(5, 0, 0, text(0, 2)), cmd(5, 0, 4, special(7, 0, 0, 0)) },
						// 4 阿花
						{},
						// 5 回村子的门
						{ cmd(4, 0, 1, mapChange(0, 12, 19, 2)) } },
				new String[][] { { "^阿花:欢迎来到屋子里！" }, {}, {}, { "^长老:这一章就到这里了。" }, {}, {} });

		// --- /resUI.bin：每组为 arr<s16> 图片号、arr<s16> 帧号 ---
		ByteArrayOutputStream uiOut = new ByteArrayOutputStream();
		DataOutputStream ui = new DataOutputStream(uiOut);
		int[] setOffsets = new int[SETS];
		for (int i = 0; i < SETS; i++) {
			// Each set is two length-prefixed short arrays, images then frames, and setOffsets[i]
			// is where set i starts; an unset set writes two zero counts.
			setOffsets[i] = ui.size();
			shorts(ui, setImages[i]);
			shorts(ui, setFrames[i]);
		}
		write(dir, "resUI.bin", uiOut.toByteArray());

		// --- /res.png ---
		ByteArrayOutputStream resOut = new ByteArrayOutputStream();
		DataOutputStream res = new DataOutputStream(resOut);
		// Sections 1, 3, 4 and 5 hold the data, image, sprite-set and map offsets, while 0 and 2
		// are empty.
		int[][] sections = { null, dataOffsets, null, imageOffsets, setOffsets, mapOffsets };
		// The header int holds the section count in its top byte, 6 << 24 = 0x06000000, and null
		// sections are written as a zero count.
		res.writeInt(sections.length << 24);
		for (int[] s : sections) {
			ints(res, s);
		}
		res.writeUTF("res");
		res.writeShort(strings.length);
		for (String s : strings) {
			res.writeUTF(s);
		}
		ints(res, null); // widths
		ints(res, null); // intTable：全局脚本
		shorts(res, null);
		res.writeShort(tiles.size());
		for (int[] t : tiles) {
			// The image id goes in the top byte, and x and y plus 2048 go in 12-bit fields; the
			// second int is w << 12 | h. The grass tile gives 3 << 24 | 2048 << 12 | 2048 and 16
			// << 12 | 16 = 65552.
			res.writeInt(t[0] << 24 | (t[1] + 2048) << 12 | (t[2] + 2048));
			res.writeInt(t[3] << 12 | t[4]);
		}
		// 角色动画组：0 主角，1 闲逛的人，2 站着的人；各 8 组帧：0-3 站着面向 d，4-7 面向 d 行走
		short[][][] anims = new short[bodies.length + 1][8][];
		for (int a = 0; a < bodies.length; a++) {
			for (int d = 0; d < 4; d++) {
				// The marker sits 5 pixels toward the facing: down for 0, right for 1, up for 2,
				// left for 3.
				int mx = d == 1 ? 5 : d == 3 ? -5 : 0;
				int my = d == 0 ? 5 : d == 2 ? -5 : 0;
				short stand = frame(bodies[a], 0, 0, mark, mx, my);
				anims[a][d] = new short[] { stand };
				anims[a][4 + d] = new short[] { stand, frame(bodies[a], 0, -2, mark, mx, my - 2) };
			}
		}
		// 动画组 3：对话的头像与效果动画，8 组帧
		for (int i = 0; i < 8; i++) {
			anims[3][i] = new short[] { frame(face, 16, 0, mark, 10 + i, 4), frame(face, 16, 0) };
		}
		// Written only after the animation frames above exist; a frame() call after this point
		// would be missing from res.png.
		res.writeShort(frames.size());
		for (int[] f : frames) {
			ints(res, f);
		}
		// 动画的数据字：0-3 位种类，4-9 位类别（0 站着，1 闲逛），10-13 位速度（像素/回合）
		int[] animData = { 6 << 10, 2 << 10 | 1 << 4, 2 << 10, 20 << 4 };
		// Each group writes its data word, a byte count of frame lists, then each list as a short
		// array.
		res.writeByte(anims.length);
		for (int a = 0; a < anims.length; a++) {
			res.writeInt(animData[a]);
			res.writeByte(anims[a].length);
			for (short[] f : anims[a]) {
				shorts(res, f);
			}
		}
		write(dir, "res.png", resOut.toByteArray());
		write(dir, "resFiles.bin", mapOut.toByteArray());

		// --- /1.mid：无声的 MIDI 占位 ---
		write(dir, "1.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
				(byte) 0xFF, 0x2F, 0 });
	}

	// --- 脚本命令（布局见 Renderer 的注释） ---
	static int cmd(int trigger, int filter, int opcode, int payload) {
		// Triggers of 8 or more, such as 9 and 10, set the sign bit, so the command int is
		// negative but keeps all its fields.
		return trigger << 28 | filter << 24 | opcode << 20 | payload;
	}

	static int text(int index, int style) {
		return index << 14 | style << 10;
	}

	static int mapChange(int map, int x, int y, int dir) {
		// x takes bits 8 to 13 and y bits 2 to 7, so both stay below 64; mapChange(1, 8, 17, 2) =
		// 16384 + 2048 + 68 + 2 = 18502.
		return map << 14 | x << 8 | y << 2 | dir;
	}

	static int state(int map, int slot, int value) {
		return map << 12 | slot << 4 | value;
	}

	static int item(int id, int amount, int kind) {
		// The +100 lets negative amounts down to -100 fit the 8-bit field in bits 4 to 11.
		return id << 12 | (amount + 100) << 4 | kind;
	}

	static int question(int text, int reqType, int reqId, int reqCount) {
		return text << 15 | reqType << 12 | reqId << 5 | reqCount;
	}

	static int sub(int kind, int target, int value, int mode) {
		return kind << 16 | target << 11 | value << 3 | mode;
	}

	static int special(int kind, int target, int a, int b) {
		return kind << 17 | target << 12 | a << 6 | b;
	}

	static int walk(int unit, int mode, int x, int y) {
		return unit << 14 | mode << 12 | x << 6 | y;
	}

	/**
	 * 一张地图：四周是墙，walls 为 {x1, y1, x2, y2} 的墙段，actors 为 {动画组, x, y, 朝向, 物件号, 类型}。
	 * 脚本组：[0] 地图自己的，[k] 物件 k 的，各有命令与文字。
	 */
	static void map(DataOutputStream out, short[] kinds, int w, int h, int[][] walls, int[][] actors, int[][] scripts, String[][] texts)
			throws IOException {
		out.writeShort(12);
		shorts(out, kinds);
		// The grid is written with height before width, then one byte per cell, row by row.
		out.writeShort(h);
		out.writeShort(w);
		byte[][] grid = new byte[h][w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Border cells and every wall cell get 0x81, all others 0.
				grid[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0x81 : 0);
			}
		}
		for (int[] wall : walls) {
			for (int y = wall[1]; y <= wall[3]; y++) {
				for (int x = wall[0]; x <= wall[2]; x++) {
					grid[y][x] = (byte) 0x81;
				}
			}
		}
		for (byte[] row : grid) {
			out.write(row);
		}
		out.writeByte(actors.length);
		for (int[] a : actors) {
			for (int v : a) {
				out.writeByte(v);
			}
		}
		out.writeShort(scripts.length);
		for (int i = 0; i < scripts.length; i++) {
			ints(out, scripts[i]);
			// texts needs an entry for every script index, even an empty one, or this line throws.
			out.writeShort(texts[i].length);
			for (String t : texts[i]) {
				out.writeUTF(t);
			}
		}
	}

	/** n 行：名称 name + 行号，其余各项为行号 % 5（第 10 项为 0 到 2） **/
	static Object[][] rows(int n, String name, int last) {
		Object[][] r = new Object[n][last + 1];
		for (int i = 0; i < n; i++) {
			r[i][0] = name + i;
			for (int k = 1; k <= last; k++) {
				r[i][k] = k == 10 ? i % 3 : i % 5;
			}
		}
		return r;
	}

	/**
	 * 一张数据表：s16 项数 P，s16 行数 R，P 个项名，P 个键（0-7 位类型，0 为字符串；8-15 位列；
	 * 16-23 位起始位；24-31 位位数），s16 字符串列数 S，s16 整数列数 I，每行 S 个字符串与 I 个整数。
	 */
	static void dataSet(DataOutputStream out, String[] props, Object[][] rows) throws IOException {
		out.writeShort(props.length);
		out.writeShort(rows.length);
		for (String p : props) {
			out.writeUTF(p);
		}
		int strings = 0;
		int numbers = 0;
		// Column types and keys come from rows[0] alone, so every row must put strings and numbers
		// in the same columns, and its width must equal props.length to give P keys; an empty rows
		// array throws here. A string column's key is s << 8, and the third number column gets 32
		// << 24 | 2 << 8 | 1.
		for (Object v : rows[0]) {
			out.writeInt(v instanceof String ? strings++ << 8 : 32 << 24 | numbers++ << 8 | 1);
		}
		out.writeShort(strings);
		out.writeShort(numbers);
		for (Object[] row : rows) {
			for (Object v : row) {
				if (v instanceof String) {
					out.writeUTF((String) v);
				}
			}
			for (Object v : row) {
				if (!(v instanceof String)) {
					out.writeInt((Integer) v);
				}
			}
		}
	}

	static void ints(DataOutputStream out, int[] a) throws IOException {
		// null and an empty array give the same zero count.
		out.writeShort(a == null ? 0 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	static void shorts(DataOutputStream out, short[] a) throws IOException {
		out.writeShort(a == null ? 0 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	static byte[] png(int color, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void write(File dir, String name, byte[] data) throws IOException {
		// The file is replaced if it already exists and is closed even when the write fails.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
