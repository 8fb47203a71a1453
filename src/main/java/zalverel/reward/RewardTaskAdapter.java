package zalverel.reward;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.rec.bean.ReadTimeTaskBean;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the daily reading reward, side by side: each shows its coins and the minutes to
 * read for them; a step already rewarded says so and is dimmed.
 */
public class RewardTaskAdapter extends RecyclerView.Adapter<RewardTaskAdapter.TaskHolder> {

    public static final int COLOR_COINS = Color.parseColor("#FFE8554D");
    public static final int COLOR_TEXT = Color.parseColor("#FF666666");

    public Context context;
    public List<ReadTimeTaskBean> tasks = new ArrayList<>();

    public RewardTaskAdapter(Context context) {
        this.context = context;
    }

    /** Replaces the steps and redraws; null clears them. */
    public void setData(List<ReadTimeTaskBean> data) {
        tasks = data == null ? new ArrayList<ReadTimeTaskBean>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel(context, 10);
        item.setPadding(padding, padding, padding, padding);
        item.setLayoutParams(new RecyclerView.LayoutParams(Util.dipToPixel(context, 72),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView coins = new TextView(context);
        coins.setTextSize(16);
        coins.setTextColor(COLOR_COINS);
        coins.setGravity(Gravity.CENTER);
        TextView minutes = new TextView(context);
        minutes.setTextSize(12);
        minutes.setTextColor(COLOR_TEXT);
        minutes.setGravity(Gravity.CENTER);
        item.addView(coins);
        item.addView(minutes);
        return new TaskHolder(item, coins, minutes);
    }

    @Override
    public void onBindViewHolder(TaskHolder holder, int position) {
        ReadTimeTaskBean task = tasks.get(position);
        holder.coinsText.setText(task.amount + "金币");
        holder.minutesText.setText(task.isReWarded ? "已领取" : task.progressTo + "分钟");
        holder.itemView.setAlpha(task.isReWarded ? 0.5f : 1f);
    }

    public static class TaskHolder extends RecyclerView.ViewHolder {
        public final TextView coinsText;
        public final TextView minutesText;

        public TaskHolder(LinearLayout itemView, TextView coinsText, TextView minutesText) {
            super(itemView);
            this.coinsText = coinsText;
            this.minutesText = minutesText;
        }
    }
}
