/*
 * Renders a web page into an image, then saves it to the gallery, shares it, or both, as its type
 * says. startCapture posts a LoadPageTask that reuses an image already stored for the url, or else
 * loads the page, records the params, type, image path and an empty timeout marker as view tags,
 * and schedules a timeout check. captureAndShare posts a CaptureAndShareTask that reads those
 * tags, draws the WebView into a bitmap, saves it and then saves or shares it. The tags carry
 * state from the load to the capture, so the load must run first.
 */
package zalverel.history;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.util2.BitmapUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

public class HtmlShareCapture {

  public WebView webView;
  public final String imgUrl;
  public final ShareParams shareParams;
  public static final int TYPE_NONE = -1;
  /**
   * 生成图片并保存到相册
   */
  public static final int TYPE_SAVE = 0;
  /**
   * 生成图片，并进行分享
   */
  public static final int TYPE_SHARE = 1;
  /**
   * 生成图片，保存到相册并进行分享
   */
  public static final int TYPE_SAVE_AND_SHARE = 2;
  /**
   * 静默生成图片，不显示进度和提示
   */
  public static final int TYPE_CACHED = 3;

  /**
   * Mutable; scale is not set by the constructor and stays 0 unless CaptureAndShareTask copies it
   * from a tagged instance.
   */
  public static class ShareParams {

    public String url;
    /**
     * Seconds to wait before the timeout check; 5 gives a 5000 ms delay.
     */
    public int readyTime;
    public float scale;
    public int maxSize;
    public int type;
    public String shareType;
    public String pos;
    public String title;
    public String content;
    public String linkUrl;

    public ShareParams(String url, int readyTime, int maxSize, int type, String shareType,
        String pos, String title, String content, String linkUrl) {
      this.url = url;
      this.readyTime = readyTime;
      this.maxSize = maxSize;
      this.type = type;
      this.shareType = shareType;
      this.pos = pos;
      this.title = title;
      this.content = content;
      this.linkUrl = linkUrl;
    }
  }

  /**
   * optInt gives 0 and optString gives an empty string for a missing key, so a JSON without type
   * means TYPE_SAVE and one without imgUrl makes startCapture do nothing.
   */
  public HtmlShareCapture(final JSONObject object, final WebView webView) {
    this.webView = webView;
    imgUrl = object.optString("imgUrl");
    int maxSize = object.optInt("maxSize");
    int type = object.optInt("type");
    int readyTime = object.optInt("readyTime");
    String shareType = object.optString("shareType");
    String pos = object.optString("pos");
    String title = object.optString("title");
    String content = object.optString("content");
    String linkUrl = object.optString("linkUrl");
    object.optJSONObject("attr");
    shareParams = new ShareParams(imgUrl, readyTime, maxSize, type, shareType, pos, title, content,
        linkUrl);
  }

  public void startCapture() {
    if (webView != null && !StringUtils.isNullString(imgUrl)) {
      LoadPageTask task = new LoadPageTask(webView, imgUrl, shareParams);
      // The task runs later on the application handler, not inside this call.
      IreaderApplication.getInstance().getHandler().post(task);
    }
  }

  public void captureAndShare() {
    IreaderApplication.getInstance().getHandler().post(new CaptureAndShareTask(webView, shareParams));
  }

  public static class LoadPageTask implements Runnable {

    public WebView webView;
    public String url;
    public ShareParams params;

    public LoadPageTask(WebView webView, String url, ShareParams params) {
      this.webView = webView;
      this.url = url;
      this.params = params;
    }

    @Override
    public void run() {
      if (webView != null) {
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);

        // The image path is derived from the url, so a file already at that path serves as a cache
        // and the page is not loaded again; for TYPE_CACHED an existing file needs nothing more.
        final String imagePath = Util.getCapturedHtmlImagePath(url);
        if (FILE.isExist(imagePath)) {
          if (params.type == TYPE_SHARE || params.type == TYPE_SAVE_AND_SHARE) {
            UIShare uiShare = new UIShare(APP.getCurrActivity());
            ImageView imgShare = new ImageView(APP.getAppContext());
            Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
            imgShare.setImageBitmap(bitmap);
            uiShare.setShareData(imgShare,
                new MessageReqImage(params.title, params.content, "", params.pos, params.shareType,
                    imagePath, params.linkUrl));
            uiShare.show();
          }
          if (params.type == TYPE_SAVE || params.type == TYPE_SAVE_AND_SHARE) {
            String galleryImagePath = Util.getGalleryImagePath(imagePath);
            // A copy is made only when the gallery path has no file yet.
            if (!FILE.isExist(galleryImagePath)) {
              Util.copyImageToGallery(APP.getAppContext(), imagePath);
            }
          }
          return;
        }

        // Without a network, every type but TYPE_CACHED shows a toast and stops, and TYPE_CACHED
        // stops silently; only the others show the progress dialog.
        if (params.type != TYPE_CACHED) {
          if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            PluginRely.showToast(R.string.open_book_drm_no_net);
            return;
          }
          APP.showProgressDialog("正在生成图片...");
        } else if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
          return;
        }
        webView.loadUrl(url);
        webView.setTag(R.id.html_capture_image_bean, params);
        webView.setTag(R.id.html_capture_image_type, params.type);
        webView.setTag(R.id.html_capture_image_path, imagePath);
        // An empty marker means the timeout has not fired; CaptureAndShareTask aborts once it
        // holds a path.
        webView.setTag(R.id.html_capture_image_over_time, "");

