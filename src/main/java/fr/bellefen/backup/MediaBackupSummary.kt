/*
 * Holds the counts and copied byte total built by summarizeMediaBackupResults.
 */
package fr.bellefen.backup

data class MediaBackupSummary(
    val copiedCount: Int,
    val skippedCount: Int,
    val errorCount: Int,
    val permissionErrorCount: Int,
    val copiedBytes: Long,
)
