/*
 * Runnable that shows a short toast with the loading percentage; GameView posts it to the UI
 * thread.
 */
package com.pelmera.tools;

import android.widget.Toast;

class LoadingToast implements Runnable {
	final GameView view;
	private final int progressPercent;
	
	LoadingToast (GameView view, int progressPercent)
	{
		this.view = view;
		this.progressPercent = progressPercent;
	}
	
	public void run()
	{
		Toast.makeText(view.activity , " L O A D I N G ... " + progressPercent + "%", Toast.LENGTH_SHORT).show();
	}
}
