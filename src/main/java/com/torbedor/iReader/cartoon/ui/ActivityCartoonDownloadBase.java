/*
 * Base class for activities that take part in cartoon downloads. handleMessage routes a fixed set
 * of message codes to CartoonDownloadManager, to the subclass's handleDownloadResult, or to both.
 * Every other code goes to the parent class.
 */
package com.torbedor.iReader.cartoon.ui;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

import cartoon.CartoonDownloadManager;

public abstract class ActivityCartoonDownloadBase extends ActivityBase {

    @Override
    public boolean handleMessage(Message msg) {
        boolean _handle = false;
        switch (msg.what) {
            // msg.obj carries a String and arg1 an int, both passed straight to startDownload.
            case 204:
                CartoonDownloadManager.getInstance().startDownload((String) msg.obj,
                        msg.arg1);
                _handle = true;
                break;
            case 910005:
            case 910006:
            case 910007:
                handleDownloadResult((CartoonDownloadResult) (msg.obj));
                _handle = true;
                break;
            // For 910003 and 910004 the manager processes the result before the subclass receives
            // the same object.
            case 910003:
                CartoonDownloadResult start = (CartoonDownloadResult) (msg.obj);
                CartoonDownloadManager.getInstance().handleDownloadStart(start);
                handleDownloadResult(start);
                _handle = true;
                break;
            case 910004:
                CartoonDownloadResult success = (CartoonDownloadResult) (msg.obj);
                CartoonDownloadManager.getInstance().handleDownloadSuccess(success);
                handleDownloadResult(success);
                _handle = true;
                break;
        }
        if (_handle) {
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Receives the result for codes 910003 to 910007; for 910003 and 910004 the manager has
     * already handled it.
     */
    public abstract void handleDownloadResult(CartoonDownloadResult result);
}
