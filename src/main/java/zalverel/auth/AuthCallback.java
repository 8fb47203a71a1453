/*
 * Receives one auth result: key, type code, auth info and error text.
 */
package zalverel.auth;

public interface AuthCallback {

    int TYPE_ONE = 1;
    int TYPE_TWO = 2;
    int TYPE_THREE = 3;

    void onAuthResult(String key, int type, AuthInfo authInfo, String err);

}
