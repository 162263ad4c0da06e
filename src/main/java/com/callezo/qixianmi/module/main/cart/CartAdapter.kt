/*
 * Shows cart entries as rows with a checkbox, product image, texts, prices and a quantity stepper.
 * The rows share the cartChecks list of checked entries, which callers read through getCartChecks.
 * Each checkbox click updates that list and then posts "cartChange" on RxBus. Each quantity step
 * changes the entry in place, applies the same change to matching checked entries, and posts
 * "cartUpdate|id|quantity" so other parts can react.
 */
package com.callezo.qixianmi.module.main.cart

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.callezo.library.life.RxBus
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Cart

class CartAdapter(private val ctx: Context, private val items: List<Cart>, private val isCompany: Boolean) : RecyclerView.Adapter<CartAdapter.ViewHolder>() {
    /**
     * Holds the checked entries across rebinds, so a recycled row gets its checkbox state back
     * from here; contains and remove match entries through Cart's equals.
     */
    internal val cartChecks: MutableList<Cart> = mutableListOf()

    /**
     * Returns the adapter's own list rather than a copy, so anything a caller adds or removes
     * changes which rows show as checked.
     */
    fun getCartChecks(): MutableList<Cart> {
        return cartChecks
    }

    /**
     * Each lookup uses !!, so inflating a layout that lacks any of these ids throws here.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cbCart: CheckBox = view.findViewById<CheckBox>(R.id.cbCart)!!
        val ivProduct: ImageView = view.findViewById<ImageView>(R.id.ivProduct)!!
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)!!
        val tvDescription: TextView = view.findViewById<TextView>(R.id.tvDescription)!!
        val tvSpecification: TextView = view.findViewById<TextView>(R.id.tvSpecification)!!
        val tvPrice: TextView = view.findViewById<TextView>(R.id.tvPrice)!!
        val tvMarket: TextView = view.findViewById<TextView>(R.id.tvMarket)!!
        val ivSub: ImageView = view.findViewById<ImageView>(R.id.ivSub)!!
        val tvCount: TextView = view.findViewById<TextView>(R.id.tvCount)!!
        val ivAdd: ImageView = view.findViewById<ImageView>(R.id.ivAdd)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cart, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Setting isChecked below does not fire this click listener, so restoring the checkbox
        // state on bind never adds to or removes from cartChecks.
        holder.cbCart.setOnClickListener {
            if (holder.cbCart.isChecked) {
                cartChecks.add(items[position])
            } else {
                cartChecks.remove(items[position])
            }
            // Posted only after cartChecks is updated, so a listener that reads getCartChecks sees
            // the new selection.
            RxBus.instance.post("cartChange")
        }
        holder.cbCart.isChecked = cartChecks.contains(items[position])
        if (!TextUtils.isEmpty(items[position].goods_image)) {
            Glide.with(ctx).load(items[position].goods_image).into(holder.ivProduct)
        }
        holder.tvTitle.text = items[position].goodsName
        holder.tvDescription.text = items[position].goods_descript
        holder.tvSpecification.text = items[position].spec_value

        // Company accounts see trade_price and others see discount_price; tvMarket always shows
        // the plain price.
        when (isCompany){
            true -> holder.tvPrice.text = items[position].trade_price.toString()
            false -> holder.tvPrice.text = items[position].discount_price.toString()
        }
        holder.tvMarket.text = items[position].price.toString()

        // The minus icon is dimmed at quantity 1 because the click guard below never lets quantity
        // drop below 1.
        if (items[position].quantity > 1) {
            holder.ivSub.setImageResource(R.mipmap.ic_sub)
        } else {
            holder.ivSub.setImageResource(R.mipmap.ic_sub_off)
        }
        holder.ivSub.setOnClickListener {
            // For example, quantity 3 becomes 2 and "cartUpdate|<id>|2" is posted; at quantity 1 a
            // click does nothing.
            if (items[position].quantity > 1) {
                items[position].quantity -= 1
                // keep other checked copies of this cart entry in sync
                cartChecks.map {
                    // Entries are matched by id, and the row's own object is skipped with !==
                    // because it was already decremented above.
                    if (it.id == items[position].id && it !== items[position]) {
                        it.quantity -= 1
                    }
                }
                holder.tvCount.text = items[position].quantity.toString()
                RxBus.instance.post("cartUpdate|${items[position].id}|${items[position].quantity}")
                // Going from 2 to 1 switches the minus icon to its disabled look.
                if (items[position].quantity == 1) {
                    holder.ivSub.setImageResource(R.mipmap.ic_sub_off)
                }
            }
        }
        holder.tvCount.text = items[position].quantity.toString()
        holder.ivAdd.setOnClickListener {
            // Leaving quantity 1 turns the minus icon back on, so this check runs before the
            // increment.
            if (items[position].quantity == 1) {
                holder.ivSub.setImageResource(R.mipmap.ic_sub)
            }
            items[position].quantity += 1
            // keep other checked copies of this cart entry in sync
            cartChecks.map {
                if (it.id == items[position].id && it !== items[position]) {
                    it.quantity += 1
                }
            }
            holder.tvCount.text = items[position].quantity.toString()
            // The posted quantity is the value after the increment, for example 2 becomes 3 and
            // "cartUpdate|<id>|3" is posted.
            RxBus.instance.post("cartUpdate|${items[position].id}|${items[position].quantity}")
        }
    }
}
