/*
 * Edits the user's profile (avatar, nickname, sex, province and city) and sends the changes to the
 * server. initView fills the views from Constants.user, builds three option pickers and starts the
 * province fetch. A successful province fetch loads the cities for the shown province, and each
 * province pick reloads the cities. A picked or captured image comes back through
 * onActivityResult, is compressed into a cache file and uploaded, and the returned URL is kept in
 * head. Picks and uploads change only these fields; Constants.user and the stored copy change only
 * when userUpdate's request succeeds, after which the screen closes.
 */
package com.callezo.qixianmi.module.main.my.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.view.View

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.utils.ImageUtils
import com.callezo.library.utils.SimpleDialog
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Area
import com.callezo.qixianmi.bean.User
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.soundcloud.android.crop.Crop

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_my_information.*

import okhttp3.MediaType
import okhttp3.RequestBody

class MyInformationActivity : BaseActivity(), View.OnClickListener {

    /**
     * These start from the stored user, so a field the user never touches is sent back unchanged
     * (sex, province and city the user never had as empty text).
     */
    private var head: String? = Constants.user?.avatar
    private var sex: String? = Constants.user?.sex.orEmpty()
    private var province: String? = Constants.user?.province.orEmpty()
    private var city: String? = Constants.user?.city.orEmpty()
    /**
     * The pickers are built in initView, which onCreate calls, so onClick must not reach them
     * before onCreate has run.
     */
    private lateinit var provincePicker: OptionsPickerView<Any>
    private lateinit var cityPicker: OptionsPickerView<Any>
    private lateinit var sexPicker: OptionsPickerView<Any>
    /**
     * Assigned in onActivityResult just before uploadImage reads it, so uploadImage is only
     * reached after a picked or captured image has been written here.
     */
    private lateinit var file: File
    /**
     * Both area lists are cleared and refilled on each successful non-empty fetch. An empty result
     * leaves the previous contents in place.
     */
    private val provinceAreas: MutableList<Area> = arrayListOf()
    private val cityAreas: MutableList<Area> = arrayListOf()
    /**
     * provinces and cities hold only the names shown by the pickers. Index i in provinces matches
     * provinceAreas[i], and index i in cities matches cityAreas[i], so a picker position can be used
     * straight into the area list.
     */
    private val provinces: ArrayList<Any> = arrayListOf()
    private val cities: ArrayList<Any> = arrayListOf()

