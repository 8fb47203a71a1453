/*
 * Empty root marker interface that the other tag interfaces extend.
 */
package zalverel.tag;

public interface Tag {
}
