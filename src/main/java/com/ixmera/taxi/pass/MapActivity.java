/*
 * Lets a passenger fill in a ride request and follow it until it ends. Send checks the form and
 * posts the order through TaskBase. On success, sendOk stores the phone, area and order id in
 * MyPreference, shows the status panel and starts a loop: each HD_ID_REFRESH_ORDER message queries
 * the order, and the answer schedules the next query while the order is still open. The stored
 * order id lets a later launch pick up an unfinished order through the same query listener.
 * Location gives one position at a time, and its address, taken from the location or found by
 * reverse geocoding, reaches the start field through mHandler.
 */
package com.ixmera.taxi.pass;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ixmera.taxi.pass.adapter.AdapterRecent;
import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.obj.Recent;
import com.ixmera.taxi.pass.parser.ParserDelOrder;
import com.ixmera.taxi.pass.parser.ParserOrder;
import com.ixmera.taxi.pass.parser.ParserSendOrder;
import com.ixmera.taxi.pass.utils.AdDownTask;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.pass.views.ZLeftMenuView;
import com.ixmera.taxi.pass.views.ZSetItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.sf.cyvilin.CyviLin;

/**
 * Passenger screen for ordering a taxi: the form for start, end and via addresses, the map with
 * the user's position and the driver's car, the status panel of the current order, a one-time ad
 * overlay and the side menu. All UI changes arrive on mHandler, and messages HD_ID_REFRESH_ORDER
 * (poll the order), HD_ID_AD_DOWN_OVER (show the ad), HD_ID_HIDE_AD (hide the ad) and
 * HD_ID_GET_GPS (fill the start address) are handled in handleMessage.
 */
public class MapActivity extends BaseActivity implements Handler.Callback, LocationSource, GeocodeSearch.OnGeocodeSearchListener, AMapLocationListener {

	/**
	 * Map taken once from mMapView in init; it stays null until then, so init sets the map up only
	 * the first time.
	 */
	private AMap mMap;
	/**
	 * Callback the map passed to activate; it is null after deactivate, and onLocationChanged
	 * ignores every location while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created in setUpMap and released in onDestroy; startLocation starts it and onLocationChanged
	 * stops it after the first usable location.
	 */
	private AMapLocationClient mLocationClient;

	/**
	 * Checked together in requestPermissions; if any one is missing, all three are requested in a
	 * single call.
	 */
	String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private Handler mHandler;
	/**
	 * Order being followed, or null when none is active. Whether it is null decides if a query
	 * result counts as a restore, if a location may fill the start field, and if a pending refresh
	 * does anything.
	 */
	private Order mOrder;

	/**
	 * Created on the first send and reused for later ones; mSendFinishListener dismisses it once
	 * the answer arrives.
	 */
	private ProgressDialog mWaitDialog;

	private TextView mTitle;
	private TextView mSendSelect;
	private TextView mDelTitle;
	private View mBack;
	private Button mLoc;

	private EditText mAddrStart;
	private EditText mAddrEnd;
	private EditText mAddrPass;
	private EditText mOther;
	private EditText mTel;

	private Button mCh1;
	private Button mCh2;
	private Button mCh3;
	private View mMic1;
	private View mMic2;
	private View mMic3;

	private Button mSend;
	private View mRedBtn;
	private View mGreenBtn;
	private View mRecordBtn;
	private View mAdviceBtn;

	private TextView mRedTxt;
	private TextView mGreenTxt;
	private TextView mRecordTxt;
	private TextView mAdviceTxt;

	private View mRootLayout;
	private View mRecentLayout;
	private ListView mRecent;
	private View mDelLayout;

	private View mSelectLayout;
	private Button mSend85;
	private Button mSend100;
	private Button mPriceClose;

	private View mDriverLayout;
	private View mDriverIcon;
	private View mDriverResend;
	private View mDriverBtn;
	private View mDriverCall;
	private TextView mDriverInfo;

	private Button mDelYes;
	private Button mDelNo;

	private View mSendMask;

	private View mAdLayout;
	private ImageView mAdImgView;
	private VideoView mAdVideoView;
	private Button mAdClose;
	private Button mAdGo;

	private ZSetItem mSetLang;
	private ZSetItem mSetAd;
	private ZSetItem mSetVer;
	private ZSetItem mSetRule;
	private ScrollView mContentScroll;

	private MapView mMapView;
	private Marker marker; // 小车

	private AdapterRecent mAdapterRecent;
	private ZLeftMenuView mLeftMenuView;

	/**
	 * Set when the ad overlay has been shown, so showAd shows an ad at most once for each activity
	 * instance.
	 */
	private boolean mHasShowAd;

	/**
	 * Position from the last accepted location; while it is null, updateUI draws the car without a
	 * distance title.
	 */
	private LatLng mMyLatLng;

