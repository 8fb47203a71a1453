/*
 * Shelf entry model whose name and type are written by fastjson, while sortOrder, id, pinyin and
 * position are kept out of JSON.
 */
package zalverel.bookshelf;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

public class ShelfItemInfo {
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "type")
    public int type;
    @JSONField(serialize = false)
    public int sortOrder;
    @JSONField(serialize = false)
    public int id;
    @JSONField(serialize = false)
    public String pinyin;
    @JSONField(serialize = false)
    public int position;

    /**
     * Computes the pinyin of name on first use and caches it; an empty cached value is computed
     * again on the next call.
     */
    public String getPinyin() {
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = SearchLocalBookUtil.getPinYin(name);
        }
        return pinyin;
    }
}
