/*
 * Reads and writes single string, boolean and int values, each kept in its own private preferences
 * file named after its key. With a null context, getters return a fixed fallback ("", false or -1)
 * instead of the caller's default, and setters do nothing.
 */
package com.priretor.instarep.helpers

import android.content.Context

object SharedPreferencesHelper {

    fun getString(key : String?, ctx : Context?, defaultValue : String?) : String? {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return "" ;
        return sp.getString(key, defaultValue)
    }

    fun setString(key: String?, value : String?, ctx: Context?) {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return ;
        // apply saves to disk in the background, but a later read of the same file already sees
        // the new value.
        sp.edit()?.putString(key, value)?.apply()
    }

    fun getBoolean(key: String?, ctx: Context?, defaultValue: Boolean) : Boolean {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return false
        return sp.getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String?, value: Boolean, ctx: Context?) {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return
        sp.edit()?.putBoolean(key, value)?.apply()
    }

    fun getInt(key: String?, ctx: Context?, defaultValue: Int) : Int {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return -1
        return sp.getInt(key, defaultValue)
    }

    fun setInt(key: String?, value: Int, ctx: Context?) {
        val sp = ctx?.getSharedPreferences(key, Context.MODE_PRIVATE) ?: return
        sp.edit()?.putInt(key, value)?.apply()
    }
}
