/*
 * Shows one product's detail screen: it fetches the product over the network, fills in the page
 * and builds a bottom specification dialog, then loads a two-item review preview. The detail
 * response builds the shared `cart`, and `updateView` and `initSpecification` then fill in its
 * spec fields, so `cart` must exist before either runs. `onClick` handles both the screen's
 * buttons and the dialog's buy and cart buttons, because they share view ids; it checks login and
 * the chosen spec before ordering or adding to cart. For pre-sale goods, a `Timer` refreshes a
 * countdown on the UI thread every second until `onDestroy` cancels it.
 */
package com.callezo.qixianmi.module.main.home.product

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Cart
import com.callezo.qixianmi.bean.Evaluation
import com.callezo.qixianmi.bean.ProductDetail
import com.callezo.qixianmi.module.launcher.ImageActivity
import com.callezo.qixianmi.module.main.MainActivity
import com.callezo.qixianmi.module.main.my.account.LogInActivity
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationActivity
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationAdapter
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.zhy.view.flowlayout.TagFlowLayout
import com.zhy.view.flowlayout.TagView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_product_detail.*

class ProductDetailActivity:BaseActivity(), View.OnClickListener {

    // Bottom sheet for picking a spec and quantity, built only by `initSpecification`, so it stays
    // uninitialized for goods with no specs.
    private lateinit var dialog: Dialog
    // Tracks the current favourite state so `collection` knows which icon to show after the server
    // accepts a toggle.
    private var isCollect=false
    // Read from the launching intent; when true the page shows `tvCent` instead of the cart
    // button, and the dialog shows `preferentialPrice`.
    private var isCent=false
    private var isPresell=false
    // Runs the pre-sale countdown task; cancelled in `onDestroy`.
    private val timer=Timer()
    // Goods id from the intent, -1 if absent; it is sent with the detail, favourite, cart and
    // review requests.
    private var productID=-1
    // Quantity picked in the dialog; it never drops below 1 and is copied into `cart` only when
    // buying.
    var count=1
    // -1 means no spec is chosen; it only becomes a real id inside `initSpecification`, after
    // `dialog` is assigned.
    private var specificationID=-1
    // Assigned when the detail arrives and used as the single order line, with its spec fields
    // overwritten whenever a spec is picked.
    lateinit var cart:Cart

    override fun onClick(v: View) {
        when(v.id){
            R.id.ivBack-> finish()
            R.id.llMycar -> {
                // Opens the main screen on page index 3 and closes this page.
                startActivity(Intent(this,MainActivity::class.java).putExtra("currentPage",3))
                finish()
            }
            R.id.llCollection->{
                if(!Constants.isLogin){
                    startActivity(Intent(this,LogInActivity::class.java))
                    return
                }
                collection()
            }
            R.id.llSpecification->{
                // The dialog exists once a detail with specs has arrived.
                if(::dialog.isInitialized) dialog.show()
            }
            R.id.tvBuy->{
                // Outside a pre-sale window the bottom button is made non-clickable; the dialog's
                // buy button routes here too and is held to the same window.
                if(!tvBuy.isClickable) return
                if(!Constants.isLogin){
                    startActivity(Intent(this,LogInActivity::class.java))
                    return
                }
                // Same gate as the cart button: with no spec chosen, the dialog opens so one can
                // be picked (goods with no spec have no dialog: the hint asks for one); the dialog's
                // own buy button routes back here.
                if(specificationID<0){
                    if(::dialog.isInitialized) dialog.show() else toast(R.string.hint_enter_choose_specification)
                    return
                }
                // Reaching here means a spec id was set, which only happens after `dialog` has
                // been assigned, so this check cannot hit an uninitialized dialog.
                if(dialog.isShowing){
                    dialog.dismiss()
                }

                // `cart` was built with the quantity at load time, so the current count is copied
                // in before the cart is serialized.
                cart.quantity=count
                // The order screen receives a JSON list holding this single cart line, plus the
                // `isCent` flag.
                startActivity(Intent(ctx,OrderConfirmActivity::class.java)
                        .putExtra("isCent",isCent)
                        .putExtra("cartData",Gson().toJson(mutableListOf(cart))))
            }
            R.id.tvCart->{
                // The pre-sale check comes before the login check, so a logged-out user is also
                // told pre-sale goods can't be carted; `cartAdd` repeats the same guard.
                if (isPresell){
                    toast("预售商品无法加入购物车")
                    return
                }
                if(!Constants.isLogin){
                    startActivity(Intent(this,LogInActivity::class.java))
                    return
                }
                if(specificationID<0){
                    if(::dialog.isInitialized) dialog.show() else toast(R.string.hint_enter_choose_specification)
                    return
                }
                if(dialog.isShowing){
                    dialog.dismiss()
                }
                cartAdd()
            }
            R.id.tvSeeAll->startActivity(Intent(ctx,EvaluationActivity::class.java).putExtra("productID",productID))
            // The three section tabs highlight the tapped label and scroll the page to that
            // section.
            R.id.tv0,R.id.tv1,R.id.tv2-> switchTab(v as TextView)
            // `tv3` and `tv4` are a two-way switch: the picture gallery and the attribute table
            // are never visible at the same time.
            R.id.tv3->{
                tv3.setBackgroundResource(R.mipmap.product_left_black)
                tv3.setTextColor(resColor(R.color.white))
                tv4.setBackgroundResource(R.mipmap.product_right_white)
                tv4.setTextColor(resColor(R.color.black))
                llImages.visibility= View.VISIBLE
                llTabs.visibility= View.GONE
            }
            R.id.tv4->{
                tv3.setBackgroundResource(R.mipmap.product_left_white)
                tv3.setTextColor(resColor(R.color.black))
                tv4.setBackgroundResource(R.mipmap.product_right_black)
                tv4.setTextColor(resColor(R.color.white))
                llImages.visibility= View.GONE
                llTabs.visibility= View.VISIBLE
            }
        }
    }

