/*
 * Volume and directory of a destination that media scans exclude.
 */
package fr.bellefen.backup

data class MediaStoreDestinationExclusion(
    val volumeName: String,
    val relativeDirectory: String,
    val legacyAbsoluteDirectory: String? = null
)
