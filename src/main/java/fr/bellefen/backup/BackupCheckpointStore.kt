/*
 * Keeps backup checkpoints per destination: last photo ID, last video ID, and the contact update
 * time with its lookup key. Each is stored in BackupCheckpointPreferences under "namespace.key",
 * where the namespace comes from a SHA-256 hash of the destination's checkpoint key.
 * forDestination first runs a one-time import of un-namespaced legacy values into that namespace,
 * then returns a DestinationBackupCheckpointStore bound to it. Legacy values can be imported by at
 * most one namespace, recorded as the legacy owner.
 */
package fr.bellefen.backup

import java.security.MessageDigest

class BackupCheckpointStore(
    private val preferences: BackupCheckpointPreferences,
) {
    fun forDestination(destination: BackupDestination): DestinationBackupCheckpointStore {
        val namespace = buildNamespace(destination.checkpointKey)
        migrateLegacyCheckpointIfNeeded(namespace)
        return DestinationBackupCheckpointStore(namespace, preferences)
    }

    // Importe une seule fois les points de reprise hérités, au profit du premier espace de noms qui les revendique.
    private fun migrateLegacyCheckpointIfNeeded(namespace: String) {
        val importMarker = "$namespace.$KEY_LEGACY_IMPORTED"
        // Once this per-namespace marker is set, every later call for the destination returns
        // here.
        if (preferences.getBoolean(importMarker, false)) return

        val legacyOwnerNamespace = preferences.getString(KEY_LEGACY_OWNER_NAMESPACE, null)
        // Another namespace already took the legacy values, so this one only marks itself as
        // handled and starts without them.
        if (legacyOwnerNamespace != null && legacyOwnerNamespace != namespace) {
            preferences.putBoolean(importMarker, true)
            return
        }

        val photoKey = "$namespace.$KEY_LAST_COPIED_PHOTO_ID"
        val videoKey = "$namespace.$KEY_LAST_COPIED_VIDEO_ID"
        val contactUpdateKey = "$namespace.$KEY_LAST_COPIED_CONTACT_UPDATE_TIME"
        // The import happens only while the namespace has none of the three keys, so existing
        // destination checkpoints are never overwritten.
        val canImportLegacy = !preferences.contains(photoKey) &&
            !preferences.contains(videoKey) &&
            !preferences.contains(contactUpdateKey)
        if (canImportLegacy) {
            val legacyPhotoId = preferences.getLong(KEY_LAST_COPIED_PHOTO_ID, 0L)
            val legacyVideoId = preferences.getLong(KEY_LAST_COPIED_VIDEO_ID, 0L)
            val legacyContactUpdateTime = preferences.getLong(KEY_LAST_COPIED_CONTACT_UPDATE_TIME, 0L)
            // Only positive values are written; zero matches the getters' default anyway.
            if (legacyPhotoId > 0L) preferences.putLong(photoKey, legacyPhotoId)
            if (legacyVideoId > 0L) preferences.putLong(videoKey, legacyVideoId)
            if (legacyContactUpdateTime > 0L) {
                preferences.putLong(contactUpdateKey, legacyContactUpdateTime)
            }
            // Ownership is claimed only when something was actually copied. If all legacy values
            // are zero, another namespace can still run the import later.
            if (legacyPhotoId > 0L || legacyVideoId > 0L || legacyContactUpdateTime > 0L) {
                preferences.putString(KEY_LEGACY_OWNER_NAMESPACE, namespace)
            }
        }
        // The marker is set even when nothing was imported, so this whole check runs at most once
        // per namespace.
        preferences.putBoolean(importMarker, true)
    }

    /**
     * SHA-256 gives 32 bytes, so the result is the prefix followed by 64 lowercase hex characters.
     * The same key always maps to the same namespace.
     */
    internal fun buildNamespace(destinationCheckpointKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(destinationCheckpointKey.toByteArray(Charsets.UTF_8))
        return "backup_checkpoint_" + digest.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    class DestinationBackupCheckpointStore(
        private val namespace: String,
        private val preferences: BackupCheckpointPreferences,
    ) {
        /**
         * Reads all three checkpoints together so that restore can later write them back as one
         * set.
         */
        fun snapshot(): DestinationBackupCheckpointSnapshot =
            DestinationBackupCheckpointSnapshot(
                photoId = getLastCopiedPhotoId(),
                videoId = getLastCopiedVideoId(),
                contactCheckpoint = getLastCopiedContactCheckpoint(),
            )

        /**
         * Writes every value back, zeros and an empty lookup key included. After this, the
         * namespace holds exactly the snapshot.
         */
        fun restore(snapshot: DestinationBackupCheckpointSnapshot) {
            saveLastCopiedPhotoId(snapshot.photoId)
            saveLastCopiedVideoId(snapshot.videoId)
            saveLastCopiedContactCheckpoint(snapshot.contactCheckpoint)
        }

        fun getLastCopiedPhotoId(): Long =
            preferences.getLong(namespacedKey(KEY_LAST_COPIED_PHOTO_ID), 0L)

        fun saveLastCopiedPhotoId(value: Long) {
            preferences.putLong(namespacedKey(KEY_LAST_COPIED_PHOTO_ID), value)
        }

        fun getLastCopiedVideoId(): Long =
            preferences.getLong(namespacedKey(KEY_LAST_COPIED_VIDEO_ID), 0L)

        fun saveLastCopiedVideoId(value: Long) {
            preferences.putLong(namespacedKey(KEY_LAST_COPIED_VIDEO_ID), value)
        }

        /**
         * A missing update time reads as 0, and a missing or null lookup key reads as "".
         */
        fun getLastCopiedContactCheckpoint(): ContactBackupCheckpoint = ContactBackupCheckpoint(
            updateTime = preferences.getLong(namespacedKey(KEY_LAST_COPIED_CONTACT_UPDATE_TIME), 0L),
            lookupKey = preferences.getString(namespacedKey(KEY_LAST_COPIED_CONTACT_LOOKUP_KEY), "") ?: "",
        )

        /**
         * The update time and lookup key are two separate writes that together make up the contact
         * checkpoint.
         */
        fun saveLastCopiedContactCheckpoint(checkpoint: ContactBackupCheckpoint) {
            preferences.putLong(
                namespacedKey(KEY_LAST_COPIED_CONTACT_UPDATE_TIME),
                checkpoint.updateTime,
            )
            preferences.putString(
                namespacedKey(KEY_LAST_COPIED_CONTACT_LOOKUP_KEY),
                checkpoint.lookupKey,
            )
        }

        private fun namespacedKey(baseKey: String): String = "$namespace.$baseKey"
    }

    /**
     * The photo, video and contact-time names serve both as legacy top-level keys and as suffixes
     * after "namespace.".
     */
    companion object {
        const val KEY_LAST_COPIED_PHOTO_ID = "last_copied_photo_id"
        const val KEY_LAST_COPIED_VIDEO_ID = "last_copied_video_id"
        const val KEY_LAST_COPIED_CONTACT_UPDATE_TIME = "last_copied_contact_update_time"
        const val KEY_LAST_COPIED_CONTACT_LOOKUP_KEY = "last_copied_contact_lookup_key"

        /**
         * This global, un-namespaced key records which namespace received the legacy values.
         */
        private const val KEY_LEGACY_OWNER_NAMESPACE = "legacy_owner_namespace"
        private const val KEY_LEGACY_IMPORTED = "legacy_imported"
    }
}
