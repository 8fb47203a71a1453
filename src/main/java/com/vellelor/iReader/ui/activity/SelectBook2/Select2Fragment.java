/*
 * Shows a reading-preference chooser with skip, all, female and male options and turns one tap
 * into up to three effects: the presenter posts a completion message carrying an int, an analytics
 * click event is recorded, and, for every option except skip, the presenter sends a flag to the
 * server. onCreateView binds the views and creates the PreferenceSelection holder, so onClick
 * depends on it having run. After a handled tap, the female, male and skip views stop accepting
 * clicks.
 */
package com.vellelor.iReader.ui.activity.SelectBook2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.ui.activity.SelectBook.preference.PreferenceSelection;
import com.vellelor.iReaderFree.R;
import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.adThird.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

public class Select2Fragment extends BaseFragment<Select2Presenter> implements View.OnClickListener {
    private TextView skipView;
    private TextView femaleView;
    private TextView maleView;
    private TextView allView;
    private TextView titleView;

    /**
     * Holds the chosen option codes. It is recreated on every onCreateView, so a choice does not
     * survive the view being recreated.
     */
    private PreferenceSelection preference;

    public Select2Fragment() {
        setPresenter(new Select2Presenter(this));
    }

    protected String getFragmentScreenName() {
        return APP.getString(R.string.select_book_title);
    }

    protected String getFragmentTitle() {
        return APP.getString(R.string.select_book_title);
    }

    public boolean needCheckHaveUpdate() {
        return false;
    }

    /**
     * Each branch locks the female, male and skip views before reporting completion, so a second
     * tap on one of them cannot post a second completion.
     */
    @Override @SensorsDataInstrumented
    public void onClick(View v) {
        int viewId = v.getId();
        // A rapid repeat tap is only recorded by the click tracker and is otherwise dropped.
        if (Util.inQuickClick()) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            return;
        }
        String itemText = "";
        if (viewId == R.id.Id_preference_skip) {
            disableClicks(femaleView, maleView, skipView);
            // -2 is sent when the selection is skipped
            mPresenter.notifyPreferenceComplete(-2);
            reportClick("");

        } else if (viewId == R.id.id_all_name) {
            disableClicks(femaleView, maleView, skipView);
            preference.add(3);
            mPresenter.notifyPreferenceComplete(preference.getValue());
            reportClick(v.getId() == R.id.id_all_name ? "" : itemText);
            if (v.getId() == R.id.id_all_name){
                mPresenter.requestSetPreference("3");
            }
        } else if (viewId == R.id.id_female_name) {
            disableClicks(femaleView, maleView, skipView);
            // selectGender toggles, so a code that is already held is removed rather than added
            // before the value is read.
            selectGender(2);
            mPresenter.notifyPreferenceComplete(preference.getValue());
            reportClick("");
            mPresenter.requestSetPreference("2");

        } else if (viewId == R.id.id_male_name) {
            disableClicks(femaleView, maleView, skipView);
            selectGender(1);
            mPresenter.notifyPreferenceComplete(preference.getValue());
            reportClick("");
            mPresenter.requestSetPreference("1");
        }

        // This runs for every id, matched or not, so the tracker records each non-repeat click
        // once.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        CONSTANT.IS_JUMP_TO_WELFARE = true;

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.select_usr_preference_fragment, container, false);
        skipView = root.findViewById(R.id.Id_preference_skip);
        allView = root.findViewById(R.id.id_all_name);
        titleView = root.findViewById(R.id.id_title_tv);
        femaleView = root.findViewById(R.id.id_female_name);
        maleView = root.findViewById(R.id.id_male_name);

        preference = new PreferenceSelection();
        skipView.setOnClickListener(this);
        allView.setOnClickListener(this);
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);

        return root;
    }

    /**
     * Adds the code if it is absent and removes it if it is present. It does nothing until
     * onCreateView has created the holder.
     */
    private void selectGender(int gender) {
        if (null == preference) {
            return;
        }
        if (preference.contains(gender)) {
            preference.remove(gender);
        } else {
            preference.add(gender);
        }
    }

    /**
     * Applies the same lock as a tap and replaces the skip label with the loading text.
     */
    public void resetViews(int flag) {
        disableClicks(femaleView, maleView, skipView);
        showLoading();
    }

    private void showLoading() {
        if (skipView != null) {
            skipView.setText(R.string.select_usr_preference_loading);
            skipView.setCompoundDrawables(null, null, null, null);
        }
    }

    private void setViewsEnabled(boolean enabled, View... views) {
    }

    /**
     * Skips a null array and null entries, so it works before the views are bound. Nothing here
     * sets clickable back to true.
     */
    private void disableClicks(View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setClickable(false);
            }
        }
    }

    /**
     * The payload has the page title, a fixed block value, a fixed content label and the given
     * button text. Any exception is swallowed, so reporting cannot interrupt the click.
     */
    private void reportClick(String content) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("page", getFragmentTitle());
            jo.put("block", "item");
            jo.put("content", "启动偏好选择");
            jo.put("button", content);
            AdStatistics.trackEvent("click_Item", jo);
        } catch (Exception e) {
        }
    }
}
