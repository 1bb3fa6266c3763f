/*
 * Holds an id with three text fields klm, es and tur, all printed by toString.
 */
package com.zallaria.wordsapp.Model

class EsAnlamSoru(var id: Int, var klm: String, var es: String, var tur: String) {
    override fun toString(): String {
        return "EsAnlamSoru(id=$id, klm='$klm', es='$es', tur='$tur')"
    }
}
