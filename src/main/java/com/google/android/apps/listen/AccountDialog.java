/*
 * Lists the device's accounts in a single-choice list and saves the one the user picks. onCreate
 * starts GetAccountInfoTask, which loads the names off the main thread, fills the adapter,
 * switches between the progress and empty views, checks the stored account and sets the subtitle.
 * Tapping a row starts PutAccountInfoTask, which confirms credentials in the background. On
 * success it saves the account, returns RESULT_OK and finishes. On failure it puts the check back
 * on the stored account.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog to pick among known accounts.
 */
public class AccountDialog extends ListActivity {
  /**
   * Null until GetAccountInfoTask's onPostExecute runs, so updateItemChecked and updateTitle must
   * only be called after the first load.
   */
  private String[] mAccounts;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.accounts);

    new GetAccountInfoTask().execute();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // The adapter is built from the account strings themselves, so the clicked item is the account
    // name.
    String account = (String) l.getItemAtPosition(position);
    new PutAccountInfoTask().execute(account);
  }

  private void updateItemChecked() {
    CompatAccountManager manager = CompatAccountManager.get(this);
    ListView list = getListView();
    list.setItemsCanFocus(false);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    String selectedAccount = manager.getAccount(this);

    // Each row whose name equals the stored account is checked; if none matches, no row is checked
    // by this loop.
    for (int i = 0; i < mAccounts.length; i++) {
      if (mAccounts[i].equals(selectedAccount)) {
        list.setItemChecked(i, true);
      }
    }
  }

  private void updateTitle() {
    TextView tv = (TextView) findViewById(R.id.subtitle);
    int resourceId = R.plurals.account_count;
    int count = mAccounts.length;
    // count is passed twice: once to pick the plural form and once as the format argument, so 3
    // accounts selects the form for 3 and prints 3.
    CharSequence subtitle = getResources().getQuantityString(resourceId, count, count);
    tv.setText(subtitle);
  }

  private class PutAccountInfoTask extends AsyncTask<String, Void, String> {
    CompatAccountManager manager = CompatAccountManager.get(AccountDialog.this);
    final Activity activity = AccountDialog.this;

    protected String doInBackground(String... accounts) {
      // The confirmation blocks, which is why it runs here off the main thread; null tells
      // onPostExecute the account was not confirmed.
      if (manager.blockingConfirmCredentials(activity, accounts[0])) {
        return accounts[0];
      } else {
        return null;
      }
    }

    protected void onPostExecute(String account) {
      Log.d("Listen", "AccountDialog onPostExecute account:" + account);

      if (account != null) {
        manager.setAccount(activity, account, true);
        AccountDialog.this.setResult(RESULT_OK, null);
        AccountDialog.this.finish();
      } else {
        // After a failed confirmation, the check is restored to the stored account instead of
        // staying on the row that was tapped.
        updateItemChecked();
      }
    }
  }

  private class GetAccountInfoTask extends AsyncTask<Void, Void, String[]> {
    final CompatAccountManager manager = CompatAccountManager.get(AccountDialog.this);
    final Context context = AccountDialog.this;

    @Override
    protected void onPreExecute() {
      findViewById(R.id.empty).setVisibility(View.GONE);
      findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    protected String[] doInBackground(Void... unused) {
      return manager.blockingGetAccounts(context);
    }

    @Override
    protected void onPostExecute(String[] accounts) {
      mAccounts = accounts;
      ArrayAdapter<String> accountList = new ArrayAdapter<String>(context,
          android.R.layout.simple_list_item_single_choice, mAccounts);
      setListAdapter(accountList);

      // The empty view appears only when zero accounts come back.
      findViewById(R.id.empty).setVisibility(mAccounts.length > 0 ? View.GONE : View.VISIBLE);
      findViewById(R.id.progress).setVisibility(View.GONE);

      updateItemChecked();
      updateTitle();
    }
  }
}
