package zalverel.presenter;

import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * Presenter of the skin detail page. The page downloads and applies the skin itself; the
 * presenter only ties it to the fragment's lifecycle.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }
}
