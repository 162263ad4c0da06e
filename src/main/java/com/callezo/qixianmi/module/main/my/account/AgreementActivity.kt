package com.callezo.qixianmi.module.main.my.account

import android.os.Bundle
import android.view.View

import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R

/**
 * Shows the user agreement; its text is the agreement_text string of the layout.
 */
class AgreementActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
    }
}
