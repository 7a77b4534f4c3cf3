/*
 * Runs a two-stage screen where the user orders followers for a profile, paying with the diamond
 * balance kept in WelcomeActivity. The first press of the continue button checks the last loaded
 * profile page title and moves to the order stage. The second press checks the seek-bar count
 * against the limits, the balance and a cooldown, then offers a snackbar action that posts the
 * task to the server. The screen state lives in static fields, so the chosen profile, page title,
 * stage flag and cooldown timestamp outlive any single instance of the activity.
 */
package app.bratator;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

public class GetfollowersActivity extends AppCompatActivity {

    // MAIN
    AppBarLayout appBarLayout_1, appBarLayout_2;
    ProgressBar ProgressFoll;
    TextView Desc_1, Desc_1_2, Desc_2, Desc_3, howManyFolls, ADDFOLLS, AnotherInst, Modif_Folls;
    WebView webFoll;
    SeekBar SEEKFOLLS;
    Button Continue_Foll;
    /**
     * These are static, so a value set by one instance is still seen by the next one opened in the
     * same process. Full_userLink is always rebuilt together with ChangedUSERinst and is sent as
     * the task's target.
     */
    static String ChangedUSERinst = "", Full_userLink = "", TITLE = "";
    /**
     * Stage flag: false means the first press of the continue button still has to confirm the
     * profile, and true means the press creates an order.
     */
    static Boolean YES_FOLLS = false;
    static int Need_folls = 0;
    //TASKS
    static long TASK_START_FOL = 0, TASK_END_FOL = 0, SPEND_TASK_FOL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getfollowers);
        //ACTION
        setSupportActionBar(findViewById(R.id.toolbar));
        //INST_LOGIN
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
            // If the shared name is empty it is read back from preferences. If no name was ever
            // saved, the welcome screen is opened with LOGOUT set, but startActivity does not stop
            // this method, so the setup below still runs.
            SharedPreferences s = getSharedPreferences(WelcomeActivity.SET, MODE_PRIVATE);
            if (s.contains(WelcomeActivity.KEY)) {
                WelcomeActivity.INST_USERNAME = s.getString(WelcomeActivity.KEY, "");
            } else {
                WelcomeActivity.LOGOUT = true;
                startActivity(new Intent(GetfollowersActivity.this, WelcomeActivity.class));
            }
        }
        //FIND MAIN
        findViewById(R.id.img_back_foll_1).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.img_back_foll_2).setOnClickListener(view -> onBackPressed());

        //WEB
        webFoll = findViewById(R.id.webFoll);
        // The client writes each finished page's title into TITLE, and the continue button uses
        // that title to decide whether the profile exists.
        webFoll.setWebViewClient(new CustomWebViewClient_FollCheck());
        webFoll.getSettings().setJavaScriptEnabled(true);
        webFoll.getSettings().setLoadsImagesAutomatically(true);
        webFoll.getSettings().setLoadWithOverviewMode(true);
        webFoll.getSettings().setUseWideViewPort(true);
        webFoll.getSettings().setSupportZoom(false);
        webFoll.getSettings().setAllowFileAccess(true);
        webFoll.getSettings().setAllowContentAccess(true);

        //FIND
        ProgressFoll = findViewById(R.id.progressFoll);
        //TEXT
        Desc_1 = findViewById(R.id.text_Desc_1_foll_1);
        Desc_1_2 = findViewById(R.id.text_Desc_1_foll_2);
        Desc_2 = findViewById(R.id.text_Desc_2_foll);
        Desc_3 = findViewById(R.id.text_Desc_3_foll);
        howManyFolls = findViewById(R.id.text_howManyFolls);
        //BAR
        appBarLayout_1 = findViewById(R.id.appBarLayout_1);
        appBarLayout_2 = findViewById(R.id.appBarLayout_2);
        //BUTTON
        AnotherInst = findViewById(R.id.button_AnotherIst_Foll);

        ////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////

        //USER
        ChangedUSERinst = WelcomeActivity.INST_USERNAME;
        // The default target is the logged-in user's own profile; ShowNewInst may replace both
        // values later.
        Full_userLink = WelcomeActivity.URL_BASE_INST + ChangedUSERinst;

        //TASK
        SEEKFOLLS = findViewById(R.id.seekFollsCNT);
        // Starting at 5 matches the minimum order enforced on the button and the "+5" label set
        // just below.
        SEEKFOLLS.setProgress(5);
        SEEKFOLLS.setOnSeekBarChangeListener(seekBarChangeListener);
        ADDFOLLS = findViewById(R.id.text_ADDFOLLS);
        ADDFOLLS.setText("+5");
        Modif_Folls = findViewById(R.id.text_Modif_folls);
        //MODIF_TEXT
        SpannableString content = new SpannableString("1 подписчик = " + WelcomeActivity.DIV_MODIFIER_FOLLOWERS + " алмазов (подробнее)");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        Modif_Folls.setText(content);

        //LINKS
        Modif_Folls.setOnClickListener(v -> MainActivity.ShowPriceDetails(GetfollowersActivity.this));
        AnotherInst.setOnClickListener(v -> {
            // A stale title from an earlier profile is cleared so it cannot decide the not-found
            // check for the new one.
            TITLE = "";
            ShowNewInst();
        });
        Continue_Foll = findViewById(R.id.button_Continue_Foll);
        // Pressing the button does nothing without a connection. Otherwise it either confirms the
        // profile (stage one) or validates and offers a new order (stage two), depending on
        // YES_FOLLS.
        Continue_Foll.setOnClickListener(v -> {
            //Internet
            if (WelcomeActivity.CheckInternet(GetfollowersActivity.this)) {
                //ExecuteTask
                if (!YES_FOLLS) {
                    // The title is lower-cased and matched against not-found phrases in three
                    // languages. An empty title, as when no page has loaded yet, passes the check.
                    if (TITLE.toLowerCase().contains("не найден") || TITLE.toLowerCase().contains("не знайден") || TITLE.toLowerCase().contains("not found")) {
                        Snackbar.make(findViewById(android.R.id.content), "К сожалению, эта страница недоступна", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    } else {
                        ShowNavs_Foll();
                    }
                } else {
                    // Checks run in order: 5 to 500, then affordability. Example: 100 diamonds at
                    // a price of 10 cover 10 followers, so asking for 12 shows the shortfall 12 *
                    // 10 = 120 against 100.
                    Need_folls = SEEKFOLLS.getProgress();
                    //CHECK LIMITS
                    if (Need_folls < 5) {
                        Snackbar.make(v, "Минимальное количество: 5", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    } else if (Need_folls > 500) {
                        Snackbar.make(v, "Максимальное количество: 500", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    } else if (WelcomeActivity.MY_DIAMONDS / WelcomeActivity.DIV_MODIFIER_FOLLOWERS < Need_folls) {
                        //BuySnack
                        Snackbar.make(v, "Недостаточно алмазов!\nНеобходимо " + SEEKFOLLS.getProgress() * WelcomeActivity.DIV_MODIFIER_FOLLOWERS + " у вас " + WelcomeActivity.MY_DIAMONDS, Snackbar.LENGTH_LONG)
                                .setAction("Еще", new BuySnackFollsListener()).show();
                    } else {
                        //time
                        if (TASK_END_FOL != 0 && Need_folls > 100) {
                            // The cooldown only applies to orders over 100 and only after a large
                            // order has been recorded. Times are in seconds, so with the end at
                            // 1000 and now 1200, 200 < 300 blocks the order.
                            TASK_START_FOL = System.currentTimeMillis() / 1000L;
                            SPEND_TASK_FOL = TASK_START_FOL - TASK_END_FOL;
                            if (SPEND_TASK_FOL < 60 * 5) {
                                Snackbar.make(findViewById(android.R.id.content), "Вы недавно создали большое задание!\nПодождите несколько минут...", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {
                                //newTask
                                Snackbar.make(v, "Создать новое задание?", Snackbar.LENGTH_LONG)
                                        .setAction("Да", new NewTaskFollsListener()).show();
                            }
                        } else {
                            //newTask
                            Snackbar.make(v, "Создать новое задание?", Snackbar.LENGTH_LONG)
                                    .setAction("Да", new NewTaskFollsListener()).show();
                        }
                    }
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Отсутствует соединение с сервером!", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        });

        /////////////////////////
        HideNavs_Foll();
    }

    ///HIDE_SHOW
    private void HideNavs_Foll() {
        // Returns to stage one and is called at the end of onCreate, so every new instance starts
        // there even though YES_FOLLS is static.
        appBarLayout_2.setVisibility(View.INVISIBLE);
        appBarLayout_1.setVisibility(View.VISIBLE);
        ProgressFoll.setVisibility(View.INVISIBLE);
        Continue_Foll.setText("Продолжить");
        YES_FOLLS = false;
    }

    /**
     * Enters stage two; the next press of the continue button goes through the count checks
     * instead of the title check.
     */
    private void ShowNavs_Foll() {
        appBarLayout_1.setVisibility(View.INVISIBLE);
        appBarLayout_2.setVisibility(View.VISIBLE);
        Continue_Foll.setText("Начать");
        Desc_1_2.setText("Подписчики для " + ChangedUSERinst);
        YES_FOLLS = true;
    }

    /**
     * Shows the button again after a fixed 3000 ms, not when onPageFinished fires. On a slow load
     * TITLE may still hold the cleared value when the user presses.
     */
    private void StartFollsWithDelay() {
        new Handler().postDelayed(() -> {
            ProgressFoll.setVisibility(View.INVISIBLE);
            Continue_Foll.setVisibility(View.VISIBLE);
        }, 3000);
    }

    //Loads the profile page and remembers its title
    private class CustomWebViewClient_FollCheck extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, redirects included, stays inside this WebView, so the final page's
            // title is the one recorded.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            // A load error closes the whole screen rather than only hiding the web view.
            finish();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Overwrites the shared title on each finished page, so the last page in a redirect
            // chain wins.
            TITLE = view.getTitle();
        }
    }

    //Create task
    private class NewTaskFollsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            RequestQueue requestQueue = Volley.newRequestQueue(GetfollowersActivity.this);
            // A new queue is made per click and stopped in both callbacks, so each order uses its
            // own short-lived queue.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://tasks-server.example/app/tasks.php", response -> {
                // Any response containing "-1" counts as refusal. Otherwise the body is taken as
                // the new diamond balance.
                if (response.contains("-1")) {
                    MainActivity.SHOW_SNACK = true;
                    MainActivity.SHOW_SNACK_TEXT = "Невозможно создать задание!\nВозможно такое уже существует";
                } else {
                    MainActivity.SHOW_SNACK = true;
                    MainActivity.SHOW_SNACK_TEXT = "Задание успешно создано!\nПосмотреть процесс можно в заданиях";
                    // A successful order for 100 or more starts the cooldown from this moment.
                    WelcomeActivity.MY_DIAMONDS = Integer.parseInt(response);
                    //try to handle timer
                    if (Need_folls >= 100) TASK_END_FOL = System.currentTimeMillis() / 1000L;
                }
                //finish
                requestQueue.stop();
                // The result text is handed to MainActivity through its static SHOW_SNACK fields
                // because this screen closes right away.
                GetfollowersActivity.this.finish();
            }, error -> {
                // On a network error the screen stays open, so the user can try the snackbar
                // again.
                Snackbar.make(findViewById(android.R.id.content), "Ошибка создания задания!", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                requestQueue.stop();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The task is described by the app user id, the stored login name and
                    // Full_userLink, which may name another profile chosen in the dialog. The
                    // count comes from Need_folls as it was when the button was pressed.
                    Map<String, String> map = new HashMap<>();
                    map.put("action", "create_new_task");
                    map.put("id_app", WelcomeActivity.USER_APP_ID);
                    map.put("id_inst", WelcomeActivity.INST_USERNAME);
                    map.put("publication", Full_userLink);
                    map.put("count", String.valueOf(Need_folls));
                    map.put("date", WelcomeActivity.GetCurrentDate());
                    map.put("time", WelcomeActivity.GetCurrentTime());
                    map.put("type", "1");
                    map.put("version", "2.6");
                    map.put("signature", WelcomeActivity.getRandomString());
                    return map;
                }
            };
            // Nothing is sent until the request is added to the queue.
            requestQueue.add(stringRequest);
        }
    }

    //BuySnack
    public class BuySnackFollsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the purchase screen when the user lacks diamonds.
            startActivity(new Intent(GetfollowersActivity.this, BY_Activity.class));
        }
    }

    //NEW_INST
    private void ShowNewInst() {
        // Asks for another profile name and starts loading its page so TITLE can be checked before
        // ordering.
        AlertDialog.Builder builder = new AlertDialog.Builder(GetfollowersActivity.this);
        builder.setTitle("Укажите инстаграм, например: sergeyivanov");
        // The field is prefilled with the login name and capped at 25 characters by the filter
        // below.
        final EditText input = new EditText(GetfollowersActivity.this);
        input.setText(WelcomeActivity.INST_USERNAME);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //set lenght
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        builder.setView(input);
        builder.setIcon(R.drawable.icon_inst_32);
        builder.setPositiveButton("ОК", (dialogInterface, i) -> {
            String inst = input.getText().toString();
            // A blank or whitespace-only name is refused and the dialog closes without any change.
            if (inst.trim().equals("")) {
                Snackbar.make(findViewById(android.R.id.content), "Вы не указали инстаграм!", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            } else {
                // Input that looks like a link (slash, "http", ".com" or colon) is refused,
                // because the name is appended to the base URL.
                if (inst.toLowerCase().contains("/") || inst.toLowerCase().contains("http") || inst.toLowerCase().contains(".com") || inst.toLowerCase().contains(":")) {
                    Snackbar.make(findViewById(android.R.id.content), "Укажите только инстаграм", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                } else {
                    // The new name replaces the current target. The button is hidden until the
                    // timed re-enable, so the title check cannot run right away.
                    ChangedUSERinst = inst;
                    Full_userLink = WelcomeActivity.URL_BASE_INST + ChangedUSERinst;
                    Continue_Foll.setVisibility(View.INVISIBLE);
                    ProgressFoll.setVisibility(View.VISIBLE);
                    webFoll.loadUrl(Full_userLink);
                    StartFollsWithDelay();
                    dialogInterface.cancel();
                }
            }
        });
        builder.setNegativeButton("Отмена", (dialogInterface, i) -> dialogInterface.cancel());
        builder.show();
    }

    //SEEK_BAR
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows every progress change, including programmatic ones such as the
            // initial setProgress(5).
            ADDFOLLS.setText("+" + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

}
