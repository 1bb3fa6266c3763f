/*
 * Wraps the app's private SharedPreferences file vocabooprefs with typed save and read calls. Each
 * save or remove opens an editor, changes one key and finishes with apply, which updates memory at
 * once and writes to disk in the background. Reads return a default when the key is absent: 0 for
 * numbers, the caller's value for booleans. Reading a key saved under a different type makes
 * SharedPreferences throw ClassCastException.
 */
package com.zallaria.wordsapp.Model

import android.content.Context
import android.content.SharedPreferences

class SharedPref(val context: Context) {
    private val PREFS_NAME = "vocabooprefs"
    val sharedPref: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)


    fun save(key: String, text: String) {
        val editor = sharedPref.edit()
        editor.putString(key, text)
        editor.apply()
    }

    fun save(key: String, value: Int) {
        val editor = sharedPref.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun save(key: String, value: Long) {
        val editor = sharedPref.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun save(key: String, status: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(key, status)
        editor.apply()
    }

    fun getValueString(key: String): String {
        return sharedPref.getString(key, "") ?: ""
    }

    fun getValueInt(key: String): Int {
        return sharedPref.getInt(key, 0)
    }

    fun getValueLong(key: String): Long {
        return sharedPref.getLong(key, 0)
    }

    fun getValueBool(key: String, defaultValue: Boolean): Boolean {
        return sharedPref.getBoolean(key, defaultValue)
    }

    /**
     * Removes every key in vocabooprefs, not just those written through this class.
     */
    fun clearSharedPreference() {
        val editor = sharedPref.edit()
        editor.clear()
        editor.apply()
    }

    fun removeValue(key: String) {
        val editor = sharedPref.edit()
        editor.remove(key)
        editor.apply()
    }

}
