/*
 * Stand-in for the phone's Text-To-Speech engine apps, which are not rebuilt here. It makes two engines
 * known to the package manager as activities answering ACTION_CHECK_TTS_DATA, answers an app's voice
 * check with its voices, calls the TextToSpeech's onInit once ready and reports each utterance done,
 * as an engine does.
 * Robolectric's TextToSpeech shadow does the speaking and the synthesis.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.shadows.ShadowTextToSpeech;

public final class TtsEngine {
	public static final String DEFAULT_ENGINE = "com.google.android.tts";
	public static final String OTHER_ENGINE = "org.standin.tts";
	public static final String[] VOICES = { "en-US", "de-DE", "fr-FR" };

	/** Installs both engines, with their voices, on the phone. */
	public static void install(Context context) {
		add(context, DEFAULT_ENGINE, "Google Text-to-speech");
		add(context, OTHER_ENGINE, "Stand-in TTS");
		for (String voice : VOICES) {
			ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(voice));
		}
	}

	private static void add(Context context, String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".CheckVoiceData";
		info.activityInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), info);
	}

	/**
	 * The engine binds to the activity's newest TextToSpeech (onInit) and its check activity answers
	 * the pending voice check with the given result, e.g. CHECK_VOICE_DATA_PASS.
	 */
	public static void answer(Activity activity, int result) {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		reportDone(tts);
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.getAction())) {
			throw new IllegalStateException("no voice check pending: " + check);
		}
		Intent data = new Intent().putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<String>(Arrays.asList(VOICES)));
		shadowOf(activity).receiveResult(check, result, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As an engine does, reports each utterance, saved files too, done after the call that asked for it. */
	private static void reportDone(TextToSpeech tts) {
		final UtteranceProgressListener app = shadowOf(tts).getUtteranceProgressListener();
		final Handler main = new Handler(Looper.getMainLooper());
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			// Empty here, so the app's listener never gets onStart; a real engine reports each
			// utterance's start before its done.
			@Override
			public void onStart(String utteranceId) {
			}

			// This stub posts onDone to the main looper, so the app sees it only after idling; a
			// real TextToSpeech calls it from a thread of its own.
			@Override
			public void onDone(final String utteranceId) {
				main.post(() -> app.onDone(utteranceId));
			}

			@Override
			public void onError(String utteranceId) {
				app.onError(utteranceId);
			}
		});
		shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
	}
}
