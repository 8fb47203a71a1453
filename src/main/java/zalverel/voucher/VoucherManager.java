/*
 * Keeps one shared map of vouchers keyed by id. It is stored as JSON in CachePaths under key "5",
 * and server responses are merged into it. loadVouchers and updateFromJson both call
 * parseVouchers. That method keeps a cached item whenever its vid is at least the incoming vid,
 * replaces the whole map with the merged result, and notifies the registered VoucherListCallback.
 * Only updateFromJson writes the merged map back to the cache. useVoucher resets an item, saves
 * and notifies. Lookups and the total skip items whose flag is -1, while getVoucherList returns
 * every item.
 */
package zalverel.voucher;

import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import zalverel.alarm.CachePaths;
import zalverel.slide.SlideManager;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代金券管理器
 */
public class VoucherManager {
    public static VoucherManager instance;
    public HashMap<String, VoucherItem> vouchers;
    public VoucherListCallback callback;

    /**
     * Creates the instance on the first call. The map starts as null until loadVouchers,
     * setVouchers or a parse assigns one.
     */
    public static VoucherManager getInstance() {
        VoucherManager current = instance;
        if (current == null) {
            if (current != null) {
                return current;
            }
            synchronized (SlideManager.class) {
                instance = new VoucherManager();
            }
        }
        return instance;
    }

    /**
     * 保存代金券数据
     */
    public void saveVouchers() {
        // Writes every item, disabled ones included, into a details array with the same fields
        // that parseVouchers reads. The map must be non-null.
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, VoucherItem> entry : vouchers.entrySet()) {
                VoucherItem voucher = entry.getValue();
                JSONObject s = new JSONObject();
                s.put("vid", voucher.vid);
                s.put("num", voucher.num);
                s.put("flag", voucher.flag);
                s.put("id", voucher.id);
                array.put(s);
            }
            json.put("details", array);
            // loadVouchers reads this same key.
            CachePaths.getInstance().putString(String.valueOf(5), json.toString());
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * 获取指定代金券
     */
    public final VoucherItem findVoucher(ArrayList<VoucherItem> vouchers, String id) {
        // Searches the given list, not the managed map. The first item with a matching id decides
        // the result, and a disabled match returns null without searching further.
        if (StringUtils.isNullString(id)) {
            return null;
        }
        VoucherItem voucherItem = null;
        // A null list is treated as empty.
        int length = null == vouchers ? 0 : vouchers.size();
        for (int i = 0; i < length; i++) {
            voucherItem = vouchers.get(i);
            if (voucherItem.id.equals(id)) {
                if (!voucherItem.isValid()) {
                    return null;
                }
                return voucherItem;
            }
        }
        return null;
    }

