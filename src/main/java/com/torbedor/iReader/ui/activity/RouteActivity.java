/*
 * Acts as a pass-through entry screen that picks a destination for the incoming intent and then
 * closes itself. onCreate sends intents whose data points to an office-type file, or whose check
 * fails, to WelcomeActivity with the same data and extras, and hands every other intent to
 * DeepLinkRouter. Activities started through the overridden start methods get the "enableGuesture"
 * extra and a left-push transition.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import zalverel.bookshelf.DeepLinkRouter;

import java.io.File;

public class RouteActivity extends ActivityBase {

    /**
     * Builds a FileItem from the string form of the intent data. Any exception, such as an intent
     * with no data, is logged and counts as an office file, so such intents still reach
     * WelcomeActivity.
     */
    private boolean isOfficeFile(Intent intent) {
        try {
            String path = intent.getData().toString();
            return new FileItem(new File(path)).isOffice();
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever result comes back, the flow continues to WelcomeActivity and this screen
        // closes.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.setCurrActivity(this);

        if (isOfficeFile(getIntent())) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setData(getIntent().getData());
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        } else {
            DeepLinkRouter.routeIntent(this, getIntent());
        }
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            intent.putExtra("enableGuesture", true);
        }
        super.startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent != null) {
            intent.putExtra("enableGuesture", true);
        }
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
