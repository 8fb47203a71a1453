/*
 * Base for login tasks. It signs request parameter maps, parses the server's JSON login reply, and
 * decides from the login type whether that reply may replace the stored account. A staleness guard
 * works through shared state: reset() stamps both the static lastAccessTime and this task's
 * lastSyncTime with the same uptime value, and canProceed() is true only while they still match. A
 * later refreshLastAccessTime() or another task's reset() therefore makes every earlier task's
 * reply count as stale. Subclasses are expected to call reset() before sending and to check
 * canProceed() before calling parseLoginResponse, as ThirdPartyLoginTask does.
 */
package zalverel.account;

import android.os.SystemClock;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.Util;

import zalverel.config.FeatureSwitch;
import analytics.EventTracker;
import app.util2.StringUtils;

import java.util.Map;

import org.json.JSONObject;

abstract public class BaseLoginTask implements LoginChecker {
    public static final int errorOffline=-10;
    /**
     * Set by parseLoginResponse when a flow that must keep the current account gets back a
     * different user_id.
     */
    public static final int errorAccountMismatch=-2;
    public static final int errorGeneric=-1;
    public static final String signKey="sign";
    public static final String timestampKey="timestamp";
    /**
     * Static, so it is shared by every task instance and compared against each instance's own
     * lastSyncTime.
     */
    private static long lastAccessTime;//登陆时间
    boolean skipAccountSave;
    protected String message;
    public int errorCode;
    public IAccountChangeCallback accountChangeCallback;
    protected String pcodeSid;
    protected boolean newlyBound;
    protected boolean newAccount;
    protected boolean mergedFlag;
    private long lastSyncTime;
    boolean mergeCheckEnabled;
    LoginType loginType;
    String loginAccount;
    String pendingPhone="";

    public BaseLoginTask(){
    }

    /**
     * The timestamp is put into the map before the sorted string is built, so the signature covers
     * it. The map is changed in place.
     */
    public static void signParams(Map<String, String> paramsMap) {
        paramsMap.put(timestampKey, String.valueOf(System.currentTimeMillis()));
        paramsMap.put(signKey, Security.hash(Util.getSortedParamStr(paramsMap)));
    }

