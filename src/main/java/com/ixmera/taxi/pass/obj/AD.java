/*
 * Describes one advertisement: a remote URL, a local file path derived from it, a media kind, and
 * a click action whose target is mGoal. makePath must run first, since getImg returns null while
 * mPath is null. getImg decodes either the image file or a video frame and keeps bitmaps in a
 * static map of soft references keyed by path, shared by all instances. click hands mGoal to
 * Util's web, call, SMS or mail helper according to mClickType.
 */
package com.ixmera.taxi.pass.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import com.ixmera.taxi.pass.utils.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AD {
	public static final int CLICK_TYPE_NONE = 0;
	public static final int CLICK_TYPE_WEB = 1;
	public static final int CLICK_TYPE_CALL = 2;
	public static final int CLICK_TYPE_SMS = 3;
	public static final int CLICK_TYPE_EMAIL = 4;

	/**
	 * Soft references let the VM drop bitmaps under memory pressure; a cleared entry is decoded
	 * again on the next getImg.
	 */
	private static HashMap<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
	
	public String mUrl, mGoal;
	public int mType, mClickType;
	public String mPath;

	/**
	 * A null or unrecognised type leaves mClickType unchanged.
	 */
	public void setType(String type) {
		if("redirect".equals(type)) {
			mClickType = CLICK_TYPE_WEB;
		} else if("phone".equals(type)) {
			mClickType = CLICK_TYPE_CALL;
		} else if("sms".equals(type)) {
			mClickType = CLICK_TYPE_SMS;
		} else if("email".equals(type)) {
			mClickType = CLICK_TYPE_EMAIL;
		}
	}

	public boolean makePath() {
		// Cleared first so any failed call leaves mPath null and getImg returns null.
		mPath = null;
		if(mUrl == null || mUrl.length() < 6) {
			return false;
		}

		int index = mUrl.lastIndexOf('/');
		if(index < 6) {
			return false;
		}
		mPath = Util.PATH_ADS + mUrl.substring(index);
		// Only a .mp4 ending sets mType to 1; any other ending leaves mType as it was.
		if(mPath.toLowerCase().endsWith(".mp4")) {
			mType = 1;
		}

		return true;
	}

	public Drawable getImg() {
		if(mPath == null) {
			return null;
		}

		Bitmap bmp;
		SoftReference<Bitmap> r = mImageCache.get(mPath);
		if(r != null && r.get() != null) {
			return new BitmapDrawable(r.get());
		}

		if(mType == 1) {
			bmp = getVideoThumbnail();
		} else {
			bmp = getImgFromFile();
		}
		if(bmp == null) {
			return null;
		}

		// Only successfully decoded bitmaps are cached, so a missing file is retried on each call.
		mImageCache.put(mPath, new SoftReference<Bitmap>(bmp));
		return new BitmapDrawable(bmp);
	}

	private Bitmap getImgFromFile() {
		File f = new File(mPath);
		if(!f.exists() || f.length() <= 0) {
			return null;
		}

		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeFile(mPath);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return bmp;
	}

	private Bitmap getVideoThumbnail() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mPath);
			// With no time argument the retriever picks a representative frame; a bad source
			// throws a RuntimeException and falls through to null, while finally still releases
			// the retriever.
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}

		return null;
	}

	public static String getName(String filePath) {
		// Returns the text after the last slash, e.g. "/ads/x.mp4" gives "x.mp4"; with no slash
		// lastIndexOf gives -1, so the whole string is returned.
		return filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
	}

	public void click(Context ctx) {
		// CLICK_TYPE_NONE and any unknown value do nothing.
		switch (mClickType) {
			case CLICK_TYPE_WEB:
				Util.showWeb(ctx, mGoal);
				break;

			case CLICK_TYPE_CALL:
				Util.call(ctx, mGoal);
				break;

			case CLICK_TYPE_SMS:
				Util.sendSms(ctx, mGoal, null);
				break;

			case CLICK_TYPE_EMAIL:
				Util.sendMail(ctx, mGoal, "title", null);
				break;

			default:
				break;
		}
	}
}
