package com.brarobex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.As7ab.R;
import com.util.PresistanceStore;

/**
 * First screen of a fresh install (MainActivity opens it while the stored menu is the agreement).
 * Accepting records phone number entry as the next stored menu and opens it.
 */
public class AgreementActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PresistanceStore(AgreementActivity.this).setMenueId(R.layout.activity_verifyphone);
				startActivity(new Intent(AgreementActivity.this, VerifyPhoneNumberActivity.class));
				finish();
			}
		});
	}
}
