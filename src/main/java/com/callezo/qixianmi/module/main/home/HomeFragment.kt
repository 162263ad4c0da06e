/*
 * Builds the home screen: two auto-advancing image banners with dot indicators, a news ticker, a
 * quiz event card, a paged presell pager and a category-tabbed product grid with pull-to-refresh
 * and load-more. onCreateView calls initView, which wires the search box, the scan and invite
 * buttons and the refresh layout, and then calls getHome. The single home response fills the
 * JsonArray fields and feeds the banner, ticker, event, presell and tab builders, and initTab then
 * starts productList for the first category. The fields type and page hold the product query: tab
 * selection, refresh and load-more change them before each productList call, and productList steps
 * page back when a later page comes back empty. Two lateinit Timers are created in onResume and
 * cancelled in onPause to move the banners on the UI thread, while a QR scan either opens sign-up
 * with an invite code or redeems an eight-character coupon code through useCoupon.
 */
package com.callezo.qixianmi.module.main.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.google.zxing.client.android.CaptureActivity
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseFragment
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Cart
import com.callezo.qixianmi.bean.Coupon
import com.callezo.qixianmi.bean.Event
import com.callezo.qixianmi.bean.Product
import com.callezo.qixianmi.module.main.home.answer.AnswerActivity
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity
import com.callezo.qixianmi.module.main.information.InformationDetailActivity
import com.callezo.qixianmi.module.main.my.account.LogInActivity
import com.callezo.qixianmi.module.main.my.account.SignUpActivity
import com.callezo.qixianmi.module.main.my.invite.InviteActivity
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.sunfusheng.marqueeview.MarqueeView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_home.*

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Registered in initView as the click listener of the scan and invite views, so onClick only has
 * to tell those two ids apart.
 */
