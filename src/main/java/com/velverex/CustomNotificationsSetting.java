/*
 * Per-contact notification settings screen built on PreferenceActivity, which borrows an
 * AppCompatDelegate for its action bar and forwards lifecycle and content-view calls to it. It
 * reads contactPhoneNumber and isGroup from the intent extras and loads one of two preference
 * XMLs. init then binds the tone checkbox, the ringtone pickers and the list preferences. Each
 * value is stored in the default SharedPreferences under the preference key with the phone number
 * appended, so each contact or group keeps its own copy. The list preferences share
 * onPreferenceChange, which updates the summary and writes the suffixed key.
 */
package com.velverex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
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

public class CustomNotificationsSetting extends PreferenceActivity  implements Preference.OnPreferenceChangeListener {

    /**
     * Created lazily by getDelegate; every forwarded call goes through that method, so the
     * delegate exists before first use.
     */
    private AppCompatDelegate mDelegate;
    /**
     * Each key is passed to findPreference and also serves as the prefix of the stored per-contact
     * value. For example, custom_vibrate_notification followed by the contact's number holds that
     * contact's message vibration setting.
     */
    public static final String KEY_PREF_MESSAGE_VIBRATE = "custom_vibrate_notification";
    public static final String KEY_PREF_CALL_VIBRATE = "custom_call_vibrate_notification";
    public static final String KEY_PREF_MESSAGE_LIGHT = "custom_light_notification";
    public static final String KEY_PREF_MESSAGE_POPUP = "custom_popup_notification";
    public static final String KEY_PREF_NOTIFICATIONS_TONE = "custom_notifications_tone";
    public static final String KEY_PREF_CALL_NOTIFICATIONS_TONE = "custom_call_notifications_tone";
    public static final String KEY_CONVERSATION_TONE = "custom_conversation_tone";
    CheckBoxPreference ToneOn;
    ListPreference MessageVibrate, CallVibrate, MessageLight, MessagePopup;
    RingtonePreference NotificationsTone, CallNotificationsTone;
    boolean isGroup;
    String contactPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat needs its view factory installed and its onCreate called before
        // super.onCreate, so it can take over view inflation and the action bar.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // setupActionBar relies on the delegate created just above, because getSupportActionBar
        // goes through it.
        setupActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        Bundle b = getIntent().getExtras();
        contactPhoneNumber = b.getString("contactPhoneNumber");
        // Without a number the screen is closed and the preferences are not loaded.
        if ("".equals(contactPhoneNumber) || contactPhoneNumber == null) {
            finish();
            return;
        }
        // A missing isGroup extra counts as false, which loads the single-contact XML and wires
        // the call settings in init.
        isGroup = b.getBoolean("isGroup", false);

