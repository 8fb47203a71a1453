package notification;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import zalverel.account.BaseLoginTask;
import zalverel.settings.SettingPresenter;

/**
 * Message notification settings: the author notice switch is kept on the server. Its state is
 * read when the screen is shown, and each change is reported back.
 */
public class MessageNotificationPresenter extends FragmentPresenter<FragmentMessageNotification> {

    /** The server's setting type of the author notice switch. */
    public static final int TYPE_AUTHOR_NOTICE = 4;

    public MessageNotificationPresenter(FragmentMessageNotification view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadState(TYPE_AUTHOR_NOTICE);
    }

    /** Tells the server the switch of type is now state ("open" or "closed"). */
    public void reportEvent(int type, String state) {
        Map<String, String> params = buildParams(type);
        params.put("status", FragmentMessageNotification.STATE_OPEN.equals(state) ? "1" : "0");
        BaseLoginTask.signParams(params);
        PluginRely.getUrlString(false, SettingPresenter.RECOMMEND_SETTING_URL + Util.getUrledParamStr(params),
                new PluginRely.IPluginHttpListener() {
                    @Override
                    public <T> void onHttpEvent(int what, Object data, Object... args) {
                    }
                }, null);
    }

    /** Reads the server's state of type and shows it ("1" on, "0" off). */
    private void loadState(int type) {
        Map<String, String> params = buildParams(type);
        BaseLoginTask.signParams(params);
        PluginRely.getUrlString(false, SettingPresenter.RECOMMEND_SETTING_URL + Util.getUrledParamStr(params),
                new PluginRely.IPluginHttpListener() {
                    @Override
                    public <T> void onHttpEvent(int what, Object data, Object... args) {
                        if (what != PluginRely.HTTP_EVENT_ON_FINISH_STRING || !(data instanceof String)) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject((String) data);
                            JSONObject body = json.optJSONObject("body");
                            if (json.optInt("code") != 0 || body == null) {
                                return;
                            }
                            final String status = body.optString("status");
                            APP.getCurrHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        getView().applyRemoteSetting(status);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // an unreadable answer leaves the switch as it is
                        }
                    }
                }, null);
    }

    private Map<String, String> buildParams(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2", Device.P2);
        params.put("type", String.valueOf(type));
        return params;
    }
}
