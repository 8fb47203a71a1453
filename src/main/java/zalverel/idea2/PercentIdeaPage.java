/*
 * Topic ideas for one page grouped by percent position, with a total count.
 */
package zalverel.idea2;

import java.util.ArrayList;
import java.util.HashMap;

public class PercentIdeaPage {
    public int total;
    public HashMap<Double, ArrayList<TopicIdea>> ideasByPercent = new HashMap();

    public PercentIdeaPage() {
    }

    /**
     * putAll replaces the list for any percent already present instead of merging the two lists.
     * An empty map is swapped for the argument itself.
     */
    public void addAll(HashMap<Double, ArrayList<TopicIdea>> ideasByPercent) {
        if (this.ideasByPercent != null && this.ideasByPercent.size() != 0) {
            this.ideasByPercent.putAll(ideasByPercent);
        } else {
            this.ideasByPercent = ideasByPercent;
        }
    }

    public HashMap<Double, ArrayList<TopicIdea>> getIdeasByPercent() {
        return this.ideasByPercent;
    }

    public int getTotal() {
        return this.total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
