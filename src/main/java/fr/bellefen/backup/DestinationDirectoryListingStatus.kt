/*
 * Two-state outcome of listing a destination directory.
 */
package fr.bellefen.backup

enum class DestinationDirectoryListingStatus {
    AVAILABLE,
    INACCESSIBLE
}
