/*
 * Lets the user review up to five images before sending them to a contact, with a large preview, a
 * row of thumbnails, a caption box, and crop and rotate actions. Three parallel lists (image Uris,
 * rotation degrees, captions) hold one entry per image, and the index of each entry matches the
 * index of its thumbnail frame in the gallery row. currentPosition is the 1-based index of the
 * shown image, and the caption box is written back into its slot before another image is shown.
 * The lists survive recreation through the saved state. The done button returns them to the
 * caller.
 */
package com.brarobex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.util.ApplicationStatics;
import com.util.ProfileImageUtil;

import java.io.File;
import java.util.ArrayList;

public class CropFullscreenImageActivity extends AppCompatActivity{
    String contactName;
    private String imageDir;
    private String profileImagename;
    /**
     * Request codes that tell onActivityResult whether a crop result or a picked image came back.
     */
    private final static int FROM_CROP = 2;
    private final static int ROTATE_NINETY_DEGREES = 90;
    int degree = 0;
    Bitmap croppedImage;
    ImageView selectedImage;
    private EditText captionEditor;

    Activity activity;
    int reqHeight, reqWidth;

    private final static int PICK_FROM_FILE = 4;
    /**
     * Upper bound on images; the plus frame is added only below it and is hidden once it is
     * reached.
     */
    int maxNumberOfImages = 5;
    /**
     * 1-based index of the image in the preview; 0 means none is selected, and most list accesses
     * use currentPosition-1.
     */
    int currentPosition = 0;
    /**
     * Pixels subtracted from the screen height to size the preview area; set in onCreate from the
     * display scale.
     */
    int requiredExtraSpace;

    /**
     * Sends the shown image, its rotation and the crop settings to CropFullscreenActivity and
     * waits for a FROM_CROP result.
     */
    private class cropClickListener implements View.OnClickListener{
	Context context;
	public cropClickListener(Context context){
	    this.context = context;
	}

	@Override
	public void onClick(View v) {
	    Intent intent = new Intent(context, CropFullscreenActivity.class);
	    intent.setData(imagesUri.get(currentPosition-1));
	    intent.putExtra("rotationDegree", imagesRoationDegree.get(currentPosition-1));
	    intent.putExtra("imageDir", imageDir);
	    intent.putExtra("imageName", profileImagename);
	    // The 0-based position is read back from the result extras in onActivityResult to know
	    // which slot to replace.
	    intent.putExtra("ImagePosition", currentPosition-1);
	    intent.putExtra("contactName", contactName);
	    intent.putExtra("Compression", false);
	    startActivityForResult(intent, FROM_CROP);
	}
    };   

    LinearLayout myGallery;
    ImageView plusPhoto;

    public class ImageInfo {
	int index;
    }

    
    /**
     * Reads the launch intent. Its images are used only when onCreate restored none; then a
     * "imageCaptureUri_" list fills imagesUri, and without it the intent data is added.
     */
    void GetExtra()
    {
	ArrayList<Uri> tmp;
	tmp = getIntent().getParcelableArrayListExtra("imageCaptureUri_");
	if (tmp != null && imagesUri.isEmpty()) {
	    imagesUri = getIntent().getParcelableArrayListExtra("imageCaptureUri_");
	}
	else if (imagesUri.isEmpty())
	    imagesUri.add(getIntent().getData());

	// Keys missing from the extras leave null strings and 0 ints.
	Bundle extras = getIntent().getExtras();
	if (extras != null) {	    
	    contactName = extras.getString("contactName"); 
	    imageDir = extras.getString("imageDir");
	    reqWidth = extras.getInt("ReqWidth");
	    reqHeight = extras.getInt("ReqHeight");
	}
	    
    }

    ImageView NocropImageView;
    