    /**
     * Each picker is shown first, then the soft keyboard is hidden, so the keyboard left by the
     * nickname field does not cover the picker.
     */
    override fun onClick(v: View) {
        when (v.id) {
            //返回代码
            R.id.rlBack -> finish()
            //头像操作处理代码
            R.id.civHead -> SimpleDialog.pickImageDialog(this).show()
            //用户更新处理代码
            R.id.tvUpdate -> userUpdate()
            //省代码
            R.id.llProvince -> {
                provincePicker.show()
                hideKeyboard(this)
            }
            //市代码
            R.id.llCity -> {
                cityPicker.show()
                hideKeyboard(this)
            }
            //限定性别代码
            R.id.llSex -> {
                sexPicker.show()
                hideKeyboard(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_information)
        initView()
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick or capture leaves the current avatar and head as
     * they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Crop.REQUEST_PICK -> {
                    // Gallery and camera results share one cache file. It is deleted first, so the
                    // exists-and-non-empty check below reflects only this image.
                    file = File(cacheDir, "head.jpg")
                    if (file.exists()) file.delete()
                    try {
                        // A null data makes data!! throw; the catch below turns that into an
                        // upload_failed toast, as it does any decode or write error.
                        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data!!.data)
                        val image = ImageUtils.imageScaleCompress(bitmap)
                        ImageUtils.bmToFile(image, file)
                        // Only a file that was actually written with content is uploaded;
                        // otherwise nothing is sent and no message is shown.
                        if (file.exists() && file.length() > 0) {
                            uploadImage()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        toast(R.string.upload_failed)
                    }
                }

                SimpleDialog.REQUEST_CAPTURE -> {
                    file = File(cacheDir, "head.jpg")
                    if (file.exists()) file.delete()
                    try {
                        // Above API 23 the photo is read from temp.jpg in filesDir; at 23 or below
                        // it comes from the result's "data" Bitmap extra. Both paths then compress
                        // and write it the same way.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            val temp = File(ctx.filesDir, "/temp.jpg")
                            val bitmap = BitmapFactory.decodeFile(temp.absolutePath)
                            val image = ImageUtils.imageScaleCompress(bitmap)
                            ImageUtils.bmToFile(image, file)
                        } else {
                            val bitmap = data!!.getParcelableExtra<Bitmap>("data")
                            val image = ImageUtils.imageScaleCompress(bitmap)
                            ImageUtils.bmToFile(image, file)
                        }
                        if (file.exists() && file.length() > 0) {
                            uploadImage()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun initView() {
        // Views are filled only when logged in; the pickers and the province fetch below are set
        // up either way.
        if (Constants.isLogin) {
            if (TextUtils.isEmpty(Constants.user?.avatar)) {
                // The default image is loaded without CircleCrop. A stored avatar URL is cropped
                // to a circle and falls back to the same default if loading fails.
                Glide.with(this).load(R.mipmap.default_head_portrait).into(ivHead)
            } else {
                Glide.with(this).load(Constants.user?.avatar).apply(RequestOptions().error(R.mipmap.default_head_portrait).transform(CircleCrop())).into(ivHead)
            }
            // The nickname goes in as an Editable, so the field starts editable with the current
            // value.
            etNickname.text = Editable.Factory.getInstance().newEditable(Constants.user?.nickName)
            tvName.text = Constants.user?.username
            tvSex.text = Constants.user?.sex
            // An empty province or city keeps the layout's placeholder text rather than blanking
            // the label.
            if (!TextUtils.isEmpty(Constants.user?.province)) {
                tvProvince.text = Constants.user?.province
            }
            if (!TextUtils.isEmpty(Constants.user?.city)) {
                tvCity.text = Constants.user?.city
            }
        }

        // Picking a province resets the city label and reloads the cities for that province's id.
        // The city field is emptied until a city is picked, so the old province's city is not sent.
        // A picker confirmed before its list has loaded chooses nothing.
        provincePicker = OptionsPickerBuilder(ctx, OnOptionsSelectListener { options1, _, _, _ ->
            if (provinceAreas.isEmpty()) return@OnOptionsSelectListener
            tvProvince.text = provinceAreas[options1].name
            province = provinceAreas[options1].name
            tvCity.setText(R.string.city)
            city = ""
            cityList(provinceAreas[options1].id)
        }).build()
        // provinces is still empty here; provinceList fills this same list object once the server
        // answers.
        provincePicker.setPicker(provinces)

        // The picked index goes straight into cityAreas, because cities was built from cityAreas
        // in the same order.
        cityPicker = OptionsPickerBuilder(ctx, OnOptionsSelectListener { options1, _, _, _ ->
            if (cityAreas.isEmpty()) return@OnOptionsSelectListener
            tvCity.text = cityAreas[options1].name
            city = cityAreas[options1].name
        }).build()
        cityPicker.setPicker(cities)

        // The picked label itself is both shown and stored as sex, so the server receives one of
        // these two strings.
        val sexList = arrayListOf<Any>("男", "女")
        sexPicker = OptionsPickerBuilder(ctx, OnOptionsSelectListener { options1, _, _, _ ->
            tvSex.text = sexList[options1].toString()
            sex = sexList[options1].toString()
        }).build()
        sexPicker.setPicker(sexList)

        //省列表请求
        provinceList()
    }

    //省列表请求
    private fun provinceList() {
        // Replies are JSON objects whose code 1000 means success, with the area array under info.
        // Other codes show the server's message, or obtain_failed when message is JSON null.
        RetrofitUtils.getService().provinceList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    if (t.asJsonObject["code"].asInt == 1000) {
                        val areas = Gson().fromJson<List<Area>>(t.asJsonObject["info"], object : TypeToken<List<Area>>() {}.type)
                        if (areas.isNotEmpty()) {
                            provinceAreas.clear()
                            provinceAreas.addAll(areas)

                            provinces.clear()
                            provinceAreas.forEach {
                                provinces.add(it.name)
                            }

                            // Preloads the cities of the province already shown. For example, if
                            // tvProvince shows a name whose area has id 5, cityList(5) runs, so
                            // the city picker works without a new province pick. The match is on
                            // the label text, not on the province field.
                            if (!TextUtils.isEmpty(province)) {
                                provinceAreas.forEach {
                                    if (TextUtils.equals(tvProvince.text.toString(), it.name)) {
                                        cityList(it.id)
                                    }
                                }
                            }
                        }
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) {
                            toast(t.asJsonObject["message"].asString)
                        } else {
                            toast(R.string.obtain_failed)
                        }
                    }
                } else {
                    toast(R.string.return_empty_data)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                toast(R.string.network_error)
            }
        })
    }

    //市列表请求
    private fun cityList(areaId: Int) {
        // Same reply handling as provinceList. A successful non-empty list replaces both cityAreas
        // and cities; an empty one leaves both unchanged.
        RetrofitUtils.getService().cityList(areaId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    if (t.asJsonObject["code"].asInt == 1000) {
                        val areas = Gson().fromJson<List<Area>>(t.asJsonObject["info"], object : TypeToken<List<Area>>() {}.type)
                        if (areas.isNotEmpty()) {
                            cityAreas.clear()
                            cityAreas.addAll(areas)

                            cities.clear()
                            cityAreas.forEach {
                                cities.add(it.name)
                            }
                        }
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) {
                            toast(t.asJsonObject["message"].asString)
                        } else {
                            toast(R.string.obtain_failed)
                        }
                    }
                } else {
                    toast(R.string.return_empty_data)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                toast(R.string.network_error)
            }
        })
    }

    //头像上传
    private fun uploadImage() {
        // Guards against a missing or empty file, so an empty body is never posted.
        if (file.isFile && file.length() != 0L) {
            val mediaType = MediaType.parse("image/jpg")
            val body = RequestBody.create(mediaType, file)
            RetrofitUtils.getService().uploadImage(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            // info holds the uploaded image's URL. It is kept only in head and
                            // shown at once; Constants.user gets it only after userUpdate
                            // succeeds.
                            head = t.asJsonObject["info"].asString
                            Glide.with(ctx).load(head)
                                    .apply(RequestOptions().error(R.mipmap.default_head_portrait).transform(CircleCrop()))
                                    .into(ivHead)
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(t.asJsonObject["message"].asString)
                            } else {
                                toast(R.string.upload_failed)
                            }
                        }
                    } else {
                        toast(R.string.return_empty_data)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(R.string.network_error)
                }
            })
        }
    }

    //用户更新
    private fun userUpdate() {
        // Every field is sent each time, taken from the current fields, so values the user never
        // touched go back as they were loaded.
        val nickname = etNickname.text.toString()
        val maps = hashMapOf<String, String>()
        // If there is no user, toString on the null id sends the text null.
        maps["userId"] = Constants.user?.id.toString()
        maps["avatar"] = head.toString()
        maps["city"] = city as String
        maps["province"] = province as String
        maps["sex"] = sex as String
        maps["nickName"] = nickname

        RetrofitUtils.getService().userUpdate(maps).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    // Only on success are the new values copied into Constants.user and the whole
                    // user saved as JSON under "userData", so a failed update leaves both
                    // untouched and keeps the screen open.
                    if (t.asJsonObject["code"].asInt == 1000) {
                        toast(R.string.update_success)
                        Constants.user?.avatar = head.toString()
                        Constants.user?.city = city.toString()
                        Constants.user?.province = province.toString()
                        Constants.user?.sex = sex.toString()
                        Constants.user?.nickName = nickname
                        setSpf("userData", Gson().toJson(Constants.user))
                        finish()
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) {
                            toast(t.asJsonObject["message"].asString)
                        } else {
                            toast(R.string.obtain_failed)
                        }
                    }
                } else {
                    toast(R.string.return_empty_data)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                toast(R.string.network_error)
            }
        })
    }
}
