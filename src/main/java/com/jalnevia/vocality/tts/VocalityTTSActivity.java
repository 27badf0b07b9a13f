/*
 * Reads text from a box and either speaks it or synthesises it to WAV files, as one file for the
 * whole text or one file per word, using a speed, pitch, language and engine the user picks. At
 * startup it loads saved preferences and binds an engine in initialiseTTSengine. That engine's
 * voice-data check reports back through onActivityResult, which fills the language spinner, while
 * setupWidgets wires every control. Presets are stored as small private files and restored through
 * loadPreset, which calls setupWidgets(1) and rebuilds the engine. The utterance IDs PLAY and SAVE
 * link finished speech back to the toggle buttons. When launched with an output_folder extra, it
 * shows a reduced layout, writes a single temp.wav there and returns that file as its activity
 * result.
 */
package com.jalnevia.vocality.tts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Implements OnInitListener so that initialiseTTSengine can pass this activity as the engine's
 * init callback; onInit then installs the completion listener.
 */
public class VocalityTTSActivity extends Activity implements TextToSpeech.OnInitListener {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
	 * stay distinct.
	 */
	private static final int REQ_TTS_STATUS_CHECK = 0;
	private static final int REQ_WAV_SAVE_FILENAME = 1;
	private static final int REQ_SPLIT_WAV_SAVE_FILENAME = 2;
	private static final int PREFS_ACTIVITY_CHECK = 3;
	private static final String TAG = "Vocality TTS:";
	
	private TextToSpeech tts;
	private ToggleButton playSpeechBtn;
	private ToggleButton saveTextasWAVBtn;
	private ToggleButton saveWordsAsWAVBtn;
	private ToggleButton helpBtn;
	private EditText ttsText;
	/**
	 * Text restored from preferences by loadPreferences and put into ttsText on the first
	 * setupWidgets pass.
	 */
	private String speechText = "";
	private Spinner langSpinner;
	private ImageButton clearTxtBtn;
	private Spinner presetSpinner;
	private EditText speedDisplay;
	private EditText pitchDisplay;
	private SeekBar speechRateBar;
	private SeekBar pitchBar;
	/**
	 * Rate and pitch are held within 0.1 to 10 by the text-box handlers. They are pushed to the
	 * engine just before every speak or synthesise call, so changing them never touches the engine
	 * directly.
	 */
	private float speechRate = 1.0f;
	private float speechPitch = 1.0f;
	/**
	 * Position in langSpinner and index into locales; it is persisted so the spinner can be
	 * restored after the voice list is rebuilt.
	 */
	private int selectedLanguage = 0;
	/**
	 * Index of the preset last loaded; setupWidgets uses it to reselect the preset spinner, and -1
	 * there means the last entry.
	 */
	private int presetIndex = 0;
	/**
	 * Engine package used when preferences hold none; initialiseTTSengine still falls back to the
	 * first installed engine if this one is absent.
	 */
	private String defaultEng = "com.google.android.tts";
	/**
	 * Package of the engine in use; initialiseTTSengine may replace it, and presets store it.
	 */
	private String selectedEng = "";
	/**
	 * One of the three formats saveWords understands: hhmmss_word, word_hhmmss or word.
	 */
	private String defaultFilenameFormat = "hhmmss_word";
	private String selectedFilenameFormat = defaultFilenameFormat;
	/**
	 * Voice tags reported by the engine's data check; locales holds the parsed Locale for each tag
	 * at the same index.
	 */
	private ArrayList<String> availableVoices;
	private ArrayAdapter<CharSequence> adapter;
	private ArrayAdapter<CharSequence> presetAdapter;
	private Locale[] locales;
	/**
	 * Formats rate and pitch in US style with dot decimals, so the text stays parseable by
	 * Float.parseFloat.
	 */
	private NumberFormat df = NumberFormat.getInstance(Locale.US);
	/**
	 * Gate in onDestroy: preferences are saved and the engine released only while this is 0.
	 */
	private int betaExpired = 0;
	/**
	 * 1 means ask the user to install missing voice data and 0 suppresses the prompt; it is stored
	 * as an int in preferences.
	 */
	private int askAgainInstallLanguages = 1;
	/**
	 * While true, the touch listeners consume ACTION_DOWN and show a help popup instead of letting
	 * the widget act.
	 */
	private boolean helpMode = false;
	/**
	 * Set when the launching intent carries output_folder; it selects the reduced layout and the
	 * temp.wav export path.
	 */
	private boolean externalMode = false;
	private String externalDirectory = "";
	/**
	 * Outer reference used by dialogs built inside anonymous listeners.
	 */
	final Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Exactly two integer and two fraction digits, so 1.0 shows as 01.00 and 0.1 as 00.10; the
		// clamps elsewhere keep values at 10 or below, which fit in two digits.
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		df.setMinimumIntegerDigits(2);
		df.setMaximumIntegerDigits(2);
		
