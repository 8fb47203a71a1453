/*
 * Badge marker, a kind of Label with no members of its own.
 */
package zalverel.tag;

public interface Badge extends Label {

}
