/*
 * Lists the three outcomes a single item's backup attempt can have.
 */
package fr.bellefen.backup

enum class MediaBackupResultStatus {
    COPIED,
    SKIPPED_ALREADY_BACKED_UP,
    FAILED,
}
