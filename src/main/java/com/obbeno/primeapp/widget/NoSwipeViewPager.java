/*
 * A ViewPager whose drag paging can be switched off. While swipeable is false, both touch hooks
 * return false without calling ViewPager, so drags neither intercept child touches nor change
 * pages. Swiping is enabled by default.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager {
	private boolean swipeable = true;
	
    public NoSwipeViewPager(Context context) {
        this(context, null);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    public void setSwipeable(boolean swipeable) {
    	this.swipeable = swipeable;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Touch events are only intercepted while swiping is enabled
    	
        if(swipeable) {
        	return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(swipeable) {
    		return super.onTouchEvent(ev);
    	}
        // Returning false leaves the event unconsumed, so it passes back up to the parent.
        return false;
    }

}
