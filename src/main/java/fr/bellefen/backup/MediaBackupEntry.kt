/*
 * Describes one media item to back up: its id, name, MIME type and source Uri are required, while
 * size, dates, dimensions and paths default to null when unknown.
 */
package fr.bellefen.backup

import android.net.Uri

data class MediaBackupEntry(
    val mediaId: Long,
    val displayName: String,
    val mimeType: String,
    val sourceUri: Uri,
    val size: Long? = null,
    val dateAdded: Long? = null,
    val dateModified: Long? = null,
    val dateTaken: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val relativePath: String? = null,
    val volumeName: String? = null,
    val legacyDataPath: String? = null,
)
