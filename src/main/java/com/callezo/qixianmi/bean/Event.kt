/*
 * Carries one event record as a mutable data class: text, string timestamps, counters, integer
 * flags, a nested Product and a list of pictures.
 */
package com.callezo.qixianmi.bean

/**
 * All sixteen properties are var, so the hashCode changes if any one of them is reassigned.
 */
data class Event(

                var image: String,
                var releaseTime: String,
                var activePeopleNum: Int,
                var activePictureList: List<ActivePictureList>,
                var goods: Product,
                var title: String,
                var content: String,
                var serialVersionUID: Int,
                var isBuy: Int,
                var isRight: Int,
                var questionNum: Int,
                var countRightNum: Int,
                var createTime: String,
                var id: Int,
                var isDel: Int,
                var status: Int
)