        if (isGroup) {
            addPreferencesFromResource(R.xml.pref_custom_notification_group);

        } else {
            addPreferencesFromResource(R.xml.pref_custom_notification);

        }
        init();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // A null callback is passed, so the delegate reports action mode events to no one.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    protected void onStop() {
        // Each lifecycle callback runs the superclass first and then the delegate, so the delegate
        // sees the same events as the activity.
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }


    /**
     * Content views are routed through the delegate, so AppCompat can place them under its action
     * bar.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.pref_header_Notifications);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // All listeners created in init share this one editor, and each commits right after
        // writing.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor settingsEditor = sharedPreferences.edit();
        ToneOn = (CheckBoxPreference) findPreference(KEY_CONVERSATION_TONE);
        // The checkbox shows the contact's own stored flag, or false if none is stored, rather
        // than any value under its bare key.
        ToneOn.setChecked(sharedPreferences.getBoolean(KEY_CONVERSATION_TONE + contactPhoneNumber, false));
        ToneOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the checkbox's new Boolean state, written under the suffixed key.
                // Returning true lets the checkbox accept the change.
                settingsEditor.putBoolean(KEY_CONVERSATION_TONE + contactPhoneNumber, (Boolean) newValue);
                settingsEditor.commit();

                return true;
            }
        });
        MessageVibrate = (ListPreference) findPreference(KEY_PREF_MESSAGE_VIBRATE);
        // Any other failure while loading the current ringtone is swallowed. The summary and
        // change listener are then left unset.
        try {
            NotificationsTone = (RingtonePreference) findPreference(KEY_PREF_NOTIFICATIONS_TONE);
            String notificationUriString = sharedPreferences.getString(KEY_PREF_NOTIFICATIONS_TONE + contactPhoneNumber, null);
            // With no stored tone, the summary shows the default ringtone's title, but nothing is
            // written until the user picks a tone.
            Uri notificationUri = notificationUriString != null ? Uri.parse(notificationUriString) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone ring = RingtoneManager.getRingtone(this, notificationUri);
            // getRingtone can return null for a URI it cannot resolve; the summary from the XML is
            // then kept.
            if (ring != null) {
                String nAME = ring.getTitle(this);
                NotificationsTone.setSummary(nAME);
            }
            // Captured because this inside the anonymous listener refers to the listener, not the
            // activity.
            final Context context = this;


            NotificationsTone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The picked ringtone URI is stored before its title is read, so a failure
                    // while reading the title still keeps the choice.
                    String stringValue = newValue.toString();
                    try {
                        settingsEditor.putString(KEY_PREF_NOTIFICATIONS_TONE + contactPhoneNumber, stringValue);

                        settingsEditor.commit();
                        Uri uri = Uri.parse(stringValue);
                        Ringtone ring = RingtoneManager.getRingtone(context, uri);
                        preference.setSummary(ring.getTitle(context));
                    } catch (Exception e) {
                        // If the title cannot be read, for example when getRingtone returns null,
                        // the preference title is replaced by fixed text and the summary stays as
                        // it was.
                        preference.setTitle(" Notification tone: ");
                    }

                    return true;
                }
            });
        } catch (Exception e) {
        }

        MessageLight = (ListPreference) findPreference(KEY_PREF_MESSAGE_LIGHT);

        // Both list preferences use this activity's onPreferenceChange, which refreshes the
        // summary and writes the suffixed key.
        MessageVibrate.setOnPreferenceChangeListener(this);
        MessageLight.setOnPreferenceChangeListener(this);
        // Call vibration and the call tone are looked up and wired only for a single contact.
        if (!isGroup) {
            CallVibrate = (ListPreference) findPreference(KEY_PREF_CALL_VIBRATE);
            CallVibrate.setOnPreferenceChangeListener(this);
            try {
                CallNotificationsTone = (RingtonePreference) findPreference(KEY_PREF_CALL_NOTIFICATIONS_TONE);
                String notificationUriString = sharedPreferences.getString(KEY_PREF_CALL_NOTIFICATIONS_TONE + contactPhoneNumber, null);
                Uri notificationUri = notificationUriString != null ? Uri.parse(notificationUriString) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                Ringtone ring = RingtoneManager.getRingtone(this, notificationUri);
                if (ring != null) {
                    String nAME = ring.getTitle(this);
                    CallNotificationsTone.setSummary(nAME);
                }

                final Context context = this;


                // Same pattern as the message tone listener, but writes under the call tone key.
                CallNotificationsTone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String stringValue = newValue.toString();
                        try {
                            settingsEditor.putString(KEY_PREF_CALL_NOTIFICATIONS_TONE + contactPhoneNumber, stringValue);
                            settingsEditor.commit();
                            Uri uri = Uri.parse(stringValue);
                            Ringtone ring = RingtoneManager.getRingtone(context, uri);
                            preference.setSummary(ring.getTitle(context));
                        } catch (Exception e) {
                            preference.setTitle(" Notification tone: ");
                        }

                        return true;
                    }
                });
            } catch (Exception e) {
            }

            // Passes the stored value, or 1 when none is stored, through onPreferenceChange. This
            // sets the summary to the matching entry and writes the value back, so the key exists
            // for this contact once the screen opens. It changes only the summary and the stored
            // string, not the list's own selected value.
            onPreferenceChange(CallVibrate, sharedPreferences.getString(KEY_PREF_CALL_VIBRATE + contactPhoneNumber, "1"));
        }

        onPreferenceChange(MessageVibrate, sharedPreferences.getString(KEY_PREF_MESSAGE_VIBRATE + contactPhoneNumber, "1"));
        onPreferenceChange(MessageLight, sharedPreferences.getString(KEY_PREF_MESSAGE_LIGHT + contactPhoneNumber, "1"));

        settingsEditor.commit();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor settingsEditor = sharedPreferences.edit();
        String stringValue = value.toString();
        ListPreference listPreference = (ListPreference) preference;
        // findIndexOfValue returns -1 when the value is not among the entry values. The summary
        // then becomes empty for message vibration and null for the other two. If the value 1 sits
        // at index 2 of the entry values, the summary shows the third entry's label.
        int prefIndex = listPreference.findIndexOfValue(stringValue);


        if (listPreference.getKey().contentEquals(KEY_PREF_MESSAGE_VIBRATE)) {
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : "");
            settingsEditor.putString(KEY_PREF_MESSAGE_VIBRATE + contactPhoneNumber, stringValue);
        } else if (listPreference.getKey().contentEquals(KEY_PREF_MESSAGE_LIGHT)) {
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            settingsEditor.putString(KEY_PREF_MESSAGE_LIGHT + contactPhoneNumber, stringValue);

        } else if (!isGroup && listPreference.getKey().contentEquals(KEY_PREF_CALL_VIBRATE)) {
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            settingsEditor.putString(KEY_PREF_CALL_VIBRATE + contactPhoneNumber, stringValue);

        }
        settingsEditor.commit();

        // Always returning true lets the list accept every new value as well.
        return true;
    }
}
