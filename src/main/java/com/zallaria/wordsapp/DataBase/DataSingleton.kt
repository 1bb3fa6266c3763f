/*
 * Holds one lazily built instance of T, created from the argument of the first getInstance call;
 * every later call returns that same instance and ignores its argument.
 */
package com.zallaria.wordsapp.DataBase

open class DataSingleton<out T, in A>(constructor: (A) -> T) {

    private val constructor: (A) -> T = constructor

    @Volatile private var instance: T? = null

    // Double-checked locking: the instance is created once, on first request
    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = constructor(arg)
                instance = created
                created
            }
        }
    }
}
