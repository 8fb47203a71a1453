/*
 * Loads the cloud library for a presenter: book and album lists synced from the server and read
 * from local managers, a notebook list, and a reserved-book list split by shelf state. Network
 * work goes through HttpChannel or CloudManager fetches. Local queries and keyword filters run on
 * a private worker HandlerThread. Results reach the UI through the main-thread handler, the
 * presenter view's own handler, or listener callbacks. Fetched notebooks and reserve lists are
 * cached in public fields that later filter and remove calls read and change, so those calls only
 * have data after a load has answered.
 */
package app.cloud.reserve;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.net.HttpChannel;

import app.cloud.dao.CloudAlbumDao;
import app.cloud.dao.CloudBookDao;
import app.cloud.model.BaseBook;
import app.maintab.recommend.CloudPresenter;
import app.util2.JsonUtils;

import zalverel.cloud.AlbumListLoader;
import zalverel.cloud.BaseCloudTask;
import zalverel.cloud.CloudAlbumManager;
import zalverel.cloud.CloudBookManager;
import zalverel.cloud.CloudManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one worker thread, and every list query, search and filter is queued on it, so
 * they run one at a time in the order posted.
 */
public class CloudReserveLoader {


  public List<Album> albums;//相册
  public List<BaseBook> bookCache;
  /**
   * Serial queue on workThread for database queries and list filtering, which keeps that work off
   * the UI thread.
   */
  public Handler workHandler;
  /**
   * Posts to the main looper, where server results and empty-state answers are handed to callbacks
   * and where the notebook fields are replaced.
   */
  public Handler mainHandler;
  public HandlerThread workThread;

  public int pageType = 1;

  /**
   * notebooks holds the last server notebook list and filteredNotebooks the subset for the current
   * keyword; after a load or an empty-keyword filter both fields point at the same list object.
   */
  public List<CloudNotebookBean> notebooks;
  public List<CloudNotebookBean> filteredNotebooks;

  public boolean shelfLoading;
  /**
   * reserveLoading is false from the moment loadReserveBooks sends its request until the
   * main-thread step of a finished answer runs, and true after that.
   */
  public boolean reserveLoading;
  /**
   * loadingNotebooks is cleared when a notebook request starts; within this class only
   * setLoadingNotebooks sets it, and loadNotebooks reads it to choose between an empty onLoaded
   * and onFail.
   */
  public boolean loadingNotebooks;
  public boolean loadingBooks;
  public boolean syncing;

  /**
   * allBooks holds the whole parsed reserve list, readBooks and unreadBooks split it by isShelf,
   * and sortedBooks receives the filterBooks result; the three derived beans are rebuilt only when
   * an answer carries at least one book.
   */
  public CloudReserveBean allBooks;
  public CloudReserveBean readBooks;
  public CloudReserveBean unreadBooks;
  public CloudReserveBean sortedBooks;//搜索、筛选结果

  /**
   * Handles to the running album and book fetches, kept so release can cancel them.
   */
  public AlbumListLoader notebookTask;
  public BaseCloudTask syncTask;
  /**
   * Each flag is cleared while a server sync runs, for books and for albums, and set again when it
   * answers.
   */
  public boolean needSync = true;
  public boolean canSync = true;

  public boolean hasLoadingBooks() {
    return loadingBooks;
  }

  /**
   * onLoaded runs on whichever thread the loader calls it from; LoadListTask calls it on the
   * worker thread, so a listener that touches views must post to the UI itself.
   */
  public interface BookListener {
    void onLoaded(List<CloudBook> books);

    void onCursorLoaded(Cursor cursor,List<String> ids);

    void onFail();
  }

  public interface AlbumListener {
    void onLoaded(List<CloudAlbum> books);

    void onFail();
  }


  /**
   * force is the cachedFirst value after a server load, true when LoadNotebooksTask answers from
   * the cached list, and false when loadNotebooks finds no list while a load is marked running.
   */
  public interface NotebookCallback {
    void onLoaded(List<CloudNotebookBean> books, boolean force);

