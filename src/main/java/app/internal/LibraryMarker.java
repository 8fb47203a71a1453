/*
 * Empty marker interface whose use is restricted to its library group prefix.
 */
package app.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface LibraryMarker {
}
