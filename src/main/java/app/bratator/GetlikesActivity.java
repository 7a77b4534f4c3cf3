/*
 * Lets a signed-in user choose one of their posts and order likes for it, paid for in diamonds. A
 * visible WebView opens the user's profile page, and each finished page load records its URL in
 * PageLikesURL; after a pasted link, it instead sets NOT_FOUND_LK when the page title reads as not
 * found. A hidden WebView loads the profile edit page and hands its HTML through a JavaScript
 * bridge that sets WelcomeActivity.IS_PRIVATE. The Continue button first swaps the description
 * views for a quantity slider, and on a second press checks count, balance and cooldown before
 * offering to POST a new task with Volley. When WelcomeActivity.FULL_APP is false, it opens an
 * image picker instead and finishes on the result.
 */
package app.bratator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GetlikesActivity extends AppCompatActivity {

    TextView ADDLIKES;
    SeekBar SEEKLIKES;
    Button
            CONTINUE,
            PasteLink_Button;
    WebView
            webLikes,
            WebCheck;
    TextView
            Desc_1,
            Desc_2,
            Desc_3,
            Modif_Likes,
            PasteLink_Text,
            howManyLikes;
    /**
     * Address of the chosen post; it is static, so onCreate clears it, and it is sent as the
     * "publication" parameter.
     */
    static String
            PageLikesURL = "";
    /**
     * Times are in whole seconds since the epoch. Because these fields are static, the end time of
     * a large task carries over to later launches of this screen in the same process.
     */
    static long
            TASK_START_LK = 0, // время создания задания в этой сессии
            TASK_END_LK = 0, // время конца живого задания
            SPEND_TASK_LK = 0; // время между концом прошлого и началом нового задания
    /**
     * NEW_PUB selects which branch onPageFinished takes. YES_LIKES is true while the quantity
     * slider is shown, and it decides what the Continue button does.
     */
    static Boolean
            NEW_PUB = false,
            YES_LIKES = false;
    /**
     * Set by a title check on a pasted link; while it is true, Continue refuses to go on.
     */
    private static Boolean
            NOT_FOUND_LK = false;
    /**
     * Read by NewTaskLikesListener both for the request body and for the cooldown stamp.
     */
    static int
            Need_likes=0;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    static final int
            PICK_IMAGE = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getlikes);
        // Static flags keep their values between launches, so the slider state and the not-found
        // flag are cleared for a fresh start.
        YES_LIKES = NOT_FOUND_LK = false;
        PageLikesURL = "";

        if(WelcomeActivity.FULL_APP){
            // An empty username is restored from preferences; if no name is saved, LOGOUT is set
            // and WelcomeActivity is started.
            if(WelcomeActivity.INST_USERNAME.trim().isEmpty()) // инст юзернейм зачем то пустой
            {
                SharedPreferences mSettings = getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE);
                if (mSettings.contains(WelcomeActivity.KEY)) {
                    WelcomeActivity.INST_USERNAME = mSettings.getString(WelcomeActivity.KEY, "");
                } else {
                    WelcomeActivity.LOGOUT=true;
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            }

            webLikes = findViewById(R.id.webLikes);
            webLikes.setWebViewClient(new CustomWebViewClient_Likes());
            webLikes.getSettings().setJavaScriptEnabled(true);
            webLikes.getSettings().setLoadWithOverviewMode(true);
            webLikes.getSettings().setUseWideViewPort(true);
            webLikes.getSettings().setSupportZoom(false);
            webLikes.getSettings().setAllowFileAccess(true);
            webLikes.getSettings().setLoadsImagesAutomatically(true);
            webLikes.getSettings().setAllowContentAccess(true);
            // Starts at the user's own profile; once the user taps into a post, the URL the Likes
            // client records contains "/p/".
            webLikes.loadUrl(WelcomeActivity.URL_BASE_INST + WelcomeActivity.INST_USERNAME);

            WebCheck = findViewById(R.id.webCheck);
            WebCheck.setWebViewClient(new CustomWebViewClient_Check());
            WebCheck.setVisibility(View.INVISIBLE);
            WebCheck.getSettings().setJavaScriptEnabled(true);
            // The bridge name "HTMLOUT" must match the object the check client's injected script
            // calls. It is registered before loadUrl, so the first page can reach it.
            WebCheck.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            WebCheck.loadUrl(WelcomeActivity.URL_PROFILE_EDIT);


            ImageView exit_btn = findViewById(R.id.img_back_likes);
            exit_btn.setOnClickListener(v -> onBackPressed());

            ADDLIKES = findViewById(R.id.text_ADDLIKES);
            // The label and the slider both start at 5, the minimum that Continue accepts.
            ADDLIKES.setText("+5");

            SEEKLIKES = findViewById(R.id.seekLikesCNT);
            SEEKLIKES.setProgress(5);
            SEEKLIKES.setOnSeekBarChangeListener(seekBarChangeListener);

            CONTINUE = findViewById(R.id.button_Continue_likes);
            Desc_1 = findViewById(R.id.text_Desc_1_likes);
            Desc_2 = findViewById(R.id.text_Desc_2_likes);
            Desc_3 = findViewById(R.id.text_Desc_3_likes);
            PasteLink_Text = findViewById(R.id.text_PastLink);
            PasteLink_Button = findViewById(R.id.button_PastLink);
            howManyLikes = findViewById(R.id.text_howManyLikes);
            Modif_Likes = findViewById(R.id.text_Modif_likes);

            // Подчеркивание text_Modif_likes
            SpannableString SS_Modif_Likes = new SpannableString("1 лайк = " + WelcomeActivity.DIV_MODIFIER_LIKES + " алмазов (подробнее)");
            SS_Modif_Likes.setSpan(new UnderlineSpan(), 0, SS_Modif_Likes.length(), 0);
            Modif_Likes.setText(SS_Modif_Likes);

            Modif_Likes.setOnClickListener(v -> MainActivity.ShowPriceDetails(GetlikesActivity.this));


            // Подчеркивание text_PastLink
            SpannableString SS_Paste_Link = new SpannableString("Либо укажите ссылку");
            SS_Paste_Link.setSpan(new UnderlineSpan(), 0, SS_Paste_Link.length(), 0);
            PasteLink_Text.setText(SS_Paste_Link);

            // Клик на 2я реплика
            PasteLink_Text.setOnClickListener(v -> MainActivity.ShowHowToCopyLink(GetlikesActivity.this));


            // Вставить ссылку
            PasteLink_Button.setOnClickListener(v -> {
                ShowPasteLinkDialog();
                // The dialog does not block, so the flag is set while it is still open; its Cancel
                // button clears the flag again.
                NEW_PUB = true;
            });

            // Initial state: descriptions and link controls are shown, the slider is hidden, and
            // YES_LIKES is false.
            HideNavs_Likes();

            // Кнопка "Продолжить"
            CONTINUE.setOnClickListener(v -> {
                // Если приватный аккаунт
                if(WelcomeActivity.IS_PRIVATE)
                {
                    ShowPrivateWindow();
                    return;
                }

                // Невалидная ссылка на публикацию
                if(NOT_FOUND_LK)
                {
                    Snackbar.make(v, "Публикация недоступна!\nПроверьте её и попробуйте снова", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

                // Если все ок
                else if(WelcomeActivity.CheckInternet(GetlikesActivity.this)) {

                    // The case-insensitive "/p/" test is the only proof that a post, rather than
                    // the profile, is loaded.
                    if (!PageLikesURL.toLowerCase().contains("/p/")) {
                        Snackbar.make(v, "Вы не выбрали публикацию!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        return;
                    }


                    // The first valid press only reveals the slider; the count checks below run on
                    // the next press.
                    if (!YES_LIKES) ShowNavs_Likes();
                    else {

                        Need_likes = SEEKLIKES.getProgress();

                        // Проверка количества
                        if (Need_likes < 5) {
                            Snackbar.make(v, "Минимальное количество: 5", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            return;
                        }

                        // Проверка количества
                        if (Need_likes > 500) {
                            Snackbar.make(v, "Максимальное количество: 500", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            return;
                        }

                        // Проверка на достаточность алмазов
                        if ((WelcomeActivity.MY_DIAMONDS / WelcomeActivity.DIV_MODIFIER_LIKES) < Need_likes) {
                            Snackbar.make(v, "Недостаточно алмазов!\nНеобходимо " + SEEKLIKES.getProgress() * WelcomeActivity.DIV_MODIFIER_LIKES + " у вас " + WelcomeActivity.MY_DIAMONDS, Snackbar.LENGTH_LONG)
                                    .setAction("Еще", new BuySnackLikesListener()).show();
                            return;
                        }

                        // Проверка конца прошлого живого
                        if (TASK_END_LK != 0) { // Если существует прошлое живое
                            if (Need_likes > 100) // и введено количество больше 100
                            {
                                TASK_START_LK = System.currentTimeMillis() / 1000L; // то провреям время
                                SPEND_TASK_LK = TASK_START_LK - TASK_END_LK; // прошло секунд с конца предыдушего живого

                                if (SPEND_TASK_LK < 60*5) {
                                    Snackbar.make(findViewById(android.R.id.content), "Вы недавно создали большое задание!\nПодождите несколько минут...", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    return;
                                }
                            }
                        }

                            // Nothing is sent yet; the task is created only if the user taps the
                            // "Да" action, which runs NewTaskLikesListener.
                            Snackbar.make(v, "Создать новое задание?", Snackbar.LENGTH_LONG).setAction("Да", new NewTaskLikesListener()).show();
                        }

                    } // connection
                    else
                        Snackbar.make(findViewById(android.R.id.content), "Отсутствует соединение с сервером!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            });
        } // fullapp
        else
        {
            // Without the full app, the screen only opens a chooser for an image; onActivityResult
            // handles what comes back.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);

        }
    }


    // Предупреждение о приватности аккаунта
    private void ShowPrivateWindow() // for AlertDialog Private
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.privat, null);
        Button OK = dialogView.findViewById(R.id.button_ok);
        dialog.setView(dialogView);
        // The dialog cannot be cancelled by back or by an outside tap; only the OK button in the
        // inflated layout dismisses it.
        dialog.setCancelable(false);
        dialog.create();
        final AlertDialog alert = dialog.show();
        // A transparent window background lets the custom layout's own shape show without the
        // default frame.
        Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        OK.setOnClickListener(v -> alert.dismiss());
    }

    // Окно предложения вставить ссылку на публикацию
    private void ShowPasteLinkDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вставьте ссылку на публикацию в поле ниже");

        final EditText edittext = new EditText(this);
        edittext.setText("");


        edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        // Caps the pasted text at 250 characters.
        edittext.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(250) });
        builder.setView(edittext);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon_inst_32);

        builder.setPositiveButton("OK", (dialog, which) -> {
            String url = edittext.getText().toString();
            // A link is accepted only if it contains both the site prefix and "/p/", compared
            // case-insensitively. Any other text, including blank input, shows the how-to-copy
            // help instead.
            if(!url.trim().equals("") && url.toLowerCase().contains("https://www.instagram.com/") && url.toLowerCase().contains("/p/"))
            {
                // The slider appears at once, while the post loads; onPageFinished then either
                // records its URL or sets NOT_FOUND_LK, because NEW_PUB is already true.
                ShowNavs_Likes();
                webLikes.loadUrl(url);
            }
            else MainActivity.ShowHowToCopyLink(GetlikesActivity.this);

            dialog.cancel();
        });

        builder.setNegativeButton(
                "Отмена",
                (dialog, which) -> {
                    // With NEW_PUB cleared, later page loads record their URL without the title
                    // check.
                    NEW_PUB = false;
                    dialog.cancel();
                });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE) {
            // A null intent means the picker was dismissed without a choice, so the screen just
            // closes.
            if(data==null){
                finish();
                return;
            }


            // Показать алерт "Задание создано"
            MainActivity.SHOW_SNACK = true;
            // MainActivity reads these two fields to show the message once the user is back there.
            MainActivity.SHOW_SNACK_TEXT = "Задание успешно создано!\nВсе задания сначала проходят модерацию.";

            finish();


        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows the slider value, for example "+37" at progress 37.
            ADDLIKES.setText("+"+progress);
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    // Скрыть все
    private void HideNavs_Likes(){
        Desc_1.setVisibility(View.VISIBLE);
        Desc_2.setVisibility(View.VISIBLE);
        Desc_3.setVisibility(View.VISIBLE);
        PasteLink_Text.setVisibility(View.VISIBLE);
        PasteLink_Button.setVisibility(View.VISIBLE);

        howManyLikes.setVisibility(View.GONE);
        Modif_Likes.setVisibility(View.GONE);
        SEEKLIKES.setVisibility(View.GONE);
        ADDLIKES.setVisibility(View.GONE);
        CONTINUE.setText("Продолжить");
        YES_LIKES = false;
    }

    // Отобразить все
    private void ShowNavs_Likes(){
        Desc_1.setVisibility(View.GONE);
        Desc_2.setVisibility(View.GONE);
        Desc_3.setVisibility(View.GONE);
        PasteLink_Text.setVisibility(View.GONE);
        PasteLink_Button.setVisibility(View.GONE);

        howManyLikes.setVisibility(View.VISIBLE);
        Modif_Likes.setVisibility(View.VISIBLE);
        SEEKLIKES.setVisibility(View.VISIBLE);
        ADDLIKES.setVisibility(View.VISIBLE);
        CONTINUE.setText("Начать");
        YES_LIKES = true;
    }






    // Отслеживание выбранной публикации
    private class CustomWebViewClient_Likes extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Follows links inside this WebView; returning true keeps them from opening in an
            // outside browser.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any failed load closes the whole screen.
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            finish();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(NEW_PUB) // Проверка НОВОЙ ПУБЛИКАЦИИ
            {
                // Если публикация не найдена
                if (view.getTitle() != null && (view.getTitle().toLowerCase().contains("не найден") || view.getTitle().toLowerCase().contains("не знайден") || view.getTitle().toLowerCase().contains("not found")  )) {
                    NOT_FOUND_LK = true;
                } else {
                    NOT_FOUND_LK = false;
                    PageLikesURL = view.getUrl();
                }
            }
            else {
                // Without a pasted link, every finished page, whether profile or post, overwrites
                // the recorded URL.
                PageLikesURL = view.getUrl();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
    }

    // Проверка приватности
    private class CustomWebViewClient_Check extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { view.loadUrl(url); return true;}
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            finish();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // передать HTML страницы в checkForCloseAcc
            view.loadUrl("javascript:window.HTMLOUT.checkForCloseAcc('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { }
    }







    public class BuySnackLikesListener implements View.OnClickListener {
        /**
         * Opens the diamond purchase screen from the snackbar's "Еще" action.
         */
        @Override public void onClick(View v){GetlikesActivity.this.startActivity(new Intent(GetlikesActivity.this, BY_Activity.class));} }

    private class NewTaskLikesListener implements View.OnClickListener {
        @Override public void onClick(View v){

            // Создание нового заказа
            final RequestQueue queueLikes = Volley.newRequestQueue(GetlikesActivity.this);


            StringRequest CreateNewTask = new StringRequest(Request.Method.POST, "https://tasks-server.example/app/tasks.php", response -> {


                // Any response containing "-1" counts as a refusal, and the balance is left
                // unchanged.
                if(response.contains("-1")) // Возможно вы такое уже сделали
                {
                    MainActivity.SHOW_SNACK = true;
                    MainActivity.SHOW_SNACK_TEXT = "Невозможно создать задание!\nВозможно такое уже существует";
                }
                else
                {
                    MainActivity.SHOW_SNACK = true;
                    MainActivity.SHOW_SNACK_TEXT = "Задание успешно создано!\nПосмотреть процесс можно в заданиях";

                    // Any other response is taken as the new balance; Integer.parseInt throws
                    // NumberFormatException if the body is not a plain integer.
                    WelcomeActivity.MY_DIAMONDS = Integer.parseInt(response); // моно сразу ставить новый баланс


                    // The end stamp is written for 100 likes or more, while the cooldown check
                    // above runs only for counts over 100.
                    if (Need_likes>=100) TASK_END_LK = System.currentTimeMillis() / 1000L; // если создал 100 сразу можно записать, что время создания
                }


                queueLikes.stop();

                // The screen closes only after a server reply; on a network error it stays open so
                // the user can try again.
                finish(); // return back
            }, error -> {
                Snackbar.make(findViewById(android.R.id.content), "Ошибка создания задания!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                queueLikes.stop();
            }){
                // Volley calls this when the request is sent, so the values are the statics as
                // they stand then, form-encoded in the POST body.
                @Override protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<>();
                    params.put("action", "create_new_task");
                    params.put("id_app", WelcomeActivity.USER_APP_ID);
                    params.put("id_inst", WelcomeActivity.INST_USERNAME);
                    params.put("publication", PageLikesURL);
                    params.put("count", String.valueOf(Need_likes));
                    params.put("date", WelcomeActivity.GetCurrentDate());
                    params.put("time", WelcomeActivity.GetCurrentTime());
                    params.put("type", "0"); // 0 - like
                    params.put("version", "2.6");
                    params.put("signature", WelcomeActivity.getRandomString());
                    return params;
                }};

            queueLikes.add(CreateNewTask);

        }
    }


    /**
     * Its method is called from page script through the "HTMLOUT" name, so it runs on a WebView
     * thread and not the UI thread.
     */
    static class MyJavaScriptInterface {

        @JavascriptInterface
        public void checkForCloseAcc(String html) {
            if (html.trim().toLowerCase().contains("\"is_private\"")) {
                // Takes the 8 characters after the 13-character key "is_private": and keeps the
                // part before the first comma. For example, "is_private":true,"x gives true, and
                // "is_private":false,"x gives false. If the key is missing, IS_PRIVATE is left
                // unchanged.
                String value = html.substring(html.indexOf("\"is_private\":") + 13, html.indexOf("\"is_private\":") + 21)
                        .split(",")[0].trim().toLowerCase();
                WelcomeActivity.IS_PRIVATE = value.equals("true");
            }
        }
    }
}
