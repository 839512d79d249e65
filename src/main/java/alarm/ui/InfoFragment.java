/*
 * Shows the app's information website in a WebView. The banner is kept off while the page is shown
 * and is shown again when the fragment is destroyed. The inner WebViewClient drives the loading
 * UI: each page start shows the progress bar, and each finish reveals the WebView and hides the
 * bar. Pages on the site's own host or its subdomains stay in the WebView; other pages go to
 * ACTION_VIEW and the WebView steps back. Failed store or intent links are passed to the system
 * with fallbacks, and any other load error shows a no-internet dialog whose OK returns to the home
 * page.
 */
package alarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.quaveren.moonphasecalendar.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoFragment extends BaseFragment {
  /**
   * Both are bound in onViewCreated and read by InfoWebClient's callbacks.
   */
  private WebView webView = null;
  private ProgressBar progressBar = null;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The banner is cleaned up here and again on each onResume, and only restored in onDestroy, so
    // it stays off for the whole life of this page.
    getViewController().cleanupBanner();
    return inflater.inflate(R.layout.fragment_info, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getViewController().showBanner();
  }

  @Override
  public void onResume() {
    super.onResume();
    getViewController().setOptionsMenuVisible(true);
    getViewController().setTabIconsVisible(true);
    getViewController().cleanupBanner();
  }
  
  @Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
		webView = view.findViewById(R.id.webView);
		// Installed before loading, so the first page's start, finish and error callbacks all go
		// through InfoWebClient.
		webView.setWebViewClient(new InfoWebClient());
		webView.loadUrl("https://moonphasecalendar.vendor.example/");


    WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		progressBar = view.findViewById(R.id.progressBar1);
	}

    private class InfoWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The site's host and its subdomains stay inside. Any other page is opened through
            // ACTION_VIEW and the WebView steps back.
            String host = Uri.parse(url).getHost();
            // A URL with no host, such as an opaque one like mailto:, also counts as outside. A
            // subdomain such as www of the site stays inside.
            if (host == null || !(host.equals("vendor.example") || host.endsWith(".vendor.example"))) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(viewIntent);

                // The progress bar below is still made visible after this step back.
                webView.goBack();
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
            // The framework super method forwards main-frame errors to the four-argument overload
            // below, where they are handled; nothing else is done here.
            super.onReceivedError(view, request, error);

        }

        /**
         * Target of the no-internet dialog's OK button; it asks the view controller for the home
         * page.
         */
        void onOkClicked(DialogInterface dialog, int which) {
            getViewController().showHomePage(false, true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Pattern marketURLPattern = Pattern.compile("(market://.+)|(intent://.+)");
            Matcher m = marketURLPattern.matcher(failingUrl);
            if (m.matches()) {
                Context context = getContext();
                if (context != null) {
                    try {
                        // startActivity throws when no installed app handles the URI, which moves
                        // on to the first fallback.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
                        context.startActivity(marketIntent);

                    } catch (Exception ex) {
                        try {
                            // First fallback: open the history entry before the current one with
                            // ACTION_VIEW. At index 0 there is no earlier entry, so nothing is
                            // opened.
                            WebBackForwardList cwf = webView.copyBackForwardList();
                            if (cwf.getCurrentIndex() > 0) {
                                String lastHistoryLink = cwf.getItemAtIndex(cwf.getCurrentIndex() - 1).getUrl();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastHistoryLink));
                                context.startActivity(browserIntent);
                            }
                        } catch (Exception ex2) {
                            // Second fallback: tell the user the store could not be opened. The OK
                            // button only closes the dialog.
                            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);

                            b.setMessage(getString(R.string.marketFail) + " :(")
                            .setPositiveButton(R.string.ok, (dialog, which) -> {  });

                            b.create();
                            b.show();
                        }
                    }
                }
                // Runs even when there was no context, so the WebView always leaves the failed
                // store or intent URL.
                webView.goBack();
            } else {
                // Any other error reveals the WebView and stops the spinner, as a finished load
                // would, before the dialog appears.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.nointernet)
                        .setPositiveButton(R.string.ok, this::onOkClicked);
                builder.create();
                builder.show();
            }
        }
    }
}
