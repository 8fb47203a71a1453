/*
 * Plain data holder for a list of preference items, each with a label, title, url, icon, name and
 * order. Fields are public and also reachable through getters and setters.
 */
package zalverel.preference;

import java.util.List;

public class PreferenceList {

    /**
     * Stays null until it is assigned or set through setItems. Callers must check for null before
     * iterating.
     */
    public List<PreferenceItem> items;

    public List<PreferenceItem> getItems() {
        return items;
    }

    public void setItems(List<PreferenceItem> items) {
        this.items = items;
    }

    /**
     * Static nested holder, so items can be created without a PreferenceList instance.
     */
    public static class PreferenceItem {
        public String label;

        public String title;

        public String url;

        public String icon;

        public String name;

        /**
         * Defaults to 0 when never set, so items without an explicit order share that value.
         */
        public int order;

        public void setUrl(String url) {
            this.url = url;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }
    }
}
