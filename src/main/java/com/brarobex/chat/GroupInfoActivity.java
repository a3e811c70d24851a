/*
 * Shows and edits the details of one group or broadcast, picked by the groupId, contactClass and
 * BROADCAST extras. onCreate loads the cached contact row, chat room info and a member cursor for
 * that id, then sets up the collapsing header, the mute switch, the picture and the action button
 * according to whether the user owns the group. Picture changes go through a chain of activity
 * results: chooser, then crop, then updateGroupInfo. Renames and member additions also come back
 * through onActivityResult and then call the server on a background AsyncTask before writing the
 * local database. finish() hands flags for picture, member, name and delete changes back to the
 * caller.
 */
package com.brarobex.chat;

import anas.chat.client.ChatWebServiceClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.As7ab.R;
import com.brarobex.ChooseAppToGetImageDialog;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.CreateProfileActivity;
import com.brarobex.contacts.ChatInfoContactDialog;
import com.brarobex.contacts.ChatMenu;
import com.brarobex.contacts.ChooseContactsUsingCheckBoxActivity;
import com.controller.NotificationsProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomInformationBean;
import com.model.ContactNotification;
import com.model.GroupMember;
import com.velverex.CustomNotificationsSetting;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;
import com.util.Utilities;
import com.util.serverconnections.CreateProfileRequest;
import com.util.serverconnections.group.AddBroadcastContact;
import com.util.serverconnections.group.AddGroupContact;
import com.util.serverconnections.group.DeleteBroadcastRequest;
import com.util.serverconnections.group.DeleteGroupContactRequest;
import com.views.CollapsingToolbarSubtitleHeader;
import com.views.ScaleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing OnOffsetChangedListener lets the app bar report each scroll step to
 * onOffsetChanged, which swaps the collapsed and expanded headers.
 */
