/*
 * Runs the login screen. On creation it checks the network and, if an earlier successful login
 * saved a phone and password, fills them in and logs in automatically. Every login runs a
 * ParserLogin through a TaskBase. mLoginFinishListener then either saves the returned credentials
 * and opens MapActivity, or re-enables the button and shows a message chosen by error code. After
 * the registration view sets mIsSendSms, onResume starts polling a get-tel task through the
 * Handler until a number arrives or two minutes pass, then logs in with that number and
 * Util.mRegPsw.
 */
package com.ixmera.taxi.pass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmera.taxi.pass.parser.ParserGetTel;
import com.ixmera.taxi.pass.parser.ParserLogin;
import com.ixmera.taxi.pass.utils.TaskBase;
import com.ixmera.taxi.pass.utils.Util;
import com.ixmera.taxi.pass.views.ViewReg;

public class LoginActivity extends BaseActivity implements Handler.Callback {
	private static final String PREFERENCE_USER = "User";
	
	/**
	 * 120,000 ms, measured from mRegStartTime. Once a failed poll finishes later than this,
	 * mGetTelFinishListener stops rescheduling.
	 */
	private static final int REG_OVERTIME = 2 * 60 * 1000;// 等待短信注册的超时时间
	
	private EditText mTel;
	private EditText mPsw;
	private TextView mNote;
	private TextView mNewTxt;
	private TextView mBackNote;
	private Button mBtnSend;
	private View mErrorLayout;
	private TextView mErrorTxt;
	private View mCreateNew;
	
	private Handler mHandler;
	private TaskBase mGetTelTask;
	
	private ViewReg mViewReg;
	private ProgressDialog mWaitDialog;
	/**
	 * Holds the last type passed to showError. checkNetAndUser hides the error layout on reconnect
	 * only when this is 1, so a waiting-for-SMS note is not hidden by a network check.
	 */
	private int mErrorState;// 0:其它   1:无网络  2:等待短信下发
	/**
	 * Set in onResume when the SMS flag is seen. It is read by mGetTelFinishListener for the
	 * timeout.
	 */
	private long mRegStartTime;
	
	/**
	 * True while the password field holds a stored password. The first focus on that field clears
	 * it, so the user types a new password instead of editing the stored one.
	 */
	private boolean mIsSavePsw = false;
	/**
	 * Read and cleared in onResume. Nothing in this class sets it to true.
	 */
	public boolean mIsSendSms = false;
	
