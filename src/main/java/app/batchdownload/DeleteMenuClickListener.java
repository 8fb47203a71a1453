/*
 * Closes the album popup when its delete entry is tapped, then reports that album for deletion
 * through the binder's item listener if one is set.
 */
package app.batchdownload;

import android.view.View;
import android.widget.PopupWindow;

public class DeleteMenuClickListener implements View.OnClickListener{
	public final AlbumMenuClickListener outer;
	public final PopupWindow window;

	public DeleteMenuClickListener(AlbumMenuClickListener outer, PopupWindow window) {
		super();
		this.outer = outer;
		this.window = window;
	}

	@Override
	public void onClick(View v) {
		window.dismiss();
		if (outer.binder.itemListener != null) {
			outer.binder.itemListener.onDelete(outer.album);
		}
	}
}
