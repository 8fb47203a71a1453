/*
 * Backs a list of comments on a book list. getView inflates a row or reuses a recycled one, fills
 * it from a CommentItem, loads the poster's avatar asynchronously and rebinds the click handlers.
 * Tapping the header or reply count opens the comment detail, and tapping the like count sends a
 * like request that bumps the shown count on success. A long press by the comment's own author
 * opens a one-entry dialog whose choice calls deleteComment. On a successful delete it tells the
 * activity, removes the entry from the shared items list and refreshes.
 */
package booklist.comment;

import android.annotation.SuppressLint;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import zalverel.booklist.BaseListAdapter;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListUtils;
import zalverel.cloudnav.CommentNavigator;
import zalverel.http2.HttpEventListener;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseListAdapter {

    /**
     * Only passed on, together with commentId, to the comment-detail navigation in openReply.
     */
    public String bookListId;
    /**
     * The same object as the constructor's context; it receives onCommentDeleted after a
     * successful delete and hosts the delete dialog.
     */
    public ActivityComment activity;
    /**
     * 17 dp converted to pixels against the application context, computed once when the adapter is
     * constructed.
     */
    public int paddingPx = Util.dipToPixel2(APP.getAppContext(), 17);
    public String commentId;

    /**
     * The activity goes to the base adapter as its context and is also kept as activity, so both
     * refer to one object.
     */
    public CommentAdapter(ActivityComment context, ArrayList arrayList, String id, String bookListId, String commentId) {
        super(context, arrayList, id);
        this.bookListId = bookListId;
        this.commentId = commentId;
        this.activity = context;
    }

    /**
     * Called from every getView, so a recycled row's listeners are replaced each time and always
     * capture the item and position currently shown in that row.
     */
    private void bindListeners(final ViewHolder holder, final CommentItem item, final int position) {
        ViewHolder.getHeadTop(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReply(item);
            }
        });

        ViewHolder.getReplyCount(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReply(item);
            }
        });
        ViewHolder.getLikeCount(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeComment(holder,item);
            }
        });
        // Delete is offered only when the comment's userName equals the signed-in account's
        // non-empty user name; returning true consumes the long press even when no dialog opens.
        ViewHolder.getHeadTop(holder).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String userName = Account.getInstance().getUserName();
                if (BookListUtils.equalsNonEmpty(item.userName, userName)) {
                    showDeleteDialog(item, position);
                }
                return true;
            }
        });
    }

    /**
     * Sends the like request for item.id under the adapter's label; only a finished string
     * response with a non-null body is handled, and every other event is ignored.
     */
    private void likeComment(final ViewHolder holder, final CommentItem item) {
        //开始点赞网络请求
        (new BookListApi()).likeComment(label, item.id, new HttpEventListener() {
            public void onHttpEvent(int event, Object msg) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && msg != null) {
                    //解析返回
                    String backMes = (String) msg;
                    JSONObject jobj;
                    try {
                        jobj = new JSONObject(backMes);
                        // A missing "msg" key throws here and ends in the failure toast from the
                        // catch block.
                        String result = jobj.getString("msg");
                        if ("OK".equalsIgnoreCase(result)) {//点赞成功并刷新点赞数
                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                            // Posting to the like-count view runs the update on the UI thread; the
                            // item's own likeCount is raised so a rebound row keeps the new value,
                            // e.g. 4 becomes 5 both in the item and on screen.
                            ViewHolder.getLikeCount(holder).post(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    item.likeCount += 1;
                                    ViewHolder.getLikeCount(holder).setText(item.likeCount + "");
                                }
                            });
                        } else {
                            // Only the code 31201 gets its own toast; any other code with a non-OK
                            // msg shows nothing.
                            String code = jobj.getString("code");
                            if (code.equalsIgnoreCase("31201")) {
                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                            }
                        }
                    } catch (Exception e) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                    }
                }
            }
        });
    }

    /**
     * Opens the detail screen for this comment, passing the label, comment id, book list id and
     * the adapter's commentId.
     */
    private void openReply(CommentItem item) {
        CommentNavigator.openCommentDetail(APP.getCurrActivity(), label, item.id, bookListId, commentId, 4356);
    }

    /**
     * Public so showDeleteDialog's listener can call it; an error event or a null body shows the
     * delete-failure toast, while a finished body is parsed for an integer code where 0 means
     * success.
     */
    public void deleteComment(final CommentItem item, final int position) {

        //开始删除评论网络请求
        (new BookListApi()).deleteComment(label, item.id, new HttpEventListener() {
            public void onHttpEvent(int event, Object msg) {
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                } else if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    if (msg != null) { //解析返回

                        String backMes = (String) msg;
                        JSONObject jobj;
                        try {
                            jobj = new JSONObject(backMes);
                            int code = jobj.getInt("code");
                            if (code == 0) {//删除成功并刷新列表
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                // Runs on the current handler: the activity is notified first,
                                // then the entry at the captured position is removed and the list
                                // is redrawn.
                                APP.getCurrHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommentAdapter.this.activity.onCommentDeleted();
                                        // Removes by the index the row held when its listeners
                                        // were last bound.
                                        CommentAdapter.this.items.remove(position);
                                        CommentAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                // For a non-zero code the server's own msg text is shown as the
                                // toast.
                                String result = jobj.getString("msg");
                                APP.showToast(result);
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                    } else {
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                    }
                }
            }
        });
    }

    /**
     * Unchecked cast of the base adapter's list; the returned list is the live one, not a copy.
     */
    public ArrayList<CommentItem> getItems() {
        return (ArrayList<CommentItem>) items;
    }

    /**
     * Null or empty input leaves the list untouched; null entries and entries already contained
     * are skipped, e.g. [A, B] plus [B, null, C] gives [A, B, C]. It does not call
     * notifyDataSetChanged itself.
     */
    @Override
    public void addItems(ArrayList data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        for (int i = 0; i < data.size(); i++) {
            CommentItem item = (CommentItem) data.get(i);
            if (item != null) {
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }
    }

    /**
     * These three overrides only delegate to the base adapter.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Builds or reuses a row view and binds it to the item at position.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        final ViewHolder holder;
        // New rows are inflated without a parent and their holder is stored in the view's tag so
        // reused views can skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.booklist_comment_item, null);
            ViewHolder.setAvatar(holder, (AvatartFrameView) view.findViewById(R.id.comment_avatar_iv));
            ViewHolder.setName(holder, (TextView) view.findViewById(R.id.comment_name_tv));
            ViewHolder.setTime(holder, (TextView) view.findViewById(R.id.comment_time_tv));
            ViewHolder.setContent(holder, (TextView) view.findViewById(R.id.comment_content_tv));
            ViewHolder.setReplyCount(holder, (TextView) view.findViewById(R.id.comment_num_tv));
            ViewHolder.setLikeCount(holder, (TextView) view.findViewById(R.id.comment_like_num_tv));

            ViewHolder.setDetailHead(holder, (LinearLayout) view.findViewById(R.id.comment_detail_head_ll));
            ViewHolder.setHeadTop(holder, (LinearLayout) view.findViewById(R.id.comment_detail_head_top_ll));

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        CommentItem item = (CommentItem) items.get(position);
        // A null entry returns the view as is, so a recycled row keeps whatever it showed before.
        if (item == null) {
            return view;
        }
        ViewHolder.getName(holder).setText(item.userNick);
        // The time is shown as a date only, via BookListUtils.toDateOnly.
        ViewHolder.getTime(holder).setText(BookListUtils.toDateOnly(item.time));

        ViewHolder.getContent(holder).setText(item.getContent());

        ViewHolder.getReplyCount(holder).setText(item.replyCount + "");
        ViewHolder.getLikeCount(holder).setText(item.likeCount + "");

        // Resetting to the default avatar first keeps a recycled row from showing the previous
        // user's picture while the new one loads.
        ViewHolder.getAvatar(holder).setImageResource(R.drawable.profile_default_avatar);

        String iconPath = PATH.getUsrHeadPicPath(item.userId);
        // The icon path is stored on the avatar view so the callback below can tell whether the
        // row still shows this user.
        ViewHolder.getAvatar(holder).setTag(R.id.bitmap_str_key, iconPath);
        VolleyLoader.getInstance().get(item.userId, iconPath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean immediate) {
                // The bitmap is applied only when it is valid and its cache key matches the path
                // now tagged on the view; a late response for a row already rebound to another
                // user is dropped.
                if (!BitmapUtils.isBitmapInvalid(response.mBitmap)
                        && response.mCacheKey.equals(ViewHolder.getAvatar(holder).getTag(R.id.bitmap_str_key))) {
                    ViewHolder.getAvatar(holder).setImageBitmap(response.mBitmap);
                }
            }

            // Load errors are ignored, leaving the default avatar in place.
            @Override
            public void onErrorResponse(ErrorVolley error) {

            }
        });
        // The frame is set right away and does not wait for the avatar load.
        ViewHolder.getAvatar(holder).setFrame(item.avatarFrame);
        bindListeners(holder, item, position);
        return view;
    }

    /**
     * Builds a list dialog with one entry keyed 1; the inherited dialogHelper is replaced on each
     * call.
     */
    public void showDeleteDialog(final CommentItem item, final int position) {
        final int deleteId = 1;

        Map<Integer, String> menuItems = new ArrayMap<>();
        menuItems.put(deleteId, APP.getString(R.string.local_item_delete));
        dialogHelper = new ListDialogHelper(context, menuItems);

        OnZYItemClickListener deleteClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int which, long id) {
                // The helper is told which row was picked before the id check.
                dialogHelper.updateView(which);
                // The long id is narrowed to int and compared with deleteId; only a match starts
                // deleteComment for the item and position captured here.
                int temp = (int) id;
                if (temp == deleteId) {
                    deleteComment(item, position);
                }
            }
        };

        dialogHelper.buildDialogSys(activity, deleteClickListener).show();
    }

    /**
     * Caches the row's child views; the static setters store a view on the holder and return that
     * same view, and the getters read it back.
     */
    public static class ViewHolder {

        public AvatartFrameView avatar;
        public TextView name;
        public TextView time;
        public TextView content;
        public TextView replyCount;
        public TextView likeCount;
        public LinearLayout detailHead;
        public LinearLayout headTop;

        public static AvatartFrameView getAvatar(ViewHolder obj) {
            return obj.avatar;
        }

        public static AvatartFrameView setAvatar(ViewHolder obj, AvatartFrameView v) {
            obj.avatar = v;
            return v;
        }

        public static LinearLayout getHeadTop(ViewHolder obj) {
            return obj.headTop;
        }

        public static LinearLayout setHeadTop(ViewHolder obj, LinearLayout v) {
            obj.headTop = v;
            return v;
        }

        public static LinearLayout setDetailHead(ViewHolder obj, LinearLayout v) {
            obj.detailHead = v;
            return v;
        }

        public static TextView setReplyCount(ViewHolder obj, TextView v) {
            obj.replyCount = v;
            return v;
        }

        public static TextView getReplyCount(ViewHolder obj) {
            return obj.replyCount;
        }

        public static TextView setLikeCount(ViewHolder obj, TextView v) {
            obj.likeCount = v;
            return v;
        }

        public static TextView getLikeCount(ViewHolder obj) {
            return obj.likeCount;
        }

        public static TextView setName(ViewHolder obj, TextView v) {
            obj.name = v;
            return v;
        }

        public static TextView getName(ViewHolder obj) {
            return obj.name;
        }

        public static TextView setTime(ViewHolder obj, TextView v) {
            obj.time = v;
            return v;
        }

        public static TextView getTime(ViewHolder obj) {
            return obj.time;
        }

        public static TextView setContent(ViewHolder obj, TextView v) {
            obj.content = v;
            return v;
        }

        public static TextView getContent(ViewHolder obj) {
            return obj.content;
        }


    }

}
