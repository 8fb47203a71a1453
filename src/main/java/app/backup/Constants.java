/*
 * Declares a final class that has no members.
 */
package app.backup;

public final class Constants {
}
