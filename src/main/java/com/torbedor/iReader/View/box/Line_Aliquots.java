/*
 * Builds a row of buttons from Aliquot items, optionally under a subject header, each button
 * inflated from the frame-button layout with its Aliquot stored as the view tag. A builder method
 * (setAliquots, setSingleAliquot, setAliquotsWithMargin or setAliquotsWeighted) adds the header
 * and a horizontal container, then bindAliquot copies each Aliquot's text, colors, drawable, tip
 * and background into the frame's two child TextViews and attaches the shared listeners. The
 * enable, disable, tip, select and lookup methods walk the container's children and match the
 * tag's mAliquotId, so they need a builder to have run first or container is null. Clicks are
 * forwarded to listenerAliquot with the tagged Aliquot.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import zalverel.listener.SingleDownloadTask;

import java.util.ArrayList;

/**
 * 横向等分若干份button的View
 */
public class Line_Aliquots extends ABSPluginView{

    /**
     * Used only by setSingleAliquot, as the text's left and right margin in raw pixels; zero
     * leaves the layout margins alone.
     */
    public int space;
    /**
     * Replaced by every builder call; the lookup and enable methods use only the latest container.
     */
    public LinearLayout container;
    public String subject;
    public TextView subjectView;
    public TextView valueView;
    /**
     * Gate for disableOthers and disableAliquot: while false, neither method disables anything.
     * init resets it to false.
     */
    public boolean disabled;
    /**
     * Read only in addSubjectView, so it must be set before a builder runs to hide the value text.
     */
    public boolean goneValue;

    public SingleDownloadTask listenerAliquot;
    /**
     * Attached to each frame inside bindAliquot, so it has to be assigned before building; a later
     * assignment does not reach existing frames.
     */
    public OnLongClickListener longClickListener;

    public Line_Aliquots(Context context) {
        this(context, null);
    }

