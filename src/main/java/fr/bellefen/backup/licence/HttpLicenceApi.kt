/*
 * Talks to the licence server over HttpURLConnection. Each licence call posts a JSON body to a
 * fixed path under the resolved base URL and turns the reply into a typed response. Every POST
 * goes through postJson, which enforces the scheme rule, turns non-2xx replies into
 * LicenceApiError and turns I/O failures into LicenceNetworkError. postLicence adds parsing of the
 * shared licence fields and wraps parse failures as LicenceProtocolError. downloadUpdate fetches
 * update files on its own path, streaming them to disk and checking the byte count, and diagnostic
 * logging happens only when development HTTP is allowed.
 */
package fr.bellefen.backup.licence

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

class HttpLicenceApi(
    private val baseUrl: String,
    private val allowHttpForDevelopment: Boolean = false,
) : LicenceApi {
    /**
     * Resolved once at construction; every request and every update-URL check uses this value
     * rather than the raw baseUrl.
     */
    private val resolvedBaseUrl = effectiveLicenceApiBaseUrl(
        configuredUrl = baseUrl,
        allowHttpForDevelopment = allowHttpForDevelopment,
    )

    init {
        debugLog("API_BASE_URL=$resolvedBaseUrl")
    }

    override fun createChallenge(payload: DeviceChallengeRequestPayload): DeviceChallengeResponse {
        debugLog("challenge_request_started")
        return try {
            val payloadJson = postJson("/api/v1/licences/challenge", payload.networkBody(), "challenge")
            // A missing field makes getString throw JSONException, which leaves this method
            // unwrapped, unlike the replies parsed by postLicence and checkUpdates.
            DeviceChallengeResponse(
                challengeId = payloadJson.getString("challenge_id"),
                challenge = payloadJson.getString("challenge"),
                expiresAt = payloadJson.getString("date_expiration"),
            )
        } finally {
            // Runs on success and on any exception, so each start marker gets a closing log entry.
            debugLog("challenge_request_finished_or_failed")
        }
    }

    override fun activate(payload: LicenceRequestPayload): LicenceApiResponse {
        // Logs a hash of the licence code, and below only whether each field is non-blank, so no
        // proof, key or device values reach the log.
        debugLog("code_hash12_before_activate=${licenceCodeHash12(payload.codeLicence)}")
        // Fixed text naming the expected fields; it is not read from the payload.
        debugLog("activate_request_schema_fields=code_licence,device_id_pseudonyme,app_version,challenge_id,challenge,challenge_signature,public_key_pem")
        debugLog("activate_request_has_signature=${payload.proof?.signatureBase64?.isNotBlank() == true}")
        debugLog("activate_request_has_public_key=${payload.proof?.publicKeyPem?.isNotBlank() == true}")
        debugLog("activate_request_has_challenge_id=${payload.proof?.challengeId?.isNotBlank() == true}")
        debugLog("activate_request_has_device_id=${payload.deviceIdPseudonyme.isNotBlank()}")
        debugLog("activate_request_started")
        return postLicence("/api/v1/licences/activate", payload.networkBody(), "activate")
    }

    override fun validate(payload: LicenceRequestPayload): LicenceApiResponse {
        return postLicence("/api/v1/licences/validate", payload.networkBody(), "validate")
    }

    override fun startTransfer(payload: LicenceRequestPayload): LicenceTransferStartResponse {
        val p = postJson("/api/v1/licences/transfer/start", payload.networkBody(), "transfer_start")
        return LicenceTransferStartResponse(
            transferToken = p.getString("jeton_transfert"),
            qrPayload = p.getString("qr_payload"),
            expiresAt = p.getString("date_expiration"),
        )
    }

    override fun completeTransfer(payload: TransferCompletePayload): LicenceApiResponse {
        return postLicence("/api/v1/licences/transfer/complete", payload.networkBody(), "transfer_complete")
    }

    override fun checkUpdates(payload: LicenceRequestPayload): UpdateCheckResponse? {
        val json = postJson("/api/v1/updates/check", payload.networkBody(), "updates_check")
        // Any exception from parseUpdateResponse becomes LicenceProtocolError with a fixed reason;
        // HTTP and I/O errors from postJson have already been thrown before this point.
        return try {
            parseUpdateResponse(json, resolvedBaseUrl, allowHttpForDevelopment)
        } catch (error: Exception) {
            throw LicenceProtocolError("updates_check", "invalid_update_response", error)
        }
    }

    override fun downloadUpdate(downloadUrl: String, targetFile: File): UpdateDownloadResponse {
        // Checked before any connection is opened; a rejected URL throws IllegalArgumentException,
        // not one of the licence error types.
        require(isAllowedUpdateUrl(resolvedBaseUrl, downloadUrl, allowHttpForDevelopment)) {
            "Origine de téléchargement non autorisée."
        }
        val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            // The read timeout is 30 s here against 8 s for JSON posts, and it applies to each
            // blocking read while the file streams.
            readTimeout = 30_000
        }
        try {
            val responseCode = connection.responseCode
            debugLog("update_download_response_code=$responseCode")
            if (responseCode !in 200..299) {
                throw LicenceApiError("UPDATE_DOWNLOAD_UNAVAILABLE", "Téléchargement temporairement indisponible.")
            }
            targetFile.parentFile?.mkdirs()
            // contentLengthLong is -1 when the server sends no length; that becomes null and skips
            // the size check below.
            val lengthHeader = connection.contentLengthLong.takeIf { it >= 0L }
            val copied = connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    var total = 0L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                        total += read.toLong()
                    }
                    total
                }
            }
            // Example: a header of 1000 with 900 bytes copied gives LicenceNetworkError, and the
            // partial file at targetFile is not deleted here.
            if (lengthHeader != null && copied != lengthHeader) {
                throw LicenceNetworkError("update_download", "IncompleteDownload", IOException("incomplete update download"))
            }
            // Rejects a zero-byte body even when the header also says 0, since that case passes
            // the length check above.
            if (copied <= 0L) {
                throw LicenceProtocolError("update_download", "empty_update_file", IllegalStateException("empty update download"))
            }
            return UpdateDownloadResponse(bytesCopied = copied, expectedBytes = lengthHeader)
        } catch (error: LicenceApiError) {
            throw error
        } catch (error: LicenceProtocolError) {
            throw error
        } catch (error: LicenceNetworkError) {
            throw error
        } catch (error: IOException) {
            debugLog("network_error_type=${error.javaClass.simpleName}")
            throw LicenceNetworkError(
                stage = "update_download",
                errorType = error.javaClass.simpleName,
                cause = error,
            )
        } finally {
            // Runs on every exit path, including the rethrows above.
            connection.disconnect()
        }
    }

    private fun postLicence(path: String, body: String, stage: String): LicenceApiResponse {
        val p = postJson(path, body, stage)
        return try {
            LicenceApiResponse(
                activationValid = p.getBoolean("activation_valide"),
                updatesIncluded = p.getBoolean("mises_a_jour_incluses"),
                updatesEndDate = p.optString("date_fin_mises_a_jour").takeIf { it.isNotBlank() }?.let(LocalDate::parse),
                licenceStatus = p.getString("statut_licence"),
            )
        } catch (error: Exception) {
            // Missing keys, wrong types and date format errors all end up under this one reason
            // code.
            throw LicenceProtocolError(stage, "invalid_licence_response", error)
        }
    }

    private fun postJson(path: String, body: String, stage: String): JSONObject {
        // Throws IllegalArgumentException before any network work when the base URL is neither
        // https nor, with the development flag, http.
        require(
            resolvedBaseUrl.startsWith("https://") ||
                (allowHttpForDevelopment && resolvedBaseUrl.startsWith("http://")),
        ) { "Configuration serveur invalide." }
        // trimEnd keeps a base URL ending in '/' from producing a double slash before the path.
        val connection = (URL(resolvedBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Writing the body sends the request; responseCode is read only after the writer is
            // closed.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            val status = connection.responseCode
            debugLog("${stage}_response_code=$status")
            // Non-2xx bodies come from errorStream, which can be null; a null stream yields "{}",
            // so parsing still succeeds.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            val parsed = try {
                JSONObject(text)
            } catch (error: JSONException) {
                throw LicenceProtocolError(stage, "invalid_json_response", error)
            }
            // Example: 503 gives code HTTP_503 whatever the body says; 400 with an error object
            // whose code is X gives X; 400 with no error object gives VALIDATION_UNAVAILABLE and
            // the default message.
            if (status !in 200..299) {
                val error = parsed.optJSONObject("error")
                val code = if (status in 500..599) {
                    "HTTP_$status"
                } else {
                    error?.optString("code").orEmpty().ifBlank { "VALIDATION_UNAVAILABLE" }
                }
                throw LicenceApiError(code, error?.optString("message").orEmpty().ifBlank { "Vérification temporairement indisponible." })
            }
            return parsed
        } catch (error: IOException) {
            debugLog("network_error_type=${error.javaClass.simpleName}")
            // Classifies only by message text; any other IOException is reported as io_failure.
            debugLog(
                "network_error_category=${
                    if (error.message?.contains("Cleartext HTTP traffic") == true) {
                        "cleartext_not_permitted"
                    } else {
                        "io_failure"
                    }
                }",
            )
            throw LicenceNetworkError(stage, error.javaClass.simpleName, error)
        } finally {
            connection.disconnect()
        }
    }

    private fun debugLog(message: String) {
        // Logging is tied to the development flag, so with it false nothing is written.
        if (allowHttpForDevelopment) {
            Log.d(LOG_TAG, message)
        }
    }

    private companion object {
        const val LOG_TAG = "TechniphoneLicence"
    }
}
