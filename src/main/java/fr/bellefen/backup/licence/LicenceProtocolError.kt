package fr.bellefen.backup.licence

/** Réponse du serveur de licences invalide, avec l’étape et la raison. */
class LicenceProtocolError(
    val stage: String,
    val reason: String,
    cause: Throwable,
) : Exception(reason, cause)
