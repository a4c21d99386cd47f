/*
 * Keeps three nullable strings in one private shared-preferences file: an unset key reads as null,
 * and each setter saves with apply, which updates memory at once and disk in the background.
 */
package com.milevel.parimatch_in

import android.content.Context

class MyPreference(context: Context) {

    private val preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE)

    var mirror: String?
        get() = preferences.getString("mirror", null)
        set(value) = preferences.edit().putString("mirror", value).apply()

    var lastUrl: String?
        get() = preferences.getString("lastUrl", null)
        set(value) = preferences.edit().putString("lastUrl", value).apply()

    var host: String?
        get() = preferences.getString("host", null)
        set(value) = preferences.edit().putString("host", value).apply()
}
