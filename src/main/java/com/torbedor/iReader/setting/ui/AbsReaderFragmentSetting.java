/*
 * Maps stored reader setting values onto ListPreference choices and shows the chosen entry as the
 * summary. Each method returns at once for a null preference.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.ListPreference;

public abstract class AbsReaderFragmentSetting extends AbsFragmentSetting {

    /**
     * Values 0 and 1 select indices 0 and 1; any other status leaves the selection as it was but
     * still refreshes the summary from the current entry.
     */
    public void setToggleIndex(ListPreference listPreference, int status) {
        if (null == listPreference) {
            return;
        }
        switch (status) {
            case ActivityReaderSetting.VALUE_OFF:
                listPreference.setValueIndex(0);
                break;
            case ActivityReaderSetting.VALUE_ON:
                listPreference.setValueIndex(1);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Delay values 0, 5, 15 and 12000 select indices 0 to 3; for example a delay of 15 selects
     * index 2, and the summary becomes that entry.
     */
    public void setDelayIndex(ListPreference listPreference, int delay) {
        if (null == listPreference) {
            return;
        }
        switch (delay) {
            case ActivityReaderSetting.VALUE_ZERO_B:
                listPreference.setValueIndex(0);
                break;
            case ActivityReaderSetting.VALUE_FIVE:
                listPreference.setValueIndex(1);
                break;
            case ActivityReaderSetting.VALUE_FIFTEEN:
                listPreference.setValueIndex(2);
                break;
            case ActivityReaderSetting.VALUE_12000:
                listPreference.setValueIndex(3);
                break;
            default:
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Here 0 maps to the last index, 3, while 45, 90 and 120 take indices 0, 1 and 2, so the
     * list's entries must be ordered to match.
     */
    public void setScreenOffIndex(ListPreference listPreference, int screenOff) {
        if (null == listPreference) {
            return;
        }
        switch (screenOff) {
            case ActivityReaderSetting.VALUE_ZERO_C:
                listPreference.setValueIndex(3);
                break;
            case ActivityReaderSetting.ANGLE_45:
                listPreference.setValueIndex(0);
                break;
            case ActivityReaderSetting.ANGLE_90:
                listPreference.setValueIndex(1);
                break;
            case ActivityReaderSetting.ANGLE_120:
                listPreference.setValueIndex(2);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());

    }
}
