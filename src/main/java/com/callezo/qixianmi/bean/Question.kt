/*
 * Mutable data holder for a four-option question, storing the right answer as text.
 */
package com.callezo.qixianmi.bean

data class Question(var id: Int,var title:String,var answerA:String,var answerB:String,var answerC:String,var answerD:String,var answerRight:String)
