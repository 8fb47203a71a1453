package zalverel.paint;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

/**
 * Asked by the comic page list to have a page's picture made ready (downloaded and decoded) when
 * the page is shown; actionCode tells why.
 */
public interface PaintCallback {

    void cachePaint(CartoonPaintHead.Page page, int actionCode);
}
