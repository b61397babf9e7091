/*
 * Turns a technical status with copy and error counts into an execution verdict, and a selection's
 * verdict into a fixed report line.
 */
@file:JvmName("BackupSelectionValidationKt")

package fr.bellefen.backup

fun backupExecutionVerdict(
    technicalStatus: BackupTechnicalStatus,
    copiedFiles: Int,
    errorCount: Int
): BackupExecutionVerdict = when (technicalStatus) {
    BackupTechnicalStatus.PARTIAL_SUCCESS -> BackupExecutionVerdict.PARTIAL
    // SUCCESS splits on counts: 0 copied with 0 errors gives SUCCESS_NO_NEW_DATA, while 0 copied
    // with 2 errors still gives SUCCESS_COMPLETE; every other status besides PARTIAL_SUCCESS gives
    // FAILED.
    BackupTechnicalStatus.SUCCESS ->
        if (copiedFiles == 0 && errorCount == 0) {
            BackupExecutionVerdict.SUCCESS_NO_NEW_DATA
        } else {
            BackupExecutionVerdict.SUCCESS_COMPLETE
        }
    else -> BackupExecutionVerdict.FAILED
}

fun backupSelectionReportLine(selection: BackupSelection): String = when (selection.verdict()) {
    BackupSelectionVerdict.ACTIONABLE -> "Sélection exploitable"
    BackupSelectionVerdict.NO_CATEGORY_SELECTED -> "NO_CATEGORY_SELECTED : aucune sauvegarde exécutée"
    BackupSelectionVerdict.NO_ACTIONABLE_DATA_SELECTED -> "NO_ACTIONABLE_DATA_SELECTED : aucune sauvegarde exécutée"
}
