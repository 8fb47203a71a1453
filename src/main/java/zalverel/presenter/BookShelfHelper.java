package zalverel.presenter;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.bookshelf.links.BookShelfNavigator;
import zalverel.readhistory.ReadHistoryDao;

/**
 * Presenter of the read-history page: loads the history and opens a book from it.
 */
public class BookShelfHelper extends FragmentPresenter<ReadHistoryFragment> {

    public BookShelfHelper(ReadHistoryFragment view) {
        super(view);
    }

    /**
     * Shows every stored history entry, newest first as the dao returns them.
     */
    public void loadData() {
        if (isViewAttached()) {
            mView.showHistory(ReadHistoryDao.getInstance().getAllHistory());
        }
    }

    /**
     * Opens the book at its last chapter: the local copy when there is one, else through the
     * network. Offline, only a toast is shown.
     */
    public void onHistoryClick(ReadHistoryInfo info) {
        if (info == null) {
            return;
        }
        try {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookShelfNavigator.openChapter(info.mBookId, info.getChapterNum(), info.mResType);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
