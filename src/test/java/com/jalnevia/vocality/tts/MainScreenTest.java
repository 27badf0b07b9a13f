/*
 * Robolectric tests of the main screen, each starting it through standin.Launcher so that the
 * engines are installed and the voice check is answered before any control is used. They act on
 * controls, then read back the screen, the engine shadow and the app's preferences file.
 * Robolectric gives each test a fresh application, so saved state is written before launch. Posted
 * work, such as an utterance's done report, arrives only after idle().
 */
package com.jalnevia.vocality.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalnevia.vocality.tts",
				Context.MODE_PRIVATE);
	}

	static Activity startApp() throws Exception {
		return Launcher.startApp(Launcher.launchIntent()).get();
	}

	/**
	 * Newest TextToSpeech made so far, so after an engine switch the checks read the latest one.
	 */
	static TextToSpeech tts() {
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** The entries that a list or spinner shows. */
	static List<String> items(AdapterView<?> view) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			names.add(view.getItemAtPosition(i).toString());
		}
		return names;
	}

	/**
	 * Runs every task waiting on the main looper, such as the done report TtsEngine posts after an
	 * utterance.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startListsTheEngineVoicesAndSelectsTheSavedOne() throws Exception {
		// Index 2 is the third voice TtsEngine reports, fr-FR, so the engine should come up in
		// French, and the list should hold one entry per reported voice, in the reported order.
		prefs().edit().putInt("selectedLanguageIndex", 2).commit();
		Spinner languages = startApp().findViewById(R.id.langSpinner);
		assertEquals(3, languages.getCount());
		assertEquals(Locale.US.getDisplayName(), languages.getItemAtPosition(0));
		assertEquals(Locale.GERMANY.getDisplayName(), languages.getItemAtPosition(1));
		assertEquals(2, languages.getSelectedItemPosition());
		assertEquals(Locale.FRANCE, shadowOf(tts()).getCurrentLanguage());
	}

	@Test
	public void aSavedEngineThatIsGoneGivesWayToAnInstalledOne() throws Exception {
		// No installed engine has this package, so the app must fall back to one that is
		// installed, shown by a full language list and working playback.
		prefs().edit().putString("selectedEngine", "org.removed.tts").commit();
		Activity activity = startApp();
		assertEquals(3, ((Spinner) activity.findViewById(R.id.langSpinner)).getCount());
		((EditText) activity.findViewById(R.id.ttsText)).setText("Still here");
		activity.findViewById(R.id.playSpeechToggleBtn).performClick();
		assertEquals("Still here", shadowOf(tts()).getLastSpokenText());
	}

	@Test
	public void withoutAnEngineTheErrorDialogQuits() throws Exception {
		// Started without TtsEngine.install, so nothing answers ACTION_CHECK_TTS_DATA and the app
		// is expected to show its error dialog.
		Activity activity = Launcher.start(Launcher.launchIntent()).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please install a Text-To-Speech engine"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickingALanguageSetsAndSavesIt() throws Exception {
		Spinner languages = startApp().findViewById(R.id.langSpinner);
		// Position 1 is de-DE; idling lets the spinner's selection listener run before the engine
		// language and the saved index are checked.
		languages.setSelection(1);
		idle();
		assertEquals(Locale.GERMANY, shadowOf(tts()).getCurrentLanguage());
		assertEquals(1, prefs().getInt("selectedLanguageIndex", -1));
	}

	@Test
	public void playSpeaksAtTheSetSpeedAndPitchAndPopsUpWhenDone() throws Exception {
		Activity activity = startApp();
		((EditText) activity.findViewById(R.id.ttsText)).setText("Hello there");
		((SeekBar) activity.findViewById(R.id.speedSlider)).setProgress(2000);
		((SeekBar) activity.findViewById(R.id.pitchSlider)).setProgress(0);
		TextView play = activity.findViewById(R.id.playSpeechToggleBtn);
		play.performClick();
		assertEquals("Hello there", shadowOf(tts()).getLastSpokenText());
		// TextToSpeech.setSpeechRate and setPitch keep their value times 100 under "rate" and
		// "pitch" in this private Bundle, so 1000 is a rate of 10.00 (slider at 2000) and 10 is a
		// pitch of 0.10 (slider at 0).
		Bundle params = ReflectionHelpers.getField(tts(), "mParams");
		assertEquals(1000, params.getInt("rate"));
		assertEquals(10, params.getInt("pitch"));

		// Draining the looper delivers the posted done report; the app is then expected to relabel
		// the button Play and stop the engine.
		idle();
		assertEquals("Play", play.getText());
		assertTrue(shadowOf(tts()).isStopped());
	}

	@Test
	public void clearEmptiesTheText() throws Exception {
		Activity activity = startApp();
		EditText text = activity.findViewById(R.id.ttsText);
		text.setText("Hello");
		activity.findViewById(R.id.clearTxtBtn).performClick();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void slidersAndValueBoxesFollowEachOther() throws Exception {
		Activity activity = startApp();
		SeekBar speedSlider = activity.findViewById(R.id.speedSlider);
		EditText speed = activity.findViewById(R.id.speedDisplay);
		SeekBar pitchSlider = activity.findViewById(R.id.pitchSlider);
		EditText pitch = activity.findViewById(R.id.pitchDisplay);
		// Progress 1000 is the start value, 1.00; every asserted pair fits value = 10^((progress -
		// 1000) / 1000), shown with two digits on each side of the point, e.g. 2000 gives 10.00
		// and 0 gives 00.10.
		assertEquals(1000, speedSlider.getProgress());
		speedSlider.setProgress(2000);
		assertEquals("10.00", speed.getText().toString());

		// A comma is taken as the decimal point; 1000 + 1000 × log10(0.5) is 698.97, and the
		// expected progress of 698 drops the fraction.
		speed.setText("0,5");
		speed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("00.50", speed.getText().toString());
		assertEquals(698, speedSlider.getProgress());
		// Values above the top are clamped: 25 shows as 10.00 and moves the slider to 2000.
		speed.setText("25");
		speed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("10.00", speed.getText().toString());
		assertEquals(2000, speedSlider.getProgress());

		// The typed pitch is taken when the box loses focus, with no Done action; 0.01 is below
		// the bottom, so it is raised to 0.10, progress 0.
		pitch.requestFocus();
		pitch.setText("0.01");
		speed.requestFocus();
		assertEquals("00.10", pitch.getText().toString());
		assertEquals(0, pitchSlider.getProgress());

		// A lone separator is no number, so each box keeps its previous value, 10.00 and 00.10.
		speed.setText(",");
		speed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		pitch.setText(".");
		pitch.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("10.00", speed.getText().toString());
		assertEquals("00.10", pitch.getText().toString());
	}

	@Test
	public void helpModeExplainsTouchedControls() throws Exception {
		Activity activity = startApp();
		TextView help = activity.findViewById(R.id.helpToggleBtn);
		help.performClick();
		assertEquals("Help mode ON", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		touch(activity, R.id.ttsText);
		assertEquals("Enter text to be spoken in this box",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Turning help off may show a dialog of its own, so the latest dialog is taken after this
		// click; a touch with help off must add none.
		help.performClick();
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		touch(activity, R.id.ttsText);
		assertEquals(off, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Sends one ACTION_DOWN at (1, 1) straight to the view with that id; no ACTION_UP follows.
	 */
	static void touch(Activity activity, int id) {
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void settingsComeBackAtTheNextStart() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		new File(files, "a.preset").createNewFile();
		new File(files, "b.preset").createNewFile();
		ActivityController<? extends Activity> app = Launcher.startApp(Launcher.launchIntent());
		Activity activity = app.get();
		((EditText) activity.findViewById(R.id.ttsText)).setText("Remember me");
		((SeekBar) activity.findViewById(R.id.speedSlider)).setProgress(1500);
		((SeekBar) activity.findViewById(R.id.pitchSlider)).setProgress(500);
		((Spinner) activity.findViewById(R.id.langSpinner)).setSelection(2);
		((Spinner) activity.findViewById(R.id.presetSpinner)).setSelection(1);
		idle();
		// Taking the activity through pause, stop and destroy gives the app its chance to save
		// what it holds before the second start.
		app.pause().stop().destroy();

		activity = startApp();
		assertEquals("Remember me", ((EditText) activity.findViewById(R.id.ttsText)).getText().toString());
		// Progress 1500 reads as 10^0.5 = 3.16 and 500 reads as 10^-0.5 = 0.32, on the slider
		// scale checked above.
		assertEquals("03.16", ((EditText) activity.findViewById(R.id.speedDisplay)).getText().toString());
		assertEquals("00.32", ((EditText) activity.findViewById(R.id.pitchDisplay)).getText().toString());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.langSpinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.presetSpinner)).getSelectedItemPosition());
	}
}
