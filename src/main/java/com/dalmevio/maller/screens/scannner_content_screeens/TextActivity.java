/*
 * Chooses by content_type between two views of one layout. For a link with a non-empty address it
 * hides the scroll view and loads the address in a WebView with a progress bar; for HTML text it
 * renders the markup into a TextView. Anything else, including a missing type, text or address,
 * shows the unavailable message. Back steps through the WebView's history before leaving the
 * screen.
 */
package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmevio.maller.R;

/**
 * Scanned text content: an HTML text ({@code content_type=html_text}, text in {@code html_text}),
 * shown as formatted text with live links, or a link kept inside the app
 * ({@code content_type=link}, address in {@code link_address}), opened in a WebView.
 * Started by TextContent and LinkContent.
 */
public class TextActivity extends Activity {

    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String EXTRA_HTML_TEXT = "html_text";
    public static final String EXTRA_LINK_ADDRESS = "link_address";
    public static final String TYPE_HTML_TEXT = "html_text";
    public static final String TYPE_LINK = "link";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_content);
        TextView textView = (TextView) findViewById(R.id.textContent_text);
        webView = (WebView) findViewById(R.id.textContent_web);

        String type = getIntent().getStringExtra(EXTRA_CONTENT_TYPE);
        String html = getIntent().getStringExtra(EXTRA_HTML_TEXT);
        String link = getIntent().getStringExtra(EXTRA_LINK_ADDRESS);

        // The link case is tested first; a link with no address, html_text with no text and
        // unknown types all fall to the last branch.
        if (TYPE_LINK.equals(type) && link != null && !link.isEmpty()) {
            setTitle(R.string.scanner_link_title);
            // Hides the scrolling text so that only the WebView shows.
            findViewById(R.id.textContent_scroll).setVisibility(View.GONE);
            showLink(link);
        } else if (TYPE_HTML_TEXT.equals(type) && html != null) {
            setTitle(R.string.scanner_text_title);
            textView.setText(Html.fromHtml(html));
            // Makes the anchors in the rendered HTML respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setTitle(R.string.scanner_text_title);
            textView.setText(R.string.scanner_content_unavailable);
        }
    }

    private void showLink(String link) {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.textContent_progress);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Scripts on the loaded pages run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages the link leads to stay in this screen
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress reaches 100 when a page has loaded, so the bar hides then and shows
                // again when the next page starts loading.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // An empty or missing page title keeps the title already shown.
                if (title != null && !title.isEmpty()) {
                    setTitle(title);
                }
            }
        });
        webView.loadUrl(link);
    }

    @Override
    public void onBackPressed() {
        // In text mode the WebView is hidden and has no history, so back closes the screen.
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity goes.
        webView.destroy();
        super.onDestroy();
    }
}
