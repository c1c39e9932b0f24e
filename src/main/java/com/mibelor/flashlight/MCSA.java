/*
 * Turns the screen into a lamp. onCreate picks a layout by screen width, raises the window to full
 * brightness and wires the buttons. A press fills the screen with the colour named by the
 * "scolor_mc" preference and hides the buttons and references. On release the screen turns black
 * and they come back. The colour name and references flag are static fields, loaded in onCreate,
 * in onResume and on result code 3, and Back restores the system brightness before leaving.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MCSA extends Activity {

	private ImageView allLightsButton;
	private ImageView settingButton;
	private RelativeLayout screenLayout;
	private RelativeLayout referenceLayout;
	/**
	 * Static, so the last loaded colour is shared across instances. The initializer gives
	 * "ic_white" until preferences are read.
	 */
	private static String colorName;
	private static boolean showReferences;

	static {
		colorName = "ic_white";
	}

	private void goToAla() {
		try {
			Intent intent = new Intent(MCSA.this, ALA.class);
			startActivity(intent);

			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		showReferences = preferences.getBoolean("show_refs", true);
		// Falls back to "ic_white" when nothing is stored, the same as the static initial value.
		colorName = preferences.getString("scolor_mc", "ic_white");
	}
	
	/**
	 * Maps a stored colour name to a colour resource; "ic_red", for example, gives sb_red. A name
	 * not listed leaves the background as it was, which is sb_black after any earlier release.
	 */
	private void applyScreenColor() {
		if (colorName.equals("ic_white")) {
    		screenLayout.setBackgroundResource(R.color.sb_white);
    	} else if (colorName.equals("ic_green")) {
    		screenLayout.setBackgroundResource(R.color.sb_green);
    	} else if (colorName.equals("ic_yellow")) {
    		screenLayout.setBackgroundResource(R.color.sb_yellow);
    	} else if (colorName.equals("ic_red")) {
    		screenLayout.setBackgroundResource(R.color.sb_red);
    	} else if (colorName.equals("ic_cyan")) {
    		screenLayout.setBackgroundResource(R.color.sb_cyan);
    	} else if (colorName.equals("ic_lime")) {
    		screenLayout.setBackgroundResource(R.color.sb_lime);
    	} else if (colorName.equals("ic_cornsilk")) {
    		screenLayout.setBackgroundResource(R.color.sb_cornsilk);
    	} else if (colorName.equals("ic_purple")) {
    		screenLayout.setBackgroundResource(R.color.sb_purple);
    	} else if (colorName.equals("ic_indigo")) {
    		screenLayout.setBackgroundResource(R.color.sb_indigo);
    	} else if (colorName.equals("ic_blue")) {
    		screenLayout.setBackgroundResource(R.color.sb_blue);
    	} else if (colorName.equals("ic_magenta")) {
    		screenLayout.setBackgroundResource(R.color.sb_magenta);
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3: this.loadPreferences();
					break;
		}
	}
	
	@Override
    public void onBackPressed() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting, undoing the 1.0F
        // set in onCreate.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        this.getWindow().setAttributes(layout);

    	super.onBackPressed();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
	        
	        PreferenceManager.setDefaultValues(this, R.xml.p_mc, false);
	        
	        Configuration configuration = getResources().getConfiguration();
	        
	        // Same width buckets as the camera screen: below 360 dp uses amcs_a, the next bounds
	        // are 480, 600 and 720, and 720 and up uses amcs_e.
	        if (configuration.smallestScreenWidthDp < 360) {
	        	setContentView(R.layout.amcs_a);
	        } else if ((configuration.smallestScreenWidthDp >= 360) && (configuration.smallestScreenWidthDp < 480)) {
	        	setContentView(R.layout.amcs_b);
	        } else if ((configuration.smallestScreenWidthDp >= 480) && (configuration.smallestScreenWidthDp < 600)) {
            	setContentView(R.layout.amcs_c);
            } else if ((configuration.smallestScreenWidthDp >= 600) && (configuration.smallestScreenWidthDp < 720)) {
            	setContentView(R.layout.amcs_d);
            } else if (configuration.smallestScreenWidthDp >= 720) {
            	setContentView(R.layout.amcs_e);
            }           

            try {
				this.loadPreferences();
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // 1.0F is full brightness for this window, overriding the user's level while it is
            // shown.
            layout.screenBrightness = 1.0F;
            this.getWindow().setAttributes(layout);
            
            this.screenLayout = findViewById(R.id.mcScreen);	        	
        	this.referenceLayout = findViewById(R.id.rl_ref);
			
			this.allLightsButton = findViewById(R.id.ibMC);
        	this.allLightsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goToAla();
				}
			});
        	
        	this.settingButton = findViewById(R.id.ibSettingMC);
        	this.settingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MCSA.this, PMCA.class);
					// Request code 3 is the code onActivityResult answers by reloading
					// preferences. This activity finishes right after the launch.
					startActivityForResult(intent, 3);
					overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
					finish();
				}
			});
        	
        	// Sets only the starting visibility; after that it changes only through onTouchEvent,
        	// and onResume reloads the flag without touching the layout.
        	if (showReferences) {
        		this.referenceLayout.setVisibility(View.VISIBLE);
        	} else {
        		this.referenceLayout.setVisibility(View.GONE);
        	}	        
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
	    try {
        	// Preferences are reloaded before super.onResume, so a colour changed elsewhere
        	// applies to the next press.
        	this.loadPreferences();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    super.onResume();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch. Each press reads colorName as it is at that moment.
        int action = event.getAction();
        
        switch (action) {
        	case MotionEvent.ACTION_DOWN:
        		this.allLightsButton.setVisibility(View.GONE);
        		this.settingButton.setVisibility(View.GONE);
        		
        		applyScreenColor();
        		
        		// When references are off, the overlay is left as it is and the event is still
        		// consumed.
        		if (!showReferences)
        			return true;
        		
        		this.referenceLayout.setVisibility(View.GONE);
        		break;
        	case MotionEvent.ACTION_UP:
        		this.allLightsButton.setVisibility(View.VISIBLE);
        		this.settingButton.setVisibility(View.VISIBLE);
        		// sb_black is restored on every release, whatever colour the press showed.
        		screenLayout.setBackgroundResource(R.color.sb_black);

        		// With references off, a release never makes the overlay visible.
        		if (!showReferences)
        			return true;
        		
        		this.referenceLayout.setVisibility(View.VISIBLE);
        		break;
        }
        
        return true;
    }

}
