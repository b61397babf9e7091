/*
 * Runtime permissions that requiredMediaPermissions can ask for.
 */
package fr.bellefen.backup

enum class MediaPermissionKind {
    IMAGES,
    VIDEOS,
    VISUAL_USER_SELECTED,
    LEGACY_STORAGE
}
