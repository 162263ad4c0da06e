package com.callezo.qixianmi.module.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.callezo.qixianmi.R
import java.util.Timer
import java.util.TimerTask

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        val timerTask = object : TimerTask() {
            override fun run() {
                startActivity(Intent(application, PermissionsActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        Timer().schedule(timerTask, 3000)
    }
}