    Bitmap scaleBitmap;
    /**
     * Returns the three lists in the same order so the caller can match each Uri with its caption
     * and rotation by index.
     */
    private void finishWithSuccess() {
	Intent intent = new Intent();
	intent.putStringArrayListExtra("imagesUri",convertUrisToStringArray(imagesUri));
	intent.putStringArrayListExtra("imagesCaption",imagesCaption);
	intent.putIntegerArrayListExtra("imagesRoationDegree",imagesRoationDegree);
	setResult(RESULT_OK, intent);
	finish();
    }


    /**
     * An empty result intent with RESULT_CANCELED tells the caller that nothing was chosen.
     */
    private void finishWithFailure() {
	Log.e("CropFullscreenImageActivity", "Finish With Failure");
	setResult(RESULT_CANCELED, new Intent());
	finish();
    }

    
    @Override
    protected void onResume() {
	super.onResume();
    }

    /**
     * Parallel lists indexed like the gallery children; PrepareLayout pads degrees with 0 and
     * captions with "" so all three match imagesUri in length.
     */
    ArrayList<Uri> imagesUri = new ArrayList<>();
    ArrayList<Uri> originalImagesUri = new ArrayList<>();
    ArrayList<Integer> imagesRoationDegree = new ArrayList<>();
    ArrayList<String> imagesCaption = new ArrayList<>();
    /**
     * Uri.toString is used so the lists fit in a Bundle or result intent; onCreate turns the
     * strings back with Uri.parse.
     */
    public static ArrayList<String> convertUrisToStringArray(ArrayList<Uri> uris) {
	ArrayList<String> listUris = new ArrayList<>();
	for (int i = 0; i < uris.size(); i++) 
	    listUris.add(uris.get(i).toString());
	return listUris;
    }

