/*
 * Presenter for a loading screen that makes sure a plugin is available and then opens the page the
 * plugin serves. onActivityCreated registers installReceiver for download, install and info
 * actions and reads url, pluginId and pluginVersion from the fragment arguments. It then closes
 * the screen if pluginId is blank, or calls checkAndLoadPlugin, which onResume calls as well. If
 * an asset named after the plugin exists, a background task builds the plugin and, once it is
 * ready, posts navigateToTarget to the view's handler. Otherwise an update is requested from
 * BatchDownloadTask, and its broadcasts report progress, a finished install or an error. The
 * launched flag keeps navigation from happening twice.
 */
package app.maintab.recommend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.util2.StringUtils;
import app.plugin.LaunchTarget;
import app.plugin.PageRouter;
import zalverel.plugin.BatchDownloadTask;
import dict.plugin.Plugin2;
import zalverel.task.TaskExecutor;

import java.io.IOException;

public class PluginLoadPresenter extends FragmentPresenter<LoadPluginFragment> {
    public static final String KEY_ACTION_SUCCESS = "actionSuccess";
    /**
     * 1048576 bytes is 1024 × 1024; download progress is shown only for plugins whose totalSize
     * exceeds this.
     */
    public static final int LARGE_PLUGIN_SIZE = 1048576;
    public static final String KEY_PLUGIN_ID = "pluginId";
    public static final String KEY_PLUGIN_VERSION = "pluginVersion";
    public static final String KEY_URL = "url";
    public String pluginId;
    public double pluginVersion;
    public String url;
    /**
     * Set once navigateToTarget has started an activity or replaced the fragment; the install
     * broadcast and the ready check both skip navigation afterwards.
     */
    public boolean launched;


    public ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            String pluginid = intent.getExtras().getString(KEY_PLUGIN_ID);
            // Broadcasts for other plugins are ignored; the id comparison ignores case.
            if (!pluginid.equalsIgnoreCase(pluginId)) {
                return;
            }

