/*
 * Verifies the user's phone number by SMS and then downloads chat and SIP credentials for the
 * account. onCreate reads the intent, sends a verifier SMS unless isSMSSendProtocol is set, and
 * starts a ten-minute countdown. Until a code is entered, each tick can resend the SMS, ask the
 * server once to resend through another route, or poll for credentials. Entering five characters,
 * or addSMSCode filling them in, sends the code through DownloadCredential. The delegate stores
 * the returned fields in PresistanceStore and finishes with RESULT_OK once a chat subdomain is
 * stored; otherwise it shows a validation error. RESULT_CANCELED is returned when the user chooses
 * to edit the number.
 */
package com.brarobex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.serverconnections.AsyncResponseListener;
import com.util.serverconnections.DownloadCredential;
import com.util.serverconnections.NumberVerification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

import dorlevo.SMSSender;

public class SMSVerification extends AppCompatActivity {
    /**
     * The field has the same name as its type, so every PresistanceStore.x call in this class goes
     * to this instance, not to a static member.
     */
    PresistanceStore PresistanceStore;
    ImageButton editPhoneNumber;
    SMSVerification thisActivity;
    TextView phoneNumberTextView;
    private String countryCode;
    private String phoneNumberWithCountry;
    private EditText smsCodeText;
    private SMSSender smsSender;
    /**
     * The field is static, so the verifier is shared by every instance of this activity. It is the
     * stored UUID sent in the SMS and reused for each resend.
     */
    private static String verifierString;
    /**
     * 600000 ms counted in 1000 ms steps gives one tick per second for ten minutes. The value 600
     * used below for progressStatus matches this count of ticks.
     */
    private static long TIMER_STEP = 1000, TOTAL_TIMER = 600000;
    private int progressStatus = 0;
    private CountDownTimer countDownTimer;
    /**
     * This flag keeps ResendCreateNewAccountRequest to one call per activity instance.
     */
    private boolean askedServerToChangeSMSProvider = false;
    TextView tvTimer;
    /**
     * The flag becomes true once a code is submitted, and after that the timer ticks stop calling
     * trySendBackupSMS.
     */
    private boolean isSMSReceived = false;
    ProgressDialog waitServerProgressDialog = null;
    /**
     * The download delegate writes this flag, and downloadCredentials returns whatever value it
     * holds when it returns.
     */
    boolean dlCredentialReturn = false;
    TextView tvValidationError;
    public static int IMSI_PERMISSIONS_REQUEST = 20;
    NumberVerification numberVerification = null;
    /**
     * When true, the app sends no SMS of its own. It waits for one and, after a delay, asks the
     * server to send the code again.
     */
    boolean isSMSSendProtocol;
    String phoneNumber;
    int pickedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PresistanceStore = new PresistanceStore(this);
        setContentView(R.layout.activity_smsverification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window1 = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window1.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window1.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window1.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        ((MyApp) this.getApplicationContext()).setCurrentActivity(this);
        // initComponents has to run before startSendSMS, because startSendSMS uses smsSender and
        // the tick updates tvTimer.
        initComponents();

        // The flag must be read before startSendSMS, which checks it to decide whether to send the
        // first SMS.
        isSMSSendProtocol = getIntent().getBooleanExtra("isSMSSendProtocol", false);
        startSendSMS();
        thisActivity = this;

    }

