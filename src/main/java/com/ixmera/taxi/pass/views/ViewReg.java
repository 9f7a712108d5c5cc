/*
 * Drives the registration panel of the login screen. It binds the password fields, note labels and
 * send button found under one root view, relabels them for the current language, and shows or
 * hides the panel. Pressing send checks that both passwords are non-empty and equal, builds a
 * fresh registration token, and sends an SMS whose body is a fixed prefix, the token and the
 * password. On success it records state on the activity and in Util for later login steps. Tapping
 * the second note opens the registration terms dialog.
 */
package com.ixmera.taxi.pass.views;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmera.taxi.pass.LoginActivity;
import com.ixmera.taxi.pass.MyPreference;
import com.ixmera.taxi.pass.R;
import com.ixmera.taxi.pass.utils.MD5;
import com.ixmera.taxi.pass.utils.Util;

import java.security.SecureRandom;

public class ViewReg 
{
	private LoginActivity mAct;
	
	private View mRoot;
	
	private EditText mPsw;
	
	private EditText mPsw2;
	
	private TextView mNote;
	
	private TextView mNote2;
	
	private TextView mNote3;
	
	private TextView mNote4;
	
	private Button mBtnSend;
	
	public ViewReg(LoginActivity act, View root)
	{
		mAct = act;
		mRoot = root;
		
		mPsw = (EditText)root.findViewById(R.id.view_reg_psw);
		mPsw2 = (EditText)root.findViewById(R.id.view_reg_psw2);
		mNote = (TextView)root.findViewById(R.id.view_reg_note);
		mNote2 = (TextView)root.findViewById(R.id.view_reg_note2);
		mNote3 = (TextView)root.findViewById(R.id.view_reg_note3);
		mNote4 = (TextView)root.findViewById(R.id.view_reg_note4);
		mBtnSend = (Button)root.findViewById(R.id.view_reg_send);
		// The terms link and the send button share one listener, which dispatches on the view id.
		mNote2.setOnClickListener(mClickListener);
		mBtnSend.setOnClickListener(mClickListener);
		// Only the first password field gets this listener, so any editor action there moves focus
		// to the confirmation field.
		mPsw.setOnEditorActionListener(mActionListener);
	}
	
	public void changeLanguage()
	{
		// Util resolves each key prefix to a string id for the active language; note labels two to
		// four take the note3 to note5 keys, not their own numbers.
		mPsw.setHint(Util.getLanguageStringId("login_psw_"));
		mPsw2.setHint(Util.getLanguageStringId("login_psw2_"));
		mNote.setText(Util.getLanguageStringId("login_note_"));
		mNote2.setText(Util.getLanguageStringId("login_note3_"));
		mNote3.setText(Util.getLanguageStringId("login_note4_"));
		mNote4.setText(Util.getLanguageStringId("login_note5_"));
		mBtnSend.setText(Util.getLanguageStringId("login_reg_"));
	}
	
	public boolean isShow()
	{
		// Only VISIBLE counts as shown; both INVISIBLE and GONE report false.
		return mRoot.getVisibility() == View.VISIBLE;
	}
	
