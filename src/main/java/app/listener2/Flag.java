/*
 * Declares an empty interface with no methods to implement.
 */
package app.listener2;

public interface Flag {
}
