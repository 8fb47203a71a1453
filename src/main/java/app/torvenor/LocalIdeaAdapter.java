/*
 * Feeds an Android list with a book's notes. reloadItems merges the collector's highlights and
 * ideas into one sorted list. getView then draws each entry either as a date label (CloudIndexBean
 * entries) or as a note card. A card keeps the open or folded state of its quoted text and remark
 * in the bean, so SpreadClickListener flips that state and bindNoteCard restores it when a view is
 * recycled. Delete, edit and share buttons carry their bean as a view tag and forward it, with an
 * action code, to the registered IdeaActionListener.
 */
package app.torvenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.idea.bean.CloudIndexBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.BookNoteFrameLayout;
import com.torbedor.iReader.widget.TopicReplyLinearLayout;

import app.util2.StringUtils;
import app.cloud.model.BookNoteCollector;
import app.cloud.model.IdeaActionListener;
import zalverel.cloud.CloudBookUtils;

import java.util.ArrayList;
import java.util.Collections;

public class LocalIdeaAdapter extends BaseAdapter {

	public BookNoteCollector dataSource;

	public Context context;

	/**
	 * Action codes passed to IdeaActionListener.onIdeaAction. ACTION_NONE is sent when the clicked
	 * view matches none of the three button ids.
	 */
	public static final int ACTION_NONE = 0;

	public static final int ACTION_DELETE = 1;

	public static final int ACTION_EDIT = 2;

	public static final int ACTION_SHARE = 3;

	/**
	 * Holder for the date-label row; its view is found again on every bind.
	 */
	public class DateLabelHolder {

		public TextView dateView;
	}

	/**
	 * Holder for a note card. bindNoteCard refills every view field on each bind, so the holder
	 * mainly keeps the bean and marks the row type.
	 */
	public class NoteCardHolder {

		public BookNoteFrameLayout remarkContainer; //笔记容器
		public BookNoteFrameLayout originContainer; // 原文容器
		public TextView timeView; //时间
		public TextView chapterView; //章节
		public TextView summaryView; // 原文
		public TextView remarkView; // 备注
		public ImageView deleteButton; // 删除
		public ImageView editButton; // 编辑
		public ImageView shareButton; // 分享
		public ImageView summaryDescIcon;//备注下面展开或者收起
		public ImageView originDescIcon;//原文下面展开或者收起
		public LocalIdeaBean bean; // 关联的实体
	}

	/**
	 * One instance is shared by a text view and its toggle icon. collapsedLines is the folded line
	 * limit (2 for quoted text, 3 for the remark), and position indexes items.
	 */
	public class SpreadClickListener implements View.OnClickListener {

		public TextView targetText;
		public ImageView toggleIcon;
		public int collapsedLines;
		public int position;
		public BookNoteFrameLayout container;

		public SpreadClickListener(BookNoteFrameLayout container, TextView v, ImageView icon, int i, int pos) {
			targetText = v;
			toggleIcon = icon;
			collapsedLines = i;
			position = pos;
			this.container = container;
		}

		@Override
		public void onClick(View v) {
			// The icon's visibility is the only state read. When the icon is hidden, the text
			// folds back to collapsedLines and the icon is shown. When it is visible, the text
			// opens to 99 lines and the icon is hidden.
			boolean toSpread = toggleIcon.getVisibility() == View.GONE;
			container.setIsSpread(!toSpread);
			targetText.setMaxLines(toSpread ? collapsedLines : 99);
			toggleIcon.setVisibility(toSpread ? View.VISIBLE : View.GONE);
			String key = null;
			// The clicked id decides which bean flag is stored, so bindNoteCard can restore the
			// same state after recycling. The bounds check covers a position that no longer exists
			// in items.
			if (v.getId() == R.id.id_card_note_content || v.getId() == R.id.id_card_note_desc_iv) {
				if (position >= 0 && position < getItems(LocalIdeaAdapter.this).size()) {
					((LocalIdeaBean) getItems(LocalIdeaAdapter.this).get(position)).mIsRemarkSpread = !toSpread;
				}
				key = "open";
			} else if (v.getId() == R.id.id_card_note_summary || v.getId() == R.id.id_card_note_origin_desc_iv) {
				if (position >= 0 && position < getItems(LocalIdeaAdapter.this).size()) {
					((LocalIdeaBean) getItems(LocalIdeaAdapter.this).get(position)).mIsSummarySpread = !toSpread;
				}
				key = "bk";
			}
			// Only the opening direction is reported, with key "open" for the remark and "bk" for
			// quoted text.
			if (!toSpread) {
				BookNoteListFragment.reportNoteEvent("note_list", getDataSource(LocalIdeaAdapter.this).md5,
						getDataSource(LocalIdeaAdapter.this).author, key,
						String.valueOf(((LocalIdeaBean) getItems(LocalIdeaAdapter.this).get(position)).getUnique()));
			}
		}
	}

