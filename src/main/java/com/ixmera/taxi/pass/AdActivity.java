/*
 * Shows the ads in Util.mAds as an endlessly looping pager with a dot indicator, and plays video
 * ads in a VideoView laid over it. MyLoopAdapter fills pages from three reusable views. Whenever a
 * page becomes primary, the adapter moves the indicator and tags the go button with that page's
 * AD, so a tap on go acts on the ad in view. A page's play button starts its video and hides the
 * indicator; stopVideo undoes this from the stop button, the back key or a player error.
 */
package com.ixmera.taxi.pass;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixmera.taxi.pass.obj.AD;
import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.pass.views.ZIndicateView;
import com.ixmera.taxi.pass.views.ZLoopAdapter;
import com.ixmera.taxi.pass.views.ZLoopPager;

import java.io.File;

public class AdActivity extends BaseActivity {
	private ZLoopPager mSwitcher;
	private ZIndicateView mIndicate;
	private VideoView mVideoView;
	private View mViewStop;
	private View mGo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ad);
		mSwitcher = (ZLoopPager) findViewById(R.id.act_ad_switcher);
		mIndicate = (ZIndicateView) findViewById(R.id.act_ad_indicate);
		mVideoView = (VideoView) findViewById(R.id.act_ad_video);
		mViewStop = findViewById(R.id.act_ad_stop);
		mGo = findViewById(R.id.act_ad_go);

		MyLoopAdapter adapter = new MyLoopAdapter();
		mSwitcher.setAdapter(adapter);

		mIndicate.setSize(Util.dip2px(this, 6.0F), Util.dip2px(this, 7.0F));
		mIndicate.setSpan(Util.dip2px(this, 14.0F));
		mIndicate.setCount(Util.mAds == null ? 0 : Util.mAds.size());

		mVideoView.setOnTouchListener(mTouchListener);
		mVideoView.setOnCompletionListener(mCompletionListener);
		mVideoView.setOnErrorListener(mErrorListener);
		mViewStop.setOnClickListener(mClickListener);
		mGo.setOnClickListener(mClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a video is showing, back only closes the video and the event is consumed;
		// otherwise the activity handles back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && mVideoView.getVisibility() == View.VISIBLE) {
			stopVideo();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 处理停止、广告页、跳转及播放按钮的点击
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatch by view id: stop button, a pager page, the go button, and anything else,
			// which can only be a play button wired up in showVideo and tagged with its AD.
			if (v.getId() == R.id.act_ad_stop) {
				stopVideo();
			} else if (v.getId() == R.id.item_ad_layout) {
				if (mVideoView.getVisibility() == View.VISIBLE) {
					changeStopBtn();
				}
			} else if (v.getId() == R.id.act_ad_go) {
				((AD) v.getTag()).click(AdActivity.this);
			} else {
				AD ad = (AD) v.getTag();
				try {
					mVideoView.setVideoPath(ad.mPath);
					mVideoView.start();

					mIndicate.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch is consumed so the VideoView does no handling of its own; only the press
			// itself toggles the stop button.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				changeStopBtn();
			}
			return true;
		}
	};

	private void changeStopBtn() {
		if (mViewStop.getVisibility() == View.VISIBLE) {
			mViewStop.setVisibility(View.GONE);
		} else {
			mViewStop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the pager state first: indicator back, stop button and video hidden. Any failure
	 * from suspend is ignored, so the views are reset either way.
	 */
	private void stopVideo() {
		mIndicate.setVisibility(View.VISIBLE);
		mViewStop.setVisibility(View.GONE);
		mVideoView.setVisibility(View.GONE);
		try {
			mVideoView.suspend();
		} catch (Exception e) {
		}
	}

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// 视频播放完成后，回到开头重新播放
			mp.seekTo(0);
			mp.start();
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			Util.ShowToast(AdActivity.this, Util.getLanguageString("video_error_"));
			stopVideo();
			// Returning true marks the error as handled after the toast and the return to the
			// pager.
			return true;
		}
	};

	private class MyLoopAdapter extends ZLoopAdapter {
		/**
		 * Pool of three page views that getView hands out in turn; each sends its clicks to
		 * mClickListener.
		 */
		private RelativeLayout[] mViews = new RelativeLayout[3];

		public MyLoopAdapter() {
			for (int i = 0; i < mViews.length; i++) {
				mViews[i] = (RelativeLayout) View.inflate(AdActivity.this, R.layout.item_ad, null);
				mViews[i].setOnClickListener(mClickListener);
			}
		}

		@Override
		public int getCount() {
			return Util.mAds == null ? 0 : Util.mAds.size();
		}

		@Override
		public View getView(ViewGroup container, int index) {
			RelativeLayout view;

			// Picks the first pooled view not attached to a container; if all three are attached,
			// the third is used.
			if (mViews[0].getParent() == null) {
				view = mViews[0];
			} else if (mViews[1].getParent() == null) {
				view = mViews[1];
			} else {
				view = mViews[2];
			}
			// Maps any pager index into the list and needs Util.mAds to be non-empty: with 4 ads,
			// 9 becomes 1, and -1 stays -1 after the modulo and then becomes 3.
			index = index % Util.mAds.size();
			if (index < 0)
				index += Util.mAds.size();

			view.setBackgroundDrawable(null);

			AD ad = Util.mAds.get(index);
			File file = new File(ad.mPath);
			// An ad whose file is missing shows the placeholder background and no play button.
			if (!file.exists()) {
				hideVideo(view);
                view.setBackgroundResource(R.drawable.default_pic);
				return view;
			}
			Drawable drawable = ad.getImg();
			// Type 1 is a video ad: its image serves as the preview and a play button is shown on
			// top.
			if (ad.mType == 1) {
				showVideo(view, drawable, ad);
			} else {
				hideVideo(view);
				((ImageView) view.findViewById(R.id.item_ad_img)).setImageDrawable(drawable);
			}

			return view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, View object) {
			// The indicator follows the switcher's own index, while the go button's ad comes from
			// the position, normalised the same way as in getView.
			mIndicate.setCurIndex(mSwitcher.getCurIndex());
			mIndicate.invalidate();

			int index = position % Util.mAds.size();
			if (index < 0)
				index += Util.mAds.size();
			mGo.setTag(Util.mAds.get(index));
		}

		private void showVideo(RelativeLayout view, Drawable drawable, AD ad) {
			((ImageView) view.findViewById(R.id.item_ad_img)).setImageDrawable(drawable);
			View item = view.findViewById(R.id.item_ad_play);
			item.setVisibility(View.VISIBLE);
			item.setTag(ad);
			item.setOnClickListener(mClickListener);
		}

		private void hideVideo(RelativeLayout view) {
			View item = view.findViewById(R.id.item_ad_play);
			item.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing on this screen depends on the language, so the hook that BaseActivity requires is
	 * empty.
	 */
	@Override
	public void changeLanguage() {
	}

}