	/**
	 * Used both for the regular poll and for the retry after a failed poll.
	 */
	private static final int REFRESH_SPAN = 5 * 1000;// 刷新状态时间间隔

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_map);

		// Created with this activity as callback, so every message sent to it lands in
		// handleMessage.
		mHandler = new Handler(this);
		mLeftMenuView = (ZLeftMenuView) findViewById(R.id.act_map_leftmenuview);

		mBack = findViewById(R.id.act_map_content_back);
		mSendMask = findViewById(R.id.act_map_content_send_mask);
		mTitle = (TextView) findViewById(R.id.act_map_content_title);
		mSendSelect = (TextView) findViewById(R.id.act_map_content_select_title);
		mDelTitle = (TextView) findViewById(R.id.act_map_content_del_title);
		mAddrStart = (EditText) findViewById(R.id.act_map_content_addr_start);
		mAddrEnd = (EditText) findViewById(R.id.act_map_content_addr_end);
		mAddrPass = (EditText) findViewById(R.id.act_map_content_addr_pass);
		mOther = (EditText) findViewById(R.id.act_map_content_other);
		mTel = (EditText) findViewById(R.id.act_map_content_tel);
		mLoc = (Button) findViewById(R.id.act_map_content_map_loc);
		mCh1 = (Button) findViewById(R.id.act_map_content_ch_1);
		mCh2 = (Button) findViewById(R.id.act_map_content_ch_2);
		mCh3 = (Button) findViewById(R.id.act_map_content_ch_3);
		mMic1 = findViewById(R.id.act_map_content_mic_1);
		mMic2 = findViewById(R.id.act_map_content_mic_2);
		mMic3 = findViewById(R.id.act_map_content_mic_3);
		mSend = (Button) findViewById(R.id.act_map_content_send);
		mRedBtn = findViewById(R.id.act_map_content_red);
		mGreenBtn = findViewById(R.id.act_map_content_green);
		mRecordBtn = findViewById(R.id.act_map_content_record);
		mAdviceBtn = findViewById(R.id.act_map_content_advice);
		mRedTxt = (TextView) findViewById(R.id.act_map_content_red_txt);
		mGreenTxt = (TextView) findViewById(R.id.act_map_content_green_txt);
		mRecordTxt = (TextView) findViewById(R.id.act_map_content_record_txt);
		mAdviceTxt = (TextView) findViewById(R.id.act_map_content_advice_txt);
		mRootLayout = findViewById(R.id.act_map_content_layout);
		mRecentLayout = findViewById(R.id.act_map_content_recent_layout);
		mRecent = (ListView) findViewById(R.id.act_map_content_recent);
		mSelectLayout = findViewById(R.id.act_map_content_select_layout);
		mDriverLayout = findViewById(R.id.act_map_content_driver_layout);
		mDelLayout = findViewById(R.id.act_map_content_del_layout);

		mSend85 = (Button) findViewById(R.id.act_map_content_select_85);
		mSend100 = (Button) findViewById(R.id.act_map_content_select_100);
		mPriceClose = (Button) findViewById(R.id.act_map_content_select_close);

		mDriverIcon = findViewById(R.id.act_map_content_driver_icon);
		mDriverResend = findViewById(R.id.act_map_content_driver_resend);
		mDriverBtn = findViewById(R.id.act_map_content_driver_btn);
		mDriverCall = findViewById(R.id.act_map_content_driver_call);
		mDriverInfo = (TextView) findViewById(R.id.act_map_content_driver_info);

		mDelYes = (Button) findViewById(R.id.act_map_content_del_yes);
		mDelNo = (Button) findViewById(R.id.act_map_content_del_no);

		mAdLayout = findViewById(R.id.act_map_content_ad_layout);
		mAdImgView = (ImageView) findViewById(R.id.act_map_content_ad_img);
		mAdVideoView = (VideoView) findViewById(R.id.act_map_content_ad);
		mAdClose = (Button) findViewById(R.id.act_map_content_ad_close);
		mAdGo = (Button) findViewById(R.id.act_map_content_ad_go);

		mSetLang = (ZSetItem) findViewById(R.id.act_map_menu_lang);
		mSetAd = (ZSetItem) findViewById(R.id.act_map_menu_ad);
		mSetVer = (ZSetItem) findViewById(R.id.act_map_menu_ver);
		mSetRule = (ZSetItem) findViewById(R.id.act_map_menu_rule);
		mContentScroll = (ScrollView) findViewById(R.id.act_map_content_scroll);
		
		mMapView = (MapView) findViewById(R.id.act_map_content_mapview);
		((com.ixmera.taxi.pass.views.MapView)mMapView).mScrollView = mContentScroll;

		mBack.setOnClickListener(mClickListener);
		mLoc.setOnClickListener(mClickListener);
		mCh1.setOnClickListener(mClickListener);
		mCh2.setOnClickListener(mClickListener);
		mCh3.setOnClickListener(mClickListener);
		mMic1.setOnClickListener(mClickListener);
		mMic2.setOnClickListener(mClickListener);
		mMic3.setOnClickListener(mClickListener);
		mSend.setOnClickListener(mClickListener);
		mRedBtn.setOnClickListener(mClickListener);
		mGreenBtn.setOnClickListener(mClickListener);
		mRecordBtn.setOnClickListener(mClickListener);
		mAdviceBtn.setOnClickListener(mClickListener);
		mAdClose.setOnClickListener(mClickListener);
		mAdGo.setOnClickListener(mClickListener);
		mSend85.setOnClickListener(mClickListener);
		mSend100.setOnClickListener(mClickListener);
		mPriceClose.setOnClickListener(mClickListener);
		mDriverResend.setOnClickListener(mClickListener);
		mDriverBtn.setOnClickListener(mClickListener);
		mDriverCall.setOnClickListener(mClickListener);
		mDelYes.setOnClickListener(mClickListener);
		mDelNo.setOnClickListener(mClickListener);
		mSetLang.setOnClickListener(mClickListener);
		mSetAd.setOnClickListener(mClickListener);
		mSetVer.setOnClickListener(mClickListener);
		mSetRule.setOnClickListener(mClickListener);

		mRootLayout.setOnClickListener(mClickListener);
		mRecentLayout.setOnClickListener(mClickListener);

		mAddrPass.setOnEditorActionListener(mActionListener);

		mAdVideoView.setOnTouchListener(mTouchListener);
		mAdVideoView.setOnCompletionListener(mCompletionListener);
		mAdVideoView.setOnErrorListener(mErrorListener);

		mAdapterRecent = new AdapterRecent(this);
		mRecent.setAdapter(mAdapterRecent);
		mRecent.setOnItemClickListener(mItemClickListener);

		// A stored value of 0 or less means no number yet; sendOk stores the phone of each order
		// that was sent.
		int tel = MyPreference.getInt("my_tel", 0);
		if (tel > 0) {
			mTel.setText("" + tel);
		}

		// Area 0 selects the red button; it is the value used until some send stores another.
		int area = MyPreference.getInt("last_area", 0);
		changeArea(area);

		// Start address passed in by the launching Intent under "addr"; any exception while
		// reading it is ignored.
		try {
			Intent i = getIntent();
			String addr = i.getStringExtra("addr");
			mAddrStart.setText(addr);
		} catch (Exception e) {
			
		}

		new AdDownTask(Util.mAds, mHandler, this).start();

		// The ad is shown 200 ms after creation.
		mHandler.sendEmptyMessageDelayed(Util.HD_ID_AD_DOWN_OVER, 200);

		mTitle.setText("TAXI");

		// Runs before init(), which asks this view for its map.
		mMapView.onCreate(savedInstanceState);

		init();

		// 上一个订单还未结束,查询其状态
		int orderId = MyPreference.getInt("my_order_id", 0);
		// The query answer arrives while mOrder is still null, so mRefreshFinishListener treats it
		// as a restore.
		if (orderId > 0) {
			ParserOrder parser = new ParserOrder();
			parser.setInfo(orderId);
			new TaskBase(parser, mRefreshFinishListener).execute();
		}
		// The location client was already started inside init, whatever the permission answer
		// turns out to be.
		requestPermissions();
	}

	  @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    }
	    /**
	     * Asks for all entries of permissions under request code 1 when at least one is not
	     * granted, and returns without asking when all are.
	     */
	    private void requestPermissions() {
	        boolean isAllGranted = true;
	        // 判断是否所有的权限都已经授予了
	        for (String permission : permissions) {
	            if (ActivityCompat.checkSelfPermission(this, permission)
	                    != PackageManager.PERMISSION_GRANTED) {
	                isAllGranted = false;
	            }
	        }

	        if (isAllGranted) {
	            // 所有的权限都已授予
	            return;
	        }
	        // 请求权限方法
	        ActivityCompat.requestPermissions(this,permissions, 1);
	    }

	private void init() {
		if (mMap == null) {
			mMap = mMapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.pos));// 设置小蓝点的图标
		// Anchors the icon near its bottom middle, so the icon's tip sits on the position.
		myLocationStyle.anchor(0.5f, 0.94f);
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
		mMap.setMyLocationStyle(myLocationStyle);
		mMap.setMyLocationRotateAngle(180);// 表示方位改变，小蓝点需要变换的角度
		mMap.setLocationSource(this);// 设置定位监听
		mMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		mMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		// Camera starts at a fixed point at zoom 17 and stays there until something else moves it.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.44190143, 114.02739465), 17));

		UiSettings uiSettings = mMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);

		mLocationClient = new AMapLocationClient(getApplicationContext());
		mLocationClient.setLocationListener(this);
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		option.setNeedAddress(true);
		option.setWifiActiveScan(true);
		option.setMockEnable(false);
		// A location every 2 s is requested, but onLocationChanged stops the client after the
		// first usable one, so each startLocation yields a single position.
		option.setInterval(1000 * 2);
		mLocationClient.setLocationOption(option);

		startLocation();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Clears mListener, so a location that arrives late is dropped by onLocationChanged.
		deactivate();
		mLocationClient.onDestroy();
		mLocationClient = null;
		// Stops the polling loop; otherwise a pending refresh could start a query after the screen
		// is gone.
		mHandler.removeMessages(Util.HD_ID_REFRESH_ORDER);
	}

	/**
	 * Single listener for all clickable views, dispatching on the view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.act_map_content_back) {
				hideKeyBoard();
				mLeftMenuView.showMenu();
			} else if (id == R.id.act_map_content_map_loc) {
				startLocation();
			} else if (id == R.id.act_map_content_mic_1 || id == R.id.act_map_content_mic_2 || id == R.id.act_map_content_mic_3) {
				// 显示最近的地址
				if (mAdapterRecent.mRecents != null && mAdapterRecent.mRecents.size() > 0) {
					mRecentLayout.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.act_map_content_ch_1) {
				changeCh(1);
			} else if (id == R.id.act_map_content_ch_2) {
				changeCh(2);
			} else if (id == R.id.act_map_content_ch_3) {
				changeCh(3);
			} else if (id == R.id.act_map_content_send) {
				// With Util.mBaseOpt set, the order goes out at once with price 0; otherwise the
				// price panel opens, and its two buttons send 0 or 2.
				if (Util.mBaseOpt != null) {
					// Send is disabled before the form is checked; send re-enables it on each
					// failed check, and mSendFinishListener re-enables it after the answer.
					disableBtn();
					send(0);
				} else {
					mSelectLayout.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.act_map_content_select_100) {
				disableBtn();
				send(0);
			} else if (id == R.id.act_map_content_select_85) {
				disableBtn();
				send(2);
			} else if (id == R.id.act_map_content_red) {
				changeArea(0);
			} else if (id == R.id.act_map_content_select_close) {
				mSelectLayout.setVisibility(View.GONE);
			} else if (id == R.id.act_map_content_green) {
				changeArea(1);
			} else if (id == R.id.act_map_content_layout || id == R.id.act_map_content_recent_layout) {
				mRecentLayout.setVisibility(View.GONE);
			} else if (id == R.id.act_map_content_ad_close) {
				hideAd(true);
			} else if (id == R.id.act_map_content_ad_go) {
				// Acts on the ad at Util.mAdIndex, the same index showAd used to pick the
				// displayed ad.
				Util.mAds.get(Util.mAdIndex).click(MapActivity.this);
			} else if (id == R.id.act_map_content_record) {
				Intent i = new Intent(MapActivity.this, OrdersActivity.class);
				startActivity(i);
			} else if (id == R.id.act_map_content_advice) {
				if (Util.mBaseOpt != null) {
					Util.sendMail(MapActivity.this, "feedback@support.example", Util.getLanguageString("me_btn2_"), null);
				} else {
					Util.sendMail(MapActivity.this, "advice@support.example", Util.getLanguageString("me_btn2_"), null);
				}
			} else if (id == R.id.act_map_menu_lang) {
				showLangDialog();
			} else if (id == R.id.act_map_menu_ad) {
				if (Util.mAds == null || Util.mAds.size() == 0) {
					Util.ShowToast(MapActivity.this, Util.getLanguageString("me_no_ads_"));
				} else {
					Intent i = new Intent(MapActivity.this, AdActivity.class);
					startActivity(i);
				}
			} else if (id == R.id.act_map_menu_ver) {
				showVersionInfo();
			} else if (id == R.id.act_map_menu_rule) {
				if (MyPreference.getLanguage().equals(MyPreference.LANG_HK)) {
					new AlertDialog.Builder(MapActivity.this).setMessage("1、註冊成為會員\n"
							+ "本系統屬於會員制，先要成功註冊成為會員才能使用。\n" + "\n" + "2、註冊條款的接受\n" + "一旦會員在註冊頁面點擊\"發送信息\"後，這就表示會員已經閱讀並且同意與本台達成協議，並接受所有的註冊條款。\n" + "\n"
							+ "3、會員帳號、密碼及安全\n"
							+ "1)本公司會員帳號取用發送短信的方式註冊。會員有義務保證密碼及帳號的安全。會員應對利用該密碼及帳號所進行的一切活動負全部責任，無論系公開還是私下傳送、均由該會員承擔責任。"
							+ "2)由於會員使用不當導致帳號、密碼泄漏，進而導致其資料、信息泄漏的，由會員承擔其不利後果，本公司不會承擔責任。"
							+ "3)本公司承諾未經會員授權不會任意公開、編輯或透露會員的任何信息(除了用戶授權或相應的法律及程序要求外)。" + "\n\n" + "4、免責條款\n"
							+ "1)本公司不擔保其提供的服務一定能滿足會員的要求和期望，也不擔保服務不會中斷，對服務的及時性、安全性、出錯發生都不作擔保。"
							+ "2)對於本公司提供的各種廣告訊息、鏈接、資訊等，本公司不保證其内容的準確性、合法性或可靠性，相關責任由廣告商承擔。"
							+ "3)對所有會員自發組織的活動、自發成立的組織，本公司一律不會負責。\n\n"
							+ "5、最終決策權和修改權\n"
							+ "本公司註冊條款的最終決策權和修改權歸本公司所有。").setTitle("註冊條款")
							.setPositiveButton("確定", null).show();
				} else {
					new AlertDialog.Builder(MapActivity.this).setMessage("1、註冊成為會員\n本系統屬於會員制，先要成功註冊成為會員才能使用。\n\n2、註冊條款的接受\n"
							+ "一旦會員在註冊頁面點擊\"發送信息\"後，這就表示會員已經閱讀並且同意與本台達成協議，並接受所有的註冊條款。\n\n" + "3、會員帳號、密碼及安全\n"
							+ "1)本公司會員帳號取用發送短信的方式註冊。會員有義務保證密碼及帳號的安全。會員應對利用該密碼及帳號所進行的一切活動負全部責任，無論系公開還是私下傳送、均由該會員承擔責任。"
							+ "2)由於會員使用不當導致帳號、密碼泄漏，進而導致其資料、信息泄漏的，由會員承擔其不利後果，本公司不會承擔責任。"
							+ "3)本公司承諾未經會員授權不會任意公開、編輯或透露會員的任何信息(除了用戶授權或相應的法律及程序要求外)。" + "\n\n" + "4、免責條款\n"
							+ "1)本公司不擔保其提供的服務一定能滿足會員的要求和期望，也不擔保服務不會中斷，對服務的及時性、安全性、出錯發生都不作擔保。"
							+ "2)對於本公司提供的各種廣告訊息、鏈接、資訊等，本公司不保證其内容的準確性、合法性或可靠性，相關責任由廣告商承擔。"
							+ "3)對所有會員自發組織的活動、自發成立的組織，本公司一律不會負責。\n\n"
							+ "5、最終決策權和修改權\n"
							+ "本公司註冊條款的最終決策權和修改權歸本公司所有。").setTitle("Registratio term")
							.setPositiveButton("OK", null).show();
				}
			} else if (id == R.id.act_map_content_driver_resend) {
				// Resend is visible only in the STATE_NO_CAR branch of updateUI. A copy of the
				// order is sent, so mOrder is unchanged until sendOk replaces it with the returned
				// order; mSendFinishListener re-enables the button.
				v.setEnabled(false);
				ParserSendOrder parser = new ParserSendOrder();
				Order order = new Order();
				order.copy(mOrder);
				parser.setInfo(order);
				new TaskBase(parser, mSendFinishListener).execute();
			} else if (id == R.id.act_map_content_driver_btn) {
				// While the order waits, this button asks to confirm the cancel. In every other
				// state it closes the panel, clears the form and mOrder, and requests a new
				// location so the start field can be filled again.
				if (mOrder.mState == Order.STATE_WAIT) {
					mDelLayout.setVisibility(View.VISIBLE);
				} else {
					mDriverLayout.setVisibility(View.GONE);
					mSendMask.setVisibility(View.GONE);
					clear();
					enableBtn();
					startLocation();
				}
			} else if (id == R.id.act_map_content_driver_call) {
				Util.call(MapActivity.this, mOrder.mGeterTel);
			} else if (id == R.id.act_map_content_del_yes) {
				// The driver button stays disabled until mDelFinishListener runs.
				mDriverBtn.setEnabled(false);
				mDelLayout.setVisibility(View.GONE);
				ParserDelOrder parser = new ParserDelOrder();
				parser.setInfo(mOrder);
				new TaskBase(parser, mDelFinishListener).execute();
			} else if (id == R.id.act_map_content_del_no) {
				mDelLayout.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The map passes in its listener for the location layer; onLocationChanged forwards
		// accepted positions to it.
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Locations are dropped while the layer is inactive, on any non-zero error code, and when
		// latitude or longitude is below 0.1, which also rejects a 0,0 position.
		if (mListener == null || amapLocation == null) {
			return;
		}
		if (amapLocation.getErrorCode() != 0) {
			return;
		}
		if (amapLocation.getLatitude() < 0.1 || amapLocation.getLongitude() < 0.1) {
			return;
		}

		mListener.onLocationChanged(amapLocation);
		// Stopping here makes each startLocation a single request; the locate button is shown
		// again so the user can ask for another.
		mLocationClient.stopLocation();

		mLoc.setVisibility(View.VISIBLE);
		mMyLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

		String provider = amapLocation.getProvider();
		// For provider "lbs" the address delivered with the location is used, because the option
		// asks for addresses; any other provider is reverse-geocoded within 200 m, and the answer
		// arrives in onRegeocodeSearched.
		if (provider.equals("lbs")) {
			getAddr(amapLocation);
		} else {
			LatLonPoint point = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
			GeocodeSearch geocodeSearch = new GeocodeSearch(MapActivity.this);
			geocodeSearch.setOnGeocodeSearchListener(MapActivity.this);
			RegeocodeQuery query = new RegeocodeQuery(point, 200, "autonavi");
			geocodeSearch.getFromLocationAsyn(query);
		}

	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only AMapException.CODE_AMAP_SUCCESS (1000) is treated as success. Any other code leaves
		// the start field as it is.
		if (rCode != AMapException.CODE_AMAP_SUCCESS) {
			return;
		}
		getAddr(result);
	}

	// 获取状态及小车
	private TaskBase.OnTaskFinishListener mRefreshFinishListener = new TaskBase.OnTaskFinishListener() {

		// Serves both the startup restore, where mOrder is null, and each regular poll, where
		// mOrder is set.
		@Override
		public void onFinish(int errorCode, boolean isCancel, TaskBase.Parser parser) {
			// On failure a restore gives up and forgets the stored id, while a running poll tries
			// again after REFRESH_SPAN.
			if (errorCode != 0) {
				if (mOrder == null) {
					MyPreference.putInt("my_order_id", 0);
				} else {
					mHandler.sendEmptyMessageDelayed(Util.HD_ID_REFRESH_ORDER, REFRESH_SPAN);
				}
				return;
			}
			ParserOrder p = (ParserOrder) parser;
			Order order = p.mOrder;

			// Restore case: a stored order in any state other than waiting or unfinished is
			// treated as over, so its id is cleared and nothing is shown.
			if (mOrder == null) {
				if (order.mState != Order.STATE_WAIT && order.mState != Order.STATE_NO_FINISH) {
					MyPreference.putInt("my_order_id", 0);
					return;
				}
				mSendMask.setVisibility(View.VISIBLE);
				mDriverLayout.setVisibility(View.VISIBLE);
				disableBtn();
			}
			mOrder = order;
			updateUI();

			// Polling continues only while the order is waiting or unfinished; any other state
			// ends the loop and clears the stored id, so the next launch does not restore it.
			if (mOrder.mState == Order.STATE_WAIT || mOrder.mState == Order.STATE_NO_FINISH) {
				mHandler.sendEmptyMessageDelayed(Util.HD_ID_REFRESH_ORDER, REFRESH_SPAN);
			} else {
				MyPreference.putInt("my_order_id", 0);
				// 订单完成
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code is the id given to speak, and setAddr uses it to pick the field: 100
		// start, 101 end, anything else the via field. Only the first recognition result is used.
		if (RESULT_OK == resultCode) {
			ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
			if (results.size() == 0) {// 没识别出结果
				Util.ShowToast(this, Util.getLanguageString("send_respeak_"));
				return;
			} else {
				setAddr(requestCode, results.get(0));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 发送成功
	private TaskBase.OnTaskFinishListener mSendFinishListener = new TaskBase.OnTaskFinishListener() {

		@Override
		public void onFinish(int errorCode, boolean isCancel, TaskBase.Parser parser) {
			// The dialog and buttons are restored on every outcome, including failure, before the
			// error code is checked.
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}
			mDriverResend.setEnabled(true);
			enableBtn();
			if (errorCode != 0) {
				Util.ShowToast(MapActivity.this, Util.getLanguageString("send_order_fail_"));
				return;
			}
			ParserSendOrder p = (ParserSendOrder) parser;
			Order order = p.mOrder;
			sendOk(order);
			mContentScroll.scrollTo(0, 0);
		}
	};

	// 删除后台订单
	private TaskBase.OnTaskFinishListener mDelFinishListener = new TaskBase.OnTaskFinishListener() {

		@Override
		public void onFinish(int errorCode, boolean isCancel, TaskBase.Parser parser) {
			mDriverBtn.setEnabled(true);
			// A failed or cancelled delete leaves the order unchanged; on success the state
			// becomes STATE_DEL locally and the panel is redrawn without waiting for the next
			// poll.
			if (errorCode != 0 || isCancel) {
				return;
			}
			mOrder.mState = Order.STATE_DEL;
			updateUI();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes one layer at a time: menu, then recent list, then price panel, then delete
		// confirmation. While the ad is visible, back is swallowed, so the ad leaves only by its
		// close button, the 60000 ms timeout or a playback error.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLeftMenuView.menuIsShow()) {
				mLeftMenuView.hideMenu();
				return true;
			}

			if (mRecentLayout.getVisibility() == View.VISIBLE) {
				mRecentLayout.setVisibility(View.GONE);
				return true;
			}

			if (mAdLayout.getVisibility() == View.VISIBLE) {
				return true;
			}

			if (mSelectLayout.getVisibility() == View.VISIBLE) {
				mSelectLayout.setVisibility(View.GONE);
				return true;
			}

			if (mDelLayout.getVisibility() == View.VISIBLE) {
				mDelLayout.setVisibility(View.GONE);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case Util.HD_ID_AD_DOWN_OVER:
				showAd();
				break;

			case Util.HD_ID_HIDE_AD:
				hideAd(true);
				break;

			// A located address fills the start field only while no order is active, so it cannot
			// overwrite the form of an order being followed.
			case Util.HD_ID_GET_GPS:
				if (mOrder == null) {
					mAddrStart.setText(msg.obj.toString());
				}
				break;
			case Util.HD_ID_REFRESH_ORDER:
				// After clear() mOrder is null, so a refresh that is still pending does nothing
				// and the loop ends there.
				if (mOrder != null) {
					ParserOrder parser = new ParserOrder();
					parser.setInfo(mOrder.mId);
					new TaskBase(parser, mRefreshFinishListener).execute();
				}
				break;
		}
		// Every message is reported as handled, including unknown ones.
		return true;
	}

	// 一些东西改语言
	@Override
	public void changeLanguage() {
		mSendSelect.setText(Util.getLanguageStringId("send_send_select_"));
		mAddrStart.setHint(Util.getLanguageStringId("send_addr_start_"));
		mAddrEnd.setHint(Util.getLanguageStringId("send_addr_end_"));
		mAddrPass.setHint(Util.getLanguageStringId("send_addr_pass_"));
		mOther.setHint(Util.getLanguageStringId("send_other_"));
		mTel.setHint(Util.getLanguageStringId("send_tel_"));
		mSend85.setText(Util.getLanguageStringId("send_send_85_"));
		mSend100.setText(Util.getLanguageStringId("send_send_100_"));
		mRedTxt.setText(Util.getLanguageStringId("send_red_"));
		mGreenTxt.setText(Util.getLanguageStringId("send_green_"));
		mRecordTxt.setText(Util.getLanguageStringId("me_btn1_"));
		mAdviceTxt.setText(Util.getLanguageStringId("me_btn2_"));
		mDelTitle.setText(Util.getLanguageStringId("send_del_title_"));
		mDelYes.setText(Util.getLanguageStringId("send_del_yes_"));
		mDelNo.setText(Util.getLanguageStringId("send_del_no_"));

		// The localized text is HTML with colour spans: the first coloured part is sized 22 dp and
		// the second 10 dp. With fewer than two coloured spans, the text is set without sizes.
		SpannableStringBuilder ch1 = (SpannableStringBuilder) Html.fromHtml(Util.getLanguageString("send_ch_1_"));
		ForegroundColorSpan[] spans = ch1.getSpans(0, ch1.length(), ForegroundColorSpan.class);
		if (spans.length >= 2) {
			ch1.setSpan(new AbsoluteSizeSpan(22, true), ch1.getSpanStart(spans[0]), ch1.getSpanEnd(spans[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ch1.setSpan(new AbsoluteSizeSpan(10, true), ch1.getSpanStart(spans[1]), ch1.getSpanEnd(spans[1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mCh1.setText(ch1);

		SpannableStringBuilder ch2 = (SpannableStringBuilder) Html.fromHtml(Util.getLanguageString("send_ch_2_"));
		spans = ch2.getSpans(0, ch2.length(), ForegroundColorSpan.class);
		if (spans.length >= 2) {
			ch2.setSpan(new AbsoluteSizeSpan(22, true), ch2.getSpanStart(spans[0]), ch2.getSpanEnd(spans[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ch2.setSpan(new AbsoluteSizeSpan(10, true), ch2.getSpanStart(spans[1]), ch2.getSpanEnd(spans[1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mCh2.setText(ch2);

		SpannableStringBuilder ch3 = (SpannableStringBuilder) Html.fromHtml(Util.getLanguageString("send_ch_3_"));
		spans = ch3.getSpans(0, ch3.length(), ForegroundColorSpan.class);
		if (spans.length >= 2) {
			ch3.setSpan(new AbsoluteSizeSpan(22, true), ch3.getSpanStart(spans[0]), ch3.getSpanEnd(spans[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ch3.setSpan(new AbsoluteSizeSpan(10, true), ch3.getSpanStart(spans[1]), ch3.getSpanEnd(spans[1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mCh3.setText(ch3);

		mSetLang.setText(Util.getLanguageString("me_btn3_"));
		mSetAd.setText(Util.getLanguageString("me_ad_"));
		mSetVer.setText(Util.getLanguageString("me_btn4_"));
		mSetRule.setText(Util.getLanguageString("login_note3_"));

		if (Util.mBaseOpt != null) {
			Util.mBaseOpt.doOpt(MapActivity.this, 1);
		}
	}

	/**
	 * Hides the locate button; onLocationChanged shows it again once it accepts a location.
	 */
	private void startLocation() {
		mLoc.setVisibility(View.GONE);
		mLocationClient.startLocation();
	}

	private void hideKeyBoard() {
		// Any exception is ignored, such as when no view has focus.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	private void getAddr(AMapLocation loc) {
		String addr = loc.getAddress();
		if (addr == null || addr.length() == 0) {
			return;
		}
		// Drops the part before the district. For example, address "ProvCityDistStreet" with
		// district "Dist" becomes "DistStreet". An index of 0, or -1 when the district is not
		// found, keeps the text whole.
		int index = addr.indexOf(loc.getDistrict());
		if (index > 0) {
			addr = addr.substring(index);
		}
		sendAddMsg(addr);
	}

	private void getAddr(RegeocodeResult result) {
		RegeocodeAddress addr = result.getRegeocodeAddress();
		// District, township and neighbourhood are joined with no separator.
		String str = addr.getDistrict() + addr.getTownship() + addr.getNeighborhood();
		sendAddMsg(str);
	}

	/**
	 * Converts to Traditional Chinese and hands off to handleMessage (HD_ID_GET_GPS), which decides
	 * whether the field may be changed.
	 */
	private void sendAddMsg(String str) {
		Message msg = new Message();
		msg.what = Util.HD_ID_GET_GPS;
		msg.obj = CyviLin.simpToTrad(str);
		mHandler.sendMessage(msg);
	}

	/**
	 * Resets everything tied to an order; setting mOrder to null also ends the refresh loop and
	 * lets a location fill the start field again.
	 */
	private void clear() {
		mOrder = null;
		mAddrStart.setText(null);
		mAddrEnd.setText(null);
		mAddrPass.setText(null);
		mOther.setText(null);
		// changeCh(0) always leaves no tunnel selected: if 0 was already selected the toggle sets
		// 0, and otherwise 0 is assigned directly.
		changeCh(0);
		// Area returns to the one stored by the last successful send.
		changeArea(MyPreference.getInt("last_area", 0));
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	/**
	 * Writes an address into the field chosen by id: 100 start, 101 end, any other value the via
	 * field.
	 */
	public void setAddr(int id, String addr) {
		if (id == 100) {
			mAddrStart.setText(addr);
		} else if (id == 101) {
			mAddrEnd.setText(addr);
		} else {
			mAddrPass.setText(addr);
		}

	}

	// 发送成功，刷新状态并记录地址到历史
	private void sendOk(Order order) {
		mOrder = order;
		mHandler.sendEmptyMessageDelayed(Util.HD_ID_REFRESH_ORDER, REFRESH_SPAN);

		// These values let onCreate prefill the phone and area and restore this order after a
		// relaunch.
		MyPreference.putInt("my_tel", mOrder.mTel);
		MyPreference.putInt("last_area", mOrder.mArea);
		MyPreference.putInt("my_order_id", mOrder.mId);

		mSendMask.setVisibility(View.VISIBLE);
		mDriverLayout.setVisibility(View.VISIBLE);
		disableBtn();
		updateUI();

		Recent recent = new Recent();
		recent.mAddrStart = mOrder.mAddrStart;
		recent.mAddrEnd = mOrder.mAddrEnd;
		recent.mAddrPass = mOrder.mAddrPass;

		// Recent routes are kept newest first, at most 5, with no duplicates by isEqual. A
		// duplicate returns early, so the list is neither reordered nor saved to file.
		int size = mAdapterRecent.mRecents.size();
		for (int i = 0; i < size; i++) {
			if (mAdapterRecent.mRecents.get(i).isEqual(recent)) {
				return;
			}
		}
		mAdapterRecent.mRecents.add(0, recent);
		if (mAdapterRecent.mRecents.size() > 5) {
			mAdapterRecent.mRecents.removeLast();
		}

		Util.saveFile(mAdapterRecent.mRecents, Util.PATH_ADDR_LAST);
	}

	/**
	 * Starts speech recognition with id as the request code, so onActivityResult can route the
	 * text through setAddr; if starting it throws, a toast reports it.
	 */
	public void speak(int id) {
		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.MAX_RESULTS", "1");// 只需要返回一个最优结果
			startActivityForResult(intent, id);
		} catch (Exception e) {
			e.printStackTrace();
			Util.ShowToast(MapActivity.this, Util.getLanguageString("send_no_device_"));
		}
	}

	/**
	 * Selected tunnel button: 0 for none, 1 to 3 for mCh1 to mCh3. send copies only values 1 to 3
	 * into the order.
	 */
	private int mSelectCh = 0;

	/**
	 * Clicking the selected button again clears the choice: 2 then 2 gives 0, while 2 then 3 gives
	 * 3. All backgrounds are reset first, so at most one button shows the check.
	 */
	private void changeCh(int ch) {
		if (mSelectCh == ch) {
			mSelectCh = 0;
		} else {
			mSelectCh = ch;
		}

		mCh1.setBackgroundResource(R.drawable.send_ch_1);
		mCh2.setBackgroundResource(R.drawable.send_ch_2);
		mCh3.setBackgroundResource(R.drawable.send_ch_3);
		switch (mSelectCh) {
			case 1:
				mCh1.setBackgroundResource(R.drawable.send_ch_check);
				break;
			case 2:
				mCh2.setBackgroundResource(R.drawable.send_ch_check);
				break;
			case 3:
				mCh3.setBackgroundResource(R.drawable.send_ch_check);
				break;
		}
	}

	/**
	 * Area sent with the order; changeArea(1) highlights the green button, and any other value the
	 * red one.
	 */
	private int mSelectArea = 0;

	private void changeArea(int area) {
		mSelectArea = area;
		if (area == 1) {
			mRedBtn.setBackgroundResource(R.drawable.input_bg1);
			mGreenBtn.setBackgroundResource(R.drawable.send_ch_check);
		} else {
			mRedBtn.setBackgroundResource(R.drawable.send_ch_check);
			mGreenBtn.setBackgroundResource(R.drawable.input_bg1);
		}
	}

	private void disableBtn() {
		mSend.setEnabled(false);
	}

	/**
	 * Re-enables send and both driver-panel buttons, undoing disableBtn and the disables made by
	 * the resend and delete clicks.
	 */
	private void enableBtn() {
		mSend.setEnabled(true);
		mDriverBtn.setEnabled(true);
		mDriverResend.setEnabled(true);
	}

	/**
	 * Checks run in this order and stop at the first failure with a toast for that field: start
	 * empty, end empty, phone shorter than 8 characters, phone not parsing to a non-zero int. A
	 * number such as 9876543210 is beyond int range, fails to parse and is rejected like text.
	 */
	private void send(int price) {
		hideKeyBoard();
		mSelectLayout.setVisibility(View.GONE);

		String start = mAddrStart.getText().toString().trim();
		if (start.length() == 0) {
			Util.ShowToast(this, Util.getLanguageString("send_addr_start_"));
			enableBtn();
			return;
		}
		String end = mAddrEnd.getText().toString().trim();
		if (end.length() == 0) {
			Util.ShowToast(this, Util.getLanguageString("send_addr_end_"));
			enableBtn();
			return;
		}
		String telStr = mTel.getText().toString().trim();
		if (telStr.length() < 8) {
			Util.ShowToast(this, Util.getLanguageString("send_tel_"));
			enableBtn();
			return;
		}
		int tel = 0;
		try {
			tel = Integer.parseInt(telStr);
		} catch (NumberFormatException e) {
		}
		if (tel == 0) {
			Util.ShowToast(this, Util.getLanguageString("send_tel_"));
			enableBtn();
			return;
		}

		String pass = mAddrPass.getText().toString().trim();
		String other = mOther.getText().toString().trim();

		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setCanceledOnTouchOutside(false);
		}
		mWaitDialog.setMessage(Util.getLanguageString("send_notice_"));
		mWaitDialog.show();
		Order order = new Order();
		order.mPrice = price;
		order.mAddrStart = start;
		order.mAddrEnd = end;
		order.mTel = tel;
		// Via address and remarks are set on the order only when not empty.
		if (pass.length() > 0) {
			order.mAddrPass = pass;
		}
		if (other.length() > 0) {
			order.mOther = other;
		}
		// Tunnel is set on the order only for a selection of 1 to 3; with 0 the order keeps its
		// own value.
		if (mSelectCh >= 1 && mSelectCh <= 3) {
			order.mTunnel = mSelectCh;
		}
		order.mArea = mSelectArea;

		ParserSendOrder parser = new ParserSendOrder();
		parser.setInfo(order);
		new TaskBase(parser, mSendFinishListener).execute();

	}

	// 广告动画监听
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		// Runs at the end of both the in and the out animation. After showAd the layout is
		// visible, so a video ad starts only after it has slid in; after hideAd(true) the layout
		// is gone and the video is suspended.
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAdLayout.getVisibility() == View.VISIBLE) {
				if (mAdVideoView.getVisibility() == View.VISIBLE) {
					try {
						mAdVideoView.start();
					} catch (Exception e) {

					}
				}
			} else {
				try {
					mAdVideoView.suspend();
				} catch (Exception e) {

				}
			}
		}
	};

	// 播放广告
	private void showAd() {
		// Skips when there are no ads or one was already shown; the ad at Util.mAdIndex is used,
		// and its file must exist locally.
		if (Util.mAds == null || Util.mAds.size() == 0 || mHasShowAd) {
			return;
		}

		String path = Util.mAds.get(Util.mAdIndex).mPath;

		File file = new File(path);
		if (!file.exists()) {
			return;
		}

		// Type 1 is played as video and any other type is decoded as an image; the view that is
		// not used is hidden.
		if (Util.mAds.get(Util.mAdIndex).mType == 1) {
			mAdImgView.setVisibility(View.GONE);
			mAdVideoView.setVideoPath(path);
		} else {
			mAdVideoView.setVisibility(View.GONE);
			Bitmap data = null;
			try {
				data = BitmapFactory.decodeFile(path);
			} catch (Exception e) {
				return;
			}
			mAdImgView.setImageBitmap(data);
		}
		mAdLayout.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.ad_in);
		animation.setAnimationListener(mAnimationListener);
		mAdLayout.startAnimation(animation);

		mHasShowAd = true;
		// Hides itself after 60000 ms through HD_ID_HIDE_AD, unless it is closed earlier.
		mHandler.sendEmptyMessageDelayed(Util.HD_ID_HIDE_AD, 60000);
	}

	// 隐藏广告
	private void hideAd(boolean initiative) {
		// With initiative true the out animation plays, and its end suspends the video; with
		// false, used for playback errors, the ad simply disappears. Either way the pending
		// auto-hide is removed.
		if (mAdLayout.getVisibility() == View.GONE) {
			return;
		}
		mAdLayout.setVisibility(View.GONE);
		if (initiative) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.ad_out);
			animation.setAnimationListener(mAnimationListener);
			mAdLayout.startAnimation(animation);
		}

		mHandler.removeMessages(Util.HD_ID_HIDE_AD);
	}

	/**
	 * Any editor action in the via field moves focus to the remarks field and consumes the action.
	 */
	private TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			mOther.requestFocus();
			return true;
		}
	};

	/**
	 * Consumes every touch on the ad video, so the video view gets no touch events.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Loops the ad video by seeking to 0 and starting again.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
			mp.start();
		}
	};

	/**
	 * A playback error hides the ad without animation, and returning true marks the error as
	 * handled.
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			hideAd(false);
			return true;
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// Copies a recent route into the three address fields and closes the list; tunnel,
			// area and phone stay as they are.
			Recent r = mAdapterRecent.mRecents.get(i);
			mAddrStart.setText(r.mAddrStart);
			mAddrEnd.setText(r.mAddrEnd);
			mAddrPass.setText(r.mAddrPass);
			mRecentLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Position of the current language in R.array.language, or -1 if it is not found; mIndex holds
	 * the user's pick and stays -1 until one is made.
	 */
	private int mIndexOld;
	private int mIndex;

	private void showLangDialog() {
		mIndexOld = -1;
		mIndex = -1;
		final String[] langs = getResources().getStringArray(R.array.language);
		String nowLang = MyPreference.getLanguage();
		for (int i = 0; i < langs.length; i++) {
			if (langs[i].equals(nowLang)) {
				mIndexOld = i;
				break;
			}
		}
		// Labels come from R.array.language_name, while the codes are read at the same index from
		// R.array.language.
		AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(R.array.language_name, mIndexOld, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				mIndex = i;

			}
		}).create();

		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The language changes only when a pick was made, it differs from the current
				// language and MyPreference.setLanguage returns true.
				if (mIndex >= 0 && mIndex != mIndexOld) {
					if (MyPreference.setLanguage(langs[mIndex])) {
						setLanguage(langs[mIndex]);
					}
				}
			}
		});
		dialog.show();
	}

	// 显示版本信息
	private void showVersionInfo() {
		// Reads assets/version.txt line by line, joins the lines with <br> and shows the result as
		// HTML in a dialog; any exception is only logged.
		InputStream assetFile = null;
		try {
			assetFile = getResources().getAssets().open("version.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetFile));
			StringBuffer buffer = new StringBuffer();
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				buffer.append(line);
				buffer.append("<br>");
			}
			reader.close();

			// 显示
			String okBtn = Util.getLanguageString("btn_ok_");
			new AlertDialog.Builder(MapActivity.this).setMessage(Html.fromHtml(buffer.toString())).setPositiveButton(okBtn, null).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateUI() {
		// Maps the order state to the panel. Waiting shows a timer and the cancel button. No car
		// offers resend. Called or finished shows the driver's nickname (or name when there is
		// none) and plate, with a call button. Any other state shows the closing text.
		if (mOrder.mState == Order.STATE_WAIT) {
			mDriverIcon.setBackgroundResource(R.drawable.timer);
			mDriverInfo.setText(Util.getLanguageString("send_driver_info_"));
			mDriverBtn.setBackgroundResource(R.drawable.btn_cancel);
			mDriverResend.setVisibility(View.GONE);
			mDriverCall.setVisibility(View.GONE);
		} else if (mOrder.mState == Order.STATE_NO_CAR) {
			mDriverIcon.setBackgroundResource(R.drawable.timer);
			mDriverInfo.setText(Util.getLanguageString("send_ok_state_1_"));
			mDriverBtn.setBackgroundResource(R.drawable.btn_ok);
			mDriverResend.setVisibility(View.VISIBLE);
			mDriverCall.setVisibility(View.GONE);
		} else if (mOrder.mState == Order.STATE_HAS_CALL || mOrder.mState == Order.STATE_FINISH) {
			mDriverIcon.setBackgroundResource(R.drawable.driver);
			String name = mOrder.mGeterNick == null ? mOrder.mGeter : mOrder.mGeterNick;
			String driver = Util.getLanguageString("send_driver_") + "  " + name + "\n" + Util.getLanguageString("send_driver_plate_") + "  " + mOrder.mGeterPlateNo;
			mDriverInfo.setText(driver);
			mDriverBtn.setBackgroundResource(R.drawable.btn_ok);
			mDriverResend.setVisibility(View.GONE);
			mDriverCall.setVisibility(View.VISIBLE);
		} else {
			mDriverIcon.setBackgroundResource(R.drawable.timer);
			mDriverInfo.setText(Util.getLanguageString("send_ok_state_6_"));
			mDriverBtn.setBackgroundResource(R.drawable.btn_ok);
			mDriverResend.setVisibility(View.GONE);
			mDriverCall.setVisibility(View.GONE);
		}

		// The car is drawn only when both driver coordinates are above 0.1.
		if (mOrder.mGeterGpsLat > 0.1 && mOrder.mGeterGpsLng > 0.1) {
			LatLng latLng = new LatLng(mOrder.mGeterGpsLat, mOrder.mGeterGpsLng);

			String distanceStr = null;
			if (mMyLatLng != null) {
				// Straight-line distance in metres, truncated to an int: 152.9 becomes 152.
				int distance = (int) AMapUtils.calculateLineDistance(mMyLatLng, latLng);
				distanceStr = Util.getLanguageString("send_distance_") + "  " + distance + "M";
			}

			MarkerOptions options = new MarkerOptions().anchor(0.4f, 0.63f).icon(BitmapDescriptorFactory.fromResource(R.drawable.car)).draggable(false).position(latLng);
			if (distanceStr != null) {
				options.title(distanceStr);
				options.setInfoWindowOffset(-12, 0);
			}

			// The camera jumps to the car at zoom 14 only for the first marker; later updates
			// replace the marker without moving the camera, so the user's view is kept.
			if (marker == null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			} else {
				marker.remove();
			}

			marker = mMap.addMarker(options);
			if (distanceStr != null) {
				marker.showInfoWindow();
			}
		}

	}

}
