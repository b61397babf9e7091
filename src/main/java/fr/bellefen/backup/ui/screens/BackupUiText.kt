/*
 * Builds French status and schedule strings for the backup screens from plain flags and an
 * interval.
 */
package fr.bellefen.backup.ui.screens

/**
 * Replaces the caller's text only when a backup is running and its progress screen is hidden.
 */
internal fun backupStatusDescription(
    backupInProgress: Boolean,
    progressScreenVisible: Boolean,
    defaultDescription: String,
): String =
    if (backupInProgress && !progressScreenVisible) {
        "Sauvegarde en cours en arrière-plan"
    } else {
        defaultDescription
    }

internal fun automaticBackupFrequencyDescription(repeatIntervalHours: Long): String {
    // Clamps zero or negative intervals to 1, so 0 gives the singular text and 6 gives "toutes les
    // 6 heures".
    val hours = repeatIntervalHours.coerceAtLeast(1)
    return if (hours == 1L) {
        "Vérification automatique environ toutes les heures"
    } else {
        "Vérification automatique environ toutes les $hours heures"
    }
}
