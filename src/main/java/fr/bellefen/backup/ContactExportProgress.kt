/*
 * Summarizes one export run, with the checkpoint reached at its last successful entry.
 */
package fr.bellefen.backup

data class ContactExportProgress(
    val lastSafeCheckpoint: ContactBackupCheckpoint,
    val exportedCount: Int,
    val errorCount: Int,
    val pendingCount: Int,
    val copiedBytes: Long
)
