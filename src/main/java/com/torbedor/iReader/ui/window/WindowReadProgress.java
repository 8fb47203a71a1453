/*
 * Shows a jump panel for moving through a book, either by page index or by position percent scaled
 * to 0..10000. init must run before build, because build uses the stored core, range, step and
 * current progress to set up the seek bar, and onChangeDivideStatus reads the core. The click and
 * seek-button listeners must also be set before build, because build attaches them once. While
 * pagination is unfinished in page mode, a disabled progress bar shows its progress instead of the
 * seek bar. The seek listener keeps the page or percent label and the chapter name in step with
 * the position.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import zalverel.listener.SeekChangeListener;

import java.text.DecimalFormat;

public class WindowReadProgress extends WindowBase {
    public Line_SeekBar jumpSeekBar;
    public SeekBar progressBar;
    public View.OnClickListener clickListener;
    public TextView nextChapView, preChapView, pageIndexView, chapterNameView;
    public ImageView resetButton;
    public DecimalFormat percentFormat;
    public core pageCore;
    /**
     * Step size for the two arrow buttons; build uses it as -mMuilt and +mMuilt.
     */
    public int mMuilt = 1;
    /**
     * Current position: a page index in page mode, otherwise percent times 10000.
     */
    public int mCurProgress = -1;
    /**
     * Seek range; in page mode the maximum is page count minus one, so an empty book gives -1.
     */
    public int mMinValue, mMaxValue;
    public String chapterName;
    /**
     * Starts true and is refreshed from the core by init and onChangeDivideStatus; adjust updates
     * the label only when it is true.
     */
    public boolean isDivideFinished = true;
    public SeekChangeListener seekChangeListener;
    /**
     * Chooses page-index mode over the 0..10000 percent scale for every range and label
     * calculation.
     */
    public boolean isPageBased;

    public WindowReadProgress(Context context) {
        super(context);
    }

    public WindowReadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListenerSeekBtnClick seekBtnListener;

    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        ViewGroup viewBox = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        jumpSeekBar = ((Line_SeekBar) viewBox.findViewById(R.id.read_jump_group_id));
        // Arrow buttons for the seek bar; their step values are set from mMuilt next, so init must
        // already have run.
        Aliquot neg = new Aliquot(0, R.drawable.icon_schedule_triangle_pressed, 1);
        Aliquot pos = new Aliquot(0, R.drawable.icon_schedule_triangle_normal, 0);
        neg.mAliquotValue = -mMuilt;
        pos.mAliquotValue = mMuilt;
        progressBar = (SeekBar) viewBox.findViewById(R.id.disable_skbProgress);
        jumpSeekBar.init(mMaxValue, mMinValue, mCurProgress, neg, pos, true);
        // The fallback bar is display only: no visible thumb and no input.
        progressBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        progressBar.setEnabled(false);
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerBtnSeek(seekBtnListener);
        resetButton = (ImageView) viewBox.findViewById(R.id.read_jump_reset);
        // Reset, previous and next share one click listener; the tags set below let it tell them
        // apart.
        resetButton.setOnClickListener(clickListener);
        nextChapView = (TextView) viewBox.findViewById(R.id.read_next_Chap);
        preChapView = (TextView) viewBox.findViewById(R.id.read_pre_Chap);
        pageIndexView = (TextView) viewBox.findViewById(R.id.read_chap_currJump);
        chapterNameView = (TextView) viewBox.findViewById(R.id.read_chap_Name);
        nextChapView.setOnClickListener(clickListener);
        preChapView.setOnClickListener(clickListener);
        preChapView.setTag("Pre");
        nextChapView.setTag("Next");
        resetButton.setTag("Reset");
        // Sets the first visible state with progress 0, re-reading range and position from the
        // core.
        onChangeDivideStatus(0);
        addButtom(viewBox);
    }

    public void init(core core, boolean isPageBased, int minValue, int multiplier) {
        // Two-decimal pattern used for the percent label.
        percentFormat = new DecimalFormat("0.00");
        this.pageCore = core;
        this.isPageBased = isPageBased;
        if (isPageBased) {
            mMaxValue = core.getBookPageCount() - 1;
            mCurProgress = pageCore.getPageIndexCur();
        } else {
            mMaxValue = 10000;
            // Example: a position percent of 0.5 gives 5000 out of 10000.
            mCurProgress = (int) (core.getPositionPercent() * 10000);
        }
        isDivideFinished = pageCore.isDividePageFinished();
        this.mMuilt = multiplier;
        this.mMinValue = minValue;
    }

    /**
     * Re-reads range, position and pagination state from the core and picks which views show;
     * percent is used only for the fallback bar, whose maximum is 99.
     */
    public void onChangeDivideStatus(int percent) {
        if (isPageBased) {
            mMaxValue = pageCore.getBookPageCount() - 1;
            mCurProgress = pageCore.getPageIndexCur();
        } else {
            mMaxValue = 10000;
            mCurProgress = (int) (pageCore.getPositionPercent() * 10000);
        }
        isDivideFinished = pageCore.isDividePageFinished();
        // Page mode needs a finished page count, so until pagination ends only the "being paged"
        // text and the fallback bar show.
        if (!isDivideFinished && isPageBased) {
            jumpSeekBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            pageIndexView.setVisibility(View.VISIBLE);
            pageIndexView.setText(APP.getString(R.string.being_paged));
            progressBar.setMax(99);
            progressBar.setProgress(percent);
        } else {
            jumpSeekBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // On a temporary chapter the seek bar, label and chapter name are hidden, not updated.
            if (pageCore.isTempChapterCur()) {
                jumpSeekBar.setVisibility(View.INVISIBLE);
                pageIndexView.setVisibility(View.INVISIBLE);
                chapterNameView.setVisibility(View.INVISIBLE);
            } else {
                setPagePercent(mCurProgress, mMaxValue);
                jumpSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                chapterName = pageCore.getChapterNameCur();
                setChapName(chapterName);
                jumpSeekBar.setVisibility(View.VISIBLE);
                chapterNameView.setVisibility(View.VISIBLE);
                // A page count of 0 gives a maximum of -1, so the page label is hidden.
                if (mMaxValue >= 0) {
                    pageIndexView.setVisibility(View.VISIBLE);
                } else {
                    pageIndexView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void onSeek(View view, int progress, int fromTouch) {
            // The listener runs before the chapter name is read, so the name is read after any
            // move the listener makes.
            mCurProgress = progress;
            String chapName = null;
            if (seekChangeListener != null) {
                seekChangeListener.onSeekChanged(view, mCurProgress);
            }
            chapName = pageCore.getChapterNameCur();
            if (chapName != null) {
                chapterName = chapName;
                setChapName(chapterName);
            } else {
                setChapName("");
            }
        }

        @Override
        public void adjust(View v, int progress, int fromTouch) {
            String chapName = null;
            if (progress >= 0 && fromTouch > 0) {
                if (isDivideFinished) {
                    setPagePercent(progress, fromTouch);
                }
                if (isPageBased) {
                    chapName = pageCore.getChapterNameByPageIndex(progress);
                } else {
                    // In percent mode the progress is scaled back to 0..1, e.g. 2500 becomes 0.25.
                    chapName = pageCore.getChapterNameByPercent(1.0f * progress / percentScale);
                }
                if (chapName != null) {
                    chapterName = chapName;
                    setChapName(chapterName);
                } else {
                    setChapName("");
                }
            }
        }
    };

    public void setListenerChangeSeek(SeekChangeListener listener) {
        this.seekChangeListener = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        this.seekBtnListener = listener;
    }

    private void setChapName(String name) {
        if (chapterNameView != null) {
            String str = name;
            // Non-empty names go through core.convertStrFanJian with mode 1 only when the config's
            // mLanguage flag is set.
            if (!TextUtils.isEmpty(str) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                str = core.convertStrFanJian(str, 1);
            }
            chapterNameView.setText(str);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setPagePercent(int currIndex, int totalIndex) {
        if (pageIndexView != null) {
            if (isPageBased) {
                // Shows one-based values, e.g. index 9 of maximum 249 gives "10/250".
                pageIndexView.setText((currIndex + 1) + "/" + (totalIndex + 1));
            } else {
                // Example: 5000 with total 10000 floors to 5000, then divided by 100 shows
                // "50.00%".
                double percent = Math.floor(currIndex * 10000.0f / totalIndex);
                pageIndexView.setText(percentFormat.format(percent / 100) + "%");
            }
        }
    }

    /**
     * Matches the 10000 scale used for percent progress in init and onChangeDivideStatus.
     */
    public final int percentScale = 10000;

    /**
     * Stores the listener instead of attaching it to the window; build attaches it to the reset,
     * previous and next views, so call this before build.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}
