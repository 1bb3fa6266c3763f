/*
 * Holds one answer choice as an id and its text, with a readable toString.
 */
package com.zallaria.wordsapp.Model

class CevapItem(var id: Int, var text: String) {
    override fun toString(): String {
        return "CevapItem(id=$id, text='$text')"
    }
}
