/*
 * Shared base activity for the book-list detail and edit screens: onCreate runs initAndLoad, which
 * lets the subclass start its requests, finds the replenish footer views, and then either requests
 * the detail or shows the no-network view. More replenish books are paged in by loadMoreListener,
 * which asks requester for page pageNum with the subclass sort type, parses the JSON body and
 * passes the books to appendReplenishBooks and onBooksAdded. The paging state (pageNum, hasMore,
 * loading, addedBookCount, replenishThreshold) is shared by these callbacks, and resetPaging
 * restores it before loading again. The class also handles sharing, opening the add-book screen
 * and the comment count returned by a child activity.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.ListLayoutView;

import java.util.ArrayList;

import booklisthelper.RecommendAdapter;
import booklisthelper.ReplenishAdapter;
import booklisthelper.CommentActionHelper;
import booklisthelper.TextUtil;
import booklisthelper.CommentJsonParser;

import share.ParamSigner;

import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书单详情、编辑书单详情的公共抽象类，主要提供接口
 */
public abstract class AbsActivityDetail extends ActivityBase {

	/**
	 * Key for a boolean extra telling the screen whether sharing is allowed; LOAD_TYPE_FIRST and
	 * LOAD_TYPE_MORE tell a first load apart from a later page.
	 */
	public static final String CAN_SHARE_KEY = "canShare";
	public static final int LOAD_TYPE_FIRST = 1;
	public static final int LOAD_TYPE_MORE = 2;
    /**
     * isBookLimitReached compares the list's total book count against this cap, and startAddBook
     * refuses to open the add screen once it is reached.
     */
    public static final int MAX_BOOK_COUNT = 300;        // 最多可添加的书size
	/**
	 * Detail data of the current list; it stays null until loaded, so share, add-book and the
	 * activity result all check it first.
	 */
	public BeanDetail detail;

	// 加载、分页数据
	public String bookListId;        // 书单id
	/**
	 * Starts at 1 and only advances in appendReplenishBooks, after a page has been appended to
	 * recommendAdapter.
	 */
	public int pageNum = 1;        // 加载书籍第几页参数
	public boolean hasMore = true; // 是否还有更多数据可加载
	/**
	 * Set while a replenish page request is in flight, so repeated load-more triggers don't send a
	 * second request for the same page.
	 */
	public boolean loading;        // 加载pageNum页中

	public ViewLoadMore loadMoreListView;
	public RecommendAdapter recommendAdapter;
	public CommentActionHelper requester;

	public View headerView;
	public TextView userNameTv;
	public TextView updateTimeTv;
	public TextView descTv;
	public TextView bookCountTv;
	public TextView commentNumTv;
	public TextView shareTipTv;
	public TextView tagTv;
	public TextView statusTv;
	public View divideLine;
	public TextView loadingTipTv;
	public ViewCenterDrawableTV addBookTv;

