/*
 * Groups a session's artifacts with its destination key and starting checkpoint snapshot.
 */
package fr.bellefen.backup

data class BackupSessionManifest(
    val sessionId: String,
    val destinationKey: String,
    val initialCheckpoints: DestinationBackupCheckpointSnapshot,
    val artifacts: List<BackupSessionArtifact>
)
