/*
 * Holds shared layout sizes for a screen designed at 360 by 640 units, plus fixed channel and tag
 * tables. The size fields stay zero until initLayout reads the real display and converts design
 * units through PixelUtil, which reads screenWidth and screenHeight back from here, so initLayout
 * must run before any size is used.
 */
package categoryconfig;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class DisplayConfig {

	public static final float designWidth = 360f;
	public static final float designHeight = 640f;
	public static final float unitScale = 1f;

	public static float screenHeight = 0;
	public static float screenWidth = 0;
	public static int paddedWidth = 0;
	/**
	 * Computed once when the class loads, through Util, unlike the fields that initLayout sets.
	 */
	public static final int leftOffset = Util.dipToPixel2(50);
	public static int statusBarHeight = 0;

	public static final float ratio = 0.6f;
	public static final float scaleFactor = 0.9f;

	/**
	 * channelIds, channelNames and channelCodes are parallel arrays: the same index describes one
	 * channel.
	 */
	public static final int[] channelIds = new int[]{8, 4, 1, 16, 2};
	public static final String[] channelNames = new String[]{"漫画", "出版", "男频", "音频", "女频"};
	public static final int[] channelCodes = new int[]{436, 78, 1, 5, 3};

	/**
	 * Each tag id array must match its name array in length, or PreferManager.buildTags returns
	 * null for that channel.
	 */
	public static final int[] comicTagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
	public static final String[] comicTagNames = new String[]{"恋爱物语", "热血冒险", "玄幻魔幻", "小说改编", "搞笑日常", "青春校园", "悬疑猎奇", "儿童漫画"};

	public static final int[] novelTagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
	public static final String[] novelTagNames = new String[]{"小说传记", "青春励志", "文学社科", "少儿亲子", "历史名著", "国学养生", "考试教辅", "哲学心理", "两性孕产", "经济管理", "休闲美食", "外文", "医学", "理财", "计算机", "健身时尚", "艺术", "政治军事", "宗教", "科普", "旅游"};

	public static final int[] maleTagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
	public static final String[] maleTagNames = new String[]{"都市", "玄幻仙侠", "悬疑", "历史军事", "科幻", "校园", "游戏竞技", "武侠奇幻"};

	public static final int[] audioTagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
	public static final String[] audioTagNames = new String[]{"现代言情", "古代言情", "惊悚/恐怖", "幻想言情", "青春校园", "推理悬疑", "轻小说", "同人作品"};

	public static final int[] femaleTagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
	public static final String[] femaleTagNames = new String[]{"言情小说", "文学社科", "悬疑推理", "穿越武侠", "都市玄幻", "亲子儿童", "官场商战", "历史军事"};

	public static int coverWidth = 0;
	public static int coverHeight = 0;

	public static int cardHeight = 0;

	public static int doubleCoverWidth = 0;

	public static int doubleCoverHeight = 0;
	public static int coverSpan = 0;

	public static int tabHeight;
	public static int tabWidth;

	public static int bannerHeight;

	public static int dividerHeight;
	public static int buttonSize;

	public static float listWidth;
	public static float listHeight;
	public static float arcRadius;

	/**
	 * ringXOffsets and ringYOffsets pair by index into eight offsets around a centre. Axis points
	 * sit at distance listHeight, and diagonal points sit at arcRadius on both axes.
	 */
	public static float[] ringXOffsets;

	public static float[] ringYOffsets;
	public static int iconSize;

	public static ArrayList<String[]> tagNameLists = new ArrayList<>();

	static {

		// The list order is comic, novel, male, female, audio, so callers must index it in that
		// order.
		tagNameLists.add(comicTagNames);
		tagNameLists.add(novelTagNames);
		tagNameLists.add(maleTagNames);
		tagNameLists.add(femaleTagNames);
		tagNameLists.add(audioTagNames);

	}

	/**
	 * 设置控件大小和坐标
	 */
	public static void initLayout() {
		screenHeight = DeviceInfor.DisplayHeight();
		screenWidth = DeviceInfor.DisplayWidth();
		paddedWidth = DeviceInfor.DisplayWidth() + Util.dipToPixel2(100);
		statusBarHeight = PixelUtil.designHeightToPixel(56);
		// Widths scale with screen width: on a 1080-pixel-wide screen, dipToPixel(100) gives
		// 100/360*1080 = 300.
		coverWidth = PixelUtil.dipToPixel(100);
		doubleCoverWidth = coverWidth * 2;
		cardHeight = PixelUtil.dipToPixel(60);
		coverSpan = coverWidth * 2;
		coverHeight = PixelUtil.dipToPixel(40);
		doubleCoverHeight = coverHeight * 2;

		tabWidth = PixelUtil.dipToPixel(86);
		tabHeight = PixelUtil.dipToPixel(98);

		bannerHeight = PixelUtil.dipToPixel(268);

		dividerHeight = PixelUtil.dipToPixel(7);

		buttonSize = PixelUtil.dipToPixel(44);
		iconSize = PixelUtil.dipToPixel(35);
		// On a 1080 by 1920 screen, coverHeight 120 plus cardHeight 180 minus
		// designHeightToPixel(10) = 30 gives 270, used for both list sides.
		listWidth = (coverHeight + cardHeight - PixelUtil.designHeightToPixel(10));
		listHeight = listWidth;

		arcRadius = 0.77894735f * listHeight;

		// Index 0 sits at (0, listHeight), index 2 at (listHeight, 0), and so on every 45 degrees
		// around the ring; with listHeight 270, arcRadius is about 210.
		ringXOffsets = new float[]{0, arcRadius, listHeight, arcRadius, 0, -arcRadius, -listHeight, -arcRadius};
		ringYOffsets = new float[]{listHeight, arcRadius, 0, -arcRadius, -listHeight, -arcRadius, 0, arcRadius};
	}
}