    /**
     * Saves the three lists and the selection, which onCreate reads back before GetExtra and
     * PrepareLayout run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putStringArrayList("imagesUriStr", convertUrisToStringArray(imagesUri));
	outState.putStringArrayList("imagesCaption", imagesCaption);
	outState.putIntegerArrayList("imagesRoationDegree", imagesRoationDegree);
	outState.putInt("currentPosition", currentPosition);
     }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_fullscreen_image);

	// The status bar colour can only be set from API 21 on, so older devices keep their default.
	if (Build.VERSION.SDK_INT >= 21) {
	    Window window = this.getWindow();
	    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    window.setStatusBarColor(getResources().getColor(R.color.Black));
	}

	activity = this;
	degree = 0;
	// For example, a display scale of 3.0 gives (int)(225*3.0) = 675 pixels reserved under the
	// preview.
	requiredExtraSpace = (int)(225*(float)ProfileImageUtil.getDisplayScale(this));
	// Restore runs before GetExtra, so GetExtra sees the restored imagesUri and keeps it instead
	// of reading the intent's images.
	if (savedInstanceState != null) {	    
	    imagesCaption = savedInstanceState.getStringArrayList("imagesCaption");
	    imagesRoationDegree = savedInstanceState.getIntegerArrayList("imagesRoationDegree");
	    ArrayList<String> str = savedInstanceState.getStringArrayList("imagesUriStr");
	    for (int i = 0; i < str.size(); i++)
		imagesUri.add(Uri.parse(str.get(i)));
	    currentPosition = savedInstanceState.getInt("currentPosition");
	}
	
	GetExtra();
	PrepareLayout();
    }
    
    void PrepareLayout()
    {
	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setDisplayShowTitleEnabled(false);
	getSupportActionBar().setDisplayShowCustomEnabled(true);
	View ActionBar = getLayoutInflater().inflate(R.layout.actionbar_select_image_title, null);
	getSupportActionBar().setCustomView(ActionBar);
	getSupportActionBar().setCustomView(ActionBar);
	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Black)));

	RelativeLayout layout = (RelativeLayout)findViewById(R.id.NocropImageViewLayout);
	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    // The preview height is the screen height minus the reserved space, for example 1920 - 675
	    // = 1245 pixels.
	    layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, this.getScreenHeight(this)-requiredExtraSpace));	    
	}
	else {	    
	    layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, this.getScreenHeight(this)-requiredExtraSpace));
	}

	TextView textView = (TextView) findViewById(R.id.action_title);	
	// The action-bar title reads the localized "send to" text followed by the contact name from
	// the intent.
	textView.setText(getResources().getString(R.string.send_to)+" "+contactName);
	captionEditor = (EditText)findViewById(R.id.captionEditText);
	
	// Crop and rotate click listeners
	((ImageView) findViewById(R.id.action_crop_image)).setOnClickListener(new cropClickListener(this));
	((ImageView) findViewById(R.id.action_rotate_image)).setOnClickListener(new rotateClickListener(this));
	
	myGallery = (LinearLayout)findViewById(R.id.mygallery);
	// Builds one thumbnail frame per image in list order, so child index i of the gallery stands
	// for list position i.
	for (int i = 0; i < imagesUri.size(); i++) {
	    View photoView = insertPhoto(imagesUri.get(i), i < imagesRoationDegree.size() ? imagesRoationDegree.get(i) : 0);
	    if (photoView == null)
		photoView = new LinearLayout(getApplicationContext());
	    myGallery.addView(photoView, i);
	    if (imagesRoationDegree.size() < imagesUri.size()) {
		imagesRoationDegree.add(0);
	    }
	    if (imagesCaption.size() < imagesUri.size()) {
		imagesCaption.add("");
	    }
	}
	// Selects the last image unless a position was restored. The large preview and the caption
	// editor below show it.
	if (currentPosition == 0)
	    currentPosition = imagesUri.size();
	
	// The plus frame always sits right after the last image frame; new images are inserted before
	// it.
	if (imagesUri.size() < maxNumberOfImages) {
	    myGallery.addView(insertPlusPhoto(this, R.drawable.white_plus),
		imagesUri.size());
	}

	
	NocropImageView = (ImageView) findViewById(R.id.NocropImageView);
	NocropImageView.setVisibility(View.VISIBLE);

	// The restored or last image is shown large, its caption is loaded and its frame is marked
	// green.
	if (this.currentPosition > 0) {
	    scaleBitmap = getScaledBitMap(imagesUri.get(this.currentPosition-1), this,  imagesRoationDegree.get(this.currentPosition-1),requiredExtraSpace );
	    captionEditor.setText(imagesCaption.get(this.currentPosition-1));
	    NocropImageView.setImageBitmap(scaleBitmap);
	    resetBackground();
	    setBackground(this.currentPosition-1);	    
	}

	
	Button cancel_update_profile_button = (Button) findViewById(R.id.done_button);
	Button cancel_change_profile_image_button = (Button) findViewById(R.id.cancel_button);	
	OnClickListener change_profile_image_buttonListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		File image_file = new File(imageDir);
		// The bytes of the first image are loaded only as a check; a null result ends with
		// RESULT_CANCELED instead of returning the lists.
		byte[] bytes = ProfileImageUtil.loadImageFromStorageAsByteArray(activity, imagesUri.get(0));
		if (bytes != null) {	    
		    String caption = ApplicationStatics.getUTF8(captionEditor.getText().toString()); 
		    // The caption box holds the text of the shown image only, so it is stored into that
		    // slot before the lists are returned.
		    imagesCaption.set(currentPosition-1, caption);
		    finishWithSuccess();
		}
		else
		    finishWithFailure();
	    }
	};

	OnClickListener change_profile_cancel_buttonListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finishWithFailure();
	    }
	};

	cancel_update_profile_button.setOnClickListener(change_profile_image_buttonListener);
	cancel_change_profile_image_button.setOnClickListener(change_profile_cancel_buttonListener);

    }


	
	/**
	 * Builds a square frame with a rotated, centre-cropped thumbnail that selects its image on
	 * click. Returns null when the Uri has no file path or the bitmap cannot be decoded.
	 */
	View insertPhoto(Uri uri, int degree){
	    float scale = (float) ProfileImageUtil.getDisplayScale(this);
	    LinearLayout layout = new LinearLayout(getApplicationContext());
	    int layoutSize = (int)((85)*scale);
	    layout.setLayoutParams(new LayoutParams(layoutSize, layoutSize));
	    layout.setGravity(Gravity.CENTER);
	    layout.setBackgroundColor(getResources().getColor(R.color.green));
		
	    ImageView imageView = new ImageView(getApplicationContext());
	    imageView.setLayoutParams(new LayoutParams(layoutSize, layoutSize));
	    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
	    String path = ProfileImageUtil.getPathFromURI(this, uri, MediaStore.Audio.Media.DATA);
	    if (path == null || path.length() == 0)
		return null;
	    int size = (int)(80*scale);
	    // Decoding at about 80 scaled pixels keeps the thumbnail small; with scale 3.0 the target
	    // is 240 by 240.
	    Bitmap bm = ProfileImageUtil.decodeSampledBitmapFromUri(path, size, size);
	    if (bm == null)
		return null;
	    bm = ProfileImageUtil.rotateBitmap(bm, degree);
	    imageView.setImageBitmap(bm);
	    imageView.setBackgroundColor(getResources().getColor(R.color.green));
	    
	    // The one-pixel padding on the image and the frame lets the frame's background show as a
	    // border, which resetBackground and setBackground recolour.
	    int padding = (int) (1.0 * ProfileImageUtil.getDisplayScale(this));
	    imageView.setPadding(padding, padding, padding, padding);
	    imageView.setOnClickListener(new ImageClickListener(this, uri));
	    layout.addView(imageView);
	    layout.setPadding(padding, padding, padding, padding);

	    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    int margin = (int) (4.0 * ProfileImageUtil.getDisplayScale(this));
	    layoutParams.setMargins(margin, margin, margin, margin);

	    // These wrap-content params with margins replace the fixed size set at the top, so the
	    // frame fits its image and padding.
	    layout.setLayoutParams(layoutParams);
	    return layout;
	}

	
	/**
	 * Builds the plus frame from a drawable resource; tapping it opens the image picker through
	 * ImagePlusClickListener.
	 */
	View insertPlusPhoto(Context context, int imageId){
		float scale = (float) ProfileImageUtil.getDisplayScale(this);
		Bitmap bm = ProfileImageUtil.decodeSampledBitmapFromUri(context.getResources(), imageId, 120, 120); 
		LinearLayout layout = new LinearLayout(getApplicationContext());
		int layoutSize = (int)((85)*scale);
		layout.setLayoutParams(new LayoutParams(layoutSize, layoutSize));
		layout.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setLayoutParams(new LayoutParams(layoutSize, layoutSize));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);
		imageView.setOnClickListener(new ImagePlusClickListener());
		int padding = (int) (0.0 );
		imageView.setPadding(padding, padding, padding, padding);
		layout.addView(imageView);
		layout.setPadding(padding, padding, padding, padding);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int margin = (int) (4.0 * ProfileImageUtil.getDisplayScale(this));
		layoutParams.setMargins(margin, margin, margin, margin);

