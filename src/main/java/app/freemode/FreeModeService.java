package app.freemode;

/**
 * 免费模式服务。
 */
public interface FreeModeService {

    /**
     * 拉取免费信息回调
     */
    interface LoadCallback {
        void onLoadSuccess(FreeAdConfig info);

        /**
         * Called only when the server returns a nonzero code. Parse errors and network errors call
         * neither method.
         */
        void onLoadFail();
    }

    /**
     * 设置免费模式回调
     */
    interface SetCallback {
        void onSuccess(FreeAdConfig info);

        void onFail(String message);
    }

    /**
     * 拉取免费模式信息
     *
     * @param callback 回调
     */
    void loadFreeInfo(LoadCallback callback);

    /**
     * 更新免费模式（通知服务端）
     *
     * @param status   状态
     * @param callback 回调
     */
    void setFreeMode(int status, SetCallback callback);
}
