/*
 * Holds the build's identity, feature switches, relative server paths, numeric tiers and service
 * settings as static final constants, with no logic. Every field is a primitive or a String set
 * from a literal, so Java inlines each value into the classes that read it, and a change here
 * takes effect only after those classes are recompiled.
 */
package com.vellelor.iReaderFree;

public final class AppBuildConfig {
    public static final String channelId = "30074";
    public static final String versionName = "7.10.0";
    /**
     * versionCodeAlt repeats this number as a separate literal, so editing one leaves the other
     * unchanged.
     */
    public static final int versionCode = 31040656;
    /**
     * As compile-time constants, the false switches let the compiler drop guarded code such as if
     * (isDebug) { ... }, so flipping one needs a rebuild.
     */
    public static final boolean isDebug = false;
    public static final String buildEnvironment = "production";
    /**
     * The literal needs the L suffix because it exceeds the int maximum of about 2.1 billion.
     */
    public static final long buildTimestamp = 1776750862072L;

    public static final String versionNameLegacy = "2.0.8.6";

    public static final int versionCodeAlt = 31040656;

    public static final String releaseType = "publish";

    /**
     * The paths carry no host, and their endings differ. The book config, receive, batch receive,
     * task done and calendar paths end in ?, ready for query pairs. pushReceivePath ends in
     * push_type=, so the type value goes directly after it. The others end bare.
     */
    public static final String welfarePath = "/zalverel/welfare-package/sudu/welfare.html";

    public static final String newUserTaskListPath = "/welfare_api/client/task/new_user_task_list";

    public static final String reader_guide_popup_path = "/dejian-h5-order/vest/sudu/reader-guide-popup-ddread.html";

    public static final String vipIndexPath = "/dejian-h5-order/vest/vip/index-ddread.html";

    public static final String bookConfigPath = "/welfare_api/client/book/config?";

    public static final String pushReceivePath = "/welfare_api/client/push/receive?&push_type=";

    public static final String receivePath = "/welfare_api/client/task/receive?";

    public static final String batchReceivePath = "/welfare_api/client/task/batch/receive?";

    public static final String taskDonePath = "/welfare_api/client/task/done?";

    public static final String adRewardPath = "/welfare_api/client/task/adreward";

    public static final String desktopComponentsPath = "/welfare_api/client/task/done/desktop_components";

    public static final String appointmentTaskPath = "/welfare_api/client/task/appointment_task";

    public static final String adRewardStatusPath = "/welfare_api/client/task/adreward/status";

    public static final String calendarConfigPath = "/welfare_api/client/calendar/config?";

    public static final String calendarRemindPath = "/welfare_api/client/calendar/set_remind_status?";

    public static final String tingGuidePath = "/dejian-h5-order/vest/sudu/ting-guide-popup-zalverel.html";

    public static final int retryCount = 2;

    /**
     * No ordering among the tiers is enforced, and their names do not sort them: lowerAmount 610.4
     * is above lowAmount 560.4, and bottomAmount 350.4 is below both. Fractions such as 980.47 are
     * inexact as doubles.
     */
    public static final double lowAmount = 560.4;

    public static final double highAmount = 1380.47;

    public static final double middleAmount = 980.4;

    public static final double minAmount = 5;

    public static final double baseAmount = 250;

    public static final double lowerAmount = 610.4;

    public static final double bottomAmount = 350.4;

    public static final double upperAmount = 980.47;

    public static final double topAmount = 2260.47;

    public static final int maxCount = 3;

    /**
     * In this block, only adEnabled, pushEnabled and shareEnabled are true.
     */
    public static final boolean adEnabled = true;

    public static final boolean testServer = false;

    public static final boolean logEnabled = false;

    public static final boolean strictMode = false;

    public static final boolean grayRelease = false;

    public static final boolean betaRelease = false;

    public static final boolean forceUpdate = false;

    public static final boolean pushEnabled = true;

    public static final boolean shareEnabled = true;

    public static final boolean previewMode = false;

    /**
     * These are absolute https addresses, unlike the relative paths above. privacyPolicyUrl and
     * privacySummaryUrl hold the same address.
     */
    public static final String userAgreementUrl = "https://agreement.example/agreement-service/formal/haokan_app/bf650b42-c535-4701-b67a-01b1eba093ed.html";

    public static final String privacyPolicyUrl = "https://agreement.example/agreement-service/formal/haokan_app/e90f6185-3378-4f32-bc2f-b0523a209573.html";

    public static final String privacySummaryUrl = "https://agreement.example/agreement-service/formal/haokan_app/e90f6185-3378-4f32-bc2f-b0523a209573.html";

    public static final String childPrivacyUrl = "https://agreement.example/agreement-service/formal/haokan_app/920a53bf-e513-48bc-bff2-f843a10dbe1a.html";

    public static final String thirdPartySharingUrl = "https://agreement.example/agreement-service/formal/haokan_app/110a7feb-2136-4dbe-b56f-722fcdbab162.html";

    /**
     * Hosts, keys, ad slot ids and paths for outside services. Like every field here, each one is
     * inlined into the classes that read it.
     */
    public static final String apiHost = "";
    public static final String apiKey = "";
    public static final String apiSecret = "";
    public static final String pushAppId = "";
    public static final String pushAppKey = "";
    public static final String pushAppSecret = "";
    public static final String shareAppId = "";
    public static final String shareAppKey = "";
    public static final String shareAppSecret = "";
    public static final String adAppId = "";
    public static final String adAppKey = "";
    public static final String splashAdId = "";
    public static final String bannerAdId = "";
    public static final String rewardAdId = "";
    public static final String feedAdId = "";
    public static final String interstitialAdId = "";
    public static final String statAppKey = "";
    public static final String statChannel = "";
    public static final String crashAppId = "";
    public static final String crashAppKey = "";
    public static final String mapApiKey = "";
    public static final String loginAppId = "";
    public static final String loginAppKey = "";
    public static final String payAppId = "";
    public static final String payMerchantId = "";
    public static final String payNotifyPath = "";
    public static final String h5Host = "";
    public static final String cdnHost = "";
    public static final String imageHost = "";
    public static final String uploadHost = "";
    public static final String logHost = "";
    public static final String feedbackPath = "";
    public static final String helpPath = "";
    public static final String aboutPath = "";
    public static final String servicePath = "";
}
