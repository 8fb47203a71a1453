/*
 * Lists the books that have automatic next-chapter purchase turned on. On creation the records are
 * read once from AutoOrderManager and their book ids are sent as one "autBuy" event. Then either
 * the list view or the empty view is shown, depending on whether any record exists. The same
 * JSONArray that was reported is handed to the list adapter.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ListView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import zalverel.settings.AutoBuyAdapter;

import app.payment2.AutoOrderManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自动购买下一章页面
 */
public class ActivitySettingAutoBuy extends ActivityBase {

    public ListView bookList;
    public View emptyView;
    public View rootView;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting_auto_buynext);
        rootView = findViewById(R.id.rl_root);
        // initView must run after setContentView, because it looks up its views in that layout.
        initView();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_auto_buy);
    }

    /**
     * Reads the auto-buy records and sends their book ids as one event. Then it shows either the
     * list or the empty view.
     */
    private void initView(){
        bookList = (ListView) findViewById(R.id.auto_buy_next_book_lv);
        emptyView = findViewById(R.id.no_autobuy_next_books_ll);
        JSONArray list = AutoOrderManager.getAutoOrderBooks();
        // 埋点
        ArrayMap<String, String> map = new ArrayMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        if(list != null){
            // Any JSON error ends the loop early, and the ids joined before it are still sent in
            // the event.
            try {
                int length = list.length();
                if(length > 0){
                    // Joins ids with commas: 11, 12, 13 give "11,12,13". A record without BookId
                    // leaves an empty slot, as in "11,,13".
                    for(int i=0; i < list.length(); i++){
                        JSONObject jsonObject = list.getJSONObject(i);
                        String BookId = jsonObject.optString("BookId");
                        if(i != 0){
                            BookId = "," + BookId;
                        }
                        stringBuilder.append(BookId);
                    }
                }
            } catch (Exception e) {
            }
        }
        // The event is sent even when there are no records, with an empty bid.
        map.put("bid",stringBuilder.toString());
        BEvent.event("autBuy",map);
        // Each branch sets both visibilities, so only one of the list and the empty view is
        // visible.
        if(list.length() > 0){
            bookList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // The adapter gets the same array whose ids were just reported.
            AutoBuyAdapter adapter = new AutoBuyAdapter(this, list);
            bookList.setAdapter(adapter);
        }else{
            bookList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish() so it applies to this close.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
