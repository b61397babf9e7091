package fr.bellefen.backup.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each icon is built on first access and then reused for the life of the process; lazy is
 * synchronized by default.
 */
object TechniphoneIcons {
    val Photos: ImageVector by lazy { photosIcon() }
    val Videos: ImageVector by lazy { videosIcon() }
    val Contacts: ImageVector by lazy { contactsIcon() }
    val Documents: ImageVector by lazy { documentsIcon() }
    val UsbOtg: ImageVector by lazy { usbIcon() }
    val Nas: ImageVector by lazy { nasIcon() }
    val Cloud: ImageVector by lazy { cloudIcon() }
    val Security: ImageVector by lazy { securityIcon() }
    val Backup: ImageVector by lazy { backupIcon() }
    val Success: ImageVector by lazy { successIcon() }
    val Error: ImageVector by lazy { errorIcon() }
}
