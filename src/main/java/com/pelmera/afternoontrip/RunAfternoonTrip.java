/*
 * Activity that starts the game. onCreate creates the logger and the ErrorLog, then installs an
 * AfternoonTripGameView as the content view. Activity results are forwarded to that view, and
 * onDestroy runs the view's update before the superclass teardown.
 */
package com.pelmera.afternoontrip;

import android.content.Intent;
import android.os.Bundle;

import com.pelmera.tools.ErrorLog;
import com.pelmera.tools.Logger;
import com.pelmera.tools.RunActivity;

public class RunAfternoonTrip extends RunActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((AfternoonTripGameView) renderer).onActivityResult2(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The logger is created first because ErrorLog, the sound manager and the view all receive
            // it.
            logger = new Logger("com.pelmera.afternoontrip");
            logger.setLevel(0);
            new ErrorLog(this, logger, "com.pelmera.afternoontrip"); // set_static_variable
            logger.log(1, "Starting Afternoon World Trip ------------------------------------------------------");
            soundManager.setLogger(logger);
            renderer = new AfternoonTripGameView(this, soundManager, logger, false);
            setContentView(renderer);
        } catch (Exception e) {
            new ErrorLog("RunAfternoonTrip::onCreate()", "Exception", e);
        }
    }

    @Override
    protected void onDestroy() {
        renderer.update();
        super.onDestroy();
    }
}
