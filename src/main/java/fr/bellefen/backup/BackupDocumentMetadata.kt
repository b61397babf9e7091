package fr.bellefen.backup

import android.net.Uri

/**
 * size stays null when unknown, so callers must not treat null as zero bytes.
 */
data class BackupDocumentMetadata(
    val uri: Uri,
    val displayName: String,
    /** Taille si connue. Ne jamais la considérer comme nulle quand elle est simplement inconnue. */
    val size: Long?
)
