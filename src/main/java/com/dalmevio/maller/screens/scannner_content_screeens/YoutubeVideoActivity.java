/*
 * Loads a video page address from the intent into a WebView with a progress bar; a missing or
 * empty address shows a message instead. The WebView is paused and resumed with the activity, and
 * back steps through its history before leaving.
 */
package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalmevio.maller.R;

/**
 * A scanned YouTube video: the video's page ({@code video_url}, as the server gives it) in a
 * WebView, where it plays. Started by VideoContent.
 */
public class YoutubeVideoActivity extends Activity {

    public static final String EXTRA_VIDEO_URL = "video_url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video);
        setTitle(R.string.scanner_video_title);
        webView = (WebView) findViewById(R.id.youtubeVideo_web);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.youtubeVideo_progress);

        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // After this return the WebView is still found, only not loaded, so onPause, onResume,
        // onBackPressed and onDestroy can still call it.
        if (url == null || url.isEmpty()) {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.youtubeVideo_message).setVisibility(View.VISIBLE);
            return;
        }
        // Enables scripts and DOM storage for the loaded page; the plain WebViewClient keeps
        // followed links inside this WebView instead of handing them to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides when loading reaches 100 and shows again while a new page loads.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sound when the screen is left
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes what onPause paused, so playback can continue when the screen comes back.
        webView.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first; the screen closes only when there is no earlier
        // page.
        if (webView.canGoBack()) {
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
