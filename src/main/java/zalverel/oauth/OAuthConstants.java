/*
 * Names the OAuth parameter and field keys; AccessToken reads its token fields and Bundle entries
 * through ACCESS_TOKEN, REFRESH_TOKEN and EXPIRES_IN.
 */
package zalverel.oauth;

/**
 * 常量集合
 */
public class OAuthConstants {

	public static final String ACCESS_TOKEN = "access_token";
	public static final String AUTHORIZATION_CODE = "authorization_code";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	public static final String CODE = "code";
	public static final String CODE_PARAM = "code";
	public static final String ERROR = "error";
	public static final String ERROR_DESCRIPTION = "error_description";
	public static final String ERROR_URI = "error_uri";
	/**
	 * Keys both the seconds value in the server JSON and the absolute millisecond time that
	 * AccessToken.toBundle writes.
	 */
	public static final String EXPIRES_IN = "expires_in";
	public static final String GRANT_TYPE = "grant_type";
	public static final String REDIRECT_URI = "redirect_uri";
	public static final String RESPONSE_TYPE = "response_type";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String EMPTY = "";

	public static final String SCOPE = "scope";
	public static final String STATE = "state";
	
}
