/*
 * Dispatches handler messages about cartoon downloads for the screens built on it. Codes 910003
 * and 910004 first update or delete the result in the shared CartoonDownloadManager, then pass it
 * to the subclass. Codes 910005 to 910007 go straight to the subclass, and code 204 sets a task
 * state by key. Any other code falls through to ActivityBase.
 */
package zalverel.cartoon2;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

import app.quavinix.CartoonDownloadManager;

public abstract class BaseDownloadActivity extends ActivityBase {
    @Override
    public boolean handleMessage(Message msg) {

        boolean isHandle = false;
        switch (msg.what) {
            case 910003: {
                CartoonDownloadResult res = (CartoonDownloadResult) msg.obj;
                // The manager update runs before onDownloadResult, so the subclass is called after
                // the record has changed.
                CartoonDownloadManager.getInstance().updatePaint(res);
                onDownloadResult(res);
                isHandle = true;
                break;
            }
            case 910004: {
                CartoonDownloadResult res = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().deleteCartoon(res);
                onDownloadResult(res);
                isHandle = true;
                break;
            }
            case 910005:
            case 910006:
            case 910007:
                onDownloadResult((CartoonDownloadResult) msg.obj);
                isHandle = true;
                break;
            case 204:
                String key = (String) msg.obj;
                int status = msg.arg1;
                CartoonDownloadManager.getInstance().updateTaskState(key, status);
                isHandle = true;
                break;
            default:

                break;
        }

        // Only codes left unmatched reach the superclass, so a code handled here is never handled
        // a second time there.
        if (isHandle) {
            return true;
        } else {
            return super.handleMessage(msg);
        }
    }

    /**
     * Receives the result for codes 910003 to 910007, after any manager update those codes make.
     */
    public abstract void onDownloadResult(CartoonDownloadResult res);
}