	// 推荐书籍部分
	public View replenishView;
	public TextView replenishTitleTv;
	public LinearLayout replenishTitleLayout;
	public TextView rightContentTv;
	public ListLayoutView replenishListView;
	public TextView hotTv;
	public RelativeLayout loadMoreLayout;//查看更多layout
	public ReplenishAdapter replenishAdapter;
	//添加剩余书籍
	public ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
            if (!hasMore) {
                return;
            }
			if (loading) {

			} else {
				loading = true;
				requester.requestReplenishBooks(bookListId, pageNum, getSortType(), new HttpEventListener() {
					@Override
					public void onHttpEvent(int tag, Object obj) {
						// Tag 0 is handled as a network failure: the list shows its no-network
						// state and loading is cleared so the user can retry.
						if (tag == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadMoreListView.setNoNet();
									loading = false;
								}
							});
						} else if (tag == 5) {
							// Tag 5 carries the response body as a String; a null body, a msg
							// other than "OK", an unparsable list or any exception all end in
							// onLoadFailed, which only clears loading and leaves hasMore and
							// pageNum unchanged.
							if (obj == null) {
								onLoadFailed(AbsActivityDetail.this);
								return;
							}
							JSONObject json = null;
							JSONArray books = new JSONArray();
							try {
								String s = (String) obj;
								json = new JSONObject(s);
								books = new JSONArray();
								if ("OK".equalsIgnoreCase(json.getString("msg"))) {
									books = json.getJSONArray("body");
									if(books!=null){
                                        // An empty body array means the server has no more books,
                                        // so paging stops and the collected replenish section is
                                        // shown.
                                        if(books.length()==0){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hasMore = false;
                                                    showReplenishBooks();
                                                    loading = false;
                                                }
                                            });
                                        } else {
											final ArrayList books1 = CommentJsonParser.parseBooks(books);
											if (books1 == null || books1.size() <= 0) {
												onLoadFailed(AbsActivityDetail.this);
												return;
											} else {
												// The append is posted to the handler and the count
												// update to runOnUiThread; onBooksAdded then decides
												// from the new running total whether paging
												// continues.
												appendReplenishBooks(books1);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														onBooksAdded(books1.size());
														loading = false;
													}
												});
											}
										}
									} else {
										onLoadFailed(AbsActivityDetail.this);
									}
								} else {
									onLoadFailed(AbsActivityDetail.this);
								}
							} catch (Exception e) {
								onLoadFailed(AbsActivityDetail.this);
							}
						}
					}
				});
			}
		}
	};
	public TextView loadMoreTextTv;
	public View noNetView;
    // 推荐书籍部分
    public ViewCenterDrawableTV replenishEmptyView;
	/**
	 * addedBookCount adds up the books appended since the last reset, and paging ends once it
	 * reaches replenishThreshold.
	 */
	public int totalBookNum;
	public int addedBookCount = 0;    // 监听加载本页加完书籍数
	public int replenishThreshold;    // 结束加载阈值
	/**
	 * Shared click handler for the no-network view and the "load more" row, so both hand off to
	 * the subclass through onLoadMoreClick.
	 */
	public View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onLoadMoreClick(v);
		}
	};

	public abstract void onLoadMoreClick(View v);


	public abstract void requestReplenish();

	public abstract void requestDetail();

	public abstract String getSortType();

	/**
	 * DeviceInfor.getNetType returning -1 is treated as no connection: the no-network view is
	 * shown and the onNoNet hook runs instead of the detail request. noNetView must already be
	 * found, which initAndLoad ensures.
	 */
	public void refreshData() {
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            noNetView.setVisibility(View.VISIBLE);
            onNoNet();
        } else {
            requestDetail();
        }
    }

	// 加载失败时清除加载中标记
	public static void onLoadFailed(final AbsActivityDetail absActivityDetail) {
		absActivityDetail.clearLoadingFlag();
	}

	private void clearLoadingFlag() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = false;
			}
		});
	}

	/**
	 * Empty hook that subclasses can override to react when refreshData finds no network.
	 */
	public void onNoNet() {

	}

	/*
	拿到书单书籍数据后显示
	 */
    public void showReplenishBooks() {
		if(detail!=null){
			if(detail.mReplenishBookList!=null && detail.mReplenishBookList.size()>0){
				replenishAdapter = new ReplenishAdapter(this,detail.mReplenishBookList,bookListId,detail.mBeanUpdate.mName,detail.mBeanUpdate.mCanAdd);
				replenishListView.setAdapter(replenishAdapter);
				replenishAdapter.notifyDataSetChanged();
				int comNum = detail.mBeanUpdate.mTotalRepNum;
				// The extra "load more" row is added only when the total replenish count is above
				// 3. For example, mTotalRepNum 10 adds a row labelled with 10; a total of 3 adds
				// nothing.
				if(comNum >3 ){
					loadMoreLayout = addLoadMoreItem(replenishListView,comNum);
                }
				// The old footer is removed before replenishView is added, so the list never holds
				// two footers at once.
				loadMoreListView.removeFooter();
				replenishEmptyView.setVisibility(View.GONE);
				loadMoreListView.addFooterView(replenishView);
				loadMoreListView.setHasAddBooksFootView(true);
			} else {
				if(this instanceof ActivityDetailEdit){
					loadMoreListView.removeFooter();
					replenishEmptyView.setVisibility(View.VISIBLE);
					loadMoreListView.addFooterView(replenishView);
				}
			}
		}
	}

	/**
	 * Inflates the load-more row at 45dp high, sets its text from the format string and bookNum
	 * through IMenu.file2ShelfHTML, appends it to group, and wires it to loadMoreClickListener.
	 */
	public RelativeLayout addLoadMoreItem(ViewGroup group, int bookNum) {
		RelativeLayout layout = (RelativeLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.booklist_detail_item_load_more, null);
		TextView textView = (TextView)layout.findViewById(R.id.click_load_more_tv);
		String mLoadMoreCount = APP.getString(R.string.booklist_detail_load_more);
		String title = IMenu.file2ShelfHTML(mLoadMoreCount,bookNum);
		textView.setText(title);
		group.addView(layout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(APP.getAppContext(), 45)));
		layout.setOnClickListener(loadMoreClickListener);
		return layout;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAndLoad();
	}

	/**
	 * Final so subclasses can't change the order. findReplenishViews must run before
	 * bindNoNetListener and refreshData, because both use noNetView, which it looks up.
	 */
	public final void initAndLoad() {
		requestReplenish();
		findReplenishViews();

		bindNoNetListener();
		refreshData();
	}
	/**
	 * The share event is logged before the fast-click guard, so every tap is counted, even those
	 * that are then ignored.
	 */
	public void shareBookList(){
		ArrayMap<String,String> map = new ArrayMap<>();
		map.put("id",bookListId);
		map.put("pos","bklist");
		BEvent.event("share",map);
		if(TextUtil.isFastClick()) return;
		// Checks run in order: a list with status "check" or one that isn't public can't be
		// shared. The share needs at least one book, because the first book's cover becomes the
		// share image.
		if(detail != null && "check".equalsIgnoreCase(detail.mStatus)){
			APP.showToast(R.string.booklist_detail_share_prompt);
			return;
		}
		if(detail != null && !"public".equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)){
			APP.showToast(R.string.booklist_share_not_support);
		return;
		}
		if(detail != null && detail.mDetailBookList!=null && detail.mDetailBookList.size()>0){
			BeanDetailBook bookDetailData = (BeanDetailBook) detail.mDetailBookList.get(0);
		if(bookDetailData != null) {
			// The link carries the list id twice, once right after the base URL and once as the id
			// parameter, with act=share; URL.appendURLParam then adds the common parameters.
			String targetUrl = URL.URL_BOOKLIST_SHARE + detail.mBeanUpdate.mId + "&id=" + detail.mBeanUpdate.mId + "&act=share";
			JSONObject json = null;
			json = TextUtil.buildShareObject(APP.getString(R.string.my_booklist_my) + ":" + detail.mBeanUpdate.mName, detail.mBeanUpdate.mDescription, URL.appendURLParam(targetUrl), bookDetailData.mBookCoverUrl);
			ParamSigner signer = new ParamSigner();
			Share.getInstance().shareWeb(this, json, signer);
		} else {
			APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
		}
    } else {
		// When detail is null, the earlier checks are skipped and this branch shows the
		// network-error toast.
		if(detail == null){
			APP.showToast(R.string.tip_net_error);
		} else if(detail.mDetailBookList==null || detail.mDetailBookList.size()==0){
			APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
		}
	}
	     
 }

	/**
	 * Looks up the list and the no-network view in the activity layout, and inflates the replenish
	 * footer separately, since it is only attached to the list later by showReplenishBooks. The
	 * edit screen gets a title with no padding and a visible divider.
	 */
	public void findReplenishViews() {
		loadMoreListView = (ViewLoadMore) findViewById(R.id.listView_lv);

		replenishView = View.inflate(getApplicationContext(), R.layout.booklist_detail_replenish_part, null);
		rightContentTv = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
		replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
		replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
		replenishTitleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
		hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
		divideLine = (View)replenishView.findViewById(R.id.divide_line);
		replenishEmptyView = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);

		replenishTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));
		noNetView = findViewById(R.id.booklist_channel_no_net);
		if(this instanceof ActivityDetailEdit){
			replenishTitleLayout.setPadding(0,0,0,0);
			divideLine.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Field names for comment JSON objects.
	 */
	public class CommentKeys {
		public static final String AUTHOR = "author";
		public static final String BOOK_ID = "book_id";
		public static final String CMNT_ID = "cmnt_id";
		public static final String NAME = "name";
		public static final String NICK_NAME = "nick_name";
		public static final String LIKE_NUM = "like_num";;
	}
	/**
	 * Field names for book-list JSON objects.
	 */
	public class BookListKeys {
		public static final String DESCRIPTION = "description";
		public static final String TOTAL_COUNT = "total";
		public static final String USER_NAME = "user_name";
		public static final String USER_LEVEL = "user_level";
		public static final String CAN_ADD = "can_add";
		public static final String IS_PUBLIC = "is_public";
		public static final String LIKABLE = "likable";
		public static final String FAV_NUM = "fav_num";
		public static final String COMMENT_NUM = "comment_num";
		public static final String USER_NICK = "user_nick";
		public static final String ID = "id";
		public static final String BOOKS = "books";
		public static final String UPDATE_TIME = "update_time";
		public static final String FAVORITE_ABLE = "favorite_able";
		public static final String NAME = "name";
		public static final String TOTAL = "total";
		public static final String TYPE = "type";
		public static final String CREATE_TIME = "create_time";
		public static final String LIKE = "like";
		public static final String AVATAR = "avatar";
		public static final String STATUS = "status";
		public static final String ADDITION_BOOKS = "addition_books";
		public static final String TAGS = "tags";
		public static final String COUNT ="count";
	}
	/**
	 * Field names for book JSON objects.
	 */
	public class BookKeys {
		public static final String COVER = "cover";
		public static final String BOOK_TYPE = "book_type";
		public static final String IS_ISBN = "is_isbn";
		public static final String FEE_UNIT = "fee_unit";
		public static final String NAME = "name";
		public static final String COPYRIGHT = "copyright";
		public static final String AUTHOR = "author";
		public static final String READABLE = "readable";
		public static final String IS_REMOVED = "is_removed";
		public static final String ID = "id";
		public static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
		public static final String DESCRIPTION = "description";
		public static final String LIKE = "like";
		public static final String LIKABLE = "likable";
	}

	/**
	 * Adds newCount to the running total and ends paging at the threshold. For example, with
	 * replenishThreshold 20, pages of 12 and then 8 give 20, which is not below 20, so hasMore
	 * turns false and the section is shown. While the threshold is still 0, the first page ends
	 * paging.
	 */
	public void onBooksAdded(int newCount) {
		if (!hasMore) {
			return;
		}
		addedBookCount += newCount;
		if (addedBookCount < replenishThreshold) {
			hasMore = true;
		} else {
			hasMore = false;
			showReplenishBooks();
		}
	}

    /**
     * @return true if book limit has been reached; false otherwise
     */
    public boolean isBookLimitReached() {
        // Precondition: detail is non-null, which startAddBook checks before calling this. The
        // toast is shown here, so callers only need to return.
        if ((detail.mDetailBookList != null) && (detail.mBeanUpdate.getTotalBookCount() >= MAX_BOOK_COUNT)) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    public void startAddBook(int fromSource, int requestCode) {
        if (TextUtil.isFastClick()) {
            return;
        }
        // 书籍详情或书单详情未联网请求完详情
        if (detail == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if(isBookLimitReached()){
            return;
        }
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        // A bookListId that is not numeric is logged and sent as 0 instead of stopping the screen
        // from opening.
        int bookListIdInt = 0;
        try {
            bookListIdInt = Integer.parseInt(bookListId);
        } catch (Exception e) {
            LOG.e(e);
        }
        intent.putExtra("BOOK_LIST_ID", bookListIdInt);
        intent.putExtra("FROM_SOURCE", fromSource);
        intent.putExtra("BOOK_LIST_NAME", detail.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", detail.mBeanUpdate.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }
	/*
    添加推荐书籍
   */
	public void appendReplenishBooks(final ArrayList data) {
		// Posted to the handler so the adapter changes on the UI thread. pageNum advances only if
		// recommendAdapter exists, so without it the same page would be requested again.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (recommendAdapter != null) {
					recommendAdapter.addAll(data);
					recommendAdapter.notifyDataSetChanged();
					pageNum++;
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}
	@Override
	@SuppressLint("SetTextI18n")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 4355 with result data, the detail's comment count is replaced by the
		// returned "commentCount" extra, or kept if the extra is absent. Only the edit screen
		// refreshes its label.
		if (requestCode == 4355) {
			if(data == null) return;
			if (detail == null) {
				return;
			}
			detail.mCommentNum = data.getIntExtra("commentCount", detail.mCommentNum);
			if(this instanceof ActivityDetailEdit){
                if(commentNumTv!=null){
                    commentNumTv.setText("" + detail.mCommentNum);
                }
			}
		}
	}

	/**
	 * Clears all paging state before initAndLoad runs again. Leaving loading set would block every
	 * later load-more request, and a stale addedBookCount would end paging too early.
	 */
	public void resetPaging() {
		pageNum = 1;
		hasMore = true;
		addedBookCount = 0;
		replenishThreshold = 0;
		loading = false;
		initAndLoad();
	}

	public void bindNoNetListener() {
		noNetView.setOnClickListener(loadMoreClickListener);
	}
}
