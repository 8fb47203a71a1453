package zalverel.login;

import android.content.Context;

import zalverel.account2.LoginPresenter;

/**
 * The account login presenter (password, SMS code and third-party login, password change) as the
 * login page uses it: the page's own presenter is also called LoginPresenter. The page can be
 * opened from phone binding; a successful login then tells the page so, for it to go back there.
 */
public class AuthLoginPresenter extends LoginPresenter {

    public boolean loginFromBindPhone;

    public AuthLoginPresenter(Context context) {
        super(context);
    }

    public void setLoginFromBindPhone(boolean loginFromBindPhone) {
        this.loginFromBindPhone = loginFromBindPhone;
    }

    /**
     * The view hears every result as it is; on success the second argument says whether the login
     * came from phone binding.
     */
    @Override
    public void setView(final LoginView view) {
        if (view == null) {
            super.setView(null);
            return;
        }
        super.setView(new LoginView() {
            @Override
            public void onError(int errno, String msg, String from) {
                view.onError(errno, msg, from);
            }

            @Override
            public void onNextStep(boolean error) {
                view.onNextStep(error);
            }

            @Override
            public void onSuccess(boolean already, boolean mergeBook) {
                view.onSuccess(already, loginFromBindPhone);
            }
        });
    }
}
