/*
 * Builds event Bundles for ad reporting and passes each one to an AdProxy through sendToAdProxy.
 * sendToAdProxy asks ProxyFactory for a proxy on every call and drops the event when none is
 * returned. Every Bundle carries a transact_command key that selects the operation. The four
 * bookshelf reports share one command and the same ad_pos, freq, source and style keys, and differ
 * only in commend_event_report_type. The class holds no state, so its methods can be called in any
 * order.
 */
package analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

public class AdEventReporter {

    public static final int EVENT_TYPE_4 = 4;
    public static final int EVENT_TYPE_6 = 6;
    // 休息页事件上报
    public static final int EVENT_TYPE_REST_PAGE_REMIND = 2;
    public static final int EVENT_TYPE_16 = 16;
    public static final int EVENT_TYPE_17 = 17;
    public static final String AD_POS_SCREEN = "SCREEN";
    public static final String KEY_FREQ = "freq";
    public static final String KEY_AD_POS_STYLE = "ad_pos_style";
    public static final String KEY_AD_SOURCE = "ad_source";


    /**
     * Report types 4, 6, 16 and 17 build the same Bundle except for the type value; adSource and
     * adPosStyle are stored exactly as given, null included.
     */
    public static void reportBookshelfAdType4(String adSource, String adPosStyle) {
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "commend_event_report");
        bundle.putInt("commend_event_report_type", EVENT_TYPE_4);
        bundle.putString("ad_pos", AD_POS_SCREEN);
        bundle.putString(KEY_FREQ, "bookshelf");
        bundle.putString(KEY_AD_SOURCE, adSource);
        bundle.putString(KEY_AD_POS_STYLE, adPosStyle);
        sendToAdProxy(bundle);
    }

    public static void reportBookshelfAdType6(String adSource, String adPosStyle) {
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "commend_event_report");
        bundle.putInt("commend_event_report_type", EVENT_TYPE_6);
        bundle.putString("ad_pos", AD_POS_SCREEN);
        bundle.putString(KEY_FREQ, "bookshelf");
        bundle.putString(KEY_AD_SOURCE, adSource);
        bundle.putString(KEY_AD_POS_STYLE, adPosStyle);
        sendToAdProxy(bundle);
    }

    /**
     * Unlike the bookshelf reports, the rest-page report sets its own ad_pos value and leaves out
     * the freq and style keys.
     */
    public static void reportRestPageRemind(String adSource) {
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "commend_event_report");
        bundle.putInt("commend_event_report_type", EVENT_TYPE_REST_PAGE_REMIND);
        bundle.putString("ad_pos", "REST_PAGE_REMIND");
        bundle.putString(KEY_AD_SOURCE, adSource);
        sendToAdProxy(bundle);
    }

    public static void reportBookshelfAdType16(String adSource, String adPosStyle) {
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "commend_event_report");
        bundle.putInt("commend_event_report_type", EVENT_TYPE_16);
        bundle.putString("ad_pos", AD_POS_SCREEN);
        bundle.putString(KEY_FREQ, "bookshelf");
        bundle.putString(KEY_AD_SOURCE, adSource);
        bundle.putString(KEY_AD_POS_STYLE, adPosStyle);
        sendToAdProxy(bundle);
    }

    public static void reportBookshelfAdType17(String adSource, String adPosStyle) {
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "commend_event_report");
        bundle.putInt("commend_event_report_type", EVENT_TYPE_17);
        bundle.putString("ad_pos", AD_POS_SCREEN);
        bundle.putString(KEY_FREQ, "bookshelf");
        bundle.putString(KEY_AD_SOURCE, adSource);
        bundle.putString(KEY_AD_POS_STYLE, adPosStyle);
        sendToAdProxy(bundle);
    }


    /**
     * Action codes 0 to 3 for reportPolyEyeEvent, each turned into one action string there.
     */
    public static final int EXPOSE_SEC_FLOOR_TYPE = 0;

    public static final int EXPOSE_DOWN_AD_TYPE = 1;

    public static final int CLICK_SEC_FLOOR_TYPE = 2;

    public static final int CLICK_DOWN_AD_TYPE = 3;

    public static void reportPolyEyeEvent(String polyEyeUuid, int action) {
        // A null or empty id ends the call before any Bundle is built or sent.
        if (TextUtils.isEmpty(polyEyeUuid)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "POLYEYESSCREEN");
        bundle.putString("polyEyeUUID", polyEyeUuid);
        // An action outside the four codes adds no action key, yet the Bundle is still sent; for
        // example, action 5 sends only the command and the id.
        if (action == EXPOSE_SEC_FLOOR_TYPE) {
            bundle.putString("action", "EXPOSE_TYPE_SEC_FLOOR");
        } else if (action == EXPOSE_DOWN_AD_TYPE) {
            bundle.putString("action", "EXPOSE_TYPE_DOWN_AD");
        } else if (action == CLICK_SEC_FLOOR_TYPE){
            bundle.putString("action", "CLICK_TYPE_SEC_FLOOR");
        } else if (action == CLICK_DOWN_AD_TYPE) {
            bundle.putString("action", "CLICK_TYPE_DOWN_AD");
        }

        sendToAdProxy(bundle);
    }


    public static void reportMagazineClick(String magazineId) {
        // A null or empty magazine id is dropped without any report.
        if (TextUtils.isEmpty(magazineId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "click_u_plus_magazine");
        bundle.putString("jump_u_plus_magazine", magazineId);
        sendToAdProxy(bundle);
    }


    public static void sendToAdProxy(Bundle data) {
        // The proxy is looked up again on each call rather than kept in a field.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        // When ProxyFactory returns null the event is lost, with no error and no retry.
        if (adProxy != null) {
            adProxy.transact(data, null);
        }
    }
}
