package com.brarobex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.As7ab.R;
import com.util.AnasFragmentActivity;

/**
 * Edits one line of text: a group name, a profile name or a status. The current text comes in the
 * "groupName" extra; OK returns RESULT_OK with the edited text in the same extra, Cancel or Back
 * returns RESULT_CANCELED.
 */
public class ChangeNameActivity extends AnasFragmentActivity {

    private EditText nameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);

        nameEditText = (EditText) findViewById(R.id.change_name_text);
        String name = getIntent().getStringExtra("groupName");
        if (name != null) {
            nameEditText.setText(name);
            nameEditText.setSelection(name.length());
        }

        Button okButton = (Button) findViewById(R.id.change_name_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameEditText.getText().toString().trim();
                if (newName.length() == 0) {
                    Toast.makeText(ChangeNameActivity.this, R.string.invalid_entry, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("groupName", newName);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.change_name_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
