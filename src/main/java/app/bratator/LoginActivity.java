/*
 * Gets the Instagram username of the person using the app by loading the profile-edit page in a
 * hidden WebView. CustomWebViewClient_Enter checks each finished page. When the session lands on
 * the edit page, it either reuses a username already stored in shared preferences or injects
 * script that passes the page HTML to MyJavaScriptInterface. That interface extracts and saves the
 * username, publishes it in WelcomeActivity's static fields and opens MainActivity. Any other page
 * is shown so the user can log in, while a load error or a null URL ends the activity.
 */
package app.bratator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    WebView webEnter;
    Button FooterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        webEnter = findViewById(R.id.webEnter);
        // Stays hidden until a page other than the edit page finishes loading, so the user only
        // sees the WebView when a login is needed.
        webEnter.setVisibility(View.INVISIBLE);
        webEnter.setWebViewClient(new CustomWebViewClient_Enter());
        webEnter.getSettings().setJavaScriptEnabled(true);
        // Script in loaded pages can call the @JavascriptInterface methods of
        // MyJavaScriptInterface through the global name HTMLOUT, which the script injected in
        // onPageFinished relies on.
        webEnter.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webEnter.getSettings().setLoadWithOverviewMode(true);
        webEnter.getSettings().setUseWideViewPort(true);
        webEnter.getSettings().setSupportZoom(false);
        webEnter.getSettings().setLoadsImagesAutomatically(true);
        webEnter.getSettings().setAllowContentAccess(true);
        webEnter.loadUrl(WelcomeActivity.URL_PROFILE_EDIT);

        FooterButton = findViewById(R.id.button_shield2);
        FooterButton.setText("Загрузка...");
    }

    /**
     * Back is ignored, so the only ways out are a saved username, a load error or a null page URL.
     */
    @Override
    public void onBackPressed() {
    }

    private class CustomWebViewClient_Enter extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loads every followed link inside this same WebView instead of handing it to another
            // app, which keeps the login flow here.
            view.loadUrl(url);
            return true;
        }

        /**
         * Any load error stops loading and closes the activity, with no retry.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            finish();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){

        }

        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            if (view.getUrl() != null) {
                if (view.getUrl().toLowerCase().equals("https://www.instagram.com/accounts/edit/")) {
                    // ONE_ENTER is set by getDataFromHtml and ONE_ENTER_2 below, so once either
                    // path has opened MainActivity, later loads of the edit page start nothing
                    // again.
                    if (!WelcomeActivity.ONE_ENTER && !WelcomeActivity.ONE_ENTER_2) {
                        SharedPreferences InstagramSettings = getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE);
                        if (InstagramSettings.contains(WelcomeActivity.KEY)) {
                            WelcomeActivity.INST_USERNAME = InstagramSettings.getString(WelcomeActivity.KEY, "");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            WelcomeActivity.ONE_ENTER_2 = true;
                        }
                        else{
                            webEnter.loadUrl(WelcomeActivity.URL_PROFILE_EDIT);
                            // Hand the page's HTML to MyJavaScriptInterface.getDataFromHtml
                            view.loadUrl("javascript:window.HTMLOUT.getDataFromHtml('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        }
                    }
                } else {
                    // Any URL other than the edit page is taken to need the user: show the page
                    // scrolled to the bottom and ask them to sign in.
                    view.scrollTo(0, view.getContentHeight());
                    webEnter.setVisibility(View.VISIBLE);
                    FooterButton.setText("Пожалуйста, авторизуйтесь...");
                }
            }
            else{
                // With no URL the page state is unknown, so the session is flagged as logged out
                // and the activity closes.
                WelcomeActivity.LOGOUT = true;
                finish();
            }
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void getDataFromHtml(String html){

            if (html.trim().contains("\"username\":")) {
                // Take the value of the "username" field embedded in the page
                int start = Math.min(html.indexOf("\"username\":") + 12, html.length());
                WelcomeActivity.INST_USERNAME = html.substring(start, Math.min(start + 138, html.length())).split("\"")[0].trim().toLowerCase();
                // An empty value is never stored. Instead the session is flagged as logged out and
                // the activity closes.
                if (!WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
                    getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE).edit()
                            .putString(WelcomeActivity.KEY, WelcomeActivity.INST_USERNAME.trim()).apply();
                    WelcomeActivity.ONE_ENTER = true;
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                }
                else{
                    WelcomeActivity.LOGOUT = true;
                    finish();
                }
            }
        }
    }
}
