/*
 * Feeds a list view with the orders in the shared Util.mOrders list, one item_order row per order.
 * getView reuses inflated rows through a ViewHolder kept as the row's tag, then fills in the date,
 * number, addresses, state and driver details from the Order at that position. The driver phone,
 * delete and action buttons share the one click listener given to the constructor, and each
 * carries its Order as its tag so the listener can tell which row was touched. The order's state
 * decides which buttons show.
 */
package com.ixmera.taxi.pass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixmera.taxi.pass.R;
import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AdapterOrder extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener;
	/**
	 * Pattern gives month and day with Chinese labels, then hours and minutes; one instance per
	 * adapter is reused for every row.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());

	public AdapterOrder(Context context, View.OnClickListener listener) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mClickListener = listener;
	}

	@Override
	public int getCount() {
		// The count reads the shared list directly, so whoever changes Util.mOrders must call
		// notifyDataSetChanged before the list view asks again.
		return Util.mOrders.size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed; click handlers find the order through the view tags
		// set in getView instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_order, null);
			holder = new ViewHolder();
			holder.mDate = (TextView) convertView.findViewById(R.id.item_order_date);
			holder.mNum = (TextView) convertView.findViewById(R.id.item_order_num);
			holder.mStart = (TextView) convertView.findViewById(R.id.item_order_addr_start);
			holder.mEnd = (TextView) convertView.findViewById(R.id.item_order_addr_end);
			holder.mState = (TextView) convertView.findViewById(R.id.item_order_state);

			holder.mDriverIcon = convertView.findViewById(R.id.item_order_driver_icon);
			holder.mDriver = (TextView) convertView.findViewById(R.id.item_order_driver);
			holder.mDriverTel = (TextView) convertView.findViewById(R.id.item_order_driver_tel);
			holder.mBtnDel = (Button) convertView.findViewById(R.id.item_order_del);
			holder.mBtn = (Button) convertView.findViewById(R.id.item_order_btn);

			// Listeners are attached only once, when the row is first inflated; recycled rows keep
			// them, and only their tags change per bind.
			holder.mDriverTel.setOnClickListener(mClickListener);
			holder.mBtnDel.setOnClickListener(mClickListener);
			holder.mBtn.setOnClickListener(mClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Order order = Util.mOrders.get(position);
		// Tags are reset on every bind because a recycled row may still point at the order it
		// showed before.
		holder.mDriverTel.setTag(order);
		holder.mBtnDel.setTag(order);
		holder.mBtnDel.setText(Util.getLanguageString("orders_del_"));
		holder.mBtn.setTag(order);

		holder.mDate.setText(mFormat.format(order.mDate));
		holder.mNum.setText(Util.getLanguageString("orders_no_") + order.mId);
		holder.mStart.setText(order.mAddrStart);
		holder.mEnd.setText(order.mAddrEnd);
		holder.mState.setText(order.getState(mContext));

		// A positive mGeterID shows the driver block; zero or below hides the icon but keeps its
		// space, and clears both texts so a recycled row does not show a previous driver.
		if (order.mGeterID > 0) {
			holder.mDriverIcon.setVisibility(View.VISIBLE);

			holder.mDriver.setText(order.getDriver(mContext));
			holder.mDriverTel.setText(Util.getLanguageString("orders_driver_tel_") + order.mGeterTel);
		} else {
			holder.mDriverIcon.setVisibility(View.INVISIBLE);

			holder.mDriver.setText(null);
			holder.mDriverTel.setText(null);
		}

		// Visibility and enabled state are reset before branching because a recycled row may carry
		// another state's setup. Wait state: cancel button shown, delete gone; no-car state:
		// resend and delete both shown; any other state: only delete.
		holder.mBtnDel.setVisibility(View.VISIBLE);
		holder.mBtnDel.setEnabled(true);
		holder.mBtn.setEnabled(true);
		if (order.mState == Order.STATE_WAIT) {
			holder.mBtn.setVisibility(View.VISIBLE);
			holder.mBtn.setText(Util.getLanguageString("orders_cancel_"));
			holder.mBtnDel.setVisibility(View.GONE);
		} else if (order.mState == Order.STATE_NO_CAR) {
			holder.mBtn.setVisibility(View.VISIBLE);
			holder.mBtn.setText(Util.getLanguageString("orders_resend_"));
		} else {
			holder.mBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView mDate, mNum, mStart, mEnd;
		public TextView mDriver, mDriverTel, mState;
		public View mDriverIcon;
		public Button mBtn, mBtnDel;
	}
}
