package app.bratator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "get diamonds" screen of the demo version (FULL_APP false): a message and a way back.
 */
public class failActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail);
        findViewById(R.id.button_back_fail).setOnClickListener(view -> onBackPressed());
    }
}
