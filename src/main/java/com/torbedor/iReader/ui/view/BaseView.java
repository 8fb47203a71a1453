package com.torbedor.iReader.ui.view;

/**
 * The view side of an MVP pair: it is given its presenter.
 */
public interface BaseView<P> {

    void setPresenter(P presenter);
}
