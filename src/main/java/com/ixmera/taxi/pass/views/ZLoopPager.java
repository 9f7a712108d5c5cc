/*
 * Shows one adapter page at a time and lets the user drag sideways to the neighbouring page.
 * Indices keep counting past either end, so the adapter can wrap them. Up to three pages are
 * children at once: the current page, plus a left and right neighbour fetched from the adapter
 * only when a drag heads their way. Pages stay at fixed x positions while the group itself
 * scrolls. On release, startFling picks the new page and rotates the three references, then
 * computeScroll animates the scroll to that page's left edge and drops the neighbours. Drag
 * progress goes to the adapter as a percentage of the width.
 */
package com.ixmera.taxi.pass.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 可循环的分页视图
 * 
 */

public class ZLoopPager extends ViewGroup {
	
	public static final int STATE_NONE = 0;
	public static final int STATE_DRAG = 1;
	public static final int STATE_FLING = 2;
	
	/**
	 * An unbounded logical index that can go negative or past the count; getCurIndex wraps it.
	 */
	private int mCurIndex;
	private View mCurView;
	
	private View mLeftView;
	private View mRightView;
	
	/**
	 * Scroll x when the gesture went down; performDrag adds the finger offset to it.
	 */
	private int mBaseX;
	private int mState = STATE_NONE;
	private Scroller mScroller;
	private ViewConfiguration mConfig;
	private float mDownX, mDownY;
	private VelocityTracker mVelocityTracker;
	/**
	 * Cleared once a gesture turns vertical, so the rest of that gesture is ignored, and cleared
	 * again after each fling.
	 */
	private boolean mCanDrag;
	
	private boolean mIsFirstLayout = true;
	
	private ZLoopAdapter mAdapter;
	private PagerObserver mObserver;
	
