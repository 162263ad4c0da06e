/*
 * Shows a list of orders, where each row holds a nested list of product views and action buttons
 * that depend on the order's state. Clicks do no work here. Instead they post "|"-separated
 * strings on RxBus.instance, carrying an action name, the order id and sometimes extra fields, for
 * subscribers to parse. order_state values 0 to 4 choose which of tv3 and tv4 are visible, their
 * labels, and the event each one posts.
 */
package com.callezo.qixianmi.module.main.my.order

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
import com.callezo.library.life.RxBus
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Order

class OrderAdapter(private val ctx: Context, private val items: MutableList<Order>) : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {
    /**
     * Created once from ctx and reused both for the rows and for the product views inflated on
     * every bind.
     */
    private val inflater = LayoutInflater.from(ctx)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_order, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A click anywhere on the row posts the order id, so id 42 gives "orderDetail|42".
        holder.llParent.setOnClickListener {
            RxBus.instance.post("orderDetail|" + items[position].id)
        }
        // Rows are recycled, so the previous order's product views must be removed first;
        // otherwise they would pile up under this order's products.
        holder.llProducts.removeAllViews()
        val products = items[position].orderInfoList
        for (item in products) {
            // Inflated with no parent, so the XML root's layout params are not applied before the
            // view is added to llProducts below.
            val productView = inflater.inflate(R.layout.item_order_product, null)
            // Each product view is freshly inflated, so skipping the load when goodsImage is null
            // or empty leaves the image view as inflated.
            if (!TextUtils.isEmpty(item.goodsImage))
                Glide.with(ctx).load(item.goodsImage).into(productView.findViewById<ImageView>(R.id.ivProduct))
            productView.findViewById<TextView>(R.id.tvProduct).text = item.goodsName
            productView.findViewById<TextView>(R.id.tvDescription).text = item.goodsDescript
            productView.findViewById<TextView>(R.id.tvSpecification).text = item.specName
            productView.findViewById<TextView>(R.id.tvCount).apply {
                text = "x${item.goodsNum}"
            }
            // goodsPrice fills tvPrice and price fills tvMarket, each shown as its toString text.
            productView.findViewById<TextView>(R.id.tvPrice).text = item.goodsPrice.toString()
            productView.findViewById<TextView>(R.id.tvMarket).text = item.price.toString()
            holder.llProducts.addView(productView)
        }
        // The count is the number of entries in orderInfoList, not the sum of goodsNum, so two
        // products of x3 each count as 2.
        holder.tv0.text = "共${items[position].orderInfoList.size}件商品 合计￥${items[position].total_money}"
        // Each branch sets the visibility of both buttons, because a recycled row keeps the
        // visibility, text and listener from its last bind. A value outside 0 to 4 matches no
        // branch and leaves both buttons as they were.
        when (items[position].order_state) {
            0 -> {
                holder.tv3.visibility = View.VISIBLE
                holder.tv3.text = "取消订单"
                holder.tv3.setOnClickListener {
                    RxBus.instance.post("orderCancel|" + items[position].id)
                }
                holder.tv4.visibility = View.VISIBLE
                holder.tv4.text = "去付款"
                holder.tv4.setOnClickListener {
                    // The pay event also carries the total, so id 42 with total_money 99.5 posts
                    // "orderPay|42|99.5".
                    RxBus.instance.post("orderPay|" + items[position].id+"|"+items[position].total_money)
                }
            }
            1 -> {
                holder.tv3.visibility = View.VISIBLE
                holder.tv4.visibility = View.GONE
                holder.tv3.text = "退款"
                holder.tv3.setOnClickListener {
                    RxBus.instance.post("orderRefund|" + items[position].id)
                }
            }
            2 -> {
                holder.tv3.visibility = View.GONE
                holder.tv4.visibility = View.VISIBLE
                holder.tv4.text = "确认收货"
                holder.tv4.setOnClickListener {
                    RxBus.instance.post("orderConfirm|" + items[position].id)
                }
            }
            3 -> {
                holder.tv3.visibility = View.VISIBLE
                holder.tv4.visibility = View.GONE
                holder.tv3.text = "去评价"
                holder.tv3.setOnClickListener {
                    // The evaluation event carries only the goodsId of the first product in
                    // orderInfoList.
                    RxBus.instance.post("orderEvaluation|" + items[position].id + "|" + items[position].orderInfoList[0].goodsId)
                }
            }
            4 -> {
                holder.tv3.visibility = View.VISIBLE
                holder.tv4.visibility = View.GONE
                holder.tv3.text = "已完成"
                // Clearing the listener stops this label from posting an event set by an earlier
                // bind of the recycled row.
                holder.tv3.setOnClickListener(null)
            }

        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val llParent = view.findViewById<LinearLayout>(R.id.llParent)!!
        val llProducts = view.findViewById<LinearLayout>(R.id.llProducts)!!
        val tv0 = view.findViewById<TextView>(R.id.tv0)!!
        val tv1 = view.findViewById<TextView>(R.id.tv1)!!
        val tv3 = view.findViewById<TextView>(R.id.tv3)!!
        val tv4 = view.findViewById<TextView>(R.id.tv4)!!

    }
}
