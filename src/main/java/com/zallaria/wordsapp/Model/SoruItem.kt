/*
 * Holds one question's word data: id, word, numeric type, definition, synonym and example.
 */
package com.zallaria.wordsapp.Model

class SoruItem(var id: Int, var word: String, var type: Int, var def: String, var syn: String, var ex: String) {
    override fun toString(): String {
        return "SoruItem(id=$id, klm='$word', tur='$type', tr='$def', syn='$syn', cm='$ex')"
    }
}
