/*
 * Minimal key-value storage that the temporary file store uses to persist its records and index.
 */
package fr.bellefen.backup

interface BackupTemporaryFilePreferences {
    fun getStringSet(key: String): Set<String>
    fun getString(key: String): String?
    fun putStringSet(key: String, value: Set<String>): Boolean
    fun putString(key: String, value: String): Boolean
    fun remove(key: String): Boolean
}
