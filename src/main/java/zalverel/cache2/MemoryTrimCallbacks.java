/*
 * Forwards system memory-pressure callbacks to the bitmap cache given to the ImageLoader
 * constructor: low memory empties it, and trim levels pass unchanged to its trimMemory.
 */
package zalverel.cache2;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import image.loader.ImageLoader;

/**
 * 内存紧张时回调，来归还bitmap内存
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MemoryTrimCallbacks extends ImageLoader implements ComponentCallbacks2{

	public MemoryTrimCallbacks(BitmapMemoryCache cache) {
		super(cache);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	public void onLowMemory() {
		// Both callbacks skip the call when no cache is set.
		if(cache!=null){
			cache.clearMemory();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		if(cache!=null){
			cache.trimMemory(level);
		}
	}
}
