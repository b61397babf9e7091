package fr.bellefen.backup.licence

/**
 * Minimal secure storage boundary.
 */
interface SecureValueStore {
    /**
     * Returns null when no value is stored under key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
