/*
 * Loads images for views on a pool of five worker threads and keeps results in a memory cache
 * keyed by the joined parameter strings. A display call records in imageViews which key each view
 * now wants, then either shows a cached result at once or queues a PhotosLoader. The worker
 * fetches by type: a stored file, a video thumbnail, a static map, a YouTube thumbnail, or a page
 * preview. It caches any non-null result and posts a BitmapDisplayer to the handler. Both the
 * worker and the displayer check imageViewReused against that shared map, so a view rebound to
 * another key ignores stale results.
 */
package com.util.ImagesCache;

import anas.chat.client.ChatWebServiceClient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	private static ImageLoader instance ;
	/**
	 * Weak keys let views that are no longer referenced drop out, and the synchronized wrapper is
	 * needed because workers read it while the caller's thread writes it.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executorService;
	static Context context;
	/**
	 * Created with no looper argument, so it posts to the thread that first builds the singleton,
	 * and every view update below runs there.
	 */
	Handler handler = new Handler();
	/**
	 * Static, so pause and resume act on every caller of the shared instance.
	 */
	static boolean resume = true;
	/**
	 * These codes choose the branch taken in getBitmap.
	 */
	public static final int BitmapImage = 0 , VideoImage =1 , Location =2 , youtube =3 , UrlImage = 4 ;
	public static final int AnasBitmapImage = 0;
	private ImageLoader(Context c) {
		context = c;
		executorService = Executors.newFixedThreadPool(5);	
	}

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static ImageLoader getInstance(Context c){
		if(instance == null)
			instance = new ImageLoader(c);
		return instance;
	}

	/**
	 * Builds the cache key and view tag, e.g. ("/data/pics/", "a.jpg") gives "/data/pics/a.jpg",
	 * and (null, "a.jpg") gives "a.jpg".
	 */
	String getUrl(String parameter1 ,String parameter2){
		if(parameter1 != null)	return parameter1+parameter2;
		else	return parameter2;

	}

	public void resume(){
		resume = true;
	}
	public void pause(){
		resume = false;
	}

	public void DisplayImage(String parameter1, final String parameter2 , ImageView imageView , int type )
	{	
		// While paused, nothing is recorded or queued, so the view keeps whatever it showed
		// before.
		if(!resume)return ;
		String url = getUrl(parameter1, parameter2);
		Bitmap bitmap = null;
		ImageInfo info = new ImageInfo();
		info.extraParameter1 = parameter2;
		info.imageType = type;
		info.description = "";
		// Recorded before the cache lookup, so any load still pending for this view's older key
		// fails its reuse check and is dropped.
		imageViews.put(imageView, url);		
		BitMapString tmp = memoryCache.get(url);
		if(tmp != null) bitmap = tmp.getBitmap();
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
		else{
			// The text and layout views are null here, so a failed load hides nothing and a
			// success only sets the image.
			queuePhoto(parameter1, info, imageView,null,null,null,null);
		}			
	}

	/**
	 * On a cache hit, txtView, txtViewDomain and both layouts are used without null checks, so
	 * callers of this form must pass all of them.
	 */
	public void DisplayImage(String parameter1, final String parameter2 , ImageView imageView , int type , TextView txtView  , TextView txtViewDomain  , LinearLayout parentLayout , LinearLayout parentLayout2)
	{
		if(!resume)return ;
		String url = getUrl(parameter1,parameter2);
		ImageInfo info = new ImageInfo();
		info.extraParameter1 = parameter2;
		info.imageType = type;
		info.description = "";
		info.domain = "";
		imageViews.put(imageView, url);
		BitMapString bm = memoryCache.get(url);
		// Text and image are hidden first and then shown only for the parts this entry has, so
		// content left from an earlier binding does not remain visible.
		if(bm != null) {
			txtView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			parentLayout.setVisibility(View.VISIBLE);
			parentLayout2.setVisibility(View.VISIBLE);
			if(bm.getBitmap() != null){
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bm.getBitmap());
			}
			if(bm.getDescription().length() > 0){
				txtView.setVisibility(View.VISIBLE);
				txtView.setText(bm.getDescription());	
			}
			txtViewDomain.setText(bm.getDomain());
		}
		else{
			queuePhoto(parameter1, info, imageView,txtView,txtViewDomain,parentLayout,parentLayout2);
		}	
	}	

	private void queuePhoto(String parameter1, ImageInfo info,ImageView imageView,TextView txtView  , TextView txtViewDomain ,LinearLayout parentLayout ,LinearLayout parentLayout2 )
	{
		PhotoToLoad p=new PhotoToLoad(parameter1,info,imageView,txtView,txtViewDomain,parentLayout,parentLayout2);
		executorService.submit(new PhotosLoader(p));
	}

	/**
	 * Runs on a worker thread; a null return means nothing is cached or shown.
	 */
	private BitMapString getBitmap(String parameter1 , final String parameter2 , final int imageType) {
		if(imageType == AnasBitmapImage){
			File path = null;
			if(parameter1 != null)
				path = new File(parameter1);

			Bitmap resizedBitmap= ProfileImageUtil.loadImageFromStorage(path,parameter2);
			return new BitMapString(resizedBitmap,"","");
		}
		else if(imageType == VideoImage){
			// parameter2 is a local video path here; the thumbnail is built from the file itself.
			Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(parameter2, Thumbnails.MINI_KIND);
			return new BitMapString(bmThumbnail,"","");
		}
		else if(imageType == Location){
			// parameter2 is a JSON object carrying latitude and longitude fields; either one
			// missing or empty returns null with no request.
			String latitude = getLatitude(parameter2);
			String longitude = getlongitude(parameter2);
			if(latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0){

				try{
					float lat = Float.valueOf(latitude);
					float lqt = Float.valueOf(longitude);
					DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					        context.getPackageName(),  PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;
					// Locale.US keeps the decimal point as '.' in the query. Scale follows screen
					// density capped at 2: density 1.5 gives ceil 2, density 3 gives min(2, 3) =
					// 2, and 0.75 gives 1. The key is read from the app's manifest meta-data.
					String mapApiLink= String.format(Locale.US,"https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=12&" + 
						"size=270x220&maptype=roadmap&scale=%d&" + 
						"markers=color:red|size:big|%f,%f&" + 
						"sensor=false&key=%s",
						lat,lqt,Math.min(2, (int)Math.ceil(dm.density)), lat,lqt,bundle.getString("com.google.android.maps.v2.API_KEY")
								);
					// log the link without the API key
					Log.i("MAP",mapApiLink.substring(0, mapApiLink.indexOf("&key="))); 
					URL location = new URL(mapApiLink); 
					URLConnection conn = location.openConnection(); 

					InputStream is = conn.getInputStream(); 
					Bitmap bitmap;
					// The stream is closed even if decoding throws.
					try { bitmap = BitmapFactory.decodeStream(is); } finally { is.close(); }
					return new BitMapString(bitmap,"","");
				}
				catch(Exception ex){
					ex.printStackTrace();
					return null;
				}
			}else
				return null;
		}else if (imageType == youtube){
			String videoplayer = extractYoutubeId(parameter2);
			String link= "https://img.youtube.com/vi/"+videoplayer+"/default.jpg";
			Log.i( "ImageLoader", link );
			URL location;
			try {
				location = new URL(link);
				URLConnection conn = location.openConnection(); 

				InputStream is = conn.getInputStream(); 
				Bitmap bitmap;
				try { bitmap = BitmapFactory.decodeStream(is); } finally { is.close(); }
				return new BitMapString(bitmap,"","");
			} catch (Exception e) {
				return null;
			} 

		}
		else if(imageType == BitmapImage){
			try{
				ChatWebServiceClient.setTrustedHosts(ApplicationStatics.trustedHosts);
				ChatWebServiceClient.UserProfileInfoWithPicture.downloadPicture(context,parameter1,parameter2,new PresistanceStore(context).getInternationalPhoneNumber());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else  if(imageType == UrlImage){
			// The parameter is treated as a web page address whose preview meta tags are read.
			Log.i( "Url ImageLoader", parameter2 );
			try{
				return getUrlBitmap(parameter2);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads og:image and og:description meta tags, stopping once two matches in total are seen.
	 * For example, two og:image tags that appear before any description stop the loop with the
	 * second image kept and the description left as "".
	 */
	BitMapString getUrlBitmap(String url){
		String description = "";
		BitMapString bitMapString = new BitMapString();
		Bitmap bitmap = null;
		try {
			// A page that cannot be read yields null, so nothing is cached and it is fetched
			// again on the next display.
			org.jsoup.nodes.Document doc = Jsoup.connect(url).get();	  
			Elements metaElems = doc.select("meta");

			int imageCount = 0;

			for (Element element : metaElems) {
				if (element.attr("property").equalsIgnoreCase("og:image")) {
					// A tag content that is not an absolute URL throws here, and the catch below
					// turns the whole preview into null.
					URL location = new URL(element.attr("content")); 
					URLConnection conn = location.openConnection(); 
					InputStream is = conn.getInputStream(); 
					try { bitmap = BitmapFactory.decodeStream(is); } finally { is.close(); }
					imageCount++;
					if (imageCount == 2)
						break;
				}

				if (element.attr("property").equalsIgnoreCase("og:description")) {
					description = element.attr("content");
					bitMapString.setDescription(description);
					imageCount++;
					if (imageCount == 2)
						break;
				}
			}

			} catch (Exception e) {
				return null;
			}
		
		// If the address cannot be parsed, the domain stays ""; a parsed address with no host
		// gives null, which the display code checks for.
		String domain = "";
				try {
					URI uri = new URI(url);
					domain = uri.getHost();
				} catch (Exception e) {
					// do nothing
				}
				
				bitMapString.setDomain(domain);
				bitMapString.setDescription(description);
				bitMapString.setBitmap(bitmap);

		return bitMapString;
	}

	/**
	 * toString accepts any JSON value, so a number 31.25 becomes "31.25"; invalid JSON or a
	 * missing key yields null.
	 */
	String getlongitude(String parameter2){
		String longitude = null;
		try{
			JSONObject jobject = new JSONObject(parameter2);
			longitude = jobject.get("longitude").toString();
		}
		catch(Throwable t){
			return null;
		}

		return longitude;
	}

	String getLatitude(String parameter2){
		String latitude = null;
		try{
			JSONObject jobject = new JSONObject(parameter2);
			latitude = jobject.get("latitude").toString();
		}
		catch(Throwable t){
			return null;
		}

		return latitude;
	}

	private String extractYoutubeId(String url)
	{
		String videoId = "";
		if(url != null && url.trim().length()>0 && url.contains("http"))
		{
			String expression = "^.*((youtu.be"+ "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
			CharSequence input = url;
			Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			if (matcher.matches())
			{
				String groupIndex1 = matcher.group(7);
				// Only an 11-character capture counts as an ID; anything else leaves "".
				if(groupIndex1!=null && groupIndex1.length()==11)
					videoId = groupIndex1;
			}

		}
		return videoId;
	}


	/**
	 * The worker body run for each queued request on the pool.
	 */
	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad){
			this.photoToLoad=photoToLoad;
		}

		@Override
		public void run() {
			try{
				// Checked before any network or disk work, so a view rebound in the meantime costs
				// no fetch.
				if(imageViewReused(photoToLoad))
					return;
				BitMapString bmp=getBitmap(photoToLoad.path ,photoToLoad.extraParameter1,photoToLoad.imageType);
				// A null result only hides views and is not cached, so the same key is fetched
				// again on the next display. The hiding runs on the handler's thread, only for
				// calls that passed a parentLayout, and skips any other view that is null.
				if(bmp == null){
					handler.post(new Runnable(){ public void run(){
					if(photoToLoad.parentLayout==null || imageViewReused(photoToLoad))
						return;
					photoToLoad.parentLayout.setVisibility(View.GONE);
					if(photoToLoad.parentLayout2!=null)photoToLoad.parentLayout2.setVisibility(View.GONE);
					if(photoToLoad.txtView!=null)photoToLoad.txtView.setVisibility(View.GONE);
					if(photoToLoad.txtViewDomain!=null)photoToLoad.txtViewDomain.setVisibility(View.GONE);
					if(photoToLoad.imageView!=null)photoToLoad.imageView.setVisibility(View.GONE);
					}});
					return ;

				}
					
					// Cached before the second reuse check, so the result still serves the next
					// display of this key even if this view has moved on.
					memoryCache.put(photoToLoad.url, bmp);
				if(imageViewReused(photoToLoad))
					return;
				BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
				handler.post(bd);
			}catch(Throwable th){
				// Errors are only printed; the view is left as it was and the key stays uncached.
				th.printStackTrace();
			}
		}
	}

	/**
	 * A missing entry counts as reused too, so only a view still tagged with this exact key is
	 * updated.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad){
		String url=imageViews.get(photoToLoad.imageView);
		if(url == null || !url.equals(photoToLoad.url))
			return true;
		return false;
	}

	public void clearCache() {
		memoryCache.clear();
	}

	/**
	 * Applies a fetched result to the request's views on the handler's thread.
	 */
	class BitmapDisplayer implements Runnable
	{
		BitMapString bitmap;
		PhotoToLoad photoToLoad;
		public BitmapDisplayer(BitMapString b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
		public void run()
		{
			if(imageViewReused(photoToLoad))
				return;

			// Everything is hidden and then re-shown piece by piece, so the final visibility
			// reflects only this result.
			if(photoToLoad.txtView!=null)photoToLoad.txtView.setVisibility(View.GONE);
			if(photoToLoad.imageView!=null)photoToLoad.imageView.setVisibility(View.GONE);
			if(photoToLoad.parentLayout!=null)photoToLoad.parentLayout.setVisibility(View.GONE);
			if(photoToLoad.parentLayout2!=null)photoToLoad.parentLayout2.setVisibility(View.GONE);

			if(photoToLoad.parentLayout!=null)photoToLoad.parentLayout.setVisibility(View.VISIBLE);

			if(bitmap != null &&  photoToLoad.imageView!=null){
				photoToLoad.imageView.setVisibility(View.VISIBLE);
				photoToLoad.imageView.setImageBitmap(bitmap.getBitmap());
			}

			if(photoToLoad.parentLayout2!=null)photoToLoad.parentLayout2.setVisibility(View.VISIBLE);
			// With no description, the text view stays hidden from the step above.
			if(photoToLoad.txtView!=null && bitmap.getDescription() != null  &&bitmap.getDescription().length() > 0){
				photoToLoad.txtView.setVisibility(View.VISIBLE);
				photoToLoad.txtView.setText(bitmap.getDescription());
			}
			
			// With no domain, the domain view keeps its earlier text.
			if(photoToLoad.txtViewDomain!=null && bitmap.getDomain() != null && bitmap.getDomain().length() > 0 )
				photoToLoad.txtViewDomain.setText(bitmap.getDomain());
		}
	}

	/**
	 * Holds one request's inputs and target views for the worker and displayer.
	 */
	private class PhotoToLoad 
	{
		public String path ,url;
		public ImageView imageView;
		public TextView txtView;
		public TextView txtViewDomain;
		public LinearLayout parentLayout ;
		public LinearLayout parentLayout2 ;
		public int  imageType;
		public String extraParameter1;
		public String description ;
		public String domain ;

		public PhotoToLoad(String path,  ImageInfo info, ImageView i,TextView t , TextView td , LinearLayout p , LinearLayout p2 ){
			imageType = info.imageType;
			this.path=path;
			description = info.description;
			domain = info.domain;
			parentLayout = p;
			parentLayout2 = p2;
			extraParameter1 = info.extraParameter1;
			// Must equal the key stored in imageViews by the display call, since imageViewReused
			// compares the two with equals.
			url = getUrl(path,extraParameter1);
			imageView=i;
			txtView =t ;
			txtViewDomain = td;
		}
	}

	/**
	 * Carries the type and second parameter from a display call into PhotoToLoad.
	 */
	private class ImageInfo
	{
		int  imageType;
		String extraParameter1;
		String description;
		String domain;
	}
}
