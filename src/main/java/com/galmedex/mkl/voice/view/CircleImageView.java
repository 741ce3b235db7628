/*
 * ImageView that draws as usual into an offscreen ARGB bitmap the size of the view, then draws a
 * circular crop of it. The crop comes from BitmapUtils.createCircleImage, with the shorter side as
 * the diameter.
 */
package com.galmedex.mkl.voice.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galmedex.mkl.voice.util.BitmapUtils;

/**
 * 圆形图片：按 ImageView 画出图片后裁成圆形
 */
public class CircleImageView extends ImageView {
	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = Math.min(getWidth(), getHeight());
		// With no drawable, or before layout gives the view a size, the ordinary drawing is used.
		if (getDrawable() == null || width <= 0) {
			super.onDraw(canvas);
			return;
		}
		// A new bitmap is made on every draw; a 200x100 view gives a 100 px diameter.
		Bitmap source = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(source));
		canvas.drawBitmap(BitmapUtils.createCircleImage(source, width), 0, 0, null);
	}
}
