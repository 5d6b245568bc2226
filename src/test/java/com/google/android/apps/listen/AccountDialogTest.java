package com.google.android.apps.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** Job 4: the accounts dialog, opened from the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {
    private static final String OTHER = "other.listener@gmail.com";
    private static final String SUBSCRIPTION_LIST = "reader/api/0/subscription/list";

    private AccountManager accounts;

    @Before
    public void setUp() {
        Host.setUp();
        Host.accepted();
        Host.restoreAccount();    // as in a new process: the stored account is the app's
        accounts = AccountManager.get(ListenApp.getApplication());
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void listsAccountsAndStoresThePick() {
        Account other = new Account(OTHER, "com.google");
        shadowOf(accounts).addAccount(other);
        accounts.setAuthToken(other, CompatAccountManager.AUTH_SERVICE_READER, OTHER);

        AccountDialog dialog = open();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals("2 accounts", subtitle(dialog));
        assertEquals(Host.ACCOUNT, list.getItemAtPosition(list.getCheckedItemPosition()));

        int synced = Host.SERVER.requests(SUBSCRIPTION_LIST);
        pick(dialog, OTHER);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(OTHER, ListenPreferences.getAccountSharedPreference(dialog));
        Host.waitFor(() -> Host.SERVER.requests(SUBSCRIPTION_LIST) > synced);

        // The other account is now the checked one; picking the first again switches back.
        dialog = open();
        list = dialog.getListView();
        assertEquals(OTHER, list.getItemAtPosition(list.getCheckedItemPosition()));
        pick(dialog, Host.ACCOUNT);
        assertEquals(Host.ACCOUNT, ListenPreferences.getAccountSharedPreference(dialog));
    }

    @Test
    public void noAccountsShowsTheEmptyView() {
        shadowOf(accounts).removeAllAccounts();
        AccountDialog dialog = open();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());
        assertEquals(0, dialog.getListView().getCount());
        assertEquals("0 accounts", subtitle(dialog));
    }

    @Test
    public void eachServiceGetsItsOwnTokenAndNoneIsLogged() {
        Context app = ListenApp.getApplication();
        accounts.setAuthToken(new Account(Host.ACCOUNT, "com.google"),
                CompatAccountManager.AUTH_SERVICE_APPENGINE, "cookie-token");
        CompatAccountManager manager = CompatAccountManager.get(app);
        assertEquals(Host.ACCOUNT, manager.blockingGetAuthToken(app, "reader", false));
        ShadowLog.clear();
        manager.getAppEngineCookie(app, false, Host.SERVER.url());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("auth="));
        }
        assertEquals("cookie-token", manager.blockingGetAuthToken(app,
                CompatAccountManager.AUTH_SERVICE_APPENGINE, false));
        assertEquals(Host.ACCOUNT, manager.blockingGetAuthToken(app, "reader", false));
    }

    /** Opens the dialog from the home screen's menu (after the home's own sync) and waits. */
    private static AccountDialog open() {
        int synced = Host.SERVER.requests(SUBSCRIPTION_LIST);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.waitFor(() -> Host.SERVER.requests(SUBSCRIPTION_LIST) > synced);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_accounts));
        AccountDialog dialog = Robolectric.buildActivity(AccountDialog.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> dialog.getListAdapter() != null);
        return dialog;
    }

    private static void pick(AccountDialog dialog, String account) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (account.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Host.waitFor(dialog::isFinishing);
    }

    private static String subtitle(AccountDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString();
    }
}
