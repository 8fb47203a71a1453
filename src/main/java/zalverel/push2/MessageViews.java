/*
 * Static helpers for message screens: two image loaders that guard against views being rebound to
 * another url, and a request that stores the message-center time returned by the server. A further
 * helper attaches a scroll listener to a RecyclerView, wrapped according to the network type. The
 * image loaders clear the view first and use the view's tag as the url it currently expects.
 */
package zalverel.push2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.ui.view.AnimImageView;

import zalverel.message.ActionCallback;
import zalverel.message.MessageActionApi;
import app.ui.anim.BitmapScrollListener;
import zalverel.cache2.NetworkType;
import zalverel.push.MsgCenterManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageViews {

    public static void loadImage(final ImageView view, String url, int width, int height) {
        view.setImageBitmap(null);
        // The tag records which url this view now wants; a view reused for another item gets a new
        // tag, so a late response for the old url is dropped.
        view.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                Object tag = view.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }
                if (!tag.equals(url)) {
                    return;
                }
                // A null or recycled bitmap is skipped, leaving the view empty as cleared above;
                // errors are ignored the same way.
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onError(Exception e, String url, Drawable dwDefault) {
            }
        }, width, height);
    }

    public static void initMessage() {
        MessageActionApi api = new MessageActionApi();
        api.requestText("/zybk/api/message/init", new ActionCallback<String>() {
            @Override
            public void onActionSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The "body" string is saved as the last message-center enter time; a missing
                    // field saves "", and parse errors and request failures are silently ignored.
                    String time = object.optString("body");
                    MsgCenterManager.getInstance().saveLastEnterMsgCenterTime(time);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onActionFailed(String msg) {

            }
        });
    }

    public static void bindLoadMore(RecyclerView mView, RecyclerView.OnScrollListener listener) {
        if (mView == null) {
            throw new IllegalArgumentException("mView 不能为空");
        }
        BitmapScrollListener animScrollListener = null;
        int networkType = NetworkType.getNetworkType(mView.getContext());
        // Network types 3, 2 and 1 each wrap the listener in a BitmapScrollListener with a
        // different flag pair; any other value adds the listener unwrapped.
        if (networkType == 3) {
            animScrollListener = new BitmapScrollListener(false, false, listener);
        } else if (networkType == 2) {
            animScrollListener = new BitmapScrollListener(false, true, listener);
        } else if (networkType == 1) {
            animScrollListener = new BitmapScrollListener(true, true, listener);
        }

        if (animScrollListener != null) {
            mView.addOnScrollListener(animScrollListener);
        } else {
            mView.addOnScrollListener(listener);
        }
    }
    public static void loadAnimImage(final AnimImageView view, String url, int width, int height) {
        view.setImageBitmap(null, false);
        view.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                Object tag = view.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }
                if (!tag.equals(url)) {
                    return;
                }
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                // The second argument is true only when the bitmap did not arrive immediately from
                // the loader.
                view.setImageBitmap(bitmap, !isImmediate);
            }

            @Override
            public void onError(Exception e, String url, Drawable dwDefault) {
            }
        }, width, height);
    }

}
