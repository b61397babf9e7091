/*
 * Reports the first missing persisted SAF right, checked as existence, then read, then write;
 * READY only when all three hold.
 */
@file:JvmName("BackupDestinationKt")

package fr.bellefen.backup

internal fun persistedSafPermissionStatus(permission: PersistedSafPermission): DestinationAccessStatus {
    return when {
        !permission.exists -> DestinationAccessStatus.PERSISTED_PERMISSION_MISSING
        !permission.canRead -> DestinationAccessStatus.READ_PERMISSION_MISSING
        !permission.canWrite -> DestinationAccessStatus.WRITE_PERMISSION_MISSING
        else -> DestinationAccessStatus.READY
    }
}
