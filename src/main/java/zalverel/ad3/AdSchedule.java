package zalverel.ad3;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads the ad server scheduled, by position. This build has no ad server: a schedule holds no
 * items, so no position has an ad and no ad file is downloaded.
 */
public class AdSchedule {

    public List<AdItem> items = new ArrayList<>();

    /** A schedule without ads, whatever the cached text holds. */
    public static AdSchedule parse(String content) {
        return new AdSchedule();
    }

    public List<AdItem> getItems() {
        return items;
    }

    /** The ad of position id, or null when it has none. */
    public AdResource findResource(String id) {
        for (AdItem item : items) {
            AdResource resource = item.getResource();
            if (resource != null && resource.getAdInfo() != null && id.equals(resource.getAdInfo().getId())) {
                return resource;
            }
        }
        return null;
    }
}
