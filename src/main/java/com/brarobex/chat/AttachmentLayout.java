/*
 * Builds the chat attachment panel and turns a tap on one of its tiles into a request to another
 * activity. The constructor inflates the panel and gives each tile an AttachmentListener. A tap
 * stores the tapped view on ParentChatActivity and passes a Permissions check. It then reaches the
 * static ProcessAttachmentSelection, which dispatches by view id to a picker method on the
 * activity's own attachmentLayout and then hides the panel. Each picker starts an intent for
 * result with a fixed request code, so results arrive in the host's onActivityResult. The back
 * tile doubles as a voting tile, toggled through votingPresent.
 */
package com.brarobex.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.Permissions;
import com.brarobex.chat.attachment.SendLocationActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.util.MessageParser;
import com.util.MyApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttachmentLayout {
	private View mView;
	/**
	 * Boxed flag read by the back-tile case in ProcessAttachmentSelection; the constructor sets it
	 * to false so it has a value before any voting toggle.
	 */
	Boolean votingPresent;
	ParentChatActivity parentChatActivity;
	ChatFragment chatFragment;
	LinearLayout galleryAttachmentLayout, videoGalleryAttachmentLayout,takePhotoAttachmentLayout,videoAttachmentLayout,audioAttachmentLayout, locationAttachmentLayout,contactAttachmentLayout,backAttachmentLayout;
	TextView backAttachmentTextView;
	Drawable icon;
	boolean isMicOn,isSpeakerOn;
	ImageView backAttachmentImageView;
	
	/**
	 * Gets the filtered package list from getInstalledApps, logs each entry through prettyPrint
	 * and returns the same list unchanged.
	 */
	private ArrayList<PInfo> getPackages() {
		ArrayList<PInfo> apps = getInstalledApps(false);
		final int max = apps.size();
		for (int i=0; i<max; i++) {
			apps.get(i).prettyPrint();
		}
		return apps;
	}
	/**
	 * Holder for one package's label, package name, version name, version code and icon, filled
	 * field by field in getInstalledApps.
	 */
	class PInfo {
		private String appname = "";
		private String pname = "";
		private String versionName = "";
		private int versionCode = 0;
		private Drawable icon;
		private void prettyPrint() {
			Log.i("zxccfdcf ", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
		}
	}
	
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();        
		// Each kept package has its label and icon loaded through the package manager, one lookup
		// per entry.
		List<PackageInfo> packs = parentChatActivity.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// packages without a version name are skipped unless requested
			if ((!getSysPackages) && (p.versionName == null)) {
				continue ;
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = p.applicationInfo.loadLabel(parentChatActivity.getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(parentChatActivity.getPackageManager());
			res.add(newInfo);
		}
		return res; 
	}
	
	private class AttachmentListener implements View.OnClickListener {
		ParentChatActivity context;
		
		public AttachmentListener(ParentChatActivity context) {
			super();
			this.context = context;
		}

		/**
		 * The click goes ahead only after the tapped view is recorded on the activity and the
		 * permission check returns 0.
		 */
		public void onClick(View v) {
			// ProcessAttachmentSelection returns early when this field is null, so it must be set
			// before the selection below.
			context.attachmentView = v;
			Permissions processPermission = new Permissions(context);
			if (parentChatActivity.attachmentView ==null) return;
			int permitted;
			// The tapped view id is passed as both arguments; any result other than 0 leaves the
			// tap unhandled in this method.
			permitted = processPermission.CheckAttachmentPermissions(parentChatActivity.attachmentView.getId(), parentChatActivity.attachmentView.getId());
			if (permitted==0)
			{
				ProcessAttachmentSelection(chatFragment, parentChatActivity.attachmentView.getId());
			}
			
		}
	}
	

	/**
	 * Inflates with a null parent, so the panel is detached until a caller adds getView() to a
	 * layout. Each of the eight tiles, including back, gets its own listener bound to the same
	 * activity.
	 */
	public AttachmentLayout(ParentChatActivity mParentChatActivity, ChatFragment chatFragment) {
		parentChatActivity = mParentChatActivity;
		this.chatFragment = chatFragment;
		votingPresent = false;
		mView = LayoutInflater.from(mParentChatActivity).inflate(R.layout.attachment_layout, null);

		galleryAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_gallery_layout);
		galleryAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		videoGalleryAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_video_layout);
		videoGalleryAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		takePhotoAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_takephoto_layout);
		takePhotoAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		// This field holds the tile with id attach_file_layout, which ProcessAttachmentSelection
		// routes to SelectFile.
		videoAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_file_layout);
		videoAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		audioAttachmentLayout = (LinearLayout) mView.findViewById(R.id.attach_audio_layout);
		audioAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		locationAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_location_layout);
		locationAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		contactAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_contact_layout);
		contactAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		backAttachmentLayout = (LinearLayout)mView.findViewById(R.id.attach_back_layout);
		backAttachmentLayout.setOnClickListener(new AttachmentListener(mParentChatActivity));
		backAttachmentTextView = (TextView)mView.findViewById(R.id.attach_back_textview); 
		backAttachmentImageView = (ImageView)mView.findViewById(R.id.attach_back);
	}

	/**
	 * Loads the icon of one named package into the icon field using flags 65536; if that package
	 * is absent the stack trace is printed and icon keeps its previous value.
	 */
	private void packageInfo() {
		try {
			icon= parentChatActivity.getPackageManager().getPackageInfo("com.sec.android.gallery3d", 65536).applicationInfo.loadIcon(parentChatActivity.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	public View getView() {
		return mView;
	}

	/**
	 * All work goes through the activity's attachmentLayout rather than an instance, so it can run
	 * from static context given only the fragment; the fragment's activity must be a
	 * ParentChatActivity or the casts throw.
	 */
	public static void ProcessAttachmentSelection(ChatFragment chatFragment,int id) {
		if (((ParentChatActivity) chatFragment.getActivity()).attachmentView == null) return;
		

		switch(id)
		{
		case R.id.attach_takephoto_layout:
			// The capture list is cleared first so it holds at most this capture's Uri. The camera
			// is launched even when uri is null, but only a non-null uri is recorded.
			chatFragment.mImageCaptureUri.clear();
			Uri uri = ((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.getCameraImageUri(chatFragment.getActivity());
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.LaunchCameraActivity(uri, chatFragment.getActivity());
			if (uri !=null)
			chatFragment.mImageCaptureUri.add(uri);
			break;
		case R.id.attach_gallery_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.selectGalleryImage();
			break;
		case R.id.attach_video_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.selectCameraVido();
			break;
		case R.id.attach_contact_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.pickContact();
			break;
		case R.id.attach_audio_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.selectAudio();
			break;
		case R.id.attach_file_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.SelectFile();
			break;
		case R.id.attach_location_layout:
			((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.selectLocation();
			break;
		case R.id.attach_back_layout:
			// Without voting, the back tile does nothing here beyond the panel hiding below.
			if(((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.votingPresent)
				((ParentChatActivity) chatFragment.getActivity()).attachmentLayout.openVotingScreen();
			break;
		default: break;
		
		}
		
		// Runs for every id, unmatched ones included: the panel is hidden on the activity the
		// application reports as current, and only if that is a ParentChatActivity.
		FragmentActivity fragmentActivity = ((MyApp)((ParentChatActivity) chatFragment.getActivity()).getApplicationContext()).getCurrentActivity();
		
		if(fragmentActivity instanceof ParentChatActivity){
			ParentChatActivity parentChatActivity = (ParentChatActivity)fragmentActivity; 
			parentChatActivity.hideAttachment();
		}
	}
	
	
	
	private void openVotingScreen() {
		
		chatFragment.openVotingScreen();
	}

	/**
	 * After this, the back case in ProcessAttachmentSelection opens the voting screen through the
	 * fragment instead of doing nothing.
	 */
	public void insertVotingInView(){
		backAttachmentTextView.setText(R.string.voting);
		backAttachmentImageView.setImageResource(R.drawable.ic_voting_attach);
		votingPresent = true;
	}
	
	public void removeVotingInView(){
		// Restores the back label and expand icon and clears the flag, so a tap on that tile again
		// only hides the panel.
		backAttachmentTextView.setText("Back");
		backAttachmentImageView.setImageResource(R.drawable.ic_action_expand);	
		votingPresent = false;
	}
	
	
	/**
	 * From API 24 the image file is created up front and exposed through FileProvider under the
	 * app's provider authority as a content Uri; a creation failure shows a toast and returns
	 * null. Below 24 a file Uri is built from the sent folder and MessageParser's file name
	 * without creating the file.
	 */
	@TargetApi(Build.VERSION_CODES.N)

	public static Uri getCameraImageUri(Activity context) {
		
		
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// Prefix is JPEG_, a timestamp in yyyyMMdd_HHmmss form, then an underscore;
			// createTempFile adds a unique part before .jpg, so two captures in the same second
			// still get distinct files.
			String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
			String folderPath = MessageParser.getSentPath(4);
			File folder = new File(folderPath);

			File imageFile = null;
			try {
				imageFile = File.createTempFile(imageFileName, ".jpg", folder);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
				return null;
			}

			uri = FileProvider.getUriForFile(context, "com.As7ab.provider", imageFile);
			
		} else {
			String folderPath = MessageParser.getSentPath(4);
			String fileName = MessageParser.getFilename(4);
			uri = Uri.fromFile(new File(folderPath, fileName));

		}
		return uri;
	}
	/**
	 * The camera writes the photo to the given uri through EXTRA_OUTPUT. On API 24 and above the
	 * read and write grant flags let the camera app open the content Uri. Request code 6 delivers
	 * the result to the activity.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	static void LaunchCameraActivity(Uri uri,Activity activity) {
		
		Intent intent = new Intent();

		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
		}
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		
		activity.startActivityForResult(intent, 6);
	}
	/**
	 * Same intent as the Activity overload, but the result goes to the fragment's
	 * onActivityResult.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void LaunchCameraActivity(Uri uri,Fragment fragment) {
		
		Intent intent = new Intent();

		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
		}
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		
		fragment.startActivityForResult(intent, 6);
	}	
	
	/**
	 * Starts video capture with no output Uri under the same request code 6 as photo capture, so
	 * one result handler receives both.
	 */
	public void selectCameraVido() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
		chatFragment.getActivity().startActivityForResult(intent, 6);

	}
	/**
	 * Picks from the external image collection with request code 4; the type string holds both
	 * image and video wildcards in one value.
	 */
	public void selectGalleryImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/* video/*");  
		chatFragment.getActivity().startActivityForResult(intent, 4);
	}
    /**
     * Tries the document picker first; if starting it throws, the same local-only, any-type
     * request falls back to ACTION_GET_CONTENT. Both use request code 15, so the result handler
     * sees one code either way.
     */
    public void SelectFile(){
		try{
			Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			chatFragment.getActivity().startActivityForResult(intent, 15);
		}catch (Exception e){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*"); 
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			chatFragment.getActivity().startActivityForResult(intent, 15);
		}
	}
    /**
     * Audio picker over the external audio collection; the result returns under request code 7.
     */
    public void selectAudio(){
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		chatFragment.getActivity().startActivityForResult(intent, 7);
	}

	private void pickContact()
	{
		
		// Calling setType after the data Uri clears that data in the intent, so the picker is
		// chosen by the phone-list MIME type alone; the result returns under request code 3.
		Intent intent = new Intent("android.intent.action.PICK", Uri.parse("content://contacts"));
		intent.setType("vnd.android.cursor.dir/phone_v2");
		chatFragment.getActivity().startActivityForResult(intent, 3);
	}
	/**
	 * Method to send the location details.
	 */
	private void selectLocation()
	{
		// When Maps is missing, isGoogleMapsInstalled has already offered the install dialog, so
		// nothing more happens here.
		if(!isGoogleMapsInstalled())
		{
			return;
		}
		int err =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentChatActivity);
		   // Only SUCCESS opens the location screen; every other status shows a toast.
		   if (err == ConnectionResult.SUCCESS)
		       {
			Intent intent= new Intent(parentChatActivity, SendLocationActivity.class);
			if (chatFragment.inReplyMode()) intent.putExtra("replyMode", 1);
			// The chat partner's normalized number goes to SendLocationActivity, whose result
			// returns under request code 11.
			intent.putExtra("ContactId", parentChatActivity.contactToChatWith.getNormalizedPhoneNumber());
			chatFragment.getActivity().startActivityForResult(intent, 11);
		       }
		   else
		   {
			   Toast.makeText(parentChatActivity,parentChatActivity.getResources().getString(R.string.google_service_not_available), Toast.LENGTH_LONG).show();
		   }
	}

	/**
	 * Method to check if google maps is installed in the device.
	 * @return true if installed; otherwise offers to install it and returns false
	 */
	public boolean isGoogleMapsInstalled()
	{
	    try
	    {
	        // The lookup succeeds only if the Maps package is installed; NameNotFoundException is
	        // the not-installed path.
	        parentChatActivity.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } 
	    catch(PackageManager.NameNotFoundException e)
	    {
	    	if(parentChatActivity == null)
	    	{
	    		return false;
	    	}

	        // The dialog is shown and false returned at once without waiting for the user. OK
	        // opens the Maps store page, and a failure to start that intent is swallowed.
	        AlertDialog.Builder builder = new AlertDialog.Builder(parentChatActivity);
	            builder.setMessage("Install Google Maps?");
	            builder.setCancelable(true);
	            builder.setPositiveButton(
	                parentChatActivity.getResources().getString(R.string.OK),
	                new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                        try
	                        {
	                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
	                            parentChatActivity.startActivity(intent);
	                        }
	                        catch(Exception e)
	                        {
	                        }
	                    }
	                }
	            );
	            builder.setNegativeButton(R.string.Cancel, null);
	            builder.show();
	        return false;
	    }
	}



}
