/*
 * Forwards load results and errors for a TwsRequest to that request's own callback, but only when
 * the request's bookId matches the book the weakly held TWSManager currently reports; results for
 * any other book are dropped. Both success paths call the same onSuccess, with TwsSegment lists
 * for reading data and TwsParagraph lists for audio data, and both error paths call onError with
 * the given code and message.
 */
package app.download;

import android.support.annotation.NonNull;

import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * TWS 数据监听
 */
public class TwsDataListener implements BookDataManager.DataListener {
    /**
     * Weak, so this listener does not keep the manager reachable; once cleared, getBookId falls
     * back to the string 0.
     */
    public WeakReference<TWSManager> manager;

    public TwsDataListener(TWSManager manager) {
        this.manager = new WeakReference<>(manager);
    }

    private String getBookId() {
        // The fallback means a cleared manager matches only requests whose bookId is the string 0;
        // a null bookId is compared as the text null via String.valueOf.
        return manager == null || manager.get() == null ? "0" : manager.get().getBookIdStringValue();
    }

    @Override
    public void onReadDataLoaded(@NonNull TwsRequest requestParam, List<TwsSegment> paragraphList) {
        LOG.D("TWS", " onGetReadDataSuccess : " + requestParam.toString());
        // 阅读数据和音频数据都要判断
        if (!String.valueOf(requestParam.bookId).equals(getBookId())) {
            // 非当前播放的书籍数据，不处理
            LOG.D("TWS", " onGetAudioDataFail : bookId 不相等   requestParam.mBookId = " + requestParam.bookId + ",  getBookId() = " + getBookId());
            return;
        }
        // A request without a callback is accepted and silently ignored.
        if (requestParam.callback != null) {
            requestParam.callback.onSuccess(requestParam, paragraphList);
        }
    }

    @Override
    public void onAudioError(@NonNull TwsRequest requestParam, final int errorCode, String errorMessage) {
        LOG.D("TWS", " onGetAudioDataFail : " + requestParam.toString() + "    msg : " + errorMessage);
        if (!String.valueOf(requestParam.bookId).equals(getBookId())) {
            // 非当前播放的书籍数据，不处理
            LOG.D("TWS", " onGetAudioDataFail : bookId 不相等   requestParam.mBookId = " + requestParam.bookId + ",  getBookId() = " + getBookId());
            return;
        }
        if (requestParam.callback != null) {
            requestParam.callback.onError(requestParam, errorCode, errorMessage);
        }
    }

    @Override
    public void onBookError(@NonNull TwsRequest requestParam, final int errorCode, String errorMessage) {
        LOG.D("TWS", " onGetReadDataFail : " + requestParam.toString() + "     msg :" + errorMessage);
        if (!String.valueOf(requestParam.bookId).equals(getBookId())) {
            // 非当前播放的书籍数据，不处理
            return;
        }
        if (requestParam.callback != null) {
            requestParam.callback.onError(requestParam, errorCode, errorMessage);
        }
    }

    @Override
    public void onAudioDataLoaded(@NonNull TwsRequest requestParam, List<TwsParagraph> paragraphList) {
        LOG.D("TWS", " onGetAudioDataSuccess : " + requestParam.toString());
        if (!String.valueOf(requestParam.bookId).equals(getBookId())) {
            // 非当前播放的书籍数据，不处理
            LOG.D("TWS", " onGetAudioDataSuccess : bookId 不相等   requestParam.mBookId = " + requestParam.bookId + ",  getBookId() = " + getBookId());
            return;
        }
        if (requestParam.callback != null) {
            requestParam.callback.onSuccess(requestParam, paragraphList);
        }
    }
}
