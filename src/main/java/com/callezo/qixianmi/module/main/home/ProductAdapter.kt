/*
 * Binds product rows that open ProductDetailActivity when tapped. Each row shows the image, the
 * classify name, the title and the description. It also shows the cheapest spec's price, with that
 * spec's plain price struck through as the market price. The isCompany flag picks whether trade or
 * discount prices are compared.
 */
package com.callezo.qixianmi.module.main.home

import android.content.Context
import android.content.Intent
import android.graphics.Paint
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
import com.callezo.qixianmi.bean.Product
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity

class ProductAdapter(private val ctx: Context, private val items: List<Product>, private val isCompany: Boolean) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val llParent: LinearLayout = view.findViewById<LinearLayout>(R.id.llParent)!!
        val ivProduct: ImageView = view.findViewById<ImageView>(R.id.ivProduct)!!
        val tvTag: TextView = view.findViewById<TextView>(R.id.tvTag)!!
        val tvProduct: TextView = view.findViewById<TextView>(R.id.tvProduct)!!
        val tvDescription: TextView = view.findViewById<TextView>(R.id.tvDescription)!!
        val tvPrice: TextView = view.findViewById<TextView>(R.id.tvPrice)!!
        val tvMarket: TextView = view.findViewById<TextView>(R.id.tvMarket)!!
        val tvBuy: TextView = view.findViewById<TextView>(R.id.tvBuy)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.llParent.setOnClickListener {
            // The product id is passed under the "productID" extra key.
            ctx.startActivity(Intent(ctx, ProductDetailActivity::class.java).putExtra("productID", items[position].id))
        }
        if (!TextUtils.isEmpty(items[position].goodsImage)) {
            Glide.with(ctx).load(items[position].goodsImage).into(holder.ivProduct)
        }
        holder.tvTag.text = items[position].classifyName
        holder.tvProduct.text = items[position].goodsName
        holder.tvDescription.text = items[position].goodsDescript
        // When specList is empty, the price views are not written, so they keep whatever text the
        // layout or an earlier bind left there.
        if (items[position].specList.isNotEmpty()) {
            var price = 0.0
            var market = 0.0
            items[position].specList.map {
                // p is the price to compare for this spec; market is taken from the same spec that
                // supplies the lowest p.
                val p = when (isCompany) {
                    true -> it.tradePrice
                    false -> it.discountPrice
                }
                // A price of 0.0 means no spec has been taken yet, so the current spec is accepted
                // as is.
                if (price == 0.0) {
                    market = it.price
                    price = p
                } else {
                    // For example, discount prices 12.0, 9.5 and 10.0 end with price 9.5 and the
                    // plain price of that 9.5 spec. A later spec with an equal p does not replace
                    // the earlier one.
                    if (p < price) {
                        market = it.price
                        price = p
                    }
                }
            }
            holder.tvPrice.text = "￥$price"
            holder.tvMarket.text = market.toString()
            // Assigning flags sets strike-through as the only paint flag, instead of adding it to
            // the flags already set.
            holder.tvMarket.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        }

    }
}
