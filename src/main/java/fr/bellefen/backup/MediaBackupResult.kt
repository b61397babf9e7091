/*
 * Records one item's backup outcome, matched to its item by sourceId.
 */
package fr.bellefen.backup

/**
 * errorType defaults to FILE and is read only when status is FAILED.
 */
data class MediaBackupResult(
    val sourceId: Long,
    val status: MediaBackupResultStatus,
    val bytesCopied: Long,
    val errorType: BackupErrorType = BackupErrorType.FILE,
)
