/*
 * Carries the token, QR payload and expiry returned when a licence transfer starts, all as
 * strings.
 */
package fr.bellefen.backup.licence

data class LicenceTransferStartResponse(
    val transferToken: String,
    val qrPayload: String,
    val expiresAt: String,
)
