package zalverel.bookshelf;

import android.view.View;

/**
 * 书架视图的点击事件监听器。
 */
public interface ShelfClickListener {

    /**
     * 事件类型：点击。
     */
    int EVENT_CLICK = 0;

    /**
     * 事件类型：长按。
     */
    int EVENT_LONG_CLICK = 1;

    /**
     * 书架项点击回调。
     *
     * @param v      被点击的视图
     * @param type   事件类型
     * @param bookId 书项标识
     */
    void onItemClick(View v, int type, int bookId);
}
