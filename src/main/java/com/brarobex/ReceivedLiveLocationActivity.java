/*
 * Shows a contact's shared live location on a map and asks the server for updates every 30
 * seconds. The chat message named by the "MsgID" extra holds JSON with key, subdomain, location
 * ("lng,lat") and running, and initViews rebuilds the screen from it each time. The timer task
 * queries with the key and subdomain that initViews last read. Each reply either writes the new
 * location into that message or sets running to 0, and initViews then re-reads it on the UI
 * thread. Queries stop once running is 0, and the timer is cancelled in finish and onDestroy.
 */
package com.brarobex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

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
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.model.ChatRoomBean;
import com.util.Utilities;
import com.util.serverconnections.liveLocation.QuerySharedLocation;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedLiveLocationActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback
{
    /**
     * Null until onMapReady assigns it; initViews, updateCamera and animateMarker all use it.
     */
    private GoogleMap map;

    private QuerySharedLocation querySharedLocation;
    /**
     * Added in onMapReady only when userLocation was already parsed, and moved by initViews after
     * that.
     */
    private Marker userMarker;
    private LatLng userLocation;
    /**
     * Stays true until one initViews run gets through every step. While true, the marker jumps and
     * the camera zooms in; after that, both animate.
     */
    private boolean firstTime = true;

    @BindView(R.id.map_view) com.google.android.gms.maps.MapView mapView;
    @BindView(R.id.end_date_text_view) TextView endDateTextView;
    @BindView(R.id.ended_text_view) TextView endedTextView;
    @BindView(R.id.last_updated_text_view) TextView lastUpdatedTextView;

    private String msgId, titleName;
    /**
     * Read from the message JSON by initViews and passed unchanged to every server query.
     */
    private String key, subdomain;
    private ChatRoomBean chatRoomBean;
    private Timer timerThread;
    /**
     * 1 while sharing is active. checkIfRunning copies it from the message, and the timer task on
     * its own thread reads it before each query.
     */
    private int running = 1;
    /**
     * Server timestamp of the last fix; it stays empty until the first reply, so the last-updated
     * line starts hidden.
     */
    private String lastUpdated = "";

    private static final long SECONDS_TO_QUERY = 0;
    /**
     * Query period in seconds; it is converted to milliseconds where the timer is scheduled.
     */
    private static final long SECONDS_BETWEEN_QUERY = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_live_location);
        ButterKnife.bind(this);

        initActionBar();

        // The message id is the key for every later read and write of the location JSON.
        msgId = getIntent().getStringExtra("MsgID");
        String endDate = getIntent().getStringExtra("endDate");
        titleName = getIntent().getStringExtra("displayName");
        getSupportActionBar().setTitle(titleName);
        endDateTextView.setText(endDate);

        // The map view gets no saved state, so camera and marker are rebuilt from the message
        // every time.
        mapView.onCreate(null);

        try
        {
            // The map must be initialised before getMapAsync. If either call throws, the error is
            // printed and map stays null.
            MapsInitializer.initialize(this);
            mapView.getMapAsync(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Shows a settings prompt only when both the GPS and network providers are off.
        checkLocation();

        querySharedLocation = new QuerySharedLocation(this);
        querySharedLocation.setDelegate(new QuerySharedLocation.CallBackDelegate()
        {
            @Override
            public void PostExecute(String Response)
            {
                try
                {
                    // Reply fields used are stillActive, lng, lat and lastUpdatedTimestamp. If any
                    // JSON step throws, nothing is saved and the screen is not refreshed.
                    JSONObject j = new JSONObject(Response);

                    if (!j.getBoolean("stillActive"))
                    {
                        disableRunningInLocalInfo();
                    }
                    else
                    {
                        // Longitude comes first to match the split in initViews; lng "35.9" and
                        // lat "31.9" give "35.9,31.9".
                        String location = j.getString("lng") + "," + j.getString("lat");

                        chatRoomBean = ChatRoomDAO.getChatByMessageId(msgId, ReceivedLiveLocationActivity.this);
                        String messageText = chatRoomBean.getMessageText();
                        JSONObject locationMessageText = new JSONObject(messageText);

                        // Remove then put replaces the stored location and keeps the other keys
                        // such as key, subdomain and running.
                        locationMessageText.remove("location");
                        locationMessageText.put("location", location);

                        ChatRoomDAO.updateChatText(msgId, locationMessageText.toString(), ReceivedLiveLocationActivity.this);
                    }

                    // optString returns "" when the field is absent, and initViews then hides the
                    // last-updated line.
                    lastUpdated = j.optString("lastUpdatedTimestamp");

                    // initViews touches views and the map, so it is posted to the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initViews();
                        }
                    });
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        });

        // At this point the map is usually not ready. This run still sets key, subdomain, running
        // and userLocation before it reaches the map calls, so the first query has its parameters.
        initViews();

        timerThread = new Timer();

        // Runs on the Timer's own thread and reads running, subdomain and key, which initViews
        // writes on the UI thread.
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (running == 1)
                    querySharedLocation.querySharedLocation(subdomain, key);
            }
        };

        // A delay of 0 sends the first query at once, then one every 30 × 1000 = 30000 ms at a
        // fixed rate.
        timerThread.scheduleAtFixedRate(timerTask, 0, SECONDS_BETWEEN_QUERY * 1000);
    }

    /**
     * This sets running to 0 in the stored message text.
     */
    void disableRunningInLocalInfo()
    {
        try
        {
            // Reloads the message so the edit is made on the current JSON. After saving, the next
            // initViews sees running 0, shows the ended label and the timer stops querying.
            chatRoomBean = ChatRoomDAO.getChatByMessageId(msgId, ReceivedLiveLocationActivity.this);
            String messageText = chatRoomBean.getMessageText();
            JSONObject locationMessageText = new JSONObject(messageText);

            locationMessageText.remove("running");
            locationMessageText.put("running", 0);
            chatRoomBean.setMessageText(locationMessageText.toString());

            ChatRoomDAO.updateMessageText(chatRoomBean, ReceivedLiveLocationActivity.this);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the message each time, so it shows whatever the server callback last wrote. If any
     * step throws, it stops there and firstTime stays true.
     */
    void initViews()
    {
        try
        {
            chatRoomBean = ChatRoomDAO.getChatByMessageId(msgId, ReceivedLiveLocationActivity.this);
            String messageText = chatRoomBean.getMessageText();
            JSONObject locationJson = new JSONObject(messageText);

            // optString yields "" for absent keys, so queries then go out with empty values.
            key = locationJson.optString("key");
            subdomain = locationJson.optString("subdomain");

            // Must come after chatRoomBean is reloaded, because checkIfRunning reads that field.
            checkIfRunning();

            // "35.9,31.9" splits into [0] = longitude 35.9 and [1] = latitude 31.9. A value
            // without a comma has no [1], and the exception ends this run.
            String [] latlng = locationJson.optString("location").split(",");
            userLocation = new LatLng(Double.valueOf(latlng[1]), Double.valueOf(latlng[0]));

            if (Utilities.UTCToLocal(lastUpdated).isEmpty())
                lastUpdatedTextView.setVisibility(View.GONE);
            else
            {
                lastUpdatedTextView.setText("Last updated: " + Utilities.UTCToLocal(lastUpdated));
                lastUpdatedTextView.setVisibility(View.VISIBLE);
            }

            // The camera moves before the marker, so the animation happens on screen at the new
            // position.
            updateCamera();

            // The first fix is placed directly with no path drawn; later fixes animate and leave a
            // blue trail.
            if (firstTime)
                userMarker.setPosition(userLocation);
            else
                animateMarker(false);

            // Reached only when every step above succeeded.
            firstTime = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs chatRoomBean already loaded. If "running" is missing, getInt throws and the field
     * keeps its previous value.
     */
    void checkIfRunning()
    {
        String messageText = chatRoomBean.getMessageText();

        try
        {
            JSONObject json = new JSONObject(messageText);
            running = json.getInt("running");

            if (running == 1)
                endedTextView.setVisibility(View.GONE);
            else
            {
                // Once sharing has ended, the end date is replaced by the ended label.
                endDateTextView.setVisibility(View.GONE);
                endedTextView.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    void initActionBar()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The status bar colour can only be set on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        if (map != null)
        {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
        }

        // userLocation can still be null if no initViews run has parsed a location yet; a marker
        // needs a position.
        if (userLocation != null)
            userMarker = map.addMarker(new MarkerOptions().position(userLocation).title(titleName));

        // Now that the map exists, this run, with firstTime still true, zooms the camera in and
        // sets the marker position.
        initViews();
    }

    /**
     * Moves the marker linearly from its current spot to userLocation over 500 ms. Each frame,
     * about every 16 ms, adds a blue polyline segment, so the route builds up as a trail.
     */
    private void animateMarker(final boolean hide)
    {
        // There is no marker when onMapReady had no location to place one.
        if (userMarker == null)
            return;

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(userMarker.getPosition());
        // Converts the marker position to screen coordinates and back to get the starting LatLng.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The fraction of the 500 ms that has passed; after 250 ms, t is 0.5 and the
                // marker sits halfway.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * userLocation.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * userLocation.latitude + (1 - t) * startLatLng.latitude;

                // The segment runs from the previous frame's position to the new one, so the
                // segments join into one continuous line.
                LatLng startLine = userMarker.getPosition();

                userMarker.setPosition(new LatLng(lat, lng));

                map.addPolyline(new PolylineOptions()
                        .add(startLine, userMarker.getPosition())
                        .width(5)
                        .color(Color.BLUE));

                // The marker keeps moving until the full duration has passed.
                if (t < 1.0)
                {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
                else
                {
                    // The marker's final visibility follows hide; initViews always passes false.
                    if (hide)
                        userMarker.setVisible(false);
                    else
                        userMarker.setVisible(true);
                }
            }
        });
    }

    private void checkLocation()
    {
        boolean GpsStatus = false ;
        boolean NetworkStatus = false;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A provider check that throws counts as disabled.
        try { GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception e) {}

        try { NetworkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception e) {}

        if(!GpsStatus && !NetworkStatus)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReceivedLiveLocationActivity.this);

            alertDialog.setTitle(getResources().getString(R.string.gps_disabled));
            alertDialog.setMessage(getResources().getString(R.string.show_location_settings));

            alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opens the system location settings. The dialog offers only this button.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * The first placement jumps with a zoom of max zoom minus 8, for example 21 − 8 = 13. Later
     * updates pan with animation and keep the user's zoom.
     */
    private void updateCamera()
    {
        CameraUpdate cu;

        if (!firstTime)
        {
            cu = CameraUpdateFactory.newLatLng(userLocation);
            map.animateCamera(cu);
        }
        else
        {
            cu = CameraUpdateFactory.newLatLngZoom(userLocation, map.getMaxZoomLevel() - 8);
            map.moveCamera(cu);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // MapView needs the activity's lifecycle calls forwarded to it; this is done here and in
        // onResume, onLowMemory and onDestroy.
        if(mapView != null)
        {
            try
            {
                mapView.onPause();
            }
            catch (Exception e) { }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mapView != null)
        {
            mapView.onResume();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if(mapView != null)
        {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy()
    {
        if(mapView != null)
        {
            mapView.onDestroy();
        }
        // Stops the background queries so none run after the activity is gone.
        timerThread.cancel();
        super.onDestroy();
    }

    /**
     * Left empty; the position shown comes from the server, not from device location updates.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * The timer is cancelled here and again in onDestroy, which also covers a destroy without
     * finish().
     */
    @Override
    public void finish()
    {
        timerThread.cancel();
        // Purge drops the cancelled task from the timer's queue.
        timerThread.purge();
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's up arrow.
            case android.R.id.home:
                // Same as the phone's back button
                onBackPressed();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
