/*
 * Supplies the flow layout with one tag view per string, inflating item_specifications and showing
 * the string as its text.
 */
package com.callezo.qixianmi.module.main.home.product

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.callezo.qixianmi.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class SpecificationsAdapter(val ctx: Context, data: List<String>) : TagAdapter<String>(data) {
    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
        // The cast requires item_specifications to have a TextView root.
        val view = LayoutInflater.from(ctx).inflate(R.layout.item_specifications, null) as TextView
        view.text = s
        return view
    }

}
