/*
 * Lets the user subscribe to a feed by URL, using three overlapping panes (input, loading and
 * error) of which the show methods make exactly one visible. The Add button, or Done on the
 * keyboard, turns the text into a feed ID and shows the loading pane. It then runs
 * Reader.addSubscriptionSynchronous as a ListenAsyncTask on the shared thread pool. Success opens
 * FeedListActivity for the feed and closes this screen. Failure shows the error pane, whose OK
 * button returns to input. When launched with a data URI, an already-subscribed URL skips straight
 * to its feed list.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.listen.reader.Reader;

/**
 * Activity shown when the user wants to add a new subscription.
 */
public class AddSubscriptionActivity extends Activity {
  private EditText urlField;
  private View inputView;
  private View loadingView;
  private View errorView;
  private TextView errorTextView;
  private Button addButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.add_subscription);
    setTitle(getText(R.string.add_subscription_title));

    urlField = (EditText) findViewById(R.id.add_subscription_url);
    inputView = findViewById(R.id.add_subscription_input_view);
    loadingView = findViewById(R.id.add_subscription_loading_view);
    errorView = findViewById(R.id.add_subscription_error_view);
    errorTextView = (TextView) findViewById(R.id.add_subscription_error);
    // This listener uses addButton, which is only assigned below; that works because editor
    // actions arrive after onCreate has returned.
    urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          addButton.performClick();
          return true;
        } else {
          return false;
        }
      }
    });

    addButton = (Button) findViewById(R.id.add_button);
    addButton.setOnClickListener(new AddButtonListener());
    Button cancelButton = (Button) findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    Button errorOkButton = (Button) findViewById(R.id.error_ok_button);
    errorOkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showInputView();
      }
    });

    showInputView();
    urlField.selectAll();
    urlField.requestFocus();

    Intent data = getIntent();
    // A data URI comes from whatever launched the activity; without one, the field keeps its
    // layout default.
    if (data != null && data.getData() != null) {
      String url = data.getDataString();
      // The raw data string is checked as given. If it is not yet subscribed, it is only
      // prefilled, so the user still has to press Add.
      if (Reader.isSubscribed(this, url)) {
        FeedListActivity.startActivity(this, url);
        finish();
      } else {
        urlField.setText(url);
      }
    }   
  }
  
  @Override
  protected void onResume() {
    super.onResume();

    Analytics.getInstance().trackPageView("/add_sub");
  }

  /**
   * Hidden panes use INVISIBLE rather than GONE, so they keep their layout space while swapping.
   */
  private void showInputView() {
    setTitle(getText(R.string.add_subscription_title));
    inputView.setVisibility(View.VISIBLE);
    loadingView.setVisibility(View.INVISIBLE);
    errorView.setVisibility(View.INVISIBLE);
  }

  private void showLoadingView() {
    setTitle(getText(R.string.add_subscription_title));
    loadingView.setVisibility(View.VISIBLE);
    inputView.setVisibility(View.INVISIBLE);
    errorView.setVisibility(View.INVISIBLE);
  }

  private void showErrorView(String message) {
    setTitle(getText(R.string.add_subscription_title_error));
    errorTextView.setText(message);
    errorView.setVisibility(View.VISIBLE);
    inputView.setVisibility(View.INVISIBLE);
    loadingView.setVisibility(View.INVISIBLE);
  }

  private class AddButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      showLoadingView();
      // The feed ID is computed on the main thread before the task starts and captured as final
      // for runInBackground and onDone.
      final String feedId = Reader.getFeedId(urlField.getText().toString());
      ListenAsyncTask<Boolean> task = new ListenAsyncTask<Boolean>() {
        @Override
        protected Boolean runInBackground() {
          return Reader.addSubscriptionSynchronous(feedId, AddSubscriptionActivity.this);
        }

        @Override
        protected void onDone(Boolean success) {
          if (success) {
            FeedListActivity.startActivity(AddSubscriptionActivity.this, feedId);
            finish();
          } else {
            // Connectivity is checked only after a failure, to choose between the no-connection
            // message and the generic error.
            if (HttpRequest.isConnected(AddSubscriptionActivity.this)) {
              showErrorView(getString(R.string.add_subscription_unknown_error));
            } else {
              showErrorView(getString(R.string.add_subscription_no_connection));
            }
          }
        }
      };
      SharedThreadPool.execute(task);
    }
  }
}
