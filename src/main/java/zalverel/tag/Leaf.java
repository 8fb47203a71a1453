/*
 * Leaf marker interface, a kind of Group with no members.
 */
package zalverel.tag;

public interface Leaf extends Group {
}
