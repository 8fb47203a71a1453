/*
 * Base for preference-screen fragments that share a presenter, a message handler and a toolbar.
 * Each lifecycle callback runs the framework step first and then forwards to the presenter when
 * setPresenter has supplied one. Messages reaching handleMessage are offered to the presenter,
 * then to the host activity. The helper methods add or remove preferences by key and send progress
 * dialogs to the host ActivityBase.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import java.lang.ref.WeakReference;

import zalverel.settings.SettingHelper;

import toolbar.ToolbarBinder;

public abstract class AbsFragmentSetting<P extends FragmentPresenter> extends PreferenceFragment implements Handler.Callback, BaseView<P>, OnThemeChangedListener, IAddThemeView, IToolbar {
    /**
     * Created in onAttach when still null and replaced by a fresh helper in onActivityCreated; the
     * pause, resume, stop and destroy callbacks use it directly.
     */
    public HandlerMessageHelper messageHelper   = null;
    public  P                presenter;
    public SettingHelper settingHelper;
    /**
     * Held weakly so the fragment does not keep the host activity reachable; set only when the
     * host implements Handler.Callback.
     */
    public WeakReference<Handler.Callback> activityCallback;
    public ZYToolbar toolbar;
    public  ListView listView; //整个setting 文件的滑动列表

    /**
     * Called from onAttach and onActivityCreated; a subclass may override it to supply its own
     * helper.
     */
    public HandlerMessageHelper createMessageHelper() {
        return new HandlerMessageHelper<>(getActivity(), this, this);
    }

    /**
     * Does nothing when no preference has the key, so repeated calls are harmless.
     */
    public void removePreferenceByKey(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    /**
     * Returns the existing preference for the key whatever its type; only when none exists does it
     * build a right-icon preference and append it to the end of the root screen.
     */
    public Preference findOrCreateIconPreference(String key, String title) {
        Preference preference = findPreference(key);
        if (preference == null) {
            preference = new PreferenceRightIcon(getActivity());
            preference.setTitle(title);
            preference.setKey(key);
            getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

    /**
     * Adds a child screen under the group only when the key is new; the group key must then name
     * an existing PreferenceGroup, because the lookup result is cast and used directly.
     */
    public void addPreferenceToGroup(String groupKey, String key, String title) {
        Preference preference = findPreference(key);
        PreferenceGroup group = (PreferenceGroup) findPreference(groupKey);
        if (preference == null) {
            preference = getPreferenceManager().createPreferenceScreen(getActivity());
            preference.setTitle(title);
            preference.setKey(key);
            group.addPreference(preference);
        }
    }

    /**
     * 显示进度dialog
     */
    public void showProgress(String msg) {
        ((ActivityBase) getActivity()).showProgressDialog(msg);
    }

    /**
     * 显示带回调的进度dialog
     */
    public void showProgressWithCallback(String msg, APP.ProgressDialogCallback callback, Object obj) {
        ((ActivityBase) getActivity()).showProgressDialog(msg, callback, obj);
    }

    /**
     * 隐藏进度dialog
     */
    public void hideProgress() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    /**
     * Null until a helper exists, that is before onAttach; ActivityMySetting and
     * ActivitySettingBackup hand this handler out as their own.
     */
    public Handler getMessageHandler() {
        if (messageHelper != null) {
            return messageHelper.getHandler();
        } else {
            return null;
        }
    }

    /**
     * 从页面视图绑定toolbar，成功后加入主题监听
     */
    public void initToolbar(View view) {
        ToolbarBinder binder = new ToolbarBinder();
        toolbar = binder.bind(this, view);
        // Binding can fail, in which case the toolbar stays null and no theme listener is added.
        if (toolbar == null) {
            return;
        }
        binder.setThemeEnabled(true);
        addThemeView(toolbar);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Starts unhandled so the presenter gets the first chance at every message.
        boolean isHave = false;//自己没有处理 uiHandler 地时候 hold一下activity的handle

        if (!isHave) {
            isHave = null != presenter && presenter.handleMessage(msg);
        }

        if (!isHave) {
            // 处理一些activity的 handler 一些通用的handler
            if (activityCallback != null && activityCallback.get() != null) {
                // While the host is alive its answer is returned as is, even when it also declines
                // the message.
                return activityCallback.get().handleMessage(msg);
            }
        }
        return isHave;
    }

    @Override
    public void onViewCreated(View view, Bundle icicle) {
        super.onViewCreated(view, icicle);
        // android.R.id.list is the list PreferenceFragment inflates; its padding is zeroed and,
        // before Lollipop, the themed selector is applied.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              listView.setSelector(R.drawable.theme_item_bg_selector);
            }
        }
        // Runs before the presenter sees the view, so the toolbar is already bound when the
        // presenter's onViewCreated runs.
        initToolbar(getView());
        if (presenter != null) {
            presenter.onViewCreated(view, icicle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces any helper made in onAttach now that the activity has finished its own
        // onCreate.
        messageHelper = createMessageHelper();
        if (presenter != null) {
            presenter.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Handler.Callback) {
            activityCallback = new WeakReference<>((Handler.Callback) activity);
        }
        if (presenter != null) {
            presenter.onAttach(activity);
        }
        if (messageHelper == null) {
            messageHelper = createMessageHelper();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingHelper = new SettingHelper();
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper shuts down before the presenter, and the presenter's onDestroy comes before
        // destroyUI.
        messageHelper.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            presenter.destroyUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        messageHelper.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messageHelper.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        // Clears the list background on every resume; listView is the list found in onViewCreated.
        listView.setBackgroundDrawable(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        messageHelper.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void assembleToolbar() {

    }

    @Override
    public void addThemeView(View view, String type, int pos) {

    }

    /**
     * Empty default, so the toolbar registration in initToolbar has an effect only where a
     * subclass overrides this.
     */
    @Override
    public void addThemeView(OnThemeChangedListener view) {

    }

    /**
     * 左上角导航被点击
     */
    @Override
    public void onNavigationClick(View view) {

    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        return false;
    }

    /**
     * 全局的主题
     */
    @Override
    public void onThemeChanged(boolean isNight) {

    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }
}
