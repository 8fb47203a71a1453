/*
 * Receives remote configuration through the AlarmScheduler callbacks and applies it. onEvent and
 * onTaskEvent switch on a numeric channel or task id and send the payload either to other
 * components or to the private apply methods here. Those methods parse JSON, write flags and
 * numbers into the SPHelper and SPHelperTemp preference stores, and set up uploaders. The handler
 * keeps no fields of its own, so everything it decides lives in those stores or in static and
 * singleton components, and later readers see the last configuration applied. The methods that
 * build JSON from a string catch their exceptions, so a malformed payload stops processing part
 * way instead of propagating.
 */
package app.bookshelf.links;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.norrevo.service.NorrevoService;

import action.BookDigestManager;
import analytics.StaticDataUploader;
import app.hotfix.SoftUpdateManager;
import app.monitor.ChannelErrorMonitor;
import app.norrevo.NorrevoPushAgent;
import app.upload.CacheUploader;
import app.upload.LogTopics;
import app.upload.UploadThread;
import app.util2.RsaUtils;
import app.util2.StringUtils;
import zalverel.http2.DnsResolver;
import zalverel.crash.CrashLogTask;
import zalverel.crashlog.CrashReporter;
import zalverel.voucher.VoucherManager;
import zalverel.accountsync.AccountSync;
import zalverel.ad.SplashAdManager;
import zalverel.alarm.AlarmScheduler;
import zalverel.bookupdate.BookUpdateChecker;
import zalverel.readtask.ReadTaskUploader;
import zalverel.sdk.AppConfig;
import zalverel.slide.SlideManager;
import zalverel.upload3.TxtUploader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置处理器
 * 处理从服务器接收的各种远程配置
 */
public final class RemoteConfigHandler implements AlarmScheduler {

    // 配置常量
    public static final String LOCAL_DATA_SWITCH_KEY = "localDataSwitch";
    /**
     * Stored under this name, but applyRemoteConfig reads it from the JSON field
     * "721dictionarySwitch", which has a "721" prefix.
     */
    public static final String DICTIONARY_SWITCH_KEY = "dictionarySwitch";
    public static final String HTTP_ERROR_SWITCH_KEY = "httpErrorSwitch";
    public static final String BOOKSTORE_VIDEO_SWITCH_KEY = "bookStoreVideoSwitch";
    /**
     * Used both as the JSON field name and as the SPHelperTemp key, and mirrored into
     * ReadTaskUploader.cachedReadUploadDays.
     */
    public static final String READ_TIME_UPLOAD_DAYS_KEY = "readTimeUploadDays";
    /**
     * A storage key only: the value comes from the JSON field "reducePluginsH5", not from this
     * string.
     */
    public static final String REDUCE_PLUGINS_H5_KEY = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String READ_FEE_PAGE_SWITCH_KEY = "readFeePageSwitch";
    public static final String CHECK_REAL_NAME_KEY = "checkRealName";
    public static final String MAA_SWITCH_KEY = "maa_switch";
    /**
     * A storage key only: the value comes from the JSON field "forceLogin", which defaults to "Y".
     */
    public static final String FORCE_LOGIN_KEY = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String AUTO_PAYMENT_OPEN_KEY = "autoPaymentOpen";
    public static final String BOOKSTORE_RED_POINT_INTERVAL_KEY = "bookstoreRedPointInterval";
    public static final String BOOKSHELF_HEAD_RECOMMEND_SWITCH_KEY = "bksh_head_recommend_switch";
    public static final String SUKAN_FULI_PINGBI_KEY = "sukanFuliPingbi";
    public static final String ENTER_BOOK_STORE_KEY = "enterBookStore";
    public static final String XIAOMI_VENDOR_PUSH_KEY = "xiaomi_vendor_push";
    public static final String LIVE_BOTTOM_TAB_SWITCH_KEY = "liveBottomTabSwitch";
    public static final String UPLOAD_BOOKSTORE_DELAY_KEY = "uploadBookstoreDelay";

