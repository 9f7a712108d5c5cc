/*
 * Serializable record of one ride order and the driver who took it, with its progress held as an
 * integer state code. getState and getDriver turn the fields into localized display text through
 * Util.getLanguageString; neither reads its Context parameter. copy overwrites this instance's
 * fields from another order in place, keeping the object identity that lists and view tags hold.
 */
package com.ixmera.taxi.pass.obj;

import android.content.Context;

import com.ixmera.taxi.pass.utils.Util;

import java.io.Serializable;

public class Order implements Serializable {
	private static final long serialVersionUID = 4082686556301852952L;

	/**
	 * getState has text only for codes 0, 1, 3, 5 and 6; codes 2 and 4 give an empty string.
	 */
	public static final int STATE_WAIT = 0;
	public static final int STATE_NO_CAR = 1;
	public static final int STATE_NO_FINISH = 2;
	public static final int STATE_HAS_CALL = 3;
	public static final int STATE_CANCEL = 4;
	public static final int STATE_FINISH = 5;
	public static final int STATE_DEL = 6;

	public int mId;
	public String mAddrStart, mAddrEnd, mAddrPass;
	public String mGeter, mGeterNick, mOther, mGeterTel, mGeterGName;
	public int mState, mTunnel, mPrice, mArea, mTel;
	public int mGeterGID, mGeterID;
	public long mDate;

	public double mGeterGpsLat, mGeterGpsLng;
	public String mGeterGpsAddr, mGeterPlateNo;

	public String getState(Context ctx) {
		switch (mState) {
		case STATE_WAIT:
			return Util.getLanguageString("send_ok_state_0_");
		case STATE_NO_CAR:
			return Util.getLanguageString("send_ok_state_1_");
		case STATE_HAS_CALL:
			return Util.getLanguageString("send_ok_state_3_");
		case STATE_FINISH:
			return Util.getLanguageString("send_ok_state_5_");
		case STATE_DEL:
			return Util.getLanguageString("send_ok_state_6_");
		default:
			return "";
		}
	}

	public String getDriver(Context ctx) {
		// Driver text is built only for the has-call and finished states. With mGeterNick null the
		// result is the driver label, the name and three trailing spaces.
		if (mState != STATE_HAS_CALL && mState != STATE_FINISH) {
			return "";
		}

		try {
			return Util.getLanguageString("orders_driver_") + mGeter + "   "
					+ ((mGeterNick == null) ? "" : Util.getLanguageString("orders_driver_nick_") + mGeterNick);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Copies ids, addresses, state, price, date and driver contact fields, but not the driver's
	 * GPS position, GPS address or plate number, which keep their current values.
	 */
	public void copy(Order other) {
		mId = other.mId;
		mAddrStart = other.mAddrStart;
		mAddrEnd = other.mAddrEnd;
		mAddrPass = other.mAddrPass;
		mState = other.mState;
		mTunnel = other.mTunnel;
		mPrice = other.mPrice;
		mArea = other.mArea;
		mOther = other.mOther;
		mDate = other.mDate;
		mTel = other.mTel;
		mGeterID = other.mGeterID;
		mGeterGID = other.mGeterGID;
		mGeterTel = other.mGeterTel;
		mGeterGName = other.mGeterGName;
		mGeter = other.mGeter;
		mGeterNick = other.mGeterNick;
	}
}
