/*
 * Shows a page full screen in a WebView, using the URL passed in the intent extra "publication".
 * Below it, two text lines are filled from the extras "type", "ready" and "finish". JavaScript is
 * enabled, while file access, content access and zoom are turned off. The custom client keeps link
 * navigation inside this WebView.
 */
package app.bratator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TaskFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_full_screen);

        final TextView text_desc_full_2 = findViewById(R.id.text_desc_full_2);
        final TextView text_desc_full_3 = findViewById(R.id.text_desc_full_3);

        final WebView webView = findViewById(R.id.webFullScreen);
        webView.setWebViewClient(new CustomWebViewClient_Full());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);

        // Without extras, the WebView stays blank and both TextViews keep their layout text. If
        // only "publication" is missing, the text lines are still filled. A missing "ready" or
        // "finish" appears as "null" through string concatenation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String publication = extras.getString("publication");
            if (publication != null) {
                webView.loadUrl(publication);
            }

            text_desc_full_2.setText(extras.getString("type"));
            text_desc_full_3.setText("Выполнено " + extras.getString("ready") + " из " + extras.getString("finish"));
        }

        findViewById(R.id.img_back_full).setOnClickListener(view -> onBackPressed());
    }

    /**
     * shouldOverrideUrlLoading loads each clicked URL into the same view and returns true, so
     * links do not open in an external browser. The page-start and page-finish callbacks add no
     * behaviour of their own.
     */
    private static class CustomWebViewClient_Full extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
