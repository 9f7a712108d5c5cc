/*
 * Slides a fixed-width menu in from the left over a full-size content view. Both children are
 * inflated from layout resources named in XML attributes. While the menu is open, a transparent
 * overlay covers the content, so a tap anywhere on it closes the menu. The menu sits just left of
 * the visible area, and opening or closing scrolls the whole group with a Scroller that
 * computeScroll advances each frame. mMenuIsShow holds the target state, while mState says whether
 * an animation is still running.
 */
package com.ixmera.taxi.pass.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.ixmera.taxi.pass.R;

/**
 * 左侧菜单视图
 * 
 */

public class ZLeftMenuView extends ViewGroup {
	
	private static final int STATE_NONE = 0;
	private static final int STATE_FLING = 2;
	
	private View mContent;
	private View mMenu;
	private View mBlack;
	
	private int mState;
	
	private int mMenuWidth;
	private boolean mMenuIsShow;
	
	private Scroller mScroller;
	
	/**
	 * Shared by the overlay, so any tap on the uncovered content closes the menu.
	 */
	private View.OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			hideMenu();
		}
	};
	
	public ZLeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(attrs!=null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ZLeftMenuView);
			// Attribute index 0 is the content layout and 1 is the menu layout. A missing
			// attribute yields 0 and leaves that view null, which the check below rejects.
			int resid = array.getResourceId(0, 0);
			if(resid>0) {
				mContent = inflate(context, resid, null);
			}
			resid = array.getResourceId(1, 0);
			if(resid>0) {
				mMenu = inflate(context, resid, null);
			}
			// Menu width in pixels, 300 when the attribute is absent.
			mMenuWidth = array.getDimensionPixelOffset(2, 300);
			array.recycle();
		}
		// Both children are required, so this also throws when no attributes are given at all.
		if(mContent==null || mMenu==null) {
			throw new IllegalArgumentException("Content or menu not defined");
		}
		
		mBlack = new View(context);
		mBlack.setClickable(true);
		mBlack.setVisibility(View.INVISIBLE);
		mBlack.setOnClickListener(mClickListener);
		
		addView(mContent);
		addView(mMenu);
		// Added last, so it is drawn above the content and gets touches there first.
		addView(mBlack);
		mScroller = new Scroller(context);
		// setFriction exists only from API 11 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mScroller.setFriction(0f);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		int widthspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int heightspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mContent.measure(widthspec, heightspec);
		mBlack.measure(widthspec, heightspec);
		widthspec = MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY);
		mMenu.measure(widthspec, heightspec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getWidth();
		final int height = getHeight();
		int widthspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContent.measure(widthspec, heightspec);
		mBlack.measure(widthspec, heightspec);
		widthspec = MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY);
		mMenu.measure(widthspec, heightspec);
		
		mContent.layout(0, 0, width, height);
		mBlack.layout(0, 0, width, height);
		// The menu lies entirely left of x=0, so it is visible only while the group is scrolled to
		// a negative x.
		mMenu.layout(-mMenuWidth, 0, 0, height);
	}
	
	public boolean menuIsShow() {
		return mMenuIsShow;
	}
	
	public void showMenu() {
		if(mMenuIsShow) {
			return;
		}
		mMenuIsShow = true;
		mState = STATE_FLING;
		this.mBlack.setVisibility(View.VISIBLE);
		// Scrolls from 0 to -mMenuWidth in 300 ms, sliding the content right until the menu is
		// fully shown. For example, a width of 300 ends at scrollX -300. The overlay is shown
		// first, so taps during the animation already close the menu.
		mScroller.startScroll(0, 0, -mMenuWidth, 0, 300);
		invalidate();
	}
	
	public void hideMenu() {
		if(!mMenuIsShow) {
			return;
		}
		mMenuIsShow = false;
		mState = STATE_FLING;
		// Always starts from the fully open offset -mMenuWidth and moves back to 0.
		mScroller.startScroll(-mMenuWidth, 0, mMenuWidth, 0, 300);
		invalidate();
	}
	
	@Override
	public void computeScroll() {
		if(mState!=STATE_FLING) {
			return;
		}
		if(mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for another frame until the scroller reports that it has finished.
			postInvalidate();
		} else {
			if(mState == STATE_FLING) {
				mState = STATE_NONE;
				// The overlay is hidden only after the closing animation ends, so it blocks the
				// content until then.
				if(!this.mMenuIsShow) {
					mBlack.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
}
