package app.ui.anim;

/**
 * A tab item that can show a red point (something new behind it) and be the selected tab.
 */
public interface RedPointItem {

    void setSelected(boolean selected);

    void setRedPointShow(boolean show);

    boolean isRedPointShow();

    void setRedPointType(int type);
}
