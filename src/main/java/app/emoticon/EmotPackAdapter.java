/*
 * Feeds a RecyclerView row of emoticon pack tabs. Each item view is built in code as a
 * RelativeLayout holding an icon and a hidden buy tag. Binding loads the pack icon, shows the tag
 * when ZyEditorHelper says the pack still needs buying, and stores the position on the container
 * for click handling. One selected position is tracked and shown through the background color; a
 * click selects the tab and then calls the listener. markOwned and updateOwnership write the own
 * field into the entries of the held list and refresh only the matching rows.
 */
package app.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.List;

public class EmotPackAdapter extends RecyclerView.Adapter<EmotPackAdapter.ViewHolder> implements View.OnClickListener {
    public int itemWidth;
    public Context context;
    /**
     * The caller's list is stored as given, so ownership updates change the caller's pack objects.
     */
    public List<EmotPackInfo> packs;
    public OnItemClickListener listener;
    /**
     * Starts at 0, so the first tab is selected before any click.
     */
    public int selectedPosition;
    public int normalColor;
    public int selectedColor;
    public Bitmap buyTagBitmap;
    public int iconSize;
    public int tagTopMargin;
    public int tagLeftMargin;

    public EmotPackAdapter(Context context, List<EmotPackInfo> packs) {
        this.context = context;
        this.packs = packs;
        itemWidth = Util.dipToPixel2(context, 60);
        normalColor = APP.getResources().getColor(R.color.windowBackground);
        selectedColor = APP.getResources().getColor(R.color.colorPrimary);
        iconSize = Util.dipToPixel2(this.context, 23);
        buyTagBitmap = VolleyLoader.getInstance().get(this.context, R.drawable.zyeditor_pack_buytag);
        tagTopMargin = Util.dipToPixel2(this.context, 1);
        // The negative left margin pulls the tag 8 dp back over the right edge of the icon.
        tagLeftMargin = -Util.dipToPixel2(this.context, 8);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout container = new RelativeLayout(context);
        container.setId(R.id.zyeditor_emot_pack_item_layout);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp);
        // The adapter itself handles every item click; onClick recovers the position from the
        // container's tag.
        container.setOnClickListener(this);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.zyeditor_emot_pack_item_img);
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconLp);
        container.addView(icon);

        ImageView tag = new ImageView(context);
        icon.setId(R.id.zyeditor_emot_pack_item_tag);
        RelativeLayout.LayoutParams tagLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP);
        tagLp.topMargin = tagTopMargin;
        tagLp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        tagLp.leftMargin = tagLeftMargin;
        tag.setLayoutParams(tagLp);
        tag.setImageBitmap(buyTagBitmap);
        // The tag starts hidden; onBindViewHolder shows it for each pack that needs buying.
        tag.setVisibility(View.GONE);
        container.addView(tag);

        // ViewHolder finds the children by index, so the icon must stay child 0 and the tag child
        // 1.
        return new ViewHolder(container);
    }

    public void markOwned(int id) {
        if (packs != null && packs.size() > 0) {
            int count = packs.size();
            for (int i = 0; i < count; i++) {
                // Only the first pack with a matching id is updated; an unknown id changes
                // nothing.
                if (packs.get(i).id == id) {
                    packs.get(i).own = 1;
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public List<EmotPackInfo> getPacks() {
        return packs;
    }

    public void updateOwnership(List<EmotPackInfo> newPacks) {
        // If either list is null or empty, nothing happens. Each incoming pack updates the first
        // held pack with the same id, and an id with no match is skipped.
        if (packs != null && packs.size() > 0 && newPacks != null && newPacks.size() > 0) {
            for (EmotPackInfo pack :newPacks) {
                int count = packs.size();
                for (int i = 0; i < count; i++) {
                    if (packs.get(i).id == pack.id) {
                        packs.get(i).own = pack.own;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ZyEditorHelper.setBitmap(holder.icon, false, packs.get(position).id, packs.get(position).icon);
        if (ZyEditorHelper.isNeedBuy(packs.get(position))) {
            holder.tag.setVisibility(View.VISIBLE);
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        // The position stored here is what onClick reads back.
        holder.container.setTag(position);
        // Both branches set a color, because a recycled view keeps the background from its
        // previous position.
        if (selectedPosition == position)
            holder.container.setBackgroundColor(selectedColor);
        else
            holder.container.setBackgroundColor(normalColor);
    }

    @Override
    public void onClick(View v) {
        // The instanceof check also rejects a missing tag, so only containers that have been bound
        // are handled.
        if (v.getId() == R.id.zyeditor_emot_pack_item_layout && v.getTag() != null && v.getTag() instanceof Integer) {
            int index = (int) v.getTag();
            // Selection changes before the listener runs, so the listener already sees the new
            // selectedPosition.
            selectPosition(index);
            if (listener != null)
                listener.onItemClick(v, index);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView icon;
        public ImageView tag;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView;
            // The children are looked up in the order onCreateViewHolder adds them.
            icon = (ImageView) container.getChildAt(0);
            tag = (ImageView) container.getChildAt(1);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public boolean selectPosition(int position) {
        if (selectedPosition != position) {
            // The old row is refreshed so it returns to the normal color, then the new row is
            // refreshed to take the selected color. For example, moving from 0 to 3 rebinds rows 0
            // and 3; selecting the current row rebinds nothing and returns false.
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            return true;
        }
        return false;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
