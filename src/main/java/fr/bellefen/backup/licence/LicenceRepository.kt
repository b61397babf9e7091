/*
 * Manages this phone's licence: it restores cached state offline, activates and validates a
 * licence code, checks for and downloads updates, and moves a licence between phones. Each server
 * call first asks the api for a challenge, has proofProvider sign it, then sends the signed
 * payload; the reply or the caught error becomes a LicenceState for the caller. Successful
 * activation, validation and transfer completion, and any revocation, are written to store under
 * the companion keys, which restoreState reads back without network. Within their try blocks, the
 * network methods catch every Exception and return a state instead of throwing.
 */
package fr.bellefen.backup.licence

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate

/**
 * Keeps no mutable fields of its own; every persisted value lives in store. proofProvider defaults
 * to the Android Keystore implementation, and another DeviceProofProvider can be passed in its
 * place.
 */
class LicenceRepository(
    private val api: LicenceApi,
    private val identityProvider: DeviceIdentityProvider,
    private val store: SecureValueStore,
    private val proofProvider: DeviceProofProvider = AndroidKeystoreDeviceProofProvider(),
) {
    /**
     * Rebuilds the last known state from store alone. Revoked wins over everything. Otherwise the
     * licence counts as activated when the stored status says so or when a first-activation value
     * exists. Only when neither is present does it fall back to LicenceState's defaults plus the
     * masked id. getOrCreate may create the device id on this first call.
     */
    fun restoreState(): LicenceState {
        val deviceId = identityProvider.getOrCreate()
        val status = store.get(KEY_LICENCE_STATUS)
        val firstActivation = store.get(KEY_FIRST_ACTIVATION)
        // Blank or unparseable dates become null rather than making the restore fail.
        val endDate = store.get(KEY_UPDATES_END).asLocalDateOrNull()
        // A missing value reads as false; only a case-insensitive "true" yields true.
        val includesUpdates = store.get(KEY_UPDATES_INCLUDED).toBoolean()
        return when {
            status == LICENCE_STATUS_REVOKED -> LicenceState(
                status = LicenceStatus.REVOKED,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = firstActivation,
                updatesEndDate = endDate,
                updatesIncluded = includesUpdates,
                message = "Licence révoquée. Vos sauvegardes locales restent disponibles.",
            )
            // Example: with status null and no first activation, the default state is returned;
            // with status null but a first activation stored, the else branch returns ACTIVATED.
            status != LICENCE_STATUS_ACTIVATED && firstActivation == null ->
                LicenceState(
                    maskedDeviceId = maskDeviceId(deviceId),
                )
            else -> LicenceState(
                status = LicenceStatus.ACTIVATED,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = firstActivation,
                updatesEndDate = endDate,
                updatesIncluded = includesUpdates,
            )
        }
    }

    /**
     * Returns null when nothing is stored or when the stored value fails isLicenceCodeFormatValid,
     * so callers can treat a malformed cache the same as no code.
     */
    fun storedLicenceCode(): String? = store.get(KEY_LICENCE_CODE)
        ?.takeIf(::isLicenceCodeFormatValid)

    /**
     * Only activation passes the code through normaliseLicenceCode; validate sends the code as
     * given. request persists whichever form it received.
     */
    fun activate(code: String, appVersion: String): LicenceState =
        request(normaliseLicenceCode(code), appVersion, isActivation = true)

    fun validate(code: String, appVersion: String): LicenceState =
        request(code, appVersion, isActivation = false)

    /**
     * Asks the server whether a newer build exists. The signed payload omits the public key and
     * carries appVersionCode when given. Nothing is persisted here: first activation and end date
     * are read from store, while updatesIncluded and updatesEntitled come from the reply.
     */
    fun checkUpdates(
        code: String,
        appVersion: String,
        appVersionCode: Int? = null,
    ): LicenceState {
        val deviceId = identityProvider.getOrCreate()
        return try {
            val response = api.checkUpdates(
                signedLicencePayload(code, deviceId, appVersion, "updates_check", includePublicKey = false, appVersionCode = appVersionCode),
            ) ?: error("Réponse de mise à jour absente.")
            // An update counts only when the server flags one and, if the caller passed its own
            // version code, the offered code is strictly higher. Example: appVersionCode 41 with
            // versionCode 42 gives true; versionCode 41 or null gives false; with appVersionCode
            // null, the server flag alone decides.
            val hasAvailableUpdate = response.updateAvailable &&
                (appVersionCode == null || (response.versionCode != null && response.versionCode > appVersionCode))
            // Every update detail is set to null unless hasAvailableUpdate holds, so a state
            // without an available update carries no version, notes, hash or URL. The URL
            // additionally requires updatesEntitled.
            LicenceState(
                status = LicenceStatus.ACTIVATED,
                connectionState = LicenceConnectionState.SERVER_AVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                updatesIncluded = response.updatesEntitled,
                message = response.message ?: if (hasAvailableUpdate) {
                    "Mise à jour disponible. Le téléchargement doit être confirmé manuellement."
                } else {
                    "Application à jour."
                },
                updateAvailable = hasAvailableUpdate,
                updatesEntitled = response.updatesEntitled,
                availableVersion = if (hasAvailableUpdate) response.version else null,
                availableVersionCode = if (hasAvailableUpdate) response.versionCode else null,
                releaseNotes = if (hasAvailableUpdate) response.notes else null,
                updateSha256 = if (hasAvailableUpdate) response.sha256 else null,
                publishedAt = if (hasAvailableUpdate) response.publishedAt else null,
                updateDownloadUrl = if (response.updatesEntitled && hasAvailableUpdate) {
                    // downloadVerifiedUpdate refuses to run without this URL, so a device that is
                    // not entitled can be told of an update but cannot fetch it.
                    response.downloadUrl
                } else {
                    null
                },
            )
        } catch (error: LicenceApiError) {
            // The specific licence errors are listed before Exception because the first matching
            // catch wins; each is mapped by the shared helper states.
            contractErrorState(error, deviceId)
        } catch (error: LicenceNetworkError) {
            networkErrorState(error, deviceId)
        } catch (error: LicenceProtocolError) {
            protocolErrorState(error, deviceId)
        } catch (error: LicenceSigningError) {
            // Signing failures report no cached dates, unlike the generic branch below.
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                message = "Signature appareil impossible. Les sauvegardes locales restent disponibles.",
            )
        } catch (error: Exception) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                message = "Vérification des mises à jour temporairement indisponible. Les sauvegardes locales restent disponibles.",
            )
        }
    }

    /**
     * Downloads the APK named in state to a .partial file and checks its SHA-256 against
     * state.updateSha256. Only then is it renamed to the final name. The result is a copy of the
     * input state with the outcome in updateDownloadStatus and updateDownloadPath. The URL and
     * hash it needs are the ones checkUpdates fills.
     */
    fun downloadVerifiedUpdate(
        state: LicenceState,
        targetDirectory: File,
    ): LicenceState {
        val url = state.updateDownloadUrl
        val expectedHash = state.updateSha256
        // Any missing precondition fails at once, without touching the disk.
        if (!state.updateAvailable || !state.updatesEntitled || url.isNullOrBlank() || expectedHash.isNullOrBlank()) {
            return state.copy(
                message = "Aucune mise à jour téléchargeable n'est disponible.",
                updateDownloadStatus = UpdateDownloadStatus.FAILED,
                updateDownloadPath = null,
            )
        }
        // Files are named after the version code: code 42 gives names ending in -update-42.apk and
        // -update-42.apk.partial. Without a code, every download shares the "unknown" names.
        val version = state.availableVersionCode?.toString() ?: "unknown"
        val partial = File(targetDirectory, "techniphonebackup-update-$version.apk.partial")
        val target = File(targetDirectory, "techniphonebackup-update-$version.apk")
        return try {
            // mkdirs does nothing when the directory already exists.
            targetDirectory.mkdirs()
            // Removing any earlier partial file first means the hash below covers only this
            // download's bytes.
            partial.delete()
            api.downloadUpdate(url, partial)
            // The hash is computed from the file on disk after the download returns, so it covers
            // exactly the bytes that will be renamed into place.
            val actualHash = partial.sha256File()
            // The check ignores case, so an upper-case expected hash still matches the lowercase
            // hex from sha256File.
            if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                // The rejected file is deleted, and the returned state has no path.
                partial.delete()
                return state.copy(
                    message = "Mise à jour refusée : le contrôle SHA-256 ne correspond pas.",
                    updateDownloadStatus = UpdateDownloadStatus.HASH_MISMATCH,
                    updateDownloadPath = null,
                )
            }
            // renameTo may fail when the destination exists, so any earlier APK of the same name
            // is removed first. A failed rename makes check throw IllegalStateException, which the
            // generic branch reports as FAILED.
            target.delete()
            check(partial.renameTo(target)) { "Renommage du fichier vérifié impossible." }
            state.copy(
                message = "APK téléchargée et vérifiée. Android demandera toujours une confirmation avant toute installation.",
                updateDownloadStatus = UpdateDownloadStatus.VERIFIED,
                updateDownloadPath = target.absolutePath,
            )
        } catch (error: LicenceNetworkError) {
            // Every failure branch deletes the partial file and clears updateDownloadPath. A
            // network error whose errorType contains "Incomplete" gets the retry-when-stable
            // message; all other network errors get the unavailable message.
            partial.delete()
            state.copy(
                message = if (error.errorType.contains("Incomplete", ignoreCase = true)) {
                    "Téléchargement incomplet. Réessayez quand la connexion est stable."
                } else {
                    "Le serveur est temporairement indisponible. Réessayez plus tard."
                },
                updateDownloadStatus = UpdateDownloadStatus.FAILED,
                updateDownloadPath = null,
            )
        } catch (error: LicenceApiError) {
            partial.delete()
            state.copy(
                message = "Le serveur est temporairement indisponible. Réessayez plus tard.",
                updateDownloadStatus = UpdateDownloadStatus.FAILED,
                updateDownloadPath = null,
            )
        } catch (error: LicenceProtocolError) {
            partial.delete()
            state.copy(
                message = "Réponse serveur invalide. Impossible de vérifier la mise à jour.",
                updateDownloadStatus = UpdateDownloadStatus.FAILED,
                updateDownloadPath = null,
            )
        } catch (error: Exception) {
            partial.delete()
            state.copy(
                message = "Téléchargement de la mise à jour impossible pour le moment.",
                updateDownloadStatus = UpdateDownloadStatus.FAILED,
                updateDownloadPath = null,
            )
        }
    }

    /**
     * Asks the server to start a transfer and returns the QR payload and expiry to display.
     * Nothing is written to store here, and updatesIncluded is reported as false in the returned
     * state.
     */
    fun prepareTransfer(code: String, appVersion: String): LicenceState {
        val deviceId = identityProvider.getOrCreate()
        return try {
            val response = api.startTransfer(
                signedLicencePayload(code, deviceId, appVersion, "transfer_start", includePublicKey = false),
            )
            LicenceState(
                status = LicenceStatus.TRANSFER_READY,
                connectionState = LicenceConnectionState.SERVER_AVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                updatesIncluded = false,
                message = "QR de transfert prêt pendant 10 minutes. Les sauvegardes locales restent disponibles.",
                qrPayload = response.qrPayload,
                expiresAt = response.expiresAt,
            )
        } catch (error: LicenceApiError) {
            contractErrorState(error, deviceId)
        } catch (error: LicenceNetworkError) {
            networkErrorState(error, deviceId)
        } catch (error: LicenceProtocolError) {
            protocolErrorState(error, deviceId)
        } catch (error: LicenceSigningError) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                message = "Signature appareil impossible. Les sauvegardes locales restent disponibles.",
            )
        } catch (error: Exception) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                message = "Transfert temporairement indisponible. Les sauvegardes locales restent disponibles.",
            )
        }
    }

    /**
     * Claims a licence with a transfer token instead of a licence code. On success, the state is
     * persisted as activated with code = null. No licence code or fingerprint is written, so
     * storedLicenceCode keeps returning whatever was stored before.
     */
    fun completeTransfer(token: String, appVersion: String): LicenceState {
        val deviceId = identityProvider.getOrCreate()
        return try {
            val response = api.completeTransfer(signedTransferPayload(token, deviceId, appVersion))
            LicenceState(
                status = LicenceStatus.TRANSFER_COMPLETED,
                connectionState = LicenceConnectionState.SERVER_AVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION) ?: Instant.now().toString(),
                updatesEndDate = response.updatesEndDate,
                updatesIncluded = response.updatesIncluded,
                message = "Licence transférée sur ce téléphone. Les sauvegardes locales restent disponibles.",
            ).also { state ->
                persistLicenceState(state, code = null, status = LICENCE_STATUS_ACTIVATED)
            }
        } catch (error: LicenceApiError) {
            // Here LICENCE_UNAVAILABLE means the token was refused, so it gets a transfer-specific
            // message instead of contractErrorState's generic one. All other codes go through the
            // shared mapping.
            if (error.stableCode == "LICENCE_UNAVAILABLE") {
                LicenceState(
                    status = LicenceStatus.LICENCE_UNAVAILABLE,
                    connectionState = LicenceConnectionState.SERVER_AVAILABLE,
                    maskedDeviceId = maskDeviceId(deviceId),
                    message = "Autorisation de transfert invalide ou expirée. Les sauvegardes locales restent disponibles.",
                )
            } else {
                contractErrorState(error, deviceId)
            }
        } catch (error: LicenceNetworkError) {
            networkErrorState(error, deviceId)
        } catch (error: LicenceProtocolError) {
            protocolErrorState(error, deviceId)
        } catch (error: LicenceSigningError) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                message = "Signature appareil impossible. Les sauvegardes locales restent disponibles.",
            )
        } catch (error: Exception) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                updatesIncluded = false,
                message = "Transfert temporairement indisponible. Les sauvegardes locales restent disponibles.",
            )
        }
    }

    /**
     * Shared body of activate and validate. Activation includes the public key PEM in the proof,
     * while validation sends only the signature. On success, the state is persisted with the code
     * and its fingerprint, and the stored status is set to revoked or activated to match.
     */
    private fun request(
        code: String,
        appVersion: String,
        isActivation: Boolean,
    ): LicenceState {
        val deviceId = identityProvider.getOrCreate()
        return try {
            val payload = signedLicencePayload(code, deviceId, appVersion, if (isActivation) "activation" else "validation", includePublicKey = isActivation)
            val response = if (isActivation) {
                api.activate(payload)
            } else {
                api.validate(payload)
            }
            // Only the exact string "revoquee" maps to REVOKED. Any other value, including an
            // unknown one, counts as activated.
            val status = when (response.licenceStatus) {
                "revoquee" -> LicenceStatus.REVOKED
                else -> LicenceStatus.ACTIVATED
            }
            // firstActivation comes from store when present, so repeated validations keep the
            // original timestamp; only the first success records Instant.now().
            LicenceState(
                status = status,
                connectionState = LicenceConnectionState.SERVER_AVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION) ?: Instant.now().toString(),
                updatesEndDate = response.updatesEndDate,
                updatesIncluded = response.updatesIncluded,
                message = when (status) {
                    // An activated state carries no message; only revocation explains itself.
                    LicenceStatus.REVOKED -> "Licence révoquée. Vos sauvegardes locales restent disponibles."
                    else -> null
                },
            ).also { state ->
                persistLicenceState(
                    state = state,
                    code = code,
                    status = if (status == LicenceStatus.REVOKED) LICENCE_STATUS_REVOKED else LICENCE_STATUS_ACTIVATED,
                )
            }
        } catch (error: LicenceApiError) {
            contractErrorState(error, deviceId)
        } catch (error: LicenceNetworkError) {
            networkErrorState(error, deviceId)
        } catch (error: LicenceProtocolError) {
            protocolErrorState(error, deviceId)
        } catch (error: LicenceSigningError) {
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                message = "Signature appareil impossible. Les sauvegardes locales restent disponibles.",
            )
        } catch (error: Exception) {
            // Unexpected exceptions still report the cached first activation and end date, unlike
            // the signing branch.
            LicenceState(
                status = LicenceStatus.VERIFICATION_UNAVAILABLE,
                connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
                maskedDeviceId = maskDeviceId(deviceId),
                firstActivation = store.get(KEY_FIRST_ACTIVATION),
                updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
                message = "Vérification indisponible. Les sauvegardes locales restent disponibles.",
            )
        }
    }

    /**
     * Maps the server's stable error code to a state, testing the conditions in order so that the
     * first match wins. Example: "HTTP_503" matches the 5xx pattern and reports
     * SERVER_UNAVAILABLE. "HTTP_404" matches nothing and falls to the last branch, which reports
     * SERVER_AVAILABLE.
     */
    private fun contractErrorState(
        error: LicenceApiError,
        deviceId: String,
    ): LicenceState = when {
        // matches requires the whole string to fit, so "HTTP_5000" or "XHTTP_500" do not qualify.
        error.stableCode.matches(Regex("HTTP_5\\d\\d")) -> LicenceState(
            status = LicenceStatus.VERIFICATION_UNAVAILABLE,
            connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Le serveur est temporairement indisponible. Réessayez plus tard.",
        )
        error.stableCode == "DEVICE_ALREADY_ACTIVATED" -> LicenceState(
            status = LicenceStatus.DEVICE_ALREADY_ACTIVATED,
            connectionState = LicenceConnectionState.SERVER_AVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Cette licence est déjà activée sur un autre téléphone.",
        )
        error.stableCode == "VALIDATION_UNAVAILABLE" -> LicenceState(
            status = LicenceStatus.VERIFICATION_UNAVAILABLE,
            connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Impossible de vérifier la licence pour le moment.",
        )
        // Unlike the other branches, this one has a side effect: revokedState persists the revoked
        // status.
        error.stableCode == "LICENCE_REVOKED" -> revokedState(deviceId)
        error.stableCode == "DEVICE_ALREADY_ASSOCIATED" -> LicenceState(
            status = LicenceStatus.DEVICE_ALREADY_ASSOCIATED,
            connectionState = LicenceConnectionState.SERVER_AVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Ce téléphone est déjà associé à une autre licence. Contactez Bellefen avant de transférer.",
        )
        error.stableCode == "LICENCE_UNAVAILABLE" -> LicenceState(
            status = LicenceStatus.LICENCE_UNAVAILABLE,
            connectionState = LicenceConnectionState.SERVER_AVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Cette licence n’est plus valide.",
        )
        // Rate limiting keeps SERVER_AVAILABLE because the server did answer with a code.
        error.stableCode == "TRANSFER_RATE_LIMITED" -> LicenceState(
            status = LicenceStatus.VERIFICATION_UNAVAILABLE,
            connectionState = LicenceConnectionState.SERVER_AVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Trop de demandes de transfert. Attendez quelques minutes puis réessayez.",
        )
        else -> LicenceState(
            status = LicenceStatus.VERIFICATION_UNAVAILABLE,
            connectionState = LicenceConnectionState.SERVER_AVAILABLE,
            maskedDeviceId = maskDeviceId(deviceId),
            message = "Impossible de vérifier la licence pour le moment.",
        )
    }

    /**
     * Persists status revoked without touching the stored licence code. It writes back the first
     * activation and end date it just read, and stores updatesIncluded as false, so restoreState
     * returns REVOKED from then on.
     */
    private fun revokedState(deviceId: String): LicenceState = LicenceState(
        status = LicenceStatus.REVOKED,
        connectionState = LicenceConnectionState.SERVER_AVAILABLE,
        maskedDeviceId = maskDeviceId(deviceId),
        firstActivation = store.get(KEY_FIRST_ACTIVATION),
        updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
        updatesIncluded = false,
        message = "Cette licence a été révoquée. Vos sauvegardes locales restent disponibles.",
    ).also { persistLicenceState(it, code = null, status = LICENCE_STATUS_REVOKED) }

    /**
     * The error object is not consulted. Every protocol failure gets the same message and keeps
     * the cached dates.
     */
    private fun protocolErrorState(
        error: LicenceProtocolError,
        deviceId: String,
    ): LicenceState = LicenceState(
        status = LicenceStatus.VERIFICATION_UNAVAILABLE,
        connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
        maskedDeviceId = maskDeviceId(deviceId),
        firstActivation = store.get(KEY_FIRST_ACTIVATION),
        updatesEndDate = store.get(KEY_UPDATES_END).asLocalDateOrNull(),
        message = "Réponse serveur invalide. Impossible de vérifier la licence pour le moment.",
    )

    /**
     * Overwrites the four state keys on every call, so a null first activation or end date is
     * stored as an empty string, and updatesIncluded is stored as "true" or "false". The code and
     * its fingerprint are written only when code is non-null, which holds for request but not for
     * transfer completion or revocation.
     */
    private fun persistLicenceState(
        state: LicenceState,
        code: String?,
        status: String,
    ) {
        store.put(KEY_FIRST_ACTIVATION, state.firstActivation.orEmpty())
        store.put(KEY_UPDATES_END, state.updatesEndDate?.toString().orEmpty())
        store.put(KEY_UPDATES_INCLUDED, state.updatesIncluded.toString())
        store.put(KEY_LICENCE_STATUS, status)
        if (code != null) {
            store.put(KEY_LICENCE_CODE, code)
            // The fingerprint is the SHA-256 of the UTF-8 code as 64 lowercase hex characters.
            // %02x pads each byte, so 0x0a gives "0a" and byte -1 gives "ff".
            store.put(
                KEY_LICENCE_FINGERPRINT,
                MessageDigest.getInstance("SHA-256")
                    .digest(code.toByteArray(Charsets.UTF_8))
                    .joinToString(separator = "") { "%02x".format(it) },
            )
        }
    }

    /**
     * A timeout stage or a SocketTimeout exception name gives the timeout message. For example, a
     * raw SocketTimeoutException wrapped by signedLicencePayload carries errorType
     * "SocketTimeoutException" and matches the second test. Every other network failure shares the
     * unavailable message, and no cached dates are included.
     */
    private fun networkErrorState(
        error: LicenceNetworkError,
        deviceId: String,
    ): LicenceState = LicenceState(
        status = LicenceStatus.VERIFICATION_UNAVAILABLE,
        connectionState = LicenceConnectionState.SERVER_UNAVAILABLE,
        maskedDeviceId = maskDeviceId(deviceId),
        message = when {
            error.stage == "timeout" -> "Délai réseau dépassé. Vérifiez la connexion puis réessayez."
            error.errorType.contains("SocketTimeout", ignoreCase = true) -> "Délai réseau dépassé. Vérifiez la connexion puis réessayez."
            else -> "Le serveur est temporairement indisponible. Réessayez plus tard."
        },
    )

    /**
     * Builds the signed body for licence-code operations in three ordered steps: fetch a challenge
     * for this operation, sign it with proofProvider, then send back the challenge id and text
     * together with the signature. Every failure leaves as LicenceNetworkError, LicenceApiError,
     * LicenceProtocolError or LicenceSigningError.
     */
    private fun signedLicencePayload(
        code: String,
        deviceId: String,
        appVersion: String,
        operation: String,
        includePublicKey: Boolean,
        appVersionCode: Int? = null,
    ): LicenceRequestPayload {
        debugLicenceShape("licence_payload_before_challenge", code)
        debugLicenceLog("code_hash12_before_challenge=${licenceCodeHash12(code)}")
        // Known licence errors pass through unchanged. Any other exception from the challenge call
        // is wrapped as LicenceNetworkError with stage "challenge" and the exception's simple
        // class name, which networkErrorState can then classify.
        val challenge = try {
            api.createChallenge(
                DeviceChallengeRequestPayload(
                    operation = operation,
                    codeLicence = code,
                    transferToken = null,
                    deviceIdPseudonyme = deviceId,
                    appVersion = appVersion,
                    appVersionCode = appVersionCode,
                ),
            )
        } catch (error: LicenceNetworkError) {
            throw error
        } catch (error: LicenceApiError) {
            throw error
        } catch (error: LicenceProtocolError) {
            throw error
        } catch (error: Exception) {
            throw LicenceNetworkError(
                stage = "challenge",
                errorType = error::class.java.simpleName,
                cause = error,
            )
        }
        // A null proof and any signing exception both become LicenceSigningError, which callers
        // report with the device-signature message.
        val proof = try {
            proofProvider.signChallenge(challenge.challenge) ?: error("Preuve appareil absente.")
        } catch (error: Exception) {
            throw LicenceSigningError(error)
        }
        // The prefix includes the operation, giving for example licence_payload_before_activation.
        debugLicenceShape("licence_payload_before_$operation", code)
        // publicKeyPem is kept only when includePublicKey is true. appVersionCode is sent both to
        // the challenge and in the final payload.
        return LicenceRequestPayload(
            codeLicence = code,
            deviceIdPseudonyme = deviceId,
            appVersion = appVersion,
            proof = DeviceProofPayload(
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
                signatureBase64 = proof.signatureBase64,
                publicKeyPem = proof.publicKeyPem.takeIf { includePublicKey },
            ),
            appVersionCode = appVersionCode,
        )
    }

    /**
     * Each Log call runs inside runCatching, so a logging failure cannot abort payload
     * construction. The logged values are the length, prefix, segment-count and format-check
     * results, not the code text.
     */
    private fun debugLicenceShape(
        prefix: String,
        code: String,
    ) {
        runCatching {
            Log.d("TechniphoneLicence", "${prefix} code_length=${code.length}")
            Log.d("TechniphoneLicence", "${prefix} code_has_prefix=${licenceCodeHasPrefix(code)}")
            Log.d("TechniphoneLicence", "${prefix} code_segment_count=${licenceCodeSegmentCount(code)}")
            Log.d("TechniphoneLicence", "${prefix} licence_format_valid=${isLicenceCodeFormatValid(code)}")
        }
    }

    /**
     * Failures are swallowed here too, so a debug line never changes the outcome of a request.
     */
    private fun debugLicenceLog(message: String) {
        runCatching {
            Log.d("TechniphoneLicence", message)
        }
    }

    /**
     * Same challenge-then-sign sequence as signedLicencePayload, with three differences: the
     * challenge names the transfer token instead of a code, no app version code is sent, and the
     * public key PEM is always included.
     */
    private fun signedTransferPayload(
        token: String,
        deviceId: String,
        appVersion: String,
    ): TransferCompletePayload {
        val challenge = try {
            api.createChallenge(
                DeviceChallengeRequestPayload(
                    operation = "transfer_complete",
                    codeLicence = null,
                    transferToken = token,
                    deviceIdPseudonyme = deviceId,
                    appVersion = appVersion,
                ),
            )
        } catch (error: LicenceNetworkError) {
            throw error
        } catch (error: LicenceApiError) {
            throw error
        } catch (error: LicenceProtocolError) {
            throw error
        } catch (error: Exception) {
            throw LicenceNetworkError(
                stage = "challenge",
                errorType = error::class.java.simpleName,
                cause = error,
            )
        }
        val proof = try {
            proofProvider.signChallenge(challenge.challenge) ?: error("Preuve appareil absente.")
        } catch (error: Exception) {
            throw LicenceSigningError(error)
        }
        return TransferCompletePayload(
            transferToken = token,
            deviceIdPseudonyme = deviceId,
            appVersion = appVersion,
            proof = DeviceProofPayload(
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
                signatureBase64 = proof.signatureBase64,
                publicKeyPem = proof.publicKeyPem,
            ),
        )
    }

    /**
     * Parses ISO yyyy-MM-dd text. Null, blank or any other format gives null instead of throwing.
     */
    private fun String?.asLocalDateOrNull(): LocalDate? {
        if (isNullOrBlank()) return null
        return runCatching { LocalDate.parse(this) }.getOrNull()
    }

    /**
     * Streams the file in DEFAULT_BUFFER_SIZE chunks, so a large APK is never held in memory
     * whole; read returns -1 at end of file. The result is 64 lowercase hex characters.
     */
    private fun File.sha256File(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Store keys and local status values. The two status strings belong to this class and differ
     * from the server's licenceStatus values such as "revoquee".
     */
    private companion object {
        const val KEY_LICENCE_STATUS = "licence_status"
        const val KEY_LICENCE_CODE = "licence_code_canonical"
        const val KEY_LICENCE_FINGERPRINT = "licence_fingerprint"
        const val KEY_FIRST_ACTIVATION = "first_activation"
        const val KEY_UPDATES_END = "updates_end"
        const val KEY_UPDATES_INCLUDED = "updates_included"
        /**
         * restoreState treats any other stored status, including none, as not activated unless a
         * first activation exists.
         */
        const val LICENCE_STATUS_ACTIVATED = "activated"
        const val LICENCE_STATUS_REVOKED = "revoked"
    }
}
