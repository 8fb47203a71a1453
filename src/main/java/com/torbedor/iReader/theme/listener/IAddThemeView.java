package com.torbedor.iReader.theme.listener;

import android.view.View;

/**
 * A page that keeps views to re-theme when the theme changes.
 */
public interface IAddThemeView {

    /**
     * Registers a view whose attribute type (for example "background") follows the theme; pos
     * tells which of its resources.
     */
    void addThemeView(View view, String type, int pos);

    void addThemeView(OnThemeChangedListener view);
}
