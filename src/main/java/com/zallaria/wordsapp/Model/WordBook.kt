/*
 * One book record; count defaults to 0, notif to 1.
 */
package com.zallaria.wordsapp.Model

data class WordBook(
    val id: Int,
    val name: String,
    val language: String,
    val color: String,
    var count:Int = 0,
    var notif:Int = 1
)
