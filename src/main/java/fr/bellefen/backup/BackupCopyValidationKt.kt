package fr.bellefen.backup

fun validateCompletedCopy(
    copiedBytes: Long,
    sourceSize: Long?,
    destinationSize: Long?,
): BackupCopyValidationStatus = when {
    // The source size is checked first, so when both sizes differ the result is
    // SOURCE_SIZE_MISMATCH; a null size skips that check.
    sourceSize != null && sourceSize != copiedBytes -> BackupCopyValidationStatus.SOURCE_SIZE_MISMATCH
    destinationSize != null && destinationSize != copiedBytes -> {
        BackupCopyValidationStatus.DESTINATION_SIZE_MISMATCH
    }
    else -> BackupCopyValidationStatus.VALID
}
