/*
 * Base activity for chat screens that holds the shared chat state. This includes the contact being
 * chatted with, the ChatFragment, the calling fragment, the call utility and the cursor loader. It
 * routes runtime permission results to audio recording, voice and video calls or attachment
 * handling. It builds the SQL text for a room's messages, for starred messages and for a keyword
 * search. flipFragment swaps the chat container to a CallingFragment with a card-flip animation on
 * the back stack.
 */
package com.brarobex.chat;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.As7ab.R;
import com.Mediamanager.AudioRecording;
import com.brarobex.Permissions;
import com.brarobex.chat.call.CallingFragment;
import com.brarobex.chat.call.StartCallUtility;
import com.model.CachedContactsBean;
import com.util.AnasFragmentActivity;

public class ParentChatActivity extends AnasFragmentActivity {

    public CallingFragment getCallingFragment() {
        return callingFragment;
    }

    public StartCallUtility getStartCallUtility() {
        return mStartCallUtility;
    }

    /**
     * Clearing the reference makes the next flipFragment build a fresh CallingFragment.
     */
    public void removeCallingFragment() {
        this.callingFragment = null;
    }

    /**
     * Reused across flips only while the chat fragment reports an active call; otherwise
     * flipFragment replaces it.
     */
    CallingFragment callingFragment;

    public CachedContactsBean contactToChatWith = null;
    View attachmentView = null;
    public AttachmentLayout attachmentLayout;
    RelativeLayout attachmentContainerLayout;
    ChatFragment chatFragment = null;

    public StartCallUtility mStartCallUtility;
    private ChatCursorLoader chatCursorLoader;

    public ChatFragment getChatFragment() {
        return this.chatFragment;
    }

    protected boolean mShowingBack = false;

    protected Handler mHandler = new Handler();

    String audioFfileName;
    /**
     * Compared case-insensitively against "Y" by isStartedByIncomingCall; null means not started
     * by an incoming call.
     */
    String startedByIncomingcall = null;

    public boolean isStartedByIncomingCall(){
        if(startedByIncomingcall!=null&&startedByIncomingcall.equalsIgnoreCase("Y"))
            return true;
        return false;
    }


    public CachedContactsBean getContactToChatWith() {
        return contactToChatWith;
    }

    public ChatCursorLoader getChatCursorLoader() {
        return chatCursorLoader;
    }

    public void setChatCursorLoader(ChatCursorLoader chatCursorLoaderR) {
        this.chatCursorLoader = chatCursorLoaderR;
    }

    /**
     * Needs both attachmentContainerLayout and attachmentLayout to be set; the container is made
     * invisible and the attachment view is detached from it.
     */
    public void hideAttachment() {
        attachmentContainerLayout.setVisibility(View.INVISIBLE);
        attachmentContainerLayout.removeView(attachmentLayout.getView());
    }

    /**
     * Each branch requires every returned result to be PERMISSION_GRANTED before acting. The loops
     * index grantResults by the position in permissions, so the two arrays are expected to have
     * equal length.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Permissions.AUDIO_RECORDING_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            boolean granted = grantResults.length > 0;
            // Empty result arrays, as on a cancelled request, leave granted false, so
            // recording does not start.
            for (int k = 0; k < permissions.length; k++) {
                String permission = permissions[k];
                int res = grantResults[k];
                if (res != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                AudioRecording.getInstance().startRealRecording(audioFfileName, this);
            }
        } else if (requestCode == Permissions.AUDIO_CALL_PERMISSION) {
            // Same rule as recording: empty results mean not granted, so no free call is started.
            boolean permission = grantResults.length > 0;
            for (int k = 0; k < permissions.length; k++) {
                if (grantResults[k] != PackageManager.PERMISSION_GRANTED) {
                    permission = false;
                    break;
                }
            }
            if (permission)
                chatFragment.startFreeCall();
        } else if (requestCode == Permissions.VIDEO_CALL_PERMISSION) {
            boolean permission = grantResults.length > 0;
            for (int k = 0; k < permissions.length; k++) {
                if (grantResults[k] != PackageManager.PERMISSION_GRANTED) {
                    permission = false;
                    break;
                }
            }
            if (permission)
                chatFragment.startFreeVideoCall();
        } else if (attachmentLayout != null && requestCode == R.id.attach_gallery_layout || requestCode == R.id.attach_takephoto_layout
                || requestCode == R.id.attach_video_layout || requestCode == R.id.attach_file_layout || requestCode == R.id.attach_audio_layout || requestCode == R.id.attach_location_layout
                || requestCode == R.id.attach_contact_layout || requestCode == R.id.attach_back_layout) {
            // This branch starts from true, so empty result arrays still lead to processing the
            // attachment option whose layout id was used as the request code.
            boolean permission = true;
            for (int k = 0; k < permissions.length; k++) {
                if (grantResults[k] != PackageManager.PERMISSION_GRANTED) {
                    permission = false;
                    break;
                }
            }
            if (permission)
                AttachmentLayout.ProcessAttachmentSelection(chatFragment, requestCode);
        }
    }

    /**
     * Builds the query for all messages of the current contact's room, identified by its
     * normalized phone number. Requires contactToChatWith to be set.
     */
    public String getChatRoomQuery() {
        String strSQL = "";
        String orderBy = "";
        // Only contact classes 3 and 1 get ordering by message_utc_date; for other classes SQLite
        // returns rows in no guaranteed order.
        if (this.contactToChatWith.getContactClass() == 3 || this.contactToChatWith.getContactClass() == 1) {
            orderBy = " ORDER BY message_utc_date";


        }
        // escape single quotes so the room id stays inside the SQL string literal
        String roomId = this.contactToChatWith.getNormalizedPhoneNumber();
        if (roomId != null) {
            roomId = roomId.replace("'", "''");
        }
        // Example: room id O'Neil becomes 'O''Neil' in the WHERE clause.
        strSQL = "SELECT chatroom._id, chatroom.room_id, chatroom.message_id, chatroom.media_type, chatroom.message_text, chatroom.local_message_information, "
                + "chatroom.message_date, chatroom.message_utc_date, chatroom.dest_type, chatroom.message_status, chatroom.message_from, "
                + "chatroom.message_layout_direction, chatroom.message_star, chatroom.message_unread_Shown, chatroom.message_from_profile_name "
                + "FROM chatroom WHERE chatroom.room_id = '" + roomId + "'" + orderBy;

        return strSQL;
    }

