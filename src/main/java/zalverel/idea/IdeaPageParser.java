/*
 * Turns a JSON reply into an IdeaPage. It reads the optional total, builds a TopicIdea from each
 * string in the required "data" array, stamps each with the values given to the constructor, and
 * adds the whole list to the page in one call.
 */
package zalverel.idea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaPageParser extends JsonChannel<zalverel.idea2.IdeaPage> {
    public int ideaType;
    public int bookId;
    public Double percent;

    public IdeaPageParser(int ideaType, int bookId, Double percent) {
        this.ideaType = ideaType;
        this.bookId = bookId;
        this.percent = percent;
    }

    @Override
    public zalverel.idea2.IdeaPage parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        zalverel.idea2.IdeaPage page = new zalverel.idea2.IdeaPage();

        // optInt yields 0 when "total" is absent, so a missing total never fails parsing.
        page.setTotal(json.optInt("total"));

        // getJSONArray throws JSONException when "data" is missing or not an array, and parseData
        // passes that exception on to its caller.
        JSONArray array = json.getJSONArray("data");
        ArrayList<zalverel.idea2.TopicIdea> ideas = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String idea = array.getString(i);
            zalverel.idea2.TopicIdea ServerIdea = zalverel.idea2.TopicIdea.fromJson(idea);
            ServerIdea.ideaType = ideaType;
            ServerIdea.replyCount = bookId;
            ServerIdea.groupId  = percent;
            // Every idea built here leaves with percentFlag false, whatever fromJson set.
            ServerIdea.percentFlag = false;
            ideas.add(ServerIdea);
        }
        page.addItems(ideas);
        return page;
    }
}
