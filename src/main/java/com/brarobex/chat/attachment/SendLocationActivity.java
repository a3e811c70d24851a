/*
 * The activity keeps currentLocation filled, first from the newest cached fix when it starts and
 * then from the live updates it registers in onResume and removes in onPause. showLocation is the
 * one path that stores a fix, enables Send, writes the text and moves the map marker. The map
 * arrives asynchronously, so a fix that comes before onMapReady is only written as text and is
 * drawn once the map is set. The MapView gets each lifecycle call forwarded to it, and an OK
 * result from live sharing is passed back unchanged.
 */
package com.brarobex.chat.attachment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.ShareLiveLocationActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

/**
 * Shows the user's current location on a map and returns it to the chat as "location"
 * {longitude, latitude}. "Share live location" opens ShareLiveLocationActivity for the chat
 * partner in the "ContactId" extra and hands its result ("liveLocation", "localInfo") back.
 */
public class SendLocationActivity extends AppCompatActivity implements LocationListener,
        OnMapReadyCallback {

    /**
     * Request code used only to recognise the live-sharing result in onActivityResult.
     */
    private static final int SHARE_LIVE_LOCATION = 1;

    private MapView mapView;
    private GoogleMap map;
    /**
     * Null until the first fix is drawn on a ready map; whether it is null decides between first
     * placement with zoom and later moves.
     */
    private Marker marker;
    private TextView infoText;
    private Button sendButton;
    private LocationManager locationManager;
    /**
     * Null until a fix arrives; Send does nothing while it is null.
     */
    private Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);

        mapView = (MapView) findViewById(R.id.send_location_map);
        infoText = (TextView) findViewById(R.id.send_location_info);
        sendButton = (Button) findViewById(R.id.send_location_send);
        Button liveButton = (Button) findViewById(R.id.send_location_live);

        // If initialize or getMapAsync throws, map stays null for good and showLocation only
        // updates the text line.
        mapView.onCreate(savedInstanceState);
        try {
            MapsInitializer.initialize(this);
            mapView.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Enabled by showLocation once it receives a non-null fix.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLocation == null) {
                    return;
                }
                Intent result = new Intent();
                // Longitude comes first, so a fix at latitude 51.5, longitude -0.12 is sent as
                // {"-0.12", "51.5"}.
                result.putExtra("location", new String[] {
                        String.valueOf(currentLocation.getLongitude()),
                        String.valueOf(currentLocation.getLatitude()) });
                setResult(RESULT_OK, result);
                finish();
            }
        });
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendLocationActivity.this, ShareLiveLocationActivity.class);
                // The contact id is forwarded unchanged, and is null if the caller gave none.
                intent.putExtra("ContactId", getIntent().getStringExtra("ContactId"));
                startActivityForResult(intent, SHARE_LIVE_LOCATION);
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Uses a cached fix so Send can be enabled before any live update; with no permission or
        // no cached fix, the waiting text is shown.
        showLocation(getLastLocation());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or an empty result leaves this screen open so the user can still send a single
        // location.
        if (requestCode == SHARE_LIVE_LOCATION && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest cached fix of any enabled provider, or null. */
    private Location getLastLocation() {
        if (!hasLocationPermission()) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix by getTime wins even if it is
            // less accurate: a gps fix at time 1000 loses to a network fix at time 5000.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Any fix found before the exception is still returned.
            e.printStackTrace();
        }
        return best;
    }

    private void showLocation(Location location) {
        if (location == null) {
            // An earlier fix, if any, is kept, and so is the enabled Send button.
            infoText.setText(R.string.attach_waiting_for_location);
            return;
        }
        currentLocation = location;
        sendButton.setEnabled(true);
        // Locale.US keeps the dot as decimal separator; latitude 51.5072, longitude -0.1276 and
        // accuracy 12.4 give "51.507200, -0.127600 (± 12 m)".
        infoText.setText(String.format(Locale.US, "%.6f, %.6f (± %.0f m)",
                location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        // Without a map only the text changes; onMapReady draws the stored fix later.
        if (map == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The first fix jumps to zoom 15; later fixes glide the camera and keep the user's zoom.
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(latLng));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } else {
            marker.setPosition(latLng);
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (currentLocation != null) {
            showLocation(currentLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update from any registered provider replaces the shown fix, with no check of
        // accuracy or time as getLastLocation makes.
        showLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (hasLocationPermission()) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    // Each enabled provider reports at most every 2000 ms or 5 m of movement; a
                    // provider enabled later is only registered on the next onResume.
                    locationManager.requestLocationUpdates(provider, 2000, 5, this);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes this listener from every provider, so no fixes arrive while paused; onResume
        // registers again.
        locationManager.removeUpdates(this);
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
