/*
 * Builds an ad action record from a JSON object by copying its type, payload and three report
 * URLs. It then exposes presence checks for those URLs and a validity test that needs a nonzero
 * type and a non-empty payload.
 */
package zalverel.ad3;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdAction {

	public static final String ACTION_TYPE_KEY = "action_type";
	public static final String DATA_KEY = "data";
	public static final String CLICK_REPORT_URL_KEY = "click_report_url";
	public static final String SHOW_REPORT_URL_KEY = "show_report_url";
	public static final String INSTALL_REPORT_URL_KEY = "install_report_url";
	
	public int actionType;
	
	public String data;
	public String clickReportUrl;
	public String showReportUrl;
	public String installReportUrl;

	/**
	 * Returns null only for a null input; missing keys fall back to 0 from optInt and to the empty
	 * string from optString, so sparse JSON still yields a record, which then fails isValid.
	 */
	public static AdAction fromJson(JSONObject obj) {
		if (obj == null)
			return null;

		AdAction action = new AdAction();
		try {

			action.actionType = obj.optInt(ACTION_TYPE_KEY);
			action.data = obj.optString(DATA_KEY);
			action.clickReportUrl = obj.optString(CLICK_REPORT_URL_KEY);
			action.showReportUrl = obj.optString(SHOW_REPORT_URL_KEY);
			action.installReportUrl = obj.optString(INSTALL_REPORT_URL_KEY);

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return action;
	}

	public int getActionType() {
		return actionType;
	}

	public boolean hasInstallReportUrl() {
		return !TextUtils.isEmpty(installReportUrl);
	}
	public boolean hasClickReportUrl() {
		return !TextUtils.isEmpty(clickReportUrl);
	}
	public boolean hasShowReportUrl() {
		return !TextUtils.isEmpty(showReportUrl);
	}
	public String getShowReportUrl() {
		return showReportUrl;
	}

	/**
	 * An absent action_type is stored as 0 by fromJson, so 0 counts as no action here.
	 */
	public boolean isValid() {
		return  actionType != 0 
				&& !TextUtils.isEmpty(data);
	}

	public String getData() {
		return data;
	}


	public String getClickReportUrl() {
		return clickReportUrl;
	}

	public String getInstallReportUrl() {
		return installReportUrl;
	}

}
