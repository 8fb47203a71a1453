/*
 * Keeps free-mode state in step across FreeModeFetcher, FreeModeStorage and an in-memory
 * FreeAdConfig cache. loadFreeInfo and setFreeMode call the fetcher; on success they cache the
 * returned config and persist its fields through applyFreeInfo before forwarding to the caller,
 * and failures are forwarded without touching state. The expiry, in seconds, lives in expireTime
 * and is also stored encrypted with AesCipher under a key built on the first write; getExpireTime
 * decrypts the stored copy while expireTime is still -1. Status checks combine the stored free-ad
 * flag with that expiry, compared against core's millisecond clock, and most other methods read or
 * write a single store value or cached field.
 */
package app.freemode;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;

import app.util2.AesCipher;
import app.util2.ReviewBlocker;
import app.util2.StringUtils;

/**
 * 免费模式管理器，负责免费模式状态管理、过期判断、配置获取
 */
public class FreeModeManager implements FreeModeService {

    public FreeModeFetcher fetcher = new FreeModeFetcher();
    public FreeModeStorage store = new FreeModeStorage();
    /**
     * 缓存的免费模式配置信息
     */
    public FreeAdConfig cachedInfo;
    /**
     * 免费模式到期时间戳（秒）
     */
    public int expireTime = -1;
    /**
     * 加密密钥
     */
    public String cryptoKey;

    // ==================== 时间判断 ====================

    /**
     * 到期时间是否晚于当前时间
     */
    private boolean isExpired() {
        // True only while the expiry second is still after now. The millisecond clock is divided
        // by 1000 first, e.g. a clock of 5000 ms gives 5 s, so expiry 6 returns true and 5 returns
        // false. A clock of 0 or less always returns false.
        return currentTime() > 0 && getExpireTime() > (currentTime() / 1000);
    }

    /**
     * 当前时间戳（毫秒）
     */
    private long currentTime() {
        return core.getTimeStamp();
    }

