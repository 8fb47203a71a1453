/*
 * Bitmap cache with a weak second tier. Whenever the LRU layer evicts or refuses a bitmap,
 * entryRemoved keeps a weak reference to it. On a miss, get falls back to that reference and
 * re-inserts the bitmap if it is still alive and not recycled.
 */
package zalverel.cache2;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LruBitmapCache extends BaseLruCache<String,Bitmap> implements BitmapMemoryCache{

	public HashMap<String,WeakReference<Bitmap>> weakReferences=new HashMap<>();
	
	public LruBitmapCache(int size){
		super(size);
	}
	
	@Override
	public synchronized Bitmap get(String key) {
		Bitmap value=super.get(key);
		if(value==null){//使用弱引用
			WeakReference<Bitmap> reference=weakReferences.get(key);
			if(reference!=null){
				value=reference.get();
				// The weak entry is dropped first; if put admits the bitmap again, a later
				// eviction recreates it.
				weakReferences.remove(key);
				if(value!=null){
					boolean isRecycled = value.isRecycled();
					if(!isRecycled){
						put(key,value);
					}else{
						value=null;
					}
				}
			}
		}
		return value;
	}
	
	@Override
	public void entryRemoved(String key, Bitmap value) {
		super.entryRemoved(key, value);
		weakReferences.put(key,new WeakReference<Bitmap>(value));
	}
	
	
	@Override
	public int sizeOf(Bitmap item) {
		return item.getByteCount();
	}
	
	@Override
	public void trimMemory(int level) {
		// 60 and 40 match ComponentCallbacks2 TRIM_MEMORY_MODERATE and TRIM_MEMORY_BACKGROUND; at
		// 40 an 8 MB cache is trimmed to 4 MB.
		if(level>=60){
			clearMemory();
		}else if(level>=40){
			trimToSize(getSize()/2);
		}
	}
}
