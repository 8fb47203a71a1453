/*
 * Sticker marker, a kind of Badge with no members of its own.
 */
package zalverel.tag;

public interface Sticker extends Badge {

}