    /**
     * 获取免费模式到期时间（秒），首次从本地存储解密读取
     */
    private int getExpireTime() {
        // -1 marks "not loaded"; updateFreeMode and applyFreeInfo set expireTime directly, so the
        // stored copy is read only before either of them has run.
        if (expireTime == -1) {
            String expireStr = store.getExpireDateFreeMode();
            if (!StringUtils.isNullString(expireStr)) {
                try {
                    // Decrypts with the current cryptoKey, which this class sets only in
                    // updateFreeMode and applyFreeInfo. A decrypt or parse failure is caught and
                    // leaves -1, so the read is tried again on the next call.
                    String timeStr = AesCipher.decrypt(expireStr, cryptoKey);
                    if (!StringUtils.isNullString(timeStr)) {
                        expireTime = Integer.parseInt(timeStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return expireTime;
    }

    // ==================== 公开状态接口 ====================

    public int getCurrentMode() {
        return store.getFreeMode();
    }

    public boolean shouldShowRewardVideo() {
        return store.isFreeModeActive();
    }

    @Override
    public void loadFreeInfo(final LoadCallback callback) {
        fetcher.fetchFreeInfo(new LoadCallback() {
            @Override
            public void onLoadFail() {
                if (callback != null) {
                    callback.onLoadFail();
                }
            }

            @Override
            public void onLoadSuccess(FreeAdConfig info) {
                // The result is cached and persisted before the caller's callback runs, so the
                // caller already sees the new state.
                setCachedInfo(FreeModeManager.this, info);
                applyFreeInfo(info);
                if (callback != null) {
                    callback.onLoadSuccess(info);
                }
            }
        });
    }

    @Override
    public void setFreeMode(int mode, final SetCallback callback) {
        fetcher.postFreeMode(mode, new SetCallback() {
            @Override
            public void onFail(String msg) {
                if (callback != null) {
                    callback.onFail(msg);
                    // The server message is toasted only when a caller callback exists and the
                    // message is non-empty.
                    if (!TextUtils.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                }
            }

            @Override
            public void onSuccess(FreeAdConfig info) {
                setCachedInfo(FreeModeManager.this, info);
                applyFreeInfo(info);
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        });
    }

    /**
     * Writes the same fields as applyFreeInfo, but from explicit values; mode goes into the
     * free-ad flag that isFreeModeActive and canShowFreeAd compare with 1.
     */
    public void updateFreeMode(int mode, String expireDateStr, int expireTimestamp) {
        // 存储状态值
        store.setFreeAd(mode);
        // 存储原始到期日期字符串
        store.setExpireDateStr(expireDateStr);
        // 更新过期时间
        expireTime = expireTimestamp;
        // 加密后存储时间戳
        if (StringUtils.isNullString(cryptoKey)) {
            cryptoKey = buildCryptoKey();
        }
        // If encryption throws, expireTime in memory already holds the new value while the stored
        // encrypted copy keeps its old one.
        try {
            String encrypted = AesCipher.encrypt(String.valueOf(expireTime), cryptoKey);
            store.setExpireDateFreeMode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFreeModeType() {
        return store.getRecommendDialogTime();
    }

    public void setCurrentMode(int mode) {
        store.setFreeMode(mode);
    }

    /**
     * 保存退出弹窗时间
     */
    public void clearFreeMode() {
        store.saveExitDialogTime();
    }

    // ==================== 状态存取方法 ====================

    /**
     * 设置当前免费模式
     */
    public void setCurrentFreeMode(int mode) {
        store.setCurrentFreeMode(mode);
    }

    /**
     * 获取本地存储的退出弹窗时间
     */
    public int getStoredFreeMode() {
        return store.getExitDialogTime();
    }

    /**
     * 获取配置中的url，无缓存时取本地存储
     */
    public String getExpireDateStr() {
        // The cached config wins; applyFreeInfo stores the same url, so the fallback returns the
        // value it last stored.
        return cachedInfo != null ? cachedInfo.url : store.getFreeAdUrl();
    }

    /**
     * 获取免费模式原始状态值
     */
    public int getFreeModeCode() {
        return store.getFreeModeCode();
    }

    /**
     * 缓存免费信息到内存
     */
    public static FreeAdConfig setCachedInfo(FreeModeManager manager, FreeAdConfig info) {
        manager.cachedInfo = info;
        return info;
    }

    /**
     * 获取内存中缓存的免费信息
     */
    public FreeAdConfig getCachedInfo() {
        return cachedInfo;
    }

    /**
     * 是否可以显示免费广告
     */
    public boolean canShowFreeAd() {
        // 免费开关打开且未到期，或者被审核屏蔽
        return (store.getFreeAd() == 1 && isExpired())
                || ReviewBlocker.getInstance().isSecondGroupBlocked();
    }

    /**
     * 存储服务端获取的免费模式信息到本地存储
     */
    public void applyFreeInfo(FreeAdConfig info) {
        // A null config leaves store, expireTime and cryptoKey untouched.
        if (info == null) {
            return;
        }

        // 存储vipType
        store.setFreeAd(info.vipType);
        // 存储url
        store.setFreeAdUrl(info.url);
        // 存储半屏页面URL
        store.setFreeAdDialogUrl(info.halfScreenUrl);

        // 存储过期时间戳（加密）
        expireTime = info.vipExpire;

        // The key is built once, on the first write, and reused for every later encryption and for
        // decryption in getExpireTime.
        if (StringUtils.isNullString(cryptoKey)) {
            cryptoKey = buildCryptoKey();
        }
        try {
            String encrypted = AesCipher.encrypt(String.valueOf(expireTime), cryptoKey);
            store.setExpireDateFreeMode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否处于免费模式
     */
    public boolean isFreeModeActive() {
        // True when the flag is 1 and isExpired() is false, meaning the expiry second is at or
        // before now, or is still -1. With a clock of 5000 ms, expiry 5 gives true and 6 gives
        // false.
        return store.getFreeAd() == 1 && !isExpired();
    }

    /**
     * 获取本地存储的加密到期时间
     */
    public String getIntentFreeMode() {
        return store.getExpireDateFreeMode();
    }

    // ==================== 半屏/弹窗相关 ====================

    /**
     * 判断是否为试用模式
     */
    public boolean isTrialMode() {
        return store.isTrialMode();
    }

    /**
     * 获取缓存配置中的弹窗背景
     */
    public String getFreeAdUrl() {
        return cachedInfo != null ? cachedInfo.popBackground : "";
    }

    /**
     * 获取缓存配置中的问卷URL
     */
    public String getFreeAdDialogUrl() {
        return cachedInfo != null ? cachedInfo.questionnaireUrl : "";
    }

    /**
     * 获取半屏页面URL，无缓存时取本地存储
     */
    public String getFreeModeText() {
        return cachedInfo != null ? cachedInfo.halfScreenUrl : store.getFreeAdDialogUrl();
    }

    /**
     * 获取奖励视频展示间隔
     */
    public int getRewardVideoInterval() {
        // Without a cached config this returns 0, not a stored value.
        return cachedInfo != null ? cachedInfo.retainInterval : 0;
    }

    /**
     * 是否已展示免费广告
     */
    public boolean isFreeAdShown() {
        return store.isModeNone();
    }

    /**
     * 保存推荐弹窗时间
     */
    public void resetFreeAdState() {
        store.saveRecommendDialogTime();
    }

    /**
     * 构建加密key
     */
    private String buildCryptoKey() {
        // The key input is a fixed literal, so every manager derives its key from the same input.
        return AesCipher.createKey("dddddddd");
    }
}
