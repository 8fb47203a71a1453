/*
 * Holds one page mark definition whose items each cover page numbers given as a range string.
 * buildPageIndex expands those strings into a SparseArray from page number to item. getPageItem
 * answers per-page lookups from that array and returns null until it is built. Only pages 1 to 100
 * are indexed, and where items overlap the later item wins the shared page.
 */
package zalverel.pagemark;

import android.graphics.Color;
import android.util.SparseArray;

import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * 页标信息.
 */

public class PageMarkInfo {
    // 页码的上限
    private static final int LOCAL_PAGE_MARK_MAX_PAGE_COUNT = 100;

    // 是否启用当前页标
    public int state;
    public String name;
    // 页标的颜色
    public String colorText;
    public int pageCount;
    public String pageSpec;
    public boolean showPageNumber;
    public boolean hidden;
    public String label;
    public List<PageMarkItem> items;

    // 根据各项的页面范围解析的缓存数据,方便快速查找.
    public SparseArray<PageMarkItem> pageIndex;

    public static class PageMarkItem {
        // 页面范围, 如: 10 / 10,15 / 10-15 / 10+
        public String range;
        public String text;
        public String key;
    }

    /**
     * 当前页标是否是激活状态.
     */
    public boolean isActive() {
        // Only state 1 counts as active.
        return state == 1;
    }

    public int getColor() {
        int color = Color.WHITE;
        try {
            // Any exception, from a null or unparsable colorText, is logged and white is returned.
            color = Color.parseColor(colorText);
        } catch (Exception e) {
            LOG.e(e);
        }
        return color;
    }

    public PageMarkItem getPageItem(int index) {
        return null != pageIndex
                ? pageIndex.get(index)
                : null;
    }


    /**
     * 根据页标解析包含的页面项目生成倒排索引,方便通过页面查找页标信息.
     */
    public void buildPageIndex() {
        // With no items the index is never created. A repeated call adds to the existing index
        // without clearing it.
        if (items == null || items.isEmpty()) return;
        if (pageIndex == null) {
            pageIndex = new SparseArray<>();
        }

        int len = items.size();
        for (int i = 0; i < len; i++) {
            PageMarkItem pageMarkItem = items.get(i);
            String desc = pageMarkItem.range;
            if (null == desc || desc.length() == 0) continue;

            // The hyphen test runs first, so any string containing '-' is read as begin-end; pages
            // outside 1..100 are skipped, e.g. 0-3 maps pages 1, 2 and 3.
            if (desc.indexOf('-') != -1) {
                // 10-15
                String[] comps = desc.split("-");
                // A part that is not an integer makes Integer.parseInt throw
                // NumberFormatException, which is not caught in this method.
                int beginIndex = Integer.parseInt(comps[0].trim());
                int endIndex = Integer.parseInt(comps[1].trim());
                for (int j = beginIndex; j <= endIndex; j++) {
                    if (j <= 0 || j > LOCAL_PAGE_MARK_MAX_PAGE_COUNT) continue;
                    pageIndex.put(j, pageMarkItem);
                }
            } else if (desc.indexOf(',') != -1) {
                // 10,15,20
                String[] comps = desc.split(",");
                for (int j = 0; j < comps.length; j++) {
                    int pageIndexItem = Integer.parseInt(comps[j].trim());
                    if (pageIndexItem <= 0 || pageIndexItem > LOCAL_PAGE_MARK_MAX_PAGE_COUNT)
                        continue;
                    pageIndex.put(pageIndexItem, pageMarkItem);
                }
            } else if (desc.indexOf('+') != -1) {
                // 10+
                String pageIndexStr = desc.substring(0, desc.indexOf('+'));
                int pageIndex1 = Integer.parseInt(pageIndexStr.trim());
                // An open range runs up to the 100-page cap, e.g. 98+ maps pages 98, 99 and 100.
                for (int k = pageIndex1; k <= LOCAL_PAGE_MARK_MAX_PAGE_COUNT; k++) {
                    if (k <= 0) continue;
                    pageIndex.put(k, pageMarkItem);
                }
            } else {
                // 10
                int page = Integer.parseInt(desc.trim());
                if (page <= 0 || page > LOCAL_PAGE_MARK_MAX_PAGE_COUNT) continue;
                pageIndex.put(page, pageMarkItem);
            }
        }
    }
}
