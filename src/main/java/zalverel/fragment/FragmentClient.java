package zalverel.fragment;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Holds the page fragment a channel of the book store shows.
 */
public class FragmentClient {

    public final BaseFragment fragment;

    public FragmentClient(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
