/*
 * Lists reading tasks (ConfigItem) in a RecyclerView and forwards row clicks to an
 * OnTaskClickListener. setTasks copies the given tasks into the adapter's own list and refreshes;
 * each row is a TaskViewHolder that carries the listener. When bound, a holder shows the task's
 * coin and time and marks its views selected from the task status. It also reads the adapter's
 * task list to style connecting lines from neighbouring tasks: the first row, the last row and
 * middle rows each get their own width and line layout. A last task whose coin is -1 is shown as a
 * link row with a text label instead of a coin.
 */
package com.torbedor.iReader.bookshelf.ui2.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.task.ConfigItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.util.TimeUtils;

import java.util.ArrayList;

public class TaskStatusAdapter extends RecyclerView.Adapter {

    public static final int     TYPE_NORMAL = 0;
    public static final int     TYPE_FOOTER = TYPE_NORMAL + 1;
    private OnTaskClickListener listener;

    private ArrayList<ConfigItem> tasks;
    private String                title;

    public TaskStatusAdapter(OnTaskClickListener listener) {
        this.listener = listener;
    }
  
    /**
     * Returns null when there are no tasks and clamps a position past the end to the last task;
     * with 3 tasks, position 5 yields index 2.
     */
    private ConfigItem getItem(int position) {
        if(Util.isEmpty(tasks)){
            return null;
        }
        if (position < tasks.size()) {
            return tasks.get(position);
        }
        return tasks.get(tasks.size() - 1);
    }


    /**
     * Copies into a list the adapter owns, so later edits to the caller's list do not change the
     * rows; null or empty input leaves zero rows.
     */
    public void setTasks(ArrayList<ConfigItem> tasks) {
        if (null == this.tasks) {
            this.tasks = new ArrayList<>();
        }
        this.tasks.clear();
        if (!Util.isEmpty(tasks)) {
            this.tasks.addAll(tasks);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Stays 0 until setTasks has been called once.
        if (null == tasks) {
            return 0;
        }
        return tasks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TaskViewHolder) {
            ConfigItem item = getItem(position);
            ((TaskViewHolder) holder).bind(item,position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type gets the same row layout, and each holder gets the adapter's listener
        // here.
        TaskViewHolder taskViewHolder = new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_read_task_item, parent, false));
        taskViewHolder.setOnTaskClickListener(listener);
        return taskViewHolder;
    }

    public interface OnTaskClickListener {
        /**
         * The second argument receives the row position from TaskViewHolder.onClick.
         */
        void onTaskClick(View view, int type, ConfigItem item);
    }

