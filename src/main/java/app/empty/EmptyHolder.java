/*
 * Declares a final class with no members at all.
 */
package app.empty;

public final class EmptyHolder {
}