            // The work is posted to the view's handler, and by the time it runs the view may be
            // gone, hence the null check inside.
            mView.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (mView == null) {
                        return;
                    }
                    // A missing success extra counts as success, so only an explicit false takes
                    // the error path.
                    if (!intent.getBooleanExtra(KEY_ACTION_SUCCESS, true)) {
                        // 插件出错
                        handleIntent(intent);

                    } else {
                        if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                            if (intent.getExtras() != null) {
                                double progress = intent.getExtras().getDouble("downloadProgress");
                                int totalSize = intent.getExtras().getInt("totalSize");
                                // 文件大于 1M 时显示进度
                                if (totalSize > LARGE_PLUGIN_SIZE && progress > 1) {
                                    // For example, totalSize 2,000,000 with progress 37.5 shows
                                    // "37.5%", while a 500,000-byte plugin shows no text.
                                    mView.setProgressText(progress + "%");
                                }
                            }
                        } else if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                            if (launched) {
                                return;
                            }
                            navigateToTarget();
                        }
                    }
                }
            });
        }
    };

    public PluginLoadPresenter(LoadPluginFragment view) {
        super(view);
    }

    private void navigateToTarget() {
        if (mView == null) {
            return;
        }
        // The target is resolved from the stored url and the fragment arguments; a null result
        // means there is nothing to open.
        LaunchTarget target = PageRouter.resolvePluginTarget(this.url, mView.getArguments());
        if (target == null || mView == null) {
            return;
        }
        // Type 1 starts an activity unless the target is the loading activity itself, and type 2
        // swaps in a fragment unless it is the loading fragment. Any other case returns with
        // launched still false.
        if (1 == target.type && target.targetClass != LoadPluginActivity.class) {
            mView.startActivity(target.createIntent(mView.getActivity()));
            mView.getActivity().overridePendingTransition(0, 0);
            // 400 ms after the new activity starts, the loading screen is closed: the whole
            // activity if it is a LoadPluginActivity, otherwise just this fragment without
            // animation.
            mView.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        return;
                    }
                    if (mView.getActivity() instanceof LoadPluginActivity) {
                        mView.getActivity().finish();
                    } else {
                        mView.finishWithoutAnimation();
                    }
                }
            }, 400);
            this.launched = true;
        } else if (2 == target.type && target.targetClass != LoadPluginFragment.class) {
            BaseFragment baseFrag = target.createFragment();
            if (baseFrag != null && mView != null) {
                baseFrag.setRequestCode(mView.getRequestCode());
                mView.getCoverFragmentManager().replaceFragment(mView, baseFrag);
            } else {
                // If the fragment could not be created, the plugin is marked failed in the
                // download task; launched is still set below.
                BatchDownloadTask.getInstance().markFailed(pluginId);
            }
            this.launched = true;
        }
    }

    private void checkAndLoadPlugin() {
        // For example, pluginId "reader" is looked up as the asset "reader.apk".
        String assetPluginName = pluginId + ".apk";
        if (isPluginAssetPresent(assetPluginName)) {
            // Plugin creation runs on the TaskExecutor. The view is read into a local first so
            // that the handler used is the one checked for null.
            TaskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(pluginId);
                    if (plugin != null && !plugin.disabled && plugin.isReady()) {
                        final LoadPluginFragment view = mView;
                        if (view == null) {
                            return;
                        }
                        view.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the handler thread because an install broadcast
                                // may have navigated in the meantime.
                                if (launched) {
                                    return;
                                }
                                navigateToTarget();
                            }
                        });
                    }
                }
            });
        } else {
            // The "isload" argument defaults to true; passing false skips the update request when
            // no asset is bundled.
            if (mView.getArguments().getBoolean("isload", true)) {
                BatchDownloadTask.getInstance().requestUpdate(pluginId, pluginVersion, false);
            }
        }
    }


    /**
     * Handles broadcasts that report failure. For an info action flagged noPlugin, or a failed
     * install, it first tries to open the url instead. If that is not possible, or for any other
     * action, it shows the error view with a retry tied to the action.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action_plugin_info".equalsIgnoreCase(action)) {
            if (intent.getBooleanExtra("noPlugin", false)) {
                if (!StringUtils.isBlank(url)) {
                    if (handlePluginError(url)) {
                        return;
                    }
                }
            }
        } else if ("action_plugin_install".equalsIgnoreCase(action)) {
            if (!StringUtils.isBlank(url)) {
                if (handlePluginError(url)) {
                    return;
                }
            }
        }

        mView.showErrorWithRetry(action);
    }

    /**
     * Opens the url instead of the plugin; returns false when it could not be opened.
     */
    private boolean handlePluginError(String url) {
        // Inside LoadPluginActivity it opens the url in ActivityOnline and finishes the loading
        // activity. Elsewhere it swaps in a WebFragment built from the same arguments, but only
        // when a cover fragment manager exists and the url starts with "http" in any case, which
        // includes https.
        if (mView.getActivity() instanceof LoadPluginActivity) {
            Intent intent = new Intent(mView.getActivity(), ActivityOnline.class);
            intent.putExtra(KEY_URL, url);
            mView.startActivity(intent);
            Util.overridePendingTransition(mView.getActivity(), 0, 0);
            mView.getActivity().finish();
            return true;
        } else {
            if (mView.getCoverFragmentManager() == null) {
                return false;
            }
            if (!url.toLowerCase().startsWith("http")) {
                return false;
            }
            mView.getCoverFragmentManager().replaceFragment(mView, WebFragment.newInstance(mView.getArguments()));
            return true;
        }
    }

    /**
     * Scans only the top level of the app's assets for an exact name match; a missing view or
     * activity, a null listing or an IOException all give false.
     */
    private boolean isPluginAssetPresent(String assetPluginName) {
        boolean result = false;
        if (getView() == null || getView().getActivity() == null) {
            return result;
        }
        AssetManager assets = getView().getActivity().getAssets();
        try {
            String[] uinames = assets.list("");
            if (uinames == null) {
                return result;
            }
            int i = 0;
            while (true) {
                if (i >= uinames.length) {
                    break;
                }
                // Only the searched-for name is trimmed; the asset names are compared as listed.
                if (uinames[i].equals(assetPluginName.trim())) {
                    result = true;
                    break;
                }
                i++;
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Info and download actions request the same plugin id and version again from the download
     * task; other actions are ignored.
     */
    public void onPluginActionReceived(String action) {
        if ("action_plugin_info".equalsIgnoreCase(action)
                || "action_plugin_download".equalsIgnoreCase(action)) {
            BatchDownloadTask.getInstance().requestUpdate(pluginId, pluginVersion, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        // Registered before the arguments are read and removed in onDestroy.
        ActionManager.registerBroadcastReceiver(installReceiver, filter);

        if (mView.getArguments() != null) {
            this.url = mView.getArguments().getString(KEY_URL);
            this.pluginId = mView.getArguments().getString(KEY_PLUGIN_ID);
            // A missing version key reads as 0.0.
            this.pluginVersion = mView.getArguments().getDouble(KEY_PLUGIN_VERSION);
        }

        // Without a plugin id there is nothing to load, so the screen closes itself: the activity
        // if it is the loading activity, otherwise this fragment through the cover fragment
        // manager.
        if (StringUtils.isBlank(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else if (mView.getCoverFragmentManager() != null) {
                mView.getCoverFragmentManager().finishFragment(mView);
            }
            return;
        }

        checkAndLoadPlugin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(installReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, in addition to onActivityCreated; the launched flag
        // keeps a repeated ready result from navigating again.
        checkAndLoadPlugin();
    }
}
