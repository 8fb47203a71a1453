/*
 * Gives the same position-to-slot mapping as AdSlotConfig, but returns this class's own set of
 * ids. AdSlotProviderFactory picks it when the channel is empty or the package name does not
 * match. Its lookups read only constants; the one mutable field is adProxy, created on first
 * lookup.
 */
package zalverel.adslot;

import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

/**
 * 包名不是 com.vellelor.iReaderFree15 时使用的广告位配置
 */
@Deprecated
public class AdSlotConfigLegacy implements AdSlotProvider {

    public static final String APP_ID = "YOUR_LEGACY_AD_APP_ID";

    // 默认广告位 ID，广告位置未匹配时使用
    public static final String SLOT_ID_DEFAULT = "YOUR_LEGACY_SLOT_ID_DEFAULT";

    // video_book 对应的广告位 ID
    public static final String SLOT_ID_FALLBACK = "YOUR_LEGACY_SLOT_ID_VIDEO_BOOK";

    public static final String SLOT_ID_LOCAL_CHAPTER_END = "YOUR_LEGACY_SLOT_ID_LOCAL_CHAPTER_END";

    public static final String SLOT_ID_VIDEO_CHAPTER_END = "YOUR_LEGACY_SLOT_ID_VIDEO_CHAPTER_END";


    public static final String SLOT_ID_CHAPTER_END_FREE = "YOUR_LEGACY_SLOT_ID_CHAPTER_END_FREE";

    public static final String SLOT_ID_VIDEO_BOOKSHELF = "YOUR_LEGACY_SLOT_ID_VIDEO_BOOKSHELF";

    /**
     * Null until the first getSlotIdByPosition call; after ProxyFactory returns a proxy, that
     * proxy is kept for later calls.
     */
    public AdProxy adProxy;

    private void ensureProxy() {
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public String getBookshelfVideoSlotId() {
        return SLOT_ID_VIDEO_BOOKSHELF;
    }

    @Override
    public String getSlotIdByPosition(String adPosition) {
        ensureProxy();
        // Names are compared exactly, so any other spelling or letter case returns
        // SLOT_ID_DEFAULT. A null adPosition throws NullPointerException.
        switch (adPosition) {
            case "video_bookshelf":
                return SLOT_ID_VIDEO_BOOKSHELF;
            case "video_book":
                return SLOT_ID_FALLBACK;
            case "VIDEO_CHAPTEREND":
                return SLOT_ID_VIDEO_CHAPTER_END;
            case "VIDEO_CHAPTEREND_FREE":
                return SLOT_ID_CHAPTER_END_FREE;
            case "LOCALBOOK_CHAPTEREND":
                return SLOT_ID_LOCAL_CHAPTER_END;
            default:
                return SLOT_ID_DEFAULT;
        }
    }

    /**
     * Equal to what the video_book case returns.
     */
    @Override
    public String getFallbackSlotId() {
        return SLOT_ID_FALLBACK;
    }

    @Override
    public String getDefaultSlotId() {
        return SLOT_ID_DEFAULT;
    }
}
