/*
 * Fetches the user's gift description over HTTP, parses it and, when the server returns code "0",
 * prefetches the gift image so the ready listener later gets the gift with its bitmap. Control
 * runs from requestUserGift through the HTTP callback into onGiftResponse and parseGiftJson, then
 * prefetchGiftImage posts a GiftImageTask to the current handler.
 */
package app.gift;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.util2.StringUtils;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONObject;

public class GiftLoader {
    
    public static void requestUserGift(final GiftReadyListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event,
                    Object obj) {
                // Only event 5 with a non-null payload is parsed; any other event is ignored, so
                // the listener is not called for it.
                switch (event) {
                case 5:
                    if (obj == null) {
                        break;
                    }
                    onGiftResponse(obj, listener);
                    break;
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_USER_GIFT));
    }
    public static void onGiftResponse(Object obj, GiftReadyListener listener) {
        parseGiftJson(obj, listener);
    }
    
    public static void prefetchGiftImage(GiftInfo gift, final GiftReadyListener listener) {
        if (gift == null || StringUtils.isNullString(gift.userId)) {
            return;
        }
        // The load is posted rather than run here, so it starts later on the handler's thread.
        APP.getCurrHandler().post(new GiftImageTask(gift, listener));
    }
    
    public static void parseGiftJson(Object obj, final GiftReadyListener listener) {

        try {
            // The payload is cast to String; a non-string payload or malformed JSON lands in the
            // catch below and is only logged.
            JSONObject json = new JSONObject((String) obj);
            String code = json.getString("code");
            if ("0".equals(code)) {
                final GiftInfo gift = GiftParser.parseGift(json);
                // A received gift resets this user's closed flag to false, so isGiftClosed reports
                // it open again.
                if (gift.received) {
                    String cuurUserName = Account.getInstance().getUserName();
                    SPHelper.getInstance().setBoolean("gift_close_" + cuurUserName, false);
                }
                prefetchGiftImage(gift, listener);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
    
    
}
