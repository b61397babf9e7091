/*
 * Returns the stored device id, or makes a random UUID on the first call and saves it so later
 * calls return the same value.
 */
package fr.bellefen.backup.licence

import java.util.UUID

class DeviceIdentityProvider(
    private val store: SecureValueStore
) {
    fun getOrCreate(): String = store.get(DEVICE_ID_KEY) ?: UUID.randomUUID().toString().also {
        store.put(DEVICE_ID_KEY, it)
    }

    private companion object {
        const val DEVICE_ID_KEY = "device_id_pseudonyme"
    }
}
