/*
 * Shows a decoded barcode's text, received as the "content" intent extra, on a full-screen page
 * with a title bar, and closes itself when the user taps either the top-left area or the scan
 * button. onCreate requests the window features, sets the layout, then runs initViews before
 * bindListeners, because the listeners attach to views that initViews looks up.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdplatform.barcode.widget.TitleTextView;

public class ResultActivity extends ActivityBase {
    public LinearLayout topLeftLayout, topRightLayout;

    public TitleTextView titleView;

    public TextView contentText;

    public String content;

    public Button scanButton;

    private void bindListeners() {
        topLeftLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        topLeftLayout = (LinearLayout) findViewById(R.id.public_top_left);
        topRightLayout = (LinearLayout) findViewById(R.id.public_top_right);
        titleView = (TitleTextView) findViewById(R.id.public_top_text_Id);
        contentText = (TextView) findViewById(R.id.tv_qr_content);
        scanButton = (Button) findViewById(R.id.btnScan);

        Intent intent = getIntent();
        if (intent != null) {
            // content stays null when there is no intent or no "content" extra.
            content = intent.getStringExtra("content");
        }
        contentText.setText(content);

        titleView.setText(APP.getString(R.string.barcode_title_text));
    
		// INVISIBLE rather than GONE keeps the right slot's layout space while hiding it.
		topRightLayout.setVisibility(View.INVISIBLE);
    }

    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, so this stays ahead of the
    	// layout call below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_result_act);

        initViews();
        bindListeners();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Resource lookups in this activity resolve through the application instance rather than the
     * activity's own context.
     */
    public Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }
}