    /**
     * Starred messages across every room, not just the current contact, oldest UTC date first.
     */
    public String getStaredMessagesChatRoomQuery() {
        String strSQL = "";
        String orderBy = "";

        orderBy = " ORDER BY message_utc_date ASC";

        strSQL = "SELECT chatroom._id, chatroom.room_id, chatroom.message_id, chatroom.media_type, chatroom.message_text, chatroom.local_message_information, "
                + "chatroom.message_date, chatroom.message_utc_date, chatroom.dest_type, chatroom.message_status, chatroom.message_from, "
                + "chatroom.message_layout_direction, chatroom.message_star, chatroom.message_unread_Shown, chatroom.message_from_profile_name "
                + "FROM chatroom WHERE chatroom.message_star = 1" + orderBy;

        return strSQL;
    }

    /**
     * Case of the LIKE match follows SQLite's default LIKE rules. Only rows with media_type 11 or
     * lower are returned, oldest first.
     */
    public String getSearchAllMessagesChatRoomQuery(String strKeyword) {
        String strSQL = "";
        String orderBy = "";

        orderBy = " ORDER BY message_utc_date ASC";

        // escape single quotes so the keyword stays inside the SQL string literal
        String keyword = strKeyword == null ? null : strKeyword.replace("'", "''");

        // Example: keyword it's becomes LIKE '%it''s%'.
        strSQL = "SELECT chatroom._id, chatroom.room_id, chatroom.message_id, chatroom.media_type, chatroom.message_text, chatroom.local_message_information, "
                + "chatroom.message_date, chatroom.message_utc_date, chatroom.dest_type, chatroom.message_status, chatroom.message_from, "
                + "chatroom.message_layout_direction, chatroom.message_star, chatroom.message_unread_Shown, chatroom.message_from_profile_name "
                + "FROM chatroom WHERE chatroom.message_text like "  + "'%" + keyword + "%' AND chatroom.media_type <= 11"+ orderBy;
        return strSQL;
    }

    /**
     * Toggles between the chat and the calling screen. When the back side is shown, it pops the
     * back stack, shows the action bar and returns null. Otherwise it hides the action bar,
     * configures a calling fragment with the contact, the incoming-call flag and the video flag,
     * and swaps it in.
     */
    @SuppressLint("NewApi")
    public CallingFragment flipFragment(int incomingcall, int isVideoCall) {
        // This branch does not reset mShowingBack.
        if (mShowingBack) {
            getFragmentManager().popBackStack();
            getSupportActionBar().show();
            return null;
        }

        getSupportActionBar().hide();
        // Flip to the back.
        mShowingBack = true;

        // Create and commit a new fragment transaction that adds the fragment
        // for the back of
        // the card, uses custom animations, and is part of the fragment manager's
        // back stack.
        if (!chatFragment.getCallingState()||callingFragment==null)
        callingFragment = new CallingFragment();
        // Arguments are set on every flip, so a reused fragment also receives the current
        // incomingcall and isVideoCall values.
        callingFragment.SetArguments(this.contactToChatWith,incomingcall,this.chatFragment,isVideoCall);
        // Adding to the back stack lets system Back reverse the swap using the two card_flip_left
        // animators.
        getFragmentManager()
                .beginTransaction()

                // Replace the default fragment animations with animator resources
                // representing
                // rotations when switching to the back of the card, as well as animator
                // resources representing rotations when flipping back to the front
                // (e.g. when
                // the system Back button is pressed).
                .setCustomAnimations(R.animator.card_flip_right_in,
                        R.animator.card_flip_right_out, R.animator.card_flip_left_in,
                        R.animator.card_flip_left_out)


                // Replace any fragments currently in the container view with the
                // calling fragment.
                .replace(R.id.container, callingFragment)

                .addToBackStack(null).commit();
        // Posting defers the menu rebuild to a later turn of the main looper, after this method
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });

        return callingFragment;
    }


}