	/**
	 * Shared by the send button, the two registration links and the phone field. Tapping the phone
	 * field hides the back note, as focusing it does.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_login_send:
				login();
				break;
			case R.id.act_login_note:
			case R.id.act_login_new:
				mViewReg.show();
				break;
			case R.id.act_login_tel:
				mBackNote.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.act_login_tel:
				mBackNote.setVisibility(View.GONE);
				break;
			case R.id.act_login_psw:
				if (hasFocus && mIsSavePsw) {
					mIsSavePsw = false;
					mPsw.setText(null);
				}
				break;
			}
		}
	};
	
	/**
	 * Removes any queued HD_ID_GET_TEL first, so at most one poll is pending. On success it fills
	 * both fields and logs in with the returned number and Util.mRegPsw. On failure or cancel it
	 * retries 5 s later, unless the timeout has passed.
	 */
	private TaskBase.OnTaskFinishListener mGetTelFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			mHandler.removeMessages(Util.HD_ID_GET_TEL);
			if (err == 0 && !cancel) {// 成功
				mBackNote.setVisibility(View.GONE);
				String tel = ((ParserGetTel)parser).mTel;
				mErrorLayout.setVisibility(View.GONE);
				mTel.setText(tel);
				mPsw.setText(Util.mRegPsw);
				login(tel, Util.mRegPsw);
			}
			else {
				// Example: a poll that fails at 118 s schedules another for 123 s. When that one
				// fails, 123,000 > 120,000, so polling ends with a toast.
				if (System.currentTimeMillis() - mRegStartTime > REG_OVERTIME) {
					Util.ShowToast(LoginActivity.this, Util.getLanguageString("login_reg_error_"));
					mErrorLayout.setVisibility(View.GONE);
					return;
				}
				mHandler.sendEmptyMessageDelayed(Util.HD_ID_GET_TEL, 5 * 1000);
			}
		}
	};
	
	/**
	 * The only place a login result is handled, for both manual and automatic logins.
	 */
	private TaskBase.OnTaskFinishListener mLoginFinishListener = new TaskBase.OnTaskFinishListener() {
		@Override
		public void onFinish(int err, boolean cancel, TaskBase.Parser parser) {
			try {
				mWaitDialog.dismiss();
			} 
			catch (Exception e) {
			}
			mErrorLayout.setVisibility(View.GONE);
			if (err == 0 && !cancel) {// 成功
				ParserLogin parserLogin = (ParserLogin)parser;
				// Saves the server's name and password under "phone" and "psw", which
				// checkNetAndUser reads for automatic login on the next start. finish() keeps Back
				// from returning to this screen.
				SharedPreferences sp = getSharedPreferences(PREFERENCE_USER, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("phone", parserLogin.mName);
				editor.putString("psw", parserLogin.mPsw);
				editor.commit();

				Intent intent = new Intent(LoginActivity.this, MapActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			// The button was disabled by login(String, String) or by checkNetAndUser, and stays
			// disabled until a failure reaches this line.
			mBtnSend.setEnabled(true);
			if (err == 104) {// 该用户不存在
				Util.ShowToast(LoginActivity.this, Util.getLanguageString("login_no_exist_"));
			}
			else if (err == 105) {// 该用户被屏蔽
				Util.ShowToast(LoginActivity.this, Util.getLanguageString("login_no_black_"));
			}
			else if (err == 102) {// 密码不正确
				Util.ShowToast(LoginActivity.this, Util.getLanguageString("login_psw_error_"));
			}
			else if (err == -10) {
				// Type 0 queues HD_ID_ERROR after 3 s, which reruns checkNetAndUser. If
				// credentials are saved, that retries the login.
				showError(0);
			}
			else {// 其它错误
				Util.ShowToast(LoginActivity.this, Util.getLanguageString("login_login_fail_"));
			}
		}
	};
	
	/**
	 * Moves focus from the phone field to the password field. Returning true consumes the editor
	 * action.
	 */
	private TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			mPsw.requestFocus();
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		mHandler = new Handler(this);
		
		mTel = (EditText)findViewById(R.id.act_login_tel);
		mPsw = (EditText)findViewById(R.id.act_login_psw);
		mNote = (TextView)findViewById(R.id.act_login_note);
		mNewTxt = (TextView)findViewById(R.id.act_login_new_txt);
		mBackNote = (TextView)findViewById(R.id.act_login_back_note);
		mBtnSend = (Button)findViewById(R.id.act_login_send);
		mCreateNew = findViewById(R.id.act_login_new);
		mErrorLayout = findViewById(R.id.act_login_error_note);
		mErrorTxt = (TextView)findViewById(R.id.act_login_error_txt);
		
		mBtnSend.setOnClickListener(mClickListener);
		mNote.setOnClickListener(mClickListener);
		mCreateNew.setOnClickListener(mClickListener);
		mTel.setOnClickListener(mClickListener);
		mTel.setOnFocusChangeListener(mFocusChangeListener);
		mPsw.setOnFocusChangeListener(mFocusChangeListener);

		mTel.setOnEditorActionListener(mActionListener);

		// Wraps the registration layout. The click listener, onResume, onKeyDown and
		// changeLanguage show, hide or relabel it.
		mViewReg = new ViewReg(this, findViewById(R.id.act_login_reg_layout));

		// Runs at once, so automatic login starts as the screen opens.
		checkNetAndUser();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The registration view is hidden and showError(2) queues the first poll 1 s later.
		// mRegStartTime is set before that poll can finish.
		if (mIsSendSms) {// 短信已下发
			mIsSendSms = false;
			mViewReg.hide();
			mBackNote.setVisibility(View.VISIBLE);
			showError(2);
			mRegStartTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pending network recheck and the registration poll.
		mHandler.removeMessages(Util.HD_ID_ERROR);
		mHandler.removeMessages(Util.HD_ID_GET_TEL);
		if (mGetTelTask != null) {
			// Stops a poll task that may still be running, so its listener does not run after the
			// screen is gone.
			mGetTelTask.stop();
		}
		try {
			// mWaitDialog stays null until showLoginDlg runs, so the resulting
			// NullPointerException is caught here.
			mWaitDialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the registration view. Only when it is hidden does the key reach the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mViewReg.isShow()) {
			mViewReg.hide();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void changeLanguage() {
		mTel.setHint(Util.getLanguageStringId("login_tel_"));
		mPsw.setHint(Util.getLanguageStringId("login_psw_"));
		mNote.setText(Util.getLanguageStringId("login_note2_"));
		mBtnSend.setText(Util.getLanguageStringId("login_login_"));
		mNewTxt.setText(Util.getLanguageStringId("login_new_txt_"));
		mBackNote.setText(Util.getLanguageStringId("login_send_sms_note_"));
		// ViewReg relabels its own views.
		mViewReg.changeLanguage();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Util.HD_ID_ERROR:// 检测网络
			// Network recheck queued by showError types 0 and 1.
			checkNetAndUser();
			break;
		case Util.HD_ID_GET_TEL:
			// 获取注册号码
			ParserGetTel parser = new ParserGetTel();
			// Kept in a field so onDestroy can stop it. Each poll creates a new parser and task.
			mGetTelTask = new TaskBase(parser, mGetTelFinishListener);
			mGetTelTask.execute();
			break;
		}
		// Every message counts as handled, including unknown ones.
		return true;
	}
	
	private void checkNetAndUser() {
		boolean isNetSuc = Util.CheckNetwork(this);

		// 检测是否已存在用户
		SharedPreferences sp = getSharedPreferences(PREFERENCE_USER, MODE_PRIVATE);
		String phone = sp.getString("phone", null);
		String psw = sp.getString("psw", null);
		// Both values must be present. After a manual login, they are only written by a successful
		// login.
		if (phone != null && psw != null) {
			mTel.setText(phone);
			mPsw.setText(psw);
			mIsSavePsw = true;
			// Disabled even when offline. Repeated rechecks then start the login once the network
			// returns.
			mBtnSend.setEnabled(false);
			if (isNetSuc) {
				showLoginDlg();
				// 发送登陆服务
				ParserLogin parserUserLogin = new ParserLogin();
				parserUserLogin.setInfo(phone, psw);
				TaskBase task = new TaskBase(parserUserLogin, mLoginFinishListener);
				task.execute();
			}
		}

		// 检测网络
		if (!isNetSuc) {
			// Queues another check in 3 s, so this method repeats until the network is up.
			showError(1);
		}
		else if (mErrorState == 1) {
			// Clears only the no-network note, leaving a waiting-for-SMS or other error note in
			// place.
			mErrorLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each call queues one more delayed message without removing earlier ones. Type 2 polls for
	 * the registration number after 1 s. Type 1, and any other value treated like 0, rechecks the
	 * network after 3 s.
	 */
	private void showError(int type) {
		mErrorState = type;
		mErrorLayout.setVisibility(View.VISIBLE);
		if (type == 2) {// 等待短信下发
			mErrorTxt.setText(Util.getLanguageString("login_error_note1_"));
			mHandler.sendEmptyMessageDelayed(Util.HD_ID_GET_TEL, 1 * 1000);
		}
		else if (type == 1) {// 无网络
			mErrorTxt.setText(Util.getLanguageString("login_error_note2_"));
			mHandler.sendEmptyMessageDelayed(Util.HD_ID_ERROR, 3 * 1000);
		}
		else {
			mErrorTxt.setText(Util.getLanguageString("login_error_note3_"));
			mHandler.sendEmptyMessageDelayed(Util.HD_ID_ERROR, 3 * 1000);
		}
	}
	
	public void showLoginDlg() {
		// The dialog is built once and reused. It cannot be cancelled, so it stays until the login
		// listener dismisses it.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(LoginActivity.this);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setCanceledOnTouchOutside(false);
		}
		// The message is read again on every show.
		mWaitDialog.setMessage(Util.getLanguageString("login_now_"));
		mWaitDialog.show();
	}
	
	private void login() {
		// The phone must be at least 8 trimmed characters and parse to a nonzero long. "12345678"
		// passes; "1234567" fails on length; "00000000" parses to 0 and is rejected. Text that
		// fails to parse leaves tel at 0 and is rejected too.
		String phone = mTel.getText().toString().trim();
		if (phone.length() < 8) {
			Util.ShowToast(this, Util.getLanguageString("login_input_tel_"));
			return;
		}
		long tel = 0;
		try {
			tel = Long.parseLong(phone);
		}
		catch (NumberFormatException e) {
		}
		if (tel == 0) {
			Util.ShowToast(this, Util.getLanguageString("login_input_tel_"));
			return;
		}
		String psw = mPsw.getText().toString().trim();
		if (psw.length() == 0) {
			Util.ShowToast(this, Util.getLanguageString("login_input_psw_"));
			return;
		}
		// The trimmed text, not the parsed number, is sent.
		login(phone, psw);
	}

	private void login(String phone, String psw) {
		// With no network, only a toast is shown and the button stays enabled.
		if (!Util.CheckNetwork(this)) {
			Util.ShowToast(this, Util.getLanguageString("no_net_"));
			return;
		}
		
		mBtnSend.setEnabled(false);
		showLoginDlg();
		
		// 发送登陆服务
		ParserLogin parserUserLogin = new ParserLogin();
		parserUserLogin.setInfo(phone, psw);
		TaskBase task = new TaskBase(parserUserLogin, mLoginFinishListener);
		// The result arrives in mLoginFinishListener.
		task.execute();
	}
}
