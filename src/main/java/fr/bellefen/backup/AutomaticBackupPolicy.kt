/*
 * Holds the settings for the periodic automatic backup: repeat and flex windows in hours, and the
 * device conditions it needs.
 */
package fr.bellefen.backup

import androidx.work.NetworkType

data class AutomaticBackupPolicy(
    val repeatIntervalHours: Long,
    val flexIntervalHours: Long,
    val requiresBatteryNotLow: Boolean,
    val requiresCharging: Boolean,
    val requiresStorageNotLow: Boolean,
    val requiredNetworkType: NetworkType,
)
