/*
 * The outcomes a backup run can end with, from success to fatal.
 */
package fr.bellefen.backup

enum class BackupTechnicalStatus {
    SUCCESS,
    PARTIAL_SUCCESS,
    DESTINATION_UNAVAILABLE,
    PERMISSION_ERROR,
    BUSY,
    RETRYABLE_ERROR,
    FATAL_ERROR
}
