/*
 * Backs a GridView of album covers. It inflates one cell per album and reuses cells through a
 * GridHolder kept in the view's tag. Building the adapter sets the shared
 * AlbumClickListener.clickedPosition to 1. That mode makes AlbumListAdapter.createLayoutParams
 * return square grid-sized image bounds for cells inflated afterwards. Each bind tags the cell
 * with its Album, attaches a fresh AlbumClickListener and starts an asynchronous cover load
 * through the shared VolleyLoader.
 */
package app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.uploadicon.Album;

import app.util2.BitmapUtils;

import java.util.ArrayList;

public class AlbumGridAdapter extends BaseAdapter {

    public Bitmap defaultBitmap;
    public Context context;
    public ArrayList<Album> albums;
    public LayoutInflater inflater;
    public GridView gridView;

    public AlbumGridAdapter(Context context, ArrayList<Album> albums, GridView gridView) {
        this.context = context;
        this.albums = albums;
        this.gridView = gridView;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before any getView call, because cells read this static mode when they are
        // sized. Constructing an AlbumListAdapter later resets it to 0, which gives newly inflated
        // grid cells list-sized images.
        AlbumClickListener.clickedPosition = 1;
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
    }

    private void bindView(final GridHolder holder, Album album) {
        holder.rootLayout.setTag(album);
        holder.rootLayout.setOnClickListener(new AlbumClickListener());
        loadCover(holder, album);
    }

    private void loadCover(final GridHolder holder, Album album) {
        // init image
        final String coverUrl = album.mCoverUrl;
        // The URL tag records which cover this ImageView currently wants. The callback compares
        // against it, so a late response for a recycled cell's previous album is dropped.
        holder.imageView.setTag(R.id.bitmap_str_key, coverUrl);
        // Clears the reused cell's old cover at once. The error callback sets nothing, so a failed
        // load leaves the cell blank.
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
        // A null list reports zero items, so the grid has no position to pass to getItem or
        // getView.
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
        GridHolder holder;
        if (convertView == null) {
            holder = new GridHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            // Only the root layout and the image are looked up, so nameText and countText stay
            // null in grid holders.
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.imageView = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            // With clickedPosition 1, width and height are both DisplayWidth() * 6 / 26. For
            // example, 1080 * 6 / 26 = 249 after integer division, so the images are square.
            RelativeLayout.LayoutParams mParams = AlbumListAdapter.createLayoutParams();
            holder.imageView.setLayoutParams(mParams);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        bindView(holder, albums.get(position));
        return convertView;
    }

    public static class GridHolder {
        public ImageView imageView;
        public TextView nameText;
        public RelativeLayout rootLayout;
        public TextView countText;
    }
}
