/*
 * Renders queued note pages one at a time through a NoteEngine. addPending stores a page and its
 * callback in pendingPages. promotePending then moves the newest pending page into loadedPages and
 * asks the engine to render it, but only while loadedPages is empty. The engine reports back
 * through listener, which posts 110202 or 110203 to a main-looper Handler. That handler drops the
 * finished page, starts the next pending one and then calls the callback.
 */
package zalverel.notebitmap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;

import app.note.json.NoteCommandHandler;
import app.note.json.NoteEngine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache {

	/**
	 * The insertion order is what lastPendingPage uses. Re-adding a page that is already present
	 * replaces its callback but keeps its original position.
	 */
	public Map<NotePage, Callback2> pendingPages = new LinkedHashMap<NotePage, Callback2>();

	/**
	 * Holds the page in flight; promotePending only adds to it when it is empty, so it never has
	 * more than one entry.
	 */
	public Map<NotePage, Callback2> loadedPages = new HashMap<NotePage, Callback2>();

	public NoteEngine loader;

	public Handler handler= new Handler(Looper.getMainLooper())
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){

				// Removing the entry before promotePending frees the slot so the next page can
				// start; the callback runs after that render request.
				case 110202: {
					NotePage page = (NotePage) (msg.obj != null ? msg.obj : null);
					Callback2 l = loadedPages.remove(page);
					promotePending();
					if (l != null)
						l.onPageResult(110202, page);
				}
				break;
				case 110203: {
					NotePage page = (NotePage) (msg.obj != null ? msg.obj : null);
					Callback2 l = loadedPages.remove(page);
					promotePending();
					if (l != null)
						l.onPageResult(110203, page);
				}
				break;
			}
		}
	};

	public NoteCommandHandler listener=new NoteCommandHandler()
	{

		@Override
		public void dispatch(int what, Object... params) {
				switch (what){
					// With a page, the result goes to this cache's handler. Without one, 110203
					// goes to the app's current handler instead, so this cache's slot stays taken.
					case 1048833:
						if(params!=null&&params.length>0)
						{
							NotePage page = (NotePage) (params[0]);
							Message message = handler.obtainMessage(110202, page);

							handler.sendMessage(message);
						}
						else{
							APP.sendMessage((APP.getCurrHandler().obtainMessage(110203, null)));
						}
					break;
					case 1048834:
						{
							// A missing page still posts 110203; with a null page,
							// loadedPages.remove(null) finds no callback unless a null key was
							// stored.
							NotePage page = null;
							if(params!=null&&params.length>0)
							{
								page = (NotePage) (params[0]);
							}

							Message message = handler.obtainMessage(110203, page);
							handler.sendMessage(message);
						}
					break;

				}
		}
	};

	public PageCache(NoteEngine loader) {
		this.loader = loader;
	}

	// 没有正在渲染的页时，取出最后加入的待处理页交给引擎渲染
	private void promotePending() {
		if (!pendingPages.isEmpty() && loadedPages.isEmpty()) {
			// The newest pending page goes first, so later requests overtake earlier ones.
			NotePage key = lastPendingPage();
			Callback2 val = pendingPages.remove(key);
			if (key != null && val != null) {
				loader.requestRender(key, 1, listener);
				loadedPages.put(key, val);
			}
		}
	}

	private NotePage lastPendingPage() {
		if (pendingPages.isEmpty())
			return null;
		Map.Entry<NotePage, Callback2> last = null;
		for (Map.Entry<NotePage, Callback2> e : pendingPages.entrySet())
			last = e;
		return last != null ? last.getKey() : null;
	}

	public void addPending(NotePage key, Callback2 val) {
		pendingPages.put(key, val);
		promotePending();
	}

	/**
	 * Freeing the slot here does not start the next page; that waits for the next addPending call
	 * or result message.
	 */
	public void removePage(NotePage key) {
		pendingPages.remove(key);
		loadedPages.remove(key);
	}

	public void clear() {
		pendingPages.clear();
		loadedPages.clear();
	}

	public interface Callback2 {
		void onPageResult(int result, NotePage page);
	}
}
