/*
 * These functions parse an external storage tree document id into a destination exclusion. They
 * then decide whether a MediaStore entry lies inside that destination. From API 29 the check
 * compares the volume name and a normalized relative path. Below that it compares canonical
 * absolute paths, built from a caller-supplied primary storage path or /storage/<volume>.
 * Slash-normalized prefix checks keep sibling folders from matching.
 */
@file:JvmName("MediaStoreDestinationExclusionKt")

package fr.bellefen.backup

import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * Interprète un identifiant de document d'arborescence qui désigne le dossier de destination.
 *
 * Les volumes autres que `primary` conservent leur nom de volume (par exemple une carte SD
 * `1234-5678`).
 */
fun mediaStoreDestinationExclusionFromTreeDocumentId(
    authority: String?,
    treeDocumentId: String?,
    primaryStoragePath: String? = null
): MediaStoreDestinationExclusion? {
    // Only the external storage documents provider is understood; any other authority yields no
    // exclusion.
    if (authority != EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY) return null
    val id = treeDocumentId?.trim().orEmpty()
    val separator = id.indexOf(':')
    // A missing colon, or a colon at index 0 (empty volume), is rejected. "1234-5678:DCIM/Backup"
    // gives volume 1234-5678 and directory DCIM/Backup.
    if (separator <= 0) return null
    val volumeName = id.substring(0, separator).trim()
    val relativeDirectory = normalizeMediaStoreRelativePath(id.substring(separator + 1))
    // A volume root such as "primary:" normalizes to a blank directory and gives no exclusion.
    if (volumeName.isBlank() || relativeDirectory.isBlank()) return null
    return MediaStoreDestinationExclusion(
        volumeName = volumeName,
        relativeDirectory = relativeDirectory,
        legacyAbsoluteDirectory = legacyDestinationDirectory(
            volumeName = volumeName,
            relativeDirectory = relativeDirectory,
            primaryStoragePath = primaryStoragePath
        )
    )
}

fun isMediaStorePhotoInDestination(
    entry: MediaBackupEntry,
    exclusion: MediaStoreDestinationExclusion?,
    sdkInt: Int
): Boolean = isMediaStorePhotoInDestination(
    volumeName = entry.volumeName,
    relativePath = entry.relativePath,
    legacyDataPath = entry.legacyDataPath,
    exclusion = exclusion,
    sdkInt = sdkInt
)

fun isMediaStorePhotoInDestination(
    volumeName: String?,
    relativePath: String?,
    legacyDataPath: String?,
    exclusion: MediaStoreDestinationExclusion?,
    sdkInt: Int
): Boolean {
    // Without an exclusion, no photo is ever in the destination.
    exclusion ?: return false
    return if (sdkInt >= Build.VERSION_CODES.Q) {
        val photoVolume = volumeName?.trim()
        val photoRelativePath = normalizeMediaStoreRelativePath(relativePath)
        // MediaStore names internal storage "external_primary" where the tree says "primary".
        val destinationVolume = if (exclusion.volumeName.equals("primary", ignoreCase = true)) MediaStore.VOLUME_EXTERNAL_PRIMARY else exclusion.volumeName
        photoVolume != null &&
            photoVolume.equals(destinationVolume, ignoreCase = true) &&
            isSameOrDescendantPath(photoRelativePath, exclusion.relativeDirectory)
    } else {
        // Below API 29 matching depends only on the legacy data path, and there is none when the
        // primary storage path was not supplied.
        if (legacyDataPath == null) return false
        val legacyDirectory = exclusion.legacyAbsoluteDirectory ?: return false
        isSameOrDescendantAbsolutePath(legacyDataPath, legacyDirectory)
    }
}

/**
 * Backslashes become slashes, and empty and "." segments are dropped, so "\DCIM/./Backup//"
 * becomes "DCIM/Backup". ".." segments are kept as they are.
 */
fun normalizeMediaStoreRelativePath(path: String?): String =
    (path ?: "")
        .replace('\\', '/')
        .split('/')
        .filter { it.isNotBlank() && it != "." }
        .joinToString("/")
        .trim('/')

fun isSameOrDescendantPath(path: String, directory: String): Boolean {
    val normalizedPath = normalizeMediaStoreRelativePath(path)
    val normalizedDirectory = normalizeMediaStoreRelativePath(directory)
    // A blank directory never matches. Appending "/" stops DCIM/Backup2 from counting as inside
    // DCIM/Backup.
    return normalizedDirectory.isNotBlank() &&
        (normalizedPath == normalizedDirectory ||
            normalizedPath.startsWith("$normalizedDirectory/"))
}

private fun legacyDestinationDirectory(
    volumeName: String,
    relativeDirectory: String,
    primaryStoragePath: String?
): String? {
    // The primary volume's root comes from the caller. Other volumes are assumed mounted under
    // /storage.
    val volumeRoot = if (volumeName.equals("primary", ignoreCase = true)) {
        primaryStoragePath
    } else {
        "/storage/$volumeName"
    } ?: return null
    return canonicalPath("$volumeRoot/$relativeDirectory")
}

private fun isSameOrDescendantAbsolutePath(path: String, directory: String): Boolean {
    val normalizedPath = canonicalPath(path)
    val normalizedDirectory = canonicalPath(directory)
    return normalizedPath == normalizedDirectory ||
        normalizedPath.startsWith(normalizedDirectory + File.separator)
}

/**
 * If canonicalization throws, the path is only slash-normalized and stripped of trailing slashes.
 */
private fun canonicalPath(path: String): String =
    try {
        File(path).canonicalPath
    } catch (_: Exception) {
        path.replace('\\', '/').trimEnd('/')
    }

private const val EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents"
