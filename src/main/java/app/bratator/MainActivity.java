/*
 * Serves as the home menu after sign-in. It restores the stored username when the shared
 * WelcomeActivity field is empty, wires each image and its caption label to the same action, and
 * gates screens on connectivity and on the FULL_APP, OPEN_SHOP and USER_ISBAN flags. When FULL_APP
 * is set, onCreate posts a launch request whose '*'-separated reply refreshes the diamond balance
 * and user flags in WelcomeActivity and may show a gift or promotion dialog. Much of the state
 * lives in static WelcomeActivity fields that this class both reads and writes, and several paths
 * send the user back to WelcomeActivity. The static dialog helpers and openAppRating take a
 * Context so other screens can call them.
 */
package app.bratator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Each image and its label get identical click handlers, so tapping either one does the same
     * thing.
     */
    TextView MYDIAMONDS_TEXT,PROFILE_SHORT_TEXT,GETLIKES_TEXT,GETFOLL_TEXT,GETDIAMONDS_TEXT,MYTASKS_TEXT;
    ImageView MYDIAMONDS,GETLIKES,GETFOLL,GETDIAMONDS,MYTASKS;
    /**
     * Static one-shot message slot: when SHOW_SNACK is true at onResume, the text is shown once
     * and both fields are cleared. Being public and static, it can be set without a reference to
     * this activity.
     */
    public static Boolean SHOW_SNACK = false;
    public static String SHOW_SNACK_TEXT = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requireNonNull makes a missing action bar fail here at once rather than later.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_main);

        // When the static username is blank, it is reloaded from private preferences under
        // WelcomeActivity.KEY. If no value was ever saved, the user is flagged for logout and sent
        // to WelcomeActivity. onCreate does not return in that branch, so the views below are
        // still set up and the profile label shows the blank name.
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()){
            SharedPreferences prefs = getSharedPreferences(WelcomeActivity.SET, MODE_PRIVATE);
            if (prefs.contains(WelcomeActivity.KEY)){WelcomeActivity.INST_USERNAME = prefs.getString(WelcomeActivity.KEY, "");}
            else {
                WelcomeActivity.LOGOUT = true;
                startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            }
        }

        MYDIAMONDS_TEXT = findViewById(R.id.text_mydiamonds);
        MYDIAMONDS = findViewById(R.id.img_mydiamonds);
        // One Intent instance is built once and reused by both listeners.
        final Intent mydiamondsintent = new Intent(MainActivity.this, MydiamondsActivity.class);
        MYDIAMONDS.setOnClickListener(v -> startActivity(mydiamondsintent));
        MYDIAMONDS_TEXT.setOnClickListener(v -> startActivity(mydiamondsintent));

        PROFILE_SHORT_TEXT = findViewById(R.id.text_Profile_short);
        PROFILE_SHORT_TEXT.setText(WelcomeActivity.INST_USERNAME);

        TextView MOREDIAMONDS_TEXT = findViewById(R.id.text_morediamonds);
        ImageView MOREDIAMONDS = findViewById(R.id.img_morediamonds);
        final Intent morediamondsintent = new Intent(MainActivity.this, BY_Activity.class);

        MOREDIAMONDS_TEXT.setOnClickListener(v -> {
            // OPEN_SHOP is compared as a string. The value "0" shows a short unavailable snackbar
            // instead of opening BY_Activity, and any other value opens it.
            if (!WelcomeActivity.OPEN_SHOP.equals("0")){startActivity(morediamondsintent);}
            else {Snackbar.make(v, "Временно недоступно!\n" +
                    "Попробуйте немного позже", Snackbar.LENGTH_SHORT).setAction("Action", null).show(); }
        });

        MOREDIAMONDS.setOnClickListener(v -> {
            if (!WelcomeActivity.OPEN_SHOP.equals("0")){startActivity(morediamondsintent);}
            else {Snackbar.make(v, "Временно недоступно!\n" +
                    "Попробуйте немного позже", Snackbar.LENGTH_SHORT).setAction("Action", null).show(); }
        });

        GETLIKES_TEXT = findViewById(R.id.text_getlikes);
        GETLIKES = findViewById(R.id.img_getlikes);
        GETLIKES.setOnClickListener(v -> {
            // Only a connectivity check guards the likes screen; unlike followers, it needs no
            // FULL_APP.
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                startActivity(new Intent(MainActivity.this, GetlikesActivity.class));
            }
            else {ShowSnackNoConn();}
        });
        GETLIKES_TEXT.setOnClickListener(v -> {
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                startActivity(new Intent(MainActivity.this, GetlikesActivity.class));
            }
            else {ShowSnackNoConn();}
        });

        GETFOLL_TEXT = findViewById(R.id.text_getfollowers);
        GETFOLL = findViewById(R.id.img_getfollowers);
        GETFOLL.setOnClickListener(v -> {
            // Followers need FULL_APP first and then connectivity. Without FULL_APP, the
            // unavailable message appears whatever the connection state.
            if (WelcomeActivity.FULL_APP){
                if (WelcomeActivity.CheckInternet(MainActivity.this)){
                    startActivity(new Intent(MainActivity.this, GetfollowersActivity.class));
                }
                else {ShowSnackNoConn();}
            }
            else {Snackbar.make(findViewById(android.R.id.content), "Возможность временно недоступна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();}
        });
        GETFOLL_TEXT.setOnClickListener(v -> {
            if (WelcomeActivity.FULL_APP){
                if (WelcomeActivity.CheckInternet(MainActivity.this)){
                    startActivity(new Intent(MainActivity.this, GetfollowersActivity.class));
                }
                else {ShowSnackNoConn();}
            }
            else {Snackbar.make(findViewById(android.R.id.content), "Возможность временно недоступна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();}
        });

        GETDIAMONDS_TEXT = findViewById(R.id.text_getdiamonds);
        GETDIAMONDS = findViewById(R.id.img_getdiamonds);
        // Checks run in order: connection, then ban, then FULL_APP. A banned user gets the
        // unavailable message. An unbanned one opens GetdiamondsActivity when FULL_APP is true and
        // failActivity otherwise. USER_ISBAN is refreshed by the launch reply, so before that
        // reply it holds whatever was last set.
        GETDIAMONDS.setOnClickListener(v -> {
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                if (!WelcomeActivity.USER_ISBAN){
                    startActivity(WelcomeActivity.FULL_APP ? new Intent(MainActivity.this, GetdiamondsActivity.class) : new Intent(MainActivity.this, failActivity.class));
                }
                else {Snackbar.make(findViewById(android.R.id.content), "Возможность временно недоступна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();}
            }
            else {ShowSnackNoConn();}
        });
        GETDIAMONDS_TEXT.setOnClickListener(v -> {
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                if (!WelcomeActivity.USER_ISBAN){
                    startActivity(WelcomeActivity.FULL_APP ? new Intent(MainActivity.this, GetdiamondsActivity.class) : new Intent(MainActivity.this, failActivity.class));
                }
                else {Snackbar.make(findViewById(android.R.id.content), "Возможность временно недоступна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();}
            }
            else {ShowSnackNoConn();}
        });

        MYTASKS_TEXT = findViewById(R.id.text_mytasks);
        MYTASKS = findViewById(R.id.img_mytasks);
        MYTASKS.setOnClickListener(v -> {
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                startActivity(new Intent(MainActivity.this, TasksActivity.class));
            }
            else {ShowSnackNoConn();}
        });
        MYTASKS_TEXT.setOnClickListener(v -> {
            if (WelcomeActivity.CheckInternet(MainActivity.this)){
                startActivity(new Intent(MainActivity.this, TasksActivity.class));
            }
            else {ShowSnackNoConn();}
        });

        // The launch request is sent only in full mode, so in the other mode the balance and user
        // flags stay as already set in WelcomeActivity.
        if (WelcomeActivity.FULL_APP){ExecuteUserEnter();}
    }

    /**
     * Back presses are ignored without calling super, so this screen cannot be left with the back
     * key; the menu's exit item is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message is shown 500 ms after resuming, and the flag and text are cleared only when
        // it is shown, so each setting produces one snackbar.
        if (SHOW_SNACK){
            (new Handler()).postDelayed(() -> {
                Snackbar.make(findViewById(android.R.id.content), SHOW_SNACK_TEXT, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                SHOW_SNACK = false;
                SHOW_SNACK_TEXT = "";
            }, 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the store page for GET_PACKAGE. An ActivityNotFoundException from openAppRating's
        // web fallback is swallowed, so on a device with no handler nothing happens.
        if (id == R.id.action_rateapp) {
            try {openAppRating(MainActivity.this, WelcomeActivity.GET_PACKAGE);} catch (ActivityNotFoundException anfe){}
            return true;
        }

        if (id == R.id.action_contactus){startActivity(new Intent(MainActivity.this, SupportActivity.class)); return true;}

        if (id == R.id.action_about) {
            // Shows the built-in version string and offers the same store page through
            // MyUpdateSnackListener.
            Snackbar.make(findViewById(android.R.id.content), "Версия приложения 2.6", Snackbar.LENGTH_LONG).setAction("Обновить", new MyUpdateSnackListener()).show();
            return true;
        }

        if (id == R.id.action_exit) {
            // LOGOUT is set only in full mode; in either mode the user is taken to
            // WelcomeActivity.
            if (WelcomeActivity.FULL_APP){WelcomeActivity.LOGOUT = true;}
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a form-encoded POST through a queue created for this call alone, and stops that queue
     * after the response or the error. Any error, a reply of length 0 or 1, or a reply with the
     * wrong number of fields sends the user back to WelcomeActivity.
     */
    private void ExecuteUserEnter() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest putRequest = new StringRequest(Request.Method.POST, "http://app-server.example/app/launch.php", response ->
        {
            if (response.length() > 1) {
                // response fields are separated by '*'
                String[] resp = response.split("\\*");

                // Accepts 8 to 10 fields, since length - 1 must be 7, 8 or 9. For example,
                // "a*150*0*25*1*0*0*0" splits into 8 parts and passes. Field 0 is not read, field
                // 1 sets 150 diamonds, field 2 is "0" so the promotion may show, and field 3 shows
                // "+25". Fields 4 to 7 set the rate, share, ban and block flags to true, false,
                // false and false. Fields 8 and 9, when present, are ignored.
                if (resp.length - 1 > 6 && resp.length - 1 < 10) {
                    WelcomeActivity.MY_DIAMONDS = Integer.parseInt(resp[1]);

                    // A trimmed field 2 equal to "1" shows the gift dialog; otherwise the
                    // promotion dialog shows when REK_SHOW is "1", so at most one of the two
                    // appears per launch. isFinishing is checked because the reply can arrive
                    // after the activity has begun finishing, when a dialog can no longer be
                    // attached.
                    if (resp[2].trim().equals("1")) {if (!isFinishing()){ShowGiftWindow();}}
                    else {
                        if (WelcomeActivity.REK_SHOW.equals("1")) {if (!isFinishing()){ShowRek();}}}

                    // Any field 3 other than "0" is inserted as-is into the prize message; it is
                    // not parsed as a number.
                    if (!resp[3].equals("0")){Snackbar.make(findViewById(android.R.id.content),
                            "Получено +" + resp[3] + " призовых алмазов",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();}

                    WelcomeActivity.USER_ISRATE = resp[4].equals("1");
                    WelcomeActivity.USER_ISSHARE = resp[5].equals("1");
                    WelcomeActivity.USER_ISBAN = resp[6].equals("1");
                    WelcomeActivity.USER_ISBLOCK = resp[7].equals("1");

                    // A blocked user is sent to WelcomeActivity, but the rest of this handler
                    // still runs.
                    if (WelcomeActivity.USER_ISBLOCK){startActivity(new Intent(MainActivity.this, WelcomeActivity.class));}

                    // UPDATE_VER is compared with the version string this class sends in the
                    // request; any difference offers the store page.
                    if (!WelcomeActivity.UPDATE_VER.equals("2.6")){
                        Snackbar.make(findViewById(android.R.id.content),
                                "У вас устаревшая версия приложения!", Snackbar.LENGTH_LONG)
                                .setAction("Обновить", new MyUpdateSnackListener()).show();}
                }

                else {startActivity(new Intent(MainActivity.this, WelcomeActivity.class));}
            }
            else {startActivity(new Intent(MainActivity.this, WelcomeActivity.class));}
            // Stopping the queue ends the worker threads of this per-call queue once its single
            // request is handled.
            queue.stop();
        }, error -> {
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            queue.stop();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("action", "get_user");
                MyData.put("id_app", WelcomeActivity.USER_APP_ID);
                MyData.put("id_inst", WelcomeActivity.INST_USERNAME);
                MyData.put("promocode", WelcomeActivity.MY_PROMOCODE);
                MyData.put("ip", WelcomeActivity.LOCALIP);
                MyData.put("phonemodel", WelcomeActivity.PHONEMODEL);
                MyData.put("osmodel", WelcomeActivity.OSMODEL);
                MyData.put("version", "2.6");
                MyData.put("signature",WelcomeActivity.getRandomString());
                return MyData;
            }
        };

        queue.add(putRequest);
    }

    /**
     * Shows a non-cancelable dialog with BONUS_GIFT in its caption, which only its button closes.
     * Nothing here changes MY_DIAMONDS, which the launch reply has already set.
     */
    private void ShowGiftWindow(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.gift, null);
        Button get_bonus = dialogView.findViewById(R.id.button_GetBonus);
        TextView bonuscap = dialogView.findViewById(R.id.textBonusCap);
        bonuscap.setText("Подарок "+ WelcomeActivity.BONUS_GIFT + " алмазов!");
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialogBuilder.create();
        AlertDialog dialog = dialogBuilder.show();
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        get_bonus.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Promotion dialog with text from REK_TXT and an icon cropped to 122 by 122 pixels. Picasso is
     * told neither to read nor to store the icon in its memory cache, so the image is fetched
     * fresh each time the dialog opens.
     */
    private void ShowRek(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.rek, null);

        TextView rek_txt = dialogView.findViewById(R.id.text_rek);
        rek_txt.setText(WelcomeActivity.REK_TXT);

        CircleImageView imgrek = dialogView.findViewById(R.id.img_rek);
        Button get_rek = dialogView.findViewById(R.id.button_get);
        Button later_rek = dialogView.findViewById(R.id.button_later);

        Picasso.get().load("http://app-server.example/app/_icon.png").resize(122,122).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imgrek);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialogBuilder.create();
        AlertDialog dialog = dialogBuilder.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        get_rek.setOnClickListener(v -> {
            // REK_LINK is passed as a package name, so the store page for that package opens.
            // There is no exception handler here, unlike the rate menu item.
            openAppRating(MainActivity.this, WelcomeActivity.REK_LINK);
            dialog.dismiss();
        });

        later_rek.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Each of the three static helpers shows a plain alert dialog on the given Context. They must
     * run on the UI thread with a Context that can host a dialog, such as an activity.
     */
    public static void ShowPriceDetails(final Context cont){
        AlertDialog.Builder dialDetailsPrice = new AlertDialog.Builder(cont);
        dialDetailsPrice.setTitle("Внимание!");
        dialDetailsPrice.setMessage("Цена может меняться. Она зависит от очереди из заданий пользователей." +
                " Чем длиннее очередь, тем выше цена, и наоборот. Если цена кажется вам завышенной, то зайдите в приложение немного позже. Она изменится или вновь станет прежней.");
        dialDetailsPrice.setCancelable(false);
        dialDetailsPrice.setIcon(R.drawable.icon_inst_32);
        dialDetailsPrice.setPositiveButton("ОК",
                (dialog, id) -> dialog.cancel());

        dialDetailsPrice.show();
    }

    public static void ShowHowToCopyLink(final Context cont){
        AlertDialog.Builder dialHowtocopy = new AlertDialog.Builder(cont);
        dialHowtocopy.setTitle("Где взять ссылку?");
        dialHowtocopy.setMessage("Зайдите в инстаграм. Выберите интересующую Вас публикацию." +
                " Сверху, справа над ней нажмите на меню с изображением трех точек и выберите пункт «Копировать ссылку».");
        dialHowtocopy.setCancelable(false);
        dialHowtocopy.setIcon(R.drawable.icon_inst_32);
        dialHowtocopy.setPositiveButton("ОК",
                (dialog, id) -> dialog.cancel());

        dialHowtocopy.show();
    }

    /**
     * Unlike the other two helpers, this one leaves the dialog cancelable, so back or an outside
     * tap also closes it.
     */
    public static void ShowLimitsDetails(final Context cont){
        AlertDialog.Builder dialLimitsDetails = new AlertDialog.Builder(cont);
        dialLimitsDetails.setTitle("Мы рекомендуем!");
        dialLimitsDetails.setMessage("- 60 лайков в час\n- 60 подписок в час\n- 500 лайков в сутки\n- 500 подписок в сутки.\n\n" +
                "Обязательно делайте перерывы при выполнении заданий. Если появляется сообщение «Действие заблокировано», значит лимит превышен" +
                " и придется подождать...");
        dialLimitsDetails.setIcon(R.drawable.icon_inst_32);
        dialLimitsDetails.setPositiveButton("ОК",
                (dialog, id) -> dialog.cancel());
        dialLimitsDetails.show();
    }

    /**
     * An inner, non-static class, so it can pass MainActivity.this as the Context.
     */
    private class MyUpdateSnackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            openAppRating(MainActivity.this, WelcomeActivity.GET_PACKAGE);
        }
    }

    /**
     * Shown whenever CheckInternet returns false.
     */
    public void ShowSnackNoConn(){
        Snackbar.make(findViewById(android.R.id.content),
                "Отсутствует соединение с сервером!", Snackbar.LENGTH_SHORT)
                .setAction("Action", null)
                .show();
    }

    /**
     * Builds a market: URI for the trimmed package name and looks for a resolver whose package is
     * com.android.vending; if found, the intent is pinned to that component and started. Otherwise
     * the Play web URL opens in whatever handles it, and if nothing does,
     * ActivityNotFoundException reaches the caller. A null package_name throws
     * NullPointerException at trim.
     */
    public static void openAppRating(Context context, String package_name) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name.trim()));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.toLowerCase().equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;

                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK is required when the context is not an activity. Together with
                // RESET_TASK_IF_NEEDED and CLEAR_TOP, the store opens in its own task rather than
                // stacked on this app.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                // The loop stops at the first matching resolver, so the store is started at most
                // once.
                break;
            }
        }

        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + package_name.trim()));
            context.startActivity(webIntent);
        }
    }
}
