/*
 * Parses one page of per-ratio ideas for a volume into a PercentIdeaPage. The total is the sum of
 * every count in the total object, and the data object is grouped by its numeric ratio keys into
 * lists of TopicIdea.
 */
package zalverel.idea;

import zalverel.idea2.PercentIdeaPage;
import zalverel.idea2.TopicIdea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListChannel extends JsonChannel<PercentIdeaPage> {
    /**
     * Stamped as the ideaType of every parsed item; volumeId is stamped as its replyCount.
     */
    public int ideaType;
    public int volumeId;

    public ItemListChannel(int ideaType, int volumeId) {
        super();
        this.ideaType = ideaType;
        this.volumeId = volumeId;
    }

    @Override
    public PercentIdeaPage parseData(String jsonString) throws JSONException {
        PercentIdeaPage data = new PercentIdeaPage();

        JSONObject json = new JSONObject(jsonString);

        JSONObject totalsObj = json.optJSONObject("total");
        int total = 0;
        // Sums all groups, so {"0.2": 4, "0.8": 6} gives 10; a value that is not a number adds 0
        // through optInt.
        for (Iterator<String> keyItor = totalsObj.keys(); keyItor.hasNext(); ) {
            String key = keyItor.next();
            int oneGroup = totalsObj.optInt(key);
            total += oneGroup;
        }
        data.setTotal(total);

        HashMap<Double, ArrayList<TopicIdea>> itemMap = new HashMap<>();
        JSONObject dataObject = json.optJSONObject("data");
        for (Iterator<String> keyItor = dataObject.keys(); keyItor.hasNext(); ) {
            String key = keyItor.next();
            JSONArray array = dataObject.optJSONArray(key);
            // Keys whose value is not an array, or that are not a numeric ratio, are skipped and
            // get no list.
            if (array == null) {
                continue;
            }
            double type;
            try {
                type = Double.parseDouble(key);
            } catch (Exception e) {
                continue;
            }

            ArrayList<TopicIdea> items = new ArrayList<>();
            // The list is registered before it is filled, so a ratio with an empty array still
            // appears with an empty list.
            itemMap.put(type, items);

            for (int i = 0; i < array.length(); i++) {
                String str = array.getString(i);
                TopicIdea item = TopicIdea.fromJson(str);
                item.ideaType = this.ideaType;
                item.replyCount = this.volumeId;
                item.groupId = type;
                item.percentFlag = true;
                items.add(item);
            }
        }

        data.addAll(itemMap);

        return data;
    }
}
