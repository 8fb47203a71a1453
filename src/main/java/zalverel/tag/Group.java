/*
 * Group marker interface extending Tag, with no members of its own.
 */
package zalverel.tag;

public interface Group extends Tag {
}
