package fr.bellefen.backup.licence

/**
 * Escapes a value for a JSON string body built by hand.
 */
fun jsonEscape(value: String): String = buildString {
    value.forEach { c ->
        when {
            // Quote and backslash are escaped first. Left raw, they would end the hand-built JSON
            // string early or start a false escape.
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}

/**
 * Challenge answer fields appended after app_version; the public key only when present.
 */
fun DeviceProofPayload.networkProof(): String =
    ",\"challenge_id\":\"${jsonEscape(challengeId)}\"" +
        ",\"challenge\":\"${jsonEscape(challenge)}\"" +
        ",\"challenge_signature\":\"${jsonEscape(signatureBase64)}\"" +
        publicKeyPem?.let { ",\"public_key_pem\":\"${jsonEscape(it)}\"" }.orEmpty()

/**
 * Shows only the last four characters of the device pseudonym.
 */
fun maskDeviceId(deviceId: String): String = "••••" + deviceId.takeLast(4)