    void onFail();
  }

  /**
   * 返回结果的回调接口
   */
  public interface ResultCallback {
    void onResult(String result, boolean haveMore);
  }

  public boolean hasShelfLoading() {
    return shelfLoading;
  }

  public boolean isReserveLoading() {
    return reserveLoading;
  }

  public boolean isNotebooksLoading() {
    return loadingNotebooks;
  }


  /**
   * getLooper blocks until the new thread has its looper, so workHandler is ready when the
   * constructor returns; the thread keeps running until release quits it.
   */
  public CloudReserveLoader() {
    workThread = new HandlerThread("CloudBookWorkThread");
    workThread.start();
    workHandler = new Handler(workThread.getLooper());
    mainHandler = new Handler(Looper.getMainLooper());
  }


  /**
   * 同步书籍列表
   */
  public void syncBooks(final CloudPresenter presenter, final BookListener callback) {
    CloudBookManager.getInstance().reload();
    // reload runs on every call, but needSync is cleared before the fetch and set again only when
    // the fetch has answered, so one server sync runs at a time.
    if (!needSync) {
      return;
    }
    // lastSyncTime stays 0, asking for the full list, unless the directory stored under
    // key_last_sync_cloud_path equals the current book directory. For example, after the book
    // directory changes the stored path differs, and the fetch starts from 0 instead of the DAO's
    // last update time.
    long lastSyncTime = 0;
    String lastCloudPath = SPHelper.getInstance().getString("key_last_sync_cloud_path", "");
    String curCloudPath = PATH.getBookDir();
    if (lastCloudPath.equals(curCloudPath)) {
      lastSyncTime = CloudBookDao.obtain().getLastUpdateTime();
    }
    needSync = false;
    // BookCallback stores the fetched page and reports, on the main thread, through the listener.
    syncTask = CloudManager.getInstance().fetchAllBooks(new BookCallback(this, presenter, callback), lastSyncTime);
  }

  /**
   * 加载指定分类的图书
   */

  public void loadBooks(final int type, final BookListener callback) {
    // Only queues the query; the result arrives on the worker thread through callback.onLoaded.
    workHandler.post(new LoadListTask(type, callback));
  }

  /**
   * Worker-thread task that runs the local query for one type and calls the listener directly on
   * that thread, passing null for an unknown type.
   */
  private class LoadListTask implements Runnable {

    private int type;
    private BookListener callback;

    public LoadListTask(int type, BookListener callback) {
      this.type = type;
      this.callback = callback;
    }

    @Override
    public void run() {
      List<CloudBook> books = loadBooksByType(type);
      if (callback != null) {
        callback.onLoaded(books);
      }
    }
  }

  /**
   * Maps the type to a local CloudBookManager query: 0 all books, 1 loadBooksByState(true), 2
   * loadBooksByState(false), 3 books not on the bookshelf; any other value leaves books null.
   */
  private List<CloudBook> loadBooksByType(int type) {
    List<CloudBook> books = null;
    switch (type) {
      case 3:
        books = CloudBookManager.getInstance().getNotInBookshelf();
        break;
      case 1:
        books = CloudBookManager.getInstance().loadBooksByState(true);
        break;
      case 2:
        books = CloudBookManager.getInstance().loadBooksByState(false);
        break;
      case 0:
        books = CloudBookManager.getInstance().loadAllBooks();
        break;
    }
    return books;
  }

  /**
   * 按关键字搜索图书，关键字为空时按分类加载，结果交给界面显示
   */


