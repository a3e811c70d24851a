/*
 * Shows the user's position on a map and lets them choose how long to share a live location,
 * either a stepped duration or the "always" option. Pressing send runs three chained server
 * requests: the hash call yields a server subdomain, the create call yields an access key, and the
 * update call confirms the share. On success, earlier running shares for the same contact are
 * cancelled in the background, and the activity returns the coordinates plus a JSON description to
 * its caller. The click handlers, the request callbacks and the map callbacks share the fields
 * intervalSelected, duration, durationUnit, key and liveLocationSubdomain.
 */
package com.brarobex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.As7ab.R;
import com.dao.ChatRoomDAO;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.model.ChatRoomBean;
import com.util.PresistanceStore;
import com.util.serverconnections.liveLocation.CancelSharedLocation;
import com.util.serverconnections.liveLocation.CreateSharedLocation;
import com.util.serverconnections.liveLocation.ShareLocationWithHash;
import com.util.serverconnections.liveLocation.UpdateSharedLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * Registered as map callback through getMapAsync; the LocationListener methods only react when
 * this object is passed to a LocationManager.
 */
public class ShareLiveLocationActivity extends AppCompatActivity implements LocationListener,
        OnMapReadyCallback {

    /**
     * Sent as the period instead of intervalSelected when the "always" radio button is checked.
     */
    public static final int MAX_LIVE_SHARE_PERIOD = 7884000;
    @BindView(R.id.comment_edit_Text)
    EditText commentEditText;
    @BindView(R.id.map_view)
    MapView mapView;
    @BindView(R.id.button_send_action)
    ImageView sendBtn;
    @BindView(R.id.minus)
    ImageView minusImage;
    @BindView(R.id.plus)
    ImageView plusImage;
    @BindView(R.id.rdBtnIncrement)
    RadioButton rdBtnIncrement;
    @BindView(R.id.rdBtnAlways)
    RadioButton rdBtnAlways;
    boolean shareStatus = false;
    CompoundButton.OnCheckedChangeListener muteChangeListener;
    private LocationManager locationManager;
    private Location myLocation;
    private GoogleMap map;

    /**
     * Chosen share length, always in minutes (e.g. 2 hours gives 120, 1 day gives 1440); starts at
     * 15 to match the initial 15-minute label.
     */
    private int intervalSelected = 15;
    /**
     * Static, so the value outlives one instance; onCreate resets it and durationUnit to 15 "min"
     * so each launch starts from the same step.
     */
    static int duration = 15;
    static String durationUnit = "min";
    /**
     * Read from the "ContactId" extra and used by CancelPrevShaeLive to find this contact's
     * earlier live-location messages.
     */
    String contactPhoneNumber;
    private Location userLocation;
    /**
     * While true, positionMarker still records new fixes but stops moving the camera.
     */
    private boolean userLocationMoved = false;
    /**
     * False until the first fix, which jumps and zooms the camera; later fixes only pan it.
     */
    private boolean firstWas = false;
    /**
     * Access key from the create response; passed to the update call and stored in the returned
     * JSON.
     */
    private String key;
    /**
     * Server name from the hash response; used by the create and update calls and stored in the
     * returned JSON.
     */
    private String liveLocationSubdomain = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_live_location);
        // Binding has to run before any @BindView field is touched, which starts in
        // initIntervalButtons.
        ButterKnife.bind(this);
        initActionBar();
        initIntervalButtons();
        contactPhoneNumber = getIntent().getStringExtra("ContactId");
        duration = 15;
        durationUnit = "min";
        // The label is written only after the static duration fields are reset, so it always reads
        // 15 minutes on entry.
        rdBtnIncrement.setText("For " + Integer.toString(duration) + " minutes");
        rdBtnIncrement.setChecked(true);
        checkLocation();
        // The MapView must receive onCreate before getMapAsync; no saved state is passed to it.
        mapView.onCreate(null);
        try {
            // If initialization throws, the map stays null and the send button only shows the
            // loading error toast.
            MapsInitializer.initialize(this);
            mapView.getMapAsync(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This setting holds a comma-separated list of enabled providers; null or empty
                // means location is switched off.
                String provider = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Location providers must be enabled before sharing
                if (provider == null || provider.equals("")) {
                    buildAlertMessageNoGps();
                } else {
                    // getMyLocation stays null until the my-location layer has a fix, and
                    // onMapReady turns that layer on only when a location permission is granted.
                    if (map == null || map.getMyLocation() == null) {
                        Toast.makeText(ShareLiveLocationActivity.this, getResources().getString(R.string.error_loading_your_location), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Longitude comes first, then latitude; the caller receives this order in the
                    // "liveLocation" extra.
                    final String[] location = {String.valueOf(map.getMyLocation().getLongitude()),
                            String.valueOf(map.getMyLocation().getLatitude())};
                    // Example: after stepping to 3 hours, period is 180; checking "always"
                    // replaces it with MAX_LIVE_SHARE_PERIOD.
                    int period = intervalSelected;
                    if (rdBtnAlways.isChecked()) {
                        period = MAX_LIVE_SHARE_PERIOD;
                    }
                    String textSharingInfo = commentEditText.getText().toString();
                    if (textSharingInfo == null) {
                        textSharingInfo = "";
                    }
                    // Final copies, so the anonymous callbacks below can capture the values.
                    final String finalTextSharingInfo = textSharingInfo;
                    final int sentUserPeriod = period;
                    // The three request objects form a chain. Each delegate below starts the next
                    // request, so all delegates are set before the first call at the end.
                    final CreateSharedLocation createSharedLocation = new CreateSharedLocation(ShareLiveLocationActivity.this);
                    final ShareLocationWithHash hash = new ShareLocationWithHash(ShareLiveLocationActivity.this);
                    final UpdateSharedLocation updateSharedLocation = new UpdateSharedLocation(ShareLiveLocationActivity.this);

                    // Last stage of the chain: on success it cancels older shares for the contact,
                    // then builds the result for the caller.
                    updateSharedLocation.setDelegate(new UpdateSharedLocation.CallBackDelegate() {
                        @Override
                        public void PostExecute(boolean result) {
                            if (result) {
                                try {
                                    if (CancelPrevShaeLive()) {
                                        Intent returnIntent = new Intent();
                                        // The same fields are read back by CancelPrevShaeLive from
                                        // stored message texts. A value of 1 for "running" marks
                                        // the share as active, and subdomain and key identify it
                                        // for cancellation.
                                        JSONObject localInfo = new JSONObject();
                                        localInfo.put("interval", sentUserPeriod);
                                        localInfo.put("key", key);
                                        localInfo.put("comment", finalTextSharingInfo);
                                        localInfo.put("running", 1);
                                        localInfo.put("subdomain", liveLocationSubdomain);
                                        PresistanceStore presistanceStore = new PresistanceStore(ShareLiveLocationActivity.this);
                                        returnIntent.putExtra("liveLocation", location);
                                        returnIntent.putExtra("localInfo", localInfo.toString());
                                        // The caller receives RESULT_OK with both extras; the
                                        // finish override hides the keyboard first.
                                        setResult(RESULT_OK, returnIntent);
                                        finish();
                                    }
                                } catch (Exception ignot) {
                                    ignot.printStackTrace();
                                    Toast.makeText(ShareLiveLocationActivity.this, getString(R.string.live_location_creation_error1), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(ShareLiveLocationActivity.this, getString(R.string.live_location_creation_error2), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // First stage: the "server" field of the response becomes the subdomain for
                    // the create request. A parse failure shows a toast and ends the chain.
                    hash.setDelegate(new ShareLocationWithHash.CallBackDelegate() {
                        @Override
                        public void PostExecute(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                liveLocationSubdomain = jsonObject.getString("server");
                                createSharedLocation.createSharedLocation(liveLocationSubdomain, sentUserPeriod);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ShareLiveLocationActivity.this, getString(R.string.live_location_creation_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Second stage: "accessKey" becomes the key, then the update request runs with
                    // the subdomain and key stored earlier.
                    createSharedLocation.setDelegate(new CreateSharedLocation.CallBackDelegate() {
                        @Override
                        public void PostExecute(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                key = jsonObject.getString("accessKey");
                                updateSharedLocation.updateSharedLocation(liveLocationSubdomain, key);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ShareLiveLocationActivity.this, getString(R.string.live_location_send_location__error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Starts the chain; the later stages run only from the callbacks above.
                    hash.shareLocationWithHash();
                }
            }
        });

    }

    /**
     * Returns true with nothing to do when there is no contact or no stored messages. Otherwise it
     * starts the cancellation task and returns true at once, without waiting for any cancellation
     * to finish.
     */
    boolean CancelPrevShaeLive() {
        final String contactPhoneNumber = this.contactPhoneNumber;
        if (contactPhoneNumber == null || contactPhoneNumber.length() == 0) {
            return true;
        }
        // The query runs on the calling thread before the task starts; only the parsing and cancel
        // requests happen in the background.
        final List<ChatRoomBean> chatRoomBeans = ChatRoomDAO.getLiveLocationMessages(this, contactPhoneNumber);
        if (chatRoomBeans == null) {
            return true;
        }

        // The thread pool executor runs this task alongside other AsyncTasks instead of queuing it
        // behind them on the serial executor.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                for (final ChatRoomBean chatRoomBeanLocal : chatRoomBeans) {
                    chatRoomBeanLocal.getLocalMessageInformation();
                    try {
                        // Each message text is expected to be JSON in the form built by the send
                        // flow; a message that fails to parse or lacks "running" is skipped by the
                        // catch below.
                        final JSONObject localInfoObj = new JSONObject(chatRoomBeanLocal.getMessageText());
                        int isRunning = localInfoObj.getInt("running");
                        // only still-running shares are cancelled, then marked as stopped locally
                        if (isRunning == 1) {
                            final CancelSharedLocation location = new CancelSharedLocation(ShareLiveLocationActivity.this);
                            location.setDelegate(new CancelSharedLocation.CallBackDelegate() {
                                @Override
                                public void PostExecute(boolean result) {
                                    if (result) {
                                        try {
                                            // put returns the same object, so the stored text
                                            // becomes the original JSON with running set to 0,
                                            // then it is saved through the DAO.
                                            chatRoomBeanLocal.setMessageText(localInfoObj.put("running", 0).toString());
                                            ChatRoomDAO.updateMessageText(chatRoomBeanLocal, ShareLiveLocationActivity.this);
                                        } catch (Exception ignot) {
                                        }
                                    }
                                }
                            });
                            // optString gives an empty string when the field is absent, so a
                            // message without subdomain or key still sends a request with blank
                            // values.
                            location.cancelSharedLocation(localInfoObj.optString("subdomain"), localInfoObj.optString("key"), false);
                        }

                    } catch (Exception ignot) {
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Shown from the send button when no provider is enabled. The dialog is not cancelable, so the
     * user must choose: "Yes" opens the system location settings, "No" dismisses it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your Location services seem to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                ShareLiveLocationActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The up arrow enabled here is handled in onOptionsItemSelected. The status bar color call
     * exists only on Lollipop and later, hence the version check.
     */
    void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
    }

    /**
     * Marks a button as selected by swapping in the selected rounded background and white text;
     * unsetIntervalBtn restores the plain background and black text.
     */
    void setIntervalBtn(Button btn) {
        btn.setBackground(getDrawable(R.drawable.round_edge_btn_selected));
        btn.setTextColor(getResources().getColor(R.color.white));
    }

    void unsetIntervalBtn(Button btn) {
        btn.setBackground(getDrawable(R.drawable.round_edge_btn));
        btn.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Minus and plus walk a ladder: 15, 30, 45 minutes, then 1 to 12 hours, then 1 to 3 days. Each
     * step rewrites the label and sets intervalSelected in minutes, e.g. 2 days gives 2*24*60 =
     * 2880.
     */
    void initIntervalButtons() {
        minusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either button selects the stepped option, even when the value cannot move
                // further.
                rdBtnIncrement.setChecked(true);
                view.startAnimation(AnimationUtils.loadAnimation(ShareLiveLocationActivity.this, R.anim.anim_image_click));
                // Lower bound: at 15 minutes nothing changes, though the radio is still checked
                // and the click animation still plays.
                if (duration <= 15 && durationUnit.equalsIgnoreCase("min")) {
                    return;
                }
                // Day and hour counts above 1 are tested before the ==1 cases further down, so 3
                // days goes to 2 and only 1 day drops into hours.
                if (duration > 1 && durationUnit.equalsIgnoreCase("day")) {
                    duration--;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " days");
                    intervalSelected = duration * 24 * 60;
                } else if (duration > 1 && durationUnit.equalsIgnoreCase("hour")) {
                    duration--;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " hours");
                    intervalSelected = duration * 60;
                } else if (duration >= 15 && durationUnit.equalsIgnoreCase("min")) {
                    duration -= 15;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " minutes");
                    intervalSelected = duration;
                } else if (duration == 1 && durationUnit.equalsIgnoreCase("day")) {
                    duration = 12;
                    durationUnit = "hour";
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " hours");
                    intervalSelected = duration * 60;
                } else if (duration == 1 && durationUnit.equalsIgnoreCase("hour")) {
                    duration = 45;
                    durationUnit = "min";
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " minutes");
                    intervalSelected = duration;
                }
            }
        });

        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rdBtnIncrement.setChecked(true);
                view.startAnimation(AnimationUtils.loadAnimation(ShareLiveLocationActivity.this, R.anim.anim_image_click));
                // Upper bound of 3 days (4320 minutes); further presses leave the value unchanged.
                if (duration >= 3 && durationUnit.equalsIgnoreCase("day")) {
                    return;
                }
                // From 45 minutes the next step is 1 hour, i.e. 60 minutes, with a singular label.
                if (duration >= 45 && durationUnit.equalsIgnoreCase("min")) {
                    duration = 1;
                    durationUnit = "hour";
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " hour");
                    intervalSelected = duration * 60;
                } else if (duration >= 12 && durationUnit.equalsIgnoreCase("hour")) {
                    duration = 1;
                    durationUnit = "day";
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " day");
                    intervalSelected = duration * 60 * 24;
                } else if (durationUnit.equalsIgnoreCase("min")) {
                    duration += 15;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " minutes");
                    intervalSelected = duration;
                } else if (durationUnit.equalsIgnoreCase("hour")) {
                    duration += 1;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " hours");
                    intervalSelected = duration * 60;
                } else if (durationUnit.equalsIgnoreCase("day")) {
                    duration += 1;
                    rdBtnIncrement.setText("For " + Integer.toString(duration) + " days");
                    intervalSelected = duration * 60 * 24;
                }

            }
        });
    }

    /**
     * Builds a cancel-sharing confirmation from two string resources; both buttons only dismiss
     * the dialog and nothing else runs.
     */
    void ShowCancelShareLiveLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.cancel_share_location1) +
                " Sami " + getResources().getString(R.string.cancel_share_location2));
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();
            }
        });
        builder.show();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            // A value of 0 is PERMISSION_GRANTED. With neither permission, the method returns
            // here, so the my-location layer stays off and the camera is never placed by the last
            // known location below.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != 0 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                return;
            }
            map.setMyLocationEnabled(true);
            // The built-in location, zoom and compass controls are hidden; the camera is driven by
            // positionMarker instead.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            // Each fix from the my-location layer is forwarded to positionMarker, so the camera
            // follows the user.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(final Location location) {
                    positionMarker(location);
                }
            });
        }
        // Places the camera right away from a cached fix, before the layer reports its first
        // location.
        myLocation = getLastLocation();
        positionMarker(myLocation);
    }

    /**
     * Offers the location settings screen only when both GPS and network providers are off; one
     * enabled provider is enough to skip the dialog.
     */
    private void checkLocation() {
        final LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // A provider check that throws is treated as disabled, because the flag keeps its false
        // default.
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (gpsEnabled || networkEnabled) {
            return;
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.gps_disabled));
        dialog.setMessage(getResources().getString(R.string.show_location_settings));
        dialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ShareLiveLocationActivity.this.startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * A null location is ignored. Otherwise myLocation is always updated, even when the camera is
     * left alone because the user moved it or the map is not ready.
     */
    private void positionMarker(final Location location) {
        if (location == null) {
            return;
        }

        myLocation = location;
        if (userLocationMoved || map == null) {
            return;
        }

        userLocation = location;
        final LatLng latlng = new LatLng(myLocation.getLatitude(),
                myLocation.getLongitude());
        CameraUpdate cu;
        // The first fix jumps straight to max zoom minus 8 (e.g. 21 gives 13); later fixes animate
        // a pan that keeps the current zoom.
        if (firstWas) {
            cu = CameraUpdateFactory.newLatLng(latlng);
            map.animateCamera(cu);
        } else {
            firstWas = true;
            cu = CameraUpdateFactory.newLatLngZoom(latlng, map.getMaxZoomLevel() - 8f);
            map.moveCamera(cu);
        }
    }

    /**
     * Goes through enabled providers from the last in the list to the first and returns the first
     * non-null cached fix. It returns null when none exists or when a missing permission raises
     * SecurityException.
     */
    private Location getLastLocation() {
        Location myLocation = null;
        try {
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            for (int i = providers.size() - 1; i >= 0; i--) {
                myLocation = mLocationManager.getLastKnownLocation(providers
                        .get(i));
                if (myLocation != null) {
                    break;
                }
            }
        } catch (final SecurityException ignored) {
            ignored.printStackTrace();
        }
        return myLocation;

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status,
                                final Bundle extras) {
    }

    /**
     * Centers the camera at zoom level 10, then unregisters this listener, so it reacts to a
     * single fix.
     */
    @Override
    public void onLocationChanged(final Location location) {
        final LatLng latlng = new LatLng(location.getLatitude(),
                location.getLongitude());
        final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, 10);
        map.animateCamera(cu);
        locationManager.removeUpdates(this);

    }

    /**
     * MapView needs the host's lifecycle calls forwarded to it; a failure while pausing is
     * swallowed so the activity still pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * The map is destroyed before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard of whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    private void closeKeyboard() {
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Both the successful send and back navigation pass through here, so the keyboard is closed in
     * either case.
     */
    @Override
    public void finish() {
        closeKeyboard();
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back and leaves the result unset, so the caller does not
            // get RESULT_OK.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
