package app.maintab.recommend;

import com.torbedor.iReader.app.IreaderApplication;

import zalverel.message.ActionCallback;

/**
 * View更新回调
 */
public class MessageBasePresenter$ViewUpdateCallback implements ActionCallback<Object> {
    public final MessageBasePresenter presenter;
    public final int position;
    public final int readState;

    public MessageBasePresenter$ViewUpdateCallback(MessageBasePresenter messageBasePresenter, int pos, int readState) {
        this.presenter = messageBasePresenter;
        this.position = pos;
        this.readState = readState;
    }

    /**
     * A failed action leaves the view's read state unchanged.
     */
    @Override
    public void onActionFailed(Object obj) {
    }

    @Override
    public void onActionSuccess(Object obj) {
        // Nothing is posted once the view is gone; the runnable checks again because the view can
        // still detach before it runs.
        if (!this.presenter.isViewAttached()) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new MessageBasePresenter$ViewUpdateCallback$ViewUpdateRunnable(this));
    }
}
