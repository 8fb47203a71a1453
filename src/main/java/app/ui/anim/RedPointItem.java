package app.ui.anim;

/**
 * A tab item that can show a red point (something new behind it) and be the selected tab.
 */
public interface RedPointItem {

    void setSelected(boolean selected);

    void setRedPointShow(boolean show);

    boolean isRedPointShow();

    /**
     * Whether the red point is drawn now.
     */
    boolean isRedPointDrawn();

    void setRedPointType(int type);
}
