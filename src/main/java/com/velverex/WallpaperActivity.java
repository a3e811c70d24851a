/*
 * Lets the user pick a chat wallpaper and returns the choice to the caller as a JSON string. The
 * wallpaper is either one of a fixed set of bundled drawables or a picture from the device
 * gallery. imageIDs drives both the horizontal Gallery strip and the large preview in image1. The
 * saved choice from SettingsActivity decides which item is first shown. Each selection rebuilds
 * selectedImageResult with a path_type of "resource" (image_path holds a drawable id) or "path"
 * (image_path holds a file path). The accept icon in the action bar sends that object back through
 * setResult in the "data" extra.
 */
package com.velverex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.As7ab.R;
import com.util.ProfileImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperActivity extends AppCompatActivity {



	/**
	 * Order matters here. Index 0 is the gallery-picker icon, which opens the device gallery
	 * instead of being used as a wallpaper. Index 1 is the fallback that getShownImagePosition
	 * returns whenever no valid saved choice exists.
	 */
	Integer[] imageIDs = {
            R.drawable.ic_attach_gallery,
            R.drawable.background_hd,
            R.drawable.wallpaper_1,
            R.drawable.wallpaper_2,
            R.drawable.wallpaper_3,
            R.drawable.wallpaper_4,
            R.drawable.wallpaper_5,
	};

    /**
     * Keys and values of the JSON object that is both read back from SettingsActivity and returned
     * to the caller, e.g. {"path_type":"resource","image_path":<drawable id>}.
     */
    public final static String PATH_TYPE="path_type";
    public final static String TYPE_PATH="path";
    public final static String TYPE_RESOURCE="resource";
    public final static String IMAGE_PATH="image_path";
    public final static String IMAGE_INDEX="image_index";
    /**
     * Stays null until the user taps a wallpaper or successfully loads a gallery image. While it
     * is null, accept returns RESULT_CANCELED, so opening and closing the screen changes nothing.
     */
    JSONObject selectedImageResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_wallpaper);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Setup the Gallery with the custom ImageAdapter
		Gallery gallery = (Gallery) findViewById(R.id.gallery1);
		// The position is worked out before the adapter is attached. Below, it is used both to
		// paint the preview and to reselect the item in the strip.
		int shownImagePosition=getShownImagePosition(gallery);
        gallery.setAdapter(new ImageAdapter(this));
		((ImageView)(findViewById(R.id.image1))).setBackground(getResources().getDrawable(((int)imageIDs[shownImagePosition])));
		if(shownImagePosition==0) {
			try {
				Bitmap savedBitmap=ProfileImageUtil.loadImageFromStorage(null,new JSONObject(SettingsActivity.GetWallpaperPath(this)).getString(IMAGE_PATH));
				if(savedBitmap!=null) {
					((ImageView)(findViewById(R.id.image1))).setBackground(new BitmapDrawable(getResources(),savedBitmap));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Show the saved wallpaper selected on first load
		gallery.setSelection(shownImagePosition);
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 starts the system picker with request code 500. The outcome is
                // handled in onActivityResult, which sets selectedImageResult only if the picked
                // image loads.
                if(position == 0)
                {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    				
                    startActivityForResult(galleryIntent,500);
                }
                else
                {
                	((ImageView)(findViewById(R.id.image1))).setBackground(getResources().getDrawable(((int)imageIDs[position])));
                    try {
                        selectedImageResult=new JSONObject();
                        selectedImageResult.put(PATH_TYPE,TYPE_RESOURCE);
                        // The drawable id is stored as an Integer. getShownImagePosition later
                        // matches it by comparing its decimal string form.
                        selectedImageResult.put(IMAGE_PATH,imageIDs[position]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
		});
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = LayoutInflater.from(this);
        // The custom bar layout replaces the title. The accept icon is looked up with findViewById
        // only after setCustomView has attached it.
        View v = inflator.inflate(R.layout.select_wallpaper, null);
        getSupportActionBar().setCustomView(v);
        ((ImageView)findViewById(R.id.action_accept_image)).setOnClickListener(new AcceptClickListener(this));

	}

    /**
     * Maps the saved wallpaper JSON to a strip index and also selects that index in the gallery.
     * Null, an unknown type or a JSON parse error gives 1. A "path" type gives 0. A "resource"
     * type gives the index whose id string equals image_path, or 1 if none matches. For example, a
     * saved image_path equal to imageIDs[3] yields 3.
     */
    int getShownImagePosition(Gallery gallery)
    {
        String selectedImage= SettingsActivity.GetWallpaperPath(this);
        if(selectedImage==null)
        {
            gallery.setSelection(1);
            return 1;
        } else {
            try {
                JSONObject jsonObject=new JSONObject(selectedImage);
                String selectedImageType=jsonObject.getString(PATH_TYPE);
                String selectedImagePath=jsonObject.getString(IMAGE_PATH);
                if(selectedImageType.equalsIgnoreCase(TYPE_PATH)){
                    gallery.setSelection(0);
                    return 0;
                }else if(selectedImageType.equalsIgnoreCase(TYPE_RESOURCE)){
                    for(int i=0;i<imageIDs.length;i++)
                    {
                        // equalsIgnoreCase on two decimal strings acts as plain equality.
                        if(selectedImagePath.equalsIgnoreCase(String.valueOf(imageIDs[i])))
                        {
                            gallery.setSelection(i);
                            return i;
                        }
                    }
                    gallery.setSelection(1);
                    return 1;
                }else {
                    gallery.setSelection(1);
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gallery.setSelection(1);
        return 1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
            // Check which request we're responding to
            super.onActivityResult(requestCode, resultCode, data);
            // Only the picker launched for position 0 is handled. A cancelled pick or null data
            // leaves the preview and selectedImageResult as they were.
            if(requestCode==500){
                if (resultCode == RESULT_OK) {
                    if(data==null){

                    }else {
                        Uri selectedImage = data.getData();

                        // Resolves the content URI to a file path through the MediaStore DATA
                        // column, because ProfileImageUtil.loadImageFromStorage is given a path.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if(cursor==null){
                            return;
                        }
                        try {
                        if(!cursor.moveToFirst()){
                            return;
                        }

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        ImageView imageView = (ImageView)findViewById(R.id.image1);

                        Bitmap bitmap=ProfileImageUtil.loadImageFromStorage(null,picturePath);
                        // If the bitmap does not load, both the preview and the earlier selection
                        // stay unchanged.
                        if(bitmap!=null)
                        {
                            Drawable d = new BitmapDrawable(getResources(),bitmap);
                            imageView.setBackground(d);

                            try {
                                selectedImageResult=new JSONObject();
                                selectedImageResult.put(PATH_TYPE,TYPE_PATH);
                                selectedImageResult.put(IMAGE_PATH,picturePath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        } finally {
                            // The cursor is closed after the path is read, whether or not the bitmap
                            // loaded.
                            cursor.close();
                        }
                    }
                }
            }
        }

	/**
	 * Feeds the strip one item per entry of imageIDs. getItem and getItemId both just return the
	 * position.
	 */
	public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return imageIDs.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new 200x200 ImageView is built on every call and convertView is ignored, so views
            // are not reused.
            ImageView v = new ImageView(context);
            v.setImageResource(imageIDs[position]);
            v.setLayoutParams(new Gallery.LayoutParams(200, 200));

            TypedArray a = obtainStyledAttributes(R.styleable.MyGallery);
            int itemBackground = a.getResourceId(
                    0,
                    position);
            a.recycle();
            v.setBackgroundResource(itemBackground);
            return v;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the bar shows only the custom view.
        return true;
    }
    private class AcceptClickListener implements View.OnClickListener {

        final Context context;

        public AcceptClickListener(Context context) {
            this.context = context;

        }

        @Override
        public void onClick(View view) {
            Intent returnIntent = new Intent();
            // The caller gets RESULT_OK with the JSON string only when something was chosen.
            // Otherwise it gets RESULT_CANCELED with an empty intent.
            if(selectedImageResult!=null) {
                returnIntent.putExtra("data", selectedImageResult.toString());
                setResult(RESULT_OK, returnIntent);
            }else {
                setResult(RESULT_CANCELED,returnIntent);
            }
            // finishActivity(500) ends any gallery picker still running under request code 500
            // before this screen closes.
            finishActivity(500);
            finish();


        }

    }
}
