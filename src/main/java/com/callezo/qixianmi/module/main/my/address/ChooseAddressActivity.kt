/*
 * Shows the user's saved addresses and, on a second tab, store addresses, in one RecyclerView with
 * pull-to-refresh and load-more paging. The tv0 and tv1 clicks set isAddress and reset page to 1.
 * Every refresh, load-more and resume then calls addressList or getStoreAddressList, depending on
 * isAddress. Each loader clears its backing list on page 1, attaches its own adapter to rvAddress,
 * and appends the fetched page when the server answers with code 1000. accept handles string
 * commands for deleting, editing or choosing an entry.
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
import com.callezo.qixianmi.bean.Adr
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_choose_address.*

class ChooseAddressActivity : BaseActivity(), View.OnClickListener {

    private lateinit var addressAdapter: AddressAdapter
    private lateinit var adrAdapter: AdrAdapter
    // Backing list handed to addressAdapter in initView. It is only cleared and appended to, never
    // reassigned, so the adapter keeps seeing the same list object.
    private var addresses: MutableList<Address> = mutableListOf()
    // Backing list for adrAdapter, kept the same way as addresses.
    private var adrs: MutableList<Adr> = mutableListOf()
    // 1-based page number sent to the server. Both tabs share it, so switching tabs, refreshing
    // and resuming all reset it to 1.
    private var page = 1
    // True while the personal address tab is shown. It decides which loader refresh, load-more and
    // onResume call.
    private var isAddress = true

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> finish()
            R.id.llNew -> {
                startActivity(Intent(ctx, EditAddressActivity::class.java))
            }
            // Highlights tv0, marks the address tab as active and reloads it from page 1; the
            // reload also reattaches addressAdapter.
            R.id.tv0 -> {
                tv0.setBackgroundResource(R.mipmap.product_left_black)
                tv0.setTextColor(resColor(R.color.white))
                tv1.setBackgroundResource(R.mipmap.product_right_white)
                tv1.setTextColor(resColor(R.color.black))
                isAddress = true
                page = 1
                addressList()
            }
            // Mirror of the tv0 branch for the store tab, which loads through getStoreAddressList.
            R.id.tv1 -> {
                tv0.setBackgroundResource(R.mipmap.product_left_white)
                tv0.setTextColor(resColor(R.color.black))
                tv1.setBackgroundResource(R.mipmap.product_right_black)
                tv1.setTextColor(resColor(R.color.white))
                isAddress = false
                page = 1
                getStoreAddressList()
            }
        }
    }

    // Handles string commands of the form name|id. Delete and edit parse the text after the first
    // | as an Int, so a missing or non-numeric part throws. Both choose commands only close the
    // screen.
    override fun accept(t: String) {
        if (t.contains("addressDel")) {
            addressDel(t.split("|")[1].toInt())
        } else if (t.contains("addressEdit")) {
            startActivity(Intent(ctx, EditAddressActivity::class.java).putExtra("addressID", t.split("|")[1].toInt()))
        } else if (t.contains("addressChoose")) {
            finish()
        } else if (t.contains("adrChoose")) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_address)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading the list of the tab shown from page 1 on every resume makes changes made in
        // EditAddressActivity show up on return.
        page = 1
        if (isAddress) addressList() else getStoreAddressList()
    }

    private fun initView() {
        rvAddress.layoutManager = LinearLayoutManager(ctx)
        addressAdapter = AddressAdapter(ctx, addresses)
        rvAddress.adapter = addressAdapter
        // adrAdapter is built here but only attached to rvAddress when the store tab loads its
        // first page.
        adrAdapter = AdrAdapter(adrs)
        addressAdapter.isChoose = true

        srl.setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).apply { setBackgroundColor(resColor(R.color.background_1)) })
        srl.setRefreshFooter(ClassicsFooter(this).apply { setBackgroundColor(resColor(R.color.background_1)) })
        // A pull-to-refresh restarts the current tab from page 1, which clears its list before
        // fetching.
        srl.setOnRefreshListener {
            page = 1
            if (isAddress) addressList() else getStoreAddressList()
        }
        // Load-more advances page before the request. The loader steps it back if that page comes
        // back empty or fails. For example, if page 3 is empty, page drops back to 2, and the next
        // load-more asks for 3 again.
        srl.setOnLoadMoreListener {
            page++
            if (isAddress) addressList() else getStoreAddressList()
        }
    }

    private fun addressList() {
        // On page 1 the list is emptied and addressAdapter is reattached before the request, so a
        // refresh shows neither stale rows nor the store adapter.
        if (page == 1) {
            addresses.clear()
            rvAddress.adapter = addressAdapter
            addressAdapter.notifyDataSetChanged()
        }
        val map: MutableMap<String, String> = mutableMapOf()
        // Request parameters are sent as strings: the current user's id, the page and the fixed
        // page size.
        map["userId"] = Constants.user?.id.toString()
        map["page"] = page.toString()
        map["rows"] = Constants.PAGE_SIZE.toString()

        RetrofitUtils.getService()
                .addressList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // The refresh header or load-more footer is closed first, whatever the
                        // response holds, so the spinner stops even if the parsing below throws.
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // Only code 1000 takes the info array as the page. Otherwise the
                            // server's message is shown, or a generic failure text if message is
                            // JSON null.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                val list: List<Address> = Gson().fromJson<List<Address>>(t.asJsonObject["info"], object : TypeToken<List<Address>>() {}.type)
                                // An empty first page means there are no addresses. An empty later
                                // page means the end was passed, so page steps back to the last
                                // page that had rows.
                                if (list.isEmpty() && page == 1) toast("没有地址")
                                else if (list.isEmpty() && page > 1) page--
                                else if (list.isNotEmpty()) {
                                    // Appends rather than replaces, so earlier pages stay.
                                    // Notifying whichever adapter is attached to rvAddress
                                    // refreshes the view.
                                    addresses.addAll(list)
                                    (rvAddress.adapter)?.notifyDataSetChanged()
                                }
                            } else if (!t.asJsonObject["message"].isJsonNull) toast(t.asJsonObject["message"].asString)
                            else toast(R.string.obtain_failed)
                        } else toast(R.string.return_empty_data)
                    }

                    // Errors also close the refresh header or footer, so the list does not stay in
                    // a loading state.
                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        // A failed load-more steps page back too, so the next one asks for it again.
                        if (page > 1) page--
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

    private fun getStoreAddressList() {
        // Page 1 clears the store list and swaps adrAdapter onto the shared RecyclerView before the
        // request.
        if (page == 1) {
            // adrs is cleared in place because adrAdapter holds this same list.
            adrs.clear()
            rvAddress.adapter = adrAdapter
            adrAdapter.notifyDataSetChanged()
        }
        // Unlike addressList, this request sends no userId and passes the paging values as
        // integers.
        val map: MutableMap<String, Int> = mutableMapOf()
        map["page"] = page
        map["rows"] = Constants.PAGE_SIZE

        RetrofitUtils.getService()
                .getStoreAddressList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                // Same response handling as addressList, but the rows are parsed
                                // as Adr and appended to adrs.
                                val list: List<Adr> = Gson().fromJson<List<Adr>>(t.asJsonObject["info"], object : TypeToken<List<Adr>>() {}.type)
                                if (list.isEmpty() && page == 1) toast("没有地址")
                                else if (list.isEmpty() && page > 1) page--
                                else if (list.isNotEmpty()) {
                                    adrs.addAll(list)
                                    (rvAddress.adapter)?.notifyDataSetChanged()
                                }
                            } else if (!t.asJsonObject["message"].isJsonNull) toast(t.asJsonObject["message"].asString)
                            else toast(R.string.obtain_failed)
                        } else toast(R.string.return_empty_data)
                    }

                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        // A failed load-more steps page back too, so the next one asks for it again.
                        if (page > 1) page--
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })

    }

    // Deletes the address with this id on the server. On code 1000 it reloads the personal address
    // list from page 1, which attaches addressAdapter and drops the deleted row.
    private fun addressDel(id: Int) {
        RetrofitUtils.getService()
                .addressDel(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                toast(R.string.delete_success)
                                page = 1
                                addressList()
                            } else if (!t.asJsonObject["message"].isJsonNull) toast(t.asJsonObject["message"].asString)
                            else toast(R.string.delete_failed)
                        } else toast(R.string.return_empty_data)
                    }

                    // Unlike the loaders, a failed delete has no refresh state to close and no
                    // page to step back; only the error text is shown.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
