/*
 * Runs the Wi-Fi book transfer screen: it shows an http address and its QR code while Wi-Fi is
 * connected, and animates the names of received files in a strip inside the toolbar. The
 * connection state is set once at creation, then refreshed by the app's net change broadcast
 * through networkReceiver and updateConnectionState. Received names arrive through
 * displayReceivedFile, which expands the strip and hands each name to animateFileName, queuing
 * names in pendingFiles while an animation runs. After each name, handler message 214 asks
 * startHideAnimation to collapse the strip 4000 ms later, retrying while the presenter is not
 * empty. onDestroy unregisters the receiver, stops WifiSendTracker and cancels the animators.
 */
package com.torbedor.iReader.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.BaseView;

import app.maintab.recommend.WifiSendPresenter;
import zalverel.wifi.WifiSendTracker;
import app.util2.QrCodeBitmaps;
import app.util2.StringUtils;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

public class WifiSendActivity extends ActivityBase implements BaseView<WifiSendPresenter> {

    /**
     * Connection states accepted by updateConnectionState; any other value leaves the layouts
     * unchanged.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    public RelativeLayout noWifiLayout;
    public RelativeLayout pcSendLayout;
    public RelativeLayout qrSendLayout;
    public TextView noWifiText;
    public TextView copyButton;
    public TextView ipText;
    public TextView toolbarTitle;

    /**
     * Toolbar strip that shows received file names; receiveAnimator and hideAnimator drive its
     * width and alpha.
     */
    public View receiveLayout;
    public ValueAnimator hideAnimator;
    public ValueAnimator receiveAnimator;
    public AnimatorSet fileAnimatorSet;
    /**
     * FIFO queue of names that arrived while the expand or a name animation was running; created
     * lazily in displayReceivedFile and drained one name per finished name animation.
     */
    public List<String> pendingFiles;

