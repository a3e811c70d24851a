/*
 * Lets the user pick a country and enter a phone number, checks the number with libphonenumber,
 * and registers it with the server. Afterwards it moves on to SMS verification or straight to the
 * registration-code screen. The chosen country lives in countryBean: the code box, the picker
 * result and the SIM or network country all write to it, and the spinner only echoes it. Control
 * runs from verifyPhoneNumber to the confirmation dialog, then sendRegisterRequest, then the
 * asynchronous reply in ProcessNumberVerificationResponse. That reply either stores an existing
 * account or starts SMSVerification.
 */
package com.brarobex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.model.CountryBean;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.ContinentStatics;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.AsyncResponseListener;
import com.util.serverconnections.NumberVerification;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneNumberActivity extends AppCompatActivity{
	/**
	 * Request codes that onActivityResult uses to tell the country picker's result from the SMS
	 * verification result.
	 */
	private static int PICK_COUNTRY_REQUEST=0;
	private static int SMS_VERIFICATION_REQUEST=1;
	/**
	 * Static reference to the latest created instance, set in onCreate; it is cleared when that
	 * activity is destroyed.
	 */
	public static Activity thisActivity;

	/**
	 * Holds the selected country's name, dialling code and letter code; the letter code,
	 * upper-cased, is the region used to parse the typed number.
	 */
	private CountryBean countryBean=new CountryBean();
	PresistanceStore PresistanceStore;

	ProgressDialog connectToServerProgressDialog = null;
	// Set when the country code text is changed programmatically after a country pick,
	// so the code listener does not overwrite the chosen country
	boolean disableCountryCodeListener=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initComponents, which reads the saved phone number from it.
		PresistanceStore = new PresistanceStore(this);
		setContentView(R.layout.activity_verifyphone);
		if(Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(VerifyPhoneNumberActivity.this, R.color.BlueCustom)));

		// Wires the listeners and fills in a default country; the SMS receiver registered below is
		// unregistered before the registration-code screen opens or once a new account's gateway
		// number arrives.
		initComponents();
		VerifyPhoneNumberActivity.thisActivity = this;
		ContinentStatics.loadCountriesFromResources(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MyApp.RegisterSMSReceiver(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points here, so destroying an older
		// instance does not clear a newer one's.
		if (VerifyPhoneNumberActivity.thisActivity == this) {
			VerifyPhoneNumberActivity.thisActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the confirmation dialog with the formatted number; no progress dialog is shown here.
	 */
	public void launchPleaseWaitDialog(){
		displaySMSVerificationConfirmationMessage();
	}

	private void initComponents(){
		final String countryCode=getCountryCode();

		final Spinner spinnerCountryName = (Spinner) findViewById(R.id.spinnerCountryName);
		final TextView countryCodeTextView = (TextView) findViewById(R.id.etCountryCode);
		final EditText phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		final VerifyPhoneNumberActivity context=this;
		// Prefills the number last saved by the phone watcher below, so a returning user sees what
		// they typed.
		String verifiedPhoneNumber = PresistanceStore.getPhoneNumber();
		if(verifiedPhoneNumber!=null){
			phoneNumberEditText.setText(verifiedPhoneNumber);
		}

		phoneNumberEditText.addTextChangedListener(new TextWatcher() {

			@SuppressLint("DefaultLocale")
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {


				EditText edtxtPhoneNo = (EditText) findViewById(R.id.etPhoneNumber);

				// count greater than before means characters were added, e.g. typing one digit
				// gives before 0 and count 1; deletions skip both the save and the toast.
				if(count>before){
					if(countryBean.getCountryChar()!=null && !countryBean.getCountryChar().isEmpty() ){
						// Saves the raw text on every insertion, before parsing, so even an
						// unparsable number is kept.
						PresistanceStore.setPhoneNumber(edtxtPhoneNo.getText().toString());
						try{
							Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(edtxtPhoneNo.getText().toString(), countryBean.getCountryChar().toUpperCase());
							phoneUtil.isValidNumber(phoneNumberProto);

						}catch(NumberParseException e){
							System.err.println("NumberParseException was thrown: " + e.toString());
						}
					}else{
						Log.i("VerifyPhoneNumber", "Country field is empty");
						Toast.makeText(context,getResources().getString(R.string.NO_COUNTRY_SELECTED) , Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		countryCodeTextView.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {

			}

			// Looks up the typed dialling code across every continent's countries; the first match
			// wins, because the inner break and the outer !match condition end both loops.
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				Spinner spinnerCountryName = (Spinner) findViewById(R.id.spinnerCountryName);
				boolean match=false;
				for(int i=0;i<SearchActivity.continentList.size() && !match;i++){
					for(int j=0;j<SearchActivity.continentList.get(i).getCountryList().size();j++){
						if(SearchActivity.continentList.get(i).getCountryList().get(j).getCountryCode().equalsIgnoreCase(s.toString())){
							countryBean.setCountryName(SearchActivity.continentList.get(i).getCountryList().get(j).getCountryName());
							countryBean.setCountryCode(SearchActivity.continentList.get(i).getCountryList().get(j).getCountryCode());

							// After a country pick the flag is set, so only name and code are
							// copied; the spinner keeps the picked name, and the picked letter
							// code is not replaced by another country that shares the same
							// dialling code.
							if(!disableCountryCodeListener){
								setCountryNameInSpinner(spinnerCountryName,countryBean.getCountryName());
								countryBean.setCountryChar(SearchActivity.continentList.get(i).getCountryList().get(j).getCountryChar());
							}
							match=true;
							break;
						}

					}
				}
				// The flag is single-use: it is reset on every change, so later typing updates the
				// spinner again.
				disableCountryCodeListener = false;
				// With no match, countryBean keeps its previous letter code; only the spinner
				// shows the invalid-code text.
				if(match==false){
					setCountryNameInSpinner(spinnerCountryName,getResources().getString(R.string.invalid_country_code));
				}
			}
		});



		spinnerCountryName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// Opening the picker on ACTION_UP and returning true consumes that event, so the
				// spinner's own one-item drop-down is not opened by the tap.
				if (arg1.getAction() == MotionEvent.ACTION_UP) {

					countryCodeSelectionDialog();
					return true;
				}

				return false;
			}
		});



		if(countryCode.length()!=0){
			// Looks up by SIM country; the result is null-checked, as in the network
			// branch.
			CountryBean countryBean=ContinentStatics.getCountryFromCode(countryCode,VerifyPhoneNumberActivity.this);
			if(countryBean!=null){
				setCountryNameInSpinner(spinnerCountryName,countryBean.getCountryName());
				// Setting the code fires the code listener, which copies the matching entry,
				// including its letter code, into the countryBean field.
				countryCodeTextView.setText(countryBean.getCountryCode());
			}

		}else{
			// Falls back to the network's country when the SIM gives an empty code; only the code
			// box is set, and its listener then fills the spinner and countryBean.
			CountryBean countryBean=ContinentStatics.getCountryFromCode(getCountryCodeFromNetwork(), VerifyPhoneNumberActivity.this);
			if(countryBean!=null)
				countryCodeTextView.setText(countryBean.getCountryCode());

		}

	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		// Returns the SIM's ISO country letters, or null when no telephony service is available.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null){
			return telephonyManager.getSimCountryIso();
		}
		return null;
	}

	public String getCountryCodeFromNetwork() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null){
			return telephonyManager.getNetworkCountryIso();
		}
		return null;
	}

	private void countryCodeSelectionDialog(){
		Intent intent =new Intent( 
				VerifyPhoneNumberActivity .this,
				SearchActivity.class);
		startActivityForResult(intent, PICK_COUNTRY_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras;
		final Spinner spinnerCountryName = (Spinner) findViewById(R.id.spinnerCountryName);
		final TextView countryCodeTextView = (TextView) findViewById(R.id.etCountryCode);
		Log.i("COuntry ","Result code "+resultCode);
		// A picked country arrives as three extras. The flag is raised before setText because the
		// code listener fires inside setText, and the flag makes that listener keep the picked
		// name and letter code.
		if (requestCode==PICK_COUNTRY_REQUEST && resultCode==RESULT_OK){
			extras = data.getExtras();
			setCountryNameInSpinner(spinnerCountryName, extras.getString("CountryName"));
			Log.i("", "result OK "+extras.getString("CountryName"));
			String countryCodeForPro = extras.getString("CountryCode");
			String countryCharCode = extras.getString("CountryChar");
			countryBean.setCountryChar(countryCharCode);
			disableCountryCodeListener = true;
			countryCodeTextView.setText(countryCodeForPro);
		}

		// Successful SMS verification ends this screen's flow: the SMS receiver is released before
		// moving to the registration-code screen.
		if (requestCode==SMS_VERIFICATION_REQUEST && resultCode==RESULT_OK){
			MyApp.UnregisterSMSReceiver(this);
			launchRegistrationCodeActivity();
		}
	}

	private void launchRegistrationCodeActivity(){
		Intent intent =new Intent(
				VerifyPhoneNumberActivity .this,
				RegistrationCodeActivity.class);
		startActivity(intent);
	}

	/**
	 * The spinner is only a display: each call replaces its adapter with a one-item list holding
	 * the given name.
	 */
	void setCountryNameInSpinner(final Spinner spinner,String name){
		List<String> list = new ArrayList<String>();
		list.add(name);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	/**
	 * The dialog is not cancelable, so only its one button closes it; btnText is a string resource
	 * id, not text.
	 */
	public void displayDialog(String msg,int btnText){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setCancelable(false);


		builder.setNegativeButton(getResources().getString(btnText),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * OK sends the registration request; the other button, labelled by the btnText resource, just
	 * closes the dialog so the number can be edited.
	 */
	public void displaySMSVerificationDialog(String msg,int btnText){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setCancelable(false);

		builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendRegisterRequest();
			}
		});

		builder.setNegativeButton(getResources().getString(btnText),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Passes the number to SMSVerification in three forms; for example, typing 07700 900123 with
	 * letters GB gives +44 7700 900123, the raw text, and GB. The boolean tells it whether the
	 * server answered SEND_SMS.
	 */
	private void launchSMSVerification(boolean sendSMSProtocol){
		TextView countryCodeTextView = (TextView) findViewById(R.id.etCountryCode);
		EditText phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Intent intent = new Intent(VerifyPhoneNumberActivity .this,SMSVerification.class);
		String phoneNumberString=""+countryCodeTextView.getText()+phoneNumberEditText.getText();
		intent.putExtra("phoneNumberWithCountry",phoneUtil.format(parsePhone(phoneNumberEditText.getText().toString(), countryBean.getCountryChar().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
		intent.putExtra("phoneNumber",""+phoneNumberEditText.getText());
		intent.putExtra("country_code",countryBean.getCountryChar().toUpperCase());
		intent.putExtra("isSMSSendProtocol",sendSMSProtocol);

		startActivityForResult(intent, SMS_VERIFICATION_REQUEST);
	}

    /**
     * Runs after the user confirms; the server's reply arrives later through the listener, which
     * hands it to ProcessNumberVerificationResponse.
     */
    private void sendRegisterRequest(){
		EditText phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);
		NumberVerification numberVerification = null;

		if(countryBean.getCountryChar()!=null){
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumber = parsePhone(phoneNumberEditText.getText().toString(), countryBean.getCountryChar().toUpperCase());
			AsyncResponseListener responseListener = new AsyncResponseListener() {
				@Override
				public void ProcessResult(String res) {
					ProcessNumberVerificationResponse(res);
				}
			};
            String newPhoneNumber;
            // E.164, e.g. +447700900123 for 07700 900123 in GB, is the form sent to the server.
            newPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            String countryCode = countryBean.getCountryChar().toUpperCase();
            numberVerification = new NumberVerification(responseListener);
            // Kept in fields so that onRequestPermissionsResult can run this same request once the
            // permission it waits for is answered.
            this.numberVerification = numberVerification;
            this.phoneNumber = newPhoneNumber;
            this.countryCode = countryCode;
                numberVerification.SendCreateNewAccount(this, newPhoneNumber, countryCode, true);

            }
        else{
				// With no letter code set, nothing is sent and the user is told to use a valid
				// SIM.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(getResources().getString(R.string.use_valid_sim));
				builder.setCancelable(false);

				builder.setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
	}

	/**
	 * Expects JSON with errorCode and, when that is "0", a returnValue holding existingAccount or
	 * newAccount; a missing key throws JSONException and ends in the connection-error dialog.
	 */
	private void ProcessNumberVerificationResponse(String res)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		try {
			JSONObject jobj = new JSONObject(res);

			String errorCode = jobj.get("errorCode").toString();
			if(errorCode != null){
				// Any code other than "0" aborts with the connection-error dialog; the server's
				// message is only printed.
				if(!errorCode.equalsIgnoreCase("0")){
					if(!jobj.isNull("errorMessage")){
						System.out.println(jobj.get("errorMessage"));
					}
					displayDialog(getResources().getString(R.string.server_connection_error),R.string.ok);
					return;
				}
			}

			// returnValue is reparsed from its string form, so this works whether the server sent
			// an object or a JSON string.
			JSONObject returnParamsJsonObject = new JSONObject(jobj.get("returnValue").toString());

			// An existing account skips SMS verification: its credentials are stored, and then the
			// flow goes straight to the registration-code screen.
			if (!returnParamsJsonObject.isNull("existingAccount")) {
				JSONObject  existingAccountJsonObject= (JSONObject) returnParamsJsonObject.get("existingAccount");
				Log.i("Exist","true");
				storeReturnValuesForExitingAccount(existingAccountJsonObject);
				MyApp.UnregisterSMSReceiver(this);
				launchRegistrationCodeActivity();
			} else {
				JSONObject newAccountJsonObject = (JSONObject) returnParamsJsonObject.get("newAccount");
				String uuid = newAccountJsonObject.get("uuid").toString();
				// A uuid equal to SEND_SMS, ignoring case, is not stored; SMS verification starts
				// with the flag set, and the SMS receiver stays registered.
				if(uuid.equalsIgnoreCase("SEND_SMS")){
					launchSMSVerification(true);
					return;
				}

				// Otherwise the uuid is stored and the gateway number is normalised to E.164
				// before SMS verification starts with the flag cleared.
				MyApp.UnregisterSMSReceiver(this);

				PresistanceStore.setUUID(newAccountJsonObject.get("uuid").toString());

				String mobileGatewayNumber = (String)newAccountJsonObject.getString("mobileGatewayNumber");
				Phonenumber.PhoneNumber mobileGatewayNumberProto;
				try {
					// The gateway number is parsed with the stored letters in upper case; it is
					// normalised to E.164 before being kept in the shared statics.
					mobileGatewayNumberProto = phoneUtil.parse(mobileGatewayNumber, countryBean.getCountryChar().toUpperCase());

				} catch (NumberParseException e) {
					System.err.println("NumberParseException was thrown: " + e.toString());
					displayDialog(getResources().getString(R.string.server_connection_error),R.string.ok);
					return;
				}
                ApplicationStatics.MOBILE_GATEWAY = phoneUtil.format(mobileGatewayNumberProto,PhoneNumberUtil.PhoneNumberFormat.E164);
				Log.i("MOBILE_GATEWAY",ApplicationStatics.MOBILE_GATEWAY);


				launchSMSVerification(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			displayDialog(getResources().getString(R.string.server_connection_error), R.string.ok);
		}
		Log.i("","Resp received");
	}

	/**
	 * getString throws JSONException for any missing key except sipSubdomain, which is optional.
	 * pushServerPort arrives as a string and is parsed to an int, and the push service starts only
	 * after all values are stored.
	 */
	private void storeReturnValuesForExitingAccount(JSONObject existingAccountJsonObject) throws JSONException {

		PresistanceStore.setChatSubDomain(existingAccountJsonObject.getString("chatSubdomain"));
		PresistanceStore.setChatPassword(existingAccountJsonObject.getString("chatPassword"));
		PresistanceStore.setSipPassword(existingAccountJsonObject.getString("sipPassword"));
		PresistanceStore.setSipSuffix(existingAccountJsonObject.getString("sipSuffix"));
		if(!existingAccountJsonObject.isNull("sipSubdomain")){
			PresistanceStore.setSipSubDomain(existingAccountJsonObject.getString("sipSubdomain"));
		}
		PresistanceStore.setPushServerDomain(existingAccountJsonObject.getString("pushServerDomain"));
		PresistanceStore.setPushServerPort(Integer.parseInt(existingAccountJsonObject.getString("pushServerPort")));
		MainActivity.startPushService(this);
	}

	/**
	 * Click handler for the verify button; the letter code and E.164 number are stored before the
	 * validity check, so they are saved even when the number is rejected.
	 */
	public void verifyPhoneNumber(View view) {
		TextView countryCodeTextView = (TextView) findViewById(R.id.etCountryCode);
		EditText phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();


		if (phoneNumberEditText.getText().length() == 0){
			displayDialog(getResources().getString(R.string.enter_phone), R.string.edit);
		} else {

			try {
				// toUpperCase on a null letter code throws, which the catch below reports as no
				// country selected.
				PresistanceStore.setCountryCode(countryBean.getCountryChar().toUpperCase());

				Phonenumber.PhoneNumber phoneNumber = parsePhone(phoneNumberEditText.getText().toString(), countryBean.getCountryChar().toUpperCase());
				Log.i("Formated Pgone",phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
				PresistanceStore.setInternationalPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
				SharedPresistanceStore SharedPresistanceStore = new com.util.SharedPresistanceStore(this);
				SharedPresistanceStore.setInternationalPhoneNumber(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
				// An invalid number stops here after storing; the message echoes the typed code
				// and number as entered.
				if(!phoneUtil.isValidNumber(phoneNumber)){
					displayDialog("+"+countryCodeTextView.getText()+" "+phoneNumberEditText.getText()+" "+getResources().getString(R.string.is_not_valid_number), R.string.edit);
					return;
				}

				if (!((MyApp)getApplicationContext()).isOnline(this)){
					displayDialog(getResources().getString(R.string.connection_error), R.string.edit);
					return;
				}

				launchPleaseWaitDialog();
			} catch (Exception e) {
				e.printStackTrace();
				if(countryBean.getCountryChar()==null || countryBean.getCountryChar().isEmpty()){
					displayDialog(getResources().getString(R.string.NO_COUNTRY_SELECTED), R.string.edit);
				}else{
					displayDialog("+"+countryCodeTextView.getText()+" "+phoneNumberEditText.getText()+" "+getResources().getString(R.string.is_not_valid_number), R.string.edit);
				}
			}
		}
	}

	private void displaySMSVerificationConfirmationMessage(){
		EditText phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// INTERNATIONAL format adds spacing for reading, e.g. +44 7700 900123 for 07700 900123 in
		// GB.
		String as7abNumber = phoneUtil.format(parsePhone(phoneNumberEditText.getText().toString(),countryBean.getCountryChar().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

		displaySMSVerificationDialog(getResources().getString(R.string.verify_phone)+"\n\n"+as7abNumber+"\n\n"+getResources().getString(R.string.ok_edit_verify_phone), R.string.edit);
	}


	/**
	 * Returns null instead of throwing when libphonenumber cannot parse the text; the exception is
	 * only printed.
	 */
	public static Phonenumber.PhoneNumber parsePhone(String phone, String countryCode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneNumber = null;

		try {

			phoneNumber = phoneUtil.parse(phone, countryCode);

		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		return phoneNumber;
	}

    public void processFinish(String res){

    }

    /**
     * Set by sendRegisterRequest; until then they are null and the permission handler does nothing
     * but check for null.
     */
    NumberVerification numberVerification = null;
    String phoneNumber;
    String countryCode;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // An empty result from a cancelled request is treated as a denial.
        String permission = permissions.length > 0 ? permissions[0] : null;
        int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

        // Only SMSVerification's request code is handled, and the request runs only if
        // sendRegisterRequest has already stored it.
        if(requestCode == SMSVerification.IMSI_PERMISSIONS_REQUEST) {


            if (result == PackageManager.PERMISSION_GRANTED && numberVerification != null) {
                AppStatus.getInstance(VerifyPhoneNumberActivity.this);
                String fImsi = AppStatus.getIMSI();

                // When no IMSI is available, a random UUID string is sent in its place.
                if (fImsi == null) {
                    UUID    uid = UUID.randomUUID();
                    fImsi = uid.toString();
                }

                PresistanceStore presistanceClass = new PresistanceStore(this);
                String fGcmId = presistanceClass.getRegisterationID();
                String buildVersionCode = String.valueOf(AppStatus.getAppVersion(this));
                String appversionName = String.valueOf(AppStatus.getAppVersion(this));
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phoneNumber = parsePhone(this.phoneNumber, countryCode);
                phoneUtil.format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.E164);
                // The request receives, in order: version name, version code, E.164 number,
                // registration ID, IMSI or UUID, and upper-case letter code.
                numberVerification.execute(new String[]{appversionName,buildVersionCode,this.phoneNumber,fGcmId,fImsi,countryCode});
            } else {
                // On denial the request never runs; the progress dialog is dismissed so the screen
                // is not left waiting.
                if(numberVerification != null)
                numberVerification.DismissProgressDialog();
            }
        }
    }

}
