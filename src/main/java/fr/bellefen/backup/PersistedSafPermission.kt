package fr.bellefen.backup

/**
 * État d'une autorisation SAF conservée : existence du document et droits de lecture et d'écriture.
 */
data class PersistedSafPermission(
    val exists: Boolean,
    val canRead: Boolean,
    val canWrite: Boolean
)
