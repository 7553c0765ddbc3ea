package com.priretor.blk.helpers

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder

/**
 * Keeps objects as Gson JSON in the app's SharedPreferences; App sets it up with with().
 */
object ModelPreferencesManager {

    private const val PREFERENCES_FILE_NAME = "blk_preferences"

    /**
     * Must be set by with() before put is called, or the lateinit access throws.
     */
    lateinit var preferences: SharedPreferences

    fun with(application: Application) {
        preferences = application.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A null object is stored as the JSON "null", which reads back as no object.
     */
    fun <T> put(`object`: T, key: String) {
        val json = GsonBuilder().create().toJson(`object`)
        // apply() writes to disk in the background; reads see the new value at once.
        preferences.edit().putString(key, json).apply()
    }
}
