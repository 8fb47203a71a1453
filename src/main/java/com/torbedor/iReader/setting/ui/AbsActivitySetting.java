/*
 * Base for adapter-backed settings screens. It turns two handler messages into UI updates and
 * hides the progress dialog on pause. It also slides the screen out on finish. Subclasses supply
 * the adapter and onDataRefreshed, which runs after each refresh message.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public abstract class AbsActivitySetting extends ActivityBase implements View.OnClickListener, APP.ProgressDialogCallback
{
    public BaseAdapter adapter;

    /**
     * 数据刷新完成，提供adapter.notifyDataSetChanged()外的刷新
     */
    public abstract void onDataRefreshed();

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean isHandle = false;
        switch (msg.what)
        {
            // Message 128 drops pending what=3 messages, hides the dialog, then refreshes the
            // list, so the subclass must have set adapter before it arrives.
            case 128:
                getHandler().removeMessages(3);
                hideProgressDialog();
                adapter.notifyDataSetChanged();
                onDataRefreshed();
                isHandle = true;
                break;
            case 131:
                hideProgressDialog();
                APP.showToast(R.string.tip_internet_error);
                isHandle = true;
                break;
        }
        if (isHandle)
        {
            return true;
        }
        else
        {
            // Codes other than 128 and 131 go on to ActivityBase.
            return super.handleMessage(msg);
        }

    }


    @Override
    public void onPause()
    {
        super.onPause();
        hideProgressDialog();
    }

    @Override
    public void finish()
    {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