	/**
	 * Shared by all cards. The bean comes from the tag that bindNoteCard sets, so a button is only
	 * usable once it has been bound.
	 */
	public View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LocalIdeaBean bean = (LocalIdeaBean) v.getTag();
			int action = ACTION_NONE;
			if (R.id.id_card_topic_del == v.getId()) {
				action = ACTION_DELETE;
			} else if (R.id.id_card_topic_edit == v.getId()) {
				action = ACTION_EDIT;
			} else if (R.id.id_card_topic_share == v.getId()) {
				action = ACTION_SHARE;
			}
			// With no listener registered, the click is ignored.
			if (getActionListener(LocalIdeaAdapter.this) != null) {
				getActionListener(LocalIdeaAdapter.this).onIdeaAction(bean, action);
			}
		}
	};

	/**
	 * Pixel sizes are computed once from dp values in the constructor.
	 */
	public int summaryTopMarginPx;

	public int remarkBottomMarginPx;
	public int emptyChapterTopMarginPx;

	public IdeaActionListener actionListener;

	/**
	 * Flat list of highlights and ideas sorted together. Date labels are the CloudIndexBean
	 * entries in this same list.
	 */
	public ArrayList<LocalIdeaBean> items = new ArrayList<LocalIdeaBean>();

	public LocalIdeaAdapter(Context context, BookNoteCollector collector) {
		dataSource = collector;
		this.context = context;
		summaryTopMarginPx = Util.dipToPixel(context, 6);
		remarkBottomMarginPx = Util.dipToPixel(context, 8);
		emptyChapterTopMarginPx = Util.dipToPixel(context, 17);
		// Builds items at once, so getCount is valid before any setDataSource call.
		reloadItems();
	}

	private void bindDateLabel(DateLabelHolder holder, View convertView, LocalIdeaBean bean) {
		TextView v = (TextView) convertView.findViewById(R.id.cloudnoteDate);
		// bean.style is formatted as the date, the same value a card shows as its time.
		v.setText(Util.getyyyy_MM_dd(bean.style));
		holder.dateView = v;
		Drawable d = context.getResources().getDrawable(R.drawable.note_tittle);
		// Tints the label background with the current theme colour.
		d.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
		v.setBackgroundDrawable(d);
	}

	/**
	 * All views are looked up again on each call, so a recycled holder never keeps views from
	 * another row. position is handed to both SpreadClickListeners.
	 */
	private void bindNoteCard(NoteCardHolder holder, View convertView, LocalIdeaBean bean, final int position) {
		holder.bean = bean;
		holder.remarkContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_remark_container);
		holder.originContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_origin_container);
		holder.timeView = (TextView) convertView.findViewById(R.id.id_card_note_time);
		holder.chapterView = (TextView) convertView.findViewById(R.id.id_card_chapter_name);
		holder.summaryView = (TextView) convertView.findViewById(R.id.id_card_note_summary);
		holder.remarkView = (TextView) convertView.findViewById(R.id.id_card_note_content);
		holder.deleteButton = (ImageView) convertView.findViewById(R.id.id_card_topic_del);
		holder.editButton = (ImageView) convertView.findViewById(R.id.id_card_topic_edit);
		holder.shareButton = (ImageView) convertView.findViewById(R.id.id_card_topic_share);
		holder.summaryDescIcon = (ImageView) convertView.findViewById(R.id.id_card_note_desc_iv);
		holder.originDescIcon = (ImageView) convertView.findViewById(R.id.id_card_note_origin_desc_iv);

		holder.timeView.setText(Util.getyyyy_MM_dd(bean.style));

		// With no chapter name, the chapter line is hidden and the quote box moves down to 17dp
		// instead of 6dp.
		boolean chapterEmpty = TextUtils.isEmpty(bean.chapterName);
		holder.chapterView.setVisibility(chapterEmpty ? View.GONE : View.VISIBLE);
		if (!chapterEmpty) {
			holder.chapterView.setText(bean.chapterName);
		}
		((RelativeLayout.LayoutParams) holder.originContainer.getLayoutParams()).topMargin =
				chapterEmpty ? emptyChapterTopMarginPx : summaryTopMarginPx;

		boolean noSummary = TextUtils.isEmpty(bean.summary);
		// Folded quote text shows 2 lines and opened text shows 99. The same 2 goes to the
		// listener and to setLimitCount, so all three agree.
		holder.summaryView.setMaxLines(bean.mIsSummarySpread ? 99 : 2);
		holder.summaryView.setVisibility(noSummary ? View.GONE : View.VISIBLE);
		holder.summaryView.setText(cleanSummary(bean.summary));
		// The quote listener pairs with originDescIcon and the remark listener with
		// summaryDescIcon, matching the ids SpreadClickListener checks.
		SpreadClickListener summaryClickListener = new SpreadClickListener(holder.originContainer, holder.summaryView,
				holder.originDescIcon, 2, position);
		holder.summaryView.setOnClickListener(summaryClickListener);
		holder.originDescIcon.setOnClickListener(summaryClickListener);
		holder.originContainer.setIsSpread(bean.mIsSummarySpread);
		holder.originContainer.setLimitCount(2);
		holder.originContainer.setcontentEmpty(noSummary);

		boolean noRemark = TextUtils.isEmpty(bean.remarkFormat);
		// The remark folds to 3 lines, and its container drops its bottom margin to 0 when there
		// is no remark.
		holder.remarkView.setMaxLines(bean.mIsRemarkSpread ? 99 : 3);
		holder.remarkView.setVisibility(noRemark ? View.GONE : View.VISIBLE);
		((LinearLayout.LayoutParams) holder.remarkContainer.getLayoutParams()).bottomMargin =
				noRemark ? 0: remarkBottomMarginPx;
		holder.remarkView.setText(bean.remarkFormat);

		SpreadClickListener remarkClickListener = new SpreadClickListener(holder.remarkContainer, holder.remarkView,
				holder.summaryDescIcon, 3, position);

		holder.remarkView.setOnClickListener(remarkClickListener);
		holder.summaryDescIcon.setOnClickListener(remarkClickListener);
		holder.remarkContainer.setIsSpread(bean.mIsRemarkSpread);
		holder.remarkContainer.setcontentEmpty(noRemark);
		holder.remarkContainer.setLimitCount(3);

		holder.shareButton.setOnClickListener(actionClickListener);
		holder.editButton.setOnClickListener(actionClickListener);
		holder.deleteButton.setOnClickListener(actionClickListener);

		// The tags let actionClickListener know which bean a button belongs to.
		holder.shareButton.setTag(bean);
		holder.editButton.setTag(bean);
		holder.deleteButton.setTag(bean);

		// Edit is offered only for private beans.
		holder.editButton.setVisibility(bean.isPrivate() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns "" for null or empty input. Otherwise it trims, then removes every newline, carriage
	 * return and tab, so "  a\nb\t " becomes "ab".
	 */
	private String cleanSummary(String origin) {
		String summary = "";
		if (!TextUtils.isEmpty(origin)) {
			summary = origin.trim();
			summary = summary.replaceAll("\n", "");
			summary = summary.replaceAll("\r", "");
			summary = summary.replaceAll("\t", "");
		}
		return summary;
	}

	/**
	 * When items is not empty, position must be a valid index. The remark is copied and
	 * remarkFormat rebuilt from its HTML; only the bean changes, and no notifyDataSetChanged call
	 * is made here.
	 */
	public void updateRemark(int position, LocalIdeaBean bean) {
		if (items == null || items.size() == 0) {
			return;
		}
		LocalIdeaBean idea = items.get(position);
		idea.remark = bean.remark;
		idea.remarkFormat = ZyEditorHelper.fromHtml(idea.remark);
	}

	public void removeItem(LocalIdeaBean bean) {
		if (dataSource == null) return;
		// Trace: removing n1 at index 1 from [L1, n1, L2, n2], where L1 and L2 have blank
		// positionS, leaves [L1, L2, n2]. Indexes 0 and 1 are both blank, so L1 at index 0 is
		// removed too. If the removed entry was the last one, only the entry before it is checked.
		int position = items.indexOf(bean);
		if (position >= 0) {
			items.remove(position);
			// drop the date label above when no note remains under it
			boolean isBlankLine = false;
			if (position - 1 >= 0) {
				isBlankLine |= StringUtils.isBlank(items.get(position - 1).positionS);
			}
			// getCount here is the size after the removal.
			if (position < getCount()) {
				isBlankLine &= StringUtils.isBlank(items.get(position).positionS);
			}
			if (isBlankLine) items.remove(position - 1);
		}
	}

	/**
	 * Replaces the whole list rather than adding to it.
	 */
	public void setDataSource(BookNoteCollector colltctor) {
		dataSource = colltctor;
		reloadItems();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		LocalIdeaBean idea = (LocalIdeaBean) getItem(position);
		// CloudIndexBean entries and null give type 0, the date label; every other bean gives type
		// 1, the card. getViewTypeCount's 2 covers both values.
		return idea != null && !(idea instanceof CloudIndexBean) ? 1 : 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalIdeaBean item = (LocalIdeaBean) getItem(position);
		// A null item returns the recycled view unchanged.
		if (item == null) return convertView;
		int musicType = getItemViewType(position);
		if (musicType == 0) {
			DateLabelHolder holder = null;
			// Views are recycled only within one view type, so the tag cast matches the holder
			// kind.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_list_item_label, null);
				holder = new DateLabelHolder();
			} else {
				holder = (DateLabelHolder) convertView.getTag();
			}
			convertView.setTag(holder);
			bindDateLabel(holder, convertView, item);
		} else if (musicType == 1) {
			NoteCardHolder holder = null;
			if (convertView == null) {
				// Note cards are a TopicReplyLinearLayout built in code rather than inflated.
				convertView = new TopicReplyLinearLayout(context);
				holder = new NoteCardHolder();
			} else {
				holder = (NoteCardHolder) convertView.getTag();
			}
			convertView.setTag(holder);
			bindNoteCard(holder, convertView, item, position);
		}
		return convertView;
	}

	/**
	 * Static accessors used by the inner classes; getItems returns the raw list.
	 */
	public static ArrayList getItems(LocalIdeaAdapter instance) {
		return instance.items;
	}

	/**
	 * Clears first so a new collector replaces the old entries. Highlights go in before ideas,
	 * then the comparator orders both together; with fewer than two entries the sort is skipped.
	 */
	private void reloadItems() {
		items.clear();
		if (dataSource != null) {
			if (dataSource.highlights != null) {
				items.addAll(dataSource.highlights);
			}
			if (dataSource.ideas != null) {
				items.addAll(dataSource.ideas);
			}
			if (items.size() > 1) {
				Collections.sort(items, CloudBookUtils.createLocalIdeaStyleComparator());
			}
		}
	}

	public static IdeaActionListener getActionListener(LocalIdeaAdapter instance) {
		return instance.actionListener;
	}

	public void setActionListener(IdeaActionListener listener) {
		actionListener = listener;
	}

	public static BookNoteCollector getDataSource(LocalIdeaAdapter instance) {
		return instance.dataSource;
	}

	/**
	 * Returns -1 when the list is empty or the bean is absent. Matching uses equals.
	 */
	public int indexOfItem(LocalIdeaBean idea) {
		if (items == null || items.size() == 0) {
			return -1;
		}
		return items.indexOf(idea);
	}
}
