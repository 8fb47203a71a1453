package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import app.emoticon.EmotLayoutUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the sticker panel: each pack is cut into pages of rows x columns stickers, in pack
 * order. A tap on a sticker puts it into the editor the panel belongs to; stickers of a pack
 * still to be bought cannot be used.
 */
public class ZyEditorEmotPageAdapter extends PagerAdapter implements CirclePageIndicator.SubPageAdapter {

    public Context context;
    public List<EmotPackInfo> packs;
    /**
     * Smaller pages, for split screen and full-screen landscape.
     */
    public boolean compact;
    public boolean multiWindowLandscape;
    /**
     * For each page: its pack's index, and the first sticker on it.
     */
    public final ArrayList<int[]> pages = new ArrayList<>();

    public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> packs, boolean compact, boolean multiWindowLandscape) {
        this.context = context;
        this.packs = packs == null ? new ArrayList<EmotPackInfo>() : packs;
        this.compact = compact;
        this.multiWindowLandscape = multiWindowLandscape;
        buildPages();
    }

    private int getPageSize(EmotPackInfo pack) {
        boolean small = compact || multiWindowLandscape;
        return Math.max(1, EmotLayoutUtil.getPackRows(pack, small) * EmotLayoutUtil.getPackColumns(pack, small));
    }

    private void buildPages() {
        pages.clear();
        for (int p = 0; p < packs.size(); p++) {
            EmotPackInfo pack = packs.get(p);
            int count = pack.sticker_info == null ? 0 : pack.sticker_info.size();
            int size = getPageSize(pack);
            for (int start = 0; start < Math.max(count, 1); start += size) {
                pages.add(new int[]{p, start});
            }
        }
    }

    /**
     * Builds the pages again, for example after the user bought a pack.
     */
    public void refresh() {
        buildPages();
        notifyDataSetChanged();
    }

    public int getPageOfPack(int packIndex) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i)[0] == packIndex) {
                return i;
            }
        }
        return 0;
    }

    public int getPackPosition(int page) {
        return page >= 0 && page < pages.size() ? pages.get(page)[0] : 0;
    }

    /**
     * Dots per pack when there is more than one pack.
     */
    public boolean shouldDisplaySubs() {
        return packs.size() > 1;
    }

    @Override
    public int getSubPageCount(int page) {
        int pack = getPackPosition(page);
        int count = 0;
        for (int[] p : pages) {
            if (p[0] == pack) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getSubPageIndex(int page) {
        return page - getPageOfPack(getPackPosition(page));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int[] page = pages.get(position);
        final EmotPackInfo pack = packs.get(page[0]);
        List<EmotInfo> all = pack.sticker_info == null ? new ArrayList<EmotInfo>() : pack.sticker_info;
        int size = getPageSize(pack);
        final List<EmotInfo> stickers = all.subList(Math.min(page[1], all.size()), Math.min(page[1] + size, all.size()));
        final GridView grid = new GridView(context);
        grid.setNumColumns(EmotLayoutUtil.getPackColumns(pack, compact || multiWindowLandscape));
        grid.setVerticalSpacing(EmotLayoutUtil.getItemSpacing());
        grid.setGravity(Gravity.CENTER);
        grid.setSelector(android.R.color.transparent);
        grid.setAdapter(new StickerAdapter(pack, stickers));
        final boolean locked = ZyEditorHelper.isNeedBuy(pack);
        grid.setAlpha(locked ? 0.4f : 1f);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                ZyEditorView editorView = findEditorView(grid);
                if (locked || editorView == null) {
                    return;
                }
                EmotInfo emot = stickers.get(index);
                ZyEditorHelper.EmotSaveFormat format = new ZyEditorHelper.EmotSaveFormat();
                format.type = pack.type == 0 ? 0 : 1;
                format.strChar = emot.sticker_str;
                format.packId = pack.id;
                format.emotId = emot.id;
                format.width = pack.edit_width;
                format.height = pack.edit_height;
                format.name = emot.name;
                editorView.inputEmot(format);
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private static ZyEditorView findEditorView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ZyEditorView) {
                return (ZyEditorView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The stickers of one page: system emoji as text, others as image and name.
     */
    public class StickerAdapter extends BaseAdapter {
        public final EmotPackInfo pack;
        public final List<EmotInfo> stickers;

        public StickerAdapter(EmotPackInfo pack, List<EmotInfo> stickers) {
            this.pack = pack;
            this.stickers = stickers;
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return stickers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return stickers.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmotInfo emot = stickers.get(position);
            if (pack.type == 0) {
                TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                text.setText(emot.sticker_str);
                return text;
            }
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(context);
            int w = Util.dipToPixel2(context, pack.show_width / 3);
            int h = Util.dipToPixel2(context, pack.show_height / 3);
            cell.addView(icon, new LinearLayout.LayoutParams(w > 0 ? w : ViewGroup.LayoutParams.WRAP_CONTENT, h > 0 ? h : ViewGroup.LayoutParams.WRAP_CONTENT));
            ZyEditorHelper.setBitmap(icon, true, emot.id, emot.sticker_url);
            TextView name = new TextView(context);
            name.setText(emot.name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EmotLayoutUtil.NAME_TEXT_SIZE);
            name.setTextColor(Color.parseColor("#ff999999"));
            cell.addView(name);
            return cell;
        }
    }
}
