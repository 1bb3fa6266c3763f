/*
 * Helpers for the model: quote escaping for stored text, reading one JSON field, index lookup in
 * string arrays, and mapping language names to codes and codes to locales, with English as the
 * fallback for unknown input.
 */
package com.zallaria.wordsapp.Model

import java.util.Locale

import org.json.JSONObject

/**
 * Doubles each single quote so the text can sit inside a quoted SQL literal; textToUser reverses
 * it, so it's becomes it''s and back.
 */
fun textToDatabase(text: String?): String {
    if (text.isNullOrEmpty())
        return ""
    return text.replace("\'", "\'\'")
}

fun textToUser(text: String?): String {
    if (text.isNullOrEmpty())
        return ""
    return text.replace("\'\'", "\'")
}

fun stringFromJson(json:String?, jsonItem : String):String{
    if (json == null)
        return ""
    val jsonObject = JSONObject(json)
    return jsonObject.getString(jsonItem)
}

/**
 * A miss returns 0, the same result as a match at index 0; languageIndex works the same way.
 */
fun countryIndex(code: String, list:Array<String>):Int {
    for (j in list.indices) {
        if (list[j] == code) {
            return j
        }
    }
    return 0
}
fun languageIndex(country: String, list:Array<String>):Int {
    for (j in list.indices) {
        if (list[j] == country) {
            return j
        }
    }
    return 0
}

fun langCountryCode(country: String): String{
    return when (country) {
            "English" -> "en"
            "French" -> "fr"
            "German" -> "de"
            "Spanish" -> "es"
            "Russian" -> "ru"
            "Chinese" -> "zh"
            "Japanese" -> "jp"
            "Arabic" -> "ar"
            else -> "en"
        }
}
fun getLangLocale(lang: String): Locale {
    val loc = when (lang) {
        "en" -> Locale.ENGLISH
        "fr" -> Locale.FRENCH
        "de" -> Locale.GERMAN
        "es" -> Locale("es", "ES")
        "ru" -> Locale("ru", "RU")
        "zh" -> Locale.CHINESE
        "jp" -> Locale.JAPANESE
        "ar"-> Locale("ar", "EG")
        else -> Locale.ENGLISH
    }
    return loc
}

var isUserPremium = false
