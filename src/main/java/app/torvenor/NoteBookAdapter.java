/*
 * Shows a list of NoteBook entries with title, date, note count and a cover that loads
 * asynchronously. addItems, removeItem and updateBook edit the backing list, matching books by
 * mUnique. getView reuses row holders, and bindView refreshes every field, the cover and the click
 * listener on each bind. Cover requests use the row's cover path as cache key, and results whose
 * key no longer matches the holder are dropped, so recycled rows keep the right image. In editMode
 * the count is hidden, and clicks on a row's delete area go to the DeleteListener.
 */
package app.torvenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.ArrayList;

public class NoteBookAdapter extends BaseAdapter {

    public Context context;
    /**
     * Null until the first addItems call; getCount, getItem and removeAt treat null as an empty
     * list.
     */
    public ArrayList<NoteBook> items;

    /**
     * When true, bindView hides each row's note count; flipped by toggleEditMode.
     */
    public boolean editMode;
    public DeleteListener deleteListener;

    public NoteBookAdapter(Context context) {
        this.context = context;
        editMode = false;
    }

    /**
     * Receives the book of the row whose delete area was clicked.
     */
    public interface DeleteListener {

        void onNoteBookClick(NoteBook book);
    }

    public static Context getContext(NoteBookAdapter adapter) {
        return adapter.context;
    }

    public static DeleteListener getDeleteListener(NoteBookAdapter adapter) {
        return adapter.deleteListener;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Does not call notifyDataSetChanged, so the view changes only once a caller does.
     */
    private void removeAt(int position) {
        if (items == null)
            return;
        items.remove(position);
    }

    /**
     * Removes the first row with the same mUnique as book; the book may be a copy passed back
     * from another screen, so rows are matched by key rather than by identity.
     */
    public void removeItem(NoteBook book) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            NoteBook noteBook = items.get(i);
            if (book != null && book.mUnique != null && book.mUnique.equals(noteBook.mUnique)) {
                removeAt(i);
                break;
            }
        }
    }

    /**
     * Creates the list even when newItems is null, then appends at the end, since getCount()
     * equals the current size.
     */
    public void addItems(ArrayList<NoteBook> newItems) {
        if (items == null) {
            items = new ArrayList<NoteBook>();
        }

        if (newItems == null)
            return;

        items.addAll(getCount(), newItems);
    }

    /**
     * Copies the counts from book into the first row with the same mUnique; a total of 0 or less
     * removes that row, and the break keeps the loop from reading past the shortened list. Like
     * removeAt, it does not refresh the view.
     */
    public void updateBook(NoteBook book) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            NoteBook noteBook = (NoteBook) getItem(i);
            if (book == null || book.mUnique == null || !book.mUnique.equals(noteBook.mUnique))
                continue;

            noteBook.mNotenums = book.mNotenums;
            noteBook.mMarknums = book.mMarknums;
            noteBook.mScaleNotenums = book.mScaleNotenums;
            noteBook.mTotalNoteNum = book.mTotalNoteNum;
            if (noteBook.mTotalNoteNum <= 0)
                removeAt(i);
            break;
        }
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
        // Positions double as ids, so an id follows the row slot, not the book.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NoteBook book = (NoteBook) getItem(position);

        ViewHolder holder;
        // The default cover drawable and background are set only when a row is first inflated;
        // bindView then updates that same DrawableCover.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_item, null);
            holder = new ViewHolder();

            holder.titleText = (TextView) convertView.findViewById(R.id.cloudNoteName);
            holder.dateText = (TextView) convertView.findViewById(R.id.cloudNoteBookTime);
            holder.noteCountText = (TextView) convertView.findViewById(R.id.cloudNoteBookNum);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cloudNoteBookCover);
            holder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.lineBg);

            // set default image
            final Bitmap defaultCoverBm = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            final DrawableCover cover = new DrawableCover(context, null, defaultCoverBm, null, -1);
            holder.coverImage.setImageDrawable(cover);

            convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        bindView(holder, book);

        return convertView;
    }

    private void bindView(ViewHolder holder, final NoteBook book) {
        // The count adds plain and scale notes, e.g. 3 and 2 show "5"; mMarknums is not included.
        holder.noteCountText.setText(String.valueOf(book.mNotenums + book.mScaleNotenums));

        holder.titleText.setText(PATH.getBookNameNoQuotation(book.mBookName));

        String date = (String) DateFormat.format("yyyy-MM-dd", book.mLastUpdateTime);
        holder.dateText.setText(date);

        holder.noteCountText.setVisibility(editMode ? View.GONE : View.VISIBLE);

        String id = book.mUnique;
        // Built from the book name, this path is both the download target and the cache key the
        // callbacks compare against.
        holder.coverPath = PATH.getCoverDir() + book.mBookName + ".jpg";
        Bitmap maybeCoverBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);

        final Drawable bookCoverImageDrawable = holder.coverImage.getDrawable();
        if (bookCoverImageDrawable != null && bookCoverImageDrawable instanceof DrawableCover) {

            final DrawableCover cover = (DrawableCover) bookCoverImageDrawable;
            if (BitmapUtils.isBitmapInvalid(maybeCoverBitmap)) { // no cache file
                cover.resetAnim(holder.coverImage); // just reset the anim from last time
                String coverUrl;
                // Only an all-digit id other than "0" yields a download URL, e.g. "1024" becomes
                // URL_COVER_DOWNLOAD plus "1024" with appendURLParam's parameters; other ids pass
                // an empty URL with the same cache path.
                if (StringUtils.isBlank(id) || id.equals("0") || !StringUtils.isDigits(id)) {
                    coverUrl = "";
                } else {
                    coverUrl = URL.URL_COVER_DOWNLOAD + id;
                    coverUrl = URL.appendURLParam(coverUrl);
                }

                VolleyLoader.getInstance().get(coverUrl, holder.coverPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // Errors for a path this holder no longer shows are dropped; a match swaps
                        // in the default cover.
                        if (error != null && error.mCacheKey.equals(holder.coverPath)) {// check the path
                            final Bitmap defaultCoverBm = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            cover.resetDefaultBitmap(defaultCoverBm);
                            cover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // ignore invalid bitmaps and responses for a recycled row
                        if (BitmapUtils.isBitmapInvalid(response.mBitmap) || !response.mCacheKey.equals(holder.coverPath)) {
                            return;
                        }

                        cover.setCoverAnim(response.mBitmap, holder.coverImage);
                        cover.invalidateSelf();
                    }
                });

            } else {
                // A cached bitmap is set directly, without the animation used for downloaded
                // covers.
                cover.setCover(maybeCoverBitmap);
                cover.invalidateSelf();
            }
        }

        // A new listener on every bind, so a recycled row opens the book it now shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onNoteBookClick(book);
                }
            }
        });
    }

    /**
     * Returns the new mode; count visibility follows only on the next bind.
     */
    public boolean toggleEditMode() {
        return (editMode = !editMode);
    }

    /**
     * Clears mEdit on each loaded book and redraws; editMode itself is left unchanged.
     */
    public void clearEditFlags() {
        int count = getCount();
        for (int i = 0; i < count; i++)
            items.get(i).mEdit = false;
        notifyDataSetChanged();
    }


    /**
     * Cached per row view; coverPath records which cover the row currently expects, for the
     * asynchronous checks in bindView.
     */
    public class ViewHolder {

        public NoteBook book;
        public String coverPath;

        public TextView titleText;
        public TextView dateText;
        public TextView noteCountText;

        public ImageView coverImage;

        public RelativeLayout deleteButton;
    }

}
