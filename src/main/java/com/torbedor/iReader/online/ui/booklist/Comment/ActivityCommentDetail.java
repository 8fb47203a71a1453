/*
 * Shows one book-list comment with its paged replies and lets the user reply to it, like it or
 * delete it. onCreate reads the intent extras before the base setup, setContentLayout binds the
 * views through initViews, and createAdapter builds a CommentAdapter. requestPage fetches a page
 * through BookListApi, and onDataResponse parses it, fills the header through showComment and
 * appends the replies. ReplyTarget records which comment or reply the next reply is addressed to,
 * and every change to it is mirrored into mReplenishContainer with setParentId. When the comment
 * is missing or deleted, bookListId becomes INVALIDATE and the screen switches to an empty
 * placeholder; finish returns the counts and the delete flag to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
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
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import zalverel.comment.CommentAdapter;
import booklist.comment.CommentItem;
import booklist.comment.CommentReply;
import app.util2.BitmapUtils;
import zalverel.http2.HttpEventListener;
import zalverel.booklist.BaseListAdapter;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListJsonParser;
import zalverel.booklist.BookListUtils;
import zalverel.cloudnav.BookListNavigator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentDetail extends AbsActivityDetailLoadMore {
	/**
	 * Marker written into bookListId when the server returns no comment or a delete succeeds; it
	 * is also passed to mReplenishContainer, so actions there carry it instead of the real list
	 * id.
	 */
	public static final String INVALIDATE = "invalidate";

	/** 补充书籍布局container */
	public ViewReplenishContainer mReplenishContainer;

	/** 评论id */
	public String mCommentId;

	/** 图书榜单名称 */
	public String mBookListName;

	/** 评论头像 */
	public AvatartFrameView mAvatar;

	/** 评论 昵称 */
	public TextView mName;

	/** 评论时间 */
	public TextView mTime;

	/** 评论内容 */
	public TextView mContent;

	/** 评论数 */
	public TextView mCommentNum;

	/** 评论 点赞数 **/
	public TextView mLikeCount;

	/** 来源 */
	public TextView mFromBookList;

	/** 空情况view */
	public TextView mDefaultView;

	/** 空情况时显示的占位布局 */
	public View mPlaceHolderView;

	/** 评论详情布局 */
	public LinearLayout mCommentDetailItem;
	/**
	 * Header row above the comment body: a tap opens the reply input, and a long press offers
	 * delete when the comment belongs to the logged-in user.
	 */
	public LinearLayout mLayoutHeadTop;


	/**
	 * Set from each successful response and null until then; while it is null, liking, deleting
	 * and the finish result are all skipped.
	 */
	public CommentItem mCommentItem;

	/**
	 * Created in onCreate, so no click handler that touches it may run before onCreate has
	 * finished.
	 */
	public ReplyTarget mReplyTarget;

	/**
	 * Only "yes", in any case, shows the replenish input; a missing extra (null) hides it.
	 */
	public String mCanAdd;

	/** 是否显示来源书单 */
	public String mIsShowTitle = "false";

	/**
	 * Becomes "true" only after a successful delete and is returned by finish as the "isDelete"
	 * extra.
	 */
	public String mIsDelete = "false";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mReplenishContainer is used right after super.onCreate, so the base onCreate must
		// already have run setContentLayout and initViews. The extras are read first because
		// initViews uses bookListId, mBookListName and mCanAdd.
		Intent intent = getIntent();
		mCommentId = intent.getStringExtra("commentId");
		mBookListName = intent.getStringExtra("bookListName");
		bookListId = intent.getStringExtra("bookListId");
		mCanAdd = intent.getStringExtra("canAdd");
		// A missing extra stores null over the "false" default; showComment treats null like
		// "false".
		mIsShowTitle = intent.getStringExtra("isShowTitle");

		super.onCreate(savedInstanceState);
		// The target starts at the comment itself, so a reply sent before any reply is chosen goes
		// to the top-level comment.
		mReplyTarget = new ReplyTarget();
		mReplyTarget.parentId = mCommentId;
		mReplenishContainer.setParentId(mReplyTarget.parentId);
	}


	private void initViews() {

		mAvatar = (AvatartFrameView) findViewById(R.id.comment_avatar_iv);
		// The default avatar stays until Volley delivers a valid bitmap for this user.
		mAvatar.setImageResource(R.drawable.profile_default_avatar);
		mName = (TextView) findViewById(R.id.comment_name_tv);
		mTime = (TextView) findViewById(R.id.comment_time_tv);
		mContent = (TextView) findViewById(R.id.comment_content_tv);
		mCommentNum = (TextView) findViewById(R.id.comment_num_tv);
		mLikeCount = (TextView) findViewById(R.id.comment_like_num_tv);
		mFromBookList = (TextView) findViewById(R.id.from_booklist_name_tv);
		mPlaceHolderView = findViewById(R.id.booklist_channel_no_net);
		mDefaultView = (TextView) findViewById(R.id.default_tv);
		mCommentDetailItem = (LinearLayout) findViewById(R.id.booklist_comment_detail_item);
		mLayoutHeadTop = (LinearLayout) findViewById(R.id.comment_detail_head_top_ll);
		mReplenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
		mReplenishContainer.setBookListIdAndName(bookListId, mBookListName);
		// The literal is on the left, so a null mCanAdd falls through to GONE instead of throwing.
		if ("yes".equalsIgnoreCase(mCanAdd)) {
			mReplenishContainer.setReplenishVisibility(View.VISIBLE);
		} else {
			mReplenishContainer.setReplenishVisibility(View.GONE);
		}
		mCommentDetailItem.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
	}

	@Override
	public void requestPage(int currentPageIndex, HttpEventListener listener) {
		BookListApi api = new BookListApi();
		// The page index is passed on unchanged together with the caller's listener.
		api.getCommentDetail(mCommentId, currentPageIndex, listener);
	}

	@Override
	public void onDataResponse(Object data) {
		if (data != null) {
			String response = (String) data;
			try {
				JSONObject object = new JSONObject(response);
				// getString throws if "msg" is absent, and a missing "body" fails on the next
				// call; both end in the catch below, leaving the screen as it was.
				String msg = object.getString("msg");
				if ("OK".equalsIgnoreCase(msg)) {
					JSONObject body = object.optJSONObject("body");
					CommentItem item = BookListJsonParser.parseComment(body.optJSONObject("cmnt"));
					mCommentItem = item;
					// An OK response without a comment switches to the empty state: the list id is
					// invalidated, the header and list are cleared, and the placeholder shows the
					// no-comment text.
					if (mCommentItem == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bookListId = INVALIDATE;
								mBookListName = "";
								mCommentDetailItem.removeAllViews();
								listView.setAdapter(null);
								listView.setVisibility(View.GONE);
								mDefaultView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
								mPlaceHolderView.setVisibility(View.VISIBLE);
								mReplenishContainer.setBookListIdAndName(bookListId, mBookListName);
							}
						});
						return;
					}
					// The total comes from the comment's replyCount, not from this page: with
					// replyCount 25 and ten replies returned, totalCount is 25 and
					// updateLoadedCount receives 10.
					totalCount = mCommentItem.replyCount;
					showComment(item);
					// A missing reply_list changes nothing, while an empty one marks the end of
					// the list.
					JSONArray reList = body.optJSONArray("reply_list");
					if (reList != null) {
						if (reList.length() == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showEndOfList();
								}
							});
						} else {
							// The thread is parsed from the whole body; the adapter keeps the
							// thread, and only its children are appended as rows and counted.
							CommentReply mCommentReply = BookListJsonParser.parseCommentThread(body);
							ArrayList<CommentReply> replyArr = mCommentReply.children;
							((CommentAdapter) adapter).addCommentThread(mCommentReply);
							if (replyArr != null) {
								appendItems(replyArr);
								updateLoadedCount(replyArr.size());
							}
						}
					}
				}
			} catch (Exception e) {
				// 解析失败时忽略
			}
		}
	}

	/**
	 * All view work runs inside runOnUiThread, so it is applied on the UI thread whichever thread
	 * calls this.
	 */
	private void showComment(final CommentItem commentItem) {
		runOnUiThread(new Runnable() {
			@SuppressLint("SetTextI18n")
			@Override
			public void run() {
				if (commentItem != null) {
					// The source line and its click-through to the book list appear only when the
					// caller passed "true".
					if ("true".equalsIgnoreCase(mIsShowTitle)) {
						mFromBookList.setVisibility(View.VISIBLE);
						mFromBookList.setText(APP.getString(R.string.booklist_detail_from) + ":" + mBookListName);
						mFromBookList.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BookListNavigator.openBookList(ActivityCommentDetail.this, bookListId);
							}
						});
					}
					mName.setText(commentItem.userNick);
					mTime.setText(BookListUtils.toDateOnly(commentItem.time));
					mContent.setText(commentItem.getContent());
					mCommentNum.setText("" + commentItem.replyCount);
					mLikeCount.setText("" + commentItem.likeCount);
					// The save directory plus the user id forms both the cache path and the tag
					// that later responses are checked against.
					final String imagePath = PATH.getImageSaveDir() + commentItem.userId;
					mAvatar.setTag(R.id.bitmap_str_key, imagePath);
					VolleyLoader.getInstance().get(commentItem.userId, imagePath,
							new ImageListener() {
								// Load errors are ignored, so the default avatar stays.
								@Override
								public void onErrorResponse(ErrorVolley error) {

								}

								@Override
								public void onResponse(ImageContainer imageContainer,
													   boolean isImmediate) {
									// An invalid bitmap is dropped, and the current image is kept.
									if (BitmapUtils
											.isBitmapInvalid(imageContainer.mBitmap)) {
										return;
									}
									// Only a response whose cache key still equals the tag is
									// applied, so a late response for an earlier avatar request
									// cannot overwrite the current one.
									if (imageContainer.mCacheKey.equals(mAvatar
											.getTag(R.id.bitmap_str_key))) {
										mAvatar.setImageBitmap(imageContainer.mBitmap);
									}
								}
							});
					// The frame is set straight away and does not wait for the bitmap.
					mAvatar.setFrame(commentItem.avatarFrame);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This check does not look at requestCode, so any result code of 1 is treated as returned
		// books.
		if (resultCode == 1) {
			// 成功获取书籍列表
			mReplenishContainer.addBookFromIntent(data);
		}
		// The login result is passed on as success only when the result is RESULT_OK.
		if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
			mReplenishContainer.onLoginResult(resultCode == RESULT_OK);
		}
		// super runs last, after the container has taken the data.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
		super.onCustomMultiWindowChanged(isInMultiWindowMode);
		// The guard covers calls that arrive before initViews has assigned the container.
		if (mReplenishContainer != null) {
			mReplenishContainer.setSoftKeyboardEnabled(isInMultiWindowMode);
		}
	}

	public void decreaseCommentCount() {
		runOnUiThread(new Runnable() {
			@SuppressLint("SetTextI18n")
			@Override
			public void run() {
				if (mCommentItem != null) {
					// The count never goes below zero: 3 becomes 2, and 0 stays 0.
					mCommentItem.replyCount = mCommentItem.replyCount - 1 < 0 ? 0 : mCommentItem.replyCount - 1;
					mCommentNum.setText("" + mCommentItem.replyCount);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The keyboard is resumed and suspended in step with the activity, matching onPause below.
		if (mReplenishContainer != null)
			mReplenishContainer.resumeSoftKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mReplenishContainer != null)
			mReplenishContainer.suspendSoftKeyboard();
	}


	@Override
	public void setContentLayout() {
		setContentView(R.layout.booklist_comment_detail);
		// initViews must run right after setContentView, because findViewById needs the inflated
		// layout.
		initViews();
	}

	@Override
	public BaseListAdapter createAdapter() {
		// The adapter takes bookListId as it is at creation time, so later INVALIDATE updates do
		// not reach it.
		adapter = new CommentAdapter(this, null, "", bookListId);
		return adapter;
	}

	@Override
	public void setupScrollListener() {
		super.setupScrollListener();
		// Both the count and the header row open a reply to the top-level comment, not to a reply.
		mCommentNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReplyInput();
			}
		});
		mLayoutHeadTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReplyInput();
			}
		});

		mLikeCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BookListApi api = new BookListApi();
				// Only the HTTP_EVENT_ON_FINISH_STRING event is handled; any other event tag,
				// including errors, ends without feedback.
				api.likeComment(bookListId, mCommentId, new HttpEventListener() {

					@Override
					public void onHttpEvent(int tag, Object obj) {
						if (tag == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {

							if (obj != null) {
								String response = (String) obj;
								try {
									JSONObject object = new JSONObject(response);
									String msg = object.getString("msg");
									if ("OK".equalsIgnoreCase(msg)) {
										APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
										// The count update is posted through mLikeCount so that it
										// runs where the view can be changed.
										mLikeCount.post(new Runnable() {
											@SuppressLint("SetTextI18n")
											@Override
											public void run() {
												if (mCommentItem != null) {
													// The pre-increment already adds one, so 4 becomes
													// 5; the assignment stores that same value.
													mCommentItem.likeCount = ++ mCommentItem.likeCount;
													mLikeCount.setText("" + mCommentItem.likeCount);
												}
											}
										});
									} else {
										String code = object.getString("code");
										// Of the failure codes, only "31201" shows the
										// already-liked message; any other code ends silently.
										if (code.equalsIgnoreCase("31201")) {
											APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
										}
									}
								} catch (Exception e) {
									// A response that cannot be parsed shows the same
									// already-liked message.
									APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
								}
							}

						}
					}
				});
			}
		});

		mLayoutHeadTop.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The long press is consumed in every case, even when no dialog appears.
				if (mCommentItem == null) {
					return true;
				}
				// BookListUtils.equalsNonEmpty compares the comment's userName with the account's;
				// only a match opens the delete dialog.
				if (BookListUtils.equalsNonEmpty(mCommentItem.userName, Account.getInstance().getUserName())) {
					showDeleteDialog(mCommentItem);
				}
				return true;
			}
		});
	}


	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
	}

	private void openReplyInput() {
		// Each open points the target back at the comment and the container's parent id at
		// mCommentId; position keeps its last value.
		mReplenishContainer.openReplenishInput(true, true);
		mReplyTarget.parentId = mCommentId;
		mReplenishContainer.setParentId(mReplyTarget.parentId);

		mReplyTarget.type = ReplyTarget.TYPE_COMMENT;
	}

	public void showReplyInput(CommentReply reply, int pos) {
		// Points the next reply at this reply, keeps its list position, and shows "reply" plus the
		// nickname as the input hint.
		mReplyTarget.parentId = reply.id;
		mReplyTarget.type = ReplyTarget.TYPE_REPLY;
		mReplyTarget.position = pos;
		mReplenishContainer.setParentId(mReplyTarget.parentId);
		mReplenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply) + " " + reply.userNick);
		mReplenishContainer.openReplenishInput(true, true);
	}

	private void resetReplyInput() {
		// Sends the target back to the comment, clears the typed text and restores the default
		// hint.
		mReplyTarget.reset();
		mReplenishContainer.setEtvText("");
		mReplenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));

	}

	public void showDeleteDialog(final CommentItem item) {
		// The dialog has one entry keyed 1; deleteComment runs only when the clicked item's id is
		// 1.
		Map<Integer, String> options = new ArrayMap<Integer, String>();
		options.put(1, APP.getString(R.string.local_item_delete));
		mListDialogHelper = new ListDialogHelper(this, options);
		OnZYItemClickListener clickListener = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
				int itemId = (int) id;
				mListDialogHelper.updateView(position);
				if (itemId == 1) {
					deleteComment(item);
				}
			}
		};
		mListDialogHelper.buildDialogSys(this, clickListener).show();
	}

	public void deleteComment(CommentItem item) {
		if (item != null) {
			// The delete request is sent only when the comment has added books, and it removes the
			// first one from the list; a comment without books starts no request.
			if (item.additionBooks != null && item.additionBooks.size() > 0) {
				String bookId = item.additionBooks.get(0).mBookId;
				BookListApi api = new BookListApi();
				api.removeSuppositionalBook(bookListId, bookId, new HttpEventListener() {
					@Override
					public void onHttpEvent(int tag, Object obj) {
						switch (tag) {
							case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
								if (obj != null) {
									try {
										JSONObject object = new JSONObject((String) obj);
										// Code 0 means success; any other code shows the server's
										// "msg" text.
										if (object.getInt("code") == 0) {
											APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
											// The flag is set before the UI is cleared, so a
											// finish after this point reports the delete.
											mIsDelete = "true";
											// The reset matches the empty state in onDataResponse,
											// but it is posted to APP's current handler.
											APP.getCurrHandler().post(new Runnable() {
												@Override
												public void run() {
													bookListId = INVALIDATE;
													mBookListName = "";
													mCommentDetailItem.removeAllViews();
													listView.setAdapter(null);
													listView.setVisibility(View.GONE);
													mDefaultView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
													mPlaceHolderView.setVisibility(View.VISIBLE);
													mReplenishContainer.setBookListIdAndName(bookListId, mBookListName);
												}
											});
										} else {
											APP.showToast(object.getString("msg"));
										}
									} catch (JSONException e) {
										LOG.e(e);
										APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
									}
								} else {
									APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
								}
								break;
							// A network error shows the failure toast; other event tags are
							// ignored.
							case PluginRely.HTTP_EVENT_ON_ERROR:
								APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
								break;
						}
					}
				});
			}
		}
	}

	@Override
	public void finish() {
		// Without a loaded comment, no result is set and the caller gets the default result.
		if (mCommentItem == null) {
			super.finish();
			return;
		}
		Intent data = new Intent();
		data.putExtra("commentCount", mCommentItem.replyCount);
		// "doLike" carries the like count, not a yes/no flag.
		data.putExtra("doLike", mCommentItem.likeCount);
		data.putExtra("commentId", mCommentItem.id);
		data.putExtra("isDelete", mIsDelete);
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * Inner class, not static, so reset can read the activity's mCommentId.
	 */
	public class ReplyTarget {
		public static final int TYPE_COMMENT = 1;
		public static final int TYPE_REPLY = 2;

		public String parentId;
		public int position;
		/**
		 * TYPE_COMMENT means the reply goes to the comment itself; TYPE_REPLY means it goes to the
		 * reply in parentId.
		 */
		public int type = TYPE_COMMENT;//1,代表评论 2,代表回复

		public void reset() {
			position = 0;
			parentId = mCommentId;
			type = TYPE_COMMENT;
		}
	}

	/**
	 * JSON field names for the book id, book name, nickname, author and comment id.
	 */
	public class JsonKeys {
		public static final String KEY_BOOK_ID = "book_id";
		public static final String KEY_BOOK_NAME = "book_name";
		public static final String KEY_NICK_NAME = "nick_name";
		public static final String KEY_AUTHOR = "author";
		public static final String KEY_COMMENT_ID = "cmnt_id";
	}

}
