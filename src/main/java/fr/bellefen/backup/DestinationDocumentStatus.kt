/*
 * Status shared by child lookup and document inspection results.
 */
package fr.bellefen.backup

enum class DestinationDocumentStatus {
    FOUND,
    MISSING,
    INACCESSIBLE
}
