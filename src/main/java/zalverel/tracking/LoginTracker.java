package zalverel.tracking;

import zalverel.login.LoginHelper;

/**
 * The login page's statistics under the name the bind-phone view uses; see {@link LoginHelper}.
 */
public class LoginTracker extends LoginHelper {
}
