package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailReplenishMore;
import com.torbedor.iReader.tools.Util;

/**
 * 书单相关页面导航工具类
 * 提供书单详情页面打开方法
 */
public class BookListNavigator {
    
    /**
     * 打开书单详情（带 requestCode）
     * 
     * @param activity Activity上下文（用于startActivityForResult和overridePendingTransition）
     * @param bookListId 书单ID
     */
    public static void openBookListForResult(Activity activity, String bookListId) {
        // 创建Intent并设置目标Activity
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置书单ID参数
        intent.putExtra("bookListId", bookListId);
        
        // 使用startActivityForResult，请求码 4353
        activity.startActivityForResult(intent, 4353);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 打开书单详情
     * 普通启动（无返回）
     * 
     * @param activity Activity上下文（用于startActivity和overridePendingTransition）
     * @param bookListId 书单ID
     */
    public static void openBookList(Activity activity, String bookListId) {
        // 创建Intent并设置目标Activity
        Intent intent = new Intent(activity, ActivityOnline.class);
        
        // 设置书单ID参数
        intent.putExtra("bookListId", bookListId);
        
        // 启动Activity（普通启动，无返回）
        activity.startActivity(intent);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 编辑书单信息
     *  打开书单编辑页，请求码为 4354
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param bookListId 书单ID
     * @param bookListName 书单名称
     */
    public static void openBookListEditor(Activity activity, String bookListId, String bookListName) {
        // 创建Intent并设置目标Activity（书单编辑页）
        Intent intent = new Intent(activity, ActivityDetailEdit.class);
        
        // 传递书单相关参数
        intent.putExtra("bookListId", bookListId);     // 书单ID
        // The editor starts for result with 4354. Callers match this literal in onActivityResult,
        // and it differs from the 4353 used by openBookListForResult and the 4355 used by the
        // comment list.
        intent.putExtra("bookListName", bookListName); // 书单名称
        
        // 使用带结果的启动，请求码 4354（书单编辑页）
        activity.startActivityForResult(intent, 4354);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 补充更多书单内容
     * 打开补充更多内容界面
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param listCount 总数量（totalCount）
     * @param bookListId 书单ID
     * @param bookListName 书单名称
     * @param canAdd 是否可添加
     */
    public static void openBookListReplenish(Activity activity, int listCount, 
            String bookListId, String bookListName, String canAdd) {
        // 创建Intent并设置目标Activity（补充更多内容页面）
        Intent intent = new Intent(activity, ActivityDetailReplenishMore.class);
        
        // 传递书单补充相关参数
        intent.putExtra("totalCount", listCount);       // 总数量
        // listCount is put as an int under "totalCount", so the receiver must use getIntExtra with
        // that key, not the parameter name.
        intent.putExtra("bookListId", bookListId);      // 书单ID
        intent.putExtra("bookListName", bookListName);  // 书单名称
        // canAdd goes in as a String here too, same as on the comment pages.
        intent.putExtra("canAdd", canAdd);              // 是否可添加
        
        // 启动补充更多内容页面
        activity.startActivity(intent);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
}
