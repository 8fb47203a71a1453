/*
 * Turns a share request into QQ or QZone share calls through the Tencent SDK, and runs QQ
 * authorization when needed. send() picks a path by request subtype: books, notes and images go to
 * their own methods, and links and plain requests are built inline. Each path fills a Bundle with
 * app name, title and summary, then passes it with the shared qqShareListener to shareToQQ,
 * shareToQzone or publishToQzone. isAvailable() must run before sending, because it sets isTablet,
 * which the book, note and image paths read. release() starts authorization, and authorizeListener
 * then either resumes the flow or reports failure.
 */
package zalverel.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqBook;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqLink;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import zalverel.account.AuthListener;
import zalverel.account.AuthorHelper;
import zalverel.account.ThirdPartyLoginTask;
import zalverel.auth.AuthManager;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.ArrayList;

/**
 * QQ分享的handler类
 */
public class QqShareHandler extends ShareHandler {
    /**
     * SDK instance created in the constructor with the app id that AuthManager registers for "qq";
     * every share call and onActivityResult go through it.
     */
    public Tencent tencent;
    /**
     * When false, onActivityResult skips forwarding exactly one result to the SDK and then sets
     * this back to true.
     */
    public boolean activityResultEnabled;
    /**
     * Set only as a side effect of isAvailable(), so it stays false until that runs; device types
     * 2 and 4 count as tablets.
     */
    public boolean isTablet;

    public QqShareHandler(Context context, MessageReq request) {
        super(context, request);
        String appId = AuthManager.getAppId(APP.getAppContext(), "qq");
        tencent = Tencent.createInstance(appId, context);
        activityResultEnabled = true;
    }

    /**
     * Shared callback for every share call and for forwarded activity results: cancel recycles the
     * Share singleton, error finishes with status 2 and the SDK message (or a fixed fallback if
     * the UiError is null), and completion reports success.
     */
    public IUiListener qqShareListener = new IUiListener() {
        public void onCancel() {
            Share.getInstance().recycle();
        }

        public void onError(UiError ue) {
            finishWithStatus(2,
                    ue != null ? ue.errorMessage : "QQ分享有问题");
        }

        public void onComplete(Object response) {
            onShareSuccess();
        }
    };

    public void suppressActivityResult() {
        activityResultEnabled = false;
    }

