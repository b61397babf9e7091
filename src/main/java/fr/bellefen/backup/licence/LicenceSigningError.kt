package fr.bellefen.backup.licence

/**
 * The device could not sign the server challenge; kept apart from network errors.
 */
class LicenceSigningError(cause: Throwable) : Exception("Signature appareil impossible", cause)
