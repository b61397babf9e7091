/*
 * Combines the technical outcome of a backup with whether its report was saved into a final
 * status. It also gives each final status a French label for display.
 */
package fr.bellefen.backup

fun classifyBackupCompletion(
    technicalStatus: BackupTechnicalStatus,
    reportSaved: Boolean,
): BackupCompletionStatus = when (technicalStatus) {
    // The report flag matters only on SUCCESS. PARTIAL_SUCCESS ignores it, and any other technical
    // status becomes FAILED.
    fr.bellefen.backup.BackupTechnicalStatus.SUCCESS -> if (reportSaved) {
        BackupCompletionStatus.SUCCESS_REPORT_SAVED
    } else {
        BackupCompletionStatus.SUCCESS_REPORT_NOT_SAVED
    }
    fr.bellefen.backup.BackupTechnicalStatus.PARTIAL_SUCCESS -> BackupCompletionStatus.PARTIAL_SUCCESS
    else -> BackupCompletionStatus.FAILED
}

/**
 * This when covers every enum value without an else, so adding a status will not compile until it
 * has a label.
 */
fun backupCompletionLabel(status: BackupCompletionStatus): String = when (status) {
    BackupCompletionStatus.SUCCESS_REPORT_SAVED -> "Sauvegarde réussie, rapport enregistré"
    BackupCompletionStatus.SUCCESS_REPORT_NOT_SAVED -> "Sauvegarde réussie, rapport non enregistré"
    BackupCompletionStatus.PARTIAL_SUCCESS -> "Sauvegarde partielle"
    BackupCompletionStatus.FAILED -> "Sauvegarde échouée"
}
