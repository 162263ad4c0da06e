/*
 * Pages the presale goods, giving each page a PreSellFragment built from its position and the
 * whole goods array serialized as a string.
 */
package com.callezo.qixianmi.module.main.home

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.google.gson.JsonArray
import com.callezo.qixianmi.module.main.home.product.PreSellFragment

class PresellAdapter(private val fragmentManager: FragmentManager?, private val presellgoodsArray: JsonArray) : FragmentStatePagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        var ids: MutableList<Int> = mutableListOf()
         if(presellgoodsArray.size()!=0)
             presellgoodsArray.forEach { ids.add(it.asJsonObject.get("id").asInt) }
        return PreSellFragment.newInstance(position,presellgoodsArray.toString())
    }

    /**
     * Each page covers two goods, so the count is n/2 rounded up: 5 goods give 3 pages and 4 goods
     * give 2. An empty array still yields 1 page.
     */
    override fun getCount(): Int {
         if(presellgoodsArray.size()==0)
                return (1)
            else if(presellgoodsArray.size()%2==1)
                return (presellgoodsArray.size()/2+1)
            else if(presellgoodsArray.size()%2==0)
                return (presellgoodsArray.size()/2)
              else return 0
    }
}
