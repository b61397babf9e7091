/*
 * Turns a finished backup's counts into a status, then maps each status to succeed, retry or fail.
 */
package fr.bellefen.backup

internal fun classifyCompletedBackup(
    errorCount: Int,
    permissionErrorCount: Int,
    completedOrSkippedFiles: Int,
    destinationAvailable: Boolean = true
): BackupTechnicalStatus = when {
    !destinationAvailable -> BackupTechnicalStatus.DESTINATION_UNAVAILABLE
    // Checked before errorCount, so one permission error gives PERMISSION_ERROR even with zero
    // errors.
    permissionErrorCount > 0 -> BackupTechnicalStatus.PERMISSION_ERROR
    errorCount == 0 -> BackupTechnicalStatus.SUCCESS
    // Errors with some files done or skipped (e.g. 2 errors, 5 files) is partial; with no files it
    // is retryable.
    completedOrSkippedFiles > 0 -> BackupTechnicalStatus.PARTIAL_SUCCESS
    else -> BackupTechnicalStatus.RETRYABLE_ERROR
}

internal fun workerCompletionDirective(
    status: BackupTechnicalStatus
): WorkerCompletionDirective = when (status) {
    BackupTechnicalStatus.SUCCESS,
    BackupTechnicalStatus.PARTIAL_SUCCESS -> WorkerCompletionDirective.SUCCESS

    BackupTechnicalStatus.DESTINATION_UNAVAILABLE,
    BackupTechnicalStatus.BUSY,
    BackupTechnicalStatus.RETRYABLE_ERROR -> WorkerCompletionDirective.RETRY

    BackupTechnicalStatus.PERMISSION_ERROR,
    BackupTechnicalStatus.FATAL_ERROR -> WorkerCompletionDirective.FAILURE
}
