/*
 * Shows the screen for when PIN-based two-step verification is already on, with three actions:
 * turning it off, changing the PIN and adding a recovery email. The stored PIN is read in
 * onCreate and again on each action into oldPin. That value serves both the disable request and the email screen. Disabling
 * goes through UpdateUserPin, whose delegate callback writes the new, empty PIN back through
 * SettingsActivity only when the server call reports success. The other two actions hand off to
 * separate activities.
 */
package com.velverex;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.As7ab.R;
import com.util.serverconnections.UpdateUserPin;

public class TwoStepVerificationEnabledActivity extends AppCompatActivity {

    String getpass;
    EditText etNewPin, etPinConfirm;
    CheckBox cbShowPass;
    String newPin = "", confirmPin = "", oldPin = "", email = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_two_step_verification_enabled);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }


        // oldPin is captured here and reread on each click, so a PIN changed in a child activity
        // is picked up while this instance stays alive.
        oldPin = SettingsActivity.getPin(this);
        Button btnOn = (Button) findViewById(R.id.btn_delete);

        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank new PIN and blank email are what the delete button sends to switch
                // verification off. They are reset on every click because newPin and email are
                // shared fields that the callback below also reads.
                newPin = "";
                email = "";
                oldPin = SettingsActivity.getPin(TwoStepVerificationEnabledActivity.this);
                UpdateUserPin updatePin = new UpdateUserPin(TwoStepVerificationEnabledActivity.this);
                updatePin.setDelegate(new UpdateUserPin.UpdatePinDelegate() {
                    @Override
                    public void PostExecute(boolean result) {
                        // The local PIN is cleared only when the update succeeds, but the screen
                        // closes whatever the result.
                        if (result)
                            SettingsActivity.setPin(TwoStepVerificationEnabledActivity.this, newPin);
                        finish();

                    }
                });
                updatePin.UpdatePin(oldPin, newPin, email);

            }
        });

        Button btnChange = (Button) findViewById(R.id.btn_changepasscode);

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TwoStepVerificationEnabledActivity.this, TwoStepVerificationActivity.class).putExtra("change", true));
            }
        });


        Button btnAdd = (Button) findViewById(R.id.btn_addemail);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email screen receives the current PIN as the "pin" extra, taken from oldPin
                // as it is read at the moment of the click.
                oldPin = SettingsActivity.getPin(TwoStepVerificationEnabledActivity.this);
                startActivity(new Intent(TwoStepVerificationEnabledActivity.this, TwoStepVerificationEmailActivity.class).putExtra("pin", oldPin));

            }
        });


        setupActionBar();
    }

    @TargetApi(11)
    private void setupActionBar() {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.pref_title_privacy);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The Up arrow only finishes, returning to whichever activity launched this one. Every
        // other item falls through to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
