/*
 * Holds the string keys and file suffixes used when passing player data, along with shared cache
 * fields. ALBUM_ID_PARAM and ALBUM_ID_KEY hold the same value, "albumId", which is the key the
 * entry click listener writes.
 */
package app.player.entry;

/**
 * Key 常量
 */
public class PlayKeys {
	public static final String ALBUM_ID_PARAM = "albumId";
	public static final String REQ_TYPE_KEY = "reqType";
	public static final String IS_PLAY_KEY = "isPlay";
	public static final String DOWNLOAD_ID_LIST_KEY = "downloadIdList";
	public static final String PLAY_NET_FAST_KEY = "play_net_fast";

	public static final String TOKEN_SUFFIX = ".token";
	public static final String ABK_SUFFIX = ".abk";
	public static final String ONLINE_SUFFIX = ".online";

	public static final String TRY_PLAY_KEY = "tryPlay";
	public static final String AUDIO_ID_KEY = "audioId";
    public static final String ALBUM_ID_KEY = "albumId";

    public static long cacheSize;
	public static  String cachedUrl;

    public static synchronized long getCachedSize(String fileName) {
    	return 0L;
    }

}
