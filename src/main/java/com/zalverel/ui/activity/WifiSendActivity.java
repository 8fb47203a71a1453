package com.zalverel.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.BaseView;

import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

import util.QrCodeUtil;
import util.StringUtils;

import presenter.TransferPresenter;

import server.WifiTransferServer;

public class WifiSendActivity extends ActivityBase implements BaseView<TransferPresenter> {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    public RelativeLayout noWifiLayout;
    public RelativeLayout pcSendLayout;
    public TransferPresenter presenter;
    public TextView noWifiIpText;
    public RelativeLayout qrSendLayout;
    public TextView ipText;
    public TextView copyButton;
    public View receiveLayout;
    public TextView toolbarTitle;
    /**
     * Non-null from the start of the expand animation until it reaches full width, which
     * queueReceivedFile uses to tell "still expanding" apart from "expanded".
     */
    public ValueAnimator showAnimator;
    public AnimatorSet fileAnimatorSet;
    public ValueAnimator hideAnimator;
    /**
     * Lazily created FIFO of file names waiting while the expand or slide-in animation runs;
     * showReceivedFile drains it one entry per finished slide-in.
     */
    public List<String> pendingFiles;

    /**
     * Only the net-change action is handled; other actions are ignored. A connected result goes
     * through updateWifiState, which can start the server again.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.E("devTest", "onReceive aa:");

            String action = intent.getAction();
            int state = STATE_DISCONNECTED;
            if (action.equals("com.torbedor.iReader.net.change")) {
                state = Device.getNetType() == 3 ? STATE_CONNECTED : STATE_DISCONNECTED;
                updateWifiState(state);
            }
        }
    };

    private void initWifiState() {
        // The current state is applied before registering, so the screen is correct even if no
        // broadcast ever arrives.
        int state = Device.getNetType() == 3 ? STATE_CONNECTED : STATE_DISCONNECTED;
        updateWifiState(state);
        registerNetworkReceiver();
    }

    private void stopTransfer() {
        // The receiver is removed before the server stops, so a late connected broadcast cannot
        // call start() again after stop().
        unregisterNetworkReceiver();
        WifiTransferServer.getInstance().stop();
    }

    // 获取当前wifi的ip + port
    private String buildServerUrl() {

        String strUrl = "";
        try {
            if (StringUtils.isEmpty(getWifiIpAddress()))
                return "";
            strUrl = "http://" + getWifiIpAddress() + ":" + 10123;
        } catch (SocketException e) {
            LOG.E("log", e.getMessage());
        }

        return strUrl;
    }

    private String getWifiIpAddress() throws SocketException {
        // Returns "" unless Wi-Fi is enabled and the connection reports a non-zero address; the
        // int form is converted through Util.intToInet.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress != 0)
                return Util.intToInet(ipAddress).getHostAddress();
        }
        return "";
    }

    private void registerNetworkReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.net.change");
            registerReceiver(networkReceiver, filter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example if
            // registration failed; that is caught and logged here.
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void initView() {
        noWifiLayout = (RelativeLayout) findViewById(R.id.linWifiNotConnect);
        pcSendLayout = (RelativeLayout) findViewById(R.id.wifi_pc_sendbook);
        qrSendLayout = (RelativeLayout) findViewById(R.id.wifi_qr_sendbook);
        noWifiIpText = (TextView) findViewById(R.id.httpip_no_wifi);
        ipText = (TextView) findViewById(R.id.httpip);
        receiveLayout = findViewById(R.id.wifi_receive_layout);

        copyButton = (TextView) findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears only when the copy succeeds, but the click event is sent
                // either way.
                if (Util.copyText(ipText.getText()))
                    APP.showToast(getResources().getString(R.string.copy_success));

                ArrayMap<String, String> eventData = new ArrayMap<>();
                eventData.put("page_type", "transfer_wifi");
                eventData.put("page_name", "wifi传书");
                eventData.put("cli_res_type", "copy");
                eventData.put("cli_res_name", "复制链接");
                BEvent.clickEvent(eventData, true, null);

            }
        });

        noWifiIpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records whether the device is on Wi-Fi at click time, then opens the system
                // Wi-Fi settings.
                EventMapData mapData = new EventMapData();
                mapData.page_type = "transfer_wifi";
                mapData.page_name = "wifi传书";
                mapData.cli_res_type = "set_up";
                ArrayMap<String, String> extMap = new ArrayMap<>();
                extMap.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
                mapData.ext = extMap;
                Util.clickEvent(mapData);
                Intent wifiSettingIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingIntent);

            }
        });
    }

    public void animateWifiPanel() {
        // While a transfer is active, collapse is retried every 4000 ms instead of hiding the
        // panel.
        if (!presenter.isTransferIdle()) {
            getHandler().sendEmptyMessageDelayed(214, 4000);
            return;
        }

        int hideWidth = Util.dipToPixel(getResources(), 40);
        int receiverText = mToolbar.getChildAt(0).getRight();
        int wifiImage = mToolbar.getMeasuredWidth();
        // Full width is the toolbar width minus the first child's right edge minus 30dp. Example:
        // toolbar 1080 px, child right edge 300 px, density 3 gives 1080 - 300 - 90 = 690 px,
        // shrinking to 40dp = 120 px over 600 ms.
        int remainWidth = wifiImage - receiverText - Util.dipToPixel(getResources(), 30);

        hideAnimator = ValueAnimator.ofInt(remainWidth, hideWidth);

        hideAnimator.setDuration(600);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                receiveLayout.getLayoutParams().width = (int) animation.getAnimatedValue();
                // Alpha falls from 1 to 0 with the fraction. At the final frame the title returns
                // and the panel becomes GONE, so the next queueReceivedFile expands it again.
                receiveLayout.setAlpha(1.0f - animation.getAnimatedFraction());
                receiveLayout.requestLayout();
                if (animation.getAnimatedFraction() >= 1.0f) {
                    toolbarTitle.setVisibility(View.VISIBLE);
                    receiveLayout.setVisibility(View.GONE);
                }

            }
        });

        hideAnimator.start();
    }

    public void showReceivedFile(String fileName) {
        // Any pending collapse is cancelled so the panel stays open while a name is being shown.
        getHandler().removeMessages(214);
        TextView textView = (TextView) findViewById(R.id.wifi_receive_file);
        if (textView == null)
            return;

        textView.setText(fileName);
        textView.setVisibility(View.VISIBLE);
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(textView, "translationY", 100, 0);
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(textView, "translationY", 0, 0);
        fileAnimatorSet = new AnimatorSet();
        fileAnimatorSet.play(animation2).after(animation1);
        // AnimatorSet.setDuration applies to each child. The 100 px slide-up therefore takes 800
        // ms and is followed by an 800 ms hold at 0, about 1.6 s in total.
        fileAnimatorSet.setDuration(800);
        fileAnimatorSet.start();
        fileAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the set lets queueReceivedFile see that no slide-in is running. The
                // oldest queued name is shown next, and a collapse is scheduled 4000 ms later.
                fileAnimatorSet = null;
                if (pendingFiles != null && pendingFiles.size() > 0) {
                    String file = pendingFiles.remove(0);
                    showReceivedFile(file);
                }
                getHandler().sendEmptyMessageDelayed(214, 4000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide-in, as in onDestroy, drops the pending collapse message.
                getHandler().removeMessages(214);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void setPresenter(TransferPresenter presenter) {
        this.presenter = presenter;
    }

    public void queueReceivedFile(String fileName) {
        // The title is hidden because the receive panel takes the toolbar space.
        toolbarTitle.setVisibility(View.GONE);
        // Three cases. If the panel is expanding or a name is sliding in, the name is queued. If
        // the panel is open and idle, the name is shown at once. If the panel is closed, it is
        // expanded first.
        if (showAnimator != null || receiveLayout.getVisibility() == View.VISIBLE) {
            // 动画进行中则排队等待
            if ((showAnimator != null && showAnimator.isRunning()) || (fileAnimatorSet != null && fileAnimatorSet.isRunning())) {
                if (pendingFiles == null) {
                    pendingFiles = new LinkedList<>();
                }
                pendingFiles.add(fileName);
                return;
            }
            showReceivedFile(fileName);
            return;
        }
        TextView textView = (TextView) findViewById(R.id.wifi_receive_file);
        // The previous name is hidden while the panel grows, then made visible again by
        // showReceivedFile.
        if (textView != null)
            textView.setVisibility(View.INVISIBLE);

        receiveLayout.setVisibility(View.VISIBLE);
        int hideWidth = Util.dipToPixel(getResources(), 40);
        int receiverText = mToolbar.getChildAt(0).getRight();
        int wifiImage = mToolbar.getMeasuredWidth();
        int remainWidth = wifiImage - receiverText - Util.dipToPixel(getResources(), 30);

        // Same width formula as animateWifiPanel, run in reverse: 40dp up to the remaining toolbar
        // width over 600 ms, with alpha rising from 0 to 1.
        showAnimator = ValueAnimator.ofInt(hideWidth, remainWidth);
        showAnimator.setDuration(600);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                receiveLayout.getLayoutParams().width = (int) animation.getAnimatedValue();
                receiveLayout.setAlpha(animation.getAnimatedFraction());
                receiveLayout.requestLayout();
                if (animation.getAnimatedFraction() >= 1.0f) {
                    // At full width the name is shown, and showAnimator is cleared so later names
                    // go through the "expanded" branch.
                    showReceivedFile(fileName);
                    showAnimator = null;
                }
            }
        });
        showAnimator.start();
    }

    /**
     * Disconnected hides the send panels, the address and the copy button. Connected falls back to
     * disconnected when no address can be built. Otherwise it shows the address, renders it as a
     * 127dp QR code in Wi-Fi blue (passing a path under the work directory), and calls start() on
     * the server each time.
     */
    public void updateWifiState(final int state) {
        if (state == STATE_DISCONNECTED) {
            noWifiLayout.setVisibility(View.VISIBLE);
            pcSendLayout.setVisibility(View.GONE);
            qrSendLayout.setVisibility(View.GONE);
            copyButton.setVisibility(View.INVISIBLE);
            ipText.setVisibility(View.GONE);
        } else if (state == STATE_CONNECTED) {
            String serverUrl = buildServerUrl();
            if (StringUtils.isEmpty(serverUrl)) {
                updateWifiState(STATE_DISCONNECTED);
                return;
            }
            noWifiLayout.setVisibility(View.GONE);
            pcSendLayout.setVisibility(View.VISIBLE);
            qrSendLayout.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            ipText.setVisibility(View.VISIBLE);
            ipText.setText(serverUrl);

            ImageView imageView = (ImageView) findViewById(R.id.qr_iv);
            Resources res = getResources();
            int w = Util.dipToPixel(res, 127);
            int h = Util.dipToPixel(res, 127);
            int color = res.getColor(R.color.color_wifi_blue);
            imageView.setImageBitmap(QrCodeUtil.createQrBitmap(serverUrl, w, h, color, null, PATH.getWorkDir() + "a.jpg"));

            WifiTransferServer.getInstance().start();
        }
    }

