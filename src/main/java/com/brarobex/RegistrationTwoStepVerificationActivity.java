/*
 * Registration step that offers two-step verification. Protect opens the two-step verification
 * screen marked as part of registration, and Continue skips it and runs contact import through
 * SetupAccountWithChatServer. This activity does not finish itself in either case.
 */
package com.brarobex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.As7ab.R;
import com.velverex.TwoStepVerificationActivity;

public class RegistrationTwoStepVerificationActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Both buttons share the onClick below, which tells them apart by view id.
     */
    Button protectButton, skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_registration_add_two_step_verification);

        initComponents();
    }

    private void initComponents()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.BlueCustom)));

        protectButton = (Button) findViewById(R.id.btnProtect);
        protectButton.setOnClickListener(this);

        skipButton = (Button) findViewById(R.id.btnContinue);
        skipButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        switch (id)
        {
            case R.id.btnProtect:
                Intent intent = new Intent(this, TwoStepVerificationActivity.class);
                // The value 1 tells the two-step screen it was opened during registration.
                intent.putExtra("IN_REGISTRATION", 1);
                startActivity(intent);

                break;

            case R.id.btnContinue:
                // Skipping goes straight to importing contacts with this activity as context.
                SetupAccountWithChatServer importContacts = new SetupAccountWithChatServer();
                importContacts.ImportContacts(this);

                break;
        }
    }
}
