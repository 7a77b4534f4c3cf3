/*
 * Runs a screen that earns diamonds for liking or following publications that the backend hands
 * out, shown in a WebView. GET_NEXT_TASK puts a task into the static GLOBAL_* fields and loads its
 * page. Next sets PARSE and reloads the page, and after TASK_CHANGE_DELAY CheckPublication reports
 * the task through TikTask if the JavaScript bridge has counted a match in FIND. Diamonds from
 * tasks and from a repeating countdown timer add up in ADD_DIAMONDS, and UpdateDiamonds posts them
 * on pause or once a threshold is reached. Completed publications go into SKIPPED_PUBLICATION,
 * which is saved as JSON in the default preferences so they are not offered again.
 */
package app.bratator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetdiamondsActivity extends AppCompatActivity {
    Button BUTTON_NEXT;

    TextView MY_DIAMONDS_CAPTION, TASK_CAPTION, enoughText;
    ImageView enoughIcon;
    WebView webGet;
    ProgressBar loadingTask, progressTime;
    /**
     * Ticks counted in the current timer cycle; reset to 0 on every finish, pause and resume, so a
     * partly run cycle earns nothing.
     */
    int Progress = 0;
    int ProgressInterval = 1000;
    /**
     * Length of one bonus cycle in milliseconds, BONUS_MOD seconds; for example BONUS_MOD 30 gives
     * 30000 ms, which is 30 ticks of ProgressInterval.
     */
    int FinishProgress;
    CountDownTimer mCountDownTimer;

    /**
     * Static state shared by the Volley callbacks, the delayed handlers and the JavaScript bridge,
     * and kept beyond a single activity instance. PARSE chooses between checking a reloaded page
     * for a finished task (true) and only checking a newly loaded task page for a not-found
     * message (false).
     */
    static boolean PARSE;
    static ArrayList<String> SKIPPED_PUBLICATION = new ArrayList<>();
    static String GLOBAL_PUBLICATION = "";
    /**
     * FIND counts matches found on the reloaded page, ADD_DIAMONDS holds earned diamonds not yet
     * sent, BROKEN counts the timer cycles paid during the current task, and NOTASK limits the
     * not-found refetch to one per page load.
     */
    static int GLOBAL_READY, GLOBAL_FINISH, GLOBAL_TASKTYPE, GLOBAL_TASKNUM, FIND, ADD_DIAMONDS, BROKEN, NOTASK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getdiamonds);

        // When no username is held in memory it is read back from the settings file; without a
        // stored one, LOGOUT is set and the welcome screen is started.
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
            SharedPreferences settings = getSharedPreferences(WelcomeActivity.SET, MODE_PRIVATE);
            if (settings.contains(WelcomeActivity.KEY)) {
                WelcomeActivity.INST_USERNAME = settings.getString(WelcomeActivity.KEY, "");
            } else {
                WelcomeActivity.LOGOUT = true;
                startActivity(new Intent(GetdiamondsActivity.this, WelcomeActivity.class));
            }
        }

        ImageView buttonBack = findViewById(R.id.img_back_get);
        buttonBack.setOnClickListener(view -> onBackPressed());

        BUTTON_NEXT = findViewById(R.id.button_Next);
        TextView TIME_BONUS = findViewById(R.id.text_getBonus);
        MY_DIAMONDS_CAPTION = findViewById(R.id.mydiamonds_cnt);

        TIME_BONUS.setText(getResources().getString(R.string.getdiam_timebonus1_ru) + " " + WelcomeActivity.BONUS_MOD + " " + getResources().getString(R.string.getdiam_timebonus2_ru));
        MY_DIAMONDS_CAPTION.setText("Мои алмазы: " + WelcomeActivity.MY_DIAMONDS);

        TextView Limits = findViewById(R.id.text_limits);
        SpannableString content = new SpannableString("Лимиты");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        Limits.setText(content);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reloads the saved list of done publications; the first time, the list starts with a
        // single "0" entry instead.
        if (preferences.contains("SKIPPED")) {
            SKIPPED_PUBLICATION = getArrayList(this);
        } else {
            SKIPPED_PUBLICATION.add("0");
        }

        webGet = findViewById(R.id.webGet);
        webGet.setWebViewClient(new CustomWebViewClient_Load());
        webGet.getSettings().setJavaScriptEnabled(true);
        // The name "HTMLOUT" must match the window.HTMLOUT call that onPageFinished injects, since
        // that call is the only way page HTML reaches checkDataFromHtml.
        webGet.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webGet.getSettings().setLoadsImagesAutomatically(true);
        webGet.getSettings().setLoadWithOverviewMode(true);
        webGet.getSettings().setUseWideViewPort(true);
        webGet.getSettings().setSupportZoom(false);
        webGet.getSettings().setAllowFileAccess(true);
        webGet.getSettings().setAllowContentAccess(true);

        loadingTask = findViewById(R.id.progressGet);
        enoughIcon = findViewById(R.id.enough_icon);
        enoughText = findViewById(R.id.txt_Enough);
        TASK_CAPTION = findViewById(R.id.text_Task);

        FinishProgress = WelcomeActivity.BONUS_MOD * 1000;
        progressTime = findViewById(R.id.progressTime);
        progressTime.setProgress(0);
        // Every full timer cycle grants one diamond, up to DIV_MODIFIER_BROKEN cycles per task
        mCountDownTimer = new CountDownTimer(FinishProgress, ProgressInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                Progress++;
                // Converts ticks to a percentage; with 30 ticks per cycle, tick 15 gives 15*100/30
                // = 50. Needs BONUS_MOD of at least 1, because the divisor is
                // FinishProgress/ProgressInterval.
                progressTime.setProgress(Progress * 100 / (FinishProgress / ProgressInterval));
            }

            @Override
            public void onFinish() {
                // Once BROKEN reaches the limit the timer is not restarted, and it stays stopped
                // until onResume starts it again.
                if (mCountDownTimer != null && BROKEN < WelcomeActivity.DIV_MODIFIER_BROKEN) {
                    BROKEN = BROKEN + 1;
                    progressTime.setProgress(0);
                    Progress = 0;
                    ADD_DIAMONDS = ADD_DIAMONDS + 1;
                    RenewDiamondsCaption();
                    Toast.makeText(GetdiamondsActivity.this, "получено +1", Toast.LENGTH_SHORT).show();
                    mCountDownTimer.start();
                }
            }
        };

        // Loads the first task on entry; the button then drives every later task.
        GET_NEXT_TASK();
        // Hides the page, clears FIND and NOTASK, and sets PARSE so that the reload is checked.
        // CheckPublication then reads FIND after the delay, so the check only counts if the page
        // finishes loading within TASK_CHANGE_DELAY.
        BUTTON_NEXT.setOnClickListener(v -> {
            ShowLoading();
            NOTASK = 0;
            FIND = 0;
            PARSE = true;
            webGet.loadUrl(GLOBAL_PUBLICATION);
            new Handler().postDelayed(this::CheckPublication, WelcomeActivity.TASK_CHANGE_DELAY);
        });
        Limits.setOnClickListener(view -> MainActivity.ShowLimitsDetails(GetdiamondsActivity.this));
    }

    /**
     * Rewards the task only when the page check found a match. In every case it then clears the
     * task fields and BROKEN and fetches the next task, so a task that was not done is simply
     * passed over.
     */
    private void CheckPublication() {
        if (FIND > 0) {
            SKIPPED_PUBLICATION.add(GLOBAL_PUBLICATION);
            TikTask(GLOBAL_TASKNUM, GLOBAL_TASKTYPE);
        }
        GLOBAL_PUBLICATION = "";
        GLOBAL_READY = 0;
        GLOBAL_FINISH = 0;
        GLOBAL_TASKNUM = 0;
        GLOBAL_TASKTYPE = 0;
        BROKEN = 0;
        GET_NEXT_TASK();
    }

    /**
     * Stops the timer, saves the done list and sends any unsent diamonds, so that leaving the
     * screen does not lose them.
     */
    public void onPause() {
        super.onPause();
        mCountDownTimer.cancel();
        Progress = 0;
        saveArrayList(SKIPPED_PUBLICATION, this);
        if (ADD_DIAMONDS > 0) UpdateDiamonds();
    }

    /**
     * Restarts the bonus timer from zero each time the screen comes back.
     */
    public void onResume() {
        super.onResume();
        Progress = 0;
        mCountDownTimer.start();
    }

    /**
     * Sends ADD_DIAMONDS to the backend. A reply is taken as the new total only if it is not "0"
     * and is 1 to 6 digits; for example "125" sets MY_DIAMONDS to 125 and clears the counters,
     * while "1234567" is ignored. On a rejected reply or an error ADD_DIAMONDS is kept, so it is
     * sent again on the next call.
     */
    private void UpdateDiamonds() {
        if (WelcomeActivity.CheckInternet(GetdiamondsActivity.this)) {
            // Each call builds its own queue, and the response and error callbacks stop it.
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/app/diamonds.php",
                    response -> {
                        if (!response.equals("0") && response.trim().length() > 0 && response.trim().length() < 7
                                && response.trim().matches("^[0-9]*$")
                        ) {
                            WelcomeActivity.MY_DIAMONDS = Integer.parseInt(response.trim());
                            BROKEN = 0;
                            ADD_DIAMONDS = 0;
                        }
                        queue.stop();
                    },
                    error -> queue.stop()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "add_diamonds");
                    params.put("id_app", WelcomeActivity.USER_APP_ID);
                    params.put("id_inst", WelcomeActivity.INST_USERNAME);
                    params.put("diamonds", String.valueOf(ADD_DIAMONDS));
                    params.put("version", "2.6");
                    params.put("signature", WelcomeActivity.getRandomString());
                    // Sent together with the raw count; see generateHash for how the string is
                    // built.
                    params.put("hash", generateHash(ADD_DIAMONDS));
                    return params;
                }
            };
            queue.add(stringRequest);
        }
    }

    /**
     * Asks the backend for the task at GLOBE_INDEX. With no connection or on a request error the
     * activity finishes.
     */
    private void GET_NEXT_TASK() {
        if (WelcomeActivity.CheckInternet(GetdiamondsActivity.this)) {
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/app/gettasks.php",
                    response -> {
                        // Expected format: publication*ready*finish*tasknum*tasktype
                        if (response.length() > 1) {
                            String[] splited = response.split("\\*");
                            // Exactly five '*'-separated fields are required; "url*3*10*42*1"
                            // gives publication url, ready 3, finish 10, task number 42, type 1.
                            if (splited.length - 1 == 4) {
                                // A first field of "0" means there are no tasks, so the end state
                                // is shown and the index goes back to 0.
                                if (!splited[0].trim().equals("0")) {
                                    // Moves the index forward for each task offered, so the next
                                    // request asks for the following one.
                                    WelcomeActivity.GLOBE_INDEX++;
                                    // A publication that is already done triggers an immediate new
                                    // request with the higher index, and this repeats until a new
                                    // one or the end comes back.
                                    if (SKIPPED_PUBLICATION.contains(splited[0])) {
                                        queue.stop();
                                        GET_NEXT_TASK();
                                        return;
                                    }
                                    GLOBAL_PUBLICATION = splited[0];
                                    GLOBAL_READY = Integer.parseInt(splited[1]);
                                    GLOBAL_FINISH = Integer.parseInt(splited[2]);
                                    GLOBAL_TASKNUM = Integer.parseInt(splited[3]);
                                    GLOBAL_TASKTYPE = Integer.parseInt(splited[4]);
                                    // With PARSE false the page load only watches for a not-found
                                    // page, which would fetch another task.
                                    PARSE = false;
                                    webGet.loadUrl(GLOBAL_PUBLICATION);
                                    // Shows the page and the instruction only after the same
                                    // delay, giving the WebView time to load.
                                    new Handler().postDelayed(this::ShowSTART, WelcomeActivity.TASK_CHANGE_DELAY);
                                } else {
                                    WelcomeActivity.GLOBE_INDEX = 0;
                                    ShowEND();
                                }
                            } else {
                                WelcomeActivity.GLOBE_INDEX = 0;
                                ShowEND();
                            }
                        } else {
                            WelcomeActivity.GLOBE_INDEX = 0;
                            ShowEND();
                        }
                        queue.stop();
                    }, error -> {
                queue.stop();
                GetdiamondsActivity.this.finish();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "get_data_task");
                    params.put("id_app", WelcomeActivity.USER_APP_ID);
                    params.put("id_inst", WelcomeActivity.INST_USERNAME);
                    params.put("index", String.valueOf(WelcomeActivity.GLOBE_INDEX));
                    params.put("version", "2.6");
                    params.put("signature", WelcomeActivity.getRandomString());
                    return params;
                }
            };
            queue.add(stringRequest);
        } else {
            GetdiamondsActivity.this.finish();
        }
    }

    /**
     * Reports task number num. The reply body is not read: any successful response credits
     * BONUS_FOLLS for type 1 and BONUS_LIKES for any other type.
     */
    private void TikTask(int num, int type) {
        if (WelcomeActivity.CheckInternet(GetdiamondsActivity.this)) {
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/app/tasks.php",
                    response -> {
                        if (type == 1) {
                            ADD_DIAMONDS = ADD_DIAMONDS + WelcomeActivity.BONUS_FOLLS;
                            Toast.makeText(GetdiamondsActivity.this, "получено +" + WelcomeActivity.BONUS_FOLLS, Toast.LENGTH_SHORT).show();
                        } else {
                            ADD_DIAMONDS = ADD_DIAMONDS + WelcomeActivity.BONUS_LIKES;
                            Toast.makeText(GetdiamondsActivity.this, "получено +" + WelcomeActivity.BONUS_LIKES, Toast.LENGTH_SHORT).show();
                        }
                        RenewDiamondsCaption();
                        // Sends early once enough is collected; with a threshold of 10 and a bonus
                        // of 2 this happens on the fifth task. The done list is saved first.
                        if (ADD_DIAMONDS >= WelcomeActivity.DIV_MODIFIER_UPDATE) {
                            saveArrayList(SKIPPED_PUBLICATION, this);
                            UpdateDiamonds();
                        }
                        queue.stop();
                    }, error -> {
                queue.stop();
                GetdiamondsActivity.this.finish();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "tik_task");
                    params.put("num", String.valueOf(num));
                    params.put("version", "2.6");
                    params.put("signature", WelcomeActivity.getRandomString());
                    return params;
                }
            };
            queue.add(stringRequest);
        } else {
            GetdiamondsActivity.this.finish();
        }
    }

    /**
     * Shows the last confirmed total plus the diamonds not yet sent.
     */
    private void RenewDiamondsCaption() {
        MY_DIAMONDS_CAPTION.setText("Мои алмазы: " + (WelcomeActivity.MY_DIAMONDS + ADD_DIAMONDS));
    }

    /**
     * Loading state, used while the Next check and the following task request run.
     */
    private void ShowLoading() {
        webGet.setVisibility(View.INVISIBLE);
        BUTTON_NEXT.setVisibility(View.INVISIBLE);
        enoughIcon.setVisibility(View.INVISIBLE);
        enoughText.setVisibility(View.INVISIBLE);
        loadingTask.setVisibility(View.VISIBLE);
        TASK_CAPTION.setText("поиск задания, подождите...");
    }

    /**
     * End state, shown when the backend returns no usable task.
     */
    private void ShowEND() {
        webGet.setVisibility(View.INVISIBLE);
        BUTTON_NEXT.setVisibility(View.INVISIBLE);
        enoughIcon.setVisibility(View.VISIBLE);
        enoughText.setVisibility(View.VISIBLE);
        loadingTask.setVisibility(View.INVISIBLE);
        TASK_CAPTION.setText("");
    }

    /**
     * Task state, which shows the page, the Next button and an instruction for the task type.
     */
    private void ShowSTART() {
        enoughIcon.setVisibility(View.INVISIBLE);
        enoughText.setVisibility(View.INVISIBLE);
        BUTTON_NEXT.setVisibility(View.VISIBLE);
        webGet.setVisibility(View.VISIBLE);
        loadingTask.setVisibility(View.INVISIBLE);

        if (GLOBAL_TASKTYPE == 1) {
            TASK_CAPTION.setText("+" + WelcomeActivity.BONUS_FOLLS + " нажмите кнопку Подписаться");
        } else {
            TASK_CAPTION.setText("+" + WelcomeActivity.BONUS_LIKES + " поставьте лайк на публикацию");
        }
    }

    /**
     * Stores the list as JSON under "SKIPPED", the key that onCreate checks before reading it
     * back.
     */
    private void saveArrayList(ArrayList<String> list, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("SKIPPED", json);
        editor.apply();
        editor.commit();
    }

    /**
     * Reverses saveArrayList. With no stored key the JSON is null, so onCreate only calls this
     * after confirming the key exists.
     */
    private ArrayList<String> getArrayList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString("SKIPPED", null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Joins two random strings around the value and reverses the whole result; with random parts
     * AB and CD and a value of 12 the string ABC12CD... simplified as "AB12CD" becomes "DC21BA",
     * so the digits appear reversed between the reversed random parts.
     */
    public static String generateHash(int INT_VALUES) {
        StringBuilder num = new StringBuilder();
        String r1 = WelcomeActivity.getRandomString_10();
        String r2 = WelcomeActivity.getRandomString_10();
        num.append(r1);
        num.append(INT_VALUES);
        num.append(r2);
        num.reverse();
        return num.toString();
    }

    /**
     * Bridge object that WebView JavaScript calls; its method runs on a WebView thread, not the UI
     * thread.
     */
    class MyJavaScriptInterface {
        // Receives the page HTML; when PARSE is set, checks whether the task was done by the viewer
        @JavascriptInterface
        public void checkDataFromHtml(String html) {
            if (PARSE) {
                FIND = 0;
                // Like task (type 0). Once the page has the preview-like key, this takes the 15
                // characters just before "viewer_has_saved" and keeps the text after the first
                // colon up to a comma; for example as_liked":true, gives "true". So it reads the
                // value of whichever field comes right before that key.
                if (GLOBAL_TASKTYPE == 0) {
                    if (html.trim().toLowerCase().contains("\"edge_media_preview_like\"")) {
                        String getBoolean_Saved = html.substring(html.indexOf("\"viewer_has_saved\"") - 15, html.indexOf("\"viewer_has_saved\""))
                                .split(":")[1]
                                .split(",")[0]
                                .trim()
                                .toLowerCase();
                        if (getBoolean_Saved.equals("true")) {
                            FIND++;
                        }
                    }
                } else {
                    // Follow task. "followed_by_viewer": is 21 characters long, so +21 to +30
                    // takes the 9 characters after it, such as true,"fo, which gives "true". The
                    // requested field is 22 characters long and gives 8 characters in the same
                    // way. Either one being true raises FIND, and both together make it 2.
                    if (html.trim().toLowerCase().contains("\"profilepage\"")) {
                        String getFollowedByViewer = html.substring(html.indexOf("\"followed_by_viewer\":") + 21, html.indexOf("\"followed_by_viewer\":") + 30)
                                .split(",")[0]
                                .trim()
                                .toLowerCase();
                        if (getFollowedByViewer.equals("true")) FIND++;

                        String getRequestedByViewer = html.substring(html.indexOf("\"requested_by_viewer\":") + 22, html.indexOf("\"requested_by_viewer\":") + 30)
                                .split(",")[0]
                                .trim()
                                .toLowerCase();
                        if (getRequestedByViewer.equals("true")) FIND++;
                    }
                }
            } else if ((html.trim().toLowerCase().contains("не найден") || html.trim().toLowerCase().contains("не знайден") || html.trim().toLowerCase().contains("not found")) && NOTASK == 0) {
                // When a new task page shows one of the three not-found phrases, this requests
                // another task once; NOTASK blocks repeats until Next clears it.
                GET_NEXT_TASK();
                NOTASK++;
            }
        }
    }

    /**
     * Keeps all navigation inside the WebView and ends the screen on load errors.
     */
    private class CustomWebViewClient_Load extends WebViewClient {
        /**
         * Returning true after loading the URL itself keeps redirects inside webGet, so
         * onPageFinished also sees the final page.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            finish();
        }

        /**
         * After each page load, including redirects, this sends the html element's inner markup,
         * wrapped in head tags, to checkDataFromHtml; it is the only source of FIND and of the
         * not-found check.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.loadUrl("javascript:window.HTMLOUT.checkDataFromHtml('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        }
    }

}
