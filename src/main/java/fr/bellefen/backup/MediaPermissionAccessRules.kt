/*
 * These functions turn runtime permission grants into a photo and a video access level, keyed by
 * SDK level. From those levels and the user's media choices, they list the permission kinds still
 * to request. They also pick the scan checkpoint to query from and the one to save after a scan,
 * and give a French label for each level. The checkpoint pair relies on the level from
 * resolveMediaPermissionAccess: LIMITED always queries from zero, and only FULL moves the saved
 * checkpoint forward.
 */
@file:JvmName("MediaPermissionAccessKt")

package fr.bellefen.backup

import android.os.Build

fun resolveMediaPermissionAccess(
    sdkInt: Int,
    imagesGranted: Boolean,
    videosGranted: Boolean,
    visualSelectionGranted: Boolean,
    legacyStorageGranted: Boolean
): MediaPermissionAccess =
    when {
        // Below API 33 a single storage grant covers both media types, so photos and videos always
        // share one level.
        sdkInt < Build.VERSION_CODES.TIRAMISU -> {
            val access = if (legacyStorageGranted) MediaAccessLevel.FULL else MediaAccessLevel.DENIED
            MediaPermissionAccess(access, access)
        }
        else -> {
            // A visual user selection grant counts as partial access only from API 34, and a full
            // per-type grant overrides it.
            val hasPartialSelection = sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && visualSelectionGranted
            MediaPermissionAccess(
                photos = when {
                    imagesGranted -> MediaAccessLevel.FULL
                    hasPartialSelection -> MediaAccessLevel.LIMITED
                    else -> MediaAccessLevel.DENIED
                },
                videos = when {
                    videosGranted -> MediaAccessLevel.FULL
                    hasPartialSelection -> MediaAccessLevel.LIMITED
                    else -> MediaAccessLevel.DENIED
                }
            )
        }
    }

fun requiredMediaPermissions(
    sdkInt: Int,
    photosSelected: Boolean,
    videosSelected: Boolean,
    currentAccess: MediaPermissionAccess
): List<MediaPermissionKind> {
    // With nothing selected, nothing is requested, whatever the current access.
    if (!photosSelected && !videosSelected) {
        return emptyList()
    }
    // Below API 33 the legacy permission is requested unless both types are already FULL, even if
    // only one type is selected.
    if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
        return if (currentAccess.photos == MediaAccessLevel.FULL &&
            currentAccess.videos == MediaAccessLevel.FULL
        ) {
            emptyList()
        } else {
            listOf(MediaPermissionKind.LEGACY_STORAGE)
        }
    }
    val required = mutableListOf<MediaPermissionKind>()
    if (photosSelected && currentAccess.photos != MediaAccessLevel.FULL) {
        required += MediaPermissionKind.IMAGES
    }
    if (videosSelected && currentAccess.videos != MediaAccessLevel.FULL) {
        required += MediaPermissionKind.VIDEOS
    }
    // On API 34+ a partial selection is requested alongside any missing type. For example, photos
    // selected with LIMITED access and videos unselected gives [IMAGES, VISUAL_USER_SELECTED].
    if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && required.isNotEmpty()) {
        required += MediaPermissionKind.VISUAL_USER_SELECTED
    }
    return required
}

fun mediaCheckpointForQuery(
    accessLevel: MediaAccessLevel,
    savedCheckpoint: Long
): Long =
    if (accessLevel == MediaAccessLevel.LIMITED) {
        0L
    } else {
        savedCheckpoint
    }

fun mediaCheckpointAfterScan(
    accessLevel: MediaAccessLevel,
    savedCheckpoint: Long,
    highestScannedId: Long
): Long =
    if (accessLevel == MediaAccessLevel.FULL) {
        maxOf(savedCheckpoint, highestScannedId)
    } else {
        savedCheckpoint
    }

fun mediaAccessLabel(accessLevel: MediaAccessLevel): String =
    when (accessLevel) {
        MediaAccessLevel.FULL -> "accès complet"
        MediaAccessLevel.LIMITED -> "accès limité aux éléments choisis"
        MediaAccessLevel.DENIED -> "accès refusé"
    }
