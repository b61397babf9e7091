/*
 * Tracks the temporary documents a backup created, per destination, so they can be listed and
 * deleted later. Each destination gets a namespace from a hash of its checkpoint key. Each record
 * keeps its URI and expected name under keys built from a hash of the URI, and an index set lists
 * the record ids. register writes both fields before the index, and remove clears the fields
 * before the index.
 */
package fr.bellefen.backup

import android.net.Uri
import java.security.MessageDigest

class BackupTemporaryFileStore(
    private val preferences: BackupTemporaryFilePreferences
) {
    fun forDestination(
        destination: BackupDestination
    ): DestinationTemporaryFileStore = DestinationTemporaryFileStore(
        namespace = "backup_temporary_${sha256(destination.checkpointKey)}",
        preferences = preferences
    )

    class DestinationTemporaryFileStore(
        private val namespace: String,
        private val preferences: BackupTemporaryFilePreferences
    ) {
        fun register(
            documentUri: Uri,
            expectedName: String
        ): TrackedTemporaryFile? {
            // The same URI always hashes to the same id, so registering it again overwrites its
            // fields and leaves the index set unchanged.
            val id = sha256(documentUri.toString())
            val uriKey = recordKey(id, "uri")
            val nameKey = recordKey(id, "name")
            val uriSaved = preferences.putString(uriKey, documentUri.toString())
            val nameSaved = preferences.putString(nameKey, expectedName)
            // The index is only updated once both record fields were stored
            val indexSaved = uriSaved && nameSaved &&
                preferences.putStringSet(indexKey(), preferences.getStringSet(indexKey()) + id)
            return if (uriSaved && nameSaved && indexSaved) {
                TrackedTemporaryFile(id, documentUri, expectedName)
            } else {
                preferences.remove(uriKey)
                preferences.remove(nameKey)
                null
            }
        }

        fun records(): List<TrackedTemporaryFile> = preferences.getStringSet(indexKey())
            .mapNotNull { id ->
                val uri = preferences.getString(recordKey(id, "uri")) ?: return@mapNotNull null
                // Ids that lack either field are skipped instead of failing the whole listing.
                val name = preferences.getString(recordKey(id, "name")) ?: return@mapNotNull null
                TrackedTemporaryFile(id, Uri.parse(uri), name)
            }

        fun remove(record: TrackedTemporaryFile) {
            preferences.remove(recordKey(record.id, "uri"))
            preferences.remove(recordKey(record.id, "name"))
            preferences.putStringSet(
                indexKey(),
                preferences.getStringSet(indexKey()) - record.id
            )
        }

        private fun indexKey() = "$namespace.index"

        private fun recordKey(
            id: String,
            field: String
        ) = "$namespace.$id.$field"
    }

    private companion object {
        /**
         * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long, used for both namespaces
         * and record ids.
         */
        fun sha256(
            value: String
        ): String = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