	// 当只有一页时是否能拖动
	private boolean mCanDragWith1Page = true;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ZLoopPager(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZLoopPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mScroller = new Scroller(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mScroller.setFriction(0f);
		}
		mConfig = ViewConfiguration.get(context);
		setWillNotDraw(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		final int widthspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		final int heightspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		final int count = getChildCount();
		for(int i=0;i<count;i++) {
			View child = getChildAt(i);
			// forceLayout makes each child measure again even when its cached spec matches.
			child.forceLayout();
			child.measure(widthspec, heightspec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		final int w = getWidth();
		final int h = getHeight();
		final int widthspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		final int heightspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		// Before the first layout getWidth() is 0, so a page added by setAdapter was laid out with
		// zero size. Here it is placed again at x=0 with the size just measured.
		if(mIsFirstLayout) {
			mIsFirstLayout = false;
			if(mCurView!=null) {
				mCurView.layout(0, 0, mCurView.getMeasuredWidth(), 
						mCurView.getMeasuredHeight());
			}
		} else {
			for(int i=0;i<count;i++) {
				View child = getChildAt(i);
				if(child==null) {
					continue;
				}
				child.measure(widthspec, heightspec);
				// Keeps each child's own left edge, as set by addChild, and applies only the new
				// size.
				child.layout(child.getLeft(), 0, 
						child.getLeft() + child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onTouch(event, false);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean b = onTouch(event, true);
		if(b) {
			// Once this view takes the gesture, ancestors are told not to steal it. computeScroll
			// lifts this after the fling.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return b;
	}
	
	private boolean onTouch(MotionEvent event, boolean intercept) {
		final ZLoopAdapter adapter = mAdapter;
		// Ignores gestures when there is no adapter, no pages or several pointers, or a single
		// page when dragging it is turned off.
		if(adapter==null || adapter.getCount()==0 || event.getPointerCount()>1
				|| !(adapter.getCount()!=1 || mCanDragWith1Page)) {
			return false;
		}
		if(mState==STATE_FLING) {
			// While animating, moves are swallowed. A new down stops the animation where it is and
			// ends the fling, so the down can start a fresh drag from that offset.
			if(event.getAction()!=MotionEvent.ACTION_DOWN) {
				return true;
			}
			mScroller.abortAnimation();
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			adapter.onMoveDrag(mCurIndex, (mScroller.getCurrX()-mCurView.getLeft())*100/getWidth());
			mState = STATE_NONE;
			adapter.onDragOver(mCurView);
		}
		if(mVelocityTracker==null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A second down during a drag does not reset the start point.
			if(mState == STATE_DRAG) break;
			mDownX = event.getX();
			mDownY = event.getY();
			mBaseX = getScrollX();
			mCanDrag = true;
			if(adapter!=null && intercept) {
				adapter.onTouch();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(adapter!=null) {
				adapter.onDragOver(mCurView);
			}
			if(!mCanDrag) {
				return false;
			}
			if(mState==STATE_DRAG) {
				startFling(event.getX(), true);
				endDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(!mCanDrag) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();
			int distx = (int)(x-mDownX);
			int disty = (int)(y-mDownY);
			int absx = Math.abs(distx);
			int absy = Math.abs(disty);
			if(mState==STATE_NONE) {
				// With a touch slop of 8 px, moving 20 px sideways and 5 px down starts a drag,
				// because 20 > 16. Moving 30 px down first gives up the gesture, because 30 > 24.
				if(absx>absy && absx>2*mConfig.getScaledTouchSlop()) {
					mState = STATE_DRAG;
					if(adapter!=null) {
						adapter.onStartDrag(mCurView);
					}
				} else if(absy>3*mConfig.getScaledTouchSlop()) {
					mCanDrag = false;
					break;
				}
			}
			if(mState==STATE_DRAG) {
				performDrag(x);
			}
			break;
		}
		// When intercepting, the gesture is claimed only once a drag or fling is under way, so
		// children still get taps. As the touch handler, this keeps receiving the gesture.
		if(intercept && (mState == STATE_DRAG || mState == STATE_FLING)) {
			return true;
		}
		return (!intercept);
	}
	
	private void startFling(float x, boolean useVel) {
		mState = STATE_FLING;
		int offset = 0;
		if(mVelocityTracker!=null && useVel) {
			// Velocity is in pixels per second, capped at 600; anything under 30 counts as no
			// fling.
			mVelocityTracker.computeCurrentVelocity(1000, 600f);
			int velx = (int)mVelocityTracker.getXVelocity();
			if(Math.abs(velx)<30) velx = 0;
			offset = velx;
		}
		// Without a fling velocity, switch pages only after dragging at least half the width
		int toidx = 0;
		// A swipe left goes forward and a swipe right goes back. With width 1000, releasing 600 px
		// left of the start with no velocity gives toidx 1. A leftward fling at -200 gives 1 at
		// any distance, while a rightward flick after dragging left gives 0 and snaps back.
		if(x<mDownX) {
			if(Math.abs(offset)==0) {
				if(mDownX-x>=getWidth()/2) {
					toidx = 1;
				}
			} else if(offset<0) {
				toidx = 1;
			}
		} else {
			if(Math.abs(offset)==0) {
				if(x-mDownX>=getWidth()/2) {
					toidx = -1;
				}
			} else if(offset>0) {
				toidx = -1;
			}
		}
		// Shifts the references one slot. The page pushed off the far side is removed, and the
		// other stays a child until computeScroll clears it.
		if(toidx == 1) {
			if(mLeftView!=null) {
				removeView(mLeftView);
			}
			mLeftView = mCurView;
			mCurView = mRightView;
			mRightView = null;
		} else if(toidx == -1) {
			if(mRightView!=null) {
				removeView(mRightView);
			}
			mRightView = mCurView;
			mCurView = mLeftView;
			mLeftView = null;
		}
		mCurIndex += toidx;
		// When no neighbour was fetched on that side, the new page is created at the current
		// scroll x, so it appears at once with no animation.
		if(mCurView==null) {
			mCurView = mAdapter.getView(this, mCurIndex);
			removeAllViews();
			addChild(mCurView, getScrollX());
			mAdapter.setPrimaryItem(this, mCurIndex, mCurView);
			invalidate();
			return;
		}
		// Scrolls from where the finger stopped to the current page's left edge in 200 ms; with
		// toidx 0 this snaps back.
		mScroller.startScroll(getScrollX(), 0, mCurView.getLeft()-getScrollX(), 0, 200);
		mAdapter.setPrimaryItem(this, mCurIndex, mCurView);
		invalidate();
	}
	
	private void performDrag(float x) {
		// A positive offset means the finger moved left, so the right neighbour is fetched and
		// placed flush against the current page's right edge. A negative offset fetches the left
		// neighbour.
		int offset = (int)(mDownX-x);
		if(offset>0) {
			if(mRightView==null) {
				mRightView = mAdapter.getView(this, mCurIndex+1);
				if(mRightView!=null) {
					addChild(mRightView, mCurView.getLeft()+mCurView.getMeasuredWidth());
				}
			}
		} else if(offset<0) {
			if(mLeftView==null) {
				mLeftView = mAdapter.getView(this, mCurIndex-1);
				if(mLeftView!=null) {
					addChild(mLeftView, mCurView.getLeft()-mCurView.getMeasuredWidth());
				}
			}
		}
		scrollTo(mBaseX + offset, 0);
		// For example, a 250 px drag on a 1000 px view reports 25, and the value is negative when
		// dragging right.
		mAdapter.onMoveDrag(mCurIndex, offset*100/getWidth());
		invalidate();
	}
	
	/**
	 * Set current view index
	 * 
	 * @param idx
	 */
	public void setCurView(int idx) {
		// Compared with the wrapped current index, so asking for the page already shown does
		// nothing.
		int index = (mCurIndex%mAdapter.getCount());
		if(idx<0 || idx>=mAdapter.getCount() || idx==index) {
			return;
		}
		removeAllViews();
		mLeftView = null;
		mRightView = null;
		mCurIndex = idx;
		mCurView = mAdapter.getView(this, mCurIndex);
		// Placed at the current scroll x, so it fills the view without scrolling or animation.
		addChild(mCurView, getScrollX());
		mAdapter.setPrimaryItem(this, mCurIndex, mCurView);
	}
	
	/**
	 * Jump to next page with animation
	 */
	public void nextPage() {
		if(mState==STATE_DRAG || mState==STATE_FLING) {
			return;
		}
		if(mRightView==null) {
			mRightView = mAdapter.getView(this, mCurIndex+1);
			if(mRightView!=null) {
				addChild(mRightView, mCurView.getLeft()+mCurView.getMeasuredWidth());
			}
		}
		mCanDrag = true;
		// Fakes a release 10 px beyond half the width to the left of the last down point, so
		// startFling's distance rule picks the next page. With width 1000 the distance is 510,
		// over the 500 needed.
		startFling(mDownX-10-(getWidth()/2), false);
		if(mAdapter!=null) {
			mAdapter.onStartDrag(mCurView);
		}
	}
	
	/**
	 * Jump to previous page with animation
	 */
	public void prevPage() {
		if(mState==STATE_DRAG || mState==STATE_FLING) {
			return;
		}
		// Unlike dragging, paging back this way stops at index 0.
		if(mCurIndex>0) {
			if(mLeftView==null) {
				mLeftView = mAdapter.getView(this, mCurIndex-1);
				if(mLeftView!=null) {
					addChild(mLeftView, mCurView.getLeft()-mCurView.getMeasuredWidth());
				}
			}
			mCanDrag = true;
			startFling(mDownX + 10 + (getWidth()/2), false);
			if(mAdapter!=null) {
				mAdapter.onStartDrag(mCurView);
			}
		}
	}
	
	/**
	 * Jump to first page
	 */
	public void firstPage() {
		// Any drag or fling is cut short, and the view snaps to the current page first.
		if(mState==STATE_DRAG || mState==STATE_FLING) {
			mState = STATE_NONE;
			mScroller.abortAnimation();
			if(mCurView!=null) {
				scrollTo(mCurView.getLeft(), 0);
				mAdapter.onDragOver(mCurView);
			}
		}
		if(mAdapter.getCount()==0 || mCurIndex==0) {
			return;
		}
		removeAllViews();
		mLeftView = null;
		mRightView = null;
		mCurView = null;
		scrollTo(0, 0);
		mAdapter.onMoveDrag(0, 0);
		mCurIndex = 0;
		mCurView = mAdapter.getView(this, 0);
		if(mCurView!=null) {
			addChild(mCurView, 0);
			mAdapter.setPrimaryItem(this, 0, mCurView);
		}
		postInvalidate();
	}
	
	private void addChild(View child, int left) {
		// Inserted at index 0, so it is drawn beneath the existing children.
		addView(child, 0);
		final int width = getWidth();
		final int height = getHeight();
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// Given the pager's full current size, starting at left in the group's scrolled
		// coordinates.
		child.layout(left, 0, width + left, height);
	}
	
	private void endDrag() {
		if(mVelocityTracker!=null) {
			// A new tracker is obtained on the next touch event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	
	@Override
	public void computeScroll() {
		if(mState!=STATE_FLING) {
			return;
		}
		if(mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Measured from the current page's left edge, so the reported value runs toward 0 as
			// the fling settles.
			mAdapter.onMoveDrag(mCurIndex, (mScroller.getCurrX()-mCurView.getLeft())*100/getWidth());
			postInvalidate();
		} else {
			if(mState == STATE_FLING) {
				mState = STATE_NONE;
				mCanDrag = false;
				// After the animation ends, only the current page remains a child.
				if(mRightView!=null) {
					removeView(mRightView);
					mRightView = null;
				}
				if(mLeftView!=null) {
					removeView(mLeftView);
					mLeftView = null;
				}
				mAdapter.onDragOver(mCurView);
				// Lets ancestors intercept again, undoing the request made when the gesture was
				// claimed.
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
	}
	
	/**
	 * Set adapter
	 * 
	 * @param adapter
	 */
	public void setAdapter(ZLoopAdapter adapter) {
		// Detaches from the old adapter and clears its pages, reporting zero progress to it before
		// switching.
		if(mAdapter!=null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mRightView = null;
			mLeftView = null;
			mCurView = null;
			removeAllViews();
			scrollTo(0, 0);
			mAdapter.onMoveDrag(0, 0);
		}
		mCurIndex = 0;
		mAdapter = adapter;
		if(mAdapter!=null) {
			if(mObserver==null) {
				// One observer instance is reused across adapters.
				mObserver = new PagerObserver();
			}
			mAdapter.registerDataSetObserver(mObserver);
			if(mAdapter.getCount()>0) {
				mCurView = mAdapter.getView(this, 0);
				if(mCurView!=null) {
					addChild(mCurView, 0);
					mAdapter.setPrimaryItem(this, 0, mCurView);
				}
			}
			postInvalidate();
		}
	}
	
	/**
	 * Set to allow dragging when only one page<br>
	 * 
	 * @param is
	 */
	public void setCanDragWhen1Page(boolean is) {
		mCanDragWith1Page = is;
	}
	
	public int getCurIndex() {
		if(mAdapter.getCount()==0) return 0;
		// Java's % keeps the sign, so mCurIndex -1 with 5 pages gives -1, which is corrected to 4.
		int index = (mCurIndex%mAdapter.getCount());
		if(index<0) index += mAdapter.getCount();
		return index;
	}
	
	public View getCurView() {
		return mCurView;
	}
	
	void dataSetChanged() {
		if(mAdapter.getCount()==0) {
			removeAllViews();
			mRightView = null;
			mLeftView = null;
			mCurView = null;
			mCurIndex = 0;
			scrollTo(0, 0);
			mAdapter.onMoveDrag(0, 0);
			return;
		}
		// Rebuilds the current page at the same index, placed at the current scroll x.
		this.removeView(mCurView);
		mCurView = mAdapter.getView(this, mCurIndex);
		if(mCurView!=null) {
			addChild(mCurView, getScrollX());
			mAdapter.setPrimaryItem(this, mCurIndex, mCurView);
		}
		// When idle there are no neighbours to refresh. During a drag or fling, each neighbour
		// that exists is fetched again and placed beside the current page.
		if(mState==STATE_NONE) {
			postInvalidate();
			return;
		}
		if(mLeftView!=null) {
			removeView(mLeftView);
			mLeftView = mAdapter.getView(this, mCurIndex-1);
			if(mLeftView!=null) {
				addChild(mLeftView, mCurView.getLeft()
						- mCurView.getMeasuredWidth());
			}
		}
		if(mRightView!=null) {
			removeView(mRightView);
			mRightView = mAdapter.getView(this, mCurIndex+1);
			if(mRightView!=null) {
				addChild(mRightView, mCurView.getLeft()
						+ mCurView.getMeasuredWidth());
			}
		}
		postInvalidate();
	}
	
	/**
	 * Sends both change and invalidation to dataSetChanged.
	 */
	private class PagerObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			dataSetChanged();
		}
		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	}
}
