/*
 * Holds the icon set as vector images, each built by its builder function on first read and then
 * reused.
 */
package fr.bellefen.backup.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object TechniphoneIcons {
    /**
     * Kotlin's lazy is synchronized by default, so threads that read an icon at the same time
     * still build it only once.
     */
    val photos: ImageVector by lazy { photosIcon() }
    val videos: ImageVector by lazy { videosIcon() }
    val contacts: ImageVector by lazy { contactsIcon() }
    val documents: ImageVector by lazy { documentsIcon() }
    val usbOtg: ImageVector by lazy { usbIcon() }
    val nas: ImageVector by lazy { nasIcon() }
    val cloud: ImageVector by lazy { cloudIcon() }
    val security: ImageVector by lazy { securityIcon() }
    val backup: ImageVector by lazy { backupIcon() }
    val success: ImageVector by lazy { successIcon() }
    val error: ImageVector by lazy { errorIcon() }
}
