/*
 * Shows recent trips read from the file at Util.PATH_ADDR_LAST, one text block per trip listing
 * the start, the end and, when set, a pass-through address. The public mRecents list is what
 * getCount and getView read, so other code may change it and refresh the adapter.
 */
package com.ixmera.taxi.pass.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmera.taxi.pass.R;
import com.ixmera.taxi.pass.obj.Recent;
import com.ixmera.taxi.pass.utils.Util;

import java.util.LinkedList;

public class AdapterRecent extends BaseAdapter {
	private Context mContext;
	public LinkedList<Recent> mRecents;

	public AdapterRecent(Context context) {
		mContext = context;
		// A null result from readObjectFile falls back to an empty list, so getCount never meets
		// null.
		mRecents = (LinkedList<Recent>) Util.readObjectFile(Util.PATH_ADDR_LAST);
		if (mRecents == null) {
			mRecents = new LinkedList<Recent>();
		}
	}

	@Override
	public int getCount() {
		return mRecents.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView info;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_recent, null);

			info = (TextView) convertView.findViewById(R.id.item_recent_info);
			// The row's only TextView is stored as the tag itself, so no holder class is needed.
			convertView.setTag(info);
		} else {
			info = (TextView) convertView.getTag();
		}

		Recent recent = mRecents.get(position);
		String str;
		// The pass line is added only when mAddrPass is non-null and not blank, so a value of two
		// spaces gives a two-line entry; labels use a full-width colon.
		str = Util.getLanguageString("send_addr_start1_") + "：" + recent.mAddrStart
				+ "\n" + Util.getLanguageString("send_addr_end1_") + "：" + recent.mAddrEnd
				+ (((recent.mAddrPass == null || recent.mAddrPass.trim().length() == 0) ? ""
						: "\n" + Util.getLanguageString("send_addr_pass1_") + "：" + recent.mAddrPass));
		info.setText(str);
		return convertView;
	}
}
