/*
 * Declares one reset method with no arguments or result.
 */
package app.listener2;

public interface Resettable {
    void reset();
}
