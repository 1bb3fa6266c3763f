/*
 * Holds an id and its text; toString prints both with the class name.
 */
package com.zallaria.wordsapp.Model

class DogruCevap(var id: Int, var text: String) {
    override fun toString(): String {
        return "DogruCevap(id=$id, text='$text')"
    }
}
