/*
 * Resolves the related counterpart of a book and opens it. loadRelation answers from the
 * RelationDao cache, or on a miss or expiry fetches the relation from the relation URL and stores
 * it back. openRelation XORs the relation's type with the caller's type to choose the reader path
 * (openBookLocal) or the player path (openPlayer). The reader path opens a shelf file in the TXT
 * browser, else the online detail page, else asks the server for a command that JavascriptAction
 * runs. fetchReadSecret and requestReadCommand form a separate chain: fetch a key, then request
 * and run the command built from its encStr.
 */
package app.player.entry;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ReadSecretKey;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.cloudnav.OnlineNavigator;
import app.relation.RelationDao;
import zalverel.idea.ApiResponse;
import zalverel.idea.BaseCallback;
import zalverel.idea.JsonChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍关联打开调度：查询关联关系，并按类型打开本地书、在线详情或播放器。
 */
public class BookOpener {

    /**
     * Passed as loadRelation's from argument; relationTypeName turns 1 into "read" and 2 into
     * "ting" for the query string.
     */
    public static final int TYPE_READ = 1;
    public static final int TYPE_LISTEN = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int RELATION_EXPIRE_MS = 7200000; // 2小时

    public static BookOpener instance;

    /**
     * Lazily creates the shared instance; the second null check inside the class lock stops two
     * threads that both saw null from each building one.
     */
    public static BookOpener getInstance() {
        if (instance == null) {
            synchronized (BookOpener.class) {
                if (instance == null) {
                    instance = new BookOpener();
                }
            }
        }
        return instance;
    }

    /**
     * 加载关联关系。数据库缓存命中且未过期时直接回调，否则请求网络并写回数据库。
     *
     * @param bookId       当前书籍 id
     * @param relationType 关联类型
     * @param from         请求来源：1=read, 2=ting
     * @param callback     成功回调
     */
    public void loadRelation(final int bookId, final int relationType, final int from, final RelationCallback callback) {
        // Cache lookup by book id and relation type; a present, unexpired row is answered
        // synchronously in the else branch with no network call.
        final Relation existing = RelationDao.getInstance().findByBookAndType(bookId, relationType);
        if (existing == null || existing.isExpired()) {
            String fromStr = relationTypeName(from);
            String url = URL.appendURLParam(URL.URL_RELATION + "&bid=" + bookId + "&from=" + fromStr);
            JsonChannel<Relation> task = new JsonChannel<Relation>() {
                @Override
                public Relation parseData(String json) throws JSONException {
                    JSONObject root = new JSONObject(json);
                    Relation relation = new Relation();
                    // Reusing the cached row's id, or -1 when there was none, lets the delete
                    // below remove the stale row before the fresh one is inserted.
                    relation.id = existing != null ? existing.id : -1L;
                    relation.time = System.currentTimeMillis();
                    relation.bookId = bookId;
                    // Missing keys default to 0, which openBookLocal treats as no linked book.
                    relation.relationBookId = root.optInt("relationPzBookId", 0);
                    relation.relationFineBookId = root.optInt("relationJzBookId", 0);
                    relation.relationBookType = root.optInt("relationType", 0);
                    relation.relationType = relationType;
                    return relation;
                }
            };
            task.setListener(new BaseCallback<Relation>() {
                @Override
                public void onSuccess(ApiResponse<Relation> response) {
                    // The fresh relation is stored even when invalid, so later calls hit the cache
                    // while isExpired stays false; only a valid relation reaches the callback.
                    if (response.data == null) return;
                    RelationDao.getInstance().delete(response.data);
                    RelationDao.getInstance().insert(response.data);
                    if (callback != null && response.data.isValid()) {
                        callback.onRelation(response.data);
                    }
                }

                // A network failure leaves the callback uncalled, so callers must not depend on
                // hearing back.
                @Override
                public void onFail(int code, String msg) {
                }
            });
            task.get(url);
        } else if (callback != null && existing.isValid()) {
            callback.onRelation(existing);
        }
    }

    public interface RelationCallback {
        void onRelation(Relation relation);
    }

