package fr.bellefen.backup

/**
 * Severity scope of an error: PERMISSION stops the whole run, FILE is local.
 */
enum class BackupErrorType {
    /** Bloque la sauvegarde complète, par exemple une permission SAF absente. */
    PERMISSION,

    /** N'affecte qu'un fichier ou une catégorie ; la sauvegarde peut se poursuivre. */
    FILE
}
