/*
 * Stacks up to three equally sized thumbnails centred on top of each other. Their drawables, plus
 * a shared background at index 3, come from the CascadedTile styled attributes. Children added
 * later draw on top, so the third image is frontmost. When showCascade is true, each
 * drawable-state change rotates the first image to -5° and the second to +5° around their centres,
 * fanning them out behind the third. showCascade starts false and can only be set after
 * construction, so the rotations requested in the constructor do nothing.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbeno.primeapp.R;


public class CascadedTile extends RelativeLayout {
	private static final String TAG = CascadedTile.class.getSimpleName();
	
	private Drawable drawable1;
	private Drawable drawable2;
	private Drawable drawable3;
	private Drawable backgroundDrawable;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private boolean showCascade;
	

	public CascadedTile(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CascadedTile(Context context) {
		this(context, null);
	}

	public CascadedTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CascadedTile, defStyle, 0);

		// Attributes are read by position in the styleable array; an unset attribute gives null
		// and that image is skipped.
		drawable1 = a.getDrawable(0);
		drawable2 = a.getDrawable(1);
		drawable3 = a.getDrawable(2);
		backgroundDrawable = a
				.getDrawable(3);
		// The TypedArray must not be used after recycle, so every value is read before this call.
		a.recycle();
		
		Resources resources = getResources();
		// getDimension returns pixels as a float and the cast truncates, e.g. 120.75 becomes 120.
		int tileWidth = (int) resources.getDimension(R.dimen.tile_thumb_width);
		int tileHeight = (int) resources.getDimension(R.dimen.tile_thumb_height);
		
		if(drawable1 != null) {
			LayoutParams layoutParams = new LayoutParams(tileWidth, tileHeight);
			layoutParams.addRule(CENTER_IN_PARENT);
			imageView1 = new ImageView(getContext());
			imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView1.setLayoutParams(layoutParams);
			imageView1.setImageDrawable(drawable1);
			imageView1.setBackgroundDrawable(backgroundDrawable);
			addView(imageView1);
			animateView(imageView1,-5f);
		}

		if (drawable2 != null) {
			LayoutParams layoutParams = new LayoutParams(tileWidth, tileHeight);
			layoutParams.addRule(CENTER_IN_PARENT);
			imageView2 = new ImageView(getContext());
			imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView2.setLayoutParams(layoutParams);
			imageView2.setImageDrawable(drawable2);
			imageView2.setBackgroundDrawable(backgroundDrawable);
			addView(imageView2);
			animateView(imageView2,5f);
		}
		if (drawable3 != null) {
			LayoutParams layoutParams = new LayoutParams(tileWidth, tileHeight);
			layoutParams.addRule(CENTER_IN_PARENT);
			imageView3 = new ImageView(getContext());
			imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView3.setLayoutParams(layoutParams);
			imageView3.setImageDrawable(drawable3);
			imageView3.setBackgroundDrawable(backgroundDrawable);
			// The third image is never rotated and stays upright in front.
			addView(imageView3);
		}
		
	}
	private void animateView(ImageView view, float angle) {
		if(view == null || !showCascade) return;
		// Pivots at 0.5 relative to the view itself, i.e. its centre. The rotation starts from 0
		// each time, so every call replays the turn.
		RotateAnimation animation = new RotateAnimation(0,angle,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(1000L);
		// fillAfter keeps the view at its final angle instead of snapping back.
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
	private void animateTiles() {
		animateView(imageView1,-5f);
		animateView(imageView2,5f);	
	}
	public void setShowCascade(boolean show) {
		showCascade = show;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		animateTiles();	
	}
	public ImageView getImageView1() {
		return imageView1;
	}


	/**
	 * Only the field changes; the view already added to the layout stays, but animateTiles will
	 * rotate the new reference.
	 */
	public void setImageView1(ImageView imageView1) {
		this.imageView1 = imageView1;
	}


	public ImageView getImageView2() {
		return imageView2;
	}


	public void setImageView2(ImageView imageView2) {
		this.imageView2 = imageView2;
	}


	public ImageView getImageView3() {
		return imageView3;
	}


	public void setImageView3(ImageView imageView3) {
		this.imageView3 = imageView3;
	}
}
