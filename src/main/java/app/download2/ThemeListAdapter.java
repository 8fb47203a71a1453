/*
 * Shows downloadable theme entries in a RecyclerView grid. Each cell gets the entry's name, its
 * size, a tick when the name matches the reader's stored skin setting, and a preview bitmap. The
 * bitmap is looked up in VolleyLoader's cache under a key derived from the icon URL. On a miss it
 * is fetched asynchronously and applied only if the holder still carries the same key. The caller
 * supplies the list through setItems and may register an OnItemClickListener to receive taps with
 * the bound position and entry.
 */
package app.download2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.SkinItemView;

import app.util2.BitmapUtils;

import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_ITEM = 1;
    public Context context;
    public List<FileDownloadInfor> items;

    public OnItemClickListener listener;

    public int selectedPosition = 0;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, FileDownloadInfor item);
    }

    public ThemeListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the list reference without notifying observers, so a caller that replaces or edits
     * the list must trigger the adapter's notify methods itself.
     */
    public void setItems(List<FileDownloadInfor> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cells, so the adapter may be attached before setItems is
        // called.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports TYPE_ITEM, so onCreateViewHolder builds a ThemeViewHolder for
        // each cell.
        return TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

        // Only a grid layout gets the span lookup; any other layout manager is left unchanged.
        if ((manager instanceof GridLayoutManager)) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 分类标题占满一整行，主题项占一格
                    return (getItemViewType(position) == TYPE_CATEGORY) ?
                            gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FileDownloadInfor info = items.get(position);
        if (holder.getItemViewType() == TYPE_CATEGORY) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            categoryHolder.getCategoryView().setText(info.mCategory);
        } else if (holder.getItemViewType() == TYPE_ITEM) {
            final ThemeViewHolder themeHolder = (ThemeViewHolder) holder;
            themeHolder.getTitleView().setText(info.mShowName);
            // The tick shows when the display name equals the stored skin name; mShowName must be
            // non-null here or equals throws.
            boolean isSelect = info.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            themeHolder.getSelectView().setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
            themeHolder.getSizeView().setText(info.mShowSize);
            // The built-in default theme is recognised by its localized title and uses a bundled
            // drawable. Its holder key is set to a fixed string so that a late network response
            // for the entry this holder showed before does not match it.
            if (info.mShowName.equals(APP.getString(R.string.theme_default_title))) {
                themeHolder.setFilePath("jingdianbai");
                themeHolder.getThemeView().setBitmap(VolleyLoader.getInstance().get(context, R.drawable.skin_default));
            } else {
                // The key derived from the icon URL serves both as the cache lookup key and as the
                // guard checked in the async callback below.
                themeHolder.setFilePath(FileDownloadConfig.getDownloadFullIconPathHashCode(info.mIConURL));

                final Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(themeHolder.getFilePath());

                LOG.I("onBindViewHolder", "onBindViewHolder item.mIConURL:" + info.mIConURL + " filePath:" + themeHolder.getFilePath() + " mShowName" + info.mShowName + " isRecycle:" + BitmapUtils.isBitmapInvalid(bitmap));

                // A missing or invalid cached bitmap, as judged by BitmapUtils, falls through to
                // clearing the view and fetching.
                if (!BitmapUtils.isBitmapInvalid(bitmap)) {
                    themeHolder.getThemeView().setBitmap(bitmap);
                } else {
                    // Clearing first keeps a recycled holder from showing the previous entry's
                    // image while the fetch runs.
                    themeHolder.getThemeView().setBitmap(null);
                    // With no icon URL the cell stays blank and no request is made.
                    if (!TextUtils.isEmpty(info.mIConURL)) {

                        // The holder key is passed as the cache key, and the 0, 0 sizes and
                        // ARGB_8888 config go straight through to VolleyLoader.
                        VolleyLoader.getInstance().get(info.mIConURL, themeHolder.getFilePath(),
                                new ImageListener() {

                                    // Errors leave the cell blank.
                                    @Override
                                    public void onErrorResponse(ErrorVolley error) {

                                    }

                                    @Override
                                    public void onResponse(ImageContainer response, boolean isImmediate) {
                                        LOG.I("onBindViewHolder", "onBindViewHolder filePath:" + themeHolder.getFilePath() + " mCacheKey:" + response.mCacheKey + " mShowName" + info.mShowName + " isRecycle:" + BitmapUtils.isBitmapInvalid(response.mBitmap));
                                        // 只在缓存键仍对应当前项时设置图片，避免复用错位
                                        if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(themeHolder.getFilePath())) {
                                            themeHolder.getThemeView().setBitmap(response.getBitmap());
                                        }
                                    }

                                }, 0, 0, Bitmap.Config.ARGB_8888);
                    }
                }
            }

            // The click listener is attached only if it was set before binding, so a listener set
            // later takes effect only when cells are rebound. The reported position is the
            // bind-time value.
            if (listener != null) {
                themeHolder.getThemeView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position, info);
                    }
                });
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CATEGORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_category, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_item, parent, false);
            return new ThemeViewHolder(view);
        }
        return null;
    }

    /**
     * Holds a cell's views plus filePath, the cache key of the image this cell currently wants.
     * The async image callback compares against it to drop responses for an entry the holder no
     * longer shows.
     */
    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public SkinItemView themeView;
        public ImageView selectView;
        public TextView titleView;
        public TextView sizeView;
        public String filePath;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            themeView = (SkinItemView) itemView.findViewById(R.id.iv_theme);
            selectView = (ImageView) itemView.findViewById(R.id.iv_select);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
        }

        public String getFilePath() {
            return filePath;
        }

        /**
         * Returns the value it stores; the callers here ignore it.
         */
        public String setFilePath(String filePath) {
            this.filePath = filePath;
            return filePath;
        }

        public SkinItemView getThemeView() {
            return themeView;
        }

        public ImageView getSelectView() {
            return selectView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getSizeView() {
            return sizeView;
        }
    }

    /**
     * Holds the single text view of a category header cell.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryView = (TextView) itemView.findViewById(R.id.tv_category);
        }

        public TextView getCategoryView() {
            return categoryView;
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
