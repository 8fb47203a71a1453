/*
 * Pairs a resource name with its integer id, both public and set by the constructor.
 */
package zalverel.swfBgxXNac;

public class ResourceRef {
    public String name;
    public int resId;

    public ResourceRef(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }
}
