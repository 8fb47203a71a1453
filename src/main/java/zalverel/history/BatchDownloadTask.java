/*
 * Sends a description of one book to a server as a form-encoded POST and writes the response to a
 * cache path. load reads the book's file, name, id and type and adds the chapter count and feature
 * list to build a JSON header. It wraps that header in a form body and hands it to an HttpPoster,
 * whose channel reports to the callback built by initListener. That callback passes outcomes to
 * loadListener, using the book file as the title. setFeatures and setChapterCount must be called
 * before load for their values to be included.
 */
package zalverel.history;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchDownloadTask extends ShareSource {

    public ArrayList<String> features;

    public HttpPoster poster;

    public int chapterCount;

    public BatchDownloadTask(String url) {
        super(url);
        initListener();
    }

    /**
     * Produces {"head":{bookname,booktype,booksize,chapcount,version:0},"features":[...]}. The
     * head version is hard-coded to 0, while load sends the caller's checksum as the form's
     * version field. A null features list gives an empty array. Any JSON failure is logged and
     * returns null, which makes load stop without posting.
     */
    private String buildHeadJson(String bookName, long bookSize, int bookType) {
        try {
            JSONObject rootObj = new JSONObject();
            JSONObject headObj = new JSONObject();
            JSONArray featureArray = new JSONArray();

            headObj.put(BookHeadKeys.bookName, bookName);
            headObj.put(BookHeadKeys.bookType, bookType);
            headObj.put(BookHeadKeys.bookSize, bookSize);
            headObj.put(BookHeadKeys.chapCount, chapterCount);
            headObj.put(BookHeadKeys.version, 0);

            rootObj.put(JsonKeys.headKey, headObj);

            if (null != features) {
                for (int i = 0; i < features.size(); i++) {
                    featureArray.put(features.get(i));
                }
            }
            rootObj.put(JsonKeys.featuresKey, featureArray);

            return rootObj.toString();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private void initListener() {
        // Built once in the constructor so load can pass it to the poster. Event 7 reports success
        // and the error event reports failure, each with the title set by load. Nothing is
        // reported while loadListener is null.
        bookLoader = new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                switch (event) {
                    case 7:
                        if (loadListener != null) {
                            loadListener.onSuccess(title);
                        }
                        break;

                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (loadListener != null) {
                            loadListener.onError(title);
                        }
                        break;
                }
            }
        };
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    @Override
    public void load(BookItem book, String cachePath, int checksum) {
        if (null == book) {
            return;
        }
        this.savePath = cachePath;
        // title and savePath are set before the request starts because the callback and the poster
        // read them.
        title = book.mFile;

        String fileName = book.mFile;
        String bookName = book.mName;
        int bookId = book.mBookID;
        int bookType = book.mType;
        long bookSize = FILE.getSize(fileName);
        String jsonHead = "";
        // Only types 1 and 10 get a body: type 1 leaves bookid empty and type 10 fills it. For
        // type 10, id 42 and checksum 7, the body starts
        // bookid=42&booktype=10&version=7&parameter= and ends with the URL-encoded JSON. Any other
        // type keeps jsonHead empty, so an empty body is posted.
        if (bookType == 1) {
            jsonHead = buildHeadJson(bookName, bookSize, bookType);
            if (null == jsonHead) {
                return;
            }
            jsonHead = "bookid=&booktype=" + bookType + "&version=" + checksum + "&parameter=" + URLEncoder.encode(jsonHead);
        } else if (bookType == 10) {
            jsonHead = buildHeadJson(bookName, bookSize, bookType);
            if (null == jsonHead) {
                return;
            }
            jsonHead = "bookid=" + bookId + "&booktype=" + bookType + "&version=" + checksum + "&parameter=" + URLEncoder.encode(jsonHead);
        }

        try {
            // Each load creates a new poster that replaces the previous one. Exceptions from the
            // UTF-8 encoding or the channel are only printed.
            poster = new HttpPoster();
            poster.start(url, savePath, bookLoader);
            poster.post(jsonHead.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public class JsonKeys {
        public static final String headKey = "head";
        public static final String featuresKey = "features";
    }

    public class BookHeadKeys {
        public static final String bookId = "bookid";
        public static final String bookName = "bookname";
        public static final String bookType = "booktype";
        public static final String bookSize = "booksize";
        public static final String chapCount = "chapcount";
        public static final String version = "version";
    }

    public class HttpPoster {

        public HttpChannel channel;
        public String url;
        public String savePath;

        /**
         * Must run before post, which uses the channel created here.
         */
        public void start(String url, String savePath, HttpEventCallback listener) {
            this.url = url;
            this.savePath = savePath;
            this.channel = new HttpChannel();
            this.channel.setOnHttpEventListener(listener);
        }

        public void post(byte[] postData) {
            // A null body posts nothing. The URL is first passed through URL.appendURLParam, and
            // the response is written to savePath rather than returned.
            if (postData == null) {
                return;
            }
            String strURL = URL.appendURLParam(url);
            channel.addHeader("Content-Type", "application/x-www-form-urlencoded");
            channel.postToFile(strURL, postData, savePath);
        }
    }
}
