package com.torbedor.iReader.View.box.listener;

/**
 * A tap on one of the step buttons at the ends of a Line_SeekBar.
 */
public interface ListenerSeekBtnClick {

    /**
     * @param value   the value before the step
     * @param step    the button's step, negative for the left one
     * @param overMax whether the step goes past the maximum
     * @param underMin whether the step goes below the minimum
     */
    void onClick(int value, int step, boolean overMax, boolean underMin);
}
