/*
 * Final, empty class implementing Marker; it adds no members.
 */
package app.listener2;

public final class DefaultMarker implements Marker {
}
