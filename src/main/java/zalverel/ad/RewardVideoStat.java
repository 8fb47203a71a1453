package zalverel.ad;

import java.util.Map;

/**
 * The reward-video fields of a fee page statistic: where the video would show and whether one
 * was ready (never, with no ad service in this build).
 */
public class RewardVideoStat {

    public static void addVideoParams(Map<String, String> map, String position) {
        map.put("video_pos", position);
        map.put("video_ready", "0");
    }
}
