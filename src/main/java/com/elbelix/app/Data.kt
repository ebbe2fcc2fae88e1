/*
 * Immutable theme entry that defaults every field to empty or zero.
 */
package com.elbelix.app

data class Data(
    val name: String = "",
    val packName: String = "",
    val thumb: String = "",
    val time: Long = 0L
)
