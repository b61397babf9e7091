/*
 * Holds how many bytes a download copied and the size expected, when known.
 */
package fr.bellefen.backup.licence

data class UpdateDownloadResponse(
    val bytesCopied: Long,
    val expectedBytes: Long?,
)