    @Override
    public void assembleToolbar() {
        toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
        toolbarTitle.setText(R.string.bookshelf_wifi_transfer);
        toolbarTitle.setTextColor(APP.getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
    }

    /**
     * 0 is passed to the base class as the status bar color; the toolbar supplies its own blue
     * background.
     */
    @Override
    public int getStatusBarBgColor() {
        return 0;
    }

    @Override
    public boolean isThemeToolbar() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 214 collapses the receive panel. 213 logs "wifi_send01" with msg.obj as the book name
        // and adds feature task 13. Other codes return false, so they are left for other handlers.
        switch (msg.what) {
            case 214:
                animateWifiPanel();
                break;
            case 213:
                ArrayMap<String, String> eventData = new ArrayMap<>();
                eventData.put("bookname", (String) msg.obj);
                BEvent.event("wifi_send01", eventData);
                TaskMgr.getInstance().addFeatureTask(13);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_sendbook);
        // Views must exist before initWifiState, because updateWifiState writes to them.
        initView();
        initWifiState();
        EventMapData mapData = new EventMapData();
        mapData.page_type = "transfer_wifi";
        mapData.page_name = "wifi传书";
        mapData.cli_res_type = "show";
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
        mapData.ext = extMap;
        Util.showEvent(mapData);
        // The presenter is created last, so animateWifiPanel and other presenter calls rely on
        // onCreate having finished.
        setPresenter(new TransferPresenter(this));
        this.presenter.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The server and receiver stop first. Then the pending collapse and every running animator
        // are cancelled, so no callback touches views after the activity is destroyed.
        stopTransfer();
        super.onDestroy();
        this.presenter.onDestroy();
        getHandler().removeMessages(214);
        if (fileAnimatorSet != null)
            fileAnimatorSet.cancel();

        if (showAnimator != null)
            showAnimator.cancel();

        if (hideAnimator != null)
            hideAnimator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The blue toolbar and white title are reapplied on every resume.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
        mToolbar.setTitleTextColor(APP.getResources().getColor(R.color.white));

    }
}
