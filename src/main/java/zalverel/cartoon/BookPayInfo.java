/*
 * Turns the JSON text of a chapter purchase prompt into public fields: charging terms from
 * Data.Charging, book identity from Data.bookCatalog, chapter details from Data.DownloadInfo, and
 * an optional display template from Data.tplInfo. All parsing happens once in the constructor,
 * after which the object only holds values. A missing required key or a bad value stops parsing
 * and is logged, and every field not yet assigned keeps its Java default.
 */
package zalverel.cartoon;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节购买信息
 *
 */
public class BookPayInfo {

    public int feeType;
    public String bookName;
    public String chapterName;
    public String discountInfo;
    public String orderUrl;
    public int feeUnit;
    public double price;
    public int bookType;
    public long bookId;
    public int chapterId;
    /**
     * Stays true unless the payload text contains IsBatch, in which case Data.IsBatch decides.
     */
    public boolean isBatch = true;

    public PayTemplate payTemplate;

    /**
     * Assigned first, so it is kept even when a later required lookup throws.
     */
    public JSONObject rawJson;

    /**
     * Drawable shown with the chapter in the exit confirm; the charging data carries none, so it
     * stays 0 and no picture is shown.
     */
    public int imageRes;

    public BookPayInfo(String paramsJson) {
        parse(paramsJson);
    }

    private void parse(String json) {
        // Null or empty input leaves all fields at their defaults, with rawJson and payTemplate
        // null.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            rawJson = new JSONObject(json);
            JSONObject dataBody = rawJson.getJSONObject("Data");
            JSONObject charging = dataBody.getJSONObject("Charging");
            JSONObject downloadInfo = dataBody.getJSONObject("DownloadInfo");
            // All four containers are fetched before any field is read, so if any one is absent
            // none of the charging, catalog or download fields are set.
            JSONObject bookCatalog = dataBody.getJSONObject("bookCatalog");
            feeType = charging.getInt("FeeType");
            discountInfo = charging.getString("DiscountInfo");
            price = charging.getDouble("Price");
            orderUrl = charging.getString("OrderUrl");
            bookType = bookCatalog.getInt("bookType");
            bookId = bookCatalog.getLong("bookId");
            bookName = downloadInfo.getString("BookName");
            chapterId = downloadInfo.getInt("ChapterId");
            feeUnit = downloadInfo.getInt("FeeUnit");
            // Presence is tested on the whole raw text rather than on DownloadInfo alone; when the
            // text is absent chapterName stays null.
            if (json.contains("ChapterName")) {
                chapterName = downloadInfo.getString("ChapterName");
            }
            if (json.contains("IsBatch")) {
                isBatch = dataBody.getBoolean("IsBatch");
            }

            // A missing tplInfo makes optJSONObject return null, which fromJson passes through as
            // a null payTemplate.
            payTemplate = PayTemplate.fromJson(dataBody.optJSONObject("tplInfo"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    public static class PayTemplate {
        public String price;
        public String amount;
        public boolean isVisitor;
        public List<PayButton> buttons;

        /**
         * Absent string keys come back as empty strings and absent flags as false; buttons stays
         * null unless a button array is present, and then holds one entry per element in array
         * order.
         */
        public static PayTemplate fromJson(JSONObject o) {
            if(o == null){
                return null;
            }
            PayTemplate t = new PayTemplate();
            t.price = o.optString("price");
            t.amount = o.optString("amount");
            t.isVisitor = o.optBoolean("isVistor");
            JSONArray buttons = o.optJSONArray("button");
            if (buttons != null) {
                List<PayButton> payButtons = new ArrayList<PayButton>(buttons.length());
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.optJSONObject(i);
                    PayButton pb = new PayButton();
                    pb.type = button.optString("type");
                    pb.name = button.optString("name");
                    pb.desc = button.optString("desc");
                    pb.url = button.optString("url");
                    pb.isLight = button.optBoolean("isLight");
                    pb.style = button.optString("style");
                    payButtons.add(pb);
                }
                t.buttons = payButtons;
            }

            return t;
        }



        public static class PayButton {
            public String type;
            public String name;
            public String desc;
            public String url;
            public boolean isLight;
            public String style;
        }
    }
}
