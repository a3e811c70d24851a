/*
 * Lets the user enter a registration code and an organization id and checks them with the server,
 * sending the stored international phone number along. On success, the pair is saved as an
 * organization record. Then either contacts are synced and a confirmation closes the screen, or
 * account setup with the chat server continues, depending on the "finishAfterVerifying" extra. A
 * blank code or a rejected one shows a message in the error text view instead.
 */
package com.brarobex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.OrganizationDao;
import com.model.OrganizationBean;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.serverconnections.VerifyRegistrationCode;

public class RegistrationCodeActivity extends AppCompatActivity
{
    EditText registrationCodeEditText, orgnizationIdEditText;
    TextView errorMessageTextView;
    /**
     * Set from the intent. True means the screen was opened to add an organization and closes
     * after success; false means it is part of registration.
     */
    boolean finishAfterVerifying;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_registration_code);

        // Must run before any click, because the success branch and onBackPressed both read
        // finishAfterVerifying.
        GetExtra();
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

        Button registerButton = (Button) findViewById(R.id.btn_register);
        registrationCodeEditText = (EditText) findViewById(R.id.EditText_registrationCode);
        orgnizationIdEditText = (EditText) findViewById(R.id.EditText_orgnizationId);
        errorMessageTextView = (TextView) findViewById(R.id.invalid_registration_code_text_view);

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both values are trimmed, so a code of only spaces counts as empty.
                final String registrationCode = registrationCodeEditText.getText().toString().trim();
                final String organizationId = orgnizationIdEditText.getText().toString().trim();

                // Only the code is required; an empty organization id is still sent.
                if (registrationCode.length() == 0)
                {
                    showEmptyRegistrationCodeMessage();
                    return;
                }

                // Clears any earlier error before a new attempt.
                errorMessageTextView.setVisibility(View.GONE);

                VerifyRegistrationCode verifyRegistrationCode = new VerifyRegistrationCode(RegistrationCodeActivity.this);
                verifyRegistrationCode.setDelegate(new VerifyRegistrationCode.CallBackDelegate()
                {
                    @Override
                    public void PostExecute(boolean serverCondition)
                    {
                        // True only when the server accepted the phone number, code and
                        // organization id together.
                        if (serverCondition)
                        {
                            OrganizationBean organizationBean = new OrganizationBean();
                            organizationBean.setOrganizationId(organizationId);
                            organizationBean.setRegistrationCode(registrationCode);

                            // The organization is saved only after the server accepts it.
                            OrganizationDao.addOrganization(organizationBean, AnasSQLiteHelper.getAnasSql(RegistrationCodeActivity.this));

                            // When adding an organization, contacts sync in the background and the
                            // alert's OK button closes the screen. During registration, setup with
                            // the chat server continues instead.
                            if (finishAfterVerifying)
                            {
                                MyApp application = (MyApp) getApplicationContext();
                                application.SyncContactsInBackground(RegistrationCodeActivity.this);

                                DisplayAlert(organizationId);
                            }
                            else
                                new SetupAccountWithChatServer().Start(RegistrationCodeActivity.this);
                        }
                        else
                            showInvalidRegistrationCodeMessage();
                    }
                });

                PresistanceStore p = new PresistanceStore(RegistrationCodeActivity.this);
                // The phone number comes from persistent storage, so registration must already
                // have saved it.
                verifyRegistrationCode.VerifyRegistrationCode(p.getInternationalPhoneNumber(), registrationCode, organizationId);
            }
        });
    }

    private void showInvalidRegistrationCodeMessage()
    {
        errorMessageTextView.setText(getResources().getString(R.string.wrongRegistrationCode));
        errorMessageTextView.setVisibility(View.VISIBLE);
    }

    private void showEmptyRegistrationCodeMessage()
    {
        errorMessageTextView.setText(getResources().getString(R.string.emptyRegistrationCode));
        errorMessageTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // During registration, Back does nothing, so the user can leave only by verifying.
        if (finishAfterVerifying)
            finish();
    }

    void GetExtra()
    {
        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            // A missing extra or missing extras count as false, which is the registration path.
            finishAfterVerifying = b.getBoolean("finishAfterVerifying", false);
        }
    }

    void DisplayAlert(String organization)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You are now registered with " + organization);
        // Dismissing the alert without OK leaves this screen open.
        builder.setCancelable(true);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Closes the screen only after the user confirms.
                finish();
            }
        });

        builder.show();
    }
}