    public Line_Aliquots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One listener is shared by every frame; it reads the frame's tag, so each clicked view must
     * carry an Aliquot tag.
     */
    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listenerAliquot != null) {
                listenerAliquot.onItemClick(v, (Aliquot) v.getTag());
            }
        }
    };

    /**
     * Expects a frame tagged with an Aliquot whose child 0 is the content TextView and child 1 is
     * the tip TextView. An mTextSize of -1 and an mAliquotColor of 0 keep the layout's defaults.
     */
    public void bindAliquot(FrameLayout frameLayout) {
        Aliquot aliquot = (Aliquot) frameLayout.getTag();
        TextView content = (TextView) frameLayout.getChildAt(0);
        TextView tip = (TextView) frameLayout.getChildAt(1);
        content.setText(aliquot.mContent);
        if (aliquot.mTextSize != -1) {
            content.setTextSize(aliquot.mTextSize);
        }
        if (aliquot.mAliquotColor != 0) {
            content.setTextColor(aliquot.mAliquotColor);
        }

        setDrawableByGravity(content, aliquot);

        // The tip is only ever made visible here; it is shown when there is either tip text or a
        // tip background, and otherwise keeps the layout's own visibility.
        if (!TextUtils.isEmpty(aliquot.mTipContent)) {
            tip.setVisibility(View.VISIBLE);
            tip.setText(aliquot.mTipContent);
        }
        if (aliquot.mTipBackgroundId != 0) {
            tip.setVisibility(View.VISIBLE);
            tip.setBackgroundResource(aliquot.mTipBackgroundId);
        }
        // Applied even when mBackgroundId is 0, which on Android removes the frame's background.
        frameLayout.setBackgroundResource(aliquot.mBackgroundId);
        frameLayout.setOnClickListener(clickListener);
        frameLayout.setOnLongClickListener(longClickListener);
    }

    /**
     * 根据gravity显示图片方向
     *
     * @param txt
     * @param aliquot
     */
    @SuppressLint("RtlHardcoded")
    private void setDrawableByGravity(TextView txt, Aliquot aliquot) {
        // Without a drawable id the TextView keeps whatever the layout gives it.
        if (aliquot.mSrcRightDrawableId == 0) {
            return;
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), aliquot.mSrcRightDrawableId);
        Drawable rightDrawable = new BitmapDrawable(bitmap);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to the bitmap's pixel size.
        rightDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mGravity chooses which side of the text gets the image. Any other value, such as CENTER,
        // uses the resource as the whole text background instead, while the bitmap loaded above
        // goes unused.
        switch (aliquot.mGravity) {
            case Gravity.BOTTOM:
                txt.setCompoundDrawables(null, null, null, rightDrawable);
                break;
            case Gravity.TOP:
                txt.setCompoundDrawables(null, rightDrawable, null, null);
                break;
            case Gravity.LEFT:
                txt.setCompoundDrawables(rightDrawable, null, null, null);
                break;
            case Gravity.RIGHT:
                txt.setCompoundDrawables(null, null, rightDrawable, null);
                break;
            default:
                txt.setBackgroundResource(aliquot.mSrcRightDrawableId);
                break;
        }
    }

    /**
     * aliquot SelectState Listener 设置 aliquot状态监听器
     */
    public void setListenerAliquot(SingleDownloadTask listener) {
        this.listenerAliquot = listener;
    }

    /**
     * 设置不显示副标题
     */
    public void setGoneValue() {
        goneValue = true;
    }

    /**
     * 设置  不选中 则  disable
     */
    public void setDisable(boolean disable) {
        this.disabled = disable;
    }

    /**
     * aliquot间距
     */
    public void setSpace(int space) {
        this.space = space;
    }

    /**
     * 副标题
     *
     * @param valueStr
     */
    public void setValueText(String valueStr) {
        if (valueView != null) {
            valueView.setText(valueStr);
        }
    }

    /**
     * Builds equal-weight buttons. A null or empty list returns before the orientation, header or
     * container are touched.
     */
    public void setAliquots(ArrayList<Aliquot> aliquots) {
        int count = 0;
        if (aliquots == null) {
            count = 0;
        } else {
            count = aliquots.size();
        }
        if (count <= 0) {
            return;
        }

        setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(subject)) {
            addSubjectView();
        }

        container = new LinearLayout(getContext());
        LayoutParams conLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        conLp.gravity = Gravity.CENTER;
        addView(container, conLp);

        // One params object is shared by every frame added in the loop, so a change made through
        // one frame's params applies to all of them.
        LayoutParams fBtnLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fBtnLp.weight = 1;
        fBtnLp.gravity = Gravity.CENTER;
        container.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < count; i++) {
            Aliquot aliquot = aliquots.get(i);
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            frameLayout.setTag(aliquot);
            container.addView(frameLayout, fBtnLp);
            // Only the seek subclass gets a 17dp left margin on each button.
            if (Line_Aliquots.this instanceof Line_Aliquots_Seek) {
                LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                btnLp.leftMargin = Util.dipToPixel(getContext(), 17);
                frameLayout.setLayoutParams(btnLp);
            }
            bindAliquot(frameLayout);
        }
    }

    /**
     * Builds a container holding one frame. gravity places the frame in its container and, when
     * space is non-zero, also places the text inside the frame.
     */
    public void setSingleAliquot(Aliquot aliquot, boolean longClickEnable, int gravity) {
        if (aliquot == null) {
            return;
        }

        setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(subject)) {
            addSubjectView();
        }

        container = new LinearLayout(getContext());
        LayoutParams conLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        conLp.gravity = Gravity.CENTER_VERTICAL;
        addView(container, conLp);

        LayoutParams fBtnLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fBtnLp.weight = 1;
        fBtnLp.gravity = gravity;
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
        frameLayout.setTag(aliquot);
        container.addView(frameLayout, fBtnLp);
        TextView txt = (TextView) frameLayout.getChildAt(0);
        if (space != 0) {
            // The text's existing params are edited in place before layout, so the new margins and
            // gravity take effect at the first layout pass.
            FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) txt.getLayoutParams();
            frameLp.leftMargin = frameLp.rightMargin = space;
            frameLp.gravity = gravity;
        }
        // With longClickEnable true, only the backgrounds and the click listener are applied. The
        // text, tip and long-click listener that bindAliquot would set are skipped, and
        // mSrcRightDrawableId becomes the text's background.
        if (longClickEnable) {
            txt.setBackgroundResource(aliquot.mSrcRightDrawableId);
            frameLayout.setBackgroundResource(aliquot.mBackgroundId);
            frameLayout.setOnClickListener(clickListener);
        } else {
            bindAliquot(frameLayout);
        }
    }

    /**
     * 生成若干等分button
     */
    public void setAliquotsWithMargin(ArrayList<Aliquot> aliquots, boolean longClickEnable) {
        int count = 0;
        if (aliquots == null) {
            count = 0;
        } else {
            count = aliquots.size();
        }
        if (count <= 0) {
            return;
        }

        setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(subject)) {
            addSubjectView();
        }

        container = new LinearLayout(getContext());
        LayoutParams conLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        conLp.gravity = Gravity.CENTER;
        addView(container, conLp);

        LayoutParams fBtnLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fBtnLp.weight = 1;
        fBtnLp.gravity = Gravity.CENTER;
        fBtnLp.leftMargin = dpToPx(5);
        fBtnLp.rightMargin = dpToPx(5);

        for (int i = 0; i < count; i++) {
            Aliquot aliquot = aliquots.get(i);
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            frameLayout.setTag(aliquot);
            container.addView(frameLayout, fBtnLp);
            bindAliquot(frameLayout);
        }
    }

    /**
     * Unlike setAliquots, each frame gets its own params here. The frame at index 1 gets weight
     * 1.3 and every other frame gets weight 1.
     */
    public void setAliquotsWeighted(ArrayList<Aliquot> aliquots) {
        int count = 0;
        if (aliquots == null) {
            count = 0;
        } else {
            count = aliquots.size();
        }
        if (count <= 0) {
            return;
        }

        setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(subject)) {
            addSubjectView();
        }

        container = new LinearLayout(getContext());
        LayoutParams conLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        conLp.gravity = Gravity.CENTER;
        addView(container, conLp);

        for (int i = 0; i < count; i++) {
            Aliquot aliquot = aliquots.get(i);
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
            frameLayout.setTag(aliquot);
            LayoutParams fBtnLp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == 1) {
                fBtnLp.weight = (float) 1.3;
            } else {
                fBtnLp.weight = 1;
            }
            fBtnLp.gravity = Gravity.CENTER;
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(frameLayout, fBtnLp);
            if (Line_Aliquots.this instanceof Line_Aliquots_Seek) {
                LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                frameLayout.setLayoutParams(btnLp);
            }
            bindAliquot(frameLayout);
        }
    }

    /**
     * Makes the frame with the given id disabled and all others enabled, but only while disabled
     * is true. For example, with ids 1, 2 and 3 and id 2, frames 1 and 3 end up enabled and frame
     * 2 disabled. While disabled is false, nothing changes.
     */
    public void disableOthers(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) view.getTag();
            boolean enable = aliquot.mAliquotId != id;
            if (view.isEnabled() != enable) {
                if (disabled) {
                    view.setEnabled(enable);
                }
            }
        }
    }

    /**
     * Restores every frame, whatever the disabled flag says.
     */
    public void enableAll() {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            if (view.isEnabled()) {
                continue;
            }
            view.setEnabled(true);
        }
    }

    /**
     * Stops at the first match, so with duplicate ids only the first frame is affected; an unknown
     * id does nothing.
     */
    public void enableAliquot(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) view.getTag();
            if (aliquot.mAliquotId == id) {
                view.setEnabled(true);
                return;
            }
        }
    }

    /**
     * Matches only while disabled is true; otherwise the loop ends without changing any frame.
     */
    public void disableAliquot(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) view.getTag();
            if (aliquot.mAliquotId == id && disabled) {
                view.setEnabled(false);
                return;
            }
        }
    }

    /**
     * Child 1 of each frame is the tip view set up in bindAliquot.
     */
    public void showTip(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout v = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) v.getTag();
            if (aliquot.mAliquotId == id) {
                v.getChildAt(1).setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    public void hideTip(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout v = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) v.getTag();
            if (aliquot.mAliquotId == id) {
                v.getChildAt(1).setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * This is the inverse of disableOthers: only the matching frame stays enabled. It ignores the
     * disabled flag.
     */
    public void setSelectedAliquot(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) view.getTag();
            boolean enable = aliquot.mAliquotId == id;
            if (view.isEnabled() != enable) {
                view.setEnabled(enable);
            }
        }
    }

    /**
     * Returns null when no frame carries the id; with duplicate ids the first frame in the row
     * wins.
     */
    public Aliquot getAliquotById(int id) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout view = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) view.getTag();
            if (aliquot.mAliquotId == id) {
                return aliquot;
            }
        }
        return null;
    }

    public LinearLayout getContainer() {
        return container;
    }

    /**
     * 设置text色彩 若选择器则 不生效
     */
    @Override
    public void setSubjectColor(int color) {
    }

    /**
     * Inflates the header, keeps its title and value TextViews in fields for setValueText, and
     * adds it above the container. It is added before the container because the builders call it
     * first.
     */
    private void addSubjectView() {
        LinearLayout subjectView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_default_box_subject, null);
        LayoutParams subjectLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subjectLp.gravity = Gravity.CENTER_VERTICAL;
        subjectView.setOrientation(LinearLayout.HORIZONTAL);
        this.subjectView = (TextView) subjectView.findViewById(R.id.ID__plugin_subject);
        this.valueView = (TextView) subjectView.findViewById(R.id.ID__plugin_subject_value);
        subjectLp.topMargin = dpToPx(10);
        subjectLp.bottomMargin = dpToPx(10);
        this.subjectView.setText(subject);
        if (goneValue) {
            this.valueView.setVisibility(View.GONE);
        }
        addView(subjectView, subjectLp);
        // The subject color is applied to both texts first, so a non-zero mValueColor set
        // afterwards overrides it on the value text only.
        if (mSubjectColor != 0) {
            this.subjectView.setTextColor(mSubjectColor);
            this.valueView.setTextColor(mSubjectColor);
        }
        if (mValueColor != 0) {
            this.valueView.setTextColor(mValueColor);
        }
    }

    /**
     * Reads styleable indices 2 and 3 as colors and index 0 as the subject text, each only when
     * present, so absent attributes keep the previous values.
     */
    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);
        TypedArray attra = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.plugin_attr);
        if (attra.hasValue(2)) {
            this.mSubjectColor = attra.getColor(2, 0);
        }
        if (attra.hasValue(3)) {
            this.mValueColor = attra.getColor(3, 0);
        }
        if (attra.hasValue(0)) {
            subject = attra.getString(0);
        }

        attra.recycle();
        disabled = false;
    }
}
