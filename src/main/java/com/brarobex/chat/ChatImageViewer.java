/*
 * Shows one chat room's image messages full screen, one at a time, from a cursor returned by
 * ChatRoomDAO.getAllChatRoomImages. onCreate opens the cursor, finds the tapped row by its _id and
 * shows it. The back and forward buttons then walk the cursor row by row, skipping rows whose
 * image will not load. The cursor's current row is shared state: getDate, getImageFilePath and
 * setImage all read it, so the cursor must be on the right row before they run. The cursor is
 * closed in onDestroy.
 */
package com.brarobex.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.github.chrisbanes.photoview.PhotoView;
import com.model.CachedContactsBean;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;

import java.util.Date;

public class ChatImageViewer extends AppCompatActivity {

    PhotoView images;
    /**
     * Room id from the intent, also passed as the normalized phone number in the contact lookup
     * that supplies the action bar title.
     */
    String roomId;
    /**
     * The _id column value of the row to open at, read from the "position" extra and matched by
     * getPosition.
     */
    int id;
    float initialX;
    /**
     * Zero-based index of the row on screen, kept in step with the cursor by the navigation
     * methods.
     */
    int position = -1;
    private Cursor cursor;
    /**
     * Index of the local_message_information column, looked up once and reused for every row.
     */
    private int columnIndex;
    private String localInformation;
    private CachedContactsBean ccBean;
    private int timeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_image_fullscreen);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Change status bar color */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.Black));
        }

        if (this.getIntent().getExtras() != null) {
            roomId = getIntent().getExtras().getString("room_id");
            id = getIntent().getExtras().getInt("position");
        } else {
            finish();
        }

        images = (PhotoView) (findViewById(R.id.imageView1));

        //handle next and previous image user clicks
        (findViewById(R.id.backwardImage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoveToPrevPhoto();
            }
        });

        (findViewById(R.id.forwardImage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoveToNextPhoto();
            }
        });

        //get cursor containing chat images
        cursor = ChatRoomDAO.getAllChatRoomImages(roomId, this);
        if (cursor == null) {
            finish();
            return;
        }

        // An _id not found in the cursor falls back to the first image instead of closing the
        // screen.
        position = getPosition(cursor, id);
        if (position == -1) {
            position = 0;
        }
        //set cursor position to the one they clicked on
        cursor.moveToFirst();
        // Relative move from the first row, so the cursor lands on index position; for position 0
        // it stays on the first row.
        cursor.move(position);
        columnIndex = cursor.getColumnIndex("local_message_information");
        localInformation = cursor.getString(columnIndex);
        // A null result leaves the action bar title unset below.
        ccBean = CachedContactsDAO.getCachedContactByNormailizedPhone(roomId, AnasSQLiteHelper.getAnasSql(this));
        timeIndex = cursor.getColumnIndexOrThrow("message_date");

        setImage(localInformation, this);
        String title = String.valueOf(position + 1) + " of " + String.valueOf(cursor.getCount());

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (ccBean != null) {
            getSupportActionBar().setTitle(ccBean.getDisplayName());
        }
        getSupportActionBar().setSubtitle(getDate());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity owns the cursor, so it closes it here; it is null when the query returned
        // nothing.
        if (cursor != null)
            cursor.close();
    }

    /**
     * Walks the cursor from the first row and returns the zero-based index of the row whose _id
     * equals rowId, or -1 when the cursor is empty or nothing matches. For _id values 10, 14, 17
     * and rowId 14 it returns 1. The cursor is left on the match, or past the last row, so callers
     * must reposition it.
     */
    int getPosition(Cursor cursor, long rowId) {
        boolean returnValue = cursor.moveToFirst();
        if (!returnValue)
            return -1;
        int i = 0;
        do {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == rowId)
                return i;
            i++;
        } while (cursor.moveToNext());


        return -1;
    }

    /**
     * Turns the file name parsed from the message information into a Uri through ProfileImageUtil,
     * for the share intent.
     */
    private Uri shareImage(String localMessageInformation) {
        String full_path = MessageParser.getFileNameFromMessageInfo(localMessageInformation);
        Uri uri = ProfileImageUtil.getImageUriFromFilePath(this, full_path);
        return uri;
    }

    /*
     * Steps forward through the cursor until an image
     * loads or the last one is reached.
     */
    void MoveToPrevPhoto() {
        // The toast shows only when already on the last row, in which case the loop below does
        // nothing.
        if (position < cursor.getCount() - 1) {
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_more_images), Toast.LENGTH_LONG).show();
        }
        boolean imageSuccessfullyLoaded = false;
        // Moves to later rows until one loads: from index 2 of 5, with row 3 unloadable and row 4
        // loadable, it stops at 4. The subtitle is refreshed on every pass, so it matches the row
        // reached even if no image loaded.
        while (position < cursor.getCount() - 1 && !imageSuccessfullyLoaded) {
            position++;
            cursor.moveToFirst();
            cursor.moveToPosition(position);
            localInformation = cursor.getString(columnIndex);

            imageSuccessfullyLoaded = setImage(localInformation, getApplicationContext());
            //set time
            getSupportActionBar().setSubtitle(getDate());
        }
    }

    /**
     * Steps toward row 0, lowering position until an image loads or the first row is reached; the
     * toast shows only when already on row 0.
     */
    void MoveToNextPhoto() {

        if (position > 0) {
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_more_images), Toast.LENGTH_LONG).show();
        }
        boolean imageSuccessfullyLoaded = false;
        while (position > 0 && !imageSuccessfullyLoaded) {
            position--;
            cursor.moveToFirst();
            cursor.moveToPosition(position);
            localInformation = cursor.getString(columnIndex);

            imageSuccessfullyLoaded = setImage(localInformation, getApplicationContext());
            //set title and position
            if (imageSuccessfullyLoaded) {
                String title = String.valueOf(position + 1) + " of " + String.valueOf(cursor.getCount());
            }
            getSupportActionBar().setSubtitle(getDate());
        }
    }

    /*
    * Get the given message information corresponding
    * file name and send that away
    */
    String getImageFilePath(String message_information) {

        String room_id = cursor.getString(cursor.getColumnIndex("message_from"));
        PresistanceStore prefs = new PresistanceStore(this);

        String full_path = MessageParser.getFileNameFromMessageInfo(message_information);
        return full_path;
    }

  	/*
	 * get the date of the current chat message
	 * and return its formatted version.
	 */

    String getDate() {
        // Reads message_date from the cursor's current row as milliseconds since the epoch, as
        // Date(long) expects, so the cursor must already be on the shown row.
        long date = cursor.getLong(cursor.getColumnIndex("message_date"));
        Date parsedDate = new Date(date);
        String DisplayDate = ApplicationStatics.convertDateToReadableString(parsedDate);
        return DisplayDate;

    }

    /*
    * Loads the image file for the given message information
    * into the view; returns false if it could not be loaded.
     */
    private boolean setImage(String messageInformation, Context context) {
        {
            try {

                String date_time = ccBean.getDisplayName() + " at " + ApplicationStatics.getGUIDate(new Date(cursor.getLong(cursor.getColumnIndex("message_date"))), true);

            } catch (Exception e) {

            }
            // A null bitmap returns false, so the navigation loops go on to the next row and the
            // view keeps its previous image.
            Bitmap b = ProfileImageUtil.loadImageFromStorage(null, getImageFilePath(messageInformation));
            if (b == null) {
                return false;
            }
            images.setImageBitmap(b);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_fullscreen_image_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                // Shares the image named by localInformation, which follows the last row
                // navigation reached, even one whose image failed to load.
                Uri uri = shareImage(localInformation);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));

                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
