/*
 * Keeps the camera flash lit while the screen is pressed. onCreate picks a layout by screen width,
 * opens the camera and prepares one parameter set with torch mode and one with flash off.
 * onTouchEvent applies the first on press and the second on release. The camera is released in
 * onPause and reopened in onResume, and the references overlay follows the "show_refs" preference.
 * The settings and all-lights buttons both leave this activity.
 */
package com.mibelor.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class MCLA extends Activity {

	private ImageView allLightsButton;
	private ImageView settingButton;
	private RelativeLayout referenceLayout;
	private boolean hasFlash;
	private Camera camera;
	/**
	 * Static, so the loaded flag is shared by every instance of this class.
	 */
	private static boolean showReferences;
	/**
	 * Each parameter set comes from its own getParameters call, so setting the flash mode on one
	 * leaves the other as it was. Both are reused after onResume reopens the camera.
	 */
	private Camera.Parameters onParameters;
	private Camera.Parameters offParameters;
	private SurfaceTexture surfaceTexture;

	private void goToAla() {
		try {
			Intent intent = new Intent(MCLA.this, ALA.class);
			startActivity(intent);

			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadShowReferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		showReferences = preferences.getBoolean("show_refs", true);
	}
	
	/**
	 * onResume and onTouchEvent check the nulled field to tell whether a camera is open.
	 */
	private void releaseCamera() {
		if (camera != null)
			camera.release();	
		camera = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3: this.loadShowReferences();
					break;
		}
	}
	
	@Override
    public void onBackPressed() {
		if (camera != null)
			camera.release();

    	super.onBackPressed();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
	           
	        PreferenceManager.setDefaultValues(this, R.xml.p_mc, false);
	        
	        Configuration configuration = getResources().getConfiguration();
	        
	        // Buckets by smallest width in dp: below 360 uses amcs_a, 360–479 amcs_b, 480–599
	        // amcs_c, 600–719 amcs_d and 720 and up amcs_e. A 411 dp phone gets amcs_b.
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
				this.loadShowReferences();
			} catch (Exception e) {
				e.printStackTrace();
			}

	        this.hasFlash = getApplicationContext().getPackageManager()
	                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	        
	        // Without a flash only the error dialog is shown, the buttons get no listeners and
	        // camera stays null.
	        if (!(this.hasFlash)) {
	        	AlertDialog alert = new AlertDialog.Builder(MCLA.this).create();
	        	alert.setTitle("Error");
	        	alert.setMessage("Sorry, your device doesn't support flash light!");
	        	alert.show();
	        } else {
	        	this.referenceLayout = findViewById(R.id.rl_ref);
	        	
	        	this.allLightsButton = findViewById(R.id.ibMC);
	        	this.allLightsButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The camera is released first, so it is closed before ALA starts and this
						// activity finishes.
						releaseCamera();
						goToAla();
					}
				});
	        	
	        	this.settingButton = findViewById(R.id.ibSettingMC);
	        	this.settingButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// finish() right after the launch removes this activity, so going back
						// from settings does not return here.
						Intent intent = new Intent(MCLA.this, PMCA.class);
						startActivityForResult(intent, 3);
						overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
						finish();
					}
				});

	        	// If opening throws, the outer catch skips the rest, leaving the parameter sets,
	        	// the texture and the overlay visibility unset.
	        	this.camera = Camera.open();
	        	this.onParameters = this.camera.getParameters();
				this.offParameters = this.camera.getParameters();
	        	this.onParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				this.offParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

				// The texture only serves as a preview target, which onTouchEvent attaches on
				// Lollipop and later when the torch turns on.
				this.surfaceTexture = new SurfaceTexture(0);
	        	
	        	if (showReferences) {
	        		this.referenceLayout.setVisibility(View.VISIBLE);
	        	} else {
	        		this.referenceLayout.setVisibility(View.GONE);
	        	}
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {               
		if (this.camera != null)
			this.camera.release();

	    super.onDestroy();
	}

	/**
	 * The camera is released while the screen is away, so other apps can use it, and onResume
	 * opens it again if onCreate had opened it.
	 */
	@Override
	public void onPause() {
		releaseCamera();
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    try {
			this.loadShowReferences();
			// Without a flash, onParameters stays null and the camera is never opened here. The
			// reloaded flag does not change the overlay, whose visibility is set only in onCreate.
			if (this.onParameters != null && this.camera == null)
				this.camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is not masked, so secondary-pointer events match neither case and leave the
        // torch as it is. Without an open camera (no flash, or it failed to open) touches do nothing.
        int action = event.getAction();
        if (this.camera == null)
        	return true;
        
        switch (action) {
        	case MotionEvent.ACTION_DOWN:
        		// The torch parameter set turns the flash on. On Lollipop and later the preview
        		// texture is attached again on every press.
        		this.camera.setParameters(this.onParameters);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						camera.setPreviewTexture(surfaceTexture);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        		break;
        	case MotionEvent.ACTION_UP:
				// Release applies the flash-off set; the texture stays attached.
				this.camera.setParameters(this.offParameters);
        		break;
        }
        
        return true;
    }

}
