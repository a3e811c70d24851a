/*
 * Decides, before a chat feature runs, whether the hosting activity already holds the runtime
 * permissions it checks, and asks the system for missing ones when it does not. Each Check method
 * follows one pattern: it acts only on API 23 and above, tests a fixed list with
 * checkSelfPermission, and either returns 0 or calls requestPermissions with the caller's request
 * code and returns -1. The grant or denial then arrives later, outside this class, in the
 * activity's onRequestPermissionsResult under that same code. CheckAttachmentPermissions maps an
 * attachment menu view id to one of these checks, so every method shares only the stored activity.
 */
package com.brarobex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.As7ab.R;

import static android.Manifest.permission.*;

/**
 * All permission calls go through the stored context activity, not through this instance, so the
 * class works as a helper built with new around an existing activity.
 */
public class Permissions extends AppCompatActivity{
	
	/**
	 * Distinct integer codes from 96 to 99 that a caller can pass as type, so the result callback
	 * can tell which kind of request it is answering.
	 */
	public static int ATTACHMENT_PERMISSION = 96;
	public static int VIDEO_CALL_PERMISSION = 97;
	public static int AUDIO_CALL_PERMISSION = 98;
	public static int AUDIO_RECORDING_PERMISSION = 99;
	/**
	 * Activity whose checkSelfPermission and requestPermissions are used by every method; it must
	 * be set before any Check call, or the call throws and the method falls back to returning 0.
	 */
	Activity context;
	
	/**
	 * Only stores the activity; no permission is checked or requested until one of the Check
	 * methods is called.
	 */
	public Permissions(Activity contex){
		this.context = contex;
	}
	
	/**
	 * Routes a tapped attachment option to its check, passing type through unchanged as the
	 * request code. An id matching no case leaves StatePermission at 0, which callers cannot tell
	 * apart from granted.
	 */
	public  int CheckAttachmentPermissions(int id, int type) {
		int StatePermission = 0;
		switch (id) {
			case R.id.attach_file_layout:
				StatePermission = CheckFileContactPermissions(type);
				break;
			// Photo and video options share the camera check, so both request the same pair when
			// something is missing.
			case R.id.attach_takephoto_layout:
				StatePermission = CheckCameraPermissions(type);
				break;
			case R.id.attach_video_layout:
				StatePermission = CheckCameraPermissions(type);
				break;
			// The audio attachment uses the audio check, not CheckAudioRecordingPermissions.
			case R.id.attach_audio_layout:
				StatePermission = CheckAudioPermissions(type);
				break;
			case R.id.attach_gallery_layout:
				StatePermission = CheckGalleryPermissions(type);
				break;
			case R.id.attach_location_layout:
				StatePermission = CheckLocationPermissions(type);
				break;
			// Contacts and files share one check, which asks only for storage access when it is not
			// held.
			case R.id.attach_contact_layout:
				StatePermission = CheckFileContactPermissions(type);
				break;
		}
		
		// Result is 0 when the chosen check found everything held or did nothing, and -1 when it
		// has just shown a system request.
		return StatePermission;
	}
	
