package com.brarobex.chat.attachment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.As7ab.R;

/**
 * Shows the phone contact picked in the address book (the picker's result is the "contact_data"
 * extra) and, on Send, returns its "name" and "phone" to the chat.
 */
public class SendContactActivity extends AppCompatActivity {

    private String name;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_contact);

        Intent contactData = getIntent().getParcelableExtra("contact_data");
        Uri contactUri = contactData == null ? null : contactData.getData();
        if (contactUri == null || !readContact(contactUri)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.send_contact_name)).setText(name);
        ((TextView) findViewById(R.id.send_contact_phone)).setText(phone);
        Button sendButton = (Button) findViewById(R.id.send_contact_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("name", name);
                result.putExtra("phone", phone);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Reads the name and number of the picked phone row; false when there is no number. */
    private boolean readContact(Uri contactUri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contactUri,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            phone = cursor.getString(1);
            name = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        phone = phone.trim();
        // The chat message is "name,phone", so a comma in the name would split it wrongly.
        name = name == null || name.trim().isEmpty() ? phone : name.replace(',', ' ').trim();
        return true;
    }
}