  public void loadBookResults(final String keyword,final CloudPresenter presenter,final int requestId,final int type) {
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        // The view and its handler are checked before the query and again after it, because the
        // view can go away while the query runs; if either check fails, the result is dropped
        // without any callback.
        if (presenter != null
            && presenter.getView() != null
            && presenter.getView().getHandler() != null) {
          final List<CloudBook> books;
          if (!TextUtils.isEmpty(keyword)) {
            books = CloudBookManager.getInstance().searchBooks(keyword);
          } else {
            books = loadBooksByType(type);
          }
          if (presenter != null
              && presenter.getView() != null
              && presenter.getView().getHandler() != null) {
            // Delivers on the view's handler thread, with a last view check when the post runs;
            // requestId is handed back unchanged with the list.
            presenter.getView().getHandler().post(new Runnable() {
              @Override
              public void run() {
                if (presenter != null && presenter.getView() != null) {
                  presenter.getView().onBooksLoaded(null,books, true,requestId);
                }
              }
            });
          }
        }
      }
    });
  }



  /**
   * 同步专辑列表
   */
  public void syncAlbums(final CloudPresenter presenter, final AlbumListener callback, boolean auto) {
    // initDatabase runs on every call, even when the gate below stops the fetch.
    CloudAlbumManager.getInstance().initDatabase();
    // A gate like needSync: no new album fetch starts while one is running.
    if (!canSync) {
      return;
    }
    canSync = false;
    // Only albums newer than the largest stored download time are requested, and AlbumCallback
    // receives this loader together with the presenter and listener.
    long lastSyncTime = CloudAlbumDao.getInstance().getMaxDownloadTime();
    notebookTask = CloudManager.getInstance().fetchBookIndex(new AlbumCallback(this, presenter, callback), lastSyncTime);
  }

  /**
   * 0 gives recent albums, 1 queryAlbums(true), 2 queryAlbums(false), 3 albums not in the book
   * list, and any other value null.
   */
  private List<CloudAlbum> loadAlbumsByType(int type) {
    switch (type) {
      case 0:
        return CloudAlbumManager.getInstance().getRecentAlbums();
      case 1:
        return CloudAlbumManager.getInstance().queryAlbums(true);
      case 2:
        return CloudAlbumManager.getInstance().queryAlbums(false);
      case 3:
        return CloudAlbumManager.getInstance().getAlbumsNotInBooklist();
      default:
        return null;
    }
  }

  /**
   * 加载指定分类的专辑
   */
  public void loadAlbums(int type, AlbumListener callback) {
    // Queued on the same worker thread as book queries, so any pending book load runs first.
    workHandler.post(new LoadAlbumsTask(type, callback));
  }

  /**
   * Calls onLoaded on the worker thread, with null for a type outside 0 to 3.
   */
  private class LoadAlbumsTask implements Runnable {

    private int type;
    private AlbumListener callback;

    public LoadAlbumsTask(int type, AlbumListener callback) {
      this.type = type;
      this.callback = callback;
    }

    @Override
    public void run() {
      List<CloudAlbum> albums = loadAlbumsByType(type);
      if (callback != null) {
        callback.onLoaded(albums);
      }
    }
  }

  /**
   * 按关键字搜索专辑，关键字为空时按分类加载，结果交给界面显示
   */


  public void searchAlbums(final String albumName, final CloudPresenter basePresenter,final int requestId,final int type) {
    // Same flow as loadBookResults: a non-empty albumName searches, otherwise the type query runs;
    // the view is checked before and after the query, then onAlbumsLoaded runs on the view's
    // handler with requestId.
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        if (basePresenter != null
            && basePresenter.getView() != null
            && basePresenter.getView().getHandler() != null) {
          final List<CloudAlbum> albums;
          if (!TextUtils.isEmpty(albumName)) {
            albums = CloudAlbumManager.getInstance().searchAlbums(albumName);
          } else {
            albums = loadAlbumsByType(type);
          }
          if (basePresenter != null
              && basePresenter.getView() != null
              && basePresenter.getView().getHandler() != null) {
            basePresenter.getView().getHandler().post(new Runnable() {
              @Override
              public void run() {
                if (basePresenter != null && basePresenter.getView() != null) {
                  basePresenter.getView().onAlbumsLoaded(albums, true,requestId);
                }
              }
            });
          }
        }
      }

    });
  }

  /**
   * Takes the id from a CloudBook's mBookId or a reserve BookItem's id; any other book type sends
   * the request with an empty bookId. The answer is handled on the network callback with no worker
   * thread.
   */
  public void checkBookExists(final CloudPresenter presenter, BaseBook book) {
    String bookId = "";
    if (book instanceof CloudBook) {
      CloudBook temp = (CloudBook) book;
      bookId = String.valueOf(temp.mBookId);
    } else if(book instanceof CloudReserveBean.BookItem){
        CloudReserveBean.BookItem item  =  (CloudReserveBean.BookItem) book;
        bookId = item.id;
    }
    HttpChannel channel = new HttpChannel();
    channel.setListener(new HttpEventCallback() {
      @Override
      public void onHttpEvent(HttpRequest channel, int eventId, Object param) {
        // Only a finished string response is examined; other events, a response whose mes is false
        // or missing, and unparsable JSON all send nothing.
        if (eventId == PluginRely.HTTP_EVENT_ON_FINISH_STRING && param != null && param instanceof String) {
          String json = (String) param;
          try {
            JSONObject jobj = new JSONObject(json);
            if (jobj.optBoolean("mes")) {
              //查询成功
              Message message = Message.obtain();
              // The book object itself, not its id, goes in obj; loadVoiceAssets sends the same
              // what code with an album instead.
              message.what = 920016;
              message.obj = book;
              presenter.getView().getHandler().sendMessage(message);
            }
          } catch (Exception e) {
          }
        }
      }
    });
    // appendURLParam is applied to a URL that already carries bookId.
    String url = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + bookId;
    channel.get(URL.appendURLParam(url));
  }


  public void loadVoiceAssets(final CloudPresenter presenter, final CloudAlbum album){
    // Returns without any request when presenter or album is null.
    if(presenter == null || album == null){
      return;
    }
    String url = URL.URL_VOICE_ASSET;
    // Here appendURLParam runs first and reqType and id are appended after it, the reverse order
    // of checkBookExists.
    StringBuilder sb = new StringBuilder(URL.appendURLParam(url));
    sb.append("&reqType=");
    sb.append(album.type);
    sb.append("&id=");
    sb.append(album.id);
    HttpChannel channel = new HttpChannel();
    channel.setListener(new HttpEventCallback() {
      @Override
      public void onHttpEvent(HttpRequest channel, int eventId, Object param) {
       if(eventId == PluginRely.HTTP_EVENT_ON_FINISH_STRING){
         try {
           // The message is sent only when the parsed AssetsAudio has a non-empty assetList; a
           // parse failure, including a param that is not a String, is logged and nothing is sent.
           AssetsAudio audio = JsonUtils.parseObject((String) param,AssetsAudio.class);
           if(audio != null && audio.assetList != null && !audio.assetList.isEmpty()){
             Message msg = Message.obtain();
             msg.what = 920016;
             msg.obj = album;
             presenter.getView().getHandler().sendMessage(msg);
           }
         }catch (Exception e){
            LOG.e(e);
         }
       }
      }
    });
    // Always goes to the network, with CacheMode.NET_ONLY passed as its ordinal.
    channel.fetchString(sb.toString(),HttpChannel.CacheMode.NET_ONLY.ordinal(),1);
  }


  /**
   * 从服务器加载笔记本列表
   */
  public void loadNotebooksFromServer(final CloudPresenter presenter, final NotebookCallback callback, boolean cachedFirst) {
    // cachedFirst is carried unchanged to the force argument of the callback's onLoaded.
    HttpChannel channel = new HttpChannel();
    channel.setListener(new NotebookListener(presenter, callback, cachedFirst));
    loadingNotebooks = false;
    channel.get(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK));
  }


  /**
   * Parses the notebook JSON array on the network callback thread and hands the outcome to the
   * main thread, where the shared notebook fields are replaced.
   */
  class NotebookListener implements HttpEventCallback {

    final CloudPresenter presenter;
    final NotebookCallback callback;
    boolean cachedFirst;

    public NotebookListener(CloudPresenter presenter, NotebookCallback callback, boolean cachedFirst) {
      this.presenter = presenter;
      this.callback = callback;
      this.cachedFirst = cachedFirst;
    }

    @Override
    public void onHttpEvent(HttpRequest channel, final int eventId, Object param) {
      if (eventId == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
        final String json = (String) param;


        // A null body or a bare "[]" counts as empty and ends in onFail, leaving the cached
        // notebook lists as they were.
        boolean isEmpty = json == null || "[]".equals(json.trim());
        final List<CloudNotebookBean> tmp;
        if (!isEmpty) {
          tmp = new ArrayList<>();
          // Only the JSONArray constructor can throw here; if the body is not a valid array, tmp
          // stays an empty list, and because isEmpty is false the callback gets onLoaded with no
          // notebooks rather than onFail.
          try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject jsonObject = jsonArray.optJSONObject(i);
              CloudNotebookBean note = new CloudNotebookBean();
              note.setId(jsonObject.optString("id"));
              note.setBookName(jsonObject.optString("bookName"));
              note.setBookUrl(jsonObject.optString("bookUrl"));
              note.setHtml(jsonObject.optString("html"));
              note.setPosition(jsonObject.optInt("position"));
              note.setReadRate(jsonObject.optInt("readRate"));
              JSONArray notesArray = jsonObject.optJSONArray("noteList");
              // setNoteList is called only for a present, non-empty noteList, so a notebook
              // without notes keeps whatever list the bean starts with.
              if (notesArray != null && notesArray.length() > 0) {
                List<CloudNotebookBean.NoteEntry> list = new ArrayList<CloudNotebookBean.NoteEntry>();
                for (int j = 0; j < notesArray.length(); j++) {
                  JSONObject jobj = notesArray.optJSONObject(j);
                  CloudNotebookBean.NoteEntry entry = new CloudNotebookBean.NoteEntry();
                  entry.setDesc(jobj.optString("desc"));
                  entry.setNoteId(jobj.optString("noteId"));
                  entry.setCreateTime(jobj.optString("createTime"));
                  entry.setCon(jobj.optString("con"));
                  list.add(entry);
                }
                note.setNoteList(list);
              }
              tmp.add(note);
            }
          } catch (JSONException e) {
          }

        } else {
          tmp = null;
        }

        // Both fields are written on the main thread and end up pointing at the same list object.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (!isEmpty) {
              notebooks = tmp;
              filteredNotebooks = tmp;
              if (callback != null) {
                callback.onLoaded(filteredNotebooks, cachedFirst);
              }
            } else {
              if (callback != null) {
                callback.onFail();
              }
            }

          }
        });
      }
    }

  }


  /**
   * With no cached notebooks the answer goes through the main handler: onLoaded with null and
   * force false while isNotebooksLoading is true, onFail otherwise. With a cached list, the worker
   * thread delivers filteredNotebooks.
   */
  public void loadNotebooks(final int type, final NotebookCallback callback) {
    if (notebooks == null || notebooks.size() == 0) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (isNotebooksLoading()) {
            if (callback != null) {
              callback.onLoaded(null, false);
            }
          } else {
            if (callback != null) {
              callback.onFail();
            }
          }

        }
      });
    } else {
      workHandler.post(new LoadNotebooksTask(type, callback));
    }
  }

  /**
   * Runs on the worker thread and gives the callback the current filteredNotebooks with force
   * true, so the answer reflects the last keyword filter.
   */
  class LoadNotebooksTask implements Runnable {

    final int type;
    final NotebookCallback callback;

    public LoadNotebooksTask(int type, NotebookCallback callback) {
      this.type = type;
      this.callback = callback;
    }

    @Override
    public void run() {
      if (callback != null) {
        callback.onLoaded(filteredNotebooks, true);
      }
    }
  }

  /**
   * remove matches by equals; when filteredNotebooks is the same list as notebooks, the first
   * remove already takes the entry out and the second finds nothing.
   */
  public void removeNotebook(CloudNotebookBean notebook) {
    if (notebooks != null && notebooks.size() > 0) {
      notebooks.remove(notebook);
    }
    if (filteredNotebooks != null && filteredNotebooks.size() > 0) {
      filteredNotebooks.remove(notebook);
    }
  }


  //搜索笔记列表
  public void filterNotebooks(final String keyword,final CloudPresenter cloudPresenter,final int requestId,final int type) {
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        if (cloudPresenter != null
            && cloudPresenter.getView() != null
            && cloudPresenter.getView().getHandler() != null) {
          // The field is replaced on the worker thread before the view is checked again, so it
          // changes even when the result is never delivered; with no cached notebooks it stays a
          // new empty list.
          filteredNotebooks = new ArrayList<>();
          if (notebooks != null && notebooks.size() > 0) {
            // Matching is a case-sensitive substring test on the book name, so keyword "Sea" keeps
            // "The Sea" but not "sea tales"; an empty keyword makes filteredNotebooks the
            // notebooks list itself.
            if (!TextUtils.isEmpty(keyword)) {
              for (int i = 0; i < notebooks.size(); i++) {
                CloudNotebookBean bean = notebooks.get(i);
                String bookName = bean.getBookName();
                if (!TextUtils.isEmpty(bookName) && bookName.contains(keyword)) {
                  filteredNotebooks.add(bean);
                }
              }
            } else {
              filteredNotebooks = notebooks;
            }
          }
          if (cloudPresenter != null
              && cloudPresenter.getView() != null
              && cloudPresenter.getView().getHandler() != null) {
            cloudPresenter.getView().getHandler().post(new Runnable() {
              @Override
              public void run() {
                if (cloudPresenter != null && cloudPresenter.getView() != null) {
                  // The posted task reads the field when it runs, so if a later filter has
                  // replaced it by then, this post shows that later result.
                  cloudPresenter.getView().onNotebookLoaded(filteredNotebooks, true,false,requestId);
                }
              }
            });
          }
        }
      }
    });
  }

  /**
   * quit drops tasks still queued on the worker thread and makes later posts to workHandler fail,
   * so load, search and filter calls after release give no callback; any started server fetches
   * are then cancelled.
   */
  public void release() {
    workThread.quit();
    if(syncTask!=null){
      syncTask.cancel();
    }
    if (notebookTask!=null){
      notebookTask.cancel();
    }
  }

  /**
   * 拉取预约书籍列表，并按是否在书架拆分
   */
  public void loadReserveBooks(final CloudPresenter presenter) {
    // On a finished string answer the list is parsed and split on the callback thread and the view
    // is updated on the main thread; an error event reports onReserveLoaded(null, false), and
    // other events do nothing.
    HttpChannel channel = new HttpChannel();
    channel.setListener(new HttpEventCallback() {
      @Override
      public void onHttpEvent(HttpRequest channel, int eventId, Object param) {
        if (eventId == PluginRely.HTTP_EVENT_ON_FINISH_STRING && param != null && param instanceof String) {
          String json = (String) param;
          // allBooks is replaced on every finished answer, even an empty or unparsable one, while
          // the three derived beans keep their old contents in that case.
          allBooks = parseReserveResponse(json);
          if (allBooks != null && allBooks.mBookList != null && allBooks.mBookList.size() > 0) {
            sortedBooks = new CloudReserveBean();
            readBooks = new CloudReserveBean();
            unreadBooks = new CloudReserveBean();

            List<CloudReserveBean.BookItem> unreadList = new ArrayList<>();
            List<CloudReserveBean.BookItem> readList = new ArrayList<>();
            for (int i=0;i<allBooks.mBookList.size();i++){
              CloudReserveBean.BookItem item = allBooks.mBookList.get(i);
              // Items with isShelf true go to unreadBooks and the rest to readBooks; for example
              // [A on shelf, B not, C on shelf] yields unread [A, C] and read [B], while
              // sortedBooks starts without a list.
              if(item.isShelf){
                unreadList.add(item);
              }else{
                readList.add(item);
              }
            }
            unreadBooks.mBookList = unreadList;
            readBooks.mBookList = readList;

            // Every derived bean carries the same tipMessage as the full list.
            unreadBooks.mTipMessage = allBooks.mTipMessage;
            readBooks.mTipMessage = allBooks.mTipMessage;
            sortedBooks.mTipMessage = allBooks.mTipMessage;

          }
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              reserveLoading = true;
              if (presenter.getView() != null) {
                // While search is visible, the cached lists are filtered again with the shared
                // keyword and the current filter, and the view hears through onReserveListLoaded
                // instead of onReserveLoaded.
                if(presenter.getView().isSearchVisible()){
                  filterBooks(CloudPresenter.keyword,presenter, presenter.getView().reserveRequestId,presenter.getView().getReserveFilter());
                }else{
                  CloudReserveBean booksLoaded = allBooks;
                  // Filter 1 shows unreadBooks and 2 readBooks; 0 or any other value shows
                  // allBooks.
                  switch (presenter.getView().reserveFilter){
                    case 1:
                      booksLoaded = unreadBooks;
                      break;
                    case 2:
                      booksLoaded = readBooks;
                      break;
                    case 0:
                      booksLoaded = allBooks;
                      break;

                  }
                  presenter.getView().onReserveLoaded(booksLoaded, true);
                }

              }
            }
          });
        } else {
          if(eventId == PluginRely.HTTP_EVENT_ON_ERROR){
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                if (presenter.getView() != null) {
                  presenter.getView().onReserveLoaded(null, false);
                }
              }
            });
          }
        }
      }
    });

    reserveLoading = false;
    channel.get(URL.appendURLParam(URL.URL_CLOUD_RESERVE));
  }


  /**
   * Uses the same mapping as the reserve filter: 1 unread, 0 all, 2 read, and any other tab gives
   * null.
   */
  public CloudReserveBean getBooksForTab(int tab){
    switch (tab){
      case 1 :
        return unreadBooks;
      case 0 :
        return allBooks;
      case 2 :
        return readBooks;
      default:
        return null;

    }
  }

  /**
   * 数据解析
   */
  private CloudReserveBean parseReserveResponse(String json) {
    // Always returns a bean: a missing body, bad JSON or a null entry ends parsing silently,
    // keeping the tipMessage and any items read before the failure. mBookList is assigned only
    // when bookList is an array, and missing keys give "" or false through optString and
    // optBoolean.
    CloudReserveBean result = new CloudReserveBean();
    try {
      JSONObject jobj = new JSONObject(json);
      JSONObject body = jobj.optJSONObject("body");
      result.mTipMessage = body.optString("tipMessage");
      JSONArray list = body.optJSONArray("bookList");
      if (list != null) {
        result.mBookList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
          JSONObject book = list.optJSONObject(i);
          CloudReserveBean.BookItem item = new CloudReserveBean.BookItem();
          item.id = book.optString("id");
          item.name = book.optString("name");
          item.author = book.optString("author");
          item.picUrl = book.optString("picUrl");
          item.createTime = book.optString("createTime");
          item.isbn = book.optString("isbn");
          item.bookUrl = book.optString("bookUrl");
          item.buyUrl = book.optString("buyUrl");
          item.bottom = book.optString("bottom");
          item.isShelf = book.optBoolean("isShelf");
          result.mBookList.add(item);
        }
      }
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * A non-empty keyword is matched as a case-sensitive substring of name or author across
   * allBooks, whatever the tab, while an empty one copies the chosen tab's list; with no reserve
   * books, sortedBooks is left as it was and still delivered.
   */
  public void filterBooks(final String albumName, final CloudPresenter cloudPresenter,final int requestId,final int type){
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        if (cloudPresenter != null
            && cloudPresenter.getView() != null
            && cloudPresenter.getView().getHandler() != null) {
          if(allBooks!= null && allBooks.mBookList != null && allBooks.mBookList.size()>0) {
            sortedBooks.mBookList = new ArrayList<>();
            if (!TextUtils.isEmpty(albumName)) {
              for (int i = 0; i < allBooks.mBookList.size(); i++) {
                CloudReserveBean.BookItem item = allBooks.mBookList.get(i);
                if (item.name.contains(albumName) || item.author.contains(albumName)) {
                  sortedBooks.mBookList.add(item);
                }
              }
            } else {
              // For example, type 2 with an empty keyword fills sortedBooks with the items of
              // readBooks.
              sortedBooks.mBookList.addAll(getBooksForTab(type).mBookList);
            }
          }
          if (cloudPresenter != null
              && cloudPresenter.getView() != null
              && cloudPresenter.getView().getHandler() != null) {
            cloudPresenter.getView().getHandler().post(new Runnable() {
              @Override
              public void run() {
                if (cloudPresenter != null && cloudPresenter.getView() != null) {
                  cloudPresenter.getView().onReserveListLoaded(sortedBooks,true,requestId);
                }
              }
            });
          }
        }
      }
    });
  }

  // 以下静态方法供回调中访问成员
  public static Handler getMainHandler(CloudReserveLoader loader) {
    // These static accessors read and write the loader's fields and private query on the caller's
    // thread, with no locking or thread switch.
    return loader.mainHandler;
  }

  public static void setNeedSync(CloudReserveLoader loader, boolean needSync) {
    loader.needSync = needSync;
  }

  public static void setCanSync(CloudReserveLoader loader, boolean canSync) {
    loader.canSync = canSync;
  }

  public static void setShelfLoading(CloudReserveLoader loader, boolean loading) {
    loader.shelfLoading = loading;
  }

  public static void setLoadingBooks(CloudReserveLoader loader, boolean loading) {
    loader.loadingBooks = loading;
  }

  public static boolean isLoadingBooks(CloudReserveLoader loader) {
    return loader.loadingBooks;
  }

  public static void setLoadingNotebooks(CloudReserveLoader loader, boolean loading) {
    loader.loadingNotebooks = loading;
  }

  /**
   * Runs the local query on the calling thread, unlike loadBooks, which queues it.
   */
  public static List<CloudBook> getBooksByType(CloudReserveLoader loader, int type) {
    return loader.loadBooksByType(type);
  }

  /**
   * Sets both lists to the same object, as a server notebook load does.
   */
  public static void setNotebooks(CloudReserveLoader loader, List<CloudNotebookBean> notebooks) {
    loader.notebooks = notebooks;
    loader.filteredNotebooks = notebooks;
  }

  public static List<CloudNotebookBean> getNotebooks(CloudReserveLoader loader) {
    return loader.notebooks;
  }

  /**
   * Takes the item out of all four reserve lists by equals, so it disappears from every tab and
   * from the current search result.
   */
  public void removeBook(CloudReserveBean.BookItem item){
    if (allBooks != null && allBooks.mBookList!=null && allBooks.mBookList.size() > 0) {
      allBooks.mBookList.remove(item);
    }
    if (unreadBooks != null && unreadBooks.mBookList!=null && unreadBooks.mBookList.size() > 0) {
      unreadBooks.mBookList.remove(item);
    }
    if (readBooks != null && readBooks.mBookList!=null && readBooks.mBookList.size() > 0) {
      readBooks.mBookList.remove(item);
    }
    if (sortedBooks != null && sortedBooks.mBookList!=null && sortedBooks.mBookList.size() > 0) {
      sortedBooks.mBookList.remove(item);
    }
  }
}
