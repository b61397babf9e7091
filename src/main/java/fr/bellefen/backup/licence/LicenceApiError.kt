/*
 * Exception pairing a stable error code with a displayable message.
 */
package fr.bellefen.backup.licence

class LicenceApiError(
    val stableCode: String,
    override val message: String,
) : Exception(message)
