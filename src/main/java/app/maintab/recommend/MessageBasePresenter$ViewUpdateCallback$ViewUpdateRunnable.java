package app.maintab.recommend;

/**
 * View更新回调
 */
public class MessageBasePresenter$ViewUpdateCallback$ViewUpdateRunnable implements Runnable {
    public final MessageBasePresenter$ViewUpdateCallback callback;

    public MessageBasePresenter$ViewUpdateCallback$ViewUpdateRunnable(MessageBasePresenter$ViewUpdateCallback viewUpdateCallback) {
        this.callback = viewUpdateCallback;
    }

    @Override
    public void run() {
        // The view can detach between the data callback and this UI-thread run, so attachment is
        // checked again here.
        if (!this.callback.presenter.isViewAttached()) {
            return;
        }
        this.callback.presenter.getView().setReadState(this.callback.position, this.callback.readState);
    }
}
