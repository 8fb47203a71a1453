/*
 * Computes one byte budget for a bitmap cache at construction time: the size of a number of full
 * ARGB_8888 screens, capped by a fixed budget picked from the device's memory class band. The
 * nested Builder gathers the context, the system ActivityManager and the multipliers. Its build
 * method passes them to the constructor, which reads the display metrics and stores the smaller
 * figure in maxSize for getMaxSize.
 */
package zalverel.cache2;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

/**
 * 计算bitmap缓存池大小
 */
public final class CacheSizeCalculator {

	public static final float DEFAULT_LOW_MEMORY_MULTIPLIER =0.33f;
	public static final float DEFAULT_MEMORY_CACHE_SCREENS = 1f;
	public static final float DEFAULT_BITMAP_POOL_MULTIPLIER = 0.4f;
	public static final int DEFAULT_SCREEN_COUNT = 2;
	public static final int BYTES_PER_MB = 1024 * 1024;
	public static final int BYTES_PER_PIXEL = 4;
	public static final String TAG = "YiELmmrToc";
	public final int maxSize;
    public Context context;
    
    // bitmap 通常缓存ARGB_8888格式,int 4 bytes
    public CacheSizeCalculator(Context context, final ActivityManager activityManager, float memoryCacheScreens,
			float bitmapPoolMultipler, float lowMemoryMultiplier) {
    	this.context=context;
        int memoryClass = getMemoryClassBudget(activityManager);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Four bytes per pixel; a 1080x1920 display gives 1080*1920*4 = 8,294,400 bytes.
		int bytesPerScreen = dm.widthPixels * dm.heightPixels * BYTES_PER_PIXEL;
		// With the default of one screen the figure stays 8,294,400; 2.5 screens would give
		// 20,736,000.
		int memoryCacheMaxSize = Math.round(bytesPerScreen * memoryCacheScreens);
		// 取屏幕缓存大小与内存预算中较小的一个
    	if(memoryCacheMaxSize<=memoryClass){
    		maxSize=memoryCacheMaxSize;
    	}else{
    		maxSize=memoryClass;
    	}
	}
    
    
    private int getMemoryClassBudget(ActivityManager am) {
		// getMemoryClass reports megabytes, so it is scaled to bytes before being placed in a
		// band.
		int memoryClass = am.getMemoryClass();
		memoryClass = Math.min(memoryClass * BYTES_PER_MB,
				Integer.MAX_VALUE);
		// Only the band matters: every class below 64 MB maps to the same budget, and each higher
		// band up to 256 MB and above gets its own fixed value.
		if (memoryClass < 64 * BYTES_PER_MB) { // <64
			memoryClass = 0x80000;
		} else if (memoryClass < 128 * BYTES_PER_MB) { // <128
			memoryClass = 0x100000;
		} else if (memoryClass < 256 * BYTES_PER_MB) { // <256
			memoryClass = 0x200000;
		} else { // >256
			memoryClass = 0x300000;
		}
		return memoryClass;
	}

	private String formatSize(int size){
		return Formatter.formatFileSize(context,size);
    }

	public int getMaxSize() {
		return maxSize;
	}
    
	public static final class Builder{
		
		 public Context context;
		 public ActivityManager activityManager;
		
		//缓存可容纳的屏幕数，即cacheSize=屏幕像素数*4*memoryCacheScreens
		public float memoryCacheScreens=DEFAULT_MEMORY_CACHE_SCREENS;
		public float bitmapPoolMultiplier=DEFAULT_BITMAP_POOL_MULTIPLIER;
		public float lowMemoryMultiplier=DEFAULT_LOW_MEMORY_MULTIPLIER;
		 
		 /**
		  * The ActivityManager is looked up once here so that build can hand it to the
		  * constructor's memory class check.
		  */
		 public Builder(Context context){
			 this.context=context;
			 this.activityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		 }
		 
		 public CacheSizeCalculator build(){
			 return new CacheSizeCalculator(context,activityManager,memoryCacheScreens,bitmapPoolMultiplier,lowMemoryMultiplier);
		 }
		 
		 public Builder setMemoryCacheScreens(float multiplier){
			 // Zero is accepted; it makes the screen-based size zero, so the final maxSize is
			 // zero.
			 if(multiplier<0){
				 throw new IllegalArgumentException("memoryCacheScreens 必须大于0");
			 }
			 memoryCacheScreens=multiplier;
			 return this;
		 }
		 
		 public Builder setBitmapPoolMultiplier(float maxSizeMultiplier) {
				if (maxSizeMultiplier < 0 || maxSizeMultiplier > 1) {
					throw new IllegalArgumentException("maxSizeMultiplier 必须在0到1之间");
				}
				this.bitmapPoolMultiplier = maxSizeMultiplier;
				return this;
			}
		 
		 public Builder setLowMemoryMultiplier(float maxSizeMultiplier) {
				if (lowMemoryMultiplier < 0 || lowMemoryMultiplier > 1) {
					throw new IllegalArgumentException("maxSizeMultiplier 必须在0到1之间");
				}
				this.lowMemoryMultiplier = maxSizeMultiplier;
				return this;
			}
	 }
	
}
