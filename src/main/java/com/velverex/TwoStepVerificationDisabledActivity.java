/*
 * Landing screen for when no two-step PIN is stored; its Enable button opens
 * TwoStepVerificationActivity and closes this one. If a PIN is already stored, it forwards to
 * TwoStepVerificationEnabledActivity and finishes at once, so only one of the two status screens
 * remains.
 */
package com.velverex;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.As7ab.R;

public class TwoStepVerificationDisabledActivity extends AppCompatActivity {

    String oldPin = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oldPin = SettingsActivity.getPin(this);

        // The empty string is the same "no PIN" marker that TwoStepVerificationActivity checks;
        // any other value counts as enabled.
        if (oldPin.equals("")) {
            setContentView(R.layout.activity_two_step_verification_disabled);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
            }

            Button btnEnable = (Button)findViewById(R.id.btn_enable);
            btnEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started without the "change" extra, so with no PIN stored the target screen
                    // opens in set mode.
                    startActivity(new Intent(TwoStepVerificationDisabledActivity.this, TwoStepVerificationActivity.class));
                    finish();
                }
            });
        } else {
            Intent i = new Intent(TwoStepVerificationDisabledActivity.this, TwoStepVerificationEnabledActivity.class);
            startActivity(i);
            finish();
        }
        // Called in both branches. In the redirect branch no content view was set, but the action
        // bar is still configured.
        setupActionBar();
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.BlueCustom)));
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.pref_title_set_pin);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up simply closes the screen.
        if (id == android.R.id.home) {

            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
