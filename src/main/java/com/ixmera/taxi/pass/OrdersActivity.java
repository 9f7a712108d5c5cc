/*
 * Lists the user's orders from the shared Util.mOrders and refreshes them from the server while
 * the screen is in front. onResume queues the first refresh after 500 ms, and each finished
 * refresh queues the next. onPause clears mIsRun and the queued message, so a refresh finishing
 * after the pause does not restart the cycle. Row buttons and the delete confirmation share
 * mClickListener, which starts remove, cancel or resend tasks. Their listeners update the list,
 * which is kept newest first by this class's compare.
 */
package com.ixmera.taxi.pass;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmera.taxi.pass.adapter.AdapterOrder;
import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.parser.ParserDelOrder;
import com.ixmera.taxi.pass.parser.ParserRemoveOrder;
import com.ixmera.taxi.pass.parser.ParserOrders;
import com.ixmera.taxi.pass.parser.ParserSendOrder;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import java.util.Collections;
import java.util.Comparator;

public class OrdersActivity extends BaseActivity implements Handler.Callback, Comparator<Order> {
	/**
	 * 10,000 ms from the end of one refresh to the start of the next, not a fixed period.
	 */
	private static final int REFRESH_SPAN = 10 * 1000;// 刷新时间
	private View mBack;
	private TextView mBackTxt;
	private TextView mTitle;
	private ListView mListView;
	private AdapterOrder mAdapter;
	
	private View mDelLayout;
	private TextView mDelTitle;
	private Button mDelYes;
	private Button mDelNo;
	
	private Handler mHandler;
	/**
	 * Checked by mRefreshFinishListener to end the refresh cycle after onPause.
	 */
	private boolean mIsRun;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_orders_back:
				finish();
				break;
			case R.id.item_order_del:
				mDelLayout.setVisibility(View.VISIBLE);
				// The row's Order is stored on the Yes button, so the confirmation knows which
				// order to remove.
				mDelYes.setTag(v.getTag());
				break;
			case R.id.act_map_content_del_no:
				mDelLayout.setVisibility(View.GONE);
				break;
			case R.id.act_map_content_del_yes:// 删除
				mDelLayout.setVisibility(View.GONE);
				ParserRemoveOrder removeParser = new ParserRemoveOrder();
				// Here v is mDelYes, so its tag is the order stored when the confirmation opened.
				removeParser.setInfo((Order)v.getTag());
				new TaskBase(removeParser, mRemoveFinishListener).execute();
				break;
			case R.id.item_order_driver_tel:// 呼叫电话
				Order order = (Order)v.getTag();
				if (order.mGeterTel == null || order.mGeterTel.length() == 0) {
					return;
				}
				Util.call(OrdersActivity.this, order.mGeterTel);
				break;
			case R.id.item_order_btn:// 取消或重发订单
				order = (Order)v.getTag();
				// Disabled before any request is sent. For a state other than STATE_WAIT or
				// STATE_NO_CAR, no request follows.
				v.setEnabled(false);
				if (order.mState == Order.STATE_WAIT) {// 取消订单
					ParserDelOrder parser = new ParserDelOrder();
					parser.setInfo(order);
					new TaskBase(parser, mDelFinishListener).execute();
				}
				else if (order.mState == Order.STATE_NO_CAR) {// 重发订单
					ParserSendOrder parser = new ParserSendOrder();
					Order order2 = new Order();
					// The resend works on a copy, so the original order in the list is not changed
					// by the request.
					order2.copy(order);
					parser.setInfo(order2);
					new TaskBase(parser, mSendFinishListener).execute();
				}
				break;
			}
		}
	};
	
	private TaskBase.OnTaskFinishListener mRefreshFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			// Returning without rescheduling ends the refresh cycle.
			if (!mIsRun) {
				return;
			}
			// Queued before the error check, so a failed refresh still tries again after
			// REFRESH_SPAN.
			mHandler.sendEmptyMessageDelayed(Util.HD_ID_REFRESH_ORDER, REFRESH_SPAN);
			if (err != 0) {
				return;
			}
			// The shared list is replaced, not merged, then sorted newest first.
			Util.mOrders = ((ParserOrders)parser).mOrders;
			Collections.sort(Util.mOrders, OrdersActivity.this);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private TaskBase.OnTaskFinishListener mDelFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			if (err != 0 || cancel) {
				return;
			}
			((ParserDelOrder)parser).mOrder.mState = Order.STATE_DEL;
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private TaskBase.OnTaskFinishListener mRemoveFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			if (err != 0 || cancel) {
				return;
			}
			// Removes that order object from the shared list.
			Util.mOrders.remove(((ParserRemoveOrder)parser).mOrder);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private TaskBase.OnTaskFinishListener mSendFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			if (err != 0) {
				Util.ShowToast(OrdersActivity.this, Util.getLanguageString("resend_fail_"));
				return;
			}
			// ParserSendOrder has already put the new order at the top of Util.mOrders.
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_orders);
		mHandler = new Handler(this);
		
		mBack = findViewById(R.id.act_orders_back);
		mBackTxt = (TextView)findViewById(R.id.act_orders_back_txt);
		mTitle = (TextView)findViewById(R.id.act_orders_title);
		mDelTitle = (TextView)findViewById(R.id.act_map_content_del_title);
		mListView = (ListView)findViewById(R.id.act_orders_list);
		mDelLayout = findViewById(R.id.act_map_content_del_layout);
		mDelYes = (Button)findViewById(R.id.act_map_content_del_yes);
		mDelNo = (Button)findViewById(R.id.act_map_content_del_no);
		
		mBack.setOnClickListener(mClickListener);
		mDelYes.setOnClickListener(mClickListener);
		mDelNo.setOnClickListener(mClickListener);
		
		// The adapter receives mClickListener, so row buttons route their clicks into this
		// activity.
		mAdapter = new AdapterOrder(this, mClickListener);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsRun = true;
		// The first refresh comes shortly after the screen resumes, not after a full REFRESH_SPAN.
		mHandler.sendEmptyMessageDelayed(Util.HD_ID_REFRESH_ORDER, 500);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsRun = false;
		mHandler.removeMessages(Util.HD_ID_REFRESH_ORDER);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the delete confirmation, if it is showing.
		if (keyCode == KeyEvent.KEYCODE_BACK && mDelLayout.getVisibility() == View.VISIBLE) {
			mDelLayout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void changeLanguage() {
		mBackTxt.setText(Util.getLanguageStringId("btn_back_"));
		mTitle.setText(Util.getLanguageStringId("orders_title_"));
		mDelYes.setText(Util.getLanguageStringId("send_del_yes_"));
		mDelNo.setText(Util.getLanguageStringId("send_del_no_"));
		mDelTitle.setText(Util.getLanguageStringId("orders_del_title_"));
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Util.HD_ID_REFRESH_ORDER:// 刷新订单
			ParserOrders parser = new ParserOrders();
			new TaskBase(parser, mRefreshFinishListener).execute();
			break;
		}
		return true;
	}

	@Override
	public int compare(Order order1, Order order2) {
		long time = order1.mDate - order2.mDate;
		// Newest first: mDate 200 against 100 gives time 100, so -1 puts order1 first. Only the
		// sign of the long difference is returned; narrowing it to int could flip the sign.
		return time > 0 ? -1 : (time < 0 ? 1 : 0);
	}
}
