/*
 * Backs a file-browser list that mixes label rows with file and directory rows, inflating a label
 * layout or an editable row with a checkbox. A running selection count is kept in selectedCount as
 * checkboxes are clicked or items removed, and every change is reported to the supplied handler.
 * The item list is shared with the caller and mutated in place; some mutators refresh the list and
 * some leave that to the caller.
 */
package app.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwad.sdk.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
		/**
		 * Kept incrementally, not recomputed from the items: checkbox clicks, removeItem and
		 * subtractSelected adjust it, and the clear methods reset it to zero.
		 */
		public int selectedCount;
		public int mode = 2;
		public LayoutInflater inflater = null;
		public ArrayList<FileItem> items;
		public Context context;
		public Handler handler;
		
		public FileListAdapter(Context context, Handler handler, ArrayList<FileItem> items, int mode) {
			this.items = items;
			this.mode = mode;
			this.context = context;
			this.handler = handler;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Reports code 808 with the mode in obj and the current count in arg1; without a handler
		 * the change is silently not reported.
		 */
		private void sendSelectionMessage() {
			if(handler == null) {
				return;
			}
			Message m = new Message();
			m.what = 808;
			m.obj = mode;
			m.arg1 = selectedCount;
			handler.sendMessage(m);
		}
		
		private void bindEditItem(int position, View view, final FileItem item) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon); // 图标
			TextView sizeV = (TextView) view.findViewById(com.vellelor.cata.bkyd.R.id.item_size); // 文件大小
			CheckBox box = (CheckBox) view.findViewById(com.vellelor.cata.bkyd.R.id.selectBox); // 选择框
			TextView name = (TextView) view.findViewById(R.id.text); // 文件名
			TextView type = (TextView) view.findViewById(com.vellelor.cata.bkyd.R.id.item_type); // 类型
			final View tvinclude = view.findViewById(com.vellelor.cata.bkyd.R.id.tvinclude); // 已导入
			
			// Checkbox, type text and imported marker are only configured in mode 1. An already
			// imported file shows the marker in place of the checkbox, so it cannot be selected
			// again.
			if(this.mode == 1) {
				if(item.canImport()) {
					type.setVisibility(View.VISIBLE);
					box.setChecked(item.mSelected);
					type.setText(item.mStrType.toLowerCase());
					if(item.mImport) { //已导入
						tvinclude.setVisibility(View.VISIBLE);
						box.setVisibility(View.INVISIBLE);
					} else {
						tvinclude.setVisibility(View.INVISIBLE);
						box.setVisibility(View.VISIBLE);
					}
				} else {
					tvinclude.setVisibility(View.INVISIBLE);
					type.setVisibility(View.GONE);
					box.setVisibility(View.INVISIBLE);
				}
			}
			// Types 4 and 6 break out without choosing a drawable, so res stays 0 for them; any
			// unlisted type gets the txt icon.
			int res = 0;
			// 按书籍类型选择图标
			switch (item.mBookType) {
			case 2:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_umd;
				break;
			case 3:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_chm;
				break;
			case 4:
			case 6:
				break;
			case 5:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_epub;
				break;
			case 8:
			case 9:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_ebk;
				break;
			case 12:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_pdf;
				break;
			case 14:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_doc;
				break;
			case 15:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_docx;
				break;
			case 16:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_wps;
				break;
			case 17:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_xls;
				break;
			case 18:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_xlsx;
				break;
			case 19:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_et;
				break;
			case 20:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_ppt;
				break;
			case 21:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_pptx;
				break;
			case 22:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_dps;
				break;
			default:
				res = com.vellelor.cata.bkyd.R.drawable.file_type_txt;
				break;
			}
			icon.setImageResource(res);

			name.setText(item.mFileName);

			if(box != null) {
				// A new listener is set on every bind so a recycled checkbox toggles the item now
				// shown, not the one it displayed before. Toggling flips mSelected and moves the
				// count up or down by one.
				View.OnClickListener fileSelectionLister = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						item.mSelected = !item.mSelected;
						if(item.mSelected) {
							++selectedCount;
						} else {
							--selectedCount;
						}
						sendSelectionMessage();
					}
					
				};
				box.setOnClickListener(fileSelectionLister);
			}
		}
		
		/**
		 * Removes the item and also its label when that label would be left empty. For [L1, a, L2,
		 * b], removing a (both neighbours labels) gives [L2, b], and removing b (last, label
		 * above) gives [L1, a]. Expects the item to be in the list.
		 */
		private void removeItemAndLabel(FileItem item) {
			final int index = items.indexOf(item);
			if (index == items.size() - 1) {
				if (index - 1 >= 0) {
					if (items.get(index - 1).isLabel()) {
						// The item is removed before the label so that index - 1 still points at
						// the label after the list shifts.
						items.remove(index); //移除自身
						items.remove(index - 1); //移除上面的label
					} else {
						items.remove(index);
					}
				} else {
					items.remove(index); //移除自生
				}
			} else {
				if (index - 1 >= 0 && index + 1 <= items.size() - 1) { // 中间
					final FileItem before = items.get(index - 1);
					final FileItem next = items.get(index + 1);
					if (before.isLabel() && next.isLabel()) {
						items.remove(index);
						items.remove(index - 1);
					} else {
						items.remove(index);
					}
				} else {
					items.remove(index); //移除自生
				}
			}
		}
		
		/**
		 * 设置item集合
		 * @param newItems
		 */
		public void setItems(ArrayList<FileItem> newItems) {
			items = newItems;
			this.notifyDataSetChanged();
		}
		
		/**
		 * Counts only file rows that are not yet imported; labels and directories are skipped.
		 * Returns 0 when there is no list.
		 */
		public int getFileCount() {
			if(items == null) {
				return 0;
			}
			int size = items.size();
			FileItem item = null;
			int count = 0;
			for (int i = 0; i < size; i++) {
				item = items.get(i);
				//判断是不是文件类型
				if (!item.isLabel()&&!item.isDirectory()) {
					if (!item.mImport) { //已被导入的不算
						++count;
					}
				}
			}
			return count;
		}
		
		/**
		 * 移除label项
		 */
		public void removeLabels() {
			if (items == null) {
				return;
			}
			int index = 0;
			// The index advances only when nothing was removed, because removal shifts the next
			// element into the same slot; this way consecutive labels are all removed. No refresh
			// is triggered.
			while (items != null && index < items.size()) {
				if (items.get(index).isLabel()) {
					items.remove(index);
				} else {
					++index;
				}
			}
		}
		
		@SuppressLint("InflateParams")
		public View getEditItemView(int position, View view, ViewGroup parent) {
			FileItem item = (FileItem) this.getItem(position);
			try {
				// A recycled view is reused only if it has the checkbox, so a label view is never
				// rebound as a file row.
				if (view == null || view.findViewById(com.vellelor.cata.bkyd.R.id.selectBox) == null) {
					view = inflater.inflate(com.vellelor.cata.bkyd.R.layout.file_browser_edititem, null);
				}
				bindEditItem(position, view, item);
				view.setTag(item); //保存tag
			} catch (Exception e) {
				LOG.e(e);
			}
			return view;
		}
		
		/**
		 * The count is reset to 0 even if the item at path stays selected. Every other selected
		 * item is cleared, and the list is not refreshed.
		 */
		public void clearSelectionExcept(String path) {
			selectedCount = 0; //重置选择数量
			if(items == null || items.size() <= 0) {
				return;
			}
			final int total = items.size();
			FileItem item = null;
			for(int i = 0; i < total; ++i) {
				item = items.get(i);
				// Unlike clearSelection, this sends no handler message.
				if(!item.getFullPath().equals(path) && item.mSelected) {
					item.mSelected = false;
				}
			}
		}
		
		public ArrayList<FileItem> getItems() {
			return items;
		}
		
		public void clearSelection() {
			selectedCount = 0; //重置选择数量
			if(items != null && items.size() > 0) {
				final int total = items.size();
				FileItem item = null;
				for(int i = 0; i < total; ++i) {
					item = items.get(i);
					if(item.mSelected) {
						item.mSelected = false;
					}
				}
			}
			sendSelectionMessage();
			// Sent after the message so listeners learn the zero count before the list is redrawn.
			this.notifyDataSetInvalidated();
		}
		
		@Override
		public int getCount() {
			if (items != null && items.size() > 0) {
				return items.size();
			} else {
				return 0;
			}
		}
		
		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			} else if (position >= items.size()) {
				return null;
			} else {
				return items.get(position);
			}
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Out-of-range positions and, outside mode 1, all non-label rows get back the view
			// passed in, which may be null.
			if (items == null || items.size() <= 0 || position >= items.size()) {
				return view;
			}
			View ret = view;
			if (items.get(position).isLabel()) { //label
				ret = getLabelView(position, view, parent);
			} else { //file or dir
				if(mode == 1) {
					ret = getEditItemView(position, view, parent);
				}
			}
			return ret;
		}
		
		public FileItem findLabelFor(FileItem item) {
			if (items == null) {
				return null;
			}
			int index = items.indexOf(item);
			// Walks backward from the item's own index, so it returns the nearest label above it,
			// or the item itself if it is a label. An item not in the list gives index -1 and thus
			// null.
			while (index >= 0) {
				FileItem tmpItem = items.get(index);
				if (tmpItem.isLabel()) {
					return tmpItem; //找到匹配的label
				} else {
					--index;
				}
			}
			return null;
		}
		
		public void removeItem(FileItem item) {
			if(items == null || items.size() <= 0) {
				return;
			}
			removeItemAndLabel(item);
			// The count is lowered only for a selected item, keeping it equal to the number of
			// checked rows that remain.
			if(item.mSelected) {
				--selectedCount;
				sendSelectionMessage();
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * 更新item指向的文件
		 * @param item
		 * @param path
		 */
		public void updateItemFile(FileItem item, String path) {
			if(items == null || items.size() <= 0) {
				return;
			}
			int total = items.size();
			// The loop only checks that a row with the same full path exists; it is the item
			// passed in that gets repointed to path, and the list refreshes whether or not a match
			// was found.
			for (int i = 0; i < total; ++i) {
				if(item.getFullPath().equals(items.get(i).getFullPath())) {
					item.setFile(new File(path), null);
					break;
				}
			}
			this.notifyDataSetChanged();
		}
		
		public void addItem(FileItem item) {
			if(items == null) {
				items = new ArrayList<FileItem>();
			}
			// Creates the list on first use; the caller must call notifyDataSetChanged for the row
			// to appear.
			items.add(item);
		}
		
		@SuppressLint("InflateParams")
		public View getLabelView(int index, View view, ViewGroup parent) {
			if (index >= this.getCount() || index < 0) {
				return null;
			}
			FileItem item = (FileItem) this.getItem(index);
			// Reuses the view only if it holds the label text view, so a file row is never rebound
			// as a label.
			if (view == null || view.findViewById(com.vellelor.cata.bkyd.R.id.file_list_label_text) == null) {
				view = inflater.inflate(com.vellelor.cata.bkyd.R.layout.file_browser_label_layout, null);
			}
			TextView labelText = ((TextView) view.findViewById(com.vellelor.cata.bkyd.R.id.file_list_label_text));
			labelText.setText(item.mFileName);
			view.setTag(item);
			return view;
		}
		
		public void subtractSelected(int subCount) {
			selectedCount = selectedCount - subCount;
			// Clamped at zero, so subtracting more than the current count (e.g. 2 - 5) gives 0,
			// not a negative.
			if (selectedCount <= 0) {
				selectedCount = 0;
			}
			sendSelectionMessage();
		}
	}
