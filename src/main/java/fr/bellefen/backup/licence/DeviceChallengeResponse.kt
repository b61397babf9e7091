/*
 * Holds a challenge, its identifier and its expiry, all as strings.
 */
package fr.bellefen.backup.licence

data class DeviceChallengeResponse(
    val challengeId: String,
    val challenge: String,
    val expiresAt: String
)
