/*
 * Robolectric tests of preset files and of the export mode that another app can start. Presets are
 * driven as a user would drive them: a long press on the preset spinner opens an Options dialog
 * whose buttons make, overwrite or delete a preset, and picking an entry loads it. Steps idle the
 * main looper so that selection listeners and posted engine reports have run before the checks.
 */
package com.jalnevia.vocality.tts;

import static com.jalnevia.vocality.tts.MainScreenTest.idle;
import static com.jalnevia.vocality.tts.MainScreenTest.items;
import static com.jalnevia.vocality.tts.MainScreenTest.prefs;
import static com.jalnevia.vocality.tts.MainScreenTest.startApp;
import static com.jalnevia.vocality.tts.MainScreenTest.tts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Launcher;
import standin.TtsEngine;

@RunWith(RobolectricTestRunner.class)
public class PresetAndExportTest {
	/** Long-presses the preset list and clicks the Options dialog's button. */
	static void option(Activity main, int button) {
		main.findViewById(R.id.presetSpinner).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/**
	 * The New dialog stays the newest dialog after Save, so callers can check whether it closed.
	 */
	static void newPreset(Activity main, String name) {
		option(main, R.id.newPresetBtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.filenameTxt)).setText(name);
		dialog.findViewById(R.id.saveBtn).performClick();
		idle();
	}

	static List<String> presets(Activity main) {
		return items(main.findViewById(R.id.presetSpinner));
	}

	/**
	 * Selects by shown name, so the name must match a spinner entry exactly.
	 */
	static void pick(Activity main, String name) {
		((Spinner) main.findViewById(R.id.presetSpinner)).setSelection(presets(main).indexOf(name));
		idle();
	}

	@Test
	public void presetsAreMadeLoadedOverwrittenAndDeleted() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The first preset is made with the other engine selected, so loading it later must switch
		// engines.
		prefs().edit().putString("selectedEngine", TtsEngine.OTHER_ENGINE).commit();
		ActivityController<? extends Activity> app = Launcher.startApp(Launcher.launchIntent());
		// An empty name is refused: the dialog stays open and nothing is written, as the empty
		// files folder shows.
		newPreset(app.get(), "");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, files.list().length);
		newPreset(app.get(), "other");
		assertTrue(new File(files, "other.preset").exists());
		app.pause().stop().destroy();

		prefs().edit().putString("selectedEngine", TtsEngine.DEFAULT_ENGINE).commit();
		Activity main = startApp();
		((SeekBar) main.findViewById(R.id.speedSlider)).setProgress(2000);
		newPreset(main, "fast");
		assertEquals(2, presets(main).size());

		pick(main, "other");
		assertEquals("01.00", ((TextView) main.findViewById(R.id.speedDisplay)).getText().toString());
		// Loading other restores speed 1.00 and its engine, shown by a voice check started at that
		// engine's package; answering the check lets play run.
		assertEquals(TtsEngine.OTHER_ENGINE, shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getPackageName());
		TtsEngine.answer(main, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		main.findViewById(R.id.playSpeechToggleBtn).performClick();
		// Rate 100 is speed 1.00 times 100, not the 1000 that the slider at 2000 gave before
		// loading.
		assertEquals(100, ((Bundle) ReflectionHelpers.getField(tts(), "mParams")).getInt("rate"));

		((SeekBar) main.findViewById(R.id.pitchSlider)).setProgress(2000);
		// Overwrite stores the current pitch of 10.00 into the selected preset, other; switching
		// to fast and back shows that only other changed.
		option(main, R.id.overwritePresetBtn);
		pick(main, "fast");
		assertEquals("01.00", ((TextView) main.findViewById(R.id.pitchDisplay)).getText().toString());
		pick(main, "other");
		assertEquals("10.00", ((TextView) main.findViewById(R.id.pitchDisplay)).getText().toString());

		// Delete acts on the selected preset, here other, and removes both its file and its
		// spinner entry.
		option(main, R.id.delPresetBtn);
		assertFalse(new File(files, "other.preset").exists());
		assertFalse(presets(main).contains("other"));
	}

	@Test
	public void exportSavesTempWavForTheCallingApp() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getCacheDir();
		// An explicit intent carrying output_folder starts the activity in export mode, whose
		// layout has no word-by-word button.
		Intent call = new Intent().setClassName("com.jalnevia.vocality.tts", "com.jalnevia.vocality.tts.VocalityTTSActivity")
				.putExtra("output_folder", folder.toString());
		Activity export = Launcher.startApp(call).get();
		assertNull(export.findViewById(R.id.saveWordsToggleBtn));
		((TextView) export.findViewById(R.id.ttsText)).setText("Export me");
		export.findViewById(R.id.saveToggleBtn).performClick();
		// The file exists right after the click, yet the activity stays open until idling delivers
		// the done report; only then are the result set and the activity finished.
		assertTrue(new File(folder, "temp.wav").exists());
		assertEquals("Export me", shadowOf(tts()).getLastSynthesizeToFileText());
		assertFalse(export.isFinishing());
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		// The answer gives the file name only, relative to the folder the caller passed.
		assertEquals("temp.wav", shadowOf(export).getResultIntent().getStringExtra("output_file"));
		assertTrue(export.isFinishing());
	}
}
