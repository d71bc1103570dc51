/*
 * Wraps a CircularProgressBar that fills the frame, with an optional icon centred on top of it.
 * Ring width, background colour, primary colour and icon come from the CircularProgressBar styled
 * attributes at indexes 0 to 3. The progress and colour accessors forward to the inner bar, so the
 * frame holds no progress state of its own.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbeno.primeapp.R;

public class IconCircularProgressBar extends FrameLayout{
	private static final String TAG = IconCircularProgressBar.class.getSimpleName();
	private CircularProgressBar progressBar;
	private ImageView iconView;
	private int backgroundColor;
	private int primaryColor;
	private float circleWidth;
	private Drawable icon;
	
	public IconCircularProgressBar(Context context) {
		this(context, null);
	}

	public IconCircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IconCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
		// The fallbacks are the fields' initial zeros, so a missing attribute gives width 0 or
		// colour 0, which is fully transparent.
		circleWidth = a.getDimension(0, circleWidth);
		backgroundColor = a.getColor(1, backgroundColor);
		primaryColor = a.getColor(2, primaryColor);
		icon = a.getDrawable(3);
		a.recycle();
		
		progressBar = new CircularProgressBar(getContext());
		progressBar.setCircleWidth(circleWidth);
		progressBar.setBackgroundColor(backgroundColor);
		progressBar.setPrimaryColor(primaryColor);
		// The ring fills the frame.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        addView(progressBar);
        
        if(icon != null) {
	        // The 10 px margins keep the icon inside the ring, and adding it
	        // after the bar draws it above.
	        LayoutParams iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        iconLayoutParams.gravity = Gravity.CENTER;
	        iconLayoutParams.setMargins(10, 10, 10, 10);
	        iconView = new ImageView(getContext());
	        iconView.setImageDrawable(icon);
	        iconView.setLayoutParams(iconLayoutParams);
	        addView(iconView);
		}
	}
	
	public void setMax(int max) {
		progressBar.setMax(max);
	}
	
	public int getMax() {
		return progressBar.getMax();
	}
	
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	public int getProgress() {
		return progressBar.getProgress();
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// The value goes to the inner bar; this call does not change the frame's own background.
		progressBar.setBackgroundColor(color);
	}
	
	public void setPrimaryColor(int color) {
		progressBar.setPrimaryColor(color);
	}
	
	public void setCircleWidth(float width) {
		progressBar.setCircleWidth(width);
	}
	
	public void setIcon(int resId) {
		// Resolves the resource and goes through the Drawable overload.
		setIcon(getResources().getDrawable(resId));
	}
	
	public void setIcon(Bitmap bitmap) {
		// Wrapping with getResources() lets the bitmap scale for the screen density.
		setIcon(new BitmapDrawable(getResources(), bitmap));
	}
	
	/**
	 * Needs iconView, which exists only when an icon attribute was given at construction;
	 * otherwise setImageDrawable is called on null.
	 */
	public void setIcon(Drawable drawable) {
		this.icon = drawable;
		iconView.setImageDrawable(icon);
	}
}
