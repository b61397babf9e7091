/*
 * Holds the photo and video access levels side by side.
 */
package fr.bellefen.backup

data class MediaPermissionAccess(
    val photos: MediaAccessLevel,
    val videos: MediaAccessLevel
)
