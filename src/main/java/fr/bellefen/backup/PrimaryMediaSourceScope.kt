package fr.bellefen.backup

import android.os.Build
import android.provider.MediaStore

/**
 * Where videos are read from: the primary volume's collection from Q on, and before Q the whole
 * external collection filtered by the primary storage path.
 */
data class PrimaryMediaSourceScope(
    val volumeName: String,
    val legacyPrimaryPathPrefix: String?
)

fun primaryMediaSourceScope(
    sdkInt: Int,
    primaryExternalStoragePath: String
): PrimaryMediaSourceScope = if (sdkInt >= Build.VERSION_CODES.Q) {
    PrimaryMediaSourceScope(MediaStore.VOLUME_EXTERNAL_PRIMARY, null)
} else {
    // The trailing slash is forced exactly once, so "/storage/emulated/0" and
    // "/storage/emulated/0/" both give "/storage/emulated/0/". A prefix test on this value
    // therefore cannot match a sibling like "/storage/emulated/01".
    PrimaryMediaSourceScope(MediaStore.VOLUME_EXTERNAL, primaryExternalStoragePath.trimEnd('/') + "/")
}