class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Category id sent as "type" by productList; it is 0 until initTab copies the first tab's tag,
     * and it changes with each selected tab.
     */
    private var type: Int = 0
    /**
     * The raw "active" element of the last home response. event() and eventIsLogin() read it each
     * time they run, so onResume can redraw the card without a new request.
     */
    private var active: JsonElement = JsonObject()
    /**
     * Handed to the PresellAdapter built in initView; getHome replaces both this array and the
     * adapter when the response arrives.
     */
    private var presellgoodsArray: JsonArray = JsonArray()
    /**
     * This array and the three below keep the last home response, and each keeps its earlier value
     * when its key comes back as JSON null.
     */
    private var goodsClassify: JsonArray = JsonArray()
    private var informationArray: JsonArray = JsonArray()
    private var bannerArray2: JsonArray = JsonArray()
    private var bannerArray1: JsonArray = JsonArray()
    /**
     * Page number starting at 1, sent to productList; refresh and tab changes reset it to 1,
     * load-more raises it, and an empty later page lowers it again.
     */
    private var page: Int = 1
    /**
     * One ImageView per banner1 entry, rebuilt by bannerList; the first timer wraps vpAD back to 0
     * when it reaches the last index of this list.
     */
    val ivADs = mutableListOf<ImageView>()
    /**
     * Same role for banner2, vpAD2 and the second timer.
     */
    val ivADs2 = mutableListOf<ImageView>()
    /**
     * Passed to ProductAdapter in initView; productList clears or appends to it and then notifies
     * the grid adapter.
     */
    private val products: MutableList<Product> = mutableListOf()
    /**
     * Titles shown by the ticker. onStart and onStop only start or stop flipping when this list is
     * non-empty, which is after informationList has filled it.
     */
    private val newsList: MutableList<String> = mutableListOf()
    /**
     * A cancelled java.util.Timer cannot schedule again, so onResume creates a new one each time
     * and onPause cancels it.
     */
    private lateinit var timer: Timer
    private lateinit var timer2: Timer
    /**
     * Built in initView so that onResume can notify it before any response; getHome swaps in one
     * built on the fresh array.
     */
    private lateinit var presellAdapter: PresellAdapter

    /**
     * Inflates the layout and lets initView wire it and start the home request. It then inserts a
     * view as tall as the status bar, in the title green colour, at the top of the main layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)!!
        initView(view)
        val statusHeight = context?.let { getStatusBarHeight(it) }
        val mainLayout = view.findViewById<LinearLayout>(R.id.ll_home_main)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val status = TextView(getContext())
        status.height = statusHeight!!
        status.setBackgroundColor(resources.getColor(R.color.title_green))
        status.layoutParams = layoutParams
        // Index 0 places the spacer above every view the layout inflated.
        mainLayout.addView(status, 0)
        return view
    }

    /**
     * Scan opens the zxing capture screen for QR codes only, using request code 1, which
     * onActivityResult checks. The invite button needs a login and sends a logged-out user to the
     * log-in screen instead.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvScan -> startActivityForResult(Intent(ctx, CaptureActivity::class.java).setAction("com.google.zxing.client.android.SCAN").putExtra("SCAN_FORMATS", "QR_CODE"), 1)
            R.id.tvInviteCode -> {
                if (Constants.isLogin) {
                    startActivity(Intent(ctx, InviteActivity::class.java))
                } else {
                    startActivity(Intent(ctx, LogInActivity::class.java))
                }
            }
        }
    }

    override fun accept(t: String) {
        // Redraws the event card when another screen posts "eventDetail", but only for a logged-in
        // user, with the logged-in labels.
        if (Constants.isLogin && t == "eventDetail") {
            eventIsLogin()
        }
    }

    /**
     * Paired with onStop, so the ticker flips only while the fragment is started and only once the
     * news titles have arrived.
     */
    override fun onStart() {
        super.onStart()
        if (newsList.isNotEmpty()) mv.startFlipping()
    }


    /**
     * Starts two fixed-rate timers, every 3.5 s and every 5 s with the first tick after the same
     * delay, to move the two banners. It also redraws the event card for the current login state
     * and refreshes the presell pager.
     */
    override fun onResume() {
        super.onResume()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // activity is null once the fragment is detached, so a tick that fires then does
                // nothing; the view work is posted to the UI thread because TimerTask runs on the
                // timer's own thread.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // vpAD is a synthetic view lookup and is null when the view is gone. With
                        // three banners the item goes 0, 1, 2, then back to 0.
                        if (vpAD != null && ivADs.isNotEmpty()) {
                            if (vpAD.currentItem == ivADs.size - 1) {
                                vpAD.currentItem = 0
                            } else {
                                vpAD.currentItem = vpAD.currentItem + 1
                            }

                            vpAD.adapter?.notifyDataSetChanged()
                        }
                    }
                })
            }
        }, 3500, 3500)

        timer2 = Timer()
        timer2.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Same stepping as the first timer, for vpAD2 and ivADs2, every 5 s.
                        if (vpAD2 != null && ivADs2.isNotEmpty()) {
                            if (vpAD2.currentItem == ivADs2.size - 1) {
                                vpAD2.currentItem = 0
                            } else {
                                vpAD2.currentItem = vpAD2.currentItem + 1
                            }

                            vpAD2.adapter!!.notifyDataSetChanged()
                        }
                    }
                })
            }
        }, 5000, 5000)
        // Redrawing here picks up a log-in or purchase made on another screen, using the active
        // element kept from the last home response.
        if (Constants.isLogin) {
            eventIsLogin()
        } else {
            event()
        }

        // presellAdapter is set in initView, so this line also runs before the home response has
        // arrived.
        presellAdapter.notifyDataSetChanged()

        // The pager is moved back to its first page only when it already shows a page.
        if (vp_presell_list.getChildAt(0) != null) {
            vp_presell_list.currentItem = 0
            vp_presell_list.adapter?.notifyDataSetChanged()
        }

    }

    /**
     * Stops both banner timers, and purge removes the cancelled tasks from their queues. onResume
     * builds new timers when the fragment comes back.
     */
    override fun onPause() {
        super.onPause()
        timer.cancel()
        timer.purge()
        timer2.cancel()
        timer2.purge()
    }

    override fun onStop() {
        super.onStop()
        if (newsList.isNotEmpty()) mv.stopFlipping()
    }

    /**
     * Handles the QR result of request code 1. Text that contains "yqm:" is treated as an invite
     * and is checked first, so a logged-out user goes to sign-up with that prefix removed, for
     * example "yqm:AB12" gives invite "AB12". Otherwise an eight-character text is a coupon code,
     * used only when logged in, and text of any other length is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scanner returns RESULT_OK with a scan result
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val scanResult = data?.getStringExtra("SCAN_RESULT")
            Log.i(TAG, scanResult)
            if (!TextUtils.isEmpty(scanResult)) {
                if (scanResult!!.contains("yqm:")) {
                    if (!Constants.isLogin) {
                        val intent = Intent(activity as Context, SignUpActivity::class.java).putExtra("invite", scanResult.replace("yqm:", ""))
                        startActivity(intent)
                    } else {
                        context?.toast("您已登陆")
                    }
                } else if (scanResult.length == 8) {
                    if (Constants.isLogin) {
                        useCoupon(scanResult)
                    } else {
                        ctx?.toast(R.string.not_logged_in)
                    }
                }
            }
        }
    }

    /**
     * Posts "tab0" on RxBus each time the view is created. It then wires scan, invite and search,
     * sets up the two-column product grid and the refresh layout, creates presellAdapter before
     * onResume needs it, and starts getHome last.
     */
    private fun initView(v: View) {
        RxBus.instance.post("tab0")
        v.findViewById<View>(R.id.tvScan).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tvInviteCode).setOnClickListener(this)
        // Only the IME search action is handled: empty text shows a toast, and any other text
        // opens SearchActivity with it as "search". Returning false also lets the default handling
        // of the action run.
        v.findViewById<EditText>(R.id.etSearchProduct).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v != null) {
                    if (v.text.toString().isEmpty()) {
                        ctx?.toast("请输入搜索内容")
                    } else {
                        val intent = Intent(context, SearchActivity::class.java).putExtra("search", v.text.toString())
                        startActivity(intent)
                    }
                }
                return false
            }
        })
        v.findViewById<RecyclerView>(R.id.rvProduct).apply {
            layoutManager = GridLayoutManager(ctx, 2)
            // The third argument is computed once, when the view is created, so logging in later
            // does not change it until the view is rebuilt.
            adapter = ProductAdapter(ctx as Context, products, Constants.isLogin && Constants.user?.isCompany == 1)
        }
        presellAdapter = PresellAdapter(childFragmentManager, presellgoodsArray)
        v.findViewById<SmartRefreshLayout>(R.id.srl).apply {
            setRefreshHeader(ClassicsHeader(activity as Context).setEnableLastTime(false).apply { setBackgroundColor(resColor(R.color.background_1)) })
            setRefreshFooter(ClassicsFooter(activity as Context).apply { setBackgroundColor(resColor(R.color.background_1)) })
            // Refresh starts over at page 1 and load-more asks for the next page, both for the
            // current type. productList finishes the header or footer animation when its answer or
            // error arrives.
            setOnRefreshListener {
                page = 1
                productList()
            }
            setOnLoadMoreListener {
                page += 1
                productList()
            }
        }
        getHome()
    }

    /**
     * Sets the adapter and the dot listener on the first call only, since vpAD keeps them across
     * calls. On every call it rebuilds one dot per banner image.
     */
    private fun initBanner() {

        if (vpAD.adapter == null) {
            vpAD.adapter = BannerAdapter(ivADs)
            vpAD.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                // On every scroll step it clears the dot of each banner and then lights the dot at
                // the page index ViewPager reports.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    for (i in 0 until ivADs.size) {
                        llPoints.getChildAt(i).isSelected = false
                    }
                    llPoints.getChildAt(position).isSelected = true
                }

                override fun onPageSelected(p0: Int) {
                }

            })
        }

        llPoints.removeAllViews()
        for (i in 0 until ivADs.size) {
            val point = ImageView(ctx)
            point.setImageResource(R.drawable.point_selector)
            val layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.point_size), resources.getDimensionPixelSize(R.dimen.point_size))
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            // i is never negative, so only the first dot starts selected.
            point.isSelected = (i <= 0)
            point.layoutParams = layoutParams
            llPoints.addView(point)
        }
    }

    /**
     * An empty banner1 leaves ivADs and the dots as they were. Otherwise each entry's picImage is
     * loaded by Glide into a stretched ImageView, the load is skipped when the string is empty,
     * and the banner is set up only if vpAD still exists.
     */
    private fun bannerList(bannerArray1: JsonArray) {
        if (bannerArray1.size() != 0) {
            ivADs.clear()

            for (j in bannerArray1) {
                val imageView = ImageView(ctx)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                if (!TextUtils.isEmpty(j.asJsonObject.get("picImage").asString)) {
                    Glide.with(imageView).load(j.asJsonObject.get("picImage").asString).into(imageView)
                }
                ivADs.add(imageView)
            }

            if (vpAD != null) {
                initBanner()
            }
        }
    }

    /**
     * Same as bannerList, for banner2, ivADs2 and vpAD2.
     */
    private fun bannerList2(bannerArray2: JsonArray) {
        if (bannerArray2.size() != 0) {
            ivADs2.clear()

            for (j in bannerArray2) {
                val imageView = ImageView(ctx)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                if (!TextUtils.isEmpty(j.asJsonObject.get("picImage").asString)) {
                    Glide.with(imageView).load(j.asJsonObject.get("picImage").asString).into(imageView)
                }
                ivADs2.add(imageView)
            }

            if (vpAD2 != null) {
                initBanner2()
            }
        }
    }

    /**
     * Same steps as initBanner, but for vpAD2 and llPoints2, with the point2_selector dot
     * drawable.
     */
    private fun initBanner2() {

        if (vpAD2.adapter == null) {
            vpAD2.adapter = BannerAdapter(ivADs2)
            vpAD2.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    for (i in 0 until ivADs2.size) {
                        llPoints2?.getChildAt(i)!!.isSelected = false
                    }
                    llPoints2.getChildAt(position)!!.isSelected = true
                }

                override fun onPageSelected(p0: Int) {

                }

            })
        }


        llPoints2.removeAllViews()
        for (i in 0 until ivADs2.size) {
            val point = ImageView(ctx)
            point.setImageResource(R.drawable.point2_selector)
            val layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.point_size), resources.getDimensionPixelSize(R.dimen.point_size))
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            point.isSelected = (i <= 0)
            point.layoutParams = layoutParams
            llPoints2.addView(point)
        }
    }

    /**
     * Draws the presell dots and keeps them in step with vp_presell_list. Unlike the banner
     * listeners, this one reacts in onPageSelected, so the dot moves once a page is chosen.
     */
    private fun initPresellPoint(presellgoodsArray: JsonArray) {
        ll_presell_point.removeAllViews()

        // one point for every two presell products
        val size = if (presellgoodsArray.size() == 0) {
            0
        } else if (presellgoodsArray.size() % 2 == 1) {
            presellgoodsArray.size() / 2 + 1
        } else if (presellgoodsArray.size() % 2 == 0) {
            presellgoodsArray.size() / 2
        } else {
            0
        }

        for (i in 0 until size) {
            val point = ImageView(ctx)
            point.setImageResource(R.drawable.point_selector3)
            val layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.point_size), resources.getDimensionPixelSize(R.dimen.point_size))
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.point_margin)
            point.isSelected = (i <= 0)
            point.layoutParams = layoutParams
            ll_presell_point.addView(point)
        }

        vp_presell_list.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageSelected(position: Int) {
                for (i in 0 until size) {
                    ll_presell_point?.getChildAt(i)!!.isSelected = false
                }
                ll_presell_point.getChildAt(position)!!.isSelected = true
            }

        })
    }


    /**
     * Requests the home data, sending userId only when logged in. The request runs on the IO
     * scheduler and the answer is handled on the main thread.
     */
    private fun getHome() {
        val map = HashMap<String,String>()
        if (Constants.isLogin) {
            map["userId"] = "${Constants.user?.id}"
        }
        RetrofitUtils.getService().getHome(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    // Code 1000 is treated as success. Any other code shows the server's message,
                    // or a default toast when the message is JSON null.
                    if (!t.asJsonObject.get("code").isJsonNull && t.asJsonObject.get("code").asInt == 1000) {
                        if (!t.asJsonObject.get("banner1").isJsonNull) {
                            bannerArray1 = t.asJsonObject.get("banner1").asJsonArray
                        }
                        if (!t.asJsonObject.get("informationList").isJsonNull) {
                            informationArray = t.asJsonObject.get("informationList").asJsonArray
                        }
                        if (!t.asJsonObject.get("banner2").isJsonNull) {
                            bannerArray2 = t.asJsonObject.get("banner2").asJsonArray
                        }
                        if (!t.asJsonObject.get("goodsClassify").isJsonNull) {
                            goodsClassify = t.asJsonObject.get("goodsClassify").asJsonArray
                        }
                        if (!t.asJsonObject.get("PresellgoodsList").isJsonNull) {
                            presellgoodsArray = t.asJsonObject.get("PresellgoodsList").asJsonArray
                        }
                        // "active" must be present: an object, or an empty array when no event runs.
                        active = t.asJsonObject.get("active")
                        // The answer may come after the tab was left and its view is gone: the data
                        // is kept, and the next view asks for it anew.
                        if (view == null) return

                        // The order below matters. The presell adapter is attached before
                        // initPresellPoint adds its listener, and initTab runs last because it
                        // starts the first productList.
                        if (Constants.isLogin) {
                            eventIsLogin()
                        } else {
                            event()
                        }
                        bannerList(bannerArray1)
                        bannerList2(bannerArray2)
                        informationList(informationArray)
                        // The new adapter wraps the newly parsed array and replaces the one made
                        // in initView.
                        presellAdapter = PresellAdapter(childFragmentManager, presellgoodsArray)
                        vp_presell_list.adapter = presellAdapter
                        initPresellPoint(presellgoodsArray)
                        if (vp_presell_list.getChildAt(0) != null) {
                            vp_presell_list.currentItem = 0
                            vp_presell_list.adapter?.notifyDataSetChanged()
                        } else {
                            presellAdapter.notifyDataSetChanged()

                        }

                        initTab(goodsClassify)
                        super.onNext(t)
                    } else {
                        if (!t.asJsonObject.get("message").isJsonNull) {
                            ctx?.toast(t.asJsonObject.get("message").asString)
                        } else {
                            ctx?.toast(R.string.obtain_failed)
                        }
                    }
                }
            })
    }


    /**
     * Adds one tab per category, with the name as its text and the id as its tag. It takes the
     * first tab's id as type, loads page 1, and then switches type and reloads from page 1 on each
     * selection.
     */
    private fun initTab(goodsClassify: JsonArray) {

        for (i in 0 until goodsClassify.size()) {
            tl_classify.addTab(tl_classify.newTab().setText(goodsClassify[i].asJsonObject.get("classifyName").asString).setTag(goodsClassify[i].asJsonObject.get("id").asInt))
        }

        type = (tl_classify.getTabAt(0)?.tag as Int)
        page = 1

        productList()


        // The listener is attached after the tabs are added, so the automatic selection of the
        // first added tab does not start a second productList.
        tl_classify.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                type = tab?.tag as Int
                page = 1
                productList()
            }

        })
    }

    /**
     * Fills the event card for a logged-out user. The card is shown only when active is neither
     * JSON null nor an empty array, the parsed id is above 0 and the card's views still exist. The
     * prices come from the first spec, and the button only opens AnswerActivity.
     */
    private fun event() {
        if (!active.isJsonNull && active.toString() != "[]") {
            val event = Gson().fromJson(active, Event::class.java)
            if (event.id > 0 && tvTestTitle != null) {
                if (!TextUtils.isEmpty(event.image)) Glide.with(ctx as Context).load(event.image).into(ivWritings)
                tvTestTitle.text = event.title
                tvTestCount.text = "共${event.questionNum}道"
                if (!TextUtils.isEmpty(event.goods.goodsImage)) Glide.with(ctx as Context).load(event.goods.goodsImage).into(ivProduct)
                tvProduct.text = event.goods.goodsName
                tvDescription.text = event.goods.goodsDescript
                tvPrice.text = event.goods.specList[0].preferentialPrice.toString()
                tvMarket.text = event.goods.specList[0].price.toString()
                tvAnswer.text = "答题抢购"
                tvAnswer.setOnClickListener {
                    startActivity(Intent(ctx, AnswerActivity::class.java))
                }
                if (llEvent != null) llEvent.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the same card as event(), but the button label and target depend on isBuy and isRight.
     * isBuy 1 takes priority for the label, then isRight 1, and otherwise the quiz label is shown.
     */
    private fun eventIsLogin() {
        if (!active.isJsonNull && active.toString() != "[]") {
            val event = Gson().fromJson(active, Event::class.java)
            if (event.id > 0 && tvTestTitle != null) {
                if (!TextUtils.isEmpty(event.image)) Glide.with(ctx as Context).load(event.image).into(ivWritings)
                tvTestTitle.text = event.title
                tvTestCount.text = "共${event.questionNum}道"
                if (!TextUtils.isEmpty(event.goods.goodsImage)) Glide.with(ctx as Context).load(event.goods.goodsImage).into(ivProduct)
                tvProduct.text = event.goods.goodsName
                tvDescription.text = event.goods.goodsDescript
                tvPrice.text = event.goods.specList[0].preferentialPrice.toString()
                tvMarket.text = event.goods.specList[0].price.toString()
                if (event.isBuy == 1) {
                    tvAnswer.text = "已购买"
                } else if (event.isRight == 1) {
                    tvAnswer.text = "去购买"
                } else {
                    tvAnswer.text = "答题抢购"
                }
                if (llEvent != null) llEvent.visibility = View.VISIBLE

                tvAnswer.setOnClickListener {
                    // For example, isRight 1 with isBuy 0 opens ProductDetailActivity for the
                    // event goods with isCent true. isBuy 1, or isRight 0, sends the user to
                    // AnswerActivity.
                    if (event.isRight == 1 && event.isBuy == 0) {
                        startActivity(Intent(ctx, ProductDetailActivity::class.java).putExtra("isCent", true).putExtra("productID", event.goods.id))
                    } else {
                        startActivity(Intent(ctx, AnswerActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Loads one page of products for the current type, with presell "0" and PAGE_SIZE rows.
     * requestedPage keeps the page this call asked for, and it decides below whether a non-empty
     * answer replaces the products or adds to them.
     */
    private fun productList() {
        val requestedPage = page
        val map = mutableMapOf<String, String>()
        map["type"] = type.toString()
        map["page"] = this.page.toString()
        map["rows"] = Constants.PAGE_SIZE.toString()
        map["presell"] = "0"
        RetrofitUtils.getService().productList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {

                override fun onNext(t: JsonElement) {
                    // The header or footer animation is finished before the body is read, in
                    // onNext and onError alike, so it stops even when the body holds no products.
                    if (srl != null) {
                        if (srl.state == RefreshState.Refreshing) {
                            srl.finishRefresh()
                        }
                        if (srl.state == RefreshState.Loading) {
                            srl.finishLoadMore()
                        }
                    }
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (!t.asJsonObject.get("code").isJsonNull && t.asJsonObject.get("code").asInt == 1000) {
                            val list = Gson().fromJson<List<Product>>(t.asJsonObject.get("info"), object : TypeToken<List<Product>>() {}.type)
                            // An empty first page clears the grid and shows a toast instead of
                            // keeping the products of the previous category.
                            if (list.isEmpty() && this@HomeFragment.page == 1) {
                                products.clear()
                                if (rvProduct != null) {
                                    rvProduct.adapter?.notifyDataSetChanged()
                                }
                                ctx?.toast("没有产品")
                                return
                            }
                            // For example, load-more raises page from 2 to 3; if page 3 comes back
                            // empty, page drops to 2, so the next load-more asks for 3 again.
                            if (list.isEmpty() && this@HomeFragment.page > 1) {
                                this@HomeFragment.page = this@HomeFragment.page - 1
                                return
                            }
                            if (list.isNotEmpty()) {
                                // A non-empty page is added to the shown products (page 1 replaces
                                // them); an empty first page has cleared them above.
                                if (requestedPage == 1) products.clear()
                                products.addAll(list)
                                if (rvProduct != null) {
                                    rvProduct.adapter?.notifyDataSetChanged()
                                }
                            }
                        } else {
                            if (!t.asJsonObject.get("message").isJsonNull) {
                                ctx?.toast(t.asJsonObject.get("message").asString)
                            } else {
                                ctx?.toast(R.string.obtain_failed)
                            }
                        }
                    } else {
                        ctx?.toast(R.string.return_empty_data)
                    }
                }

                // Any running refresh or load-more animation is finished here too before the
                // network-error toast is shown.
                override fun onError(e: Throwable) {
                    if (srl != null) {
                        if (srl.state == RefreshState.Refreshing) {
                            srl.finishRefresh()
                        }
                        if (srl.state == RefreshState.Loading) {
                            srl.finishLoadMore()
                        }
                    }
                    super.onError(e)
                    ctx?.toast(R.string.network_error)
                }
            })
    }

    /**
     * Redeems a scanned coupon code. On code 1000 it builds a one-item cart for the coupon's spec
     * and opens order confirmation with the code and the cart as JSON.
     */
    private fun useCoupon(code: String) {
        RetrofitUtils.getService().useCoupon(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {

                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            val coupon = Gson().fromJson(t.asJsonObject["info"], Coupon::class.java)

                            var specId: String? = null
                            var price = 0.0
                            val preferentialPrice = coupon.couponPrice
                            val salesOriginal = coupon.couponPrice

                            // The spec whose specValue equals coupon.spec supplies specId and
                            // price; if several match, the last one wins, and with no match the
                            // method returns without a message.
                            for (sp in coupon.specList) {
                                if (sp.specValue == coupon.spec) {
                                    specId = sp.specId.toString()
                                    price = sp.price
                                }
                            }
                            if (TextUtils.isEmpty(specId)) {
                                return
                            }

                            // couponPrice fills both the preferentialPrice and salesOriginal
                            // values, and the JSON list sent below holds just this one cart.
                            val cart = Cart(specId!!, coupon.goodsImage, 1, coupon.id, price, preferentialPrice.toDouble(), salesOriginal.toDouble(), 0, coupon.goodsDescript, 0, coupon.spec, coupon.goodsName, coupon.couponPrice.toDouble(), 0)

                            startActivity(Intent(ctx, OrderConfirmActivity::class.java).putExtra("code", code).putExtra("cartData", Gson().toJson(mutableListOf(cart))))
                        } else {
                            if (!t.asJsonObject.get("message").isJsonNull) {
                                ctx?.toast(t.asJsonObject.get("message").asString)
                            } else {
                                ctx?.toast(R.string.upload_failed)
                            }
                        }
                    } else {
                        ctx?.toast(R.string.return_empty_data)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    ctx?.toast(R.string.network_error)
                }
            })
    }


    /**
     * Shows a toast when there is no news. Otherwise it replaces newsList with each entry's title,
     * starts the ticker with it, and opens InformationDetailActivity when a line is tapped.
     */
    private fun informationList(informationArray: JsonArray) {
        if (informationArray.size() == 0) {
            ctx?.toast("没有资讯")
        } else {
            if (informationArray.size() != 0) {
                newsList.clear()
                for (i in informationArray) {
                    newsList.add(i.asJsonObject.get("title").asString)
                }
                mv.startWithList(newsList)
                mv.setOnItemClickListener(object : MarqueeView.OnItemClickListener {
                    override fun onItemClick(position: Int, textView: TextView) {
                        ctx?.let {
                            // position indexes informationArray directly, which matches because
                            // newsList was built from the same array in the same order.
                            it.startActivity(Intent(ctx, InformationDetailActivity::class.java).putExtra("informationID", informationArray[position].asJsonObject.get("id").asInt))
                        }
                    }
                })
                mv.startFlipping()
            }
        }
    }


}
