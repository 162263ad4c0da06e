/*
 * Carries the generic List<Area> type so Gson can parse street lists.
 */
package com.callezo.qixianmi.module.main.my.address

import com.google.gson.reflect.TypeToken
import com.callezo.qixianmi.bean.Area

class StreetListTypeToken : TypeToken<List<Area>>()
