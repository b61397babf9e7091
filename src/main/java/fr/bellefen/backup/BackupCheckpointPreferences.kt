/*
 * Wraps an Android SharedPreferences behind two storage interfaces: one for the checkpoint store
 * and one for tracking temporary files. Each write opens its own editor and calls commit(), so the
 * value reaches storage before the call returns. The checkpoint writers drop commit's success
 * flag, while the temporary-file writers return it to their caller.
 */
package fr.bellefen.backup

import android.content.SharedPreferences

/**
 * Key-value storage read and written by BackupCheckpointStore.
 */
interface BackupCheckpointPreferences {
    fun contains(key: String): Boolean
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getLong(key: String, defaultValue: Long): Long
    fun getString(key: String, defaultValue: String?): String?
    fun putBoolean(key: String, value: Boolean)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String)
}

class SharedPreferencesCheckpointPreferences(
    private val preferences: SharedPreferences
) : BackupCheckpointPreferences {
    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long =
        preferences.getLong(key, defaultValue)

    override fun getString(key: String, defaultValue: String?): String? =
        preferences.getString(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        // commit() rather than apply(): the value is written synchronously, so a checkpoint is
        // persisted before the backup moves on.
        preferences.edit().putBoolean(key, value).commit()
    }

    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).commit()
    }

    override fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }
}

class SharedPreferencesTemporaryFilePreferences(
    private val preferences: SharedPreferences
) : BackupTemporaryFilePreferences {
    /**
     * A missing key gives an empty set. toSet() copies the result, because the set instance that
     * SharedPreferences returns must not be modified by callers.
     */
    override fun getStringSet(key: String): Set<String> =
        preferences.getStringSet(key, emptySet()).orEmpty().toSet()

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putStringSet(key: String, value: Set<String>): Boolean =
        preferences.edit().putStringSet(key, value).commit()

    override fun putString(key: String, value: String): Boolean =
        preferences.edit().putString(key, value).commit()

    override fun remove(key: String): Boolean = preferences.edit().remove(key).commit()
}