    public WifiSendPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_sendbook);
        initView();
        // updateConnectionState does not use the presenter, which is only set afterwards, so this
        // order is allowed.
        initNetworkState();
        EventMapData data = new EventMapData();
        data.page_type = "transfer_wifi";
        data.page_name = "wifi传书";
        data.cli_res_type = "show";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        // is_wifi is "true" only when Device.getNetType() returns 3.
        ext.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
        data.ext = ext;
        Util.showEvent(data);
        setPresenter(new WifiSendPresenter(this));
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The receiver and the tracker are released before the base teardown; then queued collapse
        // messages are dropped and all three animators are cancelled so they stop driving the
        // views.
        releaseResources();
        super.onDestroy();

        presenter.onDestroy();
        getHandler().removeMessages(214);
        if (fileAnimatorSet != null) {
            fileAnimatorSet.cancel();
        }
        if (receiveAnimator != null) {
            receiveAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 214 is the delayed collapse request posted after each name animation; 213
        // carries the book name in obj as a String, records a wifi_send01 event and adds feature
        // task 13. Other codes return false.
        switch (msg.what) {
            case 214:
                startHideAnimation();
                return true;
            case 213:
                String bookName = (String) msg.obj;
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("bookname", bookName);
                BEvent.event("wifi_send01", arrayMap);
                TaskMgr.getInstance().addFeatureTask(13);
                return true;
        }

        return false;
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the blue toolbar and white title on every resume, matching assembleToolbar.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
        mToolbar.setTitleTextColor(APP.getResources().getColor(R.color.white));
    }

    @Override
    public void assembleToolbar() {
        toolbarTitle = mToolbar.findViewById(R.id.toolbar_title_id);
        toolbarTitle.setText(R.string.bookshelf_wifi_transfer);
        toolbarTitle.setTextColor(APP.getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
    }

    @Override
    public boolean isThemeToolbar() {
        return false;
    }

    @Override
    public int getStatusBarBgColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Slides a name into the strip: the set plays the enter animator (translationY 100 to 0) and
     * then a 0-to-0 hold, and because the set's duration applies to each child, one name takes
     * about 1600 ms. Any queued collapse (214) is dropped first so the strip stays open while a
     * name shows. Nothing happens if the wifi_receive_file view is absent.
     */
    public void animateFileName(String name) {
        getHandler().removeMessages(214);
        TextView fileName = findViewById(R.id.wifi_receive_file);
        if (fileName != null) {
            fileName.setText(name);
            fileName.setVisibility(View.VISIBLE);
            int enterDistance = 100;
            ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(fileName, "translationY", enterDistance, 0);
            ObjectAnimator exitAnimator = ObjectAnimator.ofFloat(fileName, "translationY", 0, 0);
            fileAnimatorSet = new AnimatorSet();
            fileAnimatorSet.play(exitAnimator).after(enterAnimator);
            fileAnimatorSet.setDuration(800);
            fileAnimatorSet.start();
            fileAnimatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clearing the field tells displayReceivedFile the name animation is over; the
                    // next queued name, if any, starts at once, and a collapse is requested 4000
                    // ms later.
                    fileAnimatorSet = null;
                    if (pendingFiles != null && pendingFiles.size() > 0) {
                        animateFileName(pendingFiles.remove(0));
                    }
                    getHandler().sendEmptyMessageDelayed(214, 4000);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancel, such as the one in onDestroy, drops any queued collapse.
                    getHandler().removeMessages(214);
                }
            });
        }
    }

    @Override
    public void setPresenter(WifiSendPresenter presenter){
        this.presenter=presenter;
    }

    //根据连接状态，更新界面
    public void updateConnectionState(int connectionState) {
        // Connected only shows the address views when a non-empty http address can be built;
        // otherwise it re-enters with STATE_DISCONNECTED, which recurses no further. On success it
        // renders the address as a 127 dp square QR code in the wifi blue and starts
        // WifiSendTracker, which is repeated on every connected update.
        switch (connectionState) {
            case STATE_DISCONNECTED:
                noWifiLayout.setVisibility(View.VISIBLE);
                pcSendLayout.setVisibility(View.GONE);
                qrSendLayout.setVisibility(View.GONE);
                copyButton.setVisibility(View.INVISIBLE);
                ipText.setVisibility(View.GONE);
                break;
            case STATE_CONNECTED:
                String addressHttp = getHttpAddress();
                if (StringUtils.isNullString(addressHttp)) {
                    updateConnectionState(STATE_DISCONNECTED);
                    return;
                }
                noWifiLayout.setVisibility(View.GONE);
                pcSendLayout.setVisibility(View.VISIBLE);
                qrSendLayout.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                ipText.setVisibility(View.VISIBLE);
                ipText.setText(addressHttp);
                ImageView ivQr = findViewById(R.id.qr_iv);
                Resources res = getResources();
                int qrSize = Util.dipToPixel(res, 127);
                ivQr.setImageBitmap(QrCodeBitmaps.createQrBitmapBasic(addressHttp, qrSize, qrSize,
                        res.getColor(R.color.color_wifi_blue), null, PATH.getWorkDir() + "a.jpg"));
                WifiSendTracker.getInstance().start();
                break;
            default:
                break;
        }
    }

    private void initView() {
        noWifiLayout = findViewById(R.id.linWifiNotConnect);
        pcSendLayout = findViewById(R.id.wifi_pc_sendbook);
        qrSendLayout = findViewById(R.id.wifi_qr_sendbook);
        noWifiText = findViewById(R.id.httpip_no_wifi);
        ipText = findViewById(R.id.httpip);
        receiveLayout = findViewById(R.id.wifi_receive_layout);
        copyButton = findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows only when the copy reports success, but the click is recorded
                // either way.
                if (Util.copyText(ipText.getText())) {
                    APP.showToast(getResources().getString(R.string.copy_success));
                }
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("page_type", "transfer_wifi");
                arrayMap.put("page_name", "wifi传书");
                arrayMap.put("cli_res_type", "copy");
                arrayMap.put("cli_res_name", "复制链接");
                BEvent.clickEvent(arrayMap, true, null);
            }
        });

        noWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cli_res_id = "is_wifi";
                EventMapData data = new EventMapData();
                data.page_type = "transfer_wifi";
                data.page_name = "wifi传书";
                data.cli_res_type = "set_up";
                SimpleArrayMap<String, String> ext = new ArrayMap<>();
                ext.put(cli_res_id, Device.getNetType() == 3 ? "true" : "false");
                data.ext = ext;
                Util.clickEvent(data);
                // Opens the system Wi-Fi settings; the layouts then change only when the net
                // change broadcast arrives.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }

    //获取http的ip或者地址
    private String getHttpAddress() {
        String addressHttp = "";
        try {
            if (StringUtils.isNullString(getWifiIpAddress())) {
                return addressHttp;
            }
            addressHttp = "http://" + getWifiIpAddress() + ":" + 10123;
        } catch (SocketException se) {
            LOG.E("log", se.getMessage());
        }
        return addressHttp;
    }

    private void registerNetworkReceiver() {
        try {
            // Listens only for the app's own net change action; if registration fails, the failure
            // is logged and the screen keeps its initial state.
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction("com.torbedor.iReader.net.change");
            registerReceiver(networkReceiver, networkFilter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            // Unregistering a receiver that was never registered throws; that is logged so it
            // cannot break onDestroy.
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

    }

    private void initNetworkState() {
        // The state is set once before the receiver is registered. After that, only the
        // "com.torbedor.iReader.net.change" broadcast updates it.
        updateConnectionState(Device.getNetType() == DeviceInfor.NET_TYPE_WIFI ? STATE_CONNECTED : STATE_DISCONNECTED);
        registerNetworkReceiver();
    }

    /**
     * 监听网络变化
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.E("dalongTest", "onReceive aa:");
            if (intent.getAction().equals("com.torbedor.iReader.net.change")) {
                // The state is re-derived from the current network type, not from the intent's
                // extras, so each change broadcast refreshes the layouts.
                int connectionState=Device.getNetType() == DeviceInfor.NET_TYPE_WIFI ?STATE_CONNECTED:STATE_DISCONNECTED;
                updateConnectionState(connectionState);
            }
        }
    };

    //释放资源
    private void releaseResources() {
        // Called from onDestroy before super.onDestroy so the receiver and the tracker end with
        // the screen.
        unregisterNetworkReceiver();
        WifiSendTracker.getInstance().stop();
    }

    //获取本机ip
    private String getWifiIpAddress() throws SocketException {
        // Gives "" unless Wi-Fi is enabled and the connection reports a non-zero address; the int
        // address becomes an InetAddress through Util.intToInet and is printed with
        // getHostAddress.
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = mWifiManager.getWifiState();
        String ipAddressStr = "";
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress != 0) {
                InetAddress inetAddress = Util.intToInet(ipAddress);
                ipAddressStr = inetAddress.getHostAddress();
            }
        }
        return ipAddressStr;
    }

    public void startHideAnimation() {
        // While the presenter reports it is not empty, collapsing is put off for another 4000 ms
        // and retried from handleMessage.
        if (!presenter.isEmpty()) {
            getHandler().sendEmptyMessageDelayed(214, 4000);
            return;
        }
        int toWidth = Util.dipToPixel(getResources(), 40);
        // The start width is the toolbar space right of its first child minus 30 dp, the same end
        // width the expand uses; with a 1080 px toolbar, a first child ending at 150 px and 30 dp
        // as 90 px, the strip shrinks from 840 px to the 40 dp width over 600 ms while fading out.
        int fromWidth = mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30);
        hideAnimator = ValueAnimator.ofInt(fromWidth, toWidth);
        hideAnimator.setDuration(600);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                receiveLayout.getLayoutParams().width = (Integer) valueAnimator.getAnimatedValue();
                receiveLayout.setAlpha(1 - valueAnimator.getAnimatedFraction());
                receiveLayout.requestLayout();
                // On the last frame the title returns and the strip is removed, so the next
                // displayReceivedFile call takes the expand path again.
                if (valueAnimator.getAnimatedFraction() >= 1) {
                    toolbarTitle.setVisibility(View.VISIBLE);
                    receiveLayout.setVisibility(View.GONE);
                }
            }
        });

        hideAnimator.start();
    }

    //当前需要展示的文件
    public void displayReceivedFile(final String name) {
        // The title is hidden for every name. If the strip is open or opening, the name is queued
        // while the expand or a name animation runs, and shown at once otherwise. Only a closed
        // strip is expanded, growing from 40 dp to the free toolbar width and fading in over 600
        // ms.
        toolbarTitle.setVisibility(View.GONE);
        if (receiveAnimator != null || receiveLayout.getVisibility() == View.VISIBLE) {
            if ((receiveAnimator != null && receiveAnimator.isRunning()) || (fileAnimatorSet != null && fileAnimatorSet.isRunning())) {
                if (pendingFiles == null) {
                    pendingFiles = new LinkedList<>();
                }
                pendingFiles.add(name);
                return;
            }
            animateFileName(name);
            return;
        }
        TextView fileName = findViewById(R.id.wifi_receive_file);
        if (fileName != null) {
            // The previous name is hidden so it does not show while the strip grows.
            fileName.setVisibility(View.INVISIBLE);
        }
        receiveLayout.setVisibility(View.VISIBLE);
        int toWidth = mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30);
        int fromWidth = Util.dipToPixel(getResources(), 40);
        receiveAnimator = ValueAnimator.ofInt(fromWidth, toWidth);
        receiveAnimator.setDuration(600);
        receiveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                receiveLayout.getLayoutParams().width = (Integer) valueAnimator.getAnimatedValue();
                receiveLayout.setAlpha(valueAnimator.getAnimatedFraction());
                receiveLayout.requestLayout();
                // receiveAnimator is cleared only here, so names that arrive before the expand
                // finishes go to pendingFiles.
                if (valueAnimator.getAnimatedFraction() >= 1) {
                    animateFileName(name);
                    receiveAnimator = null;
                }
            }
        });

        receiveAnimator.start();
    }
}
