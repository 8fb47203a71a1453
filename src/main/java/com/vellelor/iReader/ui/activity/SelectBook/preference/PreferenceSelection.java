package com.vellelor.iReader.ui.activity.SelectBook.preference;

/**
 * The reading preference a new user picks, kept as a bit mask: 1 male, 2 female, 3 both. The
 * mask is what the selection screen sends on when the choice is done.
 */
public class PreferenceSelection {

    private int mValue;

    /** Sets the bits of value. */
    public void add(int value) {
        mValue |= value;
    }

    /** Clears the bits of value. */
    public void remove(int value) {
        mValue &= ~value;
    }

    /** True when every bit of value is set; 0 is never contained. */
    public boolean contains(int value) {
        return value != 0 && (mValue & value) == value;
    }

    public int getValue() {
        return mValue;
    }
}
