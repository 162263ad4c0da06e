/*
 * Declares the server's HTTP API for Retrofit, which turns each annotated method into a request;
 * RetrofitUtils.getService builds the implementation. Every call is a POST whose path is
 * Constants.PREFIX plus an endpoint name. Because that prefix starts with a slash, the path is
 * resolved from the host root of BASE_URL, dropping any path the base URL itself carries.
 * Responses are not mapped to types: each method yields an Observable of the raw Gson JsonElement
 * for callers to read. Nothing is sent until the Observable is subscribed, and each subscription
 * sends its own request.
 */
package com.callezo.qixianmi.utils.network

import com.google.gson.JsonElement
import com.callezo.qixianmi.utils.Constants

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface RetrofitService {
    //注册用户
    @FormUrlEncoded
    @POST(Constants.PREFIX + "registMember")
    fun signUp(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //忘记密码
    @FormUrlEncoded
    @POST(Constants.PREFIX + "resetPassword")
    fun passwordForget(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //更新用户信息
    @FormUrlEncoded
    @POST(Constants.PREFIX + "modifyMember")
    fun userUpdate(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //修改用户登录密码
    @FormUrlEncoded
    @POST(Constants.PREFIX + "updatePassword")
    fun passwordUpdate(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //登录用户
    @FormUrlEncoded
    @POST(Constants.PREFIX + "loginMember")
    fun logIn(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //我的最新收支记录
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getMyPointsList")
    fun expensesRecord(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): Observable<JsonElement>

    //更新用户的推送注册ID
    @FormUrlEncoded
    @POST(Constants.PREFIX + "setRegistrationId")
    fun setRegistrationId(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //获取Android编号
    @POST(Constants.PREFIX + "toGetAndroidId")
    fun toGetAndroidId(): Observable<JsonElement>

    /**
     * Sends one multipart part. The part name embeds extra quoting, so the Content-Disposition
     * header Retrofit builds reads form-data; name="file"; filename="file.jpg", and every upload
     * carries that filename whatever the bytes are. The RequestBody is passed through unconverted,
     * so its media type, set by the caller, becomes the part's Content-Type, and Retrofit adds
     * Content-Transfer-Encoding: binary by default.
     */
    @Multipart
    @POST(Constants.PREFIX + "uploadPic")
    fun uploadImage(@Part("file\"; filename=\"file.jpg") rb: RequestBody): Observable<JsonElement>

    //获取省列表
    @POST(Constants.PREFIX + "getProvinceList")
    fun provinceList():Observable<JsonElement>

    //获取市列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getCityList")
    fun cityList(@Field("provinceId") provinceID:Int):Observable<JsonElement>

    //获取县级区域列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getCountyList")
    fun areaList(@Field("cityId") cityID:Int):Observable<JsonElement>

    //获取街道列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getStreetList")
    fun streetList(@Field("countyId") countyID: Int):Observable<JsonElement>

    //获取默认地址
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getDefaultDispatch")
    fun addressDefault(@Field("userId") userID: Int):Observable<JsonElement>

    //获取收货人列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getDispatchList")
    fun addressList(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //新增地址
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addDispatch")
    fun addressAdd(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //修改地址
    @FormUrlEncoded
    @POST(Constants.PREFIX + "modifyDispatch")
    fun addressUpdate(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //删除地址
    @FormUrlEncoded
    @POST(Constants.PREFIX + "delDispatch")
    fun addressDel(@Field("dispatchId") addressID: Int):Observable<JsonElement>

    //获取地址详情
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getDispatch")
    fun addressDetail(@Field("dispatchId") addressID: Int):Observable<JsonElement>

    //获取商品列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getGoodsList")
    fun productList(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //获取商品信息
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getGoodsById")
    fun productDetail(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //获取商品评论
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getReviewListByGoodsId")
    fun commentList(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): Observable<JsonElement>

    //用户提交评论
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addReview")
    fun commentAdd(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //获取资讯列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getInformationList")
    fun informationList(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    //根据Id获取资讯详情
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getInformationById")
    fun informationDetail(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //获取资讯评论列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getInformationCommentList")
    fun informationCommentList(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //点赞
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addZan")
    fun favor(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //添加评论
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addComment")
    fun informationCommentAdd(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //获取系统消息
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getMessageList")
    fun messageList(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //获取系统消息详情
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getMessageById")
    fun messageDetail(@Field("id") id: Int,@Field("userId") userId:Int):Observable<JsonElement>

    //获取订单消息列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getOrderMessageList")
    fun messageOrderList(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //获取订单消息详情
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getOrderMessageById")
    fun messageOrderDetail(@Field("id") id: Int,@Field("userId") userId:Int):Observable<JsonElement>

    //获取活动
    @POST(Constants.PREFIX + "getActive")
    fun event(): Observable<JsonElement>

    //按用户获取活动
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getActive")
    fun event(@Field("userId") userId: Int): Observable<JsonElement>

    //获取答题问题
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getBeginActiveQuestion")
    fun startAnswer(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    //提交答案
    @FormUrlEncoded
    @POST(Constants.PREFIX + "commitAnswers")
    fun finishAnswer(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //收藏商品
    @FormUrlEncoded
    @POST(Constants.PREFIX + "collectGoods")
    fun collectGoods(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //获取我的收藏夹内商品列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getMyCollectGoodsList")
    fun getMyCollectGoodsList(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //获取购物车列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getCartListByUserId")
    fun cartList(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    //新增购物车信息
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addCart")
    fun cartAdd(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //更新购物车数量
    @FormUrlEncoded
    @POST(Constants.PREFIX + "updateCartQuantityById")
    fun cartUpdate(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //删除购物车中商品
    @FormUrlEncoded
    @POST(Constants.PREFIX + "delCartListById")
    fun cartDel(@Field("ids") cartIDs:String):Observable<JsonElement>

    //提交订单
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addOrderInfo")
    fun orderAdd(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //支付订单
    @FormUrlEncoded
    @POST(Constants.PREFIX + "payOrder")
    fun orderPay(@FieldMap map: Map<String, String>):Observable<JsonElement>

    //获取订单列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getOrderListByUserId")
    fun orderList(@FieldMap map: Map<String, @JvmSuppressWildcards Any>):Observable<JsonElement>

    //获取订单详情
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getOrderByOrderId")
    fun orderDetail(@Field("orderId") orderId:Int):Observable<JsonElement>

    /**
     * Posts each map entry as a form field to refOrderInfo; like the other Map<String, Int>
     * methods, only integer values can be sent, and an entry with value 15 goes out as the text
     * 15.
     */
    @FormUrlEncoded
    @POST(Constants.PREFIX + "refOrderInfo")
    fun refOrderInfo(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    /**
     * Same form shape as refOrderInfo but posted to revOrderInfo; the two differ only in endpoint
     * name.
     */
    @FormUrlEncoded
    @POST(Constants.PREFIX + "revOrderInfo")
    fun revOrderInfo(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    //确认订单
    @FormUrlEncoded
    @POST(Constants.PREFIX + "confirm")
    fun orderConfirm(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    //发送页面反馈
    @FormUrlEncoded
    @POST(Constants.PREFIX + "addAdvise")
    fun feedback(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //获取店面列表
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getStoreAddressList")
    fun getStoreAddressList(@FieldMap map: Map<String, Int>): Observable<JsonElement>

    //获取运费
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getFreight")
    fun getFreight(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //支付
    @FormUrlEncoded
    @POST(Constants.PREFIX + "toPay")
    fun pay(@FieldMap map: Map<String, String>): Observable<JsonElement>

    //按名称搜索商品
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getGoodsListByName")
    fun getGoodsListByName(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): Observable<JsonElement>

    //使用优惠券
    @FormUrlEncoded
    @POST(Constants.PREFIX + "useCoupon")
    fun useCoupon(@Field("code") code:String):Observable<JsonElement>

    //获取运送时间
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getYunTimes")
    fun shipTimes(@FieldMap map: Map<String, String>): Observable<JsonElement>

    @POST(Constants.PREFIX + "getBannerList")
    fun bannerList():Observable<JsonElement>

    /**
     * Form POST whose map values are all integers; an empty map yields an empty form body.
     */
    @FormUrlEncoded
    @POST(Constants.PREFIX + "setRemind")
    fun setRemind(@FieldMap map: Map<String, Int>):Observable<JsonElement>

    /**
     * The only path-parameter call: goodsId is written into the URL rather than the body, so 42
     * gives /app/goods_detail/42. With no body parameter, the POST carries an empty body.
     */
    @POST(Constants.PREFIX + "goods_detail/{goodsId}")
    fun getGoodsDetail(@Path("goodsId") goodsId: Int):Observable<JsonElement>

    //根据人id获取用户信息
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getMemberById")
    fun userDetail(@Field("userId") userId: Int):Observable<JsonElement>

    /**
     * Form POST of string fields to getHome; each map entry becomes one field, sent in the map's
     * iteration order.
     */
    @FormUrlEncoded
    @POST(Constants.PREFIX + "getHome")
    fun getHome(@FieldMap map: Map<String, String>): Observable<JsonElement>


}
