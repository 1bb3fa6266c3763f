/*
 * Holds one vocabulary word with its book, type, definition, example and synonym text, plus
 * correct and wrong counters that start at 0.
 */
package com.zallaria.wordsapp.Model

data class MyWord (val id: Int,
                   var book: Int,
                   var word: String,
                   var type: Int,
                   var def: String,
                   var ex: String,
                   var syn: String,
                   var correct: Int = 0,
                   var wrong: Int = 0)
