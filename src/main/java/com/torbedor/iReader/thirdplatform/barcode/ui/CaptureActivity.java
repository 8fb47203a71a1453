/*
 * Runs a camera screen that decodes barcodes and QR codes and sends each result to a book
 * download, a web page, a local Wi-Fi book transfer or a plain-text result screen. The preview
 * surface callback asks for camera permission and then calls initCamera, which opens the
 * CameraManager driver, starts a DecodeThread and requests the first preview frame. Decode results
 * come back as MSG_SUCCEEDED or MSG_FAILED in onHandleMessage: a failure requests another frame,
 * and a success goes to handleDecode. The fields state, scanning, flashOn and hasSurface are
 * shared across these callbacks. pauseDecoding, restartPreview and stopCapture move the screen
 * between idle, scanning and shut down, following the activity lifecycle and the dialogs.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.net.HttpChannel;

import zalverel.barcode.ScanResult;
import zalverel.cloudnav.OnlineNavigator;
import app.velvalor.DownloadRestoreManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.plugin.PageRouter;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.permission.PermissionUtils;
import app.qrscan.BookInfo;
import app.qrscan.CameraManager;
import zalverel.qrscan.DecodeThread;
import app.qrscan.ErrorInfo;
import app.qrscan.LinkInfo;
import app.qrscan.QrUtils;
import app.util2.CartoonConfig;
import app.util2.PackageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are public, so the anonymous callbacks and the inner surface callback can read and
 * change them directly.
 */
public class CaptureActivity extends ActivityBase
{
    public TextView switchText;
    public ImageView flashLightIcon;
    public LinearLayout flashLightLayout;
    /**
     * Taken from getHandler() in onCreate and used only to post and cancel hintTimeoutTask; the
     * camera and decode messages go through APP.getCurrHandler() instead.
     */
    public Handler handler;
    public ViewfinderView viewfinderView;

    public Vector<BarcodeFormat> decodeFormats;
    public String characterSet;
    /**
     * Set by the surface callbacks and passed to the viewfinder on each refresh tick, together
     * with scanning.
     */
    public boolean hasSurface = false;
    public boolean scanning = false;
    /**
     * True means the torch is off, because applyTorch(true) calls turnOffTorch; every start, pause
     * and stop sets it back to true, so the torch goes dark each time.
     */
    public boolean flashOn = true;
    public DecodeThread decodeThread;
    /**
     * Only PREVIEW lets the 7001 autofocus message request focus again; SUCCESS is set when a
     * decode arrives, and DONE is set by pauseDecoding and stopCapture.
     */
    public ScanState state;
    public HttpChannel httpChannel;
    public TextView barContentText;
    public TextView errorHintText;
    public SurfaceView previewView;
    public SurfaceHolder surfaceHolder;
    public LinearLayout returnLayout;
    public AlphaImageView backButton;
    /**
     * Stays false until handleQrResult returns true for a server reply, so a later error event
     * from the same request does not restart the preview or show a network toast over a result
     * that was already handled.
     */
    public boolean resultHandled = false;

    /**
     * PREVIEW means frames are being requested, SUCCESS means a code has just been decoded, and
     * DONE means decoding has been halted.
     */
    public enum ScanState
    {
        PREVIEW, SUCCESS, DONE,
    }

