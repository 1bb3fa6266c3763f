/*
 * Pairs a question text with its correct answer and the list of answer choices.
 */
package com.zallaria.wordsapp.Model

import java.util.ArrayList

class TestWord(var metin: String, var dogru: DogruCevap, var cevaplar: ArrayList<CevapItem>) {
    override fun toString(): String {
        return "YDSSoru(soru=$dogru)"
    }
}