	public void show()
	{
		mRoot.setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		// GONE rather than INVISIBLE, so the panel also gives up its layout space.
		mRoot.setVisibility(View.GONE);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.view_reg_send:
				sendSms();
				break;
			case R.id.view_reg_note2: {
				// Both branches show the same terms text; only the dialog title and button label
				// depend on the Hong Kong language setting.
				if(MyPreference.getLanguage().equals(MyPreference.LANG_HK) )
				{
					new AlertDialog.Builder(mAct)
					.setMessage(
							"1、註冊成為會員\n" +
							"本系統屬於會員制，先要成功註冊成為會員才能使用。\n\n" +
							
							"2、註冊條款的接受\n" +
							"一旦會員在註冊頁面點擊\"發送信息\"後，這就表示會員已經閱讀並且同意與本台達成協議，並接受所有的註冊條款。\n\n" +
							
							"3、會員帳號、密碼及安全\n" +
							"1)本公司會員帳號取用發送短信的方式註冊。會員有義務保證密碼及帳號的安全。會員應對利用該密碼及帳號所進行的一切活動負全部責任，無論系公開還是私下傳送、均由該會員承擔責任。" +
							"2)由於會員使用不當導致帳號、密碼泄漏，進而導致其資料、信息泄漏的，由會員承擔其不利後果，本公司不會承擔責任。" +
							"3)本公司承諾未經會員授權不會任意公開、編輯或透露會員的任何信息(除了用戶授權或相應的法律及程序要求外)。\n\n" +
							
							"4、免責條款\n" +
							"1)本公司不擔保其提供的服務一定能滿足會員的要求和期望，也不擔保服務不會中斷，對服務的及時性、安全性、出錯發生都不作擔保。" +
							"2)對於本公司提供的各種廣告訊息、鏈接、資訊等，本公司不保證其内容的準確性、合法性或可靠性，相關責任由廣告商承擔。" +
							"3)對所有會員自發組織的活動、自發成立的組織，本公司一律不會負責。\n\n" +
							
							"5、最終決策權和修改權\n" +
							"本公司註冊條款的最終決策權和修改權歸本公司所有。" )
					.setTitle("註冊條款")
					.setPositiveButton("確定", null)
					.show();
				}
				else
				{
					new AlertDialog.Builder(mAct)
					.setMessage(
							"1、註冊成為會員\n" +
							"本系統屬於會員制，先要成功註冊成為會員才能使用。\n\n" +
							
							"2、註冊條款的接受\n" +
							"一旦會員在註冊頁面點擊\"發送信息\"後，這就表示會員已經閱讀並且同意與本台達成協議，並接受所有的註冊條款。\n\n" +
							
							"3、會員帳號、密碼及安全\n" +
							"1)本公司會員帳號取用發送短信的方式註冊。會員有義務保證密碼及帳號的安全。會員應對利用該密碼及帳號所進行的一切活動負全部責任，無論系公開還是私下傳送、均由該會員承擔責任。" +
							"2)由於會員使用不當導致帳號、密碼泄漏，進而導致其資料、信息泄漏的，由會員承擔其不利後果，本公司不會承擔責任。" +
							"3)本公司承諾未經會員授權不會任意公開、編輯或透露會員的任何信息(除了用戶授權或相應的法律及程序要求外)。\n\n" +
							
							"4、免責條款\n" +
							"1)本公司不擔保其提供的服務一定能滿足會員的要求和期望，也不擔保服務不會中斷，對服務的及時性、安全性、出錯發生都不作擔保。" +
							"2)對於本公司提供的各種廣告訊息、鏈接、資訊等，本公司不保證其内容的準確性、合法性或可靠性，相關責任由廣告商承擔。" +
							"3)對所有會員自發組織的活動、自發成立的組織，本公司一律不會負責。\n\n" +
							
							"5、最終決策權和修改權\n" +
							"本公司註冊條款的最終決策權和修改權歸本公司所有。" )
					.setTitle("Registratio term")
					.setPositiveButton("OK", null)
					.show();
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	private TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			// Returning true marks the action as handled, so the default editor handling is
			// skipped.
			mPsw2.requestFocus();
			return true;
		}
	};
	
	// Token = MD5 of a random number followed by the MAC address (or the current time if no MAC)
	public void createRegToken()
	{
		StringBuffer buffer = new StringBuffer();
		String mac = Util.getMac(mAct);
		String key = null;
		long now = System.currentTimeMillis();
		SecureRandom rand = new SecureRandom();
		
		// nextInt(47221) yields 0 to 47220, so the appended number lies between 47857 and 95077
		// and always has five digits.
		buffer.append(rand.nextInt(47221) + 47857);
		
		// Without a MAC address, the current time in milliseconds is appended instead, so the
		// hashed input still changes between calls.
		if(mac==null)
		{
			buffer.append(now);
		}
		else
		{
			buffer.append(mac);
		}

		key = buffer.toString();
		
		byte[] ret = new MD5().getMD5(key);
		// The hash bytes become a string through MD5.byte2string and are stored in the static
		// Util.mRegToken, replacing any earlier token.
		key = MD5.byte2string(ret);
		
		Util.mRegToken = key;
	}
	
	private void sendSms()
	{
		String psw = mPsw.getText().toString().trim();
		
		// Inputs are trimmed, so a field of only spaces counts as empty; the checks stop at the
		// first failure and show a localized toast.
		if(psw.length() == 0)
		{
			Util.ShowToast(mAct, Util.getLanguageString("login_input_psw_"));
			return;
		}
		
		String psw2 = mPsw2.getText().toString().trim();
		
		if(psw2.length() == 0)
		{
			Util.ShowToast(mAct, Util.getLanguageString("login_input_psw2_"));
			return;
		}
		
		if(!psw.equals(psw2))
		{
			Util.ShowToast(mAct, Util.getLanguageString("login_input_psw3_"));
			return;
		}

		// A new token is built on every send, so each retry carries a different token, even if the
		// previous send failed.
		createRegToken();
		
		// The body is "NLTTAXI", then the token, then the password, joined with no separator.
		boolean res = Util.sendSms(mAct, Util.mSmsNo, "NLTTAXI" + Util.mRegToken + psw);
		
		if(res)
		{
			// The flag and password are stored only when Util.sendSms reports success, but
			// Util.mRegToken was already replaced before the send.
			mAct.mIsSendSms = true;
			Util.mRegPsw = psw;
			Util.ShowToast(mAct, Util.getLanguageString("login_reg_note_"));
		}
		else
		{
			Util.ShowToast(mAct, Util.getLanguageString("login_psw_no_sms_"));
		}
	}
}
