package zalverel.resource;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

/**
 * Texts of the reader taken from the app's strings.
 */
public class ResStrings {

    /** "Loading…", for progress dialogs. */
    public static final String LOADING = APP.getString(R.string.loading);
}
