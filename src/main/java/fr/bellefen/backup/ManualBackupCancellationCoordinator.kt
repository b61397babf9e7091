/*
 * Cancels a stopped manual backup session. It deletes only the destination files that a
 * per-session manifest proves belong to that session, then removes their index entries and
 * restores the checkpoints held before the session. cancel runs inside BackupExecutionGate, so it
 * cannot overlap a backup or another cancellation. The steps are: match the stored session and its
 * state, check the destination is accessible, delete the proven files, reload the manifest, remove
 * the index entries, restore the checkpoints, then clear the manifest and finish the session. Each
 * artifact step is recorded in the manifest (markFileDeleted, markIndexRemoved), so a later call
 * skips work that is already done.
 */
package fr.bellefen.backup

import android.content.Context
import android.net.Uri
import java.security.MessageDigest

class ManualBackupCancellationCoordinator(
    private val context: Context,
    private val filePreparer: BackupFilePreparer = DefaultBackupFilePreparer(),
) {
    /**
     * When the gate reports that work is already running, this returns BUSY without touching the
     * session or the destination.
     */
    fun cancel(sessionId: String): ManualBackupCancellationResult = BackupExecutionGate.runOrSkip(
        onAlreadyRunning = {
            ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.BUSY,
                publicMessage = "Une sauvegarde ou une annulation est déjà active.",
            )
        },
    ) { cancelUnderLock(sessionId) }

    private fun cancelUnderLock(sessionId: String): ManualBackupCancellationResult {
        val sessions = ManualBackupSessionStore(context)
        // Only the stored session with this exact id can be cancelled. A different or absent
        // session gives NOT_CANCELLABLE.
        val session = sessions.readSession()?.takeIf { it.sessionId == sessionId }
            ?: return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.NOT_CANCELLABLE,
                publicMessage = "Cette session n'est plus disponible pour annulation.",
            )
        if (!isCancellationState(sessions.state())) {
            return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.NOT_CANCELLABLE,
                publicMessage = "L'annulation n'est autorisée qu'après un arrêt volontaire de la sauvegarde.",
            )
        }
        val destination = LocalBackupDestination(context, Uri.parse(session.destinationUri))
        val access = destination.validateAccess()
        val nextState = sessions.beginCancellation(
            sessionId = sessionId,
            destinationKey = destination.checkpointKey,
            reachable = access.isAccessible,
        )
        // Any state other than CANCEL_CLEANUP stops here with PENDING_DESTINATION, so no file is
        // touched before cleanup is entered for this destination.
        if (nextState != ManualBackupRunState.CANCEL_CLEANUP) {
            return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.PENDING_DESTINATION,
                publicMessage = "Reconnectez la destination utilisée pour cette sauvegarde afin de terminer son annulation.",
            )
        }

        val manifests = ManualBackupSessionManifestStore(context)
        val manifest = manifests.load(sessionId)
        // A manifest recorded under another destination key is treated like a missing one, so no
        // file is deleted on a destination it does not describe.
        if (manifest == null || manifest.destinationKey != destination.checkpointKey) {
            // Calls beginCancellation again with reachable set to false before returning
            // INCOMPLETE. The deletion-failure path below does the same.
            sessions.beginCancellation(sessionId, destination.checkpointKey, reachable = false)
            return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.INCOMPLETE,
                publicMessage = "Annulation impossible sans manifeste de propriété de session. Aucun fichier n'a été supprimé.",
            )
        }
        for (artifact in manifest.artifacts) {
            // Stops at the first artifact that cannot be proven or deleted. Artifacts handled
            // before it stay marked in the manifest.
            if (!deleteArtifactIfProven(destination, manifests, sessionId, artifact)) {
                sessions.beginCancellation(sessionId, destination.checkpointKey, reachable = false)
                return ManualBackupCancellationResult(
                    status = ManualBackupCancellationStatus.INCOMPLETE,
                    publicMessage = "Fichier conservé — appartenance à la session non prouvée ou suppression incomplète.",
                )
            }
        }
        // Read again after the deletion pass, so the index pass and the checkpoint restore use
        // what the store now holds rather than the copy loaded earlier.
        val reloadedManifest = manifests.load(sessionId)
            ?: return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.INCOMPLETE,
                publicMessage = "Le manifeste d'annulation est devenu indisponible.",
            )
        for (artifact in reloadedManifest.artifacts) {
            // Unlike a deletion failure, an index failure returns without calling
            // beginCancellation.
            if (!removeIndexIfOwned(destination, manifests, sessionId, artifact)) return ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.INCOMPLETE,
                publicMessage = "Le fichier a été traité, mais l'index n'a pas pu être mis à jour.",
            )
        }
        // Restores the checkpoints captured in the manifest, which is why the success message says
        // a new backup starts from the beginning.
        BackupCheckpointStore(SharedPreferencesCheckpointPreferences(context.getSharedPreferences("techniphone_backup_state", Context.MODE_PRIVATE)))
            .forDestination(destination)
            .restore(reloadedManifest.initialCheckpoints)
        // Because && short-circuits, finishCancellation runs only when clearing the manifest
        // succeeded. Either failure gives INCOMPLETE.
        return if (manifests.clear(sessionId) && sessions.finishCancellation(sessionId)) {
            ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.CANCELLED,
                publicMessage = "Sauvegarde annulée. Une nouvelle sauvegarde recommencera depuis le début.",
            )
        } else {
            ManualBackupCancellationResult(
                status = ManualBackupCancellationStatus.INCOMPLETE,
                publicMessage = "Nettoyage terminé, mais l'état local n'a pas pu être finalisé.",
            )
        }
    }

    private fun deleteArtifactIfProven(
        destination: BackupDestination,
        manifests: ManualBackupSessionManifestStore,
        sessionId: String,
        artifact: BackupSessionArtifact,
    ): Boolean {
        // An artifact already deleted by an earlier attempt counts as done.
        if (artifact.fileDeleted) return true
        val uri = Uri.parse(artifact.documentUri)
        val inspection = destination.inspectDocument(uri)
        // A file that is already gone is marked deleted without any ownership checks.
        if (inspection.status == DestinationDocumentStatus.MISSING) {
            return manifests.markFileDeleted(sessionId, artifact.id)
        }
        val metadata = inspection.metadata ?: return false
        // Temporary artifacts skip the size and hash checks but must carry a temporary name by
        // filePreparer's rule. Every other artifact needs a matching name, size and stored
        // SHA-256.
        val isRecoverable = artifact.type == BackupSessionArtifactType.TEMPORARY
        if (metadata.displayName != artifact.expectedName || (!isRecoverable && metadata.size != artifact.expectedSize)) {
            return false
        }
        if (isRecoverable) {
            if (!filePreparer.isTechniphoneTemporaryFileName(artifact.expectedName)) return false
        } else {
            // A non-temporary artifact with no recorded hash is kept, because its ownership cannot
            // be proven.
            val expectedHash = artifact.sha256 ?: return false
            // A null hash from an unreadable file never equals the expected value, so such a file
            // is kept.
            if (hashDestination(destination, uri) != expectedHash) return false
        }
        // The manifest is marked only after the delete itself succeeds.
        return destination.deleteDocument(uri) &&
            manifests.markFileDeleted(sessionId, artifact.id)
    }

    private fun removeIndexIfOwned(
        destination: BackupDestination,
        manifests: ManualBackupSessionManifestStore,
        sessionId: String,
        artifact: BackupSessionArtifact,
    ): Boolean {
        // There is nothing to do when the entry was already removed or no index key was recorded.
        if (artifact.indexRemoved || artifact.mediaIndexKey == null) return true
        val indexDirectory = destination.findExistingDirectoryResult(".techniphonebackup")
        if (indexDirectory.status == DestinationDocumentStatus.INACCESSIBLE) return false
        // With no index directory there is no entry to remove, so the artifact is marked as done.
        if (indexDirectory.status == DestinationDocumentStatus.MISSING) { return manifests.markIndexRemoved(sessionId, artifact.id) }
        val directoryUri = indexDirectory.documentUri ?: return false
        // Removal is limited to an entry with this key and name that was created by this session.
        // The manifest is marked only after that succeeds.
        return DestinationMediaIndexStore(destination, directoryUri).removeIfCreatedBySession(
            stableIndexKey = artifact.mediaIndexKey,
            destinationName = artifact.expectedName,
            sessionId = sessionId,
        ) && manifests.markIndexRemoved(sessionId, artifact.id)
    }

    /**
     * Returns the document's SHA-256 as lowercase hex, or null when the stream cannot be opened or
     * reading throws. The stream is read in 256 KiB chunks until read returns -1.
     */
    private fun hashDestination(destination: BackupDestination, uri: Uri): String? {
        val stream = destination.openInputStream(uri) ?: return null
        return try {
            stream.use { input ->
                val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    digest.update(buffer, 0, read)
                }
                // Each byte becomes two hex digits (for example 10 becomes "0a"), giving 64
                // characters for the 32-byte digest.
                digest.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (e: Exception) {
            null
        }
    }
}
