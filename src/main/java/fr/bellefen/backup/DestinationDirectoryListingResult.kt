/*
 * Pairs a listing with its status; isAccessible depends only on status, not on documents.
 */
package fr.bellefen.backup

data class DestinationDirectoryListingResult(
    val status: DestinationDirectoryListingStatus,
    val documents: List<BackupDocumentMetadata>
) {
    val isAccessible: Boolean
        get() = status == DestinationDirectoryListingStatus.AVAILABLE
}
