package zalverel.login;

import zalverel.account2.LoginPresenter;

/**
 * The login page's statistics and channel check under the name the login views use; the work is
 * {@link LoginPresenter}'s.
 */
public class LoginHelper {

    /** True in the channel whose login page asks for the agreement box to be ticked. */
    public static boolean isSpecialChannel() {
        return LoginPresenter.isSpecialChannel();
    }

    /** The page (password or code login) that became visible. */
    public static void trackPageSwitch(int pageType) {
        LoginPresenter.trackLoginShow(pageType);
    }

    public static void trackGetCode() {
        LoginPresenter.trackGetCode();
    }

    public static void trackLoginSuccess(int check) {
        LoginPresenter.trackLoginSuccess(check);
    }

    public static void trackLoginType(String type) {
        LoginPresenter.trackLoginType(type);
    }

    public static void trackAgreement(int pageType) {
        LoginPresenter.trackAgreement(pageType);
    }

    public static void trackPrivacy(int pageType) {
        LoginPresenter.trackPrivacy(pageType);
    }

    public static void trackPrivacyAgree() {
        LoginPresenter.trackPrivacyAgree();
    }

    public static void trackPermissionCancel() {
        LoginPresenter.trackPermissionCancel();
    }

    public static void trackPasswordChangeShow(int from) {
        LoginPresenter.trackPasswordChangeShow(from);
    }
}
