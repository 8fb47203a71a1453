/*
 * Shows a centred idea task dialog with a message, an obtain button, a close button and a
 * checkbox. The checkbox writes "key_idea_task_never_tip" to SPHelperTemp on every toggle. Both
 * buttons dismiss the dialog; the obtain button first calls IObtainListener.onObtain() and logs a
 * "draw" click event. dismiss() logs a "close" click event whenever the checkbox is checked, so an
 * obtain click with the box ticked logs both events.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {

    private String message;
    private IObtainListener obtainListener;

    private ImageView closeButton;
    private TextView msgView;
    private TextView obtainButton;
    private CheckBox deleteSourceCheckBox;

    public IdeaTaskDilaog(Context context, String msg, IObtainListener listener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        message = msg;
        obtainListener = listener;
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);
        deleteSourceCheckBox = (CheckBox) findViewById(R.id.delete_source_checkbox);
        msgView = (TextView) findViewById(R.id.idea_task_msg);
        obtainButton = (TextView) findViewById(R.id.idea_task_obtain);
        closeButton = (ImageView) findViewById(R.id.idea_task_close);

        deleteSourceCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        msgView.setText(message);
        obtainButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (deleteSourceCheckBox.isChecked()) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("page_type", "reading");
            data.put("page_name", "书籍阅读页");
            data.put("cli_res_type", "close");
            data.put("block_type", "window");
            data.put("block_name", "想法任务弹窗");
            data.put("block_id", "");
            data.put("block_pos", "");
            BEvent.clickEvent(data, true, null);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton
            .OnCheckedChangeListener() {
        @Override
        @SensorsDataInstrumented
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference follows the checkbox on each change, so unticking it before closing
            // sets the value back to false.
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", isChecked);
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
        }
    };

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Views are compared by identity; the only other registered view, the close button, just
        // dismisses.
        if (v == obtainButton) {
            // The listener is optional; a null listener skips the callback, but the draw event is
            // still logged.
            if (obtainListener != null) {
                obtainListener.onObtain();
            }
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("page_type", "reading");
            data.put("page_name", "书籍阅读页");
            data.put("cli_res_type", "draw");
            data.put("block_type", "window");
            data.put("block_name", "想法任务弹窗");
            data.put("block_id", "");
            data.put("block_pos", "");
            BEvent.clickEvent(data, true, null);
        }
        // Runs for both buttons after any obtain handling, so the close event from dismiss()
        // always comes after the draw event.
        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public interface IObtainListener {
        void onObtain();
    }
}
