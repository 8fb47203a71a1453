/*
 * An HttpRequest subclass whose callback factory sends each success or failure response to Logger.
 * Its network-type provider is the one given to the constructor.
 */
package zalverel.jsbridge;

import app.device.Logger;
import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import zalverel.http2.StringResultCallback;

public class JsBridge extends HttpRequest {

	/**
	 * Kept alongside the copy passed to the superclass so that createNetworkTypeProvider returns the
	 * constructor's provider.
	 */
	public NetworkTypeProvider provider;
	
	public JsBridge(NetworkTypeProvider host) {
		super(host);
		this.provider = host;
	}

	/**
	 * Each call returns a new callback; the JSON and tag are passed to Logger unchanged.
	 */
	@Override
	public StringResultCallback createLogger() {
		return new StringResultCallback() {

			@Override
			public void onSuccess(final String json,final String tag) {
				Logger.logSuccess(json, tag);
			}

			@Override
			public void onFailure(final String json,final String tag) {
				Logger.logFailure(json, tag);
			}
		};
	}

	@Override
	public NetworkTypeProvider createNetworkTypeProvider() {
		return this.provider;
	}

}
