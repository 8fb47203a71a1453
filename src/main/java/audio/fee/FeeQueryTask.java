/*
 * Queries the fee service for an audio download or play request and reports the outcome through
 * the ClubFeeHelper singleton. run first tries a stored album asset for single requests outside
 * types 0, 7 and 9. Otherwise it posts a query whose URL carries the request's sequence, book id,
 * key, source and auto-buy flag. The response is parsed into a ClubFeeBean: a status other than 3
 * gives a success notification, saving a fresh asset for single requests. Status 3 either fetches
 * an order URL or cancels, depending on type, and coded server errors may requeue or cancel the
 * order.
 */
package audio.fee;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.HttpChannel;

import app.voice.download.DownloadMigrator;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.payment2.AutoOrderManager;
import app.player.entry.PlayKeys;
import app.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one DownloadTask2 as a Runnable. The response parser writes back to that task's isDeleted
 * flag, and both run and the parser stop early when its running flag is set.
 */
public class FeeQueryTask implements Runnable {
    public static final int STATE_IDLE = 0;

    public static final int TYPE_ALBUM = 1;
    public static final int ACTION_PLAY = 1;

    public static final String FROM_TYPE_SINGLE = "single";
    public static final String FROM_TYPE_BATCH = "batch";

    public DownloadTask2 request;


