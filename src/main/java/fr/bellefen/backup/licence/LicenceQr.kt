/*
 * Parses scanned QR payloads and typed licence codes. Licence QR text must start with its prefix,
 * and the rest is normalised, so a code without TPB1- still validates. Transfer QR text is used
 * as-is after its own prefix. Both return Invalid on null, a wrong prefix or a failed pattern.
 */
package fr.bellefen.backup.licence

import java.security.MessageDigest

fun parseLicenceQr(payload: String?): LicenceQrResult {
    val code = payload
        ?.takeIf { it.startsWith(QR_PREFIX) }
        ?.removePrefix(QR_PREFIX)
        ?.let(::normaliseLicenceCode)
        ?: return LicenceQrResult.Invalid
    return if (code.matches(LICENCE_CODE)) LicenceQrResult.Valid(code)
    else LicenceQrResult.Invalid
}

/**
 * Surrounding whitespace is ignored.
 */
fun isLicenceCodeFormatValid(code: String): Boolean = code.trim().matches(LICENCE_CODE)

fun licenceCodeHasPrefix(code: String): Boolean = code.trim().startsWith("TPB1-")

/**
 * Counts non-empty dash-separated pieces, so "TPB1--ABCD" gives 2.
 */
fun licenceCodeSegmentCount(code: String): Int =
    code.trim().split('-').count { it.isNotBlank() }

/**
 * Ajoute le préfixe `TPB1-` à un code saisi sans préfixe
 * (`XXXX-XXXX-XXXX-XXXX-XXXX`).
 */
fun normaliseLicenceCode(code: String): String {
    val trimmed = code.trim()
    return if (trimmed.matches(BARE_LICENCE_CODE)) "TPB1-$trimmed" else trimmed
}

/**
 * Returns the first 6 bytes of the SHA-256 of the untrimmed UTF-8 code as 12 lowercase hex
 * characters.
 */
fun licenceCodeHash12(code: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(code.toByteArray(Charsets.UTF_8))
    return digest.take(6).joinToString(separator = "") { "%02x".format(it) }
}

fun parseTransferQr(payload: String?): TransferQrResult {
    val token = payload
        ?.takeIf { it.startsWith(TRANSFER_QR_PREFIX) }
        ?.removePrefix(TRANSFER_QR_PREFIX)
        ?: return TransferQrResult.Invalid
    return if (token.matches(TRANSFER_TOKEN)) TransferQrResult.Valid(token)
    else TransferQrResult.Invalid
}

private const val QR_PREFIX = "TECHNIPHONEBACKUP:"
/**
 * Five groups of four characters drawn from A–Z and 2–9, so the digits 0 and 1 never appear.
 */
private val LICENCE_CODE =
    Regex("^TPB1-(?:[A-Z2-9]{4}-){4}[A-Z2-9]{4}$")
private val BARE_LICENCE_CODE =
    Regex("^(?:[A-Z2-9]{4}-){4}[A-Z2-9]{4}$")

const val TRANSFER_QR_PREFIX = "TECHNIPHONEBACKUP_TRANSFER:"
/**
 * Tokens of 32 to 128 letters, digits, underscores or hyphens.
 */
private val TRANSFER_TOKEN = Regex("^[A-Za-z0-9_-]{32,128}$")
