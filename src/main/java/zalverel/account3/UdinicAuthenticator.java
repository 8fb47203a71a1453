/*
 * Implements the platform account authenticator, which hands out stored auth tokens and starts
 * VerifyActivity to add an account. getAuthToken accepts only the read-only and full-access token
 * types and returns the token already cached by AccountManager. addAccount returns an Intent
 * bundle so the framework can show that activity. Credential confirmation, property editing and
 * credential updates return null, and hasFeatures reports that no feature is present.
 */
package zalverel.account3;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cm.pass.sdk.trustauthentication.VerifyActivity;

import zalverel.config.GlobalConfig;

public class UdinicAuthenticator extends AbstractAccountAuthenticator {

    public final Context context;
    /**
     * Prefix for every log line written through GlobalConfig.log.
     */
    public String logTag = "UdinicAuthenticator";

    public UdinicAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {

        GlobalConfig.log("udinic", logTag + "> getAuthToken");
        Bundle result;
        // Calls equals on authTokenType, so a null type throws NullPointerException instead of
        // returning the error bundle.
        if (!authTokenType.equals("authtoken_type_read_only") && !authTokenType.equals("authtoken_type_full_access")) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        final AccountManager am = AccountManager.get(this.context);
        // peekAuthToken only reads the token already cached for this account and type; it makes no
        // network call.
        final String regId = am.peekAuthToken(account, authTokenType);
        GlobalConfig.log("udinic", logTag + "> peekAuthToken returned - " + (TextUtils.isEmpty(regId) ? "no token" : "a token"));
        if (TextUtils.isEmpty(regId)) {
            final String pwd = am.getPassword(account);
            if (pwd != null) {
                try {
                    GlobalConfig.log("udinic", logTag + "> re-authenticating with the existing password");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A found token is returned together with the account name and type as the standard
        // KEY_AUTHTOKEN result.
        if (!TextUtils.isEmpty(regId)) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, regId);
            return result;
        }

        // With no cached token the caller gets an empty Bundle: no token, no error and no intent.
        return new Bundle();
    }


    /*
     * The user has requested to add a new account to the system. We return an
     * intent that launches VerifyActivity.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {

        GlobalConfig.log("udinic", logTag + "> addAccount");
        final Intent intent = new Intent(context, VerifyActivity.class);

        // These extras and the response below are what VerifyActivity receives; the response
        // object is the handle through which the original AccountManager request can be answered.
        intent.putExtra("mail139.umcsdk", accountType);
        intent.putExtra("arg_auth_type", authTokenType);
        intent.putExtra("arg_is_adding_new_account", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        // Returning KEY_INTENT asks the framework to start the activity instead of completing the
        // request now.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Known types map to fixed label strings. Any other type, say "x", becomes "x (Label)",
        // and a null type becomes "null (Label)".
        if ("authtoken_type_full_access".equals(authTokenType)) {
            return "authtoken_type_full_access_label";
        } else if ("authtoken_type_read_only".equals(authTokenType)) {
            return "authtoken_type_read_only_label";
        } else {
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Always false, so every feature check against these accounts fails.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
