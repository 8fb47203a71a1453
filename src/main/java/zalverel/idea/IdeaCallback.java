/*
 * Abstract callback through which an IdeaExtras object is handed to an implementer.
 */
package zalverel.idea;

public abstract class IdeaCallback {
	public abstract void dispatch( IdeaExtras extras);
}
