/*
 * Screen for adding a new delivery address or editing a saved one, chosen by whether the intent
 * carries a non-negative address id. The address is chosen through four cascading pickers
 * (province, city, county, street), each filled by a server request that needs the position chosen
 * one level up. In edit mode the saved address is loaded first, and its names are written into the
 * text views. The province list is then requested, and each level finds its saved entry by name
 * and requests the next level, so the positions are rebuilt down the chain. Submitting sends the
 * ids at the four chosen positions plus the typed fields to the add or update call.
 */
package com.callezo.qixianmi.module.main.my.address

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Address
import com.callezo.qixianmi.bean.Area
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_address.*

/**
 * 新增/编辑收货地址
 */
class EditAddressActivity : BaseActivity(), View.OnClickListener {
    // Whether the address is marked as default; sent as "1" or "0" and mirrored by the ivDefault
    // icon.
    private var isDefault: Boolean = false
    // Built in initView, so any click that shows a picker must come after onCreate.
    private lateinit var provincePicker: OptionsPickerView<Any>
    private lateinit var cityPicker: OptionsPickerView<Any>
    private lateinit var areaPicker: OptionsPickerView<Any>
    private lateinit var streetPicker: OptionsPickerView<Any>

    // Id of the address being edited; stays -1 in add mode and is only set once addressDetail
    // succeeds.
    private var addressID: Int = -1
    // True when no address id was passed; decides the title, whether saved names are matched while
    // lists load, and which submit call runs.
    private var isAdd: Boolean = true
    // Index of the chosen entry in the matching Area list, or -1 for none; each level is reset to
    // -1 whenever a level above it changes.
    private var provincePos: Int = -1
    private var cityPos: Int = -1
    private var areaPos: Int = -1
    private var streetPos: Int = -1

    // Area objects as returned by the server; index i here lines up with name i in the picker
    // lists below, which is how a picker position becomes an id.
    private val provinceAreas = mutableListOf<Area>()
    private val cityAreas = mutableListOf<Area>()
    private val areaAreas = mutableListOf<Area>()
    private val streetAreas = mutableListOf<Area>()