		layout.setLayoutParams(layoutParams);
		// Kept so onActivityResult can hide the plus image once the image limit is reached.
		plusPhoto = imageView;
		return layout;
	}

	/**
	 * Loads the image and scales it to fit the preview area, converting pixel sizes to scaled
	 * units by dividing by the display scale, and applies the rotation. Returns null when the
	 * bytes cannot be decoded.
	 */
	public static Bitmap getScaledBitMap(Uri imageUri, Activity activity, int degree, int requiredExtraSpace)
	{
	    byte[] bytes = ProfileImageUtil.loadImageFromStorageAsByteArray(activity, imageUri);
	    Bitmap bitmap = ProfileImageUtil.loadImageFromByteArray(bytes);
	    if (bitmap == null)
		return null;
	    // Reduces full turns, for example 450 becomes 90, before the degree is passed on.
	    degree = degree%360;
	    if (bitmap.getWidth() > bitmap.getHeight()) {
		// Landscape
		int w = (int)((float)(CropFullscreenImageActivity.getScreenHeight(activity)-requiredExtraSpace)/(float)ProfileImageUtil.getDisplayScale(activity));
		// The width is divided by the display scale as a float, like the height.
		int h = (int)((float)CropFullscreenImageActivity.getScreenWidth(activity)/(float)ProfileImageUtil.getDisplayScale(activity));
		
		// With the local names swapped, this branch passes the same bounds as the portrait branch:
		// the width-based value first and the height-based value second. For a 1080x1920 screen,
		// scale 3 and 675 reserved, these are 360 and 415.
		return ProfileImageUtil.scaleBitmap(activity, bitmap, h, w, degree);
	    }
	    else {
		// Portrait 
		int h = (int)((float)(CropFullscreenImageActivity.getScreenHeight(activity)-requiredExtraSpace)/(float)ProfileImageUtil.getDisplayScale(activity));
		int w = (int)((float)CropFullscreenImageActivity.getScreenWidth(activity)/(float)ProfileImageUtil.getDisplayScale(activity));
		return ProfileImageUtil.scaleBitmap(activity, bitmap, w, h, degree);
	    }
	}
	
	/**
	 * From HONEYCOMB_MR2 on, the width comes from DisplayMetrics; earlier releases use the older
	 * Display.getWidth.
	 */
	public static int getScreenWidth(Activity activity){
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	    } else {
		WindowManager windowManager = activity.getWindowManager();
		return windowManager.getDefaultDisplay().getWidth();
	    }
	}
	
	/**
	 * Same split as getScreenWidth, for the height in pixels.
	 */
	public static int getScreenHeight(Activity activity){
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	    } else {
		WindowManager windowManager = activity.getWindowManager();
		return windowManager.getDefaultDisplay().getHeight();
	    }
	}

	
	/**
	 * Shows the image in the preview, clears every frame colour, and, when the Uri is in the list,
	 * marks its frame and makes it current. A Uri that is not in the list leaves currentPosition
	 * unchanged.
	 */
	void ShowLargeImage(Uri imageUri, Activity activity, int degree)
	{
	    if (imageUri == null)
		return;
	    
	    Bitmap scaledBitmap = getScaledBitMap(imageUri, activity, degree, requiredExtraSpace);

	    NocropImageView.setImageBitmap(scaledBitmap);
	    resetBackground();
	    int position = getImagePosition(imageUri);
	    if (position != -1) {
		currentPosition = position+1;
		setBackground(position);
	    }
	}

	/**
	 * Redraws the thumbnail at the given gallery position from a 120 by 120 sampled decode with
	 * the new rotation; a Uri without a path leaves it as it was.
	 */
	void ShowSmallImage(Uri selectedImageUri, int position, int degree)
	{
	    if (selectedImageUri == null)
		return;
	    String selectedImagePath = ProfileImageUtil.getPathFromURI(this, 
		    selectedImageUri, MediaStore.Audio.Media.DATA);
	    if (selectedImagePath == null || selectedImagePath.length() == 0)
		return;
	    
	    Bitmap selectedImageBitmap = ProfileImageUtil.decodeSampledBitmapFromUri(selectedImagePath, 120, 120);
	    selectedImageBitmap = ProfileImageUtil.rotateBitmap(selectedImageBitmap, degree);

	    setImageView(position, selectedImageBitmap);
	}
	
	/**
	 * Any result other than RESULT_OK is ignored. A crop result replaces the image at its slot,
	 * and a picked image is appended. Both paths check the new thumbnail first, so a failed decode
	 * leaves the lists and gallery untouched.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);    
	    if (resultCode != RESULT_OK)
		return;
	    
	    switch(requestCode) { 
	    case FROM_CROP:		
		if (imageReturnedIntent == null)
		    return;
		    	    
		Bundle extras = imageReturnedIntent.getExtras();
		if (extras != null) {
		    Uri selectedImageUri = imageReturnedIntent.getData();		    		    		    
		    View photoView = insertPhoto(selectedImageUri, 0);
		    if (photoView == null)
			return;		    
		    // Defaults to slot 0 when the extra is missing.
		    int position = extras.getInt("ImagePosition", 0);
		    imagesUri.set(position, imageReturnedIntent.getData());
		    // The cropped image is a new Uri whose rotation starts at 0.
		    imagesRoationDegree.set(position, 0);
		    ShowLargeImage(imagesUri.get(position), this, imagesRoationDegree.get(position));
		    // The old frame is swapped for the new one at the same index, keeping gallery order
		    // equal to list order.
		    myGallery.removeViewAt(position);
		    myGallery.addView(photoView, position);
		    // ShowLargeImage coloured the frame that was just removed, so the new frame is
		    // coloured green here and its click listener is bound to the stored Uri.
		    setImageClickListener(position);
		} 
		break;
	    case PICK_FROM_FILE: 
		if (imageReturnedIntent == null)
		    return;
		Uri selectedImageUri = imageReturnedIntent.getData();
		// An image that is already in the list is not added again.
		if (isUriExist(selectedImageUri))
		    return;
		    
		View photoView = insertPhoto(selectedImageUri, 0);
		if (photoView == null)
		    return;
		    
		// Show large image
		scaleBitmap = getScaledBitMap(selectedImageUri, this, 0, requiredExtraSpace);
		NocropImageView.setImageBitmap(scaleBitmap);
		resetBackground();
		    
		imagesUri.add(selectedImageUri);
		imagesRoationDegree.add(0);
		imagesCaption.add("");
		captionEditor.setText(imagesCaption.get(imagesUri.size()-1));  
		// Inserting at size-1 after the append places the new frame just before the plus frame.
		myGallery.addView(photoView, imagesUri.size()-1);
		currentPosition = imagesUri.size();
		    
		// At five images the plus image is hidden so no more can be picked.
		if (imagesUri.size() >= maxNumberOfImages) {
		    plusPhoto.setVisibility(View.GONE);
		}
		break;
	    }
	    	    
	    // Reached only after a handled result; the early returns skip it.
	    captionEditor.requestFocus();
	}

	/**
	 * Paints the frames for the image positions and their image views black; the loop stops before
	 * the plus frame, so it keeps its look.
	 */
	void resetBackground()
	{
	    for (int i = 0; i < imagesUri.size(); i++) {		 
		    LinearLayout linearLayout = ((LinearLayout)myGallery.getChildAt(i));
	    	    if (linearLayout != null) {
		        linearLayout.setBackgroundColor(getResources().getColor(R.color.black));
                        for (int j = 0; j < linearLayout.getChildCount(); j++) {
                            ImageView imageView = ((ImageView)linearLayout.getChildAt(j));
                            if (imageView != null) 
                                imageView.setBackgroundColor(getResources().getColor(R.color.black));
                        }
		    }
		}		
	}

	/**
	 * Marks frame i and its image view green as the selected thumbnail; a placeholder frame with
	 * no child only gets its own colour.
	 */
	void setBackground(int i)
	{
	    LinearLayout linearLayout = ((LinearLayout)myGallery.getChildAt(i));
	    if (linearLayout != null) {
		linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
		ImageView imageView = ((ImageView)linearLayout.getChildAt(0)); 
		if (imageView != null) {		
	 	    imageView.setBackgroundColor(getResources().getColor(R.color.green));
		}
	    }
	}

	/**
	 * Rebinds the thumbnail at i to the Uri now stored at that slot, and also colours the frame
	 * green.
	 */
	void setImageClickListener(int i)
	{
	    LinearLayout linearLayout = ((LinearLayout)myGallery.getChildAt(i));
	    if (linearLayout != null) {
		linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
		ImageView imageView = ((ImageView)linearLayout.getChildAt(0)); 
		if (imageView != null) {		
	 	    imageView.setOnClickListener(new ImageClickListener(this, imagesUri.get(i)));
		}
	    }
	}

	/**
	 * Puts a new bitmap into the thumbnail at i and colours its frame green; used after a
	 * rotation.
	 */
	void setImageView(int i, Bitmap imageBitmap)
	{
	    LinearLayout linearLayout = ((LinearLayout)myGallery.getChildAt(i));
	    if (linearLayout != null) {
		linearLayout.setBackgroundColor(getResources().getColor(R.color.green));
		ImageView imageView = ((ImageView)linearLayout.getChildAt(0)); 
		if (imageView != null) {		
	 	    imageView.setImageBitmap(imageBitmap);
		}
	    }
	}

	/**
	 * Returns the first index whose Uri equals the given one, or -1 when none does.
	 */
	int getImagePosition(Uri uri)
	{
	    for (int i = 0; i < imagesUri.size(); i++) 
		if (imagesUri.get(i).equals(uri)) 
		    return i;
	    return -1;	    
	}
	
	/**
	 * Same linear scan as getImagePosition, reduced to found or not found.
	 */
	boolean isUriExist(Uri uri)
	{
	    for (int i = 0; i < imagesUri.size(); i++) 
		if (imagesUri.get(i).equals(uri)) 
		    return true;
	    return false;
	}
	
	/**
	 * Adds 90 degrees to the shown image's rotation and redraws both the preview and its
	 * thumbnail.
	 */
	private class rotateClickListener implements View.OnClickListener{
	    Context context;
	    public rotateClickListener(Context context){
		this.context = context;
	    }

	    @Override
	    public void onClick(View v) {
		// For example, 270 + 90 = 360, which wraps to 0.
		degree = (imagesRoationDegree.get(currentPosition-1) + ROTATE_NINETY_DEGREES)%360;
		imagesRoationDegree.set(currentPosition-1, degree);
		ShowLargeImage(imagesUri.get(currentPosition-1), (Activity)context, imagesRoationDegree.get(currentPosition-1));
		ShowSmallImage(imagesUri.get(currentPosition-1), currentPosition-1, imagesRoationDegree.get(currentPosition-1));		
	    }
	    
	};

    /**
     * Stores the shown image's caption before leaving for the system image picker, whose result
     * comes back as PICK_FROM_FILE.
     */
    private class ImagePlusClickListener implements View.OnClickListener{
	
	public ImagePlusClickListener(){
	}

	@Override
	public void onClick(View v) {
	    // With no image selected there is no caption slot to write.
	    if (currentPosition > 0) {
		String caption = ApplicationStatics.getUTF8(captionEditor.getText().toString());
		imagesCaption.set(currentPosition-1,caption);		
	    }
	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
	    photoPickerIntent.setType("image/*");
	    photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
	    startActivityForResult(photoPickerIntent, PICK_FROM_FILE);
    	}
	    
    };

    /**
     * Makes a thumbnail the shown image. It looks up the position by Uri on each click, so the
     * index is taken from the current list rather than fixed at creation.
     */
    private class ImageClickListener implements View.OnClickListener{
	Context context;
	Uri imageUri;
	public ImageClickListener(Context context, Uri selectedImageUri){
	    this.imageUri = selectedImageUri;
	    this.context = context;
	}

	@Override
	public void onClick(View v) {
	    int position = getImagePosition(imageUri);
	    
	    // A Uri that is no longer in the list ignores the click.
	    if (position < 0)
		return;

	    // Save the caption of the previously shown image
	    String caption = ApplicationStatics.getUTF8(captionEditor.getText().toString());
	    imagesCaption.set(currentPosition-1,caption);

	    // Show large image
	    ShowLargeImage(imageUri, (Activity)context, imagesRoationDegree.get(position));
	    captionEditor.setText(imagesCaption.get(position));	    
	    currentPosition = position+1;
	}
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Only the Home (Up) button of the action bar is handled
	Log.i("onOptionsItemSelected","ID " + item.getItemId());
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();            
	    return true;	    	    
	}
	return false;
    }

}
