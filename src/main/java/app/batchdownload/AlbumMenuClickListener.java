/*
 * Shows a small popup with a single delete entry beside a row's more button when that button is
 * tapped. The popup layout is inflated fresh on every tap. Its background follows the night-mode
 * setting, and its text colour is built from the content colour. Deletion goes to
 * DeleteMenuClickListener, which is given this listener (for the album and binder) and the popup
 * (to dismiss it).
 */
package app.batchdownload;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class AlbumMenuClickListener implements View.OnClickListener{
	
	public final VoiceAlbumInfo album;
	public final DownloadViewHolder holder;
	public final AlbumItemBinder binder;

	public AlbumMenuClickListener(AlbumItemBinder binder,VoiceAlbumInfo album, DownloadViewHolder holder) {
		super();
		this.binder = binder;
		this.album = album;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) binder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.download_op_menu, null);

		TextView deleteView = (TextView) view.findViewById(R.id.menu_delete);

		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
		} else {
			deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
		}

		// Normal text uses the content colour at a 0.65 alpha factor; the pressed and disabled
		// colours are then derived from that normal colour with factors 0.5 and 0.3.
		int normalColor = ColorUtils2.withAlpha(binder.context.getResources().getColor(R.color.colorContent), 0.65F);

		int pressedColor = ColorUtils2.withAlpha(normalColor, 0.5F);
		int disableColor = ColorUtils2.withAlpha(normalColor, 0.3F);
		ColorStateList colorStateList = Util.createColorStateList(normalColor, pressedColor, disableColor);
		deleteView.setTextColor(colorStateList);

		// The popup is focusable. With outside touches enabled and a non-null background drawable
		// set below, a touch outside the popup dismisses it.
		PopupWindow menu = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		menu.setOutsideTouchable(true);
		menu.setBackgroundDrawable(new BitmapDrawable());

		// The vertical offset defaults to -menuHeight, and type 27 keeps that value. Type 26 uses
		// -menuWidth instead. The horizontal offset is always -menuHeight, and negative values
		// move the popup up and left from its drop-down spot under the button.
		int yoff = -DownloadViewHolder.menuHeight;
		if (26 == album.getType()) {
			yoff = -DownloadViewHolder.menuWidth;
		} else if (27 == album.getType()) {
			yoff = -DownloadViewHolder.menuHeight;
		}
		menu.showAsDropDown(holder.moreButton, -DownloadViewHolder.menuHeight, yoff);

		// Passing the popup lets the delete handler dismiss it before reporting the album.
		deleteView.setOnClickListener(new DeleteMenuClickListener(this,menu));
	}

}
