/*
 * Chooses the licence API base URL and validates an update-check JSON answer before it becomes an
 * UpdateCheckResponse. Debug builds use the configured development URL, or fall back to the
 * loopback HTTP address; other builds always use the fixed production URL. parseUpdateResponse
 * checks the two boolean flags first and returns early when no update is offered. Otherwise it
 * requires every field and checks the download URL against the base URL through
 * isAllowedUpdateUrl.
 */
package fr.bellefen.backup.licence

import java.net.URL
import org.json.JSONException
import org.json.JSONObject

const val PRODUCTION_LICENCE_API_BASE_URL = "https://licences.example"
const val DEBUG_LOCAL_LICENCE_API_BASE_URL = "http://127.0.0.1:8000"

/**
 * Blank or whitespace-only input counts as unset: it yields the loopback address when development
 * HTTP is allowed, otherwise an empty string.
 */
fun effectiveLicenceApiBaseUrl(
    configuredUrl: String,
    allowHttpForDevelopment: Boolean,
): String {
    val configured = configuredUrl.trim()
    if (configured.isNotBlank()) return configured
    return if (allowHttpForDevelopment) DEBUG_LOCAL_LICENCE_API_BASE_URL else ""
}

/**
 * A release build ignores the configured URL entirely, so no development setting can redirect it.
 */
fun selectLicenceApiBaseUrl(
    configuredDevelopmentUrl: String,
    isDebugBuild: Boolean,
): String = if (isDebugBuild) {
    effectiveLicenceApiBaseUrl(configuredDevelopmentUrl, allowHttpForDevelopment = true)
} else {
    PRODUCTION_LICENCE_API_BASE_URL
}

@Throws(JSONException::class)
fun parseUpdateResponse(
    json: JSONObject,
    baseUrl: String,
    allowHttpForDevelopment: Boolean,
): UpdateCheckResponse {
    // Both flags must be real JSON booleans; a missing key or a string such as "true" is rejected
    // here instead of being coerced by getBoolean.
    if (
        json.opt("update_available") !is Boolean ||
        json.opt("updates_entitled") !is Boolean
    ) {
        throw IllegalArgumentException("Réponse de mise à jour incomplète.")
    }
    val updateAvailable = json.getBoolean("update_available")
    val updatesEntitled = json.getBoolean("updates_entitled")
    val message = json.optString("message").ifBlank { null }
    // With no update, only the flags and message are kept, and a false entitlement is not an
    // error.
    if (!updateAvailable) {
        return UpdateCheckResponse(
            updateAvailable = false,
            updatesEntitled = updatesEntitled,
            message = message,
            version = null,
            versionCode = null,
            notes = null,
            sha256 = null,
            publishedAt = null,
            downloadUrl = null,
        )
    }
    // An update offered without entitlement is treated as a malformed answer.
    if (!updatesEntitled) {
        throw IllegalArgumentException("Mise à jour proposée sans droit actif.")
    }
    val version = json.optString("version").ifBlank { null }
        ?: throw IllegalStateException("Version de mise à jour absente.")
    val versionCodeValue = json.opt("version_code")
    // Any JSON number passes but is truncated by toInt, so 3.9 gives 3; zero, negatives and
    // numeric strings such as "5" are rejected.
    if (versionCodeValue !is Number || versionCodeValue.toInt() <= 0) {
        throw IllegalArgumentException("versionCode invalide.")
    }
    val digest = json.optString("sha256")
    // Exactly 64 hex digits in either case; the value is stored lowercased below.
    if (!digest.matches(Regex("[0-9a-fA-F]{64}"))) {
        throw IllegalArgumentException("SHA-256 de mise à jour invalide.")
    }
    val publicationDate = json.optString("date_publication").ifBlank { null }
        ?: throw IllegalStateException("Date de publication absente.")
    val downloadUrl = json.optString("url").ifBlank { null }
        ?: throw IllegalStateException("URL de mise à jour absente.")
    if (!isAllowedUpdateUrl(baseUrl, downloadUrl, allowHttpForDevelopment)) {
        throw IllegalArgumentException("Origine de téléchargement non autorisée.")
    }
    return UpdateCheckResponse(
        updateAvailable = true,
        updatesEntitled = true,
        message = message,
        version = version,
        versionCode = versionCodeValue.toInt(),
        notes = json.optString("notes_de_version").ifBlank { null },
        sha256 = digest.lowercase(),
        publishedAt = publicationDate,
        downloadUrl = downloadUrl,
    )
}

fun isAllowedUpdateUrl(
    baseUrl: String,
    downloadUrl: String,
    allowHttpForDevelopment: Boolean,
): Boolean = runCatching {
    // A malformed URL throws inside runCatching and the result becomes false.
    val base = URL(baseUrl)
    val download = URL(downloadUrl)
    val sameOrigin = base.host.equals(download.host, ignoreCase = true) &&
        (if (base.port >= 0) base.port else base.defaultPort) ==
            (if (download.port >= 0) download.port else download.defaultPort)
    // HTTPS passes only when both URLs use https with the same host and effective port.
    val https = base.protocol == "https" && download.protocol == "https" && sameOrigin
    val developmentHttp =
        allowHttpForDevelopment &&
            base.protocol == "http" &&
            download.protocol == "http" &&
            base.host == "127.0.0.1" &&
            download.host == "127.0.0.1" &&
            (if (base.port >= 0) base.port else base.defaultPort) ==
                (if (download.port >= 0) download.port else download.defaultPort)
    (https || developmentHttp) && download.userInfo == null
}.getOrDefault(false)
