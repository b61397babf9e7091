/*
 * Reduces per-item backup results to one summary of counts and copied bytes.
 */
package fr.bellefen.backup

fun summarizeMediaBackupResults(results: Collection<MediaBackupResult>): MediaBackupSummary {
    // Only the first result per sourceId counts: FAILED then COPIED for id 7 yields one error and
    // no copy.
    val uniqueResults = results.distinctBy { it.sourceId }
    val copiedCount = uniqueResults.count { it.status == MediaBackupResultStatus.COPIED }
    val skippedCount = uniqueResults.count {
        it.status == MediaBackupResultStatus.SKIPPED_ALREADY_BACKED_UP
    }
    val errorCount = uniqueResults.count { it.status == MediaBackupResultStatus.FAILED }
    // Permission errors are a subset of errorCount, so they are never more than it.
    val permissionErrorCount = uniqueResults.count {
        it.status == MediaBackupResultStatus.FAILED && it.errorType == BackupErrorType.PERMISSION
    }
    // Only COPIED results add bytes, and an empty input sums to 0.
    val copiedBytes = uniqueResults
        .asSequence()
        .filter { it.status == MediaBackupResultStatus.COPIED }
        .sumOf { it.bytesCopied }

    return MediaBackupSummary(
        copiedCount = copiedCount,
        skippedCount = skippedCount,
        errorCount = errorCount,
        permissionErrorCount = permissionErrorCount,
        copiedBytes = copiedBytes,
    )
}