    // Name-only lists handed to the pickers once in initView; later loads refill these same
    // instances with clear and add instead of replacing them.
    private val provinces = arrayListOf<Any>()
    private val cities = arrayListOf<Any>()
    private val areas = arrayListOf<Any>()
    private val streets = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)
        initView()
    }

    private fun initView() {
        // A missing extra gives -1, so any negative id means add mode.
        val addressIdExtra = intent.getIntExtra("addressID", -1)
        if (addressIdExtra < 0) {
            tvCenter.text = "添加收货地址"
            isAdd = true
        } else {
            tvCenter.text = "编辑收货地址"
            isAdd = false
            // The province list is requested only after this detail arrives, so the saved names
            // are on screen before matching starts.
            addressDetail(addressIdExtra)
        }

        // Choosing a province clears every lower level's position and text before the city list is
        // fetched, so a stale city or street id from another province can't be submitted.
        provincePicker = OptionsPickerBuilder(ctx, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                provincePos = options1
                tvProvince.text = provinceAreas[options1].name
                cityPos = -1
                tvCity.text = ""
                areaPos = -1
                tvArea.text = ""
                streetPos = -1
                tvStreet.text = ""
                cityList()
            }
        }).build()
        provincePicker.setPicker(provinces)

        cityPicker = OptionsPickerBuilder(ctx, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                cityPos = options1
                tvCity.text = cityAreas[options1].name
                areaPos = -1
                tvArea.text = ""
                streetPos = -1
                tvStreet.text = ""
                // The county list is fetched for cityAreas[options1], which was just stored in
                // cityPos.
                areaList()
            }
        }).build()
        cityPicker.setPicker(cities)

        areaPicker = OptionsPickerBuilder(ctx, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                areaPos = options1
                tvArea.text = areaAreas[options1].name
                streetPos = -1
                tvStreet.text = ""
                // streetList may fill the street list without any request, depending on the chosen
                // city's name.
                streetList()
            }
        }).build()
        areaPicker.setPicker(areas)

        streetPicker = OptionsPickerBuilder(ctx, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                streetPos = options1
                tvStreet.text = streetAreas[options1].name
            }
        }).build()
        streetPicker.setPicker(streets)

        // In edit mode addressDetail asks for it once the address has arrived, because the saved
        // province is found by comparing names with the text in tvProvince.
        if (isAdd) provinceList()
    }

    /**
     * 省份列表
     */
    private fun provinceList() {
        // Fetches all provinces, replaces provinceAreas and the picker's names, and in edit mode
        // locates the saved province by name and continues down the chain.
        RetrofitUtils.getService().provinceList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // 1000 is the only code treated as success; every other code shows the
                            // server message or a fallback text.
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                val provinceList: List<Area> = Gson().fromJson(t.asJsonObject.get("info"), ProvinceListTypeToken().type)
                                // An empty list leaves the previous entries and names in place.
                                if (provinceList.isNotEmpty()) {
                                    provinceAreas.clear()
                                    provinceAreas.addAll(provinceList)
                                    provinces.clear()
                                    // map is used only for its side effect, so names are added in
                                    // the same order as provinceAreas.
                                    provinceAreas.map { provinces.add(it.name) }

                                    if (!isAdd) {
                                        // The loop runs to the end, so when several names match,
                                        // the last index is kept and cityList is requested once
                                        // for each match.
                                        provinceAreas.forEachIndexed { index, area ->
                                            if (TextUtils.equals(tvProvince.text.toString(), area.name)) {
                                                provincePos = index
                                                cityList()
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A JSON null message falls back to the local "obtain failed"
                                // text.
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    toast(this@EditAddressActivity, R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 城市列表
     */
    private fun cityList() {
        // Needs provincePos to be a valid index into provinceAreas; both the picker and the
        // edit-mode match set it before calling.
        RetrofitUtils.getService().cityList(provinceAreas[provincePos].id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                val cityList: List<Area> = Gson().fromJson(t.asJsonObject.get("info"), CityListTypeToken().type)
                                if (cityList.isNotEmpty()) {
                                    cityAreas.clear()
                                    cityAreas.addAll(cityList)
                                    cities.clear()
                                    cityAreas.map { cities.add(it.name) }

                                    // Same name matching as for provinces, using the saved city in
                                    // tvCity; a match sets cityPos and loads the counties.
                                    if (!isAdd) {
                                        cityAreas.forEachIndexed { index, area ->
                                            if (TextUtils.equals(tvCity.text.toString(), area.name)) {
                                                cityPos = index
                                                areaList()
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    toast(this@EditAddressActivity, R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 地区/县列表
     */
    private fun areaList() {
        // Needs cityPos to be a valid index into cityAreas.
        RetrofitUtils.getService().areaList(cityAreas[cityPos].id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                val areaList: List<Area> = Gson().fromJson(t.asJsonObject.get("info"), AreaListTypeToken().type)
                                if (areaList.isNotEmpty()) {
                                    areaAreas.clear()
                                    areaAreas.addAll(areaList)
                                    areas.clear()
                                    areaAreas.map { areas.add(it.name) }

                                    // A match on the saved county sets areaPos and moves on to
                                    // streets, ending the edit-mode chain.
                                    if (!isAdd) {
                                        areaAreas.forEachIndexed { index, area ->
                                            if (TextUtils.equals(tvArea.text.toString(), area.name)) {
                                                areaPos = index
                                                streetList()
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    toast(this@EditAddressActivity, R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 街道列表
     */
    private fun streetList() {
        // Only the city named "宁波市" has its streets fetched; any other city gets a single fixed
        // entry without a request.
        if (!TextUtils.equals("宁波市", cityAreas[cityPos].name)) {
            streetAreas.clear()
            // Placeholder entry named "全部" with id 0, so a street can still be chosen and streetId
            // is sent as "0".
            streetAreas.add(Area("全部", 0))
            streets.clear()
            streetAreas.map { streets.add(it.name) }

            // In edit mode streetPos is set only when the saved street text equals the placeholder
            // name.
            if (!isAdd) {
                streetAreas.forEachIndexed { index, area ->
                    if (TextUtils.equals(tvStreet.text.toString(), area.name)) streetPos = index
                }
            }
        } else {
            // Uses areaPos, so the county must already be chosen.
            RetrofitUtils.getService().streetList(areaAreas[areaPos].id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<JsonElement>() {
                        override fun onNext(t: JsonElement) {
                            super.onNext(t)
                            if (!t.isJsonNull) {
                                val code = t.asJsonObject.get("code").asInt
                                if (code == 1000) {
                                    val streetList: List<Area> = Gson().fromJson(t.asJsonObject.get("info"), StreetListTypeToken().type)
                                    if (streetList.isNotEmpty()) {
                                        streetAreas.clear()
                                        streetAreas.addAll(streetList)
                                        streets.clear()
                                        streetAreas.map { streets.add(it.name) }

                                        if (!isAdd) {
                                            streetAreas.forEachIndexed { index, area ->
                                                if (TextUtils.equals(tvStreet.text.toString(), area.name)) streetPos = index
                                            }
                                        }
                                    } else {
                                        // An empty street list falls back to the same "全部"
                                        // placeholder with id 0, replacing whatever streets were
                                        // shown before.
                                        streetAreas.clear()
                                        streetAreas.add(Area("全部", 0))
                                        streets.clear()
                                        streetAreas.map { streets.add(it.name) }
                                    }
                                } else {
                                    if (!t.asJsonObject.get("message").isJsonNull) {
                                        toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                    } else {
                                        toast(this@EditAddressActivity, R.string.obtain_failed)
                                    }
                                }
                            } else {
                                toast(this@EditAddressActivity, R.string.return_empty_data)
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            toast(this@EditAddressActivity, R.string.network_error)
                        }
                    })
        }
    }

    /**
     * 获取地址详情
     */
    private fun addressDetail(addressId: Int) {
        // Loads one saved address, fills the form, and then starts the province lookup that
        // rebuilds the four positions.
        RetrofitUtils.getService().addressDetail(addressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                val address = Gson().fromJson(t.asJsonObject.get("info"), Address::class.java)
                                // Kept for addressUpdate, which sends it as dispatchId.
                                addressID = address.id

                                // EditText.text needs an Editable, so each string is wrapped
                                // through the shared Editable factory.
                                etName.text = Editable.Factory.getInstance().newEditable(address.userName)
                                etPhone.text = Editable.Factory.getInstance().newEditable(address.phone)
                                // These texts are what the later name matching compares against;
                                // the county is shown in tvArea.
                                tvProvince.text = address.province
                                tvCity.text = address.city
                                tvArea.text = address.county
                                tvStreet.text = address.street
                                etAddress.text = Editable.Factory.getInstance().newEditable(address.address)
                                // The server uses 1 for the default address; any other value
                                // counts as not default.
                                isDefault = address.isDefault == 1
                                if (isDefault) {
                                    Glide.with(ctx).load(R.mipmap.ic_selected).into(ivDefault)
                                } else {
                                    Glide.with(ctx).load(R.mipmap.ic_unselected).into(ivDefault)
                                }
                                // Called only after the texts are set, since provinceList reads
                                // tvProvince to find the saved index.
                                provinceList()
                            } else {
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    // When the server gives no message, the fallback text is the
                                    // "add failed" string.
                                    toast(this@EditAddressActivity, R.string.add_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })

    }

    /**
     * 新增收货地址
     */
    private fun addressAdd() {
        val username: String = etName.text.toString()
        val phone: String = etPhone.text.toString()
        val address: String = etAddress.text.toString()

        // Rejects submission until every level has a position; for example, after a new city is
        // picked, areaPos and streetPos are -1 until the county and street are picked again.
        if (provincePos < 0 || cityPos < 0 || areaPos < 0 || streetPos < 0) {
            toast(this, "请选择地址")
            return
        }

        // All values are sent as strings; ids are looked up from the Area lists at the chosen
        // positions.
        val map: MutableMap<String, String> = HashMap()
        map.put("userId", Constants.user?.id.toString())
        map.put("provinceId", provinceAreas[provincePos].id.toString())
        map.put("cityId", cityAreas[cityPos].id.toString())
        map.put("countyId", areaAreas[areaPos].id.toString())
        // For a city other than "宁波市" this is the placeholder id, so "0" is sent.
        map.put("streetId", streetAreas[streetPos].id.toString())
        map.put("address", address)
        map.put("username", username)
        map.put("phone", phone)
        // Maps the boolean flag to the server's "1"/"0" form.
        map.put("isDefault", if (isDefault) "1" else "0")
        RetrofitUtils.getService().addressAdd(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                toast(this@EditAddressActivity, R.string.add_success)
                                // Only a success code closes the screen; any failure keeps the
                                // form open for another try.
                                finish()
                            } else {
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    toast(this@EditAddressActivity, R.string.add_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 更新收货地址
     */
    private fun addressUpdate() {
        // Same form reading and id lookup as addressAdd, but it targets the loaded address and
        // calls the update endpoint.
        val username: String = etName.text.toString()
        val phone: String = etPhone.text.toString()
        val address: String = etAddress.text.toString()

        // changing the province, city or area resets the positions below it
        if (provincePos < 0 || cityPos < 0 || areaPos < 0 || streetPos < 0) {
            toast(this, "请选择地址")
            return
        }

        val map: MutableMap<String, String> = HashMap()
        // addressID is the id loaded from the server in addressDetail, sent as dispatchId.
        map.put("dispatchId", addressID.toString())
        map.put("provinceId", provinceAreas[provincePos].id.toString())
        map.put("cityId", cityAreas[cityPos].id.toString())
        map.put("countyId", areaAreas[areaPos].id.toString())
        map.put("streetId", streetAreas[streetPos].id.toString())
        map.put("address", address)
        map.put("username", username)
        map.put("phone", phone)
        map.put("isDefault", if (isDefault) "1" else "0")
        Log.d(TAG, map.toString())
        RetrofitUtils.getService().addressUpdate(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code").asInt
                            if (code == 1000) {
                                // On success the screen closes; other codes show the server
                                // message or the "update failed" text.
                                toast(this@EditAddressActivity, R.string.update_success)
                                finish()
                            } else {
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(this@EditAddressActivity, t.asJsonObject.get("message").asString)
                                } else {
                                    toast(this@EditAddressActivity, R.string.update_failed)
                                }
                            }
                        } else {
                            toast(this@EditAddressActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@EditAddressActivity, R.string.network_error)
                    }
                })
    }

    // Routes clicks from the views bound to this listener: back, the default toggle, the four
    // pickers and submit.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivLeft -> finish()
            // Flips isDefault and swaps the icon to match; nothing is sent until submit.
            R.id.rlDefault -> {
                if (isDefault) {
                    isDefault = false
                    Glide.with(ctx).load(R.mipmap.ic_unselected).into(ivDefault)
                } else {
                    isDefault = true
                    Glide.with(ctx).load(R.mipmap.ic_selected).into(ivDefault)
                }
            }
            // The province picker is always allowed; its names may be empty until provinceList has
            // returned.
            R.id.llProvince -> {
                provincePicker.show()
                hideKeyboard(this)
            }
            R.id.llCity -> {
                // Each lower picker opens only once the level above has a position; otherwise a
                // hint names the missing level.
                if (provincePos < 0) {
                    toast(this, "请选择省份")
                } else {
                    cityPicker.show()
                    hideKeyboard(this)
                }
            }
            R.id.llArea -> {
                if (cityPos < 0) {
                    toast(this, "请选择城市")
                } else {
                    areaPicker.show()
                    hideKeyboard(this)
                }
            }
            R.id.llStreet -> {
                if (areaPos < 0) {
                    toast(this, "请选择区县")
                } else {
                    streetPicker.show()
                    hideKeyboard(this)
                }
            }
            R.id.tvSubmit -> {
                // isAdd, set once in initView, picks the endpoint.
                if (isAdd) addressAdd() else addressUpdate()
            }
        }
    }
}
