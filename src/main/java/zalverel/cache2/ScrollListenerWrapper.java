/*
 * Scroll listener for list views that wraps an optional delegate. Each scroll and state-change
 * event is forwarded to the delegate when one is set, and state changes go to PluginRely first.
 * The ImageLoader and the two pause flags are kept in public fields.
 */
package zalverel.cache2;

import android.widget.AbsListView;

import com.torbedor.iReader.plugin.PluginRely;

import image.loader.ImageLoader;

public class ScrollListenerWrapper implements AbsListView.OnScrollListener {

	public ImageLoader calculator;
	public boolean pauseOnTouchScroll;
	public boolean pauseOnFling;
	public AbsListView.OnScrollListener delegate;
	
	
	public ScrollListenerWrapper(ImageLoader calculator, boolean pauseOnTouchScroll, boolean pauseOnFling){
		// Passing null means no delegate, so the null checks below skip forwarding.
		this(calculator,pauseOnTouchScroll,pauseOnFling,null);
	}
	
	
	public ScrollListenerWrapper(ImageLoader calculator, boolean pauseOnTouchScroll, boolean pauseOnFling, AbsListView.OnScrollListener delegate) {
		this.calculator=calculator;
		this.pauseOnTouchScroll=pauseOnTouchScroll;
		this.pauseOnFling=pauseOnFling;
		this.delegate=delegate;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(delegate!=null){
			delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		PluginRely.onScrollStateChanged(view,scrollState);
		switch (scrollState) {
		case SCROLL_STATE_TOUCH_SCROLL:
			if(pauseOnTouchScroll){
			}
			break;
		}
		if(delegate!=null){
			delegate.onScrollStateChanged(view, scrollState);
		}
	}

}
