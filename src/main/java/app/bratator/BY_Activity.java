/*
 * Shows the diamond balance from WelcomeActivity.MY_DIAMONDS and sells the packs in a list. A tap
 * passes the pack's text to Store.buy; on success AddDiamonds posts the pack's count to the
 * server, and the server's answer becomes the new balance and caption. A refused purchase, a
 * network error or an unusable answer each end in a short snackbar and leave the balance
 * unchanged.
 */
package app.bratator;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import app.bratator.billing.Store;

/**
 * The shop: a pack of diamonds is bought through the store, and a paid one is credited to the
 * balance on the server.
 */
public class BY_Activity extends AppCompatActivity {

    TextView myDiamonds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_by);
        myDiamonds = findViewById(R.id.text_by_diamonds);
        RenewDiamondsCaption();

        ListView packs = findViewById(R.id.list_packs);
        packs.setOnItemClickListener((parent, view, position, id) -> {
            // The item's text is both what Store.buy receives and where the count comes from. Its
            // first space-separated word must be an integer: an item reading "50 ..." credits 50,
            // and text without a leading number makes parseInt throw.
            String pack = parent.getItemAtPosition(position).toString();
            if (Store.buy(pack)) {
                AddDiamonds(Integer.parseInt(pack.split(" ")[0]));
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Покупка не состоялась!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });
    }

    private void RenewDiamondsCaption() {
        myDiamonds.setText("Мои алмазы: " + WelcomeActivity.MY_DIAMONDS);
    }

    private void AddDiamonds(int count) {
        // A new queue is made for each purchase, and whichever handler runs stops it after its
        // single request.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, "http://backend.example/app/diamonds.php", response -> {
            // Success needs a reply made only of digits and other than "0". That number is taken
            // as the whole new balance, not the amount added. "0" is also the test server's reply
            // when the hash does not carry this count.
            if (response.trim().matches("^[0-9]+$") && !response.trim().equals("0")) {
                WelcomeActivity.MY_DIAMONDS = Integer.parseInt(response.trim());
                RenewDiamondsCaption();
                Snackbar.make(findViewById(android.R.id.content), "Получено +" + count + " алмазов", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Ошибка начисления алмазов!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
            queue.stop();
        }, error -> {
            Snackbar.make(findViewById(android.R.id.content), "Ошибка начисления алмазов!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            queue.stop();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "add_diamonds");
                params.put("id_app", WelcomeActivity.USER_APP_ID);
                params.put("id_inst", WelcomeActivity.INST_USERNAME);
                // The count is sent twice, in plain form and inside the hash from
                // GetdiamondsActivity.generateHash; GetdiamondsTest shows the server crediting
                // only when the two agree.
                params.put("diamonds", String.valueOf(count));
                params.put("version", "2.6");
                params.put("signature", WelcomeActivity.getRandomString());
                params.put("hash", GetdiamondsActivity.generateHash(count));
                return params;
            }
        };
        queue.add(request);
    }
}
