/*
 * Lists Adr entries in item_adr rows, showing only their address text. A tap on that text posts an
 * "adrChoose|" bus string followed by the whole Adr serialised with Gson, for whichever screen
 * listens on RxBus.
 */
package com.callezo.qixianmi.module.main.my.address

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.Gson
import com.callezo.library.life.RxBus
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Adr

class AdrAdapter(private val items: List<Adr>) : RecyclerView.Adapter<AdrAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_adr, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = items[position].address
        // The listener sits on tvTitle rather than on the item view, so only taps on the text post
        // a choice.
        holder.tvTitle.setOnClickListener {
            RxBus.instance.post("adrChoose|${Gson().toJson(items[position])}")
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)!!
    }
}
