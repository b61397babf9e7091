/*
 * Groups a photo id, a video id and a contact checkpoint.
 */
package fr.bellefen.backup

data class DestinationBackupCheckpointSnapshot(
    val photoId: Long,
    val videoId: Long,
    val contactCheckpoint: ContactBackupCheckpoint
)
