/*
 * Final step of setting a PIN: collects an optional recovery email and sends the PIN chosen on the
 * previous screen to UpdateUserPin. It needs the extra "pin" and may receive IN_REGISTRATION. Save
 * validates the email and sends the old PIN, new PIN and email; Skip sends the PIN with an empty
 * email. Both store the PIN and email locally only when the update reports success.
 */
package com.velverex;

import android.annotation.TargetApi;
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
import android.widget.EditText;

import com.As7ab.R;
import com.brarobex.SetupAccountWithChatServer;
import com.util.serverconnections.UpdateUserPin;

public class TwoStepVerificationEmailActivity extends AppCompatActivity {

    EditText etEmail;
    EditText etEmailConfirm;
    String pin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_two_step_verification_email);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
        }
        setupActionBar();

        // A stored email pre-fills both fields, so changing only the PIN keeps the same address
        // unless the user edits it.
        String oldEmail = SettingsActivity.getEmail(TwoStepVerificationEmailActivity.this);

        etEmail = (EditText)findViewById(R.id.EditText_Email);
        etEmailConfirm = (EditText)findViewById(R.id.EditText_EmailConfirm);

        if (!oldEmail.equals("")) {
            etEmail.setText(oldEmail);
            etEmailConfirm.setText(oldEmail);
        }

        // getExtras() returns null when the intent has no extras, and the next call then throws.
        // This screen must be started with the "pin" extra, as TwoStepVerificationActivity does.
        Bundle bundle = getIntent().getExtras();
        pin = bundle.getString("pin");

        Button btnOk = (Button)findViewById(R.id.btn_savePIN);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = etEmail.getText().toString();
                String emailConfirm = etEmailConfirm.getText().toString();

                // Checks run as empty, mismatch, then format. An empty confirmation field is
                // caught by the mismatch check.
                if (email.length() < 1) {
                    etEmail.setError(getString(R.string.type_email));
                } else if (!email.equals(emailConfirm)) {
                    etEmail.setError(getString(R.string.EMAIL_DOES_NOT_MATCH));
                    etEmailConfirm.setError(getString(R.string.EMAIL_DOES_NOT_MATCH));
                } else if (!isValidEmail()) {
                    etEmail.setError(getString(R.string.invalid_email));
                    etEmailConfirm.setError(getString(R.string.invalid_email));
                } else {
                    // At this point the stored PIN is still the previous one; the new pin is
                    // stored only after a successful update.
                    String oldPin = SettingsActivity.getPin(TwoStepVerificationEmailActivity.this);
                    UpdateUserPin updateUserPin = new UpdateUserPin(TwoStepVerificationEmailActivity.this);
                    updateUserPin.setDelegate(new UpdateUserPin.UpdatePinDelegate() {
                        @Override
                        public void PostExecute(boolean success) {
                            if (success) {
                                SettingsActivity.setPin(TwoStepVerificationEmailActivity.this, pin);
                                SettingsActivity.setEmail(TwoStepVerificationEmailActivity.this, email);
                            }
                            // In the registration flow (flag 1) contacts are imported and this
                            // screen is not finished here; otherwise it closes. This runs even
                            // when the update failed.
                            if (getIntent().getIntExtra("IN_REGISTRATION", 0) == 1) {
                                new SetupAccountWithChatServer().ImportContacts(TwoStepVerificationEmailActivity.this);
                            } else {
                                finish();
                            }
                        }
                    });
                    updateUserPin.UpdatePin(oldPin, pin, email);
                }

            }
        });
        Button btnSkip = (Button)findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPin = SettingsActivity.getPin(TwoStepVerificationEmailActivity.this);
                UpdateUserPin updateUserPin = new UpdateUserPin(TwoStepVerificationEmailActivity.this);
                updateUserPin.setDelegate(new UpdateUserPin.UpdatePinDelegate() {
                    @Override
                    public void PostExecute(boolean success) {
                        if (success) {
                            SettingsActivity.setPin(TwoStepVerificationEmailActivity.this, pin);
                            // A successful skip clears any stored email.
                            SettingsActivity.setEmail(TwoStepVerificationEmailActivity.this, "");
                        }
                        // Closes whatever the result, and never imports contacts the way the Save
                        // path does.
                        finish();
                    }
                });
                updateUserPin.UpdatePin(oldPin, pin, "");
            }
        });
    }

    private boolean isValidEmail() {
        return (etEmail.getText().toString().contains("@") && etEmail.getText().toString().contains("."));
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

        if (id == android.R.id.home) {

            // Up simply closes the screen.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
