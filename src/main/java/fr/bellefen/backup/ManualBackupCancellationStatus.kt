/*
 * Possible outcomes of a manual backup cancellation request.
 */
package fr.bellefen.backup

enum class ManualBackupCancellationStatus {
    CANCELLED,
    PENDING_DESTINATION,
    INCOMPLETE,
    BUSY,
    NOT_CANCELLABLE,
}
