/*
 * Immutable two-field data class pairing an address string with its id.
 */
package com.callezo.qixianmi.bean

data class Adr(
    val address: String,
    val id: Int
)
