package com.torbedor.iReader.bookshelf.ui.polyeye;

import android.os.Bundle;

/**
 * Told by the ad module about the two-level ad ("poly eye") of a position: its data arrived, or
 * the user went into it.
 */
public interface IPolyEyeListener {

    void onPolyEyeEvent(String action, Bundle data);
}
