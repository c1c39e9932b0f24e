/*
 * Turns typed text into Morse code, shows the dot-and-dash string live under the input, and blinks
 * the camera torch with that code from a background task, optionally with dot and dash sounds. A
 * text watcher feeds each edit through toMorse for display, while the blink button starts a
 * MorseFlasher whose worker thread walks the raw text, sleeps for unit-based durations and
 * publishes true/false progress that the main thread turns into turnTorchOn/turnTorchOff. The
 * camera is opened in onCreate and onResume and released in onPause, onBackPressed and onDestroy.
 * flashOn, pendingText and flasher are shared between the button handlers and the task callbacks.
 * Sound, vibration and keep-screen-on flags come from default preferences, and the speed bar
 * rescales every timing field.
 */
package com.mibelor.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

@SuppressLint("NewApi")
public class MOCA extends Activity {
 
	/**
	 * Tracks what the blink button shows; static, so one value is shared by all instances of this
	 * activity in the process, and onResume resets it to false.
	 */
	private static boolean flashOn = false;
	/**
	 * Filled by loadPreferences from the sound_mc, vibration_mc and screen_on_mc keys, all
	 * defaulting to false.
	 */
	private static boolean soundOn = false;
	private static boolean vibrationOn = false;
	private static boolean screenOn = false;
	private String savedText;
	/**
	 * Text captured when the blink button starts a run; onPostExecute reads it to restart when
	 * repeat is checked, and it is set to null when a run stops.
	 */
	private String pendingText;
	private MediaPlayer dotPlayer;
	private MediaPlayer dashPlayer;
	/** Each dot and dash player is released once it has played. */
	private final MediaPlayer.OnCompletionListener releaseWhenPlayed = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	/**
	 * The prefsMC file; it holds mc_string, isCbR and Sk_Progress, and is emptied through
	 * prefsEditor whenever the activity is left by back, destroy or the two icons.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

 	private AdView adView;
 	private AdRequest adRequest;
 	private FrameLayout adContainer;
 	
	private ImageView allLightsImage;
	private ImageView settingsImage;
	private Button blinkButton;
	private Button screenButton;
	private TextView morseView;
	private String currentText;
	private EditText inputField;
	private String morseCode;
	private boolean hasFlash;
	private RelativeLayout rootLayout;
	
	private int onColor;
	private int offColor;
	private SeekBar speedBar;
	private CheckBox repeatBox;
	/**
	 * Last speed bar position, stored under Sk_Progress when the user lets go of the bar.
	 */
	private long savedProgress=100;
	
	// Varibles for the Flasher
	private TextWatcher textWatcher;
	/**
	 * Records which parameter set was last applied, so turnTorchOn and turnTorchOff skip a
	 * setParameters call when the torch is already in that state.
	 */
	private boolean torchOn;
	private Camera camera;
	/**
	 * Two separate Parameters objects read from the same camera that differ only in flash mode, so
	 * each toggle is a single setParameters call.
	 */
	private Camera.Parameters torchParams;
	private Camera.Parameters offParams;
	/**
	 * Texture built with name 0, attached as the preview texture when the torch turns on from
	 * Lollipop up.
	 */
	private SurfaceTexture previewTexture;
	private MorseFlasher flasher;
	private Vibrator vibrator;
	private AudioManager audioManager;
	
	// Set basic times (in milliseconds) for the flashes.
	// Everything else is based on this.
	private long unitMs = 100;
	/**
	 * Dot, dash, element gap, letter gap and word gap keep the ratio 1:3:1:3:7 of unitMs; at the
	 * initial 100 ms that is 100, 300, 100, 300 and 700 ms, and the speed bar recomputes all five
	 * together.
	 */
	private long dotOnMs = 1 * unitMs;
	private long dashOnMs = 3 * unitMs;
	private long gapMs = 1 * unitMs;
	private long letterGapMs = 3 * unitMs;
	private long wordGapMs = 7 * unitMs;

