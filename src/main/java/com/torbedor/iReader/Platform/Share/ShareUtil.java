package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

import app.util2.BitmapUtils;
import zalverel.share.ShareItem;

/**
 * Names, defaults and request builders of the share facade.
 */
public class ShareUtil {
    public static final String TYPE_BOOK = "book";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_DIGEST = "digest";
    public static final String POS_READING = "reading";
    public static final String POS_READING_MENU = "reading_menu";
    public static final String POS_DIGEST_CARD = "digest_card";
    public static final String POS_SUBSCRIBE = "subscribe";

    public static String getTypeBook() {
        return TYPE_BOOK;
    }

    public static String getTypeNote() {
        return TYPE_NOTE;
    }

    public static String getPosReading() {
        return POS_READING;
    }

    public static String getPosReadingMenu() {
        return POS_READING_MENU;
    }

    /**
     * The channel name of a platform id (ShareEnum ordinal), as the panel reports it; "" for an
     * unknown id.
     */
    public static String getShareType(int platformId) {
        if (platformId < 0 || platformId >= ShareEnum.values().length) {
            return "";
        }
        return getShareType(ShareEnum.values()[platformId]);
    }

    /**
     * The channel name of a platform, the same names ShareItem types use.
     */
    public static String getShareType(ShareEnum shareEnum) {
        if (shareEnum == null) {
            return "";
        }
        switch (shareEnum) {
            case WEIXIN:
                return "weixin";
            case WEIXIN_FRIEND:
                return "weixin_friend";
            case QQ:
                return "qq";
            case QQ_ZONE:
                return "qq_zone";
            case WEIBO:
                return "sina";
            case OTHER:
                return "other";
            case NOTE:
                return "note";
            default:
                return "";
        }
    }

    /**
     * The platform of a channel name; ShareEnum.NONE for an empty or unknown one.
     */
    public static ShareEnum getShareEnum(String type) {
        ShareItem item = new ShareItem();
        item.type = type == null ? "" : type;
        return item.getShareEnum();
    }

    public static String getDefaultShareURL() {
        return URL.URL_SHARE_BASE;
    }

    /**
     * The server's cover for books without one of their own.
     */
    public static String getDefualtCoverStore() {
        return URL.URL_COVER_DOWNLOAD + "0";
    }

    /**
     * A local file holding the default share cover, written from the bundled image on first use.
     */
    public static String getDefaultCoverPath() {
        String path = PATH.getCacheDir() + "share_default_cover.jpg";
        if (!FILE.isExist(path)) {
            Bitmap bitmap = BitmapFactory.decodeResource(APP.getAppContext().getResources(),
                    R.drawable.share_book_default_cover_icon);
            BitmapUtils.saveJpegDefault(bitmap, path);
            BitmapUtils.recycleBitmap(bitmap);
        }
        return path;
    }

    /**
     * Draws the view into a JPEG at path and returns path, or "" when nothing could be written.
     */
    public static String saveViewImage(View view, String path) {
        if (view == null) {
            return "";
        }
        Bitmap bitmap = BitmapUtils.captureViewAfterMeasure(view);
        String saved = BitmapUtils.saveJpegDefault(bitmap, path);
        BitmapUtils.recycleBitmap(bitmap);
        return saved;
    }

    /**
     * The note request for a card built with UIShareCard.createArguments: the card view is saved
     * as the image to share, the passage is the content and the idea the summary.
     */
    public static MessageReqNote getReqFromBundle(View cardView, Bundle args) {
        String bookId = args.getString(UIShareCard.bookIdKey);
        String imagePath = PATH.getCacheDir() + "share_note_" + MD5.getMD5(bookId + args.getString(UIShareCard.digestKey)) + ".jpg";
        saveViewImage(cardView, imagePath);
        MessageReqNote req = new MessageReqNote(args.getString(UIShareCard.titleKey),
                args.getString(UIShareCard.digestKey), args.getString(UIShareCard.ideaKey),
                POS_READING, TYPE_NOTE, imagePath);
        req.mBookName = args.getString(UIShareCard.bookNameKey);
        req.mAuthor = args.getString(UIShareCard.authorKey);
        req.mBookId = bookId;
        req.mChapterId = args.getString(UIShareCard.chapterIdKey);
        req.mBookUrl = args.getString(UIShareCard.bookUrlKey);
        req.mLinkUrl = req.mBookUrl;
        req.mIconPath = args.getString(UIShareCard.imagePathKey);
        req.mNoteType = args.getInt(UIShareCard.ideaTypeKey);
        return req;
    }

    /**
     * The digest card as an image share; view is the card as shown.
     */
    public static MessageReq getDigstShareData(DigestData digestData, View view) {
        String id = String.valueOf(digestData.mID);
        String imagePath = saveViewImage(view, PATH.getCacheDir() + "share_digest_" + MD5.getMD5(id) + ".jpg");
        return new MessageReqImage(digestData.mCardTitle, digestData.mDigest, "",
                POS_DIGEST_CARD, TYPE_DIGEST, imagePath, getDefaultShareURL());
    }

    /**
     * A subscription page as a link share, from the same keys as a web share.
     */
    public static MessageReq getSubscribeShareData(JSONObject json) {
        MessageReqLink req = getWebShareData(json);
        if (req.mPos == null || req.mPos.length() == 0) {
            req.mPos = POS_SUBSCRIBE;
        }
        return req;
    }

    /**
     * A link share from a web share's JSON: title, summary, url, picUrl, isEdit and attract
     * ({type, pos, attr}).
     */
    public static MessageReqLink getWebShareData(JSONObject json) {
        JSONObject attract = json.optJSONObject("attract");
        String type = "";
        String pos = "";
        String attr = "";
        if (attract != null) {
            type = attract.optString("type");
            pos = attract.optString("pos");
            JSONObject attrObj = attract.optJSONObject("attr");
            attr = attrObj != null ? attrObj.toString() : attract.optString("attr");
        }
        String summary = json.optString("summary");
        MessageReqLink req = new MessageReqLink(json.optString("title"), summary, summary, pos, type,
                json.optString("url"), json.optString("picUrl"));
        req.add(attr);
        req.isHideEdit = !json.optBoolean("isEdit", false);
        return req;
    }

    /**
     * Opens the comment card of a book: the cover at coverPath, the comment text and its star
     * score, with the book's link in the QR code.
     */
    public static void shareBookCommentPic(String coverPath, String comment, String title, String bookId,
                                           String chapterId, String bookUrl, int score) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        Bundle args = UIShareCard.createArguments(title, title, bookId, chapterId, comment, "", "",
                bookUrl, "", coverPath, score, 0);
        new UIShareCard(activity, 0, null, args, UIShareCard.ShareContentType.SHARE_TYPE_COMMENT).show();
    }
}
