/*
 * Backs an adapter of album cells, each showing a cover, a name and a photo count in a square
 * sized from the display width. Construction sets the shared AlbumClickListener.clickedPosition to
 * 0. It also stores the last path segment of the storage root in the static rootFolderName, which
 * bindText compares against. getView inflates a cell or reuses one through the ListHolder in its
 * tag, then bindView fills it. The static sizing helpers are also used by AlbumGridAdapter and
 * switch on the same clickedPosition.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.Album;

import app.util2.BitmapUtils;
import app.util2.StorageUtil;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<Album> albums;
    public LayoutInflater inflater;
    public Bitmap defaultBitmap;
    public static String rootFolderName;

    public AlbumListAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
        AlbumClickListener.clickedPosition = 0;
        String rootPath = StorageUtil.getRootDirectory();
        // Keeps the text after the last '/', so "/storage/emulated/0" gives "0". With no '/',
        // lastIndexOf returns -1 and the whole path is kept.
        rootFolderName = rootPath.substring(rootPath.lastIndexOf('/') + 1, rootPath.length());
    }

    private void bindView(final ListHolder holder, Album album, int position) {
        // Writes the adapter position into the shared Album object, so each rebinding overwrites
        // it with the row the album was last shown at.
        album.mPosition = position;
        holder.rootLayout.setTag(album);
        holder.rootLayout.setOnClickListener(new AlbumClickListener());
        bindText(holder, album);
        loadCover(holder, album);
    }

    @SuppressLint("SetTextI18n")

    private void bindText(final ListHolder holder, Album album) {

        String mAlbumName = album.mAlbumName;
        // An album named exactly like the storage root folder is shown under the localized
        // root-directory label instead.
        if (mAlbumName.equals(rootFolderName)) {
            mAlbumName = APP.getString(R.string.upload_icon_album_rootdirectory);
        }
        holder.nameText.setText(mAlbumName);
        // The number and the unit string are joined with no space, so an mNum of 12 gives "12"
        // directly followed by the unit text.
        holder.countText.setText(album.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void loadCover(final ListHolder holder, Album album) {

        // init image
        final String coverUrl = album.mCoverUrl;
        // A response that arrives after this cell has been rebound to another album fails the URL
        // equality check below and is ignored.
        holder.imageView.setTag(R.id.bitmap_str_key, coverUrl);
        holder.imageView.setImageBitmap(null);
        VolleyLoader.getInstance().get(album.mCoverUrl, null, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response != null && holder.imageView != null) {
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap)
                            && response.getRequestUrl() != null
                            && response.getRequestUrl().equals(
                            holder.imageView.getTag(R.id.bitmap_str_key))) {
                        holder.imageView.setImageBitmap(response.mBitmap);
                    }
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

        }, 160, 120);
    }

    @Override
    public int getCount() {
        return albums != null ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        if (convertView == null) {
            holder = new ListHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.imageView = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.nameText = (TextView) convertView.findViewById(R.id.upload_icon_item_text);
            holder.countText = (TextView) convertView.findViewById(R.id.upload_icon_item_text2);
            // The size is fixed only when the cell is inflated. Reused cells keep the square side
            // computed then, even if clickedPosition has changed since.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getItemWidth(), getItemWidth()));
            convertView.setTag(holder);
        } else {
            holder = (ListHolder) convertView.getTag();
        }
        bindView(holder, albums.get(position), position);
        return convertView;
    }

    public static class ListHolder {
        public ImageView imageView;
        public TextView nameText;
        public RelativeLayout rootLayout;
        public TextView countText;
    }

    public static int getItemWidth() {
        if (AlbumClickListener.clickedPosition == 0) {
            // Mode 0 gives half of the display width after subtracting 20 dp, that is (1080 - p) /
            // 2 where p is dipToPixel(20). Any other mode gives DisplayWidth() * 6 / 26.
            return (DeviceInfor.DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }
    }

    public static int getItemHeight() {
        if (AlbumClickListener.clickedPosition == 0) {
            // For a 1080 px display, list mode gives 1080 / 4 + 5 = 275.
            return (DeviceInfor.DisplayWidth() / 4) + 5;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }
    }

    public static RelativeLayout.LayoutParams createLayoutParams() {
        // Each call builds new params from the current clickedPosition, so callers get the sizes
        // of whichever mode was set last.
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(getItemWidth(), getItemHeight());
        mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return mLayoutParams;
    }
}
