/*
 * Attribute marker tag, with a nested Option marker that is also a Tag.
 */
package zalverel.tag;

public interface Attribute extends Tag {
    interface Option extends Tag {

    }
}
