/*
 * Full-screen image viewer: it loads the URL passed in the imageUrl extra into a zoomable
 * PhotoView with Glide, and closes when the left icon is tapped.
 */
package com.callezo.qixianmi.module.launcher

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R

class ImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        findViewById<ImageView>(R.id.ivLeft).setOnClickListener {
            finish()
        }

        val imageUrl = intent.getStringExtra("imageUrl")
        // A missing or empty URL leaves the view blank rather than starting a load.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).into(findViewById<PhotoView>(R.id.pv))
        }
    }
}
