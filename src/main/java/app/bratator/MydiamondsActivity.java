/*
 * Shows the user's diamond balance and promo code, and lets them share the code or redeem someone
 * else's. onCreate restores the username from shared preferences when
 * WelcomeActivity.INST_USERNAME is empty, fills the views from WelcomeActivity's static fields and
 * wires the tap targets for copying, sharing, promo entry and showing the balance. Promo entry
 * goes from ShowEnterPromoDialog to CheckPromo, which runs local checks and then POSTs to the
 * promo endpoint, adding the bonus to the shared balance on success. Sharing fires a share intent
 * and, while WelcomeActivity.USER_ISSHARE is false, reports it to the same endpoint through
 * Send_Share_OK.
 */
package app.bratator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

public class MydiamondsActivity extends AppCompatActivity {

    /**
     * Store link built from WelcomeActivity.GET_PACKAGE in onCreate. Share embeds it in its
     * message, so it is set before any share tap can run.
     */
    static String FULL_LINK = "";

    TextView myDiamonds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydiamonds);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.icon_arrow_back));
        toolbar.setNavigationOnClickListener((v) -> {
            onBackPressed();
        });

        // Static fields start over when the process is recreated, so the username is reloaded from
        // preferences. If nothing is stored, the session is flagged as logged out and
        // WelcomeActivity is started, but this activity is not finished and goes on building its
        // views.
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
            SharedPreferences InstagramSettings = getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE);
            if (InstagramSettings.contains(WelcomeActivity.KEY)) {
                WelcomeActivity.INST_USERNAME = InstagramSettings.getString(WelcomeActivity.KEY, "");
            } else {
                WelcomeActivity.LOGOUT = true;
                startActivity(new Intent(MydiamondsActivity.this, WelcomeActivity.class));
            }
        }

        TextView textMyDiamonds = findViewById(R.id.text_mydiamonds);
        TextView textEnterPromo = findViewById(R.id.text_enter_promo_1);
        TextView textEnterPromo_2 = findViewById(R.id.text_enter_promo_2);
        TextView textEnterPromo_3 = findViewById(R.id.text_enter_promo_5);
        TextView textEnterPromo_4 = findViewById(R.id.text_enter_promo_4);
        TextView textShare = findViewById(R.id.text_share_1);

        FULL_LINK = "https://play.google.com/store/apps/details?id=" + WelcomeActivity.GET_PACKAGE.trim();
        myDiamonds = findViewById(R.id.text_mydiamondsCNT);
        // The balance view is kept as a field so CheckPromo's response callback can refresh it
        // after a successful redemption.
        myDiamonds.setText(String.valueOf(WelcomeActivity.MY_DIAMONDS));
        TextView myPromocode = findViewById(R.id.text_mypromocode);
        myPromocode.setText(WelcomeActivity.MY_PROMOCODE);

        TextView shareBon = findViewById(R.id.text_share_3);
        shareBon.setText("И получите " + WelcomeActivity.BONUS_SHARE + " бонусных алмазов!");

        textEnterPromo_3.setText("И получите " + WelcomeActivity.BONUS_PROMO + " бонусных алмазов!");

        ImageView img_copyPromo = findViewById(R.id.img_copyPromo);
        img_copyPromo.setOnClickListener((v) -> {

            // Copies the user's own promo code as plain text so it can be pasted to a friend.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copy", WelcomeActivity.MY_PROMOCODE);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(MydiamondsActivity.this, "Промокод скопирован в буфер\nПоделитесь им с вашим другом!", Toast.LENGTH_LONG).show();
        });

        final ImageView img_share = findViewById(R.id.img_share);

        // Both share targets behave the same. Send_Share_OK is sent on every tap while
        // USER_ISSHARE stays false, since nothing here sets it to true.
        textShare.setOnClickListener((v) -> {

            Share();

            if (!WelcomeActivity.USER_ISSHARE){
                Send_Share_OK();
            }
        });

        img_share.setOnClickListener((v) -> {

            Share();

            if (!WelcomeActivity.USER_ISSHARE){
                Send_Share_OK();
            }
        });

        ImageView img_promo = findViewById(R.id.img_enter_promo);
        textEnterPromo.setOnClickListener((v) -> {
            // Skips the dialog when the activity is finishing, because showing a window on a
            // finishing activity can fail.
            if (!MydiamondsActivity.this.isFinishing()) {
                ShowEnterPromoDialog();
            }
        });
        textEnterPromo_2.setOnClickListener((v) -> {
            if (!MydiamondsActivity.this.isFinishing()) {
                ShowEnterPromoDialog();
            }
        });
        textEnterPromo_3.setOnClickListener((v) -> {
            if (!MydiamondsActivity.this.isFinishing()) {
                ShowEnterPromoDialog();
            }
        });
        textEnterPromo_4.setOnClickListener((v) -> {
            if (!MydiamondsActivity.this.isFinishing()) {
                ShowEnterPromoDialog();
            }
        });
        img_promo.setOnClickListener((v) -> {
            if (!MydiamondsActivity.this.isFinishing()) {
                ShowEnterPromoDialog();
            }
        });

        ImageView img_mydiamonds = findViewById(R.id.img_mydiamonds);

        textMyDiamonds.setOnClickListener((v) -> {

            // The balance is read from the shared static field at tap time, so it reflects any
            // bonus added by CheckPromo.
            Snackbar.make(findViewById(android.R.id.content), "Всего доступно алмазов: "+WelcomeActivity.MY_DIAMONDS, Snackbar.LENGTH_SHORT).setAction("Action", null).show();

        } );
        img_mydiamonds.setOnClickListener((v) -> {

            Snackbar.make(findViewById(android.R.id.content), "Всего доступно алмазов: "+WelcomeActivity.MY_DIAMONDS, Snackbar.LENGTH_SHORT).setAction("Action", null).show();

        } );

    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside touch. The only ways out are
     * OK, which passes the raw text to CheckPromo, and Cancel.
     */
    private void ShowEnterPromoDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(MydiamondsActivity.this);

        alert.setTitle("Введите промокод");
        alert.setMessage("Вы получите " + WelcomeActivity.BONUS_PROMO + " алмазов и\nВаш друг получит " + WelcomeActivity.BONUS_PROMO + " алмазов");

        final EditText input = new EditText(MydiamondsActivity.this);
        input.setText("");
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Limits typing to 10 characters, the same limit CheckPromo enforces again.
        input.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10)
        });
        alert.setView(input);
        alert.setCancelable(false);
        alert.setIcon(R.drawable.icon_inst_32);

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            dialog.cancel();
            CheckPromo(input.getText().toString());
        });

        alert.setNegativeButton("Отмена", (dialog, whichButton) ->{
            dialog.cancel();
        });

        alert.show();
    }

    /**
     * Checks run in order, and the first failure shows its message and returns. The order is: no
     * connection, not FULL_APP, no own code, empty input, over 10 characters, the user's own code
     * (case-insensitive after trim), banned user. Only then is the code sent, trimmed and
     * uppercased. Example: with own code ABC123, the input " abc123 " stops at the own-code check
     * without any request.
     */
    private void CheckPromo(String enteredPromo) {

        if (WelcomeActivity.CheckInternet(MydiamondsActivity.this)) {

            if (!WelcomeActivity.FULL_APP) {
                Snackbar.make(findViewById(android.R.id.content), "Такого промокода не существует!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }
            if (WelcomeActivity.MY_PROMOCODE.trim().isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), "Возможность недосупна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }
            if (enteredPromo.length() <= 0) {
                Snackbar.make(findViewById(android.R.id.content), "Вы не ввели промокод!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }
            if (enteredPromo.length() > 10) {

                Snackbar.make(findViewById(android.R.id.content), "Такого промокода не существует!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }
            if (WelcomeActivity.MY_PROMOCODE.equalsIgnoreCase(enteredPromo.trim())) {
                Snackbar.make(findViewById(android.R.id.content), "Это ваш промокод!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }
            if (WelcomeActivity.USER_ISBAN) {
                Snackbar.make(findViewById(android.R.id.content), "Возможность недосупна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }

            // A new queue is made for each request. It is stopped in both the success and error
            // callbacks, so it does not keep running after its one request completes.
            final RequestQueue queue = Volley.newRequestQueue(MydiamondsActivity.this);
            final StringRequest postRequest = new StringRequest(Request.Method.POST, "http://app-server.example/app/promo.php",
                    response -> {
                        // Server codes: 0 - unknown, 1 - already entered, 3 - already entered today, 4 - error, 2 - bonus granted
                        String msg = "";

                        // The checks are not exclusive, and each later match overwrites msg, so
                        // precedence is 2, then 4, 3, 1, 0. A response containing both 1 and 2
                        // counts as success and grants the bonus.
                        if (response.contains("0")) {
                            msg = "Такого промокода не существует!";
                        }
                        if(response.contains("1")) {
                            msg = "Уже вводили этот промокод!";
                        }
                        if(response.contains("3")) {
                            msg = "Сегодня вы вводили промокод!";
                        }
                        if(response.contains("4")) {
                            msg = "Ошибка ввода промокода!";
                        }
                        if(response.contains("2")) {
                            msg = "Промокод введен успешно!\nПолучено +"+WelcomeActivity.BONUS_PROMO+" алмазов";
                            // The bonus is added to the local shared balance, and the displayed
                            // count is refreshed right after.
                            WelcomeActivity.MY_DIAMONDS += WelcomeActivity.BONUS_PROMO;
                            myDiamonds.setText(String.valueOf(WelcomeActivity.MY_DIAMONDS));
                        }
                        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        queue.stop();
                    },
                    error -> {
                        Snackbar.make(findViewById(android.R.id.content), "Ошиюбка ввода промокода!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        queue.stop();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "enter_promo");
                    params.put("id_app", WelcomeActivity.USER_APP_ID);
                    params.put("id_inst", WelcomeActivity.INST_USERNAME);
                    params.put("promocode", enteredPromo.trim().toUpperCase());
                    params.put("bonus_diamonds", String.valueOf(WelcomeActivity.BONUS_PROMO));
                    params.put("version", "2.6");
                    params.put("signature", WelcomeActivity.getRandomString());

                    return params;
                }
            };
            queue.add(postRequest);
        }
        else{
            Snackbar.make(findViewById(android.R.id.content), "Отсутствует соединение с сервером!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    /**
     * Reports a share to the same endpoint with action no_more_share. The response is ignored, and
     * both callbacks only stop the queue.
     */
    private void Send_Share_OK(){
        RequestQueue queue = Volley.newRequestQueue(MydiamondsActivity.this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://app-server.example/app/promo.php",
                response -> {
                    queue.stop();
                },
                error -> {
                    queue.stop();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "no_more_share");
                params.put("id_app", WelcomeActivity.USER_APP_ID);
                params.put("id_inst", WelcomeActivity.INST_USERNAME);
                params.put("version", "2.6");
                params.put("signature", WelcomeActivity.getRandomString());

                return params;
            }

        };
        queue.add(postRequest);
    }

    /**
     * Sends a plain-text ACTION_SEND intent carrying the store link, the user's promo code and the
     * bonus amount. If no app can handle it, a snackbar is shown instead of the exception
     * escaping.
     */
    private void Share(){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Установи приложение " + FULL_LINK + " и введи промокод " + WelcomeActivity.MY_PROMOCODE + " чтобы получить "+WelcomeActivity.BONUS_PROMO+" алмазов!");
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        }
        catch (ActivityNotFoundException e) {
            Snackbar.make(findViewById(android.R.id.content), "Ошибка приложения!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
}
