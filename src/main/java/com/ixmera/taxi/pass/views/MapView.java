/*
 * Extends the AMap map view so that, while a finger is on the map, the enclosing ScrollView is
 * told not to intercept touches. Map drags then pan the map instead of scrolling the page.
 */
package com.ixmera.taxi.pass.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MapView extends com.amap.api.maps.MapView{
	
	/**
	 * The owner must assign this before the first touch, because dispatchTouchEvent uses it
	 * without a null check.
	 */
	public ScrollView mScrollView;
	
	public MapView(Context context) {
		super(context);
	}	
	
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	// Stops the enclosing scroll view from intercepting touches while the map is being touched
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrollView.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			mScrollView.requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
