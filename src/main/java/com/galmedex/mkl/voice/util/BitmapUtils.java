/*
 * Scales bitmaps, crops them to circles, and fills ImageViews from image addresses through
 * AsyncBitmapLoader. Each load method builds a fresh loader and hands it a callback. The callback
 * sets on the view any bitmap the loader delivers. The method then applies the loader's immediate
 * return value: a bitmap is shown at once, and null shows a placeholder drawable. The loadpic
 * overloads walk a list of maps and route each entry to the matching loadImageHttpUrl overload,
 * and the load methods catch and drop exceptions, so failures are not reported to callers.
 */
package com.galmedex.mkl.voice.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.widget.ImageView;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.base.MyApplication;
import com.galmedex.mkl.voice.http.HttpUtil;

import java.util.HashMap;
import java.util.List;

/**
 * bitmap加载
 */
public class BitmapUtils {
	
	/**
	 * Builds a matrix that scales the whole source by newWidth/width across and newHeight/height
	 * down, then copies the full source through it with filtering on; a 200x100 bitmap zoomed to
	 * 50x50 gets factors 0.25 and 0.5.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		// The factors are float ratios of target size to source size, so a target larger than the
		// source enlarges it.
		float scaleWidht = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		matrix.postScale(scaleWidht, scaleHeight);
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
	}
	
	/**
	 * Prefixes imgsrc with the HttpUtil.getServer() value, so callers pass a path relative to that
	 * server; the loadImageHttpUrl overloads use imgsrc as given.
	 */
	public static void loadImage(ImageView imageview,
			String imgsrc) {
		try {
			Log.i(MyApplication.TAG, ">>>>>>>>>>>>loadImage>>>>>>>>>>>>");
			imgsrc= HttpUtil.getServer()+imgsrc;
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// The callback covers bitmaps the loader delivers later; the returned value handles
			// the immediate case below.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageview,
					imgsrc, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {
								 imageView.setImageBitmap(bitmap);
						}
					});
			// A null return shows the friends_sends_pictures_no drawable so the view is not left
			// blank until the callback runs.
			if(bitmap==null){
				  imageview.setImageResource(R.drawable.friends_sends_pictures_no);
			}else{			
				 imageview.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Same flow as loadImage but without the server prefix.
	 */
	public static void loadImageHttpUrl(ImageView imageview,
			String imgsrc) {
		try {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageview,
					imgsrc, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {
								 imageView.setImageBitmap(bitmap);
						}
					});
			if(bitmap==null){
				  imageview.setImageResource(R.drawable.friends_sends_pictures_no);
			}else{			
				 imageview.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Passes widh through to the loader's four-argument loadBitmap; its effect is decided there.
	 */
	public static void loadImageHttpUrl(ImageView imageview,
			String imgsrc,int widh) {
		try {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageview,
					imgsrc, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {
								 imageView.setImageBitmap(bitmap);
						}
					},widh);
			if(bitmap==null){
				  imageview.setImageResource(R.drawable.friends_sends_pictures_no);
			}else{			
				 imageview.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Like the width overload, but the caller chooses the drawable resource shown when the loader
	 * returns null.
	 */
	public static void loadImageHttpUrl(ImageView imageview,
			String imgsrc,int wh,int res) {
		try {
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageview,
					imgsrc, new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap) {
								 imageView.setImageBitmap(bitmap);
						}
					},wh);
			if(bitmap==null){
				  imageview.setImageResource(res);
			}else{			
				 imageview.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Each map must hold an ImageView under "imgview" and the picture address under "picurl",
	 * which is passed through WebTools.show. The try wraps the whole loop, so an entry whose
	 * "imgview" is not an ImageView stops all later entries, and a null list does nothing.
	 */
	public static void loadpic(List<HashMap> al){
		try {
			for (int i = 0; i < al.size(); i++) {
				HashMap ct = al.get(i);
	 			loadImageHttpUrl((ImageView)ct.get("imgview"),WebTools.show(ct.get("picurl")));
	 		}
		}catch (Exception e){
		}
	}
	
	/**
	 * Same list walk, passing wh to every load.
	 */
	public static void loadpic(List<HashMap> al,int wh){
		try {
			for (int i = 0; i < al.size(); i++) {
				HashMap ct = al.get(i);
	 			loadImageHttpUrl((ImageView)ct.get("imgview"),WebTools.show(ct.get("picurl")),wh);
	 		}
		}catch (Exception e){
		}
	}
	
	/**
	 * Same list walk, passing wh and the fallback resource res to every load.
	 */
	public static void loadpic(List<HashMap> al,int wh,int res){
		try {
			for (int i = 0; i < al.size(); i++) {
				HashMap ct = al.get(i);
	 			loadImageHttpUrl((ImageView)ct.get("imgview"),WebTools.show(ct.get("picurl")),wh,res);
	 		}
		}catch (Exception e){
		}
	}
	
	/**
	 * 设置圆形
	 * @param origin
	 * @param width
	 */
	public static Bitmap createCircleImage(Bitmap origin, int width) { 
		// Scales the image to width x width first, so a non-square origin is stretched rather than
		// cropped.
		Bitmap source = zoomImage(origin, width, width); 
        Paint paint = new Paint(); 
        paint.setAntiAlias(true); 
        // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
        Bitmap target = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(target); 
        // Integer division sets centre and radius: width 100 gives centre (50,50) and radius 50,
        // and width 101 also gives 50, so the last column and row fall outside the circle.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint); 
        // SRC_IN keeps source pixels only where the circle was drawn, so the bitmap must be drawn
        // after the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
        canvas.drawBitmap(source, 0, 0, paint); 
        return target; 
}
}
