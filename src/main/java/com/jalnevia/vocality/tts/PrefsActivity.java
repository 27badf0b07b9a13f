package com.jalnevia.vocality.tts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.List;

/**
 * Preference screen that lists installed TTS engines. It copies the engine and filename-format
 * choices into the private preferences file "com.jalnevia.vocality.tts".
 */
public class PrefsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	// DEBUG TAGS
	private static final String TAG = "Vocality TTS:";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// identify the engine list preferance view
		ListPreference ttsEngine = (ListPreference) findPreference("selectedEngine");

		// get the package manager
		PackageManager pm = getPackageManager();

		// create an intent with the action which finds compatible TTS engines
		Intent checkIntent = new Intent();
		// Engines are found as activities answering ACTION_CHECK_TTS_DATA; each shows its label
		// and stores its package name.
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

		// store list of compatible TTS engines
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(checkIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// Both arrays are sized to the match count, so with no engines the list is empty.
		CharSequence[] entries = new CharSequence[resolveInfos.size()];
		CharSequence[] entryValues = new String[resolveInfos.size()];

		ActivityInfo currentActivityInfo;

		// iterate over the list and store the name of them
		for (int i = 0; i < resolveInfos.size(); i++) {
			currentActivityInfo = resolveInfos.get(i).activityInfo;

			// store the name/label of the engine
			entries[i] = currentActivityInfo.loadLabel(pm);

			// store package name
			entryValues[i] = currentActivityInfo.packageName;
		}

		// set the values to the list component
		ttsEngine.setEntries(entries);
		// Entries and values share indexes: label i belongs to package i.
		ttsEngine.setEntryValues(entryValues);

		// configure the button to launch the installer
		Preference installMissingLanguages = findPreference("installMissingLanguages");
		installMissingLanguages
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Spawn language installer activity
						Intent installIntent = new Intent();
						installIntent
								.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installIntent);
						// Returning true marks the click as handled.
						return true;
					}
				});
	}

	/** Called when the activity is resumed */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes it, so changes made elsewhere are not
		// copied.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/** Called when the activity is paused */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/** Called when a preference is changed */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A new engine resets selectedLanguageIndex to 0, so an index chosen under the previous
		// engine is not carried over.
		if (key.contentEquals("selectedEngine")) {
			// get the preferences file
			SharedPreferences sharedPref = getSharedPreferences(
					"com.jalnevia.vocality.tts", Context.MODE_PRIVATE);
			// get the editor
			SharedPreferences.Editor myPrefsEditor = sharedPref.edit();
			// verify the editor isn't null
			if (myPrefsEditor != null) {
				// reset the language selection and store the new engine
				myPrefsEditor.putInt("selectedLanguageIndex", 0);
				// Copied from the screen's preferences into the private file. "default" is used
				// when the key holds no value.
				myPrefsEditor.putString("selectedEngine", prefs.getString(key,
						"default"));
				// commit it
				myPrefsEditor.commit();
			} else
				Log.v(TAG, "Editor is null, can't save Preferences!!!!!");

		}

		else if (key.contentEquals("selectedFilenameFormat")) {
			// get the preferences file
			SharedPreferences sharedPref = getSharedPreferences(
					"com.jalnevia.vocality.tts", Context.MODE_PRIVATE);
			// get the editor
			SharedPreferences.Editor myPrefsEditor = sharedPref.edit();
			// verify the editor isn't null
			if (myPrefsEditor != null) {
				// store the new filename format
				myPrefsEditor.putString("selectedFilenameFormat",
						prefs.getString(key, "hhmmss_word"));
				// commit it
				myPrefsEditor.commit();
			} else
				Log.v(TAG, "Editor is null, can't save Preferences!!!!!");

		}
	}
}