    /**
     * 收藏商品
     */
    private fun collection(){
        // Toggles the favourite on the server; the icon and `isCollect` change only on code 1000,
        // and other codes change nothing and show no message.
        val map= HashMap<String,String>()
        map["userId"]=Constants.user?.id.toString()
        map["goodsId"]=productID.toString()
        RetrofitUtils.getService().collectGoods(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>(){
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if(t.isJsonNull){
                            toast(R.string.return_empty_data)
                            return
                        }
                        if(t.asJsonObject["code"].asInt==1000){
                            // Flips the local state to match the server toggle: filled icon when
                            // newly favourited, outline icon when removed.
                            if(isCollect){
                                Glide.with(ctx).load(R.mipmap.scj_new2x).into(ivCollection)
                                isCollect=false
                            }else{
                                Glide.with(ctx).load(R.mipmap.ysc_new2x).into(ivCollection)
                                isCollect=true
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)
        initView()
    }

    private fun initView() {
        // Both extras are read before `productDetail`, because the request and the later layout
        // choices depend on them.
        isCent=intent.getBooleanExtra("isCent",false)
        productID=intent.getIntExtra("productID",-1)
        // The review list gets its layout manager now, and its adapter later in `commentList`.
        rvEvaluation.layoutManager=LinearLayoutManager(ctx)
        productDetail()
    }

    // Colours the tapped tab green and the others black, then picks a scroll target: 0 for `tv0`,
    // the bottom of `vl0` for `tv1` and the bottom of `vl1` for `tv2`.
    private fun switchTab(tv:TextView){
        var y=0
        val tvs= arrayOf(tv0, tv1, tv2)
        tvs.forEach{
            if (tv==it){
                it.setTextColor(resColor(R.color.title_green))
            }else{
                it.setTextColor(resColor(R.color.black))
            }
        }
        when (tv){
            tv1-> y=vl0.bottom
            tv2-> y=vl1.bottom
        }
        // The scroll runs 500 ms later, reading the offset captured now; a later tap posts a
        // second scroll rather than replacing this one.
        nsv.postDelayed({
            Log.i(TAG, "scrollTo y:${y}")
            nsv.scrollTo(0,y)
        },500)
    }

    // Fills the page from a parsed detail; the caller must have assigned `cart` first, since
    // `initSpecification` writes into it.
    fun updateView(pd: ProductDetail){
        // The banner loads only for a non-empty image URL; otherwise the view keeps whatever it
        // held before.
        if(!TextUtils.isEmpty(pd.goodsImage)){
            Glide.with(ctx).load(pd.goodsImage).into(ivBanner)
        }
        // The gallery is rebuilt only when pictures exist; with an empty list any earlier gallery
        // views stay.
        if(pd.goodsPictureList.isNotEmpty()){
            llImages.removeAllViews()
            pd.goodsPictureList.forEach {
                val view=ImageView(ctx)
                view.scaleType=ImageView.ScaleType.FIT_XY
                view.adjustViewBounds=true
                Glide.with(view).load(it.picImage).into(view)
                // Each picture opens the full-screen viewer with its own URL, captured from the
                // loop item.
                view.setOnClickListener { view: View? ->
                    startActivity(Intent(ctx,ImageActivity::class.java).putExtra("imageUrl",it.picImage))
                }
                llImages.addView(view)
            }
        }
        tvProduct.text=pd.goodsName
        if(pd.specList.isNotEmpty()){
            // minPrice holds the lowest price shown and marketPrice the list price of that same
            // spec. 0.0 marks "not set yet", so a spec priced 0.0 is replaced by the next one.
            // Example: prices 12.5, 9.9 and 15.0 give minPrice=9.9.
            var minPrice=0.0
            var marketPrice=0.0
            // Logged-in company users are shown `tradePrice`; everyone else sees `discountPrice`
            // for the minimum search.
            val isCompany=Constants.isLogin&&Constants.user?.isCompany==1
            pd.specList.forEach {
                val price= if (isCompany) it.tradePrice else it.discountPrice
                if(minPrice==0.0){
                    minPrice=price
                    marketPrice=it.price
                }else{
                    if(price<minPrice){
                        minPrice=price
                        marketPrice=it.price
                    }
                }
            }
            tvPrice.text="￥$minPrice"
            tvMarket.text=marketPrice.toString()
            // Setting the flags this way replaces the paint's other flags and leaves only
            // strike-through, which marks the original price.
            tvMarket.paint.flags=Paint.STRIKE_THRU_TEXT_FLAG
            // The dialog is built only when there are specs, which is why elsewhere its existence
            // is checked before use.
            initSpecification(pd)
        }
        if(isCent){
            tvCent.visibility= View.VISIBLE
            tvCart.visibility= View.GONE
        }else{
            tvCent.visibility= View.GONE
            tvCart.visibility= View.VISIBLE
        }
        // Attribute rows are always rebuilt, one inflated `item_attr` row per argument pair.
        llTabs.removeAllViews()
        pd.goodsArgsList.forEach {
            val view=layoutInflater.inflate(R.layout.item_attr,null)
            view.findViewById<TextView>(R.id.tvAttr).text=it.argAttr
            view.findViewById<TextView>(R.id.tvInfo).text=it.argInfo
            llTabs.addView(view)
        }
        // A value of 0 means not favourited; any other value shows the favourited icon.
        if (pd.isCollect==0){
            Glide.with(ctx).load(R.mipmap.scj_new2x).into(ivCollection)
            isCollect=false
        }else{
            Glide.with(ctx).load(R.mipmap.ysc_new2x).into(ivCollection)
            isCollect=true
        }

        // Pre-sale goods hide the favourite and cart buttons and show the countdown; the first
        // update is drawn right away, and later ones come every 1000 ms.
        if(pd.presell==1){
            isPresell=true
            llCollection.visibility=View.GONE
            llDowntime.visibility=View.VISIBLE
            tvCart.visibility=View.GONE

            setDownTime(pd.beginTime,pd.endTime)
            timer.scheduleAtFixedRate(object :TimerTask(){
                override fun run() {
                    // `TimerTask` runs on the timer's own thread, so the view updates are posted
                    // back to the UI thread.
                    runOnUiThread {
                        setDownTime(pd.beginTime,pd.endTime)
                    }
                }
            },1000,1000)

        }else{
            isPresell=false
            llCollection.visibility=View.VISIBLE
            llDowntime.visibility=View.GONE
            // Outside pre-sale, the cart button still stays hidden for `isCent` goods, matching
            // the earlier visibility block.
            tvCart.visibility=if(isCent) View.GONE else View.VISIBLE

        }
    }

    // Chooses one of three states: before `beginTime` it counts down to opening and blocks buying;
    // before `endTime` it counts down to closing and allows buying; after that it shows the sale
    // as ended and blocks buying.
    fun setDownTime(beginTime:String, endTime:String){
        // Both times must match this pattern; `parse` throws on a string that does not.
        val sdf=SimpleDateFormat("yyyy-MM-dd HH:mm:ss")//格式化对象

        val beginDate=sdf.parse(beginTime)//开始时间
        val endDate=sdf.parse(endTime)
        val nowDate=Date()//获取当前时间

        // `Date.compareTo` returns 1 only when the begin time is strictly later than now.
        if (beginDate.compareTo(nowDate)==1){
            // The difference is split into days, hours, minutes and seconds by subtracting the
            // larger units. Example: 90061000 ms gives 1 day, 25-24=1 hour, 1501-1440-60=1 minute
            // and 90061-86400-3600-60=1 second.
            val diff=beginDate.time-nowDate.time
            val days=diff/(1000*60*60*24)
            val hours=diff/(1000*60*60)-(days*24)
            val minutes=diff/(1000*60)-days*24*60-hours*60
            val seconds=diff/1000-days*24*60*60-hours*60*60-minutes*60
            tv_downtime.text="预售开启倒计时:" + days + "天" + hours + "小时" + minutes + "分" + seconds + "秒"
            tvBuy.text="预售未开启"
            // Buying is blocked outside the sale window by making the bottom button non-clickable;
            // onClick holds the dialog's buy button to the same state.
            tvBuy.isClickable=false
        }else if(endDate.compareTo(nowDate)==1){
            // Same breakdown as above, measured to the end of the sale window.
            val diff=endDate.time-nowDate.time
            val days=diff/(1000*60*60*24)
            val hours=diff/(1000*60*60)-(days*24)
            val minutes=diff/(1000*60)-days*24*60-hours*60
            val seconds=diff/1000-days*24*60*60-hours*60*60-minutes*60
            tv_downtime.text="预售结束倒计时:" + days + "天" + hours + "小时" + minutes + "分" + seconds + "秒"
            tvBuy.text="立即购买"
            tvBuy.isClickable=true
        }else{
            tv_downtime.text="预售已结束"
            tvBuy.text="预售已结束"
            tvBuy.isClickable=false
        }
    }

    private fun initSpecification(pd: ProductDetail){
        // Full-width dialog anchored to the bottom that closes on back or an outside tap.
        dialog= Dialog(ctx,R.style.NoTitleDialog)
        dialog.setContentView(R.layout.dialog_specification)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window!!.attributes.width=ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height=ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setGravity(Gravity.BOTTOM)
        // The thumbnail gets rounded corners of three times `base_dp`.
        Glide.with(ctx).load(pd.goodsImage).apply(
                RequestOptions().transform(RoundedCorners(resources.getDimensionPixelOffset(R.dimen.base_dp)*3))).into(
                dialog.findViewById<ImageView>(R.id.ivImage))
        // This minimum uses `discountPrice` only. This method runs only with a non-empty spec
        // list, so the block below always replaces these labels with the first spec's prices.
        if(pd.specList.isNotEmpty()){
            var minPrice=0.0
            var marketPrice=0.0
            pd.specList.forEach {
                if(minPrice==0.0){
                    minPrice=it.discountPrice
                    marketPrice=it.price
                }else{
                    if(it.discountPrice<minPrice){
                        minPrice=it.discountPrice
                        marketPrice=it.price
                    }
                }
            }
            dialog.findViewById<TextView>(R.id.tvPrice).text="￥$minPrice"
            dialog.findViewById<TextView>(R.id.tvMarket).text=marketPrice.toString()
            dialog.findViewById<TextView>(R.id.tvMarket).paint.flags=Paint.STRIKE_THRU_TEXT_FLAG
        }
        dialog.findViewById<TextView>(R.id.tvProductNumber).text=pd.goodsNumber
        dialog.findViewById<TextView>(R.id.tvCount).text="1"
        val tagFlowLayout=dialog.findViewById<TagFlowLayout>(R.id.tfl)
        val data= arrayListOf<String>()
        // Tag labels keep the order of `specList`, so a tag's position indexes straight into it.
        pd.specList.forEach { s-> data.add(s.specValue) }
        val tfsAdapter=SpecificationsAdapter(ctx, data)
        tagFlowLayout.adapter=tfsAdapter
        // Checking a tag copies that spec's id and prices into `cart` and the dialog. Unchecking
        // resets the id to -1, so buy and cart reopen the dialog, while `cart` keeps the last
        // spec's values. The return value reports the click as handled only when the tag ends up
        // checked.
        tagFlowLayout.setOnTagClickListener { view, position, parent ->
            view as TagView
            if (view.isChecked){
                specificationID=pd.specList[position].specId
                cart.specId=specificationID.toString()
                cart.spec_value=pd.specList[position].specValue
                cart.price=pd.specList[position].price
                cart.trade_price=pd.specList[position].tradePrice
                cart.discount_price=pd.specList[position].discountPrice
                cart.preferential_price=pd.specList[position].preferentialPrice
                tvSpecification.text=pd.specList[position].specValue
                // The dialog price follows `isCent`: `preferentialPrice` for those goods,
                // otherwise `discountPrice`.
                dialog.findViewById<TextView>(R.id.tvPrice).text=if(isCent) pd.specList[position].preferentialPrice.toString() else pd.specList[position].discountPrice.toString()
                dialog.findViewById<TextView>(R.id.tvMarket).text=pd.specList[position].price.toString()
            }else{
                specificationID=-1
                tvSpecification.text=getString(R.string.special_specification)
            }
            view.isChecked
        }
        // The first spec is preselected so that buying works without opening the dialog; `cart`
        // and the labels start from spec 0.
        if(pd.specList.isNotEmpty()){
            specificationID=pd.specList[0].specId
            cart.specId=specificationID.toString()
            cart.spec_value=pd.specList[0].specValue
            cart.price=pd.specList[0].price
            cart.trade_price=pd.specList[0].tradePrice
            cart.discount_price=pd.specList[0].discountPrice
            cart.preferential_price=pd.specList[0].preferentialPrice
            tvSpecification.text=pd.specList[0].specValue
            dialog.findViewById<TextView>(R.id.tvPrice).text=if(isCent) pd.specList[0].preferentialPrice.toString() else pd.specList[0].discountPrice.toString()
            dialog.findViewById<TextView>(R.id.tvMarket).text=pd.specList[0].price.toString()
        }
        dialog.findViewById<ImageView>(R.id.ivSubtraction).setOnClickListener {
            // The quantity stops at 1, and its minus icon switches to the off image when 1 is
            // reached.
            if(count>1){
                count--
                dialog.findViewById<TextView>(R.id.tvCount).text=count.toString()
                if(count==1){
                    (it as ImageView).setImageResource(R.mipmap.ic_sub_off)
                }
            }
        }
        dialog.findViewById<ImageView>(R.id.ivAddition).setOnClickListener {
            // There is no upper limit; moving from 1 to 2 restores the active minus icon.
            count++
            dialog.findViewById<TextView>(R.id.tvCount).text=count.toString()
            if(count==2){
                dialog.findViewById<ImageView>(R.id.ivSubtraction).setImageResource(R.mipmap.ic_sub)
            }
        }
        // For `isCent` goods the dialog hides its cart button, so only buying is offered.
        if(isCent){
            tvCent.visibility= View.VISIBLE
            dialog.findViewById<TextView>(R.id.tvCart).visibility= View.GONE
        }else{
            tvCent.visibility= View.GONE
            dialog.findViewById<TextView>(R.id.tvCart).visibility= View.VISIBLE
            // The dialog's cart and buy buttons use the same ids as the page buttons, so `onClick`
            // handles them with the page's checks.
            dialog.findViewById<TextView>(R.id.tvCart).setOnClickListener(this)
        }
        dialog.findViewById<TextView>(R.id.tvBuy).setOnClickListener(this)
    }

    /**
     * 商品详情
     */
    private fun productDetail(){
        // `userId` is sent only when logged in; `goodsId` is always sent, and may be -1 if the
        // intent had none.
        val map= HashMap<String,String>()
        if(Constants.isLogin){
            map["userId"]=Constants.user?.id.toString()
        }
        map["goodsId"]=productID.toString()
        RetrofitUtils.getService().productDetail(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :BaseObserver<JsonElement>(){
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if(t.isJsonNull){
                            toast(R.string.return_empty_data)
                            return
                        }
                        val code=t.asJsonObject["code"].asInt
                        if(code==1000){
                            val pd= GsonBuilder().create().fromJson(t.asJsonObject["info"], ProductDetail::class.java)
                            if(pd!=null){
                                // The cart line starts with zero prices and empty spec fields;
                                // `initSpecification` fills them in from the chosen spec.
                                cart=Cart(
                                        "",
                                        pd.goodsImage,
                                        count,
                                        pd.id,
                                        0.0,
                                        0.0,
                                        0.0,
                                        0,
                                        pd.goodsDescript,
                                        0,
                                        "",
                                        pd.goodsName,
                                        0.0,
                                        pd.presell
                                )
                                ivBanner.setOnClickListener {
                                    startActivity(Intent(ctx,ImageActivity::class.java).putExtra("imageUrl",pd.goodsImage))
                                }
                                // `cart` must be assigned before this call, and the review preview
                                // is requested only after the detail has loaded.
                                updateView(pd)
                                commentList()
                            }
                        }else{
                            // A non-success code shows the server's message when present, or a
                            // generic failure string.
                            if(!t.asJsonObject["message"].isJsonNull){
                                toast(t.asJsonObject["message"].asString)
                            }else{
                                toast(R.string.obtain_failed)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

    /**
     * 评价列表
     */
    fun commentList(){
        val map= HashMap<String,Any>()
        map["goodsId"]=productID
        // Only the first page of two reviews is fetched as a preview; `tvSeeAll` opens the full
        // list.
        map["page"]=1
        map["rows"]=2
        RetrofitUtils.getService().commentList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>(){
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if(t.isJsonNull){
                            toast(R.string.return_empty_data)
                            return
                        }
                        val code=t.asJsonObject["code"].asInt
                        if(code==1000){
                            val list:List<Evaluation>
                                    = Gson().fromJson(t.asJsonObject["info"],object :TypeToken<List<Evaluation>>(){}.type)
                            // A new adapter replaces any earlier list with the parsed reviews.
                            rvEvaluation.adapter=EvaluationAdapter(ctx,list)
                        }else{
                            if(!t.asJsonObject["message"].isJsonNull){
                                toast(t.asJsonObject["message"].asString)
                            }else{
                                toast(R.string.upload_failed)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

    /**
     * 购物车新增
     */
    private fun cartAdd(){
        // Guards pre-sale goods again, because this method can be reached apart from the page
        // button's own check.
        if (isPresell){
            toast("预售商品无法加入购物车")
            return
        }
        val map= HashMap<String,String>()
        map["userId"]=Constants.user?.id.toString()
        map["goodsId"]=productID.toString()
        // Sends the dialog quantity and the chosen spec id; `cart` itself is not used for this
        // request.
        map["quantity"]="$count"
        map["specId"]=specificationID.toString()
        RetrofitUtils.getService().cartAdd(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :BaseObserver<JsonElement>(){
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if(t.isJsonNull){
                            toast(R.string.return_empty_data)
                            return
                        }
                        val code=t.asJsonObject["code"].asInt
                        if(code==1000){
                            // Success only shows a toast; the page state stays the same.
                            toast(R.string.already_added_to_shopping_cart)
                        }else{
                            if(!t.asJsonObject["message"].isJsonNull){
                                toast(t.asJsonObject["message"].asString)
                            }else{
                                toast(R.string.add_cart_failed)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }


    override fun onDestroy() {
        // Cancelling stops further countdown ticks from posting updates to views after the screen
        // is gone, and `purge` drops the cancelled tasks from the timer queue.
        timer.cancel()
        timer.purge()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

}
