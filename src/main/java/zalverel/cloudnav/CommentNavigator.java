package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.Util;

/**
 * 书单评论相关页面导航工具类
 * 提供书单评论列表和评论详情页面打开方法
 */
public class CommentNavigator {
    
    /**
     * 打开评论列表页面（用于书单评论列表）
     * 带结果返回的打开方式
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param bookListId 书单ID
     * @param bookListName 书单名称
     * @param canAdd 是否能添加评论
     */
    public static void openCommentList(Activity activity, String bookListId,
            String bookListName, String canAdd) {
        // 创建Intent并设置目标Activity
        Intent intent = new Intent(activity, ActivityComment.class);
        
        // 传递书单相关参数
        intent.putExtra("bookListId", bookListId);     // 书单ID
        // bookListName and canAdd are both String extras, so ActivityComment has to read them with
        // getStringExtra. A getBooleanExtra on "canAdd" would get no boolean and return its
        // default.
        intent.putExtra("bookListName", bookListName); // 书单名称
        intent.putExtra("canAdd", canAdd);             // 是否能添加评论
        
        // 使用startActivityForResult，请求码 4355
        activity.startActivityForResult(intent, 4355);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 打开评论详情页面（用于单条评论详情）
     * 打开评论详情，指定评论ID与 requestCode
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param bookListId 书单ID
     * @param commentId 评论ID
     * @param bookListName 书单名称
     * @param canAdd 是否能添加评论
     * @param requestCode 请求码（用于结果回传）
     */
    public static void openCommentDetail(Activity activity, String bookListId,
                                        String commentId, String bookListName, String canAdd, int requestCode) {
        // 创建Intent并设置目标Activity（评论详情页）
        Intent intent = new Intent(activity, ActivityCommentDetail.class);
        
        // 传递评论详情相关参数
        intent.putExtra("bookListId", bookListId);     // 书单ID
        // Uses the same key names as openCommentList, with "commentId" as the only added key, so
        // both pages read their shared extras the same way.
        intent.putExtra("commentId", commentId);       // 评论ID
        intent.putExtra("bookListName", bookListName); // 书单名称
        intent.putExtra("canAdd", canAdd);             // 是否能添加评论
        
        // 使用带结果的启动，以便将结果返回上一个页面
        activity.startActivityForResult(intent, requestCode);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 打开评论详情页面（可控制是否显示标题）
     * 普通启动（无返回）
     * 
     * @param activity Activity上下文（用于start和overridePendingTransition）
     * @param bookListId 书单ID
     * @param commentId 评论ID
     * @param bookListName 书单名称
     * @param isShowTitle 是否显示标题
     * @param canAdd 是否能添加评论
     */
    public static void openCommentDetailWithShowTitle(Activity activity, String bookListId,
            String commentId, String bookListName, String isShowTitle, String canAdd) {
        // 创建Intent并设置目标Activity（评论详情页）
        Intent intent = new Intent(activity, ActivityCommentDetail.class);
        
        // 传递评论详情相关参数
        intent.putExtra("bookListId", bookListId);     // 书单ID
        // Plain startActivity is used here, so nothing comes back to the caller. Unlike
        // openCommentDetail, there is no requestCode to match in onActivityResult.
        intent.putExtra("commentId", commentId);       // 评论ID
        intent.putExtra("canAdd", canAdd);             // 是否能添加评论
        intent.putExtra("bookListName", bookListName); // 书单名称
        // isShowTitle is also a String extra, not a boolean, like canAdd.
        intent.putExtra("isShowTitle", isShowTitle);   // 是否显示标题
        
        // 启动评论详情页
        activity.startActivity(intent);
        
        // 设置自定义过渡动画
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
}
