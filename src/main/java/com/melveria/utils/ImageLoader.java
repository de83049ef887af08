/*
 * Decodes drawable resources into bitmaps, caches them per resource id, and makes scaled copies
 * sized either by the density given to the constructor or by a target width. getBitmap fills the
 * raw-bitmap cache, getResizedDrawable(int) fills a second cache with density-scaled drawables
 * built from it, and Clear recycles and empties both. It also reads images from, and inserts them
 * into, the device media store.
 */
package com.melveria.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
	private Resources res;
	private Map<Integer, Drawable> drawableMap = new HashMap<Integer, Drawable>();
	private Map<Integer, Bitmap> bitmapMap = new HashMap<Integer, Bitmap>();
	/**
	 * Multiplier for the density-based resizes; 1.5 turns a 100x40 bitmap into 150x60, and any
	 * fraction is cut off by the int cast.
	 */
	private float scaledRate;
	
	public ImageLoader(Resources resources, float density) {
		res = resources;
		scaledRate = density;
	}
	/**
	 * Recycles the bitmaps behind cached BitmapDrawables and every cached raw bitmap, then empties
	 * both maps, so anything handed out earlier is unusable afterwards. Drawables from
	 * getResizedDrawable(int, int) are never cached and are left alone.
	 */
	public void Clear(){
		res.flushLayoutCache();
		for(Map.Entry<Integer, Drawable> entry: drawableMap.entrySet()){
			Drawable d = entry.getValue();
			if( d instanceof BitmapDrawable ){
				BitmapDrawable bd = (BitmapDrawable)d;
				Bitmap b = bd.getBitmap();
				b.recycle();
			}
			d.setCallback(null);
		}
		drawableMap.clear();
		for(Map.Entry<Integer, Bitmap> entry: bitmapMap.entrySet()){
			Bitmap b = entry.getValue();
			b.recycle();
		}

		bitmapMap.clear();
		Log.i("DebugPrint", "ImageClear");
	}
	public Drawable getDrawableFromBitmap(Bitmap bitmap ){
		return new BitmapDrawable(res,bitmap);
	}
	public Bitmap getBitmap( int resId ){
		Bitmap bitmap;
		// A cache hit returns the same Bitmap instance every time, so callers must not recycle it.
		// A null decode result is cached as well and keeps being returned.
		if( bitmapMap.containsKey(resId) ) {
			bitmap = bitmapMap.get(resId);
		} else {
			bitmap= BitmapFactory.decodeResource(res, resId);
			bitmapMap.put(resId, bitmap);
		}
		return bitmap;
	}
	public Bitmap getResizedBitmap( int resId ){
		return getResizedBitmap( getBitmap(resId) );
	}
	public Bitmap getResizedBitmap( int resId, int maxWidth ){
		return getResizedBitmap( getBitmap(resId), maxWidth );
	}
	
	public Bitmap getResizedBitmapWidely( int resId, int max ){
		return getResizedBitmapWidely( getBitmap(resId), max );
	}
	public Bitmap getResizedBitmap( Bitmap bitmap ){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, (int)(width*scaledRate), (int)(height*scaledRate), true);
	}
	public Bitmap getResizedBitmap( Bitmap bitmap, int maxWidth ){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float newRate = (float)maxWidth/width;
		return Bitmap.createScaledBitmap(bitmap, (int)(width*newRate), (int)(height*newRate), true);
	}
	/**
	 * Scales so the longer side becomes max times the density; a square goes through the height
	 * branch. With 200x100, max 50 and density 2 the rate is 50/200*2 = 0.5, giving 100x50.
	 */
	public Bitmap getResizedBitmapWidely( Bitmap bitmap, int max ){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float newRate = 0;
		if( width > height ) {
			newRate = ((float)max/width)*scaledRate;
		} else {
			newRate = ((float)max/height)*scaledRate;
		}
		return Bitmap.createScaledBitmap(bitmap, (int)(width*newRate), (int)(height*newRate), true);
	}
	public Drawable getResizedDrawable ( int resId ){
		Drawable d;
		if( drawableMap.containsKey(resId) ) {
			d = drawableMap.get(resId);
		} else {
			Bitmap bitmap= getBitmap( resId );
			d = getDrawableFromBitmap(  getResizedBitmap( bitmap ) );		
			drawableMap.put(resId, d);
		}
		return d;
	}
	public Drawable getResizedDrawable ( int resId, int maxWidth ){
		Bitmap bitmap = getBitmap( resId );
		return getDrawableFromBitmap(  getResizedBitmap( bitmap, maxWidth ) );
	}
	public Bitmap getBitmap( ContentResolver cr, Uri uri ) throws FileNotFoundException, IOException{
		return MediaStore.Images.Media.getBitmap(cr, uri);
	}
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
}
