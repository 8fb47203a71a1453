package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import app.avatar.AvatarFrameManager;
import app.idea.db.PercentIdeaDao;
import zalverel.download.BatchDownloadTask;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import app.magazine.PageAdListener;
import zalverel.idea2.IdeaItem;
import app.chm.reader.BaseBookReader;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BatchDownloadTask> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public BaseBookReader bookController;
    public LayoutCore layoutCore;

    public boolean adShowing;

    public boolean needsReload;

    public boolean mIsFullScreen;

    public boolean exitSaved;

    public int adPosition = 0;
    public String adInsertPageKey = "ad_insert_page_new";

    public boolean isAdLoaded = false;

    public static class ViewHolder {
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public TextView authorView;
        public TextView likeCountText;
        public TextView countView;
        public ImageView authorIcon;
        public ViewGroup actionContainer;
        public ImageView vipIcon;
        public View dividerView;
        public TextView countView2;
        public ImageView arrowIcon;
        public String tagText;
        public ImageView arrowView;
    }

    public class ChapterListAdapter extends BaseAdapter {

        public ArrayList<IdeaItem> ideaList;

        public class EmptyClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
            }
        }

        /**
         * Repeated taps inside the quick-click window return here, so neither the dialog, the
         * detail page nor the analytics events below fire.
         */
        private void handleItemClick(final IdeaItem item, int position) {
            if (Util.inQuickClick()) {
                return;
            }
            if (item.isPrivate()) {
                final boolean hadRemark = !item.isPrivate();
                // Captured when the dialog opens, so the submit callback compares against the
                // remark the item had before editing.
                final boolean oldEmpty = TextUtils.isEmpty(item.getRemark());

                String summary = item.getSummary();
                String remark = item.getRemark();
                boolean hasBook = bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0;
                Bundle args = IdeaDialog.createArguments(summary, remark,
                        true, hasBook);
                sendBundle(BookBrowserFragment.this, args);
                setPendingCallback(BookBrowserFragment.this, new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
                    @Override
                    public void onSubmit(String remark, String summary, boolean isPrivate) {
                        // Submit does nothing unless the new remark is empty, differs from the
                        // stored one, or the privacy flag changed.
                        if (TextUtils.isEmpty(remark) || !remark.equals(item.getRemark()) || item.isPrivate() != isPrivate) {
                            // Items reaching this branch must be LocalIdeaBean instances, or this
                            // cast throws ClassCastException.
                            LocalIdeaBean ideaBean = (LocalIdeaBean) item;
                            ideaBean.summary = summary;
                            ((LocalIdeaBean) ideaBean).style = System.currentTimeMillis();
                            boolean newEmpty = TextUtils.isEmpty(remark);
                            // Percent ideas are persisted through PercentIdeaDao, all others
                            // through the book controller; noteType is 1 for private and 2
                            // otherwise.
                            if (item.isPercent()) {
                                ((PercentIdeaBean) item).noteType = isPrivate ? 1 : 2;
                                ((PercentIdeaBean) item).style = System.currentTimeMillis();
                                ((PercentIdeaBean) item).remark = remark;
                                PercentIdeaDao.getShared().insert((PercentIdeaBean) item);
                            } else {
                                ((BookHighLight) item).mIdea.noteType = isPrivate ? 1 : 2;
                                bookController.addIdea((LocalIdeaBean) item, remark);
                            }

                            // Only highlight items need their on-page highlight redrawn.
                            if (item instanceof BookHighLight) {
                                getIdeaManager(BookBrowserFragment.this).refreshHighlight((BookHighLight) item);
                            }

                            // In this case only a re-layout happens; upload, handleBookClose and
                            // onIdeaChanged are all skipped.
                            if (!hadRemark && isPrivate) {
                                layoutCore.applyConfigChange();

                                return;
                            }

                            if (isPrivate) {
                                getIdeaManager(BookBrowserFragment.this).uploadSave((LocalIdeaBean) item, true, null);
                                // Remote sync runs only when the new remark is non-empty.
                                if(!newEmpty) {
                                    getIdeaManager(BookBrowserFragment.this).syncRemote((LocalIdeaBean) item, false);
                                }

                                if (item instanceof PercentIdeaBean) {
                                    getIdeaManager(BookBrowserFragment.this).updatePercentIdea((PercentIdeaBean) item, 2);
                                }
                            } else {
                                // needTips is true when a remark goes from empty to non-empty, or
                                // when hadRemark is false; uploadSave receives its negation.
                                boolean needTips = (oldEmpty && !newEmpty) || !hadRemark;
                                getIdeaManager(BookBrowserFragment.this).uploadSave((LocalIdeaBean) item, !needTips, null);
                                if (item instanceof PercentIdeaBean && !hadRemark) {
                                    getIdeaManager(BookBrowserFragment.this).updatePercentIdea((PercentIdeaBean) item, 1);
                                }
                            }
                            handleBookClose(BookBrowserFragment.this);
                            onIdeaChanged(BookBrowserFragment.this, remark, summary, isPrivate);
                        }
                    }
                },args));
                IdeaDialog adManager = getAdManagerOf(BookBrowserFragment.this);
                adManager.show();
                // The dismiss runs right after the dialog is shown.
                mControl.dissmiss(900000002);
            } else {
                // Non-private ideas open an online detail page, and its result comes back under
                // request code 4099.
                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                if (item.isOrthersIdea()) {
                    try {
                        String id = item.getId();
                        // The unique value is URL-encoded as UTF-8 before it goes into the format
                        // string. UTF-8 is always supported, but if encoding did throw, the "url"
                        // extra would be missing and the activity would still start.
                        intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA"
                                + id, id, item.getCycleId(), bookController.getBookItem().mBookID + "", URLEncoder.encode(item.getUnique(),"utf-8"))));
                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                } else {
                    try {
                        String id = bookController.getBookItem().mBookID + "";
                        intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OWNER_DETAIL
                                + "&key=BIDEA" + id, id, URLEncoder.encode(item.getUnique(),"utf-8"))));
                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                }
                startActivityForResult(intent, 4099);
                Util.overridePendingTransition(getActivity(),
                        R.anim.push_left_in, R.anim.push_left_out);

            }

            // Both branches reach this point, so every non-throttled click logs these two
            // analytics events.
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("idear id", item.getId());
            param.put("pca", "readingMenu");
            BEvent.event("contEntra_user", param);

            ArrayMap<String, String> exts = new ArrayMap<String, String>();
            exts.put("page_type", "reading");
            exts.put("page_name", "书籍阅读页");
            exts.put("page_key", bookController.getBookItem().mBookID + "");
            exts.put("cli_res_type", "note");
            exts.put("cli_res_name", "想法");
            exts.put("block_type", "window");
            exts.put("block_name", "想法弹窗");
            exts.put("cli_res_pos", position + "");
            exts.put("cli_res_id", item.getId());
            BEvent.clickEvent(exts, true, null);
        }

        /**
         * Only the avatar gets a listener; ItemClickListener receives the text views so it can
         * update them.
         */
        private void bindClickListener(ImageView avatarView, TextView likeCountText, TextView countAnimText, IdeaItem item, int position) {

            avatarView.setOnClickListener(new ItemClickListener(this, avatarView, item, likeCountText, countAnimText, position));
        }

        /**
         * Default avatar set here covers rows whose image has not loaded yet. The setTag call lets
         * a recycled convertView return this holder.
         */
        private void initHolder(ViewHolder holder, View convertView) {
            holder.actionContainer = (ViewGroup) convertView
                    .findViewById(R.id.layoutRoot);
            holder.countView2 = (TextView) convertView
                    .findViewById(R.id.tv_user);

            holder.avatarView = (AnimateCircleImageView) convertView
                    .findViewById(R.id.iv_avatar);

            holder.arrowIcon = (ImageView) convertView
                    .findViewById(R.id.iv_permission);

            holder.likeCountText = (TextView) convertView
                    .findViewById(R.id.tv_up);
            holder.arrowView = (ImageView) convertView
                    .findViewById(R.id.iv_up);

            holder.vipIcon = (ImageView) convertView
                    .findViewById(R.id.iv_vip);

            holder.authorView = (TextView) convertView
                    .findViewById(R.id.tv_level);

            holder.authorIcon= (ImageView) convertView
                    .findViewById(R.id.iv_author);

            holder.countView = (TextView) convertView
                    .findViewById(R.id.tv_content);

            holder.dividerView = convertView
                    .findViewById(R.id.divide_line);

            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tv_count_anim);

            Bitmap defaultAvatar = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawable = new DrawableCover(getActivity(), null, defaultAvatar,null,-1);
            holder.avatarView.setImageDrawable(drawable);

            convertView.setTag(holder);
        }

        private void loadAvatar(final ViewHolder holder, IdeaItem item) {
            final String imgurl;
            if(item.isOrthersIdea()){
                imgurl = item.getUserIcon();
            }else{
                imgurl = Account.getInstance().getUserIcon();
            }
            String frameUrl = item.isOrthersIdea()? item.getUserAvatarUrl() : AvatarFrameManager.getInstance().
                    loadFrameInfo().frameInfo;
            // tagText records which image this row expects, and the response check below relies on
            // it.
            holder.tagText = PATH.getUsrHeadPicPath(imgurl);
            // Reset to the default first so a recycled row never keeps the previous item's avatar.
            holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
            holder.avatarView.setFrame(frameUrl);
            // No request for an empty URL, or for the user's own idea while logged out; the
            // default image stays.
            if (StringUtils.isNullString(imgurl)
                    || (!item.isOrthersIdea() && !Account.getInstance().isLogin())) {
                return;
            }

            VolleyLoader.getInstance().get(imgurl, holder.tagText, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean immediate) {
                    // Drops responses for an earlier item whose cache key no longer matches this
                    // recycled row, as well as invalid bitmaps.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder.tagText)) {
                        holder.avatarView.setImageBitmap(response.mBitmap);

                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            });

        }

        /**
         * Synchronized so concurrent callers cannot interleave changes to ideaList. A null list
         * clears the data. Type 1, or no existing data, replaces the list with a shallow copy of a
         * non-empty list. Any other type appends only the items Util.getDifferent returns. An
         * empty list with type 1 or no existing data leaves ideaList unchanged.
         */
        public synchronized void updateList(ArrayList<IdeaItem> list, int type) {
            //判断是否有数据，做筛选
            if (list != null) {
                if ((ideaList != null) && (ideaList.size() != 0) && (type != 1)) {
                    // The clone keeps later changes to the caller's list from reaching this
                    // adapter.
                    ideaList.addAll(Util.getDifferent(ideaList, (ArrayList) list.clone()));
                } else if (list.size() > 0) {
                    ideaList = (ArrayList<IdeaItem>) list.clone();
                }
            } else {
                ideaList = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return ideaList == null ? 0 : ideaList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the IdeaItem; callers must index ideaList.
            return position;
        }
    }

}
