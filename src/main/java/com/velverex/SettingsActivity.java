/*
 * Holds the app's settings screen and a set of static accessors that read and write the default
 * SharedPreferences with fixed keys and defaults. Notification getters first check a per-contact
 * flag stored under KEY_PREF_CUSTOM_CONVERSATION_TONE plus the number, and read a per-contact key
 * when it is set or a global key otherwise. On screens below extra-large, or before Honeycomb,
 * onPostCreate fills one pane from pref_main and sends changes to the two call and chat privacy
 * keys to SetPrivacySettings. Otherwise onBuildHeaders loads pref_headers, and the nested
 * PreferenceFragment classes each inflate one XML resource and copy the chosen list entry into a
 * title or summary. An AppCompatDelegate, created lazily, receives the activity's lifecycle and
 * content-view calls so this PreferenceActivity can show a support action bar.
 */
package com.velverex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.As7ab.R;
import com.brarobex.contacts.ChooseBlockedContacts;
import com.util.serverconnections.SetPrivacySettings;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Preference keys shared by the static accessors and the fragments below. The PIN and email
     * keys are written in this class only through setPin and setEmail.
     */
    public static final String KEY_PREF_PIN = "pref_pin_setting";
    public static final String KEY_PREF_EMAIL = "pref_pin_email";
    public static final String KEY_PREF_ENTER_KEY = "enter_key";

    public static final String KEY_PREF_CONVERSATION_TONE = "conversation_tone";
    /**
     * Used as a key prefix, not a whole key: appending a number gives that contact's override
     * flag. For example, number "555" is checked under "custom_conversation_tone555".
     */
    public static final String KEY_PREF_CUSTOM_CONVERSATION_TONE = "custom_conversation_tone";
    public static final String KEY_PREF_CONTACT_TONE = "contact_ringtone";

    public static final String KEY_PREF_WALLPAPER = "wallpaper";
    public static final String KEY_PREF_FONT_SIZE = "font_size";
    public static final String KEY_PREF_BACKUP_CHATS = "backup_chats";
    public static final String KEY_PREF_DELETE_CHATS = "delete_chats";
    public static final boolean LIVE_LOCATION_FEATURE_ENABLED = true;

    /**
     * ListPreference keeps its values as strings, so the size is parsed here. With nothing stored,
     * "14" is parsed to 14. A stored value that is not a decimal integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int getFontSize(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int fontSize = Integer.parseInt(mSharedPreferences.getString(KEY_PREF_FONT_SIZE, "14"));
        return fontSize;
    }

    /**
     * Returns "" when no PIN has been stored, so a PIN that was never set and one stored as ""
     * look the same to callers.
     */
    public static String getPin(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pin = mSharedPreferences.getString(KEY_PREF_PIN, "");
        return pin;
    }

    /**
     * Reads the locally stored call-privacy choice. When the key is absent, the
     * PrivacySetting.ANAS_FRINED constant is returned.
     */
    public static String getReceiveCall(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String privacy = mSharedPreferences.getString("privacy_receive_call", PrivacySetting.ANAS_FRINED);
        return privacy;
    }

    /**
     * Same lookup as getReceiveCall, but for the chat-privacy key.
     */
    public static String getReceiveChat(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String privacy = mSharedPreferences.getString("privacy_receive_chat", PrivacySetting.ANAS_FRINED);
        return privacy;
    }

    /**
     * commit() writes synchronously before it returns, so a getPin call made right after sees the
     * new value.
     */
    public static void setPin(Context context, String pinValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString(KEY_PREF_PIN, pinValue);
        mSharedPreferencesEditor.commit();
    }

    /**
     * Stores the given string under KEY_PREF_EMAIL and commits it synchronously, in the same way
     * as setPin.
     */
    public static void setEmail(Context context, String pinValue) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString(KEY_PREF_EMAIL, pinValue);
        mSharedPreferencesEditor.commit();
    }

    public static String getEmail(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String emailString = mSharedPreferences.getString(KEY_PREF_EMAIL, "");
        return emailString;
    }

    /**
     * Defaults to false, so the enter-key option stays off until the user turns it on.
     */
    public static boolean isEnterKeyOn(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(KEY_PREF_ENTER_KEY, false);
    }

    /**
     * Both tone flags default to true, so tones are on until the user turns them off.
     */
    public static boolean ConversationToneOn(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(KEY_PREF_CONVERSATION_TONE, true);
    }

    public static boolean ContactToneOn(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mSharedPreferences.getBoolean(KEY_PREF_CONTACT_TONE, true);
    }

    /**
     * Vibration mode as an int. With number "555" and "custom_conversation_tone555" true, it
     * parses "custom_vibrate_notification555". Otherwise it parses the global
     * "call_vibrate_notification". A missing key gives "0", so the result is 0.
     */
    public static int ViberStatus(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // If number is null, string concatenation builds the key "custom_conversation_tonenull",
        // and the flag is still read from that key.
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);

        int ViberStatus = 0;
        // The null test runs first, so a null number always takes the global branch, whatever the
        // flag read above holds.
        if (number != null && checkCustomTone)
            ViberStatus = Integer.parseInt(mSharedPreferences.getString("custom_vibrate_notification" + number, "0"));
        else
            ViberStatus = Integer.parseInt(mSharedPreferences.getString("call_vibrate_notification", "0"));
        return ViberStatus;
    }

    /**
     * Same override rule as ViberStatus. The fallback here is "group_vibrate_notification", the
     * key that NotificationsSettingFragment edits as its group vibrate list.
     */
    public static int GroupViberStatus(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);

        int ViberStatus = 0;
        if (number != null && checkCustomTone)
            ViberStatus = Integer.parseInt(mSharedPreferences.getString("custom_vibrate_notification" + number, "0"));
        else
            ViberStatus = Integer.parseInt(mSharedPreferences.getString("group_vibrate_notification", "0"));
        return ViberStatus;
    }

    /**
     * Light setting as an int, parsed from a string. The per-contact key wins only when the number
     * is non-null and its flag is set. The fallback "light_notification" is the key of the message
     * light list in NotificationsSettingFragment. A value that is not numeric throws
     * NumberFormatException.
     */
    public static int LightColor(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);
        int LightColorValue = 0;
        if (number != null && checkCustomTone)
            LightColorValue = Integer.parseInt(mSharedPreferences.getString("custom_light_notification" + number, "0"));
        else
            LightColorValue = Integer.parseInt(mSharedPreferences.getString("light_notification", "0"));
        return LightColorValue;
    }

    /**
     * Group counterpart of LightColor. It uses the same per-contact key, but falls back to
     * "group_light_notification".
     */
    public static int GroupLightColor(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);
        int LightColorValue = 0;
        if (number != null && checkCustomTone)
            LightColorValue = Integer.parseInt(mSharedPreferences.getString("custom_light_notification" + number, "0"));
        else
            LightColorValue = Integer.parseInt(mSharedPreferences.getString("group_light_notification", "0"));
        return LightColorValue;
    }

    /**
     * Returns the stored tone string as it is, or null when the chosen key is absent. Unlike
     * RingToneUri, no system default is substituted, so callers must handle null.
     */
    public static String NotificationToneUri(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);

        String toneValue = null;
        if (number != null && checkCustomTone)
            toneValue = mSharedPreferences.getString("custom_notifications_tone" + number, toneValue);
        else
            toneValue = mSharedPreferences.getString("notifications_tone", toneValue);
        return toneValue;
    }

    /**
     * Group counterpart of NotificationToneUri. It falls back to "group_notifications_tone" and
     * can also return null.
     */
    public static String GroupNotificationToneUri(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);

        String toneValue = null;
        if (number != null && checkCustomTone)
            toneValue = mSharedPreferences.getString("custom_notifications_tone" + number, toneValue);
        else
            toneValue = mSharedPreferences.getString("group_notifications_tone", toneValue);
        return toneValue;
    }

    /**
     * Both branches fall back to RingtoneManager's default ringtone URI when the chosen key is
     * absent. Otherwise the stored string is parsed with Uri.parse. For example, a contact whose
     * flag is set but who has no custom tone still gets the device default.
     */
    public static Uri RingToneUri(Context mContext, String number) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean checkCustomTone = mSharedPreferences.getBoolean(SettingsActivity.KEY_PREF_CUSTOM_CONVERSATION_TONE + number, false);

        if (number != null && checkCustomTone) {
            String toneValue = mSharedPreferences.getString("custom_call_notifications_tone" + number, null);
            if (toneValue == null)
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            return Uri.parse(toneValue);
        } else {
            String toneValue = mSharedPreferences.getString("call_notifications_tone", null);
            if (toneValue == null)
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            return Uri.parse(toneValue);
        }
    }

    /**
     * This accessor and the eleven after it cover four media kinds on three network types, twelve
     * in all. Each reads one boolean that defaults to false, so no media kind auto-downloads until
     * its switch is on.
     */
    public static boolean DownloadPhotoOnMobileData(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_mobile_data_photo", false);
    }

    public static boolean DownloadVideoOnMobileData(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_mobile_data_video", false);
    }

    public static boolean DownloadAudioOnMobileData(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_mobile_data_audio", false);
    }

    public static boolean DownloadDocOnMobileData(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_mobile_data_doc", false);
    }

    /**
     * Wi-Fi keys use the "pref_connected_wifi_" prefix, while the mobile-data and roaming keys
     * start with "pref_media_".
     */
    public static boolean DownloadPhotoOnWiFi(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_connected_wifi_photo", false);
    }

    public static boolean DownloadVideoOnWiFi(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_connected_wifi_video", false);
    }

    public static boolean DownloadAudioOnWiFi(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_connected_wifi_audio", false);
    }

    public static boolean DownloadDocOnWiFi(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_connected_wifi_doc", false);
    }

    public static boolean DownloadPhotoOnRoaming(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_roaming_photo", false);
    }

    public static boolean DownloadVideoOnRoaming(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_roaming_video", false);
    }

    public static boolean DownloadAudioOnRoaming(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_roaming_audio", false);
    }

    public static boolean DownloadDocOnRoaming(Context mContext) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPreferences.getBoolean("pref_media_roaming_doc", false);
    }

    /**
     * Saves the wallpaper path with a synchronous commit. GetWallpaperPath returns null until a
     * path has been stored.
     */
    public static void SetWallpaperPath(Context context, String path) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString(KEY_PREF_WALLPAPER, path);
        mSharedPreferencesEditor.commit();
    }

    public static String GetWallpaperPath(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String WallpaperPath = mSharedPreferences.getString(KEY_PREF_WALLPAPER, null);
        return WallpaperPath;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    /**
     * Only inflates pref_account. No listeners are attached, so its preferences behave as the XML
     * defines them.
     */
    public static class AccountSettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
        }

    }

    /**
     * Chat settings page: it routes clicks on the wallpaper, backup and delete entries, and
     * font-size changes, to the listener methods below.
     */
    public static class ChatSettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        Preference WallpaperPreference;
        Preference BackupAllChatsPreference, DeleteAllChatsPreference;
        ListPreference FontSize;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before init, because findPreference can only find keys
            // that pref_chat has already added.
            addPreferencesFromResource(R.xml.pref_chat);
            init();
        }

        private void init() {
            // findPreference returns null when a key is missing from pref_chat, and the listener
            // calls below would then throw a NullPointerException. Each key must exist in that
            // XML.
            WallpaperPreference = (Preference) findPreference(KEY_PREF_WALLPAPER);
            BackupAllChatsPreference = (Preference) findPreference(KEY_PREF_BACKUP_CHATS);
            DeleteAllChatsPreference = (Preference) findPreference(KEY_PREF_DELETE_CHATS);
            FontSize = (ListPreference) findPreference(KEY_PREF_FONT_SIZE);

            WallpaperPreference.setOnPreferenceClickListener(this);
            BackupAllChatsPreference.setOnPreferenceClickListener(this);
            DeleteAllChatsPreference.setOnPreferenceClickListener(this);
            FontSize.setOnPreferenceChangeListener(this);

            // Calls the change handler directly once, so the title shows the stored size when the
            // page opens. When nothing is stored, "1" is passed. If that value is not among the
            // list's values, findIndexOfValue gives -1 and the title ends with the Small string.
            onPreferenceChange(FontSize, PreferenceManager.getDefaultSharedPreferences(FontSize.getContext()).getString(FontSize.getKey(), "1"));
        }

        private void SetWallpaperImagePrefernce(String path) {
            this.WallpaperPreference.setDefaultValue(path);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public Preference getWallpaperPreference() {
            return WallpaperPreference;
        }

        public void setWallpaperPreference(Preference imagePreference) {
            this.WallpaperPreference = imagePreference;
        }

        /**
         * Dispatches on the preference key. Returning false leaves the click unconsumed, so the
         * Preference's own handling still runs. The wallpaper key has no branch and goes straight
         * to that return.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().contentEquals(KEY_PREF_BACKUP_CHATS)) {

            } else if (preference.getKey().contentEquals(KEY_PREF_DELETE_CHATS)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The confirmation text comes from resources, with "?" appended.
                builder.setMessage(getResources().getString(R.string.delete_conversations_confirmation) + "?");
                builder.setNegativeButton(getActivity().getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();


            }

            return false;
        }

        /**
         * Casts to ListPreference, which holds because init registers this listener only on
         * FontSize. The title becomes the font-size label plus the chosen entry, or the Small
         * string when the value is not in the list. Returning true lets the preference save the
         * new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            if (preference.getKey().contentEquals(KEY_PREF_FONT_SIZE)) {
                preference.setTitle(getString(R.string.pref_title_font_size) + (index >= 0 ? listPreference.getEntries()[index] : getString(R.string.Small)));
            }
            return true;
        }

    }

    /**
     * Contacts page: it handles clicks on two entries, sharing the app and opening the
     * blocked-contacts picker.
     */
    public static class ContactsSettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        Preference TellAFriend, BlockedContacts;

        private final String KEY_PREF_TELL_A_FRIEND = "tell_a_friend";
        private final String KEY_PREF_BLOCKED_CONTACTS = "blocked_contacts";

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_contacts);
            init();
        }

        private void init() {
            TellAFriend = (Preference) findPreference(KEY_PREF_TELL_A_FRIEND);
            BlockedContacts = (Preference) findPreference(KEY_PREF_BLOCKED_CONTACTS);

            TellAFriend.setOnPreferenceClickListener(this);
            BlockedContacts.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Builds an ACTION_SEND intent with plain text from the ShareViaText string and shows
            // it through a system chooser titled "Share with".
            if (preference.getKey().contentEquals(KEY_PREF_TELL_A_FRIEND)) {
                String text = getString(R.string.ShareViaText);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");

                startActivity(Intent.createChooser(shareIntent, "Share with"));
            } else if (preference.getKey().contentEquals(KEY_PREF_BLOCKED_CONTACTS)) {
                // Passes the hosting activity as the Context, so the static launcher starts the
                // picker from an activity.
                launchBlockedContactDialog(getActivity());
            }
            return false;
        }

    }

    /**
     * Only inflates pref_language. No listeners are attached.
     */
    public static class LanguageSettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_language);
        }

    }

    /**
     * Only inflates pref_media. The twelve Download* accessors read the switches this page stores.
     */
    public static class MediaAutoDownloadSettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_media);
        }
    }

    /**
     * Only inflates pref_help.
     */
    public static class HelpSettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_help);
        }
    }

    /**
     * Notification page: six list preferences, three for messages and three for groups, all share
     * one change listener that labels them.
     */
    public static class NotificationsSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private final String KEY_PREF_MESSAGE_VIBRATE = "vibrate_notification";
        private final String KEY_PREF_MESSAGE_POPUP = "popup_notification";
        private final String KEY_PREF_MESSAGE_LIGHT = "light_notification";
        private final String KEY_PREF_GROUP_VIBRATE = "group_vibrate_notification";
        private final String KEY_PREF_GROUP_POPUP = "group_popup_notification";
        private final String KEY_PREF_GROUP_LIGHT = "group_light_notification";

        ListPreference MessageVibrate, MessagePopup, MessageLight, GroupVibrate, GroupPopup, GroupLight;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            init();
        }

        private void init() {
            MessageVibrate = (ListPreference) findPreference(KEY_PREF_MESSAGE_VIBRATE);
            MessagePopup = (ListPreference) findPreference(KEY_PREF_MESSAGE_POPUP);
            MessageLight = (ListPreference) findPreference(KEY_PREF_MESSAGE_LIGHT);

            GroupVibrate = (ListPreference) findPreference(KEY_PREF_GROUP_VIBRATE);
            GroupPopup = (ListPreference) findPreference(KEY_PREF_GROUP_POPUP);
            GroupLight = (ListPreference) findPreference(KEY_PREF_GROUP_LIGHT);

            MessageVibrate.setOnPreferenceChangeListener(this);
            MessagePopup.setOnPreferenceChangeListener(this);
            MessageLight.setOnPreferenceChangeListener(this);

            GroupVibrate.setOnPreferenceChangeListener(this);
            GroupPopup.setOnPreferenceChangeListener(this);
            GroupLight.setOnPreferenceChangeListener(this);

            // Seeds the six labels from the stored values when the page opens, passing "1" for any
            // key not yet stored. Nothing is saved here, because the handler only changes titles
            // and summaries.
            onPreferenceChange(MessageVibrate, PreferenceManager.getDefaultSharedPreferences(MessageVibrate.getContext()).getString(MessageVibrate.getKey(), "1"));
            onPreferenceChange(MessagePopup, PreferenceManager.getDefaultSharedPreferences(MessagePopup.getContext()).getString(MessagePopup.getKey(), "1"));
            onPreferenceChange(MessageLight, PreferenceManager.getDefaultSharedPreferences(MessageLight.getContext()).getString(MessageLight.getKey(), "1"));

            onPreferenceChange(GroupVibrate, PreferenceManager.getDefaultSharedPreferences(GroupVibrate.getContext()).getString(GroupVibrate.getKey(), "1"));
            onPreferenceChange(GroupPopup, PreferenceManager.getDefaultSharedPreferences(GroupPopup.getContext()).getString(GroupPopup.getKey(), "1"));
            onPreferenceChange(GroupLight, PreferenceManager.getDefaultSharedPreferences(GroupLight.getContext()).getString(GroupLight.getKey(), "1"));
        }

        /**
         * The handler runs both on real changes and on the seeding calls in init. Returning true
         * lets a real change be saved.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Popups show the value as summary, vibrate and light append it to the title.
            if (preference.getKey().contentEquals(KEY_PREF_GROUP_POPUP) || preference.getKey().contentEquals(KEY_PREF_MESSAGE_POPUP)) {
                // A null summary clears it when the value matches no entry.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (listPreference.getKey().contentEquals(KEY_PREF_MESSAGE_VIBRATE) || listPreference.getKey().contentEquals(KEY_PREF_GROUP_VIBRATE)) {
                preference.setTitle(getString(R.string.pref_title_vibrate) + (index >= 0 ? listPreference.getEntries()[index] : null));
            } else if (listPreference.getKey().contentEquals(KEY_PREF_MESSAGE_LIGHT) || listPreference.getKey().contentEquals(KEY_PREF_GROUP_LIGHT)) {
                preference.setTitle(getString(R.string.pref_title_light_notification) + (index >= 0 ? listPreference.getEntries()[index] : null));
            }

            return true;
        }
    }

    /**
     * Privacy page for last-seen, profile photo and status. Its listener returns true, so these
     * choices are saved locally, unlike the call and chat keys in the single-pane screen.
     */
    public static class PrivacySettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        private final String KEY_PERF_LAST_SEEN = "privacy_last_seen";
        private final String KEY_PERF_PROFILE_PHOTO = "privacy_profile_photo";
        private final String KEY_PERF_STATUS = "privacy_status";
        ListPreference LastSeenPref;
        ListPreference ProfilePhotoPref;
        ListPreference StatusPref;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_privacy);
            init();
        }

        private void init() {
            LastSeenPref = (ListPreference) findPreference(KEY_PERF_LAST_SEEN);
            ProfilePhotoPref = (ListPreference) findPreference(KEY_PERF_PROFILE_PHOTO);
            StatusPref = (ListPreference) findPreference(KEY_PERF_STATUS);

            LastSeenPref.setOnPreferenceChangeListener(this);
            ProfilePhotoPref.setOnPreferenceChangeListener(this);
            StatusPref.setOnPreferenceChangeListener(this);

            // Seeds each summary from the stored value, with "1" used when nothing is stored, so
            // the current choice is visible when the page opens.
            onPreferenceChange(LastSeenPref, PreferenceManager.getDefaultSharedPreferences(LastSeenPref.getContext()).getString(LastSeenPref.getKey(), "1"));
            onPreferenceChange(ProfilePhotoPref, PreferenceManager.getDefaultSharedPreferences(ProfilePhotoPref.getContext()).getString(ProfilePhotoPref.getKey(), "1"));
            onPreferenceChange(StatusPref, PreferenceManager.getDefaultSharedPreferences(StatusPref.getContext()).getString(StatusPref.getKey(), "1"));
        }

        /**
         * Shows the chosen entry as the summary, or clears it when the value is not among the
         * list's values.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            return true;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory has to be installed, and its onCreate called, before
        // super.onCreate, so AppCompat can take over inflation and the window. setupActionBar runs
        // last, once the support action bar exists.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Support library version of {@link android.app.Activity#getActionBar()}.
     * <p>
     * Retrieve a reference to this activity's ActionBar.
     *
     * @return The Activity's ActionBar, or null if it does not have one.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * @return The {@link android.support.v7.app.AppCompatDelegate} being used by this Activity.
     */
    private AppCompatDelegate getDelegate() {
        // Lazily creates the delegate on first use, with no callback. Every lifecycle and
        // content-view override goes through this method, so whichever runs first creates the
        // single instance kept in mDelegate.
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // The framework's stop runs first, and the delegate is told afterwards. onDestroy below
        // uses the same order.
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidateOptionsMenu() {
        // Goes to the delegate instead of the framework, so the menu shown on the support action
        // bar is rebuilt.
        getDelegate().invalidateOptionsMenu();
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Forwards post-resume to the delegate after the framework's own handling.
     */
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * Sets a {@link Toolbar toolbar} to act as the action bar for this Activity window.
     *
     * @param toolbar Toolbar to use as the action bar
     */
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MenuInflater getMenuInflater() {
        // Returns the delegate's inflater, so menus are inflated for the support action bar.
        return getDelegate().getMenuInflater();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All setContentView and addContentView variants go through the delegate, which places the
        // content inside its own decor under the support action bar.
        getDelegate().setContentView(layoutResID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * On Honeycomb and later it turns on the Up arrow, sets the bar color and sets the title.
     * onOptionsItemSelected then handles the Up arrow. On Lollipop and later it also colors the
     * status bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
            getSupportActionBar().setTitle(R.string.settings);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and FLAG_TRANSLUCENT_STATUS is cleared, so both flag changes come before it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
    }


    /**
     * The Up arrow (android.R.id.home) closes this activity with finish(). Every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The delegate's post-create runs after the framework's. The single-pane screen is built only
     * after that, once the activity and its action bar are fully set up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // Returns early in multi-pane mode, where onBuildHeaders and the fragments supply the
        // content instead.
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_main);
        // Who may call or chat is the server's setting: SetPrivacySettings sends it and stores it
        // on success.
        Preference.OnPreferenceChangeListener sendPrivacy = new Preference.OnPreferenceChangeListener() {
            // One listener serves both keys. A call change sends (value, key, "-1", key, activity,
            // preference), and a chat change sends ("-1", key, value, key, activity, preference).
            // Returning false keeps the Preference from saving newValue itself.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean call = preference.getKey().equals("privacy_receive_call");
                new SetPrivacySettings(SettingsActivity.this).SendSetPrivacySettingsRequest(call ? newValue.toString() : "-1", preference.getKey(),
                        call ? "-1" : newValue.toString(), preference.getKey(), SettingsActivity.this, preference);
                return false;
            }
        };
        // Both keys must exist in pref_main, or findPreference returns null and this call throws a
        // NullPointerException.
        findPreference("privacy_receive_call").setOnPreferenceChangeListener(sendPrivacy);
        findPreference("privacy_receive_chat").setOnPreferenceChangeListener(sendPrivacy);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // On Honeycomb and later, isSimplePreferences is just !isXLargeTablet, so this is true
        // only on an extra-large screen running Honeycomb or later.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask isolates the size bits of screenLayout. The >= test counts any size bucket at
        // or above XLARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we should NOT show a multi-pane UI, or if we are on a device that
     * does not have the "fragment" feature (Android 2.x and lower).
     */
    private static boolean isSimplePreferences(Context context) {
        // True before Honeycomb on any screen, and on later versions for every screen smaller than
        // extra-large. For example, a phone on Lollipop gets the single-pane screen.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers are loaded only in multi-pane mode. In single-pane mode the list stays empty,
        // and setupSimplePreferencesScreen adds pref_main instead.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Starts ChooseBlockedContacts with a selection range of 0 to 1000000 contacts and the
     * BlockedQuery flag set. The context must be able to start an activity. The one caller shown
     * here passes an activity.
     */
    public static void launchBlockedContactDialog(Context context) {
        Intent blockContact = new Intent(context, ChooseBlockedContacts.class);
        blockContact.putExtra("minimumNumberOfSelectedContact", 0);
        blockContact.putExtra("maximumNumberOfSelectedContacts", 1000000);
        blockContact.putExtra("BlockedQuery", true);
        context.startActivity(blockContact);
    }

    /**
     * Reached only through getDelegate, which creates the delegate on first use. Nothing else in
     * this class reads the field directly.
     */
    private AppCompatDelegate mDelegate;


}
