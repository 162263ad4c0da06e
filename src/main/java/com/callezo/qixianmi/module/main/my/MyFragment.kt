/*
 * Builds the "My" tab: a header with avatar and name, and a set of rows that each open another
 * activity. onCreateView inflates the layout, wires every row to onClick through initView, and
 * inserts a spacer as tall as the status bar above the user info block. onResume reloads the
 * header from Constants.isLogin and Constants.user each time the fragment comes back, so a login
 * or profile change made in another activity shows on return. Most rows send a logged-out user to
 * LogInActivity instead of their target.
 */
package com.callezo.qixianmi.module.main.my

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseFragment
import com.callezo.qixianmi.R
import com.callezo.qixianmi.module.main.my.account.LogInActivity
import com.callezo.qixianmi.module.main.my.account.MyInformationActivity
import com.callezo.qixianmi.module.main.my.address.AddressActivity
import com.callezo.qixianmi.module.main.my.collection.CollectionActivity
import com.callezo.qixianmi.module.main.my.feedback.FeedbackActivity
import com.callezo.qixianmi.module.main.my.invite.InviteActivity
import com.callezo.qixianmi.module.main.my.order.OrderActivity
import com.callezo.qixianmi.module.main.my.order.remind.RemindActivity
import com.callezo.qixianmi.module.main.my.settings.SettingsActivity
import com.callezo.qixianmi.module.main.my.wallet.WalletActivity
import com.callezo.qixianmi.utils.Constants

class MyFragment : BaseFragment(), View.OnClickListener {
    /**
     * Each gated row follows the same rule: with Constants.isLogin true it opens its own activity,
     * otherwise LogInActivity. Only ll7 (SettingsActivity) and ll10 (AboutActivity) open without a
     * login check.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.llUser -> {
                // This row reads the stored "isLogin" preference, while every other row checks
                // Constants.isLogin.
                val isLogin = getSpf("isLogin", false) as Boolean
                if (isLogin) {
                    startActivity(Intent(activity, MyInformationActivity::class.java))
                } else {
                    startActivity(Intent(activity, LogInActivity::class.java))
                }
            }
            // ll0 opens OrderActivity with no "status" extra, while ll1, ll2 and ll3 pass status
            // 0, 1 and 3, so one activity serves four rows and tells them apart by that extra.
            R.id.ll0 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, OrderActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll1 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, OrderActivity::class.java).putExtra("status", 0))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll2 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, OrderActivity::class.java).putExtra("status", 1))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll3 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, OrderActivity::class.java).putExtra("status", 3))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll4 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, RemindActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll5 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, InviteActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll6 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, WalletActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll7 -> {
                startActivity(Intent(ctx, SettingsActivity::class.java))
            }
            R.id.ll8 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, CollectionActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll9 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, FeedbackActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
            R.id.ll10 -> {
                startActivity(Intent(ctx, AboutActivity::class.java))
            }
            R.id.ll11 -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, AddressActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my, container, false)
        initView(view)
        // The result is null when the fragment has no context, and the !! below then throws, so
        // this relies on the fragment being attached while its view is created.
        val statusBarHeight = context?.let { getStatusBarHeight(it) }
        val userInfo = view.findViewById<LinearLayout>(R.id.ll_userInfo)
        // Spacer as tall as the status bar, placed at the top of the user info block
        val statusBarSpacer = TextView(context)
        statusBarSpacer.height = statusBarHeight!!
        // Index 0 puts the spacer before all existing children, pushing the user info below the
        // status bar.
        userInfo.addView(statusBarSpacer, 0)

        return view

    }

    /**
     * Runs on every return to the fragment, for example back from LogInActivity, so the header
     * always reflects the current login state; view is non-null here because onResume comes after
     * onCreateView.
     */
    override fun onResume() {
        super.onResume()
        if (Constants.isLogin) {
            // An empty or null avatar loads the white default image without cropping; a URL is
            // cropped to a circle and falls back to the same default only if it fails to load.
            if (TextUtils.isEmpty(Constants.user?.avatar)) {
                Glide.with(this).load(R.mipmap.default_head_portrait_white).into(view!!.findViewById<ImageView>(R.id.ivHead))
            } else {
                Glide.with(this)
                        .load(Constants.user?.avatar)
                        .apply(RequestOptions().error(R.mipmap.default_head_portrait_white).transform(CircleCrop()))
                        .into(view!!.findViewById<ImageView>(R.id.ivHead))
            }
            // Here tvNotLogIn shows the username, and llUserInfo is shown again in case the
            // logged-out branch hid it. tvNotLogIn is visible in both branches.
            view!!.findViewById<TextView>(R.id.tvNotLogIn).text = Constants.user?.username
            view!!.findViewById<LinearLayout>(R.id.llUserInfo).visibility = View.VISIBLE
        } else {
            // The logged-out branch hides llUserInfo and reuses tvNotLogIn for a fixed prompt,
            // which the logged-in branch later overwrites with the username.
            Glide.with(this).load(R.mipmap.default_head_portrait_white).into(view!!.findViewById<ImageView>(R.id.ivHead))
            view!!.findViewById<LinearLayout>(R.id.llUserInfo).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvNotLogIn).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvNotLogIn).text = "未登录，点击登录"
        }
    }

    /**
     * Posts "tab3" on RxBus each time the view is created, then registers this fragment as click
     * listener on all 13 rows, llUser and ll0 to ll11, which onClick tells apart by view id. A row
     * added to the layout also needs a line here and a branch in onClick.
     */
    private fun initView(v: View) {
        RxBus.instance.post("tab3")
        v.findViewById<LinearLayout>(R.id.llUser).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll0).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll1).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll2).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll3).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll4).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll5).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll6).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll7).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll8).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll9).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll10).setOnClickListener(this)
        v.findViewById<LinearLayout>(R.id.ll11).setOnClickListener(this)
    }
}
