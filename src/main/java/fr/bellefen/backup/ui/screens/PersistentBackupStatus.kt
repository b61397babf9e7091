/*
 * Lists the states the home backup status cards can show.
 */
package fr.bellefen.backup.ui.screens

internal enum class PersistentBackupStatus {
    NEVER_BACKED_UP,
    UP_TO_DATE,
    PARTIAL,
    ERROR,
    IN_PROGRESS,
}
