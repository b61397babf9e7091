/*
 * Holds a challenge, its identifier, a Base64 signature and an optional PEM public key.
 */
package fr.bellefen.backup.licence

data class DeviceProofPayload(
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val publicKeyPem: String? = null
)
