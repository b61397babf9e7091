package fr.bellefen.backup.licence

import java.time.LocalDate

/**
 * Everything the licence screen shows; the repository builds it after each call.
 */
data class LicenceState(
    val status: LicenceStatus = LicenceStatus.NOT_ACTIVATED,
    val connectionState: LicenceConnectionState? = null,
    val maskedDeviceId: String = "",
    val firstActivation: String? = null,
    val updatesEndDate: LocalDate? = null,
    val updatesIncluded: Boolean = false,
    val message: String? = null,
    val updateAvailable: Boolean = false,
    val updatesEntitled: Boolean = false,
    val availableVersion: String? = null,
    val availableVersionCode: Int? = null,
    val releaseNotes: String? = null,
    val updateSha256: String? = null,
    val publishedAt: String? = null,
    val updateDownloadUrl: String? = null,
    val updateDownloadStatus: UpdateDownloadStatus = UpdateDownloadStatus.NOT_STARTED,
    val updateDownloadPath: String? = null,
    val qrPayload: String? = null,
    val expiresAt: String? = null,
)
