package com.torbedor.iReader.read.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.idea2.IdeaItem;

/**
 * The like button of an idea row in the reader's idea list. A tap shows the new state at once and
 * asks the server to like (or unlike) the idea; the item follows only when the server agrees,
 * otherwise the row goes back to the item's state.
 */
public class ItemClickListener implements View.OnClickListener {

    public final BookBrowserFragment.ChapterListAdapter adapter;
    public final ImageView likeIcon;
    public final IdeaItem item;
    public final TextView likeCountText;
    public final TextView countAnimText;
    public final int position;

    public ItemClickListener(BookBrowserFragment.ChapterListAdapter adapter, ImageView likeIcon, IdeaItem item,
                             TextView likeCountText, TextView countAnimText, int position) {
        this.adapter = adapter;
        this.likeIcon = likeIcon;
        this.item = item;
        this.likeCountText = likeCountText;
        this.countAnimText = countAnimText;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // -1 means no network; the toast names the action that would have been done.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(item.liked ? R.string.detail_vote_cancel_fail : R.string.detail_vote_fail);
            return;
        }
        likeIcon.setClickable(false);
        showState(!item.liked, item.liked ? item.likeNum - 1 : item.likeNum + 1);
        if (!item.liked && countAnimText != null) {
            countAnimText.setVisibility(View.VISIBLE);
        }
        Map<String, String> map = new HashMap<>();
        map.put("circleId", item.getCycleId());
        map.put("topicId", item.getTopicId());
        BaseLoginTask.signParams(map);
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, final Object data) {
                // 5: finished, 0: failed; other events are progress.
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING && event != PluginRely.HTTP_EVENT_ON_ERROR) {
                    return;
                }
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResult(data instanceof String && isSuccess((String) data));
                    }
                });
            }
        });
        channel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
    }

    private static boolean isSuccess(String response) {
        try {
            return new JSONObject(response).optInt("code", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void onResult(boolean success) {
        likeIcon.setClickable(true);
        if (countAnimText != null) {
            countAnimText.setVisibility(View.INVISIBLE);
        }
        if (success) {
            item.likeNum += item.liked ? -1 : 1;
            item.liked = !item.liked;
            APP.showToast(item.liked ? R.string.detail_vote_success : R.string.detail_vote_cancel_success);
        } else {
            APP.showToast(item.liked ? R.string.detail_vote_cancel_fail : R.string.detail_vote_fail);
        }
        showState(item.liked, item.likeNum);
    }

    private void showState(boolean liked, int likeNum) {
        likeIcon.setImageResource(liked ? R.drawable.up_press : R.drawable.up_default);
        likeCountText.setTextColor(APP.getResources().getColor(
                liked ? R.color.color_common_text_accent : R.color.color_common_text_secondary));
        likeCountText.setText(Util.getFormatNum(likeNum));
    }
}
