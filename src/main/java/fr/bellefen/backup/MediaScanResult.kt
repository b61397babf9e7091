/*
 * Counts, highest id and access level from one media scan.
 */
package fr.bellefen.backup

data class MediaScanResult(
    val totalCount: Int,
    val newCount: Int,
    val highestId: Long,
    val accessLevel: MediaAccessLevel
)
