/*
 * Checks a finished copy by byte count. A known source size is compared first, then a known
 * destination size; null sizes are skipped, so two nulls give VALID.
 */
package fr.bellefen.backup

fun validateCompletedCopy(
    expectedBytes: Long,
    sourceBytes: Long?,
    destinationBytes: Long?,
): BackupCopyValidationStatus = when {
    sourceBytes != null && sourceBytes != expectedBytes -> BackupCopyValidationStatus.SOURCE_SIZE_MISMATCH
    destinationBytes != null && destinationBytes != expectedBytes -> {
        BackupCopyValidationStatus.DESTINATION_SIZE_MISMATCH
    }
    else -> BackupCopyValidationStatus.VALID
}
