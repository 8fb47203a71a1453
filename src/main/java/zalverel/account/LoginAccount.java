/*
 * Pairs an account name with the LoginType found from its integer code by LoginType.valueOf.
 */
package zalverel.account;

import com.torbedor.iReader.account.LoginType;

public class LoginAccount {
    public String accountName;
    public LoginType type;

    public LoginAccount(String accountName,int type) {
        this.accountName = accountName;
        this.type= LoginType.valueOf(type);
    }
}
