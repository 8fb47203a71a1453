/*
 * Builds a small pop-up bar with a search button and previous/next buttons, inflated into the
 * bottom area of the base window. Each button gets a string tag ("search", "pre", "next") so one
 * shared listener can tell them apart. That listener must be passed to setSearchRectListener
 * before build, because build attaches whatever mClickListener holds at that moment.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;

public class WindowReadQuick extends WindowBase {

    public ImageView searchIcon;

    public ImageView searchPrevIcon;

    public ImageView searchNextIcon;

    public OnClickListener mClickListener;

    public WindowReadQuick(Context context) {
        super(context);
    }

    public WindowReadQuick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadQuick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int pAnimationRes) {
        setButtomBackground(R.drawable.transparent);
        super.build(pAnimationRes);
        enableAnimation();
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_quick, null);

        searchIcon = viewGroup.findViewById(R.id.search_quick);
        searchPrevIcon = viewGroup.findViewById(R.id.search_prev);
        searchNextIcon = viewGroup.findViewById(R.id.search_next);

        searchIcon.setTag("search");
        searchPrevIcon.setTag("pre");
        searchNextIcon.setTag("next");

        searchIcon.setOnClickListener(mClickListener);
        searchPrevIcon.setOnClickListener(mClickListener);
        searchNextIcon.setOnClickListener(mClickListener);

        addButtom(viewGroup);
    }

    /**
     * Narrows the base hit test horizontally: a point inside the window still counts as outside
     * unless x lies strictly between the search icon's getLeft and getRight values, so build must
     * have run first.
     */
    @Override
    public boolean contains(float x, float y) {
        boolean ret = super.contains(x, y);
        if (ret) {
            if (!(x > searchIcon.getLeft() && x < searchIcon.getRight())) {
                return false;
            }
        }
        return ret;
    }

    public void setSearchRectListener(OnClickListener l) {
        mClickListener = l;
    }
}
