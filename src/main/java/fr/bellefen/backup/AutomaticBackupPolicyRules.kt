/*
 * Supplies the default automatic backup policy and turns any policy into WorkManager constraints.
 * It also gives two helpers that decide on and total an incremental media scan.
 */
package fr.bellefen.backup

import androidx.work.Constraints
import androidx.work.NetworkType

val DEFAULT_AUTOMATIC_BACKUP_POLICY = AutomaticBackupPolicy(
    repeatIntervalHours = 6,
    flexIntervalHours = 1,
    requiresBatteryNotLow = true,
    requiresCharging = false,
    requiresStorageNotLow = true,
    requiredNetworkType = NetworkType.NOT_REQUIRED,
)

fun buildAutomaticBackupConstraints(
    policy: AutomaticBackupPolicy = DEFAULT_AUTOMATIC_BACKUP_POLICY,
): Constraints = Constraints.Builder()
    .setRequiresBatteryNotLow(policy.requiresBatteryNotLow)
    .setRequiresCharging(policy.requiresCharging)
    .setRequiresStorageNotLow(policy.requiresStorageNotLow)
    .setRequiredNetworkType(policy.requiredNetworkType)
    .build()

/**
 * Incremental detection applies only with FULL access; every other access level gets the full
 * scan.
 */
fun shouldUseIncrementalMediaDetection(accessLevel: MediaAccessLevel): Boolean =
    accessLevel == MediaAccessLevel.FULL

/**
 * Adds in Long so the sum cannot wrap, then clamps it to 0..Int.MAX_VALUE. For example,
 * Int.MAX_VALUE + 5 gives Int.MAX_VALUE and -10 + 3 gives 0.
 */
fun estimatedTotalAfterIncrementalScan(
    previousTotal: Int,
    newCount: Int,
): Int = (previousTotal.toLong() + newCount.toLong())
    .coerceIn(0, Int.MAX_VALUE.toLong())
    .toInt()
