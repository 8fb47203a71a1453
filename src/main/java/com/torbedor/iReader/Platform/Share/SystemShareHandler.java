package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.torbedor.iReader.tools.FILE;

import java.io.File;

import app.util2.StringUtils;
import zalverel.share.ShareHandler;

/**
 * Shares through the system's send intent: OTHER lets the user pick any app, WEIBO goes to the
 * Weibo app, which must be installed. Those apps give no result back, so the share ends, without
 * a status, once it is handed over. A local image goes along as a content URI.
 */
public class SystemShareHandler extends ShareHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    public SystemShareHandler(Context ctx, MessageReq req) {
        super(ctx, req);
    }

    @Override
    public boolean isAvailable() {
        if (request.mEnum != ShareEnum.WEIBO) {
            return true;
        }
        Intent intent = buildIntent();
        intent.setPackage(WEIBO_PACKAGE);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    @Override
    public void send() {
        Intent intent = buildIntent();
        if (request.mEnum == ShareEnum.WEIBO) {
            intent.setPackage(WEIBO_PACKAGE);
        } else {
            intent = Intent.createChooser(intent, request.mTitle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            finishWithStatus(6, "没有可以分享的应用");
            return;
        }
        Share.getInstance().recycle();
        clearState();
    }

    /**
     * Only reached when isAvailable said no, i.e. Weibo is not installed.
     */
    @Override
    public void release() {
        finishWithStatus(6, "未安装微博客户端");
    }

    private Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, request.mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, buildText());
        String image = getLocalImage();
        if (image != null) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(image));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Title, text (content, else summary) and link, one a line, leaving out the empty ones.
     */
    private String buildText() {
        String text = StringUtils.isNullString(request.mContent) ? request.mSummary : request.mContent;
        String link = null;
        if (request instanceof MessageReqLink) {
            link = ((MessageReqLink) request).mLinkURL;
        } else if (request instanceof MessageReqNote) {
            link = ((MessageReqNote) request).mBookUrl;
        } else if (request instanceof MessageReqImage) {
            link = ((MessageReqImage) request).mLinkUrl;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{request.mTitle, text, link}) {
            if (!StringUtils.isNullString(part)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private String getLocalImage() {
        if (request instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) request;
            if (image.isLocal() && FILE.isExist(image.mImageURL)) {
                return image.mImageURL;
            }
        }
        return null;
    }
}
