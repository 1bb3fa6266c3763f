/*
 * Mutable record holding an id, a string, an Int `color`, and a flag that defaults to false.
 */
package com.zallaria.wordsapp.View

data class EsSoru(var id:Int, var cevap:String, var color:Int, var tmm: Boolean = false)
