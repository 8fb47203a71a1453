/*
 * Shows one row of the downloading list: a title, a book name, a status line and a tail status
 * icon, all redrawn by bind whenever the adapter hands it an item. bind stores the item, fills the
 * text according to downloadStatus, maps the same status onto the tail view and wires clicks to
 * the DownloadListener. Non-ChapterBean items in status 1 or -2 read their progress from
 * CartoonDownloadManager. Their status text counts up from the last shown byte count through a
 * ValueAnimator using LongEvaluator. The animator and the last progress value live on the holder
 * and carry over between binds.
 */
package app.batchdownload;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.quavinix.CartoonDownloadManager;
import app.util2.StringUtils;
import zalverel.download.DownloadListener;

public class DownloadingViewHolder extends RecyclerView.ViewHolder {
    public View itemView;
    public static final String TAG = "PlFGlqB73K";
    public TextView titleView, bookNameView, statusView, pauseHintView;
    public ImageView clearView;
    public DownloadingStatusView tailView;
    public View dividerView;
    /**
     * The item last passed to bind; the adapter compares against it to find the visible row for an
     * item.
     */
    public DownloadData downloadData;
    public DownloadListener actionListener;
    /**
     * The running progress animation, if any; cancelAnimator stops and drops it whenever a status
     * without progress is shown.
     */
    public ValueAnimator animator;
    public static final int ANIMATION_DURATION = 2000;
    //用来记录前一次的进度值
    public long currentProgress;

    public DownloadingViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.tv_download_title);
        bookNameView = (TextView) itemView.findViewById(R.id.tv_download_book_name);
        statusView = (TextView) itemView.findViewById(R.id.tv_download_status);
        pauseHintView = (TextView) itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearView = (ImageView) itemView.findViewById(R.id.iv_download_clear);

        tailView = (DownloadingStatusView) itemView.findViewById(R.id.iv_tail);
        dividerView = itemView.findViewById(R.id.download_divider);
    }

    public void bind(DownloadData downloadData, DownloadingViewHolder holder) {
        this.downloadData = downloadData;
        bindText(downloadData);
        bindTailState(downloadData);
        bindClickListeners(downloadData, holder);
    }

    /**
     * Each listener looks up the holder's action listener at click time, so a listener set later
     * is the one used. A click on the row or the tail calls onDownloadFinish, and a click on the
     * clear icon calls onDownloadStart, each with the item bound here.
     */
    private void bindClickListeners(final DownloadData data, DownloadingViewHolder downloadingViewHolder) {

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener(DownloadingViewHolder.this).onDownloadFinish(data);
            }
        });

        tailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener(DownloadingViewHolder.this).onDownloadFinish(data);
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener(DownloadingViewHolder.this).onDownloadStart(data);
            }
        });
    }

    private void bindText(DownloadData downloadData) {
        if (downloadData == null) return;

        titleView.setText(downloadData.getChapterName());
        // ChapterBean titles may wrap to two lines and other items keep one line; both end with an
        // ellipsis.
        boolean isChapter = downloadData instanceof ChapterBean;
        if (isChapter) {
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (!TextUtils.isEmpty(downloadData.getBookName())) {
            bookNameView.setVisibility(View.VISIBLE);
            bookNameView.setText(downloadData.getBookName());
        } else {
            bookNameView.setVisibility(View.GONE);
        }
        // Colour and hint visibility are reset on every bind because holders are reused; status 8
        // overrides the colour below.
        statusView.setTextColor(0x59222222);
        pauseHintView.setVisibility(View.GONE);

        String status = "";
        // Status 4 only stops the animation and leaves the previous status text in place; unlisted
        // values change nothing.
        switch (downloadData.downloadStatus) {
            case -1:
                cancelAnimator();
                status = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                statusView.setText(status);
                break;
            case 0:
            case 2:
                cancelAnimator();
                status = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                statusView.setText(status);
                break;
            case 4:
                cancelAnimator();
                break;
            case 1:
            case -2:
                // Chapter items show a ready-made progress string from BatchDownloaderManager,
                // with the pause hint visible only when StringUtils finds that string non-empty.
                if (isChapter) {
                    cancelAnimator();
                    ChapterBean bean = (ChapterBean) downloadData;
                    status = BatchDownloaderManager.instance().getDownloadProgress(bean.mBookId, downloadData.getChapterId());
                    statusView.setText(status);
                    pauseHintView.setVisibility(StringUtils.isNullString(status) ? View.GONE : View.VISIBLE);
                } else {
                    DOWNLOAD_INFO info = CartoonDownloadManager.getInstance().getDownloadInfo(downloadData.getBookId(), downloadData.getChapterId());
                    // Animates only when the total is positive and not below the current size;
                    // otherwise the status text is left as it was. canUpdate is true when the
                    // info's own status is 1.
                    if (info != null && (info.fileTotalSize > 0) && (info.fileTotalSize >= info.fileCurrSize)) {
                        pauseHintView.setVisibility(View.GONE);
                        animateProgress(statusView, info.fileCurrSize, info.fileTotalSize, info.downloadStatus == 1);
                    } else {
                        pauseHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                cancelAnimator();
                status = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                statusView.setText(status);
                break;
            case 8:
                cancelAnimator();
                status = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy);
                statusView.setTextColor(0xFFE8554D);
                statusView.setText(status);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves animator null, so the next animateProgress always builds a fresh animation.
     */
    private void cancelAnimator() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }

    private void bindTailState(DownloadData downloadData) {
        if (downloadData == null) return;

        // Maps downloadStatus to tail states: 4, -2 and 1 give 1; 0, 2 and 8 give 2; 3 gives 3; -1
        // gives 4; anything else gives 0.
        int status = 0;
        switch (downloadData.downloadStatus) {
            case 4:
            case -2:
            case 1:
                status = 1;
                break;
            case 0:
            case 2:
            case 8:
                status = 2;
                break;
            case -1:
                status = 4;
                break;
            case 3:
                status = 3;
                break;
            default:
                break;
        }
        tailView.setStatus(status);
    }

    public static DownloadListener getActionListener(DownloadingViewHolder hodler) {
        return hodler.actionListener;
    }

    public void setActionListener(DownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * When canUpdate is true, a running animation is left alone so repeated binds during a
     * download don't restart it. Otherwise any running one is cancelled and a new 2000 ms
     * animation runs from the last recorded value to currentProgress. For example, from 1,048,576
     * to 3,145,728 bytes, halfway through the text shows 2,097,152 over the total, formatted by
     * Util.fastFileSizeToM and followed by a fixed prompt.
     */
    private void animateProgress(final TextView textView, final long currentProgress, final long total, boolean canUpdate) {
        if (animator != null && animator.isRunning() && canUpdate) {
            return;
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        animator = ValueAnimator.ofObject(new DownloadingViewHolder.LongEvaluator(), this.currentProgress, currentProgress);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                long value = (long) valueAnimator.getAnimatedValue();
                textView.setText(Util.fastFileSizeToM(value) + "/" + Util.fastFileSizeToM(total) + "  " + "点击暂停" );
            }
        });

        animator.start();
        // Recorded right after start, so the next animation begins where this one is heading.
        this.currentProgress = currentProgress;
    }


    public static class LongEvaluator implements TypeEvaluator<Long> {

        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
            // Linear interpolation done in float, then cast to long; for start 100, end 300 and
            // fraction 0.25 it returns 150.
            return (long) ((startValue) + (fraction * (endValue - startValue)));
        }
    }

}
