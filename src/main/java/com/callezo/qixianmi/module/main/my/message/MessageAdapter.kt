/*
 * Binds system messages into item_msg_system rows and opens MessageDetailActivity for the message
 * that is tapped. It reads the activity's list directly, so it shows whatever that list holds at
 * the time of the last notify.
 */
package com.callezo.qixianmi.module.main.my.message

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Message

/**
 * items is the activity's own mutable list seen through a read-only type. Only the activity
 * changes it, then calls notifyDataSetChanged.
 */
class MessageAdapter(private val ctx: Context, private val items: List<Message>) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes creating a holder fail at once if the layout is missing any of these ids.
         */
        val llParent: LinearLayout = view.findViewById<LinearLayout>(R.id.llParent)!!
        val vNew: View = view.findViewById<View>(R.id.vNew)!!
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)!!
        val tvDate: TextView = view.findViewById<TextView>(R.id.tvDate)!!
        val tvDescription: TextView = view.findViewById<TextView>(R.id.tvDescription)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_msg_system, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The new-message marker is hidden for every row, whatever the message is.
        holder.vNew.visibility = View.GONE
        holder.tvTitle.text = items[position].title
        holder.tvDate.text = items[position].releaseTime
        holder.tvDescription.text = items[position].content
        // The detail screen receives the message id under the extra key "messageID".
        holder.itemView.setOnClickListener { ctx.startActivity(Intent(ctx, MessageDetailActivity::class.java).putExtra("messageID", items[position].id)) }
    }

}
