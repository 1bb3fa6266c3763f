/*
 * Data class pairing an id with two mutable strings, soru and cevap.
 */
package com.zallaria.wordsapp.View

data class DSecenek(var id: Int, var soru: String, var cevap: String)
