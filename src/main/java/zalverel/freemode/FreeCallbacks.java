package zalverel.freemode;

import app.freemode.FreeAdConfig;
import app.freemode.FreeModeService;

/**
 * Callbacks of the free mode requests as plugins get them: with a FreeModeInfo.
 */
public class FreeCallbacks {

    public interface GetFreeListener {
        void onLoadSuccess(FreeModeInfo info);

        void onLoadFail();
    }

    public interface SetFreeListener extends FreeModeService.SetCallback {
        void onSuccess(FreeModeInfo info);

        @Override
        default void onSuccess(FreeAdConfig info) {
            onSuccess(info == null ? (FreeModeInfo) null : new FreeModeInfo(info));
        }
    }
}
