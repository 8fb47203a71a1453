/*
 * Drives a fragment that browses the pages of a handwritten notebook identified by a path passed
 * in the fragment arguments. onCreate creates a NoteEngine bound to modelListener, wraps it in a
 * PageCache and looks up a stored BookItem, and onViewCreated then asks the engine to open the
 * notebook. modelListener turns each engine command into an APP message handled in handleMessage,
 * which creates the book record, requests all pages and, once pages arrive, shows them and scrolls
 * to the saved read position. The shared pages list and book record are read by the paging helpers
 * and by updateBookInfo, and onDestroy quits the engine and clears the cache.
 */
package app.maintab.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.NotebookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.note.json.NoteBookInfo;
import app.note.json.NoteCommandHandler;
import app.note.json.NoteEngine;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.notebitmap.PageCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NotebookBrowserPresenter extends FragmentPresenter<NotebookBrowserFragment> {
	/**
	 * Replace only through setNoteModel, so the old engine is quit and the new one gets
	 * modelListener bound.
	 */
	public NoteEngine noteModel;
	public PageCache noteManager;
	public String bookId;
	public BookItem book;
	/**
	 * Filled only by the engine's page-list callback, which appends to it, and positions in it
	 * match the fragment's current index.
	 */
	public List<NotePage> pages = new ArrayList<NotePage>();
	public NotePage currentPage;
	
	public NotebookBrowserPresenter(NotebookBrowserFragment baseView) {
		super(baseView);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean done = false;
		switch (msg.what) {
		case 110001: // notebook opened
			createBookItem();
			done = true;
			break;
			
		case 110002: // notebook could not be opened
			APP.showToast(R.string.tip_openbook_fail);
			mView.onOpenFailed();
			done = true;
			break;
			
		case 110200: // pages loaded
			mView.showPages(pages);
			
			// mReadPosition holds the 1-based page number written by updateBookInfo; "3" goes to
			// gotoPage(3) and lands on index 2, while a value that fails to parse is logged and
			// ignored.
			if(book != null && !TextUtils.isEmpty(book.mReadPosition)){
				try {
					int page = Integer.valueOf(book.mReadPosition);
					gotoPage(page);
				}catch (Exception e) {
					LOG.e(e);
				}
			}
			done = true;
			break;
			
		case 110201: // notebook has no pages
			done = true;
			break;
		}
		return done || super.handleMessage(msg);
	}

	/**
	 * A new record is built and inserted only when onCreate found none, and mID keeps the id
	 * returned by the insert; pages are requested in both cases.
	 */
	private void createBookItem() {
		if(book == null){
			book = new BookItem( bookId );
			
			// When no info is returned, ISBN and author keep their defaults.
			NoteBookInfo info = NoteEngine.loadNoteInfo(bookId);
			if(info != null){
				book.mISBN = info.isbn;
				book.mAuthor = info.author;
			}
			
			book.mBookID = 0;
			book.mType = 29;
			book.mBookSrc = 4;
			book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
			book.mID = DBAdapter.getInstance().insertBook(book);
		}
		// The result comes back asynchronously as command 1048832 in modelListener.
		getNoteModel().requestAllPages(modelListener);
		
		mView.refreshPages();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = mView.getArguments();
		if(bundle != null){
			bookId = bundle.getString(ActivityBookBrowserNotebook.KEY_BOOK_PATH, "");
			
			if(!TextUtils.isEmpty(bookId)){
				// The listener is bound here, before any request, and the PageCache is built on
				// this same engine.
				this.setNoteModel(new NoteEngine());
				noteManager = new PageCache(getNoteModel());

				// May yield null, in which case createBookItem inserts a new record after the open
				// succeeds.
				book = DBAdapter.getInstance().queryBook(bookId);
			} else {
				APP.sendEmptyMessage(110002);
			}
		}else {
			APP.sendEmptyMessage(110002);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (!TextUtils.isEmpty(bookId)) {
			loadNotebook(bookId);
		} else {
			APP.sendEmptyMessage(110002);
		}
	}

	@Override
	public void onDestroy() {
		// The engine is asked to quit before the cache is cleared.
		releaseModel();
		if(getNoteManager() != null)
			getNoteManager().clear();
		super.onDestroy();
	}
	
	public void loadNotebook(String id){
		getNoteModel().requestOpen( id );
	}
	
	public void releaseModel() {
		if(noteModel != null)
			noteModel.requestQuit();
	}
	
	public int getPageCount() {
		// Requires onCreate to have set noteModel, otherwise this throws.
		return noteModel.getPageCount();
	}
	
	public NotePage getCurrentPage(){
		if(mView == null)
			return null;
		int index = mView.getCurrentIndex();
		
		// Returns null for an index outside the list, for example -1 before anything is shown.
		if( pages == null || index < 0 || index >= pages.size() )
			return null;
		
		return pages.get( index );
	}
	
	public void updateCurrentPage(){
		this.currentPage = getCurrentPage();
	}
	
	public void saveNote(NotePage note, PageCache.Callback2 cb){
		getNoteManager().addPending(note, cb);
	}
	
	public void removeNote(NotePage note){
		getNoteManager().removePage(note);
	}
	
	public BookItem getBook(){
		return book;
	}
	
	public NoteEngine getNoteModel() {
		return noteModel;
	}

	public void setNoteModel(NoteEngine noteModel) {
		// The old engine is quit only when a different instance replaces it; passing the same one
		// just binds the listener again.
		if( this.noteModel != null && this.noteModel != noteModel ){
			// shut down the engine being replaced
			this.noteModel.requestQuit();
		}
		this.noteModel = noteModel;
		if( this.noteModel != null){
			this.noteModel.bindCallback(modelListener);
		}
	}

	public PageCache getNoteManager() {
		return noteManager;
	}
	
	/**
	 * Relays engine commands as APP messages, so the list updates and the view work happen in
	 * handleMessage or in the current handler.
	 */
	public NoteCommandHandler modelListener = new NoteCommandHandler(){
		@Override
		public void dispatch(int cmd, Object... obs) {
			switch(cmd){
			case 1048832: // pages of the notebook
				if(obs != null && obs.length > 0){
					@SuppressWarnings("unchecked")
					List<NotePage> pages = (List<NotePage>) obs[0];
					
					getPages(NotebookBrowserPresenter.this).addAll(pages);
					
					APP.sendEmptyMessage(110200);
				}else {
					APP.sendEmptyMessage(110201);
				}
				break;
				
			case 1048833: // single page
				if(obs != null && obs.length > 0){
					NotePage page = (NotePage) obs[0];

					// A single page result goes to the current handler as message 110202 carrying
					// the page, and an empty result goes as 110203 with no object.
					Handler hd = APP.getCurrHandler();
					Message msg = hd.obtainMessage(110202, page);
					APP.sendMessage(msg);
					
				}else {
					Handler hd = APP.getCurrHandler();
					Message msg = hd.obtainMessage(110203, null);
					APP.sendMessage(msg);
				}
				break;
				
			case 1048579: // notebook opened
				APP.sendEmptyMessage(110001);
				break;
				
			case 1048580: // notebook could not be opened
				APP.sendEmptyMessage(110002);
				break;
				
			case 1048834:
				{
					// Sends the same 110203 code, carrying the page when one was supplied.
					NotePage page = (obs != null && obs.length > 0) ? (NotePage) obs[0] : null;
					Handler hd = APP.getCurrHandler();
					Message msg = hd.obtainMessage(110203, page);
					APP.sendMessage(msg);
				}
				break;
			}
		}
	};

	public void gotoPage(int paraseInt) {
		// Maps a 1-based page number to an index clamped to 0..size-1: 0 gives 0, and 5 with three
		// pages gives 2, but an empty list gives -1.
		int tmp = paraseInt - 1;
		int index = tmp < 0 ? 0 : tmp;
		if((index >= pages.size()) ){
			index = pages.size()-1; 
		}
		mView.scrollToIndex(index);
	}

	public void updateBookInfo() {
		if(book == null) return;
		// A missing name is treated as empty so the pinyin helpers get a string.
		String name = TextUtils.isEmpty(book.mName) ? "" : book.mName;
		book.mPinYin = core.getPinYinStr(name);
		book.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
		book.mReadTime = System.currentTimeMillis();
		book.mLastUpdateDate = System.currentTimeMillis();
		// Stored as text and parsed back when pages load.
		book.mReadPosition = getPageNumber()+"";
		/**更新数据库**/
		DBAdapter.getInstance().updateBook(book);
		/**如果是点击排序**/
		if(BookSHUtil.isTimeSort()){
			// The record moves to the front only while the shelf is sorted by time.
			DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
		}
	}

	public int getPageNumber() {
		// Falls back to page 1, matching the 1-based numbering used by gotoPage.
		if(getCurrentPage() != null)
			return getCurrentPage().mPageNum;
		else return 1;
	}

	public String getBookName() {
		if(getBook() != null)
			return getBook().mName;
		else return "";
	}

	public int getCurrentPageNum() {
		// The page cached by updateCurrentPage wins over a live lookup.
		if(currentPage != null)
			return currentPage.mPageNum;
		else return getPageNumber();
	}
	
	public void prevPage(){
		int index = mView.getCurrentIndex();
		if(index <= 0){
			mView.showNoPrevPage();
		}else{
			// An index past the end is first clamped, so index 7 with five pages becomes 4 and
			// then 3.
			if(index > pages.size()-1)
				index = pages.size()-1;
			--index;
			mView.setCurrentIndex(index);
		}
	}

	public void nextPage(){
		int index = mView.getCurrentIndex();
		if(index >= pages.size()-1){
			mView.showNoNextPage();
		}else{
			// A negative index counts as 0, so it moves to index 1.
			if(index < 0)
				index = 0;
			++index;
			mView.setCurrentIndex(index);
		}
	}
	
	public boolean isFirstPage(NotePage note){

		int size = pages.size();
		if(size>0){
			NotePage first = pages.get(0);
			
			// Pages are matched by page number, not by identity.
			if(first != null && note != null)
				return first.mPageNum == note.mPageNum;
		}
		return false;
	}
	
	public boolean isLastPage(NotePage page){
		int index = pages.size();
		if(index>0){
			NotePage last = pages.get( index-1 );
			
			if(last != null && page != null)
				return last.mPageNum == page.mPageNum;
		}
		return false;
		
	}

	public void openMoreBooks() {
		try {
			// The book name is UTF-8 URL-encoded into the bn parameter, and book must be non-null
			// here.
			String url = URL.URL_MORE_BOOK+"0&bn="+URLEncoder.encode(book.mName, "UTF-8");
			String openUrl = URL.appendURLParam(url);
			OnlineNavigator.openUrlInCurrentActivity(openUrl, "");
		} catch (UnsupportedEncodingException e) {
			LOG.e(e);
		}
	}
	/**
	 * Raw-typed static access used by modelListener to append loaded pages.
	 */
	public static List getPages(NotebookBrowserPresenter instance) {
		return instance.pages;
	}

	public List<NotePage> getPageList() {
		return pages;
	}
}
