/*
 * Builds a settings row in code: a square icon view followed by a fixed-width caption, centred in
 * a clickable row with vertical padding. The icon background and caption come from XML attributes
 * at indices 0 and 1, and setText replaces the caption later.
 */
package com.ixmera.taxi.pass.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmera.taxi.pass.R;
import com.ixmera.taxi.pass.utils.Util;

/**
 * 设置项
 * 
 */

public class ZSetItem extends LinearLayout {
	
	private View mIcon;
	private TextView mText;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZSetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		int px = Util.dip2px(context, 15);
		setPadding(0, px, 0, px);
		// The children are not clickable, so they take on the row's pressed state, which drives
		// the caption colour below.
		setClickable(true);
		mIcon = new View(context);
		px = Util.dip2px(context, 22);
		addView(mIcon, new LayoutParams(px, px));
		mText = new TextView(context);
		mText.setTextSize(12);
		// The first matching state wins, so the empty catch-all entry must come last. Pressed and
		// focused share one colour.
		int[][] states = new int[][]{
			new int[]{android.R.attr.state_pressed},
			new int[]{android.R.attr.state_focused},
			new int[0]
		};
		int[] colors = new int[]{0xfff6ff00, 0xfff6ff00, 0xfff3ecf0};
		mText.setTextColor(new ColorStateList(states, colors));
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mText, new LayoutParams(Util.dip2px(context, 102), 
				LayoutParams.WRAP_CONTENT));
		if(attrs!=null) {
			TypedArray array = context.obtainStyledAttributes(attrs, 
					R.styleable.ZSetItem);
			int resid = array.getResourceId(0, 0);
			if(resid>0) {
				mIcon.setBackgroundResource(resid);
			}
			String str = array.getString(1);
			if(str!=null) {
				mText.setText(str);
			}
			array.recycle();
		}
	}
	
	public void setText(String text) {
		mText.setText(text);
	}
	
}
