/*
 * Supplies pages to ZLoopPager and receives its drag events through hooks that do nothing by
 * default. The pager registers a DataSetObserver here, so notifyDataSetChanged makes it rebuild
 * its pages.
 */
package com.ixmera.taxi.pass.views;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class ZLoopAdapter {
	
	private DataSetObservable mObservable = new DataSetObservable();
	
	public abstract int getCount();
	
	/**
	 * The pager also asks for neighbour positions outside 0..getCount()-1, such as -1 or
	 * getCount(). Returning null leaves that side empty during a drag.
	 */
	public abstract View getView(ViewGroup parent, int position);
	
	public void setPrimaryItem(ViewGroup parent, int position,
			View view) {}
	
	public void onTouch() {}
	
	public void onStartDrag(View view) {}
	
	public void onMoveDrag(int position, int percent) {}
	
	public void onDragOver(View view) {}
	
	/**
	 * Notify of the data have been changed.
	 */
	public void notifyDataSetChanged() {
		mObservable.notifyChanged();
	}
	
	void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}
	
	void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}
