/*
 * Plain counters of total, private and public ideas for one group.
 */
package zalverel.idea2;

public class IdeaSummary {
    public int totalCount;
    public int privateCount;
    public int publicCount;
    public double groupId;
    public boolean selected;

    public IdeaSummary() {
    }
}
