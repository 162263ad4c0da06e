/*
 * Binds each Address from the activity's shared list into an item_address row and reports taps as
 * RxBus strings instead of callbacks. Edit and delete always post "addressEdit|id" or
 * "addressDel|id". A tap on the whole row posts "addressChoose|" plus the address as JSON, but
 * only when isChoose is set.
 */
package com.callezo.qixianmi.module.main.my.address

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.callezo.library.life.RxBus
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Address

class AddressAdapter(private val ctx: Context, private val items: MutableList<Address>) : RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    /**
     * Set by AddressActivity when it is opened as a picker; while false, taps on the whole row do
     * nothing.
     */
    var isChoose = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Listeners are reattached on every bind and capture this bind's position, reading
        // items[position] when the tap happens.
        holder.llParent.setOnClickListener {
            if (isChoose) {
                RxBus.instance.post("addressChoose|${Gson().toJson(items[position])}")
            }
        }
        holder.tvName.text = items[position].userName
        holder.tvPhone.text = items[position].phone
        // Joins province, city, county, street and the detail line with no separator, so parts
        // "A", "B" and "C" give "ABC".
        holder.tvAddress.text = StringBuilder(items[position].province).run {
            append(items[position].city)
            append(items[position].county)
            append(items[position].street)
            append(items[position].address)
        }
        // Only isDefault == 1 counts as the default address; any other value shows the unselected
        // icon.
        if (items[position].isDefault == 1) {
            Glide.with(ctx).load(R.mipmap.ic_selected).into(holder.ivDefault)
        } else {
            Glide.with(ctx).load(R.mipmap.ic_unselected).into(holder.ivDefault)
        }
        holder.llEdit.setOnClickListener {
            RxBus.instance.post("addressEdit|${items[position].id}")
        }
        holder.llDelete.setOnClickListener {
            RxBus.instance.post("addressDel|${items[position].id}")
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation throw if item_address lacks any of these ids.
         */
        val llParent: LinearLayout = view.findViewById<LinearLayout>(R.id.llParent)!!
        val tvName: TextView = view.findViewById<TextView>(R.id.tvName)!!
        val tvPhone: TextView = view.findViewById<TextView>(R.id.tvPhone)!!
        val tvAddress: TextView = view.findViewById<TextView>(R.id.tvAddress)!!
        val ivDefault: ImageView = view.findViewById<ImageView>(R.id.ivDefault)!!
        val llEdit: LinearLayout = view.findViewById<LinearLayout>(R.id.llEdit)!!
        val llDelete: LinearLayout = view.findViewById<LinearLayout>(R.id.llDelete)!!

    }
}
