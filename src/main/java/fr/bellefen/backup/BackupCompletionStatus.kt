package fr.bellefen.backup

/** Statut final métier, dérivé du statut technique et de l'enregistrement du rapport. */
enum class BackupCompletionStatus {
    SUCCESS_REPORT_SAVED,
    SUCCESS_REPORT_NOT_SAVED,
    PARTIAL_SUCCESS,
    FAILED,
}
