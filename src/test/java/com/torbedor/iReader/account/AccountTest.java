package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import zalverel.account.AccountChangeDispatcher;
import zalverel.account.AccountLoadCallback;
import zalverel.account.AccountRegister;

/**
 * The user's account as login and logout leave it: a login is kept when the app starts again (a
 * new Account read from what the old one saved), and logging out forgets it, also for the next
 * start, telling the account listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // this test's own settings, no account listener of an earlier test's application, and an
        // account made the way the app starts
        SPHelper.instance = null;
        AccountChangeDispatcher.getInstance().clearListeners();
        restart();
    }

    @After
    public void tearDown() {
        Account.instance = null;
    }

    /** A new process: the account is read again from what was saved. */
    private boolean restart() {
        Account.instance = null;
        final boolean[] loaded = new boolean[1];
        Account.getInstance().refresh(context, new AccountLoadCallback() {
            @Override
            public void onResult(boolean success, boolean accountLoaded) {
                loaded[0] = accountLoaded;
            }
        });
        return loaded[0];
    }

    @Test
    public void loginIsKeptAcrossRestartAndLogoutClearsIt() {
        assertFalse(Account.getInstance().isUserValid());
        Account.getInstance().applyLoginResult("http://127.0.0.1/avatar.png", "reader01", "phone", "Night Reader",
                "", "13800000000");

        assertTrue(restart());
        Account account = Account.getInstance();
        assertTrue(account.isUserValid());
        assertEquals("reader01", account.getUserName());
        assertEquals("phone", account.getUserType());
        assertEquals("Night Reader", account.getNickname());
        assertEquals("http://127.0.0.1/avatar.png", account.getAvatar());
        assertEquals("13800000000", account.getPhone());

        final List<String> changes = new ArrayList<>();
        IAccountChangeCallback listener = new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldUserName, String newUserName) {
                changes.add(oldUserName + "->" + newUserName);
                return true;
            }
        };
        account.addAccountChangeListener(listener);
        // a guest account was just registered, so logging out asks for no new one
        AccountRegister.lastRegisterTime = System.currentTimeMillis();
        account.logout();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[reader01->]", changes.toString());
        account.removeAccountChangeListener(listener);
        assertFalse(account.isUserValid());
        assertEquals("", account.getNickname());
        assertFalse(restart());
        assertFalse(Account.getInstance().isUserValid());
        assertEquals("", Account.getInstance().getUserName());
        assertEquals("", Account.getInstance().getPhone());
    }
}
