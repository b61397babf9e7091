package fr.bellefen.backup

import android.net.Uri

/**
 * One temporary file registered before any byte is written, so a later cleanup can find it.
 */
data class TrackedTemporaryFile(
    val id: String,
    val documentUri: Uri,
    val expectedName: String
)
