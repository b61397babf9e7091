/*
 * Holds total and modified contact counts, the highest update time, and the permission flag.
 */
package fr.bellefen.backup

data class ContactScanResult(
    val totalCount: Int,
    val modifiedCount: Int,
    val highestUpdateTime: Long,
    val permissionGranted: Boolean
)
