package fr.bellefen.backup.licence

/**
 * Échec réseau, avec l’étape concernée et le type d’erreur.
 */
class LicenceNetworkError(
    val stage: String,
    val errorType: String,
    cause: Throwable,
) : Exception(errorType, cause)
