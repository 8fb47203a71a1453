package zalverel.purchase;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import org.json.JSONObject;

import java.util.Map;

/**
 * Events of a purchase made in a reader.
 */
public class PurchaseEvents {

    public static class Dispatcher {

        /**
         * Reports a bought chapter with the book, chapter and price of its pay data (the
         * "Data" of the charging answer); missing parts are reported empty.
         */
        public static void onPurchased(JSONObject payData) {
            JSONObject data = payData == null ? null : payData.optJSONObject("Data");
            JSONObject catalog = data == null ? null : data.optJSONObject("bookCatalog");
            JSONObject download = data == null ? null : data.optJSONObject("DownloadInfo");
            JSONObject charging = data == null ? null : data.optJSONObject("Charging");
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_key", catalog == null ? "" : catalog.optString("bookId"));
            map.put("cli_res_type", "buy_success");
            map.put("cli_res_id", download == null ? "" : download.optString("ChapterId"));
            map.put("price", charging == null ? "" : charging.optString("Price"));
            BEvent.clickEvent(map, true, null);
        }
    }
}
