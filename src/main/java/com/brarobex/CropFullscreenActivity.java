package com.brarobex;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.As7ab.R;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.util.MessageParser;
import com.util.ProfileImageUtil;

import java.io.File;

public class CropFullscreenActivity extends AppCompatActivity {
    private String originalImageName;
    private String imageName;
    private String imageDir;
    Bitmap croppedImage;
    public CropImageView cropImageView;
    boolean enableCompression = true;
    public static int compressionQuality = 100;
    Activity activity;
    int imagePosition;
    int imageRotationDegree;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static android.net.Uri mImageCaptureUri;

    String profileImagename;

    // The requested width and height used when saving the compressed image
    int reqWidth;
    int reqHeight;

    void GetExtra() {

        // The image URI is held in a static field, so it is shared by every instance of this
        // activity.
        mImageCaptureUri = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageDir = extras.getString("imageDir");
            originalImageName = extras.getString("originalImageName");
            imageName = extras.getString("imageName");
            reqWidth = extras.getInt("ReqWidth", 0);
            reqHeight = extras.getInt("ReqHeight", 0);
            imagePosition = extras.getInt("ImagePosition", 0);
            imageRotationDegree = extras.getInt("rotationDegree", 0);
            // Compression defaults to true when the extra is absent, which matches the field's
            // initial value.
            enableCompression = extras.getBoolean("Compression", true);
        }
    }

    /**
     * This method sets the result code to success and sends back the
     * uri of the saved image and the image position.
     */
    private void finishWithSuccess() {
        Intent returnIntent = new Intent();
        // The URI is plain string concatenation, so imageDir must end with a separator for the
        // path to be valid.
        String resultDir = enableCompression
                ? new ContextWrapper(getApplicationContext()).getDir(imageDir, Context.MODE_PRIVATE).getPath() + File.separator
                : imageDir;
        returnIntent.setData(Uri.parse("file://" + resultDir + profileImagename));
        // ImagePosition is returned unchanged so the caller can match the result to the image it
        // sent.
        returnIntent.putExtra("ImagePosition", imagePosition);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * we finish the activity with result code 0
     * while sending an empty intent
     */
    private void finishWithFailure() {
        Log.e("CropFullscreenActivity", "Finish With Failure");
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_crop_fullscreen);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.Black));
        }
        GetExtra();
        PrepareLayout(imageRotationDegree);
    }

    /**
     * @param rotationAngle scaled-rotated image to be rotated by @rotationAngle
     */
    void PrepareLayout(final int rotationAngle) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View cropImageTitle = getLayoutInflater().inflate(R.layout.actionbar_crop_image_title, null);
        getSupportActionBar().setCustomView(cropImageTitle);
        getSupportActionBar().setCustomView(cropImageTitle);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.Black)));

        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        cropImageView.invalidate();

        // a bottom offset is subtracted from the screen height
        // to leave room for the buttons below the image
        Bitmap bitmap = getScaledBitMap(mImageCaptureUri, this, rotationAngle, 40);
        // finish() does not stop this method, so it returns here to skip the lines below.
        if (bitmap == null) {
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
        // Equal ratio values keep the crop selection square.
        cropImageView.setAspectRatio(10, 10);

        ImageView doneCircle = (ImageView) findViewById(R.id.action_crop_image);
        // Set the onClickListener
        doneCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                croppedImage = cropImageView.getCroppedImage();

                if (enableCompression) {
                    File directory = new ContextWrapper(getApplicationContext()).getDir(imageDir, Context.MODE_PRIVATE);
                    // reqWidth and reqHeight default to 0 when the caller supplies no extras.
                    ProfileImageUtil.saveToInternalStorage(croppedImage, directory, imageName, reqWidth, reqHeight, compressionQuality);
                    profileImagename = imageName;
                    // If saving the original picture enabled, then the original file name shouldn't be null
                    if (originalImageName != null && originalImageName.length() > 0)
                        ProfileImageUtil.saveBitmapToStorageNoCompression(croppedImage, directory, originalImageName);
                } else {
                    // Here imageDir is used as a file system path, while the compressed branch
                    // treats it as the name of an app private directory from getDir.
                    File directory = new File(imageDir);
                    // Each branch assigns profileImagename, which names the file in the result URI.
                    profileImagename = MessageParser.getFilename(4);
                    ProfileImageUtil.saveBitmapToStorageNoCompression(croppedImage, directory, profileImagename);
                }
                finishWithSuccess();
            }
        });

        ImageView rotateImage = (ImageView) findViewById(R.id.action_rotate_image);
        // Set the onClickListener
        rotateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout is inflated again so PrepareLayout binds fresh views and listeners
                // for the rotated bitmap.
                setContentView(R.layout.activity_crop_fullscreen);
                // The current angle is captured before GetExtra because GetExtra resets
                // imageRotationDegree from the intent extras; without this copy every tap would
                // rotate from the starting angle again. Example: start 0, taps give 90, 180, 270,
                // 360.
                int newRotationAngle = imageRotationDegree;
                GetExtra();
                imageRotationDegree = newRotationAngle + ROTATE_NINETY_DEGREES;
                PrepareLayout(imageRotationDegree);
            }
        });

    }

    /**
     * @param imageUri         the uri of the image
     * @param activity         used when calling ProfileImageUtil.loadImageFromStorageAsByteArray()
     * @param rotationAngle    scaled-rotated image to be rotated by @rotationAngle
     * @param bottomMarginSize rotated-scaled image that will set to the CropImageView should consider
     *                         that there is buttons at left and right below it, which may be overlapping
     *                         with the image, so the bottomMargin determine the bottom spaces
     *                         that should be left into the view to compress and scale the bitmap from.
     * @return the rotated-scaled bitmap with the regard to the consideration of the bottomMargin
     */
    public static Bitmap getScaledBitMap(Uri imageUri, Activity activity, int rotationAngle, int bottomMarginSize) {
        byte[] imageAsBytes = ProfileImageUtil.loadImageFromStorageAsByteArray(activity, imageUri);
        // A failed load returns null so the caller can finish instead of showing an empty crop
        // view.
        if (imageAsBytes == null)
            return null;
        Bitmap originalBitmap = ProfileImageUtil.loadImageFromByteArray(imageAsBytes);
        // The angle grows by 90 on every rotate tap with no bound, so it is reduced here; 450
        // becomes 90 and 360 becomes 0.
        rotationAngle %= 360;
        // if originalBitmap width greater than its height
        if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
            // Example: a 1920 px tall screen with a margin of 40 and a display scale of 2 gives a
            // target height of (1920 - 40) / 2 = 940.
            float scaleHeight = (float) getScreenHeight(activity) - (float) bottomMarginSize;
            scaleHeight = scaleHeight / (float) ProfileImageUtil.getDisplayScale(activity);
            // The width is divided by the display scale cast to int, so a fractional scale is
            // truncated; with a 1080 px width and a scale of 2.5 the divisor is 2, giving 540,
            // while the height uses the full float scale.
            return ProfileImageUtil.scaleBitmap(activity, originalBitmap, getScreenWidth(activity) / (int) ProfileImageUtil.getDisplayScale(activity), (int) scaleHeight, rotationAngle);
        }
        float scaleHeight = (float) getScreenHeight(activity) - (float) bottomMarginSize;
        scaleHeight = scaleHeight / (float) ProfileImageUtil.getDisplayScale(activity);
        return ProfileImageUtil.scaleBitmap(activity, originalBitmap, getScreenWidth(activity) / (int) ProfileImageUtil.getDisplayScale(activity), (int) scaleHeight, rotationAngle);
    }

    /**
     * @return the screen width
     */
    public static int getScreenWidth(Activity activity) {
        int screenWidth;
        WindowManager windowManager = activity.getWindowManager();
        // From HONEYCOMB_MR2 on, the size is read from DisplayMetrics; older versions fall back to
        // the deprecated Display getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
        }
        return screenWidth;
    }

    /**
     * @return the screen height
     */
    public static int getScreenHeight(Activity activity) {
        int screenHeight;
        WindowManager windowManager = activity.getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i("onOptionsItemSelected", "ID " + item.getItemId());
        switch (item.getItemId()) {
            // Respond to the Up button by finishing the activity
            case android.R.id.home:
                // The Up button only closes the activity without setting a result, so the caller
                // receives RESULT_CANCELED.
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu even though no items are added, which keeps the
        // action bar usable.
        return true;
    }

}