    /**
     * 应用静态数据收集配置
     */
    private void applyStaticDataConfig(JSONObject config) {
        // Runs at most once per day: the date stamp is written before the network check and the
        // upload, so a later filter miss or upload failure still uses up the day.
        if (config == null) return;

        try {
            // 检查今日是否已收集过
            if (Util.isToday(SPHelperTemp.getInstance().getInt("STATIC_DATA_COLLECT", 0))) {
                return;
            }
            SPHelperTemp.getInstance().setInt("STATIC_DATA_COLLECT", Util.getCurrDate());

            String postURL = config.optString("uploadUrl", "");
            String enableNetwork = config.optString("networkType", "-1");
            // The server's messageSize is tripled here, the same factor uploadCrashLog uses (for
            // example 100 becomes 300). applyLogUploadConfig multiplies by six instead.
            int uploadMsgSize = config.optInt("messageSize", 0) * 3;
            int reserveDays = config.optInt("reserveDays", 0);
            int uploadTimeRange = config.optInt("uploadTime", 0);

            // A networkType of "-1" (also the default) means no restriction. Otherwise the current
            // Device network type, turned into a string, must appear in the comma-separated list.
            if (!enableNetwork.equals("-1") && !isNetworkMatch(enableNetwork, String.valueOf(Device.getNetworkType()))) {
                return;
            }

            StaticDataUploader uploader = new StaticDataUploader();
            uploader.upload(postURL, uploadMsgSize, reserveDays, uploadTimeRange);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 检查网络类型是否匹配
     */
    private boolean isNetworkMatch(String enableNetwork, String currentNetwork) {
        // Compares case-insensitively against each comma-separated entry. For example, "1,3" with
        // current "3" returns true, and "1,3" with "2" returns false.
        if (StringUtils.isNullString(enableNetwork)) {
            return false;
        }

        String[] networks = enableNetwork.split(",");
        int len = (networks == null) ? 0 : networks.length;

        // split drops trailing empty strings, so an input made only of commas yields zero parts.
        // The whole raw string is then compared instead.
        if (len == 0) {
            return enableNetwork.equalsIgnoreCase(currentNetwork);
        }

        for (int i = 0; i < len; i++) {
            if (networks[i].equalsIgnoreCase(currentNetwork)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用短信登录配置
     */
    private void applyLoginSmsConfig(String value) {
        if (TextUtils.isEmpty(value)) return;

        // Each carrier block in the JSON (unknow, mobile, unicom, telecom) is stored under its own
        // pair of SPHelper keys, and only when both "no" and "templet" are non-empty. A block with
        // either one missing leaves the earlier stored pair in place.
        JSONObject jsonConfig = null;
        try {
            jsonConfig = new JSONObject(value);
            JSONObject jsonObj;

            // 未知运营商
            jsonObj = jsonConfig.optJSONObject("unknow");
            // 移动
            JSONObject unicomObj = jsonConfig.optJSONObject("mobile");
            // 联通
            JSONObject telecomObj = jsonConfig.optJSONObject("unicom");
            // 电信
            JSONObject unknowObj = jsonConfig.optJSONObject("telecom");

            if (jsonObj != null) {
                String accessCode = jsonObj.optString("no");
                String formatter = jsonObj.optString("templet");
                if (!TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(formatter)) {
                    SPHelper.getInstance().setString("login_sms_channel_unknow", accessCode);
                    SPHelper.getInstance().setString("login_sms_format_unknow", formatter);
                }
            }

            // The JSON block "mobile" is held in unicomObj and written to the "_cmcc" keys.
            if (unicomObj != null) {
                String accessCode = unicomObj.optString("no");
                String formatter = unicomObj.optString("templet");
                if (!TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(formatter)) {
                    SPHelper.getInstance().setString("login_sms_channel_cmcc", accessCode);
                    SPHelper.getInstance().setString("login_sms_format_cmcc", formatter);
                }
            }

            // The JSON block "unicom" is held in telecomObj and written to the "_unicom" keys.
            if (telecomObj != null) {
                String accessCode = telecomObj.optString("no");
                String formatter = telecomObj.optString("templet");
                if (!TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(formatter)) {
                    SPHelper.getInstance().setString("login_sms_channel_unicom", accessCode);
                    SPHelper.getInstance().setString("login_sms_format_unicom", formatter);
                }
            }

            // The JSON block "telecom" is held in unknowObj and written to the "_telecom" keys.
            if (unknowObj != null) {
                String accessCode = unknowObj.optString("no");
                String formatter = unknowObj.optString("templet");
                if (!TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(formatter)) {
                    SPHelper.getInstance().setString("login_sms_channel_telecom", accessCode);
                    SPHelper.getInstance().setString("login_sms_format_telecom", formatter);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 应用 DNS 配置
     */
    private void applyDnsConfig(String dnsConfig) {
        // The raw string is saved and the host overrides are installed only when parseDnsConfig
        // returns a map, that is, when the JSON parses and its signature verifies. On failure the
        // resolver and the stored "dns_config" stay as they were.
        ConcurrentHashMap<String, List<InetAddress>> dnsMap = parseDnsConfig(dnsConfig);
        if (dnsMap != null) {
            DnsResolver.setHijackHosts(dnsMap);
            SPHelper.getInstance().setString("dns_config", dnsConfig);
        }
    }

    /**
     * 应用日志上传配置
     */
    private void applyLogUploadConfig(JSONObject config) {
        if (config == null) return;

        try {
            String enableNetwork = config.optString("networkType", "-1");
            int uploadMsgSize = config.optInt("messageSize", 0) * 6;
            int reserveDays = config.optInt("reserveDays", 0);
            int uploadTimeRange = config.optInt("uploadTime", 0);
            long uploadLogInterval = config.optLong("uploadLogInterval", 0);

            BEvent.updateConfig(uploadMsgSize, reserveDays, uploadTimeRange, enableNetwork, uploadLogInterval);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 处理主配置
     */
    private void handleMasterConfig(String value) {
        // Each entry of the "master" array is routed by its typeCode. A missing array or a
        // non-object entry throws, and the empty catch then silently skips that entry and every
        // entry after it.
        if (StringUtils.isBlank(value)) return;

        try {
            JSONObject jsonObj = new JSONObject(value);
            JSONArray masterArray = jsonObj.optJSONArray("master");

            for (int i = 0; i < masterArray.length(); i++) {
                JSONObject obj = masterArray.optJSONObject(i);
                String type = obj.optString("typeCode");

                if (CrashReporter.CRASH_LOG_TYPE.equals(type)) {
                    uploadCrashLog(obj);
                } else if ("dataPoints".equals(type)) {
                    applyLogUploadConfig(obj);
                } else if ("staticData".equals(type)) {
                    applyStaticDataConfig(obj);
                } else if (TextUtils.equals("outBook", type)) {

                } else if ("logsData".equals(type)) {

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 解析 DNS 配置
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String dnsStr) {
        // Expects an object with string fields "value" and "sign". "value" must pass
        // RsaUtils.verifySignature against Account.PUBLIC_KEY_INFO before it is parsed as an array
        // of {domain, ips} objects. A missing field, an empty field, a failed signature or bad
        // JSON all return null.
        try {
            JSONObject jsonObject = new JSONObject(dnsStr);
            String value = jsonObject.getString("value");
            String sign = jsonObject.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> dnsMap = new ConcurrentHashMap<>();

            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(sign) || !RsaUtils.verifySignature(value, sign, Account.PUBLIC_KEY_INFO)) {
                return null;
            }

            JSONArray dnsArray = new JSONArray(value);
            for (int i = 0; i < dnsArray.length(); i++) {
                JSONObject obj = dnsArray.getJSONObject(i);
                if (obj != null) {
                    String domain = obj.optString("domain");
                    JSONArray ipsArray = obj.optJSONArray("ips");
                    // Entries without a domain or an "ips" array are skipped. If two entries share
                    // a domain, the later one replaces the earlier.
                    if (!TextUtils.isEmpty(domain) && ipsArray != null) {
                        List<InetAddress> ips = new ArrayList<>();
                        for (int j = 0; j < ipsArray.length(); j++) {
                            String ip = ipsArray.optString(j);
                            if (!TextUtils.isEmpty(ip)) {
                                try {
                                    // InetAddress.getByName accepts literal IP strings. Any entry
                                    // that throws is dropped, so a domain whose IPs all fail maps
                                    // to an empty list rather than being left out.
                                    ips.add(InetAddress.getByName(ip));
                                } catch (Throwable e) {
                                    // 忽略解析失败
                                }
                            }
                        }
                        dnsMap.put(domain, ips);
                    }
                }
            }
            return dnsMap;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 应用连接错误配置
     */
    private void applyConnectErrorConfig(JSONObject config) {
        if (config == null) return;

        // Unlike the parsers above, this method has no try/catch, and the config is logged before
        // anything is applied.
        LOG.E("LOG", "OnConnectErr:" + config.toString());

        int uploadTime = config.optInt("uploadTime");
        int uploadMaxSize = config.optInt("uploadMaxSize");
        String uploadSwitch = config.optString("uploadSwitch");
        String postURL = config.optString("uploadUrl");

        if (!TextUtils.isEmpty(uploadSwitch) && "Y".equals(uploadSwitch)) {
            ChannelErrorMonitor.setUploadEnabled(false);
        } else {
            ChannelErrorMonitor.setUploadEnabled(false);
        }

        // Converts server units. uploadTime is taken as minutes (5 gives 300000 ms) and
        // uploadMaxSize as kilobytes (64 gives 65536 bytes). Missing fields give 0.
        ChannelErrorMonitor.setTimeout(uploadTime * 60 * 1000);
        ChannelErrorMonitor.setUploadUrl(postURL);
        ChannelErrorMonitor.setMaxSize(uploadMaxSize * 1024);
    }

    /**
     * 应用追踪器配置
     */
    private void applyTrackerConfig(JSONObject config) {
        if (config == null) return;

        String postURL = config.optString("uploadUrl");
        String enableNetwork = config.optString("networkType", "-1");
        // messageSize is passed through unscaled here, unlike the static, crash and log paths.
        int uploadMsgSize = config.optInt("messageSize", 0);

        if (!enableNetwork.equals("-1") && !isNetworkMatch(enableNetwork, String.valueOf(Device.getNetworkType()))) {
            return;
        }

        // The parameters must be set before uploadPendingFiles so the pending files go to the new
        // URL with the new size.
        TxtUploader.getInstance().setParams(postURL, uploadMsgSize);
        TxtUploader.getInstance().uploadPendingFiles();
    }

    @Override
    public void onEvent(int channelType, int messageId, String msg1, String msg2, String value) {
        // Channel ids with no case below do nothing inside the switch, but they still reach the ad
        // proxy forwarding after it.
        switch (channelType) {
            case 1:
                SoftUpdateManager.parseUpdateResponse(value, true);
                break;
                
            case 14:
                new BookUpdateChecker().parseUpdateConfig(value);
                break;
                
            case 6:
                handleMasterConfig(value);
                break;
                
            case 9:
                applyRemoteConfig(value);
                break;
                
            case 4:
                // Only values of 3600 or more reschedule the splash-ad task, and the value is
                // divided by 60 first. For example, 7200 becomes 120, while 1800 is ignored.
                if (messageId >= 60 * 60) {
                    SplashAdManager.updateTaskTime(APP.getAppContext(), "com.torbedor.ad.schedule.update", messageId / 60);
                }
                break;
                
            case 8:
                SlideManager.getInstance().updateSlides(value);
                break;
                
            case 13:
                AccountSync.handleAccountData(value);
                break;
                
            case 20:
                AccountSync.handleAccountUpdate(value);
                break;
                
            case 17:
                AccountSync.handleAccountSync(value);
                break;
                
            case 19:
                SlideManager.getInstance().handleExperienceRanking(value);
                break;
                
            case 2:
                onReservedA(value);
                break;
                
            case 5:
                VoucherManager.getInstance().updateFromJson(value);
                break;
        }

        try {
            // Runs for every channel, whether or not it matched a case. Failures from the proxy
            // are swallowed so they cannot affect the handling above.
            ProxyFactory.createProxy(AdProxy.class).onEventMsg(channelType, value);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTaskEvent(int taskId, String taskName, String description, String oldValue, String newValue) {
        switch (taskId) {
            case 6:
                // An empty new value reapplies the old stored master config. A non-empty one is
                // applied only when it differs from the old value, so identical repeats are
                // skipped.
                if (StringUtils.isNullString(newValue)) {
                    handleMasterConfig(oldValue);
                } else {
                    if (!newValue.equals(oldValue)) {
                        handleMasterConfig(newValue);
                    }
                }
                break;
                
            case 9:
                // Unlike task 6, an empty new value here does nothing; the remote config is
                // applied only when a non-empty value has changed.
                if (!StringUtils.isNullString(newValue)) {
                    if (!newValue.equals(oldValue)) {
                        applyRemoteConfig(newValue);
                    }
                }
                break;
                
            case 17:
                // Passed on unconditionally, even when newValue is empty or unchanged.
                AccountSync.handleAccountSync(newValue);
                break;
        }
    }

    /**
     * 应用远程配置
     */
    public void applyRemoteConfig(String value) {
        // Values are written one after another inside a single try. If an exception is thrown part
        // way, keys written before it keep their new values and keys after it keep their old ones,
        // so the order of these steps matters.
        if (TextUtils.isEmpty(value)) return;

        try {
            JSONObject jsonObj = new JSONObject(value);

            // 推送和位置服务平台
            String pushPlatform = jsonObj.optString("push", "youmeng");
            String lbsPlatform = jsonObj.optString("lbs", "baidu");
            
            int autoExpTime = jsonObj.optInt("autoExpTime", 0);
            
            // 书架推荐显示间隔
            int bookRecommendUpdateDelay = jsonObj.optInt("rate", 1);

            // 本地数据开关
            SPHelper.getInstance().setString(LOCAL_DATA_SWITCH_KEY, 
                jsonObj.optString(LOCAL_DATA_SWITCH_KEY, "Y"));

            // 其他配置
            AppConfig.getInstance().setLbsPlatform(lbsPlatform);
            AppConfig.getInstance().setPushPlatform(pushPlatform);

            boolean maaSwitch = "y".equalsIgnoreCase(jsonObj.optString("maaSwitch", "n"));
            boolean evenEndMaaSwitch = "y".equalsIgnoreCase(jsonObj.optString("evenEndMaaSwith", "n"));
            boolean killProcessSwitch = "y".equalsIgnoreCase(jsonObj.optString("killProcessSwitch", "y"));
            boolean zaoQiConfig = false;
            
            // When both maa switches are on, only users whose user name ends in an even digit are
            // enabled. A name ending in "4" enables it and one ending in "7" does not. A name
            // ending in a non-digit, or a null name, throws; the exception is logged and the user
            // is left disabled.
            if (maaSwitch && evenEndMaaSwitch) {
                try {
                    String userName = Account.getInstance().getUserName();
                    String lastStr = userName.substring(userName.length() - 1, userName.length());
                    int lastNum = Integer.parseInt(lastStr);
                    if (lastNum % 2 == 0) {
                        zaoQiConfig = true;
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
            }
            
            boolean thirdAdSwitch = "y".equalsIgnoreCase(jsonObj.optString("thirdAdSwitch", "n"));
            int skTimeOut = jsonObj.optInt("SKThirdAdTimeOut", 1000);
            String showThirdAdTime = jsonObj.optString("7.7thirdAdShowTime", "");

            // Stores maaSwitch && (!evenEndMaaSwitch || zaoQiConfig). With the even-end switch
            // off, maaSwitch alone decides.
            SPHelper.getInstance().setBoolean(MAA_SWITCH_KEY, 
                maaSwitch && (!evenEndMaaSwitch || (evenEndMaaSwitch && zaoQiConfig)));
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay",
                bookRecommendUpdateDelay < 1 ? 1 : bookRecommendUpdateDelay);
            SPHelper.getInstance().setBoolean(ENTER_BOOK_STORE_KEY,
                "Y".equalsIgnoreCase(jsonObj.optString(ENTER_BOOK_STORE_KEY)));
            // The JSON field "interval" is multiplied by 1000 before it is stored (30 becomes
            // 30000), and it defaults to 0 when absent.
            SPHelper.getInstance().setLong(UPLOAD_BOOKSTORE_DELAY_KEY,
                jsonObj.optLong("interval") * 1000);
                
            // shelfMsgSwitch defaults to "Y". Besides the head-recommend flag, it also drives
            // BookDigestManager a few steps below.
            String bookShelfDigestSwitch = jsonObj.optString("shelfMsgSwitch", "Y");
            SPHelper.getInstance().setBoolean(BOOKSHELF_HEAD_RECOMMEND_SWITCH_KEY,
                ("Y").equalsIgnoreCase(bookShelfDigestSwitch));
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", jsonObj.optInt("autoSyncBookThreshold"));
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", jsonObj.optInt("appLaunchInterval", 1));
            SPHelper.getInstance().setBoolean("thirdAdSwitch", thirdAdSwitch);
            SPHelper.getInstance().setBoolean("killProcessSwitch", killProcessSwitch);
            SPHelper.getInstance().setInt("SKThirdAdTimeOut", skTimeOut);
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", showThirdAdTime);
            
            applyLoginSmsConfig(jsonObj.optString("autoRegSms"));

            if (!("N").equalsIgnoreCase(bookShelfDigestSwitch)) {
                if (("Y").equalsIgnoreCase(bookShelfDigestSwitch)) {
                    // 开启
                }
            }

            BookDigestManager.getInstance().setEnabled(("Y").equalsIgnoreCase(bookShelfDigestSwitch));

            boolean httpErrorSwitch = "Y".equalsIgnoreCase(jsonObj.optString(HTTP_ERROR_SWITCH_KEY, "Y"));
            SPHelper.getInstance().setBoolean(HTTP_ERROR_SWITCH_KEY, httpErrorSwitch);

            // Norrevo 配置
            boolean norrevoSwitch = "Y".equalsIgnoreCase(jsonObj.optString("norrevo", "N"));

            // Acts only when the new value differs from the stored one, whose default is
            // CONSTANT.NORREVO_DEFAULT_SWITCH. Repeated identical configs therefore send no
            // broadcast and do not restart the service.
            if (norrevoSwitch != SPHelperTemp.getInstance().getBoolean("norrevo_switch", CONSTANT.NORREVO_DEFAULT_SWITCH)) {
                SPHelperTemp.getInstance().setBoolean("norrevo_switch", norrevoSwitch);

                Intent intent = new Intent("com.torbedor.norrevo.action.changeswitch");
                intent.putExtra("norrevo_switch", norrevoSwitch);
                APP.getAppContext().sendBroadcast(intent);

                // Turning on starts NorrevoService with command 1 and the current user name.
                // Turning off calls stopPush on the agent directly and does not go through the
                // service.
                if (norrevoSwitch) {
                    Intent socketIntent = new Intent(APP.getAppContext(), NorrevoService.class);
                    socketIntent.putExtra("do_command", 1);
                    socketIntent.putExtra("username", Account.getInstance().getUserName());
                    socketIntent.putExtra("norrevo_switch", true);
                    APP.getAppContext().startService(socketIntent);
                } else {
                    NorrevoPushAgent.getInstance().stopPush();
                }
            }

            // 其他开关
            boolean checkRealName = "Y".equalsIgnoreCase(jsonObj.optString(CHECK_REAL_NAME_KEY, "N"));
            SPHelper.getInstance().setBoolean(CHECK_REAL_NAME_KEY, checkRealName);

            boolean forceLogin = "Y".equalsIgnoreCase(jsonObj.optString("forceLogin", "Y"));
            SPHelper.getInstance().setBoolean(FORCE_LOGIN_KEY, forceLogin);

            boolean reducePluginsH5 = "Y".equalsIgnoreCase(jsonObj.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(REDUCE_PLUGINS_H5_KEY, reducePluginsH5);

            boolean readFeePageSwitch = "Y".equalsIgnoreCase(jsonObj.optString("readFeePageSwitch", "Y"));
            SPHelper.getInstance().setBoolean(READ_FEE_PAGE_SWITCH_KEY, readFeePageSwitch);

            // 书架书籍降价提醒
            long bookshelfCutNotify = jsonObj.optLong("bookshelfCutNotify", 0);
            PriceRemindManager.getInstance().setRefreshInterval(bookshelfCutNotify);

            // 自动支付
            boolean autoPaymentOpen = "Y".equalsIgnoreCase(jsonObj.optString(AUTO_PAYMENT_OPEN_KEY, "N"));
            SPHelperTemp.getInstance().setBoolean(AUTO_PAYMENT_OPEN_KEY, autoPaymentOpen);

            // 知识眼睛开关
            boolean knowledgeEyeSwitch = "Y".equalsIgnoreCase(jsonObj.optString("knowledgeEyeSwitch", "N"));
            SPHelperTemp.getInstance().setBoolean("sp_key_knowledge_switch", knowledgeEyeSwitch);

            // 阅读时长上传天数
            int readTimeUploadDays = jsonObj.optInt(READ_TIME_UPLOAD_DAYS_KEY, 7);
            SPHelperTemp.getInstance().setInt(READ_TIME_UPLOAD_DAYS_KEY, readTimeUploadDays);
            // Updates the in-memory copy at the same time as the stored one, so ReadTaskUploader
            // picks up the new value without reading preferences again.
            ReadTaskUploader.cachedReadUploadDays = readTimeUploadDays;

            // 第三方 SDK 开关
            boolean thirdSdkSwitch = "Y".equalsIgnoreCase(jsonObj.optString("thirdSdkSwitch", "Y"));
            SPHelperTemp.getInstance().setBoolean("SP_APP_SDK_ENABLE", thirdSdkSwitch);
            int thirdSdkInterval = jsonObj.optInt("thirdSdkInterval", 3);
            SPHelperTemp.getInstance().setInt("SP_APP_SDK_TIME", thirdSdkInterval);

            // 字典开关
            if (!StringUtils.isNullString(jsonObj.optString("721" + DICTIONARY_SWITCH_KEY))) {
                boolean dictionaryEnable = "Y".equalsIgnoreCase(jsonObj.optString("721" + DICTIONARY_SWITCH_KEY));
                SPHelperTemp.getInstance().setBoolean(DICTIONARY_SWITCH_KEY, dictionaryEnable);
            }

            // 小米推送开关
            if (!StringUtils.isNullString(jsonObj.optString("xiaoMiPushSwitch"))) {
                boolean vendorPush = "Y".equalsIgnoreCase(jsonObj.optString("xiaoMiPushSwitch"));
                SPHelperTemp.getInstance().setBoolean(XIAOMI_VENDOR_PUSH_KEY, vendorPush);
            }

            // 书城红点轮询间隔
            int bookstoreRedPointInterval = jsonObj.optInt(BOOKSTORE_RED_POINT_INTERVAL_KEY, 0);
            // The interval is multiplied by 1000 before it is stored, so 60 is saved as 60000. It
            // defaults to 0 when absent.
            SPHelper.getInstance().setLong(BOOKSTORE_RED_POINT_INTERVAL_KEY, bookstoreRedPointInterval * 1000);

            // SplashAdManager reads its own interval fields from the whole JSON object.
            SplashAdManager.saveIntervalConfig(jsonObj);
            
            boolean bookShelfRecVideoEnable = "Y".equalsIgnoreCase(jsonObj.optString(BOOKSTORE_VIDEO_SWITCH_KEY, "Y"));
            SPHelperTemp.getInstance().setBoolean("SP_KEY_BOOKSHELF_REC_VIDEO_SWITCH", bookShelfRecVideoEnable);
            
            // 直播底部 tab 开关
            boolean mainTabBottomLiveEnable = "Y".equalsIgnoreCase(jsonObj.optString(LIVE_BOTTOM_TAB_SWITCH_KEY));
            SPHelperTemp.getInstance().setBoolean("SP_KEY_MAIN_TAB_BOTTOM_LIVE_STREAMING_SWITCH", mainTabBottomLiveEnable);

            // 福利屏蔽开关
            boolean sukanFuliPingbi = "Y".equalsIgnoreCase(jsonObj.optString(SUKAN_FULI_PINGBI_KEY, "N"));
            SPHelperTemp.getInstance().setBoolean(SUKAN_FULI_PINGBI_KEY, sukanFuliPingbi);

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void onReservedA(String value) {
    }

    public void onReservedB(String value) {
    }

    /**
     * 上传崩溃日志
     */
    public void uploadCrashLog(JSONObject config) {
        // The raw config is saved to "key_upload_crashlog" before the network check, so it is kept
        // even when the current network does not match and nothing is uploaded.
        if (config == null) return;

        try {
            String postURL = config.optString("uploadUrl", "");
            String enableNetwork = config.optString("networkType", "-1");
            int uploadMsgSize = config.optInt("messageSize", 0) * 3;
            int reserveDays = config.optInt("reserveDays", 0);
            int uploadTimeRange = config.optInt("uploadTime", 0);

            SPHelperTemp.getInstance().setString("key_upload_crashlog", config.toString());

            if (!enableNetwork.equals("-1") && !isNetworkMatch(enableNetwork, String.valueOf(Device.getNetworkType()))) {
                return;
            }

            // The crash-log task is set up with the exception topic and a file under the log
            // directory ending in ".cshiz". It is then handed to a new UploadThread along with the
            // tripled messageSize, reserveDays and the upload time range.
            CacheUploader uploader = new CrashLogTask();
            String filePath = PATH.getLogDir() + ".cshiz";
            uploader.init(LogTopics.exception, postURL, uploadMsgSize, uploadTimeRange, filePath, reserveDays);
            new UploadThread(uploader);
        } catch (Exception e) {
        }
    }
}
