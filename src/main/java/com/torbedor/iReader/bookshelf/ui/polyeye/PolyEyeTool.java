package com.torbedor.iReader.bookshelf.ui.polyeye;

/**
 * Whether the wake-up picture ("poly eye") of the splash ad was shown in this start of the
 * program, and how (the ad module's action code); 0 when it was not.
 */
public class PolyEyeTool {

    private static volatile int sShowAction = 0;

    public static void setShowAction(int action) {
        sShowAction = action;
    }

    public static int getShowAction() {
        return sShowAction;
    }

    /**
     * Forgets the picture, at each start of the program.
     */
    public static void resetShowPolyEyes() {
        sShowAction = 0;
    }
}
