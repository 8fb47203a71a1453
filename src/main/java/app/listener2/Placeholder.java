/*
 * Final, empty class implementing the empty Tagged interface.
 */
package app.listener2;

public final class Placeholder implements Tagged {
}
