/*
 * Screen with four text fields for an old and a new country code and phone number. onCreate
 * inflates the layout, colors the status bar on Lollipop and later, sets up the action bar and
 * then calls init. init binds the views and registers the activity as the done button's click
 * listener. A click on that button runs ChangeAccountNumber, which checks the inputs and shows the
 * combined numbers in a toast.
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
import android.widget.Toast;

import com.As7ab.R;

public class ChangeNumberActivity extends AppCompatActivity implements View.OnClickListener {

    EditText OldCountryCodeET,NewCountryCodeET,OldPhoneNumberET,NewPhoneNumberET;
    Button DoneBTN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        setupActionBar();
        init();
    }


    private void init(){
        OldCountryCodeET=(EditText)findViewById(R.id.ChangeNumberOldCountryCodeET);
        NewCountryCodeET=(EditText)findViewById(R.id.ChangeNumberNewCountryCodeET);
        OldPhoneNumberET=(EditText)findViewById(R.id.ChangeNumberOldPhoneNumberET);
        NewPhoneNumberET=(EditText)findViewById(R.id.ChangeNumberNewPhoneNumberET);
        DoneBTN=(Button)findViewById(R.id.ChangeNumberOkBTN);
        DoneBTN.setOnClickListener(this);
    }
    private void ChangeAccountNumber(){
        // Each country code needs at least one character and each phone number at least six. The
        // check counts characters only, so any other input of those lengths passes.
        if(OldCountryCodeET.getText().toString().length()>0&&OldPhoneNumberET.getText().toString().length()>5&&NewCountryCodeET.getText().toString().length()>0&&NewPhoneNumberET.getText().toString().length()>5) {
            // Each number is built by putting 00 before the code and the number, so code 44 with
            // number 1234567 gives 00441234567.
            String OldNumber="00"+OldCountryCodeET.getText().toString()+OldPhoneNumberET.getText().toString();
            String NewNumber="00"+NewCountryCodeET.getText().toString()+NewPhoneNumberET.getText().toString();
            // Both numbers are only shown in a long toast; no other action is taken with them
            // here.
            Toast.makeText(this, "OLD :"+OldNumber+"\n\nNew :"+NewNumber, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this,getString(R.string.invalid_entry),Toast.LENGTH_LONG).show();
        }


    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.pref_title_change_number);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in setupActionBar arrives as android.R.id.home and simply closes
        // the screen.
        if (id == android.R.id.home) {

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the done button is registered with this listener, in init.
        if(v.getId()==R.id.ChangeNumberOkBTN){
            ChangeAccountNumber();
        }

    }
}
