/*
 * Listener that receives an idea bean together with one of the three numeric type codes declared
 * here.
 */
package app.cloud.model;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

public interface IdeaActionListener {

    int TYPE_HIGHLIGHT = 1;
    int TYPE_BOOKMARK = 2;
    int TYPE_IDEA = 3;

    void onIdeaAction(LocalIdeaBean bean, int ideaType);
}
