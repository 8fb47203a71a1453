package zalverel.freemode;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Statistics of the dialog that offers to leave the free mode and restore the VIP.
 */
public class FreeDialogActions {

    public static void onConfirm() {
        BEvent.event("free_mode_restore_confirm");
    }

    public static void onCancel() {
        BEvent.event("free_mode_restore_cancel");
    }
}
