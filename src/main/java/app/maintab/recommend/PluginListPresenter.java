package app.maintab.recommend;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.HashMap;
import java.util.Set;

/**
 * @Description: 插件列表页Presenter
 */
public class PluginListPresenter extends FragmentPresenter<DgViewFragment> {

    public PluginListPresenter(DgViewFragment view) {
        super(view);
    }

    public void loadPlugins() {
        // Adds one entry per loaded diff plugin. Map iteration means the order in which the
        // view receives them is unspecified.
        java.util.Map<String, Plug_Manifest> diffs = PluginManager.getLoadedDiffPlugin();
        Set<String> set = diffs.keySet();
        for (String key : set) {
            Plug_Manifest manifest = diffs.get(key);
            getView().addPluginInfo(manifest);
        }
    }

}