    public FeeQueryTask(DownloadTask2 request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Nothing is sent for a missing request or for one already marked running.
        if (request == null || request.running) {
            return;
        }

        // Batch requests and types 0, 7 and 9 never use the stored asset and always go to the
        // network.
        if (!request.isBatch) {
            if (request.taskType != 0
                    && request.taskType != 7
                    && request.taskType != 9) {
                AlbumAssetBean asset = DownloadMigrator.getInstance().getFileManager(request.sequence)
                        .getAlbumAsset(request.bookId, request.getFirstChapterId());
                // A stored asset must also pass isValid; otherwise the query proceeds as if there
                // were none.
                if (asset != null && asset.isValid()) {
                    ClubFeeHelper.getInstance().notifySuccessSimple(request.key,
                            asset.mUrl, asset.mToken, asset.mTokenType, false, null, asset.mQuality);
                    return;
                }
            }
        }

        HttpChannel http = new HttpChannel();
        http.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventId, Object data) {
                // Event 0 is reported as a network error, and event 5 carries the response text;
                // all other events are ignored.
                switch (eventId) {
                    case 0:
                        // 网络错误
                        ClubFeeHelper.getInstance().notifyOrderError(getRequest().key,
                                new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        // 收到响应数据
                        PlayKeys.getCachedSize("fee query success");
                        parseFeeResponse(getRequest(), (String) data);
                        break;

                    default:
                        break;
                }

            }
        });

        // Auto-buy comes from the per-book setting, but it is forced off for type 4, whose URL
        // also leaves out the autoBuy parameter entirely.
        boolean isAutoBuy = AutoOrderManager.isAutoOrderForBookId(request.bookId);
        if (request.taskType == 4) {
            isAutoBuy = false;
        }

        StringBuilder builder = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));

        builder.append("&reqType=");
        builder.append(request.sequence);

        builder.append("&id=");
        builder.append(request.bookId);

        builder.append("&action=");
        builder.append(request.key);

        builder.append("&fromType=");
        // Example: a single request with an empty source sends fromType=single, and one with
        // source "x" sends fromType=x. Any batch request sends batch whatever its source.
        builder.append(request.isBatch ? FROM_TYPE_BATCH : (TextUtils.isEmpty(request.source) ? FROM_TYPE_SINGLE : request.source));
        builder.append("&plug=");
        builder.append(PluginManager.getBookStoreVersion());
        if (request.taskType != 4) {
            builder.append("&autoBuy=");
            builder.append(isAutoBuy ? 1 : 0);
        }

        // The chapter list, batch flag and retry count travel in the POST body, not in the query
        // string, and the last argument is fixed at 0.
        String body = UrlParams.buildParams(request.sequence, request.bookId,
                request.chapterIds, request.isBatch, request.retryCount, 0);

        byte[] postBytes = body.getBytes();

        http.postBytes(builder.toString(), postBytes);
    }

    /**
     * Lets the anonymous listener reach this field, because the listener's own parameter named
     * request hides it.
     */
    private DownloadTask2 getRequest() {
        return request;
    }


    public static final int FLAG_DISABLED = 0;
    public static final int FLAG_ENABLED = 1;

    /**
     * <p>解析计费查询返回的数据</p>
     */
    private void parseFeeResponse(DownloadTask2 request, String resp) {
        // A JSONCodeException from this block carries a server code in mCode and is handled apart
        // from a plain JSONException. An isPreview value of "Y" marks the request deleted.
        try {
            ClubFeeBean clubFeeBean = JsonUtils.parseObject(resp, ClubFeeBean.class);
            if (clubFeeBean != null && request != null) {
                request.isDeleted = "Y".equals(clubFeeBean.isPreview);
            }

            // The request must be non-null from here on. A request marked running once the
            // response arrives gets no notification at all.
            if (request.running) {
                return;
            }
            // For type 7 with an OrderCallback, the callback may consume the result first. If it
            // does not, a valid stored asset is reported as a success with true as the seventh
            // argument, where the fresh-response path passes false.
            if (request.callback instanceof OrderCallback && request.taskType == 7) {
                if (((OrderCallback) request.callback).processResult(clubFeeBean)) {
                    return;
                }
                AlbumAssetBean asset = DownloadMigrator.getInstance().getFileManager(request.sequence)
                        .getAlbumAsset(request.bookId, request.getFirstChapterId());
                if (asset != null && asset.isValid()) {
                    ClubFeeHelper.getInstance().notifySuccess(request.key,
                            asset.mUrl, asset.mToken, asset.mTokenType, false, null, true, asset.mStatus, asset.mQuality);
                    return;
                }
            }

            // A null bean is reported to listeners as a missing-attribute error.
            if (clubFeeBean == null) {
                ClubFeeHelper.getInstance().notifyOrderError(request.key, new Exception("数据缺失关键属性"));
                return;
            }
            // 状态 3 时走订购流程
            if (clubFeeBean.mStatus != 3) {
                // Keys containing "buy" get a success with an empty url, token and token type and
                // true as the fifth argument, and no asset is built or stored.
                if(request.key.contains("buy")){
                    ClubFeeHelper.getInstance().notifySuccessSimple(request.key,"","","",true,null,
                            clubFeeBean.mDownloadInfo.isHighQuality);
                    return;
                }

                // The asset is built from the response so that it can be checked and, for single
                // requests, saved for the stored-asset check in run.
                AlbumAssetBean asset = new AlbumAssetBean();
                asset.mAlbumId = request.bookId;
                asset.mAudioId = request.getFirstChapterId();
                asset.mType = request.sequence;
                asset.mToken = clubFeeBean.mDownloadInfo.mToken;
                asset.mUrl = clubFeeBean.mDownloadInfo.mDownloadUrl;
                asset.mQuality = clubFeeBean.mDownloadInfo.isHighQuality;
                asset.mStatus = clubFeeBean.mStatus;
                asset.mTokenType = clubFeeBean.mDownloadInfo.mType;
                asset.mVipCode = clubFeeBean.mDownloadInfo.mVipCode;
                asset.mDrmStatus = clubFeeBean.mDownloadInfo.mDrmStatus;

                if (request.isBatch) {
                    // 批量任务时不检查
                    ClubFeeHelper.getInstance().notifySuccessSimple(request.key,
                            clubFeeBean.mDownloadInfo.mDownloadUrl,
                            clubFeeBean.mDownloadInfo.mToken, asset.mTokenType, false,
                            null, asset.mQuality);
                } else if (!asset.isValid()) {
                    ClubFeeHelper.getInstance().notifyOrderError(request.key, new Exception("数据缺失关键属性"));
                } else {
                    // Saving before notifying means a later run for the same book and first
                    // chapter can be served without a query.
                    DownloadMigrator.getInstance().getFileManager(request.sequence).saveAlbumAsset(asset);
                    ClubFeeHelper.getInstance().notifySuccess(request.key,
                            clubFeeBean.mDownloadInfo.mDownloadUrl,
                            clubFeeBean.mDownloadInfo.mToken, asset.mTokenType, false, null, false, asset.mStatus, asset.mQuality);
                }
            } else {
                // Types 2, 6 and 9 cancel on status 3. Every other type goes on to request the
                // order page.
                if (request.taskType != 2 &&
                        request.taskType != 6
                        && request.taskType != 9) {
                    fetchOrderUrl(request, clubFeeBean);
                    return;
                }
                ClubFeeHelper.getInstance().cancelOrder(request.key);
            }
        } catch (JSONCodeException e) {
            // For type 7 with an OrderCallback, an error response becomes a status-3 bean holding
            // preview fields read from the raw JSON body, so the callback can still act on it. A
            // failure while reading the body is swallowed, and the bean keeps only status 3.
            if (request.callback instanceof OrderCallback && request.taskType == 7) {
                ClubFeeBean clubFeeBean = new ClubFeeBean();
                clubFeeBean.mStatus = 3;
                try {
                    JSONObject jsonBody = new JSONObject(resp).optJSONObject("body");
                    clubFeeBean.preAudioUrl = jsonBody.optString("preAudioUrl");
                    clubFeeBean.isPreview = jsonBody.optString("isPreview");
                    clubFeeBean.audioDuration = jsonBody.optInt("audioDuration");
                    clubFeeBean.preAudioDuration = jsonBody.optInt("preAudioDuration");
                } catch (Exception ex) {
                    LOG.e(e);
                }
                if (((OrderCallback) request.callback).processResult(clubFeeBean)) {
                    return;
                }
                AlbumAssetBean asset = DownloadMigrator.getInstance().getFileManager(request.sequence)
                        .getAlbumAsset(request.bookId, request.getFirstChapterId());
                if (asset != null && asset.isValid()) {
                    ClubFeeHelper.getInstance().notifySuccessSimple(request.key,
                            asset.mUrl, asset.mToken, asset.mTokenType, false, null, asset.mQuality);
                    return;
                }
            }
            LOG.e(e);
            // Code 50000 starts the default order flow unless the type is 2, 6 or 9. Any other
            // code, or one of those types, cancels the order, and code 50314 also shows the server
            // message as a toast.
            if (e.mCode == 50000 &&
                    request.taskType != 2 &&
                    request.taskType != 9 &&
                    request.taskType != 6) {
                ClubFeeHelper.getInstance().queueOrderDefault(request);
            } else {
                if (e.mCode == 50314) {
                    APP.showToast(e.getMessage());
                }
                ClubFeeHelper.getInstance().cancelOrder(request.key);
            }
        } catch (JSONException e) {

            // A plain JSON failure is passed to the order listeners as an error.
            LOG.e(e);
            ClubFeeHelper.getInstance().notifyOrderError(request.key, e);
        }

    }

    /**
     * 为订购地址补上 flag 参数后请求订购信息
     *
     * @param request 当前订阅任务
     * @param clubFeeBean
     */
    private void fetchOrderUrl(DownloadTask2 request, ClubFeeBean clubFeeBean) {
        // Without order info, no request is made and this path sends no notification.
        if (clubFeeBean == null || clubFeeBean.mOrderInfo == null) {
            return;
        }
        String url = clubFeeBean.mOrderInfo.mUrl;
        // The request's url is added as flag only when both strings are non-empty and the order
        // URL has no flag yet. Example: with url "a", "p" becomes "p?flag=a" and "p?x=1" becomes
        // "p?x=1&flag=a".
        if (request != null && !TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(request.url)
                && !url.contains("?flag=")
                && !url.contains("&flag=")) {
            if (url.indexOf('?') < 0) {
                url = url + "?flag=" + request.url;
            } else {
                url = url + "&flag=" + request.url;
            }
        }

        // Kept final so the listener can hand handleOrderDefault the exact URL that was requested,
        // together with the response.
        final String finalUrl = URL.appendURLParamNoSign(url);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventId, Object data) {
                switch (eventId) {
                    case 0:
                        // 网络错误
                        ClubFeeHelper.getInstance().notifyOrderError(request.key,
                                new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        // 收到响应数据
                        ClubFeeHelper.getInstance().handleOrderDefault(request, finalUrl, (String) data);
                        break;
                    default:
                        break;
                }

            }
        });
        httpChannel.get(finalUrl);
    }


}
