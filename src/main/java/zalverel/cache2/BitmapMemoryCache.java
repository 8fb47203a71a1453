/*
 * Contract for a string-keyed bitmap memory cache with lookup, removal and memory-pressure
 * trimming.
 */
package zalverel.cache2;

import android.graphics.Bitmap;

public interface BitmapMemoryCache {

	public Bitmap put(String key,Bitmap bitmap);
	
	public Bitmap get(String key);
	
	public Bitmap remove(String key);
	
	public void trimMemory(int level);

	public void clearMemory();
	
}
