/*
 * Splash screen that waits three seconds, then opens PermissionsActivity with a fade and finishes
 * itself so Back does not return to it.
 */
package com.callezo.qixianmi.module.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.callezo.qixianmi.R
import java.util.Timer
import java.util.TimerTask

class LauncherActivity : Activity() {
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // The task runs on the Timer's own background thread, not the main thread.
        val timerTask = object : TimerTask() {
            override fun run() {
                startActivity(Intent(application, PermissionsActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                // finish() removes the splash from the back stack.
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        // The delay is in milliseconds, so 3000 is three seconds.
        timer.schedule(timerTask, 3000)
    }

    // Leaving the splash before the three seconds are up cancels the timer, so no next screen opens.
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }
}