public class GroupInfoActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    

    /**
     * True while the toolbar header is hidden. It starts false, so the first offset short of full
     * collapse hides the toolbar header and flips this flag.
     */
    private boolean isHideToolbarView = false;
    @BindView(R.id.toolbar_header_view)
    CollapsingToolbarSubtitleHeader toolbarHeaderView;
    @BindView(R.id.float_header_view)
    CollapsingToolbarSubtitleHeader floatHeaderView;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    /**
     * Lower and upper height bounds passed to Utilities.setListViewHeightBasedOnChildren each time
     * the member list is filled or refreshed.
     */
    int listViewMinHeight = 0;
    int listViewMaxHeight = 800;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Not bound by ButterKnife; onCreate looks it up with findViewById.
     */
    ListView contactsListView;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private static final int DELETE_IMAGE_PROFILE = 4;
    private static final int CHANGE_GROUP_NAME = 5;
    private static final int PICK_GROUP_CONTACTS = 6;
    /**
     * Id of the group or broadcast taken from the extras. It is the key for every DAO lookup here
     * and is sent as the phone number in UpdateGroupProfilePhoto.
     */
    String groupId;
    /**
     * Name of the file that doCrop asks the crop step to write and that the CROP_FROM_CAMERA case
     * reads back from selectedImagePath.
     */
    private static final String profileImagename = "groupImage.bmp";
    /**
     * Static, so its value is shared across instances. It carries the picked image URI from the
     * PICK_FROM_FILE result to the CROP_FROM_CAMERA result, where that file is deleted.
     */
    private static Uri mImageCaptureUri;
    private ScaleImageView mImageView;
    /**
     * Private app directory named by imageDir, set in onCreate; getDir creates it when it is
     * missing.
     */
    private File selectedImagePath;
    /**
     * The "add members" row inflated from group_info_footer. It is added as a list header only for
     * group owners and for broadcasts, and tapping it opens the contact chooser.
     */
    private View header;
    private MyCursorAdapter myAdapter;
    
    /**
     * Set in onCreate when the user's own member row has member type 1. It gates the name editing,
     * the picture picker, the toolbar edit button and the owner flag given to the member dialog.
     */
    private boolean IAmOwner = false;
    /**
     * These four flags are written into the result intent by finish(), so the caller learns what
     * changed.
     */
    private boolean changePic = false;
    private boolean changeContact = false;
    private boolean deleteGroup = false;
    private boolean changeGroupname = false;

    private String imageDir = "imageDir";

    
    /**
     * Member count label. onCreate sets it, and bindView sets it again on every row bind, so it
     * follows cursor swaps.
     */
    TextView numberOfContactsInGroupTv;

    
    @BindView(R.id.editGroupNameToolbar)
    ImageButton editGroupNameToolbarButton;
    /**
     * Cached contact row for groupId. Its display name is changed in memory on rename, and
     * updateGroupInfo reads that name when it calls the server.
     */
    CachedContactsBean groupBean;
    
    /**
     * Whether the group has a picture. It decides between the picker and the full-screen view, and
     * updateGroupInfo sets it from whether bytes were sent.
     */
    private boolean hasImage = false;

    ChatRoomInformationBean chatRoomInfoBean;
    
    @BindView(R.id.editGroupName)
    ImageButton editGroupNameButton;

    
    RelativeLayout customNotificationLayout;
    
    /**
     * Kept as a field so the ChatMenu delegate can detach and reattach it around setChecked calls.
     */
    CompoundButton.OnCheckedChangeListener muteChangeListener;
    /**
     * Taken from the extras and passed to GroupChatHelper when the current members are gathered
     * for the chooser.
     */
    int contactClass;
    // to check if this broadcast or group
    boolean isBroadcast;

    /**
     * Shared by both background tasks. Each shows it before starting and dismisses and nulls it in
     * onPostExecute.
     */
    ProgressDialog connectToServerProgressDialog = null;
    
    /**
     * Header subtitle. It stays empty unless the contact class is 1 or 2, in which case onCreate
     * builds it from the room's creation date.
     */
    String creationDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collapsing_toolbar_group_info);

        // Locks the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final PresistanceStore historyPresistanceStore = new PresistanceStore(this);
        // Must run before any @BindView field is used; the next line already uses
        // collapsingToolbarLayout.
        ButterKnife.bind(this);
        // The header views show the name, so the collapsing layout's own title is set to a blank
        // space.
        collapsingToolbarLayout.setTitle(" ");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // From here on, onOffsetChanged runs as the app bar scrolls.
        appBarLayout.addOnOffsetChangedListener(this);

        // Without extras, groupId stays null, contactClass stays 0 and isBroadcast stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = (String) getIntent().getExtras().get("groupId");
            contactClass = getIntent().getExtras().getInt("contactClass");
            isBroadcast = extras.getBoolean("BROADCAST", false);

        }

        contactsListView = (ListView) findViewById(R.id.contacts_in_group_list);
        groupBean = CachedContactsDAO.getContactInfo(this, groupId);

        chatRoomInfoBean = ChatRoomInformationDAO.getChatByRoomId(groupId, this);
        
        // First bound with an empty creationDate; bound again below once the date has been
        // formatted.
        toolbarHeaderView.bindTo(groupBean.getDisplayName(), creationDate);
        floatHeaderView.bindTo(groupBean.getDisplayName(), creationDate);

        
        // Mute state is read from whether a ContactNotification row exists for this id. A row
        // means the switch is on, and no row means it is off.
        ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(groupId, AnasSQLiteHelper.getAnasSql(this));

        
        final SwitchCompat muteSwitch = (SwitchCompat) findViewById(R.id.mute_notification_switch);
        // Set before the listener is attached further down, so this first setChecked does not
        // reach ChatMenu.
        if (contactNotification == null) {
            muteSwitch.setChecked(false);
        } else {
            muteSwitch.setChecked(true);
        }

        
        // Opens the custom notification settings. onResume calls showCustomNotificationSubTitle
        // again, so the subtitle picks up changes made there.
        customNotificationLayout = (RelativeLayout) findViewById(R.id.custom_notification_layout);
        customNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomNotification();
            }
        });
        showCustomNotificationSubTitle();

        
        // The blocked flag is passed as 1 or 0.
        final ChatMenu chatMenu = new ChatMenu(this, groupId, groupBean.getContactClass(), groupBean.getContactType(), groupBean.isBlocked() ? 1 : 0,
                groupBean.getDisplayName());

        final Context context = this;
        // Only muteNotification does anything in this delegate. After the menu has changed the
        // mute state, it reads the row again and sets the switch to match, detaching the listener
        // so setChecked does not call the menu a second time.
        chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {
            @Override
            public void muteNotification() {
                ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(groupId, AnasSQLiteHelper.getAnasSql(context));
                if (contactNotification == null) {
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(false);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);
                } else {
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(true);
                    muteSwitch.setOnCheckedChangeListener(muteChangeListener);

                }
            }

            @Override
            public void ClearConversation() {
            }

            @Override
            public void DeleteConversation() {
            }

            @Override
            public void Search() {
            }

            @Override
            public void Block(boolean block) {
            }

            @Override
            public void resetStarAll() {

            }

        });
        
        // Worked case: an unmuted switch is tapped, so isChecked is true. The switch is put back
        // to false, then chatMenu.muteNotification runs, and only the delegate's reread turns the
        // switch on if a notification row now exists.
        muteChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // undo the toggle; the menu sets the real state through its delegate
                muteSwitch.setOnCheckedChangeListener(null);
                muteSwitch.setChecked(!isChecked);
                muteSwitch.setOnCheckedChangeListener(this);

                chatMenu.muteNotification();

            }
        };
        muteSwitch.setOnCheckedChangeListener(muteChangeListener);

        // Tapping the image goes to DisplayGroupImage, which picks the chooser, the full-screen
        // editor or the viewer.
        mImageView = (ScaleImageView) findViewById(R.id.groupProfileImage);
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayGroupImage(v);
            }
        });
        // Broadcasts always show the broadcast avatar, and the stored picture below is skipped for
        // them.
        if (isBroadcast) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.broadcast_avatar));
        }

        // profile image
        if (!isBroadcast && groupBean != null && groupBean.getPicture() != null && groupBean.getPicture().length > 0) {
            // hasImage follows whether stored bytes exist, not whether decoding gave a bitmap.
            Bitmap bitmap = ProfileImageUtil.loadImageFromByteArray(groupBean.getPicture());
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
            hasImage = true;
        }

        // Only contact classes 1 and 2 get a creation date. It is formatted as hour:minute, then
        // month/day/year, prefixed by the Created string.
        if (groupBean.getContactClass() == 1 || groupBean.getContactClass() == 2) {
            // to set created date
            Date d = new Date(chatRoomInfoBean.getCreationDate().getTime());
            SimpleDateFormat sd = new SimpleDateFormat("HH:mm, MM/dd/yyyy");
            String strdate = sd.format(d);

            creationDate = getResources().getString(R.string.Created) + " " + strdate;
            toolbarHeaderView.bindTo(groupBean.getDisplayName(), creationDate);
            floatHeaderView.bindTo(groupBean.getDisplayName(), creationDate);

        }

        // A group lists every member, including the user. A broadcast lists every member except
        // the user.
        Cursor cursor;

        if (!isBroadcast) {
            cursor = GroupMembersDAO.getAllGroupMembersCursor(this, groupId);
        } else {
            cursor = BroadcastMembersDAO.getAllBroadcastMembersCursorExceptMe(this, groupId);
        }

        numberOfContactsInGroupTv = (TextView) findViewById(R.id.number_contacts_in_group_list);
        // The count comes from the cursor rows, so the header row added to the list view is not
        // counted. A trailing space follows the number.
        numberOfContactsInGroupTv.setText(String.valueOf(cursor.getCount()) + " ");

        myAdapter = new MyCursorAdapter(this, cursor);

        contactsListView.setAdapter(myAdapter);

        // Sizes the list to its rows, clamped to the min and max fields.
        Utilities.setListViewHeightBasedOnChildren(contactsListView, listViewMaxHeight, listViewMinHeight);

        selectedImagePath = new ContextWrapper(getApplicationContext()).getDir(imageDir, Context.MODE_PRIVATE);

        // This one button is relabelled below as exit group, delete group or delete broadcast,
        // each with its own click action.
        final Button addBtn = (Button) findViewById(R.id.btn_delete_group);

        if (!isBroadcast) {
            // Finds the user's own membership row by their international phone number; it is null
            // if the user is not listed.
            GroupMember member = GroupMembersDAO.getGroupMember(groupId, historyPresistanceStore.getInternationalPhoneNumber(), this);

            // Member type 1 makes the user the owner, and only then is the "add members" header
            // attached. Everyone else loses both edit-name buttons.
            if (member != null && member.getMemberType() == 1) {
                IAmOwner = true;

                header = getLayoutInflater().inflate(R.layout.group_info_footer, null);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchChooseContactsWithData();
                    }
                });
                contactsListView.addHeaderView(header);
            } else {
                IAmOwner = false;
                editGroupNameButton.setVisibility(View.GONE);
                editGroupNameToolbarButton.setVisibility(View.GONE);
            }
            // this is a group
            if (member != null && member.getStatus() != 2) {

                addBtn.setText(getResources().getString(R.string.exit_group));
                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitGroup(groupBean.getDisplayName());
                    }
                });
            } else {
                contactsListView.removeHeaderView(header);
                addBtn.setText(getResources().getString(R.string.delete_group));

                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayDialogDeleteGroup(getResources().getString(R.string.delete) + " \"" + groupBean.getDisplayName() + "\" " +
                                getResources().getString(R.string.group));
                    }
                });
            }
        } else {
            // Broadcasts always get the add header and a delete-broadcast button. The toolbar edit
            // button stays hidden here, and onOffsetChanged only shows it when IAmOwner is set,
            // which it never is for a broadcast.
            header = getLayoutInflater().inflate(R.layout.group_info_footer, null);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchChooseContactsWithData();
                }
            });
            contactsListView.addHeaderView(header);

            addBtn.setText(getResources().getString(R.string.delete_broadcast));
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteBroadcastFromServer(groupBean.getDisplayName());
                }
            });
            editGroupNameButton.setVisibility(View.VISIBLE);
            editGroupNameToolbarButton.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onResume() {
        // Refreshes the subtitle after returning from the custom notification settings.
        super.onResume();
        showCustomNotificationSubTitle();
    }

    /**
     * Reads a per-conversation boolean stored under "custom_conversation_tone" plus groupId in the
     * default SharedPreferences. INVISIBLE rather than GONE keeps the row's layout space.
     */
    void showCustomNotificationSubTitle() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isCustomNotification = sharedPreferences.getBoolean("custom_conversation_tone" + groupId, false);

        TextView customNotificationSubtitle = (TextView) findViewById(R.id.custom_notification_subtitle);
        if (isCustomNotification) {
            customNotificationSubtitle.setVisibility(View.VISIBLE);
        } else {
            customNotificationSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the offset into a collapse fraction. With a scroll range of 300, an offset of -300
     * gives 1.0 (fully collapsed) and -150 gives 0.5. A range of 0 makes the float division
     * produce NaN or infinity; with NaN neither comparison below matches, so nothing changes.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        // The flag makes each branch run once per crossing, not on every scroll callback. Full
        // collapse shows the toolbar header; any smaller fraction hides it again. The toolbar edit
        // button follows it for owners only.
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);

            isHideToolbarView = !isHideToolbarView;

            if (IAmOwner) {
                editGroupNameToolbarButton.setVisibility(View.VISIBLE);
            }
        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);

            isHideToolbarView = !isHideToolbarView;
            if (IAmOwner) {
                editGroupNameToolbarButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or back. Only the positive button deletes,
     * and it does so locally and then closes the screen.
     */
    public void displayDialogDeleteGroup(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete Group
                        DeleteGroupAndFinish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Asks the server to remove the user's own number from the group. On success the button turns
     * into a delete-group button; on failure the button stays unchanged.
     */
    private void exitGroup(String groupName) {
        DeleteGroupContactRequest deleteGroupContactRequest = new DeleteGroupContactRequest(this);

        deleteGroupContactRequest.setDelegate(new DeleteGroupContactRequest.DeleteGroupContactDelegate() {
            @Override
            public void PostExecute(boolean success) {
                if (success) {
                    final Button exitGroupButton = (Button) findViewById(R.id.btn_delete_group);

                    exitGroupButton.setText(getResources().getString(R.string.delete_group));
                    exitGroupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayDialogDeleteGroup(getResources().getString(R.string.delete) + " \"" + groupBean.getDisplayName() +
                                    "\" " + getResources().getString(R.string.group));
                        }
                    });
                }
            }
        });

        PresistanceStore presistanceStore = new PresistanceStore(this);
        deleteGroupContactRequest.DeleteContact(this, groupId, presistanceStore.getInternationalPhoneNumber(), groupName);
    }

    /**
     * Removes the group only from the local database. The flag must be set before finish(),
     * because finish() reads it into the result.
     */
    private void DeleteGroupAndFinish() {
        GroupInfoActivity.deleteGroupFromDatabase(groupId, this);
        deleteGroup = true;
        finish();

    }

    /**
     * The broadcast is deleted on the server first. Only on success is deleteGroup set and the
     * screen closed; on failure the screen stays open.
     */
    void DeleteBroadcastFromServer(String broadcastName) {
        DeleteBroadcastRequest deleteBroadcastRequest = new DeleteBroadcastRequest(this);
        deleteBroadcastRequest.setDelegate(new DeleteBroadcastRequest.DeleteBroadcastDelegate() {
            @Override
            public void PostExecute(boolean success) {
                if (success) {
                    deleteGroup = true;
                    finish();
                }
            }
        });
        deleteBroadcastRequest.DeleteBroadcast(this, broadcastName, groupId);
    }

    /**
     * Static so it can be called without this screen. It removes the member rows, room info, chat
     * room and cached contact for the id.
     */
    public static void deleteGroupFromDatabase(String groupId, Context context) {
        GroupMembersDAO.deleteGroupMembers(groupId, context);
        ChatRoomInformationDAO.deleteChatRoom(groupId, context);
        ChatRoomDAO.deleteChatRoom(groupId, context);

        CachedContactsDAO.deleteCachedContact(groupId, AnasSQLiteHelper.getAnasSql(context));

    }

    /**
     * Same as deleteGroupFromDatabase, except it removes broadcast member rows instead of group
     * member rows.
     */
    public static void deleteBroadcastFromDatabase(String groupId, Context context) {
        BroadcastMembersDAO.deleteBroadcastMembers(groupId, context);
        ChatRoomInformationDAO.deleteChatRoom(groupId, context);
        ChatRoomDAO.deleteChatRoom(groupId, context);

        CachedContactsDAO.deleteCachedContact(groupId, AnasSQLiteHelper.getAnasSql(context));

    }

    /**
     * Only owners and broadcasts can open the rename screen. The new name comes back through the
     * CHANGE_GROUP_NAME case.
     */
    public void ChangeGroupName(View v) {
        if (IAmOwner || isBroadcast) {
            Intent intent = new Intent(GroupInfoActivity.this, ChangeNameActivity.class);
            intent.putExtra("groupName", groupBean.getDisplayName());
            startActivityForResult(intent, CHANGE_GROUP_NAME);
        }

    }

    /**
     * Every close made by this class goes through here, including the home button, so the caller
     * always receives all four change flags with RESULT_OK.
     */
    @Override
    public void finish() {
        Intent data = new Intent(); // to return data
        data.putExtra("change_pic", changePic);
        data.putExtra("change_contacts", changeContact);
        data.putExtra("delete_group", deleteGroup);
        data.putExtra("change_group_name", changeGroupname);

        setResult(Activity.RESULT_OK, data);

        super.finish();
    }

    /**
     * Broadcasts ignore taps. An owner with no picture gets the image chooser; an owner with a
     * picture gets the full-screen editor. Both use the PICK_FROM_FILE code, so either result
     * lands in the same case. A non-owner gets a toast or a read-only full-screen view.
     */
    public void DisplayGroupImage(View v) {
        if (isBroadcast) {
            return;
        }
        if (IAmOwner) {
            if (!hasImage) {
                Intent intent = new Intent(GroupInfoActivity.this, ChooseAppToGetImageDialog.class);
                intent.putExtra("HAS_IMAGE", hasImage);
                startActivityForResult(intent, PICK_FROM_FILE);
            } else {
                Intent intent = new Intent(GroupInfoActivity.this, GroupImageFullscreen.class);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, PICK_FROM_FILE);
            }
        } else {
            // Display image if there is one
            if (!hasImage) {
                Toast.makeText(GroupInfoActivity.this, "No Image is uploaded", Toast.LENGTH_SHORT).show();
            } else {
                FullScreenImage screenImage = new FullScreenImage(this, groupBean);
                screenImage.Show();
            }
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, is dropped before the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                Log.i("GroupInfo", "PICK_FROM_CAMERA");
                // Stores the URI so the CROP_FROM_CAMERA case can delete that file after
                // uploading.
                mImageCaptureUri = data.getData();
                doCrop(mImageCaptureUri);
                break;

            // Reads the cropped file written by doCrop and uploads it. It then deletes the source
            // image named by mImageCaptureUri, if one was kept and it still exists.
            case CROP_FROM_CAMERA:

                byte[] imageBytes = ProfileImageUtil.loadImageFromStorageAsByteArray(selectedImagePath, profileImagename);

                updateGroupInfo(imageBytes, false);

                if (mImageCaptureUri != null) {
                    File f = new File(mImageCaptureUri.getPath());
                    if (f.exists())
                        f.delete();
                }

                break;
            // A null URI here means the chooser or the editor asked to remove the picture;
            // otherwise the image is cropped.
            case PICK_FROM_FILE:
                mImageCaptureUri = data.getData();

                if (mImageCaptureUri != null) {
                    // On API 23 and above, the content is first copied to a file path built by
                    // MessageParser. A camera source is then deleted, and cropping runs on the
                    // copy; the copy's URI is kept, so the crop result deletes it. On older
                    // versions the URI is cleared, so the crop result deletes nothing.
                    if (Build.VERSION.SDK_INT >= 23) {

                        String photoPath = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
                        ProfileImageUtil.getFileUriFromContentUriForImage(this, mImageCaptureUri, photoPath);

                        boolean isCamera = data.getBooleanExtra("FromCamera", false);
                        if (isCamera) {
                            getContentResolver().delete(mImageCaptureUri, null, null);
                        }

                        mImageCaptureUri = Uri.fromFile(new File(photoPath));
                        doCrop(mImageCaptureUri);

                    } else {
                        doCrop(mImageCaptureUri);
                        mImageCaptureUri = null;
                    }
                } else {
                    // delete group picture

                    ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView, R.drawable.ic_stat_group);
                    // Sends null bytes so the server and the local cached row drop the picture;
                    // updateGroupInfo also clears hasImage.
                    updateGroupInfo(null, false);

                    hasImage = false;
                    ProfileImageUtil.setIcon(this, mImageView, null, 56, 56, 1,
                            0);

                }
                break;
            // Same removal as the null-URI branch above, but with the no-avatar drawable as the
            // placeholder.
            case DELETE_IMAGE_PROFILE:
                ProfileImageUtil.deleteProfileImage(selectedImagePath, profileImagename, mImageView,
                        R.drawable.noavatar92);

                updateGroupInfo(null, false);
                ProfileImageUtil.setIcon(this, mImageView, null, 56, 56, 1,
                        0);
                hasImage = false;

                break;

            case CHANGE_GROUP_NAME:
                if (data.getExtras() != null) {
                    // An unchanged name is ignored, so changeGroupname stays false.
                    if (!data.getExtras().getString("groupName").equals(groupBean.getDisplayName())) {
                        // Must happen before updateGroupInfo, whose background task reads the name
                        // from groupBean.
                        groupBean.setDisplayName(data.getExtras().getString("groupName"));
                        // A broadcast rename is only local: the headers and the cached contact row
                        // change, and there is no server call. A group rename goes to the server
                        // as a name-only update.
                        if (isBroadcast) {
                            toolbarHeaderView.bindTo(groupBean.getDisplayName(), creationDate);
                            floatHeaderView.bindTo(groupBean.getDisplayName(), creationDate);
                            CachedContactsDAO.updateDisplayName(groupId, groupBean.getDisplayName(),
                                    AnasSQLiteHelper.getAnasSql(this));
                        } else {
                            updateGroupInfo(null, true);
                            ProfileImageUtil.setIcon(this, mImageView, CachedContactsDAO.getContactInfo(this, groupId).getPicture(), 56, 56,
                                    1, 0);
                        }

                        changeGroupname = true;
                    }
                }

                break;

            case PICK_GROUP_CONTACTS:
                if (data != null) {
                    ArrayList<String> selectedContacts = data.getStringArrayListExtra("SELECTED_CONTACTS");

                    if (selectedContacts != null) {
                        // Offline selections are dropped with a toast. Online, changeContact is
                        // set before the request's outcome is known.
                        if (((MyApp) this.getApplicationContext()).isOnline(this)) {
                            changeContact = true;
                            sendAddGroupBroadcastContactsRequest(this, groupId, selectedContacts);

                        } else {
                            Toast.makeText(this, getResources().getString(R.string.title_no_connection),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }

                break;

        }

    }

    /**
     * Shows a blocking progress dialog, then adds the selected numbers on the server from a
     * background thread. A null reply means failure.
     */
    public void sendAddGroupBroadcastContactsRequest(final Context context,final String groupId,final ArrayList<String> selectedContactsPhoneNumbers) {

        connectToServerProgressDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.please_wait),
                context.getResources().getString(R.string.connecting),
                true);
        new AsyncTask<Void, Void, Object>() {


            @Override
            protected Object doInBackground(Void... params) {
                Object addObject;
                if (!isBroadcast) {
                    AddGroupContact addGroupContact = new AddGroupContact(context);
                    addObject = addGroupContact.addContacts(groupId, selectedContactsPhoneNumbers);

                } else {
                    AddBroadcastContact addBroadcastContact = new AddBroadcastContact(context);
                    addObject =addBroadcastContact.addContacts(groupId,selectedContactsPhoneNumbers);
                }
                return addObject;
            }

            @Override
            protected void onPostExecute(Object addObject) {
                if (connectToServerProgressDialog != null
                        && connectToServerProgressDialog.isShowing()) {
                    connectToServerProgressDialog.dismiss();
                    connectToServerProgressDialog = null;
                }
                // Only a non-null server reply writes the new members locally. changeCursor then
                // swaps in a fresh cursor, and CursorAdapter closes the old one, before the list
                // is resized.
                if (addObject != null) {
                    if (!isBroadcast) {
                        CreateGroup.AddGroupMembers(context, null,groupId, selectedContactsPhoneNumbers);
                        myAdapter.changeCursor(GroupMembersDAO.getAllGroupMembersCursor(context,groupId));

                        Utilities.setListViewHeightBasedOnChildren(contactsListView, listViewMaxHeight, listViewMinHeight);
                    } else {
                        CreateBroadcast.AddBroadcastMembers(context, null, groupId, selectedContactsPhoneNumbers);
                        // Refreshes with getAllBroadcastMembersCursor, the same query NotifyChange
                        // uses for broadcasts.
                        myAdapter.changeCursor(BroadcastMembersDAO.getAllBroadcastMembersCursor(context, groupId));

                        Utilities.setListViewHeightBasedOnChildren(contactsListView, listViewMaxHeight, listViewMinHeight);
                    }

                } else {
                    Toast.makeText(context,
                            getResources()
                                    .getString(
                                            R.string.failed_to_add_group_members),
                            Toast.LENGTH_LONG).show();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The server is called first, and the local database is written only when it replies. A
     * picture update stores both the name and the bytes. A name-only update stores the name and
     * adds a "group name changed" message to the chat room. onPostExecute then shows a toast
     * naming the failed operation, or refreshes the icon or the headers.
     */
    private void updateGroupInfo(final byte[] imageBytes,final boolean updateNameOnly) {


        connectToServerProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.please_wait),
                getResources().getString(R.string.connecting),
                true);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // isNew is false, so this is sent as an update to an existing profile.
                ChatWebServiceClient.UserProfileInfo updateUserResponse = UpdateGroupProfilePhoto(groupId, groupBean.getDisplayName(), imageBytes, GroupInfoActivity.this, false);
                if (updateUserResponse != null) {
                    if (!updateNameOnly) {
                        CachedContactsDAO.updateDisplayNameAndImage(groupId, groupBean.getDisplayName(), imageBytes, null,
                                AnasSQLiteHelper.getAnasSql(GroupInfoActivity.this));
                    } else {
                        CachedContactsDAO.updateDisplayName(groupId, groupBean.getDisplayName(), AnasSQLiteHelper.getAnasSql(GroupInfoActivity.this));

                        ChatRoomDAO.addChatRoom(NotificationsProcess.getchatRoomBeanContactMessage(GroupInfoActivity.this, groupId, getResources().getString(R.string.group_name_changed) + " " + groupBean.getDisplayName()), GroupInfoActivity.this, 2, false, null);
                    }
                    return "success";
                } else
                    return "ERROR";
            }

            protected void onPostExecute(final String response) {

                if (connectToServerProgressDialog != null
                        && connectToServerProgressDialog.isShowing()) {
                    connectToServerProgressDialog.dismiss();
                    connectToServerProgressDialog = null;
                }
                if (response.equalsIgnoreCase("ERROR")) {
                    if (!updateNameOnly)
                        Toast.makeText(
                                GroupInfoActivity.this,
                                GroupInfoActivity.this.getResources()
                                        .getString(
                                                R.string.FAILED_TO_UPDATE_GROUP_PHOTO),
                                Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(GroupInfoActivity.this, GroupInfoActivity.this.getResources().getString(R.string.FAILED_TO_UPDATE_GROUP_NAME), Toast.LENGTH_LONG).show();
                } else // success
                {
                    if (!updateNameOnly) {
                        ProfileImageUtil.setIcon(GroupInfoActivity.this, mImageView, imageBytes, 56, 56,
                                1, 0);
                    } else {
                        toolbarHeaderView.bindTo(groupBean.getDisplayName(), creationDate);
                        floatHeaderView.bindTo(groupBean.getDisplayName(), creationDate);

                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // These are set as soon as the request is launched, not when it succeeds. A rename
        // changes neither.
        if (!updateNameOnly) {
            changePic = true;
            hasImage = imageBytes != null;
        }
    }

    /**
     * Builds a UserProfileInfo for the group, with groupId in the phone number field and fixed id,
     * profile type and picture version values. It sends this with the session id and the user's
     * own number. The server reply is returned, or null when CreateProfile gives null.
     */
    public static ChatWebServiceClient.UserProfileInfo UpdateGroupProfilePhoto(String groupId,String displayName, final byte[] bitmapdata, Context context, boolean isNew) {
        PresistanceStore presistanceStore = new PresistanceStore(context);
        SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);

        ChatWebServiceClient.UserProfileInfo newPictureVersion = new ChatWebServiceClient.UserProfileInfo();

        newPictureVersion.setName(displayName);
        newPictureVersion.setId(-1L);
        newPictureVersion.setProfileType(1L);

        newPictureVersion.setPhoneNumber(groupId);
        newPictureVersion
                .setPictureVersion(1L);

        ChatWebServiceClient.UserProfileInfo updateUserResponse = CreateProfileRequest.CreateProfile(newPictureVersion, bitmapdata, sharedPresistanceStore.getSessionId(), presistanceStore.getInternationalPhoneNumber(), context, isNew);
        if (updateUserResponse == null) {
            return updateUserResponse;
        } else {
            return updateUserResponse;
        }

    }

    /**
     * Collects the current members' normalized numbers so the chooser opens with them preselected.
     * The cap shrinks by the member count: with 5 members, i ends at 5 and the maximum passed is
     * 999995.
     */
    private void launchChooseContactsWithData() {
        HashMap<String, CachedContactsBean> contacts = GroupChatHelper.getContactsinGroup(this, contactClass, groupId);

        String[] selectedContactsId = new String[contacts.size()];
        int i = 0;

        for (Map.Entry<String, CachedContactsBean> aCachedContact : contacts.entrySet()) {
            selectedContactsId[i] = aCachedContact.getValue().getNormalizedPhoneNumber();
            i++;
        }

        Bundle args = new Bundle();
        args.putStringArray("selectedContactsId", selectedContactsId);

        Intent intent = new Intent(this, ChooseContactsUsingCheckBoxActivity.class);
        intent.putExtra("minimumNumberOfSelectedContact", 0);
        intent.putExtra("maximumNumberOfSelectedContacts", 1000000 - i);
        intent.putExtras(args);
        startActivityForResult(intent, GroupInfoActivity.PICK_GROUP_CONTACTS);
    }


    /**
     * Queries the member list again, swaps the cursor and sets the adapter again so the list
     * redraws. changeContact is set so the caller is told members changed.
     */
    public void NotifyChange() {
        Cursor cursor;

        if (isBroadcast) {
            cursor = BroadcastMembersDAO.getAllBroadcastMembersCursor(this, groupId);
        } else {
            cursor = GroupMembersDAO.getAllGroupMembersCursor(this, groupId);
        }
        myAdapter.changeCursor(cursor);
        myAdapter.notifyDataSetChanged();
        contactsListView.setAdapter(myAdapter);

        changeContact = true;
        contactsListView.invalidate();
    }

    /**
     * The crop output goes to profileImagename inside imageDir. When ProfileImageUtil gives no
     * intent, no crop is started and no CROP_FROM_CAMERA result follows.
     */
    private void doCrop(Uri picUri) {
        Intent cropIntent = ProfileImageUtil.doCrop(this, picUri, CROP_FROM_CAMERA, imageDir, profileImagename, "originalGroupImage.bmp", 56, 56);
        if (cropIntent != null) {
            startActivityForResult(cropIntent, CROP_FROM_CAMERA);
        }
    }


    /**
     * Home closes through finish(), so the result flags are still sent. Every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    /**
     * The settings screen receives the group id under contactPhoneNumber, with isGroup set.
     */
    void showCustomNotification() {
        Intent customNotificationIntent = new Intent(this, CustomNotificationsSetting.class);
        customNotificationIntent.putExtra("contactPhoneNumber", groupId);
        customNotificationIntent.putExtra("isGroup", true);

        startActivity(customNotificationIntent);
    }

    /**
     * A non-static inner class, so rows can read isBroadcast, IAmOwner, groupId and the count
     * label of the enclosing activity.
     */
    public class MyCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;


        public MyCursorAdapter(Context context, Cursor cursor) {
            // autoRequery is false, so new data appears only when changeCursor is called.
            super(context, cursor, false);
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Resetting the count on each bind keeps the label right after changeCursor without a
            // separate update.
            numberOfContactsInGroupTv.setText(String.valueOf(cursor.getCount()) + " ");
            holder.textViewName.setVisibility(View.VISIBLE);

            holder.textViewGroupOwner.setVisibility(View.GONE);

            String normalizedPhoneNumber = cursor.getString(cursor.getColumnIndex("contact_phone_number"));

            // Looks up each row's number in the cached contacts. A null result leaves the number
            // as the displayed name and keeps the default icon.
            CachedContactsBean contactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(normalizedPhoneNumber, AnasSQLiteHelper.getAnasSql(context));

            if (contactsBean != null)
                ProfileImageUtil.setIcon(context, holder.icon, contactsBean.getPicture(), 56, 56,
                        0, contactsBean.getDefaultPictureID());

            holder.normalizedPhoneNumber = normalizedPhoneNumber;

            // It Is Me
            if (normalizedPhoneNumber.equalsIgnoreCase(new PresistanceStore(context).getInternationalPhoneNumber())) {
                holder.textViewName.setText(context.getResources().getString(
                        R.string.You));
                view.setOnClickListener(null);
                view.setClickable(false);

                ProfilePresistanceStore profilePresistanceStore = new ProfilePresistanceStore(context);
                // contactsBean can be null here; the status is then left blank.
                String status = contactsBean == null ? "" : profilePresistanceStore
                        .getProfileStatus(contactsBean.getProfileId());

                holder.textViewStatus.setText(status);
                ContextWrapper cw = new ContextWrapper(context);
                File dir = cw.getDir(CreateProfileActivity.imageDir, Context.MODE_PRIVATE);

                byte[] myProfileImage = ProfileImageUtil.loadImageFromStorageAsByteArray(dir, "profileImage1.bmp");

                ProfileImageUtil.setIcon(context, holder.icon, myProfileImage, 56, 56,
                        0, 0);

                if (!isBroadcast)
                    if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1) {

                        holder.textViewGroupOwner.setVisibility(View.VISIBLE);
                    }

            } else {
                // Other rows start with the raw number as the name and a blank status, and the
                // cached contact replaces both when present. In groups, contact_type 1 marks the
                // owner, both for the label and for the click dialog.
                boolean owner = false;
                String name = normalizedPhoneNumber;
                holder.textViewStatus.setText("");
                if (contactsBean != null) {
                    name = contactsBean.getDisplayName();
                    holder.textViewStatus.setText(contactsBean.getStatus());
                }
                if (!isBroadcast) {
                    if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1) {
                        owner = true;
                        holder.textViewGroupOwner.setVisibility(View.VISIBLE);

                    }
                }
                holder.textViewName.setText(name);
                // A new listener is made on every bind, since a recycled view may now show a
                // different member.
                view.setOnClickListener(new ListMemberClickListener(contactsBean, owner, normalizedPhoneNumber));
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with attachToRoot false, as the ListView attaches the row itself.
            View v = mInflater.inflate(R.layout.contact_row_group_info, parent, false);

            createHolder(cursor, v);
            return v;
        }

        /**
         * The owner label visibility set here comes from the row the view was first made for.
         * bindView sets it again on every bind, so recycled views stay correct.
         */
        private void createHolder(Cursor cursor, View v) {
            ViewHolder holder = new ViewHolder();
            holder.textViewName = (TextView) v.findViewById(R.id.textViewName);

            holder.textViewGroupOwner = (TextView) v.findViewById(R.id.textViewGroupOwner);

            if (!isBroadcast) {
                if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1) {

                    holder.textViewGroupOwner.setVisibility(View.VISIBLE);
                } else
                    holder.textViewGroupOwner.setVisibility(View.GONE);
            }
            holder.textViewStatus = (TextView) v.findViewById(R.id.textViewStatus);
            holder.icon = (ImageView) v.findViewById(R.id.contactProfileImageView);

            v.setTag(holder);
        }

        /**
         * Cached per row view through setTag, so bindView avoids repeated findViewById calls.
         */
        public class ViewHolder {


            String normalizedPhoneNumber;
            TextView textViewName;

            TextView textViewGroupOwner;

            TextView textViewStatus;

            ImageView icon;

        }

        /**
         * Opens the member details dialog for one row, carrying that member's cached contact,
         * owner flag and number.
         */
        private class ListMemberClickListener implements View.OnClickListener {
            CachedContactsBean cachedContactbean;
            boolean isOwner;
            String normalizedPhoneNumber;

            public ListMemberClickListener(CachedContactsBean cachedContactbean, boolean isOwner, String normalizedPhoneNumber) {
                this.cachedContactbean = cachedContactbean;
                this.isOwner = isOwner;
                this.normalizedPhoneNumber = normalizedPhoneNumber;
            }

            @Override
            public void onClick(View v) {
                boolean isContact = true;
                // A member with no cached row, or with a contact type other than 2, is replaced by
                // a bare bean holding only the number and is flagged as not a contact. The
                // replacement is stored in the field, so later taps reuse it.
                if (cachedContactbean == null || cachedContactbean.getContactType() != 2) {
                    isContact = false;
                    cachedContactbean = new CachedContactsBean();
                    cachedContactbean.setNormalizedPhoneNumber(normalizedPhoneNumber);

                }
                // The dialog gets the tapped member's owner flag, the user's IAmOwner, the group
                // id and this adapter. The mode argument is 1 for groups and 2 for broadcasts.
                if (!isBroadcast) {
                    ChatInfoContactDialog infoContactDialog = new ChatInfoContactDialog(GroupInfoActivity.this, cachedContactbean, isOwner, IAmOwner, groupId, MyCursorAdapter.this, 1, isContact);
                } else {
                    ChatInfoContactDialog infoContactDialog = new ChatInfoContactDialog(GroupInfoActivity.this, cachedContactbean, isOwner, IAmOwner, groupId, MyCursorAdapter.this, 2, isContact);
                }
            }

        }
    }

}