    @Override
    protected void onResume() {
        super.onResume();

        tvValidationError = (TextView) findViewById(R.id.tvValidationError);
        // The validation error is hidden on every resume, so an error left from an earlier attempt
        // does not show when the user comes back.
        tvValidationError.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }
    /**
     * This shows a dialog that cannot be dismissed by tapping outside; its only button just closes
     * it.
     */
    public void displayDialog(String strMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(strMessage);
        alertDialogBuilder.setCancelable(false);
        // Cancel button
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    private void initComponents() {
        smsCodeText = (EditText) findViewById(R.id.smsCodeText);
        tvTimer = (TextView) findViewById(R.id.timer);
        tvValidationError = (TextView) findViewById(R.id.tvValidationError);
        tvValidationError.setVisibility(View.INVISIBLE);

        // The caller supplies the number and the country code as extras. The country code is later
        // used to parse the number shown on screen.
        phoneNumberWithCountry = getIntent().getStringExtra("phoneNumberWithCountry");
        phoneNumberTextView = (TextView) findViewById(R.id.tvPhoneNumber);
        phoneNumberTextView.setText(phoneNumberWithCountry);
        countryCode = getIntent().getStringExtra("country_code");
        editPhoneNumber = (ImageButton) findViewById(R.id.editPhoneNumber);
        editPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The caller gets RESULT_CANCELED with an empty intent and can let the user edit
                // the number.
                setResult(RESULT_CANCELED, returnIntent);
                finish();

            }
        });
        smsSender = SMSSender.getInstance(SMSVerification.this);
        smsCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validation fires when the text becomes exactly five characters long. Typing a
                // sixth does not fire it, but deleting back to five fires it again, and each
                // firing shows a new dialog that replaces waitServerProgressDialog.
                if (s.length() == 5) {// start validating as user type text
                    waitServerProgressDialog = ProgressDialog.show(SMSVerification.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.validate_number), true);
                    checkToDownload();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void startSendSMS() {


        // send SMS

        verifierString = PresistanceStore.getUUID();
        if (!isSMSSendProtocol) {
            // The first SMS carries verifierString to the gateway number, and it is sent only in
            // the mode where the app sends its own SMS.
            smsSender.sendSms(ApplicationStatics.MOBILE_GATEWAY, verifierString);
        }
        countDownTimer = new CountDownTimer(TOTAL_TIMER, TIMER_STEP) {
            @Override
            public void onTick(long millisUntilFinished) {
                // mm:ss shows the remaining minutes and seconds; for example, 125000 ms left shows
                // as 02:05.
                DateFormat dateFormat = new SimpleDateFormat("mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = dateFormat.format(new Date(millisUntilFinished));
                // progressStatus counts ticks, which is roughly the number of seconds elapsed
                // since the timer started.
                progressStatus++;
                tvTimer.setText(formattedDate);
                if (!isSMSReceived) {
                    trySendBackupSMS();
                }
            }

            @Override
            public void onFinish() {
                // Setting 600 marks the end of the window for trySendBackupSMS.
                progressStatus = 600;
            }
        }.start();
    }

    private void checkToDownload() {
        // Setting this first stops later ticks from resending the SMS or polling while the entered
        // code is checked.
        isSMSReceived = true;
        downloadCredentials();
    }

    private void trySendBackupSMS() {
        // Before the window ends, three independent checks run on each tick; at the end, the else
        // branch decides whether to show the error.
        if (progressStatus < 600) {
            // The SMS is resent only on positive multiples of PERIOD_TRY_SEND_SMS and only while
            // the last send result is not "OK" (case-insensitive). For example, with a period of
            // 30 it is resent at ticks 30, 60, 90 and so on.
            if (progressStatus % ApplicationStatics.PERIOD_TRY_SEND_SMS == 0 && progressStatus > 0 && !ApplicationStatics.SMS_SENT_RESULT.equalsIgnoreCase("OK")) {
                if (!isSMSSendProtocol) {
                    smsSender.sendSms(ApplicationStatics.MOBILE_GATEWAY, verifierString);
                }
            }
            // In send-protocol mode the server is asked once, after RESEND_PERIOD_TRY_RECEIVE_SMS
            // ticks, to run the create-account request again.
            if (isSMSSendProtocol && !askedServerToChangeSMSProvider && progressStatus > ApplicationStatics.RESEND_PERIOD_TRY_RECEIVE_SMS && progressStatus > 0) {
                askedServerToChangeSMSProvider = true;
                ResendCreateNewAccountRequest();
            }
            // In own-SMS mode, every tick after the first asks for credentials, so the account can
            // complete without the user typing the code.
            if (progressStatus > 0 && !isSMSSendProtocol)
            {
                int tryDownloadResult = tryToDownloadCredentialsAndRemoveTimer();
                if (tryDownloadResult == 0)
                    return;
            }
        } else {
            // When time runs out in own-SMS mode, a final download is tried and the error appears
            // only if it reports failure. Send-protocol mode always shows the error.
            if (!isSMSSendProtocol) {
                int tryDownloadResult = tryToDownloadCredentialsAndRemoveTimer();
                if (tryDownloadResult != 0) {
                    ShowErrorMessage();
                }
            } else
                ShowErrorMessage();
        }
    }

    void ResendCreateNewAccountRequest() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The number is taken from the on-screen text and parsed with the country code from the
        // intent.
        Phonenumber.PhoneNumber parsedNumber = VerifyPhoneNumberActivity.parsePhone(phoneNumberTextView.getText().toString(), countryCode);
        AsyncResponseListener asyncResponseListener = new AsyncResponseListener() {
            @Override
            public void ProcessResult(String s) {

            }
        };
        numberVerification = new NumberVerification(asyncResponseListener);
        // The E.164 form is kept in phoneNumber because onRequestPermissionsResult parses it again
        // for numberVerification.execute.
        phoneNumber = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        numberVerification.SendCreateNewAccount(this, phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164), countryCode, false);

    }

    /**
     * This returns 0 when downloadCredentials reports success and -1 otherwise. It finishes the
     * activity only when a non-empty chat subdomain is already stored.
     */
    private int tryToDownloadCredentialsAndRemoveTimer() {
        boolean downloadResult = downloadCredentials();
        if (downloadResult) {
            if (!(PresistanceStore.getChatSubDomain().isEmpty()) && PresistanceStore.getChatSubDomain() != null) {
                finish();
            }
            return 0;
        } else
            return -1;
    }

    private void ShowErrorMessage() {
        tvValidationError = (TextView) findViewById(R.id.tvValidationError);
        tvValidationError.setVisibility(View.VISIBLE);

        // Besides showing the error, this records a failed registration in the global
        // REGISTER_STATUS.
        ApplicationStatics.REGISTER_STATUS = "NO";
    }

    private void showMessage(final String msg) {
        // An empty or null message shows no toast. Otherwise the toast is posted to the UI thread,
        // so this can be called from any thread.
        if (TextUtils.isEmpty(msg))
            return;

        // show toast on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean downloadCredentials() {


        PresistanceStore.getUUID();
        DownloadCredential dlCredential = new DownloadCredential(this);
        final SMSVerification context = this;
        DownloadCredential.DownloadCredentialDelegate downloadCredentialDelegate = new DownloadCredential.DownloadCredentialDelegate() {
            @Override
            public void PostExecute(String result) {
                try {
                    // Parsing needs an errorCode key, because get throws if it is absent. A
                    // non-null returnValue must hold every listed field, or getString throws. Any
                    // such exception, including a non-numeric pushServerPort, is caught and leaves
                    // dlCredentialReturn false.
                    JSONObject json = new JSONObject(result);
                    json.get("errorCode").toString();
                    Log.i("SMSVerification ", "DownloadCredentials JSON result " + result);
                    if (!json.isNull("returnValue")) {
                        JSONObject returnValue = new JSONObject(json.get("returnValue").toString());
                        PresistanceStore.setChatSubDomain(returnValue.getString("chatSubdomain"));
                        PresistanceStore.setChatPassword(returnValue.getString("chatPassword"));
                        PresistanceStore.setSipPassword(returnValue.getString("sipPassword"));
                        PresistanceStore.setSipSuffix(returnValue.getString("sipSuffix"));
                        PresistanceStore.setSipSubDomain(returnValue.getString("sipSubdomain"));
                        PresistanceStore.setPushServerDomain(returnValue.getString("pushServerDomain"));
                        PresistanceStore.setPushServerPort(Integer.parseInt(returnValue.getString("pushServerPort")));
                        // The push service starts only after its domain and port have been stored,
                        // since they are written just above.
                        MainActivity.startPushService(context);
                        dlCredentialReturn = true;
                    } else
                        dlCredentialReturn = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    dlCredentialReturn = false;
                } finally {
                    // The finally block runs whatever the parse outcome. It dismisses the
                    // validation dialog on the UI thread and clears the field, so the next
                    // five-character entry creates a new one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                                waitServerProgressDialog.dismiss();
                                waitServerProgressDialog = null;
                            }
                            // Success is judged from the stored chat subdomain, not from
                            // dlCredentialReturn, so a subdomain already saved by an earlier call
                            // also ends the activity with RESULT_OK.
                            if (!(PresistanceStore.getChatSubDomain().isEmpty()) && PresistanceStore.getChatSubDomain() != null) {
                                Intent returnIntent = new Intent();
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            } else {
                                ShowErrorMessage();
                            }
                        }
                    });


                }
            }
        };
        dlCredential.setDelegate(downloadCredentialDelegate);
        // The request sends whatever is currently in the code field; during timer polling, that
        // field may still be empty.
        dlCredential.DownloadCredentialRequest(thisActivity, smsCodeText.getText().toString());
        return dlCredentialReturn;
    }

    public EditText getSmsCodeText() {
        return smsCodeText;
    }

    /**
     * The text is set on the UI thread. If the code has five characters, the TextWatcher then
     * starts validation just as manual typing would.
     */
    public void addSMSCode(final String tmp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smsCodeText.setText(tmp);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first permission and the first result are read; an empty result from a
        // cancelled request is treated as a denial.
        String permission = permissions.length > 0 ? permissions[0] : null;
        int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

        if (requestCode == IMSI_PERMISSIONS_REQUEST) {
            // numberVerification is non-null only after ResendCreateNewAccountRequest, which also
            // sets phoneNumber and countryCode is already read, so the request below has its
            // inputs.
            if ((grantResult == PackageManager.PERMISSION_GRANTED) && numberVerification != null) {

                AppStatus appStatus = AppStatus.getInstance(SMSVerification.this);
                String imsi = appStatus.getIMSI();
                // When no IMSI is available, a random UUID takes its place, so the request always
                // carries a non-null value.
                if (imsi == null)
                    imsi = UUID.randomUUID().toString();
                String registerationID = new PresistanceStore(this).getRegisterationID();

                String versionName = String.valueOf(appStatus.getAppVersion(this));
                String versionCode = String.valueOf(appStatus.getAppVersion(this));

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber parsedNumber = VerifyPhoneNumberActivity.parsePhone(phoneNumber, countryCode);

                phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                numberVerification.execute(versionName, versionCode, phoneNumber, registerationID, imsi, countryCode);
            } else {
                // When permission is denied, the request is not sent and its progress dialog is
                // closed.
                if (numberVerification != null)
                    numberVerification.DismissProgressDialog();
            }
        }
    }
}
