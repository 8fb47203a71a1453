package zalverel.ad3;

/**
 * An entry of the ad schedule: the resource that has to be downloaded for one ad.
 */
public class AdItem {

    public AdResource resource;

    public AdItem(AdResource resource) {
        this.resource = resource;
    }

    public AdResource getResource() {
        return resource;
    }
}