    /**
     * 请求阅读命令并交给 {@code JavascriptAction#do_command()} 执行。
     */
    private void requestReadCommand(final ReadSecretKey data) {
        // The encStr from fetchReadSecret is appended as the dk parameter.
        String url = URL.appendURLParam(URL.URL_READ_BOOK + "?dk=" + data.encStr);
        JsonChannel<String> task = new JsonChannel<String>() {
            @Override
            public String parseData(String json) throws JSONException {
                // The body is passed through unparsed so that do_command receives it whole.
                return json;
            }
        };
        task.setListener(new BaseCallback<String>() {
            @Override
            public void onSuccess(ApiResponse<String> response) {
                new JavascriptAction().do_command(response.data);
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
        task.get(url);
    }

    /**
     * 优先打开书架中的关联书，否则打开在线书籍详情或请求阅读命令。
     */
    private void openBookLocal(final Relation relation, final int chapterId) {
        // Both linked ids are looked up on the shelf; an id of 0 means no link and skips the
        // query.
        BookItem listenBook = relation.relationBookId != 0
                ? DBAdapter.getInstance().queryBookID(relation.relationBookId)
                : null;
        BookItem readBook = relation.relationFineBookId != 0
                ? DBAdapter.getInstance().queryBookID(relation.relationFineBookId)
                : null;
        String file = null;
        // The relationFineBookId book wins over the relationBookId book, and a shelf entry whose
        // mType is 26 is passed over as if absent.
        if (readBook != null && readBook.mType != 26) {
            file = readBook.mFile;
        } else if (listenBook != null && listenBook.mType != 26) {
            file = listenBook.mFile;
        }

        if (file != null) {
            Activity activity = APP.getCurrActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
                intent.putExtra("FilePath", file);
                // The chapter jump is only sent for chapter-level relations; otherwise chapterId
                // is ignored.
                if (relation.isRelationByChapter()) {
                    intent.putExtra("gotoChapter", chapterId);
                }
                activity.startActivity(intent);
            }
        } else if (relation.relationFineBookId != 0) {
            OnlineNavigator.openUrlInCurrentActivity(URL.URL_BOOK_ONLINE_DETAIL + relation.relationFineBookId, "");
        } else {
            requestVoiceReadCommand(relation.relationBookId);
        }
    }

    /**
     * 请求书籍的阅读命令，成功后交给 JavascriptAction 执行。
     */
    public void requestVoiceReadCommand(final int bookId) {
        String url = URL.appendURLParam(URL.URL_VOICE_READ_EBK3 + "&bid=" + bookId);
        // Final so the progress dialog's cancel listener below can abort this request.
        final HttpChannel task = new HttpChannel();
        task.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest req, int event, Object msg) {
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_ERROR: {
                        // Both the error and the finish branch close the progress dialog that is
                        // opened before the request is sent.
                        APP.hideProgressDialog();
                        APP.showToast(R.string.reminder_update_fail);
                        break;
                    }
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING: {
                        APP.hideProgressDialog();
                        try {
                            JSONObject joRoot = new JSONObject((String) msg);
                            // getInt and getString throw when status or command is missing; the
                            // catch logs it and nothing runs. A present command runs only when
                            // status is 0.
                            int status = joRoot.getInt("status");
                            String message = joRoot.optString("msg");
                            String command = joRoot.getString("command");
                            if (status == 0) {
                                new JavascriptAction().do_command(command);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                    }
                }
            }
        });
        // Cancelling this dialog cancels the pending request.
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.OnProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
                task.cancel();
            }
        }, null);
        task.request(URL.appendURLParam(url));
    }

    /**
     * 打开关联书入口。
     *
     * @param relation    关联数据
     * @param bookType    当前类型，与 relation.relationType 异或决定打开方式
     * @param chapterId   跳转章节 id
     * @return            是否处理了请求
     */
    public boolean openRelation(final Relation relation, final int bookType, final int chapterId) {
        if (relation == null || !relation.isValid()) {
            return false;
        }
        // Example: relationType 3 with bookType 2 gives 1 and opens the reader; with bookType 1 it
        // gives 2 and opens the player; equal types give 0 and return false.
        int targetType = relation.relationType ^ bookType;
        switch (targetType) {
            case 1:
                openBookLocal(relation, chapterId);
                return true;
            case 2:
                openPlayer(relation, chapterId);
                return true;
            default:
                return false;
        }
    }

    /**
     * 打开播放器
     */
    private void openPlayer(final Relation relation, final int chapterId) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            // The player opens on relationBookId and starts playing; its result comes back to the
            // current activity under request code 8452.
            intent.putExtra("reqType", 26);
            intent.putExtra("albumId", relation.relationBookId);
            intent.putExtra("isPlay", true);
            activity.startActivityForResult(intent, 8452);
        }
    }

    /**
     * Maps a from value to the name sent as the from query parameter; any value other than
     * TYPE_READ or TYPE_LISTEN yields null.
     */
    private String relationTypeName(int type) {
        switch (type) {
            case BookOpener.TYPE_READ:
                return "read";
            case BookOpener.TYPE_LISTEN:
                return "ting";
            default:
                return null;
        }
    }

    /**
     * 获取阅读密钥，再据此请求阅读命令。
     */
    public void fetchReadSecret(final int bookId) {
        // First step of a two-request chain: the key parsed here feeds requestReadCommand.
        String url = URL.appendURLParam(URL.URL_READ_SECRET + "&bid=" + bookId);
        JsonChannel<ReadSecretKey> task = new JsonChannel<ReadSecretKey>() {

            @Override
            public ReadSecretKey parseData(String json) throws JSONException {
                JSONObject joRoot = new JSONObject(json);
                ReadSecretKey data = new ReadSecretKey();
                data.btnText = joRoot.optString("btnText");
                // encStr is required, so getString throws when it is absent and the chain stops;
                // btnText and type fall back to empty strings.
                data.encStr = joRoot.getString("encStr");
                data.type = joRoot.optString("type");
                return data;
            }
        };
        task.setListener(new BaseCallback<ReadSecretKey>() {

            @Override
            public void onSuccess(ApiResponse<ReadSecretKey> response) {
                requestReadCommand(response.data);
            }

            // Failure ends the chain without notifying the user.
            @Override
            public void onFail(int errorCode, String message) {

            }
        });
        task.get(url);
    }

}
