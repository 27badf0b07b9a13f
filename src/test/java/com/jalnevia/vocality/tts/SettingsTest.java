/*
 * Robolectric tests of the menu, the settings screen and the voice-data install prompt. Settings
 * is opened the way the main screen starts it, for a result, and is driven through its
 * ListPreferences. The tests check that the choices land in the app's own preferences file and
 * that the main screen acts on them once the settings request is answered. Tests that answer the
 * voice check themselves use Launcher.start and TtsEngine.answer, since startApp always answers
 * with a pass.
 */
package com.jalnevia.vocality.tts;

import static com.jalnevia.vocality.tts.MainScreenTest.prefs;
import static com.jalnevia.vocality.tts.MainScreenTest.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.Launcher;
import standin.TtsEngine;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Opens Settings from the main screen's menu, as the main screen starts it. */
	static PreferenceActivity settings(Activity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Only peeked at, so a test can later take this request and answer it to return from
		// Settings.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		return (PreferenceActivity) Launcher.start(intent).get();
	}

	static ListPreference list(PreferenceActivity settings, String key) {
		return (ListPreference) settings.findPreference(key);
	}

	@Test
	public void menuOpensSettingsAndAbout() throws Exception {
		Activity main = startApp();
		assertTrue(settings(main) instanceof PrefsActivity);

		shadowOf(main).clickMenuItem(R.id.about_settings);
		Dialog about = ShadowDialog.getLatestDialog();
		// The About dialog shows the manual title and contact texts; its Close button must dismiss
		// it.
		assertEquals("Vocality Manual", ((TextView) about.findViewById(R.id.manualTextView)).getText().toString());
		assertEquals("support@tts-maker.example", ((TextView) about.findViewById(R.id.mailTextView)).getText().toString());
		assertEquals("www.tts-maker.example", ((TextView) about.findViewById(R.id.websiteTextView)).getText().toString());
		about.findViewById(R.id.closeBtn).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void missingVoiceDataAsksToInstallUntilToldNotTo() throws Exception {
		// The engines are installed, but the check is answered by hand with missing data, which
		// should bring up the install prompt.
		TtsEngine.install(RuntimeEnvironment.getApplication());
		ActivityController<? extends Activity> app = Launcher.start(Launcher.launchIntent());
		TtsEngine.answer(app.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Ticking this box and pressing OK should start the platform's voice-data installer, close
		// the prompt and remember not to ask again.
		dialog.findViewById(R.id.askAgainCheckBox).performClick();
		dialog.findViewById(R.id.okBtn).performClick();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadowOf(app.get()).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());
		app.pause().stop().destroy();

		// Preferences survive a restart in the same application, so the same answer must open no
		// new dialog and the latest is still the first one.
		app = Launcher.start(Launcher.launchIntent());
		TtsEngine.answer(app.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAnswerWithoutVoicesStillAsksToInstall() throws Exception {
		TtsEngine.install(RuntimeEnvironment.getApplication());
		Activity main = Launcher.start(Launcher.launchIntent()).get();
		// Missing data with no result intent at all means no voice list reaches the app; the
		// prompt still shows and the language spinner stays empty.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((Spinner) main.findViewById(R.id.langSpinner)).getCount());
	}

	@Test
	public void backFromSettingsUsesTheNewEngineAndFileNameFormat() throws Exception {
		Activity main = startApp();
		PreferenceActivity settings = settings(main);
		list(settings, "selectedEngine").setValue(TtsEngine.OTHER_ENGINE);
		list(settings, "selectedFilenameFormat").setValue("word");
		// Taking the request and answering RESULT_CANCELED stands for returning from Settings; the
		// app is expected to reload its settings whatever the result code.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// The new engine shows as a voice check started at its package.
		assertEquals(TtsEngine.OTHER_ENGINE, shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getPackageName());
		TtsEngine.answer(main, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);

		((TextView) main.findViewById(R.id.ttsText)).setText("one two");
		// With the word format, each word of "one two" is saved as a plain word.wav file.
		File dir = SavingTest.saveWords(main);
		assertTrue(new File(dir, "one.wav").exists());
		assertTrue(new File(dir, "two.wav").exists());
	}

	@Test
	public void engineListChoiceIsCopiedAndResetsTheLanguage() throws Exception {
		prefs().edit().putInt("selectedLanguageIndex", 2).commit();
		ListPreference engines = list(settings(startApp()), "selectedEngine");
		// Entries are the labels and values are the package names the engines were installed with,
		// in install order.
		assertArrayEquals(new CharSequence[] { "Google Text-to-speech", "Stand-in TTS" }, engines.getEntries());
		assertArrayEquals(new CharSequence[] { TtsEngine.DEFAULT_ENGINE, TtsEngine.OTHER_ENGINE }, engines.getEntryValues());
		engines.setValue(TtsEngine.OTHER_ENGINE);
		// Read from the app's own preferences file, so the choice was copied there; choosing an
		// engine also resets the saved language index from 2 to 0.
		assertEquals(TtsEngine.OTHER_ENGINE, prefs().getString("selectedEngine", null));
		assertEquals(0, prefs().getInt("selectedLanguageIndex", -1));
	}

	@Test
	public void fileNameFormatChoiceIsCopied() throws Exception {
		ListPreference formats = list(settings(startApp()), "selectedFilenameFormat");
		// These values match the formats that SavingTest checks file names against.
		assertArrayEquals(new CharSequence[] { "hhmmss_word", "word_hhmmss", "word" }, formats.getEntryValues());
		formats.setValue("word_hhmmss");
		assertEquals("word_hhmmss", prefs().getString("selectedFilenameFormat", null));
	}

	@Test
	public void installMissingLanguagesStartsTheInstaller() throws Exception {
		PreferenceActivity settings = settings(startApp());
		// Row 2 of the settings list, counting from 0, is expected to start the platform's
		// installer for missing voice data.
		settings.getListView().performItemClick(null, 2, 0);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadowOf(settings).getNextStartedActivity().getAction());
	}
}
