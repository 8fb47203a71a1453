package zalverel.themedetail;

import com.torbedor.iReader.ui.view.themeDetail.CustomSnapHelper;

/**
 * Snaps the theme detail gallery to a picture after a scroll ({@link CustomSnapHelper}).
 */
public class GalleryScrollHelper extends CustomSnapHelper {

    /** 0 snaps to the nearest picture; any other mode lets the gallery stop where it is. */
    public void setMode(int mode) {
        disableSnap = mode != 0;
    }
}
