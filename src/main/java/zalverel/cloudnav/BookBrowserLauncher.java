package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

import zalverel.cartoon.CartoonBookHelper;
import app.core.RecoverState;

/**
 * 阅读页面导航工具类
 * 提供各种阅读页面（书籍浏览器、book_item等）的统一打开方法
 * 包括：文本阅读、漫画阅读、书籍浏览器等
 */
public class BookBrowserLauncher {
    

    
    /**
     * 打开书籍
     * 通过 BookItem 打开书籍（文件路径/位置）
     * 
     * @param bookItem 要打开的书籍项（包含：mBookID漫画用，mFile文件路径，mReadPosition阅读位置，mDownTotalSize下载总大小标记）
     * @param startShelfFlag 是否打开书架（true=打开书架，false=不打开）
     */
    public static void openBook(BookItem bookItem, boolean startShelfFlag) {
        // 检查当前Activity是否有效，无效则直接返回
        if (APP.getCurrActivity() == null)
            return;
        // 检查BookItem是否为空，为空则直接返回
        if (bookItem == null)
            return;
        
        // 检查是否为漫画页面（通过下载总大小标记判断）
        if (CartoonBookHelper.isCompleteMark(bookItem.mDownTotalSize)) {
            // 解析打开位置
            int[] index = CartoonBookHelper.parseOpenPosition(bookItem.mReadPosition);
            // 打开漫画阅读（startShelfFlag：是否打开书架）
            CartoonBookHelper.openCartoonReading(bookItem.mBookID, 
                    index[0], index[1], false, startShelfFlag);
        } else {
            // 打开文本阅读页面
            Intent mIntent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            // 设置文件路径参数
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, bookItem.mFile);
            // 设置阅读偏移参数（从书籍信息读取）
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_READ_OFFSET, bookItem.mReadPosition);
            // 设置打开位置参数（从书籍信息读取）
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_POSITION, bookItem.mReadPosition);
            // 设置启动书架参数
            mIntent.putExtra("startShelef", startShelfFlag);
            // 使用startActivityForResult，请求码为0
            APP.getCurrActivity().startActivityForResult(mIntent, 0);
        }
        // 重置过渡（无动画）
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    
    /**
     * 打开文本文件（指定Activity类版本）
     * 可指定目标 Activity 类
     * 
     * @param activity 调用Activity（用于startActivityForResult）
     * @param filePath 要打开的文本文件完整路径
     * @param requestCode 请求码（用于startActivityForResult）
     * @param readerClass 目标阅读器Activity类（如Activity_BookBrowser_TXT）
     */
    public static final void openTextFileWithClass(Activity activity, String filePath, int requestCode, 
            Class<? extends Activity> readerClass) {
        // 创建Intent并指定目标阅读器Activity
        Intent intent = new Intent(activity, readerClass);
        // 设置文件路径参数（Key="FilePath"）
        intent.putExtra("FilePath", filePath);
        // 使用startActivityForResult启动阅读器
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * 打开文本文件（在APP的当前Activity上下文中）
     * 以 APP 的当前 Activity 创建 Intent，通过 APP.startActivity 启动（非-result）。
     * 
     * @param filePath 要打开的文本文件完整路径
     * @param readerClass 目标阅读器Activity类（如Activity_BookBrowser_TXT）
     */
    public static final void openTextFileInApp(String filePath, 
            Class<? extends Activity> readerClass) {
        // 创建Intent并指定目标阅读器Activity
        Intent intent = new Intent(APP.getCurrActivity(), readerClass);
        // 设置文件路径参数（Key="FilePath"）
        intent.putExtra("FilePath", filePath);
        // 使用startActivity启动阅读器
        APP.startActivity(intent);
    }
    
    /**
     * 打开文本文件（默认使用Activity_BookBrowser_TXT）
     * 创建 Intent，目标 Activity 默认为 Activity_BookBrowser_TXT。
     * 
     * @param activity 调用Activity（用于startActivity）
     * @param filePath 要打开的文本文件完整路径
     */
    public static final void openTextFile(Activity activity, String filePath) {
        // 创建Intent并指定目标阅读器Activity（Activity_BookBrowser_TXT 文本阅读器）
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        // 设置文件路径参数（Key="FilePath"）
        intent.putExtra("FilePath", filePath);
        // 使用startActivity启动阅读器
        activity.startActivity(intent);
    }
    
    /**
     * 打开文本文件（默认使用Activity_BookBrowser_TXT，带请求码）
     * 创建 Intent，目标 Activity 默认为 Activity_BookBrowser_TXT。
     * 
     * @param activity 调用Activity（用于startActivityForResult）
     * @param filePath 要打开的文本文件完整路径
     * @param requestCode 请求码（用于startActivityForResult）
     */
    public static final void openTextFileForResult(Activity activity, String filePath, int requestCode) {
        // 创建Intent并指定目标阅读器Activity（Activity_BookBrowser_TXT 文本阅读器）
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        // 设置文件路径参数（Key="FilePath"）
        intent.putExtra("FilePath", filePath);
        // 使用startActivityForResult启动阅读器
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * 打开book_item（根据BookItem和指定位置）
     * 通过 BookItem 打开书籍，并指定打开的位置（index）。
     * 针对漫画（CartoonBookHelper.isCompleteMark）与文本（Activity_BookBrowser_TXT）分别处理。
     * 
     * @param bookItem 要打开的书籍项（包含：mBookID漫画用，mFile文件路径）
     * @param index 打开位置
     */
    public static final void openBookAtPosition(BookItem bookItem, int index) {
        // 检查当前Activity是否有效，无效则直接返回
        if (APP.getCurrActivity() == null)
            return;
        
        // 检查BookItem是否为空，为空则直接返回
        if (bookItem == null)
            return;
        
        // 检查是否为漫画页面（通过下载总大小标记判断）
        if (CartoonBookHelper.isCompleteMark(bookItem.mDownTotalSize)) {
            // 打开漫画阅读，定位到index位置
            CartoonBookHelper.openCartoon(bookItem.mBookID, index, 1, 0);
        } else {
            // 打开文本阅读页面
            Intent mIntent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            // 设置文件路径参数
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, bookItem.mFile);
            // 设置阅读偏移参数（打开位置，定位到index位置）
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_READ_OFFSET, index);
            // 设置打开位置参数（打开位置，定位到index位置）
            mIntent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_POSITION, index);
            // 使用startActivityForResult，请求码为0
            APP.getCurrActivity().startActivityForResult(mIntent, 0);
        }
    }
    
    /**
     * 打开书籍浏览器（完整参数版本）
     * 优先使用当前Activity上下文（若存在），否则使用Application上下文并添加NEW_TASK标志，
     * 最终启动 Activity_BookBrowser_TXT（文本阅读器）。
     * 
     * @param filePath 要打开的书籍文件完整路径
     * @param index 打开位置
     * @param offset 阅读偏移
     * @param downloadBook 是否下载书籍
     * @param updateChapter 是否更新书籍章节
     * @param deleteChapter 是否删除书籍章节
     * @param startShelfFlag 是否打开书架（true=打开书架，false=不打开）
     * @param autoBuy 是否自动购买章节（true=自动购买，false=不自动购买）
     * @param price 章节价格
     * @param remain 当前余额
     * @param discount 折扣
     * @param chargeType 充值类型
     * @param openFrom 打开来源
     * @param openUrl 打开URL
     */
    public static final void openBookBrowser(String filePath, int index,
                                               int offset, boolean downloadBook, boolean updateChapter, boolean deleteChapter, boolean startShelfFlag, 
                                               boolean autoBuy, int price, int remain, String discount, int chargeType, 
                                               String openFrom, String openUrl) {
        // 无当前Activity且不打开书架时直接返回
        if (!startShelfFlag && APP.getCurrActivity() == null) {
            // Returns only when there is no current activity and startShelfFlag is false. With the
            // flag set, the reader still opens, from the application context.
            return;
        }
        // APP.getCurrActivity() is called afresh at each step instead of being held in a local.
        // The context check, the start call and the transition each see whatever activity is
        // current at that moment.
        Intent intent;
        // 检查当前Activity是否有效，无效则使用Application上下文
        if (APP.getCurrActivity() == null) {
            // 使用Application上下文创建Intent
            intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
        } else {
            // 使用当前Activity上下文创建Intent
            intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
        }
        // 设置文件路径参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, filePath);
        // 设置阅读偏移参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_READ_OFFSET, offset);
        // 设置打开位置参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_INDEX, index);
        // 设置更新书籍章节参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_UPDATE_CHAPTER, updateChapter);
        // 设置是否下载书籍参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_DOWNLOAD_BOOK, downloadBook);
        // 设置删除书籍章节参数
        intent.putExtra(Activity_BookBrowser_TXT.KEY_DELETE_CHAPTER, deleteChapter);
        // 设置是否打开书架参数
        intent.putExtra("startShelef", startShelfFlag);
        // 如果需要自动购买，设置自动购买相关参数
        if (autoBuy) {
            // 设置自动购买标志
            intent.putExtra(Activity_BookBrowser_TXT.KEY_AUTO_BUY, autoBuy);
            // 设置章节价格参数
            intent.putExtra(Activity_BookBrowser_TXT.KEY_PRICE, price);
            // 设置当前余额参数
            intent.putExtra(Activity_BookBrowser_TXT.KEY_REMAIN, remain);
            // 设置折扣参数
            intent.putExtra(Activity_BookBrowser_TXT.KEY_DISCOUNT, discount);
            // 设置充值类型参数
            intent.putExtra(Activity_BookBrowser_TXT.KEY_CHARGE_TYPE, chargeType);
        }
        // 设置来源参数
        if (openFrom != null) {
            // openFrom and openUrl are left out when null. The reader then finds the keys absent
            // instead of present with a null value.
            intent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_FROM, openFrom);
        }
        // openBookBrowserSimple always passes null here, so its launches never carry KEY_OPEN_URL.
        if (openUrl != null) {
            intent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_URL, openUrl);
        }
        // 根据当前Activity状态启动Activity
        if (APP.getCurrActivity() == null) {
            // 如果没有当前Activity，使用Application上下文启动（需要NEW_TASK标志）
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context, and throws AndroidRuntimeException without it.
            APP.getAppContext().startActivity(intent);
        } else {
            // 如果有当前Activity，使用当前Activity启动
            APP.getCurrActivity().startActivity(intent);
        }
        // 如果不是恢复状态，设置自定义过渡动画
        if (RecoverState.getRecoverState() != 1 && APP.getCurrActivity() != null) {
            // 设置自定义过渡动画（无退出动画）
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.anim_none);
        }
        // 检查应用是否锁定，且用户启用了应用锁功能，且是微信打开
        if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && APP.isWeixinOpen) {
            // Posting defers the lock screen until the current message finishes, so it starts
            // after the reader and is placed above it. The transition above is skipped when
            // RecoverState reports 1 or there is no current activity.
            APP.getCurrHandler().post(new Runnable() {
                // All three conditions must hold: the app is locked, the app lock is enabled in
                // the general config, and isWeixinOpen is set.
                @Override
                public void run() {
                    // 如果有当前Activity，启动应用锁Activity
                    if (APP.getCurrActivity() != null) {
                        // The current activity is checked again at run time because it can change
                        // or go away between the post and this run.
                        APP.startActivity(new Intent(APP.getCurrActivity(), AppLockActivity.class));
                        // 重置过渡（无动画）
                        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                    }
                }
            });
        }
    }
    
    /**
     * 打开书籍浏览器（简化版本，5个参数）
     * 简化版的书籍浏览器打开方法，自动填充其他参数为默认值
     * 
     * @param filePath 要打开的书籍文件完整路径
     * @param offset 阅读偏移
     * @param downloadBook 是否下载书籍
     * @param updateChapter 是否更新书籍章节
     * @param deleteChapter 是否删除书籍章节
     */
    public static final void openBookBrowserSimple(String filePath, int offset,
                                                      boolean downloadBook, boolean updateChapter, 
                                                      boolean deleteChapter) {
        // 调用完整版本，使用默认参数：
        // index=0, startShelfFlag=false, autoBuy=false, price=-1, remain=-1, discount="", chargeType=-1, openFrom=null, openUrl=null
        openBookBrowser(filePath, 0, offset, downloadBook, updateChapter, deleteChapter,
                false, false, -1, -1, "", -1, null, null);
    }
}
