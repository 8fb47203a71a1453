package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

import app.util2.StringUtils;
import zalverel.share.QqShareHandler;
import zalverel.share.ShareHandler;
import zalverel.share.WeixinShareHandler;

/**
 * The share facade. onShare routes a request to the handler of its platform, which reports the
 * outcome to the given IShareStatus; the other entries build a request and show the share panel
 * (UIShare), or go straight to a named channel. The handler of the share under way is kept until
 * it ends (recycle).
 */
public class Share {
    private static Share sInstance;

    private ShareHandler mBase;
    /** the last outcome, for plugins that poll it; Integer.MIN_VALUE when there is none */
    private int mSharedStatus = Integer.MIN_VALUE;
    /** shareBook listeners by the context that asked, until it removes them */
    private Map<Context, OnShareSuccessListener> mShareBookListeners = new WeakHashMap<Context, OnShareSuccessListener>();

    public static synchronized Share getInstance() {
        if (sInstance == null) {
            sInstance = new Share();
        }
        return sInstance;
    }

    public ShareHandler getmBase() {
        return mBase;
    }

    public int getSharedStatus() {
        return mSharedStatus;
    }

    public void setSharedStatus(int status) {
        mSharedStatus = status;
    }

    /**
     * Lets go of the handler of the finished share.
     */
    public void recycle() {
        mBase = null;
    }

    /**
     * Sends req to the platform. An available handler sends at once; otherwise its release step
     * runs (QQ authorizes first, Weibo reports that it is missing). NOTE opens the note card.
     */
    public void onShare(Context context, ShareEnum shareEnum, MessageReq req, IShareStatus status) {
        if (context == null || req == null || shareEnum == null) {
            return;
        }
        req.mEnum = shareEnum;
        if (shareEnum == ShareEnum.NOTE) {
            showNoteCard(context, (MessageReqNote) req);
            return;
        }
        if (shareEnum == ShareEnum.WEIXIN_FRIEND && status instanceof ShareStatus
                && ((ShareStatus) status).isWxFriendSpecial() && !StringUtils.isNullString(req.mSummary)) {
            req.mTitle = req.mSummary;
        }
        ShareHandler handler;
        switch (shareEnum) {
            case WEIXIN:
            case WEIXIN_FRIEND:
                handler = new WeixinShareHandler(context, req);
                break;
            case QQ:
            case QQ_ZONE:
                handler = new QqShareHandler(context, req);
                break;
            case WEIBO:
            case OTHER:
                handler = new SystemShareHandler(context, req);
                break;
            default:
                return;
        }
        handler.setListener(status);
        mBase = handler;
        if (handler.isAvailable()) {
            handler.send();
        } else {
            handler.release();
        }
    }

    private void showNoteCard(Context context, MessageReqNote note) {
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        Bundle args = UIShareCard.createArguments(note.mTitle, note.mBookName, note.mBookId, note.mChapterId,
                note.mSummary, note.mContent, note.mAuthor, note.mBookUrl, note.mImageURL, note.mIconPath,
                0, note.mNoteType);
        new UIShareCard(activity, 0, null, args, note.mShareType).show();
    }

    /**
     * Shares a web page described by json (see ShareUtil.getWebShareData). A shareType naming a
     * channel goes straight there; otherwise the share panel opens.
     */
    public void shareWeb(Activity activity, JSONObject json, IShareStatus status) {
        if (activity == null || json == null) {
            return;
        }
        MessageReqLink req = ShareUtil.getWebShareData(json);
        ShareEnum shareEnum = ShareUtil.getShareEnum(json.optString("shareType"));
        if (shareEnum != ShareEnum.NONE) {
            onShare(activity, shareEnum, req, status);
        } else {
            UIShare ui = new UIShare(activity);
            ui.setShareData(req);
            ui.setShareStatus(status);
            ui.show();
        }
    }

    /**
     * Shares a book through the share panel; pos says where in the app the share started.
     */
    public void shareBook(Context context, String bookId, String pos, OnShareSuccessListener listener) {
        shareBook(context, bookId, "", ShareUtil.getTypeBook(), pos, "", listener);
    }

    /**
     * Shares a book from the shelf or the store. The title, author, cover and file come from the
     * shelf when the book is there; the link is linkUrl, else the book's share page. channel is a
     * ShareItem type ("weixin", ...); an empty or unknown one opens the share panel.
     */
    public void shareBook(Context context, String bookId, String linkUrl, String type, String pos,
                          String channel, OnShareSuccessListener listener) {
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        int id = parseBookId(bookId);
        BookItem item = id > 0 ? DBAdapter.getInstance().queryBookID(id) : null;
        String title = item == null ? "" : item.mName;
        String author = item == null || item.mAuthor == null ? "" : item.mAuthor;
        String link = linkUrl;
        if (StringUtils.isNullString(link)) {
            link = id > 0 ? URL.URL_SHARE_BASE + "/share/" + id : ShareUtil.getDefaultShareURL();
        }
        String remoteCover = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + id);
        MessageReqBook req = new MessageReqBook(title, author, author, pos, type, id, link, remoteCover);
        req.mImageURLTmp = remoteCover;
        if (item != null) {
            String cover = PATH.getBookCoverPath(item.mFile);
            if (FILE.isExist(cover)) {
                req.mImageURL = cover;
            }
            req.mFilePath = item.mFile;
        }
        shareBook(activity, req, channel, listener);
    }

    /**
     * Shares a page: title, text (content) and detail (summary) with its link.
     */
    public void shareBook(Context context, String title, String content, String detail, String url,
                          OnShareSuccessListener listener) {
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        MessageReqLink req = new MessageReqLink(title, content, detail, "", "", url, "");
        shareBook(activity, req, "", listener);
    }

    private void shareBook(final Activity activity, MessageReq req, String channel, OnShareSuccessListener listener) {
        if (listener != null) {
            mShareBookListeners.put(activity, listener);
        }
        // The listener is looked up when the share succeeds, so removeShareBookListener still
        // holds for a share under way.
        IShareStatus status = new ShareStatus(new OnShareSuccessListener() {
            @Override
            public void onShareSuccess() {
                OnShareSuccessListener l = mShareBookListeners.get(activity);
                if (l != null) {
                    l.onShareSuccess();
                }
            }
        });
        ShareEnum shareEnum = ShareUtil.getShareEnum(channel);
        if (shareEnum != ShareEnum.NONE) {
            onShare(activity, shareEnum, req, status);
        } else {
            UIShare ui = new UIShare(activity);
            ui.setShareData(req);
            ui.setShareStatus(status);
            ui.show();
        }
    }

    /**
     * 0 for an empty or non-numeric id.
     */
    private static int parseBookId(String bookId) {
        try {
            return Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void removeShareBookListener(Context context) {
        mShareBookListeners.remove(context);
    }
}
