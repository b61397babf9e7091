package fr.bellefen.backup

/**
 * Result of BackupSelection.verdict(); only ACTIONABLE allows a backup to run.
 */
enum class BackupSelectionVerdict {
    /** Au moins une opération réelle peut être exécutée. */
    ACTIONABLE,

    /**
     * Avant sélection, aucune case archive ou scope ne doit donner l'impression qu'un travail
     * va s'exécuter. Ce verdict sert aussi à bloquer une exécution si le ViewModel est appelé seul.
     */
    NO_CATEGORY_SELECTED,

    /** Des cases archive existent, mais elles ne contiennent rien à produire. */
    NO_ACTIONABLE_DATA_SELECTED
}
