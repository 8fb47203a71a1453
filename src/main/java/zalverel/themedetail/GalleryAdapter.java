package zalverel.themedetail;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailAdapter;

import java.util.List;

/**
 * The preview pictures of a theme in the theme detail gallery; the adapter is
 * {@link ThemeDetailAdapter}.
 */
public class GalleryAdapter extends ThemeDetailAdapter {

    public GalleryAdapter(Context context, List<Drawable> drawables) {
        super(context, drawables);
    }
}
