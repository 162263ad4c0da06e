/*
 * Shows the current user's invite code as text and as a 512x512 QR bitmap loaded into an image
 * view through Glide. A click on the copy view puts the plain code on the system clipboard; the
 * back view closes the screen.
 */
package com.callezo.qixianmi.module.main.my.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.zxing.client.android.encode.EncodeUtils
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants

class InviteActivity : BaseActivity(),View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id){
            R.id.ivBack -> finish()
            R.id.tvCopy -> {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Only the bare code is copied, without the prefix used in the QR payload; with no
                // current user the clip text is null.
                val clipData = ClipData.newPlainText("Label", Constants.user?.inviteCode)
                cm.primaryClip = clipData
                toast(this@InviteActivity,R.string.content_has_been_copied)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        val ivInviteCode = findViewById<ImageView>(R.id.ivInviteCode)
        val tvCode = findViewById<TextView>(R.id.tvCode)
        tvCode.text = Constants.user?.inviteCode
        // QR code payload is the invite code with a "yqm:" prefix
        val qrCodeBitmap = EncodeUtils.create2DCoderBitmap("yqm:${Constants.user?.inviteCode}",512,512)
        Glide.with(this).load(qrCodeBitmap).into(ivInviteCode)
    }



}
