package toolbar;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * Binds a page's ZYToolbar (id toolbar_layout_id) to the page: navigation and menu clicks go to
 * the page, then the page fills the toolbar in.
 */
public class ToolbarBinder {

    public ZYToolbar toolbar;

    /** The bound toolbar, or null when view holds none. */
    public ZYToolbar bind(final IToolbar page, View view) {
        View found = view == null ? null : view.findViewById(R.id.toolbar_layout_id);
        if (!(found instanceof ZYToolbar)) {
            return null;
        }
        toolbar = (ZYToolbar) found;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.onNavigationClick(v);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return page.onToolMenuItemClick(item);
            }
        });
        page.assembleToolbar();
        return toolbar;
    }

    /** With enabled, the toolbar takes the colours of the current theme now. */
    public void setThemeEnabled(boolean enabled) {
        if (enabled && toolbar != null) {
            toolbar.onThemeChanged(true);
        }
    }
}
