package com.solmero.webcam.util

import android.content.Context

/**
 * Keeps the app's settings as strings in one preferences file.
 */
object SharedPrefUtil {
    private const val PREFS_NAME = "settings"

    fun getString(context: Context, key: String): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)

    fun saveString(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
