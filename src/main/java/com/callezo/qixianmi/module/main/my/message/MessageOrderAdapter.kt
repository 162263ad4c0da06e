/*
 * Binds a list of MessageOrder entries to rows of item_msg_order in a RecyclerView. Each
 * ViewHolder looks up its row's views once, when it is created. onBindViewHolder then copies the
 * fields of the entry at the given position into those views. The list passed in is read directly,
 * not copied, so changes to it appear once the adapter is notified.
 */
package com.callezo.qixianmi.module.main.my.message

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.MessageOrder

class MessageOrderAdapter( private val ctx: Context,
                           private val items: MutableList<MessageOrder>) : RecyclerView.Adapter<MessageOrderAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row the parent's layout params,
        // while the RecyclerView itself attaches the view.
        val itemView=LayoutInflater.from(parent.context).inflate(R.layout.item_msg_order,parent,false)
        return  ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvState.text=items[position].content
        // Only the text before the first space of createTime is shown, so a value "A B" shows "A";
        // a value with no space is shown whole.
        holder.tvDate.text=items[position].createTime.split(" ")[0]
        // Glide is asked to load only when goodsImage is neither null nor empty. Otherwise the
        // view is cleared, so a recycled row does not keep the former order's picture.
        if(!TextUtils.isEmpty(items[position].goodsImage)) {
            Glide.with(ctx).load(items[position].goodsImage).into(holder.ivProduct)
        } else {
            Glide.with(ctx).clear(holder.ivProduct)
        }
        holder.tvTitle.text=items[position].goodsName
        holder.tvDescription.text=items[position].goodsDescript
        // A fixed label is placed before the order number.
        holder.tvOrderNumber.text="订单编号："+items[position].orderNo
        holder.tvSpecification.text=items[position].spec
        // goodsNum is shown after an "x", so 3 becomes "x3".
        holder.tvCount.text="x"+items[position].goodsNum
    }

    /**
     * The !! after each lookup makes a layout missing one of these ids fail when the holder is
     * created, rather than later during binding.
     */
    class ViewHolder(view:View):RecyclerView.ViewHolder(view){
        val llParent = view.findViewById<LinearLayout>(R.id.llParent)!!
        val tvState= view.findViewById<TextView>(R.id.tvState)!!
        val tvDate= view.findViewById<TextView>(R.id.tvDate)!!
        val ivProduct= view.findViewById<ImageView>(R.id.ivProduct)!!
        val tvTitle= view.findViewById<TextView>(R.id.tvTitle)!!
        val tvDescription= view.findViewById<TextView>(R.id.tvDescription)!!
        val tvOrderNumber= view.findViewById<TextView>(R.id.tvOrderNumber)!!
        val tvSpecification= view.findViewById<TextView>(R.id.tvSpecification)!!
        val tvCount= view.findViewById<TextView>(R.id.tvCount)!!

    }
}
