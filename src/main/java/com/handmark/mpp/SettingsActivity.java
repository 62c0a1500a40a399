package com.handmark.mpp;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppAlerts;
import com.handmark.mpp.server.MppPushRegistration;

/**
 * The user settings kept in AppSettings that no other screen sets: the article text size (through
 * TextSizeActivity), push alerts on or off when push is enabled, and the edition (through
 * SelectEditionActivity) when there are editions to choose from.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Built on every resume, so the summaries show what the sub screens have just stored.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		Preference textSize = new Preference(this);
		textSize.setTitle(R.string.article_text_size);
		textSize.setSummary(getTextSizeLabel());
		textSize.setIntent(new Intent(this, TextSizeActivity.class));
		screen.addPreference(textSize);

		if (Configuration.pushEnabled()) {
			CheckBoxPreference push = new CheckBoxPreference(this);
			push.setPersistent(false);
			push.setTitle(R.string.push_alerts);
			push.setChecked(AppSettings.getInstance().getPushAlertsEnabled());
			push.setOnPreferenceChangeListener(mOnPushChange);
			screen.addPreference(push);
		}

		if (Configuration.supportsEditions()) {
			Preference edition = new Preference(this);
			edition.setTitle(R.string.edition);
			Edition current = Configuration.getCurrentEdition();
			if (current != null) {
				edition.setSummary(current.Label);
			}
			edition.setIntent(new Intent(this, SelectEditionActivity.class));
			screen.addPreference(edition);
		}

		setPreferenceScreen(screen);
	}

	/**
	 * The label of the saved size; select_text_size and select_text_size_values are parallel.
	 */
	private String getTextSizeLabel() {
		String[] labels = getResources().getStringArray(R.array.select_text_size);
		String[] values = getResources().getStringArray(R.array.select_text_size_values);
		float size = AppSettings.getInstance().getTextSize();
		for (int i = 0; i < values.length; i++) {
			if (Float.parseFloat(values[i]) == size) {
				return labels[i];
			}
		}
		return "";
	}

	/**
	 * Push is switched as the opt-in prompt does, and the device's push registration is added to
	 * or deleted from the server. Without a registration yet, switching on registers the device
	 * first; C2DMReceiver then sends it.
	 */
	Preference.OnPreferenceChangeListener mOnPushChange = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean enabled = ((Boolean) newValue).booleanValue();
			if (enabled && !Configuration.pushMultiFeed()) {
				MppAlerts.addAll();
			}
			AppSettings.getInstance().setPushAlertsEnabled(enabled);

			String registration = C2DMessaging.getRegistrationId(SettingsActivity.this);
			if (registration != null && registration.length() > 0) {
				new Thread(new MppPushRegistration(registration, !enabled)).start();
			} else if (enabled) {
				C2DMessaging.register(SettingsActivity.this, Configuration.pushSenderId());
			}
			return true;
		}
	};
}
