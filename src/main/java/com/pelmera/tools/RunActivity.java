/*
 * Hosts the game screen: lifecycle callbacks pass pause and resume on to the renderer, the sound
 * manager and sensor registration, and sensor events go to the renderer by sensor type. onCreate
 * routes volume keys, keeps the screen on and creates the sensor and sound managers. Exceptions in
 * these lifecycle methods go to ErrorLog instead of propagating. Sensors are registered in
 * onResume and unregistered in onPause, so orientation and accelerometer updates arrive only while
 * the activity is in the foreground.
 */
package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;

public class RunActivity extends Activity  implements SensorListener {

	protected GameView renderer = null;
	protected SoundManager soundManager = null;
	protected SensorManager sensorManager = null;
	protected Logger logger = null;

	public void onAccuracyChanged (int sensor, int accuracy) {
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
			
		logger.log(1, "RunActivity.onActivityResult() was called...");
		// Results from activities started elsewhere reach the renderer before the base class
		// handles them.
		renderer.onActivityResult2(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Makes the hardware volume keys adjust the music stream while this activity is in
			// front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

	     	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	        // creating the sound manager used to play files	
	    	soundManager = new SoundManager(this);
		
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e) {
			new ErrorLog("RunActivity::onCreate()", "Exception", e);
		}
	}
	
	@Override
	protected void onDestroy () {
		renderer.update();
		super.onDestroy();
	}

	@Override
	protected void onPause () {
		try {
			super.onPause();
			logger.log(2, "RunActivity::onPause() was called.");
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
				
			}
			if (renderer != null) {
				renderer.onPause();
			}
			soundManager.release();
		}
		catch (Exception e) {
			new ErrorLog("RunActivity::onPause()", "Exception", e);
		}
	}

	@Override
	protected void onResume () {
		try {
			super.onResume();
			if (sensorManager != null) {
	        	// One registration covers both sensors by OR-ing their masks, and the fastest
	        	// delay gives the most frequent updates.
	        	sensorManager.registerListener(this,SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_FASTEST);
			}		
			if (renderer != null) {
				renderer.onResume();
			}
			soundManager.onResume();
			
		}
		catch (Exception e) {
			new ErrorLog("RunActivity::onResume()", "Exception", e);
		}
	}

	public void onSensorChanged (int sensor, float[] values) {
		// Locks on the activity so that an orientation update and an accelerometer update never
		// run their renderer calls at the same time.
		synchronized (this) {
			if (sensor == SensorManager.SENSOR_ORIENTATION && renderer != null) {
				renderer.updateRotation(values[0], values[1], values[2]);
			}
			if (sensor == SensorManager.SENSOR_ACCELEROMETER && renderer != null) {
				renderer.smoothTilt(values[0], values[1], values[2]);
			}
		}
	}

	@Override
	protected void onStop () {
		super.onStop();
	}

}
