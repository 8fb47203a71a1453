package zalverel.bookshelf;

/**
 * 书架数据变更监听器。
 */
public interface ShelfChangeListener {

    /**
     * 变更类型。
     */
    int TYPE_ADD = 1;
    /**
     * Second value for the type argument of both callbacks.
     */
    int TYPE_REMOVE = 2;

    /**
     * 数据项添加回调。
     *
     * @param type  变更类型
     * @param item  变更的数据项
     */
    void onItemAdded(int type, Object item);

    /**
     * 数据项移除回调。
     *
     * @param type  变更类型
     * @param item  变更的数据项
     */
    void onItemRemoved(int type, Object item);
}
