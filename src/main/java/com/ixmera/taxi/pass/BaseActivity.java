/*
 * Base for activities that react to the saved language: each onResume reads it from MyPreference
 * and treats null as LANG_HK. It calls changeLanguage only when the value differs from the one
 * last applied in mLanguage.
 */
package com.ixmera.taxi.pass;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
	protected String mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void onResume() {
		super.onResume();

		String language = MyPreference.getLanguage();
		setLanguage(language);
	}

	protected final void setLanguage(String language) {
		if (language == null) {
			language = MyPreference.LANG_HK;
		}

		if (language.equals(mLanguage))
			return;

		mLanguage = language;
		changeLanguage();
	}

	public abstract void changeLanguage();

}
