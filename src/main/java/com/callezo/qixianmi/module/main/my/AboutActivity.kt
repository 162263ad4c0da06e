package com.callezo.qixianmi.module.main.my

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R

class AboutActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The version is the one the package manager reports for this install.
        findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version_format, packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
