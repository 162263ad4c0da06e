/*
 * Shows each Record as one row of a RecyclerView built from item_record. ViewHolder looks up the
 * row's five text views once, and onBindViewHolder fills them for the record at a given position.
 * The list is kept by reference, not copied, so its owner can change it and then call a notify
 * method to redraw.
 */
package com.callezo.qixianmi.module.main.my.wallet

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Record

class RecordAdapter(private val ctx: Context, private val items: List<Record>) : RecyclerView.Adapter<RecordAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Type 1 shows its points with a plus sign in red, and any other type, not only 2, shows a
        // minus sign in green, so 30 points reads +30 or -30.
        if (items[position].type == 1) {
            holder.tvState.text = "收入"
            holder.tvState.setTextColor(ctx.resources.getColor(R.color.text_red))
            holder.tvNumber.text = "+${items[position].points}"
            holder.tvNumber.setTextColor(ctx.resources.getColor(R.color.text_red))
        } else {
            holder.tvState.text = "支出"
            holder.tvState.setTextColor(ctx.resources.getColor(R.color.btn_green))
            holder.tvNumber.text = "-${items[position].points}"
            holder.tvNumber.setTextColor(ctx.resources.getColor(R.color.btn_green))
        }
        holder.tvTitle.text = items[position].goodsName
        holder.tvTitle.text = "鲜米币"
        holder.tvPrice.text = "￥${items[position].totalPrice}"
        // Keeps only the text before the first space, so a createTime holding a day and a time
        // shows just the day.
        holder.tvDate.text = items[position].createTime.split(" ")[0]
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvState: TextView = view.findViewById<TextView>(R.id.tvState)!!
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)!!
        val tvNumber: TextView = view.findViewById<TextView>(R.id.tvNumber)!!
        val tvPrice: TextView = view.findViewById<TextView>(R.id.tvPrice)!!
        val tvDate: TextView = view.findViewById<TextView>(R.id.tvDate)!!
    }
}
