/*
 * Lets the user recover an account by typing a PIN, or start over and drop the old history. Each
 * of the three buttons starts its own flow. Forgot sends a request through ForgotUserPin and
 * reports the result. Restore logs in with the typed PIN on a background thread; on success it
 * stores the PIN, imports contacts and fetches the email. Continue asks for confirmation, deletes
 * the user's data through DeleteUserData2, clears the stored email and PIN, and then runs the same
 * login. The progress dialog field is shared between the start of a login and its completion
 * callback.
 */
package com.velverex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.SetupAccountWithChatServer;
import com.util.serverconnections.DeleteUserData2;
import com.util.serverconnections.ForgotUserPin;
import com.util.serverconnections.GetUserEmail;
import com.util.serverconnections.LoginWithChatServer;

import org.json.JSONObject;

public class RestoreInformationActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnRestore;
    private Button btnFogot;
    private Button btnContinue;
    private EditText etPin;

    /**
     * Holds the spinner shown while a login request runs. LoginToChatServer sets it, and the login
     * callback resets it to null after dismissing it.
     */
    ProgressDialog waitServerProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_info_pin);

        // Status bar colouring calls exist only from Lollipop on, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.BlueCustom)));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initComponents();
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after setContentView because it looks views up in the inflated layout. Every button
     * click is routed to this activity's onClick.
     */
    private void initComponents() {
        btnRestore = (Button) findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(this);

        btnFogot = (Button) findViewById(R.id.btnFogot);
        btnFogot.setOnClickListener(this);

        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);

        etPin = (EditText) findViewById(R.id.etPin);
        // Numeric keypad with masked characters for PIN entry.
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; clicks from any other view fall through and do nothing.
        switch (view.getId()) {
            case R.id.btnFogot:
                sendEmail();
                break;
            case R.id.btnRestore:
                LoginToChatServer();
                break;
            case R.id.btnContinue:
                AlertContinueDialog();
                break;
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside touch will not close it and one of the
     * two buttons must be chosen. Only the positive button starts the data deletion.
     */
    public void AlertContinueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.continue_and_delete_history));
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeleteUserData2 DUD = new DeleteUserData2(RestoreInformationActivity.this);
                DUD.setDelegate(new DeleteUserData2.CallBackDelegate() {
                    @Override
                    public void PostExecute(boolean success) {
                        // Only a reported success clears the stored email and PIN and moves on to
                        // login. On failure nothing else happens and no message is shown.
                        if (success) {
                            SettingsActivity.setEmail(RestoreInformationActivity.this, "");
                            SettingsActivity.setPin(RestoreInformationActivity.this, "");
                            // The login uses whatever text is in etPin at that moment.
                            LoginToChatServer();
                        }
                    }
                });
                DUD.DeleteData();
            }
        });
        builder.show();
    }

    /**
     * Starts the forgot-PIN request. The delegate answers success with an informational dialog and
     * failure with a long toast.
     */
    void sendEmail() {
        ForgotUserPin forgotPin =  new ForgotUserPin(this);
        forgotPin.setDelegate(new ForgotUserPin.UpdatePinDelegate() {
            @Override
            public void PostExecute(boolean success) {
                if (success) {
                    alertForgotDialog();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        forgotPin.forgotPin();
    }

    @Override
    protected void onPause() {
        // Clears any invalid-PIN error so it is not still shown when the screen returns.
        etPin.setError(null);
        super.onPause();
    }

    /**
     * Shows an indeterminate progress dialog, then runs the login on the thread pool executor so
     * the UI thread is not blocked. The result is handled back on the UI thread in onPostExecute.
     */
    void LoginToChatServer() {
        waitServerProgressDialog = ProgressDialog.show(RestoreInformationActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.setup_account), true);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                LoginWithChatServer loginWithChatServer = new LoginWithChatServer(RestoreInformationActivity.this);
                // The PIN text is read from the view on the background thread, and the returned
                // String is parsed as JSON afterwards.
                return loginWithChatServer.Login(etPin.getText().toString());
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed only if it is still showing, and the field is reset only
                // in that case.
                if (waitServerProgressDialog != null) {
                    if (waitServerProgressDialog.isShowing()) {
                        waitServerProgressDialog.dismiss();
                        waitServerProgressDialog = null;
                    }
                }

                // Example: errorCode 0 with isPinNeeded false stores the PIN, imports contacts and
                // then fetches the email. errorCode 0 with a PIN still needed, or any non-zero
                // code, marks the field invalid. A null or malformed result, or a missing
                // errorCode key, throws here; the exception is printed and a failure toast is
                // shown.
                try {
                    JSONObject jResult = new JSONObject(result);

                    Object errorCode = jResult.get("errorCode");
                    // Compared as text, so both a numeric 0 and the string "0" match.
                    if (errorCode.toString().equalsIgnoreCase("0")) {
                        if (LoginWithChatServer.isPinNeeded(result) == false) {
                            SettingsActivity.setPin(RestoreInformationActivity.this, etPin.getText().toString());
                            new SetupAccountWithChatServer().ImportContacts(RestoreInformationActivity.this);
                            getEmail();
                        } else {
                            etPin.setError(getResources().getString(R.string.invalid_pin));
                        }
                    } else {
                        etPin.setError(getResources().getString(R.string.invalid_pin));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the email only when the delegate result is not the literal "ERROR". Any other string,
     * including an empty one, is stored as is.
     */
    void getEmail() {
        GetUserEmail getEmail = new GetUserEmail(this);
        getEmail.setDelegate(new GetUserEmail.PinDelegate() {
            @Override
            public void PostExecute(String result) {
                if (!result.equals("ERROR")) {
                    SettingsActivity.setEmail(RestoreInformationActivity.this, result);
                }
            }
        });
        getEmail.getEmailAddress();
    }

    /**
     * Confirms that the forgot-PIN request succeeded; the OK button only closes the dialog.
     */
    public void alertForgotDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.forgot_password_email));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }
}
