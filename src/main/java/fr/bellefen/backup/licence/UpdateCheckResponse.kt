package fr.bellefen.backup.licence

/**
 * Every version detail is nullable, so check sha256 and downloadUrl before downloading or
 * verifying.
 */
data class UpdateCheckResponse(
    /// Vrai si le serveur annonce une version plus recente que cette app.
    val updateAvailable: Boolean,
    /// Vrai si ce device a droit aux mises a jour.
    val updatesEntitled: Boolean,
    /// Message d'affichage fourni par l'API.
    val message: String?,
    val version: String?,
    val versionCode: Int?,
    val notes: String?,
    val sha256: String?,
    val publishedAt: String?,
    val downloadUrl: String?,
)
