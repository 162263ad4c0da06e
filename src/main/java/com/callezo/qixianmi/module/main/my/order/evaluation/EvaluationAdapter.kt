/*
 * Binds each review in the list it is given to a row showing a round avatar, a nickname and the
 * review text.
 */
package com.callezo.qixianmi.module.main.my.order.evaluation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Evaluation

class EvaluationAdapter(
        private val ctx: Context,
        private val items: List<Evaluation>
) : RecyclerView.Adapter<EvaluationAdapter.ViewHolder>() {

    /**
     * Looks up the row's three views once, when the holder is created, so binding does not search
     * the view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivHead: ImageView = view.findViewById(R.id.ivHead)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvContent: TextView = view.findViewById(R.id.tvContent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_evaluation, parent, false))
    }

    /**
     * Reads the size of the list on every call, so changes made by the owner show up after a
     * notifyDataSetChanged.
     */
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // TextUtils.isEmpty covers both null and "". A non-empty avatar URL is loaded with a
        // circle crop and falls back to the default head image on error. Otherwise the default
        // image is loaded with no crop.
        if (!TextUtils.isEmpty(items[position].avatar)) Glide.with(ctx).load(items[position].avatar).apply(RequestOptions().error(R.mipmap.default_head_portrait).transform(CircleCrop())).into(holder.ivHead)
        else Glide.with(ctx).load(R.mipmap.default_head_portrait).into(holder.ivHead)
        holder.tvName.text = items[position].nickName
        holder.tvContent.text = items[position].content
    }

}
