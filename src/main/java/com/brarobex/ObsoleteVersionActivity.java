package com.brarobex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.As7ab.R;

/**
 * Tells the user that the server no longer accepts this version of the app (MainActivity opens it
 * while the stored obsolete flag is set).
 */
public class ObsoleteVersionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obsolete_version);
	}
}
