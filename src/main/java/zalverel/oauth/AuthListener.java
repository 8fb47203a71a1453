package zalverel.oauth;

import android.os.Bundle;

/**
 * 授权回调
 */
public interface AuthListener {
	
	/**
	 * 授权完成
	 * @param paramBundle
	 */
	void onComplete(Bundle paramBundle);

	/**
	 * 取消授权
	 */
	void onCancel();
	
	/**
	 * 授权错误
	 */
	void onError();
}
