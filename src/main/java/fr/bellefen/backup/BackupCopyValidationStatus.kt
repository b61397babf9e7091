package fr.bellefen.backup

/** Résultat de la validation par taille d'une copie terminée. */
enum class BackupCopyValidationStatus {
    VALID,
    SOURCE_SIZE_MISMATCH,
    DESTINATION_SIZE_MISMATCH,
}
