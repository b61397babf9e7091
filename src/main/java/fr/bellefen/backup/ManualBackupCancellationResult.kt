/*
 * Pairs a cancellation outcome status with the message meant for display.
 */
package fr.bellefen.backup

data class ManualBackupCancellationResult(
    val status: ManualBackupCancellationStatus,
    val publicMessage: String,
)
