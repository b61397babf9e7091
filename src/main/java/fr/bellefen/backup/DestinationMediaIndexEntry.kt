package fr.bellefen.backup

/**
 * Two entries are equal only when identity, destination name and session id all match.
 */
data class DestinationMediaIndexEntry(
    val identity: MediaIdentity,
    val destinationName: String,
    /** Séance qui a créé et vérifié la copie. Les entrées historiques restent disponibles mais ne peuvent pas supprimer de média. */
    val createdBySessionId: String? = null,
)
