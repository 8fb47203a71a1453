package com.torbedor.iReader.app;

/**
 * Defaults and keys that several screens share.
 */
public class CONSTANT {

    /** Whether the push connection (norrevo) runs when the user has not set it. */
    public static final boolean NORREVO_DEFAULT_SWITCH = true;

    /** Shelf style when the user has not chosen one: 0 the grid, 1 the list. */
    public static final int BOOKSHELF_STYLE_DEFAULT = 0;

    /** Key of the count of app starts, kept in SPHelper. */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";

    /** Set by the first-start book picker so that the shelf opens the welfare page next. */
    public static boolean IS_JUMP_TO_WELFARE = false;
}
