/*
 * Entry screen for setting or changing the two-step PIN. If no PIN is stored, or the intent's
 * boolean extra "change" is true, it shows the PIN and confirm fields; otherwise it forwards to
 * TwoStepVerificationEnabledActivity and finishes. In set mode, Next checks for a PIN of at least
 * six digits and hands it, with the IN_REGISTRATION flag, to TwoStepVerificationEmailActivity. In
 * change mode, Update sends the old PIN, new PIN and stored email to UpdateUserPin and saves the
 * new PIN on success. The click handlers write newPin, and the asynchronous update callback saves
 * the PIN that its own request sent.
 */
package com.velverex;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.As7ab.R;
import com.util.serverconnections.UpdateUserPin;

public class TwoStepVerificationActivity extends AppCompatActivity {
    EditText etNewPin;
    EditText etPinConfirm;
    /**
     * Overwritten on every Next or Update press; the Update callback saves the copy taken when its
     * request was sent.
     */
    String newPin = "";
    String confirmPin = "";
    String oldPin = "";
    CheckBox cbShowPass;
    String getpass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty string means no PIN has been set, and this decides which screen is shown.
        oldPin = SettingsActivity.getPin(this);

        // Example: stored PIN "" shows the form whatever the extras are. A stored PIN with no
        // "change" extra redirects. A stored PIN with "change" true shows the form in update mode.
        if (oldPin.equals("") || (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change") == true)) {
            setContentView(R.layout.activity_two_step_verification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
            }
            etNewPin = (EditText)findViewById(R.id.EditText_PasswordNew);
            etNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            etPinConfirm = (EditText)findViewById(R.id.EditText_PasswordConfirm);
            etPinConfirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            cbShowPass =(CheckBox) findViewById(R.id.cb_password);
            cbShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    // Toggling swaps the masked and visible variants while keeping the numeric
                    // keypad.
                    if (buttonView.isChecked()) {
                        etNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        etPinConfirm.setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
                    }else {
                        etNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        etPinConfirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    }
                }
            });

            Button btnNext = (Button)findViewById(R.id.btn_next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    newPin = etNewPin.getText().toString();
                    confirmPin = etPinConfirm.getText().toString();

                    // Checks run in order and stop at the first failure, so one press shows only
                    // one error: empty new PIN, empty confirmation, mismatch, then length.
                    if (newPin.length() < 1) {
                        etNewPin.setError(getString(R.string.type_pin));
                    } else if (confirmPin.length() < 1) {
                        etPinConfirm.setError(getString(R.string.type_pin));
                    } else if (!newPin.equals(confirmPin)) {
                        etPinConfirm.setError(getResources().getString(R.string.PIN_DOES_NOT_MATCH));
                    } else if (newPin.length() >= 6 && confirmPin.length() >= 6) {
                        // Defaults to 0 when the extra is absent. It is forwarded unchanged so the
                        // email screen knows whether to import contacts afterwards.
                        int IN_REGISTRATION = getIntent().getIntExtra("IN_REGISTRATION", 0);
                        Intent i = new Intent(TwoStepVerificationActivity.this, TwoStepVerificationEmailActivity.class).putExtra("pin", etNewPin.getText().toString());
                        i.putExtra("IN_REGISTRATION",IN_REGISTRATION);
                        startActivity(i);
                        // Finishing removes this screen, so Back from the email screen does not
                        // return to it.
                        TwoStepVerificationActivity.this.finish();
                    } else {
                        etNewPin.setError(getResources().getString(R.string.PIN_LENGTH));
                    }
                }
            });

            final Button btnUpdate = (Button)findViewById(R.id.btn_update);
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    newPin = etNewPin.getText().toString();
                    confirmPin = etPinConfirm.getText().toString();

                    // This path checks only emptiness and a match between the fields; the
                    // six-digit rule belongs to the Next button.
                    if (newPin.length() < 1) {
                        etNewPin.setError(getString(R.string.type_pin));
                    } else if (confirmPin.length() < 1) {
                        etPinConfirm.setError(getString(R.string.type_pin));
                    } else if (!newPin.equals(confirmPin)) {
                        etPinConfirm.setError(getResources().getString(R.string.PIN_DOES_NOT_MATCH));
                    } else {
                        // Reads the stored PIN and email at click time instead of using the value
                        // loaded in onCreate.
                        String oldPin = SettingsActivity.getPin(TwoStepVerificationActivity.this);
                        String email = SettingsActivity.getEmail(TwoStepVerificationActivity.this);
                        final String pinSent = newPin;
                        UpdateUserPin updateUserPin = new UpdateUserPin(TwoStepVerificationActivity.this);
                        updateUserPin.setDelegate(new UpdateUserPin.UpdatePinDelegate() {
                            @Override
                            public void PostExecute(boolean success) {
                                if (success) {
                                    SettingsActivity.setPin(TwoStepVerificationActivity.this, pinSent);
                                }
                                // The screen closes whether or not the update succeeded; only
                                // success stores the new PIN.
                                finish();
                            }
                        });
                        updateUserPin.UpdatePin(oldPin, pinSent, email);
                    }
                }
            });




            // In change mode Update replaces Next; otherwise the layout's own visibility for both
            // buttons stays as is.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change") == true) {
                btnNext.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.VISIBLE);
            }

        } else {
            Intent i = new Intent(TwoStepVerificationActivity.this, TwoStepVerificationEnabledActivity.class);
            startActivity(i);
            finish();
        }
        // Runs in both branches, including the one that has already called finish.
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
            getSupportActionBar().setTitle(R.string.pref_title_privacy);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow just closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {

            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
