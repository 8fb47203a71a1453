/*
 * Adds loading state code 5, sent when a fee task starts loading.
 */
package app.listen;

import com.torbedor.iReader.voice.media.PlayerState;

public class LoadingPlayerState extends PlayerState {
    public static final int LOADING = 5;
}
