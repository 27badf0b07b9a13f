/*
 * Robolectric tests of saving speech to WAV files through the folder picker activity. The main
 * screen's Save button starts the picker for a result with request code 1, or with code 2 after
 * the word-by-word toggle. The tests launch that request as a real activity, drive it and hand its
 * result back to the main screen. The picker answers a full file path under FILENAME for code 1
 * and a folder under DIR for code 2, below the external storage root that Launcher mounts.
 */
package com.jalnevia.vocality.tts;

import static com.jalnevia.vocality.tts.MainScreenTest.items;
import static com.jalnevia.vocality.tts.MainScreenTest.prefs;
import static com.jalnevia.vocality.tts.MainScreenTest.startApp;
import static com.jalnevia.vocality.tts.MainScreenTest.tts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
	/** Starts the folder picker as the main screen's Save button asks for it. */
	static Activity picker(Activity main, int requestCode) throws Exception {
		// The Save toggle is expected to stay unchecked; the request is only peeked at, so it
		// stays queued for answer() to take.
		main.findViewById(R.id.saveToggleBtn).performClick();
		assertFalse(((Checkable) main.findViewById(R.id.saveToggleBtn)).isChecked());
		IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		return Launcher.start(request.intent).get();
	}

	/** Hands the picker's own answer back to the main screen. */
	static void answer(Activity main, Activity picker) {
		assertTrue(picker.isFinishing());
		// Removes the oldest queued request, the one picker() left in place, and delivers the
		// picker's result code and intent for it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Saves the main screen's text word by word into the top folder; returns that folder. */
	static File saveWords(Activity main) throws Exception {
		// The word-by-word toggle makes Save ask with code 2; selecting at once picks the folder
		// the picker opens in.
		main.findViewById(R.id.saveWordsToggleBtn).performClick();
		Activity picker = picker(main, 2);
		picker.findViewById(R.id.selectDirBtn).performClick();
		answer(main, picker);
		return Environment.getExternalStorageDirectory();
	}

	static List<String> listed(Activity picker) {
		return items(picker.findViewById(R.id.fileListView));
	}

	static void click(Activity picker, String name) {
		((ListView) picker.findViewById(R.id.fileListView)).performItemClick(null, listed(picker).indexOf(name), 0);
	}

	@Test
	public void pickerBrowsesTheFolders() throws Exception {
		Activity main = startApp();
		// The picker opens at the external storage root and lists only folders, so note.txt is
		// left out.
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music/Rock").mkdirs();
		new File(root, "Podcasts").mkdirs();
		new File(root, "note.txt").createNewFile();
		Activity picker = picker(main, 1);
		TextView current = picker.findViewById(R.id.currentDirTextView);
		assertEquals(root.toString(), current.getText().toString());
		List<String> top = listed(picker);
		// The order at the root is not asserted, so the entries are sorted first.
		top.sort(null);
		assertEquals(Arrays.asList("Music", "Podcasts"), top);

		click(picker, "Music");
		// Inside a folder a ../ entry comes first and leads back up; the root has none.
		assertEquals(root + "/Music", current.getText().toString());
		assertEquals(Arrays.asList("../", "Rock"), listed(picker));
		click(picker, "../");
		assertEquals(root.toString(), current.getText().toString());
		assertFalse(listed(picker).contains("../"));
	}

	@Test
	public void pickerAnswersAFileName() throws Exception {
		Activity main = startApp();
		Activity picker = picker(main, 1);
		// In file mode, selecting a folder opens a name dialog; Save with an empty name leaves
		// both the dialog and the picker open.
		picker.findViewById(R.id.selectDirBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.saveBtn).performClick();
		assertTrue(dialog.isShowing());
		assertFalse(picker.isFinishing());
		((TextView) dialog.findViewById(R.id.filenameTxt)).setText("song");
		dialog.findViewById(R.id.saveBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// A name without .wav gets it appended and comes back as a full path in the current
		// folder.
		assertEquals(Environment.getExternalStorageDirectory() + "/song.wav",
				shadowOf(picker).getResultIntent().getStringExtra("FILENAME"));

		picker = picker(main, 1);
		picker.findViewById(R.id.selectDirBtn).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.filenameTxt)).setText("take.wav.old");
		dialog.findViewById(R.id.saveBtn).performClick();
		// A name that already contains .wav, even not at its end, comes back unchanged.
		assertEquals(Environment.getExternalStorageDirectory() + "/take.wav.old",
				shadowOf(picker).getResultIntent().getStringExtra("FILENAME"));
	}

	@Test
	public void pickerAnswersAFolder() throws Exception {
		Activity main = startApp();
		main.findViewById(R.id.saveWordsToggleBtn).performClick();
		Activity picker = picker(main, 2);
		picker.findViewById(R.id.selectDirBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The folder comes back with a trailing slash.
		assertEquals(Environment.getExternalStorageDirectory() + "/",
				shadowOf(picker).getResultIntent().getStringExtra("DIR"));
	}

	@Test
	public void saveWritesTheWholeTextIntoTheChosenFile() throws Exception {
		Activity main = startApp();
		((TextView) main.findViewById(R.id.ttsText)).setText("Hello whole world");
		Activity picker = picker(main, 1);
		picker.findViewById(R.id.selectDirBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.filenameTxt)).setText("all");
		dialog.findViewById(R.id.saveBtn).performClick();
		answer(main, picker);
		File saved = new File(Environment.getExternalStorageDirectory(), "all.wav");
		// The saved bytes are expected to hold the synthesized text itself, so reading them back
		// shows the whole text went into one file.
		assertEquals("Hello whole world", new String(Files.readAllBytes(saved.toPath())).trim());
	}

	@Test
	public void splitSaveWritesAFileAWordNamedByTheFormat() throws Exception {
		// Each row pairs a format preference value with a name pattern, where W is the word and
		// hhmmss is six digits.
		String[][] formats = { { "hhmmss_word", "\\d{6}_W\\.wav" }, { "word_hhmmss", "W_\\d{6}\\.wav" },
				{ "word", "W\\.wav" } };
		for (String[] format : formats) {
			prefs().edit().putString("selectedFilenameFormat", format[0]).commit();
			Activity main = startApp();
			((TextView) main.findViewById(R.id.ttsText)).setText("Hello world");
			File[] saved = saveWords(main).listFiles();
			// Sorting by path puts Hello before world: uppercase H sorts before w, and with the
			// time in front the earlier saved word comes first.
			Arrays.sort(saved);
			assertEquals(2, saved.length);
			assertTrue(saved[0].getName(), saved[0].getName().matches(format[1].replace("W", "Hello")));
			assertTrue(saved[1].getName(), saved[1].getName().matches(format[1].replace("W", "world")));
			// Removing the files leaves the next format's run with only its own two files.
			for (File file : saved) {
				file.delete();
			}
		}
		// The words are synthesized in text order, so the last one is world.
		assertEquals("world", shadowOf(tts()).getLastSynthesizeToFileText());
	}
}