	/**
	 * Starts ALA and finishes this activity; any exception is only printed, so this activity stays
	 * open if starting fails.
	 */
	private void launchAla() {

		try {
			Intent intent = new Intent(MOCA.this,ALA.class);
			startActivity(intent);
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Creates a new player for every dash, so sounds can overlap and each is freed by
	 * releaseWhenPlayed; if create returns null the exception is caught and the flash timing
	 * carries on silently.
	 */
	private void playDashSound(){
		try{
			dashPlayer = MediaPlayer.create(this, R.raw.mc_dash);
			dashPlayer.setOnCompletionListener(releaseWhenPlayed);
		    dashPlayer.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void launchAla2() {

		try {

			Intent intent = new Intent(MOCA.this,ALA2.class);
			startActivity(intent);
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void playDotSound(){
		try{
			dotPlayer = MediaPlayer.create(this, R.raw.mc_dot);
			dotPlayer.setOnCompletionListener(releaseWhenPlayed);
		    dotPlayer.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Only acts when the torch is on, so repeated off calls, such as the one in onPostExecute
	 * after the last off update, do nothing.
	 */
	private void turnTorchOff() {
		try {
			if (torchOn) {
				camera.setParameters(offParams);
				torchOn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The IOException from setPreviewTexture has its own catch, so torchOn still becomes true when
	 * only that step fails.
	 */
	private void turnTorchOn() {
		try {
			if (!torchOn) {
				camera.setParameters(torchParams);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					try {
						camera.setPreviewTexture(previewTexture);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				torchOn = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while a camera is held, so calls from both onCreate and onResume open it at
	 * most once until releaseCamera clears the field; if Camera.open throws, camera stays null and
	 * the torch methods print their exceptions.
	 */
	private void openCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
				torchParams = camera.getParameters();
				offParams = camera.getParameters();
				torchParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				previewTexture = new SurfaceTexture(0);
			} catch (RuntimeException e) {
				Log.e("Failed to Open. Error: ", e.getMessage());
			}
		}
	}
	

/**
 * Converts the display width from pixels to dp, for example 1080 px at density 3.0 gives 360 dp,
 * and asks for an anchored adaptive banner of that width.
 */
private AdSize createAdSize() {
		
		 Display display = getWindowManager().getDefaultDisplay();
		    DisplayMetrics outMetrics = new DisplayMetrics(); 
		    display.getMetrics(outMetrics);

		    int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
		    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

/**
 * Defaults for these keys are written from R.xml.p_mc in onCreate; the keep-screen-on flag of the
 * root layout always mirrors screenOn.
 */
private void loadPreferences()
{
	SharedPreferences mySharedPreferences =PreferenceManager.getDefaultSharedPreferences(this);
	soundOn=mySharedPreferences.getBoolean("sound_mc", false);
	vibrationOn=mySharedPreferences.getBoolean("vibration_mc", false);
	screenOn=mySharedPreferences.getBoolean("screen_on_mc", false);
	
	if(screenOn)
	{
		rootLayout.setKeepScreenOn(true);
	}
	else
	{
		rootLayout.setKeepScreenOn(false);
	}
	
}
/**
 * Request code 3 matches the startActivityForResult call in the settings click handler, so
 * preferences are reread after that screen returns.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode==3)
    {
    	loadPreferences();
    }
}



/**
 * Trims and uppercases the text, then appends each character's code with a trailing space; a space
 * becomes two more spaces, and any unmapped character is copied as it is with no space. Example:
 * "sos hi" gives "... --- ...   .... .. ", with three spaces between the words. Empty input
 * returns "", and the input must be non-null.
 */
@SuppressLint("DefaultLocale")
static String toMorse(String normalText)
{
	String symbol;
	// Trimming affects only the display; the flasher gets the untrimmed text, so leading or
	// trailing spaces there still cost word gaps.
	normalText=normalText.trim().toUpperCase();
	String morseOutputText="";
	for(int i=0;i<normalText.length();i++)
	{
		symbol = normalText.substring(i, i+1);
		
			 if(symbol.equals("A")){symbol=".- ";}
        else if(symbol.equals("B")){symbol="-... ";}
        else if(symbol.equals("C")){symbol="-.-. ";}
        else if(symbol.equals("D")){symbol="-.. ";}
        else if(symbol.equals("E")){symbol=". ";}
        else if(symbol.equals("F")){symbol="..-. ";}   
        else if(symbol.equals("G")){symbol="--. ";}  
        else if(symbol.equals("H")){symbol=".... ";}  
        else if(symbol.equals("I")){symbol=".. ";}      
    	else if(symbol.equals("J")){symbol=".--- ";}
    	else if(symbol.equals("K")){symbol="-.- ";}
    	else if(symbol.equals("L")){symbol=".-.. ";}
    	else if(symbol.equals("M")){symbol="-- ";}
    	else if(symbol.equals("N")){symbol="-. ";}
    	else if(symbol.equals("O")){symbol="--- ";}
    	else if(symbol.equals("P")){symbol=".--. ";}
    	else if(symbol.equals("Q")){symbol="--.- ";}
    	else if(symbol.equals("R")){symbol=".-. ";}
    	else if(symbol.equals("S")){symbol="... ";}
    	else if(symbol.equals("T")){symbol="- ";}
    	else if(symbol.equals("U")){symbol="..- ";}
    	else if(symbol.equals("V")){symbol="...- ";}
    	else if(symbol.equals("W")){symbol=".-- ";}
    	else if(symbol.equals("X")){symbol="-..- ";}    	
    	else if(symbol.equals("Y")){symbol="-.-- ";}    	
    	else if(symbol.equals("Z")){symbol="--.. ";}
    	else if(symbol.equals("1")){symbol=".---- ";}
    	else if(symbol.equals("2")){symbol="..--- ";}
    	else if(symbol.equals("3")){symbol="...-- ";}
    	else if(symbol.equals("4")){symbol="....- ";}
    	else if(symbol.equals("5")){symbol="..... ";}
    	else if(symbol.equals("6")){symbol="-.... ";}
    	else if(symbol.equals("7")){symbol="--... ";}
    	else if(symbol.equals("8")){symbol="---.. ";}
    	else if(symbol.equals("9")){symbol="----. ";}
    	else if(symbol.equals("0")){symbol="----- ";}
    	else if(symbol.equals(".")){symbol=".-.-.- ";}
    	else if(symbol.equals(",")){symbol="--..-- ";}
    	else if(symbol.equals("'")){symbol=".----. ";}
    	else if(symbol.equals("\"")){symbol=".-..-. ";}
    	else if(symbol.equals("?")){symbol="..--.. ";}    	
    	else if(symbol.equals("!")){symbol="-.-.-- ";}     	
    	else if(symbol.equals("/")){symbol="-..-. ";}     	
    	else if(symbol.equals("(")){symbol="-.--. ";}  
    	else if(symbol.equals(")")){symbol="-.--.- ";}     	
    	else if(symbol.equals("&")){symbol=".-... ";}     	
    	else if(symbol.equals(":")){symbol="---... ";}     	
    	else if(symbol.equals(";")){symbol="-.-.-. ";}     	
    	else if(symbol.equals("=")){symbol="-...- ";}   
    	else if(symbol.equals("+")){symbol=".-.-. ";}   
    	else if(symbol.equals("-")){symbol="-....- ";}   
    	else if(symbol.equals("_")){symbol="..--.- ";}   
    	else if(symbol.equals("$")){symbol="...-..- ";}   
    	else if(symbol.equals("@")){symbol=".--.-. ";}   
    	else if(symbol.equals(" ")){symbol="  ";}
		
		morseOutputText+=symbol;
	}
	return morseOutputText;
}



@Override 
protected void onCreate(Bundle savedInstanceState) {
    try{
    	super.onCreate(savedInstanceState);
    	   // With readAgain false, XML defaults are written only for keys that have never been
    	   // set.
    	   PreferenceManager.setDefaultValues(this, R.xml.p_mc,false);        
            Configuration config = getResources().getConfiguration();
            // Buckets are half-open on smallestScreenWidthDp: under 360 uses a, 360–479 b, 480–599
            // c, 600–719 d, and 720 and up e.
            if (config.smallestScreenWidthDp < 360)  
            {
                setContentView(R.layout.amoc_a);            }
            else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp< 480)  
            {
                setContentView(R.layout.amoc_b);
            }
            else if (config.smallestScreenWidthDp >= 480 && config.smallestScreenWidthDp< 600)  
            {
                setContentView(R.layout.amoc_c);
            }
            else if (config.smallestScreenWidthDp >= 600&& config.smallestScreenWidthDp< 720)  
            {
                setContentView(R.layout.amoc_d);
            }
            else if(config.smallestScreenWidthDp >= 720)  
            {
               setContentView(R.layout.amoc_e);
            }
         
            try
        	{
    			loadPreferences();        		
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
            
         	// The banner is built in code and placed in the container; it is loaded only if a
         	// network is connected at creation time.
         	adRequest = new AdRequest.Builder().build();
        	adContainer = findViewById(R.id.ad_view_container);
        	adView = new AdView(this);
        	adView.setAdUnitId(getString(R.string.banner_ad_id));
         	adContainer.removeAllViews();
        	adContainer.addView(adView);
        	
        	if(isNetworkConnected())
        	{
        		loadAd();
        	}
         
    	blinkButton = findViewById(R.id.btnBlinkMC);
    	screenButton=findViewById(R.id.btnScreenMC);
    	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	rootLayout=findViewById(R.id.rl_mc);
    	inputField = findViewById(R.id.txt_m);
    	morseView=findViewById(R.id.tv_cmc);
    	
    	onColor=Color.parseColor("#00ff00");
    	offColor=Color.parseColor("#888888");
    	
    	repeatBox=findViewById(R.id.cbR);
    	// Each edit rebuilds the full Morse string from the field's current text; the watcher is
    	// kept in a field so it can be removed when the activity is left.
    	textWatcher=new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s,int start, int before, int count) {
                    	
                    	currentText = inputField.getText().toString();
                        morseCode = toMorse(currentText);
                        try {
                    		
                    		morseView.setText(morseCode);
                    	} catch (Exception e) {
                    		morseView.setText("");
                    	}
                    	
                    }
                };	
    	inputField.addTextChangedListener(textWatcher);
    		
    	// Without a flash the blink button is hidden, but the camera is still opened below.
    	hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
    			PackageManager.FEATURE_CAMERA_FLASH);
    	if (!hasFlash) {
    		
    		blinkButton.setVisibility(View.GONE);
    	}
    	openCamera();
    	
    	allLightsImage = findViewById(R.id.ibMC);
		 // Without a flash this goes to ALA2; with one it releases the camera, stops the flasher,
		 // empties prefsMC and goes to ALA.
		 allLightsImage.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {  
		
		 if (!hasFlash) {
			 launchAla2();
		 } else {
		 	releaseCamera();
		 	inputField.removeTextChangedListener(textWatcher);
		 	pendingText=null;
		 	// clear() followed by commit() empties the prefsMC file, dropping mc_string, isCbR and
		 	// Sk_Progress; prefsEditor is first assigned at the end of onCreate, before any click
		 	// can arrive.
		 	prefsEditor.clear();
		 	prefsEditor.commit();
		 	if(flasher!=null)
		 	{
		 		flasher.cancel(true);
		 	}
			 launchAla();
		 		}
		 	}
		 });
		 
		 settingsImage = findViewById(R.id.ibSettingMC);
		 // Runs the same cleanup, resets the button to LED OFF, then opens PMCA with request code
		 // 3 and a slide animation and finishes this activity.
		 settingsImage.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {  
 		
		 releaseCamera();
		 inputField.removeTextChangedListener(textWatcher);
		 pendingText=null;
		 prefsEditor.clear();
		 prefsEditor.commit();
		 if(flasher!=null)
		 	{
			 flasher.cancel(true);
		 	}
			 
			 blinkButton.setText("LED OFF");
			 blinkButton.setTextColor(offColor);
			 flashOn = false;
	          Intent intent = new Intent(MOCA.this,PMCA.class);
	          startActivityForResult(intent,3);
	          overridePendingTransition(R.anim.s_left_in,R.anim.s_right_out);
	          finish();
		 }
		 
		 
		 
		 });
		 
		 speedBar = findViewById(R.id.seekSpeed);
	        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override           
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	               // Higher progress gives a shorter unit: progress 0 gives 10*101+100 = 1110 ms,
	               // 50 gives 610 ms, and 100 gives 110 ms. A running flasher picks up the new
	               // values at its next sleep.
	               unitMs=(10*(101-progress))+100;
	               dotOnMs = 1 * unitMs;
	               dashOnMs = 3 * unitMs;
	               gapMs = 1 * unitMs;
	               letterGapMs = 3 * unitMs;
	               wordGapMs = 7 * unitMs;
	                 }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {           
	            	// prefs is assigned at the end of onCreate, so the progress is written to
	            	// prefsMC.
	            	savedProgress=speedBar.getProgress();
	                prefsEditor = prefs.edit();
	 		        prefsEditor.putLong("Sk_Progress",savedProgress);
	 		       prefsEditor.commit();
	            }
	          });
		 
		 
	    		try
            	{
	    		// Vibrates only when the ringer is in normal mode and vibration is enabled, then
	    		// toggles: off to on starts a flasher if the text is non-empty, and on to off
	    		// cancels it.
	    		blinkButton.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {  
						 int audioState = audioManager.getRingerMode();
			            	switch (audioState) {
			                case AudioManager.RINGER_MODE_NORMAL:
			                	if(vibrationOn)
			    				{
			    				vibrator.vibrate(100);
			    				}
			                    break;
			            }
			     	pendingText=inputField.getText().toString();
			     	if (!flashOn) {
			     		blinkButton.setText("LED ON");
			     		blinkButton.setTextColor(onColor);
			     		if (pendingText.length() > 0) {
			     			// A new task is built for each run because an AsyncTask can be
			     			// executed only once.
			     			flasher = new MorseFlasher();
			     			flasher.execute(pendingText);
			     		}
			     		// flashOn becomes true even for empty text, so the next tap only switches
			     		// the button back to off.
			     		flashOn = true;
			     	} else {
			     		if (flasher != null) {
			     		flasher.cancel(true);
			     		}
			     		blinkButton.setText("LED OFF");
			     		blinkButton.setTextColor(offColor);
			     		flashOn = false;
			     		pendingText = null;
			     	}
			     	}	
					 });	
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
			 
			 
try
{
	    		// Cancels any flasher and resets the button, saves the text under mc_string in
	    		// prefsMC, then starts MCSBA without finishing, so this activity stays underneath.
	    		screenButton.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {  
						 int audioState = audioManager.getRingerMode();
			            	switch (audioState) {
			                case AudioManager.RINGER_MODE_NORMAL:
			                	if(vibrationOn)
			    				{
			    				vibrator.vibrate(100);
			    				}
			                    break;
			            }
			     
			     	// flasher keeps its last task after it finishes; calling cancel on a finished
			     	// task has no effect, but the button is still reset.
			     	if(flasher!=null)
			        {
			     		flasher.cancel(true);
			     		blinkButton.setText("LED OFF");
			     		blinkButton.setTextColor(offColor);
			     		flashOn = false;
			     		pendingText = null;
			        }
			     	
			     	
			     	 savedText=inputField.getText().toString();
			
					 prefs = getSharedPreferences("prefsMC",Context.MODE_PRIVATE);
					 prefsEditor = prefs.edit();
					 prefsEditor.putString("mc_string",savedText);
					 prefsEditor.commit();


					 
					 Intent intent = new Intent(MOCA.this,MCSBA.class);
					 startActivity(intent);
					 
			     	}	
					 });	
	    		
	    		
	    	
	    		// Only stores the checked state under isCbR; the flasher reads repeatBox directly
	    		// to decide whether to repeat.
	    		repeatBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	        @Override
	    	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	        	 prefs = getSharedPreferences("prefsMC",Context.MODE_PRIVATE);
	    				 prefsEditor = prefs.edit();
	    				 prefsEditor.putBoolean("isCbR",isChecked);
	    				 prefsEditor.commit();
	    	        }
	    	    });
	    		
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}   
	    		
	    		// Gives prefs and prefsEditor their first values for the seek bar and cleanup
	    		// handlers; this commit has no changes to store.
	    		prefs = getSharedPreferences("prefsMC",Context.MODE_PRIVATE);
				prefsEditor = prefs.edit();
				prefsEditor.commit();
    }
     catch(Exception e)
     {
    	e.printStackTrace();
     }
	}
	
	/**
	 * Returns false when the connectivity service or an active network is missing, or when the
	 * active network is not connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm=  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		return false;

	}
	
	/**
	 * The ad size has to be set on the AdView before loadAd is called.
	 */
	private void loadAd() {
		
   		AdSize adSize = createAdSize();
		adView.setAdSize(adSize);
		adView.loadAd(adRequest);

		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			loadPreferences();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// onPause released the camera.
		openCamera();
		
    // The LED state always starts as off on return, whatever the button showed before, so a
    // flasher still running is cancelled.
    if(flasher!=null)
    {
        flasher.cancel(true);
    }
    flashOn = false;
	if(adView!=null)
	{
		adView.resume();
	}
	
	}
	
	

	@Override
	public void onBackPressed() {
		releaseCamera();
		inputField.removeTextChangedListener(textWatcher);
		pendingText=null;
		prefsEditor.clear();
		prefsEditor.commit();
		if(flasher!=null)
	 	{
		 flasher.cancel(true);
	 	}
		
		if(adView!=null)
		{
			adView.pause();
		}
		
		super.onBackPressed();
	}
	

	/**
	 * The camera is released while the screen is away, so other apps can use it; onResume opens it
	 * again.
	 */
	@Override
	public void onPause()
	{
		releaseCamera();
		if(adView!=null)
		{
			adView.pause();
		}

		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
		inputField.removeTextChangedListener(textWatcher);
		pendingText=null;
		prefsEditor.clear();
		prefsEditor.commit();
		if(flasher!=null)
	 	{
		 flasher.cancel(true);
	 	}
		
		
		if(adView!=null)
		{
			adView.destroy();
		}
	}

	/**
	 * The torch is switched off before release, and the field is set to null so the next
	 * openCamera opens a fresh camera with new parameter sets.
	 */
	private void releaseCamera() {
		if (camera != null) {
			turnTorchOff();
			camera.release();
		}
		camera = null;
	}

	/**
	 * Takes the text as its single parameter and publishes Boolean progress, true for torch on and
	 * false for torch off. doInBackground runs on a worker thread, while the progress,
	 * post-execute and cancel callbacks run on the main thread and touch the torch and button.
	 */
	private class MorseFlasher extends AsyncTask<String, Boolean, Void> {

		@Override
		protected Void doInBackground(String... texts) {
			Log.v("Flashlight", "Starting Morse Code flasher...");
			
		// Only texts[0] is used. Example at a 100 ms unit for "A B": after A's dash comes the 100
		// ms element gap, the 300 ms letter gap and the 700 ms space, so the torch stays off for
		// 1100 ms before B.
		char letters[] = texts[0].toCharArray();
		for (char ch : letters) {
		if (ch == ' ') {
		// Just wait a while
			sleep(wordGapMs);
		} else {
			flashCharacter(ch);
		}
		// cancel(true) interrupts the worker, so the current sleep ends early and this check stops
		// the loop between characters.
		if (isCancelled()) {
		// cancel() has been called
			return null;
		}
		}
		// With repeat checked, the word gap before the next pass is waited here, off the main
		// thread.
		if (repeatBox.isChecked()) {
			sleep(wordGapMs);
		}
		return null;
		}

		/**
		 * Interruption is caught and printed rather than rethrown, so the caller goes on to its
		 * isCancelled check.
		 */
		void sleep(long time) {
		try {
		Thread.sleep(time);
		} catch (InterruptedException e) {
		e.printStackTrace();
		}
		}

		@Override
		protected void onPostExecute(Void result) {
		
			super.onPostExecute(result);
			// With repeat checked, the same pendingText starts again at once, as doInBackground
			// already waited one word gap. Otherwise the torch and button return to the off state.
			if(repeatBox.isChecked())
			{
				blinkButton.setText("LED ON");
				blinkButton.setTextColor(onColor);
			 	// pendingText still holds the text captured by the tap that started the run, so
			 	// the same text plays again.
			 	if (pendingText.length() > 0) {
			 	 flasher = new MorseFlasher();
			 	flasher.execute(pendingText);
			 	}flashOn = true;
		} 
			
			else
			{
			turnTorchOff();
			pendingText=null;
			
			blinkButton.setText("LED OFF");
			blinkButton.setTextColor(offColor);
			flashOn = false;
		}
		}

		/**
		 * Upper and lower case letters share a code; a character with no case flashes nothing but
		 * still waits the letter gap.
		 */
		void flashCharacter(char ch) {
		Log.v("Flashlight", "Flashing code for " + ch);
		switch (ch) {
		case 'a':
		case 'A':
		flashMorseCode(".-");
		break;
		case 'b':
		case 'B':
		flashMorseCode("-...");
		break;
		case 'c':
		case 'C':
		flashMorseCode("-.-.");
		break;
		case 'd':
		case 'D':
		flashMorseCode("-..");
		break;
		case 'e':
		case 'E':
		flashMorseCode(".");
		break;
		case 'f':
		case 'F':
		flashMorseCode("..-.");
		break;
		case 'g':
		case 'G':
		flashMorseCode("--.");
		break;
		case 'h':
		case 'H':
		flashMorseCode("....");
		break;
		case 'i':
		case 'I':
		flashMorseCode("..");
		break;
		case 'j':
		case 'J':
		flashMorseCode(".---");
		break;
		case 'k':
		case 'K':
		flashMorseCode("-.-");
		break;
		case 'l':
		case 'L':
		flashMorseCode(".-..");
		break;
		case 'm':
		case 'M':
		flashMorseCode("--");
		break;
		case 'n':
		case 'N':
		flashMorseCode("-.");
		break;
		case 'o':
		case 'O':
		flashMorseCode("---");
		break;
		case 'p':
		case 'P':
		flashMorseCode(".--.");
		break;
		case 'q':
		case 'Q':
		flashMorseCode("--.-");
		break;
		case 'r':
		case 'R':
		flashMorseCode(".-.");
		break;
		case 's':
		case 'S':
		flashMorseCode("...");
		break;
		case 't':
		case 'T':
		flashMorseCode("-");
		break;
		case 'u':
		case 'U':
		flashMorseCode("..-");
		break;
		case 'v':
		case 'V':
		flashMorseCode("...-");
		break;
		case 'w':
		case 'W':
		flashMorseCode(".--");
		break;
		case 'x':
		case 'X':
		flashMorseCode("-..-");
		break;
		case 'y':
		case 'Y':
		flashMorseCode("-.--");
		break;
		case 'z':
		case 'Z':
		flashMorseCode("--..");
		break;
		case '1':
		flashMorseCode(".----");
		break;
		case '2':
		flashMorseCode("..---");
		break;
		case '3':
		flashMorseCode("...--");
		break;
		case '4':
		flashMorseCode("....-");
		break;
		case '5':
		flashMorseCode(".....");
		break;
		case '6':
		flashMorseCode("-....");
		break;
		case '7':
		flashMorseCode("--...");
		break;
		case '8':
		flashMorseCode("---..");
		break;
		case '9':
		flashMorseCode("----.");
		break;
		case '0':
		flashMorseCode("-----");
		break;
		case '.':
		flashMorseCode(".-.-.-");
		break;
		case ',':
		flashMorseCode("--..--");
		break;
		case '\'':
		flashMorseCode(".----.");
		break;
		case '"':
		flashMorseCode(".-..-.");
		break;
		case '?':
		flashMorseCode("..--..");
		break;
		case '!':
		flashMorseCode("-.-.--");
		break;
		case '/':
		flashMorseCode("-..-.");
		break;
		case '(':
		flashMorseCode("-.--.");
		break;
		case ')':
		flashMorseCode("-.--.-");
		break;
		case '&':
		flashMorseCode(".-...");
		break;
		case ':':
		flashMorseCode("---...");
		break;
		case ';':
		flashMorseCode("-.-.-.");
		break;
		case '=':
		flashMorseCode("-...-");
		break;
		case '+':
		flashMorseCode(".-.-.");
		break;
		case '-':
		flashMorseCode("-....-");
		break;
		case '_':
		flashMorseCode("..--.-");
		break;
		case '$':
		flashMorseCode("...-..-");
		break;
		case '@':
		flashMorseCode(".--.-.");
		break;
		}
		sleep(letterGapMs);
		}

		/**
		 * Any symbol other than '.' is flashed as a dash. Each symbol turns the torch on, holds
		 * for the dot or dash time, turns it off and waits gapMs, so every letter ends with one
		 * element gap before flashCharacter's letter gap.
		 */
		void flashMorseCode(String morse) {
		Log.v("Flashlight", "Flashing code " + morse);
		char characters[] = morse.toCharArray();
		for (char ch : characters) {
		Log.v("Flashlight", "Flashing " + ch);
		publishProgress(true);
		if (ch == '.') {
			if(soundOn)
			{
				playDotSound();
			}
		sleep(dotOnMs);
		} 
		else {
			if(soundOn)
			{
				playDashSound();
			}
		sleep(dashOnMs);
		}
		publishProgress(false);
		sleep(gapMs);
		if (isCancelled()) {
		// cancel() has been called
		break;
		}
		}
		}

		@Override
		protected void onProgressUpdate(Boolean... on) {
			if (on[0]) {
				turnTorchOn();
			} else {
				turnTorchOff();
			}
		}
		@Override
		protected void onCancelled() {
				super.onCancelled();
				turnTorchOff();
				// A flasher that a new tap has replaced leaves the new one's text alone.
				if (flasher == this) {
				pendingText=null;
				}
			
			}
		}
	
}
