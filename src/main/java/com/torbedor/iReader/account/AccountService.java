/*
 * Runs a bound service whose binder lets other apps ask for the current account's authorization
 * token or details. Each call first identifies the calling package by pid, or by uid on newer
 * releases, and reads its signing signature. setAuthToken and registerAccount open AuthorActivity
 * and block the binder thread on authLock until notified, then read authSucceeded and the appId
 * entry of authTokenCache. registerAccount also caches results in the "auth" preferences and
 * reuses them while they are unexpired. getAccountInfo and getAccountExtra answer only callers
 * whose signature equals a fixed value.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.account.FeeRequest;
import zalverel.account.IAccountProvider;

import org.json.JSONObject;

public class AccountService extends Service {
    /**
     * Both values are compared by equals with the caller's signature: ACCOUNT_APP_SIGN gates
     * getAccountExtra and AUTHORIZED_APP_SIGN gates getAccountInfo.
     */
    public static final String ACCOUNT_APP_SIGN = "7934ddf98821f51128f8cdeda3171277"; //允许获取账号扩展信息的包签名
    public static final String AUTHORIZED_APP_SIGN = "669f6cf679b3865988a6eb4173d0b909"; //允许获取账号信息的包签名
    /**
     * Preferences file holding one JSON entry per appId, written by saveTokenToPrefs and read by
     * loadTokenFromPrefs.
     */
    public static final String AUTH_PREFS = "auth"; //授权缓存的存储名
    /**
     * JSON field names of a cached entry; EXPIRES holds an absolute time in milliseconds, not the
     * remaining seconds an AuthToken carries.
     */
    public class TokenKeys {
        public final static String UID = "uid";
        public final static String TOKEN = "token";
        public final static String EXPIRES = "expires";
        public final static String NAME = "name";
        public final static String SIGN = "sign";
    }
    /**
     * Static hand-off state: after authLock is notified, the waiting binder call reads
     * authSucceeded and looks up its appId here, so both must be set before the notify.
     */
    public static ArrayMap<String,AuthToken> authTokenCache = new ArrayMap<String, AuthToken>();
    public static Object authLock = new Object();
    public static boolean authSucceeded = false;
    public final IAccountProvider.AccountProviderStub authBinder = new IAccountProvider.AccountProviderStub() {
        // Sent to AuthorActivity as "showLogin" on every authorization; because the binder is a
        // single instance, setAutoRegister changes it for all later calls.
        private boolean showLogin = true;
        // A cached entry is used only if its uid equals the account's encrypted uid for appId, its
        // name and sign match the caller, and it has not expired; a missing field or parse error
        // yields false. The remaining time is converted back to seconds, so an entry expiring
        // 3,000,000 ms from now gives expire 3000.
        private final boolean loadTokenFromPrefs(String appId, String name, String sign, AuthToken token) {
            try {
                SharedPreferences prefs = AccountService.this.getSharedPreferences(AUTH_PREFS,Context.MODE_PRIVATE);
                String data = prefs.getString(appId,null);
                String uid = Account.getInstance().getEncryptedUid(appId);
                if(!TextUtils.isEmpty(data)) {
                    JSONObject json = new JSONObject(data);
                    String jUid = json.getString(TokenKeys.UID);
                    String jName = json.getString(TokenKeys.NAME);
                    String jSign = json.getString(TokenKeys.SIGN);
                    String jToken = json.getString(TokenKeys.TOKEN);
                    long jExpires = json.getLong(TokenKeys.EXPIRES);
                    if(uid.equals(jUid) && name.equals(jName) && sign.equals(jSign) &&
                            jExpires>=System.currentTimeMillis()) {
                        token.setUid(jUid);
                        token.setToken(jToken);
                        token.setExpire((jExpires-System.currentTimeMillis())/1000);
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
        // Stores expiry as now plus the token's expire seconds times 1000, so 3600 seconds saved
        // at time t becomes t + 3,600,000. Returns false if building the JSON throws.
        private final boolean saveTokenToPrefs(String appId, String name, String sign, AuthToken authToken) {
            try {
                SharedPreferences prefs = AccountService.this.getSharedPreferences(AUTH_PREFS,Context.MODE_PRIVATE);
                JSONObject json = new JSONObject();
                json.put(TokenKeys.NAME, name);
                json.put(TokenKeys.SIGN, sign);
                json.put(TokenKeys.UID, authToken.getUid());
                json.put(TokenKeys.TOKEN, authToken.getToken());
                json.put(TokenKeys.EXPIRES, System.currentTimeMillis()+authToken.getExpire()*1000);
                Util.setSetting(prefs,appId,json.toString());
                return true;
            } catch (Exception e) {
            }
            return false;
        }
        private final String getCallerPackageName() {
            //通过pid获取包名失败时，改用uid获取
            String callingPackageName = Util.getPackageNameByPid(AccountService.this,
                    Binder.getCallingPid());
            // Falls back to a uid lookup only when the pid lookup returns null and the SDK is
            // above KITKAT_WATCH, that is API 21 or later. Otherwise null comes back and each
            // caller of this method returns its failure value.
            if (callingPackageName == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                callingPackageName = Util.getPackageNameByUidForZyGame(AccountService.this,
                        Binder.getCallingUid());
            }
            return callingPackageName;
        }
        // The method is synchronized on the binder while it waits on authLock, and wait releases
        // only authLock. Other calls into this binder therefore block until authorization ends.
        // authFlag 0 marks this flow for the activity.
        @Override
        public synchronized boolean setAuthToken(String appId, AuthToken token) throws RemoteException {
            String callerName = getCallerPackageName();
            if(callerName==null)
                return false;
            String callerSign = Util.getPackageSignatureByPackageName(AccountService.this,callerName);
            if(callerSign==null)
                return false;
            //展示授权界面
            Intent intent = new Intent(AccountService.this, AuthorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("packageSign", callerSign);
            intent.putExtra("packageName", callerName);
            intent.putExtra("showLogin", showLogin);
            intent.putExtra("authFlag", 0);
            AccountService.this.startActivity(intent);
            //等待授权结果
            boolean bAuthResult = false;
            // wait must be called while holding authLock's monitor; an interrupt is logged and
            // leaves bAuthResult false.
            synchronized (authLock) {
                try {
                    authLock.wait();
                    bAuthResult = authSucceeded;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
            // On success with a valid cached token, uid, token, expire and errorno are copied into
            // the caller's token. An invalid one passes on only its errorno, and a missing one
            // changes nothing.
            if(bAuthResult) {
                AuthToken result = authTokenCache.get(appId);
                if(result!=null && result.isValid()) {
                    token.setUid(result.getUid());
                    token.setToken(result.getToken());
                    token.setExpire(result.getExpire());
                    token.setErrorno(result.getErrorno());
                } else if(result!=null){
                    token.setErrorno(result.getErrorno());
                }
            }
            // The result is token.isValid(), so it depends on the token's uid and token fields
            // rather than on bAuthResult alone.
            return token.isValid();
        }
        @Override
        public synchronized boolean registerAccount(String appId, boolean isReplace, AuthToken token) throws RemoteException {
            String callerName = getCallerPackageName();
            if(callerName==null)
                return false;
            String callerSign = Util.getPackageSignatureByPackageName(AccountService.this,
                    callerName);
            if(callerSign==null)
                return false;
            // Unless isReplace is true, a matching unexpired cached entry fills token and returns
            // at once without showing AuthorActivity.
            if(!isReplace && loadTokenFromPrefs(appId, callerName, callerSign, token)) { //不强制替换时使用缓存的授权
                return true;
            }
            //展示授权界面
            Intent intent = new Intent(AccountService.this, AuthorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("packageSign", callerSign);
            intent.putExtra("packageName", callerName);
            intent.putExtra("showLogin", showLogin);
            // authFlag 1 tells AuthorActivity this is the register flow, in contrast to 0 in
            // setAuthToken.
            intent.putExtra("authFlag", 1);
            AccountService.this.startActivity(intent);
            //等待授权结果
            boolean bAuthResult = false;
            synchronized (authLock) {
                try {
                    authLock.wait();
                    bAuthResult = authSucceeded;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
            if (bAuthResult) {
                AuthToken result = authTokenCache.get(appId);
                if (result != null && result.isValid()) {
                    token.setUid(result.getUid());
                    token.setToken(result.getToken());
                    token.setExpire(result.getExpire());
                    token.setErrorno(result.getErrorno());
                } else if(result!=null){
                    token.setErrorno(result.getErrorno());
                }
            }

            boolean ret = token.isValid();
            // Only a valid token is cached, so an authorization that ends without one leaves any
            // earlier entry for appId in place.
            if(ret) { //保存授权结果
                saveTokenToPrefs(appId,callerName,callerSign,token);
            }
            return ret;
        }
        @Override
        public synchronized String getAccountInfo(String appId) throws RemoteException {
            //获取调用者信息
            String callerName = getCallerPackageName();
            if(callerName==null)
                return null;
            String callerSign = Util.getPackageSignatureByPackageName(AccountService.this,
                    callerName);
            if(callerSign==null)
                return null;
            if(!AUTHORIZED_APP_SIGN.equals(callerSign))
                return null;
            return Account.getInstance().getUserName();
        }
        @Override
        public synchronized String getAccountField(String appId) throws RemoteException {
            // Returns the same per-appId encrypted uid that cached entries are matched against.
            return Account.getInstance().getEncryptedUid(appId);
        }
        @Override
        public synchronized void setAutoRegister(boolean bAutoLogin) throws RemoteException {
            showLogin = bAutoLogin;
        }
        @Override
        public synchronized String getAccountExtra(String appId) throws RemoteException{
            //获取调用者信息
            String callerName = getCallerPackageName();
            if(callerName==null)
                return null;
            String callerSign = Util.getPackageSignatureByPackageName(AccountService.this,
                    callerName);
            if(callerSign==null)
                return null;
            if(!ACCOUNT_APP_SIGN.equals(callerSign))
                return null;
            return new FeeRequest().fetchAuthorizationCode(appId, callerName, callerSign);
        }
    };

    /**
     * Every binding receives the same binder instance, so showLogin and the synchronized methods
     * are shared across all clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authBinder;
    }
}
