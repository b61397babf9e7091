package fr.bellefen.backup.ui.screens

/**
 * Permissions may only be requested once consent is given and at least one
 * data type (photos, videos or contacts) is selected.
 */
internal fun canRequestPersonalDataPermissions(
    consentAccepted: Boolean,
    photosSelected: Boolean,
    videosSelected: Boolean,
    contactsSelected: Boolean,
): Boolean = consentAccepted && (photosSelected || videosSelected || contactsSelected)
