package fr.bellefen.backup

/**
 * Business outcome derived from the technical status and counters by backupExecutionVerdict.
 */
enum class BackupExecutionVerdict {
    /** Terminée techniquement, avec copies ou erreurs réelles. */
    SUCCESS_COMPLETE,

    /** Terminée techniquement, mais aucun fichier nouveau à copier. */
    SUCCESS_NO_NEW_DATA,

    /** Certaines opérations ont abouti, d'autres ont échoué. */
    PARTIAL,

    /** Échec technique bloquant ou impossible à poursuivre. */
    FAILED
}
