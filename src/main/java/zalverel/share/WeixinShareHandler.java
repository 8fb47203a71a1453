/*
 * Shares a MessageReq to WeChat, either to a chat session or, for WEIXIN_FRIEND, to the timeline.
 * send checks the network, the install and the SDK level, and fails with status 6 and a message
 * string. Otherwise fillRequest builds a SendMessageToWX.Req whose media object depends on the
 * request subtype: book, link, note, image, or plain text. Each image thumbnail is scaled to a
 * 106-pixel square, and the finished request goes to the SDK. Timeline shares are reported to the
 * server before sending. A builder that throws returns false, and nothing is sent.
 */
package zalverel.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.vellelor.cata.bkyd.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqBook;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqLink;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

import zalverel.auth.WeChatHelper;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

public class WeixinShareHandler extends ShareHandler {
    /**
     * Thumbnail width and height in pixels. Both are passed to createScaledBitmap, so the source
     * aspect ratio is not kept.
     */
    public final static int THUMB_SIZE = 106;

    public WeixinShareHandler(Context ctx, MessageReq req) {
        super(ctx, req);
    }

    @Override
    public boolean isAvailable() {
        // No check is made here; all availability checks live in send.
        return true;
    }

    @Override
    public void send() {
        // 分享微信，检测当前设备是否支持分享到微信朋友圈
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            // 当前不存在网络
            finishWithStatus(6, context.getString(R.string.share_fail));
            return;
        }
        // Two capability levels: midAPI is needed for any share, and minAPI is also needed for the
        // timeline. Example: installed with midAPI true and minAPI false, a session share proceeds
        // while a timeline share ends with status 6.
        IWXAPI wxapi = WeChatHelper.createApi(context);
        boolean minAPI = WeChatHelper.supportsMinApi(context, wxapi);
        boolean midAPI = WeChatHelper.supportsMidApi(context, wxapi);
        if (!WeChatHelper.isWechatInstalled(context, wxapi)) {
            // 微信未安装
            finishWithStatus(6,
                    context.getString(R.string.WXAppInstalled_noSpace));
            return;
        }else if (!midAPI) {
            finishWithStatus(6,
                    context.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        }else if (midAPI && request.mEnum == ShareEnum.WEIXIN_FRIEND && !minAPI) {
            finishWithStatus(6,
                    context.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        boolean success = fillRequest(req);
        // When filling fails nothing is sent; only the oversized-book case reports a status, 5, to
        // the listener.
        if (success) {
            // The report goes out before sendReq, so it does not depend on what WeChat later
            // returns.
            if(request.mEnum == ShareEnum.WEIXIN_FRIEND)
                reportShareResult();              //分享到朋友圈，上报服务器
            wxapi.sendReq(req);
        }
    }

    private boolean fillRequest(SendMessageToWX.Req req) {
        WXMediaMessage msg = new WXMediaMessage();
        req.message = msg;
        boolean success = true;
        // Timeline for WEIXIN_FRIEND, chat session for every other enum value.
        req.scene = request.mEnum == ShareEnum.WEIXIN_FRIEND ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        msg.title = request.mTitle;
        msg.description = request.mContent;
        if (request instanceof MessageReqBook) {                       // 分享书籍
            success = shareBook(req, msg);
        } else if (request instanceof MessageReqLink) {                          // 分享链接
            success = shareLink(req, msg);
        } else if (request instanceof MessageReqNote) {
            success = shareImageFile(req, msg);
        } else if (request instanceof MessageReqImage) {                       // 分享图片
            success = shareImage(req, msg);
        } else {
            // 如果所有条件都不符合则，直接分享文本
            // 分享文本
            WXTextObject textObj = new WXTextObject();
            textObj.text = request.mContent;
            req.transaction = buildTransaction("text");
            // In the text fallback, mContent becomes the shared text and mSummary replaces the
            // description set above.
            msg.description = request.mSummary;
            msg.mediaObject = textObj;
        }
        return success;
    }

    /**
     * Builds a transaction id from the type plus current milliseconds. Example: type "img" at 123
     * ms gives "img123"; a null type gives just "123".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private boolean shareBook(SendMessageToWX.Req req, WXMediaMessage msg) {
        boolean success = true;
        try {
            MessageReqBook book = (MessageReqBook) request;
            Bitmap bitmap = book.getImage();  //获取预览封面
            // An invalid cover is replaced by the default cover loaded through VolleyLoader.
            bitmap = BitmapUtils.isBitmapInvalid(bitmap) ?
                    VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

            // For the timeline, a book with a file but no link gets the default share URL, so it
            // takes the webpage branch below instead of sending the file.
            if(book.hasFile() && StringUtils.isNullString(book.mLinkURL)
                    && request.mEnum == ShareEnum.WEIXIN_FRIEND){
                /** 有文件且链接为空，分享到朋友圈，使用默认地址 */
                book.mLinkURL = ShareUtil.getDefaultShareURL();
            }
            // Only a session share of a book with a local file and no link sends the file itself;
            // every other book becomes a webpage share.
            if (book.hasFile() && StringUtils.isNullString(book.mLinkURL)
                    && request.mEnum == ShareEnum.WEIXIN) {     //有文件，以文件形式分享给朋友
                long size = FILE.getSize(book.mFilePath);
                // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB cap. A larger file reports status 5
                // and returns false.
                if(size > 10485760L){     //文件大小超出最大限制
                    listener.onShareStatus(request, 5, "");
                    return false;
                }
                WXAppExtendObject appdata = new WXAppExtendObject();
                req.transaction = buildTransaction("appdata");
                appdata.filePath = book.mFilePath;
                String name = FILE.getName(book.mFilePath);
                appdata.extInfo = name;
                msg.setThumbImage(bitmap);
                msg.mediaObject = appdata;
            } else {                                        //以网页形式分享
                WXWebpageObject web = new WXWebpageObject();
                web.webpageUrl = book.mLinkURL;
                req.transaction = buildTransaction("webpage");
                // The thumbnail is encoded as PNG bytes for thumbData, unlike the file branch,
                // which passes the Bitmap through setThumbImage.
                byte[] imageBytes = BitmapUtils.bitmapToPngBytesRecycle(bitmap, true);
                bitmap.recycle();
                msg.thumbData = imageBytes;
                msg.mediaObject = web;
                msg.title = request.mTitle;
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public boolean shareLink(SendMessageToWX.Req req, WXMediaMessage msg) {
        // success stays false unless every step completes, so any exception yields false.
        boolean success = false;
        try {
            MessageReqLink link = (MessageReqLink) request;
            WXWebpageObject web = new WXWebpageObject();
            web.webpageUrl = link.mLinkURL;
            req.transaction = buildTransaction("webpage");
            Bitmap image = link.getImage();
            // A thumbnail is set only for a valid link image; otherwise the message carries no
            // thumbData.
            if (!BitmapUtils.isBitmapInvalid(image)) {
                image = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
                msg.thumbData = BitmapUtils.bitmapToPngBytesRecycle(image, true);
            }
            BitmapUtils.recycleBitmap(image);
            msg.mediaObject = web;
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * The image path is always resolved through WeChatHelper.getFileShareUri, treating mImageURL
     * as a local file, unlike shareImage, which does so only for local images.
     */
    public boolean shareImageFile(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            WXImageObject image = new WXImageObject();
            MessageReqImage msgImage = (MessageReqImage) request;
            Bitmap bitmap = msgImage.getImage();  //预览图
            bitmap = BitmapUtils.isBitmapInvalid(bitmap) ?
                    VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            image.setImagePath(WeChatHelper.getFileShareUri(context, msgImage.mImageURL,
                    WeChatHelper.createApi(context)));
            byte[] imageBytes = BitmapUtils.bitmapToPngBytesRecycle(bitmap, true);
            msg.thumbData = imageBytes;
            req.transaction = buildTransaction("img");
            BitmapUtils.recycleBitmap(bitmap);
            msg.mediaObject = image;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void release() {
    }

    public boolean shareImage(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            WXImageObject image = new WXImageObject();
            MessageReqImage msgImage = (MessageReqImage) request;
            Bitmap bitmap = msgImage.getImage();  //预览图
            bitmap = BitmapUtils.isBitmapInvalid(bitmap) ?
                    VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            // A non-local image gets no path, so only the thumbnail data is set on the message.
            if (msgImage.isLocal()) {
                image.setImagePath(WeChatHelper.getFileShareUri(context, msgImage.mImageURL,
                        WeChatHelper.createApi(context)));
            }
            byte[] imageBytes = BitmapUtils.bitmapToPngBytesRecycle(bitmap, true);
            msg.thumbData = imageBytes;
            req.transaction = buildTransaction("img");
            BitmapUtils.recycleBitmap(bitmap);
            msg.mediaObject = image;
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
