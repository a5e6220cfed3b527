/*
 * Keeps the app's settings as strings in one private preferences store; each property reads the
 * store on every get and writes on every set. Every AppPrefs built on the same context sees the
 * same values.
 */
package com.mivelio.platescan

import android.content.Context
import java.util.UUID

/** The app's saved settings, over its SharedPreferences. */
class AppPrefs(context: Context) {
    private val sp = context.getSharedPreferences("platescan", Context.MODE_PRIVATE)

    /**
     * A missing key falls back to default, but an empty string that has been stored is returned as
     * it is.
     */
    private fun get(key: String, default: String) = sp.getString(key, null) ?: default

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a set already sees the new value.
     */
    private fun put(key: String, value: String) = sp.edit().putString(key, value).apply()

    /** The form's country and region as the last submit left them. */
    var lastCountry: String
        get() = get("last_country", "US")
        set(value) = put("last_country", value)

    var lastRegion: String
        get() = get("last_region", "")
        set(value) = put("last_region", value)

    /** The reader's settings, set in the About dialog. */
    var baseUrl: String
        get() = get("base_url", BuildConfig.INTAKE_BASE_URL)
        set(value) = put("base_url", value)

    var tunnelKey: String
        get() = get("tunnel_key", BuildConfig.TUNNEL_KEY)
        set(value) = put("tunnel_key", value)

    /** Made once, then the same ever after. */
    val deviceToken: String
        get() = sp.getString("device_token", null)
            ?: UUID.randomUUID().toString().also { put("device_token", it) }
}
