package zalverel.history;

import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * Downloads the cover page recommendations of a store book, sending what the reader knows of
 * the book with the request: its chapter count and the features of its text.
 */
public class BookInfoUploader extends MagazineRequest {

    public int chapterCount;
    public ArrayList<String> features;

    public BookInfoUploader(String url) {
        super(url);
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    @Override
    public String buildUrl(BookItem book, int version) {
        StringBuilder url = new StringBuilder(super.buildUrl(book, version));
        url.append("&chapterCount=").append(chapterCount);
        if (features != null && !features.isEmpty()) {
            url.append("&features=").append(Util.urlEncode(TextUtils.join(",", features)));
        }
        return url.toString();
    }
}
