/*
 * Settings screen that shows the signed-in user's avatar, nickname and username, with rows for
 * profile, password, sharing, update check, cache clearing and logout. initView fills the header
 * from Constants.user when Constants.isLogin is set, and otherwise hides the password row and the
 * logout button. It also initialises MobSDK, which the OnekeyShare call in showShare relies on.
 * onClick routes each row: the profile and password rows check the stored "isLogin" preference,
 * while update checks and logout are passed to other screens as RxBus string events.
 */
package com.callezo.qixianmi.module.main.my.settings

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import cn.sharesdk.onekeyshare.OnekeyShare

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.callezo.library.life.RxBus
import com.callezo.library.utils.CacheUtils
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.module.main.my.account.LogInActivity
import com.callezo.qixianmi.module.main.my.account.MyInformationActivity
import com.callezo.qixianmi.module.main.my.account.PasswordActivity
import com.callezo.qixianmi.utils.Constants
import com.mob.MobSDK

import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> finish()
            R.id.rlInformation -> {
                // Login state here comes from preferences, not from Constants.isLogin; a
                // signed-out user is sent to LogInActivity instead.
                if (getSpf("isLogin", false) as Boolean) {//是否登录
                    startActivity(Intent(ctx, MyInformationActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.rlPassword -> {
                // A signed-out tap does nothing, and initView also hides this row in that state.
                if (getSpf("isLogin", false) as Boolean) {//是否登录
                    startActivity(Intent(ctx, PasswordActivity::class.java))
                }
            }
            R.id.rlShare -> {
                showShare()
            }
            R.id.tvLogOut -> {
                // Clears the in-memory login state and the stored "isLogin" and "userData"
                // preferences, then posts "eventDetail" on RxBus before closing.
                Constants.isLogin = false
                Constants.user = null
                setSpf("isLogin", false)
                setSpf("userData", "")
                RxBus.instance.post("eventDetail")
                finish()
            }
            R.id.rlUpdate -> {
                RxBus.instance.post("checkUpdate")
            }
            R.id.rlCache -> {
                CacheUtils.clearAllCache(ctx)
                // The size is measured again after clearing, so the label shows what remains.
                tvCache.text = CacheUtils.getTotalCacheSize(ctx)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initView()
    }

    private fun initView() {
        MobSDK.init(this)
        if (Constants.isLogin) {
            // An empty or null avatar loads the bundled default without cropping; a URL is
            // circle-cropped, and the default is shown if loading fails.
            if (TextUtils.isEmpty(Constants.user?.avatar)) {
                Glide.with(this).load(R.mipmap.default_head_portrait).into(ivHead)
            } else {
                Glide.with(this).load(Constants.user?.avatar)
                        .apply(RequestOptions()
                                .error(R.mipmap.default_head_portrait)
                                .transform(CircleCrop()))
                        .into(ivHead)
            }
            tvNickname.text = Constants.user?.nickName
            tvName.text = Constants.user?.username
            rlPassword.visibility = View.VISIBLE
            tvLogOut.visibility = View.VISIBLE
        } else {
            Glide.with(this).load(R.mipmap.default_head_portrait).into(ivHead)
            rlPassword.visibility = View.GONE
            tvLogOut.visibility = View.GONE
        }
        tvCache.text = CacheUtils.getTotalCacheSize(ctx)
    }

    private fun showShare() {
        val oks = OnekeyShare()
        oks.disableSSOWhenAuthorize()
        //信息
        oks.setTitle(getString(R.string.app_name))
        oks.setText("【七鲜米】亲因胚芽米是活性米，米粒上有一颗胚芽，所以储存要求更高，胚芽米收到以后打开真空包装包装后要进行冷藏，没有打开真空包装常温保存就好。")
        //图片
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The two-argument getDrawable exists from API 21, and this branch takes it only above
            // Lollipop. Both branches cast to BitmapDrawable, so the launcher icon must resolve to
            // a bitmap.
            oks.setImageData((resources.getDrawable(R.mipmap.ic_launcher, null) as BitmapDrawable).bitmap)
        } else {
            @Suppress("DEPRECATION")
            oks.setImageData((resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
        }
        //网址
        oks.setUrl("http://203.0.113.10/static/qxm/download/QXM.apk")

        // 启动分享
        oks.show(this)
    }
}