    public static void refreshLastAccessTime() {
        synchronized (BaseLoginTask.class) {
            lastAccessTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * In the NeedBindPhone flow the reply is compared with pendingPhone, which defaults to the
     * empty string, instead of the stored user name.
     */
    private String currentAccountName(){
        return loginType == LoginType.NeedBindPhone?pendingPhone: Account.getInstance().getUserName();
    }

    /**
     * Does nothing unless the register feature switch is on. It skips registerIfStale only when a
     * token exists, IS_NEED_REGISTER is false and the token is valid; every other combination
     * calls it.
     */
    public static void checkRegistration() {
        if (!FeatureSwitch.isRegisterEnabled()) {
            return;
        }
        if (Account.getInstance().hasToken()) {
            if (!SPHelperTemp.getInstance().getBoolean("IS_NEED_REGISTER", false)) {
                if (!Account.getInstance().isTokenValid()) {
                    new AccountRegister().registerIfStale();
                }
            } else {
                new AccountRegister().registerIfStale();
            }
        } else {
            new AccountRegister().registerIfStale();
        }
    }

    /**
     * Same steps as signParams, but the sign value comes from the Account instance's sign instead
     * of Security.hash.
     */
    public static void signAccountParams(Map<String, String> paramsMap) {
        paramsMap.put(timestampKey, String.valueOf(System.currentTimeMillis()));
        String originalStr = Util.getSortedParamStr(paramsMap);
        paramsMap.put(signKey, Account.getInstance().sign(originalStr));
    }

    public void setSkipAccountSave(boolean b) {
        skipAccountSave = b;
    }

    /**
     * Returns true only when code is 0, the identity checks pass and no callback vetoes the
     * change. A missing code, msg, body or user_id throws inside the try, and the method returns
     * false. In that case errorCode may still hold an earlier value.
     */
    protected boolean parseLoginResponse(String text){
        try{
            JSONObject result = new JSONObject(text);
            errorCode = result.getInt(LoginResponseKeys.codeKey);
            message = result.getString(LoginResponseKeys.msgKey);
            if (errorCode!= 0){
                return false;
            }
            JSONObject body = result.getJSONObject(LoginResponseKeys.bodyKey);
            String userId=body.getString(LoginResponseKeys.userIdKey);
            String regType = body.optString(LoginResponseKeys.regTypeKey,"");
            String token = body.optString(LoginResponseKeys.tokenKey,"");
            String nick = body.optString(LoginResponseKeys.nickKey,"");
            String avatar = body.optString(LoginResponseKeys.avatarKey,"");
            String zyeId = body.optString(LoginResponseKeys.zyeIdKey,"");
            // Unlike the other optional fields, this defaults to null rather than the empty
            // string.
            pcodeSid = body.optString(LoginResponseKeys.pcodeSidKey,null);
            newlyBound = body.optBoolean(LoginResponseKeys.isNewlyBindKey);
            mergedFlag = body.optBoolean(LoginResponseKeys.mergedFlagKey);
            String phone = body.optString(LoginResponseKeys.phoneKey,"");
            // Example: in a ChangePwd login, where requiresAccountUpdate is false, a reply whose
            // user_id differs from the stored user name sets errorCode to -2 and fails.
            if (!requiresAccountUpdate()&& isDifferentAccount(userId)){
                errorCode = errorAccountMismatch;
                return false;
            }
            if(loginType == LoginType.BundPhone){
                EventTracker.trackBindSuccess();
            }
            if(accountChangeCallback!=null&& requiresAccountUpdate()){
                // The callback can veto the switch. With merge checking on, the result is true
                // when either name is empty or the two names are equal, but nothing is saved on
                // this path.
                if(!accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(),userId)){
                    if (mergeCheckEnabled){//合并时判断是否变化
                        return StringUtils.isNullString(Account.getInstance().getUserName()) ||
                                StringUtils.isNullString(userId) ||
                                Account.getInstance().getUserName().equals(userId);
                    }
                    return false;
                }
            }
            // Forget and ChangePhone logins, or a task with skipAccountSave set, still return true
            // but leave the stored account and login info untouched.
            if(loginType!=LoginType.Forget&&!skipAccountSave&&loginType!=LoginType.ChangePhone){
                Account.getInstance().saveUserInfo(avatar,  userId,regType,nick,token,phone);
                Account.getInstance().setZyeid(zyeId);
                Account.getInstance().saveLoginInfo(loginAccount, loginType);
                checkRegistration();
            }
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    public boolean isDifferentAccount(String account){
        return !currentAccountName().equals(account);
    }

    public void setAccountChangeCallback(IAccountChangeCallback accountChangeCallback) {
        this.accountChangeCallback = accountChangeCallback;
    }

    @Override
    public boolean canProceed() {
        synchronized (BaseLoginTask.class) {
            // Both stamps start at 0. After reset() this stays true until someone calls
            // refreshLastAccessTime() or another task calls reset().
            return (lastAccessTime == lastSyncTime);
        }
    }

    public void setNewAccount(boolean newAccount) {
        this.newAccount = newAccount;
    }

    @Override
    public void reset() {
        synchronized (BaseLoginTask.class) {
            // Both stamps are written inside one lock, so canProceed never sees one updated
            // without the other.
            lastSyncTime = SystemClock.uptimeMillis();
            lastAccessTime = lastSyncTime;
        }
    }

    public void setMergeCheckEnabled(boolean mergeCheckEnabled) {
        this.mergeCheckEnabled = mergeCheckEnabled;
    }
    /**
     * False for ChangePwd, for NeedBindPhone, and for BundPhone unless the parsed reply set
     * merged_flag. mergedFlag is read from the last call to parseLoginResponse.
     */
    public boolean requiresAccountUpdate(){
        return !(loginType==LoginType.ChangePwd||(loginType==LoginType.BundPhone&&!mergedFlag)||loginType==LoginType.NeedBindPhone);
    }

    /**
     * JSON field names read from the login reply by parseLoginResponse.
     */
    public class LoginResponseKeys {
        public static final String codeKey = "code";
        public static final String msgKey = "msg";
        public static final String bodyKey = "body";
        public static final String isNewlyBindKey = "is_newly_bind";
        public static final String mergedFlagKey = "merged_flag";
        public static final String userIdKey = "user_id";
        public static final String regTypeKey="reg_type";
        public static final String tokenKey="token";
        public static final String avatarKey="avatar";
        public static final String nickKey="nick";
        public static final String newPhoneKey="newphone";
        public static final String pcodeSidKey="pcode_sid";
        public static final String zyeIdKey="zyeid";
        public static final String phoneKey="phone";
    }

}
