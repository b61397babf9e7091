/*
 * Outcomes of checking a destination; only READY makes a DestinationAccessResult accessible.
 */
package fr.bellefen.backup

enum class DestinationAccessStatus {
    READY,
    NOT_CONFIGURED,
    INVALID_URI,
    PERSISTED_PERMISSION_MISSING,
    READ_PERMISSION_MISSING,
    WRITE_PERMISSION_MISSING,
    DESTINATION_NOT_FOUND,
    NOT_A_DIRECTORY,
    READ_FAILED,
    WRITE_FAILED
}
