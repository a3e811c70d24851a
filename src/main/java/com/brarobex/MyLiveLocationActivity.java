/*
 * Shows on a map the position stored in a sent live-location message and lets the user end the
 * share. Everything is read from the chat message with id msgId. readShare parses its text as
 * JSON, once in onCreate to decide whether the stop button shows and again in onMapReady to place
 * the marker. Stopping calls CancelSharedLocation with the share's subdomain and key, and only on
 * success is the stored JSON rewritten with running 0. The MapView gets onCreate, onResume,
 * onPause and onDestroy forwarded by hand.
 */
package com.brarobex;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.dao.ChatRoomDAO;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.model.ChatRoomBean;
import com.util.serverconnections.liveLocation.CancelSharedLocation;

import org.json.JSONObject;

/**
 * Map screen for a live location this user shares (opened from the sent live-location message with
 * the extras "MsgID" and "endDate"). It shows the shared position stored in the message and lets
 * the user stop sharing, which marks the message as no longer running.
 */
public class MyLiveLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

	private MapView mapView;
	private TextView endDateTextView;
	private Button stopSharingButton;
	private String msgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_live_location);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));

		msgId = getIntent().getStringExtra("MsgID");
		mapView = (MapView) findViewById(R.id.map_view);
		endDateTextView = (TextView) findViewById(R.id.end_date_text_view);
		stopSharingButton = (Button) findViewById(R.id.stop_sharing_button);
		endDateTextView.setText(getIntent().getStringExtra("endDate"));

		// The stored message text is the share's JSON: "location" ("lng,lat"), "running", "key"
		// and "subdomain".
		final JSONObject share = readShare();
		// The button shows only while running is exactly 1; a missing field reads as 0 through
		// optInt, and an unreadable message also hides it.
		if (share == null || share.optInt("running") != 1)
			stopSharingButton.setVisibility(View.GONE);

		stopSharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelSharedLocation cancelSharedLocation = new CancelSharedLocation(MyLiveLocationActivity.this);
				cancelSharedLocation.setDelegate(new CancelSharedLocation.CallBackDelegate() {
					@Override
					public void PostExecute(boolean success) {
						if (success) {
							// Storing running 0 keeps the button hidden when the screen is opened
							// again from the message.
							markNotRunning();
							stopSharingButton.setVisibility(View.GONE);
							endDateTextView.setText(getString(R.string.live_location_ended));
						} else {
							Toast.makeText(MyLiveLocationActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Reached only through the visible button, which onCreate allows only with a
				// parsed share, so share is set here.
				cancelSharedLocation.cancelSharedLocation(share.optString("subdomain"), share.optString("key"), true);
			}
		});

		// Null is passed rather than savedInstanceState, so the map restores no saved state of its
		// own after recreation.
		mapView.onCreate(null);
		try {
			// An initialisation error is only printed; the map then stays empty while the button
			// and end date still work.
			MapsInitializer.initialize(this);
			mapView.getMapAsync(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when the message is missing or its text is not JSON, since any exception is caught
	 * here.
	 */
	private JSONObject readShare() {
		try {
			ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(msgId, this);
			return new JSONObject(chatRoomBean.getMessageText());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reloads the message instead of reusing share, so the update starts from the text currently
	 * stored; errors are only printed.
	 */
	private void markNotRunning() {
		try {
			ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(msgId, this);
			JSONObject object = new JSONObject(chatRoomBean.getMessageText());
			object.put("running", 0);
			chatRoomBean.setMessageText(object.toString());
			ChatRoomDAO.updateMessageText(chatRoomBean, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Reads the message again because this callback arrives later, through getMapAsync.
		JSONObject share = readShare();
		if (map == null || share == null)
			return;
		// The stored location is "lng,lat".
		String[] lngLat = share.optString("location").split(",");
		// A location without a comma gives one piece, and then no marker is placed.
		if (lngLat.length < 2)
			return;
		// Swaps the pieces into latitude-first order: "46.7,24.6" gives latitude 24.6 and
		// longitude 46.7.
		LatLng position = new LatLng(Double.valueOf(lngLat[1]), Double.valueOf(lngLat[0]));
		map.addMarker(new MarkerOptions().position(position));
		// Zooms eight levels below the map's maximum, e.g. a maximum of 21 gives zoom 13.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getMaxZoomLevel() - 8));
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate just closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
