/*
 * Lists nine licence outcomes: activation, device conflicts, revocation, unavailability and
 * transfer progress.
 */
package fr.bellefen.backup.licence

enum class LicenceStatus {
    NOT_ACTIVATED,
    ACTIVATED,
    DEVICE_ALREADY_ACTIVATED,
    DEVICE_ALREADY_ASSOCIATED,
    REVOKED,
    LICENCE_UNAVAILABLE,
    VERIFICATION_UNAVAILABLE,
    TRANSFER_READY,
    TRANSFER_COMPLETED,
}
