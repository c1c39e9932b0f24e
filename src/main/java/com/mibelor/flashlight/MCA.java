/*
 * Routes the launch to one light screen chosen by the "mc_mode" preference and then finishes. Mode
 * 0 opens MOCA, mode 1 opens MCLA when the device reports a camera flash and MOCA otherwise, and
 * mode 2 opens MCSA. Any other value starts nothing and leaves the amc layout on screen.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MCA extends Activity {

	private int mode = 0;
	private boolean hasFlash = false;
	private String modeValue;
	
	/**
	 * If the stored text is not a number, parseInt throws and the catch leaves mode unchanged,
	 * which is 0 on first load, so MOCA opens.
	 */
	private void loadMode() {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			this.modeValue = preferences.getString("mc_mode", "0");
			
			this.mode = Integer.parseInt(this.modeValue);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 3 only reloads the mode; no screen is started from here.
			case 3: this.loadMode();
					break;
		}
	}

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
	           
	        // With readAgain false, the p_mc defaults are written only once, so they do not
	        // overwrite values the user has chosen.
	        PreferenceManager.setDefaultValues(this, R.xml.p_mc, false);
	        
	        setContentView(R.layout.amc);

	        this.hasFlash = getApplicationContext().getPackageManager()
	                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	        
	        try {
				this.loadMode();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        if (this.mode == 0) {
	        	Intent intent = new Intent(MCA.this, MOCA.class);
	        	startActivity(intent);
	        	finish();
	        } else if (this.mode == 1) {
	        	//Camera light, if the device has a flash
	        	if (!(this.hasFlash)) {
	        		Intent intent = new Intent(MCA.this, MOCA.class);
		        	startActivity(intent);
		        	finish();
	        	} else {
	        		Intent intent = new Intent(MCA.this, MCLA.class);
	        		startActivity(intent);
	        		finish();
	        	}  	
	        } else if (this.mode == 2) {
	        	//Screen light
        		Intent intent = new Intent(MCA.this, MCSA.class);
        		startActivity(intent);
        		finish();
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
	    super.onResume();
	}

}
