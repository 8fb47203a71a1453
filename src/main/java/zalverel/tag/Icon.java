/*
 * Icon marker interface, a kind of Badge with no members.
 */
package zalverel.tag;

public interface Icon extends Badge {
}
