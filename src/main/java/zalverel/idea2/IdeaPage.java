/*
 * One page of topic ideas together with its total count.
 */
package zalverel.idea2;

import java.util.ArrayList;

public class IdeaPage {
    public int total;
    public ArrayList<TopicIdea> items = new ArrayList();

    /**
     * When the current list is empty it adopts the passed list itself, so later additions also
     * change the caller's list; otherwise it appends.
     */
    public void addItems(ArrayList<TopicIdea> items) {
        if (this.items != null && this.items.size() != 0) {
            this.items.addAll(items);
        } else {
            this.items = items;
        }
    }

    public ArrayList<TopicIdea> getItems() {
        return this.items;
    }

    public int getTotal() {
        return this.total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
