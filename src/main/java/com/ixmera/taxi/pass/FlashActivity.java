/*
 * Startup screen: prepares the storage directory and preferences, sets the server list and base
 * URL in Util, installs a BaseOpt hook, then runs a version check. The check's result either
 * raises an update dialog or leads to showLangSelect. That step asks for a language when none is
 * saved and otherwise goes straight to LoginActivity.
 */
package com.ixmera.taxi.pass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmera.taxi.pass.parser.ParserCheckVer;
import com.ixmera.taxi.pass.utils.BaseOpt;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;

import java.io.File;

public class FlashActivity extends Activity {
	private View mTxtLayout;
	private View mLogoLayout;
	private Button mBtnCN;
	private Button mBtnEN;
	private TextView mLT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_flash);
		mTxtLayout = findViewById(R.id.act_flash_txt_layout);
		mLogoLayout = findViewById(R.id.act_flash_logo_layout);
		mBtnCN = (Button) findViewById(R.id.act_flash_btn_cn);
		mBtnEN = (Button) findViewById(R.id.act_flash_btn_en);
		mLT = (TextView) findViewById(R.id.act_flash_lt);

		mBtnCN.setOnClickListener(mClickListener);
		mBtnEN.setOnClickListener(mClickListener);

		mLT.setText("TAXI");

		// Creates Util.PATH and any missing parent directories.
		File dirPath = new File(Util.PATH);
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}

		// Preferences must be loaded before the server setting below and the later language checks
		// are read.
		MyPreference.initSetting(this);

		Util.SERVERS = new String[] { "https://203.0.113.10:3443/", "https://203.0.113.11:3443/" };
		// The server setting, comma-separated base urls, replaces the list above.
		String servers = MyPreference.getString(MyPreference.PRE_SERVERS, null);
		if (servers != null) {
			// For example "a,b" gives two entries; only the first one is used for URL_BASE.
			Util.SERVERS = servers.split(",");
		}

		Util.URL_BASE = Util.SERVERS[0] + Util.PROT_VER;
		Util.mBaseOpt = new BaseOpt() {
			@Override
			public void doOpt(Activity act, int step) {
				// Only step 1 on a MapActivity is handled, by setting the map note text; every
				// other step or activity is left alone.
				if (step == 1 && act instanceof MapActivity) {
					TextView content = (TextView) act.findViewById(R.id.act_map_content_note);
					content.setText(Util.getLanguageStringId("send_dys_note_"));
				}
			}
		};
		System.out.println("----base url=" + Util.URL_BASE);
		new TaskBase(new ParserCheckVer(), mCheckVerFinishListener).execute();
	}

	private void showLangSelect() {
		// With no saved language, the two language buttons and the text replace the logo, and the
		// screen waits for a tap.
		if (MyPreference.getLanguage() == null) {
			mBtnCN.setVisibility(View.VISIBLE);
			mBtnEN.setVisibility(View.VISIBLE);
			mTxtLayout.setVisibility(View.VISIBLE);
			mLogoLayout.setVisibility(View.GONE);
		} else {
			enter();
		}
	}

	private void enter() {
		// finish removes this screen so going back from login does not return to it.
		startActivity(new Intent(FlashActivity.this, LoginActivity.class));
		finish();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.act_flash_btn_cn) {
				// Saves the string resource value itself as the language, and BaseActivity
				// compares against it on each resume.
				String s = getResources().getString(R.string.language_zh_hk);
				MyPreference.setLanguage(s);

				enter();
			} else if (id == R.id.act_flash_btn_en) {
				String s = getResources().getString(R.string.language_en);
				MyPreference.setLanguage(s);

				enter();
			}
		}
	};

	private TaskBase.OnTaskFinishListener mCheckVerFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser o) {
			ParserCheckVer parser = (ParserCheckVer) o;

			// An update is offered only when the check succeeds, is not cancelled and gives a
			// non-zero status. Every other outcome goes on to the language choice.
			if (err == 0 && !cancel && parser.mStatus != 0) {
				// Status 1 offers an optional update whose second button goes on to the language
				// step. Any other non-zero status, such as 2, leaves only opening the store or
				// closing the screen.
				if (parser.mStatus == 1) {
					new AlertDialog.Builder(FlashActivity.this).setTitle("發現新版本，需要更新").setMessage(parser.mDesc)
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goUpdate();
								}
							}).setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									showLangSelect();
								}
							}).show();
				} else {
					new AlertDialog.Builder(FlashActivity.this).setTitle("發現新版本，需要更新").setMessage(parser.mDesc)
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									goUpdate();
									finish();
								}
							}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				}
				// Returning here keeps the language step from running under the dialog; the
				// dialog's buttons carry on from there.
				return;
			}

			showLangSelect();
		}
	};

	public void goUpdate() {
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
