/*
 * Carries a public key and a signature together, both as strings.
 */
package fr.bellefen.backup.licence

data class DeviceProof(
    val publicKeyPem: String,
    val signatureBase64: String
)
