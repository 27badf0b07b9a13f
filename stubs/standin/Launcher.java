/*
 * Stand-in for the phone's launcher, the host that starts the app; it does the host's part only.
 * Run as the README's start command: with the stand-in TTS engine installed and external storage
 * mounted, it starts the activity that the manifest's launcher entry names, lets the engine answer,
 * saves a picture of the screen to target/screen.png and prints what the screen shows.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnevia.vocality.tts.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/** The intent of the manifest's launcher entry. */
	public static Intent launchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Mounts external storage and starts the activity that the phone resolves for the intent. */
	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		// A real launcher leaves storage alone; this stub marks external storage as mounted before
		// every start, so each activity started through it finds storage ready.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	/** Installs the stand-in engine, starts the app for the intent and lets the engine answer. */
	public static ActivityController<? extends Activity> startApp(Intent intent) throws Exception {
		TtsEngine.install(RuntimeEnvironment.getApplication());
		ActivityController<? extends Activity> app = start(intent);
		TtsEngine.answer(app.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		return app;
	}

	@Test
	public void launch() throws Exception {
		Activity activity = startApp(launchIntent()).get();

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Spinner languages = activity.findViewById(R.id.langSpinner);
		for (int i = 0; i < languages.getCount(); i++) {
			System.out.println("Language: " + languages.getItemAtPosition(i)
					+ (i == languages.getSelectedItemPosition() ? " (selected)" : ""));
		}
		System.out.println("Speed: " + ((TextView) activity.findViewById(R.id.speedDisplay)).getText());
		System.out.println("Pitch: " + ((TextView) activity.findViewById(R.id.pitchDisplay)).getText());
		System.out.println("Screen: target/screen.png");
	}
}
