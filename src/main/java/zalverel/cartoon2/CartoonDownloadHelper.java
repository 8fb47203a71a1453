/*
 * Keeps per-source lists of selected ids in one static map, with each access guarded by that map's
 * lock. It also runs a network check before a cartoon download. The check reports the outcome
 * through DownloadNetCallback and may show a confirm dialog on the calling activity first.
 */
package zalverel.cartoon2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CartoonDownloadHelper {
	public static final String DOWNLOAD_EDIT_TAG = "Cartoon_Download_Edit";
	public static final String CHAPTER_EDIT_TAG = "Cartoon_Chapter_Edit";
	/**
	 * Shared by every caller in the process, and insertion-ordered. Each reader and writer below
	 * synchronizes on this object.
	 */
	public static final LinkedHashMap<String, ArrayList<Integer>> selectionMap = new LinkedHashMap<>();

	public static final void removeSelection(String src) {
		synchronized (selectionMap) {
			selectionMap.remove(src);
		}
	}
	
	/**
	 * The argument is an Integer, so List.remove(Object) drops the first equal id rather than the
	 * element at that index.
	 */
	public static final void removeSelectedItem(String src, Integer item) {
		synchronized (selectionMap) {
			if (selectionMap.containsKey(src)) {
				selectionMap.get(src).remove(item);
			}
		}
	}

	/**
	 * Duplicates are not checked, so adding the same id twice stores it twice.
	 */
	public static final void addSelection(String src, int book) {
		synchronized (selectionMap) {
			if (selectionMap.containsKey(src)) {
				selectionMap.get(src).add(book);
			} else {
				ArrayList<Integer> books = new ArrayList<Integer>();
				books.add(book);
				selectionMap.put(src, books);
			}
		}
	}

	/**
	 * A net type of -1 calls onNoNetwork, and type 3 calls onNetAvailable. Any other type calls
	 * onNetAvailable only when the cartoon net alert is disabled. When it is enabled, the dialog's
	 * answer decides the callback.
	 */
	public static final void checkNetAndDownload(Activity context, int bid, DownloadNetCallback callback) {
		int netType = DeviceInfor.getNetType(APP.getAppContext());
		if (netType == -1) {
			callback.onNoNetwork();
			return;
		}

		if (netType != 3) {
			if (CartoonHelper.isCartoonNetAlertEnabled()) {
				callback.onShowNetAlert();
				// When the context is not an ActivityBase, no dialog appears and onShowNetAlert is
				// the only callback made.
				if (context != null && context instanceof ActivityBase) {
					ViewGroup dialogView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.cartoon_window_net_alert, null);
					Util.applyAlertDialogCenterMargin(dialogView);
					((TextView) dialogView.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);
					((CheckBox) dialogView.findViewById(R.id.delete_source_checkbox)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The selected state is toggled by hand, and the alert stays enabled
							// while the box is unselected. Checking it turns further alerts off.
							v.setSelected(!v.isSelected());
							CartoonHelper.setCartoonNetworkAlert(!v.isSelected());
						}
					});
					ActivityBase base = (ActivityBase) context;
					base.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
						@Override
						public void onEvent(int which, Object msg) {
							if (callback == null) {
								return;
							}
							// EVENT_CLOSE gives no callback. EVENT_RIGHT confirms, and every other
							// value cancels.
							if (which == AlertDialogController.EVENT_CLOSE) {
								return;
							}
							boolean right = which == AlertDialogController.EVENT_RIGHT;
							if (right) {
								callback.onAlertConfirm();
							} else {
								callback.onAlertCancel();
							}
						}
					});
					base.getAlertDialogController().showDialog(context, dialogView, "", bid, false, false);
				}
			} else {
				callback.onNetAvailable();
			}
		} else {
			callback.onNetAvailable();
		}
	}

	/**
	 * Copying books before clear() matters when the caller passes the very list stored in the map.
	 * Without the copy, clearing would empty the source too and the selection would end up empty.
	 */
	public static final void setSelection(String src, ArrayList<Integer> books) {
		synchronized (selectionMap) {
			ArrayList<Integer> list = selectionMap.containsKey(src) ? selectionMap.get(src) : new ArrayList<Integer>();
			ArrayList<Integer> copy = new ArrayList<Integer>(books);
			list.clear();
			list.addAll(copy);
			selectionMap.put(src, list);
		}
	}

	public static final boolean isSelected(String src, int bid) {
		synchronized (selectionMap) {
			if (selectionMap.containsKey(src)) {
				return selectionMap.get(src).contains(bid);
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the live stored list, not a copy, or null when the source has no entry.
	 */
	public static final ArrayList<Integer> getSelection(String src) {
		synchronized (selectionMap) {
			return selectionMap.get(src);
		}
	}

	public interface DownloadNetCallback {
		public void onShowNetAlert();

		public void onAlertConfirm();

		public void onAlertCancel();

		public void onNoNetwork();

		public void onNetAvailable();
	}
}
