/*
 * Adapter that shows one drawable per item from the given list, inflating theme_detail_item for
 * each holder. Each new item view is handed to the ItemSkinHelper together with its parent when
 * created. Each bind passes the holder's skin_root container, the position and the total count to
 * the helper, then sets the drawable as the image view's background.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.cata.bkyd.R;

import java.util.List;

public class ThemeDetailAdapter extends RecyclerView.Adapter<ThemeDetailAdapter.ViewHolder> {

    private Context context;
    private List<Drawable> drawables;
    /**
     * A single helper instance is shared by every holder the adapter creates.
     */
    private ItemSkinHelper skinHelper;

    public ThemeDetailAdapter(Context context, List<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
        skinHelper = new ItemSkinHelper();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The helper receives both the item's position and the full count on every bind, not just
        // at creation.
        skinHelper.bind(holder.skinRoot,position,getItemCount());

        holder.imageView.setBackgroundDrawable(drawables.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.theme_detail_item, parent, false);
        skinHelper.attach(parent,view);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no holders are bound.
        return drawables == null ? 0 : drawables.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup skinRoot;
        public View imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_item);
            skinRoot = itemView.findViewById(R.id.skin_root);
        }
    }
}
