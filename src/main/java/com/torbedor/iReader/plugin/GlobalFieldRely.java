package com.torbedor.iReader.plugin;

/**
 * Flags of what the program shows at the moment, which the plugins and the popups look at
 * before showing something of their own.
 */
public class GlobalFieldRely {

    /**
     * A dialog over all pages (e.g. a permission request) is showing.
     */
    public static volatile boolean isShowingGlobalDialog = false;

    /**
     * The bookshelf shows its sync progress.
     */
    public static volatile boolean isShowShelfSync = false;

    /**
     * The animation of switching to the free mode is running.
     */
    public static volatile boolean isShowingFreeModeAnimation = false;

    /**
     * Whether the bookshelf shows something of its own that a dialog would cover.
     */
    public static boolean isShowingDialogOnBookshelf() {
        return isShowShelfSync || isShowingFreeModeAnimation;
    }
}
