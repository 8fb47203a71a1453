/*
 * A bottom-anchored dialog that lists the day's reading-time reward tasks in a horizontal list,
 * with the coins already earned and a hint for the next task. The caller builds it, calls
 * setupContent with a Bundle whose "body" string holds JSON, then calls show. show resizes
 * rootView, which only setupContent assigns, so that order is required. bindRewardData parses the
 * readTask array with fastjson, totals the rewarded amounts, picks the next task for the hint and
 * scroll position, and logs an exposure event.
 */
package zalverel.bookshelf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.rec.bean.ReadTimeTaskBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.reward.RewardTaskAdapter;
import action.BookDigestManager;
import action.ReadActivityInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadTimeRewardDialog extends Dialog implements View.OnClickListener {

    public Context mContext;
    public RecyclerView recyclerView;
    public ImageView ivClose;
    public View rootView;
    public TextView tvLeft;
    public TextView tvMiddle;
    public TextView tvRight;
    public TextView tvCoin;
    public RewardTaskAdapter adapter;

    public ReadTimeRewardDialog(@NonNull Context context) {
        super(context, R.style.BottomDialog);
        this.mContext = context;
    }

    private void bindRewardData(View contentView, Bundle data) {
        adapter = new RewardTaskAdapter(getContext());
        recyclerView = contentView.findViewById(R.id.recyclerView);
        tvCoin = contentView.findViewById(R.id.tv_coin);
        tvLeft = contentView.findViewById(R.id.tv_left);
        tvMiddle = contentView.findViewById(R.id.tv_middle);
        tvRight = contentView.findViewById(R.id.tv_right);
        ivClose = contentView.findViewById(R.id.iv_close);

        // rootView comes from an id in the com.kwad.sdk resource class and is resized in show.
        rootView = contentView.findViewById(com.kwad.sdk.R.id.root);
        contentView.findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The empty listener still makes the content clickable, so this view consumes taps on it.
        contentView.findViewById(R.id.id_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        LinearLayout llNight = contentView.findViewById(R.id.ll_reword_night);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        String str = data.getString("body");
        try {
            JSONObject jObj = new JSONObject(str);
            if (jObj.has("readTask")) {
                // Each array entry becomes a ReadTimeTaskBean, and the adapter gets the whole
                // list, rewarded or not.
                List<ReadTimeTaskBean> readTask = JSON.parseArray(jObj.getString("readTask"), ReadTimeTaskBean.class);
                adapter.setData(readTask);
                //最后一个已领取奖励的任务位置
                int nextTask = 0;
                //已领取的金币总和
                int coins = 0;
                boolean hasReWarded = false;
                // For rewarded flags true, true, false with amounts 10, 20, 30, this loop gives
                // coins 30 and nextTask 1, so the hint and scroll target task 2.
                for (int i = 0; i < readTask.size(); i++) {
                    if (readTask.get(i).isReWarded) {
                        coins += readTask.get(i).amount;
                        nextTask = i;
                        hasReWarded = true;
                    }
                }
                tvCoin.setText("今日已赚" + coins + "金币");

                // This stays 0 when BookDigestManager has no activity info, so the hint then shows
                // the task's full progressTo.
                int todayReadTime = 0;
                ReadActivityInfo readActivityInfo = BookDigestManager.getInstance().getRecDataPublic();
                if (null != readActivityInfo) {
                    todayReadTime = readActivityInfo.todayReadTime;
                }
                // This is true when the last task is rewarded, so every task is done, or when there
                // are no tasks. With nothing rewarded the hint uses task 0; otherwise it uses the
                // task after the last rewarded one. Remaining minutes are progressTo minus today's
                // read time, e.g. 30 - 12 = 18.
                if (nextTask + 1 >= readTask.size() && (hasReWarded || readTask.isEmpty())) {
                    tvLeft.setText("阅读任务已完成，更多任务去");
                    tvMiddle.setText("福利中心");
                    tvRight.setText("查看");
                } else if (!hasReWarded && nextTask == 0) {
                    // Nothing is rewarded, so nextTask is still 0 and the first task is the
                    // target.
                    tvLeft.setText("继续阅读" + String.valueOf(readTask.get(nextTask).progressTo - todayReadTime) + "分钟可得");
                    tvMiddle.setText(String.valueOf(readTask.get(nextTask).amount));
                    tvRight.setText("金币");
                } else {
                    tvLeft.setText("继续阅读" + String.valueOf(readTask.get(nextTask + 1).progressTo - todayReadTime) + "分钟可得");
                    tvMiddle.setText(String.valueOf(readTask.get(nextTask + 1).amount));
                    tvRight.setText("金币");
                }
                // The three hint views become clickable, each leading to onClick, only when the
                // last task is rewarded. An empty list shows the finished text but gets no
                // listeners and no scroll.
                if (nextTask + 1 >= readTask.size() && hasReWarded) {
                    // Scrolls to the final item so a finished list shows its end.
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    tvLeft.setOnClickListener(this);
                    tvRight.setOnClickListener(this);
                    tvMiddle.setOnClickListener(this);
                } else if (!hasReWarded && nextTask == 0) {
                    layoutManager.scrollToPosition(nextTask);
                } else {
                    layoutManager.scrollToPosition(nextTask + 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The exposure event is sent whether parsing succeeded or not.
        EventMapData data1 = new EventMapData();
        data1.page_type = "bookshelf";
        data1.cli_res_type = "bk_expose";
        data1.cli_res_name = "书架阅读时长任务弹窗曝光";
        data1.page_name = "书架页";
        Util.showEvent(data1);
        // The night layer is shown only when the reading config has night mode on.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            llNight.setVisibility(View.VISIBLE);
        } else {
            llNight.setVisibility(View.GONE);
        }
    }

    @NonNull
    public void setupContent(Bundle data) {
        // requestWindowFeature has to come before setContentView, so the window is set up before
        // the inflated view is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height  = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.BottomDialogWindowAnim);
        window.setAttributes(layoutParams);
        // The view is inflated with a null parent, so the window attributes set above decide its
        // width, height and bottom gravity.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.bookshelf_reward_dialog, null);
        bindRewardData(contentView, data);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        // This is reached only from the hint views wired up when every task is rewarded. It hands
        // off to the sign action and closes the dialog.
        BookDigestManager.getInstance().onSignButtonClick();
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // rootView is resized after super.show so it spans the full display width, which needs
        // setupContent to have run first.
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = DeviceInfor.DisplayWidth(mContext);
        rootView.setLayoutParams(layoutParams);
    }
}
