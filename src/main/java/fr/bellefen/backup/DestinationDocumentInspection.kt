/*
 * Inspection status of a document; metadata defaults to null.
 */
package fr.bellefen.backup

data class DestinationDocumentInspection(
    val status: DestinationDocumentStatus,
    val metadata: BackupDocumentMetadata? = null
)
