/*
 * Shows one chapter's downloaded items in a RecyclerView and runs a manage mode in which rows can
 * be checked and deleted in batches or one at a time. ManageView callbacks slide checkboxes in or
 * out on the visible rows and show or hide the bottom DeleteView. DeleteView clicks and
 * showDeleteDialog ask for confirmation and then pass the items to the DownloadActionListener
 * presenter. Delete work is driven by handler messages: 201 starts a cancellable PaintDeleteTask,
 * and 202 closes the dialog and tells the presenter. The presenter then pushes fresh data back
 * through onDownloadListUpdated, updateDeleteCount, setAllSelected or showEmptyState.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.cartoon.stat.DownloadEvents;
import app.batchdownload.DownloadAdapter2;
import zalverel.presenter.DownloadActionListener;
import zalverel.cartoon.PaintDeleteTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadDetailFragment extends BaseFragment<DownloadActionListener> {
    public static final String TAG = DownloadDetailFragment.class
            .getSimpleName();

    /**
     * Each row's animation and the delete bar's slide last 200 ms; checkbox scale and fade start
     * 100 ms into that.
     */
    private static final int ANIM_DURATION = 200;
    private static final int ANIM_DELAY = ANIM_DURATION / 2;

    /**
     * Set in onViewCreated, so these views are null before the view exists.
     */
    public RecyclerView recyclerView;
    public ManageView manageView;
    public DeleteView deleteView;
    public EmptyView emptyView;
    public DownloadAdapter2 adapter;
    /**
     * Holds the delete task started by message 201 so the progress dialog's cancel listener can
     * stop it; each new 201 message replaces it.
     */
    public PaintDeleteTask downloadTask;


    public DownloadDetailFragment() {
        // Built here rather than in onViewCreated, so mPresenter already exists when the adapter
        // is created with it.
        setPresenter(new DownloadActionListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_album_detail);
        manageView = (ManageView) view.findViewById(R.id.manage_view_album_detail);
        deleteView = (DeleteView) view.findViewById(R.id.delete_view);
        // This view is looked up through the fragment's own findViewById, not the passed view.
        emptyView = (EmptyView) findViewById(R.id.download_detail_empty_view);

        adapter = new DownloadAdapter2<>(getActivity(), mPresenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        manageView.setIsManageType(true);
        manageView.setActionListener(new ManageView.ActionListener() {
            @Override
            public void onManageStart() {
                animateCheckBoxesIn();
                //管理按钮点击
                if(28 == mPresenter.getPageType()) {
                    // The event is logged only when the presenter's page type is 28.
                    DownloadEvents.clickChapterManage(mPresenter.getChapterId());
                }

            }

            @Override
            public void onManageCancel() {
                animateCheckBoxesOut();
            }

            @Override
            public void onDeleteClick() {

            }

            @Override
            public void onSelectAll(boolean checked) {
                // The adapter's data is updated first; the loop below then sets the checkboxes of
                // rows already on screen directly.
                adapter.selectAll(checked);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View view = layoutManager.findViewByPosition(i);
                    if (view != null) {
                        final ThreeStateCheckBox cbDownload = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
                        // Status 1 is checked and 0 unchecked.
                        cbDownload.setCheckStatus(checked ? 1 : 0);
                    }
                }

                // The full rebind runs one animation length (200 ms) later on the fragment's
                // handler rather than right away.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, ANIM_DURATION);
            }

            @Override
            public void onClear() {

            }

            @Override
            public void onAction() {

            }
        });

        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final so the dialog deletes the selection as it was when the button
                // was tapped; an empty selection opens no dialog.
                final  List checkedItems = adapter.getCheckedItems();
                if (checkedItems.isEmpty()) {
                    return;
                }
                //点击批量删除
                if(28 == mPresenter.getPageType()) {
                    DownloadEvents.clickChapterBatchDelete(mPresenter.getChapterId());
                }

                APP.showDialog(APP.getString(R.string.ask_tital),
                        APP.getString(R.string.download_delete_items), R.array.alert_btn_delete,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int eventType, Object data) {
                                // EVENT_RIGHT confirms and EVENT_LEFT cancels; any other event does
                                // nothing.
                                switch (eventType) {
                                    case AlertDialogController.EVENT_RIGHT: // 确认删除
                                        mPresenter.deleteItems(checkedItems);
                                        return;
                                    case AlertDialogController.EVENT_LEFT: // 取消
                                        return;
                                    default:
                                        return;
                                }
                            }
                        },
                        null);
            }
        });

    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
        // Adds 50 dp to the right padding only and keeps the other three paddings as they were.
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(), mToolbar.getPaddingRight() + Util.dipToPixel(getActivity(), 50), mToolbar.getPaddingBottom());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        // In manage mode, back leaves it at once with no animation: selection cleared, adapter out
        // of select mode, delete bar hidden. The event is consumed by returning true.
        if (manageView.isManageMode()) {
            manageView.clearSelection();
            manageView.reset();
            adapter.setSelectMode(false);
            deleteView.setVisibility(View.GONE);
            return true;
        } else {
            return super.onBackPress();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean reval = false;
        switch (msg.what) {
            // Closes the delete progress dialog, opens a cancellable "dealing" dialog, then starts
            // a new task with the chapter id and the item list carried in msg.obj.
            case 201: // 开始删除
                setDeleteProgressVisible(false);
                APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressCancelListener() {
                    @Override
                    public void onCancel(Object obj) {
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                    }
                }, null);
                downloadTask = new PaintDeleteTask(mPresenter.getChapterId(),  (ArrayList) msg.obj);
                downloadTask.start();

                reval = true;

                break;
            // The task is finished, so the dialog closes and the presenter reloads or reacts.
            case 202: // 删除完成
                hideProgressDialog();
                mPresenter.onDeleteFinished();
                reval = true;
                break;

        }
        // Messages other than 201 and 202 fall through to the base fragment.
        return reval || super.handleMessage(msg);
    }

    public void onError(Exception e) {

    }

    public void onDownloadListUpdated(List<? extends DownloadData> items, int chapterCount, String storageSpace) {
        // The views are null until onViewCreated, so an update that arrives earlier is dropped.
        if (deleteView == null || manageView == null) {
            return;
        }
        if (deleteView.getVisibility() == View.VISIBLE && manageView.isAllSelected()) {
            deleteView.setDeleteCount(items.size());
        }
        // Passing the all-selected flag lets freshly loaded items come in already checked while
        // "select all" is on.
        adapter.replaceItems(items, manageView.isAllSelected());
        adapter.notifyDataSetChanged();
        // The shown count ends up as the adapter's checked count, which is read before
        // resetCheckedCount is called.
        deleteView.setDeleteCount(adapter.countChecked());
        adapter.resetCheckedCount();

        // The page type is passed along, so ManageView can format the summary per page type.
        manageView.setChapterCountAndStorageSpace(chapterCount, storageSpace, mPresenter.getPageType());
    }

    public void updateDeleteCount(int nums) {
        // Negative counts are ignored and leave the current number shown.
        if (nums >= 0) {
            deleteView.setDeleteCount(nums);
        }
    }

    public void setAllSelected(boolean selected) {
        manageView.setAllChecked(selected);
    }

    public void setDeleteProgressVisible(boolean isVisible) {
        if (isVisible) {
            // True shows a delete-progress dialog and false hides whatever progress dialog is
            // open.
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Confirms removal of a single item; only the right-hand button passes it to the presenter.
     */
    public void showDeleteDialog(final DownloadData data) {
        APP.showDialog(APP.getString(R.string.ask_tital),
                APP.getString(R.string.download_delete_items), R.array.alert_btn_delete,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object data0) {
                        switch (eventType) {
                            case AlertDialogController.EVENT_RIGHT: // 确认删除
                                mPresenter.deleteItem(data);
                                return;
                            case AlertDialogController.EVENT_LEFT: // 取消
                                return;
                            default:
                                return;
                        }
                    }
                },
                null);
    }

    /**
     * Only rows the layout manager has on screen are animated; rows bound later get their look
     * from the adapter's select mode. Each row's content moves right by the
     * download_manage_view_height dimension while its checkbox grows and fades in.
     */
    private void animateCheckBoxesIn() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            View view = layoutManager.findViewByPosition(i);
            if (view != null) {
                final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
                final LinearLayout content = (LinearLayout) view.findViewById(R.id.ll_download_content);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setAlpha(0f);
                ObjectAnimator moveRightAnimator = ObjectAnimator.ofFloat(content, "translationX", 0, getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 0f, 1f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 0f, 1f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 0f, 1f);
                scaleXAnimator.setStartDelay(ANIM_DELAY);
                scaleYAnimator.setStartDelay(ANIM_DELAY);
                alphaAnimator.setStartDelay(ANIM_DELAY);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(moveRightAnimator, scaleXAnimator, scaleYAnimator, alphaAnimator);
                animatorSet.setDuration(ANIM_DURATION);
                final int position = i;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mPresenter.setAnimating(true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Every row has its own listener, but only the first visible row's end
                        // switches the adapter to select mode and zeroes the count, so this runs
                        // once per call.
                        if (position == firstVisibleItemPosition) {
                            adapter.setSelectMode(true);
                            deleteView.setDeleteCount(0);
                        }
                        checkBox.setVisibility(View.VISIBLE);
                        mPresenter.setAnimating(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        checkBox.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animatorSet.start();
            }
        }
        // The delete bar is made visible before its slide so it can be seen moving up from 53 dp
        // below its resting place.
        deleteView.setVisibility(View.VISIBLE);
        ObjectAnimator deleteAppearAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", Util.dipToPixel(IreaderApplication.getInstance(), 53), 0).setDuration(ANIM_DURATION);
        deleteAppearAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        deleteAppearAnimator.start();
    }

    /**
     * Reverses animateCheckBoxesIn: checkboxes shrink and fade out while row content slides back
     * to 0.
     */
    private void animateCheckBoxesOut() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            View view = layoutManager.findViewByPosition(i);
            if (view != null) {
                final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
                final LinearLayout content = (LinearLayout) view.findViewById(R.id.ll_download_content);
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 1f, 0f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 1f, 0f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 1f, 0f);
                ObjectAnimator moveLeftAnimator = ObjectAnimator.ofFloat(content, "translationX", getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, moveLeftAnimator);
                animatorSet.setDuration(ANIM_DURATION);
                final int position = i;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mPresenter.setAnimating(true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // As on entry, only the first visible row's end leaves select mode, resets
                        // the checked count and resets ManageView, so each happens once.
                        if (position == firstVisibleItemPosition) {
                            adapter.setSelectMode(false);
                            adapter.resetCheckedCount();
                            manageView.reset();
                        }
                        mPresenter.setAnimating(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
            }
        }
        // The delete bar slides 53 dp down and is set GONE only when the slide ends.
        ObjectAnimator deleteAppearAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", 0, Util.dipToPixel(IreaderApplication.getInstance(), 53)).setDuration(ANIM_DURATION);
        deleteAppearAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        deleteAppearAnimator.start();
    }

    public void showEmptyState() {
        deleteView.setVisibility(View.GONE);
        manageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        // The empty view is made visible and then the fragment is finished straight away.
        finish();
    }
}
