/*
 * Adapter for the rows of a book list detail screen: each row shows one book's cover, name,
 * author, referee and introduction, and is bound in one of two ways chosen by editMode. In edit
 * mode a row shows or edits the introduction and offers removal, keeping unsaved text in each
 * item's temp draft. In browse mode it shows a collapsible introduction and buttons to add the
 * book to the shelf or to a book list. Covers load asynchronously through VolleyLoader, with a key
 * stored on the image view so late responses for recycled rows are ignored. Removal goes confirm
 * dialog, then server request, then the handler, which updates items and the hosting
 * ActivityDetailEdit on the handler's thread.
 */
package zalverel.booklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.detail.AbsBeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetailBook;
import com.torbedor.iReader.online.ui.booklist.detail.ExpandableTextView;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewEditText;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpEventListener;
import zalverel.http2.HttpRequest;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import app.payment.BookshelfAddHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class BookListDetailAdapter extends BaseListAdapter {
	/**
	 * Converts 13dp to pixels once, at class load, using the application context.
	 */
	public static final int ITEM_PADDING_PX = Util.dipToPixel2(
			APP.getAppContext(), 13);
	public static final int DEFAULT_TYPE = 0;
	/**
	 * When true, getView copies a pending draft (temp.text with temp.flag set) into mBookIntruduce
	 * before binding the row.
	 */
	public boolean editable;
	/**
	 * Fixed at construction; decides which views a row shows and which click handlers bindActions
	 * attaches.
	 */
	public boolean editMode;
	/**
	 * Refreshed from the hosting ActivityDetailEdit in notifyDataSetChanged; in edit mode
	 * STATUS_NORMAR shows the read-only introduction, and any other value shows the edit field.
	 */
	public ActivityDetailEdit.Status status = ActivityDetailEdit.Status.STATUS_NORMAR;
	public Activity activity;
	public ProgressDialogHelper progressDialog;
	public CoverFragmentManager fragmentManager;
	public float density;
	/**
	 * Set through setListType; the value 1 hides the referee line.
	 */
	public int listType;

	/**
	 * Stores the fragment manager and activity used later to open book details, and builds the
	 * progress dialog shown while a book is being added to the shelf.
	 */
	public BookListDetailAdapter(CoverFragmentManager fragmentManager,
			ArrayList<AbsBeanDetail> items, Activity activity, boolean editMode,
			String id) {
		super(activity, items, id);
		this.fragmentManager = fragmentManager;
		this.activity = activity;
		this.editMode = editMode;
		density = APP.getAppContext().getResources().getDisplayMetrics().density;
		progressDialog = new ProgressDialogHelper(this.activity);

	}

	/**
	 * The three overrides below pass straight through to the base adapter, which holds items.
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

	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	/**
	 * Binds one row: reuses or builds the holder, resets the cover to a placeholder, fills the
	 * text views for the current mode, starts the cover load, then rebinds the click handlers.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null root leaves the layout's root parameters unresolved against
			// the list, which is why the InflateParams lint warning is suppressed.
			convertView = inflater.inflate(R.layout.booklist_detail_item, null);
			holder.setCoverImage((ImageView) convertView
					.findViewById(R.id.book_cover_iv));
			holder.setNameView((TextView) convertView
					.findViewById(R.id.book_name_tv));
			holder.setAuthorView((TextView) convertView
					.findViewById(R.id.book_author_tv));
			holder.setRefereeView((TextView) convertView
					.findViewById(R.id.book_referee_tv));
			holder.setLikeNumberView((TextView) convertView
					.findViewById(R.id.book_like_number));
			holder.setIntroduceView((ExpandableTextView) convertView
					.findViewById(R.id.book_intruduce_tv));
			holder.setExpandView((TextView) convertView
					.findViewById(R.id.expand_gather_tv));
			holder.setIntroduceEditView((ViewEditText) convertView
					.findViewById(R.id.book_intruduce_etv));
			holder.setAddToBookshelfView((ViewCenterDrawableTV) convertView
					.findViewById(R.id.book_add_to_bookshelf_tv));
			holder.setAddToBooklistView((TextView) convertView
					.findViewById(R.id.book_add_to_booklist_tv));
			holder.setAddBookLayout((LinearLayout) convertView
					.findViewById(R.id.add_book_ll));
			holder.setBookLayout((LinearLayout) convertView
					.findViewById(R.id.book_ll));
			// The holder rides on the row's tag so a recycled row skips all the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind starts from a fresh DrawableCover on the placeholder bitmap, so a recycled
		// row does not keep showing the previous book's cover while the new one loads.
		Bitmap bitmap = VolleyLoader.getInstance().get(activity,
				R.drawable.booklist_channel_cover);
		final DrawableCover cover = new DrawableCover(activity, null, bitmap,
				null, -1);
		holder.getCoverImage().setImageDrawable(cover);
		final BeanDetailBook item = (BeanDetailBook) items.get(position);
		// A null item leaves the row with only the placeholder cover set; no text or handlers are
		// bound for it.
		if (item == null) {
			return convertView;
		}
		// Promotes the unsaved draft into the item, so the text the user typed becomes the
		// introduction shown on this bind.
		if (editable && item.temp.flag) {
			item.mBookIntruduce = item.temp.text;
		}

		holder.getNameView().setText(PATH.getBookNameNoQuotation(item.mBookName));
		String authorText = String.format(APP.getString(R.string.booklist_author_format), item.mAuthor);
        holder.getAuthorView().setText(Html.fromHtml(authorText));

		if (this.listType == 1) {
			holder.getRefereeView().setVisibility(View.GONE);
		} else {
			String refereeText = String.format(APP.getString(R.string.booklist_referee_format), item.mReferee);
            holder.getRefereeView().setText(Html.fromHtml(refereeText));
		}
		// Edit mode: no expand control is configured here, and the like-number view is emptied and
		// shown because it serves as the remove control.
		if (isEditMode()) {
			holder.getIntroduceView().setFromDeail(false);
			if (status == ActivityDetailEdit.Status.STATUS_NORMAR) {
				holder.getIntroduceView().setVisibility(View.VISIBLE);
				holder.getIntroduceEditView().setVisibility(View.GONE);
				String intruduceStr = item.mBookIntruduce;
				// An empty introduction shows a write-a-description prompt in the accent color;
				// real text uses the tertiary color, so the two can be told apart.
				if (TextUtils.isEmpty(intruduceStr)) {
					holder.getIntroduceView().setText(
							APP.getString(R.string.booklist_detail_write_description));
					holder.getIntroduceView().setTextColor(APP.getResources()
							.getColor(R.color.color_common_text_accent));
				} else {
					holder.getIntroduceView().setText(intruduceStr);
					holder.getIntroduceView().setTextColor(APP.getResources()
							.getColor(R.color.color_common_text_tertiary));
				}
			} else {
				holder.getAddBookLayout().setVisibility(View.GONE);
				holder.getIntroduceView().setVisibility(View.GONE);
				holder.getIntroduceEditView().setVisibility(View.VISIBLE);
				final String intro = item.mBookIntruduce;
				String cachedText = "";

				// Picks the edit field's text: a set draft flag always wins, otherwise the stored
				// introduction, otherwise "". Example: intro "Good", draft flag true with "Great"
				// gives "Great"; intro "Good" with no draft gives "Good".
				if (TextUtils.isEmpty((intro)) && (!item.temp.flag)) {
					cachedText = "";
				} else if (TextUtils.isEmpty((intro)) && (item.temp.flag)) {
					cachedText = item.temp.text;
				} else if ((!TextUtils.isEmpty(intro)) && (item.temp.flag)) {
					cachedText = item.temp.text;
				} else if (!TextUtils.isEmpty(intro)) {
					cachedText = item.mBookIntruduce;
				}
				// Detaching the listener first means any change notification from the setText
				// below cannot reach the listener left by the row's previous item and overwrite
				// that item's draft.
				holder.getIntroduceEditView().setListener(null);
				holder.getIntroduceEditView().clearFocus();
				holder.getIntroduceEditView().setText(cachedText);
				// On press the parent list is asked not to intercept touches, so drags go to the
				// edit field; on release the parent may intercept again. Returning false keeps the
				// field's normal touch handling.
				holder.getIntroduceEditView().setOnTouchListener(
						new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_UP:
									v.getParent()
											.requestDisallowInterceptTouchEvent(
													false);
									
									break;
								case MotionEvent.ACTION_DOWN:
									v.getParent()
											.requestDisallowInterceptTouchEvent(
													true);
									
									break;
								}
								return false;
							}
						});
				// A true Boolean tag on the introduction view moves the cursor to the end of the
				// text; the tag is cleared just after, so it applies to a single bind only.
				if (holder.getIntroduceView().getTag() != null
						&& (Boolean) holder.getIntroduceView().getTag()) {
					if (holder.getIntroduceEditView().getText() != null) {
						String strnew = holder.getIntroduceEditView().getText()
								.toString();
						holder.getIntroduceEditView().setSelection(
								strnew.length());
					}
				}
				holder.getIntroduceView().setTag(null);
				// Keeps item.temp in step with typing against the introduction captured at bind
				// time. Example: intro "Good", user types "Good!" gives flag true with "Good!";
				// deleting back to "Good" gives flag false with "". With an empty intro, any
				// non-empty text becomes a draft.
				holder.getIntroduceEditView().setListener(
						new OnTextChangeListener() {
							@Override
							public void onTextChanged(View v,
									CharSequence strnew) {
								if (TextUtils.isEmpty(intro)) {
									if (TextUtils.isEmpty(strnew)) {
										item.temp.flag = false;
										item.temp.text = "";
									} else {
										item.temp.flag = true;
										item.temp.text = strnew.toString();
									}
								} else {
									if (intro.equals((strnew))) {
										item.temp.flag = false;
										item.temp.text = "";
									} else {
										item.temp.flag = true;
										item.temp.text = strnew.toString();
									}
								}
								// The focus check keeps programmatic setText calls from toasting;
								// while typing, the toast repeats on every change once the text
								// has 100 or more characters.
								if (strnew.length() >= 100 && v.isFocused()) {
									APP.showToast(Html.fromHtml(String.format(
											APP.getString(R.string.booklist_detail_add_most_number),
											100)));
								}
							}
						});
			}
			holder.getAddBookLayout().setVisibility(View.GONE);
			holder.getLikeNumberView().setText("");
			holder.getLikeNumberView().setVisibility(View.VISIBLE);
		} else {
			// Browse mode trims the item's own field: over 240 characters keeps the first 240, and
			// only then are CRLF pairs removed, so a 300-character text with two CRLFs ends at
			// 236. The change persists on the item.
			if (item.mBookIntruduce.length() >= 240) {
				item.mBookIntruduce = item.mBookIntruduce.substring(0, 240);
			}
			item.mBookIntruduce = item.mBookIntruduce.replace("\r\n", "");
			holder.getIntroduceView().setText(item.mBookIntruduce);
			holder.getIntroduceView().setPadding(0, 0, 0, 0);
			// The stored mIsExpanded flag picks both the line limit and the toggle label, so a
			// row's expanded state survives recycling.
			if (item.mIsExpanded) {
				holder.getIntroduceView().setMaxLines(
						ExpandableTextView.maxLinesExpanded);
				holder.getExpandView().setText(
						APP.getString(R.string.booklist_detail_up));
			} else {
				holder.getIntroduceView().setMaxLines(
						ExpandableTextView.maxLinesCollapsed);
				holder.getExpandView().setText(
						APP.getString(R.string.booklist_detail_deploy));

			}
			holder.getIntroduceView().setIsExpanded(item.mIsExpanded);
			holder.getExpandView().setVisibility(View.VISIBLE);
			// Books that cannot be added get the disabled icon and color; the click handler checks
			// canAddToShelf again, so the button also does nothing.
			if (!item.canAddToShelf()) {
				Drawable drawable = APP.getAppContext().getResources()
						.getDrawable(R.drawable.booklist_add_to_bookshelf_unable);
				// setCompoundDrawables draws using the drawable's bounds, so the bounds must be
				// set to the intrinsic size first or the icon would not show.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				holder.getAddToBookshelfView().setTextColor(
						APP.getResources().getColor(
								R.color.color_common_text_disable));
				holder.getAddToBookshelfView().setCompoundDrawables(drawable,
						null, null, null);
			} else {
				Drawable drawable = APP.getAppContext().getResources()
						.getDrawable(R.drawable.booklist_add_to_bookshelf);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				holder.getAddToBookshelfView().setTextColor(
						APP.getResources().getColor(
								R.color.color_common_text_secondary));
				holder.getAddToBookshelfView().setCompoundDrawables(drawable,
						null, null, null);
			}
		}

		// The cache key is derived from the cover URL; it is used both for the memory cache lookup
		// and to match async responses to this row.
		final String key = FileDownloadConfig
				.getDownloadFullIconPathHashCode(item.mBookCoverUrl);
		Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(key);
		final ViewHolder holderRef = holder;
		Drawable drawable = holder.getCoverImage().getDrawable();
		if (drawable != null && drawable instanceof DrawableCover) {
			final DrawableCover cover1 = (DrawableCover) drawable;
			// Without a usable cached bitmap, the cover restarts its animation and a network or
			// disk load starts; with one, the bitmap is set directly with no animation.
			if (BitmapUtils.isBitmapInvalid(bmp)) {
				cover1.resetAnim(holder.getCoverImage());
				// Records which key the row currently wants; both callbacks compare the response
				// key with this tag, so a response for a book the row no longer shows is dropped.
				holder.getCoverImage().setTag(R.id.bitmap_str_key, key);
				VolleyLoader.getInstance().get(item.mBookCoverUrl, key,
						new ImageListener() {
							@Override
							public void onErrorResponse(ErrorVolley error) {
								// A failed load for the row's current key swaps in the default
								// cover image instead of leaving the placeholder.
								if (error != null
										&& error.mCacheKey
												.equals(holderRef
														.getCoverImage()
														.getTag(
																R.id.bitmap_str_key))) {
									Bitmap temp = VolleyLoader
											.getInstance()
											.get(context,
													R.drawable.book_cover_default);
									cover1.resetDefaultBitmap(temp);
									cover1.invalidateSelf();
								}
							}

							@Override
							public void onResponse(ImageContainer response,
									boolean isImmediate) {

								// Only a valid bitmap for the row's current key is applied, with
								// the cover's animation.
								if ((!BitmapUtils
										.isBitmapInvalid(response.mBitmap))
										&& response.mCacheKey
												.equals(holderRef
														.getCoverImage()
														.getTag(
																R.id.bitmap_str_key))) {
									cover1.setCoverAnim(response.mBitmap,
											holderRef.getCoverImage());
									cover1.invalidateSelf();
								}
							}
						});

			} else {
				cover1.setCover(bmp);
				cover1.invalidateSelf();
			}
		}
		// Handlers are rebound on every bind so each one captures the item and position now shown
		// by this row.
		bindActions(holder, item, position);
		return convertView;

	}

	/**
	 * Edit mode: tapping the introduction opens the editor in ActivityDetailEdit, the like-number
	 * view asks to remove the book, and the cover opens details. Browse mode: the whole row opens
	 * details, and the shelf, book list and expand controls get their own actions.
	 */
	private void bindActions(final ViewHolder holder, final BeanDetailBook item,
			final int position) {
		if (isEditMode()) {
			holder.getIntroduceView().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (activity != null
									&& activity instanceof ActivityDetailEdit) {
								((ActivityDetailEdit) activity)
										.showBookIntroEdit(item);
							}
						}
					});
			holder.getLikeNumberView().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirmDelete(item, position);
						}
					});
			holder.getCoverImage().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openBookDetail(item);
						}
					});

		} else {
			holder.getBookLayout().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openBookDetail(item);
						}
					});

			holder.getAddToBookshelfView().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (item.canAddToShelf()) {
								addToBookshelf(item);
							}
						}
					});
			holder.getAddToBooklistView().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							addToBooklist(item);
						}
					});
			holder.getExpandView().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Toggles the view first, then reads its state back into the item, so
							// getView restores the same state later; the logged event carries tg 1
							// when expanded, 0 when collapsed.
							holder.getIntroduceView().toggleMaxLines();
							item.mIsExpanded = holder.getIntroduceView()
									.isExpanded();
							ArrayMap<String, String> map = new ArrayMap<String, String>();
							if (item.mIsExpanded) {
								holder.getExpandView().setText(
										APP.getString(R.string.booklist_detail_up));
								map.put("tg", "1");
							} else {
								holder.getExpandView().setText(
										APP.getString(R.string.booklist_detail_deploy));
								map.put("tg", "0");
							}
							BEvent.event("bklistRecom_click", map);
						}
					});
		}
	}

	private boolean isEditMode() {
		return editMode;
	}

	/**
	 * Logs the event, shows the progress dialog and fetches the book's info; the returned
	 * "command" object is marked jsonClientAddToBookshelfOnly and handed to BookshelfAddHelper.
	 * The dialog closes on error or finish; other events leave it open.
	 */
	private void addToBookshelf(BeanDetailBook item) {
		ArrayMap<String, String> maps = new ArrayMap<String, String>();
		maps.put("page", String.valueOf(1));
		BEvent.event("bkshelfAdding", maps);
		progressDialog.showDialog(APP.getAppContext().getResources().getString(
				R.string.bksh_dialog_processing), null);
		BookListApi api = new BookListApi();

		api.downloadOneBookInfo(item.mBookId, new HttpEventCallback() {

			@Override
			public void onHttpEvent(HttpRequest hr, int action, Object resource) {
				switch (action) {
				case PluginRely.HTTP_EVENT_ON_ERROR:
					APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
					progressDialog.dismissDialog();
					break;
				case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
					progressDialog.dismissDialog();
					// A null result closes the dialog with no toast; any parse or command failure
					// shows the add-failed toast.
					if (resource != null) {
						JSONObject jsonObjectallresource;
						try {
							jsonObjectallresource = new JSONObject(
									(String) resource);
							JSONObject jobj = jsonObjectallresource
									.getJSONObject("command");
							jobj.put("jsonClientAddToBookshelfOnly", true);
							BookshelfAddHelper.executeCommand(
									jobj, false, false, false);
						} catch (Exception e) {
							APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
						}
					}

					break;
				default:
					break;
				}
			}
		});

	}

	private void addToBooklist(BeanDetailBook item) {
		ArrayMap<String, String> maps = new ArrayMap<String, String>();
		maps.put("page", "1");
		BEvent.event("bklistPlus_click", maps);
		// ISBN entries are identified by getISBNId, others by mBookId, matching the id choice in
		// deleteBook.
		if (item.isISBN()) {
			APP.showAdd2BookListDialog(
					new String[] { item.getISBNId() }, null);
		} else {
			APP.showAdd2BookListDialog(
					new String[] { String.valueOf(item.mBookId) }, null);
		}
	}

	/**
	 * The opener depends on whether the book is ISBN-based and whether the host is
	 * ActivityDetailEdit. A regular book outside that activity opens a plugin fragment when a
	 * fragment manager exists and the "localDataSwitch" preference, default "Y", equals "Y"
	 * ignoring case. Otherwise, or if that throws, it falls back to openBookDetail1. Every path
	 * logs a bookView event.
	 */
	private void openBookDetail(BeanDetailBook item) {
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("bklist", label);
		if (item.isISBN()) {
			if (activity != null
					&& activity instanceof ActivityDetailEdit) {
				BookListUtils.openBookListIsbn2(item.mBookId);
			} else {
				BookListUtils.openBookListIsbn1(item.mBookId);
			}
			map.put("ISBN", item.mBookId);
		} else {
			if (activity != null
					&& activity instanceof ActivityDetailEdit) {
				BookListUtils.openBookDetail2(item.mBookId);
			} else {
				// 添加新书籍详情页
				String isTrue = SPHelper.getInstance().getString(
						"localDataSwitch", "Y");
				if ((fragmentManager != null && "Y"
						.equalsIgnoreCase(isTrue))) {
					try {
						// The plugin is loaded before the fragment class is looked up by name on
						// the application class loader; any Throwable here is reported and routed
						// to the fallback opener.
						PluginManager.loadDiffPlugin("pluginwebdiff_bookdetail");
						Class<?> clazzNew = IreaderApplication
								.getInstance()
								.getClassLoader()
								.loadClass(
										"com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment");
						// An empty book id opens nothing on this path, though the event below is
						// still logged.
						if (!StringUtils.isNullString(item.mBookId)) {
							Bundle bundleNew = new Bundle();
							bundleNew.putString("key", "17B" + item.mBookId);
							bundleNew.putString("pk", "BL" + item.mBookId);
							fragmentManager
									.startFragment(
											(BaseFragment) clazzNew
													.newInstance(), bundleNew);
						}
					} catch (Throwable e) {
						CrashHandler.throwCustomCrash(e);
						BookListUtils.openBookDetail1(item.mBookId);
					}
				} else {
					BookListUtils.openBookDetail1(item.mBookId);
				}
			}
			map.put("bid", item.mBookId);
		}
		map.put("ismine", "1");
		BEvent.event("bookView", map);
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * adapter. what 0 means the server confirmed a removal: the item is dropped from items by
	 * equals, the edit activity's static flags are set and its list refreshed, and the id leaves
	 * booklistAddedMap.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				BeanDetailBook bean = (BeanDetailBook) msg.obj;
				items.remove(bean);
				APP.showToast(APP.getString(R.string.delete_bookNote_SUCC));
				if (activity != null
						&& activity instanceof ActivityDetailEdit) {
					ActivityDetailEdit.dataChanged = true;
					ActivityDetailEdit.addBookDone = true;
					((ActivityDetailEdit) activity).notifyListChanged();
				}
				if (bean != null) {
					PluginUtil.booklistAddedMap.remove(bean.mBookId);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only the dialog's right button removes the book; every other event is ignored.
	 */
	private void confirmDelete(final BeanDetailBook item, final int position) {
		APP.showDialog(APP.getString(R.string.remove_book),
				APP.getString(R.string.file_delete), new IDefaultFooterListener() {

					@Override
					public void onEvent(int type, Object obj) {
						switch (type) {
						case AlertDialogController.EVENT_RIGHT:
							deleteBook(item, position);
							break;
						default:
							break;
						}
					}
				}, null);
	}

	/**
	 * Sends the removal for this book list. A response code of 0 posts a what-0 message to the
	 * handler, so the list changes happen on the handler's thread; a non-zero code shows the
	 * server's msg text; a null body or parse error shows the failure toast.
	 */
	private void deleteBook(final BeanDetailBook bean, final int position) {
		BookListApi api = new BookListApi();
		String bookId = bean.isISBN() ? bean.getISBNId() : bean.mBookId;
		api.deleteBookFromBookList(label, bookId, new HttpEventListener() {

			@Override
			public void onHttpEvent(int action, Object obj) {
				switch (action) {
				case PluginRely.HTTP_EVENT_ON_ERROR:
					APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
					break;
				case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
					try {
						if (obj != null) {
							String response = (String) obj;
							JSONObject jobj = new JSONObject(response);
							int code = jobj.getInt("code");
							if (code == 0) {
								Message msg = Message.obtain();
								msg.what = 0;
								msg.obj = bean;
								msg.arg1 = position;
								handler.sendMessage(msg);
							} else {
								APP.showToast(jobj.getString("msg"));
							}
						} else {
							APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
						}
					} catch (Exception e) {
						APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));

					}
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Reads the current status before notifying, so rows rebound after this call use it. Clearing
	 * every item's draft flag and text is posted to the application handler instead of done
	 * inline, so it happens after this call returns.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (this.activity != null
				&& this.activity instanceof ActivityDetailEdit) {
			status = ((ActivityDetailEdit) this.activity).getStatus();
		}
		super.notifyDataSetChanged();
		IreaderApplication.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						BeanDetailBook item = (BeanDetailBook) items.get(i);
						if (item != null) {
							item.temp.flag = false;
							item.temp.text = "";
						}
					}
				}
			}
		});
	}

	/**
	 * Holds a row's subviews after one lookup; each setter stores its view and returns it.
	 */
	public static class ViewHolder {
		public ImageView coverImage;
		public TextView nameView;
		public TextView authorView;
		public TextView refereeView;
		public TextView likeNumberView;
		public ExpandableTextView introduceView;
		public ViewEditText introduceEditView;
		public String cachedText;
		public TextView expandView;
		public LinearLayout addBookLayout;
		public ViewCenterDrawableTV addToBookshelfView;
		public TextView addToBooklistView;
		public LinearLayout bookLayout;

		public ImageView getCoverImage() {
			return coverImage;
		}

		public ImageView setCoverImage(ImageView coverImage) {
			this.coverImage = coverImage;
			return coverImage;
		}

		public TextView getNameView() {
			return nameView;
		}

		public TextView setNameView(TextView nameView) {
			this.nameView = nameView;
			return nameView;
		}

		public TextView getAuthorView() {
			return authorView;
		}

		public TextView setAuthorView(TextView authorView) {
			this.authorView = authorView;
			return authorView;
		}

		public TextView getRefereeView() {
			return refereeView;
		}

		public TextView setRefereeView(TextView refereeView) {
			this.refereeView = refereeView;
			return refereeView;
		}

		public TextView getLikeNumberView() {
			return likeNumberView;
		}

		public TextView setLikeNumberView(TextView likeNumberView) {
			this.likeNumberView = likeNumberView;
			return likeNumberView;
		}

		public ExpandableTextView getIntroduceView() {
			return introduceView;
		}

		public ExpandableTextView setIntroduceView(ExpandableTextView view) {
			this.introduceView = view;
			return view;
		}

		public ViewEditText getIntroduceEditView() {

			return introduceEditView;
		}

		public ViewEditText setIntroduceEditView(ViewEditText editText) {
			this.introduceEditView = editText;
			return editText;
		}

		public TextView getExpandView() {
			return expandView;
		}

		public TextView setExpandView(TextView expandView) {
			this.expandView = expandView;
			return expandView;
		}

		public LinearLayout getAddBookLayout() {
			return addBookLayout;
		}

		public LinearLayout setAddBookLayout(LinearLayout addBookLayout) {
			this.addBookLayout = addBookLayout;
			return addBookLayout;
		}

		public ViewCenterDrawableTV getAddToBookshelfView() {
			return addToBookshelfView;
		}

		public ViewCenterDrawableTV setAddToBookshelfView(
				ViewCenterDrawableTV addToBookshelfView) {
			this.addToBookshelfView = addToBookshelfView;
			return addToBookshelfView;
		}

		public TextView getAddToBooklistView() {
			return addToBooklistView;
		}

		public TextView setAddToBooklistView(TextView addToBooklistView) {
			this.addToBooklistView = addToBooklistView;
			return addToBooklistView;
		}

		public LinearLayout getBookLayout() {
			return bookLayout;
		}

		public LinearLayout setBookLayout(LinearLayout bookLayout) {
			this.bookLayout = bookLayout;
			return bookLayout;
		}
	}

	/**
	 * Called with the edit view and its current text; getView uses it to keep each item's temp
	 * draft up to date.
	 */
	public interface OnTextChangeListener {
		void onTextChanged(View v, CharSequence strnew);
	}

	/**
	 * Takes effect on the next bind; the value 1 hides the referee line.
	 */
	public void setListType(int type) {
		this.listType = type;
	}

}
