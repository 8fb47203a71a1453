package zalverel.cartoon;

import com.torbedor.iReader.tools.Util;

import java.util.Random;

/**
 * Layout of the comic reader's danmu (comments flying over the page): six lanes of one height
 * with gaps between them, and how long fetched danmu stay fresh.
 */
public class CartoonConfig {

    /** Height of one danmu item. */
    public static final int DANMU_HEIGHT = Util.dipToPixel2(28);
    /** Height and gap of a lane, and the padding above the first one. */
    public static final int DANMU_LANE_HEIGHT = DANMU_HEIGHT;
    public static final int DANMU_LANE_GAP = Util.dipToPixel2(8);
    public static final int DANMU_TOP_PADDING = Util.dipToPixel2(40);
    /** Space kept between two items of one lane. */
    public static final int DANMU_GAP = Util.dipToPixel2(30);

    /** The area of six lanes: the top padding, then a lane and its gap six times. */
    public static final int baseHeight = DANMU_TOP_PADDING;
    public static final int itemHeight = DANMU_LANE_HEIGHT;
    public static final int itemSpacing = DANMU_LANE_GAP;

    /** True when time (ms) is unset or more than maxAge ms ago. */
    public static boolean isExpired(long time, long maxAge) {
        return time <= 0 || System.currentTimeMillis() - time > maxAge;
    }

    /** The start order of the lanes, 0 to count-1 shuffled, so that lanes don't start together. */
    public static int[] getLaneSpeeds(int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }
}
