/*
 * Draws a row or column of dots, one per page, with the dot at the current index larger and in the
 * selected colour. Callers set count, index, spacing, sizes, colours and orientation through
 * setters. None of the setters invalidates the view, so a redraw must be requested separately for
 * changes to appear.
 */
package com.ixmera.taxi.pass.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

public class ZIndicateView extends View
{
	private int mCount;

	private int mCurIndex;

	private int mSpan = 40;

	private boolean mVertical;

	private Shape  mShape;

	/**
	 * Index 0 is the normal dot diameter and index 1 the selected one; mColor follows the same
	 * order.
	 */
	private int[]  mSize = {20, 24};

	private int[]  mColor = {0xFFAAAAAA, 0xFFCE3D55};
	

	private Paint mPaint;
	
	public ZIndicateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mShape = new OvalShape();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setAntiAlias(true);		
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// A count of zero or one draws nothing, so a single page shows no indicator.
		if (mCount == 0 || mCount == 1)
		{
			return;
		}
		
		int x = 0;
		int y = 0;
		
		if (mVertical)
		{
			x = (getWidth() - mSize[0]) / 2;
			y = (mSpan - mSize[0]) / 2 + (getHeight() - mCount * mSpan) / 2;
		}
		else
		{
			// Each dot gets a slot of mSpan pixels; the whole run is centred and each dot sits
			// centred in its slot. For width 200, 3 dots, span 40 and size 20: (40-20)/2 +
			// (200-120)/2 = 10 + 40 = 50.
			x = (mSpan - mSize[0]) / 2 + (getWidth() - mCount * mSpan) / 2;
			y = (getHeight() - mSize[0])/2;
		}
		canvas.save();
		canvas.translate(x, y);
		
		int offset = 0;
		for (int i = 0; i < mCount; i++)
		{
			if (i == mCurIndex)
			{
				// Center the larger selected dot on the normal dot's position
				offset = (mSize[0] - mSize[1])/2;
				mShape.resize(mSize[1], mSize[1]);
				mPaint.setColor(mColor[1]);
			}
			else
			{
				offset = 0;
				mShape.resize(mSize[0], mSize[0]);
				mPaint.setColor(mColor[0]);
			}
			// The offset is undone after drawing so that slot stepping stays aligned; with sizes
			// 20 and 24, the selected dot shifts by -2 on both axes.
			canvas.translate(offset , offset);
			mShape.draw(canvas, mPaint);
			canvas.translate(-offset, -offset);
			
			if (mVertical)
			{
				canvas.translate(0, mSpan);
			}
			else
			{
				canvas.translate(mSpan, 0);
			}
		}
		
		canvas.restore();
	}
	
	public void setCount(int count)
	{
		mCount = count;
	}
	
	public void setCurIndex(int index)	
	{
		mCurIndex = index;
	}
	
	public void setSpan(int span)
	{
		mSpan = span;
	}
	
	public void setSize(int normal, int selected)
	{
		mSize[0] = normal;
		mSize[1] = selected;
	}
	
	public void setColor(int normal, int selected)
	{
		mColor[0] = normal;
		mColor[1] = selected;
	}
	
	public void setOrientation(boolean vertical)
	{
		mVertical = vertical;
	}
}
