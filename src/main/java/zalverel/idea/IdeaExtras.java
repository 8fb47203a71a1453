/*
 * Wraps an Android Bundle of extras with a dirty flag that starts false and, once set by
 * markDirty, is never cleared here.
 */
package zalverel.idea;

import android.os.Bundle;

public class IdeaExtras
{
    public boolean dirty;
    public Bundle bundle;

    public IdeaExtras(Bundle extras)
    {
        this.bundle = extras;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void markDirty()
    {
        dirty = true;
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    public void setBundle(Bundle bundle)
    {
        this.bundle = bundle;
    }
}
