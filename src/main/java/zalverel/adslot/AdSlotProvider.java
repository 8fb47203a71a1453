package zalverel.adslot;

/**
 * 广告位 ID 提供接口
 *
 * 具体实现由 AdSlotProviderFactory 负责选择。
 *
 * @see zalverel.adslot.AdSlotConfig
 * @see zalverel.adslot.AdSlotConfigLegacy
 * @see zalverel.adslot.AdSlotProviderFactory
 */
@Deprecated
public interface AdSlotProvider {

    /**
     * 广告 AppID
     */
    String getAppId();

    /**
     * 书架视频广告位 ID
     */
    String getBookshelfVideoSlotId();

    /**
     * 根据广告位置获取广告位 ID
     *
     * @param adPosition 广告位置标识（如 VIDEO_CHAPTEREND、video_bookshelf 等）
     * @return 广告位 ID，未匹配时返回默认广告位 ID
     */
    String getSlotIdByPosition(String adPosition);

    /**
     * video_book 对应的广告位 ID
     */
    String getFallbackSlotId();

    /**
     * 默认广告位 ID
     */
    String getDefaultSlotId();
}
