package com.callezo.qixianmi.module.main.home

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Keeps the caller's list, not a copy: HomeFragment clears and refills it and then calls
 * notifyDataSetChanged. POSITION_NONE makes the pager rebuild every page then, so reloads show.
 */
class BannerAdapter(private val items: MutableList<ImageView>) : PagerAdapter() {

    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = items[position]
        // A view can have one parent only; it may still sit in the pager from an earlier round.
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
