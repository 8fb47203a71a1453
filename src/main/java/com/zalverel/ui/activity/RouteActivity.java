/*
 * Trampoline screen that decides where an incoming intent should go and then closes itself. On
 * creation it treats the intent's data as a file path. If that file counts as an office file, or
 * the check fails, it forwards the data and any extras to WelcomeActivity. Otherwise it hands the
 * intent to IntentRouter. Both start overrides add the "enableGuesture" extra to non-null intents
 * and apply the push-left transition.
 */
package com.zalverel.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import router.IntentRouter;

public class RouteActivity extends ActivityBase {

    /**
     * Wraps the intent data's string form in a FileItem and asks whether it is an office file. Any
     * exception is logged and the method returns true, so a bad or missing Uri (getData()
     * returning null) falls through to the welcome screen.
     */
    private boolean isOfficeFile(Intent intent) {

        try {
            String fpath = intent.getData().toString();
            FileItem fileItem = new FileItem(new File(fpath));
            return fileItem.isOffice();
        } catch (Exception e) {
            LOG.e(e);
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result delivered back here leads to WelcomeActivity, whatever the request or result
        // code.
        Intent intent = new Intent(this, WelcomeActivity.class);

        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.setCurrActivity(this);
        if (isOfficeFile(getIntent())) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
        } else {
            IntentRouter.route(this, getIntent());
        }
        // Runs after either branch, so this activity never stays in the back stack once onCreate
        // returns.
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        // 显示滑动返回view
        if (intent != null) {
            // Key spelled as stands; the receiving screen reads this flag to show the swipe-back
            // view.
            intent.putExtra("enableGuesture", true);
        }
        super.startActivity(intent);
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // 显示滑动返回view
        if (intent != null) {
            intent.putExtra("enableGuesture", true);
        }
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }
}