    /**
     * Non-static inner class so bind can read the adapter's tasks list to look at neighbouring
     * items.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView coinView;
        private TextView coinBgView;
        private ImageView statusDot;
        private View lineLeft;
        private View lineRight;
        private TextView timeView;
        private View startView;
        private ConfigItem item;
        private int position;
        private OnTaskClickListener listener;

        public TaskViewHolder(View itemView) {
            super(itemView);
            coinView = itemView.findViewById(R.id.task_coin);
            coinBgView =itemView.findViewById(R.id.task_coin_bg);
            statusDot = itemView.findViewById(R.id.task_status_dot);
            lineLeft = itemView.findViewById(R.id.task_line_left);
            lineRight = itemView.findViewById(R.id.task_line_right);
            timeView = itemView.findViewById(R.id.task_time);
            startView = itemView.findViewById(R.id.start_view);
            itemView.setOnClickListener(this);

        }

        public void bind(ConfigItem configItem,int pos) {
            // A null item hides the whole row and skips all further binding.
            if (configItem == null) {
                itemView.setVisibility(View.GONE);
                return;
            }
            item = configItem;
            position = pos;
            //加载数据
            coinView.setText("" + configItem.getCoin());
            timeView.setText(TimeUtils.getTimeString(configItem.getTime()));
            // Reset on every bind because the coin -1 branch swaps in a different background,
            // which a recycled holder would otherwise keep.
            coinBgView.setBackground(ContextCompat.getDrawable(itemView.getContext(),R.drawable.read_task_node_bg));
            // Status 0 leaves these views unselected; any other status selects them.
            coinView.setSelected(configItem.getStatus() != 0);
            coinBgView.setSelected(configItem.getStatus() != 0);
            statusDot.setSelected(configItem.getStatus() != 0);

            Drawable coinDrawable = PluginRely.getDrawable(R.drawable.ic_reading_rate_task_coin);
            // Status 1 dims the coin icon to alpha 90 of 255 and the coin background to 0.35;
            // every other status shows them fully opaque.
            coinDrawable.setAlpha(configItem.getStatus() != 1?255:90);
            // setCompoundDrawables draws nothing without bounds, so the icon is given an explicit
            // 13dp square.
            coinDrawable.setBounds(0,0,Util.dipToPixel2(13),Util.dipToPixel2(13));
            coinView.setCompoundDrawables(coinDrawable,null,null,null);
            coinBgView.setAlpha(configItem.getStatus() != 1?1f:0.35f);
            // Shown again here because the coin -1 branch hides it on a row this holder may have
            // bound before.
            coinView.setVisibility(View.VISIBLE);

           lineLeft.setSelected(configItem.getStatus() != 0);
           // A single-task list takes this branch, so the last-item branch below only runs with
           // position of at least 1 and tasks.get(position - 1) stays in range.
           if(position == 0){
               startView.setVisibility(View.GONE);
               setItemWidth(70, 0, 0);
               setLinesVisible(true, true);
               // The right line of the first row takes its selected state from the second task's
               // status.
               if (tasks.size() > 1) {
                   ConfigItem rightConfigItem = tasks.get(1);
                   if (rightConfigItem != null) {
                       lineRight.setSelected(rightConfigItem.getStatus() != 0);
                   }
               }
           }else if(position==tasks.size()-1){
               startView.setVisibility(View.VISIBLE);
               // A coin of -1 turns the last row into a link entry: the coin is hidden, the time
               // text is replaced by a label, and the row's left line and background follow the
               // previous task's status.
               if (configItem.getCoin() == -1) {
                   setItemWidth(70, 12, 0);
                   setLinesVisible(true, false);
                   coinView.setText("");
                   coinView.setVisibility(View.GONE);
                   timeView.setText("去福利页");
                   statusDot.setSelected(false);
                   coinBgView.setBackground(ContextCompat.getDrawable(itemView.getContext(),R.drawable.read_task_status_more_selector));
                   ConfigItem prevoiusConfigItem = tasks.get(position - 1);
                   if (prevoiusConfigItem != null) {
                       lineLeft.setSelected(prevoiusConfigItem.getStatus() != 0);
                       coinBgView.setSelected(prevoiusConfigItem.getStatus() != 0);
                   }
               } else {
                  setItemWidth(70, 12, 0);
                  setLinesVisible(true, false);
               }
           }else {
               startView.setVisibility(View.VISIBLE);
               // In a middle row, a right-hand neighbour with status -1 forces the right line
               // unselected; otherwise the line is selected when that status is nonzero.
               if (tasks.size() > position + 1) {
                   ConfigItem rightConfigItem = tasks.get(position + 1);
                   if (rightConfigItem != null) {
                       if (rightConfigItem.getStatus() == -1) {
                           lineRight.setSelected(false);
                       } else {
                           lineRight.setSelected(rightConfigItem.getStatus() != 0);
                       }
                   }
               }
               setItemWidth(82, 12, 12);

               setLinesVisible(true, true);
             

           }

        }

        /**
         * Replaces the row's layout params with a width of the given dp and wrap-content height;
         * 82 gives an 82dp-wide row.
         */
        private void setItemWidth(int width, int spaceLeft, int spaceLeft2) {
            itemView.setLayoutParams(new RecyclerView.LayoutParams(Util.dipToPixel2(width), RecyclerView.LayoutParams.WRAP_CONTENT));
         }

        /**
         * INVISIBLE hides a line but keeps its space, so row widths stay aligned.
         */
        private void setLinesVisible(boolean lineLeftVisible,boolean lineRightVisible){
           lineLeft.setVisibility(lineLeftVisible?View.VISIBLE:View.INVISIBLE);
           lineRight.setVisibility(lineRightVisible?View.VISIBLE:View.INVISIBLE);
        }

        public void setOnTaskClickListener(OnTaskClickListener listener) {
            this.listener = listener;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View view) {
            // Passes the position and item stored by the last bind, so a click reports the task
            // this row currently shows.
            if (listener != null) {
                listener.onTaskClick(view, position, item);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    }
}
