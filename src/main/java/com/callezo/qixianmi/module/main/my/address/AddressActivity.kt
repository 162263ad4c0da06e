/*
 * Shows the addresses for the user whose id is in Constants.user as a paged, pull-to-refresh list,
 * and lets the user add, edit, delete or pick one. The addresses list is shared by reference with
 * AddressAdapter, so every fetch changes it in place and then notifies the adapter. Row actions
 * come back from the adapter as bus strings handled in accept, which opens EditAddressActivity,
 * calls addressDel or closes the screen. page is the only paging state: onResume, refresh and a
 * successful delete reset it to 1, load-more raises it, and an empty or failed later page lowers
 * it again.
 */
package com.callezo.qixianmi.module.main.my.address

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Address
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_address.*

class AddressActivity : BaseActivity(), View.OnClickListener {

    // Page number sent as the "page" parameter; 1 means addressList rebuilds the list from
    // scratch.
    private var page = 1
    // Backing list handed to AddressAdapter in initView; it is cleared and appended in place and
    // never reassigned, so the adapter always sees the same instance.
    private var addresses = mutableListOf<Address>()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolBack -> finish()
            // New addresses are made in EditAddressActivity without an addressID extra, and they
            // show up here when onResume reloads the list.
            R.id.llNew -> startActivity(Intent(ctx, EditAddressActivity::class.java))
            else -> {
            }
        }
    }

    // Bus events from AddressAdapter arrive as "action|payload"
    override fun accept(t: String) {
        when {
            // Matching uses contains, so for delete and edit the text after "|" must be a plain
            // integer id, or toInt throws.
            t.contains("addressDel") -> addressDel(t.split("|")[1].toInt())
            t.contains("addressEdit") -> startActivity(Intent(ctx, EditAddressActivity::class.java)
                    .putExtra("addressID", t.split("|")[1].toInt()))
            // The adapter posts this only when its isChoose flag is set, so this branch closes the
            // screen in picker mode.
            t.contains("addressChoose") -> finish()
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        initView()
    }

    // Loading happens here rather than in onCreate, so both the first fetch and every return from
    // EditAddressActivity start again at page 1.
    override fun onResume() {
        super.onResume()
        page = 1
        addressList()
    }

    private fun initView() {
        rvAddress.layoutManager = LinearLayoutManager(ctx)
        rvAddress.adapter = AddressAdapter(ctx, addresses)
        // Callers pass isChoose=true to open the list as a picker, which makes row taps post
        // addressChoose.
        if (intent.getBooleanExtra("isChoose", false)) {
            (rvAddress.adapter as AddressAdapter).isChoose = true
        }
        srl.setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).also {
            it.setBackgroundColor(resColor(R.color.background_1))
        })
        srl.setRefreshFooter(ClassicsFooter(this).also {
            it.setBackgroundColor(resColor(R.color.background_1))
        })
        srl.setOnRefreshListener {
            page = 1
            addressList()
        }
        // Load-more only raises page; if that fetch comes back empty or fails, addressList lowers
        // it again.
        srl.setOnLoadMoreListener {
            page++
            addressList()
        }
    }

    private fun addressList() {
        // A first-page load empties the shared list and tells the adapter at once, so old rows
        // disappear before the response arrives.
        if (page == 1) {
            addresses.clear()
            rvAddress.adapter?.notifyDataSetChanged()
        }
        var maps = mutableMapOf<String, String>()
        // If Constants.user is null, the safe call gives null and the request carries the string
        // "null".
        maps["userId"] = Constants.user?.id.toString()
        maps["page"] = page.toString()
        maps["rows"] = Constants.PAGE_SIZE.toString()
        RetrofitUtils.getService().addressList(maps)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // The state is checked first so that only the gesture actually in progress
                        // is finished; a plain onResume load has no spinner to close.
                        if (srl.state == RefreshState.Refreshing) {
                            srl.finishRefresh()
                        }
                        if (srl.state == RefreshState.Loading) {
                            srl.finishLoadMore()
                        }
                        super.onNext(t)
                        when {
                            !t.isJsonNull -> when {
                                // Code 1000 marks success, and the address array sits under
                                // "info".
                                t.asJsonObject["code"].asInt == 1000 -> {
                                    val list = Gson().fromJson<List<Address>>(t.asJsonObject["info"], object : TypeToken<List<Address>>() {}.type)
                                    when {
                                        // An empty page 1 tells the user there are no addresses.
                                        // An empty later page steps page back: if page 3 is empty,
                                        // page returns to 2, so the next load-more asks for page 3
                                        // again.
                                        list.isEmpty() && page == 1 -> toast("没有地址")
                                        list.isEmpty() && page > 1 -> page--
                                        list.isNotEmpty() -> {
                                            addresses.addAll(list)
                                            rvAddress.adapter?.notifyDataSetChanged()
                                        }
                                        else -> {
                                        }
                                    }
                                }
                                // On any other code, the server's message is shown when present;
                                // otherwise a generic failure string is shown.
                                !t.asJsonObject["message"].isJsonNull -> toast(t.asJsonObject["message"].asString)
                                else -> toast(R.string.obtain_failed)
                            }
                            else -> toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) {
                            srl.finishRefresh()
                        }
                        if (srl.state == RefreshState.Loading) {
                            srl.finishLoadMore()
                        }
                        // A failed load-more steps page back too, so the next one asks for it again.
                        if (page > 1) page--
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

    private fun addressDel(id: Int) {
        RetrofitUtils.getService().addressDel(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        when {
                            !t.isJsonNull -> when {
                                t.asJsonObject["code"].asInt == 1000 -> {
                                    toast(R.string.delete_success)
                                    // After a successful delete, the list is reloaded from page 1
                                    // instead of removing the row locally, so paging restarts too.
                                    page = 1
                                    addressList()
                                }
                                !t.asJsonObject["message"].isJsonNull -> toast(t.asJsonObject["message"].asString)
                                else -> toast(R.string.delete_failed)
                            }
                            else -> toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
