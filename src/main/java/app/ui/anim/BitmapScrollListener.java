package app.ui.anim;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * Holds image loading back while a list scrolls: paused while the finger drags it when
 * pauseOnTouchScroll is set, while it flings when pauseOnFling is set, and resumed once it stops.
 * The wrapped listener, when given, gets every scroll event as well.
 */
public class BitmapScrollListener extends RecyclerView.OnScrollListener {

    public final boolean pauseOnTouchScroll;
    public final boolean pauseOnFling;
    public final RecyclerView.OnScrollListener delegate;

    public BitmapScrollListener(boolean pauseOnTouchScroll, boolean pauseOnFling,
                                RecyclerView.OnScrollListener delegate) {
        this.pauseOnTouchScroll = pauseOnTouchScroll;
        this.pauseOnFling = pauseOnFling;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                Glide.with(recyclerView.getContext()).resumeRequests();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnTouchScroll) {
                    Glide.with(recyclerView.getContext()).pauseRequests();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    Glide.with(recyclerView.getContext()).pauseRequests();
                }
                break;
            default:
                break;
        }
        if (delegate != null) {
            delegate.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (delegate != null) {
            delegate.onScrolled(recyclerView, dx, dy);
        }
    }
}
