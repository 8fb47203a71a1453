/*
 * Shows a titleless, unanimated screen that runs one runtime permission request and then closes.
 * Callers use start, which packs the permission names, a request code and an explanation string
 * resource into the launching intent. onResume reads them and hands them to PermissionUtils. The
 * system's answer arrives in onRequestPermissionsResult, which forwards it to PermissionUtils and
 * finishes. pendingRequestCode keeps the request from being issued twice, and onSaveInstanceState
 * and onCreate carry it across recreation.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;

import zalverel.permission.PermissionUtils;

import immersive.ImmersiveBar;

/**
 * Invisible screen that asks for runtime permissions on behalf of code without an Activity. It
 * hands the result to PermissionUtils and then closes.
 */
@SuppressLint("NewApi")
public class PermissionActivity extends Activity {
    public static final String TAG = "PermissionActivity";
    /**
     * Marks that no request is in flight; onResume issues a request only while pendingRequestCode
     * holds this value.
     */
    public static final int NO_REQUEST_CODE = -1;
    public static final String EXTRA_REQUESTED_PERMISSIONS = "requested_permissions";
    public static final String EXTRA_EXPLAIN_MESSAGE = "explain_message";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public int pendingRequestCode = -1;

    /**
     * Launches from the application context, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity
     * to accept a non-Activity context.
     */
    public static void start(int reqCode, int messageRes, String... perms) {
        Context ctx = IreaderApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(ctx, PermissionActivity.class);
        intent.putExtra(EXTRA_REQUESTED_PERMISSIONS, perms);
        intent.putExtra(EXTRA_REQUEST_CODE, reqCode);
        intent.putExtra(EXTRA_EXPLAIN_MESSAGE, messageRes);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is attached.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (ImmersiveBar.immersiveMode >= 2) {
            ImmersiveBar.setBarColors(this, 0, 0);
            ImmersiveBar.setStatusBarCover(this, ThemeUtil.needAddStatusCover());
        }
        // After recreation the saved code comes back, so onResume does not request again while the
        // earlier dialog is still open; a fresh start begins at NO_REQUEST_CODE.
        pendingRequestCode = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_REQUEST_CODE, NO_REQUEST_CODE) : NO_REQUEST_CODE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LOG.I(TAG, "onRequestPermissionsResult permissions" + Arrays.toString(permissions) + " grantResults:" + Arrays.toString(grantResults));
        pendingRequestCode = NO_REQUEST_CODE;

        // The grant array goes to PermissionUtils keyed by requestCode, and it also comes back as
        // the "grantResult" extra for a caller that started this screen for a result.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
        Intent intent = new Intent();
        intent.putExtra("grantResult", grantResults);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The permission dialog pauses and resumes this screen; after the first pass
        // pendingRequestCode holds the intent's code, so later resumes skip the request. A missing
        // request code reads as 0, which still counts as pending.
        if (pendingRequestCode == NO_REQUEST_CODE && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String[] permission = extras.getStringArray(EXTRA_REQUESTED_PERMISSIONS);
                int explainMessage = extras.getInt(EXTRA_EXPLAIN_MESSAGE, 0);
                pendingRequestCode = extras.getInt(EXTRA_REQUEST_CODE);
                PermissionUtils.requestPermissionsFromActivity(this, permission, pendingRequestCode, explainMessage);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_REQUEST_CODE, pendingRequestCode);
    }
}
