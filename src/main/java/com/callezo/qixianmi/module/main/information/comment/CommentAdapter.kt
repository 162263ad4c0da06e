/*
 * Shows a list of Comment records as rows of item_information_comment in a RecyclerView, each with
 * an avatar loaded through Glide and the nickname, creation time and content as text. Each
 * ViewHolder looks up its four views once when it is created, and onBindViewHolder then fills them
 * for each position from the list held by the adapter.
 */
package com.callezo.qixianmi.module.main.information.comment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Comment

class CommentAdapter(private val ctx: Context, private val items: List<Comment>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_information_comment, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing avatar loads the
        // default head image directly, while a non-empty URL falls back to that same image only if
        // loading fails.
        if (!TextUtils.isEmpty(items[position].avatar)) {
            Glide.with(ctx)
                    .load(items[position].avatar)
                    .apply(RequestOptions().error(R.mipmap.default_head_portrait))
                    .into(holder.ivHead)
        } else {
            Glide.with(ctx).load(R.mipmap.default_head_portrait).into(holder.ivHead)
        }
        holder.tvName.text = items[position].nickName
        holder.tvDate.text = items[position].createTime
        holder.tvContent.text = items[position].content
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes the holder throw at creation if the inflated layout lacks any of these ids,
         * rather than failing later during binding.
         */
        val ivHead: ImageView = view.findViewById<ImageView>(R.id.ivHead)!!
        val tvName: TextView = view.findViewById<TextView>(R.id.tvName)!!
        val tvDate: TextView = view.findViewById<TextView>(R.id.tvDate)!!
        val tvContent: TextView = view.findViewById<TextView>(R.id.tvContent)!!

    }
}
