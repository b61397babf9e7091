package fr.bellefen.backup.licence

import android.content.Context

/**
 * The app's SecureValueStore: a private preferences file that only this app can read.
 */
class PreferencesSecureValueStore(context: Context) : SecureValueStore {
    private val preferences = context.getSharedPreferences("techniphone_licence", Context.MODE_PRIVATE)

    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, value: String) {
        // apply() updates memory at once and writes to disk later, so a following get already sees
        // the value.
        preferences.edit().putString(key, value).apply()
    }
}
