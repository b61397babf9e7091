/*
 * Keeps a per-session manifest of the files a manual backup writes, stored as an encoded string in
 * shared preferences under one key per session. ensureCreated must run first, because every other
 * change goes through update, which does nothing and returns null when no manifest is stored.
 * Artifacts start as TEMPORARY entries and are later swapped for final ones or removed. Each
 * read-change-write runs under one lock shared by all instances, so concurrent changes from this
 * class cannot overwrite each other.
 */
package fr.bellefen.backup

import android.content.Context
import android.net.Uri
import java.util.UUID

class ManualBackupSessionManifestStore(
    context: Context
) {
    private val preferences = context.getSharedPreferences(
        "techniphone_backup_state",
        Context.MODE_PRIVATE
    )

    /**
     * Returns the stored manifest only when its destinationKey matches, and leaves it untouched.
     * For example, a manifest stored for "A" and a call with "B" gives null. When none is stored,
     * a new empty manifest is returned only if the write committed.
     */
    fun ensureCreated(
        sessionId: String,
        destinationKey: String,
        checkpoints: DestinationBackupCheckpointSnapshot
    ): BackupSessionManifest? = synchronized(lock) {
        val existing = load(sessionId)
        if (existing != null) {
            return@synchronized existing.takeIf { it.destinationKey == destinationKey }
        }

        BackupSessionManifest(
            sessionId = sessionId,
            destinationKey = destinationKey,
            initialCheckpoints = checkpoints,
            artifacts = emptyList()
        ).takeIf(::save)
    }

    fun load(sessionId: String): BackupSessionManifest? = synchronized(lock) {
        preferences.getString(key(sessionId), null)?.let(::decodeManifest)
    }

    /**
     * Gives the new artifact's id by reading the last artifact of the saved manifest, which is the
     * one just appended. Gives null when there is no manifest or the write failed.
     */
    fun recordTemporary(
        sessionId: String,
        documentUri: Uri,
        expectedName: String
    ): String? = update(sessionId) { manifest ->
        val artifactId = UUID.randomUUID().toString()
        manifest.copy(
            artifacts = manifest.artifacts + BackupSessionArtifact(
                id = artifactId,
                type = BackupSessionArtifactType.TEMPORARY,
                documentUri = documentUri.toString(),
                expectedName = expectedName,
                expectedSize = null,
                sha256 = null
            )
        )
    }?.artifacts?.lastOrNull()?.id

    /**
     * The final entry gets a fresh UUID rather than the temporary id. Artifacts made here all
     * carry UUID ids, so a null temporaryId removes none of them and only appends.
     */
    fun promoteTemporaryToFinal(
        sessionId: String,
        temporaryId: String?,
        type: BackupSessionArtifactType,
        documentUri: Uri,
        displayName: String,
        size: Long,
        sha256: String,
        mediaIndexKey: String? = null
    ): Boolean = update(sessionId) { manifest ->
        manifest.copy(
            artifacts = manifest.artifacts
                .filterNot { it.id == temporaryId } +
                BackupSessionArtifact(
                    id = UUID.randomUUID().toString(),
                    type = type,
                    documentUri = documentUri.toString(),
                    expectedName = displayName,
                    expectedSize = size,
                    sha256 = sha256,
                    mediaIndexKey = mediaIndexKey
                )
        )
    } != null

    /**
     * A null id returns before any read or write. The result of update is ignored.
     */
    fun removeTemporary(sessionId: String, temporaryId: String?) {
        temporaryId ?: return
        update(sessionId) { manifest ->
            manifest.copy(
                artifacts = manifest.artifacts.filterNot { it.id == temporaryId }
            )
        }
    }

    /**
     * Returns true whenever the manifest exists and the write commits, even if no artifact has
     * this id.
     */
    fun markFileDeleted(sessionId: String, artifactId: String): Boolean = updateArtifact(
        sessionId = sessionId,
        artifactId = artifactId
    ) { it.copy(fileDeleted = true) }

    fun markIndexRemoved(sessionId: String, artifactId: String): Boolean = updateArtifact(
        sessionId = sessionId,
        artifactId = artifactId
    ) { it.copy(indexRemoved = true) }

    fun clear(sessionId: String): Boolean = synchronized(lock) {
        preferences.edit().remove(key(sessionId)).commit()
    }

    /**
     * Nested synchronized calls, such as the one in load, re-enter the same monitor. The
     * transformed manifest is returned only if commit reports success.
     */
    private fun update(
        sessionId: String,
        transform: (BackupSessionManifest) -> BackupSessionManifest
    ): BackupSessionManifest? = synchronized(lock) {
        val manifest = load(sessionId) ?: return@synchronized null
        val updatedManifest = transform(manifest)
        updatedManifest.takeIf(::save)
    }

    private fun updateArtifact(
        sessionId: String,
        artifactId: String,
        transform: (BackupSessionArtifact) -> BackupSessionArtifact
    ): Boolean = update(sessionId) { manifest ->
        manifest.copy(
            artifacts = manifest.artifacts.map { artifact ->
                if (artifact.id == artifactId) transform(artifact) else artifact
            }
        )
    } != null

    /**
     * commit writes synchronously and returns false on failure. Callers hold the lock around it.
     */
    private fun save(manifest: BackupSessionManifest): Boolean = preferences.edit()
        .putString(key(manifest.sessionId), encodeManifest(manifest))
        .commit()

    private fun key(sessionId: String): String =
        "manual_backup_cancel_manifest_$sessionId"

    private companion object {
        val lock = Any()
    }
}
