/*
 * Collects a support question and an e-mail address, checks them in a fixed order and posts them
 * as form fields through Volley. Each check that fails shows a Snackbar and stops. The request is
 * built only when every check passes. On a response or an error the activity does not show the
 * result itself. It writes the text into MainActivity's static SHOW_SNACK fields and then
 * finishes. The static WelcomeActivity fields act as shared session state: the user name, the
 * device details and ONE_TECHSUPPORT, which blocks further sends once a send has succeeded.
 */
package app.bratator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.icon_arrow_back));
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // A blank or whitespace-only cached user name is restored from SharedPreferences under
        // WelcomeActivity.KEY. If that key is absent, LOGOUT is set and WelcomeActivity is
        // started.
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
            SharedPreferences sPref = getSharedPreferences(WelcomeActivity.SET, MODE_PRIVATE);
            if (sPref.contains(WelcomeActivity.KEY)) {
                WelcomeActivity.INST_USERNAME = sPref.getString(WelcomeActivity.KEY, "");
            } else {
                WelcomeActivity.LOGOUT = true;
                startActivity(new Intent(SupportActivity.this, WelcomeActivity.class));
            }
        }

        final EditText edit_Question = findViewById(R.id.edit_Question);
        final EditText edit_Email = findViewById(R.id.edit_yourEmail);

        final Button button_Send = findViewById(R.id.button_Send);
        // The checks run in this order: connectivity, an earlier successful send, a blank
        // question, a blank e-mail, then the address pattern. Only the first failing check shows
        // its message.
        button_Send.setOnClickListener(view -> {
            WelcomeActivity.hideKeyboard(SupportActivity.this);
            if (WelcomeActivity.CheckInternet(SupportActivity.this)) {
                if (WelcomeActivity.ONE_TECHSUPPORT) {
                    Snackbar.make(findViewById(android.R.id.content), "Уже обращались в техподдержку!\nДождитесь ответа на E-mail", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    // Trimming makes text such as "   " count as empty.
                    if (edit_Question.getText().toString().trim().equals("")) {
                        Snackbar.make(view, "Введите текст обращения!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    } else {
                        if (edit_Email.getText().toString().trim().equals("")) {
                            Snackbar.make(view, "Вы не указали ваш E-mail", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        } else {
                            // The untrimmed text is matched here. An address with a leading or
                            // trailing space passes the blank check above but fails this one.
                            if (!isValidEmail(edit_Email.getText().toString())) {
                                Snackbar.make(view, "Укажите корректный E-mail", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            } else {
                                // A new queue is created on each valid click and is stopped in
                                // both callbacks once its single request has completed.
                                final RequestQueue queue = Volley.newRequestQueue(SupportActivity.this);
                                final StringRequest sr = new StringRequest(Request.Method.POST, "http://support-host.example/app/support.php", response -> {
                                    // The text is handed to MainActivity through static fields
                                    // because this activity finishes immediately afterwards.
                                    MainActivity.SHOW_SNACK = true;
                                    MainActivity.SHOW_SNACK_TEXT = "Cообщение отправлено!\nМы свяжемся с вами по E-mail";
                                    // The flag is set only on success, so a failed send can be
                                    // retried.
                                    WelcomeActivity.ONE_TECHSUPPORT = true;
                                    finish();
                                    queue.stop();
                                }, error -> {
                                    // ONE_TECHSUPPORT is left unchanged here, so the user may
                                    // press Send again after an error.
                                    MainActivity.SHOW_SNACK = true;
                                    MainActivity.SHOW_SNACK_TEXT = "Ошибка отправки сообщения!";
                                    finish();
                                    queue.stop();
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("action", "new_message");
                                        params.put("id_app", WelcomeActivity.USER_APP_ID);
                                        params.put("id_inst", WelcomeActivity.INST_USERNAME);
                                        params.put("diamonds", String.valueOf(WelcomeActivity.MY_DIAMONDS));
                                        params.put("message", edit_Question.getText().toString());
                                        params.put("email", edit_Email.getText().toString());
                                        params.put("ip", WelcomeActivity.LOCALIP);
                                        params.put("phonemodel", WelcomeActivity.PHONEMODEL);
                                        params.put("osmodel", WelcomeActivity.OSMODEL);
                                        params.put("version", "2.6");
                                        params.put("signature", WelcomeActivity.getRandomString());
                                        return params;
                                    }
                                };
                                queue.add(sr);
                            }
                        }
                    }
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Отсутствует соединение с сервером!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });
    }

    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