    /**
     * Both checks read the flag before it is reset, so a call made after suppressActivityResult()
     * is swallowed and the next call is forwarded again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (tencent != null && activityResultEnabled) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
        if (!activityResultEnabled) {
            activityResultEnabled = true;
        }
    }

    @Override
    public void send() {
        // Books, notes and images return early into their own builders, so only link requests and
        // other MessageReq types reach the Bundle code below; an image request never sets
        // targetUrl.
        String imageUrl = "";
        String targetUrl = "";
        if (request instanceof MessageReqBook) {
            MessageReqBook requestMessageBook = (MessageReqBook) request;
            targetUrl = requestMessageBook.mLinkURL;
            imageUrl = requestMessageBook.mImageURL;
            shareBook(requestMessageBook);
            return;
        } else if (request instanceof MessageReqLink) {
            MessageReqLink requestMessageLink = (MessageReqLink) request;
            targetUrl = requestMessageLink.mLinkURL;
            imageUrl = requestMessageLink.mImageURL;
        } else if (request instanceof MessageReqNote) {
            MessageReqNote requestMessageNote = (MessageReqNote) request;
            targetUrl = requestMessageNote.mBookUrl;
            imageUrl = requestMessageNote.mImageURL;
            shareNote(requestMessageNote);
            return;
        }else if(request instanceof MessageReqImage){
            MessageReqImage requestMessageImage = (MessageReqImage) request;
            imageUrl = requestMessageImage.mImageURL;
            shareImage(requestMessageImage);
            return;
        }
        Bundle params = new Bundle();
        params.putString("appName", context.getString(com.qq.e.R.string.app_name));
        // Uses the summary when StringUtils treats it as present, otherwise falls back to the
        // content text; the three other builders repeat this rule.
        params.putString("summary",
                StringUtils.isNullString(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);

        // QZone gets the default share URL for a blank target, while the QQ branch below only
        // replaces a target that isNullString rejects.
        if (request.mEnum == ShareEnum.QQ_ZONE && StringUtils.isBlank(targetUrl)) {
            targetUrl = ShareUtil.getDefaultShareURL();
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            // QZone takes a list of image URLs; an absent image gives an empty list, not a missing
            // key.
            ArrayList<String> imageUrls = new ArrayList<>();
            if (!StringUtils.isNullString(imageUrl)) {
                imageUrls.add(imageUrl);
            }
            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("targetUrl", targetUrl);
            params.putInt("req_type", 1);
            tencent.shareToQzone((Activity) context, params, qqShareListener);
        } else {
            if (!StringUtils.isNullString(imageUrl)) {
                // The case-insensitive "http" prefix also matches "https". A non-URL path is sent
                // only if the file exists, so a missing local file means no "imageUrl" key at all.
                if(imageUrl.toLowerCase().startsWith("http")){
                    params.putString("imageUrl", imageUrl);
                }else{
                    if(FILE.isExist(imageUrl)){
                        params.putString("imageUrl", imageUrl);
                    }
                }
            }
            targetUrl = StringUtils.isNullString(targetUrl) ? ShareUtil.getDefaultShareURL() : targetUrl;
            params.putString("targetUrl", targetUrl);
            params.putInt("req_type", 1);
            params.putInt("cflag", 2);
            tencent.shareToQQ((Activity) context, params, qqShareListener);
        }
    }

    private void shareImage(MessageReqImage queMsg) {
        // On tablets a local image is refused with the share_qq_wap_fail text and status 2, and
        // nothing is sent.
        if (isTablet) {
            if(queMsg.isLocal()){
                String tip = context.getString(R.string.share_qq_wap_fail);
                finishWithStatus(2, tip);
                return;
            }
        }
        Bundle params = new Bundle();
        params.putString("appName", context.getString(com.qq.e.R.string.app_name));
        params.putString("summary",
                StringUtils.isNullString(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);

        // linkUrl is used only by the QZone branch, where it goes under "imageLocalUrl"; the QQ
        // branch ignores it.
        String linkUrl = queMsg.mLinkUrl;
        if (StringUtils.isBlank(linkUrl)) {
            linkUrl = ShareUtil.getDefaultShareURL();
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> imageUrls = new ArrayList<>();
            if (!StringUtils.isNullString(queMsg.mImageURL)) {
                imageUrls.add(queMsg.mImageURL);
            }
            params.putInt("req_type", 3);
            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("imageLocalUrl", linkUrl);

            Bundle bundle = new Bundle();
            bundle.putString("hulian_extra_scene", "分享场景");
            bundle.putString("hulian_call_back", "回调信息");
            params.putBundle("extMap", bundle);
            tencent.publishToQzone((Activity) context, params, qqShareListener);
        } else {
            // An image that is neither local nor net gets no image key and no req_type, but is
            // still passed to shareToQQ.
            if (queMsg.isLocal()) {
                params.putString("imageLocalUrl", queMsg.mImageURL);
                params.putInt("req_type", 5);
            } else if (queMsg.isNet()) {
                params.putString("imageUrl", queMsg.mImageURL);
                params.putInt("req_type", 5);
            }
            tencent.shareToQQ((Activity) context, params, qqShareListener);
        }
    }

    private void shareNote(MessageReqNote queMsg) {
        // Same tablet rule as shareImage: a local note cannot be shared there and finishes with
        // status 2.
        if (isTablet) {
            if(queMsg.isLocal()){
                String tip = context.getString(R.string.share_qq_wap_fail);
                finishWithStatus(2, tip);
                return;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.qq.e.R.string.app_name));
        bundle.putString("summary",
                StringUtils.isNullString(request.mSummary) ? request.mContent : request.mSummary);
        bundle.putString("title", request.mTitle);

        String linkUrl = queMsg.mBookUrl;
        if (StringUtils.isBlank(linkUrl)) {
            linkUrl = ShareUtil.getDefaultShareURL();
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> imageUrls = new ArrayList<>();
            if (!StringUtils.isNullString(queMsg.mImageURL))
                imageUrls.add(queMsg.mImageURL);
            bundle.putInt("req_type", 3);
            bundle.putStringArrayList("imageUrl", imageUrls);
            bundle.putString("imageLocalUrl", linkUrl);
            Bundle bundle2 = new Bundle();
            bundle2.putString("hulian_extra_scene", "分享场景");
            bundle2.putString("hulian_call_back", "回调信息");
            bundle.putBundle("extMap", bundle2);
            tencent.publishToQzone((Activity) context, bundle, qqShareListener);
        } else {
            // For QQ the note image is always passed as a local path, whatever its source.
            bundle.putString("imageLocalUrl", queMsg.mImageURL);
            bundle.putInt("req_type", 5);
            tencent.shareToQQ((Activity) context, bundle, qqShareListener);
        }
    }

    private void shareBook(MessageReqBook queMsg) {
        // On tablets a local book has its image swapped for a remote cover: the default store
        // cover when mBookId is 0, otherwise the cover-download URL plus the id, e.g. id 42 gives
        // URL_COVER_DOWNLOAD + "42". This changes the request object itself.
        if (isTablet) {
            if (queMsg.isLocal()) {
                if (queMsg.mBookId == 0 ) {
                    queMsg.mImageURL = ShareUtil.getDefualtCoverStore();
                } else if (queMsg.mBookId != 0) {
                    queMsg.mImageURL = URL.URL_COVER_DOWNLOAD + queMsg.mBookId;
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.qq.e.R.string.app_name));
        bundle.putString("summary",
                StringUtils.isNullString(request.mSummary) ? request.mContent : request.mSummary);
        bundle.putString("title", request.mTitle);

        String linkUrl = queMsg.mLinkURL;
        if (StringUtils.isNullString(linkUrl)) {
            linkUrl = ShareUtil.getDefaultShareURL();
        }
        // Appends "&uique=" plus this handler's hashCode to the link, so each handler instance
        // produces a different target URL.
        linkUrl += "&uique=" + hashCode();

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            // Both branches write the default cover path into the request when it has no image, so
            // later readers of queMsg see the substitute.
            if (!queMsg.hasImage()) {
                queMsg.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            if (queMsg.isLocal()) {
                // A local image is taken from the VolleyLoader cache, saved as a JPEG in the cache
                // dir under the MD5 of its URL, and the request then points to that file; the
                // bitmap is recycled right after saving.
                String imgPath = PATH.getCacheDir() + MD5.getMD5(queMsg.mImageURL);
                Bitmap bitmap = VolleyLoader.getInstance().get(queMsg.mImageURL, 0, 0);
                BitmapUtils.saveJpegDefault(bitmap, imgPath);
                BitmapUtils.recycleBitmap(bitmap);
                queMsg.mImageURL = imgPath;
            }
            ArrayList<String> imageUrls = new ArrayList<>();
            if (!StringUtils.isNullString(queMsg.mImageURL))
                imageUrls.add(queMsg.mImageURL);
            bundle.putStringArrayList("imageUrl", imageUrls);
            bundle.putString("targetUrl", linkUrl);
            bundle.putInt("req_type", 1);
            tencent.shareToQzone((Activity) context, bundle, qqShareListener);
        } else {
            if (!queMsg.hasImage()) {
                queMsg.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            // On Android M (API 23) and above the temporary image field is sent instead of
            // mImageURL, so the default cover set just above only reaches older versions.
            String img = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    queMsg.mImageURLTmp : queMsg.mImageURL;
            bundle.putString("imageUrl", img);
            bundle.putString("targetUrl", linkUrl);
            bundle.putInt("req_type", 1);
            bundle.putInt("cflag", 2);
            tencent.shareToQQ((Activity) context, bundle, qqShareListener);
        }
    }

    @Override
    public boolean isAvailable() {
        int type = Device.getDeviceType(context);
        // Refreshes isTablet on every call. The result depends only on stored QQ authorization,
        // not on the device type.
        isTablet = (type == 2 || type == 4);
        return AuthManager.isAuthorized(context, "qq");
    }

    @Override
    public void release() {
        // 做QQ授权操作
        ThirdPartyLoginTask task = new ThirdPartyLoginTask();
        task.setListener(authorizeListener);
        task.setAccountChangeCallback(accountChangeCallback);
        AuthorHelper helper = new AuthorHelper(task);
        helper.authorize(context, "qq");
    }

    /**
     * 授权结果监听
     */
    public AuthListener authorizeListener = new AuthListener() {

        @Override
        public void onAuthStart() {
        }

        @Override
        public void onAuthFinish() {
        }

        @Override
        public void onAuthResult(boolean success, int code) {
            // isAvailable() is rechecked here, so stored authorization decides the outcome.
            // Authorized: either show the edit step via the main thread or send at once if editing
            // is hidden. A reported success without stored authorization finishes with status 2.
            // Otherwise only a toast is shown.
            if (isAvailable() || success)
                if (isAvailable()) {
                    if (!request.isHideEdit) {
                        notifyStatusOnMainThread();
                    } else {
                        send();
                    }
                } else {
                    finishWithStatus(2, context.getString(R.string.authorize_failure));
                }
            else {
                APP.showToast(R.string.authorize_failure);
            }
        }
    };

    /**
     * 监听账户变更的接口
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldAccountType, String newAccountType) {
            // Allows the change only when no account type was set or the type stays the same, e.g.
            // "" to "qq" or "qq" to "qq" give true, and any other pair of differing non-blank
            // types gives false.
            return StringUtils.isBlank(oldAccountType)
                    || (!StringUtils.isBlank(oldAccountType)
                    && oldAccountType.equals(newAccountType));
        }

        @Override
        public boolean onAfterAccountChange(String oldAccountType, String newAccountType) {
            // Every completed account change is accepted.
            return true;
        }
    };
}
