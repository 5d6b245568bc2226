/*
 * Steps through numbered help pages, bundled as HTML assets, in a WebView with Back and Next
 * buttons; Next loads the following page and finishes on the last one. The result returned to the
 * caller records acceptance: onResume sets it from the accepted extra, and Next sets it to OK.
 * After each page load, HelpClient relabels the buttons as Cancel and Accept on the first page
 * before acceptance, otherwise as Back and Next or Done, and it opens http links in an outside
 * viewer.
 */
package com.google.android.apps.listen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Displays information about the app.
 */
public final class HelpActivity extends Activity {
  private static final String DEFAULT_URL = "file:///android_asset/html/";

  /**
   * Intent extra read once in onResume; it defaults to true when absent.
   */
  static final String EXTRA_ACCEPTED = "accepted";

  /** The total number of Help html pages. */
  private static final int PAGE_MAX = 7;

  private WebView mWebView;

  private Button mBackButton, mNextButton;

  /**
   * Stays null until the first onResume reads the extra, then keeps any change made by Next.
   */
  private Boolean hasAccepted;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.help);

    mWebView = (WebView)findViewById(R.id.help_contents);
    mWebView.setWebViewClient(new HelpClient());
    // After recreation the saved history is restored, so the page being viewed is kept.
    if (icicle != null) {
      mWebView.restoreState(icicle);
    } else {
      mWebView.loadUrl(DEFAULT_URL + "1.html");
    }
    mBackButton = (Button)findViewById(R.id.back_button);
    mBackButton.setOnClickListener(mBackListener);
    mNextButton = (Button)findViewById(R.id.next_button);    
    mNextButton.setOnClickListener(mNextListener);    
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    Analytics.getInstance().trackPageView("/help");  
    // Acceptance defaults to true and is read once; Next may have set it since. The result is set
    // on each resume, so leaving without pressing Next still returns it.
    if (hasAccepted == null) {
      hasAccepted = getIntent().getBooleanExtra(EXTRA_ACCEPTED, true);
    }
    setResult(hasAccepted ? RESULT_OK : RESULT_CANCELED);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    // Only the web view state is saved; super is not called.
    mWebView.saveState(state);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // Back steps through the page history first and leaves only once no history remains.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
      mWebView.goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }
  
  private static int getPage(String url) {
    int i = 0;
    try { 
      i = Integer.valueOf(url.substring(url.length() - 6, url.length() - 5));
    } catch (NumberFormatException e) {
    }    
    return i;
  }

  private final View.OnClickListener mBackListener =
    new View.OnClickListener() {
      public void onClick(View v) {
        if (mWebView.canGoBack()) {
          mWebView.goBack();          
        } else {
          finish();
        }
      }
    };

  private final View.OnClickListener mNextListener =
    new View.OnClickListener() {
    public void onClick(View v) {
      int current = getPage(mWebView.getUrl());
      // When Next is tapped on the last page (7), the activity finishes.
      boolean isLastPage = current == PAGE_MAX;
      if (isLastPage) {
        finish();        
      } else {
        mWebView.loadUrl(DEFAULT_URL + Integer.toString(current + 1) + ".html");
        // Moving forward counts as acceptance, so the result becomes OK even if the user then
        // leaves with Back.
        hasAccepted = true;
        setResult(RESULT_OK);        
      }
    }
  };
  
  private final class HelpClient extends WebViewClient {
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handled = false;
      // http links open in another app through ACTION_VIEW; other URLs load in the WebView.
      if (url.startsWith("http://")) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        handled = true;        
      }
      return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      boolean isLastPage = PAGE_MAX == getPage(url);
      boolean isExtraPage = url.startsWith(DEFAULT_URL + "extra/");
      // With no history and acceptance still false, this is the first page seen before acceptance,
      // so the buttons read Cancel and Accept.
      if (!mWebView.canGoBack() && !hasAccepted) {
        mBackButton.setText(R.string.button_cancel);
        mNextButton.setText(R.string.button_accept);
        mNextButton.setVisibility(View.VISIBLE);
      } else {
        mBackButton.setText(R.string.button_back);
        mNextButton.setText(isLastPage ? R.string.button_done : R.string.button_next);        
        // Next is hidden on pages under extra/, which sit outside the numbered sequence.
        mNextButton.setVisibility(isExtraPage ? View.GONE : View.VISIBLE);
      }
    }   
  }
}
