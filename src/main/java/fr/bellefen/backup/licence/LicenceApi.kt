/*
 * Declares the licence server operations the app calls: challenge creation, activation,
 * validation, the two transfer steps, and update check and download. The @Throws lists expose the
 * error types to Java callers. The two update methods have default bodies that throw
 * UnsupportedOperationException, so an implementation needs only the first five; HttpLicenceApi
 * overrides all of them.
 */
package fr.bellefen.backup.licence

import java.io.File
import java.io.IOException
import org.json.JSONException

interface LicenceApi {
    /**
     * JSONException appears only on createChallenge and startTransfer, where HttpLicenceApi reads
     * reply fields without wrapping parse errors.
     */
    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class, JSONException::class)
    fun createChallenge(payload: DeviceChallengeRequestPayload): DeviceChallengeResponse

    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class)
    fun activate(payload: LicenceRequestPayload): LicenceApiResponse

    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class)
    fun validate(payload: LicenceRequestPayload): LicenceApiResponse

    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class, JSONException::class)
    fun startTransfer(payload: LicenceRequestPayload): LicenceTransferStartResponse

    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class)
    fun completeTransfer(payload: TransferCompletePayload): LicenceApiResponse

    @Throws(LicenceApiError::class, LicenceNetworkError::class, LicenceProtocolError::class, IOException::class)
    fun checkUpdates(payload: LicenceRequestPayload): UpdateCheckResponse? {
        throw UnsupportedOperationException("Vérification des mises à jour non configurée")
    }

    fun downloadUpdate(downloadUrl: String, targetFile: File): UpdateDownloadResponse {
        throw UnsupportedOperationException("Téléchargement des mises à jour non configuré")
    }
}
