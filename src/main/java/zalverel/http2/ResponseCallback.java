/*
 * Receives each request result; NetRequest calls onSuccess only for codes 0 and -1.
 */
package zalverel.http2;

import android.support.annotation.NonNull;

import com.torbedor.net.NetResponse;

public interface ResponseCallback {
	void onSuccess(@NonNull NetResponse response);
	void onFailure(@NonNull NetResponse response);
}
