/*
 * Shows the name and phone extras of a received contact. On a tap of the add button it hands both
 * to the system contacts insert screen, where the user finishes and saves the entry.
 */
package com.brarobex.chat.attachment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.As7ab.R;

/**
 * Shows a contact received in a chat ("name" and "phones" extras) and offers to add it to the
 * address book through the contacts app's insert screen.
 */
public class ViewContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact);

        final String name = getIntent().getStringExtra("name");
        // Although the extra is named "phones", it is read as a single string, shown as is and
        // passed to the insert screen as one phone value.
        final String phone = getIntent().getStringExtra("phones");

        ((TextView) findViewById(R.id.view_contact_name)).setText(name);
        ((TextView) findViewById(R.id.view_contact_phone)).setText(phone);
        Button addButton = (Button) findViewById(R.id.view_contact_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                // The raw-contact MIME type is what a contacts app matches on for this insert
                // action; if no app matches, startActivity throws ActivityNotFoundException.
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