		// An output_folder extra switches to external mode, which uses its own layout and writes
		// straight into that folder.
		if(getIntent().getStringExtra("output_folder") == null)	{
			setContentView(R.layout.activity_main);
			externalMode = false;
		} 
		else {
			setContentView(R.layout.activity_external);
			externalDirectory = getIntent().getStringExtra("output_folder");
			externalMode = true;
		}

		// Order matters here. selectedEng, speechRate and speechPitch come from preferences, so
		// they must be loaded before the engine is chosen and before setupWidgets positions the
		// sliders.
		loadPreferences();
		// This only starts the engine's asynchronous data check; the language spinner is filled
		// later, when its result reaches onActivityResult.
		initialiseTTSengine();
 
		// Passing 0 performs the full first-time binding of views and listeners, which later calls
		// depend on.
		setupWidgets(0);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);  //This lets the volume buttons control the TTS volume within Vocality.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_main, menu);
	    return true;
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	   // Settings opens PrefsActivity for a result, so that an engine or filename-format change
	   // can be applied in onActivityResult.
	   switch (item.getItemId()) {  
	        case R.id.menu_settings:  
	            Intent i = new Intent(this, PrefsActivity.class);
	            startActivityForResult(i, PREFS_ACTIVITY_CHECK);
	            break;
	        case R.id.about_settings:
	        	// The About box is built from a custom layout with no title bar.
	        	final Dialog dialog = new Dialog(context);

	        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	dialog.setContentView(R.layout.about_dialog);
	        	
	        	TextView link = (TextView) dialog.findViewById(R.id.manualTextView);
	        	String linkText = "<a href='http://www.tts-maker.example/docs/manual.pdf'>Vocality Manual</a>";
	        	// Html.fromHtml turns the anchor markup into a clickable span, and
	        	// LinkMovementMethod makes taps on it open the target.
	        	link.setText(Html.fromHtml(linkText));
	        	link.setMovementMethod(LinkMovementMethod.getInstance());
	        	
	        	TextView email = (TextView) dialog.findViewById(R.id.mailTextView);
	        	String emailText = "<a href='mailto:support@tts-maker.example'>support@tts-maker.example</a>";
	        	email.setText(Html.fromHtml(emailText));
	        	email.setMovementMethod(LinkMovementMethod.getInstance());
	        	
	        	TextView website = (TextView) dialog.findViewById(R.id.websiteTextView);
	        	String websiteText = "<a href='http://www.tts-maker.example'>www.tts-maker.example</a>";
	        	website.setText(Html.fromHtml(websiteText));
	        	website.setMovementMethod(LinkMovementMethod.getInstance());
	        	
	        	Button okButton = (Button) dialog.findViewById(R.id.closeBtn);
	        	okButton.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	dialog.dismiss();  
		            }
		        });
	        	
	        	dialog.show();
	            break;
	   }
	   return true;
	}

	@Override
	  public void onDestroy() {
		// Preferences are written before the engine goes, so the current text, rate and pitch
		// survive; the engine is stopped and then shut down to release its service.
		if (betaExpired == 0) {
			savePreferences();
			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}
		}
	    super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// Installs the completion listener whatever the init status; each finished utterance is
		// matched by its ID to the button that started it.
		tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener(){
			@Override
			public void onUtteranceCompleted(final String utteranceId){
				// Completion is reported off the UI thread, so changes to the buttons are posted
				// with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(utteranceId.equals("PLAY")) {
							// Unchecking fires the play toggle's change listener, which calls
							// stopText; the speech has already ended, so this only resets the
							// toggle.
							playSpeechBtn.setChecked(false);
						}
						else if(utteranceId.equals("SAVE")) {
							saveTextasWAVBtn.setChecked(false);
							// In external mode, the finished save closes the activity and returns
							// the result that was set when the save button was pressed.
							if(externalMode) {
								finish();
							}
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the voice-data check started by initialiseTTSengine. Besides handling the
		// status, it rebuilds the language list from the voices the engine reports.
		if (requestCode == REQ_TTS_STATUS_CHECK) {
			switch (resultCode) {
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
				// Prompts only while the user has not ticked the don't-ask checkbox in
				// installTTSlanguagesDialog.
				if(askAgainInstallLanguages == 1) {
					installTTSlanguagesDialog();
				}
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
				Log.v(TAG, "TTS is installed okay");
				break;
			default:
				Log.e(TAG, "TTS engine failed");
				break;
			}
			
			// A missing intent or extra becomes an empty list, which leaves the spinner empty
			// instead of failing.
			availableVoices = data == null ? null : data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
			if(availableVoices == null) {
				availableVoices = new ArrayList<String>();
			}
			Iterator<String> voicesIt = availableVoices.iterator();
			// Sized to the voice count so that locales[i] lines up with availableVoices[i].
			locales = new Locale[availableVoices.size()];
			
			// Both views use the bundled repetition.ttf font and light grey text; the font is
			// loaded from assets on every call.
			adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					Typeface externalFont = Typeface.createFromAsset(getAssets(), "repetition.ttf");
					((TextView) v).setTypeface(externalFont);
					((TextView) v).setTextColor(0xffdddddd);
					((TextView) v).setTextSize(18);
					return v;
				}
			    @Override
			    public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    	View v = super.getDropDownView(position, convertView, parent);
			    	Typeface externalFont = Typeface.createFromAsset(getAssets(), "repetition.ttf");
			    	((TextView) v).setTypeface(externalFont);
			    	((TextView) v).setTextColor(0xffdddddd);
			    	((TextView) v).setTextSize(18);
			    	((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			    	((TextView) v).setHeight(70);
			    	
			    	return v;
			    }
			};
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
			
			langSpinner = (Spinner) findViewById(R.id.langSpinner);
			langSpinner.setAdapter(adapter);
			langSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View v, int position, long id) {
					// Switches the engine's language at once and stores the index so the choice
					// survives restarts.
					tts.setLanguage(locales[position]);
					selectedLanguage = position;
					savePreferences();
				}
				@Override
				public void onNothingSelected(AdapterView parent) {}
			});
			// In help mode the press is consumed and explained, and the list does not open.
			langSpinner.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	            	boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	            if(helpMode) {
	    	            	popupHelpDialog("Short press to select an available language/dialect");
			            	result = true;
			            }
	    	            break;
	    	        }
	                return result;
	            }
	        });
			
			int i = 0;
			while(voicesIt.hasNext()) {
				Log.v(TAG, "Voice " + (i + 1) + ": " + voicesIt.next().toString());
				// Each voice tag is split on hyphens into language, country and variant; for
				// example eng-GBR gives Locale("eng", "GBR"), whose display name goes into the
				// spinner.
				String[] langCountryVariant = availableVoices.get(i).split("-");
				if(langCountryVariant.length == 1) {
					locales[i] = new Locale(langCountryVariant[0]);
				}
				else if(langCountryVariant.length == 2) {
					locales[i] = new Locale(langCountryVariant[0], langCountryVariant[1]);
				}
				else if(langCountryVariant.length == 3) {
					locales[i] = new Locale(langCountryVariant[0], langCountryVariant[1], langCountryVariant[2]);
				}
				// A tag with more than three parts leaves locales[i] null and adds no spinner
				// entry.
				if(locales[i] != null) {
					adapter.add(locales[i].getDisplayName());
				}
				i++;
			}
			// Restores the saved position; it names the same language only if the engine reports
			// its voices in the same order as when the index was saved.
			langSpinner.setSelection(selectedLanguage);
		}
		else if(requestCode == REQ_WAV_SAVE_FILENAME) {
			switch(resultCode){
			case Activity.RESULT_OK:  				
				// The file picker returned a single path, and saveText writes the whole text
				// there.
				saveText(data.getStringExtra("FILENAME"));
			break;
			}
		}
		else if(requestCode == REQ_SPLIT_WAV_SAVE_FILENAME) {
			switch(resultCode){
			case Activity.RESULT_OK:  				
				// The file picker returned a directory, and saveWords writes one file per word
				// into it.
				saveWords(data.getStringExtra("DIR"));
			break;
			}
		}
		else if (requestCode == PREFS_ACTIVITY_CHECK) {
			SharedPreferences prefs = getSharedPreferences("com.jalnevia.vocality.tts", MODE_PRIVATE);
			// Only a changed engine triggers reloading preferences and rebuilding the engine,
			// which also reruns the voice check and repopulates the languages. A changed filename
			// format is simply copied.
			if(!selectedEng.equals(prefs.getString("selectedEngine", "default"))) {
				loadPreferences();
				initialiseTTSengine();
			}
			if(!selectedFilenameFormat.equals(prefs.getString("selectedFilenameFormat", defaultFilenameFormat))) {
				selectedFilenameFormat = prefs.getString("selectedFilenameFormat", defaultFilenameFormat);
			}
		}
	}
	
	/**
	 * Asks whether to install missing voice data. Both buttons read the checkbox: ticked sets
	 * askAgainInstallLanguages to 0 so onActivityResult stops prompting, and savePreferences
	 * persists the value.
	 */
	private void installTTSlanguagesDialog() {
		final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.install_langs_dialog);
        dialog.setTitle("Install TTS languages...");
        
        Button okButton = (Button) dialog.findViewById(R.id.okBtn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent installIntent = new Intent();
    			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
    			// Hands off to the platform's voice-data installer; the dialog does not wait for
    			// it to finish.
    			startActivity(installIntent);
    			CheckBox askAgain = (CheckBox) dialog.findViewById(R.id.askAgainCheckBox);
    			if(askAgain.isChecked()) {
    				askAgainInstallLanguages = 0;
    			}
    			else {
    				askAgainInstallLanguages = 1;
    			}
            	dialog.dismiss();  
            }
        });
        
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	CheckBox askAgain = (CheckBox) dialog.findViewById(R.id.askAgainCheckBox);
            	if(askAgain.isChecked()) {
            		//Turn off Install TTS language pack dialog...
            		askAgainInstallLanguages = 0;
            	}
            	else {
            		//Turn on Install TTS language pack dialog...
            		askAgainInstallLanguages = 1;
            	}
            	dialog.dismiss();
            }
        });
        
		dialog.show();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initialiseTTSengine() {
		// Releases any previous engine first, because this runs again after a preset load or an
		// engine change in settings.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		
		PackageManager pm = getPackageManager();
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// With no engine installed, the user is offered only a quit button, and the loops below
		// find nothing to bind.
		if (resolveInfos.size() == 0) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
			alt_bld.setTitle("Vocality Error...");
			alt_bld.setMessage("Please install a Text-To-Speech engine (e.g. IVONA, SVOX, Pico)  before trying to use Vocality.");
			alt_bld.setCancelable(true);
			alt_bld.setPositiveButton("QUIT",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			alt_bld.show();
		}
		
		// A saved engine that is no longer installed gives way to the first engine found.
		boolean engineFound = false;
		for (int i = 0; i < resolveInfos.size(); i++) {
			engineFound |= selectedEng.equals(resolveInfos.get(i).activityInfo.packageName);
		}
		// For example, with engines in packages A and B and selectedEng naming neither,
		// selectedEng becomes A.
		if (!engineFound && resolveInfos.size() > 0) {
			selectedEng = resolveInfos.get(0).activityInfo.packageName;
		}
		
		for (int i = 0; i < resolveInfos.size(); i++) {
			ActivityInfo currentActivityInfo = resolveInfos.get(i).activityInfo;
			if (selectedEng.equals(currentActivityInfo.packageName)) {
				// Build.VERSION.SDK is a string, hence the parse before comparing API levels.
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  //API level 14 supports specifying engine at tts init.
					tts = new TextToSpeech(this, this, selectedEng); 
				}
				else {
					tts = new TextToSpeech(this, this);				//Prior to API level 14, we specify engine like this:
					tts.setEngineByPackageName(selectedEng);
				}
				if (tts == null) {
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
					alt_bld.setTitle("Vocality Error...");
					alt_bld.setMessage("Error accessng TTS engine.  If using Ivona/SVOX for example, please ensure you have at least one voice installed.");
					alt_bld.setCancelable(true);
					alt_bld.setPositiveButton("QUIT",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
					alt_bld.show();
				}

				// Points the check at the chosen engine's own activity, so the voices reported
				// belong to that engine.
				checkIntent.setClassName(
						selectedEng,
						currentActivityInfo.name);

				startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
			}
		}
	}
	
	/**
	 * Rate and pitch are applied right before synthesis because the engine keeps the last values
	 * set. The SAVE ID lets the completion listener reset the save button and, in external mode,
	 * finish the activity.
	 */
	private void saveText(String filename) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SAVE");
		String text = ttsText.getText().toString();
		tts.setSpeechRate(speechRate);
		tts.setPitch(speechPitch);
		tts.synthesizeToFile(text, hashMap, filename);
	}
	
	/**
	 * Splits the text on whitespace with Scanner and queues one synthesis per word, each under the
	 * SAVE ID, so the completion listener fires once per word.
	 */
	private void saveWords(String dir) {
		String filename = null;
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SAVE");
		String text = ttsText.getText().toString();
		
		tts.setSpeechRate(speechRate);
		tts.setPitch(speechPitch);
		Scanner sc = new Scanner(text);
		while(sc.hasNext()) {
			// The clock is read for each word, so timestamps can differ within one text.
			Calendar c = Calendar.getInstance();
			int seconds = c.get(Calendar.SECOND);
			int minutes = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);
			String word =  sc.next();
			if(selectedFilenameFormat.equals("hhmmss_word")) {
				// dir is used as a prefix with no separator added. At 09:05:03 the word hello
				// gives dir + 090503_hello.wav. Two identical words stamped in the same second, or
				// any repeated word in the word format, produce the same filename.
				filename = dir + String.format(Locale.US, "%02d%02d%02d", hours, minutes, seconds) + "_" + word + ".wav";
			}
			else if(selectedFilenameFormat.equals("word_hhmmss")) {
				filename = dir + word + "_" + String.format(Locale.US, "%02d%02d%02d", hours, minutes, seconds)  + ".wav";
			}
			else if(selectedFilenameFormat.equals("word")) {
				filename = dir + word + ".wav";
			}
			
			// An unrecognised format leaves filename null, so nothing is written.
			if(filename != null) {
				tts.synthesizeToFile(word, hashMap, filename);
			}
		}
	}

	/**
	 * QUEUE_FLUSH drops anything still queued, so a new press restarts from the beginning; the
	 * PLAY ID lets the completion listener uncheck the play toggle.
	 */
	private void speakText() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "PLAY");
		String text = ttsText.getText().toString();
		tts.setSpeechRate(speechRate);
		tts.setPitch(speechPitch);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashMap);
	}
	
	private void stopText() {
		// Called when the play toggle is unchecked, either by the user or by the completion
		// listener.
		tts.stop();
	}

	/**
	 * ReInit 0 binds every view and listener. Any other value, used after a preset is loaded or
	 * saved, only resyncs the rate and pitch controls from the fields and reloads the preset list.
	 * It must first run with 0, since later calls rely on the views and listeners bound there.
	 */
	private void setupWidgets(int ReInit) {
		
		if(ReInit == 0) {
		
			helpBtn = (ToggleButton) findViewById(R.id.helpToggleBtn);
			// Toggling help mode announces the new state with a popup.
			helpBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						helpMode = true;
						popupHelpDialog("Help mode ON");
					}
					else {
						helpMode = false;
						popupHelpDialog("Help mode OFF");
					}
				}
			});
			
			ttsText = (EditText) findViewById(R.id.ttsText);
			ttsText.setText(speechText);
			ttsText.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	                boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	        	if(helpMode) {
	    	        		popupHelpDialog("Enter text to be spoken in this box");
	    	        		result = true;
	    	        	}
	    	            break;
	    	        }
	                return result;
	            }
	        });

			playSpeechBtn = (ToggleButton) findViewById(R.id.playSpeechToggleBtn);
			playSpeechBtn.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	                boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	        	if(helpMode) {
		            		popupHelpDialog("Press this button to start/stop the text being spoken");
		            		result = true;
		            	}
	    	            break;
	    	        }
	                return result;
	            }
	        });
			// Checking starts speech and unchecking stops it; the completion listener unchecks the
			// toggle at the end of playback.
			playSpeechBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						speakText();
					}
					else {
						stopText();
					}
				}
			});
			
			clearTxtBtn = (ImageButton) findViewById(R.id.clearTxtBtn);
			clearTxtBtn.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	                boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	        	if(helpMode) {
		            		popupHelpDialog("Press this button to clear the text window");
		            		result = true;
		            	}
	    	            break;
	    	        }
	                return result;
	            }
	        });
			clearTxtBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears only the box; the saved text changes the next time preferences are
					// written.
					ttsText.setText("");
				}
			});
			
			// Main layout: a second toggle chooses between one WAV file and one file per word.
			if(externalMode == false) {
				saveWordsAsWAVBtn = (ToggleButton) findViewById(R.id.saveWordsToggleBtn);
				saveWordsAsWAVBtn.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Press this button to toggle saving text as single .wav file or split into a file for each word");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });
				
				saveTextasWAVBtn = (ToggleButton) findViewById(R.id.saveToggleBtn);
				saveTextasWAVBtn.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Press this button to save the text to .wav file(s)");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });
				saveTextasWAVBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							// The word-split toggle decides which picker request is made; its
							// result comes back through onActivityResult to saveText or saveWords.
							if(saveWordsAsWAVBtn.isChecked() == false) {
								Intent intent = new Intent(VocalityTTSActivity.this, FileManagerActivity.class);
								intent.putExtra("requestCode", REQ_WAV_SAVE_FILENAME);
								startActivityForResult(intent, REQ_WAV_SAVE_FILENAME);
								// The save toggle acts as a push button: it is reset at once, and
								// its unchecked callback does nothing.
								saveTextasWAVBtn.setChecked(false);
							}
							else {
								Intent intent = new Intent(VocalityTTSActivity.this, FileManagerActivity.class);
								intent.putExtra("requestCode", REQ_SPLIT_WAV_SAVE_FILENAME);
								startActivityForResult(intent, REQ_SPLIT_WAV_SAVE_FILENAME);
								saveTextasWAVBtn.setChecked(false);
							}
						}
					}
				});
			}
			else if(externalMode == true) {
				saveTextasWAVBtn = (ToggleButton) findViewById(R.id.saveToggleBtn);
				saveTextasWAVBtn.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Press this button to export .wav file to Caustic");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });
				saveTextasWAVBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							// Writes temp.wav into the requested folder and sets a result naming
							// it; the activity finishes when the SAVE utterance completes.
							saveText(externalDirectory + "/temp.wav");
							Intent resultIntent = new Intent();
							resultIntent.putExtra("output_file", "temp.wav");
							setResult(Activity.RESULT_OK, resultIntent);
						}
					}
				});
			}
		}
			
			speechRateBar = (SeekBar) findViewById(R.id.speedSlider);
			// The slider position is 1000 times log10 of ten times the rate, a log scale: a rate
			// of 0.1 gives 0, 1.0 gives 1000 and 10 gives 2000.
			speechRateBar.setProgress((int)(1000 * Math.log10(speechRate * 10)));
			
			speedDisplay = (EditText) findViewById(R.id.speedDisplay);
			speedDisplay.setText(df.format(speechRate));
			speedDisplay.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	                boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	        	if(helpMode) {
		            		popupHelpDialog("Enter value in this box for speed at which text is spoken (Default 1.0)");
		            		result = true;
		            	}
	    	            break;
	    	        }
	                return result;
	            }
	        });
			
			// On Done, the box is parsed with a comma accepted as the decimal mark, so 1,5 reads
			// as 1.5. The value is clamped to 0.1 to 10, rewritten in df form and used to move the
			// slider; 25 becomes 10.00 and 0.05 becomes 00.10.
			speedDisplay.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0)
					{
						try {
							speechRate = Float.parseFloat(v.getText().toString().replace(",", "."));
						}
						catch (NumberFormatException nfe) {
							// a malformed number leaves the speed as it was
						}
						if(speechRate > 10) {
							speechRate = 10;
						}
						else if(speechRate < 0.1f) {
							speechRate = 0.1f;
						}
						v.setText(df.format(speechRate));
						// Moving the slider fires its change listener, which recomputes speechRate
						// from the integer position. For example, 1.23 gives position 1089, which
						// reads back as about 1.227 and shows as 01.23.
						speechRateBar.setProgress((int)(1000 * Math.log10(speechRate * 10)));
						hideKeyboard((EditText) v);
					}
					// Returns true for every editor action, so the default handling never runs.
					return true;
				}
			});
			
			// Losing focus applies the same parse, clamp and reformat as Done, so a value typed
			// and then left still takes effect.
			speedDisplay.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus == false) {
						EditText editText = (EditText) v;
						if(editText.getText().length() > 0)
						{
							try {
								speechRate = Float.parseFloat(editText.getText().toString().replace(",", "."));
							}
							catch (NumberFormatException nfe) {
								// a malformed number leaves the speed as it was
							}
							if(speechRate > 10) {
								speechRate = 10;
							}
							else if(speechRate < 0.1f) {
								speechRate = 0.1f;
							}
							editText.setText(df.format(speechRate));
							speechRateBar.setProgress((int)(1000 * Math.log10(speechRate * 10)));
						}
						editText.clearFocus();
					}
				}
			});
			
			pitchBar = (SeekBar) findViewById(R.id.pitchSlider);
			// Pitch uses the same log mapping as rate: 1.0 gives position 1000.
			pitchBar.setProgress((int)(1000 * Math.log10(speechPitch * 10)));
			
			pitchDisplay = (EditText) findViewById(R.id.pitchDisplay);
			pitchDisplay.setText(df.format(speechPitch));
			pitchDisplay.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent motionEvent) {
	                boolean result = false;
	                
	                switch(motionEvent.getAction()){
	    	        case MotionEvent.ACTION_DOWN: 
	    	        	if(helpMode) {
		            		popupHelpDialog("Enter value in this box for pitch at which text is spoken (Default 1.0)");
		            		result = true;
		            	}
	    	            break;
	    	        }
	                return result;
	            }
	        });
			
			// Same parse, clamp, reformat and slider update as the speed box, applied to pitch.
			pitchDisplay.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0)
					{
						try {
							speechPitch = Float.parseFloat(v.getText().toString().replace(",", "."));
						}
						catch (NumberFormatException nfe) {
							// a malformed number leaves the pitch as it was
						}
						if(speechPitch > 10) {
							speechPitch = 10;
						}
						else if(speechPitch < 0.1f) {
							speechPitch = 0.1f;
						}
						v.setText(df.format(speechPitch));
						pitchBar.setProgress((int)(1000 * Math.log10(speechPitch * 10)));
						hideKeyboard((EditText) v);
					}
					return true;
				}
			});
			
			// Pitch counterpart of the speed box's focus handler.
			pitchDisplay.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus == false) {
						EditText editText = (EditText) v;
						if(editText.getText().length() > 0)
						{
							try {
								speechPitch = Float.parseFloat(editText.getText().toString().replace(",", "."));
							}
							catch (NumberFormatException nfe) {
								// a malformed number leaves the pitch as it was
							}
							if(speechPitch > 10) {
								speechPitch = 10;
							}
							else if(speechPitch < 0.1f) {
								speechPitch = 0.1f;
							}
							editText.setText(df.format(speechPitch));
							pitchBar.setProgress((int)(1000 * Math.log10(speechPitch * 10)));
						}
						editText.clearFocus();
					}
				}
			});
			
			presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
			registerForContextMenu(presetSpinner);

			// Slider and preset listeners are attached once; later calls only update positions and
			// the list.
			if(ReInit == 0) {
			
				speechRateBar.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Slide to alter speed at which text is spoken (Default 1.0)");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });
				
				speechRateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Inverse of the position mapping: position 1500 gives 10^1.5 / 10,
							// about 3.16. Every change, including one set from code, is saved to
							// preferences.
							speechRate = (float) ((Math.pow(10.0, progress / 1000.0f)) / 10.0);
							if(speechRate == 0) {
								speechRate = 0.001f;
							}
							speedDisplay.setText(df.format(speechRate));
							savePreferences();
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				pitchBar.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Slide to alter pitch at which text is spoken (Default 1.0)");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });

				pitchBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Same inverse mapping as rate; position 1000 gives a pitch of 1.0.
						speechPitch = (float) ((Math.pow(10.0, progress / 1000.0f)) / 10.0);
						if(speechPitch == 0) {
							speechPitch = 0.001f;
						}
						pitchDisplay.setText(df.format(speechPitch));
						savePreferences();
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Preset entries get the same font and colours as the language spinner.
				presetAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						Typeface externalFont = Typeface.createFromAsset(getAssets(), "repetition.ttf");
						((TextView) v).setTypeface(externalFont);
						((TextView) v).setTextColor(0xffdddddd);
						((TextView) v).setTextSize(18);
						return v;
					}
				    @Override
				    public View getDropDownView(int position, View convertView, ViewGroup parent) {
				    	View v = super.getDropDownView(position, convertView, parent);
				    	Typeface externalFont = Typeface.createFromAsset(getAssets(), "repetition.ttf");
				    	((TextView) v).setTypeface(externalFont);
				    	((TextView) v).setTextColor(0xffdddddd);
				    	((TextView) v).setTextSize(18);
				    	((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				    	((TextView) v).setHeight(70);
				    	return v;
				    }
				};
				presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
			
				presetSpinner.setAdapter(presetAdapter);
				presetSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					// The counter skips the first selection callback, the one the spinner delivers
					// for its initial item, so startup does not reload a preset; later selections
					// load one.
					int count = 0;
					@Override
					public void onItemSelected(AdapterView adapter, View v, int position, long id) {
						if(count >= 1) {
							loadPreset(position, presetAdapter.getItem(position).toString());
						}
						count++;
					}
					@Override
					public void onNothingSelected(AdapterView parent) {}
				});
				presetSpinner.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent motionEvent) {
		                boolean result = false;
		                
		                switch(motionEvent.getAction()){
		    	        case MotionEvent.ACTION_DOWN: 
		    	        	if(helpMode) {
			            		popupHelpDialog("Short press to select an existing preset.  Long hold to bring up preset options menu (Delete/Overwrite/New)");
			            		result = true;
			            	}
		    	            break;
		    	        }
		                return result;
		            }
		        });
				// A long press opens a menu to create, overwrite or delete presets.
				presetSpinner.setOnLongClickListener(new OnLongClickListener() {
				    @Override
				    public boolean onLongClick(View v) {
				    	final Dialog dialog = new Dialog(context);
				        dialog.setContentView(R.layout.preset_dialog);
				        dialog.setTitle("Options");
				        
				        Button newPresetButton = (Button) dialog.findViewById(R.id.newPresetBtn);
				        newPresetButton.setOnClickListener(new OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	final Dialog savedialog = new Dialog(context);
				            	savedialog.setContentView(R.layout.file_dialog);
				            	savedialog.setTitle("Enter Preset Name to Save...");
				            	
				            	final EditText text = (EditText) savedialog.findViewById(R.id.filenameTxt);								
				            	
				            	Button saveButton = (Button) savedialog.findViewById(R.id.saveBtn);
				            	saveButton.setOnClickListener(new OnClickListener() {
				                    @Override
				                    public void onClick(View v) {
				                    	String presetName = text.getText().toString();
				                    	// An empty name is ignored and the dialog stays open.
				                    	if (presetName.length() != 0) {
				                    		savePreset(presetName);
				                    		savedialog.dismiss();
				                    		// Selects the last list entry after savePreset has
				                    		// rebuilt the list.
				                    		presetSpinner.setSelection(presetSpinner.getAdapter().getCount() - 1);
				                    	}
				                    }
				                });
				            	savedialog.show();
				            	dialog.dismiss();
				            }
				        });
				        
				        Button overwritePresetButton = (Button) dialog.findViewById(R.id.overwritePresetBtn);
				        // Overwrite and delete need an existing preset, so both are disabled when
				        // the list is empty.
				        if(presetAdapter.getCount() == 0) {
				        	overwritePresetButton.setEnabled(false);
				        }
				        overwritePresetButton.setOnClickListener(new OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	// Overwrite keeps the selected preset's name and replaces its file
				            	// with the current settings.
				            	final int position = presetSpinner.getSelectedItemPosition();								
				                savePreset(presetAdapter.getItem(position).toString());
				                dialog.dismiss();
				            }
				        });
				        
				        Button delPresetButton = (Button) dialog.findViewById(R.id.delPresetBtn);
				        if(presetAdapter.getCount() == 0) {
				        	delPresetButton.setEnabled(false);
				        }
				        delPresetButton.setOnClickListener(new OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	final int position = presetSpinner.getSelectedItemPosition();
				            	deletePreset(position, presetAdapter.getItem(position).toString());
				                dialog.dismiss();
				            }
				        });
				        
				        dialog.show();

				    return true;
				    }
				});
			}
			
			// Rebuilds the list on every call from private files whose names contain .preset.
			if(presetAdapter != null) {
				presetAdapter.clear();
				FileFilter filterPresetsOnly = new FileFilter() {
					@Override
					public boolean accept(File file) {
						if(file.getName().contains(".preset")) {
							return true;
						}
						return false;
					}
				};
				File[] presetFiles = getFilesDir().listFiles(filterPresetsOnly);
				if(presetFiles != null) {
					for (int i = 0; i < presetFiles.length; i++) {
						// Strips the directory and the 7-character .preset suffix, so
						// .../Robot.preset becomes Robot.
						int numChars = presetFiles[i].toString().lastIndexOf("/") + 1;
						String presetName = presetFiles[i].toString().substring(numChars, presetFiles[i].toString().length());
						presetName = presetName.substring(0, presetName.length() - 7);
						presetAdapter.add(presetName);
					}
					// The saved index is used unless it is -1, which selects the last preset
					// found.
					if(presetIndex != -1) {
						presetSpinner.setSelection(presetIndex);
					}
					else {
						presetSpinner.setSelection(presetFiles.length-1);
					}
				}
			}
		}
	/**
	 * Reads the settings, using the stated default for any missing key; it runs before the engine
	 * and widgets are set up.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.jalnevia.vocality.tts", MODE_PRIVATE);
		if (prefs != null) {
			selectedLanguage = prefs.getInt("selectedLanguageIndex", 0);
			speechPitch = prefs.getFloat("selectedSpeechPitch", 1.0f);
			speechRate = prefs.getFloat("selectedSpeechRate", 1.0f);
			speechText = prefs.getString("speechText", "");
			// savePreferences does not write selectedEngine or selectedFilenameFormat;
			// onActivityResult compares against these keys after the settings screen returns.
			selectedEng = prefs.getString("selectedEngine", defaultEng);
			presetIndex = prefs.getInt("presetIndex", 0);
			selectedFilenameFormat = prefs.getString("selectedFilenameFormat", defaultFilenameFormat);
			askAgainInstallLanguages = prefs.getInt("askAgainInstallLanguages", 1);
        }
        else {
        	Log.v(TAG, "Prefs is null, can't load Preferences!!!!!");
        }
	}
	
	/**
	 * Writes the settings synchronously with commit, including on every slider change. It reads
	 * ttsText, so it may only run after setupWidgets has bound that view.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("com.jalnevia.vocality.tts", MODE_PRIVATE).edit();
		if (editor != null) {
			editor.putInt("selectedLanguageIndex", selectedLanguage);
			editor.putFloat("selectedSpeechPitch", speechPitch);
			editor.putFloat("selectedSpeechRate", speechRate);
			editor.putString("speechText", ttsText.getText().toString());
			editor.putInt("presetIndex", presetIndex);
			editor.putInt("askAgainInstallLanguages", askAgainInstallLanguages);
            editor.commit();
        }
        else {
        	Log.v(TAG, "Editor is null, can't save Preferences!!!!!");
        }
	}
	
	/**
	 * Reads the fields in the exact order savePreset writes them: engine as UTF, language as int,
	 * then pitch and rate as floats, so changing one method means changing both. It then refreshes
	 * the controls and rebuilds the engine, whose voice check reapplies the language. A read error
	 * leaves the fields already read changed and skips the refresh.
	 */
	private void loadPreset(int position, String presetName) {
		presetIndex = position;
		try{
			FileInputStream fIn = openFileInput(presetName + ".preset");
			DataInputStream dis = new DataInputStream(fIn);
			selectedEng = dis.readUTF();
			selectedLanguage = dis.readInt();
			speechPitch = dis.readFloat();
			speechRate = dis.readFloat();
			dis.close();
			setupWidgets(1);
			initialiseTTSengine();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Overwrites any preset of the same name with the current engine, language index, pitch and
	 * rate, then reloads the preset list through setupWidgets(1).
	 */
	private void savePreset(String presetName) {
		try{
			FileOutputStream fOut = openFileOutput(presetName + ".preset", MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fOut);
			
			dos.writeUTF(selectedEng);
			dos.writeInt(selectedLanguage);
			dos.writeFloat(speechPitch);
			dos.writeFloat(speechRate);
			
			dos.flush();
			dos.close();
			setupWidgets(1);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Removes the file and the spinner entry by name, then resets both the saved index and the
	 * selection to the first preset.
	 */
	private void deletePreset(int position, String presetName) {
		presetIndex = 0;
		deleteFile(presetName + ".preset");
		presetAdapter.remove(presetName);
		presetSpinner.setSelection(0);
	}
	
	/**
	 * Closes the soft keyboard attached to the box's window once the box's value has been applied.
	 */
	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Shared popup for help mode and the help toggle; OK just dismisses it.
	 */
	private void popupHelpDialog(String text) {
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        alt_bld.setTitle("Vocality Help...");
        alt_bld.setMessage(text);
        alt_bld.setCancelable(true);
        alt_bld.setPositiveButton("OK", null);
        alt_bld.show();
    }
}