        // 超时后仍未生成图片，则标记超时并提示
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            APP.hideProgressDialog();
            if (!FILE.isExist(imagePath)) {
              if (webView != null) {
                webView.setTag(R.id.html_capture_image_over_time, imagePath);
              }
              if (params.type == TYPE_SAVE || params.type == TYPE_SHARE
                  || params.type == TYPE_SAVE_AND_SHARE) {
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                  PluginRely.showToast(R.string.open_book_drm_no_net);
                } else {
                  PluginRely.showToast("网络忙...稍后再试~");
                }
              }
            }
          }
        }, params.readyTime * 1000);
      }
    }
  }

  public static class CaptureAndShareTask implements Runnable {

    public WebView webView;
    public ShareParams params;

    public CaptureAndShareTask(WebView webView, ShareParams params) {
      this.webView = webView;
      this.params = params;
    }

    @Override
    public void run() {
      int type;
      String path;
      String overTime;
      try {
        // Casting the Object tag to int unboxes an Integer; a missing tag throws here and the
        // catch ends the task.
        type = (int) webView.getTag(R.id.html_capture_image_type);
        path = (String) webView.getTag(R.id.html_capture_image_path);
        overTime = (String) webView.getTag(R.id.html_capture_image_over_time);
        ShareParams temp = null;
        if (webView.getTag(R.id.html_capture_image_bean) != null
            && webView.getTag(R.id.html_capture_image_bean) instanceof ShareParams) {
          temp = (ShareParams) webView.getTag(R.id.html_capture_image_bean);
        }
        // Copying every field in keeps the share text and type equal to those tagged at load time
        // rather than those this task was built with.
        if (temp != null) {
          params.url = temp.url;
          params.readyTime = temp.readyTime;
          params.scale = temp.scale;
          params.maxSize = temp.maxSize;
          params.type = temp.type;
          params.shareType = temp.shareType;
          params.pos = temp.pos;
          params.title = temp.title;
          params.content = temp.content;
          params.linkUrl = temp.linkUrl;
        }

        // A non-empty marker means the timeout already fired, hid the dialog and perhaps showed a
        // toast, so nothing is captured.
        if (!StringUtils.isNullString(overTime)) {
          return;
        }
      } catch (Throwable ignore) {
        return;
      }

      Bitmap bitmap;
      try {
        bitmap = Util.getWebViewBitmap(APP.getAppContext(), webView);
      } catch (OutOfMemoryError | Exception ignore) {
        return;
      }
      if (!StringUtils.isNullString(overTime)) {
        return;
      }
      if (BitmapUtils.isBitmapInvalid(bitmap)) {
        return;
      }

      // Each early return before hideProgressDialog leaves the dialog to the timeout runnable,
      // which hides it after readyTime.
      String imgPicPath = Util.saveImageToTmp(APP.getAppContext(), path, bitmap);
      if (StringUtils.isNullString(imgPicPath)) {
        return;
      }
      if (!StringUtils.isNullString(overTime)) {
        return;
      }

      if (type == TYPE_SAVE || type == TYPE_SAVE_AND_SHARE) {
        Util.copyImageToGallery(APP.getAppContext(), path);
      }


      // The dialog is hidden before the share UI opens; the share uses the bitmap in memory and
      // the saved file path.
      APP.hideProgressDialog();
      if (type == TYPE_SHARE || type == TYPE_SAVE_AND_SHARE) {
        if (!StringUtils.isNullString(overTime)) {
          return;
        }

        UIShare uiShare = new UIShare(APP.getCurrActivity());
        ImageView imgShare = new ImageView(APP.getAppContext());
        imgShare.setImageBitmap(bitmap);
        uiShare.setShareData(imgShare, new MessageReqImage(params.title, params.content, "",
            params.pos, params.shareType, imgPicPath, params.linkUrl));
        uiShare.show();
      }
    }
  }
}