    /**
     * Full shutdown, called when the surface is destroyed; unlike pauseDecoding it also ends the
     * decode thread and closes the camera driver.
     */
    private void stopCapture()
    {
        // The steps run in a fixed order: the state is set to DONE and the preview is stopped
        // first; then the decode thread is told to quit and joined; then queued results are
        // cleared; then the driver is closed. So no new frame or result arrives after the camera
        // is gone.
        try
        {
            // 1.实际停止扫描
            state = ScanState.DONE;
            // Resetting flashOn to true and calling applyTorch(true) switches the torch off before
            // the preview stops.
            flashOn = true;
            scanning = false;
            applyTorch(true);
            CameraManager.getInstance().stopPreview();

            // 2.发出消息
            if (decodeThread != null)
            {
                try
                {
                    // MSG_QUIT is sent to the decode thread's own handler. join() blocks until
                    // that thread has ended.
                    Message quit = Message.obtain(decodeThread.getHandler(), DecodeThread.MSG_QUIT);
                    quit.sendToTarget();
                    decodeThread.join();
                }
                catch (InterruptedException e)
                {
                    LOG.e(e);
                }
                catch (Exception e)
                {
                    LOG.e(e);
                }
            }

            // 3.移除handler消息
            if (APP.getCurrHandler() != null)
            {
                // Removing MSG_SUCCEEDED/MSG_FAILED here keeps a result or frame request queued
                // before the stop from restarting work on a closed camera.
                APP.getCurrHandler().removeMessages(DecodeThread.MSG_SUCCEEDED);
                APP.getCurrHandler().removeMessages(DecodeThread.MSG_FAILED);
                // Stops the 30 ms viewfinder loop; this is the only place that loop is removed, so
                // it keeps running through pauseDecoding.
                APP.getCurrHandler().removeCallbacks(viewfinderRefreshTask);
                APP.getCurrHandler().removeMessages(7011);
            }

            // 4.关闭相机
            CameraManager.getInstance().closeDriver();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Swaps the scan hint for the error hint, or back again; does nothing if initViews has not yet
     * found both views.
     */
    private void setErrorHintVisible(boolean visible)
    {
        if (barContentText == null || errorHintText == null)
        {
            return;
        }
        barContentText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        errorHintText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Ties camera startup to the preview surface: the camera is initialised only once the surface
     * has a size and permission is granted, and it is shut down when the surface goes away.
     */
    public class PreviewSurfaceCallback implements SurfaceHolder.Callback
    {

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            hasSurface = true;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height)
        {
            // Each surfaceChanged call asks for the camera permission again; on success,
            // initCamera creates a new decode thread.
            hasSurface = true;
            // 请求摄像头权限检查
            PermissionUtils.requestPermissionWithCallbacks("5", "android.permission.CAMERA", APP.getString(R.string.zz_tip_msg_permission_request_camera), //
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initCamera(holder);
                        }
                    }, null, //
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This callback sends the user to the app settings, logs the popup
                            // click with tg 1, and closes the scanner, since scanning cannot go on
                            // without the permission.
                            PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());

                            // 上报
                            HashMap<String, String> stat = new HashMap<String, String>();
                            stat.put("tg", "1");
                            stat.put("pos", "5");
                            BEvent.event("usPe_popup_click", stat);

                            PermissionUtils.dismissPermissionPopup();
                            CaptureActivity.this.finish();
                        }
                    }, //
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This callback logs the popup click with tg 0 and closes the scanner
                            // without opening settings.
                            HashMap<String, String> stat = new HashMap<String, String>();
                            stat.put("tg", "0");
                            stat.put("pos", "5");
                            BEvent.event("usPe_popup_click", stat);

                            PermissionUtils.dismissPermissionPopup();

