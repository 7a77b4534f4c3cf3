/*
 * Starts the app. It creates or reads a per-install id and promo code, records device details and
 * posts get_settings. A reply of exactly 17 '*'-separated fields fills the public static settings,
 * and only then does OpenNext route to MainActivity when a username is saved, or to LoginActivity
 * otherwise. Other screens read and write the static fields directly, so those values last for the
 * whole process; LOGOUT and USER_ISBLOCK set elsewhere are acted on here. A failed or malformed
 * reply shows a lasting snackbar whose action retries the load.
 */
package app.bratator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Launcher. Loads the settings from the server, then opens MainActivity for a saved username or
 * LoginActivity without one. Holds the state and helpers that the other screens share.
 */
public class WelcomeActivity extends AppCompatActivity {

    // Preferences file and the keys kept in it
    public static final String SET = "InstagramSettings", KEY = "inst_username";
    /**
     * Keys for the install id and promo code, which are written together once, on the first
     * launch.
     */
    static final String KEY_APP_ID = "user_app_id", KEY_PROMOCODE = "my_promocode";

    public static final String URL_BASE_INST = "https://www.instagram.com/";
    public static final String URL_PROFILE_EDIT = URL_BASE_INST + "accounts/edit/";

    // User and device
    public static String INST_USERNAME = "", USER_APP_ID = "", MY_PROMOCODE = "", GET_PACKAGE = "",
            PHONEMODEL = "", OSMODEL = "", LOCALIP = "";
    /**
     * MY_DIAMONDS is the balance that the screens show and that server replies overwrite.
     */
    public static int MY_DIAMONDS = 0, GLOBE_INDEX = 0;
    public static Boolean LOGOUT = false, ONE_ENTER = false, ONE_ENTER_2 = false, ONE_TECHSUPPORT = false,
            IS_PRIVATE = false, USER_ISRATE = false, USER_ISSHARE = false, USER_ISBAN = false, USER_ISBLOCK = false;

    // Settings (get_settings), in the order of the answer
    public static String OPEN_SHOP = "0", UPDATE_VER = "", REK_SHOW = "0", REK_TXT = "", REK_LINK = "";
    public static Boolean FULL_APP = false;
    /**
     * Filled from fields 6 to 16 of the settings reply; as static ints they stay 0 until the first
     * complete load.
     */
    public static int BONUS_GIFT, BONUS_MOD, BONUS_LIKES, BONUS_FOLLS, BONUS_SHARE, BONUS_PROMO,
            DIV_MODIFIER_LIKES, DIV_MODIFIER_FOLLOWERS, DIV_MODIFIER_BROKEN, DIV_MODIFIER_UPDATE, TASK_CHANGE_DELAY;

    /**
     * 52 letters, upper case then lower case, the alphabet for every random string made here.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    TextView WELCOME_TEXT;
    /**
     * Set only after a complete reply, so onResume cannot route before the settings exist. It
     * belongs to this instance, unlike the static fields.
     */
    boolean SETTINGS_LOADED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        WELCOME_TEXT = findViewById(R.id.text_welcome);

        SharedPreferences prefs = getSharedPreferences(SET, MODE_PRIVATE);
        // Both values are created only when the id is missing, so they stay the same across
        // launches; the promo code is 10 random letters, upper-cased.
        if (!prefs.contains(KEY_APP_ID)) {
            prefs.edit().putString(KEY_APP_ID, getRandomString())
                    .putString(KEY_PROMOCODE, getRandomString_10().toUpperCase()).apply();
        }
        USER_APP_ID = prefs.getString(KEY_APP_ID, "");
        MY_PROMOCODE = prefs.getString(KEY_PROMOCODE, "");
        GET_PACKAGE = getPackageName();
        PHONEMODEL = Build.MANUFACTURER + " " + Build.MODEL;
        OSMODEL = "Android " + Build.VERSION.RELEASE;
        // The first non-loopback IPv4 address, or empty when there is none.
        LOCALIP = GetLocalIp();

        LoadSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When this same instance is shown again after a load, it routes again without a new
        // request; a new instance always loads first.
        if (SETTINGS_LOADED) {
            OpenNext();
        }
    }

    private void LoadSettings() {
        WELCOME_TEXT.setText("Загрузка...");
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, "http://app-server.example/app/launch.php", response -> {
            // The '*' has to be escaped because split takes a regex; trim removes surrounding
            // whitespace so the last field can be parsed.
            String[] s = response.trim().split("\\*");
            // Any other field count, such as an error text with no separators, is handled like a
            // lost connection.
            if (s.length == 17) {
                OPEN_SHOP = s[0];
                // Only "1" turns on the full version; any other text means the demo.
                FULL_APP = s[1].equals("1");
                UPDATE_VER = s[2];
                REK_SHOW = s[3];
                REK_TXT = s[4];
                REK_LINK = s[5];
                BONUS_GIFT = Integer.parseInt(s[6]);
                BONUS_MOD = Integer.parseInt(s[7]);
                BONUS_LIKES = Integer.parseInt(s[8]);
                BONUS_FOLLS = Integer.parseInt(s[9]);
                BONUS_SHARE = Integer.parseInt(s[10]);
                BONUS_PROMO = Integer.parseInt(s[11]);
                DIV_MODIFIER_LIKES = Integer.parseInt(s[12]);
                DIV_MODIFIER_FOLLOWERS = Integer.parseInt(s[13]);
                DIV_MODIFIER_BROKEN = Integer.parseInt(s[14]);
                DIV_MODIFIER_UPDATE = Integer.parseInt(s[15]);
                TASK_CHANGE_DELAY = Integer.parseInt(s[16]);
                SETTINGS_LOADED = true;
                OpenNext();
            } else {
                ShowSnackNoConn();
            }
            // A new queue is made for every load, including each retry, so both handlers stop it.
            queue.stop();
        }, error -> {
            ShowSnackNoConn();
            queue.stop();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_settings");
                params.put("version", "2.6");
                params.put("signature", getRandomString());
                return params;
            }
        };
        queue.add(request);
    }

    private void ShowSnackNoConn() {
        WELCOME_TEXT.setText("");
        // Indefinite, so it stays until the action is tapped, and that tap runs the whole load
        // again.
        Snackbar.make(findViewById(android.R.id.content), "Отсутствует соединение с сервером!", Snackbar.LENGTH_INDEFINITE)
                .setAction("Повторить", v -> LoadSettings()).show();
    }

    private void OpenNext() {
        SharedPreferences prefs = getSharedPreferences(SET, MODE_PRIVATE);
        // A logout requested elsewhere is applied here. The saved name and web cookies are
        // removed, the in-memory name is cleared and the one-time flags are reset, so the
        // preference check below leads to LoginActivity.
        if (LOGOUT) {
            prefs.edit().remove(KEY).apply();
            CookieManager.getInstance().removeAllCookies(null);
            INST_USERNAME = "";
            LOGOUT = ONE_ENTER = ONE_ENTER_2 = false;
        }
        // A blocked user gets the message and no next screen. Because the flag is static, this
        // holds until the process ends.
        if (USER_ISBLOCK) {
            WELCOME_TEXT.setText("Ваш аккаунт заблокирован!");
            return;
        }
        if (prefs.contains(KEY)) {
            // The saved name is copied into the shared field before MainActivity starts, since
            // other screens read it from there.
            INST_USERNAME = prefs.getString(KEY, "");
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    public static boolean CheckInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String RandomLetters(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is drawn on its own from SecureRandom, so 20 characters give 52^20
            // possible strings.
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    public static String getRandomString() {
        return RandomLetters(20);
    }

    public static String getRandomString_10() {
        return RandomLetters(10);
    }

    public static String GetCurrentDate() {
        // Both formats use the device locale and the current clock: day.month.four-digit year
        // here, and 24-hour hours:minutes below.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
    }

    public static String GetCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static String GetLocalIp() {
        try {
            // Interfaces and their addresses are scanned in the order the system lists them. The
            // first non-loopback IPv4 address wins, and IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces gives an empty string, the same result as
            // finding no address.
            return "";
        }
        return "";
    }
}