	/**
	 * The condition is a chain of && tests, so checking stops at the first permission not granted
	 * and the else branch runs. Only the two permissions listed in the request are asked for, with
	 * type as the request code.
	 */
	public   int CheckAudioPermissions(int type) {
		try {
			// checkSelfPermission and requestPermissions on Activity exist from API 23; below that
			// the whole block is skipped and the method returns 0, since older platforms grant
			// permissions at install time.
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// requestPermissions returns at once; the user's answer comes later through
					// the activity's callback, so the caller must not treat -1 as a denial.
					context.requestPermissions(new String[]{
							RECORD_AUDIO,
							WRITE_EXTERNAL_STORAGE
					}, type);
					// Tells the caller a request is now pending so it can hold off the feature
					// until the callback arrives.
					return -1;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null context, is printed and execution falls to the final
			// return, giving the same 0 that a full grant gives.
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Tests just the two audio permissions and asks for three, adding storage. Example: with
	 * RECORD_AUDIO held but MODIFY_AUDIO_SETTINGS not, the second test fails, the three-item
	 * request is sent under code type, and -1 is returned.
	 */
	public   int CheckAudioRecordingPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				// Both permissions must be granted for the 0 result; one missing is enough to
				// reach the request branch.
				if ((context.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						){
					return 0;
				} else {
					
					context.requestPermissions(new String[]{
							RECORD_AUDIO,
							MODIFY_AUDIO_SETTINGS,
							WRITE_EXTERNAL_STORAGE
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached below API 23 or after a caught exception.
		return 0;
	}
	
	/**
	 * Checks microphone, camera and audio settings together, so a missing camera grant alone is
	 * enough to trigger the request, which also adds storage.
	 */
	public   int CheckAudioVideoCallPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						){
					return 0;
				} else {
					
					// The request array is a superset of the three tested permissions, so granting
					// all of it also satisfies the test on the next call.
					context.requestPermissions(new String[]{
							RECORD_AUDIO,
							CAMERA,
							MODIFY_AUDIO_SETTINGS,
							WRITE_EXTERNAL_STORAGE
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Tests fine and coarse location and, when one is missing, asks for both.
	 */
	public   int CheckLocationPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// The trailing comma after the second entry is allowed in a Java array
					// initializer and adds no element, so the array has length two.
					context.requestPermissions(new String[]{
							ACCESS_FINE_LOCATION,
							ACCESS_COARSE_LOCATION,
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Tests storage and camera; when either is not granted it asks for both.
	 * Example: with storage held but not CAMERA, the chain fails at that test, a two-item
	 * request is sent with code type, and -1 is returned.
	 */
	public   int CheckCameraPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// Storage comes first in the array; the order only decides the order of the
					// results arrays in the callback.
					context.requestPermissions(new String[]{
							WRITE_EXTERNAL_STORAGE,
							CAMERA
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Tests external storage; when it is missing, a single-item request asks for it.
	 */
	public int CheckGalleryPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// A one-element array, so the callback's grantResults has one entry for this
					// request.
					context.requestPermissions(new String[]{
							WRITE_EXTERNAL_STORAGE
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * The widest check: it tests the long chain and, on failure, asks for that whole list in one
	 * request under code type.
	 */
	public   int CheckPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				// The chain runs in array order and halts at the first permission not granted, so
				// later ones are not queried on that call.
				if ((context.checkSelfPermission(CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(READ_LOGS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(USE_SIP) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(BROADCAST_STICKY) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(READ_SYNC_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WRITE_SYNC_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(GET_TASKS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(READ_SMS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(SEND_SMS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
						&&(context.checkSelfPermission(DISABLE_KEYGUARD) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// The request list mirrors the tested chain entry for entry, including the
					// repeated call log entry, so permissions and grantResults in the callback
					// follow this order.
					context.requestPermissions(new String[]{
							CALL_PHONE,
							RECORD_AUDIO,
							BLUETOOTH,
							MODIFY_AUDIO_SETTINGS,
							PROCESS_OUTGOING_CALLS,
							WRITE_SETTINGS,
							ACCESS_WIFI_STATE,
							READ_LOGS,
							WRITE_EXTERNAL_STORAGE,
							WRITE_CALL_LOG,
							USE_SIP,
							CAMERA,
							BROADCAST_STICKY,
							WRITE_CALL_LOG,
							ACCESS_FINE_LOCATION,
							ACCESS_COARSE_LOCATION,
							READ_PHONE_STATE,
							GET_ACCOUNTS,
							RECEIVE_BOOT_COMPLETED,
							SYSTEM_ALERT_WINDOW,
							READ_CONTACTS,
							WRITE_CONTACTS,
							READ_SYNC_SETTINGS,
							WRITE_SYNC_SETTINGS,
							GET_TASKS,
							READ_SMS,
							SEND_SMS,
							RECEIVE_SMS,
							WAKE_LOCK,
							DISABLE_KEYGUARD
					}, type);
					// Returned right after the dialog is requested; any permission in the array
					// still denied will send the next call down this branch again.
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Tests five account, contact and sync permissions but, when one is missing, asks for a
	 * thirteen-item set that contains all five plus storage, camera, phone state, audio and
	 * others.
	 */
	public   int CheckSetupPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				// All five must be granted for 0; order matters only in where the && chain stops.
				if ((context.checkSelfPermission(GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
							&&(context.checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
							&&(context.checkSelfPermission(WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
							&&(context.checkSelfPermission(READ_SYNC_SETTINGS) == PackageManager.PERMISSION_GRANTED)
							&&(context.checkSelfPermission(WRITE_SYNC_SETTINGS) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// Entries not in the test above are still asked for here, so one dialog may
					// cover more than this check needs.
					context.requestPermissions(new String[]{
							WRITE_SETTINGS,
							WRITE_EXTERNAL_STORAGE,
							CAMERA,
							READ_PHONE_STATE,
							RECORD_AUDIO,
							MODIFY_AUDIO_SETTINGS,
							GET_ACCOUNTS,
							RECEIVE_BOOT_COMPLETED,
							SYSTEM_ALERT_WINDOW,
							READ_CONTACTS,
							WRITE_CONTACTS,
							READ_SYNC_SETTINGS,
							WRITE_SYNC_SETTINGS
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Tests external storage and, when it is missing, asks for it.
	 */
	public   int CheckFileContactPermissions(int type) {
		try {
			if(Build.VERSION.SDK_INT >= 23){
				if ((context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
					return 0;
				} else {
					
					// Granting it sends the next call down the branch that returns 0.
					context.requestPermissions(new String[]{
							WRITE_EXTERNAL_STORAGE
					}, type);
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same shared fallback: below API 23, or after an exception is printed, the caller
		// receives 0.
		return 0;
	}

}