    /**
     * 使用代金券：重置并保存，成功返回 true
     */
    public synchronized boolean useVoucher(String id) {
        if (StringUtils.isNullString(id)) {
            return false;
        }
        try {
            // An unknown id returns false. A null map throws inside the try, and that also ends in
            // false.
            if (vouchers.containsKey(id)) {
                VoucherItem voucher = vouchers.get(id);
                // For example, an item with flag 0 or 1 is reset to num 0 and flag -1, so a second
                // call for the same id returns false.
                if (voucher.flag == -1) {
                    return false;
                }
                voucher.reset();
                saveVouchers();
                // 通知回调
                if (null != callback) {
                    callback.onVouchersChanged(vouchers);
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public synchronized void setVouchers(HashMap<String, VoucherItem> vouchersData) {
        // Assigns only on the main thread. Calls from other threads are ignored without notice,
        // and the given map itself becomes the managed map.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            vouchers = vouchersData;
        }
    }

    private HashMap<String, VoucherItem> parseVouchers(String response, boolean updateCallbacks) {
        // 检查空内容或 "ok" 响应
        boolean isInvalid = StringUtils.isNullString(response) ||
                response.equalsIgnoreCase("ok");
        // Empty input or "ok" in any letter case returns null without notifying.
        if (isInvalid) {
            return null;
        }

        HashMap<String, VoucherItem> resultVouchers = null;
        try {
            JSONObject jsonRoot = new JSONObject(response);

            // 提取 details 数组，校验非空
            JSONArray details = jsonRoot.optJSONArray("details");
            // A missing or empty details array also returns null, and the map is left as it is
            // here.
            if (details == null || details.length() == 0) {
                return null;
            }

            resultVouchers = new HashMap<>();
            for (int i = 0; i < details.length(); i++) {
                // An entry that is not an object makes data null, and the next line throws. The
                // catch then returns the partly filled map without assigning it or notifying.
                JSONObject data = details.optJSONObject(i);

                // 获取 vid，若本地已有且版本不低于远程版本则保留本地项
                String id = data.optString("id", "");
                int vid = data.optInt("vid", 0);
                VoucherItem existing = vouchers != null ? vouchers.get(id) : null;
                // With a cached vid of 3, an incoming vid of 2 or 3 keeps the cached item with its
                // current num and flag, while an incoming vid of 4 replaces it.
                if (existing != null && existing.vid >= vid) {
                    // 本地版本不低于远程版本，直接使用本地项
                    resultVouchers.put(existing.id, existing);
                    continue;
                }

                // 构建 VoucherItem 对象
                VoucherItem voucher = new VoucherItem();
                // Missing fields become an empty id, num 0, flag -1 and vid 0. Entries that share
                // an id overwrite each other, and the last one wins.
                voucher.id = data.optString("id", "");
                voucher.num = data.optInt("num", 0);
                voucher.flag = data.optInt("flag", -1);
                voucher.vid = data.optInt("vid", 0);

                // 添加到结果集合
                resultVouchers.put(voucher.id, voucher);
            }

            // Ids that are cached but absent from the response are dropped. The cache is rewritten
            // only when updateCallbacks is true.
            vouchers = resultVouchers;

            // 保存到缓存
            if (updateCallbacks) saveVouchers();

            // 通知回调
            if (null != callback)
                callback.onVouchersChanged(resultVouchers);
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            // Errors are logged, and whatever was built so far is returned, which may be null.
            LOG.e(e);
        }

        return resultVouchers;
    }

    /**
     * 加载代金券数据
     */
    public void loadVouchers() {
        // 从缓存读取代金券数据
        String response = CachePaths.getInstance().getString(String.valueOf(5));
        // The parse result is assigned again here, so a null result from an empty or missing cache
        // clears the map.
        vouchers = this.parseVouchers(response, false);
    }

    public void updateFromJson(String response) {
        // Empty input is ignored. Anything else is parsed and, when it holds vouchers, saved.
        if (TextUtils.isEmpty(response))
            return;
        this.parseVouchers(response, true);
    }

    public synchronized void setCallback(VoucherListCallback callback) {
        this.callback = callback;
    }

    // 获取可用的代金券
    public final VoucherItem getAvailableVoucher(String id) {
        // 检查 id 是否为空
        boolean isInvalid = StringUtils.isNullString(id);
        if (isInvalid) {
            return null;
        }
        if (null != vouchers && !vouchers.isEmpty())
            if (vouchers.containsKey(id)) {
                VoucherItem v = vouchers.get(id);
                // Also returns redeemed items with flag 1, since isValid excludes only -1.
                if (v.isValid())
                    return v;
            }

        return null;
    }

    public final int getTotalNum() {
        int totalNum = 0;
        if (null != vouchers && !vouchers.isEmpty()) {
            for (Map.Entry<String, VoucherItem> entry : vouchers.entrySet()) {
                VoucherItem voucher = entry.getValue();
                // For example, items with num 2 and flag 0, num 1 and flag 1, and num 5 and flag
                // -1 give a total of 3.
                if (voucher.flag != -1) {
                    totalNum += voucher.num;
                }
            }
        }
        return totalNum;
    }

    public synchronized ArrayList<VoucherItem> getVoucherList() {
        // Returns null instead of an empty list when there are no vouchers. Otherwise it returns a
        // new list holding the same item objects in no set order, disabled items included.
        if (null == vouchers || vouchers.isEmpty())
            return null;
        Collection<VoucherItem> items = vouchers.values();
        ArrayList<VoucherItem> itemArrayList = null;
        if (null != items && items.size() > 0) {
            itemArrayList = new ArrayList<>(items);
        }
        return itemArrayList;
    }
}
