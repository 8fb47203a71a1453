package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * The bar over a download list. On the list of downloaded items (manage type) it shows how many
 * there are and the space they take, and "管理" starts picking items to delete ("全选" and "取消"
 * then); on the list of running downloads it offers to start, pause or clear them all.
 * <p>
 * The pages name the callbacks of the same buttons differently; both names are called.
 */
public class ManageView extends LinearLayout {

    public interface ActionListener {
        default void onManageStart() {
        }

        default void onManageCancel() {
        }

        default void onSelectAll(boolean checked) {
        }

        default void onDeleteClick() {
        }

        default void onClear() {
        }

        default void onAction() {
        }

        default void onManageClicked() {
        }

        default void onCancelClicked() {
        }

        default void onSelectAllClicked(boolean selectAll) {
        }

        default void onStartAllClicked() {
        }

        default void onPauseAllClicked() {
        }

        default void onClearAllClicked() {
        }
    }

    private static final int COLOR_TEXT = Color.parseColor("#ff666666");
    private static final int COLOR_ACTION = Color.parseColor("#ff4a90e2");

    private final TextView mInfoText;
    private final TextView mSelectAllText;
    private final TextView mLeftAction;
    private final TextView mRightAction;
    private ActionListener mListener;
    private boolean mManageType = true;
    private boolean mManageMode;
    private boolean mAllSelected;
    private boolean mAllRunning = true;

    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ManageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel(context, 16);
        setPadding(padding, 0, padding, 0);
        mInfoText = newText(context, COLOR_TEXT);
        mSelectAllText = newText(context, COLOR_ACTION);
        mLeftAction = newText(context, COLOR_ACTION);
        mRightAction = newText(context, COLOR_ACTION);
        addView(mInfoText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mSelectAllText);
        addView(mLeftAction);
        addView(mRightAction);
        ((LayoutParams) mLeftAction.getLayoutParams()).leftMargin = padding;
        ((LayoutParams) mRightAction.getLayoutParams()).leftMargin = padding;

        mSelectAllText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(!mAllSelected);
                if (mListener != null) {
                    mListener.onSelectAll(mAllSelected);
                    mListener.onSelectAllClicked(mAllSelected);
                }
            }
        });
        mLeftAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                // running list: start or pause all
                mAllRunning = !mAllRunning;
                updateButtons();
                mListener.onAction();
                if (mAllRunning) {
                    mListener.onStartAllClicked();
                } else {
                    mListener.onPauseAllClicked();
                }
            }
        });
        mRightAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mManageType) {
                    if (mListener != null) {
                        mListener.onClear();
                        mListener.onClearAllClicked();
                    }
                } else if (mManageMode) {
                    reset();
                    if (mListener != null) {
                        mListener.onManageCancel();
                        mListener.onCancelClicked();
                    }
                } else {
                    mManageMode = true;
                    updateButtons();
                    if (mListener != null) {
                        mListener.onManageStart();
                        mListener.onManageClicked();
                    }
                }
            }
        });
        updateButtons();
    }

    private static TextView newText(Context context, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setTextColor(color);
        text.setSingleLine();
        return text;
    }

    private void updateButtons() {
        if (mManageType) {
            mLeftAction.setVisibility(GONE);
            mSelectAllText.setVisibility(mManageMode ? VISIBLE : GONE);
            mSelectAllText.setText(mAllSelected ? "取消全选" : "全选");
            mRightAction.setText(mManageMode ? "取消" : "管理");
        } else {
            mSelectAllText.setVisibility(GONE);
            mLeftAction.setVisibility(VISIBLE);
            mLeftAction.setText(mAllRunning ? "全部暂停" : "全部开始");
            mRightAction.setText("清空");
        }
    }

    /**
     * True for the list of downloaded items, false for the running downloads.
     */
    public void setIsManageType(boolean manageType) {
        mManageType = manageType;
        updateButtons();
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public boolean isManageMode() {
        return mManageMode;
    }

    /**
     * Leaves picking items.
     */
    public void reset() {
        mManageMode = false;
        mAllSelected = false;
        updateButtons();
    }

    public void clearSelection() {
        setAllChecked(false);
    }

    public boolean isAllSelected() {
        return mAllSelected;
    }

    public void setAllChecked(boolean checked) {
        mAllSelected = checked;
        updateButtons();
    }

    /**
     * "共N集 已占用X" (chapters of comics are "话", pageType 28).
     */
    public void setChapterCountAndStorageSpace(int chapterCount, String storageSpace, int pageType) {
        String unit = pageType == 28 ? "话" : "集";
        mInfoText.setText("共" + chapterCount + unit + "    已占用" + storageSpace);
    }
}
