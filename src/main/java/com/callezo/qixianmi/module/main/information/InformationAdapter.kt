/*
 * Lists information entries as rows showing an image, title, release time, read count, comment
 * count and like count. Tapping a row opens InformationDetailActivity for that entry.
 */
package com.callezo.qixianmi.module.main.information

import android.content.Context
import android.content.Intent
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
import com.callezo.qixianmi.bean.Information

class InformationAdapter(private val ctx: Context, private val items: List<Information>) : RecyclerView.Adapter<InformationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_information, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener reads items[position] when the row is clicked. It passes that entry's id
        // under the key "informationID" to the detail screen.
        holder.llParent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ctx.startActivity(Intent(ctx, InformationDetailActivity::class.java)
                        .putExtra("informationID", items[position].id))
            }
        })

        // TextUtils.isEmpty is true for both null and "", so Glide is only asked to load a real
        // image string.
        if (!TextUtils.isEmpty(items[position].image))
            Glide.with(ctx)
                    .load(items[position].image)
                    .into(holder.ivInformation)
        holder.tvTitle.text = items[position].title
        holder.tvDate.text = items[position].releaseTime
        // The visit count is followed by 已阅, so a visitNum of 12 shows 12已阅.
        holder.tvRead.text = buildString {
            append(items[position].visitNum)
            append("已阅")
        }
        // The string template turns the count into text, so a commentNum of 7 shows as 7.
        holder.tvComment.text = "${items[position].commentNum}"
        holder.tvGood.text = "${items[position].zanNum}"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null asserts make a missing id in item_information fail as soon as the holder is
         * built.
         */
        val llParent: LinearLayout = view.findViewById<LinearLayout>(R.id.llParent)!!
        val ivInformation: ImageView = view.findViewById<ImageView>(R.id.ivInformation)!!
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)!!
        val tvDate: TextView = view.findViewById<TextView>(R.id.tvDate)!!
        val tvRead: TextView = view.findViewById<TextView>(R.id.tvRead)!!
        val tvComment: TextView = view.findViewById<TextView>(R.id.tvComment)!!
        val tvGood: TextView = view.findViewById<TextView>(R.id.tvGood)!!
    }
}
