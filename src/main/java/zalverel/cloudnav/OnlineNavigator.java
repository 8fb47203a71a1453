package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.tools.Util;

import app.plugin.PageRouter;

/**
 * 在线浏览页面导航工具类
 * 提供在线网页、插件等打开方法
 */
public class OnlineNavigator {
    
    // 常量定义
    public static final String IS_ONLINE_KEY = "isOnline";      // 是否在线状态的Intent Extra Key
    /**
     * openOnlineUrl puts this value under "naviIndex" when the caller gives no index.
     */
    public static final int NAVI_INDEX_NONE = -1;               // 无导航索引
    
    /**
     * 打开在线URL（简单版本）
     * 使用 openOnlineUrl 打开URL
     * @param url 要打开的URL
     * @param closebackFlag closeback 标志
     */
    public static final void openUrlWithCloseBack(String url, boolean closebackFlag) {
        // 使用openOnlineUrl方法打开URL
        // 参数说明：
        //   url: URL地址
        //   closebackFlag: closeback 标志
        //   false: backfrom 标志
        //   "": from 为空字符串
        //   true: 使用自定义过渡动画
        //   false: startShelef 标志
        openOnlineUrl(url, closebackFlag, false, "", true, false);
    }
    
    /**
     * 打开网页（内部浏览器）
     * 作用：在内置的ActivityWeb中打开URL（含可选下载管理器）。
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param url 要打开的网页URL
     * @param downloadManagerFlag 是否启用下载管理器功能（true=启用，false=不启用）
     * @param isRefresh 未使用
     */
    public static final void openWebPage(final Activity activity, final String url, 
                                   final boolean downloadManagerFlag, boolean isRefresh) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // A null activity makes the whole call a no-op. clearBookStatus is not reached either,
            // so the book state stays as it was.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 在Activity的UI线程中执行页面跳转
        activity.runOnUiThread(new Runnable() {
            // runOnUiThread runs this at once when called on the UI thread, and otherwise queues
            // it. In the queued case the page opens after this method has already returned.
            @Override
            public void run() {
                // 创建Intent并设置目标Activity（内置网页浏览器）
                Intent intent = new Intent(activity, ActivityWeb.class);
                
                // 设置URL参数
                intent.putExtra("url", url);
                
                // 设置下载管理器标志
                intent.putExtra("haveDownloadManager", downloadManagerFlag);
                
                // 设置immediate标志（始终为false）
                intent.putExtra("immediate", false);
                
                // 使用startActivityForResult，请求码为24576
                activity.startActivityForResult(intent, 24576);
                
                // 设置自定义过渡动画
                Util.setStartActivitTransition(activity);
            }
        });
    }
    
    /**
     * 打开在线URL（使用当前Activity）
     * 作用：通过ActivityOnline打开URL。
     * 
     * @param imageUrl 要打开的URL
     */
    public static final void openUrl(String imageUrl) {
        // 调用openUrlInCurrentActivity，rightStr为空字符串
        openUrlInCurrentActivity(imageUrl, "");
    }
    
    /**
     * 打开URL网址或插件
     * 作用：在当前APP内部打开URL（或插件），startShelfFlag 指示是否打开书架。
     * 
     * 1.如果是插件的URI（以 page: 或 plugin: 开头），交给PageRouter处理
     * 2.如果是网页就在ActivityWeb中打开
     * 
     * @param activity Activity上下文（用于判断当前Activity类型）
     * @param url 要打开的URL或插件URI
     * @param startShelfFlag 是否打开书架（true=打开书架，false=不打开）
     * @param isRefresh 未使用
     * @param naviIndex 未使用
     */
    public static final void openUrlOrPlugin(final Activity activity, final String url, 
                                  final boolean startShelfFlag, boolean isRefresh, int naviIndex) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // Null activity: nothing is cleared or opened.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 在Activity的UI线程中执行页面跳转
        activity.runOnUiThread(new Runnable() {
            // A null url falls into the web branch, so startsWith is only called on a non-null
            // value. In that branch the cast to ActivityBase needs the activity to be one whenever
            // the window checks pass, or it throws ClassCastException. The transition is skipped
            // while the decor view has no window token or the activity is stopped; startActivity
            // has run either way.
            @Override
            public void run() {
                // 判断URL是否为插件协议（plugin:）或页面协议（page:）
                if (url == null || (!url.startsWith("page:") && !url.startsWith("plugin:"))) {
                    // 普通URL（内部浏览器）
                    // 创建Intent并设置目标Activity（内置网页浏览器）
                    Intent intent = new Intent(activity, ActivityWeb.class);
                    
                    // 设置URL参数
                    intent.putExtra("url", url);
                    
                    // 设置是否需要启动书架
                    intent.putExtra("needStartBookShelf", startShelfFlag);
                    
                    // 启动Activity
                    activity.startActivity(intent);
                    
                    // 设置自定义过渡动画（如果窗口有效且Activity未停止）
                    if (activity.getWindow() == null
                            || activity.getWindow().getDecorView() == null
                            || activity.getWindow().getDecorView().getWindowToken() == null
                            || ((ActivityBase) activity).isStoped()) {
                        // 窗口无效或Activity已停止，不设置过渡动画
                    } else {
                        // 设置自定义过渡动画
                        Util.setStartActivitTransition(activity);
                    }
                } else {
                    // 插件协议（plugin:）或页面协议（page:）
                    // 使用PageRouter路由处理
                    Bundle bundle = new Bundle();
                    // PageRouter gets the shelf flag under "startShelef", the same key
                    // ActivityOnline receives elsewhere. Only ShowAdActivity callers get the route
                    // with -1 and a push-in animation with no exit animation.
                    bundle.putBoolean("startShelef", startShelfFlag);
                    
                    // 根据Activity类型选择不同的打开方式
                    if (activity instanceof ShowAdActivity) {
                        // 如果是广告展示Activity，使用openUrlWebOption打开
                        PageRouter.openUrlWebOption(activity, url, bundle, -1, true);
                        // 设置自定义过渡动画（无退出动画）
                        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.anim_none);
                    } else {
                        // 普通Activity，使用openUrl打开
                        PageRouter.openUrl(activity, url, bundle);
                    }
                }
            }
        });
    }
    
    /**
     * 打开在线URL并指定导航索引和右侧字符串
     * 作用：通过ActivityOnline打开URL并传递导航索引和右侧文字。
     * 
     * @param url 要打开的URL
     * @param naviIndex 导航索引
     * @param rightStr 右侧显示的字符串
     */
    public static final void openOnlineUrlWithNavi(String url, int naviIndex, String rightStr) {
        // 获取当前Activity
        Activity activity = APP.getCurrActivity();
        
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // When there is no current activity the URL is dropped silently, with no error and no
            // state cleared.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置导航索引参数
        intent.putExtra("naviIndex", naviIndex);
        
        // 设置右侧字符串参数
        intent.putExtra("rightStr", rightStr);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画
        Util.setStartActivitTransition(activity);
    }
    
    /**
     * 打开在线URL并传递Bundle附加信息
     * 通过ActivityOnline打开URL并把 extras 放入 Intent
     * 
     * Bundle作用：
     * Bundle 用于携带任意类型的键值对数据，常用于 Activity 间传递复杂信息。
     * 
     * @param activity Activity上下文
     * @param url 要打开的URL
     * @param startShelfFlag 是否打开书架
     * @param extras 附加Bundle
     */
    public static final void openOnlineUrlWithExtras(Activity activity, String url,
                                               boolean startShelfFlag, Bundle extras) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // putExtras comes after "url" and "startShelef". Any key with one of those names in
            // extras overwrites the value set just above.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置startShelef标志
        intent.putExtra("startShelef", startShelfFlag);
        
        // 放入附加信息
        intent.putExtras(extras);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画
        Util.setStartActivitTransition(activity);
    }
    
    /**
     * 打开在线URL并传递右侧字符串
     * 与openOnlineUrlWithNavi类似，但使用指定Activity而非当前Activity，
     * 不传递导航索引。
     * 
     * @param activity Activity上下文
     * @param url 要打开的URL
     * @param levelStr 右侧字符串（rightStr）
     */
    public static final void openOnlineUrlWithRightStr(Activity activity, String url, String levelStr) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // Every ActivityOnline launch in this class uses request code 4099, so
            // onActivityResult cannot tell which of these methods opened the page.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置右侧字符串参数
        intent.putExtra("rightStr", levelStr);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画
        Util.setStartActivitTransition(activity);
    }
    
    /**
     * 打开在线URL并指定返回动作
     * 作用：通过ActivityOnline打开URL并传递返回动作（backAction）。
     * 
     * @param activity Activity上下文
     * @param url 要打开的URL
     * @param naviIndex 未使用
     * @param backAction 返回动作
     */
    public static final void openOnlineUrlWithBackAction(Activity activity, String url, 
            int naviIndex, int backAction) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // backAction travels as an int extra, so the receiver reads it with getIntExtra.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 注意：naviIndex参数未使用
        
        // 设置返回动作参数
        intent.putExtra("backAction", backAction);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画
        Util.setStartActivitTransition(activity);
    }
    
    /**
     * 在当前Activity中打开在线URL并传递右侧字符串
     * 作用：通过ActivityOnline打开URL。
     * 
     * @param url 要打开的URL
     * @param levelStr 右侧字符串（rightStr）
     */
    public static final void openUrlInCurrentActivity(String url, String levelStr) {
        // 获取当前Activity
        Activity activity = APP.getCurrActivity();
        
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // openUrl also ends here, so it is equally silent when no current activity exists. The
            // transition below is applied only once the decor view has a window token.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置右侧字符串参数
        intent.putExtra("rightStr", levelStr);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画（如果窗口有效）
        if (activity.getWindow() == null
                || activity.getWindow().getDecorView() == null
                || activity.getWindow().getDecorView().getWindowToken() == null) {
            // 窗口无效，不设置过渡动画
        } else {
            // 设置自定义过渡动画
            Util.setStartActivitTransition(activity);
        }
    }
    
    /**
     * 打开网页（支持下载管理器）
     * 与 openWebPage 类似，但不设置 immediate 参数。
     * 
     * @param activity Activity上下文
     * @param url 要打开的网页URL
     * @param downloadManagerFlag 是否启用下载管理器功能（true=启用，false=不启用）
     */
    public static final void openWebPageWithDownload(final Activity activity, final String url,
                                      final boolean downloadManagerFlag) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // The only difference from openWebPage is that "immediate" is never put. A receiver
            // reading it with a default gets that default rather than an explicit false.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 在Activity的UI线程中执行页面跳转
        activity.runOnUiThread(new Runnable() {
            // Same thread rule as openWebPage: this runs at once on the UI thread and is queued
            // otherwise.
            @Override
            public void run() {
                // 创建Intent并设置目标Activity（内置网页浏览器）
                Intent intent = new Intent(activity, ActivityWeb.class);
                
                // 设置URL参数
                intent.putExtra("url", url);
                
                // 设置下载管理器标志
                intent.putExtra("haveDownloadManager", downloadManagerFlag);
                
                // 使用startActivityForResult，请求码为24576
                activity.startActivityForResult(intent, 24576);
                
                // 设置自定义过渡动画
                Util.setStartActivitTransition(activity);
            }
        });
    }
    
    /**
     * 打开网页（无标题栏）
     * 在UI线程中打开不带标题栏的网页（ActivityWebNoTitle）。
     * 
     * @param activity Activity上下文
     * @param url 要打开的网页URL
     */
    public static final void openWebPageNoTitle(final Activity activity, final String url) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // Null activity: nothing is cleared or opened.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 在Activity的UI线程中执行页面跳转
        activity.runOnUiThread(new Runnable() {
            // ActivityWeb and ActivityWebNoTitle launches all share request code 24576.
            @Override
            public void run() {
                // 创建Intent并设置目标Activity（无标题栏网页浏览器）
                Intent intent = new Intent();
                // Only this launcher passes the url through URL.appendURLParam before storing it.
                // The other web launches store url unchanged.
                intent.setClass(activity, ActivityWebNoTitle.class);
                
                // 使用URL.appendURLParam处理URL参数
                intent.putExtra("url", URL.appendURLParam(url));
                
                // 使用startActivityForResult，请求码为24576
                activity.startActivityForResult(intent, 24576);
                
                // 设置自定义过渡动画
                Util.setStartActivitTransition(activity);
            }
        });
    }
    
    /**
     * 打开在线URL（完整参数版本）
     * 核心的在线页面打开工具方法，
     * 将URL等参数放入Intent跳转到ActivityOnline。
     * 
     * @param url 要打开的URL
     * @param closeBackFlag closeback 标志
     * @param backFromFlag backfrom 标志
     * @param title 来源（from）
     * @param animationFlag 过渡动画标志（true=使用自定义动画，false=无动画）
     * @param noShelfFlag startShelef 标志
     */
    public static final void openOnlineUrl(String url, boolean closeBackFlag, 
            boolean backFromFlag, String title, boolean animationFlag, boolean noShelfFlag) {
        // 获取当前Activity
        Activity activity = APP.getCurrActivity();
        
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // All six extras are always written, so ActivityOnline gets explicit values even for
            // the defaults from openUrlWithCloseBack: naviIndex -1, rightStr "", backfrom false,
            // from "", startShelef false. title is stored under "from". With animationFlag false,
            // overridePendingTransition(0, 0) turns off the enter and exit animation.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置导航索引（-1表示无）
        intent.putExtra("naviIndex", NAVI_INDEX_NONE);
        
        // 设置右侧字符串（空字符串）
        intent.putExtra("rightStr", "");
        
        // 设置closeback标志
        intent.putExtra("closeback", closeBackFlag);
        
        // 设置backfrom标志
        intent.putExtra("backfrom", backFromFlag);
        
        // 设置来源参数
        intent.putExtra("from", title);
        
        // 设置startShelef标志
        intent.putExtra("startShelef", noShelfFlag);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 根据animationFlag设置过渡动画
        if (animationFlag) {
            // 自定义过渡动画
            Util.setStartActivitTransition(activity);
        } else {
            // 无过渡动画
            Util.overridePendingTransition(activity, 0, 0);
        }
    }
    
    /**
     * 打开在线URL并指定startShelef标志
     * 
     * @param activity Activity上下文
     * @param url 要打开的URL
     * @param noShelfFlag startShelef 标志
     */
    public static final void openOnlineUrlWithShelf(Activity activity, String url, 
                                               boolean noShelfFlag) {
        // 检查Activity是否有效，无效则直接返回
        if (activity == null) {
            // noShelfFlag is stored under "startShelef" exactly as given, without inversion.
            return;
        }
        
        // 清除书籍状态（切换页面前清除状态）
        APP.clearBookStatus();
        
        // 创建Intent并设置目标Activity（在线浏览页面）
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置URL参数
        intent.putExtra("url", url);
        
        // 设置startShelef标志
        intent.putExtra("startShelef", noShelfFlag);
        
        // 使用startActivityForResult，请求码为4099
        activity.startActivityForResult(intent, 4099);
        
        // 设置自定义过渡动画
        Util.setStartActivitTransition(activity);
    }
}