                            CaptureActivity.this.finish();
                        }
                    });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // hasSurface is cleared before stopCapture, so the viewfinder stops drawing the live
            // state.
            hasSurface = false;
            stopCapture();
        }
    }

    /**
     * From API 24 (N) on, the scanner refuses to run in split screen: it shows a toast and
     * finishes. The isFinishing check stops a second finish when onStart and
     * onMultiWindowModeChanged both fire.
     */
    private void checkMultiWindow()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            if (isInMultiWindowMode() && !isFinishing())
            {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                finish();
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        checkMultiWindow();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        checkMultiWindow();
    }

    /**
     * Halts decoding but keeps the camera driver and decode thread alive, so restartPreview can
     * resume without reopening anything. Used while a dialog or a network request is pending, and
     * in onPause.
     */
    private void pauseDecoding()
    {
        try
        {
            state = ScanState.DONE;
            flashOn = true;
            scanning = false;
            if (APP.getCurrHandler() != null)
            {
                // Message 7011 makes onHandleMessage redraw the flash button from flashOn, which
                // has just been reset to true.
                APP.getCurrHandler().sendEmptyMessage(7011);
                APP.getCurrHandler().removeMessages(DecodeThread.MSG_SUCCEEDED);
                APP.getCurrHandler().removeMessages(DecodeThread.MSG_FAILED);
                APP.getCurrHandler().sendEmptyMessage(7011);
            }

            // flashOn is true here, so this turns the torch off.
            applyTorch(flashOn);
            CameraManager.getInstance().stopPreview();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Called once permission is granted; it opens the driver for the holder and builds the decode
     * pipeline.
     */
    private void initCamera(SurfaceHolder surfaceHolder)
    {
        // A failure to open the driver only shows a toast, so the rest of the setup still runs.
        openCamera(surfaceHolder);

        // 启动扫描相关
        {
            BEvent.event("sd0501");
            flashOn = true;
            scanning = true;

            // 1.打开解码线程
            decodeThread = new DecodeThread(decodeFormats, characterSet);
            // The decode thread gets its own handler, which is the target of the MSG_DECODE frame
            // requests.
            decodeThread.start();

            // 2.打开预览
            if (APP.getCurrHandler() != null)
            {
                // Removing the refresh task before posting it keeps only one 30 ms redraw loop
                // running, even when initCamera or restartPreview runs more than once.
                APP.getCurrHandler().removeCallbacks(viewfinderRefreshTask);
                APP.getCurrHandler().post(viewfinderRefreshTask);
                // 刷新闪光灯按钮
                APP.getCurrHandler().removeMessages(7011);
                APP.getCurrHandler().sendEmptyMessage(7011);
            }

            // The preview starts before the first frame request, since a frame can only be
            // delivered from a running preview.
            CameraManager.getInstance().startPreview();
            applyTorch(flashOn);

            // 3.发出消息
            if (decodeThread == null)
            {
                return;
            }
            // state must be PREVIEW before the autofocus request, because the 7001 handler only
            // asks for focus again in that state.
            state = ScanState.PREVIEW;
            // One frame is requested per call; further frames are requested only by the MSG_FAILED
            // handler or by another restartPreview. So after a success the loop stays idle until
            // restartPreview runs.
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DecodeThread.MSG_DECODE);
            CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Resumes scanning after pauseDecoding or a dismissed dialog. It reuses the existing decode
     * thread; if there is none (for example in onResume before the surface is ready), the preview
     * starts but no frame is requested.
     */
    private void restartPreview()
    {
        scanning = true;
        // 1.刷新取景框
        if (APP.getCurrHandler() != null)
        {
            APP.getCurrHandler().removeCallbacks(viewfinderRefreshTask);
            APP.getCurrHandler().post(viewfinderRefreshTask);
            // 刷新闪光灯按钮
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }

        CameraManager.getInstance().startPreview();
        state = ScanState.PREVIEW;

        // 2.发送消息启动扫描
        if (decodeThread != null)
        {
            // Restarts the decode loop and the autofocus loop, as initCamera does.
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DecodeThread.MSG_DECODE);
            CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
        else
        {
            return;
        }
    }

    /**
     * Asks the server what a QR URL on an allowed host points to. The reply is handed to
     * handleQrResult, and the preview is restarted when the request fails.
     */
    private void fetchQrContent(final String qrUrl)
    {
        if (httpChannel != null)
        {
            httpChannel.cancel();
        }
        // Any earlier request is cancelled first, so only the newest scan's reply reaches the
        // callback.
        httpChannel = new HttpChannel();
        resultHandled = false;
        httpChannel.setListener2(new HttpEventCallback()
        {

            @Override
            public void onHttpEvent(HttpRequest iHttpRequest, int iMsgType, Object iHttpResult)
            {
                switch (iMsgType)
                {
                    // Type 0 is handled as a network failure: the progress dialog is closed, and
                    // the preview restarts unless a reply was already handled.
                    case 0:
                    {
                        APP.hideProgressDialog();
                        if (!resultHandled)
                        {
                            restartPreview();
                            APP.showToast(APP.getString(R.string.tip_net_error));
                        }
                        break;
                    }
                    // Type 5 carries the response body as a String; if handleQrResult returns
                    // false, a toast says the barcode data could not be read, and handleQrResult
                    // has already restarted the preview on those paths.
                    case 5:
                    {
                        APP.hideProgressDialog();
                        String result = (String) iHttpResult;
                        resultHandled = handleQrResult(qrUrl, result);
                        if (!resultHandled)
                        {
                            APP.showToast(APP.getString(R.string.barcode_get_error));
                        }
                        break;
                    }

                }
            }
        });

        // appendURLParam adds the app's common query parameters before the GET request is sent.
        String requestUrl = URL.appendURLParam(qrUrl);
        LOG.E("devTest", "request qr url:" + requestUrl);
        httpChannel.getAsync(requestUrl);
    }

    /**
     * Reads a JSON reply with an Action string and a Data object. It returns false, after
     * restarting the preview, when the reply is empty, malformed or has no usable data. It returns
     * true when a dialog, page or toast took over. An action other than the three known ones also
     * returns true, with no further step.
     */
    private boolean handleQrResult(final String qrUrl, String qrJson)
    {
        if (TextUtils.isEmpty(qrJson))
        {
            restartPreview();
            return false;
        }
        try
        {
            JSONObject jsonObject = new JSONObject(qrJson);
            // A missing Action becomes an empty string, so a reply without Action or without a
            // Data object falls into the false branch below.
            String action = jsonObject.optString("Action", "");
            JSONObject data = jsonObject.optJSONObject("Data");
            if (TextUtils.isEmpty(action) || data == null)
            {
                restartPreview();
                return false;
            }

            // Actions are compared ignoring case, so "qrdownload" and "QRDownload" both match.
            if ("QRDownload".equalsIgnoreCase(action))
            {
                final ArrayList<BookInfo> bookList = QrUtils.parseBookList(data);
                if (bookList == null || bookList.size() <= 0)
                {
                    restartPreview();
                    return false;
                }

                // Only the first book's name is shown, wrapped in the CJK corner brackets 《 and 》.
                String bookName = "\u300a" + PATH.getBookNameNoQuotation(bookList.get(0).bookName) + "\u300b";
                String msg = APP.getString(R.string.barcode_scan_data);
                // Example: for three books the message reads prefix + 《first name》 + the
                // barcode_deng string + "3" + the add-to-bookshelf string; a single book uses
                // barcode_zhe and no count.
                if (bookList.size() == 1)
                {
                    msg = msg + bookName + APP.getString(R.string.barcode_zhe) + APP.getString(R.string.barcode_add_bookshelf);
                }
                else
                {
                    msg = msg + bookName + APP.getString(R.string.barcode_deng) + bookList.size() + APP.getString(R.string.barcode_add_bookshelf);
                }

                showAddBookshelfDialog(bookList, msg);
            }
            else if ("QRLink".equalsIgnoreCase(action))
            {
                LinkInfo linkInfo = QrUtils.parseLinkInfo(data);
                if (linkInfo == null || TextUtils.isEmpty(linkInfo.target))
                {
                    restartPreview();
                    return false;
                }

                // A target of exactly "inside" opens the link in the in-app web page; any other
                // non-empty target hands the URL to the system through PackageUtils.openUrl.
                if (linkInfo.target.equals("inside"))
                {
                    OnlineNavigator.openWebPageWithDownload(CaptureActivity.this, linkInfo.url, false);
                }
                else
                {
                    PackageUtils.openUrl(getApplicationContext(), linkInfo.url);
                }
            }
            else if ("QRError".equalsIgnoreCase(action))
            {
                // The preview restarts before the error is parsed, so scanning resumes even when
                // errorInfo is null and false is returned.
                restartPreview();
                ErrorInfo errorInfo = QrUtils.parseErrorInfo(data);
                if (errorInfo == null)
                {
                    return false;
                }
                APP.showToast(errorInfo.errorDesc);
            }

        }
        catch (JSONException e)
        {
            LOG.e(e);
            // json 解析失败，可能是其他服务器返回一个正常网页
            if (Util.isHtmlSource(qrJson))
            {
                // A reply that is not JSON but looks like HTML is treated as an ordinary page, and
                // the scanned URL is opened in the in-app browser; this path still returns true.
                OnlineNavigator.openWebPageWithDownload(CaptureActivity.this, qrUrl, false);
            }
            else
            {
                restartPreview();
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the views, registers the surface callback and places the hint texts and flash button
     * relative to the framing rectangle from CameraManager.
     */
    private void initViews()
    {
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(new PreviewSurfaceCallback());
        // SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on old Android versions and is
        // ignored from API 11 on.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        returnLayout = (LinearLayout) findViewById(R.id.llreturn);

        backButton = (AlphaImageView) findViewById(R.id.ivBack);
        backButton.setColorFilter(-197380);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        flashLightIcon = (ImageView) findViewById(R.id.ivFlashLight);
        flashLightLayout = (LinearLayout) findViewById(R.id.rlFlashLight);

        barContentText = (TextView) findViewById(R.id.tvBarContent);

        errorHintText = (TextView) findViewById(R.id.tvBarErrorHint);

        switchText = (TextView) findViewById(R.id.tvSwitch);

        flashLightLayout.setVisibility(View.INVISIBLE);

        // With no framing rectangle, none of the hints or the flash button can be placed, so the
        // else branch hides them all.
        Rect frame = CameraManager.getInstance().computeFramingRect();

        if (frame != null)
        {
            barContentText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) barContentText.getLayoutParams();
            if (llParams == null)
            {
                llParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Both hint texts sit 16 dp below the frame's bottom edge; for example, with a bottom
            // of 900 px and 16 dp equal to 48 px, topMargin is 948.
            llParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 16);
            barContentText.setLayoutParams(llParams);

            llParams = (RelativeLayout.LayoutParams) errorHintText.getLayoutParams();
            if (llParams == null)
            {
                llParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            llParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 16);
            errorHintText.setLayoutParams(llParams);

            flashLightLayout.setVisibility(View.VISIBLE);
            llParams = (RelativeLayout.LayoutParams) flashLightLayout.getLayoutParams();
            if (llParams == null)
            {
                llParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The flash button sits 88 dp below the frame, which leaves room under the 16 dp hint
            // text.
            llParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 88);
            flashLightLayout.setLayoutParams(llParams);
        }
        else
        {
            barContentText.setVisibility(View.INVISIBLE);
            errorHintText.setVisibility(View.INVISIBLE);
            flashLightLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The back area finishes the activity; the flash area toggles flashOn, updates its icon and
     * label, and applies the torch.
     */
    private void bindListeners()
    {
        returnLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        flashLightLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // flashOn is flipped before applyTorch, so a tap from the initial true value calls
                // turnOnTorch.
                flashOn = !flashOn;
                updateFlashView(flashOn);
                applyTorch(flashOn);
            }
        });
    }

    /**
     * The icon and label follow flashOn: barcode_light_on with the open string when true,
     * barcode_light_off with the close string when false.
     */
    private void updateFlashView(boolean flashOn)
    {
        try
        {
            if (flashOn)
            {
                flashLightIcon.setImageResource(R.drawable.barcode_light_on);
                switchText.setText(APP.getString(R.string.open));
            }
            else
            {
                flashLightIcon.setImageResource(R.drawable.barcode_light_off);
                switchText.setText(APP.getString(R.string.close));
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * 处理扫描结果
     */
    public void handleDecode(ScanResult result, Bitmap barcode)
    {
        BEvent.event("sd0502");

        String resultString = result.getText();
        BarcodeFormat format = result.getFormat();
        // Formats are sorted by QrUtils: one-dimensional codes go to an ISBN lookup,
        // two-dimensional ones go through the branches below, and a code that is neither is
        // ignored.
        if (QrUtils.isOneDFormat(format))
        {
            // 一维码跳转url
            cancelHintTimeout();
            // For example, a decoded text of 12345 gives URL.BARCODE_URL + "&isbn=12345".
            String isbnUrl = URL.BARCODE_URL + "&isbn=" + resultString;
            OnlineNavigator.openWebPageWithDownload(CaptureActivity.this, isbnUrl, false);
        }
        else
        {
            // 二维码
            if (QrUtils.isTwoDFormat(format))
            {
                cancelHintTimeout();
                LOG.E("TAG", resultString);
                // Order matters: allowed hosts are checked first, then QR port addresses for Wi-Fi
                // transfer, then any HTTP URL, and anything else is shown as text.
                if (QrUtils.isAllowedHost(resultString))
                {
                    // The marker must come after at least one character; a string that starts with
                    // "qr.EinkLogin" gives index 0 and goes to the server fetch instead.
                    if (resultString.indexOf("qr.EinkLogin") > 0)
                    {
                        OnlineNavigator.openWebPageWithDownload(this, resultString, false);
                    }
                    else
                    {
                        // Decoding is paused before the progress dialog, so no second result
                        // arrives while the request is running; progressCancelListener restarts
                        // it.
                        pauseDecoding();
                        APP.showProgressDialog(APP.getString(R.string.barcode_processing), progressCancelListener, null);
                        fetchQrContent(resultString);
                    }
                }
                else if (QrUtils.hasQrPort(resultString))
                {
                    // Without storage permission the Wi-Fi transfer page is not opened, and
                    // scanning stays idle after this success.
                    if (!PermissionUtils.requestStoragePermission(this))
                    {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                    bundle.putString("WIFI_SERVER_URL", resultString);
                    // The bundle flags the local book page to start as a Wi-Fi transfer client
                    // using the scanned server URL.
                    PageRouter.dispatchUrl(true, this, PageRouter.buildPageUrl(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
                }
                else if (QrUtils.isHttpUrl(resultString))
                {
                    pauseDecoding();
                    String msg = APP.getString(R.string.barcode_scan_link) + resultString + APP.getString(R.string.barcode_open);
                    // The scanned URL is passed as the dialog's extra argument and reaches
                    // linkDialogListener as arg1.
                    APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, linkDialogListener, resultString);
                }
                else
                {
                    // Plain text that is not a URL is shown in ResultActivity under the "content"
                    // extra.
                    Intent intent = new Intent(this, ResultActivity.class);
                    intent.putExtra("content", resultString);
                    APP.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // 不显示标题栏目
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 屏幕常亮并全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before the content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        LOG.E("devTest", "onCreate");
        setContentView(R.layout.barcode_capture_act);
        
        // When CartoonConfig.enabled is set, the top bar's existing layout params get a 24 dp top
        // margin.
        if (CartoonConfig.enabled){
        	View topPart = findViewById(R.id.ll_top);
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topPart.getLayoutParams();
        	layoutParams.topMargin = Util.dipToPixel2(24); 
        }

        // 保存handler
        handler = getHandler();
        // 置为初始状态
        resetState();
        // initViews must run after setContentView and before bindListeners, since the listeners
        // are attached to the views it finds.
        initViews();
        bindListeners();

        // 当进入扫描界面时，上传该事件
        BEvent.event("search02"); 
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resultHandled = false;
        LOG.E("devTest", "onResume");
        // If nothing is decoded within 10 seconds, hintTimeoutTask shows the error hint;
        // handleDecode and finish cancel it through cancelHintTimeout.
        if (handler != null)
        {
            // 10s没扫到给出相应的提示
            handler.postDelayed(hintTimeoutTask, 10000);
        }

        // Reopens the driver that onPause closed and resumes scanning; on the first resume the
        // surface may not be ready, so restartPreview finds no decode thread and requests no
        // frame.
        openCamera(surfaceHolder);
        restartPreview();

        // 在手动给予权限的情况下,关闭对话框
        try
        {
            // Closes a leftover permission popup when the camera permission was granted in the
            // system settings while the activity was away.
            if (PermissionUtils.isDialogShowing() && PermissionUtils.isPermissionGranted("android.permission.CAMERA"))
            {
                PermissionUtils.dismissPermissionPopup();
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LOG.E("devTest", "onPause");
        // Decoding is paused before the driver is closed, so the preview is stopped and the torch
        // is off first; the decode thread stays until the surface is destroyed.
        pauseDecoding();
        setErrorHintVisible(false);
        CameraManager.getInstance().closeDriver();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LOG.E("devTest", "onStop");
        // Closes any dialog that is still open when the screen is no longer visible.
        tryDismissDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOG.E("devTest", "onDestroy");
    }

    /**
     * Puts the scan fields back to their start values; null formats and charset are what
     * initCamera passes to the DecodeThread.
     */
    private void resetState()
    {
        scanning = false;
        decodeFormats = null;
        characterSet = null;

        flashOn = true;
    }

    /**
     * The parameter means off: true calls turnOffTorch and false calls turnOnTorch; camera errors
     * are logged and ignored.
     */
    private void applyTorch(boolean off)
    {
        try
        {
            if (off)
            {
                CameraManager.getInstance().turnOffTorch();
            }
            else
            {
                CameraManager.getInstance().turnOnTorch();
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Runs once after the 10 s delay set in onResume and swaps the scan hint for the error hint.
     */
    public Runnable hintTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            setErrorHintVisible(true);
        }
    };

    /**
     * Reposts itself every 30 ms, about 33 redraws a second, while a current handler exists;
     * stopCapture removes it.
     */
    public Runnable viewfinderRefreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            viewfinderView.setDrawFlags(hasSurface, scanning);
            if (APP.getCurrHandler() != null)
            {
                APP.getCurrHandler().postDelayed(this, 30);
            }
        }
    };

    /**
     * Cancels the pending 10 s hint; called once a code is recognised and on finish.
     */
    private void cancelHintTimeout()
    {
        if (handler != null && hintTimeoutTask != null)
        {
            handler.removeCallbacks(hintTimeoutTask);
        }
    }

    /**
     * Asks whether to add the scanned books to the shelf. Any answer restarts the preview first;
     * only a confirmed choice (which 1 with arg0 true) starts downloads, sets result 10 and
     * finishes.
     */
    private void showAddBookshelfDialog(final ArrayList<BookInfo> bookList, String msg)
    {
        APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, new ListenerDialogEvent()
        {

            @Override
            public void onEvent(int which, Object arg0, Object arg1, int arg2)
            {
                restartPreview();
                if (which == 1)
                {
                    if ((Boolean) arg0)
                    {
                        for (int i = 0; i < bookList.size(); i++)
                        {
                            BookInfo bookInfo = bookList.get(i);
                            // Books that meet the plugin version check, with type 1 and source 5,
                            // are handed to OrderFeeDispatcher as a QRDownload action built from
                            // the book's own data; all others are downloaded by URL.
                            if (Integer.parseInt(PluginRely.getP3()) >= 16020003 && bookInfo.type == 1 && bookInfo.source==5) 
                            {
                                JSONObject jsonToDetail = new JSONObject();
                                try
                                {
                                    jsonToDetail.put("Action", "QRDownload");
                                    jsonToDetail.put("Data", bookInfo.data);
                                    OrderFeeDispatcher.getInstance().handleActionJson(jsonToDetail);
                                }
                                catch (Exception e)
                                {
                                    LOG.e(e);
                                }
                            }
                            else
                            {
                                //下载判断
                                String bookPath = PATH.getBookDir() + Util.getLegalFileName(bookInfo.fileName);
                                // A book path that already has a download task is not started
                                // again; it is resumed if it is not running.
                                if (!DownloadRestoreManager.getInstance().containsTask(bookPath))
                                {
                                    String getBookUrl = bookInfo.downloadUrl;
                                    LOG.E("devTest", "downloadURL:" + getBookUrl);

                                    if (!TextUtils.isEmpty(getBookUrl))
                                    {
                                        // Before a new download, the old file, its cache file and
                                        // its database row are removed, so the book is fetched
                                        // fresh.
                                        FILE.delete(bookPath);
                                        FILE.delete(PATH.getBookCachePathNamePostfix(bookPath));

                                        DBAdapter.getInstance().deleteBook(bookPath);
                                        // bookInfo.bookId is passed as the first argument of
                                        // startDownloadWithUrl.
                                        int bookType = bookInfo.bookId;
                                        getBookUrl = URL.appendURLParam(getBookUrl);
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("getDRMAuth", false);
                                        params.put("bookVersion", 0);
                                        params.put("resourceName", bookInfo.genreName);
                                        params.put("resourceId", bookInfo.genreId);
                                        params.put("resourceType", bookInfo.catalogType);
                                        params.put("resourceVersion", bookInfo.orderId);

                                        // A book with an empty download URL is skipped with no
                                        // toast.
                                        DownloadRestoreManager.getInstance().startDownloadWithUrl(bookType, bookPath, 0, "", getBookUrl, params);
                                        String downloadMsg = "\u300a" + PATH.getBookNameNoQuotation(bookInfo.bookName) + "\u300b"
                                                + APP.getString(R.string.add_bookshelf_succ);
                                        APP.showToast(downloadMsg);
                                    }
                                }
                                else
                                {
                                    if (!DownloadRestoreManager.getInstance().isDownloading(bookPath))
                                    {
                                        DownloadRestoreManager.getInstance().startTask(bookPath);
                                    }
                                    String downloadMsg = "\u300a" + PATH.getBookNameNoQuotation(bookInfo.bookName) + "\u300b"
                                            + APP.getString(R.string.add_bookshelf_succ);
                                    APP.showToast(downloadMsg);
                                }
                            }
                        }

                        // setResult(10) tells the caller that books were queued; finish then
                        // closes the scanner.
                        setResult(10);
                        finish();
                    }
                }
            }
        }, null);
    }

    /**
     * Handles the open-link dialog: a confirmed choice with a URL opens the system browser. Every
     * other outcome, including no browser being able to open it, restarts the preview.
     */
    public ListenerDialogEvent linkDialogListener = new ListenerDialogEvent()
    {

        @Override
        public void onEvent(int which, Object arg0, Object arg1, int arg2)
        {
            if (which == 1)
            {
                if ((Boolean) arg0)
                {
                    if (arg1 != null)
                    {
                        String url = (String) arg1;
                        if (!APP.openURLByBrowser(url))
                        {
                            APP.showToast(APP.getString(R.string.barcode_no_browser_open));
                            restartPreview();
                        }
                    }
                    else
                    {
                        // 没有链接时继续扫码
                        restartPreview();
                    }
                }
                else
                {
                    restartPreview();
                }
            }
            else
            {
                restartPreview();
            }
        }
    };

    /**
     * Cancelling the progress dialog aborts the pending QR request and resumes scanning.
     */
    public APP.OnCancelListener progressCancelListener = new APP.OnCancelListener()
    {
        @Override
        public void onCancel(Object o)
        {
            if (httpChannel != null)
            {
                httpChannel.cancel();
            }
            restartPreview();
        }
    };

    /**
     * Opening errors only show a camera error toast, so callers go on as if the driver were open.
     */
    private void openCamera(SurfaceHolder surfaceHolder)
    {
        try
        {
            CameraManager.getInstance().openDriver(surfaceHolder);
        }
        catch (IOException ioe)
        {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        }
        catch (Exception e)
        {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        }
    }

    /**
     * Resources always come from the application instance, not from this activity's own context.
     */
    @Override
    public Resources getResources()
    {
        return IreaderApplication.getInstance().getResources();
    }

    @Override
    public int getContentPaddingTop()
    {
        return 0;
    }

    @Override
    public int getStatusBarBgColor()
    {
        return 0;
    }

    @Override
    public boolean isEnableGuesture()
    {
        return false;
    }

    /**
     * Plays the right-in/right-out transition, and removes the 10 s hint so it cannot fire after
     * the screen is gone.
     */
    @Override
    public void finish()
    {
        super.finish();
        PluginUtil.activityRightInRightOut(this);
        cancelHintTimeout();
    }

    /**
     * Single dispatch point for messages to this screen: 7011 redraws the flash button, 7001 keeps
     * autofocus going, and the decode results either handle a code or ask for the next frame.
     */
    @Override
    public void onHandleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 7011:
                updateFlashView(flashOn);
                break;
            case DecodeThread.MSG_SUCCEEDED:
                // Drops any further MSG_SUCCEEDED already queued, so a single scan is handled
                // once.
                APP.removeMessage(DecodeThread.MSG_SUCCEEDED);
                // SUCCESS stops the 7001 autofocus loop, and no new frame is requested here, so
                // scanning stays idle until restartPreview.
                state = ScanState.SUCCESS;
                handleDecode((ScanResult) msg.obj, null);
                TaskMgr.getInstance().addFeatureTask(6);
                break;
            case 7001:
                // 自动对焦
                if (state == ScanState.PREVIEW)
                {
                    // Autofocus is asked for again only while previewing, so the loop ends by
                    // itself once the state changes.
                    CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
                }
                break;
            // A frame with no code asks for the next frame, which keeps decoding going until a
            // success or a stop.
            case DecodeThread.MSG_FAILED:
                if (decodeThread != null)
                {
                    state = ScanState.PREVIEW;
                    CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DecodeThread.MSG_DECODE);
                }
                break;
        }
    }
}
